package priterix;

import ValtaTro.DatacenterE2ARSCorrWDS;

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
 * Experiment entry point that builds one DatacenterE2ARSCorrWDS run with fixed objective weights
 * and writes its statistics and replication timing to the result files.
 */
public class SA_NRAC_E2ARSWDSEX_XP2 extends Experience4_Factory{
	
	public SA_NRAC_E2ARSWDSEX_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Path relative to root_path_directory + "input/"; the first line holds comma-separated values
	 * read into globalParam.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds at most two values; a param file line with more than two fields throws
	 * ArrayIndexOutOfBoundsException, which getGaParam does not catch.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv; more than six fields overflow the array, and
	 * fewer leave the rest at 0.0.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		// The constructor is called for its side effect on the inherited static fields such as
		// root_path_directory, original_file_name and strategyName; every later step reads those
		// statics, so it must run first.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSWDSEX_XP2");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
	    
    	experimentSetup(valuesVariable);
	    
    	allProfils(root_path_directory, original_file_name);
    	
    	try {
			// false reads param.csv without rewriting it; passing true would shift the stored
			// values by 0.05 on each start.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	    System.out.println("Starting Example File Management");
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);//Records the version of the experiment
        // Runs exactly once with run index 0, which also makes simulation build the network
        // topology.
        for(i = 0; i < 1; i++) {
        	simulation(i);
        }
        
	}
	
	public static void simulation(int i) {
    	try {
    		System.out.println(i);
    		int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			createVmProfile();

			// The topology is built only on the first run, so later runs reuse it.
			if(i == 0) {
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			// Cloudlets are scheduled only after the datacenter exists, because they are bound to
			// it.
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			// Statistics are read after stopSimulation, so they cover the whole run.
			writeDatacenterStats(datacenter);

			// Dropping the references before gc() lets one run's objects be reclaimed before the
			// next run starts.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
    }
	
	public static DatacenterSLO createDatacenter(String name, int run){
		// Here are the steps needed to create a DatacenterSLO:	
		// We need to create a list to store one or more Machines
	    List<Host> hostList = createHosts();

	    // Here are the steps needed to create a DatacenterSLO:
	    // We need to create a list to store all the compute hosts
	    // Create a DatacenterSLO Characteristics object that stores the
	    // properties of a data center: architecture, OS, list of
	    // Machines, allocation policy: time- or space-shared, time zone
	    // and its price (G$/Pe time unit).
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

	    // We need to create a DatacenterSLO object.
	    DatacenterE2ARSCorrWDS datacenter = null;
        try {
        	// The run index is added to both the datacenter name and the result file name, so each
        	// run writes to its own CSV (for example result_file + "_0.csv").
        	datacenter = new DatacenterE2ARSCorrWDS(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
	        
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
		    
		    // Fixed weights used instead of coeffGaObjFun and coeffGrObjFun, which are read but
		    // not passed here. Indices 1 and 4 get 500000 and all others get 1.
		    double[] coeffObjFunSpea = new double[6];
		    coeffObjFunSpea[0] = 1;
		    coeffObjFunSpea[1] = 500000;
		    coeffObjFunSpea[2] = 1;
		    coeffObjFunSpea[3] = 1;
		    coeffObjFunSpea[4] = 500000;
		    coeffObjFunSpea[5] = 1;
		    datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.0f);
			datacenter.setPropWDEC(0.0);
			datacenter.setFFNoBnProp(0.0625f);
		    
		    // Only dataReplicationHS is timed; the milliseconds are divided by 1000, so 2350 ms is
		    // recorded as 2.35 seconds.
		    double beginTime = System.currentTimeMillis();
		    datacenter.dataReplicationHS(vmlist, filelist);
		    double endTime = System.currentTimeMillis();
		    writeStrategyTime((endTime - beginTime) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	    return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {//Read the parameter file
	        FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        // Only the first line is read. An empty file leaves globalParam as it is.
	        String paramValueLine = original_buffered_reader.readLine();
	        String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	        original_buffered_reader.close();
	        for(int i = 0; i < paramValue.length; i++)
	        {
	        	globalParam[i] = Double.parseDouble(paramValue[i]);
	        }

		} 
		catch(FileNotFoundException e) //If the parameter file is not found.
		{
			System.out.println("Original Variable File: " +GaParamFile +"\nPlaced normally in: " +root_path_directory +"input/" + "\nIs not found"); //All separators bundled in one String for easy reading in editor
			e.printStackTrace();
			
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if(modify) {
			
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				
				// Overwrites the file with the first value lowered by 0.05 and the second raised
				// by 0.05, for example 0.5,0.3 becomes 0.45,0.35. This also happens when the read
				// failed, using whatever values globalParam then holds.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {//Read the coefficient files
		    FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    String[] paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for(int i = 0; i < paramValue.length; i++)
		    {
		    	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		    
		    // coeffGr.csv is read only if coeffGa.csv was read without error. The error messages
		    // name the file that failed.
		    currentFile = coeffGrFile;
		    original_variable_reader = new FileReader(new File(coeffGrFile));
		    original_buffered_reader = new BufferedReader(original_variable_reader);
		    paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for(int i = 0; i < paramValue.length; i++)
		    {
		    	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		    
		} 
		catch(FileNotFoundException e) //If a coefficient file is not found.
		{
			System.out.println("Original Variable File: " +currentFile +"\nPlaced normally in: " +root_path_directory +"input/" + "\nIs not found"); //All separators bundled in one String for easy reading in editor
			e.printStackTrace();
			
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    ds.setDecimalSeparator('.');
	    // The decimal point is forced to '.' whatever the locale, so the CSV parses the same
	    // everywhere. The pattern keeps at most four fraction digits, so 2.34567 is written as
	    // 2.3457.
	    DecimalFormat dft = new DecimalFormat("####.####",ds);
	    
	    String data;
	    
	    data = dft.format(time) + "\n";
	    try {
	    	// Each call appends one line, so all runs share a single timing file built on
	    	// global_result_file.
	    	FileWriter file = new FileWriter(global_result_file + "_strat_time.csv",true); // Create .csv, true is for "append", does not overwrite existing files
	    	file.append(data);
	    	file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
