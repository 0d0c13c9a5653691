/*
 * Provides the homogeneous setup: cloudlets with random lengths spread round-robin over the
 * compute VMs, and a VM list of database VMs followed by identically sized compute VMs. All
 * members are static and read sizing constants from ExperimentTemplate. The subclass hides
 * createVmsBoru with a profile-driven version but shares createCloudlets. The cloudlet-to-VM
 * mapping depends on VM ids being assigned in the order createVmsBoru uses.
 */
package setup;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.UtilizationModel;
import org.cloudbus.cloudsim.UtilizationModelFull;

public class ExperimentTemplate_Boru extends ExperimentTemplate {

	/**
	 * Sizing for the central DB VM; region DB VMs use the DATACENTER_DB values below.
	 */
	protected static int CENTRAL_DB_VM_PES_NB = 16;
	protected static int DATACENTER_DB_VM_PES_NB = 4;

	protected static int CENTRAL_DB_VM_MIPS = 32000;
	protected static int CENTRAL_DB_VM_BW = 32 * 1024;
	protected static int CENTRAL_DB_VM_RAM = 512 * 1024;
	protected static int CENTRAL_DB_VM_SIZE = 66978816;
	protected static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	protected static int DATACENTER_DB_VM_MIPS = 8000;
	protected static int DATACENTER_DB_VM_BW = 8 * 1024;
	protected static int DATACENTER_DB_VM_RAM = 128 * 1024;
	protected static int DATACENTER_DB_VM_SIZE = 4187136;
	protected static int DATACENTER_DB_VM_DISK_SIZE = 4186112;

	protected static List<VmForBoruEC> vmlistBoru;
	
	public ExperimentTemplate_Boru(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	protected static List<CloudletForFile> createCloudlets(int brokerId){
		return createCloudlets(brokerId, NB_CLOUDLET, 0);
	}
	
	protected static List<CloudletForFile> createCloudlets(int brokerId, int nbCloudlets){
		return createCloudlets(brokerId, nbCloudlets, 0);
	}
	
	/**
	 * Cloudlet ids run from idShift + 1 to idShift + nbCloudlets, so a second batch whose idShift
	 * equals the first batch's size gets no duplicate ids.
	 */
	protected static List<CloudletForFile> createCloudlets(int brokerId, int nbCloudlets, int idShift) {
		// Creates a container to store Cloudlets
		List<CloudletForFile> cloudletList = new ArrayList<>();

		// Cloudlet
		Random rng = new Random();
		UtilizationModel UM = new UtilizationModelFull();
		long outputSize = 10;
		
		// Random is unseeded, so lengths differ on every run.
		for (int i = 1; i <= nbCloudlets; i++) {
			// length
			long length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
			// nextInt yields 0 to MAX − MIN − 1, so lengths fall in [MIN, MAX); with 1000 and 2000
			// that is 1000 to 1999. MAX must exceed MIN, or nextInt throws
			// IllegalArgumentException.
			length += CLOUDLET_LENGTH_MIN;
			int pes_number = CLOUDLET_PES_NB;
		
			// The file-size argument is half the spread of file sizes, with integer division: min
			// 100 and max 301 give 100.
			CloudletForFile cloudletForFile = new CloudletForFile(i + idShift, length, pes_number,
					(FILE_SIZE_MAX - FILE_SIZE_MIN) / 2, outputSize,
					UM, UM, UM);
			

			// With a VM_COUNT of 6 and a REGION_PER_CLOUD of 3, cloudlet 1 goes to VM 5 and
			// cloudlet 6 wraps to VM 4, so VM ids 4 to 9 are used.
			cloudletForFile.setUserId(brokerId);
			// bind to a compute VM, skipping the DB VMs
			cloudletForFile.setVmId(i % VM_COUNT + REGION_PER_CLOUD + 1);
			// Add the cloudlet to the list
			cloudletList.add(cloudletForFile);
		}

		return cloudletList;
	}
	
	/**
	 * Uses the same layout and naming as the heterogeneous version, but every compute VM gets the
	 * fixed VM_* sizes and a CloudletSchedulerTimeSharedNewEst scheduler.
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList) {
		// Preparing VMs
		ArrayList<VmForBoruEC> listofVm = new ArrayList<>();

		int id = 0;
		long size = VM_SIZE; // image size (MB)
		int ram = VM_RAM; // vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; // number of cpus
		String vmm = "Xen"; // VMM name


		// Create VMs for db
		for(int i=1;i<REGION_PER_CLOUD+2;i++){
			int hierName = (i)*10000 + 1001;
			
			if(i==1){
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW,
						CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				for(File file: fileList){
					vm.addFile(file);
				}
				listofVm.add(vm);
			}
			else{
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW,
						DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
			}
			id += 1;
		}

		for(int reg=2;reg<REGION_PER_CLOUD+2;reg++){
			for(int dc=2;dc<DC_PER_REGION+2;dc++){
				for(int node=1;node<VM_PER_DC+1;node++){
					int mips=VM_MIPS;
					int hierName = (reg)*10000;
						hierName += dc*1000;
						hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					// pesNumber, ram, bw and size are set once before the loops, so all compute
					// VMs share them; only the name and id vary.
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
					id += 1;
				}
			}
		}

		return listofVm;
	}

}
