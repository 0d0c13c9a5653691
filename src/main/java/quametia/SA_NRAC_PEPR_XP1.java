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
 * Each run builds a fresh CloudSim instance with one broker and one DatacenterEOPEPR datacenter.
 */
public class SA_NRAC_PEPR_XP1 extends Experience1_Factory {

	public SA_NRAC_PEPR_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	public static String tempParamGaFile="optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String [] args) {		
		//Autorun Initialisation
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "PEPR");
		
		//Data Generation
		int i=0;
		
		String [] valuesVariable=getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false means param.csv is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}

		//Result File Initialisation
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file shares the global file's path, with the "Global_Result_" prefix
		// replaced by "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		//Simulation
		for(i=0;i<25;i++) {//runs 0 to 24
			// Each run reinitialises CloudSim, but the static profile maps persist across runs.
			// vmProfile entries are overwritten by VM id.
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
	        
	        // Second step: Create Brokers
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			// The cloudlet broker is built on the main broker, which must exist first.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			//Assignement des profils énergétiques aux VMs
			createVmProfile();
			// The network topology is built only in run 0, and every later run reuses it.
			if(i==0) {createNetworkTopology();}		
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			//Cloudlets are made to arrive later
			addingFutureCloudlets(clBroker, broker, datacenter);
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();
			// The simulation is stopped before the stats are written, so the datacenter holds its
			// final state.
			CloudSim.stopSimulation();
			
	        // Final step: Print results when simulation is over (temp)
			writeDatacenterStats(datacenter);
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen" );
		}
	}

	public static void getCoeffObjFun(String [] valuesVariable) {}

	/** 
	 * IO algorithm
	 * This method must not be here ! (Isolated the IO manager, modularization improvement)
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/"+"power_profils/";
		int profilId = 0;
		String file;
		try {
			for(int i= 0 ; i < energy_profils_files.length ; i++) {
				file = energy_profils_files[i];
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// A profile file may have at most 25 lines, each holding its value in the second
				// comma-separated column. Lines beyond 25 throw ArrayIndexOutOfBoundsException,
				// and slots with no line stay null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// The profile id is the file's position in energy_profils_files, so reordering
				// that array changes which VMs get which profile.
				ENERGY_PROFILS.put(profilId, energyValues);//Each index correspond to an energy profil
				profilId++;
			}
		}catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+ new_root_path_directory +"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	/** 
	 * IO algorithm
	 * This method must not be here ! (Isolated the IO manager, modularization improvement)
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/"+"price_profils/";
		int profilId = 0;
		String file;
		try {
			for(int i= 0 ; i < price_profils_files.length ; i++) {
				file = price_profils_files[i];
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// A price file may have at most 6 lines, value in the second column. Slots with no
				// line stay null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);//Each index correspond to a price profil
				profilId++;
			}
		}catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+ new_root_path_directory +"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	/** 
	 * Association between the Vms and the available profils
	 * Each Vm gets the profil of its region, modulo the number of available profils
	 */
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region: region 7 maps to 2, and
			// region -1 maps to 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

    /**
     * Creates a list of files.
     * @return File list
     */
    protected static List<org.cloudbus.cloudsim.File> createFile() {
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int file_size;

        // The three sizes are the minimum, the rounded midpoint and the maximum.
        int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
        org.cloudbus.cloudsim.File file = null;
        for(int i = 0; i<NB_FILE; i++){
        	file_size= sizeFileList[Math.floorMod(i, sizeFileList.length)];
        	try {
				// Names are "rel" plus a letter plus a digit: i=0 gives relA0 and i=27 gives
				// relB1; from the 261st file on, relA10, relB10, ...
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size );
			} catch (ParameterException e) {
				// A file that fails construction is still added as null, so each file keeps its
				// list position.
				file = null;
				e.printStackTrace();
			}
            fileList.add(file);
        }
        return fileList;
    }

	/*TODO: Résoudre le MIPS fixe (l'idée étant d'avoir des VMs dont les performances
	 * varient afin de modéliser la diversité au sein du pool de ressources*/
    public static DatacenterEO createDatacenter(String name, int run) {
	
		// 1. We need to create a list to store our machines
		List<Host> hostList = new ArrayList<Host>();
	
		// 2. A Machine contains one or more PEs or CPUs/Cores.
		//Tous les PE du hotes ensembles : MIPS fixe
		int mips = VM_MIPS;
	
		// Host parameters
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage (MB)
		// Host bandwidth is the per-VM bandwidth times VM_PER_HOST, so a full host can give every
		// VM its share.
		int bw = VM_BW*VM_PER_HOST; //Host BW (MB)
	
		//Create the maximum number of needed host
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
	
			// Create PE list
			List<Pe> peList = new ArrayList<Pe>();
			//Create as many PE as there are in each Host (to connect to the Vm)
			for(int j = 0; j<VM_PER_HOST; j++){
				// Every PE gets VM_MIPS MIPS.
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); //need to store Pe id and MIPS Rating
			}
	
			// 4. Create Host with all PE list and allocated resources
			hostList.add(
					new Host(
						i,
						new RamProvisionerSimple(ram),
						new BwProvisionerSimple(bw),
						storage,
						peList,
						new VmSchedulerTimeShared(peList)) //Either Constant or Dynamic Workload
			); 
		}
	
		// 6. Create the characteristics of the datacenter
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
	
		// Finally, we need to create a Datacenter
		DatacenterEOPEPR datacenter = null;
		
		try {
			// Each run writes to its own file, the result file name suffixed with "_<run>.csv".
			datacenter = new DatacenterEOPEPR(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");	//Data management MUST be in the built (initialisation of the name of the result file)
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS); /*Link calendars and Vms*/
			// The same vmProfile index selects both the energy and the price profile. It stays
			// valid for both only while the two profile arrays have the same length.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS); /*Link calendars and Vms*/
			datacenter.sendVmPriceProfile(vmProfile);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;

	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+ tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read. More than two values overflow globalParam; an empty
			// file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i = 0 ; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		}catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\n"+"Placed normally in: "+ root_path_directory+"input/" +"\n"+"Is not found");
			e.printStackTrace();
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"+"Placed in: "+ root_path_directory+"input/");
			e.printStackTrace();
		}


		if(modify){
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// This rewrites the file with the first value lowered and the second raised by
				// 0.05, so 0.6,0.4 becomes 0.55,0.45. globalParam in memory keeps the values just
				// read.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+ tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Each coefficient file contributes only its first line, with at most 6
			// comma-separated values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0 ; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Gr file is read only after the Ga file has parsed without an exception.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0 ; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\n"+"Placed normally in: "+ root_path_directory+"input/" +"\n"+"Is not found");
			e.printStackTrace();
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"+"Placed in: "+ root_path_directory+"input/");
			e.printStackTrace();
		}
	}

	
}
