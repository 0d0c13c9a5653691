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

public class SA_NRAC_Perf_XP3 extends Experience3_Factory {

	public SA_NRAC_Perf_XP3(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}
	public static String[] energy_profils_files = {
			"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv" , "power_profil_5.csv"
			};
	public static String[] price_profils_files = {
			"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv" , "price_profil_5.csv"
			};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	//************************************************************//
	//						  GENERAL FILES						  //
	//************************************************************//
	/**
	 * Creates main() to run this example.
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		//***********************************//
		//			Initialisation			 //
		//***********************************//

		ExperimentTemplate expSetup = new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_3", "E2ARS");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		/* We set DataCenter Parameters */
		experimentSetup(valuesVariable);

		/*Here We get the different profile for the Energy and Price */
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		//***********************************//
		//Managing Global Results and results//
		//***********************************//
		/*Setting Global Result File*/
		System.out.println("Starting Exemple File Management");
		// result_file is derived from the global result file name by swapping its prefix, so both
		// names must keep the "Global_Result_" form.
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		

		//Launching the simulation
		for(i=0 ;i<25; i++)
			simulation(i);

			
	}

	//*************************************************//
	//  					SIMULATION					   //
	//*************************************************//

	/**
	 * Runs one simulation.
	 * @param i the run index
	 */
	public static void simulation(int i) {

		try{
			System.out.println(i);
			//Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// CloudSim.init is called at the start of every run, so each run gets a fresh
			// simulation clock and entity registry before the broker and datacenter are created.
			CloudSim.init(num_user, calendar, trace_flag);


			// Second step: Create the broker and the cloudlet distributions
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// The VM profiles must be built after setupDistributions, which is expected to fill
			// vmlist, and before createDatacenter, which sends vmProfile onward.
			createVmProfile();

			// The network topology is built only on the first run and reused by the later runs.
			// For that reason, run 0 must go first.
			if(i==0){
				//Third step: Create Network topology between regions
				createNetworkTopology();
			}

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Cloudlets are scheduled only after the datacenter exists, because they are tied to
			// that datacenter.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Write results when simulation is over

			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);

			// Dropping these references and calling gc between runs lets memory from the previous
			// simulation be reclaimed before the next run.
			broker=null;
			clBroker=null;
			datacenter=null;
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	

	//*************************************************//
	//  					ENERGY PROFILS				   //
	//*************************************************//
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Both loaders build the path from the inherited root_path_directory, not from their
		// parameters. The parameters appear only in the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for(String file : energy_profils_files){
				int valueIndex =0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;

				//Parsing file rows
				Double[] energyValues = new Double[25];
				// Each power profile holds at most 25 values, one per row, taken from the second
				// comma-separated column. A 26th row throws ArrayIndexOutOfBoundsException, which
				// is not caught here. A row without a comma throws the same exception. Rows beyond
				// those present stay null in the array.
				try {
				while ((sCurrentLine = original_buffered_reader.readLine())!= null){
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				} finally {
					original_buffered_reader.close();
				}
				// Profiles are keyed 0..n-1 in the order of the file array. If a file is
				// missing the run stops.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;

			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	//*************************************************//
	//  					PRICE PROFILS				   //
	//*************************************************//
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for(String file : price_profils_files){
				int valueIndex =0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;

				//Parsing file rows
				Double[] priceValues = new Double[6];
				// Each price profile holds at most 6 rows; a longer file overflows the array. As
				// with the power profiles, the value is the second column and missing rows stay
				// null.
				try {
				while ((sCurrentLine = original_buffered_reader.readLine())!= null){
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				} finally {
					original_buffered_reader.close();
				}
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;

			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}


	//*************************************************//
    //					VM PROFIL					   //
	//*************************************************//

	public static void createVmProfile(){
		for(Vm vm : vmlist){
			int vmId = vm.getId();
			// Folding the region modulo the number of price files keeps every VM's profile index
			// within 0 to 4, so it is always a key of both PRICE_PROFILS and ENERGY_PROFILS.
			// floorMod, unlike %, also maps a negative region into that range.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	
	//*************************************************//
	//  					FILE LIST				   //
	//*************************************************//
	/**
	 * Creates the files.
	 *
	 * @pre $none
	 * @post $none
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The midpoint is the rounded mean, so an odd sum rounds up. For example, 10 and 21 give 16.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i=0 ; i<NB_FILE ; i++){
			// Sizes cycle through min, midpoint and max. For example, with min 10 and max 30, the
			// files get 10, 20, 30, 10, and so on.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel", a letter chosen by i%26, then the number i/26. For
				// example, i=27 gives "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File( "rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}




		return fileList;
	}

	//*****************************************************************//
	//						 DATACENTER							  //
	//*****************************************************************//

	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has VM_PER_HOST cores.
		// 3. Create PEs and add these into a list.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		// VM_COUNT/VM_PER_HOST is computed in floating point before ceil, so any remainder adds a host.
		// For example, 10 VMs at 3 per host give 4 hosts.
		for (int i=0; i< (int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
			List<Pe> peList = new ArrayList<Pe>();
			for(int j=0;j<VM_PER_HOST;j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}


		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);


		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The per-run result file is result_file + "_" + run + ".csv". The datacenter name
			// also carries the run index, so each of the 25 runs is kept apart.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_" + run + ".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			//We send the vm list
			datacenter.sendVms(vmlist);	
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			//Sending which VM belong to which energy profile
			datacenter.sendVmEnergyProfile(vmProfile);
			//We send the Price profiles
			datacenter.sendPriceProfils(PRICE_PROFILS);
			//Sending which VM belong to which price profile
			datacenter.sendVmPriceProfile(vmProfile);
			
			//Setting the parameter above as an input parameter for the datacenter
			datacenter.setTempParamModif(globalParam);
			//********************************************************//
			//		Setting up the difference propeties of NRAC 	  //
			//********************************************************//
			datacenter.setPropECpower(0.5F);
			datacenter.setFFNoBnProp(0.0625F);
			// Only dataReplicationHS is timed. The datacenter setup calls above are excluded. The
			// time is reported in seconds.
			double beginTime = System.currentTimeMillis();
			/*At we launch the data replication strategy*/
			datacenter.dataReplicationHS(vmlist, filelist);
			/*We compute the time it takes to the strategy*/
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Any setup error is rethrown, so a null or partly configured datacenter is never
		// returned.
		return datacenter;
	}


	//*****************************************************************//
	//						GA Param Extraction						   //
	//*****************************************************************//

	/***
	 * Getting the parameters from the tempParams File
	 * @throws FileNotFoundException 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			// globalParam has room for only two values; a third comma-separated value overflows
			// it. An empty file leaves globalParam as it is.
			for(int i=0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}

		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// With modify set, the file is rewritten so that the first parameter is lowered by
				// 0.05 and the second is raised by 0.05. For example, 0.5,0.5 becomes 0.45,0.55.
				// The globalParam values used in this run stay unchanged.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/***
	 * Getting the objective function coefficients from the coeffGa and coeffGr files
	 * @throws FileNotFoundException 
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = sCurrentLine.split(",");
			// Both coefficient arrays hold six values; extra fields overflow them.
			for(int i=0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// The Gr file is read only if the Ga file opened and parsed without error.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = sCurrentLine.split(",");
			for(int i=0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
	}

	/**
	 * Fonction qui écrit le temps d'execution de la simulation dans un fichier
	 */
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal separator is forced to '.' so that the CSV output does not depend on the
		// locale. The format keeps up to four decimals, for example 1.23456 becomes 1.2346.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = dft.format(time)+"\n";
		FileWriter file;
		try {
			// The file is opened in append mode, so the time of each run adds a line across all
			// runs and across program executions.
			file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
