/*
 * Sets up a run that submits a tenth of the cloudlets at start and injects the other nine tenths
 * early in the simulation. setupDistributions builds three-size files, then VMs seeded from
 * allSeed[nbExp], then NB_CLOUDLET/10 cloudlets spread uniformly up to LAST_CLOUDLET_SEND.
 * addingFutureCloudlets starts a thread that pauses CloudSim at a quarter of the run, waits until
 * the pause takes effect, extends the submission window, switches to a gamma distribution, adds
 * the cloudlets, raises the revenue and resumes.
 */
package priterix;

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

public class Experience2_Factory2 extends ExperimentTemplate{

    /**
     * Incremented by each setup and used to index allSeed; the 25 seeds support 25 setups before
     * an out-of-bounds read.
     */
    static int nbExp;
    static long[] allSeed = new long[]{62777825,2597643,467433109,2517010,65860617,303313,
            89,177,9872019,330110,
            782309194,5540006,10,6,
            602071182,823,0,81355,
            917338,3,39957166,871214177,
            7630,235849905,58};


    public Experience2_Factory2(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){

        //The cloudletFileBroker
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0,
                LAST_CLOUDLET_SEND );
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE + 1);

        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist,allSeed[nbExp]);


        //Initial cloudlets
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);


        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }

    protected static List<File> createFile() {
        /** Creates files cycling through the minimum, middle and maximum sizes. */
        List<File> fileList = new ArrayList<File>();

        int[] sizeFileList;
        // The middle size is the mean rounded, so a minimum of 2 and a maximum of 5 give 3.5,
        // which rounds to 4.
        sizeFileList = new int[] {FILE_SIZE_MIN,
                Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        File file;
        for (int i = 0; i < NB_FILE; i++) {
            // The index cycles 0, 1, 2, so the file sizes repeat min, middle, max across NB_FILE
            // files.
            int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try
            {
                file = new File(createFilename(i), file_size);
            } catch(ParameterException e) {
                // On a ParameterException a null takes the file's place, which keeps the positions
                // of later files matching their index.
                file = null;
                e.printStackTrace();
            }

            fileList.add(file);
        }
        return fileList;
    }

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                                                DatacenterBrokerEO broker,
                                                DatacenterSLO datacenter) throws InterruptedException {
        // Pauses the simulation early on to inject the remaining cloudlets
        Runnable monitor = new Runnable() {

            @Override
            public void run() {
                CloudSim.pauseSimulation(LAST_CLOUDLET_SEND / 4 - 10);
                // The pause is only scheduled, so polling every 100 ms makes sure CloudSim has
                // stopped before the broker is changed.
                while (!CloudSim.isPaused()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clBroker.setMaxSubmissionTime(3 * LAST_CLOUDLET_SEND / 4 + 10);

                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
                
                clBroker.setReverse(false);
                // 9*NB_CLOUDLET/10 is computed in integer arithmetic, so NB_CLOUDLET 100 adds 90
                // after the 10 sent at setup, while NB_CLOUDLET 15 adds 13 after 1.
                clBroker.addCloudlet(createCloudlets(broker.getId(),  9*NB_CLOUDLET/10, NB_CLOUDLET+1));
                // Revenue rises by exactly the number of cloudlets added times
                // REVENUE_PER_CLOUDLET.
                datacenter.setRevenue(datacenter.getRevenue() + 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);

                CloudSim.resumeSimulation();
            }
        };

        new Thread(monitor).start();
        // Lets the monitor thread start and request its pause before this method returns.
        Thread.sleep(1000);
    }

    

}
