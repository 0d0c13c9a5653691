package setup;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.UtilizationModel;

/**
 * A Cloudlet that reads a file, with the times the datacenters stamp on it (send, execution and
 * transfer) and whether it had to wait for its VM to wake up, and since when.
 */
public class CloudletForFile extends Cloudlet {

	private double sendTime;
	private double executionTime;
	private double transferTime;
	private boolean waitingToWake;
	private double waitingToWakeTime;

	public CloudletForFile(int cloudletId, long cloudletLength, int pesNumber, long cloudletFileSize,
			long cloudletOutputSize, UtilizationModel utilizationModelCpu, UtilizationModel utilizationModelRam,
			UtilizationModel utilizationModelBw) {
		super(cloudletId, cloudletLength, pesNumber, cloudletFileSize, cloudletOutputSize, utilizationModelCpu,
				utilizationModelRam, utilizationModelBw);
	}

	/**
	 * The size of the file the cloudlet reads, returned from then on by getCloudletFileSize().
	 */
	public void setCloudletFileSize(int cloudletFileSize) {
		this.cloudletFileSize = cloudletFileSize;
	}

	public double getSendTime() {
		return sendTime;
	}

	public void setSendTime(double sendTime) {
		this.sendTime = sendTime;
	}

	public double getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(double executionTime) {
		this.executionTime = executionTime;
	}

	public double getTransferTime() {
		return transferTime;
	}

	public void setTransferTime(double transferTime) {
		this.transferTime = transferTime;
	}

	public boolean isWaitingToWake() {
		return waitingToWake;
	}

	public void setWaitingToWake(boolean waitingToWake) {
		this.waitingToWake = waitingToWake;
	}

	public double getWaitingToWakeTime() {
		return waitingToWakeTime;
	}

	public void setWaitingToWakeTime(double waitingToWakeTime) {
		this.waitingToWakeTime = waitingToWakeTime;
	}
}
