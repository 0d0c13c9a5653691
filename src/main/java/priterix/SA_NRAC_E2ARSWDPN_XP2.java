/*
 * Runs one CloudSim experiment. main applies the experiment variables and profiles through
 * inherited setup methods, reads two tuning values and two six-number coefficient sets from CSV
 * files under input/optiParam, prepares the result files and calls simulation once. simulation
 * initialises CloudSim, builds the broker, distributions, VM profile, topology and datacenter,
 * queues future cloudlets, runs the event loop and writes the datacenter statistics.
 * createDatacenter configures the datacenter, including globalParam, and times its
 * dataReplicationHS call, which writeStrategyTime appends in seconds to a CSV.
 */
package priterix;

import ValtaTro.DatacenterE2ARSCorrWDPerc;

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

public class SA_NRAC_E2ARSWDPN_XP2 extends Experience2_Factory {
	public SA_NRAC_E2ARSWDPN_XP2(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two slots, zero until getGaParam fills them from param.csv. The same array object is handed
	 * to the datacenter through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Each coefficient array has six slots, filled by getcoeffObjFun. Slots past the numbers found
	 * in its file stay zero.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args){

		// The constructed object is not kept. Every later step reads inherited static fields such
		// as root_path_directory and original_file_name.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSWDPN_XP2");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false); //true would also shift the parameters stored in the file
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Example File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// Runs exactly one replication, with i = 0. So the topology is built once, and results go
		// to result_file + "_0.csv".
		for(i=0; i<1; i++){
			simulation(i);
		}
	}

	/**
	 * Function running the simulator
	 * @param i the index of the simulation run
	 */
	public static void simulation(int i){
		try 
		{
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// CloudSim has to be initialised before the broker and datacenter entities are
			// created, so that they join this simulation: one user, tracing off.
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			
			if(i == 0) {
				createNetworkTopology();
			}

			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			//Starts simulations and stops when no more events
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Final print statement for the datcenter
			writeDatacenterStats(datacenter);
			
			//Clean the old entity
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();

		}
		catch (Exception e) 
		{
			// Any failure ends the run without statistics, including the RuntimeException rethrown
			// by createDatacenter. The failure is printed, not rethrown.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	
	/** 
	 * Creates the datacenter.
	 *
	 * @return Datacenter.
	 */
	public static DatacenterSLO createDatacenter(String name, int run)
	{
		// 1. We need to create a list to store one or more Machines
		List<Host> hostList = createHosts();

		// 2. Create Datacenter Characteristics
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

		// 3. Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPerc datacenter = null;
		try 
		{
			// The entity name is the strategy name followed by the run index, so strategy S at run
			// 0 gives S0. The result file gets the same run suffix.
			datacenter = new DatacenterE2ARSCorrWDPerc(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			double coeffObjFunSpea[] = {1, 500000, 1, 1, 500000, 1};

			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float)0.5);
			datacenter.setFFNoBnProp((float)0.0625);
			

			// Only dataReplicationHS is timed. beginTime is a double, so the division is not
			// integer division: 2500 ms is recorded as 2.5 seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
		} catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}


		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/**
	 * Reads the first line of param.csv, splits it on commas and parses each value into
	 * globalParam by position. For example, "0.4,0.6" sets slots 0 and 1. The line may hold at
	 * most two numbers, and a shorter line leaves the remaining slots unchanged.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue  = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
				
		} catch (FileNotFoundException e) {
			// A missing or unreadable file is only reported, never rethrown. globalParam keeps its
			// earlier values, which are zero at startup.
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" +"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		// When modify is true, the file is overwritten even if reading failed. The first value
		// drops by 0.05 and the second rises by 0.05: 0.5,0.5 becomes about 0.45,0.55. The next
		// run reads the shifted pair, but globalParam in memory is not changed.
		if (modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads coeffGa.csv and then coeffGr.csv. Each must have a first line of at most six
	 * comma-separated numbers, which are parsed by position into coeffGaObjFun and coeffGrObjFun.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// currentFile names the file being read, so the messages point at the right path. If
		// coeffGa.csv is missing, coeffGr.csv is never opened.
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue  = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue  = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
				
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" +"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			// The message names the file that failed.
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	/**
	 * Save the strategy's period in a file 
	 * @param time the strategy duration in seconds
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// A fixed '.' separator makes the output independent of the default locale. The pattern
		// has no grouping and allows up to four fraction digits, so 2.5 gives "2.5", 3.0 gives "3"
		// and 1.23456 gives "1.2346".
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		String data = dft.format(time)+"\n";
		
		FileWriter file;
		try {
			// Append mode adds one line per call to global_result_file + "_strat_time.csv",
			// creating the file if it does not exist.
			file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
