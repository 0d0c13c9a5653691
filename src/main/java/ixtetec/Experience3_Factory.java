package ixtetec;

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

/**
 * Same as the second experiment except the extra cloudlets arrive at two thirds of the window.
 */
public class Experience3_Factory extends ExperimentTemplate {


	static int nbExp;
	static long[] allSeed = {
			62777825, 2597643,		// repet 1 and 2
			467433109, 2517010,		// repet 3 and 4
			65860617, 303313,		// repet 5 and 6
			89, 177,				// repet 7 and 8
			9872019, 330110,		// repet 9 and 10
			782309194, 5540006,		// repet 11 and 12
			10, 6,					// repet 13 and 14
			602071182, 823, 		// repet 15 and 16
			0, 81355, 				// repet 17 and 18
			917338, 3,				// repet 19 and 20
			39957166, 871214177,	// repet 21 and 22
			7630, 235849905,		// repet 23 and 24
			58,						// repet 25
	};

	public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		// configure the clBroker and its cloudlet and file distributions
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO( "First_broker", LAST_CLOUDLET_SEND, NB_FILE); 
		clBroker.setCloudletDistrib("UniformDistr",0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		// Seed chosen by nbExp; more than 25 runs overflow the seed array.
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		// Initial batch is a tenth of NB_CLOUDLET, rounded down.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);

		//submit vm list to the broker;
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		nbExp++;
		return clBroker;
	}

	protected static List<File> createFile() {
		// the size in MB
		List<File> fileList = new ArrayList<File>();

		int file_size;
		File file;	
		// Middle size is the rounded mean, e.g. min 1, max 4 gives 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i=0; i<NB_FILE; i++) {
			// cycle through min, middle and max sizes
			file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			
			try {
				file = new File(createFilename(i), file_size);
			}catch(ParameterException e) {
				// Null keeps file positions aligned with their indices.
				file = null;
				e.printStackTrace();
			} 
			fileList.add(file);	
		}
		return fileList;
	}

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		// Separate thread so it can wait for the pause without blocking the simulation that must
		// reach it.
		Runnable monitor = new Runnable()	{					
			@Override
			public void run() {
				// Pause ten time units before two thirds of LAST_CLOUDLET_SEND.
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3-10);
				// The pause is only requested; wait until CloudSim reports it is paused.
				while (!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");

				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 

				// adapting cloudlet send distribution, last cloudlet send at two thirds now
				clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3 + 10);
				clBroker.setCloudletDistrib("GammaDistr",4,600);
				clBroker.setReverse(false);

				// ===================
				// add cloudlet to the Broker 
				// ===================
				clBroker.addCloudlet(createCloudlets(broker.getId(), 9*NB_CLOUDLET/10, NB_CLOUDLET+1));

				datacenter.setRevenue(datacenter.getRevenue() + 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};

		new Thread(monitor).start();
		// Short delay so the monitor thread registers the pause before the caller continues.
		Thread.sleep(1000);

	}
}
