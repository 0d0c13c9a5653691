/*
 * Runs a two-phase CloudSim workload. setupDistributions builds the files, the seeded VMs and a
 * first tenth of the cloudlets, and returns a cloudlet broker that uses a uniform arrival
 * distribution. addingFutureCloudlets then starts a thread that pauses the engine and adds the
 * remaining cloudlets to that same broker under a gamma distribution before resuming. Shared
 * static lists and the seed counter tie the two calls together.
 */
package oblelin;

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

// with the "pauseSimulation" on the rootBroker:
//          a tenth of the cloudlets is sent first, the rest is added once the simulation is paused

public class Experience2_Factory2 extends ExperimentTemplate{

	/**
	 * Indexes allSeed, so each setupDistributions call takes the next seed and at most 25 calls
	 * fit.
	 */
	static int nbExp = 0;
	public Experience2_Factory2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	static long[] allSeed = new long [] { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 
			5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE); 
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND); 
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]); 
		// Only the first batch goes in now: with NB_CLOUDLET 1000, 100 here and 900 after the
		// pause.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10,0); 

		broker.submitVmList(vmlist); 
		clBroker.submitCloudlet(cloudletlist); 
		clBroker.submitFiles(filelist); 
		nbExp++;
		return clBroker;
	}

	/**
	 * Create all the files of the dataset, sizes cycling through min, middle and max
	 * @return the list of the files 
	 */
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		File file;
		// The middle size is the rounded mean: min 1, max 4 gives 3.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		int file_size;
		for(int i=0;i<NB_FILE;i++){
			//Create a file
			file_size = sizeFileList[ Math.floorMod(i, sizeFileList.length) ];
			try{
				file = new File(createFilename(i), file_size);
			}
			catch(ParameterException e){
				// A null is kept rather than skipped, so the list keeps NB_FILE entries aligned
				// with createFilename(i).
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker,final DatacenterSLO datacenter)throws InterruptedException {
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				// Pause at LAST_CLOUDLET_SEND/4-10, e.g. 240 for 1000; the loop polls every 100 ms
				// until the engine stops.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);
				while (!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.printLine("\n\n\n"+CloudSim.clock()+": The simulation is paused for 5 sec \n\n");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// New cap is 3*LAST_CLOUDLET_SEND/4+10, 760 for 1000; the broker is changed only
				// while paused.
				clBroker.setMaxSubmissionTime((3*LAST_CLOUDLET_SEND/4+10));
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(createCloudlets(broker.getId(), 9*NB_CLOUDLET/10, NB_CLOUDLET+1)); 
				datacenter.setRevenue(datacenter.getRevenue() + (9*NB_CLOUDLET/10)*REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		// Gives the monitor thread a second to register the pause before the caller goes on.
		Thread.sleep(1000);
	}

}
