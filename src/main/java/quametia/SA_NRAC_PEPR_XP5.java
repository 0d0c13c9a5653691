/*
 * Runs a CloudSim experiment five times in a row, each run with a fresh simulation, its own
 * datacenter and its own result file. Before the runs, main loads five energy profiles and five
 * price profiles from CSV files into static maps keyed 0 to 4. It also loads two GA parameters and
 * two six-slot coefficient arrays. Each run maps every VM to one profile index taken from its
 * region, builds hosts sized from the VM settings, and hands the VMs, profiles, mapping and cost
 * settings to the datacenter before the simulation starts. The static maps and arrays are shared
 * state, so the loaders in main must finish before simulation is called.
 */
package quametia;

import LanleTra.DatacenterEOPEPR;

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
 * Settings such as VM_COUNT, VM_PER_HOST, vmlist and result_file are inherited static members, so
 * every method here reads and writes shared class-level state.
 */
public class SA_NRAC_PEPR_XP5 extends Experience2_Factory{
	
	public SA_NRAC_PEPR_XP5(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	
	
	/**
	 * getEnergyProfils reads these in order, so the first file becomes energy profile 0 and the
	 * fifth becomes profile 4.
	 */
	public static String energy_profils_files[] = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv",
			"power_profil_4.csv","power_profil_5.csv"};

	/**
	 * Loaded as price profiles 0 to 4 in this order. Its length of five is the modulus
	 * createVmProfile uses, and the resulting index is looked up in both profile maps, so the
	 * energy array needs at least as many entries.
	 */
	public static String price_profils_files[] = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv",
			"price_profil_4.csv","price_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index. It is filled by createVmProfile and sent to the datacenter
	 * as both the energy mapping and the price mapping. Nothing here clears it between runs, so
	 * the entry for a reused VM id is overwritten each run.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/**
	 * Maps a profile id to the values read from the second column of one power file. Slots after
	 * the file's last line stay null.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();

	/**
	 * Same layout as ENERGY_PROFILS, but each array has six slots and comes from the price files.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
		
	public static String tempParamGaFile = "optiParam/param.csv";
	
	/**
	 * Holds the first two comma-separated values of param.csv. getGaParam can write them back
	 * shifted.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv. Slots with no value in the file keep their
	 * earlier value, which starts at 0.0.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		
		@SuppressWarnings("unused")
		ExperimentTemplate exem = new ExperimentTemplate(System.getProperty("user.dir") + "/experience/",
				"Var_XP_5",
				"PEPR_XP5");
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		experimentSetup(valuesVariable);
		
		// Both loaders read from root_path_directory plus "input/". A missing profile file throws
		// an unchecked exception out of main before any run starts.
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			// With false, param.csv is only read and left unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
			
			System.out.println("Starting Exemple File Management");
			
			global_result_file = initGlobalResultFile(root_path_directory, strategyName,original_file_name);
			
			// Derives the per-run base name, so ".../Global_Result_X" becomes ".../Result_X".
			// createDatacenter then appends "_" plus the run number and ".csv".
			result_file = global_result_file.replaceAll("Global_Result_", "Result_");
			
			updateVersionResultFile(result_file,valuesVariable);
			
			// Five independent runs, numbered 0 to 4. The number goes into the broker name, the
			// datacenter name and the per-run result file.
			for(i=0;i<5;i++) {
					simulation(i);
			}
	}
	
	public static void simulation (int i){
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			//Create Broker
				DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			//Create VMs, datacenter and workload
				CloudletFileBrokerEO clBroker = setupDistributions(broker);
				// Must run before createDatacenter, which passes vmProfile to the datacenter.
				createVmProfile();
				// The topology is built only on run 0 and left in place for runs 1 to 4.
				if( i == 0)
					createNetworkTopology();
				DatacenterEO datacenter = createDatacenter(strategyName,i);
				addingFutureCloudlets(clBroker,broker,datacenter);
				
			// Starts the simulation
			CloudSim.startSimulation();
			// startSimulation returns only after the event queue is processed, so stopping and
			// writing the statistics see a finished run.
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	@SuppressWarnings("resource")
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
			
			// The directory comes from the static root_path_directory and is stored in the shared
			// original_profils_path_file. The two parameters appear only in the error messages.
			original_profils_path_file = new StringBuilder(String.valueOf(root_path_directory)).append("input/power_profils/").toString();
			int profilId = 0;			
			try{
				for(String file: energy_profils_files){
					int valueIndex = 0;
					
					String profil_path_file = new StringBuilder(String.valueOf(original_profils_path_file)).append(file).toString();
					FileReader original_variable_reader = new FileReader(new File(profil_path_file));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
					
					// Fixed at 25 slots, so a power file may hold at most 25 lines. More lines
					// throw ArrayIndexOutOfBoundsException, which no catch here handles.
					Double[] energyValues = new Double[25];
					String sCurrentLine;
					while((sCurrentLine = original_buffered_reader.readLine())!= null) {
						// Only the second field is kept, so each line needs at least one comma.
						// The line "a,12.5" stores 12.5.
						String varValues = sCurrentLine.split(",")[1];
						energyValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex++;
					}
					original_buffered_reader.close();
					ENERGY_PROFILS.put(profilId, energyValues);
					profilId++;
				}
			}catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+
						new_root_path_directory+ "\nIs not found");
				e.printStackTrace();
				// A missing file is fatal. Other read errors are only printed, and the profiles
				// already loaded stay in the map.
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
				e.printStackTrace();
			}			
	}

	@SuppressWarnings("resource")
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
			
			original_profils_path_file = new StringBuilder(String.valueOf(root_path_directory)).append("input/price_profils/").toString();
			int profilId = 0;			
			try{
				for(String file: price_profils_files){
					int valueIndex = 0;
					
					String profil_path_file = new StringBuilder(String.valueOf(original_profils_path_file)).append(file).toString();
					FileReader original_variable_reader = new FileReader(new File(profil_path_file));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
					
					// Six slots, so a price file may hold at most six lines.
					Double[] priceValues = new Double[6];
					String sCurrentLine;
					while((sCurrentLine = original_buffered_reader.readLine())!= null) {
						String varValues = sCurrentLine.split(",")[1];
						priceValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex++;
					}
					original_buffered_reader.close();
					PRICE_PROFILS.put(profilId, priceValues);
					profilId++;
				}
			}catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+
						new_root_path_directory+ "\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
				e.printStackTrace();
			}			
	}
	
	public static void createVmProfile() {
		for( Vm vm:vmlist ) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0 to 4 even for a negative region. Region 7 gives 2, and
			// region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int i = 0;
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f) , FILE_SIZE_MAX};
		for(i=0; i < NB_FILE; i++) {
			// Sizes cycle min, mid, max by file index. The mid size is the rounded mean, so with
			// min 10 and max 15 it is 13.
			int file_size = sizeFileList[(Math.floorMod(i, sizeFileList.length))];
			try {
				// Names are "rel" plus a letter plus a digit. The number is i / 26, so i = 260
				// gives "relA10".
				file = new org.cloudbus.cloudsim.File(new StringBuilder("rel").append(Lettres.charAt(i%26)).append(Math.floorDiv(i, 26)).toString(),file_size);
			}
			catch(ParameterException e) {
				// The null entry is still added, so the list always holds NB_FILE elements.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name,int run){

		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store
		//	  our machine
		List<Host> hostList = new ArrayList<Host>();
		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// 3. Create PEs and add them to the list.
		int mips = VM_MIPS;
		
		int ram= HOST_RAM;
		long storage = HOST_HDD;

		// Host bandwidth is one VM's share times the number of VM slots. With VM_BW 100 and 4 per
		// host, that is 400.
		int bw = VM_BW * VM_PER_HOST;

		// 4. Create Host with its id and list of PEs and add them to the list of machines
		for(int i=0 ; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) ; i++){
			List<Pe> peList = new ArrayList<Pe>();
			for(int j  = 0 ; j < VM_PER_HOST; j++){
				// One PE per VM slot, each with VM_MIPS, so a host's PE count equals VM_PER_HOST.
				peList.add(new Pe(j,new PeProvisionerSimple(mips)));
			}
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
		double cost = 3.0;              // the cost of using processing in this resource (CPU)
		double costPerMem = 0.05;		// the cost of using memory in this resource (RAM)
		double costPerStorage = 0.001;	// the cost of using storage in this resource (HDD)
		double costPerBw = 0.0;			// the cost of using bw in this resource (Network)

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterEOPEPR dc=null;
		try {
			// The datacenter name is the given name with the run number appended. It writes to
			// result_file plus "_" plus the run number plus ".csv".
			dc = new DatacenterEOPEPR(
					name+run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0.0,
					VM_PER_HOST,
					true,
					result_file+"_"+run+".csv" );
			
			dc.setResponseTimeSLO(RESP_TIME_SLO);
			dc.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			dc.setPerGBStorageCost(PER_MO_STORAGE_COST);
			
			dc.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			dc.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			dc.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			dc.setExecutionCost(EXEC_COST);
			dc.setRevenue(REVENUE);
			
			// The same vmProfile map goes to the datacenter for both energy and price, so a VM's
			// energy profile and price profile share one index.
			dc.sendVms(vmlist);
			dc.sendEnergyProfils(ENERGY_PROFILS);
			dc.sendVmEnergyProfile(vmProfile);
    	
			dc.sendPriceProfils(PRICE_PROFILS);
			dc.sendVmPriceProfile(vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return dc;
	}
	
	@SuppressWarnings("resource")
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		// Resolves to root_path_directory + "input/optiParam/param.csv".
		String GaParamFile = new StringBuilder(String.valueOf(root_path_directory)).append("input/").append(tempParamGaFile).toString();
		try{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// globalParam has two slots, so a first line with three or more values throws
			// ArrayIndexOutOfBoundsException.
			for(int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+
					root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// With modify, the file is replaced by the first value minus 0.05 and the second value
		// plus 0.05. For example, 0.8,0.1 becomes about 0.75,0.15.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(new StringBuilder(String.valueOf(Double.toString(globalParam[0]-0.05))).append(",").append(Double.toString(globalParam[1]+0.05)).toString());
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

	}
	
	@SuppressWarnings("resource")
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		String coeffGaFile = new StringBuilder(String.valueOf(root_path_directory)).append("input/").append(tempCoeffGaFile).toString();
		String coeffGrFile = new StringBuilder(String.valueOf(root_path_directory)).append("input/").append(tempCoeffGrFile).toString();
		// Tracks the file being read, so the error messages name the file that failed.
		String currentFile = coeffGaFile;
		try{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// If coeffGa.csv cannot be read, the catch skips this second file, and coeffGrObjFun
			// keeps its earlier values.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+
					root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
}
