package ixtetec;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**
 * Factory for one experiment run; each call to setupDistributions consumes the next seed, so at
 * most 25 runs are possible per class load.
 */
public class Experience1_Factory extends ExperimentTemplate {

	static int nbExp;
	/**
	 * One seed per repetition, indexed by nbExp; a 26th run would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static long[] allSeed = {
			62777825, 2597643,		// repet 1 and 2
			467433109, 2517010,		// repet 3 and 4
			65860617, 303313,		// repet 5 and 6
			89, 177,				// repet 7 and 8
			9872019, 330110,		// repet 9 and 10
			782309194, 5540006,		// repet 11 and 12
			10, 6,					// repet 13 and 14
			602071182, 823, 		// repet 15 and 16
			0, 81355, 				// repet 17 and 18
			917338, 3,				// repet 19 and 20
			39957166, 871214177,	// repet 21 and 22
			7630, 235849905,		// repet 23 and 24
			58,						// repet 25
	};
	
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		// configure the clBroker and its cloudlet and file distributions
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO( "First_broker", LAST_CLOUDLET_SEND, NB_FILE , true); 
		// Exponential inter-arrival with parameter a third of LAST_CLOUDLET_SEND.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		// Zipf over file ranks 1 to NB_FILE inclusive, hence the upper bound NB_FILE+1.
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		// Must follow createFile, since the VMs are built from the file list.
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);

		//submit vm list to the broker;
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		// Increment after use so the next repetition picks the following seed.
		nbExp++;
		return clBroker;
	}

	protected static List<File> createFile() {
		// the size in MB
		List<File> fileList = new ArrayList<File>();

		int file_size;
		File file;	
		// The middle size is the rounded mean; e.g. min 1, max 4 gives 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i=0; i<NB_FILE; i++) {
			// cycle through min, middle and max sizes
			file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			
			try {
				file = new File(createFilename(i), file_size);
			}catch(ParameterException e) {
				// A rejected size leaves a null entry, keeping list index equal to file index i.
				file = null;
				e.printStackTrace();
			} 
			fileList.add(file);	
		}
		return fileList;
	}


	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		// nothing to do
		return;
	}



}
