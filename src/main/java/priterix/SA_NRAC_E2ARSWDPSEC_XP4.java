package priterix;

import ValtaTro.DatacenterE2ARSCorrWDPS;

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
 * includes the run of the proposed strategy
 */

public class SA_NRAC_E2ARSWDPSEC_XP4 extends Experience4_Factory{

	/**
	 * Default constructor of the class
	 * @param root_path_directory
	 * @param original_file_name
	 * @param strategyName
	 */
	public SA_NRAC_E2ARSWDPSEC_XP4(String root_path_directory, String original_file_name, String strategyName){
		// Only forwards to the factory; every method used by main is static and reads static
		// state.
		super (root_path_directory, original_file_name, strategyName);
	}

	//Initialization of the parametrisable parameters of the strategy
	/** path to the file containing the global parameters of the measures **/
	public static String tempParamGaFile = "optiParam/param.csv";
	
	/**
	 * Holds exactly two values from the first line of param.csv. More than two values throw an
	 * index error that the IOException handlers do not catch.
	 */
	public static double[] globalParam = new double [2];
	
	/** path and name to the file containing the objective function coefficients **/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Sized for six values; extra values throw an index error and missing ones stay at 0.0.
	 */
	public static double[] coeffGaObjFun = new double [6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double [6];

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
		// The root is resolved against the working directory, so the program must be started from
		// the folder that contains experience/.
		new ExperimentTemplate(
				System.getProperty("user.dir") + "/experience/",
				"Var_XP_4",
				"E2ARSWDPSEC_XP4");
		int i = 0;

		//Gets Original Variables
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		//Experiment setup
		experimentSetup(valuesVariable);
		
		allProfils(root_path_directory, original_file_name);
		
		try {
			// With false the file is only read. With true each execution rewrites it: 0.6,0.4
			// becomes 0.55,0.45.
			getGaParam(false);
			
			getcoeffObjFun();

		} catch (FileNotFoundException e1) {
			// Read failures are reported inside the readers; execution continues with the arrays'
			// current values.
			e1.printStackTrace();
		}
		
		//Example files management
		System.out.println("Starting Example File Management");
		fileManagement();

		// Write the values for the run in a csv file
		updateVersionResultFile(result_file, valuesVariable);
		
		//run the simulations
		for(i=0; i< 1;i++){
			// With the bound at 1, only run 0 executes, so the topology is built once and output
			// ends in _0.csv.
			simulation(i);
		}
	}

	/**This function runs the simulation with an instanciation and configuration part
	 *  and a following up part for results writing
	 * 
	 * @param i
	 */
	public static void simulation(int i){
		try {
			System.out.println(i);

			int num_user = 1; 
			// CloudSim must be initialised before the broker and datacenter are created, because
			// they register with the simulation.
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			//init function of simulation
			CloudSim.init(num_user, calendar, trace_flag);

			// Create the broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// set who is the cloudlet distributed to
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			//fonction to populate the vmProfile table
			createVmProfile();
			
			//only create the network Topology once
			if (i == 0){
				// The topology is kept across runs and built only for the first.
				createNetworkTopology();
			}

			// vmProfile must be populated before this call, since it is sent for energy and price.
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			//**************set the cloudlets to be placed in the future***********************************
			addingFutureCloudlets(clBroker,broker,datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// Stops the simulation
			CloudSim.stopSimulation();
			
			writeDatacenterStats (datacenter);
			
			//cleaning after the run
			broker = null;
			clBroker = null;
			datacenter = null;

			//forcing the garbage collector to clean the loaded files of memory			
			Runtime.getRuntime().gc();

		}
		catch (Exception e){
			e.printStackTrace();
			// A failed run is logged and the loop continues with the next index.
			Log.printLine("Unwanted errors happen");
		}
	}

	/**
	 * Creates a new Datacenter with its characteristics and Allocation Policy
	 * @param name Name of the datacenter (resources)
	 * @param run index of the run
	 * 
	 * @return The Datacenter with its VMs and Hosts resources
	 */
	public static DatacenterSLO createDatacenter(String name, int run){

		// Here are the Hosts characteristics that will be created
		List<Host> hostList = createHosts(); //gets a list of hosts
		
		String arch = "x86"; //system Architecture
		String os = "Linux"; // System OS
		String vmm = "Xen"; // Virtual Machine Manager used
		double time_zone = 10.0; //time zone this resource is located

		// various service price
		double cost = 3.0;
		double costPerMem = 0.05; 
		double costPerStorage = 0.001; 
		double costPerBw = 0.0; 

		/**create a DatacenterCharacteristics class containning all the 
		 * characteristics of a physical datacenter*/
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// Finally this is where we create our datacenter
		DatacenterE2ARSCorrWDPS datacenter = null;
		// Construction or configuration failures are rethrown, so the caller skips the run.
		try {

			/*this class is the one which manage the VM allocation and data replication policy*/
			datacenter = new DatacenterE2ARSCorrWDPS(name+run, characteristics,
					new VmAllocationPolicySimpleHet(hostList),
					0, VM_PER_HOST, true, result_file+"_"+run+".csv");

			//********************Set attributes of the opti problem******************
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
			
			// Fixed weights, not the file coefficients. Slots 0 to 2 and 3 to 5 share the values
			// 1, 500000 and 1.
			double[] coeffObjFunSpea = new double [6];
			
			//...........fixed objective function
			//score
			coeffObjFunSpea[0] = 1.0;

			//dc
			coeffObjFunSpea[1] = 500000.0;
			
			
			//evaluation
			coeffObjFunSpea[2] = 1.0;
			
			
			//=============gen algo training data======================
			//score
			coeffObjFunSpea[3] = 1.0;

			//dc
			coeffObjFunSpea[4] = 500000.0;
			
			
			//evaluation
			coeffObjFunSpea[5] = 1.0;
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			// The shared static array is passed in, not a copy made here.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower((float)0.5);
			
			datacenter.setPropWDEC(1);
			
			datacenter.setFFNoBnProp((float)0.0625);

			// The timer covers only dataReplicationHS.
			double beginTime = System.currentTimeMillis();
			
			// dynamic data allocation and replication
			datacenter.dataReplicationHS(vmlist, filelist);
			
			// Milliseconds divided by 1000 gives seconds, for example 12345 ms gives 12.345 s.
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * reads the global parameters and optionally modifies them in their file
	 * @param modify : True if light modification on the parameters
	 * @throws FileNotFoundException 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		//===========read the parameters
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i =0;i<paramValue.length;i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+
					root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+
					root_path_directory+"input/");
			e.printStackTrace();
		}
		
		//=======================modify the parameters for testing again==============
		if(modify){
			//will remove 0.05 from the first parameter and add 0.05 to the second one
			try {
				// Truncating the file means the written line replaces the old parameters entirely.
				FileWriter paramModifier= new FileWriter(GaParamFile,false);
				
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				
				paramModifier.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * reads the objective function coefficients from their files
	 * @throws FileNotFoundException 
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i =0;i<paramValue.length;i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			// Read only after coeffGa succeeds. Errors here are reported under the coeffGr file
			// name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i =0;i<paramValue.length;i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+
					root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+
					root_path_directory+"input/");
			e.printStackTrace();
		}

	}


	public static void writeStrategyTime (Double time){
		// The '.' separator keeps the CSV independent of the locale. The pattern keeps at most
		// four decimals, so 12.34567 is written as 12.3457.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		//we use "." as separator for output of double
		ds.setDecimalSeparator('.');
		//we keep only four digit of the double value
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		//we store the time in a string for the file appending
		String data  = dft.format(time)+"\n";
		//This method opens the csv file with data result and append the new data on it
		try {
			// Appends one line per call, so timings accumulate across executions.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
