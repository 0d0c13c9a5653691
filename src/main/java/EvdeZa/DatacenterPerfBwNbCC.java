package EvdeZa;

import SelriNor.DatacenterEOSpea2FFNoBN;

import bribeDor.UChart;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/**
 * DatacenterPerfBwNbCC is the specific layer implementing the control chart replica 
 * placement process
 */
public class DatacenterPerfBwNbCC extends DatacenterEOSpea2FFNoBN{

	private int[] activatedRule = {1,2,4,5} ; // rules activated on the control chart
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20); // control chart on the SLO breaches
	protected int controlValueSlo ; //the value received by the control chart
	private String pathFileCC = new String(System.getProperty("user.dir")+"experience/output/"+"PerfBwNbCC/") ;// path to save results
	private java.io.FileWriter fileCC ; // csv writer for result saving
	
	public DatacenterPerfBwNbCC(
			String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,double schedulingInterval,
			int nbVmPerHost,int nbVmPerDc,int nbVmPerReg,HashMap<Integer,Double[]> energyProfils,HashMap<Integer,Integer>vmEnergyProfile,HashMap<Integer,Double[]> costProfils,HashMap<Integer,Integer>vmCostProfile,boolean print,String wayToResult)
			throws Exception{
		
		super(name,characteristics,vmAllocationPolicy, schedulingInterval,nbVmPerHost, nbVmPerDc,nbVmPerReg,energyProfils,vmEnergyProfile,costProfils,vmCostProfile,print,wayToResult);
		
		String dcName ;
		dcName= this.getName() ;
		// Removes the last three characters of the datacenter name to get the prefix matched in
		// the result path.
		dcName=dcName.substring(0, dcName.length()-3) ;
		
		// Drops the file name from the result path and points to a CC folder beside it. A name
		// like "regionDC1" gives "region", so "out/regionA/run/res.csv" becomes
		// "out/regionA/run/CC/".
		this.pathFileCC = wayToResult.replaceAll("("+(dcName)+"\\w*/\\w*)/\\w*.csv", "$1/CC/") ;
		super.setPrintOpti(false);

		// Runs last, because the path above must be set before the CSV header is written.
		this.initFile() ;
	
	}
	public DatacenterPerfBwNbCC(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,double schedulingInterval,
			int nbVmPerHost,boolean print,String wayToResult) throws Exception {
		
		super(name,characteristics,vmAllocationPolicy, schedulingInterval,nbVmPerHost,print,wayToResult);
		
		String dcName ;
		dcName= this.getName() ;
		dcName=dcName.substring(0, dcName.length()-3) ;

		// Same path rewrite as the other constructor, so both write their CSV into the same CC
		// folder layout.
		this.pathFileCC = wayToResult.replaceAll("("+(dcName)+"\\w*/\\w*)/\\w*.csv", "$1/CC/") ;
		super.setPrintOpti(false);
		
		this.initFile() ;
	
	}
	
	/**
	 * Processes a Cloudlet submission.
	 * Modified fonction of the original to manage the strategy pattern of different type of cloudlets/receivers
	 * @param ev   a SimEvent object
	 * @param ack  an acknowledgement
	 * @pre ev != null
	 * @post $none
	 */
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		
		// Brings the running cloudlets up to the current clock before a new one joins the
		// scheduler.
		this.updateCloudletProcessing() ;
		try {
		
			// gets the Cloudlet object
			CloudletForFile cl = (CloudletForFile) ev.getData() ;
			
			// checks whether this Cloudlet has finished or not
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() + " owned by " + name
						+ " is already completed/finished.");
				Log.printLine("Therefore, it is not being executed again");
				Log.printLine();
				
				// NOTE: If a Cloudlet has finished, then it won't be processed.
				// So, if ack is required, this method sends back a result.
				// If ack is not required, this method don't send back a result.
				// Hence, this might cause CloudSim to be hanged since waiting
				// for this Cloudlet back.
				if (ack) {
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					// A third field of FALSE tells the user the
					// cloudlet was not run again.
					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}
				
				// Sends the finished cloudlet back on tag 20 so a user waiting for it is not left
				// hanging.
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);
				
				return ;
			}
		
			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());	
			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			Vm vm = host.getVm(vmId, userId);
			// fonction which call the strategy fonction if needed
			// Time Shared strategy
			if(vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst)
				this.processingWithEstimationTime(cl, vm) ;
			else if(vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst)
				this.processingWithEstimationSpace(cl,vm) ;
			else 
				this.processingWithoutEstimation(cl, vm) ;
			
			if (ack) {
				int[] data = new int[3];
				data[0] = getId(); //The id of datacenter
				data[1] = cl.getCloudletId(); //The cloudlet id of the cloudle		
				data[2] = CloudSimTags.TRUE; //Message

				// unique tag = operation tag
				int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
				sendNow(cl.getUserId(), tag, data);
			}
		}
		catch (ClassCastException c) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "ClassCastException error.");
			c.printStackTrace();
		} catch (Exception e) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "Exception error.");
			e.printStackTrace();
		}

		// Runs even after a caught exception, so finished cloudlets are still returned.
		checkCloudletCompletion();
	}
	
	/**
	 * fonction which call the original strategy with the estimation of start/stop time
	 * Time Shared strategy
	 */
	private void processingWithEstimationTime(CloudletForFile cl,Vm vm)
	{
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst)vm.getCloudletScheduler();
		
		double fileTransferTime = this.predictFileTransferTime(vm,  cl.getRequiredFiles());
		
		// estimates the finish time including the file transfer time
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime) ;
		
		this.processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime) ;

	}
	private void processingWithEstimationSpace(CloudletForFile cl,Vm vm)
	{
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst)vm.getCloudletScheduler();
		
		double fileTransferTime = this.predictFileTransferTime(vm,  cl.getRequiredFiles());
		// estimates the finish time including the file transfer time
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime) ;
		
		this.processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime) ;

	}
	private void processingWithEstimation(CloudletForFile cl,Vm vm, double fileTransferTime, double estimatedFinishTime)
	{
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = fileTransferTime ;
		// Cleared so the CSV row shows only this submission's chart result.
		this.controlValueSlo = 0 ;
		
		// Charges the file transfer before submission, using the predicted time.
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime) ;
		
		// The scheduler's own result replaces the estimate passed in. That estimate is used only
		// by the caller.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		
		// Only a positive, finite estimate triggers the SLO check and the wake-up event 41. Zero
		// or infinity skips both.
		if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime))
			{
				if(estimatedFinishTime > this.getResponseTimeSLO())
				{
					this.incrementNumberOfSLABreach() ;
				}
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			}
		this.getCloudletExecutionCost(cl.getCloudletLength()) ;
		
		// The strategy returns the summed replica transfer time, which is added to the printed
		// finish estimate.
		estimatedFinishTime += this.processingStrategy(cl, vm, estimatedFinishTime) ;
		
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime) ;

		// create the print Event if it will be needed 
		if(Math.ceil(CloudSim.clock()+estimatedFinishTime)>this.getLastPrintingClockValue())
		{
			// Schedules one event per whole time unit not yet covered. With last print 10, clock 4
			// and estimate 9.2, delays 6 to 9 are scheduled and the last value becomes 14.
			for(int i=Math.max(0, this.getLastPrintingClockValue()-(int)CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++)
				this.schedule(getId(), i, 300);
			this.setLastPrintingClockValue( (int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
		
		this.fillFile(cl);

	}
	private void processingWithoutEstimation(CloudletForFile cl,Vm vm)
	{
		
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = this.predictFileTransferTime(vm,  cl.getRequiredFiles());
		double newFileTransferTime = fileTransferTime ;
		this.controlValueSlo = 0 ;
		
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime) ;
		
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		
		if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) // gives back the estimation of the following Finish Time
			{
				if(estimatedFinishTime > this.getResponseTimeSLO())
				{
					this.incrementNumberOfSLABreach() ;
				}
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
				
			}
		
		estimatedFinishTime += this.processingStrategy(cl, vm, estimatedFinishTime) ;

		this.getCloudletExecutionCost(cl.getCloudletLength()) ;
		
		// final resulting estimation is printed
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime) ;
		
		// create the print Event if it will be needed
		if(Math.ceil(CloudSim.clock()+estimatedFinishTime)>this.getLastPrintingClockValue())
		{
			for(int i=Math.max(0, this.getLastPrintingClockValue()-(int)CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++)
				this.schedule(getId(), i, 300);
			this.setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
			
		}

		this.fillFile(cl);

	}
	
	/**
	 * Feeds one sample per submission into the SLO control chart. Only when the chart raises an
	 * alert are missing files replicated. Returns the total replica transfer time, or 0 with no
	 * alert.
	 */
	private double processingStrategy(CloudletForFile cl,Vm vm,double estimatedFinishTime) 
	{
        
		
		double result = 0.0 ;
		ArrayList<File> replicas = new ArrayList<File> () ;
		ArrayList<String> replicasFn = new ArrayList<String> () ;
		this.controlValueSlo = 0 ;
		
		// the control chart value define if we need to create new replica or not
		
		
		if(estimatedFinishTime>this.getResponseTimeSLO())
			this.controlValueSlo += this.SloCC.addSample(1.0) ;
		else
			this.controlValueSlo += this.SloCC.addSample(0.0) ;
		
		if(controlValueSlo > 0) // if an alert is activate then run the strategy
			{
			
			// check which file must be replicated
			for (String fileName :  cl.getRequiredFiles()) {
				
				// Only files the requesting VM lacks are replicated.
				if(!vm.contains(fileName))
					replicasFn.add(fileName) ;
				
			}
			// get all the file we need
			if(replicasFn.size()>0)
				for (String fileName : replicasFn) 
				{
					// The first VM in list order that holds the file is the source. A file held by
					// no VM gets no replica.
					for (Vm vmSrc : this.getVmList())
						if(vmSrc.contains(fileName))
							{
							
							HarddriveStorageNew stor = (HarddriveStorageNew)vmSrc.getStorage();
							File tempReplica = stor.getFile(fileName,false).makeReplica() ;
							tempReplica.setTransactionTime(CloudSim.clock());
							replicas.add(tempReplica) ;
							break ; // replicate only from one
						}
				}
				
			List<Vm> allVmStorageCandidate = this.getVmList() ;
			List<Vm> storageVm = new ArrayList<Vm>() ;
			List<Vm> nonStorageVm = new ArrayList<Vm>() ;
			// select only the vm which have some storage place
			for (Vm checkVm : allVmStorageCandidate) {
				// A VM with some used space counts as a storage VM. Only VMs in the requester's
				// region are kept, in one list or the other.
				if(checkVm.getStorage().getCapacity()!=checkVm.getStorage().getAvailableSpace() && checkVm.getRegion()==vm.getRegion())
					storageVm.add(checkVm) ;
				else
					if(checkVm.getRegion()==vm.getRegion())
						nonStorageVm.add(checkVm) ;
			}
			
			// compose the VM which can receive the replica
			HashMap<String, List<Vm>>  candidateVm = new HashMap<String, List<Vm>>() ;
			List<Vm> tempVmList  ;
			List<Vm> regionVM = new ArrayList<Vm>() ;
			List<Vm> datacenterVM = new ArrayList<Vm>() ;
			
			for (File tempFile : replicas) { // start each file
				
				tempVmList = new ArrayList<Vm>() ;
				
				for (Vm tempVm : storageVm) { // for each file passes over each vm
					
					if(!tempVm.contains(tempFile) && tempVm.getStorage().getAvailableSpace()>=tempFile.getSize()) // if it is possible to replicate the file then add the vm to the list
					{
						tempVmList.add(tempVm) ;
					}
					
				}
				if(tempVmList.isEmpty())
					{
					System.out.println("fuck");
					}
				candidateVm.put(tempFile.getName(), tempVmList) ;
			}
				
			// Built once outside the file loop and cleared for each file, so firstKey is the
			// lowest score for the current file.
			TreeMap<Double, List<Integer>> bwSorting = new TreeMap<Double, List<Integer>>() ; 
			
			

			
			double replicaTransferTime=0.0;
			
			for (File tempFile : replicas) // manage one file 
			{
				ArrayList<File> replicateFiles = new ArrayList<File>() ;
				boolean found = false ;
				bwSorting.clear() ;
				replicateFiles.add(tempFile) ; // compute the replication of one file a time
				
				for (Vm  tempVm : candidateVm.get(tempFile.getName())) {
					
					// Transfer time per unit of size toward the requester. A lower score is a
					// faster link.
					double bandwidthScore = this.estimateFileTransfer(tempVm, vm, tempFile)/tempFile.getSize() ;
					if(!bwSorting.containsKey(bandwidthScore))
						{
							bwSorting.put(bandwidthScore, new ArrayList<>())  ;
						} 
					bwSorting.get(bandwidthScore).add(tempVm.getId()) ;
					
				}
				Vm finalVm;			// candidate that has the best BW of transfer of this file 
				if(!bwSorting.isEmpty())
					{
					// If even the best score is above 0.005, the replica goes to the requester
					// when it lacks the file and has room. Otherwise it goes to a non-storage VM,
					// preferring the same subregion.
					if(bwSorting.firstKey()>0.005)
					{
						if(vm.contains(tempFile) || !(vm.getStorage().getAvailableSpace()>=tempFile.getSize())) // need to look for another vm
						{
							// These lists are not cleared between files, so VMs found for earlier
							// files come first.
							for (Vm otherVm : nonStorageVm) 
								if(otherVm.getSubRegion()==vm.getSubRegion())
									datacenterVM.add(otherVm) ;
								else
									regionVM.add(otherVm) ;
							
							if(!datacenterVM.isEmpty())
							{
								finalVm = datacenterVM.get(0);
								found = true ;
							}
							else if(!regionVM.isEmpty())
							{
								finalVm = regionVM.get(0) ;
								found = true ; 
							}
							else
								finalVm = null ;
						}
						else
							{
							finalVm = vm ;
							found = true ;

							}
					}
					else
					{
						found = false ;
						// With a fast enough link, picks the first candidate, in candidate-list
						// order, whose id is in the lowest-score bucket.
						List<Vm> candidateVms = candidateVm.get(tempFile.getName()) ;
						int idVm = 0 ;
						int idKey = 0 ;
						finalVm = candidateVms.get(0) ;
						while(!found && idKey<=bwSorting.size()) 
						{
							while(!found && idVm<candidateVms.size()) 
							{
								Vm tempVm = candidateVms.get(idVm) ;
								if(bwSorting.get(bwSorting.firstKey()).contains(tempVm.getId()))
								{
									finalVm = tempVm ;
									found = true ;
								}
								idVm++;
							}
							idKey++;
						}
					}
						
					}
				else	 // either no storage space on any vm or no transfer possible to any other vm
					{
						found = false ;
						// No scored candidate exists, so the first non-storage VM of the region is
						// used. If that list is empty, nothing is placed.
						List<Vm>newCandidate = nonStorageVm ;
						
						finalVm = null ;
						
						if(newCandidate.isEmpty()){ } // dont do anything
						else //replication on the first available vm 
						{
							finalVm = newCandidate.get(0) ;
							found = true;
						}
					}
				if(found)
				{
					
					
					// Files are added as a one-element list, so each placement and counter update
					// covers one file.
					finalVm.getStorage().addFile(replicateFiles) ;
					for(File f : replicateFiles)
					{
						// Stamps the stored copy with the current time, since the stored object
						// may differ from the one passed in.
						finalVm.getStorage().getFile(f.getName()).setTransactionTime(CloudSim.clock());
					}
					
					this.incrementReplicationEventCounter(replicateFiles.size());
					this.incrementIntraDatacenterTransfer(tempFile.getSize());
					
					// Delay plus size over bandwidth between requester and target. For example,
					// delay 0.1 and size 200 at bandwidth 100 gives 2.1.
					replicaTransferTime = NetworkTopology.getDelay(vm.getId(), finalVm.getId()) + tempFile.getSize()/NetworkTopology.getBandwidth(vm.getId(), finalVm.getId());
					
					this.estimateECPlacementOnAnotherRequestor(replicateFiles, replicaTransferTime) ;
					
					result += replicaTransferTime;			
				}
				else	
					System.out.println("lol") ;
			}
				
		}
		return result ;
	}
	
	/**
	 * Creates the CC folder if needed and truncates the CSV to its header. mkdir makes only the
	 * last folder level.
	 */
	private void initFile()
	{
		try {
			
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC) ;
			
			if(!pathFileUpon.exists())
				pathFileUpon.mkdir() ;
			
			pathFileUpon = new java.io.File(this.pathFileCC) ;

			if(!pathFileUpon.exists())
				pathFileUpon.mkdir() ;
			
			this.fileCC = new FileWriter(this.pathFileCC + this.getName()+".csv");

			
			this.fileCC.append("Time,ID,File,controlSlo\n");

			this.fileCC.close();
		}
		catch (IOException e) {
					e.printStackTrace();
				}
	}
		
	private void fillFile(CloudletForFile cl) {
		try {
			// Opened in append mode and closed after each row, so every submission's row is on
			// disk when the method returns.
			this.fileCC = new FileWriter(this.pathFileCC + this.getName()+".csv",true);
			this.fileCC.append(CloudSim.clock() + "," + cl.getCloudletId()+",");	          		
			this.fileCC.append(cl.getRequiredFiles()+"," + this.controlValueSlo+"\n") ;
    			
			this.fileCC.close() ;				
		}catch (IOException e) {
				e.printStackTrace();
		}			
	}

}
