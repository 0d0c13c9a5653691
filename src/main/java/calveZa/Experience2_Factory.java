/*
 * Sets up a two-phase demand experiment for heterogeneous hosts. setupDistributions creates the
 * files, the VMs and a first quarter of the cloudlets, and submits them to the two brokers.
 * addingFutureCloudlets then starts a background thread that pauses CloudSim near the middle of
 * the submission window, adds the other three quarters under a Gamma distribution and resumes the
 * run. Both methods work on static state shared with the template, and they must be called in that
 * order, before CloudSim.startSimulation.
 */
package calveZa;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience2_Factory extends ExperimentTemplateHet {
	
	// The simulation is paused halfway and another distribution of cloudlets is added to increase the demand
	
	static int nbExp;
	/**
	 * Each call to setupDistributions reads the seed at index nbExp and then increments it, so
	 * successive runs in one process use these 25 seeds in order, and a 26th call throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static long[] allSeed = {
			62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019,
			330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338,
			3, 39957166, 871214177, 7630, 235849905, 58};
	
	public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		
		//Unless specified we create dataFile that would be initialy in the datacenter
		filelist=createFile();
		
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		
		// The first batch is NB_CLOUDLET/4 cloudlets, so with NB_CLOUDLET = 100 it holds 25, and
		// the later batch holds the remaining 75.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);
		broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        
        nbExp++;
        
        return clBroker;
	}
	
	protected static void  addingFutureCloudlets(CloudletFileBrokerEO clBroker,DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException{
		Runnable monitor = new Runnable() {
   		 
			public void run() {
				
				// Asks CloudSim to pause 10 time units before the middle of the window, so with
				// LAST_CLOUDLET_SEND = 3600 it pauses at 1790. The loop below polls every 100 ms
				// until the pause has taken effect.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/2 - 10);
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
	            
				
				clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND/2 + 10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET+1));
				// Adds revenue for the injected batch, evaluated left to right as
				// (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET, so with NB_CLOUDLET = 100 that is 75
				// cloudlets' worth.
				datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

				// resume the simulation
				CloudSim.resumeSimulation();
            }
   		 };
   		 new Thread(monitor).start();
            
        Thread.sleep(1000);
	}

}
