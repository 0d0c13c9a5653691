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
 * Same driver as the XP2 variant, but built on Experience4_Factory with the experiment root under
 * the working directory.
 */
public  class  SA_NRAC_DE2ARSEX_XP4 extends Experience4_Factory{
	
	public  SA_NRAC_DE2ARSEX_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name,  strategyName);
	}
	
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double [] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double [] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double [] coeffGrObjFun = new double[6];


	public static void main(String[] args) {
		
		// The root is taken from user.dir, so results depend on where the JVM is started.
		new ExperimentTemplate(
				System.getProperty("user.dir") + "/experience/",
				"Var_XP_4",  "E2ARSWDPSEX_XP4");
		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		//  Si on veut prendre en compte les variables...
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		
		// Récupération des paramètres modifiables ...
		
		try {
			getGaParam(false);
			getcoeffObjFun();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		

		System.out.println("Starting Example File Management");
		
	
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
	
		int	MAX_ITERATIONS = 1;

		// Each iteration re-initialises CloudSim; the run index ties the datacenter name to its
		// own CSV.
		for(i = 0; i < MAX_ITERATIONS; i++)
			simulation(i);
	}

	
	public static void simulation(int i){
		try 
		{	
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			

			// Second step: Create the brokers and the VM profiles
			
			DatacenterBrokerEO broker = createBroker("Final_Broker",  i);
			CloudletFileBrokerEO clBroker =  setupDistributions(broker);
			createVmProfile();

			// The topology is built once, on run 0, and shared by later runs.
			if ( i == 0)
				//ne créer qu'une seule fois tous les attributs de la topologie!
				createNetworkTopology();

			// Construction or configuration failures are rethrown, so the caller skips the run.
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// Schedule the future cloudlets
			addingFutureCloudlets(clBroker, broker, datacenter);


			CloudSim.startSimulation();


			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			
			
			broker = null; clBroker = null; datacenter = null; 
			// Drops references before the next run so this run's simulation objects can be
			// collected.
			Runtime.getRuntime().gc();


			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	
	}
	


	public static DatacenterSLO createDatacenter(String name, int run){
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store our machine
		List<Host> hostList = createHosts();

		// 5. Finally, we need to create a PowerDatacenter object.
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);


		DatacenterE2ARSCorrWDPS datacenter = null;
		try {
			// Writes per-run results to result_file + "_" + run + ".csv".
			datacenter = new DatacenterE2ARSCorrWDPS(name+run, characteristics, 
					new VmAllocationPolicySimpleHet(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");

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
					
					
			//Envoi du profil de prix au DataCenter. 
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
						
			// Hard-coded weights; the coefficients loaded from the files are not applied here.
			double [] coeffObjFunSpea =  new double [6];
			coeffObjFunSpea[0] = 1;
			coeffObjFunSpea[1] = 500000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 1;
			coeffObjFunSpea[4] = 500000;
			coeffObjFunSpea[5] = 1;
			
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
						
			datacenter.setTempParamModif(globalParam);
			
			
			datacenter.setPropECpower(0);
			datacenter.setPropWDEC(0);
												
			datacenter.setFFNoBnProp(0.0625f);
			
			// Measures only the replication step in wall-clock milliseconds, then converts to
			// seconds.
			double beginTime = System.currentTimeMillis();
						
			datacenter.dataReplicationHS(vmlist, filelist);
						
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000.0);
						
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

 		return datacenter;
	}





	
	
	/**
	 * Read the GA parameter file and optionally rewrite it with shifted values
	 * @throws FileNotFoundException
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// Setting up path of the input file

		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {

			FileReader	original_variable_reader = new FileReader( new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);


			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// More than two values overflows globalParam.
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n" +
					"Placed normally in: " + root_path_directory  + "input/" 
					+ "\n" +  "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n" +
					"Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		} 


		// With true, the file is overwritten as first value - 0.05 and second value + 0.05, e.g.
		// "0.5,0.2" becomes "0.45,0.25".
		if(modify){
			try {
				FileWriter paramModifier = new FileWriter( GaParamFile, false);
				paramModifier.append( Double.toString(globalParam[0] - 0.05) +
									  "," +
									  Double.toString(globalParam[1] + 0.05));
				paramModifier.close();				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}


	}


	/**
	 * Reads one comma-separated line from each coefficient file into the six-slot arrays; the GR
	 * file is read only if the GA file succeeded.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		// Setting up paths of the input files

		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader	original_variable_reader = new FileReader( new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}


			currentFile = coeffGrFile;
			original_variable_reader = new FileReader( new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			
		} catch (FileNotFoundException e) {
			// The error text names the file that failed.
			System.out.println("Original Variable File: " + currentFile + "\n" +
					"Placed normally in: " + root_path_directory  + "input/" 
					+ "\n" +  "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n" +
					"Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		} 


	}

	
	
	public static void writeStrategyTime(Double time){

		DecimalFormatSymbols ds = new DecimalFormatSymbols();  
		// '.' is used so the output does not depend on the default locale.
		ds.setDecimalSeparator('.');  

		DecimalFormat dft = new DecimalFormat("####.####",ds); 

		String data = dft.format(time) + "\n";

		FileWriter file;
		try {
			// Append mode: each run adds one line of seconds with up to four decimals.
			file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	

}
