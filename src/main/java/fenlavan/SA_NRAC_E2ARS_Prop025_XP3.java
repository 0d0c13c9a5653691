/*
 * Sets up and runs 25 back-to-back CloudSim simulations of one datacenter strategy, each writing
 * its own result file. main loads shared static inputs once: experiment variables, five energy
 * profiles, five price profiles, GA parameters and objective coefficients. simulation then
 * rebuilds the broker, cloudlets, VM-to-profile map and datacenter for each run. createDatacenter
 * hands the profile maps, vmProfile and globalParam to the datacenter, so the loaders must finish
 * before the first run.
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

public class SA_NRAC_E2ARS_Prop025_XP3 extends Experience1_Factory {

	public SA_NRAC_E2ARS_Prop025_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Listing order sets the profile id: the first file is loaded as id 0, the fifth as id 4.
	 */
	public static String[] energy_profils_files = { "power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv", "power_profil_5.csv" };

	public static String[] price_profils_files = { "price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv", "price_profil_5.csv" };

	/**
	 * Maps VM id to a profile id from 0 to 4, used as both the energy and the price profile of
	 * that VM; it is static, so entries persist across runs and same-id VMs are overwritten.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv; createDatacenter passes the array itself to the
	 * datacenter.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {

		// The constructed object is not kept; everything after it reads only static fields such as
		// root_path_directory, original_file_name and strategyName.
		new ExperimentTemplate((System.getProperty("user.dir") + "/experience/"), "Var_XP_3", "E2ARS8N");

		int i = 0;

		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Profiles must be loaded before any run, because createDatacenter sends ENERGY_PROFILS
		// and PRICE_PROFILS as they stand.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false reads the parameters without rewriting param.csv.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Derives the per-run base name, e.g. "out/Global_Result_E2ARS8N" becomes
		// "out/Result_E2ARS8N"; each run appends "_" plus its index and ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// Runs 0 to 24; each index also names its datacenter and result file.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// Create cloudlets and prepare files if needed
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Must come after the cloudlet setup and before createDatacenter, which sends
			// vmProfile to the datacenter.
			createVmProfile();

			// setup the network topology:
			if (i == 0) {
				// Only run 0 calls this; later runs skip it.
				createNetworkTopology();
			}

			// Create Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// adding the cloudlets that will be created during the runtime
			// (thanks to the cloudlet trace)
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	/**
	 * The parameters only appear in error messages; the folder comes from the static
	 * root_path_directory.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";

		Double[] energyValues;

		String profil_path_file;
		int i = 0;
		int profilId = 0;
		String sCurrentLine;
		try {
			FileReader original_variable_reader;

			// Each file becomes one array of its lines' second comma-separated fields, in line
			// order, stored under ids 0 to 4.
			for (String file : energy_profils_files) {
				i = 0;
				profil_path_file = original_profils_path_file + file;

				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// A profile file may have at most 25 lines, one value per line; unread slots stay
				// null.
				energyValues = new Double[25];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] current_line = sCurrentLine.split(",");
					String varValues = current_line[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			// A missing profile file ends the program, since main does not catch RuntimeException.
			throw new RuntimeException(e);

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as getEnergyProfils, but reading price profiles into PRICE_PROFILS.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";

		Double[] priceValues;

		String profil_path_file;
		int i = 0;
		int profilId = 0;
		String sCurrentLine;
		try {
			FileReader original_variable_reader;

			for (String file : price_profils_files) {
				i = 0;
				profil_path_file = original_profils_path_file + file;

				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// A price file may have at most 6 lines.
				priceValues = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] current_line = sCurrentLine.split(",");
					String varValues = current_line[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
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
		}
	}

	/**
	 * floorMod keeps the id in 0 to 4 even for negative regions: region 7 gives 2, region -1 gives
	 * 4.
	 */
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		org.cloudbus.cloudsim.File file;
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		int file_size;
		// Three sizes cycle by file index; with min 10 and max 21 the middle is round(15.5) = 16,
		// so files 0, 1, 2, 3 get 10, 16, 21, 10.
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };
		for (int i = 0; i < NB_FILE; i++) {

			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);

			} catch (ParameterException e) {
				// A null entry is added so the list still holds NB_FILE items and each position
				// matches its file index.
				file = null;
				e.printStackTrace();
			}

			fileList.add(file);

		}
		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();

		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized so every VM on a host can get VM_BW at once.
		int bw = VM_BW * VM_PER_HOST;
		// VM_COUNT is divided as a double before Math.ceil, so the ceil rounds
		// up: 10 VMs at 3 per host gives 4 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// One PE per VM slot, each with the full VM_MIPS.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
		}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}



		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Appending the run index gives each run a distinct datacenter name and result file,
			// e.g. run 3 writes result_file + "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics,
					new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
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
			// The same vmProfile map picks both the energy and the price profile of each VM.
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.25f);

			// Runs after the VMs are sent, with the shared file list.
			datacenter.dataReplicationHS(vmlist, filelist);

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
			FileReader original_variable_reader;

			original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read, and it must have at most 2 values to fit globalParam;
			// an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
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

		// When true, the values just read are written back with the first lowered and the second
		// raised by 0.05, e.g. 0.5,0.3 becomes 0.45,0.35; the values in globalParam for this run
		// are not changed.
		if (modify) {
			try {
				// false overwrites the file instead of appending.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads one comma-separated line from each of coeffGa.csv and coeffGr.csv into coeffGaObjFun
	 * and coeffGrObjFun, in that order; each line may hold at most 6 values.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// Tracks which file is open so the error messages name the right one.
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader;
			BufferedReader original_buffered_reader;
			String[] paramValue;

			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// Reached only if the GA file was read, so a failure there leaves coeffGrObjFun
			// untouched.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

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
}
