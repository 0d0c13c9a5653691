// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.core.CloudSim;

/** Runs the cloudlets of one VM on the MIPS its host gives it. */
public abstract class CloudletScheduler {
	/** A cloudlet with at most this many MI left is done (this absorbs rounding). */
	static final double DONE = 1e-3;
	private List<Double> currentMipsShare = new ArrayList<>();
	/** The time up to which the cloudlets have been advanced. */
	double previousTime;
	private final List<Cloudlet> finishedList = new ArrayList<>();

	/** Accepts a cloudlet whose files take that long to arrive; returns its estimated finish time, relative to now. */
	public abstract double cloudletSubmit(Cloudlet gl, double fileTransferTime);

	/** Advances the cloudlets to that time; returns the next time something ends, or Double.MAX_VALUE. */
	abstract double updateVmProcessing(double currentTime);

	abstract boolean isRunning();

	/** MIPS of each PE of the VM. */
	public List<Double> getCurrentMipsShare() {
		return currentMipsShare;
	}

	/** Set when the VM is placed on a host, which is when it starts running. */
	void setCurrentMipsShare(List<Double> currentMipsShare) {
		this.currentMipsShare = currentMipsShare;
		this.previousTime = CloudSim.clock();
	}

	void cloudletFinish(ResCloudlet rcl) {
		rcl.setCloudletStatus(Cloudlet.SUCCESS);
		finishedList.add(rcl.getCloudlet());
	}

	/** Takes out the next finished cloudlet, or returns null. */
	Cloudlet getNextFinishedCloudlet() {
		return finishedList.isEmpty() ? null : finishedList.remove(0);
	}
}
