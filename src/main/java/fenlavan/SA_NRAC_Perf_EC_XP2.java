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

public class SA_NRAC_Perf_EC_XP2 extends Experience2_Factory{

	public SA_NRAC_Perf_EC_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	////////////////////////////////////////////////////
	///////ALOCACAO HS COM EO POR ETAPAS///////
	/////////////////////////////////////////////////
	public static void main(String[] args) {
		// Firstly we initialize the experiment parameters
		// and create the directories needed if they don't already exist
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","PerfEC");

		int i = 0; // index of the run

		// Then, we get the variables under experimentation
		// the return values are stored in an array

		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		// Then a setup up corresponding to those values is done
		experimentSetup(valuesVariable);
		// Get the Energy Profils
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		/////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////

		//Init result File objects
		System.out.println("Starting Exemple File Management");
		/////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		//Init Global Result File Main directory
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name) ;
		// Per-run results use the global file name with the "Global_Result_" prefix changed to
		// "Result_".
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file,valuesVariable);

		// Runs 25 simulations in sequence; each one calls CloudSim.init again, so runs do not
		// share simulation state.
		while (i < 25) {
			// one simulation per run
			simulation(i);
			i++;
		}

	}

	public static void simulation(int i){
		try {
			// First step: Initialize the CloudSim library

			System.out.println(i);
			// Configurar Nuvem
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			////////////////////////////////////////////////////////////////////
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			///////////////////////////////////////////////////////////////////
			createVmProfile();
			// The topology is built once, on the first run, and reused by later runs.
			if (i==0){
				createNetworkTopology();
			}

			// Third step: Create the Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			
			// Future cloudlets are queued after the datacenter exists and before the simulation
			// starts, so they are part of this run.
			addingFutureCloudlets(clBroker, broker, datacenter);
			// Fourth step: Starts the simulation
			//A fonction startSimulation starts the simulation of two main stages
			// the Initialization and the Simulation Processing
			CloudSim.startSimulation();

			//La fonction stopSimulation mat fin au simulation par l'iddication d'un evenement interne a la fin du simulation
			CloudSim.stopSimulation();

			// Final step: write the datacenter stats
			writeDatacenterStats(datacenter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable){

	}

	/**
	 * Lecture d'une serie temporelle comme donnees energie pour les Datacenters
	 * en fonction de la region : chaque region a sa propre serie temporelle
	 */


	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){

		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		original_profils_path_file = root_path_directory + "input/power_profils/";

		try {
			int profilId = 0;
			for(String file : energy_profils_files ){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine, varValues;
				// Holds at most 25 values, one per CSV line; a file with more lines throws
				// ArrayIndexOutOfBoundsException, which is not caught here and stops main. Fewer
				// lines leave the tail entries null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second column of each line is read, so every line, header included,
					// must have a comma and a numeric second field or parsing fails.
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex]= Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, which is
				// the range createVmProfile produces.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){

		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		original_profils_path_file = root_path_directory + "input/price_profils/";

		try {
			int profilId = 0;
			for(String file : price_profils_files ){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine, varValues;
				// Holds at most 6 values per price file; a seventh line overflows the array the
				// same way as the energy profiles.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex]= Double.parseDouble(varValues);
					valueIndex ++;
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
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile(){
		for(Vm vm : vmlist){
			int vmId = vm.getId();
			// Region ids map onto the five profile files by floorMod, so negative or large regions
			// still land in 0..4; e.g. region 7 gives profile 2 and region -1 gives profile 4. The
			// same map is sent as both energy and price profile, so both file lists must keep the
			// same length.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile) ;

		}
	}

	/**
	 * Creates the set of input and output files that are used by each Cloudlet
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for(int i = 0; i < NB_FILE ; i++) {


				// Files cycle through min, mid and max size; e.g. with sizes 10 and 30 the mid is
				// 20, and file 4 gets size 20.
				int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
				org.cloudbus.cloudsim.File file = null;
				try {
					// The name is "rel" plus a letter from i mod 26 and a digit from i div 26,
					// e.g. i = 27 gives "relB1"; from the 261st file on,
					// relA10.
					file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				// If the File constructor rejected its arguments, null is still added, keeping
				// list positions aligned with i.
				fileList.add(file);
		}

		return fileList;
	}


	////////////////////////////////////////////////////////////////////////
	// We strongly encourage users to develop their own broker policies, to
	// submit vms and cloudlets according
	// to the specific rules of the simulated scenario
	/**
	 * Create the datacenter of the given run
	 * @param name base name of the datacenter, the run index is appended to it
	 * @param run index of the run
	 * @return the datacenter created
	 */
	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create a DatacenterCharacteristics object.
		List<Host> hostList = new ArrayList<Host>();
		// Each PE carries one VM's MIPS (VM_MIPS).
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		// Enough hosts to hold every VM; e.g. 10 VMs at 4 per host gives ceil(2.5) = 3 hosts.
		for(int i=0;i<(int) Math.ceil((double) VM_COUNT / VM_PER_HOST);i++){

			// 2. A Machine contains one or more PEs or CPUs/Cores.
			// In this example, it will have one core per VM it hosts.
			List<Pe> peList = new ArrayList<Pe>();

			// 3. Create PEs and add these into a list.
			for(int j=0;j<VM_PER_HOST;j++){
	 			peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}

			//4. Create Host with its id and list of PEs and add them to the list of machines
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

		// 6. Finally, we need to create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run index is appended to the name so each of the runs gets a distinct datacenter
			// name.
			datacenter = new DatacenterEOSpea2FFNoBN(
				(name+run),
			characteristics,
			new VmAllocationPolicySimple(hostList),
			0,
			VM_PER_HOST,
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
			// Profiles, VM list and per-VM profile map are sent before replica placement runs,
			// since placement happens last in this block.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Passes the array itself, loaded once in main before any run.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.8f);

			// Replicas are placed while the datacenter is built, before CloudSim.startSimulation.
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}




	private static void getGaParam(boolean modify) throws FileNotFoundException {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;

		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read; an empty file leaves globalParam as it is. More than two
			// comma fields overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue =  paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i = 0 ; i < paramValue.length;i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: "+ root_path_directory+"input/");
			e.printStackTrace();
		}

		// When set, the file is overwritten with the first value lowered by 0.05 and the second
		// raised by 0.05, so the next launch reads shifted values; e.g. 0.5,0.5 becomes 0.45,0.55.
		if(modify){

			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line of each coefficient file is read; more than six fields overflow
			// the six-entry arrays.
			String[] paramValue =  original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0 ; i < paramValue.length;i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// The second file is opened only if the first was read fully; the error messages below
			// name the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue =  original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0 ; i < paramValue.length;i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: "+ root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}
