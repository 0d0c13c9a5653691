package ValtaTro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.network.DelayMatrix_Float;
import org.cloudbus.cloudsim.network.TopologicalGraph;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import setup.HarddriveStorageNew;

/**
 * CorrDC on one datacenter (group 101): VM 0 holds file A, VMs 1 and 2 are empty. Two chart
 * signals for A before any cloudlet carries out the plan must queue the chosen VM once.
 */
class S4SweepTest {
	@TempDir
	Path dir;

	private TopologicalGraph graph0;
	private Map<Integer, Integer> map0;
	private int next0;
	private DelayMatrix_Float delay0;
	private double[][] bw0;

	@BeforeEach
	void saveTopology() {
		Topology.save(this);
	}

	@AfterEach
	void restoreTopology() {
		Topology.restore(this);
	}

	@Test
	void secondSignalForTheSameFileDoesNotQueueTheVmTwice() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Pe> peList = new ArrayList<>();
		peList.add(new Pe(0, new PeProvisionerSimple(1000)));
		List<Host> hosts = new ArrayList<>();
		hosts.add(new Host(0, new RamProvisionerSimple(4096), new BwProvisionerSimple(2000), 100000, peList,
				new VmSchedulerTimeShared(peList)));
		DatacenterCorrDC dc = new DatacenterCorrDC("CorrDC_S4", new DatacenterCharacteristics("x86", "Linux", "Xen",
				hosts, 10.0, 3.0, 0.05, 0.001, 0.0), new VmAllocationPolicySimple(hosts), 0, 2, false,
				dir.toString() + "/");
		File fileA = new File("A", 100);
		List<Vm> vms = new ArrayList<>();
		for (int id = 0; id < 3; id++)
			vms.add(new Vm(id, 0, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(1000), "Xen", 11001 + id,
					new CloudletSchedulerTimeShared()));
		vms.get(0).getStorage().addFile(fileA);
		dc.sendVms(vms);
		dc.getVmList().addAll(vms); // as the VM creation events do in a run
		for (int a = 0; a < vms.size(); a++)
			for (int b = a + 1; b < vms.size(); b++)
				NetworkTopology.addLink(a, b, 1e9, 0);
		Method plan = DatacenterCorrDC.class.getDeclaredMethod("getFileReplica", File.class, HashMap.class, int.class);
		plan.setAccessible(true);
		plan.invoke(dc, fileA, new HashMap<>(Map.of("A", 1)), 101);
		plan.invoke(dc, fileA, new HashMap<>(Map.of("A", 1)), 101);
		assertEquals(1, dc.futureReplication.get(101).get("A").size());
	}

	/** Keeps the static network of other tests out of this one and this one out of theirs. */
	private static class Topology extends NetworkTopology {
		static void save(S4SweepTest t) {
			t.graph0 = graph;
			t.map0 = map;
			t.next0 = nextIdx;
			t.delay0 = delayMatrix;
			t.bw0 = bwMatrix;
			graph = null;
			map = null;
			nextIdx = 0;
			delayMatrix = null;
			bwMatrix = null;
		}

		static void restore(S4SweepTest t) {
			graph = t.graph0;
			map = t.map0;
			nextIdx = t.next0;
			delayMatrix = t.delay0;
			bwMatrix = t.bw0;
		}
	}
}
