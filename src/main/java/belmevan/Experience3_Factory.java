package belmevan;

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
 * Setup of experience 3.
 *
 * The simulation starts with 1/4 of the demand, is paused shortly before
 * 2/3 of the submission time and then receives the remaining 3/4 of the demand.
 */
public class Experience3_Factory extends ExperimentTemplate{

    /**
     * Counts calls to setupDistributions and picks the seed for the next run; only 25 seeds exist,
     * so a 26th call fails with an out-of-bounds index.
     */
    static int nbExp; //To keep track of the number of experiments that we did
    static long allSeed[] = {
        62777825, 2597643, 467433109, 2517010, 65860617,
        303313, 89, 177, 9872019, 330110,
        782309194, 5540006, 10, 6, 602071182,
        823,0,81355, 917338, 3,
        39957166, 871214177, 7630, 235849905, 58
    };

    public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * Simply changing the distribution of the cloudlet by following Uniform Distribution over all the simulation.
     * @param broker the broker to which the VMs are submitted
     * @return the broker that submits the cloudlets and the files
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
        //Changing the parameter on the way the cloudlet are distributed
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);

        clBroker.setCloudletDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
        filelist = createFile(); //all the simulations will have the same number of files.
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        // Only a quarter is sent now; with integer division, 10 cloudlets give 2 here and 7 later.
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET /4, 0);

        //Submit the VMs, the cloudlets and the files
        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }

    /**Give the list of the files of the simulations.
     * @return the list of the file of the simulation
     */
    protected static List<File> createFile(){
        List<File> fileList = new ArrayList<File>();//list used to pass files to the broker and the file broker.

        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++) {
            // Sizes cycle min, middle, max by file index.
            int file_size  = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            File file;
            try {
                file = new File(createFilename(i),file_size);
            } catch (ParameterException e) {
                // A null is still added so position i matches the name built from i.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
        //Adding Cloudlet in the future
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                // With LAST_CLOUDLET_SEND = 1000 the pause is requested at simulated time 656.
                CloudSim.pauseSimulation(2 * LAST_CLOUDLET_SEND / 3 - 10);//pause the simulation shortly before 2/3 of the submission time

                // Polls every 100 ms until the simulation thread has actually paused before the
                // brokers are changed.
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

                /**
                 * Restart demand with the remaining 3/4 of the cloudlets.
                 */
                clBroker.setMaxSubmissionTime(2 * LAST_CLOUDLET_SEND / 3 + 10);
                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
                clBroker.setReverse(false);
                // Ids start at NB_CLOUDLET + 1, above any id of the first batch.
                clBroker.addCloudlet(createCloudlets(broker.getId(), NB_CLOUDLET  * 3 / 4, NB_CLOUDLET + 1));
                // Computed as (3 * NB_CLOUDLET) / 4, the same count just added: 100 cloudlets add
                // 75 times the revenue per cloudlet.
                datacenter.setRevenue(datacenter.getRevenue() + 3 * NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
                // Resume only after the new cloudlets and revenue are in place.
                CloudSim.resumeSimulation();
            }
        };

        new Thread(monitor).start();
        // Gives the monitor thread time to register the pause before the caller continues.
        Thread.sleep(1000);//wait 1 sec
    }
}
