package setup;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.ResCloudlet;

/**
 * ResCloudletFileTransfer is a ResCloudlet that also keeps track of the time
 * spent so far on transferring the files of its Cloudlet.
 */
public class ResCloudletFileTransfer extends ResCloudlet{

	protected double transferFinishedSoFar;
	protected boolean fileTransferEnd;
	
	public ResCloudletFileTransfer(Cloudlet cloudlet) {
		super(cloudlet);
		this.transferFinishedSoFar = 0;
		this.fileTransferEnd = false;
	}
	
	public ResCloudletFileTransfer(Cloudlet cloudlet, long startTime, int duration,	int reservID) {
		super(cloudlet,startTime, duration, reservID);
		this.transferFinishedSoFar = 0;
		this.fileTransferEnd = false;
	}

	/*
	 * Adds the elapsed time to the transfer and returns the time spent beyond
	 * the transfer time (negative while the transfer is still running).
	 */
	public double updateTransferFinishedSoFar(double timeSpan) {
		// The cast requires the wrapped cloudlet to be a CloudletForFile.
		CloudletForFile cl = (CloudletForFile)getCloudlet();
		this.transferFinishedSoFar += timeSpan;
		
		// Strictly greater: a transfer that has run exactly its transfer time is not yet marked
		// ended.
		if (transferFinishedSoFar > cl.getTransferTime()) {
			fileTransferEnd = true;
		}
		// Example: transfer time 5, accumulated 7 after this call, returns 2 spare time for
		// execution.
		return transferFinishedSoFar - cl.getTransferTime();
	}
	
	public double getRemainingTransferTime() {
		CloudletForFile cl = (CloudletForFile)getCloudlet();
		return (cl.getTransferTime()-transferFinishedSoFar);
	}

	public double getTransferFinishedSoFar() {
		return transferFinishedSoFar;
	}

	public void setTransferFinishedSoFar(double transferFinishedSoFar) {
		this.transferFinishedSoFar = transferFinishedSoFar;
	}
	
	public boolean isFileTransferEnd() {
		return fileTransferEnd;
	}

	public void setFileTransferEnd(boolean fileTransferEnd) {
		this.fileTransferEnd = fileTransferEnd;
	}
	
}
