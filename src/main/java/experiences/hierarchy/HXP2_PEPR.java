package experiences.hierarchy;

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

public class HXP2_PEPR {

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
	
	
	//list des machine virtuel
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet>cloudletlist;
	
	//Variable de gestion de fichier
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file; //Chemin vers le fichier avec les variables
	private static String result_path_directory; // chemin du dossier de sortie
	private static String result_file; // chemin des fichiers de sortie individuels
	private static String global_result_file; // chemin pour les résultats globaux
	
	//strategie a executer
	private static String strategyName = "Hierachy_PEPR";
	
// CONSTANTE ----------------------------------------------------------------------------------------------
	
					// Database
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1024*1024;
	private static long HOST_DB_HDD = 1024*1024*1024;
	
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 512*1024;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 128*1024;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	//Parametre de simulation
///////////////////////////   main ///////////////////////////

	public static void main(String[] args) {
		// Values are consumed strictly in file line order, so the lines of the input CSV must
		// follow exactly this sequence of assignments.
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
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
		// VM_COUNT counts compute VMs only, e.g. 2 VMs per DC, 3 DCs per region and 4 regions give
		// 24; the REGION_PER_CLOUD database VMs come on top of it.
		VM_COUNT = getVmCount();
		// Revenue is fixed before any run, e.g. 0.5 per cloudlet times 1000 cloudlets gives 500.
		REVENUE = getRevenue();
	
		System.out.println("Starting Exemple File Management");

		//----------Gestion de fichier
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Gestion du fichier global de la strategie, contenant le nom, les variables et le chemin des résultats
		result_file = global_result_file.replaceAll("Global_Result_", "Result_"); // on transforme le fichier global de la strategie en fichier de résultat local de l'iterration

		// One line is appended to the version file per launch, not per run, so all 25 runs share
		// the same variables line.
		updateVersionResultFile(result_file,valuesVariable);

		// 25 independent runs, each writing its own "_<run>.csv" file and one line to the global
		// result file.
		for (i=0; i<25; i++){
			simulation(i);
		}
	}

	/**
	 * Any exception is caught here, so a failed run is logged and the loop moves on to the next
	 * run.
	 */
	private static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
			// CloudSim must be initialised before any broker or datacenter entity is created,
			// since they register with it.
			CloudSim.init(num_user, calendar, trace_flag);
			
			
			DatacenterBroker broker = createBroker("Final_Broker"); // Broker par default
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
			
			filelist = createFile();
			// VMs and cloudlets need the broker id, so the broker is created first.
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);
			
			// Created after the VM list because the datacenter copies vmlist and receives the
			// database VM ids from it.
			DatacenterEC datacenter = createDatacenter("DC_",i);
			
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			// creation du graphe du reseau
			if (i==0) {
				// Links are added only in the first run; later runs rebuild vmlist with the same
				// ids in the same order.
				createNetworkTopology();
			}
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			// Ecriture des resultats
			writeDatacenterStats(datacenter);
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	////////////////////////// Fonction d'initialisation ///////////////////////////////
	
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}
	/**
	 * Product of the three hierarchy levels, e.g. 2 * 3 * 4 = 24.
	 */
	private static int getVmCount(){
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}
	
	////////////////////////// Fonction gestion de fichier ///////////////////////////////
	
	// récuperation des valeurs du fichier des variables
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){	
		// The method arguments only appear in the error messages; the path itself comes from the
		// static fields, e.g. ".../input/Var_XP_2.csv".
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		System.out.println(original_variable_path_file);
		int i=0;
		
		String sCurrentLine;
		// Sized for the 34 values main reads; each line must have its value in the second comma
		// separated column.
		String[] varValues = new String[34];
		try {			
			FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// A line without a comma throws ArrayIndexOutOfBoundsException, which neither
				// catch block handles.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			} 
			original_buffered_reader.close();
			return varValues;	
		}catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
		// If the file cannot be read, unread entries stay null and parsing in main then throws.
		return varValues;	
	}
	
	// initialisation du fichier global de resultat de la simulation
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy,String new_original_file_name){ 
		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		int index_result;
		String resultDir;
		String dirName;
		
		// creation de l'arborescence si l'arborescence n'existe pas
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}
		else{ // si elle existe, on liste les dossiers correspondant a la variable du fichier pour obtenir le nb de fichier existant
			// The starting index is the number of entries already in the strategy folder,
			// including version_XP.csv.
			index_result = ResultPath.list().length;
		}
		// substring(4) drops the first four characters, e.g. "Var_XP_2" becomes "XP_2", giving
		// "Resultat_Hierachy_PEPR_XP_2_N3/".
		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		// The index is raised until the folder name is unused, so earlier results are never
		// overwritten.
		while (ResultPath.exists()){ // verification de l'existence du prochain dossier si existant alors on incrémente jusqu'à trouver un fichier inexistant
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs(); // création du dossier contenant tout les résultats
	   
		String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N"+ index_result; // création de la variable avec le chemin du nouveau répertoire
		try {
			FileWriter file = new FileWriter(result+".csv"); // creation du fichier csv et du document
			// Column order must match the field order written by writeDatacenterStats.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n"); // ajout du header
			file.close(); // fermeture du buffer
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	//  Methode d'écriture des variables utilisée pour la simulation dans un fichier répertoriant toutes les versions
	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable) {
		String[] path_level = result_filepath.split("/");
		// Only the last path segment is kept, e.g. "Result_Hierachy_PEPR_XP_2_N3".
		String filename = path_level[path_level.length-1];
		
		String varValues = filename+",";
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the file does not exist yet; later launches only append.
		if (!versionResultFile.exists()) {
			try {
				FileWriter file = new FileWriter(versionFile); // creation du fichier csv et du document
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n"); // ajout du header
				file.close(); // fermeture du buffer
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i=0;i<valuesVariable.length;i++) {
			if (i == valuesVariable.length-1)
				varValues = varValues + valuesVariable[i] + "\n";
			else
				varValues = varValues + valuesVariable[i] + ",";
		}
		try {
			// Opened in append mode so each launch adds one row.
			FileWriter file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//////////////////////// METHODE D'INSTANCIATION ////////////////////////////
		
	/**
	   * creation de Datacenter
	   */
	  private static DatacenterEC createDatacenter(String name, int run){
	  
		// Here are the steps needed to create a Datacenter:
		// We need to create a list to store
		// our machine
		ArrayList<Host> hostList = new ArrayList<Host>();
		
		// Copy typed as List<Vm> for sendVms, which takes plain Vm instances.
		List<Vm> tempVmList = new ArrayList<Vm>();
		for (VmForHierarchyEC tpVm: vmlist){
			tempVmList.add(tpVm);
		}
		
		//Parametre des hosts de calcul
		
		int mips = VM_MIPS; 
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW*VM_PER_HOST;
        //**********************************   Creation Database ******************************//
        //Ici on met les bases dans un host dedie
		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 is reserved for the database VMs: 32 PEs of 64000 MIPS each.
		for(int i=0;i<32;i++) {
			peDB.add(new Pe(i,new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW), HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));
        
        //**********************************   Creations des Hosts   ******************************//
        for (int i=1;i<Math.ceil((double) VM_COUNT/VM_PER_HOST)+1; i++){
       
	        // Here is the list of the PEs
	        List<Pe> peList = new ArrayList<Pe>();
	        // Creation des PEs
	        
	        for (int j=0; j<VM_PER_HOST; j++){
	        	// Each compute host has VM_PER_HOST PEs, each with the MIPS of one VM,
	        	// e.g. 4 VMs of 1000 MIPS give 4 PEs of 1000.
	        	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
	        }
	        
			// creating the host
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
		
		
		// 2. Finally we need to create a datacenter characteristics object: (cha)
		// This object will store the many properties of a datacenter
		// such as its operating system, policies for
		// time/space sharing, and the cost of using processing,
		// memory, storage, etc.
		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource is located
		// the cost of using processing in this resource
		double cost = 3.0;
		double costPerMem = 0.05; // the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this
		// resource
		double costPerBw = 0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
			arch,
			os,
			vmm,
			hostList,
			time_zone,
			cost,
			costPerMem,
			costPerStorage,
			costPerBw
		);

		// 3. Creation du Datacenter DR
		DatacenterPEPRHierarchyEC datacenter = null;
			try {
				// The datacenter name carries the run index, e.g. "DC_3", and its per-run output
				// file is result_file + "_3.csv".
				datacenter = new DatacenterPEPRHierarchyEC(
					name+run,
					characteristics,
					new VmAllocationPolicySimpleHierarchyEC(hostList),
					0.0,
					VM_PER_HOST,
					DC_PER_REGION,
					VM_PER_DC,
					true,
					result_file+"_"+run+".csv"
				);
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
				throw new RuntimeException(e);
			}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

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
	   * Creation files associer aux Cloudlet
	   */
	private static List<File> createFile(){
		List<File> fileList =  new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		for (int i=0; i<NB_FILE; i++){
			// nextInt needs FILE_SIZE_MAX > FILE_SIZE_MIN; sizes fall in [FILE_SIZE_MIN,
			// FILE_SIZE_MAX).
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file = null;
			try {
				// Names are "rel" plus a letter and a number, e.g. i = 27 gives "relB1"; from
				// i = 260 the number has two digits.
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A rejected file is still added as null so list indices keep matching i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
			
		}
		return fileList;
	}
	/**
	   * creation de machine virtuelle
	   */
	  private static List<VmForHierarchyEC> createVms(int bokerId,List<File>fileList){
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();
		int id = 0;
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW; // megabit/s
		int pesNumber = VM_PES_NB;
		String vmm = "Xen"; 
		// une VM base de donnees par region : la premiere est la base centrale
		for (int i=1;i<REGION_PER_CLOUD+1; i++){
			Storage stor ;
			int hierName = i*10000+1001;
			if (i == 1) {
				stor = null;
				try {
					// The database VM disk is 1024 smaller than the VM size (66978816 - 66977792),
					// as for datacenter database VMs (4187136 - 4186112).
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e1) {
					e1.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(
					id,
					bokerId,
					CENTRAL_DB_VM_MIPS, 
					CENTRAL_DB_VM_PES_NB,
					CENTRAL_DB_VM_RAM, 
					CENTRAL_DB_VM_BW, 
					CENTRAL_DB_VM_SIZE, 
					stor, 
					vmm,
					hierName,
					new CloudletSchedulerTimeSharedNewEst()
				);
				// ici on ajoute tous les fichiers a la Vm centrale
				for (File file : fileList){
					// Only the central database VM starts with every file.
					vm.addFile(file);
				}
				listofVm.add(vm);
			}else {
				stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e1) {
					e1.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id,
						bokerId,
						DATACENTER_DB_VM_MIPS, 
						DATACENTER_DB_VM_PES_NB,
						DATACENTER_DB_VM_RAM, 
						DATACENTER_DB_VM_BW, 
						DATACENTER_DB_VM_SIZE, 
						stor, 
						vmm,
						hierName,
						new CloudletSchedulerTimeSharedNewEst()
					);
				listofVm.add(vm);
			}

			id++;
		}
		// Compute VMs follow with ids starting at REGION_PER_CLOUD; regions and DCs are numbered
		// from 2.
		for (int reg=2;reg<REGION_PER_CLOUD+2; reg++){
			for (int dc=2;dc<DC_PER_REGION+2; dc++){
				for (int node=1; node<VM_PER_DC+1; node++){
					int mips = VM_MIPS;
					// hierName packs region, DC and node in decimal, e.g. region 2, DC 3, node 5
					// gives 23005; this holds while node < 1000 and dc < 10.
					int hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e1) {
						e1.printStackTrace();
					}	
					VmForHierarchyEC vm = new VmForHierarchyEC(
							id,
							bokerId,
							mips, 
							pesNumber,
							ram, 
							bw, 
							size, 
							stor, 
							vmm,
							hierName,
							new CloudletSchedulerTimeSharedNewEst()
						);
					listofVm.add(vm);
					id++;	
				}		
			}
		}
		return listofVm;
	}

	/**
	   * Creation de cloudet
	   */
	private static List<Cloudlet> createCloudlets(int brokerId,List<File>fileList) {
		List<Cloudlet> cloudletList =  new ArrayList<Cloudlet>();
		Random rng = new Random();
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;
		// LAST_CLOUDLET_SEND extra cloudlets are created on top of NB_CLOUDLET.
		for (int i=0; i<NB_CLOUDLET+LAST_CLOUDLET_SEND; i++){
			// Requires CLOUDLET_LENGTH_MAX > CLOUDLET_LENGTH_MIN; lengths fall in [MIN, MAX).
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			
			// Requires NB_FILE >= 1; the chosen file's size becomes the cloudlet input size.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			
			
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// les premieres VM sont les bases de donnees
			cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD);
			cloudletList.add(cloudlet);
		
		}
		return cloudletList;
	}
	
	// Formation de la topologie du reseau pour hierarchiquement differencier les differents liens.
	// graphe complet de VM avec 3 niveaux de vitesse de transfert (1 pour intra DC, 1 pour intra region et 1 pour inter region)
	private static void createNetworkTopology() {	
		// Visits all entries of vmlist in both directions, so each ordered pair
		// gets its own link.
		for (int i=0; i<vmlist.size();i++){
			VmForHierarchyEC srcVm = vmlist.get(i); 
			for (int j=0;j<vmlist.size();j++){
				VmForHierarchyEC dstVm = vmlist.get(j);
					int srcRegion = srcVm.getRegion();
					int srcDc = srcVm.getSubRegion();
					int dstRegion = dstVm.getRegion();
					int dstDc = dstVm.getSubRegion();
					
					double delay = PER_INTER_REG_DELAY;
					double bw = PER_INTER_REG_BW;
					
					// Intra-DC values override intra-region ones, which override the inter-region
					// default.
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

	public static void writeDatacenterStats(DatacenterEC datacenter) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    // The decimal separator is forced to '.' so a locale using ',' cannot add extra CSV
	    // columns; at most four decimals are kept.
	    ds.setDecimalSeparator('.');
	    DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data=datacenter.getName()
						+","+dft.format(datacenter.getEnergyConsum())
						+","+dft.format(datacenter.getTotalCpuEnergy())
						+","+dft.format(datacenter.getTotalRamEnergy())
						+","+dft.format(datacenter.getTotalNicEnergy())
						+","+dft.format(datacenter.getTotalHddEnergy())
						+","+dft.format(datacenter.getReplicationEventCounter())
						+","+dft.format(datacenter.getNumberOfSLABreach())
						+","+dft.format(datacenter.getInterRegionTransfer())
						+","+dft.format(datacenter.getIntraRegionTransfer())
						+","+dft.format(datacenter.getIntraDatacenterTransfer())
						+","+dft.format(datacenter.getInterRegionBwCostTotal())
						+","+dft.format(datacenter.getIntraRegionBwCostTotal())
						+","+dft.format(datacenter.getIntraDatacenterBwCostTotal())
						+","+dft.format(datacenter.getBwCostTotal())
						+","+dft.format(datacenter.getStorageCostTotal())
						+","+dft.format(datacenter.getExecutionCostTotal())
						+","+dft.format(datacenter.getPenaltyCostTotal())
						+","+dft.format(datacenter.getRevenue())+"\n";
		
		try {
			// Append mode: each run adds one row under the header written by initGlobalResultFile.
			FileWriter file = new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
