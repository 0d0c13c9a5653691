package ixleRa;

import Heterogeneity.DatacenterHet;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/**
 * Datacenter that tracks VM sleep/wake state: active VMs pay full idle energy, sleeping VMs pay
 * sleepEnergyProp of it, and waking a VM costs sleepWakeTime seconds of active power.
 */
public class DatacenterEO extends DatacenterHet {
    
    /* VM activation and deactivation */

    /** List of the active Vms */
    protected List<Vm> activeVmList;
    /** List of the Vms that are being deactivated */
    protected List<Vm> deactivationVmList;
    /** List of the Ids of the brokers */
    protected List<Integer> brokerIdList;
    /** Execution time accumulated by each Vm since its activation (-1 when inactive) */
    protected List<Double> lastExecutionByVm;

    /** Proportion of energy of the vm while it is on sleep mode */
    protected double sleepEnergyProp;
    /** Time the vm needs to wake up */
    protected double sleepWakeTime;
    /** Execution time after which an idle vm can be deactivated */
    protected double timeUntilDeactivation;
    /** Clock value of the last cloudlet processing update */
    protected double lastUpdate;
    /** Clock value of the last idle energy update */
    protected double lastUpdateEnergy;
    /** Period of time between computing idle energy cost */
    protected double updateFrequency;

    // Vectors for storing results
    List<Double> timeResultList;
    List<Double> energyConsList;
    List<Double> revenueList;
    List<Double> totalCostList;
    List<Double> executionCostList;
    List<Double> BwCostList;
    List<Double> storageCostList;
    List<Double> penaltyCostList;
    List<Integer> SLABreachList;
    List<Integer> replicationList;
    
    public DatacenterEO (String name, DatacenterCharacteristics characteristics, 
            VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, 
            int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double []> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
            HashMap<Integer, Double []> priceProfils, HashMap<Integer, Integer> vmPriceProfile, boolean print, String wayToResult) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
                energyProfils, vmEnergyProfile, priceProfils, vmPriceProfile, print, wayToResult);
        // Must run after super so that lastExecutionByVm gets one -1 entry per key of
        // vmPriceProfile, which is one slot per Vm id.
        energySetup(vmPriceProfile);
        // Energy default values
        sleepEnergyProp         = 0.1;
        sleepWakeTime           = 0.1; // seconds
        timeUntilDeactivation   = 5; // seconds
        lastUpdate              = 0;
        lastUpdateEnergy        = 0;
        updateFrequency         = 1; // seconds
        
        setPrintCloudlet(false);
        initResultList();
    }
    
    public DatacenterEO (String name, DatacenterCharacteristics characteristics, 
            VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, 
            int nbVmPerHost, boolean print, String wayToResult) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
        activeVmList = new ArrayList<>();
        deactivationVmList = new ArrayList<>();
        brokerIdList = new ArrayList<>();
        // This constructor leaves lastExecutionByVm empty; entries are only added later by
        // sendVms, one per VM sent.
        lastExecutionByVm= new ArrayList<>();
        // Energy default values
        sleepEnergyProp         = 0.1;
        sleepWakeTime           = 0.1; // seconds
        timeUntilDeactivation   = 5; // seconds
        lastUpdate              = 0;
        lastUpdateEnergy        = 0;
        updateFrequency         = 1; // seconds
        
        setPrintCloudlet(false);
        initResultList();
    }
    
    protected void initResultList(){
        timeResultList = new ArrayList<>();
        energyConsList= new ArrayList<>();
        revenueList=new ArrayList<>();
        totalCostList= new ArrayList<>();
        executionCostList= new ArrayList<>();
        BwCostList= new ArrayList<>();
        storageCostList= new ArrayList<>();
        penaltyCostList= new ArrayList<>();
        SLABreachList= new ArrayList<>();
        replicationList= new ArrayList<>();
    }
    
    /**
     * Set energy variables (vm activation lists and execution time list)
     * @param vmPriceProfile price profile of each vm, one entry per vm
     */
    protected void energySetup(HashMap<Integer, Integer> vmPriceProfile ){
        activeVmList = new ArrayList<>();
        deactivationVmList = new ArrayList<>();
        brokerIdList = new ArrayList<>();
        lastExecutionByVm = new ArrayList<>();

        for (int i = 0; i < vmPriceProfile.keySet().size(); i++){
            lastExecutionByVm.add(-1.0);
        }
    }
    
    @Override
    public void sendVms(List<Vm> listVm){
        super.sendVms(listVm);
        for (int i=0;i<listVm.size();i++){
            lastExecutionByVm.add(-1.0);
        }
    }
    
    /** This method is used to process an event send to the class. Valid events are:
     * 
     *      300 Energy update checkpoint
     *      301 Activate vms
     *      302 Deactivate vms
     *      305 Add the active vms of a broker
     *      307 Register a broker ID
     *      308 Send this datacenter to the requesting broker
     * 
     * Any other event will be logged as an unknown event
     * @param ev event to be processed
     */
    @Override
    protected void processOtherEvent(SimEvent ev) {
        if (ev == null) {
            Log.printLine(getName() + ".processOtherEvent(): Error - an event is null.");
            return;
        }

        switch (ev.getTag()) {               
            case 300:
                updateIdleEnergyConsumed();
                printCloudletResults();
                break;
            // Activation process
            case 301:
                // Data is either a single Vm or a List<Vm>; anything else raises a
                // ClassCastException here.
                if (ev.getData() instanceof Vm) activateVm((Vm) ev.getData());
                else activateVm((List<Vm>)ev.getData());
                break;
            // Deactivation process
            case 302:
                if (ev.getData() instanceof Vm){
                    Vm vmToDeactivate = (Vm) ev.getData();
                    // Deactivation finishes here: the VM leaves both lists and its execution time
                    // goes back to -1, so the idle energy update then charges it at
                    // sleepEnergyProp.
                    activeVmList.remove(vmToDeactivate);
                    deactivationVmList.remove(vmToDeactivate);
                    lastExecutionByVm.set(vmToDeactivate.getId(), -1.0);
                } else{                
                    List<Vm> vmToDeactivateList = (List<Vm>) ev.getData();
                    activeVmList.removeAll(vmToDeactivateList);
                    deactivationVmList.removeAll(vmToDeactivateList);
                    for (Vm vmd:vmToDeactivateList) lastExecutionByVm.set(vmd.getId(), -1.0);
                }
                break;
            // Register a broker
            case 307:
                brokerIdList.add(((Integer) ev.getData()));
                break;
            // Broker requests a reference to this datacenter
            case 308:
                    // Data must be a boxed Integer holding the requesting broker's id; the reply
                    // uses the same tag 308 and carries this datacenter.
                    int BrokerId = (int)ev.getData();
                    sendNow(BrokerId, 308, this);
                    break;
            case 305:
                // VMs are appended without a duplicate check, so sending the same list twice
                // leaves duplicates in activeVmList.
                List<Vm> bkActiveVmList = (List<Vm>)ev.getData();
                for (Vm actVm:bkActiveVmList)   activeVmList.add(actVm);
                break;
                
            default:
                Log.printLine(getName() + ".processOtherEvent(): Error - unknown event");
                break;
        }
    }
    
    @Override
    public void shutdownEntity() {
        Log.printLine(getName() + " is shutting down...");
        // Results are flushed before the parent shutdown, while the result lists are still filled.
        finalPrintResult();
        super.shutdownEntity();
    }
    
    /**
     *      Method that activates an input VM
     *      and adds the energy consumed by activation 
     * @param vmToActivate VM that will be activated
     */
    protected void activateVm(Vm vmToActivate){
        // Activating a VM that is already active charges no energy and sends no event; it is only
        // logged.
        if (!activeVmList.contains(vmToActivate)){
            // Add vm's activation energy cost
            activationEnergyConsumed(vmToActivate);
            // Add vm to list of active vm
            activeVmList.add(vmToActivate);
            // Reset vm execution time
            lastExecutionByVm.set(vmToActivate.getId(), 0.0);
            // Notify brokers now and once the vm has woken up
            for (int idBroker:brokerIdList){
                // Brokers get tag 303 twice: once at once and once after sleepWakeTime, when the
                // VM has finished waking.
                schedule(idBroker,0,303,vmToActivate);
                schedule(idBroker,sleepWakeTime,303,vmToActivate);
            }           
        } else {
            Log.printLine(getName() + ".activateVm Tried to activate VM that is already activated: " + vmToActivate.getId());
        }
    }
    
    protected void activateVm(List<Vm> vmToActivateList){
        // Only VMs that were actually asleep go into TrueVm, so brokers are never told about a VM
        // that was already active.
        List<Vm> TrueVm= new ArrayList< >();
        for (Vm vmToActivate:vmToActivateList){
            if (!activeVmList.contains(vmToActivate)){
                // Add vm's activation energy cost
                activationEnergyConsumed(vmToActivate);
                // Add vm to list of active vm
                activeVmList.add(vmToActivate);
                // Reset vm execution time
                lastExecutionByVm.set(vmToActivate.getId(), 0.0);
                // Add vm to the VM that actually have to be scheduled
                TrueVm.add(vmToActivate);
            } else {
                Log.printLine(getName() + ".activateVm Tried to activate VM that is already activated: " + vmToActivate.getId());
            }
        }
        // Notify brokers now and once the vms have woken up
        if (TrueVm.size()>0) for (int idBroker:brokerIdList){
            schedule(idBroker,0,303,TrueVm);
            schedule(idBroker,sleepWakeTime,303,TrueVm);
        }
        TrueVm=new ArrayList<>();
    }
    
    /**
     * Method that manages the energy consumed while the VM was being activated
     * @param vmToActivate VM that is been wakened up
     * @return Energy consumed by the activation (0 if the vm was already active)
     */
    protected double activationEnergyConsumed (Vm vmToActivate){
        // Energy variables
        double ramActivation = 0.0;
        double nicActivation = 0.0;
        double cpuActivation = 0.0;
        double hddActivation = 0.0;
        
        // Callers test the same condition first, so this runs before the VM is added to
        // activeVmList; called after the add, it would return 0.
        if (!activeVmList.contains(vmToActivate)){
            // Set vm id (in a linear order on the datacentre)
            int profileId = vmToActivate.getId();
            // Determine energy of the operation
            ramActivation = energyChar.getRamReadVm(profileId)*sleepWakeTime;
            nicActivation = energyChar.getNicActVm(profileId)*sleepWakeTime;
            cpuActivation = energyChar.getCpuActiveVm(profileId)*sleepWakeTime;
            hddActivation = energyChar.getHddReadVm(profileId)*sleepWakeTime;
            // Store energy consumed by a VM
            energyChar.updateTotalRamEnergy(ramActivation,profileId);
            energyChar.updateTotalNicEnergy(nicActivation,profileId);
            energyChar.updateTotalCpuEnergy(cpuActivation,profileId);
            energyChar.updateTotalHddEnergy(hddActivation,profileId);
        }
        // Global totals are always updated; for an already active VM each term is 0, so nothing
        // changes.
        setTotalRamEnergy(getTotalRamEnergy()+ramActivation);
        setTotalNicEnergy(getTotalNicEnergy()+nicActivation);
        setTotalCpuEnergy(getTotalCpuEnergy()+cpuActivation);
        setTotalHddEnergy(getTotalHddEnergy()+hddActivation);
        incrementEnergyConsum(ramActivation+nicActivation+cpuActivation+hddActivation);
        return ramActivation+nicActivation+cpuActivation+hddActivation;
    }
    
    /**
     * Method that decides what Vm can be deactivated (idle vm)
     */
    protected void deactivateVm (){
        
        // A VM qualifies when its time since activation is past timeUntilDeactivation, its storage
        // is fully free, and it is not already being deactivated.
        List<Vm> vmToDeactivateList = new ArrayList<>();
        // Loop into active Vm's
        for (Vm vmToDeactivate:activeVmList){
            // If vm has run long enough, its storage is empty and it is not already being deactivated
            if ((lastExecutionByVm.get(vmToDeactivate.getId()) > timeUntilDeactivation) && (vmToDeactivate.getStorage().getAvailableSpace()==vmToDeactivate.getStorage().getCapacity())&& !deactivationVmList.contains(vmToDeactivate)){
                // Add vm to deactivation process and list of vm to be deactivated
                deactivationVmList.add(vmToDeactivate);
                vmToDeactivateList.add(vmToDeactivate);
            }
        }
        // Marking the VM in deactivationVmList at once stops a later update from selecting it
        // again before the 302 event has removed it.
        if (vmToDeactivateList.size()>0){
            // Signal the brokers so they stop sending new cloudlets
                for (int brokerId:brokerIdList)send(brokerId, 0, 304,vmToDeactivateList);
                // Send event to change activeVmList and deactivationVmList
                send(getId(),0,302,vmToDeactivateList);
        }
    }
    
    /**
     * Method that adds the idle energy consumed by every VM since the last update
     */
    @Override
    protected double updateIdleEnergyConsumed() {
        double nowTime = CloudSim.clock();
        // Check if we need to add it
        if(nowTime-lastUpdateEnergy > updateFrequency ){
                // Variables for energy consumption (depending on the type)
                double ramIdle = 0.0;
                double nicIdle = 0.0;
                double hddIdle = 0.0;
                double cpuIdle = 0.0;
                double networkIdle = 0.0;
                // Each Vm on a datacenter
                for (Vm chosenVm : getVmList()) {
                    // Proportion of the idle energy cost (lower if the vm is asleep)
                    double valueProp;
                    // Check if Vm still active
                    if (activeVmList.contains(chosenVm)) {
                        valueProp = 1;
                        // Add elapsed time to the execution time of the vm
                        if (!(chosenVm.getCurrentRequestedRam()<=0))lastExecutionByVm.set(chosenVm.getId(),lastExecutionByVm.get(chosenVm.getId())+(CloudSim.clock()-lastClockValue));
                    } else {
                        // A sleeping VM is charged sleepEnergyProp of its idle rates, e.g. 0.1
                        // times the full rate.
                        valueProp = sleepEnergyProp;
                    }
                    // Get id
                    int nodeId = chosenVm.getId();
                    // Obtain ram, nic, hdd and cpu used energy by the Vm
                    double tempRamIdle = energyChar.getRamIdleVm(nodeId)*(CloudSim.clock()-lastClockValue)*valueProp;
                    double tempNicIdle = energyChar.getNicIdleVm(nodeId)*(CloudSim.clock()-lastClockValue)*valueProp;
                    double tempCpuIdle = energyChar.getCpuIdleVm(nodeId)*(CloudSim.clock()-lastClockValue)*valueProp;
                    double tempHddIdle = energyChar.getHddIdleVm(nodeId)*(CloudSim.clock()-lastClockValue)*valueProp;

                    // Switch energy is not scaled by valueProp, so sleeping VMs pay the full
                    // network idle share.
                    double tempNetworkIdle = energyChar.getSwitchDcIdleVm(nodeId)*(CloudSim.clock()-lastClockValue)
                            +energyChar.getSwitchRegIdleVm(nodeId)*(CloudSim.clock()-lastClockValue);
                    // Add results to corresponding variable
                    energyChar.updateTotalRamEnergy(tempRamIdle,nodeId);
                    energyChar.updateTotalNicEnergy(tempNicIdle,nodeId);
                    energyChar.updateTotalCpuEnergy(tempCpuIdle,nodeId);
                    energyChar.updateTotalHddEnergy(tempHddIdle,nodeId);
                    energyChar.updateTotalNetworkEnergy(tempNetworkIdle,nodeId);
                    // Sum the vm consumption to the global consumption value
                    ramIdle += tempRamIdle;
                    nicIdle += tempNicIdle;
                    cpuIdle += tempCpuIdle;
                    hddIdle += tempHddIdle;
                    networkIdle += tempNetworkIdle;
                }
                // Sum the vms consumption to the global consumption value
                setTotalRamEnergy(getTotalRamEnergy()+ramIdle);
                setTotalHddEnergy(getTotalHddEnergy()+hddIdle);
                setTotalNicEnergy(getTotalNicEnergy()+nicIdle);
                setTotalCpuEnergy(getTotalCpuEnergy()+cpuIdle);      
                setTotalNetworkEnergy(getTotalNetworkEnergy()+networkIdle);
                
                // Update the lastUpdated time
                lastClockValue = CloudSim.clock();
                
                // Deactivate the vms that can be deactivated
                deactivateVm();
                // Result
                incrementEnergyConsum(ramIdle+nicIdle+hddIdle+cpuIdle+networkIdle);
                // Print vm update file
                energyChar.printEnergyVmfile(lastClockValue);

                // Store the time of this update
                lastUpdateEnergy = CloudSim.clock();

                // The returned sum includes network energy, as networkIdle is added to the
                // global energy count.
                return ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle;  
            }
            return 0;
    }
    /**
     * Predicts the total time to access the required files from their closest copies
     * @param requestor VM that requests the files
     * @param requiredFiles names of the required files
     */
    public double predictFileTransferTimeAccess(Vm requestor, List<String> requiredFiles){
        double time = 0;
        if(!requiredFiles.isEmpty()){
            Iterator<String> iter= requiredFiles.iterator();
            while (iter.hasNext()) {
                String fileName = iter.next();
                Map<Integer, Double> timeVmFile = new HashMap<>();
                for(int i=0;i<getVmList().size(); i++){
                    double tempTime = 0;
                    Vm tempVm= getVmList().get(i);
                    HarddriveStorageNew tempStorage = (HarddriveStorageNew)tempVm.getStorage();
                    if (tempStorage.contains(fileName)){
                        if(requestor.getId() != tempVm.getId()){
                            File tempFile = tempStorage.getFile(fileName, false);
                            tempTime += estimateFileTransfer(tempVm, requestor, tempFile);
                        }
                        timeVmFile.put(tempVm.getId(), tempTime);
                    }
                }
                // Keep the fastest copy of the file
                Collection<Double> values = timeVmFile.values();
                // If no VM holds a required file the map is empty and Collections.min throws
                // NoSuchElementException.
                double minTimeOneFile = Collections.min(values);
                time += minTimeOneFile;
            }
            return time;
        }    
        return time;
    }
    
    @Override
    protected void processCloudletSubmit(SimEvent ev, boolean ack) {
        double time = CloudSim.clock();
        // Update cloudlet processing at most every 10 seconds
        if (time - lastUpdate >10){
            updateCloudletProcessing();
            lastUpdate = time;
        }
        try {
            // gets the Cloudlet object
            Cloudlet cl = (Cloudlet) ev.getData();

            // Checks whether this Cloudlet has finished or not
            if (cl.isFinished()) {
                String name = CloudSim.getEntityName(cl.getUserId());
                Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() + " owned by " + name
                        + " is already completed/finished.");
                Log.printLine("Therefore, it is not being executed again");
                Log.printLine();

                // NOTE: If a Cloudlet has finished, then it won't be processes.
                //       So, returning to the holding storage list, or anywhere
                //       else will cause an infinite loop or never ending one.

                // report completion status
                if (ack) {
                    // Reply is {datacenter id, cloudlet id, 0}, where 0 marks that the cloudlet
                    // was not accepted because it was already finished.
                    int[] data = new int[3];
                    data[0] = getId();
                    data[1] = cl.getCloudletId();
                    data[2] = CloudSimTags.FALSE;

                    int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
                    sendNow(cl.getUserId(), tag, data);
                }

                // The finished cloudlet goes straight back to its owner with tag 20 and is never
                // queued, which would loop.
                sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

                return;
            }

            // process this Cloudlet to this Datacenter
            cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
                    getCharacteristics().getCostPerBw());

            int userId = cl.getUserId();
            int vmId = cl.getVmId();
             
            Host host = getVmAllocationPolicy().getHost(vmId, userId);
            // The VM must be placed on this datacenter; a null host here throws and ends up in the
            // Exception catch.
            Vm vm = host.getVm(vmId, userId);
                    
            // Checks the type of scheduler
            if (vm.getCloudletScheduler()instanceof CloudletSchedulerTimeSharedNewEst)
                processingWithEstimationTime(cl, vm); // For the estimation
            else if (vm.getCloudletScheduler()instanceof CloudletSchedulerSpaceSharedNewEst)
                processingWithEstimationSpace(cl, vm); // For the estimation
            else
                processingWithoutEstimation(cl, vm); // For the default scheduling
        
            if (ack) {
                int[] data = new int[3];
                data[0] = getId();
                data[1] = cl.getCloudletId();
                data[2] = CloudSimTags.TRUE;

                int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
                sendNow(cl.getUserId(), tag, data);
            }
                        
        } catch (ClassCastException c) {
            Log.printLine(getName() + ".processCloudletSubmit(): " + "ClassCastException error.");
            c.printStackTrace();
        } catch (Exception e) {
            Log.printLine(getName() + ".processCloudletSubmit(): " + "Exception error.");
            e.printStackTrace();
        }

        // Runs even when the submit failed with an exception.
        checkCloudletCompletion();
    }

    protected void processingWithEstimationTime(Cloudlet cl, Vm vm){
        // Get scheduler
        CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst)vm.getCloudletScheduler();

        // obtain estimated file transfer time
        List<double []> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(), true);
        double allTransferTime = this.getTotalTransferTime(fileTransferTime);

        double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl,allTransferTime);

        // The cast assumes every cloudlet sent here is a CloudletForFile; any other type throws
        // ClassCastException, which the caller catches.
        CloudletForFile tmpCl = (CloudletForFile)cl;
        if(tmpCl.isWaitingToWake()){
                // Add the time the cloudlet has been waiting for the vm to wake up
                estimatedFinishTime += CloudSim.clock()-tmpCl.getWaitingToWakeTime();
        }
        
        processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
      
    }
      
    protected void processingWithEstimationSpace(Cloudlet cl, Vm vm){
        // Get scheduler
        CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst)vm.getCloudletScheduler();

        // obtain estimated file transfer time
        List<double []> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(), true);
        double allTransferTime = this.getTotalTransferTime(fileTransferTime);

        double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl,allTransferTime);

        CloudletForFile tmpCl = (CloudletForFile)cl;
        if(tmpCl.isWaitingToWake()){
                // Add the time the cloudlet has been waiting for the vm to wake up
                estimatedFinishTime += CloudSim.clock()-tmpCl.getWaitingToWakeTime();
        }
        
        processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
      
    }
      
    protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double []> fileTransferTime, double estimatedFinishTime){
        // Get scheduler
        CloudletScheduler scheduler = vm.getCloudletScheduler();
        double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
        // The file transfer list is computed once and reused here, so the transfer is not
        // registered twice.
        this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

        // if this cloudlet is in the exec queue
        if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)){
            if(estimatedFinishTime > getResponseTimeSLO())incrementNumberOfSLABreach();
            // Tag 41 is sent to this datacenter with the estimated time used as a delay.
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); // schedule an event to be processed at a time equal to the estimated finish
        }

        this.getCloudletExecutionCost(cl.getCloudletLength());
        // The returned finish time replaces the estimate, and later printing and scheduling use
        // that value.
        estimatedFinishTime = scheduler.cloudletSubmit(cl,newFileTransferTime);

        printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime); 

        updateScheduling(estimatedFinishTime);
      
    }
      
    protected void processingWithoutEstimation(Cloudlet cl, Vm vm){
        // Get scheduler
        CloudletScheduler scheduler = vm.getCloudletScheduler();

        // predict file transfer time
        List<double []> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(), true);
        this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);


        // Execute the cloudlet        
        double estimatedFinishTime = scheduler.cloudletSubmit(cl,this.getTotalTransferTime(fileTransferTime));

        // if this cloudlet is in the exec queue
        if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)){
            if(estimatedFinishTime > getResponseTimeSLO())incrementNumberOfSLABreach();
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); // schedule an event to be processed at a time equal to the estimated finish
        }
        
        this.getCloudletExecutionCost(cl.getCloudletLength());
        
        printCloudletInfo(cl, estimatedFinishTime, this.getTotalTransferTime(fileTransferTime)); 
        updateScheduling(estimatedFinishTime);
        
    }
      
    protected void updateScheduling(double estimatedFinishTime){
        // Checkpoints are only planned when the new finish goes past the last planned time plus
        // updateFrequency.
        if (Math.ceil(CloudSim.clock() + estimatedFinishTime)>this.getLastPrintingClockValue()+updateFrequency){
            // Schedule energy checkpoints up to the estimated finish time
            for (double i = Math.max(0, this.getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i += updateFrequency)  
                schedule(this.getId(),i,300);

            // Records the rounded-up end time, e.g. clock 10.2 with finish 4.5 gives 15.
            setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));
        }  
    }
      
    @Override
    protected boolean printCloudletInfo(Cloudlet cl, double execTime, double fileTransferTime){
        CloudletForFile clF = (CloudletForFile)cl;
        // Send, execution and transfer times are stored on the cloudlet before the parent prints
        // its info.
        clF.setSendTime(CloudSim.clock());
        clF.setExecutionTime(execTime);
        clF.setTransferTime(fileTransferTime);
        return super.printCloudletInfo(cl, execTime, fileTransferTime);
    }

    /**
     * predict file transfer time to every VM and to the datacenter itself
     * @param update if update is "true", the transfers are registered and files
     * are considered as accessed
     */
    @Override
    protected List<double []> predictFileTransferTime (Vm requestor, List<String> requiredFiles, boolean update){
        List<double []> result = new ArrayList<>();
        if(!requiredFiles.isEmpty()){
            Iterator<String> iter= requiredFiles.iterator();
            while (iter.hasNext()) {
                String fileName = iter.next();
                Map<Integer, Double> timeVmFile = new HashMap<>();
                for(int i=0;i<getVmList().size(); i++){
                    double tempTime = 0;
                    Vm tempVm= getVmList().get(i);
                    HarddriveStorageNew tempStorage = (HarddriveStorageNew)tempVm.getStorage();
                    if (tempStorage.contains(fileName)){
                        if(requestor.getId() != tempVm.getId()){
                            File tempFile = tempStorage.getFile(fileName, false);
                            tempTime += estimateFileTransfer(tempVm, requestor, tempFile);
                        }
                        timeVmFile.put(tempVm.getId(), tempTime);
                    }
                }
                // Keep the fastest copy of the file
                Collection<Double> values = timeVmFile.values();
                // Throws NoSuchElementException when no VM holds the file.
                double minTimeOneFile = Collections.min(values);
                
                
                // Each result entry is {vmId, time} for the first VM in map order whose time
                // equals the minimum; exact double equality works because the value came from this
                // same map.
                for(int vmId: timeVmFile.keySet()){
                    if (timeVmFile.get(vmId)== minTimeOneFile){
                        double[] tmpResult = new double[2];
                        tmpResult[0] = vmId;
                        tmpResult[1] = minTimeOneFile;
                        result.add(tmpResult);
                        break;
                    }
                }
                
                if (update){
                    for (int vmId: timeVmFile.keySet()){
                        if(timeVmFile.get(vmId)==minTimeOneFile){
                            for(Vm tempVm:getVmList()){
                                if (tempVm.getId() == vmId){
                                    // increment access counter (stored in the checksum)
                                    HarddriveStorageNew stor = (HarddriveStorageNew)tempVm.getStorage();
                                    File currentFile = stor.getFile(fileName);
                                    // The file checksum is used as an access counter.
                                    int accCount = currentFile.getChecksum();
                                    currentFile.setChecksum(accCount+1);
                                    // Register transfer type
                                    if(tempVm.getRegion() != requestor.getRegion()){
                                        this.incrementInterRegionTransfer(currentFile.getSize());
                                        this.updateInterRegionDataTransfer(tempVm, requestor, currentFile.getSize());
                                    } else if(tempVm.getRegion() == requestor.getRegion() && !(tempVm.getSubRegion() == requestor.getSubRegion())){
                                        this.incrementIntraRegionTransfer(currentFile.getSize());
                                        this.updateIntraRegionDataTransfer(tempVm, requestor, currentFile.getSize());
                                    } else if(tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() == requestor.getSubRegion()){
                                        this.incrementIntraDatacenterTransfer(currentFile.getSize());
                                        this.updateIntraDCDataTransfer(tempVm, requestor, currentFile.getSize());
                                    }
                                    break;
                                }
                            }
                            // Only the first copy with the minimum time is registered
                            break;
                        }
                    }
                }
            }
            return result;
        }
        return result;
    }
    

    public double getSleepEnergyProp() { return sleepEnergyProp; }
    public void setSleepEnergyProp(double sleepEnergyProp) { this.sleepEnergyProp = sleepEnergyProp; }
    public double getSleepWakeTime() { return sleepWakeTime; }
    public void setSleepWakeTime(double sleepWakeTime) { this.sleepWakeTime = sleepWakeTime; }
    public double getUpdateFrequency() { return updateFrequency; }
    public void setUpdateFrequency(double updateFrequency) { this.updateFrequency = updateFrequency; }
    public double getTimeUntilDeactivation() { return timeUntilDeactivation; }
    public void setTimeUntilDeactivation(double timeUntilDeactivation) { this.timeUntilDeactivation = timeUntilDeactivation; }
    public List<Vm> getActiveVmList() { return activeVmList; }
    public void setActiveVmList(List<Vm> activeVmList) { this.activeVmList = activeVmList; }
    
    
    
    
    @Override
    protected boolean printCloudletResults (){
        // Vectors for datacenter results
        timeResultList.add(CloudSim.clock());
        energyConsList.add(this.getEnergyConsum());
        revenueList.add(this.getRevenue());
        totalCostList.add(this.getCostTotal());
        executionCostList.add(this.getExecutionCostTotal());
        BwCostList.add(this.getBwCostTotal());
        storageCostList.add(this.getStorageCostTotal());
        penaltyCostList.add(this.getPenaltyCostTotal());
        SLABreachList.add(this.getNumberOfSLABreach());
        replicationList.add(this.getReplicationEventCounter());
        
        return true;
    }

    /**
     * When end is true the result lists are emptied after writing, so a second call does not write
     * the rows again.
     */
    protected boolean finalPrintResult(boolean end){
        if (this.isPrint()){
            double time = System.currentTimeMillis();
            DecimalFormatSymbols ds = new DecimalFormatSymbols();
            ds.setDecimalSeparator('.');
            DecimalFormat dft = new DecimalFormat("####.####", ds);
            String finalResult = "";
            int idTime = 0;
            for (int i=0;i<timeResultList.size();i++){
                // Revenue shows up in both the third and the ninth column of each row.
                finalResult += dft.format(timeResultList.get(i))+ ","+dft.format(energyConsList.get(i))
                        +","+dft.format(revenueList.get(i))
                        +","+dft.format(totalCostList.get(i))
                        +","+dft.format(executionCostList.get(i))
                        +","+dft.format(BwCostList.get(i))
                        +","+dft.format(storageCostList.get(i))
                        +","+dft.format(penaltyCostList.get(i))
                        +","+dft.format(revenueList.get(i))+","+SLABreachList.get(i)+","+replicationList.get(i)+"\n";
                idTime++;
                // Write the results in blocks of 5000 lines
                if(idTime>=5000){
                    try {
                        FileWriter ECfile = new FileWriter(this.getResultPath(),true);
                        ECfile.append(finalResult);
                        // Close all systems
                        ECfile.close();
                        finalResult = "";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    idTime =0;
                    Runtime.getRuntime().gc();
                    System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024/1024+"\t Total :"+Runtime.getRuntime().totalMemory()/1024/1024);
                }   
            }
           
            try {
                // The file is opened in append mode, so rows from earlier runs stay in place.
                FileWriter ECfile = new FileWriter(this.getResultPath(),true);
                ECfile.append(finalResult);
                // Close all systems
                ECfile.close();
                System.out.println("final print time DC : "+(System.currentTimeMillis()-time)+"ms");
                if(end){
                    timeResultList = new ArrayList<>();
                    energyConsList= new ArrayList<>();
                    revenueList= new ArrayList<>();
                    totalCostList= new ArrayList<>();
                    executionCostList= new ArrayList<>();
                    BwCostList= new ArrayList<>();
                    storageCostList= new ArrayList<>();
                    penaltyCostList= new ArrayList<>();
                    SLABreachList= new ArrayList<>();
                    replicationList= new ArrayList<>();
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }  
        
            // When the last write fails the lists are not emptied, even if end is true.
            return false;
        } else{
            if(end){
                timeResultList = new ArrayList<>();
                energyConsList= new ArrayList<>();
                revenueList= new ArrayList<>();
                totalCostList= new ArrayList<>();
                executionCostList= new ArrayList<>();
                BwCostList= new ArrayList<>();
                storageCostList= new ArrayList<>();
                penaltyCostList= new ArrayList<>();
                SLABreachList= new ArrayList<>();
                replicationList= new ArrayList<>();
            }
            return false;
        }
    }

    protected boolean finalPrintResult(){
        return finalPrintResult(true);
    }
}
