package evveto;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**
 * Experiment factory that builds the files, VMs and cloudlets from the constants inherited from
 * ExperimentTemplate.
 */
public class Experience1_Factory extends ExperimentTemplate {
	
	//********************  Constructor *********************//
	
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	//*******   Methods to create elements of the environment   **********//
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		//Set up the CloudletFileBroker 
		CloudletFileBrokerEO clBroker = 
				new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true); 
		// Cloudlet arrivals are exponential with a parameter of a third of LAST_CLOUDLET_SEND;
		// integer division, so 1000 gives 333.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		// Zipf over 1..NB_FILE+1 so every file index can be drawn.
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		//Create List of vms and cloudlets 
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist);
		// Cloudlet ids start at 0; the whole NB_CLOUDLET batch is created up front.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
		//submit vm list to the broker
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		//Return the broker already configured with the lists of vm and cloudlet 
		return clBroker;
	}
	
	protected static List<File> createFile() {
		// Creating list of files
		List<File> fileList = new ArrayList<File>();
		
		//Possible size of the file
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i=0; i<NB_FILE; i++) {
			// Sizes cycle min, mid, max by index, e.g. i=4 gets the mid size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file = null;
			try {
				// A ParameterException leaves a null entry in the list, so list size always equals
				// NB_FILE.
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}
	
	//***********   Method that add cloudlet during simulation   *************//

	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterEO datacenter) throws InterruptedException {
		
	}
	
}
