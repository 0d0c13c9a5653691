/*
 * Sets up a run that starts with a quarter of the cloudlets and injects the rest partway through
 * the simulation. setupDistributions builds the files, then VMs seeded from allSeed[nbExp], then
 * NB_CLOUDLET/4 cloudlets spread uniformly from 0 to LAST_CLOUDLET_SEND. addingFutureCloudlets
 * then starts a thread that pauses CloudSim near the midpoint, switches the broker to a gamma
 * distribution, adds the remaining cloudlets, raises the datacenter revenue to match, and resumes.
 */
package priterix;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience2_Factory extends ExperimentTemplateHet {


    /**
     * Advances once per setup to select the next seed; a 26th setup reads past the 25 seeds.
     */
    static int nbExp;
    static long[] allSeed = new long[]{62777825,2597643,467433109,2517010,65860617,303313,
            89,177,9872019,330110,
            782309194,5540006,10,6,
            602071182,823,0,81355,
            917338,3,39957166,871214177,
            7630,235849905,58};

    public Experience2_Factory(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {

        //The cloudletFileBroker
        CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
        clBroker.setCloudletDistrib("UniformDistr", 0,
                LAST_CLOUDLET_SEND );
        clBroker.setFileDistrib("ZipfDistr",1, NB_FILE + 1);

        filelist = createFile();
        vmlist = createVms(broker.getId(), filelist,allSeed[nbExp]);


        //Initial cloudlets
        cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET/4, 0);


        broker.submitVmList(vmlist);
        clBroker.submitCloudlet(cloudletlist);
        clBroker.submitFiles(filelist);
        nbExp++;
        return clBroker;
    }

    protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker,
                                                DatacenterBrokerEO broker,
                                                DatacenterSLO datacenter) throws InterruptedException {
        /* Adding a monitoring thread that pauses the simulation to inject more cloudlets */

        Runnable monitor = new Runnable() {

            @Override
            public void run() {
                // With LAST_CLOUDLET_SEND 1000, the pause is requested at time 490 and the new
                // submission limit set below is 510.
                CloudSim.pauseSimulation(LAST_CLOUDLET_SEND / 2 - 10);
                // pauseSimulation only schedules the pause, so the thread polls every 100 ms until
                // CloudSim has actually stopped before it touches the broker.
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
                clBroker.setMaxSubmissionTime(LAST_CLOUDLET_SEND / 2 + 10);
                clBroker.setCloudletDistrib("GammaDistr", 4, 600);
                clBroker.setReverse(false);

                // (3*NB_CLOUDLET)/4 uses integer division, so with NB_CLOUDLET 100 this adds 75
                // cloudlets on top of the 25 sent at setup; with NB_CLOUDLET 10 it adds 7 after 2.
                clBroker.addCloudlet(createCloudlets(broker.getId(), 3 * NB_CLOUDLET / 4, NB_CLOUDLET+1));
                // Revenue grows by the same cloudlet count times REVENUE_PER_CLOUDLET, evaluated
                // left to right, so 75 added cloudlets add 75 units of per-cloudlet revenue.
                datacenter.setRevenue(datacenter.getRevenue() + 3*NB_CLOUDLET/4*REVENUE_PER_CLOUDLET);

                CloudSim.resumeSimulation();
            }
        };


        new Thread(monitor).start();
        // Gives the monitor thread a second to register its pause before control returns to the
        // caller.
        Thread.sleep(1000);

    }
}
