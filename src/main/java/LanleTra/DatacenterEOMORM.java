package LanleTra;

import ixleRa.DatacenterEO;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterEOMORM extends DatacenterEO {

    /*
     * System characteristics
     * double percSupp: percentage of lower individuals suppressed at the end
     * of each iteration
     * double tempOut: temperature out
     * double tempIn: temperature in
     * int numberNodes: total number of nodes in the system
     * float[] failureProb: Storage node probability of failure
     * int numberGeneration: Iteration number for genetic algorithm
     * int cloneRate: number of each individual which is cloned
     * int populationSize: number of individuals in initial population generation
     * int nonUni: Non uniformity coefficient for mutation function
     * float[] propVariable: proportion variable for objective function
     *
     */
    private double tempOut;
    private double tempIn;
    private float percSupp;
    private int numberNodes;
    private int numberGeneration;
    private int cloneRate;
    private int populationSize;
    private int nonUni;
    private int numFile;
    private int numVm;
    int[][] finalIndividual;
    private float[] failureProb;
    private float[] propVariable = new float[5];
    public String ResultFinalOptiOF;
    public FileWriter OFWriter;
    public boolean printOptiOF;
    HashMap<String, Vm> originFileVm;
    public double[] coeffObjFunGa = new double[6];

    public DatacenterEOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
                        double schedulingInterval, int nbVmPerHost) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0);
        setSchedulingInterval(schedulingInterval);

        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        // A datacenter without processing elements cannot run cloudlets, so construction fails
        // early.
        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName()
                + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }

        /*
         * Parameters for Objective function computation
         * double tempOut: temperature out
         * double tempIn: temperature in
         * float[] propVariable: proportion variable for objective function
         */
        setMORMVariables();
    }

    public DatacenterEOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
            double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult ) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0);
        setSchedulingInterval(schedulingInterval);

        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        // A path that does not match the pattern is left unchanged. For example,
        // "res/MORMa/run1/out.csv" becomes "res/MORMa/run1/finalOptiOF.csv".
        ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");  // same result folder, file name replaced by finalOptiOF.csv

        printOptiOF = print;

        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName()
                + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }

        /*
         * Parameters for Objective function computation
         * double tempOut: temperature out
         * double tempIn: temperature in
         * float[] propVariable: proportion variable for objective function
         */
        setMORMVariables();
    }

    public DatacenterEOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
    double schedulingInterval, boolean print, String wayToResult, int nbVmPerHost) throws Exception {
    super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
    setCharacteristics(characteristics);
    setVmAllocationPolicy(vmAllocationPolicy);
    setLastProcessTime(0.0);
    setSchedulingInterval(schedulingInterval);

    ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");  // same result folder, file name replaced by finalOptiOF.csv

    printOptiOF = print;

    for (Host host : getCharacteristics().getHostList()) {
        host.setDatacenter(this);
    }

    if (getCharacteristics().getNumberOfPes() == 0) {
        throw new Exception(super.getName()
            + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
    }

    /*
     * Parameters for Objective function computation
     * double tempOut: temperature out
     * double tempIn: temperature in
     * float[] propVariable: proportion variable for objective function
     */
    setMORMVariables();
  }

    /**
     * These are the fixed algorithm settings. Setters can change them after construction.
     */
    private void setMORMVariables() {
        percSupp = 0.0f;
        tempOut = 30.0;
        tempIn = 20.0;
        numberGeneration = 600;
        cloneRate = 10;
        populationSize = 20;
        nonUni = 2;
        // Equal weights of 0.2 are set for the five objectives.
        for(int i = 0; i < 5; i++)
           this.propVariable[i] = 0.2f;

        // The objective coefficients are stored in this order. printOptimizationInfo passes them
        // to ObjectifFunction reordered as indices 1,2,0,4,5,3.
        double tempCoeffObjFunGa[] = {1, 100, 1, 1, 100, 1};
        for(int i = 0; i < tempCoeffObjFunGa.length; i++){
          this.coeffObjFunGa[i] = tempCoeffObjFunGa[i];
        }
    }

    @Override
    protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
        // guess CPU use and estimated transferTime
        CloudletScheduler scheduler = vm.getCloudletScheduler();
        double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
        estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
        if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {  // if I need to update a VM
            if (estimatedFinishTime > this.getResponseTimeSLO()) {  // SLA Breach comparison
                this.incrementNumberOfSLABreach();
            }
            // Event 41 asks this datacenter to update its VMs when the cloudlet is expected to
            // finish.
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);  // VM update event, handled by the Datacenter
        }
        getCloudletExecutionCost(cl.getCloudletLength());
        // The finish time from submission replaces the estimate received, and that value drives
        // the printed info and the per-second events.
        estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);  // marks the cloudlet as submitted and returns the expected finish time
        printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime); // this prints information about cloudlets
        // Updates power consumption every seconds
        if( Math.ceil(CloudSim.clock()+estimatedFinishTime) <= this.getLastPrintingClockValue()) {
            // do nothing, because this has been already scheduled
        } else {
            // One event with tag 300 is scheduled per second, starting after the last second
            // already covered, so power consumption is updated once per second up to the estimated
            // finish.
            for(int i = Math.max(0, this.getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) { // one cloudlet update event per second
                this.schedule(getId(), i, 300);
            }
            // This records the latest second already scheduled, so later cloudlets only add events
            // beyond it.
            this.setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
        }
    }

    @Override
    protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
        // guess CPU use and estimated transferTime
        CloudletScheduler scheduler = vm.getCloudletScheduler();
        List<double[]> fileTransferTime = this.predictFileTransferTime(vm, cl.getRequiredFiles(), true);
        estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
        double estimatedFinishTime = scheduler.cloudletSubmit(cl, this.getTotalTransferTime(fileTransferTime));
        // Only a positive, finite finish time triggers the SLA check and the VM update event.
        if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {  // if I need to update a VM
            if (estimatedFinishTime > this.getResponseTimeSLO()) {  // SLA Breach comparison
                this.incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);  // VM update event
        }
        getCloudletExecutionCost(cl.getCloudletLength());
        printCloudletInfo(cl, estimatedFinishTime, this.getTotalTransferTime(fileTransferTime));

        // Updates power consumption every seconds
        if( Math.ceil(CloudSim.clock()+estimatedFinishTime) <= this.getLastPrintingClockValue()) {
            // do nothing, because this has been already scheduled
        } else {
            for(int i = Math.max(0, this.getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
                this.schedule(getId(), i, 300);
            }
            this.setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
        }
    }

    /* Main method of Replication Optimizer
     * vmlist: list of all Vm composing the system
     * filelist: list of all file that can be replicated
     */
    public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist) {
        initOptimResultFile();
        long BigStart = System.currentTimeMillis();
        int t = 0;
        numFile = filelist.size();
        numVm = vmlist.size();
        System.out.println("initial");
        List<int[][]> finalListIndividuals = initialPopulationGeneration(vmlist, filelist);
        // Start of Genetic algorithm
        // -------------------------
        // Initial Population Generation
        // -------------------------
        // -------------------------
        // Fitness evaluation
        // Population classification
        // Reduction
        // Clone
        // Mutation
        // Check feasibility
        // Fitness evaluation
        // Balancing + Population selection
        // -------------------------

        while (t < this.numberGeneration) {

            if (t % 100 == 0) {
                System.out.println();
            }
            System.out.print("" + t + "-");

            // -------------------------
            // Fitness evaluation
            // -------------------------

            TreeMap<Double, int[][]> fitness1 = new TreeMap<>();
            // The map is keyed by fitness. The list is reset right after, since
            // suppressIndividuals and the later steps build the next population.
            fitness1 = this.getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);

            System.out.println();
            System.out.print("fitness1 :\t\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            finalListIndividuals = new ArrayList<>();

            // -------------------------
            // Population classification
            // -------------------------

            List<int[][]> listHighIndividual;
            listHighIndividual = this.suppressIndividuals(fitness1);
            System.out.println();
            System.out.print("fitnessHighIndividual :\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // -------------------------
            // Clone
            // -------------------------

            List<int[][]> clonedIndividuals;
            clonedIndividuals = this.cloneIndividuals(listHighIndividual);
            System.out.println();
            System.out.print("ClonedIndividuals :\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // -------------------------
            // Mutation
            // -------------------------
            List<int[][]> mutatedIndividuals;
            // t is passed so that mutation strength can depend on the current generation.
            mutatedIndividuals = this.mutationOfPopulation(clonedIndividuals, vmlist, filelist, t);
            clonedIndividuals = new ArrayList<>();
            System.out.println();
            System.out.print("MutatedIndividuals :\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // -------------------------
            // Check feasibility
            // -------------------------
            List<int[][]> FeasibleIndividuals;
            // Mutated individuals that exceed any VM storage or leave a file without replica are
            // dropped here.
            FeasibleIndividuals = this.checkFeasibilityPop(mutatedIndividuals, vmlist, filelist);
            mutatedIndividuals = new ArrayList<>();
            System.out.println();
            System.out.print("FeasibleInidivudals :\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // -------------------------
            // Fitness evaluation
            // -------------------------

            TreeMap<Double, int[][]> fitness2;
            fitness2 = this.getListOfIndividualFitness(FeasibleIndividuals, vmlist, filelist);
            FeasibleIndividuals = new ArrayList<>();
            System.out.println();
            System.out.print("fitness2 :\t\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // -------------------------
            // Balancing
            // -------------------------

            List<int[][]> listHighFeasibleIndividuals;
            listHighFeasibleIndividuals = this.suppressIndividuals(fitness2);
            fitness2 = new TreeMap<>();
            System.out.println();
            System.out.print("listHighFeasibleIndividuals :\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // -------------------------
            // Individual Selection
            // -------------------------
            finalListIndividuals = this.individualsSelection(listHighIndividual,
                    listHighFeasibleIndividuals, vmlist, filelist);
            Runtime.getRuntime().gc();
            System.out.println();
            System.out.print("finalListIndividuals :\t\t");
            System.out.println(
                    Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            Runtime.getRuntime().gc();

            t++;
        }

        TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
        // The highest key is the fittest individual of the last generation.
        this.finalIndividual = fitness1.get(fitness1.lastKey());
        System.out.println();
        for (int i = 0; i < this.numFile; i++) {
            File tempFile = filelist.get(i);
            // originFileVm is filled by sendVms through getOrigin, so VMs must have been sent
            // before this method runs. Otherwise src lookups fail.
            Vm src = originFileVm.get(tempFile.getName());
            for (int j = 0; j < this.numVm; j++) {
                if (finalIndividual[i][j] == 1) {
                    // When the chosen VM already holds the original, the file is only added there.
                    // No transfer, energy or traffic is counted for it.
                    if (src.getId() == vmlist.get(j).getId()) {
                        vmlist.get(j).addFile(filelist.get(i));
                    } else {
                        Vm tgt = vmlist.get(j);
                        tgt.addFile(tempFile);

                        // Time required to replicate file i to vm j
                        double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId()) + (double) tempFile.getSize()/NetworkTopology.getBandwidth(src.getId(), tgt.getId());
                        energyConsumedReplicationAnotherVM(originFileVm.get(filelist.get(i).getName()), vmlist.get(j), filelist.get(i).getSize(), replicationTime);
                            // Traffic is classed by the source VM: same region and subregion, same
                            // region only, or a different region.
                            if(src.getRegion() == tgt.getRegion()) {
                      if(src.getSubRegion() == tgt.getSubRegion()) {
                        this.incrementIntraDatacenterTransfer(tempFile.getSize(), src);
                      } else {
                        this.incrementIntraRegionTransfer(tempFile.getSize(), src);
                      }
                    } else {
                      this.incrementInterRegionTransfer(tempFile.getSize(), src);
                    }

                    }
                }
            }
        }
        System.out.println("Replication done");

        // printOptimizationInfo rebuilds finalIndividual from what the VMs actually contain,
        // replacing the matrix chosen above.
        this.printOptimizationInfo(vmlist, filelist, System.currentTimeMillis() - BigStart);
    }

    // -------------------------
    // -------------------------
    // Initial Population Generation
    // -------------------------
    // -------------------------

    /*
     * this generate initial populaiton by creating populationSize and check for
     * feasibility
     * List<Vm> vmlist: list of all Vm composing the system
     * List<File> filelist: list of all file that can be replicated
     * return: Final list of individual from initial population
     */
    protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {

        // Each individual in the initial population gets a higher replica probability than the one
        // before. With populationSize 20 the step is 0.8/21/5 ≈ 0.0076, so probabilities run from
        // about 0.0076 up to about 0.152.
        float stepRandom = (float)(0.8/(populationSize+1)) / 5;
        float levelRandom = stepRandom;
        int[][] individual = new int[numFile][numVm];
        List<int[][]> listIndividuals = new ArrayList<>();
        for (int i = 0; i < populationSize; i++) {
            System.out.println(i);
            boolean check = false;
            // This retries with the same probability until the storage constraint holds, so the
            // initial population only ever holds individuals that pass checkConstraint.
            while (!check) {
                System.out.print("go " + levelRandom);
                individual = generateRandomIndividual(numVm, numFile, levelRandom);
                check = checkConstraint(individual, vmlist, filelist);
            }
            listIndividuals.add(individual);
            levelRandom += stepRandom;
        }
        return listIndividuals;
    }

    /* this generate a random individual by generating numberfile array, with numberNode
     * value inside to represent then node in which the file is replicated (1 means present, 0 means absent)
     * int numberNode: number of nodes in the system that can be used for replication
     * int numberfile: number of files that can be replicated
     * return the generated array
     */
    protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
        int[][] individual = new int[numberfile][numberNode];
        Random rng = new Random();
        for (int i = 0; i < numberfile; i++) {
            int fileCount = 0;
            for (int j = 0; j < numberNode; j++) {
                float val = rng.nextFloat();
                if (val < proba) {
                    individual[i][j] = 1;
                    fileCount++;
                } else {
                    individual[i][j] = 0;
                }
            }
            // Every file row is forced to have at least one 1. Later code relies on this:
            // meanLatency divides by fileRepl, and getReplicationEventCounter subtracts one per
            // file.
            if (fileCount == 0) {
                int chosenVm = rng.nextInt(numberNode);
                individual[i][chosenVm] = 1;
            }
        }
        return individual;
    }

    /* This method check for each individual if it verify the different constraints,
     * listIndividuals: population of a single iteration
     * vmlist: list of all Vm composing the system
     * filelist: list of all file that can be replicated
     * return: a list of individual which are verifiying all constraints
     */
    protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList) {
        List<int[][]> listFeasibleIndividuals = new ArrayList<>();
        for (int[][] individual : listIndividuals) {
            if (checkConstraint(individual, vmList, fileList)) {
                listFeasibleIndividuals.add(individual);
            }
        }
        return listFeasibleIndividuals;
    }

    /* This method return true if the solution to a problem is feasible considering all constraints (so the problem
     * that is fully defined by the solution generated)
     * individual: an individual of the current iteration
     * vmlist: list of all Vm composing the system
     * filelist: list of all file that can be replicated
     * return: boolean true if the solution respect the constraints
     */
    protected boolean checkConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        // If NodeMaxStorage not respected or a file has no replica return false
        // Else return true
        for (int i = 0; i < numVm; i++) {
            // This sums the sizes of the files placed on VM i and compares them with that VM's
            // size. One overfull VM makes the whole individual infeasible.
            int totalFileSize = 0;
            for (int j = 0; j < numFile; j++) {
                if (individual[j][i] == 1) {
                    totalFileSize = totalFileSize + filelist.get(j).getSize();
                }
            }
            if (totalFileSize > vmlist.get(i).getSize()) {
                return false;
            }
        }
        for (int j = 0; j < numFile; j++) {
            int fileCount = 0;
            for (int i = 0; i < numVm; i++) {
                fileCount = fileCount + individual[j][i];
            }
            if (fileCount == 0) {
                return false;
            }
        }
        return true;
    }

    // -------------------------
    // -------------------------
    // Fitness evaluation
    // -------------------------
    // -------------------------
    /*
     * Methode for evaluation of individuals
     * individual: current individual
     * vmlist: list of all Vm composing the system
     * filelist: list of all file that can be replicated
     * return: objective values (unavailability, service time, load deviation, energy, latency) for the current individual
     */
    protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        double[] objectifValues = new double[5];
        double fileUnavailability = 0;
        double serviceTime = 0;
        double totalLoad = 0;
        double sqMean = 0;
        double energyCon = 0;
        // qFact comes from the two temperatures. With 30 and 20 it is 1/(1.5-1) = 2, and the
        // energy factor later is 1+1/2 = 1.5. Equal temperatures would divide by zero.
        double qFact = 1 / ((this.tempOut / this.tempIn) -1);
        double meanLat = 0;
        int vm1 = vmlist.get(0).getId();
        int vm2 = vmlist.get(vmlist.size()-1).getId();
        double[] fileRepl = new double[numFile];
        double[] vmsload = new double[numVm];
        for (int i = 0; i < numFile; i++) {
            double nodeUnavailability = 1;
            fileRepl[i] = 0;
            for (int j = 0; j < numVm; j++) {
                if (individual[i][j] > 0) {
                    // Unavailability of a file is the product of the failure probabilities of the
                    // nodes holding it. For example, replicas on nodes with 0.1 and 0.2 give 0.02.
                    // failureProb must be set with at least numVm entries before any evaluation.
                    nodeUnavailability = nodeUnavailability * (double)(individual[i][j] * failureProb[j]);
                }
                fileRepl[i] = fileRepl[i] + individual[i][j];
            }
            fileUnavailability = fileUnavailability + nodeUnavailability;
        }
        for (int j = 0; j < numVm; j++) {
            vmsload[j] = 0;
            for (int i = 0; i < numFile; i++) {
                double fileSize = individual[i][j] * filelist.get(i).getSize() * (1.0/(numVm * numFile));
                double load = (fileSize / getHddReadThput()) + (fileSize / getRamThput()) + (fileSize / getNicThput());
                vmsload[j] = vmsload[j] + load;
                energyCon = energyCon + load * (getMaxPowerNode() - getIdlePowerNode() + getIdlePowerNode());
                serviceTime = serviceTime + ((fileSize / getHddReadThput()) + (fileSize / getRamThput()) + (fileSize / getNicThput())) / (1.0 / numFile);
            }
            totalLoad = totalLoad + vmsload[j];
        }
        // Both branches accumulate the same two sums. They differ only in which index range drives
        // the loop, so that the load index stays within numVm and the file index within numFile.
        if (vmsload.length > numFile) {
            for (int i = 0; i < vmsload.length; i++) {
                // Sample variance divides by numVm-1, so a single VM gives a division by zero
                // here.
                sqMean = sqMean + ((Math.pow(vmsload[i] - (totalLoad / numVm), 2.0) / (numVm - 1)));
                if (i < numFile) {
                    double latVm = 0;
                    for (int j = 0; j < numVm; j++) {
                        double fileSize = filelist.get(i).getSize();
                        latVm = latVm + (individual[i][j] * ((fileSize / NetworkTopology.getBandwidth(vm1, vm2)) + NetworkTopology.getDelay(vm1, vm2) + (fileSize / getNicThput())) * 1 / (numVm * numFile));
                    }
                    // fileRepl[i] is at least one: generateRandomIndividual fills every row, and
                    // checkConstraint drops a mutated individual with a row of all zeros.
                    meanLat = meanLat + ((1 / fileRepl[i]) * latVm);
                }
            }
        } else {
            for (int i = 0; i < numFile; i++) {
                double latVm = 0;
                for (int j = 0; j < numVm; j++) {
                    double fileSize = filelist.get(i).getSize();
                    latVm = latVm + (individual[i][j] * ((fileSize / NetworkTopology.getBandwidth(vm1, vm2)) + NetworkTopology.getDelay(vm1, vm2) + (fileSize / getNicThput())) * 1 / (numVm * numFile));
                }
                meanLat = meanLat + ((1 / fileRepl[i]) * latVm);
                if (i < vmsload.length) {
                    sqMean = sqMean + (Math.pow(vmsload[i] - (totalLoad / numVm), 2.0) / (numVm - 1));
                }
            }
        }

        // Each objective is averaged per file. The order is: unavailability, service time, load
        // deviation, energy, latency.
        objectifValues[0] = fileUnavailability / numFile;
        objectifValues[1] = serviceTime / numFile;
        objectifValues[2] = Math.sqrt(sqMean);
        objectifValues[3] = (1 + (1/qFact)) * energyCon;
        objectifValues[4] = meanLat / numFile;
        return objectifValues;
    }

    protected double meanFileUnavailability(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        double fileUnavailability = 0;
        for (int i = 0; i < numFile; i++) {
            double nodeUnavailability = 1;
            for (int j = 0; j < numVm; j++) {
                if (individual[i][j] > 0) {
                    nodeUnavailability = nodeUnavailability * (double)(individual[i][j] * failureProb[j]);
                }
            }
            fileUnavailability = fileUnavailability + nodeUnavailability;
        }
        return fileUnavailability / numFile;
    }

    protected double meanServiceTime(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        double serviceTime = 0;
        for (int i = 0; i < numFile; i++) {
            for (int j = 0; j < numVm; j++) {
                double file = individual[i][j] * filelist.get(i).getSize() * (1.0/(numVm * numFile)) / (1.0/numFile);
                serviceTime = serviceTime + ((file / getHddReadThput()) + (file / getRamThput()) + (file / getNicThput()));
            }
        }
        return serviceTime / numFile;
    }

    protected double loadVariance(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        double totalLoad = 0;
        double sqMean = 0;
        double[] load = new double[numVm];
        for (int j = 0; j < numVm; j++) {
            load[j] = 0;
            for (int i = 0; i < numFile; i++) {
                double file = individual[i][j] * filelist.get(i).getSize() * (1.0/(numVm * numFile));
                load[j] = load[j] + (file / getHddReadThput()) + (file / getRamThput()) + (file / getNicThput());
            }
            totalLoad = totalLoad + load[j];
        }
        for (double vmLoad : load) {
            sqMean = sqMean + (Math.pow(vmLoad - (totalLoad / numVm), 2.0) / (numVm - 1));
        }
        return Math.sqrt(sqMean);
    }

    protected double energyConsumption(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        double energyCon = 0;
        double qFact = 1 / ((this.tempOut / this.tempIn) -1);
        for (int j = 0; j < numVm; j++) {
            for (int i = 0; i < numFile; i++) {
                double file = individual[i][j] * filelist.get(i).getSize() * (1.0/(numVm * numFile));
                double load = (file / getHddReadThput()) + (file / getRamThput()) + (file / getNicThput());
                energyCon = energyCon + load * (getMaxPowerNode() - getIdlePowerNode() + getIdlePowerNode());
            }
        }
        return (1 + (1/qFact)) * energyCon;
    }

    protected double meanLatency(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        // fixed pair of VM ids used to estimate the file transfer time
        double meanLat = 0;
        int vm1 = 11001;
        int vm2 = 21001;
        double[] fileRepl = new double[numFile];
        for (int i = 0; i < numFile; i++) {
            fileRepl[i] = 0;
            for (int j = 0; j < numVm; j++) {
                fileRepl[i] = fileRepl[i] + individual[i][j];
            }
        }
        for (int i = 0; i < numFile; i++) {
            double latVm = 0;
            for (int j = 0; j < numVm; j++) {
                double fileSize = filelist.get(i).getSize();
                latVm = latVm + (individual[i][j] * ((fileSize / NetworkTopology.getBandwidth(vm1, vm2)) + NetworkTopology.getDelay(vm1, vm2) + (fileSize / getNicThput())) * 1 / (numVm * numFile));
            }
            meanLat = meanLat + ((1 / fileRepl[i]) * latVm);
        }
        return meanLat / numFile;
    }

    /*
     * Methode for evaluation of individuals
     * listIndividuals: set of individuals of the current iteration
     * vmlist: list of all Vm composing the system
     * filelist: list of all file that can be replicated
     * return: fitness value of individuals in the population
     */
    protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist, List<File> filelist) {
        TreeMap<Double, int[][]> fitness = new TreeMap<>();
        for (int[][] individual : listIndividuals) {
            double fit = getIndividualFitness(individual, vmlist, filelist);
            // TreeMap keys must be unique. Individuals with equal fitness get their key nudged by
            // 0.00001 so none of them is overwritten and lost. NaN or infinite values cannot be
            // shifted, so a later one replaces the earlier one.
            while (fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit)) {
                fit = Math.max(fit + 0.00001, Math.nextUp(fit));
            }
            fitness.put(fit, individual);
        }
        return fitness;
    }

    protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
        double fit = 0.0;
        double[] tof = this.objectifFunction(individual, vmlist, filelist);
        for(int i = 0; i < tof.length; i++){
                // Each objective is weighted by its own propVariable. With the default 0.2 each, a
                // sum of objectives of 5 gives fit 1 and fitness 1.
                fit += this.propVariable[i]*tof[i];
        }
        // Fitness is the inverse of the weighted sum of objectives, so a smaller objective sum
        // gives a larger key. The best individual is therefore always at lastKey().
        return 1 / fit;
    }

    // -------------------------
    // -------------------------
    // Selection
    // Suppression of lower individuals
    // -------------------------
    // -------------------------

    /*
     * this method keeps the individuals with the highest fitness, dropping the percSupp share of the others
     * fitness: list of listIndividuals (from current iteration )+ their associated fitness
     * return: list of individuals corresponding to population with a high fitness
     */
    protected List<int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness) {
        // With percSupp 0 every entry is kept. With 20 entries and percSupp 0.25, round(15.0)
        // keeps the 15 highest keys. Entries are removed from the map passed in, so the caller's
        // map is emptied by nbLeft entries.
        int nbLeft = Math.round(fitness.size() * (1 - this.percSupp));
        List<int[][]> highFitIndividuals = new ArrayList<>();
        for (int i = 0; i < nbLeft; i++) {
            highFitIndividuals.add(fitness.remove(fitness.lastKey()));
        }
        return highFitIndividuals;
    }

    // -------------------------
    // -------------------------
    // Clone
    // -------------------------
    // -------------------------

    /*
     * this method clone the higher individuals cloneRate times
     * listIndividual: set of individuals environment (block + replica) from current iteration with high fitness
     * return: a list of cloned individuals
     */
    protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual) {
        List<int[][]> clonedIndividuals = new ArrayList<>();
        for (int i = 0; i < listIndividual.size(); i++) {
            for (int j = 0; j < cloneRate; j++) {
                // Each clone is a deep copy, so mutating a clone never alters the parent kept in
                // listHighIndividual.
                int[][] clonedIndividual = new int[numFile][numVm];
                int[][] tempIndividual = listIndividual.get(i);
                for (int idFile = 0; idFile < numFile; idFile++) {
                    for (int idNode = 0; idNode < numVm; idNode++) {
                        clonedIndividual[idFile][idNode] = tempIndividual[idFile][idNode];
                    }
                }
                clonedIndividuals.add(clonedIndividual);
            }
        }
        return clonedIndividuals;
    }

    // -------------------------
    // -------------------------
    // Mutation
    // -------------------------
    // -------------------------

    /*
     * this method mutate cloned individuals by flipping the presence of files on nodes
     * listIndividual: set of cloned individuals containing environment (block +
     * replica) from current iteration
     * t: iteration time
     * return: a list of mutated individuals
     */
    protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual, List<Vm> vmList, List<File> fileList, int t) {
        List<int[][]> mutatedIndividuals = new ArrayList<>();
        Random rng = new Random();
        for (int[][] individual : listIndividual) {
            // Mutation works on a copy, leaving the cloned input unchanged.
            int[][] tempIndividual = new int[numFile][numVm];
            for (int i = 0; i < numFile; i++) {
                for (int j = 0; j < numVm; j++) {
                    tempIndividual[i][j] = individual[i][j];
                }
            }
            double fitness = getIndividualFitness(tempIndividual, vmList, fileList);
            for (int i = 0; i < numFile; i++) {
                for (int j = 0; j < numVm; j++) {
                    // A cell is flipped only when pm reaches 0.5. For a fitness of at least zero,
                    // exp(-fitness) is at most 1, so fitter individuals get smaller pm values and
                    // mutate less often.
                    double pm = Math.exp(-1 * fitness) * (1 - Math.pow(rng.nextFloat(), (Math.pow(1 - (double) t / numberGeneration, nonUni))));
                    if (pm >= 0.5) {
                        // For a 0/1 cell, |x-1| swaps 0 and 1.
                        tempIndividual[i][j] = Math.abs(tempIndividual[i][j] - 1);
                    }
                }
            }
            mutatedIndividuals.add(tempIndividual);
        }
        return mutatedIndividuals;
    }

    // -------------------------
    // -------------------------
    // Individual Selection
    // -------------------------
    // -------------------------

    /*
     * this method add the populationSize higher fitness individuals from higher and
     * feasible individuals
     * listHighIndividual: higher individuals
     * listHighFeasibleIndividual: feasible listIndividuals
     * vmlist: list of all Vm composing the system
     * filelist: list of all file that can be replicated
     * return: list of individual composing next population
     */
    protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual,
            List<int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList) {
        TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual, vmList, fileList);
        TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual, vmList, fileList);
        List<int[][]> listFinalIndividual = new ArrayList<>();
        // If the two maps together hold fewer than populationSize entries, the merge stops when
        // both are empty. On a tie of keys the feasible individual is taken.
        for (int a = 0; a < populationSize; a++) {
            if (fitness1.isEmpty() && fitness2.isEmpty()) break;
            if (fitness1.isEmpty()) {
                listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
            } else if (fitness2.isEmpty()) {
                listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
            } else {
                // The individuals in listHighIndividual come from the previous population, which
                // already passed feasibility, so either source gives a feasible next generation.
                if (fitness1.lastKey() > fitness2.lastKey()) {
                    listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
                } else {
                    listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
                }
            }
        }
        return listFinalIndividual;
    }

    public int getNumberNodes() {
        return this.numberNodes;
    }

    public void setNumberNodes(int numberNodes) {
        this.numberNodes = numberNodes;
    }

    public float[] getFailureProb() {
        return this.failureProb;
    }

    public void setFailureProb(float[] failureProb) {
        this.failureProb = failureProb;
    }

    public int getNumberGeneration() {
        return this.numberGeneration;
    }

    public void setNumberGeneration(int numberGeneration) {
        this.numberGeneration = numberGeneration;
    }

    public int getCloneRate() {
        return this.cloneRate;
    }

    public void setCloneRate(int cloneRate) {
        this.cloneRate = cloneRate;
    }

    public int getPopulationSize() {
        return this.populationSize;
    }

    public void setPopulationSize(int populationSize) {
        this.populationSize = populationSize;
    }

    public int getNonUni() {
        return this.nonUni;
    }

    public void setNonUni(int nonUni) {
        this.nonUni = nonUni;
    }

    public float[] getPropVariable() {
        return this.propVariable;
    }

    public void setPropVariable(float[] propVariable) {
        this.propVariable = propVariable;
    }

    public double getTempOut() {
        return this.tempOut;
    }

    public void setTempOut(double tempOut) {
        this.tempOut = tempOut;
    }

    public double getTempIn() {
        return this.tempIn;
    }

    public void setTempIn(double tempIn) {
        this.tempIn = tempIn;
    }

    @Override
    public int getReplicationEventCounter() {
        int totalRep = 0;
        for(int i = 0; i < numFile; i++){
            int fileRep = 0;
            for (int j = 0; j < numVm; j++) {
                fileRep = fileRep + this.finalIndividual[i][j];
            }
            // Each file's first copy is the original, so replicas count as holders minus one. This
            // needs finalIndividual to be set and every row to hold at least one 1.
            totalRep = totalRep + (fileRep -1); // subtract one, the initial file is not a replication
        }
        return totalRep;
    }

    // method to initiate the file as one only the column name, and save this info in a variable, to not print at
    // each method call
    protected void initOptimResultFile() {
        if(printOptiOF) {
          try {
              java.io.File file = new java.io.File(ResultFinalOptiOF);
              // The header is written only when the file does not exist yet, so several
              // datacenters can append rows to one file.
              if(!file.exists()) {
                this.OFWriter = new FileWriter(ResultFinalOptiOF);
                this.OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n"); // initiate file with "column" names
                this.OFWriter.close();
              }
          } catch (IOException e) {
              e.printStackTrace();
          }
        }
    }

    @Override
    public void sendVms(List<Vm> vmlist) {
      super.sendVms(vmlist);
      // The origin map is built right after the VMs are sent, before any replication runs.
      this.getOrigin(vmlist);

    }

    public void getOrigin(List<Vm> vmlist) {
        HashMap<String, Vm> result = new HashMap<>();
        for(Vm vm : vmlist){
            // Any file name found on several VMs maps to the last VM in list order.
            if (vm.getStorage().getFileNameList().size() > 0) {
                Storage currentStor = vm.getStorage();
                for (String fileName : currentStor.getFileNameList()) {
	                    result.put(fileName, vm);
                	}
            }
        }
        this.originFileVm = result;
    }

    public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
      this.finalIndividual = new int[filelist.size()][vmlist.size()];

      for (int idVm = 0; idVm < vmlist.size(); idVm++) {
          Vm tempVm = vmlist.get(idVm);
          for(int idFile = 0; idFile < filelist.size(); idFile++) {
            // A cell is set to 1 for every file the VM holds, including replicas added by
            // dataReplicationMORM.
            if(tempVm.contains(filelist.get(idFile))) {
              this.finalIndividual[idFile][idVm] = 1;
            }
          }
      }

      ObjectifFunction OF = new ObjectifFunction(coeffObjFunGa[1],coeffObjFunGa[2],coeffObjFunGa[0],coeffObjFunGa[4],coeffObjFunGa[5],coeffObjFunGa[3], this, this.originFileVm);
      double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);

      double ECread = objectifValues[0];
      double ECwrite = objectifValues[1];
      double ECstorage = objectifValues[2];
      double readCost = objectifValues[3];
      double writeCost = objectifValues[4];
      double storageCost = objectifValues[5];

      if(printOptiOF) {

        // A point is used as the decimal separator so that the comma stays the CSV field
        // separator.
        DecimalFormatSymbols ds = new DecimalFormatSymbols(); // point 0.1 instead of comma 0,1
        ds.setDecimalSeparator('.');
        DecimalFormat dft = new DecimalFormat("####.#########" /*= number of decimal digits*/, ds);

        try {
          // The file is opened in append mode, so it adds one row per datacenter after the header.
          this.OFWriter = new FileWriter(ResultFinalOptiOF,true);
          this.OFWriter.append(this.getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + "," + dft.format(ECread) + "," + dft.format(ECwrite) + "," +
          dft.format(storageCost) + "," + dft.format(readCost) + "," + dft.format(writeCost) + "\n");
          this.OFWriter.close();
          return true;
        } catch(IOException e) {
          e.printStackTrace();
        }

      }
      return false;

    }

}
