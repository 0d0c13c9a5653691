/*
 * Runs one control chart per datacenter (keyed by getHierId) on response-time SLO breaches and
 * uses its signal to add or remove file replicas. Each processed cloudlet adds a 1 to its VM's
 * chart when the scheduler's finish estimate exceeds the SLO, and a 0 otherwise. A positive chart
 * value picks the files behind most recorded violations and plans a target VM for each in
 * futureReplication. A negative value deletes a share of the dynamically created replicas. Planned
 * copies are only made when a later cloudlet on that datacenter requests the file.
 * dataReplicationHS must run before any cloudlet is processed, and each cloudlet's chart value is
 * written to a CSV at shutdown.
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

public class DatacenterCorrDCWDPerc extends DatacenterSLOSpea2FFNoBN {
	
	/**
	 * Handed unchanged to every PChart built in dataReplicationHS.
	 */
	private int[] activatedRule = {1,2,4,5};
	int sampleSize;
	int targetSize;
	double target;
	HashMap<Integer,PChart> SloCC;
	/**
	 * Value returned by the chart for the cloudlet being processed, reset for each cloudlet and
	 * logged by fillFile.
	 */
	protected int controlValueSlo;
	/**
	 * Datacenter id, then file name, then the VMs planned to receive a replica of that file;
	 * entries are removed once the copies are made.
	 */
	protected HashMap<Integer,HashMap<String,ArrayList<Vm>>> futureReplication;
	/**
	 * Share of the datacenter's dynamic replicas deleted on a negative signal, for example
	 * floor(25 * 0.1) = 2.
	 */
	double prop;
	/**
	 * Counts one per required file of each violating cloudlet since the last positive signal, so
	 * it equals the sum of the per-file totals built in processingStrategy.
	 */
	protected HashMap<Integer,Integer> nbViolationsInSample;
	/**
	 * Names are kept with duplicates; processingStrategy only tests this list for emptiness.
	 */
	protected HashMap<Integer,List<String>> fileThatViolateSlo;
	protected HashMap<Integer,List<Vm>> vmThatViolateSlo;
	/**
	 * Placement right after initial replication, indexed [vm id][file index]; being static, it is
	 * shared by all instances and rebuilt by every dataReplicationHS call, and deleteReplica never
	 * removes a copy marked 1 here.
	 */
	static int[][] staticIndividual;
	/**
	 * Current placement, updated whenever processingStrategy adds or deleteReplica removes a copy.
	 */
	protected int[][] newIndividual;
	/**
	 * Number of dynamic replicas currently held per datacenter, the base for prop.
	 */
	protected HashMap<Integer,Integer> replicaCreated;
	/**
	 * Datacenter id, then file name, then VM id, then number of violations seen for that pair.
	 */
	protected HashMap<Integer,HashMap<String,HashMap<Integer,Integer>>> fileAndVmThatViolateSlo;
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/CorrDCWDPerc/";
    private FileWriter fileCC;
	/**
	 * Parallel to resultCCList: index i holds a cloudlet and the chart value it produced.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;

	/**
	 * Passes the energy and cost profiles to the superclass, then sets up the same chart state as
	 * the shorter constructor.
	 */
	public DatacenterCorrDCWDPerc(
			String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost,
			int nbVmPerDc,
			int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, 
				schedulingInterval, 
				nbVmPerHost, nbVmPerDc, nbVmPerReg, 
				energyProfils, vmEnergyProfile, 
				costProfils, vmCostProfile, print,wayToResult);
		String dcName = getName();
		// Drops the last three characters of the entity name to form the prefix the result path is
		// matched against.
		dcName = dcName.substring(0,dcName.length()-3);
		// Keeps the two directory levels after the prefix and swaps the CSV name for a CC
		// directory, for example prefix "Dc" turns "DcA/run/res.csv" into "DcA/run/CC/"; with no
		// match the path stays unchanged.
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		// Chart sample size and target proportion; targetSize starts equal to sampleSize.
		sampleSize = 370;
		targetSize = sampleSize;
		target = 0.025;
		SloCC = new HashMap<Integer,PChart>();
		futureReplication = new HashMap<Integer,HashMap<String,ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer,List<String>>();
		vmThatViolateSlo = new HashMap<Integer,List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer,HashMap<String,HashMap<Integer,Integer>>>();
		nbViolationsInSample = new HashMap<Integer,Integer>();
		replicaCreated = new HashMap<Integer,Integer>();
		prop = 0.1;
		initFile();
	}
	
	public DatacenterCorrDCWDPerc(
			String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost,
			boolean print,
			String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, 
				schedulingInterval, 
				nbVmPerHost, print,wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0,dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize = 370;
		targetSize = sampleSize;
		target = 0.025;
		SloCC = new HashMap<Integer,PChart>();
		futureReplication = new HashMap<Integer,HashMap<String,ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer,List<String>>();
		vmThatViolateSlo = new HashMap<Integer,List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer,HashMap<String,HashMap<Integer,Integer>>>();
		nbViolationsInSample = new HashMap<Integer,Integer>();
		replicaCreated = new HashMap<Integer,Integer>();
		prop = 0.1;
		initFile();
	}

    @Override
	public void shutdownEntity() {
    	// Results are flushed before the superclass shuts the entity down.
    	printAllResults();
    	super.shutdownEntity();
   	}
    
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		super.dataReplicationHS(vmlist, filelist);
		List<Integer> listIdDc = new ArrayList<Integer>();
		// Both matrices are indexed by vm.getId(), so VM ids must lie in 0 to vmlist.size()-1.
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
				
				// Collects each distinct datacenter id once, so one chart is created per
				// datacenter that holds a VM.
				if (!listIdDc.contains(getHierId(currentVm))) {
					listIdDc.add(getHierId(currentVm));
				}
			}
		// processingStrategy looks these maps up by the VM's datacenter id without null checks, so
		// a VM whose datacenter was not listed here cannot be processed.
		for (int IdDc : listIdDc) {
			SloCC.put(IdDc, new PChart(sampleSize,activatedRule,target,targetSize));
			fileThatViolateSlo.put(IdDc, new ArrayList<String>());
			vmThatViolateSlo.put(IdDc, new ArrayList<Vm>());
			fileAndVmThatViolateSlo.put(IdDc,new HashMap<String,HashMap<Integer,Integer>>());
			nbViolationsInSample.put(IdDc, 0);
			replicaCreated.put(IdDc, 0);
		}
	}

	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		// The estimate passed in is replaced by the scheduler's own result.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// The breach is counted on the scheduler estimate, before any replication time is
			// added.
			if(estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			// The datacenter event is scheduled at the estimate without replication time.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The replication transfer time returned by processingStrategy is added to the finish
		// time that is printed and scheduled.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Here the transfer time is predicted for the required files instead of being supplied by
		// the caller.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		// The chart sees the scheduler estimate; the returned replication time only affects the
		// printed and scheduled finish time.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
		
	}

	
	/**
	 * Feeds the chart, acts on its signal, then performs any planned copies of files this cloudlet
	 * needs, returning the summed transfer time to remote targets.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double result = 0.0;
		controlValueSlo = 0;
		if (estimatedFinishTime > getResponseTimeSLO()){
			controlValueSlo += SloCC.get(getHierId(vm)).addSample(1);
			// The current violation is recorded after the sample, so it is included when the same
			// sample triggers a positive signal.
			addSloViolation(cl,vm);
		} else {
			controlValueSlo += SloCC.get(getHierId(vm)).addSample(0);
		}
		
		// Positive chart signal: plan replicas of the files causing most violations
		if (controlValueSlo > 0) {
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String,Integer> nbViolationFiles = new HashMap<String,Integer>();
			ArrayList<String> replicasFn = new ArrayList<String>();
			ArrayList<File> replicasFile = new ArrayList<File>();
			// Empty only when no violation was recorded on this datacenter since the last positive
			// signal.
			if (!fileThatViolateSlo.get(getHierId(vm)).isEmpty()) {
				HashMap<String, HashMap<Integer,Integer>> tempFileAndVmThatViolateSlo = fileAndVmThatViolateSlo.get(getHierId(vm));
				for (String file : tempFileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file,0);
					HashMap<Integer,Integer> vmViolations = tempFileAndVmThatViolateSlo.get(file);
					for (int vmId : vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						// Per-file total over all VMs, for example f1 violated twice on VM 3 and
						// once on VM 7 gives 3.
						nbViolationFiles.replace(file, nbViolationFiles.get(file) + vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				// Files covering at least 80% of the recorded violations.
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.8, getHierId(vm));
				for (String filename : replicasFn) {
					// The File object is taken from the first active VM holding the name; a name
					// that no active VM holds gets no plan.
					for (Iterator<Vm> iterator = activeVmList.iterator(); iterator.hasNext();) {
						Vm tempStor = iterator.next();
						if (tempStor.contains(filename)) {
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}
				for (File pbFile : replicasFile) {
					getFileReplica(pbFile,nbViolationFiles,getHierId(vm));
				}
	        } else {
				System.out.println("Problematic List empty ?");
	        }
			// Every positive signal starts a new violation window for this datacenter, whether or
			// not a replica was planned.
			fileThatViolateSlo.get(getHierId(vm)).clear();
			vmThatViolateSlo.get(getHierId(vm)).clear();
			fileAndVmThatViolateSlo.get(getHierId(vm)).clear();
			nbViolationsInSample.replace(getHierId(vm), 0);
		}

		// Negative chart signal: drop some of the dynamically created replicas
		if (controlValueSlo < 0) {
			// Replicas are deleted before the planned copies below are made.
			deleteReplica(vm);
		}
		
		// Perform the replications planned for this DC when one of their files is requested
		if (futureReplication.containsKey(getHierId(vm))) {
			// Only plans of the requesting VM's datacenter, and only files this cloudlet requires,
			// are carried out.
			HashMap<String,ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
			for(String neededFile : cl.getRequiredFiles()) {
				if (goodDC.containsKey(neededFile)) {
					// Copies come from the first VM in getVmList that stores the file, which may
					// be outside this datacenter.
					Vm source = getVmThatStoreFile(neededFile);
					while (!goodDC.get(neededFile).isEmpty()) {
						File realFile = source.getStorage().getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						// An inactive target is activated before it receives the file.
						if (!activeVmList.contains(targetVm)) {
							activateVm(targetVm);
						}
						stor.addFile(realFile);
						vmStoringFile.get(realFile.getName()).add(targetVm);
						newIndividual[targetVm.getId()][getIdFile(realFile)] = 1;
						replicaCreated.replace(getHierId(targetVm), replicaCreated.get(getHierId(targetVm))+1);
						incrementReplicationEventCounter();
						// A copy onto the requesting VM adds no time; each copy to another VM adds
						// its predicted transfer time, for example 1.5 s and 2.0 s add 3.5 s.
						if (targetVm.getId() == vm.getId()) {
							energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						} else {
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm,targetVm,realFile.getSize(),tempTime);
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// The loop above empties the list, so the file entry is always removed,
					// followed by the datacenter entry once it has no files left.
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
	 * One call per required file increments all three trackers, so a cloudlet needing three files
	 * adds 3 to nbViolationsInSample.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		int IdDc = getHierId(vm);
		for (String file : cl.getRequiredFiles()) {
			fileThatViolateSlo.get(IdDc).add(file);
			nbViolationsInSample.replace(IdDc, nbViolationsInSample.get(IdDc) + 1);
			vmThatViolateSlo.get(IdDc).add(vm);
			if (!fileAndVmThatViolateSlo.get(IdDc).containsKey(file)) {
				fileAndVmThatViolateSlo.get(IdDc).put(file, new HashMap<Integer,Integer>());
			}
			if (!fileAndVmThatViolateSlo.get(IdDc).get(file).containsKey(vm.getId())) {
				fileAndVmThatViolateSlo.get(IdDc).get(file).put(vm.getId(), 0);
			}
			fileAndVmThatViolateSlo.get(IdDc).get(file)
					.replace(vm.getId(), fileAndVmThatViolateSlo.get(IdDc).get(file).get(vm.getId()) + 1);
		}
	}
	
	// Picks the most violating files until they account for targetPercentage of the sample's violations
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage, int IdDc) {
		// Greedy selection that removes picked entries from both input lists, so the caller's
		// lists are changed.
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		do {
			int maxNbViolation = -1;
			int maxIndex = -1;
			String maxFile = involvedFiles.get(0);
			for (int currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {
				// Strict comparison keeps the earliest file among equal counts.
				if( listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			// Example: counts 5, 3 and 2 out of 10 pick the first file (0.5), then the second
			// (0.8), and stop since 0.8 is not below 0.8.
			solutionPercentage += (double)(maxNbViolation) / (double)(nbViolationsInSample.get(IdDc));
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		} while (solutionPercentage < targetPercentage);
		
		return replicasFn;
	}
	
	/**
	 * Groups candidate VMs by transfer cost per unit of file size in ascending order; equal scores
	 * share one list.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();
		for (Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm));
			// Estimated transfer time divided by file size, so a lower score means a faster link
			// per unit.
			double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile) / currentFile.getSize();
			if (!bwSorting.containsKey(tempBwScore)) {
				bwSorting.put(tempBwScore, new ArrayList<>());
			}
			// Pairs hold the id of the VM found by getVmIdInReg, then the candidate's id;
			// getFileReplica matches the candidate through index 1.
			int[] srcDest = {targetToMin.getId(),tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	
	/**
	 * Chooses one VM in the given datacenter to receive pbFile and adds it to futureReplication
	 * without copying anything yet.
	 */
	private void getFileReplica(File pbFile, HashMap<String,Integer> nbViolationFiles, int IdDC) {
		List<Vm> allVmStorageCandidate = getListOfVmInDc().get(IdDC);
		List<Vm> sourceStorage = new ArrayList<>();
		List<Vm> storageVm = new ArrayList<>();
		List<Vm> nonStorageVm = new ArrayList<>();
		// Splits VMs into holders of the file, VMs that already store other files and have room
		// for it, and VMs that store nothing; VMs with files but too little space are left out.
		for (Vm checkVm : allVmStorageCandidate) {
			if (checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			} else if (checkVm.getStorage().getFileNameList().size() > 0) {
				if (checkVm.getStorage().getAvailableSpace() >= pbFile.getSize() && !checkVm.contains(pbFile)) {
					storageVm.add(checkVm);
				}
			} else{
				nonStorageVm.add(checkVm);
			}
		}
		TreeMap<Double, List<int[]>> bwSorting = getBwScore(pbFile, storageVm);
		Vm finalVm = getVmList().get(0);
		boolean found = false;
		if (!bwSorting.isEmpty()) {
			// When even the best storing VM costs more than 0.005 per unit, an empty VM is
			// preferred: the first active one, else the first in the list; with no empty VM
			// nothing is planned.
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
				// Picks the first VM in storageVm order that belongs to the lowest-score group;
				// every such group member comes from storageVm.
				found = false;
				List<Vm> candidateVms = storageVm;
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
			// With no storing candidate, the same empty-VM choice as above is used.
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
		// The plan is filed under the chosen VM's own datacenter id, and a VM is never listed
		// twice for the same file.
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
	
	/**
	 * Resets the result lists and overwrites the chart CSV with only its header; mkdir creates
	 * just the last directory level, so its parent must already exist.
	 */
	private void initFile() {
		resultCloudletList = new ArrayList<Cloudlet>();
		resultCCList = new ArrayList<Integer>();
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
	
	// Deletes the least recently read dynamic replicas of the DC
	private void deleteReplica(Vm currentVm) {
		// Rounded down, so with fewer than 10 dynamic replicas nothing is deleted.
		int numberReplicaDeleted = (int) Math.floor(replicaCreated.get(getHierId(currentVm)) * prop);
		if (numberReplicaDeleted > 0) {
			TreeMap<Double,List<String>> minLastRead = new TreeMap<Double,List<String>>();
			HashMap<String,List<Vm>> fileOnVm= new HashMap<String,List<Vm>>();
			for (Vm tmpVm : getListOfVmInDc().get(getHierId(currentVm))) {
				for (String tmpFileName : tmpVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpVm.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					// Only copies absent from the initial placement are candidates, ordered by
					// their transaction time.
					if (staticIndividual[tmpVm.getId()][getIdFile(currentFile)] == 0) {
						double currentTimeRead = currentFile.getTransactionTime();
						if (!minLastRead.containsKey(currentTimeRead)) {
							minLastRead.put(currentTimeRead, new ArrayList<String>());
						}
						if (!fileOnVm.containsKey(tmpFileName)) {
							fileOnVm.put(tmpFileName, new ArrayList<Vm>());
						}
						minLastRead.get(currentTimeRead).add(tmpFileName);
						fileOnVm.get(tmpFileName).add(tmpVm);
					}
				}
			}
			// Nothing is deleted when the oldest candidate's time equals the current clock.
			if (minLastRead.firstKey() != CloudSim.clock()) {
				while (numberReplicaDeleted > 0) {
					double minVal = minLastRead.firstKey();
					String minFile = minLastRead.get(minVal).get(0);
					for (Vm tmpVm : fileOnVm.get(minFile)) {
						HarddriveStorageNew stor = (HarddriveStorageNew) tmpVm.getStorage();
						// Deletes one copy whose time matches the smallest key, updates every
						// tracker, and lowers the replication counter; each loop pass uses up one
						// deletion.
						if (stor.getFile(minFile, false).getTransactionTime() == minVal) {
							File tmpFile = stor.getFile(minFile, false);
							tmpVm.deleteFileFromStorage(minFile);
							vmStoringFile.get(minFile).remove(tmpVm);
							newIndividual[tmpVm.getId()][getIdFile(tmpFile)] = 0;
							minLastRead.get(minVal).remove(0);
							if (minLastRead.get(minVal).isEmpty()) {
								minLastRead.remove(minVal);
							}
							fileOnVm.get(minFile).remove(tmpVm);
							if (fileOnVm.get(minFile).isEmpty()) {
								fileOnVm.remove(minFile);
							}
							replicaCreated.replace(getHierId(tmpVm), replicaCreated.get(getHierId(tmpVm))-1);
							incrementReplicationEventCounter(-1);
							break;
						}
					}
					numberReplicaDeleted--;
				}
			}
		}
	}
	
	/**
	 * Must run once per cloudlet after the chart value is set, so both lists stay aligned.
	 */
	private void fillFile(Cloudlet cl) {
		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);
	}
	
	
    /**
     * Appends rows to the CSV in batches of 5000 and then writes the remainder; every stored
     * cloudlet must be a CloudletForFile.
     */
    protected void printAllResults(){
    	System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes = 0;
		for(int i = 0; i < resultCloudletList.size(); i++) {
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			// Row of send time, cloudlet id, required file list and chart value, matching
			// initFile's header.
			finalResult += cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles()  + "," + resultCCList.get(i) + "\n";
			idRes += 1;
    		// After each batch, garbage collection is requested and used and total memory are
    		// printed in MB.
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
    	    	        + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024*1024)
    	    	    	+ "\t Total :" + Runtime.getRuntime().totalMemory() / (1024*1024));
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
	 * Scans getVmList in order and returns the first holder, or null when no VM stores the name.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		for (int i=0; i<getVmList().size(); i++) {
			Vm tempVm = getVmList().get(i);
			if (tempVm.getStorage().contains(fileName) ) {
				return tempVm;
			}
		}
		return null;
	}

	/**
	 * Applies the same target and size to every datacenter's chart.
	 */
	public void updateSloChart(double target, int size) {
		for (int IdDc : SloCC.keySet()) {
			SloCC.get(IdDc).updateControlChart(target, size);
		}
	}
	
	/**
	 * Returns the value of whichever chart the map yields first, or -1 before dataReplicationHS
	 * has created any chart.
	 */
	public double getSloChartTarget() {
		for (int IdDc : SloCC.keySet()) {
			return SloCC.get(IdDc).getTarget();
		}
		return -1;
	}
	
	public int getSloChartSampleSize() {
		for (int IdDc : SloCC.keySet()) {
			return SloCC.get(IdDc).getSampleSize();
		}
		return -1;
	}
	
	/**
	 * Only the charts change; the sampleSize field keeps its value.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		for (int IdDc : SloCC.keySet()) {
			SloCC.get(IdDc).setSampleSize(sampleSize);
		}
	}
}
