/*
 * Runs the experiment in two phases. setupDistributions submits only a quarter of NB_CLOUDLET,
 * with uniform arrivals between 0 and LAST_CLOUDLET_SEND. addingFutureCloudlets then starts a
 * background thread that asks CloudSim to pause and waits until it is paused. While the simulation
 * is paused, the thread changes the file broker's deadline, arrival distribution and order, adds
 * the remaining three quarters of the cloudlets, raises the datacenter's expected revenue and
 * resumes the simulation.
 */
package telritix;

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
	
	
	public Experience2_Factory(String root_path_directory,String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		//nothings else 
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
		
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr",1,NB_FILE +1);
	
		//Add to the broker (or CloudSim?) : files, clouddlets and VM.
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist);
		// Only a quarter is created here: NB_CLOUDLET = 100 gives 25, and the rest come from
		// addingFutureCloudlets.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/4,0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		return clBroker; 
	}
	
	 protected static List<File> createFile() {
		 List<File> fileList = new ArrayList<>();
		 File file; 
		 
		 //Use 3 different size
		 int [] sizeFileList = {FILE_SIZE_MIN, 
					Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) /2.0f) , 
					FILE_SIZE_MAX};
					
		 int file_size;
		 for(int i = 0; i < NB_FILE; i++){
			 
			 file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)]; 
			 
			 try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file = null; 
				e.printStackTrace();
			}
			 fileList.add(file);
		 }
		 
		 return fileList; 
	}
	 
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) 
			throws InterruptedException{
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				// Pause simulation at LAST_CLOUDLET_SEND/4 - 10
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND / 4 - 10);
				
				// Polls every 100 ms until the pause has taken effect, so the broker is not
				// changed while events are still being processed.
				while (true) {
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
					// This wall-clock wait does not advance simulated time.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//Send 3/4 of cloudlet
				clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4 + 10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);	

				//Add new cloudlets
				clBroker.addCloudlet(createCloudlets(broker.getId(),3*NB_CLOUDLET/4, NB_CLOUDLET+1));	

				//update the huge revenue expected from this cloudlets. 
				datacenter.setRevenue(datacenter.getRevenue() 
						+ (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET);
				

				// Resume simulation
				CloudSim.resumeSimulation();
			}

		};
		
		
		
		new Thread(monitor).start();
		
		// Gives the monitor thread a second to start and request the pause before the caller goes
		// on.
		Thread.sleep(1000);
	}
}
