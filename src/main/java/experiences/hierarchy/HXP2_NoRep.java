/*
 * Reads 34 experiment parameters from a CSV, sets up numbered output folders and files, then runs
 * 25 CloudSim simulations of a hierarchy of database and worker VMs. Each run writes one row of
 * energy, transfer, cost and revenue figures to a shared global CSV. `main` fills the static
 * parameter fields in a fixed order, derives the VM count and revenue, and creates the result
 * files. It then calls `simulation`, which builds files, VMs, cloudlets and a datacenter from
 * those fields. `createVms` must run before `createDatacenter` and `createNetworkTopology`,
 * because both read the static `vmlist`.
 */
package experiences.hierarchy;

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

public class HXP2_NoRep {
	//US 1 Global
	private static int NB_FILE;
	/**
	 * File sizes are drawn from [FILE_SIZE_MIN, FILE_SIZE_MAX) as `nextInt(MAX - MIN) + MIN`, so
	 * MAX must be greater than MIN or `Random.nextInt` throws.
	 */
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	//US 2 Cloudlets
		private static int NB_CLOUDLET; 
	/**
	 * Cloudlet lengths use the same half-open range as file sizes, so CLOUDLET_LENGTH_MAX must
	 * exceed CLOUDLET_LENGTH_MIN.
	 */
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	/**
	 * Serves two roles: it is the upper bound of the uniform distribution given to
	 * `CloudletBroker`, and it is added to NB_CLOUDLET to give the number of cloudlets created.
	 */
	private static int LAST_CLOUDLET_SEND;
	
	//US3 Toplogie
	private static int VM_PER_HOST;
	/**
	 * The product VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD is the number of worker VMs;
	 * database VMs are not counted in it.
	 */
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	
	//US4 VM and Host Equipment
		private static int VM_PES_NB; 
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * Not read from the CSV; `main` derives it after parsing.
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
	 * Derived in `main` from REVENUE_PER_CLOUDLET and NB_CLOUDLET.
	 */
	private static double REVENUE;
	
	/**
	 * The first REGION_PER_CLOUD entries (ids 0 up to REGION_PER_CLOUD-1) are database VMs and the
	 * rest are workers; the list is rebuilt on every run.
	 */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	/**
	 * `initGlobalResultFile` drops the first four characters of this name, so "Var_XP_2" becomes
	 * "XP_2" in folder and file names; the name must be at least four characters long.
	 */
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "Hierachy_NoRep";
	
	/**
	 * Resources of host 0, the single host built for the database VMs; `createDatacenter` gives it
	 * 32 PEs at HOST_DB_MIPS each.
	 */
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 1024*64;
	private static int HOST_DB_RAM = 1024*1024;
	private static long HOST_DB_HDD = 1024*1024*1024;
	
	/**
	 * The central database VM (region 1) is sized larger than the per-region database VMs created
	 * for the other regions.
	 */
	private static int CENTRAL_DB_VM_PES_NB = 16; 
	private static int DATACENTER_DB_VM_PES_NB = 4; 
	private static int CENTRAL_DB_VM_MIPS = 32*1000;
	private static int CENTRAL_DB_VM_BW = 1024*32;
	private static int CENTRAL_DB_VM_RAM = 1024*512;
	private static int CENTRAL_DB_VM_SIZE = 1024*65409;
	private static int CENTRAL_DB_VM_DISK_SIZE = 1024*65408;
	private static int DATACENTER_DB_VM_MIPS = 8*1000;
	private static int DATACENTER_DB_VM_BW = 1024*8;
	private static int DATACENTER_DB_VM_RAM = 1024*128;
	private static int DATACENTER_DB_VM_SIZE = 1024*4089;
	private static int DATACENTER_DB_VM_DISK_SIZE = 1024*4087+1024;
	public static void main(String[] args) {
		
		// `i` is a cursor into the parsed values, so the order of these assignments must match the
		// row order of the input CSV and the header order in version_XP.csv.
		int i=0;
		// Exactly 34 values are consumed. A missing row leaves a null slot, which makes the
		// matching parse call throw.
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_HOST= Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_DC= Integer.parseInt(valuesVariable[i]);i++;
		DC_PER_REGION= Integer.parseInt(valuesVariable[i]);i++;
		REGION_PER_CLOUD= Integer.parseInt(valuesVariable[i]);i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]);i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);i++;
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_DELAY= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_DELAY= Double.parseDouble(valuesVariable[i]);i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW_COST= Double.parseDouble(valuesVariable[i]);i++;
		PER_MO_STORAGE_COST= Double.parseDouble(valuesVariable[i]);i++;
		PER_BREACH_PENALTY_COST= Double.parseDouble(valuesVariable[i]);i++;
		REVENUE_PER_CLOUDLET= Double.parseDouble(valuesVariable[i]);i++;
		
		// Must run after parsing, since both derivations read the parsed fields.
		VM_COUNT = getVmCount();
		REVENUE= getRevenue();
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Only the file part changes, e.g. ".../Global_Result_Hierachy_NoRep_XP_2_N1" becomes
		// ".../Result_Hierachy_NoRep_XP_2_N1"; each datacenter later adds "_run.csv" to this path.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		// Runs after `initGlobalResultFile`, which creates the output/strategy folder that
		// version_XP.csv is written into.
		updateVersionResultFile( result_file,valuesVariable);
		// Each pass is a full, independent simulation with fresh random files and cloudlets, and
		// it appends one row to the global file.
		for(i = 0;i<25;i++){
			simulation(i);
		}
	}
	/**
	 * `CloudSim.init` has to come before any broker or datacenter is constructed, because those
	 * entities register with the simulation it sets up.
	 */
	private static void simulation(int i){
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterBroker broker = createBroker("Final_Broker");
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			// Files are created first because the central database VM stores them and each
			// cloudlet requires one of them.
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);
			// Reads the static `vmlist` just filled by `createVms`.
			DatacenterEC datacenter = createDatacenter("DC_",i);
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			// Links are added only on the first run. VM ids depend only on the parameter counts,
			// so later runs reuse the same id pairs.
			if(i==0){
				createNetworkTopology();
			}
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			
		
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	private static double getRevenue(){
		// Based on NB_CLOUDLET, e.g. 0.5 per cloudlet for 1000 cloudlets gives 500.0.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}
	private static int getVmCount(){
		// Example: 4 VMs per DC, 3 DCs per region and 2 regions give 24 worker VMs.
		return VM_PER_DC *DC_PER_REGION*REGION_PER_CLOUD;
	}
	/**
	 * Builds the path from the static fields, not from its arguments, which appear only in the
	 * error messages. Each line contributes its second comma-separated column. A line with no
	 * comma, or more than 34 lines, throws an unchecked index exception that is not caught here.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory,String new_original_file_name){
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		int i = 0;
		String[] varValues = new String[34];
		try {
			original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			while((sCurrentLine = original_buffered_reader.readLine()) != null){
				varValues[i] = sCurrentLine.split(",")[1];
				i++;	
			}
			original_buffered_reader.close();
			// On a missing or unreadable file the catch blocks fall through and the all-null array
			// is returned, so the first parse in `main` fails.
			return varValues;
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e){
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		return varValues;
	}
	/**
	 * Picks the next unused "_N<index>" result folder under output/<strategy>/, creates it, and
	 * writes the CSV header to the global file inside. It returns that file's path without the
	 * ".csv" extension.
	 */
	public static String  initGlobalResultFile(String new_root_path_directory,String drStrategy,String new_original_file_name){
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		FileWriter file;
		int index_result;
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}else{
			// `list()` counts files as well as folders. If the folder holds version_XP.csv and one
			// result folder, the search starts at N2.
			index_result = ResultPath.list().length;
		}
		String dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		String resultDir = result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);
		// Increments until a folder name is free, so an existing run's folder is never reused.
		while(ResultPath.exists()){
			index_result++;
			dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir = result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		String result =resultDir+ "Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
	
		try {
			file = new FileWriter( result+".csv");
			// Column order must match the order in which `writeDatacenterStats` concatenates its
			// values.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Appends one row to output/<strategy>/version_XP.csv, pairing the result file name with every
	 * input value. The header is written only when the file does not yet exist.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable){
		// Splits on '/' so only the last segment is kept, e.g. "Result_Hierachy_NoRep_XP_2_N1".
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename+",";
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		FileWriter file ;
		if(!versionResultFile.exists()){
			try {
				file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for(int i = 0; i<valuesVariable.length;i++){
			// The last value ends the row with a newline instead of a comma.
			if(i==valuesVariable.length-1){
				varValues+=valuesVariable[i]+"\n";
			}else{
				varValues+=valuesVariable[i]+",";
			}
		}
		try {
			// Opened in append mode so rows from earlier experiments stay in the file.
			file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds one database host (id 0) and enough worker hosts for VM_COUNT VMs, then wraps them in
	 * a no-replication hierarchy datacenter. It is named "DC_" plus the run number, and it logs to
	 * a per-run file such as result_file + "_3.csv".
	 */
	private static DatacenterEC createDatacenter(String name,int run){

		// Here are the steps needed to create a DatacenterEC:
		// We need to create a list to store one or more Machines
		List<Host> hostList = new ArrayList<>();
		// Copies into a list typed `List<Vm>`; Java generics do not allow a
		// `List<VmForHierarchyEC>` to be used where a `List<Vm>` is expected.
		List<Vm> tempVmList = new ArrayList<>();
		for(VmForHierarchyEC tpVm : vmlist){
			tempVmList.add(tpVm);
		} ;



		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.
		
		int mips = VM_MIPS ; 
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized for a full host of VM_PER_HOST VMs at VM_BW each, e.g. 1000 * 4
		// = 4000. RAM, however, is taken directly from HOST_RAM.
		int bw = VM_BW*VM_PER_HOST;
		
		List<Pe> peDB= new ArrayList<>();
		// The database host gets a fixed 32 PEs, independent of the CSV parameters.
		for(int i = 0; i< 32 ; i++){
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		Host hostDB = new Host(
				0 ,
				new RamProvisionerSimple(HOST_DB_RAM),
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD ,
				peDB,
				new VmSchedulerTimeShared(peDB)
		)
		;
		hostList.add(hostDB);
		// VM_COUNT is divided as a double before ceil, so a remainder adds a host: 10 VMs
		// at 3 per host gives 4 worker hosts. Host 0 is the database host, so worker ids
		// start at 1.
		for(int i = 1;i< Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++){
			List<Pe> peList = new ArrayList<>();
			// One PE per VM slot, each with VM_MIPS, so a worker host's PE count equals
			// VM_PER_HOST.
			for(int j = 0; j< VM_PER_HOST ; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			Host machine = new Host(
					i ,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage ,
					peList,
					new VmSchedulerTimeShared(peList)
			)
			;
			hostList.add(machine);
		}

		// 4. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;        // the cost of using memory in this resource
		double costPerStorage = 0.001;    // the cost of using storage in this resource
		double costPerBw = 0.0;            // the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch,
				os,
				vmm,
				hostList,
				time_zone,
				cost,
				costPerMem,
				costPerStorage,
				costPerBw
		);

		// 5. Finally, we need to create the datacenter object.
		DatacenterNoRepHierarchyEC datacenter = null;
		try {
			datacenter = new DatacenterNoRepHierarchyEC(
					name+run,
					characteristics,
					new VmAllocationPolicySimpleHierarchyEC(hostList),
					0,
					VM_PER_HOST,
					DC_PER_REGION,
					VM_PER_DC,
					true,
					result_file+"_"+run+".csv"
			);
			// Copies the SLO, penalty, storage, bandwidth and execution cost parameters from the
			// CSV onto the datacenter before any simulation event runs.
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			datacenter.sendDBId(vmlist);
			datacenter.sendVms(tempVmList,REGION_PER_CLOUD+1);

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so that `simulation`'s catch abandons the run instead of
			// continuing with a null datacenter.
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
			// A null broker makes `broker.getId()` in `simulation` throw, which that method's
			// catch handles.
			return null;
		}
		return broker;
	}
	/**
	 * Creates NB_FILE files named "rel" plus a letter and a block number, with sizes drawn at
	 * random.
	 */
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		int file_size;
		File file;
		for(int i = 0; i < NB_FILE ; i ++ ){
			// Example: MIN 100 and MAX 200 give sizes from 100 to 199.
			file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size+=FILE_SIZE_MIN;
			// Names run relA0..relZ0, relA1..; after 260 files Math.floorDiv(i, 26) reaches 10 and
			// the number has two digits.
			try {file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A failed file stays in the list as null. The central database VM and any
				// cloudlet that picks it would then receive a null entry.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}
	
	/**
	 * Creates the database VMs first, then the worker VMs, numbering ids consecutively across both
	 * passes. Each VM's `hierName` encodes its place as region*10000 + dc*1000 + node.
	 */
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList){

		//Creates a container to store VMs. This list is passed to the broker later
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();
		VmForHierarchyEC vm;
		int id = 0;
		int mips;
		int hierName;
		int ram;
		long bw;
		long size;
		int diskSize;
		int pesNumber= 1; //number of cpus
		Storage stor;
		String vmm = "Xen"; //VMM name
		ram = VM_RAM;
		bw = VM_BW;
		size = VM_SIZE;
		pesNumber = VM_PES_NB;
		int reg;
		int dc;
		int node;
		for( reg = 1; reg < REGION_PER_CLOUD+1;reg++){
			// Database VMs use dc 1 and node 1, e.g. region 1 gives 11001 and region 2 gives
			// 21001. Worker dcs start at 2, so the two kinds never share a name.
			hierName = reg*10000+1001;
			// Only the region 1 database VM is built with the central sizes and receives every
			// file; the others start empty.
			if(reg == 1){
				stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForHierarchyEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm,hierName, new CloudletSchedulerTimeSharedNewEst());
				for(File file:fileList){
					vm.addFile(file);
				}
				listofVm.add(vm);
			}else{
				stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForHierarchyEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm,hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id++;
		}
		// Worker regions run from 2 to REGION_PER_CLOUD+1 and dcs from 2 to DC_PER_REGION+1.
		// Example: region 2, dc 3, node 5 gives 23005. Node counts above 999 or dc values above 9
		// would carry into the next digit.
		for( reg = 2; reg < REGION_PER_CLOUD+2;reg++){
			for( dc = 2; dc < DC_PER_REGION+2;dc++){
				for( node = 1; node < VM_PER_DC+1;node++){
					mips = VM_MIPS;
					hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					diskSize= VM_DISK_SIZE;
					stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm,hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
			
		}
		
		return listofVm;
		
	}

	/**
	 * Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets. Each has a random length, reads one
	 * randomly chosen file and is bound to a worker VM in round-robin order.
	 */
	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList){
		List<Cloudlet> cloudletList = new ArrayList<>();

		// Cloudlet properties
		long length;
		int pes_number = 1;
		// Every cloudlet declares the same fixed output size of 10.
		long outputSize = 10;
		Random rng = new Random();
		File fileChosen;
		Cloudlet cloudlet;
		
		UtilizationModel UM = new UtilizationModelFull();

		for(int i=0; i<NB_CLOUDLET+LAST_CLOUDLET_SEND;i++){
			length = (rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN));
			length += CLOUDLET_LENGTH_MIN;
			pes_number =CLOUDLET_PES_NB;
			// `nextInt(NB_FILE)` requires NB_FILE > 0, and it assumes the list holds exactly
			// NB_FILE entries.
			fileChosen = fileList.get(rng.nextInt(NB_FILE));
			cloudlet = new Cloudlet(
					i,
					length,
					pes_number, 
					fileChosen.getSize(),
					outputSize,
					UM,
					UM,
					UM
			);
			// The chosen file's size is also passed as the cloudlet's input file size above.
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Offsetting by REGION_PER_CLOUD skips the database VM ids. Example: with 24 workers
			// and 2 regions, cloudlet 25 maps to 25 % 24 + 2 = 3, and the ids used run from 2 to
			// 25. VM_COUNT of zero throws ArithmeticException.
			cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD);
			//adding the cloudlet to the list
			cloudletList.add(cloudlet);
		}
		
		return cloudletList;
	}

	/**
	 * Adds a link for every ordered pair of VMs, self-pairs included, which is n*n calls.
	 * Bandwidth and delay are chosen by the pair's region and sub-region.
	 */
	private static void createNetworkTopology(){

		int srcRegion;
		int srcDc;
		int dstRegion;
		int dstDc;
		double delay;
		double bw;
		VmForHierarchyEC srcVm;
		VmForHierarchyEC dstVm;
		// Link class is chosen by comparing region, then sub-region.
		for (int i = 0; i < vmlist.size() ; i++){
			// Progress output only; prints each source index.
			System.out.print(i+"-");
			srcVm = vmlist.get(i);
			for (int j = 0; j < vmlist.size();j++){
				dstVm = vmlist.get(j);
				srcRegion = srcVm.getRegion();
				srcDc  = srcVm.getSubRegion();
				dstRegion = dstVm.getRegion() ;
				dstDc = dstVm.getSubRegion();
				// Defaults to inter-region values and is overridden only when the region, and then
				// the sub-region, match.
				delay = PER_INTER_REG_DELAY;
				bw = PER_INTER_REG_BW;
				if(srcRegion==dstRegion){
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc == dstDc){
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw,delay);
			}
		}
	}
	/**
	 * Formats the datacenter's totals into one CSV row and appends it to the global result file.
	 */
	public static void writeDatacenterStats(DatacenterEC datacenter) {
		DecimalFormatSymbols ds;
        ds= new DecimalFormatSymbols();
        // Forces '.' as the decimal separator so a locale comma cannot split a value into two CSV
        // columns.
        ds.setDecimalSeparator('.');
        // Keeps at most four decimals without grouping, e.g. 1234.567891 is written as
        // "1234.5679".
        DecimalFormat dft = new DecimalFormat("####.####", ds);
		 String data = datacenter.getName()+","			//DC
				  		+dft.format(datacenter.getEnergyConsum())+","		//EnergyTot
				  		+dft.format(datacenter.getTotalCpuEnergy())+","	//EnergyCPU
				  		+dft.format(datacenter.getTotalRamEnergy())+","	//EnergyRAM
				  		+dft.format(datacenter.getTotalNicEnergy())+","	//EnergyNIC
				  		+dft.format(datacenter.getTotalHddEnergy())+","	//EnergyHDD
				  		+dft.format(datacenter.getReplicationEventCounter())+","		//TotRep
				  		+dft.format(datacenter.getNumberOfSLABreach())+","//NbBreach
				  		+dft.format(datacenter.getInterRegionTransfer())+"," //InterRegionTransfer
				  		+dft.format(datacenter.getIntraRegionTransfer())+"," //IntraRegionTransfer
				  		+dft.format(datacenter.getIntraDatacenterTransfer())+","//IntraDCTransfer
				  		+dft.format(datacenter.getInterRegionBwCostTotal())+"," //InterRegionCost
				  		+dft.format(datacenter.getIntraRegionBwCostTotal())+"," //IntraRegionCost
				  		+dft.format(datacenter.getIntraDatacenterBwCostTotal())+"," //IntraDCCost
				  		+dft.format(datacenter.getBwCostTotal())+","//NetworkCost
				  		+dft.format(datacenter.getStorageCostTotal())+"," //StorageCost
				  		+dft.format(datacenter.getExecutionCostTotal())+"," //ExecutionCost
				  		+dft.format(datacenter.getPenaltyCostTotal())+"," //PenaltyCost
				  		+dft.format(datacenter.getRevenue())  
				  		+"\n";
		FileWriter file;
		try {
			// Append mode adds one row per run under the header written by `initGlobalResultFile`.
			file =new FileWriter(global_result_file+".csv" ,true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
