package setup;

import java.util.List;

import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;

/**
 * For the layout with one database host (id 0) and compute hosts 1..N of VM_PER_HOST PEs each:
 * database VMs (hierName reg*10000+1001, so subRegion 1) go to host 0, and compute VMs to the first
 * host with id >= 1 in list order that accepts them, so VM_PER_HOST consecutive VMs share a host.
 * A VM that fits nowhere there goes to the first host in list order that accepts it.
 */
public class VmAllocationPolicySimpleBoruEC extends VmAllocationPolicySimple {

	public VmAllocationPolicySimpleBoruEC(List<? extends Host> list) {
		super(list);
	}

	@Override
	public boolean allocateHostForVm(Vm vm) {
		for (Host host : getHostList()) {
			if ((host.getId() == 0) == (vm.getSubRegion() == 1) && allocateHostForVm(vm, host)) {
				return true;
			}
		}
		return super.allocateHostForVm(vm);
	}
}
