package pelnerix;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

/**
 * Sets up an experiment on a homogeneous data-centre. Imposes a distribution and schedules cloudlets.
 * 
 * Cloudlet submission times follow an exponential distribution and file requests follow a Zipf distribution.
 * No cloudlets are added while the simulation runs.
 *
 */
public class Experience1_Factory extends ExperimentTemplate {

	
	/**
	 * Counts the experiments set up so far and picks the seed for the next one; shared by every
	 * instance of this class.
	 */
	static int nbExp= 0;
	/**
	 * One seed per experiment; it is read at allSeed[nbExp] and must have at least as many entries
	 * as there are experiments, or the array index throws.
	 */
	static long allSeed[] = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 
			177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 
			81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58 };
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Uses the shared counter, so each call takes the next seed and the order of calls fixes which
	 * seed each experiment gets.
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		// The exponential parameter is a third of the submission window, so the last cloudlet is
		// not always at the window's end.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		
		// Passes NB_FILE+1 as the upper bound, next to the lower bound of 1.
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		// Files must exist before the VMs, because createVms takes the file list.
		filelist = createFile();

		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);

		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
		
		broker.submitVmList(vmlist);

		clBroker.submitCloudlet(cloudletlist);
		// submit Files to be stored on VMs to the broker
		clBroker.submitFiles(filelist);
		// Moved forward only after the seed is read, so the next call uses the next seed.
		nbExp++;
		return clBroker;
	}
	
	protected static List<File> createFile() {

		// Create a list to store files.
		List<File> fileList = new ArrayList<File>();

		File file = null;
		int file_size;
		int sizeFileList[]= {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			// Add files to be uploaded on the datacenter at start-up time. File sizes cycle through the
			// minimum, the average and the maximum file size.

			file_size =sizeFileList[Math.floorMod(i, sizeFileList.length)] ;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file whose parameters are rejected is still added as null, so the list always
				// has NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}
	

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,
			DatacenterSLO datacenter) throws InterruptedException{

		//do nothing for our first dataset

	}

}
