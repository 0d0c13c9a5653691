/*
 * Runs a CloudSim experiment for a hierarchical cloud of one central database VM, one database VM
 * per region, and worker VMs grouped by region and datacenter, then records its statistics as CSV.
 * main reads 34 parameters from an input CSV into the static fields, creates a fresh numbered
 * result directory, logs the parameters once in a shared version file, and then calls simulation
 * 25 times. Each run rebuilds the files, VMs and cloudlets in the static lists, builds the
 * datacenter from them, runs CloudSim and appends one row to the global result file. createVms
 * must run before createNetworkTopology and createDatacenter, because both read vmlist.
 * initGlobalResultFile must run before any simulation, because createDatacenter and
 * writeDatacenterStats use the result paths it sets.
 */
package experiences.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterMORMHierarchyEC;
import dorraLix.hierarchy.VmAllocationPolicySimpleHierarchyEC;
import dorraLix.hierarchy.VmForHierarchyEC;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.UtilizationModel;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class HXP3_MORM {
	
	/**
	 * Number of files created per run, and also the exclusive bound of the random file index in
	 * createCloudlets, so it must not exceed the size of filelist.
	 */
	private static int NB_FILE ;	
	
	/**
	 * File sizes are drawn from FILE_SIZE_MIN to FILE_SIZE_MAX-1; Random.nextInt throws unless
	 * FILE_SIZE_MAX is greater than FILE_SIZE_MIN.
	 */
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX; 
		
	private static int NB_CLOUDLET ;	
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;

	/**
	 * Used twice: as the upper bound of the CloudletBroker's uniform send distribution, and as the
	 * number of extra cloudlets added to NB_CLOUDLET in createCloudlets.
	 */
	private static int LAST_CLOUDLET_SEND;
	
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * Number of worker VMs, derived in getVmCount; it excludes the REGION_PER_CLOUD+1 database VMs
	 * that createVms puts first.
	 */
	private static int VM_COUNT;

	private static int HOST_RAM;
	private static int HOST_HDD;
	
	private static double PER_INTER_REG_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTRA_DATACENTER_DELAY;
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Revenue passed to every run's datacenter; it counts only NB_CLOUDLET cloudlets, not the
	 * LAST_CLOUDLET_SEND extra ones.
	 */
	private static double REVENUE;
	
	/**
	 * Replaced on each run by simulation and read afterwards by createDatacenter and
	 * createNetworkTopology, so these lists are shared state between the run's steps.
	 */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	
	/**
	 * Input is read from input/ and results go to output/ under this directory, relative to the
	 * JVM's working directory.
	 */
	private static String root_path_directory  = System.getProperty("user.dir")+"/experience/";
	/**
	 * initGlobalResultFile drops the first four characters of this name when building result
	 * names, so "Var_XP_3" gives "XP_3".
	 */
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file ;
	private static String global_result_file ;
	private static String strategyName = "Hierachy_MORM";

	
	/**
	 * Sizes of host 0 in createDatacenter, the host that holds the database VMs; it gets 32 PEs of
	 * HOST_DB_MIPS each.
	 */
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536 ;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824L;	

	
	/**
	 * The central database VM (hierarchy name 11001) uses the CENTRAL_ values and every region
	 * database VM uses the DATACENTER_ values.
	 */
	private static  int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	
	

	public static void main(String[] args) {
		
		// Parameters are read in the order of the lines of the input CSV file
		
		int i = 0;
		// Each index of valuesVariable is the value of one CSV line, so the order of the
		// assignments below must match the line order of the input file and the column order of
		// the version file header. If the file was missing, the entries are null and the first
		// parseInt throws a NumberFormatException.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i]) ;i++;	
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]) ;i++;		
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]) ;i++;		
			
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]) ;i++;	
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]) ;i++;		
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]) ;i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]) ;i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]) ;i++;	
		
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]) ;i++;	
		VM_PER_DC = Integer.parseInt(valuesVariable[i]) ;i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]) ;i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]) ;i++;	
		
		
		VM_PES_NB = Integer.parseInt(valuesVariable[i]) ;i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]) ;i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]) ;i++;
		VM_BW = Integer.parseInt(valuesVariable[i]) ;i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]) ;i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]) ;i++;
		
		HOST_RAM = Integer.parseInt(valuesVariable[i]) ;i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]) ;i++;
		
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]) ; i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);	i++;	
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]); i++;
	
		// Both derived values must be computed after all parameters are parsed, because they read
		// the fields set above.
		VM_COUNT = getVmCount();
		REVENUE= getRevenue();	
			
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Only the file name part contains "Global_Result_" (the directory starts with
		// "Resultat_"), so
		// ".../Resultat_Hierachy_MORM_XP_3_N2/Global_Result_Hierachy_MORM_XP_3_N2" becomes
		// ".../Resultat_Hierachy_MORM_XP_3_N2/Result_Hierachy_MORM_XP_3_N2".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// Runs 25 independent repetitions. Each one re-initialises CloudSim and draws new random
		// files, sizes and failure probabilities, and adds one row to the global result file.
		for(i=0; i<25 ; i++) {simulation(i);}
	}

	/**
	 * One repetition. Any exception, including the RuntimeException thrown by createDatacenter, is
	 * printed and ends only this run, so the loop in main goes on with the next index.
	 */
	private static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
								
			// Must come before the brokers and the datacenter are created, because CloudSim
			// entities register with the simulation when they are constructed.
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBroker broker = createBroker("Final_Broker");
			// Cloudlets go through this broker, with send times spread uniformly over 0 to
			// LAST_CLOUDLET_SEND. VMs are submitted through the DatacenterBroker, whose id is also
			// the user id of every VM and cloudlet.
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			
			
			// The order matters: createVms copies every file into the central database VM, and
			// createCloudlets picks its required files from the same list.
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(), filelist);
			
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);		
			
			// createVms numbers VMs from 0 in the same way on every run, so the links built on the
			// first run carry the same ids in later runs.
			if (i==0) {createNetworkTopology();}
			
			// Built after the lists are filled, because it reads vmlist and filelist and places
			// replicas during construction. The run index makes the datacenter name and its
			// per-run result file unique, for example "DC_3".
			DatacenterEC datacenter = createDatacenter("DC_", i);
			
			CloudSim.startSimulation();
			// Eventually, stop the simulation
			CloudSim.stopSimulation();	
			// Read only after the simulation has stopped, so the row holds the totals for the
			// whole run.
			writeDatacenterStats(datacenter);
		}
		catch (Exception e) {			
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	/**
	 * For example, REVENUE_PER_CLOUDLET 0.5 and NB_CLOUDLET 1000 give 500.0.
	 */
	private static double getRevenue() {return REVENUE_PER_CLOUDLET*NB_CLOUDLET;}
	/**
	 * For example, 4 VMs per datacenter, 3 datacenters per region and 2 regions give 24 worker
	 * VMs.
	 */
	private static int getVmCount() {return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;}

	public static String[] getOriginalVariables( String new_root_path_directory, 
			String new_original_file_name) {
	
			// The path is built from the static fields; the two parameters appear only in the
			// error messages.
			original_variable_path_file = root_path_directory +"input/" +original_file_name +".csv";
			System.out.println(original_variable_path_file);
			int i=0;
			// Size 34 matches the number of parameters parsed in main. A file with more lines
			// throws an ArrayIndexOutOfBoundsException, which is not caught here, and a shorter
			// file leaves null entries at the end.
			String[] varValues = new String[34];
			try (FileReader original_variable_reader = new FileReader (new java.io.File(original_variable_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Keeps the second comma-separated field of each line, so "NB_FILE,100" gives
					// "100"; a line without a comma throws an ArrayIndexOutOfBoundsException.
					varValues[i] = sCurrentLine.split(",")[1]; ;
					i++;		
				}
				return varValues;
			}
			catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
				e.printStackTrace();}
			
			catch (IOException e) {
				System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
				e.printStackTrace();}
			// Reached only after a caught I/O error; the array then holds whatever values were
			// read before the failure, and nulls after them.
			return varValues;
		}

	public static String initGlobalResultFile(String new_root_path_directory, String dr_strategy, 
			String new_original_file_name) {		
		// The next free result index is taken from the number of entries already in the strategy
		// directory, which include version_XP.csv. A new directory starts at N1.
		result_path_directory = root_path_directory	+ "output/" + dr_strategy +"/";
		String result;
		java.io.File ResultPath = new java.io.File(result_path_directory);
		int index_result;	
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}
		else {index_result = ResultPath.list().length;}
		String dirName = "Resultat_" + dr_strategy +"_" + new_original_file_name.substring(4) +"_" +
				"N" + index_result +"/";
		String resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		// Counting entries can propose a name that is already taken, so the index is raised until
		// "Resultat_<strategy>_<suffix>_N<index>/" does not exist, for example N3 when N1 and N2
		// already exist.
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + dr_strategy +"_" + new_original_file_name.substring(4) +"_" +
					"N" + index_result +"/";
			resultDir = result_path_directory + dirName;		
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		result = resultDir + "Global_Result_" + dr_strategy +"_" + new_original_file_name.substring(4) +"_" + 
				"N" + index_result;
		// Creates or overwrites the global CSV with its 19-column header. The columns follow the
		// order of the fields in writeDatacenterStats. The returned path has no ".csv", because
		// callers add their own suffix.
		try {FileWriter file = new FileWriter ( result +".csv");
			file.append("DC" +","+ "EnergyTot" +","+"EnergyCPU"+","+
									"EnergyRAM"+","+"EnergyNIC"+","+
									"EnergyHDD"+","+"TotRep"+","+
									"NbBreach"+","+"InterRegionTransfer"+","+
									"IntraRegionTransfer"+","+"IntraDCTransfer"+","+
									"InterRegionCost"+","+"IntraRegionCost"+","+
									"IntraDCCost"+","+"NetworkCost"+","+"StorageCost"+","+
									"ExecutionCost"+","+"PenaltyCost"+","+"Revenue"+"\n");
			file.close();}
		
		catch (IOException e1) {			
			e1.printStackTrace();}
		return result;
	}


	/**
	 * Appends one row to the version file shared by all experiments of this strategy. The row is
	 * the result file name followed by the 34 raw parameter strings, and the file gets its header
	 * only when it does not yet exist.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// Keeps only the last path segment, for example "Result_Hierachy_MORM_XP_3_N2".
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		String versionFile = root_path_directory+ "output/" + strategyName + "/" +"version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		if (!versionResultFile.exists()) {
			FileWriter file;
			try {file = new FileWriter ( versionFile);
				file.append("filename" +","+ "NB_FILE" +","+"FILE_SIZE_MIN"+","+
										"FILE_SIZE_MAX"+","+"NB_CLOUDLET"+","+
										"CLOUDLET_LENGTH_MIN"+","+"CLOUDLET_LENGTH_MAX"+","+
										"CLOUDLET_PES_NB"+","+"LAST_CLOUDLET_SEND"+","+"VM_PER_HOST"+","+
										"VM_PER_DC"+","+"DC_PER_REGION"+","+"REGION_PER_CLOUD"+","+
										"VM_PES_NB"+","+"VM_MIPS"+","+"VM_RAM"+","+"VM_BW"+","+
										"VM_SIZE"+","+"VM_DISK_SIZE"+","+
										"HOST_RAM"+","+"HOST_HDD"+","+"PER_INTER_REG_BW"+","+"PER_INTRA_REGION_BW"+","+"PER_INTRA_DATACENTER_BW"+","+
										"PER_INTER_REG_DELAY"+","+"PER_INTRA_REGION_DELAY"+","+"PER_INTRA_DATACENTER_DELAY"+","+"RESP_TIME_SLO"+","+"EXEC_COST"+","+
										"PER_INTER_REG_BW_COST"+","+"PER_INTRA_REGION_BW_COST"+","+"PER_INTRA_DATACENTER_BW_COST"+","+"PER_MO_STORAGE_COST"+","+
										"PER_BREACH_PENALTY_COST"+","+"REVENUE_PER_CLOUDLET"+"\n");
				file.close();}
			catch (IOException e) {e.printStackTrace();}
		}
		// The last value ends the row with a newline and every other value is followed by a comma;
		// a null entry is written as the text "null".
		for (int i =0 ; i<valuesVariable.length;i++) {
			if (i==valuesVariable.length-1) varValues += valuesVariable[i] + "\n";
			else varValues += valuesVariable[i] + ",";
		}
		
		// Opened in append mode, so each experiment adds a row and keeps the earlier ones.
		try {FileWriter file = new FileWriter ( versionResultFile, true );
			file.append(varValues );
			file.close();
		}
		catch (IOException e) {e.printStackTrace();}		
	}



	//We create several elements to run the simulation
	private static DatacenterEC createDatacenter(String name, int run) {

		// Copies vmlist as a List<Vm> for sendVms, since a List<VmForHierarchyEC> cannot be passed
		// where a List<Vm> is expected.
		List<Host> hostList = new ArrayList<Host>();
		List<Vm> tempVmList = new ArrayList<Vm>();

		for (VmForHierarchyEC tpVm : vmlist) {tempVmList.add(tpVm);}
		
		// A worker host has VM_PER_HOST PEs, and each PE gets VM_MIPS mips. Host
		// bandwidth is VM_BW*VM_PER_HOST.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 holds the database VMs; worker hosts take ids from 1 so they do not clash with
		// it.
		for(int i = 0;  i < 32; i++){peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));}
		hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW),
                 HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));	
		// Creates ceil(VM_COUNT/VM_PER_HOST) worker hosts with ids 1 to that count, for example 12
		// worker VMs and 5 per host give 3 hosts with ids 1, 2 and 3.
		for (int i =1; i<((int) Math.ceil((double) VM_COUNT/VM_PER_HOST))+1;i++) {				
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j < VM_PER_HOST; j++){peList.add(new Pe(j, new PeProvisionerSimple(mips)));}			
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
                    storage, peList, new VmSchedulerTimeShared(peList)));
		}		

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

	    Random rng = new Random();    
	    float [] probabilityFailure = new float[vmlist.size()];
	    // Gives each VM, database VMs included, a failure probability drawn uniformly from 0 to
	    // below 0.15, new on every run.
	    for (int i=0; i<(probabilityFailure.length); i++) {probabilityFailure[i] =  (float) (rng.nextFloat()*0.15);}
		
		DatacenterMORMHierarchyEC datacenter = null;
		try {
			 // The datacenter gets the hierarchy sizes and its own per-run result file, for
			 // example result_file + "_0.csv" for run 0.
			 datacenter = new DatacenterMORMHierarchyEC (name+ run, characteristics, 
					 new VmAllocationPolicySimpleHierarchyEC(hostList),
						0, VM_PER_HOST, DC_PER_REGION, VM_PER_DC, true, 
						result_file +"_" + run +".csv");
			 datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			 datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			 datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			 datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			 datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			 datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);	
			 datacenter.setExecutionCost(EXEC_COST);
			 datacenter.setRevenue(REVENUE);
			 // The costs, SLO and revenue are set before replication starts. REGION_PER_CLOUD+1
			 // equals the number of database VMs at the head of the list, and dataReplicationMORM
			 // comes last, after the VMs and failure probabilities are in place.
			 datacenter.sendDBId(vmlist);
			 datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
			 datacenter.setFailureProb(probabilityFailure);
			 datacenter.dataReplicationMORM(vmlist, filelist);
			 
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}	
		return datacenter;
	}

	//We create here the DataCenterBroker Entity   
	private static DatacenterBroker createBroker(String name){
		
		// On failure this returns null, and the broker.getId() call in simulation then throws,
		// ending that run inside its catch.
		DatacenterBroker broker = null;
		try {broker = new DatacenterBroker(name);} 
		catch (Exception e) {
			e.printStackTrace();
			return null;}
		return broker;
	}
	
	
	//creation of the file Dataset according to the file properties
	private static List<File> createFile() {

		 List<File> fileList = new ArrayList<File>();
		
		 String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
		 Random rng = new Random();
		 
		 for (int i =0 ; i<NB_FILE;i++) {	
			 // For example, FILE_SIZE_MIN 100 and FILE_SIZE_MAX 200 give sizes from 100 to 199.
			 int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);			 
			 file_size += FILE_SIZE_MIN;	 
			 File file;	
				// The name is a letter cycling every file plus a number counting completed cycles.
				// For example, i=27 gives "relB1", and i=260 gives "relA10".
				try {file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);}
				catch (ParameterException e) {
					// A file that fails to build is kept as a null entry, so the list always has
					// NB_FILE elements and its indices stay aligned.
					file = null;
					e.printStackTrace();}
			 fileList.add(file);
		 }		
	return fileList;}


	//We create all the VM properties
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {

		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();
		
		int mips, hierName;
		int id = 0;
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
		String vmm = "Xen"; //VMM name
		
		// database VMs: the first one is the central one holding every file, then one per region
		for (int i = 1; i<REGION_PER_CLOUD+2; i++) {
			// The central database VM is named 11001 and the region database VMs 21001, 31001 and
			// so on. They take ids 0 to REGION_PER_CLOUD, because id is raised once per pass of
			// this loop.
			hierName = i*10000+1001;
			if (i ==1) {Storage stor = null; try {stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);} 
			catch (ParameterException e1) {
				stor = null;
				e1.printStackTrace();}			
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM,
						CENTRAL_DB_VM_BW,  CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				// Only the central database VM starts with a copy of every file; the region
				// database VMs start empty.
				for (File file : fileList) {
					vm.addFile(file);}
				listofVm.add(vm);}
		
			else{Storage stor = null; try {stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);} 
			catch (ParameterException e1) {
				stor = null;
				e1.printStackTrace();}
		
			VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM,
					DATACENTER_DB_VM_BW,  DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());				
			listofVm.add(vm);}
		id++;}
		
		
		// Worker regions start at 2, which matches the region database VMs, and datacenters start
		// at 2, which keeps the thousands digit 1 for the database VMs. For example, region 2,
		// datacenter 3, node 5 gives the name 23005.
		for (int reg=2; reg < REGION_PER_CLOUD+2; reg++) {
			for (int dc=2; dc < DC_PER_REGION+2; dc++) {
				for (int node=1; node < VM_PER_DC+1; node++) {
					mips = VM_MIPS;
					hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					
					int diskSize = VM_DISK_SIZE;
					Storage stor = null; try {stor = new HarddriveStorage(diskSize);} 
					catch (ParameterException e1) {
						stor = null;
						e1.printStackTrace();}

					// Worker ids continue after the database VMs, so they run from
					// REGION_PER_CLOUD+1 to REGION_PER_CLOUD+VM_COUNT.
					VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, 
							stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}}
			}	System.out.println(listofVm.size());
		return listofVm;
	}


	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random(); 
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10L;
		// Creates NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets, each with a random length and one
		// randomly chosen required file.
		for (int i = 0; i<(NB_CLOUDLET+LAST_CLOUDLET_SEND);i++){
			// Lengths range from CLOUDLET_LENGTH_MIN to CLOUDLET_LENGTH_MAX-1; Random.nextInt
			// throws unless the maximum is greater than the minimum.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			// The file size is passed as the cloudlet's input size, and a null entry left by
			// createFile throws a NullPointerException here.
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// skip the database VMs placed at the start of the VM list
			cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD+1);
			cloudletList.add(cloudlet);
		}
		return cloudletList;
	}
	
	

	//Simulation of the network Topology
	private static void createNetworkTopology (){
		// Adds a link for every ordered pair of VMs, including each VM to itself, so the number of
		// links is the square of the VM count.
		for (int i=0;i<vmlist.size();i++) {
			VmForHierarchyEC srcVm = vmlist.get(i);
			for (int j=0; j<vmlist.size();j++) {
				VmForHierarchyEC dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				double delay = PER_INTER_REG_DELAY ;
				double bw = PER_INTER_REG_BW ;
				// Pairs in different regions keep the inter-region values, pairs in the same
				// region but different datacenters get the intra-region values, and pairs in the
				// same datacenter get the intra-datacenter values.
				if (srcRegion == dstRegion) {
					delay = PER_INTRA_REGION_DELAY ;
					bw = PER_INTRA_REGION_BW;
					if (srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				// Links are keyed by VM id, so they only match if these ids are the ones used when
				// transfers are looked up.
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}
	
	//append the datacenter statistics to the global result file
	public static void writeDatacenterStats(DatacenterEC datacenter ) {
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is fixed to '.' so that a locale using ',' cannot split a value
		// across CSV columns. The pattern has no grouping and keeps at most four decimals, so
		// 1234.56789 becomes "1234.5679".
		DecimalFormat dft = new DecimalFormat("####.####",ds);			
		String data = (datacenter.getName() +","+ dft.format(datacenter.getEnergyConsum()) +","+
				dft.format(datacenter.getTotalCpuEnergy()) +","+ dft.format(datacenter.getTotalRamEnergy()) +","+
				dft.format(datacenter.getTotalNicEnergy()) +","+ dft.format(datacenter.getTotalHddEnergy()) +","+
				dft.format(datacenter.getReplicationEventCounter()) +","+
				dft.format(datacenter.getNumberOfSLABreach()) +","+ dft.format(datacenter.getInterRegionTransfer()) +","+
				dft.format(datacenter.getIntraRegionTransfer()) +","+ dft.format(datacenter.getIntraDatacenterTransfer()) +","+
				dft.format(datacenter.getInterRegionBwCostTotal()) +","+ dft.format(datacenter.getIntraRegionBwCostTotal()) +","+
				dft.format(datacenter.getIntraDatacenterBwCostTotal()) +","+ dft.format(datacenter.getBwCostTotal()) +","+
				dft.format(datacenter.getStorageCostTotal()) +","+ dft.format(datacenter.getExecutionCostTotal()) +","+
				dft.format(datacenter.getPenaltyCostTotal()) +","+ dft.format(datacenter.getRevenue()) +"\n");
		
		// Appends to the file whose header initGlobalResultFile wrote, so the order of the values
		// must stay the same as the header's column order.
		try {FileWriter file = new FileWriter (global_result_file +".csv", true);
			file.append(data);
			file.close();}
		catch (IOException e) {e.printStackTrace();}
	
	}

}
