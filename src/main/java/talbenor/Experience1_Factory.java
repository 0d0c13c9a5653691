/*
 * Builds a single-batch experiment: setupDistributions creates the file broker and fills the
 * inherited static filelist, vmlist and cloudletlist. VMs go to the datacenter broker, while
 * cloudlets and files go to the file broker. createFile must run before createVms because the VMs
 * are built from the file list. addingFutureCloudlets is empty, so no later batch is injected.
 */
package talbenor;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate {

	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		// Arrivals use an exponential law parameterised by a third of LAST_CLOUDLET_SEND, and file
		// choice is Zipf over 1 to NB_FILE+1.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		return (clBroker);
	}

	protected static List<File> createFile() {

		// Image size (MB)
		int[] sizeFileList = {(FILE_SIZE_MIN), Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		List<File> fileList = new ArrayList<File>();
		for (int cnt = 0; cnt < NB_FILE; cnt++) {
			// Sizes rotate by index, so cnt 0, 1, 2, 3 take min, midpoint, max, min.
			int file_size = sizeFileList[Math.floorMod(cnt, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(cnt), file_size);
			} catch (ParameterException e) {
				// A failed construction still adds a null entry, so the list always holds NB_FILE
				// elements.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {

	}

}
