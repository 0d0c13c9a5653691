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
 * Class that extends Datacenter with replication driven by Statistical Process
 * Control (SPC).<br>
 * Methods added for replication :<br>
 * - {@link #processingWithoutEstimation(org.cloudbus.cloudsim.Cloudlet, org.cloudbus.cloudsim.Vm)}<br>
 * - {@link #processingWithEstimation(org.cloudbus.cloudsim.Cloudlet, org.cloudbus.cloudsim.Vm, java.util.List, double)}<br>
 * - {@link #processingStrategy(org.cloudbus.cloudsim.Cloudlet, org.cloudbus.cloudsim.Vm, double)}<br>
 * @see Datacenter<br>
 *
 */
public class DatacenterE2ARSCorrWDPEC extends DatacenterSLOSpea2FFNoBN {

	/**Rules activated in the control chart.*/
	private int[] activatedRule = { 1, 2, 4, 5 };
	/**Object of the Control chart used to monitor the Sojourn Time.*/
	PChart SloCC;
	/**Sample size used by the control chart of sloCC*/
	int sampleSize;
	/**Sample size initial used by the control chart of SloCC*/
	int targetSize;
	/**Target used by the control chart (fraction) of SloCC*/
	double target;
	/**Final Value calculated by processingStrategy()*/
	protected int controlValueSlo;
	/**Future replcation to do on VM.*/
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	/**Proportion of the created replicas to delete.*/
	double prop;
	/**Number of Violations in the Sample*/
	protected int nbViolationsInSample;
	/**List of the files that have violated the Sojourn Time consideration.*/
	protected List<String> fileThatViolateSlo;
	/**List of the VMs that have violated the Sojourn Time consideration (1 per file).*/
	protected List<Vm> vmThatViolateSlo;
	/**Static Individual**/
	static int[][] staticIndividual;
	/**Actual Individual**/
	protected int[][] newIndividual;
	/**Files and VMs that have violated the Sojourn Time consideration.<br>
	 * First String file name<br>
	 * HashMap<Integer, Integer> Second element :<br>
	 * First Integer :VM Id<br>
	 * Second Integer : number of violations*/
	protected HashMap<String, HashMap<Integer,Integer>> fileAndVmThatViolateSlo;
	/**File path for the CC output.*/
	private String pathFileCC =System.getProperty("user.dir") + "experience/output/E2ARSWDPerc/";
	/**File to write ut results on CCs.*/
	private FileWriter fileCC;
	/** List containing all Sent Cloudlets.*/
	protected List<Cloudlet> resultCloudletList;
	/** List containing CC result for each Sent Cloudlets.*/
	protected List<Integer> resultCCList;
	protected int replicaCreated;
	
	/**
	 * Allocates a new PowerDatacenter object.
	 *
	 * @param name a name for this datacenter
	 * @param characteristics an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the VmAllocationPolicy
	 * @param schedulingInterval the scheduling delay to process each datacenter received
	 * @param nbVmPerHost number of VMs per host
	 * @param nbVmPerDc number of VMs per DC
	 * @param nbVmPerReg number of VMs per REgion (AS)
	 * @throws Exception
	 */
	public DatacenterE2ARSCorrWDPEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
					throws Exception {

		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,
				vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = getName();
		// Drops the last three characters of the datacenter name to get the prefix matched in the
		// result path.
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		// The p-chart is built with sample size 370 and a target violation fraction of 0.025,
		// about 9 violations per sample.
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		this.SloCC = new PChart(this.sampleSize, this.activatedRule, this.target, this.targetSize);
		this.futureReplication = new HashMap<>();
		this.fileThatViolateSlo = new ArrayList<>();
		this.vmThatViolateSlo = new ArrayList<>();
		this.fileAndVmThatViolateSlo = new HashMap<>();
		this.nbViolationsInSample = 0;
		this.prop = 0.1;
		initFile();
	}
		
	/**
	 * Allocates a new PowerDatacenter object (Single-DC).
	 *
	 * @param name a name for this datacenter
	 * @param characteristics an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the VmAllocationPolicy
	 * @param schedulingInterval the scheduling delay to process each datacenter received
	 * @param nbVmPerHost number of VMs per host
	 * @throws Exception
	 */
	public DatacenterE2ARSCorrWDPEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = getName();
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
		this.prop = 0.1;
		initFile();
	}

	/**
	 * Overrided in order to print results of the control chart.
	 */
	@Override
	public void shutdownEntity() {
		// Results are written before the parent shuts down.
		printAllResults();
		super.shutdownEntity();
	}	
		
	
	/**
	 * Overrided method that implements data replication and records
	 *  the initial placement of the files.
	 * @param vmlist a list of Vm (used in the datacenter broker)
	 * @param filelist a list of File to replicate
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		super.dataReplicationHS(vmlist, filelist);

		// Rows are indexed by VM id, so ids must run from 0 to vmlist.size() - 1. staticIndividual
		// is static and is overwritten by every datacenter that runs this. newIndividual starts as
		// a copy and is then updated on each replica added or deleted.
		staticIndividual = new int[vmlist.size()][filelist.size()];
		this.newIndividual = new int[vmlist.size()][filelist.size()];
		for (Vm currentVm : vmlist) {
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				File currentFile = filelist.get(idFile);
				if (currentVm.contains(currentFile)) {
					staticIndividual[currentVm.getId()][idFile] = 1;
					this.newIndividual[currentVm.getId()][idFile] = 1;
				} else {
					staticIndividual[currentVm.getId()][idFile] = 0;
					this.newIndividual[currentVm.getId()][idFile] = 0;
				}
			}
		}
		// Counts only replicas added by the strategy; deleteReplica sizes its budget from it.
		this.replicaCreated = 0;
	}	
	
	/**
	 * Same as partent method but with added control chart.
	 * @param cl Cloudlet to process
	 * @param vm Vm on which is executed the process
	 * @param fileTransferTime Predicted File transfer time
	 * @param estimatedFinishTime Estimated finishing time
	 * @see DatacenterSLOSpea2FFNoBN#processingWithEstimation(org.cloudbus.cloudsim.Cloudlet, org.cloudbus.cloudsim.Vm, java.util.List, double) 
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		
		// Reset so that a value written by fillFile always belongs to this cloudlet.
		this.controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if
																					// this
																					// cloudlet
																					// is
																					// in
																					// the
																					// exec
																					// queue
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}

			this.send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The replication transfer time is added after the completion event was sent and the SLA
		// breach was counted. It therefore only affects the printed time and updateScheduling.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);		
		fillFile(cl);
	}

	/**
	 * Same as parent method but with added control chart.
	 * @param cl Cloudlet to process
	 * @param vm Vm on which is executed the process
	 * @see Datacenter#processingWithoutEstimation(org.cloudbus.cloudsim.Cloudlet, org.cloudbus.cloudsim.Vm)
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		
		this.controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);		
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if
																					// this
																					// cloudlet
																					// is
																					// in
																					// the
																					// exec
																					// queue
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			this.send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);		
	}
	
	/**
	 * Feeds the SLO control chart, plans or deletes replicas accordingly and
	 *  performs the planned replications needed by the cloudlet.
	 * @return the transfer time spent on replications
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double result = 0;
		File tempFile;
		ArrayList<String> replicasFn = new ArrayList<>();
		this.controlValueSlo = 0;
		
		// Feeds one 0/1 sample to the p-chart per cloudlet. A positive control value triggers
		// replica planning, a negative one triggers deletions, and zero does neither.
		if (estimatedFinishTime > this.getResponseTimeSLO()) {
			//SLO violation
			this.controlValueSlo += this.SloCC.addSample(1);
			addSloViolation(cl, vm);
		} else {
			//NOTHING HAPPENS
			this.controlValueSlo += this.SloCC.addSample(0);
		}
		
		
		//Added Replicas
		if (this.controlValueSlo > 0) {
			List<String> fileLinkedToViolations = new ArrayList<>();
			List<Integer> vmLinkedToViolations = new ArrayList<>();
			List<Integer> nbViolationsFileVm = new ArrayList<>();
			ArrayList<Integer> listNumberViolationFile = new ArrayList<>();
			ArrayList<String> involvedFiles = new ArrayList<>();
			HashMap<String, Integer> nbViolationFiles = new HashMap<>();
			
			//Determine problematic File
			if (!this.fileThatViolateSlo.isEmpty()) {
				//Calculate the number of violations for each file-VM
				for (String file : this.fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					HashMap<Integer, Integer> vmViolations = this.fileAndVmThatViolateSlo.get(file);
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

				//Sort to get the most Problematic File
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.80);
				
				for (String pbFile : replicasFn) {
					getFileReplica(pbFile, nbViolationFiles);
				}
			} else {// Must never happen
				System.out.println("Problematic List empty ?");
			}
			
			// After planning, the violation buffers are emptied so the next out-of-control signal
			// is judged only on violations recorded after this one.
			this.fileThatViolateSlo.clear();
			this.vmThatViolateSlo.clear();
			this.fileAndVmThatViolateSlo.clear();
			this.nbViolationsInSample = 0;		
			
		} 
		//Remove Replicas
		if (this.controlValueSlo < 0) {
			deleteReplica();
		}
		
		// Planned replicas are only made when a cloudlet served in the target DC needs the file.
		// The first VM found storing it is the copy source, and inactive targets are activated
		// before the file is added.
		if (this.futureReplication.containsKey(getHierId(vm))) {
			HashMap<String, ArrayList<Vm>> goodDC = this.futureReplication.get(getHierId(vm));
			
			for (String neededFile : cl.getRequiredFiles()) {
				if (goodDC.containsKey(neededFile)) {
					Vm source = getVmThatStoreFile(neededFile);
					while (!goodDC.get(neededFile).isEmpty()) {
						tempFile = source.getStorage().getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						if (!this.activeVmList.contains(targetVm)) {
							activateVm(targetVm);
						}
						stor.addFile(tempFile);
						this.vmStoringFile.get(tempFile.getName()).add(targetVm);
						this.newIndividual[targetVm.getId()][getIdFile(tempFile)]=1;
						this.replicaCreated += 1;
						incrementReplicationEventCounter();
						
						// Transfer time is only counted when the replica goes to a VM other than
						// the requesting one; a local copy is charged energy alone.
						if (targetVm.getId() == vm.getId()) {
							energyConsumedReplicationOnRequestor(vm, tempFile.getSize());
						} else {
							double tempTime = predictTransferTime(vm, targetVm, tempFile);
							energyConsumedReplicationAnotherVM(vm, targetVm, tempFile.getSize(), tempTime);
							result += tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// Entries are dropped once served so the same plan is not replayed by the next
					// cloudlet.
					if (goodDC.get(neededFile).isEmpty()) {
						this.futureReplication.get(getHierId(vm)).remove(neededFile);
					}
					if (this.futureReplication.get(getHierId(vm)).isEmpty()) {
						this.futureReplication.remove(getHierId(vm));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Records one entry per required file. A cloudlet needing 3 files that breaches the SLO
	 * therefore adds 3 to nbViolationsInSample, and getProblematicFile's shares are measured
	 * against these file-level counts.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		for (String file : cl.getRequiredFiles()) {
			this.fileThatViolateSlo.add(file);
			this.nbViolationsInSample += 1;
			this.vmThatViolateSlo.add(vm);
			//Dict Event filling
			if (!this.fileAndVmThatViolateSlo.containsKey(file)) {
				this.fileAndVmThatViolateSlo.put(file, new HashMap<>());
			}
			if (!this.fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())) {
				this.fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}
			this.fileAndVmThatViolateSlo.get(file).replace(vm.getId(), 
					this.fileAndVmThatViolateSlo.get(file).get(vm.getId()) + 1);	
		}
	}
	
	/**
	 * Sums one file's per-VM violation counts by DC and by region. vmThatViolateSlo repeats a VM
	 * once per file and violation, so VM ids are deduplicated before adding. The result is [DC
	 * counts, region counts], in that order.
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile) {
		HashMap<Integer, Integer> violationsVm = this.fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer, Integer>> result = new ArrayList<>();
		HashMap<Integer, Integer> violationsReg = new HashMap<>();
		HashMap<Integer, Integer> violationsDC = new HashMap<>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();
		// Get Number of violations for each Vm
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
	 * Greedily takes the files with the most violations until their combined share of
	 * nbViolationsInSample reaches targetPercentage. For example, with 10 violations where A has 6
	 * and B has 3, it picks A (0.6), then B (0.9), and stops. It always picks at least one file.
	 * It removes picked entries from the lists passed in, so the caller's lists are changed.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage) {
		ArrayList<String> replicasFn = new ArrayList<>();
		double solutionPercentage = 0;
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
			solutionPercentage += ((double) maxNbViolation / (double) this.nbViolationsInSample);
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		}while(solutionPercentage < targetPercentage);
		return replicasFn;
	}
	
	/**
	 * Same greedy selection over regions against the file's own violation count. It returns a
	 * one-entry map whose key is the total violations of the chosen regions and whose value lists
	 * every violating DC inside them. The chosen regions are removed from violationsReg.
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> violationsReg, HashMap<Integer, Integer> violationsDC, int nbViolationsFile, double targetPercentage) {
		double solutionPercentage = 0;
		int nbViolationsReg = 0;
		List<Integer> replicaReg = new ArrayList<>();
		List<Integer> replicaDcInReg = new ArrayList<>();
		HashMap<Integer, List<Integer>> nbViolationsDc = new HashMap<>();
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
			solutionPercentage += ((double) maxNbViolation / (double) nbViolationsFile);
			//Determine all DCs in the same Region
			List<Integer> dcId = new ArrayList<>(violationsDC.keySet());
			for (int currentId : dcId) {
				// Relies on the getHierId encoding: floorDiv(307, 100) = 3 keeps every DC whose
				// region is the chosen one.
				if (Math.floorDiv(currentId, 100) == maxRegID) {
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
	 * Picks DCs inside the chosen regions until they cover targetPercentage of those regions'
	 * violations. Both violationsDC and replicaDcInReg lose the picked entries.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage) {
		double solutionPercentage = 0;
		ArrayList<Integer> replicasDc = new ArrayList<>();
		do {		
			int maxNbViolation = -1;
			int maxDcID = replicaDcInReg.get(0);
			for (int currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
				if (violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage += ((double) maxNbViolation / (double) nbViolationsReg);
			replicasDc.add(maxDcID);
			violationsDC.remove(maxDcID);
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		}while(solutionPercentage < targetPercentage);
		return replicasDc;
	}
	
	/**
	 * The key is the estimated transfer time per unit of file size from the region's reference VM
	 * to each candidate. The TreeMap sorts ascending, so firstKey() is the quickest target.
	 * Candidates with equal scores share one list of {source id, destination id}.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList) {
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();
		
		for (Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(getVmList(), getVmIdInReg(tempVm));
			double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile) 
					/currentFile.getSize();
			if (!bwSorting.containsKey(tempBwScore)) {
				bwSorting.put(tempBwScore, new ArrayList<>());
			}
			int[] srcDest = {targetToMin.getId(), tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	
	/**
	 * Plan the replication of a problematic file in the DCs that concentrate
	 *  its violations.
	 * @param pbFile name of the problematic file
	 * @param nbViolationFiles number of violations for each file
	 */
	private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles) {
		//1-Calculate the number of violations for each DC and region
		List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(pbFile);
		
		ArrayList<Integer> replicasDC = new ArrayList<>();
		
		HashMap<Integer, Integer> violationsDC = resultSLO.get(0);
		HashMap<Integer, Integer> violationsReg = resultSLO.get(1);
	
		HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg, violationsDC, 
				nbViolationFiles.get(pbFile), 0.8);
		
		List<Integer> keyTemp = new ArrayList<>(tempResult.keySet());
		
		int nbViolationsReg = keyTemp.get(0);
		List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
		
		replicasDC = getProblematicDC(violationsDC, replicaDcInReg, 
					nbViolationsReg, 0.8);
		
		List<Vm> allVmStorageCandidate = getVmList();
		List<Vm> sourceStorage = new ArrayList<>();
		HashMap<Integer, List<Vm>> storageDcVm = new HashMap<>();
		HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<>();

		for (Vm checkVm : allVmStorageCandidate) {
			if (checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			} else {
				if (replicasDC.contains(getHierId(checkVm))) {
					if (!storageDcVm.containsKey(getHierId(checkVm))) {
						storageDcVm.put(getHierId(checkVm), new ArrayList<>());
						nonStorageDcVm.put(getHierId(checkVm), new ArrayList<>());
					}					
					// A VM whose available space differs from its capacity already stores
					// something; it is preferred as a target so that empty VMs stay unused.
					if (checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()) {
						storageDcVm.get(getHierId(checkVm)).add(checkVm);
					} else {
						nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
					}	
				}
			}
		}
			
		//3- Find the VM that will be the most near
		HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		File tempReplicas = stor.getFile(pbFile, false);
		for (int currentHierhId : storageDcVm.keySet()) {	
			List<Vm> storageVm = storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
			
			List<Vm> tempStoringVmList = new ArrayList<>();
			

			for (Vm tempVm : storageVm) {
				if (tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize() &&
						!tempVm.contains(tempReplicas)) {
					tempStoringVmList.add(tempVm);
				}
			}
			
			if (tempStoringVmList.isEmpty()) {
				System.out.println("fuck");
			}
			
			
			//OnlyDC
			TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);
			Vm finalVm = this.getVmList().get(0);
			boolean found = false;
			
			
			if (!bwSorting.isEmpty()) {
				// If even the quickest VM that already holds data is slower than 5.0 / 1000 per
				// unit size, an empty VM in the DC is used instead. Among empty VMs, an already
				// active one is chosen first; otherwise the first is taken.
				if (bwSorting.firstKey() > 5.0 / 1000) {
					if (nonStorageVm.isEmpty()) {
						System.out.println("FUCK THIS");
						// With no empty VM in the DC, any VM outside this DC's storing set that
						// has room is taken; the loop keeps the last match.
						for (Vm otherVm : this.getVmList()) {
							if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm) &&
									otherVm.getStorage().getAvailableSpace() > tempReplicas.getSize()) {
								finalVm = otherVm;
								found = true;
							}
						}
					} else {
						finalVm = nonStorageVm.get(0);
						for (int indexVM = 0; indexVM < nonStorageVm.size()
								&& !found; indexVM++) {
							if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
								finalVm = nonStorageVm.get(indexVM);
								found = true;
							}
						}
						found = true;
					}
					
				} else {
					found = false;
					List<Vm> candidateVms = tempStoringVmList;
					int idKey = 0;
					int idVm = 0;
					finalVm = candidateVms.get(0);
					// Picks the VM that appears as a destination under the lowest bandwidth score.
					while (!found && idKey <= bwSorting.size()) {
						while (!found && idVm <= candidateVms.size()) {
							Vm tempVm = candidateVms.get(idVm);
							List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
							for (int[] srcDest : listSrcDest) {
								if (tempVm.getId() == srcDest[1]) {
									finalVm = tempVm;
									found = true;
								}
							}
							idVm++;
						}
						idKey++;
					}
				}
			} else {
				if (!nonStorageVm.isEmpty()) {
					finalVm = nonStorageVm.get(0);
					for (int indexVM = 0; indexVM < nonStorageVm.size()
							&& !found; indexVM++) {
						if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
							finalVm = nonStorageVm.get(indexVM);
							found = true;
						}
					}
					found = true;
				} 
			}
			
			// Planned targets are grouped by the target's DC id and then by file name.
			// processingStrategy consumes them when a cloudlet served in that DC asks for the
			// file.
			if (found) {
				if (!this.futureReplication.containsKey(getHierId(finalVm))) {
					this.futureReplication.put(getHierId(finalVm), new HashMap<>());
				}
				if (!this.futureReplication.get(getHierId(finalVm)).containsKey(pbFile)) {
					this.futureReplication.get(getHierId(finalVm)).put(pbFile, new ArrayList<>());
				}
				if (!this.futureReplication.get(getHierId(finalVm)).get(pbFile).contains(finalVm)) {
					this.futureReplication.get(getHierId(finalVm)).get(pbFile).add(finalVm);
				}
			} else {
				System.out.println("lol");
			}			
		}
	}

	private void deleteReplica() {
		// The delete budget is a fraction of the replicas created so far, rounded down. For
		// example, 25 created with prop 0.1 gives floor(2.5) = 2 deletions. With fewer than 10
		// replicas, nothing is deleted.
		int numberReplicaDeleted = (int) Math.floor(this.replicaCreated * this.prop);
		if (numberReplicaDeleted > 0) {
			// Ranks the replicas this strategy added on active VMs by a negative deletion score,
			// so the TreeMap's first key is the best deletion candidate. Only replicas created
			// after the initial placement are considered; files marked 1 in staticIndividual are
			// never removed here.
			TreeMap<Double, List<String>> maxDelScore = new TreeMap<>();
			HashMap<Double, List<Double>> fileLastUpdate = new HashMap<>();
			HashMap<String, List<Vm>> fileOnVm = new HashMap<>();
			//Calculate deletion score of the replicas on active VMs
			for (Vm tmpActVm : this.activeVmList) {
				for (String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm
							.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					if (staticIndividual[tmpActVm.getId()][getIdFile(currentFile)] 
							== 0) {
						// The score is negative, so larger files (relative to the VM's used
						// space), higher static power and a longer time since the last update all
						// push it lower, and it sorts earlier. For example, size 100 of 1000 used,
						// power 50 and age 20 gives -0.1 * 50 * 20 = -100.
						double curDelScore = -1 * ((double) currentFile.getSize() 
								/ stor.getCurrentSize())
								* this.energyChar.getVmStaticPower(tmpActVm.getId()) 
								* (CloudSim.clock() - currentFile.getLastUpdateTime());
						if (!maxDelScore.containsKey(curDelScore)) {
							maxDelScore.put(curDelScore, new ArrayList<>());
						}
						if (!fileOnVm.containsKey(tmpFileName)) {
							fileOnVm.put(tmpFileName,  new ArrayList<>());
						}
						if (!fileLastUpdate.containsKey(curDelScore)) {
							fileLastUpdate.put(curDelScore, new ArrayList<>());
						}

						maxDelScore.get(curDelScore).add(tmpFileName);
						fileOnVm.get(tmpFileName).add(tmpActVm);
						fileLastUpdate.get(curDelScore).add(currentFile.getTransactionTime());
					}
				}
			}
			if (maxDelScore.firstKey() != CloudSim.clock()) {
				while (numberReplicaDeleted > 0) {
					double maxVal = maxDelScore.firstKey();
					String maxFile = maxDelScore.get(maxVal).get(0);
					double maxLastAcc = fileLastUpdate.get(maxVal).get(0);
					// Several VMs can hold a file with the same name. The copy to delete is the
					// one whose transaction time equals the value recorded with this score entry.
					for (Vm tmpVm : fileOnVm.get(maxFile)) {
						HarddriveStorageNew stor = (HarddriveStorageNew) tmpVm.getStorage();
						File tmpFile = stor.getFile(maxFile, false);
						if (stor.getFile(maxFile, false).getTransactionTime() == maxLastAcc) {
							tmpFile = stor.getFile(maxFile, false);
							tmpVm.deleteFileFromStorage(maxFile);
							this.vmStoringFile.get(maxFile).remove(tmpVm);
							this.newIndividual[tmpVm.getId()][getIdFile(tmpFile)] = 0;
							
							// The three bookkeeping maps are trimmed together so that firstKey()
							// and get(0) keep pointing at the same replica on the next pass.
							maxDelScore.get(maxVal).remove(0);
							if (maxDelScore.get(maxVal).isEmpty()) {
								maxDelScore.remove(maxVal);
							}
							fileOnVm.get(maxFile).remove(tmpVm);
							if (fileOnVm.get(maxFile).isEmpty()) {
								fileOnVm.remove(maxFile);
							}
							fileLastUpdate.get(maxVal).remove(0);
							if (fileLastUpdate.get(maxVal).isEmpty()) {
								fileLastUpdate.remove(maxVal);
							}
							this.replicaCreated = this.replicaCreated - 1;
							incrementReplicationEventCounter(-1);
							break;
						}
					}
					// The budget drops once per pass, whether or not a matching copy was found and
					// deleted.
					numberReplicaDeleted -= 1;
				}
			}
		}
	}
	
	/**
	 * Initializing the file to store controls charts value.
	 */
	private void initFile() {
		this.resultCloudletList = new ArrayList<>();
		this.resultCCList = new ArrayList<>();

		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			// Creating the writer truncates any earlier file, so each run starts with only the
			// header line.
			this.fileCC = new FileWriter(pathFileCC + getName() + ".csv");
			this.fileCC.append("Time,ID,File,controlSlo\n");
			this.fileCC.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Fill the ArrayList (before writing) with the CloudLet and
	 *  the control chart value.
	 * @param cl the Cloudlet to fill the list with
	 */
	private void fillFile(Cloudlet cl) {
		this.resultCloudletList.add(cl);
		this.resultCCList.add(this.controlValueSlo);
	}
	
	/**
	 * Save the control chart result in the file.
	 */
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes = 0;
		for (int i = 0; i < this.resultCloudletList.size(); i++) {
			// Assumes every recorded cloudlet is a CloudletForFile, since getSendTime() comes from
			// that type.
			CloudletForFile cl = (CloudletForFile) this.resultCloudletList.get(i);
			finalResult += cl.getSendTime() + "," + cl.getCloudletId() + ","
					+ cl.getRequiredFiles() + "," + this.resultCCList.get(i)
					+ "\n";
			idRes++;

			// Appends in batches of 5000 rows to keep the built-up string small; the remainder is
			// appended after the loop.
			if (idRes >= 5000) {

				try {
					this.fileCC = new FileWriter(pathFileCC + getName() + ".csv",
							true);
					this.fileCC.append(finalResult);
					this.fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finalResult = "";
				idRes = 0;
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "
						+ (Runtime.getRuntime().totalMemory() - Runtime
						.getRuntime().freeMemory()) / 1048576L + "\t Total :"
						+ Runtime.getRuntime().totalMemory() / 1048576L);
			}
		}
		try {
			this.fileCC = new FileWriter(pathFileCC + getName() + ".csv",
					true);
			this.fileCC.append(finalResult);
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the first VM in list order that holds the file, or null if none holds it.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		for (int i = 0; i < this.getVmList().size(); i++) {
			Vm tempVm = this.getVmList().get(i);
			if (tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}
	
	/**
	 * Update the Sojourn Time control chart (change target + sample size).
	 * @param target target of the control chart (fraction)
	 * @param size sample size of the control chart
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
	
	@Override
	public int getHierId(Vm currentVm) {
		// Encodes the DC as region * 100 + subregion. For example, region 3 and subregion 7 give
		// 307. getProblematicReg recovers the region with floorDiv(id, 100), so this only
		// round-trips while subregion stays below 100.
		return currentVm.getRegion() * 100 + currentVm.getSubRegion();
	}
	
	public void setSloChartSampleSize(int sampleSize) {
		SloCC.setSampleSize(sampleSize);
	}
	
	public double getProp() {
		return this.prop;
	}
	
	public void setProp(double prop) {
		this.prop = prop;
	}
}
