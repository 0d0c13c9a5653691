/*
 * Builds the inputs for one experiment run on ExperimentTemplate's shared static lists.
 * setupDistributions creates a cloudlet broker with an ExponentialDistr cloudlet distribution and
 * ZipfDistr file choice. It then builds the files, then VMs seeded from allSeed, then all
 * NB_CLOUDLET cloudlets, and submits them to the two brokers. createFile must run before
 * createVms, which receives the file list. Each call takes the next seed, and
 * addingFutureCloudlets adds no work during the run.
 */
package zennevo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplate;

public class Experience1_Factory extends ExperimentTemplate {
    static int       nbExp = 0;
    /**
     * One seed per run, indexed by nbExp, so at most 25 setupDistributions calls in one JVM each
     * get a seed.
     */
    static long[] allSeed  = {62777825, 2597643, 467433109, 2517010,
                              65860617, 303313,  89,        177,
                              9872019,  330110,  782309194, 5540006,
                              10,       6,       602071182, 823,
                              0,        81355,   917338,
                              3,        39957166,871214177, 7630,
                              235849905,58};

    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName){
        super(root_path_directory,original_file_name,strategyName);

    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker",LAST_CLOUDLET_SEND,NB_FILE,true);
        clBroker.setCloudletDistrib("ExponentialDistr", LAST_CLOUDLET_SEND/3);
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE+1);
        filelist    = createFile();
        // The seed is read here and nbExp is advanced at the end, so consecutive calls get
        // consecutive seeds; for example, the third call uses allSeed[2].
        vmlist      = createVms(broker.getId(),filelist,allSeed[nbExp]);
        cloudletlist= createCloudlets(broker.getId(), NB_CLOUDLET,0);

        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }



    protected static List<File> createFile() {
        List<File> fileList = new ArrayList<>();
        int file_size;
        // Sizes cycle min, mid, max by file index; the midpoint is the rounded mean, e.g. min 10
        // and max 15 give 13.
        int [] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        File file;
        // A ParameterException leaves null in that slot, so the list always holds NB_FILE entries
        // and index i still matches createFilename(i).
        for(int i=0;i<NB_FILE;i++) {
            file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try { file  = new File (createFilename(i), file_size); }
            catch (ParameterException e) {file=null; e.printStackTrace(); }

            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Empty: this experiment injects no cloudlets after the start, so the run uses only the
     * initial list.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                                          DatacenterBrokerEO broker,
                                          DatacenterEO datacenter
    ) throws InterruptedException {

    }



}
