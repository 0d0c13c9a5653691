/*
 * Sets up a two-phase experiment. A tenth of the cloudlets start under a uniform distribution.
 * Then a monitor thread pauses CloudSim at a quarter of LAST_CLOUDLET_SEND minus 10, switches the
 * cloudlet broker to a gamma distribution and injects the other nine tenths. addingFutureCloudlets
 * works on the broker that setupDistributions returns. The lists live in static fields from
 * ExperimentTemplate, and each setup call takes the next seed from allSeed through nbExp.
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

public class Experience2_Factory extends ExperimentTemplate {
    static int nbExp = 0;
    static long[] allSeed = {    // seed: the ith seed is the one used for the ith experiment
            62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};


    public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(final DatacenterBrokerEO broker) {
        final CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        // Only NB_CLOUDLET/10 cloudlets are created here: with NB_CLOUDLET = 1000 that is 100, and
        // the other 900 come from addingFutureCloudlets.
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
        // With min 2 and max 7 the middle size is round(4.5f) = 5, so files take the sizes 2, 5
        // and 7 in turn.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};

        for (int i = 0; i < NB_FILE; i++) {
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
                // With LAST_CLOUDLET_SEND = 4000 the pause is requested at 990.
                CloudSim.pauseSimulation( LAST_CLOUDLET_SEND / 4-10);
                while(true) {
                    // Polls every 100 ms until CloudSim actually pauses, so the broker and
                    // datacenter are changed only while the simulation is stopped.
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
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // With LAST_CLOUDLET_SEND = 4000 this is 3010.
                clBroker.setMaxSubmissionTime(3 * LAST_CLOUDLET_SEND / 4 +10);
                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
                clBroker.setReverse(false);
                clBroker.addCloudlet(createCloudlets(broker.getId(), (9 * NB_CLOUDLET / 10), NB_CLOUDLET + 1));
                // Only the injected batch is credited here: 900 × REVENUE_PER_CLOUDLET for
                // NB_CLOUDLET = 1000.
                datacenter.setRevenue(datacenter.getRevenue() + (9 * NB_CLOUDLET / 10) * REVENUE_PER_CLOUDLET);

                CloudSim.resumeSimulation();

            }
        };
        new Thread(monitor).start();

        // Gives the monitor thread a second to issue its pause request before the caller
        // continues.
        Thread.sleep(1000);
    }


}
