package dorraLix.hierarchy;

import dorraLix.Network.DatacenterNetEC;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;

/**
 * This class is the extension of DataCenterNetEC, and allows to calculate the
 * energy consumed by a datacenter with the hierarchy architecture. The attribut
 * names which are in parameter of this class, their corresponding values will
 * be for the next level of the hierarchy, comparing with the previous one.
 * Thus, for the first level of the hierarchy, the values forwarded as
 * parameters of the class, would be values associated to these resources. And,
 * for the upper levels of the hierarchy, these values are scaled by the number
 * of VMs served by that level.
 */
public class DatacenterHierarchyEC extends DatacenterNetEC {

    private int[] nbVmHost = new int[3];

    private int[] cpuNbCore = new int[3];

    private double[] cpuIdlePow = new double[3];

    private double[] cpuPeakPow = new double[3];

    private double[] cpuActiveVm = new double[3];

    private double[] cpuIdleVm = new double[3];

    private int[] nbRam = new int[3];

    private int[] nbChannel = new int[3];

    private double[] ramIdlePow = new double[3];

    private double[] ramReadPow = new double[3];

    private double[] ramWritePow = new double[3];

    private double[] ramThput = new double[3];

    private double[] ramIdleVm = new double[3];

    private double[] ramReadVm = new double[3];

    private double[] ramWriteVm = new double[3];

    private double[] ramThputVm = new double[3];

    private double[] nicIdlePow = new double[3];

    private double[] nicActPow = new double[3];

    private double[] nicThput = new double[3];

    private double[] nicIdleVm = new double[3];

    private double[] nicActVm = new double[3];

    private double[] hddIdlePow = new double[3];

    private double[] hddReadPow = new double[3];

    private double[] hddWritePow = new double[3];

    private double[] hddReadSeekTime = new double[3];

    private double[] hddWriteSeekTime = new double[3];

    private double[] hddReadThput = new double[3];

    private double[] hddWriteThput = new double[3];

    private double[] hddIdleVm = new double[3];

    private double[] hddReadVm = new double[3];

    private double[] hddWriteVm = new double[3];

    //Pour faire le suivi en fonction de chaque VM
    private int dbCentralId;

    private List<Integer> dbDataCenterId;

    private List<Integer> dbRackId;

    private int nbDcPerRegion;

    private int nbVmPerDc;

    private double lastClockValue;

    private boolean addDbEnergy;

    public DatacenterHierarchyEC(String name, DatacenterCharacteristics characteristics,
                                 VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
                                 boolean print, String wayToResult, int nbDcPerRegion, int nbVmPerDc) throws Exception {
        // The superclass must be built first, because setPowerValue copies its hardware values
        // into level 0 through super getters.
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

        this.dbDataCenterId = new ArrayList<>();
        this.dbRackId = new ArrayList<>();

        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0);
        setSchedulingInterval(schedulingInterval);
        setVmList(new ArrayList<>());

        // These two fields must be set before setPowerValue runs, since updateVmPowerValue divides
        // by values derived from them.
        this.nbDcPerRegion = nbDcPerRegion;
        this.nbVmPerDc = nbVmPerDc;

        // This call fills all three levels and derives the per-VM values. Without it, every per-VM
        // power stays zero.
        setPowerValue();
    }

    private void setPowerValue() {
        // The super getters are called explicitly because this class overrides them to read these
        // arrays, which are still all zero at this point.
        this.nbVmHost[0] = super.getNbVmHost();
        // The upper levels are modelled as one VM per node, so their idle shares are not divided
        // among co-hosted VMs.
        this.nbVmHost[1] = 1;
        this.nbVmHost[2] = 1;

        this.cpuIdlePow[0] = super.getCpuIdlePow();
        this.cpuIdlePow[1] = super.getCpuIdlePow();
        this.cpuIdlePow[2] = super.getCpuIdlePow();

        this.cpuPeakPow[0] = super.getCpuPeakPow();
        this.cpuPeakPow[1] = super.getCpuPeakPow();
        this.cpuPeakPow[2] = super.getCpuPeakPow();

        this.cpuNbCore[0] = super.getCpuNbCore();
        this.cpuNbCore[1] = super.getCpuNbCore();
        this.cpuNbCore[2] = super.getCpuNbCore();

        this.nbRam[0] = super.getNbRam();
        // The datacenter level uses a fixed 4 DIMMs and 2 channels, while the other levels copy
        // the host values.
        this.nbRam[1] = 4;
        this.nbRam[2] = super.getNbRam();

        this.nbChannel[0] = super.getNbChannel();
        this.nbChannel[1] = 2;
        this.nbChannel[2] = super.getNbChannel();

        this.ramIdlePow[0] = super.getRamIdlePow();
        this.ramIdlePow[1] = super.getRamIdlePow();
        this.ramIdlePow[2] = super.getRamIdlePow();

        this.ramReadPow[0] = super.getRamReadPow();
        this.ramReadPow[1] = super.getRamReadPow();
        this.ramReadPow[2] = super.getRamReadPow();

        this.ramWritePow[0] = super.getRamWritePow();
        this.ramWritePow[1] = super.getRamWritePow();
        this.ramWritePow[2] = super.getRamWritePow();

        this.ramThput[0] = super.getRamThput();
        this.ramThput[1] = super.getRamThput();
        this.ramThput[2] = super.getRamThput();

        this.nicIdlePow[0] = super.getNicIdlePow();
        this.nicIdlePow[1] = super.getNicIdlePow();
        this.nicIdlePow[2] = super.getNicIdlePow();

        this.nicActPow[0] = super.getNicActPow();
        this.nicActPow[1] = super.getNicActPow();
        this.nicActPow[2] = super.getNicActPow();

        this.nicThput[0] = super.getNicThput();
        this.nicThput[1] = super.getNicThput();
        this.nicThput[2] = super.getNicThput();

        this.hddIdlePow[0] = super.getHddIdlePow();
        this.hddIdlePow[1] = super.getHddIdlePow();
        this.hddIdlePow[2] = super.getHddIdlePow();

        this.hddReadPow[0] = super.getHddReadPow();
        this.hddReadPow[1] = super.getHddReadPow();
        this.hddReadPow[2] = super.getHddReadPow();

        this.hddWritePow[0] = super.getHddWritePow();
        this.hddWritePow[1] = super.getHddWritePow();
        this.hddWritePow[2] = super.getHddWritePow();

        this.hddReadSeekTime[0] = super.getHddReadSeekTime();
        this.hddReadSeekTime[1] = super.getHddReadSeekTime();
        this.hddReadSeekTime[2] = super.getHddReadSeekTime();

        this.hddWriteSeekTime[0] = super.getHddWriteSeekTime();
        this.hddWriteSeekTime[1] = super.getHddWriteSeekTime();
        this.hddWriteSeekTime[2] = super.getHddWriteSeekTime();

        this.hddReadThput[0] = super.getHddReadThput();
        this.hddReadThput[1] = super.getHddReadThput();
        this.hddReadThput[2] = super.getHddReadThput();

        this.hddWriteThput[0] = super.getHddWriteThput();
        this.hddWriteThput[1] = super.getHddWriteThput();
        this.hddWriteThput[2] = super.getHddWriteThput();

        // lastClockValue starts at 0 so that the first idle update covers the time since the start
        // of the simulation.
        updateVmPowerValue();
        this.lastClockValue = 0.0;
        this.addDbEnergy = false;
    }

    /**
     * Calculates, for each level of the hierarchy, the per-VM power values of
     * every resource (CPU, RAM, NIC and HDD). The values of the upper levels are
     * scaled by the number of VMs that the level serves.
     */
    protected void updateVmPowerValue() {
        for (int i = 0; i < this.cpuActiveVm.length; i++) {
            double multiplierFactor = 1;
            if (i == 2) {
                // The division is done in double, so the factor keeps its fraction. For example, 4
                // datacenters of 100 VMs with 8 VMs per host gives 400 / 8 = 50, and 100 / 8 gives
                // 12.5. If nbVmHost[0] is zero, the factor is not finite.
                multiplierFactor *= (double) (this.nbDcPerRegion * this.nbVmPerDc) / this.nbVmHost[0];
            } else if (i == 1) {
                // The datacenter level is scaled by the VMs of one datacenter, and the region
                // level above by those of the whole region. Level 0 keeps a factor of 1.
                multiplierFactor *= (double) this.nbVmPerDc / this.nbVmHost[0];
            }

            // floorDiv(n - 1, cores) + 1 is the number of cores needed to hold n VMs, rounded up.
            // With 8 VMs and 4 cores that is floorDiv(7, 4) + 1 = 2, so an idle power of 124 W
            // gives 2 * 124 / 8 = 31 W per VM.
            this.cpuIdleVm[i] = multiplierFactor * (Math.floorDiv(this.nbVmHost[i] - 1, this.cpuNbCore[i]) + 1)
                    * (this.cpuIdlePow[i] / this.nbVmHost[i]);
            this.cpuActiveVm[i] = multiplierFactor * ((this.cpuPeakPow[i] - this.cpuIdlePow[i]) / this.cpuNbCore[i]);
            this.ramIdleVm[i] = multiplierFactor * (this.ramIdlePow[i] * this.nbRam[i]) / this.nbVmHost[i];
            this.ramReadVm[i] = multiplierFactor * (this.ramReadPow[i] - this.ramIdlePow[i]) * this.nbRam[i];
            this.ramWriteVm[i] = multiplierFactor * (this.ramWritePow[i] - this.ramIdlePow[i]) * this.nbRam[i];
            // Throughput is not multiplied by the level factor; only the power values are.
            this.ramThputVm[i] = this.ramThput[i] * this.nbChannel[i];
            this.nicIdleVm[i] = multiplierFactor * this.nicIdlePow[i] / this.nbVmHost[i];
            this.nicActVm[i] = multiplierFactor * (this.nicActPow[i] - this.nicIdlePow[i]);
            this.hddIdleVm[i] = multiplierFactor * this.hddIdlePow[i] / this.nbVmHost[i];
            this.hddReadVm[i] = multiplierFactor * (this.hddReadPow[i] - this.hddIdlePow[i]);
            this.hddWriteVm[i] = multiplierFactor * (this.hddWritePow[i] - this.hddIdlePow[i]);
        }
    }

    /**
     * Records the identifiers of the database VMs: the central one (region 1),
     * the datacenter ones (sub-region 1) and the rack ones.
     *
     * @param vmlist This is list of virtual machines, which is used for the
     *               simulation of the architecture.
     */
    public void sendDBId(List<VmForHierarchyEC> vmlist) {
        // The order of the checks matters. A VM in region 1 is always the central DB, whatever its
        // sub-region. If several VMs are in region 1, the last one wins.
        for (VmForHierarchyEC vm : vmlist) {
            if (vm.getRegion() == 1) {
                this.dbCentralId = vm.getId();
            } else if (vm.getSubRegion() == 1) {
                this.dbDataCenterId.add(vm.getId());
            } else if (Math.floorMod(vm.getHierName() - 1, 1000) == 0) {
                this.dbRackId.add(vm.getId());
            }
        }
    }

    /**
     * Returns {total transfer time, encoded source ids}. Both stay 0 when requiredFiles is empty.
     */
    protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {
        double[] result = new double[2];
        result[0] = 0;
        result[1] = 0;

        if (requestor.getRegion() == 2) {
            System.out.println("Overthere");
        }

        if (!requiredFiles.isEmpty()) {
            // The file is read from the closest database holding it:
            // the rack DB, the datacenter DB or the central DB,
            // otherwise from the requestor itself
            Iterator<String> iter = requiredFiles.iterator();

            while (iter.hasNext()) {
                String fileName = iter.next();
                int readingLevel = 0;
                double tempTime = 0;
                // If no DB holds the file, the requestor itself is used and readingLevel stays 0,
                // which falls to the default branch below.
                Vm chosenVm = requestor;


                for (int i = 0; i < getVmList().size(); i++) {
                    Vm tempVm = getVmList().get(i);
                    // The readingLevel guards let a closer level replace a farther one, but never
                    // the reverse: central is 1, datacenter is 2 and rack is 3. The central DB is
                    // taken regardless of the requestor's region.
                    if (tempVm.getId() == this.dbCentralId && readingLevel <= 1) {// Is the central DB
                        Storage tempStorage = tempVm.getStorage();
                        if (tempStorage.contains(fileName)) {
                            File tempFile = tempStorage.getFile(fileName);// Get the file from DB
                            tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
                            readingLevel = 1;
                            chosenVm = tempVm;
                        }
                    } else if (this.dbDataCenterId.contains(tempVm.getId()) && readingLevel <= 2
                            && requestor.getRegion() == tempVm.getRegion()) {// Midlevel DB
                        Storage tempStorage = tempVm.getStorage();
                        if (tempStorage.contains(fileName)) {
                            File tempFile = tempStorage.getFile(fileName);// Get the file from DB
                            tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
                            readingLevel = 2;
                            chosenVm = tempVm;
                        }
                    } else if (this.dbRackId.contains(tempVm.getId()) && readingLevel <= 3
                            && requestor.getRegion() == tempVm.getRegion()
                            && requestor.getSubRegion() == tempVm.getSubRegion()
                            && Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000),
                            getNbVmHost()) == Math.floorDiv(Math.floorMod(tempVm.getHierName(), 1000),
                            getNbVmHost())) {
                        // Same rack
                        Storage tempStorage = tempVm.getStorage();
                        if (tempStorage.contains(fileName)) {
                            File tempFile = tempStorage.getFile(fileName);// Get the file from DB
                            tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
                            readingLevel = 3;
                            chosenVm = tempVm;
                        }
                    }
                }

                File currentFile = chosenVm.getStorage().getFile(fileName);
                // The update time and the checksum change on every read of the file, so the
                // checksum counts its reads.
                currentFile.setUpdateTime(CloudSim.clock());
                currentFile.setChecksum(currentFile.getChecksum() + 1); // This +1 should be called only once

                // The transfer counter is chosen by the level the file was read from, not by
                // comparing regions.
                switch (readingLevel) {
                    case 1:
                        incrementInterRegionTransfer(currentFile.getSize());
                        updateInterRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
                        break;
                    case 2:
                        incrementIntraRegionTransfer(
                                chosenVm.getStorage().getFile(fileName).getSize());
                        updateIntraRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
                        break;
                    case 3:
                        incrementIntraDatacenterTransfer(chosenVm.getStorage().getFile(fileName).getSize());
                        updateIntraDCDataTransfer(chosenVm, requestor, currentFile.getSize());
                        break;
                    default:
                        System.out.println("Error while transfering data");
                }
                result[0] += tempTime;
                // Ids are packed in base 1000, in reading order. For example, ids 5 then 7 give 5
                // * 1000 + 7 = 5007. Decoding relies on every id being below 1000, and on the
                // value staying within the exact integer range of a double.
                result[1] = (result[1] * 1000) + chosenVm.getId(); // Ids of the chosen VMs, in reading order
            }
            return result;
        }
        return result;
    }

    /**
     * Get the number of VMs per host.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the number of VMs per host at the infrastructure, datacenter or region level.
     */
    public int getNbVmHost(int nodeLevel) {
        // nodeLevel must be 0, 1 or 2, otherwise the array access throws.
        return nbVmHost[nodeLevel];
    }

    @Override
    public int getNbVmHost() {
        // Overridden so that code in the superclass sees the level-0 value held in this class.
        return getNbVmHost(0);
    }

    /**
     * Get the number of host processor core.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return number of processor core at the infrastructure or the datacenter level.
     */
    public int getCpuNbCore(int nodeLevel) {
        return cpuNbCore[nodeLevel];
    }

    @Override
    public int getCpuNbCore() {
        return getCpuNbCore(0);
    }

    /**
     * Set the number of processor core.
     */
    public void setCpuNbCore(int[] cpuNbCore) {
        // The array is stored by reference and must have length 3. The per-VM values are
        // recomputed at once so they stay consistent with it.
        this.cpuNbCore = cpuNbCore;
        updateVmPowerValue();
    }

    /**
     * Get the value of processor idle power.
     *
     * @param levelNode (0: infrastructure level, 1: datacenter level, 2: region level) a number between 0 and 2
     * @return Return processor idle power at infrastructure, data center or region level.
     */
    public double getCpuIdlePow(int levelNode) {
        return cpuIdlePow[levelNode];
    }

    @Override
    public double getCpuIdlePow() {
        return getCpuIdlePow(0);
    }

    /**
     * Set the value of processor idle power for each CPU of the server node. If
     * the server node has two CPU for example, and each CPU consumes 62W, do not
     * provide{62, 62}, but{124, 124} instead.
     *
     * @param cpuIdlePow
     */
    public void setCpuIdlePow(double[] cpuIdlePow) {
        // Values are per server node, as the doc explains, because the per-VM shares divide them
        // by the VMs per host.
        this.cpuIdlePow = cpuIdlePow;
        updateVmPowerValue();
    }

    /**
     * Get processor peak power.
     *
     * @param levelNode (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the processor peak power at infrastructure, data center or region level.
     */
    public double getCpuPeakPow(int levelNode) {
        return cpuPeakPow[levelNode];
    }

    @Override
    public double getCpuPeakPow() {
        return getCpuPeakPow(0);
    }

    /**
     * Set processor peak power for each CPU of the server node. If the server node
     * has two CPU for example, and each CPU consumes 95W at peak utilization do
     * not provide {95, 95}, but {190, 190} instead.
     *
     * @param cpuPeakPow
     */
    public void setCpuPeakPow(double[] cpuPeakPow) {
        this.cpuPeakPow = cpuPeakPow;
        updateVmPowerValue();
    }

    /**
     * Get the total number of DIMMs.
     *
     * @param levelNode (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the total number of DIMMs at physical or data center level.
     */
    public int getNbRam(int levelNode) {
        return nbRam[levelNode];
    }

    @Override
    public int getNbRam() {
        return getNbRam(0);
    }

    /**
     * Set number of DIMMs.
     *
     * @param nbRam.
     */
    public void setNbRam(int[] nbRam) {
        this.nbRam = nbRam;
        updateVmPowerValue();
    }

    /**
     * Get number of memory channel.
     *
     * @param nodeLevel (0: physical level, 1: datacenter level, 2: region level)
     * @return Return the number of channel at physical or the data center level.
     */
    public int getNbChannel(int nodeLevel) {
        return nbChannel[nodeLevel];
    }

    @Override
    public int getNbChannel() {
        return getNbChannel(0);
    }

    /**
     * Set the number of channels.
     *
     * @param nbChannel
     */
    public void setNbChannel(int[] nbChannel) {
        this.nbChannel = nbChannel;
        updateVmPowerValue();
    }

    /**
     * Get the idle power of one DIMM.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the idle power of one DIMM at physical or the data center level.
     */
    public double getRamIdlePow(int nodeLevel) {
        return ramIdlePow[nodeLevel];
    }

    @Override
    public double getRamIdlePow() {
        return getRamIdlePow(0);
    }

    /**
     * Set the idle power of one DIMM, in watt.
     *
     * @param ramIdlePow
     */
    public void setRamIdlePow(double[] ramIdlePow) {
        this.ramIdlePow = ramIdlePow;
        updateVmPowerValue();
    }

    /**
     * Get the read power of one DIMM.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the read power of one DIMM at physical or the data center level.
     */
    public double getRamReadPow(int nodeLevel) {
        return ramReadPow[nodeLevel];
    }

    @Override
    public double getRamReadPow() {
        return getRamReadPow(0);
    }

    /**
     * Set the read power of one DIMM (in watt).
     *
     * @param ramReadPow
     */
    public void setRamReadPow(double[] ramReadPow) {
        this.ramReadPow = ramReadPow;
        updateVmPowerValue();
    }

    /**
     * Get the write power of one DIMM.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the write power of one DIMM at physical or the data center level.
     */
    public double getRamWritePow(int nodeLevel) {
        return ramWritePow[nodeLevel];
    }

    @Override
    public double getRamWritePow() {
        return getRamWritePow(0);
    }

    /**
     * Set the write power of one DIMM (in watt).
     *
     * @param ramWritePow
     */
    public void setRamWritePow(double[] ramWritePow) {
        this.ramWritePow = ramWritePow;
        updateVmPowerValue();
    }

    /**
     * Get the Maximum throughput of a channel, in bytes/sec.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the Maximum throughput of a channel
     * at the physical or the data center level.
     */
    public double getRamThput(int nodeLevel) {
        return ramThput[nodeLevel];
    }

    @Override
    public double getRamThput() {
        return getRamThput(0);
    }

    /**
     * Set the Maximum throughput of a channel (in bytes/sec).
     *
     * @param ramThput
     */
    public void setRamThput(double[] ramThput) {
        this.ramThput = ramThput;
        updateVmPowerValue();
    }

    /**
     * Get the idle power of the NIC.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return idle power of the NIC at physical or the data center level.
     */
    public double getNicIdlePow(int nodeLevel) {
        return nicIdlePow[nodeLevel];
    }

    @Override
    public double getNicIdlePow() {
        return getNicIdlePow(0);
    }

    /**
     * Set the Idle power of the NIC, in watt.
     */
    public void setNicIdlePow(double[] nicIdlePow) {
        this.nicIdlePow = nicIdlePow;
        updateVmPowerValue();
    }

    /**
     * Get the active power of the NIC.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return active power of the NIC at physical or the data center level.
     */
    public double getNicActPow(int nodeLevel) {
        return nicActPow[nodeLevel];
    }

    @Override
    public double getNicActPow() {
        return getNicActPow(0);
    }

    /**
     * Set the active power of the NIC (in watt).
     */
    public void setNicActPow(double[] nicActPow) {
        this.nicActPow = nicActPow;
        updateVmPowerValue();
    }

    /**
     * Get the Maximum throughput of the NIC. This throughput can be seen as the
     * maximum throughput for sending and receiving data.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the Maximum throughput of the NIC.
     */
    public double getNicThput(int nodeLevel) {
        return nicThput[nodeLevel];
    }

    @Override
    public double getNicThput() {
        return getNicThput(0);
    }

    /**
     * Set the Maximum throughput of the NIC. This throughput can be seen as the
     * maximum throughput for sending and receiving data.
     */
    public void setNicThput(double[] nicThput) {
        this.nicThput = nicThput;
        updateVmPowerValue();
    }

    /**
     * Get the idle power of the HDD.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return idle power of the HDD at physical or the data center level.
     */
    public double getHddIdlePow(int nodeLevel) {
        return hddIdlePow[nodeLevel];
    }

    @Override
    public double getHddIdlePow() {
        return getHddIdlePow(0);
    }

    /**
     * Set the Idle power of the HDD, in watt.
     *
     * @param hddIdlePow
     */
    public void setHddIdlePow(double[] hddIdlePow) {
        this.hddIdlePow = hddIdlePow;
        updateVmPowerValue();
    }

    /**
     * Get the read power of the HDD.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the read power of the HDD at physical or the data center level.
     */
    public double getHddReadPow(int nodeLevel) {
        return hddReadPow[nodeLevel];
    }

    @Override
    public double getHddReadPow() {
        return getHddReadPow(0);
    }

    /**
     * Set the read power of the HDD (in watt).
     *
     * @param hddReadPow
     */
    public void setHddReadPow(double[] hddReadPow) {
        this.hddReadPow = hddReadPow;
        updateVmPowerValue();
    }

    /**
     * Get the write power of the HDD.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the write power of the HDD at physical or the data center level.
     */
    public double getHddWritePow(int nodeLevel) {
        return hddWritePow[nodeLevel];
    }

    @Override
    public double getHddWritePow() {
        return getHddWritePow(0);
    }

    /**
     * Set the write power of the HDD (in watt).
     *
     * @param hddWritePow
     */
    public void setHddWritePow(double[] hddWritePow) {
        this.hddWritePow = hddWritePow;
        updateVmPowerValue();
    }

    /**
     * Get the read seek time of the HDD, in seconds.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the read seek time at physical or the datacenter level.
     */
    public double getHddReadSeekTime(int nodeLevel) {
        return hddReadSeekTime[nodeLevel];
    }

    @Override
    public double getHddReadSeekTime() {
        return getHddReadSeekTime(0);
    }

    /**
     * Set the read seek time of the HDD, in seconds.
     *
     * @param hddReadSeekTime
     */
    public void setHddReadSeekTime(double[] hddReadSeekTime) {
        this.hddReadSeekTime = hddReadSeekTime;
        updateVmPowerValue();
    }

    /**
     * Get the write seek time of the HDD, in seconds.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return Return the write seek time at physical or the datacenter level.
     */
    public double getHddWriteSeekTime(int nodeLevel) {
        return hddWriteSeekTime[nodeLevel];
    }

    @Override
    public double getHddWriteSeekTime() {
        return getHddWriteSeekTime(0);
    }

    /**
     * Set the write seek time of the HDD, in seconds.
     *
     * @param hddWriteSeekTime
     */
    public void setHddWriteSeekTime(double[] hddWriteSeekTime) {
        // No recompute is needed, since updateVmPowerValue does not read seek times.
        this.hddWriteSeekTime = hddWriteSeekTime;
    }

    /**
     * Get the read throughput of the HDD.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return the read throughput of the HDD at physical or the datacenter level.
     */
    public double getHddReadThput(int nodeLevel) {
        return hddReadThput[nodeLevel];
    }

    @Override
    public double getHddReadThput() {
        return getHddReadThput(0);
    }

    /**
     * Set the read throughput of the HDD.
     *
     * @param hddReadThput
     */
    public void setHddReadThput(double[] hddReadThput) {
        // No recompute is needed, since updateVmPowerValue does not read HDD throughputs.
        this.hddReadThput = hddReadThput;
    }

    /**
     * Get the write throughput of the HDD.
     *
     * @param nodeLevel (0: infrastructure level, 1: datacenter level, 2: region level)
     * @return the write throughput of the HDD at physical or the datacenter level.
     */
    public double getHddWriteThput(int nodeLevel) {
        return hddWriteThput[nodeLevel];
    }

    @Override
    public double getHddWriteThput() {
        return getHddWriteThput(0);
    }

    /**
     * Set the write throughput of the HDD.
     *
     * @param hddWriteThput
     */
    public void setHddWriteThput(double[] hddWriteThput) {
        this.hddWriteThput = hddWriteThput;
    }

    public double getLastClockValue() {
        return lastClockValue;
    }

    /**
     * Changing this shifts the interval that the next idle update charges.
     */
    public void setLastClockValue(double lastClockValue) {
        this.lastClockValue = lastClockValue;
    }

    protected int getDbCentralId() {
        return this.dbCentralId;
    }

    protected List<Integer> getDbDataCenterId() {
        return this.dbDataCenterId;
    }

    protected boolean isInDataCenterId(int vmid) {
        return this.dbDataCenterId.contains(vmid);
    }

    protected List<Integer> getDbRackId() {
        return this.dbRackId;
    }

    protected boolean isInRackId(int vmid) {
        return this.dbRackId.contains(vmid);
    }

    public boolean isAddBddEnergy() {
        return addDbEnergy;
    }

    /**
     * When true, the energy of the DB VMs is added to the datacenter totals as well as to the VMs.
     */
    public void setAddBddEnergy(boolean addBddEnergy) {
        this.addDbEnergy = addBddEnergy;
    }

    /**
     * origin is a VM id passed as a double and compared with int ids; a packed origin (several
     * required files) is charged from the source of the last file. The central DB maps to place
     * 2, a datacenter DB to 1, and any other VM to 0.
     */
    public double estimateEC(VmForHierarchyEC requestor, Cloudlet cl, List<String> requiredFiles,
                             double fileTransferTime, double origin) {
        double EnergyConsumptionEstim = 0;
        // This energy calculation does not add the energy consumed by VM idle which
        // allows the local repository.
        // The energy consumed by the file storage should be add, if do not is used a
        // local repository.
        // The placement in different place of the file could be consider also
        origin = Math.floorMod((int) origin, 1000);
        int place = 0;
        if (origin == this.dbCentralId) {// Far region
            place = 2;
        } else if (this.dbDataCenterId.contains((int) origin)) {// Same region
            place = 1;
        }
        double totalFileSize = getTotalFileSize(requiredFiles);
        // The execution energy is charged to the requestor before the transfer energy is added, so
        // the requestor's own counter holds it even though the return value adds more.
        EnergyConsumptionEstim += super.estimateExecutionEC(requestor, cl);// energy consumed by the execution
        requestor.incrementEnergyConsumed(EnergyConsumptionEstim);
        int i = 0;
        VmForHierarchyEC vmSource;
        // The VM list must contain the origin id. Otherwise, and on an empty list, the index runs
        // past the end and get throws.
        do {
            vmSource = (VmForHierarchyEC) this.getVmList().get(i);
            i++;
        } while (vmSource.getId() != origin);

        EnergyConsumptionEstim += energyConsumedFileTransferAnotherVM(vmSource, requestor, totalFileSize,
                fileTransferTime, place);

        EnergyConsumptionEstim += estimateFileTransferEC(requestor, requiredFiles, fileTransferTime);
        return EnergyConsumptionEstim;
    }

    /**
     * Place selects the level values used for the side of the chosen VM: 0 is the same datacenter,
     * 1 the same region, 2 another region.
     */
    protected double estimateECPlacement(VmForHierarchyEC requestor, VmForHierarchyEC chosenVm, double fileSize,
                                         int place) {
        double energyConsumed = 0;
        double ramEC;
        double hddEC;
        double nicEC;
        double dbVmRackEC = 0;
        // When the file is already on the requestor, there is no network cost. The file is read
        // from RAM and written to the local HDD at level 0.
        if (requestor.getId() == chosenVm.getId()) {
            ramEC = this.ramReadVm[0] * (fileSize / this.ramThputVm[0]);
            hddEC = this.hddWriteVm[0] * (fileSize / this.hddWriteThput[0]);

            setTotalRamEnergy(getTotalRamEnergy() + ramEC);
            setTotalHddEnergy(getTotalHddEnergy() + hddEC);
            energyConsumed = ramEC + hddEC;
            requestor.incrementEnergyConsumed(energyConsumed);
            // A local read is counted in the datacenter energy only when the requestor is itself a
            // rack DB.
            if (this.dbRackId.contains(chosenVm.getId())) {
                dbVmRackEC += energyConsumed;
            }
        } else {
            // Side 1 is the requestor at level 0 and side 2 is the chosen VM at the level given by
            // place. Each side is charged to its own VM.
            double ramEC1 = this.ramReadVm[0] * (fileSize / this.ramThputVm[0]);
            double hddEC1 = 0;
            double nicEC1 = this.nicActVm[0] * (fileSize / this.nicThput[0]);
            double ramEC2 = this.ramWriteVm[place] * (fileSize / this.ramThputVm[place])
                    + this.ramReadVm[place] * (fileSize / this.ramThputVm[place]);
            double hddEC2 = this.hddWriteVm[place] * (fileSize / this.hddWriteThput[place]);
            double nicEC2 = this.nicActVm[place] * (fileSize / this.nicThput[place]);
            ramEC = ramEC1 + ramEC2;
            hddEC = hddEC1 + hddEC2;
            nicEC = nicEC1 + nicEC2;
            requestor.incrementEnergyConsumed(ramEC1 + hddEC1 + nicEC1);
            chosenVm.incrementEnergyConsumed(ramEC2 + hddEC2 + nicEC2);
            // With DB energy added, both sides enter the totals. Otherwise the chosen side is
            // counted only if it is a rack DB, and the requestor side is always counted.
            if (this.addDbEnergy) {
                dbVmRackEC += ramEC + hddEC + nicEC;
                setTotalRamEnergy(getTotalRamEnergy() + ramEC);
                setTotalHddEnergy(getTotalHddEnergy() + hddEC);
                setTotalNicEnergy(getTotalNicEnergy() + nicEC);
            } else {
                if (this.dbRackId.contains(chosenVm.getId())) {
                    dbVmRackEC += ramEC2 + hddEC2 + nicEC2;
                    setTotalRamEnergy(getTotalRamEnergy() + ramEC2);
                    setTotalHddEnergy(getTotalHddEnergy() + hddEC2);
                    setTotalNicEnergy(getTotalNicEnergy() + nicEC2);
                }
                dbVmRackEC += ramEC1 + hddEC1 + nicEC1;
                setTotalRamEnergy(getTotalRamEnergy() + ramEC1);
                setTotalHddEnergy(getTotalHddEnergy() + hddEC1);
                setTotalNicEnergy(getTotalNicEnergy() + nicEC1);
            }
            energyConsumed = ramEC + nicEC + hddEC;
            // The transfer is counted by the actual region and sub-region of the two VMs,
            // independent of place.
            if (requestor.getRegion() == chosenVm.getRegion()) {
                if (requestor.getSubRegion() == chosenVm.getSubRegion()) {
                    incrementIntraDatacenterTransfer(fileSize);
                } else {
                    incrementIntraRegionTransfer(fileSize);
                }
            } else {
                incrementInterRegionTransfer(fileSize);
            }
        }
        // Only dbVmRackEC reaches the datacenter total, which may be less than the returned
        // energyConsumed.
        incrementEnergyConsum(dbVmRackEC);
        return energyConsumed;
    }

    /**
     * Calculation of the energy consumed by the VM which transfers the file to
     * another VM.
     *
     * @param source                 The VM which holds the file and sends it to another VM.
     * @param dest                   VM which downloads the file from the source.
     * @param fileSize               File size, which is transferred from the source to the dest.
     * @param fileTransferTime       Time to transfer this file.
     * @param place                  Place of the file: Same datacenter=0, Same region=1,
     *                               Different Region=2
     * @return value of the energy consumed for the transfer.
     */
    public double energyConsumedFileTransferAnotherVM(VmForHierarchyEC source, VmForHierarchyEC dest,
                                                      double fileSize, double fileTransferTime, int place) {

        // The source side is charged at the level given by place. It both writes and reads RAM, at
        // the per-VM throughput of that level.
        double ramEC1 = this.ramWriteVm[place] * (fileSize / this.ramThputVm[place])
                + this.ramReadVm[place] * (fileSize / this.ramThputVm[place]);

        // The destination side is always charged at level 0, since the destination is an ordinary
        // VM.
        double ramEC2 = this.ramWriteVm[0] * (fileSize / this.ramThputVm[0]);
        double ramEC = ramEC1 + ramEC2;
        // The HDD read time uses the level-0 read throughput, whatever the place.
        double hddEC = this.hddReadVm[place] * (fileSize / getHddReadThput());
        double nicEC1 = this.nicActVm[place] * (fileSize / this.nicThput[place]);
        double nicEC2 = this.nicActVm[0] * (fileSize / this.nicThput[0]);
        double nicEC = nicEC1 + nicEC2;
        // Both VMs are always charged, whether or not the DB energy enters the totals.
        source.incrementEnergyConsumed(ramEC1 + hddEC + nicEC1);
        dest.incrementEnergyConsumed(ramEC2 + nicEC2);

        if (this.addDbEnergy) {
            incrementEnergyConsum(ramEC1 + hddEC + nicEC1 + ramEC2 + nicEC2);
            setTotalRamEnergy(getTotalRamEnergy() + ramEC1 + ramEC2);
            setTotalHddEnergy(getTotalHddEnergy() + hddEC);
            setTotalNicEnergy(getTotalNicEnergy() + nicEC1 + nicEC2);
        } else {
            // Without DB energy, the source side is counted only when the source is a rack DB,
            // while the destination side is always counted.
            if (this.dbRackId.contains(source.getId())) {
                incrementEnergyConsum(ramEC1 + hddEC + nicEC1);
                setTotalRamEnergy(getTotalRamEnergy() + ramEC1);
                setTotalHddEnergy(getTotalHddEnergy() + hddEC);
                setTotalNicEnergy(getTotalNicEnergy() + nicEC1);
            }
            setTotalRamEnergy(getTotalRamEnergy() + ramEC2);
            setTotalNicEnergy(getTotalNicEnergy() + nicEC2);
            incrementEnergyConsum(ramEC2 + nicEC2);
        }
        // Returns the full transfer energy even when only part of it was added to the totals.
        return ramEC + hddEC + nicEC;
    }

    /**
     * Updates the idle energy of all VMs for the interval since the last update.
     * The idle energy of the central and datacenter DB VMs is always assigned to
     * the VM, but only counted in the totals when the DB energy is added.
     */
    @Override
    protected double updateIdleEnergyConsumed() {
        double ramIdle = 0;
        double nicIdle = 0;
        double hddIdle = 0;
        double cpuIdle = 0;
        for (int i = 0; i < this.getVmList().size(); i++) {
            VmForHierarchyEC tempVm = (VmForHierarchyEC) this.getVmList().get(i);
            double tempRamIdle = 0;
            double tempNicIdle = 0;
            double tempHddIdle = 0;
            double tempCpuIdle = 0;

            // The central DB uses the region-level per-VM values, datacenter DBs the datacenter
            // level, and all other VMs, rack DBs included, level 0.
            if (tempVm.getId() == this.dbCentralId) {
                tempRamIdle = this.ramIdleVm[2] * (CloudSim.clock() - this.lastClockValue);
                tempNicIdle = this.nicIdleVm[2] * (CloudSim.clock() - this.lastClockValue);
                tempCpuIdle = this.cpuIdleVm[2] * (CloudSim.clock() - this.lastClockValue);
                tempHddIdle = this.hddIdleVm[2] * (CloudSim.clock() - this.lastClockValue);
                tempVm.incrementEnergyConsumed(tempRamIdle + tempNicIdle + tempCpuIdle + tempHddIdle);
                // Zeroing after charging the VM keeps the VM's own counter complete while leaving
                // the DB out of the totals.
                if (!this.addDbEnergy) {
                    tempRamIdle = 0;
                    tempNicIdle = 0;
                    tempCpuIdle = 0;
                    tempHddIdle = 0;
                }
            } else if (this.dbDataCenterId.contains(tempVm.getId())) {
                tempRamIdle = this.ramIdleVm[1] * (CloudSim.clock() - this.lastClockValue);
                tempNicIdle = this.nicIdleVm[1] * (CloudSim.clock() - this.lastClockValue);
                tempCpuIdle = this.cpuIdleVm[1] * (CloudSim.clock() - this.lastClockValue);
                tempHddIdle = this.hddIdleVm[1] * (CloudSim.clock() - this.lastClockValue);
                tempVm.incrementEnergyConsumed(tempRamIdle + tempNicIdle + tempCpuIdle + tempHddIdle);
                if (!this.addDbEnergy) {
                    tempRamIdle = 0;
                    tempNicIdle = 0;
                    tempCpuIdle = 0;
                    tempHddIdle = 0;
                }
            } else {
                tempRamIdle = this.ramIdleVm[0] * (CloudSim.clock() - this.lastClockValue);
                tempNicIdle = this.nicIdleVm[0] * (CloudSim.clock() - this.lastClockValue);
                tempCpuIdle = this.cpuIdleVm[0] * (CloudSim.clock() - this.lastClockValue);
                tempHddIdle = this.hddIdleVm[0] * (CloudSim.clock() - this.lastClockValue);
                // Ordinary VMs and rack DBs are always counted in the totals.
                tempVm.incrementEnergyConsumed(tempRamIdle + tempNicIdle + tempCpuIdle + tempHddIdle);
            }
            ramIdle += tempRamIdle;
            nicIdle += tempNicIdle;
            hddIdle += tempHddIdle;
            cpuIdle += tempCpuIdle;
        }
        // This must be updated after the loop, so every VM is charged for the same interval. A
        // second call at the same clock adds zero.
        this.lastClockValue = CloudSim.clock();
        setTotalNicEnergy(getTotalNicEnergy() + nicIdle);
        setTotalHddEnergy(getTotalHddEnergy() + hddIdle);
        setTotalRamEnergy(getTotalRamEnergy() + ramIdle);
        setTotalCpuEnergy(getTotalCpuEnergy() + cpuIdle);
        incrementEnergyConsum(ramIdle + nicIdle + hddIdle + cpuIdle);
        return ramIdle + nicIdle + hddIdle + cpuIdle;
    }
}
