/*
 * Tracks SLO violations per datacenter with a p-chart and turns chart alarms into replica
 * placements that are carried out later. Each submitted cloudlet, with or without a transfer
 * estimate, feeds a sample into the chart of its VM's hierarchy id: 1 if its finish estimate
 * exceeds the response-time SLO, else 0. A violating cloudlet's required files and VM are tallied.
 * When addSample reports a rule violation, the files behind most tallied violations are picked, a
 * target VM is chosen for each and stored in futureReplication, and a later cloudlet of that
 * target's datacenter needing the file creates the replica and pays its transfer time.
 * dataReplicationHS must run before any cloudlet is processed, and shutdownEntity writes every
 * cloudlet's recorded chart value to a CSV file.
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
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.lists.VmList;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterCorrDC extends DatacenterSLOSpea2FFNoBN {
	
	//Attributes for Control Chart :
		private int[] activatedRule = {1,2,4,5};
		/**
		 * sampleSize, targetSize and target are set in both constructors to 370, 370 and 0.025 and
		 * passed to each new PChart; the setters at the end of the class change the charts, not
		 * these fields.
		 */
		int sampleSize;
		int targetSize;
		double target;
		
		// Control chart Slo result
		HashMap<Integer,PChart> SloCC;
		/**
		 * Reset to 0 before each cloudlet and then set from the chart's addSample result, so it
		 * holds the outcome for the cloudlet that fillFile records.
		 */
		protected int controlValueSlo; //0 = InControl || >0 Rule violation
		
		/**
		 * Hierarchy id of the target VM's datacenter, then file name, then the VMs that should
		 * receive a replica of that file; entries are removed once processingStrategy has made
		 * those replicas.
		 */
		protected HashMap<Integer,HashMap<String, ArrayList<Vm>>> futureReplication;
		/**
		 * Per datacenter, one count for each required file of each violating cloudlet since the
		 * last alarm; it is the denominator in getProblematicFile, so it grows together with the
		 * per-file counts in fileAndVmThatViolateSlo.
		 */
		protected HashMap<Integer,Integer> nbViolationsInSample;
		// Creating data structure for calculating replication if it is necessary of replication
		protected HashMap<Integer,List<String>> fileThatViolateSlo; //List of File Name
		/**
		 * Grows in step with fileThatViolateSlo, holding the VM once per required file.
		 */
		protected HashMap<Integer,List<Vm>> vmThatViolateSlo; //Information about  which vm trigger violations 
		
		// Same individual but with static value
		static int[][] staticIndividual;
		/**
		 * Starts as the same placement and gets a 1 whenever the delayed strategy stores a
		 * replica.
		 */
		protected int[][] newIndividual;
		
	/**
	 * Datacenter id, then file name, then VM id, then how many violating cloudlets on that VM
	 * required the file since the last alarm.
	 */
	protected HashMap<Integer,HashMap<String,HashMap<Integer, Integer>>> fileAndVmThatViolateSlo; 	//Key,value where you instantly knows how many time the file is linked to slo violations in which vm
	/**
	 * Always overwritten in the constructors from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/CorrDCWD/";
	private FileWriter fileCC;
	
	/**
	 * resultCloudletList and resultCCList are parallel: entry i of each belongs to the same
	 * processed cloudlet.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;
	
	public DatacenterCorrDC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print , String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		
		// The last three characters of the entity name are cut off, and the part of wayToResult
		// from that prefix to the CSV file name keeps two path levels with the file replaced by
		// CC/; for a name "RegA_01" and "out/RegA2/run/res.csv" this gives "out/RegA2/run/CC/".
		// Without a match the path stays equal to wayToResult.
		String dcName = this.getName();
		dcName =  dcName.substring(0, dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/CC/");
		super.setPrintOpti(false); //Printing is now done by this class
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;
		SloCC = new HashMap<Integer, PChart>();
		futureReplication = new HashMap<Integer, HashMap<String,ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer,List<String>>();
		vmThatViolateSlo = new HashMap<Integer,List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer,HashMap<String,HashMap<Integer, Integer>>>();
		nbViolationsInSample = new HashMap<Integer,Integer>();
		
		// initFile needs pathFileCC, so it runs after the path is derived.
		initFile();
	}

	public DatacenterCorrDC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print , String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print , wayToResult);
		
		// Same path derivation and chart defaults as the other constructor.
		String dcName = this.getName();
		dcName =  dcName.substring(0, dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/CC/");
		super.setPrintOpti(false); //Printing is now done by this class
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;
		SloCC = new HashMap<Integer, PChart>();
		futureReplication = new HashMap<Integer, HashMap<String,ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer,List<String>>();
		vmThatViolateSlo = new HashMap<Integer,List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer,HashMap<String,HashMap<Integer, Integer>>>();
		nbViolationsInSample = new HashMap<Integer,Integer>();
		
		initFile();
	}
	
	@Override
	public void shutdownEntity() {
		// Results are written before the superclass shuts the entity down.
		printAllResults();
		super.shutdownEntity();
	}
	
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// The inherited placement runs first so the matrices below record the VMs' file contents
		// after it.
		super.dataReplicationHS(vmlist, filelist); //Place replica on valid VM
		List<Integer> listIdDc = new ArrayList<Integer>();
		
		// The matrices are sized by list sizes but indexed by VM id, so VM ids must lie in 0 to
		// vmlist.size()-1.
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		
		for(Vm currentVm : vmlist) {
			for(int idFile=0;idFile < filelist.size();idFile++) {
				File currentFile = filelist.get(idFile);
				if(currentVm.contains(currentFile)) {
					staticIndividual[currentVm.getId()][idFile] = 1;
					newIndividual[currentVm.getId()][idFile] = 1;
				} else {
					staticIndividual[currentVm.getId()][idFile] = 0;
					newIndividual[currentVm.getId()][idFile] = 0;
				}
			}
			// Collects each distinct hierarchy id once; only these ids get a chart and tallies,
			// and processingStrategy looks them up without a null check.
			if(!listIdDc.contains(getHierId(currentVm))) {
				listIdDc.add(getHierId(currentVm));
			}
		}
		
		for(int IdDc : listIdDc) {
			// Each datacenter gets its own chart, so an alarm in one does not reset another.
			SloCC.put(IdDc, new PChart(sampleSize,activatedRule,target,targetSize));
			fileThatViolateSlo.put(IdDc, new ArrayList<String>());
			vmThatViolateSlo.put(IdDc, new ArrayList<Vm>());
			fileAndVmThatViolateSlo.put(IdDc, new HashMap<String, HashMap<Integer, Integer>>());
			nbViolationsInSample.put(IdDc,0);
		}
		
	}
	
	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// The incoming estimatedFinishTime is ignored and replaced by the scheduler's result.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);	
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		// if this cloudlet is in the exec queue
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// Breaches are counted only for a positive finite estimate, while processingStrategy
			// compares the estimate with the SLO again on its own.
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			// The completion event uses the estimate before any delayed-replication time is added
			// below.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// Time for replicas made on behalf of this cloudlet is added after submission, so it only
		// affects the printed info and updateScheduling.
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime);		
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		// Records the cloudlet with the controlValueSlo left by processingStrategy.
		fillFile(cl);
	}
	
	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler  = vm.getCloudletScheduler();
		// Same flow as processingWithEstimation, but the transfer time is predicted here and the
		// strategy runs before the execution cost call.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime); //Calulate energy consumption	
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		// if this cloudlet is in the exec queue
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		//ProcessingStrategy
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime); //Apply processing Strategy after job
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	
	/**
	 * Returns the total transfer time of replicas created for this cloudlet, zero if none. An
	 * estimate above the SLO, an infinite one included, adds a 1 to the datacenter's chart and is
	 * tallied; a rule violation triggers file and target selection; then pending replications of
	 * this datacenter are executed for the files this cloudlet requires.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm , double estimatedFinishTime){
		double result = 0;
		controlValueSlo = 0;
		if(estimatedFinishTime > getResponseTimeSLO()) {
			controlValueSlo += SloCC.get(getHierId(vm)).addSample(1);
				addSloViolation(cl,vm);
		} else {
			controlValueSlo += SloCC.get(getHierId(vm)).addSample(0);
		}
		if(controlValueSlo > 0 ){
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			
			
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String, Integer> nbViolationFiles = new HashMap<String, Integer>(); //Count number of violation for a file in a vm
			
			ArrayList<String> replicasFn = new ArrayList<String>(); //File Name of the replica
			ArrayList<File> replicasFile = new ArrayList<File>(); //Will contains the File

			
			// The tally is empty when no violating cloudlet with required files was recorded since
			// the last alarm.
			if(!fileThatViolateSlo.get(getHierId(vm)).isEmpty()) { // Maybe apply new strategy to see if we prevent any violation ?
				HashMap<String,HashMap<Integer,Integer>> tempFileAndVmThatViolateSlo = fileAndVmThatViolateSlo.get(getHierId(vm));

				//First we are going to classify Files according to the number of violations linked to it
				for(String file : tempFileAndVmThatViolateSlo.keySet()) {
					// Sums each file's counts over all VMs; file A with counts {3:2, 5:1} gives 3.
					// listNumberViolationFile and involvedFiles stay parallel.
					nbViolationFiles.put(file,0);
					HashMap<Integer,Integer> vmViolations = tempFileAndVmThatViolateSlo.get(file);
					for(int vmId : vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId)); //Useless for now
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}	
				
				
				// Version where we consider "X% of a file are causing y%" of all violations in an SLA
				replicasFn = getProblematicFile(involvedFiles,listNumberViolationFile,0.80,getHierId(vm)); //Third parameter is the target of SLA Violations we need to prevent
				// The chosen files cover at least 80% of the tallied violations; each is copied
				// from the first VM in activeVmList holding it, and a file with no active holder
				// is skipped.
				for(String filename : replicasFn) {
					// Take the file from the first active vm storing it
					for(Vm tempStor : activeVmList) {
						if(tempStor.contains(filename)) {
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}
					
				
				//Get According to it replica placement
				for(File pbFile : replicasFile) {
					// Each chosen file gets at most one target VM added to futureReplication per
					// alarm.
					getFileReplica(pbFile,nbViolationFiles,getHierId(vm));
				}
			} else {
				System.out.println("Problematic List empty ?");
			}
			//When problem take its action
			//Get its problematic file 
			fileThatViolateSlo.get(getHierId(vm)).clear();
			vmThatViolateSlo.get(getHierId(vm)).clear();
			fileAndVmThatViolateSlo.get(getHierId(vm)).clear(); //May change the replica placement if true (Really dynamic)
			nbViolationsInSample.replace(getHierId(vm), 0);
		}
		
		// Delayed Strategy
		if(!futureReplication.containsKey(getHierId(vm)))
			return result;
		// Pending entries are keyed by the target's datacenter, so a cloudlet consumes only
		// replications planned for its own VM's datacenter; with none, the method has already
		// returned zero.
		HashMap<String,ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
		for (String neededFile : cl.getRequiredFiles()) {
			if(goodDC.containsKey(neededFile)) {
				// The source is the first VM in getVmList storing the file, not necessarily one in
				// this datacenter.
				Vm source = getVmThatStoreFile(neededFile); //Should search for the file in te same Dc first
				// Every listed target is served in one pass, so the file's list ends empty and its
				// entry is removed below.
				while(!goodDC.get(neededFile).isEmpty()) { //Could be expensive to loop through this array if the array is big (Should be ok for now) 
					HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
					File realFile = storS.getFile(neededFile).makeReplica(); 
					Vm targetVm = goodDC.get(neededFile).get(0);
					if(!activeVmList.contains(targetVm)) {
						// An inactive target VM is activated before it receives the replica.
						activateVm(targetVm);
					}
					HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
					stor.addFile(realFile);
					vmStoringFile.get(realFile.getName()).add(targetVm);
					newIndividual[targetVm.getId()][getIdFile(realFile)] = 1; // For now also if storage failed (should separate in different if)
					super.incrementReplicationEventCounter();
					// If we use same BW for intra and external Dc
					double tempTime;
					// A replica on the requesting VM itself adds no transfer time and uses the
					// requestor energy model; any other target adds its predicted transfer time to
					// the result.
					if(targetVm.getId() != vm.getId()) {
						tempTime = predictTransferTime(vm, targetVm, realFile); //Use most of the code from fileTransfer time
						energyConsumedReplicationAnotherVM(vm,targetVm, realFile.getSize(), tempTime);
					} else {
						tempTime = 0;
						energyConsumedReplicationOnRequestor(vm, realFile.getSize());
					}
					result = result + tempTime;
					goodDC.get(neededFile).remove(targetVm);
				}
				// Empty lists and then empty datacenter maps are removed, so containsKey on
				// futureReplication means work is pending.
				if(goodDC.get(neededFile).isEmpty())
					futureReplication.get(getHierId(vm)).remove(neededFile);
				if(futureReplication.get(getHierId(vm)).isEmpty())
					futureReplication.remove(getHierId(vm));
			}
		}
		return result;
	}

	/**
	 * For every required file of a cloudlet over the SLO, adds one to the datacenter's violation
	 * count and to the file and VM counter; a cloudlet on VM 4 needing files A and B adds 2 to
	 * nbViolationsInSample and 1 each to A→4 and B→4.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		int IdDc = getHierId(vm);
		for(String file:cl.getRequiredFiles()) {
			fileThatViolateSlo.get(IdDc).add(file);
			nbViolationsInSample.replace(IdDc, nbViolationsInSample.get(IdDc) + 1);
			vmThatViolateSlo.get(IdDc).add(vm);
			// The nested maps are created lazily, so a file or VM appears only after its first
			// violation.
			if(!fileAndVmThatViolateSlo.get(IdDc).containsKey(file))
				fileAndVmThatViolateSlo.get(IdDc).put(file, new HashMap<Integer, Integer>());
			if(!fileAndVmThatViolateSlo.get(IdDc).get(file).containsKey(vm.getId()))
				fileAndVmThatViolateSlo.get(IdDc).get(file).put(vm.getId(),0);
			fileAndVmThatViolateSlo.get(IdDc).get(file).replace(vm.getId(),fileAndVmThatViolateSlo.get(IdDc).get(file).get(vm.getId()) + 1);
		}		
	}
	
	/**
	 * Greedily takes the file with most violations, adds its share of nbViolationsInSample and
	 * repeats until the shares reach targetPercentage. With counts A=5, B=3, C=2 and a total of
	 * 10, A gives 0.5 and B brings 0.8, so [A, B] is returned. Both input lists are consumed in
	 * place and must be non-empty on entry.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage, int IdDc) {
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		do {
			int maxNbViolation = -1;
			int maxIndex = -1;
			String maxFile = involvedFiles.get(0);
			for(int currentId=0;currentId < listNumberViolationFile.size(); currentId++) {
				// The strict comparison keeps the earliest file among equal counts.
				if(listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					 maxIndex = currentId;
					 maxFile = involvedFiles.get(currentId);
				}
			}
			// Every tallied file adds to the denominator as it adds to the per-file counts, so all
			// shares together sum to 1.
			solutionPercentage += (double) maxNbViolation / (double) nbViolationsInSample.get(IdDc); //Need to be changer (take only the sample)
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		} while(solutionPercentage < targetPercentage);
		return replicasFn;
	}
	
	/**
	 * Scores each candidate by estimateFileTransfer's result from the VM with id
	 * getVmIdInReg(candidate) to the candidate, divided by the file size. The TreeMap sorts scores
	 * ascending, so firstKey is the lowest; equal scores share one list of {source id, candidate
	 * id} pairs.
	 */
	private TreeMap<Double,List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList){
		TreeMap<Double,List<int[]>> bwSorting = new TreeMap<Double,List<int[]>>();
		for(Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm));
			double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile) / currentFile.getSize();
			if(!bwSorting.containsKey(tempBwScore))
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			int srcDest[] = new int[]{targetToMin.getId(),tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	
	/**
	 * Picks one VM of datacenter IdDc to receive pbFile and adds it to futureReplication. VMs
	 * already holding the file are left out, VMs with other files and enough free space are scored
	 * by getBwScore, VMs without files form a fallback pool, and VMs with files but too little
	 * space are not considered.
	 */
	private void getFileReplica(File pbFile, HashMap<String,Integer> nbViolationFiles, int IdDc){
		List<Vm> allVmStorageCandidate  = getListOfVmInDc().get(IdDc);
		List<Vm> sourceStorage = new ArrayList<Vm>(); //Not useful now
		List<Vm> storageVm = new ArrayList<Vm>();
		List<Vm> nonStorageVm = new ArrayList<Vm>();
		for(Vm checkVm : allVmStorageCandidate) {
			if(checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			} else if(checkVm.getStorage().getFileNameList().size() > 0) { //Contains file & hasNotFile
				if(checkVm.getStorage().getAvailableSpace() >= pbFile.getSize() && !checkVm.contains(pbFile) ) { //Double chec
					storageVm.add(checkVm);
				}
			} else {
				nonStorageVm.add(checkVm);
			}
		}
		TreeMap<Double, List<int[]>> bwSorting = getBwScore(pbFile,storageVm);
		Vm finalVm = getVmList().get(0); //Better not to start at 0 should get a random big bw score dc
		boolean found = false;
		if(!bwSorting.isEmpty()) {
			// A lowest score above 0.005 falls back to an empty VM: the first active one in
			// nonStorageVm, otherwise its first entry; with no empty VM nothing is planned.
			if(bwSorting.firstKey() > 0.005) { //Need to Change this | We want to replicate on server that already contains file
				if(!nonStorageVm.isEmpty()) {
					//Get the first available Vm
					finalVm = nonStorageVm.get(0);
					for(int indexVM=0;indexVM < nonStorageVm.size() && !found ;indexVM++) {
						if(activeVmList.contains(nonStorageVm.get(indexVM))){ 
							finalVm = nonStorageVm.get(indexVM);
							found = true;
						}
					}
					found = true;
				}
			} else {
				// Otherwise the first VM in storageVm whose id is a destination under the lowest
				// score is chosen; one exists because those pairs were built from storageVm.
				found = false;
				List<int[]> listSrcDest;
				List<Vm> candidateVms = storageVm;
				int idVm = 0;
				finalVm = candidateVms.get(0);
				for(int idKey=0;!found && idKey <= bwSorting.size();idKey++) {
					for(;!found && idVm <=  candidateVms.size() ;idVm++ ) {
						Vm tempVm = candidateVms.get(idVm);
						listSrcDest = bwSorting.get(bwSorting.firstKey());
						for(int srcDest[] : listSrcDest) {
							if(tempVm.getId() == srcDest[1]) {
								finalVm = tempVm;
								found = true;
							}
						}
					}
				}
			}
		} else {
			// With no scored candidate the same empty-VM fallback applies.
			if(!nonStorageVm.isEmpty()) {
				//Get the first available Vm
				finalVm = nonStorageVm.get(0);
				for(int indexVM=0;indexVM < nonStorageVm.size() && !found ;indexVM++) {
					if(activeVmList.contains(nonStorageVm.get(indexVM))){ 
						finalVm = nonStorageVm.get(indexVM);
						found = true;
					}
				}
				found = true;
			}
		}
		// The planned entry is keyed by the chosen VM's datacenter, and a VM is listed at most
		// once per file.
		if (found) {
			//Making sure the data Structure knows it
			if(!futureReplication.containsKey(getHierId(finalVm))) {
				futureReplication.put(getHierId(finalVm), new HashMap<String,ArrayList<Vm>>());
				
			}
				
			if(!futureReplication.get(getHierId(finalVm)).containsKey(pbFile.getName())) 
				futureReplication.get(getHierId(finalVm)).put(pbFile.getName(), new ArrayList<Vm>());
			if(!futureReplication.get(getHierId(finalVm)).get(pbFile.getName()).contains(finalVm))
				futureReplication.get(getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
		} else {
			System.out.println("lol");
		}
		
	}

	
	
	///////////////////////-PRINTING-///////////////

	private void initFile() {
		// Creates the last directory level of pathFileCC if missing and writes the CSV header,
		// replacing any earlier file of this name; rows are appended later by printAllResults, and
		// IO errors are only printed.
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
	
	private void fillFile(Cloudlet cl) {
		// Kept in memory during the run; nothing is written until printAllResults.
		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);
	}
	
	/**
	 * Writes one row per processed cloudlet: send time, id, required file list and chart value.
	 * Rows are appended in batches of 5000, each followed by a garbage collection and a memory
	 * report in MiB, then the remainder at the end. Every recorded cloudlet must be a
	 * CloudletForFile or the cast fails.
	 */
	protected void printAllResults() {	
		System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes = 0;
		for(int i = 0;i<resultCloudletList.size();i++) {
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			finalResult += (cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles() + ","
					+ resultCCList.get(i) + "\n");
			idRes++;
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
				System.out.println("Used Memory: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576) + "\t Total :" +  Runtime.getRuntime().totalMemory()/1048576);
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
	 * Returns the first VM in getVmList whose storage holds the file name, or null when none does.
	 */
	@SuppressWarnings("unchecked")
	protected Vm getVmThatStoreFile(String fileName) {
		for(int i=0;i < getVmList().size();i++) {
			Vm tempVm = getVmList().get(i);
			if(tempVm.getStorage().contains(fileName))
				return tempVm;
		}
		return null;
	}
	
	/////////////////////////-GETTER & SETTER-//////////////////////
	
	public void updateSloChart(double target,int size) {
		// Applies the new target and size to every datacenter's chart.
		for(int IdDc : SloCC.keySet()) {
			SloCC.get(IdDc).updateControlChart(target, size);
		}
	}
	
	/**
	 * Returns the target of whichever chart the HashMap iterates first, or -1 before
	 * dataReplicationHS has created any chart.
	 */
	public double getSloChartTarget() {
		for(int IdDc : SloCC.keySet()) {
			return SloCC.get(IdDc).getTarget();
		}
		return -1;
	}
	
	/**
	 * Same lookup as getSloChartTarget, for the sample size.
	 */
	public int getSloChartSampleSize() {
		for(int IdDc : SloCC.keySet()) {
			return SloCC.get(IdDc).getSampleSize();
		}
		return -1;
	}

	public void setSloChartSampleSize(int sampleSize) {
		// Sets the sample size on every existing chart; the sampleSize field is unchanged, so
		// charts created later still use it.
		for(int IdDc : SloCC.keySet()) {
			SloCC.get(IdDc).setSampleSize(sampleSize);
		}
	}
	
	
	
}
