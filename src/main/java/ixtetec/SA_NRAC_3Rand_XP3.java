package ixtetec;

import SelriNor.DatacenterEO3Rand;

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
 * Simulation experiment using energy and price profiles with the 3Rand replica placement datacenter.
 *
 */
public class SA_NRAC_3Rand_XP3 extends Experience3_Factory {

	
	public SA_NRAC_3Rand_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Energy and price profils filenames
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index. It is rebuilt in every run, so ids reused across runs
	 * overwrite the earlier entries.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	/**
	 * Temporary parameters used for optimisation study
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two slots, matching the two values written back by getGaParam.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/**
	 * Main method
	 */
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_3","3Rand_XP3");
	
		String[] valuesVariable;
		int i=0;

		valuesVariable =  getOriginalVariables(root_path_directory,original_file_name);
		
		experimentSetup(valuesVariable);
		// Profiles are read once and shared by all five runs.
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file,valuesVariable);
		
		//Loop for multiple experimentation
		for(i=0;i<5;i++){
			simulation(i);
		}
	}
	
	
	/**
	 * Starts the simulation.
	 *
	 */
	public static void simulation(int i) {


		//First step: Initialize the CloudSim package. It should be called
		// before creating any entities.
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Fourth step: Create the broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// This is rebuilt from vmlist before the datacenter is created, because
			// createDatacenter sends vmProfile to it.
			createVmProfile();

			// Fifth step: Create the Datacenter
			if (i==0) {
				// The topology is built only in the first run and is reused by the later runs.
				createNetworkTopology();
			}
			DatacenterEO datacenter = createDatacenter(strategyName,i);

			// --- Sixth step: Add every reference of files, cloudlets and VM that will be commited through the broker
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// Sixth Step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation(); 
			
			// Stats are written only after the simulation has stopped, so they cover the whole
			// run.
			writeDatacenterStats(datacenter);

		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	// Get Energy profils 
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		String profil_path_file;
		String sCurrentLine;
		
		String varValues;
		
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		
		// Both loaders overwrite this shared field, so it only points to the directory of the last
		// one called.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;
		
		//First step: get Profils
		try{
			// For all Power Profils files
			for(String file : energy_profils_files){
				int valueIndex = 0;
				
				profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Holds at most 25 values, so a profile file with more than 25 lines throws
				// ArrayIndexOutOfBoundsException, which the IOException handlers do not catch.
				// Unfilled slots stay null.
				Double[] energyValues = new Double[25];
				
				while((sCurrentLine=original_buffered_reader.readLine())!=null){
					// Each line needs at least two comma-separated fields. Only the second is
					// used, so "0,12.5" stores 12.5.
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order of energy_profils_files, so id 0 is
				// power_profil_1.csv.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
			
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	// Get Price profils 
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		String profil_path_file;
		String sCurrentLine;
		
		String varValues;
		
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;
		
		//First step: get Profils
		try{
			// For all Price Profils files
			for(String file : price_profils_files){
				int valueIndex = 0;
				
				profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Holds at most 6 values per price file. A seventh line throws instead of being
				// ignored.
				Double[] priceValues = new Double[6];
				while((sCurrentLine=original_buffered_reader.readLine())!=null){
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Price ids line up with energy ids because both arrays list five files in the
				// same order.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
			
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	// create VM profils
	public static void createVmProfile(){
		int vmId;
		int chosenProfile;
		
		for (Vm vm : vmlist) {
			
			vmId = vm.getId();
			
			// the VM region is mapped onto the available profils
			chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);

			// The same index is sent as both the energy and the price profile of this VM, so both
			// profile maps must have as many entries as price_profils_files.
			vmProfile.put(vmId, chosenProfile);
		}
	}

		
	/**
	 * Creates the list of files the datacenter has stored in order to launch process on it.
	 * @return the list of files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int[] sizeFileListTab = new int[3];
		sizeFileListTab[0] = FILE_SIZE_MIN;
		sizeFileListTab[1] = Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f);
		sizeFileListTab[2] = FILE_SIZE_MAX;
		int file_size;
		
		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle by index: file 0 gets the min, file 1 the middle, file 2 the max, file 3
			// the min again.
			file_size = sizeFileListTab[Math.floorMod(i,sizeFileListTab.length)];
			// create a file whose size cycles through min, middle and max
			try {
				// The letter is i%26 and the digit is i/26, so file 27 is "relB1" and file 260 is
				// "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size); // the name is a combination of a letter of the alphabet, and a number
			} catch (ParameterException e) {
				// A failed file is still added as null, which keeps list positions equal to file
				// indices.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Defines the datacenter created through CloudSim which structure and characteristics are defined in details in this function.
	 * For more details, see the comments in the function's code.
	 * @param name the datacenter name prefix
	 * @param run the run number
	 * @return the created datacenter. Construction or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.

		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;


		// One host per VM_PER_HOST VMs, rounded up. For example, 10 VMs at 4 per host give 3
		// hosts.
		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// Each host gets VM_PER_HOST PEs, and each PE is given the MIPS of one VM.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			// 4. Create Host with its id and list of PEs and add them to the list
			// of machines
			hostList.add(
				new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage, //host storage
					peList,
					new VmSchedulerTimeShared(peList)
				)
			); 
		}
		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;      // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource // not applicable here
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		// 6. Finally, we need to create a PowerDatacenter object.

		DatacenterEO3Rand datacenter = null;
		
		try {
			datacenter = new DatacenterEO3Rand(
					name+run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST, 
					true,
					result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// The profile maps must already be filled, so main loads them before any simulation
			// run.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Passes the values read by getGaParam, which runs in main before the loop.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.dataReplicationHS(vmlist, filelist);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	// Get GA parameters that will be for the global experiments (to be tested)
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// An empty file leaves globalParam as it is. Only two values fit in globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for(int i=0 ; i< paramValue.length ; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();	
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		
		// Shift the parameters and write them back to the parameter file
		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				
				// This uses the values just read. For example, "0.5,0.5" is written back as
				// "0.45,0.55". main passes false, so the file is left unchanged there.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				
				paramModifier.close();
				
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// coef for the obj function
	private static void getcoeffObjFun() throws FileNotFoundException{
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// At most six values fit in each coefficient array. Missing positions keep their
			// earlier values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0 ; i< paramValue.length ; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// If the Ga file is missing, this is never reached, and coeffGrObjFun keeps its
			// earlier values.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0 ; i< paramValue.length ; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();	
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

	}

}
