package pelnerix;

import DrasaVik.DatacenterSLO3Rand;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

/**
 * Experiment driver that runs the 3Rand replica placement strategy five times against one shared
 * set of inputs, each run writing its own result file.
 */
public class NRAC_3Rand_XP2 extends Experience2_Factory{

    public NRAC_3Rand_XP2(String root_path_directory, String original_file_name, String strategyName){
        super(root_path_directory,original_file_name,strategyName);
    }

    /**
     * Path is relative to root_path_directory + "input/"; only the first line is read, as
     * comma-separated doubles.
     */
    public static String tempParamGaFile="optiParam/param.csv";
    /**
     * Holds at most two values; a param file line with more than two fields throws
     * ArrayIndexOutOfBoundsException in getGaParam.
     */
    public static double[] globalParam= new double[2];

    public static String tempCoeffGaFile="optiParam/coeffGa.csv";
    /**
     * Filled from coeffGa.csv; a line with more than six fields overflows this array.
     */
    public static double[] coeffGaObjFun= new double[6];

    public static String tempCoeffGrFile="optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun= new double[6];

    public static void main(String[] args){
        /**Setup the experience's template**/
        new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1_low","3RandT");
        int i=0;

        /**Setup the varibale file**/
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

        /**Initialize the experiment parameters**/
        experimentSetup(valuesVariable);

        /**Read the different profils and set it up**/
        allProfils(root_path_directory,original_file_name);

        /**Read the GA parameters from a file**/
        try{
            // With false the param file is only read, never rewritten.
            getGaParam(false);
            getcoeffObjFun();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }

        /**Write Result Checkfile**/
        System.out.println("Starting Exemple File Management");
        // The result files must be prepared before the versioned header is written and before any
        // run appends to them.
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);

        /**Iterate the simulation**/
        for( i=0; i<5; i++){
            simulation(i);
        }
    }

    public static void simulation(int i){
        /**Iterate the simulation**/
        try{
            // First step: Initialize the CloudSim package. It should be done before creating any entities.
            System.out.println(i);
            int num_user   = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events
            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            //Third step: Create Broker
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);


            //Fourth step: Create the VM profiles
            createVmProfile();
            
            // The network topology is built only on the first run and then reused by later runs,
            // so calling simulation() directly with a non-zero index skips it.
            if (i==0)	
            {
            	createNetworkTopology();
            }

            DatacenterSLO datacenter = createDatacenter(strategyName, i);


            // Fifth Step: Adding Input workload distribution
            addingFutureCloudlets(clBroker, broker, datacenter);

            // Sixth step: Starts the simulation
            CloudSim.startSimulation();

            // Final step: Stop simulation
            CloudSim.stopSimulation();

            // Write Simulation information
            writeDatacenterStats(datacenter);
        }catch (Exception e){
            // A failed run is only logged, so the loop in main goes on with the next run.
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

    /**
     * Has no body and is never called here; the coefficients are loaded by getcoeffObjFun().
     */
    public static void getCoeffObjFun(String[] valuesVariable){

    }

    /**
     * Builds NB_FILE files whose sizes cycle through minimum, midpoint and maximum, e.g. i=4 gives
     * the midpoint size.
     */
    protected static List<org.cloudbus.cloudsim.File> createFile(){
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
        org.cloudbus.cloudsim.File file;
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        // The middle size is the rounded mean, e.g. 10 and 25 give 18.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        for(int i=0; i<NB_FILE; i++){
            int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                // Names are a letter then a number: i=27 gives "relB1"; from the 261st file on,
                // relA10.
                file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                // A rejected file is still added as null, so the list keeps NB_FILE entries and
                // indices stay aligned with i.
                file=null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    public static DatacenterSLO createDatacenter(String name, int run){
        List<Host> hostList = createHosts();

        String arch = "x86";	   // system architecture
        String os = "Linux";	   // operating system
        String vmm = "Xen";
        double time_zone = 10.0;       // time zone this resource located
        double cost = 3.0;		   // the cost of using processing in this resource
        double costPerMem = 0.05;	   // the cost of using memory in this resource
        double costPerStorage = 0.001; // the cost of using storage in this resource
        double costPerBw = 0.0;        // the cost of using bw in this resource

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem,
                costPerStorage, costPerBw);

        DatacenterSLO3Rand datacenter = null;
        try {
            // The run index is appended to both the entity name and the result file, so each run
            // gets its own "_<run>.csv".
            datacenter = new DatacenterSLO3Rand(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList),0,VM_PER_HOST,true, result_file+"_"+run+".csv");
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

            // The setters and profile sends above must come before dataReplicationHS, which places
            // replicas using them.
            datacenter.setUpdateFrequency(1);
            datacenter.setTempParamModif(globalParam);
            datacenter.dataReplicationHS(vmlist, filelist);


        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
    }

    /**
     * Reads the two global parameters. When modify is true, it also overwrites the file with the
     * first value minus 0.05 and the second plus 0.05, e.g. 0.5,0.5 becomes 0.45,0.55.
     */
    private static void getGaParam(boolean modify)throws FileNotFoundException{
        String GaParamFile= root_path_directory+"input/"+tempParamGaFile;
        FileReader original_variable_reader;
        BufferedReader original_buffered_reader;
        try {
            original_variable_reader = new FileReader(new java.io.File(GaParamFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);

            // An empty file leaves globalParam as it is.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();


            for(int i=0; i<paramValue.length;i++){
                globalParam[i]=Double.parseDouble(paramValue[i]);
            }

        }catch(FileNotFoundException e){
            System.out.println("Original Variable File: "+ GaParamFile +"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
            e.printStackTrace();
        }catch(IOException e){
            System.out.println("Cannot access to the file:"+ GaParamFile +"\nPlaced in: "+root_path_directory+"input/");
            e.printStackTrace();
        }
        if(modify){
            try {
                // Writing happens even when the read failed, in which case the current in-memory
                // values (zero at start) are shifted and saved.
                FileWriter paramModifier = new FileWriter(GaParamFile, false);
                paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
                paramModifier.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the six-value GA and GR coefficient lines. The error messages name the file that
     * failed.
     */
    private static void getcoeffObjFun()throws FileNotFoundException{
        String coeffGaFile= root_path_directory+"input/"+tempCoeffGaFile;
        String coeffGrFile= root_path_directory+"input/"+tempCoeffGrFile;
        String currentFile = coeffGaFile;
        FileReader original_variable_reader;
        BufferedReader original_buffered_reader;
        try{
            original_variable_reader = new FileReader(new java.io.File(coeffGaFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();

            for(int i=0; i<paramValue.length;i++){
                coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
            }
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new java.io.File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();

            for(int i=0; i<paramValue.length;i++){
                coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
            }

        }catch(FileNotFoundException e){
            System.out.println("Original Variable File: "+ currentFile +"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
            e.printStackTrace();
        }catch(IOException e){
            System.out.println("Cannot access to the file:"+ currentFile +"\nPlaced in: "+root_path_directory+"input/");
            e.printStackTrace();
        }
    }
}
