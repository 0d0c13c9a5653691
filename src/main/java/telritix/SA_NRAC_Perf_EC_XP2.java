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

public class SA_NRAC_Perf_EC_XP2 extends Experience2_Factory{
	public SA_NRAC_Perf_EC_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	//Variable propre à l'utilisation des profils énergétiques et calculs EO
	public static String[] energy_profils_files = {
		"power_profil_1.csv",
		"power_profil_2.csv",
		"power_profil_3.csv",
		"power_profil_4.csv",
		"power_profil_5.csv"
		};
	
	public static String[] price_profils_files = {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
			};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/**
	 * Creates main() to run this example
	 */
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "PerfEC");
		
		int i = 0;
		//Gestion des fichiers d'entrée/sortie
		String[] valuesVariable = getOriginalVariables(
				root_path_directory, 
				original_file_name
				);
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		// If a GA parameter or coefficient file is missing, the simulations still run with
		// whatever values the static arrays already hold.
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(
				root_path_directory, 
				strategyName, 
				original_file_name
				);
		
		// The per-run result file name is built from the global one by dropping the "Global_"
		// prefix.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");		
		updateVersionResultFile(
				result_file, 
				valuesVariable
				);
		
		// Runs are numbered 0..24; the index names the broker, the datacenter and the per-run
		// result file.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i){
		try{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();

			// Initialize the CloudSim library
			boolean trace_flag = false;  // mean trace events
			CloudSim.init(
					num_user, 
					calendar, 
					trace_flag
					);
			
			// Second step: Create Brokers
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			// Parche - Broker de cloudlet
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Mapping entries are keyed by VM id and overwritten each run; the map is static and
			// never cleared, so ids from earlier runs stay in it.
			createVmProfile();
			
			//Create target network topology
			if (i == 0) {
				createNetworkTopology();
			}
			
			// Third step: Create Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);

	    	// Six step: Adding future (Dynamic) Cloudlets to the simulation 
	    	// (Virtual Datacenter)
			addingFutureCloudlets(clBroker, broker, datacenter);
				
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();
			
			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			// References are dropped and gc is requested so that a run's datacenter and brokers
			// can be reclaimed before the next one starts.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		}catch (Exception e){
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	
	/**
	 * This overload is empty; main calls the no-argument getcoeffObjFun instead.
	 */
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	

	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;

		try {
			for (String file : energy_profils_files) {
				int i = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader;
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				
				BufferedReader original_buffered_reader = new BufferedReader(
						original_variable_reader
						);
				String sCurrentLine;
				String[] outDatas;
				String varValues;
				
				// Each power profile file must hold at most 25 lines; a 26th line overflows this
				// array and the exception is not caught here, so main stops before any simulation
				// runs.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//Split and add the current variable's value to the array
					outDatas = sCurrentLine.split(",");
					// Only the second comma-separated column is kept; a line with no comma,
					// including a trailing blank line, throws an index exception that is not
					// caught.
					varValues = outDatas[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + 
					new_original_file_name + "\n" + 
					"Placed normally in: " + 
					new_root_path_directory + "\n" + 
					"Is not found"
					);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + 
					new_original_file_name + "\n" + 
					"Placed in: " + 
					new_root_path_directory
					);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;

		try {
			for (String file : price_profils_files) {
				int i = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader;
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				
				BufferedReader original_buffered_reader = new BufferedReader(
						original_variable_reader
						);
				String sCurrentLine;
				String[] outDatas;
				String varValues;
				
				// Price profile files are capped at 6 lines, unlike the 25 kept for energy, so a
				// longer price file throws an array index exception that escapes this method.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//Split and add the current variable's value to the array
					outDatas = sCurrentLine.split(",");
					varValues = outDatas[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + 
					new_original_file_name + "\n" + 
					"Placed normally in: " + 
					new_root_path_directory + "\n" + 
					"Is not found"
					);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + 
					new_original_file_name + "\n" + 
					"Placed in: " + 
					new_root_path_directory
					);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		int vmId;
		int chosenProfile;
		
		for (Vm vm: vmlist) {
			vmId = vm.getId();
			// The profile index is the VM region reduced modulo the number of price files, so both
			// energy and price lookups stay in 0..4; floorMod keeps a negative region in range,
			// e.g. region -1 maps to 4 and region 7 maps to 2.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		org.cloudbus.cloudsim.File file;
		int file_size;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 

		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i=0; i < NB_FILE; i++){
			// File sizes rotate min, middle, max by index; the middle is the rounded mean, e.g. 10
			// and 15 give 13.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try {
				file = new org.cloudbus.cloudsim.File(
						"rel" + 
						Lettres.charAt(i % Lettres.length()) + 
						Math.floorDiv(i, Lettres.length()),
						file_size
						);
			} catch (ParameterException e) {
				// A file whose constructor rejects its parameters is still added as null, so the
				// list always has NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(
			String name, 
			int run){
		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.
		int mips = VM_MIPS;

		//4. Create Hosts with its id and list of PEs and add them to the list of machines
		int hostId = 0;
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW * VM_PER_HOST;

		// VM_COUNT is divided as a double before Math.ceil, so
		// the host count is rounded up: 10 VMs at 4 per host gives 3 hosts.
		for (int i=0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++){

			// 3. Create PEs and add these into the list.
			List<Pe> peList1 = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList1.add(new Pe(
						j, 
						new PeProvisionerSimple(mips)
						)); // need to store Pe id and MIPS Rating
			}
			
			hostList.add(
					new Host(
							hostId,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList1,
							new VmSchedulerTimeShared(peList1)
							)
					);
			
			hostId++;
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
		// We are not adding SAN devices by now
		double costPerBw = 0.0;
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, 
				os, 
				vmm, 
				hostList, 
				time_zone, 
				cost, 
				costPerMem, 
				costPerStorage, 
				costPerBw
				);
		
		// 6. Finally, we need to create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The datacenter name carries the run index, and each run writes its own CSV, named
			// after the result file with the run number added.
			datacenter = new DatacenterEOSpea2FFNoBN(
					name + run, 
					characteristics, 
					new VmAllocationPolicySimple(hostList), 
					0, 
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

			datacenter.sendVms(vmlist);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same VM-to-index map is sent for energy and for price, so VM k uses energy
			// profile n and price profile n together, with n taken from its region.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower(1);
			datacenter.setFFNoBnProp((float)1/16);
			
			// Only the replication placement call is timed, in seconds, and each run appends one
			// line to the strategy time file.
			double beginTime = System.currentTimeMillis();
			
			datacenter.dataReplicationHS(
					vmlist, 
					filelist
					);
			double timeSpent = (System.currentTimeMillis() - beginTime)/1000.0;
			writeStrategyTime(timeSpent);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		String[] paramValue;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; values go to globalParam by position, so more than 2
			// values overflow the array. An empty file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + 
					GaParamFile + "\n" +
					"Placed normally in: " + root_path_directory + "input/" + "\n" +
					"Is not found"
					);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + 
					GaParamFile + "\n" +
					"Placed in: " + root_path_directory + "input/"
					);
			e.printStackTrace();
		}
		
		// When modify is set the file is rewritten in place with the first value lowered by 0.05
		// and the second raised by 0.05, which changes the input of every later read.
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
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		String[] paramValue;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file gives its first line only, with at most 6 comma-separated
			// values; if the GA file is missing the GR file is never read and both arrays keep
			// their previous contents.
			paramValue = original_buffered_reader.readLine().split(",");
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
			System.out.println("Original Variable File: " + 
					currentFile + "\n" +
					"Placed normally in: " + root_path_directory + "input/" + "\n" +
					"Is not found"
					);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + 
					currentFile + "\n" +
					"Placed in: " + root_path_directory + "input/"
					);
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time){
		java.text.DecimalFormatSymbols ds = new java.text.DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
	    // The decimal point is forced to '.' whatever the default locale, so the CSV always reads
	    // the same way; at most four decimals are kept.
	    DecimalFormat dft = new DecimalFormat(
	    		"####.####",
	    		ds
	    		);
	    
	    String data = dft.format(time) + "\n";
	    try {
			FileWriter file = new FileWriter(
			    global_result_file  + "_strat_time.csv", 
				true
				);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
