/*
 * Runs a CloudSim experiment five times. main loads the experiment variables, five energy
 * profiles, five price profiles and optimisation parameters from CSV files into static fields,
 * prepares the result file, then calls simulation for runs 0 to 4. Each run resets CloudSim, sets
 * up a broker and cloudlet distributions, and maps each VM to a profile index from its region. It
 * then builds a datacenter that receives those profiles and parameters, runs it and writes its
 * statistics. The loading calls must finish before the first run, because createVmProfile and
 * createDatacenter only read what they filled.
 */
package caldadex;

import ValtaTro.DatacenterCorrRegWD;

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

/**
 * Adds profile loading, per-VM profile mapping and datacenter construction to the static setup
 * inherited from Experience4_Factory.
 */
public class SA_NRAC_CorrRegWD_XP4 extends Experience4_Factory {

	public SA_NRAC_CorrRegWD_XP4(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}
	/**
	 * Energy and price profiles of the data centers, and optimisation parameters
	 */
	public static String [] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	/**
	 * Both arrays hold five names, and createVmProfile uses this length as its modulus, so each
	 * energy and price profile index it yields has a loaded profile.
	 */
	public static String [] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * Maps VM id to a profile index from 0 to 4. It is static and never cleared: each run
	 * overwrites the entries for its VM ids, and the datacenter uses it as both the energy and the
	 * price index.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer> ();
	/**
	 * The key is the file's position in energy_profils_files, so power_profil_1.csv is key 0. The
	 * value is the second column of up to 25 rows.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]> ();
	/**
	 * Keyed like ENERGY_PROFILS, with up to 6 values per price file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]> ();
	public static String tempParamGaFile="optiParam/param.csv";
	/**
	 * Holds the two values from the first line of param.csv and is passed to each datacenter
	 * through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	/**
	 * Holds up to six values from the first line of coeffGa.csv. coeffGrObjFun is filled the same
	 * way from coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	////////////////////////// STATIC METHODS ///////////////////////
	public static void main(String[] args) {
		// The template object is not kept. The next line reads Experience4_Factory's static
		// root_path_directory and original_file_name.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "CorrReg_XP4");
		int i = 0;
		String[] valuesVariable =  getOriginalVariables(Experience4_Factory.root_path_directory, Experience4_Factory.original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false reads the parameters without shifting the values stored in the file.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(Experience4_Factory.result_file, valuesVariable);
		// The run index becomes part of each datacenter's name and result file, so runs 0 to 4
		// write separate CSV files.
		for(i=0;i<5;i++) {
			simulation(i);
		}
	}

	/**
	 * Runs one simulation of the experiment
	 */
	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Must run before createDatacenter, which sends vmProfile to the datacenter as both
			// energy and price mapping.
			createVmProfile();

			// The network topology is built on the first run only, and later runs reuse it.
			if (i == 0) {
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			// Cloudlets are queued before startSimulation, which processes them until the
			// simulation ends.
			addingFutureCloudlets(clBroker,broker,datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			// Dropping the references before gc lets the finished run's objects be collected
			// before the next run allocates its own.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			// Any failure ends only this run; main's loop still calls the next one.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Sets the shared original_profils_path_file, which getPriceProfils then overwrites. Both
		// parameters appear only in the error messages.
		Experience4_Factory.original_profils_path_file =  Experience4_Factory.root_path_directory + "input/power_profils/";
		FileReader original_variable_reader;
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each file may have at most 25 lines, and unfilled slots stay null.
				Double [] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String [] variable = sCurrentLine.split(",");
					// Only the second comma-separated column is kept, so each line needs at least
					// one comma.
					String varValues = variable[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++; 
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory );
			e.printStackTrace();
		}
	}
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		Experience4_Factory.original_profils_path_file =  Experience4_Factory.root_path_directory + "input/price_profils/";
		FileReader original_variable_reader;
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price file may have at most 6 lines, and unfilled slots stay null.
				Double [] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String [] variable = sCurrentLine.split(",");
					String varValues = variable[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++; 
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory );
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index within 0 to 4 even for a negative region: region 7 gives 2
			// and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}

	/////////////////////////	FILE CREATION ///////////////////////////////
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList= new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Three sizes are the minimum, the midpoint and the maximum, so MIN 10 and MAX 30 give
		// {10, 20, 30}.
		int [] sizeFileList = { Experience4_Factory.FILE_SIZE_MIN,
				Math.round((Experience4_Factory.FILE_SIZE_MAX +Experience4_Factory.FILE_SIZE_MIN)/2),
				Experience4_Factory.FILE_SIZE_MAX};
		// All files requested 
		for (int i = 0; i < Experience4_Factory.NB_FILE; i++) {
			// Sizes cycle by index: file 0 gets the minimum, file 1 the midpoint, file 2 the
			// maximum and file 3 the minimum again.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel" plus letter i%26 plus digit i/26, so file 27 is "relB1" and
				// file 260 is "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A null is still added, so the list always has NB_FILE entries and keeps each
				// file at its index.
				file = null; 
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	///////////////////////////	DATACENTER //////////////////////////////

	public static DatacenterSLO createDatacenter(String name, int run){

		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one PE per VM it can host.
		int mips = VM_MIPS;

		// 3. Create Hosts with its id and list of PEs and add them to the list of machines
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		// Each host's bandwidth covers VM_PER_HOST VMs at VM_BW each.
		int bw = VM_BW*VM_PER_HOST;

		// The host count is the ceiling of VM_COUNT / VM_PER_HOST, so 10 VMs at 4 per host gives 3
		// hosts, and the last host is partly used.
		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// Every PE gets one VM's MIPS (VM_MIPS).
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(
					new Host(i,
							new RamProvisionerSimple(ram), 
							new BwProvisionerSimple(bw), 
							storage, 
							peList, 
							new VmSchedulerTimeShared(peList)
							)
					); 
		}

		// 4. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, time zone and its price (G$/Pe time unit).

		String arch = "x86"; String os = "Linux"; String vmm = "Xen"; 
		// These CloudSim pricing values are the same for every run, while the SLO and cost figures
		// come from the factory setters below.
		double time_zone = 10.0; double cost = 3.0; 
		double costPerMem = 0.05; 
		double costPerStorage = 0.001;
		double costPerBw = 0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, 
				cost, costPerMem, costPerStorage, costPerBw);

		// 5. Finally, we need to create the datacenter object.	
		DatacenterCorrRegWD datacenter = null;
		try {
			// The run number is appended to both the name and the result file, e.g. run 2 writes
			// result_file_2.csv.
			datacenter = new DatacenterCorrRegWD(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(Experience4_Factory.RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(Experience4_Factory.PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(Experience4_Factory.PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(Experience4_Factory.PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(Experience4_Factory.PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(Experience4_Factory.PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(Experience4_Factory.EXEC_COST);
			datacenter.setRevenue(Experience4_Factory.REVENUE);
			// The VM list is sent before the profile maps, and vmProfile is sent twice because one
			// index selects both the energy and the price profile.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			// Replication is last and uses the static vmlist and filelist after the datacenter has
			// its VMs and profiles.
			datacenter.dataReplicationHS(vmlist,filelist);
		}
		catch  (Exception e) {
			// Any construction failure is rethrown unchecked, so simulation prints it and skips
			// that run.
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		FileReader original_variable_reader;
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is. More than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// An empty file yields no values, so globalParam keeps its current contents.
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i=0; i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory+"input/" );
			e.printStackTrace();
		}
		// After reading, the file is rewritten with the first value minus 0.05 and the second plus
		// 0.05. For example, 0.5,0.5 becomes 0.45,0.55, so the next read sees the shifted pair.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private static void getcoeffObjFun() throws FileNotFoundException {
		FileReader original_variable_reader;
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// currentFile follows which file is being read so the error messages name it.
		String currentFile = coeffGaFile;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file is read from its first line only, with at most 6
			// comma-separated values.
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Gr file is read only after the Ga file succeeds. If the Ga file is missing,
			// coeffGrObjFun keeps its current values.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory+"input/" );
			e.printStackTrace();
		}
	}

}
