package dalveZo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**
 * Experiment where every cloudlet is sent at once with an exponential arrival distribution;
 * nothing is added after the simulation starts.
 */
public class Experience1_Factory extends ExperimentTemplate {

	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Counts the runs already set up; it selects the seed, so more than 25 runs in one process
	 * overflow allSeed.
	 */
	static int nbExp;
	// one seed per run, indexed by nbExp
	static long[] allSeed = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, // 10
			782309194, 5540006, 10, 6, 602071182, 823, // 16
			0, // 17
			81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58 }; // 25

	/**
	 * Generate the Distribution for this experience
	 * 
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);

		// The exponential distribution uses a third of LAST_CLOUDLET_SEND as its parameter, and
		// the broker gets the extra true flag that the other experiments omit.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND / 3);
		// Zipf range 1 to NB_FILE + 1 so that every file index can be drawn.
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		// Send of the Files and Virtual Machines
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		// Incremented last so the next run takes the next seed.
		nbExp++;
		return clBroker;
	}

	/**
	 * Create 3 types of file, used in turn: FILE_SIZE_MIN,
	 * (FILE_SIZE_MAX+FILE_SIZE_MIN)/2 and FILE_SIZE_MAX
	 */
	protected static List<File> createFile() {
		// create the file list
		List<File> fileList = new ArrayList<File>();

		// The middle size is the rounded mean: with sizes 10 and 15 it is 13.
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };

		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle min, mid, max, min... as i grows.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			File file = null;
			try {
				// If the File constructor throws, null is added to the list, keeping the list
				// length equal to NB_FILE.
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}

			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * No cloudlets are added later in this experiment.
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,
			DatacenterEO datacenter) throws InterruptedException {

	}

}
