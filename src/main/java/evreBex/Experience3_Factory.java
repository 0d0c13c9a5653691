package evreBex;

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
 * In the experiment 3, well just
 * assign cloudlets and files to vm and add some new cloudlets
 * and then reduce the number
 * of host after each cycle due to emptying processus.
 * We will test how our simulator behave when certains variable vary. 
 *
 */
public class Experience3_Factory extends ExperimentTemplate {
	
	/**
	 * Counts runs of this experiment and picks the seed for each run; it is shared by every run in
	 * the same JVM.
	 */
	static int nbExp = 0;
	/**
	 * Array containing all the seed used for each run
	 */
	static long[] allSeed = {
		62777825l,
		2597643l,
		467433109l,
		2517010l,
		65860617l,
		303313l,
		89,
		177,
		9872019l,
		330110l,
		782309194l,
		5540006l,
		10,
		6l,
		602071182l,
		823,//15
		0,
		81355l,
		917338l,
		3,
		39957166l,
		871214177l,//21
		7630l,
		235849905l,
		58
	};
	
	public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}
	
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND, NB_FILE);
		//Cloudlet
		clBroker.setCloudletDistrib("UniformDistr",0, LAST_CLOUDLET_SEND);
		//file popularity follows a Zipf distribution
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		// The seed follows nbExp, so run n uses allSeed[n]; more runs than seeds throw
		// ArrayIndexOutOfBoundsException.
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		// Only a quarter of the cloudlets go in at the start; the other three quarters are added
		// by addingFutureCloudlets.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4,0);
		broker.submitVmList(vmlist);	
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		//number of experiment incrementation
		nbExp++;
		return clBroker;
	}
	
	protected static List<File> createFile() {
		File file = null;
		List<File> fileList = new ArrayList<File>();
		//file Configuration
		{
			// Files cycle through three sizes by index; the middle size is the rounded mean.
			int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
			
			for(int i=0;i<NB_FILE;i++) {
				int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
						
				try {
					// A rejected file is kept as null, so positions in the list still match file
					// numbers.
					file = new File(createFilename(i), file_size);
				} catch (ParameterException e) {
					file = null;
					e.printStackTrace();
				}
				fileList.add(file);
			}
		}
		
		return fileList;
	}
	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,DatacenterBrokerEO broker,DatacenterEO datacenter) throws InterruptedException {
		// Runs on its own thread because it must wait for the simulation to reach the pause time
		// while CloudSim keeps running.
		Runnable monitor = new Runnable(){
			@Override
			public void run() {
				//We pause the simulation at 2/3 of last cloudlet submission and unpausing 5 sec later
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3-10);
				//Wait for the pause to take effect
				while(!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.printLine("\n\n\n"+CloudSim.clock()+": The simulation is paused for 5 sec \n\n");
				//pause for 5 seconds
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//add all new cloudlets in the broker
				clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3+10);
				clBroker.setCloudletDistrib("GammaDistr",4, 600);
				clBroker.setReverse(false);
				// IDs start at NB_CLOUDLET+1, above the IDs used by the first batch.
				clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4,NB_CLOUDLET+1));
				//adding revenue
				datacenter.setRevenue(datacenter.getRevenue()+(3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET));
				// Must come after the cloudlets and revenue are set, or the simulation would go on
				// without them.
				CloudSim.resumeSimulation();
				}
		};
		new Thread(monitor).start();
		// Gives the monitor thread a second to register its pause request before the caller goes
		// on.
		Thread.sleep(1000);
	}
}
