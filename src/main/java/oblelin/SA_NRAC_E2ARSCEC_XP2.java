/*
 * Sets up a CloudSim experiment and runs it five times, as runs 0 to 4. main reads the experiment
 * variables, the GA parameter pair and the two coefficient arrays from CSV files under the input
 * folder, then prepares the result file. Each simulation call starts a new CloudSim instance,
 * creates brokers, VM profiles and, on run 0 only, the network topology. It then builds a
 * DatacenterE2ARSCorr whose replication is timed and logged before the event loop runs. Static
 * fields carry state between steps, so the parameter loading in main must precede every run.
 */
package oblelin;

import ValtaTro.DatacenterE2ARSCorr;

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

public class SA_NRAC_E2ARSCEC_XP2 extends Experience2_Factory{

	public SA_NRAC_E2ARSCEC_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Relative to root_path_directory plus "input/".
	 */
	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * getGaParam writes into indices 0 and 1 in order, so the param line may carry at most two
	 * numbers.
	 */
	public static double[]globalParam= new double[2];
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	/**
	 * Loaded from the first line of coeffGa.csv; at most six values, and missing ones remain 0.0.
	 */
	public static double[] coeffGaObjFun=new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	/**
	 * Loaded the same way from coeffGr.csv, only after coeffGa.csv was read without error.
	 */
	public static double[] coeffGrObjFun=new double[6];
	public static void main(String[] args) {
		// Constructed only for its side effects; the reference is discarded.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2","E2ARSCEC_XP2");
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);

		try {
			// Must run before any simulation, since createDatacenter passes globalParam on; false
			// means read-only.
			getGaParam(false);
			getcoeffObjFun();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		System.out.println("Starting Exemple File Management");
		
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		// Five runs; a failing run is caught inside simulation, so later runs still go ahead, e.g.
		// run 2 writes to result_file followed by _2.csv.
		for (i=0;i<5;i++){
		simulation(i);}

	}

	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// Called anew each run so every run gets a fresh simulation before its entities are
			// created.
			CloudSim.init(num_user, calendar, trace_flag);			//--->begin
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The topology is built once, on run 0; runs 1 to 4 skip this call.
			if (i==0){
				createNetworkTopology();
			}
			DatacenterSLO datacenter=createDatacenter(strategyName,i);
	
			// Cloudlets must be queued before startSimulation, which runs until the event queue is
			// empty; stats follow stopSimulation so they cover the whole run.
			addingFutureCloudlets(clBroker,broker,datacenter);
			CloudSim.startSimulation();
			
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			
			// Releases this run's objects and requests garbage collection before the next run; the
			// request is only a hint to the JVM.
			broker=null;
			clBroker=null;
			datacenter=null;
			
	        Runtime.getRuntime().gc(); 
			
		} catch (Exception e){
			// Catches the RuntimeException thrown by createDatacenter as well, so only this run is
			// lost.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}		  		
		

	}
	
	/**
	 * Creates the run's datacenter and runs dataReplicationHS before the simulation.
	 * Construction or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		List<Host> hostList = createHosts();	
    	String arch = "x86";      
        String os = "Linux";          
        String vmm = "Xen";
        double time_zone = 10.0;  
        double cost = 3.0;                                    //the cost of using processing in this resource
        double costPerMem = 0.05;                   //the cost of using memory in this resource
        double costPerStorage = 0.001;              //the cost of using storage in this resource
        double costPerBw = 0;                       //the cost of using bw in this resource
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, 
                costPerStorage, costPerBw);
        DatacenterE2ARSCorr datacenter = null;
	    

        try {
            // Run number suffixes the datacenter name and its result file, e.g. run 4 gives name
            // plus 4 and result_file followed by _4.csv.
            datacenter = new DatacenterE2ARSCorr(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true,result_file+"_"+ run+".csv");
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
            // Weights fixed in code: 1 at indices 0, 2, 3 and 5, 500000 at indices 1 and 4.
            double [] coeffObjFunSpea =new double[6];
            coeffObjFunSpea[0]=1;
            coeffObjFunSpea[1]=500000;
            coeffObjFunSpea[2]=1;
            coeffObjFunSpea[3]=1;
            coeffObjFunSpea[4]=500000;
            coeffObjFunSpea[5]=1;
            datacenter.setCoeffObjFun(coeffObjFunSpea);
            // globalParam holds whatever getGaParam read in main, or 0.0 values if that read
            // failed.
            datacenter.setTempParamModif(globalParam);
            datacenter.setPropECpower(0F);
            datacenter.setFFNoBnProp(0.0625F);

            // Times only dataReplicationHS; with beginTime a double the result is fractional
            // seconds, e.g. 820 ms gives 0.82.
            double beginTime=System.currentTimeMillis();
            datacenter.dataReplicationHS(vmlist, filelist);
            writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);

        } catch (Exception e) {							
            e.printStackTrace();							//--->end
            // Unchecked wrapping lets simulation's catch handle it without a throws clause.
            throw new RuntimeException(e);
        }
       
        return datacenter;	
    }


	/*
	 * Reads the GA parameters from the param file; if modify is set,
	 * writes them back with the first decreased and the second increased by 0.05.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// An empty file leaves globalParam as it is.
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;

		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			@SuppressWarnings("resource")
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			// An empty file yields a null line, mapped to an empty array so the loop does nothing.
			// Spaces around values are accepted by parseDouble; any non-number throws
			// NumberFormatException out of this method.
			String[] paramValue =paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			// Failures are only reported; the method goes on with globalParam as it was.
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory +"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory +"input/");
			e.printStackTrace();
		}

		// Overwrites the file with the shifted pair while globalParam keeps the old one, e.g.
		// 0.3,0.7 becomes about 0.25,0.75 on disk, with no newline.
		if(modify){
			try {
				FileWriter paramModifier=new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Loads both six-value coefficient arrays from the first line of their files. Error
	 * messages report the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;


		// One try covers both files: if coeffGa.csv fails, coeffGr.csv is not read. A file with no
		// lines makes readLine return null and the split throw NullPointerException, which is not
		// caught here.
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			@SuppressWarnings("resource")
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue =original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue =original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory +"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory +"input/");
			e.printStackTrace();
		}
	}
	
	
	public static void writeStrategyTime(Double time){

		// Forcing '.' as the separator keeps the number format the same in every locale and avoids
		// clashing with CSV commas.
		DecimalFormatSymbols ds= new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// At most four fraction digits and no leading zero below one, e.g. 2.71828 gives 2.7183
		// and 0.5 gives .5.
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		String data= new String();
		data = dft.format(time)+"\n";

		try {
			// Opened in append mode, so each run adds a line and earlier executions' lines remain.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
