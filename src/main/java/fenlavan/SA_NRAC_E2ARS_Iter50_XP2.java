/*
 * Runs a batch of 25 CloudSim simulations of one experiment setup, each ending in a
 * DatacenterEOSpea2FFNoBN datacenter that receives per-VM energy and price profiles. main first
 * loads the experiment variables, five energy and five price profile CSVs, the GA parameters and
 * the objective coefficients into static fields. It then derives the result file names and calls
 * simulation once per run. Each run re-initialises CloudSim, builds the broker, the VM-to-profile
 * map and the datacenter, runs the simulation and writes the datacenter stats; the network
 * topology is built only in the first run. createDatacenter reads the static maps and arrays, so
 * the loaders must run before any simulation.
 */
package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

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

public class SA_NRAC_E2ARS_Iter50_XP2 extends Experience1_Factory{
	public SA_NRAC_E2ARS_Iter50_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
		
	}
	
	/**
	 * Array order fixes the profile ids: the file at index k is stored under key k in
	 * ENERGY_PROFILS, and the same holds for the price files.
	 */
	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = new String[] {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * Maps a VM id to one profile index in 0..4, used for both the energy and the price profile;
	 * it is never cleared between runs, so each run overwrites entries that have the same VM id.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap <Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap <Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap <Integer,Double[]>();
	
	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv by getGaParam and handed to every datacenter through
	 * setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	/**
	 * Holds up to six coefficients from the first line of coeffGa.csv; a line with more than six
	 * values overflows the array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	/**
	 * Holds up to six coefficients from the first line of coeffGr.csv, with the same six-value
	 * limit.
	 */
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		
		
		ExperimentTemplate experience_template = new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "E2ARSIter50");
		int i=0;
		
		/******************************************************* Scheduler configuration ***************************************************************/
		
		
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		experimentSetup(valuesVariable);
		
		// The profiles are loaded once, before any run, because createDatacenter passes these same
		// static maps to every datacenter.
		getEnergyProfils(root_path_directory,original_file_name);
		
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			// Called with false, so param.csv is only read here and never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		
		/************************************************************ Logs Managemenet *****************************************************************/
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run file name comes from the global one, e.g. ".../Global_Result_X.csv" becomes
		// ".../Result_X.csv"; each datacenter then appends "_" + run + ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file,valuesVariable);
		
		// Runs 0 to 24 share the loaded profiles and parameters; the run number only changes the
		// broker, the datacenter name and the result file suffix.
		for(i=0;i<25;i++) {
			simulation(i);
		}
		
	}
	
	public static void simulation (int i) {
		try 
        {  
			System.out.println(i);
            // Initialize the CloudSim library
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events
            // CloudSim must be initialised before any entity is created, so it is called at the
            // start of every run, ahead of the broker and the datacenter.
            CloudSim.init(num_user, calendar, trace_flag);

            DatacenterBrokerEO broker = createBroker("Final_Broker",i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            // Rebuilt from vmlist before the datacenter exists, because createDatacenter sends
            // vmProfile to it.
            createVmProfile();
            if (i==0) {
            	createNetworkTopology();
            }
            DatacenterEO datacenter = createDatacenter(strategyName,i);          
            addingFutureCloudlets(clBroker,broker,datacenter);
            
            // Starts the simulation
            CloudSim.startSimulation();
            
            CloudSim.stopSimulation();
            
            writeDatacenterStats(datacenter);
            
        }catch (Exception e)
        {
            // A failing run is printed and logged here, and main's loop goes on with the next run.
            e.printStackTrace();
            
            Log.printLine("Unwanted errors happen");
        }
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		
		try {	
			
			// The path is built from root_path_directory; the two parameters are used only in the
			// error messages.
			original_profils_path_file = root_path_directory + "input/power_profils/";
			
			int id=0;
			for (String file : energy_profils_files) {
				int i =0; 
  		      	String profil_path_file = original_profils_path_file + file;

			    FileReader original_variable_reader= new FileReader(new File(profil_path_file));			    
  				BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);			      
  				
  				String sCurrentLine; 
  				// Each file may have at most 25 lines, and each line gives one value from its
  				// second comma-separated column, e.g. "3,120.5" stores 120.5 at the next index;
  				// with fewer lines the remaining entries stay null.
  				Double[] energyValues = new Double[25];
  				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
  					String varValues = sCurrentLine.split(",")[1];
  					energyValues[i]=Double.parseDouble(varValues);
  					i++;
				}
  				original_buffered_reader.close();
  				// Keys follow file order, so power_profil_1.csv becomes profile 0 and
  				// power_profil_5.csv becomes profile 4.
  				ENERGY_PROFILS.put(id,energyValues);
  				id=id+1;
			}
			
			
		} catch (FileNotFoundException e) {
			
			System.out.println("Original Variable File: "+ new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			// A missing file stops the whole experiment, while any other read error is only
			// printed and leaves that file and every later one out of the map.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
	
		try {
				
			original_profils_path_file = root_path_directory + "input/price_profils/";
			
   		    int id=0;
			for (String file : price_profils_files) {
				int i =0; 
  		      	String profil_path_file = original_profils_path_file + file;

			    FileReader original_variable_reader= new FileReader(new File(profil_path_file));			    
  				BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);			      
  				
  				String sCurrentLine; 
  				// A price file may have at most six lines, which are parsed the same way as the
  				// energy files.
  				Double[] priceValues = new Double[6];
  				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
  					String varValues = sCurrentLine.split(",")[1];
  					priceValues[i]=Double.parseDouble(varValues);
  					i++;
				}
  				original_buffered_reader.close();
  				PRICE_PROFILS.put(id,priceValues);
  				id=id+1;
			}
			
			
			
			
		} catch (FileNotFoundException e) {
			
			System.out.println("Original Variable File: "+ new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
	    
	    
		// Each VM gets the profile matching its region
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region: region 7 gives 2 and
			// region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
			
					
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile()
	    {
	        // Create a list of files
	        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
	        
	        // The three sizes are min, rounded midpoint and max; e.g. min 100 and max 301 give
	        // 100, 201 (from 200.5) and 301.
	        int[] sizeFileList = new int[] {FILE_SIZE_MIN,
	        		Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), 
	        		FILE_SIZE_MAX};
	        
	        for (int i=0; i<NB_FILE; i++)
	        {
	        	// Sizes cycle through min, mid and max in turn, so file 4 takes index 1, the
	        	// midpoint.
	        	int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	        	
	            org.cloudbus.cloudsim.File file= null;;
				try {
					// Create new file and add it to list
					file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
	            
	            // If the constructor threw ParameterException, file is still null here, and the
	            // list still gets NB_FILE entries.
	            fileList.add(file);
	        }
	     
	        return fileList;
	    }
	
	
	 public static DatacenterEO createDatacenter(String name,int run)
	    {       
	        // Here are the steps needed to create a PowerDatacenter:
	        // 1. We need to create a list to store one or more Machines
	       
	        List<Host> hostList = new ArrayList<Host>();
	        
	        // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
	        // create a list to store these PEs before creating a Machine.
	       
	        // 2.1 Create PEs 

	        // 2.2 Create Machines
	        
	        int mips= VM_MIPS;
	        int ram=HOST_RAM;
	        long storage=HOST_HDD;
	        // Host bandwidth covers VM_PER_HOST VMs at VM_BW each; e.g. 1000 per VM and 4 per host
	        // gives 4000.
	        int bw=VM_BW*VM_PER_HOST;
	       
	        // VM_COUNT is divided as a double, so Math.ceil rounds any remainder up. For
	        // example, 10 VMs with 4 per host gives 3 hosts.
	        for (int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
	        	
	        	List<Pe> peList = new ArrayList<Pe>();

		       
		        // One PE per VM slot, each with VM_MIPS, numbered from 0 within every host.
		        for (int j=0; j<VM_PER_HOST; j++) {
		        	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
		        }
	        	
	        	
	        	 // Host ids follow the loop index, so they are unique within this datacenter.
	        	 hostList.add(new Host(
	     	                i,
	     	                new RamProvisionerSimple(ram),
	     	                new BwProvisionerSimple(bw),
	     	                storage,
	     	                peList,
	     	                new VmSchedulerTimeShared(peList)
	     	            )); // This is our machine
	        }
	               
	        // 3. Create PowerDatacenter Characteristics
	        String arch = "x86";      // system architecture
	        String os = "Linux";          // operating system
	        String vmm = "Xen";
	        double time_zone = 10.0;         // time zone this resource located
	        double cost = 3.0;              // the cost of using processing in this resource
	        double costPerMem = 0.05;	// the cost of using memory in this resource
	        double costPerStorage = 0.001;	// the cost of using storage in this resource
	        double costPerBw = 0.0;			// the cost of using bw in this resource
	        
	        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	                arch, os, vmm, hostList, time_zone, cost, costPerMem,
	                costPerStorage, costPerBw);
	                
	        DatacenterEOSpea2FFNoBN datacenter = null;
	        try {
	        	// The run number makes both the datacenter name and its result file distinct, e.g.
	        	// result_file + "_3.csv" for run 3.
	        	datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList),0,VM_PER_HOST,true,result_file+"_"+run+".csv");
	        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	        	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	        	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	        	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	        	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	        	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	        	datacenter.setExecutionCost(EXEC_COST);
	        	datacenter.setRevenue(REVENUE);
	        	datacenter.sendVms(vmlist);
	        	datacenter.sendEnergyProfils(ENERGY_PROFILS);
	        	// The same vmProfile map is sent for energy and for price, so each VM's energy
	        	// profile and price profile share one index.
	        	datacenter.sendVmEnergyProfile(vmProfile);
	        	datacenter.sendPriceProfils(PRICE_PROFILS);
	        	datacenter.sendVmPriceProfile(vmProfile);
	        	datacenter.setTempParamModif(globalParam);
	        	datacenter.setPropECpower(0.5F);
	        	// The SPEA2 iteration count is fixed at 50 for every run of this experiment.
	        	datacenter.setSPEA2Iteration(50);
	        	datacenter.dataReplicationHS(vmlist,filelist);
	        	
			} catch (Exception e) {
				
				e.printStackTrace();
				throw new RuntimeException(e);
			}        	 
	                
	        // Construction or configuration failures are rethrown, so the caller skips the run.
	        return datacenter;
	    }
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		// Resolved under the input folder, i.e. root_path_directory + "input/optiParam/param.csv".
		String GaParamFile = root_path_directory+"input/" + tempParamGaFile; 
				
		try {
			FileReader original_variable_reader;
			original_variable_reader = new FileReader(new File(GaParamFile));				
			
			BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);			      
			// Only the first line is read. Any value past index 1 overflows globalParam, which has
			// length 2, and an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i=0;i<paramValue.length;i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
		    }
			
		} catch (FileNotFoundException e) {
			
			// A missing file is only reported here: globalParam keeps its current values, and the
			// write below still runs when modify is true.
			System.out.println("Original Variable File: "+ GaParamFile +"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// With modify true the file is overwritten (append flag false) with the first value
		// lowered by 0.05 and the second raised by 0.05, so 0.6,0.4 becomes 0.55,0.45 for the next
		// read; any further values are dropped.
		if(modify) {
			try {			
				FileWriter paramModifier= new FileWriter(GaParamFile,false);			
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));			
				paramModifier.close();
			} catch (IOException e) {
					e.printStackTrace();
			}
		}
	
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/" + tempCoeffGaFile; 
		String coeffGrFile = root_path_directory+"input/" + tempCoeffGrFile; 
		// currentFile records which file is being read, so that the error messages name the right
		// one.
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader;
			original_variable_reader = new FileReader(new File(coeffGaFile));				
			BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);			      
			// Only the first line is read, and it may hold at most six values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
	
			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
		    }
			
			// The Gr file is read only after the Ga file succeeded, so a failure on the Ga file
			// leaves both coefficient arrays without new values from the Gr file.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));				
			original_buffered_reader= new BufferedReader(original_variable_reader);			      
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
	
			for (int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
		    }
			
		} catch (FileNotFoundException e) {
					
			System.out.println("Original Variable File: "+ currentFile +"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	
	}

}
