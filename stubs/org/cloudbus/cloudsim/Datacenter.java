// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEntity;
import org.cloudbus.cloudsim.core.SimEvent;

/**
 * A datacenter: places VMs on its hosts, runs the cloudlets sent to them and returns them when
 * done. It also keeps the SLA, transfer, cost, revenue and replica counters the experiments report.
 */
public class Datacenter extends SimEntity {
	private DatacenterCharacteristics characteristics;
	private VmAllocationPolicy vmAllocationPolicy;
	private double lastProcessTime;
	private List<? extends Vm> vmList;
	/** When above 0, the longest time between two updates of running cloudlets. */
	private double schedulingInterval;

	private double responseTimeSLO;
	private int numberOfSLABreach;
	private double perBreachPenaltyCost;
	private double perInterRegionBwCost;
	private double perIntraRegionBwCost;
	private double perIntraDatacenterBwCost;
	private double perGBStorageCost;
	private double interRegionTransfer;
	private double intraRegionTransfer;
	private double intraDatacenterTransfer;
	private double revenue;
	private int replicationEventCounter;

	public Datacenter(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval) throws Exception {
		super(name);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}

	/** Registers the datacenter, so that brokers find it. */
	@Override
	public void startEntity() {
		CloudSim.getCloudResourceList().add(getId());
	}

	@Override
	public void processEvent(SimEvent ev) {
		switch (ev.getTag()) {
		case CloudSimTags.RESOURCE_CHARACTERISTICS:
			sendNow((Integer) ev.getData(), CloudSimTags.RESOURCE_CHARACTERISTICS, getCharacteristics());
			break;
		case CloudSimTags.VM_CREATE:
		case CloudSimTags.VM_CREATE_ACK:
			processVmCreate(ev, ev.getTag() == CloudSimTags.VM_CREATE_ACK);
			break;
		case CloudSimTags.VM_DESTROY:
		case CloudSimTags.VM_DESTROY_ACK:
			processVmDestroy(ev, ev.getTag() == CloudSimTags.VM_DESTROY_ACK);
			break;
		case CloudSimTags.CLOUDLET_SUBMIT:
		case CloudSimTags.CLOUDLET_SUBMIT_ACK:
			processCloudletSubmit(ev, ev.getTag() == CloudSimTags.CLOUDLET_SUBMIT_ACK);
			break;
		case CloudSimTags.VM_DATACENTER_EVENT:
			updateCloudletProcessing();
			checkCloudletCompletion();
			break;
		default:
			processOtherEvent(ev);
			break;
		}
	}

	protected void processOtherEvent(SimEvent ev) {
		Log.printLine(getName() + ".processOtherEvent(): unknown event tag " + ev.getTag());
	}

	/** Places the VM through the allocation policy; the ack to its owner is {datacenter id, VM id, TRUE/FALSE}. */
	protected void processVmCreate(SimEvent ev, boolean ack) {
		Vm vm = (Vm) ev.getData();
		boolean result = getVmAllocationPolicy().allocateHostForVm(vm);
		if (ack) {
			sendNow(vm.getUserId(), CloudSimTags.VM_CREATE_ACK,
					new int[] { getId(), vm.getId(), result ? CloudSimTags.TRUE : CloudSimTags.FALSE });
		}
		if (result) {
			getVmList().add(vm);
		}
	}

	/** Frees the VM's host and forgets the VM; cloudlets still on it are lost. */
	protected void processVmDestroy(SimEvent ev, boolean ack) {
		Vm vm = (Vm) ev.getData();
		getVmAllocationPolicy().deallocateHostForVm(vm);
		getVmList().remove(vm);
		if (ack) {
			sendNow(vm.getUserId(), CloudSimTags.VM_DESTROY_ACK, new int[] { getId(), vm.getId(), CloudSimTags.TRUE });
		}
	}

	/**
	 * Runs the cloudlet on its VM after its files have been fetched, counts an SLA breach when its
	 * estimated finish time exceeds the SLO, and plans an update for that time.
	 */
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		updateCloudletProcessing();
		Cloudlet cl = (Cloudlet) ev.getData();
		if (cl.isFinished()) {
			if (ack) {
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_SUBMIT_ACK,
						new int[] { getId(), cl.getCloudletId(), CloudSimTags.FALSE });
			}
			sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);
			return;
		}
		cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(), getCharacteristics().getCostPerBw());
		Vm vm = getVmAllocationPolicy().getHost(cl.getVmId(), cl.getUserId()).getVm(cl.getVmId(), cl.getUserId());
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime = vm.getCloudletScheduler().cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		if (ack) {
			sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_SUBMIT_ACK, new int[] { getId(), cl.getCloudletId(), CloudSimTags.TRUE });
		}
		checkCloudletCompletion();
	}

	/**
	 * Time to bring the required files to the requestor: for each file, the quickest of the VMs
	 * holding it (0 from the requestor itself, else delay + size / bandwidth between the two VMs).
	 * As in the network datacenters, the chosen copy is stamped as accessed (transaction time,
	 * checksum + 1) and its size is counted as a transfer at the level between the two VMs; a copy on
	 * the requestor itself counts as an intra-datacenter transfer.
	 */
	protected double predictFileTransferTime(Vm requestor, List<String> requiredFiles) {
		double time = 0;
		for (String fileName : requiredFiles) {
			Vm source = null;
			double best = Double.MAX_VALUE;
			for (Vm vm : getVmList()) {
				if (vm.contains(fileName)) {
					double t = vm.getId() == requestor.getId() ? 0
							: NetworkTopology.getDelay(requestor.getId(), vm.getId()) + vm.getStorage().getFile(fileName).getSize()
									/ NetworkTopology.getBandwidth(requestor.getId(), vm.getId());
					if (t < best) {
						best = t;
						source = vm;
					}
				}
			}
			if (source == null) {
				continue;
			}
			File file = source.getStorage().getFile(fileName);
			file.setTransactionTime(CloudSim.clock());
			file.setChecksum(file.getChecksum() + 1);
			if (source.getRegion() != requestor.getRegion()) {
				incrementInterRegionTransfer(file.getSize());
			} else if (source.getSubRegion() != requestor.getSubRegion()) {
				incrementIntraRegionTransfer(file.getSize());
			} else {
				incrementIntraDatacenterTransfer(file.getSize());
			}
			time += best;
		}
		return time;
	}

	/**
	 * Advances the cloudlets of every VM to now and plans the next update at the earliest time one
	 * of them finishes (or its files arrive). Runs once per clock value.
	 */
	protected void updateCloudletProcessing() {
		double now = CloudSim.clock();
		if (now <= lastProcessTime) {
			return;
		}
		double next = Double.MAX_VALUE;
		for (Vm vm : getVmList()) {
			next = Math.min(next, vm.getCloudletScheduler().updateVmProcessing(now));
		}
		if (schedulingInterval > 0) {
			next = Math.min(next, now + schedulingInterval);
		}
		if (next < Double.MAX_VALUE) {
			send(getId(), next - now, CloudSimTags.VM_DATACENTER_EVENT);
		}
		setLastProcessTime(now);
	}

	/** Returns every finished cloudlet to its owner. */
	protected void checkCloudletCompletion() {
		for (Vm vm : getVmList()) {
			for (Cloudlet cl = vm.getCloudletScheduler().getNextFinishedCloudlet(); cl != null;
					cl = vm.getCloudletScheduler().getNextFinishedCloudlet()) {
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);
			}
		}
	}

	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
	}

	protected DatacenterCharacteristics getCharacteristics() {
		return characteristics;
	}

	protected void setCharacteristics(DatacenterCharacteristics characteristics) {
		this.characteristics = characteristics;
	}

	public VmAllocationPolicy getVmAllocationPolicy() {
		return vmAllocationPolicy;
	}

	protected void setVmAllocationPolicy(VmAllocationPolicy vmAllocationPolicy) {
		this.vmAllocationPolicy = vmAllocationPolicy;
	}

	protected void setLastProcessTime(double lastProcessTime) {
		this.lastProcessTime = lastProcessTime;
	}

	@SuppressWarnings("unchecked")
	public <T extends Vm> List<T> getVmList() {
		return (List<T>) vmList;
	}

	protected <T extends Vm> void setVmList(List<T> vmList) {
		this.vmList = vmList;
	}

	protected void setSchedulingInterval(double schedulingInterval) {
		this.schedulingInterval = schedulingInterval;
	}

	public String getStrategyName() {
		return getName();
	}

	public double getResponseTimeSLO() {
		return responseTimeSLO;
	}

	public void setResponseTimeSLO(double responseTimeSLO) {
		this.responseTimeSLO = responseTimeSLO;
	}

	public int getNumberOfSLABreach() {
		return numberOfSLABreach;
	}

	public void incrementNumberOfSLABreach() {
		numberOfSLABreach++;
	}

	public void setPerBreachPenaltyCost(double perBreachPenaltyCost) {
		this.perBreachPenaltyCost = perBreachPenaltyCost;
	}

	public double getPenaltyCostTotal() {
		return perBreachPenaltyCost * numberOfSLABreach;
	}

	public double getPerInterRegionBwCost() {
		return perInterRegionBwCost;
	}

	public void setPerInterRegionBwCost(double perInterRegionBwCost) {
		this.perInterRegionBwCost = perInterRegionBwCost;
	}

	public double getPerIntraRegionBwCost() {
		return perIntraRegionBwCost;
	}

	public void setPerIntraRegionBwCost(double perIntraRegionBwCost) {
		this.perIntraRegionBwCost = perIntraRegionBwCost;
	}

	public double getPerIntraDatacenterBwCost() {
		return perIntraDatacenterBwCost;
	}

	public void setPerIntraDatacenterBwCost(double perIntraDatacenterBwCost) {
		this.perIntraDatacenterBwCost = perIntraDatacenterBwCost;
	}

	public double getPerGBStorageCost() {
		return perGBStorageCost;
	}

	public void setPerGBStorageCost(double perGBStorageCost) {
		this.perGBStorageCost = perGBStorageCost;
	}

	public double getInterRegionTransfer() {
		return interRegionTransfer;
	}

	public void incrementInterRegionTransfer(double amount) {
		interRegionTransfer += amount;
	}

	public double getIntraRegionTransfer() {
		return intraRegionTransfer;
	}

	public void incrementIntraRegionTransfer(double amount) {
		intraRegionTransfer += amount;
	}

	public double getIntraDatacenterTransfer() {
		return intraDatacenterTransfer;
	}

	public void incrementIntraDatacenterTransfer(double amount) {
		intraDatacenterTransfer += amount;
	}

	public double getInterRegionBwCostTotal() {
		return perInterRegionBwCost * interRegionTransfer;
	}

	public double getIntraRegionBwCostTotal() {
		return perIntraRegionBwCost * intraRegionTransfer;
	}

	public double getIntraDatacenterBwCostTotal() {
		return perIntraDatacenterBwCost * intraDatacenterTransfer;
	}

	public double getBwCostTotal() {
		return getInterRegionBwCostTotal() + getIntraRegionBwCostTotal() + getIntraDatacenterBwCostTotal();
	}

	/** Storage is charged by the subclasses, which know how long each file was kept. */
	public double getStorageCostTotal() {
		return 0.0;
	}

	/** Every cost except execution: bandwidth, storage and SLA penalties. */
	public double getCostTotal() {
		return getBwCostTotal() + getStorageCostTotal() + getPenaltyCostTotal();
	}

	public double getRevenue() {
		return revenue;
	}

	public void setRevenue(double revenue) {
		this.revenue = revenue;
	}

	public int getReplicationEventCounter() {
		return replicationEventCounter;
	}

	public void incrementReplicationEventCounter() {
		replicationEventCounter++;
	}

	public void incrementReplicationEventCounter(int increment) {
		replicationEventCounter += increment;
	}
}
