/*
 * Sets up and runs one CloudSim experiment for run 0. main loads the experiment variables, a
 * two-value GA parameter line and two six-value coefficient lines from CSV files under the input
 * folder, then prepares the result file before calling simulation. Each simulation starts
 * CloudSim, creates the brokers and VM profiles, builds the network topology on run 0, and builds
 * a DatacenterE2ARSCorr. The datacenter's replication step runs and is timed before the event loop
 * starts. Steps share state through static fields, so getGaParam must run before createDatacenter
 * reads globalParam.
 */
package oblelin;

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

public class SA_NRAC_E2ARSCBVL_XP4 extends Experience4_Factory{

	public SA_NRAC_E2ARSCBVL_XP4(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Resolved against root_path_directory plus "input/" by getGaParam.
	 */
	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * Filled by getGaParam in order; its length of two means the param line may hold at most two
	 * comma-separated numbers.
	 */
	public static double[]globalParam= new double[2];
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv; that line may hold at most six values, and slots
	 * it does not reach stay 0.0.
	 */
	public static double[] coeffGaObjFun=new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	/**
	 * Same rule as coeffGaObjFun, read from coeffGr.csv.
	 */
	public static double[] coeffGrObjFun=new double[6];

	public static void main(String[] args) {
		// Built only for its constructor's effect; the object is not kept.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4","E2ARSCBVL_XP4");
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);

		try {
			// Must come before the simulations, because createDatacenter hands globalParam to the
			// datacenter; without it both values stay 0.0. With false the file is only read.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);

		// Only run 0 executes.
		for (i=0;i<1;i++){
			simulation(i);}

	}

	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// Comes first so the broker and datacenter created below belong to this run's fresh
			// simulation.
			CloudSim.init(num_user, calendar, trace_flag);			//--->begin
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// Only run 0 builds the network topology; later runs do not call it again.
			if (i==0){
				createNetworkTopology();
			}
			DatacenterSLO datacenter=createDatacenter(strategyName,i);

				// Cloudlets are queued before startSimulation, which processes events until none
				// remain; stats are written only after stopSimulation, once the run is complete.
				addingFutureCloudlets(clBroker,broker,datacenter);

				CloudSim.startSimulation();
				CloudSim.stopSimulation();

				writeDatacenterStats(datacenter);


				// Drops this run's references and asks for a collection before any next run; the
				// JVM may ignore the request.
				broker=null;
				clBroker=null;
				datacenter=null;

				Runtime.getRuntime().gc();

			} catch (Exception e){
				// Any failure, including the RuntimeException from createDatacenter, ends only the
				// current run.
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}		  		


	}

	/**
	 * Builds the datacenter for run number run and runs the data replication strategy before the
	 * simulation starts. Construction or configuration failures are rethrown, so the caller skips
	 * the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		List<Host> hostList = createHosts();	
		String arch = "x86";      
		String os = "Linux";          
		String vmm = "Xen";
		double time_zone = 10.0;  
		double cost = 3.0;                                    //the cost of using processing in this resource
		double costPerMem = 0.05;                   //the cost of using memory in this resource
		double costPerStorage = 0.001;              //the cost of using storage in this resource
		double costPerBw = 0;                       //the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, 
				costPerStorage, costPerBw);
		DatacenterE2ARSCorr datacenter = null;

		try {
			// The run number is appended to both names, e.g. name X with run 3 gives X3 and
			// result_file followed by _3.csv.
			datacenter = new DatacenterE2ARSCorr(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true,result_file+"_"+ run+".csv");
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
			datacenter.setBtlnckVal(0.0001);
			// Six fixed weights, 1 except 500000 at indices 1 and 4, set in code rather than read
			// from the coefficient files.
			double [] coeffObjFunSpea =new double[6];
			coeffObjFunSpea[0]=1;
			coeffObjFunSpea[1]=500000;
			coeffObjFunSpea[2]=1;
			coeffObjFunSpea[3]=1;
			coeffObjFunSpea[4]=500000;
			coeffObjFunSpea[5]=1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5F);
			datacenter.setFFNoBnProp(0.0625F);

			// Only the replication call is timed; the double beginTime makes the division
			// fractional, e.g. 1250 ms gives 1.25 seconds.
			double beginTime=System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);

		} catch (Exception e) {							
			e.printStackTrace();							//--->end
			// Unchecked, so it reaches simulation's catch without a throws clause.
			throw new RuntimeException(e);
		}

		return datacenter;	
	}


	/*
	 * Reads the GA parameters from the param file; if modify is set,
	 * writes them back with the first decreased and the second increased by 0.05.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// An empty file leaves globalParam as it is.
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;

		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			@SuppressWarnings("resource")
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			// readLine returns null on an empty file, and the empty array skips the loop.
			// parseDouble tolerates surrounding spaces, but a non-number throws
			// NumberFormatException, which leaves this method.
			String[] paramValue =paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			// Read failures are only printed; the write step below still runs with globalParam
			// unchanged.
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory +"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory +"input/");
			e.printStackTrace();
		}

		// modify the file
		if(modify){
			try {
				FileWriter paramModifier=new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Reads the first line of coeffGa.csv and of coeffGr.csv into the two six-element arrays. The
	 * error messages report the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;


		// Both reads share one try, so a failure on coeffGa.csv leaves coeffGrObjFun unread. Each
		// file needs at least one line: an empty one makes readLine return null and split throw
		// NullPointerException.
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			@SuppressWarnings("resource")
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue =original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue =original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory +"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory +"input/");
			e.printStackTrace();
		}
	}
	

	public static void writeStrategyTime(Double time){

		DecimalFormatSymbols ds= new DecimalFormatSymbols();
		// A fixed '.' keeps the output locale-independent, where a comma separator would clash
		// with CSV commas.
		ds.setDecimalSeparator('.');
		// Up to four decimals and no forced leading zero: 1.23456 gives 1.2346, 0.25 gives .25.
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		String data= new String();
		data = dft.format(time)+"\n";

		try {
			// Append mode: each call adds one line, so the file grows across runs and executions.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
