/*
 * Tracks response-time SLO breaches for each datacenter group on a PChart control chart and adds
 * or removes file replicas based on the chart's result. Each submitted cloudlet's estimated finish
 * time is compared with the SLO, and the chart for the VM's group gets a sample of 1 or 0.
 * Breaches are also tallied per required file and per VM. A positive control value picks the files
 * behind most of the tallied violations and queues a target VM for each of them in
 * futureReplication. A negative value deletes the least recently read replica that was not in the
 * initial placement. Queued copies are made when a later cloudlet in that group needs the file,
 * and each cloudlet's control value is buffered and written to CSV at shutdown.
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
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.lists.VmList;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterCorrDCWD extends  DatacenterSLOSpea2FFNoBN {

 /**
  * Rule numbers handed to every PChart created in dataReplicationHS.
  */
 private int[] activatedRule = { 1, 2, 4, 5 };
 /**
  * These three chart settings are read only when dataReplicationHS builds the charts, so charts
  * that already exist change only through updateSloChart or setSloChartSampleSize.
  */
 int sampleSize;
 int targetSize;
 double target;

/**
 * One chart per group id. processingStrategy expects an entry for the group of every VM that runs
 * a cloudlet.
 */
HashMap<Integer, PChart> SloCC;

/**
 * Last value returned by the chart for the current cloudlet; reset to 0 before each submission and
 * recorded by fillFile.
 */
protected int controlValueSlo;

/**
 * Group id to file name to the VMs queued to receive a copy; getFileReplica fills it and
 * processingStrategy drains it.
 */
protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
/**
 * Counts one per required file of each violating cloudlet since the last reset, so a breaching
 * cloudlet that needs 3 files adds 3.
 */
protected HashMap<Integer, Integer> nbViolationsInSample;
protected HashMap<Integer, List<String>> fileThatViolateSlo;
protected HashMap<Integer, List<Vm>> vmThatViolateSlo;

/**
 * Static, so every instance of this class shares it; holds the initial placement as [vm id][file
 * index], and a 0 marks a replica that may later be evicted.
 */
static int[][] staticIndividual;
/**
 * Current placement, same indexing; set to 1 when a replica is added and to 0 when one is evicted.
 */
protected int[][] newIndividual;
//HashMap<dcId, HashMap<filename ,HashMap<vmId, NumberOfVioSLA>>
protected HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> fileAndVmThatViolateSlo;


private String pathFileCC = System.getProperty("user.dir")+ "experience/output/CorrDCWD/";
private FileWriter fileCC;
/**
 * Parallel to resultCCList: entry i of each belongs to the same processed cloudlet.
 */
protected  List<Cloudlet> resultCloudletList;
protected  List<Integer> resultCCList;

	public DatacenterCorrDCWD(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print ,String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,
				vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = this.getName();
		// Drops the last three characters of the name, e.g. "AlphaDC1" becomes "Alpha".
		dcName = dcName.substring(0, dcName.length() - 3);
		// With that name, "res/AlphaDC1/run2/out.csv" becomes "res/AlphaDC1/run2/CC/"; if the
		// pattern does not match, the path is left unchanged.
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		this.setPrintOpti(false);
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;
		SloCC = new HashMap<Integer, PChart>();
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer, List<String>>();
		vmThatViolateSlo= new HashMap<Integer, List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>>();
		nbViolationsInSample = new HashMap<Integer, Integer>();
		// Must run after pathFileCC is set, since it creates the folder and the CSV header there.
		initFile();
		
		
	}

	public DatacenterCorrDCWD(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print ,String wayToResult) throws Exception {
		// Same setup as the full constructor, built on the parent's shorter constructor; the two
		// bodies must stay in step.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		this.setPrintOpti(false);
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;
		SloCC = new HashMap<Integer, PChart>();
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer, List<String>>();
		vmThatViolateSlo= new HashMap<Integer, List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>>();
		nbViolationsInSample = new HashMap<Integer, Integer>();
		initFile();
		
	}
	
	@Override
	public void shutdownEntity() {
		// Writes the buffered control-chart rows before the parent shuts the entity down.
		printAllResults();
		super.shutdownEntity();
	}
	
	
	
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// The parent places the initial files first, so both matrices take a snapshot of that
		// placement.
		super.dataReplicationHS(vmlist,filelist);
		List<Integer> listIdDc = new ArrayList<Integer>();
		// Rows are indexed by VM id, so every id must be below vmlist.size().
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for (Vm currentVm : vmlist) {
			
			for (int idFile=0; idFile<filelist.size(); idFile++) {
				File currentFile = filelist.get(idFile);

				if(currentVm.contains(currentFile)) {
					staticIndividual[currentVm.getId()][idFile] =1;
					newIndividual[currentVm.getId()][idFile] =1;	
				}else {
					staticIndividual[currentVm.getId()][idFile] =0;
					newIndividual[currentVm.getId()][idFile] =0;
				}
			}
			if(!listIdDc.contains(this.getHierId(currentVm))) {
				listIdDc.add(this.getHierId(currentVm));
			}
		}
		// Each call replaces the group's chart and clears its violation tallies.
		for (int idDc : listIdDc) {
			SloCC.put(idDc, new PChart(sampleSize, activatedRule, target, targetSize));
			this.fileThatViolateSlo.put(idDc, new  ArrayList<String>());
			this.vmThatViolateSlo.put(idDc, new  ArrayList<Vm>());
			this.fileAndVmThatViolateSlo.put(idDc, new HashMap<String, HashMap<Integer, Integer>>());
			this.nbViolationsInSample.put(idDc, 0);
		}
		
	}

	// Submits the cloudlet, then feeds the SLO control chart and applies pending replications.
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
		// Cleared so a value left from the previous cloudlet is never recorded.
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		// The estimate passed in is overwritten by the scheduler's own result.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime >this.getResponseTimeSLO() ) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); 
		}
		// Only the side effects of this call are used; its return value is dropped.
		getCloudletExecutionCost(cl.getCloudletLength());
		// Adds the transfer time of replicas copied to other VMs, so the printed time and the
		// scheduled event include it.
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}

	// Submits the cloudlet, then feeds the SLO control chart and applies pending replications.
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime >this.getResponseTimeSLO() ) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); 
		}
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	
	/**
	 * Feeds the chart, reacts to its sign, then copies any queued replicas this cloudlet needs;
	 * returns the summed transfer time of copies made to VMs other than the requester.
	 */
	private double  processingStrategy(Cloudlet cl, Vm vm,double estimatedFinishTime) {
		double result =0;
		controlValueSlo = 0;
		// Unlike the breach counter in the callers, this test is not limited to positive, finite
		// estimates.
		if(estimatedFinishTime >this.getResponseTimeSLO() ) {
			// The returned value decides the reaction: above zero adds replicas, below zero evicts
			// one.
			controlValueSlo += SloCC.get(this.getHierId(vm)).addSample(1);
			addSloViolation(cl, vm);
		}else {
			controlValueSlo += SloCC.get(this.getHierId(vm)).addSample(0);
		}
		// Builds per-file totals over all VMs, e.g. file A with 2 breaches on VM 3 and 1 on VM 5
		// totals 3.
		if(controlValueSlo>0) {
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile =new ArrayList<Integer>();
			ArrayList<String> involvedFiles =new ArrayList<String>();	
			HashMap<String, Integer> nbViolationFiles = new HashMap<String, Integer>();
			ArrayList<String> replicasFn = new ArrayList<String>();
			ArrayList<File> replicasFile = new ArrayList<File>();
			if(!fileThatViolateSlo.get(this.getHierId(vm)).isEmpty()) {
				HashMap<String, HashMap<Integer, Integer>> tempFileAndVmThatViolateSlo = fileAndVmThatViolateSlo.get(this.getHierId(vm));
				for(String file : tempFileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					HashMap<Integer, Integer> vmViolations = tempFileAndVmThatViolateSlo.get(file);
					for (int vmId : vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				
				// Picks the files that together carry at least 80% of the sampled violations.
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile,0.8, this.getHierId(vm));
				// The File object comes from the first active VM that holds the name.
				for (String filename : replicasFn) {
					for (Vm tempStor : activeVmList) {
						if(tempStor.contains(filename)) {
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}
				for (File pbFile : replicasFile) {
					getFileReplica(pbFile, nbViolationFiles,this.getHierId(vm));
				}
			}else {
				System.out.println("Problematic List empty ?");
			}
			// Tallies are cleared after every positive reaction, so each new sample starts empty.
			fileThatViolateSlo.get(this.getHierId(vm)).clear();
			vmThatViolateSlo.get(this.getHierId(vm)).clear();
			fileAndVmThatViolateSlo.get(this.getHierId(vm)).clear();
			nbViolationsInSample.replace(this.getHierId(vm),0);
		}

		// Eviction only looks at active VMs in the same group and skips files in the initial
		// placement.
		if(controlValueSlo<0) {
			// Starting at the current clock doubles as the "none found" marker: only files last
			// read strictly earlier can win.
			double minLastRead = CloudSim.clock();
			String minLastReadFile  = null;
			Vm minLastReadVm = null;
			for (Vm tmpActVm : this.activeVmList) {
				if(this.getHierId(vm) == this.getHierId(tmpActVm)) {
					for (String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
						HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
						File currentFile = stor.getFile(tmpFileName, false);
						if(staticIndividual[tmpActVm.getId()][getIdFile(currentFile)] == 0) {
							if(currentFile.getTransactionTime() < minLastRead) {
								minLastRead = currentFile.getTransactionTime();
								minLastReadFile = tmpFileName;
								minLastReadVm = tmpActVm;
							}
						}
					}
				}
			}
			if(minLastRead != CloudSim.clock()) {
				HarddriveStorageNew stor = (HarddriveStorageNew) minLastReadVm.getStorage();
				// The matrix is updated before deletion, because the file lookup needs the file to
				// still be stored.
				newIndividual[minLastReadVm.getId()][this.getIdFile(stor.getFile(minLastReadFile, false))] = 0;
				minLastReadVm.deleteFileFromStorage(minLastReadFile);
				this.vmStoringFile.get(minLastReadFile).remove(minLastReadVm);
				this.incrementReplicationEventCounter(-1);
			}
		
		}
		// Queued copies are made lazily, only for files this cloudlet requires.
		if(futureReplication.containsKey(this.getHierId(vm))) {
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(this.getHierId(vm));
			for (String neededFile : cl.getRequiredFiles()) {
				if (goodDC.containsKey(neededFile)) {
					// The source is the first VM in getVmList order that stores the file.
					Vm source = getVmThatStoreFile(neededFile);
					while (!goodDC.get(neededFile).isEmpty()) {
						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						// Each target receives its own replica made from the source file.
						File realFile = storS.getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						// A queued target that was switched off is activated before it receives
						// data.
						if(!this.activeVmList.contains(targetVm)) {
							this.activateVm(targetVm);
						}
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						this.vmStoringFile.get(realFile.getName()).add(targetVm);
						this.newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
						this.incrementReplicationEventCounter();
						// A copy on the requester costs only local energy; a copy elsewhere also
						// adds its predicted transfer time to the result.
						if (targetVm.getId() == vm.getId()) {
							this.energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						} else {
							double tempTime = this.predictTransferTime(vm, targetVm, realFile);
							this.energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// The loop above always empties the list, so the file entry is dropped, and
					// the group entry goes too once no files remain.
					if (goodDC.get(neededFile).isEmpty()) {
						this.futureReplication.get(this.getHierId(vm)).remove(neededFile);
					}
					if (this.futureReplication.get(this.getHierId(vm)).isEmpty()) {
						this.futureReplication.remove(this.getHierId(vm));
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Appends to every tally for each required file, so the per-file totals always sum to
	 * nbViolationsInSample.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		int IdDc = this.getHierId(vm);
		
		for (String file : cl.getRequiredFiles()) {
			this.fileThatViolateSlo.get(IdDc).add(file);
			this.nbViolationsInSample.replace(IdDc,this.nbViolationsInSample.get(IdDc)+1);
			this.vmThatViolateSlo.get(IdDc).add(vm);
			
			if(!this.fileAndVmThatViolateSlo .get(IdDc).containsKey(file)) {
				this.fileAndVmThatViolateSlo .get(IdDc).put(file, new HashMap<Integer, Integer>());
			}
			if(!this.fileAndVmThatViolateSlo .get(IdDc).get(file).containsKey(vm.getId())) {
				this.fileAndVmThatViolateSlo .get(IdDc).get(file).put(vm.getId(), 0);
			}
			this.fileAndVmThatViolateSlo .get(IdDc).get(file).replace(vm.getId(),this.fileAndVmThatViolateSlo.get(IdDc).get(file).get(vm.getId()) +1);
		}
		
	}
	
	/**
	 * Greedy choice that also removes the chosen entries from both lists passed in. Example:
	 * totals A=6, B=3, C=1 with 10 sampled violations picks A (0.6), then B (0.9 ≥ 0.8), giving
	 * [A, B].
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,ArrayList<Integer> listNumberViolationFile, double targetPercentage
			, int IdDc) {
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		 do {
			int maxNbViolation = -1;
			int maxIndex = -1;
			
			String maxFile = involvedFiles.get(0);
			for (int currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {
				// Strict comparison keeps the earliest file when two totals tie.
				if (listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			// Since the totals sum to the sample count, the fractions add up to 1 and the target
			// is reached by the time all files are taken.
			solutionPercentage += ((double)maxNbViolation / (double)this.nbViolationsInSample.get(IdDc));
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		}while(solutionPercentage < targetPercentage);
		return  replicasFn;
	}
	/**
	 * Scores each candidate by estimated transfer time per unit of file size to the VM from
	 * getVmIdInReg; the TreeMap keeps the lowest score first, and ties share a list of {reference
	 * id, candidate id} pairs.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList){
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<Double, List<int[]>>();

		for (Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(this.getVmList(), getVmIdInReg(tempVm));
			double tempBwScore = this.estimateFileTransfer(tempVm, targetToMin, currentFile) / currentFile.getSize();
			if (!bwSorting.containsKey(tempBwScore)) {
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			int[] srcDest = { targetToMin.getId(), tempVm.getId() };
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	/**
	 * Splits the group's VMs into holders of the file, VMs that already store files and have room,
	 * and empty VMs, then queues one target.
	 */
	private void getFileReplica(File pbFile, HashMap<String, Integer> nbViolationFiles, int IdDC) {
		List<Vm> allVmStorageCandidate = this.getListOfVmInDc().get(IdDC);
		List<Vm> sourceStorage = new ArrayList<Vm>();
		List<Vm> storageVm= new ArrayList<Vm>();
		List<Vm> nonStorageVm = new  ArrayList<Vm>();
		for (Vm checkVm : allVmStorageCandidate) {
			if(checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			}else {
				if (checkVm.getStorage().getFileNameList().size()>0) {
					if (checkVm.getStorage().getAvailableSpace() >= pbFile.getSize() && !checkVm.contains(pbFile)) {
						storageVm.add(checkVm);
					}
				}else {
					nonStorageVm.add(checkVm);
				}
			}
		}
		TreeMap<Double, List<int[]>> bwSorting = getBwScore(pbFile,storageVm);
		Vm finalVm = this.getVmList().get(0);
		boolean found = false;
		if(!bwSorting.isEmpty()) {
			// When even the best-scoring candidate costs more than 0.005 per unit, an empty VM is
			// chosen instead: the first active one, otherwise the first in the list.
			if(bwSorting.firstKey()>0.005) {
				if(!nonStorageVm.isEmpty()) {
					finalVm = nonStorageVm.get(0);
					for (int indexVM=0;indexVM<nonStorageVm.size() && !found; indexVM++) {
						if(this.activeVmList.contains(nonStorageVm.get(indexVM))) {
							finalVm = nonStorageVm.get(indexVM);
							found = true;
						}
					}
					// Set even when no empty VM is active, so the first empty VM is still queued.
					found= true;
				}
			}else {
				found = false;
				List<Vm> candidateVms = storageVm;
				int idVm = 0;
				finalVm = candidateVms.get(0);
				for (int idKey = 0;!found && idKey <= bwSorting.size(); idKey++) {
					for(;!found && idVm<=candidateVms.size();idVm++ ) {				
						Vm tempVm = candidateVms.get(idVm);
						// Only candidates in the lowest-score group are matched.
						List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
						for (int [] srcDest : listSrcDest ) {
							if(tempVm.getId() == srcDest[1]) {
								finalVm = tempVm;
								found = true;
							}
						}
					}
				}	
			}
		}else{
			if(!nonStorageVm.isEmpty()) {
				finalVm = nonStorageVm.get(0);
				for (int indexVM=0;indexVM<nonStorageVm.size() && !found; indexVM++) {
					if(this.activeVmList.contains(nonStorageVm.get(indexVM))) {
						finalVm = nonStorageVm.get(indexVM);
						found = true;
					}
				}
				found= true;
			}
		}
		// The target is queued under its own group id, and never twice for the same file.
		if(found) {
			if(!futureReplication.containsKey(this.getHierId(finalVm))) {
				futureReplication.put(this.getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
			}
			if(!futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile.getName())) {
				futureReplication.get(this.getHierId(finalVm)).put(pbFile.getName(), new ArrayList<Vm>());
			}
			if(!futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).contains(finalVm)) {
				futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
			}
		}else {
			System.out.println("lol");
		}
	}
	
	/**
	 * Opening without append mode truncates any earlier CSV and leaves only the header.
	 */
	private void initFile() {
		this.resultCloudletList = new ArrayList<Cloudlet>();
		this.resultCCList = new ArrayList<Integer>();
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			// mkdir creates only the last folder level, so its parent must already exist.
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File (this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}

			this.fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv");
			this.fileCC.append("Time,ID,File,controlSlo\n");
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void fillFile(Cloudlet cl) {
		this.resultCloudletList.add(cl);
		this.resultCCList.add(controlValueSlo);
	}
	
	/**
	 * Rows are appended in batches of 5,000 to keep the joined string small; the remainder is
	 * written after the loop.
	 */
	protected void printAllResults() {	
		System.out.println("Printing Control Chart...");
		String finalResult="";
		int idRes=0;
		for (int i = 0; i < resultCloudletList.size(); i++) {
			// Every recorded cloudlet must be a CloudletForFile for this cast to succeed.
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);	
			finalResult +=  cl.getSendTime()+","+cl.getCloudletId() + ","+ cl.getRequiredFiles()+","+resultCCList.get(i)+"\n";
			idRes ++;
			if(idRes>=5000) {
				try {
					this.fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv", true);
					this.fileCC.append(finalResult);
					this.fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finalResult="";
				idRes=0;
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/(1024*1024)+"\t Total :"+Runtime.getRuntime().totalMemory()/(1024*1024));
			}
		}
		try {
			this.fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv", true);
			this.fileCC.append(finalResult);
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns the first VM in getVmList order whose storage holds the name, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		for (int i=0; i<this.getVmList().size();i++) {
			Vm tempVm = this.getVmList().get(i);
			if(tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}
	
	
	/**
	 * Applies the same target and size to every group's chart.
	 */
	public void updateSloChart(double target, int size) {
		for (int IdDc : SloCC.keySet()) {
			SloCC.get(IdDc).updateControlChart(target, size);
		}
	}
	
	/**
	 * Returns the setting of whichever chart the HashMap yields first, or -1 when no charts exist,
	 * so it assumes all charts share one target.
	 */
	public double getSloChartTarget() {
		for (int IdDc : SloCC.keySet()) {
			return SloCC.get(IdDc).getTarget();
		}	
		return -1;
	}
	
	/**
	 * Same first-chart rule as getSloChartTarget, with -1 when there are no charts.
	 */
	public int getSloChartSampleSize() {
		for (int IdDc : SloCC.keySet()) {
			return SloCC.get(IdDc).getSampleSize();
		}	
		return -1;
	}
	
	/**
	 * Updates every existing chart; the sampleSize field used for new charts stays as it is.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		for (int IdDc : SloCC.keySet()) {
			SloCC.get(IdDc).setSampleSize(sampleSize);
			
		}	
	}
	
	
	
}
