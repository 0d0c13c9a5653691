/*
 * Prepares a single-batch run whose cloudlet arrivals come from a customVaccinMultiDay
 * distribution, with Zipf file choice. setupDistributions builds files, then VMs seeded from
 * allSeed[nbExp], then all NB_CLOUDLET cloudlets, submits them and advances nbExp.
 * addingFutureCloudlets is empty, so nothing is added once the run starts.
 */
package caldadex;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience4_Factory extends ExperimentTemplate {

	static int nbExp;
	/**
	 * Call k of setupDistributions, counting from 0, seeds createVms with allSeed[k].
	 */
	static long[] allSeed = {62777825, 2597643, 467433109, 2517010, 65860617, 
														303313, 89, 177, 9872019, 330110, 782309194, 5540006,
														10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166,
														871214177, 7630, 235849905, 58};		// Yeah there is a 0 there

	
    public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
			super(root_path_directory, original_file_name, strategyName);
    }
    
    
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
			CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO( "First_broker",
																																LAST_CLOUDLET_SEND,
																																NB_FILE);
			// The argument uses integer division, so a window of 86400 gives 24 and 5000 gives 1.
			clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600) );
			clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
			filelist = Experience4_Factory.createFile();
			vmlist = Experience4_Factory.createVms(broker.getId(), filelist, allSeed[nbExp]);
			cloudletlist = Experience4_Factory.createCloudlets(broker.getId(), NB_CLOUDLET, 0);
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			clBroker.submitFiles(filelist);
			
			nbExp++;
						
			return clBroker;
		}
    

    protected static List<File> createFile() {
			List<File> fileList = new ArrayList<File>();
	
			int file_size;
			
			int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX} ;
	
			for(int i=0; i<NB_FILE; i++) {
				// Index modulo 3 walks min, midpoint, max, then starts again at min.
				file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
				File file;
				
				try {
					file = new File(createFilename(i), file_size);
				} catch (ParameterException ex) {
					// Null still goes into the list, so it holds NB_FILE entries.
					file = null;
					ex.printStackTrace();
				}
				fileList.add(file);
				
			}
	
			return fileList;
    }
    
    
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, 
																						 DatacenterBrokerEO broker,
																						 DatacenterEO datacenter)
	throws InterruptedException {}
}
