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

public class Experience3_Factory extends ExperimentTemplate{
	
	static long[] allSeed = new long[]{
			62777825L,2597643L,467433109L,2517010L,65860617L,   //Seed to be sure that the whole exp for a given DC will have same workload 
			303313L,89L,177L,9872019L,330110L,      //The seed is initialized at the begining of each experience
			782309194L,5540006L,10L,6L,602071182L,  //It's not increase during one experience, so each distrib 
			823L,0L,81355L,917338L,3L,		//is based on the same seed
			39957166L,871214177L,7630L,235849905L,58L
			};  
	static int nbExp=0;//To change the seed for each exp

	public Experience3_Factory (String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions( DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND, NB_FILE);
		clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

		filelist=createFile();
		vmlist = createVms(broker.getId(),filelist,allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/10,0);
		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);
		
		nbExp++;
		return clBroker ;
	}
	
	protected static List<File> createFile() {
		List<File> fileList = new ArrayList<File>();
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
			fileList.add(file);
		}    

		return fileList;
	}
	
	protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterSLO datacenter) throws InterruptedException {
        
        Runnable monitor = new Runnable() {
			
      	  public void run() {
      		  				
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
			        Thread.sleep(5 * 1000);
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    }
			    
			   clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3+10); // Increasing the max submission time
			   clBroker.setCloudletDistrib("GammaDistr",4,600);
			   clBroker.setReverse(false); //Reinit submission order
		       //Sending burst of requests
			   clBroker.addCloudlet(createCloudlets(broker.getId(),9*NB_CLOUDLET/10,NB_CLOUDLET+1));
			   
			    // I need to increment revenues
               datacenter.setRevenue( datacenter.getRevenue() + 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);
		       CloudSim.resumeSimulation();	
		       }
        };
        new Thread(monitor).start(); 
        Thread.sleep(1000);
	}
}
