package velrazo;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience4_Factory extends ExperimentTemplateHet {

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

    public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * Setup all the distributions. Also create the VMs.
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

        //First_broker sends Cloudlets with the multi-day vaccin distribution.
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        // Takes the number of whole 3600-unit periods in LAST_CLOUDLET_SEND, truncated, e.g. 7200
        // gives 2 and 5000 gives 1.
        clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600));
        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
        // creating VMs
        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        // All NB_CLOUDLET cloudlets are submitted up front, since addingFutureCloudlets adds none
        // here.
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET, 0);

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





    /**
     * No cloudlets are added during the simulation in this experiment.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
    }

}
