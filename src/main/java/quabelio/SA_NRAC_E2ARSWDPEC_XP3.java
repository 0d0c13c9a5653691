package quabelio;

import ValtaTro.DatacenterE2ARSCorrWDPEC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixtetec.Experience3_Factory;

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

public class SA_NRAC_E2ARSWDPEC_XP3 extends Experience3_Factory {

	/**CONSTRUCTEUR**/
	public SA_NRAC_E2ARSWDPEC_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);

	}

	public static String[] energy_profils_files = new String[]{
			
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};    // les differentes files qui contiennent les profils des centres de donnees
	
	public static String[] price_profils_files = new String[]{
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};    // les differentes files qui contiennent les profils des centres de donnees
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	// Pour ga
	//*************************
	public static String tempParamGaFile = "optiParam/param.csv"; // param une ligne , alpha et beta séparés par une virgule
	public static double[] globalParam = new double[2]; // 0 Alpha, 1 beta
	//*************************

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv"; // les différents coeff, une ligne séparée par des virgules
	public static double[] coeffGaObjFun = new double[6]; // 0 reduced la multiplication seulement avec vm a leur datacenter d'origine
										// 1 Poids Transfert File/délais, 2 Poids Prix ,3 Poids Energie, 4 Ecart Type, 5 PriceIDEffect


	public static String tempCoeffGrFile = "optiParam/coeffGr.csv"; // les différents coeff, une ligne séparée par des virgules
	public static double[] coeffGrObjFun = new double[6]; 			// 0 reduced la multiplication seulement avec vm a leur datacenter d'origine
	// 1 Poids Transfert File/délais, 2 Poids Prix ,3 Poids Energie, 4 Ecart Type, 5 PriceIDEffect

	/**Le main du programme**/
	public static void main(String[] args) {

		/**Lecture du fichier de valeurs de variables**/
		@SuppressWarnings("unused")
		ExperimentTemplate e2 = new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3","E2ARSWDPEC_XP3");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);

		/**Initialisation de l'experimentation**/
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// false keeps the parameter file unchanged for this launch.
			getGaParam(false);
			getcoeffObjFun();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}

			
		System.out.println("Starting Example File Management");

		fileManagement();
//		files de sortie des gestionnaires
		updateVersionResultFile(result_file, valuesVariable);

		/***************************************************/
		for (i =0; i < 5; i++)
		{
		    simulation(i);
		}
		/***************************************************/
			
	}

	public static void simulation(int i) {
	  try {
            /**Position for the body of simulation**/		
	      // First step: Initialize the CloudSim package. It should be called before creating any entities.
	      System.out.println(i);
	      int num_user = 1;   // number of grid users
	      Calendar calendar = Calendar.getInstance();
	      boolean trace_flag = false;  // mean trace events

	      // Initialize the CloudSim library
	      CloudSim.init(num_user, calendar, trace_flag);
	      // Identify the broker dedicated to a running simulation
	      DatacenterBrokerEO broker = createBroker("Final_Broker",i);
	      // Initialize the broker with cloudlets and files
	      CloudletFileBrokerEO clBroker = setupDistributions(broker);	   
	      // Rebuilt on every run from the current vmlist. Entries for VM ids that no longer exist
	      // stay in the static map.
	      createVmProfile();
        // Network Topology represent the networkd policy 
        if(i == 0)
	        createNetworkTopology();

	      DatacenterSLO datacenter = createDatacenter(strategyName,i);  
	      addingFutureCloudlets(clBroker, broker,datacenter);

	      // Run the simulation
	      CloudSim.startSimulation();

	      // Stop the simulation when all the scheduled cloudlets are executed!
	      CloudSim.stopSimulation();

	      // Print the results when simulation is over
	      writeDatacenterStats(datacenter);
	    
         /**End of the experimentation**/
	      // set the variables to null to help JVM to automatically delete it from memory
	      broker = null;
	      clBroker = null;
	      datacenter = null;
	      Runtime.getRuntime().gc();
	  }
	  catch (Exception e) {
	      e.printStackTrace();
	      Log.printLine("Unwanted errors happen");
	  }

	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;

				// Holds exactly 25 values; a profile file with more than 25 lines throws
				// ArrayIndexOutOfBoundsException, and fewer lines leave the trailing entries null.
				Double[] energyValues = new Double[25];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept; a line without a comma
					// throws ArrayIndexOutOfBoundsException, which neither catch block handles.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				ENERGY_PROFILS.put(profilId,energyValues);
					
				profilId++;
			}
		} catch (FileNotFoundException e) {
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

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			for (String file : price_profils_files) {

				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;

				// Holds exactly 6 values; a price file with more than 6 lines throws
				// ArrayIndexOutOfBoundsException, and missing lines stay null.
				Double[] priceValues = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId,priceValues);
					
				profilId++;
			}
		} catch (FileNotFoundException e) {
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

	

	public static void createVmProfile() {
		for(Vm vm : vmlist){
			  int vmId = vm.getId();
			  // floorMod keeps the profile index in 0..4 even for a negative region, so region 7
			  // maps to profile 2 and region -1 maps to profile 4.
			  int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			  vmProfile.put(vmId, chosenProfile);
		}
	}

	/**Methode qui cre les files d'exp**/
	protected static List<org.cloudbus.cloudsim.File> createFile(){

		// Creates a container to store the files. This list is passed to the broker later.
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		// Create a set of chars
		String Lettres= "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Files cycle through three sizes: min, midpoint, max. With min 10 and max 30 the sizes go
		// 10, 20, 30, 10, and so on. The midpoint is the rounded mean.
		int [] sizeFileList = new int[] {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		// Create new Files using a letter followed by a digit as their names.
		for (int i=0;i<NB_FILE;i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is a letter chosen by i mod 26 followed by the number i div 26,
				// so i = 27 gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26)+Math.floorDiv(i,26),file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// If the File constructor throws ParameterException, a null entry is still added to
			// the list.
			fileList.add(file);
		}
		return fileList;
	}

	/**Methode threshold qui cre les data centers**/
	public static DatacenterSLO createDatacenter(String name, int run){

		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store one or more Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.
		// Common variables for the machines
		int mips = VM_MIPS;
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;

		// Creates ceil(VM_COUNT / VM_PER_HOST) hosts, so 10 VMs at 4 per host give 3 hosts. Each
		// host has VM_PER_HOST PEs with VM_MIPS MIPS each.
		for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++)
		{
			List<Pe> peList = new ArrayList<Pe>();

			// 3. Create PEs and add these into the list.
			for(int j=0;j<VM_PER_HOST;j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}

			//Here we are assuming all machines are time_shared
			// 4. Create Hosts with its id and list of PEs and add them to the list of machines
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							)); // This is our machine
		}

		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0;			// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPEC datacenter = null;
		try {
			// Each run gets its own datacenter name and result file suffix, name + run and
			// result_file_run.csv, so the five runs do not overwrite one another.
			datacenter = new DatacenterE2ARSCorrWDPEC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_"+ run +".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);	//GB/Mo matchine a la cost en h
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);

			// VMs and the profile maps are handed over before dataReplicationHS, which is the call
			// that is timed. createVmProfile and both profile loaders must therefore have run
			// first.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map selects both the energy and the price profile, so a VM always
			// uses matching indices into ENERGY_PROFILS and PRICE_PROFILS.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			//Ajout des vars en GEM Dis**********************************

			datacenter.setTempParamModif(globalParam);
			
			// Half energy, half price weighting.
			datacenter.setPropECpower((float) 0.5); //[0;1] Poids relatif de lenergie par rapport aux prix 0 = que prix 1 = que énergie
			// 0.0625 is 1/16 of the cores.
			datacenter.setFFNoBnProp((float) 0.0625); // 1/16 //Proportion du nb de core a partir duquel le VM placé est considéré comme fortement utilisé

			// Only the replication strategy is timed; the value is converted to seconds and
			// appended to the global strategy-time file.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}


		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}


	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		// Lecture of the GA parameters: one line, values separated by commas
		try {

			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Reads only the first line. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			// More than two values overflow globalParam (index 0 is alpha, 1 is beta) and throw
			// ArrayIndexOutOfBoundsException.
			for (int i=0; i < paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +
					"\nPlaced normally in: " + root_path_directory + "input/" +
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +
					"\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}

		// When modify is true the file is overwritten with alpha minus 0.05 and beta plus 0.05, so
		// the next call reads the shifted pair, for example 0.5,0.5 becoming 0.45,0.55.
		if (modify) {
			// Write back alpha decreased and beta increased by 0.05
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) +"," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		// Lecture du coeffGa
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// At most six coefficients fit in coeffGaObjFun; missing ones keep their earlier
			// values, 0.0 on first load.
			for (int i=0; i < paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// Lecture du coeffGr
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i < paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			// The message names the file that failed.
			System.out.println("Original Variable File: " + currentFile +
					"\nPlaced normally in: " + root_path_directory + "input/" +
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +
					"\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
	}

	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a dot as the decimal separator regardless of locale, so the CSV stays parseable.
		// The format keeps at most four decimals: 1.234567 s is written as 1.2346.
		ds.setDecimalSeparator('.');

		//Gets result for each metric a file
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";

		try {
			// Append mode: each run adds one line, so the file accumulates across runs and
			// launches.
			FileWriter file = new FileWriter(global_result_file +"_strat_time.csv", true); //printing the value added to the list
			file.append(data);
			file.close(); //closing the file
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
