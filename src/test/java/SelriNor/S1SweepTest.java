package SelriNor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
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
import org.junit.jupiter.api.io.TempDir;

import setup.HarddriveStorageNew;

/** Faults of DrasaVik also found in SelriNor: three random replicas on too few VMs, first fit beyond the share. */
class S1SweepTest {
	private static final int USER = 0;

	@TempDir
	Path dir;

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

	/** Files that fall beyond the share of VMs are not stacked on one VM past its capacity. */
	@Test
	void firstFitFallbackCountsFilesAlreadyPlaced() throws Exception {
		// share of 3 VMs of 99 holds one file of 50 each; files 4 and 5 go to VMs 3 and 4
		List<Vm> vms = vms(99, 99, 99, 99, 99, 99);
		List<File> files = new ArrayList<>();
		HashMap<String, Vm> origin = new HashMap<>();
		Vm elsewhere = new Vm(99, USER, 1000, 1, 1024, 1000, 1000, null, "Xen", 21001, new CloudletSchedulerTimeShared());
		for (int i = 0; i < 5; i++) {
			files.add(new File("f" + i, 50));
			origin.put("f" + i, elsewhere);
		}
		FirstFitNoBN ff = new FirstFitNoBN(vms, files, origin, null);
		ff.setPropVm(0.5f);
		int[][] placed = ff.runningAlgo();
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

	private static List<Vm> vms(int... disks) {
		List<Vm> vms = new ArrayList<>();
		try {
			for (int id = 0; id < disks.length; id++)
				vms.add(new Vm(id, USER, 1000, 1, 1024, 1000, 1000, new HarddriveStorageNew(disks[id]), "Xen",
						11001 + id, new CloudletSchedulerTimeShared()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return vms;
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
