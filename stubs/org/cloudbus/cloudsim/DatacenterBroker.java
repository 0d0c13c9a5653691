// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEntity;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.lists.VmList;

/**
 * Acts for a user: creates the user's VMs in the datacenters, then sends the cloudlets to them and
 * collects them when done. Cloudlets may arrive at any time as CLOUDLET_SUBMIT events carrying a
 * Cloudlet or a list of them; they are sent on as soon as the VMs exist.
 */
public class DatacenterBroker extends SimEntity {
	protected List<? extends Vm> vmList = new ArrayList<Vm>();
	private final List<Vm> vmsCreatedList = new ArrayList<>();
	private final List<Cloudlet> cloudletList = new ArrayList<>();
	protected List<? extends Cloudlet> cloudletSubmittedList = new ArrayList<Cloudlet>();
	private final List<Cloudlet> cloudletReceivedList = new ArrayList<>();
	protected int cloudletsSubmitted;
	private int vmsRequested;
	private int vmsAcks;
	private int vmIndex;
	private List<Integer> datacenterIdsList = new ArrayList<>();
	private final List<Integer> datacenterRequestedIdsList = new ArrayList<>();
	private final Map<Integer, Integer> vmsToDatacentersMap = new HashMap<>();
	private int characteristicsReceived;

	public DatacenterBroker(String name) throws Exception {
		super(name);
	}

	public void submitVmList(List<? extends Vm> list) {
		getVmList().addAll(list);
	}

	@Override
	public void startEntity() {
		Log.printLine(getName() + " is starting...");
		schedule(getId(), 0, CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST);
	}

	@Override
	public void processEvent(SimEvent ev) {
		switch (ev.getTag()) {
		case CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST:
			processResourceCharacteristicsRequest(ev);
			break;
		case CloudSimTags.RESOURCE_CHARACTERISTICS:
			if (++characteristicsReceived == datacenterIdsList.size()) {
				createVmsInDatacenter(datacenterIdsList.get(0));
			}
			break;
		case CloudSimTags.VM_CREATE_ACK:
			processVmCreate(ev);
			break;
		case CloudSimTags.CLOUDLET_SUBMIT:
			if (ev.getData() instanceof Cloudlet) {
				cloudletList.add((Cloudlet) ev.getData());
			} else {
				for (Object cl : (List<?>) ev.getData()) {
					cloudletList.add((Cloudlet) cl);
				}
			}
			if (vmsAcks == vmsRequested && !vmsCreatedList.isEmpty()) {
				submitCloudlets();
			}
			break;
		case CloudSimTags.CLOUDLET_RETURN:
			processCloudletReturn(ev);
			break;
		default:
			processOtherEvent(ev);
			break;
		}
	}

	/** Asks every registered datacenter for its characteristics. */
	protected void processResourceCharacteristicsRequest(SimEvent ev) {
		datacenterIdsList = new ArrayList<>(CloudSim.getCloudResourceList());
		characteristicsReceived = 0;
		for (Integer datacenterId : datacenterIdsList) {
			sendNow(datacenterId, CloudSimTags.RESOURCE_CHARACTERISTICS, getId());
		}
	}

	/** Asks that datacenter to create every VM not created yet. */
	protected void createVmsInDatacenter(int datacenterId) {
		int requested = 0;
		for (Vm vm : getVmList()) {
			if (!vmsToDatacentersMap.containsKey(vm.getId())) {
				sendNow(datacenterId, CloudSimTags.VM_CREATE_ACK, vm);
				requested++;
			}
		}
		datacenterRequestedIdsList.add(datacenterId);
		vmsRequested = requested;
		vmsAcks = 0;
	}

	/**
	 * Records a created VM. Once every requested datacenter has answered, VMs still missing are
	 * asked of the next datacenter; when none is left, the cloudlets are sent.
	 */
	private void processVmCreate(SimEvent ev) {
		int[] data = (int[]) ev.getData();
		if (data[2] == CloudSimTags.TRUE) {
			vmsToDatacentersMap.put(data[1], data[0]);
			vmsCreatedList.add(VmList.getById(getVmList(), data[1]));
		} else {
			Log.printLine(CloudSim.clock() + ": " + getName() + ": Creation of VM #" + data[1] + " failed in Datacenter #" + data[0]);
		}
		if (++vmsAcks < vmsRequested) {
			return;
		}
		for (Integer datacenterId : datacenterIdsList) {
			if (vmsCreatedList.size() < getVmList().size() && !datacenterRequestedIdsList.contains(datacenterId)) {
				createVmsInDatacenter(datacenterId);
				return;
			}
		}
		if (!vmsCreatedList.isEmpty()) {
			submitCloudlets();
		} else {
			finishExecution();
		}
	}

	/** Sends each pending cloudlet to its bound VM, or round-robin to a created VM when unbound. */
	protected void submitCloudlets() {
		List<Cloudlet> submitted = new ArrayList<>();
		for (Cloudlet cl : getCloudletList()) {
			Vm vm;
			if (cl.getVmId() == -1) {
				vm = vmsCreatedList.get(vmIndex++ % vmsCreatedList.size());
				cl.setVmId(vm.getId());
			} else {
				vm = VmList.getById(vmsCreatedList, cl.getVmId());
				if (vm == null) {
					Log.printLine(CloudSim.clock() + ": " + getName() + ": Postponing execution of cloudlet " + cl.getCloudletId() + ": bound VM not available");
					continue;
				}
			}
			sendNow(getVmsToDatacentersMap().get(vm.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
			cloudletsSubmitted++;
			getCloudletSubmittedList().add(cl);
			submitted.add(cl);
		}
		getCloudletList().removeAll(submitted);
	}

	protected void processCloudletReturn(SimEvent ev) {
		Cloudlet cloudlet = (Cloudlet) ev.getData();
		getCloudletReceivedList().add(cloudlet);
		cloudletsSubmitted--;
	}

	protected void processOtherEvent(SimEvent ev) {
		Log.printLine(getName() + ".processOtherEvent(): unknown event tag " + ev.getTag());
	}

	/** Destroys every created VM and forgets it. */
	protected void clearDatacenters() {
		for (Vm vm : vmsCreatedList) {
			sendNow(getVmsToDatacentersMap().get(vm.getId()), CloudSimTags.VM_DESTROY, vm);
		}
		vmsCreatedList.clear();
		vmsToDatacentersMap.clear();
	}

	/** Ends this broker: it shuts down and receives no further events. */
	protected void finishExecution() {
		sendNow(getId(), CloudSimTags.END_OF_SIMULATION, null);
	}

	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
	}

	@SuppressWarnings("unchecked")
	public <T extends Vm> List<T> getVmList() {
		return (List<T>) vmList;
	}

	@SuppressWarnings("unchecked")
	public <T extends Cloudlet> List<T> getCloudletList() {
		return (List<T>) cloudletList;
	}

	@SuppressWarnings("unchecked")
	public <T extends Cloudlet> List<T> getCloudletSubmittedList() {
		return (List<T>) cloudletSubmittedList;
	}

	@SuppressWarnings("unchecked")
	public <T extends Cloudlet> List<T> getCloudletReceivedList() {
		return (List<T>) cloudletReceivedList;
	}

	protected List<Integer> getDatacenterIdsList() {
		return datacenterIdsList;
	}

	protected Map<Integer, Integer> getVmsToDatacentersMap() {
		return vmsToDatacentersMap;
	}
}
