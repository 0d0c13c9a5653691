/*
 * Runs a two-batch experiment: a quarter of NB_CLOUDLET arrive uniformly over the whole horizon. A
 * monitor thread then pauses the simulation shortly before two thirds of LAST_CLOUDLET_SEND and
 * adds the other three quarters. The second batch uses gamma arrivals and a submission limit just
 * past the pause point, and its cloudlets are added to the datacenter revenue before the
 * simulation resumes. Files are created before VMs because createVms takes the file list.
 */
package talbenor;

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

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist);
		// The later batch passes NB_CLOUDLET+1 in this third position instead of 0.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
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

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		Runnable monitor = new Runnable() {
			public void run() {
				// With LAST_CLOUDLET_SEND of 3000, the pause is requested at 1990 and the new
				// submission limit is 2010, a 20-unit window around the two-thirds mark.
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3-10);
				// Waits in 100 ms steps until CloudSim reports the pause, so the broker changes
				// below happen only after processing has stopped.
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

				clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3+10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);

				// Second batch is created
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET+1));
				datacenter.setRevenue(datacenter.getRevenue()+3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

				CloudSim.resumeSimulation();
			}
		};

		new Thread(monitor).start();

		// The caller waits one second after starting the monitor so that it can issue its pause
		// request first.
		Thread.sleep(1000);

	}

}
