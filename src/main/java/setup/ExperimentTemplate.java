package setup;

import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.UtilizationModel;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;

/**
 * 
 * Base class of the experiments.
 * In charge of reading the input file,
 * processing the file names and producing the result files.
 * 
 *
 */
public class ExperimentTemplate {

	/* Experiment and Datacenters Setup */

	// Files
	protected static int NB_FILE;
	protected static int FILE_SIZE_MIN;
	protected static int FILE_SIZE_MAX;

	// Datacenter broker
	protected static int NB_CLOUDLET;
	protected static int CLOUDLET_LENGTH_MIN;
	protected static int CLOUDLET_LENGTH_MAX;
	protected static int CLOUDLET_PES_NB;
	protected static int LAST_CLOUDLET_SEND;

	// Datacenter
	protected static int VM_PER_HOST;
	protected static int VM_PER_DC;
	protected static int DC_PER_REGION;
	protected static int REGION_PER_CLOUD;
	protected static int VM_PES_NB;
	protected static int VM_MIPS;
	protected static int VM_RAM;
	protected static int VM_BW;
	protected static int VM_SIZE;
	protected static int VM_DISK_SIZE;
	protected static int VM_COUNT;
	protected static int HOST_RAM;
	protected static int HOST_HDD;
	// Network
	protected static double PER_INTER_REG_BW;
	protected static double PER_INTRA_REGION_BW;
	protected static double PER_INTRA_DATACENTER_BW;
	protected static double PER_INTER_REG_DELAY;
	protected static double PER_INTRA_REGION_DELAY;
	protected static double PER_INTRA_DATACENTER_DELAY;

	// Costs
	protected static double RESP_TIME_SLO;
	protected static double EXEC_COST;
	protected static double PER_INTER_REG_BW_COST;
	protected static double PER_INTRA_REGION_BW_COST;
	protected static double PER_INTRA_DATACENTER_BW_COST;
	protected static double PER_MO_STORAGE_COST;
	protected static double PER_BREACH_PENALTY_COST;

	protected static double REVENUE_PER_CLOUDLET;
	protected static double REVENUE;

	/**
	 * List of Vms used by the simulation.
	 */
	protected static List<Vm> vmlist;

	/**
	 * List of File on which Vms and replication strategies should be performed on.
	 */
	protected static List<File> filelist;

	/**
	 * List of Cloudlets containing all data that should be processed during the
	 * simulation.
	 */
	protected static List<CloudletForFile> cloudletlist;

	/**
	 * Path of the root directory.
	 */
	protected static String root_path_directory;
	/**
	 * Name of the input file
	 */
	protected static String original_file_name;

	protected static String original_variable_path_file;
	protected static String original_profils_path_file;
	protected static String result_path_directory;
	/**
	 * Path to the file to write simulation results.
	 */
	protected static String result_file;

	protected static String cloudlet_result_file;

	protected static String global_result_file;
	protected static int index_result = -1;

	protected static String strategyName;

	public ExperimentTemplate(String root_path_directory, String original_file_name, String strategyName) {
		ExperimentTemplate.root_path_directory = root_path_directory;
		ExperimentTemplate.original_file_name = original_file_name;
		ExperimentTemplate.strategyName = strategyName;
		// Parameters are loaded and applied as soon as the object is built. The values are static,
		// so every instance shares the last configuration loaded.
		String[] valuesVariable = getOriginalVariables(root_path_directory, ExperimentTemplate.original_file_name);
		experimentSetup(valuesVariable);
	}

	/**
	 * 
	 * Create a String array containing information to configure the simulation.
	 * Values are read from the input file
	 * 
	 * @param new_root_path_directory Path to the root directory
	 * @param new_original_file_name  File name of the input file
	 * @return String containing config information on how to run the XP
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
		// Built from the static fields set by the constructor, not from the method parameters. The
		// parameters appear only in the error messages.
		original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
		// Showing the current directory
		System.out.println(original_variable_path_file);
		int i= 0;
		// Holds exactly the 34 parameters read by experimentSetup, one per input line, taken from
		// the second comma-separated field. More lines overflow the array. Fewer lines leave null
		// entries, and the parse in experimentSetup then fails.
		String[] varValues = new String[34];
		try {

			FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues[i]= sCurrentLine.split(",")[1];
				i++;
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out
					.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		return varValues;
	}

	/**
	 * Setup the parameters for the experiment given an array containing them.
	 * 
	 * @param valuesVariable String array containing the parameters values.
	 */
	public static void experimentSetup(String[] valuesVariable) {

		// The order of these reads must match the line order of the input CSV exactly. Each index
		// is tied to its line position.
		int i = 0;
		NB_FILE = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);
		i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);
		i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);
		i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
		i++;

		// The derived values are computed last because they depend on fields parsed above.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
	}
	/**
	 * 
	 * @return Revenue for the current Experiment.
	 */
	public static double getRevenue() {
		
		// Total revenue assumes every cloudlet pays. For example, 0.5 per cloudlet and 200
		// cloudlets gives 100.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}
	/**
	 * 
	 * @return Number of VM in the current Experiment.
	 */
	public static int getVmCount() {
		
		// Total VMs across the whole cloud. For example, 4 per DC, 2 DCs per region and 3 regions
		// gives 24.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}
/**
 * Manage the folders and result files for output.
 */
	public static void fileManagement() {
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The other result file names come from the global name by swapping its prefix. The text
		// used is a literal with no regex metacharacters, so replaceAll acts as a plain replace.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		cloudlet_result_file = global_result_file.replaceAll("Global_Result_", "Cloudlet_Result_");
	}

	/**
	 * Initialize the result files in a new numbered result directory.
	 * 
	 * @param new_root_path_directory Path to the root directory
	 * @param drStrategy              Name of the DR strategy being tested
	 * @param new_original_file_name  Name of the input file
	 * @return Path of the global result file, without extension
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy,
			String new_original_file_name) {
		FileWriter fileWriter = null;
		result_path_directory = root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);

		// The starting index is computed only on the first call. For an existing strategy folder
		// it is the number of entries already there, which may include version_XP.csv as well as
		// result directories. The loop below then moves it to the first unused index.
		if (index_result == -1) {
			if (!ResultPath.exists()) {
				ResultPath.mkdirs();
				index_result = 1;
			} else {
				index_result = ResultPath.list().length;
			}
		}

		// substring(4) drops the first four characters of the input file name and throws if the
		// name is shorter than four characters.
		String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result
				+ "/";
		String resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		// Skip every index whose directory already exists, so a new run never writes into an
		// earlier run's folder. index_result is static, so later calls in the same JVM continue
		// from the last index used.
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}

		ResultPath.mkdirs();

		String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4)
				+ "_N" + index_result;
		try {
			fileWriter = new FileWriter(result + ".csv");
			// The header is written once here. writeDatacenterStats then appends one row per
			// datacenter in the same column order.
			fileWriter.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,EnergyNetwork,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			fileWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Append a line to the version_XP.csv file that is in the output folder of the
	 * strategy, creating it with its header if it does not exist.
	 * 
	 * The version file lists the parameters used by each result.
	 * 
	 * @param result_filepath Path to the result output path WITHOUT extension file:
	 *                        output/Resultat_DRName_Simulation_Scenario_LogNumber/
	 * @param valuesVariable  Parameter values of the experiment
	 */
	protected static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		// The last path segment becomes the row label. A trailing "/" would make that segment
		// empty.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length - 1];
		String varValues = filename + ",";
		String versionFile = root_path_directory + "output/" + strategyName + "/" + "version_XP.csv";
		
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the version file is created. Later runs only append one
		// row each.
		if(!versionResultFile.exists()) {
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(versionFile);
				fileWriter.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n"); //line header
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Values are joined with commas and the row ends with a newline after the last value.
		for (int i = 0 ; i<valuesVariable.length;i++) {
			if(i == valuesVariable.length-1) {
				varValues = varValues + valuesVariable[i] + "\n";
			}else {
				varValues = varValues + valuesVariable[i] + ",";
			}
		}
		try {
			FileWriter fileWriter = new FileWriter(versionResultFile, true);
			fileWriter.append(varValues);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a DatacenterBrokerEO from the parameters.
	 * 
	 * @param name Name of the Broker
	 * @param i    Identifier number appended to the cloudlet result file name
	 * @return Return a working DatacenterBrokerEO, or null on failure
	 */
	protected static DatacenterBrokerEO createBroker(String name, int i) {

		DatacenterBrokerEO broker = null;
		try {
			// Each broker gets its own cloudlet result file, suffixed with i. For example, i = 2
			// gives <cloudlet_result_file>_2.csv.
			broker = new DatacenterBrokerEO(name, cloudlet_result_file + "_" + i + ".csv");
		} catch (Exception e) {
			e.printStackTrace();
			// Any construction error returns null, so callers must check the result.
			return null;
		}
		return broker;
	}

	/**
	 * Creates NB_FILE files.
	 * 
	 * @return Return a List of Files
	 */
	protected static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		Random rng = new Random();

		for (int i = 0; i < NB_FILE; i++) {
			File file = null;
			// nextInt(bound) requires the difference between max and min size to be positive
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			// add min size as starting point
			file_size = file_size + FILE_SIZE_MIN;
			try {
				// If the File constructor rejects its arguments, a null entry is still added,
				// which keeps list positions aligned with file numbers.
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Generates a file name and properly handles filenames that are too large
	 * following a relXX format.
	 * 
	 * @param i File number 
	 * @return Name of the file
	 */

	public static String createFilename(int i) {
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String Chiffres = "0123456789";
		// Names cover four bands. i 0..25 gives relA..relZ. i 26..285 gives one letter and one
		// digit: i=26 gives relA0 and i=285 (tmpi 259) gives relZ9. i 286..2885 gives a letter and
		// two digits: i=286 gives relA00 and i=2885 gives relZ99. i 2886..28885 gives a letter and
		// three digits. Any larger i returns null.
		if (i < 26) {
			return "rel" + Lettres.charAt(i);
		} else if (i < 286) {
			int tmpi = i - 26;
			return "rel" + Lettres.charAt(Math.floorDiv(tmpi, 10)) + Chiffres.charAt(tmpi % 10);
		} else if (i < 2886) {
			int tmpi = i - 26 - 260;
			int rest = tmpi % 100;
			return "rel" + Lettres.charAt(Math.floorDiv(tmpi, 100)) + Chiffres.charAt(Math.floorDiv(rest, 10))
			+ Chiffres.charAt(rest % 10);
		} else if (i < 28886) {
			int tmpi = i - 26 - 260 - 2600;
			int rest1 = tmpi % 1000;
			int rest2 = rest1 % 100;
			return "rel" + Lettres.charAt(Math.floorDiv(tmpi, 1000)) + Chiffres.charAt(Math.floorDiv(rest1, 100))
			+ Chiffres.charAt(Math.floorDiv(rest2, 10)) + Chiffres.charAt(rest2 % 10);
		}
		return null;
	}

	/**
	 * 
	 * Creates a list of simple VMs.
	 * 
	 * @param bokerId  ID of the associated broker
	 * @param fileList List of files to dispatch in the VMs
	 * 
	 * @return List of all VMs created, arranged in Region/DB/VM trees
	 * @see #createVms(int bokerId, List<File> fileList, long Seed)
	 */
	protected static List<Vm> createVms(int bokerId, List<File> fileList) {
		// -1 selects an unseeded generator in the overload.
		return createVms(bokerId, fileList,-1L);
	}

	/**
	 * Creates a list of VM including a seed to produce consistent processes.
	 * @param bokerId  ID of the associated broker
	 * @param fileList List of files to dispatch in the VMs
	 * @param Seed Seed for the random number generator, negative for an unseeded one
	 * @return List of all VMs created, arranged in Region/DB/VM trees
	 * 
	 */
	protected static List<Vm> createVms(int bokerId, List<File> fileList, long Seed) {
		String vmm = "Xen";
		ArrayList<Vm> listofVm = new ArrayList<>();
		Random rng ;
		// Any negative seed gives a run that differs each time. Zero or a positive seed gives a
		// repeatable file placement.
		if (Seed<0) {
			 rng = new Random();
		}else {
			 rng = new Random(Seed);
		}

		// VM Description
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
		int mips;
		int diskSize;

		int id = 0;
		// Loops are 1-based, so region, dc and node numbers in hierName start at 1. VM ids still
		// run from 0 to VM_COUNT-1 in creation order.
		for (int reg = 1; reg < REGION_PER_CLOUD + 1; reg++) {
			for (int dc = 1; dc < DC_PER_REGION + 1; dc++) {
				for (int node = 1; node < VM_PER_DC + 1; node++) {
					mips = VM_MIPS;
					diskSize = VM_DISK_SIZE;
					// Hierarchical name: region*10000 + dc*1000 + node, so region 2, dc 3, node 5
					// gives 23005. The digits stay distinct only while node < 1000 and dc < 10.
					int hierName = reg * 10000;
					hierName = hierName + dc * 1000;
					hierName = hierName + node;

					Storage stor = null;
					try {
						// If the storage cannot be built, the VM is still created, but with a null
						// storage.
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}

					Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName,
							new CloudletSchedulerTimeSharedUpdate());
					listofVm.add(vm);
					id++;
				}
			}
		}

		for (File file : fileList) {
			// Each file goes to one uniformly chosen VM in [0, VM_COUNT). VM_COUNT must equal the
			// number of VMs built above, and it does when both come from the same experimentSetup
			// values.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}
		return listofVm;
	}

	/**
	 * Creation of cloudlets.
	 * @param brokerId ID of the associated broker
	 * @return List of all created cloudlets
	 * @see #createCloudlets(int brokerId, int nbCloudlets, int idShift)
	 */
	protected static List<CloudletForFile> createCloudlets(int brokerId) {

		return createCloudlets(brokerId, NB_CLOUDLET, 0);
	}
	
	/**
	 * Creation of cloudlets.
	 * @param brokerId ID of the associated broker
	 * @param nbCloudlets Number of cloudlets to create
	 * @return List of all created cloudlets
	 * @see #createCloudlets(int brokerId, int nbCloudlets, int idShift)
	 */
	protected static List<CloudletForFile> createCloudlets(int brokerId, int nbCloudlets) {
		return createCloudlets(brokerId, nbCloudlets, 0);
	}
	/**
	 * 
	 * Creates a List of Cloudlet for the simulation
	 * 
	 * @param brokerId   ID of the associated broker
	 * @param nbCloudlets Number of cloudlets to create
	 * @param idShift Shift the number Id of the cloudlets.
	 * @return cloudletList List of created cloudlets.
	 */
	protected static List<CloudletForFile> createCloudlets(int brokerId, int nbCloudlets, int idShift) {
		List<CloudletForFile> cloudletList = new ArrayList<CloudletForFile>();
		Random rng = new Random();
		// Cloudlet properties
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		for (int i = 1; i <= nbCloudlets; i++) {
			// Getting a random number for cloudlet's length between min and max
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			length = length + CLOUDLET_LENGTH_MIN;

			// Number of processing elements needed by a cloudlet
			int pes_number = CLOUDLET_PES_NB;
			// Create a new cloudlet containing all the properties
			CloudletForFile cloudletForFile = new CloudletForFile(i + idShift, length, pes_number,
					(FILE_SIZE_MAX - FILE_SIZE_MIN) / 2, outputSize,
					UM, UM, UM);
			// Associate the cloudlet to its broker
			cloudletForFile.setUserId(brokerId);

			// Cloudlets go to VMs round-robin by id. Numbering starts at 1, so with VM_COUNT = 4,
			// cloudlets 1,2,3,4 go to VMs 1,2,3,0.
			cloudletForFile.setVmId(i%VM_COUNT);

			// Add the cloudlet to the pending queue
			cloudletList.add(cloudletForFile);

		}
		return cloudletList;
	}

	/**
	 * Creates the networkTopology in charge of BW between VMs
	 */
	protected static void createNetworkTopology() {
		// Arrays are indexed directly by VM id. This works because createVms assigns ids 0..n-1 in
		// list order.
		int[] vmsIds = new int[vmlist.size()];
		double[][] bws = new double[vmlist.size()][vmlist.size()];
		double[][] delays = new double[vmlist.size()][vmlist.size()];

		for (int i = 0; i < vmlist.size(); i++) {
			Vm srcVm = vmlist.get(i);
			vmsIds[srcVm.getId()] = srcVm.getId();
			for (int j = 0; j < vmlist.size(); j++) {
				Vm dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				double delay;
				double bw;
				// The datacenter comparison only matters inside one region, because DC numbers
				// repeat in every region. A same-DC pair takes the intra-datacenter values, which
				// override the intra-region ones.
				if (srcRegion == dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if (srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				} else {
					delay = PER_INTER_REG_DELAY;
					bw = PER_INTER_REG_BW;
				}
				// Every ordered pair is filled, including a VM to itself, which gets the
				// intra-datacenter values.
				bws[srcVm.getId()][dstVm.getId()] = bw;
				delays[srcVm.getId()][dstVm.getId()] = delay;
			}
		}

		// All links are registered in one call after both matrices are complete.
		FasterNetworkTopology.addMultipleLinks(vmsIds, bws, delays);
	}

	/**
	 * Appends the energy and cost statistics of a datacenter to the global result file.
	 * @param datacenter0 Datacenter whose statistics are written
	 */
	public static void writeDatacenterStats(DatacenterEO datacenter0) {

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// A fixed '.' decimal separator keeps numbers from inserting commas into the CSV under
		// locales that use a decimal comma. The pattern prints at most four decimals with no
		// grouping.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = datacenter0.getName() + "," + dft.format(datacenter0.getEnergyConsum()) + ","
				+ dft.format(datacenter0.getTotalCpuEnergy()) + "," + dft.format(datacenter0.getTotalRamEnergy()) + ","
				+ dft.format(datacenter0.getTotalNicEnergy()) + "," + dft.format(datacenter0.getTotalHddEnergy()) + ","
				+ dft.format(datacenter0.getTotalNetworkEnergy()) + "," + dft.format(datacenter0.getReplicationEventCounter())
				+ "," + dft.format(datacenter0.getNumberOfSLABreach()) + "," + dft.format(datacenter0.getInterRegionTransfer()) 
				+ "," + dft.format(datacenter0.getIntraRegionTransfer()) + "," + dft.format(datacenter0.getIntraDatacenterTransfer())
				+ "," + dft.format(datacenter0.getInterRegionBwCostTotal()) + "," + dft.format(datacenter0.getIntraRegionBwCostTotal())
				+ "," + dft.format(datacenter0.getIntraDatacenterBwCostTotal()) + "," + dft.format(datacenter0.getBwCostTotal()) 
				+ "," + dft.format(datacenter0.getStorageCostTotal()) + "," + dft.format(datacenter0.getExecutionCostTotal()) 
				+ "," + dft.format(datacenter0.getPenaltyCostTotal()) + "," + dft.format(datacenter0.getRevenue()) +"\n" ;

		FileWriter fileWriter = null;
		try {
			// The file is opened in append mode, so each datacenter adds a row below the header.
			fileWriter = new FileWriter(global_result_file + ".csv", true);
			fileWriter.append(data);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";
		
		FileWriter fileWriter = null;
		try {
			// Strategy times go to a separate CSV next to the global file, one value per line,
			// appended on each call.
			fileWriter = new FileWriter(global_result_file + "_strat_time.csv", true);
			fileWriter.append(data);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
