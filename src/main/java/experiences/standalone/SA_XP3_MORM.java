/*
 * Runs 25 CloudSim simulations of a cloud split into regions and datacenters, using the MORM
 * replication strategy, and records energy, transfer, cost and SLA figures as CSV. main reads 34
 * parameters from a CSV file into static fields, in a fixed order. It then creates a numbered
 * output directory and adds the parameter row to a version file. Each run rebuilds files, VMs,
 * cloudlets, hosts and a DatacenterMORMEC from those fields, places files and failure
 * probabilities at random, and calls dataReplicationMORM before the simulation starts. The network
 * topology is built only in the first run, and every run that completes appends one summary row to
 * the global result CSV.
 */
package experiences.standalone;

import dorraLix.CloudletBroker;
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
 * Keeps every parameter and the working lists as static state: the methods read values that main
 * sets once, and each run replaces the lists.
 */
public class SA_XP3_MORM {

    //Exemple config
    private static int NB_FILE;
    private static int FILE_SIZE_MIN;
    private static int FILE_SIZE_MAX;

    private static int NB_CLOUDLET;
    private static int CLOUDLET_LENGTH_MIN;
    private static int CLOUDLET_LENGTH_MAX;
    private static int CLOUDLET_PES_NB;
    /**
     * Used both as the number of extra cloudlets in createCloudlets and as the upper bound passed
     * to CloudletBroker and its UniformDistr.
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
     * Derived in main by getVmCount rather than read from input; createVms, createCloudlets,
     * createDatacenter and createNetworkTopology all assume it equals vmlist.size().
     */
    private static int VM_COUNT;

    private static int HOST_RAM;
    private static int HOST_HDD;

    //Network config
    private static double PER_INTER_REG_BW;
    private static double PER_INTRA_REGION_BW;
    private static double PER_INTRA_DATACENTER_BW;
    private static double PER_INTER_REG_DELAY;
    private static double PER_INTRA_REGION_DELAY;
    private static double PER_INTRA_DATACENTER_DELAY;

    //SLA and cost config
    private static double RESP_TIME_SLO;
    private static double PER_INTER_REG_BW_COST;
    private static double EXEC_COST;
    private static double PER_INTRA_REGION_BW_COST;
    private static double PER_INTRA_DATACENTER_BW_COST;
    private static double PER_MO_STORAGE_COST;
    private static double PER_BREACH_PENALTY_COST;
    private static double REVENUE_PER_CLOUDLET;
    /**
     * Derived in main from REVENUE_PER_CLOUDLET and NB_CLOUDLET, then handed to each run's
     * datacenter.
     */
    private static double REVENUE;

    //Other variables
    private static List<Vm> vmlist;
    /**
     * Replaced at the start of each run; createDatacenter and createNetworkTopology read these
     * static lists, so they must be filled before those calls.
     */
    private static List<File> filelist;
    private static List<Cloudlet> cloudletlist;

    //Path to data
    private static String root_path_directory = System.getProperty("user.dir") + "/experience/";
    /**
     * Names the input file input/<name>.csv; result names use substring(4) of it, so "Var_XP_3"
     * becomes "XP_3".
     */
    private static String original_file_name = "Var_XP_3";
    private static String original_variable_path_file;
    private static String result_path_directory;
    /**
     * Base path without extension; each run's DatacenterMORMEC gets result_file + "_" + run +
     * ".csv".
     */
    private static String result_file;
    /**
     * Base path without ".csv"; writeDatacenterStats appends one row per run to that file.
     */
    private static String global_result_file;

    //DR
    private static String strategyName = "MORM";

    public static void main(String[] args) {
        // Cursor into the parsed values, advanced after each read; main reuses it later as the run
        // counter.
        int i = 0;

        // Get variables
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

        // Each parse takes the next value in input line order, so the 34 reads must follow the CSV
        // line order. A missing line leaves null and the parse throws.
        NB_FILE = Integer.parseInt(valuesVariable[i]);i++;
        FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);i++;
        FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);i++;
        NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);i++;
        CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);i++;
        CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);i++;
        CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
        LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);i++;
        VM_PER_HOST = Integer.parseInt(valuesVariable[i]);i++;
        VM_PER_DC = Integer.parseInt(valuesVariable[i]);i++;
        DC_PER_REGION = Integer.parseInt(valuesVariable[i]);i++;
        REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);i++;
        VM_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
        VM_MIPS = Integer.parseInt(valuesVariable[i]);i++;
        VM_RAM = Integer.parseInt(valuesVariable[i]);i++;
        VM_BW = Integer.parseInt(valuesVariable[i]);i++;
        VM_SIZE = Integer.parseInt(valuesVariable[i]);i++;
        VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);i++;

        HOST_RAM = Integer.parseInt(valuesVariable[i]);i++;
        HOST_HDD = Integer.parseInt(valuesVariable[i]);i++;

        //Network bandwidth and delay
        PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);i++;

        //Costs
        RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);i++;
        EXEC_COST = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
        PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
        PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);i++;
        PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);i++;
        REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);i++;

        // Must come after parsing because both values derive from parsed fields; e.g. VM_PER_DC 4,
        // DC_PER_REGION 2 and REGION_PER_CLOUD 3 give 24 VMs.
        VM_COUNT = getVmCount();
        REVENUE = getRevenue();


        //header propre XP
        System.out.println("Starting Exemple File Management");
        // Also creates output/MORM/, which must exist before updateVersionResultFile writes
        // version_XP.csv there.
        global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
        // Only the file name contains "Global_Result_", so this gives the per-run base name in the
        // same directory, e.g. .../Result_MORM_XP_3_N2.
        result_file = global_result_file.replaceAll("Global_Result_", "Result_");
        updateVersionResultFile(result_file, valuesVariable);


        // Runs are independent and use fresh Random instances; the run number names the datacenter
        // and its per-run CSV.
        for(i=0 ; i<25 ; i++)
            simulation(i);
    }

    private static void simulation(int i) {
        try {
            System.out.println(i);
            // First step: Initialize the CloudSim package.
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Resets CloudSim before any entity is built, so the brokers and datacenter created
            // below belong to this run.
            CloudSim.init(num_user, calendar, trace_flag);

            //Broker created
            DatacenterBroker broker = createBroker("Final_Broker");
            int brokerId = broker.getId();
            // Cloudlets go through this broker and VMs through the standard one; createCloudlets
            // still sets brokerId as each cloudlet's user id.
            CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
            clBroker.setDistrib("UniformDistr", 0 , LAST_CLOUDLET_SEND);

            //Create files, vms, cloudlets
            filelist = createFile();
            vmlist = createVms(brokerId, filelist);
            cloudletlist = createCloudlets(brokerId, filelist);

            broker.submitVmList(vmlist);
            clBroker.submitCloudlet(cloudletlist);

            // Needs vmlist filled above. createVms gives the VMs the same ids and layout in every
            // run, so the links added in run 0 still describe later runs' VMs.
            if(i == 0)
                createNetworkTopology();

            // Built after the lists because it reads vmlist and filelist for failure probabilities
            // and replication, and before startSimulation so it takes part in the run.
            DatacenterEC datacenter = createDatacenter("DC_", i);

            // Fifth step: Starts the simulation
            CloudSim.startSimulation();

            // Final step: Write results when simulation is over
            CloudSim.stopSimulation();
            writeDatacenterStats(datacenter);

        } catch (Exception e) {
            // Any failure, including the RuntimeException from createDatacenter, skips this run's
            // summary row; main goes on with the next run.
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

    private static double getRevenue() {
        // Counts only NB_CLOUDLET, e.g. 0.5 per cloudlet × 1000 gives 500, although
        // createCloudlets makes NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets.
        return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
    }

    private static int getVmCount() {
        // One VM per node in every datacenter of every region, matching the triple loop in
        // createVms.
        return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
    }

    /**
     * Stores the second comma-separated field of each line in a 34-slot array. The path comes from
     * the static fields; the parameters appear only in error messages. A line without a comma, or
     * a 35th line, throws ArrayIndexOutOfBoundsException, and when the file is missing the
     * returned array holds only nulls.
     */
    public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
        String sCurrentLine;
        int i = 0;

        original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
        System.out.println(original_variable_path_file);

        String[] varValues = new String[34];
        try (BufferedReader original_buffered_reader = new BufferedReader(new FileReader(new java.io.File(original_variable_path_file)))) {
            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                // e.g. the line "NB_FILE,50" stores "50"; fields after the second are ignored.
                varValues[i] = (sCurrentLine.split(","))[1];
                i++;
            }
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name +
                    "\nPlaced normally in: " + new_root_path_directory +
                    "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
        return varValues;
    }

    /**
     * Finds the first unused run index, creates that directory and writes the 19-column header of
     * the global result CSV. Returns the path without ".csv".
     */
    public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
        result_path_directory = root_path_directory + "output/" + drStrategy + "/";

        int index_result;
        java.io.File ResultPath = new java.io.File(result_path_directory);
        if (!ResultPath.exists()) {
            ResultPath.mkdirs();
            index_result = 1;
        } else {
            // Starts from the number of entries already present, which counts version_XP.csv as
            // well as earlier result directories; the loop below then skips any name that is
            // taken.
            index_result = ResultPath.list().length;
        }

        String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
        String resultDir = result_path_directory + dirName;
        ResultPath = new java.io.File(resultDir);

        // e.g. starting at 2 with Resultat_MORM_XP_3_N2 present, it tries N3, then N4, until one
        // is free, so earlier results are not overwritten.
        while (ResultPath.exists()) {
            index_result += 1;
            dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
            resultDir = result_path_directory + dirName;
            ResultPath = new java.io.File(resultDir);
        }

        ResultPath.mkdirs();

        // e.g. .../output/MORM/Resultat_MORM_XP_3_N3/Global_Result_MORM_XP_3_N3, with the same
        // index in the directory and file names.
        String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;

        try {
            // Opened without append, so the file holds only the header; writeDatacenterStats later
            // appends rows in the same column order.
            FileWriter file = new FileWriter(result + ".csv");
            file.append("DC," +
                    "EnergyTot," +
                    "EnergyCPU," +
                    "EnergyRAM," +
                    "EnergyNIC," +
                    "EnergyHDD," +
                    "TotRep," +
                    "NbBreach," +
                    "InterRegionTransfer," +
                    "IntraRegionTransfer," +
                    "IntraDCTransfer," +
                    "InterRegionCost," +
                    "IntraRegionCost," +
                    "IntraDCCost," +
                    "NetworkCost," +
                    "StorageCost," +
                    "ExecutionCost," +
                    "PenaltyCost," +
                    "Revenue" +
                    "\n");
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Appends one row: the base name of the result file, then all 34 input values in input order.
     * The header is written only when the version file does not exist yet.
     */
    private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) {
        // Splitting on "/" works because every path here is built with "/" separators.
        String[] path_level = result_filepath.split("/");
        String filename = path_level[path_level.length - 1];
        String varValues = filename + ",";
        String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";
        java.io.File versionResultFile = new java.io.File(versionFile);

        if (!versionResultFile.exists()) {
            try {
                FileWriter file = new FileWriter(versionFile);
                file.append("filename," +
                        "NB_FILE," +
                        "FILE_SIZE_MIN," +
                        "FILE_SIZE_MAX," +
                        "NB_CLOUDLET," +
                        "CLOUDLET_LENGTH_MIN," +
                        "CLOUDLET_LENGTH_MAX," +
                        "CLOUDLET_PES_NB," +
                        "LAST_CLOUDLET_SEND," +
                        "VM_PER_HOST," +
                        "VM_PER_DC," +
                        "DC_PER_REGION," +
                        "REGION_PER_CLOUD," +
                        "VM_PES_NB," +
                        "VM_MIPS," +
                        "VM_RAM," +
                        "VM_BW," +
                        "VM_SIZE," +
                        "VM_DISK_SIZE," +
                        "HOST_RAM," +
                        "HOST_HDD," +
                        "PER_INTER_REG_BW," +
                        "PER_INTRA_REGION_BW," +
                        "PER_INTRA_DATACENTER_BW," +
                        "PER_INTER_REG_DELAY," +
                        "PER_INTRA_REGION_DELAY," +
                        "PER_INTRA_DATACENTER_DELAY," +
                        "RESP_TIME_SLO," +
                        "EXEC_COST," +
                        "PER_INTER_REG_BW_COST," +
                        "PER_INTRA_REGION_BW_COST," +
                        "PER_INTRA_DATACENTER_BW_COST," +
                        "PER_MO_STORAGE_COST," +
                        "PER_BREACH_PENALTY_COST," +
                        "REVENUE_PER_CLOUDLET" +
                        "\n");
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The last value ends the line and the others take a comma, so with 34 values plus the
        // file name the row has 35 fields, like the header.
        for(int i = 0 ; i < valuesVariable.length ; i++){
            if (i == (valuesVariable.length - 1))
                varValues += (valuesVariable[i] + "\n");
            else
                varValues += (valuesVariable[i] + ",");
        }
        try {
            // Opened in append mode so rows from earlier batches remain.
            FileWriter file = new FileWriter(versionResultFile, true);
            file.append(varValues);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
    // to the specific rules of the simulated scenario
    private static DatacenterBroker createBroker(String name) {

        DatacenterBroker broker = null;
        try {
            broker = new DatacenterBroker(name);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null on failure; simulation then fails at getId, and its catch skips the
            // run.
            return null;
        }
        return broker;
    }

    private static List<File> createFile() {
        // Makes NB_FILE files with random sizes; a file whose constructor throws is added as null,
        // so list index still equals i.
        List<File> fileList = new ArrayList<>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rng = new Random();

        for(int i = 0 ; i<NB_FILE ; i += 1){

            // nextInt needs FILE_SIZE_MAX > FILE_SIZE_MIN; sizes fall in [MIN, MAX - 1], e.g. 100
            // and 500 give 100 to 499.
            int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
            file_size += FILE_SIZE_MIN;

            File file;
            try {
                // Names combine a letter (i mod 26) with the number i / 26, e.g. i = 27 gives
                // "relB1" and i = 260 gives "relA10".
                file = new File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }

        return fileList;
    }

    private static List<Vm> createVms(int bokerId, List<File> fileList) {
        ArrayList<Vm> listofVm = new ArrayList<>();

        Random rng = new Random();

        long size = VM_SIZE;   //image size (MB)
        int ram = VM_RAM;    //vm memory (MB)
        long bw = VM_BW;
        int pesNumber = VM_PES_NB;    //number of cpus
        String vmm = "Xen";   //VMM name
        int id = 0;

        // The loops assign ids 0 to VM_COUNT-1 in region, datacenter, node order, so vmlist.get(k)
        // has id k; createNetworkTopology and the cloudlet VM ids rely on this.
        for(int reg = 1; reg < (REGION_PER_CLOUD + 1) ; reg++){
            for(int dc = 1; dc < (DC_PER_REGION + 1) ; dc++){
                for(int node = 1; node < (VM_PER_DC + 1) ; node++){
                    int mips = VM_MIPS;   //vm unit MIPS
                    // e.g. region 2, datacenter 3, node 5 gives 23005; the digits stay separate
                    // only while DC_PER_REGION ≤ 9 and VM_PER_DC ≤ 999.
                    int hierName = reg*10000;
                    hierName += dc*1000;
                    hierName += node;

                    Storage stor = null;
                    // Each VM's storage is 100 times VM_DISK_SIZE; if HarddriveStorage rejects it,
                    // the VM gets null storage.
                    int diskSize = VM_DISK_SIZE * 100;
                    try {
                        stor = new HarddriveStorage(diskSize);
                    } catch (ParameterException e) {
                        e.printStackTrace();
                    }


                    Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeShared());
                    listofVm.add(vm);

                    id++;
                }
            }
        }

        // Each file goes to one VM chosen uniformly, so a VM may hold several files or none.
        // VM_COUNT must already be set by main.
        for(File file : fileList) {
            int vmChosen = rng.nextInt(VM_COUNT);
            listofVm.get(vmChosen).addFile(file);
        }

        return listofVm;
    }

    // Creating cloudlet
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
        List<Cloudlet> cloudletList = new ArrayList<>();

        Random rng = new Random();
        UtilizationModel UM = new UtilizationModelFull();
        long outputSize = 10;

        // Builds NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, assigned to VMs round-robin by i %
        // VM_COUNT; e.g. with 8 VMs, cloudlet 10 goes to VM 2.
        for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {

            // Same bound rule as file sizes: CLOUDLET_LENGTH_MAX must exceed CLOUDLET_LENGTH_MIN,
            // and lengths fall in [MIN, MAX - 1].
            long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
            length += CLOUDLET_LENGTH_MIN;
            int pes_number = CLOUDLET_PES_NB;

            // Each cloudlet requires one random file, and its input size is that file's size;
            // several cloudlets may share a file.
            File fileChosen = fileList.get(rng.nextInt(NB_FILE));

            Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
            cloudlet.addRequiredFile(fileChosen.getName());
            cloudlet.setUserId(brokerId);

            // Designate the VM that executes the cloudlet
            cloudlet.setVmId(i%VM_COUNT);

            cloudletList.add(cloudlet);

        }

        return cloudletList;
    }

    private static DatacenterEC createDatacenter(String name, int run){

        // Create the host list, each host holding VM_PER_HOST PEs
        List<Host> hostList = new ArrayList<>();
        // Each host gets VM_PER_HOST PEs, each PE with one VM's MIPS, and
        // bandwidth for VM_PER_HOST VMs.
        int mips = VM_MIPS;
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage

        // Host bandwidth covers VM_PER_HOST VMs at VM_BW each, e.g. 4 × 1000 = 4000.
        int bw = VM_BW * VM_PER_HOST;
        // Enough hosts for VM_PER_HOST VMs each, rounded up; e.g. 10 VMs at 4 per host give 3
        // hosts, the last with spare PEs.
        for(int i = 0; i < ((int) Math.ceil((double) VM_COUNT/VM_PER_HOST)); i++) {
            // Create PEs and add these into the PE list
            List<Pe> peList = new ArrayList<>();
            for(int j = 0; j < VM_PER_HOST; j++)
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            hostList.add(new Host(i,
                            new RamProvisionerSimple(ram),
                            new BwProvisionerSimple(bw),
                            storage,
                            peList,
                            new VmSchedulerTimeShared(peList))
                    );
        }


        // Create Datacenter Characteristics
        String arch = "x86";      // Datacenter's architecture
        String os = "Linux";           // Datacenter's operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // Datacenter's time zone
        double cost = 3.0;              // Datacenter's cost per cpu/second
        double costPerMem = 0.05;              // Datacenter's cost for memory (per Mb)
        double costPerStorage = 0.001;    // Datacenter's cost for storage (per Mb)
        double costPerBw = 0.0;            // Datacenter's cost for bandwidth (per bit)
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        Random rng = new Random();
        // One probability per VM, uniform in [0, 0.15); this reads the static vmlist, so the VMs
        // must be created first.
        float[] probabilityFailure = new float[vmlist.size()];
        for(int i = 0; i < probabilityFailure.length ;i++){
            probabilityFailure[i] = (float)(rng.nextFloat()*0.15);
        }

        DatacenterMORMEC datacenter = null;
        try {
            // The name includes the run number, e.g. "DC_3", and the datacenter gets this run's
            // own CSV path.
            datacenter = new DatacenterMORMEC(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, true, result_file + "_" + run + ".csv", VM_PER_HOST);
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);

            datacenter.setFailureProb(probabilityFailure);
            // Algo DR
            datacenter.dataReplicationMORM(vmlist, filelist);

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown unchecked so simulation's catch aborts this run instead of continuing with
            // a null datacenter.
            throw new RuntimeException(e);
        }

        return datacenter;
    }

    private static void createNetworkTopology() {
        // Adds a link for every ordered VM pair, VM_COUNT² in all, including each VM to itself.
        // Values start at inter-region and narrow when regions match, then again when sub-regions
        // also match; e.g. two VMs in region 1 with different sub-regions get the intra-region
        // bandwidth and delay.
        for(int i = 0; i< VM_COUNT ; i++) {
            Vm srcVm =  vmlist.get(i);
            for (int j = 0; j < VM_COUNT ; j++) {
                Vm dstVm =  vmlist.get(j);
                int srcRegion = srcVm.getRegion();
                int srcDc = srcVm.getSubRegion();
                int dstRegion = dstVm.getRegion();
                int dstDc = dstVm.getSubRegion();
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

                // Uses VM ids, which equal list indices, as the node ids of the topology.
                NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
            }
        }
    }

    public static void writeDatacenterStats(DatacenterEC datacenter){
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        // Up to four decimals with a dot in any default locale, e.g. 12.345678 gives "12.3457" and
        // 3.0 gives "3".
        DecimalFormat dft = new DecimalFormat("####.####", ds);
        // Field order must match the header written by initGlobalResultFile; the first field is
        // the run-numbered name, e.g. "DC_3".
        String data = datacenter.getName() + "," +
                dft.format(datacenter.getEnergyConsum()) + "," +
                dft.format(datacenter.getTotalCpuEnergy()) + "," +
                dft.format(datacenter.getTotalRamEnergy()) + "," +
                dft.format(datacenter.getTotalNicEnergy()) + "," +
                dft.format(datacenter.getTotalHddEnergy()) + "," +
                dft.format(datacenter.getReplicationEventCounter()) + "," +
                dft.format(datacenter.getNumberOfSLABreach()) + "," +
                dft.format(datacenter.getInterRegionTransfer()) + "," +
                dft.format(datacenter.getIntraRegionTransfer()) + "," +
                dft.format(datacenter.getIntraDatacenterTransfer()) + "," +
                dft.format(datacenter.getInterRegionBwCostTotal()) + "," +
                dft.format(datacenter.getIntraRegionBwCostTotal()) + "," +
                dft.format(datacenter.getIntraDatacenterBwCostTotal()) + "," +
                dft.format(datacenter.getBwCostTotal()) + "," +
                dft.format(datacenter.getStorageCostTotal()) + "," +
                dft.format(datacenter.getExecutionCostTotal()) + "," +
                dft.format(datacenter.getPenaltyCostTotal()) + "," +
                dft.format(datacenter.getRevenue()) + "\n";
        try {
            // Appends to the same global file on each run, so the file collects one row per run
            // that completed.
            FileWriter file = new FileWriter(global_result_file + ".csv", true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
