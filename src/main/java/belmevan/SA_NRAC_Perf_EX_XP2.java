/*
 * Runs a batch of 25 CloudSim simulations of a datacenter that applies a data replication
 * strategy, and records each run's results. main first loads the run settings, five power
 * profiles, five price profiles, the GA parameters and two sets of objective coefficients from CSV
 * files, then sets up the result file names before looping over the runs. Each run builds a
 * broker, a cloudlet file broker, a map from VM to profile and a datacenter, queues the future
 * cloudlets, simulates, and writes the datacenter statistics. The profile maps and parameter
 * arrays are static and shared by all runs, so they must be loaded before the first simulation
 * call.
 */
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

/**
 * All state used here is in static fields, so the constructor only hands its arguments to the
 * parent class.
 */
public class SA_NRAC_Perf_EX_XP2 extends Experience2_Factory {

	public SA_NRAC_Perf_EX_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The position of a file in this array becomes its profile id, so power_profil_1.csv is loaded
	 * as profile 0.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv", "power_profil_5.csv"};

	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv", "price_profil_5.csv"};


	/**
	 * Maps a VM id to a profile index from 0 to 4; the same map is sent to the datacenter as both
	 * the energy and the price profile of each VM.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();

	/**
	 * Filled once by the loaders in main; each energy profile holds 25 values and each price
	 * profile holds 6, and slots with no matching file line stay null.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	/**
	 * The first line of param.csv fills globalParam, which each datacenter receives through
	 * setTempParamModif.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	/**
	 * Each coefficient file is read into its own six-slot array, so its first line may hold at
	 * most six values.
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];



	public static void main(String[] args)
	{
		// The template is built before the static path and name fields below are read.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "E2ARSEX");
		int i = 0;

		// configuring the experimentation
		String valuesVariable[] = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// The profile loaders must run before the simulations, because createDatacenter sends
		// these maps to every datacenter.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// With false the parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Each run's datacenter writes to this name plus "_<run>.csv", while strategy times go to
		// the global name plus "_strat_time.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Runs 0 to 24 in order; an exception inside one run is printed and the loop goes on to
		// the next.
		for(i=0; i<25; i++)
			simulation(i);

	}






	/**
	 * Runs one simulation of the experiment.
	 * @param i index of the run
	 *
	 */
	public static void simulation(int i){
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.

			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// The broker is created after CloudSim.init, since CloudSim entities must be created
			// only after the library is initialised.
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			//initializing the cloudlet file brocker with the cloudlet distribution matrix.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Rebuilt on each run from the current vmlist, overwriting earlier entries with the
			// same VM id.
			createVmProfile();

			// The network topology is built on the first run only.
			if(i == 0)
				createNetworkTopology();
			
			// The datacenter must exist before future cloudlets are added, since both it and the
			// broker are passed to addingFutureCloudlets.
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// Final step: stop the simulation and write the results
			CloudSim.stopSimulation();
			// Statistics are written only after the simulation has stopped.
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter= null;
			// References are dropped and a garbage collection is requested so the next run does
			// not hold this run's objects.
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


	public static void getCoeffObjFun(String valuesVariable[]){
	}



	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)
	{
		// Reads from the static root path; the two parameters appear only in error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try 
		{
			// An IOException leaves the loop through the outer catch, so the files after the
			// failing one are not loaded.
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String sCurrentLine, profil_path_file = original_profils_path_file+file;
				String varValues;
				FileReader original_variable_reader = new FileReader(new File ( profil_path_file ));

				// initializing the buffer reading the file
				BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);

				// Each power file must hold at most 25 lines, one value per line.
				Double[] energyValues = new Double[25];

				while ( ( sCurrentLine = original_buffered_reader.readLine() ) != null )
				{
					// the value is in the second column of each line
					varValues = sCurrentLine.split(",")[1];

					// A line such as "3,120.5" stores 120.5 in the next free slot.
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			// A missing power file stops main, because this call is outside the try block there.
			throw new IllegalStateException("Energy profile file not found", e);
		}
		catch (IOException e) 
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}



	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try 
		{
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String sCurrentLine, profil_path_file = original_profils_path_file+file;
				String varValues;
				FileReader original_variable_reader = new FileReader(new File ( profil_path_file ));

				// initializing the buffer reading the file
				BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);

				// Each price file must hold at most 6 lines.
				Double[] priceValues = new Double[6];

				while ( ( sCurrentLine = original_buffered_reader.readLine() ) != null )
				{
					// the value is in the second column of each line
					varValues = sCurrentLine.split(",")[1];

					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			// As with the power profiles, a missing price file ends main.
			throw new RuntimeException(e);
		}
		catch (IOException e) 
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}


	public static void createVmProfile()
	{
		for(Vm vm : vmlist)
		{
			int vmId = vm.getId();

			// the profile is chosen from the region of the vm
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);

			// floorMod keeps the index between 0 and 4 even for a negative region: region 7 gives
			// profile 2 and region -1 gives profile 4.
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// The midpoint is the rounded mean, so min 10 and max 15 give 13.
		int i, sizeFileList [] =
			{FILE_SIZE_MIN, (Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f)), FILE_SIZE_MAX};
		
		for ( i = 0; i < NB_FILE; i++) {
			// Sizes cycle by index: files 0, 3, 6 get the minimum, 1, 4, 7 the midpoint and 2, 5,
			// 8 the maximum.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel", then a letter from i % 26, then the number i / 26. Index 27
				// gives "relB1" and index 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt( i%26)+Math.floorDiv(i,26),file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A file that failed to build is still added as null, so the list always has NB_FILE
			// entries.
			fileList.add(file);
		}

		return fileList;
	}

	/**
	 * 
	 * @param name
	 * @param run
	 * @return
	 */
	public static DatacenterEO createDatacenter(String name, int run){

		// We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized so that each VM slot on the host gets VM_BW.
		int bw = VM_BW*VM_PER_HOST;


		// The division is done in floating point so ceil rounds up: 10 VMs at 3 per host give
		// 4 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			// One processing element per VM slot, each with the MIPS of one VM.
			for (int j = 0; j < VM_PER_HOST; j++)
			{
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
					)
			);
		}


		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);


		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run number is appended to both the entity name and the result file, so each
			// run's output is kept apart.
			datacenter =
					new DatacenterEOSpea2FFNoBN(
							name+run,
							characteristics,
							new VmAllocationPolicySimple(hostList),
							0.0,
							VM_PER_HOST, true, result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);

			// Energy and price profiles are each sent with the same VM-to-profile map built in
			// createVmProfile.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			// adding modification on adjustable parameters
			datacenter.setTempParamModif(globalParam);

			datacenter.setPropECpower(0);

			datacenter.setFFNoBnProp((float) 0.0625);

			// timing the data replication strategy
			double beginTime = System.currentTimeMillis();
			// Only the replication call falls between the two time readings, so the recorded time
			// covers that step alone.
			datacenter.dataReplicationHS(vmlist, filelist);

			// Milliseconds are divided by 1000, so 2500 ms is written as 2.5 seconds.
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.0);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}


	private static void getGaParam(boolean modify) throws FileNotFoundException{

		// The file name is resolved under the input directory of the static root path.
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try 
		{
			FileReader original_variable_reader = new FileReader(new File ( GaParamFile ));

			// initializing the buffer reading the file
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			// An empty file yields no values, so globalParam keeps its current values.
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");

			
			// The first line of the file must hold at most 2 comma-separated values, since
			// globalParam has length 2. An empty file leaves globalParam as it is.
			for (int i = 0; i < paramValue.length; i++)
				globalParam[i] = Double.parseDouble(paramValue[i]);
			original_buffered_reader.close();
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if(modify){
			//modifying parameters
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);

				// The values read are shifted and written back over the file: 0.5,0.3 becomes
				// 0.45,0.35, so the next read sees the shifted pair.
				paramModifier.append(
						Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	private static void getcoeffObjFun() throws FileNotFoundException{

		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try 
		{
			FileReader original_variable_reader = new FileReader(new File ( coeffGaFile ));

			// initializing the buffer reading the file
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			// The file must have a first line; its values fill coeffGaObjFun from index 0 and any
			// slots past them keep their current values.
			String[] paramValue = original_buffered_reader.readLine().split(",");

			for (int i = 0; i < paramValue.length; i++)
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			original_buffered_reader.close();


			// The second reader reuses the same variables; a missing coeffGr file is reported
			// under its own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File ( coeffGrFile ));

			// initializing the buffer reading the file
			original_buffered_reader = new BufferedReader (original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");

			for (int i = 0; i < paramValue.length; i++)
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			original_buffered_reader.close();
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');

		// The decimal separator is forced to a dot so the CSV keeps one format whatever the
		// locale; up to four fraction digits are kept, so 12.34567 is written as 12.3457.
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = dft.format(time)+"\n";
		try {
			// Opened in append mode, so each run adds one line to the same file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}
