package lordara;

import ValtaTro.DatacenterCorrDCWDPerc;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

public class SA_NRAC_CorrDCWDPerc_XP2 extends Experience2_Factory{
	
	public SA_NRAC_CorrDCWDPerc_XP2(String root_path_directory,String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	// Cloud Energy profils
	public static String[] energy_profils_files= {"power_profil_1.csv","power_profil_2.csv",
													"power_profil_3.csv","power_profil_4.csv",
													"power_profil_5.csv"};
	// Electric price profils
	public static String[] price_profils_files= {"price_profil_1.csv","price_profil_2.csv",
													"price_profil_3.csv","price_profil_4.csv",
													"price_profil_5.csv"};
	public static HashMap <Integer,Integer> vmProfile= new HashMap <Integer,Integer> ();
	public static HashMap <Integer,Double[]> ENERGY_PROFILS= new HashMap<Integer,Double[]> ();
	public static HashMap <Integer,Double[]> PRICE_PROFILS= new HashMap<Integer,Double[]> ();
	public static String tempParamGaFile ="optiParam/param.csv";
	public static double[] globalParam = new double[2] ;
	public static String tempCoeffGaFile ="optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6] ;
	public static String tempCoeffGrFile ="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6] ;
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","CorrDcWDPerc_XP2");
        int i=0;
		 String[] valuesVariable= getOriginalVariables(root_path_directory,original_file_name);
		// Setting the experiment parameters        
	    experimentSetup(valuesVariable);
	    // Set up the energy and electric price profils of the datacenters
	    getEnergyProfils(root_path_directory,original_file_name); 
	    getPriceProfils(root_path_directory,original_file_name); 
	    //GA parameters for SLO tuning
	    try {
			// Called with false, so the parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	    System.out.println("Starting Exemple File Management");
		fileManagement(); //result file and log file instantiation			
	    updateVersionResultFile(result_file,valuesVariable); // write the result file header and the scenario characteristics
	    // Five independent runs, each with fresh CloudSim state and its own result file.
	    for (i=0;i<5;i++) {
	    	simulation(i); 
	    }
	   
	}
	
	  public static void simulation(int i) {   
	       try { 
	            // First step: Initialize the CloudSim package. It should be called
	            // before creating any entities.
	    	   	System.out.println(i);
	            int num_user = 1;   // number of grid users
	            Calendar calendar = Calendar.getInstance();
	            boolean trace_flag = false;  // mean trace disabled

	            // Initialize the CloudSim library
	            CloudSim.init(num_user, calendar, trace_flag);
	            
	            // Broker and datacenter must be created after CloudSim.init, which resets the
	            // simulation for this run.
	            DatacenterBrokerEO broker = createBroker("Final_Broker",i);
	           
	            CloudletFileBrokerEO clBroker = setupDistributions(broker);
	            // Rebuilt each run; entries from an earlier run stay in the static map unless
	            // overwritten by the same VM id.
	            createVmProfile();
	            // The network topology is built only on the first run and reused by later runs.
	            if (i == 0) {createNetworkTopology();}
	            
	            DatacenterSLO datacenter = createDatacenter(strategyName,i);
	         	
	         	addingFutureCloudlets(clBroker,broker,datacenter);         	

	            // Fifth step: Starts the simulation
	            CloudSim.startSimulation();
	            // Final step: Stop the simulation and write the results
	            CloudSim.stopSimulation();
	            
	            // Stats are written only after stopSimulation, once all events are processed.
	            writeDatacenterStats(datacenter);           
	            
	            // Dropping references before gc lets each run's entities be reclaimed before the
	            // next run starts.
	            broker = null;
	            clBroker = null;  
	            
	            datacenter = null;
	            
	            Runtime.getRuntime().gc();
	                                   
	        } catch (Exception e) {            
	        	e.printStackTrace();
	            Log.printLine("Unwanted "
	                    + "errors happen");
	            
	        }          
	    }
	  
	  	public static void getCoeffObjFun(String[] valuesVariable) {
	  		
	  	}
	  	
	   /**
	     * get the file path which contains energy profiles and 
	     * store the information in a hash map where the key is the profile id
	     * and the value is an array containing the energy values during the day
	     */
	  	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
	        // The path uses the static root_path_directory; the two parameters are used only in
	        // error messages.
	        original_profils_path_file=root_path_directory+"input/power_profils/";
	        int profilId =0;
	        try {
	        	for (String file : energy_profils_files) {
	        		int valueIndex=0;
		        	// Loading file
		        	String profil_path_file=original_profils_path_file+file;	        
		        	FileReader original_variable_reader=new FileReader(new File(profil_path_file));
		        	BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
		        	String sCurrentLine;   
		        	// Sized for at most 25 lines; a 26th line overflows with
		        	// ArrayIndexOutOfBoundsException, while fewer lines leave the trailing slots
		        	// null rather than 0.0.
		        	Double [] energyValues = new Double[25];
		        	// reading file
		        	while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		        		
		                String[] separation = sCurrentLine.split(",");
		                // Takes the second comma-separated column; a line without a comma, blank
		                // lines included, throws ArrayIndexOutOfBoundsException, which neither
		                // catch clause handles.
		                String varValues=separation[1];
		                energyValues[valueIndex]= Double.parseDouble(varValues);
		                valueIndex++;
		            }	        	
		        	original_buffered_reader.close();
		        	ENERGY_PROFILS.put(profilId, energyValues);
		        	profilId++;
		        	
		        	
			    }		// end of for List

	        	
	        }catch (FileNotFoundException e)
	        { 
		        System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
		        e.printStackTrace();
		        throw new RuntimeException(e);
	        }catch (IOException e) {
	        	System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
		        e.printStackTrace();		        
	        }
	        
	        
		    }
	  	/**
	     * get the file path which contains price profiles and 
	     * store the information in a hash map where the key is the profile id
	     * and the value is an array containing the electric price values
	     */
	  	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
	        original_profils_path_file=root_path_directory+"input/price_profils/";
	        int profilId =0;
	        try {
	        	for (String file : price_profils_files) {
	        		int valueIndex=0;
		        	// Loading file
		        	String profil_path_file=original_profils_path_file+file;	        
		        	FileReader original_variable_reader=new FileReader(new File(profil_path_file));
		        	BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
		        	String sCurrentLine;   
		        	// Sized for at most 6 lines; a 7th line throws ArrayIndexOutOfBoundsException,
		        	// and any unread slot stays null, not zero.
		        	Double [] priceValues = new Double[6];
		        	// reading file
		        	while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		                String[] separation = sCurrentLine.split(",");
		                String varValues=separation[1];
		                priceValues[valueIndex]= Double.parseDouble(varValues);
		                valueIndex++;
		            }	        	
		        	original_buffered_reader.close();
		        	PRICE_PROFILS.put(profilId, priceValues);
		        	profilId++;
			    }		// end of for List

	        	
	        }catch (FileNotFoundException e)
	        { 
		        System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
		        e.printStackTrace();
		        throw new RuntimeException(e);
	        }catch (IOException e) {
	        	System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
		        e.printStackTrace();		        
	        }
	        
	        
		    }
	    public static void createVmProfile() {
	    	for (Vm vm : vmlist) {
	    		int vmId = vm.getId();
	    		// The region is folded onto one of the 5 price profile indices, so region 7 maps
	    		// to profile 2; floorMod keeps a negative region in range, e.g. -1 maps to 4.
	    		int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
	    		vmProfile.put(vmId, chosenProfile);
	    	}
	    }
	    protected static List<org.cloudbus.cloudsim.File> createFile() {
	          List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
	          String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	          int[] sizeFileList = {FILE_SIZE_MIN, 
	                  Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),
	                  FILE_SIZE_MAX};
	          org.cloudbus.cloudsim.File file;
	          int file_size;
	          for(int i=0; i<NB_FILE; i++){              
	              // File sizes cycle through min, midpoint, max, min, ... by index.
	              file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	              try {
	                  // Names are "rel" plus a letter for i mod 26 and the number i div 26, e.g.
	                  // i=27 gives "relB1" and i=260 gives "relA10".
	                  file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
	              } catch (ParameterException e) {
	                  // A file that fails construction is still added as null, so the list keeps
	                  // one entry per index.
	                  file = null;
	                  e.printStackTrace();
	              }              
	              fileList.add(file);
	            
	          }
	          return fileList;
	      }
	    public static DatacenterSLO createDatacenter(String name,int run){
	        List<Host> hostList = new ArrayList<Host>();	        

	        // Each PE gets one VM's MIPS; host bandwidth scales with VM_PER_HOST, e.g. VM_BW 100
	        // and 4 VMs per host give 400.
	        int mips = VM_MIPS;
	        int ram = HOST_RAM;
	        long storage = HOST_HDD;
	        int bw = VM_BW*VM_PER_HOST;
	        
	        // Host count rounds up so every VM has a host: 10 VMs at 4 per host gives 3 hosts.
	        for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
	            
	            List<Pe> peList = new ArrayList<Pe>();
	            
	            // One PE per VM slot, each with one VM's MIPS.
	            for(int j=0;j<VM_PER_HOST;j++) {
	                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
	            }

	            hostList.add(
	                new Host(
	                    i,
	                    new RamProvisionerSimple(ram),
	                    new BwProvisionerSimple(bw),       
	                    storage, //storage
	                    peList,
	                    new VmSchedulerTimeShared(peList)
	                )
	            ); 
	        }
	            String arch = "x86";      // system architecture
	            String os = "Linux";          // operating system
	            String vmm = "Xen";
	            double time_zone = 10.0;         // time zone this resource located
	            double cost = 3.0;              // the cost of using processing in this resource
	            double costPerMem = 0.05;		// the cost of using memory in this resource
	            double costPerStorage = 0.001;	// the cost of using storage in this resource
	            double costPerBw = 0.0;			// the cost of using bw in this resource

	            DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	                    arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
	                
	                
	            DatacenterCorrDCWDPerc datacenter=null;
	           
	            try {	            	
					// The run index is appended to both the datacenter name and its result file,
					// so each of the five runs writes its own "_<run>.csv".
					datacenter = new DatacenterCorrDCWDPerc(name+run, characteristics, new VmAllocationPolicySimple(hostList),0,VM_PER_HOST,true,result_file+"_"+run+".csv");
					 datacenter.setResponseTimeSLO(RESP_TIME_SLO);
					 datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			            datacenter.setExecutionCost(EXEC_COST);
			            datacenter.setRevenue(REVENUE);
			            // The VM list and the profile maps must be sent before dataReplicationHS,
			            // which works on the VMs and files already registered.
			            datacenter.sendVms(vmlist);
			            
			            datacenter.sendEnergyProfils(ENERGY_PROFILS);
			            // The same vmProfile map serves as both the energy and the price profile
			            // index, so each VM uses matching energy and price files.
			            datacenter.sendVmEnergyProfile(vmProfile);
			            datacenter.sendPriceProfils(PRICE_PROFILS);
			            datacenter.sendVmPriceProfile(vmProfile);
			            datacenter.setTempParamModif(globalParam);
			            // proportion given to the ECpower term
			            datacenter.setPropECpower(0.5f);
					    datacenter.dataReplicationHS(vmlist,filelist);		
	            } catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
	                      
	            // Construction or configuration failures are rethrown, so the caller skips the run.
	            return datacenter;
	    }
	    
	    private static void getGaParam(boolean modify) throws FileNotFoundException {
	    	String GaParamFile =root_path_directory+"input/"+tempParamGaFile;
	  		try{
	  			FileReader original_variable_reader=new FileReader(new File(GaParamFile));
	  			BufferedReader	original_buffered_reader=new BufferedReader(original_variable_reader);
	  			// An empty file leaves globalParam as it is.
	  			String paramValueLine = original_buffered_reader.readLine();
	  			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");	  		
	  			original_buffered_reader.close();
	  			for (int i =0;i<paramValue.length; i++) {
	  				// The first line only is read; more than 2 values overflow globalParam, and
	  				// fewer leave the rest at their earlier value.
	  				globalParam[i] = Double.parseDouble(paramValue[i]);
	  			}
	  		}catch (FileNotFoundException e){ 
		        System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
		        e.printStackTrace();
	        }catch (IOException e) {
	        	System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
		        e.printStackTrace();		        
	        } 
	  		// When enabled, the file is overwritten so the next read gets the first parameter 0.05
	  		// lower and the second 0.05 higher, e.g. 0.5,0.5 becomes 0.45,0.55.
	  		if (modify) {
	  			try {
	  				FileWriter paramModifier = new FileWriter(GaParamFile, false);
	  				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," +  Double.toString(globalParam[1] + 0.05));
	  				paramModifier.close();
	  			}catch (IOException e) { 
		        	e.printStackTrace();
		        } 
	  		}
	    }
	    /**
	     * retrieve the coefficients of the objective function (weights) from 
	     * the input folder and store them in coeffGaObjFun and coeffGrObjFun
	     */
	  	private static void getcoeffObjFun() throws FileNotFoundException {
	      	
	    	String coeffGaFile =root_path_directory+"input/"+tempCoeffGaFile;
	    	String coeffGrFile =root_path_directory+"input/"+tempCoeffGrFile;
	    	String currentFile = coeffGaFile;
	    	// Loading coeffGa
	  		try{
	  			// getting ga coefficient
	  			FileReader original_variable_reader=new FileReader(new File(coeffGaFile));
	  			BufferedReader	original_buffered_reader=new BufferedReader(original_variable_reader);
	  			String[] paramValue = original_buffered_reader.readLine().split(",");	  		
	  			original_buffered_reader.close();
	  			for (int i =0;i<paramValue.length; i++) {
	  				// At most 6 coefficients fit; a longer line throws
	  				// ArrayIndexOutOfBoundsException.
	  				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	  			}
	  			
	  			// getting grasp coefficient
	  			currentFile = coeffGrFile;
	  			original_variable_reader=new FileReader(new File(coeffGrFile));
	  			original_buffered_reader=new BufferedReader(original_variable_reader);
	  			paramValue = original_buffered_reader.readLine().split(",");	  		
	  			original_buffered_reader.close();
	  			for (int i =0;i<paramValue.length; i++) {
	  				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	  			}
	  		}catch (FileNotFoundException e){ 
		        System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
		        e.printStackTrace();
	        }catch (IOException e) {
	        	System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
		        e.printStackTrace();		        
	        }   	
	      }
}
