package oblelin;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

public class Experience1_Factory extends  ExperimentTemplate {

	/////////////// Attribute /////////////////////

	static int nbExp ;
	/**
	 * Seed per experiment, indexed by nbExp; only 25 entries, so a 26th call to setupDistributions
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static long[] allSeed = {62777825L,2597643l,467433109l,2517010,65860617,303313,89,177,9872019,330110,782309194,5540006,10,6,602071182,823,0,81355l,917338l,3l,39957166l,871214177l,7630L,235849905L,58L};




	/////////////// Constructor ///////////////////

	/**
	 * Constructor for Experience1_Factory
	 */
	public Experience1_Factory(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	////////////////////////// STATIC METHODS /////////////////////


	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
		// Create a new centralized broker for the cloudlets and the files
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO(
				"First_broker",LAST_CLOUDLET_SEND,NB_FILE,true);
		// Changer la distribution des cloudlets ici
		clBroker.setCloudletDistrib("ExponentialDistr",LAST_CLOUDLET_SEND/3);
		// Changer la distribution des files ici
		clBroker.setFileDistrib("ZipfDistr",1,NB_FILE + 1);

		// The files are created before the VMs because createVms receives the file list.
		filelist = createFile();
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		// Incremented after use so the next call takes the next seed.
		nbExp+=1;
		return clBroker;
	}
	
	/**
	 * Create the File List for every replica
	 * Create 3 file of different
	 * size in order to Test the data replication
	 * @return vector of File 
	 */
	protected static List<File> createFile() {

		List<File> fileList = new ArrayList<File>();
		//  Create the 3 type of file
		// 		Can be change to the Number of File
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round(((FILE_SIZE_MAX + FILE_SIZE_MIN)/2)), FILE_SIZE_MAX};
		for(int i = 0; i < NB_FILE; i++){
			// Sizes cycle min, mid, max across file indices; with 5 files the sizes are min, mid,
			// max, min, mid.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i),file_size);
			} catch (ParameterException e) {
				// A file that fails to build is kept as a null entry, so the list length always
				// equals NB_FILE and later code must handle nulls.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
			DatacenterBrokerEO broker,
			DatacenterSLO datacenter) throws InterruptedException {
	}



}
