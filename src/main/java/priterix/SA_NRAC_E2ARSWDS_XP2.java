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
 * Experiment driver for the E2ARSWDS strategy under the experience 2 setup. Almost all state is
 * static and inherited, so only one experiment can be configured per JVM at a time.
 */
public class SA_NRAC_E2ARSWDS_XP2 extends Experience2_Factory {

	public SA_NRAC_E2ARSWDS_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv; a line with more than two values throws
	 * ArrayIndexOutOfBoundsException, and fewer leaves the trailing entries at 0.0.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients read from coeffGa.csv; more than six values on the line overflow the array.
	 */
	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six coefficients read from coeffGr.csv, with the same bound of six values.
	 */
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Order matters: the experiment values must be read and set up before profiles, parameters and
	 * result files, since each later step uses the statics set by the earlier one.
	 */
	public static void main(String[] args) {
		/*
		 * constant used to set up the simulation, pay attention they are static. they
		 * must be modify to change the scenario
		 */
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSWDS_XP2");

		int i = 0;
		/* read experiment values from file */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// Populates the inherited static constants (SLO, costs, VM_PER_HOST and so on) that
		// createDatacenter reads later.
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
		// Must run before updateVersionResultFile and the simulation, which both write to
		// result_file.
		fileManagement();

		/* write the GA versions we are using for the simulation */
		updateVersionResultFile(result_file, valuesVariable);

		// runs the simulation once
		for (i = 0; i < 1; i++) {
			// The loop bound of 1 means only run 0 happens, so the network topology is always
			// built.
			simulation(i);
		}

	}

	/**
	 * One full CloudSim run with index i; the index is appended to the datacenter name and result
	 * file so several runs do not overwrite each other.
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

			// The cloudlet broker is created before the datacenter but only receives its cloudlets
			// once the datacenter exists.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			createVmProfile();
			// The topology is built only on the first run and reused by later runs in the same
			// JVM.
			if (i == 0)
				createNetworkTopology();
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// Cloudlets need the datacenter reference, so they are scheduled after it is created
			// and before the simulation starts.
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Statistics are read after stopSimulation, so they reflect the finished run.
			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;
			// The references are dropped before gc so that, if more runs are added, each one
			// starts without the previous run's entities held in memory.
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in a run is only logged and never propagates, so main carries on as if
			// the run finished.
			Log.printLine("Unwanted errors happen");
		}

	}

	/**
	 * Builds the datacenter with the cost, SLO and energy settings, then runs data replication.
	 * Construction or configuration failures are rethrown, so the caller skips the run.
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
			// Fixed coefficients passed to the datacenter in place of the coeffGaObjFun or
			// coeffGrObjFun values read from file; entries 1 and 4 are 500000, the others 1.
			coeffObjFunSpea[0] = 1.0;
			coeffObjFunSpea[1] = 500000.0;
			coeffObjFunSpea[2] = 1.0;
			coeffObjFunSpea[3] = 1.0;
			coeffObjFunSpea[4] = 500000.0;
			coeffObjFunSpea[5] = 1.0;

			datacenter.setCoeffObjFun(coeffObjFunSpea);
			// The array itself is passed, so later changes to globalParam are visible to the
			// datacenter if it keeps the reference.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setPropWDEC(0.5);
			datacenter.setFFNoBnProp(1.0f / 16.0f);
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			// Elapsed wall time in seconds, for example 2500 ms becomes 2.5, appended to the
			// _strat_time.csv file.
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * Reads the first line of param.csv into globalParam. When modify is true, the file is
	 * rewritten with value 0 decreased by 0.05 and value 1 increased by 0.05; for example 0.5,0.5
	 * becomes 0.45,0.55.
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

				// Opening with false truncates the file. A failed read still writes globalParam,
				// so the stored values could be zeros or old values.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the first line of each of the two coefficient files. Error messages report the file
	 * that failed.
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
	 * A '.' decimal separator keeps the CSV the same in every locale, and at most four fractional
	 * digits are kept. The file is opened in append mode, so each call adds one line.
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
