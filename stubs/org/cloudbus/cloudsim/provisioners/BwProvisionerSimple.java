// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.provisioners;

public class BwProvisionerSimple extends BwProvisioner {
	public BwProvisionerSimple(long bw) {
		super(bw);
	}
}
