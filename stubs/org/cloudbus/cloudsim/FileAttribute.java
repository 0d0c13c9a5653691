// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/** Metadata of a File; the File reads and writes these fields. */
public class FileAttribute {
	int checksum;
	double transactionTime;
	double lastUpdateTime;

	public double getLastUpdateTime() {
		return lastUpdateTime;
	}
}
