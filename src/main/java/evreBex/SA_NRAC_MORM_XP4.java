/*
 * Runs a CloudSim data-replication experiment five times, with each run's statistics written to
 * its own result file. main builds an ExperimentTemplate, reads the experiment variables, and
 * loads five energy and five price profiles from CSV files into static maps. It also reads GA
 * parameters and objective coefficients, derives the result file names, then calls simulation for
 * runs 0 to 4. Each run re-initialises CloudSim, maps every VM to a profile index by region, and
 * builds a DatacenterEOMORM. The datacenter receives the VMs, profiles and random failure
 * probabilities, and dataReplicationMORM runs before the simulation starts. All of this shares
 * static fields, so the profile maps must be filled before createDatacenter sends them.
 */
package evreBex;

import LanleTra.DatacenterEOMORM;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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
import java.util.Random;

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

/**
 * Static fields used here but not declared, such as vmlist, filelist, root_path_directory,
 * VM_COUNT and the cost constants, are inherited from Experience1_Factory.
 */
public class SA_NRAC_MORM_XP4 extends Experience1_Factory {
	public SA_NRAC_MORM_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name,strategyName);
	}
	
	/**
	 * An array position becomes the profile id used as the ENERGY_PROFILS key, so
	 * power_profil_1.csv is id 0 and power_profil_5.csv is id 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv", "power_profil_3.csv","power_profil_4.csv", "power_profil_5.csv"};
	/**
	 * Also used as the modulus in createVmProfile, and the same id keys both profile maps, so this
	 * array should stay the same length as energy_profils_files.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv", "price_profil_3.csv","price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * VM id to profile index; one map is sent as both the energy and the price assignment, so a
	 * VM's energy and price profiles always share the same index.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the values from the first line of param.csv; that line can have at most two columns.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Up to six coefficients from the first line of coeffGa.csv; the coeffGr array below follows
	 * the same rule for coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {		
		// Built only for its constructor's effect; the instance is not kept, but it runs before
		// any inherited path field is read.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","MORM_XP4");	
		int i=0;
		
	    String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
	    experimentSetup(valuesVariable);
	    
	    getEnergyProfils(root_path_directory, original_file_name);
	    getPriceProfils(root_path_directory, original_file_name);
	    
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Derives the per-run base name, e.g. ".../Global_Result_X" becomes ".../Result_X";
		// createDatacenter appends "_<run>.csv" to it.
		result_file =  global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// Run index i names the broker and the datacenter, selects the result file, and decides
		// whether the topology is built.
		for(i=0;i<5;i++){
			simulation(i);
		}
		
	}
	
	/**
	 * A failure in one run is caught here, so main's loop still moves on to the next run.
	 */
	public static void simulation(int i){
	///////////////////////////////////////////Simulation Init//////////////////////////////////////////////////
			   try{
					System.out.println(i);
			    	// First step: Initialize the CloudSim package. It should be called
		            // before creating any entities.
					int num_user = 1;   // number of cloud users
					// CloudSim takes the current time as the simulation's start calendar.
					Calendar calendar = Calendar.getInstance();
					boolean trace_flag = false;  // mean trace events
		
					// Initialize the CloudSim library
					CloudSim.init(num_user, calendar, trace_flag);
		
					//Instantiate  broker
					DatacenterBrokerEO broker = createBroker("Final_Broker", i);
					//Create File type of cloudlet to send
					CloudletFileBrokerEO clBroker = setupDistributions(broker);
					// Rebuilt every run; put overwrites entries for the same VM ids, and entries
					// for ids from earlier runs stay in the static map.
					createVmProfile();
					// The network topology is created only on the first run; later runs reuse it.
					if (i == 0){
						createNetworkTopology();
					}
					// Must come after createVmProfile, because createDatacenter sends vmProfile to
					// the datacenter.
					DatacenterEO datacenter = createDatacenter(strategyName,i);
									
		            addingFutureCloudlets(clBroker, broker, datacenter);
					// Fifth step: Starts the simulation
					CloudSim.startSimulation();

					// Final step: Stop the simulation and write the datacenter statistics
					CloudSim.stopSimulation();
		            
					// Statistics are written only after stopSimulation, once all events have been
					// processed.
					writeDatacenterStats(datacenter);
					
			    }catch(Exception e){
			    	e.printStackTrace();
			    	Log.printLine("Unwanted errors happen");
			    }	
	///////////////////////////////////////////End Simulation//////////////////////////////////////////////////			   	
	}
	

	public static void getCoeffObjFun(String[] valuesVariable){
	}

	
	/**
	 * Both parameters are used only in error messages; the path comes from the static
	 * root_path_directory. A missing file throws and stops main, while a read error is printed and
	 * leaves the profiles loaded so far in place.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// Overwrites the shared inherited field; getPriceProfils sets it again to its own folder.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
		    for(String file : energy_profils_files){
		    	int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		            
		            // Each line holds a value in its second column
		            String sCurrentLine;        
		            // One slot per line, so a file needs at most 25 lines; with fewer lines the
		            // trailing slots stay null.
		            Double[] energyValues = new Double[25];
		            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		            	// Every line needs at least two comma-separated columns and the first is
		            	// ignored, e.g. "3,0.42" stores 0.42.
		            	String varValues = sCurrentLine.split(",")[1];
		        		energyValues[valueIndex] = Double.parseDouble(varValues);
		        		valueIndex++;
		        		
		        	}
		            original_buffered_reader.close();

		            // Because the key is the loop position, the energy and price profile ids line
		            // up one to one.
		            ENERGY_PROFILS.put(profilId, energyValues);
		            profilId++;
		        }

		    }catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
		    e.printStackTrace();
		    throw new RuntimeException(e);
		    
		    } catch (IOException e) {
		    	System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
		    	e.printStackTrace();
		    }
		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
		    for(String file : price_profils_files){
		    	int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		            
		            // Each line holds a value in its second column
		            String sCurrentLine;        
		        	// Price files are read the same way but hold at most 6 lines.
		        	Double[] priceValues = new Double[6];
		        	
		            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		            	String varValues = sCurrentLine.split(",")[1];
		            	priceValues[valueIndex] = Double.parseDouble(varValues);
		        		valueIndex++;
		        		
		        	}
		            original_buffered_reader.close();

		            PRICE_PROFILS.put(profilId, priceValues);
		            profilId++;
		        }

		    }catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
		    e.printStackTrace();
		    throw new RuntimeException(e);
		    
		    } catch (IOException e) {
		    	System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
		    	e.printStackTrace();
		    }
		
	}
	
	public static void createVmProfile(){
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region: region 7 gives 2 and
			// region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
		
	}

	//Initialize files list
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		//Create a List of File
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Files cycle through three sizes, so file 0 is the minimum, file 1 the midpoint, file 2
		// the maximum, and file 3 the minimum again.
		int[] sizeFileList = new int[3];
		sizeFileList[0] = SA_NRAC_MORM_XP4.FILE_SIZE_MIN;
		// With integer sizes the sum is halved by integer division, e.g. min 10 and max 25 give
		// 17.
		sizeFileList[1] = Math.round((SA_NRAC_MORM_XP4.FILE_SIZE_MAX+SA_NRAC_MORM_XP4.FILE_SIZE_MIN)/2);
		sizeFileList[2] = SA_NRAC_MORM_XP4.FILE_SIZE_MAX;
		for (int i = 0; i < SA_NRAC_MORM_XP4.NB_FILE; i++){
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			//Create the file
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is a letter from i mod 26 plus a digit from i div 26, so i=27 gives
				// "relB1". From the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A file that fails to build is added as null, so the list length always equals
				// NB_FILE.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	@SuppressWarnings({ "unused", "null" })
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores.
        // Each host gets VM_PER_HOST cores.

        int mips = VM_MIPS;

        // 3. Create PEs and add these into a list.

        // 4. Create Host with its id and list of PEs and add them to the list of machines
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage
        // A host's bandwidth is sized for VM_PER_HOST VMs, each at VM_BW.
        int bw = VM_BW*VM_PER_HOST;

        // One host for every VM_PER_HOST VMs, rounded up, e.g. 10 VMs at 4 per host gives 3 hosts,
        // each with VM_PER_HOST PEs of VM_MIPS.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
        	List<Pe> peList = new ArrayList<Pe>();
        	for (int j = 0; j < VM_PER_HOST; j++) {
        		peList.add(
                new Pe(j, new PeProvisionerSimple(mips)));
        	}
        	hostList.add(
        		new Host(
                		i,
                new RamProvisionerSimple(ram),
                new BwProvisionerSimple(bw),
                storage,
                peList,
                new VmSchedulerTimeShared(peList))
            ); // This is our machine
        }

        // 5. Create a DatacenterCharacteristics object that stores the
        //    properties of a data center: architecture, OS, list of
        //    Machines, allocation policy: time- or space-shared, time zone
        //    and its price (G$/Pe time unit).
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
        Random rng = new Random();
        // One failure probability per VM in [0, 0.15); Random is unseeded, so the values differ
        // between runs and between executions.
        float[] probabilityFailure = new float[vmlist.size()];
        for(int i = 0; i < probabilityFailure.length ; i++) {
            probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
        }
        
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        // 6. Finally, we need to create a DatacenterEOMORM object.
        DatacenterEOMORM datacenter = null;
        try {
        	
                    // The datacenter name gets the run number appended, and its results go to
                    // result_file plus "_<run>.csv".
                    datacenter = new DatacenterEOMORM(name+run, characteristics, 
                    		new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
                    
	            	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	            	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	            	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	            	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	            	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	            	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	            	datacenter.setExecutionCost(EXEC_COST);
	            	datacenter.setRevenue(REVENUE);
        
            	
    	            // VMs, profiles and failure probabilities are all handed over before
    	            // dataReplicationMORM, which runs on the configured datacenter.
    	            datacenter.sendVms(vmlist);
    	            datacenter.sendEnergyProfils(ENERGY_PROFILS);
    	            // The same map is sent below as the price assignment, so the energy and price
    	            // profile ids always match for each VM.
    	            datacenter.sendVmEnergyProfile(vmProfile);    	
    	            datacenter.sendPriceProfils(PRICE_PROFILS);
    	            datacenter.sendVmPriceProfile(vmProfile);        	            
    				datacenter.setFailureProb(probabilityFailure);
    				
            	
        	// Data Replication on the cloud after creating datacenter
            
        	datacenter.dataReplicationMORM(vmlist,filelist);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
	}
	
	
	/**
	 * Reads the first line of param.csv into globalParam; a missing file is only printed, not
	 * thrown. When modify is true, the file is rewritten with the first value lowered and the
	 * second raised by 0.05, e.g. 0.5,0.2 becomes about 0.45,0.25. The rewrite runs even when the
	 * read failed, using whatever globalParam holds. main passes false, so the file is only read.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);;
		    String sCurrentLine;    

		    // An empty file leaves globalParam as it is.
		    sCurrentLine = original_buffered_reader.readLine();
		    original_buffered_reader.close();
		    // A line with more than two columns overflows globalParam.
		    String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
		    for (int i = 0; i < paramValue.length; i++) {
		    	globalParam[i] = Double.parseDouble(paramValue[i]);
		    }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
            e.printStackTrace();
            
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
        	e.printStackTrace();
        }
		
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);	
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+ Double.toString(globalParam[1]+0.05));
				paramModifier.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the first line of coeffGa.csv and then of coeffGr.csv, each into a six-slot array. The
	 * files are read in that order, so a missing Ga file means the Gr file is never read.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// Tracks the file being read so that the catch blocks below name the right one.
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);;
		    String sCurrentLine;    

		    sCurrentLine = original_buffered_reader.readLine();
		    original_buffered_reader.close();
		    String[] paramValue = sCurrentLine.split(",");

		    for (int i = 0; i < paramValue.length; i++) {
		    	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		    }

		    // Updated before opening, so a missing Gr file is the one reported.
		    currentFile = coeffGrFile;
		    original_variable_reader = new FileReader(new File(coeffGrFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);;
		    
		    
		    sCurrentLine = original_buffered_reader.readLine();
		    original_buffered_reader.close();
		    paramValue = sCurrentLine.split(",");
		    for (int i = 0; i < paramValue.length; i++) {
		    	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
        
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
            e.printStackTrace();
            
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
        	e.printStackTrace();
        }

	}

}
