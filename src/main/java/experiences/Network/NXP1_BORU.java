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

/*
 * Les Cloudlets et les Systèmes de fichiers ne sont pas associé, on suppose la possibilité de stocker tous les fichiers dans chaque machine,
 * mais par conséquent, seulement les fichiers (stockés) nécessaires par une Cloudlet va être utilisé lors de sa transmission.
 */

public class NXP1_BORU {	
	
	/********* Simulation settings *********/
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;

	/********* Infrastructure settings *********/	
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;

	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;					// Disk size of node
	private static int VM_COUNT;
	
	private static int HOST_RAM;
	private static int HOST_HDD;

	/********* Bandwidth settings *********/
	private static double PER_INTER_REG_BW;							
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;

	/********* Delay settings *********/
	private static double PER_INTER_REG_DELAY;						
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;

	private static double RESP_TIME_SLO;
	
	/********* Cost settings *********/
	private static double PER_INTER_REG_BW_COST;					
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	
	private static double REVENUE_PER_CLOUDLET;
	private static double REVENUE;
	
	private static List<VmForBoruEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	/************** Result file settings ***************/
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/" ; 
	private static String original_file_name = "Var_XP_1";
	private static String original_variable_path_file;
	
	private static String result_path_directory;

	private static String result_file;
	private static String global_result_file;
	
	private static String strategyName = "BORU";
	/*********** Database Specification *********/
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = (65536);
	private static int HOST_DB_RAM = (1 * 1024 * 1024);
	private static long HOST_DB_HDD = ((long)1024 * 1024 * 1024);
	
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;

	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = (32768);
	private static int CENTRAL_DB_VM_RAM = (512* 1024);
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = (8192);
	private static int DATACENTER_DB_VM_RAM = (128* 1024);
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	

	public static void main(String [] args){

		int i=0;
		
		/*
		 * Récupération de variables de point d'origine de l'experience 
		 * Allocation de tous ces valeurs dans des objets globaux de la simulations
		 */
		String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		// These parse calls must stay in the same order as the rows of the input CSV, because each
		// row is matched to its variable only by position. There are 34 rows in all: 8 simulation,
		// 10 VM and infrastructure, 2 host, 3 bandwidth, 4 delay and SLO, 6 cost and 1 revenue.
		NB_FILE = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]); i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_PES_NB =  Integer.parseInt(valuesVariable[i]); i++;
		LAST_CLOUDLET_SEND =  Integer.parseInt(valuesVariable[i]); i++;
		
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]); i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]); i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]); i++;
		REGION_PER_CLOUD =  Integer.parseInt(valuesVariable[i]); i++;
		VM_PES_NB =  Integer.parseInt(valuesVariable[i]); i++;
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
		// This must run after the parsing above, since it multiplies the parsed counts. It counts
		// computation VMs only and leaves out the database VMs.
		VM_COUNT=getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		
		/*
		 * Fichier regroupement des Résultats de la simulation 
		 */
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		
		// On Définie le fichier resultat d'une simulation ( copie et/ou référence de la variable global)
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		// Mise à jour du Fichier de récapitulatif des versions des fichiers d'experience
		updateVersionResultFile(result_file,valuesVariable);

		//Run 25 realisations
		for(i=0;i<25;i++) {
			// Each run creates new files, VMs and cloudlets with a new unseeded Random, so runs
			// differ from one another.
			simulation(i);
		}
		
	}
	
	private static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
            System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBroker broker = createBroker("Final_Broker");
			
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			// Cloudlet send times are drawn uniformly between 0 and LAST_CLOUDLET_SEND.
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			/*
			 * Create Files and VMs for the simulation
			 */
			filelist=createFile();
			vmlist = createVms(broker.getId(),filelist);
					
			cloudletlist = createCloudlets(broker.getId(),filelist);

			// The datacenter must be created after the VMs and files, because it reads vmlist and
			// filelist when it is set up.
			DatacenterNetEC datacenter = createDatacenter("DC_",i);

			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			System.out.println(Instant.now());
			// NetworkTopology is static and keeps its links between runs. Each run rebuilds the
			// VMs with the same ids in the same order, so the links added in run 0 still match.
			if(i==0) {
				createNetworkTopology();
			}
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation
			CloudSim.stopSimulation();
			
			//Récupére les stats du datacenter
			writeDatacenterStats(datacenter);
            System.out.println(Instant.now());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	/*
	 * getRevenue
	 * Renvoie le revenue total pour l'experience en cours
	 */
	private static double getRevenue() {
		// For example, 0.5 per cloudlet with 1000 cloudlets gives 500.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}
	
	private static int getVmCount() {
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}
	
	public static String[] getOriginalVariables(String new_root_path_directory,String new_original_file_name) {
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		 System.out.println(original_variable_path_file);
		 int i = 0;
		 String line;
		 // The array holds exactly 34 values, one per input row. A 35th line throws
		 // ArrayIndexOutOfBoundsException, and a missing row leaves a null that makes the matching
		 // parse call in main fail.
		 String[] varValues = new String[34];
		 try(FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			 BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)){
			 while ((line = original_buffered_reader.readLine()) != null)   
			 { 
				 // Only the second comma-separated field of a line is kept, so every line must
				 // contain at least one comma, as in "NB_FILE,100".
				 varValues[i] = line.split(",")[1];
				 i++;
			 } 
		 }catch(FileNotFoundException e) { 
			 System.out.println("Original Variable File: "+new_original_file_name+"\n" +
			 		"Placed normally in: "+new_root_path_directory+"\n" +
			 				"Is not found");
			 e.printStackTrace();
		 } catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n" +
			 		"Placed in: "+new_root_path_directory
					+ "");
			e.printStackTrace();
		}
		 
		
		
		return varValues;
	}
	public static String initGlobalResultFile(String new_root_path_directory,String drStrategy,String new_original_file_name) {
		
		java.io.File ResultPath;
		String result;
		FileWriter file;
		
		result_path_directory = root_path_directory+"output/"+
				drStrategy+"/";
		ResultPath = new java.io.File(result_path_directory);
		/*
		 * Initialise Folder name
		 */
		int index_result=0;
		if(!ResultPath.exists())
		{
			ResultPath.mkdirs();
			index_result=1;
		}else{
			// The first run index is the number of entries already in the strategy folder. The
			// loop below then bumps it until the directory name is unused.
			index_result=ResultPath.list().length;
		}
		String dirName="Resultat_";
		// substring(4) needs a name of at least four characters, for example "Var_XP_1" gives
		// "XP_1".
		dirName+=drStrategy+"_"+new_original_file_name.substring(4)+"_";
		dirName+="N"+(index_result)+"/";
		
		String resultDir;
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		
		
		
		while(ResultPath.exists())
		{
			index_result++;
			dirName="Resultat_";
			dirName+=drStrategy+"_";
			// Skip the first four characters of the original file name
			dirName+=new_original_file_name.substring(4)+"_";
			dirName+="N"+(index_result)+"/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();	
		
		
		result = resultDir +	"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_"
				+"N"+(index_result);
		try
		{
			file = new FileWriter(result+".csv");
			file.append("DC"+","+"EnergyTot"+","+"EnergyCPU"+","+"EnergyRAM"+","+"EnergyNIC"+","+"EnergyHDD"+","+"TotRep"+","+"NbBreach"
					+","+"InterRegionTransfer"+","+"IntraRegionTransfer"+","+"IntraDCTransfer"+
					","+"InterRegionCost"+","+"IntraRegionCost"+","+"IntraDCCost"+","+"NetworkCost"+","+"StorageCost"
					+","+"ExecutionCost"+","+"PenaltyCost"+","+"Revenue"
					+"\n");
			file.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}
	/*
	 * updateVersionResultFile
	 * @Param result_filepath Correspond au path du fichier de résultat de la simulation en cours (au lieu d'un objet String avec le nom du fichier seulement
	 * @param ValuesVariable Ensemble des Valeurs des Variable de l'experience de la simulation
	 * Ajout de la version d'une simulation. chaque experience est donc versionnée. et possède une variation des variables de l'experience.
	 */
	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable) {
		// Only the last path segment is kept, so the version row names the result file and not its
		// full path.
		String [] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		
		String varValues = filename+",";
		
		String versionFile = root_path_directory+"output/"+
				strategyName+"/"+"version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the file is first created. Later calls append one row
		// each.
		if(!versionResultFile.exists()) {
			try
			{
				FileWriter file = new FileWriter(versionFile);
				file.append("filename"+","+"NB_FILE"+","+"FILE_SIZE_MIN"+","+"FILE_SIZE_MAX"
						+","+"NB_CLOUDLET"+","+"CLOUDLET_LENGTH_MIN"+","+"CLOUDLET_LENGTH_MAX"+","+"CLOUDLET_PES_NB"+","+"LAST_CLOUDLET_SEND"
						+","+"VM_PER_HOST"+","+"VM_PER_DC"+","+"DC_PER_REGION"+","+"REGION_PER_CLOUD"
						+","+"VM_PES_NB"+","+"VM_MIPS"+","+"VM_RAM"+","+"VM_BW"+","+"VM_SIZE"+","+"VM_DISK_SIZE"
						+","+"HOST_RAM"+","+"HOST_HDD"+","+"PER_INTER_REG_BW"+","+"PER_INTRA_REGION_BW"+","+"PER_INTRA_DATACENTER_BW"
						+","+"PER_INTER_REG_DELAY"+","+"PER_INTRA_REGION_DELAY"+","+"PER_INTRA_DATACENTER_DELAY"+","+"RESP_TIME_SLO"
						+","+"EXEC_COST"+","+"PER_INTER_REG_BW_COST"+","+"PER_INTRA_REGION_BW_COST"
						+","+"PER_INTRA_DATACENTER_BW_COST"+","+"PER_MO_STORAGE_COST"+","+"PER_BREACH_PENALTY_COST"+","+"REVENUE_PER_CLOUDLET"
						+"\n");
				file.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		// Values go out in input-file order after the file name, with a newline only after the
		// last one.
		for(int i=0;i<valuesVariable.length;i++) {
			if(i==(valuesVariable.length-1)) {
				varValues += valuesVariable[i]+"\n";
			}else {
				varValues += valuesVariable[i]+",";
			}
		}

	    FileWriter file;
		try {
			file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private static DatacenterNetEC createDatacenter(String name, int run){

		// Here are the steps needed to create the datacenter:
		List<Host> hostList = new ArrayList<Host>();

		List<Vm> tempVmList = new ArrayList<Vm>();

		// The VM list is copied into a List<Vm> for sendVms.
		for(VmForBoruEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}
		
		// 1. We need to create a list to store one or more Machines
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		// Database host with 32 PEs
		List<Pe> peDB = new ArrayList<Pe>();
		for (int i = 0; i < 32 ; i++){
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0,new RamProvisionerSimple(HOST_DB_RAM),new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,peDB,new VmSchedulerTimeShared(peDB)));
		
		// Computation hosts, one PE per hosted VM
		for(int i=1;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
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

		// 2. Create a DatacenterCharacteristics object that stores the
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

		// 3. Finally, we need to create the datacenter object.
		DatacenterBoruNetEC datacenter = null;
		try {
			datacenter = new DatacenterBoruNetEC(name + run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0.0, VM_PER_HOST
					, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC,true,result_file+"_"+run+".csv");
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
			// On failure this returns null, and simulation then stops at broker.getId() and goes
			// to its catch.
			return null;
		}
		return broker;
	}

	// 	Crée des Fichiers automatiquement
	// 	NB_FILE crée avec une taille aléatoire entre FILE_SIZE_MIN et FILE_SIZE_MAX
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		int file_size;
	
		File file;
		
		for(int i=0;i<NB_FILE;i++){
			// Random.nextInt needs a positive bound, so FILE_SIZE_MAX must exceed FILE_SIZE_MIN.
			// Sizes fall in [MIN, MAX), with MAX itself never drawn.
			file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size +=FILE_SIZE_MIN;
			
			try {
				//Fichier vide de N'importe quelle taille
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i ,26),file_size);
			} catch (ParameterException e) {
				// A file that could not be built is still added as null, which keeps list
				// positions aligned with i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}
	
	/*
	 * VMs with adapted configurations for each tier
	 * Tier 1 : Central Database
	 * Tier 2 : Datacenter Databases
	 * Tier 3 : Computation nodes
	 */	
	private static List<VmForBoruEC> createVms(int bokerId, List<File> fileList) {
		VmForBoruEC vm;
		ArrayList<VmForBoruEC> listofVm = new ArrayList<>();
		int id = 0;
		int mips;
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		 
		int hierName;
		
		//Database nodes : the central one, then one per region
		for(int i=1;i<REGION_PER_CLOUD+2;i++) {
			// The VM position is packed as 10000*region + 1000*datacenter + node. Database VMs
			// always use datacenter digit 1 and node 1, so the central database is 11001 and the
			// database of the first region is 21001.
			hierName= (10000*i)+1000+1;

			Storage stor = null;
			//CENTRAL_DB
			if(i==1) {
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForBoruEC(id, bokerId, 
						CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM,
						CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE,
						stor, vmm,
						hierName,
						new CloudletSchedulerTimeSharedNewEst());

				for(File file : fileList) {
					vm.addFile(file);
				}
				// Only the central database starts with every file. The regional databases start
				// empty.
				listofVm.add(vm); //Ok mais uniquement pour réPlication sur des DB dans le datacenter
			}else{
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForBoruEC(id, bokerId, 
						DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM,
						DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE,
						stor, vmm,
						hierName,
						new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm); 
			}
			id++;
		}

		//Node of computation
		for(int reg=2;reg<REGION_PER_CLOUD+2;reg++) {
			for(int dc=2;dc<DC_PER_REGION+2;dc++) {
				for(int node=1;node<VM_PER_DC+1;node++) {
					mips=VM_MIPS;
					// Regions and datacenters both start at 2, so datacenter digit 1 is left to
					// the database VMs. For example, reg=3, dc=2, node=5 gives 32005.
					hierName= (10000*reg)+(1000*dc)+node;

					//VM configuration ... for now it is the same for all tier.
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					
					vm = new VmForBoruEC(id, bokerId,
							mips, pesNumber, ram,
							bw, size,
							stor, vmm,
							hierName,
							new CloudletSchedulerTimeSharedNewEst());
					
					listofVm.add(vm);
					id++;
				}
			}
		}

		return listofVm;
	}	
	
	// Each cloudlet requires one randomly chosen file
	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList){
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		int pes_number;										//number of cpus
		long length;
		File fileChosen;
		
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		//Cloudlet vide (une requête)
		for(int i=0;i<NB_CLOUDLET+LAST_CLOUDLET_SEND;i++){
			// As with file sizes, CLOUDLET_LENGTH_MAX must exceed CLOUDLET_LENGTH_MIN. Lengths
			// fall in [MIN, MAX).
			length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			pes_number=CLOUDLET_PES_NB;
			
			// NB_FILE must be positive and no larger than the file list. The cloudlet's input size
			// is taken from the chosen file, so a null entry from createFile makes getSize throw.
			fileChosen = fileList.get(rng.nextInt(NB_FILE));
			
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);

			// Skip the database VMs
			cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD+1);
			cloudletList.add(cloudlet);
		}
		return cloudletList;
	}

	

	/*
	 * Configure Topology to ensure delay based on the nature of bw transfer (Inter DC, Intra cloud / DC / Region) 
	 */
	private static void createNetworkTopology () {
		// Every ordered pair of VMs gets a link, including a VM with itself, so n VMs give n*n
		// links.
		for(int i=0;i<vmlist.size();i++) {
			System.out.print(i+"-");

			//Récupérer machine 
			VmForBoruEC srcVm = vmlist.get(i);
			for(int j=0;j<vmlist.size();j++) {

				VmForBoruEC dstVm = vmlist.get(j);
				
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;
				
				if(srcRegion==dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					
					// The datacenter test sits inside the region test because datacenter numbers
					// repeat in every region. Equal datacenter numbers alone do not mean the same
					// datacenter.
					if(srcDc==dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				
				
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}
	
	
	public static void writeDatacenterStats(DatacenterNetEC datacenter){
		java.io.FileWriter file;

		// The decimal separator is forced to '.' whatever the default locale, so a comma decimal
		// can never split a CSV field.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// At most four decimals are printed and integers have none, for example 12.345678 prints
		// as 12.3457.
		DecimalFormat dft=new DecimalFormat("####.####",ds);

		//Récupérére les données directement depuis l'objet Datacenter
		String data = datacenter.getName()+","+
				dft.format(datacenter.getEnergyConsum())+","+
				dft.format(datacenter.getTotalCpuEnergy())+","+
				dft.format(datacenter.getTotalRamEnergy())+","+
				dft.format(datacenter.getTotalNicEnergy())+","+
				dft.format(datacenter.getTotalHddEnergy())+","+ 				
 				dft.format(datacenter.getReplicationEventCounter())+","+ 				
 				dft.format(datacenter.getNumberOfSLABreach())+","+ 				
 				dft.format(datacenter.getInterRegionTransfer())+","+ 				
 				dft.format(datacenter.getIntraRegionTransfer())+","+ 				
 				dft.format(datacenter.getIntraDatacenterTransfer())+","+ 				
 				dft.format(datacenter.getInterRegionBwCostTotal())+","+ 				
 				dft.format(datacenter.getIntraRegionBwCostTotal())+","+ 				
 				dft.format(datacenter.getIntraDatacenterBwCostTotal())+","+ 
 				dft.format(datacenter.getBwCostTotal())+","+
 				dft.format(datacenter.getStorageCostTotal())+","+ 				
 				dft.format(datacenter.getExecutionCostTotal())+","+ 	
 				dft.format(datacenter.getPenaltyCostTotal())+","+ 	
 				dft.format(datacenter.getRevenue())+"\n";
		try {
			// This opens in append mode, so each of the 25 runs adds one row under the header
			// written by initGlobalResultFile.
			file= new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
