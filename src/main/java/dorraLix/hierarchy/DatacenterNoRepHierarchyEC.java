package dorraLix.hierarchy;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.VmAllocationPolicy;

/**
 * Datacenter without replication: files stay on the VMs the experiment put them on, and each
 * cloudlet pays the transfer from the VM holding its file. It is DatacenterMORMHierarchyEC without
 * ever calling dataReplicationMORM; the files sit on the central DB only, so the replication
 * counter, which counts files on the datacenter and rack DBs, stays 0.
 */
public class DatacenterNoRepHierarchyEC extends DatacenterMORMHierarchyEC {

	public DatacenterNoRepHierarchyEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,int nbVmPerHost,int nbDcPerRegion,int nbVmPerDc,boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost,nbDcPerRegion,nbVmPerDc,print,wayToResult);
	}
}
