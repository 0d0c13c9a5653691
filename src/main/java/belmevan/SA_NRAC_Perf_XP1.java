package belmevan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

/**
 * Cet exécutable est celui servant à comparer les performances de nos algorithme EOASR (partie 1 de l'expérience).
 */
public class SA_NRAC_Perf_XP1 extends Experience1_Factory {
	
	public SA_NRAC_Perf_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/** Le nom par défaut du fichier qui contient les profils d'énergie. */
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	
	/** Le nom par défaut du fichier qui contient les profils de prix. */
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	/** Le profil associé à chaque VM. */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/** Les profils énergétiques, indexés par identifiant de profil. */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	
	/** Les profils de prix, indexés par identifiant de profil. */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/** Le fichier qui contient les paramètres pour les algorithmes génétiques. */
	public static String tempParamGaFile = "optiParam/param.csv";
	
	/** Le tableau qui contient les paramètres pour les algorithmes génétiques. */
	public static double[] globalParam = new double[2];
	
	/** Le fichier qui contient les coefficient de pondération de la fonction objectif des algorithmes génétiques. */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	
	/** La liste des poids associés à chaque objectif sous Ga. */
	public static double[] coeffGaObjFun = new double[6];
	
	/** Le fichier qui contient les coefficient de pondération de la fonction objectif des algorithmes de regroupement. */
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	
	/** La liste des poids associés à chaque objectif sous Groupe. */
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "E2ARS");
		String[] valuesVariable;
		int i = 0;
		
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);

		// Energy and price profiles, GA parameters and coefficients are loaded once, before all
		// runs. Every simulation shares them.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");	
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file name is derived from the global one by swapping the
		// "Global_Result_" prefix for "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// 25 independent runs are executed, and each one re-initializes CloudSim.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// This is rebuilt on every run from the current vmlist, so vmProfile matches the VMs
			// sent to the datacenter.
			createVmProfile();
			
			// The network topology is built only on the first run and kept for the following runs.
			if(i == 0) {
				createNetworkTopology();
			}
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			// Cloudlets are added only after the datacenter exists, because this call receives it.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			
			// References from this run are dropped and a collection is requested before the next
			// run builds new entities.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	/**
	 * Permet de récupéer les variables qui changent entre chaque itération.
	 * @param valuesVariable La liste complète correspondante à la méthode.
	 */
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	

	/**
	 * Permet de lire dans la memoire les profils utilises.
	 * @param new_root_path_directory Chemin commun pour les fichiers originaux.
	 * @param new_original_file_name Nom du fichier original indexant les variables qui changent.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path comes from the static root_path_directory. The two parameters only appear in
		// the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			for (String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
						BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
				String sCurrentLine;
				// This holds one value per line, up to 25 lines. If the file has fewer lines, the
				// trailing entries stay null.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept. The first column is ignored.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				
				// Profile ids follow the order of energy_profils_files, starting at 0. This
				// matches the range produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				}
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Permet de lire dans la memoire les profils de prix utilises.
	 * @param new_root_path_directory Chemin commun pour les fichiers originaux.
	 * @param new_original_file_name Nom du fichier original indexant les variables qui changent.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			for (String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
						BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
				String sCurrentLine;
				// Price profiles hold up to 6 values, one per line. Entries with no matching line
				// stay null.
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				
				// Ids follow the order of price_profils_files, so a VM's profile id indexes both
				// ENERGY_PROFILS and PRICE_PROFILS.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				}
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	

	/**
	 * Permet de lier une VM à un profil.
	 */
	public static void createVmProfile() {
		for (Vm vm: vmlist) {
			int vmId = vm.getId();
			// Math.floorMod maps any region, even a negative one, to a profile id from 0 to 4, so
			// every VM gets an existing profile. For example, region 7 gives 2 and region -1 gives
			// 4. The same id is used for both the energy and the price profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}	
	
	/**
	 * Création de la liste des fichiers de référence avec leur taille.
	 * @return La liste des fichiers créés.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Creating the file list for the given instance
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// File sizes cycle through min, middle and max. The middle is the rounded mean. For
		// example, min 10 and max 21 give 16.
		int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
		
		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			
			try {
				// The name is "rel", then a letter for i % 26, then the number i / 26. For
				// example, i = 27 gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}

			fileList.add(file);
		}
		
		return fileList;
	}
	
	/**
	 * Initialise le datacenter qui sera utilisé pour laisser s'exécuter la simulation
	 * @param name
	 * @param run
	 * @return	L'objet de type DatacenterEO qui est créé
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		//Création des Hosts
		List<Host> hostList = new ArrayList<Host>();
		// Each PE is given the MIPS of a single VM; the host gets the bandwidth of VM_PER_HOST VMs.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW  * VM_PER_HOST;
		
		// One host is built for every VM_PER_HOST VMs, rounded up. For example, 10 VMs at 4 per
		// host give 3 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			//Création des PEs (Processing Element)
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); //Need to store Pe id and MIPS Rating
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram),	new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}
		
		//Information du Datacenter
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		// Création du Datacenter
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run index is appended to the datacenter name and to the per-run result file. For
			// example, run 3 writes to result_file + "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);

			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist); // Ces lignes servent essentiellement a transmettre les
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// donnees au Datacenter pour qu'il puisse effectuer les calculs necessaires
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);

			// Only dataReplicationHS is timed. The wall-clock milliseconds are divided by 1000, so
			// 2500 ms is recorded as 2.5 seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist); // la replication des donnees commence ici
			double endTime = System.currentTimeMillis();
			double totalTime = (endTime - beginTime) / 1000.0; // calcul du temps d'execution de la replication (en secondes)
			writeStrategyTime(totalTime);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	/**
	 * Permet de recuperer les parametres des algorithmes stochastiques servant a la decision de placement des donnees.
	 * @param modify Si vrai, le fichier de parametres est reecrit avec des valeurs ajustees.
	 * @throws FileNotFoundException
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try (FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");

			for (int i = 0; i < paramValue.length; i++) {
				// Only the first line is read, and each value fills globalParam in order.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// The first parameter is lowered by 0.05 and the second raised by 0.05, which
				// keeps their sum unchanged. For example, 0.8,0.2 becomes 0.75,0.25. main calls
				// this with false, so the file is only read there.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Permet de recuperer les coefficients de pondération de la fonction objectif.
	 * @throws FileNotFoundException
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");

			for (int i = 0; i < paramValue.length; i++) {
				// Each value fills coeffGaObjFun in order, up to its 6 slots.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");

			for(int i = 0; i < paramValue.length; i++) {
				// The Gr file is read inside the same try block as the Ga file.
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal point is forced regardless of the default locale, so the CSV always uses
		// '.'. The pattern keeps at most 4 decimals.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		String data = dft.format(time) + "\n";
		try {
			// The file is opened in append mode, so each run adds one line after the previous
			// runs' lines.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
