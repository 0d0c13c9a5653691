package dorraLix;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;

/**
 * CloudletSchedulerTimeShared that can also estimate a cloudlet's finish time without submitting
 * it, so datacenters and brokers can compare VMs.
 */
public class CloudletSchedulerTimeSharedNewEst extends CloudletSchedulerTimeShared {

	/**
	 * The finish time, relative to now, that cloudletSubmit would return for this cloudlet; the
	 * scheduler and the cloudlet are left unchanged.
	 *
	 * @param cloudlet
	 * @param fileTransferTime  time spent transferring the required files
	 */
	public double cloudletEstimatedFinishTime(Cloudlet cloudlet, double fileTransferTime) {
		return estimateFinishTime(cloudlet, fileTransferTime);
	}
}
