// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.provisioners;

public class PeProvisionerSimple extends PeProvisioner {
	public PeProvisionerSimple(double availableMips) {
		super(availableMips);
	}
}
