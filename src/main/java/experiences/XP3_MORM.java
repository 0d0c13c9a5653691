/*
 * Runs a CloudSim replication experiment: main reads 34 settings from input/Var_XP_3.csv (one
 * "name,value" per line), logs them as a row in version_XP.csv, creates a fresh numbered result
 * folder, and then runs 25 independent simulations. Each run rebuilds random files, VMs spread
 * over a region/datacenter/node hierarchy, and cloudlets. It then starts a DatacenterMORMEC that
 * places file replicas and appends one statistics row to the shared global CSV. The static lists
 * filelist and vmlist carry data between the build steps, so createFile, createVms,
 * createNetworkTopology and createDatacenter must run in that order.
 */
package experiences;

import dorraLix.CloudletBroker;
import dorraLix.DatacenterEC;
import dorraLix.DatacenterMORMEC;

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
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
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
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class XP3_MORM {
	
	
	// File Variable
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;

	// Cloudlet Variable
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;
	
	// Hierarchy Variable
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;

	// VM Variable
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * Not read from the settings file; main derives it from the hierarchy counts after parsing,
	 * and createVms, createCloudlets, createDatacenter and createNetworkTopology all size their
	 * loops or random ranges by it.
	 */
	private static int VM_COUNT;

	// Host Variable
	private static int HOST_RAM;
	private static int HOST_HDD;

	// Bandwidth Variable
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;

	// Latency variable
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;

	// Economical Variable
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Derived by main as REVENUE_PER_CLOUDLET times NB_CLOUDLET and handed to each datacenter
	 * through setRevenue.
	 */
	private static double REVENUE;
	
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
		
	// File Management Variable
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	/**
	 * Base name of the settings CSV under input/; its text after the first four characters, "XP_3"
	 * for this value, becomes part of the result folder and file names.
	 */
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	/**
	 * Names the output subfolder, output/MORM/, and is embedded in every result folder and file
	 * name.
	 */
	private static String strategyName = "MORM";
	
	public static void main(String[] args) {

		// Index into the settings array; each parse advances it by one, so the field order here
		// must match the line order of the settings file exactly. The same variable is reused
		// later as the run counter.
		int i=0;
		
		/* Get data file */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i++]);
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i++]);
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i++]);
		VM_PER_HOST = Integer.parseInt(valuesVariable[i++]);
		VM_PER_DC = Integer.parseInt(valuesVariable[i++]);
		DC_PER_REGION = Integer.parseInt(valuesVariable[i++]);
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i++]);
		VM_PES_NB = Integer.parseInt(valuesVariable[i++]);
		VM_MIPS = Integer.parseInt(valuesVariable[i++]);
		VM_RAM = Integer.parseInt(valuesVariable[i++]);
		VM_BW = Integer.parseInt(valuesVariable[i++]);
		VM_SIZE = Integer.parseInt(valuesVariable[i++]);
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i++]);
		HOST_RAM = Integer.parseInt(valuesVariable[i++]);
		HOST_HDD = Integer.parseInt(valuesVariable[i++]);
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i++]);
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i++]);
		EXEC_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i++]);
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i++]);
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i++]);

		// Define other var
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();

		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Only the file name part contains "Global_Result_", so the per-run path differs from the
		// global one just in its final segment; the datacenter later appends "_<run>.csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		//Boucle Simulation
		int nbSimulation = 25;
		// Each of the 25 runs appends one row to the global CSV and writes its own per-run file; a
		// run that throws is reported by simulation and the loop continues.
		for(i=0; i < nbSimulation; i++)
			simulation(i);
		
		
	}// main
	
	private static void simulation(int i)
	{
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.		
			int num_user = 1; // number of grid users
			// CloudSim.init is called afresh on each run, so every simulation starts from a new
			// clock and entity set.
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Third step: Create Broker	
			DatacenterBroker broker = createBroker("Final_Broker");
			// Cloudlets go to this broker while VMs go to the DatacenterBroker; the cloudlets
			// still point at that broker through their user id.
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			// Create file before VM because a random process distribute file to VM
			filelist = createFile();

			//Create Vm
			vmlist = createVms(broker.getId(), filelist);

			// Create Cloudlets
			cloudletlist = createCloudlets(broker.getId(), filelist);

			// Submit vm list to the broker
			broker.submitVmList(vmlist);
			// Besides the NB_CLOUDLET main cloudlets, createCloudlets builds LAST_CLOUDLET_SEND
			// extra ones, and all of them are submitted here.
			clBroker.submitCloudlet(cloudletlist);
			
			// Network Topology
			if(i==0)
			{
				// Runs only on the first simulation. It reads vmlist, so it must come after
				// createVms; every run gives its VMs the same ids 0 to VM_COUNT-1, which are the
				// node ids used for the links.
				createNetworkTopology();
			}
			

			// Fifth step: Create Datacenters
			DatacenterEC datacenter =createDatacenter("DC_",i);

			// Sixth step: Starts the simulation
			CloudSim.startSimulation();
			
			// The statistics are read only after the simulation has stopped, so the counters are
			// final when writeDatacenterStats formats them.
			CloudSim.stopSimulation();

			// Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			

		}// try
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}// catch
	}
	
	
	/**
	 * Example: 0.5 revenue per cloudlet and 1000 cloudlets give 500; the LAST_CLOUDLET_SEND extra
	 * cloudlets are not counted.
	 */
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}

	/**
	 * Total VMs across the whole cloud; for example 10 VMs per datacenter, 3 datacenters per
	 * region and 2 regions give 60. VM_PER_HOST plays no part here.
	 */
	private static int getVmCount() {
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}

	/**
	 * The path is built from the static root_path_directory and original_file_name fields; the two
	 * parameters appear only in the error messages.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		 
		System.out.println(original_variable_path_file);
		
		int i=0;
		// Sized for exactly the 34 settings main parses; each line of the file fills one slot in
		// order.
		String[] varValues = new String[34];
		try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			
			String sCurrentLine;
		 
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// Keeps only the second comma-separated field, so each line must look like
				// "NAME,value"; a line with no comma throws ArrayIndexOutOfBoundsException, which
				// neither catch handles.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
	 
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
		return varValues;
		
	
	}
	
	/**
	 * Returns the global result path without the ".csv" suffix, so callers can derive sibling
	 * names; the header written here fixes the column order that writeDatacenterStats must follow.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		String result, resultDir, dirName;
		int index_result;

		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		
		// Create one if there is no directory for the output
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			// For a new output folder, numbering starts at 1.
			index_result = 1;
		}
		// Otherwise define current output index directory
		else {
			// Otherwise the starting index is the number of entries in the folder, which includes
			// version_XP.csv as well as earlier result folders; the loop below only moves it
			// upward.
			index_result = ResultPath.list().length;
		}

		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) +  "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		// Increments until an unused folder name is found. Example: with version_XP.csv and
		// Resultat_MORM_XP_3_N1 present, the index starts at 2; if N2 also exists, the folder
		// becomes N3.
		while(ResultPath.exists()){
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) +  "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		// Example result: output/MORM/Resultat_MORM_XP_3_N3/Global_Result_MORM_XP_3_N3.
		result= resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;
			
		// CSV
		try
		{
		    // Opened without append mode, so any earlier file at this path is replaced by a
		    // header-only file.
		    FileWriter file  = new FileWriter(result + ".csv");
		    //Header
		    file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,"
		    		+ "InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");

		    file.close();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Appends one row naming the run and listing all raw settings, so each result folder can be
	 * matched back to its inputs.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		// Takes the last path segment, for example Result_MORM_XP_3_N3; the path must use "/"
		// separators for this split to work.
		String filename = path_level[path_level.length - 1];
		String varValues = filename + ",";
		
		String versionFile = root_path_directory + "output/" + strategyName + "/" + "version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the version file does not exist yet; later experiments
		// just append rows under it.
		if(!versionResultFile.exists()) {
			// Header in VersionResultFile
			try
			{
				FileWriter file  = new FileWriter(versionFile);
			    file.append("filename," +
			    		"NB_FILE," +
			    		"FILE_SIZE_MIN," +
			    		"FILE_SIZE_MAX," +
			    		"NB_CLOUDLET," +
			    		"CLOUDLET_LENGTH_MIN," +
			    		"CLOUDLET_LENGTH_MAX," +
			    		"CLOUDLET_PES_NB," +
			    		"LAST_CLOUDLET_SEND," +
			    		"VM_PER_HOST," +
			    		"VM_PER_DC," +
			    		"DC_PER_REGION," +
			    		"REGION_PER_CLOUD," +
			    		"VM_PES_NB," +
			    		"VM_MIPS," +
			    		"VM_RAM," +
			    		"VM_BW," +
			    		"VM_SIZE," +
			    		"VM_DISK_SIZE," +
			    		"HOST_RAM," +
			    		"HOST_HDD," +
			    		"PER_INTER_REG_BW," +
			    		"PER_INTRA_REGION_BW," +
			    		"PER_INTRA_DATACENTER_BW," +
			    		"PER_INTER_REG_DELAY," +
			    		"PER_INTRA_REGION_DELAY," +
			    		"PER_INTRA_DATACENTER_DELAY," +
			    		"RESP_TIME_SLO," +
			    		"EXEC_COST," +
			    		"PER_INTER_REG_BW_COST," +
			    		"PER_INTRA_REGION_BW_COST," +
			    		"PER_INTRA_DATACENTER_BW_COST," +
			    		"PER_MO_STORAGE_COST," +
			    		"PER_BREACH_PENALTY_COST," +
			    		"REVENUE_PER_CLOUDLET" + 
			    		"\n");
		
			    file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		//Add values
		for(int i = 0; i < valuesVariable.length; i++) {
			// The last value ends the row with a newline, and all others are followed by commas;
			// the row then has the file name plus the 34 values, matching the 35 header columns.
			if(i == valuesVariable.length -1){
				varValues += valuesVariable[i] + "\n";
			}
			else {
				varValues += valuesVariable[i] + ",";
			}
		}
		try{
			// Opened in append mode so earlier experiment rows are kept.
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return;
	}

	//Create Datacenter
	private static DatacenterEC createDatacenter(String name, int run)
	{
//		Entitée représentant l'ensemble des Hosts du Datacenter
		List<Host> hostList = new ArrayList<Host>();
//		Creation de DATA Center takes Host objects, OS, VMM, and cost.
//		Host takes PeList, RAM, MIPS, Storage, BW, and VMScheduler.
		int mips = VM_MIPS; 
		int ram = HOST_RAM; 
		long storage = HOST_HDD; 
		// A host's bandwidth is sized to serve VM_PER_HOST VMs at VM_BW each.
		int bw = VM_BW*VM_PER_HOST;
		
		
		// Host count is VM_COUNT divided by VM_PER_HOST, rounded up; for example 60 VMs at 4 per
		// host give 15 hosts, and 62 would give 16.
		for (int i = 0 ; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
		{
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j < VM_PER_HOST; j++) // 1 CPU per VM per Host
			{
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),storage,peList,
					new VmSchedulerTimeShared(peList)));
		}

		//Argument formultiple Datacenter Characteristics
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0;			// the cost of using bw in this resource 0 by default
//		Create what specify name of Datacenter and characteristics, allocate Vm and   hosts
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		//Probability of Failure for each VM
		Random rng = new Random();
		// Reads the static vmlist, so createVms must already have run; each VM gets a failure
		// probability drawn uniformly from 0 (inclusive) to 0.15 (exclusive).
		float [] probabilityFailure = new float[vmlist.size()];
		for (int i = 0; i<probabilityFailure.length; i++) {
			probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
		}
	
		DatacenterMORMEC datacenter = null;
		try {
			// Construction or replication failures are rethrown, so simulation skips the run.
			datacenter = new DatacenterMORMEC(name + run, characteristics, new VmAllocationPolicySimple(hostList),0,true, result_file + "_" + run + ".csv",VM_PER_HOST);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.setFailureProb(probabilityFailure);
			// Replica placement runs once the cost, SLO and failure settings above are in place,
			// using the same file and VM lists built for this run.
			datacenter.dataReplicationMORM(vmlist, filelist);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	
	//Create Broker
	private static DatacenterBroker createBroker(String name){
		// If construction throws, null is returned, and simulation's broker.getId() call then
		// throws into its own catch, which ends that run.
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;
	}

	private static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		Random rng = new Random();
		for (int i = 0 ; i < NB_FILE ; i++)
		{
			// Random.nextInt needs a positive bound, so FILE_SIZE_MAX must exceed FILE_SIZE_MIN;
			// sizes fall from FILE_SIZE_MIN up to FILE_SIZE_MAX minus one.
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file;
			try {
				// Names go relA0..relZ0, then relA1, and so on; from the 261st file on, relA10.
				file = new File("rel" +  Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A file whose constructor threw is still added as null, so the list always holds
			// NB_FILE entries.
			fileList.add(file);
		}
		return fileList;
	}
	
	
	//Create VM
	private static List<Vm> createVms(int bokerId, List<File> fileList)
	{
		ArrayList<Vm> listofVm = new ArrayList<Vm>();	
		Random rng = new Random();
		//VM Parameters
//		Taille du Vm pour migrer
		long size = VM_SIZE; 
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW; //DATA BW(mbits/s)
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //vmm name


		// Ids run from 0 to VM_COUNT-1 in region, then datacenter, then node order;
		// createCloudlets and createNetworkTopology rely on this dense numbering.
		int id = 0;
		for (int reg = 1; reg<REGION_PER_CLOUD+1;reg++) {
			for (int dc = 1; dc<DC_PER_REGION+1;dc++) {
				for(int node = 1; node<VM_PER_DC+1;node++) {

					// uniq ID per Vm (contains Region, DC and node number)
					int mips = VM_MIPS;
					// Example: region 2, datacenter 3, node 5 gives 23005. The parts stay
					// separable only while nodes stay below 1000 and datacenters below 10.
					int hierName = reg*10000;
					hierName += dc*1000;
					hierName +=node;
			

					// Each VM's disk is VM_DISK_SIZE scaled by 100; if the storage constructor
					// throws, the VM is built with null storage.
					int diskSize = VM_DISK_SIZE*100;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					
					Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeShared());
					listofVm.add(vm);
					id ++;
				}
			}
		}
		for (File file : fileList )
		{
			// Each file is placed on one VM picked uniformly from all VM_COUNT, so a VM may hold
			// several files or none.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}
		return listofVm;
	}



	//Create cloudlet
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList)
	{
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		
		//cloudlet parameters
		// Fully utilizes model
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;
		
		// Builds LAST_CLOUDLET_SEND cloudlets beyond NB_CLOUDLET; for example 1000 plus 50 gives
		// 1050.
		for (int i= 0 ; i< NB_CLOUDLET + LAST_CLOUDLET_SEND; i++)
		{
			// As with file sizes, CLOUDLET_LENGTH_MAX must exceed CLOUDLET_LENGTH_MIN; lengths
			// fall from the minimum up to the maximum minus one.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN; 
			int pes_number = CLOUDLET_PES_NB; 
			
			// The chosen file's size becomes the cloudlet's input size, and its name is registered
			// as the one file the cloudlet requires.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			Cloudlet cloudlet =new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize,UM,UM,UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			
			// setting the owner of this cloudlet
			cloudlet.setUserId(brokerId);
			// Cloudlets go round-robin over VM ids; with 60 VMs, cloudlet 61 targets VM 1.
			cloudlet.setVmId(i%VM_COUNT);
			cloudletList.add(cloudlet);
		}
		return cloudletList;
	}
	
	private static void createNetworkTopology() {
		// Adds a link for every ordered VM pair, including each VM to itself, which gets the
		// intra-datacenter values; 60 VMs give 3600 links.
		for(int i = 0 ; i < VM_COUNT ; i++) {
			Vm srcVm = vmlist.get(i);
			for(int j = 0 ; j < VM_COUNT ; j++) {
				Vm dstVm = vmlist.get(j);

				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				// Starts from the inter-region values and narrows them: same region selects
				// intra-region values, and same region plus same sub-region selects
				// intra-datacenter values.
				if(srcRegion == dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}

				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}
	
	
	

	public static void writeDatacenterStats(DatacenterEC datacenter)
	{
	    DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    ds.setDecimalSeparator('.');
	    // The decimal separator is forced to '.' so commas in some locales cannot break the CSV.
	    // At most four decimals are kept, so 12.345678 prints as 12.3457 and 3.0 as 3.
	    DecimalFormat dft = new DecimalFormat("####.####", ds);
	    
	    // Fields follow the header order written by initGlobalResultFile; the datacenter name,
	    // such as DC_4, identifies the run.
	    String data = datacenter.getName() + ","
			+ dft.format(datacenter.getEnergyConsum()) + ","
			+ dft.format(datacenter.getTotalCpuEnergy()) + ","
			+ dft.format(datacenter.getTotalRamEnergy()) + ","
			+ dft.format(datacenter.getTotalNicEnergy()) + ","
			+ dft.format(datacenter.getTotalHddEnergy()) + ","
			+ dft.format(datacenter.getReplicationEventCounter()) + ","
			+ dft.format(datacenter.getNumberOfSLABreach()) + ","
			+ dft.format(datacenter.getInterRegionTransfer()) + ","
			+ dft.format(datacenter.getIntraRegionTransfer()) + ","
			+ dft.format(datacenter.getIntraDatacenterTransfer()) + ","
			+ dft.format(datacenter.getInterRegionBwCostTotal()) + ","
			+ dft.format(datacenter.getIntraRegionBwCostTotal()) + ","
			+ dft.format(datacenter.getIntraDatacenterBwCostTotal()) + ","
			+ dft.format(datacenter.getBwCostTotal()) + ","
			+ dft.format(datacenter.getStorageCostTotal()) + ","
			+ dft.format(datacenter.getExecutionCostTotal()) + ","
			+ dft.format(datacenter.getPenaltyCostTotal()) + ","
			+ dft.format(datacenter.getRevenue()) + "\n";

	    try
		{
		    // Append mode adds one row per run below the header.
		    FileWriter file  = new FileWriter(global_result_file + ".csv", true);
		    file.append(data);
		    file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
	}


}
