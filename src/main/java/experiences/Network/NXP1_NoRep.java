/*
 * Runs 25 CloudSim simulations of one network-aware datacenter under the NoRep setup, all driven
 * by 34 parameters read from a CSV file. main loads the parameters, derives the VM count and the
 * total revenue, creates a fresh numbered result folder holding a header-only global CSV, and logs
 * the parameter set as a row of a shared version file. Each run then builds files, VMs that hold
 * those files, cloudlets that need them and a datacenter, plus the VM-to-VM link table on the
 * first run only. It then simulates and appends one stats row to the global CSV. The steps share
 * state through static fields, so their call order matters.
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
 * Experiences with NoRep strategy and changes variables
 * Print results in output/NoRep
 * Variables in input/Var_XP_1.csv
 */

public class NXP1_NoRep {

	//Experience variables
	private static int NB_FILE;
	/**
	 * All parameters are set once in main, in the order they appear in the input CSV, and stay
	 * fixed for all 25 runs.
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
	 * Derived by getVmCount rather than read from the file; it must equal the number of VMs
	 * createVms builds, since it bounds every random VM pick and every modulo on VM ids.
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
	 * Derived by getRevenue from REVENUE_PER_CLOUDLET and NB_CLOUDLET, then handed to each
	 * datacenter.
	 */
	private static double REVENUE;
	
    /**
     * Rebuilt at the start of every run; createDatacenter and createNetworkTopology read vmlist
     * from here instead of taking it as a parameter, so it must be filled first.
     */
    private static List<Vm> vmlist;
    private static List<File> filelist;
    private static List<Cloudlet> cloudletlist;
    
    //path files
    private static String root_path_directory = System.getProperty("user.dir")+"/experience/"; //root folder containing input and output
    /**
     * Its first four characters are cut off with substring(4) when naming result folders and
     * files, so it needs at least four characters; "Var_XP_1" gives "XP_1".
     */
    private static String original_file_name = "Var_XP_1";
    private static String original_variable_path_file;
    private static String result_path_directory;
    private static String result_file;
    private static String global_result_file;
    /**
     * Names the output subfolder, the result folder and file prefixes, and the folder holding
     * version_XP.csv.
     */
    private static String strategyName="NoRep";
    
	public static void main(String[] args) {
		
		// The shared index walks the 34 values in file order, so each line of the input CSV must
		// hold the parameter for the field assigned at the same position.
		int i=0;
		
		//Get variables from file
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);i++;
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
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);i++;
		
		// Both derived values must be computed after all parameters are parsed, because they
		// multiply parsed fields.
		VM_COUNT=getVmCount();
		REVENUE=getRevenue();
		
		System.out.println("Starting Exemple File Management");

		global_result_file=initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Per-run result files share the global file's path with only the prefix changed, e.g.
		// ".../Global_Result_NoRep_XP_1_N1" becomes ".../Result_NoRep_XP_1_N1"; the folder name
		// starts with "Resultat_", so it holds no "Global_Result_" and stays unchanged.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file,valuesVariable);


		// Each iteration is an independent simulation; the Random objects are unseeded, so file
		// sizes, VM placement and cloudlets differ from run to run.
		for (i=0;i<25;i++) {
		simulation(i);
		}
	}
	/**
	 * Builds and runs one simulation numbered i. CloudSim.init must come before any entity is
	 * created. Files must exist before VMs, which receive them, and before cloudlets, which
	 * require them. vmlist must be set before createDatacenter, which sends it to the datacenter.
	 * Stats are written only after the simulation stops.
	 */
	private static void simulation (int i) {
		try {
	        System.out.println(i);
	        
	        int num_user = 1;   
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false; 

	        CloudSim.init(num_user, calendar, trace_flag);
	        
	        DatacenterBroker broker = createBroker("Final_Broker");
	        
	        // Separate from the DatacenterBroker: this broker submits the cloudlets, with send
	        // times drawn uniformly between 0 and LAST_CLOUDLET_SEND, while the other one owns the
	        // VMs and lends its id to VMs and cloudlets.
	        CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
	        clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
	        
	        filelist = createFile();
	        vmlist = createVms(broker.getId(),filelist);
	        cloudletlist = createCloudlets(broker.getId(),filelist);
	        
	        // Passing i makes the datacenter name and its per-run result file unique, e.g. run 3
	        // gives "DC_3" and a file ending "_3.csv".
	        DatacenterNetEC datacenter = createDatacenter("DC_",i);
	        
	        broker.submitVmList(vmlist);
	        clBroker.submitCloudlet(cloudletlist);
	        
	        // NetworkTopology.addLink is a static call, so later runs rely on the links built
	        // here; this works because every run gives its VMs the same ids, 0 to VM_COUNT-1.
	        if (i==0) {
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
	/**
	 * Example: 0.5 per cloudlet with 1000 cloudlets gives 500.0. Only NB_CLOUDLET is counted, not
	 * the extra LAST_CLOUDLET_SEND cloudlets that createCloudlets also builds.
	 */
	private static double getRevenue() {
		return (REVENUE_PER_CLOUDLET*NB_CLOUDLET);
	}
	/**
	 * Total VMs across the whole cloud, e.g. 4 VMs per DC, 2 DCs per region and 3 regions give 24.
	 */
	private static int getVmCount() {
		return (VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD) ;
	}
	/**
	 * Get original variables from file
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 * @return the variable values read from the file
	 */
	public static String[] getOriginalVariables(String new_root_path_directory,String new_original_file_name){

		
		// The path is "<user.dir>/experience/input/Var_XP_1.csv".
		original_variable_path_file=new StringBuilder().append(root_path_directory).append("input/").append(original_file_name).append(".csv").toString();
		System.out.println(original_variable_path_file);
		
		// i counts lines read, so line n of the file fills slot n of the array.
		int i=0;
	     //array to return
	    String[] varValues = new String[34];

		//assign file to reader, then open file and read
		try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			// Each line is expected as "name,value"; only the second column is kept, so the name
			// column is never checked against the field it fills.
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				//split current line and keep its value column
				varValues[i]=sCurrentLine.split(",")[1];
				i++;
			}
		
		}catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Original Variable File: ").append(new_original_file_name).append("\nPlaced normally in: ").append(new_root_path_directory).append("\nIs not found").toString());
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println(new StringBuilder().append("Cannot access to the file:").append(new_original_file_name).append("\nPlaced in: ").append(new_root_path_directory).toString());
			e.printStackTrace();
		}
		// When the file is missing or unreadable the array is returned with null slots, and main's
		// first Integer.parseInt then fails on a null value.
		return varValues;
	}
	/**
	 * Creates the result folder for this batch of runs and returns the global result file path
	 * without its ".csv" extension. It also sets result_path_directory as a side effect.
	 */
	public static String initGlobalResultFile(String new_root_path_directory,String drStrategy,String new_original_file_name) {
		int index_result;
		
		//initialize path to result folder
		result_path_directory=new StringBuilder().append(root_path_directory).append("output/").append(drStrategy).append("/").toString();

		//construct result path - if doesn't exist, create
		java.io.File ResultPath = new java.io.File(result_path_directory);
		//Create subfolder and calculate new Result path  
		if (!ResultPath.exists()) {
			
			ResultPath.mkdirs();
			index_result=1;
		}
		else {
			// The starting index is the number of entries already in the strategy folder, counting
			// version_XP.csv as well; the while loop below then moves past any name already taken,
			// so the index is a guess that only needs to be unused.
			index_result=ResultPath.list().length;
		}
			
			//subfolder path without mkdir
			String dirName=new StringBuilder().append("Resultat_").append(drStrategy).append("_").append(new_original_file_name.substring(4)).append("_N").append(index_result).append("/").toString();
			String resultDir=new StringBuilder().append(result_path_directory).append(dirName).toString();
			
			//construct result path
			ResultPath = new java.io.File(resultDir);
			
			//loop until create unused path
			while (ResultPath.exists()) {
				index_result=index_result+1;
				//subfolder path
				dirName=new StringBuilder().append("Resultat_").append(drStrategy).append("_").append(new_original_file_name.substring(4)).append("_N").append(index_result).append("/").toString();
				resultDir=new StringBuilder().append(result_path_directory).append(dirName).toString();
				ResultPath = new java.io.File(resultDir);
			}
			
			//Create the new result subfolder
			ResultPath.mkdirs();
		
		//construct path of the global result file (without extension)
		String result=new StringBuilder().append(resultDir).append("Global_Result_").append(drStrategy).append("_").append(new_original_file_name.substring(4)).append("_N").append(index_result).toString();
		
		try {
			// Creating the FileWriter without the append flag truncates the file, so the CSV
			// starts with only this header; writeDatacenterStats later appends one row per run
			// under it.
			FileWriter file = new FileWriter(new StringBuilder().append(result).append(".csv").toString());
			
			//write header
			file.append(new StringBuilder()
					.append("DC,")
					.append("EnergyTot,")
					.append("EnergyCPU,")
					.append("EnergyRAM,")
					.append("EnergyNIC,")
					.append("EnergyHDD,")
					.append("TotRep,")
					.append("NbBreach,")
					.append("InterRegionTransfer,")
					.append("IntraRegionTransfer,")
					.append("IntraDCTransfer,")
					.append("InterRegionCost,")
					.append("IntraRegionCost,")
					.append("IntraDCCost,")
					.append("NetworkCost,")
					.append("StorageCost,")
					.append("ExecutionCost,")
					.append("PenaltyCost,")
					.append("Revenue\n").toString());

			file.close();
		}catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Callers add ".csv" themselves; main derives the per-run file prefix from this string.
		return result;
	}
	
	
	
	/**
	 * Appends one row to output/<strategy>/version_XP.csv linking a result file name to the
	 * parameter values that produced it, so batches run with different inputs can be told apart.
	 */
	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable) {
		
		String[] path_level = result_filepath.split("/");
		// Only the last path segment is logged, e.g. "Result_NoRep_XP_1_N1".
		String filename = path_level[path_level.length-1];
		String varValues = new StringBuilder().append(filename).append(",").toString();
		
		String versionFile=new StringBuilder().append(root_path_directory).append("output/").append(strategyName).append("/version_XP.csv").toString();
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		//version file create header
		if (!versionResultFile.exists()) {
			// The header is written only when the version file is new, so it appears once however
			// many batches append rows to it.
			try {
				//open new file
				FileWriter file = new FileWriter(versionFile);
				//write
				file.append(new StringBuilder()
						.append("filename,")
						.append("NB_FILE,")
						.append("FILE_SIZE_MIN,")
						.append("FILE_SIZE_MAX,")
						.append("NB_CLOUDLET,")
						.append("CLOUDLET_LENGTH_MIN,")
						.append("CLOUDLET_LENGTH_MAX,")
						.append("CLOUDLET_PES_NB,")
						.append("LAST_CLOUDLET_SEND,")
						.append("VM_PER_HOST,")
						.append("VM_PER_DC,")
						.append("DC_PER_REGION,")
						.append("REGION_PER_CLOUD,")
						.append("VM_PES_NB,")
						.append("VM_MIPS,")
						.append("VM_RAM,")
						.append("VM_BW,")
						.append("VM_SIZE,")
						.append("VM_DISK_SIZE,")
						.append("HOST_RAM,")
						.append("HOST_HDD,")
						.append("PER_INTER_REG_BW,")
						.append("PER_INTRA_REGION_BW,")
						.append("PER_INTRA_DATACENTER_BW,")
						.append("PER_INTER_REG_DELAY,")
						.append("PER_INTRA_REGION_DELAY,")
						.append("PER_INTRA_DATACENTER_DELAY,")
						.append("RESP_TIME_SLO,")
						.append("EXEC_COST,")
						.append("PER_INTER_REG_BW_COST,")
						.append("PER_INTRA_REGION_BW_COST,")
						.append("PER_INTRA_DATACENTER_BW_COST,")
						.append("PER_MO_STORAGE_COST,")
						.append("PER_BREACH_PENALTY_COST,")
						.append("REVENUE_PER_CLOUDLET\n").toString());

				file.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Values are written in the same order they were read, which matches the header columns
		// above; a comma follows each value except the last, which ends the line.
		for (int i=0;i<valuesVariable.length;i++) {
			//if last value add newline
			if (i==valuesVariable.length-1) {
				varValues=new StringBuilder().append(varValues).append(valuesVariable[i]).append("\n").toString();	
			}
			else {
				varValues=new StringBuilder().append(varValues).append(valuesVariable[i]).append(",").toString();	
			}
		}
		//write in version result file
		try {
			// The append flag keeps rows from earlier batches.
			FileWriter file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return;
	}
    /**
     * Builds one datacenter whose hosts can hold every VM, then sets its NoRep cost and SLO
     * parameters and sends it vmlist.
     */
    private static DatacenterNetEC createDatacenter(String name,int run){

        // Datacenter Characteristics
        List<Host> hostList = new ArrayList<Host>();

		// Each host gets one PE per VM, each PE rated at VM_MIPS, and bandwidth VM_BW times
		// VM_PER_HOST, so with 2 VMs of 1000 MIPS the host has 2000 MIPS.
		int mips = VM_MIPS;
		int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage
        int bw = VM_BW*VM_PER_HOST; //in Mbits/s
        
        // Hosts needed is VM_COUNT divided by VM_PER_HOST, rounded up, e.g. 10 VMs at 4 per host
        // need 3 hosts, and the last host has spare room.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
            //A Machine contains one or more PEs or CPUs/Cores.
        	List<Pe> peList = new ArrayList<Pe>();
        	for (int j = 0; j < VM_PER_HOST; j++) {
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
	                ));
        }

         // Create a DatacenterCharacteristics object that stores the
         //     properties of a data center: architecture, OS, list of
         //     Machines, allocation policy: time- or space-shared, time zone
         //     and its price (G$/Pe time unit).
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

        DatacenterNetEC datacenter = null;

            //NoRep
        	try {
        	// The per-run result file path is the shared prefix plus "_<run>.csv". VM_PER_HOST is
        	// passed as well as the host list.
        	datacenter = new DatacenterNoRepNetEC(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, true,new StringBuilder().append(result_file).append("_").append(run).append(".csv").toString(),VM_PER_HOST);
              datacenter.setResponseTimeSLO(RESP_TIME_SLO);
              datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
              datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
              datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
              datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
              datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
              datacenter.setExecutionCost(EXEC_COST);
              datacenter.setRevenue(REVENUE);
           // sendVms uses the static vmlist, which simulation fills before calling this method.
           datacenter.sendVms(vmlist);
               
        	} catch (Exception e) {
        		e.printStackTrace();
        		// Rethrowing as unchecked lets simulation's catch skip the whole run instead of
        		// continuing with a null datacenter.
        		throw new RuntimeException(e);
        	}

        return datacenter;
    }
	 /**
	  * Returns null if the broker cannot be built; simulation then fails at broker.getId() and its
	  * catch reports the error.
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
	  * Creates NB_FILE files with random sizes. Each name is "rel", a letter chosen by i mod 26
	  * and the quotient i div 26, e.g. i=27 gives "relB1", so names stay unique past 26 files.
	  */
	 private static List<File> createFile() {

		 List<File> fileList = new ArrayList<File>();
		 
		 //initlialize array of possible letter
		 String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";	
		 Random rng=new Random();
		 //loop for each file
		 for (int i=0;i<NB_FILE;i++) {
			 //random file size
			 int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			 file_size += FILE_SIZE_MIN;
			 
			 File file;
			try {
				 //create file with name rel + letter + number
				 file = new File(new StringBuilder().append("rel").append(Lettres.charAt(i%26)).append(Math.floorDiv(i, 26)).toString(), file_size);
			} catch (ParameterException e) {
				// A null entry keeps the list at NB_FILE entries, so the random indices used in
				// createVms and createCloudlets stay in range.
				file = null;
				e.printStackTrace();
			}
			//add to the list 
		 fileList.add(file);

		 }
		 return fileList;
	 }
	 
	    /**
	     * Builds VM_COUNT VMs, region by region, then DC by DC, then node by node, with ids 0 to
	     * VM_COUNT-1 matching list positions, and then places each file on one random VM.
	     */
	    private static List<Vm> createVms(int bokerId,List<File> fileList){

	        //Creates a container to store VMs. This list is passed to the broker
	        // later
	        ArrayList<Vm> listofVm = new ArrayList<Vm>();

	        Random rng=new Random();
	        
	        //VM Parameters
	        long size = VM_SIZE; //image size (MB)
	        int ram = VM_RAM; //vm memory (MB)
	        long bw = VM_BW;
	        int pesNumber = VM_PES_NB; //number of cpus
	        String vmm = "Xen"; //VMM name
	        // Because ids follow list order, vmlist.get(id) and the i%VM_COUNT VM ids used for
	        // cloudlets both land on real VMs.
	        int id =0;
	        
	        //create VM_PER_DC VMs in each datacenter of each region
	        for (int reg=1;reg<REGION_PER_CLOUD+1;reg++) {
        		for (int dc=1;dc<DC_PER_REGION+1;dc++) {
        			for (int node=1;node<VM_PER_DC+1;node++) {

	        		
	        			int mips = VM_MIPS;
	        			
	        			//hierarchical name: region * 10000 + dc * 1000 + node
	        			int hierName=reg*10000;
	        			hierName+=dc*1000;
	        			hierName+=node;
	        		
	        			// Example: VM_DISK_SIZE 50 gives a capacity of 5000.
	        			int diskSize = VM_DISK_SIZE*100;
	        			Storage stor=null;
	        			try {
							stor = new HarddriveStorage(diskSize);
						} catch (ParameterException e) {
							e.printStackTrace();
						}

	        			// create VM
	        			Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
	                
	        			//add the VM to the vmList
	        			listofVm.add(vm);
	        			id++;
        			}
        		}
	        }
	        //place each file on a randomly chosen VM
	        for(File file : fileList){
	        	// The index is drawn from 0 to VM_COUNT-1, so it is valid only when VM_COUNT
	        	// equals the number of VMs built above; several files may land on the same VM.
	        	int vmChosen = rng.nextInt(VM_COUNT);
	        	listofVm.get(vmChosen).addFile(file);
	        }
	        return listofVm;
	    }

	    /**
	     * Builds NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets, each with a random length, one random
	     * required file whose size becomes its input size, and a VM picked round-robin.
	     */
	    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
	         List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();


	       	Random rng=new Random();
	        //Cloudlet properties
	        UtilizationModel UM = new UtilizationModelFull();
	        long outputSize = 10; //10Mb only

	        for (int i = 0; i < NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {
	      
	        	//choose cloudlet length
	        	long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
	        	length += CLOUDLET_LENGTH_MIN;
	        	
	        	int pes_number = CLOUDLET_PES_NB;
	            
	        	// Picks from the first NB_FILE files with replacement, so popular files can be
	        	// requested by many cloudlets.
	        	File fileChosen = fileList.get(rng.nextInt(NB_FILE));
	        	
	        	Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
	            cloudlet.addRequiredFile(fileChosen.getName());
	            // setting the owner of these Cloudlets
	            cloudlet.setUserId(brokerId);
	            // Round-robin VM choice, e.g. with 8 VMs cloudlet 10 goes to VM 2.
	            cloudlet.setVmId(i%VM_COUNT);
	            cloudletList.add(cloudlet);
	        }

	        return cloudletList;
	    }
	    
	    /**
	     * Adds a link for every ordered pair of VMs, including each VM to itself, with bandwidth
	     * and delay chosen by how far apart the two VMs are. That makes VM_COUNT squared links,
	     * e.g. 576 for 24 VMs.
	     */
	    private static void createNetworkTopology() {
	    	
	    	for (int i=0;i<VM_COUNT;i++) {
	    		
    			//get source VM
	    		Vm srcVm = vmlist.get(i);
	    		
	    		for (int j=0;j<VM_COUNT;j++) {
	    			
	    			//get destination VM
	    			Vm dstVm = vmlist.get(j);
	    			
	    			//get region and datacenter of source and destination
	    			int srcRegion= srcVm.getRegion();
	    			int srcDc= srcVm.getSubRegion();
	    			int dstRegion = dstVm.getRegion();
	    			int dstDc= dstVm.getSubRegion();
	    			
	    			//initiate bandwidth and delay to inter transferBW
	    			double delay = PER_INTER_REG_DELAY;
	    			double bw = PER_INTER_REG_BW;
	    			
	    			//if source and destination regions are the same
	    			if (srcRegion==dstRegion) {
	    				//set bandwidth and delay to intra transferBW
	    				delay = PER_INTRA_REGION_DELAY;
	    				bw = PER_INTRA_REGION_BW;
	    				
	    				//if src and dst DC are the same, potentials for same host
	    				if (srcDc==dstDc) {
	    					delay = PER_INTRA_DATACENTER_DELAY;
	    	    			bw = PER_INTRA_DATACENTER_BW;
	    				}
	    			}
	    			//add new link based on bandwidth and delay calculated previously
	    			NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
	    		}
	    	}
	    }
	    /**
	     * Appends one row per run to the global result CSV, in the column order of the header
	     * written by initGlobalResultFile.
	     */
	    public static void writeDatacenterStats(DatacenterNetEC datacenter) {
	    	
	    	DecimalFormatSymbols ds=new DecimalFormatSymbols();
			// Forcing '.' keeps the output independent of the default locale, where a ','
			// separator would break the comma-separated columns.
			ds.setDecimalSeparator('.');
			// Up to four decimals with trailing zeros dropped, e.g. 12.345678 prints as "12.3457"
			// and 3.0 as "3".
			DecimalFormat dft = new DecimalFormat("####.####",ds);
			
			String data=new StringBuilder().append(datacenter.getName()).append(",")
					.append(dft.format(datacenter.getEnergyConsum())).append(",")
					.append(dft.format(datacenter.getTotalCpuEnergy())).append(",")
					.append(dft.format(datacenter.getTotalRamEnergy())).append(",")
					.append(dft.format(datacenter.getTotalNicEnergy())).append(",")
					.append(dft.format(datacenter.getTotalHddEnergy())).append(",")
					.append(dft.format(datacenter.getReplicationEventCounter())).append(",")
					.append(dft.format(datacenter.getNumberOfSLABreach())).append(",")
					.append(dft.format(datacenter.getInterRegionTransfer())).append(",")
					.append(dft.format(datacenter.getIntraRegionTransfer())).append(",")
					.append(dft.format(datacenter.getIntraDatacenterTransfer())).append(",")
					.append(dft.format(datacenter.getInterRegionBwCostTotal())).append(",")
					.append(dft.format(datacenter.getIntraRegionBwCostTotal())).append(",")
					.append(dft.format(datacenter.getIntraDatacenterBwCostTotal())).append(",")
					.append(dft.format(datacenter.getBwCostTotal())).append(",")
					.append(dft.format(datacenter.getStorageCostTotal())).append(",")
					.append(dft.format(datacenter.getExecutionCostTotal())).append(",")
					.append(dft.format(datacenter.getPenaltyCostTotal())).append(",")
					.append(dft.format(datacenter.getRevenue())).append("\n").toString();
			
			try {
				// The append flag keeps earlier runs' rows and the header written before the first
				// run.
				FileWriter file = new FileWriter(new StringBuilder().append(global_result_file).append(".csv").toString(),true);
				file.append(data);
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
	    }
}
