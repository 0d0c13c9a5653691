// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.core.CloudSim;

/**
 * All cloudlets of the VM run at once, sharing its MIPS: each gets the per-PE MIPS of the VM,
 * divided further when the running cloudlets ask for more PEs than the VM has. A cloudlet first
 * waits for its files to arrive and only then runs, so its finish time includes the transfer time.
 */
public class CloudletSchedulerTimeShared extends CloudletScheduler {
	private final List<ResCloudlet> cloudletExecList = new ArrayList<>();

	@Override
	public double cloudletSubmit(Cloudlet cloudlet, double fileTransferTime) {
		// The cloudlets already here are first brought up to now, so the newcomer shares no earlier time.
		updateVmProcessing(CloudSim.clock());
		double estimate = estimateFinishTime(cloudlet, fileTransferTime);
		ResCloudlet rcl = new ResCloudlet(cloudlet);
		rcl.setCloudletStatus(Cloudlet.INEXEC);
		rcl.transferEnd = CloudSim.clock() + fileTransferTime;
		cloudletExecList.add(rcl);
		return estimate;
	}

	/**
	 * Transfer time plus run time at the per-PE MIPS the cloudlet would get if it joined the
	 * cloudlets running on the VM now; changes nothing. Cloudlets still waiting for their files are
	 * not counted, so the estimate comes late only when running cloudlets finish first, and each
	 * finish makes the datacenter plan its next update afresh.
	 */
	protected double estimateFinishTime(Cloudlet cloudlet, double fileTransferTime) {
		int pes = cloudlet.getNumberOfPes();
		for (ResCloudlet rcl : cloudletExecList) {
			if (rcl.transferEnd <= CloudSim.clock()) {
				pes += rcl.getCloudlet().getNumberOfPes();
			}
		}
		return fileTransferTime + cloudlet.getCloudletLength() / mipsPerPe(pes);
	}

	/** MIPS each PE of a cloudlet gets when the running cloudlets use that many PEs. */
	private double mipsPerPe(int pesInUse) {
		double total = 0;
		int cpus = 0;
		for (double mips : getCurrentMipsShare()) {
			total += mips;
			if (mips > 0) {
				cpus++;
			}
		}
		return total / Math.max(cpus, pesInUse);
	}

	@Override
	double updateVmProcessing(double currentTime) {
		double t = previousTime;
		while (true) {
			// Between t and the next transfer end or finish, the share of each running cloudlet is fixed.
			int pes = 0;
			for (ResCloudlet rcl : cloudletExecList) {
				if (rcl.transferEnd <= t) {
					pes += rcl.getCloudlet().getNumberOfPes();
				}
			}
			double rate = mipsPerPe(pes);
			double next = Double.MAX_VALUE;
			for (ResCloudlet rcl : cloudletExecList) {
				next = Math.min(next, rcl.transferEnd > t ? rcl.transferEnd : t + rcl.remaining() / rate);
			}
			double end = Math.min(next, currentTime);
			boolean finished = false;
			for (Iterator<ResCloudlet> it = cloudletExecList.iterator(); it.hasNext();) {
				ResCloudlet rcl = it.next();
				if (rcl.transferEnd <= t) {
					rcl.progress(rate * (end - t));
					if (rcl.remaining() <= DONE) {
						it.remove();
						cloudletFinish(rcl);
						finished = true;
					}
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
		return !cloudletExecList.isEmpty();
	}
}
