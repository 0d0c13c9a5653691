package oblelin;

import ValtaTro.DatacenterCorrDC;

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
 * Runs the CorrDC strategy experiment and writes per-run statistics and strategy timing to the
 * result files set up by the parent factory.
 */
public class SA_NRAC_CorrDC_XP4 extends Experience4_Factory {
	
	public SA_NRAC_CorrDC_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the two values read from param.csv; a line with more than two fields throws
	 * ArrayIndexOutOfBoundsException, and one with fewer leaves the rest at 0.0 or at the last
	 * value read.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients read from coeffGa.csv; the same size rule as globalParam applies.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		
		// Creation of the setup
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/",
				"Var_XP_4",
				"CorrDC_XP4");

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
			// With false the param file is only read; with true it would also be rewritten with
			// the first value lowered by 0.05 and the second raised by 0.05.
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
		
		// Five runs are made, numbered 0 to 4; the run number tags the broker, the datacenter name
		// and the per-run result file.
		for (i=0; i<5;i++){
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
			// CloudSim.init resets the simulation state, so it must come before the broker,
			// datacenter and cloudlets of this run are created.
			CloudSim.init(num_user, calendar, trace_flag);
			
			// Second step: Create the broker and the datacenter
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The network topology is only built on the first run
			if (i==0){createNetworkTopology();}
			// The datacenter is named strategyName plus the run number, for example "CorrDC_XP41"
			// for run 1.
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			// Cloudlets are queued after the datacenter exists, so the broker can target it once
			// the simulation starts.
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();
			
			// Final step: Stop simulation after done.
			CloudSim.stopSimulation();
			
			// Stats are read only after the simulation has stopped, so they cover the whole run.
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			// The references are dropped and a GC requested before the next run, since every run
			// builds a new set of entities.
			Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			// A failure is printed and the loop moves on, so one failed run does not stop the
			// later ones.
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
	    DatacenterCorrDC datacenter = null;
		// Construction or configuration failures are rethrown, so the caller skips the run.
		try {
			datacenter = new DatacenterCorrDC(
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
		
			// Passes the array read by getGaParam, so it holds zeros if param.csv could not be
			// read.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);
	
			// Only the replication step is timed; the value is converted from milliseconds to
			// seconds, for example 2500 ms gives 2.5.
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
	            // Only the first line is read, as comma-separated doubles; an empty file leaves
	            // globalParam as it is.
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
		        // With append set to false the file is overwritten, so each call that modifies it
		        // moves both values by 0.05 from what was just read.
		        FileWriter paramModifier = new FileWriter(GaParamFile, false); 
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

	            // The Gr file is opened only after the Ga file has been read without error; a
	            // missing Ga file leaves both arrays unchanged.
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
		// The decimal separator is forced to '.' so the CSV stays parseable whatever the default
		// locale is.
		ds.setDecimalSeparator('.');
		// Prints at most four decimals with no grouping, for example 2.50001 becomes "2.5".
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		/* TIME OF STRATEGY */
		String data = dft.format(time)+"\n";
		try {
	        // Opened in append mode, so each run adds one line.
	        FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true); 
	        file.append(data);
	        file.close();
	    }
	    catch(IOException e) {
	        e.printStackTrace();
	    } 
	}	
}
