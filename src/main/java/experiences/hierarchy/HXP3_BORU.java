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

public class HXP3_BORU {

	/* Data Object Variables */
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;
	
	/* Topology Variables */
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;

	/* VM Variables */
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	private static int VM_COUNT;
	
	/* Host Variables */
	private static int HOST_RAM;
	private static int HOST_HDD;

	/* Network Variables */
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;

	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;

	/* Economic Variables */
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	private static double REVENUE;
	
	/* Object listes */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	/* Result exit variables and files */
	private static String 	root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String	original_file_name = "Var_XP_3";
	private static String 	original_variable_path_file;
	private static String 	result_path_directory;
	private static String 	result_file;
	private static String 	global_result_file;
	
	/* Number of runs */
	private static final int run_number = 25;
	
	private static String 	strategyName = "Hierachy_BORU";
	
	/*Global States Factors Variables*/
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
	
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
	 * Creates main() to run this example.
	 * Initialise the variables and start a simulation per run.
	 */
	public static void main(String[] args) {
		// Obtention des variables du fichier d'entrée original
		int i = 0;
		String valuesVariable[] = getOriginalVariables(root_path_directory, original_file_name);
		
		// The read order must match the line order of the input CSV and the header written by
		// updateVersionResultFile. Both list EXEC_COST before PER_INTER_REG_BW_COST.
		NB_FILE = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i++]);
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i++]);
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i++]);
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
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i++]);
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i++]);
		EXEC_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i++]);
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i++]);
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i++]);
		// Computed after all inputs are parsed because both depend on earlier values.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
        System.out.println("Starting Exemple File Management");
        ///////////////////////// Creation des fichiers d'ecriture ////////////////////////
        
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run files share the global file's path with only the prefix changed.
		// createDatacenter appends "_<run>.csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// Each run is separate: simulation() re-initialises CloudSim and rebuilds files, VMs and
		// cloudlets with fresh unseeded randoms, so runs differ.
		for (i = 0; i < run_number; i++) {
			simulation(i);
		}
		
	}
	
	private static void simulation(int i) {
		try {
			System.out.println(i);
			
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;
			// number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at
			// list one of them to run a CloudSim simulation
			//Broker
			DatacenterBroker broker = createBroker("Final_Broker");
			// Cloudlet send times are drawn uniformly between 0 and LAST_CLOUDLET_SEND.
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			// file list creation
			filelist =  createFile();
			// Vm list creation
			vmlist = createVms(broker.getId(), filelist);
			// cloudlet list creation
			cloudletlist = createCloudlets(broker.getId(), filelist);
			// The datacenter must be built after vmlist and filelist exist, since it reads both
			// static lists.
			DatacenterEC datacenter = createDatacenter("DC_", i);
			

			// we submit the vms and the cloudlets to the brokers
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			
			// creation of the network
			if(i == 0) createNetworkTopology();

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: write results when simulation is over
			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}
	
	/**
	 * Return the total revenue per simulation
	 * @return the total revenue
	 */
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}


	/**
	 * Return the total number of VMs used on this simulation
	 * @return the total number of VMs
	 */
	private static int getVmCount() {
		// Counts worker VMs only; the REGION_PER_CLOUD database VMs built by createVms are not
		// included.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}
	
	/**
	 * returns all the value of the original used file
	 * @param new_root_path_directory =  the directory of the original used file
	 * @param new_original_file_name = the name of the original used file
	 * @return the values of the important variables of the used file
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static fields, not from the parameters, which are used only
		// in the error messages.
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		System.out.println(original_variable_path_file);
		int i = 0;
		// Holds 34 values, one per CSV line; a file with more lines throws
		// ArrayIndexOutOfBoundsException. Fewer lines leave trailing nulls, and main's parseInt
		// then fails on them. After a read error the partly filled array is still returned.
		String varValues[] = new String [34];
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			try {
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				
				// Each line must be "name,value"; only the second field is kept, so the order of
				// lines, not the names, decides which variable gets which value in main.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
			} finally {
				original_buffered_reader.close();
			}
			return varValues;
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
		return varValues;
	}
	
	
	
	/**
	 * initialise the global result file correspondent to the running DR Strategy
	 * @param new_root_path_directory = the directory of the original file
	 * @param drStrategy = the name of the running DR Strategy
	 * @param new_original_file_name = the name of the original file name
	 * @return the global result file
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		String dirName;
		int index_result; //nombre de l'experimentation à faire 
	
		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory) ;
		if(!ResultPath.exists()) {
			ResultPath.mkdirs(); //génération du répertoire d'écriture du résultat
			index_result = 1;
		} else {
			// With an existing directory the starting index is its entry count, including
			// version_XP.csv. The loop below then moves on to the first unused N index.
			index_result = ResultPath.list().length;
		}
		
		
		// substring(4) drops the first four characters of the input name, so the name must have at
		// least four characters or this throws.
		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		String resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir); //instanciation d'un nouveau répertoire d'écriture du résultat
		/*Si le répertoire existe déjà on compte le nombre de run effectué sur le répertoire déjà 
		 * créé et on généré l'index du prochain répertoire d'écriture*/
		while(ResultPath.exists()) { 
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		//On créé le global result file
	
		String result =  resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;
		try {
			FileWriter file = new FileWriter(result + ".csv");
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,"
					+ "NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,"
					+ "InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,"
					+ "ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Mise à jour du fichier contenant les variation appliqué à chaque XP
	 * @param result_filepath
	 * @param valuesVariable
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		String path_level[] = result_filepath.split("/");
		String filename = path_level[path_level.length - 1];
		String varValues = filename + ",";
		
		String versionFile = root_path_directory + "output/" + strategyName + "/" + "version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile) ;
		// The header is written only when the file is new; every call then appends one row, so
		// repeated experiments accumulate here.
		if(!versionResultFile.exists()) { //Si le fichier n'existe pas on écrit l'en-tête, sinon on rajoute juste une ligne
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,"
						+ "CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,"
						+ "VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,"
						+ "PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,"
						+ "PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,"
						+ "PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Values are joined with commas and the last one ends the line; an empty array leaves just
		// "filename," with no newline.
		for(int i = 0; i < valuesVariable.length; i++) {
			if(i == valuesVariable.length - 1) {
				varValues = varValues + valuesVariable[i] + "\n";
			} else {
				varValues = varValues + valuesVariable[i] + ",";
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
		
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();
		List<Vm> tempVmList = new ArrayList<Vm>();
		for (VmForHierarchyEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}

		// In this example, we will consider all machines of the datacenters are identical.
		
		// The PEs of the machine are CPUs specified by MIPS (millions of instructions per second)
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;;

		// 4.1.4 We create strictly one host database for central control
		List<Pe> peDB = new ArrayList<Pe>();
		// The database host with id 0 has 32 PEs at HOST_DB_MIPS each and holds the database VMs;
		// worker hosts start at id 1.
		for(int i = 0; i < 32; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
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
		
		
		
		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.

		// 3. Create hosts
	    	// one host for every VM_PER_HOST vms
	    	for (int i = 1; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST) + 1 ; i++) {
	    		// 4.1.1 Create PEs and add these into the list.
	    		List<Pe> peList = new ArrayList<Pe>();
	    		for(int j = 0; j < VM_PER_HOST; j++) {
	    			peList.add(new Pe(j, new PeProvisionerSimple(mips)));
	    		}

		
		//4.3 Create Host with its id and list of PEs and add them to the list of machines
			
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

			// 5. Create a DatacenterCharacteristics object that stores the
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

			// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterBoruHierarchyEC datacenter = null;
			try {
				// Any exception is rethrown, so simulation() skips the run.
				datacenter = new DatacenterBoruHierarchyEC(name + run, characteristics, new VmAllocationPolicySimpleHierarchyEC(hostList), 0.0, VM_PER_HOST, DC_PER_REGION, VM_PER_DC, true, result_file + "_" + run + ".csv");
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				datacenter.setExecutionCost(EXEC_COST);
				datacenter.setRevenue(REVENUE);
				// The datacenter receives the shared file, database and VM lists; tempVmList is
				// the same VMs widened to List<Vm>.
				datacenter.sendFile(filelist);
				datacenter.sendDBId(vmlist);
				datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			return datacenter;
	}

	//We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
	//to the specific rules of the simulated scenario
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


	//Creation of NB_FILE File objects,
	// The file name is built from one letter and one number
	// With a i we browse A..Z and 0..9 for the first 260 names, then 10, 11, ...
	private static List<File> createFile(){

		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
       	Random rng = new Random();

		for(int i = 0; i<NB_FILE; i++){
			/*we give the file a random size between fileSizeMin & fileSizeMax || cast to int*/
			int fileSize = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			fileSize = fileSize +  FILE_SIZE_MIN; 
			// file name varying from relA0 to relZ9
			File file = null;
			try {
				// Names go relA0..relZ0, relA1...; from i = 260 floorDiv reaches 10 and the number
				// has two digits. If the constructor throws, a null is still added.
				file = new File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), fileSize );
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			//queue of object file
			fileList.add(file);

		}
		return fileList;
	}


	// Creation of the VM Objects
	// One database VM per region first, then the VMs of every datacenter
	// All the caracteristics are taken in global function
	private static List<VmForHierarchyEC> createVms(int bokerId,List<File> fileList){
		ArrayList<VmForHierarchyEC> listofVm;
		int id = 0;
		listofVm = new ArrayList<VmForHierarchyEC>();

		long size = VM_SIZE; // image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name

		// One database VM per region comes first, with ids 0..REGION_PER_CLOUD-1 and name i*10000
		// + 1001, e.g. region 1 gives 11001. Only region 1 gets the large central VM and holds a
		// copy of every file; the other regions get the smaller datacenter database VM with no
		// files.
		for (int i = 1; i < REGION_PER_CLOUD+1; i++) {
			// add hierarchical name
			int hierName = i*10000+1001;
			if(i == 1) {
				Storage stor = null;
				
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				//create VMnew TimeShare
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for(File file : fileList) {
					vm.addFile(file);
				}
				listofVm.add(vm);
			} else {
				//create VM new
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				//create VM new TimeShare
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id++;
		}
		// Worker VMs get names reg*10000 + dc*1000 + k with reg, dc starting at 2 and k at 1.
		// Example: reg 2, dc 3, k 4 gives 23004. Ids continue after the database VMs, so the first
		// worker VM has id REGION_PER_CLOUD. Keeping k below 1000 and dc below 10 stops the digits
		// from running into each other.
		for (int reg = 2; reg < REGION_PER_CLOUD+2; reg++) {
			for (int j = 2; j < DC_PER_REGION+2; j++) {
				for (int k = 1; k < VM_PER_DC+1; k++) {
					//create VM new
					
					int mips=VM_MIPS;
					int hierName = reg*10000;
					hierName += j*1000;
					hierName += k;
					int diskSize = VM_DISK_SIZE;
					
					Storage stor = null;
					
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						
						e.printStackTrace();
						
					}
					//create VMnew TimeShare
					VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;

				}
			}
		}

		return listofVm;
	}

	//Creation of the cloudlet objects
	//We create NB_CLOUDLET + LAST_CLOUDLET_SEND Cloudlet entities with a length between the min and max parameters
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){

		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		int i;
		Random rng = new Random();
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		// NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets are made, not NB_CLOUDLET, while REVENUE
		// counts only NB_CLOUDLET.
		for(i=0; i < (NB_CLOUDLET + LAST_CLOUDLET_SEND); i++){
			// Same bound rule as file sizes: CLOUDLET_LENGTH_MAX must exceed CLOUDLET_LENGTH_MIN,
			// and lengths lie in [MIN, MAX).
			long  length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length = length + CLOUDLET_LENGTH_MIN; 
			int pes_number = CLOUDLET_PES_NB;
			// NB_FILE must be positive and no larger than the list size. The input size is taken
			// from the chosen file.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE)); //index = random(0, #file - 1)

			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			/*set de userId (correspond a l'id du broker)*/
			cloudlet.setUserId(brokerId);
			
			// Cloudlet i targets VM index i % VM_COUNT offset by REGION_PER_CLOUD, skipping the
			// database VMs that occupy ids 0..REGION_PER_CLOUD-1. Example: VM_COUNT 6,
			// REGION_PER_CLOUD 2, cloudlet 7 goes to VM 1 + 2 = 3. This relies on createVms giving
			// ids in list order starting at 0.
			cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD); // the cloudlet is send to a cyclic vm in VM_COUNT, after the database vms
			//add the cloudlet to the list
			cloudletList.add(cloudlet);
		}

		return cloudletList;
	}
	
	
	
	/**
	 * Create the communication metric between virtual machines
	 */
	private static void createNetworkTopology() {
		for(int i = 0; i < vmlist.size() ; i++) {
			VmForHierarchyEC srcVm = vmlist.get(i);
			for(int j = 0; j < vmlist.size(); j++) {
				VmForHierarchyEC dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				

				// Bandwidth and delay start at the inter-region values and are narrowed: same
				// region gives intra-region, same region and same sub-region gives
				// intra-datacenter. The sub-region check sits inside the region check, so an equal
				// sub-region in another region still counts as inter-region.
				if(srcRegion==dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc==dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}
	
	/**
	 * Create a line for the current simulation on the result file
	 * @param datacenter
	 */
	public static void writeDatacenterStats(DatacenterEC datacenter) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so the comma-separated columns don't break under
		// a comma locale, and up to four decimals are kept.
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = "";
		
		// Creation de la ligne dans le fichier CSV pour chaque DC
		data += datacenter.getName() + "," + dft.format(datacenter.getEnergyConsum()) + "," + dft.format(datacenter.getTotalCpuEnergy()) + "," + 
		dft.format(datacenter.getTotalRamEnergy()) + "," + dft.format(datacenter.getTotalNicEnergy()) + "," + dft.format(datacenter.getTotalHddEnergy()) + "," + dft.format(datacenter.getReplicationEventCounter()) + "," +
		dft.format(datacenter.getNumberOfSLABreach()) + "," + dft.format(datacenter.getInterRegionTransfer()) + "," + dft.format((datacenter.getIntraRegionTransfer())) + "," + dft.format(datacenter.getIntraDatacenterTransfer()) + "," +
		dft.format(datacenter.getInterRegionBwCostTotal()) + "," + dft.format(datacenter.getIntraRegionBwCostTotal()) + "," + dft.format(datacenter.getIntraDatacenterBwCostTotal()) + "," + dft.format(datacenter.getBwCostTotal()) + "," + dft.format(datacenter.getStorageCostTotal()) + "," + dft.format(datacenter.getExecutionCostTotal()) + "," + dft.format(datacenter.getPenaltyCostTotal()) + ","
		+ dft.format(datacenter.getRevenue())+"\n";

		try {
			// Opened in append mode so each run adds one row under the header from
			// initGlobalResultFile.
			FileWriter file = new FileWriter(global_result_file + ".csv", true);
			file.append(data);
			file.close();	
		} catch (IOException e) {
			e.printStackTrace();
		}

	
	}
}
