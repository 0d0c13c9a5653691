/*
 * Sets up a two-phase experiment on ExperimentTemplate. setupDistributions submits only a quarter
 * of NB_CLOUDLET cloudlets, with uniform arrival times between 0 and LAST_CLOUDLET_SEND, together
 * with the Zipf-chosen files and the seeded VMs. addingFutureCloudlets starts a background thread
 * that pauses the CloudSim run near a quarter of LAST_CLOUDLET_SEND and switches the broker to
 * Gamma arrivals. That thread then adds the remaining three quarters of the cloudlets, raises the
 * datacenter revenue to match, and resumes the simulation.
 */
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

public class Experience2_Factory extends ExperimentTemplate {
	/* Static creators*/
		// Seeds used for the successive experiments
		static int nbExp = 0;
		/**
		 * setupDistributions reads this with nbExp and then increments nbExp, so one JVM supports
		 * at most 25 runs.
		 */
		static long[] allSeed = new long[25];
		static{
			allSeed[0] = 62777825;allSeed[1] = 2597643;allSeed[2]  = 467433109;
			allSeed[3] = 2517010;allSeed[4] = 65860617;allSeed[5]  = 303313;
			allSeed[6] = 89;allSeed[7]  = 177;
			allSeed[8] = 9872019;allSeed[9] = 330110;allSeed[10] = 782309194;
			allSeed[11] = 5540006;allSeed[12] = 10;allSeed[13] = 6;
			allSeed[14] = 602071182;allSeed[15] = 823;
			allSeed[17] = 81355;allSeed[18] = 917338;allSeed[19] = 3;
			allSeed[20] = 39957166;allSeed[21] = 871214177; allSeed[22] = 7630;
			allSeed[23] = 235849905; allSeed[24] = 58;
		};

	public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) { // this method is to initiate the environment varaibles essentially 
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		vmlist = createVms( broker.getId(), filelist, allSeed[nbExp]);
		// Integer division: with NB_CLOUDLET = 10 only 2 cloudlets are sent now and 30/4 = 7 are
		// added later, 9 in all.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);		
		clBroker.submitFiles(filelist);
		nbExp++;
		return clBroker;
	}

	
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		File file;
		int file_size;
		int sizeFileList[] = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++){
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
	/**************************** New future cloudlets ********************************/
	/*This will allow to add new cloudlets in the future at time of our choosing */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException{
		// Runs on its own thread because it must wait for the simulation to pause and then change
		// the broker while the run is halted.
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
					// Requests a pause at simulation time LAST_CLOUDLET_SEND/4 - 10 (990 when
					// LAST_CLOUDLET_SEND is 4000); the loop below polls every 100 ms until
					// CloudSim reports it is paused.
					CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);

					while(!CloudSim.isPaused()){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.printLine("\n\n\n"+CloudSim.clock() + ": The simulation is paused for 5 sec \n\n") ;

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Extends the submission horizon to 3*LAST_CLOUDLET_SEND/4 + 10, which is 3010
					// for 4000.
					clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4+10);
					//change the distribution to a gamma one 
					clBroker.setCloudletDistrib("GammaDistr", 4, 600);
					clBroker.setReverse(false);
					//add 3/4 of NB_CLOUDLET new Cloudlets
					clBroker.addCloudlet(createCloudlets(broker.getId(), 
							3*NB_CLOUDLET/4,  NB_CLOUDLET+1));
					// Evaluated as ((3*NB_CLOUDLET)/4)*REVENUE_PER_CLOUDLET, so the revenue added
					// matches the number of cloudlets just added.
					datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);
					// Comes after every broker and revenue change, because the simulation
					// continues from here.
					CloudSim.resumeSimulation();
				}
		};
		new Thread(monitor).start();
		// Gives the monitor thread a second to issue its pause request before this method returns.
		Thread.sleep(1000);
	}
}
