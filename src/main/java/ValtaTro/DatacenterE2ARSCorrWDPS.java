/*
 * Extends a simulated datacenter with SLO-driven replica management. After each cloudlet is
 * submitted, processingStrategy feeds a 1 (estimated finish time above the response-time SLO) or a
 * 0 into the SloCC control chart. A positive chart value picks the most-violated files, then
 * regions, then region/sub-region groups, and queues target VMs in futureReplication. A negative
 * value deletes a share of the non-initial copies ranked by getDeleteScore. Queued copies are only
 * made once a later cloudlet on a VM of the same hierarchy id needs the file. Per-cloudlet control
 * values are buffered and written as CSV at shutdown; dataReplicationHS must run first because it
 * builds the placement matrices.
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

public class DatacenterE2ARSCorrWDPS extends DatacenterSLOSpea2FFNoBN{
	
	/**
	 * Rule numbers handed to the PChart constructor, together with the sample size, target and
	 * target size; what each rule tests is defined inside PChart.
	 */
	private int[] activatedRule = {1,2,4,5};
	int sampleSize; 
	int targetSize;
	double target;
	PChart SloCC;

	
	/**
	 * Value returned by SloCC.addSample for the cloudlet being processed. It is reset to zero
	 * before each submission; above zero it triggers replica planning, below zero replica
	 * deletion, and fillFile stores it per cloudlet.
	 */
	protected int controlValueSlo;

	
	/**
	 * Hierarchy id (region*100+subRegion, see getHierId) to file name to the VMs still waiting for
	 * a copy. getFileReplica fills it and processingStrategy drains it. Emptied entries are
	 * removed, so containsKey alone signals pending work.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	

	/**
	 * Fraction of replicaCreated deleted per negative chart value, rounded up: with 0.1 and 23
	 * created replicas, ceil(2.3) = 3 deletions.
	 */
	double prop;
	/**
	 * Weight of the energy z-score in getDeleteScore; the storage-cost z-score gets 1 - propWDEC,
	 * so 0.5 weighs both equally.
	 */
	double propWDEC;
	
	/**
	 * Number of (violating cloudlet, required file) pairs since the last replication round. It
	 * equals the sum of all counts in fileAndVmThatViolateSlo, so each file's share of it adds up
	 * to 1 in getProblematicFile.
	 */
	protected int nbViolationsInSample;
	/**
	 * Both lists get one entry per required file of each violating cloudlet, so the VM list
	 * repeats a VM once per file and once per violation.
	 */
	protected List<String> fileThatViolateSlo;
	protected List<Vm>  vmThatViolateSlo;
	
	/**
	 * VM id by file index placement taken right after dataReplicationHS; copies marked 1 here are
	 * never chosen for deletion. Being static, it is shared by every instance, and the latest
	 * dataReplicationHS call sets it.
	 */
	static  int[][] staticIndividual;
	/**
	 * Same shape as staticIndividual but kept current: set to 1 when a queued replica is stored
	 * and back to 0 when deleteReplica removes one.
	 */
	protected int[][] newIndividual;
	/**
	 * Net count of replicas added by processingStrategy minus those removed by deleteReplica; it
	 * is the base of the deletion quota.
	 */
	protected int replicaCreated;
	
	/**
	 * File name to VM id to number of violations seen for that pair in the current sample.
	 */
	protected HashMap<String,HashMap<Integer,Integer>> fileAndVmThatViolateSlo;
	
	//File writing
	private String pathFileCC = System.getProperty("user.dir")+"experience/output/E2ARSWDPerc/";
	private FileWriter fileCC;
	/**
	 * Parallel lists: entry i of resultCCList is the control value recorded for cloudlet i of
	 * resultCloudletList.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;
	
	/**
	 * Sets up the chart, the violation collections and the CC output folder after the parent
	 * constructor. initFile runs last because it needs pathFileCC.
	 */
	public DatacenterE2ARSCorrWDPS(String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, 
			int nbVmPerHost, 
			int nbVmPerDc, 
			int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils,
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile,
			boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, 
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print,wayToResult);
		String dcName = this.getName();
		// The datacenter name must have at least three characters, since the last three are cut
		// off to obtain the prefix used in the path pattern.
		dcName = dcName.substring(0, dcName.length()-3);
		// Keeps the path up to the directory after the one starting with the name prefix and swaps
		// the trailing csv file for a CC folder. For example, with prefix "dcA",
		// ".../dcA_run/x/res.csv" becomes ".../dcA_run/x/CC/".
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.propWDEC = 0.5;
		
		SloCC =  new PChart(this.sampleSize, this.activatedRule, this.target, this.targetSize);
		futureReplication = new HashMap<Integer,HashMap<String,ArrayList<Vm>>>();
		
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		fileAndVmThatViolateSlo = new  HashMap<String,HashMap<Integer,Integer>>();
		
		nbViolationsInSample =0;

		this.prop = 0.1;
		
		initFile();
		
	}

	/**
	 * Same setup as the first constructor on top of the shorter parent constructor; both bodies
	 * have to be changed together.
	 */
	public DatacenterE2ARSCorrWDPS(String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, 
			int nbVmPerHost, 
			boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length()-3);
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		
		super.setPrintOpti(false);
		
		
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.propWDEC = 0.5;
		
		SloCC =  new PChart(this.sampleSize, this.activatedRule, this.target, this.targetSize);
		futureReplication = new HashMap<Integer,HashMap<String,ArrayList<Vm>>>();
		
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		fileAndVmThatViolateSlo = new  HashMap<String,HashMap<Integer,Integer>>();
		
		nbViolationsInSample =0;
		
		this.prop = 0.1;
		
		initFile(); 
		
	}

	@Override
	public void shutdownEntity() {
		// The buffered control-chart rows are written before the parent shuts the entity down.
		printAllResults();
		super.shutdownEntity();
	}
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		super.dataReplicationHS(vmlist, filelist);
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for(Vm currentVm : vmlist) {
			for(int idFile = 0;idFile<filelist.size();idFile++) {
				File currentFile = filelist.get(idFile);
				if(currentVm.contains(currentFile)) {
					staticIndividual[currentVm.getId()][idFile] = 1;
					newIndividual[currentVm.getId()][idFile] = 1;
				}else {
					staticIndividual[currentVm.getId()][idFile] = 0;
					newIndividual[currentVm.getId()][idFile] = 0;
				}
			}
		}
		replicaCreated = 0;
	}
	
	/**
	 * Submits the cloudlet first, then lets processingStrategy update the chart. Any transfer time
	 * for replicas it materialises is added to the finish time before printing and rescheduling.
	 * The SLA breach counter uses only the time from the submission step.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
		controlValueSlo=0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime,newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo=0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	/**
	 * Returns the extra transfer time, in simulation time units, spent copying queued replicas to
	 * other VMs for this cloudlet. It runs in three phases: the chart update with replica
	 * planning, deletion, and activation of queued replicas for the cloudlet's hierarchy id.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double result =0; 
		ArrayList<String> replicasFn = new ArrayList<String>();
		controlValueSlo = 0;
		// A miss is also logged per required file through addSloViolation, which gives the
		// positive branch its data.
		if(estimatedFinishTime > this.getResponseTimeSLO()) {
			controlValueSlo +=  SloCC.addSample(1);
			addSloViolation(cl,vm);
		}else {
			controlValueSlo +=  SloCC.addSample(0);
		}
		
		// Example: if file f1 missed on VM 3 twice and on VM 7 once, the parallel lists get rows
		// (f1,3,2) and (f1,7,1), nbViolationFiles holds f1=3, and involvedFiles and
		// listNumberViolationFile get f1 and 3 at the same index.
		if(controlValueSlo>0) {
			// get problematic FN
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String,Integer> nbViolationFiles = new HashMap<String,Integer>();
			
			if(fileThatViolateSlo.isEmpty()==false) {
				// Get involved replicas
				for(String file : fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file,0);
					HashMap<Integer,Integer> vmViolations = fileAndVmThatViolateSlo.get(file);
					for(int vmId: vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				// Picks the most-violated files until together they cover at least 80% of the
				// sample's violations, then plans a replica placement for each one.
				replicasFn = getProblematicFile(involvedFiles,listNumberViolationFile,0.8);
				for(String pbFile:replicasFn) {
					getFileReplica(pbFile,nbViolationFiles);
				}
			}else {
				System.out.println("Problematic List empty ?");
			}
			// The sample state is cleared even when no violations were logged, so each replication
			// round only sees violations collected since the previous one.
			fileThatViolateSlo.clear();
			vmThatViolateSlo.clear();
			fileAndVmThatViolateSlo.clear();
			nbViolationsInSample = 0;
		}
		// Deletion runs in the same call as activation, so a copy can be removed before it is
		// used.
		if(controlValueSlo<0) {
			//around 10%
			deleteReplica();
		}
		
		// Activate replica if any
		if(futureReplication.containsKey(getHierId(vm))){
			HashMap<String,ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
			for(String neededFile: cl.getRequiredFiles()) {
				if(goodDC.containsKey(neededFile)) {
					// The copy source is the first VM in list order holding the file, which can be
					// a VM outside the requester's hierarchy id.
					Vm source =  getVmThatStoreFile(neededFile);
					// Each pass stores one copy on the head VM and then removes it, so the loop
					// ends once every queued target has been served. An inactive target is
					// switched on before it receives the file.
					while(goodDC.get(neededFile).isEmpty()==false) {
						File realFile = source.getStorage().getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						
						if(activeVmList.contains(targetVm)==false) {
							activateVm(targetVm);
						}

						stor.addFile(realFile);
						vmStoringFile.get(realFile.getName()).add(targetVm);
						this.newIndividual[targetVm.getId()][getIdFile(realFile)]=1;
						replicaCreated++;
						incrementReplicationEventCounter();
						// A copy on the requesting VM itself is charged as local energy with no
						// added time. A copy on another VM is charged as a transfer, and its
						// predicted time is added to the result.
						if(targetVm.getId()==vm.getId()) {
							energyConsumedReplicationOnRequestor(vm,realFile.getSize());
						}else {
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm,targetVm,realFile.getSize(),tempTime);
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// Empty entries are pruned at both levels so later containsKey checks mean
					// real pending work.
					if(goodDC.get(neededFile).isEmpty()) {
						futureReplication.get(getHierId(vm)).remove(neededFile);
					}
					if(futureReplication.get(getHierId(vm)).isEmpty()) {
						futureReplication.remove(getHierId(vm));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Example: a cloudlet requiring f1 and f2 on VM 5 adds 2 to nbViolationsInSample, appends VM 5
	 * twice, and sets f1 and f2 each to {5:1} (or adds 1 to existing counts).
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		for(String file : cl.getRequiredFiles()) {
			fileThatViolateSlo.add(file);
			nbViolationsInSample++;
			
			vmThatViolateSlo.add(vm);
			
			if(fileAndVmThatViolateSlo.containsKey(file)==false) {
				fileAndVmThatViolateSlo.put(file, new HashMap<Integer,Integer>());
			}
			if(fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())==false) {
				fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}
			fileAndVmThatViolateSlo.get(file).replace(vm.getId(), fileAndVmThatViolateSlo.get(file).get(vm.getId())+1);
		}
	}
	/**
	 * Sums, for one file, the per-VM violation counts by hierarchy id and by region.
	 * vmThatViolateSlo repeats VMs, so each VM id is counted once via alreadyTakenIntoAccountVm.
	 * The returned list holds the hierarchy-id map at index 0 and the region map at index 1, which
	 * getFileReplica relies on.
	 */
	private List<HashMap<Integer,Integer>> getCountSloFile(String pbFile) {
		HashMap<Integer,Integer> violationsVm = fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer,Integer>> result = new ArrayList<HashMap<Integer,Integer>>();
		HashMap<Integer,Integer> violationsReg = new HashMap<Integer,Integer>();
		HashMap<Integer,Integer> violationsDC = new HashMap<Integer,Integer>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<Integer>();
		for(Vm currentVm:vmThatViolateSlo) {
			if(violationsVm.containsKey(currentVm.getId())) {
				if(alreadyTakenIntoAccountVm.contains(currentVm.getId())==false) {
					alreadyTakenIntoAccountVm.add(currentVm.getId());
					int regId = currentVm.getRegion();
					int dcId = getHierId(currentVm);
					if(violationsReg.containsKey(regId)==false) {
						violationsReg.put(regId, 0);
					}
					if(violationsDC.containsKey(dcId)==false) {
						violationsDC.put(dcId, 0);
					}
					violationsReg.replace(regId, violationsReg.get(regId)+violationsVm.get(currentVm.getId()));
					violationsDC.replace(dcId, violationsDC.get(dcId)+violationsVm.get(currentVm.getId()));
				}
			}
		}
		result.add(violationsDC);
		result.add(violationsReg);
		return result;
	}
	/**
	 * Greedy selection that mutates both input lists. Each pass removes the file with the highest
	 * count (the first one on ties, because of the strict comparison) and adds its share of
	 * nbViolationsInSample. Example: counts [5,3,2] out of 10 give 0.5 after the first pick and
	 * 0.8 after the second, so two files are returned for a target of 0.8.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage){
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		int maxNbViolation,maxIndex,maxId;
		String maxFile;
		do {
			maxNbViolation = -1;
			maxId = 0;
			maxIndex = -1;
			maxFile = involvedFiles.get(maxId);
			for(int currentId =0 ; currentId<listNumberViolationFile.size();currentId++) {
				if(listNumberViolationFile.get(currentId)>maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex =  currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			solutionPercentage+=(double)maxNbViolation/nbViolationsInSample;
			
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		}while(solutionPercentage<targetPercentage);
		return replicasFn;
	}
	/**
	 * Same greedy selection over regions, measured against the file's total violations, which
	 * equal the sum of its region counts. For each chosen region it collects the hierarchy ids
	 * whose value divided by 100 equals the region, which matches getHierId when 0 <= subRegion <
	 * 100. The one-entry result maps the summed violations of the chosen regions to those
	 * hierarchy ids.
	 */
	private HashMap<Integer,List<Integer>> getProblematicReg(HashMap<Integer,Integer> violationsReg, HashMap<Integer,Integer> violationsDC,int nbViolationsFile, double targetPercentage){

		double solutionPercentage = 0;
		int maxNbViolation,maxRegID;
		int nbViolationsReg = 0;
		List<Integer> regId;
		int currentId;
		List<Integer> replicaReg = new ArrayList<Integer>();
		List<Integer> replicaDcInReg = new ArrayList<Integer>();
		HashMap<Integer,List<Integer>> nbViolationsDc = new HashMap<Integer,List<Integer>>();
		
		do {
			maxNbViolation = -1;
			regId = new ArrayList<Integer>(violationsReg.keySet());
			maxRegID = regId.get(0);
			for(currentId =0; currentId < regId.size() ; currentId++) {
				if(violationsReg.get(regId.get(currentId))>maxNbViolation) {
					maxNbViolation = violationsReg.get(regId.get(currentId));
					maxRegID =  regId.get(currentId);
				}
			}
			solutionPercentage+=(double)maxNbViolation/nbViolationsFile;
			List<Integer> dcId = new ArrayList<Integer>(violationsDC.keySet());
			for(int currentId1 : dcId) {
				// A hierarchy id can be added again if its region is chosen again; a region is
				// removed from violationsReg after being picked, so it is picked only once.
				if(Math.floorDiv(currentId1, 100)==maxRegID) {
					replicaDcInReg.add(currentId1);
				}
			}
			nbViolationsReg +=maxNbViolation;
			replicaReg.add(maxRegID);
			violationsReg.remove(maxRegID);
		}while(solutionPercentage<targetPercentage);
			nbViolationsDc.put(nbViolationsReg, replicaDcInReg);
			return nbViolationsDc;
	}
	/**
	 * Chooses hierarchy ids inside the selected regions, largest count first, until they cover
	 * targetPercentage of nbViolationsReg. Example: counts 307 -> 6 and 312 -> 2 with a total of 8
	 * give 0.75 after 307 and 1.0 after 312, so both are returned. Chosen ids are removed from
	 * violationsDC and replicaDcInReg.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage) {
		double solutionPercentage = 0;
		int maxNbViolation,maxDcID,currentId;
		ArrayList<Integer> replicasDc = new ArrayList<Integer>();
		do {
			maxNbViolation = -1;
			maxDcID = replicaDcInReg.get(0);
			for(currentId =0 ; currentId<replicaDcInReg.size();currentId++) {
				if(violationsDC.get(replicaDcInReg.get(currentId))>maxNbViolation) {
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID =  replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage+=(double)maxNbViolation/nbViolationsReg;
			replicasDc.add(maxDcID);
			violationsDC.remove(maxDcID);
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		}while(solutionPercentage<targetPercentage);
		return replicasDc;
	}
	/**
	 * Scores each candidate by estimated transfer time divided by file size between it and the VM
	 * picked by getVmIdInReg. The TreeMap keeps scores in ascending order, so firstKey is the
	 * cheapest per size unit. Each entry is {that VM's id, candidate id}, and candidates with
	 * equal scores share one list.
	 */
	private TreeMap<Double,List<int[]>> getBwScore(File currentFile,List<Vm> storingVmList){
		TreeMap<Double,List<int[]>> bwSorting = new TreeMap<Double,List<int[]>>();
		for(Vm tempVm: storingVmList) {
			Vm targetToMin = VmList.getById(getVmList(),getVmIdInReg(tempVm));
			double tempBwScore = estimateFileTransfer(tempVm,targetToMin,currentFile)/currentFile.getSize();
			if(bwSorting.containsKey(tempBwScore)==false) {
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			int[] srcDest = {targetToMin.getId(),tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	/**
	 * Narrows violations for one file from regions to hierarchy ids, then queues at most one
	 * target VM per chosen hierarchy id in futureReplication. Nothing is copied here;
	 * processingStrategy makes the copy later.
	 */
	private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles) {
		List<HashMap<Integer,Integer>> resultSLO = getCountSloFile(pbFile);
		ArrayList<Integer> replicasDC = new ArrayList<Integer>();
		HashMap<Integer,Integer> violationsDC = resultSLO.get(0);
		HashMap<Integer,Integer> violationsReg = resultSLO.get(1);
		HashMap<Integer,List<Integer>> tempResult = getProblematicReg(violationsReg,violationsDC,nbViolationFiles.get(pbFile),0.8);

		List<Integer> keyTemp = new ArrayList<Integer>(tempResult.keySet());
		// getProblematicReg returns exactly one entry, so its only key is the regions' violation
		// total.
		int nbViolationsReg = keyTemp.get(0);	
		List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
		replicasDC = getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, 0.8);
		
		HashMap<Integer,List<Vm>> storageDcVm = new HashMap<Integer,List<Vm>>();
		HashMap<Integer,List<Vm>> nonStorageDcVm = new HashMap<Integer,List<Vm>>();
		
		List<Vm> allVmStorageCandidate = this.getVmList();
		List<Vm> sourceStorage = new ArrayList<Vm>();
		
		// VMs already holding the file become sources. Other VMs in the chosen hierarchy ids are
		// split into those with something stored (available space below capacity) and completely
		// empty ones.
		for(Vm checkVm : allVmStorageCandidate) {
			if(checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			}else if(replicasDC.contains(getHierId(checkVm))) {
				if(storageDcVm.containsKey(getHierId(checkVm))==false) {
					storageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
					nonStorageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
				}
				if(checkVm.getStorage().getCapacity()!=checkVm.getStorage().getAvailableSpace()) {
					storageDcVm.get(getHierId(checkVm)).add(checkVm);
				}else {
					nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
				}
			}
		}
		// The first source VM supplies the File object, and only its size and name are used from
		// it.
		HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		File tempReplicas = stor.getFile(pbFile, false);
		for(int currentHierhId: storageDcVm.keySet()) {
			List<Vm>  storageVm = storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
			// check if enough space
			List<Vm> tempStoringVmList = new ArrayList<Vm>();
			for(Vm tempVm:storageVm) {
				// A candidate must have room for the whole file and not hold it already.
				if(tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize() && tempVm.contains(tempReplicas)==false){
					tempStoringVmList.add(tempVm);
				}
			}
			if(tempStoringVmList.isEmpty()) {
				System.out.println("fuck");
			}
			TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas,tempStoringVmList);
			Vm finalVm = this.getVmList().get(0);
			boolean found = false;
			if(bwSorting.isEmpty()==false) {
				// When even the cheapest score is above 0.005, an empty VM is preferred: the first
				// active one if any, otherwise the first in the list.
				if(bwSorting.firstKey()>0.005) {
					if(nonStorageVm.isEmpty()==false) {
						finalVm = nonStorageVm.get(0);
						for(int indexVM =0;indexVM<nonStorageVm.size() && found ==false;indexVM++) {
							if(activeVmList.contains(nonStorageVm.get(indexVM))) {
								finalVm = nonStorageVm.get(indexVM);
								found = true;
							}
						}
						found = true;
					}else {
						System.out.println("All Bottleneck and no empty");
						found =false;
						List<Vm> candidateVms = tempStoringVmList;
						int idVm = 0;
						finalVm = candidateVms.get(0);
						for(int idKey = 0;found==false && idKey<=bwSorting.size();idKey++) {
							for(; found==false && idVm<=candidateVms.size();idVm++) {
								Vm tempVm = candidateVms.get(idVm);
								List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
								for(int[] srcDest : listSrcDest) {
									if(tempVm.getId()==srcDest[1]) {
										finalVm = tempVm;
										found = true;
									}
								}
							}
						}
					}
				}else {
					found =false;
					List<Vm> candidateVms = tempStoringVmList;
					int idVm = 0;
					finalVm = candidateVms.get(0);
					for(int idKey = 0;found==false && idKey<=bwSorting.size();idKey++) {
						for(; found==false && idVm<=candidateVms.size();idVm++) {
							Vm tempVm = candidateVms.get(idVm);
							List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
							for(int[] srcDest : listSrcDest) {
								if(tempVm.getId()==srcDest[1]) {
									finalVm = tempVm;
									found = true;
								}
							}
						}
					}
				}
			}else if(nonStorageVm.isEmpty()==false) {
				finalVm = nonStorageVm.get(0);
				for(int indexVM =0;indexVM<nonStorageVm.size() && found ==false;indexVM++) {
					if(activeVmList.contains(nonStorageVm.get(indexVM))) {
						finalVm = nonStorageVm.get(indexVM);
						found = true;
					}
				}
				found = true;
			}
			// A target VM is listed at most once per file within its hierarchy id.
			if(found) {
				if(futureReplication.containsKey(getHierId(finalVm))==false) {
					futureReplication.put(getHierId(finalVm), new HashMap<String,ArrayList<Vm>>());
				}
				if(futureReplication.get(getHierId(finalVm)).containsKey(pbFile)==false) {
					futureReplication.get(getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());
				}
				if(futureReplication.get(getHierId(finalVm)).get(pbFile).contains(finalVm)==false) {
					futureReplication.get(getHierId(finalVm)).get(pbFile).add(finalVm);
				}
			}else {
				System.out.println("lol");
			}
		}
	}

	/**
	 * Deletes ceil(replicaCreated * prop) non-initial copies from active VMs. For example, 15
	 * created copies with prop 0.1 give 2. Copies are taken in ascending key order from
	 * getDeleteScore, so the highest combined energy and cost come first.
	 */
	private void deleteReplica() {
		// get number File to delete
		int numberReplicaDeleted = (int)Math.ceil(replicaCreated * prop);
		
		if(numberReplicaDeleted>0) {
			// Get score
			TreeMap<Double,HashMap<Integer,List<String>>> maxDelScore = getDeleteScore();
			// get File on vm
			HashMap<String, List<Vm>> fileOnVm = new HashMap<String, List<Vm>>();
			// Lists, per file name, the active VMs holding a copy not present in the initial
			// placement, so initial copies are never deleted.
			for(Vm tmpActVm:activeVmList) {
				for(String tmpFileName: tmpActVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					if(this.staticIndividual[tmpActVm.getId()][getIdFile(currentFile)]==0) {
						if(fileOnVm.containsKey(tmpFileName)==false) {
							fileOnVm.put(tmpFileName, new ArrayList<Vm>());
						}
						fileOnVm.get(tmpFileName).add(tmpActVm);
					}
				}
			}
			while(numberReplicaDeleted>0) {
				if(maxDelScore.size()<1) {
					System.out.println("WHAT");
				}
				double maxVal = maxDelScore.firstKey();
				Vm maxVm = activeVmList.get(0);
				boolean maxFound = false;
				// take the first VM and file having the lowest score
				Iterator<Integer> vmIdIterator = maxDelScore.get(maxVal).keySet().iterator();
				if(vmIdIterator.hasNext()) {
					int maxIdVm = vmIdIterator.next();
					Iterator<String> fileNameIterator = maxDelScore.get(maxVal).get(maxIdVm).iterator();
					if(fileNameIterator.hasNext()) {
						String maxFile = fileNameIterator.next();
						
						for(Vm tmpVm : fileOnVm.get(maxFile)) {
							if(tmpVm.getId()==maxIdVm) {
								maxVm = tmpVm;
								maxFound = true;
							}
						}
						if(maxFound) {
							HarddriveStorageNew stor = (HarddriveStorageNew) maxVm.getStorage();
							File tmpFile = stor.getFile(maxFile, false);
							maxVm.deleteFileFromStorage(maxFile);
							vmStoringFile.get(tmpFile.getName()).remove(maxVm);
							newIndividual[maxVm.getId()][getIdFile(tmpFile)] = 0;
						}
						maxDelScore.get(maxVal).get(maxIdVm).remove(maxFile);
						if(maxDelScore.get(maxVal).get(maxIdVm).isEmpty()) {
							maxDelScore.get(maxVal).remove(maxIdVm);
							if(maxDelScore.get(maxVal).isEmpty()) {
								maxDelScore.remove(maxVal);
							}
						}
						// Each pass lowers the quota, the replication event counter and
						// replicaCreated by one, whether or not a matching VM was found.
						numberReplicaDeleted--;
						this.incrementReplicationEventCounter(-1);
						replicaCreated--;
					}
				}
			}
		}
	}
	/**
	 * Scores each non-initial copy on active VMs. The energy score is the file's share of the VM's
	 * used storage times static power times the time since the file's last update. The cost score
	 * is per-GB price times size/1024 times the same age. Both are z-normalised with population
	 * variance, weighted by propWDEC, and negated. For example, with propWDEC 0.5 and z-scores 1.2
	 * and 0.4, the key is -0.8.
	 */
	protected TreeMap<Double,HashMap<Integer,List<String>>> getDeleteScore(){
		int idFile;
		TreeMap<Double,HashMap<Integer,List<String>>> finalScore = new  TreeMap<Double,HashMap<Integer,List<String>>>();	
		HashMap<Integer,HashMap<String,Double[]>> Score = new HashMap<Integer,HashMap<String,Double[]>>();
		List<Double> energyScore = new ArrayList<Double>();
		List<Double> expenditureScore= new ArrayList<Double>();
		double[] meanScore = new double[2];
		double[] varScore = new double[2];
		
		for(Vm tmpActVm:activeVmList) {
			for(String tmpFileName: tmpActVm.getStorage().getFileNameList()) {
				HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
				File currentFile = stor.getFile(tmpFileName, false);
				if(this.staticIndividual[tmpActVm.getId()][getIdFile(currentFile)]==0) {
				
				double nrjScore = (currentFile.getSize()/stor.getCurrentSize())*energyChar.getVmStaticPower(tmpActVm.getId())*(CloudSim.clock()-currentFile.getLastUpdateTime());
				
				double expScore = (priceChar.getPerGBStorageCost(tmpActVm.getId())*
						((currentFile.getSize()/1024.0)))*
						(CloudSim.clock()-currentFile.getLastUpdateTime());
				
				meanScore[0]+=nrjScore;
				meanScore[1]+=expScore;
				energyScore.add(nrjScore);
				expenditureScore.add(expScore);
				
				if(Score.containsKey(tmpActVm.getId())==false) {
					Score.put(tmpActVm.getId(), new HashMap<String,Double[]>());
				}
				if(Score.get(tmpActVm.getId()).keySet().contains(currentFile.getName())==false) {
					Score.get(tmpActVm.getId()).put(currentFile.getName(), new Double[2]);
				}
				Score.get(tmpActVm.getId()).get(currentFile.getName())[0] = nrjScore;
				Score.get(tmpActVm.getId()).get(currentFile.getName())[1] = expScore;
				}
			}
		}	
		// Normalized result
		meanScore[0]/=energyScore.size();
		meanScore[1]/=expenditureScore.size();
		for(idFile=0;idFile<energyScore.size();idFile++) {
			varScore[0]+=Math.pow((meanScore[0]-energyScore.get(idFile)),2);
			varScore[1]+=Math.pow((meanScore[1]-expenditureScore.get(idFile)),2);
		}
		varScore[0]/=energyScore.size();
		varScore[1]/=expenditureScore.size();
		
		for(int idVm:Score.keySet()) {
			for(String fileName : Score.get(idVm).keySet()) {
				// The negation makes the most expensive copies the smallest keys, so deleteReplica
				// can read them from firstKey.
				double curScore = ((Score.get(idVm).get(fileName)[0]-meanScore[0])/Math.sqrt(varScore[0]))*propWDEC+
						((Score.get(idVm).get(fileName)[1]-meanScore[1])/Math.sqrt(varScore[1]))*(1-propWDEC);
				curScore *= -1;
				if(finalScore.containsKey(curScore)==false) {
					finalScore.put(curScore, new HashMap<Integer,List<String>>());
				}
				if(finalScore.get(curScore).containsKey(idVm)==false) {
					finalScore.get(curScore).put(idVm, new ArrayList<String>());
				}
				finalScore.get(curScore).get(idVm).add(fileName);
			}
		}
		
		Score = new HashMap<Integer,HashMap<String,Double[]>>();
		energyScore = new ArrayList<Double>();
		expenditureScore= new ArrayList<Double>();
		if(finalScore.size()<1) {
			System.out.println("What What?");
		}
		return finalScore;
	}

	
	
	/**
	 * Creates the CC folder (only its last level) and writes the CSV header, overwriting any file
	 * left by an earlier run of the same name.
	 */
	private void initFile() {
		resultCloudletList = new ArrayList<Cloudlet>();
		resultCCList = new ArrayList<Integer>();
		try {
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
	        if (!pathFileUpon.exists()) {
	        	pathFileUpon.mkdir();
	        }
	        pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			fileCC = new FileWriter(this.pathFileCC+this.getName()+".csv");
			fileCC.append("Time"+","+"ID"+","+"File"+","+"controlSlo"+"\n");
			fileCC.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void fillFile(Cloudlet cl) {
		// Called once per processed cloudlet after processingStrategy, so the stored value is this
		// cloudlet's chart result.
		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);
	}

	/**
	 * Appends one row per cloudlet (send time, id, required file list, control value) and flushes
	 * every 5000 rows to bound the size of the string. The rest is appended at the end. Every
	 * stored cloudlet must be a CloudletForFile.
	 */
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		
		String finalResult ="";
		
		int idRes = 0;
		CloudletForFile cl;
		for(int i =0;i<resultCloudletList.size();i++) {
			cl = (CloudletForFile) resultCloudletList.get(i);
			finalResult = finalResult+ cl.getSendTime()+","+cl.getCloudletId()+","+cl.getRequiredFiles()+","+resultCCList.get(i)+"\n";
			idRes++;
			if(idRes>=5000) {
							try {
				
								this.fileCC = new FileWriter(this.pathFileCC+this.getName()+".csv",true);
								fileCC.append(finalResult);
								fileCC.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							finalResult ="";
							idRes = 0;
							
							Runtime.getRuntime().gc();
							System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576+"\t Total :"+Runtime.getRuntime().totalMemory()/ 1048576);
			}
		}
		try {
			this.fileCC = new FileWriter(this.pathFileCC+this.getName()+".csv",true);
			fileCC.append(finalResult);
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	


	
	/**
	 * Returns the first VM in list order whose storage holds the file, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		Vm tempVm;
		for(int i=0;i<this.getVmList().size();i++) {
			tempVm = this.getVmList().get(i);
			if(tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}
	
	/**
	 * Delegates to the chart; the new target and size affect samples added afterwards.
	 */
	public void updateSloChart(double target, int size) {
		this.SloCC.updateControlChart(target, size);
	}
	
	public double getSloChartTarget() {
		return this.SloCC.getTarget();
	}
	
	public int getSloChartSampleSize() {
		return this.SloCC.getSampleSize();
	}
	/**
	 * Packs region and sub-region into one id: region 3 with sub-region 7 gives 307.
	 * getProblematicReg reverses this with floorDiv by 100.
	 */
	@Override
	public int getHierId(Vm currentVm) {
		return currentVm.getRegion()*100+currentVm.getSubRegion();
	}
	
	/**
	 * Changes only the chart's sample size; the sampleSize field set in the constructor keeps its
	 * value.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		this.SloCC.setSampleSize(sampleSize);
	}
	
	public double getProp() {
		return this.prop;
	}
	
	/**
	 * Takes effect at the next deleteReplica call, which reads prop when it computes its quota.
	 */
	public void setProp(double prop) {
		this.prop = prop;
	}
	
	public double getPropWDEC() {
		return this.propWDEC ;
	}
	
	/**
	 * Read on each getDeleteScore call, so a change applies to the next deletion round.
	 */
	public void setPropWDEC(double propWDEC) {
		this.propWDEC = propWDEC;
	}
	
	
}
