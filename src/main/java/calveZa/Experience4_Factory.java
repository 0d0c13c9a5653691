package calveZa;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

/**
 * Experiment where all cloudlets are sent at start and follow a multi-day vaccine demand profile.
 */
public class Experience4_Factory extends ExperimentTemplateHet {
	
	/**
	 * Run counter selecting the seed in allSeed; it grows by one on each setupDistributions call.
	 */
	static int nbExp;
	//Seeds used to generate the different scenarios
	static long[] allSeed = {
			62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019,
			330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338,
			3, 39957166, 871214177, 7630, 235849905, 58};
	
	public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		
        // vaccine demand spread over several days (one per 3600 time units)
        clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600));

		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		
		//Unless specified we create dataFile that would be initialy in the datacenter
		filelist=createFile();
		
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		
		// All NB_CLOUDLET cloudlets are sent at once, unlike the two-wave experiment.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
		broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        
        nbExp++;
        
        return clBroker;
	}
	
	/**
	 * Kept so that callers can use the same sequence of steps as in the other experiments.
	 */
	protected static void  addingFutureCloudlets(CloudletFileBrokerEO clBroker,DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException{
		// no cloudlets are added during this experiment
	}

}
