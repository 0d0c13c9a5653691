package quametia;

import LanleTra.DatacenterEOBoruUnTh;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleBoruEC;
import setup.VmForBoruEC;

public class SA_NRAC_BoruUT_XP6 extends Experience3_FactoryBoru{
	
	public SA_NRAC_BoruUT_XP6(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW=65536;
	private static int HOST_DB_RAM=1048576;
	private static long HOST_DB_HDD=1073741824;
	private static int CENTRAL_DB_VM_PES_NB=16;
	private static int DATACENTER_DB_VM_PES_NB=4;
	private static int  CENTRAL_DB_VM_MIPS=32000;
	private static int CENTRAL_DB_VM_BW=32768;
	private static int CENTRAL_DB_VM_RAM=524288;
	private static int CENTRAL_DB_VM_SIZE=66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE=66977792;
	private static int  DATACENTER_DB_VM_MIPS=8000;
	private static int DATACENTER_DB_VM_BW=8192;
	private static int DATACENTER_DB_VM_RAM=131072;
	private static int DATACENTER_DB_VM_SIZE=4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE=4186112;
	
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
		"power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
		"price_profil_4.csv", "price_profil_5.csv"};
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
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_6", "BoruUT_XP6");
		
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// Set up the experiment
		// Set the environment variables
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try
		{
			// With false the parameter file is only read. With true it would be rewritten with the
			// first value lowered by 0.05 and the second raised by 0.05.
			getGaParam(false);
			getcoeffObjFun();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		// directions of result file
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result base name is derived from the global one by its prefix, so both live
		// side by side.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		// Write the variable description in the result file
		updateVersionResultFile(result_file, valuesVariable);
		
		// Five independent simulations over the same profiles and parameters. Each one catches its
		// own exceptions, so one failure does not stop the later runs.
		for(i=0; i<5; i++){
			simulation(i);
		}
	}
	
	// ======================================
	// Simulation method
	// ======================================
	public static void simulation(int i)
	{
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// Third step: Set up the cloudlet distributions
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Must run after the broker setup, which is expected to fill vmlistBoru. It refills
			// the static vmProfile map every run, overwriting entries by VM id.
			createVmProfile();
			
			// The network topology is built only on the first run. Later runs reuse it, while
			// CloudSim, the broker and the datacenter are created anew each run.
			if(i==0)
			{
				createNetworkTopology();
			}
			
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			//Fifth step: Introduce the evolutions in the environment
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);			
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable)
	{
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)
	{
		// Reads the inherited root_path_directory, not the parameter. The parameters are used only
		// in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId=0;
		try
		{		
			// Get the profils for the simulation
			for(String file : energy_profils_files)
			{
				int valueIndex=0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				
				// Each power profile holds at most 25 lines and each price profile at most 6. A
				// longer file throws ArrayIndexOutOfBoundsException, which is not caught here.
				// Missing lines stay null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					// Only the second comma-separated column is read. A line without a comma
					// throws.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " 
								+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " 
								+ new_root_path_directory );
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId=0;
		try
		{		
			// Get the profils for the simulation
			for(String file : price_profils_files)
			{
				int valueIndex=0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " 
								+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " 
								+ new_root_path_directory );
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the database VMs (central cloud and one per region) followed by
	 * the regular VMs of every datacenter.
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> fileList) {
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();

		// VM description
		int mips;
		long size;
		int ram;
		long bw;
		int pesNumber;
		String vmm;

		// Stuff of the regular VMs
		int id=0;
		size = VM_SIZE;
		ram = VM_RAM;
		bw = VM_BW;
		pesNumber = VM_PES_NB; // number of cpus
		vmm = "Xen"; // Virtual Machine Monitor
		
		// Runs REGION_PER_CLOUD+1 times: i=1 is the central cloud database VM, i=2 and up is one
		// database VM per region. Ids 0..REGION_PER_CLOUD go to database VMs, and regular VM ids
		// follow on from there.
		for(int i=1; i<REGION_PER_CLOUD+2; i++)
		{
			// Database VM hierarchical name: region i, datacenter slot 1, node 1, e.g. i=3 gives
			// 31001. Regular VMs start at datacenter 2, so these names never collide with them.
			int hierName = i * 10000 + 1001; 
			if(i==1)
			{
				Storage stor = null;
				// Stuff of the databases VM of the central cloud
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				//create the VM
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB,
						CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor,
						vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				
				// Only the central database VM is given every file. Region database VMs start with
				// none.
				for(org.cloudbus.cloudsim.File file : fileList)
				{
					vm.addFile(file);
				}
				// add the VM to the vmList
				listofVm.add(vm);
			}
			else
			{
				Storage stor = null;
				// Stuff of the databases VM of a region
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				//create the VM
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB,
						DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor,
						vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

				// add the VM to the vmList
				listofVm.add(vm);
			}
			id++;
		}
		
		// Regular VM names are reg*10000 + dc*1000 + node, e.g. region 2, dc 3, node 4 gives
		// 23004. The name is only unique while DC_PER_REGION+1 < 10 and VM_PER_DC < 1000.
		for(int reg=2; reg<REGION_PER_CLOUD+2; reg++)
		{
			for(int dc=2; dc<DC_PER_REGION+2; dc++)
			{
				for(int node=1; node<VM_PER_DC+1; node++)
				{
					int diskSize;
					Storage stor = null;
					mips = VM_MIPS;
					int hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					diskSize = VM_DISK_SIZE;
					
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					//create the VM
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor,
							vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

					// add the VM to the vmList
					listofVm.add(vm);
					
					id++;
				}
			}
		}
		return listofVm;
	}
	
	public static void createVmProfile()
	{
		
		for(Vm vm : vmlistBoru)
		{
			int vmId = vm.getId();
			// Maps each VM to one of the five profiles by its region, wrapping with floorMod so
			// any region number, negative included, lands in 0..4. The same map is sent as both
			// the energy and the price profile index, so both profile arrays must keep the same
			// length.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() 
	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for(int i=0; i<NB_FILE; i++)
		{
			// File sizes cycle through min, midpoint, max, e.g. min 10 and max 30 give 10, 20, 30,
			// 10, ... The midpoint is the rounded mean, so with min 10 and max 31 it is 21.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				// The name is a letter from i%26 plus a digit from i/26, e.g. i=27 gives "relB1"
				// and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that cannot be built is added as null, so the list length always equals
				// NB_FILE.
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
	 * @param run the run index appended to the name and the result file
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) 
	{

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more
		// Machines
		List<Host> hostList = new ArrayList<Host>();

		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		
		for(Vm tpVm : vmlistBoru)
		{
			tempVmList.add(tpVm);
			tempVmBoruList.add((VmForBoruEC) tpVm);
		}
		
		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		// create a list to store these PEs before creating
		// a Machine.
		// create a list to store VM hosts. This list will be passed to the
		// datacenter later
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST; // bandwidth of the host

		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 is a dedicated 32-PE host sized for the database VMs: 16 central PEs plus 4 per
		// region. It is added before the regular hosts, so those are numbered from 1.
		for (int i = 0; i < 32; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0, 
				new RamProvisionerSimple(HOST_DB_RAM), 
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,
				peDB,
				new VmSchedulerTimeShared(peDB)));
		
		// Create hosts and link them to they vmachine
		for (int i = 1; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST) + 1; i++) {
			List<Pe> peList = new ArrayList<Pe>();

			// create a list to store these PEs before creating
			// a Machine.
			// Create PEs and add these into the list.
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram), // This is our
																	// machine
					new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList))); // Schedules VM Allocation
		}

		// 3. Create Datacenter Characteristics
		// to assign it to the Datacenter object
		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system//
		String vmm = "Xen"; // virtual machine manager//
		double time_zone = 10.0; // time zone this resource located
		double cost = 3.0; // the cost of using processing in the local platform
		double costPerMem = 0.05; // the cost of using memory in this resource//
		double costPerStorage = 0.001; // the cost of using storage in this resource
		double costPerBw = 0.0; // the cost of using bandwidth in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOBoruUnTh datacenter = null;
		try {
			datacenter = 	new DatacenterEOBoruUnTh(
					name + run ,
					characteristics, 
					new VmAllocationPolicySimpleBoruEC(hostList), 
					0.0, 
					VM_PER_HOST, 
					REGION_PER_CLOUD, 
					DC_PER_REGION, 
					VM_PER_DC,
					true, 
					result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			datacenter.setExecutionCost(EXEC_COST);
			
			datacenter.setRevenue(REVENUE);
			
			// Files, database ids, VMs and profile maps are pushed into the datacenter after it is
			// built. Construction or configuration failures are rethrown, so the caller skips the
			// run.
			datacenter.sendFile(filelist);
			
			// The full VM list is passed as the database id list, database VMs and regular VMs
			// together.
			datacenter.sendDBId(tempVmBoruList);
			datacenter.sendVms(tempVmList);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException 
	{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileWriter paramModifier;
		
		try
		{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Get the value from the original file to the list of string
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length; i++)
			{
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " 
								+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " 
								+ root_path_directory + "input/");
			e.printStackTrace();
		}
		if(modify)
		{
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// Overwrites the file (append=false) using the values just read. If reading
				// failed, it writes the unchanged array defaults minus and plus 0.05.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException 
	{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try
		{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Get the value from the original file to the list of string
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length; i++)
			{
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Get the value from the original file to the list of string
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length; i++)
			{
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " 
								+ root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " 
								+ root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
}
