package bravoNia;

import ValtaTro.DatacenterE2ARSCorr;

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

/**
 * Same flow as the XP1 launcher, but built on Experience4_Factory with the Var_XP_2 template. All
 * state is static.
 */
public class SA_NRAC_E2ARSCBVL_XP2 extends Experience4_Factory {

    public SA_NRAC_E2ARSCBVL_XP2(String root_path_directory,
            String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    public static String tempParamGaFile = "optiParam/param.csv";
    /**
     * Takes two values from the first line of param.csv. More than two values throws
     * ArrayIndexOutOfBoundsException, and fewer leave 0.0 in the remaining slots.
     */
    public static double[] globalParam = new double[2];

    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    /**
     * Filled from the first line of coeffGa.csv. More than six values overflows this array.
     */
    public static double[] coeffGaObjFun = new double[6];

    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    /**
     * Filled from the first line of coeffGr.csv, under the same six-value limit.
     */
    public static double[] coeffGrObjFun = new double[6];

    /** Main Launcher of experiment file
     * @param args
     */
    public static void main(String[] args) {

        // variables
        // modify to simulator path
        new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "Very_Low_XP2");
        // The template constructed on the line above supplies root_path_directory and
        // original_file_name.
        int i = 0;

        // get experiment variables template
        String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
        experimentSetup(valuesVariable);

        // add profils
        allProfils(root_path_directory, original_file_name);

        // get variable parameters from external files
        try {
            // Called with false, so the file is read and left unchanged.
            getGaParam(false);
            getcoeffObjFun();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        System.out.println("Starting Exemple File Management");
        fileManagement();
        updateVersionResultFile(result_file, valuesVariable);

        // Only index 0 runs, so the network topology is built exactly once.
        for (i = 0; i < 1; i++) {
            simulation(i);
        }

    }

    /**
     * Runs one full simulation. Exceptions are printed and swallowed.
     */
    public static void simulation(int i) {
        try {
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.

            System.out.println(i);
            int num_user = 1; // number of vm provider
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false; // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // create customer's broker
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);

            // create cloudletfileBroker
            CloudletFileBrokerEO clBroker = setupDistributions(broker);

            // create vmProfile depending grouping type
            createVmProfile();

            // network topology is only created for the first run
            if (i == 0) {
                // Runs after index 0 reuse this topology.
                createNetworkTopology();
            }

            // Must follow createVmProfile, because vmProfile is sent to the datacenter.
            DatacenterSLO datacenter = createDatacenter(strategyName, i);

            // Adding Future cloudlets to user broker and submitFile
            addingFutureCloudlets(clBroker, broker, datacenter);

            CloudSim.startSimulation();

            CloudSim.stopSimulation();

            // Called after stopSimulation so the stats cover the whole run.
            writeDatacenterStats(datacenter);

            // Clean datacenter_broker for new simulation
            broker = null;
            clBroker = null;
            datacenter = null;
            // A hint to free the previous run before the next CloudSim.init. The JVM may ignore
            // it.
            Runtime.getRuntime().gc();

        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }

    }

    /**
     * Builds and configures the datacenter and times the replication step. Construction or
     * configuration failures are rethrown, so the caller skips the run.
     */
    public static DatacenterSLO createDatacenter(String name, int i) {

        List<Host> hostList = createHosts();

        // Create a DatacenterCharacteristics object that stores the
        // 		properties of a data center: architecture, OS, list of Machines(Host),
        // 		time zone and its price (G$/Pe time unit).
        String arch = "x86"; // system architecture
        String os = "Linux"; // operating system
        String vmm = "Xen";
        double time_zone = 10.0; // time zone this resource located
        double cost = 3.0; // the cost of using processing in this datacenter
        double costPerMem = 0.05; // the cost of using memory in this resource
        double costPerStorage = 0.001; // the cost of using storage in this datacenter
        double costPerBw = 0.0; // the cost of using bw in this datacenter

        // we are not adding SAN devices for now
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
                cost, costPerMem, costPerStorage, costPerBw);

        // Finally, we need to create the datacenter object.
        DatacenterE2ARSCorr datacenter = null;
        try {

            // Writes to result_file with "_<i>.csv" appended.
            datacenter = new DatacenterE2ARSCorr(name + i, characteristics, new VmAllocationPolicySimpleHet(hostList),
                    0, VM_PER_HOST, true, result_file + "_" + i + ".csv");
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


            datacenter.setBtlnckVal(0.0001);

            // warning to set up coeff SPEA
            double coeffObjFunSpea[] = { 1, 500000, 1, 1, 500000, 1 };


            // The hard-coded array is used here instead of the values loaded from the coefficient
            // files.
            datacenter.setCoeffObjFun(coeffObjFunSpea);

            datacenter.setTempParamModif(globalParam);

            datacenter.setPropECpower(0.5f);

        datacenter.setFFNoBnProp(0.0625f);

            // The timing covers only the initial data replication.
            double beginTime = System.currentTimeMillis();

            // inital data transfer before the simulation.
            datacenter.dataReplicationHS(vmlist, filelist);

            // Milliseconds become seconds, so 2500 ms becomes 2.5.
            double strategyExecTime = (System.currentTimeMillis() - beginTime) / 1000.0;


            writeStrategyTime(strategyExecTime);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }

    /**
     * Reads only the first line. An empty file leaves globalParam as it is.
     */
    private static void getGaParam(boolean modify) throws FileNotFoundException {

        String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

        try {
            // -----------INITIALISATION_VARIABLES-----------//
            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            for (int i = 0; i < paramValue.length; i++) {
                globalParam[i] = Double.parseDouble(paramValue[i]);
            }
            original_buffered_reader.close();
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }


        if (modify) {
            FileWriter paramModifier = null;
            try {
                paramModifier = new FileWriter(GaParamFile, false);
                // Overwrites the file so that 0.5,0.5 becomes 0.45,0.55. The in-memory globalParam
                // values stay the same.
                paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
                paramModifier.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads coeffGa.csv and then coeffGr.csv. If the GA file fails, the GR file is skipped. Error
     * messages print the path of the file that failed.
     */
    private static void getcoeffObjFun() throws FileNotFoundException {

        String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
        String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
        String currentFile = coeffGaFile;

        try {
            // -----------INITIALISATION_COEF GA-----------//
            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String[] paramValue = original_buffered_reader.readLine().split(",");
            for (int i = 0; i < paramValue.length; i++) {
                coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            original_buffered_reader.close();

            // -----------INITIALISATION_COEF GR-----------//
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            for (int i = 0; i < paramValue.length; i++) {
                coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            original_buffered_reader.close();
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
    }

    /**
     * Appends one line per call to _strat_time.csv.
     */
    public static void writeStrategyTime(Double time) {
        // needed to enforce the . decimal separator
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        // Prints up to four decimals, so 0.123456 is printed as 0.1235.
        DecimalFormat dft = new DecimalFormat("####.####", ds);

        String data = dft.format(time) + "\n";
        try {
            FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
