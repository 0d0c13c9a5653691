/*
 * Runs one CloudSim experiment for the Var_XP_4 variables around a DatacenterE2ARSCorrWDPS
 * datacenter. main loads the variables and profiles, reads tuning values from CSV files under the
 * input directory into static arrays, prepares the result files, and then calls simulation for run
 * 0. simulation starts CloudSim, builds the broker, VM profile, topology and datacenter, runs the
 * events and writes the statistics. createDatacenter sets the SLO costs, the energy and price
 * profiles, fixed objective weights and globalParam, then times the replication step and appends
 * that time to a shared CSV. State moves through static fields, so the calls must keep the order
 * used in main.
 */
package priterix;

import ValtaTro.DatacenterE2ARSCorrWDPS;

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
 * Gets the setup helpers and the static configuration used below (result_file, vmlist, filelist,
 * cost constants) from Experience4_Factory; main and the methods it calls are all static.
 */
public class SA_NRAC_E2ARSWDPS_XP4 extends Experience4_Factory{

	public SA_NRAC_E2ARSWDPS_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds two tuning values from the first line of param.csv; it stays all zeros if that file is
	 * missing, and createDatacenter passes this array to setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Each of these six-slot arrays is filled by getcoeffObjFun from the first line of coeffGa.csv
	 * or coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main (String[] args) {
			
		// The new object is not stored, so only what its constructor does takes effect.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4", "E2ARSWDPS_XP4");
		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		// The same variable values drive the setup here and are later written into the versioned
		// result file.
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		
		try {
			// Passing false means param.csv is only read, not rewritten with shifted values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Example File Management");
		fileManagement();
		
		updateVersionResultFile(result_file,valuesVariable);
		
		// Makes a single pass with i = 0, so simulation builds the network topology and the
		// results go to result_file_0.csv.
		for(i=0; i < 1; i++) {
			
			simulation(i);
			
		}
		
	}
	
	/**
	 * Each run starts a fresh CloudSim instance; any exception, including the RuntimeException
	 * from createDatacenter, is printed and ends only this run.
	 */
	public static void simulation(int i) {
		
		try {
			System.out.println(i);
			// Initialize the CloudSim library
			int num_user = 1; 			    // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  	// trace events

	        // CloudSim.init must come before the broker and datacenter are created, because
	        // CloudSim entities register with the simulation when they are constructed.
	        CloudSim.init(num_user, calendar, trace_flag);
	        
	        // Datacenter creation
	        DatacenterBrokerEO broker = createBroker("Final_Broker",i);	
			CloudletFileBrokerEO clBroker = setupDistributions(broker); 
			createVmProfile();
			// The topology is built only on the first run, and later runs reuse it.
			if ( i == 0 ) {
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			// This call needs the datacenter, so it must follow createDatacenter.
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Start the simulation
			CloudSim.startSimulation();
			
			CloudSim.stopSimulation();
			
			// Statistics are written only after stopSimulation, so they cover the finished run.
			writeDatacenterStats(datacenter);

			// Clear memory
			broker = null;
			clBroker = null;
			datacenter = null;
			// Dropping the references before gc lets memory from this run be reclaimed before
			// another run starts.
			Runtime.getRuntime().gc();

			} catch (Exception e) {
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}
		
	}
	
	/**
	 * Builds the datacenter named name+run and configures it. For example, name S and run 0 give
	 * S0, with results in result_file_0.csv.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		
		// 1. We need to create a list to store our machine
		List<Host> hostList = createHosts();

		// 2. Create the characteristics object that will define the datacenter.
		String arch = "x86"; 			// system architecture
		String os = "Linux"; 			// operating system
		String vmm = "Xen";
		double time_zone = 10.0; 		// time zone this resource located
		double cost = 3.0; 				// the cost of using processing in this resource
		double costPerMem = 0.05; 		// the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this resource
		double costPerBw = 0.0; 		// the cost of using bw in this resource
				
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);
		
		// 3. Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPS datacenter = null;
		try {
			datacenter = new DatacenterE2ARSCorrWDPS(
					name + run,
					characteristics,
					new VmAllocationPolicySimpleHet(hostList),
					0.0,
					VM_PER_HOST,	// average number of VM per host 
					true,
					result_file+"_"+run+".csv"); // results file name
			
		// SLO management
			datacenter.setResponseTimeSLO(RESP_TIME_SLO); // SLO
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST); // storage
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST); // bandwidth
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST); // bandwidth
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST); // bandwidth
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// sendVms comes before the profile calls below, which pass vmProfile built by
			// createVmProfile in simulation.
			datacenter.sendVms(vmlist);
			
			// energy profiles
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// objective function 
			double[] coeffObjFunSpea = new double[6];
			// These weights are fixed and do not depend on the CSV-loaded coefficient arrays:
			// slots 1 and 4 are 500000 and the other four are 1.
			coeffObjFunSpea[0] = 1;
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
		
		// SA management
			datacenter.setTempParamModif(globalParam);
			
			// E2ARSW constraint handling
			datacenter.setPropECpower(0.5f);

 		// WDEC algorithm proportion parameter
			datacenter.setPropWDEC(0.5);

			datacenter.setFFNoBnProp(0.0625f);
			
			// Because beginTime is a double, dividing by 1000 gives fractional seconds: 2350 ms
			// becomes 2.35.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);

		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/**
	 * Reads comma-separated doubles from the first line of param.csv into globalParam in order. A
	 * missing or unreadable file is reported here and the exception does not reach the caller.
	 * With modify set to true, it then overwrites the file with the first value lowered by 0.05
	 * and the second raised by 0.05.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory+"input/"+ tempParamGaFile;

		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			//get the first line
			String[] paramValue;
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i = 0;i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch(FileNotFoundException ex) {

			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");

			ex.printStackTrace();

			}
		catch(IOException ex) {

			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory+"input/");

			ex.printStackTrace();

			}
		
		if (modify) {
			
			
			
			try {FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// Example: 0.5,0.2 is rewritten as about 0.45,0.25, with double rounding, and
				// replaces the whole file because append is false.
				paramModifier.append( Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}
	
	/**
	 * Loads coeffGa.csv and then coeffGr.csv, each from its first line into the matching six-slot
	 * array; the Gr file is read only after the Ga file succeeds.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory+"input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+ tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			//get the first line
			String[] paramValue;
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// currentFile records which file is open, so the error messages name the one that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			//get the first line
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0;i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch(FileNotFoundException ex) {

			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");

			ex.printStackTrace();

			}
		catch(IOException ex) {

			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory+"input/");

			ex.printStackTrace();

			}

	}
	
	/**
	 * Appends one line holding the strategy time in seconds to the shared _strat_time.csv, so rows
	 * build up across runs.
	 */
	public static void writeStrategyTime(Double time) {

    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
        // Forcing '.' keeps the CSV the same under any default locale, including one that uses a
        // comma separator.
        ds.setDecimalSeparator('.');
        // The pattern keeps at most four decimals and drops trailing zeros: 2.35 prints as 2.35
        // and 0.123456 prints as 0.1235.
        DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = dft.format(time)+"\n";
		try {
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true );
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
}
