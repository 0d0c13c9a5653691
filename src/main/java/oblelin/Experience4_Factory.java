/*
 * Builds the inputs of one simulation run. setupDistributions makes a file broker whose cloudlet
 * arrivals follow customVaccinMultiDay and whose file requests follow a Zipf distribution, then
 * creates files, VMs and cloudlets through the inherited template. VMs go to the datacenter
 * broker, while cloudlets and files go to the file broker. The static counter nbExp picks each
 * run's VM seed and moves up by one per call.
 */
package oblelin;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience4_Factory extends ExperimentTemplateHet {
	
 /**
  * Index of the next seed in allSeed; it must stay below its 25 entries, so one process can run at
  * most 25 setups.
  */
 static int nbExp=0;
 
 //one seed per experiment run, picked by nbExp
 static long[] allSeed = {62777825,2597643,467433109,2517010,65860617,
		 303313,89,177,9872019,330110,
		 782309194,5540006,10,6,602071182,823,
		 0,81355,917338,3,39957166,
		 871214177,7630,235849905,58};

  public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
	super(root_path_directory, original_file_name, strategyName);
 }
  
  /**
   * Classic way to instanciate the DatacenterBroker but you also have a file broker included
   * @return the file broker holding the cloudlets and files
   */
  protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
	  
	 CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
     clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600));
     clBroker.setFileDistrib("ZipfDistr",1,NB_FILE +1);
	   
     // Files are created first because createVms takes the file list.
     filelist = createFile();
	 vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
     	      
	 cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
        
     broker.submitVmList(vmlist);
     clBroker.submitCloudlet(cloudletlist);
     clBroker.submitFiles(filelist);
     
     nbExp++;

	  return clBroker;   
  }
  
  protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException{

  }
}
