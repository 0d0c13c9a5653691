package velrazo;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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
 * Experiment driver that reads the experiment variables, GA parameters and objective coefficients
 * from files under the root directory, then runs one simulation with a SPEA2-based replica
 * placement datacenter.
 */
public class SA_NRAC_Perf_EC_XP2 extends Experience2_Factory{
	
	/**
	 * Constructor
	 * @param root_path_directory, root_path_directory parameter
	 * @param original_file_name, original_file_name parameter
	 * @param strategyName, strategyName parameter
	 */
	public SA_NRAC_Perf_EC_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	// GA parameters file
	public static String tempParamGaFile = "optiParam/param.csv";
	// GA parameters
	public static double [] globalParam = new double[2];
	
	// GA coeffs file
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	// GA coeffs vector
	public static double [] coeffGaObjFun = new double[6];
	// Gr coeffs file
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	// Gr coeffs vector
	public static double [] coeffGrObjFun = new double[6];
	
	/**
	 * Main method : sets up the experiment from the original variables, reads all profiles,
	 * the GA parameters and the objective function coefficients, prepares the result files
	 * and runs the simulation.
	 * 
	 * @param args, args parameter
	 */
	public static void main(String[] args) {
		// Constructing the template sets the shared static fields (root_path_directory,
		// original_file_name, strategyName) read below, so it must run before any of the following
		// calls.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",
				"Var_XP_2","E2ARSEC_XP2");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory,original_file_name);
		try {
			// Passing false keeps param.csv untouched; true would rewrite it with the first value
			// lowered by 0.05 and the second raised by 0.05 after reading.
			getGaParam(false);
			// Read failures are printed and swallowed inside these readers, so the simulation
			// still runs with whatever the arrays already hold, zeros if nothing was read.
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// Runs exactly one simulation with index 0; the index is appended to the datacenter name
		// and result file name.
		for (i = 0; i < 1; i++) {
			simulation(i);
		}

	}
	
	/**
	 * One full CloudSim run: CloudSim.init must come before creating the broker and datacenter,
	 * because CloudSim entities register with the current simulation when built.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			if(i == 0){
				// The network topology is only built on the first run, so later runs reuse the
				// topology set up here.
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			// References are dropped and a collection is requested so that repeated runs do not
			// hold the previous simulation in memory.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	/**
	 * Data center creation
	 * @return datacenter
	 * @see Experience2_Factory
	 */
    public static DatacenterSLO createDatacenter(String name, int run) {
        // Builds the datacenter with its cost settings, VM and profile data, then performs replica
        // placement and records how long placement took.
        List<Host> hostList = createHosts();

        // Create a DatacenterCharacteristics object that stores the
        // properties of a data center: architecture, OS, list of
        // Machines, time zone and its price.
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;        // the cost of using memory in this resource
        double costPerStorage = 0.001;    // the cost of using storage in this resource
        double costPerBw = 0.0;            // the cost of using bw in this resource
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);    
        
        DatacenterSLOSpea2FFNoBN datacenter = null;
        try {
            datacenter = new DatacenterSLOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimpleHet(hostList),
            		0.0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
            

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

        	// Coeffs vector to use for ParetoFront selection 
        	double [] coeffObjFunSpea = new double[6];
        	coeffObjFunSpea[0] = 1;
        	// Indices 1 and 4 are weighted 500000 while the rest are 1, so those two objectives
        	// dominate the selection among Pareto solutions.
        	coeffObjFunSpea[1] = 500000;
        	coeffObjFunSpea[2] = 1;
        	coeffObjFunSpea[3] = 1;
        	coeffObjFunSpea[4] = 500000;
        	coeffObjFunSpea[5] = 1;
        	datacenter.setCoeffObjFun(coeffObjFunSpea);
            // The datacenter gets the same array object read from param.csv, not a copy.
            datacenter.setTempParamModif(globalParam);

            datacenter.setPropECpower((float)0.);
            datacenter.setFFNoBnProp((float)0.0625);
            
            // Creation of replicas
            double beginTime = System.currentTimeMillis();
            // Elapsed milliseconds divided by 1000.0 give seconds, e.g. 2350 ms is written as
            // 2.35.
            datacenter.dataReplicationHS(vmlist, filelist);
            writeStrategyTime((System.currentTimeMillis() - beginTime)/1000.0);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return datacenter;
    }

	/**
	 * GA Parameters reading : Before to run the simulation, the procedure reads arguments from GA parameter file.
	 * @param modify, modify parameter
	 * @throws FileNotFoundException, throws FileNotFoundException
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {	
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			// String line to read the value in file
			String line;
			// variableReader to open the file 
			FileReader original_variable_reader;
			// line_reader to read line by line the variable file
			BufferedReader original_buffered_reader;			
			// open mean initiate variableReader
			original_variable_reader = new FileReader(new File(GaParamFile));
			// Define original_buffered_reader as a line by line reader for file
			original_buffered_reader = new BufferedReader(original_variable_reader);
			line = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// The first line must be comma-separated numbers; more than two values overflow
			// globalParam, and an empty file leaves globalParam as it is.
			String [] paramValue = line == null ? new String[0] : line.split(",");
			for(int i = 0; i < paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " 
					+ root_path_directory + "input/");
			e.printStackTrace();
		}

		// Modify the parameters directly in the file
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Truncates the file and writes the shifted pair, e.g. 0.5,0.3 becomes 0.45,0.35.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Get coeffs vector for objective function from file
	 * @throws FileNotFoundException, throws FileNotFoundException
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		// file name
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			// String line to read the value in file
			String line;
			// variableReader to open the file 
			FileReader original_variable_reader = null;
			// line_reader to read line by line the variable file
			BufferedReader original_buffered_reader = null;	
			
			// open mean initiate variableReader
			original_variable_reader = new FileReader(new File(coeffGaFile));
			// Define original_buffered_reader as a line by line reader for file
			original_buffered_reader = new BufferedReader(original_variable_reader);
			line = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// At most six values fit coeffGaObjFun; fewer leave the remaining entries at their
			// previous values.
			String [] paramValue = line.split(",");
			for(int i = 0; i < paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// open mean initiate variableReader
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			// Define original_buffered_reader as a line by line reader for file
			original_buffered_reader = new BufferedReader(original_variable_reader);
			line = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Same format as coeffGa.csv; if that file is missing this one is never read, because
			// the exception leaves the block first.
			paramValue = line.split(",");
			for(int i = 0; i < paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			// Error messages report the file that failed.
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " 
					+ root_path_directory + "input/");
			e.printStackTrace();
		}
	}


    /**
     * Appends the strategy running time to the strategy time result file
     * @param time, time parameter
     */
    public static void writeStrategyTime(Double time){
    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The separator is forced to '.' so the CSV keeps a dot whatever the default locale; the
		// value is rounded to at most four decimals.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
        String data = dft.format(time) + "\n";
        try {
            // Opened in append mode, so each run adds one line to the file instead of replacing
            // it.
            FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
