package pelnerix;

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

/**
 * Sets up an experiment. Imposes a distribution and schedules cloudlets. Pauses the simulation for 5 seconds
 * and adds additional cloudlets to it using another distribution.
 * 
 * A tenth of the cloudlets are submitted following a uniform distribution; the remaining nine tenths are
 * added during the pause and follow a gamma distribution.
 *
 */
public class Experience2_Factory2 extends ExperimentTemplate {

	/**
	 * Counts the experiments set up so far and picks the seed for the next one; shared by every
	 * instance of this class.
	 */
	static int nbExp= 0;
	/**
	 * One seed per experiment; it is read at allSeed[nbExp], so more experiments than entries
	 * throws an index error.
	 */
	static long allSeed[] = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 
			177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 
			81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58 };
	public Experience2_Factory2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();

		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);

		// Only a tenth is submitted here; addingFutureCloudlets adds 9*NB_CLOUDLET/10 more. With
		// NB_CLOUDLET 25 that is 2 plus 22, one fewer than NB_CLOUDLET.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);
		
		broker.submitVmList(vmlist);

		clBroker.submitCloudlet(cloudletlist);
		// submit Files to be stored on VMs to the broker
		clBroker.submitFiles(filelist);
		// Moved forward only after the seed is read.
		nbExp++;
		return clBroker;
	}
	
	protected static List<File> createFile() {

		// Create a list to store files.
		List<File> fileList = new ArrayList<File>();

		File file = null;
		int file_size;
		int sizeFileList[]= {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			// Add files to be uploaded on the datacenter at start-up time. File sizes cycle through the
			// minimum, the average and the maximum file size.

			file_size =sizeFileList[Math.floorMod(i, sizeFileList.length)] ;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file whose parameters are rejected is still added as null, so the list always
				// has NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}
	

	/**
	 * The pause and the extra cloudlets run on their own thread while the simulation advances on
	 * the caller's thread.
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,
			DatacenterSLO datacenter) throws InterruptedException {
		Runnable monitor = new Runnable() {
			@Override
			public void run() {

				// Asks for a pause 10 time units before a quarter of the submission window.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND / 4 - 10);
				// wait until the simulation has actually reached the pause
				while (CloudSim.isPaused() != true) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.printLine(
						"\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");
				// Wall-clock wait only; the simulation clock does not move while paused.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// Example: a window of 4000 gives 3010.
				clBroker.setMaxSubmissionTime((3*LAST_CLOUDLET_SEND/4) +10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);

				// IDs start at NB_CLOUDLET+1 so they do not clash with the first batch, which
				// starts at 0.
				clBroker.addCloudlet(createCloudlets(broker.getId(), 9*NB_CLOUDLET/10, NB_CLOUDLET+1));
				// Revenue grows by the number of added cloudlets times the fixed per-cloudlet
				// amount.
				datacenter.setRevenue(datacenter.getRevenue() + ((9*NB_CLOUDLET/10)*REVENUE_PER_CLOUDLET));
				// Resumes only after the cloudlets and revenue are in place, so the simulation
				// sees them.
				CloudSim.resumeSimulation();
			}

		};
		(new Thread(monitor)).start();
		// Gives the new thread a second to start before the caller goes on.
		Thread.sleep(1000);

	}

}
