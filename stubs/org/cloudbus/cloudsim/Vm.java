// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/**
 * A virtual machine with a disk of its own holding files. Its place is given by hierName =
 * region*10000 + datacenter*1000 + node.
 */
public class Vm {
	private final int id;
	private final int userId;
	private final double mips;
	private final int numberOfPes;
	private final int ram;
	private final long bw;
	private final long size;
	private final Storage storage;
	private final int hierName;
	private final CloudletScheduler cloudletScheduler;

	public Vm(int id, int userId, double mips, int numberOfPes, int ram, long bw, long size, Storage storage,
			String vmm, int hierName, CloudletScheduler cloudletScheduler) {
		this.id = id;
		this.userId = userId;
		this.mips = mips;
		this.numberOfPes = numberOfPes;
		this.ram = ram;
		this.bw = bw;
		this.size = size;
		this.storage = storage;
		this.hierName = hierName;
		this.cloudletScheduler = cloudletScheduler;
	}

	public double addFile(File file) {
		return storage.addFile(file);
	}

	public boolean contains(File file) {
		return storage.contains(file);
	}

	public boolean contains(String fileName) {
		return storage.contains(fileName);
	}

	public double deleteFileFromStorage(String fileName) {
		return storage.deleteFile(storage.getFile(fileName));
	}

	public CloudletScheduler getCloudletScheduler() {
		return cloudletScheduler;
	}

	/** The VM's RAM while it has cloudlets to run, else 0. */
	public int getCurrentRequestedRam() {
		return cloudletScheduler.isRunning() ? ram : 0;
	}

	public int getHierName() {
		return hierName;
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	/** MIPS of each PE. */
	public double getMips() {
		return mips;
	}

	public int getNumberOfPes() {
		return numberOfPes;
	}

	public int getRam() {
		return ram;
	}

	public long getBw() {
		return bw;
	}

	public int getRegion() {
		return hierName / 10000;
	}

	/** The datacenter inside the region. */
	public int getSubRegion() {
		return (hierName / 1000) % 10;
	}

	public long getSize() {
		return size;
	}

	public Storage getStorage() {
		return storage;
	}
}
