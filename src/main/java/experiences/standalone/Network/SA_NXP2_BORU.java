/*
 * Runs a batch of 25 CloudSim simulations in which cloudlets that each need one data file run on
 * VMs coded by region, datacenter and node, and records the results as CSV. main loads 34
 * parameters, in a fixed order, from the second column of an input CSV into static fields. It then
 * derives the worker VM count and the revenue, creates a fresh numbered output directory holding a
 * global result file, and appends the parameter row to a version log shared by the strategy. Each
 * run re-initialises CloudSim, rebuilds files, VMs, cloudlets and one datacenter from those
 * statics, simulates, and appends one stats row to the global file.
 */
package experiences.standalone.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterBoruNetEC;
import dorraLix.Network.DatacenterNetEC;
import dorraLix.VmAllocationPolicySimpleBoruEC;
import dorraLix.VmForBoruEC;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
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

public class SA_NXP2_BORU {
     /***Variable Exemple***/
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	/**
	 * createCloudlets builds NB_CLOUDLET+LAST_CLOUDLET_SEND cloudlets, while getRevenue multiplies
	 * REVENUE_PER_CLOUDLET by NB_CLOUDLET alone.
	 */
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	
	/**
	 * Used twice: passed to the CloudletBroker constructor and as the upper bound of its
	 * UniformDistr setting, and added to the number of cloudlets created.
	 */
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
	 * Counts worker VMs only; the REGION_PER_CLOUD+1 database VMs that createVms puts first are
	 * left out, which is why cloudlet VM ids are offset by REGION_PER_CLOUD+1.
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
	private static double REVENUE;
	/***END Variable Exemple***/
	
	private static List<VmForBoruEC> vmlist;
	/**
	 * Rebuilt in every run; createDatacenter and createNetworkTopology read these statics
	 * directly, so they must be filled before either is called.
	 */
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	/**
	 * Every input and output path hangs off this directory: input/ for the parameter CSV,
	 * output/<strategy>/ for results.
	 */
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	/**
	 * Output names use substring(4) of this name, so Var_XP_2 appears as XP_2; a name shorter than
	 * four characters would throw.
	 */
	private static String original_file_name = "Var_XP_2";
	private static String original_variable_path_file;
	
	private static String result_path_directory;
	/**
	 * Both result paths are stored without an extension; writeDatacenterStats appends .csv to the
	 * global one and each run's datacenter gets result_file plus _<run>.csv.
	 */
	private static String result_file;
	private static String global_result_file;
	
	private static String strategyName = "BORU";
	
	/**
	 * Capacity of host 0, built ahead of the worker hosts with 32 PEs of this MIPS rating instead
	 * of the parsed host settings.
	 */
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824;
	
	/**
	 * The first VM in vmlist uses the CENTRAL_DB_* sizes; each of the other REGION_PER_CLOUD
	 * database VMs uses the DATACENTER_DB_* sizes.
	 */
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

	////////////////////////// STATIC METHODS ///////////////////////
	public static void main(String[] args) {
	  	// One index walks valuesVariable, so the assignments below must stay in the same order as
	  	// the rows of the input CSV and the header in updateVersionResultFile.
	  	int i=0;
	  	
	  	String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
	  	
	  	NB_FILE 					= Integer.parseInt(valuesVariable[i]);i++;
	  	FILE_SIZE_MIN 				= Integer.parseInt(valuesVariable[i]);i++;
	  	FILE_SIZE_MAX 				= Integer.parseInt(valuesVariable[i]);i++;
	  	
	  	NB_CLOUDLET					= Integer.parseInt(valuesVariable[i]);i++;
	  	CLOUDLET_LENGTH_MIN 		= Integer.parseInt(valuesVariable[i]);i++;
	  	CLOUDLET_LENGTH_MAX 		= Integer.parseInt(valuesVariable[i]);i++;
	  	CLOUDLET_PES_NB	 			= Integer.parseInt(valuesVariable[i]);i++;
	  	
	  	LAST_CLOUDLET_SEND 			= Integer.parseInt(valuesVariable[i]);i++;
	  	
	  	VM_PER_HOST 				= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_PER_DC 					= Integer.parseInt(valuesVariable[i]);i++;
	  	DC_PER_REGION				= Integer.parseInt(valuesVariable[i]);i++;
	  	REGION_PER_CLOUD 			= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_PES_NB 					= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_MIPS 					= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_RAM 						= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_BW 						= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_SIZE 					= Integer.parseInt(valuesVariable[i]);i++;
	  	VM_DISK_SIZE 				= Integer.parseInt(valuesVariable[i]);i++;
	  	
	  	HOST_RAM 					= Integer.parseInt(valuesVariable[i]);i++;
	  	HOST_HDD 					= Integer.parseInt(valuesVariable[i]);i++;
	  	
	  	PER_INTER_REG_BW 			= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTRA_REGION_BW 		= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTRA_DATACENTER_BW 	= Double.parseDouble(valuesVariable[i]);i++;
	  	
	  	PER_INTER_REG_DELAY			= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTRA_REGION_DELAY 		= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTRA_DATACENTER_DELAY 	= Double.parseDouble(valuesVariable[i]);i++;
	  	
	  	RESP_TIME_SLO 				= Double.parseDouble(valuesVariable[i]);i++;
	  	
	  	EXEC_COST					= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTER_REG_BW_COST 		= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTRA_REGION_BW_COST 	= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_INTRA_DATACENTER_BW_COST= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_MO_STORAGE_COST			= Double.parseDouble(valuesVariable[i]);i++;
	  	PER_BREACH_PENALTY_COST 	= Double.parseDouble(valuesVariable[i]);i++;	
	  	REVENUE_PER_CLOUDLET 		= Double.parseDouble(valuesVariable[i]);i++;
	  	
	  	// Computed only after all 34 inputs are parsed, since both multiply parsed fields.
	  	VM_COUNT = getVmCount();
	  	REVENUE = getRevenue();
	  	
		System.out.println("Starting Exemple File Management");
			
			//sim files initialization
		global_result_file=initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The regex replacement changes only the file name, because the directory is named
		// Resultat_...: .../Resultat_BORU_XP_2_N1/Global_Result_BORU_XP_2_N1 becomes
		// .../Resultat_BORU_XP_2_N1/Result_BORU_XP_2_N1.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		// Must follow initGlobalResultFile, which creates the output/<strategy>/ directory that
		// the version log is written into.
		updateVersionResultFile(result_file, valuesVariable);
		
		// Each run draws fresh random file sizes, cloudlet lengths and file choices, so runs
		// differ; each gets its own per-run file name and appends one row to the global file.
		for(i=0;i<25;i++){
			simulation(i);
		}
	}
	
	private static void simulation(int i){

		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			////////////////////////////////////////////////////////////////////////////////////////

			DatacenterBroker broker = createBroker("Final_Broker");
			// The VMs go through the DatacenterBroker, whose id is also set as the user of every
			// cloudlet, while the cloudlets themselves are submitted through the CloudletBroker.
			CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);	
			clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
			// Files come first because VMs and cloudlets reference them, and the datacenter is
			// built last because createDatacenter reads vmlist and filelist.
			filelist = createFile();
			vmlist = createVms(broker.getId(),filelist);
			cloudletlist = createCloudlets(broker.getId(), filelist);
			
			
			
			// A RuntimeException from datacenter creation lands in the catch below, which abandons
			// this run and lets main continue with the next.
			DatacenterNetEC datacenter = createDatacenter("DC_",i);

			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);

			// createVms assigns ids from the configuration alone, so every run produces the same
			// VM ids as run 0, whose links are registered below.
			System.out.println(Instant.now());
			
			// Create Network topology (links are only registered on the first run)
			if (i==0)createNetworkTopology();
			
			
			

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();


			// Final step: stop the simulation and write the datacenter stats
			CloudSim.stopSimulation();

			// Stats are read after stopSimulation, so the row covers the whole run.
			writeDatacenterStats(datacenter);
			System.out.println(Instant.now());
		}
		catch(Exception e) {
			// Any failure in a run is printed and swallowed; if it happens before
			// writeDatacenterStats, that run leaves no row in the global file.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}

	private static double getRevenue() {
		
		// Example: 2.0 per cloudlet and 500 cloudlets give 1000.0.
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}


	private static int getVmCount() {
		// Example: 10 VMs per datacenter, 3 datacenters per region and 2 regions give 60 worker
		// VMs.
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}

	// Get input's Variable Method
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){
		// The path comes from the static fields; the two arguments only appear in the error
		// messages.
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		
		String sCurrentLine;
		int i = 0;
		// Sized for exactly 34 rows: a 35th line throws ArrayIndexOutOfBoundsException, fewer
		// lines leave null entries that make main's parse calls throw, and a missing file returns
		// an all-null array.
		String[] varValues = new String[34];
		
		try {
		  FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
		  BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		  
		  while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		      // Only the second comma-separated field of each row is kept and the first is
		      // ignored; a row without a comma throws ArrayIndexOutOfBoundsException.
		      varValues[i]=sCurrentLine.split(",")[1];
		      i++; 
		  }
		  original_buffered_reader.close();
		} catch (FileNotFoundException e) {
		  System.out.println("Original Variable File: "+ new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
		  e.printStackTrace();
		} catch (IOException e) {
		  System.out.println("Cannot access to the file:"+ new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
		  e.printStackTrace();
		}
		
		return varValues;
	}
	
	// Init Global Result File Method
	public static String initGlobalResultFile(String new_root_path_directory,String drStrategy,String new_original_file_name){
		String dirName;
		String resultDir;
		int index_result;
		// Also sets the static result_path_directory used by later paths.
		result_path_directory=root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		
		if (!ResultPath.exists()) {
		    ResultPath.mkdirs();
		    index_result=1;
		}
		else{
			// list() counts every entry, including version_XP.csv; a directory holding
			// version_XP.csv and N1 gives 2 and starts the search at N2, and an empty one starts
			// at N0.
			index_result=ResultPath.list().length;
		}

		dirName="Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		resultDir=result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);
		
		// Bumps the suffix until an unused directory name is found, so an existing result
		// directory is never reused.
		while(ResultPath.exists()){
			index_result++;
			dirName="Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir=result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		ResultPath.mkdirs();
		
		// Returned without .csv: for BORU and Var_XP_2 this is
		// <root>output/BORU/Resultat_BORU_XP_2_N1/Global_Result_BORU_XP_2_N1.
		String result= resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
		// CSV file header
		FileWriter file;
		try {
			file = new FileWriter(result+".csv");
			// Nineteen columns, in the order writeDatacenterStats emits them.
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,"
					+ "TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,"
					+ "InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;	
	}
	
	// Update Version Log Result File Method
	private static void updateVersionResultFile(String result_filepath,String[] valuesVariable){
		
		// Keeps only the last path segment, for example Result_BORU_XP_2_N1, as the first cell of
		// the row.
		String[] path_level = result_filepath.split("/");
		String filename= path_level[path_level.length-1];
		String varValues=filename+",";
		
		// One log per strategy, outside the numbered directories, so rows from every experiment of
		// that strategy accumulate here.
		String versionFile=root_path_directory+"output/"+strategyName+"/"+"version_XP.csv";
		
		java.io.File versionResultFile = new java.io.File(versionFile);
		// CSV file header
		
		if (!versionResultFile.exists()){
			// The header is written once, when the log does not exist yet; later experiments only
			// append rows.
			FileWriter file;
			try {
				file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,"
						+ "LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,"
						+ "HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,"
						+ "PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,"
						+ "PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				  
				file.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}	
		
		// Joins the raw input strings in file order, ending the row with a newline instead of a
		// comma; a null entry is written as the text null.
		for (int i=0;i<valuesVariable.length;i++){
			if (i == valuesVariable.length-1){
				varValues+=valuesVariable[i]+"\n";
			}
			else{
				varValues+=valuesVariable[i]+",";
			}
		}
		
		FileWriter file;
		try {
			// The second argument opens the file in append mode.
			file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	

	
	////////////////////////// STATIC METHODS ///////////////////////

	private static DatacenterNetEC createDatacenter(String name, int run){
		

		List<Host> hostList = new ArrayList<Host>();
		
		List<Vm> tempVmList = new ArrayList<Vm>();
		
		
		// Java generics do not treat List<VmForBoruEC> as a List<Vm>, so the same VM references
		// are copied into a list of the base type for sendVms.
		for (VmForBoruEC tpVm:vmlist){
			tempVmList.add(tpVm);
		}
		

        // 5. Create Hosts with its id and list of PEs and add them to the list of machines
		int mips 	= VM_MIPS;
		int ram 	= HOST_RAM;
		long storage    = HOST_HDD; 
		// Each worker host gets VM_PER_HOST PEs of VM_MIPS each and VM_PER_HOST times one VM's
		// bandwidth.
		int bw 		= VM_BW*VM_PER_HOST;
		
		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 takes 32 PEs and the fixed HOST_DB_* capacities rather than the parsed host
		// settings.
		for (int i=0;i<32;i++) {peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS))); }
		hostList.add(
	        new Host(
	            0,
	            new RamProvisionerSimple(HOST_DB_RAM),
	            new BwProvisionerSimple(HOST_DB_BW),
	            HOST_DB_HDD,
	            peDB,
	            new VmSchedulerTimeShared(peDB)
	        )
	    );
		
		
		// The division is done in floating point, so Math.ceil rounds up. Example: VM_COUNT=10
		// and VM_PER_HOST=4 give 3 worker hosts (ids 1 to 3). Host id 0 is the database host
		// added above.
		for (int i=1;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++){
			List<Pe> peList = new ArrayList<Pe>();
			
			for (int j=0;j<VM_PER_HOST;j++) {peList.add(new Pe(j, new PeProvisionerSimple(mips))); }
		
			hostList.add(
	            new Host(
	                i,
	                new RamProvisionerSimple(ram),
	                new BwProvisionerSimple(bw),
	                storage,
	                peList,
	                new VmSchedulerTimeShared(peList)
	            )
	        );
		}
		
		
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.000;			// the cost of using bw in this resource
		
		
        // 6. Finally, we need to create a DatacenterCharacteristics object that encapsulates all
        // arguments defined earlier (e.g.: the list of hosts, architecture of the resources, etc)
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
            arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw
        );  
        DatacenterBoruNetEC datacenter = null;
        
	  // last step: create the Data Center with the calculated parameters
        try {
            // The datacenter is named DC_<run>, which becomes the DC column of the global row, and
            // is given this run's own CSV path, result_file plus _<run>.csv.
            datacenter = new DatacenterBoruNetEC(
                name+run,
                characteristics,
                new VmAllocationPolicySimpleBoruEC(hostList),
                0, VM_PER_HOST, REGION_PER_CLOUD,DC_PER_REGION,VM_PER_DC, true, result_file+"_"+run+".csv");
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
            datacenter.sendFile(filelist);
            datacenter.sendDBId(vmlist);
            // REGION_PER_CLOUD+1 equals the number of database VMs that createVms places at the
            // head of vmlist, ids 0 to REGION_PER_CLOUD.
            datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so the caller's catch ends the whole run instead of going on with a null
            // datacenter.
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
			// On failure null is returned, and the getId call in simulation then throws into its
			// catch.
			return null;
		}
		return broker;
	}
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		
		for (int i=0;i<NB_FILE;i++){
			// nextInt needs a positive bound, so FILE_SIZE_MAX must exceed FILE_SIZE_MIN; sizes
			// fall in MIN to MAX-1, so 100 and 200 give 100 to 199.
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
			file_size +=FILE_SIZE_MIN;
			
			 File file;
			try {
				// The name is "rel" plus a letter from i%26 and the number i/26. Example: i=27
				// gives "relB1", i=260 gives "relA10".
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A failed File is kept as a null entry, so list positions still match i.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
			
		}
		
		return fileList;
	}
	
	//Creation d'un ensemble de machines virtuelles pour le centre de données
	private static List<VmForBoruEC> createVms(int bokerId, List<File> fileList) {
		//Creates a container to store VMs. This list is passed to the broker later
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		//VM Parameters
		int id = 0;
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
		String vmm = "Xen";
		
		for(int i=1;i<REGION_PER_CLOUD+2;i++){
			// Database VM codes: i=1 gives 11001 for the central one, then 21001, 31001 and so on,
			// one per region.
			int hierName=i*10000+1001;
			if (i==1){
				Storage stor=null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				// Only the central database VM is given every file at creation.
				for(File file : fileList){
					vm.addFile(file);
				}
				listofVm.add(vm);
			}
			else{
				Storage stor=null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			// ids run 0 to REGION_PER_CLOUD here, so worker VMs continue from REGION_PER_CLOUD+1.
			id++;
		}
		
		// The code is reg*10000+dc*1000+node, so reg 2, dc 3, node 5 gives 23005; with dc starting
		// at 2 no worker code equals a database code, whose datacenter digit is 1, while node
		// stays below 1000 and dc below 10.
		for(int reg=2;reg<REGION_PER_CLOUD+2;reg++){
			for(int dc=2;dc<DC_PER_REGION+2;dc++){
				for(int node=1;node<VM_PER_DC+1;node++){
					int mips = VM_MIPS;
					int hierName=reg*10000;
					hierName+=dc*1000;
					hierName+=node;
					
					int diskSize=VM_DISK_SIZE;
					Storage stor=null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}
		
		
		return listofVm;
	}
	private static List<Cloudlet> createCloudlets(int brokerId,List<File> fileList) {

		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		 Random rng = new Random();
		    UtilizationModel UM= new UtilizationModelFull();
		

		    long outputSize =10;
		    
		    for (int i=0; i<NB_CLOUDLET+LAST_CLOUDLET_SEND; i++){
		    	
			    // Same bound rule as file sizes: CLOUDLET_LENGTH_MAX must exceed
			    // CLOUDLET_LENGTH_MIN, and lengths fall in MIN to MAX-1.
			    long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			    length +=CLOUDLET_LENGTH_MIN;				        
			    int   pes_number=CLOUDLET_PES_NB;
			   
			    // The cloudlet's input size is the chosen file's size and that file's name is its
			    // one required file; a null file entry would throw here.
			    File fileChosen = fileList.get(rng.nextInt(NB_FILE));
			    Cloudlet cloudlet = new Cloudlet(i, length,pes_number, fileChosen.getSize(),
			    		outputSize,UM, UM, UM);
			    cloudlet.addRequiredFile(fileChosen.getName());
			    cloudlet.setUserId(brokerId);
			    // Round-robin over worker VM ids only: with REGION_PER_CLOUD=2 and VM_COUNT=8,
			    // workers are ids 3 to 10, cloudlet 0 goes to 3, cloudlet 7 to 10 and cloudlet 8
			    // back to 3.
			    cloudlet.setVmId(i%VM_COUNT+REGION_PER_CLOUD+1);
			    cloudletList.add(cloudlet);
		    }
		    return cloudletList;
	}
	
	// Create Network topology
	private static void createNetworkTopology(){
		double delay=0;
		double bw=0;
		VmForBoruEC srcVm;
		VmForBoruEC dstVm;
		
		// A link is registered for every ordered pair, self pairs and database VMs included, so n
		// VMs give n*n links.
		for (int i=0;i<vmlist.size();i++){
			System.out.print(i+"-");
			srcVm = vmlist.get(i);
			for(int j=0;j<vmlist.size();j++){
				dstVm = vmlist.get(j);
				
				int srcRegion=srcVm.getRegion();
				int srcDc=srcVm.getSubRegion();
				int dstRegion=dstVm.getRegion();
				int dstDc=dstVm.getSubRegion();
				
				// Starts from the inter-region values and narrows: same region gives intra-region,
				// and same region plus same sub-region gives intra-datacenter; sub-regions are
				// compared only inside one region.
				delay=PER_INTER_REG_DELAY;
				bw=PER_INTER_REG_BW;
				
				if (srcRegion == dstRegion){
					delay=PER_INTRA_REGION_DELAY;
					bw=PER_INTRA_REGION_BW;
					
					if (srcDc == dstDc){
						delay=PER_INTRA_DATACENTER_DELAY;
						bw=PER_INTRA_DATACENTER_BW;
					}
				}
				NetworkTopology.addLink(srcVm.getId(),dstVm.getId(), bw, delay);
			}
		}
		
	}
	
	public static void writeDatacenterStats( DatacenterNetEC datacenter0){
		// Create Symbol to change comma in dot
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a dot decimal separator whatever the default locale, so commas stay CSV
		// delimiters.
		ds.setDecimalSeparator( '.' );
		// Up to four decimals, trailing zeros dropped, no grouping: 3.14159 prints as 3.1416 and
		// 12.50 as 12.5.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		// Fields follow the header order exactly; the replication and breach counts go through the
		// same format.
		String data=datacenter0.getName()+","+dft.format(datacenter0.getEnergyConsum())+","+
					dft.format(datacenter0.getTotalCpuEnergy())+","+dft.format(datacenter0.getTotalRamEnergy())+","+
					dft.format(datacenter0.getTotalNicEnergy())+","+dft.format(datacenter0.getTotalHddEnergy())+","+
					
					dft.format(datacenter0.getReplicationEventCounter())+","+dft.format(datacenter0.getNumberOfSLABreach())+","+
					dft.format(datacenter0.getInterRegionTransfer())+","+dft.format(datacenter0.getIntraRegionTransfer())+","+
					dft.format(datacenter0.getIntraDatacenterTransfer())+","+
					dft.format(datacenter0.getInterRegionBwCostTotal())+","+
					dft.format(datacenter0.getIntraRegionBwCostTotal())+","+
					dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","+dft.format(datacenter0.getBwCostTotal())+","+
					dft.format(datacenter0.getStorageCostTotal())+","+dft.format(datacenter0.getExecutionCostTotal())+","+
					dft.format(datacenter0.getPenaltyCostTotal())+","+dft.format(datacenter0.getRevenue())+"\n";
		FileWriter file;
		try {
			// Opened in append mode, so each run adds one row under the header written by
			// initGlobalResultFile.
			file = new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
	}
}
