/*
 * Runs a batch of cloud data-management simulations for the "NoRep" strategy and logs energy,
 * transfer, cost and revenue figures to CSV files. main reads 34 parameters from an input CSV into
 * static fields, prepares numbered output files, and runs simulation 25 times. Each run builds
 * files, VMs placed in a region/datacenter hierarchy, cloudlets, a DatacenterNoRepNetEC and, once,
 * an all-pairs VM network topology. After each run, one row of datacenter statistics is appended
 * to the shared global result file. The create methods share state through the static vmlist,
 * filelist and parameter fields, so main must parse parameters before any run.
 */
package experiences.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterNetEC;
import dorraLix.Network.DatacenterNoRepNetEC;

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
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class NXP3_NoRep {
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	/**
	 * Used three ways: as the CloudletBroker's horizon, as the upper bound of its uniform
	 * distribution, and as extra cloudlets added to NB_CLOUDLET.
	 */
	private static int LAST_CLOUDLET_SEND;
	
	// VM Topology
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	
	
	// VM Characteristics and Quantities
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	private static int VM_COUNT; // VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD
	private static int HOST_RAM;
	private static int HOST_HDD;
	
	//Network
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	
	//Costs
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	private static double REVENUE; // NB_CLOUDLET * REVENUE_PER_CLOUDLET
	
	/**
	 * Rebuilt on every run; createDatacenter and createNetworkTopology read vmlist directly, so it
	 * must be assigned before they are called.
	 */
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	
	/**
	 * All input and output paths hang off the working directory, e.g.
	 * "<cwd>/experience/input/Var_XP_3.csv".
	 */
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	/**
	 * Path without extension; writeDatacenterStats appends ".csv" and result_file is derived from
	 * it by renaming the file part.
	 */
	private static String global_result_file;
	
	/**
	 * Names the output subfolder, the result file names and the folder of the shared
	 * version_XP.csv.
	 */
	private static  String strategyName = "NoRep";
	////////////////////////////////////////////
	//                                        //
	//                 -Main-                 //
	//                                        //
	////////////////////////////////////////////
	public static void main(String[] args) {
		// First indexes valuesVariable while parsing, then is reused as the run counter.
		int i = 0;
		
		//Create VARS
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		//initialize other parameters
		{	//File
		// The parse order must match the line order of the input CSV exactly: value k comes from
		// line k+1, and no names are checked.
		NB_FILE = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]); i++;
		
		//Client
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]); i++;
		
		// VM Topology
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]); i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]); i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]); i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]); i++;
		
		// VM Characteristics and Quantities
		VM_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]); i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]); i++;
		VM_BW = Integer.parseInt(valuesVariable[i]); i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]); i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]); i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]); i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]); i++;
		
		//Network
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		
		//Costs
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]); i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]); i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]); i++;
		}
		
		// Derived values depend on parsed fields, so they are computed only after the block above.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file =  initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Only the file-name part contains "Global_Result_" (the folder starts with "Resultat_"),
		// so this yields a sibling per-run prefix in the same folder, later suffixed "_<run>.csv"
		// by createDatacenter.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Runs are independent: each re-initializes CloudSim and redraws all random files, VM file
		// placements and cloudlets, so the 25 rows differ only through randomness.
		for(i=0; i< 25; i++){
			simulation(i);
		}
	}
	/**
	 * A failure anywhere in a run is printed and swallowed, so that run gets no row in the global
	 * file and the loop goes on to the next one.
	 */
	private static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events
			// Initialize the Sim Package.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBroker broker = createBroker("Final_Broker");
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			
			// Cloudlet submission times are spread uniformly between 0 and LAST_CLOUDLET_SEND.
			clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
			// Files must exist before VMs, which receive them, and before cloudlets, which each
			// require one.
			filelist = createFile();
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(), filelist);
			
			// Fifth step: Create Datacenters
			DatacenterNetEC datacenter = createDatacenter("DC_", i);

			
			broker.submitVmList(vmlist); 
			clBroker.submitCloudlet(cloudletlist);
			
			// Links are keyed by VM ids, which are 0 to VM_COUNT-1 on every run, so the topology
			// is built only on the first run and not rebuilt afterwards.
			if(i == 0)
			{
				createNetworkTopology();
			}
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();
	        CloudSim.stopSimulation();
	        writeDatacenterStats(datacenter);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
		
		}	
	// fonction pour calculer revenue
	
 	private static double getRevenue(){
 		// Assumes every one of the NB_CLOUDLET cloudlets earns the same amount, e.g. 0.5 per
 		// cloudlet times 200 cloudlets gives 100.
 		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
 	}
 	private static int getVmCount(){
 		// Counts every VM of the cloud, e.g. 2 VMs per DC, 3 DCs per region and 2 regions give 12
 		// VMs; createVms builds exactly this many.
 		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
 	}
 	//fonction pour récupérer les valeurs des paramètres originaux placés dans un fichier .csv
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){
		// The path is built from the static fields, not from the two arguments, which only appear
		// in the error messages.
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		System.out.println(original_variable_path_file);
		int i =0;
		String sCurrentLine;
		// Sized for exactly the 34 parameters main parses; the input must have one "name,value"
		// line per parameter, and a line without a comma throws ArrayIndexOutOfBoundsException,
		// which the catches below do not handle.
		String varValues[] = new String[34];
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		try {
			original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	               	varValues[i] = sCurrentLine.split(",")[1];
	               	i++;
	        }
			original_buffered_reader.close();
			
			}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found" );
			e.printStackTrace();
			}catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
			}
		// When the file is missing or unreadable, the array is returned with null entries, and
		// main's first Integer.parseInt then fails.
		return varValues;
		}
	
	//fonction pour créer le premier fichier de resultat global 
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name){
		result_path_directory = root_path_directory + "output/" + drStrategy + "/" ;
		int index_result;
		String dirName;
		String result;
		String resultDir;
		java.io.File ResultPath = new java.io.File(result_path_directory);
		
		if(!ResultPath.exists()){
			ResultPath.mkdirs();
			// The number starts at the count of existing entries in the strategy folder, or 1 for
			// a new folder, and the loop below moves it up until no folder of that name exists.
			index_result = 1;
		}else{
			index_result = ResultPath.list().length;
		}
		// substring(4) drops the first four characters of the input name, so "Var_XP_3" becomes
		// "XP_3" and the first folder could be "Resultat_NoRep_XP_3_N1/".
		dirName  =  "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		 
		while(ResultPath.exists()){
			index_result = index_result + 1;
			dirName  =  "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		result =  resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;
		
		try {
			// Writes only the header row; each run later appends one row in the same 19-column
			// order through writeDatacenterStats.
			FileWriter file = new FileWriter(result+ ".csv");
			// créer l'en tête
			file.append("DC"); file.append(",");
			file.append("EnergyTot"); file.append(",");
			file.append("EnergyCPU"); file.append(",");
			file.append("EnergyRAM"); file.append(",");
			file.append("EnergyNIC"); file.append(",");
			file.append("EnergyHDD"); file.append(",");
			file.append("TotRep"); file.append(",");
			file.append("NbBreach"); file.append(",");
			file.append("InterRegionTransfer"); file.append(",");
			file.append("IntraRegionTransfer"); file.append(",");
			file.append("IntraDCTransfer"); file.append(",");
			file.append("InterRegionCost"); file.append(",");
			file.append("IntraRegionCost"); file.append(",");
			file.append("IntraDCCost"); file.append(",");
			file.append("NetworkCost"); file.append(",");
			file.append("StorageCost"); file.append(",");
			file.append("ExecutionCost"); file.append(",");
			file.append("PenaltyCost"); file.append(",");
			file.append("Revenue");
			
			file.append("\n");
			
			
			file.close();
			}catch (IOException e1) {
				e1.printStackTrace();
				}
		return result;
	}
	
	//Fonction permettant d'initialiser le fichier de résultat contenant les informations sur les versions du programme
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// Only the last path segment is logged, e.g. "Result_NoRep_XP_3_N2", which ties each
		// version row to its result folder.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		
		String varValues = filename +",";
		
		// One version file is shared by every experiment of the strategy; the header is written
		// only when the file is first created, and each call appends one row.
		String versionFile = root_path_directory + "output/" + strategyName +  "/" + "version_XP.csv";
		java.io.File  versionResultFile = new	 java.io.File(versionFile);
		if(!versionResultFile.exists())
		
		{try {
			FileWriter file = new FileWriter(versionFile);
			//Append the header 
			file.append("filename");file.append(",");
			file.append("NB_FILE");file.append(",");
			file.append("FILE_SIZE_MIN");file.append(",");
			file.append("FILE_SIZE_MAX");file.append(",");
			file.append("NB_CLOUDLET");file.append(",");
			file.append("CLOUDLET_LENGTH_MIN");file.append(",");
			file.append("CLOUDLET_LENGTH_MAX");file.append(",");
			file.append("CLOUDLET_PES_NB");file.append(",");
			file.append("LAST_CLOUDLET_SEND");file.append(",");
			file.append("VM_PER_HOST");file.append(",");
			file.append("VM_PER_DC");file.append(",");
			file.append("DC_PER_REGION");file.append(",");
			file.append("REGION_PER_CLOUD");file.append(",");
			file.append("VM_PES_NB");file.append(",");
			file.append("VM_MIPS");file.append(",");
			file.append("VM_RAM");file.append(",");
			file.append("VM_BW");file.append(",");
			file.append("VM_SIZE");file.append(",");
			file.append("VM_DISK_SIZE");file.append(",");
			file.append("HOST_RAM");file.append(",");
			file.append("HOST_HDD");file.append(",");
			file.append("PER_INTER_REG_BW");file.append(",");
			file.append("PER_INTRA_REGION_BW");file.append(",");
			file.append("PER_INTRA_DATACENTER_BW");file.append(",");
			file.append("PER_INTER_REG_DELAY");file.append(",");
			file.append("PER_INTRA_REGION_DELAY");file.append(",");
			file.append("PER_INTRA_DATACENTER_DELAY");file.append(",");
			file.append("RESP_TIME_SLO");file.append(",");
			file.append("EXEC_COST");file.append(",");
			file.append("PER_INTER_REG_BW_COST");file.append(",");
			file.append("PER_INTRA_REGION_BW_COST");file.append(",");
			file.append("PER_INTRA_DATACENTER_BW_COST");file.append(",");
			file.append("PER_MO_STORAGE_COST");file.append(",");
			file.append("PER_BREACH_PENALTY_COST");file.append(",");
			file.append("REVENUE_PER_CLOUDLET");
			
			file.append("\n");
			file.close();
			}catch (IOException e) { 
				e.printStackTrace();
			}}
		// Joins all raw input values with commas and ends the row with a newline after the last
		// one.
		for(int i=0; i<valuesVariable.length;i++)
		{
			if(i==valuesVariable.length-1)
				varValues += valuesVariable[i] +"\n";
			else
				varValues += valuesVariable[i] +",";
		
		}
		try {
			// Opened in append mode so earlier experiments' rows are kept.
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
			}catch (IOException e) { 
				e.printStackTrace();		}
	}
	
	private static DatacenterNetEC createDatacenter(String name, int run){

		// Here are the steps needed to create the datacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has VM_PER_HOST cores.

		// 3. Create PEs and add these into a list.
		int mips = VM_MIPS;

		// 4. Create Host with its id and list of PEs and add them to the list
		// of machines
		int ram = HOST_RAM; // Unité mo
		long storage = HOST_HDD; // Unité mo
		// Host bandwidth is sized for a full host, e.g. VM_BW 100 with 4 VMs per host gives 400.
		int bw = VM_BW * VM_PER_HOST; //Unité   Mb/s

		
		// VM_COUNT is divided as a double, so Math.ceil rounds up: 10 VMs at 3 per
		// host give 4 hosts. A VM_PER_HOST of zero makes the host count infinite.
		for(int i =0; i<Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
			List<Pe> peList = new ArrayList<Pe>();
			// Each host gets one PE per VM it is meant to hold, each at VM_MIPS, with PE ids
			// restarting at 0 on every host.
			for(int j=0;j<VM_PER_HOST;j++)
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							)
					);		
		}

		
		// 5. Create a DatacenterCharacteristics object that stores the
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
		
		// 6. Finally, we need to create the datacenter object.
		DatacenterNetEC datacenter = null;
		try {
			// The run number makes both the datacenter name (e.g. "DC_3", the first column of the
			// global row) and its own per-run result file distinct.
			datacenter = new DatacenterNoRepNetEC(name + run, characteristics, 
					new VmAllocationPolicySimple(hostList), 0, true, 
					result_file +"_"+ run + ".csv" ,VM_PER_HOST );
			// Cost and SLO settings come from the input file and must be set before the simulation
			// starts, since the datacenter's totals read later come from them.
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			

			// Reads the static vmlist, so createVms must have run first in the same run.
			datacenter.sendVms(vmlist);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	//We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
	//to the specific rules of the simulated scenario
	private static DatacenterBroker createBroker(String name){

		// Returns null when construction throws; simulation's later broker.getId() call then
		// throws, and its catch ends that run.
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;
	}

	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		
		// Letters cycle by index modulo 26, and the floor-divided index adds a number, so names
		// stay distinct across the NB_FILE files.
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int i;
		Random rng = new Random();
		for(i=0; i< NB_FILE; i++){
			//File size changes according to FILE_SIZE_MIN and FILE_SIZE_MAX, caution if FILE_SIZE_MAX = FILE_SIZE_MIN -> nextInt(0) fails!
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file;
			//TODO verify the format of the file name
			try {
				// Names are one letter plus a number, for example i=27 gives "relB1". Past 260
				// files, the number has two digits or more.
				file = new File("rel"+ Lettres.charAt(i%26) +Math.floorDiv(i, 26),
						 file_size);
			} catch (ParameterException e) {
				// The list still gets one entry per index, holding null where the File could not
				// be built.
				file = null;
				e.printStackTrace();
			};
			
			fileList.add(file);
		}
		 
		 return fileList;
	}
	private static List<Vm> createVms(int bokerId, List<File> fileList){
		//Creates a container to store VMs. This list is passed to the broker later
		ArrayList<Vm> listofVm = new ArrayList<Vm>();
		Random rng = new Random();
		//for loop ici pour créer les id 
		
		int id =0;
		int mips;
		// All VMs share the same image size, RAM, bandwidth and PE count; only the id,
		// hierarchical name and disk differ.
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM ; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		int hierName;
		
		
		for(int reg =1;reg<REGION_PER_CLOUD+1; reg++){
			for(int dc =1;dc<DC_PER_REGION+1; dc++){
				for(int node =1 ; node<VM_PER_DC+1; node++){
					mips = VM_MIPS;
					// Packs the position as region*10000 + dc*1000 + node, e.g. region 2,
					// datacenter 3, node 5 gives 23005; distinct values need VM_PER_DC below 1000
					// and DC_PER_REGION below 10.
					hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					// Each VM gets its own HarddriveStorage of 100 times VM_DISK_SIZE; if creation
					// fails, the VM is built with a null storage.
					int diskSize = VM_DISK_SIZE * 100;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					} 
					Vm vm =new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);					
					// Ids run from 0 upward in region, then datacenter, then node order, so they
					// match list indices used by get(i) elsewhere.
					id ++;
				}
			}
		}
		 
		 // Each file is placed on one uniformly random VM; a VM may hold several files or none.
		 for( File file : fileList){
			 int vmChosen = rng.nextInt(VM_COUNT);
			 listofVm.get(vmChosen).addFile(file);
		 }
		 return listofVm;
	}
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		
		 //cloudlet parameters
		 UtilizationModel UM = new UtilizationModelFull();
		 long outputSize = 10L;
		 // Builds NB_CLOUDLET plus LAST_CLOUDLET_SEND cloudlets, with ids 0 upward.
		 for(int i =0;i<NB_CLOUDLET+LAST_CLOUDLET_SEND; i++){
			//Cloudlet length changes according to CLOUDLET_LENGTH_MIN and CLOUDLET_LENGTH_MAX, caution if CLOUDLET_LENGTH_MIN = CLOUDLET_LENGTH_MAX -> nextInt(0) fails!
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB; //number of cpus
			// The required file is uniform over all NB_FILE files, and its size becomes the
			// cloudlet's input file size.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			
			
			Cloudlet cloudlet = new Cloudlet(i,length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// VMs are assigned round-robin, e.g. with 12 VMs cloudlet 13 goes to VM 1, independent
			// of where its file lives.
			cloudlet.setVmId(i%VM_COUNT);
			cloudletList.add(cloudlet);
		 }
		return cloudletList;
	}
	private static void  createNetworkTopology(){
		int i,j;
		// Adds a link for every ordered VM pair, self-pairs included, so 12 VMs give 144 addLink
		// calls.
		for(i=0;i<VM_COUNT;i++)
		{
			Vm srcVm = vmlist.get(i);
			for(j=0;j<VM_COUNT;j++)
			{
				Vm dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				// Starts from inter-region values and narrows to intra-region, then to
				// intra-datacenter, when the region and then the sub-region match; a self-pair
				// gets the intra-datacenter values.
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				if(srcRegion==dstRegion){
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc==dstDc){
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
					
				}
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
					
			}
		}
	}
	public static void writeDatacenterStats(DatacenterNetEC datacenter){
		
		// apply a format to the numbers  
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Uses '.' as the separator regardless of locale so the CSV commas stay unambiguous; up to
		// four decimals are kept with no grouping, e.g. 3.14159 prints as "3.1416" and 2.0 as "2".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		
		// The 19 fields follow the header order written by initGlobalResultFile; the values are
		// read after stopSimulation, when the run is complete.
		String data =  datacenter.getName()+","
						+dft.format(datacenter.getEnergyConsum()) +","
						+dft.format(datacenter.getTotalCpuEnergy()) +","
						+dft.format(datacenter.getTotalRamEnergy()) +","
						+dft.format(datacenter.getTotalNicEnergy()) +","
						+dft.format(datacenter.getTotalHddEnergy()) +","
						
						+dft.format(datacenter.getReplicationEventCounter())+","
						+dft.format(datacenter.getNumberOfSLABreach())+","
						+dft.format(datacenter.getInterRegionTransfer()) +","
						+dft.format(datacenter.getIntraRegionTransfer()) +","
						+dft.format(datacenter.getIntraDatacenterTransfer()) +","

						+dft.format(datacenter.getInterRegionBwCostTotal()) +","
						+dft.format(datacenter.getIntraRegionBwCostTotal()) +","
						+dft.format(datacenter.getIntraDatacenterBwCostTotal()) +","
						
						+dft.format(datacenter.getBwCostTotal()) +","
						+dft.format(datacenter.getStorageCostTotal()) +","
						+dft.format(datacenter.getExecutionCostTotal()) +","
						+dft.format(datacenter.getPenaltyCostTotal()) +","
						+dft.format(datacenter.getRevenue())

						+"\n";
		

		try {
			// Append mode adds one row per completed run under the single header.
			FileWriter file = new FileWriter(global_result_file+ ".csv", true);
			file.append(data);
			file.close();
			}catch (IOException e) { 
				e.printStackTrace();
			}
		}

	
}
