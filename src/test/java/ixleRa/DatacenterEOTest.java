package ixleRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.hosts;
import static setup.TestGrid.vms;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selroRa.EnergyInformations;
import setup.TestGrid;

/** Idle energy bookkeeping of ixleRa's DatacenterEO on one VM. */
class DatacenterEOTest {

	/** One idle update charges the VM's own ram and network totals once, as much as the datacenter totals. */
	@Test
	void idleUpdateChargesEachVmOnce(@TempDir Path dir) throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts();
		Probe dc = new Probe(hosts, dir.resolve("r.csv").toString());
		List<Vm> vms = vms(1000);
		dc.sendVms(vms);
		dc.schedule(dc.getId(), 0, CloudSimTags.VM_CREATE, vms.get(0));
		dc.schedule(dc.getId(), 10, 300);
		CloudSim.startSimulation();
		assertTrue(dc.getTotalRamEnergy() > 0);
		assertEquals(dc.getTotalRamEnergy(), dc.energy().getTotalRamEnergyVm(0), 1e-9);
		assertEquals(dc.getTotalNetworkEnergy(), dc.energy().getTotalNetworkEnergyVm(0), 1e-9);
	}

	/** Gives the test access to the per-VM totals. */
	static class Probe extends DatacenterEO {
		Probe(List<Host> hosts, String path) throws Exception {
			super("EO_T0", TestGrid.characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 1, true, path);
		}

		EnergyInformations energy() {
			return energyChar;
		}
	}
}
