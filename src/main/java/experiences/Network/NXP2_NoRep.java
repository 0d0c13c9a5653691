/*
 * Reads 34 experiment parameters from a CSV file, then runs the same CloudSim network experiment
 * 25 times and appends one statistics row per run to a shared result CSV. main fills the static
 * fields in a fixed order and sets up a fresh numbered output directory. It also records the
 * parameter set in a version file and then calls simulation once per run index. Each run builds
 * files, VMs holding those files, and cloudlets that each require one file, then a
 * DatacenterNoRepNetEC that receives the VMs. The helpers read the static fields, so parsing must
 * finish before any run starts. createDatacenter also reads vmlist and result_file, so createVms
 * and initGlobalResultFile must run before it.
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

/**
 * All state is static and shared by the 25 runs; vmlist, filelist and cloudletlist are replaced at
 * the start of each run.
 */
public class NXP2_NoRep {

	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	/**
	 * Upper bound of the cloudlet send-time distribution, and also the number of extra cloudlets
	 * created on top of NB_CLOUDLET.
	 */
	private static int LAST_CLOUDLET_SEND;
	
	private static int VM_PER_HOST;		//Number of VMs per host
	private static int VM_PER_DC;		//Number of VMs per Datacenter
	private static int DC_PER_REGION;	//Number of Datacenter per Region
	private static int REGION_PER_CLOUD;	//Number of region in the cloud
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	
	/**
	 * Derived as VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD, so with 10, 2 and 3 it is 60;
	 * VM_PER_HOST plays no part in it.
	 */
	private static int VM_COUNT;		//Total number of VMs
	
	private static int HOST_RAM;
	private static int HOST_HDD;
	
	/**
	 * Bandwidth and delay per link class, chosen in createNetworkTopology by comparing the region
	 * and datacenter of the two VMs.
	 */
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	
	/**
	 * These values are handed to the datacenter's setters in createDatacenter; the datacenter
	 * computes the cost totals itself.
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
	 * Total revenue for the run, NB_CLOUDLET times REVENUE_PER_CLOUDLET, for example 1000 * 0.5 =
	 * 500.
	 */
	private static double REVENUE;
	
	/**
	 * List contenant l'ensemble des Vms créés pour la simulation
	 */
    private static List<Vm> vmlist; 
    /**
   	 * List contenant l'ensemble des Files créés pour la simulation
   	 */
    private static List<File> filelist;
    /**
   	 * List contenant l'ensemble des cloudlets créés pour la simulation
   	 */
    private static List<Cloudlet> cloudletlist;
    
    private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	/**
	 * substring(4) drops the first four characters when naming results, so "Var_XP_2" becomes
	 * "XP_2" in directory and file names.
	 */
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	private static String result_path_directory;
	/**
	 * Same path as global_result_file with "Global_Result_" replaced by "Result_"; each run gives
	 * the datacenter this prefix plus "_<run>.csv".
	 */
	private static String result_file;
	/**
	 * Stored without the ".csv" extension, which is appended at each write.
	 */
	private static String global_result_file;
	private static String strategyName = "NoRep";
	
	public static void main (String[] args) {
		int i = 0;
		
		// Values are read by position, so the rows of the input CSV must follow exactly the order
		// of the assignments below, including EXEC_COST coming before PER_INTER_REG_BW_COST.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);	
		
		NB_FILE = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);
		i++;
		
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);
		i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);
		i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		
		HOST_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);
		i++;
		
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);
		i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
		i++;
		
		// Both derived values depend on fields parsed above, so these calls must stay after the
		// parsing.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
	
		// This creates a new numbered result directory and writes the header, so every launch of
		// main writes into its own directory.
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		// The raw strings are logged as read, before any run, so a row is recorded even if a later
		// run fails.
		updateVersionResultFile(result_file, valuesVariable);
		
		// The loop index is reused from parsing; each pass passes its run number so datacenter
		// names and per-run files differ.
		for(i=0; i<25; i++)
		{
			simulation(i);
		}
	}
	
	/**
	 * One complete run: CloudSim.init resets the simulator, so all entities are recreated here
	 * before the simulation starts.
	 */
	@SuppressWarnings("unused")
	private static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Second step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			CloudSim.init(num_user, calendar, trace_flag);

			// Third step: Create Broker
			DatacenterBroker broker = createBroker("Final_Broker");

			// Cloudlets go through this broker, which spreads their submission over 0 to
			// LAST_CLOUDLET_SEND, while VMs go through the plain broker.
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
	
			// Files must exist first because createVms places them on VMs and createCloudlets
			// makes each cloudlet require one of them.
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);
						
			// Must follow createVms, since the datacenter sends vmlist during construction.
			DatacenterNetEC datacenter = createDatacenter("DC_", i);

			//submit vm list to the broker
			broker.submitVmList(vmlist);
			//submit cloudlet list to the broker
			clBroker.submitCloudlet(cloudletlist);
        
			// Links are added only on run 0; every run creates VMs with the same ids 0 to
			// VM_COUNT-1 in the same order, so the links refer to the same ids.
			if(i==0){
				createNetworkTopology();
			}
			
			// Fifth step: Starts the simulation
			
			CloudSim.startSimulation();
            
            // Final step: Write results when simulation is over
		
			CloudSim.stopSimulation(); 

			// Called after stopSimulation so the datacenter's totals are final.
			writeDatacenterStats(datacenter);		
			
		} catch (Exception e) {
			// Catching here lets the remaining runs of the loop continue after a failed run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}

	private static int getVmCount() {
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/**
	 * The path comes from the static root and file name; the two parameters appear only in the
	 * error messages. Each line's second comma-separated column is kept, so a line without a
	 * comma, or more than 34 lines, throws. If the file is missing, the array stays all null and
	 * main's first parseInt fails.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		
		original_variable_path_file = root_path_directory +"input/" + original_file_name + ".csv";
		
		System.out.println(original_variable_path_file);
		int i = 0;
		String[] varValues = new String[34];
		FileReader original_variable_reader = null;
		try {
			original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	    		varValues[i] = sCurrentLine.split(",")[1];
	    		i++;
	    	}
		} 
		catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		} finally {
			if (original_variable_reader != null) {
				try {
					original_variable_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return varValues;
	}
	
	/**
	 * The starting index is 1 for a new directory, otherwise the number of entries already in it,
	 * and it is raised until the name is free. For example, two result directories plus
	 * version_XP.csv give 3, and if "_N3" exists the method moves to "_N4". Returns the path
	 * without extension after writing the header.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		int index_result;
		String resultDir, dirName, result;
		result_path_directory = root_path_directory +"output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		} else {
			index_result = ResultPath.list().length;
		}

		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N"
				+ index_result;
		try {
			FileWriter file = new FileWriter(result + ".csv");
			// Column order here must match the field order built in writeDatacenterStats.
			file.append(
					"DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,"
					+ "IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Appends one row to version_XP.csv: the last path segment of result_filepath (for example
	 * "Result_NoRep_XP_2_N3") followed by all raw parameter values.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		int i;
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		
		String versionFile = root_path_directory + "output/" + strategyName + "/" + "version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the file is first created, so later launches append rows
		// under the same header.
		if (!versionResultFile.exists()) {
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,"
						+ "FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,"
						+ "LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,"
						+ "VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,"
						+ "PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,"
						+ "PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,"
						+ "PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Values are comma-separated and the last one ends the row with a newline; a null entry is
		// written as the text "null".
		for(i=0; i<valuesVariable.length; i++){
			if(i==valuesVariable.length-1){
				varValues += valuesVariable[i] + "\n"; 
			}else{
				varValues += valuesVariable[i] + ","; 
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
	
	
	/**
	 * Builds enough identical hosts for all VMs, one PE per VM slot, and wraps them in a
	 * DatacenterNoRepNetEC configured with the experiment's SLO and cost parameters.
	 */
	private static DatacenterNetEC createDatacenter(String name,int run){

        // Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();


		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// In this example, it will have one core per VM it hosts.
		// 3. Create PEs and add these into a list.
		// 4. Create Host with its id and list of PEs and add them to the list of machines

        int mips = VM_MIPS; //MIPS of a VM, one PE per VM
        int ram = HOST_RAM;
        long storage = HOST_HDD; //host storage
        // Each host gets the bandwidth of a full set of VM_PER_HOST VMs.
        int bw = VM_BW * VM_PER_HOST;


        // Host count rounds up, so 60 VMs at 8 per host gives ceil(7.5) = 8 hosts, with the last
        // host partly used.
        for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
	        List<Pe> peList = new ArrayList<Pe>();
	        for (int j = 0; j<VM_PER_HOST; j++) {
	        	peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
	        }
	        hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw), storage,peList,new VmSchedulerTimeShared(peList)));
        }

        // 5. Create a DatacenterCharacteristics object that stores the
        //    properties of a data center: architecture, OS, list of
        //    Machines, time zone and its price (G$/Pe time unit).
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

			// Each run writes its own detail file, for example "..._N3_0.csv" for run 0, next to
			// the global file.
			datacenter = new DatacenterNoRepNetEC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, true, result_file + "_" + run + ".csv", VM_PER_HOST);
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			datacenter.sendVms(vmlist);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so the failure reaches the catch in simulation and ends that run.
			throw new RuntimeException(e);
		}

        return datacenter;
    }

	/**
	 * Returns null if construction fails, after which broker.getId() in simulation throws and the
	 * run is abandoned.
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
	 * Prepare the file for the cloudlets
	 */
    private static List<File> createFile() {
        List<File> fileList = new ArrayList<File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rng = new Random();
        
        for (int i = 0; i < NB_FILE; ++i) { // create files of the simulation
            int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
            file_size += FILE_SIZE_MIN;
            File file = null;
            try {
            	// The name is a letter from i % 26 followed by the number i / 26, a single digit
            	// for i below 260.
            	file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
            	// The null is still added, so the list keeps NB_FILE entries and stays aligned
            	// with the indexes used in createCloudlets.
            	file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return (fileList);
    }

    /**
	 * Prepare the vms for starting and place each file on a random vm
	 */
    private static List<Vm> createVms(int bokerId, List<File> fileList) {

        ArrayList<Vm> listofVm = new ArrayList<Vm>();
        Random rng = new Random();

        //VM Parameters
        int mips = VM_MIPS;
        long size = VM_SIZE;
        int ram = VM_RAM; //vm memory (MB)
        long bw = VM_BW;
        int pesNumber = VM_PES_NB; //number of cpus
        String vmm = "Xen"; //VMM name
        //create the vms of every datacenter of every region
        int id = 0;
        
        for(int reg=1; reg < REGION_PER_CLOUD + 1; reg++){
        	for(int dc=1; dc< DC_PER_REGION + 1; dc++){
        		for(int node=1; node < VM_PER_DC + 1; node++){
        			mips = VM_MIPS;

        			// Hierarchical name reg*10000 + dc*1000 + node, for example region 2,
        			// datacenter 3, node 5 gives 23005.
        			int hierName = reg*10000;
        			hierName += dc*1000;
        			hierName += node;
        			
	        		
	        		// If HarddriveStorage rejects the size, stor stays null and the VM is created
	        		// without storage.
	        		int diskSize = VM_DISK_SIZE*100; 
	        		
	        		Storage stor = null;
	        		
	        		try {
	        			stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
	                Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
	              
	                listofVm.add(vm);
	                id++;
        		}
        	}
        }
        

        
        //SIMPLE METHOD
        for(File file:fileList){
        	// Uniform over all VM_COUNT VMs, so one VM can receive several files and others none.
        	int vmChosen = rng.nextInt(VM_COUNT);
            listofVm.get(vmChosen).addFile(file);
        }
        
        return listofVm;
		
	}
    
    
    
    /**
   	 * Prepare the cloudlets for starting
   	 */
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
        // Creation des cloudlets
        List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
        Random rng = new Random();

        UtilizationModel UM = new UtilizationModelFull();

        long outputSize = 10;
        // Cloudlet properties

        for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {
            long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
            length += CLOUDLET_LENGTH_MIN;
            int  pes_number = CLOUDLET_PES_NB;
            // If the chosen entry is null because its creation failed, getSize throws.
            File fileChosen = fileList.get(rng.nextInt(NB_FILE));
            Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
            cloudlet.addRequiredFile(fileChosen.getName());
            cloudlet.setUserId(brokerId);
            // Round-robin binding: with 60 VMs, cloudlet 61 goes to VM 1.
            cloudlet.setVmId(i%VM_COUNT);
            cloudletList.add(cloudlet);
        }

        return cloudletList;
    }
    
    /**
	 * Function that prepare the network topology
	 */
    private static void createNetworkTopology() {
    	int srcId, dstId;
    	for (int i = 0; i < VM_COUNT; i++) {	//Foreach VMs
    		Vm srcVm = vmlist.get(i);			//Get source and destination VMs 
    		for (int j = 0; j < VM_COUNT; j++) {

        		Vm dstVm = vmlist.get(j);
        		int srcRegion = srcVm.getRegion();
        		int srcDc = srcVm.getSubRegion();
        		int dstRegion = dstVm.getRegion();
        		int dstDc = dstVm.getSubRegion();
        		
        		// Defaults to inter-region and is narrowed below; the datacenter test is nested so
        		// that two VMs in different regions always keep the inter-region values, even when
        		// their datacenter numbers match.
        		double delay = PER_INTER_REG_DELAY;
        		double bw = PER_INTER_REG_BW;
        		
        		if(srcRegion == dstRegion) //Intra region link
        		{
        			delay = PER_INTRA_REGION_DELAY;
        			bw = PER_INTRA_REGION_BW;
        			if(srcDc == dstDc) //Intra datacenter link
        			{
        				delay = PER_INTRA_DATACENTER_DELAY;
        				bw = PER_INTRA_DATACENTER_BW;
        			}
        		}
        		
        		srcId = srcVm.getId();
        		dstId = dstVm.getId();
        		NetworkTopology.addLink(srcId, dstId, bw, delay); 
    		}
		}
    }
    
    
    /**
     * Appends one row to the global result CSV in the same column order as the header from
     * initGlobalResultFile.
     */
    public static void writeDatacenterStats(DatacenterNetEC DC) {
    	DecimalFormatSymbols ds = new DecimalFormatSymbols(); 
		ds.setDecimalSeparator('.'); 
		// At most four decimals with no grouping and a forced '.' separator, so 1234.56789 is
		// written as 1234.5679 whatever the default locale.
		DecimalFormat  dft = new DecimalFormat("####.####", ds);
		
		String data = DC.getName() +	","	+
		dft.format(DC.getEnergyConsum())					+ "," +
		dft.format(DC.getTotalCpuEnergy())					+ "," +
		dft.format(DC.getTotalRamEnergy())					+ "," +
		dft.format(DC.getTotalNicEnergy())					+ "," +
		dft.format(DC.getTotalHddEnergy())					+ "," +
		dft.format(DC.getReplicationEventCounter())			+ "," + 
		dft.format(DC.getNumberOfSLABreach())				+ "," +
		dft.format(DC.getInterRegionTransfer())				+ "," +
		dft.format(DC.getIntraRegionTransfer())				+ "," +
		dft.format(DC.getIntraDatacenterTransfer())			+ "," +
		dft.format(DC.getInterRegionBwCostTotal())			+ "," +
		dft.format(DC.getIntraRegionBwCostTotal())			+ "," +
		dft.format(DC.getIntraDatacenterBwCostTotal())		+ "," +
		dft.format(DC.getBwCostTotal())						+ "," +
		dft.format(DC.getStorageCostTotal())				+ "," +
		dft.format(DC.getExecutionCostTotal())				+ "," +
		dft.format(DC.getPenaltyCostTotal())				+ "," +
		dft.format(DC.getRevenue())							+ "\n";
		try {
			// Opened in append mode so the 25 runs accumulate as rows under the single header.
			FileWriter file = new FileWriter(global_result_file +".csv", true);
			file.append(data);
			file.close(); 	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    }

}
