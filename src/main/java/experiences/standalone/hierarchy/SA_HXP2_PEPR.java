/*
 * Runs the same hierarchical replication simulation 25 times and writes per-run statistics to CSV
 * files. main reads 34 parameters from an input CSV into the static fields, creates a numbered
 * output directory and a global result file, and records the parameter set in a version file. Each
 * run in simulation then builds files, VMs and cloudlets in that order, wraps them in a single
 * datacenter and starts CloudSim. After each run it appends one row of datacenter totals to the
 * global file. The static lists vmlist, filelist and cloudletlist are rebuilt on every run and
 * shared by the creation methods, the datacenter and the network topology.
 */
package experiences.standalone.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterPEPRHierarchyEC;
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

public class SA_HXP2_PEPR {

	// ===============  original constants  ================
	
	private static int NB_FILE;
	/**
	 * These parameter fields are filled only in main, in the row order of the input CSV, which is
	 * also the column order of the version_XP.csv header; EXEC_COST comes before
	 * PER_INTER_REG_BW_COST there, unlike in this declaration list.
	 */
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
	/**
	 * Derived in main by getVmCount after parsing; it counts only the worker VMs, not the
	 * per-region DB VMs.
	 */
	private static int VM_COUNT;
	private static int HOST_RAM;
	private static int HOST_HDD;
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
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
	 * Derived in main as REVENUE_PER_CLOUDLET times NB_CLOUDLET and handed to every run's
	 * datacenter.
	 */
	private static double REVENUE;
	
	/**
	 * Reassigned at the start of each run and read by createDatacenter and createNetworkTopology,
	 * so those must run after createVms.
	 */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	/**
	 * Set by initGlobalResultFile; global_result_file and result_file hold paths without the .csv
	 * extension, which the writers add.
	 */
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "Hierachy_PEPR";
	// ============================================================

	// -----------------------------------------------------
	// Host Cst
	// -----------------------------------------------------

	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;

	// -----------------------------------------------------
	// VM Cst
	// -----------------------------------------------------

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

	
	
	
	

	public static void main(String[] args) {

		int i=0;
		// A missing input file yields an array of nulls, so the first parseInt below throws and
		// the program stops before any output is written.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// The index i must follow the CSV line order exactly, because values are matched by
		// position and not by their first column.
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

		// Both derived values read fields parsed above, so these calls must stay after the
		// parsing.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();

		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// With the input name Var_XP_2 and directory index 3,
		// ".../Global_Result_Hierachy_PEPR_XP_2_N3" becomes ".../Result_Hierachy_PEPR_XP_2_N3",
		// the base name for the per-run files.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		// The parameter set is logged once per program start, not once per run.
		updateVersionResultFile(result_file, valuesVariable);
		// The loop index is also the run number that names the datacenter ("DC_0" to "DC_24") and
		// its per-run result file.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}

	private static void simulation(int i) {
		
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// CloudSim.init has to come before the brokers and the datacenter are created, since
			// these register as simulation entities.
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBroker broker = createBroker("Final_Broker");
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			// Files come first because createVms puts all of them on the central DB VM and
			// createCloudlets picks one for each cloudlet.
			filelist = createFile();
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);
			
			// The datacenter copies vmlist, so it has to be built after createVms.
			DatacenterEC datacenter = createDatacenter("DC_",i);

			broker.submitVmList(vmlist);
			
			clBroker.submitCloudlet(cloudletlist);
			
			// Links are added only in the first run; later runs add none and reuse VM ids 0
			// upward, which createVms assigns the same way each time.
			if(i == 0)
				createNetworkTopology();
			CloudSim.startSimulation();

			CloudSim.stopSimulation();
			// Stats are read only after the simulation stops, so the totals cover the whole run.
			writeDatacenterStats(datacenter);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}

	private static int getVmCount() {
		// For example VM_PER_DC 4, DC_PER_REGION 3 and REGION_PER_CLOUD 2 give 24 worker VMs.
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}


	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static fields; the two arguments appear only in the error
		// messages.
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		FileReader original_variable_reader;
		int i = 0;
		String sCurrentLine;
		// Has room for exactly 34 lines: a longer file throws ArrayIndexOutOfBoundsException, and
		// a shorter one leaves null slots that make main's parsing fail.
		String [] varValues = new String[34];
		System.out.println(original_variable_path_file);
		try {
			original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			while ((sCurrentLine = original_buffered_reader.readLine()) != null){
				// Keeps the second comma-separated field of each line; a line without a comma
				// throws ArrayIndexOutOfBoundsException.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		return varValues;
	}

	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		int index_result;
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		// A new strategy directory starts at N1; otherwise the starting index is the number of
		// entries already there, including version_XP.csv.
		if (!ResultPath.exists()){
			ResultPath.mkdirs();
			index_result = 1;
		}
		else{
			// For example, a directory holding version_XP.csv and one result folder gives index 2,
			// so the next folder is tried as _N2.
			index_result = ResultPath.list().length;
		}
		// substring(4) drops the first four characters of the input name, so Var_XP_2 becomes
		// XP_2; a name shorter than four characters throws.
		String dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		String resultDir = result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);
		// Raises the index until the directory name is unused, so an earlier run's results are
		// never overwritten.
		while (ResultPath.exists()){
			index_result++;
			dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir = result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		// Returned without the .csv extension; main derives result_file from it, and
		// writeDatacenterStats appends ".csv".
		String result = resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
		FileWriter file;
		try {
			// Creates the file or truncates it, then writes the header whose column order
			// writeDatacenterStats must follow.
			file = new FileWriter(result+".csv");
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// The last path segment, such as Result_Hierachy_PEPR_XP_2_N3, becomes the first column
		// and links the row to its result folder.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename+",";
		FileWriter file;
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the version file is first created, so one file collects
		// a row for each program start.
		if(!versionResultFile.exists()) {
			try {
				file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Joins all 34 values with commas and ends the row with a newline after the last one.
		for (int i=0;i<valuesVariable.length;i++){
			if (i == valuesVariable.length-1) {
				varValues = varValues+valuesVariable[i]+"\n";
			}else{
				varValues = varValues+valuesVariable[i]+",";
			}
		}
		try {
			// Opened in append mode so earlier parameter rows stay.
			file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
		e.printStackTrace();
		}
	}


	
	
	private static DatacenterEC createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		// Holds the same VMs as vmlist, typed as List<Vm> for sendVms.
		List<Vm> tempVmList = new ArrayList<Vm>();
		
		for (VmForHierarchyEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}
		// Each PE of a worker host gets VM_MIPS MIPS. Bandwidth is scaled
		// by the number of VMs per host.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		

		// The DB host gets id 0 and 32 PEs of HOST_DB_MIPS each, so worker host ids start at 1.
		List<Pe> peDB = new ArrayList<Pe>();
		for (int i = 0;  i< 32; i++){
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM),new BwProvisionerSimple(HOST_DB_BW),HOST_DB_HDD,peDB,new VmSchedulerTimeShared(peDB)));
		
		// The number of worker hosts is VM_COUNT / VM_PER_HOST in floating point, rounded up by
		// Math.ceil. For example, 24 VMs at 4 per host give hosts 1 to 6.
		for (int i = 1; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++){
			List<Pe> peList = new ArrayList<Pe>();
			// Each worker host has VM_PER_HOST PEs, each with VM_MIPS, and the same RAM and disk
			// from the input file.
			for (int j = 0;  j< VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			
	    	hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),storage,peList,new VmSchedulerTimeShared(peList)));
		}
			
		String arch = "x86"; // systeme d'architecture
		String os = "Linux"; // systeme d'exploitation
		String vmm = "Xen";
		double time_zone = 10.0; // heure locale de la region de ce datacenter
		double cost = 3.0;	// cout de l'utilisation des processeurs dans ce datacenter
		double costPerMem = 0.05;	// cout de l'utilisation de la memoire dans ce datacenter
		double costPerStorage = 0.001;	// cout de l'utilisation des sources de stockages dans ce datacenter
		double costPerBw = 0.0;			// cout de l'utilisation de la bande passante dans ce datacenter

		// The CloudSim cost rates here are fixed; the experiment's own cost rates are set on the
		// datacenter below.
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);
	
		
		DatacenterPEPRHierarchyEC datacenter = null;
		try {

			// The run number gives both the entity name, for example DC_3, and a per-run file such
			// as result_file + "_3.csv".
			datacenter = new DatacenterPEPRHierarchyEC(name+run, characteristics,
					new VmAllocationPolicySimpleHierarchyEC(hostList),0, VM_PER_HOST, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendDBId(vmlist);
	
			datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing as RuntimeException skips this run through the catch in simulation, so no
			// half-built datacenter is used.
			throw new RuntimeException(e);
		}

		
		return datacenter;
	}
	
	
	
	private static DatacenterBroker createBroker(String name) {

		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			// A null broker makes broker.getId() throw in simulation, which ends that run.
			return null;
		}
		return broker;
	}
	
	
	private static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		Random rng = new Random();
		File file ;
		for (int i = 0; i< NB_FILE; i++){
			// nextInt(MAX - MIN) plus MIN gives sizes from FILE_SIZE_MIN to FILE_SIZE_MAX - 1; for
			// 100 and 500 that is 100 to 499, and MAX must be greater than MIN or nextInt throws.
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size+=FILE_SIZE_MIN;
			try {
				// The name is a letter taken from i mod 26 followed by the number i / 26.
				// For example, i = 27 gives "relB1". From i = 260 on, the number has two digits,
				// e.g. "relA10".
				file = new File("rel"+Lettres.charAt(i%26)+""+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A failed file is added as null, which makes createCloudlets throw on getSize if
				// that entry is picked.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	
	
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {
		// Creates a container to store VMs. 
		//This list is passed to the broker later
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();
		
		int id = 0;
		int mips;
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
		String vmm = "Xen";

		VmForHierarchyEC vm;
		// One DB VM per region index 1 to REGION_PER_CLOUD, with ids 0 to REGION_PER_CLOUD - 1, so
		// worker ids start at REGION_PER_CLOUD.
		for (int i = 1; i < REGION_PER_CLOUD+1;i++){
			
			// Region index 1 gives 11001 and 2 gives 21001.
			int hierName = i*10000 + 1001;
			// Only the first DB VM, built with the CENTRAL_DB sizes, gets every file; the other DB
			// VMs start empty.
			if(i == 1) {
				mips = CENTRAL_DB_VM_MIPS;
				Storage stor = null;
				int diskSize = CENTRAL_DB_VM_DISK_SIZE;
				try {
					stor = new HarddriveStorage(diskSize);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForHierarchyEC(id, bokerId, mips, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for (File file : fileList){
					vm.addFile(file);
				}
							
				listofVm.add(vm);
			}
			else {
				mips = DATACENTER_DB_VM_MIPS;
				Storage stor = null;
				int diskSize = DATACENTER_DB_VM_DISK_SIZE;
				try {
					stor = new HarddriveStorage(diskSize);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForHierarchyEC(id, bokerId, mips, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);

			}
			id++;
		}

		// Builds REGION_PER_CLOUD * DC_PER_REGION * VM_PER_DC workers, which equals VM_COUNT; reg
		// and dc both start at 2 and node at 1.
		for (int reg = 2; reg < REGION_PER_CLOUD+2;reg++){
			for (int dc = 2; dc < DC_PER_REGION+2;dc++){
				for (int node = 1; node < VM_PER_DC+1;node++){
							mips = VM_MIPS;
							// For example reg 2, dc 3 and node 5 give 20000 + 3000 + 5 = 23005.
							int hierName = reg * 10000;
							hierName += dc*1000;
							hierName += node;
							int diskSize = VM_DISK_SIZE;
							Storage stor = null;
							try {
								stor = new HarddriveStorage(diskSize);
							} catch (ParameterException e) {
								e.printStackTrace();
							}

							vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

							listofVm.add(vm);
							
							id++;
							
				}
				
			}
		}
		return listofVm;
	}
		
	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		Cloudlet cloudlet;
		UtilizationModel UM = new UtilizationModelFull();
		File fileChosen;
		int pes_number;
		long outputSize = 10;
		long length;
		// Builds NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, numbered 0 upward.
		for (int i = 0;i < NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {
			
			// Like the file sizes, lengths run from CLOUDLET_LENGTH_MIN to CLOUDLET_LENGTH_MAX - 1
			// and need MAX greater than MIN.
			length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;

			
			pes_number = CLOUDLET_PES_NB;
			// Picks one of the first NB_FILE files, and its size becomes the cloudlet's file size.
			fileChosen = fileList.get(rng.nextInt(NB_FILE));  

			cloudlet = new Cloudlet(i,length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId); // Setting the owner of this cloudlet          
	    	// Adding REGION_PER_CLOUD skips the DB VM ids, so cloudlets cycle over the workers
	    	// only; with 24 workers and 2 regions, cloudlet 25 goes to VM 25 % 24 + 2 = 3.
	    	cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD);

			cloudletList.add(cloudlet);
			
		}
		
		return cloudletList;
	}
	
	
	
	private static void createNetworkTopology() {
	
		// Covers all entries of vmlist, in both directions, including self-links.
		// Delay and bandwidth narrow from inter-region to intra-region to intra-DC as the region
		// and sub-region match.
		for (int i =0; i < vmlist.size(); i++){
			VmForHierarchyEC srcVm = vmlist.get(i);
			for (int j = 0; j < vmlist.size(); j++){
				VmForHierarchyEC dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				double delay = PER_INTER_REG_DELAY;	
				double bw = PER_INTER_REG_BW;	
				if(srcRegion == dstRegion){
					delay =PER_INTRA_REGION_DELAY; 
					bw = PER_INTRA_REGION_BW;
					
					if(srcDc == dstDc){
						delay = PER_INTRA_DATACENTER_DELAY;	
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				// Links use VM ids as the node ids, giving vmlist.size() squared calls; 26 VMs
				// give 676.
				NetworkTopology.addLink(srcVm.getId(),dstVm.getId(),bw , delay);
			}
		}
		
	}

	public static void writeDatacenterStats(DatacenterEC datacenter) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Gives up to four decimals with '.' whatever the locale and no grouping, so 1234.56789 is
		// written as 1234.5679.
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		// The fields follow the header order that initGlobalResultFile writes.
		String data =  datacenter.getName()+","+
				dft.format(datacenter.getEnergyConsum())+","+
				dft.format(datacenter.getTotalCpuEnergy())+","+
				dft.format(datacenter.getTotalRamEnergy())+","+
				dft.format(datacenter.getTotalNicEnergy())+","+
				dft.format(datacenter.getTotalHddEnergy())+","+
				dft.format(datacenter.getReplicationEventCounter())+","+
				dft.format(datacenter.getNumberOfSLABreach())+","+
				dft.format(datacenter.getInterRegionTransfer())+","+
				dft.format(datacenter.getIntraRegionTransfer())+","+
				dft.format(datacenter.getIntraDatacenterTransfer())+","+
				dft.format(datacenter.getInterRegionBwCostTotal())+","+
				dft.format(datacenter.getIntraRegionBwCostTotal())+","+
				dft.format(datacenter.getIntraDatacenterBwCostTotal())+","+
				dft.format(datacenter.getBwCostTotal())+","+
				dft.format(datacenter.getStorageCostTotal())+","+
				dft.format(datacenter.getExecutionCostTotal())+","+
				dft.format(datacenter.getPenaltyCostTotal())+","+
				dft.format(datacenter.getRevenue())+"\n";
		
		FileWriter file;
		try {
			// Append mode adds one row per finished run to the same global file.
			file = new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
