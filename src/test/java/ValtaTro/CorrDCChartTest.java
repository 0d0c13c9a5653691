package ValtaTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.characteristics;
import static setup.TestGrid.hosts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.core.CloudSim;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bribeDor.PChart;
import setup.CloudletForFile;
import setup.HarddriveStorageNew;
import setup.TopologyState;

/**
 * The CorrDC chart strategy on one region of two datacenters (group ids 101 and 102): VM 0 holds
 * file A, VM 1 holds file B and has no room left for A, VM 2 is empty, VMs 3 and 4 form the
 * second datacenter.
 */
class CorrDCChartTest {
	private static final int USER = 0;

	@TempDir
	Path dir;

	private DatacenterCorrDC dc;
	private List<Vm> vms;
	private File fileA;

	@BeforeEach
	void setUp() throws Exception {
		TopologyState.save();
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts(3);
		dc = new DatacenterCorrDC("CorrDC_T0", characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 2, false,
				dir.toString() + "/");
		fileA = new File("A", 100);
		int[] hierNames = { 11001, 11002, 11003, 12001, 12002 };
		int[] disks = { 1000, 150, 1000, 1000, 1000 };
		vms = new ArrayList<>();
		for (int id = 0; id < hierNames.length; id++)
			vms.add(new Vm(id, USER, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(disks[id]), "Xen",
					hierNames[id], new CloudletSchedulerTimeShared()));
		vms.get(0).getStorage().addFile(fileA);
		vms.get(1).getStorage().addFile(new File("B", 100));
		dc.sendVms(vms);
		dc.getVmList().addAll(vms); // as the VM creation events do in a run
		for (int group : new int[] { 101, 102 }) {
			dc.SloCC.put(group, new PChart(1, new int[] { 1, 2, 4, 5 }, 0.025, 370));
			dc.fileThatViolateSlo.put(group, new ArrayList<String>());
			dc.vmThatViolateSlo.put(group, new ArrayList<Vm>());
			dc.fileAndVmThatViolateSlo.put(group, new HashMap<String, HashMap<Integer, Integer>>());
			dc.nbViolationsInSample.put(group, 0);
		}
		dc.setResponseTimeSLO(10);
	}

	@AfterEach
	void tearDown() {
		TopologyState.restore();
	}

	/** A breach by a cloudlet that needs no file fires the chart while the group recorded no file. */
	@Test
	void chartSignalWithoutRecordedFilesPlansNothing() throws Exception {
		CloudletForFile cl = new CloudletForFile(0, 1000, 1, 0, 0, new UtilizationModelFull(),
				new UtilizationModelFull(), new UtilizationModelFull());
		Method strategy = DatacenterCorrDC.class.getDeclaredMethod("processingStrategy", Cloudlet.class, Vm.class,
				double.class);
		strategy.setAccessible(true);
		double extra;
		try {
			extra = (double) strategy.invoke(dc, cl, vms.get(0), 100.0);
		} catch (InvocationTargetException e) {
			throw new AssertionError("processingStrategy threw", e.getCause());
		}
		assertTrue(dc.controlValueSlo > 0, "the chart must fire");
		assertEquals(0.0, extra);
		assertTrue(dc.futureReplication.isEmpty());
	}

	/** The replica of A goes to the empty VM 2, never to VM 1 that has no room for it. */
	@Test
	void replicaIsNotPlannedOnAVmWithoutRoom() throws Exception {
		planReplicaOfA(1);
		List<Integer> targets = new ArrayList<>();
		for (Vm vm : dc.futureReplication.get(101).get("A"))
			targets.add(vm.getId());
		assertEquals(List.of(2), targets);
	}

	/** Two chart signals for A before any cloudlet carries out the plan queue the chosen VM only once. */
	@Test
	void secondSignalForTheSameFileDoesNotQueueTheVmTwice() throws Exception {
		planReplicaOfA(2);
		assertEquals(1, dc.futureReplication.get(101).get("A").size());
	}

	/** Links every VM pair with fast links, then lets group 101 plan a replica of A the given number of times. */
	private void planReplicaOfA(int times) throws Exception {
		for (int a = 0; a < vms.size(); a++)
			for (int b = a + 1; b < vms.size(); b++)
				NetworkTopology.addLink(a, b, 1e9, 0);
		Method plan = DatacenterCorrDC.class.getDeclaredMethod("getFileReplica", File.class, HashMap.class, int.class);
		plan.setAccessible(true);
		for (int i = 0; i < times; i++)
			plan.invoke(dc, fileA, new HashMap<>(Map.of("A", 1)), 101);
	}
}
