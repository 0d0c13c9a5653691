package ixtetec;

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

public class SA_NRAC_Perf_XP1 extends Experience1_Factory {
	
	public SA_NRAC_Perf_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	// Initialize the energy profils to be used before the simulation runs
	public static String[] energy_profils_files = new String[] { "power_profil_1.csv", "power_profil_2.csv",
			"power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv" }; 
	
	// Initialize the price profils to be used before the simulation runs
	public static String[] price_profils_files = new String[] { "price_profil_1.csv", "price_profil_2.csv",
			"price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv" }; 
	
	// Holds the vm Id and the profile that will be used to calculate the usage
	// cost of the vm for a host
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();

	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "E2ARS_XP1");
		int i = 0;

		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// CloudSim specific configuration parameters
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
	
		// getting initial parameters
		try {
			getGaParam( false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);

		// Simulation Main Process
		for (i = 0; i < 5; i++) {
			simulation(i);
		}

	}

	// Main Simulation Process
	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities. 
			System.out.println(i);
			int num_user = 1; 
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// CloudSim.init is called again on every run to reset the simulation state before any
			// entity of that run is created.
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step:  Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Third step: Creation of the vm profiles
			createVmProfile();
			// Fourth step : Setting the network topology
			if (i == 0) {
				createNetworkTopology();
			}

			// Fifth step: Create Datacenters
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Sixth step: creation and initialization of the cloudlet
			addingFutureCloudlets(clBroker, broker, datacenter); 

			// Last step: Starts the simulation
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Outpouring simulation results
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			
			// Dropping the references before gc lets this run's entities be reclaimed before the
			// next run starts.
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	// Profils
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each energy profile file holds at most 25 rows, one value per row taken from the
				// second comma-separated column; a 26th row throws ArrayIndexOutOfBoundsException,
				// and a row without a comma fails on split index 1.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, so id 0 is
				// power_profil_1.csv. If a file is missing the run stops.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	// Profils
		public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
			original_profils_path_file = root_path_directory + "input/price_profils/";

			int profilId = 0;
			try {
				for (String file : price_profils_files) {
					int valueIndex = 0;
					String profil_path_file = original_profils_path_file + file;
					FileReader original_variable_reader = new FileReader(new File(profil_path_file));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
					String sCurrentLine;
					// Each price profile file holds at most 6 rows, again read from the second
					// column; unused slots stay null because the array is of boxed Double.
					Double[] priceValues = new Double[6];
					while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
						String varValues = sCurrentLine.split(",")[1];
						priceValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex++;
					}
					original_buffered_reader.close();
					PRICE_PROFILS.put(profilId, priceValues);
					profilId++;
				}

			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
						+ new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
						+ new_root_path_directory);
				e.printStackTrace();
			}
		}
	
	//Method that creates and initializes the VM profile
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// Assign the profile that will be used based on the region affiliated to the vm
			// since the region goes from 0 to n, we use floorMod to transform the value to
			// the appropriate corresponding region (from 0 to number_of_profiles)
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			// The same profile id is used for both the energy and the price lookup of this vm, so
			// both profile arrays must have the same number of entries.
			vmProfile.put(vmId, chosenProfile);
		}
	}

	// Creating the list of files in a quantity of NB_FILE
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Sizes cycle min, mid, max by file index; for example min 10 and max 20 give 10, 15, 20,
		// 10, ... The mid value is the rounded mean.
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };

		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				file = new org.cloudbus.cloudsim.File(
						"rel" + Lettres.charAt(i % Lettres.length()) + Math.floorDiv(i, 26),
						file_size);
			} catch (ParameterException e) {
				// A file that fails to build is kept in the list as null, so list indices still
				// match i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	// Creating the Datacenter
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a DatacenterEO:

		// 1. Creation of the physical machines
		List<Host> hostList = new ArrayList<Host>();

		// Host mips and bandwidth are sized so that every vm slot on the host can get its full
		// VM_MIPS and VM_BW.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		// One host per VM_PER_HOST vms, rounded up; for example 10 vms at 4 per host give 3 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {

			List<Pe> peList = new ArrayList<Pe>();

			// one PE per VM slot on the host
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		// 2. Creation of the feature requirements:
		// Creation of the characteristics object to the DatacenterEO
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		// 3. Creation of the DatacenterEO object:
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Each run writes to its own result file, suffixed with the run index, so the five
			// runs do not overwrite each other.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0,
					VM_PER_HOST, true, result_file + "_" + run + ".csv");
			
			// 3b. Setting the characteristics of the problem
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			//Send the vms
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Send the GA parameters
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower(0.5f);
			
			datacenter.setFFNoBnProp(0.0625f);
			
			// Only the replication strategy itself is timed; the value is converted from
			// milliseconds to seconds before it is written.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/* Getting the GA parameters for simulated annealing */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {

			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read; more than two values overflow globalParam, and an empty
			// file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		// When modify is set, the file is overwritten so that the next read gets the first value
		// lowered by 0.05 and the second raised by 0.05.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05)); 
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	

	}
	
	/* Getting the Coeffs obj fun for simulated annealing */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {

			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Each coefficient file has one line with at most six values; if a line is shorter,
			// the remaining coefficients keep their previous values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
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

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}
	
	public static void writeStrategyTime (Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal point is forced to '.' whatever the locale, so the CSV columns still parse;
		// up to four fraction digits are kept.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";
		try {
			// The file is opened in append mode, so each run adds one line to it.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
