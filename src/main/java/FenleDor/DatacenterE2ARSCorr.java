/*
 * Extends a datacenter with an SLO control chart that drives file replication while cloudlets are
 * submitted. Each cloudlet's estimated finish time is compared with the response-time SLO. The
 * result goes into the chart as a 0 or 1 sample, and a violation is also recorded per required
 * file and per VM. When the chart returns a positive control value, the recorded violations are
 * ranked greedily to choose files, then regions, then datacenters covering at least 70% of them.
 * One destination VM per chosen datacenter is queued in futureReplication. Queued replicas are
 * created only when a cloudlet on a VM of that datacenter needs the file, and every cloudlet's
 * control value is appended to a per-datacenter CSV file.
 */
package FenleDor;

import SelriNor.DatacenterEOSpea2FFNoBN;

import bribeDor.UChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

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
 * Relies on the parent for the initial placement (dataReplicationHS), the VM list, activeVmList
 * and the transfer-time and energy estimators used below.
 */
public class DatacenterE2ARSCorr extends DatacenterEOSpea2FFNoBN {

	/**
	 * Rules of the SLO control chart that are checked
	 */
	private int[] activatedRule = {1, 2, 4, 5};
	/**
	 * Set to 100 in both constructors and passed to UChart; setSloChartSampleSize later changes
	 * the chart's value but not this field.
	 */
	int sampleSize;
	// number of sample
	int targetSize;
	// target size of sample
	double target;
	// target for average number of violation in the sample
	UChart SloCC;
	/**
	 * Reset to 0 before each cloudlet and then set from UChart.addSample in processingStrategy;
	 * fillFile writes it in the controlSlo column.
	 */
	protected int controlValueSlo;
	// triggered value for SLO control Chart below or above this value a rule
	// was broken see UChart.java
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	// DC id -> file name -> VMs that will receive a replica
	protected int nbViolationsInSample;
	// not all violation are stored so total number of violation must also be
	// stored
	protected List<String> fileThatViolateSlo;
	// List of Files that caused violations
	protected List<Vm> vmThatViolateSlo;
	// List of Vm that caused violations (same order than for fileThatViolateSlo)
	protected int[][] newIndividual;
	// placement matrix (VM x file), updated when replicas are added
	static int[][] staticIndividual;
	// placement matrix (VM x file) after the initial replication
	protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;
	/**
	 * Both constructors replace this default with a path derived from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/PerfBwNbCC/";
	private FileWriter fileCC;

	/**
	 * Both constructors apply the same chart settings: sample size 100, target size 100 and target
	 * 0.04.
	 */
	public DatacenterE2ARSCorr(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = getName();
		// Drops the last three characters of the datacenter name to get the prefix the regex looks
		// for; the name must have at least three characters.
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize = 100;
		targetSize = 100;
		target = 0.04;
		// Built after the four settings above because it takes them as constructor arguments.
		SloCC = new UChart(sampleSize, activatedRule, target, targetSize);
		futureReplication = new HashMap<>();
		fileThatViolateSlo = new ArrayList<>();
		vmThatViolateSlo = new ArrayList<>();
		fileAndVmThatViolateSlo = new HashMap<>();
		nbViolationsInSample = 0;
		// Runs last, after pathFileCC has been rewritten, so the header goes into the CC
		// directory.
		initFile();
	}

	public DatacenterE2ARSCorr(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize = 100;
		targetSize = 100;
		target = 0.04;
		SloCC = new UChart(sampleSize, activatedRule, target, targetSize);
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer, Integer>>();
		nbViolationsInSample = 0;
		initFile();
	}

	/**
	 * After creating the real replication we create the individual correctly
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// The parent places the initial replicas first; both matrices are then rebuilt from what
		// each VM actually stores.
		super.dataReplicationHS(vmlist, filelist);
		// Rows are indexed by VM id and columns by position in filelist, so VM ids must lie in
		// 0..vmlist.size()-1. Because staticIndividual is static, it is shared by every instance
		// of this class.
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for (Vm currentVm : vmlist)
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

	/**
	 * Submits the cloudlet with the summed transfer time, counts an SLA breach when the
	 * scheduler's estimate exceeds the SLO, and lets processingStrategy sample the chart and
	 * perform pending replicas. Their transfer time is then added before printing and logging.
	 */
	protected void processingWithEstimation(CloudletForFile cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The estimatedFinishTime argument is replaced here by the scheduler's own estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if
																					// this
																					// cloudlet
																					// is
																					// in
																					// the
																					// exec
																					// queue
			if (estimatedFinishTime > getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			// Only a positive, finite estimate schedules the wake-up event and can count as a
			// breach.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// Receives the raw estimate, including a zero or infinite one, so the chart sample is
		// taken for every submitted cloudlet.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		// Schedules one tag-300 event per whole time unit from the last scheduled point up to the
		// new finish, then advances that point so no delay is scheduled twice. Example: clock 10,
		// last value 12 and estimate 4.2 give delays 2, 3 and 4, and the last value becomes 15.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
		// Logs the control value that processingStrategy computed for this cloudlet.
		fillFile(cl);
	}

	/**
	 * Same flow as processingWithEstimation, except the transfer time comes from
	 * predictFileTransferTime and the execution cost is computed after the replication step.
	 */
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double estimatedFinishTime;
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if
																					// this
																					// cloudlet
																					// is
																					// in
																					// the
																					// exec
																					// queue
			if (estimatedFinishTime > getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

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
	 * Returns the extra transfer time spent copying files this cloudlet needs to VMs other than
	 * the requester. It works in two phases. First it samples the chart and, on a signal, plans
	 * replicas from the violations recorded since the last signal. Then it creates any planned
	 * replicas of the cloudlet's files in the VM's datacenter.
	 */
	private double processingStrategy(CloudletForFile cl, Vm vm, double estimatedFinishTime) {

		double result = 0;
		ArrayList<String> replicasFn = new ArrayList<String>();
		ArrayList<Integer> replicasDC = new ArrayList<Integer>();
		controlValueSlo = 0;
		// A violation is sampled as 1 and recorded before planning, so the plan below already
		// includes it.
		if (estimatedFinishTime > getResponseTimeSLO()) {
			controlValueSlo += SloCC.addSample(1);
			this.addSloViolation(cl, vm);
		} else {
			controlValueSlo += SloCC.addSample(0);
		}
		// A positive value means the chart flagged the sample. Only then is a plan built, and the
		// violation record is reset afterwards.
		if (controlValueSlo > 0) {
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String, Integer> nbViolationFiles = new HashMap<String, Integer>();
			// Sums each file's violations over all VMs. involvedFiles and listNumberViolationFile
			// are filled in the same order, so one index links a file to its total.
			if (!fileThatViolateSlo.isEmpty()) {
				for (String file : this.fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					HashMap<Integer, Integer> vmViolations = fileAndVmThatViolateSlo.get(file);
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

				/** Generic way **/
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.7);// 70%
				for (String pbFile : replicasFn) {
					List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(
							pbFile);
					HashMap<Integer, Integer> violationsDC = resultSLO.get(0);
					HashMap<Integer, Integer> violationsReg = resultSLO.get(1);
					// The returned map has a single key, the violation total of the chosen
					// regions, whose value lists the datacenters in those regions that had
					// violations for this file.
					HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg,
							violationsDC, nbViolationFiles.get(pbFile), 0.7);
					List<Integer> keyTemp = new ArrayList<Integer>(tempResult.keySet());
					int nbViolationsReg = keyTemp.get(0);
					List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
					// Among those datacenters, keeps the ones holding 70% of the region total.
					replicasDC = getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg,
							0.7);

					/*********
					 * Now we have DC where we need to do a replica for a file,
					 * let's find the best VM to do this
					 */
					List<Vm> allVmStorageCandidate = this.getVmList();
					List<Vm> sourceStorage = new ArrayList<Vm>();
					HashMap<Integer, List<Vm>> storageDcVm = new HashMap<Integer, List<Vm>>();
					HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<Integer, List<Vm>>();
					// VMs already storing the file become sources. Other VMs in a chosen
					// datacenter are grouped by hierarchical id into non-empty VMs (capacity
					// differs from free space) and empty ones.
					for (Vm checkVm : allVmStorageCandidate) {
						if (checkVm.contains(pbFile)) {
							sourceStorage.add(checkVm);
						} else if (replicasDC.contains(getHierId(checkVm))) {
							if (!storageDcVm.containsKey(getHierId(checkVm))) {
								storageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
								nonStorageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
							}
							if (checkVm.getStorage().getCapacity() != checkVm.getStorage()
									.getAvailableSpace()) {
								storageDcVm.get(getHierId(checkVm)).add(checkVm);
							} else {
								nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
							}
						}
					}
					// The first source supplies the File used for size and transfer estimates, so
					// at least one VM must store the file.
					HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0)
							.getStorage();
					File tempReplicas = stor.getFile(pbFile);
					Vm finalVm;
					boolean found;
					// A chosen datacenter with no VM outside the sources never becomes a key here,
					// so no replica is planned for it.
					for (int currentHierhId : storageDcVm.keySet()) {
						List<Vm> storageVm = storageDcVm.get(currentHierhId);
						List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
						/**
						 * list of candidate that have enough space for this
						 * replica
						 **/
						List<Vm> tempStoringVmList = new ArrayList<Vm>();
						// Only non-empty VMs with room for the file and no copy of it enter the
						// bandwidth ranking.
						for (Vm tempVm : storageVm) {
							if (tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize()) {
								if (!tempVm.contains(tempReplicas)) {
									tempStoringVmList.add(tempVm);
								}
							}
						}
						if (tempStoringVmList.isEmpty()) {
							System.out.println("fuck");
						}
						/**
						 * let the following list that belongs to the current DC
						 * tempStoringVmList, then find an according best VM to
						 * place the replica
						 */
						TreeMap<Double, List<int[]>> bwSorting = new TreeMap<Double, List<int[]>>();// {id
																									// source,
																									// id
																									// dest}
						finalVm = getVmList().get(0);
						// finalVm is used only if found becomes true.
						found = false;
						/**
						 * generate list of Bw and sort them
						 */
						for (Vm tempVm : tempStoringVmList) {
							// Scores each candidate by the estimated transfer time from the VM
							// given by getVmIdInReg, divided by file size. Equal scores share one
							// TreeMap entry, so firstKey holds the fastest candidates.
							Vm targetToMin = VmList.getById(this.getVmList(), getVmIdInReg(tempVm));
							double tempBwScore = estimateFileTransfer(tempVm, targetToMin,
									tempReplicas) / tempReplicas.getSize();
							if (!bwSorting.containsKey(tempBwScore)) {
								bwSorting.put(tempBwScore, new ArrayList<int[]>());
							}
							int[] srcDest = { targetToMin.getId(), tempVm.getId() };
							bwSorting.get(tempBwScore).add(srcDest);
						}
						/***
						 * Choose the best destination VM; when the best
						 * transfer is too slow, take a VM from another list
						 **/
						if (!bwSorting.isEmpty()) {
							// If even the fastest score is above 0.005, the non-empty VMs are
							// skipped. The first empty VM found in activeVmList is preferred,
							// otherwise the first empty VM.
							if (bwSorting.firstKey() > 0.005) {
								if (nonStorageVm.isEmpty()) {
									System.out.println("FUCK THIS");
									// Falls back to any VM that is neither a source nor a
									// non-empty VM of this datacenter and has strictly more free
									// space than the file. The loop does not stop at a match, so
									// the last such VM in the list wins, and it may belong to
									// another datacenter.
									for (Vm otherVm : getVmList()) {
										if (!sourceStorage.contains(otherVm)
												&& !storageVm.contains(otherVm)) {
											if (otherVm.getStorage().getAvailableSpace() > tempReplicas
													.getSize()) {
												finalVm = otherVm;
												found = true;
											}

										}
									}
								} else {
									finalVm = nonStorageVm.get(0);
									/**
									 * Dirty trick: Be sure that the new vm
									 * belongs to the active list
									 */
									for (int indexVM = 0; indexVM < nonStorageVm.size()
											&& !found; indexVM++) {
										if (activeVmList.contains(nonStorageVm.get(indexVM))) {
											finalVm = nonStorageVm.get(indexVM);
											found = true;
										}
									}
									// Forced true so that the first empty VM is used even when
									// none of them is active.
									found = true;
								}
							} else {
								// Fast enough: picks the first candidate, in list order, whose id
								// appears as a destination in the fastest score's entry.
								found = false;
								List<Vm> candidateVms = tempStoringVmList;
								// the VM index is shared by all passes over the keys
								int idVm = 0;
								finalVm = candidateVms.get(0);
								for (int idKey = 0; !found && idKey <= bwSorting
										.size(); idKey++) {
									for (; !found && idVm <= candidateVms
											.size(); idVm++) {
										Vm tempVm = candidateVms.get(idVm);
										List<int[]> listSrcDest = bwSorting
												.get(bwSorting.firstKey());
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
							// tempstoringvm empty
							// Need to choose another VM
							if (nonStorageVm.isEmpty()) {
								// No candidate had room. Same fallback as the slow case, except
								// that free space equal to the file size is accepted.
								for (Vm otherVm : getVmList()) {
									if (!sourceStorage.contains(otherVm)
											&& !storageVm.contains(otherVm)
											&& otherVm.getStorage().getAvailableSpace() >= tempReplicas.getSize()) {
										finalVm = otherVm;
										found = true;
									}
								}
							} else {
								finalVm = nonStorageVm.get(0);
								/**
								 * Dirty trick: Be sure that the new vm belongs
								 * to the active list
								 */
								for (int indexVM = 0; indexVM < nonStorageVm.size()
										&& !found; indexVM++) {
									if (activeVmList.contains(nonStorageVm.get(indexVM))) {
										finalVm = nonStorageVm.get(indexVM);
										found = true;
									}
								}
								found = true;
							}
						}
						if (found) {
							// Queues finalVm under its own hierarchical id and the file name; the
							// contains check keeps a VM from being queued twice for one file.
							if (!futureReplication.containsKey(getHierId(finalVm))) {
								futureReplication.put(getHierId(finalVm),
										new HashMap<String, ArrayList<Vm>>());
							}
							if (!futureReplication.get(getHierId(finalVm))
									.containsKey(pbFile)) {
								futureReplication.get(getHierId(finalVm)).put(pbFile,
										new ArrayList<Vm>());
							}
							if (!futureReplication.get(getHierId(finalVm)).get(pbFile).contains(finalVm)) {
								futureReplication.get(getHierId(finalVm)).get(pbFile).add(finalVm);
							}
						} else {
							System.out.println("lol");
						}
					}
				}
			} else {
				System.out.println("Problematic List empty ?");
			}
			// Cleared after every signal, whether or not a replica was planned, so the next plan
			// sees only newer violations.
			fileThatViolateSlo.clear();
			vmThatViolateSlo.clear();
			fileAndVmThatViolateSlo.clear();
			nbViolationsInSample = 0;
		}
		// Runs for every cloudlet. Queued replicas for the requester's datacenter are created only
		// for files this cloudlet needs; other queued files wait for a later cloudlet.
		if (futureReplication.containsKey(getHierId(vm))) {
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
			for (String neededFile : cl.getRequiredFiles()) {
				if (goodDC.containsKey(neededFile)) {
					// Copies from the first VM in list order that stores the file.
					Vm source = getVmThatStoreFile(neededFile);
					while (!goodDC.get(neededFile).isEmpty()) {
						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						// A new replica is made for each target, so every disk gets its own File
						// object.
						File realFile = storS.getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						// activate the target VM if it is not running
						if (!activeVmList.contains(targetVm)) {
							activateVm(targetVm);
						}
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						// Marks the placement matrix at the target's VM id and the column returned
						// by getIdFile.
						newIndividual[targetVm.getId()][getIdFile(realFile)] = 1;
						incrementReplicationEventCounter();
						// A replica on the requesting VM costs only local energy and no delay. Any
						// other target adds its predicted transfer time, so several targets add
						// up.
						if (targetVm.getId() == vm.getId()) {
							energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						} else {
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(),
									tempTime);
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// Removes the emptied file entry and then the emptied datacenter entry, so the
					// containsKey test above is false when nothing is pending.
					if (goodDC.get(neededFile).isEmpty()) {
						futureReplication.get(getHierId(vm)).remove(neededFile);
					}
					if (futureReplication.get(getHierId(vm)).isEmpty()) {
						futureReplication.remove(getHierId(vm));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Records one violation per required file. A cloudlet needing three files adds 3 to
	 * nbViolationsInSample, appends three pairs to the parallel lists and increments each (file,
	 * VM id) count. So nbViolationsInSample always equals the sum of the counts in
	 * fileAndVmThatViolateSlo.
	 */
	private void addSloViolation(CloudletForFile cl, Vm vm) {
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
			fileAndVmThatViolateSlo.get(file).replace(vm.getId(),
					fileAndVmThatViolateSlo.get(file).get(vm.getId()) + 1);
		}
	}

	/**
	 * Returns [violations per datacenter id, violations per region] for one file. vmThatViolateSlo
	 * only maps VM ids back to Vm objects, and a repeated VM is counted once. Example: counts {VM
	 * 3: 2, VM 7: 1}, with VM 3 in region 1 sub-region 2 and VM 7 in region 1 sub-region 5, give
	 * {102: 2, 105: 1} and {1: 3}.
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile) {
		HashMap<Integer, Integer> violationsVm = fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer, Integer>> result = new ArrayList<>();
		HashMap<Integer, Integer> violationsReg = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> violationsDC = new HashMap<Integer, Integer>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<Integer>();
		for (Vm currentVm : this.vmThatViolateSlo) {
			if (violationsVm.containsKey(currentVm.getId())
					&& !alreadyTakenIntoAccountVm.contains(currentVm.getId())) {
				alreadyTakenIntoAccountVm.add(currentVm.getId());
				int regId = currentVm.getRegion();
				int dcId = getHierId(currentVm);
				if (!violationsReg.containsKey(regId)) {
					violationsReg.put(regId, 0);
				}
				if (!violationsDC.containsKey(dcId)) {
					violationsDC.put(dcId, 0);
				}
				violationsReg.replace(regId,
						violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
				violationsDC.replace(dcId,
						violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
			}
		}
		result.add(violationsDC);
		result.add(violationsReg);
		return result;
	}

	/**
	 * Repeatedly removes the file with the highest count (the first on ties) and adds its share of
	 * nbViolationsInSample until the target is reached; both input lists are changed. Example:
	 * A=5, B=3 and C=2 out of 10 with 0.7 gives 0.5, then 0.8, so [A, B].
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,
			ArrayList<Integer> listNumberViolationFile, double targetPercentage) {
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		do {
			int maxNbViolation = -1;
			int maxId = -1;
			String maxFile = involvedFiles.get(0);
			for (int currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {
				if (listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxId = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			solutionPercentage += (double) maxNbViolation / nbViolationsInSample;
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxId);
			involvedFiles.remove(maxId);
		} while (solutionPercentage < targetPercentage);
		return replicasFn;
	}

	/**
	 * Same greedy loop over regions, with shares relative to nbViolationsFile. Each chosen region
	 * adds the datacenter ids whose id / 100 equals it, matching getHierId. Example: {1: 3, 2: 1}
	 * out of 4 stops after region 1 at 0.75 and returns {3: DCs of region 1}.
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(
			HashMap<Integer, Integer> violationsReg, HashMap<Integer, Integer> violationsDC,
			int nbViolationsFile, double targetPercentage) {
		double solutionPercentage = 0;
		int nbViolationsReg = 0;
		List<Integer> replicaReg = new ArrayList<Integer>();
		List<Integer> replicaDcInReg = new ArrayList<Integer>();
		HashMap<Integer, List<Integer>> nbViolationsDc = new HashMap<Integer, List<Integer>>();

		do {
			int maxNbViolation = -1;
			List<Integer> regId = new ArrayList<Integer>(violationsReg.keySet());
			int maxRegID = regId.get(0);
			for (int currentId = 0; currentId < regId.size(); currentId++) {
				if (violationsReg.get(regId.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsReg.get(regId.get(currentId));
					maxRegID = regId.get(currentId);
				}
			}
			solutionPercentage += (double) maxNbViolation / nbViolationsFile;
			List<Integer> dcId = new ArrayList<Integer>(violationsDC.keySet());
			for (int currentId : dcId) {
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
	 * Same greedy loop over the datacenters of the chosen regions, with shares relative to the
	 * region total; chosen ids are removed from both inputs. Example: {102: 2, 105: 1} with total
	 * 3 reaches 0.67 and then 1.0, giving [102, 105].
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC,
			List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage) {
		double solutionPercentage = 0;
		ArrayList<Integer> replicasDc = new ArrayList<Integer>();
		do {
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
	 * Init file
	 *
	 */
	private void initFile() {
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!(pathFileUpon.exists()))
				pathFileUpon.mkdir();

			pathFileUpon = new java.io.File(pathFileCC);
			if (!(pathFileUpon.exists()))
				pathFileUpon.mkdir();
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv");

			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one line per cloudlet: clock, cloudlet id, the required files in List.toString form
	 * and controlValueSlo. The writer is reopened in append mode for each line, so no handle stays
	 * open between calls.
	 */
	private void fillFile(CloudletForFile cl) {
		try {
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);
			fileCC.append(CloudSim.clock() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles()
					+ "," + controlValueSlo + "\n");
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first VM in list order whose storage holds the file name, or null when no VM
	 * does.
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
	 * Following method return or update data related to Slo Control Chart
	 *
	 */

	public void updateSloChart(double target, int size) {
		SloCC.updateControlChart(target, size);
	}

	public double getSloChartTarget() {
		return SloCC.getTarget();
	}

	public int getSloChartSampleSize() {
		return SloCC.getSampleSize();
	}

	/**
	 * Encodes region and sub-region as region*100 + sub-region, so region 3, sub-region 7 gives
	 * 307. getProblematicReg recovers the region by floorDiv by 100, which holds while sub-regions
	 * stay within 0–99.
	 */
	@Override
	public int getHierId(Vm currentVm) {
		return currentVm.getRegion() * 100 + currentVm.getSubRegion();
	}

	public void setSloChartSampleSize(int sampleSize) {
		this.SloCC.setSampleSize(sampleSize);
	}
}
