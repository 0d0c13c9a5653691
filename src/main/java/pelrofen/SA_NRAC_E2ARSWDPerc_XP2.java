/*
 * Runs one simulated experiment for a data-replication strategy on a CloudSim datacenter and
 * records how long the replication step takes. main sets up the experiment from files under the
 * experiment root, loads tuning parameters and objective-function coefficients into static arrays,
 * then calls simulation once. Each simulation run initialises CloudSim, builds the broker,
 * workload, VM profiles and datacenter, runs the event loop and writes datacenter statistics.
 * Static fields inherited from the factory base class carry the paths, VM and file lists and cost
 * settings between these steps, so main's setup calls must run before simulation.
 */
package pelrofen;

import ValtaTro.DatacenterE2ARSCorrWDPS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import priterix.Experience2_Factory;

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

public class SA_NRAC_E2ARSWDPerc_XP2 extends Experience2_Factory {
	
	
	public SA_NRAC_E2ARSWDPerc_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}


	/**
	 * Paths below are relative to root_path_directory plus "input/"; globalParam holds the two
	 * values read from the first line of param.csv.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six slots each, filled from the first line of coeffGa.csv and coeffGr.csv by getcoeffObjFun;
	 * a line with more than six fields overflows the array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args) {
		
	
	
		// The instance is not kept, so only its constructor's effects are used here.
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/", 
				"Var_XP_2", 
				"E2ARSWDPerc_XP2"
				);
				
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		
		allProfils(root_path_directory, original_file_name);
		
        try {
			// Passing false reads the parameters without rewriting the file. Both readers report a
			// missing or unreadable file themselves and return normally, so the run goes on with
			// whatever the arrays already hold, zeros for slots never filled.
			getGaParam(false);
			getcoeffObjFun();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Example File Management");
		
		fileManagement();
		
		updateVersionResultFile(result_file, valuesVariable);
		
		// Runs exactly one simulation, with run index 0.
		for (i = 0; i < 1; i++){
			simulation(i);
		}
		
		
			
		
		
}


	/**
	 * Any failure, including the RuntimeException from createDatacenter, is printed and ends the
	 * run without stats; nothing is rethrown, so a loop over runs moves on to the next index.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;
	
	        // CloudSim.init resets the simulation state, so it must run before any broker or
	        // datacenter for this run is built.
	        CloudSim.init(num_user, calendar, trace_flag);
	        
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	        
	        CloudletFileBrokerEO clBroker = setupDistributions(broker);
	        
	        createVmProfile();
	     
	        if (i == 0){
	        	// The topology is built only on the first run and reused by later ones.
	        	createNetworkTopology();
	        }
	    

	        DatacenterSLO datacenter = createDatacenter(strategyName, i);

	        // Cloudlets are handed over only after the datacenter exists, since the call takes it
	        // as an argument.
	        addingFutureCloudlets(clBroker, broker, datacenter);
	        
	        CloudSim.startSimulation();
	        
	        CloudSim.stopSimulation();
	        
	        // Stats are written after stopSimulation so they cover the complete run.
	        writeDatacenterStats(datacenter);
	        
	        
			// Dropping the references and requesting a collection frees this run's simulation
			// objects before a later run builds its own.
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
	 * Builds the datacenter for one run: hosts, fixed characteristics, SLO and cost settings, VM
	 * and profile data, then runs the replication placement and times it. Both the datacenter name
	 * and its CSV carry the run index, e.g. run 0 writes result_file + "_0.csv".
	 */
	public static DatacenterSLO createDatacenter(String name,
			int run) {

        List<Host> hostList = createHosts();

        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        double time_zone = 10.0;
        double cost = 3.0;
        double costPerMem = 0.05;
        double costPerStorage = 0.001;
        double costPerBw = 0.0;

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics( arch, os, vmm, hostList, time_zone,
        		cost, costPerMem, costPerStorage, costPerBw);
        
        // Construction or configuration failures are rethrown, so the caller skips the run.
        DatacenterE2ARSCorrWDPS datacenter = null;
        try {
                datacenter = new DatacenterE2ARSCorrWDPS(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0,
                	VM_PER_HOST, true, result_file+"_"+run+".csv");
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
                // The six objective weights are fixed here: positions 1 and 4 are 500000, the rest
                // 1.
                double[] coeffObjFunSpea = new double[6];
                coeffObjFunSpea[0] = 1;
                coeffObjFunSpea[1] = 500000;
                coeffObjFunSpea[2] = 1;
                coeffObjFunSpea[3] = 1;
                coeffObjFunSpea[4] = 500000;
                coeffObjFunSpea[5] = 1;
                datacenter.setCoeffObjFun(coeffObjFunSpea); 
                // globalParam holds the values getGaParam loaded in main.
                datacenter.setTempParamModif(globalParam);
                datacenter.setPropECpower(0.5f);
                datacenter.setFFNoBnProp(0.0625f);
                // Only dataReplicationHS is timed; the cast to double comes before dividing, so
                // 2350 ms gives 2.35 seconds rather than an integer 2.
                long beginTime = System.currentTimeMillis();
                datacenter.dataReplicationHS(vmlist, filelist);
                long endTime = System.currentTimeMillis();
                writeStrategyTime((double)(endTime-beginTime)/1000);

        } catch ( Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
        }
        
        return datacenter;
}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {


		// Reads only the first line of the file; each comma-separated field goes into globalParam
		// in order, so a line with more than two fields throws ArrayIndexOutOfBoundsException, which
		// neither catch block handles. An empty file leaves globalParam as it is.
		String GaParamFile = root_path_directory+"input/" + tempParamGaFile;
		try {
		    FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    String paramValueLine = original_buffered_reader.readLine();
		    String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
		    original_buffered_reader.close();
		    for (int i = 0; i < paramValue.length; i++){
		    	globalParam[i] = Double.parseDouble(paramValue[i]);	
		    }
		} catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
		    e.printStackTrace();
		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory+"input/");
		    e.printStackTrace();				
		}
		
		    
		
		// Overwrites the parameter file with the first value lowered and the second raised by 0.05
		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// globalParam keeps the values read, so the changed values take effect only when
				// the file is read again; the written line has no trailing newline.
				paramModifier.append(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05));
		    	paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Reads only the first line of each file, the Ga file first, then the Gr file; currentFile
	 * tracks which one is open so the error message names the right path. A missing Ga file stops
	 * the method before the Gr file is read. An empty file makes readLine return null, and the
	 * resulting NullPointerException is caught neither here nor in main.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {


		String coeffGaFile = root_path_directory+"input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
		    FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    String[] paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for (int i = 0; i < paramValue.length; i++){
		    	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);	
		    }
		    currentFile = coeffGrFile;
		    original_variable_reader = new FileReader(new File(coeffGrFile));
		    original_buffered_reader = new BufferedReader(original_variable_reader);
		    paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for (int i = 0; i < paramValue.length; i++){
		    	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);	
		    }
		    
		} catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
		    e.printStackTrace();
		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory+"input/");
		    e.printStackTrace();				
		}
		
		    
		
		
	}

	public static void writeStrategyTime(Double time) {
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The pattern has no required integer digit and always uses '.', rounding to four
		// decimals: 2.35 gives "2.35", 0.123456 gives ".1235".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = dft.format(time) + "\n";
		
		
		try {
			// Append mode adds one line per call, so times from repeated runs and executions
			// accumulate in the same file.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}



}
