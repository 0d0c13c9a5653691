/*
 * Runs five CloudSim simulations of a replication experiment after loading shared inputs into
 * static fields. main reads the experiment variables, five power profiles, five price profiles,
 * two tuning parameters and two coefficient rows from CSV files in the root directory's input
 * folder, then calls the file-management and result-file setup. For each run, simulation rebuilds
 * the CloudSim state, the broker, the VM-to-profile map and a DatacenterEO3Rand sized from the VM
 * count. It hands the datacenter the VMs, profile tables and parameters, replicates the file list,
 * simulates and writes statistics. Every run reads the static tables, so they must be loaded
 * before the first simulation call.
 */
package ralvelio;

import SelriNor.DatacenterEO3Rand;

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
 * Every input table is a public static field, so all methods and all five runs share one copy, and
 * reloading a profile replaces its map entry by index.
 */
public class NRAC_3Rand_XP2 extends Experience2_Factory {
    public NRAC_3Rand_XP2(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * A name's position in this array becomes its profile id in ENERGY_PROFILS, so the five files
     * give ids 0 to 4.
     */
    public static String[] energy_profils_files = {"power_profil_1.csv",
                                                    "power_profil_2.csv",
                                                    "power_profil_3.csv",
                                                    "power_profil_4.csv",
                                                    "power_profil_5.csv"};

    /**
     * Its length, five, is also the modulus createVmProfile uses, so adding a file here widens the
     * id range of vmProfile.
     */
    public static String[] price_profils_files = {"price_profil_1.csv",
    		"price_profil_2.csv",
    		"price_profil_3.csv",
    		"price_profil_4.csv",
    		"price_profil_5.csv"};


    /**
     * Maps VM id to a profile index from 0 to 4, rebuilt from vmlist at the start of each run.
     */
    public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
    /**
     * Profile id to up to 25 values read from the second CSV column; slots past a file's last line
     * stay null.
     */
    public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
    /**
     * Profile id to up to six values from the second CSV column of each price file.
     */
    public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
    
    public static String tempParamGaFile = "optiParam/param.csv";
    /**
     * Filled from the first line of param.csv, at most two comma-separated values, and handed to
     * each datacenter through setTempParamModif.
     */
    public static double[] globalParam = new double[2];

    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    /**
     * Up to six values from the first line of coeffGa.csv; slots beyond the values read keep
     * Java's default 0.0.
     */
    public static double[] coeffGaObjFun = new double[6];

    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    /**
     * Filled the same way from coeffGr.csv.
     */
    public static double[] coeffGrObjFun = new double [6];
    //launch points
    public static void main(String[] args) {

        // Only the constructor's effect matters here, since the reference is dropped; it gets the
        // experience folder under the working directory, the variable file name and the strategy
        // label.
        new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "3RandT");

        int i = 0;

        // Variables load first because experimentSetup takes them; a missing profile file then
        // throws RuntimeException and ends main before any run starts.
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
        experimentSetup(valuesVariable);
        getEnergyProfils(root_path_directory, original_file_name);
        getPriceProfils(root_path_directory, original_file_name);
        // Both readers catch FileNotFoundException themselves, so this catch exists only for their
        // throws clauses; an empty coefficient file throws NullPointerException instead, which is
        // not caught here and stops main.
        try {
			// false only reads param.csv; true would also rewrite it with shifted values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

        System.out.println("Starting Exemple File Management");
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);
        
        // The index i names the broker and datacenter, suffixes the result file and limits
        // topology creation to the first run.
        for (i = 0; i < 5; i++) {
            simulation(i);
        }        
    } 

    ////////////////////////main function//////////////////////////////
    public static void simulation(int i) {
        try
        {
        	System.out.println(i);
            int num_user = 1; // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false; // mean trace events
            // Called before any entity is built in the run, because brokers and datacenters
            // register with the simulation when constructed.
            CloudSim.init(num_user, calendar, trace_flag);
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            
            // Rebuilt before createDatacenter, which sends vmProfile to the new datacenter.
            createVmProfile();
            // Only run 0 builds the topology; runs 1 to 4 do not rebuild it.
            if (i == 0) {
                createNetworkTopology();
            }
            DatacenterEO datacenter = createDatacenter(strategyName, i);
            addingFutureCloudlets(clBroker, broker, datacenter);
            // Statistics are written only after the event loop has finished and the simulation is
            // stopped.
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
            writeDatacenterStats(datacenter);
        }
        catch (Exception e)
        {
            // Any failure, including the RuntimeException from createDatacenter, is printed here
            // and main's loop moves on to the next run.
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

    public static void getCoeffObjFun(String[] valuesVariable)
    {

    }

    /**
     * Reads the five power files under the static root_path_directory; the parameters appear only
     * in error messages. The second comma-separated field of each line goes into the next of 25
     * slots, so a 26th line or a line without a comma throws ArrayIndexOutOfBoundsException, which
     * neither catch handles.
     */
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
        original_profils_path_file = root_path_directory + "input/power_profils/";
        String profil_path_file;
        int profilId = 0;
        int values_index;

        try {
            for (String file : energy_profils_files) {
                // Reset for each file so every profile starts filling at slot 0.
                values_index = 0;

                profil_path_file = original_profils_path_file + file;

                FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

                String sCurrentLine;
                String[] firstSplit;
                String varValues;
                Double[] energyValues = new Double[25];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    //the value is in the second column
                    firstSplit = sCurrentLine.split(",");
                    varValues = firstSplit[1];
                    energyValues[values_index] = Double.parseDouble(varValues);
                    values_index++;
                }
                original_buffered_reader.close();
                // Keyed by the file's position in energy_profils_files.
                ENERGY_PROFILS.put(profilId, energyValues);

                profilId ++;
            }
        }
        catch (FileNotFoundException e) {
            // A missing file ends the whole load with RuntimeException; profiles already read stay
            // in ENERGY_PROFILS.
            System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            // A read error is only printed, so the remaining files are skipped and their ids are
            // absent from the map.
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
    }

    /**
     * Same procedure as getEnergyProfils applied to the price files, except each profile has six
     * slots, so a seventh line overflows its array.
     */
    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
        original_profils_path_file = root_path_directory + "input/price_profils/";
        String profil_path_file;
        int profilId = 0;
        int values_index;

        try {
            for (String file : price_profils_files) {
                values_index = 0;

                profil_path_file = original_profils_path_file + file;

                FileReader original_variable_reader = new FileReader(new File(profil_path_file));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

                String sCurrentLine;
                String[] firstSplit;
                String varValues;
                // A file with fewer than six lines leaves the trailing entries null.
                Double[] priceValues = new Double[6];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    //the value is in the second column
                    firstSplit = sCurrentLine.split(",");
                    varValues = firstSplit[1];
                    priceValues[values_index] = Double.parseDouble(varValues);
                    values_index++;
                }
                original_buffered_reader.close();
                PRICE_PROFILS.put(profilId, priceValues);

                profilId ++;
            }
        }
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
    }

    /**
     * Floor modulus keeps the index in 0 to 4 even for negative regions: region 7 gives 2 and
     * region -1 gives 4. The map is never cleared, so entries for ids missing from the current
     * vmlist remain.
     */
    public static void createVmProfile(){
        int vmId, chosenProfile;

        // each VM gets the profile matching its region
        for (Vm vm : vmlist) {
            vmId = vm.getId();
            chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
            vmProfile.put(vmId, chosenProfile);
        }
    }

    /**
     * Builds NB_FILE files whose sizes cycle through minimum, midpoint and maximum: with
     * FILE_SIZE_MIN 10 and FILE_SIZE_MAX 21 the midpoint is round(31 / 2.0f) = 16, so file 4 gets
     * 16 and file 5 gets 21.
     */
    protected static List<org.cloudbus.cloudsim.File> createFile() {
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>(); 
        org.cloudbus.cloudsim.File file;
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
        int file_size;

        for(int i=0;i<NB_FILE;i++){

            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                // Names are "rel" plus a letter from i mod 26 plus the number i / 26, so i = 27
                // gives "relB1" and i = 260 gives "relA10".
                file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                // A rejected size still adds a null entry, so the list has exactly NB_FILE
                // elements and position i matches file i.
                file=null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Builds identical hosts and wraps them in a DatacenterEO3Rand named name plus the run index,
     * which writes to result_file followed by "_" and the run and ".csv", e.g. run 2 ends in
     * "_2.csv".
     */
    public static DatacenterEO createDatacenter(String name, int run) {
        // Here are the steps needed to create a PowerDatacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();
        // 2. A Machine contains one PE per hosted VM.

        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        // Host bandwidth equals VM_BW for each of its VM_PER_HOST slots.
        int bw = VM_BW*VM_PER_HOST;

        // The double cast keeps the fraction for ceil, so 10 VMs at 4 per host give 3 hosts;
        // integer division would give 2 and drop the partly filled host.
        for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST) ; i++) {
            List<Pe> peList = new ArrayList<Pe>();

            for (int j = 0; j < VM_PER_HOST; j++) {
                // PE ids restart at 0 on every host.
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
                    ));
        }

        // 4. Create a DatacenterCharacteristics object that stores the
        //  properties of a data center: architecture, OS, list of
        //  Machines, allocation policy: time- or space-shared, time zone
        //  and its price (G$/Pe time unit).
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0;

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        // 5. Finally, we need to create a PowerDatacenter object.
        DatacenterEO3Rand datacenter = null;
        try {
        	// All configuration calls below run before dataReplicationHS, which gets the same
        	// vmlist and the static filelist.
        	datacenter = new DatacenterEO3Rand(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
            // The single vmProfile map is sent as both the energy and the price assignment, so
            // each VM's energy and price profile ids are equal.
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            datacenter.setUpdateFrequency(5);
            datacenter.setTempParamModif(globalParam);

            datacenter.dataReplicationHS(vmlist, filelist);
        } catch (Exception e) {
            // Any failure here is wrapped in RuntimeException, which simulation catches and
            // prints, skipping that run.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return datacenter;
    }
    
    /**
     * Reads the first line of param.csv into globalParam. With modify true it then overwrites the
     * file with the first value lowered by 0.05 and the second raised by 0.05, e.g. 0.5,0.3
     * becomes about 0.45,0.35. The write happens even when the read failed, using whatever
     * globalParam already holds, and the declared FileNotFoundException never escapes because both
     * catches handle it.
     */
    private static void getGaParam (boolean modify) throws FileNotFoundException
    {
        String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
        try {
            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

            // An empty file leaves globalParam as it is. globalParam has room for two fields, so a
            // third field overflows it.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();
            for (int i = 0; i < paramValue.length; i++)
            {
                globalParam[i] = Double.parseDouble(paramValue[i]);
            }
        }
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile  + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
        
        if (modify) {
            try {
                // false truncates the file, so only the new line remains.
                FileWriter paramModifier = new FileWriter(GaParamFile, false);
                paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
                paramModifier.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first line of coeffGa.csv into coeffGaObjFun, then that of coeffGr.csv into
     * coeffGrObjFun, at most six values each. If the first file is missing, the second is never
     * read. An empty file makes readLine return null, and the split then throws
     * NullPointerException, which escapes both catches.
     */
    private static void getcoeffObjFun () throws FileNotFoundException
    {
        String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
        String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
        String currentFile = coeffGaFile;
        try {
            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i = 0; i < paramValue.length; i++)
            {
                coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }

            // Switched before opening the second file, so a failure there names coeffGr.csv in the
            // message.
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);

            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i = 0; i < paramValue.length; i++)
            {
                coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
            }
        }
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            System.out.println("Cannot access to the file:" + currentFile  + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
    }
}
