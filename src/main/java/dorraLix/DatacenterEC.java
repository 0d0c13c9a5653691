package dorraLix;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.Datacenter;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.SimEvent;

public class DatacenterEC extends Datacenter {

    //Attention, watt(W) * second(s) = Joule
	// CPU useful specification
    private int cpuNbCore; //Number of core in the host
    private double cpuIdlePow; //Idle power consumed by the CPU //Not changed by the number of VM
    private double cpuPeakPow;
    private double cpuActiveVm; //Power increase per Core // useft to save the value of this half-VM-active half-host-full-time calculation
    private double cpuIdleVm;// Idle power per VM

    // RAM useful specification
    private int nbRam;
    private int nbChannel;
    private double ramIdlePow; //Idle power for one stick-of-ram  //Not changed by the number of VM
    private double ramReadPow; //Read power for one stick-of-ram
    private double ramWritePow; //Write power for one stick-of-ram
    private double ramThput; // throughput of one channel
    private double ramIdleVm; //Idle power per VM
    private double ramReadVm;
    private double ramWriteVm;
    private double ramThputVm;

    // NIC useful specification
    private double nicIdlePow; //Idle power consumed by the network card
    private double nicActPow; //Used power consumed by the network card
    private double nicThput;
    private double nicIdleVm; //Idle power per VM
    private double nicActVm;

    // HDD useful spec: in this case, HDD only use to stock data, not run application
    private double hddIdlePow; //Idle power consumed by the HDD
    private double hddReadPow; //Used power by HDD during the Read-Op
    private double hddWritePow; //Used power by HDD during the Write-Op
    private double hddReadSeekTime; //Seek time during a Read-Op
    private double hddWriteSeekTime;//Seek time during a Write-Op
    private double hddReadThput; //Read speed of the hdd
    private double hddWriteThput; //Write speed of the hdd
    private double hddIdleVm;//Idle power per VM
    private double hddReadVm;
    private double hddWriteVm;


    //Energy attributes
    private double energyConsum;// Save the global energy consume (from all vm)
    private double totalCpuEnergy;// Save cpu energy consume (from all vm)
    private double totalRamEnergy;// Save ram energy consume (from all vm)
    private double totalNicEnergy;// Save nic energy consume (from all vm)
    private double totalHddEnergy;// Save hdd energy consume (from all vm)

    private int nbVmHost;
    private double lastClockValue;

    //cost attributes
    private int lastPrintingClockValue;
    private double executionCost;// Save execution cost value
    private double totalExecutionCost; //Total execution cost have been processed
    private double storageCostTotal; // Total storage cost has been calculated
    private double lastUpdateStorageCost; //Indicate to the last time that storageCost was update (to avoid double calculation)
    private boolean print;
    private FileWriter ECfile;
    private String resultPath;
    /**
     * Datacenter that tracks the energy consumption and the costs (including the storage cost).
     * When print is set, results are written as CSV to wayToResult.
     */
    public DatacenterEC(
            String name,
            DatacenterCharacteristics characteristics,
            VmAllocationPolicy vmAllocationPolicy,
            double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult) throws Exception {

        super(name, characteristics, vmAllocationPolicy, schedulingInterval);
        this.nbVmHost = nbVmPerHost;
        setPowerValue();
        this.print=print;
        resultPath=wayToResult;
        initResultFile();

    }

    protected void initResultFile(){
        if (this.print){
            try {
                this.ECfile = new FileWriter(this.resultPath);
                // Creates or truncates the result file and writes the header once; later rows are
                // appended by printCloudletResults, which reopens the file each time.
                ECfile.append("Time,EnergyConsumption,Revenue,TotalCost,TotalExecCost,TotalBWCost,TotalStorageCost,TotalPenaltiesCost,TotalRevenue,breachSLA,replicaPlace\n");
                // The writer is closed right away, so no file handle stays open between rows.
                ECfile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void setPowerValue(){
        // Cpu power information
        this.cpuIdlePow = 62.2;
        this.cpuPeakPow = 115.5;
        this.cpuNbCore = 4;
        // Overwritten by updateCpuPowVal at the end of this method, so only the value computed
        // there is ever used.
        this.cpuIdleVm =(Math.floorDiv(nbVmHost-1,cpuNbCore)+1)*( this.cpuIdlePow/nbVmHost );
        // Also overwritten by updateCpuPowVal below with a different formula; editing this line
        // alone changes nothing.
        this.cpuActiveVm = (this.cpuPeakPow - this.cpuIdlePow)/this.cpuNbCore;
        // Ram power information
        this.nbRam = 6;
        this.nbChannel = 3;
        this.ramIdlePow = 1.71;
        this.ramReadPow = 2.036;
        this.ramWritePow = 2.148;
        this.ramThput = 8528;
        this.ramIdleVm = (this.ramIdlePow*this.nbRam) / this.nbVmHost;
        this.ramReadVm = (this.ramReadPow - this.ramIdlePow ) * this.nbRam;
        this.ramWriteVm = (this.ramWritePow - this.ramIdlePow ) * this.nbRam;
        this.ramThputVm = (this.ramThput * this.nbChannel);
        // Nic attribute
        this.nicIdlePow = 0.55;
        this.nicActPow = 5.5;
        this.nicIdleVm = this.nicIdlePow / this.nbVmHost;
        this.nicActVm = this.nicActPow - this.nicIdlePow ;
        this.nicThput = 125;
        // Storage attribute
        this.hddIdlePow = 6;
        this.hddReadPow = 7.7;
        this.hddWritePow = 7.7;
        this.hddReadSeekTime = 0.008;
        this.hddWriteSeekTime = 0.0086;
        this.hddReadThput = 1500;
        this.hddWriteThput = 1500;
        this.hddIdleVm = this.hddIdlePow / this.nbVmHost ;
        this.hddReadVm = this.hddReadPow - this.hddIdlePow ;
        this.hddWriteVm = this.hddWritePow - this.hddIdlePow ;

        // The four update calls must run after every raw value above is set, because they
        // recompute the per-VM values from those fields.
        updateCpuPowVal();
        updateHddPowVal();
        updateNicPowVal();
        updateRamPowVal();
        // The idle and storage clocks start at time 0, so the first idle and storage updates
        // charge the span from the simulation start.
        this.lastClockValue = 0.0d;
        this.lastUpdateStorageCost = 0.0D;
        this.storageCostTotal = 0.0D;
    }

    @Override
    protected void processOtherEvent(SimEvent ev) {
        if (ev == null) {
            Log.printLine(super.getName() + ".processOtherEvent(): Error - an event is null.");
            return;
        }

        // Tag 300 is the periodic energy update: it charges the idle energy since the last update
        // and appends one CSV row.
        switch (ev.getTag()) {
            // energy update event
            case 300:
                updateIdleEnergyConsumed();
                this.printCloudletResults();
                break;

            // other tags are ignored
            default:
                break;
        }
    }

    protected int getNbVmHost(){
        return nbVmHost;
    }

    /* --------------------------- Cpu Power attribut  ---------------------------------*/

    public double getCpuIdlePow() {
        return cpuIdlePow;
    }

    public void setCpuIdlePow(double cpuIdlePow) {
        this.cpuIdlePow = cpuIdlePow;
        updateCpuPowVal();
    }

    public double getCpuPeakPow() {
        return cpuPeakPow;
    }

    public void setCpuPeakPow(double cpuPeakPow) {
        this.cpuPeakPow = cpuPeakPow;
        updateCpuPowVal();
    }

    public int getCpuNbCore() {
        return cpuNbCore;
    }

    public void setCpuNbCore(int cpuNbCore) {
        this.cpuNbCore = cpuNbCore;
        updateCpuPowVal();
    }

    protected double getCpuIdleVm() {
        return cpuIdleVm;
    }

    protected double getCpuActiveVm() {
        return cpuActiveVm;
    }

    private void updateCpuPowVal(){
        // Host idle power is charged once per group of up to cpuNbCore VMs, then split over
        // nbVmHost; with 8 VMs and 4 cores: (floorDiv(7,4)+1)*(62.2/8) = 2*7.775 = 15.55 W per VM.
        // nbVmHost of 0 makes the division yield Infinity or NaN.
        this.cpuIdleVm = (Math.floorDiv(nbVmHost-1,cpuNbCore)+1)*(this.cpuIdlePow/nbVmHost);
        // This formula differs from the one in setPowerValue: the first setter call or the
        // constructor's own update call replaces the (peak-idle)/cores value with idleVm +
        // (peak-idleVm)/cores. With the defaults and 8 VMs: 15.55 + (115.5-15.55)/4 = 40.5375 W.
        this.cpuActiveVm =  this.cpuIdleVm + (this.cpuPeakPow - this.cpuIdleVm)/this.cpuNbCore;

    }
    /* --------------------------- Ram Power Attribut ---------------------------------*/

    public int getNbRam() {
        return nbRam;
    }

    public void setNbRam(int nbRam) {
        this.nbRam = nbRam;
        updateRamPowVal();
    }

    public int getNbChannel() {
        return nbChannel;
    }

    public void setNbChannel(int nbChannel) {
        this.nbChannel = nbChannel;
        updateRamPowVal();
    }

    public double getRamIdlePow() {
        return ramIdlePow;
    }

    public void setRamIdlePow(double ramIdlePow) {
        this.ramIdlePow = ramIdlePow;
        updateRamPowVal();
    }

    public double getRamReadPow() {
        return ramReadPow;
    }

    public void setRamReadPow(double ramReadPow) {
        this.ramReadPow = ramReadPow;
        updateRamPowVal();
    }

    public double getRamWritePow() {
        return ramWritePow;
    }

    public void setRamWritePow(double ramWritePow) {
        this.ramWritePow = ramWritePow;
        updateRamPowVal();
    }

    public double getRamThput() {
        return ramThput;
    }

    public void setRamThput(double ramThput) {
        this.ramThput = ramThput;
        updateRamPowVal();
    }

    protected double getRamIdleVm() {
        return ramIdleVm;
    }

    protected double getRamReadVm() {
        return ramReadVm;
    }

    protected double getRamWriteVm() {
        return ramWriteVm;
    }

    protected double getRamThputVm() {
        return ramThputVm;
    }

    private void updateRamPowVal(){
        this.ramIdleVm = (this.ramIdlePow*this.nbRam) / this.nbVmHost;
        this.ramReadVm = (this.ramReadPow - this.ramIdlePow ) * this.nbRam;
        this.ramWriteVm = (this.ramWritePow - this.ramIdlePow ) * this.nbRam;
        this.ramThputVm = (this.ramThput * this.nbChannel);
    }

    /* ---------------------------- Nic Attribut --------------------------------- */
    public double getNicIdlePow() {
        return nicIdlePow;
    }

    public void setNicIdlePow(double nicPowIdle) {
        // The host-level value is stored as given; updateNicPowVal divides it by nbVmHost for
        // nicIdleVm.
        this.nicIdlePow = nicPowIdle ;
        updateNicPowVal();
    }

    public double getNicActPow() {
        return nicActPow;
    }

    public void setNicActPow(double nicPow) {
        this.nicActPow = nicPow;
        updateNicPowVal();
    }

    public double getNicThput() {
        return nicThput;
    }

    public void setNicThput(double nicThput) {
        // nicThput is not used in any derived per-VM value, so no update call is needed; the
        // transfer methods read it directly.
        this.nicThput = nicThput;
    }

    protected double getNicIdleVm() {
        return nicIdleVm;
    }

    protected double getNicActVm() {
        return nicActVm;
    }

    private void updateNicPowVal(){
        this.nicIdleVm = this.nicIdlePow / this.nbVmHost;
        this.nicActVm = this.nicActPow - this.nicIdlePow ;
    }


    /* --------------------------- Storage Attribut ---------------------------------*/

    public double getHddIdlePow() {
        return hddIdlePow;
    }

    public void setHddIdlePow(double hddIdlePow) {
        // The host-level value is stored as given; updateHddPowVal divides it by nbVmHost for
        // hddIdleVm and uses it as the base that hddReadVm and hddWriteVm subtract from.
        this.hddIdlePow = hddIdlePow ;
        updateHddPowVal();
    }

    public double getHddReadPow() {
        return hddReadPow;
    }

    public void setHddReadPow(double hddReadPow) {
        this.hddReadPow = hddReadPow;
        updateHddPowVal();
    }

    public double getHddWritePow() {
        return hddWritePow;
    }

    public void setHddWritePow(double hddWritePow) {
        this.hddWritePow = hddWritePow;
        updateHddPowVal();
    }

    public double getHddReadSeekTime() {
        // Returns milliseconds; the field holds seconds.
        return (hddReadSeekTime *1000);
    }

    public void setHddReadSeekTime(double hddReadSeekTime) {
        // The seek time is stored in seconds and given in milliseconds: 8 ms becomes 0.008 s. The
        // getter converts it back to ms.
        this.hddReadSeekTime = hddReadSeekTime*0.001;
    }

    public double getHddWriteSeekTime() {
        return (hddWriteSeekTime*1000);
    }

    public void setHddWriteSeekTime(double hddWriteSeekTime) {
        this.hddWriteSeekTime = hddWriteSeekTime*0.001;
    }

    public double getHddReadThput() {
        return hddReadThput;
    }

    public void setHddReadThput(double hddReadThput) {
        this.hddReadThput = hddReadThput;
    }

    public double getHddWriteThput() {
        return hddWriteThput;
    }

    public void setHddWriteThput(double hddWriteThput) {
        this.hddWriteThput = hddWriteThput;
    }

    protected double getHddIdleVm() {
        return hddIdleVm;
    }

    protected double getHddReadVm() {
        return hddReadVm;
    }

    protected double getHddWriteVm() {
        return hddWriteVm;
    }

    private void updateHddPowVal(){
        this.hddIdleVm = this.hddIdlePow / this.nbVmHost ;
        this.hddReadVm = this.hddReadPow - this.hddIdlePow ;
        this.hddWriteVm = this.hddWritePow - this.hddIdlePow ;
    }

    /* --------------------------- Energy attribute ---------------------------------*/
    public double getEnergyConsum() {
        return energyConsum;
    }

   /* --------------------------- Cost attribute ---------------------------------*/
    public void setExecutionCost(double executionCost) {
        this.executionCost = executionCost;
    }

    public double getExecutionCost() {
        return executionCost;
    }

    public double getCloudletExecutionCost(double cloudletLentgh){
        // Every call adds to the running total, so calling this only to look up the price still
        // counts the cost.
        this.totalExecutionCost+= this.executionCost*cloudletLentgh;
        return this.executionCost*cloudletLentgh;
    }

   /* --------------------------- Calculation Method ---------------------------------*/
    /*
      used to increase the energy consumption at the datacenter
    */
    public void incrementEnergyConsum(double energyConsum){
        this.energyConsum = this.energyConsum + energyConsum;
    }

    public double getHddWriteEnergy(double fileSize){
        // Energy = extra write power over idle * (size/throughput + seek). With the defaults and
        // 1500 units: 1.7*(1500/1500+0.0086) ≈ 1.7146 J.
        double EnergyCon = this.hddWriteVm*(fileSize/this.hddWriteThput + this.hddWriteSeekTime);
        totalHddEnergy += EnergyCon;
        return (EnergyCon);
    }

    public double getHddReadEnergy(double fileSize){
        double EnergyCon = this.hddReadVm*(fileSize/this.hddReadThput+this.hddReadSeekTime);
        totalHddEnergy+=EnergyCon;
        return (EnergyCon);
    }

    public double getRamWriteEnergy(double fileSize){
        // ramThputVm is one channel's throughput times nbChannel: 8528*3 = 25584 with the
        // defaults.
        double EnergyCon = this.ramWriteVm*fileSize/this.ramThputVm;
        totalRamEnergy+=EnergyCon;
        return (EnergyCon);
    }

    public double getRamReadEnergy(double fileSize){
        double EnergyCon = this.ramReadVm*fileSize/this.ramThputVm;
        totalRamEnergy+=EnergyCon;
        return (EnergyCon);
    }

    public double getNicEnergyWFTT(double fileSize , double fileTransfertTime){
        // Active time is the time on the wire at nicThput plus the given transfer time;
        // getNicEnergy leaves out the second term.
        double EnergyCon = this.nicActVm *( fileSize/ this.nicThput + fileTransfertTime);
        totalNicEnergy+=EnergyCon;
        return EnergyCon;
    }

    /**
     * Get the nic consumption
     * @param fileSize size of the transferred data
     * @return the nic energy consumed for the transfer
     */
    public double getNicEnergy(double fileSize){
        // Only adds to totalNicEnergy, not to energyConsum, like the other get*Energy helpers.
        double EnergyCon = (this.nicActVm * (fileSize/this.nicThput)) ;
        totalNicEnergy+=EnergyCon;
        return EnergyCon;
    }

    public double getTotalCpuEnergy() {
        return totalCpuEnergy;
    }

    protected void setTotalCpuEnergy(Double newTotalCpuEnergy) {
        totalCpuEnergy = newTotalCpuEnergy;
    }

    public double getTotalHddEnergy() {
        return totalHddEnergy;
    }

    protected void setTotalHddEnergy(Double newTotalHddEnergy) {
        totalHddEnergy = newTotalHddEnergy;
    }

    public double getTotalRamEnergy() {
        return totalRamEnergy;
    }

    protected void setTotalRamEnergy(Double newTotalRamEnergy) {
        totalRamEnergy = newTotalRamEnergy;
    }

    public double getTotalNicEnergy() {
        return totalNicEnergy;
    }

    protected void setTotalNicEnergy(Double newTotalNicEnergy) {
        totalNicEnergy = newTotalNicEnergy;
    }

   /* --------------------------- Cost calculation Methods ---------------------------------*/

    /**
     * @param  requiredFiles: List of all files name what will want see
     * Calculate the total file size that requestor want.
     * @return The total size of all file
     */
    public double getTotalFileSize(List<String> requiredFiles){
        double totalFileSize =0;
        // A file found on no VM adds nothing. Each name counts only once, from the first VM in
        // getVmList that holds it.
        if (!requiredFiles.isEmpty()){
            for (Iterator<String> iter = requiredFiles.iterator(); iter.hasNext();){
                String fileName = iter.next();
                for (Vm vm:this.getVmList()){
                    if (vm.getStorage().contains(fileName)){
                        org.cloudbus.cloudsim.File file = vm.getStorage().getFile(fileName);
                        totalFileSize += file.getSize();
                        break;
                    }
                }
            }
        }
        return totalFileSize;
    }

    /**
     * Call by the requestor to estimate the requestor energy consumption and estimate if promise can be respect or not
     * @param requestor: the vm who want to location
     * @param cl: the cloudlet that we want to move
     * @param requiredFiles: the file list that this cloudlet request
     * @param fileTransferTime: the transfer time of the required files
     * @return the global energy consumption in the node after taking the cloudlet
     */
    public double estimateEC(Vm requestor, Cloudlet cl, List<String> requiredFiles, double fileTransferTime){

        // Idle energy is brought up to the current clock first, so the returned sum covers the
        // idle span up to now plus the estimated work.
        double totalIdleEnergy = updateIdleEnergyConsumed();
        // This is not a dry run: both estimators add to the component totals and to energyConsum.
        return  (estimateExecutionEC(requestor, cl) +
                estimateFileTransferEC(requestor, requiredFiles, fileTransferTime) +
                totalIdleEnergy );


    }

    public double estimateExecutionEC(Vm requestor, Cloudlet cl){
        // CPU time is length/MIPS seconds at cpuActiveVm watts; a VM with 0 MIPS gives Infinity.
        double cpuEC = this.cpuActiveVm*cl.getCloudletLength()/requestor.getMips();
        double ramEC = this.ramReadVm * cl.getCloudletFileSize()/ramThputVm;
        totalCpuEnergy+=cpuEC;
        totalRamEnergy +=ramEC;
        incrementEnergyConsum(cpuEC+ramEC);
        return cpuEC+ramEC ;
    }

    public double estimateFileTransferEC(Vm requestor, List<String> requiredFiles, double fileTransferTime){
        double estimateEC = 0;
        double fileSize = 0;

        if (!requiredFiles.isEmpty()){
            for (Iterator<String> iter = requiredFiles.iterator(); iter.hasNext();){
                String fileName = iter.next();
                fileSize = 0;
                for (Vm vm:this.getVmList()){
                    if (vm.getStorage().contains(fileName)){
                        org.cloudbus.cloudsim.File file = vm.getStorage().getFile(fileName);
                        // fileSize is reset for each name, so a name found on no VM counts as 0.
                        fileSize = file.getSize();
                        break;
                    }
                }
                // A local copy costs an HDD read into RAM; otherwise the remote path adds NIC and
                // extra RAM traffic. fileTransferTime is accepted but not used in that energy.
                if (requestor.getStorage().contains(fileName)){
                    estimateEC += energyConsumedFileTransferOnRequestor(fileSize);
                }else{
                    estimateEC += energyConsumedFileTransferAnotherVM(fileSize,fileTransferTime);
                }
            }
        }
        return estimateEC;
    }

    public double energyConsumedFileTransferOnRequestor(double fileSize){
        double ramEC = (this.ramWriteVm*(fileSize/this.ramThputVm));
        double hddEC = this.hddReadVm * (fileSize/hddReadThput + hddReadSeekTime);
        totalRamEnergy += ramEC;
        totalHddEnergy += hddEC;
        incrementEnergyConsum(ramEC+hddEC);
        return ramEC+hddEC;
    }

    public double energyConsumedFileTransferAnotherVM(double fileSize, double fileTransferTime){
        // Remote fetch: two RAM writes and one RAM read of the data on the nodes involved.
        double ramEC = this.ramWriteVm*(fileSize/this.ramThputVm)*2 + this.ramReadVm*(fileSize/this.ramThputVm);
        double hddEC = this.hddReadVm * (fileSize/hddReadThput + hddReadSeekTime) ;// n byte from the storage
        // NIC is counted twice, once for sending and once for receiving the same bytes.
        double nicEC = this.nicActVm *(fileSize/this.nicThput) + this.nicActVm *(fileSize/this.nicThput);//n byte on the network
        totalRamEnergy += ramEC;
        totalHddEnergy += hddEC;
        totalNicEnergy += nicEC;
        incrementEnergyConsum(ramEC+hddEC+nicEC);
        return ramEC+hddEC+nicEC ;
    }

    public double estimateECPlacementOnRequestor(ArrayList<File> replicas){
        double EnergyConsumption = 0;

        for (int i = 0; i < replicas.size();i++){
            EnergyConsumption += energyConsumedReplicationOnRequestor(replicas.get(i).getSize());
        }
        return EnergyConsumption;

    }

    public double energyConsumedReplicationOnRequestor(double fileSize){
        double ramEC = (this.ramReadVm*(fileSize/this.ramThputVm));
        double hddEC = this.hddWriteVm * (fileSize/hddWriteThput + hddWriteSeekTime);
        totalRamEnergy+= ramEC;
        totalHddEnergy+= hddEC;
        incrementEnergyConsum(ramEC+hddEC);
        return ramEC+hddEC;
    }

    public double estimateECPlacementOnAnotherRequestor(ArrayList<File> replicas, double replicaTransferTime){
        double EnergyConsumption = 0;
        double fSize = 0;
        // replicaTransferTime is passed through but not used by
        // energyConsumedReplicationAnotherVM.
        for (int i = 0; i < replicas.size();i++){

            fSize = replicas.get(i).getSize();
            EnergyConsumption += energyConsumedReplicationAnotherVM(fSize , replicaTransferTime);
        }
        return EnergyConsumption;
    }

    public double energyConsumedReplicationAnotherVM(double fileSize, double fileTransferTime){
        // Mirror of the fetch case: one RAM write, two RAM reads, and an HDD write for storing the
        // replica.
        double ramEC = this.ramWriteVm*(fileSize/this.ramThputVm) + this.ramReadVm*(fileSize/this.ramThputVm)*2;
        double hddEC = this.hddWriteVm * (fileSize/hddWriteThput + hddWriteSeekTime);//1 byte store
        double nicEC = this.nicActVm *(fileSize/this.nicThput) + this.nicActVm *(fileSize/this.nicThput);//1 byte receive  and  send
        totalRamEnergy += ramEC;
        totalHddEnergy += hddEC;
        totalNicEnergy += nicEC;
        incrementEnergyConsum(ramEC+hddEC+nicEC);
        return ramEC+hddEC+nicEC;
    }

   /**
    * Charges idle power for all current VMs over the time since the last call, then moves the mark
    * forward. Calling twice at the same clock adds 0.
    */
   protected double updateIdleEnergyConsumed() {
        double ramIdle = 0;
        double nicIdle = 0;
        double hddIdle = 0;
        double cpuIdle = 0;
        // The VM count at the time of the call is applied to the whole elapsed span, so VM changes
        // in between are not weighted by time.
        int nbVm = this.getVmList().size();
        // If the clock has not advanced, nothing is charged, but lastClockValue is still set.
        if (CloudSim.clock()>lastClockValue) {
            ramIdle += (this.ramIdleVm * nbVm * (CloudSim.clock()- lastClockValue));
            nicIdle += (this.nicIdleVm * nbVm * (CloudSim.clock()- lastClockValue));
            cpuIdle += (this.cpuIdleVm * nbVm * (CloudSim.clock()- lastClockValue));
            hddIdle += (this.hddIdleVm * nbVm * (CloudSim.clock()- lastClockValue));
        }
        totalNicEnergy +=nicIdle;
        totalHddEnergy +=hddIdle;
        totalRamEnergy +=ramIdle;
        totalCpuEnergy +=cpuIdle;
        lastClockValue=CloudSim.clock();
        incrementEnergyConsum(ramIdle+nicIdle+hddIdle+cpuIdle);
        return ramIdle+nicIdle+hddIdle+cpuIdle;
    }


    @Override
    public double getInterRegionBwCostTotal() {
        return super.getPerInterRegionBwCost() * super.getInterRegionTransfer();
    }

    @Override
    public double getIntraRegionBwCostTotal() {
        return super.getPerIntraRegionBwCost() * super.getIntraRegionTransfer();
    }

    @Override
    public double getIntraDatacenterBwCostTotal() {
        return super.getPerIntraDatacenterBwCost() * super.getIntraDatacenterTransfer();
    }

    @Override
    public double getStorageCostTotal() {
        updateStorageCostTotal();
        return this.storageCostTotal;
    }

    /**
     * Storage cost = used size of all VM storages * elapsed time * per-GB price. The used size is
     * taken at the time of the update and applied to the whole span.
     */
    protected void updateStorageCostTotal() {
        double totalUsed = 0;
        for (Vm tempVm:this.getVmList()){
            totalUsed += tempVm.getStorage().getCurrentSize();
        }

        // The check is >= 0, so calls at the same clock still reset the mark, while adding 0.
        if (CloudSim.clock()- this.lastUpdateStorageCost >= 0){
            storageCostTotal = this.storageCostTotal + (totalUsed*( CloudSim.clock() - this.lastUpdateStorageCost)*getPerGBStorageCost() );
            lastUpdateStorageCost = CloudSim.clock();
        }
    }

    public double getExecutionCostTotal() {
        return totalExecutionCost;
    }



    public double getMaxPowerNode(){
        // Sums absolute peaks; cpuActiveVm is a per-VM value, not a host value, so units differ
        // from the other terms.
        return Math.max(this.hddReadPow,this.hddWritePow)+
                Math.max(this.ramReadPow,this.ramWritePow)+
                this.cpuActiveVm+
                this.nicActPow;
    }

    public double getIdlePowerNode(){
        // Mixes host idle powers with the per-VM CPU idle share.
        return this.hddIdlePow+
                this.ramIdlePow+
                this.nicIdlePow+
                this.cpuIdleVm;

    }

    @Override
    public double getCostTotal() {
        return super.getCostTotal() + totalExecutionCost;
    }

    @Override
    public void shutdownEntity() {
        // Final idle charge and row before shutdown, so the last row covers up to the end time.
        updateIdleEnergyConsumed();
        this.printCloudletResults();
        Log.printLine(super.getName() + " is shutting down...");
    }

    @Override
    protected void processVmDestroy(SimEvent ev, boolean ack){
        //update the last Energy data in this method to reflect correctly the data in this shorten time-slot.
        updateIdleEnergyConsumed();
        super.processVmDestroy(ev,ack);
    }

    public int getLastPrintingClockValue() {
        return lastPrintingClockValue;
    }

    public void setLastPrintingClockValue(int lastPrintingClockValue) {
        this.lastPrintingClockValue = lastPrintingClockValue;
    }

    public boolean isPrint() {
        return print;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    protected boolean printCloudletResults() {

        if (this.print){

            DecimalFormatSymbols ds = new DecimalFormatSymbols();
            ds.setDecimalSeparator('.');
            // The decimal separator is fixed to '.' so the comma-separated rows parse in every
            // locale; values get at most four decimals.
            DecimalFormat dft = new DecimalFormat("####.####",ds);

            try {
                // Opens in append mode so each call adds one row after the header.
                this.ECfile = new FileWriter(this.resultPath,true);
                ECfile.append(dft.format(CloudSim.clock())+","+
                        dft.format(this.energyConsum)+","+
                        dft.format(super.getRevenue())+","+
                        dft.format(super.getCostTotal())+","+
                        dft.format(this.getExecutionCostTotal())+","+
                        dft.format(this.getBwCostTotal())+","+
                        dft.format(this.storageCostTotal)+","+
                        dft.format(this.getPenaltyCostTotal())+","+
                        dft.format(this.getRevenue())+","+
                        this.getNumberOfSLABreach()+","+
                        this.getReplicationEventCounter()+"\n");
                ECfile.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }

        // Returns false when printing is off or the write fails.
        return false;
    }








}
