package mivivo;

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

// SA SLO experiment computed using @setFFNoBnProp()
// Variable XP 
// Project p6
// Experience 3
public class SA_NRAC_Perf_P6_XP3 extends Experience2_Factory{
	
	// CONSTRUCTOR
	public SA_NRAC_Perf_P6_XP3(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName); 
	}

	// VARIABLES
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<>(); // <VM_id,profileId>
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	
	// Global Parameters GA
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	// Obj Function Coefficient
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	// STATIC METHODS
	public static void main(String[] args){
		
		// Paths and names used below, such as root_path_directory and original_file_name, are read
		// from static state that is set when this template is built, so it must be constructed
		// first.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_3", "Perf_P6");
		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Profiles must be loaded before the runs, because each datacenter is handed these static
		// maps.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		
		// There are 25 independent runs. Each run index gives a distinct datacenter name and its
		// own result file suffix.
		for (i=0;i<25;i++){
			simulation(i);
		}	
	}
	
	public static void simulation (int i){
		try{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Third step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			// Third step and a half: file definition and distribution matrix completion
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Fourth step: assign a profile to each virtual machine
			createVmProfile();
			
			// The network topology is built once, on the first run, and is reused by later runs.
			if (i == 0){
				createNetworkTopology();
			}
				
			// The datacenter is created after the VM profile map has been filled, because it
			// receives that map during construction.
			DatacenterSLO datacenter = createDatacenter(strategyName,i);
			// Adding all future cloudlets to clBroker
			addingFutureCloudlets(clBroker,broker,datacenter);

			// sixth step: run the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// sixth and a half: Output prompt and stats
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			// This drops the per-run objects and asks for collection before the next of the 25
			// runs.
			Runtime.getRuntime().gc();
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){
	}
	
	/**
	 * The parameters are used only in the error messages. The directory that is actually read
	 * comes from root_path_directory. Profile keys 0..4 follow the order of energy_profils_files.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/power_profils/";
		String profil_path_file;
		int value_iterator = 0;
		int profil_iterator = 0;
		try {
			// Extract values from profils
			for(String file : energy_profils_files){
				value_iterator = 0;
				profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] energy_values = new Double[25];
				
				String sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine()) != null){
					// Each profile line must hold at least two comma-separated fields, and only
					// the second is read. If a file has more than 25 lines, the write after the
					// 25th throws ArrayIndexOutOfBoundsException. Slots past the last line stay
					// null.
					String var_values = sCurrentLine.split(",")[1];
					energy_values[value_iterator] = Double.parseDouble(var_values);
					value_iterator ++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profil_iterator, energy_values);
				profil_iterator ++;
			}
		} catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
				 + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
				 + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";
		String profil_path_file;
		int value_iterator = 0;
		int profil_iterator = 0;
		try {
			// Extract values from profils
			for(String file : price_profils_files){
				value_iterator = 0;
				profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] price_values = new Double[6];
				
				String sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine()) != null){
					// Same rule as the energy profiles, but the array holds only 6 slots, so a
					// price profile file may have at most 6 lines.
					String var_values = sCurrentLine.split(",")[1];
					price_values[value_iterator] = Double.parseDouble(var_values);
					value_iterator ++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profil_iterator, price_values);
				profil_iterator ++;
			}
		} catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
				 + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
				 + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile(){
		int vm_id;
		int chosen_profile;
		for (Vm vm : vmlist){
			vm_id = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, because the result
			// takes the sign of the divisor. For example, region 7 gives profile 2 and region -1
			// gives profile 4. The same index picks both the energy and the price profile, so both
			// file arrays must keep the same length.
			chosen_profile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vm_id, chosen_profile);
		}
	}
	
	// Third and a half step: creation of files
		// Method to create the list of Files, sizes cycling through min, mean and max
		protected static List<org.cloudbus.cloudsim.File> createFile(){
			
		    List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		    String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		    // Sizes repeat min, midpoint, max by file index. The midpoint uses integer division
		    // before Math.round, so min 10 and max 15 give 12, not 13.
		    int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/(2)), FILE_SIZE_MAX};
		    for(int i = 0; i<NB_FILE;i++){

		    	int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
		    	
		    	org.cloudbus.cloudsim.File file;
				try {
					// The name is "rel", then a letter cycling A..Z, then a digit taken from i/26.
					// For example, i=27 gives "relB1"; from the 261st file on, relA10.
					file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
				} catch (ParameterException e) {
					// A rejected file is still added as null, so the list always has NB_FILE
					// entries and file index i keeps its position.
					file = null;
					e.printStackTrace();
				}
		        fileList.add(file);
		    }
		    return fileList;
		}
		
		public static DatacenterSLO createDatacenter(String name, int run){

			// Here are the steps needed to create a PowerDatacenter:
			// 1. We need to create a list to store one or more
			//    Machines
			List<Host> hostList = new ArrayList<Host>();

			// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
			//    create a list to store these PEs before creating
			//    a Machine.

			// 3. Create PEs and add these into the list.
			int mips = VM_MIPS; // MIPS of one VM
			int ram = HOST_RAM; // host memory (MB)
			long storage = HOST_HDD; // host storage (MB)
			int bw = VM_BW*VM_PER_HOST; // VM bandwidth times the number of VMs per host
			
			// This is one host per VM_PER_HOST VMs, rounded up. For example, 10 VMs at 4 per host
			// give 3 hosts, and the last host is partly empty.
			for (int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
				List<Pe> peList = new ArrayList<Pe>();
				for (int j=0;j<VM_PER_HOST;j++){
					// Each host gets one PE per VM slot, and each PE is rated at one VM's MIPS.
					peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
				}
				hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
			}

			// Create PowerDatacenter
			String arch = "x86";      // system architecture
			String os = "Linux";          // operating system
			String vmm = "Xen";
			double time_zone = 10.0;         // time zone this resource located
			double cost = 3.0;              // the cost of using processing in this resource
			double costPerMem = 0.05;              // the cost of using memory in this resource
			double costPerStorage = 0.001;    // the cost of using storage in this resource
			double costPerBw = 0.0;            // the cost of using bw in this resource
			
		
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
					arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

			// 7. Finally, we need to create a PowerDatacenter object.
			DatacenterSLOSpea2FFNoBN datacenter = null;
			// Construction or configuration failures are rethrown, so the caller skips the run.
			try {
				datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,
						result_file + "_" + run + ".csv");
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
			    // The same map is sent as both the energy and the price profile, so one profile
			    // index per VM covers both.
			    datacenter.setPropECpower(0.5f);
			    datacenter.setFFNoBnProp(0.0625f); 

			    // Evaluate the time spent to run the strategy
				double beginTime = System.currentTimeMillis();
				datacenter.dataReplicationHS(vmlist, filelist);
			    writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.0);
			    
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			return datacenter;
		}
		
		private static void getGaParam(boolean modify) throws FileNotFoundException {

			String paramFile;
			paramFile = root_path_directory + "input/" + tempParamGaFile;
			try{
				FileReader original_variable_reader = new FileReader(new File(paramFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				sCurrentLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				// Only the first line is read. It must have no more than 2 comma-separated values,
				// or the write to globalParam overflows. An empty file leaves globalParam as it is.
				String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
				for(int i=0; i<paramValue.length;i++){
					globalParam[i] = Double.parseDouble(paramValue[i]);
				}
				
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: " + paramFile + "\nPlaced normally in: "
						+ root_path_directory + "input/" + "\nIs not found");
				e.printStackTrace();
			} catch (IOException e){
				System.out.println("Cannot access to the file:" + paramFile + "\nPlaced in: "
						+ root_path_directory + "input/");
				e.printStackTrace();
			}
			if (modify){
				try {
					FileWriter paramModifier = new FileWriter(paramFile, false);
					// When modify is true, the file is rewritten so the first parameter goes down
					// by 0.05 and the second goes up by 0.05. This is based on the values just
					// read, for example 0.5,0.3 becomes 0.45,0.35.
					paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
					paramModifier.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile;
		String coeffGrFile;
		coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(
					coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(
					original_variable_reader);
			String sCurrentLine;
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = sCurrentLine.split(",");
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(
					coeffGrFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// The second file is read only if the first opened and parsed. Each file supplies at
			// most 6 coefficients from its first line. Error messages name the file that failed.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+ "\nPlaced normally in: " + root_path_directory
					+ "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime (Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
	    // The separator is forced to '.', whatever the default locale, so the CSV stays readable.
	    // Up to four decimals are kept, for example 1.23456 becomes "1.2346".
	    DecimalFormat dft = new DecimalFormat("####.####", ds);
	    String data = dft.format(time) + "\n";
	    try {
	        // This appends one line per run to a single file shared by all 25 runs.
	        FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
	        file.append(data);
	        file.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
}
