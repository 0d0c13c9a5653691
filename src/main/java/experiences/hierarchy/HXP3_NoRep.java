/*
 * Runs a CloudSim experiment 25 times over a hierarchy of regions, datacenters and VMs, and writes
 * the statistics of each run to CSV files. main reads 34 parameters from a CSV under
 * experience/input and derives the ordinary VM count and the revenue. It then creates a fresh
 * numbered output directory holding a global result file, and appends the parameter row to a
 * version file. Each run rebuilds files, VMs, cloudlets and one datacenter from those static
 * parameters, adds network links on the first run only, runs CloudSim and appends one row of
 * statistics. The create methods share state through the static vmlist and filelist fields, so
 * createFile and createVms must run before createDatacenter and createNetworkTopology.
 */
package experiences.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterNoRepHierarchyEC;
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

public class HXP3_NoRep{
	/**
	 * Experiment parameters, set once in main from the input CSV in row order; the runs read them
	 * but never change them.
	 */
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	/**
	 * Derived in main as VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD, so it counts the ordinary
	 * VMs and not the DB VMs.
	 */
	private static int VM_COUNT;
	private static int HOST_RAM;
	private static int HOST_HDD;
	private static double PER_INTER_REG_BW;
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
	 * Derived in main as REVENUE_PER_CLOUDLET * NB_CLOUDLET.
	 */
	private static double REVENUE;	

	/**
	 * Rebuilt at the start of each run; createDatacenter and createNetworkTopology read vmlist
	 * from here instead of taking it as an argument.
	 */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;	

	//Directory
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_3";															//The same name of original csv file
	/**
	 * Set by getOriginalVariables to the root plus "input/" plus the file name plus ".csv".
	 */
	private static String original_variable_path_file;
	private static String result_path_directory;
	/**
	 * result_file and global_result_file hold paths without the ".csv" extension; the writers add
	 * ".csv" or "_<run>.csv".
	 */
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "Hierachy_NoRep";	

	//Default value	example
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;

	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;

 	//Load Variable Setup
 	public static void main(String[] args){
 		// i walks valuesVariable, so the order of these assignments must match the row order of
 		// the input CSV and the column order of the version file header; for example, EXEC_COST is
 		// read before PER_INTER_REG_BW_COST.
 		int i=0;
 		// If the input file is missing, the entries stay null and the first parseInt throws, which
 		// ends main before any output directory is created.
 		String[] valuesVariable=  getOriginalVariables(HXP3_NoRep.root_path_directory, HXP3_NoRep.original_file_name);
 		HXP3_NoRep.NB_FILE = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_PER_HOST = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_PER_DC = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.DC_PER_REGION = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_PES_NB = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_MIPS = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_RAM = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_BW = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_SIZE = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.HOST_RAM = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.HOST_HDD = Integer.parseInt(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.EXEC_COST = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
 		i++;
 		HXP3_NoRep.REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
 		i++;

		//Useful value
		HXP3_NoRep.VM_COUNT = getVmCount();
		HXP3_NoRep.REVENUE = getRevenue();

 		System.out.println("Starting Exemple File Management");
		// Must run before updateVersionResultFile, because it creates the strategy directory that
		// the version file is written into.
		HXP3_NoRep.global_result_file = initGlobalResultFile(HXP3_NoRep.root_path_directory, HXP3_NoRep.strategyName, HXP3_NoRep.original_file_name);
 		// Only the file part matches, e.g.
 		// ".../Resultat_Hierachy_NoRep_XP_3_N1/Global_Result_Hierachy_NoRep_XP_3_N1" becomes
 		// ".../Resultat_Hierachy_NoRep_XP_3_N1/Result_Hierachy_NoRep_XP_3_N1"; each run's
 		// datacenter then writes to this path plus "_<run>.csv".
 		HXP3_NoRep.result_file = HXP3_NoRep.global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(HXP3_NoRep.result_file, valuesVariable);

		// Each run catches its own exceptions, so a failed run adds no row to the global file and
		// the loop goes on to the next one.
		for(i =0; i<25; ++i)
			HXP3_NoRep.simulation(i);
	}

	//Simulation
	private static void simulation(int i){
		// Runs one full simulation; i names the datacenter and its file, and it decides whether
		// links are built. CloudSim.init comes first so that the brokers and the datacenter of
		// this run are created in a freshly initialised simulation.
		try{
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBroker broker = HXP3_NoRep.createBroker("Final_Broker");
			// Cloudlets are submitted through clBroker and VMs through broker; createCloudlets
			// still stamps each cloudlet with broker's id as its user id.
			CloudletBroker clBroker = new CloudletBroker("First_broker", HXP3_NoRep.LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, HXP3_NoRep.LAST_CLOUDLET_SEND);

			// The order matters: the file list feeds both VMs and cloudlets, and createDatacenter
			// reads the vmlist field assigned just above it.
			HXP3_NoRep.filelist = HXP3_NoRep.createFile();
			HXP3_NoRep.vmlist = HXP3_NoRep.createVms(broker.getId(), HXP3_NoRep.filelist);
			HXP3_NoRep.cloudletlist = HXP3_NoRep.createCloudlets(broker.getId(), HXP3_NoRep.filelist);
			DatacenterEC datacenter = HXP3_NoRep.createDatacenter("DC_", i);
			broker.submitVmList(HXP3_NoRep.vmlist);
			clBroker.submitCloudlet(HXP3_NoRep.cloudletlist);

			//Create Network Topo once
			if(i==0)
				HXP3_NoRep.createNetworkTopology();

			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			// Reads the datacenter totals after the simulation has ended and appends them as one
			// row.
			writeDatacenterStats(datacenter);


		}catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}		

	/**
	 * Example: 0.5 per cloudlet and 1000 cloudlets give 500.0.
	 */
	private static double getRevenue(){
		return HXP3_NoRep.REVENUE_PER_CLOUDLET*HXP3_NoRep.NB_CLOUDLET;
	}

	/**
	 * Example: 5 VMs per DC, 2 DCs per region and 3 regions give 30, while vmlist also holds 3 DB
	 * VMs.
	 */
	private static int getVmCount(){
		return HXP3_NoRep.VM_PER_DC*HXP3_NoRep.DC_PER_REGION*HXP3_NoRep.REGION_PER_CLOUD;
	}

	/**
	 * Return String tab containing the variable values store in original variable file
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 * @return String[] with String type variable
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){
		//Get Variable File
		HXP3_NoRep.original_variable_path_file = HXP3_NoRep.root_path_directory + "input/" + HXP3_NoRep.original_file_name + ".csv";
		// The path is built from the static root and file name; the two parameters only appear in
		// the error messages.
		System.out.println(original_variable_path_file);
		int i=0;
		// Sized for the 34 parameters main reads, one per line, so the input must have at most 34
		// lines.
		String[] varValues = new String[34];
		try{
			FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine;

			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// Keeps the second comma-separated field, so "NB_FILE,100" yields "100"; a line
				// without a comma throws here, and that exception is not caught.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
			original_buffered_reader.close();

		}catch (FileNotFoundException e) {
			//TODO Handler Error File not Found
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+ new_root_path_directory +"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			//TODO Handler Error other Error with File
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
		// After a read failure, every slot that was not read stays null.
		return varValues;
	}

	/**
	 * Creates a new numbered result directory under output/<strategy>/, writes the 19-column
	 * header of the global CSV in it, and returns that CSV's path without the extension. The
	 * directory comes from the static root, not from the first parameter.
	 */
	public static String  initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name){
		//Get result_path_directory destination
		HXP3_NoRep.result_path_directory = HXP3_NoRep.root_path_directory + "output/" + drStrategy+"/";
		java.io.File ResultPath = new java.io.File(HXP3_NoRep.result_path_directory);
		int index_result;
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result=1;
		}else{
			// Starts from the number of entries already in the strategy directory, files included;
			// e.g. version_XP.csv and two result directories give 3, and the loop below then skips
			// any index already taken.
			index_result=ResultPath.list().length;
		}
		// Create Directory for the Simulation Results
		String dirName = "Resultat_" + drStrategy + "_"+ new_original_file_name.substring(4) +"_N" + index_result + "/";
		String resultDir = HXP3_NoRep.result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		
		while(ResultPath.exists()){
			index_result++;
			dirName = "Resultat_" + drStrategy + "_"+ new_original_file_name.substring(4) +"_N" + index_result + "/";
			resultDir = HXP3_NoRep.result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		String result = resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+ "_N" + index_result;

	    FileWriter file;
		try {
			// Opened without append; the directory has just been created, so this writes a new
			// file.
			file = new FileWriter(result+".csv");
			// These 19 columns must stay in the same order as the values joined in
			// writeDatacenterStats.
			file.append("DC"+","+"EnergyTot"+","+"EnergyCPU"+","+"EnergyRAM"+","+"EnergyNIC"+","+"EnergyHDD"+","+"TotRep"+","+"NbBreach"+","+"InterRegionTransfer"+","+"IntraRegionTransfer"+","+"IntraDCTransfer"+","+"InterRegionCost"+","+"IntraRegionCost"+","+"IntraDCCost"+","+"NetworkCost"+","+"StorageCost"+","+"ExecutionCost"+","+"PenaltyCost"+","+"Revenue"+"\n");
		    file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return result;
	}
	/**
	 * Create VersionFile if missing, update this Version file with the new Result file variable
	 * 
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable){
		// Keeps only the last path segment, e.g. "Result_Hierachy_NoRep_XP_3_N1", as the key of
		// the row.
		String[] path_level= result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename+",";

		// Lives in the strategy directory that initGlobalResultFile creates, so this method must
		// be called after it.
		String versionFile = HXP3_NoRep.root_path_directory + "output/" + strategyName + "/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		//Create Header if new version file
		if(!versionResultFile.exists()){
			try{
				//Create version File
			    FileWriter file = new FileWriter(versionFile);
			    //Write Column Header
				file.append("filename"+","+"NB_FILE"+","+"FILE_SIZE_MIN"+","+"FILE_SIZE_MAX"+","+"NB_CLOUDLET"+","+"CLOUDLET_LENGTH_MIN"+","+"CLOUDLET_LENGTH_MAX"+","+"CLOUDLET_PES_NB"+","+"LAST_CLOUDLET_SEND"+","+"VM_PER_HOST"+","+"VM_PER_DC"+","+"DC_PER_REGION"+","+"REGION_PER_CLOUD"+","+"VM_PES_NB"+","+"VM_MIPS"+","+"VM_RAM"+","+"VM_BW"+","+"VM_SIZE"+","+"VM_DISK_SIZE"+","+"HOST_RAM"+","+"HOST_HDD"+","+"PER_INTER_REG_BW"+","+"PER_INTRA_REGION_BW"+","+"PER_INTRA_DATACENTER_BW"+","+"PER_INTER_REG_DELAY"+","+"PER_INTRA_REGION_DELAY"+","+"PER_INTRA_DATACENTER_DELAY"+","+"RESP_TIME_SLO"+","+"EXEC_COST"+","+"PER_INTER_REG_BW_COST"+","+"PER_INTRA_REGION_BW_COST"+","+"PER_INTRA_DATACENTER_BW_COST"+","+"PER_MO_STORAGE_COST"+","+"PER_BREACH_PENALTY_COST"+","+"REVENUE_PER_CLOUDLET"+"\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//Update varValues
		for (int i =0; i<valuesVariable.length;++i){
			// Joins the values with commas and ends the row with a newline, e.g. "name" and
			// {"100","10"} give "name,100,10\n".
			if(i==valuesVariable.length-1)
				varValues += valuesVariable[i]+"\n";
			else
				varValues += valuesVariable[i]+",";
		}

		//Append to version File
	    FileWriter file;
		try {
			// Append mode keeps the rows of earlier experiments.
			file = new FileWriter(versionResultFile,true);
			//write Variable Line
		    file.append(varValues);
		    file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		

	//Create a Simulation Datacenter using the following Class
	private static DatacenterEC createDatacenter(String name, int run){
		//Here are the objects used by CloudSim for DC Infrastructure
		List<Host> hostList = new ArrayList<Host>();
		// A List<Vm> copy of vmlist, needed because sendVms takes the base type.
		List<Vm> tempVmList= new ArrayList<Vm>();
		for(VmForHierarchyEC tpVm : HXP3_NoRep.vmlist)
			tempVmList.add(tpVm);
		
		//Create one DB Host, then the Hosts for the ordinary VMs
		int mips = HXP3_NoRep.VM_MIPS;
		int ram = HXP3_NoRep.HOST_RAM;
		long storage = HXP3_NoRep.HOST_HDD;
		int bw = HXP3_NoRep.VM_BW*HXP3_NoRep.VM_PER_HOST;

		int i;
		
		List<Pe> peDB = new ArrayList<Pe>();
		// The DB host has id 0 and 32 PEs at HOST_DB_MIPS each, independent of the parsed
		// parameters.
		for(i=0; i<32;++i)
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		hostList.add(new Host(0, new RamProvisionerSimple(HXP3_NoRep.HOST_DB_RAM), new BwProvisionerSimple(HXP3_NoRep.HOST_DB_BW), HXP3_NoRep.HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));
		// VM_COUNT is divided as a double, so ceil rounds up and leftover VMs get a
		// host of their own. Example: 10 VMs at 4 per host give 3 ordinary hosts. Host 0 is the DB
		// host, so ordinary host ids start at 1.
		for(i=1; i<(int) Math.ceil((double) HXP3_NoRep.VM_COUNT/HXP3_NoRep.VM_PER_HOST)+1; ++i){			
			List<Pe> peList = new ArrayList<Pe>();
			// One PE per VM slot on the host, each at VM_MIPS.
			for (int j=0; j<HXP3_NoRep.VM_PER_HOST; ++j)
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}

		// create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
									    
		// These are CloudSim's per-resource prices; the experiment's own cost rates are set on the
		// datacenter below.
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterNoRepHierarchyEC datacenter = null;
		try {
			// The name is "DC_" plus the run number, which becomes the first column of the global
			// row; the last argument is this run's file, e.g. result_file + "_0.csv" for run 0.
			datacenter = new DatacenterNoRepHierarchyEC(name+run, characteristics, new VmAllocationPolicySimpleHierarchyEC(hostList), 0, HXP3_NoRep.VM_PER_HOST, HXP3_NoRep.DC_PER_REGION, HXP3_NoRep.VM_PER_DC, true, HXP3_NoRep.result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(HXP3_NoRep.RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(HXP3_NoRep.PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(HXP3_NoRep.PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(HXP3_NoRep.PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(HXP3_NoRep.PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(HXP3_NoRep.PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(HXP3_NoRep.EXEC_COST);
			datacenter.setRevenue(HXP3_NoRep.REVENUE);

			datacenter.sendDBId(HXP3_NoRep.vmlist);
			datacenter.sendVms(tempVmList, HXP3_NoRep.REGION_PER_CLOUD+1);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	//  DatacenterBroker which represents a user
	//  in the model of a simple grid scenario.
	private static DatacenterBroker createBroker(String name){
		// Returns null when construction fails; simulation then throws at broker.getId, and its
		// catch skips that run.
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;
	}

	// Create Simulation File consisting of the name and the size
	private static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		Random rng = new Random();
		for (int i = 0; i<HXP3_NoRep.NB_FILE; ++i){
			//Random gen
			int file_size=rng.nextInt((HXP3_NoRep.FILE_SIZE_MAX-HXP3_NoRep.FILE_SIZE_MIN));
			file_size+=HXP3_NoRep.FILE_SIZE_MIN;
			File file = null;
			try {
				// The name is "rel" plus a letter from i%26 and the number i/26, e.g. i=27 gives
				// "relB1" and i=260 gives "relA10", so names stay unique.
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// After a ParameterException a null entry is still added, so the list length stays
			// NB_FILE and positions match i.
			fileList.add(file);
		}
		return fileList;
	}

	// Create Virtual Machine specific to the DC
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {
		// Creates a container to store VM
		ArrayList<VmForHierarchyEC>	listofVm = new ArrayList<VmForHierarchyEC>();

		// Ids follow creation order: the DB VMs take 0 to REGION_PER_CLOUD-1 and the ordinary VMs
		// follow, which the VM id offset in createCloudlets relies on.
		int id=0;
		long size = HXP3_NoRep.VM_SIZE; 			//long
		int ram = HXP3_NoRep.VM_RAM; 				//int
		long bw = HXP3_NoRep.VM_BW; 				//long
		int pesNumber = HXP3_NoRep.VM_PES_NB; 		//int
		String vmm = "Xen"; //VMM name

		// create the DB VMs: the central one holding all files, then one per other region
		for (int i=1; i<HXP3_NoRep.REGION_PER_CLOUD+1; ++i){
			// DB VMs get i*10000+1001 as their hierarchy number, e.g. 11001 for i=1 and 21001 for
			// i=2.
			int hierName=i*10000+1001;
			// Only the first DB VM, id 0, is given every file of the list.
			if (i==1){
				Storage stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, HXP3_NoRep.CENTRAL_DB_VM_MIPS, HXP3_NoRep.CENTRAL_DB_VM_PES_NB, HXP3_NoRep.CENTRAL_DB_VM_RAM, HXP3_NoRep.CENTRAL_DB_VM_BW, HXP3_NoRep.CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for(File file : fileList)
					vm.addFile(file);
				listofVm.add(vm);
			}
			else{
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, HXP3_NoRep.DATACENTER_DB_VM_MIPS, HXP3_NoRep.DATACENTER_DB_VM_PES_NB, HXP3_NoRep.DATACENTER_DB_VM_RAM, HXP3_NoRep.DATACENTER_DB_VM_BW, HXP3_NoRep.DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			++id;
		}
		// Hierarchy numbers are reg*10000 + dc*1000 + node, with reg and dc starting at 2 and node
		// at 1; e.g. reg 2, dc 3, node 4 give 23004. The loops create
		// REGION_PER_CLOUD*DC_PER_REGION*VM_PER_DC VMs, which equals VM_COUNT.
		for (int reg=2; reg<HXP3_NoRep.REGION_PER_CLOUD+2; ++reg){
			for(int dc=2; dc<HXP3_NoRep.DC_PER_REGION+2; ++dc){
				for(int node=1; node<HXP3_NoRep.VM_PER_DC+1; ++node){
					int mips= HXP3_NoRep.VM_MIPS;
					int hierName = reg*10000;
					hierName+=dc*1000;
					hierName+=node;
					int diskSize= HXP3_NoRep.VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForHierarchyEC vm = new VmForHierarchyEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					++id;
				}
			}
		}
		
		return listofVm;
	}

	// Create Cloudlet for the DC
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
		// Creates a container to store Cloudlets
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

		// cloudlet parameters
		Random rng = new Random();
		// The full utilization model is shared for CPU, RAM and bandwidth.
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		// Creates NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets, e.g. 1000 and 100 give 1100.
		for(int i = 0; i<HXP3_NoRep.NB_CLOUDLET+HXP3_NoRep.LAST_CLOUDLET_SEND; ++i){
			// Lengths fall in CLOUDLET_LENGTH_MIN to CLOUDLET_LENGTH_MAX-1; MAX must exceed MIN or
			// nextInt throws.
			long length = rng.nextInt((HXP3_NoRep.CLOUDLET_LENGTH_MAX-HXP3_NoRep.CLOUDLET_LENGTH_MIN));
			length+=HXP3_NoRep.CLOUDLET_LENGTH_MIN;
			int pes_number = HXP3_NoRep.CLOUDLET_PES_NB;
			// Picks one file uniformly; its size becomes the cloudlet's input file size and its
			// name the required file.
			File fileChosen = fileList.get(rng.nextInt(HXP3_NoRep.NB_FILE));

			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);	
			// Cycles round-robin over the ordinary VMs and adds REGION_PER_CLOUD to skip the DB VM
			// ids; e.g. REGION_PER_CLOUD 2 and VM_COUNT 8 send cloudlet 9 to VM 9%8+2 = 3.
			cloudlet.setVmId(i%HXP3_NoRep.VM_COUNT + HXP3_NoRep.REGION_PER_CLOUD);	
			cloudletList.add(cloudlet);
		}
		return cloudletList;
	}

	/**
	 * Each link starts from the inter-region values; a pair in the same region gets the
	 * intra-region values instead, and a pair that also shares the sub-region gets the
	 * intra-datacenter values.
	 */
	private static void createNetworkTopology(){
        // Links are added for every entry of vmlist, DB VMs included. Every ordered pair, including
        // a VM with itself, gets a link.
        for(int i=0; i< HXP3_NoRep.vmlist.size();++i){
            // Prints the source index as progress, e.g. "0-1-2-".
            System.out.print(i+"-");
            VmForHierarchyEC srcVm = HXP3_NoRep.vmlist.get(i);
            for(int j=0; j< HXP3_NoRep.vmlist.size();++j){
                VmForHierarchyEC dstVm = HXP3_NoRep.vmlist.get(j);
                int srcRegion= srcVm.getRegion();
                int srcDc= srcVm.getSubRegion();
                int dstRegion= dstVm.getRegion();
                int dstDc= dstVm.getSubRegion();

                double delay= HXP3_NoRep.PER_INTER_REG_DELAY;
                double bw= HXP3_NoRep.PER_INTER_REG_BW;
                //Intra Region
                if (srcRegion==dstRegion){
                    delay=HXP3_NoRep.PER_INTRA_REGION_DELAY;
                    bw =HXP3_NoRep.PER_INTRA_REGION_BW;
                    //Intra Datacenter
                    if(srcDc==dstDc){
                        delay=HXP3_NoRep.PER_INTRA_DATACENTER_DELAY;
                        bw =HXP3_NoRep.PER_INTRA_DATACENTER_BW;
                    }
                }
                // n VMs give n*n calls, e.g. 14 VMs give 196 links.
                NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
            }
        }
    }

	/**
	 * Append the datacenter results to the global result file
	 * @param datacenter
	 */
	//Result Function
	public static void writeDatacenterStats(DatacenterEC datacenter){
		// Formats with '.' as the separator, no grouping and at most four decimals, e.g.
		// 1234.56789 gives "1234.5679" and 12.0 gives "12".
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = datacenter.getName()+","+dft.format(datacenter.getEnergyConsum())+","+dft.format(datacenter.getTotalCpuEnergy())+","+dft.format(datacenter.getTotalRamEnergy())+","+dft.format(datacenter.getTotalNicEnergy())+","+dft.format(datacenter.getTotalHddEnergy())+","+dft.format(datacenter.getReplicationEventCounter())+","+dft.format(datacenter.getNumberOfSLABreach())+","+dft.format(datacenter.getInterRegionTransfer())+","+dft.format(datacenter.getIntraRegionTransfer())+","+dft.format(datacenter.getIntraDatacenterTransfer())+","+dft.format(datacenter.getInterRegionBwCostTotal())+","+dft.format(datacenter.getIntraRegionBwCostTotal())+","+dft.format(datacenter.getIntraDatacenterBwCostTotal())+","+dft.format(datacenter.getBwCostTotal())+","+dft.format(datacenter.getStorageCostTotal())+","+dft.format(datacenter.getExecutionCostTotal())+","+dft.format(datacenter.getPenaltyCostTotal())+","+dft.format(datacenter.getRevenue())+"\n";

	    FileWriter file;
		try {
			// Append mode lets each of the 25 runs add its own row under the header.
			file = new FileWriter(HXP3_NoRep.global_result_file+".csv", true);
			// Write in file
		    file.append(data);
		    file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
