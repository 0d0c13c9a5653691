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
public class SA_NRAC_E2ARSCBVH_XP2 extends Experience4_Factory{
	/**
	 * Builds an experiment over the given root directory, source file name and strategy name.
	 * main() never calls it; it uses the static state set by ExperimentTemplate.
	 */
	public SA_NRAC_E2ARSCBVH_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	//Files and parameters required for the GLOBAL ANALYSIS
	public static String tempParamGaFile = "optiParam/param.csv"; 
	/**
	 * Filled from the first line of param.csv. More than two values overflow this array.
	 */
	public static double[] globalParam = new double[2]; 
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients from coeffGa.csv. Extra values overflow the array, and missing ones stay
	 * 0.0.
	 */
	public static double[] coeffGaObjFun = new double[6]; 
	// Files and parameters required for the GLOBAL REACTION
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six coefficients from coeffGr.csv, with the same length rule as coeffGaObjFun.
	 */
	public static double[] coeffGrObjFun = new double[6];  

	
	/**
	   * Main simulation sequence.
	   * @param args command line arguments (unused)
	   */
	  public static void main(String[] args) {
		// Sets the static root path, file name and strategy name. Every later step reads these, so
		// this call must come first.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "Very_High_XP2");		//path_directory, original_file_name, version
		int i=0; 
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		    try {
		    	// false leaves param.csv unchanged. true would rewrite it shifted by -0.05 and
		    	// +0.05.
		    	getGaParam(false);
		    	getcoeffObjFun();	
		    } catch (FileNotFoundException e) {	
		    	e.printStackTrace();
		    }
		    // **************************************************************************************
			System.out.println("Starting Exemple File Management");
			fileManagement();
			// The result file is tagged with the variable values before the simulation writes to
			// it.
			updateVersionResultFile(result_file, valuesVariable);
		  //*********************************
		  for (i=0 ; i< 1 ; i++) {
			  // Only index 0 runs. It becomes the suffix of the datacenter name and the result
			  // file.
			  simulation(i);
		  }				
	  }    
	  
	  /**
	   * One full CloudSim run. Exceptions are printed and swallowed.
	   */
	  public static void simulation(int i) {
		  try{
				System.out.println(i);
				// First step: Initialize the CloudSim package. It should be called
				// before creating any entities.
				int num_user = 1;   // number of grid users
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
					// The topology is built only on the first run.
					createNetworkTopology();
				}
				//Create Datacenter 
				DatacenterSLO datacenter = createDatacenter(strategyName, i); 
				// Cloudlets need the datacenter to exist before they can be queued.
				addingFutureCloudlets(clBroker, broker, datacenter);		
				
				// Four step: Starts the simulation
				CloudSim.startSimulation();
				
				// Final step: Stops the simulation
				CloudSim.stopSimulation();
				
				// Statistics are written once all events have finished.
				writeDatacenterStats(datacenter); 
				/*****************************************************************/
						//Setting memory
						clBroker = null;
						broker = null;			
						datacenter = null;
						// Clearing references lets the previous run's objects be collected. gc()
						// is only a request.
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

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		   
		// 3. We need to create a datacenter object.
		DatacenterE2ARSCorr datacenter = null;
		try {
			// The run suffix keeps names and result files distinct, e.g. run 0 writes
			// result_file_0.csv.
			datacenter = new DatacenterE2ARSCorr(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			datacenter.setBtlnckVal(0.1);
			double[] coeffObjFunSpea = new double[6];
			// The hard-coded weights are used, not the ones read from file. Entries 1 and 4 carry
			// weight 500000.
			coeffObjFunSpea[0] = 1;			
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);		
			// The globalParam array itself is passed; no copy is taken here.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);	
			// Times only the replication step: milliseconds divided by 1000 gives seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime = System.currentTimeMillis();
			double executionTime = (endTime-beginTime)/1000;
			writeStrategyTime(executionTime);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Returned only when fully set up; setup failures propagate to the caller.
		return datacenter;
	}
	

	/* ****************************************************************** *\
					 	__USER METHODS__
	\* ******************************************************************* */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// The first line is parsed as comma-separated doubles. An empty file leaves globalParam as
		// it is.
		String GaParamFile = root_path_directory+"input/" + tempParamGaFile;
		try(FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)){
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
		// Rewrites the file with the values shifted, e.g. 0.5,0.5 becomes 0.45,0.55.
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
	 * Reads the Ga file, then the Gr file. A missing Ga file skips the Gr read entirely.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		BufferedReader original_buffered_reader = null;
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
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
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		} finally {
			if (original_buffered_reader != null) {
				try {
					original_buffered_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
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
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// '.' keeps the output locale-independent.
		ds.setDecimalSeparator('.');
		// Rounds to four decimals, e.g. 0.123456 becomes "0.1235".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
	  String data = dft.format(time)+"\n";
	  try {
			// Append mode adds one timing line per call and keeps earlier ones.
			FileWriter file = new FileWriter(global_result_file+"_strat_time"+".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
  }
//End of class
}
