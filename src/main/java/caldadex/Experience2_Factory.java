/*
 * Sets up a two-phase run. setupDistributions submits a tenth of NB_CLOUDLET with uniform arrivals
 * over the whole send window. addingFutureCloudlets starts a thread that pauses CloudSim near a
 * quarter of that window. The thread then adds the other nine tenths under a Gamma arrival
 * distribution, raises the datacenter revenue for them and resumes. Files are built before VMs
 * because createVms takes them, and nbExp selects then advances the seed as each run is set up.
 */
package caldadex;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;

public class Experience2_Factory extends ExperimentTemplate {

	static int nbExp;
	static long[] allSeed = {62777825, 2597643, 467433109, 2517010, 65860617, 
														303313, 89, 177, 9872019, 330110, 782309194, 5540006,
														10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166,
														871214177, 7630, 235849905, 58};		// Yeah there is a 0 there

  public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
  }

  
  protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO( "First_broker",
																															LAST_CLOUDLET_SEND,
																															NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = Experience2_Factory.createFile();
		vmlist = Experience2_Factory.createVms(broker.getId(), filelist, allSeed[nbExp]);
		// With NB_CLOUDLET = 1000 this first batch is 100 cloudlets.
		cloudletlist = Experience2_Factory.createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		nbExp++;
		
		return clBroker;
	}
  
  
  protected static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();

		int file_size;
		
		// The midpoint rounds half up: min 1 and max 4 give 2.5, stored as 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX} ;

		for(int i=0; i<NB_FILE; i++) {
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException ex) {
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
		throws InterruptedException { 

	  // Runs on its own thread because it blocks, polling and sleeping, while the simulation goes
	  // on until the pause takes hold.
	  Runnable monitor = new Runnable() {
			
      @Override
      public void run() {
    	  
    	  	// Requests the pause at LAST_CLOUDLET_SEND/4 - 10, e.g. 890 for a window of 3600.
    	  	CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4 - 10);

    	  	// Wait until the simulation has actually reached the pause
    	  	while (CloudSim.isPaused() == false) {
      			try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    	  	} 
    	  	Log.printLine("\n\n\n" + CloudSim.clock() + ": " + "The simulation is paused for 5 sec \n\n");

    	  	// Submit the remaining cloudlets with a new arrival distribution
      		try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
      			// Moves the submission limit past the pause point: a window of 3600 gives 2710.
      			clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4 + 10);
      			clBroker.setCloudletDistrib("GammaDistr", 4, 600);
      			clBroker.setReverse(false);
						// Adds 9*NB_CLOUDLET/10 cloudlets, 900 of 1000, passing NB_CLOUDLET + 1
						// where the first batch passed 0.
						clBroker.addCloudlet( Experience2_Factory.createCloudlets(broker.getId(), 
									        																										9*NB_CLOUDLET/10, 
									        																										NB_CLOUDLET + 1));
						// The count is divided before multiplying, so 1000 cloudlets add 900 times
						// REVENUE_PER_CLOUDLET.
						datacenter.setRevenue(datacenter.getRevenue() + 
																		(9*NB_CLOUDLET/10 * REVENUE_PER_CLOUDLET));

      		CloudSim.resumeSimulation();
        }
   };

   (new Thread(monitor)).start();

	 // Gives the monitor thread a one-second head start before the caller carries on.
	 Thread.sleep(1000);
	 	      		 
	}
  
}
