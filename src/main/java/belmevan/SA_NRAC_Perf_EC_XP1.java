package belmevan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

public class SA_NRAC_Perf_EC_XP1 extends Experience1_Factory {

    public SA_NRAC_Perf_EC_XP1(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }
    
    //Variable for energy profils
    public static String[] energy_profils_files = {
        "power_profil_1.csv", 
        "power_profil_2.csv", 
        "power_profil_3.csv", 
        "power_profil_4.csv",
        "power_profil_5.csv"
    };
    public static String[] price_profils_files = {
        "price_profil_1.csv", 
        "price_profil_2.csv", 
        "price_profil_3.csv", 
        "price_profil_4.csv",
        "price_profil_5.csv"
    };
    public static HashMap <Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
    public static HashMap <Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
    public static HashMap <Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
    
    //Main Parameters to Modify by GA
    public static String tempParamGaFile = "optiParam/param.csv";
    public static double[] globalParam = new double[2];
    
    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    public static double[] coeffGaObjFun = new double[6];

    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun = new double[6];
    
    /**
	 * Creates main() to run this example
	 */
    public static void main(String[] args) {
        new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "E2ARSEC");
        //Simulation Variables
        int i = 0;
        
        //Parsing Original Variables Files
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
        experimentSetup(valuesVariable);
        getEnergyProfils(root_path_directory, original_file_name);
        getPriceProfils(root_path_directory, original_file_name);
        
        //Get the parameters feed by GA
        try {
            // Passing false reads the parameters without rewriting the file. With true, the file
            // gets the first value minus 0.05 and the second plus 0.05, for example 0.5,0.5
            // becomes 0.45,0.55.
            getGaParam(false);
            getcoeffObjFun();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        System.out.println("Starting Exemple File Management");
        global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
        result_file = global_result_file.replaceAll("Global_Result_", "Result_");
        updateVersionResultFile(result_file, valuesVariable);

        // Runs 25 independent simulations, each re-initialising CloudSim. The network topology is
        // built only on the first run and is reused by the later ones.
        for (i=0; i<25; i++) simulation(i);
        
    }    

    public static void simulation (int i) {
    	try {
            //First step: Initialize the CloudSim package. It should be called
            //before creating any entities.
            System.out.println (i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            // Must come after setupDistributions and before createDatacenter, because the
            // datacenter receives vmProfile built from the current vmlist. Entries are overwritten
            // by VM id, never cleared.
            createVmProfile();

            // The topology is created once and shared by every run, so it must not depend on
            // per-run state.
            if (i == 0){
                createNetworkTopology ();
            }

            DatacenterEO datacenter = createDatacenter(strategyName, i);
        
            // Needs the datacenter to exist already, because future cloudlets are bound to it
            // before the simulation starts.
            addingFutureCloudlets (clBroker, broker, datacenter);

            // Fifth step: Starts the simulation
            CloudSim.startSimulation();

            CloudSim.stopSimulation();
            
            writeDatacenterStats(datacenter);
            
            // Drops the references so the per-run datacenter and brokers can be reclaimed before
            // the next run allocates new ones.
            broker = null; clBroker = null; datacenter = null;
            Runtime.getRuntime().gc();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

    public static void getCoeffObjFun(String[] valuesVariable){

    }

	/***
	 * Get the energy profils from input/power_profils .csv files.
	 * @param new_root_path_directory Path to the files
	 * @param new_original_file_name Name of the File
	 */
	public static void getEnergyProfils (String new_root_path_directory, String new_original_file_name){
        // Builds the path from the static root_path_directory; the new_root_path_directory
        // argument only appears in the error messages.
        original_profils_path_file = root_path_directory + "input/power_profils/";
        String original_variable = "";
        int profilId = 0;
        try {
            for (String file: energy_profils_files){
                int valueIndex = 0;
                String profil_path_file = original_profils_path_file + file;
                try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                     BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
                // Fixed at 25 slots, so a power profile file with more than 25 lines throws
                // ArrayIndexOutOfBoundsException, which is not caught here. Fewer lines leave the
                // trailing entries null.
                Double[] energyValues = new Double[25];
                while ((original_variable = original_buffered_reader.readLine()) != null) {
                    String[] varList = original_variable.split(","); 
                    // Only the second column is used; a line without a comma, including a blank
                    // trailing line, throws ArrayIndexOutOfBoundsException.
                    String varValues = varList[1];
                    energyValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex++;
                }
                // Profile ids follow the order of energy_profils_files, starting at 0, so the ids
                // match the indices chosen in createVmProfile.
                ENERGY_PROFILS.put(profilId, energyValues);
                profilId++;
                }
            }
        } 
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\n"
                                + "Placed normally in: " + new_root_path_directory + "\n"
                                + "Is not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IOException e){
            System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + 
                                "Placed in: " + new_root_path_directory);
            e.printStackTrace();
        }
    }
    
    /***
	 * Get the price profils from input/price_profils .csv files.
	 * @param new_root_path_directory Path to the files
	 * @param new_original_file_name Name of the File
	 */
	public static void getPriceProfils (String new_root_path_directory, String new_original_file_name){
        original_profils_path_file = root_path_directory + "input/price_profils/";
        String original_variable = "";
        int profilId = 0;
        try {
            for (String file: price_profils_files){
                int valueIndex = 0;
                String profil_path_file = original_profils_path_file + file;
                try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                     BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
                // Fixed at 6 slots: a price file longer than 6 lines overflows, and a shorter one
                // leaves null entries. Each line must have at least two comma-separated fields,
                // since only the second field is read.
                Double[] priceValues = new Double[6];
                while ((original_variable = original_buffered_reader.readLine()) != null) {
                    String[] varList = original_variable.split(","); 
                    String varValues = varList[1];
                    priceValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex++;
                }
                PRICE_PROFILS.put(profilId, priceValues);
                profilId++;
                }
            }
        } 
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\n"
                                + "Placed normally in: " + new_root_path_directory + "\n"
                                + "Is not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IOException e){
            System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + 
                                "Placed in: " + new_root_path_directory);
            e.printStackTrace();
        }
    }
    
	public static void createVmProfile () {
		for (Vm vm: vmlist) {
            int vmId = vm.getId();
			// Assigns each VM to profile index 0..4 by region; floorMod keeps the index
			// non-negative even for a negative region, so region -1 maps to 4. The same map is
			// sent as both the energy and the price profile, so both profile arrays must keep the
			// same length.
			int chosenProfile = Math.floorMod(vm.getRegion(), SA_NRAC_Perf_EC_XP1.price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates the list of file replicas, that a Datacenter will host
	 * @return The list of files
	 */
    protected static List<org.cloudbus.cloudsim.File> createFile(){
		org.cloudbus.cloudsim.File file = null;
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	int file_size;
    	// Three size classes: min, midpoint and max. For min 100 and max 1000, the midpoint is the
    	// rounded mean, 550. Files cycle through the classes by index.
    	int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX} ;
		for (int i=0; i < NB_FILE; i++){
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	    	try {
				// The name is "rel" plus a letter cycling A..Z plus the number i/26, for
				// example i=27 gives relB1 and i=260 gives relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list length always equals NB_FILE.
				file = null;
				e.printStackTrace();
			}
    		fileList.add(file);
    	}
    	return fileList;
    }

	/**
	 * Creates the Datacenter entity with its hosts and runs the replica placement.
	 */
	public static DatacenterEO createDatacenter(String name, int run){

		List<Host> hostList = new ArrayList<Host>();
		List<Pe> peList;
		// Each PE gets the per-VM MIPS, one PE per VM slot.
		int mips = VM_MIPS; 
		int ram = HOST_RAM; 
		long storage = HOST_HDD; // host storage
		int bw = VM_BW*VM_PER_HOST;

		//For each host, create a PM, each has same number of vcpus
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
			peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}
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

		// 3. Create a DatacenterCharacteristics object that stores the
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
    	double costPerBw = 0.0;		// the cost of using bw in this resource

    	DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run number is appended to both the datacenter name and its result file, so each
			// of the 25 runs writes to its own CSV.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(1);
			datacenter.setFFNoBnProp((float) 0.0625);
			double beginTime;
			beginTime = System.currentTimeMillis();
			// The replica placement time is measured in wall-clock milliseconds and written in
			// seconds, for example 2500 ms is written as 2.5.
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
			
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam (boolean modify) throws FileNotFoundException {
        String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
        try (FileReader original_variable_reader = new FileReader(new File(GaParamFile));
             BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
            String original_variable = original_buffered_reader.readLine();
            // Only the first line is read. More than 2 values overflow globalParam, and an empty
            // file leaves globalParam as it is.
            String[] varList = original_variable == null ? new String[0] : original_variable.split(","); 
            for (int i=0; i < varList.length; i++){
                globalParam[i] = Double.parseDouble(varList[i]);
            }
        } 
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + GaParamFile + "\n"
                                + "Placed normally in: " + root_path_directory + "input/" + "\n"
                                + "Is not found");
            e.printStackTrace();
        }
        catch (IOException e){
            System.out.println("Cannot access to the file:" + GaParamFile + "\n" + 
                                "Placed in: " + root_path_directory + "input/");
            e.printStackTrace();
        }

        if (modify) {
            try {
                FileWriter paramModifier = new FileWriter(GaParamFile, false);
                paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + 
                                     Double.toString(globalParam[1]+ 0.05));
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
 
		// Read GA obj function coefficients
		try (FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
             BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
            String original_variable = original_buffered_reader.readLine();
				String[] varList = original_variable.split(","); 
				// At most 6 coefficients fit; any extra value throws
				// ArrayIndexOutOfBoundsException.
				for (int i=0; i < varList.length; i++){
					coeffGaObjFun[i] = Double.parseDouble(varList[i]);
				}
			// Read GR obj function coefficients
			currentFile = coeffGrFile;
			try (FileReader gr_variable_reader = new FileReader(new File(coeffGrFile));
                 BufferedReader gr_buffered_reader = new BufferedReader(gr_variable_reader)) {
            original_variable = gr_buffered_reader.readLine();
				varList = original_variable.split(","); 
				for (int i=0; i < varList.length; i++){
					coeffGrObjFun[i] = Double.parseDouble(varList[i]);
				}
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n"
        	                       + "Placed normally in: " + root_path_directory + "input/" + "\n"
                    	           + "Is not found");
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:" + currentFile + "\n" + 
                                   "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime (Double time) { 
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    ds.setDecimalSeparator('.');
		// Forces '.' as the decimal separator whatever the locale, so the CSV stays parseable, and
		// keeps at most four decimals.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) + "\n";

        try {
            // Opens in append mode, so all runs add one line each to a single shared file.
            FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
}
