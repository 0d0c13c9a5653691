// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import org.cloudbus.cloudsim.provisioners.PeProvisioner;

/** A processing element (core) of a host. */
public class Pe {
	private final PeProvisioner peProvisioner;

	public Pe(int id, PeProvisioner peProvisioner) {
		this.peProvisioner = peProvisioner;
	}

	double getMips() {
		return peProvisioner.getMips();
	}
}
