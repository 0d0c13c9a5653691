package priterix;

import ValtaTro.DatacenterE2ARSCorrWDS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

/**
 * Experiment driver for the E2ARSWDS strategy under the experience 4 setup. Almost all state is
 * static and inherited, so only one experiment can be configured per JVM at a time.
 */
public class SA_NRAC_E2ARSWDS_XP4 extends Experience4_Factory {
	public SA_NRAC_E2ARSWDS_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv; more than two values throws
	 * ArrayIndexOutOfBoundsException, and missing values stay at 0.0.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients from coeffGa.csv; more than six values on the line overflow the array.
	 */
	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six coefficients from coeffGr.csv, with the same bound of six values.
	 */
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Order matters: the experiment values are read and set up first, and profiles, parameters and
	 * result files all depend on the statics set by the earlier steps.
	 */
	public static void main(String[] args) {
		/*
		 * constant used to set up the simulation, pay attention they are static. they
		 * must be modify to change the scenario
		 */
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "E2ARSWDS_XP4");

		int i = 0;
		/* read experiment values from file */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);

		allProfils(root_path_directory, original_file_name);

		try {
			// read the GA parameters and the objective function coefficients from the files
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		/* management on files where the results are to be written */
		System.out.println("Starting Example File Management");
		fileManagement();

		/* write the GA versions we are using for the simulation */
		updateVersionResultFile(result_file, valuesVariable);

		// runs the simulation once
		for (i = 0; i < 1; i++) {
			// The loop bound of 1 means only run 0 happens, so the topology is always built.
			simulation(i);
		}

	}

	/**
	 * One CloudSim run with index i; the index keeps the datacenter name and result file unique
	 * per run.
	 */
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

			// Second step: Create Datacenters
			// Datacenters are the resource providers in CloudSim. We need at
			// list one of them to run a CloudSim simulation
			// we need variable for the name of the brokename for multiple simulations

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			createVmProfile();
			// The topology is built only on the first run and reused by later runs in the same
			// JVM.
			if (i == 0)
				createNetworkTopology();
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// Cloudlets need the datacenter reference, so they are added after it exists and
			// before the simulation starts.
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			// Failures are only logged, so main continues regardless of what happened in the run.
			Log.printLine("Unwanted errors happen");
		}

	}

	/**
	 * Builds and configures the datacenter, then times data replication. Construction or
	 * configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store one or more
		// Machines such as Pe (Processing element)
		List<Host> hostList = createHosts();

		// 2. A Machine Characteristics object to store the properties of a data center:
		// architecture, OS, list of
		// Machines, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen"; // virtual machine monitor
		double time_zone = 10.0; // time zone this resource located
		// the cost of using processing in this resource
		double cost = 3.0;
		// the cost of using memory in this resource
		double costPerMem = 0.05;
		// the cost of using storage in this resource
		double costPerStorage = 0.001;
		// the cost of using bandwidth in this resource
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		/*
		 * Finally, we need to create a DatacenterE2ARSCorrWDS object.
		 */
		DatacenterE2ARSCorrWDS datacenter = null;
		try {
			datacenter = new DatacenterE2ARSCorrWDS(name + run, // datacenter name
					characteristics, // system configuration
					new VmAllocationPolicySimpleHet(hostList), 0.0, // scheduling interval
					VM_PER_HOST, true, result_file + "_" + run + ".csv");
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
			// send the objective function coefficient to the dc

			double[] coeffObjFunSpea = new double[6];
			// Hard-coded coefficients passed in place of the values read from file; entries 1 and
			// 4 are 500000, the others 1.
			coeffObjFunSpea[0] = 1.0;
			coeffObjFunSpea[1] = 500000.0;
			coeffObjFunSpea[2] = 1.0;
			coeffObjFunSpea[3] = 1.0;
			coeffObjFunSpea[4] = 500000.0;
			coeffObjFunSpea[5] = 1.0;

			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setPropWDEC(0.5);
			datacenter.setFFNoBnProp(1.0f / 16.0f);
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			// Milliseconds divided by 1000 gives seconds, for example 1200 ms becomes 1.2,
			// appended to the strategy time file.
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * Reads param.csv into globalParam. With modify set, rewrites the file as value 0 minus 0.05
	 * and value 1 plus 0.05, for example 0.5,0.5 becomes 0.45,0.55.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try {

			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		}

		// Exception handling

		catch (FileNotFoundException e) {

			System.out
					.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory
							+ "input/" + "\nIs not found");
			e.printStackTrace();

		}

		catch (IOException e) {

			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory
					+ "input/");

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
	 * Reads both coefficient files. Error messages report the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {

			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		}

		// Exception handling

		catch (FileNotFoundException e) {

			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();

		}

		catch (IOException e) {

			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory
					+ "input/");

			e.printStackTrace();

		}
	}

	/**
	 * Forces '.' as the decimal separator with up to four decimals and appends one line per call.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = "";
		data += dft.format(time) + "\n";

		try {
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
