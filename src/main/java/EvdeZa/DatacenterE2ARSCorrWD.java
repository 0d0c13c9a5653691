/*
 * Extends a simulated datacenter with a p-chart that watches response-time SLO violations and
 * drives file replication and deletion. Each cloudlet goes through processingWithEstimation or
 * processingWithoutEstimation, which submit it, count SLA breaches and call processingStrategy to
 * feed one 0/1 sample per cloudlet to the chart. A positive chart signal turns the accumulated
 * per-file, per-VM violation counts into pending replicas through getProblematicFile,
 * getCountSloFile, getProblematicReg, getProblematicDC and getFileReplica. Pending replicas wait
 * in futureReplication and are only copied when a cloudlet in that hierarchy level requests the
 * file; a negative signal deletes the least recently read non-initial copy. dataReplicationHS must
 * run before any cloudlet is processed because it sizes the placement matrices, and the
 * per-cloudlet chart values are written to a CSV at shutdown.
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

public class DatacenterE2ARSCorrWD extends DatacenterEOSpea2FFNoBN {

	// Control Chart attributes
	private int[] activatedRule = { 1, 2, 4, 5 };
	/**
	 * sampleSize and targetSize are passed to the PChart constructor; targetSize is never changed
	 * after construction.
	 */
	int sampleSize, targetSize;
	/**
	 * Target violation proportion of the chart, set to 0.025 in both constructors.
	 */
	double target;
	/**
	 * Its addSample result is read only by sign: above zero triggers replica planning, below zero
	 * triggers one deletion, zero does nothing.
	 */
	PChart SloCC;
	/**
	 * Chart value of the cloudlet being processed; it is reset for each cloudlet and recorded by
	 * fillFile.
	 */
	protected int controlValueSlo;
	/**
	 * Pending replicas keyed by hierarchical id (see getHierId), then by file name, then the
	 * target VMs; entries are removed once their copies are made.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	/**
	 * Counts one per required file of each violating cloudlet, so a cloudlet needing 3 files adds
	 * 3; it is the denominator in getProblematicFile.
	 */
	protected int nbViolationsInSample;
	protected List<String> fileThatViolateSlo;
	protected List<Vm> vmThatViolateSlo;
	/**
	 * Initial placement, VM id by file position; being static, every instance shares it and the
	 * last dataReplicationHS call wins. A 1 here keeps a copy from deletion.
	 */
	static int[][] staticIndividual;
	/**
	 * Current placement, updated when a replica is added or deleted.
	 */
	protected int[][] newIndividual;
	/**
	 * File name to (VM id to number of violations involving that file on that VM).
	 */
	protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;
	/**
	 * Default only; both constructors overwrite it from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/E2ARSWD/";
	private FileWriter fileCC;
	/**
	 * resultCloudletList and resultCCList are parallel: index i holds a cloudlet and its chart
	 * value.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;// State of CC during the simu

	public DatacenterE2ARSCorrWD(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);

		String dcName = getName();
		// Drops the last 3 characters of the datacenter name so the regex below matches any folder
		// that starts with the remaining prefix.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Replaces a trailing "prefix.../folder/name.csv" with "prefix.../folder/CC/", so the
		// chart CSV goes next to the other results in a CC folder. If the pattern does not match,
		// the path stays unchanged.
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/" + "CC" + "/");
		super.setPrintOpti(false);

		sampleSize = 370;
		targetSize = 370;
		target = 2.5 / 100;
		// The chart gets its parameters at construction; updateSloChart and setSloChartSampleSize
		// can change them later.
		this.SloCC = new PChart(this.sampleSize, this.activatedRule, this.target, targetSize);
		this.futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer, Integer>>();
		this.nbViolationsInSample = 0;

		// Needs pathFileCC set first, because it creates the folder and writes the CSV header
		// there.
		this.initFile();

	}

	/**
	 * Same setup as the other constructor, but the superclass is built without the energy and cost
	 * profiles.
	 */
	public DatacenterE2ARSCorrWD(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		String dcName = getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/" + "CC" + "/");
		super.setPrintOpti(false);

		sampleSize = 370;
		targetSize = 370;
		target = 2.5 / 100;
		this.SloCC = new PChart(this.sampleSize, this.activatedRule, this.target, targetSize);
		this.futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer, Integer>>();
		this.nbViolationsInSample = 0;

		this.initFile();
	}

	/**
	 * Lance l'écriture dans un fichier unique lorsque la Simulation s'arrete
	 */
	@Override
	public void shutdownEntity() {

		// Lance l'écriture des résultats
		printAllResults();

		// Results are written before the entity is shut down.
		super.shutdownEntity();// Kill l'entitée
	}

	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// The superclass places files first; the matrices below then record that placement as both
		// the static and the current one.
		super.dataReplicationHS(vmlist, filelist);
		// Rows are indexed by VM id, so VM ids must lie in 0 to vmlist.size()-1; columns follow
		// the order of filelist.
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
		}
	}

	/**
	 * Use Previous calculated Estimation
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		// Uses transfer times estimated earlier rather than predicting them again.
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);// File Transfer Time

		controlValueSlo = 0;
		// controlValueSlo is cleared before each cloudlet so an old chart value never reaches
		// fillFile.
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		// if the transfers were completed in this update, then there is a new
		// finish time for a cloudlet.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		// Only a finite positive finish time is a real one: it is checked against the SLO and
		// scheduled as a datacenter event after that delay.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if this is a
																					// real finish
																					// time
			if (estimatedFinishTime > getResponseTimeSLO())
				incrementNumberOfSLABreach();

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Unlike processingWithoutEstimation, the execution cost here is taken before
		// processingStrategy runs.
		getCloudletExecutionCost(cl.getCloudletLength());
		// Any transfer time caused by replicas made for this cloudlet adds to its finish time.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		// Corrige la perte d'horloge si un event VM_DATACENTER arrive au
		// mauvais moment
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {

			// Schedules tag 300 events to itself at each whole delay from the last covered clock
			// value up to the finish. Example: clock 10, last value 12, finish 5.2 gives i = 2 to
			// 5 (times 12 to 15), and the last value becomes ceil(15.2) = 16.
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {

				schedule(getId(), i, 300);

			}

			// Records the furthest covered time so later cloudlets do not schedule the same ticks
			// again.
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}

		// Records the cloudlet with the chart value set in processingStrategy, for the final CSV.
		fillFile(cl);
	}

	/**
	 * Recalculate file transfer times
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Transfer time is predicted from where the required files are stored now.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());

		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if this is a
																					// real finish
																					// time
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Here processingStrategy runs before the execution cost is taken.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		// Corrige la perte d'horloge si un event VM_DATACENTER arrive au
		// mauvais moment
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {

			// Same tick scheduling as in processingWithEstimation.
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {

				schedule(getId(), i, 300);

			}

			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}

		// Recorded like the estimated path, so both paths produce one CSV row per cloudlet.
		fillFile(cl);
	}

	/**
	 * Implementation of the main processing strategy
	 * 
	 * @param cl                  The current Cloudlet
	 * @param vm
	 * @param estimatedFinishTime Self-explanatory
	 * @return Transfer time induces by a replication
	 */
	@SuppressWarnings("unlikely-arg-type")
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double result = 0;
		ArrayList<String> replicasFn = new ArrayList<String>();
		// Control Slo

		controlValueSlo = 0;

		// Slo
		if (estimatedFinishTime > getResponseTimeSLO()) {
			// One sample per cloudlet: 1 when its estimated finish time exceeds the SLO, 0
			// otherwise.
			controlValueSlo += this.SloCC.addSample(1);
			addSloViolation(cl, vm);
		} else {
			controlValueSlo += this.SloCC.addSample(0);
		}
		// problematic File
		// Control Chart trigger
		if (controlValueSlo > 0) {
			// Extract problematic file
			List<String> fileLinkedToViolations = new ArrayList<>();
			List<Integer> vmLinkedToViolations = new ArrayList<>();
			List<Integer> nbViolationsFileVm = new ArrayList<>();

			// x file avec leurs y violations
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();

			// file and VM extract
			HashMap<String, Integer> nbViolationFiles = new HashMap<>();
			// Violation data is gathered only between two positive signals and cleared after each
			// one.
			if (!fileThatViolateSlo.isEmpty()) {

				// For each file the loop sums its per-VM counts. Example: file A with VM 4 at 2
				// and VM 7 at 3 gives nbViolationFiles[A] = 5, and A is appended to involvedFiles
				// with 5 at the same index.
				for (String file : fileAndVmThatViolateSlo.keySet()) {

					nbViolationFiles.put(file, 0);

					HashMap<Integer, Integer> vmViolations = fileAndVmThatViolateSlo.get(file);

					for (int vmId : vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file) + vmViolations.get(vmId));

					}

					listNumberViolationFile.add(nbViolationFiles.get(file));

					involvedFiles.add(file);

				}

				// y file avec x violations
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.8);
				for (String pbFile : replicasFn) {
					getFileReplica(pbFile, nbViolationFiles);
				}

			} else {
				System.out.println("Problematic List empty ?");
			}

			// Resets every violation store so the next signal counts only new violations.
			fileThatViolateSlo.clear();
			vmThatViolateSlo.clear();
			fileAndVmThatViolateSlo.clear();
			nbViolationsInSample = 0;
		}

		// Control Chart reaction for excess memory
		if (controlValueSlo < 0) {
			// minLastRead starts at the current clock, so it changes only if some candidate was
			// read earlier than now.
			double minLastRead = CloudSim.clock();

			String minLastReadFile = null;
			Vm minLastReadVm = null;
			// try to delete one file
			for (Vm tmpActVm : this.activeVmList) {
				for (String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					// Only copies added after the initial placement can be deleted; among these,
					// the one with the oldest transaction time on an active VM is chosen.
					if (staticIndividual[tmpActVm.getId()][getIdFile(currentFile)] == 0
							&& currentFile.getTransactionTime() < minLastRead) {
						minLastRead = currentFile.getTransactionTime();
						minLastReadFile = tmpFileName;
						minLastReadVm = tmpActVm;
					}
				}
			}
			// An unchanged minimum means no deletable copy was found, so nothing is removed.
			if (minLastRead != CloudSim.clock()) {

				// A deletion occurred
				HarddriveStorageNew stor = (HarddriveStorageNew) minLastReadVm.getStorage();
				this.newIndividual[minLastReadVm.getId()][getIdFile(stor.getFile(minLastReadFile, false))] = 0;
				minLastReadVm.deleteFileFromStorage(minLastReadFile);

				// The replication counter is decreased by one for the deletion.
				this.incrementReplicationEventCounter(-1);
			}
		}

		// Replication
		if (futureReplication.containsKey(getHierId(vm))) {
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
			for (String neededFile : cl.getRequiredFiles()) {
				if (goodDC.containsKey(neededFile)) {

					// The first VM in list order that stores the file is the copy source.
					Vm source = getVmThatStoreFile(neededFile);

					// Copies to every pending target of the file. An inactive target is activated
					// first, and each copy is marked in newIndividual.
					while (!goodDC.get(neededFile).isEmpty()) {

						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						File realFile = storS.getFile(neededFile).makeReplica();

						Vm targetVm = goodDC.get(neededFile).get(0);
						if (!this.activeVmList.contains(targetVm)) {
							activateVm(targetVm);
						}
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						newIndividual[targetVm.getId()][getIdFile(realFile)] = 1;
						this.incrementReplicationEventCounter();

						// A copy onto the requesting VM costs energy only; a copy to another VM
						// also adds its predicted transfer time to the result.
						if (targetVm.getId() == vm.getId()) {
							this.energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						} else {

							// transfer time from vm to the other

							double tempTime = predictTransferTime(vm, targetVm, realFile);
							this.energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
							result += tempTime;
						}

						goodDC.get(neededFile).remove(targetVm);

					}

					// Empty file lists and then empty hierarchy entries are removed, so
					// containsKey above is true only while work is pending.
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
	 * Add file and vm who violate slo to chart structure
	 * 
	 * @param cl Violation responsibility
	 * @param vm
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {

		// Every required file of the violating cloudlet is blamed once, and its count for this VM
		// goes up by one.
		for (String file : cl.getRequiredFiles()) {
			this.fileThatViolateSlo.add(file);
			this.nbViolationsInSample++;
			this.vmThatViolateSlo.add(vm);

			if (!this.fileAndVmThatViolateSlo.containsKey(file)) {
				this.fileAndVmThatViolateSlo.put(file, new HashMap<Integer, Integer>());
			}
			if (!this.fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())) {
				this.fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}

			this.fileAndVmThatViolateSlo.get(file).replace(vm.getId(),
					fileAndVmThatViolateSlo.get(file).get(vm.getId()) + 1);

		}

	}

	/**
	 * Count the number of violations for a file
	 * 
	 * @param pbFile
	 * @return 0 Dc violation List 1 Reg Violation List
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile) {

		// Counts come from this file's per-VM map; vmThatViolateSlo only supplies the Vm objects
		// needed to look up region and hierarchy id.
		HashMap<Integer, Integer> violationsVm = this.fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer, Integer>> result = new ArrayList<>();

		HashMap<Integer, Integer> violationsReg = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> violationsDC = new HashMap<Integer, Integer>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();

		for (Vm currentVm : this.vmThatViolateSlo) {

			// A VM appears once per blamed file in vmThatViolateSlo, so the id list keeps its
			// count from being added twice.
			if (violationsVm.containsKey(currentVm.getId()) && !alreadyTakenIntoAccountVm.contains(currentVm.getId())) {
				alreadyTakenIntoAccountVm.add(currentVm.getId());

				int regId = currentVm.getRegion();
				int dcId = getHierId(currentVm);

				if (!violationsReg.containsKey(regId))
					violationsReg.put(regId, 0);
				if (!violationsDC.containsKey(dcId))
					violationsDC.put(dcId, 0);

				violationsReg.replace(regId, violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
				violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));

			}

		}

		// The order is fixed: index 0 holds counts per hierarchy id, index 1 counts per region, as
		// getFileReplica expects.
		result.add(violationsDC);
		result.add(violationsReg);

		return result;

	}

	/**
	 * Get the list of problematic file
	 * 
	 * @param involvedFiles
	 * @param listNumberViolationFile
	 * @param targetPercentage
	 * @return the replicas needed
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,
			ArrayList<Integer> listNumberViolationFile, double targetPercentage) {
		ArrayList<String> replicasFn = new ArrayList<String>();

		double solutionPercentage = 0;

		// Greedy selection that removes the chosen entry from both lists, which are mutated.
		// Example: sample total 10, counts A=5, B=3, C=2, target 0.8: A gives 0.5, B gives 0.8,
		// and the loop stops with [A, B].
		do {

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

			// Share of the sample's total violations covered by the chosen file; ties keep the
			// earliest index because the test is strictly greater.
			solutionPercentage += (double) maxNbViolation / (double) this.nbViolationsInSample;

			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);

		} while (solutionPercentage < targetPercentage);

		return replicasFn;
	}

	/**
	 * Get the list of problematic reg
	 * 
	 * @param violationsReg
	 * @param violationsDC
	 * @param nbViolationsFile
	 * @param targetPercentage
	 * @return the number of violations of the selected regions mapped to the dc
	 *         of these regions
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> violationsReg,
			HashMap<Integer, Integer> violationsDC, int nbViolationsFile, double targetPercentage) {

		double solutionPercentage = 0;
		int nbViolationsReg = 0;
		List<Integer> replicaReg = new ArrayList<>();
		List<Integer> replicaDcInReg = new ArrayList<>();
		HashMap<Integer, List<Integer>> nbViolationsDc = new HashMap<Integer, List<Integer>>();

		// Get most problematic
		do {
			int maxNbViolation = -1;
			List<Integer> regId = new ArrayList<>(violationsReg.keySet());

			int maxRegID = regId.get(0);

			for (int currentId = 0; currentId < regId.size(); currentId++) {
				if (violationsReg.get(regId.get(currentId)) > maxNbViolation) {

					maxNbViolation = violationsReg.get(regId.get(currentId));
					maxRegID = regId.get(currentId);

				}
			}

			solutionPercentage += (double) maxNbViolation / (double) nbViolationsFile;

			List<Integer> dcId = new ArrayList<>(violationsDC.keySet());

			for (int currentId : dcId) {
				// Hierarchy ids are region*100 + sub-region (see getHierId), so floorDiv by 100
				// gives back the region: 307 belongs to region 3.
				if (Math.floorDiv(currentId, 100) == maxRegID) {
					replicaDcInReg.add(currentId);

				}
			}

			nbViolationsReg += maxNbViolation;

			replicaReg.add(maxRegID);
			// Removing the chosen region lets the next pass find the next largest.
			violationsReg.remove(maxRegID);

		} while (solutionPercentage < targetPercentage);

		// Returns a single entry: the violation sum of the chosen regions mapped to the hierarchy
		// ids inside them.
		nbViolationsDc.put(nbViolationsReg, replicaDcInReg);

		return nbViolationsDc;
	}

	/**
	 * Get the list of problematic dc
	 * 
	 * @param violationsDC
	 * @param replicaDcInReg
	 * @param nbViolationsReg
	 * @param targetPercentage
	 * @return the replicas needed
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg,
			int nbViolationsReg, double targetPercentage) {

		double solutionPercentage = 0;

		ArrayList<Integer> replicasDc = new ArrayList<Integer>();

		// Same greedy selection among the hierarchy ids of the chosen regions, measured against
		// the regions' violation sum. violationsDC and replicaDcInReg are both mutated.
		do {
			int maxNbViolation = -1;
			int maxDcID = replicaDcInReg.get(0).intValue();

			for (int currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
				if (violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {

					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);

				}
			}

			solutionPercentage += (double) maxNbViolation / (double) nbViolationsReg;

			replicasDc.add(maxDcID);
			violationsDC.remove(maxDcID);
			// indexOf turns the id into a position, so the list removes the element by position
			// rather than treating the id value itself as an index.
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));

		} while (solutionPercentage < targetPercentage);

		return replicasDc;
	}

	/**
	 * Sort the candidate storage Vms by transfer time per size unit
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<Double, List<int[]>>();

		for (Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(this.getVmList(), getVmIdInReg(tempVm));

			// Score is estimated transfer time divided by file size, so a lower score means a
			// faster path per unit of data.
			double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile) / currentFile.getSize();

			// TreeMap keeps the scores ascending, so firstKey is the best; VMs with equal scores
			// share one list of {source id, candidate id} pairs.
			if (!bwSorting.containsKey(tempBwScore)) {
				bwSorting.put(tempBwScore, new ArrayList<int[]>());

			}
			int[] srcDest = { targetToMin.getId(), tempVm.getId() };
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}

	/**
	 * Place the required replicas on dc Fill the "future RPL" structure of the dc
	 * with the targets
	 * 
	 * @param pbFile
	 * @param nbViolationFiles
	 */
	private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles) {

		// Regions and then hierarchy levels are both narrowed to 80% coverage of this file's
		// violations before target VMs are picked.
		List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(pbFile);

		ArrayList<Integer> replicasDC = new ArrayList<Integer>();

		// map(region, nbViolations) & map(dcId, nbViolations)
		HashMap<Integer, Integer> violationsDC = resultSLO.get(0);
		HashMap<Integer, Integer> violationsReg = resultSLO.get(1);

		// most problematic reg and its dc
		HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg, violationsDC,
				nbViolationFiles.get(pbFile), 0.8);
		// Extract mapping reg-nbViolations
		List<Integer> keyTemp = new ArrayList<>(tempResult.keySet());
		int nbViolationsReg = keyTemp.get(0);
		// Extract reg-List<dc>
		List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);

		// most problematic dc
		replicasDC = getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, 0.8);

		List<Vm> allVmStorageCandidate = this.getVmList();
		List<Vm> sourceStorage = new ArrayList<Vm>();
		// Try to find the place to put the replicas
		HashMap<Integer, List<Vm>> storageDcVm = new HashMap<Integer, List<Vm>>();
		HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<Integer, List<Vm>>();
		// Splits every VM: holders of the file become sources, and VMs in the chosen hierarchy
		// levels are split into already used (capacity differs from free space) and empty.
		for (Vm checkVm : allVmStorageCandidate) {
			// If source
			if (checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			} else if (replicasDC.contains(getHierId(checkVm))) {
				// If storage Dc & Vm have capacity
				if (!storageDcVm.containsKey(getHierId(checkVm))) {
					storageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
					nonStorageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
				}

				if (checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()) {
					storageDcVm.get(getHierId(checkVm)).add(checkVm);
				} else {
					nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
				}

			}

		}
		// We calculate bandwidth score for each Vm Hierarchy
		HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		File tempReplicas = stor.getFile(pbFile, false);
		// One target VM is chosen per hierarchy level that received VMs above.
		for (int currentHierhId : storageDcVm.keySet()) {
			List<Vm> storageVm = storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
			// List to hold candidates storage Vm
			List<Vm> tempStoringVmList = new ArrayList<Vm>();

			// A used VM is a candidate only if it has room for the file and does not already hold
			// it.
			for (Vm tempVm : storageVm) {
				if (tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize()
						&& !tempVm.contains(tempReplicas)) {
					tempStoringVmList.add(tempVm);
				}
			}
			if (tempStoringVmList.isEmpty()) {
				System.out.println("fuck");
			}
			TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);

			// Vm Selection
			Vm finalVm = getVmList().get(0);
			boolean found = false;

			if (!bwSorting.isEmpty()) {
				// If no vm have great transfer rate
				if (bwSorting.firstKey() > 0.005) {
					// If no nonStorage VM available
					if (nonStorageVm.isEmpty()) {
						System.out.println("FUCK THIS");
						// With no empty VM, any VM that is neither a source nor a used VM of this
						// level and has more free space than the file is accepted; the last match
						// in list order wins.
						for (Vm otherVm : this.getVmList()) {
							if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)
									&& otherVm.getStorage().getAvailableSpace() > tempReplicas.getSize()) {
								finalVm = otherVm;
								found = true;
							}
						}
					} else {
						// An active empty VM is preferred; otherwise the first empty VM is taken,
						// so this branch always yields a target.
						finalVm = nonStorageVm.get(0);
						for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {

							if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
								finalVm = nonStorageVm.get(indexVM);
								found = true;
							}
						}

						found = true;
					}

				} else {
					// Search the right value
					found = false;
					List<Vm> candidateVms = tempStoringVmList;
					int idVm = 0;

					finalVm = candidateVms.get(0);
					for (int idKey = 0; !found && idKey <= bwSorting.size(); idKey++) {

						for (; !found && idVm <= candidateVms.size(); idVm++) {
							Vm tempVm = candidateVms.get(idVm);
							// The candidate chosen is the first in candidate order that belongs to
							// the lowest score group.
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
			} else if (nonStorageVm.isEmpty()) {
				for (Vm otherVm : this.getVmList()) {
					if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)
							&& otherVm.getStorage().getAvailableSpace() >= tempReplicas.getSize()) {
						finalVm = otherVm;
						found = true;
					}
				}
			} else {
				finalVm = nonStorageVm.get(0);
				for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {

					if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
						finalVm = nonStorageVm.get(indexVM);
						found = true;
					}
				}

				found = true;

			}
			// The target is stored under its own hierarchy id, without duplicate VMs; the copy is
			// made later in processingStrategy.
			if (found) {

				// Insert replication message
				if (!futureReplication.containsKey(getHierId(finalVm)))
					futureReplication.put(getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
				if (!futureReplication.get(getHierId(finalVm)).containsKey(pbFile)) {
					futureReplication.get(getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());
				}
				if (!futureReplication.get(getHierId(finalVm)).get(pbFile).contains(finalVm)) {
					futureReplication.get(getHierId(finalVm)).get(pbFile).add(finalVm);
				}
			} else {
				System.out.println("lol");
			}

		}

	}

	/**
	 * Create the control chart csv file and write its header
	 */
	private void initFile() {

		// Both result lists are created here, so initFile must run before any cloudlet is
		// recorded.
		resultCloudletList = new ArrayList<Cloudlet>();
		resultCCList = new ArrayList<Integer>();

		try {

			// creation du fichier
			java.io.File pathFileUpon = new java.io.File(pathFileCC);

			// mkdir creates only the last folder level of pathFileCC.
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}

			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			// Opening without append overwrites any earlier file of the same name, leaving only
			// the header; rows are appended at shutdown.
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv");

			fileCC.append("Time,ID,File,controlSlo\n");

			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keep the cloudlet and the current control value for the final output
	 */
	private void fillFile(Cloudlet cl) {

		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);

	}

	/**
	 * Write the results in the csv file
	 */
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");

		String finalResult = "";
		int idRes = 0;

		for (int i = 0; i < resultCloudletList.size(); i++) {
			// Each stored cloudlet is cast to CloudletForFile to read its send time.
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);

			// The third column holds the string form of the required-file list, followed by the
			// chart value recorded for that cloudlet.
			finalResult += cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles() + ","
					+ resultCCList.get(i) + "\n";

			idRes++;

			// Write into file part by part (avoid overleap)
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

		// Last transaction
		try {
			// Appends whatever is left after the last full chunk, which may be nothing.
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);
			fileCC.append(finalResult);
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first VM in list order whose storage holds the file, or null when none does.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		for (int i = 0; i < getVmList().size(); i++) {
			Vm tempVm = getVmList().get(i);
			if (tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}

	/**
	 * Changes the chart's target and sample size; it affects only samples added after the call.
	 */
	public void updateSloChart(double target, int size) {
		this.SloCC.updateControlChart(target, size);
	}

	public double getSloChartTarget() {
		return SloCC.getTarget();
	}

	public int getSloChartSampleSize() {
		return SloCC.getSampleSize();
	}

	/**
	 * Get the unique region+sub-region identification you want for DC level
	 * 
	 * @return An unique hierarchical level Id
	 */
	@Override
	public int getHierId(Vm currentVm) {
		// Packs region and sub-region into one id. Example: region 3, sub-region 7 gives 307;
		// getProblematicReg relies on sub-regions staying below 100 to recover the region.
		return (currentVm.getRegion() * 100) + currentVm.getSubRegion();
	}

	/**
	 * Only the chart's sample size changes; the sampleSize field keeps its constructor value.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		this.SloCC.setSampleSize(sampleSize);

	}

}
