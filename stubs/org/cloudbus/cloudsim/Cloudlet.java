// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.List;

/** A task: a length in MI to run on a number of PEs of one VM, reading some files first. */
public class Cloudlet {
	public static final int QUEUED = 2;
	public static final int INEXEC = 3;
	static final int SUCCESS = 4;

	private final int cloudletId;
	private long cloudletLength;
	private final int pesNumber;
	protected long cloudletFileSize;
	private final List<String> requiredFiles = new ArrayList<>();
	private int userId = -1;
	private int vmId = -1;
	private int status;

	public Cloudlet(final int cloudletId, final long cloudletLength, final int pesNumber, final long cloudletFileSize,
			final long cloudletOutputSize, final UtilizationModel utilizationModelCpu,
			final UtilizationModel utilizationModelRam, final UtilizationModel utilizationModelBw) {
		this.cloudletId = cloudletId;
		this.cloudletLength = cloudletLength;
		this.pesNumber = pesNumber;
		this.cloudletFileSize = cloudletFileSize;
	}

	public boolean addRequiredFile(final String fileName) {
		return requiredFiles.add(fileName);
	}

	public long getCloudletFileSize() {
		return cloudletFileSize;
	}

	public int getCloudletId() {
		return cloudletId;
	}

	public long getCloudletLength() {
		return cloudletLength;
	}

	public int getNumberOfPes() {
		return pesNumber;
	}

	public List<String> getRequiredFiles() {
		return requiredFiles;
	}

	public int getUserId() {
		return userId;
	}

	public int getVmId() {
		return vmId;
	}

	public boolean isFinished() {
		return status == SUCCESS;
	}

	void setCloudletStatus(int status) {
		this.status = status;
	}

	public boolean setCloudletLength(final long cloudletLength) {
		this.cloudletLength = cloudletLength;
		return true;
	}

	/** Nothing is kept: the project reads no cost back from a cloudlet. */
	public void setResourceParameter(final int resourceID, final double costPerCPU, final double costPerBw) {
	}

	public void setUserId(final int id) {
		this.userId = id;
	}

	public void setVmId(final int vmId) {
		this.vmId = vmId;
	}
}
