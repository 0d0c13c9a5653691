package zennevo;

import ValtaTro.DatacenterE2ARSCorrWDPS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

public class NRAC_E2ARSWDPS_XP2 extends Experience2_Factory{
	
	//Création de l'expérience avec comme stratégie de placement E2ARS/workload & dynamic-power_state
	public NRAC_E2ARSWDPS_XP2(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	};

	/**
	 * The order of these files sets the profile ids: the file at position k is stored under key k
	 * in ENERGY_PROFILS or PRICE_PROFILS.
	 */
	public static String[] energy_profils_files = new String[]{"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = new String[]{"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * These maps are static, so they survive across runs; the profile loaders and createVmProfile
	 * overwrite entries by key rather than clearing them.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[]globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[]coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[]coeffGrObjFun = new double[6];
	
	public static void main(String[] args)  {

		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "E2ARSWDPS_XP2");
		
		int i=0;
		
		/******CHARGEMENT DES PARAMETRES SYS ET CREATION FICHIER RESULTATS***********************/
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false only reads the parameters and leaves the file unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		/******** Gestion du fichier en sortie du programme********/
		System.out.println("Starting Example File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		// Each run calls CloudSim.init again and writes its own result file, with the run index as
		// suffix.
		for(i=0;i<5;i++){	//5 runs of the same simulation
		simulation(i);
		}
	}
	
	public static void simulation(int i){
		/************* Start  ********************************/
		try 
		{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			// Configure the distributions
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
	
			//region allocation for each VM
			createVmProfile();
			// The network topology is built once, on the first run, and reused by the later runs.
			if(i==0)
				{createNetworkTopology();}

			// Fifth step: Create the datacenter
			DatacenterSLO datacenter = createDatacenter(strategyName,i);
			// Add future workloads
			addingFutureCloudlets(clBroker, broker,datacenter);

			// Thirteenth step: Starts the simulation
			CloudSim.startSimulation();

			// Last step: Print results when simulation is over
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);

			// References are dropped and a GC is requested so the previous run's datacenter can be
			// reclaimed before the next run starts.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();

		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){
		
	}
	
	@SuppressWarnings("resource")
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){ 
		String [] sVariables;
		// The path is built from the inherited root_path_directory; the two parameters only appear
		// in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId=0;
		try {
			for( String file :energy_profils_files ) {
				int valueIndex=0;
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine; 
			// An energy profile file may hold at most 25 lines. A 26th line throws
			// ArrayIndexOutOfBoundsException, and slots past the last line stay null.
			Double energyValues[] = new Double[25];
			while((sCurrentLine=original_buffered_reader.readLine())!=null){	//Obligation de passer par sCurrentLine, sinon lecture unique de ligne
				sVariables=sCurrentLine.split(",");		//Séparation Nom//valeur
				// Every line must contain a comma; the value is the second field and the first is
				// ignored.
				String varValues=sVariables[1];
				energyValues[valueIndex] = Double.parseDouble(varValues);
				valueIndex++;
			}
			original_buffered_reader.close();
			ENERGY_PROFILS.put(profilId, energyValues);
			profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("resource")
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){ 
		String [] sVariables;
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId=0;
		try {
			for( String file :price_profils_files ) {
				int valueIndex=0;
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine; 
			// A price profile file may hold at most 6 lines; slots past the last line stay null.
			Double priceValues[] = new Double[6];
			while((sCurrentLine=original_buffered_reader.readLine())!=null){	//Obligation de passer par sCurrentLine, sinon lecture unique de ligne
				sVariables=sCurrentLine.split(",");		//Séparation Nom//valeur
				String varValues=sVariables[1];
				priceValues[valueIndex] = Double.parseDouble(varValues);
				valueIndex++;
			}
			original_buffered_reader.close();
			PRICE_PROFILS.put(profilId, priceValues);
			profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/*Assigns each VM a profile chosen from its region*/
	public static void createVmProfile(){
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// Each VM's profile index is its region taken modulo the number of price profile
			// files, so it is always in 0..4 even for a negative region. For example, region 7
			// gives profile 2 and region -1 gives profile 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	 }
	
	//Cette méthode gère la création des fichiers
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// Creates a Files Vector
		// Les files seront de taille faible, moyenne ou forte
		//la taille moyenne vaut la moyenne entre les tailles max et min
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int FILE_SIZE_MEDIUM = Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f);
		int sizeFileList[] = {FILE_SIZE_MIN, FILE_SIZE_MEDIUM, FILE_SIZE_MAX};
		int file_size;	//prend alternativement minSize, mediumSize et maxSize
		org.cloudbus.cloudsim.File file = null;
		
		for(int i = 0; i<NB_FILE; i++) {
			// File sizes cycle min, medium, max by index: i=0 is min, 1 is medium, 2 is max, 3 is
			// min again.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// The name is a letter from i%26 and a digit from i/26. For example, i=27 gives
				// "relB1"; from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				// On a ParameterException a null entry is still added, so the list always has
				// NB_FILE elements.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}
	
	public static DatacenterSLO createDatacenter(String name, int run) {

		// Here are the steps needed to create the datacenter:
		// 1. We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		// create a list to store these PEs before creating
		// a Machine.

		// Variable values:
		int mips = VM_MIPS;
		int ram = HOST_RAM; 										// host memory (MB)
		long storage = HOST_HDD; 										// host storage
		int bw = VM_BW*VM_PER_HOST; 												// en Mbit/s
		
		int hostId=0;
		// There is one PE per VM slot on each host, and each PE gets the MIPS of one VM,
		// VM_MIPS.
		for(hostId=0;hostId<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);hostId++){
			// 3. Create PEs and add these into a list.
			// need to store Pe id and MIPS Rating
			List<Pe> peList = new ArrayList<Pe>();
			int peId = 0;
			for(peId = 0; peId<VM_PER_HOST;peId++)
				peList.add(new Pe(peId, new PeProvisionerSimple(mips)));
			
			// 4. Create Host with its id and list of PEs and add them to the list
			hostList.add(
					new Host(	
							hostId,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,new VmSchedulerTimeShared(peList))); // This is our machine
		}
		
		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
			
		String arch = "x86"; 		// system architecture
		String os = "Linux"; 		// operating system
		String vmm = "Xen";			// hypervisor		
		double time_zone = 10.0; 	// time zone this resource located
		double cost = 3.0; 			// the cost of using processing in this resource
		double costPerMem = 0.05;	// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;		// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPS datacenter = null;
		try {
				datacenter = new DatacenterE2ARSCorrWDPS(
				name+run,
				characteristics,
				new VmAllocationPolicySimple(hostList),
				0.0,
				VM_PER_HOST,
				true,
				result_file+"_"+run+".csv");
			
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				datacenter.setExecutionCost(EXEC_COST);
				datacenter.setRevenue(REVENUE);
				datacenter.sendVms(vmlist);
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				// The same vmProfile map is sent for energy and for price, so a VM always gets the
				// energy profile and the price profile with the same index.
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				datacenter.setTempParamModif(globalParam);
				datacenter.setPropECpower((float) 0.5);
				datacenter.setFFNoBnProp((float) 0.0625);

				// Strategy running time calculation
				double beginTime = System.currentTimeMillis();
				datacenter.dataReplicationHS(vmlist, filelist);
				writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * Reads the GA parameters from the parameter file and, if modify is set,
	 * rewrites the file with the first value lowered and the second raised by 0.05
	 */
	@SuppressWarnings("resource")
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue= sCurrentLine == null ? new String[0] : sCurrentLine.split(",");		//Séparation alpha//beta
			for(int i =0;i<paramValue.length;i++){
				// The first line of the file must hold at most 2 comma-separated values, since
				// globalParam has length 2.
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// With modify set, the file is overwritten, not appended, with the first value lowered and
		// the second raised. For example, 0.5,0.5 becomes 0.45,0.55. The values in globalParam for
		// this run stay as read.
		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the objective function coefficients from the GA and GR coefficient files
	 */
	@SuppressWarnings("resource")
	private static void getcoeffObjFun() throws FileNotFoundException{
		
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue=sCurrentLine.split(",");		//Séparation coeff
			// Each coefficient file's first line must hold at most 6 values, since both arrays
			// have length 6.
			for(int i =0;i<paramValue.length;i++)
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
				
			// The GR file is read only if the GA file was read without error. A missing GR file is
			// reported under its own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue=sCurrentLine.split(",");		//Séparation coeff
			for(int i =0;i<paramValue.length;i++)
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
		
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The separator is forced to a dot so the CSV value does not depend on the default locale.
		ds.setDecimalSeparator('.'); //Le séparateur est un . et non une virgule
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		String data = dft.format(time)+"\n";
		try {
			// Opened in append mode, so each run adds one line to the strategy time file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
