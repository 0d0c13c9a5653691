package evveto;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import setup.HarddriveStorageNew;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Storage;

import setup.ExperimentTemplate_Boru;
import setup.VmForBoruEC;

/**
 * Hierarchical factory: one central DB VM, one DB VM per region, then VM_PER_DC worker VMs in each
 * datacenter of each region.
 */
public class Experience1_FactoryBoru extends ExperimentTemplate_Boru {
	
	//***** Parameters of the VMs for the central DB and the region DBs *******// 

	private static int CENTRAL_DB_VM_PES_NB = 16;
	/**
	 * Region DB VM has a quarter of the central VM's cores, MIPS and RAM.
	 */
	private static int DATACENTER_DB_VM_PES_NB = 4;
	
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 4*128*1024;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	/**
	 * Disk is 1024 below the image size.
	 */
	private static int CENTRAL_DB_VM_DISK_SIZE = 66978816-1024;
	
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 2*4096;
	private static int DATACENTER_DB_VM_RAM = 128*1024;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4187136-1024;
	
	/**
	 * Typed list kept alongside vmlist so VmForBoruEC fields stay reachable without casts.
	 */
	protected static List<VmForBoruEC> vmlistBoru;

	//********************  Constructor *********************//
	
	public Experience1_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//*******   Methods to create elements of the environment   **********//
	
	protected static List<File> createFile() {
		// Creating list of files
		List<File> fileList = new ArrayList<File>();
		
		//Possible size of the file
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i=0; i<NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file = null;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}
	
	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		//Set up the CloudletFileBroker 
		CloudletFileBrokerEO clBroker = 
				new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true); 
		// Here the exponential parameter is a quarter of LAST_CLOUDLET_SEND.
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/4);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		//Create List of vms and cloudlets 
		filelist = createFile();
		vmlistBoru = createVmsBoru(broker.getId(), filelist);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
		
		// vmlist is rebuilt as a copy of the VmForBoruEC entries before submission, so both lists
		// hold the same objects.
		vmlist = new ArrayList<>();
		for(VmForBoruEC tempVm : vmlistBoru) {
			vmlist.add(tempVm);
		}
		
		//submit vm list to the broker
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		//Return the broker already configured with the lists of vm and cloudlet 
		return clBroker;
	}
	
	/**
	 * Ids run from 0 with no gaps: central VM, region VMs, then datacenter VMs in region,
	 * datacenter, node order.
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList) {
		// Creates a container to store VMs. this list is passed to the broker later
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();

		//Parameters available for all vm
		int id = 0;
		long size = VM_SIZE; 	//image size
		int ram = VM_RAM; 		//vm memory
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; 	//number of cpus
		String vmm = "Xen"; 	//VMM name

		// i runs 1..REGION_PER_CLOUD+1; i=1 is the central DB and the rest are region DBs.
		for (int i=1; i < REGION_PER_CLOUD+2; i++) {
			//Create the hierarchy name for all VM
			int hierName = i*10000 + 1*1000 +1; 
			// hierName is i*10000+1001, so i=1 gives 11001 and i=2 gives 21001; datacenter digit 1
			// marks the DB level.
			if (i == 1) {
				//Cloud level vms (index 1)
				//Parameters for the central DB VM
				int mips = CENTRAL_DB_VM_MIPS;
				int diskSize = CENTRAL_DB_VM_DISK_SIZE;
				Storage stor = null;
				try {
					// If creation fails, stor stays null and the VM is still built with it.
					stor = new HarddriveStorageNew(diskSize);
				} catch (ParameterException e1) {
					e1.printStackTrace();
				}
				// Hierarchical name: region*10000 + datacenter*1000 + node
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, CENTRAL_DB_VM_PES_NB, 
						CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, 
						vmm, hierName, new CloudletSchedulerTimeSharedNewEst()); 
				//add all the files in the central VM
				for (File file : fileList) {
					// Only the central VM receives every file; region and worker VMs start empty.
					vm.addFile(file);
				}
				listofVm.add(vm);
			}
			else {
				//Region level VMs (index 2, 3, ..., REGION_PER_CLOUD+1)
				//Parameters for the region DB VM
				int mips = DATACENTER_DB_VM_MIPS;
				int diskSize = DATACENTER_DB_VM_DISK_SIZE;
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(diskSize);
				} catch (ParameterException e1) {
					e1.printStackTrace();
				}
				// Hierarchical name: region*10000 + datacenter*1000 + node
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, DATACENTER_DB_VM_PES_NB, 
						DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, 
						vmm, hierName, new CloudletSchedulerTimeSharedNewEst()); 
				listofVm.add(vm);
			}
			id += 1;
		}
		//Datacenter level VMs
		for (int reg=2; reg < REGION_PER_CLOUD + 2; reg++) {
			// dc starts at 2 so worker names never use the datacenter digit 1 kept for DB VMs.
			for (int dc=2; dc < DC_PER_REGION + 2; dc++) {
				for (int node=1; node < VM_PER_DC + 1; node++) {
					int mips = VM_MIPS;
					//Hierarch name for the considered VM
					int hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;

					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e1) {
						e1.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, 
							vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					// add the VM to the vmList
					listofVm.add(vm);
					id += 1;
				}
			}
		}
		return listofVm;
	}
	
	//***********   Method that add cloudlet during simulation   *************//

	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterEO datacenter) throws InterruptedException {
		
	}

}
