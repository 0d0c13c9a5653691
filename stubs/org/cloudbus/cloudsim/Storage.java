// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.List;

/** A disk holding files; sizes and capacities in MB. */
public interface Storage {
	double addFile(File file);

	double addFile(List<File> list);

	boolean contains(File file);

	boolean contains(String fileName);

	double deleteFile(File file);

	File deleteFile(String fileName);

	double getAvailableSpace();

	double getCapacity();

	double getCurrentSize();

	File getFile(String fileName);

	List<String> getFileNameList();
}
