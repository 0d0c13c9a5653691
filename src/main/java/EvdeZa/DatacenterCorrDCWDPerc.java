/*
 * Adds a per-datacenter p-chart on SLO response-time violations to a datacenter, and uses its
 * signal to create or delete file replicas. For each processed cloudlet, processingStrategy feeds
 * 1 (violation) or 0 to the chart of the VM's datacenter. A positive signal turns the accumulated
 * per-file, per-VM violation counts into chosen files, and getFileReplica queues them in
 * futureReplication; the copies are made when a later cloudlet in that datacenter requests the
 * file. A negative signal deletes a share of created replicas, oldest transaction time first.
 * dataReplicationHS must run before any processing, because it builds the placement matrices and
 * the per-datacenter maps; each cloudlet's control value is buffered and written to CSV at
 * shutdown.
 */
package EvdeZa;

import SelriNor.DatacenterEOSpea2FFNoBN;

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

/**
 * Every per-datacenter map below is keyed by the value getHierId returns for a VM.
 */
public class DatacenterCorrDCWDPerc extends DatacenterEOSpea2FFNoBN {

	//Control Chart & Slo
	/** The rules of the chart that are activated*/
	private int[] activatedRule={1,2,4,5};
	/**
	 * Both set to 370 in each constructor and passed to every PChart created in dataReplicationHS.
	 */
	int sampleSize, targetSize;
	/**
	 * Target proportion handed to each PChart; set to 0.025 in both constructors.
	 */
	double target;
	/** Slo Quality Control chart for each datacenter*/
	HashMap<Integer,PChart> SloCC;
	/** The Control Chart value for control */
	protected int controlValueSlo;
	/** Files waiting for replication, per datacenter, with their target VMs */
	protected HashMap<Integer,HashMap<String,ArrayList<Vm>>> futureReplication;
	/** Proportion of the created replicas deleted when the chart asks for it */
	double prop;

	/** number of violations per SLO chart */
	protected HashMap<Integer,Integer> nbViolationsInSample;
	/** List of implied file per Datacenter*/
	protected HashMap<Integer,List<String>> fileThatViolateSlo;
	/** Same list but for VM*/
	protected HashMap<Integer,List<Vm>> vmThatViolateSlo;
	/** The file distribution at the beginning of simulation*/
	static int[][] staticIndividual;
	/** The current file distribution during and after simulation*/
	protected int[][] newIndividual;
	/** Count the number of replica created per Datacenter*/
	protected HashMap<Integer,Integer> replicaCreated;
	/** Number of violations per file and VM, per Datacenter*/
	protected HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> fileAndVmThatViolateSlo;

	/** Path to where the control chart results are stored*/
	private String pathFileCC = System.getProperty("user.dir")+"experience/output/CorrDCWDPerc/";
	/** A file to write cloudlet */
	private FileWriter fileCC;
	/** List where cloudlets and control values are stored (same index!!!)*/
	protected List<Cloudlet> resultCloudletList;
	/**
	 * Parallel to resultCloudletList: entry i is the control value recorded for cloudlet i.
	 */
	protected List<Integer> resultCCList;

	/**
	 * Full constructor; besides the extra parent arguments, it sets up exactly the same fields as
	 * the shorter one.
	 */
	public DatacenterCorrDCWDPerc(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {

		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, 
				nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = getName();
		// Drops the last three characters of the name, e.g. "ABC_01" becomes "ABC"; a name shorter
		// than three characters throws StringIndexOutOfBoundsException.
		dcName = dcName.substring(0,dcName.length()-3);
		// Replaces a trailing "/<word>.csv" that follows the datacenter prefix and one more path
		// level with "/CC/", e.g. "out/ABCx/run/res.csv" becomes "out/ABCx/run/CC/"; if nothing
		// matches, the whole result path is kept unchanged.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;

		SloCC = new HashMap<Integer,PChart>();
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer,List<String>>();
		vmThatViolateSlo = new HashMap<Integer,List<Vm>>();
		fileAndVmThatViolateSlo = new  HashMap<Integer,HashMap<String, HashMap<Integer, Integer>>>();
		nbViolationsInSample = new  HashMap<Integer,Integer>();
		replicaCreated = new  HashMap<Integer,Integer>();


		// deleteReplica removes floor(replicaCreated × prop) replicas when the chart signals below
		// control.
		prop = 0.10;



		// Must come after pathFileCC is set, because initFile creates that directory and the CSV
		// header there.
		initFile();
	}
	
	/**
	 * Shorter constructor; same chart parameters, maps and CSV setup as the full one.
	 */
	public DatacenterCorrDCWDPerc(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
			boolean print, String wayToResult) throws Exception {

		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,
				print, wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0,dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;

		SloCC = new HashMap<Integer,PChart>();
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer,List<String>>();
		vmThatViolateSlo = new HashMap<Integer,List<Vm>>();
		fileAndVmThatViolateSlo = new  HashMap<Integer,HashMap<String, HashMap<Integer, Integer>>>();
		nbViolationsInSample = new  HashMap<Integer,Integer>();
		replicaCreated = new  HashMap<Integer,Integer>();

		prop = 0.10;

		initFile();
	}

	@Override
	public void shutdownEntity() {
		// Flushes the buffered control-chart rows before the parent shuts the entity down.
		printAllResults();

		super.shutdownEntity();
	}
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// The parent runs first so that the VMs already hold their initial files when the matrices
		// are filled.
		super.dataReplicationHS(vmlist,filelist);
		List<Integer> listIdDc = new ArrayList<Integer>(); 
		// Rows are indexed by VM id and columns by position in filelist, so VM ids must lie in
		// 0..vmlist.size()-1. staticIndividual is static and therefore shared by every instance;
		// each call replaces it.
		staticIndividual = new int [vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for(Vm currentVm:vmlist) {
			for(int idFile=0;idFile<filelist.size();idFile++) {
				File currentFile = filelist.get(idFile);
				if(currentVm.contains(currentFile)) {
					// Both matrices start identical; later only newIndividual tracks replicas,
					// while staticIndividual tells deleteReplica which copies are original.
					staticIndividual[currentVm.getId()][idFile] = 1;
					newIndividual[currentVm.getId()][idFile] = 1;
				}else {
					staticIndividual[currentVm.getId()][idFile] = 0;
					newIndividual[currentVm.getId()][idFile] = 0;
				}
			}
			// Collects each distinct datacenter id once, in first-seen order.
			if(!listIdDc.contains(getHierId(currentVm))) {
				listIdDc.add(getHierId(currentVm));
			}
		}

		// One chart and empty statistics per datacenter seen above; a VM whose datacenter is
		// missing here would make processingStrategy fail on a null chart.
		for(int IdDc:listIdDc) {
			SloCC.put(IdDc, new PChart(sampleSize,activatedRule,target,targetSize));
			fileThatViolateSlo.put(IdDc, new ArrayList<>());
			vmThatViolateSlo.put(IdDc, new ArrayList<>());
			fileAndVmThatViolateSlo.put(IdDc, new HashMap<>());
			nbViolationsInSample.put(IdDc, 0);
			replicaCreated.put(IdDc, 0);
		}
	}

	/*
	ProcessingWithEstimation and ProcessingWithoutEstimation:
	Process the cloudlet locally and apply the control chart strategy
	*/
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Sums the per-file transfer entries into the single delay given to the scheduler.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		// The estimatedFinishTime parameter is overwritten by the scheduler's estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		// Only a positive, finite estimate schedules the completion event and can count an SLA
		// breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		// Adds the replication transfer delay returned by the strategy, so the printed time and
		// the print scheduling below include it; the event sent above still uses the earlier
		// estimate.
		estimatedFinishTime+=processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl,estimatedFinishTime,newFileTransferTime);

		/*
		 * See if we have to print the VM list. If so, we shall
		 * schedule an event
		 */
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			// Schedules one tag-300 event per whole time unit not yet covered. Example: clock
			// 10.4, last printing value 12, finish 3.2: ceil(13.6)=14 > 12, so i runs 2..3 and the
			// value becomes 14.
			for(int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
		// Records the control value that processingStrategy left in controlValueSlo.
		fillFile(cl);
	}
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();

		// A single predicted transfer time for all required files, instead of a per-file list.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);		

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Same strategy step as in processingWithEstimation, but here it runs before the cost
		// call.
		estimatedFinishTime+=processingStrategy(cl, vm, estimatedFinishTime);

		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);

		/*
		 * See if we have to print the VM list. If so, we shall
		 * schedule an event
		 */
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for(int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));

		}

		fillFile(cl);
	}
	/**
	 * Processing the strategy 
	 * @param cl
	 * @param vm
	 * @param estimatedFinishTime
	 * @return Delay (actual transfer time for replication within DC)
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		// Accumulates the transfer times of replicas copied to other VMs; this is the returned
		// delay.
		double result = 0.0;
		controlValueSlo = 0;
		// Uses the same threshold as the breach counter; the chart's return value (positive,
		// negative or zero) selects replication, deletion or nothing.
		if(estimatedFinishTime > getResponseTimeSLO()) {

			controlValueSlo += SloCC.get(getHierId(vm)).addSample(1);
			// Only violating cloudlets feed the correlation statistics.
			addSloViolation(cl,vm);
		}else {

			controlValueSlo += SloCC.get(getHierId(vm)).addSample(0);
		}

		// Sums each file's violations over all VMs, e.g. file f with VM 3 → 2 and VM 5 → 1 gives
		// nbViolationFiles f = 3, and 3 in listNumberViolationFile at the same index as f in
		// involvedFiles.
		if(controlValueSlo>0){//replication
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();

			ArrayList<Integer> listNumberViolationFile=new ArrayList<Integer>();
			ArrayList<String> involvedFiles=new ArrayList<String>();
			HashMap<String,Integer> nbViolationFiles = new HashMap<String,Integer>();

			ArrayList<String> replicasFn = new ArrayList<String>();
			ArrayList<File> replicasFile = new ArrayList<File>();

			if(!fileThatViolateSlo.get(getHierId(vm)).isEmpty()){
				HashMap<String,HashMap<Integer,Integer>> tempFileAndVmThatViolateSlo = fileAndVmThatViolateSlo.get(getHierId(vm));
				for(String file:tempFileAndVmThatViolateSlo.keySet()){
					nbViolationFiles.put(file, 0);
					HashMap<Integer,Integer> vmViolations = tempFileAndVmThatViolateSlo.get(file);
					for(int vmId:vmViolations.keySet()){
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				// Keeps the files that together account for at least 80% of the recorded
				// violations.
				replicasFn = getProblematicFile(involvedFiles,listNumberViolationFile,0.8,getHierId(vm));
				for(String filename:replicasFn){
					Vm tempStor;
					// The File object is taken from the first active VM holding that name; a name
					// held by no active VM is skipped.
					for(Iterator iterator=activeVmList.iterator();iterator.hasNext();){
						tempStor = (Vm) iterator.next();
						if(tempStor.contains(filename)){
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}

				for(File pbFile:replicasFile){
					getFileReplica(pbFile,nbViolationFiles,getHierId(vm));
				}
			}else {
				System.out.println("Problematic List empty ?");
			}
			// The statistics are cleared only after a positive signal, so the next one counts only
			// violations recorded since; the chart itself is not reset here.
			fileThatViolateSlo.get(getHierId(vm)).clear();
			vmThatViolateSlo.get(getHierId(vm)).clear();
			fileAndVmThatViolateSlo.get(getHierId(vm)).clear();
			nbViolationsInSample.replace(getHierId(vm), 0);
		}
		// A negative signal removes part of the replicas created so far in this VM's datacenter.
		if(controlValueSlo<0){
			deleteReplica(vm);
		}

		// Queued replications are made lazily: only files this cloudlet requires are copied, to
		// every queued target VM.
		if(futureReplication.containsKey(getHierId(vm))){
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
			for(String neededFile:cl.getRequiredFiles()) {

				if(goodDC.containsKey(neededFile)){
					File realFile;
					Vm targetVm;
					Vm source;
					// The source is the first VM, in getVmList order, whose storage holds the
					// file.
					source = this.getVmThatStoreFile(neededFile);
					while(!goodDC.get(neededFile).isEmpty()) {
						// makeReplica runs on each pass, so each target gets its own copy.
						realFile = source.getStorage().getFile(neededFile).makeReplica();

						targetVm = goodDC.get(neededFile).get(0);
						HarddriveStorageNew stor = (HarddriveStorageNew)targetVm.getStorage();

						// A target that is not active is activated before the file is stored on
						// it.
						if(activeVmList.contains(targetVm) == false) {	
							activateVm(targetVm);
						}
						stor.addFile(realFile);
						newIndividual[targetVm.getId()][getIdFile(realFile)]= 1;

						// Counted for the target's datacenter; deleteReplica derives its deletion
						// count from this.
						replicaCreated.replace(getHierId(targetVm), replicaCreated.get(getHierId(targetVm))+1);
						incrementReplicationEventCounter();
						// A copy onto the requesting VM costs only local energy and adds no delay;
						// a copy elsewhere adds its predicted transfer time to the returned delay.
						if(targetVm.getId()==vm.getId()) {

							energyConsumedReplicationOnRequestor(vm,realFile.getSize());
						}
						else {
							double tempTime;
							tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(),tempTime);
							result+=tempTime;
						}
						// Removing the handled target shrinks the list, so the while loop ends.
						goodDC.get(neededFile).remove(targetVm);
					}
					if(goodDC.get(neededFile).isEmpty()) {
						futureReplication.get(getHierId(vm)).remove(neededFile);
					}
					// Removing emptied entries keeps the containsKey test above true only while
					// work is pending.
					if(futureReplication.get(getHierId(vm)).isEmpty()) {
						futureReplication.remove(getHierId(vm));
					}
				}
			}
			return result;
		}
		return result;
	}
	/**
	 * Add the input to the lists needed for later, list of violations and number of requests
	 * @param cl
	 * @param vm
	 */
	private void addSloViolation(Cloudlet cl, Vm vm){
		// Updates every per-datacenter statistic for each file the violating cloudlet requires.
		int IdDc = getHierId(vm);
		//correlation stats
		for(String file:cl.getRequiredFiles()){
			fileThatViolateSlo.get(IdDc).add(file);

			// Counts one per required file, not per cloudlet: a cloudlet needing 3 files adds 3.
			// The per-file totals therefore sum to this counter, and getProblematicFile's shares
			// add up to 1.
			nbViolationsInSample.replace(IdDc, nbViolationsInSample.get(IdDc)+1);
			vmThatViolateSlo.get(IdDc).add(vm);
			// Builds the nested file → VM id → count map on demand, starting each count at 0
			// before incrementing it.
			if(!fileAndVmThatViolateSlo.get(IdDc).containsKey(file)){
				fileAndVmThatViolateSlo.get(IdDc).put(file, new HashMap<Integer,Integer>());
			}
			if(!fileAndVmThatViolateSlo.get(IdDc).get(file).containsKey(vm.getId())){
				fileAndVmThatViolateSlo.get(IdDc).get(file).put(vm.getId(), 0);
			}
			fileAndVmThatViolateSlo.get(IdDc).get(file).replace(vm.getId(), fileAndVmThatViolateSlo.get(IdDc).get(file).get(vm.getId())+1);
		}
	}
	/**
	 * Select the files with the most violations until they account for the target percentage of violations
	 * @param involvedFiles : Arraylist of files 
	 * @param listNumberViolationFile : ArrayList of number of violation (corresponding to the name in the previous arg) 
	 * @param targetPercentage : Percentage to reach to end the function and return the list of potential 
	 * @param IdDc 
	 * @return the list of potential problematic files
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage, int IdDc){
		// Greedy selection, always picking at least one file. Example: counts a=5, b=3, c=2 with
		// 10 in total: a gives 0.5, b reaches 0.8, and the loop stops (0.8 is not < 0.8),
		// returning [a, b]. It removes entries from the caller's lists, and ties go to the earlier
		// index.
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		do {
			int maxNbViolation = -1;
			int idMax = -1;
			String tempfileName = involvedFiles.get(0);
			for(int currentId=0;currentId<listNumberViolationFile.size();currentId++){
				if(listNumberViolationFile.get(currentId)>maxNbViolation){
					maxNbViolation = listNumberViolationFile.get(currentId);
					idMax = currentId;
					tempfileName = involvedFiles.get(currentId);
				}
			}
			// The denominator is the datacenter's count from addSloViolation.
			solutionPercentage+=(double)(maxNbViolation)/(double)(nbViolationsInSample.get(IdDc));
			replicasFn.add(tempfileName);
			listNumberViolationFile.remove(idMax);
			involvedFiles.remove(idMax);

		}while(solutionPercentage<targetPercentage);
		return replicasFn;
	}

	/* 
	current file: used to get size
	Using a TreeMap to sort the values, the double score is the key in the TreeMap
	int[0] Source
	int[1] Target
	 */
	private TreeMap<Double,List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList){
		// Scores each candidate by estimated transfer time divided by file size; the TreeMap keeps
		// scores ascending, so firstKey is the fastest, and equal scores share one list.
		TreeMap<Double,List<int[]>> bwSorting = new TreeMap<Double,List<int[]>>();
		Vm targetToMin;
		double tempBwScore;
		int[] srcDest;
		for(Vm tempVm:storingVmList){
			targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm));
			tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile)/currentFile.getSize();
			if(!bwSorting.containsKey(tempBwScore)){
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			srcDest = new int[2];
			srcDest[0] = targetToMin.getId();
			srcDest[1] = tempVm.getId();
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	/**
	 * Picks one target VM in datacenter IdDC for pbFile and queues it in futureReplication.
	 */
	private void getFileReplica(File pbFile, HashMap<String,Integer> nbViolationFiles, int IdDC){

		List<Vm> allVmStorageCandidate,sourceStorage,storageVm,nonStorageVm;
		Vm finalVm;
		boolean found=false;

		allVmStorageCandidate = getListOfVmInDc().get(IdDC);
		sourceStorage = new  ArrayList<Vm>();
		storageVm = new  ArrayList<Vm>();
		nonStorageVm = new  ArrayList<Vm>();

		// Splits the VMs into holders of the file, VMs that hold other files and have room, and
		// VMs with no files at all; a VM that holds files but lacks space joins none.
		for(Vm checkVm:allVmStorageCandidate){
			if(checkVm.contains(pbFile)){
				sourceStorage.add(checkVm);
			}else {
				if(checkVm.getStorage().getFileNameList().size()>0){
					if(checkVm.getStorage().getAvailableSpace()>=pbFile.getSize() && !checkVm.contains(pbFile))
						storageVm.add(checkVm);
				}else {
					nonStorageVm.add(checkVm);
				}
			}
		}

		TreeMap<Double,List<int[]>> bwSorting = getBwScore(pbFile,storageVm);
		// Default target, replaced whenever a candidate is found.
		finalVm = getVmList().get(0);
		if(!bwSorting.isEmpty()) {
			// Above 0.005 time per size unit, an empty VM is preferred: the first active one,
			// otherwise the first in the list.
			if(bwSorting.firstKey()>(0.005)){//best transfer time per size too high: use a VM without storage
				if(nonStorageVm.isEmpty()==false){
					finalVm = nonStorageVm.get(0);

					for(int indexVM=0;indexVM<nonStorageVm.size() && found == false;indexVM++){
						if(activeVmList.contains(nonStorageVm.get(indexVM))){
							finalVm = nonStorageVm.get(indexVM);
							found=true;
						}
					}
					// Set even when no empty VM is active, so the first empty VM is then queued.
					found=true;
				}
			}else{
				// Otherwise picks the storage VM whose id is a target in the best score's list.
				found=false;

				List<Vm> candidateVms = storageVm;
				finalVm = candidateVms.get(0);
				int idVm=0;

				for(int idKey =0; found==false && idKey<=bwSorting.size();idKey++){
					for(; found==false && idVm<=candidateVms.size(); idVm++){
						Vm tempVm = candidateVms.get(idVm);
						List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
						for(int[] srcDest:listSrcDest){
							if(tempVm.getId()==srcDest[1]){
								finalVm = tempVm;
								found = true;
							}
						}
					}
				}
			}
		}else {
			// With no storage candidates, an empty VM is queued only if one is active; otherwise
			// found stays false.
			if(nonStorageVm.isEmpty()==false){
				finalVm = nonStorageVm.get(0);
				for(int indexVM=0;indexVM<nonStorageVm.size() && found == false;indexVM++){
					if(activeVmList.contains(nonStorageVm.get(indexVM))){
						finalVm = nonStorageVm.get(indexVM);
						found=true;
					}
				}
			}
		}
		// Queued under the target's datacenter; the same VM is never listed twice for a file.
		if(found) {
			if(!futureReplication.containsKey(getHierId(finalVm))){
				futureReplication.put(getHierId(finalVm), new HashMap<>());
			}
			if(!futureReplication.get(getHierId(finalVm)).containsKey(pbFile.getName())){
				futureReplication.get(getHierId(finalVm)).put(pbFile.getName(), new ArrayList<Vm>());
			}
			if(!futureReplication.get(getHierId(finalVm)).get(pbFile.getName()).contains(finalVm)){
				futureReplication.get(getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
			}
		}
		else {
			// Reached when no target was chosen; nothing is queued.
			System.out.println("lol");
		}
	}
	/**
	 * Resets the result buffers, creates the output directory and writes the CSV header.
	 */
	private void initFile(){

		resultCloudletList = new ArrayList<Cloudlet>();
		resultCCList = new ArrayList<Integer>();
		try{
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			// mkdir creates only the last path component, so its parent must already exist.
			if(!pathFileUpon.exists()){pathFileUpon.mkdir();}
			pathFileUpon = new java.io.File(pathFileCC);

			if(!pathFileUpon.exists()){pathFileUpon.mkdir();}

			// Opening without append truncates any earlier file, leaving only the header.
			fileCC=new FileWriter(pathFileCC+getName()+".csv");
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	//Strategy methods
	private void deleteReplica(Vm currentVm){
		// Example: 25 replicas created gives floor(2.5)=2 deletions; fewer than 10 gives 0, and
		// nothing happens.
		int numberReplicaDeleted = (int)Math.floor(replicaCreated.get(getHierId(currentVm))*prop);
		if(numberReplicaDeleted>0) {
			// Only copies absent from staticIndividual, that is replicas made during the run,
			// become candidates, grouped by transaction time.
			TreeMap<Double,List<String>> minLastRead = new TreeMap<Double,List<String>>();			// replicas sorted by last read time, oldest first
			HashMap<String,List<Vm>> fileOnVm = new HashMap<String,List<Vm>>();

			for(Vm tmpVm:getListOfVmInDc().get(getHierId(currentVm))) {
				for(String tmpFileName:tmpVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew)tmpVm.getStorage();
					File currentFile = stor.getFile(tmpFileName,false);
					if(staticIndividual[tmpVm.getId()][getIdFile(currentFile)]==0) {
						double currentTimeRead = currentFile.getTransactionTime();
						if(!minLastRead.containsKey(currentTimeRead)) {
							minLastRead.put(currentTimeRead, new ArrayList<String>());
						}
						if(!fileOnVm.containsKey(tmpFileName)) {
							fileOnVm.put(tmpFileName, new ArrayList<Vm>());
						}
						minLastRead.get(currentTimeRead).add(tmpFileName);
						fileOnVm.get(tmpFileName).add(tmpVm);
					}
				}
			}

			// If the oldest candidate was touched at the current clock, nothing is deleted.
			if(minLastRead.firstKey()==CloudSim.clock()) {return ;}
			File tmpFile;
			while(numberReplicaDeleted>0) {

				double minVal = minLastRead.firstKey();
				String minFile = minLastRead.get(minVal).get(0);
				// Deletes one copy per pass: the first VM whose copy has exactly the oldest time,
				// then updates both indexes and the counters.
				for(Vm tmpVm:fileOnVm.get(minFile)) {

					HarddriveStorageNew stor = (HarddriveStorageNew)tmpVm.getStorage();
					if(stor.getFile(minFile,false).getTransactionTime()!=minVal) {
						continue;
					}
					tmpFile = stor.getFile(minFile,false);
					tmpVm.deleteFileFromStorage(minFile);
					newIndividual[tmpVm.getId()][getIdFile(tmpFile)]= 0;


					minLastRead.get(minVal).remove(0);
					if(minLastRead.get(minVal).isEmpty()){
						minLastRead.remove(minVal);
					}
					fileOnVm.get(minFile).remove(tmpVm);
					if(fileOnVm.get(minFile).isEmpty()) {
						fileOnVm.remove(minFile);
					}
					replicaCreated.replace(getHierId(tmpVm), replicaCreated.get(getHierId(tmpVm))-1);
					incrementReplicationEventCounter(-1);
					break;
				}
				numberReplicaDeleted-=1;
			}
		}
	}
	private void fillFile(Cloudlet cl) {

		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);
	}
	@SuppressWarnings("deprecation")
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes=0;
		for(int i=0;i<resultCloudletList.size();i++) {
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			finalResult += cl.getSendTime()+","
					+cl.getCloudletId()+","
					+cl.getRequiredFiles()+","
					+resultCCList.get(i)
					+"\n";
			idRes+=1;
			if(idRes>=5000) {
				try{
					fileCC=new FileWriter(pathFileCC+getName()+".csv",true);

					fileCC.append(finalResult);
					fileCC.close();
				}catch(IOException e){
					e.printStackTrace();
				}
				finalResult = "";
				idRes=0;
				// Between batches, requests a garbage collection and reports memory use in MB.
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "
						+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)+"\t Total :"+Runtime.getRuntime().totalMemory()/ (1024 * 1024));
			}
		}

		// Appends the last, partial batch, which may be empty.
		try{
			fileCC=new FileWriter(pathFileCC+getName()+".csv",true);

			fileCC.append(finalResult);
			fileCC.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Linear scan in getVmList order; returns null when no VM holds the file.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		for(int i=0;i<getVmList().size();i++) {
			Vm tempVm = getVmList().get(i);
			if(tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}

	/**
	 * Applies the new target and size to every datacenter's chart.
	 */
	public void updateSloChart(double target, int size) {
		for(int IdDc:SloCC.keySet()){
			SloCC.get(IdDc).updateControlChart(target, size);
		}
	}
	/**
	 * Returns the target of whichever chart the HashMap yields first, or -1 when there are none;
	 * this assumes all charts share the same values.
	 */
	public double getSloChartTarget(){
		for (int IdDc:SloCC.keySet()) {
			return SloCC.get(IdDc).getTarget();
		}
		return -1;
	}
	/**
	 * Same first-chart rule as getSloChartTarget, returning the sample size.
	 */
	public int getSloChartSampleSize() {
		for (int IdDc:SloCC.keySet()) {
			return SloCC.get(IdDc).getSampleSize();
		}
		return -1;
	}
	/**
	 * Applies the sample size to every datacenter's chart.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		for (int IdDc:SloCC.keySet()) {
			SloCC.get(IdDc).setSampleSize(sampleSize);
		}
	}



}
