/*
 * Sets up an experiment in which every cloudlet is known before the run starts. setupDistributions
 * gives a new file broker an exponential cloudlet distribution and a Zipf file distribution. It
 * then builds files, VMs and NB_CLOUDLET cloudlets and submits them to the two brokers. createFile
 * has to run before createVms because the VMs are built from the file list. addingFutureCloudlets
 * does nothing here.
 */
package torlavio;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

/**
 * This class is meant to initialize the experience 1
 *
 */
public class Experience1_Factory extends ExperimentTemplate {

    public Experience1_Factory(String root_path_directory,String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * The three lists are stored in inherited static fields, so each call replaces whatever an
     * earlier setup left there.
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND,NB_FILE,true);
        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
        clBroker.setFileDistrib("ZipfDistr",1,NB_FILE+1);
        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist);
        cloudletlist = createCloudlets(broker.getId(),NB_CLOUDLET,0);

        // Submit VM list to the broker
        broker.submitVmList(vmlist);

        //Submit cloudlet list to the broker
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        return clBroker;
    }

    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<File>();
        // Three size classes: min, midpoint, max. With min 100 and max 301 the midpoint is 201,
        // the rounded mean.
        int[] sizeFileList={FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
        for(int i=0;i<NB_FILE;i++) {
            // floorMod cycles through the three sizes: files 0, 3 and 6 get the minimum, 1 and 4
            // the midpoint, and 2 and 5 the maximum.
            int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            File file = null;
            try {
                file = new File(createFilename(i), file_size);
            } catch (ParameterException e) {
                // When construction fails, file stays null and that null is still added, so the
                // list always has NB_FILE entries.
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;
    }

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,DatacenterBrokerEO broker,DatacenterEO datacenter) throws InterruptedException {
        //nothing to implement
    }

}
