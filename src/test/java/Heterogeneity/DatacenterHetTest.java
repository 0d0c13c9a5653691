package Heterogeneity;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import setup.TestGrid;

/** VM counts that DatacenterHet derives for its switch energy shares, and the file by file objectives. */
class DatacenterHetTest {

	/** With all VMs in one datacenter the per-DC and per-region counts are that datacenter's VMs, not 0. */
	@Test
	void singleDatacenterCountsItsVms() throws Exception {
		CloudSim.init(1, Calendar.getInstance(), false);
		List<Host> hosts = new ArrayList<>();
		List<Pe> peList = new ArrayList<>();
		peList.add(new Pe(0, new PeProvisionerSimple(1000)));
		hosts.add(new Host(0, new RamProvisionerSimple(4096), new BwProvisionerSimple(2000), 100000, peList,
				new VmSchedulerTimeShared(peList)));
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics("x86", "Linux", "Xen", hosts, 10.0,
				3.0, 0.05, 0.001, 0.0);
		DatacenterHet dc = new DatacenterHet("Het_T0", characteristics, new VmAllocationPolicySimple(hosts), 0, 2,
				false, "");
		List<Vm> vms = new ArrayList<>();
		for (int id = 0; id < 2; id++)
			vms.add(new Vm(id, 0, 100, 1, 512, 100, 100, new HarddriveStorageNew(1000), "Xen", 11001 + id,
					new CloudletSchedulerTimeShared()));
		dc.sendVms(vms);
		assertEquals(2, dc.energyChar.getNbVmDc());
		assertEquals(2, dc.energyChar.getNbVmReg());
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
}
