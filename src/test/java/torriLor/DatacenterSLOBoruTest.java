package torriLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.hosts;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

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

import selroRa.EnergyInformations;
import setup.HarddriveStorageNew;
import setup.TestGrid;
import setup.TopologyState;
import setup.VmForBoruEC;

/** Energy bookkeeping of torriLor's DatacenterSLOBoru on transfers between VMs, and the file by file objectives. */
class DatacenterSLOBoruTest {
	@BeforeEach
	void newNetwork() {
		TopologyState.save();
	}

	@AfterEach
	void oldNetwork() {
		TopologyState.restore();
	}

	/** Without DB energy accounting, a transfer between regions puts its network energy into the datacenter totals. */
	@Test
	void transferNetworkEnergyEntersTheDatacenterTotal() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts(2);
		Probe dc = new Probe(hosts);
		VmForBoruEC src = vm(0, 11001);
		VmForBoruEC tgt = vm(1, 21001);
		dc.sendVms(List.<Vm>of(src, tgt));
		NetworkTopology.addLink(0, 1, 100, 0.05);
		dc.energyConsumedFileTransferAnotherVM(src, tgt, 100, 1);
		double charged = dc.energy().getTotalNetworkEnergy(1); // both VMs share energy profile 0
		assertTrue(charged > 0);
		assertEquals(charged, dc.getTotalNetworkEnergy(), 1e-9);
		assertEquals(dc.getTotalRamEnergy() + dc.getTotalNicEnergy() + charged, dc.getEnergyConsum(), 1e-9);
	}

	/** A cloudlet reading three files from the central DB, whose VM id is 30, is charged to that DB. */
	@Test
	void threeFilesFromOneSourceAreChargedToIt() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		Probe dc = new Probe(hosts(2));
		VmForBoruEC requestor = vm(0, 21001);
		VmForBoruEC central = vm(30, 11001);
		List<File> files = List.of(new File("A", 100), new File("B", 100), new File("C", 100));
		files.forEach(central::addFile);
		dc.sendVms(List.<Vm>of(requestor, central));
		dc.getVmList().add(requestor);
		dc.getVmList().add(central);
		dc.sendFile(files);
		dc.sendDBId(List.of(central));
		NetworkTopology.addLink(0, 30, 100, 0.05);
		Cloudlet cl = new Cloudlet(0, 1000, 1, 300, 10, new UtilizationModelFull(), new UtilizationModelFull(),
				new UtilizationModelFull());
		files.forEach(file -> cl.addRequiredFile(file.getName()));
		double[] timeAndOrigin = dc.predictFileTransferTimeBoru(requestor, cl.getRequiredFiles());
		dc.estimateEC(requestor, cl, cl.getRequiredFiles(), timeAndOrigin[0], (long) timeAndOrigin[1]);
		assertTrue(central.getEnergyConsumed() > 0, "central DB " + central.getEnergyConsumed());
	}

	/** Scoring a file that every VM holds keeps the read totals carried in from earlier files. */
	@Test
	void fileByFileObjectiveKeepsCarriedReadsWhenNoReadIsCounted() throws Exception {
		ObjectifFunction of = new ObjectifFunction(1, 0, 0, 1, 0, 0, null, new HashMap<>());
		double[] values = of.objectifFunctionFileComputation(new int[] { 1, 1 }, TestGrid.vms(1000, 1000),
				new File("a", 10), new int[2], 0, 5, 0, 0, 7, 0);
		assertEquals(5.0, values[0]);
		assertEquals(7.0, values[3]);
	}

	private static VmForBoruEC vm(int id, int hierName) throws Exception {
		return new VmForBoruEC(id, 0, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(1000), "Xen", hierName,
				new CloudletSchedulerTimeShared());
	}

	/** Gives the test access to the energy totals of the VMs' profile. */
	static class Probe extends DatacenterSLOBoru {
		Probe(List<Host> hosts) throws Exception {
			super("Boru_T0", TestGrid.characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 1, 2, 1, 1);
		}

		EnergyInformations energy() {
			return energyChar;
		}
	}
}
