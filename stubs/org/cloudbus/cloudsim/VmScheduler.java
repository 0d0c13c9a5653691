// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.List;

/**
 * Shares the PEs of a host among its VMs: a VM fits when it asks for no more PEs than the host has,
 * no more MIPS per PE than a PE gives, and no more MIPS in all than are still free.
 */
public abstract class VmScheduler {
	private final int pes;
	private double peMips;
	private double availableMips;

	public VmScheduler(List<? extends Pe> pelist) {
		pes = pelist.size();
		for (Pe pe : pelist) {
			availableMips += pe.getMips();
			peMips = Math.max(peMips, pe.getMips());
		}
	}

	boolean allocatePesForVm(Vm vm) {
		double mips = vm.getMips() * vm.getNumberOfPes();
		if (vm.getNumberOfPes() > pes || vm.getMips() > peMips || mips > availableMips) {
			return false;
		}
		availableMips -= mips;
		return true;
	}

	void deallocatePesForVm(Vm vm) {
		availableMips += vm.getMips() * vm.getNumberOfPes();
	}
}
