package mivivo;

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
 *
 *
 * In this simulation, the file are submitted by the centralized broker.
 * After, the datacenter choice to replicate the file and the broker sent 
 * the cloudlet.
 * 
 */
public class SA_NRAC_Perf_P6_XP4 extends Experience4_Factory{



	public SA_NRAC_Perf_P6_XP4(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv; holds two values, so a line with more than two
	 * fields overflows this array.
	 */
	public static double[] globalParam  = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from coeffGa.csv; a line with more than six fields overflows this array.
	 */
	public static double[] coeffGaObjFun  = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Filled from coeffGr.csv; a line with more than six fields overflows this array.
	 */
	public static double[] coeffGrObjFun  = new double[6];



	////////////////////////// STATIC METHODS /////////////////////

	/**
	 * Creates main() to run this example This example has only one datacenter
	 * and one storage
	 */
	public static void main(String[] args) {
		// INITIALIZATION PART //
		// Get the variable
		@SuppressWarnings("unused")
		ExperimentTemplate exp = new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","Perf_P6_XP4");
		int i = 0;


		// Get the variable (We need a big part here)
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		// Set the experiments variables
		experimentSetup(valuesVariable);

		// Runs before the result files are set up, so the energy and price profiles exist before
		// any datacenter is created.
		allProfils(root_path_directory,original_file_name);

		//////////////////////////////////////
		try {
			// Must run before simulation, because createDatacenter passes globalParam to the
			// datacenter; with false the parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		

		System.out.println("Starting Exemple File Management");
		// To save the result
		fileManagement();
		// To don't overwrite any old result file
		// 	see ExperimentTemplate in setup package for further information
		updateVersionResultFile(result_file,valuesVariable);
		
		
		// The loop bound fixes this program to a single run, index 0; raising it also advances
		// nbExp in setupDistributions, and each run needs its own seed in allSeed.
		for(i=0;i< 1;i++){
			simulation(i);
		}


	}

	// First step: Initialize the CloudSim package. 
	//			It should be called before creating any entities.
	@SuppressWarnings("unused")
	public static void simulation(int i){
		try{
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// CloudSim.init has to come before any broker or datacenter is created, since those
			// entities register with the running simulation.
			CloudSim.init(num_user, calendar, trace_flag);

			// create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// create cloud VMs
			createVmProfile();
			
			// The network topology is built only on the first run and kept for any later runs.
			if (i == 0){// Just for the network link description // 
			createNetworkTopology();
			}
			
			// create Datacenters
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			// Adding future event in the system
			addingFutureCloudlets(clBroker,broker,datacenter);


			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over

			CloudSim.stopSimulation();

			// Statistics are written after stopSimulation so they cover the whole run.
			writeDatacenterStats(datacenter);

			// Clean the memory.
			broker = null;
			clBroker = null;
			datacenter = null;

			// Clearing the references and asking for a collection frees memory between runs inside
			// one process.
			Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}



	public static DatacenterSLO createDatacenter(String name, int run){ 

		// 5. Create Hosts with its id and list of PEs and add them to the list of machines
		List<Host> hostList = createHosts();

		// 6. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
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

		// 7. Finally, we need to create a Datacenter object.
		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// The datacenter name and its result file both carry the run index, so each run writes
			// its own CSV, for example result_file_0.csv for run 0.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 
					0.0, VM_PER_HOST, true, result_file +"_"+run+".csv");

			// Setup the Datacenter parameters to the static value
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE); 
			//Send VM list to DC
			datacenter.sendVms(vmlist);
			///////////////// SEND ENERGY PROFILS FOR DATA CENTER created with History class ///////////////
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			//////////////// SEND PRICE PROFILS FOR DATA CENTER created with History class ///////////////
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// set the parameters adaptive of the algorithms
			// Set the parameter of the system
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) (1.0/16.0));
			// These fixed coefficients are what the datacenter uses; the values read into
			// coeffGaObjFun and coeffGrObjFun are not passed in here.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1;
			coeffObjFunSpea[1] = 100000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 100000;
			coeffObjFunSpea[5] =1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			// Variable for measuring the strategy time
			double beginTime = System.currentTimeMillis();
			// Implement the first Data replication strategy
			datacenter.dataReplicationHS(vmlist,filelist);
			// Measure the strategy Time (in seconds)
			writeStrategyTime( (System.currentTimeMillis() - beginTime)/1000.0);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	/**
	 * Get the Parameter for the GA
	 * @throws FileNotFoundException 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;
		 // Get the file of original variables
		try {
			  @SuppressWarnings("resource")
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			  BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			  // Only the first line is read; an empty file leaves globalParam as it is.
			  String paramValueLine = original_buffered_reader.readLine();
			  String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			  original_buffered_reader.close();
			  for (int i=0;i< paramValue.length;i++){
				  globalParam[i] = Double.parseDouble(paramValue[i]);
			  }
			} catch (FileNotFoundException ex) {
			  System.out.println(
					  "Original Variable File: " + GaParamFile + 
					  "\nPlaced normally in: " +  root_path_directory+ "input/"+
					  "\nIs not found"
					  );
			  ex.printStackTrace();
			} catch (IOException ex) {
			  System.out.println(
					  "Cannot access to the file:" + GaParamFile + 
					  "\nPlaced in: " + root_path_directory + "input/" 
					  );
			  ex.printStackTrace();
			}
			// With modify true the file is overwritten with the first value lowered by 0.05 and
			// the second raised by 0.05, for example 0.5,0.3 becomes 0.45,0.35; the values in
			// memory stay unchanged.
			if(modify == true){
		 // Modification of the file that contains the parameters.
			try {
			  FileWriter paramModifier = new FileWriter(GaParamFile,false);
			  paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
			  paramModifier.close(); 
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			}
		}
	
	/**
	 * Get the coefficients of the objective functions
	 * @throws FileNotFoundException 
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		 // Get the file of original variables
		try {
			  @SuppressWarnings("resource")
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			  BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			  String[] paramValue = original_buffered_reader.readLine().split(",");
			  original_buffered_reader.close();
			  for (int i=0;i< paramValue.length;i++){
				  coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			  }
			  // The second file is read only if the first succeeded; error messages name the file
			  // that failed.
			  currentFile = coeffGrFile;
			  original_variable_reader = new FileReader(new File(coeffGrFile));
			  original_buffered_reader = new BufferedReader(original_variable_reader);
			  paramValue = original_buffered_reader.readLine().split(",");
			  original_buffered_reader.close();
			  for (int i=0;i< paramValue.length;i++){
				  coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			  }
			} catch (FileNotFoundException ex) {
			  System.out.println(
					  "Original Variable File: " + currentFile + 
					  "\nPlaced normally in: " +  root_path_directory+ "input/"+
					  "\nIs not found"
					  );
			  ex.printStackTrace();
			} catch (IOException ex) {
			  System.out.println(
					  "Cannot access to the file:" + currentFile + 
					  "\nPlaced in: " + root_path_directory + "input/" 
					  );
			  ex.printStackTrace();
			}
		}
	
	/**
	 * Method to write the strategy time in one specific file
	 * For each run
	 * @param time
	 */
	public  static void writeStrategyTime(Double time){
		  DecimalFormatSymbols ds = new DecimalFormatSymbols();
		  // The dot separator is forced so the CSV does not depend on the default locale, which
		  // may use a comma.
		  ds.setDecimalSeparator('.');
		  DecimalFormat dft = new DecimalFormat("####.####",ds);

		  String data = dft.format(time)+"\n";
		  try {
			  // To append the data to the end of the filename
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv",true);
			file.append(data);
			file.close();
			} catch (IOException e) {
			e.printStackTrace();
		  }
	}
}
