/*
 * Runs one simulated experiment whose datacenter is configured for 500 SPEA2 iterations. main
 * prepares shared static state inherited from Experience2_Factory, loads two parameters and two
 * six-value coefficient lists from CSV files under input/optiParam, then calls simulation for run
 * 0. Each simulation initialises CloudSim and builds the broker, cloudlet distributions, VM
 * profiles and, on the first run only, the network topology. It then creates the datacenter,
 * queues cloudlets, runs the simulation and writes datacenter statistics. createDatacenter
 * configures costs and profiles and times the replication step, appending that duration to a
 * strategy time CSV.
 */
package talbenor;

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

public class SA_NRAC_Perf500_XP2 extends Experience2_Factory {

	 /**
	  * Only passes its arguments to the Experience2_Factory constructor; main never creates an
	  * instance.
	  */
	 public SA_NRAC_Perf500_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	 
	 /**
	  * Resolved under root_path_directory plus "input/"; getGaParam reads its first line and, when
	  * asked, rewrites it.
	  */
	 public static String tempParamGaFile = "optiParam/param.csv";
	 /**
	  * Holds the two values read by getGaParam and stays 0.0 until then; createDatacenter hands
	  * this same array to the datacenter, so it must be loaded first.
	  */
	 public static double [] globalParam = new double [2];
	 
	 public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	 /**
	  * Filled from the first line of coeffGa.csv; slots the line does not reach stay 0.0, so a
	  * four-value line leaves indices 4 and 5 at zero.
	  */
	 public static double [] coeffGaObjFun = new double [6];
	 public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	 /**
	  * Filled the same way from coeffGr.csv, after the GA values.
	  */
	 public static double [] coeffGrObjFun = new double [6];
	 

	public static void main(String[] args) {
		// The instance is not kept; the calls below read inherited static fields such as
		// root_path_directory, original_file_name and result_file.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "E2ARS500_XP2");
		int i = 0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
	    allProfils(root_path_directory, original_file_name);
	    try {
	      // Passing false reads param.csv without rewriting it. Both loaders print a message and
	      // leave their arrays as they are when a file is missing.
	      getGaParam(false);
	      getcoeffObjFun();
	    } catch (FileNotFoundException e1) {
	      e1.printStackTrace();
	    }
	    
	    System.out.println("Starting Exemple File Management");
	    fileManagement();
	    updateVersionResultFile(result_file, valuesVariable);
	    // The bound of 1 runs only run 0, which is also the only run that builds the network
	    // topology.
	    for (i = 0; i < 1; i++){
	      simulation(i);
	    }

	    
	  }

	  /**
	   * The run number i goes to createBroker and createDatacenter and decides whether the
	   * topology is built.
	   */
	  public static void simulation(int i) {
	    try {
	    	System.out.println(i);
	    	
	      int num_user = 1;
	      Calendar calendar = Calendar.getInstance();
	      boolean trace_flag = false;
	      // CloudSim.init must come before the broker and datacenter are created, because they
	      // register as simulation entities; one user, event tracing off.
	      CloudSim.init(num_user, calendar, trace_flag);
	      DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	      CloudletFileBrokerEO clBroker = setupDistributions(broker);
	      createVmProfile();
	      
	      // Later runs skip this and keep whatever the first run set up.
	      if (i == 0)
	    	  createNetworkTopology();

	      DatacenterSLO datacenter = createDatacenter(strategyName, i);

	      // Needs the datacenter already built, and must precede startSimulation for the queued
	      // cloudlets to take part in the run.
	      addingFutureCloudlets(clBroker, broker, datacenter);
	      CloudSim.startSimulation();
	      CloudSim.stopSimulation();
	      // Written only after stopSimulation, so the statistics cover the whole run.
	      writeDatacenterStats(datacenter);
	      
	      // Dropping the references and requesting a collection lets the previous run's objects be
	      // freed before another run could start.
	      broker = null;
	      clBroker = null;
	      datacenter = null;
	      Runtime.getRuntime().gc();
	    } catch (Exception e) {
	      e.printStackTrace();
	      Log.printLine("Unwanted errors happen");
	    }
	  }

	  /**
	   * Returns the concrete DatacenterSLOSpea2FFNoBN typed as DatacenterSLO, already configured
	   * and with its replication step done.
	   */
	  public static DatacenterSLO createDatacenter(String name, int run) {

	    List<Host> hostList = createHosts();
	    String arch = "x86";
	    String os = "Linux";
	    String vmm = "Xen";
	    double time_zone = 10.0;
	    double cost = 3.0; 
	    double costPerMem = 0.05;
	    double costPerStorage = 0.001;
	    double costPerBw = 0.0;

	    DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	        arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage,
	        costPerBw);

	    DatacenterSLOSpea2FFNoBN datacenter = null;
	    try {
	      // The datacenter is named after the strategy plus the run number and writes to
	      // result_file_<run>.csv. Construction or configuration failures are rethrown, so the
	      // caller skips the run.
	      datacenter = new DatacenterSLOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimpleHet(
	          hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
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
	      // Receives the globalParam array filled in main, so getGaParam must have run before
	      // this.
	      datacenter.setTempParamModif(globalParam);
	      datacenter.setSPEA2Iteration(500);
	      // Values handed to setPropECpower (0.5) and setFFNoBnProp (0.0625, one sixteenth).
	      datacenter.setPropECpower(0.5f);
	      datacenter.setFFNoBnProp(0.0625f);
	      // Wall-clock time around dataReplicationHS only; 2500 ms elapsed becomes 2.5 seconds in
	      // the time file.
	      double beginTime = System.currentTimeMillis();
	      datacenter.dataReplicationHS(vmlist, filelist);
	      writeStrategyTime((System.currentTimeMillis() - beginTime)/ 1000.0);
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw new RuntimeException(e);
	    }

	    return datacenter;
	  }
	  
	  /**
	   * Loads the first line of input/optiParam/param.csv into globalParam. The line must hold at
	   * most two comma-separated numbers, since a third overflows the array. An empty file leaves
	   * globalParam as it is.
	   */
	  private static void getGaParam(boolean modify) throws FileNotFoundException{
		    String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		    String current_line;
		    String [] paramValue;

		    try {
		      FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		      BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

		        /* Reading the original parameters */
		        current_line = original_buffered_reader.readLine();
		        original_buffered_reader.close();
		        // A null first line gives no values, which is the empty-file case.
		        paramValue = current_line == null ? new String[0] : current_line.split(",");

		        // Values fill indices in file order, so "0.3,0.7" sets globalParam[0] to 0.3 and
		        // globalParam[1] to 0.7.
		        for (int i = 0; i < paramValue.length; i++){		         
		          globalParam[i] = Double.parseDouble(paramValue[i]);         
		        }
		        	      

		    } catch (FileNotFoundException e) {

		    	System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " +
		              root_path_directory + "input/" + "\nIs not found");
		    	e.printStackTrace();

		    } catch (IOException e) {

		    	System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " +
		              root_path_directory + "input/");
		    	e.printStackTrace();
		    }
		    // Runs even when the read failed, writing whatever globalParam holds. The file is
		    // replaced by the first value lowered and the second raised by 0.05, e.g. 0.5,0.5
		    // becomes about 0.45,0.55, with Double.toString showing any double rounding.
		    if (modify){
		    	try {
		    		  FileWriter paramModifier = new FileWriter(GaParamFile, false);
					  paramModifier.append( Double.toString(globalParam[0] - 0.05)+ "," +
					                            		  Double.toString(globalParam[1] + 0.05));
					  paramModifier.close();	
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
	  
	  /**
	   * Fills the six GA and six GR objective coefficients from the first line of each file. More
	   * than six values overflow the array. The error messages name the file that failed.
	   */
	  private static void getcoeffObjFun() throws FileNotFoundException{
		    String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		    String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		    // Tracks the file being read so the catch blocks name the GA or GR file.
		    String currentFile = coeffGaFile;
		    String current_line;
		    String [] paramValue;

		    try {
		      FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		      BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

		        /* Reading the original parameters */
		        current_line = original_buffered_reader.readLine();
		        original_buffered_reader.close();
		        paramValue = current_line.split(",");

		        for (int i = 0; i < paramValue.length; i++){		         
		        	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);         
		        }
		        
		        // Switched before opening coeffGr.csv; if that open fails, the GA coefficients are
		        // already stored and the message names the GR file.
		        currentFile = coeffGrFile;
		        original_variable_reader = new FileReader(new File(coeffGrFile));
			    original_buffered_reader = new BufferedReader(original_variable_reader);

			    /* Reading the original parameters */
			    current_line = original_buffered_reader.readLine();
			    original_buffered_reader.close();
			    paramValue = current_line.split(",");

			    for (int i = 0; i < paramValue.length; i++){		         
			      coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);         
			    }	        
			    
		    } catch (FileNotFoundException e) {

		      System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " +
		              root_path_directory + "input/" + "\nIs not found");
		      e.printStackTrace();

		    } catch (IOException e) {

		      System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " +
		              root_path_directory + "input/");
		      e.printStackTrace();
		     }
		}
	  
	  /**
	   * Definition of a method that write the time of the strategy
	   * 
	   * @param time = time of the strategy
	   * 
	   */
	  public static void writeStrategyTime(Double time) {
	  // A '.' separator keeps the CSV independent of the default locale.
	  DecimalFormatSymbols ds = new DecimalFormatSymbols();
	  ds.setDecimalSeparator('.');
	  // Up to four fraction digits with no trailing zeros and no forced integer digit: 12.345678
	  // prints as 12.3457, 2.5 as 2.5 and 0.5 as .5.
	  DecimalFormat dft = new DecimalFormat("####.####", ds);
	  
	  String data = dft.format(time) + "\n";
	  
	  try {
	      
	    // Append mode, so every timed run adds one line and earlier lines stay.
	    FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
	    file.append(data);
	    file.close();
	    
	  } catch (IOException e) {
	    e.printStackTrace();
	    
	  }
	 
	   
	  }

}
