/*
 * Sets up an experiment whose cloudlets come in two waves. setupDistributions builds the files,
 * VMs and a first quarter of the cloudlets. It hands them to the two brokers.
 * addingFutureCloudlets starts a thread that pauses the running simulation near half of
 * LAST_CLOUDLET_SEND. That thread then adds the other three quarters under a Gamma distribution,
 * raises the datacenter revenue to match, and resumes the run.
 */
package oblelin;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience2_Factory extends  ExperimentTemplateHet {

	/////////////// Attribute /////////////////////

	static int nbExp ;
	/**
	 * Each call of setupDistributions takes the next seed via nbExp, so runs use these 25 seeds in
	 * order.
	 */
	static long[] allSeed = {62777825L,2597643l,467433109l,2517010,65860617,303313,89,177,9872019,330110,782309194,5540006,10,6,602071182,823,0,81355l,917338l,3l,39957166l,871214177l,7630L,235849905L,58L};


	/////////////// Constructor ///////////////////

	/**
	 * Constructor for Experience2_Factory
	 */
	public Experience2_Factory(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	////////////////////////// STATIC METHODS /////////////////////


	protected static CloudletFileBrokerEO setupDistributions(
			DatacenterBrokerEO broker) {
		// Create a new centralized broker for the cloudlets and the files
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO(
				"First_broker",LAST_CLOUDLET_SEND,NB_FILE);
		// Changer la distribution des cloudlets ici
		clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
		// Changer la distribution des files ici
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		filelist = createFile();
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		// Only a quarter is created now: with NB_CLOUDLET = 400, 100 cloudlets here and 300 added
		// at the pause, numbered from NB_CLOUDLET + 1.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET / 4,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		nbExp+=1;
		return clBroker;
	}
	
	
	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker,
			final DatacenterBrokerEO broker,
			final DatacenterSLO datacenter) throws InterruptedException {
		// Bonus cloudlet setup

		/** 
		 * Add futur cloudlet to the system
		 */
		Runnable monitor = new Runnable() {	
			@Override
			public void run() {
				// The pause is only requested here; the loop polls every 100 ms until the
				// simulation has really stopped.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/2 -10);

				while (true) {
					if (CloudSim.isPaused()) {
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.printLine("\n\n\n"+CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The submission window is extended past the pause time so the new wave can still
				// be sent.
				clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND/2 + 10);
				clBroker.setCloudletDistrib("GammaDistr",4,600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(createCloudlets(broker.getId(),(3*NB_CLOUDLET/4),NB_CLOUDLET + 1));
				// 3*NB_CLOUDLET/4 is integer division, taken before multiplying by
				// REVENUE_PER_CLOUDLET.
				datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};

		new Thread(monitor).start();
		// Gives the monitor thread a second to request its pause before the caller starts the
		// simulation.
		Thread.sleep(1000);
	}

}
