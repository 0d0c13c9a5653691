package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience2_Factory;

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

public class SA_NRAC_E2ARS_XP2 extends Experience2_Factory{


	public SA_NRAC_E2ARS_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files  = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files  = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};

	// VM profil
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

		//		initialisation
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2","E2ARS");

		int i=0;

		//		Get changeable experiment parameters
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		//		setup simulation factor from experiment parameters
		experimentSetup(valuesVariable);

		// 	get profil files
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);

		try {
			// With false, the parameter file is read and never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		//		objects that will receive results datas
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);

		// The per-version result path is the global one with the "Global_Result_" prefix replaced
		// by "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		//		write experience parameters
		updateVersionResultFile(result_file, valuesVariable);

		final int num_version = 25;
		for (i=0 ; i < num_version ; i++) {

			simulation(i);

		}
	}//main


	public static void simulation(int i) { 
		try {
			System.out.println(i);

			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			//Third step: Create Brokers
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			// 	Fifth step : Distribution creation
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Rebuilt on every run; the map is shared and static, so ids from earlier runs stay
			// unless they are overwritten.
			createVmProfile();

			// The network topology is built only on the first run and then reused by the later
			// runs.
			if (i==0) {
				createNetworkTopology();  				//Sixth step: Create a NetworkTopology
			}

			// Seventh step: Create the datacenter

			DatacenterEO datacenter = createDatacenter(strategyName,i);

			// Cloudlets are queued only after the datacenter exists, since they are tied to both
			// brokers and that datacenter.
			addingFutureCloudlets(clBroker,broker,datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();
			// Statistics are written only after the simulation has stopped, so they cover the
			// whole run.
			writeDatacenterStats(datacenter);
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}


	// *********** energy costs *************

	/**
	 * get energy profils files in one HashMap
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

		// Overwrites the shared path field, so this value only holds until getPriceProfils
		// replaces it.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0 ;

		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0 ;

				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;

				// Fixed room for 25 rows per profile file; a 26th line throws
				// ArrayIndexOutOfBoundsException, which neither catch clause handles, and unfilled
				// slots stay null.
				Double[] energyValues = new Double[25];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					String[] linesplit = sCurrentLine.split(",");
					// Only the second CSV column is kept; a line without a comma, including an
					// empty last line, throws ArrayIndexOutOfBoundsException, and a non-numeric
					// value throws NumberFormatException.
					String varValues = linesplit[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, which is
				// the same range createVmProfile hands out.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId ++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) { 
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory );
			e.printStackTrace();
		}

	}

	// *********** revenus *************

	/**
	 * get price profils files in one HashMap
	 * 
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {

		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0 ;

		try {
			for (String file : price_profils_files) {
				int valueIndex = 0 ;

				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;

				// Fixed room for 6 rows per price file; a longer file throws
				// ArrayIndexOutOfBoundsException and a shorter one leaves null slots.
				Double[] priceValues = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					String[] linesplit = sCurrentLine.split(",");
					String varValues = linesplit[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId ++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) { 
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory );
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * distribute VM on pricing and energy profil
	 * 
	 */
	public static void createVmProfile() {

		for (Vm vm : vmlist) { 

			int vmId = vm.getId();
			// Profile is the VM region modulo the number of price profiles (5), so regions 0 to 4
			// map to themselves and region 7 maps to profile 2; floorMod keeps a negative region
			// in 0..4, where % would return a negative key.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}

	/**
	 * Create the file objects and their id names
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		//a file size array to vary the files size
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f)  , FILE_SIZE_MAX};

		for (int i=0; i< NB_FILE; i++) {

			//	we cycle on the file sizes list
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];

			// file id is "rel" followed by a letter and a digit
			org.cloudbus.cloudsim.File file = null;
			try {
				// Id is "rel", then letter i % 26, then digit i / 26, e.g. i = 27 gives "relB1";
				// from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+(i/26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}

			// If the constructor threw ParameterException, a null entry is added here, so list
			// size always equals NB_FILE.
			fileList.add(file);
		}

		return fileList;
	}


	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		// 	our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// 	Here each host has one PE per VM.
		// 3. Create PEs and add these into a list.
		int mips = VM_MIPS; // need 1 PE per VM 
		int ram = HOST_RAM; 	//host memory (MB)
		long storage = HOST_HDD;		//host storage
		int bw=VM_BW*VM_PER_HOST;

		// Hosts needed = ceiling of VM_COUNT / VM_PER_HOST, so a partial last host is still
		// created; e.g. 10 VMs at 4 per host gives 3 hosts, the last one only half used.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST;j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
				// need to store Pe id and MIPS Rating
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

		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";			//virtual machine monitor

		double time_zone = 10.0;         // time zone this resource locates
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Datacenter name and result file both carry the run index, so each of the 25 runs
			// writes its own CSV.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0,VM_PER_HOST,true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);

			datacenter.sendVms(vmlist);
			
			// ENERGY COSTS
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same VM-to-profile map is sent as both the energy and the price mapping, so a
			// VM's energy profile id always equals its price profile id.
			datacenter.sendVmEnergyProfile(vmProfile);

			//REVENUS
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			datacenter.setTempParamModif(globalParam);
			

			// ENERGY COSTS
			datacenter.setPropECpower(0.5f);
			

			// Replica placement runs last, after VMs, profiles and GA parameters have been sent,
			// since it is given the same VM list.
			datacenter.dataReplicationHS(vmlist,filelist);

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/**
	 * Read the GA parameters from the parameter file, and rewrite them
	 * shifted by 0.05 when asked.
	 * @param modify
	 * @throws FileNotFoundException 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;	

		try {

			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is. A line with
			// more than 2 values overflows globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for (int i=0; i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble( paramValue[i]);
			}

		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"+"Placed in: "+root_path_directory+"input/" );
			e.printStackTrace();
		}

		// Rewrites the file as (first - 0.05, second + 0.05); e.g. 0.5,0.5 becomes 0.45,0.55. This
		// happens even if the read failed, using the values already in globalParam.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append( Double.toString(globalParam[0]-0.05) +","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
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
			// Each coefficient file is read from its first line only, with at most 6 values; if
			// the first file is missing, the second one is never read.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i=0; i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble( paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i=0; i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble( paramValue[i]);
			}

		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"+"Placed in: "+root_path_directory+"input/" );
			e.printStackTrace();
		}
	}
}//class
