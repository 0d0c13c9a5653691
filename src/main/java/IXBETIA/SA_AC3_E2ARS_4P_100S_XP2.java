/*
 * Runs a batch of 25 CloudSim simulations for one experiment setting. Each run gets a fresh
 * simulation clock, broker, VM profile map and E2ARSCC datacenter. main first reads the experiment
 * variables and the shared static inputs from CSV files under the root directory: five energy
 * profiles, five price profiles, two global parameters and two coefficient arrays of six values
 * each. It then derives the result file name. Each run maps every VM to a profile by its region,
 * builds the hosts and datacenter, hands it the VMs, profiles, costs and parameters, simulates,
 * and writes its statistics.
 */
package IXBETIA;

import FenleDor.DatacenterE2ARSCC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

public class SA_AC3_E2ARS_4P_100S_XP2 extends Experience2_Factory {

	public SA_AC3_E2ARS_4P_100S_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The position of each file in this array becomes its profile id, from 0 to 4, in
	 * ENERGY_PROFILS.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
													"power_profil_4.csv", "power_profil_5.csv"};

	/**
	 * The position of each file in this array becomes its profile id in PRICE_PROFILS, and the
	 * array length (5) is the modulus createVmProfile uses.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
														"price_profil_4.csv", "price_profil_5.csv" };

	/**
	 * Maps a VM id to a profile index. The same map is sent as both the energy and the price
	 * profile choice, so one index selects from both profile maps.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/**
	 * Maps a profile id to up to 25 values, one per line of its CSV file. Slots past the last line
	 * stay null.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();

	/**
	 * Maps a profile id to up to 6 values, one per line of its CSV file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the two values from the first line of param.csv and is handed to each datacenter
	 * through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];


	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args) {
		// The experience directory is built from the JVM working directory, so the program must be
		// started from the folder that holds "experience/".
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "Perf_4_100");
		
		int i = 0;
		
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		experimentSetup(valuesVariable);
		
		// Both profile loaders must finish before any simulation, because createDatacenter sends
		// the filled maps to each datacenter.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// With false, the parameter file is only read and is not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);

		// The per-run file name keeps the global name with its prefix changed. For example,
		// "…/Global_Result_A" becomes "…/Result_A", and run 3 then writes "…/Result_A_3.csv".
		result_file =  global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file, valuesVariable);
		
		// Runs 25 independent simulations. Each reuses the static inputs loaded above, and each is
		// indexed so its datacenter and result file are unique.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {

			System.out.println(i);

			int num_user = 1; // Nombre d'utilisateurs par region
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // m(de/-)trace events

			// CloudSim is reinitialised on every run, so each simulation starts with an empty
			// entity list and a clock at zero.
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);            

            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            
            // Must come before createDatacenter, which sends vmProfile; the map is rebuilt from
            // vmlist on every run, overwriting entries by VM id.
            createVmProfile();
			
			// The network topology is created on the first run only; later runs reuse it.
			if(i == 0) { createNetworkTopology(); }
			
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Future cloudlets are queued after the datacenter exists, because the call needs both
			// the brokers and the datacenter.
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			CloudSim.startSimulation();

			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
		}

		catch (Exception e) {
			// Any failure in a run is printed and that run is skipped; the loop in main goes on
			// with the next index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String [] valuesVariable) {}
	
	/**
	 * Reads each energy profile file in order. It takes the second comma-separated field of every
	 * line as one value, so a line without a comma or a file longer than 25 lines throws. The
	 * parameters only appear in the error messages; the path comes from the static
	 * root_path_directory.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;

		try {

			for(String file : energy_profils_files) {

				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;

				try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {

				String sCurrentLine, varValues;

				Double[] energyValues = new Double[25];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				}
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +
				"\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			// A missing profile file stops the program through an unchecked exception. Profiles
			// read before it stay in ENERGY_PROFILS.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +
					"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Works like getEnergyProfils, but each price file may hold at most 6 lines, and the values go
	 * into PRICE_PROFILS.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0;

		try {

			for(String file : price_profils_files) {

				int valueIndex = 0;

				String profil_path_file = original_profils_path_file + file;

				try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {

				String sCurrentLine, varValues;

				Double[] priceValues = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				}
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +
					"\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +
					"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();

			// floorMod keeps the index in 0..4 even for negative regions. Region 7 gives profile 2
			// and region -1 gives profile 4.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);

			vmProfile.put(vmId, chosenProfile);
		}

	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		org.cloudbus.cloudsim.File file = null;

		// The middle size is the rounded mean, so with min 1 and max 4 it is 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX +FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};

		for(int i=0; i < NB_FILE; i++) {


			// Sizes cycle min, mid, max by index: file 0 is min, 1 is mid, 2 is max, 3 is min
			// again.
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];

			try {
				// The name is "rel" plus a letter and the number i / 26. For i = 27 the name is
				// "relB1"; from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, so the list always has
				// NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	} 

	/**
	 * Builds one host per VM_PER_HOST VMs, rounded up: 10 VMs with 4 per host give ceil(2.5) = 3
	 * hosts. Each host gets one PE of VM_MIPS per VM slot and VM_PER_HOST times the VM bandwidth,
	 * so a full host can serve all its VMs at once.
	 */
	public static DatacenterEO createDatacenter(String name, int run){

		// Cree une liste pour stocker nos machines
		List<Host> hostList = new ArrayList<Host>();

		int mips = VM_MIPS;
		int ram = HOST_RAM;	// host memory (MB)
		long storage = HOST_HDD;	// host storage
		// Host bandwidth is the sum of its VMs' bandwidth: with VM_BW 100 and 4 VMs per host, each
		// host provisions 400.
		int bw = VM_BW * VM_PER_HOST;

		// The cast to double is needed; integer division would drop the partial host for a VM
		// count that is not a multiple of VM_PER_HOST.
		for(int i = 0; i < (int)Math.ceil((double)VM_COUNT/VM_PER_HOST); i++) {

			List<Pe> peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			//Creation d'Host qui contient la liste create ci-dessus
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram), // provision approprie pour la RAM
							new BwProvisionerSimple(bw), // provision approprie pour la BW
							storage, // provision approprie pour le disque
							peList, // notre liste de Pe
							new VmSchedulerTimeShared(peList)	) ); // politique d'ordonnancement pour executer les VM
		}

		// Cree l'objet contenant les parametre/configuration du Datacenter
		String arch = "x86";        // architecture du systeme
		String os = "Linux";            // systeme d'exploitation
		String vmm = "Xen";
		double time_zone = 10.0;         // heure locale/decalage
		double cost = 3.0;              // cout par utilisation du temps de traitement dans les machines
		double costPerMem = 0.05;		// cout de la memoire/Ram
		double costPerStorage = 0.001;	// cout du stockage de donnees
		double costPerBw = 0.0;			// cout par la Bande passante

		// Creation d'un object de type DatacenterCharacteristics qui contient les caracteristiques
		// de la liste ComputingNode cree ci-dessus
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch,
				os,
				vmm, 
				hostList,
				time_zone,
				cost,
				costPerMem, 
				costPerStorage,
				costPerBw);

		// Finalement, nous creons un objet de type Datacenter et le renvoyons
		DatacenterE2ARSCC datacenter = null;
		try {
			// Construction or configuration failures are rethrown, so the caller skips the run.
			datacenter = new DatacenterE2ARSCC(
					name + run,
					characteristics,
					new VmAllocationPolicySimple(hostList), 
					0.0, VM_PER_HOST, true, 
					result_file +"_"+run+".csv");
			// The datacenter is configured only after construction. The cost, SLO and profile
			// settings all come from the static experiment inputs loaded in main.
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
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.updateSloChart(0.04, 100);
			datacenter.setSloChartSampleSize(100);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5F);
			datacenter.dataReplicationHS(vmlist,filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	/**
	 * Parses the first line of param.csv into globalParam. With modify set, it then overwrites the
	 * file with the first value lowered by 0.05 and the second raised by 0.05, so 0.5,0.3 is
	 * stored as roughly 0.45,0.35 for the next call, while globalParam keeps the values just read.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try (FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {

			// Only the first line is read. An empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");


			for (int i = 0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +
					"\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +
					"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

		if(modify) {
			try {
				// false truncates the file, so only the single shifted line remains.
				FileWriter paramModifier = new FileWriter(GaParamFile, false); //Set true for append mode
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Reads coeffGa.csv, then coeffGr.csv, into their six-slot arrays. currentFile tracks which
	 * file is open so the error message names the right one.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line of each coefficient file is used, and it may hold at most 6
			// values. Each reader is closed after its line is read.
			String[] paramValue = original_buffered_reader.readLine().split(",");


			for (int i = 0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			original_buffered_reader.close();

			// Switching currentFile before opening the second file makes a failure here report
			// coeffGr.csv rather than coeffGa.csv.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");


			for (int i = 0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +
					"\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +
					"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}


}
