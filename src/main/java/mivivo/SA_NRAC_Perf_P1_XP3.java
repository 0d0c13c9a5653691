package mivivo;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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

public class SA_NRAC_Perf_P1_XP3 extends Experience2_Factory {

	public SA_NRAC_Perf_P1_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** The energy profils files. */
	public static String energy_profils_files[] = { "power_profil_1.csv", "power_profil_2.csv",
			"power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv" };

	/** The price profils files. */
	public static String price_profils_files[] = { "price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv", "price_profil_5.csv" };
	
	/**
	 * Keyed by VM id; each run rewrites the entries for the current vmlist, and entries from
	 * earlier runs stay in place.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/** The energy profils. */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	
	/** The price profils */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Creates the main() to run this example.
	 * @param args 
	 * 			 the args
	 */
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/",
				"Var_XP_3", "Perf_P1");
		String[] valuesVariable;
		int i = 0;

		// getting the Original data from the file
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// Specifying parameter using the datas got
		experimentSetup(valuesVariable);

		// Specifying energy variable and the path to them
		getEnergyProfils(root_path_directory, original_file_name);

		// Specifying price variable and the path to them
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);
		
		// Get the Genetic algorithm parameter input
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		/// Starting the File Management (Adding header in the execution time
		/// file). This part allows to know if the file is new
		/// to have a header or not.
		System.out.println("Starting Exemple File Management");
		fileManagement();

		// Updating the execution file result by adding variable, metrics to have a
		// whole output file
		updateVersionResultFile(result_file, valuesVariable);

		// Each of the 25 runs gets its index, which names the broker, the datacenter and that
		// run's result file.
		for(i = 0; i<25;i++) {
			simulation(i);
		}
	}

	/**
	 * Creates the fixed needed entities: datacenters and broker. Then create VMs
	 * accordingly to the DC characteristics Creates and submit Cloudlets according
	 * to the VMs
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);

			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// This resets CloudSim's global state, so it must come before the broker, the VMs and
			// the datacenter of each run are built.
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create the broker
			DatacenterBrokerEO broker;

			broker = createBroker("Final_Broker",i);

			// Setup distribution rules (percentages of distribution)
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Create Vm Profile in accordance to the VM REG
			createVmProfile();

			// The network topology is built only on the first run and stays in place for the later
			// runs.
			if (i == 0)
				// Initialize network Topologie
				createNetworkTopology();
			
			// Initialize the datacenter(s)
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			// Sixth step: Starts the simulation after sending all cloudlets to
			// repeat
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;

			// The references are dropped and a collection is requested so that finished runs can
			// be reclaimed before the next one.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	/**
	 * Get all the energy profils
	 * 
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

		// This shared field is overwritten by getPriceProfils, so each loader sets it before
		// reading.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0;

		try {
			for (String file : energy_profils_files) {

				BufferedReader original_buffered_reader;
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				String[] sArray;
				String sCurrentLine;

				// One value is taken from the second column of each line. A file with more than 25
				// lines throws ArrayIndexOutOfBoundsException, which is not caught here. A file
				// with fewer lines leaves the remaining slots null.
				Double[] energyValues = new Double[25];

				// Getting the file vars and ready it to get the parameters
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					sArray = sCurrentLine.split(",");
					String varValues = sArray[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();

				// The profile id is the file's position in energy_profils_files, which is what the
				// floorMod index in createVmProfile points to.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			// The message names the variable file passed in, not the profile file that failed.
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Get all the price profils
	 * 
	 * @param new_original_file_name
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {

		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0;

		try {
			for (String file : price_profils_files) {

				BufferedReader original_buffered_reader;
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				String[] sArray;
				String sCurrentLine;

				// Each price file holds at most 6 lines under the same second-column rule; missing
				// lines stay null.
				Double[] priceValues = new Double[6];

				// Getting the file vars and ready it to get the parameters
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					sArray = sCurrentLine.split(",");
					String varValues = sArray[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();

				// The profile id is the file's position in price_profils_files.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {

		for (Vm vm : vmlist) {
			Integer vmId = vm.getId();
			// Get the appropriate profile regarding the VM reg
			Integer chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);			
		}
		
	}

	/**
	 * Creates the files, cycling through the min, middle and max sizes
	 */

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size;
		org.cloudbus.cloudsim.File file;
		
		int[] sizeFileList = {
				FILE_SIZE_MIN, 
				Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),
				FILE_SIZE_MAX
				};

		for (int i = 0; i < NB_FILE; i++) {
			// File sizes cycle through min, middle and max, so files 0, 1, 2, 3 get min, middle,
			// max, min.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// The letter is i mod 26 and the digit is i / 26, e.g. i = 27 gives "relB1".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), // relA0
																										// ..
																										// relZ9
						file_size);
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

	public static DatacenterSLO createDatacenter(String name, int run) {

		// Here are the steps needed to create a DataCenterSLOSPEA2
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.

		int mips = VM_MIPS; // Nombre d'instruction

		// 4. Create Host with its id and list of PEs and add them
		// to the list of machines
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;

		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			// 3. Create PEs and add these into a list.
			List<Pe> peList = new ArrayList<Pe>();
			
			for (int j = 0; j<VM_PER_HOST; j++)
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
				
			hostList.add(new Host(
					i, // Host id 
					new RamProvisionerSimple(ram), // ram 
					new BwProvisionerSimple(bw), // and Bw
					storage, // Storage
					peList, // PEs
					new VmSchedulerTimeShared(peList)// VmScheduler
			));
		}

		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource located
		double cost = 3.0; // the cost of using processing in this resource
		double costPerMem = 0.05; // the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this resource ( $ per Gb and month)
		double costPerBw = 0.0; // the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);
		// 6. Finally, we need to create a DataCenterSLOSPEA2 object.
		DatacenterSLOSpea2FFNoBN datacenter = null;
		
		try {
			// The run number is appended to the datacenter name and to its result file, so each
			// run writes its own file, e.g. run 3 writes result_file + "_3.csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList),
					0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The same vmProfile map selects both the energy profile and the price profile of each
			// VM.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// globalParam must already be filled by getGaParam, which main calls before any run
			// starts.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 0.001);
			
			// Only dataReplicationHS is timed; the elapsed milliseconds are divided by 1000, so
			// 2500 ms is recorded as 2.5.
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
	 * Get the desired parameter from a file using the list of the file to edit
	 *
	 * @param modify
	 *            whether to rewrite the parameter file with shifted values
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try {
			// Getting the file vars and ready it to get the parameters
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++)
				globalParam[i] = Double.parseDouble(paramValue[i]);
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory
					+ "input/");
			e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);

				// With modify set, the file is overwritten, not appended to: the first value is
				// lowered by 0.05 and the second raised by 0.05, e.g. 0.5,0.5 becomes 0.45,0.55.
				// The shifted values apply on the next load; globalParam is left unchanged.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));

				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			// Getting the file vars and ready it to get the parameters
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Each coefficient file gives one comma-separated line of at most six values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++)
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			
			// Getting the file vars and ready it to get the parameters
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++)
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory
					+ "input/");
			e.printStackTrace();
		}
	}
	
	/**
	 * Append the strategy execution time to the strategy time file
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal point is fixed to '.' whatever the default locale is, so the CSV stays
		// parseable.
		ds.setDecimalSeparator('.');
		// At most four decimals are kept and trailing zeros are dropped, e.g. 2.34567 becomes
		// "2.3457" and 3.0 becomes "3".
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";

		try {
			// The file is opened in append mode, so each run adds one line to the shared strategy
			// time file.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);

			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
