package mivivo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

/**
 * 
 * Helper class to govern the creation of the experiment environment (DC, VMs, Cloudlet, Files)
 * 
 * Experience 2 to set up, a quarter of the cloudlets spawned uniformly, the rest added halfway through the simulation
 * 
 */
public class Experience2_Factory extends ExperimentTemplateHet {
	static int nbExp; 	// counter of set up experiments, used as index into the predefined seeds
	static long allSeed[]={62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 
			9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};
	
	public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1); //the probability is inversely proportional to its rank in the distribution (here 1/k for k from 1 to NB_FILE amount of file)
		
		//VM
		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);

		// Cloudlet
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4,0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		//increasing the seed index in order to use next seed 
		nbExp++;
		
		return (clBroker);
	}

	
	

	
	
	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,  DatacenterSLO datacenter) throws InterruptedException {
		
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
					// The pause is set 10 time units before mid-window so the new batch can be
					// added before arrivals pass the halfway point.
					CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/2 - 10);

	                // The simulation runs on another thread; poll every 100 ms until it actually
	                // reaches the pause point, since extending the broker earlier would race with
	                // running events.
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
	                } catch (InterruptedException e) {
	                        e.printStackTrace();
	                }

	                // The new submission window ends just past the halfway point, symmetric to the
	                // pause time.

	                clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND/2 + 10);
	                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
					
					clBroker.setReverse(false);
					
					//***Creating the additional cloudlets
					clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4 , NB_CLOUDLET+1));
					
					//updating the Revenue with the added cloudlet
					datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);
					
					CloudSim.resumeSimulation();
	            }
		};
		// Runs in a separate thread because the pause is only reached once the caller starts the
		// simulation; the 1 s sleep gives the thread time to register the pause first.
		new Thread(monitor).start();
		
		Thread.sleep(1000);
		
	}


}
