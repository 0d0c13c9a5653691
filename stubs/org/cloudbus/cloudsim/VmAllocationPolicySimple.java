// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Places each VM on the first host, in list order, that can hold it. */
public class VmAllocationPolicySimple extends VmAllocationPolicy {
	/** Host of each placed VM, keyed by "vmId-userId". */
	private final Map<String, Host> vmTable = new HashMap<>();

	public VmAllocationPolicySimple(List<? extends Host> list) {
		super(list);
	}

	@Override
	public boolean allocateHostForVm(Vm vm) {
		for (Host host : getHostList()) {
			if (allocateHostForVm(vm, host)) {
				return true;
			}
		}
		return false;
	}

	/** Creates the VM on that host and, if it fits, records where it is. */
	public boolean allocateHostForVm(Vm vm, Host host) {
		if (!host.vmCreate(vm)) {
			return false;
		}
		vmTable.put(vm.getId() + "-" + vm.getUserId(), host);
		return true;
	}

	@Override
	public void deallocateHostForVm(Vm vm) {
		Host host = vmTable.remove(vm.getId() + "-" + vm.getUserId());
		if (host != null) {
			host.vmDestroy(vm);
		}
	}

	@Override
	public Host getHost(int vmId, int userId) {
		return vmTable.get(vmId + "-" + userId);
	}
}
