/*
 * Runs an experiment in which a quarter of the cloudlets arrive uniformly over the whole send
 * window and the other three quarters are injected mid-run. setupDistributions builds the broker,
 * files, VMs and first batch. addingFutureCloudlets must follow it: a background thread pauses
 * CloudSim near a quarter of LAST_CLOUDLET_SEND, moves the broker to a gamma distribution, adds
 * the remaining cloudlets, credits their revenue and resumes.
 */
package dalveZo;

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

	public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Shared run counter: each setupDistributions call uses allSeed[nbExp] and then increments it,
	 * so runs take the 25 seeds in order and a 26th call would index past the array.
	 */
	static int nbExp;
	//one seed per run, indexed by nbExp
	static long[] allSeed={62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110, //10
			782309194,5540006,10,6,602071182,823, //16
			0, //17
			81355,917338,3,39957166,871214177,7630,235849905,58}; //25

	
	/**
	 * Generate the Distribution for this experience 
	 * 
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);

		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
		
		// Send of the Files and Virtual Machines
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist,allSeed[nbExp]);
		// Integer division: with NB_CLOUDLET 10 this submits 2 cloudlets and the later batch adds
		// 3*10/4 = 7, so 9 in total.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		nbExp++;
		return clBroker;
	}

	/**
	 * Create 3 types of file, used in turn: FILE_SIZE_MIN,
	 * (FILE_SIZE_MAX+FILE_SIZE_MIN)/2 and FILE_SIZE_MAX
	 */
	protected static List<File> createFile() {
		// create the file list
		List<File> fileList = new ArrayList<File>();

		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };

		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle through min, mid and max, so i = 0 and 3 get FILE_SIZE_MIN and i = 2
			// gets FILE_SIZE_MAX.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			File file = null;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}

			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Pause the simulation for 5 sec, then submit the remaining cloudlets
	 * with a new distribution.
	 * 
	 * @throws InterruptedException
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter)
			throws InterruptedException {

		Runnable monitor = new Runnable() {

			public void run() {

				// The pause point is in simulation time; with LAST_CLOUDLET_SEND 1000 it is 1000/4
				// - 10 = 240.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4 - 10);

				// Polls every 100 ms until CloudSim reports the pause, so the broker is changed
				// only while the simulation is stopped.
				while (!CloudSim.isPaused()) {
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

				// With LAST_CLOUDLET_SEND 1000, cloudlets may now be sent up to time 760.
				clBroker.setMaxSubmissionTime(3 * LAST_CLOUDLET_SEND / 4 + 10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(Experience2_Factory.createCloudlets(broker.getId(), 3 * NB_CLOUDLET / 4, NB_CLOUDLET + 1));
				datacenter.setRevenue(datacenter.getRevenue() + (3 * NB_CLOUDLET) / 4 * REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};

		new Thread(monitor).start();
		// Gives the monitor thread a one-second head start to request the pause before this method
		// returns.
		Thread.sleep(1000);
	}

}
