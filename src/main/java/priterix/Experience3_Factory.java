/*
 * Sets up a run that submits a tenth of the cloudlets at start and injects the rest at about two
 * thirds of the run. setupDistributions builds three-size files, then VMs seeded from
 * allSeed[nbExp], then NB_CLOUDLET/10 cloudlets with uniform submission times, and submits them.
 * addingFutureCloudlets launches a thread that pauses CloudSim, waits for the pause, sets a
 * submission limit just past the pause point, switches to a gamma distribution, adds the remaining
 * cloudlets, credits their revenue to the datacenter and resumes.
 */
package priterix;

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

public class Experience3_Factory extends ExperimentTemplate{

    /**
     * Each setup consumes one seed and then increments this counter, so only 25 setups fit the
     * seed table.
     */
    static int nbExp;
    static long[] allSeed = new long[]{62777825,2597643,467433109,2517010,65860617,303313,
            89,177,9872019,330110,
            782309194,5540006,10,6,
            602071182,823,0,81355,
            917338,3,39957166,871214177,
            7630,235849905,58};


    public Experience3_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker){

        //The cloudletFileBroker
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0,
                LAST_CLOUDLET_SEND );
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE + 1);

        // createFile has to run first because createVms places VMs using the file list.
        filelist =  createFile();
        vmlist = createVms(broker.getId(), filelist,allSeed[nbExp]);


        //Initial cloudlets
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/10, 0);


        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }

    protected static List<File> createFile() {
        /** Creates files cycling through the minimum, middle and maximum sizes. */
        List<File> fileList = new ArrayList<File>();

        int[] sizeFileList;
        // The middle size is the rounded mean, so min 3 and max 8 give 6.
        sizeFileList = new int[] {FILE_SIZE_MIN,
                Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

        File file;
        for (int i = 0; i < NB_FILE; i++) {
            // floorMod over the three sizes assigns min, middle, max, min, … by file index.
            int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try
            {
                file = new File(createFilename(i), file_size);
            } catch(ParameterException e) {
                // A failed file is recorded as null, so the list length stays NB_FILE.
                file = null;
                e.printStackTrace();
            }

            fileList.add(file);
        }
        return fileList;
    }

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                                                DatacenterBrokerEO broker,
                                                DatacenterEO datacenter) throws InterruptedException {
        // Pauses the simulation late in the run to inject the remaining cloudlets
        Runnable monitor = new Runnable() {

            @Override
            public void run() {
                // Integer division applies, so with LAST_CLOUDLET_SEND 1000 the pause is at 2000/3
                // − 10 = 656.
                CloudSim.pauseSimulation(2 * LAST_CLOUDLET_SEND / 3 - 10);
                // Waits in 100 ms steps because pauseSimulation returns before the simulation has
                // reached the pause time.
                while (!CloudSim.isPaused()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The window ends just after the pause, 676 in the example above, so the injected
                // cloudlets are submitted within a short span.
                clBroker.setMaxSubmissionTime(2 * LAST_CLOUDLET_SEND / 3 + 10);

                clBroker.setCloudletDistrib("GammaDistr", 4, 600);

                clBroker.setReverse(false);
                // With NB_CLOUDLET 100 this adds 90 cloudlets, bringing the total to 100 with the
                // 10 submitted at setup.
                clBroker.addCloudlet(createCloudlets(broker.getId(),  9*NB_CLOUDLET/10, NB_CLOUDLET+1));
                // Revenue is raised by the added cloudlet count times REVENUE_PER_CLOUDLET, which
                // matches the addition above.
                datacenter.setRevenue(datacenter.getRevenue() + 9*NB_CLOUDLET/10*REVENUE_PER_CLOUDLET);

                CloudSim.resumeSimulation();
            }
        };

        new Thread(monitor).start();
        // The one-second sleep gives the monitor thread time to schedule its pause before the
        // caller proceeds.
        Thread.sleep(1000);
    }

    

}
