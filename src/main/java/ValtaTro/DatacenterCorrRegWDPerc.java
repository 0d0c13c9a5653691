/*
 * Adds a per-region, chart-driven dynamic replication strategy to a simulated datacenter entity.
 * At startup, dataReplicationHS records which VMs hold which files and creates one chart and one
 * set of violation counters for each region. Each submitted cloudlet then feeds its region's chart
 * a sample: 1 if its finish time exceeds the response-time SLO, 0 otherwise. A positive chart
 * result selects the files and datacenters behind most recorded violations and queues replicas in
 * futureReplication; a negative one deletes a share of the replicas created. Queued copies are
 * only made when a later cloudlet in the target's datacenter requires that file, and per-cloudlet
 * chart results are buffered and written to a CSV at shutdown.
 */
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

public class DatacenterCorrRegWDPerc extends DatacenterSLOSpea2FFNoBN {

	/** Activated rule for the control chart simulation */
	private int[] activatedRule = new int[] { 1, 2, 4, 5 };
	/** Sample size of the chart */
	int sampleSize;
	/** Target size of the chart */
	int targetSize;
	/** Target in percentage of the chart */
	double target;
	/** Control chart managing the SLO violation */
	HashMap<Integer, PChart> SloCC;
	/** Current state of the SloCC */
	protected int controlValueSlo;
	/** Proportion of the created replicas to erase */
	double prop;
	/** Replica that will be created after vm rented are available */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	/** Distribution of dc id per region */
	protected HashMap<Integer, List<Integer>> regListIdDc;
	/** Number of violations per Region stored */
	protected HashMap<Integer, Integer> nbViolationsInSample;
	/** File that violates slo */
	protected HashMap<Integer, List<String>> fileThatViolateSlo;
	/** Vm that violate slo */
	protected HashMap<Integer, List<Vm>> vmThatViolateSlo;
	/** Starting individual */
	static int[][] staticIndividual;
	/** Current individual */
	protected int[][] newIndividual;
	/** Dataset : Region - File - Vm - Violations */
	protected HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> fileAndVmThatViolateSlo;
	/** nbReplica created since last scale down */
	protected HashMap<Integer, Integer> replicaCreated;

	/** Folder path for the results */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/CorrRegWDPerc/";
	/** FileWriter to create the results */
	private FileWriter fileCC;
	/** Result cloudlet list */
	protected List<Cloudlet> resultCloudletList;
	/** Result ControlChart state list */
	protected List<Integer> resultCCList;

	/** Overriding Constructor to build the Dc with the simulation parameters */
	public DatacenterCorrRegWDPerc(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		// Both constructors run the same initialisation after the parent constructor, so a change
		// to one must be mirrored in the other.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = this.getName();
		// Drops the last three characters of the entity name; the remaining prefix anchors the
		// path rewrite below.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Rewrites the result path into a sibling CC folder, e.g. name "DC_001" gives prefix
		// "DC_", and "res/DC_x/run/out.csv" becomes "res/DC_x/run/CC/"; if the pattern does not
		// match, replaceAll leaves wayToResult unchanged.
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		// These chart settings are only read when dataReplicationHS builds the charts, so any
		// change must happen before that call; target 0.025 is a 2.5 percent proportion.
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.SloCC = new HashMap<>();
		this.futureReplication = new HashMap<>();
		// Share of replicas created since the last deletion that deleteReplica removes, e.g. 25
		// created gives floor(2.5) = 2.
		this.prop = 0.1;
		this.fileThatViolateSlo = new HashMap<>();
		this.vmThatViolateSlo = new HashMap<>();
		this.fileAndVmThatViolateSlo = new HashMap<>();
		this.nbViolationsInSample = new HashMap<>();
		this.replicaCreated = new HashMap<>();
		this.regListIdDc = new HashMap<>();
		// Must run after pathFileCC is set, since it creates the folder and CSV header at that
		// path.
		initFile();
	}

	public DatacenterCorrRegWDPerc(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.SloCC = new HashMap<>();
		this.futureReplication = new HashMap<>();
		this.prop = 0.1;
		this.fileThatViolateSlo = new HashMap<>();
		this.vmThatViolateSlo = new HashMap<>();
		this.fileAndVmThatViolateSlo = new HashMap<>();
		this.nbViolationsInSample = new HashMap<>();
		this.replicaCreated = new HashMap<>();
		this.regListIdDc = new HashMap<>();
		initFile();
	}

	@Override
	public void shutdownEntity() {
		// Flushes the buffered chart rows to the CSV before the parent shutdown runs.
		printAllResults();
		super.shutdownEntity();
	}

	/** Function overrided to generate the starting individual of the simulation */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// The parent places the initial files first; the two placement matrices below are then
		// read from the VM storages.
		super.dataReplicationHS(vmlist, filelist);
		int IdReg;
		List<Integer> listIdReg = new ArrayList<>();
		// Both matrices are indexed [VM id][position in filelist], so VM ids must lie in
		// 0..vmlist.size()-1; staticIndividual is static, so each call replaces it for every
		// instance of this class.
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
			// Regions are collected in first-seen order, and regListIdDc gets each hierarchy id
			// from getHierId at most once per region.
			if (!listIdReg.contains(currentVm.getRegion())) {
				listIdReg.add(currentVm.getRegion());
				this.regListIdDc.put(currentVm.getRegion(), new ArrayList<>());
			}

			if (!this.regListIdDc.get(currentVm.getRegion()).contains(this.getHierId(currentVm))) {
				this.regListIdDc.get(currentVm.getRegion()).add(this.getHierId(currentVm));
			}
		}
		// Each region gets its own chart and zeroed counters; processingStrategy looks these up by
		// vm.getRegion(), so only regions seen in vmlist have entries.
		for (int i = 0; i < listIdReg.size(); i++) {
			IdReg = listIdReg.get(i);
			SloCC.put(IdReg, new PChart(this.sampleSize, this.activatedRule, this.target, this.targetSize));
			fileThatViolateSlo.put(IdReg, new ArrayList<>());
			vmThatViolateSlo.put(IdReg, new ArrayList<>());
			fileAndVmThatViolateSlo.put(IdReg, new HashMap<>());
			nbViolationsInSample.put(IdReg, 0);
			replicaCreated.put(IdReg, 0);
		}
	}

	/** Overriding method to record result and execute dynamic strategy */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// The per-file transfer entries are summed into one delay that is passed to cloudletSubmit
		// and printed.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		// Reset so the value buffered by fillFile comes only from this cloudlet's
		// processingStrategy.
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The estimatedFinishTime argument is overwritten by the scheduler's estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		// sla breaches
		if ((estimatedFinishTime > 0.0) && !Double.isInfinite(estimatedFinishTime)) {
			// A breach is counted only for a positive, finite estimate that exceeds the SLO.
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The strategy's transfer time is added to the finish time before it is printed and
		// scheduled.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		// The SLA breach check and the chart sample both use the finish time before the strategy's
		// replica transfer time is added; only printing and scheduling see the sum.
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		// for the control chart
		fillFile(cl);
	}

	/** Overriding method to record result and execute dynamic strategy */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// This path uses one predicted transfer time for all required files instead of per-file
		// estimates.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		// sla breaches
		if ((estimatedFinishTime > 0.0) && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Adds the transfer time of any queued replicas made for this cloudlet, as in
		// processingWithEstimation.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		// for the control chart
		fillFile(cl);
	}

	/** Dynamic replication strategy function */
	@SuppressWarnings("unchecked")
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		// Accumulates the transfer time of replicas made to other VMs, which the callers add to
		// the cloudlet's finish time.
		double result = 0;
		controlValueSlo = 0;

		// Create a list to know the violations
		if (estimatedFinishTime > this.getResponseTimeSLO()) {
			// The chart's return value decides the action: above zero queues new replicas, below
			// zero deletes some, and zero does neither; file and VM details are recorded only for
			// breaches.
			controlValueSlo += this.SloCC.get(vm.getRegion()).addSample(1);
			this.addSloViolation(cl, vm);
		} else {
			controlValueSlo += this.SloCC.get(vm.getRegion()).addSample(0);
		}

		// Consider the control chart results
		if (controlValueSlo > 0) {
			// listNumberViolationFile and involvedFiles are filled in step, so index i in both
			// refers to the same file.
			List<String> fileLinkedToViolations = new ArrayList<>();
			List<Integer> vmLinkedToViolations = new ArrayList<>();
			List<Integer> nbViolationsFileVm = new ArrayList<>();
			ArrayList<Integer> listNumberViolationFile = new ArrayList<>();
			ArrayList<String> involvedFiles = new ArrayList<>();
			HashMap<String, Integer> nbViolationFiles = new HashMap<>();
			HashMap<Integer, Integer> vmViolations;
			ArrayList<String> replicasFn = new ArrayList<>();
			ArrayList<File> replicasFile = new ArrayList<>();

			// Check file/vms that are the cause of the violations
			if (!this.fileThatViolateSlo.get(vm.getRegion()).isEmpty()) {
				// Check all the files that violate the slo
				HashMap<String, HashMap<Integer, Integer>> tempFileAndVmThatViolateSlo = this.fileAndVmThatViolateSlo
						.get(vm.getRegion());
				// Sums each file's per-VM counts, e.g. file f breached twice on VM 3 and once on
				// VM 7 gives nbViolationFiles f = 3.
				for (String file : tempFileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					vmViolations = tempFileAndVmThatViolateSlo.get(file);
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
				// Create replica for the most problematic file
				replicasFn = this.getProblematicFile(involvedFiles, listNumberViolationFile, 0.8, vm.getRegion());
				// Resolves each chosen name to the File object of the first active VM storing it;
				// a name held by no active VM yields no replica.
				for (String filename : replicasFn) {
					for (Vm tempStor : activeVmList) {
						if (tempStor.contains(filename)) {
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}
				// Only queues replicas in futureReplication; the copies are made later when a
				// cloudlet needing the file runs in the target's datacenter.
				for (File pbFile : replicasFile) {
					this.getFileReplica(pbFile, nbViolationFiles, vm.getRegion());
				}
			} else {
				System.out.println("Problematic List empty ?");
			}

			// Clear to start another count
			this.fileThatViolateSlo.get(vm.getRegion()).clear();
			// Clearing every per-region record after a positive signal makes the next selection
			// use only violations recorded since then.
			this.vmThatViolateSlo.get(vm.getRegion()).clear();
			this.fileAndVmThatViolateSlo.get(vm.getRegion()).clear();
			this.nbViolationsInSample.replace(vm.getRegion(), 0);
		}

		if (controlValueSlo < 0) {
			// A negative chart result triggers deletion of a share of the replicas created in this
			// VM's region.
			deleteReplica(vm);
		}
		// Implement Replica if possible
		if (futureReplication.containsKey(this.getHierId(vm))) {
			Vm source;
			File realFile;
			Vm targetVm;
			// Maps each file name to the VMs queued to receive it in this VM's datacenter; only
			// files this cloudlet requires are processed, and the rest stay queued.
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(this.getHierId(vm));
			for (String neededFile : cl.getRequiredFiles()) {
				if (goodDC.containsKey(neededFile)) {
					// The copy source is the first VM in getVmList whose storage holds the file,
					// whether or not it is active.
					source = this.getVmThatStoreFile(neededFile);
					// Drains every queued target for the file, activating an inactive target
					// before storing the copy on it.
					while (!goodDC.get(neededFile).isEmpty()) {
						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						realFile = storS.getFile(neededFile).makeReplica();
						targetVm = goodDC.get(neededFile).get(0);
						if (!activeVmList.contains(targetVm)) {
							this.activateVm(targetVm);
						}
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						// The file-to-VM index and newIndividual are updated with the storage so
						// later lookups and deletions see the new copy.
						vmStoringFile.get(realFile.getName()).add(targetVm);
						newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
						incrementReplicationEventCounter();
						// The counter that deleteReplica works from is charged to the requesting
						// VM's region.
						replicaCreated.replace(vm.getRegion(),
								replicaCreated.get(vm.getRegion()) + 1);
						// A copy onto the requesting VM itself costs local energy and adds no
						// time; any other target adds its predicted transfer time to the result.
						if (targetVm.getId() == vm.getId()) {
							energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						} else {
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// After the drain the list is empty, so the file's entry is removed, and the
					// datacenter key is dropped once it has no files left.
					if (goodDC.get(neededFile).isEmpty()) {
						futureReplication.get(this.getHierId(vm)).remove(neededFile);
					}
					if (futureReplication.get(this.getHierId(vm)).isEmpty()) {
						futureReplication.remove(this.getHierId(vm));
					}
				}
			}
		}
		return result;
	}

	/** Add slo Violation to determine the cause of the penalties */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		// Adds one entry per required file, so a breaching cloudlet needing 3 files adds 3 to
		// nbViolationsInSample and the VM 3 times to vmThatViolateSlo.
		int IdReg = vm.getRegion();
		for (String file : cl.getRequiredFiles()) {
			fileThatViolateSlo.get(IdReg).add(file);
			nbViolationsInSample.replace(IdReg, nbViolationsInSample.get(IdReg) + 1);
			vmThatViolateSlo.get(IdReg).add(vm);
			if (!fileAndVmThatViolateSlo.get(IdReg).containsKey(file))
				fileAndVmThatViolateSlo.get(IdReg).put(file, new HashMap<>());
			// Creates the nested entries on first sight, then increments the file-VM count, e.g. a
			// second breach for file f on VM 3 sets the count to 2.
			if (!fileAndVmThatViolateSlo.get(IdReg).get(file).containsKey(vm.getId()))
				fileAndVmThatViolateSlo.get(IdReg).get(file).put(vm.getId(), 0);
			fileAndVmThatViolateSlo.get(IdReg).get(file).replace(vm.getId(),
					fileAndVmThatViolateSlo.get(IdReg).get(file).get(vm.getId()) + 1);
		}
	}

	/** Get the number ViolatedSlo by Dc depending on Storage */
	private HashMap<Integer, Integer> getCountSloFile(String pbFile, int IdReg) {
		// Expects pbFile to have an entry for the region; the callers pass only files taken from
		// that map.
		HashMap<Integer, Integer> violationsVm = this.fileAndVmThatViolateSlo.get(IdReg).get(pbFile);
		HashMap<Integer, Integer> violationsDC = new HashMap<>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();
		int dcId;

		// vmThatViolateSlo holds repeats, so each VM id is counted once through
		// alreadyTakenIntoAccountVm, e.g. VM 3 with 2 and VM 4 with 1, both in hierarchy 1, give
		// {1=3}.
		for (Vm currentVm : vmThatViolateSlo.get(IdReg)) {
			if (violationsVm.containsKey(currentVm.getId())
					&& !alreadyTakenIntoAccountVm.contains(currentVm.getId())) {
				alreadyTakenIntoAccountVm.add(currentVm.getId());
				dcId = this.getHierId(currentVm);
				if (!violationsDC.containsKey(dcId))
					violationsDC.put(dcId, 0);
				violationsDC.replace(dcId,
						violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
			}
		}
		return violationsDC;
	}

	/**
	 * Get the files that cause the most violations until they cover a certain
	 * percentage of the violations
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,
			ArrayList<Integer> listNumberViolationFile, double targetPercentage, int IdReg) {
		// Greedy selection: it repeatedly takes the file with the highest count, taking the
		// earlier index on ties, until the summed shares reach targetPercentage, e.g. counts
		// [6,3,1] of 10 take 0.6 and then 0.9, so two files are returned; both argument lists are
		// shortened in place.
		double solutionPercentage = 0;
		ArrayList<String> replicasFn = new ArrayList<>();
		int maxNbViolation, currentId, maxIndex;
		String maxFile;
		do {
			maxNbViolation = -1;
			maxIndex = -1;
			// The do-while runs at least once, so involvedFiles must not be empty; the caller only
			// gets here when violations were recorded.
			maxFile = involvedFiles.get(0);
			for (currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {
				if (listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			// Each file's count and nbViolationsInSample grow together in addSloViolation, so
			// taking every file brings the share to 1.
			solutionPercentage += (double) maxNbViolation / nbViolationsInSample.get(IdReg);
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		} while (solutionPercentage < targetPercentage);
		return replicasFn;
	}

	/**
	 * Get the number ViolatedSlo per DataCenter on a certain percentage of the
	 * defective one
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC,
			List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage) {
		// Applies the same greedy rule to datacenters, where nbViolationsReg is the file's total
		// count; the per-datacenter counts from getCountSloFile sum to that total, e.g. {1=5, 2=2,
		// 3=1} of 8 with target 0.8 takes 1 and then 2. Both violationsDC and replicaDcInReg are
		// changed in place.
		double solutionPercentage = 0;
		ArrayList<Integer> replicasDc = new ArrayList<>();
		int maxNbViolation, maxDcID, currentId;
		do {
			maxNbViolation = -1;
			maxDcID = replicaDcInReg.get(0);
			for (currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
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

	/** Get the best transfer Time for a given file to be transfered */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
		// Scores each storing VM by the estimated transfer time to a VM chosen by getVmIdInReg,
		// divided by file size, so scores compare across file sizes.
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();
		double tempBwScore;
		Vm targetToMin;
		for (Vm tempVm : storingVmList) {
			targetToMin = VmList.getById(this.getVmList(), this.getVmIdInReg(tempVm));
			tempBwScore = this.estimateFileTransfer(tempVm, targetToMin, currentFile) / currentFile.getSize();
			if (!bwSorting.containsKey(tempBwScore)) {
				bwSorting.put(tempBwScore, new ArrayList<>());
			}
			// Pairs are stored as {chosen VM id, storing VM id}; pairs with equal scores share a
			// list, and the TreeMap keeps the lowest score first.
			int[] srcDest = new int[] { targetToMin.getId(), tempVm.getId() };
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}

	/** Select the target Vm of each problematic DC and schedule the replica of the given file */
	private void getFileReplica(File pbFile, HashMap<String, Integer> nbViolationFiles, int IdReg) {
		// DC selection
		HashMap<Integer, Integer> violationsDC = this.getCountSloFile(pbFile.getName(), IdReg);
		// Every datacenter where this file caused violations is a candidate before the 80 percent
		// selection.
		ArrayList<Integer> listDc = new ArrayList<>();
		for (int IdDc : violationsDC.keySet()) {
			listDc.add(IdDc);
		}
		ArrayList<Integer> replicasDC = getProblematicDC(violationsDC, listDc,
				nbViolationFiles.get(pbFile.getName()), 0.80);

		// VM selection
		List<Vm> allVmStorageCandidate = new ArrayList<>();
		for (int IdDc : replicasDC) {
			allVmStorageCandidate.addAll(this.getListOfVmInDc().get(IdDc));
		}
		List<Vm> sourceStorage = new ArrayList<>();
		HashMap<Integer, List<Vm>> storageDcVm = new HashMap<>();
		HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<>();
		// VMs already holding the file are never targets; elsewhere, VMs with files and enough
		// free space are storage candidates, and empty VMs are kept apart; VMs with files but no
		// room end up in neither list.
		for (Vm checkVm : allVmStorageCandidate) {
			if (checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			} else if (replicasDC.contains(this.getHierId(checkVm))) {
				// Both maps get the key together, so nonStorageDcVm has a list for every
				// datacenter in storageDcVm.
				if (!storageDcVm.containsKey(this.getHierId(checkVm))) {
					storageDcVm.put(this.getHierId(checkVm), new ArrayList<>());
					nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<>());
				}
				if (checkVm.getStorage().getFileNameList().size() > 0) {
					if ((checkVm.getStorage().getAvailableSpace() >= pbFile.getSize())
							&& !checkVm.contains(pbFile)) {
						storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
					}
				} else {
					nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
				}
			}
		}
		// For each DC check the previous rules
		List<Vm> storageVm, nonStorageVm;
		TreeMap<Double, List<int[]>> bwSorting;
		Vm finalVm;
		for (int currentHierId : storageDcVm.keySet()) {
			storageVm = storageDcVm.get(currentHierId);
			nonStorageVm = nonStorageDcVm.get(currentHierId);
			bwSorting = getBwScore(pbFile, storageVm);// return a TreeMap with source and targets in list
			// Placeholder only; it is queued only if found is set.
			finalVm = this.getVmList().get(0);// init
			boolean found = false;
			if (!bwSorting.isEmpty()) {
				// A best score above 0.005 means an empty VM is preferred: an active one if any,
				// else the first empty VM; if there is none, found stays false and nothing is
				// queued.
				if (bwSorting.firstKey() > 0.005) {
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
				} else {
					found = false;
					// Otherwise it picks the first storage VM in list order that appears as the
					// storing VM in a lowest-score pair; since the scores came from this same
					// list, a match exists.
					List<Vm> candidateVms = storageVm;
					finalVm = candidateVms.get(0);
					int idVm = 0, idKey = 0;
					List<int[]> listSrcDest;
					while (!found && idKey <= bwSorting.size()) {
						while (!found && idVm <= candidateVms.size()) {
							Vm tempVm = candidateVms.get(idVm);
							listSrcDest = bwSorting.get(bwSorting.firstKey());
							for (int[] srcDest : listSrcDest) {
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
				// With no storage VM that has room, it falls back to an empty VM, preferring one
				// that is already active.
				finalVm = nonStorageVm.get(0);
				for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
					if (activeVmList.contains(nonStorageVm.get(indexVM))) {
						finalVm = nonStorageVm.get(indexVM);
						found = true;
					}
				}
				found = true;
			}
			// Schedule the replica creation
			if (found) {
				// Queued under the chosen VM's hierarchy id and file name; a VM already queued for
				// the file is not added twice.
				if (!futureReplication.containsKey(this.getHierId(finalVm))) {
					futureReplication.put(this.getHierId(finalVm), new HashMap<>());
				}
				if (!futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile.getName())) {
					futureReplication.get(this.getHierId(finalVm)).put(pbFile.getName(),
							new ArrayList<>());
				}
				if (!futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).contains(finalVm)) {
					futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
				}
			} else {

				// Reached when the datacenter has neither a storage VM with room nor an empty VM,
				// so no replica is queued there.
				System.out.println("lol");
			}
		}
	}

	/** Removal algorithm */
	private void deleteReplica(Vm currentVm) {
		// Calculate number of replica to be deleted
		int numberReplicaDeleted = (int) Math
				.floor((double) replicaCreated.get(currentVm.getRegion()) * this.prop);
		// Fewer than 1/prop replicas created yields zero, e.g. 9 created with prop 0.1 gives
		// floor(0.9) = 0, so nothing is deleted.
		if (numberReplicaDeleted > 0) {
			double minVal;
			TreeMap<Double, List<String>> minLastRead = new TreeMap<>();
			HashMap<String, List<Vm>> fileOnVm = new HashMap<>();
			List<Vm> allVmInReg = new ArrayList<>();
			// Only active VMs in the requesting VM's region are searched.
			for (Vm currVm : activeVmList) {
				if (currentVm.getRegion() == currVm.getRegion()) {
					allVmInReg.add(currVm);
				}
			}

			double currentTimeRead;
			File tmpFile, currentFile;
			HarddriveStorageNew stor;

			/* Sorting */
			for (Vm tmpVm : allVmInReg) {
				// Only copies whose staticIndividual bit is 0, that is copies not placed at
				// startup, are candidates; they are grouped by getTransactionTime, smallest first.
				for (String tmpFileName : tmpVm.getStorage().getFileNameList()) {
					stor = (HarddriveStorageNew) tmpVm.getStorage();
					currentFile = stor.getFile(tmpFileName, false);
					if (staticIndividual[tmpVm.getId()][this.getIdFile(currentFile)] == 0) {
						currentTimeRead = currentFile.getTransactionTime();
						if (!minLastRead.containsKey(currentTimeRead)) {
							minLastRead.put(currentTimeRead, new ArrayList<>());
						}
						if (!fileOnVm.containsKey(tmpFileName)) {
							fileOnVm.put(tmpFileName, new ArrayList<>());
						}
						minLastRead.get(currentTimeRead).add(tmpFileName);
						fileOnVm.get(tmpFileName).add(tmpVm);
					}
				}
			}

			// Nothing is deleted when the smallest transaction time equals the current clock.
			if (minLastRead.firstKey() != CloudSim.clock()) {
				// Each pass deletes at most one copy: the first name under the smallest time, from
				// the first VM whose copy carries exactly that time; the counter drops on every
				// pass, so the loop runs numberReplicaDeleted times.
				while (numberReplicaDeleted > 0) {
					minVal = minLastRead.firstKey();
					String minFile = minLastRead.get(minVal).get(0);
					for (Vm tmpVm : fileOnVm.get(minFile)) {
						stor = (HarddriveStorageNew) tmpVm.getStorage();
						if (stor.getFile(minFile, false).getTransactionTime() == minVal) {
							tmpFile = stor.getFile(minFile, false);
							tmpVm.deleteFileFromStorage(minFile);
							// The placement matrix and the file-to-VM index are kept in step with
							// the storage.
							newIndividual[tmpVm.getId()][this.getIdFile(tmpFile)] = 0;
							vmStoringFile.get(tmpFile.getName()).remove(tmpVm);

							// minFile was taken from index 0, so this removes that same name and
							// drops the time key once its list is empty.
							minLastRead.get(minVal).remove(0);
							if (minLastRead.get(minVal).isEmpty()) {
								minLastRead.remove(minVal);
							}
							fileOnVm.get(minFile).remove(tmpVm);
							if (fileOnVm.get(minFile).isEmpty()) {
								fileOnVm.remove(minFile);
							}

							// Lowers the created-replica count and the replication event counter,
							// matching what processingStrategy added when the copy was made.
							replicaCreated.replace(tmpVm.getRegion(),
									replicaCreated.get(tmpVm.getRegion()) - 1);

							incrementReplicationEventCounter(-1);
							break;
						}
					}
					numberReplicaDeleted--;
				}
			}
		}
	}

	private void initFile() {
		// fillFile appends to these two lists in step, so row i of one matches row i of the other.
		resultCloudletList = new ArrayList<>();
		resultCCList = new ArrayList<>();
		try {
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			// Creates or truncates the per-datacenter CSV and writes only the header;
			// printAllResults later appends the rows.
			fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv");
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void fillFile(Cloudlet cl) {
		// Records the chart result of this cloudlet's processingStrategy alongside the cloudlet.
		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);
	}

	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes = 0;
		// Each buffered cloudlet must be a CloudletForFile, because its send time is read for the
		// Time column.
		for (int i = 0; i < resultCloudletList.size(); i++) {
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			finalResult += cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles() + ","
					+ resultCCList.get(i) + "\n";
			idRes++;
			// Every 5000 rows the text is appended to the CSV and cleared, and memory use is
			// printed, which keeps the string from growing with the whole run.
			if (idRes >= 5000) {
				try {
					fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv", true);
					fileCC.append(finalResult);
					fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finalResult = "";
				idRes = 0;
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "
						+ ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024))
						+ "\t Total :" + (Runtime.getRuntime().totalMemory() / (1024 * 1024)));
			}
		}
		try {
			// Appends the last partial batch, which may be empty.
			fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv", true);
			fileCC.append(finalResult);
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Return the Vm that store the given filename */
	protected Vm getVmThatStoreFile(String fileName) {
		// Returns the first VM in getVmList order whose storage holds the name, whatever its
		// activity state, or null if none does.
		Vm tempVm;
		for (int i = 0; i < this.getVmList().size(); i++) {
			tempVm = this.getVmList().get(i);
			if (tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}

	/** Update the chart thresholds */
	public void updateSloChart(double target, int size) {
		// Applies the new target and size to every region's chart.
		for (int IdDc : SloCC.keySet())
			SloCC.get(IdDc).updateControlChart(target, size);
	}

	/** Getter for the chart target in percentage */
	public double getSloChartTarget() {
		// Returns the first chart's value in HashMap order, which assumes every chart shares it,
		// or -1 before dataReplicationHS has created any chart.
		for (int IdDc : SloCC.keySet())
			return SloCC.get(IdDc).getTarget();
		return (-1);
	}

	/** Getter for the chart inertia */
	public int getSloChartSampleSize() {
		// Same pattern as getSloChartTarget: the first chart's sample size, or -1 when there are
		// no charts.
		for (int IdDc : SloCC.keySet())
			return SloCC.get(IdDc).getSampleSize();
		return (-1);
	}

	/** Setter for the chart inertia */
	public void setSloChartSampleSize(int sampleSize) {
		for (int IdDc : SloCC.keySet())
			SloCC.get(IdDc).setSampleSize(sampleSize);
	}

	public double getProp() {
		return this.prop;
	}

	/**
	 * Takes effect at the next negative chart signal, e.g. 0.2 with 12 replicas created deletes
	 * floor(2.4) = 2.
	 */
	public void setProp(double prop) {
		this.prop = prop;
	}
}
