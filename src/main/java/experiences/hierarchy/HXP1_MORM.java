/*
 * Runs a CloudSim experiment on a hierarchical cloud 25 times with the same parameters and records
 * the results as CSV. The cloud has a central database VM, one database VM per region, and worker
 * VMs grouped by region and datacenter. main reads 34 values from an input CSV into the static
 * fields, derives VM_COUNT and REVENUE, creates a new numbered result directory and logs the
 * parameter set to a version table shared by all experiments. Each run rebuilds the files, VMs and
 * cloudlets into the shared static lists, which createNetworkTopology and createDatacenter then
 * read, so those lists must be filled first. After each simulation ends, one statistics row is
 * appended to the global result file.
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

/**
 * All parameters live in static fields that main fills from the input file, and every method reads
 * them directly, so they must be loaded before any run starts.
 */
public class HXP1_MORM {
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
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
	private static int VM_COUNT;
	private static int HOST_RAM;
	private static int HOST_HDD;
	
	/**
	 * Link bandwidths picked by createNetworkTopology from how far apart two VMs sit: different
	 * regions, same region, or same region and same sub-region.
	 */
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;


	/**
	 * Link delays, chosen by the same three-way split as the bandwidths above.
	 */
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;

	
	
	/**
	 * Forwarded unchanged to the datacenter's setters in createDatacenter; REVENUE below is the
	 * only derived value in this group.
	 */
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Set in main as REVENUE_PER_CLOUDLET times NB_CLOUDLET, for example 0.5 per cloudlet and 1000
	 * cloudlets gives 500.
	 */
	private static double REVENUE;
	
	// list of virtual machines and file
	private static List<VmForHierarchyEC> vmlist;
	/**
	 * Rebuilt on every run by simulation and read by createVms, createCloudlets and
	 * createDatacenter.
	 */
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	
	
	/**
	 * Base folder for input/ and output/, resolved against the directory the program is started
	 * from.
	 */
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_1";
	/**
	 * Set by getOriginalVariables to the root folder, then input/, the file name and .csv.
	 */
	private static String original_variable_path_file;
	private static String result_path_directory;
	/**
	 * Per-run result prefix; createDatacenter appends an underscore, the run index and .csv.
	 */
	private static String result_file;
	/**
	 * Path of the global result CSV without its extension; each writer adds .csv.
	 */
	private static String global_result_file;
	private static String strategyName = "Hierachy_MORM";
	
	/**
	 * Capacity of host 0, which createDatacenter builds apart from the worker hosts with 32 PEs of
	 * this MIPS.
	 */
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 8192 * 8;
	private static int HOST_DB_RAM = 1024 * 1024;
	private static long HOST_DB_HDD = 1<<30;
	
	
	/**
	 * The CENTRAL_DB values size the VM with id 0; the DATACENTER_DB values size the per-region
	 * database VMs with ids 1 to REGION_PER_CLOUD.
	 */
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	
	private static int CENTRAL_DB_VM_MIPS = 32000;
	
	private static int CENTRAL_DB_VM_BW = 8192 * 4;
	private static int CENTRAL_DB_VM_RAM = 1024 * 1024 * 2 / 4;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;

	
	

	// Main section
	public static void main(String[] args) {
		
		// i walks valuesVariable in the input file's line order, so each assignment below takes
		// the next line's value and must stay in this order.
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		NB_FILE = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]); i++;
		
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]); i++;
		//Cloudlet values
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]); i++;
		
		
		//Hierary values
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]); i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]); i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]); i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]); i++;
		
		//VM values
		VM_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]); i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]); i++;
		VM_BW = Integer.parseInt(valuesVariable[i]); i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);i++;

		//Host values
		HOST_RAM = Integer.parseInt(valuesVariable[i]); i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]); i++;
		
		// Bandwidth values
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]); i++;
		
		// Latence values
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		// Cost values
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]); i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]); i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]); i++;
		
		// Both derived values need the hierarchy and revenue fields above to be parsed first.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Reuses the global file's path with the name prefix swapped, so both files sit in the
		// same new result directory.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		
		
		
		// Each repetition gets its own CloudSim init, random files, cloudlets and failure
		// probabilities, and adds one row to the global file.
		for (i = 0; i < 25; i++){
			simulation(i);
			
		}

		


	}

	/**
	 * Runs one repetition. The file list is built before the VMs because the central database VM
	 * receives every file, and the VM list is built before the topology and datacenter, which both
	 * iterate over it. Any exception, including the RuntimeException from createDatacenter, is
	 * caught here, so the remaining repetitions still run but this one writes no stats row.
	 */
	private static void simulation(int i) {
		try {
			
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.

			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBroker broker = createBroker("Final_Broker");
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			

			filelist = createFile();
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);

			// submit vm list to the broker
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			
			// Links are added only on the first run; createVms gives the VMs the same ids and
			// hierarchy codes every time, so the set of pairs does not change between runs.
			if (i == 0){
				createNetworkTopology();
			}
			
			// The run index yields names DC_0, DC_1 and so on, and picks the per-run result file.
			DatacenterEC datacenter = createDatacenter("DC_", i);
			

			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();
			
			// Called after stopSimulation, so the row reflects the completed run.
			writeDatacenterStats(datacenter);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	/**
	 * Counts worker VMs only, not database VMs: 4 per datacenter, 3 datacenters per region and 2
	 * regions gives 24.
	 */
	private static int getVmCount(){
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/**
	 * For each line, takes the text after the first comma and before the second as that line's
	 * value. Slots stay null when the file has fewer than 34 lines; more lines, or a line without
	 * a comma, make the indexing throw. On open or read errors a message is printed and the partly
	 * filled array is returned.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		System.out.println(original_variable_path_file);
		// Initialisation des lignes et de leurs index
		int i = 0;
		String sCurrentLine;
		String[] varValues = new String[34];

		// Ouverture du reader sur le fichier de variable
		try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {

			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
			return varValues;

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}

		return varValues;

	}

	/**
	 * Creates an unused numbered directory under output/ and the strategy name, then writes the
	 * global file's header. The starting index is the number of entries already in the strategy
	 * folder, and it is raised until the directory name is free, so earlier results are kept.
	 * Example: with folder _N1 and version_XP.csv present the count is 2, giving
	 * Resultat_Hierachy_MORM_XP_1_N2 for input Var_XP_1 if that name is free.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy,
			String new_original_file_name) {

		// Creation du nom du repertoire qui sera éventuellement créé
		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		// Si le repertoire n'existe pas, add simplement avec l'index 1
		int index_result;
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		} else {
			// Sinon, trouvé l'index max afin d'add un nouveau résultat sans
			// supprimer les anciens résultats.
			index_result = ResultPath.list().length;
		}

		// substring(4) drops the first four characters of the input name, so Var_XP_1 becomes
		// XP_1; the name must have at least four characters.
		String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result
				+ "/";
		String resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		while (ResultPath.exists()) {
			index_result += 1;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}

		// Création du repertoire avec les bon sous-repertoires
		ResultPath.mkdirs();

		// Création des fichiers de resultats
		
		String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N"
				+ index_result;
		

		// Creation des fichiers réels si besoin avec les descriptions en colonne
		// des fichiers
		try {
			FileWriter file;
			
			file = new FileWriter(result + ".csv");
			
			// Column order matches the values written by writeDatacenterStats.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}
	
	/**
	 * Appends one line to version_XP.csv in the strategy folder: the last path segment of the
	 * result path, then the 34 input values, comma-separated. The header is written only when the
	 * file does not exist yet, so every experiment of this strategy adds to the same table.
	 */
	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		String versionFile =root_path_directory + "output/" + strategyName + "/version_XP.csv";
		java.io.File versionResultFile = new java.io.File (versionFile);
		if (!versionResultFile.exists()){
			try{
				FileWriter file;
				
				file = new FileWriter(versionFile);
				
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
				
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		for(int i = 0; i < valuesVariable.length; i++){
			// The last value ends the line instead of adding a trailing comma; slots left null by
			// a short input file print as null.
			if(i== valuesVariable.length-1){
				varValues = varValues + valuesVariable[i] + "\n";
			}else{
				varValues = varValues + valuesVariable[i] + ",";
			}
		}
		
		try {
			
			// Append mode keeps the rows of earlier experiments.
			FileWriter file = new FileWriter(versionResultFile, true);
			
			file.append(varValues);
			file.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Builds host 0 plus the worker hosts, then passes the VMs, failure probabilities and files to
	 * the datacenter so replication is set up before the simulation starts.
	 */
	private static DatacenterEC createDatacenter(String name,int run) {

		List<Host> hostList = new ArrayList<Host>();
		// A List<VmForHierarchyEC> is not a List<Vm> under Java generics, so the VMs are copied
		// into a base-type list for sendVms.
		List<Vm> tempVmList = new ArrayList<Vm>();
		for (VmForHierarchyEC tpVm : vmlist){
			tempVmList.add(tpVm);
		}		
		
		// Each worker PE is given VM_MIPS MIPS, one VM's worth, and there are VM_PER_HOST PEs per
		// host.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth grows with the number of VMs each host is sized for.
		int bw = VM_BW * VM_PER_HOST;
		
		List<Pe> peDB = new ArrayList<Pe>();
		for (int i = 0; i < 32; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW), HOST_DB_HDD,
				peDB, new VmSchedulerTimeShared(peDB)));
		
		
		// One worker host per VM_PER_HOST worker VMs, rounded up: 10 VMs at 4 per host gives
		// ceil(2.5) = 3 hosts, with ids 1 to 3 after host 0.
		for (int i = 1; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1; i++){
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		// Setup the properties of the data center
		String arch = "x86";// system arc
		String os = "Linux"; // OS
		String vmm = "Xen"; // V mm
		double time_zone = 10.0; // time zone where it is
		double cost = 3.0; // cost/CPU/sec
		double costPerMem = 0.05; // Cost per memory
		double costPerStorage = 0.001; // Cost per hard storage
		double costPerBw = 0.0; // Cost per bandwidth

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		// creating a Datacenter to contain the Host and their environment

		Random rng = new Random();
		// One draw per VM in vmlist, database VMs included, uniform in [0, 0.15).
		float[] probabilityFailure = new float[vmlist.size()];
		for (int i = 0 ; i < probabilityFailure.length ; i++){
			probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
		}
		DatacenterMORMHierarchyEC datacenter = null;
		try {
			datacenter = new DatacenterMORMHierarchyEC(name + run, characteristics, new VmAllocationPolicySimpleHierarchyEC(hostList), 0,VM_PER_HOST,DC_PER_REGION,VM_PER_DC,true,result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendDBId(vmlist);
			// The second argument is the number of database VMs at the front of the list: the
			// central one plus one per region.
			datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
			datacenter.setFailureProb(probabilityFailure);
			datacenter.dataReplicationMORM(vmlist, filelist);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so that simulation's catch ends this run.
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	// We strongly encourage users to develop their own broker policies, to
	// submit vms and cloudlets according
	// to the specific rules of the simulated scenario
	private static DatacenterBroker createBroker(String name) {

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
		File file;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		Random rng = new Random();

		// Création d'un nombre de fichier
		for (int i = 0; i < NB_FILE; i++) {
			// création d'un nombre compris entre la taille minium et la taille
			// maximum attendu
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			// Ajout de la valeur minimum attendu à la valeur obtenu afin d'avoir
			// une
			// valeur entre le minimum et le maximum souhaité
			file_size += FILE_SIZE_MIN;
			try {
				
				// The name is "rel" plus a letter for i mod 26 and a digit for i div 26. Example:
				// i=27 gives "relB1". For i of 260 or more, the number has two digits or more.
				file = new File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26) , file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
				
			} 

			fileList.add(file);
		}

		return fileList;
	}
	
	
	//Les VM 0_0_0 correspond à la base de données dont l'Id est 0
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {

		// Creates a container to store VMs. This list is passed to the broker
		// later
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();

		// VM Parameters
		long size = VM_SIZE; // image size (MB)
		// ids rise by one across both loops, so the database VMs get ids 0 to REGION_PER_CLOUD and
		// the worker VMs follow; createCloudlets and sendVms depend on this layout.
		int id = 0;
		int mips = 0;
		int ram = VM_RAM; // vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; // number of cpus
		String vmm = "Xen"; // VMM name
		int hierName = 0;
		int diskSize;
		
		// Create VMs
		for (int i = 1; i < REGION_PER_CLOUD + 2; i++) {
			// Database VM codes are 11001 for the central VM (i = 1), then 21001, 31001 and so on,
			// one for each region, all in datacenter slot 1, node 1.
			hierName = i * 10000 + 1001;
			// For the first Region => Create a virtual database sever
			if (i == 1) {
				Storage stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB,
						CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName,
						new CloudletSchedulerTimeSharedNewEst());

				// Activate the file copy for Database Vm
				for (File file : fileList) {
					// Only the central database VM starts out holding every file.
					vm.addFile(file);
				}

				listofVm.add(vm);

				
			} else {
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB,
						DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName,
						new CloudletSchedulerTimeSharedNewEst());

				listofVm.add(vm);

				
			}
			id++;
		}

		
		// Create VMs
		for (int reg = 2; reg < REGION_PER_CLOUD + 2; reg++) {
			// Worker datacenters are numbered from 2, so they never share slot 1 with their
			// region's database VM.
			for (int dc = 2; dc < DC_PER_REGION + 2; dc++) {
				for (int node = 1; node < VM_PER_DC + 1; node++) {
					mips = VM_MIPS;
					// The code is region*10000 + dc*1000 + node, so region 2, dc 3, node 5 gives
					// 23005; the digits stay separate only while node is below 1000 and dc below
					// 10.
					hierName = reg * 10000;
					hierName += dc * 1000;
					hierName += node;
					diskSize = VM_DISK_SIZE;
					// create VM
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName,
							new CloudletSchedulerTimeSharedNewEst());

					listofVm.add(vm);
					id++;
				}
			}
		}
		System.out.println(listofVm.size());
		return listofVm;
	}

	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList) {

		// Creates a container to store Cloudlets
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

		// Cloudlet Parameters
		Random rng = new Random();
		long length;
		long fileSize;
		long outputSize = 10;
		UtilizationModel UM = new UtilizationModelFull();

		// Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, each with a length uniform in
		// [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX), so the maximum must exceed the minimum. Each
		// also gets one random required file, whose size becomes its input size, and a fixed
		// output size of 10.
		for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {
			// Can be change with a "PEAK" variable to modulate the length
			// en fonction de l'heure de la journée

			length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			length = length + CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			// Draws among the first NB_FILE entries, which is the whole list createFile builds.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			fileSize = fileChosen.getSize(); // Put in the cloudlet model
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileSize, outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			
			// skip the database VMs placed at the start of the VM list
			cloudlet.setVmId((i % VM_COUNT)+REGION_PER_CLOUD+1);
			cloudletList.add(cloudlet);
		}

		return cloudletList;
	}
	
	private static void createNetworkTopology(){
		// Here we make the hypothesis that you give 3 parameters based on the topology separation
		// Connection SourceId | DestID | Bw | Delay
		for (int i = 0; i < vmlist.size(); i++){
			VmForHierarchyEC srcVm = vmlist.get(i);
			for (int j = 0;j < vmlist.size();j++){
				VmForHierarchyEC dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				//finalisation des comparaison des variables
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				if (srcRegion == dstRegion){
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if (srcDc == dstDc){
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
					
				}
				
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);		
			}			
		}
	}
	
	/**
	 * Append the statistics of the Datacenter to the global result file
	 * 
	 * @param datacenter
	 *            the datacenter
	 */
	public static void writeDatacenterStats(DatacenterEC datacenter) {
		// Initialize the separation character for the float
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forcing '.' keeps decimals distinct from the comma column separator under locales whose
		// decimal mark is a comma.
		ds.setDecimalSeparator('.');
		// Prints at most four decimals with no grouping: 12.345678 becomes 12.3457 and 3.0 becomes
		// 3.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data;

		data = (datacenter.getName() + "," 
				+ dft.format(datacenter.getEnergyConsum())+ ","
				+ dft.format(datacenter.getTotalCpuEnergy())+ ","
				+ dft.format(datacenter.getTotalRamEnergy())+ ","
				+ dft.format(datacenter.getTotalNicEnergy())+ ","
				+ dft.format(datacenter.getTotalHddEnergy())+ ","
				+ dft.format(datacenter.getReplicationEventCounter())+ ","
				+ dft.format(datacenter.getNumberOfSLABreach())+ ","
				+ dft.format(datacenter.getInterRegionTransfer())+ ","
				+ dft.format(datacenter.getIntraRegionTransfer())+ ","
				+ dft.format(datacenter.getIntraDatacenterTransfer())+ ","
				+ dft.format(datacenter.getInterRegionBwCostTotal())+ ","
				+ dft.format(datacenter.getIntraRegionBwCostTotal())+ ","
				+ dft.format(datacenter.getIntraDatacenterBwCostTotal())+ ","
				+ dft.format(datacenter.getBwCostTotal())+ ","
				+ dft.format(datacenter.getStorageCostTotal())+ ","
				+ dft.format(datacenter.getExecutionCostTotal())+ ","
				+ dft.format(datacenter.getPenaltyCostTotal())+ ","
				+ dft.format(datacenter.getRevenue())
				+ "\n");

		try {
			// Append mode adds one row per run under the header from initGlobalResultFile, so a
			// full experiment yields 25 rows.
			FileWriter file = new FileWriter(global_result_file + ".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
