package experiences.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterBoruHierarchyEC;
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

public class HXP1_BORU {
	/* Client Variables : */
	/* Files : */
    private static int NB_FILE;
    private static int FILE_SIZE_MIN;
    private static int FILE_SIZE_MAX;
	/* Cloudlet : */
    private static int NB_CLOUDLET; 					// Number of cloudlet
	private static int CLOUDLET_LENGTH_MIN; 			// Min number of instructions in a cloudlet
	private static int CLOUDLET_LENGTH_MAX; 		// Max number of instructions in a cloudlet
	private static int CLOUDLET_PES_NB; 				// Number of PEs
	private static int LAST_CLOUDLET_SEND;			// Number of cloudlet send by the last client

	/*
	 * Datacenter variables
	 */
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
    private static int VM_PES_NB;			// Number of PEs per VM
    private static int VM_MIPS;					// MIPS of a single VM
    private static int VM_RAM;					// Ram of a single VM
    private static int VM_BW;						// Bandwidth of a single VM
    private static int VM_SIZE;					// Required space of a single VM
    private static int VM_DISK_SIZE;
    private static int VM_COUNT;				// Number of VM in the cloud (database VMs excluded)
    private static int HOST_RAM;			// Ram of a host
    private static int HOST_HDD;			// Hdd of a host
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
    private static double REVENUE;

	/* Simulation Variables : */
	private static List<VmForHierarchyEC> vmlist;		// VM list of the cloud.
	private static List<File> filelist;		// Initial file list of the cloud.
	private static List<Cloudlet> cloudletlist;		// Cloudlet list of the cloud.

	/* Paths and files : */
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/"; 	// Path for launching files
	private static String original_file_name = "Var_XP_1";			// Name of the input file
	private static String original_variable_path_file;				// Complete path of the input file (Var "csv" of the simulation)
	private static String result_path_directory;					// Complete path of the repertory where results will be placed
	private static String result_file;								// Complete path of the result file of the simulation
	private static String global_result_file;
	private static String strategyName = "Hierachy_BORU";

    private static int HOST_DB_MIPS = 64000;
    private static int HOST_DB_BW = 1024 * 64;
    private static int HOST_DB_RAM = 1024 * 1024;
    private static long HOST_DB_HDD = 1024 * 1024 * 1024;

	private static int CENTRAL_DB_VM_PES_NB = 16;			// Number of PEs per VM
    private static int DATACENTER_DB_VM_PES_NB = 4;
    private static int CENTRAL_DB_VM_MIPS = 32000;
    private static int CENTRAL_DB_VM_BW = 1024 * 32;
    private static int CENTRAL_DB_VM_RAM = 1024 * 512;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
    private static int DATACENTER_DB_VM_MIPS = 8000;
    private static int DATACENTER_DB_VM_BW = 1024 * 8;
    private static int DATACENTER_DB_VM_RAM = 1024 * 128;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;

	public static void main(String[] args) {
		int i = 0;
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// extracting values from the string array
		// Files parameters
		NB_FILE = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i++]);
		// Cloudlet parameters
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i++]);
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i++]);
		// Datacenter parameter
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
		// Hierarchy parameters
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i++]);
		// Cost
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i++]);
		EXEC_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i++]);
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i++]);
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i++]);
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name); // creating the results main folder

		// Per-run files are named after the global one, with "Result_" in place of
		// "Global_Result_". createDatacenter appends "_" + run + ".csv" to each.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_"); // base name of the per-run result files


		updateVersionResultFile(result_file, valuesVariable);

		// The run runs 25 times with fresh random files and cloudlets. Each run appends one row to
		// the global result file.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}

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
			// Second step: Create Datacenters
			// Datacenters are the resource providers in CloudSim. We need at
			// list one of them to run a CloudSim simulation
			// Third step: Create Broker
			DatacenterBroker broker = createBroker("Final_Broker");
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			// Creation of the file list
			filelist = createFile();

			// Fourth step: Create VMs and Cloudlets and send them to broker
			vmlist = createVms(broker.getId(), filelist);
			// VMs and cloudlets both use the same filelist, so every file a cloudlet requires is
			// one that was placed on the central database VM.
			cloudletlist = createCloudlets(broker.getId(), filelist);
			DatacenterEC datacenter = createDatacenter("DC_", i);

			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			// The topology is built only on the first run. The link table it fills lives in
			// NetworkTopology, not in the per-run CloudSim state.
			if(i==0)
				createNetworkTopology();
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	private static double getRevenue() {
		// This uses NB_CLOUDLET only, e.g. 1000 cloudlets at 0.5 each give 500.
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}

	private static int getVmCount() {
		// The database VMs aren't counted. For example, 4 VMs per DC, 3 DCs per region and 2
		// regions give 24.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/**
	 *
	 * @param new_root_path_directory : Path of the directory of the original file.
	 * @param new_original_file_name : Name of the input file.
	 * @return valuesVariable : String array containing all variables value in right order.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){
    	original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
    	System.out.println(original_variable_path_file);
        int i = 0;
        // The array holds exactly 34 values in the fixed order main reads them. An input file with
        // more lines throws ArrayIndexOutOfBoundsException, and one with fewer leaves null slots
        // that fail later in parseInt.
        String[] varValues = new String[34];
        String sCurrentLine;
        try(FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)){
            // filling the values in an array of string element
	        while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	            // Each input line is expected to be "name,value", and only the second field is
	            // kept. A line without a comma throws ArrayIndexOutOfBoundsException.
	            varValues[i] = sCurrentLine.split(",")[1];
	            i++;
	        }
			return varValues;
        } catch(FileNotFoundException e){
        	System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
        	e.printStackTrace();
        }catch(IOException e){
        	System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
        	e.printStackTrace();
        }
        return varValues;
    }

	/**
	 *
	 * @param new_root_path_directory : Path of the directory of the original file.
	 * @param drStrategy : Name of the strategy, used in the result paths.
	 * @param new_original_file_name : Name of the input file.
	 * @return result_path_file : Complete path of the global result file of the simulation, without extension.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		int index_result;
		// constructing the result path directory i.e : if "Resultat_<strategy>_<XP>_NX/" exists try "...NX+1"
		java.io.File ResultPath = new java.io.File(result_path_directory);
		if ( !ResultPath.exists())
		{
			ResultPath.mkdirs();
			index_result = 1;
		}
		else
		{
			// An existing output folder's entry count becomes the starting index. Since that count
			// includes version_XP.csv, the while loop below then steps forward until it finds an
			// unused folder name.
			index_result = ResultPath.list().length;
		}
		// substring(4) drops the first four characters of the input name, so "Var_XP_1" becomes
		// "XP_1". Names shorter than 4 characters throw.
		String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		String resultDir = result_path_directory + dirName;

		ResultPath = new java.io.File(resultDir);
		while(ResultPath.exists())
		{
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();

		String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;
		FileWriter file;
		try {
			file = new FileWriter(result + ".csv");
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 *
	 * @param result_filepath : Name of the simulation Result File (output of the experience)
	 * @param valuesVariable : String array containing all variables value in right order.
	 */
	// Creating or appending the version file for each launch
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length - 1];
		// Each row starts with the per-run result file base name, linking the parameters to that
		// run's output folder.
		String varValues = filename + ",";
		String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the file is first created. Every later launch appends a
		// data row under the same columns, so the column order must match the input file's line
		// order.
		if (!versionResultFile.exists()) // if version file doesn't exist create it with headers of each XP
		{
			try{
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// Writing one of the variable values so that we can update it on the file
		for(int i = 0; i < valuesVariable.length; i++)
		{
			if(i == valuesVariable.length - 1)
			{
				varValues += valuesVariable[i] + "\n";
			}
			else
			{
				varValues += valuesVariable[i] + ",";
			}
		}
		try{
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Host 0 is a single large database host with 32 PEs, and the compute hosts follow it.
	 */
	private static DatacenterEC createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();
		List<Vm> tempVmList = new ArrayList<Vm>();

		for(VmForHierarchyEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}

		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		List<Pe> peDB = new ArrayList<Pe>();
		for(int i=0; i<32; i++)
		{
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(
				0,
				new RamProvisionerSimple(HOST_DB_RAM),
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,
				peDB,
				new VmSchedulerTimeShared(peDB)));

		// Host ids run from 1 to ceil(VM_COUNT / VM_PER_HOST), because id 0 is the database host.
		// For example, 10 VMs at 4 per host give ceil(2.5) = 3 hosts, with ids 1 to 3.
		for(int i=1; i<Math.ceil((double) VM_COUNT/VM_PER_HOST)+1; i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for(int j=0; j<VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)));
		}

		// 4. Create Datacenter Characteristics object
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch,
				os,
				vmm,
				hostList,
				time_zone,
				cost,
				costPerMem,
				costPerStorage,
				costPerBw);

		DatacenterBoruHierarchyEC datacenter = null;

		try {
			datacenter = new DatacenterBoruHierarchyEC(
					name + run,
					characteristics,
					new VmAllocationPolicySimpleHierarchyEC(hostList),
					0,
					VM_PER_HOST,
					DC_PER_REGION,
					VM_PER_DC,
					true,
					result_file + "_" + run + ".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// Send Necessary information to the datacenter
			datacenter.sendFile(filelist);
			// The full vmlist is passed here. From the method name, the datacenter is expected to
			// pick out the database VMs from it.
			datacenter.sendDBId(vmlist);
			datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so simulation skips the run.
		return datacenter;
	}

	private static DatacenterBroker createBroker(String name) {

        try {
            return new DatacenterBroker(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

	private static List<File> createFile() {
		List<File> fileList = new ArrayList<>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		Random rng = new Random();

		for(int i=0; i<NB_FILE; i++)
		{
			// nextInt needs a positive bound, so FILE_SIZE_MAX must be greater than FILE_SIZE_MIN.
			// Sizes fall in [FILE_SIZE_MIN, FILE_SIZE_MAX).
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file;
			try {
				// The name is "rel" + letter + number, e.g. i = 27 gives "relB1". Once i reaches
				// 260, the number has two digits.
				file = new File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is stored as null, and createVms or createCloudlets
				// will later throw on it.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}

	// Creates one database VM per region (the first one, central, holding all the files),
	// followed by the compute VMs of every datacenter of every region
    private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<>(); // creating a new arraylist of Vms
		int id = 0;

		int hierName, size, mips, ram, pesNumber, bw, diskSize;

		size = VM_SIZE;
		ram = VM_RAM;
		bw = VM_BW;
		pesNumber = VM_PES_NB;

		String vmm = "Xen"; // VMM name

		// Creating the DataBase VM
		for(int i=1; i<REGION_PER_CLOUD+1; i++) {
			hierName = i*10000 + 1001;
			if(i == 1) {
				Storage stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = null;
				vm = new VmForHierarchyEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for(File file : fileList) {
					vm.addFile(file);
				}
				listofVm.add(vm);
			}
			else
			{
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = null;
				vm = new VmForHierarchyEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id++;
		}

		// Compute regions and datacenters are numbered from 2, so hierName = reg*10000 + dc*1000 +
		// node. For example, region 2, datacenter 3, node 5 gives 23005. Each level must stay
		// below its multiplier, meaning at most 9 nodes' digits per datacenter slot and fewer than
		// 10 datacenters, or the digits overlap.
		for(int reg=2; reg<REGION_PER_CLOUD + 2; reg++) {
			for(int dc=2; dc<DC_PER_REGION + 2; dc++) {
				for(int node=1; node<VM_PER_DC + 1; node++) {
					mips = VM_MIPS;
					hierName = reg * 10000;
					hierName += dc * 1000;
					hierName += node;
					diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForHierarchyEC vm = null;
					vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

					listofVm.add(vm);
					id++;
				}
			}
		}
		return listofVm;
	}

	// Creates the cloudlets, each one requiring a random file and bound round-robin to a compute VM
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<>();
		Random rng = new Random();
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10L;

		// LAST_CLOUDLET_SEND extra cloudlets are created beyond NB_CLOUDLET. Revenue is still
		// computed from NB_CLOUDLET only.
		for(int i=0; i<NB_CLOUDLET + LAST_CLOUDLET_SEND; i++)
		{
			// The bound must be positive, so CLOUDLET_LENGTH_MAX must be greater than
			// CLOUDLET_LENGTH_MIN. Lengths fall in [MIN, MAX).
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			// This picks from the first NB_FILE entries, which matches fileList's size as built by
			// createFile.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));

			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);

			// Database VMs take ids 0 to REGION_PER_CLOUD - 1, so this offset lands on compute VMs
			// only. For example, with 2 regions and 8 compute VMs, cloudlet 9 goes to VM 9 % 8 + 2
			// = 3.
			cloudlet.setVmId(i % VM_COUNT + REGION_PER_CLOUD); // Skip the database VMs
			cloudletList.add(cloudlet); // adding the cloudlet to the list
		}

		return cloudletList;
    }

	private static void createNetworkTopology() {
		// The indices run over the whole vmlist, so database and compute VMs are all linked.
		for(int i=0; i<vmlist.size(); i++) {
			VmForHierarchyEC srcVm = vmlist.get(i);
			for(int j=0; j<vmlist.size(); j++) {
				VmForHierarchyEC dstVm = vmlist.get(j);

				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;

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
		// The decimal separator is forced to '.' so the values don't collide with the CSV commas
		// in locales that use a decimal comma. Up to 4 fractional digits are kept, and trailing
		// zeros are dropped.
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = datacenter.getName() + "," +
				dft.format(datacenter.getEnergyConsum()) + "," +
				dft.format(datacenter.getTotalCpuEnergy()) + "," +
				dft.format(datacenter.getTotalRamEnergy()) + "," +
				dft.format(datacenter.getTotalNicEnergy()) + "," +
				dft.format(datacenter.getTotalHddEnergy()) + "," +
				dft.format(datacenter.getReplicationEventCounter()) + "," +
				dft.format(datacenter.getNumberOfSLABreach()) + "," +
				dft.format(datacenter.getInterRegionTransfer()) + "," +
				dft.format(datacenter.getIntraRegionTransfer()) + "," +
				dft.format(datacenter.getIntraDatacenterTransfer()) + "," +
				dft.format(datacenter.getInterRegionBwCostTotal()) + "," +
				dft.format(datacenter.getIntraRegionBwCostTotal()) + "," +
				dft.format(datacenter.getIntraDatacenterBwCostTotal()) + "," +
				dft.format(datacenter.getBwCostTotal()) + "," +
				dft.format(datacenter.getStorageCostTotal()) + "," +
				dft.format(datacenter.getExecutionCostTotal()) + "," +
				dft.format(datacenter.getPenaltyCostTotal()) + "," +
				dft.format(datacenter.getRevenue()) +
				"\n";
		FileWriter file;
		try {
			// The file is opened in append mode, adding one row per run under the header written
			// by initGlobalResultFile.
			file = new FileWriter(global_result_file + ".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
