/*
 * Combines the two-phase load with the Boru VM hierarchy from the Het template. A quarter of
 * NB_CLOUDLET arrives uniformly at first. A monitor thread pauses the simulation near the
 * midpoint, switches to gamma arrivals, injects three quarters more and credits their revenue to
 * the datacenter. Boru VMs are built from the file list and copied into vmlist before submission.
 */
package bravoNia;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet_Boru;
import setup.VmForBoruEC;

/**
 * Experiment setup with a cloudlet file broker and Boru VMs
 *
 */
public class Experience2_FactoryBoru extends ExperimentTemplateHet_Boru{
	
	static int nbExp;
	
	static long allSeed[] = {62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,
			39957166,871214177,7630,235849905,58};
	/**
	 * After setupDistributions, holds the same VM objects as vmlist, typed as VmForBoruEC.
	 */
	protected static List<VmForBoruEC> vmlistBoru;

	public Experience2_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		vmlistBoru = createVmsBoru(broker.getId(), filelist); 
		// NB_CLOUDLET=10 gives 2 now and 7 later, 9 in total, since both shares truncate.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/4, 0);
		
		// Rebuilt on each call and filled one VM at a time from vmlistBoru.
		vmlist = new ArrayList<>();
		for (VmForBoruEC tempVm: vmlistBoru) {
			vmlist.add(tempVm);			
		}
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);		
		
		nbExp++;
		return clBroker;
	}
	

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		
		Runnable monitor = new Runnable() { 
			public void run() {
				// The pause time LAST_CLOUDLET_SEND/2-10 is 490 for 1000; the loop waits without a
				// timeout until isPaused is true.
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
				
				// The new limit is 510 for 1000, giving the injected batch a window of about 20
				// time units past the pause.
				clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND/2+10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(createCloudlets(broker.getId(),3*NB_CLOUDLET/4, NB_CLOUDLET+1));
	        	// The revenue increment uses the same truncated count,
	        	// (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET, as the batch above.
	        	datacenter.setRevenue(datacenter.getRevenue()+ 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

				CloudSim.resumeSimulation();
			}

		};

		new Thread(monitor).start();		
		
		// Blocks the caller for 1 s after starting the thread so the pause request is issued
		// first.
		Thread.sleep(1000);
	}
	
}
