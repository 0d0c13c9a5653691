package oblelin;

import ValtaTro.DatacenterE2ARSCorr;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

/**
 * Experiment applying the E2ARSCorr data replication strategy:
 * loads the energy and price profils and the GA parameters, then runs
 * several simulations in a row on the same environment.
 *
 * The strategy execution time of each run is appended to the "_strat_time.csv" result file.
 */
public class SA_NRAC_E2ARSCorr_XP1 extends Experience1_Factory {

	public SA_NRAC_E2ARSCorr_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}
	

	/**
	 * The list of energy profils files of the datacenter
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv",
		"power_profil_3.csv", "power_profil_4.csv","power_profil_5.csv"};
	/** The price profils of the datacenter */
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv",
		"price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/** Store vm energy and price profil */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/** The energy amount produced by hour */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/** The price amount by hour */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	/** Specifies the name of the file storing the GA parameters */
	public static String tempParamGaFile = "optiParam/param.csv";
	/** Store the GA parameters */
	public static double[] globalParam = new double[2];
	/** Specifies the name of the file storing the coeff for the GA objective function */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/** Store the coeff for the GA objective function */
	public static double[] coeffGaObjFun = new double[6];
	/** Specifies the name of the file storing the coeff for the GR objective function */
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/** Store the coeff for the GR objective function */
	public static double[] coeffGrObjFun = new double[6];
	
	
	////////////////////////// STATIC METHODS /////////////
	
	
	/**
	 * Call the instantiation of simulations and set the environment calling the methods below
	 */
	public static void main(String[] args) {
		// The created object is not kept; every call below works only on static fields, so this
		// line has to run before them.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","E2ARSCorr_XP1");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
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
		fileManagement();
		updateVersionResultFile(result_file,valuesVariable);
		
		// Five runs share the same loaded profiles, GA parameters and files, and each run calls
		// CloudSim.init again for a fresh simulation.
		for (i=0; i< 5; i++) {
			simulation(i);
		}
	}

	
	
	/**
	 * Run and initialize the simulation
	 */
	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			//Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			//Second step (continuation): Create Cloudlets
			CloudletFileBrokerEO  clBroker = setupDistributions(broker);
			
			//Create Vm profile for energy and price profils
			createVmProfile();
			
			// The network topology is built only on the first run and reused by the runs after it.
			if (i==0) {
				createNetworkTopology();
			}

			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			

			// References are dropped and a GC is requested so the next run does not keep the
			// previous simulation's objects.
			broker = null;
			clBroker = null;
			datacenter = null;

			Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String sCurrentLine;
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// There are 25 slots, so a file may hold at most 25 lines. A shorter file leaves
				// the trailing entries null, and a longer one throws an
				// ArrayIndexOutOfBoundsException that the IOException handlers do not catch.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is read. A line without a comma
					// throws at this index.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order, so "power_profil_1.csv" gets id 0 and the
				// fifth file gets id 4.
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
			}
		}	
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
					"\nPlaced normally in: "+new_root_path_directory+
					"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
					"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		String sCurrentLine;
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// There are 6 slots, so a price file may hold at most 6 lines, with the same null
				// and overflow behaviour as the energy profiles.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
			}
		}	
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
					"\nPlaced normally in: "+new_root_path_directory+
					"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
					"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for (Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the id in 0..4 even for a negative region, for example region 7 gives
			// 2 and region -1 gives 4. The energy and price arrays have the same length, so one id
			// selects both profiles.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// file sizes cycle through min, mean and max
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle by index: i=0 gets the minimum, i=1 the middle size, i=2 the maximum,
			// and i=3 starts again at the minimum.
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try 
			{
				// Names are "rel" followed by a letter and a digit, for example i=0 gives "relA0"
				// and i=27 gives "relB1"; from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			} 
			// If the constructor failed, null is added here, so the list keeps exactly NB_FILE
			// entries.
			fileList.add(file);
		}

		return fileList;
	}

	/*
	 * Create Datacenter
	 * Create hosts with its id and list of PEs and add them to the list of machines
	 * Create a DatacenterCharacteristics object that stores the properties of a data center:
	 * such as, architecture, OS, list of Machines, allocation policy: time- or space-shared, time zone
	 * and its price (G$/Pe time unit)
	 * Finally create a DatacenterE2ARSCorr object
	 * 
	 * @return data center
	 */

	public static DatacenterSLO createDatacenter(String name,int run)
	{

		// Here are the steps needed to create the Datacenter:
		// 1. We need to create a list to store our machines
		// 2. A Machine needs a list to store its Pe id. Creates Pe and Machine
		// 3. Create Host
		// 4. Create Datacenter

		List<Host> hostList = new ArrayList<>();

		// 2. A Machine needs a list to store its Pe id. Creates Pe and Machine

		int mips = VM_MIPS;
		int ram = HOST_RAM; // in Megabytes
		long storage = HOST_HDD; // in Megabytes
		int bw = VM_BW*VM_PER_HOST;
		List<Pe> peList = null;


		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			// Each host gets its own PE list, and every PE is given the capacity of one VM,
			// VM_MIPS.
			peList = new ArrayList<>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList))
					);
		}


		// 4. Create the Datacenter Object...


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
		DatacenterE2ARSCorr datacenter = null;

		try {
			// The run number is added to both the datacenter name and the result file name, for
			// example run 2 writes to result_file+"_2.csv", so the runs do not overwrite each
			// other.
			datacenter = new DatacenterE2ARSCorr(name+run,characteristics, new VmAllocationPolicySimple(hostList), 0., VM_PER_HOST,true,result_file+"_"+run+".csv");
			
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
			// The same vmProfile map is sent as both the energy and the price profile, so a VM
			// always uses matching energy and price profiles.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// This passes the array read by getGaParam, so getGaParam must run before any
			// datacenter is created.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower((float)0.5);
			datacenter.setFFNoBnProp((float)0.0625);					
			// The timing covers only dataReplicationHS, not the setters above it. The result is
			// written in seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);	
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}	
		return datacenter;

	}


	private static void getGaParam(boolean modify) throws  FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read, and it must hold at most 2 values, the size of
			// globalParam. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i =0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}	
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+
					"\nPlaced normally in: "+root_path_directory+"input/"+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// The file is overwritten with the first value lowered by 0.05 and the second
				// raised by 0.05, for example "0.5,0.5" becomes "0.45,0.55". main passes false, so
				// the file is only read there.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private static void getcoeffObjFun() throws  FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file must hold at most 6 comma-separated values on its first line.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}	
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+
					"\nPlaced normally in: "+root_path_directory+"input/"+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The separator is forced to '.' so a locale that uses ',' cannot break the CSV columns.
		// For example, 1.23456 is written as "1.2346".
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n"; 
		FileWriter file;
		try {
			// The file is opened in append mode, so each run adds one line and lines from earlier
			// executions remain.
			file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}	
}
