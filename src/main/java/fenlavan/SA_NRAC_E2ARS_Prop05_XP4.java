package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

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

public class SA_NRAC_E2ARS_Prop05_XP4 extends Experience1_Factory {
	
	public SA_NRAC_E2ARS_Prop05_XP4(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = new String[] {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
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
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","E2ARS16N");
		int i = 0;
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
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Runs 25 independent simulations; each one writes to its own result file suffixed with
		// the run number and names its datacenter with that number.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step : Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// The broker is created before the datacenter so setupDistributions can build the
			// cloudlet broker from it, and createVmProfile must run before createDatacenter
			// because the datacenter receives vmProfile.
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();

			// The network topology is built only on the first run and reused by the 24 later runs.
			if(i==0){
				createNetworkTopology();
			}

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Cloudlets are scheduled only once the datacenter exists, since they are handed to it
			// before the simulation starts.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);

			// Clean current settings
			broker = null;
			clBroker = null;
			datacenter = null;
			// Dropping the references before asking for a collection keeps memory from one run out
			// of the next in this loop.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}	
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the inherited root_path_directory; the parameters are used only
		// in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			for ( String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(
						new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(
						original_variable_reader);
				// Each energy profile file may hold at most 25 lines; a 26th throws
				// ArrayIndexOutOfBoundsException, and with fewer lines the trailing entries stay
				// null. Every line needs at least two comma-separated fields, since only the
				// second one is parsed.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Read and store original variables
					String[] values = sCurrentLine.split(",");
					String varValues = values[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files starting at 0, which is the
				// range createVmProfile maps regions into. If a file is missing the run stops.
				ENERGY_PROFILS.put(profilId, energyValues);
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
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			for ( String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(
						new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(
						original_variable_reader);
				// Each price profile holds at most 6 lines, read from the second field of each
				// line; extra lines overflow the array and missing ones leave null entries.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Read and store original variables
					String[] values = sCurrentLine.split(",");
					String varValues = values[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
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
		int chosenProfile;
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, e.g. region -1 gives
			// profile 4 and region 7 gives profile 2. The same index is later sent to the
			// datacenter as both the energy and the price profile of the VM.
			chosenProfile = Math.floorMod(vm.getRegion(),  SA_NRAC_E2ARS_Prop05_XP4.price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Cree la liste des fichiers (besoin d'un tableau pour la premiere
		// strategie de placement: Strategie O) et les places dans les
		// datacenter
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		// The midpoint is the rounded mean, so min 1 and max 4 gives 3.
		int[] sizeFileList = new int[] { FILE_SIZE_MIN,
				Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f),
				FILE_SIZE_MAX };
		for (int i = 0; i < NB_FILE; i++) {
			// File sizes cycle through min, midpoint and max, e.g. with min 100 and max 300 the
			// files get 100, 200, 300, 100, ...
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			file = null;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A file whose construction failed is still added as null, so the list always has
			// NB_FILE entries and indexes stay aligned with file numbers.
			fileList.add(file);
		}

		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name, int run) {
		// 1. Create a list holding the hosts
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		int mips = VM_MIPS; // Mips of one PE
		// (same than the
		// mips of one vm)
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage (MB)
		int bw = VM_BW * VM_PER_HOST; // Total bw of a host
		// (same than the
		// bw of all vms)

		// 3. Create hosts with its id and list of PEs and add them to the list
		// of machines
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			// Create the PEs for a host (1 PE for each VM).
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// Each PE gets one VM's mips (VM_MIPS).
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			// Create the host and add it to the list of machines
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		// 4. Create a Datacenter characteristics object that stores the
		// properties of a data center
		String arch = "x86"; // datacenter architecture
		String os = "Linux"; // operating system
		String vmm = "Xen"; // virtual machine monitor
		double time_zone = 10.0; // time zone this DC is located

		double cost = 3.0; // the cost of using processing in
									// this resource
		double costPerMem = 0.05; // the cost of using memory in this
									// resource
		double costPerStorage = 0.001; // the cost of using storage in this
		// resource
		double costPerBw = 0.0; // (times the size of the file to send)

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);


		// 5. Finally, we need to create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics,
					new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,
					result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			

			// VMs and the profile maps are handed over before replication is run on the last line,
			// which receives the VM and file lists.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 0.5);
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException 
	{
		String GaParamFile = root_path_directory + "input/"  + tempParamGaFile;

        try
		{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  
			
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++)
			{
				// Each comma-separated value of the first line fills globalParam in order; the
				// array holds only 2 slots, so a third value throws
				// ArrayIndexOutOfBoundsException. An empty file leaves globalParam as it is.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

		if (modify)
		{
			try {
				
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Rewrites the whole file (append=false) with the first value lowered by 0.05 and
				// the second raised by 0.05, e.g. "0.5,0.5" becomes "0.45,0.55"; the next read
				// sees the shifted values. The values written come from globalParam, so if the
				// read failed they are whatever was left there before.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
 }
	
	private static void getcoeffObjFun() throws FileNotFoundException 
	{
		String coeffGaFile = root_path_directory + "input/"  + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"  + tempCoeffGrFile;
		String currentFile = coeffGaFile;

        try
		{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  
			
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++)
			{
				// coeffGaObjFun and coeffGrObjFun hold 6 slots each, so the first line of either
				// file may carry at most 6 values.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);  
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++)
			{
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
 }
	
	

}
