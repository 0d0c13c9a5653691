// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.core.CloudSim;

/**
 * Each cloudlet runs on PEs of its own at the VM's per-PE MIPS; a cloudlet that finds too few free
 * PEs waits until running ones finish.
 */
public class CloudletSchedulerSpaceShared extends CloudletScheduler {
	/** PEs of the VM that have MIPS. */
	protected int currentCpus;
	/** PEs taken by running cloudlets. */
	protected int usedPes;
	private final List<ResCloudlet> cloudletExecList = new ArrayList<>();
	private final List<ResCloudlet> cloudletWaitingList = new ArrayList<>();

	/**
	 * The file transfer time is added to the cloudlet's length as work at the per-PE MIPS. Returns
	 * the run time, or 0 when the cloudlet has to wait.
	 */
	@Override
	public double cloudletSubmit(Cloudlet cloudlet, double fileTransferTime) {
		// The cloudlets already here are first brought up to now, so the newcomer shares no earlier time.
		updateVmProcessing(CloudSim.clock());
		double mips = mipsPerPe();
		cloudlet.setCloudletLength(cloudlet.getCloudletLength() + (long) (mips * fileTransferTime));
		ResCloudlet rcl = new ResCloudlet(cloudlet);
		if (currentCpus - usedPes < cloudlet.getNumberOfPes()) {
			rcl.setCloudletStatus(Cloudlet.QUEUED);
			cloudletWaitingList.add(rcl);
			return 0.0;
		}
		rcl.setCloudletStatus(Cloudlet.INEXEC);
		cloudletExecList.add(rcl);
		usedPes += cloudlet.getNumberOfPes();
		return cloudlet.getCloudletLength() / mips;
	}

	private double mipsPerPe() {
		double total = 0;
		for (double mips : getCurrentMipsShare()) {
			total += mips;
		}
		return total / currentCpus;
	}

	@Override
	void setCurrentMipsShare(List<Double> currentMipsShare) {
		super.setCurrentMipsShare(currentMipsShare);
		currentCpus = 0;
		for (double mips : currentMipsShare) {
			if (mips > 0) {
				currentCpus++;
			}
		}
	}

	@Override
	double updateVmProcessing(double currentTime) {
		double t = previousTime;
		while (true) {
			for (Iterator<ResCloudlet> it = cloudletWaitingList.iterator(); it.hasNext();) {
				ResCloudlet rcl = it.next();
				if (currentCpus - usedPes >= rcl.getCloudlet().getNumberOfPes()) {
					it.remove();
					rcl.setCloudletStatus(Cloudlet.INEXEC);
					cloudletExecList.add(rcl);
					usedPes += rcl.getCloudlet().getNumberOfPes();
				}
			}
			double rate = mipsPerPe();
			double next = Double.MAX_VALUE;
			for (ResCloudlet rcl : cloudletExecList) {
				next = Math.min(next, t + rcl.remaining() / rate);
			}
			double end = Math.min(next, currentTime);
			boolean finished = false;
			for (Iterator<ResCloudlet> it = cloudletExecList.iterator(); it.hasNext();) {
				ResCloudlet rcl = it.next();
				rcl.progress(rate * (end - t));
				if (rcl.remaining() <= DONE) {
					it.remove();
					usedPes -= rcl.getCloudlet().getNumberOfPes();
					cloudletFinish(rcl);
					finished = true;
				}
			}
			t = end;
			if (!finished && next > currentTime) {
				previousTime = currentTime;
				return next;
			}
		}
	}

	@Override
	boolean isRunning() {
		return !cloudletExecList.isEmpty() || !cloudletWaitingList.isEmpty();
	}

	@SuppressWarnings("unchecked")
	protected <T extends ResCloudlet> List<T> getCloudletExecList() {
		return (List<T>) cloudletExecList;
	}

	@SuppressWarnings("unchecked")
	protected <T extends ResCloudlet> List<T> getCloudletWaitingList() {
		return (List<T>) cloudletWaitingList;
	}
}
