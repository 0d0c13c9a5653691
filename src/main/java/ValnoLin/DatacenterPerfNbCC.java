/*
 * Extends the parent datacenter so that a cloudlet's missing input files are replicated when a
 * control chart fed with SLO outcomes returns a positive value. Both submission paths submit the
 * cloudlet, count an SLO breach and schedule a datacenter event, then call processingStrategy. The
 * replica transfer time it returns is added to the finish time that is printed and scheduled.
 * controlValueSlo is shared state: processingStrategy writes it and fillFile reads it into one CSV
 * row per cloudlet, in a file that initFile creates during construction.
 */
package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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

public class DatacenterPerfNbCC extends DatacenterSLOSpea2FFNoBN{

	private int[] activatedRule = {1,2,4,5};
        /**
         * One chart per datacenter instance, so samples from every submitted cloudlet accumulate
         * in submission order.
         */
        UChart SloCC = new UChart(100,activatedRule,0.04,100);
	/**
	 * Reset at the start of each submission and set by processingStrategy before fillFile writes
	 * it.
	 */
	protected int controlValueSlo;
	/**
	 * Default only; both constructors overwrite it from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "/experience/output/PerfNbCC/";  
    	private FileWriter fileCC;

	public DatacenterPerfNbCC(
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
		// Drops the last three characters of the name; a name shorter than three characters throws
		// StringIndexOutOfBoundsException.
		dcName = dcName.substring(0,dcName.length()-3);
		// Example: name "Paris_01" gives "Paris", and "res/Paris_01/exp/a.csv" becomes
		// "res/Paris_01/exp/CC/"; if the pattern does not match, the path is left as wayToResult.
		pathFileCC = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		// Must run after pathFileCC is rewritten, since the CSV file is created under that path.
		initFile();
	}	
	
	public DatacenterPerfNbCC(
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
		// Collapses the per-file estimates into one delay that the scheduler adds before
		// execution.
		double transferTime = getTotalTransferTime(fileTransferTime);

		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		// The incoming estimatedFinishTime argument is discarded and replaced by the scheduler's
		// estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl,transferTime);
		// A zero, negative or infinite estimate neither counts a breach nor schedules an event,
		// but it is still passed on to processingStrategy.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime>this.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}			
		this.getCloudletExecutionCost(cl.getCloudletLength());

		//file replica processing
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);

		// The printed and scheduled finish time includes replica transfer time, while the event
		// sent above uses the time before replication.
		printCloudletInfo(cl,estimatedFinishTime,transferTime);
		updateScheduling(estimatedFinishTime);
		
		fillFile(cl);
	}
	
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Here a single predicted transfer time is used for all required files.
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

		//files replica processing
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		this.getCloudletExecutionCost(cl.getCloudletLength());		
		
		printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);
		updateScheduling(estimatedFinishTime);
		
		fillFile(cl);
	}
	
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
		// Feeds 1 for a predicted SLO breach and 0 otherwise, so the chart sees the sequence of
		// breach outcomes.
		if (estimatedFinishTime > this.getResponseTimeSLO()){controlValueSlo += SloCC.addSample(1);}
    		else {controlValueSlo += SloCC.addSample(0);}
		
		// When the chart value is not positive, no storage changes and 0 is returned.
		if(controlValueSlo>0){
			// First checks the input file of cloudlet
			for(String fileName:cl.getRequiredFiles()){
				// Example: required files [a, b, c] with only b on the vm give replicasFn [a, c].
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
						// The first VM in list order holding the file is the source; a file held
						// by no VM is skipped, so replicas can be shorter than replicasFn.
						if(i.contains(fileName)){
							vmSrc=i;
							HarddriveStorageNew storS = (HarddriveStorageNew)vmSrc.getStorage();
							tempReplica = storS.getFile(fileName).makeReplica();
							// Stamps each replica with the current simulation clock.
							tempReplica.setTransactionTime(CloudSim.clock());
							replicas.add(tempReplica);
							// Sizes are summed so that all replicas must fit together on a single
							// target VM.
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
					// Assumes vmStoringFile already has an entry for every replicated file name.
					vmStoringFile.get(replica.getName()).add(vm);
				}
				this.incrementReplicationEventCounter(replicas.size());
				placed = true;
				// Placement on the requester adds no transfer time, so result stays 0.
				estimateECPlacementOnRequestor(replicas);
			}
			// Searching for other VM
			if (!placed){
				for(Iterator<Vm> iterator = getVmList().iterator(); iterator.hasNext();){
					vmCandidate = iterator.next();
					// First tier: another VM in the same subregion, the requester excluded by id.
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
							// Example: delay 0.1 and 500 size units at bandwidth 100 give 0.1 + 5
							// = 5.1.
							replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId()) 
							+ totReplicasSize / NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
							estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
							// The first candidate with enough space wins; later VMs are not
							// considered.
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
						// Second tier: same region but a different subregion, counted as an
						// intra-region transfer.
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
			// Stays 0 if no VM could hold the replicas; the files are then not stored anywhere.
			result += replicaTransferTime;
		}
		return result;
	}
	
    	/**
    	 * mkdir creates only the last directory level, and the FileWriter truncates any existing
    	 * file before writing the header.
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
		 	// Failures are only printed; construction continues and later appends may also fail.
		 	e.printStackTrace();
   		}
   	}
	
	private void fillFile(CloudletForFile c){
		try{
			fileCC = new FileWriter(pathFileCC + this.getName() + ".csv",true);
			// Row holds simulation time, cloudlet id, the required file list's string form and the
			// control value.
			fileCC.append(CloudSim.clock() + "," + c.getCloudletId() + "," + c.getRequiredFiles() + "," + controlValueSlo + "\n");
			fileCC.close();
		//Catch exception if any
		} catch (IOException e) {
		 	e.printStackTrace();
   		}
	}
}
