/*
 * Runs a batch of 25 CloudSim simulations of one replica placement strategy. main reads the
 * experiment variables, the five power and five price profiles, the two global parameters and the
 * objective coefficients into static fields, sets up the result files, and then calls simulation
 * once per run index. Each run starts a fresh CloudSim engine, builds a broker, maps VMs to
 * profiles, and builds a datacenter that receives the profile maps and runs the timed placement
 * step. Cloudlets are then queued, the simulation is run, and statistics are written. All loading
 * has to happen before the first run, since every datacenter reads the static maps and arrays
 * filled in main.
 */
package belmevan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

/*
 * This version of the Function file is designed for the context of
 * Cloud and Performance optimisation. Use energy profiles from 
 * a folder called "power_profils" to feed the energy functions
 */
public class SA_NRAC_Perf_EX_XP3 extends Experience3_Factory {

	public SA_NRAC_Perf_EX_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The position of a file in this array becomes its profile id in ENERGY_PROFILS, so
	 * power_profil_1.csv is id 0 and power_profil_5.csv is id 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", 
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"};
	
	/**
	 * The length of this array, 5, is also the modulus createVmProfile uses to pick a profile, so
	 * both profile sets must keep the same count.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv", 
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"};
	
	/**
	 * Maps a VM id to one profile index in 0..4; the same map is sent as both the energy and the
	 * price assignment, so a VM always uses matching power and price files.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile id to the values from the second CSV column of one power file, up to 25 per file;
	 * missing lines stay null.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Profile id to up to six price values, read the same way as the power profiles.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the two values from the first line of param.csv, which each datacenter receives
	 * through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";

	/**
	 * Filled from the first line of coeffGa.csv; that line may hold at most six values.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";

	/**
	 * Filled from the first line of coeffGr.csv, with the same six-value limit.
	 */
	public static double[] coeffGrObjFun = new double[6];
	public static void main(String[] args) {

		/*
		 * =========================================================================================================
			File management setup
		 * =========================================================================================================
		 */

		//experience setup
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "E2ARSEX");

		int i = 0;
		/*
		 * Input/Output Data
		 */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		/*
		 * Experiment Parameters
		 */
		experimentSetup(valuesVariable);
		// Both loaders build their paths from root_path_directory; the arguments appear only in
		// error messages.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// false reads param.csv without rewriting it, so every batch starts from the values
			// stored in the file.
			getGaParam(false);
			getcoeffObjFun();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		/*
		 * =========================================================================================================
			Initialisation of the simulation setup
		 * =========================================================================================================
		 */
		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Per-run result names derive from the global one, e.g. ".../Global_Result_X" becomes
		// ".../Result_X", and createDatacenter then appends "_" + run + ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// The run index names the broker, the datacenter and the per-run result file, so each of
		// the 25 runs writes separate output.
		for (i=0; i < 25; i++) {
			simulation(i);
		}
		
	}


	/**
	 * Exceptions are caught here and only logged, so a failed run does not stop the remaining runs
	 * in main's loop.
	 */
	public static void simulation(int i){
		try {

			/*
			 * =========================================================================================================
				First step: Initialize the CloudSim package. It should be called
				before creating any entities.
			 * =========================================================================================================
			 */
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			/*
			 * =========================================================================================================
				Initialize the CloudSim package. It should be called before creating any entities.
			 * =========================================================================================================
			 */

			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Rebuilt every run from vmlist and required before createDatacenter, which sends
			// vmProfile to the datacenter.
			createVmProfile();

			// The network topology is built only on the first run and reused by later runs.
			if (i == 0) createNetworkTopology();

			/*
			 * =========================================================================================================
				Fifth step: Create one Datacenter
			 * =========================================================================================================
			 */

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			/*
			 * =========================================================================================================
				Sixth step: adding futur file ans cloudlet
			 * =========================================================================================================
			 */
			addingFutureCloudlets(clBroker, broker, datacenter);

			/*
			 * =========================================================================================================
				Sixth step: Starts the simulation
			 * =========================================================================================================
			 */
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			/*
			 * =========================================================================================================
				Final step: Print results when simulation is over
			 * =========================================================================================================
			 */
			writeDatacenterStats(datacenter);

			/*
			 * =========================================================================================================
				Memory Managment
			 * =========================================================================================================
			 */
			broker = null;
			clBroker = null;
			datacenter = null;
			// Dropping the references and requesting a collection lets memory from one run be
			// reclaimed before the next, since all 25 runs share one JVM.
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
/**
 * Reads each file in energy_profils_files order, taking the second comma-separated field of every
 * line. Each file must have at most 25 lines, and every line needs a comma, or indexing fails.
 */
public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

	// original_profils_path_file is a shared static that getPriceProfils later overwrites, so it
	// only holds this folder while this method runs.
	original_profils_path_file = root_path_directory + "input/"+"power_profils/";
	int profilId = 0;
	try {
		for (String file : energy_profils_files) {
			int valueIndex =0;
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			try (BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			Double[] energyValues = new Double[25];
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				String varValues = sCurrentLine.split(",")[1];
				energyValues[valueIndex] = Double.parseDouble(varValues);
				valueIndex++;
			} 
			// profilId grows only after a file has been read completely, so ids follow array order
			// starting at 0.
			ENERGY_PROFILS.put(profilId, energyValues);
			profilId++;
			}
	}
	
	} catch (FileNotFoundException e) {
		System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
				+ new_root_path_directory + "\nIs not found");
		e.printStackTrace();
		// A missing profile file ends the program, while other read errors are only printed and
		// leave the map partly filled.
		throw new RuntimeException(e);
	} catch (IOException e) {
		System.out.println(
				"Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
		e.printStackTrace();
	}
}



/**
 * Same steps as getEnergyProfils, but in the price_profils folder and with at most six lines per
 * file.
 */
public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {

	original_profils_path_file = root_path_directory + "input/"+"price_profils/";
	int profilId = 0;
	try {
		for (String file : price_profils_files) {
			int valueIndex =0;
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			try (BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			Double[] priceValues = new Double[6];
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				String varValues = sCurrentLine.split(",")[1];
				priceValues[valueIndex] = Double.parseDouble(varValues);
				valueIndex++;
			} 
			// A file with fewer than six lines leaves null entries at the end of its array.
			PRICE_PROFILS.put(profilId, priceValues);
			profilId++;
			}
	}	
} catch (FileNotFoundException e) {
	System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
			+ new_root_path_directory + "\nIs not found");
	e.printStackTrace();
	throw new RuntimeException(e);
} catch (IOException e) {
	System.out.println(
			"Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
	e.printStackTrace();
}
}

	/**
	 * floorMod keeps the index in 0..4 even for negative regions, so region 7 gives profile 2 and
	 * region -1 gives profile 4. Entries for the same VM id are overwritten on each run.
	 */
	public static void createVmProfile() {
		/*
		 * Associate power and price profils to each available vm, this association is done
		 * with the vm region
		 */
		for (Vm vm : vmlist) 
		{
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}

	/**
	 * Creates the files.
	 *
	 * @return the file list.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Three sizes: the minimum, the rounded midpoint and the maximum. For example, min 100 and
		// max 301 give (401)/2.0 = 200.5, which rounds to 201.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle through the three values, so i = 0, 1, 2, 3 get the min, mid, max and
			// min sizes.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			org.cloudbus.cloudsim.File file = null;
			try {
				// Names pair a letter with the number i / 26, e.g. i = 27 gives "relB1" and
				// i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt((i % 26)) +
						Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that cannot be built still adds a null entry, so the list always has
				// NB_FILE elements and indexes match i.
				file = null;
				e.printStackTrace();
			}

			fileList.add(file);
		}

		return fileList;
	}

	@SuppressWarnings("unused")
	/**
	 * Creates the replica placement strategy with shared Function Type.
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// In this example, it will have VM_PER_HOST cores.
		List<Pe> peList = null;

		// Every host gets VM_PER_HOST PEs at VM_MIPS each, one core per VM, and bandwidth equal to
		// VM_BW times VM_PER_HOST.
		int mips = VM_MIPS; 
		// 3. Create PEs and add these into a list.

		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;

		int hostId = 0;
		// VM_COUNT is divided as a double, so the ceil rounds up any remainder:
		// 10 VMs at 3 per host give 4 hosts.
		for (hostId = 0; hostId < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) ; hostId++) {
			// A new PE list is made for each host because the Host and its VmSchedulerTimeShared
			// both hold this list.
			peList = new ArrayList<Pe>();
			for (int i = 0; i < VM_PER_HOST; i++) {
				peList.add(new Pe(i, new PeProvisionerSimple(mips)));
			}
			hostList.add(
					new Host(
							hostId,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							)
					); // This is our machine
		}


		// 4. Create Datacenter Characteristics object
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run index goes into both the datacenter name and the result file, e.g. run 3
			// writes to result_file + "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// VMs, profile maps and parameters are all sent before dataReplicationHS, which is the
			// only step included in the timing.
			datacenter.sendVms(vmlist);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS); 
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0);
			
			//Register strategy beginning Time
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			// The elapsed milliseconds divided by 1000 give seconds, e.g. 2500 ms is recorded as
			// 2.5.
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure is rethrown and caught in simulation, which ends only that run.
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * Reads the two global parameters from the first line of param.csv. When modify is true it
	 * then overwrites the file with the first value lowered by 0.05 and the second raised by 0.05,
	 * e.g. 0.6,0.4 becomes 0.55,0.45.
	 */
	private static void getGaParam (boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			try (BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			// Only the first line is read, and it must hold no more than two values; a third value
			// overflows globalParam. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");	
			for (int i=0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// The rewrite uses whatever globalParam holds, including values from an earlier read or
		// zeros when this read failed.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile , false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * Reads the first line of coeffGa.csv and then of coeffGr.csv. Each file must have a non-empty
	 * first line, since readLine returns null at end of file and split would fail.
	 */
	private static void getcoeffObjFun () throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");	
			for (int i=0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			
			// currentFile is switched before the second file is opened so the error message names
			// the file that actually failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");	
			for (int i=0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}

	
	/**
	 * Writes the strategy execution time.
	 */
	@SuppressWarnings("unused")
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// A fixed '.' separator keeps the CSV independent of the default locale, and the pattern
		// allows at most four decimals, e.g. 2.345678 becomes "2.3457".
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		String data = dft.format(time) + '\n';

		try {
			// Append mode adds one line per run to the shared strategy-time file instead of
			// replacing earlier runs.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
