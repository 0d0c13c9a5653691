/*
 * Builds one cloud experiment from a hierarchy of database VMs and compute VMs, with files spread
 * by popularity and cloudlets sent in two waves. setupDistributions creates the files, the VMs and
 * the first tenth of the cloudlets, submits them and returns the file-aware broker.
 * addingFutureCloudlets then starts a thread that pauses the running simulation two thirds of the
 * way through the send window, adds the remaining nine tenths under a Gamma arrival law, raises
 * the datacenter revenue to match, and resumes. The static lists inherited from the template are
 * shared state between these calls.
 */
package bravoNia;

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
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate_Boru;
import setup.HarddriveStorageNew;
import setup.VmForBoruEC;

public class Experience3_FactoryBoru extends ExperimentTemplate_Boru{
	
	/**
	 * Indexed by nbExp, so only as many runs as this array has entries can be set up before the
	 * index overflows.
	 */
	static long[] allSeed = new long[]{
			62777825L,2597643L,467433109L,2517010L,65860617L,   //Seed to be sure that the whole exp for a given DC will have same workload 
			303313L,89L,177L,9872019L,330110L,      //The seed is initialized at the begining of each experience
			782309194L,5540006L,10L,6L,602071182L,  //It's not increase during one experience, so each distrib 
			823L,0L,81355L,917338L,3L,		//is based on the same seed
			39957166L,871214177L,7630L,235849905L,58L
			};  
	static int nbExp=0;//To change the seed for each exp

	/**
	 * The central database VM gets four times the PEs, MIPS, bandwidth and RAM of each datacenter
	 * database VM.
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
	 * Typed copy of the VMs; its elements are copied into vmlist, which is the list the broker
	 * receives.
	 */
	protected static List<VmForBoruEC> vmlistBoru;

	public Experience3_FactoryBoru (String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions( DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND, NB_FILE);
		// First wave arrives uniformly over the whole send window, and file requests follow a Zipf
		// law over ranks 1 to NB_FILE+1.
		clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist=createFile();
		vmlistBoru = createVmsBoru(broker.getId(),filelist);
		// Only NB_CLOUDLET/10 cloudlets, ids from 0, go in now; the other nine tenths come from
		// addingFutureCloudlets.
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/10,0);
		vmlist = new ArrayList<>();
		for (VmForBoruEC tempVm : vmlistBoru) {
			vmlist.add(tempVm);
		}
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		// Counts set-ups so each new experiment moves to the next seed slot.
		nbExp++;
		return clBroker ;
	}
	
	protected static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
		// Sizes cycle min, mid, max by index; with min 100 and max 301 the mid is round(200.5) =
		// 201, so files 0, 1, 2, 3 get 100, 201, 301, 100.
		int[] sizeFileList=new int[] {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for(int i=0;i<NB_FILE;i++)
		{
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			File file=null;
			try {
				file = new File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file=null;
				e.printStackTrace();
			} 
			// A file that fails to build is still added as null, so the list always holds NB_FILE
			// entries.
			fileList.add(file);
		}    

		return fileList;
	}
	
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<File> fileList) {
        ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
        int id=0;
        long size = VM_SIZE;  //image size
        int ram = VM_RAM;	//vm memory inMB
        long bw = VM_BW;
        int pesNumber = VM_PES_NB;  //number of cpus
        String vmm = "Xen"; //VMM name
        // First is central DB, the next ones are for datacenter DB
		for( int i=1; i<REGION_PER_CLOUD+2;i++) {
			// Database names end in 1001: the central one (i=1) is 11001, the datacenter ones
			// 21001, 31001 and so on.
			int hierName=i*10000+1001;  
			if(i==1) {
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm =new VmForBoruEC(id,bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB,CENTRAL_DB_VM_RAM,
						CENTRAL_DB_VM_BW,CENTRAL_DB_VM_SIZE, stor, vmm,hierName,new CloudletSchedulerTimeSharedNewEst());
				// Only the central database VM is given every file.
				for (File file : fileList) {
					vm.addFile(file); 
				}
				listofVm.add(vm);
				}else {
					Storage stor = null;
					try {
						stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm =new VmForBoruEC(id,bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB,DATACENTER_DB_VM_RAM,
							DATACENTER_DB_VM_BW,DATACENTER_DB_VM_SIZE, stor, vmm,hierName,new CloudletSchedulerTimeSharedNewEst());
					listofVm.add(vm);
				}
				// Ids are shared across both loops, so compute VMs are numbered right after the
				// REGION_PER_CLOUD+1 database VMs.
				id++;
			}

        // Compute nodes are after
        for (int reg=2; reg<REGION_PER_CLOUD+2;reg++) {
            for (int dc=2; dc<DC_PER_REGION+2;dc++) {
                for (int node=1; node<VM_PER_DC+1;node++) {
                    int mips = VM_MIPS;
                    // Name encodes region, datacenter and node, e.g. region 2, datacenter 3, node
                    // 4 gives 23004.
                    int hierName=reg*10000;
                    hierName+=dc*1000;
                    hierName+=node;
                    int diskSize=VM_DISK_SIZE;
    				Storage stor = null;
    				try {
    					// If this throws, stor stays null and the VM is built with no storage.
    					stor = new HarddriveStorageNew(diskSize);
    				} catch (ParameterException e) {
    					e.printStackTrace();
    				}
     	        	VmForBoruEC vm =new VmForBoruEC(id,bokerId, mips, pesNumber,ram,bw,size, stor, vmm,hierName,new CloudletSchedulerTimeSharedNewEst());
                    listofVm.add(vm);
                    id++;
                }
            }
        }
        return listofVm;
    }
	
	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterEO datacenter) throws InterruptedException {
        
        Runnable monitor = new Runnable() {
			
      	  public void run() {
      		  				
			    // Requests a pause ten time units before two thirds of the send window; the loop
			    // below polls every 100 ms until the pause has taken effect.
			    CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3-10);//pause the simulation just befor sending new clouldet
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

			    Log.printLine("\n\n\n" + CloudSim.clock() + ": " + "The simulation is paused for 5 sec \n\n");

			    try {
			        // Wall-clock wait while the simulation is frozen.
			        Thread.sleep(5 * 1000);
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    }
			    
			   // The window becomes 2*LAST_CLOUDLET_SEND/3+10, so the second wave is sent in that
			   // window under Gamma(4, 600).
			   clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3+10); // Increasing the max submission time
			   clBroker.setCloudletDistrib("GammaDistr",4,600);
			   clBroker.setReverse(false); //Reinit submission order
		       //Sending burst of requests
			   clBroker.addCloudlet(createCloudlets(broker.getId(),9*NB_CLOUDLET/10,NB_CLOUDLET+1));
			   
			    // I need to increment revenues
               datacenter.setRevenue( datacenter.getRevenue() + 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);
		       // Must run last so the broker and revenue changes are in place before simulated
		       // time moves on.
		       CloudSim.resumeSimulation();	
		       }
        };
        new Thread(monitor).start(); 
        // The caller blocks one second after starting the monitor, giving the thread time to issue
        // its pause request before the caller continues.
        Thread.sleep(1000);
	}
}
