/*
 * Runs a CloudSim experiment 25 times in a row and writes each run's datacenter statistics to its
 * own result file. main reads the experiment variables, the energy and price profiles and the GA
 * parameters and coefficients from files under the input directory into static fields, then builds
 * the result file names. Each call to simulation then starts a fresh CloudSim, builds a broker and
 * workload, and maps every VM to a profile by its region. It then builds a DatacenterEOMORM that
 * receives the VMs, the profiles, the per-VM failure probabilities and the file list before the
 * simulation starts. All state passes between methods through static fields, so the loading steps
 * in main must finish before the first run.
 */
package dalveZo;

import LanleTra.DatacenterEOMORM;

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
import java.util.Random;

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

public class SA_NRAC_MORM_XP3 extends Experience3_Factory{

	public SA_NRAC_MORM_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Position in this array becomes the ENERGY_PROFILS key, so power_profil_1.csv is profile 0.
	 */
	public static String energy_profils_files[] = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String price_profils_files[] = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * VM id to profile index, shared by the energy and the price lookups; it is never cleared, so
	 * each run overwrites the entries for VM ids it reuses.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv, so that line may hold at most two values.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Up to six values from the first line of coeffGa.csv; coeffGrObjFun is filled the same way
	 * from coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+ "/experience/","Var_XP_3", "MORM");
		int i = 0;
		// The variables are read and applied before the profiles are loaded, and the result file
		// names are built only after all inputs are read.
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run file name is derived by text replacement, so a global file
		// ".../Global_Result_X" gives ".../Result_X", and createDatacenter then appends
		// "_<run>.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		updateVersionResultFile(result_file,valuesVariable);
		
		for(i = 0; i < 25 ; i++)
		{
			simulation(i);
		}
	}
	
	public static void simulation(int i) 
	{
		try {
			// Any exception in a run is caught below, so a failed run is printed and the loop
			// moves on to the next one.
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// Re-initialising CloudSim on every call gives each run a clean simulation clock and
			// entity registry.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Runs after setupDistributions, so the profile map is built from vmlist as it stands
			// for this run.
			createVmProfile();
			
			if (i==0) {
				// The topology is built only on the first run and is not rebuilt for later runs.
				createNetworkTopology();
			}
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();		
			writeDatacenterStats(datacenter);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {};

	/**
	 * The parameters appear only in the error messages; the directory actually read comes from the
	 * static root_path_directory.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)
	{
		BufferedReader original_buffered_reader;
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int j = 0;
		try {

			for(String file : energy_profils_files)
			{
				int i = 0; //Reset i
				String sCurrentLine;
				String[] varLine;
				// The shared original_profils_path_file is overwritten here and again by
				// getPriceProfils, so it holds the price directory once both have run.
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each file must have at most 25 lines, one value per line; fewer lines leave the
				// trailing entries null, and more lines overflow the array.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varLine = sCurrentLine.split(",");
					// Only the second comma-separated column is kept, so a line "3,1.5" stores 1.5
					// at the next index.
					String varValues = varLine[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(j, energyValues);
				j++;
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			// A missing energy profile stops main, whereas a missing price profile below is only
			// printed.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		BufferedReader original_buffered_reader;
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int j = 0;
		try {

			for(String file : price_profils_files)
			{
				int i = 0; //Reset i
				String sCurrentLine;
				String[] varLine;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Price profiles hold at most six values per file, unlike the 25 of the energy
				// profiles.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varLine = sCurrentLine.split(",");
					String varValues = varLine[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(j, priceValues);
				j++;
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// Each VM gets the profile matching its region
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			// floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2 and
			// region -1 gives 4.
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX }; //Contains the values of the different file size, take three values. Could be more. 

		for (int i = 0; i < NB_FILE ; i++) {
			//Manage the file size
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names combine a letter with a wrap counter: index 0 gives "relA0" and index 27
				// gives "relB1".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26) + Math.floorDiv(i,26) , file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// If the constructor throws, null is still added, so the list always holds NB_FILE
			// entries.
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();  // create a list to store these hosts


		// Each host has VM_PER_HOST PEs, each rated at the MIPS of one VM.
		int mips = VM_MIPS;

		int ram = HOST_RAM; 
		long storage = HOST_HDD;  
		int bw = VM_BW * VM_PER_HOST;
		// The double cast makes the division fractional so it can round up: 10 VMs at 4 per host
		// give 3 hosts, not 2.
		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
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

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;        // the cost of using memory in this resource
		double costPerStorage = 0.001;    // the cost of using storage in this resource
		double costPerBw = 0.0;       // the cost of using bw in this resource
		//Generates random probabilities of failure for the created VMs
		Random rng = new Random();
		float[] probabilityFailure = new float[vmlist.size()];
		
		for(int i = 0; i<probabilityFailure.length; i++) {
			// Each value lies in [0, 0.15); the Random is unseeded, so probabilities differ across
			// runs.
			probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
		}
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics( arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOMORM datacenter = null;
		try {
			// The run number makes each datacenter name and its result file
			// "<result_file>_<run>.csv" unique across the 25 runs.
			datacenter = new DatacenterEOMORM(name + run, characteristics, new VmAllocationPolicySimple(hostList),
					0d, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The same vmProfile map is sent for both energy and price, so a VM uses the same
			// index in both profile sets.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setFailureProb(probabilityFailure);
			// Replication is called last, after the VMs, profiles and failure probabilities have
			// been handed to the datacenter.
			datacenter.dataReplicationMORM(vmlist, filelist);
		} catch (Exception e) {
			// Wrapping the exception means the caller's catch in simulation skips this run.
			throw new RuntimeException(e);
		}


		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; its values fill globalParam in order, and an empty file
			// leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// An empty file yields no values, so the loop below does not run and globalParam keeps
			// its earlier values.
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for(int i=0; i<paramValue.length;i++)
			{
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: "
					+ root_path_directory + "input/");
			e.printStackTrace();
		}
		
		// With modify true the file is rewritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so "0.8,0.2" becomes about "0.75,0.25"; if the read failed, the
		// values already in globalParam are written.
		if(modify==true) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ',' + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// currentFile tracks which of the two files is being read, so the error messages below
		// name the right one.
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file needs a non-empty first line holding at most six
			// comma-separated values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for(int i=0; i<paramValue.length;i++)
			{
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for(int i=0; i<paramValue.length;i++)
			{
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: "
					+ root_path_directory + "input/");
			e.printStackTrace();
		}
	}
}
