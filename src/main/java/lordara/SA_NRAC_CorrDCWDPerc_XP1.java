package lordara;

import ValtaTro.DatacenterCorrDCWDPerc;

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

public class SA_NRAC_CorrDCWDPerc_XP1 extends Experience1_Factory{

	public SA_NRAC_CorrDCWDPerc_XP1(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	////////////////////////// STATIC METHODS ///////////////////////
	
	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		
		// The template is built only for its side effects on the shared static fields read below.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "CorrDcWDPerc_XP1");
			
		int i = 0;
		String[] valuesVariable = SA_NRAC_CorrDCWDPerc_XP1.getOriginalVariables(root_path_directory, original_file_name);
		SA_NRAC_CorrDCWDPerc_XP1.experimentSetup(valuesVariable);
		
		SA_NRAC_CorrDCWDPerc_XP1.getEnergyProfils(root_path_directory, original_file_name);
		SA_NRAC_CorrDCWDPerc_XP1.getPriceProfils(root_path_directory, original_file_name);
		
		try {
			SA_NRAC_CorrDCWDPerc_XP1.getGaParam(false);
			SA_NRAC_CorrDCWDPerc_XP1.getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		// Five independent runs; each run's index goes into the broker and datacenter names and
		// into the result file suffix.
		for (i=0 ; i< 5 ; i++){
			simulation(i);
		}
	}

	/**
	 * Any exception in a run is printed and swallowed, so the remaining runs still execute.
	 */
	public static void simulation(int i) {	
		
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// a) Initialize a CloudSim environment
			CloudSim.init(num_user, calendar, trace_flag);

			// b) Define and link with a CloudSim Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			// c) Read Workload and link with the Broker
			// -> done by an IxleRa defined Entity called
			// CloudletFileBroker

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// d) create VmProfile and send it to the Datacenter to manage energy
			// profiles
			createVmProfile();
			
			// create Network Topology for one time
			if(i == 0)
				createNetworkTopology();
			
			// e) create Datacenter defined by its entities
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			// Third step: Adding future Cloudlets relative to the Broker and the
			// Datacenter
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fourth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation
			CloudSim.stopSimulation();

			// get Output Statistics
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter= null;
			// Drops references to this run's entities before the next CloudSim.init.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Sets the shared static path; getPriceProfils overwrites it, so each reader must set it
		// before its loop.
		SA_NRAC_CorrDCWDPerc_XP1.original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {	
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader (new File (profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only 25 values fit; a profile file with more lines throws
				// ArrayIndexOutOfBoundsException, which neither catch clause handles. With fewer
				// lines the remaining entries stay null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Parse the original variables
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, matching
				// the indices produced by createVmProfile.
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
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		SA_NRAC_CorrDCWDPerc_XP1.original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {	
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader (new File (profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only 6 values fit; extra lines throw as for energy profiles, and missing ones
				// stay null.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Parse the original variables
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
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


	public static void createVmProfile() {
		int chosenProfile;
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// The profile index is the VM's region wrapped into [0, price_profils_files.length),
			// so with 5 profiles region 7 maps to 2 and region -1 maps to 4; floorMod keeps
			// negative regions non-negative. The same index is used for both the energy and the
			// price profile.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
		
	}
	
	/////////////////////////// CLOUDLEATS AND CO //////////////////////////////
	// ENERGY OPTIM MODIFICATION //
	/**
	 * Creates the File list.
	 * 
	 * @return the File list.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// File size sorted in increasing order: SIZE_MIN, SIZE_MED, SIZE_MAX
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle MIN, MED, MAX by file index, e.g. file 4 gets sizeFileList[1], the
			// medium size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				// Names are "rel" plus a letter for i%26 and the number i/26, so file 0 is relA0,
				// file 27 is relB1 and file 260 is relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, so the list keeps one slot
				// per index.
				file = null;
				e.printStackTrace();
			}

			fileList.add(file);
		}

		return fileList;
	}

	//////////////////////////////// DATACENTER /////////////////////////////

	// ENERGY OPTIM MODIFICATION //
	/**
	 * Creates the datacenter.
	 * 
	 * @param name the name
	 * @param run the run index
	 * 
	 * @return the datacenter
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more
		// Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		// create a list to store these PEs before creating
		// a Machine.
		int mips = VM_MIPS;
		int ram = SA_NRAC_CorrDCWDPerc_XP1.HOST_RAM;//in MB
		long storage = SA_NRAC_CorrDCWDPerc_XP1.HOST_HDD; //in MB
		int bw = VM_BW*VM_PER_HOST; //in Mbits/s
		
		// One host per VM_PER_HOST VMs, rounded up: 10 VMs at 4 per host gives 3 hosts.
		for(int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
			// Here is the set of PEs.
			List<Pe> peList = new ArrayList<Pe>();
			// Create PEs and add these into the list.
			for(int j = 0; j < VM_PER_HOST; j ++){
				// Each PE gets VM_MIPS MIPS, and a host has VM_PER_HOST such PEs.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i,
					new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList))); // This is our machine
		}

		// 3. Create Datacenter Characteristics (DatacenterSLO)
		String arch = "x86"; 		// system architecture
		String os = "Linux"; 		// operating system
		String vmm = "Xen"; 		// handles how resources are shared between hypervisor
		double time_zone = 10.0; 	// time zone this resource located
		double cost = 3.0; 			// the cost of using processing in this resource
		double costPerMem = 0.05; 	// the cost of using memory in this resource
		double costPerStorage = 0.001; 	// the cost of using storage in this resource
		double costPerBw = 0.0; 			// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, 
				cost, costPerMem, costPerStorage, costPerBw);

		// 4. Finally, we need to create a PowerDatacenter object.
		// Conceptually over the Cloudsim PowerDatacenter, which inherits the
		// Datacenter and add the possibility to manage power
		DatacenterCorrDCWDPerc datacenter = null;
		try {
			// The name gets the run index, and results go to result_file_<run>.csv, one file per
			// run.
			datacenter = new DatacenterCorrDCWDPerc(name+run,
					characteristics,
					new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// VMs are sent first, then energy and price profiles, then the VM-to-profile map; both
			// profile kinds use the same vmProfile map.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float)0.5);
			// Replication uses the shared vmlist and filelist set up before this call.
			datacenter.dataReplicationHS(vmlist, filelist);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
					
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader (new File (GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i =0; i < paramValue.length ; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// When modify is set, the first parameter is lowered by 0.05 and the second raised
				// by 0.05, e.g. 0.5,0.5 becomes 0.45,0.55. This overwrites the file with the
				// values read just before.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader (new File (coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file supplies one line of at most 6 values; shorter lines leave the
			// rest at 0.
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0; i < paramValue.length ; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader (new File (coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i =0; i < paramValue.length ; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			// Either coefficient file can fail here, and the message names the file that failed.
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}
