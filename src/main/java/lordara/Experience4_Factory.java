/*
 * Sets up one experiment run whose cloudlet broker uses a customVaccinMultiDay distribution built
 * from LAST_CLOUDLET_SEND / 3600, with a Zipf file distribution. Files are built first, then VMs
 * from them with the seed allSeed[nbExp], then all NB_CLOUDLET cloudlets at once.
 * addingFutureCloudlets adds nothing later.
 */
package lordara;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience4_Factory extends ExperimentTemplate {
    /**
     * Advances after each setup call, and allSeed holds 25 seeds.
     */
    static int nbExp = 0;
    static long[] allSeed = {    // seed: the ith seed is the one used for the ith experiment
            62777825, 2597643, 467433109, 2517010, 65860617, 303313, 89, 177, 9872019, 330110, 782309194, 5540006, 10, 6, 602071182, 823, 0, 81355, 917338, 3, 39957166, 871214177, 7630, 235849905, 58};


    public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }


    protected static CloudletFileBrokerEO setupDistributions(final DatacenterBrokerEO broker) {
        final CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        // With LAST_CLOUDLET_SEND = 7200 the distribution receives 2.
        clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND / 3600));
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
        filelist = createFile();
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
        // Three sizes are used in rotation: with min 1 and max 10 the middle size is round(5.5f) =
        // 6.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};

        for (int i = 0; i < NB_FILE; i++) {
            file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                // The failed file still takes slot i, so the list always has NB_FILE entries.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }

        return fileList;
    }


    /**
     * No cloudlets are injected mid-run here.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {
    }
}
