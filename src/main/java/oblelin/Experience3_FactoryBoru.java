package oblelin;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate_Boru;
import setup.HarddriveStorageNew;
import setup.VmForBoruEC;

//same as experience3_factory
// to evaluate Boru strategy

public class Experience3_FactoryBoru extends ExperimentTemplate_Boru{

	/**
	 * Counts the setupDistributions calls. allSeed is not read in this class, since createVmsBoru
	 * takes no seed.
	 */
	static int nbExp = 0;
	public Experience3_FactoryBoru(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//fixed seed list, one per experiment
	static long[] allSeed = new long [] { 62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 
			5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};

	/**
	 * The database VM sizes below are used only in createVmsBoru: one central VM with 16 PEs, and
	 * regional VMs with 4 PEs each.
	 */
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	protected static List<VmForBoruEC> vmlistBoru;

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE); 
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND); 
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		// This calls the local createVmsBoru, so the VM ids start at 0 with the database VMs and
		// continue with the workers.
		vmlistBoru = createVmsBoru(broker.getId(), filelist); 
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10,0); 

		// The broker wants a List<Vm>, so the VMs are copied into vmlist; both lists hold the same
		// objects.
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

	/**
	 * Create all the files of the dataset, sizes cycling through min, middle and max
	 * @return the list of the files 
	 */
	protected static List<File> createFile(){
		// Files that fail are kept as null so the list still has NB_FILE entries.
		List<File> fileList = new ArrayList<File>();
		File file;
		// The middle size is the rounded mean.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		int file_size;
		for(int i=0;i<NB_FILE;i++){
			//Create a file
			file_size = sizeFileList[ Math.floorMod(i, sizeFileList.length) ];
			try{
				file = new File(createFilename(i), file_size);
			}
			catch(ParameterException e){
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Create the VMs: one database VM per region (the central one holds all the files),
	 * then the worker VMs of every datacenter.
	 * @param bokerId id of the broker owning the VMs
	 * @param fileList the files of the dataset
	 * @return the list of the created VMs
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList){

		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		int id = 0;
		int pesNumber;
		int mips;
		// Every worker VM gets these common size, RAM, bandwidth and PE values; only the database
		// VMs use their own constants.
		long size = VM_SIZE; 
		int ram = VM_RAM;
		long bw = VM_BW;
		VmForBoruEC vm = null;
		String vmm = "Xen"; 

		pesNumber = VM_PES_NB ;
		//	 the first VM (central broker) is for the central database 
		for (int i = 1;i<(REGION_PER_CLOUD+2);i++){
			// Database VMs are named i*10000+1001: 11001 for the central one, then 21001, 31001
			// and so on, one per region.
			int hierName = i*10000+1001;
			if (i==1) {
				//add all the file of the dataset.
				Storage stor = null;
				try {
					// If the storage cannot be made, stor stays null and the VM is still created
					// with it.
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				//add the file which will stay on this datacenter
				for(File file : fileList){
					// Only the central database VM starts with files; its disk,
					// CENTRAL_DB_VM_DISK_SIZE, must hold the whole dataset.
					vm.addFile(file);
				}
				//add it to the broker's List
				listofVm.add(vm); 
			}
			else {
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				//create a regional database VM
				vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				//add it to the broker's List
				listofVm.add(vm); 
			}
			// The ids are shared by the database and worker VMs, so the workers start at
			// REGION_PER_CLOUD+1.
			id++;
		}
		// worker VMs, named region*10000 + datacenter*1000 + node
		for (int reg = 2;reg<(REGION_PER_CLOUD+2);reg++){
			// Regions and datacenters count from 2, so a worker name never has 1 in those digits
			// and cannot match a database name like 21001.
			for (int dc = 2;dc<(DC_PER_REGION+2);dc++){
				for (int node = 1;node<VM_PER_DC+1;node++){
					mips = VM_MIPS;
					int hierName = reg*10000;
					hierName += dc*1000;
					// Example: region 2, datacenter 3, node 4 gives 23004. Node must stay below
					// 1000 and datacenter below 10, or the digits overlap.
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					//add it to the broker's List
					listofVm.add(vm); 
					id++;
				} 
			} 
		}

		return listofVm;
	}

	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker,final DatacenterEO datacenter)throws InterruptedException {
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
				// Pauses at 2*LAST_CLOUDLET_SEND/3-10 and polls every 100 ms until the pause has
				// taken effect.
				CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3-10);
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
				// The late batch is spread up to 2*LAST_CLOUDLET_SEND/3+10.
				clBroker.setMaxSubmissionTime((2*LAST_CLOUDLET_SEND/3+10));
				clBroker.setCloudletDistrib("GammaDistr", 4, 600);
				clBroker.setReverse(false);
				// Ids from NB_CLOUDLET+1 keep the two batches apart; the revenue below must use
				// the same count.
				clBroker.addCloudlet(createCloudlets(broker.getId(), 9*NB_CLOUDLET/10, NB_CLOUDLET+1)); 
				datacenter.setRevenue(datacenter.getRevenue() + (9*NB_CLOUDLET/10)*REVENUE_PER_CLOUDLET);
				CloudSim.resumeSimulation();
			}
		};
		new Thread(monitor).start();
		// Lets the monitor thread request the pause before the caller continues.
		Thread.sleep(1000);
	}

}
