package DrasaVik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.characteristics;
import static setup.TestGrid.hosts;
import static setup.TestGrid.vms;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.core.CloudSim;
import org.junit.jupiter.api.Test;

/** Placement strategies of DrasaVik on small datacenters: random three replicas, first fit, MORM and the objectives. */
class PlacementStrategiesTest {
	@Test
	void threeRandEndsWhenFewerVmsThanReplicas() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts(1);
		// the objective printing needs energy and price profiles; the placement does not
		DatacenterSLO3Rand dc = new DatacenterSLO3Rand("3Rand_T0", characteristics(hosts), new VmAllocationPolicySimple(hosts),
				0, 2, false, "") {
			@Override
			public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
				return true;
			}
		};
		File file = new File("A", 100);
		List<Vm> vms = vms(1000);
		vms.get(0).addFile(file);
		dc.getOrigin(vms);
		List<File> files = new ArrayList<>();
		files.add(file);
		// a single VM cannot take three replicas; it keeps the one it has
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> dc.dataReplicationHS(vms, files));
		assertTrue(vms.get(0).contains(file));
	}

	@Test
	void firstFitPlacesEveryFileWhenAllVmsAreNeeded() throws Exception {
		// 10 VMs of 100: 9 files of 95 need more than 8 of them
		List<Vm> vms = new ArrayList<>();
		for (int i = 0; i < 10; i++)
			vms.addAll(vms(100));
		List<File> files = new ArrayList<>();
		for (int i = 0; i < 9; i++)
			files.add(new File("F" + i, 95));
		int[][] placement = new FirstFitNoBN(vms, files, new HashMap<String, Vm>(), null).runningAlgo();
		int[] load = new int[vms.size()];
		for (int i = 0; i < files.size(); i++) {
			int copies = 0;
			for (int j = 0; j < vms.size(); j++) {
				copies += placement[i][j];
				load[j] += placement[i][j] * 95;
			}
			assertEquals(1, copies, "copies of file " + i);
		}
		for (int j = 0; j < vms.size(); j++)
			assertTrue(load[j] <= 100, "load of VM " + j);
	}

	@Test
	void mormKeepsACopyOfEveryFileAndWeighsItsObjectives() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts(1);
		DatacenterSLOMORM dc = new DatacenterSLOMORM("MORM_T0", characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 2);
		List<Vm> vms = vms(1000, 1000);
		List<File> files = new ArrayList<>();
		files.add(new File("A", 100));
		files.add(new File("B", 100));
		set(dc, "numVm", 2);
		set(dc, "numFile", 2);
		dc.setFailureProb(new float[] { 0.1f, 0.1f });
		// a mutation that left file B without any copy
		assertFalse(dc.checkConstraint(new int[][] { { 1, 1 }, { 0, 0 } }, vms, files));
		assertTrue(dc.checkConstraint(new int[][] { { 1, 0 }, { 0, 1 } }, vms, files));
		// service time, load spread and energy grow with the files stored
		double[] objectives = dc.objectifFunction(new int[][] { { 1, 1 }, { 1, 0 } }, vms, files);
		assertTrue(objectives[1] > 0 && objectives[2] > 0 && objectives[3] > 0, java.util.Arrays.toString(objectives));
	}

	@Test
	void readObjectivesAreZeroWhenEveryVmHoldsTheFile() throws Exception {
		// reads only: no VM is asked for anything when every VM holds the file
		ObjectifFunction of = new ObjectifFunction(1, 0, 0, 1, 0, 0, null, new HashMap<String, Vm>());
		List<Vm> vms = vms(1000, 1000);
		List<File> files = new ArrayList<>();
		files.add(new File("A", 100));
		double[] values = of.objectifFunctionComputation(new int[][] { { 1, 1 } }, vms, files, vms);
		assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0 }, values);
		// file by file, the read totals carried in from earlier files stay as they were
		values = of.objectifFunctionFileComputation(new int[] { 1, 1 }, vms, files.get(0), new int[2], 0, 5, 0, 0, 7, 0);
		assertArrayEquals(new double[] { 5, 0, 0, 7, 0, 0 }, values);
	}

	private static void set(Object target, String name, int value) throws Exception {
		Field f = DatacenterSLOMORM.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(target, value);
	}
}
