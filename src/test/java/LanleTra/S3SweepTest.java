package LanleTra;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;
import org.junit.jupiter.api.Test;

import setup.HarddriveStorageNew;

/** Sweep of the MORM mends into LanleTra: infinite fitness ties, a short selection pool, files without replica. */
class S3SweepTest {

	/** Two identical individuals with infinite fitness (all weights zero) are ranked without looping forever, and a
	 * selection from fewer individuals than the population size stops instead of throwing. */
	@Test
	void infiniteFitnessTiesEndAndShortSelectionStops() throws Exception {
		DatacenterEOMORM dc = new DatacenterEOMORM("MORM_S3", characteristics(), new VmAllocationPolicySimple(hosts()), 0, 1);
		set(dc, "numVm", 2);
		set(dc, "numFile", 1);
		dc.setFailureProb(new float[] { 0.1f, 0.1f });
		dc.setPropVariable(new float[5]);
		List<Vm> vms = vms();
		List<File> files = List.of(new File("a", 10));
		List<int[][]> twins = List.of(new int[][] { { 1, 0 } }, new int[][] { { 1, 0 } });
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> dc.getListOfIndividualFitness(twins, vms, files));
		assertEquals(1, dc.individualsSelection(twins, new ArrayList<>(), vms, files).size());
	}

	/** The cost-only and energy-only objectives of a file with no replica do not throw. */
	@Test
	void partialObjectivesOfAFileWithoutReplicaDoNotThrow() throws Exception {
		List<Vm> vms = vms();
		List<File> files = List.of(new File("a", 10));
		HashMap<String, Vm> origin = new HashMap<>();
		origin.put("a", vms.get(0));
		ObjectifFunction of = new ObjectifFunction(1, 1, 1, 1, 1, 1, null, origin);
		int[][] empty = { { 0, 0 } };
		assertDoesNotThrow(() -> of.objectifFunctionCost(empty, vms, files, vms));
		assertDoesNotThrow(() -> of.objectifFunctionEnergyConsump(empty, vms, files, vms));
	}

	private static List<Vm> vms() {
		List<Vm> vms = new ArrayList<>();
		try {
			for (int id = 0; id < 2; id++)
				vms.add(new Vm(id, 0, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(1000), "Xen", 11001 + id,
						new CloudletSchedulerTimeShared()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return vms;
	}

	private static void set(Object o, String name, int value) throws Exception {
		Field f = DatacenterEOMORM.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	private static List<Host> hosts() {
		List<Host> hosts = new ArrayList<>();
		List<Pe> peList = new ArrayList<>();
		peList.add(new Pe(0, new PeProvisionerSimple(1000)));
		hosts.add(new Host(0, new RamProvisionerSimple(4096), new BwProvisionerSimple(2000), 100000, peList,
				new VmSchedulerTimeShared(peList)));
		return hosts;
	}

	private static DatacenterCharacteristics characteristics() {
		CloudSim.init(1, Calendar.getInstance(), false);
		return new DatacenterCharacteristics("x86", "Linux", "Xen", hosts(), 10.0, 3.0, 0.05, 0.001, 0.0);
	}
}
