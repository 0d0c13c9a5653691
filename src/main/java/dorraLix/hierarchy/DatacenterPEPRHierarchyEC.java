/*
 * A datacenter entity that, on each cloudlet submission, estimates the cloudlet's finish time,
 * counts SLA breaches against a response-time objective and applies a replication strategy to the
 * files the cloudlet needs. processCloudletSubmit picks a path from the type of the VM's
 * scheduler. Each path estimates energy with estimateEC, runs processingStrategy and submits the
 * cloudlet with a file transfer time that can include replica transfer time. processingStrategy
 * copies files the VM lacks from the central database VM to a region-level or rack-level database
 * VM when the estimate misses the objective and revenue covers cost, and after a run of
 * submissions within the objective it deletes the replica with the oldest last update time.
 * slaNotBreachedCount is the state these calls share.
 */
package dorraLix.hierarchy;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.core.SimEvent;

public class DatacenterPEPRHierarchyEC extends DatacenterHierarchyEC {
	
	
	/**
	 * Counts qualifying submissions that met the objective since the last replication round or
	 * deletion.
	 */
	private int slaNotBreachedCount;
	/**
	 * Variant without printing: the superclass gets print false and an empty result path.
	 */
	public DatacenterPEPRHierarchyEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbDcPerRegion, int nbVmPerDc)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "", nbDcPerRegion, nbVmPerDc);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);


		// Each host gets a reference back to this datacenter.
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// A datacenter with zero PEs is rejected by throwing, because no cloudlet could run on it.
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(
					super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;

		

	}

	/**
	 * Printing variant whose result path is built from the entity name, so a name "DC1" gives
	 * ./data/DataPEPRECDC1.csv.
	 */
	public DatacenterPEPRHierarchyEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbDcPerRegion, int nbVmPerDc,
			boolean print) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC" + name + ".csv", nbDcPerRegion, nbVmPerDc);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);


		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(
					super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;

		

	}
	
	/**
	 * Variant where the caller gives both the print flag and the result path.
	 */
	public DatacenterPEPRHierarchyEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbDcPerRegion, int nbVmPerDc,
			boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult, nbDcPerRegion, nbVmPerDc);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);


		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(
					super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;

		

	}
	
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// Running cloudlets are brought up to the current clock before the new one is added.
		updateCloudletProcessing();
		
		try {
			Cloudlet cl = (Cloudlet) ev.getData();

			// An already finished cloudlet is acknowledged with FALSE, when asked, and is sent
			// straight back to its owner.
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() + " owned by " + name
						+ " is already completed/finished.");
				Log.printLine("Therefore, it is not being executed again");
				Log.printLine();

				if (ack) {
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}

				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}
			
			// Records this datacenter and its cost rates on the cloudlet.
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(), getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();



			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			Vm vm = host.getVm(vmId, userId);
			// The scheduler's class picks the path: time-shared or space-shared estimating
			// schedulers get a finish estimate before submission, and any other scheduler is
			// submitted first.
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				
				processingWithEstimationTime(cl, vm);


			} else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl, vm);
				
			} else {
				processingWithoutEstimation(cl, vm);

			}

			// The TRUE acknowledgement is sent only if the chosen path returned normally, because
			// an exception jumps to the catch blocks.
			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				data[2] = CloudSimTags.TRUE;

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

		// Completion is checked even when submission threw.
		checkCloudletCompletion();

	}

	/**
	 * Predicts the transfer time of the required files, then asks the time-shared scheduler for a
	 * finish estimate that includes it.
	 */
	private void processingWithEstimationTime(Cloudlet cl, Vm vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
		
	}

	/**
	 * Same as the time-shared path but uses the space-shared scheduler's estimate.
	 */
	private void processingWithEstimationSpace(Cloudlet cl, Vm vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);

	}
	
	/**
	 * Makes the SLO check and the replication decision on the estimate, before the cloudlet
	 * reaches the scheduler.
	 */
	private void processingWithEstimation(Cloudlet cl, Vm vm, double fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = fileTransferTime;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		// Zero, negative and infinite estimates neither count as breaches nor schedule an event.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {

			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}

			// A self-event after the estimated delay brings processing up to date when the
			// cloudlet should finish.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Replica transfer time delays the start: with 2.0 s of file transfer and 3.5 s of replica
		// transfer, 5.5 s is passed to the scheduler.
		newFileTransferTime = processingStrategy(cl, vm, estimatedFinishTime) + newFileTransferTime;
		getCloudletExecutionCost(cl.getCloudletLength());

		
		// Printed with the pre-submission estimate and the original transfer time.
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		// From here the scheduler's own finish time replaces the estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		// Schedules tag 300 self-events at whole-second delays not yet covered; with clock 10,
		// last printing value 12 and finish 5.3, delays 2 to 5 are scheduled and the value becomes
		// 16.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) (CloudSim.clock())); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}

	}
	
	/**
	 * Without an estimate, the scheduler's return value serves as the finish time for the SLO
	 * check.
	 */
	private void processingWithoutEstimation(Cloudlet cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {

			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);

		}
		// Runs after submission here, so any replica transfer time it returns is added to the
		// finish time, as in the estimation path.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());

		// The printed finish time here already includes replica transfer time.
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) (CloudSim.clock())); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}



	/**
	 * Returns the total replica transfer time added for this cloudlet, or 0.0 when nothing is
	 * replicated.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {

		double results = 0.0;

		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();


		// The central database VM is found through the allocation policy by its id and the
		// cloudlet's user.
		VmForHierarchyEC dbCentralVm = (VmForHierarchyEC) getVmAllocationPolicy()
				.getHost(getDbCentralId(), cl.getUserId()).getVm(getDbCentralId(), cl.getUserId());
		// Only files absent from the cloudlet's VM are candidates.
		for (String fileName : cl.getRequiredFiles()) {
			if (!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
		}

		// When the VM already holds every file, nothing changes, including slaNotBreachedCount.
		if (replicasFn.size() > 0) {

			for (String fileName : replicasFn) {
				File tempReplica = dbCentralVm.getStorage().getFile(fileName).makeReplica();
				replicas.add(tempReplica);
			}


			// Replication needs both a missed objective and revenue above total cost plus this
			// cloudlet's cost; a miss without that margin does nothing.
			if (estimatedFinishTime > getResponseTimeSLO() && getRevenue() > getCostTotal()+getCloudletExecutionCost(cl.getCloudletLength())) {
				double replicaTransferTime = 0.0;
				// Defaults to the first ids in each list, used when no VM in the same region is
				// found.
				Vm dbDatacenterVm = getVmAllocationPolicy().getHost(getDbDataCenterId().get(0), cl.getUserId())
						.getVm(getDbDataCenterId().get(0), cl.getUserId());

				Vm dbRackVm = getVmAllocationPolicy().getHost(getDbRackId().get(0), cl.getUserId())
						.getVm(getDbRackId().get(0), cl.getUserId());

				// When several datacenter-level VMs share the region, the last one in the list
				// wins.
				for (int dbDatacenterId : getDbDataCenterId()) {
					if (getVmAllocationPolicy().getHost(dbDatacenterId, cl.getUserId())
							.getVm(dbDatacenterId, cl.getUserId()).getRegion() == vm.getRegion()) {
						dbDatacenterVm = getVmAllocationPolicy().getHost(dbDatacenterId, cl.getUserId())
								.getVm(dbDatacenterId, cl.getUserId());
					}
				}

				// A rack-level VM must match both region and subregion; again the last match wins.
				for (int dbRackId : getDbRackId()) {

					if ((getVmAllocationPolicy().getHost(dbRackId, cl.getUserId()).getVm(dbRackId, cl.getUserId())
							.getRegion() == vm.getRegion())
							&& (getVmAllocationPolicy().getHost(dbRackId, cl.getUserId())
									.getVm(dbRackId, cl.getUserId()).getSubRegion() == vm.getSubRegion())) {
						dbRackVm = getVmAllocationPolicy().getHost(dbRackId, cl.getUserId()).getVm(dbRackId,
								cl.getUserId());
					}
				}

				// Each replica goes to the datacenter-level VM if it lacks the file and has room,
				// else to the rack-level VM on the same terms, else it is skipped with no time
				// added.
				for (File replicaF : replicas) {
					int replicaSize = replicaF.getSize();
					if ((!dbDatacenterVm.contains(replicaF))
							&& (dbDatacenterVm.getStorage().getAvailableSpace() >= replicaF.getSize())) {
						dbDatacenterVm.getStorage().addFile(replicaF);
						incrementReplicationEventCounter();

						// Time is link delay plus size over bandwidth, so delay 0.1, size 500 and
						// bandwidth 100 add 5.1.
						replicaTransferTime += (NetworkTopology.getDelay(vm.getId(), dbDatacenterVm.getId())
								+ (replicaSize / NetworkTopology.getBandwidth(vm.getId(), dbDatacenterVm.getId())));


						
						// Receives the running total of transfer time for this cloudlet, not only
						// this file's share.
						energyConsumedReplicationAnotherVM(replicaSize, replicaTransferTime);
						// Datacenter-level placements are counted as inter-region transfers,
						// rack-level placements as intra-region.
						incrementInterRegionTransfer(replicaSize);

					}
					else if ((!dbRackVm.contains(replicaF))
							&& (dbRackVm.getStorage().getAvailableSpace() >= replicaF.getSize())) {
						dbRackVm.getStorage().addFile(replicaF);
						incrementReplicationEventCounter();

						replicaTransferTime += (NetworkTopology.getDelay(vm.getId(), dbRackVm.getId())
								+ (replicaSize / NetworkTopology.getBandwidth(vm.getId(), dbRackVm.getId())));

						energyConsumedReplicationAnotherVM(replicaSize, replicaTransferTime);
						incrementIntraRegionTransfer(replicaSize);

					}
				}
				// Reset after every replication round, even one where no replica found room.
				slaNotBreachedCount = 0;
				results += replicaTransferTime;
			}

			else if (estimatedFinishTime <= getResponseTimeSLO()) {
				// after enough submissions that meet the SLO, drop the least recently updated replica
				if (slaNotBreachedCount > 9) {
					Vm delFromVm = null;
					String delFileName = null;
					// Starts at the largest double so the first copy found becomes the candidate.
					double oldestAccTime = Double.MAX_VALUE;
					boolean fileInDatacenter = false;
					// Only names held by the central VM are searched.
					List<String> fileNames = dbCentralVm.getStorage().getFileNameList();
					for (int dbDatacenterId : getDbDataCenterId()) {
						VmForHierarchyEC dbDatacenterVm = (VmForHierarchyEC) getVmAllocationPolicy()
								.getHost(dbDatacenterId, cl.getUserId()).getVm(dbDatacenterId, cl.getUserId());

						for (String fileName : fileNames) {
							// A copy on a rack VM in the datacenter VM's region takes priority;
							// the datacenter VM's own copy is considered only when no such rack
							// holds the file.
							boolean fileInRack = false;
							for (int dbRackId : getDbRackId()) {
								VmForHierarchyEC tempDbRack = (VmForHierarchyEC) getVmAllocationPolicy()
										.getHost(dbRackId, cl.getUserId()).getVm(dbRackId, cl.getUserId());
								if (tempDbRack.getRegion() == dbDatacenterVm.getRegion()
										&& tempDbRack.getStorage().contains(fileName)) {
									fileInRack = true;
									fileInDatacenter = true;
									File file = tempDbRack.getStorage().getFile(fileName);
									if (oldestAccTime > file.getLastUpdateTime()) {
										oldestAccTime = file.getLastUpdateTime();
										delFromVm = tempDbRack;
										delFileName = fileName;
									}
								}
							}
							if (!fileInRack && dbDatacenterVm.contains(fileName)) {
								File file = dbDatacenterVm.getStorage().getFile(fileName);
								fileInDatacenter = true;
								if (oldestAccTime > file.getLastUpdateTime()) {
									oldestAccTime = file.getLastUpdateTime();
									delFromVm = dbDatacenterVm;
									delFileName = fileName;
								}
							}

						}

					}
					// Deletes only if some copy was found; otherwise the counter stays above nine
					// and later calls search again.
					if (fileInDatacenter) {

						delFromVm.getStorage().deleteFile(delFileName);
						// Lowers the replication counter by one for the removed replica.
						incrementReplicationEventCounter(-1);
						Log.printLine("deleted file: " + delFileName + "from vm " + delFromVm.getId());
						slaNotBreachedCount = 0;
					}
				} else {
					// Starting from zero, ten increments bring the count to 10, so the eleventh
					// qualifying submission triggers a deletion.
					slaNotBreachedCount++;
				}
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
