/*
 * Runs a simulation experiment for the MORM strategy 25 times and records cost, energy and SLA
 * figures for each run. main reads 34 parameters from an input CSV into static fields and derives
 * the VM count and revenue. It then creates a fresh numbered result directory with a global CSV
 * header and appends the parameter row to a per-strategy version log. Each run resets CloudSim,
 * rebuilds random files, VMs and cloudlets, creates a datacenter that receives the VMs and
 * replicates the files, simulates, and appends one stats row. The static lists are shared state,
 * so files must exist before VMs and cloudlets, and vmlist before the topology and the datacenter.
 */
package experiences.standalone.Network;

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

public class SA_NXP2_MORM {
	/**
	 * main fills these parameters in the same order as the lines of the input CSV, so reordering
	 * either one shifts every later value.
	 */
	private static int NB_FILE, FILE_SIZE_MIN, FILE_SIZE_MAX, NB_CLOUDLET, CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX, CLOUDLET_PES_NB, LAST_CLOUDLET_SEND;
	private static int VM_PER_HOST, VM_PER_DC, DC_PER_REGION, REGION_PER_CLOUD, VM_PES_NB, VM_MIPS, VM_RAM, VM_BW, VM_SIZE, VM_DISK_SIZE, VM_COUNT;
	private static int HOST_RAM, HOST_HDD;
	private static double PER_INTER_REG_BW, PER_INTRA_REGION_BW, PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY, PER_INTRA_REGION_DELAY, PER_INTRA_DATACENTER_DELAY;
	private static double RESP_TIME_SLO, PER_INTER_REG_BW_COST, EXEC_COST, PER_INTRA_REGION_BW_COST, PER_INTRA_DATACENTER_BW_COST, PER_MO_STORAGE_COST, PER_BREACH_PENALTY_COST;
	/**
	 * REVENUE is not read from the file; getRevenue derives it once all parameters are parsed.
	 */
	private static double REVENUE_PER_CLOUDLET, REVENUE;

	/**
	 * Each run rebuilds these lists; createDatacenter and createNetworkTopology read them
	 * directly, so they must be assigned before either is called.
	 */
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	private static String root_path_directory = System.getProperty("user.dir") + "/experience/";
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	/**
	 * result_file differs from global_result_file only in its prefix, and each run appends
	 * "_<run>.csv" to it for its own detail file.
	 */
	private static String result_path_directory, result_file, global_result_file;
	private static String strategyName = "MORM";

	public static void main(String[] args){

		int i = 0;
		String[] valuesVariable;

		// Each parse consumes the next array slot. A missing file makes the array null, and a
		// short file leaves null slots; either one makes parsing throw before any run starts.
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]); i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]); i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]); i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]); i++;

		VM_PER_HOST = Integer.parseInt(valuesVariable[i]); i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]); i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]); i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]); i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]); i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]); i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]); i++;
		VM_BW = Integer.parseInt(valuesVariable[i]); i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]); i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]); i++;

		HOST_RAM = Integer.parseInt(valuesVariable[i]); i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]); i++;

		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]); i++;

		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]); i++;

		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]); i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]); i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]); i++;

		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]); i++;

		// These values multiply fields parsed above, so they are computed last; for example 4 VMs
		// per DC, 3 DCs per region and 2 regions gives 24 VMs.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();


		System.out.println("Starting Exemple File Management");

		global_result_file=initGlobalResultFile(root_path_directory, strategyName,original_file_name);
		result_file=global_result_file.replaceAll("Global_Result_", "Result_");


		// The parameter row is logged once per program start, not once per run.
		updateVersionResultFile(result_file, valuesVariable);

		// Runs are independent: each one re-initialises CloudSim and redraws every random value,
		// so results differ only through randomness.
		for(i=0; i<25; i++){
			simulation(i);
		}
	}

	private static void simulation(int i){
		try
		{
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			// Re-initialising here clears the simulation state left by the previous run, with a
			// single user and tracing off.
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBroker broker = createBroker("Final_Broker");
			// VMs go through the standard DatacenterBroker, while cloudlets go through a second
			// broker configured with a uniform distribution bounded by 0 and LAST_CLOUDLET_SEND.
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);

			// The file list comes first because VMs are seeded with these files and cloudlets
			// require them by name.
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(), filelist);

			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);

			// NetworkTopology.addLink is static, so links are added only on the first run; later
			// runs create the same VM ids and hierarchical names, so the same links still match.
			if(i == 0){
				createNetworkTopology();
			}

			// The run index is appended to the name, giving for example "DC_3" on run 3.
			DatacenterNetEC datacenter = createDatacenter("DC_", i);

			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			// Statistics are read only after the simulation has stopped.
			writeDatacenterStats(datacenter);

		}
		catch (Exception e)
		{
			// A failing run is reported here and the loop in main goes on with the next run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	private static double getRevenue()
	{
		// For example, 2.5 per cloudlet with 1000 cloudlets gives 2500.
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	private static int getVmCount()
	{
		// VM_PER_HOST is not part of the product; it only decides how many hosts are built.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	public static String[] getOriginalVariables(
			String root_path_directory,
			String original_file_name)
	{
		// On trouve le chemin du fichier "Var_XPx"
		original_variable_path_file = SA_NXP2_MORM.root_path_directory + "input/" + SA_NXP2_MORM.original_file_name + ".csv";
		// Stays null when the file cannot be opened, and that null is what main receives.
		String[] varValues = null;
		System.out.println(original_variable_path_file);

		try 
		{
			int i = 0;
			// One slot per parameter; a file with more than 34 lines overflows the array.
			varValues = new String[34];
			String sCurrentLine;
			FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			while((sCurrentLine = original_buffered_reader.readLine()) != null) 
			{
				// Keeps the second comma-separated field, so a line "NB_FILE,100" gives "100"; a
				// line without a comma throws.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " +  original_file_name + "\nPlaced normally in: " +
					root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" +  original_file_name + "\nPlaced in: "+
					root_path_directory);
			e.printStackTrace();
		}
		return varValues;

	}

	public static String initGlobalResultFile(
			String root_path_directory, 
			String drStrategy, 
			String original_file_name)
	{
		int index_result;
		String result;
		// Results go under output/<strategy>/, for example output/MORM/.
		result_path_directory = SA_NXP2_MORM.root_path_directory + "output/" + drStrategy + "/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		String dirName;
		String resultDir;

		if (!ResultPath.exists()){
			ResultPath.mkdirs();
			index_result = 1;
		}
		else index_result = ResultPath.list().length;

		// substring(4) drops the first four characters, so "Var_XP_2" gives "XP_2" and the name
		// becomes "Resultat_MORM_XP_2_N2/".
		dirName = "Resultat_" + drStrategy + "_" + original_file_name.substring(4) +"_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);

		// Find the first result directory index not yet used
		while(ResultPath.exists()){
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + original_file_name.substring(4) +"_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();

		// The returned path has no extension; callers add ".csv" or "_<run>.csv".
		result = resultDir + "Global_Result_" + drStrategy + "_" + original_file_name.substring(4) + "_N" + index_result;

		try {
			FileWriter file = new FileWriter(result + ".csv");
			// These 19 columns match, in order, the row built by writeDatacenterStats.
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
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable)
	{
		String[] path_level = result_filepath.split("/");
		// Keeps only the part after the last '/', which becomes the first column of the version
		// row.
		String filename = path_level[path_level.length - 1];

		String varValues = filename + ",";
		// One version log is shared by every experiment of this strategy, so rows accumulate
		// across program starts.
		String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";

		java.io.File versionResultFile = new java.io.File(versionFile);

		//On initialise
		if(!versionResultFile.exists()){
			// The header is written only when the log does not exist yet.
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,"
				+ "NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,"
				+ "CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,"
				+ "DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,"
				+ "VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,"
				+ "PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,"
				+ "PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,"
				+ "PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Produces the filename followed by all 34 values separated by commas, ending with a
		// newline, which lines up with the 35 header columns.
		for (int i = 0 ; i < valuesVariable.length; i++)
		{
			if (i == valuesVariable.length - 1){
				varValues = varValues + valuesVariable[i] + "\n";
			}
			else{
				varValues = varValues + valuesVariable[i] + ",";					
			}
		}
		try {
			// Opened in append mode so earlier rows are kept.
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static DatacenterNetEC createDatacenter(String name, int run){
		List<Host> hostList = new ArrayList<>();
		// Each host has VM_PER_HOST PEs, each given the MIPS of one VM.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is sized to carry VM_PER_HOST VMs at VM_BW each.
		int bw = VM_BW * VM_PER_HOST;
		// Enough hosts for every VM, rounded up: 24 VMs at 5 per host gives ceil(4.8) = 5 hosts.
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
		{

			List<Pe> peList = new ArrayList<>(); 

			// create PEs of host
			for (int j = 0; j < VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); 
			}
			

			hostList.add(new Host(i, new RamProvisionerSimple(ram), 
					new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}
		// characteristic
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0; // Time zone fit to allow clouds at different zone to have different costs
		double cost = 3.0; // all events involve cost
		double costPerMem = 0.05; // memory cost
		double costPerStorage = 0.001; // Hard disk storage cost
		double costPerBw = 0.0; // bandwidth has no cost at all
		DatacenterCharacteristics characteristics =
				new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, 
						cost, costPerMem, costPerStorage, costPerBw);

		Random rng = new Random();
		

		// One probability per VM, by list position, drawn uniformly from 0 up to but excluding
		// 0.15.
		float[] probabilityFailure = new float[vmlist.size()];
		for  (int i = 0; i < probabilityFailure.length; i++){

			probabilityFailure[i] = (float) (rng.nextFloat() * 0.15);   //max VM failure rate 0.15
		}

		DatacenterMORMNetEC datacenter = null;
		try {
			// Each run writes its detail CSV to result_file plus "_<run>.csv".
			datacenter = new DatacenterMORMNetEC(name+run, characteristics, 
					new VmAllocationPolicySimple(hostList), 0, true, result_file + "_" + run + ".csv", VM_PER_HOST);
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
			// Replication is requested last, after costs, VMs and failure probabilities have been
			// set on the datacenter.
			datacenter.dataReplicationMORM(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked, so simulation's catch reports it and that run produces no stats
			// row.
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	private static DatacenterBroker createBroker(String name){
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			// A null broker makes simulation fail at broker.getId(), and the run is reported by
			// its catch.
			return null;
		}
		return broker;
	}

	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();

		for(int i = 0; i < NB_FILE; i++){

			// nextInt needs a positive bound, so FILE_SIZE_MAX must exceed FILE_SIZE_MIN; sizes
			// run from MIN to MAX-1, for example 100 to 199 for 100 and 200.
			int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size = file_size + FILE_SIZE_MIN;
			File file;	

			try {
				// Names are a letter plus the number i / 26, for example i = 27 gives "relB1" and
				// i = 260 gives "relA10".
				file = new File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26),file_size);
			} catch (ParameterException e) {
				// The null entry is still added, so the list always holds NB_FILE entries.
				file = null;
				e.printStackTrace();
			}

			fileList.add(file);
		}

		return fileList;
	}

	private static List<Vm> createVms(int bokerId, List<File> fileList){
		ArrayList<Vm> listofVm = new ArrayList<>();

		Random rng = new Random();

		// common characteristics
		long size = VM_SIZE; // image size (MB)
		int ram = VM_RAM; // vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; // number of cpus
		String vmm = "Xen"; // VMM name

		int id = 0;

		// Loop indices start at 1 for naming, while id counts from 0, so the VM with id k sits at
		// list index k.
		for (int reg = 1; reg < REGION_PER_CLOUD + 1; reg++)
		{

			for (int dc = 1; dc < DC_PER_REGION + 1; dc++)
			{

				for (int node = 1; node < VM_PER_DC + 1; node++)
				{

					// create vm
					int mips = VM_MIPS;


					// Hierarchical naming
					int hierName = (reg * 10000);
					hierName += (dc * 1000);
					hierName += node;

					// create VM
					int diskSize = VM_DISK_SIZE * 100;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}

					Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

					listofVm.add(vm);
					id++;

				}
			}
		}

		for (File file : fileList)
		{
			// A uniform index from 0 to VM_COUNT-1 is also the VM's list position; several files
			// may land on the same VM.
			int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);
		}

		return listofVm;
	}

	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList){
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

		Random rng = new Random();

		// Cloudlet properties
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;

		// Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, for example 1000 + 500 = 1500.
		for(int i=0; i<NB_CLOUDLET + LAST_CLOUDLET_SEND; i++){

			// As with file sizes, CLOUDLET_LENGTH_MAX must exceed CLOUDLET_LENGTH_MIN.
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;

			// The chosen file's size becomes the cloudlet's input file size; a null entry in the
			// list would throw here.
			File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			Cloudlet cloudlet = new Cloudlet(i,length,pes_number,fileChosen.getSize(),outputSize,UM, UM, UM);
			// setting the owner of these Cloudlets
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Round robin over VM ids: with 24 VMs, cloudlet 25 goes to VM 1.
			cloudlet.setVmId(i % VM_COUNT);
			cloudletList.add(cloudlet);
		}

		return cloudletList;
	}

	private static void createNetworkTopology(){
		// Covers every ordered pair, self-pairs included, so VM_COUNT squared links are added.
		for (int i = 0; i < VM_COUNT; i++)
		{

			Vm srcVm = vmlist.get(i);

			for (int j = 0; j < VM_COUNT; j++)
			{
				Vm dstVm = vmlist.get(j);
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();

				// Bandwidth at DC level between VMs depend upon the datacenter region

				double delay = PER_INTER_REG_DELAY;
				double bw = PER_INTER_REG_BW; 

				if (srcRegion == dstRegion)
				{
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;

					if (srcDc == dstDc)
					{
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				// Links are keyed by VM id, the same ids the cloudlets target.
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
			}
		}
	}

	public static void writeDatacenterStats(DatacenterNetEC datacenter0){

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a '.' decimal separator whatever the locale, keeping the CSV's commas as field
		// separators.
		ds.setDecimalSeparator('.');	
		// At most four fraction digits: 12.345678 is written as "12.3457".
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data;

		// Field order must stay in step with the header from initGlobalResultFile.
		data = datacenter0.getName()+","+
				dft.format(datacenter0.getEnergyConsum())+","+
				dft.format(datacenter0.getTotalCpuEnergy())+","+
				dft.format(datacenter0.getTotalRamEnergy())+","+
				dft.format(datacenter0.getTotalNicEnergy())+","+
				dft.format(datacenter0.getTotalHddEnergy())+","+
				dft.format(datacenter0.getReplicationEventCounter())+","+
				dft.format(datacenter0.getNumberOfSLABreach())+","+
				dft.format(datacenter0.getInterRegionTransfer())+","+
				dft.format(datacenter0.getIntraRegionTransfer())+","+
				dft.format(datacenter0.getIntraDatacenterTransfer())+","+
				dft.format(datacenter0.getInterRegionBwCostTotal())+","+
				dft.format(datacenter0.getIntraRegionBwCostTotal())+","+
				dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","+
				dft.format(datacenter0.getBwCostTotal())+","+
				dft.format(datacenter0.getStorageCostTotal())+","+
				dft.format(datacenter0.getExecutionCostTotal())+","+
				dft.format(datacenter0.getPenaltyCostTotal())+","+
				dft.format(datacenter0.getRevenue())+"\n";

		try {
			// Appends one row per run to the global file, so 25 rows follow the header when every
			// run succeeds.
			FileWriter file = new FileWriter(global_result_file + ".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
