// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import org.cloudbus.cloudsim.core.CloudSim;

/** A cloudlet inside a scheduler, with the work done so far and the time its file transfer ends. */
public class ResCloudlet {
	private final Cloudlet cloudlet;
	private double finishedSoFar;
	/** Execution starts once the required files have arrived (set by the time-shared scheduler). */
	double transferEnd = CloudSim.clock();

	public ResCloudlet(Cloudlet cloudlet) {
		this.cloudlet = cloudlet;
	}

	/** Advance reservations are not modelled: the extra arguments are ignored. */
	public ResCloudlet(Cloudlet cloudlet, long startTime, int duration, int reservID) {
		this(cloudlet);
	}

	public Cloudlet getCloudlet() {
		return cloudlet;
	}

	public long getCloudletLength() {
		return cloudlet.getCloudletLength();
	}

	public long getRemainingCloudletLength() {
		return (long) remaining();
	}

	/** MI still to run; read from the cloudlet's current length, which a scheduler may extend. */
	double remaining() {
		return cloudlet.getCloudletLength() - finishedSoFar;
	}

	void progress(double mi) {
		finishedSoFar += mi;
	}

	public boolean setCloudletStatus(int status) {
		cloudlet.setCloudletStatus(status);
		return true;
	}

	/** PEs are not tracked one by one. */
	public void setMachineAndPeId(int machineId, int peId) {
	}
}
