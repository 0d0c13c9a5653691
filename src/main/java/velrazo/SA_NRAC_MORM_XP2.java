package velrazo;

import DrasaVik.DatacenterSLOMORM;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

/* THIS CLASS IS DESIGNED TO RUN EXPERIENCE WITH ENERGY OPTIM */
public class SA_NRAC_MORM_XP2 extends Experience2_Factory{
	
	/** file name of the variable file which sets up the GA hyper parameters*/
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the first two comma-separated values of the GA parameter file; extra values overflow
	 * this array.
	 */
	public static double[] globalParam = new double[2];
		
	/** file name of the variable file which sets up the coefficients of the Ga objective function*/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of the Ga coefficient file, which holds at most six values.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	/** file name of the variable file which sets up the coefficients of the Gr objective function*/
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
		
	public SA_NRAC_MORM_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** Creates main() to run this example */
	public static void main(String[] args) {

		//%%%%%%%%%%%%%%%%%%%%%%%%
		// CREATING THE FACTORY SETUP
		ExperimentTemplate expTemplate = new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "MORM_XP2");
		int i = 0; // iterator
		
		
		//&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
		// GETTING THE ORIGINAL VARIABLES FROM FILE
		// MUST BE CALLED FIRST to enable rewriting the experimental setup file 
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
				
		
		//###################
		//SETTING EXPERIMENT
		// sets the different variables values to perform the required inspection test on the specified parameters
		experimentSetup(valuesVariable);
		
		
		// get profils
		allProfils(root_path_directory, original_file_name);
		
		// getting the hyper parameters from file
		try {
			// Passing false keeps the parameter file unchanged between launches.
			getGaParam(false);
			getcoeffObjFun();
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		

		
		
		
		// ####################
		// FILE MANAGEMENT
		// example import and results file names and folder
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		

		
		//Trial runs for that particular test condition for statistical analysis
		for (i = 0; i < 1; i++) {
			// Only a single trial runs here, and its results go to the "_0" result file.
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.

			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			//----------------------------------------------------
			// VM PROFILE DEFINITION
			SA_NRAC_MORM_XP2.createVmProfile();
			
			//----------------------------------------------------
			// NETWORK DEFINITION - First Run Only For File Initialisation in Networkproperties
			if (i==0) {
				// The topology is set up only on the first trial, and later trials reuse it.
				createNetworkTopology();
			}


			//----------------------------------------------------
			// RUNNING DATACENTER FOR ALL VARIOUS SETUP 
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			// Adding the Cloudlets required to the generated List of Files 
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// After creating VMs and Cloudlets, we Start the Simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			
			//Prints the Datacenter status into the file
			writeDatacenterStats(datacenter);


			}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
		
	}

	

		// Creates the Datacenter object for the simulation
		public static DatacenterSLO createDatacenter(String name, int run) {
			// Here are the steps needed to create a PowerDatacenter:
			// 1. We need to create a list to store one or more Machines
			List<Host> hostList = SA_NRAC_MORM_XP2.createHosts();
			


			// 5. Create a DatacenterCharacteristics object that stores the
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

			Random rng = new Random();
			// One failure probability per VM, uniform in [0, 0.15) and unseeded, so repeated runs
			// differ.
			float[] probabilityFailure = new float[SA_NRAC_MORM_XP2.vmlist.size()];
			for (int i =0 ; i < probabilityFailure.length; i++) {
				probabilityFailure[i]=(float) (rng.nextFloat()*0.15);
			}

			// 6. Finally we need to create a PowerDatacenter object.
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

			DatacenterSLOMORM datacenter = null;
			try {
				// The run index keeps the names and result files of separate trials distinct.
				datacenter = new DatacenterSLOMORM(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
				// should fill the VM characteristics with the ones relevant for the experiment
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
				datacenter.setFailureProb(probabilityFailure);
				// Replication runs last, after the VMs, profiles and failure probabilities have
				// all been supplied.
				datacenter.dataReplicationMORM(vmlist, filelist);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			// Construction or configuration failures are rethrown, so the caller skips the run.
			return datacenter;
		}

		
		
private static void getGaParam(boolean modify) throws FileNotFoundException {
	
	// Reads the GA hyper parameters from file and, if asked, writes them back shifted by 0.05
	
	
	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
	String sCurrentLine;
	BufferedReader original_buffered_reader;
	FileReader original_variable_reader;
	

	// opens the file
	try {
		original_variable_reader = new FileReader(new File(GaParamFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		String[] paramValue;
		
		// read the value of the original variables
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		// Only the first line is read; an empty file leaves globalParam as it is.
		paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			
		// Affects the original values of the variables
		for (int i=0 ; i < paramValue.length; i++ ) {
			globalParam[i] = Double.parseDouble(paramValue[i]);
		}

  		
  		} catch (FileNotFoundException e) {
  			
  			//file not found!! shows terminal error and cries a little
  			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	 		e.printStackTrace();
  		  				
  		} catch (IOException e) {
  		// cannot access to the file!!! terminal shouts at you
  		System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/" );
  		e.printStackTrace();
  		
  		}
	
	if (modify) {
		FileWriter paramModifier;
	      	try {
	      		
	      		// overwriting the parameter file with the shifted values
	      		paramModifier = new FileWriter(GaParamFile, false);
	      		// Writes the values read just now, shifted, e.g. 0.8,0.1 becomes 0.75,0.15.
	      		paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
	      		paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
				
			}
	}
}

private static void getcoeffObjFun() throws FileNotFoundException {
	
	// Reads the coefficients of the Ga and Gr objective functions from file
	
	
	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
	String currentFile = coeffGaFile;
	String sCurrentLine;
	BufferedReader original_buffered_reader;
	FileReader original_variable_reader;

	// opens the file
	try {
		original_variable_reader = new FileReader(new File(coeffGaFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		String[] objFunCoeff;
		
		// read the value of the original variables
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		objFunCoeff = sCurrentLine.split(",");
			
		// Affects the original values of the variables
		for (int i=0 ; i < objFunCoeff.length; i++ ) {
			coeffGaObjFun[i] = Double.parseDouble(objFunCoeff[i]);
		}

		// then the Gr coefficients
		currentFile = coeffGrFile;
		original_variable_reader = new FileReader(new File(coeffGrFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		
		// read the value of the original variables
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		objFunCoeff = sCurrentLine.split(",");
			
		// Affects the original values of the variables
		for (int i=0 ; i < objFunCoeff.length; i++ ) {
			coeffGrObjFun[i] = Double.parseDouble(objFunCoeff[i]);
		}

  		
  		} catch (FileNotFoundException e) {
  			
  			//file not found!! shows terminal error and cries a little
  			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	 		e.printStackTrace();
  		  				
  		} catch (IOException e) {
  		// cannot access to the file!!! terminal shouts at you
  		System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/" );
  		e.printStackTrace();
  		
  		}
}

}
