package velrazo;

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

public class Experience3_Factory extends ExperimentTemplate {

    /**
     * All the seeds for each experiment.
     */
    static int nbExp = 0;
    /**
     * nbExp indexes this table and grows by one per setupDistributions call; more than 25
     * experiments would overflow it.
     */
    static long[] allSeed = new long[] {62777825, 2597643, 467433109, 2517010, 65860617,303313, 89,
            177, 9872019,330110, 782309194, 5540006, 10, 6,
            602071182, 823, 0, 81355, 917338, 3,
            39957166, 871214177, 7630, 235849905, 58};

    public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * Setup all the distributions. Also create the VMs.
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

        //First_broker sends Cloudlets with uniform distribution.
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
        // creating VMs
        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        // Only a tenth of the cloudlets go out at start; the remaining 9/10 are added at the
        // pause.
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);

        //first broker submits to the datacenter
        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        //seed update
        nbExp++;
        return clBroker;
    }



    /**
     * @return the list of files, whose sizes cycle through the minimum, middle and maximum file size.
     */
    protected static List<File> createFile() {
        File file;
        List<File> fileList = new ArrayList<>();
        // The middle size is the rounded mean, e.g. MIN=1 and MAX=4 give 3.
        int[] sizeFileList ={FILE_SIZE_MIN,  ( Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f)) , FILE_SIZE_MAX};
        for (int i=0; i<NB_FILE; i++) {
            int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                // A failed file is kept as null, so the list length always equals NB_FILE.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);

        }
        return fileList;
    }





    /**<p>Start a {@link java.lang.Thread} that will :</p>
     *<ol>
     *     <li> pause the simulation during five second at 2* {@link #LAST_CLOUDLET_SEND}/3 - 10 seconds </li>
     *     <li> create a new set of Cloudlets with Gamma distribution. </li>
     *     <li> resume the simulation.</li>
     * </ol>
     * Wait for 1 second, to be sure that the {@link java.lang.Thread#start()} method is completed.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
        Runnable monitor = new Runnable() {
            @Override
            public void run () {
                // The pause is requested at two thirds of LAST_CLOUDLET_SEND minus 10, e.g. 4790
                // for 7200; the loop below waits until the engine pauses.
                int tempMaxSubTime = 2*LAST_CLOUDLET_SEND/3 -10;
                CloudSim.pauseSimulation(tempMaxSubTime);
                //wait till the pause request is executed.
                while (!CloudSim.isPaused()) {
                    try { Thread.sleep(100);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");
                try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}
                // The new submission limit is 20 time units past the pause point, e.g. 4810 for
                // 7200.
                tempMaxSubTime = 2*LAST_CLOUDLET_SEND / 3 + 10;
                clBroker.setMaxSubmissionTime(tempMaxSubTime);
                clBroker.setCloudletDistrib("GammaDistr",4, 600);
                clBroker.setReverse(false);  //progressive
                // Ids start at NB_CLOUDLET+1 so they stay above the first batch's ids from 0.
                clBroker.addCloudlet(createCloudlets(broker.getId(), 9*NB_CLOUDLET/10, NB_CLOUDLET+1));
                //update revenue
                datacenter.setRevenue(datacenter.getRevenue() + 9 * NB_CLOUDLET/10 * REVENUE_PER_CLOUDLET);
                //return to simulation
                CloudSim.resumeSimulation();

            }
        };
        (new Thread(monitor)).start();
        // Lets the monitor thread start before the caller goes on.
        Thread.sleep(1000);
    }

}
