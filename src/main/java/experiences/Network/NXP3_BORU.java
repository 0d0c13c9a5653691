package experiences.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterBoruNetEC;
import dorraLix.Network.DatacenterNetEC;
import dorraLix.VmAllocationPolicySimpleBoruEC;
import dorraLix.VmForBoruEC;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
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

/***
 * CloudSim - Simulation principale
 * 
 * 
 */
public class NXP3_BORU {

	private static int NB_FILE;											//Number of file generated in one simulation
	private static int FILE_SIZE_MIN;				//Minimum file size in MB
	private static int FILE_SIZE_MAX;								//Maximum file size in MB
	private static int NB_CLOUDLET;										//Number of Cloudlet in one simulation
	private static int CLOUDLET_LENGTH_MIN;			//Minimum cloudlet size in million of instruction
	private static int CLOUDLET_LENGTH_MAX;		//Maximum cloudlet size in million of instruction
	private static int CLOUDLET_PES_NB;									//Number of VM's PE (CPU) per cloudlet
	private static int LAST_CLOUDLET_SEND;								//Last Cloudlet sending
	private static int VM_PER_HOST;										//VM Count per host
	private static int VM_PER_DC;										//VM per DC
	private static int DC_PER_REGION;									//Number of datacenter per region
	private static int REGION_PER_CLOUD;								//Number of region per simulation
	private static int VM_PES_NB;										//Number of VM's PE (CPU)
	private static int VM_MIPS;											//Processing capacity in one PE of one VM in million of instruction per second
	private static int VM_RAM;											//VM RAM in Mo
	private static int VM_BW;										//VM BW in Mbits
	private static int VM_SIZE;										//VM Size in Mbits
	private static int VM_DISK_SIZE;											//VM Disk Size in Mo
	private static int VM_COUNT;										//Total number of VM
	private static int HOST_RAM;										//Host RAM (Mo)
	private static int HOST_HDD;							//Host HDD (Mo)
	private static double PER_INTER_REG_BW;                                         //Bw between two different regions
	private static double PER_INTRA_REGION_BW;                                 //Bw between two datacenters of the same region
	private static double PER_INTRA_DATACENTER_BW;    //Bw inside the same datacenter
	private static double PER_INTER_REG_DELAY;	    								//Latency between two different regions
	private static double PER_INTRA_REGION_DELAY;								//Latency between two datacenters of the same region
	private static double PER_INTRA_DATACENTER_DELAY;								//Latency inside the same datacenter
	private static double RESP_TIME_SLO;										//Latency limit that should be reached for a cloudlet
	private static double PER_INTER_REG_BW_COST;                                         //Bw cost between two different regions
	private static double EXEC_COST;								//Execution cost of the VM
	private static double PER_INTRA_REGION_BW_COST;                                 //Bw cost between two datacenters of the same region
	private static double PER_INTRA_DATACENTER_BW_COST;    //Bw cost inside the same datacenter
	private static double PER_MO_STORAGE_COST;								//Storage cost per Mo
	private static double PER_BREACH_PENALTY_COST;								//Penality for the deadline respect
	private static double REVENUE_PER_CLOUDLET;								//Revenue for each cloudlet 
	private static double REVENUE; 										//Total revenue for all the cloudlets
	
	private static List<VmForBoruEC> vmlist; 
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	/***
	 * Folders variables used to read and analyse all the files on the folder
	 */
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	
	private static String result_file;									//Path_name of one resultat file
	private static String global_result_file;							//Path_name of the global resultfile (all localRegister)
	
	private static String strategyName = "BORU";						//Name of the strategy used

	private static int HOST_DB_MIPS = 64000;							//Host Number of instructions per second
	private static int HOST_DB_BW = 65536;								//Bandwidth in MBits
	private static int HOST_DB_RAM = 1048576;							//RAM in MBits
	private static long HOST_DB_HDD = 1073741824;                       //Storage In MBits
	
	private static int CENTRAL_DB_VM_PES_NB = 16;      					//Number of VM's PE (CPU)
	private static int DATACENTER_DB_VM_PES_NB = 4;							//Number of VM's PE (CPU)
	private static int CENTRAL_DB_VM_MIPS = 32000;					//Processing capacity in one PE of one VM in million of instruction per second
	private static int CENTRAL_DB_VM_BW = 32768;										//VM BW in Kbits
	private static int CENTRAL_DB_VM_RAM = 524288;											//VM RAM in Kbits
	private static int CENTRAL_DB_VM_SIZE = 66978816;											//VM Size in Kbits
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	private static int DATACENTER_DB_VM_MIPS = 8000;					//Processing capacity in one PE of one VM in million of instruction per second
	private static int DATACENTER_DB_VM_BW = 8192;								//VM BW in Kbits
	private static int DATACENTER_DB_VM_RAM = 131072;									//VM RAM in Kbits
	private static int DATACENTER_DB_VM_SIZE = 4187136;								//VM Size in Kbits
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;	

	/***
	 * This is the main method
	 * @param args : Args que nous n'utilisons pas
	 */
	public static void main(String[] args) {

		int i = 0;

		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// The order of these assignments must match the line order of the input CSV and the column
		// order of the header in updateVersionResultFile; swapping one line silently shifts every
		// later value.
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
		
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();

		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result path is derived from the global one by swapping the prefix. The run
		// suffix is added in createDatacenter.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file,valuesVariable);

		// This reuses i after it was used as the parse index. It runs 25 independent repetitions
		// with the same parameters.
		for(i=0; i<25; i++) { 
			simulation(i);
		}
	}
	
	private static void simulation(int i) {
		
		try {
			
			System.out.println(i);

			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; 
			// CloudSim.init resets the simulation's global state, so each of the 25 runs starts
			// clean with freshly drawn random files and cloudlets.
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBroker broker = createBroker("Final_Broker");    //Creation of the broker that will handle the user request for VM
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			// Cloudlet send times are drawn from a uniform distribution over [0,
			// LAST_CLOUDLET_SEND].
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(), filelist);
			DatacenterNetEC datacenter = createDatacenter("DC_",i); 
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			
			System.out.println(Instant.now());
			
			// The network topology is static, so it is only built for the first run
			if(i==0) { createNetworkTopology(); }
			CloudSim.startSimulation(); 
			CloudSim.stopSimulation();
			// This runs after stopSimulation, so the totals are final. A run that throws skips its
			// line in the global file.
			writeDatacenterStats(datacenter);
			System.out.println(Instant.now());
		
		}
		catch (Exception e) {
			
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");

		}
	}
	
	private static double getRevenue()
	{
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}
	

	private static int getVmCount()
	{
		// The product is evaluated in int arithmetic, so a very large configuration can overflow.
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}

	/***
	 * Function to read the original variables on the original value file
	 * @param new_root_path_directory : Root directory shown in the error messages
	 * @param new_original_file_name : File name shown in the error messages
	 * @return var_values : Return the value in an array
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {

		// The parameters are not used to build the path, which always comes from the static
		// root_path_directory and original_file_name; they only appear in the error messages.
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";

		System.out.println(original_variable_path_file);

		int i = 0;
		// Holds 34 values, one per CSV line, read in the order main assigns the static fields; a
		// file with more than 34 lines overflows the array, and a shorter one leaves trailing
		// nulls that make the parse in main fail.
		String[] varValues = new String[34];

		try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// Only the second comma-separated column is kept, so each line must look like
				// "NAME,value"; a line without a comma throws an ArrayIndexOutOfBoundsException.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		return varValues;
	}
	

	/***
	 * Function to initialize the global resultat file (used to gather all the result file (compare the result between localregister) )
	 * local var: index_result : Label for the directory
	 * @param new_root_path_directory : path used in order to create the right file directory
	 * @param drStrategy : Used to create the folder
	 * @param new_original_file_name : gives the label that we want for the file, we add on the index
	 * @return result : return the result path (name)
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {

		result_path_directory = root_path_directory + "output/" + drStrategy + "/";

		java.io.File ResultPath = new java.io.File(result_path_directory);
		String dirName = "";
		String resultDir = "";
		int index_result;

		if(!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}
		else {
			//Renvoie un tableau contenant le nom des différents fichiers dans le dossiers result_path_directory
			index_result = ResultPath.list().length;
		}
		// substring(4) drops the first four characters of the file name. Example: "Var_XP_3"
		// becomes "XP_3". A name shorter than 4 characters throws.
		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);

		//Used to be sure that we don't use an old folder
		while(ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);

		}
		ResultPath.mkdirs();
		String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;
		try {
			FileWriter file = new FileWriter(result + ".csv");
			// The columns here must stay in the same order as the values written by
			// writeDatacenterStats.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;

	}

	/***
	 * Function to append the variable values of this experiment to the version file
	 * @param result_filepath
	 * @param valuesVariable
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length - 1];
		String varValues = filename + ",";

		String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);

		// The header is written only when the file is first created. After that, each experiment
		// appends a single row, named after the result file, to the end.
		if(!versionResultFile.exists()) {

			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n"); 
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		for(int i=0; i<valuesVariable.length; i++) {
			if(i == valuesVariable.length - 1) {
				varValues += valuesVariable[i] + "\n";
			}
			else {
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

	/***
	 * Function to create a DatacenterEC object
	 * @param name : Name of the DatacenterEC
	 * @param run : Index of the run, appended to the name
	 * @return the datacenterEC create
	 */
	private static DatacenterNetEC createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();
		// This is a copy typed as List<Vm>, because sendVms takes the base type while vmlist holds
		// VmForBoruEC.
		List<Vm> tempVmList = new ArrayList<Vm>();
		for(VmForBoruEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}
		// Every worker host has VM_PER_HOST PEs, each one as fast as a whole VM, and a bandwidth
		// scaled the same way. This sizing assumes VM_PES_NB is 1 per VM.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		List<Pe> peDB  = new ArrayList<Pe>(); 
        // The database host gets 32 PEs, enough for the 16-PE central VM plus several 4-PE
        // regional database VMs.
        for (int i=0; i<32;i++) {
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
        
		// Host 0 is the database host. Worker hosts are numbered 1..ceil(VM_COUNT / VM_PER_HOST).
		// Example: 10 VMs with 4 per host give hosts 1 to 3.
		for (int i = 1; i< (int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++)
		{
			List<Pe> peList = new ArrayList<Pe>();

			for (int j=0; j<VM_PER_HOST;j++)
			{
				peList.add(new Pe(j,new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),storage,peList,new VmSchedulerTimeShared(peList)));
		}

		String arch = "x86";      		// system architecture
		String os = "Linux";          	// operating system
		String vmm = "Xen";
		double time_zone = 10.0;         	// time zone this resource located
		double cost = 3.0;              	// the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		DatacenterBoruNetEC datacenter = null;
		try {
			// Each run writes its per-run results to its own "<result_file>_<run>.csv", and the
			// datacenter name carries the run index, which becomes the DC column in the global
			// file.
			datacenter = new DatacenterBoruNetEC(name+run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0, VM_PER_HOST,REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC,true,result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// Files, database ids and VMs are handed over here, after the setters, so the
			// datacenter holds its cost settings before it receives them. Any failure is rethrown,
			// so simulation skips the run.
			datacenter.sendFile(filelist);
			datacenter.sendDBId(vmlist);
			datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	/***
	 * Method to create a new broker
	 * @param name : Name of the broker
	 * @return broker created
	 */
	private static DatacenterBroker createBroker(String name) {
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;

	}

	/***
	 * This method is used to create the different files
	 * @return the list of files created
	 */
	private static List<File> createFile() {


		List<File> fileList = new ArrayList<>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		//Random Initialisation
		Random rng=new Random(); 


		for(int i = 0; i < NB_FILE; i++) {
			// Requires FILE_SIZE_MAX > FILE_SIZE_MIN, or nextInt throws. The sizes fall in [MIN,
			// MAX).
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file;
			try {
				// The name is "rel" followed by a letter and a number. Example: i = 27 gives
				// "relB1". Once i reaches 260, floorDiv(i, 26) is 10 and the number has two digits.
				file = new File("rel"+Lettres.charAt(i % 26)+Math.floorDiv(i, 26) ,file_size);
			} catch (ParameterException e) {
				// A File that fails to build is still added as null, which keeps later indexes
				// aligned with i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/***
	 * This method is used to create the different VM
	 * @param bokerId	: Id of the VM's broker
	 * @param fileList	: Files stored on the central database VM
	 * @return the list of VM created
	 */
	private static List<VmForBoruEC> createVms(int bokerId, List<File> fileList) {



		//VM description
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();

		int id = 0;
		long size = VM_SIZE; 				//image size (MB)
		int ram = VM_RAM; 					//vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;          //number of cpus
		String vmm = "Xen"; 

		// There are REGION_PER_CLOUD + 1 iterations. Iteration 1 builds the central database VM,
		// which holds every file; the others build one smaller database VM per region. hierName is
		// i*10000 + 1001, for example 21001 for region 2.
		for(int i = 1; i < REGION_PER_CLOUD + 2; i++) { //On passe sur les régions

			int hierName = (i*10000) + 1001;
			if(i == 1) {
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
			}
			else {
				Storage stor = null; 
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				} 
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			// Ids are assigned consecutively across both loops, so the database VMs always take
			// ids 0..REGION_PER_CLOUD. The cloudlet VM id offset depends on this.
			id++;
		}

		// Worker regions and datacenters both start at 2, so their hierName values line up with
		// the database VMs'. Example: reg 3, dc 2, node 4 gives 32004. Node stays below 1000 only
		// while VM_PER_DC is under 1000, which keeps the digits from overlapping.
		for(int reg=2; reg<REGION_PER_CLOUD+2;reg++) {

			int hierName;
			for(int dc=2; dc<DC_PER_REGION+2;dc++) {
				for(int node=1; node<VM_PER_DC+1; node++) {

					int mips = VM_MIPS;
					hierName = (reg*10000);
					hierName += (dc*1000);
					hierName += node;

					int diskSize = VM_DISK_SIZE;
					Storage stor = null; 
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					} 

					VmForBoruEC vm = new VmForBoruEC(id, bokerId,mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}
		return listofVm;
	}

	/***
	 * This method is used to create the different cloudlets (simulate a user request)
	 * @param brokerId : Id of the cloudlet's broker
	 * @param fileList : Files that the cloudlets may require
	 * @return the list of cloudlets created
	 */
	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList){

		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

		//Random Initialisation
		Random rng=new Random(); 

		//Utility model Initialisation
		UtilizationModel UM = new UtilizationModelFull();

		//Cloudlet properties
		long outputSize = 10;                  

		// NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets are created in total, not NB_CLOUDLET.
		for(int i = 0; i < NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {

			//Cloudlet generation
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN; 
			int pes_number = CLOUDLET_PES_NB;                   //number of cpus
			// NB_FILE must not exceed the size of fileList, and must be positive, or nextInt
			// throws. A null entry left by a failed File constructor would fail here on getSize.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number,  fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// The first REGION_PER_CLOUD + 1 VM ids go to the database VMs (one central and one
			// per region), so this offset sends cloudlets only to worker VMs, round-robin.
			// Example: REGION_PER_CLOUD = 2 and VM_COUNT = 6 give target ids 3..8, repeating every
			// 6 cloudlets.
			cloudlet.setVmId((i % (VM_COUNT)) + REGION_PER_CLOUD + 1);
			//Add the cloudlet to the list
			cloudletList.add(cloudlet);
		}

		return cloudletList;
	}

	/**
	 * Create the topology used in the simulation
	 */
	private static void createNetworkTopology() {
		
		// For n VMs this adds n*n links, including a link from each VM to itself, which uses the
		// intra-datacenter values.
		for(int i = 0 ; i < vmlist.size() ; i++) {
			System.out.print(i + "-");
			VmForBoruEC srcVm = vmlist.get(i);
			for(int j = 0 ; j < vmlist.size() ; j++) {
				
				VmForBoruEC dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				// The most specific case wins: the same datacenter applies only inside the same
				// region, and anything else falls back to inter-region values.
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
	
	/***
	 * Log all the datacenter based statistic into the result file 
	 * @param datacenter : Datacenter whose statistics are written
	 */
	
	public static void writeDatacenterStats(DatacenterNetEC datacenter) {

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so that commas inside numbers cannot break the
		// CSV columns in locales that use a comma. Example: 1234.56789 is written as 1234.5679.
		DecimalFormat dft = new DecimalFormat( "####.####", ds);
		
		String data = datacenter.getName() + ","
				+ dft.format(datacenter.getEnergyConsum()) + ","
				+ dft.format(datacenter.getTotalCpuEnergy()) + ","
				+ dft.format(datacenter.getTotalRamEnergy()) + ","
				+ dft.format(datacenter.getTotalNicEnergy()) + ","
				+ dft.format(datacenter.getTotalHddEnergy()) + ","
				+ dft.format(datacenter.getReplicationEventCounter()) + ","
				+ dft.format(datacenter.getNumberOfSLABreach()) + ","
				+ dft.format(datacenter.getInterRegionTransfer()) + ","
				+ dft.format(datacenter.getIntraRegionTransfer()) + ","
				+ dft.format(datacenter.getIntraDatacenterTransfer()) + ","
				+ dft.format(datacenter.getInterRegionBwCostTotal()) + ","
				+ dft.format(datacenter.getIntraRegionBwCostTotal()) + ","
				+ dft.format(datacenter.getIntraDatacenterBwCostTotal()) + ","
				+ dft.format(datacenter.getBwCostTotal()) + ","
				+ dft.format(datacenter.getStorageCostTotal()) + ","
				+ dft.format(datacenter.getExecutionCostTotal()) + ","
				+ dft.format(datacenter.getPenaltyCostTotal()) + ","
				+ dft.format(datacenter.getRevenue()) + "\n";
		FileWriter file;
		
		try {
			// The file is opened in append mode, so each run adds one line under the header
			// written by initGlobalResultFile.
			file = new FileWriter(global_result_file+".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
