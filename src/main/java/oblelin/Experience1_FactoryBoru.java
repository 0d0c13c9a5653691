package oblelin;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Storage;

import setup.ExperimentTemplate_Boru;
import setup.HarddriveStorageNew;
import setup.VmForBoruEC;

public class Experience1_FactoryBoru extends  ExperimentTemplate_Boru {

	/////////////// Attribute /////////////////////

	static int nbExp ;
	/**
	 * nbExp counts setupDistributions calls here, but no seed from this table is used by this
	 * class.
	 */
	static long[] allSeed = {62777825L,2597643l,467433109l,2517010,65860617,303313,89,177,9872019,330110,782309194,5540006,10,6,602071182,823,0,81355l,917338l,3l,39957166l,871214177l,7630L,235849905L,58L};


	// Region DB_VM
	/**Total number of pe elements*/
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;

	/**Mips Per core*/
	private static int CENTRAL_DB_VM_MIPS = 32000;

	//Bandwidth Capacity of the VM (Mbits/sec)
	private static int CENTRAL_DB_VM_BW = 32*1024;

	/**Hard disk for VM (MB)*/
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	/**Ram for VM (MB)*/
	private static int CENTRAL_DB_VM_RAM = 512*1024;


	/**Disk size for VM (MB)*/
	// Taille de l'image minimum
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	/**put the value of the mips for datacenter DB instances*/
	private static int DATACENTER_DB_VM_MIPS = CENTRAL_DB_VM_MIPS/4;
	// This vm have been devidded by 4
	/**put the value of the bandwidth for datacenter DB instances*/
	private static int DATACENTER_DB_VM_BW = CENTRAL_DB_VM_BW/4;
	/**put the value of the RAM for datacenter DB instances*/
	private static int DATACENTER_DB_VM_RAM = CENTRAL_DB_VM_RAM/4;
	// Taille de l'image minimum
	/**put the value of SIZE for datacenter DB instances*/
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	/**
	 * The datacenter DB disk is one sixteenth of the central one, while its MIPS, bandwidth and
	 * RAM are divided by 4.
	 */
	private static int DATACENTER_DB_VM_DISK_SIZE = CENTRAL_DB_VM_DISK_SIZE/16;

	/**VMs of the central DB, the datacenter DBs and the user nodes*/
	protected static List<VmForBoruEC> vmlistBoru;


	/////////////// Constructor ///////////////////

	/**
	 * Constructor for Experience1_FactoryBoru
	 */
	public Experience1_FactoryBoru(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	////////////////////////// STATIC METHODS /////////////////////


	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
		// Create a new centralized broker for the cloudlets and the files
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO(
				"First_broker",LAST_CLOUDLET_SEND,NB_FILE,true);
		// Changer la distribution des cloudlets ici
		clBroker.setCloudletDistrib("ExponentialDistr",LAST_CLOUDLET_SEND/3);
		// Changer la distribution des files ici
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);

		filelist = createFile();
		vmlistBoru = createVmsBoru(broker.getId(), filelist);
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET,0);

		// The VMs are copied into vmlist because the broker and the parent template work on the
		// generic VM list.
		vmlist = new ArrayList<>();
		for(VmForBoruEC tempVm : vmlistBoru){
			vmlist.add(tempVm);
		}
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		nbExp+=1;
		return clBroker;
	}
	
	/**
	 * Create the File List for every replica
	 * Create 3 file of different
	 * size in order to Test the data replication
	 * @return vector of File 
	 */
	protected static List<File> createFile() {

		List<File> fileList = new ArrayList<File>();
		//  Create the 3 type of file
		// 		Can be change to the Number of File
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round(((FILE_SIZE_MAX + FILE_SIZE_MIN)/2)), FILE_SIZE_MAX};
		for(int i = 0; i < NB_FILE; i++){
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(i),file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Set the characteristics of the VMs.
	 * @param bokerId
	 * @param fileList
	 * @return the list of created VMs
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList){
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		// VMs attributes 
		//Disk size for VM (MB)
		// Taille de l'image minimum
		int id = 0; 
		long size =  VM_SIZE;
		// RAM of each VM (MB)
		int ram = VM_RAM;
		// Bandwidth of each VM
		long bw = VM_BW;
		// # of CPUs of each VM
		int pesNumber = VM_PES_NB;
		// Virtual Machine Monitor
		String vmm = "Xen"; 
		// For the Central db and the datacenter dbs
		for(int i = 1; i < REGION_PER_CLOUD + 2; i++){
			// hierName encodes position: i = 1 gives 11001 for the central DB, and i = 2 gives
			// 21001 for the first region's DB.
			int hierName = i*10000 + 1001;
			if (i == 1){
				// If the storage constructor throws, the VM is still built with a null storage.
				Storage stor = null;
				try {
					// Storage
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(
						id,bokerId,CENTRAL_DB_VM_MIPS,CENTRAL_DB_VM_PES_NB,CENTRAL_DB_VM_RAM,
						CENTRAL_DB_VM_BW,CENTRAL_DB_VM_SIZE,stor,vmm,hierName,
						new CloudletSchedulerTimeSharedNewEst());
				// Only the central DB VM starts with every file; the regional DB VMs start empty.
				for(File file:fileList){
					vm.addFile(file);
				}
				listofVm.add(vm);
			}else{
				Storage stor = null;
				try {
					// Storage
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(
						id,bokerId,DATACENTER_DB_VM_MIPS,DATACENTER_DB_VM_PES_NB,DATACENTER_DB_VM_RAM,
						DATACENTER_DB_VM_BW,DATACENTER_DB_VM_SIZE,stor,vmm,hierName,
						new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id++;
		}

		// create VMs
		for(int reg = 2; reg < REGION_PER_CLOUD + 2; reg++){
			for(int dc = 2; dc < DC_PER_REGION +2; dc++){
				for(int node = 1; node < VM_PER_DC +1; node++){
					int mips = 0;
					int hierName = 0;
					// VM description with the name
					// Region ID + DC id + node id in the DC
					mips = VM_MIPS;

					// Region, datacenter and node packed in decimal digits, for example region 2,
					// datacenter 3, node 5 gives 23005; more than 999 nodes per datacenter would
					// collide with the datacenter digit.
					hierName = reg*10000;
					hierName = hierName + dc*1000;
					hierName = hierName + node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						// Storage
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(
							id,bokerId,mips,pesNumber,ram,bw,size,stor,vmm,hierName,						
							new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id++;
				}
			}
		}
		return listofVm;
	}
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
			DatacenterBrokerEO broker,
			DatacenterEO datacenter) throws InterruptedException {
	}
}
