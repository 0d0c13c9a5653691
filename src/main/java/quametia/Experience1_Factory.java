/*
 * Builds the inputs for one run of a simulation experiment on top of ExperimentTemplate.
 * setupDistributions creates the cloudlet/file broker and gives it an exponential arrival
 * distribution for cloudlets and a Zipf distribution over files. It then fills the template's
 * shared static lists with files, seeded VMs and cloudlets, and submits the VMs to the datacenter
 * broker and the cloudlets and files to the new broker. Each call takes the next entry of allSeed,
 * so successive runs in one JVM get different but repeatable VM setups.
 */
package quametia;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate {
	/* Static creators*/
		// Seeds used for the successive experiments
		static int nbExp = 0;
		/**
		 * Indexed by nbExp, which setupDistributions increments after each run, so at most 25 runs
		 * fit in one JVM before the index leaves the array.
		 */
		static long[] allSeed = new long[25];
		static{
			allSeed[0] = 62777825;allSeed[1] = 2597643;allSeed[2]  = 467433109;
			allSeed[3] = 2517010;allSeed[4] = 65860617;allSeed[5]  = 303313;
			allSeed[6] = 89;allSeed[7]  = 177;
			allSeed[8] = 9872019;allSeed[9] = 330110;allSeed[10] = 782309194;
			allSeed[11] = 5540006;allSeed[12] = 10;allSeed[13] = 6;
			allSeed[14] = 602071182;allSeed[15] = 823;
			allSeed[17] = 81355;allSeed[18] = 917338;allSeed[19] = 3;
			allSeed[20] = 39957166;allSeed[21] = 871214177; allSeed[22] = 7630;
			allSeed[23] = 235849905; allSeed[24] = 58;
		};
	
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) { // this method is to initiate the environment varaibles essentially 
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		// Reads the seed before nbExp is incremented below, so the first run passes allSeed[0] and
		// the second allSeed[1].
		vmlist = createVms( broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);		
		clBroker.submitFiles(filelist);
		nbExp++;
		return clBroker;
	}

	
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		File file;
		int file_size;
		// Sizes cycle min, mid, max; the mid is the rounded mean, so min 10 and max 15 give 13.
		int sizeFileList[] = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++){
			// floorMod gives i mod 3, so file 0 takes the minimum size, file 1 the mid size, file
			// 2 the maximum, and file 3 starts over at the minimum.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A rejected size still adds a null entry, so the list always holds NB_FILE
				// entries but may contain nulls.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	/**************************** New future cloudlets ********************************/
	/*This will allow to add new cloudlets in the future at time of our choosing */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException{
	}
}
