/*
 * Runs a CloudSim data-placement experiment 25 times with the NoRep datacenter and writes each
 * run's energy, transfer and cost figures to CSV. main reads 34 parameters, one per line, from
 * experience/input/Var_XP_3.csv into static fields. It then creates a fresh numbered output
 * directory, a global result file and a row in version_XP.csv. Each run re-inits CloudSim and
 * builds one datacenter, two brokers, random files, a three-level region/datacenter/node VM grid
 * and cloudlets. It then simulates and appends one stats row. The static fields must be filled
 * before any run, and result_file and global_result_file must be set before simulation, since the
 * datacenter and the stats writer both use them.
 */
package experiences;

import dorraLix.CloudletBroker;
import dorraLix.DatacenterEC;
import dorraLix.DatacenterNoRepEC;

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
 * All state is static: configuration fields are set once in main, while vmlist, filelist and
 * cloudletlist are rebuilt on every call to simulation.
 */
public class XP3_NoRep
{
    // Files Parameters
    private static int    NB_FILE;
    /**
     * File sizes are drawn in [FILE_SIZE_MIN, FILE_SIZE_MAX - 1]; MAX must exceed MIN or
     * Random.nextInt rejects the zero or negative bound.
     */
    private static int    FILE_SIZE_MIN;
    private static int    FILE_SIZE_MAX;

    // Cloudlets Parameters
    private static int    NB_CLOUDLET;
    /**
     * Cloudlet lengths follow the same rule as file sizes: drawn in [MIN, MAX - 1], with MAX
     * strictly greater than MIN.
     */
    private static int    CLOUDLET_LENGTH_MIN;
    private static int    CLOUDLET_LENGTH_MAX;
    private static int    CLOUDLET_PES_NB;
    /**
     * Serves both as the upper bound of the uniform send distribution and as the number of extra
     * cloudlets created on top of NB_CLOUDLET.
     */
    private static int    LAST_CLOUDLET_SEND;

    // VM LEVEL

    private static int    VM_PER_HOST;

    /**
     * VM_PER_DC, DC_PER_REGION and REGION_PER_CLOUD are the three nesting levels of the VM grid
     * built in createVms; their product gives VM_COUNT.
     */
    private static int    VM_PER_DC;
    private static int         DC_PER_REGION;
    private static int         REGION_PER_CLOUD;


    private static int    VM_PES_NB;          // VM Parameters
    private static int    VM_MIPS;
    private static int    VM_RAM;
    private static int    VM_BW;
    private static int    VM_SIZE;
    private static int    VM_DISK_SIZE;
    /**
     * Not read from the CSV; getVmCount derives it after parsing, and it bounds the random VM
     * choice for files and the round-robin VM id for cloudlets.
     */
    private static int    VM_COUNT;

    private static int    HOST_RAM;
    private static int    HOST_HDD;

    /**
     * Bandwidths and delays are picked per VM pair in createNetworkTopology, from the narrowest
     * level the two VMs share.
     */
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
     * Derived, not read: REVENUE_PER_CLOUDLET times NB_CLOUDLET, passed to the datacenter as its
     * revenue.
     */
    private static double REVENUE;

    /**
     * Replaced on every run; createNetworkTopology reads it, so it must be filled before that
     * call.
     */
    private static List<Vm>       vmlist;
    private static List<File>     filelist;
    private static List<Cloudlet> cloudletlist;

    /**
     * Resolved against the working directory, so input/ and output/ are looked up below
     * experience/ in the directory the JVM starts in.
     */
    private static String        root_path_directory                   =
                    System.getProperty("user.dir")+"/experience/";
    private static String        original_file_name                      =
                    "Var_XP_3";

    /**
     * Set inside getOriginalVariables from the static root and file name, not from that method's
     * parameters.
     */
    private static String        original_variable_path_file;
    private static String        result_path_directory;
    /**
     * Same path as global_result_file with "Global_Result_" swapped for "Result_";
     * createDatacenter adds "_<run>.csv" to it for each run's own file.
     */
    private static String        result_file;
    /**
     * Held without the ".csv" suffix; initGlobalResultFile and writeDatacenterStats both append
     * it.
     */
    private static String        global_result_file;

    private static String        strategyName                            =
                    "NoRep";

    /**
     * The order of the parses below must match the row order of the input CSV, because values are
     * taken by position and the names in its first column are never checked.
     */
    public static void main(String[] args)
    {
        int i = 0;

        String[] valuesVariable =
                        getOriginalVariables(root_path_directory,
                                        original_file_name);

        // i walks the array from 0 to 33; for example the value on the CSV's thirteenth line
        // (index 12) becomes VM_PES_NB.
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
        PER_INTRA_DATACENTER_BW_COST =
                        Double.parseDouble(valuesVariable[i]);
        i++;
        PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
        i++;
        PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
        i++;
        REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
        i++;

        // Both derived values need the parsed fields, so these calls must stay after the last
        // parse.
        VM_COUNT = getVmCount();
        REVENUE = getRevenue();
        System.out.println("Starting Exemple File Management");

        // Creates the output directory and header file first; result_file is then derived from its
        // path, so this order is required.
        global_result_file =
                        initGlobalResultFile(root_path_directory, strategyName,
                                        original_file_name);
        result_file =
                        global_result_file.replaceAll("Global_Result_",
                                        "Result_");
        // Logs the raw parameter values of this experiment as one row keyed by the result file
        // name.
        updateVersionResultFile(result_file, valuesVariable);
        // The same parameters are simulated 25 times, and each run draws new random files, VMs
        // placement and cloudlets, so rows differ between runs.
        for (i = 0; i < 25; i++) {
            simulation(i);
        }
    }

    /**
     * Any exception inside a run is printed and swallowed, so the loop in main goes on to the next
     * run.
     */
    private static void simulation(int i)
    {
        try {
            System.out.println(i);
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
            int num_user = 1; // number of grid users
            // CloudSim.init must run before any entity is built, so that the datacenter and
            // brokers register with the newly started simulation.
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false; // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // Second step: Create Datacenters
            // Datacenters are the resource providers in CloudSim. We need at
            // list one of them to run a CloudSim simulation
            DatacenterEC datacenter = createDatacenter("DC_", i);

            // Third step: Create Broker
            DatacenterBroker broker = createBroker("Final_Broker");

            // Cloudlets go through this broker, while VMs go through the DatacenterBroker created
            // above; both ids are used below.
            CloudletBroker clBroker =
                            new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);

            // The distribution name and the bounds 0 and LAST_CLOUDLET_SEND are passed straight to
            // the broker.
            clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

            // Fourth step: Create the files and the virtual machines
            filelist = createFile();
            // createVms places every file on one VM, so the file list must exist before the VMs
            // are built.
            vmlist = createVms(broker.getId(), filelist);

            // create the cloudlets
            cloudletlist = createCloudlets(broker.getId(), filelist);

            // Cloudlets carry the DatacenterBroker's id as user id and a VM id from vmlist, yet
            // they are submitted through clBroker.
            broker.submitVmList(vmlist);
            clBroker.submitCloudlet(cloudletlist);

            // Links are added only in run 0; they key on VM ids, which are the same 0..VM_COUNT-1
            // in every run because createVms numbers them identically.
            if (i == 0) {
                createNetworkTopology();
            }

            // startSimulation blocks until the event queue is processed, so the stats written next
            // reflect the whole run.
            CloudSim.startSimulation();
            // Fin de la simulation
            CloudSim.stopSimulation();

            // Save Stats to File
            writeDatacenterStats(datacenter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }

    }

    /**
     * Example: a revenue per cloudlet of 0.5 with 1000 cloudlets gives 500.0; the extra
     * LAST_CLOUDLET_SEND cloudlets are not counted.
     */
    private static double getRevenue()
    {
        return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
    }

    /**
     * Example: 5 VMs per datacenter, 2 datacenters per region and 3 regions give 30 VMs.
     */
    private static int getVmCount()
    {
        return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
    }

    /**
     * The parameters only shape the error messages; the path itself is built from the static root
     * directory and file name.
     */
    public static String[] getOriginalVariables(String new_root_path_directory,
                    String new_original_file_name)
    {

        original_variable_path_file =
                        root_path_directory + "input/"
                                        + original_file_name + ".csv";

        System.out.println(original_variable_path_file);

        int i = 0;

        // Sized for the 34 values that main parses; each line of the file fills the next slot.
        String[] varValues = new String[34];
        try (FileReader original_variable_reader =
                            new FileReader(new java.io.File(
                                            original_variable_path_file));
             BufferedReader original_buffered_reader =
                            new BufferedReader(original_variable_reader)) {
            String sCurrentLine;

            // Read the File line by line to get each Variable
            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                // Keeps the second comma-separated field of each line, so a line "NB_FILE,100"
                // yields "100".
                varValues[i] = sCurrentLine.split(",")[1];
                i++;
            }
            // Return the variable Values for this Experience

            return varValues;

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "
                            + new_original_file_name + "\nPlaced normally in: "
                            + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:"
                            + new_original_file_name + "\nPlaced in: "
                            + new_root_path_directory);
            e.printStackTrace();
        }
        // Reached only after an exception was printed; slots never read stay null.
        return varValues;
    }

    /*
     * Initialize global experience result file, manage different simulation of
     * same entry file result in same directory
     */

    public static String initGlobalResultFile(String new_root_path_directory,
                    String drStrategy, String new_original_file_name)
    {
        String result;
        // All runs of this strategy share output/<strategy>/, with a numbered subdirectory per
        // experiment.
        result_path_directory =
                        root_path_directory + "output/" + drStrategy + "/";

        String dirName, resultDir;
        java.io.File ResultPath;
        int index_result;

        // Create a directory for each Simulation experience
        ResultPath = new java.io.File(result_path_directory);
        // Test if the Result directory exists in the folder of the simulator
        if (!ResultPath.exists()) {
            // A directory that did not exist has no earlier experiments, so numbering starts at 1.
            ResultPath.mkdirs();
            index_result = 1;
        } else { // If yes check how many experiences have been expected
            // Starts from the count of existing entries, which includes version_XP.csv as well as
            // earlier result folders; the loop below still moves past any name that is taken.
            index_result = (ResultPath.list()).length;
        }

        // The Result file name
        dirName =
                        "Resultat_" + drStrategy + "_"
                                        + new_original_file_name.substring(4)
                                        + "_N" + index_result + "/";
        resultDir = result_path_directory + dirName;

        ResultPath = new java.io.File(resultDir);
        // test if the Result file exists for this experience
        while (ResultPath.exists()) {
            // creates an new name to avoid file overwriting
            index_result++;
            dirName =
                            "Resultat_" + drStrategy + "_"
                                            + new_original_file_name.substring(4)
                                            + "_N" + index_result + "/";
            resultDir = result_path_directory + dirName;
            ResultPath = new java.io.File(resultDir);
        }

        ResultPath.mkdirs();

        // create the global result file
        result =
                        resultDir + "Global_Result_" + drStrategy + "_"
                                        + new_original_file_name.substring(4)
                                        + "_N" + index_result;

        try {
            // Writes only the 19-column header; each run adds one row in writeDatacenterStats, in
            // the same column order.
            FileWriter file = new FileWriter(result + ".csv");
            file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach," +
                            "InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost," +
                            "NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returned without the ".csv" extension so callers can derive sibling names and add
        // suffixes.
        return (result);
    }

    private static void updateVersionResultFile(String result_filepath,
                    String[] valuesVariable)
    {
        // Takes the last path segment, for example "Result_NoRep_XP_3_N2", as the row key linking
        // this parameter row to its result folder.
        String[] path_level = result_filepath.split("/");
        String filename = path_level[path_level.length - 1];
        String varValues = filename + ",";
        String versionFile =
                        root_path_directory + "output/" + strategyName
                                        + "/version_XP.csv";
        java.io.File versionResultFile = new java.io.File(versionFile);

        // The header is written only when the file is new; every later experiment just appends a
        // row.
        if (!versionResultFile.exists()) {
            try {
                FileWriter file = new FileWriter(versionFile);
                file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,"
                                        + "CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,"
                                        + "VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,"
                                        + "VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,"
                                        + "HOST_HDD,PER_INTER_REG_BW,"
                                        + "PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,"
                                        + "PER_INTRA_DATACENTER_DELAY,"
                                        + "RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,"
                                        + "PER_MO_STORAGE_COST,"
                                        + "PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Joins all values with commas and ends the row with a newline after the last one, giving
        // 35 columns with the key.
        for (int i = 0; i < valuesVariable.length; i++) {
            if (i == valuesVariable.length - 1) {
                varValues += valuesVariable[i] + "\n";
            } else {
                varValues += valuesVariable[i] + ",";
            }
        }
        try {
            // Opened in append mode so rows of earlier experiments stay in place.
            FileWriter file = new FileWriter(versionResultFile, true);
            file.append(varValues);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * run is appended to the name and to the per-run result file, so each of the 25 runs gets a
     * distinct datacenter name and output file.
     */
    private static DatacenterEC createDatacenter(String name, int run)
    {
        // Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store one or more Machines
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
        // create a list to store these PEs before creating a Machine.

        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        // Host bandwidth is sized to carry VM_PER_HOST VMs at VM_BW each, for example 4 VMs at
        // 1000 give 4000.
        int bw = VM_BW * VM_PER_HOST;

        // The host count is the VM count divided by VM_PER_HOST, rounded up. For example, 10 VMs
        // with 4 per host give 3 hosts. Each host has VM_PER_HOST PEs of VM_MIPS MIPS
        // and a bandwidth of VM_BW*VM_PER_HOST.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) { 
            List<Pe> peList = new ArrayList<Pe>();
           

            for (int j = 0; j < VM_PER_HOST; j++) {
                peList.add(new Pe(j, new PeProvisionerSimple(mips))); 
            }

            // Every host gets the same RAM and storage values, taken straight from HOST_RAM and
            // HOST_HDD, with one time-shared scheduler over its own PE list.
            hostList.add(new Host(i, new RamProvisionerSimple(ram),
                            new BwProvisionerSimple(bw), storage, peList,
                            new VmSchedulerTimeShared(peList)));
        }

        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        // These characteristics are fixed constants, not CSV parameters; the experiment's own
        // costs are set through the setters below.
        double time_zone = 10.0;
        double cost = 3.0;
        double costPerMem = 0.05;
        double costPerStorage = 0.001;
        double costPerBw = 0;

        DatacenterCharacteristics characteristics =
                        new DatacenterCharacteristics(arch, os, vmm, hostList,
                                        time_zone, cost, costPerMem,
                                        costPerStorage, costPerBw);
        // Finally, we need to create the datacenter object.
        DatacenterEC datacenter = null;
        try {
            // Any failure here is rethrown unchecked, so simulation's catch ends the run instead
            // of continuing with a null datacenter.
            datacenter =
                            new DatacenterNoRepEC(
                                            name + run,
                                            characteristics,
                                            new VmAllocationPolicySimple(
                                                            hostList), 0, true,
                                            result_file + "_" + run
                                                            + ".csv", VM_PER_HOST);
            // The cost and SLO setters must run before startSimulation, since the datacenter's
            // totals are read afterwards in writeDatacenterStats.
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }

    /**
     * Returns null on failure; the caller then fails on getId inside its try block, which ends
     * that run.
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

    private static List<File> createFile()
    {
        List<File> fileList = new ArrayList<File>();
        // Gives 26 letters for the file-name scheme described below.
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rng = new Random();

        for (int i = 0; i < NB_FILE; i++) {
            // nextInt gives 0..(MAX-MIN-1); adding MIN shifts it, so MIN 100 and MAX 200 give
            // sizes from 100 to 199.
            int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
            file_size += FILE_SIZE_MIN;
            File file;
            try {
                // The name is rel, a letter for i mod 26 and the number i/26. For example, i=27
                // gives relB1, and i=260 gives relA10.
                file =
                                new File("rel"
                                                + Lettres.charAt((i % 26))
                                                + Math.floorDiv(
                                                                i, (26)),
                                                file_size);
            } catch (ParameterException e) {
                file = null;
                e.printStackTrace();
            }
            // The list keeps one entry per index, so its size is always NB_FILE, which
            // createCloudlets relies on for its random index.
            fileList.add(file);
        }

        return fileList;
    }

    /**
     * VMs are created region by region, datacenter by datacenter, node by node, with ids
     * 0..VM_COUNT-1 in that order.
     */
    private static List<Vm> createVms(int bokerId, List<File> fileList)
    {
        ArrayList<Vm> listofVm = new ArrayList<Vm>();
        Random rng = new Random();

        // VM Characteristics
        long size = VM_SIZE; // image size (MB)
        int ram = VM_RAM; // VM memory (MB)
        long bw = VM_BW;
        int pesNumber = VM_PES_NB; // number of CPUs
        String vmm = "Xen"; // VMM name

        // create VM
        int id = 0;
        int mips = VM_MIPS;

        for (int reg = 1; reg < REGION_PER_CLOUD + 1; reg++) {
            for (int dc = 1; dc < DC_PER_REGION + 1; dc++) {
                for (int node = 1; node < VM_PER_DC + 1; node++) {
                    // Encodes the position as reg*10000 + dc*1000 + node; region 2, datacenter 3,
                    // node 5 gives 23005, and codes stay distinct while node is below 1000 and dc
                    // below 10.
                    int hierName = reg * 10000;
                    hierName = hierName + (dc * 1000);
                    hierName = hierName + node;
                    // Every VM disk is VM_DISK_SIZE scaled by 100.
                    int diskSize = VM_DISK_SIZE * 100;

                    // création HDD
                    Storage stor = null;

                    try {
                        stor = new HarddriveStorage(diskSize);
                    } catch (ParameterException e) {
                        e.printStackTrace();
                    }

                    Vm vm =
                                    new Vm(id, bokerId, mips, pesNumber, ram,
                                                    bw, size, stor, vmm, hierName,
                                                    new CloudletSchedulerTimeShared());
                    listofVm.add(vm);
    
                    id++;
                }
            }
        }

        // Each file lands on exactly one VM picked at random; several files may share a VM and
        // some VMs may get none.
        for (File file : fileList) {
            // The index is valid because the list holds exactly VM_COUNT VMs from the three nested
            // loops.
            int vmChosen = rng.nextInt(VM_COUNT);
            listofVm.get(vmChosen).addFile(file);
        }

        return listofVm;
    }

    private static List<Cloudlet> createCloudlets(int brokerId,
                    List<File> fileList)
    {
        List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
        Random rng = new Random();
        UtilizationModel UM = new UtilizationModelFull();
        long outputSize = 10;

        // Creates NB_CLOUDLET plus LAST_CLOUDLET_SEND cloudlets, for example 1000 + 100 = 1100.
        for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {
            long length =
                            rng.nextInt(CLOUDLET_LENGTH_MAX
                                            - CLOUDLET_LENGTH_MIN);
            length += CLOUDLET_LENGTH_MIN;
            int pes_number = CLOUDLET_PES_NB;
            // A file is picked uniformly at random, so the same file can be required by many
            // cloudlets.
            File fileChosen = fileList.get(rng.nextInt(NB_FILE));

            // The chosen file's size is used as the cloudlet's input size, and the output size is
            // fixed at 10.
            Cloudlet cloudlet =
                            new Cloudlet(i, length, pes_number,
                                            fileChosen.getSize(), outputSize,
                                            UM, UM, UM);

            cloudlet.addRequiredFile(fileChosen.getName());
            cloudlet.setUserId(brokerId);
            // VMs are assigned round robin, so with 30 VMs cloudlet 31 goes to VM 1.
            cloudlet.setVmId(i % VM_COUNT);
            cloudletList.add(cloudlet);
        }

        return cloudletList;
    }

    /**
     * Adds a link for every ordered VM pair, including a VM with itself, so 30 VMs give 900 links.
     */
    private static void createNetworkTopology()
    {

        for (int i = 0; i < VM_COUNT; i++) {
            Vm srcVm = vmlist.get(i);
            for (int j = 0; j < VM_COUNT; j++) {
                Vm dstVm = vmlist.get(j);
                int srcRegion = srcVm.getRegion();
                int srcDc = srcVm.getSubRegion();

                int dstRegion = dstVm.getRegion();
                int dstDc = dstVm.getSubRegion();

                // Starts from inter-region values and narrows them: the same region gives
                // intra-region values, and also the same sub-region gives intra-datacenter values.
                double delay = PER_INTER_REG_DELAY;
                double bw = PER_INTER_REG_BW;

                if (srcRegion == dstRegion) {
                    delay = PER_INTRA_REGION_DELAY;
                    bw = PER_INTRA_REGION_BW;
                    if (srcDc == dstDc) {
                        delay = PER_INTRA_DATACENTER_DELAY;
                        bw = PER_INTRA_DATACENTER_BW;
                    }
                }
                NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);

            }

        }

    }

    /*
     * Method used to save the datacenter's data in a CSV file.
     */
    public static void writeDatacenterStats(DatacenterEC datacenter)
    {
        // The explicit dot separator keeps the CSV parsable under locales whose decimal separator
        // is a comma.
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        // create a decimal format extracter with point and not coma
        DecimalFormat dft = new DecimalFormat("####.####", ds);
        // Field order must match the header written in initGlobalResultFile, column for column.
        String data =
                        datacenter.getName()
                                        + ","
                                        + dft.format(datacenter.getEnergyConsum())
                                        + ","
                                        + dft.format(datacenter.getTotalCpuEnergy())
                                        + ","
                                        + dft.format(datacenter.getTotalRamEnergy())
                                        + ","
                                        + dft.format(datacenter.getTotalNicEnergy())
                                        + ","
                                        + dft.format(datacenter.getTotalHddEnergy())
                                        + ","
                                        + dft.format(datacenter.getReplicationEventCounter())
                                        + ","
                                        + dft.format(datacenter.getNumberOfSLABreach())
                                        + ","
                                        + dft.format(datacenter.getInterRegionTransfer())
                                        + ","
                                        + dft.format(datacenter.getIntraRegionTransfer())
                                        + ","
                                        + dft.format(datacenter.getIntraDatacenterTransfer())
                                        
                                        + ","
                                        + dft.format(datacenter.getInterRegionBwCostTotal())
                                        + ","
                                        + dft.format(datacenter.getIntraRegionBwCostTotal())
                                        + ","
                                        + dft.format(datacenter.getIntraDatacenterBwCostTotal())
                                        + ","
                                        + dft.format(datacenter.getBwCostTotal())
                                        + ","
                                        + dft.format(datacenter.getStorageCostTotal())
                                        + ","
                                        + dft.format(datacenter.getExecutionCostTotal())
                                        + ","
                                        + dft.format(datacenter.getPenaltyCostTotal())
                                        + ","
                                        + dft.format(datacenter.getRevenue())
                                        + "\n";

        try {
            // Append mode adds one row per run to the shared global file that all 25 runs use.
            FileWriter file =
                            new FileWriter(global_result_file + ".csv", true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
