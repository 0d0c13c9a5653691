/*
 * Sets up a two-phase experiment. setupDistributions submits only NB_CLOUDLET/4 cloudlets, with
 * uniform arrivals over 0 to LAST_CLOUDLET_SEND. addingFutureCloudlets starts a thread that asks
 * CloudSim to pause shortly before the quarter mark. Once paused, the thread holds for five
 * seconds, switches the file broker to a Gamma distribution and adds 3*NB_CLOUDLET/4 more
 * cloudlets. It credits the datacenter's revenue for them and resumes. The shared broker and
 * datacenter are changed only while the engine is paused.
 */
package torlavio;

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
 * This class is meant to initialize the experience 2
 *
 */
public class Experience2_Factory extends ExperimentTemplate {

    public Experience2_Factory(String root_path_directory,String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr",1,NB_FILE+1);
        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist);
        cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET/4,0);

        // Submit VM list to the broker
        broker.submitVmList(vmlist);

        //Submit cloudlet list to the broker
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        return clBroker;
    }

    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<File>();
        int[] sizeFileList={FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
        for(int i=0;i<NB_FILE;i++) {
            int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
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

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                // The pause is requested for simulation time LAST_CLOUDLET_SEND/4-10; for example,
                // 1000 gives a pause at 240.
                CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);
                // The thread polls every 100 ms until the engine has actually stopped, so no
                // setting below changes while events are still being processed.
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
                // With LAST_CLOUDLET_SEND at 1000, the new limit is 3000/4+10 = 760.
                clBroker.setMaxSubmissionTime(3*LAST_CLOUDLET_SEND/4+10);
                clBroker.setCloudletDistrib("GammaDistr",4,600);
                clBroker.setReverse(false);
                // The new ids start at NB_CLOUDLET+1, above the first batch, which starts at 0 and
                // holds only NB_CLOUDLET/4. Integer division can drop cloudlets: with NB_CLOUDLET
                // = 10, the batches are 2 and 7, so 9 in all.
                clBroker.addCloudlet(createCloudlets(broker.getId(),3*NB_CLOUDLET/4,NB_CLOUDLET+1));
                // Revenue grows by the same count that was passed to createCloudlets, times
                // REVENUE_PER_CLOUDLET.
                datacenter.setRevenue(datacenter.getRevenue() + (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET);
                CloudSim.resumeSimulation();
            }
        };
        new Thread(monitor).start();
        // The caller returns only after giving the monitor thread a one-second head start.
        Thread.sleep(1000);
    }


}
