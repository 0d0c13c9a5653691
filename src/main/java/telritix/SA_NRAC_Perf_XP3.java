package telritix;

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

public class SA_NRAC_Perf_XP3 extends Experience3_Factory {
	
	public SA_NRAC_Perf_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	/**
	 * Energy and price profils management
	 */

	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv", "power_profil_5.csv"};

	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv", "price_profil_5.csv"};

	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();

	/**
	 * Genetic Algorithm parameters management
	 */

	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];


	
    ///////////////////////// START EXEMPLE FILE MANAGEMENT /////////////////////////
	
	public static void main(String[] args) {
		/** EXPERIENCE INITIALISATION **/
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_3", "Perf");
		
		/** VARIABLES DECLARATION **/
		int i = 0;

		/** READING ORIGINAL VARIABLES WHERE ON EXEMPLE 3 */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		/** READING EXPERIMENT SETUP **/
		experimentSetup(valuesVariable);

		/** RETRIEVING DATA USED FOR ENERGY AND PRICE FUNCTIONS*/
		getEnergyProfils(root_path_directory, original_file_name);
		// Both profile loaders must finish before the first simulation, because createDatacenter
		// sends ENERGY_PROFILS and PRICE_PROFILS to every datacenter.
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// Passing false reads the parameters without overwriting the file, so every launch
			// starts from the same values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		/** CREATE TESTING FILES **/
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file is derived from the global one by dropping the "Global_" prefix
		// from the name.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);




		/** RUNNING CLOUDSIM SIMULATIONS **/
		for(i = 0; i < 25 ; i++){
			simulation(i);
		}
				
		/** END OF EXEMPLE **/	
	}



	public static void simulation(int i){
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// Distributions are set up before createVmProfile, which reads vmlist, and before
			// createDatacenter, which sends vmlist and vmProfile to the datacenter.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();


			// Second step: Create  Network
			if (i == 0) {
				createNetworkTopology();
			}


			//Third step: Create Datacenters

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Third step: Creation of cloudlet

			addingFutureCloudlets(clBroker, broker, datacenter);
			
			
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			
			// References are cleared and a GC is requested between runs, because each run builds a
			// fresh broker and datacenter.
			Runtime.getRuntime().gc();

		
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


	public static void getCoeffObjFun(String[] valuesVariable){

	}

	/**
	 * Reads the five power profiles into ENERGY_PROFILS under keys 0..4 in array order. The
	 * parameters are used only in error messages, and the path is built from root_path_directory.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = new StringBuilder()
				.append(root_path_directory)
				.append("input/power_profils/")
				.toString();

		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = new StringBuilder().append(original_profils_path_file).append(file).toString();
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine; // Containing the line values
				// Holds at most 25 values, one per CSV line; a power profile with more than 25
				// lines throws ArrayIndexOutOfBoundsException, which the IOException handlers do
				// not catch.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//Get Power values stored at position 1;
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name
					+ "\nPlaced normally in: " + new_root_path_directory
					+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the power profiles, but reads the price profiles into PRICE_PROFILS.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = new StringBuilder()
				.append(root_path_directory)
				.append("input/price_profils/")
				.toString();

		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = new StringBuilder().append(original_profils_path_file).append(file).toString();
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine; // Containing the line values
				// Holds at most 6 values, one per CSV line; a price profile with more than 6 lines
				// throws ArrayIndexOutOfBoundsException. Unfilled slots stay null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//Get Price values stored at position 1;
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name
					+ "\nPlaced normally in: " + new_root_path_directory
					+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

    public static void createVmProfile() {
        for (Vm vm : vmlist) {
            int vmId = vm.getId();
            // floorMod keeps the profile index in 0..4 even for a negative region, e.g. region 7
            // gives 7 mod 5 = 2 and region -1 gives 4. The same index is later used for both the
            // energy and the price profile.
            int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
            vmProfile.put(vmId, chosenProfile);
        }
    }



	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Files cycle through three sizes, min, midpoint and max, by index; e.g. min 10 and max 30
		// give sizes 10, 20, 30, 10, ...
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i = 0; i < NB_FILE; i++){
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel" plus a letter for i mod 26 and a digit for i div 26, so rel
				// A0..Z0, then A1..Z1; from i = 260 on, relA10, relB10, ...
				String file_name = new StringBuilder().append("rel").append(Lettres.charAt(i % 26)).append(Math.floorDiv(i, 26)).toString();
				file = new org.cloudbus.cloudsim.File(file_name, file_size);
			} catch (ParameterException e) {
				// A file whose construction fails is still added as null, so the list length
				// always equals NB_FILE.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}
	
	
    public static DatacenterEO createDatacenter(String name, int run){
    	
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();
		
		// 2. A Machine contains one or more PEs or CPUs/Cores.

		int mips = VM_MIPS;

		// 3. Create PEs and add these into a list.

		//Intialization for DatacenterEO creation

		int ram = HOST_RAM; //host ram capacity
		long storage = HOST_HDD; //host storage
		int bw = VM_BW * VM_PER_HOST;


		// VM_COUNT is divided as a double before Math.ceil, so the ceil rounds
		// up: 10 VMs at 3 per host give 4 hosts.
		for (int i=0; i< ((int) Math.ceil((double) VM_COUNT / VM_PER_HOST)); i++){
			List<Pe> peList = new ArrayList<Pe>();

			for (int j=0; j<VM_PER_HOST; j++)
				peList.add(new Pe(j,new PeProvisionerSimple(mips)));
			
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
		
		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this datacenter is located
		double cost = 3.0;              // the cost of using processing in this datacenter
		double costPerMem = 0.05;		// the cost of using memory in this datacenter
		double costPerStorage = 0.001;	// the cost of using storage in this datacenter
		double costPerBw = 0.0;			// the cost of using bw in this datacenter

		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			datacenter = new DatacenterEOSpea2FFNoBN(
				name + run,
				characteristics,
				new VmAllocationPolicySimple(hostList),
				0.0,
				VM_PER_HOST,
				true,
				result_file + "_" + run + ".csv"
			);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			//Send VM list
			datacenter.sendVms(vmlist);
			//Send Energy Functions
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);

			//Send Price Functions
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			//Send Genetic Algorithm values
			datacenter.setTempParamModif(globalParam);

			//Send Objective function values
            datacenter.setPropECpower(0.5f);
            datacenter.setFFNoBnProp(1f / 16f);

            // Only the replication step is timed; the result is converted from milliseconds to
            // seconds, e.g. 2500 ms gives 2.5.
            double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime = System.currentTimeMillis();
			double stratTime = (endTime - beginTime) / 1000;
			writeStrategyTime(stratTime);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}


	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = new StringBuilder()
				.append(root_path_directory)
				.append("input/")
				.append(tempParamGaFile)
				.toString();
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read. Its values fill globalParam, which holds 2 values, so a
			// line with more than two values throws ArrayIndexOutOfBoundsException.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for (int i=0; i < paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}


		// Parameter modifications
		if (modify) {

			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(new StringBuilder()
						.append(Double.toString(globalParam[0] - 0.05))
						.append(",")
						.append(Double.toString(globalParam[1] + 0.05))
						.toString());
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = new StringBuilder()
				.append(root_path_directory)
				.append("input/")
				.append(tempCoeffGaFile)
				.toString();
		String coeffGrFile = new StringBuilder()
				.append(root_path_directory)
				.append("input/")
				.append(tempCoeffGrFile)
				.toString();
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Each coefficient file supplies one line of up to 6 comma-separated values. An empty
			// file makes readLine return null and throws NullPointerException.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i=0; i < paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i=0; i < paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {
		
		// The separator is forced to '.' so times stay parseable in CSV whatever the locale; the
		// pattern keeps at most 4 decimals.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		
        DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = new StringBuilder()
				.append(dft.format(time))
				.append("\n")
				.toString();
		
	    try {
	    	// Appends one line per run to a shared time file rather than overwriting it.
	    	FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);  
			file.append(data);
	    	file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
