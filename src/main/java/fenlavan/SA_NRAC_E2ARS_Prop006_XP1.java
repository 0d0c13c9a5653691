/*
 * Runs 25 repetitions of a CloudSim experiment for one strategy setting. main passes the values
 * from getOriginalVariables to experimentSetup, loads five energy and five price profiles from CSV
 * files into static maps, reads GA parameters and objective coefficients, derives the result file
 * names, then calls simulation for runs 0 to 24. Each run starts CloudSim again, builds the broker
 * and cloudlet distributions, maps each VM to a profile index, builds a datacenter fed with the
 * shared profiles and parameters, runs the simulation and writes the stats. Profiles and
 * parameters are loaded once and reused by every run, so loading must finish before the first run.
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

public class SA_NRAC_E2ARS_Prop006_XP1 extends Experience1_Factory {
	
	public SA_NRAC_E2ARS_Prop006_XP1(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Array order fixes the profile ids: the first file becomes id 0 in ENERGY_PROFILS and the
	 * fifth becomes id 4.
	 */
	public static String[] energy_profils_files = new String[] {
    		"power_profil_1.csv",
    		"power_profil_2.csv",
    		"power_profil_3.csv",
    		"power_profil_4.csv",
    		"power_profil_5.csv"
    };
	
	 /**
	  * Same order rule as the energy files. Its length, 5, is also the modulus createVmProfile
	  * uses to pick a profile.
	  */
	 public static String[] price_profils_files = new String[] {
    		"price_profil_1.csv",
    		"price_profil_2.csv",
    		"price_profil_3.csv",
    		"price_profil_4.csv",
    		"price_profil_5.csv"
    };
	
	/**
	 * VM id to profile index. One index is used for both ENERGY_PROFILS and PRICE_PROFILS. The map
	 * is static and never cleared, so entries from an earlier run stay until a VM with the same id
	 * overwrites them.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer> ();

	/**
	 * Profile id to its values, one per CSV line: up to 25 energy values and up to 6 price values.
	 * Lines the file lacks stay null.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	/**
	 * Path is relative to root_path_directory + "input/". The first line holds the two
	 * comma-separated values read into globalParam.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * The ExperimentTemplate instance is not kept. The later steps read the static
	 * root_path_directory, original_file_name and strategyName.
	 */
	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",
															"Var_XP_1",
															"E2ARS1N");
		int run = 0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		
		/* Loads the power and price profiles */
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Only the file name prefix changes, for example ".../Global_Result_E2ARS1N" becomes
		// ".../Result_E2ARS1N". The pattern has no regex metacharacters, so replaceAll acts as a
		// plain replace.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);
		
		// The run number makes each run's outputs distinct. It becomes the broker and datacenter
		// name suffix and the result file suffix "_run.csv", and only run 0 builds the network
		// topology.
		for (run = 0; run < 25; run++) {
			simulation(run);
		}
    }
	/**
	 * Any exception from a run is caught and printed, so one failing run does not stop the
	 * remaining runs in main.
	 */
	public static void simulation(int run) {
		try {
			System.out.println(run);

            // First step: Initialize the CloudSim package. It should be called
            // Before creating any entities.
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);
            
            //Third step: Create Broker
            DatacenterBrokerEO broker = createBroker("Final_Broker",run);
            // The cloudlet broker is built around the main broker and is later handed to
            // addingFutureCloudlets together with the datacenter.
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            
            // This must come after the broker setup and before createDatacenter, because
            // createDatacenter sends vmProfile to the datacenter for both energy and price
            // lookups.
            createVmProfile();
            
            if (run == 0) {
				createNetworkTopology();
			}
            
            // The datacenter is named strategyName + run, so run 3 of "E2ARS1N" gives "E2ARS1N3".
            DatacenterEO datacenter =  createDatacenter(strategyName,run);
            
            addingFutureCloudlets(clBroker,broker,datacenter);
            
            // Fifth step: Starts the simulation
            CloudSim.startSimulation();
         
            CloudSim.stopSimulation();

            // Stats are written only after stopSimulation, once all simulated events are done.
            writeDatacenterStats(datacenter);
            
            // The references are dropped and gc is requested so the next run does not keep the
            // previous run's entities in memory.
            broker = null;
            clBroker = null;
            datacenter = null;
            Runtime.getRuntime().gc();
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
		
	}
	public static void getCoeffObjFun(String [] valuesVariable) {
	}
	
	/**
	 * The parameters appear only in the error messages. The directory is built from the static
	 * root_path_directory. The second comma-separated field of each line is parsed, so a line
	 * "7,12.5" stores 12.5 at the next index. A missing file aborts main through RuntimeException.
	 * Any other IOException is only printed, so profiles loaded before it remain in the map.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
    	original_profils_path_file = root_path_directory + "input/power_profils/";
    	int profilId = 0;
	
    	try {
    		for (String file : energy_profils_files) {
    			String current_variable_line = "";
    			int i = 0;
    			String profil_path_file = original_profils_path_file + file;
    			FileReader original_variable_reader;
				original_variable_reader = new FileReader(new File(profil_path_file));
    			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Holds at most 25 lines per file, one value per line in file order.
				Double[] energyValues = new Double[25];
    			while ( (current_variable_line = original_buffered_reader.readLine()) != null) {
    				String varValues = current_variable_line.split(",")[1];
    				energyValues[i] = Double.parseDouble(varValues);
    				
    				i++;
    			}
    			original_buffered_reader.close();
    			ENERGY_PROFILS.put(profilId,energyValues);
    			
    			profilId++;
    		}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + 
    				"\nPlaced normally in: " + new_root_path_directory + 
    				"\nIs not found");
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + 
    				"\nPlaced in: " + new_root_path_directory);
	    	e.printStackTrace();
		}    	
    }
	
	 /**
	  * Same parsing and error handling as getEnergyProfils, but it reads the price directory,
	  * allows at most 6 lines per file and fills PRICE_PROFILS.
	  */
	 public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
    	original_profils_path_file = root_path_directory + "input/price_profils/";
    	int profilId = 0;
	
    	try {
    		for (String file : price_profils_files) {
    			String current_variable_line = "";
    			int i = 0;
    			String profil_path_file = original_profils_path_file + file;
    			FileReader original_variable_reader;
				original_variable_reader = new FileReader(new File(profil_path_file));
    			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] priceValues = new Double[6];
    			while ( (current_variable_line = original_buffered_reader.readLine()) != null) {
    				String varValues = current_variable_line.split(",")[1];
    				priceValues[i] = Double.parseDouble(varValues);
    				
    				i++;
    			}
    			original_buffered_reader.close();
    			PRICE_PROFILS.put(profilId,priceValues);
    			
    			profilId++;
    		}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + 
    				"\nPlaced normally in: " + new_root_path_directory + 
    				"\nIs not found");
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + 
    				"\nPlaced in: " + new_root_path_directory);
	    	e.printStackTrace();
		}    	
    }
	
	/**
	 * Profiles are assigned by region modulo the number of price files. With 5 files, region 7
	 * gives profile 2 and region -1 gives 4, because floorMod never returns a negative result.
	 * Several VMs can share one profile.
	 */
	public static void createVmProfile() {
		for (Vm vm :vmlist) {
			int vmId = vm.getId();
			// Each VM gets the profile matching its region
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	/**
	 * Files are named by index through createFilename. If construction throws ParameterException,
	 * a null entry is still added, so the list always has NB_FILE entries and indices stay
	 * aligned.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
	    	
	    	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		org.cloudbus.cloudsim.File file;
		
		// Files cycle through three sizes: the minimum, the midpoint and the maximum. With
		// FILE_SIZE_MIN 100 and FILE_SIZE_MAX 301, the rounded mean gives a midpoint of 201,
		// and files 0, 1, 2, 3 get sizes 100, 201, 301, 100.
		int [] sizeFileList = new int[] { FILE_SIZE_MIN,
										  Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),
										  FILE_SIZE_MAX };

		for(int i = 0; i< NB_FILE;i++){
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i),file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}			
			fileList.add(file);
		}
		return fileList;
	}

    public static DatacenterEO createDatacenter(String name,int run) { 
	    List<Host> hostList = new ArrayList<Host>();
	    // Each host is given room for VM_PER_HOST VMs: one PE per VM slot, each PE carrying
	    // one VM's MIPS (VM_MIPS), and bandwidth VM_BW times VM_PER_HOST.
	    int mips = VM_MIPS;
	    int ram = HOST_RAM;
	    long storage = HOST_HDD;
	    int bw = VM_BW*VM_PER_HOST;
	
	    // Host count is the VM count divided by VM_PER_HOST, rounded up. With VM_COUNT 10 and
	    // VM_PER_HOST 4 this gives 3 hosts, and the last host has free slots.
	    for (int i=0; i< Math.ceil(VM_COUNT/(double)VM_PER_HOST) ; i++) {
	    	List<Pe> peList = new ArrayList<Pe>();
	
			// PE ids restart at 0 on each host, running from 0 to VM_PER_HOST-1.
			for (int j=0; j<VM_PER_HOST; j++) {
				//4. Create PEs and add these into a list.
				peList.add(new Pe(j,  new PeProvisionerSimple(mips)));  
			}
			// Every host gets the same RAM, storage and bandwidth. The time-shared scheduler
			// shares the host's PE list among VMs.
			hostList.add(new Host(i, 
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage, 
					peList, 
					new VmSchedulerTimeShared(peList)));
	    }
       
    	// 5. Create a DatacenterCharacteristics object that stores the
        //    properties of a data center: architecture, OS, list of
        //    Machines, allocation policy: time- or space-shared, time zone
        //    and its price (G$/Pe time unit).
    	
        String arch = "x86"; 
        String os = "Linux"; 		    
        String vmm = "Xen"; 
        double time_zone = 10.0; 
        double cost = 3.0; 
        double costPerMem = 0.05; 
        double costPerStorage = 0.001; 
        double costPerBw = 0.0; 

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, 
                time_zone, cost, costPerMem, costPerStorage, costPerBw); 

       
        DatacenterEOSpea2FFNoBN datacenter = null;
        try {
        	// The datacenter writes to result_file + "_" + run + ".csv". The VMs and the energy
        	// and price profiles are sent before dataReplicationHS runs on vmlist and filelist.
        	// globalParam is passed as the array itself, not as a copy made here.
        	datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
        	datacenter.sendVmEnergyProfile(vmProfile);
        	datacenter.sendPriceProfils(PRICE_PROFILS);
        	datacenter.sendVmPriceProfile(vmProfile);
        	datacenter.setTempParamModif(globalParam);
        	datacenter.setPropECpower((float)0.5);
        	// 0.25 times 0.25 gives 0.0625.
        	datacenter.setFFNoBnProp((float)(0.25*0.25));
        	datacenter.dataReplicationHS(vmlist,filelist);
        } catch (Exception e) { 
            e.printStackTrace();
            throw new RuntimeException(e);
        } 

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter; 
    }
    
    /**
     * main calls this with modify false, so the file is only read. With modify true the file is
     * overwritten with the first value lowered and the second raised by 0.05. For example 0.8,0.2
     * becomes roughly 0.75,0.25. The new values are written to the file only, and globalParam
     * keeps the values just read.
     */
    private static void getGaParam(boolean modify) throws FileNotFoundException {
    	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
    	String[] paramValue;
    	try {
    		FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + 
    				"\nPlaced normally in: " + root_path_directory+"input/" + 
    				"\nIs not found");
	    	e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + 
    				"\nPlaced in: " + root_path_directory+"input/");
	    	e.printStackTrace();
		}
    	
    	if (modify) {
    		try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    	
    }
    
    /**
     * Reads one comma-separated line from each of the two coefficient files into coeffGaObjFun and
     * coeffGrObjFun, up to 6 values each. The Ga file is read first. If it is missing, the Gr file
     * is never opened.
     */
    private static void getcoeffObjFun() throws FileNotFoundException {
    	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
    	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
    	String currentFile = coeffGaFile;
    	String[] paramValue;
    	try {
    		FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// currentFile tracks which file is open, so the error messages name the file that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + 
    				"\nPlaced normally in: " + root_path_directory+"input/" + 
    				"\nIs not found");
	    	e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + 
    				"\nPlaced in: " + root_path_directory+"input/");
	    	e.printStackTrace();
		}
    	    	
    }
    
    
}
