package dorraLix;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerSpaceShared;
import org.cloudbus.cloudsim.ResCloudlet;

/**
 * 
 *  * This class is a new modified version of CloudletSchedulerSpaceShared:
 * 		* a cloudlet without enough free PEs always goes to the waiting list
 * 		* the estimated finish time of a queued cloudlet includes the remaining work of all executing and waiting cloudlets
 *
 */

public class CloudletSchedulerSpaceSharedNewEst extends CloudletSchedulerSpaceShared{
	
	
    /**
     * Submits a cloudlet and returns its estimated finish time.
     *
     * @param cloudlet
     * @param fileTransferTime  time spent transferring the required files
     * @return the estimated finish time
     */
	@Override
	public double cloudletSubmit(Cloudlet cloudlet, double fileTransferTime) {
		 // it can go to the exec list
		if ((currentCpus - usedPes) >= cloudlet.getNumberOfPes()) {
			// Enough free PEs: the cloudlet starts at once and its PEs count as used.
			ResCloudlet rcl = new ResCloudlet(cloudlet);
			rcl.setCloudletStatus(Cloudlet.INEXEC);
			for (int i = 0; i < cloudlet.getNumberOfPes(); i++) {
				// Every PE index is recorded on machine 0.
				rcl.setMachineAndPeId(0, i);
			}

			getCloudletExecList().add(rcl);
			usedPes += cloudlet.getNumberOfPes();
		} else {// no enough free PEs: go to the waiting queue
			
			// A queued cloudlet's estimate is the remaining work of all running cloudlets plus all
			// waiting ones, run one after another at the average per-PE MIPS, plus its own run
			// time.
			double estimatedFinishTime = this.getWaitingTime() + this.getExecTime(cloudlet);
			ResCloudlet rcl = new ResCloudlet(cloudlet);
			rcl.setCloudletStatus(Cloudlet.QUEUED);
			getCloudletWaitingList().add(rcl);
			return estimatedFinishTime;
		}

		// estimate finish time of cloudlets in the execution queue
		double capacity = 0.0;
		int cpus = 0;
		for (Double mips : getCurrentMipsShare()) {
			capacity += mips;
			if (mips > 0) {
				cpus++;
			}
		}
		currentCpus = cpus;
		// Only PEs with a share above zero count; if none do, the division gives NaN or infinity.
		capacity /= cpus;
		
        // File transfer time is turned into extra instructions at the per-PE rate: 1000 MIPS and 2
        // s add 2000 MI.
        double extraSize = capacity * fileTransferTime;
        long length = cloudlet.getCloudletLength();
        length += extraSize;
        // The cloudlet's length is changed for good, so later estimates include the transfer work.
        cloudlet.setCloudletLength(length);
		// This estimate is relative, because the current clock is not added.
		return cloudlet.getCloudletLength() / capacity;
	}
	
	
	 /**
     *The method returns a cloudletEstimatedFinishTime; the waiting time is only counted when there are not enough free PEs
     *
     * @param cloudlet
     */
	public double cloudletEstimatedFinishTime(Cloudlet cloudlet, double fileTransferTime) {
		// Same test as cloudletSubmit, but nothing is queued and the cloudlet length is left
		// unchanged.
		if ((currentCpus - usedPes) < cloudlet.getNumberOfPes()) {
			
			return this.getWaitingTime() + this.getExecTime(cloudlet);
		} 

		// estimate finish time of cloudlets in the execution queue
		double capacity = 0.0;
		int cpus = 0;
		for (Double mips : getCurrentMipsShare()) {
			capacity += mips;
			if (mips > 0) {
				cpus++;
			}
		}
		// This estimate still updates currentCpus.
		currentCpus = cpus;
		capacity /= cpus;
		
        double extraSize= capacity * fileTransferTime;
        long length = cloudlet.getCloudletLength();
        length += extraSize;		
		return length / capacity;
	}
	
	/**
     *The method returns a cloudletEstimatedFinishTime without any file transfer time
     *  
     * @param cloudlet
     * @pre $none
     * @post $none
     */
	public double cloudletEstimatedFinishTime(Cloudlet cloudlet) {
		return cloudletEstimatedFinishTime(cloudlet, 0.0);
	}
	
	/**
	 * @return the amount of waiting time
	 */
	protected double getWaitingTime() {
		double time = 0.0;
		Double smips = 0.0;
		int cpus = 0;
		for (Double mips : getCurrentMipsShare()) {
			smips += mips;
			if (mips > 0) {
				cpus++;
			}
		}
		smips = smips / (double) cpus;

		for (ResCloudlet rcl : getCloudletExecList()) {
			// Running cloudlets count only their remaining length; waiting ones count their full
			// length.
			double ln = rcl.getRemainingCloudletLength();
			time += ln / smips;
		}

		for (ResCloudlet rcl : getCloudletWaitingList()) {
			double ln = rcl.getCloudletLength();
			time += ln / smips;
		}

		return time;
	}
	
	protected double getExecTime(Cloudlet cl) {
		Double clLength = (double) cl.getCloudletLength();
		Double smips = 0.0;
		int cpus = 0;
		for (Double mips : getCurrentMipsShare()) {
			smips += mips;
			if (mips > 0) {
				cpus++;
			}
		}
		smips = smips / (double) cpus;


		return clLength / smips;

	}
}
