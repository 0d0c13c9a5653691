package pelnerix;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

/**
 * Sets up an experiment on a heterogeneous data-centre. Imposes a distribution and schedules cloudlets. 
 * 
 * Cloudlet submission times follow the custom customVaccinMultiDay distribution; no cloudlets are added
 * while the simulation runs.
 *
 */
public class Experience4_Factory extends ExperimentTemplateHet {

 
	/**
	 * Counts the experiments set up so far and picks the seed for the next one; shared by every
	 * instance of this class.
	 */
	static int nbExp= 0;
	/**
	 * One seed per experiment; it is read at allSeed[nbExp], so more experiments than entries
	 * throws an index error.
	 */
	static long allSeed[] = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 
			177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 
			81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58 };
	public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		// Passes the submission window in whole hours, rounded down. Example: 90000 seconds gives
		// 25; a window under 3600 gives 0.
		clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600));
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		// Files must exist before the VMs, because createVms takes the file list.
		filelist = createFile();

		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
		
		broker.submitVmList(vmlist);

		clBroker.submitCloudlet(cloudletlist);
		// submit Files to be stored on VMs to the broker
		clBroker.submitFiles(filelist);
		// Moved forward only after the seed is read, so the next call uses the next seed.
		nbExp++;
		return clBroker;
	}

	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,
			DatacenterSLO datacenter) throws InterruptedException {
		//Nothing to do here

	}

}
