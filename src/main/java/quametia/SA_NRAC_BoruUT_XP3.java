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

public class SA_NRAC_BoruUT_XP3 extends Experience3_FactoryBoru{

	public SA_NRAC_BoruUT_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}



	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	/**
	 * Half the database host, 32768 BW and 524288 RAM.
	 */
	private static int CENTRAL_DB_VM_BW = HOST_DB_BW/2;//32768;
	private static int CENTRAL_DB_VM_RAM = HOST_DB_RAM/2;//524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	/**
	 * A quarter of the central database VM: 8000 MIPS, 8192 BW and 131072 RAM.
	 */
	private static int DATACENTER_DB_VM_MIPS = CENTRAL_DB_VM_MIPS/4;
	private static int DATACENTER_DB_VM_BW = CENTRAL_DB_VM_BW/4;
	private static int DATACENTER_DB_VM_RAM = CENTRAL_DB_VM_RAM/4;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;

	public static String[] energy_profils_files = {"power_profil_1.csv", 
			"power_profil_2.csv",
	"power_profil_3.csv",
	"power_profil_4.csv",
	"power_profil_5.csv"};
	
	public static String[] price_profils_files = {"price_profil_1.csv", 
			"price_profil_2.csv",
	"price_profil_3.csv",
	"price_profil_4.csv",
	"price_profil_5.csv"};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/" , "Var_XP_3", "BoruUT_XP3");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file path is the global one with the "Global_Result_" prefix replaced
		// by "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Runs 25 independent simulations. Each call re-initialises CloudSim and builds a fresh
		// broker and datacenter, so runs share only the static profile and parameter data loaded
		// above.
		for (i = 0  ; i < 25 ; i++) {
			simulation(i);
		}
		
	}

	
	public static void simulation(int i) {
		
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The network topology is only built for the first run
			if (i == 0)
				createNetworkTopology();

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Sets the shared static profile directory; getPriceProfils overwrites it, so the two
		// loaders must not overlap.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		FileReader original_variable_reader;
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int i = 0;
				String sCurrentLine;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// A profile file is expected to have at most 25 lines. More lines throw
				// ArrayIndexOutOfBoundsException, and fewer leave the trailing entries null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null){
					// The value is in the second column of each line
					String varValues = sCurrentLine.split(",")[1];
					energyValues[i] = Double.parseDouble(varValues);
					i += 1;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, so id 0 is the first file,
				// up to id 4.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId += 1;
			}
		} 
		catch (FileNotFoundException e) {
			// The message names the variable file and directory passed in, not the profile file
			// that failed. If a file is missing the run stops.
			System.out.println("Original Variable File: "+ new_original_file_name +"\n" +"Placed normally in: " + new_root_path_directory + "\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name +"\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		FileReader original_variable_reader;
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int i = 0;
				String sCurrentLine;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Price files hold at most 6 lines. The same overflow and null rules apply as for
				// energy profiles.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null){
					// The value is in the second column of each line
					String varValues = sCurrentLine.split(",")[1];
					priceValues[i] = Double.parseDouble(varValues);
					i += 1;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId += 1;
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +"\n" +"Placed normally in: " + new_root_path_directory + "\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name +"\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> fileList) {

		//Creates a container to store VMs
		ArrayList<VmForBoruEC> listofVm= new ArrayList<VmForBoruEC>();

		//VM Parameters

		int id = 0;
		long size = VM_SIZE; 				//image size (MB)	
		int ram = VM_RAM; 					//vm memory (MB)
		long bw = VM_BW;
		int pesNumber =VM_PES_NB; 			//number of cpus
		String vmm = "Xen"; 				//VMM name

		// Database VMs: the first one is the central database, the others one per region
		for(int i = 1; i < ( REGION_PER_CLOUD + 2) ; i++) {
			// Database VM names use datacenter digit 1 and node 1, e.g. i=1 gives 11001 (central)
			// and i=2 gives 21001. Worker VMs start at datacenter 2, so the two kinds never share
			// a name.
			int hierName = (i * 10000) + 1000 + 1;
			if (i == 1) {
				Storage stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id,bokerId,CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB,CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				// Only the central database VM starts out holding the files; regional database VMs
				// start empty.
				for(org.cloudbus.cloudsim.File file : fileList) {
					vm.addFile(file);
				} 
				listofVm.add(vm);
			}
			else {
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id += 1;
		}


		//VM description
		for (int reg = 2 ; reg < (REGION_PER_CLOUD + 2) ; reg++) {
			for (int dc = 2 ; dc < DC_PER_REGION + 2 ; dc++) {
				for (int node = 1 ; node < VM_PER_DC + 1 ; node++) {
					int mips = VM_MIPS;
					// Hierarchical name: region * 10000 + datacenter * 1000 + node
					int hierName = reg * 10000;
					hierName += dc * 1000;
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e1) {
						e1.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id,bokerId,mips, pesNumber,ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

					//add the VM to the vmList
					listofVm.add(vm);
					//update vmid
					id += 1;
				}
			}
		}
		return listofVm;
	}

	public static void createVmProfile() {
		for (Vm vm : vmlistBoru) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, so it always names an
			// existing profile. For example, region 7 maps to profile 2.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Prepares the file that we gona sent to the cloud
	 * @return list of filed 
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		//File parameters
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i = 0; i < NB_FILE; i++) {
			// File sizes cycle min, mid, max, e.g. i=0 is min, i=1 is mid, i=2 is max and i=3 is
			// min again.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is the letter at i%26 followed by the digit i/26, e.g. i=27 gives
				// "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// If the File constructor fails, null is still added, so the list length always equals
			// NB_FILE.
			fileList.add(file);
		}

		return fileList;
	}

	/**
	 * Creates the datacenter.
	 * @param name the name of the Datacenter
	 * @param run the run index, appended to the name and the result file
	 * 
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name,int run){

		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();
		// The same VMs are handed over twice: once as plain Vm for sendVms and once cast to
		// VmForBoruEC for sendDBId. Every entry of vmlistBoru must therefore be a VmForBoruEC.
		List<Vm> tempVmList = new ArrayList<>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<>();
		for(Vm tpVm : vmlistBoru) {
			tempVmList.add(tpVm);
			tempVmBoruList.add((VmForBoruEC) tpVm);
		}

		int mips = VM_MIPS;
		int ram = HOST_RAM ;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
		
		List<Pe> peDB = new ArrayList<Pe>();
		// The database host gets 32 PEs, which covers the central database VM's 16 PEs plus
		// regional database VMs at 4 PEs each.
		for(int i = 0 ; i < 32 ; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		// Host id 0 is reserved for the database host, so the worker hosts below are numbered from
		// 1.
		hostList.add(
				new Host(
						0,
						new RamProvisionerSimple(HOST_DB_RAM),
						new BwProvisionerSimple(HOST_DB_BW),
						HOST_DB_HDD,
						peDB,
						new VmSchedulerTimeShared(peDB))); // The database host

		// One worker host per VM_PER_HOST VMs, each with VM_PER_HOST PEs sized for one VM's MIPS.
		for (int i= 1 ; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) + 1 ; i++) {
			//create a list to store these PEs before creating a Machine.

			List<Pe> peList = new ArrayList<Pe>();

			for(int j = 0 ; j < VM_PER_HOST ; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)));
		}

		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      					// system architecture
		String os = "Linux";          				// operating system
		String vmm = "Xen"; 						//the name of the vm manager
		double time_zone = 10.0;         			// time zone this resource located
		double costPerMem = 0.05;					// the cost of using memory in this resource
		double costPerStorage = 0.001;	 			// the cost of using storage in this resource
		double costPerBw = 0.00;						// the cost of using bw in this resource
		double cost = 3.0;							// the cost of using processing in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch,
				os,
				vmm,
				hostList,
				time_zone,
				cost,
				costPerMem,
				costPerStorage,
				costPerBw);

		// 6. Finally, we need to create the datacenter object.

		DatacenterEOBoruUnTh datacenter = null; 
		try {
			// The run index is appended to both the datacenter name and its result file, e.g. run
			// 3 writes to result_file + "_3.csv", so runs do not overwrite each other.
			datacenter = new DatacenterEOBoruUnTh(name+run, 
					characteristics, 
					new VmAllocationPolicySimpleBoruEC(hostList), 
					0, 			//scheduling_interval
					VM_PER_HOST,
					REGION_PER_CLOUD,
					DC_PER_REGION,
					VM_PER_DC,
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
			datacenter.sendFile(filelist);
			datacenter.sendDBId(tempVmBoruList);
			datacenter.sendVms(tempVmList);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vm-to-profile map selects both the energy and the price profile, so a VM's
			// two profiles always share an index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. It must hold at most 2 comma-separated values, or
			// globalParam overflows; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0 ; i < paramValue.length ; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+ GaParamFile +"\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// With modify set, the file is overwritten with the first value lowered by 0.05 and the
		// second raised by 0.05, e.g. 0.6,0.4 becomes roughly 0.55,0.45. main passes false, so the
		// file is left unchanged there.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file contributes its first line only, with at most 6 values. Fewer
			// values leave the remaining coefficients at 0.0.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0 ; i < paramValue.length ; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0 ; i < paramValue.length ; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+ currentFile +"\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}
