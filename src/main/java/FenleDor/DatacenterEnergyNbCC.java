package FenleDor;

import SelriNor.DatacenterEOSpea2FFNoBN;

import bribeDor.UChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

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
 * Datacenter that feeds each submitted cloudlet's SLO outcome into a U control chart and, when the
 * chart signals, replicates the cloudlet's remote input files to another VM. Each processed
 * cloudlet appends one row to a per-datacenter CSV.
 */
public class DatacenterEnergyNbCC extends DatacenterEOSpea2FFNoBN{
	
	//init control chart
	private int[] activatedRule={1,2,4,5};
	
	UChart SloCC=new UChart(20, activatedRule, 0.05, 20); 					//SLA Control Chart
	protected int controlValueSlo;		//Control value for SLO
	
	private String pathFileCC = "/home/user/SVN/CloudSim_Extend/experience/output/PerfBwNbCC/";
	private FileWriter fileCC;
	
	public DatacenterEnergyNbCC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval,
			int nbVmPerHost, 
			int nbVmPerDc, 
			int nbVmPerReg, 
			HashMap<Integer, Double[]> energyProfils, 
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile,
			boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = getName();
		// Drops the last three characters of the name. This throws if the name is shorter than
		// three characters.
		dcName = dcName.substring(0, dcName.length()-3);
		// Rewrites the result path so its last "/<name>.csv" segment becomes "/CC/", keeping the
		// directory that starts with the trimmed datacenter name. If the pattern does not match,
		// the path is left as given.
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}

	public DatacenterEnergyNbCC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, 
			int nbVmPerHost,
			boolean print,
			String wayToResult) throws Exception {			
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0, dcName.length()-3);
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}
	
	protected void processingWithEstimation(CloudletForFile cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
						
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		
		// Reset so that a chart value left over from a previous cloudlet is never written to the
		// CSV for this one.
		controlValueSlo=0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
	
		// time to transfer the files
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		//send the event to this datacenter
		if (estimatedFinishTime > 0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime>getResponseTimeSLO())
			{
				incrementNumberOfSLABreach();
			}
				
			// Event tag 41 is sent back to this datacenter after the estimated finish delay. It is
			// skipped when the scheduler returns 0 or infinity.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		//calculate the execution cost of an activity
		getCloudletExecutionCost(cl.getCloudletLength());			
		
		//Replication method
		estimatedFinishTime+=processingStrategy(cl,vm,estimatedFinishTime);		
		
		//for utilisation rate
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		// schedule the utilisation printing events
		if(Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()){
			// Starts at the distance from now to the last printing clock (0 if it has passed), and emits one event
			// per whole time unit up to the finish delay. For example, with last=10, clock=7 and
			// finish=5.2, tag-300 events are scheduled at delays 3, 4 and 5.
			for (int i = java.lang.Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i = i + 1) {
				schedule(this.getId(), i, 300);
			}
			// Remembers the furthest printed time, so a later cloudlet finishing earlier schedules
			// no duplicate events.
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));				
		}
		fillFile(cl);
	}
	
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		controlValueSlo=0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
			// if this cloudlet is in the exec queue
			if (estimatedFinishTime > 0 && !Double.isInfinite(estimatedFinishTime)) {			
				if(estimatedFinishTime>getResponseTimeSLO()) {
					incrementNumberOfSLABreach();
				}
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
 			}
			
			// As in the estimation path, the replica transfer time is added to the finish time and
			// to the printing window.
			estimatedFinishTime+=processingStrategy(cl, vm, estimatedFinishTime); 
			getCloudletExecutionCost(cl.getCloudletLength());
 
			// for utilisation rate
			printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		
			// schedule the utilisation printing events
			if(Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()){
				for (int i = java.lang.Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i = i + 1) {
					schedule(this.getId(), i, 300);
				}
				setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));				
			}
		
			fillFile(cl);
	}
	
	/**
	 * Feeds the SLO control chart and, when it signals, replicates the remote
	 * files required by the cloudlet.
	 * @return the total replica transfer time
	 */
	private double processingStrategy(CloudletForFile cl, Vm vm, double estimatedFinishTime)
	{
		double result=0;
		
		ArrayList<File> replicas=new ArrayList<File>();//List of file that need to be replicate
		ArrayList<String> replicasFn=new ArrayList<String>();//List of file location that need to be transfer
		
		controlValueSlo=0;
		
		// The chart receives a binary sample: 1 for an SLO breach, 0 otherwise. A positive return
		// value means one of the activated rules fired.
		if(estimatedFinishTime>getResponseTimeSLO())
		{
			controlValueSlo = SloCC.addSample(1.0);
		}
		else controlValueSlo=SloCC.addSample(0.0);
		
		if(controlValueSlo>0){
			//create a file replica
			//search remote file
			for(String fileName: cl.getRequiredFiles()){//for each require file
				if(!vm.contains(fileName)) replicasFn.add(fileName);//Get remote files
			}//search remote file
			if(replicasFn.size()>0){
				for(String fileName: replicasFn) {//For each remote
					for(Vm vmSrc:getVmList()){//Search the remote replica
						// Only the first VM holding the file is used as the replica source.
						if(vmSrc.contains(fileName)){//Remote replica is found
							HarddriveStorageNew stor=(HarddriveStorageNew) vmSrc.getStorage();//Get source storage
							File tempReplica=stor.getFile(fileName).makeReplica();//Create a replica from the source file
							tempReplica.setTransactionTime(CloudSim.clock());
							replicas.add(tempReplica);//Add the replica to the replica list
							break;
						}//Remote replica is found
					}//Search the remote replica
				}//For each remote
			}//If replicasFn.size()>0 -> List of remote file is empty
			//Search available VM to store the file
			List<Vm> allVmStorageCandidate=getVmList();
			List<Vm> storageVm=new ArrayList<Vm>();
			List<Vm> nonStorageVm=new ArrayList<Vm>();
			
			for( Vm checkVm : allVmStorageCandidate)//For each VM in the datacenter
			{	//if substraction of the total capacity and the available space isn't 0 and checkVm is in the same region of the current VM.
				// A VM counts as a storage VM if it already stores something. Only VMs in the
				// requesting VM's region are considered; the others are ignored.
				if(checkVm.getStorage().getCapacity()!=checkVm.getStorage().getAvailableSpace() && checkVm.getRegion()==vm.getRegion()) storageVm.add(checkVm);
				else if(checkVm.getRegion()==vm.getRegion()) nonStorageVm.add(checkVm);
			}//For each VM in storageVm: stor VM or full VM
			
			HashMap<String,List<Vm>> candidateVm= new HashMap<String,List<Vm>>();
			List<Vm> regionVM= new ArrayList<Vm>(); //same region Vm
			List<Vm> datacenterVM= new ArrayList<Vm>(); // same datacenter Vm
			
			for(File tempFile:replicas){
				List<Vm> tempVmList= new ArrayList<Vm>();
				for(Vm tempVm:storageVm)//for each VM in storageVm
				{
					// A candidate must not already hold the file and must have enough free space
					// for it.
					if(!tempVm.contains(tempFile) && tempVm.getStorage().getAvailableSpace()>=tempFile.getSize())
						tempVmList.add(tempVm);//Add the VM to VM list
				}//for each VM in storageVm
				if(tempVmList.isEmpty())System.out.println("fuck");
				candidateVm.put(tempFile.getName(),tempVmList);//Get the VMthat are candidate to store the file
			}

			// Declared outside the per-file loop and cleared for each file, so scores from earlier
			// files do not affect the choice for later files.
			TreeMap<Double, List<Integer>> bwSorting= new TreeMap<Double, List<Integer>>();
			double replicaTransferTime=0;
			for(File tempFile:replicas) {//For each file to be replicate
				ArrayList<File> replicateFiles=new ArrayList<File>();//Create a file List
				replicateFiles.add(tempFile);//Add the file to file list

				boolean found=false;//No destination vm is found yet
				bwSorting.clear();
				
				Vm finalVm;
				
				for(Vm tempVm:candidateVm.get(tempFile.getName()))//Foreach VM can store the file
				{
					// The score is the transfer time per size unit. For example, 2.0 s for a file
					// of size 400 gives 0.005.
					double bandwidthScore=estimateFileTransfer(tempVm, vm, tempFile)/(double) tempFile.getSize();//Transfer time per size unit from tempVm to vm
					if(!bwSorting.containsKey(bandwidthScore))bwSorting.put(bandwidthScore, new ArrayList<Integer>());//New score -> new entry in the bandwidth sorting
					bwSorting.get(bandwidthScore).add(tempVm.getId());//Add the VM to the proper entry
				}
				if(!bwSorting.isEmpty()) {
					// If even the best score exceeds 0.005, the replica goes to the requesting VM
					// itself when it has room. Otherwise it goes to an empty VM, preferring the
					// same subregion.
					if(bwSorting.firstKey()>0.005) {
						if(!vm.contains(tempFile) && vm.getStorage().getAvailableSpace()>=tempFile.getSize()) {
							finalVm=vm;
							found=true;
						}else {
							for(Vm otherVm:nonStorageVm) {
								if(otherVm.getSubRegion()==vm.getSubRegion())datacenterVM.add(otherVm);
								else regionVM.add(otherVm);
								
							}
							if(!datacenterVM.isEmpty()) {
								finalVm=datacenterVM.get(0);
								found=true;
							}else {
								// No VM is chosen if no empty VM exists in the region.
								finalVm=regionVM.isEmpty()?null:regionVM.get(0);
								found=!regionVM.isEmpty();
							}
						}
					}
					else {
						found=false;
						List<Vm> candidateVms=candidateVm.get(tempFile.getName());
						int idVm=0;
						finalVm=candidateVms.get(0);
						
						Vm tempVm;
						// Picks the first candidate, in list order, whose id is among the VMs with
						// the lowest score. If none matches, finalVm stays the first candidate but
						// found stays false.
						for(int idKey=0;!found && idKey<=bwSorting.size();idKey++) {
							for(;!found && idVm<candidateVms.size();idVm++) {
								tempVm=candidateVms.get(idVm);
								if(bwSorting.get(bwSorting.firstKey()).contains(tempVm.getId())) {
									finalVm=tempVm;
									found=true;
								}
							}
						}
					}
				}else {//If no destination is found, check for externe destination
					found=false;//No VM is available in the current datacenter
					// When no score was recorded, an empty VM in the region is used if there is
					// one.
					List<Vm> newCandidate=nonStorageVm;
					finalVm=null;
					if(!newCandidate.isEmpty()){
						finalVm=newCandidate.get(0);
						found=true;
					}
				}

				if(found){
					HarddriveStorageNew stor=(HarddriveStorageNew) finalVm.getStorage();//get destination VM
					stor.addFile(replicateFiles);//Replicate the file on the replica
					
					//for statistic
					incrementReplicationEventCounter(replicateFiles.size());//Increment Replication counter
					
					//Get the replication time
					incrementIntraDatacenterTransfer(tempFile.getSize());//Increment stat transfer counter
					// The replica transfer time is the network delay plus size divided by
					// bandwidth between the requesting VM and the destination.
					replicaTransferTime=NetworkTopology.getDelay(vm.getId(), finalVm.getId())+tempFile.getSize()/NetworkTopology.getBandwidth(vm.getId(), finalVm.getId());

					estimateECPlacementOnAnotherRequestor(replicateFiles,replicaTransferTime);
					result+=replicaTransferTime;
				} else System.out.println("lol");

			}
			return result;
		}
		
		return result;
	}
	
	private void initFile() {
		try {
			// The directory is created only one level deep. If the parent is missing, mkdir fails
			// silently and the FileWriter below throws, which is caught and printed.
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
    		if (! pathFileUpon.exists())
    			pathFileUpon.mkdir();
    		pathFileUpon=new java.io.File(pathFileCC);
    		if (! pathFileUpon.exists())
    			pathFileUpon.mkdir();
    	
			// Overwrites any existing CSV and writes only the header row.
			fileCC = new FileWriter(pathFileCC+this.getName()+".csv");

			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void fillFile(CloudletForFile cl) {
		try {
			
			// Opened in append mode and closed on each call, so every row is flushed even if the
			// simulation stops early.
			fileCC = new FileWriter(pathFileCC+this.getName()+".csv", true);
			fileCC.append(CloudSim.clock()+","+cl.getCloudletId()+","+cl.getRequiredFiles()+","+controlValueSlo+"\n");
			fileCC.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}
	
}
