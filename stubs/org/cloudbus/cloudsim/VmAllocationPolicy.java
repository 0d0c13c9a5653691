// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.List;

/** Decides on which host of a datacenter each VM runs. */
public abstract class VmAllocationPolicy {
	private final List<? extends Host> hostList;

	public VmAllocationPolicy(List<? extends Host> list) {
		this.hostList = list;
	}

	@SuppressWarnings("unchecked")
	public <T extends Host> List<T> getHostList() {
		return (List<T>) hostList;
	}

	public abstract boolean allocateHostForVm(Vm vm);

	public abstract void deallocateHostForVm(Vm vm);

	/** The host holding that VM, or null. */
	public abstract Host getHost(int vmId, int userId);
}
