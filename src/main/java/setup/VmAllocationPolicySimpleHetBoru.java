package setup;

import java.util.List;

import org.cloudbus.cloudsim.Host;

/**
 * The Het rule for the Het Boru layout: the central DB VM (11001) goes to host 11, each regional DB
 * VM (reg*10000+1001) to host reg*10+1, and compute VMs to host reg*10+dc.
 */
public class VmAllocationPolicySimpleHetBoru extends VmAllocationPolicySimpleHet {

	public VmAllocationPolicySimpleHetBoru(List<? extends Host> list) {
		super(list);
	}
}
