/*
 * Runs 25 independent simulation runs of a no-replication strategy, with every run's parameters
 * taken from one two-column CSV. main reads 34 values in a fixed order into static fields and
 * derives the VM count and revenue. It then creates a fresh numbered result directory holding a
 * global CSV with a header, and appends the parameter row to a shared version log. Each run
 * re-initialises CloudSim and builds files, VMs (each file placed on a random VM), cloudlets tied
 * to those files and VMs, and a datacenter. It then simulates and appends one statistics row to
 * the global CSV. The static lists vmlist, filelist and cloudletlist are rebuilt every run, and
 * createDatacenter and createNetworkTopology read vmlist, so createVms must run before either of
 * them.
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

public class SA_NXP1_NoRep {
    
    		//File Informations
                    private static int NB_FILE;
                    private static int FILE_SIZE_MIN;
                    private static int FILE_SIZE_MAX;

        	//Cloudlets Informations
                    private static int NB_CLOUDLET;
                    private static int CLOUDLET_LENGTH_MIN;
                    private static int CLOUDLET_LENGTH_MAX;
                    private static int CLOUDLET_PES_NB;
                    /**
                     * Used three ways: as the CloudletBroker constructor argument, as the upper
                     * bound of the uniform send-time distribution, and as extra cloudlets added on
                     * top of NB_CLOUDLET.
                     */
                    private static int LAST_CLOUDLET_SEND;

      	       //Datacenters Informations
                    private static int VM_PER_HOST;
                    private static int VM_PER_DC;
                    private static int DC_PER_REGION;
                    private static int REGION_PER_CLOUD;

	      //VMs Informations
                    private static int VM_PES_NB;
                    private static int VM_MIPS;
                    private static int VM_RAM;
                    private static int VM_BW;
                    private static int VM_SIZE;
                    private static int VM_DISK_SIZE;
                    /**
                     * Not read from the CSV; derived by getVmCount once the topology sizes are
                     * parsed.
                     */
                    private static int VM_COUNT;

	      //Hosts Informations
                    private static int HOST_RAM;
                    private static int HOST_HDD;

	      //Communication Informations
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
                 * Not read from the CSV; derived by getRevenue and handed to each run's
                 * datacenter.
                 */
                private static double REVENUE;


    /**
     * These lists are replaced at the start of every run; createDatacenter and
     * createNetworkTopology read vmlist after createVms has set it.
     */
    private static List<Vm> vmlist;
    private static List<File> filelist;
    private static List<Cloudlet> cloudletlist;

    private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
    /**
     * Input name without extension; its text from index 4 onward is reused in result names, e.g.
     * "Var_XP_1" gives "XP_1", so it must be at least 4 characters long.
     */
    private static String original_file_name = "Var_XP_1";

    private static String original_variable_path_file;
    private static String result_path_directory;
    /**
     * Set in main from the global result path; each run writes its own file at this path plus "_"
     * + run + ".csv".
     */
    private static String result_file;
    /**
     * Path without the ".csv" suffix, returned by initGlobalResultFile; writeDatacenterStats adds
     * the suffix when appending.
     */
    private static String global_result_file;
    
    /**
     * Names both the output subfolder and the result-file prefixes.
     */
    private static String strategyName = "NoRep";

    public static void main(String[] args) {

        // Read cursor into the CSV values; the parse order below must match the CSV row order and
        // the column order of the version_XP.csv header.
        int elementToRead=0;
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
                    
            NB_FILE = Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            FILE_SIZE_MIN = Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            FILE_SIZE_MAX = Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;

            NB_CLOUDLET = Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            CLOUDLET_PES_NB =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            LAST_CLOUDLET_SEND =  Integer.parseInt(valuesVariable[elementToRead]);elementToRead ++;

            VM_PER_HOST =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            VM_PER_DC =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            DC_PER_REGION =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            REGION_PER_CLOUD =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;

            VM_PES_NB =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            VM_MIPS =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            VM_RAM =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            VM_BW =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            VM_SIZE =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            VM_DISK_SIZE =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;

            HOST_RAM =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;
            HOST_HDD =  Integer.parseInt(valuesVariable[elementToRead]); elementToRead ++;

            PER_INTER_REG_BW =  Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTRA_REGION_BW =  Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTRA_DATACENTER_BW =  Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;

            PER_INTER_REG_DELAY =  Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTRA_REGION_DELAY =  Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTRA_DATACENTER_DELAY =  Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;

            RESP_TIME_SLO = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            EXEC_COST = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;
            REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[elementToRead]); elementToRead ++;

            // Computed only after the topology sizes are parsed, because it multiplies them, e.g.
            // 4 VMs per DC, 2 DCs per region and 3 regions give 24.
            VM_COUNT = getVmCount();
            // E.g. 0.5 revenue per cloudlet with 1000 cloudlets gives 500.
            REVENUE = getRevenue();
            
        System.out.println("Starting Exemple File Management");
        global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
        // Swaps the file-name prefix so per-run files sit next to the global file, e.g.
        // Global_Result_NoRep_XP_1_N2 becomes Result_NoRep_XP_1_N2.
        result_file = global_result_file.replaceAll("Global_Result_", "Result_");
        updateVersionResultFile(result_file,valuesVariable);
        // Runs 0 to 24 share parameters but draw new random files, VMs and cloudlets each time.
        for(int i = 0; i < 25; i ++){
            simulation(i);
        }
    }

    /**
     * Builds and runs one simulation numbered i, then appends its statistics; an exception from
     * any step is printed and only that run is lost, so the loop in main goes on.
     */
    private static void simulation(int i) {
        try {
            System.out.println("\n\nSimulation Number "+ i);
            int num_user = 1;
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;

            // Must come before any broker or datacenter is created, because those entities belong
            // to the simulation started here.
            CloudSim.init(num_user, calendar, trace_flag);

            DatacenterBroker broker = createBroker("Final_Broker");

            CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND); 
                              // Cloudlet send times are drawn uniformly between 0 and
                              // LAST_CLOUDLET_SEND.
                              clBroker.setDistrib("UniformDistr",0, LAST_CLOUDLET_SEND);

            filelist = createFile();
            // Both VMs and cloudlets take the same file list, so every file a cloudlet requires
            // was placed on some VM.
            vmlist = createVms(broker.getId(), filelist);
            cloudletlist = createCloudlets(broker.getId(),filelist);

            // Called after createVms because it sends vmlist to the new datacenter; the name
            // carries the run number, e.g. DC_3.
            DatacenterNetEC datacenter = createDatacenter("DC_",i);

            broker.submitVmList(vmlist);
            // VMs are submitted through the final broker, while cloudlets go through clBroker and
            // its send-time distribution.
            clBroker.submitCloudlet(cloudletlist);
            
            // Links are added only in run 0.
            if(i==0){
            System.out.println("Creating network matrixes...");
            createNetworkTopology();
            }
        
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
            // Called after stopSimulation so that the datacenter totals cover the whole run.
            writeDatacenterStats(datacenter);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

/**
 * Counts NB_CLOUDLET only, not the LAST_CLOUDLET_SEND extra cloudlets that createCloudlets also
 * builds.
 */
private static double getRevenue() {
    return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
}

/**
 * Every region holds DC_PER_REGION datacenters and every datacenter holds VM_PER_DC VMs, so this
 * matches the VMs built by createVms's nested loops.
 */
private static int getVmCount() {
    return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD; 
}

/**
 * The path comes from the static fields; the two parameters appear only in error messages. Each
 * line is split on commas and its second field is kept, in line order. More than 34 lines, or a
 * line without a comma, throws ArrayIndexOutOfBoundsException. Fewer lines leave nulls, and a
 * missing file returns all nulls, so parsing in main then fails.
 */
public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){
        original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";	        
        System.out.println(original_variable_path_file);
        int i = 0;
        String[] varValues = new String[34];
        try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
            String sCurrentLine;
            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                varValues[i] = sCurrentLine.split(",")[1];
                i ++;
            }
            return varValues;
        }
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name
                + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name
                + "\n" + "Placed in: " + new_root_path_directory);
            e.printStackTrace();
        }
        return varValues;
    }
    
    
/**
 * Creates a new result directory numbered N and writes the global CSV header. When the strategy
 * folder is new, N starts at 1. Otherwise N starts at the folder's entry count, files such as
 * version_XP.csv included, and rises until the name is unused. E.g. with version_XP.csv and ..._N1
 * present, N starts at 2, and becomes 3 if ..._N2 exists. The path is returned without ".csv".
 */
public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name){
        int index_result = 0;
        String resultDir;
        String dirName; 
        result_path_directory = root_path_directory+"output/"+drStrategy+"/";
        java.io.File ResultPath = new java.io.File(result_path_directory);
        if (!ResultPath.exists()) {
            ResultPath.mkdirs();
            index_result = 1;
        }
        else{
            index_result = ResultPath.list().length;
        }

        dirName = "Resultat_"+drStrategy+"_" + new_original_file_name.substring(4)+ "_N"+index_result+"/";
        resultDir =  result_path_directory +dirName;
        ResultPath = new java.io.File(resultDir);
        
        while(ResultPath.exists()){
            index_result ++;
            dirName = "Resultat_"+drStrategy+"_" + new_original_file_name.substring(4)+ "_N"+index_result+"/";
            resultDir =  result_path_directory +dirName;
            ResultPath = new java.io.File(resultDir);
        }
        
            ResultPath.mkdirs();   
            String result = resultDir + "Global_Result_"+drStrategy+"_" +new_original_file_name.substring(4)+ "_N"+index_result;
            try {
                FileWriter file = new FileWriter(result + ".csv");
                // These 19 columns are in the same order as the fields written by
                // writeDatacenterStats.
                file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
                file.close();
            }
            catch (IOException e1) {

                e1.printStackTrace();
            } 
            return result;
    }
/**
 * Logs which parameters produced a result set. The key is the last path segment of the result
 * file, e.g. Result_NoRep_XP_1_N2, followed by all 34 values in CSV order.
 */
private static void updateVersionResultFile(String result_filepath, String[] valuesVariable){
    String[] path_level = result_filepath.split("/");
    String filename = path_level[path_level.length-1];
    String varValues = filename+",";
    String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
    java.io.File versionResultFile = new java.io.File(versionFile);
    // The header is written only when the log is first created; later calls only append rows.
    if(!versionResultFile.exists()){
        try {
            FileWriter file = new FileWriter(versionFile);
            file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,"
                    + "VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,"
                    + "PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,"
                    + "PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
            file.close();
        }
        catch (IOException e) {

        e.printStackTrace();
        }
        
    }
    
    // Values are joined with commas, with a newline after the last one only.
    for(int i = 0; i < valuesVariable.length; i++){
        if (i== valuesVariable.length-1) {
            varValues += valuesVariable[i]+"\n";
        }
        else{
            varValues += valuesVariable[i]+",";
        }
    }
    try {
        FileWriter file = new FileWriter(versionResultFile, true);
        file.append(varValues);
        file.close();
    }
    catch (IOException e) {

        e.printStackTrace();
    }
}
    
    /**
     * Builds enough hosts for every VM, e.g. 24 VMs at 5 per host gives ceil(4.8) = 5 hosts. Each
     * host has VM_PER_HOST PEs and VM_PER_HOST times VM_BW bandwidth. The SLO and cost parameters
     * go to a DatacenterNoRepNetEC, which also receives the run's result file, and vmlist is then
     * sent to it.
     */
    private static DatacenterNetEC createDatacenter(String name, int run) {

        List<Host> hostList = new ArrayList<Host>();
        
        // Host capacity is sized to hold exactly VM_PER_HOST VMs; each PE gets one VM's mips.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW*VM_PER_HOST;

        // The cast to double avoids integer division, which would drop the last partly filled
        // host.
        for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
            List<Pe> peList = new ArrayList<Pe>();
            for (int j = 0; j < VM_PER_HOST; j++) {
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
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

        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        double time_zone = 10.0;
        double cost = 3.0;
        double costPerMem = 0.05;
        double costPerStorage = 0.001;
        double costPerBw = 0.0; 

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem,costPerStorage, costPerBw);

        // Construction or configuration failures are rethrown, so simulation skips the run.
        DatacenterNetEC datacenter = null;

        try {
            datacenter = new DatacenterNoRepNetEC(name+run,
                         characteristics, new VmAllocationPolicySimple(hostList),0, true, result_file+"_"+run+".csv", VM_PER_HOST);
                         datacenter.setResponseTimeSLO(RESP_TIME_SLO);
                         datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
                         datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
                         datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
                         datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
                         datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
                         datacenter.setExecutionCost(EXEC_COST);
                         datacenter.setRevenue(REVENUE);
                         // Needs vmlist already built for this run.
                         datacenter.sendVms(vmlist);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }

    /**
     * Returns null on failure; simulation then fails at broker.getId() and its catch skips the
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

    /**
     * Sizes are uniform in [FILE_SIZE_MIN, FILE_SIZE_MAX), because nextInt(n) yields 0 to n-1, and
     * nextInt throws unless FILE_SIZE_MAX exceeds FILE_SIZE_MIN.
     */
    private static List<File> createFile() {
        List<File> fileList = new ArrayList<>();
        File file;
        String Letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String Numbers = "0123456789";
        Random rng = new Random();
        
        for(int i = 0; i < NB_FILE; i++){
            int file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
            file_size += FILE_SIZE_MIN;
            try{
                // The first 260 files get a letter for i mod 26 and a digit for i / 26, e.g. i =
                // 27 gives relB1.
                if(i < Letters.length()*Numbers.length()){
                file = new File("rel"+Letters.charAt(i%26)+Numbers.charAt(Math.floorDiv(i, 26)), file_size);
                }
                else{
                    // From 260 on, two more characters come from i / 260, e.g. i = 300 gives
                    // relO1B1. Names stay distinct for i below 33800, where the last two
                    // characters start repeating.
                    file = new File("rel"+
                        Letters.charAt(i%26)+
                        Numbers.charAt(Math.floorDiv(i, 26)%Numbers.length())+
                        Letters.charAt(Math.floorDiv(i, Letters.length()*Numbers.length())%Letters.length())+
                        Numbers.charAt(Math.floorDiv(i, Letters.length()*Numbers.length())%Numbers.length()), file_size);  
                }
            }
            catch(ParameterException e){
                // A null entry is still added, so the list keeps NB_FILE entries for the
                // nextInt(NB_FILE) index in createCloudlets.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }
    
    /**
     * Creates VM_COUNT VMs in region, datacenter, node order with ids 0 upward, so each list index
     * equals its VM id. Each file is then attached to one VM picked uniformly at random; a VM can
     * hold several files or none.
     */
    private static List<Vm> createVms(int bokerId, List<File> fileList) {

        ArrayList<Vm> listofVm=new ArrayList<Vm>();
        Random rng = new Random();
        int id=0, mips, pesNumber;
        long size = VM_SIZE; 
        int ram = VM_RAM; 
        long bw = VM_BW;
        pesNumber = VM_PES_NB;
        String vmm = "Xen"; 

        for(int reg = 1; reg < REGION_PER_CLOUD+1; reg++){
            for(int dc = 1; dc < DC_PER_REGION+1; dc++){
                for(int node = 1; node < VM_PER_DC+1; node++){
                    mips = VM_MIPS;
        // Every VM gets its own disk of VM_DISK_SIZE times 100; if HarddriveStorage rejects that
        // size, stor stays null.
        int diskSize = VM_DISK_SIZE*100;
        Storage stor = null;

                    // Hierarchical name: region * 10000 + datacenter * 1000 + node
                    int hierName = 0;
                    hierName += (reg*10000);
                    hierName += (dc*1000);
                    // E.g. region 2, datacenter 3, node 5 gives 23005; the fields stay separate
                    // only while DC_PER_REGION is below 10 and VM_PER_DC below 1000.
                    hierName += node;
                    		    try {
		            stor = new HarddriveStorage(diskSize);
		        } catch (org.cloudbus.cloudsim.ParameterException e) {
		            e.printStackTrace();
		        }
                    Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
                    listofVm.add(vm);
                    id++;
                }
            }
        }

        for(File file :fileList){
            // The bound is VM_COUNT, which equals the size of listofVm built above.
            int vmChosen = rng.nextInt(VM_COUNT);
            listofVm.get(vmChosen).addFile(file);
        }

        return listofVm;
    }

    /**
     * Builds NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets with lengths uniform in
     * [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX). Each requires one random file, and that file's
     * size becomes its input size. VMs are assigned round robin, e.g. with 24 VMs cloudlet 25 goes
     * to VM 1.
     */
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {

        List<Cloudlet> cloudletList = new ArrayList<>();
        Random rng = new Random();
        // One full-utilization model instance serves CPU, RAM and bandwidth alike.
        UtilizationModel UM = new UtilizationModelFull();
        File fileChosen;
        int pes_number;
        long length, outputSize = 10;

        for (int i = 0; i < NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {
            length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
            length += CLOUDLET_LENGTH_MIN;
            pes_number  = CLOUDLET_PES_NB;
            fileChosen = fileList.get(rng.nextInt(NB_FILE));
            Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
            cloudlet.addRequiredFile(fileChosen.getName());
            cloudlet.setUserId(brokerId);
            cloudlet.setVmId(i%VM_COUNT);
            cloudletList.add(cloudlet);
        }
        return cloudletList;
    }
    
        /**
         * Adds a link for every ordered VM pair, self-pairs included, so 24 VMs give 576 links. It
         * relies on vmlist index matching VM id, which createVms keeps.
         */
        private static void createNetworkTopology(){

        for(int i = 0; i < VM_COUNT; i++){
            Vm srcVm = vmlist.get(i);
            for(int j = 0; j < VM_COUNT; j++){
                Vm dstVm = vmlist.get(j);
                int srcRegion = srcVm.getRegion();
                int srcDc = srcVm.getSubRegion();
                int dstRegion = dstVm.getRegion();
                int dstDc = dstVm.getSubRegion();

                double delay = PER_INTER_REG_DELAY;
                double bw = PER_INTER_REG_BW;

                // Default is the inter-region tier; sharing a region lowers it to intra-region,
                // and also sharing a datacenter lowers it to intra-datacenter. Datacenters are
                // compared only inside the same region.
                if(srcRegion == dstRegion){
                    delay = PER_INTRA_REGION_DELAY;
                    bw = PER_INTRA_REGION_BW;
                    if(srcDc == dstDc){
                        delay = PER_INTRA_DATACENTER_DELAY;
                        bw = PER_INTRA_DATACENTER_BW;
                    }
                }

                NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
            }
        }
        
    }

    /**
     * Appends one 19-field row to the global CSV, in the header order from initGlobalResultFile.
     */
    public static void writeDatacenterStats(DatacenterNetEC datacenter) {     
            
            DecimalFormatSymbols ds = new DecimalFormatSymbols();
            // Forces '.' as the decimal point so a locale that uses ',' cannot split one number
            // across two CSV columns.
            ds.setDecimalSeparator('.');
            // At most four decimals and no grouping separators, e.g. 1234.56789 becomes 1234.5679.
            DecimalFormat dft = new DecimalFormat("####.####", ds);
            String data;
            data = datacenter.getName() + "," + dft.format(datacenter.getEnergyConsum()) + ","  
                 + dft.format(datacenter.getTotalCpuEnergy()) + "," + dft.format(datacenter.getTotalRamEnergy()) + ","
                 + dft.format(datacenter.getTotalNicEnergy()) + "," + dft.format(datacenter.getTotalHddEnergy()) + ","
                 + dft.format(datacenter.getReplicationEventCounter()) + "," + dft.format(datacenter.getNumberOfSLABreach()) + ","
                 + dft.format(datacenter.getInterRegionTransfer()) + "," + dft.format(datacenter.getIntraRegionTransfer())+ ","
                 + dft.format(datacenter.getIntraDatacenterTransfer())+ ","
                 + dft.format(datacenter.getInterRegionBwCostTotal())+ "," + dft.format(datacenter.getIntraRegionBwCostTotal())+ ","
                 + dft.format(datacenter.getIntraDatacenterBwCostTotal())+ ","
                 + dft.format(datacenter.getBwCostTotal())+ "," + dft.format(datacenter.getStorageCostTotal())+ ","
                 + dft.format(datacenter.getExecutionCostTotal())+ "," + dft.format(datacenter.getPenaltyCostTotal())+ ","
                 + dft.format(datacenter.getRevenue())+ "\n";
            
            try {
                // Opened in append mode so every run adds a row under the header.
                FileWriter file = new FileWriter(global_result_file+".csv", true);
                file.append(data);
                file.close();
            }
            catch (IOException e) {

            e.printStackTrace();
            }
        } 
       
}
