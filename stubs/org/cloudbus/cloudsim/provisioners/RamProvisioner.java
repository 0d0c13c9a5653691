// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.provisioners;

import org.cloudbus.cloudsim.Vm;

/** The RAM of a host, handed out whole to the VMs placed on it. */
public abstract class RamProvisioner {
	private int availableRam;

	public RamProvisioner(int ram) {
		this.availableRam = ram;
	}

	public boolean allocateRamForVm(Vm vm) {
		if (vm.getRam() > availableRam) {
			return false;
		}
		availableRam -= vm.getRam();
		return true;
	}

	public void deallocateRamForVm(Vm vm) {
		availableRam += vm.getRam();
	}
}
