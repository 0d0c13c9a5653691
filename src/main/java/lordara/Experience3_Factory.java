/*
 * Sets up a two-phase experiment like the second factory but pausing later. A tenth of the
 * cloudlets start under a uniform distribution. At two thirds of LAST_CLOUDLET_SEND minus 10, a
 * monitor thread pauses CloudSim, switches to a gamma distribution and adds the remaining nine
 * tenths. addingFutureCloudlets works on the broker that setupDistributions returns, and each
 * setup call uses the next seed from allSeed through nbExp.
 */
package lordara;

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

public class Experience3_Factory extends ExperimentTemplate {
    static int nbExp = 0;
    /**
     * There are 25 seeds, so at most 25 setupDistributions calls per JVM get one.
     */
    static long[] allSeed = {    // seed: the ith seed is the one used for the ith experiment
            62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};


    public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(final DatacenterBrokerEO broker) {
        final CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
        filelist = createFile();
        // Uses filelist, so createFile must come first.
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);
        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }


    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<File>();
        int file_size;
        File file;
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++) {
            // For these non-negative i, floorMod(i, 3) equals i % 3, so sizes repeat min, middle,
            // max.
            file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }


    protected static void addingFutureCloudlets(final CloudletFileBrokerEO clBroker, final DatacenterBrokerEO broker, final DatacenterEO datacenter) throws InterruptedException {
        // Pauses the simulation to inject the remaining cloudlets with a new distribution
        Runnable monitor = new Runnable(){
            public void run(){
                // With LAST_CLOUDLET_SEND = 3000 the pause is requested at 1990.
                CloudSim.pauseSimulation( 2*LAST_CLOUDLET_SEND / 3-10);
                while(true) {
                    // Waits for the pause to take effect before this thread touches the broker or
                    // the datacenter.
                    if (CloudSim.isPaused()) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");
                try {
                    // Holds the paused state for 5 s of wall-clock time.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This is ten past the pause point: 2010 for LAST_CLOUDLET_SEND = 3000.
                clBroker.setMaxSubmissionTime(2*LAST_CLOUDLET_SEND / 3 +10);
                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
                clBroker.setReverse(false);
                // For NB_CLOUDLET = 500 this adds 450 cloudlets. The third argument is NB_CLOUDLET
                // + 1, where the initial batch used 0.
                clBroker.addCloudlet(createCloudlets(broker.getId(), (9 * NB_CLOUDLET / 10), NB_CLOUDLET + 1));
                datacenter.setRevenue(datacenter.getRevenue() + (9 * NB_CLOUDLET / 10) * REVENUE_PER_CLOUDLET);
                CloudSim.resumeSimulation();
            }
        };
        new Thread(monitor).start();
        // Lets the monitor thread start and request the pause before this method returns.
        Thread.sleep(1000);
    }


}
