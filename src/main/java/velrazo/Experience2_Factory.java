package velrazo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience2_Factory extends ExperimentTemplateHet {

    /**
     * All the seeds for each experiment.
     */
    static int nbExp = 0;
    /**
     * nbExp indexes this table and grows by one per setupDistributions call; a 26th experiment
     * would throw ArrayIndexOutOfBoundsException.
     */
    static long[] allSeed = new long[] {62777825, 2597643, 467433109, 2517010, 65860617,303313, 89,
            177, 9872019,330110, 782309194, 5540006, 10, 6,
            602071182, 823, 0, 81355, 917338, 3,
            39957166, 871214177, 7630, 235849905, 58};

    public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * Setup all the distributions. Also create the VMs.
     */
    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

        //First_broker sends Cloudlets with uniform distribution.
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);

        clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);

        // creating VMs
        filelist = createFile();
        // The seed is read before nbExp is incremented below, so each call consumes the next
        // entry.
        vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);

        //first broker submits to the datacenter
        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        //seed update
        nbExp++;
        return clBroker;
    }



    /**<p>Start a {@link java.lang.Thread} that will :</p>
     *<ol>
     *     <li> pause the simulation during five second at {@link #LAST_CLOUDLET_SEND}/2 -10 seconds </li>
     *     <li> create a new set of Cloudlets with Gamma distribution. </li>
     *     <li> resume the simulation.</li>
     * </ol>
     * Wait for 1 second, to be sure that the {@link java.lang.Thread#start()} method is completed.
     */
    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {
        Runnable monitor = new Runnable() {
            @Override
            public void run () {
                int tempMaxSubTime = LAST_CLOUDLET_SEND/2 -10;
                // Only requests a pause at simulated time LAST_CLOUDLET_SEND/2-10; the loop below
                // waits in 100 ms steps until the engine is really paused.
                CloudSim.pauseSimulation(tempMaxSubTime);
                //wait till the pause request is executed.
                while (!CloudSim.isPaused()) {
                    try { Thread.sleep(100);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");
                try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}
                // The added batch may be submitted up to 20 time units past the pause point, e.g.
                // 7200 gives pause 3590 and limit 3610.
                tempMaxSubTime = LAST_CLOUDLET_SEND / 2 + 10;
                clBroker.setMaxSubmissionTime(tempMaxSubTime);
                clBroker.setCloudletDistrib("GammaDistr",4, 600);
                clBroker.setReverse(false);  //progressive
                // Ids start at NB_CLOUDLET+1, above the first batch of NB_CLOUDLET/4 ids starting
                // at 0, so the batches never collide.
                clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET+1));
                //update revenue
                datacenter.setRevenue(datacenter.getRevenue() + 3 * NB_CLOUDLET/4 * REVENUE_PER_CLOUDLET);
                //return to simulation
                CloudSim.resumeSimulation();

            }
        };
        (new Thread(monitor)).start();
        // Lets the monitor thread start before the caller resumes, typically to launch the
        // simulation.
        Thread.sleep(1000);
    }

}
