package mivivo;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience4_Factory extends ExperimentTemplateHet {
	static int nbExp; 	// counter of set up experiments, used as index into the predefined seeds
	static long allSeed[]={62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 
			9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};
	
	
	public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);

		// LAST_CLOUDLET_SEND is in seconds; dividing by 3600 gives whole hours, so 86400 gives 24
		// and anything under 3600 gives 0.
		clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600)); //simulation length in hours
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1); //the probability is inversely proportional to its rank in the distribution (here 1/k for k from 1 to NB_FILE amount of file)
		
		//VM
		filelist = createFile();
		// The seed is picked by nbExp, so the n-th setup always gets the same VMs; this throws
		// once nbExp reaches allSeed's length.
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
	 * All cloudlets are created at start here, so nothing is added during the run.
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,  DatacenterSLO datacenter) throws InterruptedException {

	}

}
