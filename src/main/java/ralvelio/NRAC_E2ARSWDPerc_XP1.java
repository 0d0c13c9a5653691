package ralvelio;

import EvdeZa.DatacenterE2ARSCorrWDPerc;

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
 * This experiment runs the E2ARS strategy with per-VM energy and price profiles, GA parameters and
 * objective coefficients read from the input directory.
 */
public class NRAC_E2ARSWDPerc_XP1 extends Experience2_Factory {

	public NRAC_E2ARSWDPerc_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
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
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSWDPercT");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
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

		System.out.println("Starting Exemple File Management");

		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// There are 25 independent runs in one JVM. Each one reinitialises CloudSim and writes its
		// own result file.
		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}



	public static void simulation(int i) {
		try {
			//First step: Initialize the CloudSim package. It should be called
			//before creating any entities.
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Profiles are rebuilt each run from vmlist and must exist before createDatacenter,
			// which sends vmProfile to the datacenter.
			createVmProfile();

			// The network topology is only created on the first run
			if (i == 0) {
				createNetworkTopology();
			}

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			//Sixth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			//Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			// References are dropped and a collection is requested so earlier runs do not pile up
			// in memory across the 25 runs.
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

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// This overwrites the shared original_profils_path_file field. The two parameters appear
		// only in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		@SuppressWarnings("resource")
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each energy file is read into exactly 25 slots. A 26th line throws
				// ArrayIndexOutOfBoundsException, which is not caught here, and fewer lines leave
				// trailing nulls. Only the second comma-separated column of each line is used.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";

		@SuppressWarnings("resource")
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price file fills exactly 6 slots, with the same overflow and null rules as
				// the energy files.
				Double[] priceValues = new Double[6];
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
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// The profile is chosen from the VM's region
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// Creates a list of Files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		// Each required File to run every Cloudlet
        int i;

        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        // File sizes cycle through minimum, middle and maximum size
        int[] sizeFileList= {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
        for(i=0; i<NB_FILE; i++){
            // Sizes repeat in the order min, mid, max, so file 4 gets the mid size.
            int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

            org.cloudbus.cloudsim.File file = null;
            try {
            	// The name is "rel" plus a letter from i%26 and the number i/26, so i=27 gives
            	// "relB1" and i=260 gives "relA10".
            	file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt((i%26)) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
					e.printStackTrace();
			}
            fileList.add(file);
        }

		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has VM_PER_HOST cores.
		// 3. Create PEs and add these into a list.

		//4. Create Host with its id and list of PEs and add them to the list of machines
		int mips = VM_MIPS;
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage (MB)
		int bw = VM_BW*VM_PER_HOST;


		// The host count is rounded up so every VM has room: 10 VMs at 4 per host gives 3 hosts.
		for (int i = 0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
			
			List<Pe> peList = new ArrayList<Pe>();

			for(int j=0; j<VM_PER_HOST; j++){
				// Every PE is given the VM_MIPS rating computed above.
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}
			
			//create host with its PeList (list of CPUs)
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
		DatacenterE2ARSCorrWDPerc datacenter = null;
		try {
			// The datacenter name and result file both carry the run index, so strategy
			// "E2ARSWDPercT" on run 3 is named "E2ARSWDPercT3" and writes result_file_3.csv.
			datacenter = new DatacenterE2ARSCorrWDPerc(
					(name+run),
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true,
					(result_file+"_"+run+".csv")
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
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setSPEA2Iteration(10);
			// Replication runs after the VM list and all profiles have been handed to the
			// datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {		
		@SuppressWarnings("resource")
		String GaParamFile = root_path_directory + "input/" +tempParamGaFile;

		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i]=(Double.parseDouble(paramValue[i]));
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		// With modify set, the file is rewritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so 0.5,0.5 becomes 0.45,0.55. Values already loaded stay
		// unchanged; only later reads see the shift.
		if (modify == true) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false); //false overwrites the file
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" +tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" +tempCoeffGrFile;
		String currentFile = coeffGaFile;

		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		try {
			//get param arrays for Ga
			original_variable_reader = new FileReader(new File(coeffGaFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read, and at most 6 coefficients fit coeffGaObjFun. Any
			// missing values stay 0.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i]= (Double.parseDouble(paramValue[i]));
			}
			//get param arrays for GR
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i]= (Double.parseDouble(paramValue[i]));
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}
