package mivivo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

/**
 * 
 * Helper class to govern the creation of the experiment environment (DC, VMs, Cloudlet, Files)
 * 
 * Experience 1 to set up, cloudlets spawned following an exponential distribution, no cloudlet added during the simulation
 * 
 */
public class Experience1_Factory extends ExperimentTemplate {
	/**
	 * nbExp only grows, so after as many setups as allSeed has entries the seed lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static int nbExp; 	// counter of set up experiments, used as index into the predefined seeds
	static long allSeed[]={62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 
			9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};
	
	
	public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		// Mean inter-arrival is a third of the submission window.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		// Upper bound NB_FILE+1 with lower bound 1 gives ranks 1..NB_FILE, one per file.
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1); //the probability is inversely proportional to its rank in the distribution (here 1/k for k from 1 to NB_FILE amount of file)
		
		//VM
		filelist = createFile();
		// The VM seed is chosen by nbExp, so the n-th experiment set up in this run always gets
		// the same seed and runs stay repeatable.
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);

		// Cloudlet
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET,0);
		
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		//increasing the seed index in order to use next seed 
		nbExp++;
		
		return (clBroker);
	}

	
	

	/**
	 * Used to create a list of files of different size
	 *
	 * @return List of file created
	 */
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		File file = null;
		// Files cycle through three sizes by index: with min 10 and max 30, files 0,1,2,3 get
		// 10,20,30,10.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i=0; i< NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			try {
				file = new File(createFilename(i),file_size);
			} catch (ParameterException e) {
				// A file whose construction fails is still added as null, so the list keeps
				// NB_FILE entries and index i still matches createFilename(i).
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}	
		return fileList;
	}
	
	
	

	

	
	/**
	 * No cloudlets are added later in this experience; the body is empty on purpose to keep the
	 * template's call shape.
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,  DatacenterSLO datacenter) throws InterruptedException {
	}
	
	

}
