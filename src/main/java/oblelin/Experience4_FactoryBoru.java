/*
 * Prepares one simulation run for the Boru variant of the heterogeneous template. A file broker
 * gets a customVaccinMultiDay cloudlet arrival pattern and Zipf file popularity, then files, Boru
 * VMs and cloudlets are created. VMs go to the datacenter broker, while cloudlets and files go to
 * the file broker. VM creation here takes no seed.
 */
package oblelin;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import setup.ExperimentTemplateHet_Boru;
import setup.VmForBoruEC;

public class Experience4_FactoryBoru extends ExperimentTemplateHet_Boru {
	
 static int nbExp=0;
 
 static long[] allSeed = {62777825,2597643,467433109,2517010,65860617,
		 303313,89,177,9872019,330110,
		 782309194,5540006,10,6,602071182,823,
		 0,81355,917338,3,39957166,
		 871214177,7630,235849905,58};
 /**
  * Typed list of the created VMs, set on each setupDistributions call next to the general vmlist
  * that is submitted.
  */
 protected static List<VmForBoruEC> vmlistBoru;

  public Experience4_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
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
	   
	 filelist = createFile();
	 vmlistBoru = createVmsBoru(broker.getId(), filelist);
	 
    
     
	 cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
	 // The broker takes the general vmlist, so each Boru VM is copied into a fresh list, while
	 // vmlistBoru keeps the same objects under their specific type.
	 vmlist = new ArrayList<>();
	 for (VmForBoruEC tempVm : vmlistBoru) {
		 vmlist.add(tempVm);
	 }

     broker.submitVmList(vmlist);
     clBroker.submitCloudlet(cloudletlist);
     clBroker.submitFiles(filelist);
         
     nbExp++;

	  return clBroker;   
  }
  
  protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException{

  }
}
