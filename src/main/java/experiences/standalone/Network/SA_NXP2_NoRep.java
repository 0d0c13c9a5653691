/*
 * Runs a batch of 25 CloudSim simulations of a file-access workload under the "NoRep" strategy,
 * using settings read once from a two-column CSV. main parses the 34 settings into static fields,
 * creates a numbered output directory holding a global CSV with a header, and logs the settings to
 * a shared version file. It then calls simulation once per run. Each run re-initialises CloudSim
 * and rebuilds random files, a region/datacenter/node grid of VMs, cloudlets that each need one
 * file, and one datacenter fed those VMs; network links are added only on the first run. After
 * each run ends, the datacenter's energy, transfer, cost and revenue totals are appended as one
 * row of the global CSV.
 */
package experiences.standalone.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterNetEC;
import dorraLix.Network.DatacenterNoRepNetEC;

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

public class SA_NXP2_NoRep {
    /**
     * Experiment settings, set once in main from the input CSV and read by every run; VM_COUNT is
     * derived rather than read.
     */
    private static int NB_FILE, FILE_SIZE_MIN, FILE_SIZE_MAX, NB_CLOUDLET, CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX,
            CLOUDLET_PES_NB, LAST_CLOUDLET_SEND, VM_PER_HOST, VM_PER_DC, DC_PER_REGION, REGION_PER_CLOUD,
            VM_PES_NB, VM_MIPS, VM_RAM, VM_BW, VM_SIZE, VM_DISK_SIZE, VM_COUNT, HOST_RAM, HOST_HDD;

    private static double PER_INTER_REG_BW, PER_INTRA_REGION_BW,
            PER_INTRA_DATACENTER_BW, PER_INTER_REG_DELAY, PER_INTRA_REGION_DELAY, PER_INTRA_DATACENTER_DELAY, RESP_TIME_SLO,
            PER_INTER_REG_BW_COST, EXEC_COST, PER_INTRA_REGION_BW_COST, PER_INTRA_DATACENTER_BW_COST,
            PER_MO_STORAGE_COST, PER_BREACH_PENALTY_COST, REVENUE_PER_CLOUDLET, REVENUE;

    /**
     * Rebuilt at the start of each run; createDatacenter and createNetworkTopology read vmlist, so
     * it must be filled before either is called.
     */
    private static List<Vm> vmlist;
    private static List<File> filelist;
    private static List<Cloudlet> cloudletlist;

    /**
     * Resolved against the working directory, so input is read from experience/input/ and results
     * go under experience/output/, relative to where the JVM starts.
     */
    private static String root_path_directory = System.getProperty("user.dir") + "/experience/";
    private static String original_file_name = "Var_XP_2";
    private static String original_variable_path_file;

    /**
     * Set by initGlobalResultFile; the two file values are base paths without the ".csv"
     * extension, which the writers add.
     */
    private static String result_path_directory, result_file, global_result_file;
    private static String strategyName = "NoRep";

    public static void main(String[] args) {
        int i = 0;
        // The parse order below must match the row order of the input CSV, since values are taken
        // by position, not by name.
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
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
        // Derived values must come after the parse, since they read the fields just set.
        VM_COUNT = getVmCount();
        REVENUE = getRevenue();

        System.out.println("Starting Exemple File Management");

        // This must run before updateVersionResultFile, because it creates the output/NoRep/
        // directory where the version file lives.
        global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
        // Only the file-name part holds "Global_Result_" (the directory is named "Resultat_..."),
        // so .../Resultat_NoRep_XP_2_N1/Global_Result_NoRep_XP_2_N1 becomes
        // .../Resultat_NoRep_XP_2_N1/Result_NoRep_XP_2_N1; each run then adds "_<run>.csv".
        result_file = global_result_file.replaceAll("Global_Result_", "Result_");
        updateVersionResultFile(result_file, valuesVariable);

        // Runs are repetitions; each one draws new random file sizes, file placements and
        // cloudlets.
        for (i = 0; i < 25; i++)
            simulation(i);
    }

    /**
     * Builds and runs one simulation, then appends its totals; any exception is printed and that
     * run writes no row, while later runs still go ahead.
     */
    private static void simulation(int i) {
        try {
            System.out.println(i);

            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            DatacenterBroker broker = createBroker("Final_Broker");
            CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
            clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

            // Order matters: VMs receive the files, cloudlets reference them, and the datacenter
            // created next sends the VM list, so files, VMs and cloudlets must all exist first.
            filelist = createFile();
            vmlist = createVms(broker.getId(),filelist);
            cloudletlist = createCloudlets(broker.getId(), filelist);

            DatacenterNetEC datacenter = createDatacenter("DC_", i);

            broker.submitVmList(vmlist);
            clBroker.submitCloudlet(cloudletlist);


            // Links are keyed by VM id, and every run builds the same ids 0 to VM_COUNT-1; they
            // are added only on the first run.
            if(i == 0){
                createNetworkTopology();
            }


            // The datacenter totals are read only after the simulation has run and stopped.
            CloudSim.startSimulation();
            CloudSim.stopSimulation();

            writeDatacenterStats(datacenter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

    /**
     * For example 0.5 per cloudlet with NB_CLOUDLET 100 gives 50.
     */
    private static double getRevenue() { return REVENUE_PER_CLOUDLET * NB_CLOUDLET; }

    /**
     * Total VMs across the grid built by createVms, e.g. 5 per datacenter, 3 datacenters per
     * region and 2 regions give 30.
     */
    private static int getVmCount() {
        return (VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD);
    }

    /**
     * Reads the settings file line by line and keeps the text after the first comma, so a line
     * "NB_FILE,100" yields "100"; the path is built from the class fields (root + "input/" + name
     * + ".csv"), and the parameters appear only in the error messages.
     */
    public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
        original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
        System.out.println(original_variable_path_file);
        int i = 0;
        // Sized for the 34 settings main parses, so the file must have at most 34 lines; on a
        // missing or unreadable file the entries stay null and main's first parse fails.
        String[] varValues = new String[34];
        try {
            FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String sCurrentLine;
            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                // Only field index 1 is kept; a line with no comma makes this index throw.
                varValues[i] = sCurrentLine.split(",")[1];
                i++;
            }
            original_buffered_reader.close();
            return varValues;
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " +new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
        return varValues;
    }

    /**
     * Creates a fresh numbered result directory and its global CSV with a header row, and returns
     * the CSV path without its extension.
     */
    public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
        int index_result;
        result_path_directory = root_path_directory + "output/" + drStrategy + '/';
        java.io.File ResultPath = new java.io.File(result_path_directory);
        // The starting number is 1 for a new directory, otherwise the count of entries already in
        // it (version_XP.csv included); the loop below raises it until the name is free, e.g. with
        // N1, N2 and version_XP.csv present it tries N3 first.
        if (!ResultPath.exists()) {
            ResultPath.mkdirs();
            index_result = 1;
        } else
            index_result = ResultPath.list().length;

        // substring(4) drops the first four characters of the input name, so "Var_XP_2" gives
        // "XP_2" and a directory like "Resultat_NoRep_XP_2_N3/".
        String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + '/';
        String resultDir = result_path_directory + dirName;
        ResultPath = new java.io.File(resultDir);

        while (ResultPath.exists()) {
            index_result++;
            dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + '/';
            resultDir = result_path_directory + dirName;
            ResultPath = new java.io.File(resultDir);
        }
        ResultPath.mkdirs();

        String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_" + "N" + index_result;
        FileWriter file;

        try {
            file = new FileWriter(result + ".csv");
            // Column order here must match the row built in writeDatacenterStats.
            file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
            file.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Appends one row to output/NoRep/version_XP.csv holding the result file name and every raw
     * setting, writing the header first when the file does not exist yet, so each batch can be
     * traced to its inputs.
     */
    private static void updateVersionResultFile(String result_filepath, String[] valuesVariable)  {
        // The part after the last '/' becomes the first column, e.g. Result_NoRep_XP_2_N3.
        String[] path_level = result_filepath.split("/");

        String filename = path_level[path_level.length - 1];
        String varValues = filename + ",";
        String versionFile = root_path_directory + "output/"+strategyName+"/version_XP.csv";

        java.io.File versionResultFile = new java.io.File(versionFile);

        if (!versionResultFile.exists()) {
            try {
                FileWriter file = new FileWriter(versionFile);
                file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Values are joined with commas and the last is followed by a newline; their order matches
        // the header, which follows main's parse order.
        for (int i = 0; i < valuesVariable.length; i++) {
            if(i == valuesVariable.length - 1){
                varValues += valuesVariable[i]+'\n';
            }else{
                varValues += valuesVariable[i]+',';
            }
        }
        try {
            FileWriter file = new FileWriter(versionResultFile, true);
            file.append(varValues);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one datacenter whose hosts together hold all VM_COUNT VMs, sets its cost and SLO
     * values from the parsed fields, and hands it the VM list; the run number makes both the name
     * (e.g. "DC_3") and the per-run result file distinct.
     */
    private static DatacenterNetEC createDatacenter(String name, int run) {
        List<Host> hostList = new ArrayList<>();

        // A host is sized to hold VM_PER_HOST VMs: each of its VM_PER_HOST PEs gets VM_MIPS, and
        // bandwidth is VM_PER_HOST times VM_BW.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW * VM_PER_HOST;

        // Host count rounds up, e.g. 24 VMs at 5 per host gives ceil(4.8) = 5 hosts, the last one
        // with room to spare.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
            List<Pe> peList = new ArrayList<>();
            for (int j = 0; j < VM_PER_HOST; j++)
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));

            hostList.add( new Host(
                    i,
                    new RamProvisionerSimple(ram),
                    new BwProvisionerSimple(bw),
                    storage,
                    peList,
                    new VmSchedulerTimeShared(peList)));
        }
        // These characteristics and prices are fixed; the experiment's own costs are set on the
        // datacenter below.
        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        double time_zone = 10.0;
        double cost = 3.0;
        double costPerMem = 0.05;
        double costPerStorage = 0.001;
        double costPerBw = 0.0;

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        // Construction or configuration failures are rethrown, so the caller skips the run.
        DatacenterNetEC datacenter = null;
        try {
            // The per-run file is result_file + "_" + run + ".csv"; VM_PER_HOST is passed as the
            // last argument.
            datacenter = new DatacenterNoRepNetEC(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, true, result_file + "_" + run + ".csv", VM_PER_HOST);
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);

            // Requires vmlist from the current run, which simulation builds before calling this.
            datacenter.sendVms(vmlist);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return datacenter;
    }

    /**
     * Returns null if the broker cannot be built; simulation then fails on getId and that run is
     * skipped.
     */
    private static DatacenterBroker createBroker(String name) {
        DatacenterBroker broker = null;
        try {
            broker = new DatacenterBroker(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return broker;
    }

    /**
     * Makes NB_FILE files with random sizes; a new unseeded Random is used, so sizes differ from
     * run to run.
     */
    private static List<File> createFile() {
        List<File> fileList = new ArrayList<>();
        File file = null;
        String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rng = new Random();
        for (int i = 0; i < NB_FILE; i++) {
            // nextInt(n) gives 0 to n-1, so sizes run from FILE_SIZE_MIN to FILE_SIZE_MAX - 1;
            // FILE_SIZE_MAX must exceed FILE_SIZE_MIN or nextInt throws.
            int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
            file_size = file_size + FILE_SIZE_MIN;
            try {
                // Names are a letter followed by the number i / 26, e.g. file 27 is "relB1" and
                // file 260 is "relA10".
                file = new File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                // A null entry is still added, keeping the list at NB_FILE entries.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }


    /**
     * Builds the VM grid and places each file on one VM chosen at random.
     */
    private static List<Vm> createVms(int bokerId, List<File> fileList) {
        ArrayList<Vm> listofVm = new ArrayList<>();
        Random rng = new Random();

        long size = VM_SIZE; //image size (MB)
        int ram = VM_RAM; //vm memory (MB)
        long bw = VM_BW;
        int pesNumber = VM_PES_NB; //number of cpus
        String vmm = "Xen"; //VMM name

        int id = 0;
        // Loops run region, then datacenter, then node, each from 1, and ids grow in that order
        // from 0 to VM_COUNT-1, so VMs of one datacenter get consecutive ids.
        for(int reg = 1; reg<REGION_PER_CLOUD+1; reg++){
            for(int dc = 1; dc<DC_PER_REGION+1; dc++){
                for(int node = 1; node<VM_PER_DC+1; node++){
                    int mips = VM_MIPS;
                    // Encodes position in decimal digits, e.g. region 2, datacenter 3, node 5
                    // gives 20000 + 3000 + 5 = 23005; the fields stay apart only while datacenter
                    // is below 10 and node below 1000.
                    int hierName =reg*10000;
                    hierName+=dc*1000;
                    hierName+=node;
                    // Disk capacity is VM_DISK_SIZE times 100; if HarddriveStorage rejects it,
                    // stor stays null and the VM is built with null storage.
                    int diskSize = VM_DISK_SIZE*100;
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

        // Each file lands on exactly one VM, chosen uniformly from all VM_COUNT; a VM can get
        // several files or none, and no copies are made here.
        for(File file : fileList){
            int vmChosen = rng.nextInt(VM_COUNT);
            listofVm.get(vmChosen).addFile(file);
        }
        return listofVm;
    }

    /**
     * Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets; each needs one randomly chosen file and
     * is bound to a VM in round-robin order.
     */
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
        List<Cloudlet> cloudletList = new ArrayList<>();

        Random rng = new Random();

        UtilizationModel UM = new UtilizationModelFull();

        long outputSize  = 10;
        for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++) {
            // Same range rule as file sizes: lengths run from CLOUDLET_LENGTH_MIN to
            // CLOUDLET_LENGTH_MAX - 1.
            long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
            length = length + CLOUDLET_LENGTH_MIN;

            int pes_number = CLOUDLET_PES_NB;

            // Indexes by NB_FILE, which equals the size of the list createFile returns; the file's
            // size becomes the cloudlet's input size.
            File fileChosen = fileList.get(rng.nextInt(NB_FILE));

            Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(),
                    outputSize, UM, UM, UM);

            cloudlet.addRequiredFile(fileChosen.getName());
            cloudlet.setUserId(brokerId);
            // Round robin over VM ids, e.g. with 24 VMs cloudlet 25 goes to VM 1; the bound VM
            // need not hold the required file.
            cloudlet.setVmId(i%VM_COUNT);
            cloudletList.add(cloudlet);

        }
        return cloudletList;
    }

    /**
     * Adds a directed link for every ordered pair of VMs, VM_COUNT squared in all, including each
     * VM to itself.
     */
    private static void createNetworkTopology(){
        for(int i=0; i<VM_COUNT;i++){
            Vm srcVm = vmlist.get(i);
            for(int j=0; j<VM_COUNT;j++){
                Vm dstVm = vmlist.get(j);

                int srcRegion = srcVm.getRegion();
                int srcDc = srcVm.getSubRegion();
                int dstRegion = dstVm.getRegion();
                int dstDc = dstVm.getSubRegion();

                // Starts from the inter-region values and narrows: same region gives intra-region
                // values, same region and datacenter gives intra-datacenter values, which also
                // covers a VM linked to itself.
                double delay = PER_INTER_REG_DELAY;
                double bw = PER_INTER_REG_BW;
                if(srcRegion == dstRegion) {
                    delay = PER_INTRA_REGION_DELAY;
                    bw = PER_INTRA_REGION_BW;
                    if(srcDc == dstDc){
                        delay = PER_INTRA_DATACENTER_DELAY;
                        bw = PER_INTRA_DATACENTER_BW;
                    }
                }
                NetworkTopology.addLink(srcVm.getId(),dstVm.getId(),bw,delay);

            }
        }
    }

    /**
     * Appends one row per run to the global CSV, in the column order of the header from
     * initGlobalResultFile.
     */
    public static void writeDatacenterStats(DatacenterNetEC datacenter) {

        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        // Forces '.' as the decimal separator whatever the default locale, so commas only separate
        // columns; values keep up to four decimals, e.g. 12.345678 becomes "12.3457", and whole
        // numbers print without a point.
        DecimalFormat dft = new DecimalFormat("####.####", ds);

        String data = datacenter.getName() + ","
                + dft.format(datacenter.getEnergyConsum()) + ","
                + dft.format(datacenter.getTotalCpuEnergy()) + ","
                + dft.format(datacenter.getTotalRamEnergy()) + ","
                + dft.format(datacenter.getTotalNicEnergy()) + ","
                + dft.format(datacenter.getTotalHddEnergy()) + ","
                + dft.format(datacenter.getReplicationEventCounter()) + ","
                + dft.format(datacenter.getNumberOfSLABreach()) + ","
                + dft.format(datacenter.getInterRegionTransfer()) + ","
                + dft.format(datacenter.getIntraRegionTransfer()) + ","
                + dft.format(datacenter.getIntraDatacenterTransfer()) + ","
                + dft.format(datacenter.getInterRegionBwCostTotal()) + ","
                + dft.format(datacenter.getIntraRegionBwCostTotal()) + ","
                + dft.format(datacenter.getIntraDatacenterBwCostTotal()) + ","
                + dft.format(datacenter.getBwCostTotal()) + ","
                + dft.format(datacenter.getStorageCostTotal()) + ","
                + dft.format(datacenter.getExecutionCostTotal()) + ","
                + dft.format(datacenter.getPenaltyCostTotal()) + ","
                + dft.format(datacenter.getRevenue())
                + "\n";
        try {
            // Opens in append mode, so rows from all 25 runs accumulate after the header.
            FileWriter file = new FileWriter(global_result_file + ".csv", true);

            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
