/*
 * Runs one experiment as 25 consecutive CloudSim simulations that all share static input loaded
 * once in main. main reads the experiment variables, five energy profiles and five price profiles,
 * the GA parameters and two coefficient vectors into static fields, and derives the result file
 * names. Each call to simulation then re-initialises CloudSim, maps every VM to a profile through
 * its region, and builds a datacenter from those fields. It runs the simulation and writes that
 * run's statistics. The network topology is created only in run 0, and later runs skip it.
 */
package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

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

public class SA_NRAC_E2ARS_Prop025_XP2 extends Experience1_Factory {
	public SA_NRAC_E2ARS_Prop025_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	/**
	 * Array position is the profile id, so the first file becomes profile 0 in ENERGY_PROFILS.
	 */
	public static String[] energy_profils_files = {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};
	/**
	 * Its length (5) is also the modulus createVmProfile uses to pick a profile from a VM region.
	 */
	public static String[] price_profils_files = {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};
	/**
	 * Maps VM id to profile id, and the same map is sent to the datacenter as both the energy and
	 * the price assignment.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile id to per-line values from the power_profils files, 25 slots per profile.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Profile id to per-line values from the price_profils files, 6 slots per profile.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of the GA parameter file and handed to each datacenter through
	 * setTempParamModif.
	 */
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients read from the first line of the coeffGa file; fields beyond six would
	 * overflow the array.
	 */
	public static double[] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {

		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "E2ARS8N");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// With false, the parameter file is only read and never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Per-run names come from this base, e.g. ".../Global_Result_X" becomes ".../Result_X",
		// then createDatacenter appends "_3.csv" for run 3.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		updateVersionResultFile(result_file, valuesVariable);

		// The run index names the datacenter and its result file, so each run writes its own CSV.
		for(i=0;i<25;i++) {
			simulation(i);
		}

	}

	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// Third step: Set up the cloudlet file broker
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// Rebuilt every run from the current vmlist, so the map is filled before
			// createDatacenter sends it.
			createVmProfile();
			if(i==0) {
				createNetworkTopology();
			}

			DatacenterEO datacenter= createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fourth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation and write the results
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);


		} catch (Exception e) {
			// Any failure, including the RuntimeException rethrown by createDatacenter, ends only
			// this run, and main's loop moves on to the next index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {

	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path comes from the static root_path_directory; the two parameters appear only in
		// the error messages.
		original_profils_path_file=root_path_directory+"input/"+"power_profils/";
		int profilId = 0;
		try {

			for(String file : energy_profils_files) {
				int i = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each line's second comma field fills the next slot, so a file with fewer than 25
				// lines leaves null slots, and a 26th line indexes past the array and throws.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues=sCurrentLine.split(",")[1];
					energyValues[i]=Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name+ "\nPlaced normally in: "+new_root_path_directory +"\nIs not found" );
			e.printStackTrace();
			// A missing profile file aborts loading, while other I/O errors are only printed and
			// leave the map holding the profiles read so far.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name+ "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}


	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file=root_path_directory+"input/"+"price_profils/";
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				int i = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Same layout as the energy profiles but with six slots, so a seventh line throws
				// an out-of-bounds error.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues=sCurrentLine.split(",")[1];
					priceValues[i]=Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name+ "\nPlaced normally in: "+new_root_path_directory +"\nIs not found" );
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name+ "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}

	}

	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the id in 0..4 even for negative regions: region 7 gives 2 and region
			// -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList= new ArrayList<org.cloudbus.cloudsim.File>();

		// Sizes cycle through minimum, midpoint and maximum, so file 0 gets the minimum, file 1
		// the midpoint, file 2 the maximum and file 3 the minimum again.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round(((FILE_SIZE_MAX+FILE_SIZE_MIN)/2)), FILE_SIZE_MAX};

		for (int i = 0; i<NB_FILE;i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}

			// A file whose construction failed is still added as null, so list position i stays
			// aligned with the name from createFilename(i).
			fileList.add(file);
		}



		return fileList;
	}

	// Datacenter
	public static DatacenterEO createDatacenter(String name, int run){

		// 1. Create the list of hosts.
		List<Host> hostList = new ArrayList<Host>();

		// 2. Each PE gets the MIPS of one VM hosted on the machine.
		int mips = VM_MIPS;

		// 3. Create Hosts with their id and list of PEs and add them to the list of machines
		int hostId=0;
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		// Host bandwidth is sized so every VM the host can hold gets VM_BW.
		int bw = VM_BW*VM_PER_HOST;

		// Enough hosts to hold all VMs, rounding up: 10 VMs at 4 per host give ceil(2.5) = 3
		// hosts.
		for(int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
			List<Pe> peList = new ArrayList<Pe>();
			// One PE per VM slot, each rated at a single VM's MIPS.
			for(int j=0;j<VM_PER_HOST;j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}
			hostList.add(
					new Host(
							hostId,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							)
					);
			hostId++;
		}

		// 4. Create a DatacenterCharacteristics object that stores the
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
		// 5. Finally, create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run index is appended both to the datacenter name and to the result file, e.g.
			// result_file + "_0.csv" for the first run.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// vmProfile is sent here and again below as the price assignment, so a VM's energy and
			// price profiles always share one id.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float)0.25);

			// Runs last, after the VMs, profiles and parameters have been set on the datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			// Construction or configuration failures are rethrown, so the caller skips the run.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read, and each comma field fills globalParam in order.
			// globalParam holds two slots, so a third field overflows it; an empty file leaves it as
			// it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue=paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile+ "\nPlaced normally in: "+root_path_directory+"input/" +"\nIs not found" );
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ GaParamFile+ "\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

		// Rewriting shifts 0.05 from the first value to the second, e.g. "0.5,0.5" becomes
		// "0.45,0.55", overwriting the file instead of appending.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// Tracks which file is being read so the error message names the right one.
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Unlike getGaParam, an empty file gives a null line here, and the resulting
			// NullPointerException is not caught by this method or by main.
			String[] paramValue=original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}

			// Reached only if the GA file was read, so a missing GA file leaves both coefficient
			// arrays unread.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue=original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile+ "\nPlaced normally in: "+root_path_directory+"input/" +"\nIs not found" );
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ currentFile+ "\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}
