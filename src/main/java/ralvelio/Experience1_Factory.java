package ralvelio;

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
 * Experience where the first datacenter broker creates submissions with an exponential distribution over time.
 * The simulation is then paused to change the distribution of submissions to Gamma and to add more cloudlets.
 */
public class Experience1_Factory extends ExperimentTemplate {

	/** Scenario : submission of NB_CLOUDLET/5 DAGs with an exponential distribution ( @see ExponentialDistr).
	 * Then we pause the simulation at LAST_CLOUDLET_SEND/3-10 to change the submission distribution to a GammaDistr
	 * and send more Cloudlets ( 4/5* NB_CLOUDLET) following a GammaDistribution ( @see GammaDistr)
	 * 
	 * @param root_path_directory : path where data will be stored
	 * @param original_file_name	: name of the file containing raw data on various metric
	 * @param strategyName		: name of the strategy being tested
	 */
	public Experience1_Factory(String root_path_directory,String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** 
	 * Sets up the submission of DAGs following an exponential distribution
	 * & sets the Files that can be requested to the broker
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		// The broker's max submission time starts at half of LAST_CLOUDLET_SEND; the pause thread
		// later widens it to the full LAST_CLOUDLET_SEND.
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND/2,NB_FILE,true);
		clBroker.setCloudletDistrib("ExponentialDistr",LAST_CLOUDLET_SEND/3);
		clBroker.setFileDistrib("ZipfDistr",1,NB_FILE+1);
		
		filelist = createFile();
		vmlist = createVms(broker.getId(),filelist);
		// Only a fifth of NB_CLOUDLET is created here, with ids from 0; the other four fifths are
		// added during the pause.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/5,0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		return clBroker;
	}

	/**
	 * Creates NB_FILE files whose sizes cycle through min, mean and max size.
	 */
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		//creation of the files
		int sizeFileList[] = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		for(int i=0;i<NB_FILE;i++) {
			// Sizes repeat min, mean, max by index, e.g. i=4 gives the mean size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is added as null, so the list always holds NB_FILE
				// entries and later readers may meet nulls.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	
	/** 
	 * Pauses the simulation in a separate thread to add cloudlets later on
	 */
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter)
			throws InterruptedException {
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				long time = LAST_CLOUDLET_SEND/3-10;	//time we want the simulation to be paused
				CloudSim.pauseSimulation(time);

				// pauseSimulation only requests a pause; the clock must reach the pause time
				// before isPaused turns true, so this polls every 100 ms.
				while(!CloudSim.isPaused()) {
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				}

				Log.printLine("\n\n\n" + CloudSim.clock() +": The simulation is paused for 5 sec \n\n");

				try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}

				clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND);
				
				clBroker.setCloudletDistrib("GammaDistr",3,600);
				clBroker.setReverse(false);
				// Ids start at NB_CLOUDLET+1 so they cannot collide with the first batch, which
				// starts at 0.
				clBroker.addCloudlet(createCloudlets(broker.getId(),4*NB_CLOUDLET/5,NB_CLOUDLET+1));

				// Revenue is credited for the added cloudlets, the same 4/5 of NB_CLOUDLET as
				// created above.
				datacenter.setRevenue(datacenter.getRevenue()+4*NB_CLOUDLET/5*REVENUE_PER_CLOUDLET);

				// Resume only after the distribution, limit and cloudlets are all set, so the
				// simulation never runs with half-updated settings.
				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		// Gives the thread time to register its pause before the caller starts the simulation.
		Thread.sleep(1000); //to be sure that the thread has launch before pausing the simulation
	}


}
