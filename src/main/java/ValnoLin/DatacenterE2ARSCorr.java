/*
 * Runs cloudlets in a simulated datacenter and, after each one, feeds a 1 (estimated finish time
 * above the response-time SLO) or 0 into an SLO control chart. While samples accumulate, each
 * violation is recorded per required file and per VM. When the chart returns a positive value,
 * processingStrategy uses those records to greedily choose files, then regions, then DCs, then one
 * target VM per DC. It queues the choices in futureReplication under the DC's hierarchical id and
 * clears the records. Queued replicas are copied later, when a cloudlet that needs the file runs
 * on a VM with that hierarchical id, and the transfer time is added to its finish time. Each
 * processed cloudlet is appended as a row to a per-datacenter CSV file.
 */
package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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

public class DatacenterE2ARSCorr extends DatacenterSLOSpea2FFNoBN {

	/**
	 * Handed unchanged to the UChart constructor, together with sampleSize, target and targetSize.
	 */
	private int[] activatedRule = { 1, 2, 4, 5 };

	
	/**
	 * sampleSize, targetSize and target are set only in the constructors (100, 100, 0.04) and are
	 * used only to build SloCC; updateSloChart and setSloChartSampleSize change the chart but not
	 * these fields.
	 */
	int sampleSize;

	int targetSize;

	double target;
	
	UChart SloCC;

	/**
	 * Reset to 0 for each cloudlet and set from the chart's addSample result in
	 * processingStrategy; fillFile writes it to the CSV, and a positive value starts replication
	 * planning.
	 */
	protected int controlValueSlo;

	/**
	 * Hierarchical DC id (region*100+subregion, see getHierId) to file name to the VMs that should
	 * receive a replica; filled when the chart signals and drained when a cloudlet on a VM of that
	 * DC needs the file.
	 */
	protected HashMap<Integer,HashMap<String,ArrayList<Vm>>> futureReplication;
	
	/**
	 * Grows by one per required file of each violating cloudlet, so a violating cloudlet that
	 * needs 3 files adds 3; it is the denominator in getProblematicFile.
	 */
	protected  int nbViolationsInSample;
	/**
	 * fileThatViolateSlo and vmThatViolateSlo get one entry per file per violation, so the VM list
	 * repeats VMs; getCountSloFile removes those repeats.
	 */
	protected List<String> fileThatViolateSlo;
	protected List<Vm> vmThatViolateSlo;
	/**
	 * Static, so all instances share one placement matrix and each call to dataReplicationHS
	 * overwrites it; indexed [vm id][position of the file in the file list].
	 */
	static int[][] staticIndividual;
	/**
	 * Same shape as staticIndividual and starts equal to it; processingStrategy sets a cell to 1
	 * whenever it adds a replica.
	 */
	protected int[][] newIndividual;
	/**
	 * File name to VM id to the number of violations that VM had while the cloudlet needed that
	 * file; cleared together with the two lists after each chart signal.
	 */
	protected HashMap<String,HashMap<Integer,Integer>> fileAndVmThatViolateSlo;
	
	
	/**
	 * Default only; both constructors replace it with a path derived from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/PerfBwNbCC/";
	private FileWriter fileCC;

	/**
	 * The name must have at least three characters, because the last three are cut off to build
	 * dcName. The regex keeps the "dcName.../..." directory pair in front of the CSV file name and
	 * turns the rest into "CC/": for example, name "DataA_01" and "res/DataA_set/exp/log.csv" give
	 * "res/DataA_set/exp/CC/". If the pattern does not match, replaceAll returns wayToResult
	 * unchanged.
	 */
	public DatacenterE2ARSCorr(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, 
			int nbVmPerHost, int nbVmPerDc,  int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, 
			HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils, 
			HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc ,
				nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize = 100;

		targetSize = 100;
		target = 0.04;

		// initFile comes last because it needs pathFileCC set.
		SloCC = new UChart(sampleSize, activatedRule, target, targetSize);

		
		this.futureReplication = new HashMap<Integer,HashMap<String,ArrayList<Vm>>>();
		
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo = new HashMap<String,HashMap<Integer,Integer>>();
		this.nbViolationsInSample = 0;
		this.initFile();
	}

	/**
	 * Does the same setup as the first constructor, but passes only the host-level parameters to
	 * the parent.
	 */
	public DatacenterE2ARSCorr(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, 
			int nbVmPerHost, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize = 100;

		targetSize = 100;
		target = 0.04;

		SloCC = new UChart(sampleSize, activatedRule, target, targetSize);
		this.futureReplication = new HashMap<Integer,HashMap<String,ArrayList<Vm>>>();
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.fileAndVmThatViolateSlo = new HashMap<String,HashMap<Integer,Integer>>();
		this.nbViolationsInSample = 0;
		this.initFile();
	}
	
	
	/**
	 * Runs after the parent has placed the files. VM ids are used directly as row indexes, so they
	 * must lie in 0..vmlist.size()-1, or the array writes throw.
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist,List<File> filelist){
		super.dataReplicationHS(vmlist, filelist);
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
		}
	}
	
	/**
	 * Submits the cloudlet with the summed per-file transfer time. If the finish estimate is
	 * positive and finite, it counts a breach when the estimate exceeds the SLO and schedules a
	 * VM_DATACENTER_EVENT after that delay. It then lets processingStrategy sample the chart and
	 * apply pending replicas before the result is printed, scheduled and logged.
	 */
	protected void processingWithEstimation(CloudletForFile cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);

		// Must be zero before processingStrategy, so the CSV row shows only this cloudlet's chart
		// result.
		controlValueSlo = 0;
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);

		}

		getCloudletExecutionCost(cl.getCloudletLength());

		// The strategy gets the estimate before replication, so the SLO sample and the event
		// already sent use that value; the replica transfer time it returns only affects printing
		// and updateScheduling.
		estimatedFinishTime = estimatedFinishTime + processingStrategy(cl, vm, estimatedFinishTime);
		// write the time to print
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		updateScheduling(estimatedFinishTime);
		this.fillFile(cl);

	}

	/**
	 * Same flow as processingWithEstimation, but with one predicted transfer time for all required
	 * files; the execution cost is computed after the strategy runs instead of before it.
	 */
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double estimatedFinishTime = 0.0;
		double fileTransferTime = predictFileTransferTime(vm,
				cl.getRequiredFiles());

		controlValueSlo = 0;
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		
	
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			
		}
		// Here too the replication delay is added to the finish time.
		estimatedFinishTime = estimatedFinishTime + processingStrategy(cl, vm, estimatedFinishTime);
		
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		updateScheduling(estimatedFinishTime);
		this.fillFile(cl);
		
		
	}

	
	
	
	
	
	
	
	
	/**
	 * Returns the summed transfer time of the replicas this call copies to VMs other than the
	 * requester; it returns 0 when nothing queued matches this VM's DC and files.
	 */
	private double processingStrategy(CloudletForFile cl, Vm vm, double estimatedFinishTime) {
		
		double result = 0.0;
		//update if Sample control chart says : ALARM (violation in this case)
		ArrayList<String> replicasFn = new ArrayList<String>();
		ArrayList<Integer> replicasDC = new ArrayList<Integer>();
		
		HashMap<Integer,List<Vm>> nonStorageDcVm;
		HashMap<Integer,List<Vm>> storageDcVm;
		
		
		controlValueSlo = 0 ;
		// Only a strictly greater estimate counts as a violation, and only a violation is added to
		// the records.
		if(estimatedFinishTime> this.getResponseTimeSLO()) {
			controlValueSlo += SloCC.addSample(1.0);
			
			this.addSloViolation(cl,vm);
		}else {
			controlValueSlo += SloCC.addSample(0.0);
		}
		
		
		// Only a positive chart value starts planning; otherwise only the pending queue below is
		// applied.
		if (controlValueSlo > 0) {
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			
			
			ArrayList<Integer> listNumberViolationFile = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			HashMap<String,Integer> nbViolationFiles = new HashMap<String,Integer>();
			
			// The same 70% coverage target is used to pick files, then regions within a file, then
			// DCs within those regions.
			double targetPercentage = 0.70;
			
			// With no recorded violations, nothing is planned, but the records and the counter are
			// still cleared below.
			if(!this.fileThatViolateSlo.isEmpty()) {
				//transform my List info into something a little bit handier 
				//create list from 3 list of x elements ( [1 2 3 4],[a b c d],[8 2 0 9] gives 1->a->8, 2->b->2, ...)
				//less list to handle : easier for sorting 
				for (String file:this.fileAndVmThatViolateSlo.keySet()) {
					nbViolationFiles.put(file, 0);
					
					HashMap<Integer,Integer> vmViolations = this.fileAndVmThatViolateSlo.get(file);
					for (int vmId:vmViolations.keySet()) {
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));	
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				
				
				// getProblematicFile removes the chosen entries from both lists it receives.
				replicasFn =  this.getProblematicFile(involvedFiles, listNumberViolationFile, targetPercentage);
				
				
				
				//compute the files, the DC and the Region additionRatio
				for(String pbFile : replicasFn) {
					List<HashMap<Integer,Integer>> resultSLO= this.getCountSloFile(pbFile);
					
					HashMap<Integer,Integer> violationsDC = resultSLO.get(0);
					HashMap<Integer,Integer> violationsReg = resultSLO.get(1);
					HashMap<Integer,List<Integer>>  tempResult;
					
					// The returned map has a single key, the violation total of the chosen
					// regions, which maps to the DC ids inside them; both are read out just below.
					tempResult = this.getProblematicReg(violationsReg, violationsDC, nbViolationFiles.get(pbFile), targetPercentage);
					
					List<Integer> keyTemp = new ArrayList<Integer>(tempResult.keySet());
					int nbViolationsReg = keyTemp.get(0);
					List<Integer> replicaDcInReg = tempResult.get(nbViolationsReg);
					
					replicasDC = this.getProblematicDC(violationsDC, replicaDcInReg, nbViolationsReg, targetPercentage);
					
					
					List<Vm> sourceStorage;
					List<Vm> allVmStorageCandidate = this.getVmList();
					
					sourceStorage =new ArrayList<Vm>();
					storageDcVm = new HashMap<Integer,List<Vm>>();
					nonStorageDcVm = new HashMap<Integer,List<Vm>>();
					
					// VMs that already hold the file become sources. Every other VM in a chosen DC
					// goes to storageDcVm if its storage is partly used, or to nonStorageDcVm if
					// it is empty. Both maps get each DC key at the same time, so the lookups by
					// key below always find a list.
					for (Vm checkVm : allVmStorageCandidate) {

						if (checkVm.contains(pbFile)) {

							sourceStorage.add(checkVm);
						} else {
				
								if (replicasDC.contains(getHierId(checkVm))) {

									if (!storageDcVm.containsKey(this.getHierId(checkVm))) {
										storageDcVm.put(this.getHierId(checkVm),new ArrayList<Vm>());
										nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
									}

											if (checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace()) {
												storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
											} else {
												nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
											}
								}


						}

					}
					
					// Needs at least one VM holding pbFile; that VM's copy supplies the size used
					// in the checks below.
					HarddriveStorageNew stor = (HarddriveStorageNew)sourceStorage.get(0).getStorage();
					File tempReplicas = stor.getFile(pbFile);
					
					for(int currentHierhId : storageDcVm.keySet()) {

						List<Vm> storageVm = storageDcVm.get(currentHierhId);
						List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierhId);
	
						// Candidates already store something, have room for the file and do not
						// hold it yet.
						List<Vm> tempStoringVmList = new ArrayList<Vm>();
						for(Vm tempVm : storageVm) {
							if(tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize() && !tempVm.contains(tempReplicas)) {
								tempStoringVmList.add(tempVm);
							}
						}
						
						if (tempStoringVmList.isEmpty()){
							System.out.println("fuck");
						}
						// The key is transfer time per unit of file size, and the value lists
						// {source id, destination id} pairs. TreeMap sorts keys in ascending
						// order, so firstKey is the fastest score.
						TreeMap<Double,List<int[]>> bwSorting = new TreeMap<Double,List<int[]>>();
						Vm finalVm = this.getVmList().get(0);
						boolean found = false;
					
						//if smt on my own Region:
						for(Vm tempVm : tempStoringVmList) {
							Vm targetToMin = VmList.getById(this.getVmList(),this.getVmIdInReg(tempVm));//actually the min not the requested one(or it may be but it's not guaranteed and can be != from target to max )
							double tempBwScore = this.estimateFileTransfer(tempVm, targetToMin,tempReplicas)/tempReplicas.getSize();
							if(!bwSorting.containsKey(tempBwScore)) {
								bwSorting.put(tempBwScore, new ArrayList<int[]>());
							}
							int[] srcDest = {targetToMin.getId(),tempVm.getId()};
							bwSorting.get(tempBwScore).add(srcDest);
						}


						if (!bwSorting.isEmpty()) {
							// If even the fastest candidate scores above 0.005 (for example a
							// transfer time of 8 for a file of size 1000 gives 0.008), an empty VM
							// in the DC is preferred.
							if (bwSorting.firstKey() > 0.005) {//really slow so add a new VM and create a new one ?
								if (nonStorageVm.isEmpty()) {
									System.out.println("FUCK THIS");
									// This loop does not stop early, so the last qualifying VM in
									// getVmList order wins; here the free space must be strictly
									// larger than the file.
									for (Vm otherVm : this.getVmList()) {
										if (!sourceStorage.contains(otherVm)) {
											//replacement for the 3 util functions	 needed to understand	
											if (!storageVm.contains(otherVm)) {
												if (otherVm.getStorage().getAvailableSpace() > tempReplicas.getSize()) {
													finalVm = otherVm;
													found = true;
												}
											}
										}
									}
								} else {
									// add a new vm to the list of vm
									finalVm = nonStorageVm.get(0);
									// Picks the first empty VM that is already active, or else the
									// first empty VM; found is then set to true in both cases.
									for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
										if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
											finalVm = nonStorageVm.get(indexVM);
											found = true;
										}
									}
									found = true;
								}
							}else {
								// Picks the first VM, in tempStoringVmList order, whose id is a
								// destination in the fastest bucket; only the firstKey bucket is
								// read on each pass.
								found = false;
								List<Vm> candidateVms = tempStoringVmList;
								int idVm = 0;
								finalVm = candidateVms.get(0);
								for(int idKey = 0; !found && idKey <= bwSorting.size();idKey++) {
									for(; !found && idVm <= candidateVms.size(); idVm++ ) {
										Vm tempVm = candidateVms.get(idVm);
										List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());//new for BW
										for (int [] srcDest : listSrcDest) {
											if(tempVm.getId()==srcDest[1]) {
												finalVm = tempVm;
												found = true;
											}
										}
										//requires some hard tuning (VM active as constraint )
									}
								}
							}
						} else {
							// No used-storage candidate had room, so the same fallbacks apply: any
							// VM that is neither a source nor in this DC's used list and has
							// enough space, or otherwise an empty VM of the DC.
							if (nonStorageVm.isEmpty()) {
								for (Vm otherVm : this.getVmList()) {
									if (!sourceStorage.contains(otherVm)) {
										//replacement for the 3 util functions	 needed to understand					
										if (!storageVm.contains(otherVm) && otherVm.getStorage().getAvailableSpace() >= tempReplicas.getSize()) {
											finalVm = otherVm;
											found = true;
										}
									}
								}
							} else {
								// add a new vm to the list of vm
								finalVm = nonStorageVm.get(0);
								for (int indexVM = 0; indexVM < nonStorageVm.size() && !found; indexVM++) {
									if (this.activeVmList.contains(nonStorageVm.get(indexVM))) {
										finalVm = nonStorageVm.get(indexVM);
										found = true;
									}
								}
								found = true;
							}
						}
						// The entry is keyed by finalVm's own DC, which after a fallback need not
						// be the DC being processed; the contains check stops the same VM being
						// queued twice for the same file.
						if(found) {


							if(!this.futureReplication.containsKey(this.getHierId(finalVm))) {
								this.futureReplication.put(this.getHierId(finalVm), new HashMap<String,ArrayList<Vm>>());
							}
							if(!this.futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile)) {
								this.futureReplication.get(this.getHierId(finalVm)).put(pbFile,new ArrayList<Vm>());
							}
							if(!this.futureReplication.get(this.getHierId(finalVm)).get(pbFile).contains(finalVm)) {
								this.futureReplication.get(this.getHierId(finalVm)).get(pbFile).add(finalVm);
							}
						}else {
							System.out.println("lol");
						}
					}
				}
			}else{
				System.out.println("Problematic List empty ?");
			}
			// Clearing here means each signal looks only at violations recorded since the previous
			// signal.
			this.fileThatViolateSlo.clear();
			this.vmThatViolateSlo.clear();
			this.fileAndVmThatViolateSlo.clear();
			this.nbViolationsInSample = 0;
		}
		//replicate the files for which we started the file transfer
		//TODO add a delay to simulate the replication time ;-)
		

		if (this.futureReplication.containsKey(this.getHierId(vm))) {
			
			HashMap<String, ArrayList<Vm>> goodDC = this.futureReplication.get(this.getHierId(vm));
			
			for (String neededFile:cl.getRequiredFiles()) {
					if (goodDC.containsKey(neededFile)) {
						// The source is the first VM in getVmList order that stores the file, and
						// each target gets a fresh makeReplica copy.
						Vm source = this.getVmThatStoreFile(neededFile);
						
						while(!goodDC.get(neededFile).isEmpty()) {
							HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
							File realFile = storS.getFile(neededFile).makeReplica();
							
							Vm targetVm = goodDC.get(neededFile).get(0);
							if(!this.activeVmList.contains(targetVm)) {
								this.activateVm(targetVm);
							}
						
							HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
							// Storage, the vmStoringFile index and newIndividual are all updated,
							// so later lookups and the placement matrix see the new replica.
							stor.addFile(realFile);
							this.vmStoringFile.get(realFile.getName()).add(targetVm);
							this.newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
							this.incrementReplicationEventCounter();
							// A replica on the requesting VM costs energy only; transfers to other
							// VMs also add their predicted time, so two transfers of 3 and 4 give
							// a result of 7.
							if (targetVm.getId() == vm.getId()) {
								this.energyConsumedReplicationOnRequestor(vm, realFile.getSize());
							} else {
								double tempTime = this.predictTransferTime(vm, targetVm, realFile);
								this.energyConsumedReplicationAnotherVM(vm,targetVm,realFile.getSize(),tempTime);
								result += tempTime;
							}
							goodDC.get(neededFile).remove(targetVm);
						}
						// The while loop empties the list, so the file entry and, if it was the
						// last one, the DC entry are removed.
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
	 * Example: a violating cloudlet on vm 5 that needs f1 and f2 raises nbViolationsInSample by 2,
	 * appends vm 5 twice, and adds 1 to vm 5's count under each file.
	 */
	private void addSloViolation(CloudletForFile cl, Vm vm) {
		
		//get all related files 
		for (String file : cl.getRequiredFiles()) {
			this.fileThatViolateSlo.add(file);
			this.nbViolationsInSample +=1;
			this.vmThatViolateSlo.add(vm);
			if (!this.fileAndVmThatViolateSlo.containsKey(file)) {
				this.fileAndVmThatViolateSlo.put(file, new HashMap<Integer,Integer>());
			}
			if (!this.fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())) {
				this.fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}
			this.fileAndVmThatViolateSlo.get(file).replace(vm.getId(), this.fileAndVmThatViolateSlo.get(file).get(vm.getId())+1);
				
		}
		
	}
	

	
	
	/**
	 * Adds this file's per-VM counts into totals by region (getRegion) and by hierarchical DC id,
	 * and returns them as [DC map, region map]. Each VM is counted once even though
	 * vmThatViolateSlo repeats it. For example, vm 3 (region 1, subregion 2, count 2) and vm 7
	 * (same DC, count 1) give {102:3} and {1:3}.
	 */
	private List<HashMap<Integer,Integer>> getCountSloFile(String pbFile){
		HashMap<Integer,Integer> violationsVm = this.fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer,Integer>> result = new ArrayList<HashMap<Integer,Integer>>();
		HashMap<Integer,Integer> violationsReg = new HashMap<Integer,Integer>();
		HashMap<Integer,Integer> violationsDC = new HashMap<Integer,Integer>();
		
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<Integer>();
		for (Vm currentVm: this.vmThatViolateSlo) {
			if (violationsVm.containsKey(currentVm.getId())) {
				
				if(!alreadyTakenIntoAccountVm.contains(currentVm.getId())) {
					alreadyTakenIntoAccountVm.add(currentVm.getId());
					int regId = currentVm.getRegion();
					int dcId = this.getHierId(currentVm);
					if (!violationsReg.containsKey(regId)) {
						violationsReg.put(regId,0);
					}
					if (!violationsDC.containsKey(dcId)) {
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
	 * Greedily takes the file with the most violations (the first one wins a tie) and adds its
	 * share of nbViolationsInSample until the running share reaches the target. For example,
	 * counts [5,3,2] out of 10 give 0.5 and then 0.8, so two files. The per-file counts add up to
	 * nbViolationsInSample, so the shares add up to 1 and the target is met before the lists run
	 * out.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,ArrayList<Integer> listNumberViolationFile,double targetPercentage){
		ArrayList<String> replicasFn = new ArrayList<String>();
		//find the File that make the most violation with the lowest number of replicas ( respect some identified value of interest)
		double solutionPercentage = 0.0;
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
			solutionPercentage += (((double) maxNbViolation) / this.nbViolationsInSample);
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);


		} while (solutionPercentage < targetPercentage);
		
		
		return replicasFn;
	}

	/**
	 * Uses the same greedy scheme over regions with the file's total as denominator, and mutates
	 * violationsReg. For example, {1:4, 2:1} with total 5 selects region 1 (0.8). A DC belongs to
	 * the region when its id divided by 100 equals the region id, which matches the encoding in
	 * getHierId for subregions 0..99.
	 */
	private HashMap<Integer,List<Integer>> getProblematicReg(HashMap<Integer,Integer>violationsReg,HashMap<Integer,Integer> violationsDC, int nbViolationsFile, double targetPercentage){
		//find where to replicate this file
		//find the regions
		double solutionPercentage = 0.0;
		int nbViolationsReg = 0;
		List<Integer> replicaReg = new ArrayList<Integer>();
		List<Integer> replicaDcInReg = new ArrayList<Integer>();
		HashMap<Integer,List<Integer>> nbViolationsDc = new HashMap<Integer,List<Integer>>();
		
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
			solutionPercentage += (((double) maxNbViolation) / nbViolationsFile);

			List<Integer> dcId = new ArrayList<Integer>(violationsDC.keySet());
			for (int currentId : dcId) {

				if (Math.floorDiv(currentId, 100) == maxRegID) {
					replicaDcInReg.add(currentId);
				}
			}
			
			
			nbViolationsReg += maxNbViolation;
			replicaReg.add(maxRegID);
			violationsReg.remove(maxRegID);
		}while (solutionPercentage < targetPercentage) ;

		// The key is the violation count of the selected regions, which getProblematicDC uses as
		// its denominator.
		nbViolationsDc.put(nbViolationsReg, replicaDcInReg);
		return nbViolationsDc;
	}
	
	/**
	 * Uses the same greedy scheme over the DCs of the chosen regions, removing picks from both
	 * inputs. For example, {101:3, 103:1} with total 4 selects 101 (0.75) and stops.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer,Integer> violationsDC,List<Integer> replicaDcInReg, int nbViolationsReg, double targetPercentage){
		double solutionPercentage = 0.0;
		ArrayList<Integer> replicasDc = new ArrayList<Integer>() ;
		//find a DC to replicate this file

		
		do {

			int maxNbViolation = -1;
			int maxDcID = replicaDcInReg.get(0);
			for (int currentId = 0; currentId < replicaDcInReg.size(); currentId++) {
				if (violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation) {
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage += (((double) maxNbViolation) / nbViolationsReg);

			replicasDc.add(maxDcID);
			violationsDC.remove(maxDcID);
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		}while (solutionPercentage < targetPercentage) ;

		return replicasDc;
	}
	

	
	
	
	
	

	
	/**
	 * mkdir creates only the last directory level, so the parent directory must already exist.
	 * Opening without append truncates any earlier CSV and writes only the header.
	 */
	private void initFile() {
		
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);

			if (!pathFileUpon.exists())
				pathFileUpon.mkdir();

			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists())
				pathFileUpon.mkdir();
			this.fileCC = new FileWriter(pathFileCC + this.getName() + ".csv");
			this.fileCC.append("Time" + "," + "ID" + "," + "File" + "," + "controlSlo" + "\n");
			this.fileCC.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Opens in append mode and closes on every call, so each processed cloudlet adds exactly one
	 * row after the header. The file list is written with its toString form.
	 */
	private void fillFile(CloudletForFile cl) {
		
		try {
			this.fileCC = new FileWriter(pathFileCC + this.getName() + ".csv", true);

			this.fileCC.append(
					CloudSim.clock() + "," + cl.getCloudletId() + "," +cl.getRequiredFiles()+","+controlValueSlo +  "\n");

			this.fileCC.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the first VM in getVmList order whose storage holds the file, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		Vm tempVm;
		for (int i = 0; i < this.getVmList().size(); i++) {
			tempVm = this.getVmList().get(i);
			if (tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}
	
	/**
	 * Changes only the chart; the target and sampleSize fields of this class keep their
	 * constructor values.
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
	 * Example: region 3, subregion 7 gives 307; ids stay distinct as long as subregions stay below
	 * 100.
	 */
	@Override
	public int getHierId(Vm currentVm) {
		return currentVm.getRegion() * 100 + currentVm.getSubRegion();				
	}
	
	public void setSloChartSampleSize(int sampleSize) {
		this.SloCC.setSampleSize(sampleSize);
	}
	
}
