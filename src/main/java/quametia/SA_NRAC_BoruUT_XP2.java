/*
 * Runs a CloudSim experiment as 25 back-to-back simulations over a hierarchy of database and
 * worker VMs, each VM tied to an energy and a price profile. main loads the experiment variables,
 * five energy and five price profile CSVs, the GA parameters and the objective coefficients into
 * static fields, then calls simulation once per run index. Each run re-initialises CloudSim, sets
 * up a broker, maps every VM to a profile by its region, and builds a datacenter of one large
 * database host plus worker hosts that receives the files, VMs and profile maps. The static maps
 * and arrays are shared by all runs, so the loading in main must finish before the first
 * simulation.
 */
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

/**
 * Sizing values such as VM_MIPS, VM_PER_HOST, REGION_PER_CLOUD and lists such as vmlistBoru and
 * filelist are used here without being declared, so they are static members inherited through
 * Experience2_FactoryBoru.
 */
public class SA_NRAC_BoruUT_XP2 extends Experience2_FactoryBoru {
	
	/**
	 * Capacity of host 0, the database host built in createDatacenter: each of its PEs gets
	 * HOST_DB_MIPS, and the RAM, bandwidth and disk values go to its provisioners.
	 */
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
	/**
	 * createDatacenter also gives host 0 twice CENTRAL_DB_VM_PES_NB PEs, so 32.
	 */
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	/**
	 * Specs of the central database VM, the reg 1 VM in createVmsBoru, which is also the only VM
	 * that receives the files.
	 */
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	/**
	 * Specs shared by every per-region database VM.
	 */
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	public SA_NRAC_BoruUT_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Position in these arrays becomes the profile key: the first file is stored under key 0, and
	 * createVmProfile reduces a region modulo the length, 5.
	 */
	public static String[] energy_profils_files =  {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files =  {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	/**
	 * VM id to profile index; it is never cleared, so an id written in an earlier run keeps its
	 * entry until the same id is written again.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile key to up to 25 energy values; PRICE_PROFILS holds up to 6 values per key.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/**
	 * Paths are relative to root_path_directory plus "input/"; globalParam takes the two values on
	 * the first line of the parameter file.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Each array takes up to six comma-separated values from the first line of its file.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {

		// The object is not stored, so only its constructor's effects matter here.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "BoruUT_XP2");
	
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// modify is false, so the parameter file is read but not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// A name containing "Global_Result_" becomes the same name with "Result_";
		// createDatacenter later appends "_" plus the run index and ".csv", so run 3 writes to
		// that name plus "_3.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	
	/**
	 * Builds and runs one complete simulation for run index i; every call re-initialises CloudSim,
	 * so no entities carry over between runs.
	 */
	public static void simulation(int i) {
		
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// vmProfile must be filled before createDatacenter, which hands it to the datacenter
			// as both the energy and the price mapping.
			createVmProfile();

			// The network topology is only built on the first run
			if (i == 0) {
				createNetworkTopology();
			}

			// strategyName becomes the datacenter name prefix and i its suffix.
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// Stop the simulation and write the results
			CloudSim.stopSimulation();
			// Statistics are written only after stopSimulation, once all events have been
			// processed.
			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	/**
	 * Reads the energy profile files from root_path_directory plus "input/power_profils/" in array
	 * order; the two parameters appear only in error messages. Each line's second comma-separated
	 * field is parsed, so a line "3,120.5" stores 120.5 at the next index.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Sets the inherited static original_profils_path_file, which getPriceProfils then
		// overwrites with the price directory.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		FileReader original_variable_reader;
	    BufferedReader original_buffered_reader;
	    int profilId = 0;
	    try {
	    	for (String file : energy_profils_files) {
	    		int valueIndex = 0;
	    		String profil_path_file = original_profils_path_file + file;				
	    		original_variable_reader = new FileReader (new File(profil_path_file));
	    		original_buffered_reader = new BufferedReader(original_variable_reader);
		    	String sCurrentLine;
		    	
		    	// Room for 25 values; a file with fewer lines leaves the remaining slots null.
		    	Double[] energyValues = new Double[25];
		    	while ((sCurrentLine = original_buffered_reader.readLine()) != null)    {
				    String varValues = sCurrentLine.split(",")[1];
				    energyValues[valueIndex] = Double.parseDouble(varValues);
				    valueIndex++;
			    }
		    	original_buffered_reader.close();
		    	ENERGY_PROFILS.put(profilId, energyValues);
		    	profilId++;
    		}
	    }
	    catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory +	"\nIs not found");
			e.printStackTrace();
			// A missing file aborts the whole experiment, since main does not catch this.
			throw new RuntimeException(e);
	    }
	    catch (IOException e) {
			// An IOException is only logged: profiles already stored stay in the map and the
			// remaining files are not read.
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same procedure as getEnergyProfils, reading the price files from "input/price_profils/" into
	 * PRICE_PROFILS.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		FileReader original_variable_reader;
	    BufferedReader original_buffered_reader;
	    int profilId = 0;
	    try {
	    	for (String file : price_profils_files) {
	    		int valueIndex = 0;
	    		String profil_path_file = original_profils_path_file + file;				
	    		original_variable_reader = new FileReader (new File(profil_path_file));
	    		original_buffered_reader = new BufferedReader(original_variable_reader);
		    	String sCurrentLine;
		    	
		    	// Room for 6 values; shorter files leave the remaining slots null.
		    	Double[] priceValues = new Double[6];
		    	while ((sCurrentLine = original_buffered_reader.readLine()) != null)    {
				    String varValues = sCurrentLine.split(",")[1];
				    priceValues[valueIndex] = Double.parseDouble(varValues);
				    valueIndex++;
			    }
		    	original_buffered_reader.close();
		    	PRICE_PROFILS.put(profilId, priceValues);
		    	profilId++;
    		}
	    }
	    catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory +	"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
	    }
	    catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds REGION_PER_CLOUD + 1 database VMs followed by the worker VMs, numbering ids
	 * consecutively from 0, and gives each VM a hierarchical name encoding region, datacenter and
	 * node.
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> fileList) {

		//Creates a container to store VMs. 
		//This list is passed to the broker later
		List<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();

		// VM Parameters
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		// Worker VMs take these inherited VM_ values, while database VMs use the constants
		// declared above.
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		
		int id = 0;
		// One database VM per region: the central one first, then one per region
		for (int reg = 1; reg < REGION_PER_CLOUD + 2; reg++) {
				// reg 1 gives 11001 for the central VM and reg 3 gives 31001; the datacenter digit
				// is always 1 for database VMs.
				int hierName = reg * 10000 + 1001;
				if (reg == 1) {
					// If HarddriveStorage rejects the capacity, stor stays null and the VM is
					// still created with it.
					Storage stor = null;
					try {
						stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(
							id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB,
							CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor,
							vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					// Only the central database VM holds the files.
					for (org.cloudbus.cloudsim.File file : fileList) {
						vm.addFile(file);
					}
					listofVm.add(vm);
				} else {
					Storage stor = null;
					try {
						stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(
							id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB,
							DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor,
							vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
				}
				id++;
		}
		// Worker ids continue after the database ids: with REGION_PER_CLOUD at 2, the database VMs
		// take ids 0 to 2 and the first worker gets 3.
		for (int reg = 2; reg < REGION_PER_CLOUD + 2; reg++) {
			for (int dc = 2; dc < DC_PER_REGION + 2; dc++) {
				for (int node = 1; node < VM_PER_DC + 1; node++ ) {
					int mips = VM_MIPS;
					// reg 2, dc 3, node 4 gives 20000 + 3000 + 4 = 23004; dc starts at 2, so while
					// dc stays below 10 and node below 1000 no worker reuses a database name.
					int hierName = reg * 10000;
					hierName = hierName + dc * 1000;
					hierName = hierName + node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(
							id, bokerId, mips, pesNumber,
							ram, bw, size, stor,
							vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}
		return listofVm;
	}
	
	/**
	 * Maps each VM id to profile floorMod(region, 5); floorMod keeps the result in 0 to 4 even for
	 * a negative region, and region 7 maps to profile 2.
	 */
	public static void createVmProfile() {
		for (Vm vm : vmlistBoru) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}		
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through minimum, middle and maximum: file 0 gets the
	 * minimum, file 1 the middle, file 2 the maximum, file 3 the minimum again.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
        //Creates a container to store Files.
        //This list is passed to the broker later
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The middle size is the rounded mean, so a minimum of 10 and a maximum of 25 give 18.
		int [] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i ++) {			
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel", a letter from i mod 26, then a digit from i div 26, so file
				// 27 is "relB1" and file 260 is "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Builds host 0 for the database VMs plus enough worker hosts for VM_COUNT VMs, then creates
	 * the datacenter and pushes the files, VMs, cost settings and profile maps into it before
	 * returning it.
	 */
	public static DatacenterEO createDatacenter(String name, int run){
		List<Host> hostList = new ArrayList<Host>();
		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		// Each VM is cast to VmForBoruEC; any other Vm type throws ClassCastException, which the
		// catch in simulation reports.
		for (Vm tpVm : vmlistBoru)  {
			tempVmList.add(tpVm);
			tempVmBoruList.add((VmForBoruEC) tpVm);
		}
		
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Bandwidth is sized for VM_PER_HOST VMs each using VM_BW, and each worker host gets
		// VM_PER_HOST PEs of VM_MIPS.
		int bw = VM_BW * VM_PER_HOST;

		//create a list to store these PEs before creating a Machine.
		List<Pe> peDB = new ArrayList<Pe>();

		for (int i = 0; i <CENTRAL_DB_VM_PES_NB*2; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}

		hostList.add(new Host(
				0,
				new RamProvisionerSimple(HOST_DB_RAM),
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,
				peDB,
				new VmSchedulerTimeShared(peDB)
		));

		// Worker hosts are numbered from 1 because id 0 is the database host; VM_COUNT /
		// VM_PER_HOST is rounded up, so 96 VMs at 8 per host give hosts 1 to 12.
		for (int i = 1; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST) + 1; i++) {
			List<Pe> peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}


			hostList.add(new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)
			));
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

		// Finally, we need to create the datacenter object.
		DatacenterEOBoruUnTh datacenter = null;
		try {
			// The datacenter name is name followed by the run index, and results go to result_file
			// plus "_" + run + ".csv", so each run writes its own file.
			datacenter = new DatacenterEOBoruUnTh(name+run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// These calls run after the setters and before the datacenter is returned, so the
			// datacenter has its data before startSimulation.
			datacenter.sendFile(filelist);
			datacenter.sendDBId(tempVmBoruList);
			datacenter.sendVms(tempVmList);
			datacenter.sendEnergyProfils(SA_NRAC_BoruUT_XP2.ENERGY_PROFILS);
			// The same vmProfile map serves both the energy and the price mapping, so a VM's
			// energy profile and price profile share one index.
			datacenter.sendVmEnergyProfile(SA_NRAC_BoruUT_XP2.vmProfile);
			datacenter.sendPriceProfils(SA_NRAC_BoruUT_XP2.PRICE_PROFILS);
			datacenter.sendVmPriceProfile(SA_NRAC_BoruUT_XP2.vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping in RuntimeException ends this run through the catch in simulation.
			throw new RuntimeException(e);
		}
		
		return datacenter;
	}
	
	/**
	 * Reads the first line of the parameter file into globalParam; with modify set it then
	 * rewrites the file with shifted values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		FileReader original_variable_reader;
	    BufferedReader original_buffered_reader;
	    String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
	    try {				
	    	original_variable_reader = new FileReader (new File(GaParamFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
	    	String sCurrentLine = original_buffered_reader.readLine();
	    	original_buffered_reader.close();

	    	// A null first line (empty file) gives no values, so globalParam keeps its previous
	    	// contents, zeros on the first load.
	    	String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
	    	for (int i = 0; i < paramValue.length; i++) {
	    		// globalParam has two slots, so at most two values fit.
	    		globalParam[i] = Double.parseDouble(paramValue[i]);
	    	}
	    }
	    catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/"	+ "\nIs not found");
			e.printStackTrace();
	    }
	    catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	    // Rewriting moves the first value down and the second up by 0.05, so "0.5,0.3" is replaced
	    // by roughly "0.45,0.35"; globalParam itself is not changed, only the next read sees the
	    // new values.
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
	
	/**
	 * Reads the first line of the GA coefficient file, then the first line of the other
	 * coefficient file, into the two six-slot arrays.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		FileReader original_variable_reader;
    	BufferedReader original_buffered_reader;
    	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
    	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
    	// currentFile records which file is being read so the error messages name the right one.
    	String currentFile = coeffGaFile;
	    try {
	    	original_variable_reader = new FileReader (new File(coeffGaFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
	    	String sCurrentLine = original_buffered_reader.readLine();
	    	original_buffered_reader.close();

	    	String[] paramValue = sCurrentLine.split(",");
	    	for (int i = 0; i < paramValue.length; i++) {
	    		coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	    	}
	    	
	    	// This is reached only after the first file was read, so if that file is missing
	    	// neither array gets values from the second.
	    	currentFile = coeffGrFile;
	    	original_variable_reader = new FileReader(new File(coeffGrFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
	    	sCurrentLine = original_buffered_reader.readLine();
	    	original_buffered_reader.close();

	    	paramValue = sCurrentLine.split(",");
	    	for (int i = 0; i < paramValue.length; i++) {
	    		coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	    	}
	    }
	    catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/"	+ "\nIs not found");
			e.printStackTrace();
	    }
	    catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
}
