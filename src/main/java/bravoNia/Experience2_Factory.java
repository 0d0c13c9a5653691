/*
 * Runs a two-phase load. setupDistributions submits a quarter of NB_CLOUDLET with uniform arrivals
 * between 0 and LAST_CLOUDLET_SEND. addingFutureCloudlets starts a thread that pauses the
 * simulation near its midpoint, switches the broker to gamma arrivals and injects the other three
 * quarters, adding their revenue to the datacenter. Files and VMs come from the template class,
 * with the VMs seeded from allSeed at index nbExp.
 */
package bravoNia;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

/**
 * Experiment setup with a cloudlet file broker
 *
 */
public class Experience2_Factory extends ExperimentTemplateHet{
	
	static int nbExp;
	
	static long allSeed[] = {62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,
			39957166,871214177,7630,235849905,58};

	public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]); 
		// With NB_CLOUDLET=10, integer division gives 2 here and 7 later, 9 in all; the batches
		// sum to NB_CLOUDLET only when it is divisible by 4.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/4, 0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);		
		
		nbExp++;
		return clBroker;
	}
	

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
		
		Runnable monitor = new Runnable() { 
			public void run() {
				// Requests a pause at simulation time LAST_CLOUDLET_SEND/2-10, e.g. 490 for 1000;
				// the loop below polls every 100 ms and exits only once isPaused is true, with no
				// timeout.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/2-10);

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
				Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");	

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// Submissions may now run until LAST_CLOUDLET_SEND/2+10, e.g. 510 for 1000.
				clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND/2+10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				// The second argument is NB_CLOUDLET+1 for this batch versus 0 for the first.
				clBroker.addCloudlet(createCloudlets(broker.getId(),3*NB_CLOUDLET/4, NB_CLOUDLET+1));
	        	// Evaluated left to right as (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET, so the
	        	// truncated batch size is what gets paid.
	        	datacenter.setRevenue(datacenter.getRevenue()+ 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

				// All broker and revenue changes above happen while paused, before this resume.
				CloudSim.resumeSimulation();
			}

		};

		new Thread(monitor).start();		
		
		// Returns only after 1 s, giving the monitor thread time to request the pause before the
		// caller goes on.
		Thread.sleep(1000);
	}
	
}
