/*
 * Runs a CloudSim experiment five times in a row, each run with the same inputs and a fresh
 * simulation. main first loads the experiment variables, five hourly energy profiles, five price
 * profiles and the tuning parameters and coefficients from CSV files into static fields, and then
 * prepares the result files. Each run builds a broker and its cloudlets, maps every VM to a
 * profile by its region, and builds a datacenter that receives the VMs, profiles and parameters
 * and then places the file replicas. The run then simulates and writes statistics, and the time
 * taken by replica placement is appended to a shared CSV file.
 */
package quabelio;

import ValtaTro.DatacenterE2ARSCorrWDPEC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixtetec.Experience1_Factory;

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

import torriLor.DatacenterSLO;

/**
 * Inherits the shared experiment state from Experience1_Factory, such as the VM list, file list,
 * paths and sizing constants, and fills the static fields below that each run reads.
 */
public class SA_NRAC_E2ARSWDPEC_XP1 extends Experience1_Factory {
	public SA_NRAC_E2ARSWDPEC_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Profile ids are positions in these arrays, so power_profil_1.csv becomes id 0; the price
	 * array's length also sets how many profiles VMs are spread over.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile id from 0 to 4, and the same map is sent as both the energy and
	 * the price profile choice.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS=  new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS=  new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the comma-separated values of the first line of param.csv, and only the first two
	 * values fit.
	 */
	public static double[] globalParam = new double[2];;
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * The first line of coeffGa.csv is parsed into these six slots, with coeffGr.csv filling the
	 * array below in the same way.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * The reference is never read again; only the construction runs.
	 */
	public static void main(String[] args) {
		/*************** Path and directory setting ***************/
		@SuppressWarnings("unused")
		ExperimentTemplate directory_Builder = new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1",
				"E2ARSWDPEC_XP1");
		/**********************************************************/

		int i = 0;
		// The variables must be read and applied before the profile and parameter loaders below,
		// because all later steps use the resulting paths and constants.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false means param.csv is only read, not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		/******************** Finale file management ********************/
		System.out.println("Starting Example File Management");
		fileManagement();

		updateVersionResultFile(result_file, valuesVariable);

		/******************** Simulation begin ********************/
		for(i=0; i<5; i++) {
			// All five runs share the profiles and parameters loaded once above, so nothing is
			// reloaded between runs.
			simulation(i);
		}
	}

	/**
	 * Any exception inside a run is printed and swallowed, so main goes on with the next run
	 * index.
	 */
	public static void simulation(int i) {
		try {
			/*********** Variables intialization ***********/
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			/********************* Client Data Centers *********************/
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			/********************* Cloudlet file creation *********************/
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			/******************** Creating VMs and Example ********************/
			createVmProfile();

			/******************** Cloud data center creation  ********************/

			if (i == 0) {
				/******************** Creating Network Example ********************/
				createNetworkTopology();
			} 

			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			/******************** Adding future cloudlet  ********************/
			addingFutureCloudlets(clBroker, broker, datacenter);

			/******************** Start simulation in CloudSim  ********************/
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			// Statistics are written only after stopSimulation, once every event has been
			// processed.
			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	/**
	 * Reads each energy file in array order and keeps the second comma-separated column of every
	 * line. Line k of a file lands in slot k of a 25-slot array, so a file may hold at most 25
	 * lines, and slots without a line stay null.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		String[] varValues;
		int profilId = 0;
		try {
			for(String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				// The input stream ensures the acquisition of the inputs data
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				// The buffered stream allows to read line by line in the previously defined
				// stream
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] energyValues = new Double[25]; 
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",");
					energyValues[valueIndex] = Double.parseDouble(varValues[1]);
					valueIndex += 1;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId += 1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			// A missing profile file stops the program, because the datacenters need all five
			// profiles.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Works like getEnergyProfils but reads the price directory into six-slot arrays, so each
	 * price file may hold at most six lines.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		String[] varValues;
		int profilId = 0;
		try {
			for(String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				// The input stream ensures the acquisition of the inputs data
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				// The buffered stream allows to read line by line in the previously defined
				// stream
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] priceValues = new Double[6]; 
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",");
					priceValues[valueIndex] = Double.parseDouble(varValues[1]);
					valueIndex += 1;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId += 1;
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
	 * floorMod keeps the result in 0..4 even for a negative region: region 7 gives profile 2 and
	 * region -1 gives profile 4.
	 */
	public static void createVmProfile () {
		for (Vm vm: vmlist) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	/************ Methods to retrieve the objects data **********/
	/** Creates the list of files */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Creates a container to store Files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file=null;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The three sizes are the minimum, the rounded midpoint and the maximum; with a minimum of
		// 10 and a maximum of 25, the midpoint is round(17.5) = 18.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for (int i = 0; i < NB_FILE; i++) {
			// The sizes cycle by index: file 0 takes the minimum, file 1 the midpoint, file 2 the
			// maximum and file 3 the minimum again.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// The name is one letter plus the number i / 26, e.g. i = 27 gives "relB1" and
				// i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt((i % 26)) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file whose construction throws is still added as a null entry, so the list
				// keeps NB_FILE entries in index order.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	

	/**
	 * Builds hosts sized to hold every VM, wraps them in a datacenter with fixed metadata, and
	 * hands that datacenter the costs, VMs, profiles and parameters before it places the replicas.
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		// The list of host
		List<Host> hostList = new ArrayList<Host>();	
		/******* Setting Host characteristics *******/
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host mem (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;
		
		// The host count is rounded up: 10 VMs at 4 per host give ceil(2.5) = 3 hosts, each with
		// one PE per VM slot.
		for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			// Creates a PE list with the defined mips limit, one PE per VM hosted
			List<Pe> peList = new ArrayList<Pe>();				
			for (int j=0; j<VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}
		
		/******* Setting Datacenter characteristics *******/
		// Metadata variables of the datacenter resource
		String arch = "x86"; 		// system architecture
		String os = "Linux"; 		// operating system
		String vmm = "Xen";			// virtual machine monitor
		double time_zone = 10.0; 	// time zone the resource located
		double cost = 3.0;			// the resource cost per unit of using
		double costPerMem = 0.05;	// the resource cost per unit of ram
		double costPerStorage = 0.001;	// the resource cost per unit of storage
		double costPerBw = 0.0;
		
		// Generates the "Data Center Configuration"
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// Instantiates the Datacenter
		DatacenterE2ARSCorrWDPEC datacenter = null;
		try {
			// The run index goes into both the name and the per-run result file: name "DC" and run
			// 2 give "DC2" and result_file + "_2.csv".
			datacenter = new DatacenterE2ARSCorrWDPEC(
					name + run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true,
					result_file + "_" + run + ".csv"
					);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			// Energy and price profiles are sent as separate maps, but both use the same vmProfile
			// choice for each VM.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 0.0625);
			// Only dataReplicationHS is timed; the milliseconds are divided by 1000 so the value
			// is written in seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 * Parses the first line of param.csv into globalParam; if the file is empty nothing is parsed
	 * and the previous values stay. When modify is true, the file is overwritten with the first
	 * value lowered by 0.05 and the second raised by 0.05, so 0.5,0.5 becomes 0.45,0.55.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			// The buffered stream allows to read line by line in the previously defined
			// stream
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out
					.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/"
							+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Reads coeffGa.csv and then coeffGr.csv, each as a single comma-separated line of up to six
	 * values; if the first file fails, the second is not read.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			// The buffered stream allows to read line by line in the previously defined
			// stream
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine.split(",");
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// currentFile follows the file being read, so any error message names the file that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			// The buffered stream allows to read line by line in the previously defined
			// stream
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = paramValueLine.split(",");
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out
					.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/"
							+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}

	/**
	 * Appends one line per run to the shared timing file.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
        // Setting the separator fixes '.' whatever the default locale is, so the CSV stays
        // parseable.
        ds.setDecimalSeparator('.');
        // Trailing zeros are dropped and at most four decimals remain: 1.23456 becomes "1.2346"
        // and 2.0 becomes "2".
        DecimalFormat dft = new DecimalFormat("####.####", ds);
        String data = dft.format(time) + '\n';
		try {
			// Opening in append mode keeps the earlier runs' lines in the file.
			FileWriter file  = new FileWriter(global_result_file + "_strat_time" + ".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
