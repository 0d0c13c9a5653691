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
 * Same experiment as the XP2 variant, but it uses Experience4_Factory inputs and a root folder
 * relative to the working directory.
 */
public class SA_NRAC_E2ARSWDSEC_XP4 extends Experience4_Factory {

    public SA_NRAC_E2ARSWDSEC_XP4(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

	// chemin du fichier qui contient les paramètres de l'algorithme génétique
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv, which must hold at most two comma-separated numbers
	 * or the copy loop throws. Values missing from the file stay 0.0.
	 */
	public static double[] globalParam = new double[2];

	// chemin du fichier qui contient les coeffients pour la fonction objectif de l'algorithme génétique
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Takes up to six values from coeffGa.csv. Nothing in this class reads the array after it is
	 * filled.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	// chemin du fichier qui contient les coeffients pour la fonction objectif de la recherche locale
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Takes up to six values from coeffGr.csv, with the same limit as coeffGaObjFun.
	 */
	public static double[] coeffGrObjFun = new double[6];

	// STATIC MAIN METHOD

	public static void main(String[] args) {
		// initialize `experiment variables` object and `global result object`
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_4",
				"E2ARSWDSEC_XP4");

		int i = 0;
		// get values from original variables file (@param root_path,
		// @param original_file_name)
		String valuesVariable[] = getOriginalVariables(root_path_directory, original_file_name);

		// setup the experiment (@param experiment_id and experiment ranges)
		experimentSetup(valuesVariable);

		// method defining all profiles (energy, VM, network)
		allProfils(root_path_directory, original_file_name);

		// A missing file is already handled inside the helpers, so this catch never runs. Parse
		// errors or an empty coefficient file throw unchecked exceptions that end main.
		try {
			// Passing true rewrites param.csv each time it runs: the first value goes down by 0.05
			// and the second goes up by 0.05.
			getGaParam(false);// true pour modification
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Example File Management");
		// create files for the method (depends on every experiment)
		fileManagement();

		// add additional information to файле результата -> соотнесение параметра с местом в файле результата

		updateVersionResultFile(result_file, valuesVariable);

		// Only run 0 executes, and the topology is built during that run.
		for (i = 0; i < 1; i++) {
			simulation(i);
		}
	}

	// SIMULATION METHOD

	public static void simulation(int i) {

		try {
			System.out.println(i);

			int num_user = 1; // number of grid users

			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Must be called before any entities are created, so it comes before the broker and
			// the datacenter.
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create broker using user name and strategy ID
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// define cloudlets length and distribution
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Third step: Create VM`s profile
			createVmProfile();

			// The topology is built only on run 0. Later runs reuse it.
			if (i == 0) {
				// Fourth step: Create topology (datacenters and replicas)
				createNetworkTopology();
			}

			// Fifth step: Create Datacenter`s (replicas) for the corresponding domain
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			// Step six: add cloudlets for simulation
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: stop the simulation
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;
			// Old references are released so that objects from a finished run can be collected.
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	// DATACENTER CREATION

	/**
	 * Create a Datacenter (one per region))
	 * @param name the name of the Datacenter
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

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterE2ARSCorrWDS datacenter = null;

		try {
            // The run index is added to the datacenter name and to the result file. For example,
            // run 0 writes result_file + "_0.csv".
            datacenter = new DatacenterE2ARSCorrWDS(name + run, characteristics,
                    new VmAllocationPolicySimpleHet(hostList),
                    0, VM_PER_HOST, true, result_file + "_" + run + ".csv");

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
			// These are fixed coefficients. They are not taken from the files read at startup.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1;
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(1);
			datacenter.setPropWDEC(1);

			// defini le nombre de machine à allumé au début (si pas de
			// dimensionnement, c'est le nb set à l'exécution)
			datacenter.setFFNoBnProp((float) (1.0 / 16.0));

			// Measures only the replication step. Milliseconds are divided by 1000 and written as
			// seconds.
			double beginTime = System.currentTimeMillis();

			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);
		}

		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * If the file is missing or empty, the values stay as they were.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		// Read the parameter file
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			// Buffer to read from the file
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			// rempli les paramètres de l'algorithme génétique
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// permet de modifier le fichier des paramètres
		if (modify) {
			FileWriter paramModifier;
			try {
				// Replaces the file contents with one shifted line. For example, 0.8,0.2 becomes
				// 0.75,0.25.
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1]  + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If coeffGa.csv is missing, coeffGr.csv is skipped. Error messages name the file that
	 * failed.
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
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			// rempli coef de la fonction objectif Algo genetique
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// récupération des coef de la fonction objectif de la recherche local

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			// Buffer to read from the file
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();


			// rempli coef de la fonction objectif recherche locale
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "	+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}

	/**
	 * Appends the time to _strat_time.csv with at most four decimal places and a dot as the
	 * separator.
	 */
	public static void writeStrategyTime(Double time){
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');      //carry a Dot and not a comma in the result file.
        DecimalFormat dft = new DecimalFormat("####.####", ds);

        String data = dft.format(time) + "\n";
        FileWriter file;
        try {
            file = new FileWriter(global_result_file+"_strat_time.csv",true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

	}

}
