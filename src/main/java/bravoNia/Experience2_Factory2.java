/*
 * Runs a two-phase load on the plain template. A tenth of NB_CLOUDLET is submitted up front with
 * uniform arrivals. Later a monitor thread pauses the simulation at a quarter of the send window,
 * switches to gamma arrivals, and adds the other nine tenths along with their revenue. createFile
 * is redefined here to build the file set before the seeded VMs. Each setupDistributions call
 * consumes one allSeed entry.
 */
package bravoNia;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

/**
 * Experiment setup with a cloudlet file broker
 *
 */
public class Experience2_Factory2 extends ExperimentTemplate{
	
	/**
	 * Indexes allSeed and is incremented per run, so a 26th call overflows the 25-entry table.
	 */
	static int nbExp;
	
	static long allSeed[] = {62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,
			39957166,871214177,7630,235849905,58};

	public Experience2_Factory2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]); 
		// NB_CLOUDLET=1000 gives 100 now and 900 later; 15 gives 1 and 13, summing to 14 because
		// of integer division.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/10, 0);
		
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);		
		
		nbExp++;
		return clBroker;
	}
	
	static protected List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		// The middle size is the float mean rounded, e.g. min 1 and max 2 give round(1.5f)=2.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX }; //defining their size according to diff experiences
		
		for(int i=0; i<NB_FILE; i++) {
			// Indices cycle 0, 1, 2, so file i=5 gets the maximum size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			File file = null;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			
			// A failed construction still adds null, keeping the list at NB_FILE entries.
			fileList.add(file);
		}
		
		return fileList;
	}	

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
		
		Runnable monitor = new Runnable() { 
			public void run() {
				// Requests a pause at LAST_CLOUDLET_SEND/4-10, e.g. 240 for 1000; the poll exits
				// only once the pause is in effect.
				CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);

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
				
				// Extends submissions to 3*LAST_CLOUDLET_SEND/4+10, e.g. 760 for 1000.
				clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4+10);
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				clBroker.addCloudlet(createCloudlets(broker.getId(),9*NB_CLOUDLET/10, NB_CLOUDLET+1));
	        	// Computed as (9*NB_CLOUDLET/10)*REVENUE_PER_CLOUDLET, matching the truncated
	        	// count just added.
	        	datacenter.setRevenue(datacenter.getRevenue()+ 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);

				CloudSim.resumeSimulation();
			}

		};

		new Thread(monitor).start();		
		
		// Holds the caller for 1 s so the monitor thread can issue its pause request first.
		Thread.sleep(1000);
	}
	
}
