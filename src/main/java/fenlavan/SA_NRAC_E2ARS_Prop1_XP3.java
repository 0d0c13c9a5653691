package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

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

public class SA_NRAC_E2ARS_Prop1_XP3 extends Experience1_Factory {
	
	public SA_NRAC_E2ARS_Prop1_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//Allocation Parameters
	//Name of the files used to store necessary information for 5 different profils
	public static String [] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"}; 
	public static String [] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};

	//List associated profils for each VMs
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	
	public static void main(String[] args) {
		///Create folder(s) with files
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "E2ARSProp1");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		//experimentSetup getBasicVmsInformations
		experimentSetup(valuesVariable);
		//Get Energy and Price profils
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// Runs with modify false, so the parameter file is only read and never rewritten.
			getGaParam(false);
			getcoeffObjFun();
			
		} catch (FileNotFoundException e1) { e1.printStackTrace(); }

		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result path comes from the global one by replacing its prefix, so both share
		// a directory and suffix.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
			
		// Runs 25 simulations, one per index; 25 matches the number of entries in each energy
		// profile.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Runs on every simulation after the broker setup, so vmlist must already be filled;
			// entries for existing VM ids are overwritten, never cleared.
			createVmProfile();
			// The network topology is built only on the first run
			if (i == 0) { createNetworkTopology(); }
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker,broker, datacenter);
			CloudSim.startSimulation();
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
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String sCurrentLine;
		int valueIndex = 0;
		int profilId = 0;
		try {
			for (String file: energy_profils_files) {
				valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each energy profile file holds at most 25 rows; a 26th row throws
				// ArrayIndexOutOfBoundsException, and fewer rows leave the remaining slots null
				// rather than 0.0.
				Double [] energyValues = new Double [25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String [] parameterArray = sCurrentLine.split(",");
					// Only the second comma-separated column is read, so every row needs at least
					// one comma or the split throws ArrayIndexOutOfBoundsException.
					String varValues = parameterArray[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++ ;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order, 0 to 4, and are the ids that createVmProfile
				// hands out; reordering the file names changes which VMs get which profile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId ++;
			}
				
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		String sCurrentLine;
		int valueIndex = 0;
		int profilId = 0;
		try {
			for (String file: price_profils_files) {
				valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price profile file holds at most 6 rows; more throw
				// ArrayIndexOutOfBoundsException, fewer leave null entries in the array.
				Double [] priceValues = new Double [6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String [] parameterArray = sCurrentLine.split(",");
					String varValues = parameterArray[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++ ;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId ++;
			}
				
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile id in 0..4 even for a negative region; for example region
			// -1 gives 4 and region 7 gives 2.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		// Files cycle through three sizes, min, midpoint and max; with min 10 and max 100 the
		// integer midpoint is 55, so files 0,1,2,3 get 10,55,100,10.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		org.cloudbus.cloudsim.File file;
		for (int i = 0; i < NB_FILE; i++) {

			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, keeping list index equal to
				// file index i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Créer un Datacenter avec des hôtes pour le scénario
	 * 
	 * @return La datacenter nouvellement crée
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		// Ici on va créer un groupe des hosts
		List<Host> hostList = new ArrayList<Host>();

		//Ici on va créer un ensemble de PEs
		List<Pe> peList;

		// Avec ce MIPS/PEs on peut configurer les Hosts
		int mips = VM_MIPS;

		// La memoire physique d'un host capacité de RAM (Mb)
		int ram = HOST_RAM;

		// La capacité de storage d'un host en Megabytes (MB)
		long storage = HOST_HDD;

		// La bande passante en Megabits/s
		int bw = VM_BW*VM_PER_HOST;

		// VM_COUNT is divided as a double before ceil, so the count rounds up:
		// 10 VMs at 3 per host give 4 hosts.
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {

			peList = new ArrayList<Pe>();

			// One PE per VM slot, each with the MIPS of one VM.
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(// On va créer un nouveau host
					new Host(
							i,// HostId du Host
							new RamProvisionerSimple(ram), // On va créer un RamProvisioner avec la ram définit
							new BwProvisionerSimple(bw), // On va créer un BwProvisioner avec la bande passante
							storage, // Largeur de stockage
							peList,// Utilise la liste des PEs créés pour certifier le MIPS de la CPU
							new VmSchedulerTimeShared(peList)));// Utilise le VmSchedulerTimeShared qui créer une politique de concurence dans l'utilisation du CPU entre plusieurs VMs du même Host
		}

		// Creation d'un Datacenter avec ses caracteristiques
		String arch = "x86"; // l'architecture du système
		String os = "Linux"; // Le système d'exploitation sera Linux
		String vmm = "Xen";
		double time_zone = 10; // Fuseau horaire
		double cost = 3.0; // Le cout du traitement
		double costPerMem = 0.05; // Le cout de la memoire
		double costPerStorage = 0.001; // Le cout du storage
		double costPerBw = 0; // Le cout de bande passante
		
		// Simulation de la criation du Datacenter à partir de ses info definis auparavant
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The datacenter name gets the run number appended, and each run writes its own result
			// file ending in _run.csv.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics, new  VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The same vmProfile map is sent as both the energy and the price mapping, so a VM
			// always uses the energy and price profile with the same index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(1.f);
			// Replication is triggered last, after every cost, profile and parameter has been set
			// on the datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File (GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// globalParam holds 2 values, so a line with more than two fields throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile +"\nPlaced normally in: "+ root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		}catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +"\nPlaced in: "+ root_path_directory + "input/");
			e.printStackTrace();
		}
		// When modify is true the file is overwritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so values 0.5,0.5 become 0.45,0.55 for the next read.
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File (coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// Both coefficient arrays take up to 6 fields; a longer line overflows the array and a
			// shorter one leaves trailing zeros.
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// The Gr file opens only if the Ga file was read successfully; a missing Ga file
			// leaves both coefficient arrays untouched.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File (coeffGrFile));
			original_buffered_reader = new BufferedReader (original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile +"\nPlaced normally in: "+ root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		}catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +"\nPlaced in: "+ root_path_directory + "input/");
			e.printStackTrace();
		}

	}
}
