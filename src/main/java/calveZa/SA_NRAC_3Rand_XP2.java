/*
 * Runs one CloudSim experiment on a DatacenterSLO3Rand datacenter with the demand set up by
 * Experience4_Factory. All NB_CLOUDLET cloudlets are submitted up front under the custom multi-day
 * distribution, and addingFutureCloudlets adds nothing, so the run is never paused. main loads the
 * experiment variables, the profiles and the optiParam CSV values into static fields, prepares the
 * result file and calls simulation for run 0. simulation builds the broker, VMs, files and
 * datacenter, runs CloudSim to completion and writes the statistics.
 */
package calveZa;

import DrasaVik.DatacenterSLO3Rand;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

public class SA_NRAC_3Rand_XP2 extends Experience4_Factory{

	
	public SA_NRAC_3Rand_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the values read from param.csv. createDatacenter hands this array to the datacenter
	 * through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String [] args) {
		// Only the side effects of this call are used. main is static, so it next reads
		// root_path_directory and original_file_name as static fields of the template hierarchy.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "3Rand_XP2");
		int i = 0;
       
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
		
		allProfils(root_path_directory, original_file_name);
		
		try {
			// Passing false keeps param.csv unchanged. These reads come before simulation so that
			// globalParam is filled when the datacenter is built.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		updateVersionResultFile(result_file, valuesVariable);

		// A single run with index 0. Each extra run would take the next seed from
		// Experience4_Factory.allSeed and use its own result file suffix.
		for(i=0;i<1;i++) simulation(i);
	}

	public static void simulation(int i){

		try 
		{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	        // Submits the whole cloudlet batch at once and fills vmlist and filelist, which
	        // createDatacenter sends on, so this call must come first.
	        CloudletFileBrokerEO clBroker = setupDistributions(broker);
	        createVmProfile();
	        if(i==0)
	        	createNetworkTopology();

			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			// Does nothing for Experience4_Factory, so no monitor thread pauses this run.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
	        CloudSim.startSimulation();

	        // Reached only when startSimulation has processed every event, so the statistics cover
	        // the whole run.
	        CloudSim.stopSimulation();
        
			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	
	/**
	 * Creates the datacenter for one run from the template hosts and fixed x86/Linux/Xen
	 * characteristics. It applies the SLO, penalty, storage, bandwidth, execution and revenue
	 * settings, then sends the VMs, the energy and price profiles and globalParam. It ends by
	 * replicating filelist onto vmlist.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){

		List<Host> hostList = createHosts();

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;
		
		// we need to create a physical resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		DatacenterSLO3Rand datacenter = null;
		try {
			// With run 0 the entity is named strategyName + "0" and writes to result_file +
			// "_0.csv".
			datacenter = new DatacenterSLO3Rand(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			//energy profiles
			
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			
			//price profiles
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			//parameters read from the GA parameter file
			datacenter.setTempParamModif(globalParam);
			
			//initial data replication
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			// Checked exceptions from construction or configuration are turned into a
			// RuntimeException, which simulation's own catch prints.
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * Reads the first line as comma-separated doubles into globalParam, which holds two values; an
	 * empty file leaves it unchanged.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine ;
			paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			
			for(int i=0 ; i<paramValue.length ; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +"\nPlaced normally in: "+root_path_directory 
				+ "input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			// This message is reached for read failures other than a missing file, which the
			// subclass handler above catches first. Either way globalParam keeps its earlier
			// values.
			System.out.println("Cannot access to the file:"+ GaParamFile +"\nPlaced in: "+root_path_directory 
				+ "input/");
			e.printStackTrace();
		}
		
		//TO TEST THE OTHER FONCTION
		if(modify) {
			FileWriter paramModifier;
			try {
				// The file is overwritten rather than appended to, with the first value minus 0.05
				// and the second plus 0.05.
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
    }
	
	
	/**
	 * Loads coeffGaObjFun and then coeffGrObjFun from the first line of their CSV files.
	 * currentFile is switched before the second file is opened so an error names the file that
	 * failed. If the first file fails, the second array is never filled.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine ;
			paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine.split(",");
			
			for(int i=0 ; i<paramValue.length ; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = paramValueLine.split(",");
			
			for(int i=0 ; i<paramValue.length ; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +"\nPlaced normally in: "+root_path_directory 
				+ "input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ currentFile +"\nPlaced in: "+root_path_directory 
				+ "input/");
			e.printStackTrace();
		}
		
    }

}
