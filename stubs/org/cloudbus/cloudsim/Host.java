// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cloudbus.cloudsim.provisioners.BwProvisioner;
import org.cloudbus.cloudsim.provisioners.RamProvisioner;

/** A physical machine: PEs, RAM, bandwidth and storage shared by the VMs placed on it. */
public class Host {
	private final int id;
	private final RamProvisioner ramProvisioner;
	private final BwProvisioner bwProvisioner;
	private long storage;
	private final int numberOfPes;
	private final VmScheduler vmScheduler;
	private final List<Vm> vmList = new ArrayList<>();

	public Host(int id, RamProvisioner ramProvisioner, BwProvisioner bwProvisioner, long storage,
			List<? extends Pe> peList, VmScheduler vmScheduler) {
		this.id = id;
		this.ramProvisioner = ramProvisioner;
		this.bwProvisioner = bwProvisioner;
		this.storage = storage;
		this.numberOfPes = peList.size();
		this.vmScheduler = vmScheduler;
	}

	public int getId() {
		return id;
	}

	int getNumberOfPes() {
		return numberOfPes;
	}

	/**
	 * Places the VM here if the host has the storage, RAM, bandwidth and PEs/MIPS it asks for; the
	 * VM's scheduler then gets its full MIPS on each of its PEs.
	 */
	public boolean vmCreate(Vm vm) {
		if (vm.getSize() > storage || !ramProvisioner.allocateRamForVm(vm)) {
			return false;
		}
		if (!bwProvisioner.allocateBwForVm(vm)) {
			ramProvisioner.deallocateRamForVm(vm);
			return false;
		}
		if (!vmScheduler.allocatePesForVm(vm)) {
			ramProvisioner.deallocateRamForVm(vm);
			bwProvisioner.deallocateBwForVm(vm);
			return false;
		}
		storage -= vm.getSize();
		vmList.add(vm);
		vm.getCloudletScheduler().setCurrentMipsShare(Collections.nCopies(vm.getNumberOfPes(), vm.getMips()));
		return true;
	}

	void vmDestroy(Vm vm) {
		if (vmList.remove(vm)) {
			storage += vm.getSize();
			ramProvisioner.deallocateRamForVm(vm);
			bwProvisioner.deallocateBwForVm(vm);
			vmScheduler.deallocatePesForVm(vm);
		}
	}

	public Vm getVm(int vmId, int userId) {
		for (Vm vm : vmList) {
			if (vm.getId() == vmId && vm.getUserId() == userId) {
				return vm;
			}
		}
		return null;
	}

	/** The host needs no link back to its datacenter here. */
	public void setDatacenter(Datacenter datacenter) {
	}
}
