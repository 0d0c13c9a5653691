/*
 * Sets up one experiment run like the other factories, with a tenth of the cloudlets sent
 * uniformly over LAST_CLOUDLET_SEND and Zipf-ranked files. addingFutureCloudlets starts a
 * background thread that pauses the simulation near two thirds of LAST_CLOUDLET_SEND. It switches
 * the broker to a gamma distribution and injects the other nine tenths. The revenue for those
 * added cloudlets is added to the datacenter before the simulation resumes. The static nbExp
 * counter and the template's static lists are shared by all calls in the JVM.
 */
package mivivo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

public class Experience3_Factory extends ExperimentTemplate {
	static int nbExp; 	// counter of set up experiments, used as index into the predefined seeds
	static long allSeed[]={62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 
			9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};
	
	
	public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1); //the probability is inversely proportional to its rank in the distribution (here 1/k for k from 1 to NB_FILE amount of file)
		
		//VM
		filelist = createFile();
		// Each call takes the next of the 25 seeds, so the VMs differ from one setup to the next
		// and runs can be repeated.
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);

		// Cloudlet
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10,0);
		
		// VMs go to the datacenter broker, while cloudlets and files go to the cloudlet broker.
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
		// The middle size is (max+min)/2 rounded, e.g. min 10 and max 20 give {10, 15, 20}.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i=0; i< NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			try {
				file = new File(createFilename(i),file_size);
			} catch (ParameterException e) {
				// On a ParameterException, null is added in place of the file, so later indexes
				// still match i.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}	
		return fileList;
	}
	
	
	

	

	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
		
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
					// 2*LAST_CLOUDLET_SEND/3 multiplies before dividing, e.g. 3600 gives 2400, so
					// the pause is requested at 2390.
					CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3 - 10);

	                while (true) {

	                    // The loop waits until the simulation has reached the pause time, checking
	                    // every 100 ms.
	                    if (CloudSim.isPaused()) {
	                            break;
	                    }
	                    try {
	                            Thread.sleep(100);
	                    } catch (InterruptedException e) {
	                            e.printStackTrace();
	                    }
	                }

	                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");

	                try {
	                        Thread.sleep(5000);
	                } catch (InterruptedException e) {
	                        e.printStackTrace();
	                }


	                // With 3600, the late cloudlets may be sent until 2410.
	                clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3 + 10);
	                // Setting the distribution while paused means only the added cloudlets use the
	                // gamma timing with parameters 4 and 600.
	                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
					
					clBroker.setReverse(false);
					
					//***Creating the additional cloudlets
					clBroker.addCloudlet(createCloudlets(broker.getId(), 9*NB_CLOUDLET/10 , NB_CLOUDLET+1));
					
					//updating the Revenue with the added cloudlet
					datacenter.setRevenue(datacenter.getRevenue() + 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);
					
					// The simulation resumes with the first batch and the added batch of
					// cloudlets, e.g. 100 + 900 for NB_CLOUDLET 1000.
					CloudSim.resumeSimulation();
	            }
		};
		new Thread(monitor).start();
		
		// Waits one second after starting the thread so it can register the pause before control
		// returns.
		Thread.sleep(1000);
		
	}

}
