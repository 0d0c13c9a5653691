/*
 * Runs an experiment in which a quarter of the cloudlets arrive uniformly over the send window and
 * the remaining three quarters are added at two thirds of it. setupDistributions creates the
 * files, the seeded VMs and the first batch, and advances the shared seed counter.
 * addingFutureCloudlets, called after it, starts a thread that pauses CloudSim just before the
 * two-thirds mark, narrows the submission window to just after it, switches to a gamma
 * distribution, adds the rest and resumes.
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

public class Experience3_Factory extends ExperimentTemplate {

	public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Each setupDistributions call reads allSeed[nbExp] and then increments it, so successive runs
	 * use the 25 seeds in order.
	 */
	static int nbExp;
	// one seed per run, indexed by nbExp
	static long[] allSeed = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, // 10
			782309194, 5540006, 10, 6, 602071182, 823, // 16
			0, // 17
			81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58 }; // 25

	/**
	 * Generate the Distribution for this experience.
	 * 
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);

		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		// Send of the Files and Virtual Machines
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		// A quarter of NB_CLOUDLET, rounded down by integer division: with 100 this gives 25.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET / 4, 0);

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
			// floorMod over the three sizes repeats the pattern min, mid, max for every three
			// files.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			File file = null;
			try {
				// If the constructor throws, the trace is printed and null is still added, so the
				// list always holds NB_FILE entries.
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}

			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Pause the simulation for 5 sec, then set a new maximum submission time
	 * and submit the remaining cloudlets with a new distribution.
	 * 
	 * @throws InterruptedException
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,
			DatacenterEO datacenter) throws InterruptedException {

		Runnable monitor = new Runnable() {

			public void run() {

				// With LAST_CLOUDLET_SEND 1000 the simulation is asked to pause at time 2000/3 -
				// 10 = 656.
				CloudSim.pauseSimulation(2 * LAST_CLOUDLET_SEND / 3 -10);

				// The pause happens on the simulation thread; this loop waits for it before the
				// broker is changed.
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

				// With LAST_CLOUDLET_SEND 1000 this is 676, only 20 time units after the pause
				// point.
				clBroker.setMaxSubmissionTime(2 * LAST_CLOUDLET_SEND / 3 + 10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet((createCloudlets(broker.getId(), 3 * NB_CLOUDLET / 4, NB_CLOUDLET + 1)));
				// Revenue grows by the size of the added batch: with NB_CLOUDLET 100, 75 times
				// REVENUE_PER_CLOUDLET.
				datacenter.setRevenue(datacenter.getRevenue() + 3 * NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();

			}

		};

		new Thread(monitor).start();
		// Waits one second after starting the monitor so that it can request the pause before this
		// method returns.
		Thread.sleep(1000);
	}

}
