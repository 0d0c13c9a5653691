/*
 * Runs one simulated data-replica placement experiment in CloudSim. main loads the experiment
 * variables and profiles, and fills the static arrays from CSV files under input/optiParam. It
 * then prepares the result files and calls simulation once per run index. simulation initialises
 * CloudSim, builds the broker, VM profiles, topology and a DatacenterSLOSpea2FFNoBN through
 * createDatacenter, queues cloudlets, runs the event loop and writes statistics. createDatacenter
 * configures costs, profiles and objective coefficients, then times the placement and appends that
 * time through writeStrategyTime. The static arrays are shared state, so the loaders must run
 * before any simulation.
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
 * This class is used to conduct an experiment with a prototype of input value
 * 
 *
 */

public class SA_NRAC_Perf_LT_XP1 extends Experience2_Factory {

	/**
	 * Only forwards the three settings to Experience2_Factory; main never builds an instance and
	 * works through static methods and fields instead.
	 */
	public SA_NRAC_Perf_LT_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Relative to root_path_directory + "input/"; the first line of this file fills the two slots
	 * of globalParam.
	 */
	public static String tempParamGaFile			= "optiParam/param.csv";
	public static double[] globalParam				= new double[2];
	public static String tempCoeffGaFile			= "optiParam/coeffGa.csv";
	/**
	 * Six slots filled by getcoeffObjFun from the first line of coeffGa.csv; coeffGrObjFun below
	 * is filled the same way from coeffGr.csv.
	 */
	public static double[] coeffGaObjFun			= new double[6];
	public static String tempCoeffGrFile			= "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun			= new double[6];

	
	public static void main(String[] args) {
		
		// The constructed object is not stored; the steps below read the inherited static fields
		// root_path_directory, original_file_name and result_file.
		new ExperimentTemplate( System.getProperty("user.dir")+"/experience/", 
									"Var_XP_1",
									"E2ARSLT_XP1");
		
		int i = 0;
		String[] valuesVariable;
		
		// The same values later go to updateVersionResultFile, so the result file is tagged with
		// the settings that built the setup.
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		// Creating all the experiment setup
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);		
		// With false, param.csv is read but not rewritten. Both loaders catch their own file
		// errors and only print them, so a missing file leaves its array at 0.0. An empty
		// coefficient file throws NullPointerException out of main.
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {e1.printStackTrace();}

		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		// A single pass with index 0, so the topology is built and every per-run name ends in 0.
		for (i = 0; i < 1; i++) {
			simulation(i);
		}
	}
	
	/* ------------------------------------------------------------
	 * 
	 * 		General Methods For Experiences
	 * 		
	 * ------------------------------------------------------------
	 */
	
	public static void simulation(int i){
		// Any exception in the run is printed and swallowed, so main's loop continues with the
		// next index.
		try {

			System.out.println(i);

			//First step: Initialize the CloudSim package. It should be called
			//before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Must come before createDatacenter, which hands vmProfile to the datacenter as both
			// energy and price profile.
			createVmProfile();

			// The topology is built only on the first run and reused for any later index.
			if (i==0) {
				createNetworkTopology();
			}

			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// Needs the finished datacenter, and cloudlets must be queued before startSimulation
			// processes events.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// startSimulation returns once its events are processed, so the statistics below see
			// the whole run.
			CloudSim.stopSimulation();

			//Final step: Write results when simulation is over
			writeDatacenterStats(datacenter);

			// Dropping the references lets the previous run's objects be collected before the next
			// run; the gc call is only a request to the JVM.
			broker = null;
			clBroker = null;
			datacenter = null;

			Runtime.getRuntime().gc();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	/**
	 * Creates the datacenter, configures its costs and profiles and runs the replica placement
	 */
	public static DatacenterSLO createDatacenter(String name, int run){

		// Create a list to store our machines
		List<Host> hostList = createHosts();

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		// We are not adding SAN devices by now
		double costPerBw = 0.0;			// the cost of using bw in this resource

		// These generic CloudSim costs are separate from the SLO, storage and bandwidth costs set
		// on the datacenter below.
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// Name and output file carry the run index, so run 0 writes to result_file + "_0.csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics,
					new VmAllocationPolicySimpleHet(hostList), 0.0, VM_PER_HOST, true,
					result_file+"_"+run+".csv");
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

			// Passes the array filled by getGaParam in main, so main must load param.csv before
			// the first simulation.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower(0.5f); //0.5
			datacenter.setFFNoBnProp(0.0625f);
			// These coefficients are hard-coded rather than taken from coeffGaObjFun or
			// coeffGrObjFun. Slots 3 to 5 repeat slots 0 to 2: 10, 250000, 1.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 10;
			coeffObjFunSpea[1] = 250000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 10;
			coeffObjFunSpea[4] = 250000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			// Only dataReplicationHS is timed; the configuration above is excluded.
			double beginTime = System.currentTimeMillis();
			
			datacenter.dataReplicationHS(vmlist, filelist);
			
			// Milliseconds to seconds, for example 1234 ms becomes 1.234.
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000.0);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		// For example root + "input/optiParam/param.csv".
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
    	try {            
            FileReader original_variable_reader= new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // Only the first line is read. More than two comma-separated values overflow
            // globalParam and throw ArrayIndexOutOfBoundsException, which is not caught here. An
            // empty file leaves globalParam as it is.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();
            // A line with one value updates only globalParam[0]. A non-numeric value throws
            // NumberFormatException, which neither catch handles.
            for(int i=0; i<paramValue.length; i++){
                globalParam[i]=Double.parseDouble(paramValue[i]);
            }
        }
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/"
            										+ "\nIs not found");
            e.printStackTrace();
        }
        catch (IOException e){
            System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
    	// Overwrites the file without a newline, lowering the first value by 0.05 and raising the
    	// second by 0.05. For example 0.8,0.2 becomes about 0.75,0.25, and Double.toString may
    	// show rounding digits. This runs even if the read failed, using the current array values.
    	if (modify){
    		try {
            	FileWriter paramModifier = new FileWriter(GaParamFile, false);
            	paramModifier.append(Double.toString(globalParam[0] - 0.05) + ","
            			 + Double.toString(globalParam[1] + 0.05));
            	paramModifier.close();
            }
            catch (IOException e) {
            	e.printStackTrace();
            }    
    	}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// Tracks which file is being read so both messages name the right one.
		String currentFile = coeffGaFile;
	    try {            
            FileReader original_variable_reader= new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // An empty file makes readLine return null and split throw NullPointerException, which
            // is not caught here. More than six values throw ArrayIndexOutOfBoundsException.
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for(int i=0; i<paramValue.length; i++){
            	coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
            }
            
            // Reached only if the GA file was read in full; a missing GA file jumps to the catch
            // and coeffGr.csv is never read.
            currentFile = coeffGrFile;
            original_variable_reader= new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for(int i=0; i<paramValue.length; i++){
            	coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
            }
        }
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/"
            										+ "\nIs not found");
            e.printStackTrace();
        }
        catch (IOException e){
            // Error messages report the file that failed.
            System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
	}
	
	/**
	 * Appends one line per call to the global strategy-time file.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to a dot whatever the locale. At most four fraction
		// digits are kept and trailing zeros are dropped, so 1.23456 prints as 1.2346 and 2.0 as
		// 2.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";

		try {
			// Append mode keeps earlier runs' times; the file is created if absent.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
