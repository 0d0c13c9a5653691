/*
 * Runs a batch of 25 CloudSim simulations of one experiment setup, each with a fresh broker and a
 * DatacenterSLOSpea2FFNoBN datacenter. main first loads the shared static state: the experiment
 * variables, five power and five price profiles from CSV files, the GA parameters and the
 * objective coefficients. Every datacenter built by createDatacenter then receives these static
 * maps and arrays. Each run maps VMs to a profile by region, places data with dataReplicationHS
 * (timed and appended to a strategy-time file), simulates, and writes the datacenter statistics.
 * The order matters: profiles and parameters must be loaded before the first simulation reads
 * them.
 */
package mivivo;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

public class SA_NRAC_Perf_P6_XP1 extends Experience2_Factory{
	public SA_NRAC_Perf_P6_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}

	/**
	 * The array order fixes the profile ids: the file at index k is stored under key k, so ids run
	 * from 0 to 4. price_profils_files.length is also the modulus used in createVmProfile.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index in 0..4. The same map is sent as both the energy and the
	 * price assignment, so a VM's energy and price profiles always share one index.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Filled once in main. Each energy value array has 25 slots and each price value array has 6,
	 * read from the second CSV column.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile= "optiParam/param.csv";
	/**
	 * Two values read from the first line of param.csv and passed to each datacenter through
	 * setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile= "optiParam/coeffGa.csv";
	/**
	 * Six slots each, filled from the first line of coeffGa.csv and coeffGr.csv by getcoeffObjFun.
	 */
	public static  double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile= "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	////////////////////////////////////////// MAIN //////////////////////////////////////////
	public static void main(String[] args) {
		// The constructed object is not kept; root_path_directory and original_file_name, read
		// just below, are static fields not declared in this class.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","Perf_P6");
		int i = 0;
        // Identify data on the file 
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
        experimentSetup(valuesVariable);
        SA_NRAC_Perf_P6_XP1.getEnergyProfils(root_path_directory, original_file_name);
        SA_NRAC_Perf_P6_XP1.getPriceProfils(root_path_directory, original_file_name);
        getPerfProfils(root_path_directory, original_file_name);
        try {
			// Passing false leaves param.csv unchanged, so every launch reads the same two values.
			SA_NRAC_Perf_P6_XP1.getGaParam(false);
			SA_NRAC_Perf_P6_XP1.getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        // Create variation file (alone #test # loop)
        System.out.println("Starting Exemple File Management");
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);        
		// Runs 0 to 24 share the profiles and parameters loaded above. An exception in one run is
		// caught inside simulation, so the next run still starts.
		for (i = 0; i<25; i++) {
			  simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {
            // First step: Initialize the CloudSim package. It should be called before creating any entities
            System.out.println(i);
            int num_user = 1; // number of grid users @ {@link} CloudSim documentation
            Calendar calendar = Calendar.getInstance(); //@ {@link} CloudSim documentation, used to check cloudlets completion time
            boolean trace_flag = false; //@ {@link} CloudSim documentation, used to check trace events
            // CloudSim.init runs at the start of every run, before the broker and datacenter
            // entities for that run are created.
            CloudSim.init(num_user, calendar, trace_flag);

            @SuppressWarnings("unused")
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            // Rebuilt on every run from vmlist; existing VM ids are overwritten rather than
            // duplicated.
            createVmProfile();

            // The topology is built on the first run only; later runs do not rebuild it.
            if(i == 0) createNetworkTopology();
            //Second step: Create DataCenters
            DatacenterSLO datacenter = createDatacenter(strategyName, i);
            
            // Needs the broker, the cloudlet broker and the datacenter to exist already, so it is
            // the last setup step before startSimulation.
            addingFutureCloudlets(clBroker, broker, datacenter);

            // Fifth step: Starts the simulation
            CloudSim.startSimulation();

            // Final step: Stop simulation
            CloudSim.stopSimulation();

            // Print result at the end of simulation
            writeDatacenterStats(datacenter);
            
            // Dropping the references before requesting garbage collection lets this run's objects
            // be reclaimed before the next run starts.
            broker = null; clBroker = null; datacenter = null;
            Runtime.getRuntime().gc();
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
		
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	/**
	 * Reads the five power profile files from root_path_directory+"input/power_profils/"; the two
	 * parameters appear only in error messages. Each line must be "label,value", with the value in
	 * the second column. A line without a comma throws ArrayIndexOutOfBoundsException, and so does
	 * a 26th line, while fewer than 25 lines leave null entries. A missing file stops the program
	 * with a RuntimeException, but other read errors are only printed.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)  {
		// Sets the inherited static path; getPriceProfils overwrites it afterwards.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
        //Try to find the original Variable File
        try {
        	for (String file : energy_profils_files) {
        		int valueIndex = 0;
        		String profil_path_file = original_profils_path_file + file;
        		FileReader original_variable_reader = new FileReader(new File(profil_path_file));
        		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
        		Double[] energyValues = new Double[25];
        		
        		//Read the original Variable file
        		String sCurrentLine = null;
        		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
        			
        			String[] lineContent = sCurrentLine.split(",");
        			String varValues = lineContent[1];
        			energyValues[valueIndex] = Double.parseDouble(varValues);
        			valueIndex++;
        		}
        		original_buffered_reader.close();
        		// The key is the file's position in energy_profils_files; for example,
        		// power_profil_3.csv is stored under 2.
        		SA_NRAC_Perf_P6_XP1.ENERGY_PROFILS.put(profilId, energyValues);
        		profilId++;
        	}
        } catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
        	e.printStackTrace();
        	throw new RuntimeException(e);
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
        	e.printStackTrace();
        }
	}
	
	/**
	 * Follows the same reading rules as getEnergyProfils, reading from input/price_profils/. Each
	 * profile here holds only six slots, so a seventh line throws ArrayIndexOutOfBoundsException.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)  {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
        //Try to find the original Variable File
        try {
        	for (String file : price_profils_files) {
        		int valueIndex = 0;
        		String profil_path_file = original_profils_path_file + file;
        		FileReader original_variable_reader = new FileReader(new File(profil_path_file));
        		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
        		Double[] priceValues = new Double[6];
        		
        		//Read the original Variable file
        		String sCurrentLine = null;
        		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
        			
        			String[] lineContent = sCurrentLine.split(",");
        			String varValues = lineContent[1];
        			priceValues[valueIndex] = Double.parseDouble(varValues);
        			valueIndex++;
        		}
        		original_buffered_reader.close();
        		SA_NRAC_Perf_P6_XP1.PRICE_PROFILS.put(profilId, priceValues);
        		profilId++;
        	}
        } catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
        	e.printStackTrace();
        	throw new RuntimeException(e);
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
        	e.printStackTrace();
        }
	}
	
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region: region 7 gives 2 and
			// region -1 gives 4. Regions that differ by five share a profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	////////////////////////////////////////// CREATE FILE-s //////////////////////////////////////////
   
    protected static List<org.cloudbus.cloudsim.File> createFile() {
        // Creating list of files
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        // Creating file name
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Three sizes are cycled by i: the minimum, the rounded midpoint and the maximum. For
        // example, a min of 100 and a max of 300 give 100, 200, 300, 100, ... for i = 0, 1, 2, 3.
        int [] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
        // Creating files
        for(int i=0; i<NB_FILE; i++){
            int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            // If the constructor throws, f stays null and the null is still added, so the list
            // always ends with NB_FILE elements.
            org.cloudbus.cloudsim.File f = null;
            try {
                // Names are "rel", then a letter for i%26, then a digit for i/26. For example,
                // i=27 gives "relB1"; from the 261st file on, relA10.
                f = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
            } catch (ParameterException e) {
                e.printStackTrace();
            }
            fileList.add(f);
        }
        return fileList;
    }
	
	////////////////////////////////////////// CREATE DATACENTER //////////////////////////////////////////
	
	public static DatacenterSLO createDatacenter(String name, int run){
        // Here are the steps needed to create a datacenter:
        List<Host> hostList = new ArrayList<Host>();

        // Each host gets VM_PER_HOST PEs, each with VM_MIPS MIPS. Host bandwidth is
        // scaled to VM_PER_HOST VMs.
        int mips = VM_MIPS;   
        int ram    = HOST_RAM; // host memory (MB)
        long storage = HOST_HDD;// host storage
        int bw       = VM_BW*VM_PER_HOST;
        
        // There is one host per VM_PER_HOST VMs, rounded up: VM_COUNT 10 with VM_PER_HOST 4 gives
        // ceil(2.5) = 3 hosts.
        for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
            List<Pe> peList = new ArrayList<Pe>();
            // PE ids restart at 0 on each host.
            for (int j=0; j<VM_PER_HOST; j++) {
            	peList.add(new Pe(j, new PeProvisionerSimple(mips))); 
            }
            hostList.add(new Host(
                i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
                storage, peList, new VmSchedulerTimeShared(peList)));
        }

        String arch = "x86";              
        String os = "Linux";              
        String vmm = "Xen";
        // Time zone depends on the architecture you are simulating
        double time_zone = 10.0;
        double cost = 3.0;                // the cost of using processing in this resource
        double costPerMem = 0.05;         // the cost of using memory in this resource
        double costPerStorage = 0.001;     // the cost of using storage in this resource
        double costPerBw = 0.0;          // the cost of using bw in this resource
        
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics( arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
      //4. Finally, we need to create the datacenter object.
        DatacenterSLOSpea2FFNoBN datacenter = null;
        try {
			// The run number goes into both the datacenter name and its result file; run 3, for
			// example, writes to result_file+"_3.csv", so runs keep separate output files.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// All costs, VMs, profiles and parameters are handed over before dataReplicationHS,
			// which then runs placement on vmlist and filelist.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp(0.0625f);
			// Measures the wall-clock time of the placement call alone, converted from
			// milliseconds to seconds; for example, 2345 ms is logged as 2.345.
			double beginTime =  System.currentTimeMillis();
	        datacenter.dataReplicationHS(vmlist, filelist);
	        writeStrategyTime(((System.currentTimeMillis() - beginTime)/1000.0));
		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure is rethrown unchecked; simulation catches it and skips the rest of
			// that run.
			throw new RuntimeException(e);
		}
        return datacenter;
    }

	/**
	 * Reads only the first line of param.csv into globalParam. A line with more than two values
	 * throws ArrayIndexOutOfBoundsException, which is not caught here. An empty file leaves
	 * globalParam as it is.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {

        String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
    	try {
    		FileReader original_variable_reader = new FileReader(new File(GaParamFile));
    		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

    		String paramValueLine = original_buffered_reader.readLine();
    		// A null line means the file is empty; it becomes an empty array, so the loop below
    		// does nothing.
    		String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
    		original_buffered_reader.close();
    		for (int i = 0; i < paramValue.length; i ++) {
    			globalParam[i] = Double.parseDouble(paramValue[i]); 
    		}
    		
    	} catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: "+ GaParamFile+"\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
        	e.printStackTrace();
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory+"input/");
        	e.printStackTrace();
        }
    	// The rewrite runs even if reading failed, using whatever globalParam holds. With 0.8,0.2
    	// loaded, the file becomes about 0.75,0.25, so the next read starts from the shifted
    	// values.
    	if (modify) {
    		try {
    			FileWriter paramModifier = new FileWriter(GaParamFile , false);
    			paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
    			paramModifier.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * Loads coeffGa.csv and then coeffGr.csv, with currentFile recording which one the error
	 * message should name. A missing coeffGa.csv means coeffGr.csv is never read. An empty file
	 * makes readLine return null, so split throws NullPointerException. More than six values throw
	 * ArrayIndexOutOfBoundsException. Neither of these is caught here.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
        String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
        String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
        String currentFile = coeffGaFile;
    	try {
    		FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
    		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

    		String[] paramValue = original_buffered_reader.readLine().split(",");
    		original_buffered_reader.close();
    		for (int i = 0; i < paramValue.length; i ++) {
    			coeffGaObjFun[i] = Double.parseDouble(paramValue[i]); 
    		}
    		currentFile = coeffGrFile;
    		original_variable_reader = new FileReader(new File(coeffGrFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
    		
    		paramValue = original_buffered_reader.readLine().split(",");
    		original_buffered_reader.close();
    		for (int i = 0; i < paramValue.length; i ++) {
    			coeffGrObjFun[i] = Double.parseDouble(paramValue[i]); 
    		}
    		
    		
    	} catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: "+ currentFile+"\nPlaced normally in: " + root_path_directory+"input/" + "\nIs not found");
        	e.printStackTrace();
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory+"input/");
        	e.printStackTrace();
        }
    	
	}
	
	/**
	 * Appends one line per call to global_result_file+"_strat_time.csv", so each run adds one row.
	 */
	public static void writeStrategyTime(Double time) {
    	DecimalFormatSymbols ds =  new DecimalFormatSymbols();
    	ds.setDecimalSeparator('.');
    	// Uses a dot separator whatever the default locale, with at most four decimals and no
    	// trailing zeros: 2.0 prints as 2 and 1.23456 as 1.2346.
    	DecimalFormat dft = new DecimalFormat("####.####",ds);
    	String data = dft.format(time)+ "\n";
		 
		 try {	
	     	FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
	     	file.append(data);
		    file.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
    }
	
}
