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
 * Provide sample management based on file importing.
 */
public class SA_NRAC_E2ARSCBVH_XP1 extends Experience2_Factory{
	/**
	 * Builds an experiment over the given root directory, source file name and strategy name.
	 * main() never calls it; it relies on the static state filled in by ExperimentTemplate
	 * instead.
	 */
	public SA_NRAC_E2ARSCBVH_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	//Files and parameters required for the GLOBAL ANALYSIS
	public static String tempParamGaFile = "optiParam/param.csv"; 
	/**
	 * Filled from the first line of param.csv. A line with more than two comma-separated values
	 * overflows this array and throws ArrayIndexOutOfBoundsException.
	 */
	public static double[] globalParam = new double[2]; 
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six objective coefficients read from coeffGa.csv. Values past the sixth overflow the array.
	 * A shorter line leaves the remaining entries at 0.0.
	 */
	public static double[] coeffGaObjFun = new double[6]; 
	// Files and parameters required for the GLOBAL REACTION
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six objective coefficients read from coeffGr.csv, with the same length limit as
	 * coeffGaObjFun.
	 */
	public static double[] coeffGrObjFun = new double[6];  

	
	/**
	   * Main simulation sequence.
	   * @param args command line arguments (unused)
	   */
	  public static void main(String[] args) {
		// Creating the template sets the static root_path_directory, original_file_name and
		// strategy name used below, so this must run before any of them is read.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "Very_High_XP1");		//path_directory, original_file_name, version
		int i=0; 
		// The variables file is read before the profiles and the parameter files, because
		// experimentSetup needs its values.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		    try {
		    	// Passing false reads the parameters without rewriting param.csv. Passing true
		    	// would shift the stored values by -0.05 and +0.05 on every run.
		    	getGaParam(false);
		    	getcoeffObjFun();	
		    } catch (FileNotFoundException e) {	
		    	e.printStackTrace();
		    }
		    // **************************************************************************************
			System.out.println("Starting Exemple File Management");
			fileManagement();
			// The result file is tagged with the variable values before any simulation writes rows
			// to it.
			updateVersionResultFile(result_file, valuesVariable);
		  //*********************************
		  for (i=0 ; i< 1 ; i++) {
			  // Runs only once (i = 0). The run index is added to the datacenter name and the
			  // result file name, e.g. "_0.csv".
			  simulation(i);
		  }				
	  }    
	  
	  /**
	   * Runs one full CloudSim simulation. Any exception is printed and swallowed, so a failed run
	   * does not stop the next index.
	   */
	  public static void simulation(int i) {
		  try{
				System.out.println(i);
				// First step: Initialize the CloudSim package. It should be called
				// before creating any entities.
				int num_user = 1;   // number of grid users
				// CloudSim.init must come before the broker, VMs and datacenter are created.
				// Entities built earlier would not be registered in this simulation.
				Calendar calendar = Calendar.getInstance();
				boolean trace_flag = false;  // mean trace events
	   
				// Initialize the CloudSim library
				CloudSim.init(num_user, calendar, trace_flag);
				//Create Broker	 
				DatacenterBrokerEO broker = createBroker("Final_Broker", i);
				//Setup file distributions
				CloudletFileBrokerEO clBroker = 
						setupDistributions(broker);
				// Create VM profile
				// Create Vms which will run in Datacenter
			 	createVmProfile();
				// Network Topology
				if (i==0) {
					// The topology is built only on the first run. Later runs reuse the topology
					// already loaded.
					createNetworkTopology();
				}
				//Create Datacenter 
				DatacenterSLO datacenter = createDatacenter(strategyName, i); 
				// Cloudlets are queued after the datacenter exists, because the broker needs it as
				// a target.
				addingFutureCloudlets(clBroker, broker, datacenter);		
				
				// Four step: Starts the simulation
				CloudSim.startSimulation();
				
				// Final step: Stops the simulation
				CloudSim.stopSimulation();
				
				// Statistics are read only after stopSimulation, once every event has been
				// processed.
				writeDatacenterStats(datacenter); 
				/*****************************************************************/
						//Setting memory
						clBroker = null;
						broker = null;			
						datacenter = null;
						// Dropping the references before gc() lets the heap be reclaimed between
						// runs. gc() is only a request to the JVM.
						Runtime.getRuntime().gc();
				/*****************************************************************/
			}
			catch(Exception e){
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}
	  }
	  

	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @return the datacenter
	 * 
	 * @pre $none
	 * @post $none
	 */
	public static DatacenterSLO createDatacenter(String name, int run){

		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store one or more Machines
		List<Host> hostList = createHosts();
		
		// 2. A Machine Characteristics object that stores the properties of a data center: architecture, OS, list of Machines, allocation policy: time- or space-shared, time zone and its price
		String arch = "x86";  	// system architecture
		String os = "Linux"; 	// operating system
		String vmm = "Xen"; 	//Virtual Machine Monitor
		double time_zone = 10.0;   // time zone - this is the time zone where this datacenter is located 
		double cost = 3.0;      // the cost of using processing in this data center
		double costPerMem = 0.05;  // the cost of using memory in this data center
		double costPerStorage = 0.001; // the cost of using storage in this data center
		double costPerBw = 0.0; // the cost of using bw in this data center 

		// The processing, memory, storage and bandwidth costs given here are the CloudSim base
		// rates. The SLO-specific costs are set on the datacenter separately.
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		   
		// 3. We need to create a datacenter object.
		DatacenterE2ARSCorr datacenter = null;
		try {
			// The run index makes both the entity name and the result file unique per run, e.g.
			// name "X" and run 0 give "X0" and result_file_0.csv.
			datacenter = new DatacenterE2ARSCorr(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			//Datacenter specific configuration
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);	
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
		    //Setting Vms
		    datacenter.sendVms(vmlist);
			// Setting Energy profiles
		    datacenter.sendEnergyProfils(ENERGY_PROFILS); 
		    datacenter.sendVmEnergyProfile(vmProfile);		    			
			// Setting Price profiles 
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Setting E2ARS part
			double[] coeffObjFunSpea = new double[6];
			// These hard-coded weights are what reach setCoeffObjFun. The coeffGaObjFun and
			// coeffGrObjFun values read from file are not passed here. Entries 1 and 4 weigh
			// 500000 times the others.
			coeffObjFunSpea[0] = 1;			
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);		
			// The array itself is passed, not a copy taken here, so later writes to globalParam
			// are visible to whatever keeps this reference.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);	
			datacenter.setBtlnckVal(0.1);
			// Only dataReplicationHS is timed, in wall-clock milliseconds. Dividing by 1000 gives
			// seconds, e.g. 2500 ms becomes 2.5.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime = System.currentTimeMillis();
			double executionTime = (endTime-beginTime)/1000;
			writeStrategyTime(executionTime);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	

	/* ****************************************************************** *\
					 	__USER METHODS__
	\* ******************************************************************* */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// Reads the first line of param.csv as comma-separated doubles. An empty file leaves
		// globalParam as it is. The reader is closed when the try block exits.
		String GaParamFile = root_path_directory+"input/" + tempParamGaFile;
		try (FileReader original_variable_reader = new FileReader(new File(GaParamFile))) {
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i=0 ; i<paramValue.length ; i++) {
				globalParam[i]= Double.parseDouble(paramValue[i]);
			}		
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		} 
		// Overwrites the file with the first value minus 0.05 and the second plus 0.05, e.g.
		// 0.5,0.5 becomes 0.45,0.55. If the read failed, it writes -0.05,0.05 from the zeroed
		// array.
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads coeffGa.csv, then coeffGr.csv. If the first file is missing, the second is never read
	 * and keeps its previous values. The error messages name the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String [] paramValue = original_buffered_reader.readLine().split(",");
			for (int i=0 ; i<paramValue.length ; i++) {
				coeffGaObjFun[i]= Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			for (int i=0 ; i<paramValue.length ; i++) {
				coeffGrObjFun[i]= Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		} 
	}
  
  // Writing strategy time pick execution time
  /**
   * Write the strategy time pick to measure the execution time of the replication strategy
   * 
   * @pre $none
   * @post $none
   */
  public static void writeStrategyTime(Double time) {
		// Forces '.' as the decimal separator so the CSV parses the same way under any locale.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Keeps at most four fractional digits, e.g. 1.234567 becomes "1.2346".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
	  String data = dft.format(time)+"\n";
	  try {
			// Opens the file in append mode, so each timing adds one line and earlier runs are
			// kept.
			FileWriter file = new FileWriter(global_result_file+"_strat_time"+".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
  }
//End of class
}
