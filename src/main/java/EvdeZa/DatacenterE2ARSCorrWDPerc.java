/*
 * A datacenter entity that turns each cloudlet's estimated response time into a 0/1 SLO-violation
 * sample for a p-chart and adds or removes file replicas according to the chart's return value. A
 * positive value ranks the files behind recent violations, narrows each file to the regions and
 * hierarchy ids producing most of them, and queues one target VM per hierarchy id in
 * futureReplication. A negative value deletes a share of the replicas that were not part of the
 * placement snapshot taken by dataReplicationHS. Queued copies are made only when a later cloudlet
 * from the same hierarchy id requests the file, and each cloudlet's chart value is buffered until
 * shutdown and then written to a CSV.
 */
package EvdeZa;

import SelriNor.DatacenterEOSpea2FFNoBN;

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

public class DatacenterE2ARSCorrWDPerc extends DatacenterEOSpea2FFNoBN {

	// The ints in this array refer to the control chart.
	private int activatedRule[] = { 1, 2, 4, 5 };

	// Those fields are due to the SLO Chart
	int sampleSize;
	int targetSize;
	double target;
	/**
	 * Gets one sample per processed cloudlet in processingStrategy; a positive return triggers
	 * replication and a negative one triggers deletion.
	 */
	PChart SloCC;
	/**
	 * Reset to 0 before each submission, then holds the chart's return for the current cloudlet so
	 * fillFile can record it.
	 */
	protected int controlValueSlo;
	/**
	 * Hierarchy id (region * 100 + subRegion) to file name to target VMs still waiting for a copy;
	 * emptied inner entries are removed as copies are made.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;

	/**
	 * Share of replicaCreated removed on a negative signal: 0.10 with 25 replicas gives floor(2.5)
	 * = 2 deletions.
	 */
	double prop;

	/**
	 * Incremented once per required file of each violating cloudlet, so it equals the sum of all
	 * counts in fileAndVmThatViolateSlo and is the denominator in getProblematicFile.
	 */
	protected int nbViolationsInSample;
	protected List<String> fileThatViolateSlo;
	protected List<Vm> vmThatViolateSlo;
	/**
	 * Static, so one matrix is shared by every instance of this class; written only by
	 * dataReplicationHS, which lets deleteReplica skip copies present in that snapshot.
	 */
	static int staticIndividual[][];
	/**
	 * Same [vm id][file index] layout as staticIndividual, but also updated when replicas are
	 * added or deleted.
	 */
	protected int[][] newIndividual;
	/**
	 * Replicas added minus replicas deleted since dataReplicationHS reset it to 0.
	 */
	protected int replicaCreated;
	/**
	 * File name to VM id to the number of violating cloudlets from that VM that required the file.
	 */
	protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;

	/**
	 * Replaced in both constructors by a CC directory derived from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/E2ARSWDPerc/";
	private FileWriter fileCC;

	// List of cloudlet for print file
	protected List<Cloudlet> resultCloudletList;
	// List of control values for print file
	protected List<Integer> resultCCList;

	/**
	 * Both constructors configure the same chart (sample size 370, target 0.025) and state after
	 * the superclass constructor runs.
	 */
	public DatacenterE2ARSCorrWDPerc(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy policy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> hmEnergyProfil, HashMap<Integer, Integer> nameCloneTypeEnergy,
			HashMap<Integer, Double[]> hmCostProfil, HashMap<Integer, Integer> nameCloneTypeCost, boolean printOpti,
			String wayToResult) throws Exception {
		super(name, characteristics, policy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, hmEnergyProfil,
				nameCloneTypeEnergy, hmCostProfil, nameCloneTypeCost, printOpti, wayToResult);

		// Edit pathFileCC according to wayToResult
		String dcName = this.getName();
		// The name needs at least three characters; the last three are dropped and the rest is
		// inserted into the regex as is.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Example: name "DCX_01" gives prefix "DCX", and "out/DCXa/run1/res.csv" becomes
		// "out/DCXa/run1/CC/"; if nothing matches, the path is left unchanged.
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");

		// Forces the superclass printOpti flag off whatever printOpti argument was passed.
		super.setPrintOpti(false);

		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.SloCC = new PChart(this.sampleSize, this.activatedRule, this.target, this.targetSize);
		this.futureReplication = new HashMap<>();
		this.fileThatViolateSlo = new ArrayList<>();
		this.vmThatViolateSlo = new ArrayList<>();
		this.fileAndVmThatViolateSlo = new HashMap<>();
		this.nbViolationsInSample = 0;
		this.prop = 0.10;
		// Must come after pathFileCC is set, since it creates the CSV under that path.
		initFile();

	}

	/**
	 * Same setup as the first constructor, with the shorter superclass signature.
	 */
	public DatacenterE2ARSCorrWDPerc(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy policy, double schedulingInterval, int nbVmPerHost, boolean printOpti, String wayToResult)
			throws Exception {
		super(name, characteristics, policy, schedulingInterval, nbVmPerHost, printOpti, wayToResult);

		// Edit pathFileCC according to wayToResult
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);

		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.SloCC = new PChart(this.sampleSize, this.activatedRule, this.target, this.targetSize);
		this.futureReplication = new HashMap<>();
		this.fileThatViolateSlo = new ArrayList<>();
		this.vmThatViolateSlo = new ArrayList<>();
		this.fileAndVmThatViolateSlo = new HashMap<>();
		this.nbViolationsInSample = 0;
		this.prop = 0.10;
		initFile();

	}

	/**
	 * Buffered control-chart rows are written before the superclass shutdown runs.
	 */
	@Override
	public void shutdownEntity() {
		printAllResults();
		super.shutdownEntity();
	}

	@Override
	public void dataReplicationHS(List<Vm> vms, List<File> files) {
		super.dataReplicationHS(vms, files);
		// Rows are indexed by VM id, so VM ids must lie in 0..vms.size()-1; columns follow the
		// order of files.
		DatacenterE2ARSCorrWDPerc.staticIndividual = new int[vms.size()][files.size()];
		this.newIndividual = new int[vms.size()][files.size()];
		Vm currentVm;
		File currentFile;
		for (Vm vm : vms) {
			currentVm = vm;
			for (int j = 0; j < files.size(); j++) {
				currentFile = files.get(j);
				if (currentVm.contains(currentFile)) {
					DatacenterE2ARSCorrWDPerc.staticIndividual[currentVm.getId()][j] = 1;
					this.newIndividual[currentVm.getId()][j] = 1;
				} else {
					DatacenterE2ARSCorrWDPerc.staticIndividual[currentVm.getId()][j] = 0;
					this.newIndividual[currentVm.getId()][j] = 0;
				}

			}
		}
		// Only replicas created after this snapshot count toward deleteReplica's proportion.
		this.replicaCreated = 0;
	}

	// Submits the cloudlet and feeds the SLO control chart.
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> filesTransferTime,
			double receivingTime) {
		// Order matters: the submission time decides the SLO sample, processingStrategy may add
		// replication transfer time, and only then is the cloudlet printed and buffered.
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double maxFilesTransferTime = getTotalTransferTime(filesTransferTime);
		this.controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), filesTransferTime);
		// The receivingTime argument is overwritten by the scheduler's estimate.
		receivingTime = scheduler.cloudletSubmit(cl, maxFilesTransferTime);
		// Only a positive, finite estimate schedules the VM_DATACENTER_EVENT; the breach counter
		// is kept separately from the chart samples.
		if (receivingTime > 0.0 && !Double.isInfinite(receivingTime)) {
			if (receivingTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), receivingTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// Adds the predicted transfer time of any replicas made for this cloudlet's hierarchy id.
		receivingTime += processingStrategy(cl, vm, receivingTime);
		printCloudletInfo(cl, receivingTime, maxFilesTransferTime);
		if (Math.ceil(CloudSim.clock() + receivingTime) > getLastPrintingClockValue()) {
			// Schedules one tag-300 event per whole time unit not yet covered: clock 10, last
			// value 12 and time 4.2 give delays 2, 3 and 4, then the last value becomes 15.
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(receivingTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + receivingTime));
		}
		fillFile(cl);
	}

	/**
	 * Same flow as processingWithEstimation, but the transfer time is one prediction for all
	 * required files.
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double maxFileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		this.controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), maxFileTransferTime);
		double estimatedFinishTime;

		estimatedFinishTime = scheduler.cloudletSubmit(cl, maxFileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, maxFileTransferTime);
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
		fillFile(cl);
	}

	/**
	 * Returns extra transfer time spent on replicas made for this cloudlet; also updates
	 * controlValueSlo and the violation records.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedTime) {
		double totTime = 0.0;
		ArrayList<String> listProblematic = new ArrayList<>();
		this.controlValueSlo = 0;

		// A violation records each required file before the sample is added, so the records
		// include the current cloudlet when the chart signals.
		if (estimatedTime > getResponseTimeSLO()) {
			this.controlValueSlo += this.SloCC.addSample(1.0);
			addSloViolation(cl, vm);
		} else {
			this.controlValueSlo += this.SloCC.addSample(0.0);
		}

		// If controlValueSlo > 0 then we need to replicate some files.
		if ((this.controlValueSlo) > 0) {
			List<String> tmpListFile = new ArrayList<>();
			List<Integer> tmpListVm = new ArrayList<>();
			List<Integer> tmpSloVm = new ArrayList<>();
			ArrayList<Integer> tmpSLOFile = new ArrayList<>();
			ArrayList<String> involvedFiles = new ArrayList<>();
			HashMap<String, Integer> tmpHMFileNOV = new HashMap<>();

			// We take the list of files
			if (this.fileThatViolateSlo.isEmpty() == false) {
				for (String currentFile : this.fileAndVmThatViolateSlo.keySet()) {
					tmpHMFileNOV.put(currentFile, 0);
					HashMap<Integer, Integer> tmpSumOnVm = this.fileAndVmThatViolateSlo.get(currentFile);
					for (int currentVmId : tmpSumOnVm.keySet()) {
						tmpListFile.add(currentFile);
						tmpListVm.add(currentVmId);
						tmpSloVm.add(tmpSumOnVm.get(currentVmId));
						// Sums the file's counts over VMs: 3 violations from VM 4 and 2 from VM 7
						// give 5.
						tmpHMFileNOV.replace(currentFile,
								tmpHMFileNOV.get(currentFile) + tmpSumOnVm.get(currentVmId));
					}
					tmpSLOFile.add(tmpHMFileNOV.get(currentFile));
					involvedFiles.add(currentFile);
				}

				// This step return a set of file that overall represent X% or more of the total
				// number of violation
				listProblematic = getProblematicFile(involvedFiles, tmpSLOFile, 0.80);

				for (String currentFile : listProblematic) {
					getFileReplica(currentFile, tmpHMFileNOV);
				}

			} else {
				System.out.println("Problematic List empty ?");
			}

			// We reset HashMap and lists
			this.fileThatViolateSlo.clear();
			this.vmThatViolateSlo.clear();
			this.fileAndVmThatViolateSlo.clear();
			this.nbViolationsInSample = 0;
		}
		// If controlValueSlo < 0 then we need to remove some files.
		if ((this.controlValueSlo) < 0) {
			deleteReplica();
		}
		// We check for pending file replication
		if (this.futureReplication.containsKey(getHierId(vm))) {
			Vm tmpVmTarget;
			File tmpReplFile;
			Vm tmpVmSource;
			HashMap<String, ArrayList<Vm>> farPlace = this.futureReplication.get(getHierId(vm));
			// We check only files listed in the cloudlet

			for (String currentFile : cl.getRequiredFiles()) {
				if (farPlace.containsKey(currentFile)) {
					// The copy is taken from the first VM in the list that stores the file.
					tmpVmSource = getVmThatStoreFile(currentFile);
					while (farPlace.get(currentFile).isEmpty() == false) {
						tmpReplFile = tmpVmSource.getStorage().getFile(currentFile).makeReplica();
						tmpVmTarget = farPlace.get(currentFile).get(0);

						HarddriveStorageNew stor = ((HarddriveStorageNew) tmpVmTarget.getStorage());
						// An inactive target VM is activated before it receives the copy.
						if (this.activeVmList.contains(tmpVmTarget) == false) {
							activateVm(tmpVmTarget);
						}
						stor.addFile(tmpReplFile);

						this.newIndividual[tmpVmTarget.getId()][getIdFile(tmpReplFile)] = 1;
						this.replicaCreated++;

						incrementReplicationEventCounter();
						// A copy to the requesting VM is charged as local energy and adds no time;
						// any other target adds its predicted transfer time to totTime.
						if (tmpVmTarget.getId() == vm.getId()) {
							energyConsumedReplicationOnRequestor(vm, tmpReplFile.getSize());
						} else {
							double tempTime = predictTransferTime(vm, tmpVmTarget, tmpReplFile);
							energyConsumedReplicationAnotherVM(vm, tmpVmTarget, tmpReplFile.getSize(), tempTime);
							totTime += tempTime;
						}
						// Removing the handled target lets the while loop end.
						farPlace.get(currentFile).remove(tmpVmTarget);
					}

					// The while loop exits only on an empty list, so the file entry is always
					// dropped here, and the hierarchy id too once it has no files left.
					if (farPlace.get(currentFile).isEmpty()) {
						this.futureReplication.get(getHierId(vm)).remove(currentFile);
					}
					if (this.futureReplication.get(getHierId(vm)).isEmpty()) {
						this.futureReplication.remove(getHierId(vm));
					}
				}
			}
		}
		return totTime;
	}

	/**
	 * Example: a violating cloudlet needing f1 and f2 on VM 3 adds 2 to nbViolationsInSample and
	 * sets f1 -> {3:1} and f2 -> {3:1}; the lists accept duplicates.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {

		for (String currentFile : cl.getRequiredFiles()) {
			this.fileThatViolateSlo.add(currentFile);
			this.nbViolationsInSample++;
			this.vmThatViolateSlo.add(vm);
			if (this.fileAndVmThatViolateSlo.containsKey(currentFile) == false) {
				this.fileAndVmThatViolateSlo.put(currentFile, new HashMap<>());
			}
			if (this.fileAndVmThatViolateSlo.get(currentFile).containsKey(vm.getId()) == false) {
				this.fileAndVmThatViolateSlo.get(currentFile).put(vm.getId(), 0);
			}
			this.fileAndVmThatViolateSlo.get(currentFile).replace(vm.getId(),
					this.fileAndVmThatViolateSlo.get(currentFile).get(vm.getId()) + 1);
		}
	}

	/**
	 * Returns [counts per hierarchy id, counts per region] for one file; the file must be a key of
	 * fileAndVmThatViolateSlo.
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String currentFile) {

		HashMap<Integer, Integer> comeFromVm = this.fileAndVmThatViolateSlo.get(currentFile);
		List<HashMap<Integer, Integer>> listResult = new ArrayList<>();
		HashMap<Integer, Integer> tempVmReg = new HashMap<>();
		HashMap<Integer, Integer> tempVmDC = new HashMap<>();
		Vm tempVm;
		int tempRegId;
		int tempDCId;
		List<Integer> alreadyBeenConsidered = new ArrayList<>();

		for (Vm currentVm : this.vmThatViolateSlo) {
			// vmThatViolateSlo holds one entry per violation, so alreadyBeenConsidered makes sure
			// each VM's count is added once.
			if (comeFromVm.containsKey(currentVm.getId()) && alreadyBeenConsidered.contains(currentVm.getId()) == false) {
				alreadyBeenConsidered.add(currentVm.getId());
				tempVm = currentVm;
				tempRegId = tempVm.getRegion();
				tempDCId = getHierId(tempVm);
				if (tempVmReg.containsKey(tempRegId) == false) {
					tempVmReg.put(tempRegId, 0);
				}
				if (tempVmDC.containsKey(tempDCId) == false) {
					tempVmDC.put(tempDCId, 0);
				}
				// Example: VM 4 (region 2, subRegion 1) with 3 and VM 7 (region 2, subRegion 3)
				// with 2 give {201:3, 203:2} and {2:5}.
				tempVmReg.replace(tempRegId, tempVmReg.get(tempRegId) + comeFromVm.get(currentVm.getId()));
				tempVmDC.replace(tempDCId, tempVmDC.get(tempDCId) + comeFromVm.get(currentVm.getId()));
			}
		}
		listResult.add(tempVmDC);
		listResult.add(tempVmReg);
		return listResult;
	}

	/**
	 * Greedy selection that removes entries from both caller lists. Counts [6, 3, 1] over 10
	 * violations with limit 0.8 pick 6 (0.6), then 3 (0.9). Ties go to the lower index, and
	 * because the counts sum to nbViolationsInSample, the limit is reached before the lists run
	 * out.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> tmpSLOFile,
			double limit) {
		ArrayList<String> listProblematic = new ArrayList<>();
		double score = 0.0;
		int tmpMaxSLOFile;
		int indexPb;
		int tmpVal;
		String tmpPbFile;

		do {
			tmpMaxSLOFile = -1;
			indexPb = -1;
			tmpPbFile = involvedFiles.get(0);
			for (int value = 0; value < tmpSLOFile.size(); value++) {

				tmpVal = tmpSLOFile.get(value);
				if (tmpVal > tmpMaxSLOFile) {
					tmpMaxSLOFile = tmpVal;
					indexPb = value;
					tmpPbFile = involvedFiles.get(value);
				}
			}
			score += tmpMaxSLOFile / (double) this.nbViolationsInSample;
			listProblematic.add(tmpPbFile);
			tmpSLOFile.remove(indexPb);
			involvedFiles.remove(indexPb);
		} while (score < limit);
		return listProblematic;
	}

	/**
	 * Greedy over regions against the file's total violations, removing chosen regions from
	 * tmpVmReg. For each chosen region it collects the hierarchy ids whose floorDiv by 100 equals
	 * that region. {2:5, 3:1} with total 6 picks region 2 (0.83) and returns {5: [201, 203]}.
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> tmpVmReg,
			HashMap<Integer, Integer> tmpVmDC, int nbApparition, double limit) {
		double score = 0.0;
		int nbViolation = 0;
		int tmpMaxSLOReg;
		int idMaxReg;
		List<Integer> regionIds = new ArrayList<>();
		List<Integer> tmpListID = new ArrayList<>();
		List<Integer> dcIds;
		List<Integer> listReg = new ArrayList<>();
		HashMap<Integer, List<Integer>> result = new HashMap<>();

		do {
			tmpMaxSLOReg = -1;
			regionIds = new ArrayList<>(tmpVmReg.keySet());
			idMaxReg = regionIds.get(0);

			for (int regIndex = 0; regIndex < regionIds.size(); regIndex++) {

				if (tmpVmReg.get(regionIds.get(regIndex)) > tmpMaxSLOReg) {
					tmpMaxSLOReg = tmpVmReg.get(regionIds.get(regIndex));
					idMaxReg = regionIds.get(regIndex);
				}
			}
			score += tmpMaxSLOReg / (double) nbApparition;
			dcIds = new ArrayList<>(tmpVmDC.keySet());
			for (int currentDC : dcIds) {
				if (Math.floorDiv(currentDC, 100) == idMaxReg) {
					tmpListID.add(currentDC);
				}
			}
			nbViolation += tmpMaxSLOReg;
			listReg.add(idMaxReg);
			tmpVmReg.remove(idMaxReg);
		} while (score < limit);
		// The result has exactly one entry, keyed by the violations of the chosen regions.
		result.put(nbViolation, tmpListID);
		return result;
	}

	/**
	 * Greedy over the given hierarchy ids against the chosen regions' total, removing each pick
	 * from tmpVmDC and problematicReg. {201:3, 203:2} with total 5 picks 201 (0.6), then 203
	 * (1.0).
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> tmpVmDC, List<Integer> problematicReg,
			int nbViolationsReg, double limit) {
		double score = 0.0;
		int tmpMaxSLODC;
		int idMaxDC;
		ArrayList<Integer> listProblematic = new ArrayList<>();
		do {
			tmpMaxSLODC = -1;
			idMaxDC = problematicReg.get(0);
			for (int dcIndex = 0; dcIndex < problematicReg.size(); dcIndex++) {

				if (tmpVmDC.get(problematicReg.get(dcIndex)) > tmpMaxSLODC) {
					tmpMaxSLODC = tmpVmDC.get(problematicReg.get(dcIndex));
					idMaxDC = problematicReg.get(dcIndex);
				}
			}
			score += tmpMaxSLODC / (double) nbViolationsReg;
			listProblematic.add(idMaxDC);
			tmpVmDC.remove(idMaxDC);
			problematicReg.remove(problematicReg.indexOf(idMaxDC));
		} while (score < limit);
		return listProblematic;
	}

	/**
	 * Scores each candidate by the estimated transfer from the VM whose id getVmIdInReg returns
	 * for it, divided by file size. The TreeMap sorts scores ascending, and candidates with equal
	 * scores share a list of {reference id, candidate id} pairs.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File replica, List<Vm> storeVmForReg) {
		TreeMap<Double, List<int[]>> bwPerVm = new TreeMap<>();
		double bwScore;
		Vm referenceVm;
		double resFile;
		for (Vm candidateVm : storeVmForReg) {
			referenceVm = VmList.getById(getVmList(), getVmIdInReg(candidateVm));

			resFile = estimateFileTransfer(candidateVm, referenceVm, replica);
			bwScore = resFile / replica.getSize();

			if (bwPerVm.containsKey(bwScore) == false) {
				bwPerVm.put(bwScore, new ArrayList<>());
			}
			int[] srcDest = { referenceVm.getId(), candidateVm.getId() };
			bwPerVm.get(bwScore).add(srcDest);
		}

		return bwPerVm;
	}

	/**
	 * Chains the ranking steps for one file, then queues at most one target per problematic
	 * hierarchy id that has a VM not holding the file.
	 */
	private void getFileReplica(String currentFile, HashMap<String, Integer> tmpHMFileNOV) {
		List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(currentFile);
		int nbViolationFile;
		ArrayList<Integer> problematicDC = new ArrayList<>();
		HashMap<Integer, Integer> tmpVmDC = resultSLO.get(0);
		HashMap<Integer, Integer> tmpVmReg = resultSLO.get(1);
		HashMap<Integer, List<Integer>> tempResult = getProblematicReg(tmpVmReg, tmpVmDC,
				tmpHMFileNOV.get(currentFile), 0.80);
		List<Integer> keyTemp = new ArrayList<>(tempResult.keySet());
		// getProblematicReg returns a single key, which is the violation total for the chosen
		// regions.
		nbViolationFile = keyTemp.get(0);

		List<Integer> problematicReg = tempResult.get(nbViolationFile);
		problematicDC = getProblematicDC(tmpVmDC, problematicReg, nbViolationFile, 0.80);
		List<Vm> allVm = getVmList();
		List<Vm> allSource = new ArrayList<>();
		HashMap<Integer, List<Vm>> storeVmForReg = new HashMap<>();
		HashMap<Integer, List<Vm>> noStoreVmForReg = new HashMap<>();

		// VMs holding the file become sources; in problematic hierarchy ids, the others are split
		// into VMs with something stored (used space) and empty ones.
		for (Vm tempVm : allVm) {
			// If the virtual machine contains the file
			if (tempVm.contains(currentFile)) {
				allSource.add(tempVm);
			} // If not and it is in a problematic DC, the virtual machine is added in
				// storeVmForReg if it already stores data, otherwise in noStoreVmForReg
			else {
				if (problematicDC.contains(getHierId(tempVm))) {
					if (storeVmForReg.containsKey(getHierId(tempVm)) == false) {
						storeVmForReg.put(getHierId(tempVm), new ArrayList<>());
						noStoreVmForReg.put(getHierId(tempVm), new ArrayList<>());
					}
					if (tempVm.getStorage().getCapacity() != tempVm.getStorage().getAvailableSpace()) {
						storeVmForReg.get(getHierId(tempVm)).add(tempVm);
					} else {
						noStoreVmForReg.get(getHierId(tempVm)).add(tempVm);
					}
				}
			}
		}

		// At least one VM must hold the file; its copy supplies the size used in the checks below.
		HarddriveStorageNew stor = ((HarddriveStorageNew) allSource.get(0).getStorage());

		File tempReplFile = stor.getFile(currentFile, false);
		List<Vm> tempStoreVmList;
		Vm finalVm;
		List<Vm> storeVm;
		for (int currentCluster : storeVmForReg.keySet()) {
			// Constraint of not overloading and Max Bandwidth
			storeVm = storeVmForReg.get(currentCluster);
			List<Vm> noStoreVm = noStoreVmForReg.get(currentCluster);
			tempStoreVmList = new ArrayList<>();
			// A candidate needs room for the file and must not already hold it.
			for (Vm storedVm : storeVm) {
				if (storedVm.getStorage().getAvailableSpace() >= tempReplFile.getSize()
						&& storedVm.contains(tempReplFile) == false) {
					tempStoreVmList.add(storedVm);
				}

			}
			if(tempStoreVmList.isEmpty()) {
				System.out.println("fuck");
			}

			TreeMap<Double, List<int[]>> mapOfBWForRegion = getBwScore(tempReplFile, tempStoreVmList);
			finalVm = getVmList().get(0);
			// If mapOfBWForRegion is not empty
			boolean found = false;
			if (mapOfBWForRegion.isEmpty() == false) {
				// If even the best bandwidth score is above the threshold
				if (mapOfBWForRegion.firstKey() > 0.005) {

					if (noStoreVm.isEmpty()) {
						System.out.println("FUCK THIS");
						// Without empty VMs, any VM outside the sources and the cluster's storing
						// VMs with strictly more free space than the file size qualifies, and the
						// last such VM in list order is kept.
						for (Vm otherVm : getVmList()) {
							if (allSource.contains(otherVm) == false) {
								if (storeVm.contains(otherVm) == false) {
									if (otherVm.getStorage().getAvailableSpace() > tempReplFile.getSize()) {
										finalVm=otherVm;
										found = true;
									}
								}
							}
						}

					} else {
						finalVm = noStoreVm.get(0);
						for (int id = 0; id < noStoreVm.size()&&found==false; id++) {
							if (this.activeVmList.contains(noStoreVm.get(id))) {
								finalVm = noStoreVm.get(id);
								found=true;
							}
						}
						
						found = true;

					}

				} // We pick the minimum value in the map
				else {
					found = false;
					List<int[]> listSrcDest;
					List<Vm> candidateVms = tempStoreVmList;
					int idVm = 0;
					finalVm = candidateVms.get(0);
					int[] srcDest;
					Vm tempVmBw;
					for (int idKey = 0; found != true && idKey <= mapOfBWForRegion.size(); idKey++) {
						for (; found != true && idVm <= candidateVms.size(); idVm++) {

							tempVmBw = candidateVms.get(idVm);

							listSrcDest = mapOfBWForRegion.get(mapOfBWForRegion.firstKey());
							for (int idValue = 0; idValue < listSrcDest.size(); idValue++) {
								srcDest = listSrcDest.get(idValue);
								if (tempVmBw.getId() == srcDest[1]) {
									finalVm = tempVmBw;
									found = true;
								}
							}
						}

					}
				}
				// If mapOfBWForRegion is empty
			} else {
				// With no scored candidates, the same fallback applies, except that free space
				// equal to the file size is enough.
				if (noStoreVm.isEmpty()) {
					for (Vm otherVm : getVmList()) {
						if (allSource.contains(otherVm) == false) {
							if (storeVm.contains(otherVm) == false
									&& otherVm.getStorage().getAvailableSpace() >= tempReplFile.getSize()) {

									finalVm=otherVm;
									found = true;
								

							}
						}
					}

				} else {
					finalVm = noStoreVm.get(0);
					for (int id = 0; id < noStoreVm.size()&&found==false; id++) {
						if (this.activeVmList.contains(noStoreVm.get(id))) {
							finalVm = noStoreVm.get(id);
							found=true;
						}
					}
					
					found = true;

				}
				// We put the targeted VmFile in replication event list.
			}
			// The target is queued under its own hierarchy id, which in the fallback may differ
			// from currentCluster, and no VM is queued twice for the same file.
			if (found) {
				if (this.futureReplication.containsKey(getHierId(finalVm)) == false) {
					this.futureReplication.put(getHierId(finalVm), new HashMap<>());
				}
				if (this.futureReplication.get(getHierId(finalVm)).containsKey(currentFile) == false) {
					this.futureReplication.get(getHierId(finalVm)).put(currentFile, new ArrayList<>());
				}
				if (this.futureReplication.get(getHierId(finalVm)).get(currentFile).contains(finalVm) == false) {
					this.futureReplication.get(getHierId(finalVm)).get(currentFile).add(finalVm);
				}
			} else {
				System.out.println("lol");
			}
		}
	}

	/**
	 * Example: 19 replicas * 0.10 = 1.9 gives one deletion, and fewer than 10 replicas give none.
	 */
	private void deleteReplica() {

		int floorProp = (int) Math.floor(this.replicaCreated * this.prop);
		if (floorProp > 0) {
			TreeMap<Double, List<String>> sortingLastRead = new TreeMap<>();
			File currentFile;
			double currentTimeRead;
			String tmpFileName;
			HashMap<String, List<Vm>> stockageFileVM = new HashMap<>();

			// Collects, from active VMs only, copies that were absent in the staticIndividual
			// snapshot, sorted by transaction time and mapped to the VMs holding them.
			for (Vm tmpActVm : this.activeVmList) {
				for (Object fileNameObject : tmpActVm.getStorage().getFileNameList()) {
					tmpFileName = (String) fileNameObject;
					HarddriveStorageNew stor = ((HarddriveStorageNew) tmpActVm.getStorage());
					currentFile = stor.getFile(tmpFileName, false);
					if (DatacenterE2ARSCorrWDPerc.staticIndividual[tmpActVm.getId()][getIdFile(currentFile)] == 0) {
						currentTimeRead = currentFile.getTransactionTime();
						if (sortingLastRead.containsKey(currentTimeRead) == false) {
							sortingLastRead.put(currentTimeRead, new ArrayList<>());
						}
						if (stockageFileVM.containsKey(tmpFileName) == false) {
							stockageFileVM.put(tmpFileName, new ArrayList<>());
						}
						sortingLastRead.get(currentTimeRead).add(tmpFileName);
						stockageFileVM.get(tmpFileName).add(tmpActVm);
					}
				}

			}
			File tmpFile;
			Vm tmpVm;
			// Nothing is deleted when the earliest transaction time equals the current clock.
			if (sortingLastRead.isEmpty() == false && sortingLastRead.firstKey() != CloudSim.clock()) {
				// Each pass takes the first file name at the earliest time and deletes the first
				// of its copies whose transaction time matches. Each pass uses up one unit of
				// floorProp whether or not a copy was deleted.
				while (floorProp > 0 && sortingLastRead.isEmpty() == false) {
					double entryPointOfMap = sortingLastRead.firstKey();
					String tmpStringDelete = sortingLastRead.get(entryPointOfMap).get(0);
					for (int index = 0; index < stockageFileVM.get(tmpStringDelete).size(); index++) {
						tmpVm = stockageFileVM.get(tmpStringDelete).get(index);
						HarddriveStorageNew stor = ((HarddriveStorageNew) tmpVm.getStorage());
						if (stor.getFile(tmpStringDelete, false).getTransactionTime() == entryPointOfMap) {
							tmpFile = stor.getFile(tmpStringDelete, false);
							tmpVm.deleteFileFromStorage(tmpStringDelete);
							this.newIndividual[tmpVm.getId()][getIdFile(tmpFile)] = 0;
							sortingLastRead.get(entryPointOfMap).remove(0);
							if (sortingLastRead.get(entryPointOfMap).isEmpty()) {
								sortingLastRead.remove(entryPointOfMap);
							}
							stockageFileVM.get(tmpStringDelete).remove(tmpVm);
							if (stockageFileVM.get(tmpStringDelete).isEmpty()) {
								stockageFileVM.remove(tmpStringDelete);
							}
							this.replicaCreated--;

							// Mirrors the replication counter increment made when the copy was
							// created.
							incrementReplicationEventCounter(-1);
							break;
						}
					}
					floorProp--;
				}
			}

		}
	}

	/**
	 * Must run before fillFile and printAllResults, since it creates the buffers and writes the
	 * CSV header.
	 */
	private void initFile() {
		resultCloudletList = new ArrayList<Cloudlet>();
		resultCCList = new ArrayList<Integer>();
		try {
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				// mkdir creates only the last directory level, so the parent directories must
				// already exist.
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}

			// Opened without append, so any earlier file at this path is replaced by the header
			// alone.
			this.fileCC = new FileWriter(this.pathFileCC + getName() + ".csv");
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both lists grow together, so the cloudlet and its control value share an index.
	 */
	private void fillFile(Cloudlet cl) {
		this.resultCloudletList.add(cl);
		this.resultCCList.add(this.controlValueSlo);
	}

	/**
	 * Every buffered cloudlet must be a CloudletForFile; each row holds send time, cloudlet id,
	 * the required-file list and the chart value.
	 */
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		String result = "";
		int idRes = 0;

		for (int i = 0; i < resultCloudletList.size(); i++) {
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			result += cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles() + ","
					+ resultCCList.get(i) + "\n";
			idRes++;
			// Rows are appended to the file every 5000 rows, so the string never holds more than
			// 5000 rows.
			if (idRes >= 5000) {
				try {
					this.fileCC = new FileWriter(this.pathFileCC + getName() + ".csv", true);
					fileCC.append(result);
					fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				result = "";
				idRes = 0;

				// Requests garbage collection and prints used and total heap in MiB after each
				// flush.
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "
						+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)
						+ "\t Total :" + Runtime.getRuntime().totalMemory() / (1024 * 1024));
			}
		}

		try {
			this.fileCC = new FileWriter(this.pathFileCC + getName() + ".csv", true);
			fileCC.append(result);
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first VM in list order that stores the file, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		Vm currentVm;
		for (int i = 0; i < getVmList().size(); i++) {
			currentVm = getVmList().get(i);
			if (currentVm.getStorage().contains(fileName)) {
				return currentVm;
			}
		}
		return null;
	}

	// ###################### GETTER/SETTER #############################

	/**
	 * Updates the SLO control chart.
	 * 
	 * @param target
	 *            The mean SLA violation to tend to
	 * @param size
	 *            the size of each sample
	 */
	public void updateSloChart(double target, int size) {

		// Passes the new target and sample size straight to the chart.
		this.SloCC.updateControlChart(target, size);
	}

	public double getSloChartTarget() {
		return this.SloCC.getTarget();
	}

	public int getSloChartSampleSize() {
		return this.SloCC.getSampleSize();
	}

	/**
	 * Region 3 with subRegion 7 gives 307; ids stay unique only while subRegion is in 0..99, which
	 * getProblematicReg relies on when it recovers the region with floorDiv by 100.
	 */
	@Override
	public int getHierId(Vm tmpVm) {
		return ((tmpVm.getRegion() * 100) + tmpVm.getSubRegion());
	}

	public void setSloChartSampleSize(int sampleSize) {
		this.SloCC.setSampleSize(sampleSize);
	}

	public double getProp() {
		return prop;
	}

	/**
	 * Takes effect the next time deleteReplica runs.
	 */
	public void setProp(double prop) {
		this.prop = prop;
	}

}
