/*
 * Sets up an experiment whose cloudlet arrival times come from a customVaccinMultiDay distribution
 * instead of a named one. setupDistributions builds the files, then VMs seeded from allSeed, then
 * all NB_CLOUDLET cloudlets at once. It submits the VMs to the datacenter broker and the cloudlets
 * and files to the cloudlet broker, then advances nbExp. addingFutureCloudlets does nothing, so no
 * work is added during the run.
 */
package zennevo;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience4_Factory extends ExperimentTemplate{
    static int           nbExp = 0;
    /**
     * Indexed by nbExp, one entry per call, so at most 25 setupDistributions calls can each get a
     * seed.
     */
    static long[] allSeed  = {62777825, 2597643, 467433109, 2517010,
                              65860617, 303313,  89,        177,
                              9872019,  330110,  782309194, 5540006,
                              10,       6,       602071182, 823,
                              0,        81355,   917338,
                              3,        39957166,871214177, 7630,
                              235849905,58};


    public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName){
        super(root_path_directory,original_file_name,strategyName);

    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE);
        // Arrivals come from customVaccinMultiDay, given the window in whole hours; the integer
        // division truncates, so a window under 3600 gives 0.
        clBroker.setCustomCloudletDistrib(new customVaccinMultiDay( LAST_CLOUDLET_SEND/3600));
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE+1);
        filelist      = createFile();
        vmlist        = createVms(broker.getId(),filelist,allSeed[nbExp]);
        // All NB_CLOUDLET cloudlets are created up front, since no later batch is added.
        cloudletlist  = createCloudlets(broker.getId(), NB_CLOUDLET,0);

        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }


    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<>();
        int file_size;
        int [] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        File file;
        // A ParameterException stores null for that index, keeping NB_FILE entries aligned with
        // createFilename(i).
        for(int i=0;i<NB_FILE;i++) {
            // Sizes cycle min, mid, max by index; the midpoint is the rounded mean.
            file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try { file  = new File (createFilename(i), file_size); }
            catch (ParameterException e) {file=null; e.printStackTrace(); }

            fileList.add(file);
        }
        return fileList;
    }


    /**
     * Empty: with every cloudlet already submitted, nothing is injected while the simulation runs.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                                          DatacenterBrokerEO broker,
                                          DatacenterEO datacenter
    ) throws InterruptedException {

    }


}
