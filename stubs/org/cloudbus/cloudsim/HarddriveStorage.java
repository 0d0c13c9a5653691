// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.ArrayList;
import java.util.List;

/**
 * A disk of fixed capacity holding at most one file of each name. addFile and deleteFile return the
 * time the disk takes (a seek plus size over transfer rate), which is > 0 on success, and 0 on
 * failure. Lookups return the stored File instances.
 */
public class HarddriveStorage implements Storage {
	private static final double SEEK_TIME = 0.01; // s
	private static final double TRANSFER_RATE = 100; // MB/s

	private final double capacity;
	private double currentSize;
	private final List<File> fileList = new ArrayList<>();
	private final List<String> nameList = new ArrayList<>();

	/** The name is not kept. */
	public HarddriveStorage(String name, double capacity) throws ParameterException {
		this(capacity);
	}

	public HarddriveStorage(double capacity) throws ParameterException {
		if (capacity <= 0) {
			throw new ParameterException("HarddriveStorage: capacity must be > 0");
		}
		this.capacity = capacity;
	}

	/** Fails when the file is null, a file of that name is stored, or the space is short. */
	public double addFile(File file) {
		if (file == null || contains(file.getName()) || file.getSize() > getAvailableSpace()) {
			return 0;
		}
		fileList.add(file);
		nameList.add(file.getName());
		currentSize += file.getSize();
		return time(file);
	}

	/** Adds each file through addFile(File); returns the summed time. */
	public double addFile(List<File> list) {
		double total = 0;
		for (File file : list) {
			total += addFile(file);
		}
		return total;
	}

	public boolean contains(File file) {
		return file != null && contains(file.getName());
	}

	public boolean contains(String fileName) {
		return nameList.contains(fileName);
	}

	/** Removes the stored file of that file's name. */
	public double deleteFile(File file) {
		int i = file == null ? -1 : nameList.indexOf(file.getName());
		if (i < 0) {
			return 0;
		}
		File stored = fileList.remove(i);
		nameList.remove(i);
		currentSize -= stored.getSize();
		return time(stored);
	}

	/** Removes the stored file through deleteFile(File) and returns it, or null. */
	public File deleteFile(String fileName) {
		File file = getFile(fileName);
		if (file != null) {
			deleteFile(file);
		}
		return file;
	}

	public double getAvailableSpace() {
		return capacity - currentSize;
	}

	public double getCapacity() {
		return capacity;
	}

	public double getCurrentSize() {
		return currentSize;
	}

	public File getFile(String fileName) {
		int i = nameList.indexOf(fileName);
		return i < 0 ? null : fileList.get(i);
	}

	/** The live list of stored names. */
	public List<String> getFileNameList() {
		return nameList;
	}

	private static double time(File file) {
		return SEEK_TIME + file.getSize() / TRANSFER_RATE;
	}
}
