package quametia;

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
 * Experiment factory that submits a first quarter of the cloudlets at start and adds the other
 * three quarters while the simulation is paused.
 */
public class Experience3_Factory extends ExperimentTemplate {

	public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	

	static int nbExp = 0;
	/**
	 * One seed per run, picked by nbExp; a 26th call to setupDistributions runs past the end of
	 * this array.
	 */
	static long[] allSeed = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110,
			782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905,
			58 };


	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);

		//Create all our cloudlets for the first uniform distribution
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		// File indices are drawn from 1 to NB_FILE + 1.
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		filelist = createFile();

		// The VMs take the seed of the current run, so run k always gets allSeed[k].
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET / 4, 0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);

		//To increase seed count to next exp.
		nbExp++;

		return clBroker;
	}

	protected static List<File> createFile() {
		//Creating a list of file in our datacenter
		//Before adding sequencially the new cloudlets.
		List<File> fileList = new ArrayList<File>();
		// Sizes cycle min, middle, max by index. For example, min 10 and max 15 give 10, 13, 15,
		// 10, ... because the middle is the rounded mean.
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };
		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A failed file stays in the list as null, so the list size is always NB_FILE.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	protected static void addingFutureCloudlets(
			CloudletFileBrokerEO clBroker,
			DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		// Sets the action for the simulation to pause shortly before two thirds
		// of LAST_CLOUDLET_SEND and create more cloudlets. This simulates more
		// cloudlets submission to the broker during runtime!
		//Create more cloudlet before resuming the simulation
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				
				// Pause at 2/3 of LAST_CLOUDLET_SEND minus 10. With 3000 this is 1990.
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3 - 10);
				// pauseSimulation only schedules the pause, so this waits until the engine has
				// actually stopped before the broker is changed.
				while (!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
				}
				Log.printLine("\n\n\n" + CloudSim.clock() + ": "
						+ "The simulation is paused for 5 sec \n\n");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The new bound sits 20 time units after the pause. With 3000 the pause is at 1990
				// and the bound is 2010.
				clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3 + 10);
				
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);

				// Ids start at NB_CLOUDLET + 1, above the first batch (0 to NB_CLOUDLET/4), so
				// they do not clash.
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3 * NB_CLOUDLET / 4, NB_CLOUDLET + 1));
				// Evaluated as (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET, matching the cloudlets just
				// added. With 100 cloudlets that is 75 of them.
				datacenter.setRevenue(datacenter.getRevenue() + 3 * NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		// Gives the monitor thread time to register the pause before the caller starts the
		// simulation.
		Thread.sleep(1000);
	}



}
