/*
 * Sets up and runs five CloudSim simulation runs of a datacenter experiment, each writing its own
 * result CSV. main first loads shared static inputs: the base variables, five energy profiles and
 * five price profiles, the two global parameters and the two objective-coefficient rows. Each run
 * then re-initialises CloudSim, builds a broker and cloudlet distributions, maps every VM in the
 * inherited vmlist to a profile index, and builds a DatacenterCorrDCWD loaded with those profiles.
 * It then schedules cloudlets, runs the simulation and writes the datacenter statistics. All state
 * is kept in static fields, so the maps and arrays are filled once and reused by every run.
 */
package lordara;

import ValtaTro.DatacenterCorrDCWD;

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

/**
 * Experiment runner whose static members drive everything; fields such as vmlist, filelist,
 * result_file and the sizing constants are inherited from Experience1_Factory.
 */
public class SA_NRAC_CorrDCWD_XP1 extends Experience1_Factory 
{
public SA_NRAC_CorrDCWD_XP1(String root_path_directory, String original_file_name,
			String strategyName) 
	{
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The position of a file in this array becomes its profile id, so power_profil_1.csv is id 0.
	 */
	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv",
		"power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/**
	 * Same id rule as the energy files; both arrays must keep the same length because
	 * createVmProfile takes the modulus from this one.
	 */
	public static String[] price_profils_files = new String[] { "price_profil_1.csv", "price_profil_2.csv",
		"price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv" };
	/**
	 * VM id to profile index (0 to 4), used for both the energy and the price profile of that VM.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile id to up to 25 values taken from the second column of each energy file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv and handed to each datacenter through
	 * setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Up to six values from the first line of coeffGa.csv; a longer line overflows the array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	
	/**
	 * Order matters: variables, profiles and parameters are loaded before fileManagement and the
	 * runs, because every run reads these static fields.
	 */
	public static void main(String[] args) 
	{		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1","CorrDCWD_XP1");
		
		/* Récupération fichier des données de base */
		int i=0;
		String[] valuesVariable=getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false reads the parameters without rewriting param.csv.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file,valuesVariable);
		
		// Runs 0 to 4; the run index names the broker and datacenter and selects the result file
		// result_file_<i>.csv.
		do
		{
			simulation(i);
			i++;
		}
		while(i<5); //Nb d'utilisation des différents fichiers de puissance

	}
	
	/**
	 * Any exception in a run is printed and swallowed, so the loop in main moves on to the next
	 * run.
	 */
	public static void simulation(int i) {
		try {

			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);    

			CloudletFileBrokerEO clBroker=setupDistributions(broker);
			// Rebuilt every run; entries are keyed by VM id, so existing ids are overwritten
			// rather than duplicated.
			createVmProfile();
			// The topology is built only on the first run and reused by later ones.
			if (i==0) {
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter=createDatacenter(strategyName, i);
			// Needs the datacenter, so it must follow createDatacenter.
			addingFutureCloudlets(clBroker,broker,datacenter);
			

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Statistics are written after stopSimulation, once all events have been processed.
			writeDatacenterStats(datacenter);
		

			// References are dropped and a collection is requested so that the next run starts
			// without the previous run's objects.
			broker = null;
			clBroker = null;
			datacenter=null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	/**
	 * The parameters are used only in error messages; the files are read from root_path_directory.
	 * A missing file throws a RuntimeException, while any other IOException stops the loop, so
	 * later profiles are not loaded.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0;
		try 
		{
			for (String file : energy_profils_files) 
			{
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] energyValues= new Double[25];
 
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					// Each line needs at least two comma fields; for example, a line "3,120.5"
					// stores 120.5. More than 25 lines overflow energyValues, and fewer leave null
					// entries.
					String varValues = sCurrentLine.split(",")[1];		
					energyValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;	
			}
		} 
		catch (FileNotFoundException e) 
		{
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) 
		{
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory );
			e.printStackTrace();
		}
	}

	/**
	 * Same reading and error rules as getEnergyProfils, but each price file may have at most 6
	 * lines.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0;
		try 
		{
			for (String file : price_profils_files) 
			{
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] priceValues= new Double[6];
 
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					String varValues = sCurrentLine.split(",")[1];		
					priceValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;	
			}
		} 
		catch (FileNotFoundException e) 
		{
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) 
		{
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory );
			e.printStackTrace();
		}
	}
	
	/**
	 * floorMod keeps the index within 0 to 4 even for negative regions; for example, region 7
	 * gives 2 and region -1 gives 4.
	 */
	public static void createVmProfile() 
	{
		for(Vm vm : vmlist)
		{
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through min, midpoint and max; with min 100 and max
	 * 201 the midpoint is round(150.5) = 151, and file i=4 gets it because 4 mod 3 is 1.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// Création de la liste des fichiers
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int [] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f),FILE_SIZE_MAX};

		for (int i = 0; i < NB_FILE; i++) 
		{
			org.cloudbus.cloudsim.File file ;
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try 
			{
				// Names are "rel" plus a letter for i mod 26 and the number i div 26, so i=27
				// gives "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
			}
			catch (ParameterException e) 
			{			
				// A failed file still adds a null entry, so the list always holds NB_FILE
				// elements.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;    
	}	

	/**
	 * Each host gets VM_PER_HOST PEs of VM_MIPS each and bandwidth VM_BW times VM_PER_HOST; for
	 * example, 1000 per VM at 4 VMs gives 4000.
	 */
	public static DatacenterSLO createDatacenter(String name, int run) 
	{

		// Création de la liste des Hosts
		List<Host> hostList = new ArrayList<Host>();

		// Un Host pour VM_PER_HOST VMs
		int mips = VM_MIPS;
		int ram = HOST_RAM; 
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		// VM_COUNT is divided as a double before Math.ceil, so the result is
		// rounded up; e.g. 10 VMs at 4 per host give 3 hosts.
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST) ; i++ ) 
		{
			// On créé une liste de Pe pour un Host
			List<Pe> peList = new ArrayList<Pe>();
			// On créé des Pe munis de MIPS
			for (int j =0; j < VM_PER_HOST ; j++) {
				peList.add(new Pe(j  , new PeProvisionerSimple(mips)));
			}

			// Host ids run from 0 in creation order, and the time-shared scheduler shares that
			// host's own PE list.
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));

		}

		// On créé les caractéristiques de notre Datacenter
		String arch = "x86";      		// système en x86
		String os = "Linux";          	// Système d'exploitation est un Linux
		String vmm = "Xen";
		double time_zone = 10.0;	   	
		double cost = 3.0;              // prix d'utilisation du temps CPU
		double costPerMem = 0.05;		// prix d'utilisation de la mémoire
		double costPerStorage = 0.001;	// prix d'utilisation du stockage
		double costPerBw = 0.0;			


		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterCorrDCWD datacenter = null;
		try 
		{
			//On définit les paramètres 
			datacenter = new DatacenterCorrDCWD(name+run, characteristics,new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);  // défini le SLO sur la réponse
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST); // défini les pénalités pour les jobs losers
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST); 
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			datacenter.sendVms(vmlist);

			// The energy and price profiles receive the same vmProfile map, so each VM uses the
			// same index for both.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);    				
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);	
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			
			// Replication is done last, after the VMs and profiles have been sent to the
			// datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}	
	
	/**
	 * Reads the two global parameters; with modify true it then overwrites param.csv with the
	 * first value lowered and the second raised by 0.05, so 0.6,0.4 becomes roughly 0.55,0.45.
	 * That write happens even when the read failed, using whatever globalParam already held.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try 
		{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  				
			// Only the first line is read. An empty file leaves globalParam as it is. More than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue= paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}

		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the first line of coeffGa.csv and then coeffGr.csv; if the first file fails, the
	 * second is never read. An empty file makes readLine return null, and the resulting
	 * NullPointerException is not caught here.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try 
		{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  				
			String[] paramValue= original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}

			// currentFile is switched before opening the second file, so the error messages name
			// the file that actually failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);  				
			paramValue= original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
	}

}
