/*
 * Sets up an experiment in two phases. setupDistributions builds the files, seeded VMs and a tenth
 * of NB_CLOUDLET cloudlets drawn with UniformDistr between 0 and LAST_CLOUDLET_SEND, and submits
 * them. addingFutureCloudlets then starts a monitor thread that pauses the simulation a quarter of
 * the way into that window. The thread switches the cloudlet broker to GammaDistr, adds the
 * remaining nine tenths, credits their revenue and resumes. The brokers and datacenter are shared
 * between the simulation and that thread, and the thread changes them only while the simulation is
 * paused.
 */
package zennevo;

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

public class Experience2_Factory extends ExperimentTemplate{
    static int       nbExp = 0;
    static long[] allSeed  = {62777825, 2597643, 467433109, 2517010,
                              65860617, 303313,  89,        177,
                              9872019,  330110,  782309194, 5540006,
                              10,       6,       602071182, 823,
                              0,        81355,   917338,
                              3,        39957166,871214177, 7630,
                              235849905,58};


    public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName){
        super(root_path_directory,original_file_name,strategyName);

    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE+1);
        filelist      = createFile();
        vmlist        = createVms(broker.getId(),filelist,allSeed[nbExp]);
        // Only a tenth is created here, e.g. 100 of 1000; the monitor thread supplies the other
        // 900.
        cloudletlist  = createCloudlets(broker.getId(), NB_CLOUDLET/10,0);

        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }


    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<>();
        int file_size;
        int [] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        File file;
        for(int i=0;i<NB_FILE;i++) {
            // Sizes cycle min, mid, max by index; the midpoint is the rounded mean.
            file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try { file  = new File (createFilename(i), file_size); }
            catch (ParameterException e) {file=null; e.printStackTrace(); }

            fileList.add(file);
        }
        return fileList;
    }


    /**
     * The parameters are final because the anonymous Runnable captures them.
     */
    protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker,
                                          final DatacenterBrokerEO broker,
                                          final DatacenterEO datacenter
    ) throws InterruptedException {

        Runnable monitor = new Runnable() {

            public void run() {
                // Asks CloudSim to pause when its clock reaches this time, e.g. 3600/4-10 = 890
                // for a LAST_CLOUDLET_SEND of 3600; the polling below waits for the pause to take
                // effect.
                CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/4-10);

                // Polls every 100 ms until the pause is in effect, so the broker is not altered
                // while the simulation is still advancing.
                while(!CloudSim.isPaused()) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                }
                Log.printLine("\n\n\n"+CloudSim.clock()+": The simulation is paused for 5 sec \n\n");
                try { Thread.sleep(5000);  } catch (InterruptedException e) {e.printStackTrace();}
                //more cloudlets will be generated at a different frequency
                clBroker.setMaxSubmissionTime((3*LAST_CLOUDLET_SEND/4)+10);
                // Later cloudlets use GammaDistr with parameters 4 and 600; for a window of 3600
                // the max submission time set above becomes 2710.
                clBroker.setCloudletDistrib("GammaDistr",4,600);
                clBroker.setReverse(false);
                // Adds 9*NB_CLOUDLET/10 cloudlets, 900 when NB_CLOUDLET is 1000, passing
                // NB_CLOUDLET+1 where setupDistributions passed 0.
                clBroker.addCloudlet(createCloudlets(broker.getId(),
                                                     9*NB_CLOUDLET/10,
                                                     NB_CLOUDLET+1));
                //adding revenue + cloudlet to keep the total number of cloudlets equals to NB_CLOUDLET
                datacenter.setRevenue(datacenter.getRevenue()+(9*NB_CLOUDLET/10)*REVENUE_PER_CLOUDLET);
                // Resumes only after every change above, so the new batch and distribution are in
                // place when the clock moves again.
                CloudSim.resumeSimulation();
            }
        };
        new Thread(monitor).start();
        // Holds the caller for a second so the monitor thread can issue its pause request before
        // control returns.
        Thread.sleep(1000);
    }



}
