package experiences;

import dorraLix.CloudletBroker;
import dorraLix.DatacenterEC;
import dorraLix.DatacenterPEPREC;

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
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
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
 * Runs repeated simulations of the PEPR strategy on one datacenter and writes the results to CSV files.
 */
public class XP3_PEPR {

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


	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "PEPR";



	////////////////////////// STATIC METHODS ///////////////////////
	/////////////////////////////////////////////////////////////////

	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		
		// Get the original variables into the original file
		
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);

		// Each value is taken by position, so the lines of the input file must follow exactly this
		// order; a missing or reordered line shifts every later variable or makes parseInt fail on
		// null.
		NB_FILE 										= Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MIN 									= Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MAX 									= Integer.parseInt(valuesVariable[i]);i++;
		NB_CLOUDLET 									= Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MIN 							= Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MAX 							= Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_PES_NB 								= Integer.parseInt(valuesVariable[i]);i++;
		LAST_CLOUDLET_SEND 								= Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_HOST 									= Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_DC 										= Integer.parseInt(valuesVariable[i]);i++;
		DC_PER_REGION 									= Integer.parseInt(valuesVariable[i]);i++;
		REGION_PER_CLOUD 								= Integer.parseInt(valuesVariable[i]);i++;
		VM_PES_NB 										= Integer.parseInt(valuesVariable[i]);i++;
		VM_MIPS 										= Integer.parseInt(valuesVariable[i]);i++;
		VM_RAM 											= Integer.parseInt(valuesVariable[i]);i++;
		VM_BW 											= Integer.parseInt(valuesVariable[i]);i++;
		VM_SIZE 										= Integer.parseInt(valuesVariable[i]);i++;
		VM_DISK_SIZE 									= Integer.parseInt(valuesVariable[i]);i++;
		HOST_RAM 										= Integer.parseInt(valuesVariable[i]);i++;
		HOST_HDD 										= Integer.parseInt(valuesVariable[i]);i++;
		PER_INTER_REG_BW 								= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW 							= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW 						= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_DELAY 							= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_DELAY 							= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_DELAY 						= Double.parseDouble(valuesVariable[i]);i++;
		RESP_TIME_SLO 									= Double.parseDouble(valuesVariable[i]);i++;
		EXEC_COST 										= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_BW_COST 							= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW_COST 						= Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW_COST 					= Double.parseDouble(valuesVariable[i]);i++;
		PER_MO_STORAGE_COST 							= Double.parseDouble(valuesVariable[i]);i++;
		PER_BREACH_PENALTY_COST 						= Double.parseDouble(valuesVariable[i]);i++;
		REVENUE_PER_CLOUDLET 							= Double.parseDouble(valuesVariable[i]);i++;
		
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		// Initialise the file to contain the result
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Every occurrence of "Global_Result_" is replaced, including in the directory part of the
		// path if it contains that text.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");				// The result_file differ of the global result file by the deletion of Global
		updateVersionResultFile(result_file, valuesVariable);									// Get original variable and update change made in the version file
		
		// Runs 25 simulations one after another, each appending its own row to the global result
		// file and using its own per-run CSV.
		for(i = 0; i<25; i++){
			simulation(i);														// Launch a simulation
		}

	}

	private static void simulation(int i){
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			// CloudSim.init resets the simulation state, so it must be called at the start of
			// every run before any entity is created.
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// The datacenter is created before the brokers so it is registered as an entity when
			// the simulation starts.
			DatacenterEC datacenter0 = createDatacenter("DC_",i);

			//Third step: Create Broker
			DatacenterBroker broker = createBroker("Final_Broker");

			//Third step + One : Create Broker bis
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			// Cloudlet send times are drawn uniformly between 0 and LAST_CLOUDLET_SEND.
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			//Fourth Step: Create One or Multiple VM(s)
			filelist = createFile();
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);

			//Fifth Step: Submit VM list to the broker
			broker.submitVmList(vmlist);
			// Cloudlets go through clBroker rather than the broker that owns the VMs, while their
			// user id is set to the VM broker in createCloudlets.
			clBroker.submitCloudlet(cloudletlist);

			// Create the links between the VMs in the network topology (first run only)
			if(i == 0){
				createNetworkTopology();
			}

			//Sixth step: Start the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: write the results when simulation is over
			writeDatacenterStats(datacenter0);
		} catch (Exception e) {
			// A failing run is reported and skipped; the loop in main goes on with the next run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


	//////////////////////// UTILITY METHODS //////////////////////////
	//////////////////////////////////////////////////////////////////

	private static double getRevenue() {
		// Revenue counts only NB_CLOUDLET, although createCloudlets builds NB_CLOUDLET +
		// LAST_CLOUDLET_SEND cloudlets.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}


	/**
	 * Total number of VMs over the whole cloud, e.g. 5 VMs per DC, 2 DCs per region and 3 regions
	 * give 30.
	 */
	private static int getVmCount() {
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/**
	 * Reads the second column of each line of the original variable file.
	 *
	 * @param new_root_path_directory	The directory shown in the error messages
	 * @param new_original_file_name	The file name shown in the error messages
	 * @return	The values read, in the order of the lines
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		// The arguments are used only in the error messages; the path actually read is built from
		// the static root_path_directory and original_file_name.
		int i = 0;
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv" ;
		System.out.println(original_variable_path_file);
		// Fixed capacity of 34 slots, one per variable parsed in main; an input file with more
		// lines throws ArrayIndexOutOfBoundsException, and fewer lines leave trailing nulls.
		String[] varValues = new String[34]; 

		// On a missing or unreadable file the error is printed and a partly filled or all-null
		// array is still returned, so parsing in main then fails.
		try {
			FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file) );	// Initialize the reader
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {									// Tant qu'il y a des lignes
				// Only the value after the first comma is kept; the first column is ignored, and a
				// line without a comma throws ArrayIndexOutOfBoundsException.
				varValues[i] = sCurrentLine.split(",")[1];															// On recupere la ligne qu'on split
				i++;
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {																			// Error file not found
			System.out.println("Original Variable File: "+ new_original_file_name +"\n"
					+ "Placed normally in: "+ new_root_path_directory + "\n"
					+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {																					// I/O error
			System.out.println("Cannot access to the file:" +  new_original_file_name+"\n"
					+ "Placed in: "+ new_root_path_directory);
			e.printStackTrace();
		}
		return varValues;
	} 

	/**
	 * Initialise le fichier de resultat. 
	 * @param new_root_path_directory		The Path for the directory in which one this project is launched (not used)
	 * @param drStrategy					The Name of the Strategy tested
	 * @param new_original_file_name		A String with the name of the original file for the variable of the simulator.
	 * @return			A String of the initialised result_file name, without extension.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		result_path_directory = root_path_directory + "output/" + drStrategy + "/";		// Create the path for the result directory

		java.io.File ResultPath = new java.io.File(result_path_directory);
		int index_result;

		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		} else {
			// When the directory exists, the number of entries it holds is used as the first index
			// to try, which counts version_XP.csv and any other file as well.
			index_result = ResultPath.list().length;
		}

		// substring(4) drops the first four characters of the input name, so "Var_XP_3" yields
		// "XP_3"; a name shorter than four characters throws.
		String dirName = "Resultat_" +  drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";			//Generate the namefile with original file name
		String resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);

		// Increase the index until the result directory does not exist yet
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" +  drStrategy + "_" + new_original_file_name.substring(4) + "_N" +  index_result + "/";	//Generate the namefile with original file name
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();

		String result = resultDir + "Global_Result_"+ drStrategy + "_" + new_original_file_name.substring(4) + "_N" +  index_result;
		try {
			FileWriter file = new FileWriter(result + ".csv");
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,"						// Ecriture de la premiere ligne
					+ "TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,"
					+ "InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue"
					+ "\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Appends one row per launch to version_XP.csv, linking the result file name to the input
	 * values used; the header is written only when the file does not exist yet.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// Get only the file name with his extension
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		
		String versionFile = root_path_directory+"output/"+ strategyName +"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		if(!versionResultFile.exists()){
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");	// Header line
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The last value ends the row with a newline instead of a comma.
		for(int i = 0; i<valuesVariable.length ;i++){
			if(i==valuesVariable.length-1){
				varValues = varValues + valuesVariable[i] + "\n" ;
			}else{
				varValues = varValues + valuesVariable[i] + ",";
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



	//////////////////////// CREATIONS METHODS ////////////////////////
	//////////////////////////////////////////////////////////////////

	/**
	 * Creates the datacenter.
	 * 
	 * Here is created the datacenter (its name ends with the run index)
	 * 
	 * @param name - name of the datacenter to be created
	 * @param run - i used to the datacenter
	 * @return Datacenter
	 */
	private static DatacenterEC createDatacenter(String name, int run) {

		// Here are created the different Hosts wanted
		List<Host> hostList = new ArrayList<Host>();				

		// Here we set the value of the pes of the hosts
		int mips = VM_MIPS;						
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized to hold VM_PER_HOST VMs at VM_BW each, e.g. 4 VMs at 100 give
		// 400.
		int bw = VM_BW*VM_PER_HOST;


		// VM_COUNT is divided as a double, so the ceil rounds up: with 10 VMs and 3
		// per host it gives 4 hosts.
		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {

			List<Pe> peList = new ArrayList<Pe>();


			for(int j = 0; j < VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(
					new Host(								//adding the host in the list hostList
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,			// adding the pesList to the host !
							new VmSchedulerTimeShared(peList)
							)			
							); 
		}

		String arch = "x86"; 		// system architecture
		String os = "Linux"; 		// operating system
		String vmm = "Xen";			// The VM Manager used is XEN
		double time_zone = 10.0; 	// time zone this resource located
		double cost = 3.0; 			// the cost of using processing in this resource
		double costPerMem = 0.05; 	// the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this resource
		double costPerBw = 0.0; 	// the cost of using bw in this resource

												

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,costPerStorage, costPerBw);

		// Once the characteristics defined one creates the datacenter (static method)
		DatacenterEC datacenter = null;
		try {
			datacenter = new DatacenterPEPREC(
					name+run, 
					characteristics, 
					new VmAllocationPolicySimple(hostList),		// uses the vmAllocationSimple Policy
					0, 											// scheduling interval
					true,
					result_file+"_"+run+".csv", VM_PER_HOST);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);						// set the responseTimeSlo
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);		// set the perBreach Penalty Cost
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);				// set the perGb storage Cost
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);			// set the perTran inter region cost
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);		// set the perTran intra region cost
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);	// set the perTran intra datacenter cost
			datacenter.setExecutionCost(EXEC_COST);								// set the cost per MIPS
			datacenter.setRevenue(REVENUE);										// set the revenue of the broker
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	/**
	 * Create Broker
	 * A simple static method used to create a Broker
	 * 
	 * @param name - name of the brocker
	 * @return the broker create above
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
	 * Create Files
	 * List of File with random sizes are created here
	 * 
	 * @return the list of created files
	 */
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		for(int i = 0; i < NB_FILE; i++){
			// Generate a random file_size between FILE_SIZE_MIN and FILE_SIZE_MAX
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file = null;
			try {
				// Names are "rel" plus a letter and a number, e.g. i=27 gives "relB1" and i=260
				// gives "relA10".
				file = new File("rel"+Lettres.charAt(i%26) + Math.floorDiv(i, 26),file_size);

			} catch (ParameterException e) {
				// A file that fails to build is still added as null, keeping list positions
				// aligned with the indices used to pick files.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Create list of VMs
	 * A simple method used to create a list of VMs that gather also the file on them
	 * 
	 * @param bokerId - the id of the concerned broker
	 * @param fileList - the list of file created by <i>createFile</i> method
	 * @return the list of created VMs
	 */
	private static List<Vm> createVms(int bokerId, List<File> fileList){

		// Creates a container to store VMs. This list is passed to the broker later
		ArrayList<Vm> listofVm = new ArrayList<Vm>();
		Random rng = new Random();

		long size = VM_SIZE; 										//image size (MB)
		int ram = VM_RAM; 											// vm memory (MB)
		long bw = VM_BW;											// bandwidth
		int pesNumber = VM_PES_NB; 									// number of cpus
		String vmm = "Xen"; 										// VMM name
		int id = 0;

		for (int reg = 1; reg < REGION_PER_CLOUD + 1; reg++){				// Boucle For sur le region que l'on cree
			for (int dc = 1; dc < DC_PER_REGION + 1; dc++){					// Boucle For sur le DC que l'on cree
				for (int node = 1; node < VM_PER_DC + 1; node++){			// Boucle For sur le VMs que l'on cree
					int mips = VM_MIPS;									// The number of mips that have the processors of the vm (in MIPS)
					// Encodes region, datacenter and node in one number, e.g. region 2, DC 3, node
					// 15 gives 23015; the Vm methods getRegion and getSubRegion are used in
					// createNetworkTopology.
					int hierName = reg*10000;							// hierarchical name of the VM: region, datacenter, then node
					hierName += dc*1000;
					hierName += node;

					// The VM disk capacity is VM_DISK_SIZE scaled by 100.
					int diskSize = VM_DISK_SIZE*100;					// The diskSize for the VM
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);			
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					
					Vm vm= new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName,
							new CloudletSchedulerTimeShared());
					listofVm.add(vm);									// Add the vm to the list
					id++;												// Augment the number of id in order to not have twice the same id
				}
			}
		}

		// Place each file on a random VM
		for(File file : fileList ){
			// A VM may receive several files or none; picking from VM_COUNT relies on listofVm
			// holding exactly VM_COUNT entries.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}

		return listofVm;
	}

	/**
	 * Prepare cloudlets to create later on.
	 */
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {

		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();						// Create the list of cloulet to add later in the broker

		// Cloudlet properties
		Random rng = new Random();															// Create a rng object
		UtilizationModel UM	= new UtilizationModelFull();
		long outputSize = 10L; 
		
		for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {
			// Same range rule as file sizes: CLOUDLET_LENGTH_MAX must exceed CLOUDLET_LENGTH_MIN.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB; 
			// A null entry from createFile would make getSize throw here.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));				// On choisit un fichier au hasard
			
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), 
					outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Cloudlets are spread round-robin over VMs, e.g. with 30 VMs cloudlet 31 goes to VM
			// 1.
			cloudlet.setVmId(i%VM_COUNT);
			
			//add the cloudlet to the list
			cloudletList.add(cloudlet);
		}
		return cloudletList;
	}


	private static void createNetworkTopology() {

		// Adds a link for every ordered pair, self links included, so VM_COUNT squared links.
		for (int i=0;i<VM_COUNT;i++) {
			Vm srcVm = vmlist.get(i);
			for (int j =0;j<VM_COUNT;j++){
				Vm dstVm = vmlist.get(j);
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;


				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				// The datacenter check is nested inside the region check, since a subregion number
				// alone does not identify a datacenter.
				if(srcRegion==dstRegion){
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc==dstDc){
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}


				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(),bw, delay);

			}
		}
	}

	
	/////////////////////////// WRITE METHODS ////////////////////////////////
	//////////////////////////////////////////////////////////////////////////


	public static void writeDatacenterStats(DatacenterEC datacenter){

		// Forces a dot separator so numbers do not clash with the CSV comma in locales that use a
		// decimal comma.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = "";
		data = datacenter.getName()+","
				+dft.format(datacenter.getEnergyConsum())+","
				+dft.format(datacenter.getTotalCpuEnergy())+","
				+dft.format(datacenter.getTotalRamEnergy())+","
				+dft.format(datacenter.getTotalNicEnergy())+","
				+dft.format(datacenter.getTotalHddEnergy())+","
				+dft.format(datacenter.getReplicationEventCounter())+","
				+dft.format(datacenter.getNumberOfSLABreach())+","
				+dft.format(datacenter.getInterRegionTransfer())+","
				+dft.format(datacenter.getIntraRegionTransfer())+","
				+dft.format(datacenter.getIntraDatacenterTransfer())+","

				+dft.format(datacenter.getInterRegionBwCostTotal())+","
				+dft.format(datacenter.getIntraRegionBwCostTotal())+","
				+dft.format(datacenter.getIntraDatacenterBwCostTotal())+","

				+dft.format(datacenter.getBwCostTotal())+","
				+dft.format(datacenter.getStorageCostTotal())+","
				+dft.format(datacenter.getExecutionCostTotal())+","
				+dft.format(datacenter.getPenaltyCostTotal())+","
				+dft.format(datacenter.getRevenue())
				+"\n";
		try {
			FileWriter file = new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
