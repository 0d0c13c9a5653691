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
 * Experience where Cloudlet sending is based on a uniform distribution,
 * then the simulation is paused to switch to a Gamma distribution and add more cloudlets.
 * VMs are created with a different seed for each experiment.
 */
public class Experience2_Factory extends ExperimentTemplate {

	
	/** Scenario : submission of NB_CLOUDLET/4 DAGs with a uniform distribution ( @see UniformDistr).
	 * Then we pause the simulation at LAST_CLOUDLET_SEND/4-10 to change the submission distribution to a GammaDistr
	 * and send more Cloudlets ( 3/4* NB_CLOUDLET) following a GammaDistribution ( @see GammaDistr)
	 * 
	 * @param root_path_directory : path where data will be stored
	 * @param original_file_name	: name of the file containing raw data on various metric
	 * @param strategyName		: name of the strategy being tested
	 */
	public Experience2_Factory(String root_path_directory,String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Counts experiments run in this JVM; it selects the seed and must stay below allSeed.length
	 * (25), or the lookup throws.
	 */
	static int nbExp=0;
	//Seeds used when creating the VMs, one per experiment
	static long allSeed[] = new long[]{62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,39957166,871214177,7630,235849905,58};
	
	/** 
	 * Sets up the submission of DAGs following a uniform distribution
	 * & sets the Files that can be requested to the broker
	 */
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		// Unlike Experience1, the max submission time is the full LAST_CLOUDLET_SEND from the
		// start.
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr",1,NB_FILE+1);
		
		filelist = createFile();
		// The seed makes VM creation repeatable for each experiment number.
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		// A quarter of NB_CLOUDLET is sent first, with ids from 0; the remaining three quarters
		// are added during the pause.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/4,0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		// Incremented only after the seed is used, so the next call picks the next seed.
		nbExp++;
		return clBroker;
	}
	
	/*
	 * Creates NB_FILE files whose sizes cycle through min, mean and max size.
	 */
	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		//creation of the files
		int sizeFileList[] = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		for(int i=0;i<NB_FILE;i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is added as null, keeping the list size at NB_FILE.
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
				long time = LAST_CLOUDLET_SEND/4-10;	//time we want the simulation to be paused
				CloudSim.pauseSimulation(time);

				// Polls every 100 ms until the clock reaches the requested pause time and the
				// pause takes effect.
				while(!CloudSim.isPaused()) {
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				}
				
				Log.printLine("\n\n\n" + CloudSim.clock() +": The simulation is paused for 5 sec \n\n");

				try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}

				// The new limit is 3/4 of LAST_CLOUDLET_SEND plus 10, e.g. 4000 gives 3010.
				clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4+10);
				
				clBroker.setCloudletDistrib("GammaDistr",4,600);
				clBroker.setReverse(false);
				// Ids start at NB_CLOUDLET+1 so they do not overlap the first batch.
				clBroker.addCloudlet(createCloudlets(broker.getId(),3*NB_CLOUDLET/4,NB_CLOUDLET+1));

				// Revenue is credited for the 3/4 of NB_CLOUDLET added here.
				datacenter.setRevenue(datacenter.getRevenue()+3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		// Lets the thread start and register its pause before the caller starts the simulation.
		Thread.sleep(1000); //to be sure that the thread has launch before pausing the simulation
	}
}
