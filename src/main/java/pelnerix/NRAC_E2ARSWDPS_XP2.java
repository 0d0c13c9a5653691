/*
 * Runs one CloudSim experiment in which a DatacenterE2ARSCorrWDPS places data replicas and serves
 * a generated workload, then records the results. main prepares shared static state in a fixed
 * order: experiment variables, profiles, the parameter and coefficient CSVs read into static
 * arrays, and the result files. It then calls simulation for each run. Each run builds a broker,
 * VM profiles and a datacenter through createDatacenter, starts and stops CloudSim, and writes the
 * datacenter statistics. createDatacenter also times the replica placement and appends that
 * duration to a separate CSV.
 */
package pelnerix;

import ValtaTro.DatacenterE2ARSCorrWDPS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

public class NRAC_E2ARSWDPS_XP2 extends Experience2_Factory {

    public NRAC_E2ARSWDPS_XP2(String root_path_directory, String original_file_name, String strategyName){
        super(root_path_directory,original_file_name,strategyName);
    }

    /**
     * Relative to root_path_directory + "input/"; getGaParam reads its first line into
     * globalParam.
     */
    public static String tempParamGaFile="optiParam/param.csv";
    /**
     * Holds two values, so the parameter line may hold at most two comma-separated numbers; a
     * third would index past the array.
     */
    public static double[] globalParam= new double[2];

    public static String tempCoeffGaFile="optiParam/coeffGa.csv";
    /**
     * Filled by getcoeffObjFun from the first line of coeffGa.csv, at most six values.
     */
    public static double[] coeffGaObjFun= new double[6];

    public static String tempCoeffGrFile="optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun= new double[6];

    /**
     * Setup must finish before the loop, since each run reads the static fields it fills.
     */
    public static void main(String[] args){
        /**Setup the experience's template**/
        new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","E2ARSWDPS_XP2");
        int i=0;

        /**Setup the varibale file**/
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

        /**Initialize the experiment parameters**/
        experimentSetup(valuesVariable);

        /**Read the different profils and set it up**/
        allProfils(root_path_directory,original_file_name);

        /**Read the GA parameters from a file**/
        try{
            // Passing false reads the parameters without rewriting the file.
            getGaParam(false);
            getcoeffObjFun();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }

        /**Write Result Checkfile**/
        System.out.println("Starting Example File Management");
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);

        /**Iterate the simulation**/
        for( i=0; i<1; i++){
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

            // The topology is built on the first run only; later runs reuse it.
            if (i==0)
            {
                createNetworkTopology();
            }

            // The datacenter name is strategyName followed by the run index, e.g. run 0 appends
            // "0".
            DatacenterSLO datacenter = createDatacenter(strategyName, i);


            // Fifth Step: Adding Input workload distribution
            addingFutureCloudlets(clBroker, broker, datacenter);

            // Sixth step: Starts the simulation
            CloudSim.startSimulation();

            // Final step: Stop simulation
            CloudSim.stopSimulation();

            // Write Simulation information
            writeDatacenterStats(datacenter);

            // Dropping these references and requesting a collection lets a large finished
            // simulation be reclaimed before another run; gc is only a request to the JVM.
            broker = null;
            clBroker = null;
            datacenter = null;
            Runtime.getRuntime().gc();

        }catch (Exception e){
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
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

        DatacenterE2ARSCorrWDPS datacenter = null;
        try {
            // Each run writes its own result file, e.g. run 0 uses result_file + "_0.csv".
            datacenter = new DatacenterE2ARSCorrWDPS(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList),0,VM_PER_HOST,true, result_file+"_"+run+".csv");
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

            // Fixed coefficients of the objective function
            double[] coeffObjFunSpea = new double[6];
            // Six fixed weights: positions 1 and 4 are 500000 while the others are 1.
            coeffObjFunSpea[0]=1;
            coeffObjFunSpea[1]=500000;
            coeffObjFunSpea[2]=1;
            coeffObjFunSpea[3]=1;
            coeffObjFunSpea[4]=500000;
            coeffObjFunSpea[5]=1;

            datacenter.setCoeffObjFun(coeffObjFunSpea);

            // Hands over the two values getGaParam loaded, or zeros if nothing was read.
            datacenter.setTempParamModif(globalParam);

            //set Heuristic solution percentage
            datacenter.setPropECpower((float) 0.5);
            datacenter.setPropWDEC(0.5);
            datacenter.setFFNoBnProp((float) 0.0625);
            // The SPEA2 search runs 10 iterations over a population of 20.
            datacenter.setSPEA2Iteration(10);
            datacenter.setSPEA2PopulationSize(20);

            // Only dataReplicationHS is timed, so the configuration calls above are excluded from
            // the recorded duration.
            double beginTime = System.currentTimeMillis();
            datacenter.dataReplicationHS(vmlist, filelist);
            // Milliseconds divided by 1000 gives seconds, e.g. 2500 ms gives 2.5; the double is
            // boxed to Double for writeStrategyTime.
            writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
    }

    /**
     * With modify true, the file is overwritten with the first value lowered and the second raised
     * by 0.05, e.g. 0.5,0.5 becomes about 0.45,0.55.
     */
    private static void getGaParam(boolean modify)throws FileNotFoundException{
        String GaParamFile= root_path_directory+"input/"+tempParamGaFile;
        FileReader original_variable_reader;
        BufferedReader original_buffered_reader;
        try {
            original_variable_reader = new FileReader(new File(GaParamFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);

            // An empty file leaves globalParam as it is.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();


            // A value that is not a number throws NumberFormatException, which neither catch block
            // handles.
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
        // Runs even when reading failed, writing from whatever globalParam holds, initially zeros.
        if(modify){
            try {
                // Append mode false replaces the whole file with the single new line.
                FileWriter paramModifier = new FileWriter(GaParamFile, false);
                paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
                paramModifier.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads both coefficient lines. Error messages report the file that failed.
     */
    private static void getcoeffObjFun()throws FileNotFoundException{
        String coeffGaFile= root_path_directory+"input/"+tempCoeffGaFile;
        String coeffGrFile= root_path_directory+"input/"+tempCoeffGrFile;
        String currentFile = coeffGaFile;
        FileReader original_variable_reader;
        BufferedReader original_buffered_reader;
        try{
            original_variable_reader = new FileReader(new File(coeffGaFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            // The file needs at least one line; readLine returns null on an empty file, and split
            // would then throw.
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();

            for(int i=0; i<paramValue.length;i++){
                coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
            }
            // Updated before the second file is opened so an error message names the file that
            // failed.
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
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

    /**
     * Appends one line per call, formatted with at most four decimals and a '.' separator whatever
     * the locale, e.g. 2.34567 becomes "2.3457" and 12.5 stays "12.5".
     */
    public static void writeStrategyTime(Double time){
        FileWriter file;
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        DecimalFormat dft = new DecimalFormat("####.####",ds);
        String data = dft.format(time)+"\n";
        try {
            // Append mode keeps earlier timings, so every run and launch adds a line to
            // global_result_file + "_strat_time.csv".
            file = new FileWriter(global_result_file+"_strat_time"+".csv", true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
