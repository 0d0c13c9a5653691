/*
 * Runs a CloudSim data-replication experiment five times in a row. It first loads the variable
 * table, five energy profiles, five price profiles, two GA parameters and two sets of objective
 * coefficients into static fields. Each repetition then rebuilds the CloudSim state, maps every VM
 * to a profile index, and builds a datacenter that receives those fields and times its replication
 * step before the simulation runs and its statistics are written. The profiles, parameters and
 * result_file must be set before simulation() runs, because createDatacenter hands them to the
 * datacenter and names its output file after result_file.
 */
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

public class SA_NRAC_Perf_EX_XP5 extends Experience3_Factory{

	public SA_NRAC_Perf_EX_XP5(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Read in this order, so each file's position (0 to 4) becomes its key in ENERGY_PROFILS.
	 */
	public static String []  energy_profils_files = new String[] {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/**
	 * Besides naming the price files, the length of this array (5) is the modulus createVmProfile
	 * uses to pick a profile index.
	 */
	public static String []  price_profils_files = new String[] { "price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index in 0..4; the same map is sent to the datacenter as both the
	 * energy and the price profile choice.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>(); 
	/**
	 * Each value holds up to 25 readings, one per line of a power profile file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Each value holds up to 6 readings, one per line of a price profile file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile ="optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv and passed to the datacenter through
	 * setTempParamModif; a line with more than two fields overflows it.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile ="optiParam/coeffGa.csv";
	/**
	 * Six slots, so a coefficient line with more than six fields throws
	 * ArrayIndexOutOfBoundsException, which the reader does not catch.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile ="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	////////////////////////////////////////////////////////////////////////
	/**
	 * Creates main() to run this experience
	 */
	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_5", "PerfEX_XP5");
		/**
		* Getting and extracting the variables and their values from the Original variable table file
		*/
		int i = 0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		/**
		 * Experiment parameter setup
		 */
		 experimentSetup(valuesVariable);
		 
		 /***
		  * Extract the list of profils data from a file
		  */
		 getEnergyProfils(root_path_directory, original_file_name);
		 getPriceProfils(root_path_directory, original_file_name);
		 
		 try {
			// false means param.csv is only read and is not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		/**
		 * Management of the global result file
		 */
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run file name is the global one with the prefix swapped, e.g.
		// ".../Global_Result_X" becomes ".../Result_X"; createDatacenter then appends "_0.csv" to
		// "_4.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file, valuesVariable);
		
		// Run the repetitions of the simulation
		for (i = 0; i < 5; i++) {
			simulation(i);
		}
		
	}
	
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// Initialize the CloudSim library
			int num_user = 1; 												// number of grid users
			Calendar calendar = Calendar.getInstance(); 					// Calendar whose fields have been initialized with the current date and time.
			boolean trace_flag = false; 									// trace events
			// Resets CloudSim for this repetition; it has to run before the broker and datacenter
			// entities are created.
			CloudSim.init(num_user, calendar, trace_flag);					// Initialize the CloudSim library

			// Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			// Creation of Cloudlets file brokers
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Create VM profil (VM id & corresponding profil)
			
			createVmProfile();
			

		// Create the new datacenter
			
			
			DatacenterEO datacenter = null;
			
			// The network topology is only created on the first repetition
			if (i == 0)  
				createNetworkTopology();
			
			// The datacenter is named strategyName followed by the repetition index, and the
			// profiles, parameters and vmProfile built earlier are handed to it here.
			datacenter = createDatacenter(strategyName, i);

		// Create the Cloudlets by calling the corresponding Creation function
			addingFutureCloudlets(clBroker, broker, datacenter);
		
		// Starts the simulation
			CloudSim.startSimulation();

		// Stop the simulation
			CloudSim.stopSimulation();

		// Print out the simulation results by calling the writer function
			writeDatacenterStats(datacenter);
	        
		// Release broker and datacenter, then request garbage collection
			broker = null;
			clBroker = null;				
			datacenter = null;
			Runtime.getRuntime().gc();		
		}
		catch (Exception e) {
			// An exception in one repetition is only printed, so the loop in main goes on with the
			// next one.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	
	}

	public static void getCoeffObjFun(String[] valuesVariable) {

	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

		// Overwrites the inherited path field; the paths are built from the static
		// root_path_directory, while the two parameters appear only in error messages.
		original_profils_path_file = root_path_directory + "input/" + "power_profils/" ;

		int profilId = 0;
		
		try {
			for (String file : energy_profils_files) {
				
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;

				// Loading the original variable file
				FileReader original_variable_reader;
				
				original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Extracting the variable line by line
				String sCurrentLine;
				// A file with more than 25 lines overflows this array; a shorter one leaves
				// trailing null entries.
				Double []  energyValues = new Double [25];
				
				while( (sCurrentLine = original_buffered_reader.readLine()) != null ) {

					// Takes the second comma-separated field, e.g. "3,0.42" yields 0.42; a line
					// without a comma throws ArrayIndexOutOfBoundsException, which neither catch
					// clause handles.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex]	= Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId ++;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name 
					+ "\nPlaced normally in: " + new_root_path_directory
					+ "\nIs not found");
			e.printStackTrace();
			// A missing profile file is fatal: the wrapped exception escapes main before any
			// simulation runs, whereas an IOException is only printed and leaves ENERGY_PROFILS
			// partly filled.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	
	/////////////////////////////////////////////////////////////
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {

		// Same reading scheme as getEnergyProfils, but from the price_profils folder and into
		// six-slot arrays, so a price file may have at most six lines.
		original_profils_path_file = root_path_directory + "input/" + "price_profils/" ;

		int profilId = 0;
		
		try {
			for (String file : price_profils_files) {
				
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;

				// Loading the original variable file
				FileReader original_variable_reader;
				
				original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Extracting the variable line by line
				String sCurrentLine;
				Double []  priceValues = new Double [6];
				
				while( (sCurrentLine = original_buffered_reader.readLine()) != null ) {

					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex]	= Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId ++;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name 
					+ "\nPlaced normally in: " + new_root_path_directory
					+ "\nIs not found");
			e.printStackTrace();
			// As with energy profiles, a missing file stops the program while other read errors
			// are only printed.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}

	}
	
	public static void createVmProfile() {
		for (Vm vm : vmlist ) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for negative regions, e.g. region 7 gives 2
			// and region -1 gives 4; a VM id seen again in a later run is simply overwritten.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);

		}
		
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through minimum, midpoint and maximum.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		/***
		 * Generating a list of files
		 */
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file = null;
		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 

		// The midpoint is rounded, e.g. min 10 and max 15 give 12.5, which rounds to 13.
		int [] sizeFileList =  {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) /2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			try {
				// Name is a letter from i % 26 followed by a digit from i / 26, e.g. i = 27 gives
				// "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + (Lettres.charAt(i%26)) +"" + (Math.floorDiv(i, 26)), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is added as null, so the list always has NB_FILE
				// entries and positions stay aligned with i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name, int run) {

		///	List to store our created hosts
		List<Host> hostList = new ArrayList<Host>();

		///	New information about the host hardware
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD; 
		// Host bandwidth is sized so that every VM on a full host can get VM_BW.
		int bw = VM_BW * VM_PER_HOST;

		///	Create a Host List which contains each Host Characteristics
		for(int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) { 

			// There are ceil(VM_COUNT / VM_PER_HOST) hosts, e.g. 10 VMs at 4 per host give 3
			// hosts, the last one only partly used.
			List<Pe> peList = new ArrayList<Pe>(); 
			
			for(int j = 0; j < VM_PER_HOST; j++) { // one Pe per VM on the host
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			} 

			// Hosts get ids 0, 1, 2, and so on, with identical capacities but their own
			// provisioner objects.
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		} 

		///	New information about the datacenter resource characteristics
		String arch = "x86"; 
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0; 
		double cost = 3.0; 
		double costPerMem = 0.05; 
		double costPerStorage = 0.001; 
		double costPerBw = 0.0; 

		///	Create a DatacenterCharacteristics object that stores the characteristics of a data center: architecture, OS, list of Machines, allocation policy: time or space-shared, time zone and its price (G$/Pe time unit).
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, 
		time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOSpea2FFNoBN datacenter = null;

		try {
			// Each run writes to its own file, result_file + "_" + run + ".csv", so repetitions do
			// not overwrite each other.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true , result_file + "_" + run + ".csv");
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
			// vmProfile is passed again here, so a VM's price profile index always equals its
			// energy profile index.
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0f);
			datacenter.setFFNoBnProp(0.0625f);

			// Because beginTime is a double, the division is in floating point, e.g. 2500 ms
			// becomes 2.5 seconds.
			double beginTime = System.currentTimeMillis() ;
	   		datacenter.dataReplicationHS(vmlist, filelist);
	   		writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);

		} catch (Exception e) {
			e.printStackTrace();
			// Any setup or replication failure is rethrown, ending this repetition through the
			// catch in simulation.
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * Reads only the first line of param.csv; an empty file gives zero fields and leaves
	 * globalParam unchanged.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try {
			FileReader original_variable_reader;
			original_variable_reader = new FileReader(new File(GaParamFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue  = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i =0 ; i <  paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile 
					+ "\nPlaced normally in: " + root_path_directory + "input/" 
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
		
		// When modify is true, the file is rewritten with the first value lowered and the second
		// raised by 0.05, e.g. "0.5,0.3" becomes "0.45,0.35", while globalParam itself keeps the
		// values just read.
		if(modify) {
			FileWriter paramModifier;
			try {
				// false makes the writer truncate the file instead of appending to it.
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," 
						+ Double.toString(globalParam[1] +  0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
		}
	}
	
	/**
	 * Loads coeffGa.csv and then coeffGr.csv; if the first file is missing, the second is never
	 * read.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// Tracks which file is being read so the error messages name the right one.
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader;
			original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Unlike getGaParam, an empty file makes readLine return null, and the split throws a
			// NullPointerException that is not caught here.
			String[] paramValue  = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0 ; i <  paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue  = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0 ; i <  paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile 
					+ "\nPlaced normally in: " + root_path_directory + "input/" 
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
	}
	
	/***
	 * Appends the replication strategy's running time (in seconds) to the strategy time file
	 * @param time
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces '.' as the decimal point whatever the default locale is.
		ds.setDecimalSeparator('.');
		// Keeps at most four decimals, e.g. 2.34567 is written as "2.3457" and 3.0 as "3".
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) + "\n";
		try {
			// Opened in append mode, so each repetition adds one line to the same timing file.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
