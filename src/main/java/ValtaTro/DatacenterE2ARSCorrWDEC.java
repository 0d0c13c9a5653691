/*
 * Feeds each cloudlet's estimated finish time into a PChart as a 0/1 sample and uses the sign of
 * the chart's return value to add or drop file replicas. Violations are tallied per required file
 * and per requesting VM. When the chart returns a positive value, the files, regions and DCs that
 * cover 80% of those violations are chosen greedily, and target VMs are queued in
 * futureReplication. A negative value deletes one replica that was not part of the initial
 * placement. Queued copies are made only when a later cloudlet from the target DC needs the file,
 * and the transfer delay is added to that cloudlet's finish time.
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

/**
 * Datacenter that use Spea2 FF to place replica
 *
 */
public class DatacenterE2ARSCorrWDEC extends DatacenterSLOSpea2FFNoBN {
	
	/**
	 * Rule numbers handed to the PChart constructor; their meaning is defined in PChart.
	 */
	private int[] activatedRule = {1,2,4,5};
	int sampleSize;
	int targetSize;
	double target;
	/**
	 * Receives one sample per processed cloudlet; addSample's result is positive to trigger
	 * replication, negative to trigger a deletion and zero to do neither.
	 */
	PChart SloCC;

	/**
	 * Chart result for the cloudlet being processed; fillFile copies it into resultCCList after
	 * processingStrategy has set it.
	 */
	protected int controlValueSlo;
		
	/**
	 * Filled by getFileReplica and drained in processingStrategy; emptied file lists and DC
	 * entries are removed there.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication; // <dcHierId, <fileName, target Vms>>
	/**
	 * Number of (violating cloudlet, required file) pairs since the last trigger; it is the
	 * denominator in getProblematicFile and equals the sum of all counts in
	 * fileAndVmThatViolateSlo.
	 */
	protected int nbViolationsInSample;
	/**
	 * One entry per violating (cloudlet, file) pair; only its emptiness is checked before
	 * replication planning.
	 */
	protected List<String> fileThatViolateSlo;
	/**
	 * Requesting VM per violating pair, duplicates included; getCountSloFile scans it and counts
	 * each VM once.
	 */
	protected List<Vm> vmThatViolateSlo;
	/**
	 * Static, so it is shared by every instance; it holds the VM-by-file placement right after
	 * initial replication and is not changed afterwards.
	 */
	static int[][] staticIndividual;
	/**
	 * Current VM-by-file placement, updated on each replica addition and deletion.
	 */
	protected int[][] newIndividual;
	/**
	 * File name to (VM id to violation count).
	 */
	protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;

	/**
	 * Default only; both constructors overwrite it from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir")+"experience/output/E2ARSWD/";
	private FileWriter fileCC;
	/**
	 * Parallel lists: entry i of resultCCList is the chart value recorded for entry i of
	 * resultCloudletList.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;

	
	/**
	 * Allocates a new DatacenterE2ARSCorrWDEC object.
	 *
	 * @param name the name
	 * @param characteristics the res config
	 * @param vmAllocationPolicy the vm provisioner
	 * @param schedulingInterval the scheduling interval
	 * @throws Exception 
	 * @see VmAllocationPolicy
	 */
	public DatacenterE2ARSCorrWDEC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile,
			boolean print, String wayToResult) throws Exception {
		// Both constructors set the same state after calling super; they differ only in which
		// parent constructor is used.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, 
				nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, 
				print, wayToResult);
		
		String dcName = this.getName();
		// Drops the last three characters, e.g. "E2ARS_10" becomes "E2ARS".
		dcName = dcName.substring(0, dcName.length()-3);
		
		// With dcName "E2ARS", "out/E2ARSrun/exp1/res.csv" becomes "out/E2ARSrun/exp1/CC/"; if the
		// pattern does not match, replaceAll returns wayToResult unchanged.
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);

		// Chart settings can later be changed through updateSloChart and setSloChartSampleSize,
		// which do not update these fields.
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target=0.025;

		SloCC = new PChart(sampleSize, this.activatedRule, this.target, this.targetSize);

		this.futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		this.fileThatViolateSlo =  new ArrayList<String>();
		this.vmThatViolateSlo =  new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo =  new HashMap<String, HashMap<Integer, Integer>>();
		this.nbViolationsInSample = 0;

		// Must run after pathFileCC has been derived, because it creates that directory and its
		// CSV.
		this.initFile();
	}

	public DatacenterE2ARSCorrWDEC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost, 
			boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, 
				nbVmPerHost, print, wayToResult);
		
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length()-3);
		
		// Same CC directory derivation as in the first constructor.
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		
		super.setPrintOpti(false);

		this.sampleSize = 370;
		this.targetSize = 370;
		this.target=0.025;

		SloCC = new PChart(sampleSize, this.activatedRule, this.target, this.targetSize);

		this.futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		this.fileThatViolateSlo =  new ArrayList<String>();
		this.vmThatViolateSlo =  new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo =  new HashMap<String, HashMap<Integer, Integer>>();
		this.nbViolationsInSample = 0;

		this.initFile();
	}

	@Override
	public void shutdownEntity() {
		// Results are flushed to disk before the parent shuts down the entity.
		this.printAllResults();
		super.shutdownEntity();
	}

	@Override
	public void dataReplicationHS(final List<Vm> vmlist, final List<File> filelist){
		// The parent performs the initial placement first, so the matrices below describe the
		// layout after it.
		super.dataReplicationHS(vmlist, filelist);
		// Rows are indexed by VM id, so ids must lie in 0..vmlist.size()-1; columns follow the
		// file's position in filelist.
		DatacenterE2ARSCorrWDEC.staticIndividual = new int[vmlist.size()][filelist.size()];
		this.newIndividual = new int[vmlist.size()][filelist.size()];
		for (Vm currentVm : vmlist) {
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				File currentFile = filelist.get(idFile);
				if(currentVm.contains(currentFile)){
					DatacenterE2ARSCorrWDEC.staticIndividual[currentVm.getId()][idFile] = 1;
					this.newIndividual[currentVm.getId()][idFile] = 1;
				}
				else{
					DatacenterE2ARSCorrWDEC.staticIndividual[currentVm.getId()][idFile] = 0;
					this.newIndividual[currentVm.getId()][idFile] = 0;
				}
			}
		}
	}

	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Sum of the per-file transfer times computed by the parent.
		double newFileTransferTime = super.getTotalTransferTime(fileTransferTime);

		// processingStrategy resets it again before sampling the chart.
		this.controlValueSlo = 0;

		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		// The transfer time is passed with the submission, so the returned finish time includes
		// it.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { 

			// The breach counter is kept separately from the chart sample taken later.
			if(estimatedFinishTime > this.getResponseTimeSLO())
				this.incrementNumberOfSLABreach();

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		super.getCloudletExecutionCost(cl.getCloudletLength());

		// processingStrategy sees the finish time without replication delay; the returned delay is
		// added afterwards, so printCloudletInfo and updateScheduling see the sum, while the event
		// sent above keeps the earlier time.
		estimatedFinishTime += this.processingStrategy(cl, vm, estimatedFinishTime);


		this.printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		this.updateScheduling(estimatedFinishTime);
		
		// Recorded after processingStrategy so the stored chart value belongs to this cloudlet.
		this.fillFile(cl);
	}

	/**
	 * Same flow as processingWithEstimation, but with a single predicted transfer time, and the
	 * execution cost is requested after the strategy step.
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());

		this.controlValueSlo = 0;


		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { 
			if(estimatedFinishTime > this.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		estimatedFinishTime += this.processingStrategy(cl, vm, estimatedFinishTime);

		super.getCloudletExecutionCost(cl.getCloudletLength());

		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		this.updateScheduling(estimatedFinishTime);
		
		this.fillFile(cl);
	}

	/**
	 * Samples the chart, plans replicas or deletes one, then performs any replicas queued for the
	 * requester's DC, returning the summed transfer time of copies to VMs other than the
	 * requester.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime){
		double result = 0;
		ArrayList<String> replicasFN = new ArrayList<String>(); //filename of file that we want to replicate
		
		this.controlValueSlo = 0;
		// A finish time above the response-time SLO counts as a defective sample (1); otherwise
		// the sample is 0.
		if(estimatedFinishTime > super.getResponseTimeSLO()){
			this.controlValueSlo += this.SloCC.addSample(1);
			// Recorded for every required file of the cloudlet.
			this.addSloViolation(cl, vm);

		}
		else
			this.controlValueSlo += this.SloCC.addSample(0);

		if(this.controlValueSlo >0){

			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();

			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String, Integer> nbViolationFiles = new HashMap<String, Integer>();


			if(!this.fileThatViolateSlo.isEmpty()){

				// Example: file f needed by violating cloudlets twice on VM 3 and once on VM 7
				// gives three parallel entries, and nbViolationFiles f=3.
				for (String file : this.fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					HashMap<Integer, Integer> vmViolations = this.fileAndVmThatViolateSlo.get(file);
					for (int vmId : vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}		
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}

				// Keeps the most-violated files until they cover 80% of nbViolationsInSample.
				replicasFN = this.getProblematicFile(involvedFiles, listNumberViolationFile, 0.8);

				for(String pbFile : replicasFN){
					this.getFileReplica(pbFile, nbViolationFiles);
				}
			}
			else System.out.println("Problematic List empty ?");

			// The tallies are cleared after every trigger, even when empty, so the next trigger
			// counts only new violations.
			this.fileThatViolateSlo.clear();
			this.vmThatViolateSlo.clear();
			this.fileAndVmThatViolateSlo.clear();

			this.nbViolationsInSample = 0;
		}
		if(this.controlValueSlo < 0){
			
			double maxDelScore = -1;
			String maxDelScoreFile = null;
			Vm maxDelScoreVm = null;
			
			for(Vm tmpActVm : this.activeVmList){
				for(String tmpFileName : tmpActVm.getStorage().getFileNameList()){
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					// Only replicas added after the initial placement are deletion candidates, so
					// original copies are never removed here.
					if(DatacenterE2ARSCorrWDEC.staticIndividual[tmpActVm.getId()][this.getIdFile(currentFile)] == 0){
						// A larger share of the VM's used storage, a higher static power and a
						// longer time since the last update all raise the score; e.g. a 500 file
						// on storage holding 500, power 2, last updated 30 time units ago, scores
						// 1*2*30=60.
						double curDelScore = currentFile.getSize()/stor.getCurrentSize() * this.energyChar.getVmStaticPower(tmpActVm.getId()) * (CloudSim.clock() - currentFile.getLastUpdateTime());
						if (curDelScore > maxDelScore) {
							maxDelScore = curDelScore;
							maxDelScoreFile = tmpFileName;
							maxDelScoreVm = tmpActVm;
						}
					}
				}
			}
			// -1 means no candidate replaced the starting value.
			if(maxDelScore != -1){
				HarddriveStorageNew stor = (HarddriveStorageNew) maxDelScoreVm.getStorage();
				// The index is looked up while the file is still stored, because getIdFile needs
				// the File object.
				this.newIndividual[maxDelScoreVm.getId()][getIdFile(stor.getFile(maxDelScoreFile, false))] = 0;
				maxDelScoreVm.deleteFileFromStorage(maxDelScoreFile);
				// Keeps the file-to-holders map in line with storage.
				this.vmStoringFile.get(maxDelScoreFile).remove(maxDelScoreVm);
				incrementReplicationEventCounter(-1);
			}
		}
		// carry out the replications planned for the requester's DC
		if(this.futureReplication.containsKey(this.getHierId(vm))){
			// Copies are made only when a cloudlet from the planned DC needs the file; plans for
			// other files wait for their own requests.
			HashMap<String, ArrayList<Vm>> goodDC = this.futureReplication.get(this.getHierId(vm));
			File realFile;
			Vm source, targetVm;
			double tempTime;
			for (String neededFile : cl.getRequiredFiles()) {
				if(goodDC.containsKey(neededFile)){
					// The first VM in getVmList that holds the file serves as the source for every
					// target.
					source = this.getVmThatStoreFile(neededFile);
					while(!goodDC.get(neededFile).isEmpty()){
						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						// A fresh replica is made for each target so no two VMs share a File
						// object.
						realFile = storS.getFile(neededFile).makeReplica();
						targetVm = goodDC.get(neededFile).get(0);
						if(!this.activeVmList.contains(targetVm))
							this.activateVm(targetVm);
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						this.vmStoringFile.get(realFile.getName()).add(targetVm);	
						
						this.newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
						
						this.incrementReplicationEventCounter();
						if(targetVm.getId() == vm.getId())
							this.energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						else{
							tempTime = this.predictTransferTime(vm, targetVm, realFile);
							this.energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
							// Transfers to other VMs are summed, so several targets add up their
							// delays.
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// goodDC is the same map as the stored entry, so emptying it keeps later
					// containsKey checks in this loop consistent.
					if(goodDC.get(neededFile).isEmpty())
						this.futureReplication.get(this.getHierId(vm)).remove(neededFile);
					if(this.futureReplication.get(this.getHierId(vm)).isEmpty())
						this.futureReplication.remove(this.getHierId(vm));
				}
			}
		}
		return result;	
	}

	/**
	 * Example: a cloudlet needing f1 and f2 on VM 4 adds 2 to nbViolationsInSample and sets
	 * f1→{4:1} and f2→{4:1}.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm){
		for(String file : cl.getRequiredFiles()){
			this.fileThatViolateSlo.add(file);
			this.nbViolationsInSample++;

			this.vmThatViolateSlo.add(vm);

			if(!this.fileAndVmThatViolateSlo.containsKey(file))
				this.fileAndVmThatViolateSlo.put(file, new HashMap<Integer, Integer>());

			if(!this.fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())){
				this.fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}
			this.fileAndVmThatViolateSlo.get(file).replace(vm.getId(), this.fileAndVmThatViolateSlo.get(file).get(vm.getId()) + 1);
		}
	}

	/**
	 * Sums a file's violation counts per DC id and per region, counting each VM once; e.g. counts
	 * {3:2, 7:1}, where VM 3 is in region 1, subregion 2 and VM 7 in region 1, subregion 4, give
	 * DC {102:2, 104:1} and region {1:3}.
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile){
		HashMap<Integer, Integer> violationsVm = this.fileAndVmThatViolateSlo.get(pbFile);

		List<HashMap<Integer, Integer>> result = new ArrayList<HashMap<Integer, Integer>>();
		HashMap<Integer, Integer> violationsReg = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> violationsDC = new HashMap<Integer, Integer>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<Integer>();

		int regId, dcId;
		for(Vm currentVm : this.vmThatViolateSlo){
			if(violationsVm.containsKey(currentVm.getId()) && !alreadyTakenIntoAccountVm.contains(currentVm.getId())){
				alreadyTakenIntoAccountVm.add(currentVm.getId());
				regId = currentVm.getRegion();
				dcId = this.getHierId(currentVm);
				
				if(!violationsReg.containsKey(regId))
					violationsReg.put(regId, 0);
				if(!violationsDC.containsKey(dcId))
					violationsDC.put(dcId, 0);

				violationsReg.replace(regId, violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
				violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
			}
		}
		// getFileReplica relies on this order: index 0 holds DCs, index 1 holds regions.
		result.add(violationsDC);
		result.add(violationsReg);

		return result;
	}
	
	/**
	 * Greedy cover: with 10 violations and files A=5, B=3, C=2, it takes A (0.5), then B (0.8),
	 * and stops with [A, B]; the chosen entries are removed from both caller lists.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage){
	
		int currentId;
		int maxNbViolation, maxIndex;
		String maxFile;
		ArrayList<String> replicasFn = new ArrayList<String>();
		
		double solutionPercentage = 0;
		do{
			maxNbViolation = -1;
			maxIndex = -1;
			maxFile = involvedFiles.get(0);
			for(currentId = 0; currentId < listNumberViolationFile.size(); currentId++){
				if(listNumberViolationFile.get(currentId) > maxNbViolation){
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			// Shares accumulate until their sum reaches targetPercentage.
			solutionPercentage += maxNbViolation/(double)this.nbViolationsInSample;
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);

		}while(solutionPercentage < targetPercentage);

		return replicasFn;
	}
	
	/**
	 * Greedily picks regions until their violations reach targetPercentage of nbViolationsFile,
	 * collects the DCs lying in them, and returns a one-entry map from the chosen regions'
	 * violation total to that DC list; violationsReg loses the chosen keys.
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> violationsReg, HashMap<Integer, Integer> violationsDC, int nbViolationsFile, double targetPercentage){
		
		double solutionPercentage = 0;
		int maxNbViolation, maxRegID, currentId, nbViolationsReg = 0;
		
		List<Integer> regId;
		List<Integer> dcId;
		
		List<Integer> replicaReg = new ArrayList<Integer>();
		List<Integer> replicaDcInReg = new ArrayList<Integer>();
		HashMap<Integer, List<Integer>> nbViolationsDc = new HashMap<Integer, List<Integer>>();
			
		
		do{
			maxNbViolation = -1;
			regId = new ArrayList<Integer>(violationsReg.keySet());
			maxRegID = regId.get(0);
			for(currentId = 0; currentId < regId.size(); currentId++){
				if(violationsReg.get(regId.get(currentId)) > maxNbViolation){
					maxNbViolation = violationsReg.get(regId.get(currentId));
					maxRegID = regId.get(currentId);
				}
			}
			solutionPercentage += maxNbViolation/(double)nbViolationsFile;
			dcId = new ArrayList<Integer>(violationsDC.keySet());
			for(Integer integer : dcId){
				currentId = integer;
				// Matches the getHierId encoding, in which the region is the id divided by 100.
				if(Math.floorDiv(currentId, 100) == maxRegID)
					replicaDcInReg.add(currentId);
			}
			nbViolationsReg += maxNbViolation;
			replicaReg.add(maxRegID);		
			violationsReg.remove(maxRegID);
		}while(solutionPercentage < targetPercentage);
			
		nbViolationsDc.put(nbViolationsReg, replicaDcInReg);
		
		return nbViolationsDc;
	}
	
	/**
	 * Greedily picks DCs among replicaDcInReg until they cover targetPercentage of
	 * nbViolationsReg; e.g. a total of 10 with 101=6 and 102=4 yields [101, 102]. It removes each
	 * pick from both violationsDC and replicaDcInReg.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage){

		double solutionPercentage = 0;
		int maxNbViolation, maxDcID, currentId;
		ArrayList<Integer> replicasDc = new ArrayList<Integer>();
		
		do{
			maxNbViolation = -1;
			maxDcID = replicaDcInReg.get(0);
			for(currentId = 0; currentId < replicaDcInReg.size(); currentId++){
				if(violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation){
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage += maxNbViolation/(double)nbViolationsReg;
			replicasDc.add(maxDcID);		
			violationsDC.remove(maxDcID);
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		}while(solutionPercentage < targetPercentage);
		
		return replicasDc;		
	}

	/**
	 * Returns candidates sorted by ascending score, where ties share one list.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList){
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<Double, List<int[]>>();
		Vm targetToMin;
		double tempBwScore;
		for (Vm tempVm : storingVmList) {
			targetToMin = VmList.getById(getVmList(), this.getVmIdInReg(tempVm));
			// Transfer estimate per unit of file size; e.g. 20 for a size of 1000 gives 0.02,
			// which is above the 0.005 threshold used by getFileReplica.
			tempBwScore = this.estimateFileTransfer(tempVm, targetToMin, currentFile)/currentFile.getSize();
			if(!bwSorting.containsKey(tempBwScore))
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			// Stored as {source, destination}; getFileReplica matches candidates against index 1.
			int [] srcDest = {targetToMin.getId(), tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	
	
	/**
	 * Chooses one target VM per selected DC for pbFile and queues it in futureReplication.
	 */
	private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles){

		List<HashMap<Integer, Integer>> resultSLO = this.getCountSloFile(pbFile);
		 
		ArrayList<Integer> replicasDC = new ArrayList<Integer>();
		HashMap<Integer, Integer> violationsDC = resultSLO.get(0);
		HashMap<Integer, Integer> violationsReg = resultSLO.get(1);
		
		HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg, violationsDC, nbViolationFiles.get(pbFile), 0.8);
		
		List<Integer> keyTemp = new ArrayList<Integer>(tempResult.keySet());
		// getProblematicReg returns exactly one entry, so its single key is the violation total of
		// the chosen regions.
		int nbViolationsReg = keyTemp.get(0);
		
		List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
		replicasDC = this.getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, 0.8);
		
		List<Vm> allVmStorageCandidate = this.getVmList();
		List<Vm> sourceStorage = new ArrayList<Vm>();
		
		HashMap<Integer, List<Vm>> storageDcVm = new HashMap<Integer, List<Vm>>();
		HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<Integer, List<Vm>>();
		
		// Splits the VMs into current holders of pbFile and, for selected DCs, VMs that already
		// store data versus empty ones.
		for (Vm checkVm : allVmStorageCandidate) {		      
			if(checkVm.contains(pbFile)){
				sourceStorage.add(checkVm);
				continue;
			}
			
			if(replicasDC.contains(this.getHierId(checkVm)))
			{
				if(!storageDcVm.containsKey(this.getHierId(checkVm))){
					storageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
					nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
				}
				if(checkVm.getStorage().getCapacity() == checkVm.getStorage().getAvailableSpace())
					nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
				else
					storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
				
			}
		}
			
		// Requires at least one VM holding pbFile; the first holder supplies the File used for
		// size checks.
		HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		
		File tempReplicas = stor.getFile(pbFile, false);
		for (int currentHierhId : storageDcVm.keySet()) {
			
			List<Vm> storageVm = storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
			
			List<Vm> tempStoringVmList = new ArrayList<Vm>();
			
			for(Vm tempVm : storageVm){
				// Candidates need room for the file and must not already hold it.
				if(!(tempVm.getStorage().getAvailableSpace() < tempReplicas.getSize())){
					if(!tempVm.contains(tempReplicas))
						tempStoringVmList.add(tempVm); // 1rst set of Vm for replication
				}
			}
			
			if(tempStoringVmList.isEmpty())
				System.out.println("fuck");
			
			TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);
			boolean found = false;
			Vm finalVm = this.getVmList().get(0);
			
			if(!bwSorting.isEmpty()){
				// If even the best score exceeds 0.005, an empty VM is used instead, preferring
				// one that is already active, else the first empty VM.
				if(bwSorting.firstKey() > 0.005){
					if(!nonStorageVm.isEmpty()){
						finalVm = nonStorageVm.get(0);
						for(int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++){
							if(this.activeVmList.contains(nonStorageVm.get(indexVM))){
								finalVm = nonStorageVm.get(indexVM); 
								found = true;
							}
						}		
						found = true;
					}
					// We got a problem, we need to chose a vm in the onWaitingVmList or another (not included in this DC)
					else{
						System.out.println("FUCK THIS");
						// Fallback across all VMs: the loop does not stop early, so the last VM
						// with enough free space wins.
						for(Vm otherVm : this.getVmList()){
							if(!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)){
								if(otherVm.getStorage().getAvailableSpace() > tempReplicas.getSize()){

									finalVm = otherVm;
									found = true;
								}
							}
						}
					}
				}
				else{
					// Best score within the threshold: takes the first candidate that appears as a
					// destination in the lowest-score list.
					found =false;
					List<Vm> candidateVms = tempStoringVmList;
					int idVm = 0;
					finalVm = candidateVms.get(0);
					for(int idKey = 0; !found && idKey <= bwSorting.size(); idKey++){
						for(; !found && idVm <= candidateVms.size(); idVm++){
							Vm tempVm = candidateVms.get(idVm); // Here we know that each possibilities is ok.
							List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
							for(int[] srcDest : listSrcDest){
								if(tempVm.getId() == srcDest[1]){
									finalVm = tempVm;
									found = true;
								}
							}
						}
					}
				}
			}
			else{
				// No candidate with data: an empty VM is chosen by the same active-first rule.
				if(!nonStorageVm.isEmpty()){
					finalVm = nonStorageVm.get(0);
					for(int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++){
						if(this.activeVmList.contains(nonStorageVm.get(indexVM))){
							finalVm = nonStorageVm.get(indexVM); 
							found = true;
						}
					}		
					found = true;
				}
			}
			
			if(found){
				// The key is finalVm's own DC, which may differ from the DC being examined when
				// the fallback chose it; a VM is queued at most once per file.
				if(!this.futureReplication.containsKey(this.getHierId(finalVm)))
					this.futureReplication.put(this.getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());

				if(!this.futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile))
					this.futureReplication.get(this.getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());

				if(!this.futureReplication.get(this.getHierId(finalVm)).get(pbFile).contains(finalVm))
					this.futureReplication.get(this.getHierId(finalVm)).get(pbFile).add(finalVm);
			}
			else System.out.println("lol");
		}
	}

	/**
	 * Creates the CC directory (mkdir makes only one level) and truncates the CSV to its header;
	 * later writes append to it.
	 */
	private void initFile(){
		this.resultCloudletList = new ArrayList<Cloudlet>();
		this.resultCCList = new ArrayList<Integer>();

		try{

			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
			if(!pathFileUpon.exists()){
				pathFileUpon.mkdir();
			}			

			pathFileUpon = new java.io.File(this.pathFileCC);
			if(!pathFileUpon.exists()){
				pathFileUpon.mkdir();
			}

			this.fileCC = new FileWriter(this.pathFileCC+getName()+".csv");
			this.fileCC.append("Time,ID,File,controlSlo\n");

			this.fileCC.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void fillFile(Cloudlet cl){
		this.resultCloudletList.add(cl);
		this.resultCCList.add(this.controlValueSlo);

	}

	/**
	 * Writes one CSV line per recorded cloudlet, appending in chunks of 5000 lines and then the
	 * remainder; each recorded cloudlet must be a CloudletForFile.
	 */
	protected void printAllResults(){
		//printing
		System.out.println("Printing Control Chart...");
		String finalResult = "";

		int idRes = 0;

		for(int i = 0; i < this.resultCloudletList.size(); i++){
			CloudletForFile cl = (CloudletForFile) this.resultCloudletList.get(i);
			// Columns are send time, cloudlet id, the required file list as printed by toString,
			// and the chart value.
			finalResult +=	cl.getSendTime() + "," +
					cl.getCloudletId() + "," +
					cl.getRequiredFiles() + "," +
					this.resultCCList.get(i) + "\n";
			idRes++;
			if(idRes >= 5000){
				try {
					this.fileCC = new FileWriter(this.pathFileCC+getName()+".csv", true);

					this.fileCC.append(finalResult);
					this.fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finalResult = "";
				idRes = 0;
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory() - (Runtime.getRuntime().freeMemory()))/(1024*1024)+"\t Total :"+Runtime.getRuntime().totalMemory()/(1024*1024));
			}
		}
		try {
			this.fileCC = new FileWriter(this.pathFileCC+getName()+".csv", true);

			this.fileCC.append(finalResult);
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first VM in getVmList order whose storage has the file, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName){
		Vm tempVm;
		for(int i=0; i < this.getVmList().size(); i++){
			tempVm = this.getVmList().get(i);
			if(tempVm.getStorage().contains(fileName))
				return tempVm;
		}
		return null;
	}
 
	/**
	 * These accessors delegate to the chart, so changes apply to samples taken afterwards.
	 */
	public void updateSloChart(double target, int size){
		this.SloCC.updateControlChart(target, size);
	}

	public double getSloChartTarget(){
		return this.SloCC.getTarget();
	}

	public int getSloChartSampleSize(){
		return this.SloCC.getSampleSize();
	}

	@Override
	public int getHierId(Vm currentVm){
		// Encodes region and subregion as one id, e.g. region 2, subregion 5 gives 205; this
		// assumes a subregion below 100 so that division by 100 recovers the region.
		return currentVm.getRegion()*100 + currentVm.getSubRegion();
	}
	
	public void setSloChartSampleSize(int sampleSize){
		this.SloCC.setSampleSize(sampleSize);

	}
}
