/*
 * Extends an SLO-aware datacenter so that each incoming cloudlet feeds a p-chart with 1 when its
 * estimated finish time exceeds the response-time SLO and with 0 otherwise. A positive chart
 * result turns the violations collected since the last reset into a replication plan. The plan
 * picks, by greedy selection, the files, regions and datacenters that together cover 80% of the
 * violations, then one target VM per datacenter, and stores the result in futureReplication.
 * Planned copies are made only later, when a cloudlet from a VM in the planned datacenter needs
 * that file, and their transfer time is added to that cloudlet's finish time. A negative chart
 * result removes a share of the dynamically created replicas, oldest transaction time first. Each
 * cloudlet's chart value is kept in memory and written to a CSV when the entity shuts down.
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
 * Datacenter that creates and deletes replicas according to a p-chart on SLO violations.
 */

public class DatacenterE2ARSCorrWDPerc extends DatacenterSLOSpea2FFNoBN {

	//Rule for the Spc chart
	private int[] activatedRule = {1, 2, 4, 5};

	
	//---------------------- Control Chart variable ----------------------
	/**
	 * Size of the sample for updating control chart values.
	 */
	int sampleSize;
	
	/**
	 * Target determine the sensitiveness of the chart.
	 */
	int targetSize;
	
	/**
	 * Target for updating control chart values.
	 */
	double target;
	
	/**
	 * Control chart
	 */
	PChart SloCC;

	/**
	 * Value computed by the control chart
	 */
	protected int controlValueSlo;
	
		
	/**
	 * Planned replications, per datacenter hierarchical id and file name.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	
	/**
	 * Fraction of replicaCreated removed on each negative chart signal; both constructors set it
	 * to 0.1, and setProp changes it.
	 */
	double prop;
	
	/**
	 * Number of file that achieves an SLOi Violations
	 */
	protected int nbViolationsInSample;
	
	/**
	 * One entry per required file of each violating cloudlet since the last reset; only its
	 * emptiness is read, to decide whether a plan can be built.
	 */
	protected List<String> fileThatViolateSlo;
	/**
	 * VM of each violation entry, added in step with fileThatViolateSlo, so a VM repeats once per
	 * file and per violation; getCountSloFile skips the repeats.
	 */
	protected List<Vm> vmThatViolateSlo;
	
	/**
	 * Initial file placement as a VM-id by file-index matrix of 0 and 1. It is static, so every
	 * instance of this class shares it, and each dataReplicationHS call rebuilds it; deleteReplica
	 * only removes copies marked 0 here.
	 */
	static int[][] staticIndividual;
	/**
	 * Current placement in the same layout as staticIndividual, set to 1 when a planned replica is
	 * written and back to 0 when one is deleted.
	 */
	protected int[][] newIndividual;
	/**
	 * Count of dynamic replicas: raised per copy made in processingStrategy, lowered per copy
	 * removed in deleteReplica, and the base of the deletion budget.
	 */
	protected int replicaCreated;
	
	// Correlation
	protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;
	//---------------------------------------------------------------------


	
	
	//------------------------ Result variables ------------------------
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/E2ARSWDPerc/";
	/**
	 * Reopened for every write and closed right after, so no handle stays open between calls.
	 */
	private FileWriter fileCC;
	
	/**
	 * List of cloudlet that go through the simulation
	 */
	protected List<Cloudlet> resultCloudletList;

	
	/**
	 * List of value computed by the control Chart for each cloudlet 
	 */
	protected List<Integer> resultCCList;
	//---------------------------------------------------------------------

	
	/**
	 * Allocate a new Datacenter object.
	 * 
	 * @param name the name to be associated with this entity (as required by Sim_entity class from simjava package)
	 * @pre name is not null
	 * @post $none
	 */
	public DatacenterE2ARSCorrWDPerc(
			String name, 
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
			String wayToResult) 
					throws Exception {
		// The parent must be built first because getName and wayToResult are read right below.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print,wayToResult);

		
		
		//--------------------------------- Result variables ---------------------------------
		//Folder where control charts results were stored:
		String dcName = getName();
		// Drops the last three characters of the entity name to get the prefix searched for in the
		// result path.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Replaces the trailing "/<name>.csv" after "<prefix><word>/<word>" with a CC sub-folder;
		// for example, prefix dc1 and path out/dc1a/run/res.csv give out/dc1a/run/CC/. If the
		// pattern does not match, the path is kept as it is.
		pathFileCC = wayToResult.replaceAll("(" + dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		//If you want the print of the simulator, set PRINT to true. Otherwise, for efficiency, set PRINT to false.
		super.setPrintOpti(false);

		// These three values are handed unchanged to the PChart constructor below, together with
		// activatedRule.
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;
		//--------------------- Control Chart ---------------------		

		
		SloCC = new PChart(sampleSize, activatedRule, target, targetSize);
		
		// Planning and correlation state starts empty; addSloViolation and getFileReplica fill it,
		// and it is emptied after each positive chart signal.
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		
		fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer, Integer>>();
		
		nbViolationsInSample = 0;
		
		//---------------------------------------------------------------------
		prop = 0.1;
		// Must run after pathFileCC is set, since it creates that folder and writes the CSV header
		// there.
		initFile();
	}

	/**
	 * Same setup as the constructor above, for the parent constructor that takes only the
	 * VM-per-host count and no energy or cost profiles.
	 */
	public DatacenterE2ARSCorrWDPerc(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, 
			int nbVmPerHost, 
			boolean print, 
			String wayToResult) 
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		
		
		//--------------------------------- Result variables ---------------------------------
		//Folder where control charts results were stored:
		String dcName = getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll("(" + dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		//If you want the print of the simulator, set PRINT to true. Otherwise, for efficiency, set PRINT to false.
		super.setPrintOpti(false);

		sampleSize = 370;
		targetSize = 370;
		target = 0.025;
		//--------------------- Control Chart ---------------------		

		
		SloCC = new PChart(sampleSize, activatedRule, target, targetSize);
		
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		
		fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer, Integer>>();
		
		nbViolationsInSample = 0;
		
		//---------------------------------------------------------------------
		prop = 0.1;
		initFile();
	}
	
	/**
	 * Print final results
	 */
	@Override
	public void shutdownEntity() {
		// Writes the recorded chart values to the CSV, then lets the parent finish its own
		// shutdown.
		printAllResults();
		super.shutdownEntity();
	}
	
	/**
	 * After the parent's initial placement, records which VM holds which file in both matrices and
	 * resets replicaCreated, so later deletions only target copies made after this point. VM ids
	 * serve as row indexes and must lie in 0..vmlist.size()-1; the column is the file's position
	 * in filelist.
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		super.dataReplicationHS(vmlist, filelist);
		
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for (Vm currentVm : vmlist) {
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				File currentFile = filelist.get(idFile);
				if (currentVm.contains(currentFile)) {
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
	 * Submits the cloudlet with the summed transfer time of its files. When the estimate is finite
	 * and positive, it counts an SLO breach if one applies and schedules the completion event. It
	 * then runs processingStrategy and adds any replica transfer time to the finish time passed to
	 * printCloudletInfo and updateScheduling.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);

		// Cleared before estimation; processingStrategy sets it again from the chart.
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The estimatedFinishTime argument is discarded here and replaced by the scheduler's
		// answer.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		//Estimate and Send waiting time
		if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {	
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); 
		}
		
		//----------------------------- Computing the price -----------------------------
		@SuppressWarnings("unused")
		double costExecution = getCloudletExecutionCost(cl.getCloudletLength());

		//Transfer file if needed
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		//Result file writing
		printCloudletInfo(cl, estimatedFinishTime,newFileTransferTime);

		//Energy communication update
		updateScheduling(estimatedFinishTime);
		
		// Must follow processingStrategy, which sets controlValueSlo for this cloudlet.
		fillFile(cl);
	}
	
	/**
	 * Same flow as processingWithEstimation, except that the transfer time comes from
	 * predictFileTransferTime for the required files and processingStrategy runs before the
	 * execution cost is computed.
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double estimatedFinishTime;
		double fileTransferTime;
		fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());

		
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		//Estimate and Send waiting time
		if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {	
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); 
		}
		
		//---------------------- Sort the replicas addition by BW ----------------------

		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		
		//----------------------------- Computing the price -----------------------------
		@SuppressWarnings("unused")
		double costExecution = getCloudletExecutionCost(cl.getCloudletLength());

		//Result file writing
		printCloudletInfo(cl, estimatedFinishTime,fileTransferTime);

		//Energy communication update
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	

	/**
	 * Adds this cloudlet to the p-chart, reacts to the chart result, then carries out any planned
	 * replicas this cloudlet can trigger. It returns the summed transfer time of copies made onto
	 * VMs other than the requester. An estimate above the SLO, including an infinite one, counts
	 * as a violating sample and is logged for correlation.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double result = 0.0;
		ArrayList<String> replicasFn = new ArrayList<String>();
		controlValueSlo = 0;
		if(estimatedFinishTime > getResponseTimeSLO()) {
			// Only the chart's return value drives the reaction below: above zero plans replicas,
			// below zero deletes some, and zero does neither.
			controlValueSlo += SloCC.addSample(1);
			addSloViolation(cl, vm);
		}else {
			controlValueSlo += SloCC.addSample(0);
		}
		
		// Builds per-file totals from the file-to-VM counts. For example, file A violated twice on
		// VM 3 and once on VM 5, plus file B once on VM 3, gives A=3 and B=1 in a sample of 4.
		if(controlValueSlo > 0) {		
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String, Integer> nbViolationFiles = new HashMap<String, Integer>();
			
			if(!fileThatViolateSlo.isEmpty()) {
				
				for(String file: fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					HashMap<Integer, Integer> vmViolations = fileAndVmThatViolateSlo.get(file);
					for(Integer vmKey : vmViolations.keySet()) {
						int vmId = vmKey;
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));

						nbViolationFiles.replace(file, nbViolationFiles.get(file) + vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				
				// With the example totals, A covers 3/4 = 0.75, still below 0.8, so B is added too
				// and both get a replica plan.
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.8);

				for(String pbFile : replicasFn) {
					getFileReplica(pbFile, nbViolationFiles);

				}
			}else {
				System.out.println("Problematic List empty ?");
			}
			// The violation sample is reset after every positive signal, whether or not a plan was
			// made, so the next plan uses only later violations.
			fileThatViolateSlo.clear();
			vmThatViolateSlo.clear();
			fileAndVmThatViolateSlo.clear();
			nbViolationsInSample = 0;

		}

		if(controlValueSlo < 0) {
			deleteReplica();
		}
		// Replicas are made lazily: only plans for the requester's datacenter id, and only for
		// files this cloudlet needs, are carried out now; other plans wait for a matching
		// cloudlet.
		if(futureReplication.containsKey(getHierId(vm))) {
			//--------------------------------- Replica addition (throughput based) --------------------------------- 
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(getHierId(vm));
			for(String neededFile : cl.getRequiredFiles()) {
				if(goodDC.containsKey(neededFile)) {
					// Every copy of this file is taken from the first VM in getVmList order that
					// stores it.
					Vm source = getVmThatStoreFile(neededFile);
					
					while(!goodDC.get(neededFile).isEmpty()) {
						File realFile = source.getStorage().getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						
						// A planned target that is not active is activated before it receives the
						// copy.
						if(!activeVmList.contains(targetVm)) {
							activateVm(targetVm);
						}
						
						stor.addFile(realFile);
						// vmStoringFile and newIndividual are both updated so that later lookups
						// and deletions see the new copy.
						vmStoringFile.get(realFile.getName()).add(targetVm);
						
						
						newIndividual[targetVm.getId()][getIdFile(realFile)] = 1;
						
						replicaCreated += 1;
						incrementReplicationEventCounter();
						// A copy onto the requester costs only local energy and adds no delay; any
						// other target adds its predicted transfer time between the requester and
						// the target to the returned delay.
						if(targetVm.getId() == vm.getId()) {
							energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						}else {
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
							result += tempTime;
						}
						// Each pass removes the handled VM, so the loop stops once every planned
						// target has its copy.
						goodDC.get(neededFile).remove(targetVm);
					}
					// Emptied entries are pruned so that containsKey on futureReplication only
					// finds pending work.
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
	 * For each required file of a violating cloudlet, logs the file and VM, raises
	 * nbViolationsInSample by one and raises the file's count for that VM id. The per-file counts
	 * therefore always sum to nbViolationsInSample; a cloudlet needing three files adds three.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		for(String file : cl.getRequiredFiles()) { 
			fileThatViolateSlo.add(file);
			nbViolationsInSample += 1;
			vmThatViolateSlo.add(vm);
			if(!fileAndVmThatViolateSlo.containsKey(file)) {
				fileAndVmThatViolateSlo.put(file, new HashMap<Integer, Integer>());
			}
			if(!fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())) {
				fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}
			fileAndVmThatViolateSlo.get(file).replace(vm.getId(), fileAndVmThatViolateSlo.get(file).get(vm.getId())+1);
		}
	}
	
	/**
	 * Splits the pbFile counts by datacenter id and by region and returns them in that order;
	 * pbFile must be a key of fileAndVmThatViolateSlo. Ids already seen are skipped so each VM's
	 * count is added once; for example, VM 3 in region 1, sub-region 2, with two violations gives
	 * {102=2} and {1=2}.
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile){
		HashMap<Integer, Integer> violationsVm = fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer, Integer>> result = new ArrayList<HashMap<Integer, Integer>>();
		HashMap<Integer, Integer> violationsReg = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> violationsDC = new HashMap<Integer, Integer>();		
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<Integer>();

		for(Vm currentVm : vmThatViolateSlo) {
			if(violationsVm.containsKey(currentVm.getId()) && !alreadyTakenIntoAccountVm.contains(currentVm.getId())) {
				alreadyTakenIntoAccountVm.add(currentVm.getId());
				int regId = currentVm.getRegion();
				int dcId = getHierId(currentVm);
				if(!violationsReg.containsKey(regId)) {
					violationsReg.put(regId, 0);
				}
				if(!violationsDC.containsKey(dcId)) {
					violationsDC.put(dcId, 0);
				}
				violationsReg.replace(regId, violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
				violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
			}
		}
		result.add(violationsDC);
		result.add(violationsReg);
		return result;
	}
	

	/**
	 * Greedily takes the file with the highest count (the first one on ties), adds its share of
	 * nbViolationsInSample, and repeats until the summed share reaches targetPercentage. Because
	 * the counts sum to nbViolationsInSample, a target of at most 1 is reached before the lists
	 * run out. Both lists are shortened in place and must be parallel and non-empty.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage){
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		do {
			int maxNbViolation = -1, maxIndex = -1;
			String maxFile = involvedFiles.get(0);	
			for(int currentId = 0; currentId < listNumberViolationFile.size(); currentId++) {
				if(listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			solutionPercentage+= ((double)maxNbViolation / (double)nbViolationsInSample);

			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		}while(solutionPercentage < targetPercentage);
		return replicasFn;
	}
	
	/**
	 * Applies the same greedy choice to regions, with shares taken of the file's own violation
	 * count. It then collects the datacenter ids whose value divided by 100 equals a chosen
	 * region, which matches getHierId for sub-regions below 100. It returns a one-entry map from
	 * covered violations to those ids; for example, regions {1=3, 2=1} out of 4 pick both, so the
	 * key is 4.
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> violationsReg, HashMap<Integer, Integer> violationsDC, int nbViolationsFile, double targetPercentage) {
		//First the region
		double solutionPercentage = 0;
		int nbViolationsReg = 0;
		List<Integer> replicaReg = new ArrayList<Integer>();
		List<Integer> replicaDcInReg = new ArrayList<Integer>();
		HashMap<Integer, List<Integer>> nbViolationsDc = new HashMap<Integer, List<Integer>>();
		
		do{
			int maxNbViolation = -1;
			List<Integer> regId = new ArrayList<Integer>(violationsReg.keySet());

			int maxRegID = regId.get(0);

			for(int currentId = 0; currentId < regId.size(); currentId++) {
				if(violationsReg.get(regId.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsReg.get(regId.get(currentId));
					maxRegID = regId.get(currentId);
				}
			}

			solutionPercentage+= ((double)maxNbViolation / (double)nbViolationsFile);
			List<Integer> dcId = new ArrayList<Integer>(violationsDC.keySet());

			for(int currentId : dcId) {
				if(Math.floorDiv(currentId, 100) == maxRegID) {
					replicaDcInReg.add(currentId);
				}
			}

			nbViolationsReg += maxNbViolation;
			replicaReg.add(maxRegID);
			violationsReg.remove(maxRegID);
		}while(solutionPercentage < targetPercentage);
				
		nbViolationsDc.put(nbViolationsReg, replicaDcInReg);
		return nbViolationsDc;
	}
	
	/**
	 * Greedily picks datacenters from replicaDcInReg by count until their share of nbViolationsReg
	 * reaches targetPercentage, removing each pick from violationsDC and replicaDcInReg. When
	 * every id maps back to its region, the listed counts sum to nbViolationsReg, so the loop ends
	 * before the list is empty.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage){
		double solutionPercentage = 0;

		ArrayList<Integer> replicasDc = new ArrayList<Integer>();

		do {
			int maxNbViolation = -1;
			int maxDcID = replicaDcInReg.get(0);
			for(int currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
				if(violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage+= ((double)maxNbViolation / (double)nbViolationsReg);

			replicasDc.add(maxDcID);
			violationsDC.remove(maxDcID);
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		}while(solutionPercentage<targetPercentage);
		
		return replicasDc;
	}
	
	/**
	 * Scores each candidate by the estimated transfer time of the file between it and the VM whose
	 * id getVmIdInReg gives for it, divided by the file size, so a smaller score means less time
	 * per size unit. The TreeMap keeps scores ascending, and equal scores share a list of {that
	 * VM's id, candidate id} pairs.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList){
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<Double, List<int[]>>();
		
		for(Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm)); 
			double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile)/currentFile.getSize();
			if(!bwSorting.containsKey(tempBwScore)) {
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			int[] srcDest = {targetToMin.getId(), tempVm.getId()}; 
			bwSorting.get(tempBwScore).add(srcDest);

		}
		
		return bwSorting;
	}
	
	/**
	 * Plans where new copies of pbFile go by picking the regions, then the datacenters, that cover
	 * 80% of its violations. In each chosen datacenter that has a VM not holding the file, it
	 * selects one target and records it in futureReplication under that target's datacenter id;
	 * nothing is copied here.
	 */
	private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles) {
		List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(pbFile); // <DcID, nb Violation> <regID, nb Violation>

		ArrayList<Integer> replicasDC = new ArrayList<Integer>();

		
		HashMap<Integer, Integer> violationsDC = resultSLO.get(0); // Id Reg + Id DC "00"
		HashMap<Integer, Integer> violationsReg = resultSLO.get(1); // Id Reg
		
		HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg, violationsDC, nbViolationFiles.get(pbFile), 0.8);
		List<Integer> keyTemp = new ArrayList<Integer>(tempResult.keySet());
		int nbViolationsReg = keyTemp.get(0);
		List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);

		replicasDC = getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, 0.8);

		


		List<Vm> allVmStorageCandidate = getVmList();
		List<Vm> sourceStorage = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> storageDcVm = new HashMap<Integer, List<Vm>>();
		HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<Integer, List<Vm>>();


		// VMs already holding the file become sources; the rest in chosen datacenters are split
		// into VMs with some storage used and VMs with fully free storage. Both maps get a
		// datacenter key at the same time, so every key of storageDcVm is also in nonStorageDcVm.
		for (Vm checkVm : allVmStorageCandidate) {
			if(checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			}else if(replicasDC.contains(getHierId(checkVm))) {
				if(!storageDcVm.containsKey(getHierId(checkVm))) {
					storageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
					nonStorageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
				}
				if(checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()) {
					storageDcVm.get(getHierId(checkVm)).add(checkVm);
				}else {
					nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
				}
			}
		}

		
		// Only the file's size and identity are read from the first source's copy.
		HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		File tempReplicas = stor.getFile(pbFile, false);  
		
		
		for(int currentHierhId : storageDcVm.keySet()){
			List<Vm> storageVm = storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);

			List<Vm> tempStoringVmList = new ArrayList<Vm>();
			for(Vm tempVm : storageVm) {
				// A candidate must have storage in use, room for the file and no copy of it.
				if(tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize() && !tempVm.contains(tempReplicas)) {
					tempStoringVmList.add(tempVm);
				}
			}

			if(tempStoringVmList.isEmpty()) {
				System.out.println("fuck");
			}
			
			TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);
			Vm finalVm = getVmList().get(0);
			boolean found = false;
			if(!bwSorting.isEmpty()) {

				// When the best score is not above 0.005, the target is the first candidate, in
				// list order, in the lowest-score group; that group holds only ids from this list,
				// so one is found.
				if(!(bwSorting.firstKey() > 0.005)) {
					found = false;
					List<Vm> candidateVms = tempStoringVmList;

					finalVm = candidateVms.get(0);
					outerloop:
					for(int idKey = 0; !found && idKey <= bwSorting.size(); idKey++) {
						for(int idVm = 0; !found && idVm <= candidateVms.size(); idVm++) {
							Vm tempVm = candidateVms.get(idVm);
							List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
							for(int[] srcDest : listSrcDest) {
								if(tempVm.getId() == srcDest[1]) {
									finalVm=tempVm;
									found = true;
									break outerloop;
								}
							}
						}
					}

				}else {
					// Otherwise a VM with empty storage is preferred, the first active one or else
					// the first one; only when none exists does it fall back to the lowest-score
					// candidate.
					if(!nonStorageVm.isEmpty()) {

						finalVm = nonStorageVm.get(0);
						for(int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
							if(activeVmList.contains(nonStorageVm.get(indexVM))) {
								finalVm = nonStorageVm.get(indexVM);
								found = true;
								break;
							}
						}
						found = true;
					}else {
						System.out.println("All Bottleneck and no empty");
						found = false;
						List<Vm> candidateVms = tempStoringVmList;
						finalVm = candidateVms.get(0);
						outerloop:
						for(int idKey = 0; !found && idKey <= bwSorting.size(); idKey++) {
							for(int idVm = 0; !found && idVm <= candidateVms.size(); idVm++) {
								Vm tempVm = candidateVms.get(idVm);
								List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
								for(int[] srcDest : listSrcDest) {
									if(tempVm.getId() == srcDest[1]) {
										finalVm = tempVm;
										found = true;
										break outerloop;
									}
								}
							}
						}
					}
				}
			}else {
				// With no scored candidates, only an empty-storage VM can be chosen, active ones
				// first; if there is none, found stays false and this datacenter gets no plan.
				if(!nonStorageVm.isEmpty()) {

					finalVm = nonStorageVm.get(0);
					for(int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
						if(activeVmList.contains(nonStorageVm.get(indexVM))) {
							finalVm = nonStorageVm.get(indexVM);
							found = true;
							break;
						}
					}
					found = true;
				}
			}
			
			
			// The same VM is listed only once per file and datacenter id, even if several signals
			// pick it.
			if(found) {
				if(!futureReplication.containsKey(getHierId(finalVm))) {
					futureReplication.put(getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
				}
				if(!futureReplication.get(getHierId(finalVm)).containsKey(pbFile)) {
					futureReplication.get(getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());
				}
				
				if(!futureReplication.get(getHierId(finalVm)).get(pbFile).contains(finalVm)) {
					futureReplication.get(getHierId(finalVm)).get(pbFile).add(finalVm);
				}
			}else {
				System.out.println("lol");
			}
		}
	}


	/**
	 * Removes floor(replicaCreated * prop) dynamic replicas, for example floor(23 * 0.1) = 2,
	 * taking those with the oldest transaction time first. It only considers copies on active VMs
	 * that are marked 0 in staticIndividual, so this method never removes the initial placement.
	 */
	private void deleteReplica() {
		int numberReplicaDeleted = (int) Math.floor(replicaCreated * prop);
		if(numberReplicaDeleted > 0) {
			// Collect the dynamically created replicas, ordered by last transaction time
			TreeMap<Double, List<String>> minLastRead = new TreeMap<Double, List<String>>();
			// Maps each dynamic file name to the VMs holding it, so the copy with the oldest time
			// can be found.
			HashMap<String, List<Vm>> fileOnVm = new HashMap<String, List<Vm>>();

			for(Vm tmpActVm : activeVmList) {
				for(String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					if(staticIndividual[tmpActVm.getId()][getIdFile(currentFile)] == 0) {
						double currentTimeRead = currentFile.getTransactionTime();

						
						if(!minLastRead.containsKey(currentTimeRead)) {
							minLastRead.put(currentTimeRead, new ArrayList<String>());
						}
						if(!fileOnVm.containsKey(tmpFileName)) {
							fileOnVm.put(tmpFileName, new ArrayList<Vm>());
						}
						minLastRead.get(currentTimeRead).add(tmpFileName);
						fileOnVm.get(tmpFileName).add(tmpActVm);
						
					}
				}
			}

			// If even the oldest collected copy was touched at the current clock time, nothing is
			// deleted.
			if(minLastRead.firstKey() != CloudSim.clock()) {
				while(numberReplicaDeleted > 0) {
					double minVal = minLastRead.firstKey();
					String minFile = minLastRead.get(minVal).get(0);
					// Only the copy whose transaction time equals the oldest key is deleted, and
					// its entries are dropped from both maps so that the next pass sees the next
					// oldest.
					for(Vm tmpVm : fileOnVm.get(minFile)){
						HarddriveStorageNew stor = (HarddriveStorageNew) tmpVm.getStorage();
						if(stor.getFile(minFile, false).getTransactionTime() == minVal){
							File tmpFile = stor.getFile(minFile, false);
							tmpVm.deleteFileFromStorage(minFile);
							vmStoringFile.get(tmpFile.getName()).remove(tmpVm);

							newIndividual[tmpVm.getId()][getIdFile(tmpFile)] = 0;

							minLastRead.get(minVal).remove(0);
							if(minLastRead.get(minVal).isEmpty()) {
								minLastRead.remove(minVal);
							}
							
							fileOnVm.get(minFile).remove(tmpVm);
							if(fileOnVm.get(minFile).isEmpty()) {
								fileOnVm.remove(minFile);
							}

							replicaCreated -=  1;
							incrementReplicationEventCounter(-1);
							break;
						}
					}
					// The budget drops by one on each pass, whether or not a matching copy was
					// found.
					numberReplicaDeleted--;
				}
			}
		}
	}


	//-----------------------------------------------------------------------------------------------------------
	// Result printing & creating
	//-----------------------------------------------------------------------------------------------------------
	/**
	 * Initialize the control chart result file.
	 */
	private void initFile() {
		//Initialize attributes
		resultCloudletList = new ArrayList<>();
		resultCCList = new ArrayList<>();
		
		try {
			//definition of folder
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			// mkdir creates only the last folder level, so the parent folders of pathFileCC must
			// already exist.
			if(!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(pathFileCC);
			if(!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			
			// Opening without append truncates any earlier CSV of the same name, so each run
			// starts with just the header.
			fileCC = new FileWriter(pathFileCC+this.getName()+".csv");
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the cloudlet and its control chart value for later printing
	 * @param cl
	 */
	private void fillFile(Cloudlet cl){
		// Both lists grow together, so index i of resultCCList is the chart value of cloudlet i.
		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);
	}

	/**
	 * Print all results in files
	 */
	protected void printAllResults() {
		// Writes one row per recorded cloudlet with its send time, id, required files and chart
		// value. Rows are appended to the CSV every 5000 rows and once more for the rest. Every
		// recorded cloudlet must be a CloudletForFile because of the cast.
		System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes = 0;
		for(int i=0; i<resultCloudletList.size(); i++ ) {
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			finalResult += cl.getSendTime()+","+cl.getCloudletId()+","+cl.getRequiredFiles() +","+ resultCCList.get(i)+"\n";
			idRes++;

			// Flushing every 5000 rows keeps the pending string bounded; a garbage collection and
			// a memory printout follow each flush.
			if(idRes >= 5000) {
				
					try {
						fileCC = new FileWriter(pathFileCC+this.getName()+".csv", true);
						fileCC.append(finalResult);
						fileCC.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					finalResult = "";
					idRes = 0;
					Runtime.getRuntime().gc();
					System.out.println("Used Memory: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024*1024) + "\t Total :" + Runtime.getRuntime().totalMemory()/ (1024*1024));

				}
				
			}
			// Appends the rows left after the last full batch, an empty string when the count is a
			// multiple of 5000.
			try {
				fileCC = new FileWriter(pathFileCC+this.getName()+".csv", true);
				fileCC.append(finalResult);
				fileCC.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Return the first VM that store the file
	 * @param fileName
	 * @return
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		// Scans getVmList in order and returns the first VM whose storage contains the name, or
		// null when none does.
		for(int i = 0; i < getVmList().size(); i++) {
			Vm tempVm = getVmList().get(i);
			if(tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}

	/**
	 * Update the control chart values
	 * @param target
	 * @param size
	 */
	public void updateSloChart(double target, int size) {
		SloCC.updateControlChart(target, size);
	}

	/**
	 * return the alpha Target value
	 * @return
	 */
	public double getSloChartTarget() {
		return SloCC.getTarget();
	}
	/**
	 * return the sample size of the chart
	 * @return
	 */
	public int getSloChartSampleSize() {
		return SloCC.getSampleSize();
	}

	@Override
	public int getHierId(Vm currentVm) {
		// Datacenter id as region*100 + sub-region; for example, region 2, sub-region 7 gives 207.
		// getProblematicReg recovers the region by floor division by 100.
		return currentVm.getRegion()*100 + currentVm.getSubRegion();
	}
	
	/**
	 * Modify the Slo chart sample size
	 * @param sampleSize
	 */
	public void setSloChartSampleSize(int sampleSize) {
		SloCC.setSampleSize(sampleSize);
	}
	
	
	public double getProp() {
		return prop;
	}

	/**
	 * Takes effect at the next deleteReplica call, which reads prop to size its budget.
	 */
	public void setProp(double prop) {
		this.prop = prop;
	}
}
