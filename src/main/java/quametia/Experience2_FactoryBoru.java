/*
 * Sets up a two-phase experiment on ExperimentTemplate_Boru, using a hierarchy of VmForBoruEC
 * machines. setupDistributions submits only a quarter of NB_CLOUDLET cloudlets, with uniform
 * arrivals between 0 and LAST_CLOUDLET_SEND, plus Zipf-chosen files and the VMs built by
 * createVmsBoru. Those VMs are a central database holding every file, one database VM per region,
 * and then the worker VMs, each numbered by region, datacenter and node. addingFutureCloudlets
 * runs a background thread that pauses the simulation, switches to Gamma arrivals, adds the
 * remaining cloudlets and revenue, and resumes.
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

public class Experience2_FactoryBoru extends ExperimentTemplate_Boru {
	
	/**
	 * The CENTRAL_DB_* values size the single central database VM, and the DATACENTER_DB_* values
	 * size each per-region database VM.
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
	
	/**
	 * Holds the same VM objects that setupDistributions copies into vmlist, with their VmForBoruEC
	 * type kept.
	 */
	protected static List<VmForBoruEC> vmlistBoru;
	
	public Experience2_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) { // this method is to initiate the environment varaibles essentially 
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		
		clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		vmlistBoru = createVmsBoru( broker.getId(), filelist);
		// Only a quarter now; with NB_CLOUDLET = 10 integer division sends 2 here and adds 7
		// later.
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);
		// A new list over the same VM objects, so the broker gets them through the template's list
		// type.
		vmlist = new ArrayList<>();
		for (VmForBoruEC tempVm :  vmlistBoru) {
			vmlist.add(tempVm);
		}
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		return clBroker;
	}


	protected static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		File file;
		int file_size;
		int sizeFileList[] = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++){
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Create a set of VMs based on the maximum pes and mips of a cluster and many image files.
	 * @param bokerId
	 * @param fileList
	 * @return
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList){
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		int id = 0;
		long size = VM_SIZE ; //image size (MB)
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
		String vmm = "Xen";
		// Runs REGION_PER_CLOUD+1 times: i = 1 is the central database and each later i is one
		// regional database VM, with ids 0 to REGION_PER_CLOUD.
		for (int i =1 ; i < REGION_PER_CLOUD+2 ; i++) {// a "big" DC per region
			// Database VMs use datacenter digit 1 and node 1 (i = 3 gives 31001), a slot the
			// worker loops, which start dc at 2, never use.
			int hierName = 10000*i+1001; 

			if(i== 1) { //central database
				Storage stor = null;
				try {
					// On a rejected size stor stays null and the VM is still created with it.
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, 
						CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName,
						new CloudletSchedulerTimeSharedNewEst());
				// Only the central VM receives every File object, and these are the same objects
				// later submitted to the file broker.
				for ( File thefile : fileList){
					vm.addFile(thefile); //for the central DB
				}
				listofVm.add(vm);
			}else {//all other datacenter based on DATACENTER_DB_VM_DISK_SIZE
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, 
						DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM,
						DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName,
						new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			} id++;
		}


		// Worker ids continue from REGION_PER_CLOUD+1; the total VM count is REGION_PER_CLOUD+1
		// plus REGION_PER_CLOUD × DC_PER_REGION × VM_PER_DC.
		for (int reg =2 ; reg < REGION_PER_CLOUD+2 ; reg++){ // +1 for central DB
			for (int dc = 2 ; dc < DC_PER_REGION+2; dc++){ //+1 for loacl master node
				for (int node = 1; node < VM_PER_DC+1; node++){ //+1 for loacl master node
					int mips = VM_MIPS;
					// Region 3, datacenter 2, node 5 gives 30000 + 2000 + 5 = 32005; the fields
					// stay apart only while node is below 1000 and dc below 10.
					int hierName = reg*10000; hierName += dc*1000; hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, 
							mips, pesNumber, ram,
							bw, size, stor, vmm, hierName,
							new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		} 
		return listofVm;
	}
	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException{
		Runnable monitor = new Runnable() {
			@Override
			public void run() {
					// Asks CloudSim to pause at LAST_CLOUDLET_SEND/4 - 10, then polls every 100 ms
					// until it really is paused before touching the broker.
					CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);

					while(!CloudSim.isPaused()){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.printLine("\n\n\n"+CloudSim.clock() + ": The simulation is paused for 5 sec \n\n") ;

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The new horizon is 3*LAST_CLOUDLET_SEND/4 + 10, so 3010 when
					// LAST_CLOUDLET_SEND is 4000.
					clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4+10);
					//change the distribution to a gamma one 
					clBroker.setCloudletDistrib("GammaDistr", 4, 600);
					clBroker.setReverse(false);
					//add 3/4 of NB_CLOUDLET new Cloudlets
					clBroker.addCloudlet(createCloudlets(broker.getId(), 
							3*NB_CLOUDLET/4,  NB_CLOUDLET+1));
					// Computed as ((3*NB_CLOUDLET)/4)*REVENUE_PER_CLOUDLET, matching the count of
					// cloudlets added above.
					datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);
					// Resumes only after the broker and revenue changes are done.
					CloudSim.resumeSimulation();
				}
		};
		new Thread(monitor).start();
		// Lets the monitor thread issue its pause request before control returns to the caller.
		Thread.sleep(1000);
	}
}
