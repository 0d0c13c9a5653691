/*
 * Runs three dorraLix datacenters in small setups and checks one outcome of each. The PEPR test
 * runs a full CloudSim simulation and counts the copies of file A left afterwards. The BORU test
 * calls the prediction and energy methods directly. The MORM test checks that cloned placement
 * matrices share no rows. Each test starts its own CloudSim. The network topology is saved before
 * each test and restored after it.
 */
package dorraLix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static setup.TestGrid.characteristics;
import static setup.TestGrid.hosts;
import static setup.TestGrid.vms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import setup.HarddriveStorageNew;
import setup.TopologyState;

/** The flat EC datacenters of dorraLix: PEPR replica eviction, BORU cloudlets that read several files, MORM clones. */
class FlatECDatacentersTest {
	@BeforeEach
	void newNetwork() {
		// NetworkTopology links are static and survive between tests, so each test's addLink calls
		// are rolled back after it.
		TopologyState.save();
	}

	@AfterEach
	void oldNetwork() {
		TopologyState.restore();
	}

	/** After ten submissions that meet the SLO without the file, PEPR evicts one of its two copies. */
	@Test
	void peprEvictsAReplicaAfterTenSubmissionsWithinTheSlo() throws Exception {
		// CloudSim must be initialised before the broker and datacenter are built, because
		// entities register with the running simulation when they are constructed.
		CloudSim.init(1, Calendar.getInstance(), false);
		DatacenterBroker broker = new DatacenterBroker("Broker_T0"); // id 0, the VMs' user
		List<Host> hosts = hosts(2);
		DatacenterPEPREC dc = new DatacenterPEPREC("PEPR_T0", characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 1);
		dc.setResponseTimeSLO(1000);
		List<Vm> vms = vms(1000, 1000, 1000);
		// VM 0 is where every cloudlet runs, and it holds no copy of A, so every request has to
		// read a remote replica from VM 1 or VM 2.
		vms.get(1).addFile(new File("A", 100));
		vms.get(2).addFile(new File("A", 100));
		NetworkTopology.addLink(0, 1, 1000, 0.01);
		NetworkTopology.addLink(0, 2, 1000, 0.01);
		broker.submitVmList(vms);
		List<Cloudlet> cloudlets = new ArrayList<>();
		// Eleven identical cloudlets, each pinned to VM 0 and requiring A, give the datacenter
		// repeated reads of A within the generous 1000 SLO.
		for (int id = 0; id < 11; id++) {
			Cloudlet cl = new Cloudlet(id, 1000, 1, 100, 10, new UtilizationModelFull(), new UtilizationModelFull(),
					new UtilizationModelFull());
			cl.setUserId(broker.getId());
			cl.setVmId(0);
			cl.addRequiredFile("A");
			cloudlets.add(cl);
		}
		broker.schedule(broker.getId(), 0, CloudSimTags.CLOUDLET_SUBMIT, cloudlets);
		CloudSim.startSimulation();
		// The sum counts the surviving copies of A. Exactly 1 rules out both no eviction and the
		// loss of both copies.
		assertEquals(1, (vms.get(1).contains("A") ? 1 : 0) + (vms.get(2).contains("A") ? 1 : 0), "copies of A left");
	}

	/** A cloudlet reading two files from the central DB is charged from that DB instead of failing. */
	@Test
	void boruChargesACloudletThatReadsTwoFiles() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts(1);
		DatacenterBoruEC dc = new DatacenterBoruEC("Boru_T0", characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 1, 1, 1,
				false);
		// Both files live only on the central VM (id 1, hier 11001), linked to the requestor (id
		// 0, hier 21001) at bandwidth 100 and latency 0.05.
		VmForBoruEC central = new VmForBoruEC(1, 0, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(1000), "Xen", 11001,
				new CloudletSchedulerTimeShared());
		VmForBoruEC requestor = new VmForBoruEC(0, 0, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(1000), "Xen", 21001,
				new CloudletSchedulerTimeShared());
		List<File> files = List.of(new File("A", 100), new File("B", 100));
		files.forEach(central::addFile);
		dc.getVmList().add(requestor);
		dc.getVmList().add(central);
		dc.sendFile(files);
		dc.sendDBId(List.of(central, requestor));
		NetworkTopology.addLink(0, 1, 100, 0.05);
		Cloudlet cl = new Cloudlet(0, 1000, 1, 200, 10, new UtilizationModelFull(), new UtilizationModelFull(),
				new UtilizationModelFull());
		cl.addRequiredFile("A");
		cl.addRequiredFile("B");
		// Element 0 of the prediction is passed on as the transfer time and element 1 as the
		// origin.
		double[] timeAndOrigin = dc.predictFileTransferTimeBoru(requestor, cl.getRequiredFiles());
		double energy = dc.estimateEC(requestor, cl, cl.getRequiredFiles(), timeAndOrigin[0], timeAndOrigin[1]);
		// The central VM's own energy counter must also rise, not just the returned estimate.
		assertTrue(energy > 0 && central.getEnergyConsumed() > 0, "energy " + energy + ", central DB " + central.getEnergyConsumed());
	}

	/** Mutating one MORM clone changes neither its parent nor the other clones of that parent. */
	@Test
	void mormClonesAreCopies() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = hosts(1);
		DatacenterMORMEC dc = new DatacenterMORMEC("MORM_T0", characteristics(hosts), new VmAllocationPolicySimple(hosts), 0, 1);
		int[][] parent = { { 1, 0 }, { 0, 1 } };
		// The assertions read clones 0 and 1, so one parent must yield at least two clones.
		// Zeroing a cell of clone 0 then shows whether any row is shared.
		List<int[][]> clones = dc.cloneIndividuals(List.<int[][]>of(parent));
		clones.get(0)[0][0] = 0;
		assertEquals(1, parent[0][0], "parent");
		assertEquals(1, clones.get(1)[0][0], "second clone");
	}
}
