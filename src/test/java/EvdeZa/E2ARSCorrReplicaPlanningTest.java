/*
 * Drives the private replica planning, replica deletion and processing strategy of three
 * datacenter classes through reflection, with no simulation run. Each test builds its datacenter
 * with characteristics(), which resets CloudSim and adds a host to the list that the policy field
 * wraps. It also passes a result path under a fresh temporary folder. It then puts VMs straight
 * into the datacenter's VM list and seeds private state with set, or reads it back with get.
 */
package EvdeZa;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bribeDor.UChart;
import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/** The E2ARS-Corr datacenters' replica planning and deletion, driven directly as their chart signals do. */
class E2ARSCorrReplicaPlanningTest {
	/**
	 * JUnit gives each test its own directory, so chart traces written by one test never meet
	 * another's.
	 */
	@TempDir
	Path tmp;

	@Test
	void aSecondSignalForTheSameFileQueuesTheChosenVmOnce() throws Exception {
		// file f sits on VM 0 (region 1, DC 1); the violations come from the empty VM 1 (region 2, DC 1)
		Vm source = vm(0, 11001), target = vm(1, 21001);
		source.addFile(new File("f", 200));
		ValtaTro.DatacenterE2ARSCorr dc = new ValtaTro.DatacenterE2ARSCorr("CorrDC0", characteristics(), policy, 0, 1,
				true, result());
		dc.getVmList().add(source);
		dc.getVmList().add(target);
		// The parameter types must match the declaration exactly, HashMap and not Map, or the
		// lookup throws NoSuchMethodException.
		Method plan = ValtaTro.DatacenterE2ARSCorr.class.getDeclaredMethod("getFileReplica", String.class, HashMap.class);
		plan.setAccessible(true);
		// two chart signals for f before any cloudlet of DC 201 has consumed the plan
		for (int signal = 0; signal < 2; signal++) {
			set(dc, "fileAndVmThatViolateSlo", new HashMap<>(Map.of("f", new HashMap<>(Map.of(1, 3)))));
			set(dc, "vmThatViolateSlo", new ArrayList<>(List.of(target)));
			// Both signals report 3 violations of f from VM 1, so the second call plans the same
			// replica again.
			plan.invoke(dc, "f", new HashMap<>(Map.of("f", 3)));
		}
		HashMap<Integer, HashMap<String, List<Vm>>> queued = get(dc, "futureReplication");
		// Key 201 is target's datacenter, per the comment above; the list equals List.of(target)
		// only if the second signal did not queue target a second time.
		assertEquals(List.of(target), queued.get(201).get("f"));
	}

	@Test
	void deletionWithNoDeletableReplicaLeftDoesNotThrow() throws Exception {
		// 10 replicas were counted, but none is left on an active VM (e.g. copies that did not fit)
		DatacenterE2ARSCorrWDPerc dc = new DatacenterE2ARSCorrWDPerc("PercDC0", characteristics(), policy, 0, 1, true,
				result());
		dc.getVmList().add(vm(0, 11001));
		dc.setActiveVmList(new ArrayList<>(dc.getVmList()));
		// With 10 counted replicas, deleteReplica searches for copies to remove while the only
		// active VM holds none.
		dc.replicaCreated = 10;
		Method delete = DatacenterE2ARSCorrWDPerc.class.getDeclaredMethod("deleteReplica");
		delete.setAccessible(true);
		// Reflection wraps anything deleteReplica throws in InvocationTargetException, so any
		// exception fails this assertion.
		assertDoesNotThrow(() -> delete.invoke(dc));
	}

	@Test
	void aFullRequesterInARegionWithNoEmptyVmPlacesNothingInsteadOfThrowing() throws Exception {
		// requester 0 (region 1) holds g and has no room for f; VM 1, its only neighbour, holds h;
		// f sits on VM 2 in region 2, and every link is slow (score 1 > 0.005)
		Vm requester = vm(0, 11001, 250), neighbour = vm(1, 12001, 100000), source = vm(2, 21001, 100000);
		requester.addFile(new File("g", 100));
		neighbour.addFile(new File("h", 100));
		source.addFile(new File("f", 200));
		// Returning the file size makes every estimate for f 200, whatever links the topology
		// holds.
		DatacenterPerfBwNbCC dc = new DatacenterPerfBwNbCC("PerfDC0", characteristics(), policy, 0, 1, true, result()) {
			@Override
			public double estimateFileTransfer(Vm src, Vm req, File file) {
				return file.getSize();
			}
		};
		dc.getVmList().addAll(List.of(requester, neighbour, source));
		// the chart signals on this sample
		dc.SloCC = new UChart(20, new int[] { 1 }) {
			@Override
			public int addSample(double value) {
				return 1;
			}
		};
		CloudletForFile cl = new CloudletForFile(0, 1000, 1, 200, 200, new UtilizationModelFull(),
				new UtilizationModelFull(), new UtilizationModelFull());
		cl.addRequiredFile("f");
		Method strategy = DatacenterPerfBwNbCC.class.getDeclaredMethod("processingStrategy", CloudletForFile.class,
				Vm.class, double.class);
		strategy.setAccessible(true);
		// A result of 0.0 and an unchanged file list show that nothing was placed or charged.
		assertEquals(0.0, (double) strategy.invoke(dc, cl, requester, 10.0));
		assertEquals(List.of("g"), requester.getStorage().getFileNameList());
	}

	private static void set(Object dc, String name, Object value) throws Exception {
		// getDeclaredField sees only fields declared on ValtaTro.DatacenterE2ARSCorr itself, so
		// inherited fields cannot be reached this way.
		java.lang.reflect.Field f = ValtaTro.DatacenterE2ARSCorr.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(dc, value);
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object dc, String name) throws Exception {
		java.lang.reflect.Field f = ValtaTro.DatacenterE2ARSCorr.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(dc);
	}

	private String result() throws Exception {
		// the datacenters write their chart trace into a CC/ folder beside the result file
		Path run = Files.createDirectories(tmp.resolve("CorrPercPerfX").resolve("Run"));
		return run.resolve("res.csv").toString();
	}

	/**
	 * JUnit builds a new test instance per test, so hosts starts empty and policy wraps that same
	 * list, which characteristics() fills later.
	 */
	private final List<Host> hosts = new ArrayList<>();
	private final VmAllocationPolicySimple policy = new VmAllocationPolicySimple(hosts);

	private DatacenterCharacteristics characteristics() {
		// This runs as a constructor argument, so CloudSim is reset before the datacenter is
		// built.
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Pe> pes = new ArrayList<>();
		pes.add(new Pe(0, new PeProvisionerSimple(1000)));
		hosts.add(new Host(0, new RamProvisionerSimple(2048), new BwProvisionerSimple(1000), 100000, pes,
				new VmSchedulerTimeShared(pes)));
		return new DatacenterCharacteristics("x86", "Linux", "Xen", hosts, 10.0, 3.0, 0.05, 0.001, 0.0);
	}

	private static Vm vm(int id, int hierName) throws Exception {
		// A capacity of 100000 leaves room for every file the tests add.
		return vm(id, hierName, 100000);
	}

	private static Vm vm(int id, int hierName, double capacity) throws Exception {
		return new Vm(id, 3, 1000, 1, 1024, 1000, 10000, new HarddriveStorageNew(capacity), "Xen", hierName,
				new CloudletSchedulerTimeShared());
	}
}
