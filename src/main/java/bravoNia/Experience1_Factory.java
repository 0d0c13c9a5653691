/*
 * Builds one simulation run: a cloudlet file broker with exponential cloudlet arrivals and Zipf
 * file choice, a file set whose sizes cycle through three values, and VMs seeded from a fixed
 * table. setupDistributions drives the run. It calls createFile before createVms because the VMs
 * are built from the file list. addingFutureCloudlets adds nothing later.
 */
package bravoNia;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

/**
 * Experiment setup with a cloudlet file broker
 *
 */
public class Experience1_Factory extends ExperimentTemplate{
	
	/**
	 * Counts setupDistributions calls and serves as the index into allSeed, so at most
	 * allSeed.length (25) runs fit in one JVM before the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static int nbExp;
	
	static long allSeed[] = {62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,
			39957166,871214177,7630,235849905,58};
	
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		// The single parameter is one third of the last send time, e.g. 900 gives 300.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]); 
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET, 0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);		
		
		nbExp++;
		return clBroker;
	}
	
	static protected List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		// Sizes cycle min, mid, max; with 100 and 301 the mid is the rounded mean, 201.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX }; //defining their size according to diff experiences
		
		for(int i=0; i<NB_FILE; i++) {
			// floorMod with a length of 3 picks index 0, 1, 2, 0, ..., e.g. i=4 gives index 1.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			File file = null;
			try {
				// If the constructor throws, file stays null and that null is still added, so the
				// list length always equals NB_FILE.
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			
			fileList.add(file);
		}
		
		return fileList;
	}	

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
		
	}
	
}
