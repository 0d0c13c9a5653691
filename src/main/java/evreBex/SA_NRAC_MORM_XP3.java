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

public class SA_NRAC_MORM_XP3 extends Experience3_Factory{
	
	public SA_NRAC_MORM_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};
	
	public static String[] price_profils_files = {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "MORM_XP3");
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// Sets up the static paths and variables that the profile and parameter loaders below rely
		// on.
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// With false, the parameters are only read and the file is left unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
				
		System.out.println("Starting Exemple File Management");
		//result file management from the template
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file shares the global file's name, with the "Global_Result_" prefix
		// swapped for "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// Five independent runs; each one re-initializes CloudSim inside simulation.
		for (i = 0; i < 5; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {
			System.out.println(i);
		    // First step: Initialize the CloudSim package. It should be called
		    // before creating any entities.
		    int num_user = 1;   // number of grid users
		    Calendar calendar = Calendar.getInstance();
		    boolean trace_flag = false;  // mean trace events
		
		    // Initialize the CloudSim library
		    CloudSim.init(num_user, calendar, trace_flag);
		
		    // Second step: Create Datacenters
		    //Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
	        DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	        CloudletFileBrokerEO clBroker = setupDistributions(broker);
	        // Reads vmlist, so it must run after the VMs exist and before createDatacenter sends
	        // vmProfile.
	        createVmProfile();
	        // The network topology is built only on the first run and reused by the later runs.
	        if (i==0) createNetworkTopology();
	        DatacenterEO datacenter = createDatacenter(strategyName, i);
		    
		    //Third step: Starts the simulation
		    addingFutureCloudlets(clBroker, broker, datacenter);
		
		    CloudSim.startSimulation();
		
		    // Final step: Print results when simulation is over
	        CloudSim.stopSimulation();
		
	        writeDatacenterStats(datacenter);
	        
		} 
		catch (Exception e) {
		    e.printStackTrace();
		    Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path comes from the static root_path_directory; the parameters are only used in the
		// error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 25 lines. A longer file throws ArrayIndexOutOfBoundsException,
				// which neither catch block handles. A shorter file leaves the trailing slots
				// null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated field is read. A line without a comma throws
					// ArrayIndexOutOfBoundsException, and a non-numeric field throws
					// NumberFormatException.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+ new_root_path_directory +"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 6 lines. A longer file throws ArrayIndexOutOfBoundsException,
				// which is not caught here, and a shorter one leaves null slots.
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
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+ new_root_path_directory +"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// The profile index is the VM region modulo the number of profile files, so region 7
			// maps to profile 2; floorMod keeps negative regions in range, so region -1 maps to
			// profile 4. The same map is later sent as both the energy and the price profile of
			// each VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		//Creation of one or many file size
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		//name the file with an AlphaNum
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The middle size is the rounded mean of min and max, so min 10 and max 25 give 18.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		org.cloudbus.cloudsim.File file;
		int file_size;
		for(int i=0; i < NB_FILE; i++) {
			// Sizes cycle min, mid, max, min... across the file index.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// Names take a letter from i mod 26 and a digit from i div 26, so i=27 gives
				// "relB1". From the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list always has NB_FILE entries.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name, int run){

	    // Here are the steps needed to create a PowerDatacenter:
	    // 1. We need to create a list to store
	    //    our machine
		List<Host> hostList = new ArrayList<Host>();
		
	    // 2. A Machine contains one or more PEs or CPUs/Cores.
	    // In this example, each host has VM_PER_HOST cores.
	    // 3. Create PEs and add these into a list.
	    int mips = VM_MIPS;
	
	    // 4. Create Host with its id and list of PEs and add them to the list
	    //    of machines
	    int ram = HOST_RAM ; //host memory (MB)
	    long storage = HOST_HDD; //host storage
	    int bw = VM_BW*VM_PER_HOST; //bandwidth of the hosts
	    // The host count is VM_COUNT/VM_PER_HOST, and each host gets VM_PER_HOST PEs of VM_MIPS
	    // each.
	    for (int i=0; i<((int) Math.ceil((double) VM_COUNT/VM_PER_HOST)); i++) {
	    	List<Pe> peList = new ArrayList<Pe>();
    		for (int j=0; j<VM_PER_HOST; j++) {
    			peList.add(new Pe(j, new PeProvisionerSimple(mips)));
    		}
    		hostList.add(new Host(i, 
	    				new RamProvisionerSimple(ram), 
	    				new BwProvisionerSimple(bw), 
	    				storage,
	    				peList,
	    				new VmSchedulerTimeShared(peList)));
	    }
	    
	    //Specify of the characteristics
	    String arch = "x86";      // system architecture
	    String os = "Linux";          // operating system
	    String vmm = "Xen";
	    double time_zone = 10.0;         // time zone this resource located
	    double cost = 3.0;              // the cost of using processing in this resource
	    double costPerMem = 0.05;		// the cost of using memory in this resource
	    double costPerStorage = 0.001;	// the cost of using storage in this resource
	    double costPerBw = 0.0;
	    
	    Random rng = new Random();
	    float[] probabilityFailure = new float[vmlist.size()];
	    // There is one failure probability per VM, in the range [0, 0.15). The generator is
	    // unseeded, so the values differ on every run.
	    for (int i = 0; i < probabilityFailure.length; i++) probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
	
	    DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
	
	    // 6. Finally, we need to create a PowerDatacenter object.
	    DatacenterEOMORM datacenter = null;
	    try {
	    	// Each run writes its own file, with the run index appended to the result file name.
	    	datacenter = new DatacenterEOMORM(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
	    	datacenter.setFailureProb(probabilityFailure);
	    	datacenter.dataReplicationMORM(vmlist, filelist);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
	    }
	    // Construction or configuration failures are rethrown, so the caller skips the run.
	    return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// globalParam has two slots, so a first line with more than two values throws
			// ArrayIndexOutOfBoundsException, which is not caught here. An empty file leaves
			// globalParam as it is.
			for (int i=0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+ root_path_directory +"input/" +"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+ root_path_directory +"input/");
			e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);				
				// Rewrites the file with the first value lowered and the second raised by 0.05, so
				// 0.8,0.2 becomes 0.75,0.25. Only these two values are kept.
				paramModifier.append(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient array has six slots, so a line with more values overflows. An empty
			// file gives a NullPointerException on split.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Gr file is read only if the Ga file opened and parsed. Its failures are reported
			// under its own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+ root_path_directory +"input/" +"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+ root_path_directory +"input/");
			e.printStackTrace();
		}
	}
}
