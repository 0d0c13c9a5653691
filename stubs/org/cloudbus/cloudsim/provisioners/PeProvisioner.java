// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.provisioners;

/** The MIPS of one processing element. */
public abstract class PeProvisioner {
	private final double mips;

	public PeProvisioner(double mips) {
		this.mips = mips;
	}

	public double getMips() {
		return mips;
	}
}
