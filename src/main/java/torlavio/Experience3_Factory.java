/*
 * Sets up the same two-phase experiment as the second factory, with a later break. A quarter of
 * NB_CLOUDLET cloudlets arrive uniformly over 0 to LAST_CLOUDLET_SEND. A background thread pauses
 * CloudSim just before two thirds of LAST_CLOUDLET_SEND and waits until the pause takes hold. It
 * then sleeps five seconds, switches the file broker to a Gamma distribution, adds 3*NB_CLOUDLET/4
 * cloudlets and credits the datacenter's revenue for them before resuming.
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
 * This class is meant to initialize the experience 3
 *
 */
public class Experience3_Factory extends ExperimentTemplate {

    public Experience3_Factory(String root_path_directory,String original_file_name, String strategyName) {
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
                // With LAST_CLOUDLET_SEND at 900, the pause is requested at 2*900/3-10 = 590; the
                // multiplication comes before the integer division.
                CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3-10);
                // Busy-waits in 100 ms steps until the engine reports the pause, because the
                // broker must not be reconfigured while the simulation is still running.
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
                // With LAST_CLOUDLET_SEND at 900, the limit is 610, twenty time units after the
                // pause point.
                clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND/3+10);
                clBroker.setCloudletDistrib("GammaDistr",4,600);
                clBroker.setReverse(false);
                // Ids start at NB_CLOUDLET+1, so they cannot collide with the initial batch of
                // NB_CLOUDLET/4 ids starting at 0.
                clBroker.addCloudlet(createCloudlets(broker.getId(),3*NB_CLOUDLET/4,NB_CLOUDLET+1));
                // The credit matches the count just created; with NB_CLOUDLET = 10 it is 7 times
                // REVENUE_PER_CLOUDLET.
                datacenter.setRevenue(datacenter.getRevenue() + (3*NB_CLOUDLET/4)*REVENUE_PER_CLOUDLET);
                CloudSim.resumeSimulation();
                }
        };
        new Thread(monitor).start();
        // The caller waits one second after starting the thread, and the simulation keeps running
        // in the meantime.
        Thread.sleep(1000);
    }


}
