/*
 * Runs a batch of CloudSim experiments for a hierarchical datacenter strategy. main reads 34
 * parameters from a CSV file into static fields, creates a numbered output directory with a global
 * result CSV, appends the parameter set to a shared version file, then calls simulation 25 times.
 * Each run rebuilds the files, VMs, cloudlets and datacenter from those static fields, starts the
 * simulation, and appends one row of energy, transfer and cost totals. The static lists are shared
 * state: createVms must fill vmlist before createDatacenter and createNetworkTopology read it, and
 * createFile must run before both list builders.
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

public class SA_HXP3_PEPR {
	
	/* Initiation des variables */
	
		//Global
	private static int NB_FILE;
	
		//File
	private static int FILE_SIZE_MIN;
	/**
	 * Exclusive upper bound on file size; createFile calls nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN),
	 * which throws IllegalArgumentException unless MAX is greater than MIN.
	 */
	private static int FILE_SIZE_MAX;
	
		//Cloudlet
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	/**
	 * Exclusive upper bound on cloudlet length; it must exceed CLOUDLET_LENGTH_MIN for the same
	 * nextInt reason.
	 */
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	/**
	 * Bounds the broker's uniform distribution and also adds to the cloudlet total, so NB_CLOUDLET
	 * + LAST_CLOUDLET_SEND cloudlets are built per run.
	 */
	private static int LAST_CLOUDLET_SEND;
	
		//Hierarchy
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	
		//Vm 
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * Count of worker VMs only, excluding the REGION_PER_CLOUD database VMs; set by getVmCount
	 * after parsing.
	 */
	private static int VM_COUNT;
	
		//Datacenter
	private static int HOST_RAM;
	private static int HOST_HDD;
	
		//Network
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	
		//Cost
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Total revenue handed to the datacenter, derived from the per-cloudlet revenue and
	 * NB_CLOUDLET.
	 */
	private static double REVENUE;
	
		//General list
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
		//File Management
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	/**
	 * initGlobalResultFile and updateVersionResultFile use substring(4) of this name in directory
	 * and file names, giving "XP_3" here.
	 */
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	/**
	 * Used as the output subfolder name and inside every result directory and file name.
	 */
	private static String strategyName = "Hierachy_PEPR";
	
		//Constante VM DB
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
		//VmDB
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
	 * The order is fixed: parameters are parsed before anything derived from them, the output
	 * directory must exist before the version file is written, and results exist before the runs
	 * append to them.
	 */
	public static void main(String[] args) {

		int i = 0;
		String[] valuesVariable = 
		getOriginalVariables(root_path_directory,original_file_name);
		
		// Each field takes the value from the next line of the input file, so the line order must
		// match this sequence and the header written in updateVersionResultFile.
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
		
		// Derived values are computed only after all the fields they multiply have been parsed.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		//File Management and Result Writing
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName,original_file_name);
		// Only the file name part changes, since the directory is named "Resultat_..."; the
		// datacenter later appends "_" plus the run index and ".csv" to this prefix.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);
		
		// Each index becomes the run number in the datacenter name and its per-run result file.
		for (i=0;i<25;i++) {
			simulation(i);
		}
	}

	/**
	 * Each call re-initialises CloudSim and rebuilds every list with fresh random sizes, lengths
	 * and file choices, so runs differ only through that randomness.
	 */
	private static void simulation(int i) {
		try 
        {
            System.out.println(i);
            int num_user = 1;
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;
            // Initialize the CloudSim package before creating any entities
            CloudSim.init(num_user, calendar, trace_flag);
            DatacenterBroker broker = createBroker("Final_Broker");
            // The cloudlet broker is set up with a uniform distribution between 0 and
            // LAST_CLOUDLET_SEND.
            CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
            clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
            filelist = createFile();
            // vmlist must be filled here because createDatacenter reads it on the next lines.
            vmlist = createVms(broker.getId(),filelist);
            cloudletlist = createCloudlets(broker.getId(),filelist);
            // The datacenter is built after the VMs because it copies vmlist and receives it
            // through sendDBId and sendVms.
            DatacenterEC datacenter = createDatacenter("DC_",i);
            broker.submitVmList(vmlist);
            clBroker.submitCloudlet(cloudletlist);
            // VM ids come out the same on every run, since createVms numbers them
            // deterministically, so the links added during run 0 use the same id pairs as later
            // runs.
            if (i==0) {
            	createNetworkTopology();
            }
            
            
            
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
           
            // Stats are read after stopSimulation, so they hold the totals of the finished run.
            writeDatacenterStats(datacenter);
       }
       catch(Exception e)
       {
          // Any failure in a run is printed and main moves on to the next run; that run then
          // writes no stats row.
          e.printStackTrace();
          Log.printLine("Unwanted errors happen");
       } 
	}

	private static double getRevenue() {
		// Example: 0.5 per cloudlet with NB_CLOUDLET 1000 gives 500.
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}

	private static int getVmCount() {
		// Example: 4 VMs per DC, 2 DCs per region and 3 regions give 24 worker VMs.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/**
	 * The path is built from the static fields, so the two arguments only appear in error
	 * messages. The array holds exactly 34 values; a 35th line or a line without a comma throws
	 * ArrayIndexOutOfBoundsException, and fewer lines leave null entries that make parsing in main
	 * throw.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory,String new_original_file_name) {
	
		//Ouverture du fichier d'origine
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		int i = 0;
		String[] varValues = new String[34];
		try (FileReader original_variable_reader  = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader)) {
			
			String sCurrentLine;
			/* Debut de la lecture du fichier */
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {	
				// Keeps the second comma-separated field, so a line "NB_FILE,100" yields "100".
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+
					"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
		}catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
		// If the file cannot be opened or read, the returned array still contains nulls where no
		// line was read.
		return varValues;
	}
	
	/**
	 * Picks the next free result directory number N. When the strategy folder is new, N starts at
	 * 1; otherwise it starts at the number of entries already in that folder, version_XP.csv
	 * included, and is raised until the name is unused. Example: a folder holding version_XP.csv
	 * and one result directory gives 2, which is used if "_N2" does not exist yet. Also sets
	 * result_path_directory.
	 */
	public static String initGlobalResultFile(String new_root_path_directory,String drStrategy,String new_original_file_name) {	
		
		String resultDir = "";
		
		//File Path existance
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		int index_result;		
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		} else {
			index_result = ResultPath.list().length;
	    } 
		String dirName = "Resultat_" + drStrategy + "_"
				+ new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_"
				    + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		// The returned path has no extension; callers add ".csv" or a run suffix.
		String result = resultDir+"Global_Result_" + drStrategy + "_"
				+ new_original_file_name.substring(4) + "_N" + index_result;
			try {
				// The header columns must stay in the same order as the values written by
				// writeDatacenterStats.
				FileWriter file = new FileWriter(result+".csv");
				file.append("DC"+","+"EnergyTot"+","+"EnergyCPU"+","
						+ "EnergyRAM"+","+"EnergyNIC"+","+"EnergyHDD"+","
						+ "TotRep"+","+"NbBreach"+","
						+ "InterRegionTransfer"+","+"IntraRegionTransfer"+","
						+ "IntraDCTransfer"+","+"InterRegionCost"+","
						+ "IntraRegionCost"+","+"IntraDCCost"+","+"NetworkCost"+","
						+ "StorageCost"+","+"ExecutionCost"+","+"PenaltyCost"+","
						+ "Revenue"+"\n");
				
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return result;
	}
	
	/**
	 * Appends one row made of the result file name, for example "Result_Hierachy_PEPR_XP_3_N2",
	 * followed by every parsed value. It relies on initGlobalResultFile having already created the
	 * strategy folder.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		
		/* Construction de l'enregistrement complet */
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length - 1];
		String varValues = filename+",";
		
		/* Existence du fichier ? */
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the version file is first created, so later experiments
		// add rows under the same columns.
		if (!versionResultFile.exists()) {
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,"
						+ "NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,"
						+ "NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,"
						+ "VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,"
						+ "HOST_RAM,HOST_HDD,"
						+ "PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,"
						+ "RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,"
						+ "REVENUE_PER_CLOUDLET"+"\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/* Remplisage */
		for (int i = 0; i<valuesVariable.length; i++) {
			// The last value ends the row with a newline instead of a comma.
			if (i==valuesVariable.length - 1) {
				varValues += valuesVariable[i] + "\n";
			}else {
				varValues += valuesVariable[i] + ",";
			}
		}
		try {
			// Append mode keeps the rows of earlier experiments.
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);

			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Host 0 holds the database VMs with 32 large PEs; hosts 1 to ceil(VM_COUNT / VM_PER_HOST)
	 * hold the worker VMs. Example: 24 workers with 5 per host give ceil(4.8) = 5 worker hosts,
	 * ids 1 to 5.
	 */
	private static DatacenterEC createDatacenter(String name,int run) {
		
		List<Host> hostList = new ArrayList<Host>();
        // A List<VmForHierarchyEC> cannot be assigned to a List<Vm>, so the VMs are copied into a
        // list of the base type for sendVms.
        List<Vm> tempVmList = new ArrayList<Vm>();
        for (VmForHierarchyEC tpVm: vmlist) {
        	tempVmList.add(tpVm);
        }
        // Each worker host gets VM_PER_HOST PEs, each with the VM MIPS, and
        // bandwidth scaled by VM_PER_HOST.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW * VM_PER_HOST;  
        
        List<Pe> peDB = new ArrayList<Pe>();
		
		for (int i = 0; i<32; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(
				0,
		    	new RamProvisionerSimple(HOST_DB_RAM),
		    	new BwProvisionerSimple(HOST_DB_BW),
		    	HOST_DB_HDD,
		    	peDB,
		    	new VmSchedulerTimeShared(peDB)
			));
        // The upper bound is offset by one because id 0 is taken by the database host.
        for (int i = 1; i<(int)  Math.ceil((double) VM_COUNT/VM_PER_HOST) + 1; i++) {
        	List<Pe> peList = new ArrayList<Pe>();
        	for (int j = 0; j<VM_PER_HOST; j++) {
        		peList.add(new Pe(j, new PeProvisionerSimple(mips)));
        	}
	        hostList.add(new Host(
					i,
			    	new RamProvisionerSimple(ram),
			    	new BwProvisionerSimple(bw),
			    	storage,
			    	peList,
			    	new VmSchedulerTimeShared(peList)
	    	));
        }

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

        // Create the hierarchical datacenter and configure its costs
        DatacenterPEPRHierarchyEC datacenter = null;
        try {
            // The run index gives each datacenter a distinct name, such as "DC_3", and its own
            // result file, result_file + "_3.csv".
            datacenter = new DatacenterPEPRHierarchyEC(name+run, characteristics, new VmAllocationPolicySimpleHierarchyEC(hostList), 0, VM_PER_HOST, DC_PER_REGION,VM_PER_DC,true,result_file+"_"+run+".csv");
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
            // Rethrowing makes simulation's catch end the run instead of continuing with a null
            // datacenter.
            throw new RuntimeException(e);
        }
        return datacenter;
	}

    /**
     * Returns null if construction throws; simulation then fails at broker.getId and that run ends
     * in its catch.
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
    /**
     * Sizes fall in [FILE_SIZE_MIN, FILE_SIZE_MAX); with 100 and 500, nextInt(400) plus 100 gives
     * 100 to 499. A rejected file is stored as a null entry, keeping list positions aligned with
     * i.
     */
    private static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		for (int i = 0; i <NB_FILE; i++) {
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN); file_size += FILE_SIZE_MIN;
			File file;
			try {
				// Names are a letter then the number i/26, e.g. i=27 gives "relB1" and i=260
				// gives "relA10".
				file = new File("rel" + Lettres.charAt(i%26)+Math.floorDiv(i,26) , file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
    }
    
    /**
     * Builds REGION_PER_CLOUD database VMs first, ids 0 to REGION_PER_CLOUD-1, then the worker VMs
     * with ids continuing from there. Hierarchy names are numbers: database VMs get i*10000+1001,
     * and workers get reg*10000+dc*1000+node with reg and dc starting at 2.
     */
    private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {

        ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();

        //VM description
        int id = 0;
        long size = VM_SIZE;
        int ram = VM_RAM;
        long bw = VM_BW; //Mo/s
        int pesNumber = VM_PES_NB;
        String vmm = "Xen";   // VMM name
        
        //centralDB
        for (int i = 1; i<(REGION_PER_CLOUD) + 1; i++) {
        	// Example: i=1 gives 11001 for the central database VM, and i=2 gives 21001.
        	int hierName = i * 10000 + 1001;
        	if (i == 1) {
        		Storage stor = null;
        		try {
        			stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
                } catch (ParameterException e) {
                    e.printStackTrace();
                } 
    	        //create VM
    	        VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, 
            			new CloudletSchedulerTimeSharedNewEst());
    	        // Only the central database VM receives the whole file list; the other database
    	        // VMs start without files.
    	        for (File file: fileList) {
    	        	vm.addFile(file);
    	        }
    	        listofVm.add(vm);
        	}else {
        		Storage stor = null;
        		try {
        			stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
                } catch (ParameterException e) {
                    e.printStackTrace();
                } 
    	        //create VM
    	        VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, 
            			new CloudletSchedulerTimeSharedNewEst());
    	        listofVm.add(vm);
        	}
        	// The id advances for each database VM, so the first worker VM gets id
        	// REGION_PER_CLOUD.
        	id++;
        }
        for (int reg = 2; reg<(REGION_PER_CLOUD) + 2; reg++) {
        	for (int dc = 2; dc<(DC_PER_REGION) + 2; dc++) {
                for (int node = 1;node <VM_PER_DC + 1; node++) {
                	int mips = VM_MIPS;
                	// Example: reg 2, dc 3, node 4 gives 20000 + 3000 + 4 = 23004.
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
    	            //create VM
    	            VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, 
                			new CloudletSchedulerTimeSharedNewEst());
    	            listofVm.add(vm);
    	            id++;
                	
                }
        	}
        }
        return listofVm;
    }
    
    /**
     * Lengths fall in [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX), each cloudlet's input size is
     * its chosen file's size with output size 10, and the same full-utilization model serves CPU,
     * RAM and bandwidth.
     */
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;
		for (int i = 0; i< NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {
			long length =  rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			// A null file left by createFile would make getSize throw here.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));	//valeur random parmis les files
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize,UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Assigns worker VMs round-robin, skipping the database VM ids 0 to
			// REGION_PER_CLOUD-1. Example with 3 regions and 24 workers: i=0 goes to VM 3, i=23 to
			// VM 26, and i=24 back to VM 3.
			cloudlet.setVmId(i%VM_COUNT + REGION_PER_CLOUD);
			cloudletList.add(cloudlet);
		}
		return cloudletList;
    }
    
    /**
     * Adds a link for every ordered pair of VMs, each VM with itself included, choosing
     * inter-region values by default, intra-region values when the regions match, and
     * intra-datacenter values when the sub-regions match as well.
     */
    private static void createNetworkTopology() {
    	// Links are added among all vmlist entries, database VMs included.
    	for(int i = 0; i <vmlist.size(); i++) {
    		VmForHierarchyEC srcVm = vmlist.get(i);
    
    		for(int j = 0; j <vmlist.size(); j++) {
        		VmForHierarchyEC dstVm = vmlist.get(j);
        		
        		int srcRegion = srcVm.getRegion();
        		int srcDc = srcVm.getSubRegion();
        		int dstRegion = dstVm.getRegion();
        		int dstDc = dstVm.getSubRegion();
        		
        		double delay = PER_INTER_REG_DELAY;
        		double bw = PER_INTER_REG_BW;
        		if (srcRegion == dstRegion) {
        			delay = PER_INTRA_REGION_DELAY;
            		bw = PER_INTRA_REGION_BW;
        			if (srcDc == dstDc) {
        				delay = PER_INTRA_DATACENTER_DELAY;
                		bw = PER_INTRA_DATACENTER_BW;
        			}
        		}
        		// Links use VM ids as node ids, so the ids given in createVms are what the
        		// topology refers to.
        		NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
    		}
    	}	
    }
    
    /**
     * Writes one row per run in the column order of the header built by initGlobalResultFile,
     * appending to the shared global CSV.
     */
    public static void writeDatacenterStats(DatacenterEC datacenter0) {
    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
    	// Forcing '.' as the decimal separator keeps commas only as field separators, whatever the
    	// default locale.
    	ds.setDecimalSeparator('.');
    	// At most four decimals are kept and trailing zeros dropped; 12.345678 becomes "12.3457"
    	// and 3.0 becomes "3".
    	DecimalFormat dft    = new DecimalFormat("####.####",ds);
		
		String data = ""	
		+datacenter0.getName()+","
		+dft.format(datacenter0.getEnergyConsum())+","
		+dft.format(datacenter0.getTotalCpuEnergy())+","
		+dft.format(datacenter0.getTotalRamEnergy())+","
		+dft.format(datacenter0.getTotalNicEnergy())+","
		+dft.format(datacenter0.getTotalHddEnergy())+","
		+dft.format(datacenter0.getReplicationEventCounter())+","
		+dft.format(datacenter0.getNumberOfSLABreach())+","
		+dft.format(datacenter0.getInterRegionTransfer())+","
		+dft.format(datacenter0.getIntraRegionTransfer())+","
		+dft.format(datacenter0.getIntraDatacenterTransfer())+","
		+dft.format(datacenter0.getInterRegionBwCostTotal())+","
		+dft.format(datacenter0.getIntraRegionBwCostTotal())+","
		+dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","
		+dft.format(datacenter0.getBwCostTotal())+","
		+dft.format(datacenter0.getStorageCostTotal())+","
		+dft.format(datacenter0.getExecutionCostTotal())+","
		+dft.format(datacenter0.getPenaltyCostTotal())+","
		+dft.format(datacenter0.getRevenue())+"\n";
		
		try {
			// Append mode lets all 25 runs add their rows under the single header line.
			FileWriter file = new FileWriter(global_result_file+".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

}
