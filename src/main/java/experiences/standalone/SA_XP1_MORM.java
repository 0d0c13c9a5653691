/*
 * Runs a CloudSim replication experiment 25 times with parameters read from a CSV file and appends
 * one line of statistics per run to a shared result CSV. main parses the 34 input values into
 * static fields, derives the VM count and revenue, creates a fresh numbered output directory and
 * logs the parameters to a version table. Each run builds files, VMs, cloudlets and a datacenter
 * from those statics and reads the energy and cost totals back after the simulation. createVms
 * must run before createNetworkTopology and createDatacenter, because both read the static vmlist
 * (createDatacenter also reads filelist).
 */
package experiences.standalone;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.DatacenterMORMEC;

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

/**
 * UTILISE LE DATACENTERMORMEC
 */
public class SA_XP1_MORM {

	
	/**
	 * The int and double statics below are filled once by main, in the same order as the lines of
	 * the input CSV, and are read by every run.
	 */
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;
	
	// PARAM DATACENTER
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	
	// PARAM VM
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	
	/**
	 * Total number of VMs across all regions; set by getVmCount after parsing, and used as the
	 * bound for file placement, cloudlet routing and topology loops.
	 */
	private static int VM_COUNT;
	
	// PARAM HOST
	private static int HOST_RAM;
	private static int HOST_HDD;
	
	
	// PARAM NETWORK
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	
	// COST STUFF	
	private static double RESP_TIME_SLO;
	
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	/**
	 * Derived as REVENUE_PER_CLOUDLET * NB_CLOUDLET and passed to each datacenter.
	 */
	private static double REVENUE;
	
	/**
	 * Replaced at the start of every run; createDatacenter and createNetworkTopology read these
	 * statics instead of taking parameters.
	 */
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	// FILE STUFF
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	private static String original_file_name = "Var_XP_1";
	private static String original_variable_path_file;
	
	private static String result_path_directory;
	/**
	 * Prefix for the per-run CSVs; each datacenter gets result_file + "_" + run + ".csv".
	 */
	private static String result_file;
	/**
	 * Path of the aggregate CSV without its ".csv" extension; writeDatacenterStats appends ".csv"
	 * when opening it.
	 */
	private static String global_result_file;
	
	private static String strategyName = "MORM";

	public static void main(String[] args) {
		
		int i = 0;
		// The input file must have one line per parameter, in exactly the order parsed below; a
		// missing line leaves a null entry and parseInt then throws.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
    	
		// recuperation et variable et assignation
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
	
		// Must follow the parsing of VM_PER_DC, DC_PER_REGION and REGION_PER_CLOUD, which it
		// multiplies.
		VM_COUNT = getVmCount();
		
		// Calcul revenue
		
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		
		// Per-run files share the global file's directory and suffix, e.g.
		// ".../Global_Result_MORM_XP_1_N2" becomes ".../Result_MORM_XP_1_N2".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
				
		updateVersionResultFile(result_file, valuesVariable);
		
		// Each pass re-initialises CloudSim and builds a new datacenter named "DC_" + i, so the
		// runs differ only in their random draws.
		for (i=0; i<25; i++) {
			simulation(i);
		}
		
	}
	
	/**
	 * An exception anywhere in a run is printed and swallowed, so the loop in main goes on to the
	 * next run and no stats line is written for the failed one.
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

	            // Second step: Create the brokers
	            DatacenterBroker broker = createBroker("Final_Broker");
	
	            // Cloudlets go through this broker, while the VMs are submitted to the
	            // DatacenterBroker; both use the broker id as the owning user.
	            CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
	            clBroker.setDistrib("UniformDistr",0, LAST_CLOUDLET_SEND);
	            
	            // Third step: Create files, VMs and cloudlets
	            filelist = createFile();
	            // Both the VMs and the cloudlets take the DatacenterBroker's id as their user id,
	            // and both are built from the same file list so cloudlets can name files that some
	            // VM holds.
	            vmlist = createVms(broker.getId(),filelist);
	            cloudletlist = createCloudlets(broker.getId(), filelist);
	
	            // send the VMs to the broker
	            broker.submitVmList(vmlist);
	            clBroker.submitCloudlet(cloudletlist);

	            // the network topology is only built for the first run
	            if(i==0) createNetworkTopology();
	            
	            // The datacenter is created after the broker submissions because it reads vmlist
	            // and filelist to draw failure probabilities and place replicas.
	            DatacenterEC datacenter = null;
	            
	            
	            datacenter = createDatacenter("DC_", i);
	            
	            // Sixth step: Starts the simulation
	            CloudSim.startSimulation();
	
	            CloudSim.stopSimulation();
	
	            // Final step: write the datacenter stats
	
	            writeDatacenterStats(datacenter);

	        } catch (Exception e) {
	            e.printStackTrace();
	            Log.printLine("Unwanted errors happen");
	        }
	}

	/**
	 * Example: 0.5 per cloudlet with 200 cloudlets gives 100.0; the extra LAST_CLOUDLET_SEND
	 * cloudlets made in createCloudlets are not counted.
	 */
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}

	/**
	 * Example: 5 VMs per DC, 2 DCs per region and 3 regions give 30 VMs.
	 */
	private static int getVmCount() {
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	/**
	 * The path is built from the static root and file name fields; the two parameters only appear
	 * in the error messages. Each line's second comma-separated field is kept, e.g. "NB_FILE,100"
	 * stores "100".
	 */
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
    	original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
    	System.out.println(original_variable_path_file);
    	
    	FileReader original_variable_reader;
    	BufferedReader original_buffered_reader = null;

    	int i = 0;
    	// Sized for exactly the 34 parameters parsed in main; a 35th line throws
    	// ArrayIndexOutOfBoundsException, which neither catch block handles.
    	String[] varValues = new String[34];
    	
    	try {
    		original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
    		String sCurrentLine;
    		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
    			varValues[i] = sCurrentLine.split(",")[1];
    			i++;
    		}
    		original_buffered_reader.close();
			return varValues;
    	} catch (FileNotFoundException e) {
    		System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		} finally {
			if (original_buffered_reader != null) {
				try {
					original_buffered_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	
		// Reached only after a caught exception; the array is then partly or wholly null, and
		// main's parsing will throw.
		return varValues;
	}
	
	/**
	 * The first candidate index is the number of entries already in the strategy folder (1 if it
	 * was just created), then it is raised until no directory of that name exists. Example: a
	 * folder holding version_XP.csv and "Resultat_MORM_XP_1_N1" gives 2 entries, so the run uses
	 * "_N2". substring(4) drops the first four characters, so "Var_XP_1" becomes "XP_1".
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		result_path_directory = root_path_directory+"output/" + drStrategy + "/";
		
		java.io.File ResultPath = new java.io.File(result_path_directory);
		String dirName;
		String resultDir;

		int index_result;
		if(!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
			
		}
		else {
			index_result = ResultPath.list().length;			
		}

		dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
		resultDir = result_path_directory + dirName;
		ResultPath = new java.io.File(resultDir);
		
		while(ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
			resultDir = result_path_directory + dirName;
			ResultPath = new java.io.File(resultDir);
			
		}
		ResultPath.mkdirs();
		
		// Returned without an extension; only the header row is written here, and later rows come
		// from writeDatacenterStats.
		String result = resultDir+"Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;
		
		FileWriter file;
		try {
			file = new FileWriter(result + ".csv");

			// Column order must match the value order in writeDatacenterStats.
			file.append("DC"+","+"EnergyTot"+","+"EnergyCPU"+","+"EnergyRAM"+","+"EnergyNIC"+","+"EnergyHDD"+","+"TotRep"+","+"NbBreach"+","+"InterRegionTransfer"+","+"IntraRegionTransfer"+","+"IntraDCTransfer"+","+"InterRegionCost"+","+"IntraRegionCost"+","+"IntraDCCost"+","+"NetworkCost"+","+"StorageCost"+","+"ExecutionCost"+","+"PenaltyCost"+","+"Revenue"+"\n");
			
			file.close();
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Adds one row to the shared version_XP.csv in the strategy folder, linking the run's file
	 * name (the last path segment, e.g. "Result_MORM_XP_1_N2") to all raw parameter strings. That
	 * file also counts as an entry when initGlobalResultFile picks the next index.
	 */
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
		
		String[] path_level = result_filepath.split("/");
		
		String filename = path_level[path_level.length-1];
		
		String varValues = filename + ",";
		
		String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";
		
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		
		// The header is written only when the file is first created; later launches append beneath
		// it, so the column order must stay in step with the order in which main parses the
		// parameters.
		if(!versionResultFile.exists()) {
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,"+"NB_FILE,"+"FILE_SIZE_MIN,"+"FILE_SIZE_MAX,"+"NB_CLOUDLET,"
						+"CLOUDLET_LENGTH_MIN,"+"CLOUDLET_LENGTH_MAX,"+"CLOUDLET_PES_NB,"+"LAST_CLOUDLET_SEND,"
						+"VM_PER_HOST,"+"VM_PER_DC,"+"DC_PER_REGION,"+"REGION_PER_CLOUD,"
						+"VM_PES_NB,"+"VM_MIPS,"+"VM_RAM,"+"VM_BW,"+"VM_SIZE,"+"VM_DISK_SIZE,"
						+ "HOST_RAM,"+"HOST_HDD,"
						+"PER_INTER_REG_BW,"+"PER_INTRA_REGION_BW,"+"PER_INTRA_DATACENTER_BW,"
						+"PER_INTER_REG_DELAY,"+"PER_INTRA_REGION_DELAY,"+"PER_INTRA_DATACENTER_DELAY,"
						+"RESP_TIME_SLO,"
						+"EXEC_COST,"+"PER_INTER_REG_BW_COST,"+"PER_INTRA_REGION_BW_COST,"+"PER_INTRA_DATACENTER_BW_COST,"+"PER_MO_STORAGE_COST,"+"PER_BREACH_PENALTY_COST,"+"REVENUE_PER_CLOUDLET"+"\n");
				
				file.close();
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		for (int i = 0; i<valuesVariable.length; i++) {
			if(i == valuesVariable.length -1) {
				varValues += valuesVariable[i] + "\n";
			} else {
				varValues += valuesVariable[i] + ",";
			}
		}
		
		try {
			// Opened in append mode so earlier experiments' rows are kept.
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			
			file.close();
		
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
    
	
	/**
     * Creates the datacenter used for the given run
	 * @param run index of the run, appended to the datacenter and result file names
     */
	private static DatacenterEC createDatacenter(String name, int run){
        
        // Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores.
        
        int mips = VM_MIPS;

        // 3. Create PEs and add these into a list.

        //4. Create Host with its id and list of PEs and add them to the list
        // of machines
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host HDD (MB)
        // Host bandwidth is the sum of its VM slots' bandwidth, so a full host can grant every VM
        // its VM_BW.
        int bw = VM_BW * VM_PER_HOST;

        // One host per VM_PER_HOST VMs, rounded up: 10 VMs at 4 per host gives ceil(2.5) = 3
        // hosts. Each host has one PE per VM slot, so 12 PEs here.
        for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
        	List<Pe> peList = new ArrayList<Pe>();
            for (int j=0; j<VM_PER_HOST; j++) {
            	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            
            hostList.add(
            		new Host(
            				i,
                            new RamProvisionerSimple(ram),
                            new BwProvisionerSimple(bw),
                            storage,
                            peList,
                            new VmSchedulerTimeShared(peList)));
        }
        

        
        // 5. Create a DatacenterCharacteristics object that stores the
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
        
        Random rng = new Random();
   	 	
        // One failure probability per VM, drawn uniformly from [0, 0.15), e.g. nextFloat 0.4 gives
        // 0.06.
        float[] probabilityFailure = new float[vmlist.size()];
        
        for (int i=0; i<probabilityFailure.length; i++) {
        	probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
        }
        
        // 6. Finally, we need to create a DatacenterMORMEC object.
        DatacenterMORMEC datacenter = null;
        try {
            // The datacenter name gets the run index, e.g. "DC_3", and its per-run output file is
            // result_file + "_3.csv".
            datacenter = new DatacenterMORMEC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, true, result_file+"_"+run+".csv", VM_PER_HOST);
            
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
        	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
        	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
        	datacenter.setExecutionCost(EXEC_COST);
        	datacenter.setRevenue(REVENUE);
        	datacenter.setFailureProb(probabilityFailure);
        	
        	// Called after all cost and failure setters, with the current run's VMs and files.
        	datacenter.dataReplicationMORM(vmlist, filelist);
        	
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so simulation skips the run.
        return datacenter;
    }
    
    
    /**
     * Returns null on failure; simulation then fails on broker.getId() and its catch skips the
     * run.
     */
    private static DatacenterBroker createBroker(String name){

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
    	List<File> fileList = new ArrayList<File>();
    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	
    	File file;
    	
    	Random rng = new Random();
    	
    	for (int i = 0; i<NB_FILE; i++) {
    		// nextInt needs a positive bound, so FILE_SIZE_MAX must exceed FILE_SIZE_MIN. With 100
    		// and 500, nextInt(400) yields 0..399 and sizes fall in 100..499; the maximum itself
    		// is never produced.
    		int file_size = rng.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
    		file_size += FILE_SIZE_MIN;
    		
			try {
				// Name is a letter then the number i/26, e.g. i=27 gives "relB1" and i=260
				// gives "relA10".
				file = new File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that fails construction is still added as null, so fileList always holds
				// NB_FILE entries.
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
        int ram = VM_RAM; //vm memory (MB)
        long bw = VM_BW; //vm bandwidth (Megabits/s)
        int pesNumber = VM_PES_NB;
        String vmm = "Xen";
        
        // create VMs
        int id = 0;
        
                
        // VM ids run 0..VM_COUNT-1 in region, then datacenter, then node order, so the nested
        // counts must multiply to VM_COUNT for the random picks below to stay in range.
        for (int reg=1; reg<REGION_PER_CLOUD+1; reg++) {
        	for (int dc=1; dc<DC_PER_REGION+1; dc++) {
                for (int node=1; node<VM_PER_DC+1; node++) {
               	 
                	int mips = VM_MIPS;

                	// hierarchical name: region, datacenter and node digits
                	int hierName = reg*10000;
                	 		hierName += dc*1000;
                	 			hierName += node;
                	 
                	// Each VM's disk is VM_DISK_SIZE * 100; if construction throws, the VM gets a
                	// null storage.
                	int diskSize = VM_DISK_SIZE*100; 
        		 			Storage stor = null;
							try {
								stor = new HarddriveStorage(diskSize);
							} catch (ParameterException e) {
								e.printStackTrace();
							}
        		 	
                	Vm vm= new Vm(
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
        
        // Each file is first placed on one VM chosen uniformly; a VM may receive several files or
        // none.
        for( File file : fileList) {
        	int vmChosen = rng.nextInt(VM_COUNT);
        	listofVm.get(vmChosen).addFile(file);
        }
        
        return listofVm;
    }
    
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
    	
        List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();

        // Cloudlet properties
        Random rng = new Random();
        
        UtilizationModel UM = new UtilizationModelFull();

        long outputSize = 10;
        
        // Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets with ids 0 upward.
        for(int i=0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++){
			// Same half-open rule as file sizes: CLOUDLET_LENGTH_MAX must exceed
			// CLOUDLET_LENGTH_MIN, and lengths fall in [MIN, MAX - 1].
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN);
			length += CLOUDLET_LENGTH_MIN;
			
            int pes_number = CLOUDLET_PES_NB;
            
            File fileChosen = fileList.get(rng.nextInt(NB_FILE));
            
			// The input size equals the chosen file's size and the output size is fixed at 10; the
			// full utilisation model is used for CPU, RAM and bandwidth.
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
			cloudlet.addRequiredFile(fileChosen.getName());
			cloudlet.setUserId(brokerId);
			// Cloudlets are spread round-robin over the VMs: with 4 VMs, cloudlet 5 targets VM 1.
			cloudlet.setVmId( i % VM_COUNT);
            cloudletList.add(cloudlet);
        }

        return cloudletList;
    }

    /**
     * Adds a link for every ordered VM pair, self-pairs included, keyed by VM id, so it needs the
     * current vmlist.
     */
    private static void createNetworkTopology() {
    	
    	for(int i=0; i<VM_COUNT; i++) {
    		Vm srcVm = vmlist.get(i);
    		
    		for(int j=0; j<VM_COUNT; j++) {
    			Vm dstVm = vmlist.get(j);
    			
        		int srcRegion = srcVm.getRegion();
        		int srcDc = srcVm.getSubRegion();
        		
        		int dstRegion = dstVm.getRegion();
        		int dstDc = dstVm.getSubRegion();
        		
        		// Starts from the inter-region tier and narrows it: same region gives intra-region
        		// values, and same region and same subregion gives intra-datacenter values.
        		double delay = PER_INTER_REG_DELAY;
        		double bw = PER_INTER_REG_BW;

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
        
    public static void writeDatacenterStats(DatacenterEC datacenter) {
        
        // A fixed '.' separator keeps the CSV parseable under locales that use a decimal comma.
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        
        ds.setDecimalSeparator('.');
        
        // Up to four decimals with no grouping or trailing zeros: 1234.56789 becomes "1234.5679"
        // and 2.5 becomes "2.5".
        DecimalFormat dft = new DecimalFormat("####.####", ds); 
    	
        
        String data = 
        		datacenter.getName()+","+
                dft.format(datacenter.getEnergyConsum())+","+
        		dft.format(datacenter.getTotalCpuEnergy())+","+
        		dft.format(datacenter.getTotalRamEnergy())+","+
        		dft.format(datacenter.getTotalNicEnergy())+","+
        		dft.format(datacenter.getTotalHddEnergy())+","+
        		dft.format(datacenter.getReplicationEventCounter())+","+
        		dft.format(datacenter.getNumberOfSLABreach())+","+
        		dft.format(datacenter.getInterRegionTransfer())+","+
        		dft.format(datacenter.getIntraRegionTransfer())+","+
        		dft.format(datacenter.getIntraDatacenterTransfer())+","+
        		dft.format(datacenter.getInterRegionBwCostTotal())+","+
        		dft.format(datacenter.getIntraRegionBwCostTotal())+","+
        		dft.format(datacenter.getIntraDatacenterBwCostTotal())+","+
        		dft.format(datacenter.getBwCostTotal())+","+
        		dft.format(datacenter.getStorageCostTotal())+","+
        		dft.format(datacenter.getExecutionCostTotal())+","+
        		dft.format(datacenter.getPenaltyCostTotal())+","+
        		dft.format(datacenter.getRevenue())+
        		"\n";
		try {
            // Opened in append mode so each run adds one row under the header written by
            // initGlobalResultFile.
            FileWriter file = new FileWriter(global_result_file+".csv", true);
            
            file.append(data);
            
            file.close();
            
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }
    
}
