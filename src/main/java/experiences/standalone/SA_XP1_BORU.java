/*
 * Runs a CloudSim experiment 25 times with one parameter set read from a CSV of name,value lines,
 * and writes one summary row per run. main loads 34 values into static fields in a fixed order,
 * derives the worker VM count and the revenue, and creates a fresh numbered output directory
 * holding a header-only global CSV. It also records the parameter set in a shared version file.
 * Each run rebuilds the files, VMs, cloudlets and one datacenter from those statics, simulates,
 * then appends the datacenter's energy, transfer and cost totals to the global CSV. The static
 * lists filelist and vmlist are shared between the builder methods, so they must be built before
 * createDatacenter and createNetworkTopology use them.
 */
package experiences.standalone;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterBoruEC;
import dorraLix.DatacenterEC;
import dorraLix.VmAllocationPolicySimpleBoruEC;
import dorraLix.VmForBoruEC;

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
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class SA_XP1_BORU {

	/* Parameters for every experiments */
	private static int NB_FILE;
	/**
	 * These fields, through REVENUE_PER_CLOUDLET, are set once in main from the CSV before the
	 * first run, then read as shared state by every builder method.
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
	private static double REVENUE;
	
	/**
	 * Rebuilt at the start of each run; createDatacenter and createNetworkTopology read these
	 * static lists rather than taking them as parameters.
	 */
	private static List<VmForBoruEC> vmlist ;   /* Vm list */
	private static List<File> filelist ;   /* File list */
	private static List<Cloudlet> cloudletlist ;   /* Cloudlet list */
	

	
	private static String root_path_directory = System.getProperty("user.dir") + "/experience/";
	private static String original_file_name = "Var_XP_1_BORU";
	/**
	 * Set by the init methods; global_result_file and result_file hold paths without the .csv
	 * extension.
	 */
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "BORU";
	
	
	/**
	 * Sizes for host 0 in createDatacenter, kept apart from the CSV-driven worker hosts.
	 */
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;

	/**
	 * DB VM sizes: createVms uses the central set for region 1 and the datacenter set for every
	 * other region.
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
	
	////////////////////////// STATIC METHODS ///////////////////////
	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		int i = 0;
		// The i-th CSV line fills the i-th assignment below, so reordering lines in the file
		// shifts every later parameter.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		
		
		NB_FILE = Integer.parseInt(valuesVariable[i]) ; i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]) ; i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]) ; i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]) ; i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]) ; i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]) ; i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]) ; i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]) ; i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]) ; i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_BW = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]) ; i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]) ; i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]) ; i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]) ; i++;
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
		
		// Computed only after parsing, since both read parsed values; the count covers worker VMs
		// only. For example, 4 VMs per DC, 2 DCs per region and 3 regions give 24.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Only the file-name part contains "Global_Result_", so the per-run base becomes
		// …/Result_BORU_XP_1_BORU_N2 in the same directory, and createDatacenter appends _run.csv
		// to it.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Each run keeps the parameters but redraws file sizes, cloudlet lengths and file choices
		// from new unseeded Random objects, so the 25 rows differ.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}

	/**
	 * Builds and runs simulation number i; any exception is printed and that run writes no stats
	 * row, while later runs still go ahead.
	 */
	private static void simulation(int i) {
		try {
			System.out.println(i);
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // createBroker returns null on failure, which surfaces as a NullPointerException at
            // broker.getId() and ends this run through the catch below.
            DatacenterBroker broker = createBroker("Final_Broker");
            // VMs go to Final_Broker and cloudlets to this second broker, but each cloudlet
            // carries Final_Broker's id as its user id.
            CloudletBroker clBroker = new CloudletBroker("First_broker" ,LAST_CLOUDLET_SEND);
            clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
            
            // Order matters: createDatacenter hands the static filelist and vmlist over through
            // sendFile and sendDBId, and createNetworkTopology walks vmlist, so both must be
            // assigned first.
            filelist = createFile();
            vmlist = createVms(broker.getId(), filelist);
            cloudletlist = createCloudlets(broker.getId(), filelist);
            DatacenterEC datacenter = createDatacenter("DC_", i);
            broker.submitVmList(vmlist);
            clBroker.submitCloudlet(cloudletlist);
            
            
            // Links are added on the first run only; VM ids and names are rebuilt identically
            // every run, so the id pairs they were made for stay the same.
            if (i == 0) {
            	createNetworkTopology();
            }

            CloudSim.startSimulation();

            CloudSim.stopSimulation();
            writeDatacenterStats(datacenter);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}

	/**
	 * Multiplies by NB_CLOUDLET only, while createCloudlets builds NB_CLOUDLET+LAST_CLOUDLET_SEND
	 * cloudlets. For example, 100 and 20 build 120 cloudlets but count revenue for 100.
	 */
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	/**
	 * Matches the worker VMs made by the nested loop in createVms; the REGION_PER_CLOUD DB VMs
	 * come on top.
	 */
	private static int getVmCount() {
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {

		// The path is built from the static fields; the two parameters appear only in the error
		// messages.
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		System.out.println(original_variable_path_file);
		

		int i = 0;
		// Sized for the 34 values main parses: a 35th line overflows the array and throws, and
		// fewer lines leave nulls that fail in parseInt.
		String[] varValues = new String[34];
		
		
		String sCurrentLine;
		try {
				FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Each line must contain a comma; the second field is kept and the name before
					// it ignored, so "NB_FILE,100" yields "100".
					varValues[i] = sCurrentLine.split(",")[1];
					i += 1;
				}
				original_buffered_reader.close();
			
			return varValues;

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: "
					+ new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
		// Reached after a read failure, returning nulls, so main's first parseInt throws.
		return varValues;
	}

	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy,
			String new_original_file_name) {

		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);

		String dirName;
		String resultDir;
		int index_result;

		if (!ResultPath.exists()) {
			ResultPath.mkdirs(); // If the directory containing the simulations does not exist create it
			index_result = 1;

		} else {
			// Every entry in the strategy directory counts, version_XP.csv included. After one
			// earlier experiment it holds the N1 directory and version_XP.csv, so the starting
			// guess is 2.
			index_result = ResultPath.list().length;
		}

		// substring(4) drops the first four characters, turning "Var_XP_1_BORU" into "XP_1_BORU"
		// and giving Resultat_BORU_XP_1_BORU_N2/.
		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);

		// Steps the index up until a directory name is free, so an existing result set is never
		// written into.
		while (ResultPath.exists()) {
			index_result += 1;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);

		}
		ResultPath.mkdirs();

		// Returned without .csv; callers add ".csv" or "_run.csv" themselves.
		String result = resultDir + "Global_Result_" + drStrategy + "_"+ new_original_file_name.substring(4) + "_N" + index_result;
		try {

		FileWriter file = new FileWriter(result+".csv");
		// Nineteen columns, in the same order as the row built in writeDatacenterStats.
		file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");

		file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// Keeps only the last path segment, e.g. Result_BORU_XP_1_BORU_N2, as the row key linking
		// this parameter set to its result directory.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written once, when the file does not yet exist; later calls only append.
		if (!(versionResultFile.exists())){
			try {
			FileWriter file = new FileWriter(versionFile);
			file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
			file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Joins the values with commas and ends the row with a newline after the last one,
		// following the CSV read order that the header lists.
		for (int i =0; i<valuesVariable.length; i++) {
			if(i==(valuesVariable.length-1)) {
				varValues += valuesVariable[i]+"\n"; 
			} else {
				varValues += valuesVariable[i]+","; 
			}
			
			
		}
		try {
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	private static DatacenterEC createDatacenter(String name, int run) {
		
		
		// Here are the steps needed to create a DatacenterEC:
        //We need to create a list to store our machine
        List<Host> hostList = new ArrayList<Host>();

        //We need to create several PEs since each host/machine has n-PEs
        

        //Host with id 0 is the central DB
        
        int mips = VM_MIPS;
		int ram = HOST_RAM ; //host memory (MB)
        long storage = HOST_HDD; //host storage
		// Host bandwidth is sized for VM_PER_HOST VMs at VM_BW each.
		int bw = VM_BW*VM_PER_HOST;

		List<Pe> peDB = new ArrayList<Pe>();	//Create PEs and add these into a list.
		// Host 0 gets 32 PEs at HOST_DB_MIPS plus the DB RAM, bandwidth and disk constants,
		// independent of the CSV values.
		for(int i = 0; i < 32; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS))); // need to store Pe id and MIPS Rating
		}

		hostList.add(
    			new Host(
    				0,
    				new RamProvisionerSimple(HOST_DB_RAM),
    				new BwProvisionerSimple(HOST_DB_BW),
    				HOST_DB_HDD,
    				peDB,
    				new VmSchedulerTimeShared(peDB)
    			)
    		); // This is our first machine
    	
        // VM_COUNT is divided as a double before ceil, so it rounds up. With 10
        // VMs and 3 per host, 4 hosts are built (ids 1..4) besides host 0.
        for(int i = 1; i < ((int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1) ; i++) {
        List<Pe> peList = new ArrayList<Pe>();

		for(int j = 0; j < VM_PER_HOST; j++) {
			// Each host has VM_PER_HOST PEs, and each PE is rated at VM_MIPS, so a PE
			// carries the MIPS of one VM on the host.
			peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
		}

    	hostList.add(
    			new Host(
    				i,
    				new RamProvisionerSimple(ram),
    				new BwProvisionerSimple(bw),
    				storage,
    				peList,
    				new VmSchedulerTimeShared(peList)
    			)
    		); // This is our machine

        }
    	
		
		




        // 3. Create a DatacenterCharacteristics object that stores the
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

        // 6. Finally, we need to create a DatacenterEC object.
        DatacenterBoruEC datacenter = null;
        try {
        	// The datacenter name is name+run, for example "DC_3". Any failure here is printed and
        	// rethrown, so the caller skips the run.
        	datacenter = new DatacenterBoruEC(name + run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0.0, VM_PER_HOST, DC_PER_REGION, VM_PER_DC, true,result_file + "_"+run+".csv");
        	// The SLO and cost settings read from the CSV are pushed into the datacenter after
        	// construction, before the static file and VM lists are handed over.
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
        	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
        	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
        	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
        	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
        	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
        	datacenter.setExecutionCost(EXEC_COST);
        	datacenter.setRevenue(REVENUE);
        	datacenter.sendFile(filelist);
        	datacenter.sendDBId(vmlist);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        //Return the DatacenterEC object
        return datacenter;
	}

	/**
	 * Returns null instead of throwing when construction fails.
	 */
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

	private static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		for (int i = 0; i<NB_FILE; i++) {
	        // Sizes fall between FILE_SIZE_MIN and FILE_SIZE_MAX-1, e.g. 100 and 200 give
	        // 100..199. FILE_SIZE_MAX must exceed FILE_SIZE_MIN, or nextInt throws
	        // IllegalArgumentException.
	        int size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
	        size += FILE_SIZE_MIN;
	        File file; 
	        
	        try {
			// The name is "rel" plus a letter for i%26 and the number i/26, so i=27 gives
			// "relB1" and i=260 gives "relA10".
			file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), size);
	        
			} catch (ParameterException e) {
				// A file that cannot be built is still added as null, which keeps list positions
				// aligned with i; createCloudlets calls getSize on whatever entry it picks.
				file = null;
				e.printStackTrace();
			}
	        
	        fileList.add(file);
		}
		

		return fileList;
	}
	
	//We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
	//to the specific rules of the simulated scenario
	private static List<VmForBoruEC> createVms(int bokerId,List<File> fileList){
		
		//Create VMs 
		//Model a list to store Vms
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		// Ids follow creation order across both loops: DB VMs take 0..REGION_PER_CLOUD-1 and
		// worker VMs follow.
		int id=0;
		
		//VM Parameters
		long size =VM_SIZE ; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		
		int mips;
		int diskSize;
		int hierName;

		for(int i = 1; i<REGION_PER_CLOUD+1; i++) {
			// DB names are i*10000+1001, e.g. 11001 for i=1 and 21001 for i=2. Worker datacenters
			// start at 2, so a thousands digit of 1 appears only in DB names.
			hierName = i * 10000 + 1001;
			// Only the first DB VM, with the larger central sizes, receives every file; the others
			// start with none.
			if (i==1) {
				Storage stor = null;
		        try {
				    stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for(File file : fileList) {
					vm.addFile(file);
				}
				listofVm.add(vm);
			} else  {
				Storage stor = null;
		        try {
				    stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
				
				
			}
			id++;
		}

		// Worker regions run 2..REGION_PER_CLOUD+1 and datacenters 2..DC_PER_REGION+1, giving
		// VM_COUNT VMs in all.
		for(int reg=2; reg<REGION_PER_CLOUD+2; reg++) {
			for (int dc = 2; dc< DC_PER_REGION+2 ;dc++ ){
				for (int node = 1; node< VM_PER_DC+1 ;node++ ){
					
			        //add the VM to the vmList
					mips= VM_MIPS;
					// The name packs region, datacenter and node into decimal places: reg 2, dc 3,
					// node 5 gives 23005. The places stay apart only while dc is below 10 and node
					// below 1000; with DC_PER_REGION of 9, dc reaches 10 and adds 10000 into the
					// region place.
					hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					diskSize = VM_DISK_SIZE;
					
			        Storage stor = null;
					try {
					    stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id ++;
				}
			}
			
		}
		
		return listofVm;
	}
	
	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList){
		
		// Cloudlet properties
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		
		// Utilization model
        UtilizationModel UM =  new UtilizationModelFull();
        
	    long outputSize = 10L;  //output file size (MB)

		// Builds NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets, with ids counting up from 0.
		for(int i=0; i<NB_CLOUDLET+LAST_CLOUDLET_SEND; i++){
	        // Lengths fall between CLOUDLET_LENGTH_MIN and CLOUDLET_LENGTH_MAX-1, and MAX must
	        // exceed MIN, as with file sizes.
	        long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
	        length += CLOUDLET_LENGTH_MIN;
	        int pes_number = CLOUDLET_PES_NB;

			// Picks among the first NB_FILE files; that file's size becomes the cloudlet's input
			// size and its name the required file.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
		    cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Round-robin over worker VMs, offset past the DB VM ids. With REGION_PER_CLOUD 2 and
			// VM_COUNT 8, cloudlet 9 goes to VM 9%8+2 = 3, and ids 0 and 1 are never targets.
			cloudlet.setVmId(((i%VM_COUNT))+(REGION_PER_CLOUD));
			cloudletList.add(cloudlet);
		}

		return cloudletList;
	}

	private static void createNetworkTopology() {
		// Every list entry, DB VMs included, is linked. Each pair is linked in both
		// directions, including a VM with itself.
		for(int i=0; i<vmlist.size(); i++) {
			VmForBoruEC srcVm = vmlist.get(i);
			for (int j=0; j<vmlist.size(); j++) {
				VmForBoruEC dstVm = vmlist.get(j);
				
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				// Inter-region values are the default. The same region narrows them to
				// intra-region, and the same region plus the same sub-region to intra-datacenter.
				// Equal sub-regions in different regions therefore stay inter-region.
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				if (srcRegion == dstRegion) {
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

	public static void writeDatacenterStats(DatacenterEC datacenter0) {
		final DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a dot as the decimal separator whatever the default locale, so commas only ever
		// separate CSV columns.
		ds.setDecimalSeparator('.');
        // At most four decimals and no grouping: 1234.56789 prints as 1234.5679 and 12.0 as 12.
        final DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = datacenter0.getName() + "," + dft.format(datacenter0.getEnergyConsum()) + "," + dft.format(datacenter0.getTotalCpuEnergy()) + "," + dft.format(datacenter0.getTotalRamEnergy()) + "," + dft.format(datacenter0.getTotalNicEnergy()) + "," + dft.format(datacenter0.getTotalHddEnergy())
		+ "," + dft.format(datacenter0.getReplicationEventCounter()) + "," + dft.format(datacenter0.getNumberOfSLABreach()) + "," + dft.format(datacenter0.getInterRegionTransfer())
		+ "," + dft.format(datacenter0.getIntraRegionTransfer()) + "," + dft.format(datacenter0.getIntraDatacenterTransfer())
		+ "," + dft.format(datacenter0.getInterRegionBwCostTotal()) + "," + dft.format(datacenter0.getIntraRegionBwCostTotal()) + "," + dft.format(datacenter0.getIntraDatacenterBwCostTotal()) + "," + dft.format(datacenter0.getBwCostTotal())
		+ "," + dft.format(datacenter0.getStorageCostTotal()) + "," + dft.format(datacenter0.getExecutionCostTotal()) + "," + dft.format(datacenter0.getPenaltyCostTotal())
		+ "," + dft.format(datacenter0.getRevenue()) + "\n";
		try {
			// Appends one row per run to the global CSV, opening and closing the file each time.
			FileWriter file = new FileWriter(global_result_file+".csv", true);
			file.append(data);
			
			file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
}
