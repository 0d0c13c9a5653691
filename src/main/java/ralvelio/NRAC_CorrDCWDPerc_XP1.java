package ralvelio;

import EvdeZa.DatacenterCorrDCWDPerc;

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

public class NRAC_CorrDCWDPerc_XP1 extends Experience2_Factory {
	
	public NRAC_CorrDCWDPerc_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv",
		"power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv",
		"price_profil_4.csv","price_profil_5.csv"};
	// Profile index assigned to each VM id
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();

	public static String tempParamGaFile = "optiParam/param.csv";

	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";

	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";

	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {

		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "CorrDcWDPercT");
		
		// Variable Fixation
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		
		// Get energy and price profils
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		// get GA Var optimization information
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// File management
		System.out.println("Starting Exemple File Management");
		fileManagement();

		// update Version
		updateVersionResultFile(result_file,valuesVariable);
				
		// Each iteration is a full independent run; an exception in one run is printed and the
		// loop continues.
		for (i=0;i<25;i++){
			simulation(i);
		}
		
	}
	
	/**
	 * Exceptions are caught per run, so a failed run writes no stats and the next run still
	 * starts.
	 */
	public static void simulation (int i){
		
		try {
			
			System.out.println(i);
			
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			 // Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// This runs after setupDistributions, so vmlist must already be filled; otherwise no
			// profiles are assigned.
			createVmProfile();

			// Initialize the network topology
			if (i == 0){
				createNetworkTopology();
			}
			
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Cloudlets are scheduled after the datacenter exists and before startSimulation, so
			// the events are queued for this run.
			addingFutureCloudlets(clBroker,broker,datacenter);

			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation and write the results
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;
			
	    	// References are cleared and gc is requested between runs, because 25 simulations run
	    	// in one JVM.
	    	Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// This sets the shared static path and uses the static root_path_directory, not the
		// parameter, which only appears in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;		
		try {
			for (String file : energy_profils_files) {
				int valueIndex=0;
				String profil_path_file = original_profils_path_file+file;
				
				// This will reference one line at a time
				String sCurrentLine;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each power profile holds at most 25 values, one per line; a 26th line throws
				// ArrayIndexOutOfBoundsException, and with fewer lines the trailing slots stay
				// null. The loop in main also runs 25 simulations.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine=original_buffered_reader.readLine()) != null) {
					String[] st = sCurrentLine.split(",");
					// Only the second comma-separated column is kept; a line with no comma throws
					// ArrayIndexOutOfBoundsException, which is not caught here.
					String varValues = st[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
			
				// Profile ids follow the order of energy_profils_files, starting at 0, so
				// power_profil_1.csv becomes id 0.
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
			}
			

		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+new_original_file_name+"\n"+
							"Placed normally in: "+new_root_path_directory+"\n"+
							"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + new_original_file_name + "\n" +
							"Placed in: " + new_root_path_directory
					);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;		
		try {
			for (String file : price_profils_files) {
				int valueIndex=0;
				String profil_path_file = original_profils_path_file+file;
				
				// This will reference one line at a time
				String sCurrentLine;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each price profile holds at most 6 values, one per line; a longer file overflows
				// the array, and a shorter one leaves the trailing slots null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine=original_buffered_reader.readLine()) != null) {
					String[] st = sCurrentLine.split(",");
					String varValues = st[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
			
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
			}
			

		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+new_original_file_name+"\n"+
							"Placed normally in: "+new_root_path_directory+"\n"+
							"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + new_original_file_name + "\n" +
							"Placed in: " + new_root_path_directory
					);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for (Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region; for example, region 7
			// gives 7 mod 5 = 2 and region -1 gives 4. The same index is used for both the energy
			// and the price profile of a VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);		
		}
	}

	/**
	 * Creates the file list.
	 * 
	 * @return the file list
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// Creates an array of File of size NB_FILE
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// Parameter to create Files of different sizes
		int[] sizeFileList= {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for (int i = 0; i < NB_FILE ; i++) {
			// File sizes cycle min, mid, max by index; with FILE_SIZE_MIN=10 and FILE_SIZE_MAX=20,
			// files 0,1,2,3 get sizes 10,15,20,10.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is one letter (i mod 26) then the number i div 26, so i=27 gives
				// "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);

			} catch (ParameterException e) {
				// A failed file stays in the list as null, so list indexes still match i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}


	public static DatacenterEO createDatacenter(String name, int run) {
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		// create a list to store these PEs before creating
		// a Machine.

		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage (MB)
		int bw = VM_BW*VM_PER_HOST;

		// for the various hosts to use
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			// Each host gets one PE per VM slot, and every PE has the MIPS of VM_MIPS.
			for (int j = 0; j < VM_PER_HOST; j++) {
				// 2.1 Create PEs and add these into the list.
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store PEs belong to the machine
			}

			hostList.add(
					new Host(i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							)
					);
		}

		// Datacenter Characteristics
		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource located
		
		double cost = 3.0; // price for using resource
		double costPerMem = 0.05; // price per RAM usage
		double costPerStorage = 0.001; // price per storage usage
		double costPerBw = 0.0; // price per MB transfer

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// Finally, create the datacenter object.

		DatacenterCorrDCWDPerc datacenter = null;
		try {
			// The run index is appended both to the datacenter name and to the result file name,
			// so each of the 25 runs writes its own CSV.
			datacenter = new DatacenterCorrDCWDPerc(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0,
					VM_PER_HOST,true, result_file+"_"+run+".csv");
			
			// Initialize SLA details
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// VMs and profiles are pushed before dataReplicationHS, which receives vmlist and
			// filelist. Construction or configuration failures are rethrown, so the caller skips
			// the run.
			datacenter.sendVms(vmlist);

			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map is sent for energy and for price, so a VM's power and price
			// curves always share one index.
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower(0.5f);
			
			// This sets the SPEA2 iteration count to 10 for every run.
			datacenter.setSPEA2Iteration(10);
			
			datacenter.dataReplicationHS(vmlist,filelist);


		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read; an empty file leaves globalParam as it is. More than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+GaParamFile+"\n"+
							"Placed normally in: "+ root_path_directory+"input/"+"\n"+
							"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + GaParamFile + "\n" +
							"Placed in: " + root_path_directory+"input/"
					);
			e.printStackTrace();
		}
		
		// Optionally shift the stored parameters for the next run
		if (modify){
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line of each file is used, and at most 6 coefficients fit. Any
			// exception in the first file skips the second file, and the error message names the
			// file that failed.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+currentFile+"\n"+
							"Placed normally in: "+ root_path_directory+"input/"+"\n"+
							"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + currentFile + "\n" +
							"Placed in: " + root_path_directory+"input/"
					);
			e.printStackTrace();
		}
		
	}

}
