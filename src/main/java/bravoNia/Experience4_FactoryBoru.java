package bravoNia;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import setup.ExperimentTemplateHet_Boru;
import setup.VmForBoruEC;

public class Experience4_FactoryBoru extends ExperimentTemplateHet_Boru{
	
	static long[] allSeed = new long[]{
			62777825L,2597643L,467433109L,2517010L,65860617L,   //Seed to be sure that the whole exp for a given DC will have same workload 
			303313L,89L,177L,9872019L,330110L,      //The seed is initialized at the begining of each experience
			782309194L,5540006L,10L,6L,602071182L,  //It's not increase during one experience, so each distrib 
			823L,0L,81355L,917338L,3L,		//is based on the same seed
			39957166L,871214177L,7630L,235849905L,58L
			};  
	static int nbExp=0;//To change the seed for each exp

	protected static List<VmForBoruEC> vmlistBoru;

	public Experience4_FactoryBoru (String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions( DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600));
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		filelist=createFile();
		vmlistBoru = createVmsBoru(broker.getId(), filelist);
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET,0);
		vmlist = new ArrayList<>();
		for (VmForBoruEC tempVm : vmlistBoru) {
			vmlist.add(tempVm);
		}
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		nbExp++;
		return clBroker ;
	}
	
	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterEO datacenter) throws InterruptedException {
        
        //no events: never changing demand
	}
}
