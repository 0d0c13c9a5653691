/*
 * Sets up an experiment in two phases. setupDistributions submits files, seeded VMs and a tenth of
 * NB_CLOUDLET cloudlets drawn with UniformDistr between 0 and LAST_CLOUDLET_SEND.
 * addingFutureCloudlets starts a monitor thread that pauses the simulation two thirds of the way
 * into that window. While paused, the thread retunes the cloudlet broker to GammaDistr, adds the
 * other nine tenths of the cloudlets, raises the datacenter revenue to match and resumes. The
 * broker and datacenter are touched by both the simulation and this thread, so every change waits
 * for the pause.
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

public class Experience3_Factory extends ExperimentTemplate{
    static int       nbExp = 0;
    static long[] allSeed  = {62777825, 2597643, 467433109, 2517010,
                              65860617, 303313,  89,        177,
                              9872019,  330110,  782309194, 5540006,
                              10,       6,       602071182, 823,
                              0,        81355,   917338,
                              3,        39957166,871214177, 7630,
                              235849905,58};


    public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName){
        super(root_path_directory,original_file_name,strategyName);

    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE+1);
        filelist      = createFile();
        vmlist        = createVms(broker.getId(),filelist,allSeed[nbExp]);
        // A tenth up front, e.g. 100 of 1000; the other 900 arrive through the monitor thread.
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
     * The parameters are final so the anonymous Runnable below can capture them.
     */
    protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker,
                                          final DatacenterBrokerEO broker,
                                          final DatacenterEO datacenter
    ) throws InterruptedException {

        Runnable monitor = new Runnable() {

            public void run() {
                // Requests a pause at clock 2*LAST_CLOUDLET_SEND/3-10, e.g. 2390 for a window of
                // 3600; the request takes effect later, hence the loop below.
                CloudSim.pauseSimulation(2*LAST_CLOUDLET_SEND/3 -10);

                // Sleeps in 100 ms steps until CloudSim reports the pause, so the edits below
                // never overlap a running simulation.
                while(!CloudSim.isPaused()) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                }
                Log.printLine("\n\n\n"+CloudSim.clock()+": The simulation is paused for 5 sec \n\n");
                try { Thread.sleep(5000);  } catch (InterruptedException e) {e.printStackTrace();}
                //more cloudlets will be generated at a different frequency
                clBroker.setMaxSubmissionTime((2*LAST_CLOUDLET_SEND/3)+10);
                // GammaDistr with parameters 4 and 600 drives the later batch; with a window of
                // 3600 the max submission time just set is 2410, only 20 after the pause point.
                clBroker.setCloudletDistrib("GammaDistr",4,600);
                clBroker.setReverse(false);
                // Adds 9*NB_CLOUDLET/10 cloudlets, e.g. 900 of 1000, with NB_CLOUDLET+1 as the
                // last argument instead of the 0 used at setup.
                clBroker.addCloudlet(createCloudlets(broker.getId(),
                                                     9*NB_CLOUDLET/10,
                                                     NB_CLOUDLET+1));
                //adding revenue + cloudlet to keep the total number of cloudlets equals to NB_CLOUDLET
                datacenter.setRevenue(datacenter.getRevenue()+(9*NB_CLOUDLET/10)*REVENUE_PER_CLOUDLET);
                // Resuming last ensures the simulation sees the new distribution, cloudlets and
                // revenue together.
                CloudSim.resumeSimulation();
            }
        };
        new Thread(monitor).start();
        // Gives the monitor thread a second to start and request its pause before this method
        // returns.
        Thread.sleep(1000);
    }

}
