package belmevan;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**Setup of experience 1.
 *
 * The cloudlets are submitted following an exponential distribution and no cloudlet is added later.
 */
public class Experience1_Factory extends ExperimentTemplate {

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

    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * Simply changing the distribution of the cloudlet by following Exponential Distribution
     * @param broker the broker to which the VMs are submitted
     * @return the broker that submits the cloudlets and the files
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        //Changing the parameter on the way the cloudlet are distributed
        CloudletFileBrokerEO clBroker =
                new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE, true);

        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND / 3);
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE + 1);
        filelist = createFile(); //all the simulations will have the same number of files.
        // The seed is read before nbExp is incremented below, so the first experiment uses
        // allSeed[0].
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);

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

        // The middle size is the rounded mean: sizes 1 and 4 give 3.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++) {
            // Sizes cycle min, middle, max by file index, so files 0, 3, 6 share the minimum size.
            int file_size  = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            File file;
            try {
                file = new File(createFilename(i),file_size);
            } catch (ParameterException e) {
                // A null is still added so the list keeps NB_FILE entries and position i matches
                // the name built from i.
                file = null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Nothing is added later in this experience; all cloudlets are sent at the start.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                DatacenterBrokerEO broker, DatacenterEO datacenter) throws InterruptedException {}
}
