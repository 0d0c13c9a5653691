/*
 * Runs a CloudSim experiment 25 times in one process. main fills static fields with the variable
 * values, five energy and five price profiles, two GA parameters and two sets of six coefficients,
 * sets up the result file, then calls simulation for runs 0 to 24. Each run starts CloudSim again,
 * creates the brokers, maps each VM to a profile index, builds a DatacenterEOSpea2FFNoBN loaded
 * with profiles, costs and parameters, runs the simulation and writes the datacenter stats. The
 * profile maps and parameter arrays are read once and shared by all runs, while vmProfile is
 * filled again at the start of each run.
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

public class SA_NRAC_E2ARS_Prop0125_XP2 extends Experience1_Factory{
	
	public SA_NRAC_E2ARS_Prop0125_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Iteration order sets the energy profile ids: index 0 is key 0, up to key 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	/**
	 * Its length of 5 is also the modulus that turns a VM region into a profile id in
	 * createVmProfile.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile id from 0 to 4; the same map is sent to the datacenter as both the
	 * energy and the price profile choice.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<>();
	/**
	 * Profile id to the values read from the second column of each line of a power profile file.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv; coeffGrObjFun is filled the same way from
	 * coeffGr.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	
	public static void main(String[] args) {
				
		// Built first, before any of the static path, file or strategy name fields below are read.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/","Var_XP_2","E2ARS4N");
		
		int i = 0;

		// Get Variables from the original file
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// Set the Variables 
		experimentSetup(valuesVariable);
		// get the Energy profil
		getEnergyProfils(root_path_directory, original_file_name);
		// get the price profil
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// With false the parameter file is only read; its contents are not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");

		// Initialization of Result File
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Run files share the global file's name with the prefix swapped, so ".../Global_Result_A"
		// becomes ".../Result_A".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		//Update of the parameter in Result File
		updateVersionResultFile(result_file, valuesVariable);
		
		// Run the simulation 25 times
		for (i = 0; i < 25; i++) {
			
			
			// Run the simulation
			simulation(i);
			
			
		}
	}
	
	public static void simulation(int i) {
		try {
			
			// Prints the run index, which also tags the broker, the datacenter name and the
			// per-run result file.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			
			// Initialize the CloudSim package. It should be called before
			// creating any entities.
			CloudSim.init(num_user, calendar, trace_flag);
			// Datacenters are the resource provider: creation of datacenter and
			// broker.
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			// The cloudlet broker comes from setupDistributions and is used later to add cloudlets
			// to the datacenter.
			CloudletFileBrokerEO clBroker  = setupDistributions(broker);
			// Must come before createDatacenter, which sends vmProfile to the datacenter.
			createVmProfile();
			// The network topology is created only at run 0 and not again for runs 1 to 24.
			if (i == 0) { createNetworkTopology(); }
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			// Cloudlets are queued before startSimulation so they are part of this run.
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			// Stats are written only after the simulation has stopped, so they cover the whole
			// run.
			writeDatacenterStats(datacenter);
			
			
		} catch (Exception e) {
			// Any failure in a run, including the RuntimeException from createDatacenter, is
			// printed here and main goes on with the next run index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory,	String new_original_file_name) {
		// The path comes from the static root_path_directory; the two parameters only appear in
		// the error messages.
		original_profils_path_file = root_path_directory +"input/power_profils/";
		int profilId = 0;
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file +file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// One slot per line of the file, filled from index 0 in line order.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) { 
					// Takes the second comma-separated field, so a line "3,12.5" stores 12.5.
					String varValues = sCurrentLine.split(",")[1]; 
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Keys come from the iteration order of energy_profils_files, so id 0 is
				// power_profil_1.csv. If one file is missing, the run stops.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}  catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +"\n"
							  +"Placed normally in: " + new_root_path_directory +"\n"
							  +"Is not found");
			e.printStackTrace();
			// A missing file is rethrown unchecked; main does not catch it, so the program ends
			// before any run.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +"\n"
							  +"Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory,	String new_original_file_name) {
		original_profils_path_file = root_path_directory +"input/price_profils/";
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file +file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Six slots per price profile, filled in line order from the second column.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) { 
					String varValues = sCurrentLine.split(",")[1]; 
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Keys 0 to 4 follow the order of price_profils_files.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}  catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +"\n"
							  +"Placed normally in: " + new_root_path_directory +"\n"
							  +"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +"\n"
							  +"Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	// Each VM gets the profile matching its region
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the id between 0 and 4 even for negative regions: region 7 gives 2
			// and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			// Ids seen in an earlier run are overwritten with the region-based id of this run.
			vmProfile.put(vmId, chosenProfile);
		}
		
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() { 
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		// Sizes cycle through min, midpoint and max. With min 100 and max 301, (100+301)/2 is
		// 200.5, rounded to 201, so the files get 100, 201, 301, 100 and so on.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			// floorMod over three sizes makes file i take size index i mod 3.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);

			} catch (ParameterException e) {
				// A file that cannot be built is added as null, so the list still has NB_FILE
				// entries and index i still matches file i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();

		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth covers every VM slot on it; VM_BW 1000 with VM_PER_HOST 4 gives 4000.
		int bw = VM_BW * VM_PER_HOST;

		// VM_COUNT is divided as a double, so Math.ceil rounds any remainder up.
		// With VM_COUNT 10 and VM_PER_HOST 4 this gives 3 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			// One Pe per VM slot, each with VM_MIPS, so a host has as many Pes as VMs it can hold.
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			// Host ids run from 0 in creation order.
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0; // the cost of using processing in this datacenter
		double costPerMem = 0.05; // the cost of using memory in this datacenter
		double costPerStorage = 0.001;// the cost of using storage in this
										// datacenter
		double costPerBw = 0.0; // the cost of using bw in this datacenter

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);
		DatacenterEOSpea2FFNoBN datacenter = null;

		try {
			// The name gets the run index appended, so name S at run 3 is "S3" and writes to
			// result_file + "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN(
					(name + run), characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, (result_file + "_" + run + ".csv"));
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// VMs, profiles and the shared vmProfile map are sent before the file replication
			// call.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.125f);
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// The file is read from the input folder under root_path_directory.
		String GaParamFile = root_path_directory +"input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// A null first line, as in an empty file, gives an empty array so no value is parsed.
			String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(","); 
			// Only the first line is read. A line with more than two values overflows globalParam,
			// and an empty file leaves globalParam as it is.
			for(int i = 0; i < paramValue.length; i++) { globalParam[i] = Double.parseDouble(paramValue[i]); }
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +"\n"
							  +"Placed normally in: " + root_path_directory + "input/" +"\n"
							  +"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +"\n"
							  +"Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		// The file is rewritten only after the current values are read, so a later call reads the
		// shifted pair.
		if(modify) {
			try {
				// Opening with append false replaces the file, so it holds just the new line; with
				// 0.5,0.5 loaded the file becomes 0.45,0.55 while globalParam keeps 0.5,0.5.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory +"input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory +"input/" + tempCoeffGrFile;
		// Tracks which of the two files is being read so the messages name the one that failed.
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Only the first line of each file is used, one coefficient per comma-separated value.
			String[] paramValue = sCurrentLine.split(","); 
			for(int i = 0; i < paramValue.length; i++) { coeffGaObjFun[i] = Double.parseDouble(paramValue[i]); }
			// Switched before the second file is opened; if the GA file fails, the GR coefficients
			// are not read.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = sCurrentLine.split(","); 
			for(int i = 0; i < paramValue.length; i++) { coeffGrObjFun[i] = Double.parseDouble(paramValue[i]); }
		} catch (FileNotFoundException e) {
			// Error messages report the file that failed.
			System.out.println("Original Variable File: " + currentFile +"\n"
							  +"Placed normally in: " + root_path_directory + "input/"  +"\n"
							  +"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +"\n"
							  +"Placed in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
	}
}
