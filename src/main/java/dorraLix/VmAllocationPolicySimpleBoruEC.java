package dorraLix;

import java.util.List;

import org.cloudbus.cloudsim.Host;

/** The same placement as setup.VmAllocationPolicySimpleBoruEC, for the dorraLix-style mains. */
public class VmAllocationPolicySimpleBoruEC extends setup.VmAllocationPolicySimpleBoruEC {

	public VmAllocationPolicySimpleBoruEC(List<? extends Host> list) {
		super(list);
	}
}
