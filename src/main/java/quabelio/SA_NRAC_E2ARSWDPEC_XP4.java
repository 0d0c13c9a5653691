package quabelio;

import ValtaTro.DatacenterE2ARSCorrWDPEC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixtetec.Experience4_Factory;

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
 * Experiment 4 running the E2ARSWDPEC replication strategy over several
 * simulation runs, with energy and price profiles assigned to the VMs.
 */
public class SA_NRAC_E2ARSWDPEC_XP4 extends Experience4_Factory {
	
	public SA_NRAC_E2ARSWDPEC_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files= {"power_profil_1.csv","power_profil_2.csv",
				"power_profil_3.csv","power_profil_4.csv",
				"power_profil_5.csv"
	};
	public static String[] price_profils_files= {"price_profil_1.csv","price_profil_2.csv",
			"price_profil_3.csv","price_profil_4.csv",
			"price_profil_5.csv"
	};
	public static java.util.HashMap<Integer,Integer> vmProfile = new java.util.HashMap<>();
	public static java.util.HashMap<Integer,Double[]> ENERGY_PROFILS = new java.util.HashMap<>();
	public static java.util.HashMap<Integer,Double[]> PRICE_PROFILS = new java.util.HashMap<>();
	
	/** The input file containing Genetic Algorithm parameters to use **/
	public static String tempParamGaFile = "optiParam/param.csv"; 
	/**
	 * An array holding the genetic algorithm parameters read from
	 * {@link #tempParamGaFile}
	 */
	public static double[] globalParam = new double[2];
	
	/** The input file containing the objective function coefficient of GA used to compute fitness **/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv"; 
	/** An array representing the coefficient of the objective function GA finally used **/
	public static double[] coeffGaObjFun = new double[6]; 
	
	/** The input file containing the objective function coefficient of Group to use **/
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv"; 
	/** An array representing the coefficient of the objective function Group finally used **/
	public static double[] coeffGrObjFun = new double[6]; 
	
	////////////////////////// STATIC METHODS ///////////////////////
	/**
	 * Creates main() to run this example
	 * @param args the args
	 */
	public static void main(String[] args) {		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "E2ARSWDPEC_XP4");
		
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// Called with false, so the parameter file is read but never rewritten during this
			// run.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Example File Management");
		fileManagement();
		
		updateVersionResultFile(result_file, valuesVariable);
		
		
		/** Loop over the simulation runs **/
		for (i = 0; i < 5; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create the brokers, then the datacenter
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Profiles are reassigned on every run because setupDistributions may rebuild vmlist;
			// this must come before createDatacenter, which sends vmProfile to the datacenter.
			createVmProfile();
			
			// The network topology is built once, on the first run, and reused by the later runs.
			if (i == 0) {
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation and write the results
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			
			//Free simulation resources
			broker = null;
			clBroker = null;
			datacenter = null;

			Runtime.getRuntime().gc();
		}  catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun (String[] valuesVariable) {
		
	}
	
	/**
	 * This method allows readind the whole energy profils from input file
	 * and save them in a hash map of double array. 
	 * The key of the hash map is the profil id.
	 * The value of the hasmap is the profil.
	 * A profil holds up to 25 values, one per line of its file.
	 * 
	 * @param new_root_path_directory	The new path where is located the original file
	 * @param new_original_file_name	The new name of the original file
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// This assigns the shared static path field from root_path_directory, not from the
		// parameters, which are only used in the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";

		try {
			int profilId = 0;
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file+file;
				// Open the energy profil file
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// The array is sized 25, so a file with more than 25 lines makes the next
				// assignment throw ArrayIndexOutOfBoundsException, which is not caught here.
				// Unfilled slots stay null when the file is shorter.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated field is used; a line without a comma throws
					// ArrayIndexOutOfBoundsException and a non-numeric field throws
					// NumberFormatException.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, so the ids
				// line up with the indexes produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}

	}
	
	/**
	 * This method allows readind the whole Price profils from the input file
	 * and save them in a hash map of double array. 
	 * The key of the hash map is the profil id.
	 * The value of the hasmap is the profil.
	 * A profil holds up to 6 values, one per line of its file.
	 * 
	 * @param new_root_path_directory	The new path where is located the original file
	 * @param new_original_file_name	The new name of the original file
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// This overwrites the same shared path field that getEnergyProfils set, so the two loaders
		// must not run at the same time.
		original_profils_path_file = root_path_directory+"input/price_profils/";

		try {
			int profilId = 0;
			for (String file : price_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file+file;
				// Open the price profil file
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// The array is sized 6, so a price file with more than 6 lines overflows it; lines
				// beyond the sixth are not tolerated.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				// Ids follow the order of price_profils_files, matching the index computed in
				// createVmProfile.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}

	}
	
	/**
	 * Allocate an energy and price profil to a VM based on it's region
	 */
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// The profile index comes from the VM's region modulo the number of profile files, so
			// with 5 files region 7 maps to profile 2; floorMod keeps a negative region in range,
			// e.g. -1 maps to 4. The same index is used for both the energy and the price profile.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates the file list
	 * @return the created File
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		org.cloudbus.cloudsim.File file = null;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i = 0; i < NB_FILE; i++) {
			// Sizes cycle through minimum, midpoint and maximum, e.g. with 10 and 30 the files get
			// 10, 20, 30, 10, ...
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// The name is a letter for i modulo 26 followed by the number i divided by 26,
				// e.g. i = 27 gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A file whose creation failed is still added as null, so the list always has NB_FILE
			// entries.
			fileList.add(file);
		}

		return fileList;
	}
		
	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @param run the run index
	 *
	 * @return the datacenter
	 */
	public static DatacenterSLO createDatacenter(String name, int run){

		// Here are the steps needed to create the datacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has one PE per hosted VM.

		// 3. Create PEs and add these into a list.
		int mips = 	VM_MIPS;

		//4. Create Host with its id and list of PEs and add them to the list of machines
		int ram =  HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;

		// Hosts are the VM count divided by VMs per host, rounded up, e.g. 10 VMs at 4 per host
		// gives 3 hosts.
		for(int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j < VM_PER_HOST; j++) {
				// Each host has one PE per hosted VM, and each PE gets that VM's MIPS.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));	
			}
			hostList.add(new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)
					)
					); // This is our machine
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
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		// 6. Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPEC datacenter = null;
			
		try {
			// The run index is appended to both the datacenter name and the result file, so each
			// run writes its own CSV.
			datacenter = new DatacenterE2ARSCorrWDPEC((name+run), characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs and profiles are sent before dataReplicationHS, which runs with this
			// configuration.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5F);
			datacenter.setFFNoBnProp(0.0625F);
			
			// Only the replication step is timed; the measured milliseconds are converted to
			// seconds before writing.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000d);
		
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 * Read the GA parameters from the input parameter file {@link #tempParamGaFile}
	 * into {@link #globalParam}.
	 * @param modify	If true, write back the first parameter decreased by 0.05
	 * 					and the second parameter increased by 0.05
	 * @throws FileNotFoundException
	 */
	private static void getGaParam (boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try { 
			// Open the GA parameter file
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		/** Write new parameter value after modification 
		 * Reduces the first parameter by 0.05
		 * Augments the second parameter by 0.05
		 */
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// The write uses the values just read, so each call with modify set shifts the
				// stored pair by 0.05, e.g. 0.8,0.1 becomes 0.75,0.15.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Collect the objective function coefficients of the GA and Group fitness functions
	 * @throws FileNotFoundException
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try { 
			// Open the input file containing the objective function coeeficient of Ga and Group algorithm
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line of each coefficient file is read and at most 6 values fit in the
			// target array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Group file is read only after the GA file succeeds; if the GA file is missing,
			// the Group coefficients keep their previous values.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
	}

	
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// A point is forced as the decimal separator so the CSV output does not depend on the
		// locale; the pattern keeps up to four decimals.
		DecimalFormat dft = new DecimalFormat("####.####",ds); 

		String data = dft.format(time) + "\n";

		try {			
			// The file is opened in append mode, so each run adds one line.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
