package ralvelio;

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

public class NRAC_3Rand_XP3 extends Experience3_Factory {

	public NRAC_3Rand_XP3 (String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The order here defines the profile ids 0..4 used by createVmProfile.
	 */
	public static String 		 			energy_profils_files[] 				= {	"power_profil_1.csv",
																					"power_profil_2.csv",
																					"power_profil_3.csv",
																					"power_profil_4.csv",
																					"power_profil_5.csv"
																					};

	public static String 		 			price_profils_files[] 				= {	"price_profil_1.csv",
																					"price_profil_2.csv",
																					"price_profil_3.csv",
																					"price_profil_4.csv",
																					"price_profil_5.csv"
																					};

	public static HashMap<Integer, Integer>		vmProfile 							= new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> 	ENERGY_PROFILS						= new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> 	PRICE_PROFILS						= new HashMap<Integer, Double[]>();

	// Temp values
	public static String 		 			tempParamGaFile 					= "optiParam/param.csv";
	public static double[] 					globalParam							= new double[2];
	public static String					tempCoeffGaFile						= "optiParam/coeffGa.csv";
	public static double[]					coeffGaObjFun						= new double[6];
	public static String 					tempCoeffGrFile 					= "optiParam/coeffGr.csv";
	public static double[]					coeffGrObjFun						= new double[6];


	////////////////////////
	//  START THE SIMULATION
 	////////////////////////
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "3RandT");

		int i=0;

		// Saves the temporary variable and stats variable in the properties of the simulation
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		// Sets up all the temp variable of the simulation
		experimentSetup(valuesVariable);

		// Updates the energy profiles of the simulation
		getEnergyProfils(root_path_directory, original_file_name);

		// Updates the price profiles of the simulation
		getPriceProfils(root_path_directory, original_file_name);

		// Get GA temp variable
 		try {
			// false reads the GA parameters without rewriting the file.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}


		// Prepares the files for the simulation
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);


		// Five independent runs. The index goes into the datacenter name and the result file name.
		for(i=0; i<5; i++) {
			simulation(i);
		}

	}

	/**
	 * Any exception is caught here, so a failing run prints its trace and the loop in main moves
	 * on to the next run.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialise the CloudSim package. It should be called before creating any entities. We can't run two
			// different simulations at the same time
			int num_user = 1; 		// number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialise the CloudSim package
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);				// The broker manages datacenters (most of the simulation in fact)
			CloudletFileBrokerEO clBroker= setupDistributions(broker);

			// Lier les vm avec leur profils (doit être après la création du broker et avant la création du dc)
			createVmProfile();

			// The network topology is only built on the first run
			if(i == 0) {
				createNetworkTopology();
			}

			// Third step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Ajouter les cloudlets
			addingFutureCloudlets(clBroker, broker,datacenter);

			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	public static void getCoeffObjFun(String[] valuesVariable) {

	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		int valueIndex = 0;
		// The shared original_profils_path_file field is overwritten here and again by
		// getPriceProfils, so after both calls it points at the price directory.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		String profil_path_file;
		int profilId = 0;

		try {
			for(String file : energy_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Line n of the file fills slot n, so a profile file may have at most 25 lines.
				// Longer files throw ArrayIndexOutOfBoundsException, which is not caught here.
				// Shorter files leave the remaining slots null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				String varValues;
				// Saves the input values
				while((sCurrentLine = original_buffered_reader.readLine()) != null) {

					// Only the second column is used. A line without a comma throws.
					varValues = sCurrentLine.split(",")[1];

					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// A profile id is the file's position in its array, so reordering
				// energy_profils_files or price_profils_files changes which profile each region
				// gets.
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
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		int valueIndex = 0;
		original_profils_path_file = root_path_directory + "input/price_profils/";
		String profil_path_file;
		int profilId = 0;

		try {
			for(String file : price_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Price profiles hold at most 6 lines each, with the same slot-per-line rule as
				// the energy profiles.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				String varValues;
				// Saves the input values
				while((sCurrentLine = original_buffered_reader.readLine()) != null) {

					varValues = sCurrentLine.split(",")[1];

					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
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

	// Ajoute les profils consommation/prix à chaque VM
	public static void createVmProfile() {
		int vmId, chosenProfile;
		for(Vm vm : vmlist){
			vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for negative regions, so region 7 maps
			// to profile 2 and region -1 maps to profile 4. The same index picks both the energy
			// profile and the price profile.
			chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}

	///////////////////////
	//	Files parameters
	//////////////////////
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		// Ajout de la liste de données à stocker
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// The midpoint is the rounded mean, so 10 and 31 give 21.
		int sizeFileList[] = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX };

		org.cloudbus.cloudsim.File file_ ;

		for (int i = 0; i<NB_FILE;i++)
		{
			// File sizes cycle through min, mid and max. With FILE_SIZE_MIN=10 and
			// FILE_SIZE_MAX=30, files get 10, 20, 30, 10, 20, ...
			int file_size=(sizeFileList[Math.floorMod(i, sizeFileList.length)]);

			try {
				// The file name is "rel", then a letter cycling every 26 files, then the number of
				// the block of 26. For example, i=27 gives "relB1" and i=260 gives "relA10".
				file_ = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// On failure a null is still added, so the list always holds NB_FILE entries and
				// each index matches its name.
				file_ = null;
				e.printStackTrace();
			}
			fileList.add(file_);

		}

		return fileList;

	}

	//////////////////////////
	//	DataCenter creation
	/////////////////////////
	public static DatacenterEO createDatacenter(String name, int run){

		List<Host> hostList = new ArrayList<Host>();
		// 5. Create Hosts with its id and list of PEs and add them to the list of machines
		int mips 	= VM_MIPS;
		int ram 	= HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		// Host bandwidth is sized to carry VM_PER_HOST VMs at VM_BW each.
		int bw 		= VM_BW*VM_PER_HOST;

		int nbHosts = (int) Math.ceil((double) VM_COUNT/VM_PER_HOST);

		for (int i=0; i<nbHosts; i++) {
			//create a list to store these PEs before creating a Machine.
			List<Pe> peList = new ArrayList<Pe>();
			for (int j=0; j<VM_PER_HOST; j++) {
				// Each PE receives VM_MIPS, and each host gets VM_PER_HOST PEs.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}


		// 6. Create a DatacenterCharacteristics object that stores the  properties of a data center:
		//архитектура, os, список машин, распределение ресурсов, временная зона, цена
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone where the resource is located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// cost of using memory in this resource
		double costPerStorage = 0.001;	// cost of using storage in this resource
		double costPerBw = 0.0;			// cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 7. Finally, we need to create a Datacenter object.
		DatacenterEO3Rand datacenter = null;

		try {
			// Each run gets its own datacenter name and output file. For run 2 these are name+"2"
			// and result_file+"_2.csv".
			datacenter = new DatacenterEO3Rand (name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);

			// Sets the cost variable
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);

			// Sends energy usage profils
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map is sent for energy and for price, so a VM always uses
			// matching energy and price profiles.
			datacenter.sendVmEnergyProfile(vmProfile);

			// Sends energy prices profils
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			// Sends global param
			datacenter.setTempParamModif(globalParam);

			// Ajouter les données
			datacenter.dataReplicationHS(vmlist,filelist);
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	////////////////////////////
	//   Get GA optimization parameters
	////////////////////////////

	// Reads GA parameters, optionally shifting them in the file
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String GaParamFile;
		String[] paramValue;
		GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. It must hold at most 2 comma-separated values, or
			// writing into globalParam throws. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +"\nPlaced normally in: " + root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// Tentative de modification des paramètres
		if(modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// This overwrites the whole file with only two values: the first lowered by 0.05,
				// the second raised by 0.05. For example, 0.50,0.50 becomes 0.45,0.55 for the next
				// read.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// Reads the GA and GR objective function coefficients
	private static void getcoeffObjFun() throws FileNotFoundException {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String coeffGaFile;
		String coeffGrFile;
		String[] paramValue;
		coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient line may hold at most 6 values, matching the size of coeffGaObjFun
			// and coeffGrObjFun.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +"\nPlaced normally in: " + root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}

}
