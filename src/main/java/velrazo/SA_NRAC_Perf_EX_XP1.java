/*
 * Runs one simulated experiment from start to finish. First, main loads the experiment variables
 * and profiles and reads numeric parameters from CSV files under the input directory into static
 * arrays. It then prepares the result files and calls simulation once. Each simulation starts
 * CloudSim, builds the broker, file distributions, VM profile, topology and datacenter, queues the
 * cloudlets, and runs the event loop before writing statistics. createDatacenter sets the cost
 * model and fixed objective weights, passes in globalParam as filled by main, then times
 * dataReplicationHS and appends the seconds through writeStrategyTime.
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

/**
 * Works on static state inherited from Experience2_Factory, such as paths, result file names, VM
 * and file lists and cost constants. The constructor only forwards to the parent, and main never
 * creates an instance.
 */
public class SA_NRAC_Perf_EX_XP1 extends Experience2_Factory{
	 
	public SA_NRAC_Perf_EX_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	
	/**
	 * Path relative to root_path_directory + "input/" of the one-line CSV read by getGaParam.
	 * globalParam has two slots, so that line may hold at most two numbers, and any slot not read
	 * stays at zero.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";	public static double[] globalParam = new double[2];
	/**
	 * Six-slot array filled from the first line of coeffGa.csv by getcoeffObjFun. A shorter line
	 * leaves the trailing slots at zero.
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";	public static double[] coeffGaObjFun = new double[6];
	/**
	 * Filled the same way from coeffGr.csv, after coeffGa.csv has been read successfully.
	 */
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";	public static double[] coeffGrObjFun = new double[6];
	 
	  public static void main(String[] args) {
		  // The new instance is discarded. The steps below read only static fields, such as
		  // root_path_directory, original_file_name and result_file.
		  new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "E2ARSEX_XP1");
	      int i = 0;
	      String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
	      
	      // The variables loaded above are passed straight in, so getOriginalVariables must run
	      // first.
	      experimentSetup(valuesVariable);
	      allProfils(root_path_directory, original_file_name); 
	      try {
			// Passing false leaves param.csv untouched. Passing true would rewrite it with shifted
			// values after reading.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	      
	      System.out.println("Starting Exemple File Management");
	      fileManagement();
	      updateVersionResultFile(result_file, valuesVariable);
	      // A bound of 1 means a single run with i = 0, so the topology branch inside simulation
	      // executes.
	      for(i = 0; i < 1; i++) //number of simulations
	      {
	          
	          simulation(i); 
	        
	      }
	 
	  
	}

	public static void simulation(int i) {
		try {
		
			System.out.println(i);
			int num_user = 1; 
	 	    Calendar calendar = Calendar.getInstance();
	 	    boolean trace_flag = false;     
	 	    // Must come before any broker or datacenter is built, because CloudSim entities
	 	    // register with the simulation when they are constructed.
	 	    CloudSim.init(num_user, calendar, trace_flag);
	 	    DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	 	    CloudletFileBrokerEO clBroker = setupDistributions(broker);
	 	   
	 	   
	 	    // Runs before createDatacenter, which hands vmProfile to the datacenter.
	 	    createVmProfile();	
	 	    
	 	    
	 	    // Only the first run builds the topology; runs with a higher index skip this step.
	 	    if(i == 0) createNetworkTopology();
	 	    
	 	    // On a configuration failure this throws a RuntimeException, which the catch below
	 	    // turns into a skipped run.
	 	    DatacenterSLO datacenter = createDatacenter(strategyName, i);
	 	    
		
	 	    // Takes the datacenter built above as an argument, so it has to come after
	 	    // createDatacenter.
	 	    addingFutureCloudlets(clBroker, broker, datacenter);
	
	 	    // The event loop runs here. Statistics are written only after stopSimulation, so they
	 	    // cover the whole run.
	 	    CloudSim.startSimulation();

	 	    CloudSim.stopSimulation();
	 	    writeDatacenterStats(datacenter);
			// Clearing the references before the gc hint lets this run's objects be reclaimed
			// before another run builds new ones.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();		
		}catch (Exception e) {
            e.printStackTrace();
	 	    Log.printLine("Unwanted errors happen");
		 }
	}

	
	
	/**
	 * Builds the datacenter, applies the SLO cost model and runs replica placement once, timing
	 * it. Construction or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
      	
	// Create the list of hosts of the datacenter
	List<Host> hostList = createHosts();
	
	// Create a DatacenterCharacteristics object that stores the
	// properties of a data center: architecture, OS, list of
	// Machines, time zone and its price (G$/Pe time unit).
	String arch = "x86";      // system architecture
	String os = "Linux";          // operating system
	// Virtual machine monitor name recorded in the characteristics.
	String vmm = "Xen";
	double time_zone = 10.0;         // time zone this resource located
	double cost = 3.0;              // the cost of using processing in this resource
	double costPerMem = 0.05;		// the cost of using memory in this resource
	double costPerStorage = 0.001;	// the cost of using storage in this resource
	// Bandwidth is free in the characteristics; bandwidth charges come in through the SLO setters
	// further down.
	double costPerBw = 0.0;			// the cost of using bw in this resource
	
	DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	                arch, os, vmm, hostList, time_zone, cost, costPerMem,
	                costPerStorage, costPerBw);
	// Finally, create the datacenter object.
	DatacenterSLOSpea2FFNoBN datacenter= null;
	try {
		// The entity name is the strategy name plus the run index. For example, name "S" with run
		// 0 gives "S0" and writes results to result_file + "_0.csv". The allocation policy and the
		// characteristics share the same hostList.
		datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
		//set SLO values
		datacenter.setResponseTimeSLO(RESP_TIME_SLO);
		datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
		datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
		datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
		datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
		datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
		datacenter.setExecutionCost(EXEC_COST);
		datacenter.setRevenue(REVENUE);
		
		// VMs and profiles are handed over before placement. The same vmProfile serves both the
		// energy view and the price view.
		datacenter.sendVms(vmlist);
		datacenter.sendEnergyProfils(ENERGY_PROFILS);
		datacenter.sendVmEnergyProfile(vmProfile);
		datacenter.sendPriceProfils(PRICE_PROFILS);
		datacenter.sendVmPriceProfile(vmProfile);
		// Fixed weights, independent of the coefficient files: slots 1 and 4 hold 500000 and the
		// other four hold 1.
		double[] coeffObjFunSpea = new double[6];
		coeffObjFunSpea[0] = 1;
    	coeffObjFunSpea[1] = 500000;
    	coeffObjFunSpea[2] = 1;
    	coeffObjFunSpea[3] = 1;
    	coeffObjFunSpea[4] = 500000;
    	coeffObjFunSpea[5] = 1;
		datacenter.setCoeffObjFun(coeffObjFunSpea);
		// Passes the array that getGaParam filled in main, so param.csv has already been read by
		// the time this runs.
		datacenter.setTempParamModif(globalParam);
		datacenter.setPropECpower(1);
		datacenter.setFFNoBnProp((float) 0.0625);
		// The timing covers only dataReplicationHS. For example, 2345 ms elapsed is written as
		// 2.345 seconds.
		double beginTime = System.currentTimeMillis();
		datacenter.dataReplicationHS(vmlist, filelist);
		writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000.0); 
		
	} catch (Exception e) {
		e.printStackTrace();
		// Rethrown unchecked, so a half-configured datacenter is never returned to the caller.
		throw new RuntimeException(e);
	}


	
	return datacenter;
	}
	 
	
	
	
	/**
	 * Reads the first line of param.csv into globalParam. A missing file is reported and
	 * swallowed, leaving globalParam at zeros; an empty file leaves globalParam as it is.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		String[] paramValue;
		  try 
		  {
			  	FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			  	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			  	String paramValueLine = original_buffered_reader.readLine();
			  	paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			  	original_buffered_reader.close();
			  	// Values fill the slots in order: "0.5,0.3" sets globalParam[0] to 0.5 and
			  	// globalParam[1] to 0.3.
			  	for(int i = 0; i < paramValue.length; i++){
			  		globalParam[i] = Double.parseDouble(paramValue[i]);
			  	}
		  } 
		  catch (FileNotFoundException fnfe) 
		  {  System.out.println("Original Variable File: " + GaParamFile + "\n"
		          + "Placed normally in: " + root_path_directory + "input/" + "\nIs not found");
		      fnfe.printStackTrace();
		  } 
		  catch (IOException e) 
		  {System.out.println("Cannot access to the file:" +GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
		      e.printStackTrace();
		  }	
		  // Rewrites the file from the in-memory values, first minus 0.05 and second plus 0.05.
		  // For example, 0.5,0.3 becomes about 0.45,0.35. If the read failed, the zeros give
		  // -0.05,0.05.
		  if(modify){
			  try{
				  // false truncates the file, so only the new pair remains.
				  FileWriter paramModifier= new FileWriter(GaParamFile, false);	
				  paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				  paramModifier.close();
			  }catch (IOException e) {
				  e.printStackTrace();
			  }
		  }
	}
	
	/**
	 * Reads the first line of each coefficient file into its six-slot array. If the first file is
	 * missing the second is never read; error messages report the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		String[] paramValue;
		  try 
		  {
		    FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    // Only the first line is read. It must exist and hold at most six comma-separated
		    // numbers.
		    paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for(int i = 0; i < paramValue.length; i++){
		    		  		coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		  	}
		    currentFile = coeffGrFile;
		    original_variable_reader = new FileReader(new File(coeffGrFile));
		    original_buffered_reader = new BufferedReader(original_variable_reader);
		    paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for(int i = 0; i < paramValue.length; i++){
			  		coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			  	}
		  } 
		  catch (FileNotFoundException fnfe) 
		  {  System.out.println("Original Variable File: " + currentFile + "\n"
		          + "Placed normally in: " + root_path_directory + "input/" + "\nIs not found");
		      fnfe.printStackTrace();
		  } 
		  catch (IOException e) 
		  {System.out.println("Cannot access to the file:" +currentFile + "\nPlaced in: " + root_path_directory + "input/");
		      e.printStackTrace();
		  }	
	}

	/**
	 * Appends one line per call to global_result_file + "_strat_time.csv" and keeps earlier lines.
	 * The format uses up to four decimals with '.' whatever the default locale, so 2.3456789
	 * becomes "2.3457" and 12.5 stays "12.5".
	 */
	public static void writeStrategyTime(Double time){
	    DecimalFormatSymbols ds= new DecimalFormatSymbols();
	    ds.setDecimalSeparator('.');
	    final DecimalFormat dft = new DecimalFormat("####.####",ds);
	    String data = dft.format(time) + "\n";
	    
	    FileWriter file;
	    try {
	        file = new FileWriter(global_result_file+"_strat_time.csv",true);
	        file.append(data);
	        file.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
}
