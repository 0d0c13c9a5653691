package setup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

/** Hosts, datacenter characteristics and VMs that the strategy tests build their small datacenters from. */
public final class TestGrid {
	private TestGrid() {
	}

	/** One host of 4096 RAM, 2000 bandwidth and a single PE of 1000 MIPS. */
	public static List<Host> hosts() {
		List<Host> hosts = new ArrayList<>();
		List<Pe> peList = new ArrayList<>();
		peList.add(new Pe(0, new PeProvisionerSimple(1000)));
		hosts.add(new Host(0, new RamProvisionerSimple(4096), new BwProvisionerSimple(2000), 100000, peList,
				new VmSchedulerTimeShared(peList)));
		return hosts;
	}

	/** {@code count} hosts of 4096 RAM, 2000 bandwidth and two PEs of 1000 MIPS each. */
	public static List<Host> hosts(int count) {
		List<Host> hosts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			List<Pe> peList = new ArrayList<>();
			for (int j = 0; j < 2; j++)
				peList.add(new Pe(j, new PeProvisionerSimple(1000)));
			hosts.add(new Host(i, new RamProvisionerSimple(4096), new BwProvisionerSimple(2000), 100000, peList,
					new VmSchedulerTimeShared(peList)));
		}
		return hosts;
	}

	/** x86/Linux/Xen characteristics of the given hosts at the tests' usual prices. */
	public static DatacenterCharacteristics characteristics(List<Host> hosts) {
		return new DatacenterCharacteristics("x86", "Linux", "Xen", hosts, 10.0, 3.0, 0.05, 0.001, 0.0);
	}

	/** Characteristics of a fresh single host ({@link #hosts()}), leaving CloudSim as it is. */
	public static DatacenterCharacteristics characteristics() {
		return characteristics(hosts());
	}

	/** Starts a fresh CloudSim run, then returns {@link #characteristics()}. */
	public static DatacenterCharacteristics initCharacteristics() {
		CloudSim.init(1, Calendar.getInstance(), false);
		return characteristics();
	}

	/** VMs 0.. of user 0 with the given disk sizes, hier names 11001.. in one datacenter. */
	public static List<Vm> vms(int... disks) {
		List<Vm> vms = new ArrayList<>();
		try {
			for (int id = 0; id < disks.length; id++)
				vms.add(new Vm(id, 0, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(disks[id]), "Xen",
						11001 + id, new CloudletSchedulerTimeShared()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return vms;
	}
}
