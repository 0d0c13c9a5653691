package quametia;

import LanleTra.DatacenterEOBoru;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleBoruEC;
import setup.VmForBoruEC;

public class SA_NRAC_Boru_XP5 extends Experience2_FactoryBoru {

	public SA_NRAC_Boru_XP5(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1048576 * 1024;

	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;

	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 512*1024;
	private static int CENTRAL_DB_VM_SIZE = 130818 * 512;
	private static int CENTRAL_DB_VM_DISK_SIZE = 130816 * 512;

	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 128*1024;
	private static int DATACENTER_DB_VM_SIZE = 8178 * 512;
	private static int DATACENTER_DB_VM_DISK_SIZE = 8176 * 512;

	
	//The list of different profiles of the Energy Consumption
	public static String energy_profils_files[] = {"power_profil_1.csv",
										   "power_profil_2.csv",
										   "power_profil_3.csv",
										   "power_profil_4.csv",
										   "power_profil_5.csv"};
	//The list of different profiles of the Energy Consumption Costs
	public static String price_profils_files[] = {"price_profil_1.csv",
			 							  "price_profil_2.csv",
			 							  "price_profil_3.csv",
			 							  "price_profil_4.csv",
			 							  "price_profil_5.csv"};
	//An HashMap that will store, for each Vm id, the used profil for energy consumption
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	//An HashMap that will store all the different energy profils
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	//An HashMap that will store all the different price profils (for the energy consumption costs)
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	//The global parameter file
	public static String tempParamGaFile = "optiParam/param.csv";
	//The values read from the global parameter file
	public static double[] globalParam = new double[2];
	
	//The coeff obj fun file
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];


	
	public static void main(String[] args) {
	
		new ExperimentTemplate(System.getProperty("user.dir") +"/experience/",
				"Var_XP_5","Boru_XP5");

		int i = 0;
		String valuesVariable[] = getOriginalVariables(root_path_directory,original_file_name);
		//Get the current experimentSettings and save them in the different parameters
		experimentSetup(valuesVariable);

		//Get the different profils
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// Passing false only reads the parameters and leaves the file unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} 
		
		System.out.println("Starting Exemple File Management");


		global_result_file = initGlobalResultFile(root_path_directory,strategyName,
				original_file_name);


		// The per-run result file shares the global file's name, with the prefix swapped.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		//Update the parameters for the result_file
		updateVersionResultFile(result_file, valuesVariable);

		// Five independent runs are made. Each one re-initialises CloudSim and writes to its own
		// result file, suffixed with the run number.
		for (i = 0; i < 5; i++) {
			simulation(i);
		}

	}
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities. 
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// This must run after the broker and VMs are created, because it reads vmlistBoru, and
			// before createDatacenter, which sends vmProfile.
			createVmProfile();
			
			// The network topology is built only on the first run and is reused by the later ones.
			if (i == 0) {
				createNetworkTopology();
			}
				
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			// Cloudlets are registered after the datacenter exists and before the simulation
			// starts.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();


			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();


			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root directory. The parameters are only used in the
		// error messages.
		original_profils_path_file = root_path_directory +"input/power_profils/";
		int profilId = 0;
		int valueIndex = 0;
		try {
			for (String file : energy_profils_files) {
				valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;
				// The array holds 25 entries. A file with more lines throws ArrayIndexOutOfBounds,
				// and a file with fewer leaves trailing nulls.
				Double[] energyValues = new Double[25];
				while((sCurrentLine = original_buffered_reader.readLine()) != null)
				{						
					//The format is index,value
					String varValues = sCurrentLine.split(",")[1];

					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex += 1;
				}
				original_buffered_reader.close();
				// The profile id is the position of the file in energy_profils_files, which is
				// what createVmProfile's modulo relies on.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId += 1;
			}
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+ new_original_file_name + "\n"
					+"Placed normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
					+"Placed in: " + new_root_path_directory);

			e.printStackTrace();
		}
	}
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory +"input/price_profils/";
		int profilId = 0;
		int valueIndex = 0;
		try {
			for (String file : price_profils_files) {
				valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;
				// Price profiles hold 6 values. Any extra line in the file overflows the array.
				Double[] priceValues = new Double[6];
				while((sCurrentLine = original_buffered_reader.readLine()) != null)
				{						
					//The format is index,value
					String varValues = sCurrentLine.split(",")[1];

					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex += 1;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId += 1;
			}
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+ new_original_file_name + "\n"
					+"Placed normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
					+"Placed in: " + new_root_path_directory);

			e.printStackTrace();
		}
	}
	//FOR EXPERIENCE 5
	protected static List<VmForBoruEC> createVmsBoru(int bokerId,List<org.cloudbus.cloudsim.File> fileList) {
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		int id = 0;
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		//One DB VM for the central cloud, then one per region
		for(int i = 1;i < REGION_PER_CLOUD+2;i++){
			// DB VMs are named region*10000 + 1001, so the central DB VM (i = 1) is 11001 and the
			// DB VM of region 2 is 21001. The 1001 part matches the name of the first VM of a
			// datacenter numbered 1.
			int hierName = i*10000+1001;
			if(i == 1){ //DB VM for the Central Cloud
				Storage stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id,bokerId,CENTRAL_DB_VM_MIPS,CENTRAL_DB_VM_PES_NB,
						CENTRAL_DB_VM_RAM,CENTRAL_DB_VM_BW,CENTRAL_DB_VM_SIZE, stor, vmm,hierName, new CloudletSchedulerTimeSharedNewEst());
				// Only the central DB VM is given every file of the list. Regional DB VMs start
				// with none.
				for(org.cloudbus.cloudsim.File file : fileList){
					vm.addFile(file);
				}
				//On ajoute la VM à listOfVm
				listofVm.add(vm);
			}
			else{
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id,bokerId,DATACENTER_DB_VM_MIPS,DATACENTER_DB_VM_PES_NB,
						DATACENTER_DB_VM_RAM,DATACENTER_DB_VM_BW,DATACENTER_DB_VM_SIZE, stor, vmm,hierName, new CloudletSchedulerTimeSharedNewEst());
				//On ajoute la VM à listOfVm
				listofVm.add(vm);
			}
			id += 1;
		}
		for(int reg = 2;reg < REGION_PER_CLOUD+2;reg++){
			for(int dc = 2;dc < DC_PER_REGION+2;dc++){
				for(int node = 1;node < VM_PER_DC+1;node++){
					int mips = VM_MIPS;
					// The name packs region, datacenter and VM into decimal digits, e.g. reg = 2,
					// dc = 3, node = 4 gives 23004. This only stays readable while node < 1000 and
					// dc < 10. Datacenters start at 2 here because the 1001 slot is taken by the
					// region's DB VM.
					int hierName = reg*10000;
					//Datacenter
					hierName += dc*1000;
					//VM
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id,bokerId,mips,pesNumber,ram,bw,size, stor, vmm,hierName, new CloudletSchedulerTimeSharedNewEst());
					//On ajoute la VM à listOfVm
					listofVm.add(vm);
					id += 1;
				}
			}
		}
		return listofVm;
	}
	public static void createVmProfile() {
		for (Vm vm : vmlistBoru) {
			int vmId = vm.getId();
			//price_profils_files.length est le nombre de profils existants
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	//Création de la liste de fichier
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The middle size is the rounded mean, e.g. min 10 and max 15 give 13.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for(int i = 0;i < NB_FILE;i++){
			// Sizes cycle through min, middle, max, so i = 4 gets the middle size.
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			//Model du nom des fichiers => relAX, où A est une lettre et X un chiffre
			org.cloudbus.cloudsim.File file = null;
			try {
				// The letter cycles with i % 26 and the digit is i / 26, so i = 27 gives "relB1".
				// File 260 gets "relA10". When File
				// creation fails, a null entry is still added so the indexes stay aligned.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26),file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	public static DatacenterEO createDatacenter(String name, int run){

		List<Host> hostList = new ArrayList<Host>();

		// Create a list to store VMs.
		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		for(Vm tpVm :vmlistBoru){
			tempVmList.add(tpVm);
			tempVmBoruList.add((VmForBoruEC) tpVm);
		}

		//we are not adding SAN devices by now

		int mips = VM_MIPS;
		int ram = HOST_RAM;// in MB
		long storage = HOST_HDD; // in MB
		int bw = VM_BW*VM_PER_HOST;
		
		
		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 is the dedicated DB host with 32 PEs, sized for the central DB VM's 16 PEs plus
		// regional DB VMs.
		for(int i = 0;i < 32;i++){
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0,new RamProvisionerSimple(HOST_DB_RAM),new BwProvisionerSimple(HOST_DB_BW),	//create Host with its id and list of PEs and add them to the list of machines
				HOST_DB_HDD,peDB,new VmSchedulerTimeShared(peDB)));
		// Worker hosts take ids from 1, since 0 belongs to the DB host.
		for(int i = 1;i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++){

			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0;j < VM_PER_HOST;j++){
				// need to store Pe id and MIPS Rating
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),	//create Host with its id and list of PEs and add them to the list of machines
					storage,peList,new VmSchedulerTimeShared(peList)));
		}

		// 3. Create a DatacenterCharacteristics object that stores the 
		// Characteristics of the data center later construction.

		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0; 
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0; 
		DatacenterCharacteristics characteristics; 
		characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList,
				time_zone, cost, costPerMem,costPerStorage, costPerBw);

		DatacenterEOBoru datacenter = null;
		try {
			boolean print = true;
			double schedulingInterval = 0.0;
			// The run number is appended to both the datacenter name and its output file, so runs
			// do not overwrite each other.
			datacenter = new DatacenterEOBoru(name + run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList),
					schedulingInterval,VM_PER_HOST,REGION_PER_CLOUD,DC_PER_REGION,
					VM_PER_DC,print, result_file + "_" + run + ".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// The files, the DB list and the VMs are sent before the profiles. The same vmProfile
			// map serves as both the energy and the price mapping.
			datacenter.sendFile(filelist);
			datacenter.sendDBId(tempVmBoruList);
			datacenter.sendVms(tempVmList);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;

	}
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory +"input/"+ tempParamGaFile;
		String[] paramValue;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read, and it must have at most 2 values to fit globalParam.
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile + "\n"
					+"Placed normally in: " + root_path_directory +"input/" + "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n"
					+"Placed in: " + root_path_directory +"input/");

			e.printStackTrace();
		}
		if(modify) {
			try {
				// With modify set, the file is overwritten so the next read shifts weight from the
				// first value to the second, e.g. 0.5,0.5 becomes 0.45,0.55.
				FileWriter paramModifier = new FileWriter(GaParamFile, false); //False as we don't append to the file, we replace the line
				paramModifier.append(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory +"input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory +"input/"+ tempCoeffGrFile;
		String currentFile = coeffGaFile;
		String[] paramValue;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read, and it may hold at most 6 values. The Gr file is only
			// read when the Ga file was read without error.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile + "\n"
					+"Placed normally in: " + root_path_directory +"input/" + "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n"
					+"Placed in: " + root_path_directory +"input/");

			e.printStackTrace();
		}

	}
}
