package velrazo;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience1_Factory extends ExperimentTemplateHet {

    /**
     * All the seeds for each experiment.
     */
    static int nbExp = 0;
    /**
     * nbExp indexes this table and grows by one per setupDistributions call, so at most 25
     * experiments can run before allSeed[nbExp] throws ArrayIndexOutOfBoundsException.
     */
    static long[] allSeed = new long[] {62777825, 2597643, 467433109, 2517010, 65860617,303313, 89,
            177, 9872019,330110, 782309194, 5540006, 10, 6,
            602071182, 823, 0, 81355, 917338, 3,
            39957166, 871214177, 7630, 235849905, 58};

    public Experience1_Factory(String root_path_directory, String original_file_name, String strategyName) {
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
        // createVms is seeded from the current experiment's entry, and nbExp is incremented only
        // after it, so each call uses the next seed.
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
                // The pause is only requested here for simulated time LAST_CLOUDLET_SEND/2-10; the
                // loop below polls every 100 ms until the engine actually reaches it.
                CloudSim.pauseSimulation(LAST_CLOUDLET_SEND/2-10);
                //wait till the pause request is executed.
                while (!CloudSim.isPaused()) {
                    try { Thread.sleep(100);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
                Log.printLine("\n\n\n" + CloudSim.clock() + ": The simulation is paused for 5 sec \n\n");
                try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}
                // The new submission window ends 20 time units after the pause point, e.g.
                // LAST_CLOUDLET_SEND=7200 gives a pause at 3590 and a limit of 3610.
                clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND/2 +10);
                clBroker.setCloudletDistrib("GammaDistr",4, 600);
                clBroker.setReverse(false);  //progressive
                // Ids start at NB_CLOUDLET+1, above the ids of the first NB_CLOUDLET/4 cloudlets
                // created from 0, so the two batches never share an id.
                clBroker.addCloudlet(createCloudlets(broker.getId(), 3*NB_CLOUDLET/4, NB_CLOUDLET+1));
                //update revenue
                datacenter.setRevenue(datacenter.getRevenue() + 3 * NB_CLOUDLET/4 * REVENUE_PER_CLOUDLET);
                //return to simulation
                CloudSim.resumeSimulation();

            }
        };
        (new Thread(monitor)).start();
        // Gives the monitor thread time to start before the caller goes on, typically to run the
        // simulation.
        Thread.sleep(1000);
    }

}
