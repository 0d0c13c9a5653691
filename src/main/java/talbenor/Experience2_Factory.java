/*
 * Sets up a two-batch experiment on the heterogeneous template. setupDistributions submits a
 * quarter of NB_CLOUDLET with uniform arrivals, builds VMs with the seed at allSeed[nbExp], and
 * then advances nbExp. addingFutureCloudlets starts a thread that pauses CloudSim near a quarter
 * of LAST_CLOUDLET_SEND and retunes the file broker. That thread then adds the remaining three
 * quarters with gamma arrivals, raises the datacenter revenue to match and resumes the simulation.
 */
package talbenor;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience2_Factory extends ExperimentTemplateHet {

	public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		// nbExp must stay below allSeed's 25 entries, because each call reads the next seed and
		// then increments the index.
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);

		nbExp++;
		return (clBroker);
	}

	protected static List<File> createFile() {

		// Image size (MB)
		int[] sizeFileList = {(FILE_SIZE_MIN), Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		List<File> fileList = new ArrayList<File>();
		for (int cnt = 0; cnt < NB_FILE; cnt++) {
			int file_size = sizeFileList[Math.floorMod(cnt, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(cnt), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
		Runnable monitor = new Runnable() {
			public void run() {
				// With LAST_CLOUDLET_SEND of 4000, the pause is requested at 990 and the new
				// submission limit set below becomes 3010.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);
				// Polls in 100 ms steps until the simulation has actually paused, so the broker is
				// only changed once event processing has stopped.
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

				clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4 + 10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);

				// Second batch is created
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET+1));
				// The arithmetic is integer and runs left to right, so with NB_CLOUDLET of 100 the
				// revenue grows by 75 times REVENUE_PER_CLOUDLET.
				datacenter.setRevenue(datacenter.getRevenue()+3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

				CloudSim.resumeSimulation();
			}
		};

		new Thread(monitor).start();

		// Gives the monitor thread a second to issue its pause request before control returns to
		// the caller.
		Thread.sleep(1000);

	}

	static int nbExp;

	static long[] allSeed = {62777825, 2597643, 467433109,
			2517010,	65860617,	303313,	89,	177,	9872019,	330110,	782309194,	5540006,	10,	6,
			602071182,	823,	0,	81355,	917338,	3,	39957166,	871214177,	7630,	235849905,	58};

}
