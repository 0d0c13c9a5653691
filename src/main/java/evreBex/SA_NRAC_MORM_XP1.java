/*
 * Runs five CloudSim runs of one experiment, each with a new simulation, broker and datacenter
 * that gets energy and price profiles. main loads the experiment variables, reads five energy
 * profiles and five price profiles from CSV files into static maps, reads the GA parameters and
 * objective coefficients, and sets up the result file names. Each run then maps every VM to a
 * profile by its region, builds hosts sized for the VM list, gives the datacenter profiles, costs
 * and random failure probabilities, runs the simulation and writes its stats. All steps share
 * static state: the profile maps, vmProfile, the parameter arrays and inherited fields such as
 * vmlist and result_file.
 */
package evreBex;

import LanleTra.DatacenterEOMORM;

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
import java.util.Random;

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

public class SA_NRAC_MORM_XP1 extends Experience1_Factory {

	public SA_NRAC_MORM_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	// ENERGY PROFILS FILE NAME
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv","power_profil_5.csv"};
	/**
	 * The array position of each file is its profile id, so the first file is profile 0.
	 * createVmProfile uses this array's length as the number of profiles.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv","price_profil_5.csv"};
	/**
	 * The same VM-to-profile map is passed to the datacenter for both energy and price. It is
	 * static and never cleared, so each run overwrites entries by VM id.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>(); // <VmId, ProfilId>

	// ENERGY PROFILS AND VMs
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>(); // Energy Profils: <ProfilId, Double[]>  
	/**
	 * Each energy profile holds 25 slots and each price profile holds 6. Slots beyond the lines
	 * read stay null.
	 */
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>(); // Price Profils: <ProfilId, Double[]>

	// GA PARAM FILES NAME
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the first two values on the first line of param.csv.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Holds up to six values from the first line of coeffGa.csv. coeffGrObjFun does the same for
	 * coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {

		//The template initializes the root path
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "MORM_XP1");
		int i=0;
		// Variables are loaded and experimentSetup runs before anything else, because the later
		// steps read the inherited static fields it sets, such as root_path_directory.
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// With false, the GA parameters are only read and param.csv is not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//next step is to compute the number of experience and next create an experience file
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run result file name is the global result name with its prefix swapped. For
		// example, Global_Result_X becomes Result_X.
		result_file =  global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);

		// Each run is numbered 0 to 4. The number becomes part of the datacenter name and the
		// per-run CSV name.
		for(i=0; i<5; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			// Exceptions are caught at the end of this method, so a failing run prints a trace and
			// the loop in main goes on to the next run.
			System.out.println(i);
			int num_user = 1; // Number of broker
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim package. It should be called
			// before creating any entities.
			CloudSim.init(num_user, calendar, trace_flag);

			// Datacenters are the resource providers in CloudSim. We need at
			// list one of them to run a CloudSim simulation
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Must run before createDatacenter, because the datacenter receives vmProfile while it
			// is being configured.
			createVmProfile();
			// The network topology is built only on the first run and is reused by later runs.
			if(i==0) createNetworkTopology();
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			addingFutureCloudlets(clBroker,broker,datacenter);

			// Here the simulation runs
			CloudSim.startSimulation();		
			CloudSim.stopSimulation();

			// Stats are written only after stopSimulation, once the run has finished.
			writeDatacenterStats(datacenter);

		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {

		// The profile directory comes from the inherited root_path_directory. The two parameters
		// are used only in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0;
		try {
			for(String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// A file with more than 25 lines overflows this array. The
				// ArrayIndexOutOfBoundsException is not caught here.
				Double[] energyValues = new Double[25];

				// second column of each line holds the value
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					// Each line needs a comma, or indexing [1] throws.
					String varValues = sCurrentLine.split(",")[1] ;
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name
					+"\nPlaced normally in: "+ new_root_path_directory +"\nIs not found");
			e.printStackTrace();
			// A missing profile file stops the program, because main does not catch
			// RuntimeException.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}


	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0;
		try {
			for(String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Price files may hold at most six lines.
				Double[] priceValues = new Double[6];

				// second column of each line holds the value
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					String varValues = sCurrentLine.split(",")[1] ;
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name
					+"\nPlaced normally in: "+ new_root_path_directory +"\nIs not found");
			e.printStackTrace();
			// A missing price file is rethrown and stops main, just as a missing energy file does.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}


	}
	
	public static void createVmProfile() {
		for(Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the result in 0..4 even when the region is negative. For example,
			// region 7 gives profile 2 and region -1 gives profile 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// File sizes cycle through min, midpoint and max. With min 10 and max 101 the midpoint is
		// round(55.5) = 56, so files 0, 1 and 2 get 10, 56 and 101.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		org.cloudbus.cloudsim.File file;
		for(int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try {
				// Names are "rel" plus a letter and a digit, e.g. i=27 gives "relB1". The digit is
				// i/26, so the 261st file is relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%Lettres.length())+Math.floorDiv(i, Lettres.length()), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, so the list always has
				// NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);

		}
		return fileList;
	}



	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		// The run argument becomes part of the datacenter name and the per-run CSV name. For
		// example, name S with run 2 gives S2 and result_file_2.csv.
		List<Host> hostList = new ArrayList<Host>();

		//hardware of each datacenter -> multiple VMs per host

		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Each host holds VM_PER_HOST VMs, so its bandwidth is the bandwidth of one VM times that
		// count.
		int bw = VM_BW*VM_PER_HOST;

		// VM_COUNT is divided as a double before Math.ceil, so a remainder still adds a host.
		// For example 10 VMs at 4 per host give 3 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();

			// Each host gets one PE per VM slot, each at VM_MIPS, so the VMs on a host share no
			// processing element.
			for (int j = 0; j < VM_PER_HOST; j++) peList.add(new Pe(j, new PeProvisionerSimple(mips)));

			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),	storage,
					peList, new VmSchedulerTimeShared(peList)));
		}

		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;   
		double costPerStorage = 0.001;  
		double costPerBw = 0.0;

		// The Random is unseeded, so failure probabilities differ between runs and between
		// executions.
		Random rng = new Random();
		float[] probabilityFailure = new float[vmlist.size()];
		for(int i=0; i<probabilityFailure.length;i++) {
			// Gives each VM, in vmlist order, a failure probability in [0, 0.15).
			probabilityFailure[i] = (float)(rng.nextFloat()*0.15);
		}

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost,
				costPerMem, costPerStorage, costPerBw);

		DatacenterEOMORM datacenter = null;

		try {
			datacenter = new DatacenterEOMORM((name+run),characteristics, new VmAllocationPolicySimple(hostList),
					0.0, VM_PER_HOST, true, (result_file+"_"+run+".csv"));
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
			datacenter.setFailureProb(probabilityFailure);
			// Replication runs last, after the VMs, profiles and failure probabilities have been
			// given to the datacenter.
			datacenter.dataReplicationMORM(vmlist,filelist); 


		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
		FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		// Only the first line is read; an empty file leaves globalParam as it is. More than two
		// values overflow globalParam.
		String paramValueLine = original_buffered_reader.readLine();
		// A null first line becomes an empty array, so an empty file leaves globalParam unchanged.
		String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
		original_buffered_reader.close();
		
			for(int i=0; i<paramValue.length;i++) {
				
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+"\nPlaced normally in: "+ root_path_directory + "input/"
					+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ GaParamFile+"\nPlaced in: "+ root_path_directory + "input/");
			e.printStackTrace();
		}
		// Rewrites param.csv with the first value lowered by 0.05 and the second raised by 0.05.
		// For example, 0.5,0.3 becomes about 0.45,0.35. The write uses whatever globalParam holds,
		// even if the read failed.
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// Tracks which file is being read, so the catch blocks report the right path.
		String currentFile = coeffGaFile;
		try {
		FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		// The file needs at least one line. An empty file makes readLine return null, and split
		// then throws NullPointerException, which is not caught here or in main.
		String[] paramValue = original_buffered_reader.readLine().split(",");
		original_buffered_reader.close();
		
			for(int i=0; i<paramValue.length;i++) {
				
				// More than six comma-separated values overflow coeffGaObjFun.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// This file is read only if the first one opened; a FileNotFoundException here is
			// reported under its own name.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
				for(int i=0; i<paramValue.length;i++) {
					
					// Values from coeffGr.csv fill coeffGrObjFun the same way, with at most six of
					// them.
					coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
					
				}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+"\nPlaced normally in: "+ root_path_directory + "input/"
					+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ currentFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
}
