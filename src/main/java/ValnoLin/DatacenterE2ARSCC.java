/*
 * Tracks a response-time SLO with a UChart control chart and, when the chart signals at the end of
 * a sampling window, replicates the files most involved in violations to VMs in the regions of the
 * VMs most involved. Both processing paths submit the cloudlet, count SLA breaches, call
 * processingStrategy (which adds any replica transfer time to the finish time), then append one
 * CSV row through fillFile. The violation lists, counters and controlValueSlo are shared between
 * these steps and persist across calls until a window closes. Each constructor builds the chart
 * and writes the CSV header before any row is appended.
 */
package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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

public class DatacenterE2ARSCC extends DatacenterSLOSpea2FFNoBN {
	/**
	 * Passed unchanged to the UChart constructor as its rule selection.
	 */
	private int[] activatedRule = {1,2,4,5};						// NOTE: be sure that ruleIndex start at 0
	
	/**
	 * Both set to 100 by the constructors and used only to build SloCC; the window length is later
	 * read back from SloCC, not from sampleSize.
	 */
	int sampleSize,targetSize;
	double target;
	UChart SloCC;
	
	//LINKED TO SLO
	protected int controlValueSlo;
	/**
	 * Calls since the current window began, compared with SloCC.getSampleSize().
	 */
	protected int currentSample;
	/**
	 * One entry per required file of each violating cloudlet, so it always equals the size of each
	 * of the two lists below.
	 */
	protected int nbViolationsInSample;
	protected List<String> fileThatViolateSlo;
	/**
	 * Holds the VM once per required file, so a VM whose cloudlets need many files weighs more in
	 * the VM ranking.
	 */
	protected List<Vm> vmThatViolateSlo;
	
	/**
	 * Overwritten in both constructors from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/PerfBwNbCC/";
	private FileWriter fileCC;
	
	public DatacenterE2ARSCC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)  throws Exception			{
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile
				, costProfils, vmCostProfile, print,wayToResult);
		String dcName = this.getName();
		// Drops the last three characters of the datacenter name to get the prefix matched below.
		dcName = dcName.substring(0, dcName.length()-3);
		// Replaces the trailing "/<word>.csv" after a path starting with the prefix and holding
		// one more segment with "/CC/"; for a name "DC1_01" and "res/DC1a/run/out.csv" this gives
		// "res/DC1a/run/CC/". If nothing matches, the path is left unchanged.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize=100;
		targetSize=100;
		target=0.04;
		// Window of 100 samples with a target violation rate of 0.04.
		SloCC = new UChart(sampleSize,activatedRule,target,targetSize);
		//LINKED TO SLO
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		currentSample=0;
		nbViolationsInSample=0;
		initFile();
	}
	/**
	 * Same SLO and CSV setup as the other constructor, over the shorter superclass constructor.
	 */
	public DatacenterE2ARSCC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)  throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,print,wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		sampleSize=100;
		targetSize=100;
		target=0.04;
		SloCC = new UChart(sampleSize,activatedRule,target,targetSize);
		//LINKED TO SLO
		fileThatViolateSlo = new ArrayList<String>();
		vmThatViolateSlo = new ArrayList<Vm>();
		currentSample=0;
		nbViolationsInSample=0;
		initFile();
		
	}
	
	/**
	 * The incoming estimatedFinishTime is overwritten by the scheduler result; file transfer time
	 * is the total of the per-file entries.
	 */
	protected void processingWithEstimation(CloudletForFile cl, Vm vm, List<double[]> fileTransferTime,double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime=getTotalTransferTime(fileTransferTime);
		// Reset so the value logged by fillFile reflects only this cloudlet's chart sample.
		controlValueSlo=0;
		estimateEC(vm, cl,cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO())
			{
				incrementNumberOfSLABreach();
			}
			// Breach counting and the wake-up event are done only for a positive, finite finish
			// time, before any replica time is added.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The finish time passed on to logging and scheduling includes the time spent creating
		// replicas.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl,estimatedFinishTime,newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);	
	}

	/**
	 * Same flow as processingWithEstimation, but with one predicted transfer time for all required
	 * files.
	 */
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm,cl.getRequiredFiles());
		double estimatedFinishTime;
		controlValueSlo=0;
		estimateEC(vm, cl,cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		// Here too the replication time is added to the finish time.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);
		
		updateScheduling(estimatedFinishTime);
		fillFile(cl);	
	}
	
	
	
	/**
	 * Returns the summed transfer time of replicas created in this call, or 0 when none are made.
	 */
	private double processingStrategy(CloudletForFile cl, Vm vm, double estimatedFinishTime) {
		double result=0;
		ArrayList<String> replicasFn = new ArrayList<String>();
		ArrayList<Vm> issuedVm = new ArrayList<Vm>();
		controlValueSlo=0;
		// A miss adds a 1.0 sample and records each required file with this VM; a cloudlet needing
		// three files adds three violation entries.
		if (estimatedFinishTime > getResponseTimeSLO()) 
		{
			controlValueSlo+=SloCC.addSample(1.0);
			for (String file: cl.getRequiredFiles())
			{
				fileThatViolateSlo.add(file);
				nbViolationsInSample++;
				vmThatViolateSlo.add(vm);
			}
		}
		else
			controlValueSlo+=SloCC.addSample(0);
		// With a sample size of 100, every 100th call closes the window and resets the counter.
		currentSample++;
		if (currentSample>=SloCC.getSampleSize())
		{
			currentSample=0;
			ArrayList<Integer> numberOfViolations = new ArrayList<Integer>();
			ArrayList<String> involvedFiles = new ArrayList<String>();
			// A window with no violations selects nothing and leaves the (empty) lists as they
			// are.
			if(!fileThatViolateSlo.isEmpty()){
				// Tallies each distinct file in first-seen order; [a,b,a] gives files [a,b] and
				// counts [2,1].
				for (String fileName: fileThatViolateSlo) {
					if(!involvedFiles.contains(fileName)){
						involvedFiles.add(fileName);
						numberOfViolations.add(1);
					}
					else{
						numberOfViolations.set(involvedFiles.indexOf(fileName), numberOfViolations.get(involvedFiles.indexOf(fileName))+1);
					}
				}
				double solutionPercentage=0;
				int maxNbViolation;
				int maxIndex;
				String maxFile;
				// Greedy selection: take the file with the highest count (earliest on ties,
				// because of strict >) until the chosen share reaches 80%. With a:2, b:1 out of 3,
				// a gives 0.667, so b is also taken, giving 1.0. The counts sum to
				// nbViolationsInSample, so the share reaches 1.0 at most.
				while(!(solutionPercentage>=0.8)){
					maxNbViolation = -1;
					maxIndex = -1;
					maxFile = involvedFiles.get(0);
					for(int currentId=0;currentId<numberOfViolations.size();currentId++) {
						if(numberOfViolations.get(currentId)>maxNbViolation) {
							maxNbViolation=numberOfViolations.get(currentId);
							maxIndex=currentId;
							maxFile=involvedFiles.get(currentId);
						}
					}
					solutionPercentage+=(double)maxNbViolation/(double)nbViolationsInSample;
					replicasFn.add(maxFile);
					numberOfViolations.remove(maxIndex);
					involvedFiles.remove(maxIndex);
				}
				// Same tally and 80% selection, applied to VMs.
				numberOfViolations = new ArrayList<Integer>();
				ArrayList<Vm> involvedVms=new ArrayList<Vm>();
				for (Vm sloViolationsVm: vmThatViolateSlo) {
					if(!involvedVms.contains(sloViolationsVm)){
						involvedVms.add(sloViolationsVm);
						numberOfViolations.add(1);
					}
					else{
						numberOfViolations.set(involvedVms.indexOf(sloViolationsVm), numberOfViolations.get(involvedVms.indexOf(sloViolationsVm))+1);
					}
				}
				solutionPercentage=0;
				do {
					maxNbViolation = -1;
					maxIndex = -1;
					Vm maxVm=involvedVms.get(0);
					for(int currentId=0;currentId<numberOfViolations.size();currentId++) {
						if(numberOfViolations.get(currentId)>maxNbViolation) {
							maxNbViolation=numberOfViolations.get(currentId);
							maxIndex=currentId;
							maxVm = involvedVms.get(currentId);
						}
					}
					solutionPercentage+=(double)maxNbViolation/(double)nbViolationsInSample;
					issuedVm.add(maxVm);
					numberOfViolations.remove(maxIndex);
					involvedVms.remove(maxIndex);
				} while(!(solutionPercentage>=0.8));
				// Cleared only after a window that had violations.
				fileThatViolateSlo.clear();
				vmThatViolateSlo.clear();
				nbViolationsInSample=0;
			}
		}
		// Replication runs only when this sample's chart value is positive and the window just
		// closed, because replicasFn is filled only then.
		if(controlValueSlo>0)
		{
			for(String currentFileName: replicasFn){
				List<Vm> allVmStorageCandidate = getVmList();
				List<Vm> storageVm = new ArrayList<Vm>();
				List<Vm> nonStorageVm = new ArrayList<Vm>();
				List<Vm> sourceStorage = new ArrayList<Vm>();
				// Splits VMs into holders of the file, then non-empty and empty VMs that share a
				// region with a selected VM; VMs in other regions are ignored. Capacity equal to
				// available space means an empty disk.
				for (Vm checkVm:allVmStorageCandidate){
					if(checkVm.contains(currentFileName)) {
						sourceStorage.add(checkVm);
						continue;
					}
					for (Vm vmSlo:issuedVm){
						if(vmSlo.getRegion()==checkVm.getRegion()){
							if(checkVm.getStorage().getCapacity()!=checkVm.getStorage().getAvailableSpace())
								storageVm.add(checkVm);
							else
								nonStorageVm.add(checkVm);
							break;
						}
					}
				}
				//Recuperation de la source du replicas
				HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
				// The replica is copied from the first holder, so at least one VM must store the
				// file.
				File tempReplicas = stor.getFile(currentFileName, false).makeReplica();
				tempReplicas.setTransactionTime(CloudSim.clock());
				List<Vm> tempVmList= new ArrayList<Vm>();
				//recherche de vm ayant de la place
				for (Vm tempVm: storageVm) {
					// Candidates are non-empty VMs in selected regions that have room for the
					// replica and do not already hold it.
					if (tempVm.getStorage().getAvailableSpace()>=tempReplicas.getSize()){
						if(!tempVm.contains(tempReplicas))
						{
							tempVmList.add(tempVm);
						}
					}
				}
				if (tempVmList.isEmpty()){
					System.out.println("fuck");
				}
				// Keys are each candidate's lowest per-size transfer estimate over all sources,
				// for example 2.0 for size 1000 gives 0.002. Each key maps to {sourceId, destId}
				// pairs, and the TreeMap makes firstKey the best score.
				TreeMap<Double,List<int[]>> bwSorting= new TreeMap<Double,List<int[]>>();
				double replicaTransferTime=0;
				double bandwidthScore=0,minBwScore;
				int minVmSrc;
				Vm finalVm=getVmList().get(0);
				boolean found = false;
				for (Vm tempVm : tempVmList)
				{
					minBwScore=-1;
					minVmSrc=-1;
				//Create a vector based on network score from a vm candidate to source of replicaFileName 
					for (Vm srcVm:sourceStorage) {
						bandwidthScore=estimateFileTransfer(tempVm, srcVm, tempReplicas);
						bandwidthScore=bandwidthScore/tempReplicas.getSize();
						  if(minBwScore<0 || minBwScore>bandwidthScore) {
							  minBwScore=bandwidthScore;
							  minVmSrc=srcVm.getId();
						  }
					}
					if(!bwSorting.containsKey(minBwScore))
						bwSorting.put(minBwScore, new ArrayList<int[]>());
					int [] srcDest= {minVmSrc,tempVm.getId()};
					bwSorting.get(minBwScore).add(srcDest);
				}
				if(!bwSorting.isEmpty()) {
					// If even the best score exceeds 0.005, an empty VM is chosen instead: the
					// first empty one in a selected region, otherwise the last empty VM in the
					// datacenter that is neither a source nor a candidate. found stays false if
					// none exists.
					if (bwSorting.firstKey()>0.005) {					//Case of the best vm don't have enough Bw
						if (nonStorageVm.isEmpty()){
							// With no empty VM in the regions, the last empty VM in the list that
							// is neither a source nor a storage candidate wins.
							for (Vm otherVm:getVmList()) 
							{
								if(!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)
										&& otherVm.getStorage().getCapacity()==otherVm.getStorage().getAvailableSpace())
								{
									found =true;
									finalVm=otherVm;
								}
							}
						}
						else{
							found =true;
							finalVm=nonStorageVm.get(0);
						}
					}
					else{
						// Takes the first candidate, in tempVmList order, whose id is a
						// destination under the best key. One always exists, because every key's
						// destinations come from tempVmList.
						found=false;
						List<Vm> candidateVms = tempVmList;
						int idKey=0;
						int idVm=0;
						finalVm=candidateVms.get(0);
						while(!found && idKey <= bwSorting.size()) {
							while(!found && idVm<= candidateVms.size()) {
								Vm tempVm = candidateVms.get(idVm);
								List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
								for(int [] srcDest :listSrcDest)
								{
									if(tempVm.getId()==srcDest[1])
									{
										found =true;
										finalVm = tempVm;
									}
								}
								idVm+=1;
							}
							idKey+=1;
						}
					}
				}
				else {
					// No candidate had room, so the empty-VM fallback used for a poor best score
					// applies.
					if (nonStorageVm.isEmpty()){
						for (Vm otherVm:getVmList()) 
						{
							if(!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)
									&& otherVm.getStorage().getCapacity()==otherVm.getStorage().getAvailableSpace())
							{
								found =true;
								finalVm=otherVm;
							}
						}
					}
					else{
						found =true;
						finalVm=nonStorageVm.get(0);
					}
				}
				if (found)
				{
					Vm minSrcVm;
					double minBwTime=-1;
					minSrcVm=sourceStorage.get(0);
					// Selects the source with the smallest delay plus size over bandwidth to the
					// destination; the first source wins on ties.
					for (Vm srcVm:sourceStorage) 
					{
						replicaTransferTime=(NetworkTopology.getDelay(srcVm.getId(), finalVm.getId()) + tempReplicas.getSize()/NetworkTopology.getBandwidth(srcVm.getId(), finalVm.getId()));
						if(minBwTime<0 || minBwTime>replicaTransferTime) {
							minBwTime=replicaTransferTime;
							minSrcVm=srcVm;
						}
					  
					}
					HarddriveStorageNew storf = (HarddriveStorageNew) finalVm.getStorage();
					storf.addFile(tempReplicas);
					// Assumes vmStoringFile already holds a list for this file name.
					vmStoringFile.get(tempReplicas.getName()).add(finalVm);
				  	//For the stat
					incrementReplicationEventCounter();
					// The time charged is predictTransferTime for the chosen pair, not the
					// estimate used to pick the source.
					replicaTransferTime=predictTransferTime(minSrcVm,finalVm,tempReplicas);
					// All three branches make the same two energy calls with the same arguments.
					if(minSrcVm.getRegion()!=finalVm.getRegion()) {
						
						energyConsumedFileTransferAnotherVM(minSrcVm,finalVm,tempReplicas.getSize(),replicaTransferTime,true);
						energyConsumedReplicationOnRequestor(finalVm,tempReplicas.getSize());
					}
					else if(minSrcVm.getSubRegion()!=finalVm.getSubRegion()) {
						energyConsumedFileTransferAnotherVM(minSrcVm,finalVm,tempReplicas.getSize(),replicaTransferTime,true);
						energyConsumedReplicationOnRequestor(finalVm,tempReplicas.getSize());
					}
					else {
						energyConsumedFileTransferAnotherVM(minSrcVm,finalVm,tempReplicas.getSize(),replicaTransferTime,true);
						energyConsumedReplicationOnRequestor(finalVm,tempReplicas.getSize());
					}
					// Each replica adds its transfer time to the returned total.
					result+=replicaTransferTime;
				}
				else
					System.out.println("lol");			//Case of no available Vm in all Datacenter
			}
			return result;
		}
		else
			return result;
	}
	
	/**
	 * Creates only the last directory level if it is missing, then writes the header and
	 * overwrites any earlier file for this datacenter.
	 */
	private void initFile() {
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!(pathFileUpon.exists()))
				pathFileUpon.mkdir();
			pathFileUpon = new java.io.File(pathFileCC);
			if (!(pathFileUpon.exists()))
				pathFileUpon.mkdir();
			this.fileCC = new FileWriter(pathFileCC+getName()+".csv");
			this.fileCC.append("Time,ID,File,controlSlo\n");
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reopens the file in append mode for each row, so no handle stays open between cloudlets. The
	 * file column is the list's string form.
	 */
	private void fillFile(CloudletForFile cl) {
		try {
			this.fileCC = new FileWriter(pathFileCC+getName()+".csv",true);
			fileCC.append(CloudSim.clock()+","+cl.getCloudletId()
										+","+cl.getRequiredFiles()+","
										+controlValueSlo+"\n");
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void updateSloChart(double target,int size) {
		// Delegates to the chart; the window used by processingStrategy follows the chart's sample
		// size.
		SloCC.updateControlChart(target, size);
	}
	
	public double getSloChartTarget() {
		return SloCC.getTarget();
	}
	public int getSloChartSampleSize() {
		return SloCC.getSampleSize();
	}
	/**
	 * Changes the window length, because processingStrategy reads SloCC.getSampleSize() on every
	 * call.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		SloCC.setSampleSize(sampleSize);
	}
}
