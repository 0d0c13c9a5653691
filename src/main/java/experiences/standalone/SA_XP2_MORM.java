/*
 * Runs 25 CloudSim simulations of a datacenter that replicates files across virtual machines
 * spread over regions and sub-regions, then records cost and energy results for each run. main
 * reads 34 parameters from a CSV into static fields, derives the VM count and total revenue,
 * creates a new numbered output folder with a global result CSV, and appends the parameter row to
 * a shared version file. Each call to simulation re-initialises CloudSim and builds files, VMs,
 * cloudlets, two brokers and a DatacenterMORMEC that runs dataReplicationMORM before the
 * simulation starts; afterwards one stats row is appended to the global CSV. The static lists are
 * shared state: createVms must fill vmlist before createNetworkTopology and createDatacenter read
 * it.
 */
package experiences.standalone;

import dorraLix.CloudletBroker;
import dorraLix.DatacenterEC;
import dorraLix.DatacenterMORMEC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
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

/**
 * Simulation setup for case studies.
 * 
 */
public class SA_XP2_MORM {
	/**
	 * The parameter fields are filled by main in this exact order, which must match both the line
	 * order of the input CSV and the column header written by updateVersionResultFile.
	 */
	private static int	NB_FILE					;
	private static int	FILE_SIZE_MIN			;
	private static int	FILE_SIZE_MAX			;
	private static int	NB_CLOUDLET				;
	private static int	CLOUDLET_LENGTH_MIN		;
	private static int	CLOUDLET_LENGTH_MAX		;
	private static int	CLOUDLET_PES_NB			;
	private static int	LAST_CLOUDLET_SEND		;
	private static int	VM_PER_HOST				;
	private static int	VM_PER_DC				;
	private static int	DC_PER_REGION			;
	private static int	REGION_PER_CLOUD		;
	private static int	VM_PES_NB				;
	private static int	VM_MIPS					;
	private static int	VM_RAM					;
	private static int	VM_BW					;
	private static int	VM_SIZE					;
	private static int	VM_DISK_SIZE    		;
	private static int	VM_COUNT				;
	private static int	HOST_RAM     			;
	private static int	HOST_HDD        		;
	private static double	PER_INTER_REG_BW    ;
	private static double	PER_INTRA_REGION_BW ;
	private static double	PER_INTRA_DATACENTER_BW ;
	private static double PER_INTER_REG_DELAY    ;
	private static double PER_INTRA_REGION_DELAY ;
	private static double 	PER_INTRA_DATACENTER_DELAY ;
	private static double RESP_TIME_SLO         ;
	private static double PER_INTER_REG_BW_COST    ;
	private static double EXEC_COST			    ;
	private static double PER_INTRA_REGION_BW_COST ;
	private static double PER_INTRA_DATACENTER_BW_COST ;
	private static double PER_MO_STORAGE_COST    ;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET     ;
	/**
	 * Total revenue for one run, derived in main as REVENUE_PER_CLOUDLET times NB_CLOUDLET; for
	 * example 2.0 per cloudlet and 500 cloudlets gives 1000.0.
	 */
	private static double REVENUE				;
	/**
	 * Rebuilt on every run; createVms fills vmlist, and both createNetworkTopology and
	 * createDatacenter read it afterwards.
	 */
	private static List<Vm>           vmlist;
	private static List<File> filelist;
	private static List<Cloudlet>     cloudletlist;
	
	private static String root_path_directory		= System.getProperty("user.dir")+"/experience/";
	/**
	 * Output names use substring(4) of this name, so "Var_XP_2" contributes "XP_2"; a name shorter
	 * than four characters would make substring throw.
	 */
	private static String original_file_name		= "Var_XP_2";
	private static String original_variable_path_file ;
	
	private static String result_path_directory     ;
	private static String result_file				;
	private static String global_result_file		;
	private static String strategyName 				= "MORM";
	
	
	public static void main(String[] args) {
		int i = 0;
		// Values are positional: index i advances by one per field, so inserting a parameter means
		// shifting every later read and the header in updateVersionResultFile.
		String [] valuesVariable	=  getOriginalVariables(root_path_directory, original_file_name); 
		NB_FILE 					= Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MIN 				= Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MAX 				= Integer.parseInt(valuesVariable[i]);
		i++;
		NB_CLOUDLET 				= Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MIN 		= Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MAX 		= Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_PES_NB 			= Integer.parseInt(valuesVariable[i]);
		i++;
		LAST_CLOUDLET_SEND 			= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_HOST 				= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_DC 					= Integer.parseInt(valuesVariable[i]);
		i++;
		DC_PER_REGION 				= Integer.parseInt(valuesVariable[i]);
		i++;
		REGION_PER_CLOUD			= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PES_NB 					= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_MIPS 					= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_RAM 						= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_BW 						= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_SIZE 					= Integer.parseInt(valuesVariable[i]);
		i++;
		VM_DISK_SIZE 				= Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_RAM 					= Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_HDD 					= Integer.parseInt(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW 				= Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW 				= Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW 				= Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_DELAY 					= Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_DELAY 				= Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_DELAY 				= Double.parseDouble(valuesVariable[i]);
		i++;
		RESP_TIME_SLO			= Double.parseDouble(valuesVariable[i]);
		i++;
		EXEC_COST			= Double.parseDouble(valuesVariable[i]);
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
		
		// Both derived values depend on fields parsed above, so they can only be computed once all
		// parameters are read.
		VM_COUNT   = getVmCount();
		REVENUE  = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run detail files share the global file's folder and index; for example
		// ".../Global_Result_MORM_XP_2_N3" becomes ".../Result_MORM_XP_2_N3", and run 4 then
		// writes ".../Result_MORM_XP_2_N3_4.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// Each run draws fresh random file sizes, file placements, cloudlets and failure
		// probabilities, so the 25 rows differ even with identical parameters.
		for (i = 0 ; i < 25 ; i++) {
		simulation(i);
		}
		
	}
	
	/**
	 * Any exception thrown during setup or simulation is printed here and only that run is lost;
	 * main's loop goes on to the next index.
	 */
	private static void simulation(int i) {
	try {
		System.out.println(i);
		// First step: Initialize the CloudSim package. It should be called
		// before creating any entities.
		int num_user = 1;   // number of grid users
		Calendar calendar = Calendar.getInstance();
		boolean trace_flag = false;  // mean trace events

		// Initialize the CloudSim library
		CloudSim.init(num_user, calendar, trace_flag);

		// VMs go through this broker while cloudlets go through clBroker, yet every cloudlet
		// carries this broker's id as its user id.
		DatacenterBroker broker = createBroker("Final_Broker");
		CloudletBroker clBroker = new CloudletBroker("First_broker",LAST_CLOUDLET_SEND);
		clBroker.setDistrib ( "UniformDistr" , 0 , LAST_CLOUDLET_SEND );
		
		// Order matters: files exist before VMs so they can be placed on them, and before
		// cloudlets so each cloudlet can require one.
		filelist	  = createFile();
		vmlist        = createVms(broker.getId(), filelist);
		cloudletlist  = createCloudlets(broker.getId(),filelist);

		broker.submitVmList(vmlist);		
		clBroker.submitCloudlet(cloudletlist);
		// Build the network topology between the VMs on the first run only
		if (i == 0) {
			createNetworkTopology();
		}
		
		// The datacenter is built after VMs are submitted and before startSimulation, so its
		// replication step sees the final vmlist and filelist.
		DatacenterEC datacenter = createDatacenter("DC_",i);

		// Starts the simulation
		CloudSim.startSimulation();

		CloudSim.stopSimulation();

		// Statistics are read after stopSimulation, when the datacenter totals for the run are
		// complete.
		writeDatacenterStats(datacenter);
	}
	catch (Exception e) {
	    e.printStackTrace();
	    Log.printLine("Unwanted errors happen");
	}
	}
	
	
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET*NB_CLOUDLET;
	}

	/**
	 * For example 4 VMs per datacenter, 3 datacenters per region and 2 regions gives 24 VMs.
	 */
	private static int getVmCount() {
		return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
	}

	/**
	 * The path is built from the static fields, not from the two parameters, which appear only in
	 * the error messages.
	 */
	public static String[] getOriginalVariables (String new_root_path_directory, String new_original_file_name) {
		original_variable_path_file 	= root_path_directory +"input/"+original_file_name+".csv";
		System.out.println( original_variable_path_file);
		java.io.FileReader original_variable_reader = null;
		java.io.BufferedReader original_buffered_reader;
		String 	sCurrentLine;
		int 	i = 0;
		// Sized for exactly 34 parameters; a 35th line throws ArrayIndexOutOfBoundsException,
		// which is not caught here, and fewer lines leave null entries that make main's parse
		// calls fail.
		String [] varValues = new String [34];
		// Each line holds "name,value"; only the value is kept
		try {
			original_variable_reader			= new java.io.FileReader(new java.io.File(original_variable_path_file));
			original_buffered_reader			= new java.io.BufferedReader(original_variable_reader);
			
					while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
						// Every line, including the first, is treated as data, so the file must
						// have no header row and each line needs a comma, otherwise index 1 is out
						// of bounds.
						varValues[i] = sCurrentLine.split(",")[1];
						i++;
					}
		// Returning inside the try still runs the finally block, so the reader is closed on
		// success as well.
		return varValues;
		}
		 catch (java.io.FileNotFoundException e) {
			System.out.println( "Original Variable File: "+ new_original_file_name+ "\nPlaced normally in: "+ new_root_path_directory +"\nIs not found");
			e.printStackTrace();
		} catch (java.io.IOException e) {
			System.out.println( "Cannot access to the file:"+ new_original_file_name+ "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		} finally {
			if (original_variable_reader != null) {
				try {
					original_variable_reader.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after an I/O error, returning whatever entries were filled, with the rest
		// null.
		return varValues;
	}
	
	/**
	 * Returns the global result file path without its ".csv" extension; callers append the
	 * extension themselves.
	 */
	public static String initGlobalResultFile (String new_root_path_directory, String drStrategy, String new_original_file_name) {
		result_path_directory			= root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath 		= new java.io.File(result_path_directory);
		String resultDir ;
		String dirName ;
		int index_result;
		
		// Init result Index at the correct number
	    if (!ResultPath.exists()){
	    	ResultPath.mkdirs();
	    	index_result = 1 ; 
	    	}
	    else { 
	    	// The starting index is the number of entries already in the strategy folder,
	    	// including version_XP.csv; for example version_XP.csv plus Resultat_MORM_XP_2_N1
	    	// gives 2.
	    	index_result 	= (ResultPath.list().length);		
	    	}
	    
	 // Find the correct name for the result's folder
		dirName	= "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		resultDir 		= result_path_directory + dirName;
		ResultPath 			   = new java.io.File(resultDir);
		
		// Increments the index until no folder of that name exists, so an earlier run's results
		// are never overwritten.
		while (ResultPath.exists()){
			index_result++;
			dirName	= "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir 		= result_path_directory + dirName;
			ResultPath 			   = new java.io.File(resultDir);
		}
	    
	    ResultPath.mkdirs(); 	
	    
    // Create the columns name at the first line of the file
	    java.io.FileWriter file ;
	    String result ; 
	    
	    result	= resultDir + "Global_Result_"+drStrategy+"_"+ new_original_file_name.substring(4)+"_N"+index_result;	
	    try {
	    	file	= new java.io.FileWriter(result+".csv");
		    // The 19 columns must stay in the same order as the values that writeDatacenterStats
		    // concatenates.
		    file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
		    file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    
	    return result;
	}

	/**
	 * Appends one row per program launch to version_XP.csv, linking the result file name to the
	 * parameter values used.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		String [] path_level	= result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		String versionFile	= root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the file is first created; later launches only append
		// rows.
		if(!versionResultFile.exists()){
			try {
			    java.io.FileWriter file = new java.io.FileWriter(versionFile);
			    file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
			    file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Values are joined with commas and the last one ends the row with a newline, so the row
		// has the file name plus all 34 values.
		for (int i = 0 ; i < valuesVariable.length ;i++){
			if (i == valuesVariable.length - 1) {
				varValues += valuesVariable[i] + "\n";
			}
			else {
				varValues += valuesVariable[i] + ",";
			}
		}
		
		try {
			java.io.FileWriter file = new java.io.FileWriter(versionResultFile,true);
			 file.append(varValues);
			 file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates the datacenter.
	 *
	 * @return the datacenter
	 */
	private static DatacenterEC createDatacenter(String name, int run){
		List<Host> hostList   = new ArrayList<>();
		
		// Constitue le Host selon nombre de VM par Host => Pour le moment doit correspondre pour chaque VM (CPU + RAM + BW)
		int mips = VM_MIPS;
		int ram  = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST ;//in Megabits/s
		
		// Creates as many hosts as needed to hold every VM; for example 24 VMs at 5 per host gives
		// ceil(4.8) = 5 hosts.
		for (int i = 0 ; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) ; i++) {
		// Il y a autant de Host que nécessaire que l'on peut créater de VM	
			
			List<Pe> peList = new ArrayList<>();
			// Each host gets VM_PER_HOST processing elements of VM_MIPS each, with bandwidth VM_BW
			// times VM_PER_HOST.
			for ( int j = 0 ; j < VM_PER_HOST ; j++) {
				// Chaque Pe correspond à une VM sur l'hôte
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			
			hostList.add(new Host(i,
	    		new RamProvisionerSimple(ram),
	    		new BwProvisionerSimple(bw),
	    		storage,
	    		peList,
	    		new VmSchedulerTimeShared(peList)));
		}

		// Datacenter characteristics.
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

		// Generate randomly the failure probability of each VM
		Random rng = new Random();
		// One probability per VM, indexed in vmlist order, so vmlist must already be filled for
		// this run.
		float[] probabilityFailure = new float[vmlist.size()];
		
		// Asssign failure probability for each VM
		for (int i = 0 ; i<probabilityFailure.length ; i++) {
			// nextFloat is in [0, 1), so each VM's failure probability lies in [0, 0.15).
			probabilityFailure[i] = (float) (rng.nextFloat() * 0.15);
		}
	
		// Define the Datacenter object as null
		DatacenterMORMEC datacenter = null;
	try {
		// If construction or replication throws, the exception is printed and rethrown, so
		// simulation skips the run.
		datacenter = new DatacenterMORMEC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, true,result_file+"_"+run+".csv", VM_PER_HOST);
		// Every cost, SLO and failure setting is applied before dataReplicationMORM is invoked, so
		// replication runs with this run's configuration.
		datacenter.setResponseTimeSLO(RESP_TIME_SLO);		
		datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
		datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
		datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
		datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
		datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
		datacenter.setExecutionCost(EXEC_COST);
		datacenter.setRevenue(REVENUE);
		datacenter.setFailureProb(probabilityFailure);
		
		// Call the dataReplication method
		datacenter.dataReplicationMORM(vmlist,filelist);
	}
	catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e);
	}
		return datacenter;
	}

	/**
	 * Returns null if construction fails; simulation then fails on broker.getId() and its catch
	 * drops the run.
	 */
	private static DatacenterBroker createBroker(String name)
	{
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
	    e.printStackTrace();
	    return null;
		}
			return broker;
	}

	private static List<File> createFile() {
		List<File> fileList = new ArrayList<>();
		// Création de la liste de file
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rng = new Random();
		
		for(int i = 0 ; i < NB_FILE ; i++) {
			
			
			// nextInt's bound is exclusive, so sizes fall in [FILE_SIZE_MIN, FILE_SIZE_MAX); for
			// example 100 and 500 give 100 to 499. FILE_SIZE_MAX must exceed FILE_SIZE_MIN,
			// because a non-positive bound makes nextInt throw IllegalArgumentException.
			int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN); // file_size between FILE_SIZE_MIN and FILE_SIZE_MAX
			file_size += FILE_SIZE_MIN;
			File file;
			try {
				// The name is a letter from i%26 plus the number i/26. For example, i = 27 gives
				// "relB1" and i = 260 gives "relA10".
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file= null;
				e.printStackTrace();
			}
			fileList.add(file) ;
		}
		
		
		return fileList;
		
	}
	
	/**
	 * VM ids run from 0 in region, then datacenter, then node order, so id equals list position,
	 * which createCloudlets and createNetworkTopology both rely on.
	 */
	private static List<Vm> createVms(int bokerId, List<File> fileList) {
		
		// Creates a container to store VMs. This list is passed to the broker later
		ArrayList<Vm> listofVm = new ArrayList<>();

		Random rng = new Random();
				
			long size		= VM_SIZE;    //image size (MB)
			int ram			= VM_RAM; //vm memory (MB)
			long bw			= VM_BW;
			int pesNumber	= VM_PES_NB; //number of cpus
			String vmm		= "Xen"; //VMM name
	
			// create VM
			int id = 0;
			// Le nom d'une VM suit la logique =>(rNrN)VM_id => R1Regsion et D2DataCenter
		
			for (int reg = 1; reg < (REGION_PER_CLOUD+1) ; reg++) {
				for (int dc = 1 ; dc  < (DC_PER_REGION+1); dc++) {
					for (int node = 1 ; node < (VM_PER_DC+1) ; node++) {
						int mips = VM_MIPS;
						// Encodes position as digits; region 2, datacenter 3, node 5 gives 23005.
						int hierName = reg*10000+dc*1000+node;
						int diskSize = VM_DISK_SIZE*100;
						// it must be exist in the policy
						Storage stor = null;
						try {
							stor = new HarddriveStorage(diskSize);
						} catch (ParameterException e) {
							e.printStackTrace();
						}
		
						// Create the corresponding VM
						Vm vm = new Vm(id, bokerId, 
						mips, pesNumber, ram, bw, 
						size, stor, vmm, hierName, 
						new CloudletSchedulerTimeShared());
						
						listofVm.add(vm)	;
						
						id++;
						}
				}
			
		}
			
			
		
		// Distribue les différents fichiers aléatoirement au infrastructure
			int vmChosen;
				
			for (File file : fileList) {
				// Each file is placed on exactly one uniformly chosen VM; the bound VM_COUNT
				// equals the list size built by the loops above.
				vmChosen = rng.nextInt(VM_COUNT);
				
				
				listofVm.get(vmChosen).addFile(file);
				
			}
			
		return listofVm;

	}

	/**
	 * Creates the cloudlet list.
	 *
	 * @param brokerId the broker id
	 * @param fileList the files the cloudlets may require
	 * @return the list< cloudlet>
	 */
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
		// Builds NB_CLOUDLET plus LAST_CLOUDLET_SEND cloudlets; for example 500 and 100 give 600.
		List<Cloudlet> cloudletList = new ArrayList<>();

		Random rng = new Random();

		UtilizationModel UM = new UtilizationModelFull();

		long outputSize = 10; //file size

		for (int i = 0; i < (NB_CLOUDLET + LAST_CLOUDLET_SEND); i++) {
		    // Same exclusive-bound rule as file sizes: lengths lie in [CLOUDLET_LENGTH_MIN,
		    // CLOUDLET_LENGTH_MAX) and the maximum must exceed the minimum.
		    long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);//in SI units
		    length += CLOUDLET_LENGTH_MIN;
		    int pes_number = CLOUDLET_PES_NB; // number of cpus
		    // Picks a required file uniformly; its size becomes the cloudlet's input size and its
		    // name the required file to be located at run time.
		    File fileChosen = fileList.get(rng.nextInt(NB_FILE));
		    Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);

		    cloudlet.addRequiredFile(fileChosen.getName());

		    cloudlet.setUserId(brokerId);
		    
		    // VMs are assigned round robin; with 24 VMs, cloudlet 25 goes to VM 1.
		    cloudlet.setVmId(i%VM_COUNT);
		    // add the cloudlet to the list
		    cloudletList.add(cloudlet);
			}
		
		return cloudletList;
	}
	
	/**
	 * Adds a link for every ordered VM pair, self pairs included, so VM_COUNT squared links; the
	 * class of each link is chosen from the two VMs' getRegion and getSubRegion values.
	 */
	private static void createNetworkTopology() {
		for (int i = 0 ; i < VM_COUNT ; i++) {

			Vm srcVm = vmlist.get(i);
			for (int j = 0 ; j < VM_COUNT ; j++) {
				Vm dstVm = vmlist.get(j);
				int srcRegion	= srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion	= dstVm.getRegion();
				int dstDc	= dstVm.getSubRegion();
				// Links default to the inter-region values and are narrowed to intra-region, then
				// intra-datacenter, only when the regions, and then the sub-regions, match.
				double delay = PER_INTER_REG_DELAY;
				double bw	= PER_INTER_REG_BW;
				
				
				if (srcRegion == dstRegion) {
					delay	= PER_INTRA_REGION_DELAY ;
					bw	= PER_INTRA_REGION_BW ;
					
					if (srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY ;
						bw = PER_INTRA_DATACENTER_BW ;
						
						}
					}
					NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
				}
}
	}

	/**
	 * This method will be invoked at the end of the simulation run in order to output the cost and energy of the datacenter
	 * @param datacenter
	 */
	public static void writeDatacenterStats(DatacenterEC datacenter){
		// Forcing '.' as the decimal separator keeps decimal commas of some locales from breaking
		// the CSV columns.
		java.text.DecimalFormatSymbols ds = new java.text.DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Prints at most four decimals; for example 12.345678 is written as 12.3457.
		java.text.DecimalFormat dft = new java.text.DecimalFormat("####.####",ds);
		 
		String data = datacenter.getName()+","+ dft.format(datacenter.getEnergyConsum()) + "," + dft.format(datacenter.getTotalCpuEnergy()) + "," + dft.format(datacenter.getTotalRamEnergy()) + "," + dft.format(datacenter.getTotalNicEnergy()) + "," + dft.format(datacenter.getTotalHddEnergy()) + "," + dft.format(datacenter.getReplicationEventCounter()) + "," + dft.format(datacenter.getNumberOfSLABreach())
				+ "," + dft.format(datacenter.getInterRegionTransfer())+ "," + dft.format(datacenter.getIntraRegionTransfer())  + "," + dft.format(datacenter.getIntraDatacenterTransfer()) + "," + dft.format(datacenter.getInterRegionBwCostTotal())+ "," + dft.format(datacenter.getIntraRegionBwCostTotal())+ "," + dft.format(datacenter.getIntraDatacenterBwCostTotal())  + "," +  dft.format(datacenter.getBwCostTotal()) 
				+ "," +  dft.format(datacenter.getStorageCostTotal())+ "," +  dft.format(datacenter.getExecutionCostTotal())+ "," +  dft.format(datacenter.getPenaltyCostTotal()) + "," +  dft.format(datacenter.getRevenue()) +"\n";
		 
		java.io.FileWriter file;
		try {
			// Opens in append mode, so each run adds one row under the header created by
			// initGlobalResultFile, named DC_ followed by the run index.
			file = new java.io.FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		
	}

}
