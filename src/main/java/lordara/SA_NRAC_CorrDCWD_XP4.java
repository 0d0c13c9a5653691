package lordara;

import ValtaTro.DatacenterCorrDCWD;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

public class SA_NRAC_CorrDCWD_XP4 extends Experience4_Factory{
    
    public SA_NRAC_CorrDCWD_XP4(String root_path_directory, String original_file_name, String strategyName) {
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
    public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
    public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
    public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
    public static String tempParamGaFile = "optiParam/param.csv";
    public static double[] globalParam = new double[2];
    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    public static double[] coeffGaObjFun = new double[6];
    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun = new double[6];

    public static void main(String[] args) {

        // Variables for the setup
        new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", 
                                    "Var_XP_4", "CorrDCWD_XP4");     
                
        int i = 0;
        
        // Getting Variables
        String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
        
        // Updating Variables with the file values
        experimentSetup(valuesVariable);
        
        // Collection of energy profils
        getEnergyProfils(root_path_directory, original_file_name);
        // Collection of price profils
        getPriceProfils(root_path_directory, original_file_name);
        
        // Getting the optimisation parameters and the coefficients for the objective function
        try {
            // The parameter file is only read here, not rewritten.
            getGaParam(false);
            getcoeffObjFun();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        // Files for results
        System.out.println("Starting Exemple File Management");
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);
        
        // Starting simulation for every distribution scheme created for the xp
        for (i = 0; i< (5) ; i++){
            simulation(i);
        }
        
    }
    
    

    public static void simulation(int i) {

            // Any exception stops only this run; main still goes on to the next index.
            try {

                // First step: Initialize the CloudSim package. It should be called
                // before creating any entities.
                System.out.println(i);
                int num_user = 1;   // number of grid users
                Calendar calendar = Calendar.getInstance();
                boolean trace_flag = false;  // mean trace events

                // Initialize the CloudSim library
                CloudSim.init(num_user, calendar, trace_flag);


                DatacenterBrokerEO broker = createBroker("Final_Broker", i);
                CloudletFileBrokerEO clBroker = setupDistributions(broker);
                // Must run after setupDistributions, since it reads vmlist, and before
                // createDatacenter, which sends vmProfile.
                createVmProfile();
                // The network topology is built only on the first run; later runs reuse it.
                if (i == 0){
                    createNetworkTopology();
                }

                DatacenterSLO datacenter = createDatacenter(strategyName, i);

                addingFutureCloudlets(clBroker, broker, datacenter);

                // Fifth step: Starts the simulation
                CloudSim.startSimulation();

                // Final step: Stops the simulation and writes the results
                CloudSim.stopSimulation();
                
                writeDatacenterStats(datacenter);
                
                // Dropping references before gc lets the previous run's objects be collected
                // before the next CloudSim.init.
                broker = null;
                clBroker = null;
                datacenter = null;
                Runtime.getRuntime().gc();
            }   
            catch (Exception e){
                e.printStackTrace();
                Log.printLine("Unwanted errors happen");
            }
            
            
    }

    public static void getCoeffObjFun(String[] valuesVariable) {
        
    }
    
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
        
        // Overwrites the shared profile directory field; getPriceProfils sets it again, so these
        // two loaders must not run interleaved.
        original_profils_path_file = root_path_directory + "input/power_profils/";
        
        int valueIndex = 0;
        int profilId = 0;

        try{

            BufferedReader original_buffered_reader = null;
            FileReader original_variable_reader = null;
            for (String file : energy_profils_files){
                valueIndex = 0;
                String profil_path_file = original_profils_path_file + file;
                // Reading variable file
                original_variable_reader = new FileReader(new File(profil_path_file));
                original_buffered_reader = new BufferedReader(original_variable_reader);
                String sCurrentLine;
                // Holds at most 25 values, one per line of the file; a 26th line throws
                // ArrayIndexOutOfBoundsException, which neither catch clause handles. Lines past
                // the last one read stay null.
                Double[] energyValues = new Double[25];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null){
                    // Only the second comma-separated column is kept; a line without a comma
                    // throws ArrayIndexOutOfBoundsException.
                    String varValues = (sCurrentLine.split(","))[1];
                    energyValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex ++;
                }
                original_buffered_reader.close();
                // Profile ids follow the order of energy_profils_files, starting at 0, which is
                // the range createVmProfile produces.
                ENERGY_PROFILS.put(profilId, energyValues);
                profilId++;
            }


        }catch(FileNotFoundException e){
            System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        }catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
    }
    
    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
        
        original_profils_path_file = root_path_directory + "input/price_profils/";
        
        int valueIndex = 0;
        int profilId = 0;

        try{

            BufferedReader original_buffered_reader = null;
            FileReader original_variable_reader = null;
            for (String file : price_profils_files){
                valueIndex = 0;
                String profil_path_file = original_profils_path_file + file;
                // Reading variable file
                original_variable_reader = new FileReader(new File(profil_path_file));
                original_buffered_reader = new BufferedReader(original_variable_reader);
                String sCurrentLine;
                // Holds at most 6 values, one per line; a longer price file throws
                // ArrayIndexOutOfBoundsException.
                Double[] priceValues = new Double[6];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null){
                    String varValues = (sCurrentLine.split(","))[1];
                    priceValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex ++;
                }
                original_buffered_reader.close();
                // Profile ids follow the order of price_profils_files, starting at 0.
                PRICE_PROFILS.put(profilId, priceValues);
                profilId++;
            }


        }catch(FileNotFoundException e){
            System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        }catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
    }

    public static void createVmProfile() {

        for (Vm vm : vmlist){
            int vmId = vm.getId();
            // The region is folded into 0..4 with floorMod, so a negative region still maps to a
            // valid profile; e.g. region 7 gives 2 and region -1 gives 4. The same id is used for
            // both the energy and the price profile.
            int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
            vmProfile.put(vmId, chosenProfile);
        }
    }



    protected static List<org.cloudbus.cloudsim.File> createFile() {

        // Creation de la liste de fichiers
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++){
            // Sizes cycle through min, midpoint and max: files 0, 1, 2, 3 get min, mid, max, min.
            int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            // If the File constructor throws ParameterException, null is still added to the list.
            org.cloudbus.cloudsim.File file = null;
            try {
                // Names combine a letter for i mod 26 and the number i / 26, so i = 27 gives
                // "relB1" and i = 260 gives "relA10".
                file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                e.printStackTrace();
            }
            fileList.add(file);
        }

        return fileList;
    }


    public static DatacenterSLO createDatacenter(String name, int run){

        // Here are the steps needed to create a PowerDatacenter:
        // 1. We need to create a list to store one or more
        //    Machines
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
        //    create a list to store these PEs before creating
        //    a Machine.
        int mips = VM_MIPS;
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage
        int bw = VM_BW*VM_PER_HOST;

        // VM_COUNT is divided as a double before ceil, so the count rounds up: 10 VMs
        // at 3 per host give 4 hosts.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) { // Loop for each host (utility for energy)

            List<Pe> peList = new ArrayList<Pe>();
            for (int j = 0; j < VM_PER_HOST; j++){ // Loop for each VM of each host
                peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
            }
            hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
        }


        // 3. Create the datacenter characteristics
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
        // Construction or configuration failures are rethrown, so the caller skips the run.
        DatacenterCorrDCWD datacenter = null;


        try {
            // 4. Create a DatacenterCorrDCWD object.
            datacenter = new DatacenterCorrDCWD(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");

            // Parameters needed for the simulation
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);



            //Set virtual machines
            datacenter.sendVms(vmlist);

            // Energy profil (abstract) for each region
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            // Link between vm id and profil id
            datacenter.sendVmEnergyProfile(vmProfile);

            // Price profil (real) for each region
            datacenter.sendPriceProfils(PRICE_PROFILS);
            // Link between vm id and profil id
            datacenter.sendVmPriceProfile(vmProfile);
            
            // Send optimisation Model parameters
            datacenter.setTempParamModif(globalParam);
            
            // Percentage of electricity cost in operational cost
            datacenter.setPropECpower(0.5f);
            
            //Data replication for each file on each datacenter
            datacenter.dataReplicationHS(vmlist, filelist);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }

    private static void getGaParam(boolean modify) throws FileNotFoundException {
                
        // Path of the optimisation parameter file
        String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
        
        try{
            
                // Reading variable file
                FileReader original_variable_reader = new FileReader(new File(GaParamFile));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
                // Only the first line is read; more than two values would overflow globalParam,
                // and an empty file leaves it as it is.
                String paramValueLine = original_buffered_reader.readLine();
                String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
                original_buffered_reader.close();
                for(int i =0 ; i < paramValue.length; i++){
                    globalParam[i] = Double.parseDouble(paramValue[i]);
                }
            }catch(FileNotFoundException e){
                System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
                e.printStackTrace();
            }catch (IOException e) {
                System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory+"input/");
                e.printStackTrace();
            }
            
        // When modify is set, the file is rewritten with the first parameter lowered by 0.05 and
        // the second raised by 0.05, e.g. 0.5,0.3 becomes 0.45,0.35.
        if (modify){
            try {
                FileWriter paramModifier = new FileWriter(GaParamFile, false);
            
                paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
            
                paramModifier.close();
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void getcoeffObjFun() throws FileNotFoundException {
        
        // Paths of the objective function coefficient files
        String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
        String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
        String currentFile = coeffGaFile;
        
        try{
            
                // Reading variable file
                FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
                BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
                // At most six comma-separated coefficients fit into each array; the first line of
                // each file is used.
                String[] paramValue = original_buffered_reader.readLine().split(",");
                original_buffered_reader.close();
                for(int i =0 ; i < paramValue.length; i++){
                    coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
                }
                
                // Reading variable file
                currentFile = coeffGrFile;
                original_variable_reader = new FileReader(new File(coeffGrFile));
                original_buffered_reader = new BufferedReader(original_variable_reader);
                paramValue = original_buffered_reader.readLine().split(",");
                original_buffered_reader.close();
                for(int i =0 ; i < paramValue.length; i++){
                    coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
                }
            }catch(FileNotFoundException e){
                System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
                e.printStackTrace();
            }catch (IOException e) {
                System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory+"input/");
                e.printStackTrace();
            }
    }
    
    
}
