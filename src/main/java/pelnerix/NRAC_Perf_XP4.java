package pelnerix;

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
 * Experiment driver that reads the run setup and optimiser parameters once, then runs five
 * independent CloudSim simulations with the Spea2 first-fit placement datacenter.
 */
public class NRAC_Perf_XP4 extends Experience4_Factory{
	public NRAC_Perf_XP4(String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}

	// Parameter and objective-function coefficient files, relative to the input directory
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds two values read from the first line of param.csv; a line with more than two
	 * comma-separated fields throws ArrayIndexOutOfBoundsException.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients from the first line of coeffGa.csv; the Spea datacenter below ignores them
	 * and uses its own fixed array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	

	/**
	 * Order matters here: the template sets the static paths, the variables and profiles need
	 * those paths, and the result file must be versioned before any run writes to it.
	 */
	public static void main(String[] args) {
		
		new ExperimentTemplate(
		System.getProperty("user.dir")+"/experience/",
		"Var_XP_4",
		"E2ARS_XP4"
		);
	
	int i = 0;
	
	String valuesVariable[] = getOriginalVariables(root_path_directory, original_file_name);
	experimentSetup(valuesVariable);

	allProfils(root_path_directory,original_file_name);
	try {
		// Passing false leaves param.csv untouched; true would rewrite it with shifted values
		// after reading.
		getGaParam(false);
		getcoeffObjFun();
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
	
	System.out.println("Starting Exemple File Management");
	fileManagement();
	updateVersionResultFile(result_file,valuesVariable);
	
	// Each iteration is one run; the run index becomes part of the datacenter name and of the
	// per-run result file name.
	for (i=0;i<5;i++) {
		simulation(i);
	}
	
	}
	
	
	/**
	 * One complete simulation; any exception is printed and swallowed, so a failed run does not
	 * stop the following runs.
	 */
	public static void simulation(int i) {		
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);

			int num_user = 1;   // number of grid users
			// CloudSim.init must come before the broker and datacenter are built, since entities
			// register with the current simulation.
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the Cloudsim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The network topology is built only on the first run and reused by runs 1 to 4.
			if (i==0) {
				createNetworkTopology();
			}
			DatacenterSLO datacenter= createDatacenter(strategyName,i); //Composé de plusieurs host qui sont composé de vm
			
			// Adding Cloudlets in broker and dataStorageBroker
			
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			// Dropping the references before gc lets the previous run's datacenter and brokers be
			// collected before the next init.
			broker=null;
			clBroker=null;
			datacenter=null;
			Runtime.getRuntime().gc();
			}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

		
	}// Fin du simulateur

	
	/**
	 * Builds the datacenter, loads costs, profiles and coefficients into it, and performs the
	 * replica placement before the simulation starts. Construction or
	 * configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name,int run) {
		// Here are the steps needed to create a DataCenter.
		
		//We need to create a list to store
		//our machine
		List<Host> hostList = createHosts();
				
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
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// The datacenter writes to its own per-run file, e.g. result_file "_2.csv" for run 2.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 
					0, VM_PER_HOST,true,result_file+"_"+run+".csv");
			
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
			// globalParam is passed as read; if param.csv was missing it stays at its initial
			// zeros.
			datacenter.setTempParamModif(globalParam);
			// Fixed base weights; the second and fifth objectives weigh 100000 times the others.
			double coeffObjFunSpea[] = {1,100000,1,1,100000,1}; //Spea valeur de base
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setPropECpower(1);
			datacenter.setFFNoBnProp((float)(0.0625));
			// Wall-clock milliseconds around the placement only, so the recorded time excludes
			// simulation.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			// Placement time in seconds
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * Reads the first line of param.csv into globalParam. A missing file is reported and leaves
	 * the array unchanged; so does an empty file.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String paramVal = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramVal == null ? new String[0] : paramVal.split(",");
			for (int i=0;i<(paramValue.length);i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]) ;
			}
		} catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier;
				paramModifier = new FileWriter(GaParamFile,false);
				// The rewritten file holds the first value minus 0.05 and the second plus 0.05,
				// e.g. 0.6,0.4 becomes 0.55,0.45, so the next read sees the shifted pair.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the first line of each coefficient file; a missing first file means the second is
	 * never read, and the message names the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String paramVal = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramVal.split(",");
			for (int i=0;i<(paramValue.length);i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]) ;
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramVal = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = paramVal.split(",");
			for (int i=0;i<(paramValue.length);i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]) ;
			}
		} catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one placement time per line to the shared strategy-time file, so all runs and
	 * repeated executions accumulate.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a dot separator so the CSV is the same in any locale, e.g. 2.35 never becomes
		// 2,35.
		ds.setDecimalSeparator('.');
		// Keeps at most four decimals, e.g. 1.234567 is written as 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		try {
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

}
