package FenleDor;

import SelriNor.DatacenterEOSpea2FF;

import bribeDor.UChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.HarddriveStorageNew;

/**
 * 
 * The Step 2 of the EOstrategy:
 * (Dynamic Replica Placement based on the strategy).
 *
 */
public class DatacenterPerfCC extends DatacenterEOSpea2FF {

	//
	//Variables
	//
	
	/** The activated rules. */
	private int[] activatedRule = {1, 2, 4, 5};
	
	/** SLO Control Chart. */
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20);
	
	/** The control value SLO. */
	protected int controlValueSlo;
	
	/** The path to the CC file. */
	private String pathFileCC = "/home/jdoe/SVN/CloudSim_Extend/experience/output/PerfCC/";

	/** The file CC. */
	private FileWriter fileCC;
	
	
	
	
	//
	//Constructors
	//
	
	/**
	 * Instantiates a new datacenter with a specific allocation policy and a specific amount of VM per host.
	 * The datacenter can then create a full population of energy and cost profiles for each VM of each host.
	 * 
	 * @param name the datacenter name
	 * @param characteristics the datacenter characteristics
	 * @param vmAllocationPolicy the vm allocation policy
	 * @param schedulingInterval the scheduling interval
	 * @param nbVmPerHost the number VM per host
	 * @param nbVmPerDc the number VM per the datacenter
	 * @param nbVmPerReg the number VM per region
	 * @param energyProfils the energy profiles
	 * @param vmEnergyProfile the binding linking the VM with their energy profile
	 * @param costProfils the cost profils
	 * @param vmCostProfile the binding linking the VM with their cost profile
	 * @param print the print the datacenter operations, INFINITE the print frequency
	 * @param wayToResult the way to the output folder
	 * @throws Exception the exception
	 */
	public DatacenterPerfCC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
							double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils,
							HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils,
							HashMap<Integer, Integer> vmCostProfile, boolean print, String
							wayToResult) throws Exception {
		// The parent constructor must run first, since getName() and the VM list used below come
		// from it.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,
			  nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils,
			  vmCostProfile, print, wayToResult);
		
		//Setting the path to the CC file
		String dcName = this.getName();
		// The last three characters of the datacenter name are dropped, so the remaining prefix is
		// what the path pattern matches against; a name shorter than three characters makes
		// substring throw here.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Rewrites a result path of the form prefix+word/word/word.csv into prefix+word/word/CC/,
		// keeping the first two folders; if the pattern does not match, wayToResult is kept
		// unchanged and the CC file lands beside it.
		this.pathFileCC = wayToResult.replaceAll(
				"(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
	    // Turns off the parent's optimisation printing before the CC file is created.
	    super.setPrintOpti(false);
	    this.initFile();
	}

	
	/**
	 * Instantiates a new DC with a specific allocation policy and a specific amount of VM per host.
	 * The DC will then create an asymmetric population of profiles.
	 * 
	 * @param name the DC name
	 * @param characteristics the DC characteristics
	 * @param vmAllocationPolicy the vm allocation policy
	 * @param schedulingInterval the scheduling interval
	 * @param nbVmPerHost the number VM per host
	 * @param print the print the DC operations, INFINITE the print frequency
	 * @param wayToResult the way to the output folder
	 * @throws Exception the exception
	 */
	public DatacenterPerfCC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
							double schedulingInterval, int nbVmPerHost, boolean print, String
							wayToResult) throws Exception{
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		
		//Setting the path to the CC file
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll(
				"(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/CC/");
	    super.setPrintOpti(false);
	    this.initFile();
	}
	
	
	
	
	//
	//Cloudlet processing methods
	//
	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm,
			List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		//Getting the Cloudlet scheduler
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		//Getting the total cost and transfer time for input files 
		double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
		
		//Initialization of the control value
		this.controlValueSlo = 0;
		
		//Estimate the ecological cost of running the Cloudlet (the task)
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		//Submit to the cloudlet scheduler 
	    estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

	    // Send the internal event of the new finish time to save events and helps the simulation efficiency
	    if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
	    	// SLA managementt
	    	if (estimatedFinishTime > this.getResponseTimeSLO()) 
	    		this.incrementNumberOfSLABreach();
	    	
	        // Tag 41 is the internal event that wakes this datacenter at the estimated finish
	        // time; it is only sent for a finite, positive estimate.
	        send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
	    }
		
		
		//Economical cost count of running the cloudlet
	    this.getCloudletExecutionCost(cl.getCloudletLength());
		
		// Storage growing strategy following the performance and co-simulation
	    estimatedFinishTime += this.processingStrategy(cl, vm, estimatedFinishTime);
		
		//Print the cloudlet information in the output
		this.printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		
		//Print time CPU use
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {		
			// Starts from the gap between the last printed clock value and the current clock, so
			// CPU-use events already scheduled by earlier cloudlets are not scheduled again.
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); 
				i < Math.ceil(estimatedFinishTime); i++) {
				// Tag 300 is the CPU-use printing event, scheduled once per simulated second up to
				// the cloudlet's estimated finish.
				schedule(this.getId(), i, 300);	
			}
			// Records the furthest second already covered, so later cloudlets only add events
			// beyond it.
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
		
		//Fill in the CC file
		this.fillFile(cl);
	}

	/**
	 * Same flow as the estimated variant, but the transfer time is predicted here.
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		//Getting the Cloudlet scheduler
		CloudletScheduler scheduler = vm.getCloudletScheduler();
			
		//Getting the total cost and transfer time for input files 
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
			
		//Initialization of the control value
		this.controlValueSlo = 0;
			
		//Estimate the ecological cost of running the Cloudlet (the task)
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		
		//Submit to the cloudlet scheduler 
	    double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

	    // Send the internal event of the new finish time to save events and helps the simulation efficiency
	    if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
	    	// SLA management
	    	if (estimatedFinishTime > this.getResponseTimeSLO()) 
	    		this.incrementNumberOfSLABreach();
	    	
	        send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
	    }			
		
		// Storage growing strategy following the performance and co-simulation
		estimatedFinishTime += this.processingStrategy(cl, vm, estimatedFinishTime);

		//Economical cost count of running the cloudlet
	    this.getCloudletExecutionCost(cl.getCloudletLength());
		
		//Print the cloudlet information in the output
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		
		//Print time CPU use
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {		
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); 
				i < Math.ceil(estimatedFinishTime); i++) {
				schedule(this.getId(), i, 300);	
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
		
		//Fill in the CC file
		this.fillFile(cl);
	}
	
	/**
	 * The strategy data growing is the same as the non-disruptive solution EOStrategy:
	 * it is based on the Control Chart decision.
	 * 
	 * @param cl the cl
	 * @param vm the vm
	 * @param estimatedFinishTime the estimated finish time
	 * @return the co-simulation for the replicas transfer time, depends on the transfer time
	 * from storage to VM storage
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		// Stays 0 unless the control chart signals; it then holds the transfer time of replicas
		// placed on another VM, which is 0 for local placement.
		double result = 0;																			//to return
		ArrayList<File> replicas;																	//to eventually place 
		List<String> replicasFn;																	//files names to create replicas in cascading
		String fileName;																			//the name of the file to replicate
		int totReplicasSize;																		//total size of replicas to placed
		double replicaTransferTime;																	//the time to place the replicas in the storage
		HarddriveStorageNew stor, storS;															//storages to place replicas
		Vm vmSrc, vmCandidate;																		//vm where to take replicas
		File tempReplica;																			//control replica						
		boolean placed;																				//for cascading research
		
		//Local variable
		replicas = new ArrayList<File>();
		replicasFn = new ArrayList<String>();
		totReplicasSize = 0;
		// Reset again because this method is the one that sets the value written to the CC file.
		this.controlValueSlo=0;
		
		//Filling the SLO control chart
		if (estimatedFinishTime > this.getResponseTimeSLO())
			this.controlValueSlo += SloCC.addSample(1);
		else  this.controlValueSlo += SloCC.addSample(0);
		
		//If one control chart raise an exception
		if (this.controlValueSlo > 0) {
			//Checking the replicas present in the storage
			for (String nameFile : cl.getRequiredFiles()) {
				// Only files missing from the requesting VM are candidates for replication.
				if (!vm.contains(nameFile)) 
					replicasFn.add(nameFile);
			}
			
			//If there are missing replicas in the storage
			if (replicasFn.size() > 0) {
				//Take these replicas to place on the local storage, cascading place if not, alternate storage then if not exit
				for (Iterator<String> i = replicasFn.iterator(); i.hasNext();) {
					fileName = i.next();
					// The first VM in list order that holds the file is the source; files held by
					// no VM are skipped and add nothing to the total size.
					for (Iterator<Vm> it = this.getVmList().iterator(); it.hasNext();) {
						vmSrc = it.next();
						//Take the replica from another VM storage
						if (vmSrc.contains(fileName)) {
							//SrcVM storage
							storS = (HarddriveStorageNew) vmSrc.getStorage();
							// A copy is placed, so the source VM keeps its own file.
							tempReplica = storS.getFile(fileName).makeReplica();
							replicas.add(tempReplica);
							totReplicasSize += tempReplica.getSize();
							break;
						}
						
					}
				}
			}
			
			//Filling the VM storage
			placed = false;
			replicaTransferTime = 0;			
	    	//Local
			if (vm.getStorage().getAvailableSpace() >= totReplicasSize) {
				stor = (HarddriveStorageNew) vm.getStorage();
				stor.addFile(replicas);
				this.incrementReplicationEventCounter(replicas.size());
				placed = true;
				this.estimateECPlacementOnRequestor(replicas);
			}
			//Inside subregion
			if (!placed) {
				for (Iterator<Vm> it = this.getVmList().iterator(); it.hasNext();) {
					vmCandidate = it.next();
					// Second choice: the first other VM in the same subregion with enough space.
					if (vm.getSubRegion() == vmCandidate.getSubRegion() && 
							vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize) {
						// The requesting VM already failed the space check above, so it is skipped
						// here.
						if (vm.getId() == vmCandidate.getId()) continue;
						stor = (HarddriveStorageNew) vmCandidate.getStorage();
						stor.addFile(replicas);
						this.incrementReplicationEventCounter(replicas.size());
						this.incrementIntraDatacenterTransfer(totReplicasSize);
						placed = true;
						// Transfer time is delay plus size divided by bandwidth, e.g. delay 0.5
						// and 1000 units at 100 per unit of time gives 0.5 + 10 = 10.5. The
						// division is done in double because getBandwidth returns a double.
						replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId()) + 
								totReplicasSize/NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
						this.estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
						break;
					} 
				}
			}
			//Inside region
			if (!placed) {
				// Last choice: a VM in the same region but another subregion. If this also fails,
				// the replicas are dropped and no time is added.
				for (Iterator<Vm> it = this.getVmList().iterator(); it.hasNext();) {
					vmCandidate = it.next();
					if (vm.getRegion() == vmCandidate.getRegion() 
							&& vm.getSubRegion() != vmCandidate.getSubRegion()
							&& vmCandidate.getStorage().getAvailableSpace() >= totReplicasSize) {
						if (vm.getId() == vmCandidate.getId()) continue;
						stor = (HarddriveStorageNew) vmCandidate.getStorage();
						stor.addFile(replicas);
						this.incrementReplicationEventCounter(replicas.size());
						this.incrementIntraRegionTransfer(totReplicasSize);
						placed = true;
						replicaTransferTime += NetworkTopology.getDelay(vm.getId(), vmCandidate.getId()) + 
								totReplicasSize/NetworkTopology.getBandwidth(vm.getId(), vmCandidate.getId());
						this.estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
						break;
					} 
				}			
			}
			
			// Only one of the three placements can succeed, so this is the time of a single
			// transfer.
			result += replicaTransferTime;
		}
		
		return result;
	}
	

	
	
	//
	//Output file methods
	//
	
	/**
	 * Creating the persist file on the HDD.
	 * Writing the headers containing the fields of the result files.
	 */
	private void initFile() {			
		try {	
			//Preparing the writers file 
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
			// The directory is made with mkdir, not mkdirs, so missing parent folders are not
			// created and the FileWriter below then fails with an IOException that is only
			// printed.
			if (!pathFileUpon.exists()) pathFileUpon.mkdir();
			pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) pathFileUpon.mkdir();
			// Opened without append, so each new instance truncates any previous CC file of the
			// same datacenter name.
			this.fileCC = new FileWriter(this.pathFileCC + this.getName()+".csv");
			//Writing the header.
			this.fileCC.append("Time,ID,File,controlSlo\n");
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Filling in the persist file on the HDD.
	 * Adding the line corresponding to the assignment of the Cloudlet on the Vm.
	 * 
	 * @param cl the Cloudlet
	 */
	private void fillFile(Cloudlet cl) {
		try {	
			//Preparing the writer
			this.fileCC = new FileWriter(this.pathFileCC + this.getName()+".csv", true);	
			//Writing of the result file
			this.fileCC.append(CloudSim.clock()+","
						+cl.getCloudletId()+","
						+cl.getRequiredFiles()+","
						+this.controlValueSlo+"\n"
			);
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
