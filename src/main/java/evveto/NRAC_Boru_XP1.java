package evveto;

import LanleTra.DatacenterEOBoru;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleBoruEC;
import setup.VmForBoruEC;

public class NRAC_Boru_XP1 extends Experience1_FactoryBoru {

    // Cloud Heterogeneity
    private static int HOST_DB_MIPS 		= 64000;
    private static int HOST_DB_BW			= 65536;
    private static int HOST_DB_RAM		= 1048576;
    private static long HOST_DB_HDD		= 1073741824;

    // Cloud VM Heterogeneity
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

    public NRAC_Boru_XP1(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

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
    public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
    public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
    public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
    /**
     * The first line of this file holds two comma-separated values; globalParam has room for
     * exactly two, so a third field throws ArrayIndexOutOfBoundsException.
     */
    public static String tempParamGaFile = "optiParam/param.csv";                                                       // set the param to explore over the graph
    public static double[] globalParam = new double[2];
    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";                                                     // set the coeff of the different parameters for the GA cost function (for the graph of best solution only)
    /**
     * Filled from the first line of coeffGa.csv; more than six comma-separated values overflow the
     * array.
     */
    public static double[] coeffGaObjFun = new double[6];
    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";                                                     // set the coeff of the different parameters for the GR and ROUND cost function (for the graph of best solution only)
    /**
     * Filled from the first line of coeffGr.csv; the same six-value limit applies.
     */
    public static double[] coeffGrObjFun = new double[6];

    /**
     * @param args
     * In this method, all parameters depends from the environnment change according to the first experiment
     * In order, the Datacenter, Hosts and VM heterogeneity must be applied according to the first experiment
     */
    public static void main(String[] args) {

		// Specify and create directories
        new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",						// insert the path where the place the created directory associated with the experiment
                "Var_XP_1",                                                         // insert the name of the original variable file
                "Boru");                                                            // insert the name of the experiment

        int i = 0;

        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);	// get the variables from the original file and its path

        experimentSetup(valuesVariable);                                                                // set up the experiment variables

        getEnergyProfils(root_path_directory, original_file_name);                                      // get energy profils from the original file composing them

        getPriceProfils(root_path_directory, original_file_name);                                      // get price profils from the original file composing them

        try {
            getGaParam(false);
            getcoeffObjFun();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
		
		//---Creating test-files---//
        System.out.println("Starting Exemple File Management");
        global_result_file 	= initGlobalResultFile(root_path_directory, strategyName, original_file_name);	// create the global result file in the results directory from the result store repository up to date
        result_file = global_result_file.replaceAll("Global_Result_", "Result_");
        updateVersionResultFile(result_file, valuesVariable);											// update versionning file

        // Runs 25 independent simulations; the run index selects the broker, datacenter name and
        // per-run result file.
        for (i=0; i<25; i++) {
            simulation(i);
        }
    }


    public static void simulation(int i) {
        try {
            System.out.println(i);
            // Initialize the CloudSim library
            int num_user   = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // CloudSim is re-initialised on every run, so no simulation state is carried between
            // iterations.
            CloudSim.init(num_user, calendar, trace_flag);
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);

            // Reads vmlistBoru, so it must come after the broker and distributions are set up for
            // this run. vmProfile is static and is overwritten per VM id, not cleared.
            createVmProfile();

            // The network topology is built only on the first run and is reused by every later
            // run.
            if (i == 0) {
                createNetworkTopology();
            }

            DatacenterEO datacenter =  createDatacenter(strategyName, i);

            // Cloudlets are attached to the datacenter before startSimulation; anything added
            // after startSimulation would not take part in this run.
            addingFutureCloudlets(clBroker, broker, datacenter);

            CloudSim.startSimulation();

            CloudSim.stopSimulation();

            // Stats are written only after stopSimulation, so they cover the whole run.
            writeDatacenterStats(datacenter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

    public static void getCoeffObjFun(String[] valuesVariable) {
    }

    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
        // Overwrites the shared original_profils_path_file; getPriceProfils reassigns it
        // afterwards.
        original_profils_path_file = 		root_path_directory+"input/power_profils/";		// directory holding the energy profil files
        int profilId = 0;

        try {

            //---Scan de ligne à ligne---

            for (String file : energy_profils_files) {
                int i = 0;

                String profil_path_file = original_profils_path_file+file;
                FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
                String sCurrentLine;
                String varValues;

                // Holds at most 25 values. A 26th line throws ArrayIndexOutOfBoundsException,
                // which the IOException handlers do not catch. A shorter file leaves the trailing
                // entries null.
                Double[] energyValues = new Double[25];

                while((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    // Only the second comma-separated field of each line is used. A line with no
                    // comma throws, and so does a non-numeric value.
                    varValues = sCurrentLine.split(",")[1];
                    energyValues[i] = Double.parseDouble(varValues);
                    i++;
                }
                original_buffered_reader.close();

                ENERGY_PROFILS.put(profilId, energyValues);
                profilId++;
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
            e.printStackTrace();
        }
    }

    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
        original_profils_path_file = 		root_path_directory+"input/price_profils/";		// directory holding the price profil files
        int profilId = 0;

        try {

            //---Scan de ligne à ligne---

            for (String file : price_profils_files) {
                int i = 0;

                String profil_path_file = original_profils_path_file+file;
                FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
                String sCurrentLine;
                String varValues;

                // Holds at most six values; the same overflow and null-tail rules apply as for the
                // energy profiles.
                Double[] priceValues = new Double[6];

                while((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    varValues = sCurrentLine.split(",")[1];
                    priceValues[i] = Double.parseDouble(varValues);
                    i++;
                }
                original_buffered_reader.close();

                // The key is the file's position in price_profils_files, e.g. price_profil_3.csv
                // is stored under key 2.
                PRICE_PROFILS.put(profilId, priceValues);
                profilId++;
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
            e.printStackTrace();
        }
    }

    //We create VMs for the broker
    //You may customize this method according to your needs
    protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> fileList) {


        //Create VMs
        // 	create the list listofVm
        ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
        int 	id 		= 0;
        long 	size 	= VM_SIZE;
        int 	ram 	= VM_RAM;
        long 	bw		= VM_BW;
        int 	pesNumber	= VM_PES_NB;
        String 	vmm = "Xen"; //VMM name

        // Create DBVMs for the database
        for (int i = 1; i < REGION_PER_CLOUD+2; i++) {
            // Database VM hierarchical name, e.g. i=1 gives 11001 and i=3 gives 31001.
            int hierName = i*10000+1001;
            if (i == 1) {		//Create one central DBVM

                // create the WAN VM storage
                Storage stor = null;
                try {
                    // If the storage constructor throws, stor stays null and the VM is still
                    // created with it.
                    stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
                } catch (ParameterException e) {
                    e.printStackTrace();
                }

                // Create and add this VM to the VM list: listofVm
                VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());

                // Only the central database VM receives the full file list; the per-region
                // database VMs start empty.
                for(org.cloudbus.cloudsim.File file:fileList) {
                    vm.addFile(file);
                }

                listofVm.add(vm);
            }
            else {				//Create one DBVM per cluster

                // create the WAN VM storage
                Storage stor = null;
                try {
                    stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
                } catch (ParameterException e) {
                    e.printStackTrace();
                }

                // Create and add this VM to the VM list: listofVm
                VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
                listofVm.add(vm);
            }
            id++;
        }

        // Create VMs
        for (int reg = 2; reg <REGION_PER_CLOUD+2; reg++) {
            for(int dc=2; dc< DC_PER_REGION+2; dc++) {
                // Node numbers run from 1 to VM_PER_DC inclusive.
                for(int node=1; node< VM_PER_DC+1; node++) {
                    int mips = VM_MIPS;
                    // The hierarchical name encodes region, datacenter and node, e.g. reg=2, dc=3,
                    // node=4 gives 20000+3000+4 = 23004. The nesting keeps it unambiguous only
                    // while DC_PER_REGION+1 < 10 and VM_PER_DC < 1000.
                    int hierName = reg*10000;
                    hierName += dc*1000;
                    hierName += node;

                    // create the VM storage
                    int diskSize = VM_DISK_SIZE;
                    Storage stor = null;
                    try {
                        stor = new HarddriveStorage(diskSize);
                    } catch (ParameterException e) {
                        e.printStackTrace();
                    }

                    // Create and add this VM to the VM list: listofVm
                    VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
                    listofVm.add(vm);
                    id++;
                }
            }
        }

        return listofVm;
    }

    public static void createVmProfile() {
        for (Vm vm : vmlistBoru) {
            int vmId = vm.getId();
            // The region is mapped onto the five profiles, e.g. region 7 gives profile 2. floorMod
            // keeps the result in 0..4 even for a negative region.
            int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
            vmProfile.put(vmId, chosenProfile);
        }
    }

    //We create Files for the Broker

    /**
     * Creates the filelist object that will be used in the experiment.
     * File sizes cycle through the minimum, middle and maximum file sizes.
     */
    protected static List<org.cloudbus.cloudsim.File> createFile() {

        //Create a list of files
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        org.cloudbus.cloudsim.File file;
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int file_size;
        // Sizes cycle through min, midpoint and max. The midpoint is the rounded mean, e.g. min 10
        // and max 15 give 13.
        int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

        for (int i=0; i<NB_FILE; i++) {
            // For example, i=4 takes index 1, the midpoint size.
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                // Names combine a letter and a digit, e.g. i=27 gives "relB1".
                // From the 261st file on, relA10.
                file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                // A failed file is still added as null, which keeps list positions aligned with i.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Creates the datacenter with one database host and the hosts for all created virtual machines.

     * @param  name Name of datacenter
     * @param  run The ID of the current experiment run
     * @return      datacenter

     */
    public static DatacenterEO createDatacenter(String name, int run) {
        List<Host> hostList 						= new ArrayList<Host>();
        List<Vm> tempVmList 						= new ArrayList<Vm>();
        List<VmForBoruEC> tempVmBoruList	= new ArrayList<VmForBoruEC>();

        // Both lists hold the same VM objects; the cast requires every entry of vmlistBoru to be a
        // VmForBoruEC.
        for(Vm tpVm : vmlistBoru) {
            tempVmList.add(tpVm);
            tempVmBoruList.add((VmForBoruEC) tpVm);
        }

        // Each compute host PE is given VM_MIPS MIPS. The bandwidth is VM_BW*VM_PER_HOST per
        // host, e.g. 4 VMs of 1000 MIPS give 4 PEs of 1000.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW*VM_PER_HOST;

        List<Pe> peDB 	= new ArrayList<Pe>();
        // The database host has id 0 and 32 PEs of HOST_DB_MIPS each, e.g. 32 × 64000 MIPS. This
        // leaves room for the central VM's 16 PEs at 32000 plus the regional database VMs.
        for(int i=0;i<32;i++){
            peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
        }
        hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW), HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));

        // one physical host for every VM_PER_HOST virtual machines
        for(int i=1; i< (int)Math.ceil((double) VM_COUNT/VM_PER_HOST)+1; i++)
        {
            List<Pe> peList 			= new ArrayList<Pe>();
            for(int j=0;j<VM_PER_HOST;j++){
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
        }

        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        DatacenterEOBoru datacenter = null;
        try {
            // The datacenter name and result file carry the run index, e.g. run 3 writes
            // result_file+"_3.csv". A construction failure is rethrown, so the caller skips the run.
            datacenter = new DatacenterEOBoru(name+run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0.0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true,  result_file+"_"+run+".csv");
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
            // The datacenter receives its files, database VMs, VMs and profiles here, before the
            // simulation starts.
            datacenter.sendFile(filelist);
            datacenter.sendDBId(tempVmBoruList);
            datacenter.sendVms(tempVmList);
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            // The same vmProfile map selects both a VM's energy profile and its price profile, so
            // the two always share an index.
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }

    private static void getGaParam(boolean modify) throws FileNotFoundException{
        String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

        try {

            FileReader original_variable_reader = new FileReader(new File(GaParamFile));	// get the GA parameter file
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // Only the first line is read. An empty file leaves globalParam as it is.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();

            for (int i=0; i<paramValue.length; i++) {
                globalParam[i] = Double.parseDouble(paramValue[i]);
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
            e.printStackTrace();
        }

        // When enabled, the file is rewritten with the first value lowered by 0.05 and the second
        // raised by 0.05, e.g. 0.5,0.5 becomes 0.45,0.55. This takes effect on the next read, not
        // on globalParam now.
        if (modify) {
            try {
                FileWriter paramModifier = new FileWriter(GaParamFile,false);
                paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
                paramModifier.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void getcoeffObjFun() throws FileNotFoundException {
        String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
        String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
        String currentFile = coeffGaFile;

        try {
            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));	// get the GA cost function file
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();

            for (int i=0; i<paramValue.length; i++) {
                coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }

            // The GR coefficients are read only if the GA file succeeded. A failure on either file
            // prints the path of the file that failed.
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));	// get the GR and round cost function file
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();

            for (int i=0; i<paramValue.length; i++) {
                coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
            e.printStackTrace();
        }
    }
}
