/*
 * Drives a single datacenter-replication experiment: main reads the experiment variables, power
 * profiles, two tuning values and six-entry weight sets from CSV files, prepares the result files,
 * and then runs simulation for each index. Each run initialises CloudSim, creates the broker and
 * cloudlet broker, the VM profile and, for index 0, the network topology, then asks
 * createDatacenter for a configured DatacenterSLOSpea2FFNoBN whose replication step is timed and
 * logged. The static parameter arrays are shared between main and createDatacenter, so the readers
 * have to run first.
 */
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

public class SA_NRAC_Perf_XP2 extends Experience2_Factory  {
//****** Genetic Algorithm parameters *******
	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * Two tuning values read by position from the first line of the GA parameter file and handed
	 * to the datacenter; a third value on that line would overrun the array.
	 */
	public static double[] globalParam = new double[2];

//****** Co-evolutionary Genetic Algorithm objective function coefficients *******
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	/**
	 * Six weights filled in order from the co-evolutionary coefficient file; positions the line
	 * does not reach remain 0.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
//****** Greedy objective function coefficients *******
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	/**
	 * Six weights from the greedy coefficient file, read only after the co-evolutionary file
	 * succeeded; otherwise every entry stays 0.
	 */
	public static double[] coeffGrObjFun = new double[6];

	public SA_NRAC_Perf_XP2(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}

//******** Format of the strategy constructor *********
// SA_NRAC_Perf_XP2("directory for the input file", "name of the input file", "strategy name")
//*****************************************************

	public static void main(String[] args) {
//*************************************************** input file parameters ******************************************
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARS_XP2");
//*********************************************************************************************************************

		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);		

		experimentSetup(valuesVariable);

//******************reading of power profiles *******************************
		allProfils(root_path_directory, original_file_name);		

//***************reading the genetic algorithm parameters*****************************
		try {
			// The false argument means the parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();

		updateVersionResultFile(result_file, valuesVariable);		

		// With an upper bound of 1 only run 0 executes, and it is the run that creates the network
		// topology.
		for(i=0;i<1;i++){
			simulation(i);
		}	
	}	


	public static void simulation(int i){		
		try{
			System.out.println(i);

			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			// Initialisation has to precede the creation of brokers and the datacenter, since
			// CloudSim entities register with the simulation when built; one user, current
			// calendar, tracing off.
			CloudSim.init(num_user, calendar, trace_flag);

//****************************************************************************************************************************************

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			createVmProfile();

			// Later run indices reuse the topology created on run 0.
			if(i==0) createNetworkTopology();

			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter); 

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Datacenter statistics are written only after the simulation has stopped and all
			// events are done.
			writeDatacenterStats(datacenter);		

			// Clearing the references before gc lets the previous run's objects be collected
			// before the next index starts.
			broker = null;
			clBroker = null;
			datacenter =null;		
			Runtime.getRuntime().gc();
		}catch (Exception e){
			// Exceptions from any step, including the rethrown one from createDatacenter, are only
			// printed and logged, so the remaining indices still run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


//****************************************************************************************************************************************
//************************************ Creating Datacenters ******************************************************************************  
	public static DatacenterSLO createDatacenter(String name, int run){
		List<Host> hostList = createHosts();
 
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0; 
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
		arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterSLOSpea2FFNoBN datacenter = null;
		
		try {
			// Name and result file both carry the run index: strategy "S" at run 0 yields entity
			// "S0" writing to result_file + "_0.csv".
			datacenter = new  DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0,VM_PER_HOST, true,result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);			
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
//			Adding all vm in the VMlist 
			datacenter.sendVms(vmlist);			

//***************************** Energy and price profiles ******************************
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// One vmProfile serves as both the VM energy profile and the VM price profile.
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// globalParam goes to the datacenter here, so getGaParam must already have filled it
			// from main.
			datacenter.setTempParamModif(globalParam);			

//*****************************Genetic Algorithm Objective function Coefficients******************************
			double[] coeffObjFunSpea = new double[6];
			// The datacenter gets this hard-coded array rather than the weights read into
			// coeffGaObjFun; availability and risk count 500000 times more than the other four
			// objectives.
			coeffObjFunSpea[0]=1;  //execution cost
			coeffObjFunSpea[1]=500000;  //availability
			coeffObjFunSpea[2]=1;  // data cost
			coeffObjFunSpea[3]=1;  // replication time
			coeffObjFunSpea[4]=500000;  // risk
			coeffObjFunSpea[5]=1;  // file creation cost
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setPropECpower(0.50f);
			datacenter.setFFNoBnProp(0.0625f);
//******************************************************************************************************	
					
			double beginTime = System.currentTimeMillis();			
			datacenter.dataReplicationHS(vmlist, filelist); //Initialization of the Hybrid Co evolutionary Genetic Algorithm
			
			// The timer covers only dataReplicationHS; dividing the millisecond difference by 1000
			// as a double turns 1200 ms into 1.2 seconds.
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

//*********************Reading the genetic algorithm parameters****************************************************
	private static void getGaParam(boolean modify) throws FileNotFoundException {
//****** First read***********
		String GaParamFile=root_path_directory+"input/"+tempParamGaFile;
		try
		{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			// Fields fill globalParam in order, so "0.7" alone updates only index 0; a field that
			// is not a number throws NumberFormatException past both catch blocks.
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length;i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}

		}	
		catch (FileNotFoundException e){
			// Both read errors are printed and absorbed, leaving globalParam with whatever it held
			// before.
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+ GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

		// When modify is true the file is replaced by one line with the first value minus 0.05 and
		// the second plus 0.05, e.g. 0.3,0.7 becomes about 0.25,0.75; the in-memory values stay as
		// read.
		if (modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
//****** reading of coefficients for co-evolutionary algorithm***********
		String coeffGaFile=root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile=root_path_directory+"input/"+tempCoeffGrFile;
		// Names the file whose read is in progress, so the catch blocks report the right path.
		String currentFile = coeffGaFile;

		try
		{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// An empty file makes readLine return null, and the split then throws a
			// NullPointerException outside both catches; a line with more than six values overruns
			// the array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length;i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}

//****** reading of coefficients for greedy algorithm***********			
			currentFile = coeffGrFile;
			// Opened only once the co-evolutionary weights were parsed without error.
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length;i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}			
		}	
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+ currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forcing '.' as decimal separator keeps the written number independent of the default
		// locale.
		ds.setDecimalSeparator('.');
		// At most four decimals and no mandatory integer digit: 3.14159 gives "3.1416", 2.0 gives
		// "2", 0.25 gives ".25".
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		String data=dft.format(time)+"\n";

		FileWriter file;
		try {
			// Append mode adds one line per call and creates the strategy time file if it is
			// missing.
			file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
