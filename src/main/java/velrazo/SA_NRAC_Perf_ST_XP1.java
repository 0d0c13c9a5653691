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

public class SA_NRAC_Perf_ST_XP1 extends Experience2_Factory{

	public SA_NRAC_Perf_ST_XP1(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory,
			  original_file_name,
			  strategyName);
	}
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam =  new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun =  new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun =  new double[6];

	/**
	 * Runs one experiment end to end. ExperimentTemplate must be created first, because the
	 * following steps read root_path_directory and original_file_name.
	 */
	public static void main(String[] args) {

		/******Steps to write here******/
//		1- Path to the setup experimental folder (install folder) without forgetting '/' at the end of this path.
//		   Note: Experiment data folder (input, output) should be in this directory
//		2- Name of the file that contains parameter's variable of this experiment
//		3- Name of the strategy to test.
		/************End of steps*************/
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "E2ARSST_XP1");

		int i = 0;
		//Variable of the experimental setup
		String[] valuesVariable;
		//REading parameter's variable
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		//Experiment variable's initialization
		experimentSetup(valuesVariable);

		//Profil readings
		allProfils(root_path_directory,original_file_name);

		// The GA bounds and both coefficient files are read before any simulation starts, because
		// createDatacenter passes globalParam on to the datacenter.
		try {
			//readings of the Objective function coefficients and the bounds
			getGaParam(false);
			// Only reached if getGaParam returns normally. A parse or index exception from it is
			// not caught here and ends main.
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}


		//creating result file
		System.out.println("Starting Exemple File Management");
		// Result files must exist before updateVersionResultFile renames them and before any run
		// writes to them.
		fileManagement();
		//updating result's file name with experimental variable
		updateVersionResultFile(result_file,valuesVariable);


		// Runs exactly once with i = 0. That index also names the datacenter and the per-run
		// result file, for example "_0.csv".
		for(i=0; i < 1; i++){

			simulation(i);
		}
	}

	/**
	 * A single run: CloudSim is initialised, the entities are built, the simulation runs and the
	 * stats are written. Any exception is printed and the run is abandoned.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);

			int num_user = 1; 	// number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; 	// mean trace events
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			//Setup the user Takes in all parameters of the experimental setup, such as file size distribution means and standard deviations
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The network topology is built only on the first run. Later runs with a higher index
			// reuse it.
			if(i==0){
				createNetworkTopology();
			}
			DatacenterSLO datacenter0 = createDatacenter(strategyName, i);
			// Cloudlets are added after the datacenter exists, because they are bound to it.
			addingFutureCloudlets(clBroker, broker, datacenter0);// The creation of requests and their files are based on predetermined parameters
			// Starting the simulation
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter0);
			//Free up memory
			broker = null;
			clBroker = null;
			datacenter0 = null;
			// References are dropped and a collection is requested so that repeated runs do not
			// accumulate simulation objects.
			Runtime.getRuntime().gc();

		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	/**
	 * Builds the datacenter and configures its costs, profiles and objective coefficients. All of
	 * this happens before dataReplicationHS, which is the only step timed. Construction or
	 * configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		// Create a list to store our machines
		List<Host> hostList = createHosts();

		// Create Datacenter Characteristics

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		/** Create Datacenter **/
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// The datacenter name is the strategy name plus the run index. Its per-run output is
			// result_file + "_" + run + ".csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file +"_"+ run +".csv");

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
			// Passes the array that getGaParam filled, so the bounds read from param.csv reach the
			// strategy.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 1/2);
			datacenter.setFFNoBnProp((float) 0.0625);

			// Six entries in the order delay, price, energy. The first three are maxima and the
			// last three are normalisation values. These are fixed here and do not come from
			// coeffGa.csv or coeffGr.csv.
			double[] coeffObjFunSpea = new double[6];
			 coeffObjFunSpea[0]=0.1;//max delay
			 coeffObjFunSpea[1]=1e6;//max price
			 coeffObjFunSpea[2]=1;//max energy
			 coeffObjFunSpea[3]=0.1;//delay normalization
			 coeffObjFunSpea[4]=1e6;//price normalization
			 coeffObjFunSpea[5]=1;//energy normalization
			datacenter.setCoeffObjFun(coeffObjFunSpea);

			// Only the replica placement is timed. The time is in milliseconds, so dividing by
			// 1000 gives seconds, for example 1234 ms becomes 1.234.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000 );
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new RuntimeException(e2);
		}

		return datacenter;
	}

	/**
	 * Reads the first line of param.csv into globalParam as comma-separated doubles. A third value
	 * overflows the two-slot array, and an empty file leaves globalParam as it is.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{

		String valueLine;

		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		//File that receive variable parameter of experince
		try{
		  FileReader original_variable_reader = new FileReader(new File (GaParamFile));
		  BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		  valueLine = original_buffered_reader.readLine();
		  original_buffered_reader.close();
		  String[] paramValue = valueLine == null ? new String[0] : valueLine.split(",");

		  for(int i = 0; i < paramValue.length; i++){
			  globalParam[i] = Double.parseDouble(paramValue[i]);

		  }

		}
		catch(FileNotFoundException e){
		  System.out.println("Original Variable File: "+GaParamFile+"\n"
		    +"Placed normally in: "+root_path_directory+"input/"+"\n"
		    +"Is not found");
		  e.printStackTrace();
		}
		catch(IOException e){
		  System.out.println("Cannot access to the file:"+GaParamFile+ "\n"
		      +"Placed in: "+root_path_directory+"input/");
		  e.printStackTrace();
		}

		// With modify set, the file is overwritten with the first bound lowered by 0.05 and the
		// second raised by 0.05, for example 0.3,0.7 becomes 0.25,0.75. globalParam keeps the
		// values it read, so the change only affects the next read.
		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05));
				paramModifier.close();

				} catch (IOException e) {
				e.printStackTrace();
			}

	}
}

	/**
	 * Reads the first line of coeffGa.csv, then the first line of coeffGr.csv, each into a
	 * six-slot array. Error messages report the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{

			String valueLine;


			String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
			String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
			String currentFile = coeffGaFile;
			//File that receive variable parameter of experince
			try{
			  FileReader original_variable_reader = new FileReader(new File (coeffGaFile));
			  BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			  valueLine = original_buffered_reader.readLine();
			  original_buffered_reader.close();
			  String[] paramValue = valueLine.split(",");

			  for(int i = 0; i < paramValue.length; i++){
				  coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);

			  }

			  currentFile = coeffGrFile;
			  original_variable_reader = new FileReader(new File (coeffGrFile));
			  original_buffered_reader = new BufferedReader(original_variable_reader);
			  valueLine = original_buffered_reader.readLine();
			  original_buffered_reader.close();
			  paramValue = valueLine.split(",");

			  for(int i = 0; i < paramValue.length; i++){
				  coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);

			  }


			}
			catch(FileNotFoundException e){
			  System.out.println("Original Variable File: "+currentFile+"\n"
			    +"Placed normally in: "+root_path_directory+"input/"+"\n"
			    +"Is not found");
			  e.printStackTrace();
			}
			catch(IOException e){
			  System.out.println("Cannot access to the file:"+currentFile+ "\n"
			      +"Placed in: "+root_path_directory+"input/");
			  e.printStackTrace();
			}

		}

	/**
	 * Appends one line per call, so timings from successive runs accumulate. The '.' separator is
	 * forced regardless of locale, and up to four decimals are kept.
	 */
	public static void writeStrategyTime(Double time){
		String data;
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
	    data = dft.format(time) + "\n";
	    try {
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);

			file.append(data);
			file.close();

		    } catch (IOException e) {
		      e.printStackTrace();
		    }


	}


}
