package dorraLix.Network;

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

/**
 * PEPR approach for Edge Cloud.
 */
public class DatacenterPEPRNetEC extends DatacenterNetEC {
	/**
	 * Fraction of executed cloudlets that the non-breach streak must exceed before an eviction is
	 * attempted.
	 */
	private double propNotBreached;
	/**
	 * Consecutive submissions that needed files but did not trigger replication; reset after
	 * replication or a deletion.
	 */
	private int slaNotBreachedCount;
	/**
	 * Counts every submission handled, including finished or failing ones, since it is incremented
	 * after the try block.
	 */
	private int cloudletExecuted;

	/**
	 * Constructor for the Edge Cloud datacenter
	 * 
	 * @param name
	 *            name of the datacenter.
	 * @param characteristics
	 *            datacenter characteristics.
	 * @param vmAllocationPolicy
	 *            virtual machine provisioning policy.
	 * @param schedulingInterval
	 *            event scheduling interval.
	 * @param nbVmPerHost
	 *            number of VMs per host.
	 * @throws Exception
	 *             any error.
	 */
	public DatacenterPEPRNetEC(
			String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost
			) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, false, "");

		// The superclass received the same values; these setters apply them again at this level.
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, "
					+ "can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;
		cloudletExecuted=0;
		propNotBreached=0.001;
	}

	/**
	 * Constructor for the Edge Cloud datacenter
	 * 
	 * @param name
	 *            the name of the datacenter
	 * @param characteristics
	 *            the characteristics of the datacenter
	 * @param vmAllocationPolicy
	 *            the virtual machine provisioning policy
	 * @param schedulingInterval
	 *            the scheduling interval of the VMs
	 * @param print
	 *            for printing on the log the information
	 * @param nbVmPerHost
	 *            the number of VMs for each host
	 * @throws Exception
	 *             indicate an error
	 */
	public DatacenterPEPRNetEC(
			String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, boolean print, int nbVmPerHost
	) throws Exception {

		super(name, characteristics, vmAllocationPolicy, schedulingInterval, 			
				nbVmPerHost, print, "./data/DataPEPREC" + name + ".csv");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, "
					+ "can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;
		cloudletExecuted=0;
		propNotBreached=0.001;
	}

	/**
	 * Constructor for the Edge Cloud datacenter
	 * 
	 * @param name
	 *            the name of the datacenter
	 * @param characteristics
	 *            the characteristics of the datacenter
	 * @param vmAllocationPolicy
	 *            the virtual machine provisioning policy
	 * @param schedulingInterval
	 *            the scheduling interval of the VMs
	 * @param print
	 *            for printing on the log the information
	 * @param wayToResult
	 *            the way to store produced data
	 * @param nbVmPerHost
	 *            the number of VMs for each host
	 * @throws Exception
	 *             indicate an error
	 */
	public DatacenterPEPRNetEC(
			String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, boolean print, String wayToResult, int nbVmPerHost
	) throws Exception {

		super(name, characteristics, vmAllocationPolicy, schedulingInterval, 			
				nbVmPerHost, print, wayToResult);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, "
					+ "can't process any Cloudlets.");
		}

		slaNotBreachedCount = 0;
		cloudletExecuted=0;
		propNotBreached=0.001;
	}
	
	/**
	 * Processes a Cloudlet submission, differentiating between processing
	 * with or without estimation.
	 *
	 * @param ev
	 *            a SimEvent object
	 * @param ack
	 *            an acknowledgment
	 * @pre $none
	 * @post $none
	 */
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// Progress of running cloudlets is brought up to the current clock before the new one is
		// added so estimates start from fresh state.
		updateCloudletProcessing();

		try {
			// gets the Cloudlet object
			Cloudlet cl = (Cloudlet) ev.getData();

			// checks whether this Cloudlet has finished or not
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #"
						+ cl.getCloudletId() + " owned by " + name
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

					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}

				// A finished cloudlet is still returned to its owner so the broker does not wait
				// forever for it.
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);
				return;
			}

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics()
					.getCostPerSecond(), getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			Vm vm = host.getVm(vmId, userId);
			
			// checks if the scheduling policy is with or without estimation.
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl, vm);

			} else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl, vm);

			} else {
				processingWithoutEstimation(cl, vm);

			}

			// send the response back
			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				data[2] = CloudSimTags.TRUE;

				int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
				sendNow(cl.getUserId(), tag, data);
			}
		} catch (ClassCastException c) {
			Log.printLine(getName() + ".processCloudletSubmit(): "
					+ "ClassCastException error.");
			c.printStackTrace();
		} catch (Exception e) {
			Log.printLine(getName() + ".processCloudletSubmit(): "
					+ "Exception error.");
			e.printStackTrace();
		}
		
		// Counted even when submission threw, so the eviction threshold grows with every submit
		// event.
		cloudletExecuted++;
		checkCloudletCompletion();
	}

	/**
	 * Processes a Cloudlet to be executed and estimates its finish time since there is a scheduling
	 * strategy that requires an estimation.
	 *
	 * @param cl
	 *            a Cloudlet
	 * @param vm
	 *            a Vm
	 */
	private void processingWithEstimationTime(Cloudlet cl, Vm vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm
				.getCloudletScheduler();

		double fileTransferTime = predictFileTransferTime(vm,
				cl.getRequiredFiles());
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl,
				fileTransferTime);
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
	}

	/**
	 * Processes a Cloudlet to be executed and estimates its finish time since there is a scheduling
	 * strategy that requires an estimation.
	 *
	 * @param cl
	 *            a Cloudlet
	 * @param vm
	 *            a Vm
	 */
	private void processingWithEstimationSpace(Cloudlet cl, Vm vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm
				.getCloudletScheduler();

		double fileTransferTime = predictFileTransferTime(vm,
				cl.getRequiredFiles());
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl,
				fileTransferTime);
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
	}

	/**
	 * Processes a Cloudlet to be executed and estimates its finish time since there is a scheduling
	 * strategy that requires an estimation.
	 *
	 * @param cl
	 *            a Cloudlet
	 * @param vm
	 *            a Vm
	 * @param fileTransferTime
	 *            the file transfer time
	 * @param estimatedFinishTime
	 *            a double value
	 */
	private void processingWithEstimation(Cloudlet cl, Vm vm, double fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		double newFileTransferTime = fileTransferTime;

		//estimates the Execution Cost of a Vm
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		
		// Zero, negative or infinite estimates neither count as an SLA breach nor schedule a
		// wake-up event.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) 
		{
			if (estimatedFinishTime > getResponseTimeSLO())
			{
				incrementNumberOfSLABreach();
			}
			
			// Wakes this datacenter at the estimated finish so the cloudlet's completion is
			// processed.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		//processing
		newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime);
		
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		
		getCloudletExecutionCost(cl.getCloudletLength());
		
		// update new estimated finish time
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		
		// Schedules tag 300 events at each whole time unit not yet covered, then moves the mark to
		// the new ceiling, so no time unit is scheduled twice.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) 
		{
			// Loop bounds are delays relative to now, starting at the last covered time unit (or
			// now, if later) and ending at the ceiling of the estimate.
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) 
			{
				schedule(getId(), i, 300);
			}
			
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}
	
	/**
	 * Processes a Cloudlet to be executed and estimates its finish time since there is a scheduling
	 * strategy that doesn't require an estimation.
	 *
	 * @param cl
	 *            a Cloudlet
	 * @param vm
	 *            a Vm
	 */	
	private void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();

		double fileTransferTime = predictFileTransferTime(vm,
				cl.getRequiredFiles());

		//estimates the Execution Cost of a Vm
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,
				fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) 
		{
			if (estimatedFinishTime > getResponseTimeSLO())
			{
				incrementNumberOfSLABreach();
			}
			
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		//processing
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		
		
		getCloudletExecutionCost(cl.getCloudletLength());
		
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime)
	{
		double results=0.0;

		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();

		// Sizes are summed as int, so the total is compared against free space in whole units;
		// each file's getSize() adds once per replica found.
		int totReplicasSize = 0;
		
		// collect the files required by the cloudlet that the VM lacks
		for (String fileName : cl.getRequiredFiles()) 
		{
			if (!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
		}

		// if the VM does not contain files required for the cloudlet
		if (replicasFn.size() > 0)  
		{
			// For each missing file only the first VM that holds it supplies the replica; the
			// labelled continue skips the remaining VMs. A file held by no VM is silently left out
			// of replicas and of totReplicasSize.
			nextFile:for (String fileName : replicasFn) 
				{
					for (Vm vmSrc : getVmList()) 
					{
						if (vmSrc.contains(fileName)) 
						{							
							File tempReplica = vmSrc.getStorage().getFile(
									fileName).makeReplica();
							tempReplica.setTransactionTime(CloudSim.clock()); //for LRU replacement
							replicas.add(tempReplica);
							
							totReplicasSize += tempReplica.getSize();
							continue nextFile;
						}
					}
				}
			
			//if the SLO is exceeded and there is profit, replicate
			if (estimatedFinishTime > getResponseTimeSLO() && getRevenue() > getCostTotal() + getCloudletExecutionCost(cl.getCloudletLength()))
			{
				boolean placed = false;
				double replicaTransferTime = 0.0;
				
				// Placement is tried in order: the requesting VM itself (no transfer time), then
				// another VM in the same sub-region, then a VM in the same region but another
				// sub-region. All replicas go to one VM, never split.
				if (vm.getStorage().getAvailableSpace() >= totReplicasSize)
				{
					vm.getStorage().addFile(replicas);
					
					//statistical info
					incrementReplicationEventCounter(replicas.size());
					
					placed = true;
					
					//update cost
					estimateECPlacementOnRequestor(replicas);
				}
				
				// A VM in the same sub-region is preferred over one only in the same region; the
				// first fitting candidate in getVmList() order wins.
				if (!placed) {
					sameSubRegion:for (Vm vmCandidate : getVmList()) 
					{
						if (vm.getSubRegion() == vmCandidate.getSubRegion()
								&& vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize 
								&& vm.getId() != vmCandidate.getId()) 
						{
							vmCandidate.getStorage().addFile(replicas);
							
							//statistical info
							incrementReplicationEventCounter(replicas.size());
							incrementIntraDatacenterTransfer(totReplicasSize);
							
							placed = true;
							// Transfer time is delay plus size over bandwidth between the two VM
							// ids, e.g. delay 0.1 with 500 size units over bandwidth 100 gives 0.1
							// + 5.0 = 5.1.
							replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId())
									+ (double) totReplicasSize
									/ NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
			
							//update cost
							estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
							
							break sameSubRegion;
						}
					}
				}
				
				if (!placed) {
					sameRegion:for (Vm vmCandidate : getVmList()) 
					{
						if (vm.getRegion() == vmCandidate.getRegion()
								&& vm.getSubRegion() != vmCandidate.getSubRegion() 
								&& vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize 
								&& vm.getId() != vmCandidate.getId()) 
						{
							vmCandidate.getStorage().addFile(replicas);
							
							//statistical info
							incrementReplicationEventCounter(replicas.size());
							incrementIntraRegionTransfer(totReplicasSize);
							
							placed = true;
							replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId())
									+ (double) totReplicasSize / NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
							
							//update cost
							estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
							
							break sameRegion;
						}
					}
				}
				
				// Any replication decision resets the non-breach streak, even when no VM had room
				// and nothing was placed.
				slaNotBreachedCount=0;
				
				// The returned time is added by processingWithEstimation to the file transfer time
				// passed to cloudletSubmit; placement on the requesting VM itself adds zero.
				results += replicaTransferTime;
				
				return results;
			}
			else if (estimatedFinishTime <= getResponseTimeSLO())
			{
				// Eviction needs at least ten consecutive submissions with missing files that meet
				// the SLO, and the streak must also exceed propNotBreached times the executed count;
				// with 0.001 and 20000 cloudlets the second bound is 20.
				if (slaNotBreachedCount > 9 && slaNotBreachedCount > propNotBreached*cloudletExecuted)
				{
					// find the least recently accessed file across all VMs
					int delFromVmIndex = -1;
					String delFileName = null;
					double oldestAccTime = Double.MAX_VALUE;
					double accTime;
					for (int i = 0; i < getVmList().size(); i++) {
						List<String> fileNames = getVmList().get(i).getStorage().getFileNameList();
						for (String fileName : fileNames) {		
							File tempFile = getVmList().get(i).getStorage().getFile(fileName);
							accTime = tempFile.getTransactionTime();
							if (oldestAccTime>accTime) {
								oldestAccTime = accTime;
								delFromVmIndex = i;
								delFileName = fileName;
							}
						}
					}
					
					//only delete the chosen file if more than three replicas exist
					int countOfReplicas = 0; 
					for (Vm vmCheck : getVmList()) {
						if (vmCheck.getStorage().getFileNameList().contains(delFileName)) countOfReplicas++;
					}
					
					// If no VM holds any file, delFileName stays null and the count is zero, so
					// this guard also keeps delFromVmIndex -1 from being used.
					if (countOfReplicas > 3)
					{
						Vm delFrom = getVmList().get(delFromVmIndex);
						
						//delete the chosen file
						delFrom.getStorage().deleteFile(delFileName);
						
						//statistical info
						incrementReplicationEventCounter(-1);
						
						Log.printLine("deleted file: "+delFileName+"from vm "+delFrom.getId());
						
						slaNotBreachedCount=0;
					}
					
					return results;
				}
				else
				{
					// The streak grows only for cloudlets whose VM lacked some required file;
					// cloudlets with every file present return early and leave it unchanged.
					slaNotBreachedCount++;
					
					return results;	
				}
			}
		}
		return results;
	}

	public String getStrategyName() {
		return "PEPR";
	}

}
