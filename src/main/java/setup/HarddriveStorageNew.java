/*
 * Hard-drive storage that also keeps its own list of the File objects it accepted, so a file can
 * be found by name without the superclass lookup. Adding a file, and lookups with update set,
 * stamp the file's transaction time with the current simulation clock.
 */
package setup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.core.CloudSim;

public class HarddriveStorageNew extends HarddriveStorage {
	
	protected List<File> fileList;
	
	public HarddriveStorageNew(String name, double totalCapacity) throws ParameterException {
		super(name, totalCapacity);
		fileList = new ArrayList<File>();
	}
	
	public HarddriveStorageNew(double totalCapacity) throws ParameterException {
		super(totalCapacity);
		fileList = new ArrayList<File>();
	}
	
	@Override
	public File getFile(String name) {
		return getFile(name, true);
	}
	
	/**
	 * With update false the result comes from the local list alone. With update true it is
	 * replaced by the superclass lookup and, when found, stamped with CloudSim.clock().
	 */
	public File getFile(String name, boolean update) {
		File obj = null;
		
		Iterator<File> it = fileList.iterator();
		File tempFile = null;
		
		while (it.hasNext()) {
			tempFile = it.next();
			if (tempFile.getName().equals(name)) {
				obj = tempFile;
				break;
			}
		}
		if (update) {
		obj = super.getFile(name);
		if (obj != null) {
			obj.setTransactionTime(CloudSim.clock());
		}
		}
		return obj;
	}
	
	@Override
	public double addFile(File file) {
		double result = super.addFile(file);
		if (result > 0) {
			fileList.add(file);
			file.setTransactionTime(CloudSim.clock());
		}
		
		return result;
	}
	
	@Override
	public double deleteFile(File file) {
		double result = super.deleteFile(file);
		if (result > 0) {
			fileList.remove(file);
		}
		
		return result;
	}
	
}
