package evreBex;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**
 * In the experiment 1, we will just
 * assign cloudlets and files to vm and reduce the number
 * of host after each cycle due to emptying processus
 *
 */

public class Experience1_Factory extends ExperimentTemplate {
	/**
	 * Experience Number
	 */
	static int nbExp = 0;
	/**
	 * Array containing all the seed used for each run
	 */
	static long[] allSeed = {
			62777825l,
			2597643l,
			467433109l,
			2517010l,
			65860617l,
			303313l,
			89,
			177,
			9872019l,
			330110l,
			782309194l,
			5540006l,
			10,
			6l,
			602071182l,
			823,//15
			0,
			81355l,
			917338l,
			3,
			39957166l,
			871214177l,//21
			7630l,
			235849905l,
			58
	};
	
	/**
	 * Passes the paths and strategy name straight to ExperimentTemplate; this class adds only
	 * static setup helpers.
	 */
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND, NB_FILE,true);
		//Cloudlet
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		//file popularity follows a Zipf distribution
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		// The VM seed is picked by nbExp, so each call uses the next entry of allSeed; a 26th call
		// throws ArrayIndexOutOfBoundsException.
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET,0);
		broker.submitVmList(vmlist);	
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		//number of experiment incrementation
		nbExp++;
		return clBroker;
	}
	
	protected static List<File> createFile() {
		File file = null;
		List<File> fileList = new ArrayList<File>();
		//file Configuration
		{
			// Sizes rotate min, mid, max; the mid is the rounded mean, so e.g. min 10 and max 25
			// give a mid of 18.
			int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
			
			for(int i=0;i<NB_FILE;i++) {
				int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
						
				try {
					// If the File constructor rejects the name or size, a null is stored instead,
					// so the list keeps NB_FILE entries and the index i still lines up.
					file = new File(createFilename(i), file_size);
				} catch (ParameterException e) {
					file = null;
					e.printStackTrace();
				}
				fileList.add(file);
			}
		}
		
		return fileList;
	}
	
	/**
	 * Experiment 1 adds no cloudlets after the start, so this hook does nothing.
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,DatacenterBrokerEO broker,DatacenterEO datacenter) throws InterruptedException {
	}

}
