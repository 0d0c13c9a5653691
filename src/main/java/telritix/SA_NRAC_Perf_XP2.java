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

public class SA_NRAC_Perf_XP2 extends Experience2_Factory{
	
	public SA_NRAC_Perf_XP2(String new_root_path_directory, String new_original_file_name, String new_name_strategy){
		super(new_root_path_directory, new_original_file_name, new_name_strategy);
	}
	

	/**
	 * PROFILS ATTRIBUT
	 * 
	 * In this example, these attribute represent 5 energy profiles. each of them is a 0-24h curve of the renewable powers produce for a specific
	 * site of the federation datacenter.
	 */
	public static String[] energy_profils_files = new String[] {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv", "power_profil_5.csv"};
	
	public static String[] price_profils_files = new String[] {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv", "price_profil_5.csv"};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	// Genetic algorithm parameters in case of energy or price setting for VM placement
	public static String tempParamGaFile = "optiParam/param.csv";
	
	public static double[] globalParam =  new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	
	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	
	public static double[] coeffGrObjFun = new double[6];
	
	
	/**
	 * In this main, we will use this methods as much time as desire the method to simulate.
	 */
	public static void main(String[] args) {
		// get the main directory (here it is experience, but it could be replaced)
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "Perf");
		int i = 0;

		/**
		 * Setting up the experiment file
		 */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
				getGaParam(false);
				getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		/** Init Energy price reduction result file **/
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result path is derived from the global one by replacing the prefix, so both
		// share the same strategy and file stem.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		
		// 25 independent runs, indexed 0 to 24. Each run re-initialises CloudSim and writes to its
		// own result file suffixed with the run index.
		while (i < 25) {
			simulation(i);
			i++;
		}
	}
	/**
	 * Simulation
	 */
	public static void simulation(int i) {
		try {
				System.out.println(i);
			
				// First step: Initialize the CloudSim package. It should be called
				// before creating any entities.
				int num_user = 1; // number of grid users
				Calendar calendar = Calendar.getInstance();
				/** Move trace flag variable (true to activate) **/
				boolean trace_flag = false; // mean trace events
		
				// Initialize the CloudSim library
				CloudSim.init(num_user, calendar, trace_flag);
		
				DatacenterBrokerEO broker = createBroker("Final_Broker", i);
				CloudletFileBrokerEO clBroker = setupDistributions(broker);
				// VM profiles are rebuilt on every run from the VM list as it stands when this
				// line runs, after the broker and distributions are set up.
				createVmProfile();
				// The network topology is built only on the first run and is reused by all later
				// runs.
				if(i==0)
					createNetworkTopology();
				DatacenterEO datacenter = createDatacenter(strategyName, i);
		
				// Cloudlets must be attached after the datacenter exists and before
				// startSimulation, because they are submitted against this datacenter.
				addingFutureCloudlets(clBroker, broker, datacenter);
		
				// Sixth step: Starts the simulation
				CloudSim.startSimulation();
		
				// Final step: Print results when simulation is over
				CloudSim.stopSimulation();
		
				writeDatacenterStats(datacenter);
		
				// Dropping the references before gc lets the entities of this run be collected
				// before the next run allocates its own.
				broker = null;
				clBroker = null;
				datacenter = null;
				Runtime.getRuntime().gc();
			} catch (Exception e) {
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The directory holding the energy profils
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;

		try {
			
			// First, we travel through the list of different energy profils
			for(String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
			
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// The curve holds exactly 25 hourly points, 0h through 24h inclusive. A profile
				// file with more than 25 lines throws ArrayIndexOutOfBounds; fewer lines leave
				// null entries at the end.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				
				// Second, we will fill our array with the energy produced by each profil at 25 differents hours.
				while ( (sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept. A line without a comma, such
					// as a blank trailing line, throws ArrayIndexOutOfBounds.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
			
				// Profile ids follow the order of energy_profils_files, so id 0 is
				// power_profil_1.csv. createVmProfile relies on these ids starting at 0.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +
					"\nPlaced normally in: " + new_root_path_directory +
					"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +
					"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// The directory holding the price profils
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;

		try {
			
			// First, we travel through the list of different price profils
			for(String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
			
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each price file must have at most 6 lines, one value per line in the second
				// column. Extra lines overflow the array.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				
				// Second, we will fill our array with the 6 price values of each profil.
				while ( (sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
			
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +
					"\nPlaced normally in: " + new_root_path_directory +
					"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +
					"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	/**
	 * This method attribute a global energy profil for each vm. Notice that this gloal profil is defined by a modulo of the resgion.
	 */
	public static void createVmProfile() {
		for(Vm vm: vmlist) {
			int vmId = vm.getId();
			
			// In our case, we will attribute the profil to a vm by doing a modulo with the number of profils
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Creates a container to store the list of files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		// File (replica) parameters
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
		// The midpoint is the rounded mean: sizes 1 and 4 give 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i = 0; i < NB_FILE; i ++){
			// Sizes cycle min, midpoint, max: file 0 gets FILE_SIZE_MIN, file 1 the midpoint, file
			// 2 FILE_SIZE_MAX, file 3 min again.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	
			// Create one file, its size cycling through the size list
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel" plus a letter for i%26 and a digit for i/26. From the 261st
				// file on, "relA10", "relB10", ...
				file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file whose parameters are rejected still goes into the list as null, so the
				// list length always equals NB_FILE and positions stay aligned with i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
			}
		return fileList;
	}
	
	/**
	 * @return EOCD Datacenter object
	 */
	
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a DatacenterEO:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// In this example, it will have VM_PER_HOST cores.

		int mips = VM_MIPS;

		// 3. Create Host with its id and list of PEs and add them to the list of machines
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is VM_PER_HOST times the per-VM figure and each PE has one VM's MIPS, so
		// a full host can carry exactly VM_PER_HOST VMs at their nominal rate.
		int bw = VM_BW * VM_PER_HOST;

		// Hosts are rounded up so every VM gets a slot: with VM_COUNT 10 and VM_PER_HOST 4,
		// ceil(10/4) gives 3 hosts, the last one only partly filled.
		for(int i = 0; i < (int) Math.ceil((double)VM_COUNT / VM_PER_HOST); i++){
			List<Pe> peList1 = new ArrayList<Pe>();
			for(int j = 0; j < VM_PER_HOST; j++){
				peList1.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList1,
							new VmSchedulerTimeShared(peList1)
							)
					); // This is our machine

		}


		// 4. Create a DatacenterCharacteristics object that stores the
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
		
		// Class DatacenterEOSpea2FFNoBN to Deploy Spea-FF-NO-BN
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			datacenter = new DatacenterEOSpea2FFNoBN(
					name + run, //name
					characteristics, //Propriété
					new VmAllocationPolicySimple(hostList), //VmAllocationPolicy
					0.0,
					VM_PER_HOST,
					true,
					result_file+"_"+run+".csv"); //outputFile

			// Set the parameters
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// Send vm, enegy profil and price profil informations
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Send the paramter for VM placement algorithm
			datacenter.setTempParamModif(globalParam);
			//set proportion of renewable energy used in VM placement 
			datacenter.setPropECpower((float) 0.5);
			//set proportion of dynamic BN Perf energy
			datacenter.setFFNoBnProp((float) 0.0625);
			
			// Create the files on the host and time the replication strategy
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000.0); //Temps en s
			
		} catch (Exception e) {	e.printStackTrace(); throw new RuntimeException(e);}
		
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory +"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Only the first line is read. A file with more than two values overflows
				// globalParam, and an empty file leaves it as it is.
				String paramValueLine = original_buffered_reader.readLine();
				String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				for(int i = 0; i<paramValue.length ; i++) {
					globalParam[i] = Double.parseDouble(paramValue[i]);
				}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +
					"\nPlaced normally in: " + root_path_directory + "input/" +
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +
					"\nPlaced in: " + root_path_directory +"input/");
			e.printStackTrace();
		}
		
		// When modify is true the file is overwritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so 0.5,0.5 becomes 0.45,0.55 for the next read. The in-memory
		// globalParam is left unchanged for the current run.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory +"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory +"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each coefficient file supplies one line of up to 6 values. Reading stops after
				// the Ga file if it fails, so the Gr coefficients keep their defaults of 0.
				String [] paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for(int i = 0; i<paramValue.length ; i++) {
					coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				}
				
				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));
				original_buffered_reader = new BufferedReader(original_variable_reader);
					paramValue = original_buffered_reader.readLine().split(",");
					original_buffered_reader.close();
					for(int i = 0; i<paramValue.length ; i++) {
						coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
					}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +
					"\nPlaced normally in: " + root_path_directory + "input/" +
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +
					"\nPlaced in: " + root_path_directory +"input/");
			e.printStackTrace();
		}		
	}

	public static void writeStrategyTime(Double time) {
		// Pour avoir des points après une virgule et non des virgules
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces '.' as the decimal separator whatever the default locale, so the CSV column does
		// not gain commas. For example, 1.23456 is written as 1.2346.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = dft.format(time)+"\n";
		try {
			// Opened in append mode, so each run adds one line to the shared time file.
			java.io.FileWriter file = new java.io.FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		}
		catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}



}
