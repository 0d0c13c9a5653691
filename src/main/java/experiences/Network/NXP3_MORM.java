/*
 * Runs a CloudSim data-replication experiment 25 times with parameters read from a two-column CSV
 * file, and appends one row of energy, transfer and cost figures per run to a shared result CSV.
 * main loads the values into static fields in a fixed order, derives the VM count and revenue,
 * creates a fresh numbered result directory and logs the parameter row to a version file before
 * looping. Each run reinitialises CloudSim and rebuilds files, VMs and cloudlets into shared
 * static lists. It then builds the datacenter that places replicas, runs the simulation and writes
 * the statistics. Network links are added only in the first run.
 */
package experiences.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterMORMNetEC;
import dorraLix.Network.DatacenterNetEC;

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
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class NXP3_MORM {

	/**
	 * Experiment parameters, filled once by main in the order of the lines of the input CSV and
	 * read as globals by every later method.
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
	 * Not read from the input file; main sets it from getVmCount after parsing.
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
	 * Derived by getRevenue after parsing, not read from the file.
	 */
	private static double REVENUE;

	/**
	 * Replaced at every run; createDatacenter and createNetworkTopology read vmlist and filelist,
	 * so these must be assigned before either is called.
	 */
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	/**
	 * substring(4) of this name is used in result names, so "Var_XP_3" becomes "XP_3".
	 */
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "MORM";
	
	public static void main(String[] args) {
		int i = 0;
		// Each parse below takes the next slot, so the order of these 34 assignments must match
		// the order of lines in the CSV.
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i++]);
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i++]);
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i++]);
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i++]);
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i++]);
		VM_PER_HOST = Integer.parseInt(valuesVariable[i++]);
		VM_PER_DC = Integer.parseInt(valuesVariable[i++]);
		DC_PER_REGION = Integer.parseInt(valuesVariable[i++]);
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i++]);
		VM_PES_NB = Integer.parseInt(valuesVariable[i++]);
		VM_MIPS = Integer.parseInt(valuesVariable[i++]);
		VM_RAM = Integer.parseInt(valuesVariable[i++]);
		VM_BW = Integer.parseInt(valuesVariable[i++]);
		VM_SIZE = Integer.parseInt(valuesVariable[i++]);
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i++]);
		HOST_RAM = Integer.parseInt(valuesVariable[i++]);
		HOST_HDD = Integer.parseInt(valuesVariable[i++]);
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i++]);
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i++]);
		EXEC_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i++]);
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i++]);
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i++]);
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i++]);
		
		// Must follow parsing, since both values are products of parsed fields.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Per-run detail path in the same directory; createDatacenter appends "_" plus the run
		// number and ".csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);

		// Independent runs; each one that succeeds adds one row to the global result file.
		for(i = 0; i<25; i++){
			simulation(i);
		}
	}

	private static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// Resets CloudSim for this run with one user and tracing off; the brokers and
			// datacenter created below register with it, so they must come after this call.
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBroker broker = createBroker("Final_Broker");

			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);

			// Files come first because both the VM and cloudlet builders draw from filelist.
			filelist = createFile();
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);

			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			// Later runs reuse the links from run 0, which still match because createVms produces
			// the same ids and hierarchy numbers every time.
			if(i == 0){createNetworkTopology();}
			DatacenterNetEC datacenter = createDatacenter("DC_",i);

			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			// Called after stopSimulation so the datacenter totals are final.
			writeDatacenterStats(datacenter);

		} 
		catch (Exception e) {
			// A failing run is only reported; the loop in main continues with the next run and no
			// row is written for this one.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	private static double getRevenue() {
		// Counts only NB_CLOUDLET, not the extra LAST_CLOUDLET_SEND cloudlets built by
		// createCloudlets; for example 0.5 per cloudlet times 1000 gives 500.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}

	private static int getVmCount() {
		// For example 4 VMs per DC, 2 DCs per region and 3 regions give 24 VMs; VM_PER_HOST plays
		// no part here.
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}

	public static String[] getOriginalVariables(String new_root_path_directory,String new_original_file_name){

		// The path is built from the static fields; the two arguments appear only in the error
		// messages.
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		int i =0;
		// One slot per input line, holding the text after the first comma. More than 34 lines
		// overflow the array, a line without a comma throws, and if the file cannot be read the
		// slots stay null so parsing in main fails.
		String[] varValues = new String[34];
		try(FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)){
			String sCurrentLine;

			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
		}

		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}

		return varValues;
	}

	public static String initGlobalResultFile(String new_root_path_directory,String drStrategy,String new_original_file_name){

		// Results are grouped per strategy under output/, next to the version_XP.csv file.
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";

		java.io.File ResultPath = new java.io.File(result_path_directory);

		int index_result;

		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}
		else {
			// Starts from the number of entries already in the strategy directory, which includes
			// version_XP.csv; the loop below advances the index past any existing directory, so
			// with 3 entries and N3 taken the result becomes N4.
			index_result = ResultPath.list().length;
		}

		String dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		String resultDir = result_path_directory + dirName;

		ResultPath = new java.io.File(resultDir);

		// Find the first result directory index not already used
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}

		ResultPath.mkdirs();

		// Returned without extension; callers add ".csv" or "_<run>.csv".
		String result = resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
		try {
			// Opened without append, so the header line starts a new file; its 19 columns follow
			// the order written by writeDatacenterStats.
			FileWriter file = new FileWriter(result+".csv");
			file.append("DC,"
					+ "EnergyTot,"
					+ "EnergyCPU,"
					+ "EnergyRAM,"
					+ "EnergyNIC,"
					+ "EnergyHDD,"
					+ "TotRep,"
					+ "NbBreach,"
					+ "InterRegionTransfer,"
					+ "IntraRegionTransfer,"
					+ "IntraDCTransfer,"
					+ "InterRegionCost,"
					+ "IntraRegionCost,"
					+ "IntraDCCost,"
					+ "NetworkCost,"
					+ "StorageCost,"
					+ "ExecutionCost,"
					+ "PenaltyCost,"
					+ "Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable) {

		// Only the last path segment is logged, for example "Result_MORM_XP_3_N4" as the first
		// column.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];

		String varValues = filename + ",";

		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		// The header is written only when the file is new; its names must stay in the order of the
		// input CSV lines.
		if(!versionResultFile.exists()) {

			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,"
						+"NB_FILE,"
						+"FILE_SIZE_MIN,"
						+"FILE_SIZE_MAX,"
						+"NB_CLOUDLET,"
						+"CLOUDLET_LENGTH_MIN,"
						+"CLOUDLET_LENGTH_MAX,"
						+"CLOUDLET_PES_NB,"
						+"LAST_CLOUDLET_SEND,"
						+"VM_PER_HOST,"
						+"VM_PER_DC,"
						+"DC_PER_REGION,"
						+"REGION_PER_CLOUD,"
						+"VM_PES_NB,"
						+"VM_MIPS,"
						+"VM_RAM,"
						+"VM_BW,"
						+"VM_SIZE,"
						+"VM_DISK_SIZE,"
						+"HOST_RAM,"
						+"HOST_HDD,"
						+"PER_INTER_REG_BW,"
						+"PER_INTRA_REGION_BW,"
						+"PER_INTRA_DATACENTER_BW,"
						+"PER_INTER_REG_DELAY,"
						+"PER_INTRA_REGION_DELAY,"
						+"PER_INTRA_DATACENTER_DELAY,"
						+"RESP_TIME_SLO," 
						+"EXEC_COST,"
						+"PER_INTER_REG_BW_COST,"
						+"PER_INTRA_REGION_BW_COST,"
						+"PER_INTRA_DATACENTER_BW_COST,"
						+"PER_MO_STORAGE_COST,"
						+"PER_BREACH_PENALTY_COST,"
						+"REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		for (int i=0;i<(valuesVariable.length);i++) {
			// The last value ends the row with a newline instead of a comma.
			if(i == valuesVariable.length-1) {
				varValues += valuesVariable[i]+"\n";
			}else{
				varValues += valuesVariable[i]+",";
			}
		}
		try {
			// Opened in append mode so rows from earlier experiments are kept.
			FileWriter file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static DatacenterNetEC createDatacenter(String name,int run){

		List<Host> hostList = new ArrayList<Host>();

		// A host is sized to hold VM_PER_HOST VMs. For example, VM_MIPS=1000 and VM_PER_HOST=4
		// give each PE 1000 MIPS and the host 4×VM_BW of bandwidth.
		int mips =  VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		// Enough hosts to hold every VM, for example 24 VMs with 5 per host give ceil(4.8) = 5
		// hosts; without the double cast integer division would give 4.
		for(int i = 0; i<Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j<VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); 		// One PE per VM hosted
			}
			// Each host gets HOST_RAM and HOST_HDD and a time-shared VM scheduler over its own
			// PEs.
			hostList.add(new Host(i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)
					)); 
		}

		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";

		// These characteristics are fixed here; the cost parameters from the input file reach the
		// datacenter through the setters below.
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		Random rng = new Random();
		// One failure probability per VM, indexed like vmlist.
		float[] probabilityFailure = new float[vmlist.size()];
		for(int i = 0;i<probabilityFailure.length;i++){
			probabilityFailure[i]=(float) (rng.nextFloat()*0.15);				// Random value in [0,0.15)
		}

		DatacenterMORMNetEC datacenter = null;
		try {
			// Named like "DC_3" for run 3, writing its detail file to result_file plus "_3.csv".
			datacenter = new DatacenterMORMNetEC(
					name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, true,result_file+"_"+run+".csv",VM_PER_HOST);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.setFailureProb(probabilityFailure);
			// Replica placement runs last, after the costs, the VMs and their failure
			// probabilities have been handed to the datacenter.
			datacenter.dataReplicationMORM(vmlist,filelist);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Any construction failure aborts the run; the catch in simulation reports it.
			throw new RuntimeException(e1);
		} 

		return datacenter;
	}

	private static DatacenterBroker createBroker(String name){

		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the caller receives null, and its later getId call throws inside the
			// catch of simulation.
			return null;
		}
		return broker;
	}

	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		Random rng = new Random();

		for(int i=0;i<NB_FILE;i++){
			// nextInt excludes its bound, so sizes fall in [FILE_SIZE_MIN, FILE_SIZE_MAX): MIN 100
			// and MAX 500 give 100 to 499. MAX must exceed MIN or nextInt throws.
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			File file;
			try {
				// The name is a letter from i mod 26 followed by the number i div 26. For
				// example, i=27 gives "relB1", and i=260 gives "relA10".
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that cannot be built is stored as null, so the list still has NB_FILE
				// entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}

	private static List<Vm> createVms(int bokerId, List<File> fileList){
		
		ArrayList<Vm> listofVm = new ArrayList<Vm>();
		Random rng = new Random();

		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name
		
		int id=0;

		// Loops are 1-based while ids run from 0 in region, datacenter, node order, so a VM's id
		// equals its index in the list.
		for(int reg = 1;reg < REGION_PER_CLOUD+1;reg++){
			for(int dc = 1;dc < DC_PER_REGION+1;dc++){
				for(int node = 1;node < VM_PER_DC+1;node++){
					int mips = VM_MIPS;
					// Packs position into one number: region 2, datacenter 3, node 5 give 20000 +
					// 3000 + 5 = 23005. Fields stay apart only while dc is below 10 and node below
					// 1000.
					int hierName = reg * 10000;
					hierName += dc * 1000;
					hierName += node;
					// For example VM_DISK_SIZE 50 gives a 5000 disk.
					int diskSize = VM_DISK_SIZE * 100;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm,
							hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}
		//Random assign File to VM
		for(File file :fileList) {
			// Each file goes to one VM chosen uniformly, so a VM may receive several files or
			// none; the index relies on id order matching list order.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}
		
		return listofVm;

	}

	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

		// random to generate a variable length
		Random rng = new Random();
		// Cloudlet properties
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		// Builds NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, for example 1000 + 200 = 1200.
		for(int i=0; i<NB_CLOUDLET+LAST_CLOUDLET_SEND; i++){
			// Same half-open range as file sizes; CLOUDLET_LENGTH_MAX must exceed
			// CLOUDLET_LENGTH_MIN.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
			// Needs filelist to hold NB_FILE non-null entries.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			// The chosen file's size is the cloudlet's input size; output is fixed at 10.
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, 
					fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Round robin over VM ids: with 24 VMs, cloudlet 25 goes to VM 1.
			cloudlet.setVmId(i%VM_COUNT);
			cloudletList.add(cloudlet);
		}

		return cloudletList;


	}

	private static void createNetworkTopology() {
		// Adds a link for every ordered pair of VMs, self pairs included.
		for(int i =0; i<VM_COUNT; i++){
			Vm srcVm = vmlist.get(i);
			for(int j=0; j<VM_COUNT;j++){
				Vm dstVm = vmlist.get(j);

				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW;

				// Three tiers: a different region keeps the inter-region values, the same region
				// but another datacenter uses intra-region values, and the same datacenter uses
				// intra-datacenter values.
				if(srcRegion == dstRegion){
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if(srcDc == dstDc){
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}

	}

	public static void writeDatacenterStats(DatacenterNetEC datacenter){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Up to four decimals with '.' as separator and no grouping, so 1234.56789 prints as
		// "1234.5679" and a count of 12 prints as "12".
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		String data = datacenter.getName()+","
				+dft.format(datacenter.getEnergyConsum())+","
				+dft.format(datacenter.getTotalCpuEnergy())+","
				+dft.format(datacenter.getTotalRamEnergy())+","
				+dft.format(datacenter.getTotalNicEnergy())+","
				+dft.format(datacenter.getTotalHddEnergy())+","
				+dft.format(datacenter.getReplicationEventCounter())+","
				+dft.format(datacenter.getNumberOfSLABreach())+","
				+dft.format(datacenter.getInterRegionTransfer())+","
				+dft.format(datacenter.getIntraRegionTransfer())+","
				+dft.format(datacenter.getIntraDatacenterTransfer())+","
				+dft.format(datacenter.getInterRegionBwCostTotal())+","
				+dft.format(datacenter.getIntraRegionBwCostTotal())+","
				+dft.format(datacenter.getIntraDatacenterBwCostTotal())+","
				+dft.format(datacenter.getBwCostTotal())+","
				+dft.format(datacenter.getStorageCostTotal())+","
				+dft.format(datacenter.getExecutionCostTotal())+","
				+dft.format(datacenter.getPenaltyCostTotal())+","
				+dft.format(datacenter.getRevenue())+"\n";

		try {
			// Appends one row per run in the column order of the header from initGlobalResultFile.
			FileWriter file = new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
