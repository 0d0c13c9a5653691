/*
 * Runs cloudlet submissions for a datacenter and, when a chart over SLO overruns signals, copies
 * missing input files to a VM near the requesting one. Each submit advances running work, hands
 * the cloudlet to its VM's scheduler by one of three paths chosen by scheduler type, counts SLO
 * breaches and schedules the next datacenter event. The shared step processingStrategy feeds a 1
 * or 0 sample to SloCC, and a positive return value starts replication, whose transfer time is
 * added to the finish estimate. controlValueSlo carries that value from processingStrategy to
 * fillFile, which appends one CSV row per cloudlet to the file that initFile created in the
 * constructor.
 */
package ValtaTro;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import bribeDor.UChart;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterPerfBwNbCC extends DatacenterSLOSpea2FFNoBN{
	private int[] activatedRule = {1, 2, 4, 5};
	/**
	 * Receives one sample per placed cloudlet: 1 when the finish estimate exceeds the
	 * response-time SLO and 0 otherwise. Its returned int decides whether replication runs.
	 */
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20); 
	/**
	 * Reset to 0 at the start of each processing path and set from the chart in
	 * processingStrategy; fillFile writes the value current at the end of the submit.
	 */
	protected int controlValueSlo;
	/**
	 * Default only; both constructors replace it with a CC folder derived from wayToResult before
	 * initFile runs.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/PerfBwNbCC/";
	/**
	 * Reopened for each write and closed right after, so no handle stays open between events.
	 */
	private FileWriter fileCC;

	public DatacenterPerfBwNbCC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = this.getName();
		// Drops the last three characters of the datacenter name to get the prefix searched for in
		// the result path.
		dcName = dcName.substring(0, dcName.length()-3);
		// Replaces the prefix/folder/name.csv tail with the prefix/folder part plus /CC/. For
		// example, name Paris_dc and res/Paris_A/run1/out.csv give res/Paris_A/run1/CC/. If
		// nothing matches, the path is used unchanged.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		this.setPrintOpti(false);
		// Must run after pathFileCC is set, since it creates that folder and the CSV inside it.
		initFile();
	}
	
	public DatacenterPerfBwNbCC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length()-3);	
		// Same path derivation as the other constructor.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		this.setPrintOpti(false);
		initFile();
	}
	
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// Brings running cloudlets up to the current clock before the new one joins a scheduler.
		super.updateCloudletProcessing();
		try {
			// gets the Cloudlet object
			CloudletForFile cl = (CloudletForFile) ev.getData();
			// checks whether this Cloudlet has finished or not
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() + " owned by " + name
						+ " is already completed/finished.");
				Log.printLine("Therefore, it is not being executed again");
				Log.printLine();

				// NOTE: If a Cloudlet has finished, then it won't be processed.
				// So, if ack is required, this method sends back a result.
				// If ack is not required, this method don't send back a result.
				// Hence, this might cause CloudSim to be hanged since waiting
				// for this Cloudlet back.
				if (ack) {
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					// unique tag = operation tag
					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}

				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}

			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());
			
			// get the VM
			int userId = cl.getUserId();
			int vmId = cl.getVmId();
			// If the VM is not allocated here, host is null and the next call throws; the generic
			// catch below logs it and no ack is sent.
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			Vm vm = host.getVm(vmId, userId);
			
			// time to process the Cloudlet
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl, vm);
			} else if(vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl, vm);
			} else {
				processingWithoutEstimation(cl, vm);
			}
			
			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				data[2] = CloudSimTags.TRUE;

				// unique tag = operation tag
				int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
				sendNow(cl.getUserId(), tag, data);
			}
		} catch (ClassCastException c) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "ClassCastException error.");
			c.printStackTrace();
		} catch (Exception e) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "Exception error.");
			e.printStackTrace();
		}

		// Runs after success and after caught exceptions alike, so completed cloudlets are still
		// collected.
		checkCloudletCompletion();
	}
	
	/**
	 * Predicts how long the required files take to reach the VM, asks the time-shared scheduler
	 * for a finish estimate with that delay, then continues in processingWithEstimation.
	 */
	private void processingWithEstimationTime(CloudletForFile cl, Vm vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();
		
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
	}
	
	private void processingWithEstimationSpace(CloudletForFile cl, Vm vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
	}
	
	/**
	 * Common tail for both estimating schedulers: estimateEC runs before the scheduler submit, and
	 * the finish time used from here on is the one cloudletSubmit returns.
	 */
	private void processingWithEstimation(CloudletForFile cl, Vm vm, double fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		// schedule the next datacenter event when the estimate is valid
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// The SLO test uses the scheduler's estimate alone; replication time added below does
			// not change the breach count.
			if (estimatedFinishTime > this.getResponseTimeSLO())
				incrementNumberOfSLABreach();
			// Wakes this datacenter after the estimated delay so that finished cloudlets are
			// picked up.
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		this.getCloudletExecutionCost(cl.getCloudletLength());
		// Replication time, 0 when the chart gives no signal, extends the estimate that is printed
		// and passed to updateScheduling.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		// Logs the cloudlet with the controlValueSlo set during processingStrategy.
		fillFile(cl);
	}
	
	/**
	 * Same steps as the estimating path but without a scheduler-specific estimate; here the cost
	 * call comes after processingStrategy.
	 */
	private void processingWithoutEstimation(CloudletForFile cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		
		// schedule the next datacenter event when the estimate is valid
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO())
				incrementNumberOfSLABreach();
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		// Calculate cost
		this.getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	
	/**
	 * Returns the summed transfer time of all replicas it places, or 0 when the chart value is not
	 * positive.
	 */
	private double processingStrategy(CloudletForFile cl, Vm vm, double estimatedFinishTime){
		double result = 0.0;
		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();
		// The chart's return for this sample replaces the value; only a positive result triggers
		// replication.
		controlValueSlo = 0;
		if (estimatedFinishTime > this.getResponseTimeSLO()){
			controlValueSlo += SloCC.addSample(1);
		}else{
			controlValueSlo += SloCC.addSample(0);
		}
		if (controlValueSlo >0){
			//replicate with scheduling
			for (String fileName : cl.getRequiredFiles()){
				if (!vm.contains(fileName)){
					replicasFn.add(fileName);
				}
			} 
			if (replicasFn.size() > 0){
				for (String fileName : replicasFn){
					// Copies each missing file from the first VM in list order that holds it; a
					// file that no VM holds gets no replica.
					for (Vm vmSrc : this.getVmList()){
						if (vmSrc.contains(fileName)){
							HarddriveStorageNew stor = (HarddriveStorageNew)vmSrc.getStorage();
							File tempReplica = stor.getFile(fileName, false).makeReplica();
							tempReplica.setTransactionTime(CloudSim.clock());
							replicas.add(tempReplica);
							break;
						}
					}
				}
			}
			
			List<Vm> allVmStorageCandidate = this.getVmList();
			List<Vm> storageVm = new ArrayList<Vm>();
			List<Vm> nonStorageVm = new ArrayList<Vm>();
			for (Vm checkVm : allVmStorageCandidate){
				// Splits the VMs of the requester's region into those with empty storage (capacity
				// equals free space) and those already storing data. VMs of other regions are left
				// out.
				if (checkVm.getStorage().getCapacity() == checkVm.getStorage().getAvailableSpace() && checkVm.getRegion() == vm.getRegion()){
					nonStorageVm.add(checkVm);				
				}else if(checkVm.getRegion() == vm.getRegion()){
					storageVm.add(checkVm);
				}
			}
			
			HashMap<String, List<Vm>> candidateVm = new HashMap<String, List<Vm>>();
			List<Vm> regionVM = new ArrayList<Vm>();
			List<Vm> datacenterVM = new ArrayList<Vm>();
			for (File tempFile : replicas){
				List<Vm> tempVmList = new ArrayList<Vm>();				
				// A storage VM is a candidate for a file only if it lacks the file and has at
				// least the file's size free.
				for (Vm tempVm : storageVm){
					//check if the vm already have the file in the storage of if the file cant fit the storage then ignore it.
					if (!tempVm.contains(tempFile) && tempVm.getStorage().getAvailableSpace()>= tempFile.getSize()){
						tempVmList.add(tempVm);
					}
				}
				if (tempVmList.isEmpty()){
					System.out.println("fuck");
				}
				// The file keeps an entry even with an empty list, which leaves bwSorting empty
				// below and sends it to the empty-VM fallback.
				candidateVm.put(tempFile.getName(), tempVmList);
			}
			
			//Arrange vm based on the bw
			TreeMap<Double, List<Integer>> bwSorting = new TreeMap<Double, List<Integer>>();
			double replicaTransferTime = 0;
			for (File tempFile : replicas){
				// Cleared for each file so that scores of earlier files do not mix in.
				bwSorting.clear();
				ArrayList<File> replicateFiles = new ArrayList<File>();
				replicateFiles.add(tempFile);
				Vm finalVm = null;
				boolean found = false;
				for (Vm tempVm : candidateVm.get(tempFile.getName())){
					double bandwidthScore = estimateFileTransfer(tempVm, vm, tempFile);
					// The score is the transfer estimate per size unit; for example, an estimate
					// of 12 for a file of size 2000 gives 0.006. VMs with equal scores share a
					// key, and the TreeMap keeps keys ascending, so firstKey is the lowest.
					bandwidthScore = bandwidthScore/tempFile.getSize();
					if (!bwSorting.containsKey(bandwidthScore)){
						bwSorting.put(bandwidthScore, new ArrayList<Integer>());
					}
					bwSorting.get(bandwidthScore).add(tempVm.getId());
				}
				if (!bwSorting.isEmpty()){
					//remonova
					if (bwSorting.firstKey() > (0.003+0.002)){
						if (!vm.contains(tempFile) && vm.getStorage().getAvailableSpace()>= tempFile.getSize()){
							finalVm = vm;
							found = true;
						}else{
							// datacenterVM and regionVM are declared outside the file loop, so
							// they keep entries from earlier files and index 0 stays the first VM
							// added.
							for (Vm otherVm : nonStorageVm){
								if (otherVm.getSubRegion() == vm.getSubRegion()){
									datacenterVM.add(otherVm);
								}else{
									regionVM.add(otherVm);
								}
							}
							// An empty VM in the same sub-region is preferred; otherwise the first
							// one from another sub-region is used, if there is one.
							if (!datacenterVM.isEmpty()){
								finalVm = datacenterVM.get(0);
								found = true;
							}else if (!regionVM.isEmpty()){
								finalVm = regionVM.get(0);
								found = true;
							}							
						}
					//end remonova
					}else{//firstfit
						found = false;
						List<Vm> candidateVms = candidateVm.get(tempFile.getName());
						int idVm=0;
						finalVm = candidateVms.get(0);
						// With a best score of 0.005 or less, this picks the first candidate in
						// list order whose id is in the lowest-score group. idVm is not reset, so
						// the candidates are scanned once and the outer loop only ends the search.
						// Such a VM always exists, because the group is built from these same
						// candidates.
						for (int idKey=0; !found && idKey <= bwSorting.size(); idKey++){
							for (; !found && idVm<candidateVms.size(); idVm++){
	                        	Vm tempVm = candidateVms.get(idVm);
	                        	if (bwSorting.get(bwSorting.firstKey()).contains(tempVm.getId())){
		                        	finalVm = tempVm;
		                        	found = true;
	                        	}
	                        }               
	                    }                      
					}
				}else{
					// No storage VM can take the file, so the first empty VM of the region is
					// used, if there is one.
					found = false;
					List<Vm> newCandidate = nonStorageVm;
					finalVm=null;
					if (!newCandidate.isEmpty()){
						finalVm = newCandidate.get(0);
						found = true;
					}					
				}
				if (found){
					//replicate the temp file to the selected vm
					finalVm.getStorage().addFile(replicateFiles);
					for (File f: replicateFiles) {
						finalVm.getStorage().getFile(f.getName()).setTransactionTime(CloudSim.clock());
						vmStoringFile.get(f.getName()).add(finalVm);
					}
					this.incrementReplicationEventCounter(replicateFiles.size());
					this.incrementIntraDatacenterTransfer(tempFile.getSize());				
					// Transfer time is the delay plus size over bandwidth between the requester
					// and the chosen VM, looked up by VM id; for example, delay 0.1, size 500 and
					// bandwidth 100 give 5.1.
					replicaTransferTime = NetworkTopology.getDelay(vm.getId(), finalVm.getId())
							+ (tempFile.getSize() / NetworkTopology.getBandwidth(vm.getId(), finalVm.getId()));
					estimateECPlacementOnAnotherRequestor(replicateFiles, replicaTransferTime);
					result += replicaTransferTime;
				}else{
					// Without a target VM the file is not replicated and adds no time.
					System.out.println("lol");
				}
			}
			return(result);
		}else{
			return(result);
		}
	}
	
	/**
	 * Creates only the last folder of pathFileCC, so its parent must already exist, then writes
	 * the CSV header, replacing any earlier file of the same name.
	 */
	private void initFile(){
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			fileCC = new FileWriter(pathFileCC + this.getName()+ ".csv");
			fileCC.append("Time,ID,File,controlSlo"+"\n");
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens in append mode, so rows follow the header in call order; the file column is the list's
	 * text form, such as [f1, f2].
	 */
	private void fillFile(CloudletForFile cl){
		try {
			fileCC = new FileWriter(pathFileCC + this.getName()
					+ ".csv", true);
					fileCC.append(CloudSim.clock() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles()+","+controlValueSlo+"\n");
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}
