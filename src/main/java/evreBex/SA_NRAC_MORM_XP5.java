package evreBex;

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

/**
 * Experiment running the MORM data replication strategy over several simulation runs.
 */
public class SA_NRAC_MORM_XP5 extends Experience2_Factory{
	
	public SA_NRAC_MORM_XP5(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}	
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv", "power_profil_3.csv", 
													"power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
													"price_profil_4.csv", "price_profil_5.csv"};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/** Define parametre for GA-Replication initialisation */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	

	////////////////////////// STATIC METHODS /////////////////////

	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		/** Experimentation test with resource file*/
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_5", "MORM_XP5");
		
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		/** Experiment setup */
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// Passing false reads the parameters without rewriting the file.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		/** Create an exemple file */

		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run result file shares the global file's path with only the prefix changed; each
		// run then appends "_<run>.csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		/** Simulation */
		for(i=0; i<5; i++) {
			simulation(i);
		}

	}
	
	/** Underground methods */
	
	/**
	 * Creates and runs one CloudSim simulation
	 * @param int i	the run index
	 */
	public static void simulation(int i) {
		try{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			
			// Second step: Create the brokers
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Rebuilt on every run from the current vmlist; entries for VM ids already present are
			// overwritten.
			createVmProfile();
			
			// The topology built on the first run is kept for the later runs.
			if(i==0) {
				// The network topology is only built for the first run
				createNetworkTopology();
			}

			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker, broker, datacenter);

			//Sixth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			//Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);

		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	/**
	 * Read power profils to make decisions
	 * @param String new_root_path_directory 
	 * @param String new_original_file_name	
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root directory; the parameters only appear in the
		// error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0;
		
		try {
			
			for (String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each power profile file may have at most 25 lines; only the second
				// comma-separated column is read, and any slot left unread stays null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order, so energy_profils_files[0] is id 0, matching
				// the ids chosen in createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId ++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Read price profils to make decisions
	 * @param String new_root_path_directory 
	 * @param String new_original_file_name	
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root directory; the parameters only appear in the
		// error messages.
		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0;
		
		try {
			
			for (String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price profile file may have at most 6 lines; only the second column is
				// read, and unread slots stay null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId ++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Assign a profil to each VM according to its region
	 */
	public static void createVmProfile() {
		for (Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile index within 0..4 even for a negative region, e.g. region
			// 7 gives 2 and region -1 gives 4; the same index selects both the energy and the
			// price profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates a list of files.
	 * 
	 * @return the list
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String file_name = "";
		int file_size = 0;
		org.cloudbus.cloudsim.File f;
		
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		for(int i = 0; i < NB_FILE; i++) {
			// Sizes cycle through min, midpoint and max, so file i = 4 takes the midpoint size.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// The letter cycles with i % 26 and the digit is i / 26, e.g. i = 27 gives
				// "relB1"; from the 261st file on, relA10.
				file_name = "rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26);
				f = new org.cloudbus.cloudsim.File(file_name, file_size);
			} catch (ParameterException e) {
				f = null;
				e.printStackTrace();
			}
			// A failed file is added as null, so the list always holds NB_FILE entries and index i
			// still matches file i.
			fileList.add(f);
		}
			
		return fileList;
	}
	
	/**
	 * Creates the datacenter.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();
		
		// Each host has VM_PER_HOST PEs, and every PE is given VM_MIPS mips.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized for a full host, VM_PER_HOST times the per-VM bandwidth.
		int bw =  VM_BW * VM_PER_HOST;

		// One host per VM_PER_HOST VMs, rounded up, e.g. 10 VMs at 4 per host gives 3 hosts.
		for (int i = 0; i<(int) Math.ceil((double) VM_COUNT / VM_PER_HOST) ;i ++) {
			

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

		// 3. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		
		Random rng = new Random();
		float[] probabilityFailure = new float[vmlist.size()]; // random failure probability per VM, below 0.15
		for (int i=0;i<probabilityFailure.length;i++) {
			// Each VM gets a failure probability in [0, 0.15), drawn fresh on every run from an
			// unseeded generator, so runs differ.
			probabilityFailure[i] = (float) (rng.nextFloat() * 0.15);
		}

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOMORM datacenter = null;
		try {
			
			// Appending the run index gives each run's datacenter a distinct name and its own
			// result file.
			datacenter = new DatacenterEOMORM(name + run,
					characteristics, new VmAllocationPolicySimple(hostList), 0 /*Since we are not using any storage*/, 
					VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The energy and price lookups share one map, so a VM's energy and price profiles
			// always have the same index.
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setFailureProb(probabilityFailure);
			// Replication runs last, after the VMs, profiles and failure probabilities have all
			// been handed to the datacenter.
			datacenter.dataReplicationMORM(vmlist, filelist);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 *  Get GA-replication param
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
			String GaParamFile = root_path_directory + "input/"+ tempParamGaFile;
			
			try {
				FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Only the first line is read, and it must hold at most two values because
				// globalParam has length 2.
				String paramValueLine = original_buffered_reader.readLine();
				String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				
				for (int i=0;i<paramValue.length;i++) {
					globalParam[i] = Double.parseDouble(paramValue[i]);
				}
			} catch (FileNotFoundException e) {
				System.out.println(	"Original Variable File: "+GaParamFile+
						"\nPlaced normally in: "+root_path_directory+"input/"+
						"\nIs not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+GaParamFile+
						"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace();
			}
			
			if (modify) {
				try {
					FileWriter paramModifier = new FileWriter(GaParamFile, false);
					// The file is overwritten, so the next read sees shifted values, e.g. 0.8,0.2
					// becomes 0.75,0.25.
					paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
					paramModifier.close();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 *  Get coeff for OF calculation on GA and Greedy
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+ tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// The first line may hold at most six coefficients; a shorter line leaves the
			// remaining entries unchanged.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// The Greedy file follows the same one-line, at-most-six-values rule as the GA file.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println(	"Original Variable File: "+currentFile+
					"\nPlaced normally in: "+root_path_directory+"input/"+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
	}
}
