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

//Replica placement in a static scenario using the SPEA2 FF no-BN datacenter strategy
public class SA_NRAC_Perf_LT_XP4 extends Experience4_Factory{
	
	/**
	 * Only forwards the paths and strategy name; everything the runs use lives in static fields
	 * filled by main.
	 */
	public SA_NRAC_Perf_LT_XP4(String root_path_directory, String original_file_name,
			String strategyName) {
		super(root_path_directory, original_file_name, strategyName);		
	}
	/**
	 * Read relative to root_path_directory + "input/" and holds the two values loaded into
	 * globalParam.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds exactly two values; a param line with more than two comma-separated entries makes
	 * getGaParam throw past its catch blocks.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Sized for six coefficients, so coeffGa.csv must have at most six values on its first line.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/**
	 * Order matters: variables must be set up and profiles built before file management and the
	 * result file header, which use them.
	 */
	public static void main(String[] args) {
		//Set up with the arguments of this experimentation		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",
														  "Var_XP_4",
														  "E2ARSLT_XP4");
		
		int i = 0;	// run index					
		
		//get variable from original variable file
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name); 
		//Assign variable to the corresponding variable in our simulation setting 
		experimentSetup(valuesVariable);
		//Create profils
		allProfils(root_path_directory, original_file_name);
		try {
			// False keeps param.csv unchanged; true would rewrite it with shifted values after
			// reading.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		//Start file management
		System.out.println("Starting Exemple File Management");
		fileManagement();
		//Initialise the result file
		updateVersionResultFile(result_file,valuesVariable);
			// A single run (index 0); raising the bound reruns simulation with a fresh CloudSim
			// each time.
			for (i = 0; i < 1; i++) { 	 
				//Experiment simulation
				simulation(i);
			}
	}	
	

	
	
	public static void simulation(int i){
		
		try {		
			System.out.println(i);
			
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  
			
			
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			CloudSim.init(num_user, calendar, trace_flag);
			// Create the broker 
			DatacenterBrokerEO  broker = createBroker("Final_Broker",i);		
			//VMs and cloudlets initialisation
			CloudletFileBrokerEO clBroker = setupDistributions(broker);			 
			// Built after the broker so it can use the VMs that setupDistributions just created.
			createVmProfile();
			
			//Create network topology
			if(i==0){
				// Topology is built only on the first run and reused by later runs in the same
				// JVM.
				createNetworkTopology();
			}
			// Second step: Create Datacenter 
			DatacenterSLO datacenter = createDatacenter(strategyName,i);			
			//Schedule future cloudlets
			addingFutureCloudlets(clBroker, broker, datacenter);			
			// Fifth step: Starts the simulation
			CloudSim.startSimulation(); 	
			// Final step:
			CloudSim.stopSimulation();						
			// Stats are written after stopSimulation so they cover the whole run.
			writeDatacenterStats(datacenter);

		
			// Dropping references before gc lets the next run start without the previous
			// datacenter in memory.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	
	
	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @param run the run index
	 * @return the datacenter
	 */
	
	public static DatacenterSLO createDatacenter(String name, int run) {
		
		List<Host> hostList = createHosts();
		
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		// the cost of using processing in this resource
		double cost = 3.0;  
		// the cost of using memory in this resource
		double costPerMem = 0.05;
		//the cost of using storage in this resource
		double costPerStorage = 0.001;
		// the cost of using bw in this resource
		double costPerBw = 0.0;   		

		// These costs feed CloudSim's own accounting; the SLO costs are set separately on the
		// datacenter below.
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// Creation of a Datacenter
		DatacenterSLOSpea2FFNoBN datacenter = null;

		try {
			// The run index is appended to both the name and the file, e.g. run 0 writes
			// result_file + "_0.csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run,
					characteristics, new VmAllocationPolicySimpleHet(
							hostList),  0.0, VM_PER_HOST,true, result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			datacenter.setExecutionCost(EXEC_COST);
		
			datacenter.setRevenue(REVENUE);
			
			// VMs and profiles are sent before dataReplicationHS, which places replicas on these
			// VMs.
			datacenter.sendVms(vmlist);
			
			//energy and price profils
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Passes the values read from param.csv, so getGaParam must run before this method.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 0.0625);
			
			//setting objective function coefficient
			double [] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 10;
			coeffObjFunSpea[1] = 250000;
			coeffObjFunSpea[2] = 1;
			coeffObjFunSpea[3] = 10;
			coeffObjFunSpea[4] = 250000;
			coeffObjFunSpea[5] = 1;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			// Times only the placement step; e.g. 2500 ms elapsed is recorded as 2.5 seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);	


		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	/**
	 * Loads the first line of param.csv into globalParam; with modify set, writes back the first
	 * value minus 0.05 and the second plus 0.05, e.g. 0.5,0.5 becomes 0.45,0.55.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{

		//Read local param file
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;
		try{
			// Open the file
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			// Hook a buffered reader to the file
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			String [] paramValue;
			
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);				
			}
			
			
		}
		catch(FileNotFoundException e){
			// Print message error if the file does not exist
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" +"\nIs not found");
			// Print all the errors if excpetion is raised
			e.printStackTrace();
		}
		catch(IOException e){
			// Print message error cannot access to a file
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			// Print all the errors if excpetion is raised
			e.printStackTrace();
		}
		
		//Write the modified global param back to param file
		if(modify){
			try {
				// False truncates the file, so only the new pair remains.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ","
									+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the first line of coeffGa.csv and then of coeffGr.csv, six values at most each.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{

		//Read local param file
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try{
			// Open the file
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			// Hook a buffered reader to the file
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			String [] paramValue;
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);				
			}
			
			// Error messages report the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			// Hook a buffered reader to the file
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);				
			}
			
			
		}
		catch(FileNotFoundException e){
			// Print message error if the file does not exist
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" +"\nIs not found");
			// Print all the errors if excpetion is raised
			e.printStackTrace();
		}
		catch(IOException e){
			// Print message error cannot access to a file
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			// Print all the errors if excpetion is raised
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Appends one line per call, in seconds, to global_result_file + "_strat_time.csv".
	 */
	public static void writeStrategyTime(Double time){
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces '.' so the CSV does not depend on the default locale.
		ds.setDecimalSeparator('.');
		// Up to four decimals, e.g. 1.23456 becomes "1.2346" and 2.0 becomes "2".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) + "\n";
		try {
			FileWriter file = new FileWriter(global_result_file +"_strat_time.csv",true);
			file.append(data);
			file.close();				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
