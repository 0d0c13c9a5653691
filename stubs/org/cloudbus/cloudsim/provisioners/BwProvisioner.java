// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.provisioners;

import org.cloudbus.cloudsim.Vm;

/** The bandwidth of a host, handed out whole to the VMs placed on it. */
public abstract class BwProvisioner {
	private long availableBw;

	public BwProvisioner(long bw) {
		this.availableBw = bw;
	}

	public boolean allocateBwForVm(Vm vm) {
		if (vm.getBw() > availableBw) {
			return false;
		}
		availableBw -= vm.getBw();
		return true;
	}

	public void deallocateBwForVm(Vm vm) {
		availableBw += vm.getBw();
	}
}
