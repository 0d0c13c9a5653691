/*
 * Sets up a run in which all NB_CLOUDLET cloudlets are created at start and timed by a custom
 * multi-day distribution instead of a named one. The files, VMs seeded from allSeed[nbExp], and
 * cloudlets are submitted once, and nothing is injected later.
 */
package priterix;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import setup.ExperimentTemplateHet;

public class Experience4_Factory extends ExperimentTemplateHet {
    /**
     * Selects this run's seed from allSeed and is incremented after each setup, giving 25 usable
     * setups.
     */
    static int nbExp;
    static long[] allSeed = new long[]{62777825,2597643,467433109,2517010,65860617,303313,
            89,177,9872019,330110,
            782309194,5540006,10,6,
            602071182,823,0,81355,
            917338,3,39957166,871214177,
            7630,235849905,58};
    public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
        //The cloudletFileBroker
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        // LAST_CLOUDLET_SEND/(60*60) uses integer division, so 86400 gives 24, and any value below
        // 3600 gives 0.
        clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/(60 * 60)));
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE + 1);

        filelist =  createFile();
        vmlist = createVms(broker.getId(), filelist,allSeed[nbExp]);

        //Initial cloudlets
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET,0) ;
        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker,
                                                DatacenterEO datacenter) throws InterruptedException {
    }
}
