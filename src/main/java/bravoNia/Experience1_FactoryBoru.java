/*
 * Builds a run like the plain factory but with a hierarchy of VmForBoruEC machines. There is one
 * central database VM, one VM per region, and then VM_PER_DC node VMs in each datacenter of each
 * region, each tagged with a numeric hierarchy code. setupDistributions creates the files first,
 * because the central VM is loaded with every file. It then copies the Boru VMs into vmlist for
 * the broker, while the cloudlet broker receives the cloudlets and files. addingFutureCloudlets
 * adds nothing.
 */
package bravoNia;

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

/**
 * Experiment setup with a cloudlet file broker and Boru VMs
 *
 */
public class Experience1_FactoryBoru extends ExperimentTemplate_Boru{
	
	static int nbExp;
	
	static long allSeed[] = {62777825,2597643,467433109,2517010,65860617,303313,89,177,9872019,330110,
			782309194,5540006,10,6,602071182,823,0,81355,917338,3,
			39957166,871214177,7630,235849905,58};
	
	/**
	 * Central values are four times the local ones for PEs, MIPS, BW and RAM, e.g. 16 vs 4 PEs and
	 * 32000 vs 8000 MIPS.
	 */
	private static int CENTRAL_DB_VM_PES_NB = 16; //Central Controller 
	private static int DATACENTER_DB_VM_PES_NB = 4; //Local Controller
	
	private static int CENTRAL_DB_VM_MIPS = 32000; //Central Controller 
	private static int CENTRAL_DB_VM_BW = 32768; //Central Controller 
	private static int CENTRAL_DB_VM_RAM = 524288; //Central Controller 
	private static int CENTRAL_DB_VM_SIZE = 66978816; //Central Controller 
	/**
	 * Each disk size sits 1024 below its image size: 66978816-66977792 and 4187136-4186112.
	 */
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792; //Central Controller 
	
	private static int DATACENTER_DB_VM_MIPS = 8000; //Local Controller 
	private static int DATACENTER_DB_VM_BW = 8192; //Local Controller 
	private static int DATACENTER_DB_VM_RAM = 131072; //Local Controller 
	private static int DATACENTER_DB_VM_SIZE = 4187136; //Local Controller 
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112; //Local Controller 
	/**
	 * After setupDistributions, holds the same VM objects as vmlist, typed as VmForBoruEC.
	 */
	protected static List<VmForBoruEC> vmlistBoru;
	
	public Experience1_FactoryBoru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
		clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist = createFile();
		vmlistBoru = createVmsBoru(broker.getId(), filelist); 
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET, 0);
		
		// vmlist is rebuilt on each call and filled element by element, so both lists reference
		// the same VM objects.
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
	
	static protected List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX }; //defining their size according to diff experiences
		
		for(int i=0; i<NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			File file = null;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			
			fileList.add(file);
		}
		
		return fileList;
	}	
	
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList) {
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();		
		int id = 0;
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
	    int diskSize;
	    String vmm = "Xen";  // VMM name
	    int mips;
	    
	    
	    Storage stor;
	    
	    // First add the adequate number of strong DB (root and regional DBs)
	    int hierName;	    
	    // i runs from 1 to REGION_PER_CLOUD+1. i=1 is the central VM and each later i is a
	    // regional one, so REGION_PER_CLOUD=3 yields four database VMs with ids 0..3.
	    for (int i=1; i < REGION_PER_CLOUD+2; i++) {
	    	// Gives i*10000+1001, e.g. 11001 for the central VM and 21001 for region 2; the
	    	// datacenter digit 1 in this suffix never occurs in the node loop, where dc starts at
	    	// 2.
	    	hierName = 1001+ i*10000;
	    	if (i == 1) { // then we are in the root
	    		stor = null;
				try {
					// If this throws, stor stays null and the VM is still built and listed with
					// null storage.
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}			    		
				VmForBoruEC vm = new VmForBoruEC(id,bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM,
				   		CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName,
    					new CloudletSchedulerTimeSharedNewEst());
				// Only the central VM receives every file here; regional VMs get none.
				for (File file: fileList) {
	        		vm.addFile(file);
	        	}
				listofVm.add(vm);
	    	}
	    	else { // we are in one of the region of the root
	    		stor = null;
				try {
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}			    		
				VmForBoruEC vm = new VmForBoruEC(id,bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM,
				   		DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName,
    					new CloudletSchedulerTimeSharedNewEst());
				listofVm.add(vm);
	    	}
	    	// id is shared with the node loop below, so node VM ids continue right after the
	    	// database VMs.
	    	id+=1;
	    }
	    
        // reg covers the same values 2..REGION_PER_CLOUD+1 as the regional i, so each node VM
        // shares the leading digit of its regional VM.
        for (int reg=2; reg<REGION_PER_CLOUD+2; reg++) {
            for (int dc=2; dc<DC_PER_REGION+2; dc++){            
                for (int node=1; node<VM_PER_DC+1; node++) {
	        		mips = VM_MIPS;
	        		// For reg 2, dc 3, node 5 the code is 20000+3000+5 = 23005; codes stay
	        		// distinct only while DC_PER_REGION is at most 8 (dc below 10) and VM_PER_DC
	        		// at most 999.
	        		hierName = reg*10000;
	        		hierName += dc*1000;
	        		hierName += node;
	        		diskSize = VM_DISK_SIZE;	        		

	        		stor = null;
					try {
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
	        		VmForBoruEC vm = new VmForBoruEC(id,bokerId, mips, pesNumber, ram,
	    					bw, size, stor, vmm, hierName,
	    					new CloudletSchedulerTimeSharedNewEst());
	        		listofVm.add(vm);
	        		id+=1;
                }
            }
        }

		// Size is REGION_PER_CLOUD+1 plus REGION_PER_CLOUD*DC_PER_REGION*VM_PER_DC, e.g. 3
		// regions, 2 DCs and 4 VMs give 4+24=28.
		return listofVm;
	}
	
	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
		
	}
	
}
