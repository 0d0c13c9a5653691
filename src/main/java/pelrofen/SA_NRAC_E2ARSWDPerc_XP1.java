package pelrofen;

import ValtaTro.DatacenterE2ARSCorrWDPerc;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import priterix.Experience1_Factory;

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
 * Location-aware resource allocation for SLO
 * 
 */

public class SA_NRAC_E2ARSWDPerc_XP1 extends Experience1_Factory{

	public SA_NRAC_E2ARSWDPerc_XP1(String new_root_path_directory,
			String new_original_file_name, String strategyName) {
		super(new_root_path_directory, new_original_file_name, strategyName);
	}
	/*
	 * Energy profils files names
	 * 		These files are composed of a time varying power supply profile
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv",
												   "power_profil_2.csv", 
												   "power_profil_3.csv", 
												   "power_profil_4.csv", 
												   "power_profil_5.csv"};
	/* 
	 * Price profils files names
	 * 		These files are composed of electricity price values
	 */
	public static String[] price_profils_files = {"price_profil_1.csv",
			   									  "price_profil_2.csv", 
			   									  "price_profil_3.csv", 
			   									  "price_profil_4.csv", 
			   									  "price_profil_5.csv"};
	/*
	 * VM Energy profile Map 
	 * 		VM identifiers are associated to an energy profil by a map
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/*
	 * Energy profils Map
	 * 		The number of the profil corresponds to the Key of the map
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/*
	 * price profils Map
	 * 		The number of the profil corresponds to the Key of the map
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	/*
	 * temporary GA parameters file
	 * 		The location of the file containing the initial saved parameters
	 *  of the last GA run
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args){
		new ExperimentTemplate((System.getProperty("user.dir") + "/experience/"), "Var_XP_1", "E2ARSWDPerc_XP1");
		
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Opening the energy and price profiles files
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		// Get the saved GA parameters and the objective function coefficients
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		System.out.println("Starting Example File Management");
		// Initialisation of the result file
		fileManagement();

		updateVersionResultFile(result_file, valuesVariable);
		
		for(i = 0; i < 5; i++){
				simulation(i);
		}
	}

	public static void simulation(int i) {

		// First step: Initialize the CloudSim package. It should be called
		// before creating any entities.
		try{
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; 

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Distribution of the VMs on the energy profils
			createVmProfile();
			if( i == 0 ){
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);
					
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();
			
			CloudSim.stopSimulation();
			// Datacenter statistics recording
			writeDatacenterStats(datacenter);
			
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();	

		}catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");		

		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	/*
	 * The power profiles are read from the files and stored in the ENERGY_PROFILS map
	 */
	public static void getEnergyProfils(String new_root_path_directory,
			String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		String original_variable_reader_file = "";
		FileReader original_variable_reader = null;
		String varValues = "";
		Double[] energyValues;
		int valueIndex = 0;
		try {
			for(String file: energy_profils_files){
				valueIndex = 0;
				original_variable_reader_file = original_profils_path_file + file;
				original_variable_reader = new FileReader (new File(original_variable_reader_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;

				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +
					"\nPlaced normally in: "+ new_root_path_directory+ 
					"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+
					"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	/*
	 * The price profiles are read from the files and stored in the PRICE_PROFILS map
	 */
	public static void getPriceProfils(String new_root_path_directory,
			String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		String original_variable_reader_file = "";
		FileReader original_variable_reader = null;
		String varValues = "";
		int valueIndex = 0;
		Double[] priceValues;
		try {
			for(String file: price_profils_files){
				valueIndex = 0;
				original_variable_reader_file = original_profils_path_file + file;
				original_variable_reader = new FileReader (new File(original_variable_reader_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;

				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +
					"\nPlaced normally in: "+ new_root_path_directory+ 
					"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+
					"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	/*
	 * Each VM is assigned to an energy power and price profile according to the DC location	
	 */
	public static void createVmProfile(){
		int vmId;
		int chosenProfile;
		for(Vm vm: vmlist){
			vmId = vm.getId();
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}

	protected static List<org.cloudbus.cloudsim.File> createFile()	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file = null;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size = 0;
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i = 0; i < NB_FILE; i++){
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i % 26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterSLO createDatacenter(String name, int run){
		// Here are the steps needed to create a PowerDatacenter:

		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// In this example, it will have VM_PER_HOST cores.
		// create a list to store these PEs before creating
		// a Machine.
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;
		int hostId = 0;

		// 3. Create Hosts with its id and list of PEs and add them to the list of machines
		for(int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j < VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(
					new Host(
							hostId,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)));
			hostId++;
		}

		// 4. Create a DatacenterCharacteristics object that stores the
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
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 5. Finally, we need to create a PowerDatacenter object.
		DatacenterE2ARSCorrWDPerc datacenter = null;
		try {
			datacenter = new DatacenterE2ARSCorrWDPerc(name + run, characteristics, new VmAllocationPolicySimple(hostList),
					0, VM_PER_HOST, true, (result_file +"_"+ run + ".csv"));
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
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp( (float) 0.0625);
			// Deployment of the initial replicas
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}


		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader (new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile +
					"\nPlaced normally in: "+ root_path_directory +"input/"+ 
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile+
					"\nPlaced in: "+ root_path_directory + "input/");
			e.printStackTrace();
		}
		if (modify == true){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
		
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException{
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			original_variable_reader = new FileReader (new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader (new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile +
					"\nPlaced normally in: "+ root_path_directory +"input/"+ 
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile+
					"\nPlaced in: "+ root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	public static void writeStrategyTime(Double time){

		// Use a dot as decimal separator
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Round to 4 decimals
		DecimalFormat dft = new DecimalFormat("####.####", ds);	

		String data = dft.format(time) + "\n";
		try{
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		}catch(IOException e){
			e.printStackTrace();
		}

	}
}
