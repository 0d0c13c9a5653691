// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/** A named file of a given size (MB), with a checksum and two times the project uses as access data. */
public class File {
	private final String name;
	private final int size;
	private final FileAttribute attribute = new FileAttribute();

	public File(String fileName, int fileSize) throws ParameterException {
		if (fileName == null || fileName.isEmpty() || fileSize < 0) {
			throw new ParameterException("File: invalid name or size");
		}
		name = fileName;
		size = fileSize;
	}

	/** A new file with the same name, size and attributes. */
	public File makeReplica() {
		File replica;
		try {
			replica = new File(name, size);
		} catch (ParameterException e) {
			throw new IllegalStateException(e);
		}
		replica.attribute.checksum = attribute.checksum;
		replica.attribute.transactionTime = attribute.transactionTime;
		replica.attribute.lastUpdateTime = attribute.lastUpdateTime;
		return replica;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public FileAttribute getFileAttribute() {
		return attribute;
	}

	public int getChecksum() {
		return attribute.checksum;
	}

	public boolean setChecksum(int checksum) {
		attribute.checksum = checksum;
		return true;
	}

	public double getTransactionTime() {
		return attribute.transactionTime;
	}

	public boolean setTransactionTime(double time) {
		attribute.transactionTime = time;
		return true;
	}

	public double getLastUpdateTime() {
		return attribute.lastUpdateTime;
	}

	public boolean setUpdateTime(double time) {
		attribute.lastUpdateTime = time;
		return true;
	}
}
