package belmevan;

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

public class SA_NRAC_Perf_XP2 extends Experience2_Factory {

	// energy profile files, one per profile id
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
	
	// a table binding the VM id to it cluster list:
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();

	// a table containing all the energy profils organized with their respective profil id
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	// ga parameters
	public static String tempParamGaFile="optiParam/param.csv";
	public static double[] globalParam=new double[2];
	
	// objective function coefficient for both ga and_gr
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun= new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun= new double[6];	
	// ################################################################### //
	public SA_NRAC_Perf_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);		
	}

	public static void main(String[] args) {
		// init a new experiment
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "E2ARS");

		int nbSimulation = 25;
		int i=0;
		// extraction of initial variables Hashmap
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// setup of all static variables (experiment, centers, vm, cloudlets)
		experimentSetup(valuesVariable);
		// Profiles must be loaded before the first run, since every datacenter receives these
		// maps.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// ga coefficients
			getGaParam(false);
			// Genetic algorithm object function coefficient
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		// The per-run result file name is derived by replacing the "Global_Result_" prefix with
		// "Result_".
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		updateVersionResultFile(result_file, valuesVariable);

		for (i = 0; i < nbSimulation; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// define vm cluster profile
			createVmProfile();
			// the network topology is only built for the first run
			if (i==0){createNetworkTopology();}

			// this method creates a datacenter following the specifcation of the algorithm choosen to applied
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Create the simulation scenario
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			// ensure the freeMemory by cleaning attributes & cloudsim lists
			broker = null;
			clBroker = null;
			datacenter = null;

			// References are dropped and a collection is requested so that 25 back-to-back runs in
			// one JVM do not keep earlier simulation objects alive.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	public static void getCoeffObjFun(String[] valuesVariable){	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = new String(root_path_directory+"input/power_profils/");
		int profilId =0;
		try {
			for(String file: energy_profils_files){
				int i =0;
				String profil_path_file = new String(original_profils_path_file+file);
				FileReader original_variable_reader;
				original_variable_reader = new FileReader(new File(profil_path_file));
				try (BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
				String sCurrentLine;
				// Each energy file must hold at most 25 lines, or the array index overflows and
				// the remaining profiles are not loaded; shorter files leave trailing null
				// entries.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept; a line without a comma
					// throws ArrayIndexOutOfBoundsException, which is not caught here.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				// Profile ids follow the order of energy_profils_files, starting at 0, which is
				// the range createVmProfile produces.
				ENERGY_PROFILS.put(profilId, energyValues); 
				profilId++;
				}
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();			
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = new String(root_path_directory+"input/price_profils/");
		int profilId =0;
		try {
			for(String file: price_profils_files){
				int i =0;
				String profil_path_file = new String(original_profils_path_file+file);
				FileReader original_variable_reader;
				original_variable_reader = new FileReader(new File(profil_path_file));
				try (BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
				String sCurrentLine;
				// Each price file must hold at most 6 lines; the same overflow and null-padding
				// rules as the energy profiles apply.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				PRICE_PROFILS.put(profilId, priceValues); 
				profilId++;
				}
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();			
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile(){
		for (Vm vm:vmlist){ 
			int vmId=vm.getId();
			// floorMod keeps the profile id in 0..4 even for a negative region, so every VM maps
			// to an existing key of ENERGY_PROFILS and PRICE_PROFILS; the same id serves as both
			// its energy and its price profile.
			int chosenProfile=Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File>  createFile() {
		// Creates a container to store the files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		int file_size;   
		String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// The average of min and max is rounded to the nearest int.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		// sizes cycle through min, average and max
		for(int i=0;i<NB_FILE;i++){
			// Sizes cycle min, average, max, so file i gets sizeFileList[i mod 3].
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" plus a letter plus the number i/26, e.g. i=27 gives "relB1"
				// and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, keeping list positions
				// aligned with i.
				file =null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}
	public static DatacenterEO createDatacenter(String name, int run) {
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// In this task, we need to create these PEs so that we can provide them to the Machine.
		// Each host will get a PE with a MIPS rate 
		int mips = VM_MIPS;
		int ram = HOST_RAM; //host memory (MB)  
		long storage = HOST_HDD; //host storage 
		int bw = VM_BW*VM_PER_HOST;  

		// go through the number of hosts needed for the VMs
		for (int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
			List<Pe> peList = new ArrayList<Pe>();
			// create the PE list for each host
			for(int j=0;j<VM_PER_HOST;j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							));
		}


		// 3. Create PowerDatacenter characteristics
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located 
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;        // the cost of using memory in this resource
		double costPerStorage = 0.001;  // the cost of using storage in this resource
		double costPerBw = 0.0;            // the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost , costPerMem,
				costPerStorage, costPerBw);

		// 4. Create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, 
					characteristics, new VmAllocationPolicySimple(hostList), 
					0.0,
					VM_PER_HOST,
					true,		// DC consolidation					
					result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VM list is handed over before the energy and price bindings that are keyed by VM
			// id.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Profiles, VM bindings and parameters are all passed before dataReplicationHS runs,
			// since the placement reads them.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 1/16);
			// Only the placement call sits between the two timestamps, so the recorded strategy
			// time excludes datacenter construction.
			double beginTime=System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist); 
			double finalTime=System.currentTimeMillis();
			// Milliseconds are turned into seconds, e.g. 2500 ms is written as 2.5.
			double strategyTime= (finalTime-beginTime)/1000;
			writeStrategyTime(strategyTime);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = new String(root_path_directory+"input/"+tempParamGaFile);
		try (FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue =  paramValueLine == null ? new String[0] : paramValueLine.split(",");  
			for (int i = 0; i < paramValue.length; i++) {
				// globalParam holds only two entries, so a first line with more than two values
				// throws ArrayIndexOutOfBoundsException.
				globalParam[i]= Double.parseDouble(paramValue[i]);  
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();			
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if (modify==true){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Writing back shifts the first parameter down by 0.05 and the second up by 0.05,
				// e.g. 0.6,0.4 becomes 0.55,0.45, so each modifying call changes the next run's
				// input.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = new String(root_path_directory+"input/"+tempCoeffGaFile);
		String coeffGrFile = new String(root_path_directory+"input/"+tempCoeffGrFile);
		String currentFile = coeffGaFile;
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue =  original_buffered_reader.readLine().split(",");  
			for (int i = 0; i < paramValue.length; i++) {
				// Both coefficient arrays hold six entries; a line with more values overflows
				// them.
				coeffGaObjFun[i]= Double.parseDouble(paramValue[i]);  
			}
			original_buffered_reader.close();
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue =  original_buffered_reader.readLine().split(",");  
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i]= Double.parseDouble(paramValue[i]);  
			}
			original_buffered_reader.close();
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();			
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	public static void writeStrategyTime(Double time){
		String data;
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// A '.' separator is forced so the CSV value does not depend on the default locale.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		data=dft.format(time)+"\n";
		try {
			// The file is opened in append mode, giving one line per run in run order.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
