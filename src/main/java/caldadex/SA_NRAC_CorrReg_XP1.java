package caldadex;

import ValtaTro.DatacenterCorrReg;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

/** Experiment using the "CorrReg" strategy.
 * The name is the association of the strategia name "CorrReg", the number and the name of the condition who is modified, here the XP values variation.
 *
 */
public class SA_NRAC_CorrReg_XP1 extends Experience1_Factory{
	public SA_NRAC_CorrReg_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", 
			"power_profil_4.csv", "power_profil_5.csv"};
	
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv",
			"price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>(); //Vm and their associated profil
	
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>(); // where are the available energy profils
	
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>(); // where are the available price profils
	
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double [2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/** Main of the experiment.
	 * This is how the experiment is managed:
	 * 1 - Creation of the experiment class (it will manage the experiment).
	 * 2 - The main will get all info from the original file, notably the variables values.
	 * 3 - Call the get power and price profiles methods, then read the GA parameters and objective function coefficients.
	 * 4 - It will manage the output file and create a new line for the new metrics generate in the experiment. 
	 * 5 - The MAIN PART OF THE SCRIPT, this loop runs the entire simulation once per profile.
	 * 
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		ExperimentTemplate Experience = new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",
				"Var_XP_1", "CorrReg_XP1");		
				
		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// Passing true would rewrite param.csv after reading, shifting the values used by the
			// next launch.
			getGaParam(false); //if true, param modify for next iteration
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		// The result file line is prepared once, before any run writes statistics.
		updateVersionResultFile(result_file, valuesVariable);
				
		// One full CloudSim run per profile index 0..4; CloudSim.init resets the simulation state
		// each time.
		for (i=0; i<5; i++) {
			simulation(i);
		}

	}

	/**
	 * A standard simulation.
	 * More information on the experience class
	 * @param i
	 */
	public static void simulation(int i) {
		try {
			// =========================================
			//   INITIALIZATION CLOUDSIM
			// =========================================
			System.out.println(i);
			int num_user = 1;   // number of grid users

			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// =========================================
			//   CREATE CLOUD COMPONENTS: Brokers, Datacenters and Files
			// =========================================

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// The profile map is rebuilt on each run from the current vmlist; entries are
			// overwritten by VM id and never cleared.
			createVmProfile();
			// The network topology is built only on the first run and is reused by every later
			// run.
			if (i == 0) {
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// =========================================
			//   CLOUDLET CREATION
			// =========================================

			// MANDATORY: linking to the broker and the datacenter/cstafs
			// ATENTION : filelist must be set in order in which the files will be created in the csv
			addingFutureCloudlets(clBroker, broker, datacenter);
					
			// =========================================
			//   TERMINATE SIMULATION INSTANCE
			// =========================================

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Statistics are written only after stopSimulation, once all events have ended.
			writeDatacenterStats(datacenter);

			// References are dropped and gc is requested so that the previous run's objects can be
			// reclaimed before the next run.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	/**
	 * Left empty so that strategies can supply their own coefficients; main does not call it.
	 */
	public static void getCoeffObjFun(String[] valuesVariable) {
		//mandatory to be overwrite to have coefficient in strategies;
	}
	
	/**
	 * @param new_original_file_name
	 * @param new_root_path_directory
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

		// Profile paths come from the static root_path_directory; the parameters are used only in
		// error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0; 
		
		try {

			for (String file : energy_profils_files) {
				int valueIndex = 0;

				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String varValues;
				//get each files content. 
				//WARNING no validation method here !!!!
				Double[] energyValues = new Double[25]; //25 hours= 24+1 to have delay on futures datas. Not optimal but better than manage in this worksheet.
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) !=null) //add +1 value for futures values
				{
					// Only the second comma-separated column of each line is kept. A line without
					// a comma throws ArrayIndexOutOfBoundsException, and a non-numeric value
					// throws NumberFormatException; neither is caught here.
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;		
				}				
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, 0 to 4, matching the
				// floorMod range used in createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId += 1;
			} 
		}

		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " 
		+ new_root_path_directory + "\nIs not found");
			throw new RuntimeException(e);
		}

		catch (IOException e) {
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

				String varValues;
				//get each files content. 
				//WARNING no validation method here !!!!
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) !=null)
				{
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;		
				}				
				original_buffered_reader.close();
				// Price ids follow the order of price_profils_files, 0 to 4, in the same way as
				// the energy profiles.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId += 1;
			} 
		}

		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " 
		+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		}

		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " 
		+ new_root_path_directory);
			e.printStackTrace();
		}

	}
	
	/**
	 * Function associating VM to an electricity/energy Profile.
	 * CAREFUL: here, the function is dependent of the number of regions !
	 */
	public static void createVmProfile() {
		/* simply define a correlation determined by the region of the VMs,limited by the number of available profils.*/

		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for negative regions; region 7 maps to
			// profile 2, and region -1 maps to profile 4. The same index is sent as both the
			// energy and the price profile of the VM.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}		
	}
	
	/**Generic file list creation.
	 * 
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		//Create a standard datawarehouse of different size.

		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for (int i=0; i<NB_FILE; i++){
			// File sizes cycle min, mid, max by index; with FILE_SIZE_MIN=10 and FILE_SIZE_MAX=30
			// the sizes are 10, 20, 30, 10, and so on.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try{
				// The name is a letter plus a digit; i=27 gives "relB1"; from i=260 on,
				// "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			}catch(ParameterException e){
				// A failed file is still added as null, so the list length always equals NB_FILE
				// and later indexes stay aligned.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);	

		}
		return fileList;
	}
	
	public static DatacenterSLO createDatacenter(String name, int run){

		// Here are the steps needed to create a Datacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = new ArrayList<Host>();

		
		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.

		// 3. Create PEs and add these into the list.
		//for a quad-core machine, a list of 4 PEs is required:
		int mips = VM_MIPS;
		int ram=HOST_RAM;
		long storage = HOST_HDD;//in MB
		int bw=VM_BW*VM_PER_HOST;


		// VM_COUNT is divided as a double, so Math.ceil rounds the quotient up; 10 VMs at 3 per
		// host give 4 hosts. Each host holds VM_PER_HOST PEs.
		for(int i=0; i<Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){

			List<Pe> peList = new ArrayList<Pe>();

			for(int j=0; j<VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			//4. Create Host with its id and list of PEs and add them to the list of machines
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
					storage, peList, new VmSchedulerTimeShared(peList))); // This is our machine			
		}


		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space- shared, time zone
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
		DatacenterCorrReg datacenter = null;
		try {
			// The datacenter name and its result file carry the run number, so each of the 5 runs
			// writes to its own CSV, for example result_file_2.csv.
			datacenter = new DatacenterCorrReg(name+run, characteristics, new VmAllocationPolicySimple(hostList), 
					0.0, VM_PER_HOST, true,
					result_file+"_"+run+".csv");

			// --- SLO creation
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
						
			//send the Vm list to the datacenter
			datacenter.sendVms(vmlist);
			//sending the energy profils and associated vm;
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			//sending the price profils and associated vm;
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			//set the correlation parameters;
			datacenter.setTempParamModif(globalParam);
			//parameter for energy cost objective function computing;
			datacenter.setPropECpower(0.5f);
			// File replication runs last, after the VMs and profiles have been handed to the
			// datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);

		}catch (Exception e) {
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		/* Function to get the parameter for external correlation factor*/
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {

			FileReader original_variable_reader = new FileReader(new File(GaParamFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i =0; i<paramValue.length; i++) {
				// More than 2 values on the line overflow globalParam.
				globalParam[i] = Double.parseDouble(paramValue[i]);
				
			}		
		}

		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" 
		+ "\nIs not found");
			e.printStackTrace();
		}

		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " 
		+ root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if (modify) {
		/* IF USED, the correlation factor will be updated at each global run. */
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// The file is rewritten with the first parameter lowered by 0.05 and the second
				// raised by 0.05; 0.5,0.5 becomes 0.45,0.55 for the next program start. The values
				// already loaded this run are unchanged.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();

			}catch (IOException e){
				e.printStackTrace();
			}
		}
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0; i<paramValue.length; i++) {
				// Up to 6 coefficients fit; a 7th value throws ArrayIndexOutOfBoundsException.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);				
			}

			// If the Ga file is missing, the Gr file is never read.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);				
			}
						
		}

		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" 
		+ "\nIs not found");
			e.printStackTrace();
		}

		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " 
		+ root_path_directory + "input/");
			e.printStackTrace();
		}
		
	}
	
}
