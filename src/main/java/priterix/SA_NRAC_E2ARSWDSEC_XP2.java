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
 * Runs one experiment: reads the inputs, loads the optimiser parameters and coefficients, prepares
 * the result files, then runs the simulation. All state is static, so the main method and every
 * step share one set of fields.
 */
public class SA_NRAC_E2ARSWDSEC_XP2 extends Experience2_Factory {

	public SA_NRAC_E2ARSWDSEC_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	// chemin du fichier qui contient les paramètres de l'algorithme génétique
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of the parameter file. That line must hold at most two
	 * comma-separated numbers, or the copy loop throws ArrayIndexOutOfBoundsException. Entries
	 * with no value in the file stay 0.0.
	 */
	public static double[] globalParam = new double[2];

	// chemin du fichier qui contient les coeffients pour la fonction objectif
	// de l'algorithme génétique
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv. That line may hold at most six values. Nothing in
	 * this class reads the array after it is filled.
	 */
	public static double[] coeffGaObjFun = new double[6];

	// chemin du fichier qui contient les coeffients pour la fonction objectif
	// de la recherche locale
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Filled from the first line of coeffGr.csv, with the same limit of six values as
	 * coeffGaObjFun.
	 */
	public static double[] coeffGrObjFun = new double[6];

	////////////////////////// STATIC MAIN METHOD
	////////////////////////// ////////////////////////////////
	public static void main(String[] args) {
		// initialize `experiment variables` object and `global result object`
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",
				"Var_XP_2", "E2ARSWDSEC_XP2");

		int i = 0;
		// get values from original variables file (@param root_path,
		// @param original_file_name)
		String valuesVariable[] = getOriginalVariables(root_path_directory,
				original_file_name);

		// setup the experiment (@param experiment_id and experiment ranges)
		experimentSetup(valuesVariable);

		// method defining all profiles (energy, VM, network)
		allProfils(root_path_directory, original_file_name);

		// Only FileNotFoundException is caught here. A missing file is already handled inside both
		// helpers, so this catch never runs. A NumberFormatException or NullPointerException from
		// a bad file or an empty coefficient file is not caught, and it ends main.
		try {
			// Passing true rewrites param.csv with the first value lowered by 0.05 and the second
			// raised by 0.05. Each later run would then read the shifted values.
			getGaParam(false);// true pour modification
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Example File Management");
		// create files for the method (depends on every experiment)
		fileManagement();

		// add additional information to файле результата -> соотнесение
		// параметра с местом в файле результата
		updateVersionResultFile(result_file, valuesVariable);

		// Runs only run 0. Raising the bound would rebuild the datacenter and result file for each
		// run index but keep the topology from run 0.
		for (i = 0; i < 1; i++) {
			simulation(i);
		}
	}

	////////////////////////// SIMULATION METHOD
	/////////////////////////////////////
	/********************* SIMULATION METHOD *******************************/
	public static void simulation(int i) {

		try {
			System.out.println(i);

			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users

			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library with the namber of users,
			// calendar, and flag
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create broker using user name and strategy ID
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// define cloudlets length and distribution
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Third step: Create VM`s profile
			createVmProfile();

			// The network topology is built once, on the first run. Later runs reuse it, so they
			// must not rebuild it.
			if (i == 0) {
				// Fourth step: Create topology (datacenters and replicas)
				createNetworkTopology();
			}

			// Fifth step: Create Datacenter`s (replicas) for the corresponding
			// domain
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			// Step six: add cloudlets for simulation
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: stop the simulation
			CloudSim.stopSimulation();

			// This reads the datacenter after stopSimulation, so the statistics cover the whole
			// run.
			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;
			// The references are cleared before gc so that a later iteration does not keep the
			// previous run's objects alive.
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			// Any failure in a run is printed and swallowed, so main moves on to the next run
			// index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	/********************* DATACENTER CREATION *******************************/

	/**
	 * Create a Datacenter (one per region))
	 * 
	 * @param name
	 *            the name of the Datacenter
	 * @return the Datacenter generated
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = createHosts();
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterE2ARSCorrWDS datacenter = null;

		try {
			// The run index goes into both the datacenter name and the result file name. For
			// example, strategy "S" and run 0 give "S0" and result_file + "_0.csv".
			datacenter = new DatacenterE2ARSCorrWDS(name + run, characteristics,
					new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST,
					true, result_file + "_" + run + ".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter
					.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// These objective coefficients are fixed here. They are not the values read into
			// coeffGaObjFun or coeffGrObjFun.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1;
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1; // sla
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			// This passes the shared static array, not a copy of it.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(1);
			datacenter.setPropWDEC(1);

			// defini le nombre de machine à allumé au début (si pas de
			// dimensionnement, c'est le nb set à l'exécution)
			datacenter.setFFNoBnProp((float) (1.0 / 16.0));
			// Times only the replication placement. The result is in seconds, for example 2500 ms
			// is written as 2.5.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * Reads the first line of param.csv into globalParam. If the file is missing, it prints a
	 * message and the array stays at its previous values, as it does when the file is empty.
	 */
	private static void getGaParam(boolean modify)
			throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		// Read the parameter file
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			// Buffer to read from the file
			BufferedReader original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// Only the first line is read. Further lines are ignored.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(
					",");
			original_buffered_reader.close();

			// rempli les paramètres de l'algorithme génétique
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// permet de modifier le fichier des paramètres
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// The whole file is overwritten with one line. For example, 0.8,0.2 becomes
				// 0.75,0.25. This happens even when the read failed, in which case the line is
				// written from 0.0 and 0.0.
				paramModifier.append(Double.toString(globalParam[0] - 0.05)
						+ "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads coeffGa.csv and then coeffGr.csv. If the first file is missing, the second is never
	 * read. Error messages report the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		// Read the coefficient files
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			// Buffer to read from the file
			BufferedReader original_buffered_reader = new BufferedReader(
					original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(
					",");
			original_buffered_reader.close();

			// rempli coef de la fonction objectif Algo genetique
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// récupération des coef de la fonction objectif de la recherche
			// local
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			// Buffer to read from the file
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			// rempli coef de la fonction objectif recherche locale
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}

	/**
	 * Appends one line per call to the shared _strat_time.csv file. The value is formatted with at
	 * most four decimal places, for example 2.34567 becomes "2.3457".
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.'); // carry a Dot and not a comma in the
										// result file.
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = dft.format(time) + "\n";
		FileWriter file;
		try {
			file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
