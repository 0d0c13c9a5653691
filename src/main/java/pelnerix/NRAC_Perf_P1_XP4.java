/*
 * Runs 25 CloudSim simulations of one replication experiment and records each run's statistics and
 * strategy time. main loads the experiment variables, the energy and price profiles and the GA
 * parameters and objective coefficients from CSV files into static fields, then calls simulation
 * once per run index. Each run resets CloudSim, builds the brokers, maps every VM to a profile by
 * region and builds a datacenter that receives those shared static tables before its replication
 * strategy is timed. The profiles and parameters must be loaded before createDatacenter reads
 * them, and vmProfile must be rebuilt before the datacenter of a run is made.
 */
package pelnerix;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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

public class NRAC_Perf_P1_XP4  extends Experience4_Factory{
	public NRAC_Perf_P1_XP4(String root_path_directory,
			String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The position of a file in this array becomes its profile id in ENERGY_PROFILS, so the first
	 * file is id 0 and the last is id 4.
	 */
	public static String[] energy_profils_files = 
	{"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv",
		"power_profil_5.csv"};
	/**
	 * Its length of five is also the modulus createVmProfile uses to fold regions onto profile
	 * ids.
	 */
	public static String[] price_profils_files = 
	{"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * Maps a VM id to one profile id; the same map is handed to the datacenter for both the energy
	 * and the price lookup.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<>();
	/**
	 * Profile id to the values read from one energy file, one value per line, in arrays sized 25.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<>();
	//OptiParam Part
	//Global Variables exchange
	//Parameters
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv; a line with more than two values overflows this
	 * array.
	 */
	public static double [] globalParam = new double[2];

	//Coeff GA Objective function
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv; more than six values overflow this array.
	 */
	public static double [] coeffGaObjFun = new double[6];

	//Coeff GR Objective function
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double [] coeffGrObjFun = new double[6];
	/** Creates main() to run this example */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {

		// The instance is not kept; the calls below rely on static fields such as
		// root_path_directory and original_file_name.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","Perf_P1");

		int i = 0;

		String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);

		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		getPerfProfils(root_path_directory,original_file_name);
		try {
			// With false, param.csv is only read and is left as it is.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file,valuesVariable);
		// Runs the simulations, indexed from 0
		for(i = 0; i < 25;i++){
			simulation(i);
		}
	}

	/**
	 * Any exception inside a run is printed and swallowed, so the loop in main goes on with the
	 * next index.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim package before creating any entities
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			//put an exclusive profil per Vm if defined
			createVmProfile();

			// static topology created only for the first simulation
			if(i == 0){
				createNetworkTopology();
			}
			// The datacenter name is the strategy name followed by the run index, for example run
			// 3 gives strategyName plus "3".
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			addingFutureCloudlets(clBroker,broker,datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			// Dropping the references and asking for garbage collection lets one run's objects be
			// freed before the next run builds its own.
			broker=null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	// Intentionally empty
	public static void getCoeffObjFun(String [] valuesVariable){}
	/**
	 * The two parameters only appear in error messages; the path is built from the
	 * root_path_directory field.
	 */
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name){
		// This shared field is overwritten again by getPriceProfils, so it only holds the energy
		// folder until that call.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;

		try{
			for (String file:energy_profils_files){
				int valueIndex=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double [] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma field is used, so a line "3,120.5" stores 120.5; a
					// line without a comma throws ArrayIndexOutOfBoundsException, which is not
					// caught here.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					// More than 25 lines overflow energyValues; fewer leave the trailing slots
					// null.
					valueIndex++;
				}
				original_buffered_reader.close();
				//To keep ID and make a list of big arrays at end for all VM
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId +=1;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
					"\nPlaced normally in: "+new_root_path_directory+
					"\nIs not found");
			e.printStackTrace();
			// A missing file stops the program by rethrowing, while other read errors only print
			// and leave the map partly filled.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
					"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	/**
	 * Same reading scheme as getEnergyProfils but with arrays of six values per price file.
	 */
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;

		try{
			int valueIndex=0;
			for (String file:price_profils_files){
				// Reset for every file so each array is filled from index 0.
				valueIndex=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double [] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				//To keep ID and make a list of big arrays at end for all VM
				PRICE_PROFILS.put(profilId, priceValues);
				profilId +=1;
			}

		} catch (FileNotFoundException e) {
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
	// Assigns each VM a profile based on its region
	public static void createVmProfile() {
		//MODULO for the version with less profils than VM
		int chosenProfile;
		for(Vm vm:vmlist){
			//regarding the region the VM will have a profil per region
			int vmId = vm.getId();
			// floorMod keeps the result in 0..4 even for a negative region: region 7 gives 2 and
			// region -1 gives 4.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}
	//A base template for some complex scenario
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		org.cloudbus.cloudsim.File file = null;
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Sizes cycle min, rounded midpoint, max; with min 100 and max 201 the midpoint is
		// round(150.5) = 151, so files 0, 1, 2, 3 get 100, 151, 201, 100.
		int [] sizeFileList = {FILE_SIZE_MIN,(Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f)),FILE_SIZE_MAX};
		//Files creation
		for (int i = 0; i < NB_FILE; i++) {
			int file_size=sizeFileList[Math.floorMod(i, sizeFileList.length)];
			// File name: "rel" + letter + digit
			try {
				// The letter cycles every 26 files and the number advances every 26; from the
				// 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File( "rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list length always equals NB_FILE
				// and indices stay aligned.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}

	/**
	 * Builds ceil(VM_COUNT / VM_PER_HOST) hosts, each with VM_PER_HOST processing elements of
	 * VM_MIPS and VM_PER_HOST times the VM bandwidth; for 10 VMs at 4 per host that is 3 hosts and
	 * 12 elements.
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);
		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// Each run writes to its own file, for example result_file + "_3.csv" for run 3.
			datacenter = new DatacenterSLOSpea2FFNoBN(name + run,
					characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true,
					result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs, profiles and parameters are all handed over before dataReplicationHS runs,
			// since the strategy is started at the end of this block.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5F);
			datacenter.setFFNoBnProp(0.001F);
			// Measure the time spent by the replication strategy
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000.0);
		} catch (Exception e) {
			e.printStackTrace();
			// The wrapped exception reaches the catch in simulation, which skips the rest of that
			// run.
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	/**
	 * An empty file leaves globalParam unchanged; a missing file is reported and the method
	 * returns normally despite its throws clause.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+
					"\nPlaced normally in: "+root_path_directory+"input/"+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// Shift the parameters for the next run
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// With modify set, the first value drops by 0.05 and the second rises by 0.05, so
				// 0.5,0.5 is written back as about 0.45,0.55; if reading failed, the zero defaults
				// become -0.05,0.05.
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the first line of the Ga file and then of the Gr file; a missing Ga file stops before
	 * the Gr file is opened.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// Switched before opening the second file so that error messages name the file that
			// actually failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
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

	/**
	 * Appends one line per call, so the file gathers one time per run across all simulations.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' regardless of locale, and at most four decimals
		// are kept, so 12.3456789 becomes 12.3457.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";
		try {
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
