package evveto;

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

public class Experience3_Factory extends ExperimentTemplate {
	
	//********************  Constructor *********************//
	
	public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//*******   Methods to create elements of the environment   **********//
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		//Set up the CloudletFileBroker 
		CloudletFileBrokerEO clBroker = 
				new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE); 
		// Only a quarter of the cloudlets arrive uniformly over the full window at start.
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		//Create List of vms and cloudlets 
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist);
		// Ids 0 onward for the first quarter; the rest come from addingFutureCloudlets.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);
		//submit vm list to the broker
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		//Return the broker already configured with the lists of vm and cloudlet 
		return clBroker;
	}
	
	protected static List<File> createFile() {
		// Creating list of files
		List<File> fileList = new ArrayList<File>();
		
		//Possible size of the file
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i=0; i<NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file = null;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}
	
	//***********   Method that add cloudlet during simulation   *************//
	
	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterEO datacenter) throws InterruptedException {
		Runnable monitor = new Runnable(){
			public void run() {
				// pause the simulation and wait until it is actually paused
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3 - 10);
				// pauseSimulation only requests a pause; poll until the clock has really stopped
				// before touching broker state.
				while (!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			    
				Log.printLine("\n\n\n" + CloudSim.clock() + ": " + "The simulation is paused for 5 sec \n\n");
				try {
				    Thread.sleep(5000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				
				// Submission limit sits 20 after the pause point, so the added batch arrives
				// within that short span.
				clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3 + 10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				
				// The added three quarters start at NB_CLOUDLET+1 so their ids cannot clash with
				// the first batch.
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET +1));
				
				// Revenue is credited for the added cloudlets when they are queued.
				datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4 * REVENUE_PER_CLOUDLET);
				
				// Must follow the broker changes, or the simulation would resume with the old
				// distribution.
				CloudSim.resumeSimulation();
			}
		};
		
		// Runs on its own thread because pause and resume must happen while the simulation itself
		// runs.
		new Thread(monitor).start();
		
		// short delay so the monitor thread can start before returning
		Thread.sleep(1000);
		
	}

}
