package setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;
import org.junit.jupiter.api.Test;

/** Where the Het and Boru datacenters put each VM, with hosts and VMs sized as their templates size them. */
class VmPlacementTest {
	private static final int USER = 3;

	@Test
	void hetPutsEachVmOnTheHostOfItsRegionAndDatacenter() {
		// 2 regions of 2 datacenters, one host a datacenter (id region*10+dc) for its 2 VMs
		List<Host> hosts = new ArrayList<>();
		for (int reg = 1; reg <= 2; reg++)
			for (int dc = 1; dc <= 2; dc++)
				hosts.add(host(reg * 10 + dc, 2, 1000, 2048, 2000, 2000));
		VmAllocationPolicySimple policy = new VmAllocationPolicySimpleHet(hosts);
		// placed last datacenter first, so taking the first host with room would go wrong
		for (int id = 7; id >= 0; id--) {
			int reg = id / 4 + 1, dc = id / 2 % 2 + 1, node = id % 2 + 1;
			Vm vm = vm(id, 1000, 1, 1024, 1000, 1000, reg * 10000 + dc * 1000 + node);
			assertTrue(policy.allocateHostForVm(vm));
			assertEquals(reg * 10 + dc, policy.getHost(id, USER).getId(), "host of VM " + vm.getHierName());
		}
	}

	@Test
	void boruPutsDatabaseVmsOnHostZeroAndComputeVmsOnTheOthers() {
		// as the Boru mains build them: one 32-PE DB host (id 0), then hosts 1..N of VM_PER_HOST=2 PEs
		List<Host> hosts = new ArrayList<>();
		hosts.add(host(0, 32, 64000, 1048576, 65536, 1048576L * 1024));
		hosts.add(host(1, 2, 2000, 4096, 2000, 100000));
		hosts.add(host(2, 2, 2000, 4096, 2000, 100000));
		VmAllocationPolicySimple policy = new VmAllocationPolicySimpleBoruEC(hosts);
		List<Vm> vms = new ArrayList<>();
		// central DB VM, then one DB VM a region (hierName reg*10000+1001), then compute VMs
		vms.add(vm(0, ExperimentTemplate_Boru.CENTRAL_DB_VM_MIPS, ExperimentTemplate_Boru.CENTRAL_DB_VM_PES_NB,
				ExperimentTemplate_Boru.CENTRAL_DB_VM_RAM, ExperimentTemplate_Boru.CENTRAL_DB_VM_BW,
				ExperimentTemplate_Boru.CENTRAL_DB_VM_SIZE, 11001));
		for (int reg = 2; reg <= 3; reg++)
			vms.add(vm(reg - 1, ExperimentTemplate_Boru.DATACENTER_DB_VM_MIPS, ExperimentTemplate_Boru.DATACENTER_DB_VM_PES_NB,
					ExperimentTemplate_Boru.DATACENTER_DB_VM_RAM, ExperimentTemplate_Boru.DATACENTER_DB_VM_BW,
					ExperimentTemplate_Boru.DATACENTER_DB_VM_SIZE, reg * 10000 + 1001));
		int[] computeNames = { 22001, 22002, 32001, 32002 };
		for (int i = 0; i < computeNames.length; i++)
			vms.add(vm(3 + i, 1000, 1, 1024, 1000, 1000, computeNames[i]));
		// host 0 still has room for the compute VMs, but they fill hosts 1 and 2 in turn
		int[] expectedHost = { 0, 0, 0, 1, 1, 2, 2 };
		for (Vm vm : vms) {
			assertTrue(policy.allocateHostForVm(vm));
			assertEquals(expectedHost[vm.getId()], policy.getHost(vm.getId(), USER).getId(), "host of VM " + vm.getHierName());
		}
	}

	private static Host host(int id, int pes, double mips, int ram, long bw, long storage) {
		List<Pe> peList = new ArrayList<>();
		for (int j = 0; j < pes; j++)
			peList.add(new Pe(j, new PeProvisionerSimple(mips)));
		return new Host(id, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
				new VmSchedulerTimeShared(peList));
	}

	private static Vm vm(int id, double mips, int pes, int ram, long bw, long size, int hierName) {
		return new Vm(id, USER, mips, pes, ram, bw, size, null, "Xen", hierName, new CloudletSchedulerTimeShared());
	}
}
