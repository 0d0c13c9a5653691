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

/**
 * Experiment running the SA-NRAC-E2ARS strategy (SPEA2 with 50 iterations) on a
 * datacenter using the CloudSim "VmAllocationPolicySimple".
 */
public class SA_NRAC_E2ARS_Iter50_XP3 extends Experience1_Factory {

	/**
	 * Factory of experiment related to the variation of multiple variables
	 *
	 * @parametr String root_path_directory The root address for the input data
	 *           (such as port, WAN, task) and output results fileLenght
	 * @parametr String original_file_name The name the original variable file which
	 *           contain all the values of the variables
	 * @parametr String strategyName The name of the strategy used
	 */
	public SA_NRAC_E2ARS_Iter50_XP3(final String root_path_directory, final String original_file_name,
			final String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = new String[] { "power_profil_1.csv", "power_profil_2.csv",
			"power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv" };

	public static String[] price_profils_files = new String[] { "price_profil_1.csv", "price_profil_2.csv",
			"price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv" };

	/**
	 * Association of existing profils and there users
	 * 
	 * @key Virtual Machine ID (integer)
	 * @value profile ID (int part of [0;4])
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();

	/**
	 * Existing profils associated correspondant ID
	 * 
	 * @key profil ID (integer)
	 * @value profile values (array[max simulation moment - 1])
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();

	/**
	 * Existing profils associated correspondant ID
	 * 
	 * @key profil ID (integer)
	 * @value profile values (array[max simulation moment - 1])
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	/**
	 * Address of the file that contain simulation Ga parameters populations and
	 * generations size
	 *
	 * Placed in "-root_path_directory-/input/optiParam/"
	 */
	public static String tempParamGaFile = "optiParam/param.csv";

	/**
	 * Ga Parameters: populations and generations size
	 *
	 * @key row of the file
	 * @value values of GA parameters
	 */
	public static double[] globalParam = new double[2];

	/**
	 * Address of the file that contain simulation Ga objectif function parameters
	 *
	 * Placed in "-root_path_directory-/input/optiParam/"
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";

	/**
	 * Objectif fonction parameters for Ga
	 *
	 * @key row of the file
	 * @value values of coefficients
	 */
	public static double[] coeffGaObjFun = new double[6];

	/**
	 * Address of the file that contain simulation Gr objectif function parameters
	 *
	 * Placed in "-root_path_directory-/input/optiParam/"
	 */
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";

	/**
	 * Objectif fonction parameters for Gr
	 *
	 * @key row of the file
	 * @value values of coefficients
	 */
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Runs the whole experiment: loads inputs once into static fields, then performs 25
	 * independent simulation runs that share those fields.
	 */
	public static void main(final String[] args) {

		// Sets up the experiment paths and strategy's name
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_3", "E2ARSIter50");

		int i = 0;

		// Get the original simulation variables
		String[] valuesVariable = null;
		// The returned values are also passed to updateVersionResultFile below, so they must be
		// read before the result file names are built.
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// Initiation of common experiment variable
		experimentSetup(valuesVariable);

		// Get profils values from CSV
		getEnergyProfils(root_path_directory, original_file_name);
		// Both profile loaders write the shared field original_profils_path_file, so each sets its
		// own folder before reading; the price folder is the last one left in place.
		getPriceProfils(root_path_directory, original_file_name);

		// Get the GA parameters and the object function coefficients
		try {
			// Passing false only reads the GA parameters; passing true would also rewrite the
			// parameter file with shifted values on every start.
			getGaParam(false);
			getcoeffObjFun();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		// Get the name of the output "Result file"
		SA_NRAC_E2ARS_Iter50_XP3.global_result_file = SA_NRAC_E2ARS_Iter50_XP3.initGlobalResultFile(
				SA_NRAC_E2ARS_Iter50_XP3.root_path_directory, SA_NRAC_E2ARS_Iter50_XP3.strategyName,
				SA_NRAC_E2ARS_Iter50_XP3.original_file_name);
		// The per-run result name is derived from the global one by swapping the prefix, so both
		// files sit side by side under the same base name.
		SA_NRAC_E2ARS_Iter50_XP3.result_file = SA_NRAC_E2ARS_Iter50_XP3.global_result_file
				.replaceAll("Global_Result_", "Result_");
		SA_NRAC_E2ARS_Iter50_XP3.updateVersionResultFile(SA_NRAC_E2ARS_Iter50_XP3.result_file, valuesVariable);

		// One simulation run per iteration
		for (i = 0; i < 25; i++) {
			// Each call builds its own CloudSim instance, broker and datacenter, while the
			// profiles, parameters and coefficients loaded above stay shared across all 25 runs.
			simulation(i);
		}
	}

	/**
	 * Method that create and run the simulation for each value of the its variation
	 *
	 * @param i Int, value of iteration in the previous attributed Array (for the
	 *          current variation value)
	 */
	public static void simulation(final int i) {

		// Any failure inside one run is printed and swallowed, so the loop in main moves on to the
		// next run.
		try {
			System.out.println(i);

			// First step: Initialize the CloudSim package. It should be called before
			// creating any entities.
			final int num_user = 1; // number of grid users

			// Calendar whose fields have been initialized with the current
			// date and time.
			final Calendar calendar = Calendar.getInstance();
			final boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			/* Before creating any entities, we must call the init() for CloudSim package. */
			// Crating broker
			final DatacenterBrokerEO broker = SA_NRAC_E2ARS_Iter50_XP3.createBroker("Final_Broker", i);

			// Create Cloudlets, VMs and Datacenter
			// vmlist and cloudletList are created too
			final CloudletFileBrokerEO clBroker = SA_NRAC_E2ARS_Iter50_XP3.setupDistributions(broker);

			// Assign profils to virtual machines for the energy and price analyze
			SA_NRAC_E2ARS_Iter50_XP3.createVmProfile();

			// Create network topology if is the first running
			if (i == 0) {
				// The topology is built only on the first run and then reused by every later run.
				SA_NRAC_E2ARS_Iter50_XP3.createNetworkTopology();
			}

			// The datacenter is created after the VM profiles exist, since createDatacenter hands
			// vmProfile to it.
			final DatacenterEO datacenter = SA_NRAC_E2ARS_Iter50_XP3.createDatacenter(strategyName, i);

			// Add new cloudlets dynamically (to simulate the dynamic arrival)
			SA_NRAC_E2ARS_Iter50_XP3.addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Write the datacenter statistics
			SA_NRAC_E2ARS_Iter50_XP3.writeDatacenterStats(datacenter);
		} catch (final Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	/**
	 * Does nothing; the coefficients are read by getcoeffObjFun()
	 *
	 * @param valuesVariables String[], values of all the simulation variable
	 */
	public static void getCoeffObjFun(final String[] valuesVariable) {
	}

	/**
	 * Method that get Energy profils
	 *
	 * @param new_root_path_directory The root address for the input data (such as
	 *                                port, WAN, task) and output results fileLenght
	 * @param new_original_file_name  The name the original variable file which
	 *                                contain all the values of the original_var
	 *                                variable
	 */
	public static void getEnergyProfils(final String new_root_path_directory, final String new_original_file_name) {

		// Initialize variables
		String sCurrentLine;
		// Profile IDs follow the order of energy_profils_files, so the first file becomes ID 0 and
		// the fifth becomes ID 4.
		int profilId = 0;
		int valueIndex = 0;

		original_profils_path_file = SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/power_profils/";

		try {

			// Get the profil for each user
			for (final String file : SA_NRAC_E2ARS_Iter50_XP3.energy_profils_files) {
				// The index is reset for each file so every profile fills its own array from
				// position 0.
				valueIndex = 0;

				// The profil path
				final String profil_path_file = SA_NRAC_E2ARS_Iter50_XP3.original_profils_path_file + file;

				// Reader organisation
				final FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				final BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				// Array of values correspondant to profil
				final Double[] energyValues = new Double[25];

				// Get the values
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					final String varValues = sCurrentLine.split(",")[1];

					// Give the right values to the right iteration
					energyValues[valueIndex] = Double.parseDouble(varValues);

					valueIndex++;
				}
				original_buffered_reader.close();

				// Lines missing from a short file leave null entries at the end of the array.
				SA_NRAC_E2ARS_Iter50_XP3.ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (final FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (final IOException e) {
			System.out
					.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Method that get Price profils
	 *
	 * @param new_root_path_directory The root address for the input data (such as
	 *                                port, WAN, task) and output results fileLenght
	 * @param new_original_file_name  The name the original variable file which
	 *                                contain all the values of the original_var
	 *                                variable
	 */
	public static void getPriceProfils(final String new_root_path_directory, final String new_original_file_name) {

		// Initialize variables
		String sCurrentLine;
		// Price profile IDs follow the order of price_profils_files, from 0 to 4, matching the
		// energy profile IDs.
		int profilId = 0;
		int valueIndex = 0;

		original_profils_path_file = SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/price_profils/";

		try {

			// Get the profil for each user
			for (final String file : SA_NRAC_E2ARS_Iter50_XP3.price_profils_files) {
				valueIndex = 0;

				// The profil path
				final String profil_path_file = SA_NRAC_E2ARS_Iter50_XP3.original_profils_path_file + file;

				// Reader organisation
				final FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				final BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				// Array of values correspondant to profil
				final Double[] priceValues = new Double[6];

				// Get the values
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					final String varValues = sCurrentLine.split(",")[1];

					// Give the right values to the right iteration
					priceValues[valueIndex] = Double.parseDouble(varValues);

					valueIndex++;
				}
				original_buffered_reader.close();

				SA_NRAC_E2ARS_Iter50_XP3.PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (final FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (final IOException e) {
			System.out
					.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Method that assigns a profil to each virtual machine
	 */
	public static void createVmProfile() {

		// User profil identifiaction
		int chosenProfile = 0;
		// Only VMs already present in vmlist are given a profile; entries from an earlier run stay
		// in vmProfile unless the same ID overwrites them.
		for (final Vm vm : SA_NRAC_E2ARS_Iter50_XP3.vmlist) {

			final int vmId = vm.getId();

			// Profil correlated to the region of the VM
			chosenProfile = Math.floorMod(vm.getRegion(), SA_NRAC_E2ARS_Iter50_XP3.price_profils_files.length);

			// The same profile ID is later used for both the energy and the price profile of the
			// VM.
			SA_NRAC_E2ARS_Iter50_XP3.vmProfile.put(vmId, chosenProfile);
		}
	}

	/**
	 * Creates the file lists used in simulation
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		final List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		// File sizes cycle through minimum, middle and maximum; with a minimum of 100 and a
		// maximum of 300 the files get sizes 100, 200, 300, 100 and so on.
		final int[] sizeFileList = new int[] { SA_NRAC_E2ARS_Iter50_XP3.FILE_SIZE_MIN,
				Math.round((SA_NRAC_E2ARS_Iter50_XP3.FILE_SIZE_MAX + SA_NRAC_E2ARS_Iter50_XP3.FILE_SIZE_MIN) / 2),
				SA_NRAC_E2ARS_Iter50_XP3.FILE_SIZE_MAX };

		org.cloudbus.cloudsim.File file = null;
		for (int i = 0; i < SA_NRAC_E2ARS_Iter50_XP3.NB_FILE; i++) {

			final int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try {
				file = new org.cloudbus.cloudsim.File(Experience1_Factory.createFilename(i), file_size);
			} catch (final ParameterException e) {
				// A file that cannot be built is still added as null, so position i in the list
				// keeps matching the name built from i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Creates the datacenter and add it to the broker, we add vmlist and
	 * cloudletlist to the datacenter
	 *
	 * @parame run The simulation iteration inside the variable
	 *
	 *
	 * @return a global datacenter definition
	 */
	public static DatacenterEO createDatacenter(final String name, final int run) {

		// Here are the steps needed to create a PowerDatacenter for the cloudDC:
		// 1. We need to create a list to store a number of machines.
		// We store the machines information specs here: RAM, CPU, BW, HDD
		final List<Host> hostList = new ArrayList<Host>();
		// Each host gets as many PEs as VMs it should hold, and each PE has the MIPS of one VM.
		final int mips = SA_NRAC_E2ARS_Iter50_XP3.VM_MIPS;
		final int ram = SA_NRAC_E2ARS_Iter50_XP3.HOST_RAM;
		final long storage = SA_NRAC_E2ARS_Iter50_XP3.HOST_HDD;
		// Host bandwidth is sized to carry the bandwidth of all its VMs at once.
		final int bw = SA_NRAC_E2ARS_Iter50_XP3.VM_BW * SA_NRAC_E2ARS_Iter50_XP3.VM_PER_HOST;

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		for (int i = 0; i < (int) Math
				.ceil(SA_NRAC_E2ARS_Iter50_XP3.VM_COUNT / SA_NRAC_E2ARS_Iter50_XP3.VM_PER_HOST); i++) {
			final List<Pe> peList = new ArrayList<Pe>();

			// 3. Create PEs and add these into the list.
			for (int j = 0; j < SA_NRAC_E2ARS_Iter50_XP3.VM_PER_HOST; j++) {
				// PE IDs restart at 0 on every host, since they only need to be unique within one
				// host.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			// 4. Create Host with its id and list of PEs and add them to the list
			// of machines
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		final String arch = "x86"; // system architecture
		final String os = "Linux"; // operating system
		final String vmm = "Xen";
		final double time_zone = 10.0; // time zone this resource located
		final double cost = 3.0; // the cost of using processing in this resource
		final double costPerMem = 0.05; // the cost of using memory in this resource
		final double costPerStorage = 0.001; // the cost of using storage in this
		// resource
		final double costPerBw = 0; // the cost of using bw in this resource
		final DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		// 6.Finally, we need to create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Appending the run number gives each run its own datacenter name and its own result
			// file, for example run 3 writes to result_file followed by "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics,
					new VmAllocationPolicySimple(hostList), 0, SA_NRAC_E2ARS_Iter50_XP3.VM_PER_HOST, true,
					result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(SA_NRAC_E2ARS_Iter50_XP3.RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(SA_NRAC_E2ARS_Iter50_XP3.PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(SA_NRAC_E2ARS_Iter50_XP3.PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(SA_NRAC_E2ARS_Iter50_XP3.PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(SA_NRAC_E2ARS_Iter50_XP3.PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(SA_NRAC_E2ARS_Iter50_XP3.PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(SA_NRAC_E2ARS_Iter50_XP3.EXEC_COST);
			datacenter.setRevenue(SA_NRAC_E2ARS_Iter50_XP3.REVENUE);
			// The VMs, profiles and GA parameters are all handed to the datacenter before
			// dataReplicationHS is called, since the placement works on them.
			datacenter.sendVms(SA_NRAC_E2ARS_Iter50_XP3.vmlist);

			// Specifique a ce stratégie
			datacenter.sendEnergyProfils(SA_NRAC_E2ARS_Iter50_XP3.ENERGY_PROFILS);
			// The same VM-to-profile map serves both energy and price, so a VM always gets the
			// energy and price profiles with the same ID.
			datacenter.sendVmEnergyProfile(SA_NRAC_E2ARS_Iter50_XP3.vmProfile);
			datacenter.sendPriceProfils(SA_NRAC_E2ARS_Iter50_XP3.PRICE_PROFILS);
			datacenter.sendVmPriceProfile(SA_NRAC_E2ARS_Iter50_XP3.vmProfile);
			datacenter.setTempParamModif(SA_NRAC_E2ARS_Iter50_XP3.globalParam);

			// Propotion of Energy cost in the global evaluation function
			datacenter.setPropECpower(0.5f);
			// Number of iteration for the SPEA2 meta-heuristic of E2ARS algorithm
			datacenter.setSPEA2Iteration(50);
			// Replica placement runs here, at build time, before the simulation starts.
			datacenter.dataReplicationHS(SA_NRAC_E2ARS_Iter50_XP3.vmlist, SA_NRAC_E2ARS_Iter50_XP3.filelist);

		} catch (final Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/**
	 * Method that reads the Ga parameters, and optionally rewrites the file with
	 * modified values
	 *
	 * @param modify rewrite the parameter file with modified values
	 */
	private static void getGaParam(final boolean modify) throws FileNotFoundException {

		// Only the first line of the file is read, and it may hold at most two comma-separated
		// values, since globalParam has room for two.
		String sCurrentLine;
		final String GaParamFile = SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/" + tempParamGaFile;

		try {

			// Reader organisation
			final FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			final BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// The parameters are located in the first row
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Split the paramater to two value
			final String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			for (int i = 0; i < paramValue.length; i++) {
				SA_NRAC_E2ARS_Iter50_XP3.globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (final FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (final IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: "
					+ SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/");
			e.printStackTrace();
		}

		// Testing the Ga paramater modification
		if (modify) {
			FileWriter paramModifier;
			try {
				// With modify set, the file is overwritten with the first value lowered and the
				// second raised by 0.05: "0.8,0.2" becomes "0.75,0.25".
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(SA_NRAC_E2ARS_Iter50_XP3.globalParam[0] - 0.05) + ","
						+ Double.toString(SA_NRAC_E2ARS_Iter50_XP3.globalParam[1] + 0.05));
				paramModifier.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Method that get coef of objectif function for Ga and Gr
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		// Each coefficient file is read from its first line only, which may hold at most six
		// comma-separated values.
		String sCurrentLine;
		final String coeffGaFile = SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/" + tempCoeffGaFile;
		final String coeffGrFile = SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {

			// Reader organisation
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// The coefficients are located in the first row
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Split the paramater into value
			String[] paramValue = sCurrentLine.split(",");
			for (int i = 0; i < paramValue.length; i++) {
				SA_NRAC_E2ARS_Iter50_XP3.coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// Reader organisation
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// The coefficients are located in the first row
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Split the paramater into value
			paramValue = sCurrentLine.split(",");
			for (int i = 0; i < paramValue.length; i++) {
				SA_NRAC_E2ARS_Iter50_XP3.coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (final FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (final IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: "
					+ SA_NRAC_E2ARS_Iter50_XP3.root_path_directory + "input/");
			e.printStackTrace();
		}

	}
}
