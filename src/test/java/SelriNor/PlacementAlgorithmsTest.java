package SelriNor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.hosts;
import static setup.TestGrid.initCharacteristics;
import static setup.TestGrid.vms;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Placement algorithms of SelriNor on a few VMs of one datacenter (hier names 11001..). */
class PlacementAlgorithmsTest {
	private static final int USER = 0;

	@TempDir
	Path dir;

	/** A first file too big for the first VM, and files too big for every VM, never index past the lists. */
	@Test
	void firstFitDoesNotIndexPastItsLists() throws Exception {
		// share of 2 VMs (VM 0 and VM 1); the file does not fit VM 0, so it goes to VM 1
		List<Vm> vms = vms(100, 1000, 1000, 1000);
		List<File> files = List.of(new File("a", 500));
		int[][] placed = firstFit(vms, files, 0.1f);
		assertEquals(1, placed[0][1]);
		// more data than all VMs hold: the share stops at the whole list and the search ends
		placed = firstFit(vms(100, 100), List.of(new File("a", 500), new File("b", 500)), 0.1f);
		assertEquals(0, placed[0][0] + placed[0][1] + placed[1][0] + placed[1][1]);
	}

	/** Two equal files that both land outside the share each get a VM. */
	@Test
	void firstFitPlacesEqualFilesOfTheFallbackSeparately() throws Exception {
		// share of 3 VMs of 99 holds one file of 50 each; files 4 and 5 go beyond the share
		List<Vm> vms = vms(99, 99, 99, 1000, 1000, 1000);
		List<File> files = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			files.add(new File("f" + i, 50));
		int[][] placed = firstFit(vms, files, 0.5f);
		for (int i = 0; i < files.size(); i++)
			assertEquals(1, sum(placed[i]), "replicas of " + files.get(i).getName());
	}

	/** Files that fall beyond the share of VMs are not stacked on one VM past its capacity. */
	@Test
	void firstFitFallbackCountsFilesAlreadyPlaced() throws Exception {
		// share of 3 VMs of 99 holds one file of 50 each; files 4 and 5 go to VMs 3 and 4
		List<Vm> vms = vms(99, 99, 99, 99, 99, 99);
		List<File> files = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			files.add(new File("f" + i, 50));
		int[][] placed = firstFit(vms, files, 0.5f);
		int[] load = new int[vms.size()];
		for (int i = 0; i < files.size(); i++) {
			int copies = 0;
			for (int j = 0; j < vms.size(); j++) {
				copies += placed[i][j];
				load[j] += placed[i][j] * 50;
			}
			assertEquals(1, copies, "replicas of f" + i);
		}
		for (int j = 0; j < vms.size(); j++)
			assertTrue(load[j] <= 99, "load of VM " + j);
	}

	/** Two files whose origins lie in the VMs' datacenter each stay on their own origin VM. */
	@Test
	void firstFitKeepsEachOriginInTheShare() throws Exception {
		List<Vm> vms = vms(1000, 1000, 1000, 1000);
		List<File> files = List.of(new File("a", 10), new File("b", 20));
		HashMap<String, Vm> origin = new HashMap<>();
		origin.put("a", vms.get(2));
		origin.put("b", vms.get(3));
		FirstFitNoBN ff = new FirstFitNoBN(vms, files, origin, null);
		ff.setPropVm(0.5f);
		int[][] placed = ff.runningAlgo();
		assertEquals(1, placed[0][2]);
		assertEquals(1, placed[1][3]);
	}

	/** A single VM cannot take three replicas; the placement ends and the VM keeps its copy. */
	@Test
	void threeRandEndsWhenFewerVmsThanReplicas() throws Exception {
		DatacenterEO3Rand dc = new DatacenterEO3Rand("3Rand_T0", characteristics(), new VmAllocationPolicySimple(hosts()),
				0, 1, false, dir + "/3Rand_T0/XP/result_0.csv") {
			@Override
			public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
				return true;
			}
		};
		File file = new File("a", 100);
		List<Vm> vms = vms(1000);
		vms.get(0).addFile(file);
		dc.getOrigin(vms);
		List<File> files = List.of(file);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> dc.dataReplicationHS(vms, files));
		assertTrue(vms.get(0).contains(file));
	}

	/** A generation whose mutants are all infeasible leaves 19 survivors for 20 slots. */
	@Test
	void gaSelectionWithTooFewSurvivorsDoesNotThrow() throws Exception {
		DatacenterEO3Rand dc = new DatacenterEO3Rand("3Rand_T0", characteristics(), new VmAllocationPolicySimple(hosts()),
				0, 1, false, dir + "/3Rand_T0/XP/result_0.csv");
		List<Vm> vms = vms(1000, 1000, 1000, 1000);
		List<File> files = List.of(new File("a", 10));
		HashMap<String, Vm> origin = new HashMap<>();
		origin.put("a", vms.get(0));
		GAOptimizationDC_V2 ga = new GAOptimizationDC_V2(vms, files, origin, dc);
		TreeMap<Double, int[][]> survivors = new TreeMap<>();
		for (int i = 0; i < 19; i++)
			survivors.put((double) i, new int[][] { { 1, 1, 1, 0 } });
		assertEquals(19, ga.individualsSelection(survivors, new TreeMap<>(), vms, files).size());
	}

	/** A placement that lost every replica of a file is infeasible, and equal NaN fitnesses do not hang the ranking. */
	@Test
	void mormRejectsALostFileAndRanksEqualNaNFitnesses() throws Exception {
		DatacenterEOMORM dc = new DatacenterEOMORM("MORM_T0", characteristics(), new VmAllocationPolicySimple(hosts()), 0,
				1);
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10), new File("b", 10));
		set(dc, "numVm", 2);
		set(dc, "numFile", 2);
		dc.setFailureProb(new float[] { 0.1f, 0.1f });
		int[][] lost = { { 1, 0 }, { 0, 0 } };
		assertFalse(dc.checkConstraint(lost, vms, files));
		List<int[][]> twins = List.of(lost, new int[][] { { 1, 0 }, { 0, 0 } });
		TreeMap<Double, int[][]> ranked = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> dc.getListOfIndividualFitness(twins, vms, files));
		assertEquals(2, ranked.size());
	}

	/** When every VM holds every file no read is counted: the read terms are zero, not NaN, and the file by file
	 * scoring keeps the read totals carried in. */
	@Test
	void objectiveWithNoReadIsZeroNotNaN() throws Exception {
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10));
		HashMap<String, Vm> origin = new HashMap<>();
		origin.put("a", vms.get(0));
		// write and storage coefficients zero, so only the read terms are scored
		ObjectifFunction of = new ObjectifFunction(1, 0, 0, 1, 0, 0, null, origin);
		double[] values = of.objectifFunctionComputation(new int[][] { { 1, 1 } }, vms, files, vms);
		assertEquals(0.0, values[0]);
		assertEquals(0.0, values[3]);
		values = of.objectifFunctionFileComputation(new int[] { 1, 1 }, vms, files.get(0), new int[2], 0, 5, 0, 0, 7, 0);
		assertEquals(5.0, values[0]);
		assertEquals(7.0, values[3]);
	}

	private static int[][] firstFit(List<Vm> vms, List<File> files, float propVm) {
		HashMap<String, Vm> origin = new HashMap<>();
		Vm elsewhere = new Vm(99, USER, 1000, 1, 1024, 1000, 1000, null, "Xen", 21001, new CloudletSchedulerTimeShared());
		for (File f : files)
			origin.put(f.getName(), elsewhere);
		FirstFitNoBN ff = new FirstFitNoBN(vms, files, origin, null);
		ff.setPropVm(propVm);
		return ff.runningAlgo();
	}

	private static int sum(int[] row) {
		int s = 0;
		for (int v : row)
			s += v;
		return s;
	}

	private static void set(Object o, String name, int value) throws Exception {
		Field f = DatacenterEOMORM.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	private static DatacenterCharacteristics characteristics() {
		return initCharacteristics();
	}
}
