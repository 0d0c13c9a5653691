package bravoNia;

import ValtaTro.DatacenterE2ARSCorr;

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
 * When activited will run a simulation of the E2ARSCorr data replication
 * strategy on the "Var_XP_1" variable file.
 */
public class SA_NRAC_E2ARSCorr_XP1 extends Experience2_Factory {

	public SA_NRAC_E2ARSCorr_XP1(String root_path_directory,
								 String original_file_name,
								 String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String		tempParamGaFile = "optiParam/param.csv";
	public static double[]		globalParam		= new double[2];
	
	public static String		tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[]		coeffGaObjFun	= new double[6];
	
	public static String		tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[]		coeffGrObjFun	= new double[6];

	public static void main(String[] args) {
		
		// Constructing the template fills the static root directory and file names used by every
		// call below, so it must come first.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/",
				               "Var_XP_1", "Mid_XP1");

		int i 							= 0;

		String[] valuesVariable = getOriginalVariables(root_path_directory,
				original_file_name);
		// Values from the read the variable file are attributed to the class variable
		experimentSetup(valuesVariable);
		// Calls the various method able to read the different profil in the input directory
		allProfils(root_path_directory, original_file_name);

		// Get the global parameters and the objective function coefficients
		try {
			// With false, the parameters are only read and the file is left untouched.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// A single run, index 0.
		for (i = 0; i < 1; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			System.out.println(i);

			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			// CloudSim must be initialised before the broker or datacenter entities are created.
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker and Output File
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			createVmProfile();
			
			// The network topology is built only on the first run. Later runs reuse it, so raising
			// the loop bound in main keeps that single topology.
			if (i == 0) {
				createNetworkTopology();
			}
			
			// Third step: Create Datacenter
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop Simulation
			CloudSim.stopSimulation();

			// Final step: print result created by the datacenter
			writeDatacenterStats(datacenter);
			
			// Empty the variable of the simulation to ensure garbage collector clean everything
			broker = null; 
			clBroker = null;
			datacenter = null;
	    	Runtime.getRuntime().gc();
	    	
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static DatacenterSLO createDatacenter(String name, int run) {

		// Here are the steps needed to create a Datacenter:
		// 2.1 We need to create a list to store
		// one or more
		// Machines
		List<Host> hostList = createHosts();

		// Create Datacenter object
		String arch							= "x86"; // system architecture
		String os 							= "Linux"; // operating system
		String vmm 							= "Xen";
		double time_zone 					= 10.0; // time zone this resource located
		double cost 						= 3.0; // the cost of using processing in this resource
		double costPerMem 					= 0.05; // the cost of using memory in this resource
		double costPerStorage 				= 0.001; // the cost of using storage in this resource
		double costPerBw 					= 0.0; // the cost of using bw in this resource
		

		//  2. create a datacenter object to store the properties of the resource: arch, os, list of Machines, allocation policy: time- or space- shared, time zone, price, and its billing policies
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);
	
		DatacenterE2ARSCorr datacenter = null;

		try {
			// The datacenter name and the result file both carry the run index, so each run writes
			// its own "<result_file>_<run>.csv".
			datacenter = new DatacenterE2ARSCorr(name + run, characteristics,
					new VmAllocationPolicySimpleHet(hostList), 0,
					VM_PER_HOST, true, result_file + "_" + run + ".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			// Storage cost
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			// Bandwidth costs
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);

			// Execution costs or rewards
			datacenter.setExecutionCost(EXEC_COST);
			// Setting customers' Revenue
			datacenter.setRevenue(REVENUE);
			
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// These fixed weights, not the ones read into coeffGaObjFun or coeffGrObjFun, are what
			// reach the datacenter. Indices 1 and 4 are 500000 while the rest are 1, so those two
			// terms dominate the objective.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] 		= 1.0;       	// SPEA2
			coeffObjFunSpea[1]  	= 500000.0;   	// SPEA2
			coeffObjFunSpea[2] 		= 1.0;
			coeffObjFunSpea[3] 		= 1.0;       	// SPEA2
			coeffObjFunSpea[4]  	= 500000.0;   	// SPEA2
			coeffObjFunSpea[5] 		= 1.0;
			
			// Coeff sent to the data replication algorithm (SPEA2)
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower((float)0.50);
			datacenter.setFFNoBnProp((float) 0.0625);
			
			// Only the replication strategy is timed here. Dividing the milliseconds by 1000
			// yields seconds as a double, so 2345 ms gives 2.345.
			double beginTime = System.currentTimeMillis();
			
			datacenter.dataReplicationHS(vmlist, filelist);
			
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 * Reads the first line of the parameter file into globalParam. Indexing is by field position,
	 * so a line with more than two comma-separated values throws ArrayIndexOutOfBoundsException.
	 * An empty file leaves globalParam as it is.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			String original_variable_value = original_buffered_reader.readLine();
			String[] paramValue = original_variable_value == null ? new String[0] : original_variable_value.split(",");
			
			for (int i = 0; i < paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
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
		// With modify set, the file is overwritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so repeated runs walk the pair apart. For example "0.5,0.5"
		// becomes "0.45,0.55". If the read failed, the zeros left in globalParam are written,
		// giving "-0.05,0.05".
		if (modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(String.valueOf(Double.toString(globalParam[0]-0.05))+","+ String.valueOf(Double.toString(globalParam[1]+0.05)));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Fills coeffGaObjFun from coeffGa.csv and then coeffGrObjFun from coeffGr.csv, each from its
	 * first line and up to six values. The error messages name the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			String original_variable_value = original_buffered_reader.readLine();
			String[] paramValue = original_variable_value.split(",");
			
			for (int i = 0; i < paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			original_variable_value = original_buffered_reader.readLine();
			paramValue = original_variable_value.split(",");
			
			for (int i = 0; i < paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			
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
	 * Appends the computation time of the strategy (in seconds) to the
	 * strategy time result file
	 */
	public static void writeStrategyTime(Double time) {
		
		// Forcing '.' as the decimal separator keeps the CSV readable on locales that use a comma.
		// The pattern keeps at most four decimals, so 2.34567 is written as "2.3457".
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = dft.format(time) + "\n";
		
		try {
			// The file is opened in append mode, so each run adds one line instead of replacing
			// the file.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv" , true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
