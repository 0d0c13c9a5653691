/*
 * Extends an SLO-aware datacenter with one control chart per region, fed one sample per submitted
 * cloudlet: 1 when its estimated finish time exceeds the response-time SLO, else 0. A positive
 * chart result turns the region's recorded violations into a replication plan. The plan picks the
 * files behind at least 80% of violations, then for each file the datacenters behind 80% of that
 * file's violations, and stores one target VM per datacenter in futureReplication. A negative
 * result deletes the least recently read replica in the region that was not part of the initial
 * placement. Planned replicas are created only when a later cloudlet in the target's hierarchical
 * datacenter requires the file, and their transfer time is added to that cloudlet's finish time.
 * dataReplicationHS must run before any cloudlet is processed, because it builds the charts and
 * per-region maps; control values are buffered and written to a CSV at shutdown.
 */
package ValtaTro;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import bribeDor.PChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.lists.VmList;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterCorrRegWD extends DatacenterSLOSpea2FFNoBN {

    /**
     * Passed unchanged to every region's PChart, so all charts share the same rule set.
     */
    private int[] activatedRule = { 1, 2, 4, 5 };

    /**
     * sampleSize, targetSize and target are fixed at 370, 370 and 0.025 by both constructors and
     * read only when the charts are built; updateSloChart and setSloChartSampleSize change the
     * charts, not these fields.
     */
    int sampleSize;
    int targetSize;
    double target;
    /**
     * One chart per region id, created in dataReplicationHS and looked up by vm.getRegion() on
     * every sample.
     */
    HashMap<Integer, PChart> SloCC;
    /**
     * Holds the result of the latest addSample call; processingStrategy resets it, and fillFile
     * records it for the cloudlet just processed.
     */
    protected int controlValueSlo;

    /**
     * Hierarchical datacenter id to file name to the target VMs planned by getFileReplica;
     * processingStrategy consumes and removes entries as replicas are created.
     */
    protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
    /**
     * Region id to the distinct hierarchical datacenter ids of its VMs, filled once in
     * dataReplicationHS.
     */
    protected HashMap<Integer, List<Integer>> regListIdDc;
    
    /**
     * Grows by one per required file of each violating cloudlet, so a cloudlet needing three files
     * adds 3; it always equals the sum of that region's counts in fileAndVmThatViolateSlo, since
     * both are raised and cleared together.
     */
    protected HashMap<Integer, Integer> nbViolationsInSample;
    /**
     * One entry per required file per violation, duplicates kept; processingStrategy only tests it
     * for emptiness before clearing it.
     */
    protected HashMap<Integer, List<String>> fileThatViolateSlo;
    /**
     * The VM is appended once per required file, so it repeats; getCountSloFile skips the repeats.
     */
    protected HashMap<Integer, List<Vm>> vmThatViolateSlo;
    /**
     * Initial placement by VM id and file index; static, so every instance shares it and the last
     * dataReplicationHS call sets it. Deletion only removes replicas whose cell here is 0.
     */
    static int staticIndividual[][];
    /**
     * Current placement, set to 1 when a replica is created and to 0 when one is deleted.
     */
    protected int newIndividual[][];

    /**
     * Region id to file name to VM id to the number of violations that VM had while the file was
     * required.
     */
    protected HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> fileAndVmThatViolateSlo;

    /**
     * The constructors replace this default with a path derived from wayToResult.
     */
    private String pathFileCC = System.getProperty("user.dir") + "experience/output/CorrRegWD/";
    private FileWriter fileCC;

    /**
     * resultCloudletList and resultCCList are parallel: index i of both describes the same
     * processed cloudlet.
     */
    protected List<Cloudlet> resultCloudletList;
    protected List<Integer> resultCCList;

    /**
     * Allocates a new Datacenter object.
     * @param name
     * @param characteristics
     * @param vmAllocationPolicy
     * @param schedulingInterval
     * @param nbVmPerHost
     * @param nbVmPerDc
     * @param nbVmPerReg
     * @param energyProfils
     * @param vmEnergyProfile
     * @param costProfils
     * @param vmCostProfile
     * @param print
     * @param wayToResult
     * @throws Exception
     */
    public DatacenterCorrRegWD(String name, DatacenterCharacteristics characteristics,
            VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
            int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
            HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
            String wayToResult) throws Exception {
        
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
                energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
        // Drops the last three characters of the name, so a name shorter than three characters
        // makes substring throw. The regex keeps the first two path segments after that prefix and
        // swaps the CSV file name for CC/: for name "Reg1_01", "…/Reg1Run/out/result.csv" becomes
        // "…/Reg1Run/out/CC/". With no match the path stays unchanged.
        String tmpName = this.getName();
        tmpName = tmpName.substring(0, tmpName.length()-3);
        pathFileCC = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
        
        super.setPrintOpti(false);

        // The chart parameters must be set before dataReplicationHS, which passes them to each
        // PChart.
        this.sampleSize = 370;
        this.targetSize = 370;
        this.target = 0.025;
        this.SloCC = new HashMap<>();

        this.futureReplication = new HashMap<>();
        this.fileThatViolateSlo = new HashMap<>();
        this.vmThatViolateSlo = new HashMap<>();
        this.fileAndVmThatViolateSlo = new HashMap<>();
        this.nbViolationsInSample = new HashMap<>();
        this.regListIdDc = new HashMap<>();

        // Runs after pathFileCC is derived, because it creates that directory and writes the CSV
        // header there.
        initFile();
    }

    /**
     * Allocates a new Datacenter object.
     * @param name
     * @param characteristics
     * @param vmAllocationPolicy
     * @param schedulingInterval
     * @param nbVmPerHost
     * @param print
     * @param wayToResult
     * @throws Exception
     */
    public DatacenterCorrRegWD(String name, DatacenterCharacteristics characteristics,
            VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
            String wayToResult) throws Exception {

        // Mirrors the first constructor step for step after a shorter super call; both must be
        // kept in sync.
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
        String tmpName = this.getName();
        tmpName = tmpName.substring(0, tmpName.length()-3);
        pathFileCC = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
        super.setPrintOpti(false);

        this.sampleSize = 370;
        this.targetSize = 370;
        this.target = 0.025;
        this.SloCC = new HashMap<>();

        this.futureReplication = new HashMap<>();
        this.fileThatViolateSlo = new HashMap<>();
        this.vmThatViolateSlo = new HashMap<>();
        this.fileAndVmThatViolateSlo = new HashMap<>();
        this.nbViolationsInSample = new HashMap<>();
        this.regListIdDc = new HashMap<>();

        initFile();
    }

    /**
     * Writes the buffered control-chart rows before the parent shuts the entity down, so every
     * processed cloudlet is recorded.
     */
    @Override
    public void shutdownEntity() {
        printAllResults();
        super.shutdownEntity();
    }

    /**
     * After the parent places the files, copies that placement into both matrices, gathers regions
     * and their hierarchical datacenters, then gives each region a fresh chart and empty violation
     * state. The matrices are indexed by VM id and by position in filelist, so VM ids must lie in
     * 0..vmlist.size()-1.
     */
    @Override
    public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
        super.dataReplicationHS(vmlist, filelist);

        List<Integer> listIdReg = new ArrayList<>();

        staticIndividual = new int[vmlist.size()][filelist.size()];
        newIndividual = new int[vmlist.size()][filelist.size()];

        for (Vm currentVm : vmlist) {

            for (int idFile = 0; idFile < filelist.size(); idFile++) {
                File currentFile = filelist.get(idFile);
                if (currentVm.contains(currentFile)) {
                    staticIndividual[currentVm.getId()][idFile] = 1;
                    newIndividual[currentVm.getId()][idFile] = 1;
                } else {
                    staticIndividual[currentVm.getId()][idFile] = 0;
                    newIndividual[currentVm.getId()][idFile] = 0;
                }
            }

            // listIdReg tracks regions seen in this call; the regListIdDc entry for a region is
            // created empty only on its first VM.
            if (!listIdReg.contains(currentVm.getRegion())) {
                listIdReg.add(currentVm.getRegion());
                regListIdDc.put(currentVm.getRegion(), new ArrayList<>());
            }

            if (!regListIdDc.get(currentVm.getRegion()).contains(getHierId(currentVm))) {
                regListIdDc.get(currentVm.getRegion()).add(getHierId(currentVm));
            }

        }

        // A VM whose region is not found here would have no chart, and processingStrategy would
        // fail on its lookup.
        for (int IdReg : listIdReg) {
            SloCC.put(IdReg, new PChart(sampleSize, activatedRule, target, targetSize));
            fileThatViolateSlo.put(IdReg, new ArrayList<>());
            vmThatViolateSlo.put(IdReg, new ArrayList<>());
            fileAndVmThatViolateSlo.put(IdReg, new HashMap<>());
            nbViolationsInSample.put(IdReg, 0);
        }
    }

    /**
     * Sums the per-file transfer times, estimates energy, then submits; the estimatedFinishTime
     * parameter is overwritten by the scheduler's result before use.
     */
    @Override
    protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
            double estimatedFinishTime) {
        CloudletScheduler scheduler = vm.getCloudletScheduler();
        double newFileTransferTime = getTotalTransferTime(fileTransferTime);

        // processingStrategy resets this again, so only its value reaches fillFile.
        controlValueSlo = 0;
        estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

        estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

        // Only positive finite times schedule an event and count a breach, but processingStrategy
        // still receives the raw value, so an infinite time is sampled as a violation.
        if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
            if (estimatedFinishTime > getResponseTimeSLO()) {
                incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
        }

        getCloudletExecutionCost(cl.getCloudletLength());
        
        // Transfer time for replicas created for this cloudlet is added to its finish time
        // before printing and scheduling.
        estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

        // The printed finish time includes replica transfer time, while the event sent above used
        // the time without it.
        printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

        updateScheduling(estimatedFinishTime);

        // Records the control value processingStrategy produced for this cloudlet.
        fillFile(cl);
    }

    /**
     * Same sequence as the estimated path, but the transfer time is predicted from the VM and
     * required files, and processingStrategy runs before the execution cost is computed.
     */
    @Override
    protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
        CloudletScheduler scheduler = vm.getCloudletScheduler();
        double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
        
        controlValueSlo = 0;
        estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

        double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

        if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
            if (estimatedFinishTime > getResponseTimeSLO()) {
                incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
        }

        // Adds the transfer time of any planned replicas created for this cloudlet, as in the
        // estimated path.
        estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
        
        getCloudletExecutionCost(cl.getCloudletLength());

        printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
        
        updateScheduling(estimatedFinishTime);

        fillFile(cl);
    }

    /**
     * Samples the region chart, then plans replications on a positive result or deletes one
     * replica on a negative one, then creates any planned replicas of this cloudlet's files in its
     * hierarchical datacenter. It returns the summed predicted transfer time of replicas placed on
     * VMs other than the requester.
     */
    private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
        double result = 0;
        controlValueSlo = 0;

        // Judges the violation on the finish time before replica transfers are added.
        if (estimatedFinishTime > getResponseTimeSLO()) {
            controlValueSlo += SloCC.get(vm.getRegion()).addSample(1);
            addSloViolation(cl, vm);
        } else {
            controlValueSlo += SloCC.get(vm.getRegion()).addSample(0);
        }

        // A positive chart result triggers planning; zero does nothing here.
        if (controlValueSlo > 0) {
            List<String> fileLinkedToViolations;
            List<Integer> vmLinkedToViolations;
            List<Integer> nbViolationsFileVm;
            ArrayList<Integer> listNumberViolationFile;
            ArrayList<String> involvedFiles;
            HashMap<String, Integer> nbViolationFiles;

            ArrayList<String> replicasFn;
            ArrayList<File> replicasFile;

            fileLinkedToViolations = new ArrayList<>();
            vmLinkedToViolations = new ArrayList<>();
            nbViolationsFileVm = new ArrayList<>();
            listNumberViolationFile = new ArrayList<>();
            involvedFiles = new ArrayList<>();
            nbViolationFiles = new HashMap<>();
            replicasFn = new ArrayList<>();
            replicasFile = new ArrayList<>();

            // Plans only when this region has recorded a violation since its last reset.
            if (!fileThatViolateSlo.get(vm.getRegion()).isEmpty()) {

                // Flattens the nested counts and totals them per file: f with VM 3 → 2 and VM 7 →
                // 1 gives nbViolationFiles[f] = 3. involvedFiles and listNumberViolationFile stay
                // index-aligned for getProblematicFile.
                HashMap<String, HashMap<Integer, Integer>> tempFileAndVmThatViolateSlo = fileAndVmThatViolateSlo
                        .get(vm.getRegion());

                for (String file : tempFileAndVmThatViolateSlo.keySet()) {

                    nbViolationFiles.put(file, 0);

                    HashMap<Integer, Integer> vmViolations = tempFileAndVmThatViolateSlo.get(file);

                    for (int vmId : vmViolations.keySet()) {
                        fileLinkedToViolations.add(file);
                        vmLinkedToViolations.add(vmId);
                        nbViolationsFileVm.add(vmViolations.get(vmId));

                        nbViolationFiles.replace(file,
                                nbViolationFiles.get(file) + vmViolations.get(vmId));
                    }

                    listNumberViolationFile.add(nbViolationFiles.get(file));
                    involvedFiles.add(file);
                }

                // The 0.8 share always ends the selection, because the file counts sum to
                // nbViolationsInSample and so reach 1.0 after every file at most.
                replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.8, vm.getRegion());

                // Takes the File object from the first active VM holding each chosen file; a file
                // held by no active VM gets no plan.
                Vm tempStor;
                for (String filename : replicasFn) {
                    for (Iterator iterator = activeVmList.iterator(); iterator.hasNext();) {
                        tempStor = (Vm) iterator.next();
                        if (tempStor.contains(filename)) {
                            replicasFile.add(tempStor.getStorage().getFile(filename));
                            break;
                        }
                    }
                }

                for (File pbFile : replicasFile) {
                    getFileReplica(pbFile, nbViolationFiles, vm.getRegion());
                }

            } else {
                System.out.println("Problematic List empty ?");
            }

            // All violation state for the region is reset after any positive result, so the next
            // plan uses only violations recorded from here on.
            fileThatViolateSlo.get(vm.getRegion()).clear();
            vmThatViolateSlo.get(vm.getRegion()).clear();
            fileAndVmThatViolateSlo.get(vm.getRegion()).clear();
            nbViolationsInSample.replace(vm.getRegion(), 0);

        }
        // A negative result evicts at most one replica per cloudlet.
        if (controlValueSlo < 0) {
            // Starting at the current clock means only files read strictly earlier qualify; if
            // none do, the value stays at the clock and nothing is deleted.
            double minLastRead = CloudSim.clock();
            String minLastReadFile = null;
            Vm minLastReadVm = null;
            for (Vm tmpActVm : activeVmList) {
                if (vm.getRegion() == tmpActVm.getRegion()) {
                    for (String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
                        HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
                        File currentFile = stor.getFile(tmpFileName, false);
                        // Files from the initial placement are never candidates, so this path
                        // never removes an original copy.
                        if (staticIndividual[tmpActVm.getId()][getIdFile(currentFile)] == 0) {
                            if (currentFile.getTransactionTime() < minLastRead) {
                                minLastRead = currentFile.getTransactionTime();
                                minLastReadFile = tmpFileName;
                                minLastReadVm = tmpActVm;
                            }
                        }
                    }
                }
            }
            // Deletion keeps the placement matrix, the VM's storage, vmStoringFile and the
            // replication counter in step.
            if (minLastRead != CloudSim.clock()) {
                HarddriveStorageNew stor = (HarddriveStorageNew) minLastReadVm.getStorage();
                newIndividual[minLastReadVm.getId()][getIdFile(stor.getFile(minLastReadFile, false))] = 0;
                minLastReadVm.deleteFileFromStorage(minLastReadFile);
                vmStoringFile.get(minLastReadFile).remove(minLastReadVm);
                super.incrementReplicationEventCounter(-1);
            }
        }

        // Only plans for this cloudlet's hierarchical datacenter and its required files run now;
        // other planned files wait for a cloudlet that needs them.
        if (futureReplication.containsKey(getHierId(vm))) {

            HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));

            for (String neededFile : cl.getRequiredFiles()) {

                if (goodDC.containsKey(neededFile)) {

                    // The replica source is the first VM in getVmList order that stores the file.
                    Vm source = getVmThatStoreFile(neededFile);
                    // Drains the target list: each target is activated if needed, receives a
                    // replica, and updates vmStoringFile, the placement matrix and the replication
                    // counter.
                    while (!goodDC.get(neededFile).isEmpty()) {

                        // Get HarddriveStorageNew to get the File
                        HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
                        File realFile = storS.getFile(neededFile).makeReplica();

                        // Get target Vm to add the file
                        Vm targetVm = goodDC.get(neededFile).get(0);

                        if (!activeVmList.contains(targetVm)) {
                            activateVm(targetVm);
                        }

                        // Add file to storage
                        HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
                        stor.addFile(realFile);

                        // Refresh vmStoringFile
                        vmStoringFile.get(realFile.getName()).add(targetVm);

                        newIndividual[targetVm.getId()][getIdFile(realFile)] = 1;

                        incrementReplicationEventCounter();

                        // A replica on the requesting VM adds no transfer time; each other target
                        // adds its predicted time, so two remote targets at 1.5 and 2.0 give 3.5.
                        if (targetVm.getId() == vm.getId()) {
                            energyConsumedReplicationOnRequestor(vm, realFile.getSize());
                        } else {
                            double tempTime = predictTransferTime(vm, targetVm, realFile);
                            energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
                            result += tempTime;
                        }
                        goodDC.get(neededFile).remove(targetVm);
                    }
                    // Empty entries are removed so the containsKey check above fails once every
                    // plan for this datacenter is done.
                    if (goodDC.get(neededFile).isEmpty()) {
                        futureReplication.get(getHierId(vm)).remove(neededFile);
                    }
                    if (futureReplication.get(getHierId(vm)).isEmpty()) {
                        futureReplication.remove(getHierId(vm));
                    }

                }
            }
            return result;
        }
        return result;

    }

    /**
     * For each required file, adds the file, one to the region count, the VM, and one to the
     * file–VM count. A cloudlet needing f1 and f2 on VM 4 adds 2 to the count, appends VM 4 twice,
     * and raises [f1][4] and [f2][4] by one.
     */
    private void addSloViolation(Cloudlet cl, Vm vm) {
        int IdReg = vm.getRegion();
        for (String file : cl.getRequiredFiles()) {
            fileThatViolateSlo.get(IdReg).add(file);
            nbViolationsInSample.replace(IdReg, nbViolationsInSample.get(IdReg) + 1);
            vmThatViolateSlo.get(IdReg).add(vm);

            if (!fileAndVmThatViolateSlo.get(IdReg).containsKey(file)) {
                fileAndVmThatViolateSlo.get(IdReg).put(file, new HashMap<Integer, Integer>());
            }

            if (!fileAndVmThatViolateSlo.get(IdReg).get(file).containsKey(vm.getId())) {
                fileAndVmThatViolateSlo.get(IdReg).get(file).put(vm.getId(), 0);
            }

            fileAndVmThatViolateSlo.get(IdReg).get(file).replace(vm.getId(),
                    fileAndVmThatViolateSlo.get(IdReg).get(file).get(vm.getId()) + 1);

        }

    }

    /**
     * Sums one file's per-VM violation counts by hierarchical datacenter, counting each VM once
     * even though it repeats in vmThatViolateSlo. VMs 3 and 5 in DC 10 with counts 2 and 1 plus VM
     * 8 in DC 11 with count 1 give {10: 3, 11: 1}.
     */
    private HashMap<Integer, Integer> getCountSloFile(String pbFile, int IdReg) {
        HashMap<Integer, Integer> violationsVm = fileAndVmThatViolateSlo.get(IdReg).get(pbFile);
        HashMap<Integer, Integer> violationsDC = new HashMap<>();

        List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();

        for (Vm currentVm : vmThatViolateSlo.get(IdReg)) {
            if (violationsVm.containsKey(currentVm.getId())
                    && !alreadyTakenIntoAccountVm.contains(currentVm.getId())) {
                alreadyTakenIntoAccountVm.add(currentVm.getId());

                int dcId = getHierId(currentVm);

                if (!violationsDC.containsKey(dcId)) {
                    violationsDC.put(dcId, 0);
                }

                violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
            }
        }

        return violationsDC;
    }

    /**
     * Greedily takes the file with the highest count (ties go to the earlier index, since the test
     * is strict) and adds its share of the region total until the running share reaches the
     * target. Counts {a: 5, b: 3, c: 2} out of 10 give 0.5, then 0.8, so [a, b]. It removes chosen
     * entries from both caller lists.
     */
    private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,
            ArrayList<Integer> listNumberViolationFile, double targetPercentage, int IdReg) {

        ArrayList<String> replicasFn = new ArrayList<>();

        double solutionPercentage = 0;

        do {

            // Select the files that account for the target share of violations
            int maxNbViolation = -1;
            int maxIndex = -1;
            String maxFile = involvedFiles.get(0);

            for (int currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {
                if (listNumberViolationFile.get(currentId) > maxNbViolation) {
                    maxNbViolation = listNumberViolationFile.get(currentId);
                    maxIndex = currentId;
                    maxFile = involvedFiles.get(currentId);
                }
            }

            solutionPercentage += (double) maxNbViolation / nbViolationsInSample.get(IdReg);
            replicasFn.add(maxFile);

            listNumberViolationFile.remove(maxIndex);
            involvedFiles.remove(maxIndex);

        } while (solutionPercentage < targetPercentage);

        return replicasFn;

    }

    /**
     * Same greedy selection over datacenter ids, with nbViolationsReg as the file's total. The DC
     * counts sum to that total, so the target is always reached; chosen ids are removed from both
     * caller collections.
     */
    private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg,
            int nbViolationsReg, double targetPercentage) {
        double solutionPercentage = 0;
        ArrayList<Integer> replicasDc = new ArrayList<>();

        do {

            // Select the DCs that account for the target share of violations
            int maxNbViolation = -1;
            int maxDcID = replicaDcInReg.get(0);

            for (int currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
                if (violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {
                    maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
                    maxDcID = replicaDcInReg.get(currentId);
                }
            }

            solutionPercentage += (double) maxNbViolation / nbViolationsReg;

            replicasDc.add(maxDcID);

            violationsDC.remove(maxDcID);
            replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));

        } while (solutionPercentage < targetPercentage);

        return replicasDc;
    }

    /**
     * Scores each storing VM by the estimated transfer time from it to the VM given by
     * getVmIdInReg, divided by file size. It groups {thatVmId, storingVmId} pairs under equal
     * scores in ascending order, so firstKey is the lowest score.
     */
    private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
        TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();
        for (Vm tempVm : storingVmList) {

            Vm targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm));
            double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile) / currentFile.getSize();

            if (!bwSorting.containsKey(tempBwScore)) {
                bwSorting.put(tempBwScore, new ArrayList<int[]>());
            }

            int[] srcDest = { targetToMin.getId(), tempVm.getId() };
            bwSorting.get(tempBwScore).add(srcDest);

        }
        return bwSorting;
    }

    /**
     * Picks the datacenters behind most violations for this file. Their VMs that already hold it
     * are set aside, VMs holding other files with enough free space become storage candidates, and
     * VMs with empty storage become fallbacks; one target VM per datacenter is then added to
     * futureReplication.
     */
    private void getFileReplica(File pbFile, HashMap<String, Integer> nbViolationFiles, int IdReg) {

        HashMap<Integer, Integer> violationsDC = getCountSloFile(pbFile.getName(), IdReg);
        ArrayList<Integer> listDc = new ArrayList<>();

        for (int IdDc : violationsDC.keySet()) {
            listDc.add(IdDc);
        }

        ArrayList<Integer> replicasDC = getProblematicDC(violationsDC, listDc,
                nbViolationFiles.get(pbFile.getName()), 0.8);

        List<Vm> allVmStorageCandidate = new ArrayList<>();
        for (int IdDc : replicasDC) {
            allVmStorageCandidate.addAll(getListOfVmInDc().get(IdDc));
        }

        List<Vm> sourceStorage = new ArrayList<>();
        HashMap<Integer, List<Vm>> storageDcVm = new HashMap<Integer, List<Vm>>();
        HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<Integer, List<Vm>>();

        for (Vm checkVm : allVmStorageCandidate) {
            if (checkVm.contains(pbFile)) {
                sourceStorage.add(checkVm);
            } else if (replicasDC.contains(getHierId(checkVm))) {
                // Both maps get a key together, and the loop below walks storageDcVm keys, so a
                // datacenter whose VMs all hold the file gets no plan.
                if (!storageDcVm.containsKey(getHierId(checkVm))) {
                    storageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
                    nonStorageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
                }
                
                // Empty VMs join the fallback list without a free-space check; VMs with files need
                // room for the whole file.
                if (checkVm.getStorage().getFileNameList().size() > 0) {
                    if (checkVm.getStorage().getAvailableSpace() >= pbFile.getSize()
                            && !checkVm.contains(pbFile)) {
                        storageDcVm.get(getHierId(checkVm)).add(checkVm);
                    }
                } else {
                    nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
                }
            }
        }
        List<Vm> storageVm;
        List<Vm> nonStorageVm;
        boolean found;

        TreeMap<Double, List<int[]>> bwSorting;
        Vm finalVm;

        for (int currentHierId : storageDcVm.keySet()) {
            storageVm = storageDcVm.get(currentHierId);
            nonStorageVm = nonStorageDcVm.get(currentHierId);

            bwSorting = getBwScore(pbFile, storageVm);

            finalVm = getVmList().get(0);
            found = false;
            if (!bwSorting.isEmpty()) {
                // When even the lowest score exceeds 0.005, an empty VM is preferred, the first
                // active one or else the first listed; without empty VMs found stays false.
                if (bwSorting.firstKey() > 0.005) {
                    if (!nonStorageVm.isEmpty()) {
                        finalVm = nonStorageVm.get(0);
                        for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
                            if (activeVmList.contains(nonStorageVm.get(indexVM))) {
                                finalVm = nonStorageVm.get(indexVM);
                                found = true;
                            }
                        }
                        // Any non-empty fallback list counts as found, even when no VM in it is
                        // active.
                        found = true;
                    }
                } else {
                    found = false;

                    // Chooses the storage VM whose id matches the destination of a pair under the
                    // lowest score.
                    List<Vm> candidateVms = storageVm;

                    // Pick the storage VM that has the lowest bandwidth score
                    int idVm = 0;
                    finalVm = candidateVms.get(0);
                    for (int idKey = 0; !found && idKey <= bwSorting.size(); idKey++) {
                        for (; !found && idVm <= candidateVms.size(); idVm++) {
                            Vm tempVm = candidateVms.get(idVm);

                            List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());

                            for (int[] srcDest : listSrcDest) {
                                if (tempVm.getId() == srcDest[1]) {
                                    finalVm = tempVm;
                                    found = true;
                                }
                            }

                        }
                    }

                }
            } else {
                // With no storage candidates, only an empty VM can be chosen, by the same rule as
                // above.
                if (!nonStorageVm.isEmpty()) {
                    finalVm = nonStorageVm.get(0);
                    for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
                        if (activeVmList.contains(nonStorageVm.get(indexVM))) {
                            finalVm = nonStorageVm.get(indexVM);
                            found = true;
                        }
                    }
                    found = true;
                }
            }
            // The target is filed under its own hierarchical datacenter id and added once per
            // file; otherwise nothing is planned for this datacenter.
            if (found) {

                if (!futureReplication.containsKey(getHierId(finalVm))) {
                    futureReplication.put(getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
                }

                if (!futureReplication.get(getHierId(finalVm)).containsKey(pbFile.getName())) {
                    futureReplication.get(getHierId(finalVm)).put(pbFile.getName(), new ArrayList<Vm>());
                }

                if (!futureReplication.get(getHierId(finalVm)).get(pbFile.getName()).contains(finalVm)) {
                    futureReplication.get(getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
                }
            } else {
                System.out.println("lol");
            }

        }

    }

    /**
     * mkdir creates one level only, so the parent of the CC directory must exist. The header is
     * written once and the file closed; later writes reopen it in append mode. I/O errors are
     * printed and otherwise ignored.
     */
    private void initFile() {
        resultCloudletList = new ArrayList<Cloudlet>();
        resultCCList = new ArrayList<>();

        try {
            java.io.File pathFileUpon = new java.io.File(pathFileCC);
            if (!pathFileUpon.exists()) {
                pathFileUpon.mkdir();
            }
            pathFileUpon = new java.io.File(pathFileCC);
            if (!pathFileUpon.exists()) {
                pathFileUpon.mkdir();
            }

            fileCC = new FileWriter(pathFileCC + this.getName() + ".csv");
            fileCC.append("Time,ID,File,controlSlo\n");
            fileCC.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buffers the cloudlet and its control value at the same index for printAllResults.
     */
    private void fillFile(Cloudlet cl) {
        resultCloudletList.add(cl);
        resultCCList.add(controlValueSlo);
    }

    /**
     * Writes one row per processed cloudlet as send time, id, required files and control value.
     * Each cloudlet must be a CloudletForFile for the cast. Every 5000 rows the buffer is appended
     * and reset, a GC is requested and memory use is printed; the final append writes the
     * remainder, which may be empty.
     */
    protected void printAllResults() {
        System.out.println("Printing Control Chart...");
        CloudletForFile cl;
        String finalResult = "";
        int idRes = 0;

        for (int i = 0; i < resultCloudletList.size(); i++) {
            cl = (CloudletForFile) resultCloudletList.get(i);

            finalResult = finalResult + cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles()
                    + "," + resultCCList.get(i) + "\n";

            idRes++;

            if (idRes >= 5000) {

                try {
                    fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);
                    fileCC.append(finalResult);
                    fileCC.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                finalResult = "";
                idRes = 0;

                Runtime.getRuntime().gc();
                System.out.println("Used Memory: "
                        + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)
                        + "\t Total :" + Runtime.getRuntime().totalMemory() / (1024 * 1024));

            }

        }

        try {
            fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);
            fileCC.append(finalResult);
            fileCC.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Searches every VM in getVmList order, active or not, and returns the first that stores the
     * file, or null when none does.
     */
    protected Vm getVmThatStoreFile(String fileName) {

        Vm tempVm;

        for (int i = 0; i < getVmList().size(); i++) {
            tempVm = getVmList().get(i);

            if (tempVm.getStorage().contains(fileName)) {
                return tempVm;
            }
        }

        return null;
    }

    /**
     * Applies the new target and size to every region chart; the instance fields keep their
     * values.
     */
    public void updateSloChart(double target, int size) {
        for (int IdDc : SloCC.keySet()) {
            SloCC.get(IdDc).updateControlChart(target, size);
        }
    }

    /**
     * Returns the target of whichever chart the map yields first, or -1 before dataReplicationHS
     * has created any chart.
     */
    public double getSloChartTarget() {
        for (int IdDc : SloCC.keySet()) {
            return SloCC.get(IdDc).getTarget();
        }
        return -1;
    }

    /**
     * As with the target, returns the first chart's sample size, or -1 when there are no charts.
     */
    public int getSloChartSampleSize() {
        for (int IdDc : SloCC.keySet()) {
            return SloCC.get(IdDc).getSampleSize();
        }
        return -1;
    }

    /**
     * Sets the same sample size on every region chart.
     */
    public void setSloChartSampleSize(int sampleSize) {
        for (int IdDc : SloCC.keySet()) {
            SloCC.get(IdDc).setSampleSize(sampleSize);
        }
    }

}
