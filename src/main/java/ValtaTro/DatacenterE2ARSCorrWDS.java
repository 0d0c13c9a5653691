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
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.lists.VmList;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/**
 * Adaptive Replication Strategy driven by a Control Chart on SLO violations.
 *
 * A Datacentre is a collection of Hosts, and stands as a tier in the DCN.
 * <br/>This architecture work with the following agents :
 * <br/><br/><u>Replication</u>
 * <ul>
 * <br/> -- One by DCs -> handle resource required by application running in the DC.
 * Require :
 *  <ul>
 *  <li> Control Chart </li>
 *  <li> Destruction Controller </li>
 *  <li> Placement method </li>
 *  <li> Optimizer </li>
 *  </ul>
 * </ul>
 * <br/><br/> It is to be connected to other DCs, Junction & Brokers to work.
 *
 * @see  org.cloudbus.cloudsim.core.CloudSim
 * @see  DrasaVik.DatacenterSLOSpea2FFNoBN
 * @see  bribeDor.PChart
 * @see  org.cloudbus.cloudsim.Cloudlet
 */
public class DatacenterE2ARSCorrWDS extends DatacenterSLOSpea2FFNoBN {

  private int[] activatedRule = {1, 2, 4, 5};

  /** Number of request use by the Control Chart to process */
  int sampleSize;
  int targetSize;
  /** Target SLO Violations percentage for Control Chart */
  double target;
  /** Control Chart for SLO violations (Detect policy grid needs improvements) */
  PChart SloCC;

  //Value information for analytis before and after processing a cloudlet
  protected int controlValueSlo;
  /** List of hypothetic future replication to achieve */
  protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
  /** Number of SLA breach in this sample */
  protected int nbViolationsInSample;
  /** Files linked to each violation in this sample */
  protected List<String> fileThatViolateSlo;
  protected List<Vm> vmThatViolateSlo;
  static int[][] staticIndividual;
  protected int[][] newIndividual;
  protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;

  private String pathFileCC = System.getProperty("user.dir") + "experience/output/E2ARSWD/";
  private FileWriter fileCC;

  protected List<Cloudlet> resultCloudletList;
  protected List<Integer> resultCCList;

  protected double propWDEC;

  /**
   * Allows to create a Datacentre with the defined characteristics, with all default fonctions.
   *
   * @param name                the name to be associated with this entity
   *                            (as required by super-class)
   * @param characteristics     an object of DatacenterCharacteristics
   * @param vmAllocationPolicy  the vmAllocationPolicy to use into this DC
   * @param schedulingInterval  the schedulingInterval to be set
   * @param nbVmPerHost         the number of VM per Host to be set
   * @param nbVmPerDc           the number of VM to be allocate in this DC (in neighborhood)
   * @param nbVmPerReg          the number of VM to be allocate in this Region (within region)
   *                            (& in neighborhood)
   * @param energyProfils       table of energy profiles for vm placement
   * @param vmEnergyProfile     allow access to the energy profile of each VM
   * @param costProfils         table of cost profiles for vm placement
   * @param vmCostProfile       allow access to the cost profile of each VM
   * @param print               if we want to allow printing in function
   * @param wayToResult         the path to the result directory
   * @throws Exception          the exception
   */
  public DatacenterE2ARSCorrWDS(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
      int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult) throws Exception {
    super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);

    String dcName = getName();
    // Drops the last three characters of the entity name to get the prefix used in the results
    // path.
    dcName = dcName.substring(0, dcName.length() - 3);
    // Rewrites a path ending in a .csv file under the DC prefix into its CC subdirectory, keeping
    // the first two path levels.
    pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");

    // Optimizer printing is turned off for this strategy.
    super.setPrintOpti(false);

    // A sample of 370 requests with a 2.5% target violation rate configures the control chart.
    sampleSize = 370;
    targetSize = 370;
    target = 0.025;
    propWDEC = 0.5;

    this.SloCC = new PChart(sampleSize, activatedRule, target, targetSize);
    this.futureReplication = new HashMap<>();
    this.fileThatViolateSlo = new ArrayList<>();
    this.vmThatViolateSlo = new ArrayList<>();
    this.fileAndVmThatViolateSlo = new HashMap<>();
    this.nbViolationsInSample = 0;

    initFile();
  }

  /**
   * Allows to create a Datacentre with the defined characteristics, with all default fonctions.
   *
   * @param name               the name to be associated with this entity
   *                           (as required by super-class)
   * @param characteristics    an object of DatacenterCharacteristics
   * @param vmAllocationPolicy the vmAllocationPolicy to use into this DC
   * @param schedulingInterval the schedulingInterval to be set
   * @param nbVmPerHost        the number of VM per Host to be set
   * @param print              if we want to allow printing
   * @param wayToResult        the path to the result directory
   * @throws Exception         the exception
   */
  public DatacenterE2ARSCorrWDS(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
      int nbVmPerHost, boolean print, String wayToResult) throws Exception {
    super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

    String dcName = getName();
    dcName = dcName.substring(0, dcName.length() - 3);
    pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");

    super.setPrintOpti(false);

    sampleSize = 370;
    targetSize = 370;
    target = 0.025;
    propWDEC = 0.5;

    this.SloCC = new PChart(sampleSize, activatedRule, target, targetSize);
    this.futureReplication = new HashMap<>();
    this.fileThatViolateSlo = new ArrayList<>();
    this.vmThatViolateSlo = new ArrayList<>();
    this.fileAndVmThatViolateSlo = new HashMap<>();
    this.nbViolationsInSample = 0;

    initFile();
  }

  //
  // General Functions
  //

  /**
   * Overpass of the XFerSystem -> send for result preparation
   *
   */
  @Override
  public void shutdownEntity() {
    printAllResults();
    super.shutdownEntity();
  }

  @Override
  public void dataReplicationHS(List<Vm> vmlist, List<File> filelist){
    super.dataReplicationHS(vmlist,filelist);
    // Both matrices are indexed by VM id and file index, so VM ids must lie in 0 to vmlist.size()
    // - 1; a cell is 1 when the VM holds the file.
    staticIndividual = new int[vmlist.size()][filelist.size()];
    newIndividual = new int[vmlist.size()][filelist.size()];
    for (Vm currentVm : vmlist) {
      for (int idFile = 0; idFile<filelist.size(); idFile++) {
        File currentFile = filelist.get(idFile);
        if (currentVm.contains(currentFile)){
          staticIndividual[currentVm.getId()][idFile] = 1;
          newIndividual[currentVm.getId()][idFile] = 1;
        }else{
          staticIndividual[currentVm.getId()][idFile] = 0;
          newIndividual[currentVm.getId()][idFile] = 0;
        }
      }
    }
  }

//
  // Methods used for internal events (i.e., cloudlet submission)
  //

  @Override
  protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
    // Prepare
    CloudletScheduler scheduler = vm.getCloudletScheduler();
    double newFileTransferTime = getTotalTransferTime(fileTransferTime);
    // Prepare consumption analytics
    controlValueSlo = 0;
    estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
    estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
    if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
      // A finish time beyond the response time SLO counts as a breach; infinite or non-positive
      // times are neither counted nor scheduled.
      if (estimatedFinishTime > getResponseTimeSLO()) {
        incrementNumberOfSLABreach();
      }

      //Generate next update finish Time for each VM running on the current host
      send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
    }

    getCloudletExecutionCost(cl.getCloudletLength());
    // The replication delay from processingStrategy is added to the finish time before it is
    // printed and used for scheduling.
    estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

    //Finalize consumption analytics
    printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

    updateScheduling(estimatedFinishTime);

    fillFile(cl);
  }

  @Override
  protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
    CloudletScheduler scheduler = vm.getCloudletScheduler();
    double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
    double estimatedFinishTime;

    // Prepare consumption analytics
    controlValueSlo = 0;

    estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

    estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

    if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
      if (estimatedFinishTime > getResponseTimeSLO()) {
        incrementNumberOfSLABreach();
      }
      //Generate next update finish Time for each VM running on the current host
      send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
    }

    estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

    getCloudletExecutionCost(cl.getCloudletLength());
    printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

    updateScheduling(estimatedFinishTime);

    fillFile(cl);
  }

  //
  // Methods used for internal events (i.e., cloudlet submission)
  //

  /**
   * Strategy for both submission.
   *
   * @param cl                  the Cloudlet submitted
   * @param vm                  the Vm to which it is submitted
   * @param estimatedFinishTime the previsionnal finish time of the Cloudlet
   * @return      the additional delay corresponding to the replication transfer time
   */
  private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime){
    double result = 0;

    ArrayList<String> replicasFn = new ArrayList<>();
    controlValueSlo = 0;

    if (estimatedFinishTime > this.getResponseTimeSLO()) {
      // addSample returns the chart's signal: positive asks for more replicas, negative for a
      // deletion, zero for no action.
      controlValueSlo += SloCC.addSample(1.0);
      addSloViolation(cl, vm);
    } else {
      controlValueSlo += SloCC.addSample(0.0);
    }

    // On a positive signal, violation counts are grouped per file and per VM, the files covering
    // 80% of violations are picked, and replicas are planned for each.
    if (controlValueSlo > 0){

      List<String> fileLinkedToViolations = new ArrayList<>();
      List<Integer> vmLinkedToViolations = new ArrayList<>();
      List<Integer> nbViolationsFileVm = new ArrayList<>();
      ArrayList<Integer> listNumberViolationFile = new ArrayList<>();
      ArrayList<String> involvedFiles = new ArrayList<>();
      HashMap<String,Integer> nbViolationFiles = new HashMap<>();

      if (!fileThatViolateSlo.isEmpty()){
        for (String file : fileAndVmThatViolateSlo.keySet()) {
          nbViolationFiles.put(file, 0);
          HashMap<Integer,Integer> vmViolations = fileAndVmThatViolateSlo.get(file);
          for (int vmId : vmViolations.keySet()){
            fileLinkedToViolations.add(file);
            vmLinkedToViolations.add(vmId);
            nbViolationsFileVm.add(vmViolations.get(vmId));
            nbViolationFiles.replace(file, nbViolationFiles.get(file) + vmViolations.get(vmId));
          }
          listNumberViolationFile.add(nbViolationFiles.get(file));
          involvedFiles.add(file);
        }

        replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.8);
        for (String pbFile : replicasFn) {
          getFileReplica(pbFile, nbViolationFiles);
        }
      } else{
        System.out.println("Problematic List empty ?");
      }

      // Sample violation data is reset only after a positive signal, so it accumulates across
      // samples until replication is triggered.
      fileThatViolateSlo.clear();
      vmThatViolateSlo.clear();
      fileAndVmThatViolateSlo.clear();
      nbViolationsInSample = 0;
    }

    // A negative signal removes at most one replica, the one with the highest deletion score.
    if (controlValueSlo < 0){
      deleteFile();
    }

    // Planned replicas for the requesting cloudlet's DC are made now, only for files this cloudlet
    // needs; others stay queued.
    if (futureReplication.containsKey(getHierId(vm))){
      HashMap<String, ArrayList<Vm>> goodDC = this.futureReplication.get(getHierId(vm));

      for (String neededFile : cl.getRequiredFiles()) {
        if (goodDC.containsKey(neededFile)) {
          Vm source = getVmThatStoreFile(neededFile);
          while (!goodDC.get(neededFile).isEmpty()) {
            HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
            File realFile = storS.getFile(neededFile).makeReplica();
            Vm targetVm = goodDC.get(neededFile).get(0);

            // A target VM that is not active is switched on before it receives the replica.
            if (!activeVmList.contains(targetVm)) {
              activateVm(targetVm);
            }

            HarddriveStorageNew stor;
            stor = (HarddriveStorageNew) targetVm.getStorage();
            stor.addFile(realFile);
            vmStoringFile.get(realFile.getName()).add(targetVm);
            // The new placement is recorded in newIndividual; staticIndividual keeps the initial
            // placement.
            newIndividual[targetVm.getId()][getIdFile(realFile)] = 1;
            incrementReplicationEventCounter();

            // A copy onto the requesting VM costs only local energy; a copy onto another VM adds
            // its predicted transfer time to the returned delay.
            if (targetVm.getId() == vm.getId()) {
              energyConsumedReplicationOnRequestor(vm, realFile.getSize());
            } else{
              double tempTime = predictTransferTime(vm, targetVm, realFile);
              energyConsumedReplicationAnotherVM(
                  vm,
                  targetVm,
                  realFile.getSize(),
                  tempTime
              );
              result += tempTime;
            }

            goodDC.get(neededFile).remove(targetVm);
          }

          if (goodDC.get(neededFile).isEmpty()){
            this.futureReplication.get(getHierId(vm)).remove(neededFile);
          }

          // The DC entry is dropped once no planned files remain, so containsKey above stays a
          // check for pending work.
          if (this.futureReplication.get(getHierId(vm)).isEmpty()){
            this.futureReplication.remove(getHierId(vm));
          }
        }
      }
    }

    return result;
  }

  private void addSloViolation(Cloudlet cl, Vm vm) {
    //Add info on nb violations in current sample per file
    for (String file : cl.getRequiredFiles()) {
      fileThatViolateSlo.add(file);
      // One violation is counted per required file, so a cloudlet needing three files adds three.
      nbViolationsInSample ++;
      vmThatViolateSlo.add(vm);

      if (!fileAndVmThatViolateSlo.containsKey(file)){
        fileAndVmThatViolateSlo.put(file,new HashMap<Integer,Integer>());
      }

      if (!fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())) {
        fileAndVmThatViolateSlo.get(file).put(vm.getId(),0);
      }

      fileAndVmThatViolateSlo.get(file).replace(
          vm.getId(),
          fileAndVmThatViolateSlo.get(file).get(vm.getId())+1
      );

    }

  }

  //
  // Methods used to proactively replicate files before their needs
  //

  private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile) {
    HashMap<Integer, Integer> violationsVm = fileAndVmThatViolateSlo.get(pbFile);
    List<HashMap<Integer, Integer>> result = new ArrayList<>();
    HashMap<Integer, Integer> violationsReg = new HashMap<>();
    HashMap<Integer, Integer> violationsDC = new HashMap<>();

    List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();

    for (Vm currentVm : vmThatViolateSlo){
      // Each VM id is counted once, since vmThatViolateSlo holds one entry per violation and the
      // per-VM count already totals them.
      if (violationsVm.containsKey(currentVm.getId()) && !alreadyTakenIntoAccountVm.contains(currentVm.getId())){
        alreadyTakenIntoAccountVm.add(currentVm.getId());
        int regId = currentVm.getRegion();
        int dcId = getHierId(currentVm);
        if (!violationsReg.containsKey(regId)) {
          violationsReg.put(regId, 0);
        }
        if (!violationsDC.containsKey(dcId)) {
          violationsDC.put(dcId, 0);
        }

        violationsReg.replace(regId, violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
        violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
      }
    }
    // Index 0 holds the counts per DC and index 1 the counts per region; getFileReplica reads them
    // in that order.
    result.add(violationsDC);
    result.add(violationsReg);
    return result;
  }

  private ArrayList<String> getProblematicFile(
          ArrayList<String> involvedFiles,
          ArrayList<Integer> listNumberViolationFile,
          double targetPercentage) {


    ArrayList<String> replicasFn = new ArrayList<>();
    double solutionPercentage = 0;
    do {
      int maxNbViolation=-1;
      int maxIndex = -1;
      String maxFile= involvedFiles.get(0);

      for (int currentId = 0; currentId<listNumberViolationFile.size(); currentId++) {
        if (listNumberViolationFile.get(currentId)>maxNbViolation){
          maxNbViolation = listNumberViolationFile.get(currentId);
          maxIndex = currentId;
          maxFile = involvedFiles.get(currentId);
        }
      }
      // Share of all sample violations covered by this file, e.g. 30 of 100 adds 0.3; files are
      // taken worst first until the covered share reaches targetPercentage.
      solutionPercentage += maxNbViolation/(double)nbViolationsInSample;
      replicasFn.add(maxFile);
      // Both lists are removed at the same index so file names and counts stay aligned.
      listNumberViolationFile.remove(maxIndex);
      involvedFiles.remove(maxIndex);
    } while (solutionPercentage < targetPercentage);
    return replicasFn;
  }

  private HashMap<Integer,List<Integer>> getProblematicReg(
          HashMap<Integer,Integer> violationsReg,
          HashMap<Integer,Integer> violationsDC,
          int nbViolationsFile,
          double targetPercentage) {
    double solutionPercentage = 0;
    int nbViolationsReg = 0;
    List<Integer> replicaReg = new ArrayList<>();
    List<Integer> replicaDcInReg = new ArrayList<>();
    HashMap<Integer,List<Integer>> nbViolationsDc = new HashMap<>();

    do {
      int maxNbViolation=-1;
      List<Integer> regId = new ArrayList<>(violationsReg.keySet());
      int maxRegID = regId.get(0);

      for (int currentId = 0; currentId<regId.size(); currentId++) {
        if (violationsReg.get(regId.get(currentId))>maxNbViolation){
          maxNbViolation = violationsReg.get(regId.get(currentId));
          maxRegID = regId.get(currentId);
        }
      }

      // Adds the share of the file's violations covered by this region, e.g. 6 of 10 adds 0.6; the
      // loop keeps taking the next worst region until the shares reach the target.
      solutionPercentage += maxNbViolation/(double)nbViolationsFile;

      List<Integer> dcId = new ArrayList<>(violationsDC.keySet());
      for (int currentId: dcId) {
        // Keeps the DCs whose hierarchical id falls in the chosen region; 307 / 100 = 3 selects
        // every DC of region 3.
        if (Math.floorDiv(currentId,100)==maxRegID){
          replicaDcInReg.add(currentId);
        }
      }

      // The summed violations of the chosen regions become the denominator used by
      // getProblematicDC, so DC shares are measured against the chosen regions only.
      nbViolationsReg += maxNbViolation;
      replicaReg.add(maxRegID);

      // Removing the chosen region lets the next pass pick the next worst one.
      violationsReg.remove(maxRegID);
    } while (solutionPercentage < targetPercentage);

    // The result map holds a single entry, keyed by the summed region violations, whose value is
    // the DCs in those regions; getFileReplica reads back the only key.
    nbViolationsDc.put(nbViolationsReg,replicaDcInReg);

    return nbViolationsDc;
  }

  private ArrayList<Integer> getProblematicDC(
          HashMap<Integer,Integer> violationsDC,
          List<Integer> replicaDcInReg,
          int nbViolationsReg,
          double targetPercentage) {

    double solutionPercentage = 0;
    ArrayList<Integer> replicasDc = new ArrayList<>();

    do {
      int maxNbViolation=-1;
      int maxDcID = replicaDcInReg.get(0);

      for (int currentId = 0; currentId<replicaDcInReg.size(); currentId++) {
        if (violationsDC.get(replicaDcInReg.get(currentId))>maxNbViolation){
          maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
          maxDcID = replicaDcInReg.get(currentId);
        }
      }

      // Share of the chosen regions' violations covered by this DC; DCs are taken worst first
      // until the share reaches the target.
      solutionPercentage += maxNbViolation/(double)nbViolationsReg;

      replicasDc.add(maxDcID);


      // The DC is dropped from both the counts and the candidate list so it is not picked twice.
      violationsDC.remove(maxDcID);
      replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
    } while (solutionPercentage < targetPercentage);
    return replicasDc;
  }

  private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
    TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();

    for (Vm tempVm : storingVmList) {
      Vm targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm));

      // Transfer estimate divided by file size gives a per-unit cost, so VMs can be compared
      // whatever the file size; lower keys sort first in the TreeMap.
      double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile)/currentFile.getSize();

      if (!bwSorting.containsKey(tempBwScore)) {
        bwSorting.put(tempBwScore, new ArrayList<>());
      }
      // Each entry records the VM returned by getVmIdInReg as the source and the storing candidate
      // as the destination; the destination is matched later against candidates.
      int[] srcDest = {targetToMin.getId(), tempVm.getId()};
      bwSorting.get(tempBwScore).add(srcDest);
    }
    return bwSorting;
  }

  private void getFileReplica(String pbFile, HashMap<String,Integer> nbViolationFiles) {

    List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(pbFile);
    ArrayList<Integer> replicasDC = new ArrayList<>();

    HashMap<Integer, Integer> violationsDC = resultSLO.get(0);
    HashMap<Integer, Integer> violationsReg = resultSLO.get(1);
    HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg,
            violationsDC,
            nbViolationFiles.get(pbFile),
            0.80);

    List<Integer> keyTemp = new ArrayList<>(tempResult.keySet());

    int nbViolationsReg = keyTemp.get(0);
    List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);

    replicasDC = getProblematicDC(violationsDC,
            replicaDcInReg,
            nbViolationsReg,
            0.8);

    // Vm choose from DC
    List<Vm> allVmStorageCandidate = getVmList();
    List<Vm> sourceStorage =  new ArrayList<>();
    HashMap<Integer,List<Vm>> storageDcVm = new HashMap<>();
    HashMap<Integer,List<Vm>> nonStorageDcVm = new HashMap<>();
    // Splits the VMs into those already holding the file, which act as sources, and, for each
    // chosen DC, candidates that already store something versus empty ones.
    for (Vm checkVm : allVmStorageCandidate) {
      // 1st main condition : Has the file
      if (checkVm.contains(pbFile)) {
        sourceStorage.add(checkVm);
      } else if(replicasDC.contains(this.getHierId(checkVm))){
        if (!storageDcVm.containsKey(this.getHierId(checkVm))){
          storageDcVm.put(this.getHierId(checkVm), new ArrayList<>());
          nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<>());
        }
        // A VM whose free space equals its capacity stores nothing and goes to the empty list.
        if (checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()){
          storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
        }else{
          nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
        }
      }
    }
    // The first VM holding the file supplies the replica whose size and name are checked on every
    // candidate.
    HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
    File tempReplicas = stor.getFile(pbFile,false);
    for (int currentHierhId : storageDcVm.keySet()) {
      List<Vm> storageVm = storageDcVm.get(currentHierhId);
      List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);

      List<Vm> tempStoringVmList = new ArrayList<>();

      for (Vm tempVm : storageVm) {
        // Only VMs with room for the file that do not already hold it can receive the replica.
        if (tempVm.getStorage().getAvailableSpace()>=tempReplicas.getSize()){
          if (!tempVm.contains(tempReplicas)){
            tempStoringVmList.add(tempVm);
          }
        }
      }

      if (tempStoringVmList.isEmpty()) {
        System.out.println("fuck");
      }

      TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);
      Vm finalVm = getVmList().get(0);

      boolean found = false;

      if (!bwSorting.isEmpty()) {
        // When even the cheapest transfer per unit is above 0.005, an empty VM is preferred,
        // picking an active one if any, else the first empty one.
        if (bwSorting.firstKey() > 0.005) {
          // With no empty VM available, the candidate with the cheapest transfer is used anyway.
          if (!nonStorageVm.isEmpty()) {
            finalVm = nonStorageVm.get(0);
            for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
              if (activeVmList.contains(nonStorageVm.get(indexVM))) {
                finalVm = nonStorageVm.get(indexVM);
                found = true;
              }
            }
            found = true;
          } else {
            System.out.println("All Bottleneck and no empty");
            found = false;
            List<Vm> candidateVms = tempStoringVmList;
            finalVm = candidateVms.get(0);
            int idVm = 0;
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
          found = false;
          List<Vm> candidateVms = tempStoringVmList;
          finalVm = candidateVms.get(0);
          int idVm = 0;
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
      // A chosen VM is only queued in futureReplication; the copy is made when a later cloudlet
      // from that DC asks for the file in processingStrategy.
      if (found) {
        if (!futureReplication.containsKey(this.getHierId(finalVm))) {
          futureReplication.put(this.getHierId(finalVm), new HashMap<>());
        }
        if (!futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile)) {
          futureReplication.get(this.getHierId(finalVm)).put(pbFile, new ArrayList<>());
        }
        if (!futureReplication.get(this.getHierId(finalVm)).get(pbFile).contains(finalVm)) {
          futureReplication.get(this.getHierId(finalVm)).get(pbFile).add(finalVm);
        }
      } else {
        System.out.println("lol");
      }
    }

    // Replica are selected

  }

  /**
   Proactive delete function :
   Feature : get delCand
   1. for each active vm :
   get each non-initial file deletion potential score
   (weighted normalized energy and expenditure scores)
   2. select the "most" deletion-prone file and delete it
    */

  protected void deleteFile() {
    // list of all replicated file energy score
    List<Double> energyScore = new ArrayList<>();
    List<Double> expenditureScore = new ArrayList<>();

    // scores of each file, per VM
    HashMap<Integer, HashMap<String, Double[]>> Score = new HashMap<>();

    //parameters for the normalized computation
    double[] meanScore = new double[2];
    double[] varScore = new double[2];

    double maxDelScore = -1;
    String maxDelScoreFile = null;
    int maxDelScoreId = 0;
    Vm maxDelScoreVm = null;


    for (Vm tmpActVm : this.activeVmList) {
      for (String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
        HarddriveStorageNew stor;
        stor = (HarddriveStorageNew) tmpActVm.getStorage();
        File currentFile = stor.getFile(tmpFileName,false);
        // Only replicas absent from the initial placement can be deleted; initial files are never
        // scored.
        if (staticIndividual[tmpActVm.getId()][getIdFile(currentFile)]==0) {
          // raw scores, normalized later as distance to the mean divided by √var
          double nrjScore = currentFile.getSize()/stor.getCurrentSize()
              *energyChar.getVmStaticPower(tmpActVm.getId())
              *(CloudSim.clock() - currentFile.getLastUpdateTime());
          double expScore = priceChar.getPerGBStorageCost(tmpActVm.getId())
              *(currentFile.getSize()/1024.0)
              *(CloudSim.clock() - currentFile.getLastUpdateTime());
          meanScore[0] += nrjScore;
          meanScore[1] += expScore;
          energyScore.add(nrjScore);
          expenditureScore.add(expScore);
          if (!Score.containsKey(tmpActVm.getId())){
            Score.put(tmpActVm.getId(),new HashMap<>());
          }
          if (!Score.get(tmpActVm.getId()).keySet().contains(currentFile.getName())){
            Score.get(tmpActVm.getId()).put(currentFile.getName(),new Double[2]);
          }
          Score.get(tmpActVm.getId()).get(currentFile.getName())[0] = nrjScore;
          Score.get(tmpActVm.getId()).get(currentFile.getName())[1] = expScore;
        }
      }
    }

    // Scores are standardised as (score - mean) / standard deviation; if no replica exists or all
    // scores are equal, the division gives NaN, no score passes the comparison and nothing is
    // deleted.
    meanScore[0] /= energyScore.size();
    meanScore[1] /= expenditureScore.size();
    for (int idVal = 0; idVal < energyScore.size(); idVal++) {
      varScore[0] += Math.pow(meanScore[0]-energyScore.get(idVal),2);
      varScore[1] += Math.pow(meanScore[1]-expenditureScore.get(idVal),2);
    }
    varScore[0] /= energyScore.size();
    varScore[1] /= expenditureScore.size();

    for (int idVm : Score.keySet()){
      for (String fileName: Score.get(idVm).keySet()){
        // weighted sum of energy (propWDEC) and expenditure (1 - propWDEC) normalized scores
        double curScore = (Score.get(idVm).get(fileName)[0]-meanScore[0])/Math.sqrt(varScore[0])*propWDEC
            + (Score.get(idVm).get(fileName)[1]-meanScore[1])/Math.sqrt(varScore[1])*(1-propWDEC);
        if (curScore > maxDelScore){
          maxDelScore = curScore;
          maxDelScoreId = idVm;
          maxDelScoreFile = fileName;
        }
      }
    }

    for (Vm curVm : activeVmList){
      if(curVm.getId() == maxDelScoreId){
        maxDelScoreVm = curVm;
        break;
      }
    }

    // maxDelScore stays -1 when no score beat it, which skips the deletion.
    if (maxDelScore != -1){
      HarddriveStorageNew stor;
      stor = (HarddriveStorageNew) maxDelScoreVm.getStorage();
      newIndividual[maxDelScoreVm.getId()][getIdFile(stor.getFile(maxDelScoreFile,false))] = 0;
      maxDelScoreVm.deleteFileFromStorage(maxDelScoreFile);
      vmStoringFile.get(maxDelScoreFile).remove(maxDelScoreVm);
      incrementReplicationEventCounter(-1);
    }
  }

  //
  // Methods used to control and generate results on SLO violations
  //

  private void initFile() {
    resultCloudletList = new ArrayList<>();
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
      // Creating the CSV here truncates any earlier run's file and writes the header; later writes
      // open it in append mode.
      fileCC = new FileWriter(pathFileCC + getName() + ".csv");
      fileCC.append("Time,ID,File,controlSlo\n");
      // append the String to the file
      fileCC.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void fillFile(Cloudlet cl) {
    resultCloudletList.add(cl);
    resultCCList.add(controlValueSlo);
  }

  protected void printAllResults() {
    System.out.println("Printing Control Chart...");
    String finalResult = "";
    int idRes = 0;
    for (int i = 0; i < resultCloudletList.size(); i++) {
      CloudletForFile cl = (CloudletForFile) this.resultCloudletList.get(i);

      finalResult += cl.getSendTime() + "," + cl.getCloudletId() + ","
          + cl.getRequiredFiles() + "," + this.resultCCList.get(i) + "\n";

      idRes++;
      // Rows are flushed in blocks of 5000 so the built string stays bounded in memory.
      if (idRes >= 5000) {
        try {
          fileCC = new FileWriter(this.pathFileCC + getName() + ".csv", true);
          fileCC.append(finalResult);
          // append the String to the file
          fileCC.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        finalResult = "";
        idRes = 0;
        Runtime.getRuntime().gc();
        System.out.println("Used Memory: " + (Runtime.getRuntime().totalMemory() - Runtime
            .getRuntime()
            .freeMemory()) / (1024 * 1024) + "\t Total :" + Runtime.getRuntime()
            .totalMemory() / (1024 * 1024));
      }
    }

    try {
      fileCC = new FileWriter(pathFileCC + getName() + ".csv", true);
      fileCC.append(finalResult);
      // append the String to the file
      fileCC.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  //
  // Help function
  //

  /**
   * Allows to get the first Vm that have the file in parameter.
   *
   * @param fileName the name of the file searched
   * @return the wanted Vm, if existing, NULL otherwise
   */
  protected Vm getVmThatStoreFile(String fileName) {
    // Returns the first VM in list order that holds the file.
    for (int i = 0; i < this.getVmList().size(); i++) {
      Vm tempVm = this.getVmList().get(i);
      if (tempVm.getStorage().contains(fileName)) {
        return tempVm;
      }
    }
    return null;
  }

  //
  // Set, get and print functions
  //

  public void updateSloChart(double target, int size) {
    this.SloCC.updateControlChart(target, size);
  }

  public double getSloChartTarget() {
    return this.SloCC.getTarget();
  }

  public int getSloChartSampleSize() {
    return this.SloCC.getSampleSize();
  }


  // Used for -WD , hierarchical Id

  @Override
  public int getHierId(Vm currentVm) {
    // Hierarchical id packs region and sub-region into one int, e.g. region 3, sub-region 7 gives
    // 307. getProblematicReg relies on this by recovering the region with floorDiv(id, 100), so a
    // sub-region must stay below 100 or ids of two regions collide.
    return currentVm.getRegion() * 100 + currentVm.getSubRegion();
  }

  public void setSloChartSampleSize(int sampleSize) {
    this.SloCC.setSampleSize(sampleSize);
  }

  public double getPropWDEC() {
    return propWDEC;
  }

  public void setPropWDEC(double propWDEC) {
    this.propWDEC = propWDEC;
  }
}
