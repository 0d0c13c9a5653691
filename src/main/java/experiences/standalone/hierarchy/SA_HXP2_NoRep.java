package experiences.standalone.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterNoRepHierarchyEC;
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

/*
 * SA : Standalone
 * HXP : HierarCloud Experience
 * 2 : numéro identifiant l'expérience à choisir selon le fichier "Var_XP_2"
 * NoRep : DC à demande nulle pour tester la topologie hiérachique sans stratégie de replication
 */
public class SA_HXP2_NoRep {
	//Configuration
	private static int NB_FILE, FILE_SIZE_MIN, FILE_SIZE_MAX, NB_CLOUDLET,
					   CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX, CLOUDLET_PES_NB, LAST_CLOUDLET_SEND,
					   VM_PER_HOST, VM_PER_DC, DC_PER_REGION, REGION_PER_CLOUD, VM_PES_NB, VM_MIPS,
					   VM_RAM, VM_BW, VM_SIZE, VM_DISK_SIZE, HOST_RAM, HOST_HDD;
	private static double PER_INTER_REG_BW, PER_INTRA_REGION_BW, PER_INTRA_DATACENTER_BW,
						 PER_INTER_REG_DELAY, PER_INTRA_REGION_DELAY, PER_INTRA_DATACENTER_DELAY,
						 RESP_TIME_SLO, PER_INTER_REG_BW_COST, EXEC_COST, PER_INTRA_REGION_BW_COST,
						 PER_INTRA_DATACENTER_BW_COST, PER_MO_STORAGE_COST, PER_BREACH_PENALTY_COST, REVENUE_PER_CLOUDLET, REVENUE;

	//Info sur le VMs et les autres entitées
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	//Nom des fichiers variables
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	private static String result_path_directory,result_file,global_result_file;
	private static String strategyName = "Hierachy_NoRep";

	//Constantes
	private static int HOST_DB_MIPS = 64000;
    private static int HOST_DB_BW = 65536;
    private static int HOST_DB_RAM = 1048576;
    private static long HOST_DB_HDD = 1073741824;
    
    /*
     * Ressources des VMs des DBs : la DB centrale (celle du cloud) et les DBs des autres régions.
     */
    private static int CENTRAL_DB_VM_PES_NB = 16;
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
	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		//Importing variables
		int i=0;
		// The order of the lines in the CSV has to match the order of these assignments. Each
		// line's second comma-separated field is read by position, so inserting or removing a line
		// in the file shifts every later value.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]); i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]); i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]); i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]); i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]); i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]); i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]); i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]); i++;
		VM_BW = Integer.parseInt(valuesVariable[i]); i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]); i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]); i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]); i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]); i++;
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]); i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]); i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]); i++;
		
		//Variable dérivée
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();

		//Writting result file
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run file names are derived from the global one, with the run number added later
		// in createDatacenter. Both sit in the same freshly created result directory.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file,valuesVariable);

		// Runs 25 independent simulations. Each run re-initialises CloudSim and rebuilds files,
		// VMs and cloudlets with fresh random draws, and then appends one row to the global result
		// file.
		for (i=0;i<25;i++) {
			simulation(i);
		}
	}

	private static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			//Second step: Create Broker
			DatacenterBroker broker = createBroker("Final_Broker");
			int brokerId = broker.getId();

			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
			
			//Third step: Create files, virtual machines and cloudlets

			filelist = createFile();
			vmlist = createVms(brokerId,filelist);

			cloudletlist = createCloudlets(brokerId,filelist);

			// Fourth step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterEC datacenter = createDatacenter("DC_",i);

			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			
			// Creation of the topology, only once
			// Notice that the DB, given its hierName above, will be set to the id 0.
			if (i == 0) {
				createNetworkTopology();
			}
			
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over

			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	// TODO : revenu basé sur la taille des cloudlets, ou sur le nombre?
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	private static int VM_COUNT;
	private static int getVmCount() {
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		// Both parameters are ignored here: the path is built from the static fields. The
		// parameters only appear in the error messages.
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		System.out.println(original_variable_path_file);
		int i = 0;
		// The array holds at most 34 values, which is the number main reads. Any extra line in the
		// file throws ArrayIndexOutOfBoundsException. Fewer lines leave null entries, and parseInt
		// then fails on them. If the file is missing, the array is returned with every entry null.
		String[] varValues = new String[34];
		try {
			FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name 
					+ "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (java.io.IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		return varValues;
	}
	
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy,String new_original_file_name) {
		result_path_directory = root_path_directory + "output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		int index_result;
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}
		else {
			// The next index starts at the number of entries already in the strategy directory,
			// and that count includes version_XP.csv. The while loop below then moves it forward
			// past any Resultat_ directory that already exists.
			index_result = ResultPath.list().length;
		}
		// substring(4) drops the first four characters of the variable-file name, so "Var_XP_2"
		// becomes "XP_2". This means the name must be at least 4 characters long.
		String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		String resultDir = result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		String result = resultDir
				+ "Global_Result_"
				+ drStrategy + "_"
				+ new_original_file_name.substring(4)
				+ "_" + "N"
				+ index_result;
		try {
	        FileWriter file = new FileWriter(result + ".csv");
	        file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,"
					+ "NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,"
					+ "NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
	        file.close();
		}
		catch (IOException e1) {e1.printStackTrace();}
		
		return result;
	}
	
	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		String versionFile = root_path_directory + "output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the version file is first created. After that, every
		// launch appends one row that ties the result file name to the parameter values used.
		if (!versionResultFile.exists()) {
			try {
		        FileWriter file = new FileWriter(versionFile);
		        file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
	        	file.close();
	        } catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i<valuesVariable.length; i ++) {
			if (i==valuesVariable.length-1) {
				varValues = varValues+valuesVariable[i]+"\n";
			}
			else {
				varValues = varValues+valuesVariable[i]+",";
			}
		}
		try {
	        FileWriter file = new FileWriter(versionResultFile,true);
	        file.append(varValues);
	        file.close();
	    } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static DatacenterEC createDatacenter(String name, int run){
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();
		
		// A copy typed as List<Vm>, because sendVms takes the base type while vmlist holds the
		// subclass.
		List<Vm> tempVmList = new ArrayList<Vm>();
		for (VmForHierarchyEC tpVm: vmlist) {
			tempVmList.add(tpVm);
		}
		// Each worker host has VM_PER_HOST PEs, and each PE has VM_MIPS MIPS.
		int mips = VM_MIPS;
		int ram = HOST_RAM; //host memory(MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;
		
		//Host pour les DBs
		List<Pe> peDB = new ArrayList<Pe>();
		// The DB host has 32 PEs at HOST_DB_MIPS each, which is enough to hold the 16-PE central
		// DB VM and the 4-PE regional DB VMs.
		for (int i=0;i<32;i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(
    			new Host(
    				0,
    				new RamProvisionerSimple(HOST_DB_RAM),
    				new BwProvisionerSimple(HOST_DB_BW),
    				HOST_DB_HDD,
    				peDB,
    				new VmSchedulerTimeShared(peDB))
    			);
		
		
		// One DB host (id 0) plus ceil(VM_COUNT/VM_PER_HOST) worker hosts numbered from 1. For
		// example, 10 VMs at 4 per host gives ceil(2.5)=3 hosts, ids 1..3, so the last host is
		// only partly filled.
		for (int i=1; i <(int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1; i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j=0;j<VM_PER_HOST;j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(
	    			new Host(
	    				i,
	    				new RamProvisionerSimple(ram),
	    				new BwProvisionerSimple(bw),
	    				storage,
	    				peList,
	    				new VmSchedulerTimeShared(peList))
	    			);
		}

		// 4. Create Characteristics object

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 5. We create the datacenter and return it.
		DatacenterNoRepHierarchyEC datacenter = null;
		try {
			datacenter = new DatacenterNoRepHierarchyEC(name+run, characteristics,
		    		new VmAllocationPolicySimpleHierarchyEC(hostList),
		    		0, VM_PER_HOST, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendDBId(vmlist); //Pour gérer les copies et les requêtes de fichier dans les datacenter
			// The second argument is REGION_PER_CLOUD+1, which is the same bound the DB loop in
			// createVms uses.
			datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	private static DatacenterBroker createBroker(String name){

		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;
	}

	/**
	 * Creates the list of files with random sizes, named "rel" followed by a letter and a number
	 */ 
	private static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		int file_size;
		File file = null;

		for (int i=0;i<NB_FILE; i++) {

			// nextInt requires a positive bound, so FILE_SIZE_MAX must be strictly greater than
			// FILE_SIZE_MIN. Sizes fall in [MIN, MAX-1].
			file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			
				try {
					// The name is a letter for i%26 followed by the number i/26, so file 260 is
					// "relA10". If File creation fails, null goes into
					// the list.
					file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
				} catch (ParameterException e) {
					file = null;
					e.printStackTrace();
				}
			
			fileList.add(file);
		}
		return fileList;
	}
	
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {

		ArrayList<VmForHierarchyEC>listofVm = new ArrayList<VmForHierarchyEC>();
		//VM description
		int id = 0;
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		for (int i=1; i<REGION_PER_CLOUD+1; i++) {
			//La d'abord, on assigne les VMs des DBs à leur place
			int hierName = i*10000+1001;
			// Only the first DB VM gets the whole file list, and it is the one with the larger
			// central resources. The regional DBs start with no files.
			if (i==1) {
				// Puis on configure une nouvelle DB, celle du cloud si on est dans la première région
				Storage stor = null;
				
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id,
						bokerId,
						CENTRAL_DB_VM_MIPS,
						CENTRAL_DB_VM_PES_NB,
						CENTRAL_DB_VM_RAM,
						CENTRAL_DB_VM_BW,
						CENTRAL_DB_VM_SIZE,
						stor,
						vmm,
						hierName,
						new CloudletSchedulerTimeSharedNewEst()
						);
				for (File file: fileList) {
					vm.addFile(file);
				}
				listofVm.add(vm);
			}
			else {
				// Et les DB régionales par la suite
				Storage stor = null;
				
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id,
						bokerId,
						DATACENTER_DB_VM_MIPS,
						DATACENTER_DB_VM_PES_NB,
						DATACENTER_DB_VM_RAM,
						DATACENTER_DB_VM_BW,
						DATACENTER_DB_VM_SIZE,
						stor,
						vmm,
						hierName,
						new CloudletSchedulerTimeSharedNewEst()
						);
				listofVm.add(vm);
			}
			id++;
		}
		
		// Worker VMs get region numbers starting at 2 and datacenter numbers starting at 2, so
		// region r, datacenter d, node n gives r*10000+d*1000+n. For example, 3*10000+2*1000+5 =
		// 32005. This assumes VM_PER_DC stays below 1000 so the node part does not spill into the
		// datacenter digit.
		for (int reg=2; reg<REGION_PER_CLOUD+2; reg++) {
			for (int dc=2; dc<DC_PER_REGION+2; dc++) {
				for (int node=1; node < VM_PER_DC+1; node++) {
					int mips = VM_MIPS;
					// hierName : région * 10000 + datacenter * 1000 + noeud
					int hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					
					Storage stor = null;
					
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {	
						e.printStackTrace();
					}
					
					VmForHierarchyEC vm = new VmForHierarchyEC(
											id,
											bokerId,
											mips,
											pesNumber,
											ram,
											bw,
											size,
											stor,
											vmm,
											hierName,
											new CloudletSchedulerTimeSharedNewEst()
											);
					listofVm.add(vm);
					id++;
					
				}
			}
		}
		
		return listofVm;
	}
	
	// Chaque cloudlet demande un fichier choisi au hasard et est assignée aux VMs à tour de rôle,
	// en sautant les VMs des DBs.
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
		
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		
		Random rng = new Random();
		
		UtilizationModel UM = new UtilizationModelFull();
		
		long outputSize = 10; //how big can outputfiles be? (note that datacenter should have enough storage, even if output are deleted)
		
		// This creates NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets in total, while the revenue counts
		// only NB_CLOUDLET of them.
		for (int i=0; i<NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {
			
			// As with file sizes, CLOUDLET_LENGTH_MAX must be greater than CLOUDLET_LENGTH_MIN,
			// and lengths fall in [MIN, MAX-1].
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			
			// The input size is the size of the chosen file. The required file is referred to by
			// name, so the datacenter has to be able to find it by that name.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			
			Cloudlet cloudlet = new Cloudlet(
					i,
					length,
					pes_number,
					fileChosen.getSize(),
					outputSize,
					UM,
					UM,
					UM);
			
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			
			// VM ids 0..REGION_PER_CLOUD-1 belong to the DB VMs, so the offset skips them and
			// cloudlets go round-robin over the worker VMs only. With REGION_PER_CLOUD=2 and
			// VM_COUNT=6, cloudlet 7 gets VM id 7%6+2 = 3.
			cloudlet.setVmId(i%VM_COUNT + REGION_PER_CLOUD);
			
			cloudletList.add(cloudlet);
		}
		
		return cloudletList;
	}
	
	
	private static void createNetworkTopology() {
		// Every entry of vmlist is linked, the REGION_PER_CLOUD DB VMs at the front included. Every
		// ordered pair gets a link, including a VM to itself, so this step costs vmlist.size()
		// squared addLink calls.
		for (int i=0; i<vmlist.size(); i++) {
			System.out.print(i+"-");
			VmForHierarchyEC srcVm = vmlist.get(i);
			for (int j=0; j<vmlist.size(); j++) {
				VmForHierarchyEC dstVm = vmlist.get(j);
				
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				// The most specific level wins: the inter-region values are the default, the
				// intra-region values replace them within a region, and the intra-datacenter
				// values replace those when the sub-region matches too.
				if (srcRegion == dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if (srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
				
			}
		}
	}
		
	public static void writeDatacenterStats(DatacenterEC datacenter0) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal point is forced to '.' so that a locale using a comma separator does not
		// break the CSV columns.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = 	datacenter0.getName() + "," + 
						dft.format(datacenter0.getEnergyConsum()) + "," + 
						dft.format(datacenter0.getTotalCpuEnergy()) + "," + 
						dft.format(datacenter0.getTotalRamEnergy()) + "," + 
						dft.format(datacenter0.getTotalNicEnergy()) + "," + 
						dft.format(datacenter0.getTotalHddEnergy()) + "," + 
						dft.format(datacenter0.getReplicationEventCounter()) + "," +
						dft.format(datacenter0.getNumberOfSLABreach()) + "," +
						dft.format(datacenter0.getInterRegionTransfer()) + "," +
						dft.format(datacenter0.getIntraRegionTransfer()) + "," +
						dft.format(datacenter0.getIntraDatacenterTransfer()) + "," +
						dft.format(datacenter0.getInterRegionBwCostTotal()) + "," +
						dft.format(datacenter0.getIntraRegionBwCostTotal()) + "," +
						dft.format(datacenter0.getIntraDatacenterBwCostTotal()) + "," +
						dft.format(datacenter0.getBwCostTotal()) + "," +
						dft.format(datacenter0.getStorageCostTotal()) + "," +
						dft.format(datacenter0.getExecutionCostTotal()) + "," +
						dft.format(datacenter0.getPenaltyCostTotal()) + "," +
						dft.format(datacenter0.getRevenue()) + "\n";
		try {
	        // Opened in append mode, so each run adds its row under the header written by
	        // initGlobalResultFile.
	        FileWriter file = new FileWriter(global_result_file+".csv",true);
	        file.append(data);
	        file.close();
		}
		catch (IOException e1) {e1.printStackTrace();}
		
	}
}
