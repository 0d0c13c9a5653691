package setup;

import java.util.List;

import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;

/**
 * Places each VM on the host of its datacenter, whose id is region*10+subRegion (the host ids the
 * Het templates build). When that host is missing or full, the first host in list order that accepts
 * the VM takes it.
 */
public class VmAllocationPolicySimpleHet extends VmAllocationPolicySimple {

	public VmAllocationPolicySimpleHet(List<? extends Host> list) {
		super(list);
	}

	@Override
	public boolean allocateHostForVm(Vm vm) {
		for (Host host : getHostList()) {
			if (host.getId() == vm.getRegion() * 10 + vm.getSubRegion() && allocateHostForVm(vm, host)) {
				return true;
			}
		}
		return super.allocateHostForVm(vm);
	}
}
