/*
 * Builds the hierarchical-VM variant of the third experiment. setupDistributions creates the file
 * set, calls createVmsBoru to fill vmlistBoru, creates the first quarter of the cloudlets and
 * submits everything to the two brokers. addingFutureCloudlets then starts a background thread
 * that pauses the simulation near two thirds of LAST_CLOUDLET_SEND, injects the other three
 * quarters with a gamma arrival distribution, adds their revenue to the datacenter and resumes.
 * The methods share the inherited static lists filelist, vmlist and cloudletlist, so
 * setupDistributions must run before the simulation starts.
 */
package quametia;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import setup.HarddriveStorageNew;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate_Boru;
import setup.VmForBoruEC;

public class Experience3_FactoryBoru extends ExperimentTemplate_Boru {

	public Experience3_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);

	}
	

	/**
	 * The central database VM gets four times the PEs, MIPS, bandwidth and RAM of each regional
	 * database VM (16 vs 4, 32000 vs 8000, 32*1024 vs 8*1024, 512*1024 vs 128*1024).
	 */
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;

	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32 * 1024;
	private static int CENTRAL_DB_VM_RAM = 512 * 1024;
	private static int CENTRAL_DB_VM_SIZE = 65409 * 1024;
	private static int CENTRAL_DB_VM_DISK_SIZE = 65408 * 1024;

	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8 * 1024;
	private static int DATACENTER_DB_VM_RAM = 128 * 1024;
	private static int DATACENTER_DB_VM_SIZE = 4089 * 1024;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4088 * 1024;
	
	/**
	 * Keeps the VmForBoruEC-typed list, because the broker is given the inherited vmlist, which is
	 * a separate copy.
	 */
	protected static List<VmForBoruEC> vmlistBoru;

	static int nbExp = 0;
	static long[] allSeed = { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110,
			782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905,
			58 };
	
	
	protected static List<File> createFile() {
		//Creating a list of file in our datacenter
		//Before adding sequencially the new cloudlets.
		List<File> fileList = new ArrayList<File>();
		// Sizes cycle through min, rounded mean and max by index. For example, min 4 and max 9
		// give 4, 7 (6.5 rounds up), 9, 4, and so on.
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };
		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// When the constructor throws, a null entry is stored, so the list always has
				// NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}


	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);

		//Create all our cloudlets for the first uniform distribution
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		filelist = createFile();

		
		  //Create the VMs and the first quarter of the cloudlets
		  vmlistBoru = createVmsBoru(broker.getId(), filelist);
		  // Only a quarter of NB_CLOUDLET is created here. addingFutureCloudlets adds the
		  // remaining three quarters while the simulation is paused.
		  cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET / 4, 0);
		  
		  // Copies element by element so the broker gets the VMs through the inherited vmlist
		  // field.
		  vmlist = new ArrayList<>();
			for(VmForBoruEC tempVm:vmlistBoru) {
				vmlist.add(tempVm);
			}

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);

		return clBroker;
	}



	protected static void addingFutureCloudlets(
			CloudletFileBrokerEO clBroker,
			DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		// Sets the action for the simulation to pause shortly before two thirds
		// of LAST_CLOUDLET_SEND and create more cloudlets. This simulates more
		// cloudlets submission to the broker during runtime!
		//Create more cloudlet before resuming the simulation
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				
				// The pause only takes effect when the simulation clock reaches that time, so the
				// loop polls every 100 ms. For example, LAST_CLOUDLET_SEND 900 gives a pause at
				// 590.
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3 - 10);
				while (!CloudSim.isPaused()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
				}
				Log.printLine("\n\n\n" + CloudSim.clock() + ": "
						+ "The simulation is paused for 5 sec \n\n");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// New submissions must fall within ten time units after two thirds, which is 610
				// in the same example.
				clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3 + 10);
				
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);

				clBroker.addCloudlet(createCloudlets(broker.getId(), 3 * NB_CLOUDLET / 4, NB_CLOUDLET + 1));
				// Integer math runs left to right. NB_CLOUDLET 10 gives 30/4 = 7 cloudlets, times
				// REVENUE_PER_CLOUDLET.
				datacenter.setRevenue(datacenter.getRevenue() + 3 * NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		// Waits one second after starting the monitor so it has a head start on requesting the
		// pause.
		Thread.sleep(1000);
	}


	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList) {
		//Creates a container to store VMs. This list is passed to the broker later
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		int id = 0;
		long size = VM_SIZE; //image size (MB)
		int ram = VM_RAM; //vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; //number of cpus
		String vmm = "Xen"; //VMM name

		// Creates REGION_PER_CLOUD + 1 database VMs: i = 1 is the central VM holding every file,
		// and the others are regional. hierName is i*10000 + 1001, so i = 3 gives 31001.
		for (int i = 1; i < REGION_PER_CLOUD + 2; i++) {
			int hierName = i * 10000 + 1000 + 1;
			if(i==1) {
				Storage stor;
				// If the disk cannot be created, the VM is built with null storage.
				stor = null;
				try {
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = 
						new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, 
								CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for (File file : fileList) {
					vm.addFile(file);
				}
				listofVm.add(vm);
			}else {
				Storage stor;
				stor = null;
				try {
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = 
						new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, 
								DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id++;
		}


		// Worker hierName is reg*10000 + dc*1000 + node, so reg 2, dc 3, node 5 gives 23005. dc
		// starts at 2, so worker names never equal a database name, which always has dc digit 1.
		// ids continue after the database VMs.
		for (int reg = 2; reg < REGION_PER_CLOUD + 2; reg++) {
			for (int dc = 2; dc < DC_PER_REGION + 2; dc++) {
				for (int node = 1; node < VM_PER_DC + 1; node++) {
					int mips = VM_MIPS + 0;
					int hierName = reg * 10000;
					hierName += dc * 1000;
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor;
					stor = null;
					try {
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw,
							size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}

		return listofVm;
	}

}
