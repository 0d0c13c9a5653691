/*
 * Runs a CloudSim experiment in which cloudlets arrive in three uneven batches of 10%, 20% and
 * 70%. setupDistributions fills the inherited static file, VM and cloudlet lists and submits only
 * the first tenth of the cloudlets. addingFutureCloudlets starts a background thread that pauses
 * the simulation twice. At each pause it widens the submission settings, appends the next batch
 * and adds its revenue to the datacenter.
 */
package IXBETIA;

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

    public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * With NB_CLOUDLET = 100 the first batch is 10 cloudlets numbered from 0. The later batches of
     * 20 and 70 start at ids 11 and 31, so the three batches cover the full count.
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
        // Cloudlet and file distributions
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND / 5, NB_FILE, true);
        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND / 5);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1); // Distribution ZipfDistr on files ID

        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist);
        cloudletlist = createCloudlets(broker.getId(),
                (int) Math.floor(NB_CLOUDLET / 10), 0);

        // Submit vm list to the broker
        broker.submitVmList(vmlist);

        // Call submit file list/ Cloudlet list
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        return clBroker;
    }

    /**
     * Sizes follow the same min, rounded mean, max cycle by index, so every third file has the
     * same size.
     */
    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<File>();
        File file;
        int file_size;
        int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++) {
            // Create a file
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                // A rejected file is kept as a null entry, preserving NB_FILE entries in index
                // order.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }


    /**
     * allows to add cloudlets at given time. each number of cloudlets will be exponentially distributed
     * from given second to maxSubTime.
     *
     * @param clBroker
     * @param broker
     * @param datacenter
     * @throws InterruptedException
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
        // Two rounds instead of three; the first pause is requested at 2 * LAST_CLOUDLET_SEND / 10
        // - 10, which is 190 for LAST_CLOUDLET_SEND = 1000.
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                CloudSim.pauseSimulation(2 * LAST_CLOUDLET_SEND / 10 - 10);
                for (int i = 0; i < 2; i++) {
                    // Waits in 100 ms steps until the simulation has reached the scheduled pause.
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
                    Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    switch (i) {
                        case 0: {
                            // For LAST_CLOUDLET_SEND = 1000 this round sets a maximum submission
                            // time of 510 with exponential mean 255 and adds 20% of the cloudlets.
                            // It credits their revenue and schedules the second pause at 490.
                            int tempMaxSubTime = LAST_CLOUDLET_SEND / 2 + 10;
                            clBroker.setReverse(false);
                            clBroker.setMaxSubmissionTime(tempMaxSubTime);
                            clBroker.setCloudletDistrib("ExponentialDistr", tempMaxSubTime / 2);
                            clBroker.addCloudlet(createCloudlets(broker.getId(), 2 * NB_CLOUDLET / 10, NB_CLOUDLET / 10 + 1));
                            datacenter.setRevenue(datacenter.getRevenue() + (2 * NB_CLOUDLET / 10) * REVENUE_PER_CLOUDLET);
                            CloudSim.pauseSimulation(LAST_CLOUDLET_SEND / 2 - 10);
                            break;
                        }
                        case 1: {
                            // The last batch holds the remaining 70%, using the full
                            // LAST_CLOUDLET_SEND as maximum submission time and half of it as
                            // mean. No further pause is scheduled, so the simulation continues
                            // after this resume.
                            int tempMaxSubTime = LAST_CLOUDLET_SEND;
                            clBroker.setReverse(false);
                            clBroker.setMaxSubmissionTime(tempMaxSubTime);
                            clBroker.setCloudletDistrib("ExponentialDistr", tempMaxSubTime / 2);
                            clBroker.addCloudlet(createCloudlets(broker.getId(), 7 * NB_CLOUDLET / 10, 3 * NB_CLOUDLET / 10 + 1));
                            datacenter.setRevenue(datacenter.getRevenue() + (7 * NB_CLOUDLET / 10) * REVENUE_PER_CLOUDLET);
                            break;
                        }
                        default:
                            System.out.println("Error while adding cloudlets");
                    }

                    CloudSim.resumeSimulation();
                }
            }
        };
        new Thread(monitor).start();
        // The caller sleeps a second so the monitor can request its first pause before this method
        // returns.
        Thread.sleep(1000);
    }


}
