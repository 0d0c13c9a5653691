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

/**
 * Runs the same experiment setup five times, each run with its own datacenter, result file and
 * strategy timing line.
 */
public class SA_NRAC_Perf_EC_XP5 extends Experience3_Factory {

	public SA_NRAC_Perf_EC_XP5(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS  = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double [] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double [] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_5", "PerfEC_XP5");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		
		// Saving the results
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file shares the global file's name with its prefix changed.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		
		for (i = 0; i< 5; i++) {
			simulation(i);
		}
		
	}
	
	public static void simulation(int i) {
		try {

			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			// CloudSim.init must run before the broker and datacenter are created, because
			// entities register with the simulation at construction.
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Rebuilt every run from the current vmlist, so the profile map matches the VMs sent
			// to this run's datacenter.
			createVmProfile();
			// The network topology is built only on the first run and reused by later runs.
			if (i == 0) {
				createNetworkTopology();
			}
			
			// Second step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();
			
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
			
			//set to null all instanced variables
			broker = null;
			clBroker = null;
			datacenter = null;

			//call the gc
			Runtime.getRuntime().gc();	

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Get Energy Profils Values
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int i = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] parts = sCurrentLine.split(","); 
					String varValues = parts[1];
					// Only the second comma-separated column is kept. The array has 25 slots, so a
					// file with more than 25 lines throws an out-of-bounds error, which these
					// catch blocks do not handle. Unread slots stay null.
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, which
				// matches the indices produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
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
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// Get Price Profils Values
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int i = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Same layout as the energy profiles, but with only 6 slots, so a price file may
				// hold at most 6 lines.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] parts = sCurrentLine.split(","); 
					String varValues = parts[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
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
	
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, e.g. region 7
			// gives 2 and region -1 gives 4. The same index selects both the energy and the price
			// profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		
		// Creating list of files
		
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Each file has a different size. We create file with minimum/mean/maximum size sequentially.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX +FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for (int i = 0; i < NB_FILE; i++) {
			// size of the i-th file
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			// creation of the i-th file
			try {
				// The name is a letter from i % 26 followed by a digit from i / 26, e.g. i = 27
				// gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, so the list length always
				// equals NB_FILE.
				file = null;
				e.printStackTrace();
			}
			// add the i-th file to the list
			
			fileList.add(file);

		}
		return fileList;
	}

	
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. 
		int mips = VM_MIPS; //Nb maximum d'instructions par seconde
		// 3. Create PEs and add these into a list.

		// 4. Create Host with its id and list of PEs and add them to the list
		// of machines
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		// Each host gets VM_PER_HOST PEs, and each PE is rated at VM_MIPS.
		for (int i = 0; i <(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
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


		// 5. Create a DatacenterCharacteristics object that stores the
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
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		
		
		try {
			// The run index is appended to both the datacenter name and its result file, so each
			// of the five runs writes to a separate CSV.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
 			
			//We set SLA parameters into the Datacenter
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			//Send VMs order if necessary
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(1);
			datacenter.setFFNoBnProp(0.0625f);
			
			//This is when we compute and find vms replicas
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			// Elapsed time is in milliseconds and is divided by 1000 before writing, e.g. 2500 ms
			// is written as 2.5.
			double strategy_time = (System.currentTimeMillis())-beginTime;
			writeStrategyTime(strategy_time/1000);

			

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		// Get GA parameter values
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {
					FileReader original_variable_reader = new FileReader(new File(GaParamFile));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
					// Only the first line is read. It may hold at most two values, because
					// globalParam has length 2.
					String paramValueLine = original_buffered_reader.readLine();
					String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
					original_buffered_reader.close();
					for (int i = 0; i<paramValue.length;i++) {
						globalParam[i] = Double.parseDouble(paramValue[i]);
					}
				
				
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// When modify is set, the file is overwritten so the next read shifts the first
				// value down and the second up by 0.05, e.g. "0.5,0.5" becomes "0.45,0.55".
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException{
		// Get objective function coefficients
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
					FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
					String[] paramValue = original_buffered_reader.readLine().split(",");
					original_buffered_reader.close();
					for (int i = 0; i<paramValue.length;i++) {
						// Each coefficient line may hold at most six values, the length of the
						// target arrays.
						coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
					}
					
					currentFile = coeffGrFile;
					original_variable_reader = new FileReader(new File(coeffGrFile));
					original_buffered_reader = new BufferedReader(original_variable_reader);
					paramValue = original_buffered_reader.readLine().split(",");
					original_buffered_reader.close();
					for (int i = 0; i<paramValue.length;i++) {
						coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
					}
					
					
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
		// A '.' separator is forced regardless of the default locale, so the CSV stays parseable.
		// The pattern keeps at most four decimals.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data;
	
		data=dft.format(time)+"\n";			
		
		FileWriter file;
		try {
			// Opened in append mode, so each run adds one line to the file and earlier runs are
			// kept.
			file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
