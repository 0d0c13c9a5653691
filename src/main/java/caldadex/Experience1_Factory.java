/*
 * Builds the inputs for one simulation run in which all cloudlets are handed over up front.
 * setupDistributions makes a file broker with exponential cloudlet arrivals and Zipf file choice,
 * then fills the inherited filelist, vmlist and cloudletlist and submits them. Files come first
 * because createVms takes filelist. The static nbExp counter picks this run's seed and then
 * advances, so repeated runs walk through allSeed in order.
 */
package caldadex;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate {

			
			static int nbExp;
			/**
			 * Seeds for createVms, one per run: call k of setupDistributions, counting from 0,
			 * uses allSeed[k], so the third call gets 467433109.
			 */
			static long[] allSeed = {62777825, 2597643, 467433109, 2517010, 65860617, 
																303313, 89, 177, 9872019, 330110, 782309194, 5540006,
																10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166,
																871214177, 7630, 235849905, 58};		// Yeah there is a 0 there

			
	    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
				super(root_path_directory, original_file_name, strategyName);
	    }
	    
	    
	    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
				CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO( "First_broker",
																																	LAST_CLOUDLET_SEND,
																																	NB_FILE,
																																	true);
				clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
				clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
				filelist = Experience1_Factory.createFile();
				vmlist = Experience1_Factory.createVms(broker.getId(), filelist, allSeed[nbExp]);
				// All NB_CLOUDLET cloudlets go in this one batch, since addingFutureCloudlets adds
				// none.
				cloudletlist = Experience1_Factory.createCloudlets(broker.getId(), NB_CLOUDLET, 0);
				broker.submitVmList(vmlist);
				clBroker.submitCloudlet(cloudletlist);
				clBroker.submitFiles(filelist);
				
				nbExp++;
				
				return clBroker;
			}
	    

	    protected static List<File> createFile() {
				List<File> fileList = new ArrayList<File>();

				int file_size;
				// The midpoint is the rounded mean, so min 10 and max 15 give 13.
				int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX} ;

				for(int i=0; i<NB_FILE; i++) {
					// Sizes cycle by index: files 0, 1, 2, 3 get minimum, midpoint, maximum,
					// minimum.
					file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
					File file;
					
					try {
						file = new File(createFilename(i), file_size);
					} catch (ParameterException ex) {
						// The failed file is still added as null, so the list keeps NB_FILE
						// entries and file i stays at index i.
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
			throws InterruptedException { }
	    
}
