/*
 * Runs a CloudSim experiment. main loads the experiment variables and profiles through inherited
 * setup, reads two tuning values and two six-value coefficient sets from CSV files under the input
 * directory, prepares the result files, and then runs simulation. simulation initialises CloudSim,
 * builds the brokers, the VM profiles and, on run 0, the network topology, then creates the
 * datacenter, queues the cloudlets, runs the simulation and writes the datacenter stats.
 * createDatacenter sets costs, profiles and weights on the datacenter, times its replication step
 * and appends that time to a CSV file. The static arrays are shared state that is filled before
 * simulation starts.
 */
package mivivo;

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

public class SA_NRAC_Perf_P1_XP4 extends Experience4_Factory {

	
	
	public SA_NRAC_Perf_P1_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Resolved against root_path_directory plus "input/". Only the file's first line is read, as
	 * comma-separated numbers.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled by getGaParam and handed to the datacenter through setTempParamModif. A line with
	 * more than two fields throws ArrayIndexOutOfBoundsException, which getGaParam's handlers do
	 * not catch.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv. More than six fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double[] coeffGaObjFun  = new double [6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun  = new double [6];
	
	
	

	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "Perf_P1_XP4");
		
		int i = 0;
	
		// Variables, profiles and tuning values are loaded before file management and the
		// result-file update, so simulation sees all of them.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		
		try {
			// With false, param.csv stays unchanged. With true, the file is rewritten with the
			// first value lowered by 0.05 and the second raised by 0.05.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		

		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		updateVersionResultFile(result_file, valuesVariable);
		
		// Only i = 0 runs, so the topology is built once and the datacenter writes to result_file
		// + "_0.csv".
		for(i=0; i<1; i++){
			
			simulation(i);

		}
	}
	
	public static void simulation(int i)  
	{
		 
	       try{
	    	   
	    	   System.out.println(i);
	    	   int num_user = 1;
	    	   Calendar calendar = Calendar.getInstance();
	    	   boolean trace_flag = false;
	
	    	   // CloudSim.init resets the simulator, so it must precede every entity created for
	    	   // this run.
	    	   CloudSim.init(num_user, calendar, trace_flag);
	    	   
	    	   
	    	   DatacenterBrokerEO broker = createBroker("Final_Broker",i); 
	    	   
	    	   CloudletFileBrokerEO clBroker = setupDistributions(broker);
	    	   createVmProfile();

	    	   // Later runs reuse the topology built on run 0.
	    	   if(i==0){
	    		   createNetworkTopology();
	    	   }	
	    	  
	
	    	   
	    	      
	    	   DatacenterSLO datacenter = createDatacenter(strategyName,i);
	    	   
	    	   // Cloudlets must be queued before startSimulation, which returns when the events
	    	   // are exhausted. Stats are read only after stopSimulation.
	    	   addingFutureCloudlets(clBroker, broker, datacenter);
	    	   CloudSim.startSimulation();
	
	
	    	   
	    	   
	    	  
	    	  CloudSim.stopSimulation();
	    	  
	    	  writeDatacenterStats(datacenter);
	    	  // References are dropped and a collection is requested so that a later run does not
	    	  // keep this run's entities reachable.
	    	  broker = null;
	    	  clBroker = null; 
	    	  datacenter = null;
	    	  Runtime.getRuntime().gc();
			
	
				}
	       catch (Exception e) 
	       {
				// Any failure, including the RuntimeException from createDatacenter, is printed
				// and ends the run without writing stats.
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}
		
	}


	
	/**
	 * The entity name is name plus run, so name "S" and run 0 give "S0".
	 */
	public static DatacenterSLO createDatacenter(String name, int run) 
	{
		List<Host> hostList = createHosts();
		
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		
		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			
			// Each run gets its own result CSV, named result_file + "_" + run + ".csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv"); 
			
			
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
		
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5F);
			datacenter.setFFNoBnProp(0.001F);
			// Fixed weights are used here: indexes 1 and 4 are 100000 and the other four are 1.
			double [] coeffObjFunSpea =  new double [6];
            coeffObjFunSpea[0]=1.;
            coeffObjFunSpea[1]=100000.;
            coeffObjFunSpea[2]=1.;
            coeffObjFunSpea[3]=1.;
            coeffObjFunSpea[4]=100000.;
            coeffObjFunSpea[5]=1.;
            datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			// This is wall-clock milliseconds. Dividing by 1000d gives seconds, so 2345 ms is
			// recorded as 2.345.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000d);
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is wrapped as unchecked so callers need not declare it; simulation
			// catches it.
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	
	
	
	/**
	 * Fills globalParam in order from the first line of param.csv. A non-numeric field throws
	 * NumberFormatException, which is not caught here.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for(int i=0; i<paramValue.length; i++ ){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
			

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +
					"\nPlaced normally in: " + root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +
					"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// The rewrite uses the values just read, or the previous values if reading failed.
		if(modify==true){
			try {
			 FileWriter param_modifier = new FileWriter(GaParamFile, false);
			 param_modifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
			 param_modifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	
	/**
	 * Reads coeffGa.csv first, then coeffGr.csv. If either file is empty, readLine returns null
	 * and split throws NullPointerException, which escapes both handlers.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile; 
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile; 
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			// With fewer than six fields, the remaining entries keep their earlier values.
			for(int i=0; i<paramValue.length; i++ ){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// Reached only if the Ga file was read fully; if that read fails, coeffGrObjFun keeps
			// its previous values. The messages below name the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length; i++ ){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +
					"\nPlaced normally in: " + root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +
					"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		
	}
	
	public static void writeStrategyTime(Double time) {
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The pattern prints at most four decimals, with '.' as the separator in every locale. For
		// example, 2.34567 is written as "2.3457".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) + "\n";
		
		FileWriter file;
		try {
			// Append mode adds one line per call, so timings from successive runs accumulate in
			// one file.
			file = new FileWriter(global_result_file+"_strat_time.csv", true);												
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
