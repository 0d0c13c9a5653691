package dorraLix;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.VmAllocationPolicy;

/**
 * Datacenter without replication: files stay on the VMs the experiment put them on, and each
 * cloudlet pays the transfer from the VM holding its file. It is DatacenterMORMEC without ever
 * calling dataReplicationMORM, so the replication counter stays 0.
 */
public class DatacenterNoRepEC extends DatacenterMORMEC {

	public DatacenterNoRepEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			boolean print, String wayToResult, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, print, wayToResult, nbVmPerHost);
	}
}
