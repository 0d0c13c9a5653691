/*
 * Feeds each cloudlet's response-time outcome into a control chart and adds or removes file
 * replicas based on the chart's signal. Both processing paths submit the cloudlet and then call
 * processingStrategy. That method records which files and VMs missed the SLO and passes a 1.0 or
 * 0.0 sample to the chart. A positive control value picks files, regions and DCs by violation
 * share and queues target VMs in futureReplication; a negative one deletes the least recently read
 * replica that was not in the initial placement. Queued copies are made when a later cloudlet runs
 * on a VM with the same hierarchical id, and the copy time is added to that cloudlet's finish
 * time. dataReplicationHS must run before any processing, because it builds the placement matrices
 * the strategy indexes.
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

/**
 * Datacenter that drives data replication with an SLO control chart.
 */
public class DatacenterE2ARSCorrWD extends DatacenterSLOSpea2FFNoBN {

	/**
	 * Rule numbers handed to the PChart constructor; nothing else in this class reads them.
	 */
	private int[] activatedRule = {1,2,4,5};
	int sampleSize;
	int targetSize;
	double target;
	PChart SloCC;
	protected int controlValueSlo;
	/**
	 * Hierarchical id (from getHierId) to file name to VMs that should receive a copy;
	 * getFileReplica fills it and processingStrategy drains it.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication;
	/**
	 * Grows by one per required file of every violating cloudlet since the last positive signal,
	 * and is the denominator of the file shares in getProblematicFile.
	 */
	protected int nbViolationsInSample;

	protected List<String> fileThatViolateSlo;
	protected List<Vm> vmThatViolateSlo;
	/**
	 * Static, so every instance of this class shares it; rows are VM ids and columns are file
	 * positions, set once in dataReplicationHS, and a 1 marks a copy the negative branch must
	 * never delete.
	 */
	static int[][] staticIndividual;
	/**
	 * Current placement in the same layout, kept in step with every replica added or deleted.
	 */
	protected int[][] newIndividual;
	/**
	 * File name to (VM id to number of violations) since the last positive signal.
	 */
	protected HashMap<String, HashMap<Integer, Integer>> fileAndVmThatViolateSlo;
	/**
	 * Only a default; both constructors replace it before initFile uses it.
	 */
	private String pathFileCC = System.getProperty("user.dir")+"experience/output/E2ARSWD/";
	private FileWriter fileCC;
	/**
	 * Parallel to resultCCList: entry i of each describes the same processed cloudlet.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;



	/**
	 * Allocates a new DatacenterE2ARSCorrWD object.
	 *
	 * @param name the name to be associated with this entity (as required by
	 *            the CloudSim class)
	 * @param characteristics the Data centre characteristics
	 * @param vmAllocationPolicy the VM provisioning policy
	 * @param schedulingInterval the scheduling delay to process each
	 *            datacentre received event
	 * @throws Exception This happens when one of the following scenarios occur:
	 *             <ul>
	 *             <li>creating this entity before initializing CloudSim
	 *             package</li>
	 *             <li>this entity name is <tt>null</tt> or empty</li>
	 *             <li>this entity has <tt>zero</tt> number of PEs (Machines)</li>
	 *             <li>a machine in the Machine List has <tt>zero</tt> number of
	 *             PEs (CPUs)</li>
	 *             </ul>
	 */

	public DatacenterE2ARSCorrWD(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
			int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc,
				nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);

		String dcName = this.getName();
		// Drops the last three characters of the entity name; a name shorter than three characters
		// throws StringIndexOutOfBoundsException.
		dcName =dcName.substring(0, dcName.length() - 3);
		// Keeps the "<dcName...>/<dir>" part and swaps the trailing "<name>.csv" for "/CC/", e.g.
		// ".../FooX/run1/out.csv" with dcName "Foo" becomes ".../FooX/run1/CC/"; without a match
		// the path stays unchanged, and any regex characters in dcName are read as pattern syntax.
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);

		// Initial chart settings; updateSloChart and setSloChartSampleSize can change them later
		// through the chart itself.
		sampleSize = 370;
		targetSize = 370;
		target = 0.025;

		SloCC = new PChart(sampleSize, this.activatedRule, target, targetSize); 
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer,Integer>>();

		this.nbViolationsInSample = 0;
		// Must follow the pathFileCC rewrite, since initFile creates the folder and header from
		// it.
		initFile();
	}

	/**
	 * Same setup as the first constructor but for the shorter parent signature; both constructors
	 * must be changed together.
	 */
	public DatacenterE2ARSCorrWD(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		String dcName = this.getName();
		dcName =dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);

		sampleSize = 370;
		targetSize = 370;
		target = 0.025;

		SloCC = new PChart(sampleSize, this.activatedRule, target, targetSize);
		futureReplication = new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo = new HashMap<String, HashMap<Integer,Integer>>();

		this.nbViolationsInSample = 0;
		initFile();
	}
	@Override
	public void shutdownEntity() {
		// Writes the buffered control-chart rows before the parent shuts down; otherwise they
		// would stay only in memory.
		printAllResults();
		super.shutdownEntity();
	}

	/**
	 * Runs the parent data placement, then records it in the static and
	 * current placement matrices
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		super.dataReplicationHS(vmlist, filelist);
		// Rows are indexed by Vm.getId(), so VM ids must run from 0 to vmlist.size()-1 or the
		// writes throw; columns follow filelist order, which getIdFile must also follow for later
		// lookups.
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for(Vm currentVm : vmlist) {
			for( int idFile = 0 ; idFile < filelist.size() ; idFile ++ ) {
				File currentFile = filelist.get(idFile);
				if(currentVm.contains(currentFile)) {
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
	 * Submits a cloudlet to a vm and applies the control chart strategy
	 * 
	 * @param cl
	 * @param vm
	 * @param fileTransferTime
	 * @param estimatedFinishTime
	 */
	@Override
	protected void processingWithEstimation(final Cloudlet cl, final Vm vm, 
			final List<double[]> fileTransferTime, double estimatedFinishTime) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Collapses the per-file estimates into the single delay the scheduler takes.
		double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);

		controlValueSlo = 0;	//reset control value

		// compute the energy consumption
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		// Replaces the incoming estimatedFinishTime argument with the scheduler's own value.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);


		// if this cloudlet is in the exec queue
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) incrementNumberOfSLABreach();
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		this.getCloudletExecutionCost(cl.getCloudletLength());

		// The replication delay from the strategy is added to the finish time that is printed and
		// scheduled.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		// bookkeeping
		updateScheduling(estimatedFinishTime);

		// Runs after processingStrategy, so the stored control value belongs to this cloudlet.
		fillFile(cl);

	}

	/**
	 * Variant without per-file estimates: predictFileTransferTime gives one total, and the
	 * execution cost is taken after the strategy rather than before.
	 */
	@Override
	protected void processingWithoutEstimation(final Cloudlet cl, final Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());

		controlValueSlo = 0;	//reset control value

		// compute the energy consumption
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) incrementNumberOfSLABreach();
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		this.getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		// bookkeeping
		updateScheduling(estimatedFinishTime);

		fillFile(cl);

	}

	/**
	 * Add new samples to SloCC and execute response according to its result
	 * @param cl Cloudlet currently executed
	 * @param vm
	 * @param estimatedFinishTime : true finish time (including transferTime)
	 * @return the time spent copying replicas to other VMs
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		// Accumulates the predicted transfer time of replicas copied to VMs other than the
		// requester; copies onto the requester add nothing.
		double result = 0;
		ArrayList<String> replicasFn = new ArrayList<String>();
		controlValueSlo = 0;	//reset control value

		//------	Add Sample to controlValueSlo	------//
		if (estimatedFinishTime > this.getResponseTimeSLO()) {	//Create a value in Control Chart	
			controlValueSlo += SloCC.addSample(1.0) ;

			// Add SLO exeption to the counter

			addSloViolation(cl,vm);

		} else {	//Add a 0.0 to Control chart
			controlValueSlo += SloCC.addSample(0.0) ;

		}
		//------	Control value is > 0 ----------------------------------------------------  
		if (controlValueSlo > 0) { 
			

			//------	Geting more information about SLO violations	------
			List<String> fileLinkedToViolations = new ArrayList<>();
			List<Integer> vmLinkedToViolations = new ArrayList<>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap <String, Integer> nbViolationFiles = new HashMap<String, Integer>();
			// Empty when no violating cloudlet required any file, in which case nothing is
			// planned.
			if (!fileThatViolateSlo.isEmpty()) {
				for (String file : fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					HashMap<Integer, Integer> vmViolations = fileAndVmThatViolateSlo.get(file);
					for( int vmId : vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}

					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}

				//-------   Getting file most concerned by violation   ------
				replicasFn = getProblematicFile(involvedFiles, listNumberViolationFile, 0.80);
				for(String pbFile : replicasFn) {
					getFileReplica(pbFile, nbViolationFiles);
				}



			} else {
				System.out.println("Problematic List empty ?");
			}

			//--------- Clear all list of violations ---------
			fileThatViolateSlo.clear();
			vmThatViolateSlo.clear();
			fileAndVmThatViolateSlo.clear();
			nbViolationsInSample = 0;

		}

		//------	Control value is < 0 -----------------------------------------------------  
		if (controlValueSlo < 0) { 
			double minLastRead = CloudSim.clock();
			String minLastReadFile = null;
			Vm minLastReadVm = null;
			for (Vm tmpActVm : this.activeVmList) {
				for (String tmpFileName : tmpActVm.getStorage().getFileNameList()) {
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
					File currentFile = stor.getFile(tmpFileName, false);
					if (staticIndividual[tmpActVm.getId()][this.getIdFile(currentFile)] == 0 && currentFile.getTransactionTime() < minLastRead)
					{
						minLastRead = currentFile.getTransactionTime();
						minLastReadFile = tmpFileName;
						minLastReadVm = tmpActVm;
					}
				}
			}


			// Still equal to the clock only when no candidate was found; a found candidate always
			// has an earlier time, so nothing is deleted in the empty case.
			if (minLastRead != CloudSim.clock()) {
				//delete the least recently read replica that was not part of the initial placement
				HarddriveStorageNew stor = (HarddriveStorageNew) minLastReadVm.getStorage();
				// The matrix is updated first because getFile needs the file still in storage to
				// find its column.
				this.newIndividual[minLastReadVm.getId()][this.getIdFile(stor.getFile(minLastReadFile, false))] = 0;
				minLastReadVm.deleteFileFromStorage(minLastReadFile);
				this.vmStoringFile.get(minLastReadFile).remove(minLastReadVm);
				incrementReplicationEventCounter(-1);
			}
		}

		// Execute on next time step if a replication event is planned for requested file
		if ( futureReplication.containsKey(this.getHierId(vm))) {
			HashMap<String, ArrayList<Vm>> goodDC = futureReplication.get(this.getHierId(vm));
			for (String neededFile : cl.getRequiredFiles()) {
				if(goodDC.containsKey(neededFile)) {
					// Source is the first VM in getVmList order that stores the file.
					Vm source = this.getVmThatStoreFile(neededFile);
					while (!goodDC.get(neededFile).isEmpty()) {
						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						// A new replica object is made for each target VM.
						File realFile = storS.getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);

						// An inactive target is activated before it receives the file.
						if(!this.activeVmList.contains(targetVm)) activateVm(targetVm);

						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						this.vmStoringFile.get(realFile.getName()).add(targetVm);
						newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
						// increment Replication event
						incrementReplicationEventCounter();

						//add energy consumed by replication 
						if (targetVm.getId() == vm.getId()) energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						else {
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm, targetVm, realFile.getSize(), tempTime);
							result += tempTime;
						}
						// Removing the handled target shrinks the list until the while loop ends.
						goodDC.get(neededFile).remove(targetVm);
					}
					// Empty entries are dropped so the containsKey checks only find pending work.
					if (goodDC.get(neededFile).isEmpty()) futureReplication.get(this.getHierId(vm)).remove(neededFile);
					if (futureReplication.get(this.getHierId(vm)).isEmpty()) futureReplication.remove(this.getHierId(vm));
				}
			}

			return result;

		}
		return result;

	}

	/**
	 * Records one entry per required file, so a cloudlet needing [A, B] on VM 4 adds 2 to
	 * nbViolationsInSample and 1 each to A:{4} and B:{4}; vmThatViolateSlo therefore holds
	 * duplicates.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm) {
		// add the cloudlet required file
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
			fileAndVmThatViolateSlo.get(file).replace(vm.getId(), fileAndVmThatViolateSlo.get(file).get(vm.getId())+1);
		}

	}




	/**
	 * 
	 * @param pbFile
	 * @return a list of HashMap of the number of violation for file pbFile sorted by DC and second by Region
	 */
	private List<HashMap<Integer, Integer>> getCountSloFile(String pbFile) {
		HashMap<Integer, Integer> violationsVm = this.fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer, Integer>> result = new ArrayList<>();
		HashMap<Integer, Integer> violationsReg = new HashMap<>();
		HashMap<Integer, Integer> violationsDC = new HashMap<>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<>();
		for (Vm currentVm : this.vmThatViolateSlo) {

			if(violationsVm.containsKey(currentVm.getId())) {
				if(!alreadyTakenIntoAccountVm.contains(currentVm.getId())){
					alreadyTakenIntoAccountVm.add(currentVm.getId());
					int regId = currentVm.getRegion();
					int dcId = this.getHierId(currentVm);
					if(!violationsReg.containsKey(regId)) violationsReg.put(regId, 0);
					if(!violationsDC.containsKey(dcId)) violationsDC.put(dcId, 0);
					violationsReg.replace(regId, violationsReg.get(regId) + violationsVm.get(currentVm.getId()));
					violationsDC.replace(dcId, violationsDC.get(dcId) + violationsVm.get(currentVm.getId()));
				}
			}
		}
		result.add(violationsDC);
		result.add(violationsReg);
		return result;
	}

	/**
	 * Greedy choice: repeatedly takes the file with the most violations (the earliest one wins
	 * ties) until the chosen share reaches targetPercentage; it removes chosen entries from the
	 * caller's lists.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage) {
		ArrayList<String> replicasFn = new ArrayList<>();
		double solutionPercentage = 0;
		do {
			int maxNbViolation = -1;
			int maxIndex = -1;
			String maxFile = involvedFiles.get(0);
			for(int currentId = 0 ; currentId < listNumberViolationFile.size() ; currentId++) {
				if(listNumberViolationFile.get(currentId) > maxNbViolation) {
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			solutionPercentage += ((double)maxNbViolation/(double)nbViolationsInSample);
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);

		} while(solutionPercentage < targetPercentage);
		return replicasFn;
	}

	/**
	 * Greedy over regions against nbViolationsFile, collecting every DC whose id divided by 100
	 * equals a chosen region. Example: regions {1:5, 2:1} with 6 violations picks region 1 (0.83)
	 * and returns {5:[DCs of region 1]}. The single map key is the summed violations of the chosen
	 * regions, and chosen regions are removed from violationsReg.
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
			for(int currentId = 0 ; currentId < regId.size() ; currentId++) {
				if(violationsReg.get(regId.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsReg.get(regId.get(currentId));
					maxRegID = regId.get(currentId);
				}
			}
			solutionPercentage += ((double)maxNbViolation/(double)nbViolationsFile);

			List<Integer> dcId = new ArrayList<>(violationsDC.keySet());

			for (int currentId : dcId) {
				// floorDiv by 100 undoes the region*100+subRegion encoding of getHierId.
				if(Math.floorDiv(currentId,100) == maxRegID) replicaDcInReg.add(currentId);
			}
			nbViolationsReg += maxNbViolation;
			replicaReg.add(maxRegID);

			//delete the ID from the total list
			violationsReg.remove(maxRegID);
		} while(solutionPercentage < targetPercentage);
		nbViolationsDc.put(nbViolationsReg, replicaDcInReg);
		return nbViolationsDc;
	}

	/**
	 * Same greedy choice among the DCs of the chosen regions, measured against nbViolationsReg,
	 * e.g. {101:4, 102:1} with 5 picks 101 (0.8) and stops.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage) {
		double solutionPercentage = 0;
		ArrayList<Integer> replicasDc = new ArrayList<>();
		do {
			int maxNbViolation = -1;
			int maxDcID =replicaDcInReg.get(0);
			for(int currentId = 0 ; currentId < replicaDcInReg.size() ; currentId++) {
				if(violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage += ((double)maxNbViolation/(double)nbViolationsReg);

			replicasDc.add(maxDcID);

			//delete the ID from the total list & this DC
			violationsDC.remove(maxDcID);
			// indexOf is needed because remove(int) removes by position, so passing the id
			// directly would remove the wrong element.
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		} while(solutionPercentage < targetPercentage);

		//return a list of DC in this region that need replica
		return replicasDc;
	}


	/**
	 * Scores each VM by its estimated transfer time from the VM given by getVmIdInReg, divided by
	 * file size; the TreeMap sorts scores in ascending order, and VMs with equal scores share one
	 * list of {source id, destination id} pairs.
	 */
	private TreeMap<Double, List<int[]> > getBwScore(File currentFile, List<Vm> storingVmList) {
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<>();
		for(Vm tempVm : storingVmList) {
			Vm targetToMin = VmList.getById(this.getVmList(), this.getVmIdInReg(tempVm));
			double tempBwScore = (this.estimateFileTransfer(tempVm, targetToMin, currentFile)/ currentFile.getSize());
			if(!bwSorting.containsKey(tempBwScore)) bwSorting.put(tempBwScore, new ArrayList<int[]>());
			int[] srcDest = {targetToMin.getId(), tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);		
		}
		return bwSorting;
	}

	//plans the replication of pbFile by adding the chosen Vm to futureReplication
	private void getFileReplica(String pbFile, HashMap<String, Integer> nbViolationFiles) {
		List<HashMap<Integer, Integer>> resultSLO = getCountSloFile(pbFile);
		ArrayList<Integer> replicasDC = new  ArrayList<Integer>();
		HashMap<Integer, Integer> violationsDC = resultSLO.get(0);
		HashMap<Integer, Integer> violationsReg = resultSLO.get(1);
		HashMap<Integer, List<Integer>> tempResult = getProblematicReg(violationsReg, violationsDC, nbViolationFiles.get(pbFile), 0.80);
		List<Integer> keyTemp = new ArrayList<> (tempResult.keySet());
		int nbViolationsReg = keyTemp.get(0);
		List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
		replicasDC = getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, 0.80);

		List<Vm> allVmStorageCandidate = this.getVmList();
		List<Vm> sourceStorage = new ArrayList<>();
		HashMap<Integer, List<Vm>> storageDcVm = new HashMap<>(); 
		HashMap<Integer, List<Vm>> nonStorageDcVm = new HashMap<>(); 

		// VMs already holding pbFile become sources; in the chosen DCs, the others are split into
		// VMs that already store data (capacity differs from free space) and empty ones.
		for(Vm checkVm : allVmStorageCandidate) {
			if(checkVm.contains(pbFile)) {
				sourceStorage.add(checkVm);
			} else {
				if(replicasDC.contains(this.getHierId(checkVm))) {
					if(!storageDcVm.containsKey(this.getHierId(checkVm)))
					{
						storageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
						nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
					}
					if( checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()){
						storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
					} else {
						nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
					}

				}
			}
		}
		// Needs at least one VM holding pbFile; its copy supplies the size used in the space
		// checks.
		HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		File tempReplicas = stor.getFile(pbFile, false); //get the file
		// Only DCs with at least one VM lacking pbFile appear here, and both maps always get the
		// same keys.
		for(int currentHierhId : storageDcVm.keySet()) {
			List<Vm> storageVm = storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
			List<Vm> tempStoringVmList = new ArrayList<>();

			// Keeps VMs with room for the file that do not already hold it.
			for(Vm tempVm : storageVm) {
				if(tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize() && !tempVm.contains(tempReplicas)) {
					tempStoringVmList.add(tempVm);
				}
			}
			if(tempStoringVmList.isEmpty()) System.out.println("fuck");
			TreeMap<Double, List<int[]>> bwSorting = getBwScore(tempReplicas, tempStoringVmList);
			Vm finalVm = this.getVmList().get(0);
			boolean found = false;
			int idKey,idVm;

			if(!bwSorting.isEmpty()) {
				//-------- if in the Bottleneck
				if( bwSorting.firstKey() > 0.005) { 
					if(!nonStorageVm.isEmpty()) {
						finalVm = nonStorageVm.get(0);
						for (int indexVM = 0 ; indexVM < nonStorageVm.size() && !found ; indexVM++) {
							if (this.activeVmList.contains(nonStorageVm.get(indexVM))){
								finalVm = nonStorageVm.get(indexVM);
								found = true;
							} 
						}
						found = true;

					} else {
						// With no empty VM, the first candidate in list order that appears as a
						// destination among the lowest-score entries is chosen.
						System.out.println("All Bottleneck and no empty");
						found = false;
						List<Vm> candidateVms = tempStoringVmList;
						idVm = 0;
						finalVm = candidateVms.get(0);
						for (idKey = 0 ; !found && idKey <= bwSorting.size() ; idKey++ ) {
							while (!found && idVm  <= candidateVms.size()){
								Vm tempVm = candidateVms.get(idVm);
								List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
								for (int[] srcDest : listSrcDest) {
									if(tempVm.getId() == srcDest[1]) {
										finalVm = tempVm;
										found = true;
									}								
								}
								idVm ++;
							}
						}	
					}
				} else { /// else if not in the bottleneck
					found = false;
					List<Vm> candidateVms = tempStoringVmList;
					idVm = 0;
					finalVm = candidateVms.get(0);
					for (idKey = 0 ; !found && idKey <= bwSorting.size() ; idKey++ ) {
						while (!found && idVm  <= candidateVms.size()){
							Vm tempVm = candidateVms.get(idVm);
							List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
							for (int[] srcDest : listSrcDest) {
								if(tempVm.getId() == srcDest[1]) {
									finalVm = tempVm;
									found = true;
								}								
							}
							idVm ++;
						}
					}	
				}
			} else { 
				if(!nonStorageVm.isEmpty()) {
					finalVm = nonStorageVm.get(0);
					for (int indexVM = 0 ; indexVM < nonStorageVm.size() && !found ; indexVM++) {

						if (this.activeVmList.contains(nonStorageVm.get(indexVM))){
							finalVm = nonStorageVm.get(indexVM);
							found = true;
						} 
					}
					found = true;
				} 
			}

			// Queues finalVm under its own hierarchical id and skips it if it is already queued
			// for pbFile.
			if(found) {
				if(!futureReplication.containsKey(this.getHierId(finalVm))) futureReplication.put(this.getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
				if(!futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile)) futureReplication.get(this.getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());
				if(!futureReplication.get(this.getHierId(finalVm)).get(pbFile).contains(finalVm)) futureReplication.get(this.getHierId(finalVm)).get(pbFile).add(finalVm);
			}
			else {
				System.out.println("lol");

			}
		}

	}

	/**
	 * Creates one directory level (mkdir needs the parent to exist) and overwrites the CSV with
	 * only its header; later writes reopen it in append mode.
	 */
	private void initFile() {
		this.resultCloudletList = new ArrayList<Cloudlet>();
		this.resultCCList = new ArrayList<Integer>();

		try {

			// Creation du dossier d'export
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}

			// Creation du dossier d'export
			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}

			//fichier de cloudlets (tache)
			this.fileCC = new FileWriter(pathFileCC+this.getName()+".csv");
			// title
			this.fileCC.append("Time,"+"ID,"+"File,"+"controlSlo\n");
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the two result lists parallel.
	 */
	private void fillFile(Cloudlet cl) {
		this.resultCloudletList.add(cl);
		this.resultCCList.add(controlValueSlo);
	}

	/**
	 * Builds CSV rows and appends them every 5000 rows so the pending string stays bounded. Each
	 * stored cloudlet must be a CloudletForFile, or the cast throws ClassCastException.
	 */
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		String finalResult = "";
		int idRes = 0;
		for(int i = 0 ; i< this.resultCloudletList.size() ; i++) {
			CloudletForFile cl = (CloudletForFile) this.resultCloudletList.get(i);
			finalResult += cl.getSendTime() + ","+ cl.getCloudletId() + "," +cl.getRequiredFiles() + "," +
					this.resultCCList.get(i)+"\n";
			idRes++;
			if (idRes >= 5000) {
				try {
					this.fileCC = new FileWriter(pathFileCC+this.getName()+".csv", true);
					this.fileCC.append(finalResult);
					this.fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finalResult = "";
				idRes = 0;
				Runtime.getRuntime().gc();

				System.out.println("Used Memory: " + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/(1024L*1024L) + "\t Total :" + (Runtime.getRuntime().totalMemory())/(1024L*1024L));

			}
		}
		// Writes whatever is left over from the last partial batch.
		try {
			this.fileCC = new FileWriter(pathFileCC+this.getName()+".csv", true);
			this.fileCC.append(finalResult);
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first VM in getVmList order whose storage holds the file, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		for(int i = 0 ; i < this.getVmList().size() ; i++) {
			Vm tempVm = this.getVmList().get(i);
			if(tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}

	/**
	 * These accessors pass straight through to the chart, so changes take effect on its next
	 * sample.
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
		return currentVm.getRegion() * 100 + currentVm.getSubRegion();
	}

	public void setSloChartSampleSize(int sampleSize) {
		SloCC.setSampleSize(sampleSize);
		
	}




}
