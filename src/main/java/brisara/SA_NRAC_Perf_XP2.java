/*
 * Runs five consecutive CloudSim simulations of one datacenter, each writing its own statistics.
 * main loads the experiment variables, five energy and five price profiles, the GA parameters and
 * the objective coefficients into static fields, prepares the result file, then calls simulation
 * for runs 0 to 4. Each run reinitialises CloudSim, builds the brokers, maps each VM to a profile
 * by its region, and builds a DatacenterSLOSpea2FFNoBN that receives those static tables and times
 * its dataReplicationHS step. It then runs the simulation and writes the datacenter's statistics.
 * The static tables must be filled before simulation is called, since createDatacenter only passes
 * them on.
 */
package brisara;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import calveZa.Experience2_Factory;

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

public class SA_NRAC_Perf_XP2 extends Experience2_Factory{

	public SA_NRAC_Perf_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Position in the array is the profile id used as the key in ENERGY_PROFILS, so
	 * power_profil_1.csv becomes profile 0.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * VM id to profile index, shared by the energy and price lookups; entries are overwritten per
	 * VM id on each run, never cleared.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();


	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two values read from the first line of param.csv; a line with more than two fields would
	 * overflow this array.
	 */
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients read from the first line of coeffGa.csv, with coeffGrObjFun below filled
	 * the same way from coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		// The constructor sets up the shared experiment paths and names
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2","E2ARS_XP2");

		int i = 0;
		// These values feed both experimentSetup and the version line written to the result file,
		// so the same array is reused.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		experimentSetup(valuesVariable);

		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);

		try {
			// false keeps param.csv unchanged; only a true argument rewrites it.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		fileManagement();

		updateVersionResultFile(result_file, valuesVariable);

		// Every run catches its own exceptions, so a failure in one run does not stop the
		// remaining runs.
		for(i = 0; i < 5; i++){
			simulation(i);
		}
	}

	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			// Called on every run so each simulation starts from a fresh clock and entity
			// registry.
			CloudSim.init(num_user, calendar, trace_flag);


			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Must run before createDatacenter, which sends vmProfile to the datacenter for both
			// energy and price lookup.
			createVmProfile();

			// The topology is built once on the first run and kept for later runs.
			if (i == 0){
				createNetworkTopology();
			}

			// The run index makes the datacenter name and its result file unique, and a
			// RuntimeException from here is caught below so the loop moves on.
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();



			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);



			// Dropping these references before requesting a collection lets the previous run's
			// objects be reclaimed before the next run allocates its own.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}



	public static void getCoeffObjFun(String[] valuesVariable){

	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

		// Paths are built from the static root_path_directory; the two parameters only appear in
		// the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int varNumber = 0;
		int profilId = 0;
		try {
			for(String file:energy_profils_files){
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				// Holds up to 25 values, one per line from the second comma field; a shorter file
				// leaves the trailing slots null.
				Double[] energyValues = new Double[25];

				String sCurrentLine;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					String varValues = sCurrentLine.split(",")[1];

					energyValues[varNumber] = Double.parseDouble(varValues);
					varNumber += 1;
				}

				original_buffered_reader.close();

				ENERGY_PROFILS.put(profilId,energyValues);

				varNumber = 0;
				profilId += 1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name
					+ "\nPlaced normally in: " + new_root_path_directory
					+ "\nIs not found");
			// A missing energy file aborts the program, while a missing price file below is only
			// printed.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {

		original_profils_path_file = root_path_directory + "input/price_profils/";

		int varNumber = 0;
		int profilId = 0;
		try {
			for(String file:price_profils_files){
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				// Only six slots, one per line, so price files are expected to be much shorter
				// than the 25-line energy files.
				Double[] priceValues = new Double[6];

				String sCurrentLine;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					String varValues = sCurrentLine.split(",")[1];

					priceValues[varNumber] = Double.parseDouble(varValues);
					varNumber += 1;
				}

				original_buffered_reader.close();

				PRICE_PROFILS.put(profilId,priceValues);

				varNumber = 0;
				profilId += 1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name
					+ "\nPlaced normally in: " + new_root_path_directory
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile(){
		for (Vm vm:vmlist){

			int vmId = vm.getId();
			// floorMod keeps the index in 0 to 4 even for negative regions, e.g. region 7 gives 2
			// and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);

			vmProfile.put(vmId,chosenProfile);

		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Sizes cycle min, midpoint, max; with min 10 and max 25 the midpoint is round(17.5) = 18.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		org.cloudbus.cloudsim.File file;

		for(int i = 0; i < NB_FILE; i++){
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];

			try {
				// Name is a letter then a number, e.g. i=27 gives "relB1"; from i=260 on, "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26),file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A null is added when the name or size is rejected, so the list always holds NB_FILE
			// entries.
			fileList.add(file);
		}

		return fileList;
	}

	@SuppressWarnings("unused")
	public static DatacenterSLO createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();


		// Each host gets VM_PER_HOST PEs, each with the MIPS of one VM.
		int mips = VM_MIPS;


		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		// One host per VM_PER_HOST VMs rounded up, e.g. 10 VMs with 4 per host gives 3 hosts.
		for (int i = 0 ; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) ; ++i){

			List<Pe> peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; ++j){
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


		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// The result file is suffixed with the run, e.g. run 2 writes result_file + "_2.csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList),
					0.0 , VM_PER_HOST, true, result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);

			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);

			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);

			datacenter.setExecutionCost(EXEC_COST);

			datacenter.setRevenue(REVENUE);

			// VMs and the profile tables are sent before dataReplicationHS is called, so they are
			// in place when it runs.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			datacenter.setTempParamModif(globalParam);

			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);

			// Only the dataReplicationHS call is timed; currentTimeMillis differences divided by
			// 1000 give seconds.
			double beginTime = System.currentTimeMillis();

			datacenter.dataReplicationHS(vmlist,filelist);

			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String sCurrentLine;

			sCurrentLine = original_buffered_reader.readLine();

			// An empty file leaves globalParam with its previous values, zero on first load.
			String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");

			for (int i = 0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile
					+ "\nPlaced normally in: " + root_path_directory + "input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ GaParamFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);

				// Replaces the file with the first value lowered and the second raised by 0.05,
				// e.g. 0.8,0.2 becomes about 0.75,0.25, so the next read sees the shifted values.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));

				paramModifier.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
			String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
			String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
			// Tracks which of the two files is open so the error message names the one that
			// failed.
			String currentFile = coeffGaFile;

			try {
				FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;

				sCurrentLine = original_buffered_reader.readLine();

				String[] paramValue = sCurrentLine.split(",");

				for (int i = 0; i<paramValue.length; i++){
					coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				}


				original_buffered_reader.close();

				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				sCurrentLine = original_buffered_reader.readLine();

				paramValue = sCurrentLine.split(",");

				for (int i = 0; i<paramValue.length; i++){
					coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
				}
				original_buffered_reader.close();

			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+ currentFile
						+ "\nPlaced normally in: " + root_path_directory + "input/"
						+ "\nIs not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+ currentFile
						+ "\nPlaced in: " + root_path_directory + "input/");
				e.printStackTrace();
			}
	}

	public static void writeStrategyTime(Double time){
		FileWriter file;

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a dot separator whatever the default locale, so the CSV value is not written with
		// a comma.
		ds.setDecimalSeparator('.');

		// At most four decimals with trailing zeros dropped, e.g. 1.23456 gives 1.2346 and 2.0
		// gives 2.
		DecimalFormat dft = new DecimalFormat("####.####",ds);

    	String data =  dft.format(time) + "\n";

    	try {
  			// Opened in append mode, so each run adds one line and earlier runs' timings are kept.
  			file = new FileWriter(global_result_file + "_strat_time.csv", true);

			file.append(data);
  	    	file.close();
  		} catch (IOException e) {
  			e.printStackTrace();
  		}
	}

}
