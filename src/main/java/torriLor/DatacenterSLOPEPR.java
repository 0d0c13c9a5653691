/*
 * Simulates a datacenter that schedules cloudlets and also copies and prunes file replicas among
 * VMs, based on whether estimated finish times meet a response-time SLO. Both processing paths
 * call processingStrategy once per cloudlet. It copies the files the target VM lacks from VMs
 * listed in vmStoringFile. When the SLO is breached and revenue still exceeds cost, it places
 * those copies on the target or on a VM in the same sub-region or region. After enough
 * non-breaching cloudlets, it deletes the least recently accessed replica. The counters
 * slaNotBreachedCount and cloudletExecuted persist across calls and drive that deletion rule,
 * while the inherited vmStoringFile map is updated whenever a replica is added or removed.
 */
package torriLor;

import java.util.ArrayList;
import java.util.Iterator;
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
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.HarddriveStorageNew;

public class DatacenterSLOPEPR extends DatacenterSLO {

	/**
	 * Ratio applied to cloudletExecuted to get the deletion threshold; every constructor fixes it
	 * at 0.001.
	 */
	private double propNotBreached;
	/**
	 * Counts cloudlets that lacked a file and whose estimate met the SLO since the last reset. It
	 * is reset after a placement attempt or a successful deletion, and left unchanged when a
	 * breach is not acted on because revenue does not cover cost.
	 */
	private int slaNotBreachedCount;
	/**
	 * Incremented on every processingStrategy call, so it counts every cloudlet processed,
	 * including those whose VM already holds all required files.
	 */
	private int cloudletExecuted;

	/**
	 * Passes printing off and an empty result path to the superclass, binds every host to this
	 * datacenter, and starts both counters at zero.
	 */
	public DatacenterSLOPEPR(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;
		cloudletExecuted = 0;
		propNotBreached = 0.001;

	}

	/**
	 * Same setup as the first constructor, but the print flag is passed through and the result
	 * path is built from the datacenter name.
	 */
	public DatacenterSLOPEPR(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, boolean print) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC"+name+".csv");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;
		cloudletExecuted = 0;
		propNotBreached = 0.001;

	}

	/**
	 * Same setup, with the caller choosing the result path.
	 */
	public DatacenterSLOPEPR(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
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
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Zero or infinite estimates skip both the breach count and the event, but the cloudlet
		// still goes through the replica strategy below.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// if estimated finish time is greater than slo then set it violated
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}

			// Schedules a VM_DATACENTER_EVENT to this datacenter after estimatedFinishTime, so
			// processing resumes when the cloudlet should be done.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Any replica transfer time is added to the transfer time handed to the scheduler, so the
		// cloudlet starts that much later.
		newFileTransferTime+= processingStrategy(cl,vm,estimatedFinishTime);
		
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		// The scheduler's own estimate replaces the caller's estimate before it reaches
		// updateScheduling.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		List<double[]> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(), true);
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Submits first and uses the scheduler's returned estimate for the breach check and the
		// event.
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, getTotalTransferTime(fileTransferTime));

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// if estimated finish time is greater than slo then set it violated
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Here the replica transfer time is added only after submission, so it changes the value
		// passed to updateScheduling but not the cloudlet's start.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, getTotalTransferTime(fileTransferTime));
		updateScheduling(estimatedFinishTime);
	}

	/**
	 * Returns extra transfer time, which is nonzero only when replicas go to another VM. Its
	 * decision branches run only when the VM lacks at least one required file; otherwise it
	 * returns 0.0 after counting the cloudlet and adding map entries.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		double results = 0.0;
		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();
		int totReplicasSize = 0;
		cloudletExecuted++;

		for (String fileName : cl.getRequiredFiles()) {
			if (!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
			// created to use VmStoringFile map properly
			if(!vmStoringFile.containsKey(fileName)){
				// Every required file gets an entry, so the later get calls on vmStoringFile
				// return a list.
				vmStoringFile.put(fileName, new ArrayList<Vm>());
			}
		}

		if (replicasFn.size() > 0) {
			// takes a replica of each missing file from the first vm that
			// still stores it
			for(String fileName: replicasFn){
				// Only the first listed VM that still holds the file is used. A file no listed VM
				// holds yields no replica, so the replica set can be smaller than replicasFn.
				for(Vm vmSrc: vmStoringFile.get(fileName)){
					if(vmSrc.contains(fileName)){
						HarddriveStorageNew stor = (HarddriveStorageNew) vmSrc.getStorage();
						// making replica file,
						File tempReplica = stor.getFile(fileName).makeReplica();
						replicas.add(tempReplica);
						// Sizes accumulate into one total, because all replicas go to a single VM
						// whose free space must cover the total.
						totReplicasSize += tempReplica.getSize();
						break;
					}
				}
			}

			// Acting on a breach also needs revenue above total cost plus this cloudlet's
			// execution cost. If that fails, neither later branch runs, because both require the
			// estimate to be within the SLO.
			if (estimatedFinishTime > this.getResponseTimeSLO()
					&& this.getRevenue() > this.getCostTotal() + getCloudletExecutionCost(cl.getCloudletLength())) {

				// try with this vm
				boolean placed = false;
				double replicaTransferTime = 0.0;

				// The requesting VM is tried first; placing the replicas there adds no transfer
				// time.
				if (vm.getStorage().getAvailableSpace() >= totReplicasSize) {
					if (!this.activeVmList.contains(vm)) {
						this.activateVm(vm);
					}

					HarddriveStorageNew stor = (HarddriveStorageNew) vm.getStorage();
					stor.addFile(replicas);
					incrementReplicationEventCounter(replicas.size());

					placed = true;

					estimateECPlacementOnRequestor(replicas);

					// add this vm to vmstoringfile of this replicas
					for (File tmpFile : replicas) {
						vmStoringFile.get(tmpFile.getName()).add(vm);
					}
				}

				// try another vm
				if (!placed) {
					// Second tier: the first other VM in VM-list order that is in the same
					// sub-region and has enough free space.
					for (Vm vmCandidate : getVmList()) {
						// search in the same sub region first, and try to make
						// sure it does not place in its own storage
						if (vm.getSubRegion() == vmCandidate.getSubRegion()) {
							if (vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize) {
								if (vm.getId() != vmCandidate.getId()) {
									if (!this.activeVmList.contains(vmCandidate)) {
										this.activateVm(vmCandidate);
									}
									HarddriveStorageNew stor = (HarddriveStorageNew) vmCandidate.getStorage();
									stor.addFile(replicas);
									incrementReplicationEventCounter(replicas.size());
									incrementIntraDatacenterTransfer(totReplicasSize);
									placed = true;
									// For example, delay 0.5, total size 100 and bandwidth 50 give
									// 0.5 + 100/50 = 2.5, which is added to the result.
									replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId())
											+ totReplicasSize
													/ NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
									estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);

									// add this vm to vmstoringfile of this
									// replicas
									for (File tmpFile : replicas) {
										vmStoringFile.get(tmpFile.getName()).add(vmCandidate);
									}
									break;
								}
							}
						}
					}
				}

				// if still couldn't find an alternative (vm) within sub-region
				// try in another sub region but same region
				if (!placed) {
					// Third tier: a VM in the same region but a different sub-region, counted as
					// intra-region traffic.
					for (Vm vmCandidate : getVmList()) {
						if (vm.getRegion() == vmCandidate.getRegion() && vm.getSubRegion() != vmCandidate.getSubRegion()) {
							if (vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize) {
								if (vm.getId() != vmCandidate.getId()) {
									if (!this.activeVmList.contains(vmCandidate)) {
										this.activateVm(vmCandidate);
									}
									HarddriveStorageNew stor = (HarddriveStorageNew) vmCandidate.getStorage();
									stor.addFile(replicas);
									incrementReplicationEventCounter(replicas.size());
									incrementIntraRegionTransfer(totReplicasSize);
									placed = true;
									replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId())
											+ totReplicasSize
													/ NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
									estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
									
									// add this vm to vmstoringfile of this
									// replicas
									for (File tmpFile : replicas) {
										vmStoringFile.get(tmpFile.getName()).add(vmCandidate);
									}
									break;
								}
							}
						}
					}
				}

				// The counter is reset whether or not any VM took the replicas.
				slaNotBreachedCount = 0;
				results+=replicaTransferTime;
			} else if (estimatedFinishTime <= this.getResponseTimeSLO() && slaNotBreachedCount > 9
					&& (slaNotBreachedCount > (propNotBreached * cloudletExecuted))) {

				// Deletion branch: entered once the counter reaches at least 10 and also exceeds
				// propNotBreached times cloudletExecuted. With 20000 cloudlets executed it needs
				// more than 20, while below 10000 the fixed limit governs.
				int delFromVmIndex = -1;
				String delFileName = null;
				double oldestAccTime = Double.MAX_VALUE;

				// Scans every file on every VM for the smallest transaction time; because the
				// comparison is strict, the first file found wins a tie.
				for (int i = 0; i < getVmList().size(); i++) {

					List<String> fileNames = getVmList().get(i).getStorage()
							.getFileNameList();
					for (String fileName : fileNames) {
						HarddriveStorageNew stor = (HarddriveStorageNew) getVmList()
								.get(i).getStorage();
						File tempFile = stor.getFile(fileName, false);
						double accTime = tempFile.getTransactionTime();
						if (oldestAccTime > accTime) {
							oldestAccTime = accTime;
							delFromVmIndex = i;
							delFileName = fileName;
						}
					}
				}
				// counts the replicas of this file; it is only deleted when
				// more than 3 exist
				int countOfReplicas=0;
				for(Vm checkVm: getVmList()){
					if(checkVm.getStorage().getFileNameList()
								.contains(delFileName)){
						countOfReplicas++;
					}
				}
				
				// Deletes only from the VM found in the scan, and only when at least four VMs hold
				// that file. Otherwise the counter is not reset, so the scan repeats on the next
				// non-breaching cloudlet.
				if(countOfReplicas > 3){	
					Vm delFrom = getVmList().get(delFromVmIndex);
					delFrom.getStorage().deleteFile(delFileName);
					// Passes -1, so the counter used for additions also records the removal.
					incrementReplicationEventCounter(-1);
					Log.printLine("deleted file: " + delFileName + "from vm "
							+ delFrom.getId());
					slaNotBreachedCount = 0;
					
					// removes the vm from vmstoringfile of this file
					vmStoringFile.get(delFileName).remove(delFrom);
				}
				
			} else if (estimatedFinishTime <= this.getResponseTimeSLO()) {
				// Only non-breaching cloudlets that lacked a file and did not enter the deletion
				// branch add to the counter.
				slaNotBreachedCount++;
			}
		}
		return results;
	}

	/**
	 * Fixed label returned unchanged for every instance.
	 */
	public String getStrategyName() {
		return "PEPR";
	}
}
