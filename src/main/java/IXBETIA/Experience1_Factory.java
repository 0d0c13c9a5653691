/*
 * Runs a CloudSim experiment in which cloudlets arrive in four equal batches while the simulation
 * is running. setupDistributions fills the inherited static file, VM and cloudlet lists and hands
 * them to the two brokers, with only the first quarter of the cloudlets. addingFutureCloudlets
 * then starts a background thread that pauses the simulation three times. At each pause it changes
 * the cloudlet broker's submission settings, appends the next quarter of cloudlets and adds that
 * batch's revenue to the datacenter.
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

public class Experience1_Factory extends ExperimentTemplate {

    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * Files are built before VMs because createVms receives the file list. The first batch holds
     * NB_CLOUDLET / 4 cloudlets numbered from 0; with NB_CLOUDLET = 400 that is 100 cloudlets, and
     * the later batches start at ids 101, 201 and 301.
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
        // Cloudlet and file distributions
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND / 4, NB_FILE, true);
        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND / 16);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1); // Distribution ZipfDistr on files ID

        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist);
        cloudletlist = createCloudlets(broker.getId(),
                (int) Math.floor(NB_CLOUDLET / 4), 0);


        // Submit vm list to the broker
        broker.submitVmList(vmlist);

        // Call submit file list/ Cloudlet list
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        return clBroker;
    }

    /**
     * Sizes cycle by index through minimum, rounded mean and maximum, so indexes 0, 1, 2, 3 get
     * min, mean, max, min. With FILE_SIZE_MIN = 1 and FILE_SIZE_MAX = 4 the mean is round(2.5) =
     * 3.
     */
    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<File>();
        File file;
        int file_size;
        // Sizes are minimum, rounded mean, and maximum.
        int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++) {
            // Create a file
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                // A rejected file is stored as null, so the list still holds NB_FILE entries in
                // index order and its users must accept null elements.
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
        // The monitor thread affects the simulation only through CloudSim's pause and resume
        // calls. It first requests a pause ten time units before LAST_CLOUDLET_SEND / 4. In each
        // of three rounds it waits for that pause, adds a batch and resumes. The first two rounds
        // schedule the next pause before resuming; the last schedules none, so the simulation then
        // runs on undisturbed.
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                CloudSim.pauseSimulation(LAST_CLOUDLET_SEND / 4 - 10);
                for (int i = 0; i < 3; i++) {
                    // Polls every 100 ms until the simulation has actually reached the scheduled
                    // pause, since the pause request only names a future simulation time.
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
                            // With LAST_CLOUDLET_SEND = 1200 the first pause comes at 290. This
                            // round then sets a maximum submission time of 310 with exponential
                            // mean 155 and adds the second quarter from id NB_CLOUDLET / 4 + 1. It
                            // credits that batch's revenue and schedules the next pause at 590.
                            int tempMaxSubTime = LAST_CLOUDLET_SEND / 4 + 10;
                            clBroker.setReverse(false);
                            clBroker.setMaxSubmissionTime(tempMaxSubTime);
                            clBroker.setCloudletDistrib("ExponentialDistr", tempMaxSubTime / 2);
                            clBroker.addCloudlet(createCloudlets(broker.getId(), NB_CLOUDLET / 4, NB_CLOUDLET / 4 + 1));
                            datacenter.setRevenue(datacenter.getRevenue() + NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
                            CloudSim.pauseSimulation(2 * LAST_CLOUDLET_SEND / 4 - 10);
                            break;
                        }
                        case 1: {
                            // Same steps for the third quarter; for LAST_CLOUDLET_SEND = 1200 this
                            // gives a maximum submission time of 410, mean 205, and a last pause
                            // at 990.
                            int tempMaxSubTime = LAST_CLOUDLET_SEND / 3 + 10;
                            clBroker.setReverse(false);
                            clBroker.setMaxSubmissionTime(tempMaxSubTime);
                            clBroker.setCloudletDistrib("ExponentialDistr", tempMaxSubTime / 2);
                            clBroker.addCloudlet(createCloudlets(broker.getId(), NB_CLOUDLET / 4, NB_CLOUDLET / 2 + 1));
                            datacenter.setRevenue(datacenter.getRevenue() + NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
                            CloudSim.pauseSimulation(5 * LAST_CLOUDLET_SEND / 6 - 10);
                            break;
                        }
                        case 2: {
                            // The final quarter gets a maximum submission time of 210 and mean 105
                            // in the same example, and schedules no further pause.
                            int tempMaxSubTime = LAST_CLOUDLET_SEND / 6 + 10;
                            clBroker.setReverse(false);
                            clBroker.setMaxSubmissionTime(tempMaxSubTime);
                            clBroker.setCloudletDistrib("ExponentialDistr", tempMaxSubTime / 2);
                            clBroker.addCloudlet(createCloudlets(broker.getId(), NB_CLOUDLET / 4, 3 * NB_CLOUDLET / 4 + 1));
                            datacenter.setRevenue(datacenter.getRevenue() + NB_CLOUDLET / 4 * REVENUE_PER_CLOUDLET);
                            break;
                        }
                        default:
                            System.out.println("Error while adding cloudlets");
                    }

                    // Resuming only after the next pause is scheduled means the following round's
                    // polling loop waits for that new pause.
                    CloudSim.resumeSimulation();
                }
            }
        };
        new Thread(monitor).start();
        // Sleeping a second after starting the monitor gives it time to request the first pause
        // before this method returns.
        Thread.sleep(1000);
    }


}
