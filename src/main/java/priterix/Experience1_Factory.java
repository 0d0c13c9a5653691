/*
 * Builds the inputs for one experiment run on the inherited template. setupDistributions creates a
 * cloudlet-and-file broker with an exponential cloudlet distribution and a Zipf file distribution.
 * It then builds the files, then the VMs from those files using the next seed, then every cloudlet
 * up front, and submits them all. Each call uses one entry of allSeed through the shared static
 * counter nbExp, so successive runs get seeds in a fixed order.
 */
package priterix;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate{

    /**
     * Counts completed setups and indexes allSeed, so once all 25 seeds are used the next setup
     * throws ArrayIndexOutOfBoundsException.
     */
    static int nbExp;
    static long[] allSeed = new long[]{62777825,2597643,467433109,2517010,65860617,303313,
            89,177,9872019,330110,
            782309194,5540006,10,6,
            602071182,823,0,81355,
            917338,3,39957166,871214177,
            7630,235849905,58};


    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){

        //The cloudletFileBroker
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);
        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE + 1);

        // The files must exist before the VMs because createVms receives the file list.
        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist,allSeed[nbExp]);

        //Initial cloudlets
        cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET, 0);

        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        // Incremented only after the seed has been read, so the first run uses allSeed[0].
        nbExp++;
        return clBroker;
    }

    protected static List<File> createFile() {
        /** Creates files cycling through the minimum, middle and maximum sizes. */
        List<File> fileList = new ArrayList<File>();

        int[] sizeFileList;
        sizeFileList = new int[] {FILE_SIZE_MIN,
                Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        File file;
        for (int i = 0; i < NB_FILE; i++) {
            // floorMod(i, 3) yields 0, 1, 2, 0, …, so with NB_FILE 5 the sizes are min, middle,
            // max, min, middle.
            int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try
            {
                file = new File(createFilename(i), file_size);
            } catch(ParameterException e) {
                // A rejected file is still added as null, so the list always holds NB_FILE
                // entries.
                file = null;
                e.printStackTrace();
            }

            fileList.add(file);
        }

        return fileList;
    }

    /**
     * Adds nothing after setup, so the NB_CLOUDLET cloudlets submitted in setupDistributions are
     * the whole workload this factory supplies.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                                                DatacenterBrokerEO broker,
                                                DatacenterEO datacenter) throws InterruptedException {

    }

}
