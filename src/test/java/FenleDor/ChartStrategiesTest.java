package FenleDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static setup.TestGrid.characteristics;
import static setup.TestGrid.hosts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.core.CloudSim;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bribeDor.UChart;
import SelriNor.DatacenterEOSpea2FFNoBN;
import setup.CloudletForFile;
import setup.HarddriveStorageNew;
import setup.TopologyState;

/**
 * The FenleDor chart strategies on a few VMs: VM 0 (the requester) is full with file B, VM 1 holds
 * file A, VM 2 stores C with room for A behind a slow link, and VM 3 is the only VM of a second
 * region, full with D. No VM is empty.
 */
class ChartStrategiesTest {
	private static final int USER = 0;
	private static final int[] RULES = { 1, 2, 4, 5 };

	@TempDir
	Path dir;

	private List<Vm> vms;

	@BeforeEach
	void setUp() throws Exception {
		TopologyState.save();
		CloudSim.init(1, Calendar.getInstance(), false);
		int[] hierNames = { 11001, 11002, 11003, 21001 };
		int[] disks = { 150, 1000, 1000, 150 };
		String[] held = { "B", "A", "C", "D" };
		vms = new ArrayList<>();
		for (int id = 0; id < hierNames.length; id++) {
			vms.add(new Vm(id, USER, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(disks[id]), "Xen",
					hierNames[id], new CloudletSchedulerTimeShared()));
			vms.get(id).getStorage().addFile(new File(held[id], 100));
		}
		// slow links: every transfer scores far above the 0.005 threshold
		for (int a = 0; a < vms.size(); a++)
			for (int b = a + 1; b < vms.size(); b++)
				NetworkTopology.addLink(a, b, 1, 0);
	}

	@AfterEach
	void tearDown() {
		TopologyState.restore();
	}

	/** A chart signal for A with no empty VM in the region plans no replica instead of throwing. */
	@Test
	void energyNbCCWithoutEmptyVmInRegionDoesNotThrow() throws Exception {
		Files.createDirectories(dir.resolve("EnergyNbCC_T0/XP"));
		DatacenterEnergyNbCC dc = ready(new DatacenterEnergyNbCC("EnergyNbCC_T0", characteristics(),
				new VmAllocationPolicySimple(hosts()), 0, 2, false, dir + "/EnergyNbCC_T0/XP/result_0.csv"));
		dc.SloCC = new UChart(1, RULES, 0.04, 100);
		assertEquals(0.0, strategy(dc, CloudletForFile.class, cloudlet("A")));
		assertFalse(vms.get(3).contains("A"));
	}

	/** The E2ARS fallback charges no replica transfer to a VM that stores data and has no room for it. */
	@Test
	void e2arsccFallbackSkipsAFullVmOfAnotherRegion() throws Exception {
		DatacenterE2ARSCC dc = e2arscc();
		dc.SloCC = new UChart(1, RULES, 0.04, 100);
		assertEquals(0.0, strategy(dc, Cloudlet.class, cloudlet("A")));
		assertEquals(0, dc.getReplicationEventCounter());
	}

	private DatacenterE2ARSCC e2arscc() throws Exception {
		Files.createDirectories(dir.resolve("E2ARSCC_T0/XP"));
		return ready(new DatacenterE2ARSCC("E2ARSCC_T0", characteristics(),
				new VmAllocationPolicySimple(hosts()), 0, 2, false, dir + "/E2ARSCC_T0/XP/result_0.csv"));
	}

	/** Hands the VMs to the datacenter and sets an SLO of 10 s. */
	private <T extends DatacenterEOSpea2FFNoBN> T ready(T dc) {
		dc.sendVms(vms);
		dc.getVmList().addAll(vms); // as the VM creation events do in a run
		dc.setResponseTimeSLO(10);
		return dc;
	}

	/** Runs the private processingStrategy with a breaching finish time of 100. */
	private double strategy(Object dc, Class<?> clType, CloudletForFile cl) throws Exception {
		Method m = dc.getClass().getDeclaredMethod("processingStrategy", clType, Vm.class, double.class);
		m.setAccessible(true);
		try {
			return (double) m.invoke(dc, cl, vms.get(0), 100.0);
		} catch (InvocationTargetException e) {
			throw new AssertionError("processingStrategy threw", e.getCause());
		}
	}

	private static CloudletForFile cloudlet(String... files) {
		CloudletForFile cl = new CloudletForFile(0, 1000, 1, 100, 100, new UtilizationModelFull(),
				new UtilizationModelFull(), new UtilizationModelFull());
		for (String f : files)
			cl.addRequiredFile(f);
		return cl;
	}
}
