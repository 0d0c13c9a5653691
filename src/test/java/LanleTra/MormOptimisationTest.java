package LanleTra;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.hosts;
import static setup.TestGrid.initCharacteristics;
import static setup.TestGrid.vms;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.junit.jupiter.api.Test;

/** MORM optimiser and objective function of LanleTra on two VMs of one datacenter (hier names 11001..). */
class MormOptimisationTest {
	/** A mutated placement that keeps no replica of a file is infeasible, so its NaN fitness never becomes the best. */
	@Test
	void mormRejectsAPlacementThatLostAFile() throws Exception {
		DatacenterEOMORM dc = morm();
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10), new File("b", 10));
		assertFalse(dc.checkConstraint(new int[][] { { 1, 0 }, { 0, 0 } }, vms, files));
		assertTrue(dc.checkConstraint(new int[][] { { 1, 0 }, { 0, 1 } }, vms, files));
	}

	/** With two VMs and two files the service time and energy objectives are not zeroed by integer division. */
	@Test
	void mormServiceTimeAndEnergyAreNotZero() throws Exception {
		DatacenterEOMORM dc = morm();
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10), new File("b", 10));
		double[] values = dc.objectifFunction(new int[][] { { 1, 0 }, { 0, 1 } }, vms, files);
		assertTrue(values[1] > 0, "service time " + values[1]);
		assertTrue(values[3] > 0, "energy " + values[3]);
	}

	/** Two identical individuals with infinite fitness (all weights zero) are ranked without looping forever, and a
	 * selection from fewer individuals than the population size stops instead of throwing. */
	@Test
	void infiniteFitnessTiesEndAndShortSelectionStops() throws Exception {
		DatacenterEOMORM dc = morm();
		set(dc, "numFile", 1);
		dc.setPropVariable(new float[5]);
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10));
		List<int[][]> twins = List.of(new int[][] { { 1, 0 } }, new int[][] { { 1, 0 } });
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> dc.getListOfIndividualFitness(twins, vms, files));
		assertEquals(1, dc.individualsSelection(twins, new ArrayList<>(), vms, files).size());
	}

	/** Scoring an individual whose row for a file is empty does not throw. */
	@Test
	void objectiveOfAFileWithoutReplicaDoesNotThrow() throws Exception {
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10));
		ObjectifFunction of = objectiveWithOriginOn(vms.get(0));
		assertDoesNotThrow(() -> of.objectifFunctionComputation(new int[][] { { 0, 0 } }, vms, files, vms));
	}

	/** The cost-only and energy-only objectives of a file with no replica do not throw. */
	@Test
	void partialObjectivesOfAFileWithoutReplicaDoNotThrow() throws Exception {
		List<Vm> vms = vms(1000, 1000);
		List<File> files = List.of(new File("a", 10));
		ObjectifFunction of = objectiveWithOriginOn(vms.get(0));
		int[][] empty = { { 0, 0 } };
		assertDoesNotThrow(() -> of.objectifFunctionCost(empty, vms, files, vms));
		assertDoesNotThrow(() -> of.objectifFunctionEnergyConsump(empty, vms, files, vms));
	}

	/** Scoring a file that every VM holds keeps the read totals carried in from earlier files. */
	@Test
	void fileByFileObjectiveKeepsCarriedReadsWhenNoReadIsCounted() throws Exception {
		List<Vm> vms = vms(1000, 1000);
		ObjectifFunction of = new ObjectifFunction(1, 0, 0, 1, 0, 0, null, new HashMap<>());
		double[] values = of.objectifFunctionFileComputation(new int[] { 1, 1 }, vms, new File("a", 10), new int[2], 0, 5, 0,
				0, 7, 0);
		assertEquals(5.0, values[0]);
		assertEquals(7.0, values[3]);
	}

	/** An objective function of weights 1 whose file "a" has its origin on the given VM. */
	private static ObjectifFunction objectiveWithOriginOn(Vm vm) {
		HashMap<String, Vm> origin = new HashMap<>();
		origin.put("a", vm);
		return new ObjectifFunction(1, 1, 1, 1, 1, 1, null, origin);
	}

	private static DatacenterEOMORM morm() throws Exception {
		DatacenterEOMORM dc = new DatacenterEOMORM("MORM_T0", initCharacteristics(),
				new VmAllocationPolicySimple(hosts()), 0, 1);
		set(dc, "numVm", 2);
		set(dc, "numFile", 2);
		dc.setFailureProb(new float[] { 0.1f, 0.1f });
		return dc;
	}

	private static void set(Object o, String name, int value) throws Exception {
		Field f = DatacenterEOMORM.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}
}
