/*
 * Sets up the same paused two-phase workload, but the split is one quarter of the cloudlets first
 * and three quarters later, and the VMs come from createVmsBoru. setupDistributions fills the
 * shared static lists and returns the cloudlet broker. addingFutureCloudlets reuses that broker
 * from a background thread while the engine is paused.
 */
package oblelin;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet_Boru;
import setup.VmForBoruEC;

// with the "pauseSimulation" on the rootBroker
//			to evaluate Boru strategy

public class Experience2_FactoryBoru extends ExperimentTemplateHet_Boru{

	static int nbExp = 0;
	public Experience2_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	static long[] allSeed = new long [] { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 
			5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};

	protected static List<VmForBoruEC> vmlistBoru;

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE); 
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND); 
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();

		vmlistBoru = createVmsBoru(broker.getId(), filelist); 
		// Integer division: NB_CLOUDLET 1000 gives 250 now and 750 in addingFutureCloudlets.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4,0); 

		// A List<VmForBoruEC> is not a List<Vm> in Java generics, so the VMs are copied one by one
		// into a new list for submitVmList.
		vmlist = new ArrayList<Vm>();
		for (VmForBoruEC tempVm : vmlistBoru) {
			vmlist.add(tempVm);
		}
		broker.submitVmList(vmlist); 
		clBroker.submitCloudlet(cloudletlist); 
		clBroker.submitFiles(filelist); 
		nbExp++;
		return clBroker;
	}

	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker,final DatacenterEO datacenter)throws InterruptedException {
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				// Pause and new cap sit 10 either side of LAST_CLOUDLET_SEND/2, e.g. 490 and 510
				// for 1000.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/2-10);
				while (!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.printLine("\n\n\n"+CloudSim.clock()+": The simulation is paused for 5 sec \n\n");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				clBroker.setMaxSubmissionTime((LAST_CLOUDLET_SEND/2+10));
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET+1)); 
				// Revenue grows by the count just added, 3*NB_CLOUDLET/4 times
				// REVENUE_PER_CLOUDLET.
				datacenter.setRevenue(datacenter.getRevenue() + (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		Thread.sleep(1000);
	}

}
