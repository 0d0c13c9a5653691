/*
 * Runs 25 CloudSim simulations of one experiment configuration in sequence. main first loads the
 * experiment variables, five energy and five price profiles, the GA parameters and the objective
 * coefficients into static fields. It then derives the result file names and calls simulation once
 * for each run index. Each run reinitialises CloudSim, builds a broker and cloudlet distributions,
 * maps every VM to a profile by its region, and builds a DatacenterE2ARSCC from those shared
 * static tables before writing its statistics. The loading has to happen before the first run,
 * because createDatacenter reads the static maps and arrays directly.
 */
package IXBETIA;

import FenleDor.DatacenterE2ARSCC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

/**
 * Apart from the constructor, every member is static. The profile maps, parameter arrays and
 * vmProfile therefore persist across all runs in one JVM, and later runs overwrite or reuse what
 * earlier runs left in them.
 */
public class SA_AC3_E2ARS_4P_80S_XP1 extends Experience1_Factory {

    public SA_AC3_E2ARS_4P_80S_XP1(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * The position in this array becomes the profile key, so power_profil_1.csv is stored under
     * key 0 and power_profil_5.csv under key 4.
     */
    public static String[] energy_profils_files = {
                    "power_profil_1.csv",
                    "power_profil_2.csv",
                    "power_profil_3.csv",
                    "power_profil_4.csv",
                    "power_profil_5.csv",};

    /**
     * Its length, 5, is also the modulus createVmProfile uses to pick a profile. A profile index
     * chosen that way therefore always exists in both profile maps, since both arrays list five
     * files.
     */
    public static String[] price_profils_files = {
                    "price_profil_1.csv",
                    "price_profil_2.csv",
                    "price_profil_3.csv",
                    "price_profil_4.csv",
                    "price_profil_5.csv",};

    /**
     * Maps a VM id to a profile index from 0 to 4. The same map is sent to the datacenter as both
     * the energy assignment and the price assignment, so a VM's energy and price profiles always
     * share one index.
     */
    public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();

    /**
     * The key is the profile index and the value is one Double per line of that profile's CSV
     * file, taken from the second comma-separated field. Slots past the last line stay null.
     */
    public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
    public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
    public static String tempParamGaFile = "optiParam/param.csv";
    /**
     * Filled from the first line of param.csv, with index 0 and 1 holding its first two values.
     * The array itself is passed to each datacenter through setTempParamModif.
     */
    public static double[] globalParam = new double[2];

    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    /**
     * Holds up to six values from the first line of coeffGa.csv. coeffGrObjFun is filled the same
     * way from coeffGr.csv.
     */
    public static double[] coeffGaObjFun = new double[6];

    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun = new double[6];

    public static void main(String[] args) {
        new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "Perf_4_80");
        int run;
        
        /* Get property from original file */
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
        // The variable values are applied before the profiles are read, and they are later passed
        // on to updateVersionResultFile.
        experimentSetup(valuesVariable);
        
        /* Get energy and price profils */
        getEnergyProfils(root_path_directory, original_file_name);
        getPriceProfils(root_path_directory, original_file_name);

        try {
            // With false, the parameter file is only read and never rewritten.
            getGaParam(false);
            getcoeffObjFun();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        System.out.println("Starting Exemple File Management");
        global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
        // The per-run file name is the global one with Global_Result_ replaced by Result_.
        // createDatacenter then appends "_" + run + ".csv", so run 3 writes to
        // <result_file>_3.csv.
        result_file = global_result_file.replaceAll("Global_Result_", "Result_");
        updateVersionResultFile(result_file, valuesVariable);
       

        /*
         *
         *  LAUNCH SIMULATIONS
         *  HERE
         *
         */
        run = 0;
        // Runs indices 0 to 24. Each index names the broker's run, the datacenter (strategyName +
        // index) and the per-run CSV file.
        while(run < 25){
            /* Run simulations */
            simulation(run);
            run++;
        }
        
    }

    /*
    Simulation Procedure
     */
    public static void simulation(int i) {
        try {
            // A failing run is only printed by the catch below, so the loop in main still moves on
            // to the next index.
            System.out.println(i);
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
            int num_user = 1; // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // Second step: Create Broker
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);

            //Third step: Create Cloudlets
            // Distributions creation and setup
            CloudletFileBrokerEO clBroker = setupDistributions(broker);

            // Fourth step: assign a profile to each VM
            createVmProfile();
            // Only run 0 builds the topology. Later runs rely on what that call set up, so running
            // a single simulation with an index other than 0 skips it.
            if (i == 0) {
                createNetworkTopology(); // Create the network once, on the first run
            }
            

            
            // Fifth step: Create datacenter
            DatacenterEO datacenter = createDatacenter(strategyName, i);
            // Sixth step : add future cloudlets
            addingFutureCloudlets(clBroker, broker, datacenter);
            
            // Seventh step: Starts the simulation
            CloudSim.startSimulation();

            CloudSim.stopSimulation();

            // Final step: write the datacenter statistics when simulation is over
            writeDatacenterStats(datacenter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
        
        
    }

    public static void getCoeffObjFun(String[] valuesVariable){
        
    }
    

    /**
     * The two parameters are used only in the error messages. The files are located from the
     * inherited root_path_directory, and the inherited original_profils_path_file is overwritten,
     * first here and then by getPriceProfils.
     */
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
        original_profils_path_file = root_path_directory + "input/power_profils/";
        String sCurrentLine;
        int profilId = 0;
        try {
            for (String file : energy_profils_files) {
                int valueIndex = 0;
                String profil_path_file = original_profils_path_file + file;
                FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
                // Line k of the file, counting from 0, goes to slot k. A profile file therefore
                // holds at most 25 data lines.
                Double[] energyValues = new Double[25];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    String varValues = sCurrentLine.split(",")[1];
                    energyValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex++;
                }
                original_buffered_reader.close();
                ENERGY_PROFILS.put(profilId, energyValues);
                profilId++;
            }
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
                    + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            // A missing profile file is rethrown unchecked. main does not catch it, so the whole
            // batch stops before any run.
            throw new RuntimeException(e);
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            // An IOException ends the loop, so the file being read and every later profile are not
            // put into ENERGY_PROFILS.
            e.printStackTrace();
        }
    }
    
    
    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
        original_profils_path_file = root_path_directory + "input/price_profils/";
        String sCurrentLine;
        int profilId = 0;
        try {
            for (String file : price_profils_files) {
                int valueIndex = 0;
                String profil_path_file = original_profils_path_file + file;
                FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
                // Price profiles hold at most six lines each, against 25 for energy profiles.
                // Otherwise parsing follows getEnergyProfils line for line.
                Double[] priceValues = new Double[6];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    String varValues = sCurrentLine.split(",")[1];
                    priceValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex++;
                }
                original_buffered_reader.close();
                PRICE_PROFILS.put(profilId, priceValues);
                profilId++;
            }
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
                    + new_root_path_directory + "\nIs not found");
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
            // floorMod keeps the index between 0 and 4 even for a negative region. Region 7 gives
            // profile 2, and region -1 gives profile 4.
            int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
            vmProfile.put(vmId, chosenProfile);
        }
    }
    
    /*
     *	Creating list of File in order to submit to Broker
     *  File Lists are homogeneous
     */
    protected static List<org.cloudbus.cloudsim.File> createFile() {
        // Creator of the FileList
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        // Parameters
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // The middle size is the rounded mean, so min 10 and max 15 give 13.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
        // Creation of the loop
        for (int i = 0; i < NB_FILE; i++) {
            // Sizes cycle through min, mid and max. Files 0, 1, 2 and 3 get min, mid, max and min
            // again.
            int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            org.cloudbus.cloudsim.File file = null;
            try {
                // The name is "rel" plus a letter for i % 26 and a digit for i / 26. For example,
                // i = 27 gives "relB1"; from the 261st file on, relA10.
                file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    /*
     * Creates Datacenter
     * Needed: ListOfHosts and Datacenter_params
     *
     * @param name
     *
     * @return datacenter
     */
    public static DatacenterEO createDatacenter(String name, int run) {
        // The list of hosts
        List<Host> hostList = new ArrayList<Host>();

        // Each host gets VM_PER_HOST PEs, and each PE is sized to the MIPS of one VM.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        // A host's bandwidth is enough for VM_PER_HOST VMs at VM_BW each. RAM and storage instead
        // come directly from the host constants.
        int bw = VM_BW * VM_PER_HOST;

        /*
         * Create hosts
         * For RAM, BW, MIPS, the Datacenter_Generator needs that the data comes from VM Parameters
         */
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
            List<Pe> peList = new ArrayList<Pe>();
            for (int j = 0; j < VM_PER_HOST; j++) {
                // PE ids restart at 0 on every host, since ids only need to be unique within a
                // host's PE list.
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
                    storage, peList, new VmSchedulerTimeShared(peList)));
        }

        // datacenter
        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        double time_zone = 10.0;        // the time zone this resource is located in
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;       // the cost of using memory in this resource
        double costPerStorage = 0.001;   // the cost of using storage in this resource
        double costPerBw = 0.0;         // the cost of using bw in this resource

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        // Base of Datacenter
        DatacenterE2ARSCC datacenter = null;
        try {
            // The run index is appended to both the datacenter name and the result file, so runs
            // do not overwrite each other's output.
            datacenter = new DatacenterE2ARSCC(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true,
                    result_file + "_" + run + ".csv");
            // DATACENTER HAS TO SET SEVERAL PARAMETERS FOR COST MODIFICATION AND SLO SETUP
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);

            // The VM list and the profile tables are handed over before dataReplicationHS is
            // called. The replication step runs last, after every cost and SLO setting is in
            // place.
            datacenter.sendVms(vmlist);
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);

            datacenter.updateSloChart(0.04, 80);
            datacenter.setSloChartSampleSize(80);
            // The shared globalParam array is passed, not a copy of its values.
            datacenter.setTempParamModif(globalParam);

            datacenter.setPropECpower(0.5f);
            datacenter.dataReplicationHS(vmlist, filelist);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
    }
    
    /**
     * Only the first line is read, split on commas, with value i stored in globalParam[i]. An
     * empty file gives no values and leaves globalParam as it was, which is zeros on the first
     * call.
     */
    private static void getGaParam(boolean modify) throws FileNotFoundException {
        String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
        try {
            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            for (int i = 0; i < paramValue.length; i++){
                globalParam[i] = Double.parseDouble(paramValue[i]);
            }
            original_buffered_reader.close();
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
                    + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
        
        // The rewrite uses the values in memory, even when the read above failed. From 1.0,0.5 it
        // writes about 0.95 and 0.55, decreasing the first value by 0.05 and increasing the second
        // by 0.05.
        if(modify){
            try {
                // The second argument, false, truncates the file, so only the new single line
                // remains.
                FileWriter paramModifier = new FileWriter(GaParamFile, false);
                paramModifier.append(Double.toString(globalParam[0] - 0.05)
                                + "," + Double.toString(globalParam[1] + 0.05));
                paramModifier.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    private static void getcoeffObjFun() throws FileNotFoundException {
        String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
        String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
        // Both files are read inside one try, so a failure on the GA file skips the GR file
        // entirely and leaves coeffGrObjFun unchanged.
        String currentFile = coeffGaFile;
        try {
            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // Only the first line of each coefficient file is read, and more than 6 values
            // overflow the target array. A missing GR file is reported with its own name.
            String[] paramValue = original_buffered_reader.readLine().split(",");
            for (int i = 0; i < paramValue.length; i++){
                coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            original_buffered_reader.close();
            //------------------------------------------------ GR
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            for (int i = 0; i < paramValue.length; i++){
                coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            original_buffered_reader.close();
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
                    + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
        
    }
    
}
