package mivivo;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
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


public class SA_NRAC_Perf_P1_XP2 extends Experience2_Factory {
	public SA_NRAC_Perf_P1_XP2(String root_path_directory, String original_file_name,
			String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	
	public static void main(String[] args) {
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/", 
				"Var_XP_2", 
				"Perf_P1_XP2"
			    );
		
		//Getering the values in the experiment file
		String[] valuesVariable = getOriginalVariables(
				root_path_directory, 
				original_file_name);
		
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		
		try {
			// false leaves the parameter file unchanged between launches.
			getGaParam(false);
			getcoeffObjFun();
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		fileManagement();
		//Adding a version number to the result file name
		updateVersionResultFile(result_file, valuesVariable);
		//Launch the simulation as as much as we have run time.
		int i=0;
		// Only one run is performed; raising the bound repeats simulation with a new run index.
		for(i = 0; i < 1; i++)
		{
			simulation(i);
		}
	}

	public static void  simulation(int i){	
		try {
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // trace events
			// CloudSim must be initialised before any broker or datacenter entity is created, so
			// this call comes first in each run.
			CloudSim.init(num_user, calendar, trace_flag);

			
			
			//First step: Create the Datacenter Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			//Create the VM Profile
			createVmProfile();
			
			// The network topology is built only on the first run and reused by later runs.
			if(i == 0){
			//Init the network and the availability of a storage node.
			createNetworkTopology();
			}
			//Instantiate the datacenter
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			//Send the future cloudlets into the datacenter
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// startSimulation returns after all events are processed; stats are written only after
			// stopSimulation.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			// Dropping references before gc lets the next run start without the previous run's
			// entities still reachable from here.
			broker = 		  	null;
			clBroker = 			null;
			datacenter =		null;
				
			
		 	Runtime.getRuntime().gc();
			
		
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static DatacenterSLO createDatacenter(String name, int run) {

		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = createHosts();

		// 2. A Machine Characteristics object that stores the
		// properties of a data center: architecture, OS, list of Machines
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource located
		double cost = 3.0; // the cost of using processing in this resource
		double costPerMem = 0.05; // the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this
										// resource
		double costPerBw = 0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 3. Finally, we need to create the datacenter object.
		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// Each run writes to its own file, e.g. run 0 writes result_file + "_0.csv", and the
			// datacenter name gets the run index appended.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics,
					new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");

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
			
			// Coefficients of the objective function
			double[] coeffObjFunSpea = new double[6];
			// These fixed coefficients are what the datacenter uses; the values loaded into
			// coeffGaObjFun and coeffGrObjFun are not passed here.
			coeffObjFunSpea[0] = 1.0;
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
		
		// globalParam must already be loaded by getGaParam, since main calls it before any
		// simulation.
		datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 0.001);

			// 4. Run the replication strategy and record its duration
			double beginTime = System.currentTimeMillis();

				// The replication step runs inside construction, so its wall-clock time is
				// measured before the simulation starts.
				datacenter.dataReplicationHS(vmlist, filelist);
				
			// Elapsed milliseconds divided by 1000 gives seconds, e.g. 2500 ms is written as 2.5.
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);		
			} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
 
	/**
	 * Reads the first line of the parameter CSV into globalParam; only two values fit, so a third
	 * field overflows the array. With modify true it rewrites the file with the first value
	 * lowered by 0.05 and the second raised by 0.05, e.g. "0.6,0.4" becomes "0.55,0.45", so each
	 * run sees shifted parameters.
	 */
	private static void getGaParam(boolean modify) throws java.io.FileNotFoundException{
		String GaParamFile = root_path_directory+"input/" + tempParamGaFile;
		 try {
			 // Getting our current original file into a file input stream
			 FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			 // Getting our current original file into a buffered input stream
			 BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			 String[] paramValue;
			 // An empty file leaves globalParam as it is.
			 String paramValueLine = original_buffered_reader.readLine();
			 paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			 original_buffered_reader.close();
			 for( int i = 0; i < paramValue.length; i++){
				 globalParam[i] = Double.parseDouble(paramValue[i]);
			 }
		 } catch(java.io.FileNotFoundException e) {
			 System.out.println("Original Variable File: " + GaParamFile +"\nPlaced normally in: "+root_path_directory+"input/" + "\nIs not found");
			 e.printStackTrace();
		 } catch (java.io.IOException e) {
			 System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: "+root_path_directory+"input/" );
			 e.printStackTrace();
		 }
		 // The rewrite runs even when reading failed, in which case it writes values derived from
		 // whatever globalParam already held (zeros on a first load).
		 if(modify) {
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
	 * Fills coeffGaObjFun and coeffGrObjFun from one line each; at most six comma-separated values
	 * fit per file. Error messages name the file that failed.
	 */
	private static void getcoeffObjFun() throws java.io.FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		 try {
			 // Getting our current original file into a file input stream
			 FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			 // Getting our current original file into a buffered input stream
			 BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			 String[] paramValue;
			 paramValue = original_buffered_reader.readLine().split(",");
			 original_buffered_reader.close();
			 for( int i = 0; i < paramValue.length; i++){
				 coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			 }
			 // The first reader is closed before the second one is opened.
			 currentFile = coeffGrFile;
			 original_variable_reader = new FileReader(new File(coeffGrFile));
			 original_buffered_reader = new BufferedReader(original_variable_reader);
			 paramValue = original_buffered_reader.readLine().split(",");
			 original_buffered_reader.close();
			 for( int i = 0; i < paramValue.length; i++){
				 coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			 }

		 } catch(java.io.FileNotFoundException e) {
			 System.out.println("Original Variable File: " + currentFile +"\nPlaced normally in: "+root_path_directory+"input/" + "\nIs not found");
			 e.printStackTrace();
		 } catch (java.io.IOException e) {
			 System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: "+root_path_directory+"input/" );
			 e.printStackTrace();
		 }
	}


	public static void writeStrategyTime(Double time) {
		// Forcing '.' as decimal separator keeps the CSV readable regardless of the default
		// locale, e.g. 12.3456 instead of 12,3456.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time)+ "\n";
		try {

			// Opened in append mode, so each run adds one line to the shared timing file.
			FileWriter file = new FileWriter(global_result_file
					+ "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
