/*
 * Sets up one experiment run with an exponential cloudlet distribution and a Zipf file
 * distribution. setupDistributions builds the files first, then the VMs from those files with the
 * next seed, then all NB_CLOUDLET cloudlets. It stores each list in static fields from
 * ExperimentTemplate and submits the VMs to the datacenter broker and the cloudlets and files to a
 * new cloudlet-file broker.
 */
package lordara;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate {
    /**
     * Indexes allSeed and advances once per setupDistributions call, so at most 25 calls per JVM
     * get a seed.
     */
    static int nbExp = 0;

    static long[] allSeed = {    // seed: the ith seed is the one used for the ith experiment
            62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};

    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(final DatacenterBrokerEO broker) {
        final CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND / 3);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
        filelist = createFile();
        // Needs filelist built first, since the VMs are created from it.
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);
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
        // The middle size is the rounded mean, so with min 1 and max 4 it is 3.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};

        for (int i = 0; i < NB_FILE; i++) {
            // Files 0, 3 and 6 get the minimum size, files 1, 4 and 7 the middle size, and files
            // 2, 5 and 8 the maximum.
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                // Keeps a null slot so that index i still matches createFilename(i).
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }

        return fileList;
    }

    /**
     * Empty, since every cloudlet is submitted at setup.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
    }

}
