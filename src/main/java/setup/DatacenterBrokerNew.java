/*
 * Records each returned cloudlet and logs its required-file count; once every submitted cloudlet
 * has returned while the cloudlet list is still non-empty, the datacenters are cleared and VM
 * creation starts again from the first datacenter.
 */
package setup;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.SimEvent;

public class DatacenterBrokerNew extends DatacenterBroker {

    public DatacenterBrokerNew(String s) throws Exception {
        super(s);
    }

    @Override
    protected void processCloudletReturn(SimEvent ev) {
        Cloudlet cloudlet = (Cloudlet)ev.getData();
        this.getCloudletReceivedList().add(cloudlet);
        Log.printLine(CloudSim.clock() + ": " + this.getName() + ": Cloudlet " + cloudlet.getCloudletId() + " received with " + cloudlet.getRequiredFiles().size() + " files");
        this.cloudletsSubmitted--;
        // Zero outstanding submissions with cloudlets still listed starts another round of VM
        // creation.
        if (this.getCloudletList().size() > 0 && this.cloudletsSubmitted == 0) {
            this.clearDatacenters();
            this.createVmsInDatacenter(0);
        }

    }
}
