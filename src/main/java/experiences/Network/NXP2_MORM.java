/*
 * Runs 25 CloudSim simulations for the MORM strategy from one parameter set and records the
 * results as CSV. main loads 34 values, in a fixed order, from an input CSV into the static
 * fields, derives the VM count and total revenue, creates a fresh numbered output directory with a
 * header-only global result file, and appends the parameters to a shared version file. Each run
 * rebuilds files, VMs, cloudlets and the datacenter from those fields, then appends one statistics
 * row to the global file. The builders share the static vmlist and filelist, so createVms must run
 * before the topology and the datacenter are built.
 */
package experiences.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterMORMNetEC;
import dorraLix.Network.DatacenterNetEC;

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

public class NXP2_MORM {
	
	//Commons file variables
	private static int NB_FILE;
	/**
	 * File sizes are drawn from FILE_SIZE_MIN up to FILE_SIZE_MAX - 1, so MAX must be greater than
	 * MIN.
	 */
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	//Commons cloudlet variables
	private static int NB_CLOUDLET;
	/**
	 * Cloudlet lengths are drawn from CLOUDLET_LENGTH_MIN up to CLOUDLET_LENGTH_MAX - 1, so MAX
	 * must be greater than MIN.
	 */
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	/**
	 * Passed to CloudletBroker, and also adds this many cloudlets beyond NB_CLOUDLET in
	 * createCloudlets.
	 */
	private static int LAST_CLOUDLET_SEND;
	
	//Commons datacenter variables
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	
	//Commons Vm variables
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * Derived, not read: VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD, e.g. 4 * 2 * 3 = 24 VMs.
	 */
	private static int VM_COUNT;
	
	//Commons host Variables
	private static int HOST_RAM;
	private static int HOST_HDD;
		
	//Commons network variables
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	
	//Commons Cost Cloudlet Variables
	private static double RESP_TIME_SLO;
	
	//Commons Cost Variables
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Derived as REVENUE_PER_CLOUDLET * NB_CLOUDLET, so it does not count the LAST_CLOUDLET_SEND
	 * extra cloudlets that createCloudlets also builds.
	 */
	private static double REVENUE;

	// Commons lists
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

    // Commons strings
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	private static String result_path_directory;
	/**
	 * Set in main: global_result_file is a path without its .csv extension, and result_file is the
	 * same path with Global_Result_ replaced by Result_, used as the stem of each run's detail
	 * file.
	 */
	private static String result_file;
	private static String global_result_file;

	// Commons strategy
	private static String strategyName = "MORM";
	
	public static void main(String[] args) {

		// i indexes valuesVariable, so the parse order below must match the line order of the
		// input CSV, from index 0 to 33.
		int i = 0;
		//Getting Original Variables
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		//Getting it in its appropriate variables
		// The file
		NB_FILE = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);i++;
		// The cloudlet
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);i++;
		// The Datacenters
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_DC =  Integer.parseInt(valuesVariable[i]);i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);i++;
		// The VM
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		// Host Configuration
		HOST_RAM = Integer.parseInt(valuesVariable[i]);i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);i++;
		// The network
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		// The Cost
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);i++;
		// The cloudlet
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);i++;
		
		// Both derived values need the parsed fields, so they are computed only after all 34 have
		// been read.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");		
				
		// Initialize the result file
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// create result File
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		// Update the version result File
		updateVersionResultFile(result_file, valuesVariable);
		
		// i is reused as the run index; each run reinitialises CloudSim and rebuilds every list,
		// and run i names its datacenter DC_i and its detail file with the suffix _i.
		for(i=0;i<25;i++)
		{
			simulation(i);
		}
	}
	
	/**
	 * Executes one run. Entities are built in a fixed order: the cloudlets need the broker id and
	 * the file list, the topology needs vmlist, and the datacenter receives vmlist and filelist.
	 * Any exception, including the RuntimeException from createDatacenter, ends only this run, and
	 * main's loop goes on to the next.
	 */
	private static void simulation(int i) {
		try {
			
			System.out.println(i);
			
			int num_user = 1; 
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; 
			    
		    // First step: Initialize the CloudSim package. It should be called
		    // before creating any entities.
		    
		    CloudSim.init(num_user, calendar, trace_flag);
		    
			DatacenterNetEC datacenter0;
		    
		    DatacenterBroker broker = createBroker("Final_Broker");
		    
		    // Cloudlets are submitted through this broker while the VMs go through broker, yet
		    // every VM and cloudlet carries broker's id as its user id.
		    CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
		    clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		    
		    
		    // Create the files, then the virtual machines holding them
		    
		    filelist = createFile();// The file created are placed in the vm created
		    
		    // Must follow createFile, because the files are attached to the new VMs, and must
		    // precede createNetworkTopology, which reads vmlist.
		    vmlist = createVms(broker.getId(), filelist);
		    
		    
		    cloudletlist = createCloudlets(broker.getId(), filelist);
		    
		    // Submit the VMs and the cloudlets
		    broker.submitVmList(vmlist);	    
		    clBroker.submitCloudlet(cloudletlist);
		    
		    // Network Topology
		    if(i==0){
		    	// Links are keyed by VM ids, which createVms assigns as 0 to VM_COUNT - 1 in the
		    	// same order in every run, and the topology is built only in run 0.
		    	createNetworkTopology();
		    }
		    
		    // Now create the datacenter
		    datacenter0 = createDatacenter("DC_", i);
		    
		    // Final step: Starts the simulation
		    CloudSim.startSimulation();
		    
		    // Statistics are read only after the simulation has stopped.
		    CloudSim.stopSimulation();	    
		    
		    // Save the Main datacenter records for this simulation
		    writeDatacenterStats(datacenter0);
			   
			
		}
		 catch (Exception e) {
		    	e.printStackTrace();
		    	Log.printLine("Unwanted errors happen");
		 }
	}
	
	private static double getRevenue() {
		// e.g. 0.5 per cloudlet and 200 cloudlets give 100.0.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}
	
	private static int getVmCount() {
		// Counts VMs, not hosts; e.g. 5 VMs per DC, 2 DCs per region and 3 regions give 30.
		return (VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD);
	}

	/**
	 * Reads experience/input/<name>.csv and keeps the second comma-separated field of each line,
	 * in line order. The path comes from the static root_path_directory and original_file_name;
	 * the parameters appear only in the error messages. The array holds 34 entries, so a 35th line
	 * or a line without a comma raises an exception that neither catch handles. If the file is
	 * missing or unreadable, the untouched entries stay null and main's parsing throws.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		int i=0;
		String[] var_values= new String[34];
		try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
	      BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
	      String sCurrentLine;
	      while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	    	  // e.g. the line a,100 stores "100"; any text after a second comma is dropped.
	    	  var_values[i] = sCurrentLine.split(",")[1];
	    	  i++;
	      }
	    }catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
	    	e.printStackTrace();
	    }
	    catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
	    }
		return var_values;
	}

	/**
	 * Creates a new result directory under experience/output/<strategy>/ and a global CSV holding
	 * only the header, then returns the CSV's path without the .csv extension. The starting number
	 * is 1 for a new strategy folder; otherwise it is the count of entries already there, files
	 * included. The number then rises until no directory with that name exists. E.g. with
	 * version_XP.csv and Resultat_MORM_XP_2_N1 present, N2 is tried first and used.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		
		// Create a new path directory for the result
		java.io.File ResultPath = new java.io.File(result_path_directory);
		String result;
		int index_result;
		String dirName;
		String resultDir;
		// The Path Don't exist at all
		if(!ResultPath.exists()) {	
			ResultPath.mkdirs();
			index_result = 1;
		}
		// The Path exists for this drStrategy
		else {
			index_result = ResultPath.list().length;
		}
			
		// substring(4) drops the first four characters of the input name, e.g. Var_XP_2 becomes
		// XP_2, so a name shorter than four characters throws.
		dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		resultDir = result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);
		while(ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir = result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		//Now create a new Empty Path directory
		ResultPath.mkdirs();
		result = resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
		// Create the file
		try {
			FileWriter file = new FileWriter(result+".csv");
			// The column order must match the row built in writeDatacenterStats.
			file.append("DC"+","+"EnergyTot"+","+"EnergyCPU"+","+"EnergyRAM"+","+"EnergyNIC"+","+"EnergyHDD"+","+"TotRep"+","+"NbBreach"+","+"InterRegionTransfer"+","+"IntraRegionTransfer"+","+"IntraDCTransfer"+","+"InterRegionCost"+","+"IntraRegionCost"+","+"IntraDCCost"+","+"NetworkCost"+","+"StorageCost"+","+"ExecutionCost"+","+"PenaltyCost"+","+"Revenue"+"\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}			
		return result;			
	}

	/**
	 * Appends one row to the strategy's shared version_XP.csv: the result file's last path
	 * segment, e.g. Result_MORM_XP_2_N2, followed by the 34 raw input values. The header is
	 * written first when the file does not exist yet.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		
		// Splitting on '/' matches the separator used when the path was built in
		// initGlobalResultFile.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		
		String varValues = filename+",";
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		if(!versionResultFile.exists()) { 
			try {
				FileWriter file = new FileWriter(versionFile);
				
				// The header columns follow the read order in main, so a change to one needs the
				// same change to the other.
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND"+
											",VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD"+
											",PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY"+
											",RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET"+
										  "\n");
				
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for(int i=0;i<valuesVariable.length;i++) {
			// The last value ends the row with a newline instead of a comma.
			if(i==(valuesVariable.length-1))
			{
				varValues = varValues+valuesVariable[i]+"\n";
			}
			else
			{
				varValues = varValues+valuesVariable[i]+",";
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
	 * Builds the run's datacenter with enough hosts for every VM, each host having VM_PER_HOST PEs
	 * of VM_MIPS, HOST_RAM RAM and HOST_HDD storage. It then applies the SLO and cost settings,
	 * hands over vmlist, sets a random failure probability for each VM, and places the initial
	 * replicas with dataReplicationMORM. The datacenter is named name+run and is given the file
	 * result_file_<run>.csv.
	 */
	private static DatacenterNetEC createDatacenter(String name, int run) {
    	
    	List<Host> hostList = new ArrayList<Host>();    
    	int mips = VM_MIPS;
    	int ram = HOST_RAM;
    	long storage = HOST_HDD;
    	// Host bandwidth covers VM_PER_HOST VMs at VM_BW each, e.g. 1000 * 4 = 4000.
    	int bw = VM_BW*VM_PER_HOST;
    
    	// Enough hosts to hold every VM, rounding up
    	for( int i=0; i< Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
    	{
    		List<Pe> peList = new ArrayList<Pe>();
    		// One PE per VM slot; e.g. 30 VMs with 4 per host give ceil(7.5) = 8 hosts of 4 PEs
    		// each.
    		for (int j=0; j<VM_PER_HOST;j++)
    		{
    			peList.add(new Pe(j, new PeProvisionerSimple(mips)));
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
    		);
    	}
	    
        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
       
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
      
        
        Random rng = new Random();
		// One probability per VM in vmlist, uniform in [0, 0.15).
		float[] probabilityFailure = new float[vmlist.size()];
		for(int i=0;i<probabilityFailure.length;i++) {
			probabilityFailure[i]=(float) (rng.nextFloat() * 0.15);
		}
        
        DatacenterMORMNetEC datacenter = null;
        try {
        	datacenter = new DatacenterMORMNetEC(name+run, characteristics, new VmAllocationPolicySimple(hostList),
        		0,true,result_file+"_"+run+".csv",VM_PER_HOST);
        	

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			datacenter.sendVms(vmlist);
										
			datacenter.setFailureProb(probabilityFailure);
			  
			// Initialization of the place of replica at start ups
			datacenter.dataReplicationMORM(vmlist, filelist);
		    
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Construction or configuration failures are rethrown, so simulation skips the run.
        return datacenter;
    }

    /**
     * On a construction failure this returns null; broker.getId() in simulation then throws, and
     * that run ends through simulation's catch.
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
	 * Builds NB_FILE files with sizes uniform in [FILE_SIZE_MIN, FILE_SIZE_MAX - 1], e.g. bounds
	 * of 100 and 200 give sizes from 100 to 199.
	 */
	private static List<File> createFile() {
		List<File> fileList;
		fileList = new ArrayList<>();
    	
    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	int file_size;
    	File file = null;
    	
        Random rng = new Random();
    	for(int i=0;i<NB_FILE;i++) {
	    	// nextInt throws IllegalArgumentException unless FILE_SIZE_MAX exceeds FILE_SIZE_MIN.
	    	file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
	    	file_size = file_size+FILE_SIZE_MIN;
	    	
	    	// Name built from a letter (i mod 26) and a digit (i div 26)
	    	try {
				// e.g. i=27 gives "relB1"; from i=260 the number has more than one digit.
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A failed file is stored as null, so the list keeps NB_FILE entries and the
				// indexes that createCloudlets draws stay in range.
				file = null;
				e.printStackTrace();
			}
	    	fileList.add(file);
    	}
		return fileList;
	}

	/**
	 * Creates VM_COUNT VMs by looping over region, then datacenter, then node, with ids rising
	 * from 0 in that order. It then attaches each file to a uniformly random VM, so one VM may
	 * hold several files or none.
	 */
	private static List<Vm> createVms(int bokerId, List<File> fileList) {
		List<Vm> listofVm;
		listofVm = new ArrayList<>();
		//Creation of Vms
		int id = 0;
		
    	Random rng = new Random();
		
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW;
		int mips = VM_MIPS;
		int pesNumber = VM_PES_NB;
		String vmm = "Xen";
		for(int reg=1; reg<(REGION_PER_CLOUD+1); reg++) {
			for(int dc=1; dc<(DC_PER_REGION+1); dc++)
			{
				for(int node=1; node<(VM_PER_DC+1); node++)
				{
					mips = VM_MIPS;
					//create the name of each Vms, its hierarchical name: 
					//Region=reg Subregion=dc and node is the ID
			    	int hierName = reg*10000;
			    	hierName = hierName+(dc*1000);
			    	hierName = hierName + node;
					
					// e.g. a VM_DISK_SIZE of 50 gives a capacity of 5000.
					int diskSize = VM_DISK_SIZE*100;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						// If this fails, stor stays null and the VM is still created.
						e.printStackTrace();
					}
					
					Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}
		
		for(File file : fileList) {
			// The index is always in range because listofVm holds exactly VM_COUNT VMs.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}
		
		return listofVm;
		
	}

	/**
	 * Builds NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets. Each gets a random length,
	 * CLOUDLET_PES_NB PEs, one randomly chosen required file whose size becomes its input size, an
	 * output size of 10, and full utilization models.
	 */
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<>();
    	Random rng = new Random();
    	long length;
    	int pes_number;
        Cloudlet cloudlet;
        UtilizationModel UM = new UtilizationModelFull();
        File fileChosen;
        
        long outputSize = 10;
        for(int i=0;i<(NB_CLOUDLET+LAST_CLOUDLET_SEND);i++) {
    	// The length lies in [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX - 1], and nextInt throws
    	// unless MAX exceeds MIN.
    	length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
    	length = length+CLOUDLET_LENGTH_MIN;
    	pes_number = CLOUDLET_PES_NB;
        
        fileChosen = fileList.get(rng.nextInt(NB_FILE));
        // The size of the required file is the cloudlet's input size
        cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
        cloudlet.addRequiredFile(fileChosen.getName());
        cloudlet.setUserId(brokerId);
        // Round-robin binding: with 24 VMs, cloudlet 50 goes to VM 50 % 24 = 2. This relies on VM
        // ids matching their list positions.
        cloudlet.setVmId(i%VM_COUNT);
    	cloudletList.add(cloudlet);
        }
		return cloudletList;
	}

	/**
	 * Adds a link for every ordered VM pair, VM_COUNT squared in all, self-pairs included.
	 * Bandwidth and delay are picked by tier: inter-region by default, intra-region when the
	 * regions match, and intra-datacenter when the sub-regions match too. A self-pair therefore
	 * always gets the intra-datacenter values.
	 */
	private static void createNetworkTopology() {
		
		for(int i=0;i<VM_COUNT;i++) {
			Vm srcVm = vmlist.get(i);
			for(int j=0;j<VM_COUNT;j++) {
				Vm dstVm = vmlist.get(j); 
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				if(srcRegion == dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw=PER_INTRA_REGION_BW;
					// Sub-regions are compared only within the same region, so equal sub-region
					// numbers in different regions still count as inter-region.
					if(srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw=PER_INTRA_DATACENTER_BW;
					}
				}
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}
	
	/**
	 * Appends one row for the run to the global CSV, in the header's column order, starting with
	 * the datacenter name, such as DC_3.
	 */
	public static void writeDatacenterStats(DatacenterNetEC datacenter0) {
    
        	
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        // Uses up to four decimals with '.' as the separator whatever the locale, e.g. 12.345678
        // becomes 12.3457 and 5.0 becomes 5.
        DecimalFormat dft = new DecimalFormat("####.####", ds);
        
	    String data = new String("");
	    data = data+(datacenter0.getName()+",");
	    data = data+(dft.format(datacenter0.getEnergyConsum())+",");
	    data = data+(dft.format(datacenter0.getTotalCpuEnergy())+",");
	    data = data+(dft.format(datacenter0.getTotalRamEnergy())+",");
	    data = data+(dft.format(datacenter0.getTotalNicEnergy())+",");
	    data = data+(dft.format(datacenter0.getTotalHddEnergy())+",");
	    data = data+(dft.format(datacenter0.getReplicationEventCounter())+",");
	    data = data+(dft.format(datacenter0.getNumberOfSLABreach())+",");
	    data = data+(dft.format(datacenter0.getInterRegionTransfer())+",");
	    data = data+(dft.format(datacenter0.getIntraRegionTransfer())+",");
	    data = data+(dft.format(datacenter0.getIntraDatacenterTransfer())+",");
	    data = data+(dft.format(datacenter0.getInterRegionBwCostTotal())+",");
	    data = data+(dft.format(datacenter0.getIntraRegionBwCostTotal())+",");
	    data = data+(dft.format(datacenter0.getIntraDatacenterBwCostTotal())+",");
	    data = data+(dft.format(datacenter0.getBwCostTotal())+",");
	    data = data+(dft.format(datacenter0.getStorageCostTotal())+",");
	    data = data+(dft.format(datacenter0.getExecutionCostTotal())+",");
	    data = data+(dft.format(datacenter0.getPenaltyCostTotal())+",");
	    data = data+(dft.format(datacenter0.getRevenue())+"\n");
	    try {
			// Append mode keeps the header and the rows of earlier runs.
			FileWriter file = new FileWriter(global_result_file+".csv", true);// true to APPEND
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	}


}
