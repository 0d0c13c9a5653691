package dorraLix.hierarchy;

import java.util.List;

import org.cloudbus.cloudsim.Host;

import setup.VmAllocationPolicySimpleBoruEC;

/** The same placement as setup.VmAllocationPolicySimpleBoruEC, for the hierarchy mains. */
public class VmAllocationPolicySimpleHierarchyEC extends VmAllocationPolicySimpleBoruEC {

	public VmAllocationPolicySimpleHierarchyEC(List<? extends Host> list) {
		super(list);
	}
}
