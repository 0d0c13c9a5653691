// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.provisioners;

public class RamProvisionerSimple extends RamProvisioner {
	public RamProvisionerSimple(int availableRam) {
		super(availableRam);
	}
}
