/*
 * Runs a batch of 25 CloudSim simulations of one replication experiment, with every setting taken
 * from a two-column CSV variable file. main reads the 34 values into static fields, derives the VM
 * count and total revenue, creates a fresh numbered result directory holding a global result CSV,
 * and appends the settings to a version log. Each run re-initialises CloudSim and builds brokers,
 * files, VMs laid out by region, datacenter and node, cloudlets and a datacenter, in that order.
 * Then it simulates and appends one statistics row to the global CSV. The static lists are shared:
 * createVms must fill vmlist before createDatacenter and createNetworkTopology read it.
 */
package experiences.standalone.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterNetEC;
import dorraLix.Network.DatacenterPEPRNetEC;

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

public class SA_NXP1_PEPR {
	/**
	 * Every parameter field is static and is filled once by main in the order of the variable
	 * file's lines; all 25 runs then read the same values.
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
	/**
	 * Not read from the file; main derives it with getVmCount once the three layout values are
	 * known.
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
	 * Not read from the file; main derives it with getRevenue once NB_CLOUDLET and
	 * REVENUE_PER_CLOUDLET are set.
	 */
	private static double REVENUE;

	/**
	 * Rebuilt on every run; createDatacenter sends this list and createNetworkTopology reads it,
	 * so both depend on createVms having run first.
	 */
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	/**
	 * Resolved against the JVM working directory, so input/ and output/ are looked up under
	 * experience/ there.
	 */
	private static String root_path_directory = System.getProperty("user.dir") + "/experience/";
	private static String original_file_name = "Var_XP_1";
	private static String original_variable_path_file;

	private static String result_path_directory;
	/**
	 * Path of the global result file with its name prefix changed to "Result_", and no extension;
	 * each run's datacenter writes to this path plus "_<run>.csv".
	 */
	private static String result_file;
	/**
	 * Stored without the ".csv" extension, which writeDatacenterStats appends when it opens the
	 * file.
	 */
	private static String global_result_file;

	private static String strategyName = "PEPR";
	
	public static void main(String[] args) {
		int i = 0;
		
		// Lecture et initialisation des variable par défaut
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		// Each value is taken by position through the shared counter i, so the order of lines in
		// the variable file must match this sequence of assignments exactly.
		NB_FILE = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MIN  = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MAX  = Integer.parseInt(valuesVariable[i++]);
		NB_CLOUDLET  = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MIN  = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MAX  = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_PES_NB  = Integer.parseInt(valuesVariable[i++]);
		LAST_CLOUDLET_SEND  = Integer.parseInt(valuesVariable[i++]);
		VM_PER_HOST  = Integer.parseInt(valuesVariable[i++]);
		VM_PER_DC  = Integer.parseInt(valuesVariable[i++]);
		DC_PER_REGION  = Integer.parseInt(valuesVariable[i++]);
		REGION_PER_CLOUD  = Integer.parseInt(valuesVariable[i++]);
		VM_PES_NB  = Integer.parseInt(valuesVariable[i++]);
		VM_MIPS  = Integer.parseInt(valuesVariable[i++]);
		VM_RAM  = Integer.parseInt(valuesVariable[i++]);
		VM_BW  = Integer.parseInt(valuesVariable[i++]);
		VM_SIZE  = Integer.parseInt(valuesVariable[i++]);
		VM_DISK_SIZE  = Integer.parseInt(valuesVariable[i++]);
		HOST_RAM  = Integer.parseInt(valuesVariable[i++]);
		HOST_HDD  = Integer.parseInt(valuesVariable[i++]);
		PER_INTER_REG_BW  = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW  = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW  = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_DELAY  = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_DELAY  = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_DELAY  = Double.parseDouble(valuesVariable[i++]);
		RESP_TIME_SLO  = Double.parseDouble(valuesVariable[i++]);
		// EXEC_COST is read before PER_INTER_REG_BW_COST, in the order of the input file and of
		// the version file header.
		EXEC_COST  = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_BW_COST  = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW_COST  = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW_COST  = Double.parseDouble(valuesVariable[i++]);
		PER_MO_STORAGE_COST  = Double.parseDouble(valuesVariable[i++]);
		PER_BREACH_PENALTY_COST  = Double.parseDouble(valuesVariable[i++]);
		REVENUE_PER_CLOUDLET  = Double.parseDouble(valuesVariable[i++]);	
		// VM_COUNT must be computed after the layout values are parsed. For example, 4 VMs per DC,
		// 2 DCs per region and 3 regions give 24.
		VM_COUNT = getVmCount();
		// For example, 0.5 per cloudlet times 100 cloudlets gives a total revenue of 50.
		REVENUE = getRevenue();

		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// For example, ".../Resultat_PEPR_XP_1_N3/Global_Result_PEPR_XP_1_N3" becomes
		// ".../Resultat_PEPR_XP_1_N3/Result_PEPR_XP_1_N3", because the directory part never
		// contains "Global_Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file,valuesVariable);

		// The loop index is passed on as the run number, which names the datacenter (DC_0, DC_1,
		// ...) and its per-run output file.
		for(i=0; i<25; i++) {
			simulation(i);
		}
	}

	private static void simulation(int i){
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println("\n\nSimulation Number "+i);

			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create brokers
			DatacenterBroker broker = createBroker("Final_Broker");
			// The cloudlet broker is given LAST_CLOUDLET_SEND and a uniform distribution over 0 to
			// LAST_CLOUDLET_SEND.
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			// Third step: Create and send VM and cloudlet to datacenter broker;
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(), filelist);

			// Create the data center
			DatacenterNetEC datacenter = createDatacenter("DC_",i);
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);

			//creating network matrixes
			if (i == 0) {
				System.out.println("Creating network matrixes...");
				createNetworkTopology();
			}
		
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation
			CloudSim.stopSimulation();

			// Write results
			writeDatacenterStats(datacenter);

		}
		catch(Exception e){
			// An exception ends only the current run, which then writes no statistics row; main's
			// loop goes on to the next run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	private static int getVmCount() {
		// The total number of VMs across the whole cloud, that is, the product of the three layout
		// levels.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/*
	 * Fonction permettant de rappeler une expérience passée dont les caractéristiques sont issu d'un fichier de variable	
	 *  */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root and file name; the two parameters appear only in
		// the error messages below.
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";

		System.out.println(original_variable_path_file);

		String sCurrentLine;
		int i = 0;
		// One slot for each of the 34 values that main parses.
		String[] varValues = new String[34];

		try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {

			// Lecture du fichier de variables (une variable par ligne, valeur en deuxième colonne).
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// Keeps only the second comma-separated column. For example, the line
				// "NB_FILE,100" yields "100".
				varValues[i++] = sCurrentLine.split(",")[1];
			}

			return varValues;

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n" 
					+"Placed normally in: "+new_root_path_directory+"\n"
					+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\n" 
					+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}

		// Reached only after an exception. Entries that were not read stay null, so main's parsing
		// of them fails.
		return varValues;
	}


	/*
	 * Fonction permettant de générer le fichier résultat globale de l'experience 	
	 *  */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		// Building corresponding result file path and result directory path
		// output/<drStrategy>/Resultat_<drStrategy>_<variable file suffix>_N<number>/
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);

		int index_result;
		// if the directory does not exist, create it, else get how many elements in it
		if (!ResultPath.exists())
		{
			ResultPath.mkdirs();
			index_result = 1;
		}
		else
			index_result = ResultPath.list().length;

		// Naming the current result directory with Index - N[index_result]
		String dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		String resultDir = result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);

		// If there is a repeating directory name, keep incrementing the last index
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir = result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();	

		// Getting the final naming 
		String result = resultDir+"Global_Result"+"_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;


		// Initialisation du fichier de résultats
		try {
			FileWriter file = new FileWriter(result+".csv");
			// These 19 columns match, in the same order, the row that writeDatacenterStats builds.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// Splits on "/" so that only the last path segment, the result file name, labels the
		// version row.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length - 1];
		
		String varValues = filename+",";
		
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the version log does not exist yet; every later
		// experiment appends just its row.
		if(!versionResultFile.exists()) {
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Joins the values with commas and ends the row with a newline. For example, values
		// ["100","10"] after "Result_PEPR_XP_1_N3," give "Result_PEPR_XP_1_N3,100,10\n".
		for (int i = 0; i < valuesVariable.length; i++) {
			if (i==valuesVariable.length - 1) {
				varValues+=valuesVariable[i]+"\n";
			}
			else {
				varValues+=valuesVariable[i]+",";
			}
		}
		
		try {
			// Opened in append mode, so rows from earlier experiments are kept.
			FileWriter file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static DatacenterNetEC createDatacenter(String name, int run){
		// 3. Create PMs (physical machines)
		List<Host> hostList = new ArrayList<Host>();

		// 3.1. Create PMs (Physical Machines)
		int mips = VM_MIPS;
		int ram = HOST_RAM;		// host memory (MB)
		long storage = HOST_HDD;	// host storage
		// Host bandwidth is sized to cover VM_BW for every VM slot on the host.
		int bw = VM_BW * VM_PER_HOST;

		// Enough hosts are created to hold all VMs at VM_PER_HOST each, rounding up. For example,
		// 24 VMs at 5 per host give 5 hosts.
		for (int j = 0; j < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); j++) {
			List<Pe> peList = new ArrayList<Pe>();
			// One PE of VM_MIPS per VM slot, so each host offers as many PEs as it can hold VMs.
			for (int i = 0; i < VM_PER_HOST; ++i) 
				peList.add(new Pe(i, new PeProvisionerSimple(mips)));
			hostList.add(new Host(j, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}

		String arch = "x86";        // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;    // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;       // the cost of using memory in this resource
		double costPerStorage = 0.001;  // the cost of using storage in this resource
		double costPerBw = 0.0;        // the cost of using bw in this resource

		// 4. Create Datacenter Characteristics object
		DatacenterCharacteristics characteristics = null;
		characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 5. Finally, when everything is defined, create the datacenter object
		DatacenterNetEC datacenter = null;
		try {
			// Each run gets its own output file, built from result_file plus the run number;
			// VM_PER_HOST is passed on as well.
			datacenter = new DatacenterPEPRNetEC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, true, result_file+"_"+run+".csv", VM_PER_HOST);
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
			// Rethrown unchecked, so simulation's catch stops this run before the simulation
			// starts.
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
			// On failure the broker is null, and simulation then throws at broker.getId(), which
			// ends that run.
			return null;
		}
		return broker;
	}

	/**
	 * Creates the files.
	 *
	 * @return the list< file>
	 */
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();

		String Letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String Numbers = "0123456789";

		Random rng = new Random();	
		for(int i = 0; i<NB_FILE; i++) {
			// The size falls between FILE_SIZE_MIN and FILE_SIZE_MAX minus one. For example, a
			// minimum of 100 and a maximum of 500 give 100 to 499.
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file;
			try {
				// Names are built from a letter chosen by i mod 26 and a digit chosen by i / 26
				// while i / 26 is below 10; from 260 on, a further letter and digit are appended.
				if (i<Letters.length()*Numbers.length()) {
					// For example, i = 27 gives letter B and digit 1, so the name is "relB1".
					file = new File("rel"+Letters.charAt(i%26)+Numbers.charAt((Math.floorDiv(i, 26))), file_size );
				}
				else {
					// For example, i = 300 gives 'O' (300 mod 26 = 14), '1' (11 mod 10), 'B' (300
					// / 260 = 1) and '0' (300 / 6760 = 0), so the name is "relO1B0".
					file = new File(
							"rel"+Letters.charAt(i%26)+Numbers.charAt((Math.floorDiv(i, 26))%10)
							+Letters.charAt(Math.floorDiv(i, 260)%26)
							+Numbers.charAt(Math.floorDiv(i, 6760)%10), file_size );
				}

			} catch (ParameterException e) {
				// A file that cannot be created is still added as null, so list positions keep
				// matching loop indices.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}

	private static List<Vm> createVms(int bokerId, List<File> fileList){
		ArrayList<Vm> listofVm = new ArrayList<Vm>();

		Random rng = new Random();

		// VM description
		long size = VM_SIZE; 
		int ram = VM_RAM; 
		long bw = VM_BW; 
		int pesNumber = VM_PES_NB; 
		String vmm = "Xen"; 

		// Ids increase from 0 in region, datacenter, node order, so each VM's id equals its index
		// in the list; cloudlet binding and topology building rely on this.
		int id = 0;


		for(int reg = 1; reg < REGION_PER_CLOUD + 1; reg++) {	
			for(int dc = 1; dc < DC_PER_REGION + 1; dc++) {
				for(int node = 1; node < VM_PER_DC + 1; node++) {
					int mips = VM_MIPS;
					// The hierarchy label packs the position as reg*10000 + dc*1000 + node. For
					// example, region 2, datacenter 3, node 5 give 23005.
					int hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;

					// The disk capacity passed to HarddriveStorage is VM_DISK_SIZE scaled by 100.
					int diskSize = VM_DISK_SIZE*100;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e1) {
						e1.printStackTrace();
					}

					Vm vm = new Vm (
							id, bokerId, mips, pesNumber, 
							ram, bw, size, stor, vmm, 
							hierName,  new CloudletSchedulerTimeSharedNewEst()
							);
					listofVm.add(vm);
					id++;
				}
			}
		}
		// Each file is placed on the disk of a randomly chosen VM
		for (File file : fileList) {
			// Each file goes to a uniformly random VM, so one VM may hold several files and
			// another none.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}

		return listofVm;
	}

	//We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
	//to the specific rules of the simulated scenario
	/**
	 * Creates the cloudlets.
	 *
	 * @param brokerId the broker id
	 * @param fileList 
	 *
	 * @return the list< cloudlet>
	 */
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		// Cloudlet parameters
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		// Creates NB_CLOUDLET plus LAST_CLOUDLET_SEND cloudlets in total.
		for(int i=0;i<NB_CLOUDLET+LAST_CLOUDLET_SEND;i++){
			int pes_number = CLOUDLET_PES_NB; 
			// The length is drawn the same way as file sizes, from CLOUDLET_LENGTH_MIN up to
			// CLOUDLET_LENGTH_MAX minus one.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;

			// Chaque Cloudlet a un seul fichier associé
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));

			// The cloudlet's input file size is taken from the chosen file, and its output size is
			// fixed at 10.
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			// setting the owner of these Cloudlets
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// VMs are assigned round-robin by cloudlet id. For example, with 24 VMs, cloudlet 25
			// goes to VM 1.
			cloudlet.setVmId(i%VM_COUNT);
			cloudletList.add(cloudlet);
		}
		return cloudletList;
	}

	private static void createNetworkTopology() {
		// Adds a link for every ordered pair of VMs, including each VM to itself, which makes
		// VM_COUNT squared links; the printed indices show progress.
		for (int i = 0; i < VM_COUNT; i++) {
			System.out.print(i+"-");
			Vm srcVm = vmlist.get(i);
			for (int j = 0; j < VM_COUNT; j++) {
				Vm dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				// Starts from the inter-region values. A shared region overrides them with
				// intra-region values, and a shared datacenter within that region overrides them
				// again. For example, the same region but a different datacenter gives the
				// intra-region delay and bandwidth.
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
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);

			}
		}
	}

	public static void writeDatacenterStats(DatacenterNetEC datacenter0) {
		/* For Rounding the power consumption */
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Prints at most four decimals and always uses '.' whatever the locale, so the CSV commas
		// stay unambiguous. For example, 12.345678 is written as "12.3457".
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		// The column order must stay in step with the header written by initGlobalResultFile.
		String data = datacenter0.getName()+","+
				dft.format(datacenter0.getEnergyConsum())+","+
				dft.format(datacenter0.getTotalCpuEnergy())+","+
				dft.format(datacenter0.getTotalRamEnergy())+","+
				dft.format(datacenter0.getTotalNicEnergy())+","+
				dft.format(datacenter0.getTotalHddEnergy())+","+
				dft.format(datacenter0.getReplicationEventCounter())+","+
				dft.format(datacenter0.getNumberOfSLABreach())+","+
				dft.format(datacenter0.getInterRegionTransfer())+","+
				dft.format(datacenter0.getIntraRegionTransfer())+","+
				dft.format(datacenter0.getIntraDatacenterTransfer())+","+
				dft.format(datacenter0.getInterRegionBwCostTotal())+","+
				dft.format(datacenter0.getIntraRegionBwCostTotal())+","+
				dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","+
				dft.format(datacenter0.getBwCostTotal())+","+
				dft.format(datacenter0.getStorageCostTotal())+","+
				dft.format(datacenter0.getExecutionCostTotal())+","+
				dft.format(datacenter0.getPenaltyCostTotal())+","+
				dft.format(datacenter0.getRevenue())+"\n";

		try {
			// Appends one row per completed run after the header row.
			FileWriter file = new FileWriter(global_result_file+".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
