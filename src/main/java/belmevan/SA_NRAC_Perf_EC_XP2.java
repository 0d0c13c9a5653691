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

public class SA_NRAC_Perf_EC_XP2 extends Experience2_Factory {

	public SA_NRAC_Perf_EC_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = { "power_profil_1.csv",
			"power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv",
			"power_profil_5.csv" };
	public static String[] price_profils_files = { "price_profil_1.csv",
			"price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv",
			"price_profil_5.csv" };
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		ExperimentTemplate xp = new ExperimentTemplate(System
				.getProperty("user.dir")
				+ "/experience/", "Var_XP_2", "E2ARSEC");

		// First we identify the original CSV file containing the study that we
		// want to realise
		// We shall acquire the original variable in an table containing them
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,
				original_file_name);

		// I place the variable as they must to be
		experimentSetup(valuesVariable);

		// I search for the energy and price profiles
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// false only reads the parameters; true would also shift them and rewrite the file.
			getGaParam(false); // false: the params file is left unchanged
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		// The per-run result file name is derived from the global one by replacing its prefix, so
		// the global file name must contain "Global_Result_".
		global_result_file = initGlobalResultFile(root_path_directory,
				strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// Runs 0 to 24, one simulation per run index.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}

	}

	public static void simulation(int i) {
		DatacenterEO datacenter;
		DatacenterBrokerEO broker;
		CloudletFileBrokerEO clBroker;
		int num_user = 1;
		Calendar calendar = Calendar.getInstance();
		boolean trace_flag = false;
		
		try {
			// Initialise CloudSim package. It should be called before creating any entities.
			System.out.println(i);
			// CloudSim is reinitialised for every run so entities from the previous run are not
			// reused.
			CloudSim.init(num_user, calendar, trace_flag);

			// Create broker
			broker = createBroker("Final_Broker", i);

			// Create cloudlets and the richness files
			clBroker = setupDistributions(broker);

			// Create VM profiles for the experiment
			createVmProfile();

			// create network topology only once
			if (i == 0) {
				// The topology is built only on the first run and then kept for later runs.
				createNetworkTopology();
			}

			// Create Datacenters with their characteristics
			datacenter = createDatacenter(strategyName, i);

			// Schedule the future cloudlets
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Sixth step: it stops the simulation
			CloudSim.stopSimulation();

			// Final step: Printing results
			writeDatacenterStats(datacenter);

			// References are cleared before gc so memory from this run can be reclaimed before the
			// next one.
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

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		BufferedReader original_buffered_reader = null;
		FileReader original_variable_reader;
		original_profils_path_file = root_path_directory + "input/" + "power_profils/";
		String profil_path_file, sCurrentLine, varValues;
		Double[] energyValues;
		int valueIndex, profilId;

		profilId = 0;

		try {
			for (String file : energy_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				// Holds 25 values, so a power profile file with more than 25 lines overflows with
				// ArrayIndexOutOfBoundsException, and unused slots stay null. Each line must have
				// a value in the second comma-separated column.
				energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// We split the file by its colum (,)
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				ENERGY_PROFILS.put(profilId, energyValues);
				closeQuietly(original_buffered_reader);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		} finally {
			closeQuietly(original_buffered_reader);
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		BufferedReader original_buffered_reader = null;
		FileReader original_variable_reader;
		original_profils_path_file = root_path_directory + "input/" + "price_profils/";
		String profil_path_file, sCurrentLine, varValues;
		Double[] priceValues;
		int valueIndex, profilId;

		profilId = 0;

		try {
			for (String file : price_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				// Holds 6 values, so a price profile file with more than 6 lines overflows with
				// ArrayIndexOutOfBoundsException. Each line must have a value in the second
				// comma-separated column.
				priceValues = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// We split the file by its comma (,)
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				PRICE_PROFILS.put(profilId, priceValues);
				closeQuietly(original_buffered_reader);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		} finally {
			closeQuietly(original_buffered_reader);
		}
	}

	public static void createVmProfile() {
		// vmlist must already be filled before this is called; an empty list leaves vmProfile
		// unchanged.
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for negative regions, e.g. region 7
			// gives profile 2 and region -1 gives profile 4. The same index is used for both the
			// energy and the price profile.
			int chosenProfile = (Math.floorMod(vm.getRegion(), price_profils_files.length));
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Files cycle through min, middle and max sizes by index; with min 100 and max 301 the
		// middle is 401/2 = 200.5, rounded to 201.
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };

		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" plus a letter and the number i / 26, e.g. i = 27 gives "relB1"
				// and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File(
						"rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// A null entry is added when the File constructor rejects its parameters, so later
			// users of the list may meet nulls.
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Creates the datacenter.
	 *
	 * @param name
	 *            the name
	 *
	 * @return the datacenter
	 */

	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has one PE per VM it can hold.
		List<Pe> peList = null;

		// Each PE gets the MIPS of one VM, and the host has VM_PER_HOST PEs.
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;

		// Rounds the host count up so every VM has a slot, e.g. 10 VMs at 4 per host gives 3
		// hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// The PE list is rebuilt for every host because the host and its scheduler keep
				// the list they are given.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, // Host id
					new RamProvisionerSimple(ram), // RAM
					new BwProvisionerSimple(bw), // BW
					storage, // Storage
					peList, // Processing elements
					new VmSchedulerTimeShared(peList) // VM scheduler
			));
		}

		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone where the datacenters is located
		double cost = 3.0; // the cost of using processing in this datacenter
		double costPerMem = 0.05; // the cost of using memory in this datacenter
		double costPerStorage = 0.001; // the cost of using storage in this
										// datacenter
		double costPerBw = 0.0; // the cost of using bw in this datacenter

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;

		try {
			// The run index is appended to the name and the per-run result file, so each of the 25
			// runs writes its own CSV.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics,
					new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
			//// PARAMETTRE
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
			// The VMs, profiles and parameters are sent before dataReplicationHS runs, since the
			// placement is computed from them.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(1); // The Prop of the energy solution is
											// set
			datacenter.setFFNoBnProp(0.0625f); // The Hosts prop of the NoBn
												// solution is set
			double beginTime = System.currentTimeMillis();
			// Only the replication call falls between the two timestamps, so the written time
			// covers placement alone, in seconds.
			datacenter.dataReplicationHS(vmlist, filelist);
			double algoDuration = (System.currentTimeMillis() - beginTime) / 1000.0;
			writeStrategyTime(algoDuration);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/*
	 * Get the parameters of the fitness and objectiv functions
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		BufferedReader original_buffered_reader = null;
		FileReader original_variable_reader;
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		String varValues[];

		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read, split by its comma (,)
			String varValuesLine = original_buffered_reader.readLine();
			varValues = varValuesLine == null ? new String[0] : varValuesLine.split(",");
			for (int i = 0; i < varValues.length; i++) {
				globalParam[i] = Double.parseDouble(varValues[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory
					+ "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory
					+ "input/");
			e.printStackTrace();
		} finally {
			closeQuietly(original_buffered_reader);
		}

		// When modify is true the file is overwritten with the first parameter lowered by 0.05 and
		// the second raised by 0.05, e.g. "0.5,0.5" becomes "0.45,0.55". If reading failed, the
		// old or zero values are written instead.
		if (modify) {
			// Shift the parameters and write them back to the file
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Get the coeff of the multi-objectiv function
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		BufferedReader original_buffered_reader = null;
		FileReader original_variable_reader;
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		String varValues[];

		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read, split by its comma (,)
			varValues = original_buffered_reader.readLine().split(",");
			for (int i = 0; i < varValues.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(varValues[i]);
			}

			// The first reader is closed before the second one is opened.
			original_buffered_reader.close();
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			varValues = original_buffered_reader.readLine().split(",");
			for (int i = 0; i < varValues.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(varValues[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory
					+ "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory
					+ "input/");
			e.printStackTrace();
		} finally {
			closeQuietly(original_buffered_reader);
		}
	}

	private static void closeQuietly(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so the CSV output does not depend on the default
		// locale. The pattern keeps at most four fraction digits.
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = dft.format(time) + "\n";

		try {
			// Opened in append mode, so every run adds one line to the same strategy time file.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
