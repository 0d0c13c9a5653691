package caldadex;

import ValtaTro.DatacenterCorrRegWDPerc;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

public class SA_NRAC_CorrRegWDPerc_XP3 extends Experience3_Factory{
	public SA_NRAC_CorrRegWDPerc_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Maps a VM id to an index in 0..4, shared by the energy and price lookups.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * These hold two parameters read from param.csv and passed to each datacenter.
	 */
	public static double[] globalParam = new double[2] ;
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		/***Paramètre à définir***/
		String new_root_path_directory = System.getProperty("user.dir") + "/experience/";
		String new_original_file_name = "Var_XP_3";
		String strategyName = "CorrRegWDPerc_XP3";
		/**************/
		@SuppressWarnings("unused")
		ExperimentTemplate exp = new ExperimentTemplate(new_root_path_directory, new_original_file_name, strategyName);
		int i = 0;
		//Récection des variables
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		//Réglage de l'expérience

		experimentSetup(valuesVariable);
		//Récupération des profils énergétiques
		getEnergyProfils(root_path_directory, original_file_name);
		//Récupération des profils de prix
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// This must run before the simulations, because globalParam is handed to every
			// datacenter.
			getGaParam(false); 
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
			// Five independent runs are made. The run index selects the broker, the datacenter
			// name and the result file suffix.
			for(i=0; i< 5; i++) {
				simulation(i);
			}
		}

	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// CloudSim is reinitialised for every run, so each run starts from a fresh clock and
			// entity registry.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// This must run before createDatacenter, which reads vmProfile. Entries are keyed by
			// VM id, so a later run overwrites earlier ids instead of adding new ones.
			createVmProfile();
			// the network topology is only built for the first run
			if (i == 0) {
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			// References are dropped and a collection is requested so the previous run's objects
			// do not accumulate across the five runs.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	

/***** Fonction pour la gestion de profils énérgétiques *****/
	
	/*
	 * Cette fonction permet de récupérer les profiles énérgétiques 
	 */
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		/*
		 * Cette ligne de code ouvre le fichier contenant les données variables de l'expérience à étudier
		 */
		original_profils_path_file = root_path_directory + "input/power_profils/";
		FileReader original_variable_reader;
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader( new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each power profile may hold at most 25 lines. Slots past the last line stay
				// null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine()) != null ) { 
					// Only the second comma-separated column is kept. Every line must contain a
					// comma, or the index 1 lookup fails.
					String varValues = (sCurrentLine.split(","))[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profiles are keyed 0..4 in the order of energy_profils_files, matching the
				// indices produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/*
	 * Cette fonction permet de récupérer les profils de prix
	 */
	
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		/*
		 * Cette ligne de code ouvre le fichier contenant les données variables de l'expérience à étudier
		 */
		original_profils_path_file = root_path_directory + "input/price_profils/";
		FileReader original_variable_reader;
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader( new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price profile may hold at most 6 lines. Slots past the last line stay null.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine()) != null ) { 
					String varValues = (sCurrentLine.split(","))[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Keys follow the order of price_profils_files, so reordering that array changes
				// which prices a VM gets.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for (Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile index within 0..4 even for a negative region: region 7
			// gives profile 2 and region -1 gives profile 4. The same index is later used for both
			// the energy and the price profile of the VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		//Division de l'intervalle taille files en 3 sous intervalles
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i=0;i < NB_FILE;i++) {
			// File sizes cycle through min, midpoint and max. For example, min 10 and max 100 give
			// sizes 10, 55, 100, 10, ...
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];

			org.cloudbus.cloudsim.File file;
			try {
				// The name is "rel" followed by a letter cycling every 26 files and a digit
				// counting the completed cycles. For example, i = 27 gives "relB1" and
				// i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that fails construction is still added as null, so the list always has
				// NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return (fileList);
		
	}
	/*
	 * This method creates the datacenter that will be used for simulation
	 */
	public static DatacenterSLO createDatacenter(String name,int run){
		// Here are the steps needed to create the datacenter:
		// 1. We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore,
		// should create a list to store these PEs before creating
		// a Machine.
		//with the current VM scheduler and provisionner each host have up to VM_PER_HOST active vms 
		  int mips = VM_MIPS;
	      int ram = HOST_RAM; //host memory (MB)
	      long storage = HOST_HDD; //host storage
	      int bw = VM_BW*VM_PER_HOST;
	      // This creates one host per group of VM_PER_HOST VMs.
	      for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
	      {
	    	  List<Pe> peList = new ArrayList<Pe>();
	    	  for (int j=0; j < VM_PER_HOST; j++)  //Create PEs and add these into a list.
	    	  {
	    		  peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
	    	  }
	    	  hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),storage, peList, new VmSchedulerTimeShared(peList)));
	      }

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
	    DatacenterCorrRegWDPerc datacenter = null;
		try {
			// Appending the run index gives each run a distinct datacenter name and its own result
			// file, for example result_file_2.csv.
			datacenter = new DatacenterCorrRegWDPerc(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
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
		    datacenter.setTempParamModif(globalParam);
		    // Half of the weight goes to the power component.
		    datacenter.setPropECpower(0.5f);
		    // Replication is performed after all profiles and parameters have been passed to the
		    // datacenter.
		    datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}

		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException
	{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader( new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is. It may hold at
			// most two values, the size of globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i=0 ; i< paramValue.length;++i)
			{
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory+ "input/" + "\nIs not found");
			e.printStackTrace();

		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile+"\nPlaced in: " + root_path_directory+ "input/");
			e.printStackTrace();

		}
		if (modify)
		{
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				// This shifts weight from the first parameter to the second for the next read. For
				// example, 0.6,0.4 is written back as 0.55,0.45. The values in memory for this run
				// are left unchanged.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	private static void getcoeffObjFun() throws FileNotFoundException
	{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader( new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read, holding up to six coefficients to match coeffGaObjFun.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0 ; i< paramValue.length;++i)
			{
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader( new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// The second file reuses the same reader variables.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0 ; i< paramValue.length;++i)
			{
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory+ "input/" + "\nIs not found");
			e.printStackTrace();

		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile+"\nPlaced in: " + root_path_directory+ "input/");
			e.printStackTrace();

		}
	}
}
