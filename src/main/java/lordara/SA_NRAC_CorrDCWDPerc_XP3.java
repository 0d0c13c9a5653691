package lordara;

import ValtaTro.DatacenterCorrDCWDPerc;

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

public class SA_NRAC_CorrDCWDPerc_XP3 extends Experience3_Factory{

	public SA_NRAC_CorrDCWDPerc_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	// Energy and price profile files
	public static String[] energy_profils_files = { "power_profil_1.csv",
												   "power_profil_2.csv",
												   "power_profil_3.csv",
												   "power_profil_4.csv",
												   "power_profil_5.csv"};
	
	public static String[] price_profils_files = { "price_profil_1.csv",
			   "price_profil_2.csv",
			   "price_profil_3.csv",
			   "price_profil_4.csv",
			   "price_profil_5.csv"};

	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];



	public static void main(String args[]) {

		// Set file path for the experimentation template
		new ExperimentTemplate (System.getProperty("user.dir") + "/experience/", "Var_XP_3", "CorrDcWDPerc_XP3");

		//Loading original variables data
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// Set values of the experiment setup
		experimentSetup(valuesVariable);
		
		// Loading the energy profiles arrays
		getEnergyProfils(root_path_directory, original_file_name);
		// Loading the price profiles arrays
		getPriceProfils(root_path_directory, original_file_name);
		
		// Loading the global parameters of the simulation for the strategy
		try {
			// Missing files are caught and printed inside these methods. Execution then goes on
			// with the arrays still at 0.0.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		

		//Manage the result Files
		System.out.println("Starting Exemple File Management");
		fileManagement();
		// The version entry for this variable set is written once, before any of the runs.
		updateVersionResultFile(result_file, valuesVariable);
		
		// Five independent runs. The index selects the broker, the datacenter name and the result
		// file suffix.
		for(i=0; i<5; i++) {
			simulation(i);
		}

	}

	public static void simulation(int i) {	
		try {
			System.out.println(i);
			// Initialize the CloudSim library
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// CloudSim is re-initialised at the start of every run, so the broker and datacenter
			// created below belong to this run's simulation clock.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// This runs after setupDistributions and before createDatacenter, because
			// createDatacenter passes vmProfile to the datacenter. Entries are overwritten per VM
			// id on each run.
			createVmProfile();

			// The network topology is built only on the first run and is reused by later runs.
			if(i==0) {
				// Create HS simulation topology
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);
			
			CloudSim.startSimulation();	
			// stopSimulation must come before the statistics are written, so that the datacenter's
			// counters are final.
			CloudSim.stopSimulation();

			// Write the datacenter statistics of this simulation run.
			writeDatacenterStats(datacenter);
			// The references are dropped and a GC is requested so that one run's entities don't
			// pile up in memory across the five runs.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			// Any failure ends only the current run. The loop in main continues with the next
			// index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");			

		}		
	}

	public static void getCoeffObjFun(String[] valuesVariable) {

	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root_path_directory. The two parameters only appear in
		// the error messages.
		original_profils_path_file = root_path_directory+ "input/power_profils/";

		int profilId = 0;
		
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				//Accessing the files
				String profil_path_file = original_profils_path_file + file;					

				//reading the files
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				//Creating buffer to read file By Line
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	

				// Each line of a power profile file fills one slot, so a file may have at most 25
				// lines. Fewer lines leave the trailing slots null.
				Double[] energyValues = new Double[25];

				//Reading the second column of each line as a profile value
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					// Every line needs at least two comma-separated fields. Only the second is
					// used, and a header line would fail parseDouble.
					String varValues = sCurrentLine.split(",")[1];

					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order, so power_profil_1.csv becomes id 0 and
				// power_profil_5.csv becomes id 4. This matches the 0..4 range produced in
				// createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");

			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out
			.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);

			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root_path_directory. The two parameters only appear in
		// the error messages.
		original_profils_path_file = root_path_directory+ "input/price_profils/";

		int profilId = 0;
		
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				//Accessing the files
				String profil_path_file = original_profils_path_file + file;					

				//reading the files
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				//Creating buffer to read file By Line
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	

				// A price profile file may have at most 6 lines. Unfilled slots stay null.
				Double[] priceValues = new Double[6];

				//Reading the second column of each line as a profile value
				String sCurrentLine;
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
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");

			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out
			.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);

			e.printStackTrace();
		}
	}

	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, so every VM maps to an
			// existing profile. For example, region 7 gives 2 and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			// The same index is used for both the energy and the price profile (see
			// sendVmEnergyProfile and sendVmPriceProfile), so a VM's two profiles always come from
			// the same numbered file pair.
			vmProfile.put(vmId, chosenProfile);
		}
	}

	/**
	 * Creates the File List.
	 * @return the File list
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// FileList reservation
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// Minimal, median and maximal size of a File

		//Preset size of Files
		int[] sizeFileList = new int[] {FILE_SIZE_MIN,Math.round(((FILE_SIZE_MAX+FILE_SIZE_MIN)/2)),FILE_SIZE_MAX};

		for (int i = 0; i < NB_FILE; i++) {

			// File size cycling through the preset File sizes
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel" followed by a letter from i%26 and the number i/26. For
				// example, i=27 gives "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// If the constructor threw, a null entry is still added, so the list keeps NB_FILE
			// entries.
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @param run the simulation run
	 *
	 * @return the Datacenter
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();

		// create Host for datacenter
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;


		//according to VM_COUNT, number of host to build is
		for (int i = 0; i< ((int) Math.ceil((double) VM_COUNT/VM_PER_HOST)); i++) {

			// Create PEs and add these into a list.
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j<VM_PER_HOST; j++) {
				// Every PE of a host gets VM_MIPS, one PE per VM slot.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
					storage, peList, new VmSchedulerTimeShared(peList)));
		}
		// Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// Finally, create the DatacenterCorrDCWDPerc object.
		DatacenterCorrDCWDPerc datacenter = null;


		try {
			// Both the datacenter name and the result file carry the run index. For example, run 2
			// writes result_file + "_2.csv", so runs never overwrite each other's output.
			datacenter = new DatacenterCorrDCWDPerc(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run+".csv");
			// Set SLO parameters to the current datacenter
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs are sent before the energy and price maps, which are keyed by VM id.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Set temporal parameters to be modified by the Ga
			datacenter.setTempParamModif(globalParam);
			// Setting the static parameter to modify the vms in the datacenter 
			datacenter.setPropECpower(0.5f);

			// Setting up data replication of the files over the Vms for the HS communication
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 


		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/"+ tempParamGaFile;
		//reading the files
		FileReader original_variable_reader;

		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			//Creating buffer to read file By Line
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	

			// Reading parameteers
			String paramValueLine = original_buffered_reader.readLine();
			String paramValue[] = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// Only the first line is read. It must hold at most 2 values for globalParam.
			for(int i = 0; i<paramValue.length;i++) {
			globalParam[i] = Double.parseDouble(paramValue[i]);
				
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory
					+ "input/" + "\nIs not found");

			e.printStackTrace();
		} catch (IOException e) {
			System.out
			.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// The write runs even if the read above failed, and then it stores values derived from the
		// previous contents of globalParam.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// This overwrites the file with the first value lowered by 0.05 and the second
				// raised by 0.05. For example, "0.5,0.3" becomes "0.45,0.35". main passes false,
				// so the file is left unchanged here.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1]+ 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+ tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		//reading the files
		FileReader original_variable_reader;

		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			//Creating buffer to read file By Line
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	

			// Reading parameteers
			String paramValue[] = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// Only the first line of each file is read, and it must hold at most 6 values.
			for(int i = 0; i<paramValue.length;i++) {
			coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				
			}
						
			// A missing coeffGr file is reported with its own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			//Creating buffer to read file By Line
			original_buffered_reader = new BufferedReader(original_variable_reader);	

			// Reading parameteers
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length;i++) {
			coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory
					+ "input/" + "\nIs not found");

			e.printStackTrace();
		} catch (IOException e) {
			System.out
			.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
	}
}
