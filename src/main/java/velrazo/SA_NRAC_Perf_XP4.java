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
 * Same as SA_NRAC_Perf_XP3 except for the experiment names, and it passes the coefficients to the
 * datacenter before the tuning parameters.
 */
public class SA_NRAC_Perf_XP4 extends Experience4_Factory {
	
	public SA_NRAC_Perf_XP4(String root_path_directory, String original_file_name, String strategyName){

		super(root_path_directory, original_file_name, strategyName);
	}
	

	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * Holds exactly two values; a parameter file with more than two fields makes getGaParam throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double[] globalParam=new double[2];
	
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun=new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun=new double[6];
	
	/**
	 * Creates main() to run this example This example has only one Datacenter
	 * and one Datacenter Broker. 
	 */
	
	public static void main(String[] args) {
		// Filling the inherited static fields through this constructor must come first; every
		// later step reads them.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4","E2ARS_XP4");
		int i=0;
		//Setting the Original File and Several Factor, by default is set by the FactoryClass
		String[] valuesVariable=getOriginalVariables(root_path_directory,original_file_name);
		//Correct Flow Of Experiment
		experimentSetup(valuesVariable);
		//Preparing Folder for Profile and results
		allProfils(root_path_directory,original_file_name);
		
		//GA PARAMETER
		try {
			// False leaves the parameter file unchanged between runs.
			getGaParam(false);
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
	 * Runs one simulation round; exceptions are printed and swallowed, so a failed round writes no
	 * stats.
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

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			//for cloudletFileBroker
			CloudletFileBrokerEO clBroker=setupDistributions(broker);
			
			createVmProfile();
			
			//for infrastructure 
			if(i==0){
			// Topology is built only on round 0 and reused afterwards.
			createNetworkTopology();}
			
			DatacenterSLO datacenter = createDatacenter(strategyName,i);
			
			//only used dedicated broker , it refers to dataCenterBroker not a separate entity
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// All entities must exist before starting; stats are written after the run stops.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			//Final step: Print results when simulation is over
			//call stats
			writeDatacenterStats(datacenter);
			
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
			
			// Index order: 0 ans AAC replica, 1 seek cost, 2 energy cost, 3 ans replica, 4 hot
			// spot, 5 episod replication; 1 and 4 are weighted 500000.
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
			
			//params for parameter tuning
			datacenter.setTempParamModif(globalParam);

			// 0.5 is the share of energy used; 1/16 = 0.0625 is the share of files selected for
			// placement.
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(1f/16f);
			// Only the placement call is timed, then converted from ms to seconds.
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
			
				// The first value goes down by 0.05 and the second up by 0.05, overwriting the
				// file.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));	
		
				paramModifier.close();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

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
    	// A dot is used as separator in any locale, with up to four decimals.
    	DecimalFormat dft = new DecimalFormat("####.####",ds);
    	String data = "";
    	
    	data += dft.format(time)+"\n";
 
		try {

			// Append mode adds one line per run.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();

		} catch (IOException e) {

			e.printStackTrace();
		}
		
    }
    
}
