/*
 * Runs a CloudSim experiment 25 times over VMs arranged in regions and datacenters, then records
 * energy, transfer, cost and SLA figures for each run. main reads 34 settings from an input CSV
 * into static fields, creates a new numbered output folder, and logs the settings to a version
 * file. Each run then rebuilds the brokers, files, VMs and cloudlets from those fields. It builds
 * one datacenter whose hosts fit the VMs and appends a row of that datacenter's totals to a shared
 * global CSV. Static fields carry all state between methods, so createFile and createVms must run
 * before createNetworkTopology and createDatacenter, which read vmlist and filelist.
 */
package experiences.standalone.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterMORMHierarchyEC;
import dorraLix.hierarchy.VmAllocationPolicySimpleHierarchyEC;
import dorraLix.hierarchy.VmForHierarchyEC;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.UtilizationModel;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class SA_HXP1_MORM {

	// the variables needed for the file creation
	private static int NB_FILE;
	/**
	 * FILE_SIZE_MIN and FILE_SIZE_MAX bound the random sizes in createFile to [MIN, MAX-1]. MAX
	 * must exceed MIN, since Random.nextInt rejects a bound of zero or less.
	 */
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	// Variable used for the cloudlet generation 
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	/**
	 * LAST_CLOUDLET_SEND is both the upper end of the send-time range given to CloudletBroker and
	 * the number of extra cloudlets built beyond NB_CLOUDLET.
	 */
	private static int LAST_CLOUDLET_SEND;
	
	// The number of VM per machine 
	private static int VM_PER_HOST;
	// The number of VM per data-center
	private static int VM_PER_DC;
	// The number of data-centers per region
	private static int DC_PER_REGION;
	// The number of regions per cloud
	private static int REGION_PER_CLOUD;
	
	// VM and host characteristics
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * VM_COUNT is not read from the input. main derives it as the number of worker VMs, leaving
	 * out the REGION_PER_CLOUD+1 broker-level VMs.
	 */
	private static int VM_COUNT;
	private static int HOST_RAM;
	private static int HOST_HDD;
	
	// Variable for bandWidth
	private static double PER_INTER_REG_BW;
	/**
	 * The bandwidth and delay values feed createNetworkTopology, one pair per tier. The SLO, cost
	 * and revenue values go to the datacenter setters in createDatacenter.
	 */
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Derived in main as REVENUE_PER_CLOUDLET times NB_CLOUDLET, e.g. 0.5 * 1000 = 500.0, and
	 * handed to every run's datacenter.
	 */
	private static double REVENUE;
	
	// Lists of the resources
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
		
	// Input and output paths, and strategy name
	private static String root_path_directory = System.getProperty("user.dir") + "/experience/";
	/**
	 * Its text from index 4 on is used in output names, so "Var_XP_1" gives "XP_1". The name
	 * therefore needs at least four characters for substring(4).
	 */
	private static String original_file_name = "Var_XP_1";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "Hierachy_MORM";
	
	
	// Variables of the DataBroker
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
	
	// Configuration of the DataBroker VM at the leadder level
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 16*2048;
	private static int CENTRAL_DB_VM_RAM = 8*65536;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	// Configuration of the leadder level VM that manage the lower levels
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = (16*2048)/4;
	private static int DATACENTER_DB_VM_RAM = (8*65536)/4;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	public static void main(String[] args) {
		// i walks the value array in the order of the input rows, so the CSV rows must follow this
		// order, including EXEC_COST before the three bandwidth costs.
		int i = 0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name); 
		NB_FILE = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);
		i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);
		i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);
		i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
		i++;
		
		
		// Both derived values need the parsed fields, so they come after parsing. Example:
		// VM_PER_DC 10, DC_PER_REGION 3 and REGION_PER_CLOUD 2 give VM_COUNT 60.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		// initGlobalResultFile creates the strategy output folder, so it must run before
		// updateVersionResultFile writes version_XP.csv there.
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Only the file name matches, because the folder is named "Resultat_...". So
		// ".../Resultat_Hierachy_MORM_XP_1_N1/Global_Result_Hierachy_MORM_XP_1_N1" becomes
		// ".../Result_Hierachy_MORM_XP_1_N1", the prefix for the per-run files.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// Each of the 25 runs appends one row to the global CSV and hands its datacenter its own
		// Result_..._<run>.csv path.
		for (i=0;i<25;i++) {
			simulation(i);
		}
	
	}
	
	/**
	 * Any exception in a run, including the RuntimeException thrown by createDatacenter, is
	 * printed here, and the loop in main goes on with the next run.
	 */
	private static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBroker broker = createBroker("Final_Broker");
			
			// Cloudlets go through this second broker, which receives LAST_CLOUDLET_SEND and a
			// "UniformDistr" range from 0 to that value. VMs go through the DatacenterBroker.
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			
			// Order matters here: the lists land in static fields that createNetworkTopology and
			// createDatacenter read, and cloudlets pick their files from filelist. New random
			// files, sizes and cloudlets are drawn in every run.
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);
			
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);

			// Links are added only in the first run. createVms numbers the VMs in the same order
			// every run, so the ids in those links match the VMs of later runs.
			if (i==0) {
				createNetworkTopology();
			}	

			// Sixth step: Starts the simulation
			DatacenterEC datacenter = createDatacenter("DC_", i);
			
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			// Read after the simulation stops, so the totals cover the whole run.
			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	private static double getRevenue() {
		return (REVENUE_PER_CLOUDLET * NB_CLOUDLET);
	}
	/**
	 * Counts worker VMs only. The broker-level VMs built first by createVms number
	 * REGION_PER_CLOUD + 1 on top of this.
	 */
	private static int getVmCount() {
		return (VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD);
	}
	
	/**
	 * Keeps the second comma-separated column of each line, so a row such as "NB_FILE,100" yields
	 * "100". The path comes from the static root_path_directory and original_file_name; the two
	 * parameters appear only in the error messages.
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
    	original_variable_path_file = root_path_directory + "input/" +  original_file_name + ".csv";
    	System.out.println(original_variable_path_file);
    	int i=0;
		// Sized for exactly the 34 settings main parses. Entries that are not read stay null.
		String[] varValues = new String[34];
         try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
        	 BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
         	 String sCurrentLine;
             while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    varValues[i] = sCurrentLine.split(",")[1];
                    i++;
         	}
             return varValues;
         } catch (FileNotFoundException e) {
        	 System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
        	 e.printStackTrace();
         } catch (IOException e) {
        	 System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
        	 e.printStackTrace();
         }
		return varValues;
    }
	
	/**
	 * Picks a result folder that does not exist yet, writes the global CSV header there, and
	 * returns the file path without ".csv". The index starts at 1 for a new strategy folder;
	 * otherwise it starts at the number of entries already in the folder, result folders and
	 * version_XP.csv alike. The while loop then raises it until the name is free. E.g. a folder
	 * holding version_XP.csv and ..._N1 gives 2, so ..._N2 is used if it is absent.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name){
		FileWriter file;
		result_path_directory = root_path_directory + "output/" +  drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		String result;
		int index_result;
		if(!ResultPath.exists()){
			ResultPath.mkdirs();
			index_result = 1;
		}else 
			index_result = ResultPath.list().length;
		
		// For strategy "Hierachy_MORM" and input "Var_XP_1" this is
		// "Resultat_Hierachy_MORM_XP_1_N1/".
		String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		String resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		while(ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		result = resultDir +"Global_Result_" + drStrategy + "_" +  new_original_file_name.substring(4) + "_N" + index_result;
		
		try {
			file = new FileWriter(result + ".csv");
			// This column order must match the row that writeDatacenterStats builds.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer," 
					+ "IntraRegionTransfer,IntraDCTransfer,InterRegionCost," 
					+ "IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Appends one row to the strategy's version_XP.csv, linking a result file name to the 34 raw
	 * input values, and writes the header first when the file is new. The row begins with the last
	 * path segment, e.g. "Result_Hierachy_MORM_XP_1_N1". The header columns follow the order in
	 * which main parses the values.
	 */
	private static void updateVersionResultFile(String result_filepath, String[]valuesVariable) {
		FileWriter file;
		String[] path_level = result_filepath.split("/");
		String filename = (path_level[path_level.length-1]);
		String varValues = filename + ",";
		String versionFile = root_path_directory + "output/" +  strategyName + "/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		if(!versionResultFile.exists()){
			try {
				file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,"
						+ "VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,"
						+ "HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,"
						+ "PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,"
						+ "PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,"
						+ "PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Values are joined with commas, with a newline after the last one. An empty array would
		// leave only the file name and its comma, with no newline.
		for (int i=0;i<valuesVariable.length;i++) {
			if (i == valuesVariable.length-1) {
				varValues += valuesVariable[i] + "\n";
			}else		
				varValues += valuesVariable[i] +",";
		} 
        try {
			// true opens the file in append mode, so each execution adds a row and keeps the
			// earlier ones.
			file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @param run the index of the run
	 * 
	 * @return the datacenter
	 */
	private static DatacenterEC createDatacenter(String name, int run) {
		
		// 1. We need to create a list to store one or more Machines
		List<Host> hostList = new ArrayList<Host>();
		// Holds the same VM objects in a List<Vm>, because Java generics do not accept a
		// List<VmForHierarchyEC> where a List<Vm> is required.
		List<Vm> tempVmList = new ArrayList<Vm>();
		for (VmForHierarchyEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}
		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		// create a list to store these PEs before creating
		// a Machine.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized for VM_PER_HOST VMs, e.g. VM_BW 1000 with 8 VMs per host gives
		// 8000.
		int bw = VM_BW * VM_PER_HOST;
		
		// Creation of the host for the DataBroker
		List<Pe> peDB = new ArrayList<Pe>();

		// 3. Create PEs and add these into a list.
		for(int i=0;i<32;i++) {
			// Host 0 carries the broker-level VMs and gets 32 PEs of HOST_DB_MIPS each.
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		
		hostList.add(
			new Host(
				0,
				new RamProvisionerSimple(HOST_DB_RAM),
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,
				peDB,
				new VmSchedulerTimeShared(peDB))
		);
		
		// Worker hosts get ids 1 to ceil(VM_COUNT / VM_PER_HOST), enough to hold every worker VM
		// at VM_PER_HOST per host. E.g. 60 VMs at 8 per host gives ceil(7.5) = 8 hosts, ids 1..8.
		// The cast to double matters: integer division would give 7 and leave four VMs without
		// room.
		for (int i=1;i<(int)Math.ceil((double) VM_COUNT / VM_PER_HOST)+1;i++) {
			// 4. Create Host with its id and list of PEs and add them to the list
			// of machines
			List<Pe> peList = new ArrayList<Pe>();
		
			// 3. Create PEs and add these into the list.
			for(int j=0;j<VM_PER_HOST;j++) {
				// One PE of VM_MIPS per VM slot, numbered from 0 within each host.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			
			hostList.add(
				new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList))
			);
		}

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;      // time zone this resource located
		double cost = 3.0;                    // the cost of using processing in this resource
		double costPerMem = 0.05;              // the cost of using memory in this resource
		double costPerStorage = 0.001;           // the cost of using storage in this resource
		double costPerBw = 0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 5. Finally, we need to create the datacenter object.
		Random rng = new Random();
		// One failure probability per entry of vmlist, broker-level and worker VMs alike, drawn
		// uniformly in [0, 0.15).
		float [] probabilityFailure = new float[vmlist.size()];
		for(int i=0;i<probabilityFailure.length;i++) {
			probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
		}
		DatacenterMORMHierarchyEC datacenter = null;
		try {
			// The datacenter receives result_file plus "_<run>.csv" as its output path, e.g.
			// "..._N1_0.csv" for the first run.
			datacenter = new DatacenterMORMHierarchyEC(
				name+run,
				characteristics, 
				new VmAllocationPolicySimpleHierarchyEC(hostList), 
				0.0, 
				VM_PER_HOST,
				DC_PER_REGION, 
				VM_PER_DC, 
				true, 
				result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendDBId(vmlist);
			// REGION_PER_CLOUD+1 equals the number of broker-level VMs that createVms places at
			// the head of the list.
			datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
			datacenter.setFailureProb(probabilityFailure);
			
			// Runs after the costs, VMs and failure probabilities are set, using the same VM and
			// file lists this run created.
			datacenter.dataReplicationMORM(vmlist,filelist);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing ends this run: simulation's catch prints the error and main moves on to
			// the next run.
			throw new RuntimeException(e);
		}
		return datacenter;

	}

	private static DatacenterBroker createBroker(String name){

		DatacenterBroker broker = null;
		try {
			// If construction throws, the trace is printed and null is returned instead of a
			// broker.
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;
	}

	/**
	 * Creates the files.
	 *
	 * @return the list< file>
	 */
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		// Builds NB_FILE files with sizes in [FILE_SIZE_MIN, FILE_SIZE_MAX - 1]. E.g. min 100 and
		// max 200 give nextInt(100) in 0..99, so sizes 100..199.
		for(int i=0;i<NB_FILE;i++){
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file = null;
			try {
				// Names are "rel" + letter + number. For example, i = 27 gives "relB1". The number
				// is i / 26, so file 260 is "relA10".
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			fileList.add(file);
		}		
		return fileList;
	}
	/**
	 * Builds the VMs in a set order that decides their ids. First come REGION_PER_CLOUD + 1
	 * broker-level VMs with ids 0..REGION_PER_CLOUD, then VM_PER_DC workers for each datacenter of
	 * each region. Every VM gets a hierName that packs region, datacenter and node as reg*10000 +
	 * dc*1000 + node.
	 */
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {
		// Creates a container to store VMs. This list is passed to the broker
		// later
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();

		// 3. Create VMs with its parameters and add them into the list
		
		int id = 0;
		int mips;
		long size = VM_SIZE; // image size (MB)
		int ram = VM_RAM; // vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; 
		String vmm = "Xen"; // VMM name
		int diskSize;
		
		int hierName;
		
		// reg runs from 1 to REGION_PER_CLOUD+1: region 1 is the top level and regions 2 and up
		// hold workers. Broker VMs use datacenter digit 1 and node 1, e.g. 11001 and 21001. Worker
		// datacenters start at 2, so the two kinds of codes never coincide.
		for (int reg = 1;reg<REGION_PER_CLOUD+2;reg++) {
			hierName = (reg*10000)+1001; // DB
			if (reg == 1) {
				mips = CENTRAL_DB_VM_MIPS;
				diskSize = CENTRAL_DB_VM_DISK_SIZE;
				
				// for VmxExec:
				Storage stor = null;
				try {
					stor = new HarddriveStorage(diskSize);
				} catch (ParameterException e) {
					e.printStackTrace();
				}		
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id, 
						bokerId, 
						mips, 
						CENTRAL_DB_VM_PES_NB, 
						CENTRAL_DB_VM_RAM, 
						CENTRAL_DB_VM_BW, 
						CENTRAL_DB_VM_SIZE, 
						stor, 
						vmm, 
						hierName,
						new CloudletSchedulerTimeSharedNewEst());
				
				// Only the top-level VM gets every file at creation; lower-level VMs start with
				// none.
				for(File file : fileList) {
					vm.addFile(file);
				}			
				listofVm.add(vm);
			}else {
				mips = DATACENTER_DB_VM_MIPS;
				diskSize = DATACENTER_DB_VM_DISK_SIZE;
				
				// for VmxExec:
				Storage stor = null;
				try {
					stor = new HarddriveStorage(diskSize);
				} catch (ParameterException e) {
					e.printStackTrace();
				}		
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id, 
						bokerId, 
						mips, 
						DATACENTER_DB_VM_PES_NB, 
						DATACENTER_DB_VM_RAM, 
						DATACENTER_DB_VM_BW, 
						DATACENTER_DB_VM_SIZE, 
						stor, 
						vmm, 
						hierName,
						new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}			
			// id is shared with the worker loop below, so workers continue numbering right after
			// the broker-level VMs.
			id++;
		}
		
		// Regions and datacenters both start at 2, e.g. reg 2, dc 3, node 5 gives hierName 23005.
		// The packing keeps the fields apart while node stays below 1000 and dc below 10.
		for (int reg = 2; reg<REGION_PER_CLOUD+2;reg++) {
			for (int dc = 2; dc<DC_PER_REGION+2;dc++) {
				for (int node = 1; node<VM_PER_DC+1;node++) {
					mips = VM_MIPS;
					hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					diskSize = VM_DISK_SIZE;
					
					// for VmxExec:
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}		
					VmForHierarchyEC vm = new VmForHierarchyEC(
							id, 
							bokerId, 
							mips, 
							pesNumber, 
							ram, 
							bw, 
							size, 
							stor, 
							vmm, 
							hierName,
							new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
				
			}	
		}
		
		// Prints the total, VM_COUNT + REGION_PER_CLOUD + 1, e.g. 60 + 3 = 63.
		System.out.println(listofVm.size());
		return listofVm;
	}

	/**
	 * Creates the cloudlets.
	 *
	 * @param brokerId the broker id
	 * @param fileList the files the cloudlets may require
	 *
	 * @return the list< cloudlet>
	 */
	
	private static List<Cloudlet> createCloudlets(int brokerId, List <File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		Random rng = new Random();
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10; //bytes
		// Builds NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, each with a random length and one
		// random file.
		for (int i=0;i<NB_CLOUDLET+LAST_CLOUDLET_SEND;i++)
		{
			// Length falls in [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX - 1], so MAX must exceed
			// MIN for nextInt.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			// The chosen file's size becomes the cloudlet's input file size, and its name is
			// registered as a required file. NB_FILE must be positive for nextInt.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE)); 
			Cloudlet cloudlet = new Cloudlet(
        		i, length, pes_number, fileChosen.getSize(), outputSize, 
        		UM, UM, UM);
        	cloudlet.addRequiredFile(fileChosen.getName());
        	cloudlet.setUserId(brokerId);
        	// skip the DataBroker VMs, which come first in the VM list
        	cloudlet.setVmId(i%VM_COUNT + REGION_PER_CLOUD+1);
        	cloudletList.add(cloudlet);
		}
		return cloudletList;
	}	
	
	/**
	 * Adds a link for every ordered pair of VMs in vmlist, self-pairs included, so n VMs give n*n
	 * calls (63 VMs give 3969). Each link starts at the inter-region tier and narrows to
	 * intra-region when regions match. It narrows further to intra-datacenter when the sub-regions
	 * also match; sub-regions are compared only within one region.
	 */
	private static void createNetworkTopology() {
		VmForHierarchyEC srcVm;
		VmForHierarchyEC dstVm;
		int srcRegion, srcDc, dstRegion, dstDc;
		double bw;
		double delay;
		for(int i=0;i<vmlist.size();i++) {
			srcVm = vmlist.get(i);
			for(int j=0;j<vmlist.size();j++) {
				dstVm = vmlist.get(j);

				srcRegion = srcVm.getRegion();
				srcDc = srcVm.getSubRegion();
				dstRegion = dstVm.getRegion();
				dstDc = dstVm.getSubRegion();
				
				delay = PER_INTER_REG_DELAY;
				bw = PER_INTER_REG_BW;

				if(srcRegion == dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}
	
	/**
	 * Appends one row for a finished run to the global CSV, in the column order of the header that
	 * initGlobalResultFile writes.
	 */
	public static void writeDatacenterStats(DatacenterEC datacenter) {
		FileWriter file;
	    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// The explicit '.' separator stops locales that use a decimal comma from adding
			// commas, which would shift the CSV columns. The pattern prints up to four decimals
			// without grouping, so 1234.56789 becomes 1234.5679.
			DecimalFormat dft = new DecimalFormat("####.####", ds);
			String data = datacenter.getName()+ "," // DC
					  + dft.format(datacenter.getEnergyConsum()) + "," // EnergyTot
					  + dft.format(datacenter.getTotalCpuEnergy()) + "," // EnergyCPU
					  + dft.format(datacenter.getTotalRamEnergy()) + "," // EnergyRAM
					  + dft.format(datacenter.getTotalNicEnergy()) + "," // EnergyNIC
					  + dft.format(datacenter.getTotalHddEnergy()) + "," // EnergyHDD
					  + dft.format(datacenter.getReplicationEventCounter()) + "," // Number of replication process
					  + dft.format(datacenter.getNumberOfSLABreach()) + "," // Number of SLA breach
					  + dft.format(datacenter.getInterRegionTransfer()) + ","
					  + dft.format(datacenter.getIntraRegionTransfer()) + ","
					  + dft.format(datacenter.getIntraDatacenterTransfer()) + ","
					  + dft.format(datacenter.getInterRegionBwCostTotal()) + "," 
					  + dft.format(datacenter.getIntraRegionBwCostTotal()) + "," 
					  + dft.format(datacenter.getIntraDatacenterBwCostTotal()) + ","
					  + dft.format(datacenter.getBwCostTotal()) + ","
					  + dft.format(datacenter.getStorageCostTotal()) + ","
					  + dft.format(datacenter.getExecutionCostTotal()) + ","
					  + dft.format(datacenter.getPenaltyCostTotal()) + ","
					  + dft.format(datacenter.getRevenue()) + "\n";

			try {
				// Append mode adds this run's row after the header and the rows of earlier runs.
				file = new FileWriter(global_result_file + ".csv", true);
				file.append(data);
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
