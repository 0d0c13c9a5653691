package ralvelio;

import elleTor.customCoronaMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**
 * Experience where Cloudlet sending is based on {@link customCoronaMultiDay} which lets us use multiple days for simulation.
 * VMs are created with a different seed for each experiment.
 */

public class Experience3_Factory extends ExperimentTemplate {

	public Experience3_Factory(String root_path_directory,String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name,strategyName);
	}

	/**
	 * Counts experiments in this JVM; more than 25 runs would index past allSeed.
	 */
	static int nbExp=0;
	//Seeds used when creating the VMs, one per experiment
	static long allSeed[] = new long[]{62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,39957166,871214177,7630,235849905,58};

	/**
	 * Sets up the submission of all DAGs following the custom multi-day distribution
	 * & sets the Files that can be requested to the broker
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE);
		// The argument is LAST_CLOUDLET_SEND in whole hours (integer division), e.g. 86400 s gives
		// 24.
		clBroker.setCustomCloudletDistrib(new customCoronaMultiDay(LAST_CLOUDLET_SEND/3600));	//this will distribute over the whole time

		clBroker.setFileDistrib("ZipfDistr",1,NB_FILE+1);

		filelist = createFile();	
		// The seed makes VM creation repeatable for each experiment number.
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		// All NB_CLOUDLET cloudlets are submitted at once, so no later batch is added.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		nbExp++;

		return clBroker;
	}

	/*
	 * Creates NB_FILE files whose sizes cycle through min, mean and max size.
	 */
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		//creation of the files
		int sizeFileList[] = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for(int i=0;i<NB_FILE;i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A failed file stays in the list as null, keeping its size at NB_FILE.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/** 
	 * Not needed since Cloudlets are already added
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter)
			throws InterruptedException {
		//Nothing needed
	}
}
