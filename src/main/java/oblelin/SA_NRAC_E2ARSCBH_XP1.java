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

/**
 * Runs the E2ARSCBH experiment, using the E2ARSCorr datacenter, and writes per-run statistics and
 * strategy timing.
 */
public class SA_NRAC_E2ARSCBH_XP1 extends Experience2_Factory {
	
	public SA_NRAC_E2ARSCBH_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the two values read from param.csv; more than two fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients read from coeffGa.csv; the datacenter below is given its own fixed
	 * coefficients instead of these.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		
		// Creation of the setup
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/",
				"Var_XP_1",
				"E2ARSCBH_XP1");

		int i=0;
		/******************************************/
		/**		Get Original Variables from File */
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);

		/***************************************/
		/**		Experimental Setup Function  **/
		experimentSetup(valuesVariable);

		/******************************************/
		/**		ALL Resources and Profils   **/
		allProfils(root_path_directory,original_file_name);
		
		// Checking the setup of tempGaFile
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		
		/******************************************/
		/**		Checking headers of each file  **/
		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		/******* Signature on the result file of the modified value ********/
		updateVersionResultFile(result_file,valuesVariable);
		
		// Only a single run, with run number 0, is made; that run also builds the network
		// topology.
		for (i=0; i<1;i++){
			simulation(i);
		}
    }
    
	public static void simulation(int i){
		try{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// Must run before any entity is created; it resets CloudSim state for this run.
			CloudSim.init(num_user, calendar, trace_flag);
			
			
			// Second step: Create the broker and the datacenter
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			createVmProfile();
			// The network topology is only built on the first run
			if (i==0){createNetworkTopology();}
			// The name is strategyName plus the run number, for example "E2ARSCBH_XP10" for run 0.
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();
			
			// Final step: Stop simulation after done.
			CloudSim.stopSimulation();
			
			// Statistics are written after stopSimulation so they reflect the whole run.
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			// References are cleared and a GC requested so the next run starts without the
			// previous entities.
			Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	/**
	 * Creates the Datacenter.
	 * 
	 * @return the datacenter
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		
		// Here are the steps needed to create a datacenter:
		
		// We need to create a list to store one or more
	    //    Machines
		List<Host> hostList = createHosts();

	
		// 3. Create a DatacenterCharacteristics object that stores the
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


		// 4. Finally, we need to create the datacenter object.
	    DatacenterE2ARSCorr datacenter = null;
		try {
			// Construction or configuration failures are rethrown, so the caller skips the run.
			datacenter = new DatacenterE2ARSCorr(
							(name+run),
							characteristics,
							new VmAllocationPolicySimpleHet(hostList),													
							0,
							VM_PER_HOST,
							true,
							(result_file+"_"+run+".csv"));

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
			
			
			// The six coefficients form two groups of three with the same pattern (1, 500000, 1);
			// the values in coeffGa.csv and coeffGr.csv are not used here.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1.0;
			coeffObjFunSpea[1] = 500000.0;
			coeffObjFunSpea[2] = 1.0;
			
			coeffObjFunSpea[3] = 1.0;
			coeffObjFunSpea[4] = 500000.0;
			coeffObjFunSpea[5] = 1.0;

			datacenter.setCoeffObjFun(coeffObjFunSpea);		
			// Passes the array read by getGaParam, so it holds zeros if param.csv was not read.
			datacenter.setTempParamModif(globalParam);		
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);
			// Must be set before dataReplicationHS, which runs just below with these settings.
			datacenter.setBtlnckVal(0.01);
			
			// Only the replication step is timed; milliseconds are divided by 1000, for example
			// 1200 ms gives 1.2 s.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
		}		
		
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		
		String GaParamFile= root_path_directory+"input/"+tempParamGaFile;
		try {
	            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	            // Reads the first line only; an empty file leaves globalParam as it is.
	            String paramValueLine = original_buffered_reader.readLine();
	            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	            original_buffered_reader.close();
	            for (int i=0; i<paramValue.length; i++){
	              	globalParam[i] = Double.parseDouble((paramValue[i]));
	            }
		}
		catch (FileNotFoundException e) {
		              System.out.println("Original Variable File: "+GaParamFile+"\n"+
		            		  	 "Placed normally in: "+root_path_directory+"input/"+"\n"+
		                         "Is not found");
		              e.printStackTrace();
		}
		catch (IOException e){
		              System.out.println("Cannot access to the file:"+GaParamFile+"\n"+
		              			 "Placed in: "+root_path_directory+"input/");
		              e.printStackTrace();
		 }
		if (modify){
			try {
		        FileWriter paramModifier = new FileWriter(GaParamFile, false); 
		        // The file is overwritten: the first value is lowered by 0.05 and the second
		        // raised by 0.05, for example 0.5,0.5 becomes 0.45,0.55.
		        paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
		        paramModifier.close();
		    }
		    catch(IOException e) {
		        e.printStackTrace();
		    } 
		}
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		
		String coeffGaFile= root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile= root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
	            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	            String[] paramValue = original_buffered_reader.readLine().split(",");
	            original_buffered_reader.close();
	            for (int i=0; i<paramValue.length; i++){
	            	coeffGaObjFun[i] = Double.parseDouble((paramValue[i]));
	            }

	            // Reached only if the Ga file was read without error, so a missing Ga file leaves
	            // both arrays unchanged.
	            currentFile = coeffGrFile;
	            original_variable_reader = new FileReader(new File(coeffGrFile));
	            original_buffered_reader = new BufferedReader(original_variable_reader);
	            paramValue = original_buffered_reader.readLine().split(",");
	            original_buffered_reader.close();
	            for (int i=0; i<paramValue.length; i++){
	            	coeffGrObjFun[i] = Double.parseDouble((paramValue[i]));
	            }
		}
		catch (FileNotFoundException e) {
		              System.out.println("Original Variable File: "+currentFile+"\n"+
		            		  	 "Placed normally in: "+root_path_directory+"input/"+"\n"+
		                         "Is not found");
		              e.printStackTrace();
		}
		catch (IOException e){
		              // Error messages report the file that failed.
		              System.out.println("Cannot access to the file:"+currentFile+"\n"+
		              			 "Placed in: "+root_path_directory+"input/");
		              e.printStackTrace();
		 }
	}
	
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// A '.' separator is forced so the output does not depend on the default locale.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		/* TIME OF STRATEGY */
		String data = dft.format(time)+"\n";
		try {
	        // Append mode adds one timing line per run to the same file.
	        FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true); 
	        file.append(data);
	        file.close();
	    }
	    catch(IOException e) {
	        e.printStackTrace();
	    } 
	}

}
