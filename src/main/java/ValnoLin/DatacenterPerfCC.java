package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FF;

import bribeDor.UChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/**
 * Datacenter that feeds each cloudlet's SLO outcome (1 if its estimated finish time exceeds the
 * response-time SLO, else 0) into a U control chart and replicates missing input files only when
 * the chart returns a positive value.
 */
public class DatacenterPerfCC extends DatacenterSLOSpea2FF{
	
	private int[] activatedRule = {1,2,4,5};
        /**
         * Chart built from the rule set in activatedRule; the chart's own code decides what the
         * numeric arguments mean.
         */
        UChart SloCC = new UChart(20,activatedRule,0.05,20);
	protected int controlValueSlo;
	private String pathFileCC = "/home/user/SVN/CloudSim_Extend/experience/output/PerfCC/";
    	private FileWriter fileCC;

	/**
	 * Allocates a new DatacenterPerfCC object.
	 * 
	 * @param name the name to be associated with this entity
	 * @param characteristics an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the vmAllocationPolicy
	 * @param schedulingInterval the scheduling interval to be used by this Datacenter
	 * @throws Exception
	 */
	public DatacenterPerfCC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils,
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile,
			boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,  nbVmPerDc,  nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = this.getName();
		// Drops the last three characters of the entity name, so a name of length 7 keeps its
		// first 4; a name shorter than three characters throws here.
		dcName = dcName.substring(0,dcName.length()-3);
		// Rewrites the result path so the folder matched after the datacenter name ends in "CC/"
		// in place of the trailing csv file; if the pattern does not match, the path is left
		// unchanged and the log goes next to the results.
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		// Turns off the parent's optimisation printing before the log file is created.
		super.setPrintOpti(false);
		// Runs after pathFileCC is rewritten, so the header goes to the derived folder and not to
		// the field's initial value.
		initFile();
	}	
	

	/**
	 * Allocates a new DatacenterPerfCC object.
	 * 
	 * @param name the name to be associated with this entity
	 * @param characteristics an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the vmAllocationPolicy
	 * @param schedulingInterval the scheduling interval to be used by this Datacenter
	 * @throws Exception
	 */
	public DatacenterPerfCC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost,
			boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0,dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}
	
	/**
	 * Utilities to process cloudlet with estimated file transfer time
	 * @param cl The cloudlet
	 * @param vm The vm Selected Cloudlet 
	 * @param fileTransferTime The file transfer time
	 * @param estimatedFinishTime The estimated Finish time
	 */
	protected void processingWithEstimation(CloudletForFile cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime)
	{
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Summed transfer time is passed to the scheduler as the delay before the cloudlet can
		// start.
		double transferTime = getTotalTransferTime(fileTransferTime);

		// Reset so a log row never carries the previous cloudlet's chart value if
		// processingStrategy throws.
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl,transferTime);
		// Zero, negative or infinite finish times schedule no wake-up event and count no SLA
		// breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime>this.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}			
		// Return value is not used here.
		this.getCloudletExecutionCost(cl.getCloudletLength());

		//file replica processing
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		printCloudletInfo(cl,estimatedFinishTime,transferTime);
		updateScheduling(estimatedFinishTime);
		
		// Logs controlValueSlo as set by processingStrategy for this cloudlet.
		fillFile(cl);
	}
	
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime>this.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		//file replica processing
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		this.getCloudletExecutionCost(cl.getCloudletLength());		
		
		printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);
		updateScheduling(estimatedFinishTime);
		
		fillFile(cl);
	}
	
	/**
	 * Returns the time needed to copy missing files to a VM, or 0 when the chart gives no signal
	 * or nothing is placed. Tries the requesting VM first, then another VM in the same subregion,
	 * then a VM in a different subregion of the same region.
	 */
	private double processingStrategy(CloudletForFile cl, Vm vm, double estimatedFinishTime){
		double result = 0.0;
		Vm vmSrc;
		Vm vmCandidate;
		File tempReplica;
		HarddriveStorageNew stor;
		ArrayList<File> replicas = new ArrayList<File>(); //replicas to be added to the vm
		ArrayList<String> replicasFn = new ArrayList<String>(); //file name of replicas to be added to the vm
		int totReplicasSize = 0;
		boolean placed;
		double replicaTransferTime;// time to replicate all files into suitable vms
		replicaTransferTime = 0.0;
		
		controlValueSlo = 0;
		// Exactly one sample is added to the chart per call, so the chart sees every submitted
		// cloudlet, not only late ones.
		if (estimatedFinishTime > this.getResponseTimeSLO()){controlValueSlo += SloCC.addSample(1);}
    		else {controlValueSlo += SloCC.addSample(0);}
		
		if(controlValueSlo>0){
			// First checks the input file of cloudlet
			for(String fileName:cl.getRequiredFiles()){
				if(!vm.contains(fileName)){
					// If there is no required file in the vm, add it to the list
					replicasFn.add(fileName);
				}
			}	
			// Makes a replica of each missing file
			// from the first vm holding it
			if (replicasFn.size()>0){
				for(String fileName:replicasFn){
					// Search for vm source to replicate files
					for(Vm i:this.getVmList()){
						if(i.contains(fileName)){
							vmSrc=i;
							stor = ((HarddriveStorageNew)vmSrc.getStorage());
							tempReplica = stor.getFile(fileName).makeReplica();
							replicas.add(tempReplica);
							totReplicasSize += tempReplica.getSize();
							break;
						}
					}
				}
			}
						
			//Checks if there is vm that can store all files 
			//in the same DC
			placed = false;
			// If vm requester is suitable
			if (vm.getStorage().getAvailableSpace()>=totReplicasSize){
				stor = (HarddriveStorageNew)vm.getStorage();
				stor.addFile(replicas);
				// Update VM Storing the file
				for(File replica : replicas){
					// Assumes vmStoringFile already has an entry for every replicated file name; a
					// missing entry throws NullPointerException.
					vmStoringFile.get(replica.getName()).add(vm);
				}
				this.incrementReplicationEventCounter(replicas.size());
				placed = true;
				estimateECPlacementOnRequestor(replicas);
			}
			// Searching for other VM
			if (!placed){
				for(Iterator<Vm> iterator = getVmList().iterator(); iterator.hasNext();){
					vmCandidate = iterator.next();
					if (vm.getSubRegion()==vmCandidate.getSubRegion()){
						if (vmCandidate.getStorage().getAvailableSpace()>=totReplicasSize && vm.getId() != vmCandidate.getId()){
							stor = (HarddriveStorageNew)vmCandidate.getStorage();
							stor.addFile(replicas);
							// Update VM Storing the file
							for(File replica : replicas){
								vmStoringFile.get(replica.getName()).add(vmCandidate);
							}
							this.incrementReplicationEventCounter(replicas.size());
							this.incrementIntraDatacenterTransfer(totReplicasSize);
							placed = true;
							// Delay plus size divided by bandwidth, e.g. delay 0.5 with 100 size
							// units over bandwidth 50 gives 2.5.
							replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId()) 
							+ totReplicasSize / NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
							estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
							break;
						}
					}
				}
			}
			//Searching for all other DC in the same region
			if (!placed){
				for(Iterator<Vm> iterator = getVmList().iterator(); iterator.hasNext();){
					vmCandidate = iterator.next();
					if (vm.getRegion()==vmCandidate.getRegion()){
						if (vm.getSubRegion()!=vmCandidate.getSubRegion() && vmCandidate.getStorage().getAvailableSpace()>=totReplicasSize && vm.getId() != vmCandidate.getId()){
							stor = (HarddriveStorageNew)vmCandidate.getStorage();
							stor.addFile(replicas);
							// Update VM Storing the file
							for(File replica : replicas){
								vmStoringFile.get(replica.getName()).add(vmCandidate);
							}
							this.incrementReplicationEventCounter(replicas.size());
							this.incrementIntraRegionTransfer(totReplicasSize);
							placed = true;
							replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId()) 
							+ totReplicasSize / NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
							estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
							break;
						}
					}
				}
			}
			result += replicaTransferTime;
		}
		return result;
	}
	

	
	
    	/**
    	 * Writes the CSV header, replacing any earlier file of the same name; mkdir creates only
    	 * the last folder, so a missing parent leaves the directory uncreated and the FileWriter
    	 * fails, which is only printed.
    	 */
    	private void initFile(){
		try{
			java.io.File pathFileUpon = new java.io.File (pathFileCC);
		 	if (!(pathFileUpon.exists())){ pathFileUpon.mkdir(); }
		 	pathFileUpon = new java.io.File (pathFileCC);
		 	if (!(pathFileUpon.exists())){ pathFileUpon.mkdir(); }
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv");
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		//Catch exception if any
		} catch (IOException e) {
		 	e.printStackTrace();
   		}
   	}
	
	private void fillFile(CloudletForFile c){
		try{
			// Opened in append mode and closed on each row, so rows survive a crash at the cost of
			// reopening the file per cloudlet.
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv",true);
			fileCC.append(CloudSim.clock() + "," + c.getCloudletId() + "," + c.getRequiredFiles() + "," + controlValueSlo + "\n");
			fileCC.close();
		//Catch exception if any
		} catch (IOException e) {
		 	e.printStackTrace();
   		}
	}
	
    
}
