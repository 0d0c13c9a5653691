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
 * One experiment variant: runs the simulation with a DatacenterSLOSpea2FFNoBN datacenter and fixed
 * objective coefficients, with setup and shared state inherited from Experience4_Factory.
 */
public class SA_NRAC_Perf_XP3 extends Experience4_Factory {
	
	public SA_NRAC_Perf_XP3(String root_path_directory, String original_file_name, String strategyName){

		super(root_path_directory, original_file_name, strategyName);
	}
	

	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * Holds exactly two values; a parameter file with more than two comma-separated fields makes
	 * getGaParam throw ArrayIndexOutOfBoundsException.
	 */
	public static double[] globalParam=new double[2];
	
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	/**
	 * Sized for six coefficients; a coefficient line with more than six fields overflows this
	 * array.
	 */
	public static double[] coeffGaObjFun=new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun=new double[6];
	
	/**
	 * Creates main() to run this example This example has only one Datacenter
	 * and one Datacenter Broker. 
	 */
	
	public static void main(String[] args) {
		// The template is built for its side effect of filling the inherited static fields (root
		// path, file name, strategy name) that every later step reads.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3","E2ARS_XP3");
		int i=0;
		//Setting the Original File and Several Factor, by default is set by the FactoryClass
		String[] valuesVariable=getOriginalVariables(root_path_directory,original_file_name);
		//Correct Flow Of Experiment
		experimentSetup(valuesVariable);
		//Preparing Folder for Profile and results
		allProfils(root_path_directory,original_file_name);
		
		//GA PARAMETER
		try {
			// Passing false keeps the parameter file unchanged; true would overwrite it with
			// shifted values on every run.
			getGaParam(false);
			// The coefficients read here are stored in static fields only; createDatacenter sets
			// its own fixed coefficient array instead.
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management"); 
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		//Change the number of experiment(one round)
		for(i=0;i<1;i++)
		{
			simulation(i);
		}
		
	}

	
	
	
	
	
	/**
	 * Runs one full simulation round; any exception is printed and swallowed, so a failed round
	 * leaves no stats and does not stop the caller.
	 */
	public static void simulation(int i) {
		
		
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// The broker must be created after CloudSim.init, since entities register with the
			// simulation initialised just above.
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			//for cloudletFileBroker
			CloudletFileBrokerEO clBroker=setupDistributions(broker);
			
			createVmProfile();
			
			//for infrastructure 
			if(i==0){
			// The network topology is built only on the first round, so later rounds reuse it.
			createNetworkTopology();}
			
			DatacenterSLO datacenter = createDatacenter(strategyName,i);
			
			//only used dedicated broker , it refers to dataCenterBroker not a separate entity
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Datacenter and cloudlets must all exist before this call; stats are written only
			// after stopSimulation has returned.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			//Final step: Print results when simulation is over
			//call stats
			writeDatacenterStats(datacenter);
			
			broker = null;
			clBroker = null;
			
			datacenter = null;
			
			// References are cleared before the GC request so that state from this round does not
			// stay reachable while the next round is prepared.
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}
	
	
	/**
	 * Construction or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name,int run){
		
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = createHosts();


		// 2. A Machine Characteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";     // system architecture
		String os = "Linux";     // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource located
		double cost = 3.0;       // the cost of using processing in this resource
		double costPerMem = 0.05;        // the cost of using memory in this resource
		double costPerStorage = 0.001;   // the cost of using storage in this resource
		double costPerBw = 0.0;         // the cost of using bw in this resource
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
		arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 3. We create a PowerDatacenter and return it.
		DatacenterSLOSpea2FFNoBN datacenter = null ;
		try {
			// The per-run result file name is result_file followed by _run.csv, e.g. run 0 writes
			// result_file_0.csv.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics,
			new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST,true,result_file+"_"+run+".csv");
			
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
			
			//params for parameter tuning
			datacenter.setTempParamModif(globalParam);
			// Index order matters to the datacenter: 0 ans AAC replica, 1 seek cost, 2 energy
			// cost, 3 ans replica, 4 hot spot, 5 episod replication.
			double[] coeffObjFunSpea = new double[6];
			
			//SPEA Coeff
			// ans AAC replica
			coeffObjFunSpea[0]=1;
			// seek cost
			coeffObjFunSpea[1]=500000;		
			// energy cost
			coeffObjFunSpea[2]=1;
			// ans replica
			coeffObjFunSpea[3]=1;
			// hot spot
			coeffObjFunSpea[4]=500000;
			// episod replication
			coeffObjFunSpea[5]=1;
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			//percentage of energy used
			datacenter.setPropECpower(0.5f);
			
			//percentage of files selected for placement
			datacenter.setFFNoBnProp(1f/16f);
	
			// Only the dataReplicationHS call is timed; the milliseconds are divided by 1000 so
			// the time is written in seconds, e.g. 2500 ms becomes 2.5.
			double beginTime = System.currentTimeMillis();
			
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
		
	}
	

	
	/**
	 * Reads the two GA parameters from the parameter file and, if asked,
	 * writes them back shifted by a fixed step.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		// Path is root_path_directory + "input/optiParam/param.csv"; the root is expected to end
		// with a separator.
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		
		try{
			
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			String line = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// An empty file leaves globalParam as it is.
			String[] paramValue = line == null ? new String[0] : line.split(",");
			
			for(int i=0;i<paramValue.length;i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
			
		}catch (FileNotFoundException e) {

			System.out.println("Original Variable File: "+GaParamFile+ "\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		}catch (IOException e) {

			System.out.println("Cannot access to the file:" +GaParamFile+ "\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		
		
		
//Pour MAJ
		if(modify){
	
			try{

				FileWriter paramModifier = new FileWriter(GaParamFile,false);
			
				// Writes one line with the first value lowered by 0.05 and the second raised by
				// 0.05, e.g. 0.5,0.3 becomes 0.45,0.35.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));	
		
				paramModifier.close();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads one comma-separated line of coefficients from each of the GA and GR files in turn; a
	 * failure on the first file skips the second.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try{
			
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			String line = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = line.split(",");
			
			for(int i=0;i<paramValue.length;i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			line = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = line.split(",");
			
			for(int i=0;i<paramValue.length;i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
		}catch (FileNotFoundException e) {

			System.out.println("Original Variable File: "+currentFile+ "\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		}catch (IOException e) {

			// Error messages report the file that failed.
			System.out.println("Cannot access to the file:" +currentFile+ "\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		

	}
	
    /**
     * Appends the execution time of the placement strategy to the strategy time file
     * @param time the execution time in seconds
     */
    public static void writeStrategyTime(Double time) {
    
    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
    	ds.setDecimalSeparator('.');
    	// The symbols force a dot as decimal separator whatever the locale, and the pattern keeps
    	// at most four decimals, e.g. 2.345678 prints as 2.3457.
    	DecimalFormat dft = new DecimalFormat("####.####",ds);
    	String data = "";
    	
    	data += dft.format(time)+"\n";
 
		try {

			// Opened in append mode, so each run adds one line to the shared strategy time file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();

		} catch (IOException e) {

			e.printStackTrace();
		}
		
    }
    
}
