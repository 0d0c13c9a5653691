package ValtaTro;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import bribeDor.PChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.lists.VmList;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/**
 * Datacenter that watches SLO violations with a p-chart and, when the chart signals, plans
 * replicas of the files behind most violations. The planned replicas are created later, when a
 * cloudlet from the chosen DC next asks for the file.
 */
public class DatacenterE2ARSCorr extends DatacenterSLOSpea2FFNoBN {

  private int[] activatedRule = new int[] {1, 2, 4, 5};
  int sampleSize;
  int targetSize;
  double target;
  double btlnckVal;
  PChart SloCC;
  protected int controlValueSlo;
  protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
  protected int nbViolationsInSample;
  protected List<String> fileThatViolateSlo;
  protected List<Vm> vmThatViolateSlo;

  static int[][] staticIndividual;
  protected int[][] newIndividual;

  protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;

  private String pathFileCC =
      System.getProperty("user.dir") + "experience/output/E2ARSCorr/";
  private FileWriter fileCC;

  protected List<Cloudlet> resultCloudletList;
  protected List<Integer> resultCCList;

  public DatacenterE2ARSCorr(String name, DatacenterCharacteristics characteristics,
      VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
      int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils,
      HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils,
      HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
      throws Exception {
    super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc,
        nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);

    String dcName = this.getName();
    // Drops the last three characters of the entity name; the remainder must appear in wayToResult
    // for the path rewrite below to match.
    dcName = dcName.substring(0, dcName.length() - 3);

    pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
    // Chart samples are 370 cloudlets with a 2.5% target violation rate. A bandwidth-per-size
    // score above 0.005 counts as a bottleneck when choosing a replica host.
    super.setPrintOpti(false);

    sampleSize = 370;
    targetSize = 370;
    target = 0.025;
    btlnckVal = 0.005;
    SloCC = new PChart(sampleSize, activatedRule, target, targetSize);
    futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
    fileThatViolateSlo = new ArrayList<>();
    vmThatViolateSlo = new ArrayList<>();
    fileAndVmThatViolateSlo = new HashMap<>();

    nbViolationsInSample = 0;

    initFile();
  }

  public DatacenterE2ARSCorr(String name, DatacenterCharacteristics characteristics,
      VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
      boolean print, String wayToResult) throws Exception {
    super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print,
        wayToResult);


    String dcName = this.getName();
    dcName = dcName.substring(0, dcName.length() - 3);
    pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
    super.setPrintOpti(false);
    sampleSize = 370;
    targetSize = 370;
    target = 0.025;
    btlnckVal = 0.005;
    SloCC = new PChart(sampleSize, activatedRule, target, targetSize);
    futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
    fileThatViolateSlo = new ArrayList<>();
    vmThatViolateSlo = new ArrayList<>();
    fileAndVmThatViolateSlo = new HashMap<>();

    nbViolationsInSample = 0;
    initFile();
  }

  @Override
  public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
    super.dataReplicationHS(vmlist, filelist);
    // Both matrices are indexed by VM id, so VM ids must run from 0 to vmlist.size()-1.
    // newIndividual is then updated as replicas are made, while staticIndividual keeps the initial
    // placement.
    staticIndividual = new int[vmlist.size()][filelist.size()];
    newIndividual = new int[vmlist.size()][filelist.size()];
    for (Vm currentVm : vmlist) {// Check all VM

      for (int idFile = 0; idFile < filelist.size(); idFile++) {// Chech all
                                                                // file
        File currentFile = filelist.get(idFile);
        if (currentVm.contains(currentFile)) {// If the VM contains the file, it
                                              // has a 1 at its id in the
                                              // vector
          staticIndividual[currentVm.getId()][idFile] = 1;
          newIndividual[currentVm.getId()][idFile] = 1;
        } else {// Otherwise the file is absent from the VM
          staticIndividual[currentVm.getId()][idFile] = 0;
          newIndividual[currentVm.getId()][idFile] = 0;
        }
      }
    }

    Runtime.getRuntime().gc();
  }

  @Override
  public void shutdownEntity() {
    Log.printLine(getName() + " is shutting down...");
    // Results are flushed before the parent shuts the entity down.
    printAllResults();
    super.shutdownEntity();
  }

  @Override
  protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
      double estimatedFinishTime) {
    CloudletScheduler scheduler = vm.getCloudletScheduler();
    double newFileTransferTime = getTotalTransferTime(fileTransferTime);

    // Reset so that every cloudlet logs its own chart signal, never a leftover one.
    this.controlValueSlo = 0;

    this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

    estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

    if ((estimatedFinishTime > 0.0) && !Double.isInfinite(estimatedFinishTime)) {

      // Check real SLA breach
      if (estimatedFinishTime > this.getResponseTimeSLO()) {
        this.incrementNumberOfSLABreach();
      }

      send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
    }

    this.getCloudletExecutionCost(cl.getCloudletLength());

    // Transfer time for replicas made to another VM is added to this cloudlet's finish time.
    estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

    printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
    updateScheduling(estimatedFinishTime);
    fillFile(cl);
  }

  @Override
  protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
    CloudletScheduler scheduler = vm.getCloudletScheduler();
    double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());

    this.controlValueSlo = 0;

    this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

    double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

    if ((estimatedFinishTime > 0.0) && !Double.isInfinite(estimatedFinishTime)) {
      // Check real SLA breach
      if (estimatedFinishTime > this.getResponseTimeSLO()) {
        this.incrementNumberOfSLABreach();
      }

      send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
    }

    estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
    // doing the actual energy consumption
    this.getCloudletExecutionCost(cl.getCloudletLength());

    printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
    updateScheduling(estimatedFinishTime);
    fillFile(cl);

  }

  /**
   * Feeds one sample (1 for a violation, 0 otherwise) to the chart. It returns the extra transfer
   * time caused by planned replicas made for this cloudlet's files.
   */
  private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
    double result = 0.0;
    ArrayList<String> replicasFn = new ArrayList<>();

    this.controlValueSlo = 0;
    if (estimatedFinishTime > this.getResponseTimeSLO()) {// Slo Violation
      this.controlValueSlo += SloCC.addSample(1.0);
      addSloViolation(cl, vm);
    } else {// No SLO violation
      this.controlValueSlo += SloCC.addSample(0.0);
    }

    // A positive chart value means a rule fired. Planning then works on the violations gathered
    // since the last signal, and all tallies restart at zero afterwards.
    if (controlValueSlo > 0) {
      // Check if the control Chart predict an upcoming slo
      ArrayList<Integer> listNumberViolationFile = new ArrayList<>();
      ArrayList<String> involvedFiles = new ArrayList<>();
      HashMap<String, Integer> nbViolationFiles = new HashMap<>();

      if (!fileThatViolateSlo.isEmpty()) {
        // Each file's count is the sum, over every VM, of the violations on that file. For
        // example, VM 2 with 3 and VM 5 with 1 give 4.
        for (String file : fileAndVmThatViolateSlo.keySet()) { // For
                                                               // each
                                                               // file
                                                               // that
                                                               // generate
                                                               // slo
                                                               // violation
          nbViolationFiles.put(file, 0);
          HashMap<Integer, Integer> vmViolations = fileAndVmThatViolateSlo.get(file);
          for (Integer vmId : vmViolations.keySet()) {
            nbViolationFiles.replace(file,
                nbViolationFiles.get(file) + vmViolations.get(vmId));
          }
          listNumberViolationFile.add(nbViolationFiles.get(file));
          involvedFiles.add(file);
        }

        // Get the file that generate at least 80% of the SLO violation
        replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.80);

        // For each identified problematic file
        for (String pbFile : replicasFn) {
          // Plan the replicas of this file
          getFileReplica(pbFile, nbViolationFiles);
        }
      } else {
        System.out.println("Problematic List empty ?");
      }

      // Once replica identified for each file, clear everything
      fileThatViolateSlo.clear();
      vmThatViolateSlo.clear();
      fileAndVmThatViolateSlo.clear();
      nbViolationsInSample = 0;

    }
    // Make the planned replicas of the required files for the DC of this VM
    if (futureReplication.containsKey(this.getHierId(vm))) {
      HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(this.getHierId(vm));
      for (String neededFile : cl.getRequiredFiles()) {

        if (goodDC.containsKey(neededFile)) {
          // Copies are taken from the first VM in list order that stores the file.
          Vm source = this.getVmThatStoreFile(neededFile);
          while (!goodDC.get(neededFile).isEmpty()) {
            HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
            File realFile = storS.getFile(neededFile).makeReplica();

            Vm targetVm = goodDC.get(neededFile).get(0);// Get the
                                                        // first
                                                        // Vm
            if (!this.activeVmList.contains(targetVm)) {
              activateVm(targetVm);
            }
            HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
            stor.addFile(realFile);
            this.vmStoringFile.get(realFile.getName()).add(targetVm);
            // Keeps the placement matrix in step with the new replica.
            newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
            this.incrementReplicationEventCounter();
            if (targetVm.getId() == vm.getId()) {// If the file is replicated
                                                 // inside the VM that runs the
                                                 // cloudlet
              // then the energy is accounted on this VM
              this.energyConsumedReplicationOnRequestor(vm, realFile.getSize());
            } else {// If the file is replicate on an other VM, then energy
                    // concumption is on both VM, and the transfer time must be
                    // added to the transfer time of the cloudlet
              double tempTime = this.predictTransferTime(vm, targetVm, realFile);
              this.energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
              result += tempTime;
            }
            // Once added inside the good VM, the file can be removed from the
            // keySet for this VM inside this PM.
            goodDC.get(neededFile).remove(targetVm);
          }
          // Once the replica was made for each file in this data centers, then
          // values must be clear
          if (goodDC.get(neededFile).isEmpty()) {
            // Empty entries are pruned so the containsKey test above stays a correct check for
            // pending work.
            futureReplication.get(this.getHierId(vm)).remove(neededFile);
          }

          if (futureReplication.get(this.getHierId(vm)).isEmpty()) {
            futureReplication.remove(this.getHierId(vm));
          }

        }
      }
      return result;
    }

    return result;

  }

  /**
   * Every required file of a violating cloudlet is charged one violation. nbViolationsInSample
   * therefore equals the sum of all per-file counts. For example, a cloudlet needing 3 files adds
   * 3.
   */
  private void addSloViolation(Cloudlet cl, Vm vm) {
    for (String file : cl.getRequiredFiles()) {

      fileThatViolateSlo.add(file);
      nbViolationsInSample++;
      vmThatViolateSlo.add(vm);
      if (!fileAndVmThatViolateSlo.containsKey(file)) {
        fileAndVmThatViolateSlo.put(file, new HashMap<Integer, Integer>());
      }
      if (!fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())) {
        fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
      }
      // Per-file, per-VM counter; it starts at 0 and then goes up by 1 per violating request.
      fileAndVmThatViolateSlo.get(file).replace(vm.getId(),
          fileAndVmThatViolateSlo.get(file).get(vm.getId()) + 1);

    }
  }

  /**
   * For one file, it totals the violations per DC (hierarchical id, index 0) and per region (index
   * 1). A VM listed several times in vmThatViolateSlo is counted once, with its full count for the
   * file.
   */
  private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile) {
    HashMap<Integer, Integer> violationsVm = fileAndVmThatViolateSlo.get(pbFile);
    List<HashMap<Integer, Integer>> result = new ArrayList<>();
    // For each region id, the number of violation of the vms
    // in this region
    HashMap<Integer, Integer> violationsReg = new HashMap<>();
    // For each hierarchical id, the number of violation of the vms
    // in this ID
    HashMap<Integer, Integer> violationsDC = new HashMap<>();
    // As a same file can be requested several time by the same VM, and
    // generate slo violation several time, it is necessary to only
    // considerate them once
    List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();

    // For each vm that raise slo violation on the current file
    for (Vm currentVm : vmThatViolateSlo) {
      if (violationsVm.containsKey(currentVm.getId())
      && !alreadyTakenIntoAccountVm.contains(currentVm.getId())) {

        alreadyTakenIntoAccountVm.add(currentVm.getId());
        int regId = currentVm.getRegion();
        int dcId = this.getHierId(currentVm);

        if (!violationsReg.containsKey(regId)) {
          violationsReg.put(regId, 0);
        }

        if (!violationsDC.containsKey(dcId)) {
          violationsDC.put(dcId, 0);
        }

        violationsReg.replace(regId,
            violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
        violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));

      }
    }
    result.add(violationsDC);
    result.add(violationsReg);
    return result;
  }

  /**
   * Greedily takes the files with the most violations until their combined share of
   * nbViolationsInSample reaches targetPercentage. With 10 violations and counts 5, 3, 2 and a
   * target of 0.8, it picks two files (0.5, then 0.8). Ties keep the earlier file. The lists
   * passed in are consumed.
   */
  private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,
      ArrayList<Integer> listNumberViolationFile, double targetPercentage) {
    int maxNbViolation;
    int maxIndex;
    String maxFile;
    ArrayList<String> replicasFn = new ArrayList<>();
    double solutionPercentage = 0.0;

    do {
      maxNbViolation = -1;
      maxIndex = -1;
      maxFile = involvedFiles.get(0);
      for (int currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {

        if (listNumberViolationFile.get(currentId) > maxNbViolation) {// Check if
                                                                      // the
                                                                      // current
                                                                      // file
                                                                      // is
                                                                      // the
                                                                      // one
                                                                      // with
                                                                      // the
                                                                      // most
                                                                      // slo
                                                                      // violation
          maxNbViolation = listNumberViolationFile.get(currentId);
          maxIndex = currentId;
          maxFile = involvedFiles.get(currentId);
        }
      }

      // Share is measured against every violation in the sample, not only those still listed.
      solutionPercentage += ((double) maxNbViolation / nbViolationsInSample);
      replicasFn.add(maxFile);
      listNumberViolationFile.remove(maxIndex);
      involvedFiles.remove(maxIndex);
    } while (solutionPercentage < targetPercentage);

    return replicasFn;
  }


  /**
   * Same greedy selection over regions, against the file's own violation count. It returns a
   * single-entry map: the key is the violations summed over the chosen regions, and the value
   * lists the DC ids lying in those regions.
   */
  private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> violationsReg,
      HashMap<Integer, Integer> violationsDC, int nbViolationsFile, double targetPercentage) {
    int maxNbViolation;
    int maxRegID;
    double solutionPercentage = 0.0;
    int nbViolationsReg = 0;
    List<Integer> regId;
    List<Integer> dcId;
    List<Integer> replicaReg = new ArrayList<>();
    List<Integer> replicaDcInReg = new ArrayList<>();
    HashMap<Integer, List<Integer>> nbViolationsDc = new HashMap<>();

    do {
      maxNbViolation = -1;
      regId = new ArrayList<>(violationsReg.keySet());
      maxRegID = regId.get(0);
      for (int currentId = 0; currentId < regId.size(); currentId++) {
        if (violationsReg.get(regId.get(currentId)) > maxNbViolation) {// Check
                                                                       // if
                                                                       // the
                                                                       // current
                                                                       // region
                                                                       // is
                                                                       // the
                                                                       // one
                                                                       // with
                                                                       // the
                                                                       // most
                                                                       // slo
                                                                       // violation
          maxNbViolation = violationsReg.get(regId.get(currentId));
          maxRegID = regId.get(currentId);
        }
      }

      solutionPercentage += ((double) maxNbViolation / nbViolationsFile);

      dcId = new ArrayList<>(violationsDC.keySet());
      for (int currentId : dcId) {

        // Relies on getHierId's encoding region*100 + subRegion. For example, 307 is region 3,
        // which holds only while subregions stay below 100.
        if (Math.floorDiv(currentId, 100) == maxRegID) {
          replicaDcInReg.add(currentId);
        }
      }
      nbViolationsReg += maxNbViolation;
      replicaReg.add(maxRegID);
      violationsReg.remove(maxRegID);
    } while (solutionPercentage < targetPercentage);
    nbViolationsDc.put(nbViolationsReg, replicaDcInReg);

    return nbViolationsDc;

  }

  /**
   * Picks DCs within the chosen regions, largest first, until they cover targetPercentage of the
   * regions' violations. Entries are removed from violationsDC and replicaDcInReg.
   */
  private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC,
      List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage) {
    int maxNbViolation;
    int maxDcID;
    double solutionPercentage = 0.0;
    ArrayList<Integer> replicasDc = new ArrayList<>();
    do {
      maxNbViolation = -1;
      maxDcID = replicaDcInReg.get(0);
      for (int currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
        if (violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {// Check
                                                                               // if
                                                                               // the
                                                                               // current
                                                                               // DC
                                                                               // is
                                                                               // the
                                                                               // one
                                                                               // with
                                                                               // the
                                                                               // most
                                                                               // slo
                                                                               // violation
          maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
          maxDcID = replicaDcInReg.get(currentId);
        }
      }

      solutionPercentage += ((double) maxNbViolation / nbViolationsReg);
      replicasDc.add(maxDcID);
      violationsDC.remove(maxDcID);
      // Removed by index of the value, since the list holds Integers and remove(Object) would
      // otherwise be needed.
      replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
    } while (solutionPercentage < targetPercentage);
    return replicasDc;
  }

  /**
   * Maps each candidate VM to a score of estimated transfer divided by file size, paired with the
   * VM returned by getVmIdInReg for it. TreeMap keeps scores ascending, so firstKey is the lowest.
   * Equal scores share one list of {source id, destination id} pairs.
   */
  private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
    TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();
    // Check if there are storing VM
    for (Vm tempVm : storingVmList) {

      // For each nearly storing VM, get the Vm that
      // is currently storing it and has the
      // highest estimate bandwidth score
      Vm targetToMin =
          VmList.getById(getVmList(), getVmIdInReg(tempVm));
      // Estimate the Bandwidth between the two VMs
      double tempBw = estimateFileTransfer(tempVm, targetToMin, currentFile);

      // Score relative to the file size; the map is sorted by ascending score
      double tempBwScore = tempBw / currentFile.getSize();
      if (!bwSorting.containsKey(tempBwScore)) {
        bwSorting.put(tempBwScore, new ArrayList<>());
      }
      int[] srcDest = new int[] {targetToMin.getId(), tempVm.getId()};
      bwSorting.get(tempBwScore).add(srcDest);
    }

    return bwSorting;
  }

  /**
   * Plans one replica of pbFile per selected DC. Regions and then DCs are chosen to cover 80% of
   * the file's violations; inside each DC a host VM is picked and recorded in futureReplication.
   */
  private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles) {
    List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(pbFile);
    ArrayList<Integer> replicasDC = new ArrayList<>();
    // For each hierarchical id, the number of
    // violation of the vms in this ID
    HashMap<Integer, Integer> violationsDC;
    // For each region id, the number of
    // violation of the vms in this region
    HashMap<Integer, Integer> violationsReg;

    violationsDC = resultSLO.get(0);
    violationsReg = resultSLO.get(1);


    // The list of the DC ID which may hold replica
    HashMap<Integer, List<Integer>> tempResult =
        getProblematicReg(violationsReg, violationsDC, nbViolationFiles.get(pbFile), 0.8);
    List<Integer> keyTemp = new ArrayList<>(tempResult.keySet());
    // getProblematicReg returns exactly one key, the violation total of the chosen regions.
    int nbViolationsReg = keyTemp.get(0);
    List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
    replicasDC = getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, 0.8);

    List<Vm> allVmStorageCandidate =
        getVmList();

    // List of VM from which the file can be copied
    List<Vm> sourceStorage = new ArrayList<>();
    // VMs of the selected DCs not holding the file, split between those
    // already storing data and the empty ones
    HashMap<Integer, List<Vm>> storageDcVm = new HashMap<>();
    HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<>();


    for (Vm checkVm : allVmStorageCandidate) {
      // A VM that already holds the file is only a source, never a candidate in its DC.
      if (checkVm.contains(pbFile)) {
        // This VM contain the file; so it can
        // serve it for replication
        sourceStorage.add(checkVm);
        // Check if not stored among selected DC
      } else if (replicasDC.contains(this.getHierId(checkVm))) {
        if (!storageDcVm.containsKey(this.getHierId(checkVm))) {
          storageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
          nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
        }
        // The "checkVm" own some storage and may
        // hold the future replica
        if (checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()) {
          storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
        } else {// The VM is empty and may have the
                // possibility to hold the replicas
          nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
        }
      }
    }

    // Only the first of the list is needed, as all of them are
    // Supposed to have the file
    HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
    // Get the file
    File tempReplicas = stor.getFile(pbFile, false);

    for (int currentHierhId : storageDcVm.keySet()) {
      List<Vm> storageVm = storageDcVm.get(currentHierhId);
      List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
      List<Vm> tempStoringVmList = new ArrayList<>();

      for (Vm tempVm : storageVm) {
        // Check if the VM has enough space
        // AND Check if the vm is not the one which
        // is currently storing it
        if ((tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize())
            && (!tempVm.contains(tempReplicas))) {
          tempStoringVmList.add(tempVm);
        }
      }

      // Debug Part
      if (tempStoringVmList.isEmpty()) {
        System.out.println("fuck");
      }
      // End Debug Part


      TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);

      Vm finalVm = getVmList().get(0);
      boolean found = false;
      if (!bwSorting.isEmpty()) {
        // Lowest score above the threshold: every candidate is treated as bottlenecked, so an
        // empty VM is preferred when one exists.
        if (bwSorting.firstKey() > btlnckVal) {
          if (!nonStorageVm.isEmpty()) {// BTLNK && !noEmpty

            finalVm = nonStorageVm.get(0);
            int indexVM = 0;

            // Among empty VMs, an already active one is chosen first; otherwise the first empty VM
            // is kept.
            while ((indexVM < nonStorageVm.size()) && !found) {
              // First get a VM which is already
              // active (may add some energy
              // Consumptino, (correlated to the number
              // of vm))
              if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
                finalVm = nonStorageVm.get(indexVM);
                found = true;
              }
              indexVM++;
            }
            // An empty VM is always accepted in this branch, active or not.
            found = true;
          } else {
            System.out.println("All Bottleneck and no empty");
            found = false;
            List<Vm> candidateVms = tempStoringVmList;
            int idVm = 0;
            int idKey = 0;
            finalVm = candidateVms.get(0);
            while (!found && (idKey <= bwSorting.size())) {
              while (!found && (idVm <= candidateVms.size())) {

                Vm tempVm = candidateVms.get(idVm);
                // The pick is the storing VM paired with the lowest score.
                List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());

                for (int[] srcDest : listSrcDest) {// get the
                                                   // Destination
                                                   // ID
                  if (tempVm.getId() == srcDest[1]) {
                    finalVm = tempVm;
                    found = true;

                  }
                }
                idVm++;
              }
              idKey++;
            }

          }
        } else {// NonBTLNK && notEmpty
          found = false;
          List<Vm> candidateVms = tempStoringVmList;
          int idVm = 0;
          int idKey = 0;
          finalVm = candidateVms.get(0);

          while (!found && (idKey <= bwSorting.size())) {
            while (!found && (idVm <= candidateVms.size())) {

              Vm tempVm = candidateVms.get(idVm);
              List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());

              for (int[] srcDest : listSrcDest) {// get
                                                 // the
                                                 // Destination
                                                 // ID
                if (tempVm.getId() == srcDest[1]) {

                  finalVm = tempVm;
                  found = true;
                }
              }
              idVm++;
            }
            idKey++;
          }

        }
      } else if (!nonStorageVm.isEmpty()) {
        // No VM of this DC with data can hold the
        // file, so an empty one is used

        finalVm = nonStorageVm.get(0);
        int indexVM = 0;

        while ((indexVM < nonStorageVm.size()) && !found) {
          // First get a VM which is already
          // active (may add some energy
          // Consumptino, (correlated to the number
          // of vm))
          if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
            finalVm = nonStorageVm.get(indexVM);
            found = true;
          }
          indexVM++;
        }
        found = true;
      }

      if (found) {
        // futureReplication is keyed by the DC of the chosen VM, then by file name; it holds the
        // VMs still waiting for a copy.
        if (!this.futureReplication.containsKey(this.getHierId(finalVm))) {
          this.futureReplication.put(this.getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
        }

        if (!futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile)) {
          this.futureReplication.get(this.getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());
        }
        // Once the best VM to copy have been selected, add it to the
        // List
        if (!this.futureReplication.get(this.getHierId(finalVm)).get(pbFile).contains(finalVm)) {
          this.futureReplication.get(this.getHierId(finalVm)).get(pbFile).add(finalVm);
        }

      } else {
        System.out.println("lol");
      }
    }

  }


  /**
   * Creates the CC folder and writes only the header, truncating any earlier file; rows are
   * appended at shutdown.
   */
  private void initFile() {
    this.resultCloudletList = new ArrayList<>();
    this.resultCCList = new ArrayList<>();

    try {
      java.io.File pathFileUpon = new java.io.File(pathFileCC);

      if (!pathFileUpon.exists()) {
        pathFileUpon.mkdir();
      }

      pathFileUpon = new java.io.File(pathFileCC);

      if (!pathFileUpon.exists()) {
        pathFileUpon.mkdir();
      }
      this.fileCC = new FileWriter(pathFileCC + this.getName() + ".csv");
      this.fileCC.append("Time," + "ID," + "File," + "controlSlo\n");
      this.fileCC.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * One row per processed cloudlet, with the chart value it produced; the lists stay
   * index-aligned.
   */
  private void fillFile(Cloudlet cl) {
    this.resultCloudletList.add(cl);
    this.resultCCList.add(controlValueSlo);
  }

  protected void printAllResults() {

    System.out.println("Printing Control Chart...");
    String finalResult = "";
    CloudletForFile cl;

    int idRes = 0;

    for (int i = 0; i < this.resultCloudletList.size(); i++) {
      // The cast requires every processed cloudlet to be a CloudletForFile.
      cl = (CloudletForFile) this.resultCloudletList.get(i);
      finalResult += cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles()
          + "," + this.resultCCList.get(i) + "\n";

      idRes++;
      // Every 5000 rows the buffer is appended to disk and cleared, so the string never grows
      // beyond one batch.
      if (idRes >= 5000) {// Big results will cause problem, so the buffer is
                          // written and cleared regularly
        try {
          this.fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);
          this.fileCC.append(finalResult);
          this.fileCC.close();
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
    // Writes the remaining rows, fewer than 5000.
    try {
      this.fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);
      this.fileCC.append(finalResult);
      this.fileCC.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the first VM in list order whose storage has the file, or null when none does.
   */
  protected Vm getVmThatStoreFile(String fileName) {
    Vm tempVm;
    for (int i = 0; i < this.getVmList().size(); i++) {
      tempVm = this.getVmList().get(i);
      if (tempVm.getStorage().contains(fileName)) {
        return tempVm;

      }
    }
    return null;
  }

  public void updateSloChart(double target, int size) {
    this.SloCC.updateControlChart(target, size);
  }

  public double getSloChartTarget() {
    return this.SloCC.getTarget();
  }

  public int getSloChartSampleSize() {
    return this.SloCC.getSampleSize();
  }

  @Override
  public int getHierId(Vm currentVm) {
    // Encodes region and subregion in one id. For example, region 3 with subregion 7 gives 307,
    // and floorDiv by 100 gets back 3.
    return currentVm.getRegion() * 100 + currentVm.getSubRegion();
  }

  public void setSloChartSampleSize(int sampleSize) {
    this.SloCC.setSampleSize(sampleSize);
  }

  public double getBtlnckVal() {
    return btlnckVal;
  }

  public void setBtlnckVal(double btlnckVal) {
    this.btlnckVal = btlnckVal;
  }
}
