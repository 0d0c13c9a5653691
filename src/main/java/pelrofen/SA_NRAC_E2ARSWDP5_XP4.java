/*
 * Runs one CloudSim experiment in which a DatacenterE2ARSCorrWDPS, with its proportion set to
 * 0.05, executes dataReplicationHS over the inherited VM and file lists. main loads experiment
 * variables and profiles through static helpers inherited from Experience4_Factory. It reads GA
 * parameters and objective coefficients from CSV files under the input directory into static
 * arrays, prepares the result files, then calls simulation for run 0. simulation initialises
 * CloudSim, builds the broker, VM profile, topology and datacenter, adds cloudlets, runs the
 * engine and writes datacenter statistics. State is shared through static fields, so these calls
 * depend on main's order.
 */
package pelrofen;

import ValtaTro.DatacenterE2ARSCorrWDPS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import priterix.Experience4_Factory;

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

public class SA_NRAC_E2ARSWDP5_XP4 extends Experience4_Factory
{
		/**
		 * main never creates an instance; every call it makes is static, so this constructor only
		 * forwards its arguments to Experience4_Factory.
		 */
		public SA_NRAC_E2ARSWDP5_XP4 (String root_path_directory, String original_file_name, String strategyName)
		{
			super (root_path_directory, original_file_name, strategyName); // Calling upper class constructor
		}

	/**
	 * Resolved against root_path_directory plus "input/"; getGaParam reads its first line into
	 * globalParam and, when asked, rewrites it.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds up to two values from param.csv and stays 0.0 if that file is missing or empty;
	 * createDatacenter hands this array to the datacenter through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled by getcoeffObjFun with up to six comma-separated values from coeffGa.csv; the Gr
	 * array below is filled the same way from coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {

		// The object is not stored, so only what it sets up as a side effect matters to the static
		// calls below.
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/",
				"Var_XP_4",
				"E2ARSWDP5_XP4"
		);

		int i = 0;
		// The same values drive experimentSetup and are later passed to updateVersionResultFile,
		// so both see one set.
		String[] valuesVariable = getOriginalVariables (root_path_directory,original_file_name);

		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		// Both readers catch their own IO errors and only print them, so a missing file leaves the
		// arrays as they were; a malformed number throws a NumberFormatException that this catch
		// does not handle, which ends main.
		try {
			// false means param.csv is only read, not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Example File Management");
		fileManagement ();
		updateVersionResultFile(result_file, valuesVariable);
		// Exactly one run with i = 0, so the topology is always built and the datacenter's file
		// path ends in "_0.csv".
		for (i = 0; i < 1; i++) {
			simulation(i);
		}
	}

	/**
	 * Any exception, including the RuntimeException rethrown by createDatacenter, is printed and
	 * logged here rather than propagated, so the caller's loop carries on.
	 */
	public static void simulation(int i){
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
			// The cloudlet broker is built from broker, and both go to addingFutureCloudlets
			// together with the datacenter.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			createVmProfile();

			// The network topology is only built for the first run
			if (i == 0) {
				createNetworkTopology();
			}

			//SLOstrategy Datacenter
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// Adding future cloudlets

			addingFutureCloudlets (clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// Stopping before writeDatacenterStats means the statistics describe a finished run.
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			// Dropping the references and requesting garbage collection lets the per-run objects
			// be freed before any further run.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


	@SuppressWarnings("deprecation")
	public static DatacenterSLO createDatacenter(String name, int run) {

		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = createHosts();

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPS datacenter = null;
		try {
			// The name is strategy name plus run index, e.g. name "S" and run 0 give "S0", and the
			// path passed is result_file followed by "_0.csv".
			datacenter = new DatacenterE2ARSCorrWDPS(
					name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true,
					result_file + "_" + run + ".csv"
			);
			// Every cost and revenue value here is a constant inherited from Experience4_Factory.
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// Uses the inherited static vmlist, also handed to dataReplicationHS below with
			// filelist.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Fixed weights for all runs: entries 1 and 4 are 500000.0 and the other four are 1.0.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1.0;
			coeffObjFunSpea[1] = 500000.0;
			coeffObjFunSpea[2] = 1.0;
			coeffObjFunSpea[3] = 1.0;
			coeffObjFunSpea[4] = 500000.0;
			coeffObjFunSpea[5] = 1.0;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			// globalParam holds what getGaParam read from param.csv, or zeros if that read failed.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);
			datacenter.setProp(0.05);
			// Wall-clock timing covers only dataReplicationHS; milliseconds are divided by 1000.0,
			// so 2500 ms is written as 2.5 seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000.0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * Reads the first line of param.csv as comma-separated doubles into globalParam; with modify
	 * true it then overwrites the file with the first value lowered by 0.05 and the second raised
	 * by 0.05.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// At most two values fit; a third would index past globalParam and throw an exception
			// that is not caught here.
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found"
			);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/"
			);
			e.printStackTrace();
		}
		// Runs even after a failed read, writing from whatever globalParam holds; starting from
		// zeros that gives "-0.05,0.05".
		if (modify) {
			try {
				// false overwrites instead of appending, so only the new pair remains in the file.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the first line of coeffGa.csv, then of coeffGr.csv, each as up to six comma-separated
	 * doubles; an empty file makes readLine return null, and the split then throws a
	 * NullPointerException that neither catch handles.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// Reached only if coeffGa.csv was read; a missing coeffGr.csv is reported under its
			// own path in the message below.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found"
			);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/"
			);
			e.printStackTrace();
		}
	}

	/**
	 * Appends the strategy execution time to the strategy time file
	 * @param time the strategy execution time in seconds to be recorded in the file system
	 */
	public static void writeStrategyTime (Double time) {

		// Forcing '.' keeps the output the same under a locale whose default separator is a comma;
		// "####.####" prints no grouping and at most four decimals, e.g. 1.23456 becomes 1.2346.
		DecimalFormatSymbols ds = new DecimalFormatSymbols( );
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time)+"\n";
		try {
			// true appends, so each call adds one line to global_result_file plus
			// "_strat_time.csv", across runs and executions.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
