/*
 * Runs a CloudSim experiment 25 times with one configuration read from a CSV of name,value lines,
 * each run building regions, datacenters and VMs and recording energy, transfers and costs. main
 * loads the 34 parameters into static fields, creates a fresh numbered output directory holding a
 * global CSV, and appends the parameters to a shared version CSV. Each run rebuilds files, VMs and
 * cloudlets into static lists that createDatacenter and createNetworkTopology then read, so those
 * lists must exist first. After the simulation stops, one statistics row per run is appended to
 * the global CSV.
 */
package experiences.standalone.hierarchy;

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

public class SA_HXP3_BORU {
    
    /**
     * Experiment parameters, assigned once by main in the exact order of the input CSV lines and
     * of the version_XP.csv header.
     */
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
     * Rebuilt by every simulation run and read afterwards by createDatacenter,
     * createNetworkTopology and the cloudlet setup of that run.
     */
    private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
    private static List<Cloudlet> cloudletlist;
    
    /**
     * Input is read from input/ and results go to output/<strategyName>/ under this directory.
     */
    private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
    private static String original_file_name = "Var_XP_3";
    private static String original_variable_path_file;
    private static String result_path_directory;
    private static String result_file;
    private static String global_result_file;
    private static String strategyName = "Hierachy_BORU";
    
    /**
     * Sizes for host 0, the host that gets 32 PEs and is built apart from the VM hosts.
     */
    private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;// 1 To
	private static long HOST_DB_HDD = 1073741824l;// 1 Po
	
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	// 2^15 Mbits = 4096 Mo
	private static int CENTRAL_DB_VM_BW = 32768;
	// 2^19 Mo = 512 Go
	private static int CENTRAL_DB_VM_RAM = 524288;
	/**
	 * The image size is 1024 above the HarddriveStorage capacity given to the central DB VM; the
	 * datacenter DB VM pair below keeps the same gap.
	 */
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	private static int DATACENTER_DB_VM_MIPS = 8000;//(4pes)
	// 2^13 Mbits = 1024 Mo
	private static int DATACENTER_DB_VM_BW = 8192;
	// 2^17 Mo = 128 Go
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
    
    /**
     * Parses the values by position, so a CSV with lines in a different order silently assigns
     * values to the wrong parameters; a missing line leaves a null and parseInt throws.
     */
    public static void main(String[] args) {
        int i=0;
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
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
		
	
		// Both derived values need the parsed parameters, so they must follow the parsing block.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
        
		
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Per-run files share the directory and suffix of the global file, e.g.
		// .../Global_Result_Hierachy_BORU_XP_3_N1 becomes .../Result_Hierachy_BORU_XP_3_N1.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file, valuesVariable);
        // Twenty-five independent runs; Random is unseeded in createFile and createCloudlets, so
        // each run draws different file sizes, lengths and targets.
        for(i=0;i<25;i++) {
        	simulation(i);
        }
  
}

/**
 * One complete simulation; the run index names the datacenter and its per-run CSV, and any
 * exception is printed so the remaining runs still execute.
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
            
            /* Position 0 is the Owner of DB
             * Position 1 is the cloudlet generator. The customer...
             * More probably all the entities will be created here since there is only one user
             */
            DatacenterBroker broker = createBroker("Final_Broker");
            // A second broker sends the cloudlets, while the DatacenterBroker above only owns the
            // VMs and their ids.
            CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
            // Configured with a uniform distribution over 0 to LAST_CLOUDLET_SEND for sending
            // cloudlets.
            clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
            // Second step: Create Datacenters
            //Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
            
            filelist = createFile();  
            vmlist = createVms(broker.getId(), filelist);
            cloudletlist = createCloudlets(broker.getId(), filelist);
            
            // Must follow createVms and createFile because createDatacenter reads the static
            // vmlist and filelist.
            DatacenterEC datacenter = createDatacenter("DC_", i);
            
            broker.submitVmList(vmlist);
            clBroker.submitCloudlet(cloudletlist);
            
            // Links are added only in the first run; createVms assigns the same ids and hierarchy
            // positions in every run.
            if(i == 0) {    
				createNetworkTopology();
            }
            
            // Sixth step: Starts the simulation
            
            CloudSim.startSimulation();
            CloudSim.stopSimulation();

            // Runs only after stopSimulation, so the datacenter totals are final.
            writeDatacenterStats(datacenter);
            
            
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}

	/**
	 * Revenue counts NB_CLOUDLET only, e.g. 2.5 per cloudlet and 400 cloudlets give 1000.
	 */
	private static double getRevenue() {
    	return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	/**
	 * Counts worker VMs only, excluding the REGION_PER_CLOUD DB VMs; e.g. 5 per DC, 2 DCs per
	 * region, 3 regions give 30.
	 */
	private static int getVmCount() {
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}
    
/**
 * The path is built from the static root_path_directory and original_file_name, so the parameters
 * only appear in the error messages.
 */
public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader;
		int i=0;
		// Sized for exactly the 34 parameters; a 35th line would throw
		// ArrayIndexOutOfBoundsException, which is not caught here.
		String[] varValues = new String[34];
		
		try {
			
		
			 original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			 original_buffered_reader = new BufferedReader(original_variable_reader);
			 String sCurrentLine;
			 
			 while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				 	// Keeps the second comma-separated field of each line, e.g. "NB_FILE,100"
				 	// stores "100"; a line without a comma throws.
				 	varValues[i] = sCurrentLine.split(",")[1];
				 	i++;
			 }   
			 
			 return varValues; 

		} catch (FileNotFoundException e) {
			
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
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
		
		// Reached only after an I/O error, returning whatever entries were filled, with null for
		// the rest.
		return varValues;
	}
	
	/**
	 * Picks the first unused directory name Resultat_<strategy>_<suffix>_N<k>, creates it, writes
	 * the CSV header there, and returns the file path without its .csv extension.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		String dirName;
		String resultDir;
		int index_result;
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		if(!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}else {
			// Starts from the number of entries already present, including version_XP.csv, e.g.
			// that file plus N1 gives a first guess of N2.
			index_result = ResultPath.list().length;
		}
		
		// substring(4) removes the first four characters, so "Var_XP_3" gives "XP_3".
		dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		resultDir = result_path_directory+dirName;
		
		ResultPath = new java.io.File(resultDir);
		
		
		// Guarantees a new directory even when the entry count guesses a name that already exists.
		while(ResultPath.exists()) {
				index_result++;
				dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
				resultDir = result_path_directory+dirName;
				ResultPath = new java.io.File(resultDir);
		}
		
		ResultPath.mkdirs();
		
		String result = resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
		
		try {
			FileWriter file = new FileWriter(result+".csv");
			// The column order must match the row built in writeDatacenterStats.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Appends one row to the shared version_XP.csv: the result file's last path segment, then
	 * every parsed value in input order.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename+",";
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the file is first created; later experiments only append
		// rows.
		if(!versionResultFile.exists()) {
			
			FileWriter file;
			try {
				file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
		}
		
		
		// Uses a newline after the last value and commas between the others, so the row has
		// exactly one field per header column.
		for(int i=0; i<valuesVariable.length;i++) {
			
			if(i==valuesVariable.length-1) {
				varValues = varValues+valuesVariable[i]+"\n";
			}else {
				varValues = varValues+valuesVariable[i]+",";
			}
			
		}

		FileWriter file;
		try {
			file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Builds host 0 with the DB host sizes plus enough VM hosts for all worker VMs, then creates
	 * the hierarchy datacenter and hands it the files and VMs.
	 */
	private static DatacenterEC createDatacenter(String name, int run) {
		
		int i;
		
		List<Host> hostList = new ArrayList<Host>();
		/* Position 0 is the Owner of DB
         * Position 1 is the cloudlet generator. The customer...
         * More probably all the entities will be created on the position 2...
         */
		List<Vm> tempVmList = new ArrayList<Vm>();

		// Copied into a List<Vm> because sendVms takes that element type while vmlist is typed as
		// VmForHierarchyEC.
		for (VmForHierarchyEC tpVm: vmlist) {
			tempVmList.add(tpVm);
		}
		
		int mips = VM_MIPS; 
		int ram = HOST_RAM;
		long storage = HOST_HDD;
        // Host bandwidth is enough for VM_PER_HOST VMs at VM_BW each.
        int bw = VM_BW*VM_PER_HOST;
        

        
        /* Hard driver Host as the Owner of DB. No need to have so many machine into this host */
        List<Pe> peDB=new ArrayList<Pe>();
        for(i=0;i<32;i++) {
        	peDB.add(new Pe(i,new PeProvisionerSimple(HOST_DB_MIPS)));
        	
        	
        }
        hostList.add(
        	new Host(
				// 	Host's id
				0,
				// 	RAM provisioner
				new RamProvisionerSimple(HOST_DB_RAM),
				// 	Bw provisioner
				new BwProvisionerSimple(HOST_DB_BW),
				//	Storage capacity
				HOST_DB_HDD,
				// 	List of Pe for CPU allocation
				peDB,
				//	Allocation Policy
				new VmSchedulerTimeShared(peDB)
				)
			);
    	
        // Creates ceil(VM_COUNT/VM_PER_HOST) hosts with ids starting at 1, e.g. 30 VMs at 4 per
        // host gives ceil(7.5)=8 hosts, ids 1 to 8.
        for (i=1; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++)
        {
        	List<Pe> peList=new ArrayList<Pe>();
        	for (int j=0; j < VM_PER_HOST;j++) {
        		// Each PE is rated VM_MIPS, and a host has VM_PER_HOST PEs.
        		peList.add(new Pe(j,new PeProvisionerSimple(mips))) ; // need to store Pe id and MIPS Rating) 	
        	}
        	
			hostList.add(
				new Host(
					// 	Host's id
                    i,
					// 	RAM provisioner
					new RamProvisionerSimple(ram),
					// 	Bw provisioner
                    new BwProvisionerSimple(bw),
					//	Storage capacity 
					storage,
					// 	List of Pe for CPU allocation
                    peList ,
					//	Allocation Policy
                    new VmSchedulerTimeShared(peList)
					)
				);
        }
		
     
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;				// the cost of using bw in this resource
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
        
        // Create the hierarchy datacenter object.
        DatacenterBoruHierarchyEC datacenter = null;
        
        try {
        	datacenter = new DatacenterBoruHierarchyEC(
					name+run,
           			characteristics, 
           			new VmAllocationPolicySimpleHierarchyEC(hostList), 
           			// No storage list yet 
           			0.0,
					VM_PER_HOST, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv"); 
        
        	// Costs, SLO and revenue are set before the files and VMs are sent.
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
        	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
        	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
        	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
        	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
        	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
        	datacenter.setExecutionCost(EXEC_COST);
        	datacenter.setRevenue(REVENUE);
        	
        	// Only the first DB VM was given every file by createVms.
        	datacenter.sendFile(filelist);
        	datacenter.sendDBId(vmlist);
        	datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
        	
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
        
        // Construction or configuration failures are rethrown, so simulation skips the run.
        return datacenter;
        
	}

	/**
	 * Returns null when construction fails, which then throws at the first getId call and ends
	 * that run in simulation's catch.
	 */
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
	 
        
    /**
     * Creates NB_FILE files with random sizes in [FILE_SIZE_MIN, FILE_SIZE_MAX); nextInt needs a
     * positive bound, so MAX must exceed MIN.
     */
    private static List<File>  createFile(){
    	
    	
    	List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size;
		File file;
		Random rng = new Random(); 
		
    	for(int i=0;i<NB_FILE;i++) {
 		   // e.g. MIN=100, MAX=500 draws 0 to 399, then adds MIN to give 100 to 499.
 		   file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN); 	
 		   file_size+=FILE_SIZE_MIN;

 		   try {
 			  // Name is "rel" + letter + the number i/26, so i=27 gives "relB1" and i=260
 			  // gives "relA10".
 			  file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
 		   }catch (ParameterException e) {
 			 file = null;
 			e.printStackTrace();
 		   }
 		    
 		   fileList.add(file);
		}
    	
    	return fileList;
    	
    }
	/**
	 * Creates REGION_PER_CLOUD DB VMs first, ids 0 to REGION_PER_CLOUD-1, then VM_COUNT worker VMs
	 * with the following ids, each tagged with a numeric hierarchy name.
	 */
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {

		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();

		int id = 0;
		long size;
		int diskSize;
		int ram = VM_RAM;
		long bw;
		int pesNumber;
		String vmm = "Xen";
		int hierName;
		Storage stor;

		int reg=1;
		int dc;
		int node;
		int mips;
		
		size = VM_SIZE; 
		bw = VM_BW;
		pesNumber = VM_PES_NB;
		
		for(reg=1; reg < REGION_PER_CLOUD+1; reg++) {
			
			// DB VMs use datacenter digit 1 and node 1, e.g. region 2 gives 21001, so they never
			// share a name with worker VMs, whose datacenter digit starts at 2.
			hierName = reg*10000+1001;
			
			// Only the region 1 DB VM gets the central sizes and holds a copy of every file; the
			// others get the datacenter DB sizes and no files.
			if(reg==1) {
				stor=null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				 VmForHierarchyEC vm = new VmForHierarchyEC(
				                id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				
				for(File file: fileList) {
					vm.addFile(file);
				}
					
				listofVm.add(vm);
					
			}else {
				stor=null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				
				 VmForHierarchyEC vm = new VmForHierarchyEC(
				                id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				
				listofVm.add(vm);
			}
		
			id++;
			
		}
	    
		
		
		// Worker regions run from 2 to REGION_PER_CLOUD+1 and datacenters from 2 to
		// DC_PER_REGION+1, so worker region numbers are shifted by one from the DB VM loop.
		for(reg=2; reg < REGION_PER_CLOUD+2; reg++) {
			for(dc=2; dc < DC_PER_REGION+2; dc++) {
				for(node=1; node < VM_PER_DC+1; node++) {
						mips = VM_MIPS;
						// Encodes region*10000 + dc*1000 + node, e.g. region 2, DC 3, node 5 gives
						// 23005; fields stay distinct only while node stays below 1000 and dc
						// below 10.
						hierName = reg*10000;
						hierName += dc*1000;
						hierName += node;
						diskSize = VM_DISK_SIZE;
						stor=null;
						try {
							stor = new HarddriveStorage(diskSize);
						} catch (ParameterException e) {
							e.printStackTrace();
						}
						 VmForHierarchyEC vm = new VmForHierarchyEC(
								 		id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					
						listofVm.add(vm);
						
						id++;
					}
				}
			}
		
	    

	    return listofVm;
	}

	/**
	 * Creates NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets, each reading one random file whose size is
	 * used as the cloudlet file size.
	 */
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
   	 	
   	 	
   	 	List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

   	 	Random rng = new Random(); 

	    // Cloudlet properties
 		   long length;
	       int pes_number;
	       long outputSize = 10;
	       
	       
	       UtilizationModel UM = new UtilizationModelFull();

	       File fileChosen;
	       Cloudlet cloudlet;
		   
	       for(int i = 0; i < NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {
	    	   // Length is drawn from [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX), so MAX must
	    	   // exceed MIN for nextInt.
	    	   length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
	    	   length+=CLOUDLET_LENGTH_MIN;
	    	   pes_number = CLOUDLET_PES_NB;
	    	   
		       
		       // Picks uniformly among the NB_FILE files made by createFile.
		       fileChosen = fileList.get(rng.nextInt(NB_FILE));
		       cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
		       cloudlet.addRequiredFile(fileChosen.getName());
		       cloudlet.setUserId(brokerId);
		       // the first REGION_PER_CLOUD VMs are the DB VMs and are skipped
		       cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD);

		   	cloudletList.add(cloudlet);
		} 
	    
   	 	
	    return cloudletList;
	}
	
	/**
	 * Bandwidth and delay are chosen by hierarchy position: inter-region by default, intra-region
	 * when regions match, intra-datacenter when the sub-region also matches.
	 */
	private static void createNetworkTopology() {
		// Links every ordered pair, including a VM with itself, among all entries of vmlist.
		for(int i=0; i< vmlist.size(); i++) {
			VmForHierarchyEC srcVm = vmlist.get(i);
			for(int j=0; j< vmlist.size(); j++) {
				VmForHierarchyEC dstVm = vmlist.get(j);
				
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				// The datacenter check is nested, so equal sub-region numbers in different regions
				// still get the intra-region values.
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

/**
 * Appends one row per run to the global CSV, in the column order written by initGlobalResultFile.
 */
public static void writeDatacenterStats(DatacenterEC datacenter) {
	

	// Forces a '.' decimal separator so locale settings cannot put commas inside the CSV fields.
	DecimalFormatSymbols ds = new DecimalFormatSymbols();
	ds.setDecimalSeparator('.');
	// Prints at most four decimals with no grouping, e.g. 1234.56789 becomes 1234.5679 and 7.0
	// becomes 7.
	DecimalFormat dft = new DecimalFormat("####.####",ds);

	String data =datacenter.getName()+","+dft.format( datacenter.getEnergyConsum())+","+
	dft.format(datacenter.getTotalCpuEnergy())+","+
	dft.format( datacenter.getTotalRamEnergy())+","+
	dft.format( datacenter.getTotalNicEnergy())+","+
	dft.format(datacenter.getTotalHddEnergy())+","+
	dft.format( datacenter.getReplicationEventCounter())+","+
	dft.format( datacenter.getNumberOfSLABreach())+","+
	dft.format( datacenter.getInterRegionTransfer())+","+
	dft.format( datacenter.getIntraRegionTransfer())+","+
	dft.format( datacenter.getIntraDatacenterTransfer())+","+
	dft.format( datacenter.getInterRegionBwCostTotal())+","+
	dft.format( datacenter.getIntraRegionBwCostTotal())+","+
	dft.format( datacenter.getIntraDatacenterBwCostTotal())+","+
	dft.format( datacenter.getBwCostTotal())+","+
	dft.format( datacenter.getStorageCostTotal())+","+
	dft.format( datacenter.getExecutionCostTotal())+","+
	dft.format( datacenter.getPenaltyCostTotal())+","+
	dft.format( datacenter.getRevenue())+"\n" ;
	
	
	FileWriter file;
	try {
		// Opens in append mode so each of the 25 runs adds its row below the header.
		file = new FileWriter(global_result_file+".csv", true);
		file.append(data);
		file.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
}

}
