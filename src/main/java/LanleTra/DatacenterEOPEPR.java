/*
 * Extends the base datacenter with a replication policy that runs once for each submitted
 * cloudlet. Both processing paths submit the cloudlet to its VM's scheduler, count an SLA breach
 * when a positive, finite estimate exceeds the response-time SLO, and pass the estimate to
 * processingStrategy. When the SLO is missed and revenue covers cost, that method copies the files
 * the VM lacks into the first storage with room, trying the requesting VM, then its subregion,
 * then its region. After enough SLO-met cloudlets it instead deletes the least recently accessed
 * file, but only if more than three copies exist. The three counter fields carry this state
 * between calls.
 */
package LanleTra;

import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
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

import setup.HarddriveStorageNew;

public class DatacenterEOPEPR extends DatacenterEO {

	/**
	 * Fraction of executed cloudlets that slaNotBreachedCount must exceed before a deletion is
	 * tried; every constructor fixes it at 0.001.
	 */
	private double propNotBreached;
	/**
	 * SLO-met cloudlets that lacked files, counted since the last placement attempt or deletion,
	 * both of which reset it to zero.
	 */
	private int slaNotBreachedCount;
	/**
	 * Number of processingStrategy calls, one per processed cloudlet, whether or not that cloudlet
	 * needed replicas.
	 */
	private int cloudletExecuted;

	/**
	 * Passes print as false and an empty result path to the parent; the counters start the same as
	 * in the other constructors.
	 */
	public DatacenterEOPEPR(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		// Links every host back to this datacenter.
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// A datacenter with no processing elements could run no cloudlet, so construction fails
		// here.
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		
		slaNotBreachedCount = 0;
		cloudletExecuted = 0;
		propNotBreached = 0.001;
	}
	
	public DatacenterEOPEPR(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print)
			throws Exception {
		// The result path is built from the datacenter name, so datacenters with different names
		// write separate CSV files.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC" + name + ".csv");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		
		slaNotBreachedCount = 0;
		cloudletExecuted = 0;
		propNotBreached = 0.001;
	}
	
	/**
	 * Lets the caller choose the result path directly.
	 */
	public DatacenterEOPEPR(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		
		slaNotBreachedCount = 0;
		cloudletExecuted = 0;
		propNotBreached = 0.001;
	}

	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Starts from the summed file transfer time; the replica transfer time from
		// processingStrategy is added before the cloudlet goes to the scheduler.
		double modfiedScheduling = getTotalTransferTime(fileTransferTime);

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Zero, negative or infinite estimates schedule no update event and count no breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO())
				incrementNumberOfSLABreach();
			// Wakes this datacenter once the estimated finish time has elapsed.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		// On this path the strategy runs before submission, so any replica transfer time delays
		// the cloudlet in the scheduler.
		modfiedScheduling += processingStrategy(cl, vm, estimatedFinishTime);

		printCloudletInfo(cl, estimatedFinishTime, modfiedScheduling);

		// The returned cost is discarded here.
		getCloudletExecutionCost(cl.getCloudletLength());
		// The scheduler's own estimate replaces the passed-in one for the scheduling below.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, modfiedScheduling);
		
		// Schedules tag 300 events at integer delays covering only the span beyond the last
		// planned value. For example, clock 10.4, last value 12 and finish 5.2 give ceil(15.6) =
		// 16 > 12, so delays 2 to 5 are scheduled and the last value becomes 16.
		if ( Math.ceil(CloudSim.clock()+estimatedFinishTime) > getLastPrintingClockValue()) {
			for(int i=Math.max(0, getLastPrintingClockValue() - (int)CloudSim.clock()); i<Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), (i), 300);
			}
			setLastPrintingClockValue( (int)Math.ceil(CloudSim.clock()+estimatedFinishTime) );
		}
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// The transfer time used for submission is fixed here, before processingStrategy places
		// any replicas.
		List<double[]> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(), true);

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Here the cloudlet is submitted first and the strategy runs afterwards; the replica
		// transfer time it returns is added to the finish time, as in the estimation path.
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, getTotalTransferTime(fileTransferTime));
		// Same guard as the estimation path: only positive, finite estimates count a breach and
		// schedule an update event.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO())
				incrementNumberOfSLABreach();
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		// The cloudlet is already submitted, so the added replica time only changes the printed
		// value and the tag 300 scheduling.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, getTotalTransferTime(fileTransferTime));

		if ( Math.ceil(CloudSim.clock()+estimatedFinishTime) > getLastPrintingClockValue()) {
			for(int i=Math.max(0, getLastPrintingClockValue() - (int)CloudSim.clock()); i<Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), (i), 300);
			}
			setLastPrintingClockValue( (int)Math.ceil(CloudSim.clock()+estimatedFinishTime) );
		}
	}

	/**
	 * Returns the transfer time to the VM that received the replicas. It returns 0.0 when replicas
	 * go to the requesting VM, when no placement is tried, or when no candidate has room.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double results =  0.0 ;
		ArrayList<File> replicas = new ArrayList<>(); // Replicated data to be placed in storage
		ArrayList<String> replicasFn = new ArrayList<>(); // Name of replicated data to be placed in storage
		int totReplicasSize = 0;
		// Counted before the missing-file check, so cloudlets whose files are all local still
		// raise the deletion threshold.
		cloudletExecuted++;

		// If no file is missing, the method returns 0.0 without touching slaNotBreachedCount.
		for (String fileName : cl.getRequiredFiles()) {
			if (!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
		}

		if (replicasFn.size() > 0) {
			for (String fileName : replicasFn) {
				// Copies from the first VM in list order that holds the file; a file held by no VM
				// is left out of replicas and of the total size.
				for (Vm vmSrc : getVmList()) {
					if (vmSrc.contains(fileName)) {
						HarddriveStorageNew stor = (HarddriveStorageNew) vmSrc.getStorage();
						File tempReplica = stor.getFile(fileName).makeReplica();
						replicas.add(tempReplica);
						totReplicasSize += tempReplica.getSize();
						break;
					}
				}
			}

			// If the SLO is missed but revenue does not exceed the cost, neither later branch
			// applies, since both need the estimate within the SLO, so nothing changes.
			if (estimatedFinishTime > getResponseTimeSLO()
					&& getRevenue() > (getCostTotal() + getCloudletExecutionCost(cl.getCloudletLength()))) {
				// placed lets each later tier run only when the earlier ones found no room;
				// placing on the requesting VM adds no transfer time.
				boolean placed = false;
				double replicaTransferTime = 0;

				// Deploy in vm
				if (vm.getStorage().getAvailableSpace() >= totReplicasSize) {
					// An inactive target is activated before it receives files, as in both tiers
					// below.
					if(!activeVmList.contains(vm)){
						activateVm(vm);
					}
					HarddriveStorageNew stor = (HarddriveStorageNew) vm.getStorage();
					stor.addFile(replicas);
					incrementReplicationEventCounter(replicas.size());
					placed = true;
					estimateECPlacementOnRequestor(replicas);
				}

				// Replicate to vm in same subregion
				if (!placed) {
					// Takes the first VM in list order that shares the subregion, is not the
					// requester and has room for the whole batch; all replicas go to that one VM.
					for (Vm vmCandidate : getVmList()) {
						if (vm.getSubRegion() == vmCandidate.getSubRegion()) {
							if (vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize
									&& vm.getId() != vmCandidate.getId()) {
								if(!activeVmList.contains(vmCandidate)){
									activateVm(vmCandidate);
								}
								HarddriveStorageNew stor = (HarddriveStorageNew) vmCandidate.getStorage();
								stor.addFile(replicas);
								incrementReplicationEventCounter(replicas.size());
								incrementIntraDatacenterTransfer(totReplicasSize);
								placed = true;
								// Delay plus size over bandwidth between the two VM ids; for
								// example, delay 0.5, size 200 and bandwidth 100 give 2.5.
								replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId())
										+ totReplicasSize / NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
								estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
								break;
							}
						}
					}
				}

				// Replicate to vm in same region
				if (!placed) {
					// This tier skips VMs in the requester's subregion, which the previous tier
					// already checked.
					for (Vm vmCandidate : getVmList()) {
						if (vm.getRegion() == vmCandidate.getRegion()
								&& vm.getSubRegion() != vmCandidate.getSubRegion()) {
							if (vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize
									&& vm.getId() != vmCandidate.getId()) {
								if(!activeVmList.contains(vmCandidate)){
									activateVm(vmCandidate);
								}
								HarddriveStorageNew stor = (HarddriveStorageNew) vmCandidate.getStorage();
								stor.addFile(replicas);
								incrementReplicationEventCounter(replicas.size());
								incrementIntraRegionTransfer(totReplicasSize);
								placed = true;
								replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId())
										+ totReplicasSize / NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
								estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
								break;
							}
						}
					}
				}
				// Reset after every placement attempt, even when no VM had room.
				slaNotBreachedCount = 0;
				results += replicaTransferTime;
			}
			else if (estimatedFinishTime <= getResponseTimeSLO() && slaNotBreachedCount >9 && slaNotBreachedCount > (propNotBreached * cloudletExecuted)) {
				// Remove oldest accessed file
				int delFromVmIndex = -1;
				// Reached when the SLO is met and the count exceeds both 9 and 0.001 times
				// cloudletExecuted. With 5000 executed the ratio bound is 5, so the fixed bound
				// governs until cloudletExecuted passes 10000.
				String delFileName = null;
				double oldestAccTime = Double.MAX_VALUE;
				// Finds the file with the smallest transaction time on any VM, and the first one
				// found wins a tie. If no VM holds files, delFileName stays null, the count below
				// stays 0 and nothing is deleted.
				for (int i = 0; i < getVmList().size(); i++) {
					List<String> fileNames = getVmList().get(i).getStorage().getFileNameList();
					for (String fileName : fileNames) {
						HarddriveStorageNew stor = (HarddriveStorageNew) getVmList().get(i).getStorage();
						File tempFile = stor.getFile(fileName,false);
						double accTime = tempFile.getTransactionTime();
						if (oldestAccTime > accTime){
							oldestAccTime = accTime;
							delFromVmIndex = i;
							delFileName = fileName;
						}
					}
				}
				// only delete when more than 3 replicas of the file exist,
				// so at least 3 replicas are kept
				int countOfReplicas = 0;
				for(Vm checkVm : getVmList()) {
					if(checkVm.getStorage().getFileNameList().contains(delFileName)) {
						countOfReplicas++;
					}
				}
				// Otherwise slaNotBreachedCount keeps its value and the scan repeats on the next
				// qualifying cloudlet.
				if(countOfReplicas>3) {
					Vm delFrom = getVmList().get(delFromVmIndex);
					delFrom.getStorage().deleteFile(delFileName);
					// Lowers the replication event counter by one for the removed copy.
					incrementReplicationEventCounter(-1);
					Log.printLine("deleted file: " + delFileName + "from vm " + delFrom.getId());
					slaNotBreachedCount = 0;
				}
			}
			else if (estimatedFinishTime <= getResponseTimeSLO()) {
				// Counts cloudlets with missing files that meet the SLO; a cloudlet
				// with all files already on its VM changes no counter.
				slaNotBreachedCount++;
			}
		}
		return results;
	}

	/**
	 * Label identifying this replication strategy.
	 */
	public String getStrategyName() {
		return "PEPR";
	}
}
