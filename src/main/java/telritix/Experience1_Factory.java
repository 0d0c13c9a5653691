/*
 * Sets up an experiment in which all NB_CLOUDLET cloudlets are created at the start, with arrival
 * times drawn from an exponential distribution and file requests drawn from a Zipf distribution.
 * No cloudlets are added later. setupDistributions builds the files, then the VMs from those
 * files, then the cloudlets. It gives the VMs to the datacenter broker, and gives the cloudlets
 * and files to the new file broker that it returns.
 */
package telritix;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate {
	
	public Experience1_Factory(String root_path_directory,String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		//nothings else 
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
		
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		clBroker.setFileDistrib("ZipfDistr",1,NB_FILE +1);
		
		//Add to the broker (or CloudSim?) : files, clouddlets and VM.
		filelist = createFile();
		// The VMs are built from filelist, so createFile must run before this call.
		vmlist = createVms(broker.getId(), filelist);
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET,0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		return clBroker; 
	}
	
	 protected static List<File> createFile() {
		 List<File> fileList = new ArrayList<>();
		 File file; 
		 
		 //Use 3 different size
		 int [] sizeFileList = {FILE_SIZE_MIN, 
					Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) /2.0f) , 
					FILE_SIZE_MAX};
					
		 int file_size;
		 for(int i = 0; i < NB_FILE; i++){
			 
			 // The sizes cycle through min, middle and max, so i = 0, 1, 2, 3 get min, middle,
			 // max, min. With a min of 100 and a max of 301, the middle is round(200.5) = 201.
			 file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)]; 
			 
			 try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file = null; 
				e.printStackTrace();
			}
			 fileList.add(file);
		 }
		 
		 return fileList; 
	}
	 
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) 
			throws InterruptedException{
		//NOTHINGS
	}
}
