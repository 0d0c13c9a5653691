/*
 * Tracks response-time SLO violations per datacenter group with one PChart control chart each, and
 * reacts to what the chart reports. Each submitted cloudlet feeds the chart of its VM's group
 * (getHierId) a 1 for a breach or 0 otherwise. A positive chart value plans replicas of the files
 * most tied to recent violations in futureReplication. A negative value deletes the least recently
 * read replica that was not in the initial placement. Later cloudlets in a group carry out that
 * group's pending replicas, and their predicted transfer time is added to the finish time.
 * dataReplicationHS must run before any cloudlet is processed, since it creates the per-group
 * charts and maps; per-cloudlet chart values are buffered and written to CSV at shutdown.
 */
package EvdeZa;

import SelriNor.DatacenterEOSpea2FFNoBN;

import bribeDor.PChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.lists.VmList;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterCorrDCWD extends DatacenterEOSpea2FFNoBN {
	
	/**
	 * Rule set handed to every PChart together with sampleSize, target and targetSize.
	 */
	private int[] activatedRule =  {1,2,4,5};
	int sampleSize;
	int targetSize;
	double target;
	/**
	 * One chart per group id, created in dataReplicationHS for each group that has a VM in the
	 * list given there.
	 */
	HashMap<Integer,PChart> SloCC;
	/**
	 * Reset to 0 for each cloudlet, then set to the chart's addSample result; fillFile stores it
	 * with the cloudlet.
	 */
	protected int controlValueSlo;
	/**
	 * Group id of the target VM, then file name, then VMs due to receive a replica. getFileReplica
	 * fills it; processingStrategy empties it when a cloudlet of that group requests the file.
	 */
	protected HashMap<Integer, HashMap<String,ArrayList<Vm>>> futureReplication;
	/**
	 * Number of (violating cloudlet, required file) pairs since the group's last reset; the
	 * denominator of the share computed in getProblematicFile.
	 */
	protected HashMap<Integer, Integer> nbViolationsInSample;
	/**
	 * One entry per required file of each violating cloudlet; processingStrategy only checks
	 * whether it is empty and clears it.
	 */
	protected HashMap<Integer, List<String>> fileThatViolateSlo;
	protected HashMap<Integer, List<Vm>> vmThatViolateSlo;
	/**
	 * Indexed [vm id][file index]; 1 where the VM held the file after initial replication, so the
	 * deletion branch never removes those copies.
	 */
	static int[][] staticIndividual;
	/**
	 * Current placement in the same layout, set to 1 when a replica is added and 0 when one is
	 * deleted.
	 */
	protected int[][] newIndividual;
	
	/**
	 * Group, then file name, then VM id, then number of violations counted for that pair.
	 */
	protected HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> fileAndVmThatViolateSlo;
	
	private String pathFileCC=System.getProperty("user.dir")+"experience/output/CorrDCWD/";
	private FileWriter fileCC;
	/**
	 * resultCloudletList and resultCCList are parallel: entry i of each belongs to the same
	 * cloudlet.
	 */
	protected List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;
	
	
	public DatacenterCorrDCWD(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils,
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile, 
			boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,
				vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName=getName();
		dcName=dcName.substring(0, dcName.length()-3);
		
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		
		this.sampleSize=370;
		this.targetSize=370;
		this.target=0.025;
		this.SloCC=new HashMap<Integer, PChart>();
		futureReplication=new HashMap<Integer, HashMap<String,ArrayList<Vm>>>();
		fileThatViolateSlo= new HashMap<Integer, List<String>>();
		vmThatViolateSlo=new HashMap <Integer, List<Vm>>();
		this.fileAndVmThatViolateSlo=new HashMap<Integer, HashMap<String,HashMap<Integer,Integer>>>();
		this.nbViolationsInSample=new HashMap<Integer,Integer>();
		
		// initFile needs pathFileCC, so it must come after the path is derived.
		initFile();
	}
	
	public DatacenterCorrDCWD(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, 
			boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		
		String dcName=getName();
		dcName=dcName.substring(0, dcName.length()-3);
		
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		
		
		this.sampleSize=370;
		this.targetSize=370;
		this.target=0.025;
		this.SloCC=new HashMap<Integer, PChart>();
		futureReplication=new HashMap<Integer, HashMap<String,ArrayList<Vm>>>();
		fileThatViolateSlo= new HashMap<Integer, List<String>>();
		vmThatViolateSlo=new HashMap <Integer, List<Vm>>();
		this.fileAndVmThatViolateSlo=new HashMap<Integer, HashMap<String,HashMap<Integer,Integer>>>();
		this.nbViolationsInSample=new HashMap<Integer,Integer>();
		initFile();
	}
	
	@Override
	public void shutdownEntity() {
		// Buffered chart rows are written before the parent shuts the entity down.
		printAllResults();
		super.shutdownEntity();
	}
	
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		super.dataReplicationHS(vmlist, filelist);
		List<Integer> listIdDc=new ArrayList<Integer>();
		// Rows are indexed by vm.getId(), so every VM id must be below vmlist.size().
		staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for(Vm currentVm:vmlist){
			for (int idFile=0;idFile<filelist.size();idFile++){
				File currentFile=filelist.get(idFile);
				if(currentVm.contains(currentFile)){
					staticIndividual[currentVm.getId()][idFile]=1;
					newIndividual[currentVm.getId()][idFile]=1;
				}
				else{
					staticIndividual[currentVm.getId()][idFile]=0;
					newIndividual[currentVm.getId()][idFile]=0;
				}
			}
			// Collects each distinct group id once.
			if (!listIdDc.contains(getHierId(currentVm))){
				listIdDc.add(getHierId(currentVm));
			}
		}
		for (int IdDc:listIdDc){
			this.SloCC.put(IdDc, new PChart(this.sampleSize,this.activatedRule,this.target,this.targetSize));
			this.fileThatViolateSlo.put(IdDc, new ArrayList<String>());
			this.vmThatViolateSlo.put(IdDc, new ArrayList<Vm>());
			this.fileAndVmThatViolateSlo.put(IdDc, new HashMap<String, HashMap<Integer,Integer>>());
			this.nbViolationsInSample.put(IdDc,0);
		}
	}
	
	@Override
	protected void processingWithEstimation(Cloudlet cl,Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		double newFileTransferTime;
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		newFileTransferTime = getTotalTransferTime(fileTransferTime);
		// Cleared before the estimate so a stale chart value from the previous cloudlet is not
		// carried over.
		this.controlValueSlo=0;
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The estimatedFinishTime argument is replaced by the scheduler's estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl,newFileTransferTime);
		if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// The breach counter uses the scheduler estimate, before any replica transfer time is
			// added.
			if(estimatedFinishTime > this.getResponseTimeSLO()) {
				//Some SLA is breached
				this.incrementNumberOfSLABreach();
			}
			send(getId(),estimatedFinishTime,CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The returned replica transfer time is added to the finish time.
		estimatedFinishTime+=processingStrategy(cl, vm,estimatedFinishTime);
		printCloudletInfo(cl,estimatedFinishTime,newFileTransferTime);

		// Schedules tag-300 events at each whole time unit not yet covered. Example: clock 10,
		// last printed 12, finish 5.3: ceil(15.3)=16 > 12, so i runs 2..5 (times 12 to 15) and the
		// last printed value becomes 16.
		if(Math.ceil(CloudSim.clock()+estimatedFinishTime)>getLastPrintingClockValue()){
			for (int i=Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++){
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
		// controlValueSlo here is the value processingStrategy just computed for this cloudlet.
		fillFile(cl);
	}
	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Unlike the estimated path, this takes a single predicted transfer time rather than a
		// per-file list.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		this.controlValueSlo=0;
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,fileTransferTime);
		if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > this.getResponseTimeSLO()) {
				//Some SLA is breached
				this.incrementNumberOfSLABreach();
			}
			send(getId(),estimatedFinishTime,CloudSimTags.VM_DATACENTER_EVENT);
		}
		//add energy/cost of replication
		estimatedFinishTime+=processingStrategy(cl, vm, estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());		
		printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);

		if(Math.ceil(CloudSim.clock()+estimatedFinishTime)>getLastPrintingClockValue()){
			for (int i=Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++){
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
		fillFile(cl);
	}
	
	/**
	 * Feeds the group chart, then replicates or deletes according to its value, then carries out
	 * pending replicas of files this cloudlet needs. Returns the sum of predicted transfer times
	 * for replicas copied to a VM other than the requester.
	 */
	private double processingStrategy(Cloudlet cl,Vm vm,double estimatedFinishTime) {
		double result=0;
		
		this.controlValueSlo=0;
		if (estimatedFinishTime >getResponseTimeSLO()){
			// A breach adds a 1 sample and records the cloudlet's files and VM as violating.
			this.controlValueSlo+=this.SloCC.get(this.getHierId(vm)).addSample(1);
			addSloViolation(cl,vm);
		}else{
			this.controlValueSlo+=this.SloCC.get(this.getHierId(vm)).addSample(0);
		}
		// A positive chart value starts replica planning from the violations gathered since the
		// last reset.
		if (this.controlValueSlo>0){
			List<String> fileLinkedToViolations=new ArrayList<String>();
			List<Integer> vmLinkedToViolations=new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm=new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile=new ArrayList<Integer>(); 
			ArrayList<String> involvedFiles=new ArrayList<String>();
			HashMap<String,Integer> nbViolationFiles=new HashMap<String,Integer>();
			ArrayList<String> replicasFn=new ArrayList<String>();
			ArrayList<File> replicasFile=new ArrayList<File>();
			
			// This checks whether this group's list of violating files is empty.
			if(!this.fileThatViolateSlo.get(this.getHierId(vm)).isEmpty()){

				// Totals violations per file across VMs. Example: file f breached twice on VM 3
				// and once on VM 5 gives 3; involvedFiles and listNumberViolationFile stay aligned
				// by index.
				HashMap<String,HashMap<Integer,Integer>> tempFileAndVmThatViolateSlo=this.fileAndVmThatViolateSlo.get(this.getHierId(vm));
				for(String file:tempFileAndVmThatViolateSlo.keySet()){
					nbViolationFiles.put(file, 0);
					HashMap<Integer,Integer> vmViolations=tempFileAndVmThatViolateSlo.get(file);
					for (int vmId:vmViolations.keySet()){
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}

				// Chooses files until they cover at least 80% of the group's counted violations.
				replicasFn=this.getProblematicFile(involvedFiles,listNumberViolationFile,0.8,this.getHierId(vm));
				// Takes the File object from the first active VM storing each name; a name held by
				// no active VM gets no replica.
				for (String filename:replicasFn){
					for(Vm tempStor:this.activeVmList){
						if(tempStor.contains(filename)){
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}
				for (File pbFile:replicasFile){
					getFileReplica(pbFile,nbViolationFiles,this.getHierId(vm));
				}
			}else{
				System.out.println("Problematic List empty ?");
			}
			//resetSLOcounter
			this.fileThatViolateSlo.get(this.getHierId(vm)).clear();
			this.vmThatViolateSlo.get(this.getHierId(vm)).clear();
			this.fileAndVmThatViolateSlo.get(this.getHierId(vm)).clear();
			this.nbViolationsInSample.replace(this.getHierId(vm), 0);
		}
		if(this.controlValueSlo<0){
			// Starting from the current clock means only files read strictly before now qualify;
			// if none does, minLastRead stays equal to the clock and nothing is deleted.
			double minLastRead=CloudSim.clock();
			String minLastReadFile=null;
			Vm minLastReadVm=null;
			for (Vm tmpActVm:this.activeVmList){
				for (String tmpFileName:tmpActVm.getStorage().getFileNameList()){
					HarddriveStorageNew stor = (HarddriveStorageNew) tmpActVm.getStorage();
					File currentFile=stor.getFile(tmpFileName, false);
					// Only copies absent from the initial placement may be chosen.
					if((staticIndividual[tmpActVm.getId()][getIdFile(currentFile)]==0)&&(currentFile.getTransactionTime()<minLastRead)){
						minLastRead=currentFile.getTransactionTime();
						minLastReadFile=tmpFileName;
						minLastReadVm=tmpActVm;
					}
				}
			}
			if(minLastRead!=CloudSim.clock()){
				HarddriveStorageNew stor = (HarddriveStorageNew) minLastReadVm.getStorage();
				newIndividual[minLastReadVm.getId()][getIdFile(stor.getFile(minLastReadFile, false))]=0;
				minLastReadVm.deleteFileFromStorage(minLastReadFile);
				// The counter goes down by one for the deleted replica.
				this.incrementReplicationEventCounter(-1);
			}
			
		}
		
		
		// Pending replicas are carried out only when a cloudlet of the same group requests the
		// file.
		if (this.futureReplication.containsKey(this.getHierId(vm))){
			HashMap<String,ArrayList<Vm>> goodDC=this.futureReplication.get(this.getHierId(vm));
			for (String neededFile:cl.getRequiredFiles()){
				if (goodDC.containsKey(neededFile)){
					// The source is the first VM in getVmList order whose storage holds the file.
					Vm source=this.getVmThatStoreFile(neededFile);
					while(!goodDC.get(neededFile).isEmpty()){
						HarddriveStorageNew storS = (HarddriveStorageNew) source.getStorage();
						File realFile=storS.getFile(neededFile).makeReplica();
						Vm targetVm=goodDC.get(neededFile).get(0);
						// A target VM that is not active is activated before it receives the copy.
						if(!this.activeVmList.contains(targetVm)){
							this.activateVm(targetVm);
						}
						HarddriveStorageNew stor = (HarddriveStorageNew) targetVm.getStorage();
						stor.addFile(realFile);
						this.newIndividual[targetVm.getId()][this.getIdFile(realFile)]=1;
						incrementReplicationEventCounter();
						
						// A replica on the requesting VM adds energy but no transfer time; a copy
						// to another VM adds both.
						if(targetVm.getId()==vm.getId()){
							energyConsumedReplicationOnRequestor(vm, realFile.getSize());
						}else{
							double tempTime=predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm,targetVm,realFile.getSize(),tempTime);
							result+=tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// The while loop always ends with the list empty, so the file entry is
					// removed, and the group entry too once it has no files left.
					if(goodDC.get(neededFile).isEmpty()){
						this.futureReplication.get(this.getHierId(vm)).remove(neededFile);
					}
					if (this.futureReplication.get(this.getHierId(vm)).isEmpty()){
						this.futureReplication.remove(this.getHierId(vm));
					}
				}
			}
		}
		
		
		return result;
	}

	/**
	 * Each required file counts once. Example: a cloudlet needing a and b on VM 7 adds 2 to the
	 * group's count and sets a to {7:1} and b to {7:1} in the nested map.
	 */
	private void addSloViolation(Cloudlet cl,Vm vm){
		int IdDc=this.getHierId(vm);
		for (String file:cl.getRequiredFiles()){
			this.fileThatViolateSlo.get(IdDc).add(file);
			this.nbViolationsInSample.replace(IdDc,this.nbViolationsInSample.get(IdDc)+1);
			this.vmThatViolateSlo.get(IdDc).add(vm);
			if(!this.fileAndVmThatViolateSlo.get(IdDc).containsKey(file)){
				fileAndVmThatViolateSlo.get(IdDc).put(file, new HashMap<Integer,Integer>());
			}
			if(!this.fileAndVmThatViolateSlo.get(IdDc).get(file).containsKey(vm.getId())){
				this.fileAndVmThatViolateSlo.get(IdDc).get(file).put(vm.getId(), 0);
			}
			this.fileAndVmThatViolateSlo.get(IdDc).get(file).replace(vm.getId(), this.fileAndVmThatViolateSlo.get(IdDc).get(file).get(vm.getId())+1);
		}
	}
	/**
	 * Greedy choice: take the file with the most violations (strict >, so the earliest wins a
	 * tie), add its share of the sample, remove it from both lists, and repeat until the share
	 * reaches percentage. Example: counts [6,3,1] out of 10 give 0.6, then 0.9, so two files. Both
	 * argument lists are modified.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,ArrayList<Integer> listNumberViolationFile, double percentage,int IdDc){
		int maxNbViolation,maxIndex;
		String maxFile;
		int currentId;
		ArrayList<String> replicasFn=new ArrayList<String>();
		double solutionPercentage=0;
		do{
			maxNbViolation=-1;
			maxIndex=-1;
			maxFile=involvedFiles.get(0);
			for(currentId=0;currentId<listNumberViolationFile.size();currentId++){
				if(listNumberViolationFile.get(currentId)>maxNbViolation){
					maxNbViolation=listNumberViolationFile.get(currentId);
					maxIndex=currentId;
					maxFile=involvedFiles.get(currentId);
				}
			}
			solutionPercentage+=(double)(maxNbViolation)/this.nbViolationsInSample.get(IdDc);
			replicasFn.add(maxFile);
			
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		}while(solutionPercentage<percentage);
		return replicasFn;
	}
	
	/**
	 * Scores each candidate by estimated transfer time from the VM given by getVmIdInReg to the
	 * candidate, divided by file size. The TreeMap sorts scores ascending, so firstKey is the
	 * fastest per unit size; each entry holds {source id, candidate id} pairs.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile,List<Vm> storingVmList){
		TreeMap<Double,List<int[]>> bwSorting=new TreeMap<Double,List<int[]>>();
		for (Vm tempVm:storingVmList){
			Vm targetToMin=VmList.getById(getVmList(), this.getVmIdInReg(tempVm));
			double tempBwScore=this.estimateFileTransfer(tempVm, targetToMin, currentFile)/currentFile.getSize();
			if(!bwSorting.containsKey(tempBwScore)){
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			int[] srcDest={targetToMin.getId(),tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	
	private void getFileReplica(File pbFile,HashMap<String,Integer> nbViolationFiles,int IdDC){

		// Splits the group's VMs into holders of the file, VMs that hold other files and have room
		// for it, and VMs with no files.
		List<Vm> allVmStorageCandidate=this.getListOfVmInDc().get(IdDC);
		List<Vm> sourceStorage=new ArrayList<>();
		List<Vm> storageVm=new ArrayList<>();
		List<Vm> nonStorageVm=new ArrayList<>();
		for (Vm checkVm:allVmStorageCandidate){
			if(checkVm.contains(pbFile)){
				sourceStorage.add(checkVm);
			}else{
				if(checkVm.getStorage().getFileNameList().size()>0){
					if(checkVm.getStorage().getAvailableSpace()>=pbFile.getSize()){
						storageVm.add(checkVm);
					}
				}
				else{
					nonStorageVm.add(checkVm);
				}
			}
		}

		
		TreeMap<Double,List<int[]>> bwSorting=this.getBwScore(pbFile, storageVm);
		double toMinBw=0.005;

		Vm finalVm=this.getVmList().get(0);
		boolean found=false;
		if(!bwSorting.isEmpty()){
			// When even the best score is above 0.005, an empty VM is preferred: the first active
			// one, or else the first in the list, and found is set either way.
			if(bwSorting.firstKey()>toMinBw){
				if(!nonStorageVm.isEmpty()){
					finalVm=nonStorageVm.get(0);
					for (int indexVM=0;indexVM<nonStorageVm.size();indexVM++){
						if(!found){
							if(this.activeVmList.contains(nonStorageVm.get(indexVM))){
								finalVm=nonStorageVm.get(indexVM);
								found=true;
							}
						}
					}
					found=true;

				}
			}else{
				found=false;
				List<Vm>candidateVms=storageVm;
				finalVm=candidateVms.get(0);
				int idKey=0;
				int idVm=0;
				while((!found)&&(idKey<=bwSorting.size())){
					while((!found)&&(idVm<=candidateVms.size())){
						Vm tempVm=candidateVms.get(idVm);
						List<int[]> listSrcDest=bwSorting.get(bwSorting.firstKey());
						for (int[] srcDest:listSrcDest){
							if((tempVm.getId()==srcDest[1])){
								finalVm=tempVm;
								found=true;
							}
						}
						idVm++;
					}
					idKey++;
				}
			}

		}else{
			// With no scored candidates, an empty VM is used only if one of them is active.
			if(!nonStorageVm.isEmpty()){
				finalVm=nonStorageVm.get(0);
				for (int indexVM=0;indexVM<nonStorageVm.size();indexVM++){
					if(!found){
						if(this.activeVmList.contains(nonStorageVm.get(indexVM))){
							finalVm=nonStorageVm.get(indexVM);
							found=true;
						}
					}
				}
			}
		}
		// The target is listed under its own group, so the copy happens when a cloudlet of that
		// group requests the file; the same VM is not added twice for a file.
		if(found){
			if(!this.futureReplication.containsKey(this.getHierId(finalVm))){
				this.futureReplication.put(this.getHierId(finalVm), new HashMap<String,ArrayList<Vm>>());
			}
			if(!this.futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile.getName())){
				this.futureReplication.get(this.getHierId(finalVm)).put(pbFile.getName(),new ArrayList<Vm>());
			}
			if(!this.futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).contains(finalVm)){
				this.futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
			}
		}else{
			System.out.println("lol");
		}
	}
	
	/**
	 * Creates the result buffers and the output directory, then writes the CSV header and closes
	 * the file; later writes reopen it in append mode.
	 */
	private void initFile(){
		this.resultCloudletList=new ArrayList<Cloudlet>();
		this.resultCCList=new ArrayList<Integer>();
		try {
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			this.fileCC=new FileWriter(this.pathFileCC+this.getName()+".csv");
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	private void fillFile(Cloudlet cl){
		this.resultCloudletList.add(cl);
		this.resultCCList.add(this.controlValueSlo);
		
	}
	/**
	 * Appends rows in batches of 5000 and then the remainder; each cloudlet must be a
	 * CloudletForFile. The file column is the required-file list in its string form.
	 */
	protected void printAllResults() {
		System.out.println("Printing Control Chart...");
		String finalResult="";
		int idRes=0;
		for (int i=0;i<this.resultCloudletList.size();i++){
			CloudletForFile cl=(CloudletForFile) this.resultCloudletList.get(i);
			finalResult+=cl.getSendTime()+","+cl.getCloudletId()+","+cl.getRequiredFiles()+","+this.resultCCList.get(i)+ "\n";
			idRes++;

			if(idRes>=5000){
				try{
					this.fileCC=new FileWriter(this.pathFileCC+this.getName()+".csv",true);
					this.fileCC.append(finalResult);
					this.fileCC.close();
	
				}catch(IOException e){
					e.printStackTrace();
				}
				finalResult="";
				idRes=0;
				Runtime.getRuntime().gc();
				//get current available memory
				System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/(1024*1024)+"\t Total :"+Runtime.getRuntime().totalMemory()/(1024*1024));

			}
		}
		try{
			this.fileCC=new FileWriter(this.pathFileCC+this.getName()+".csv",true);
			this.fileCC.append(finalResult);
			this.fileCC.close();

		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first VM in getVmList order whose storage holds the name, or null if none does.
	 */
	protected Vm getVmThatStoreFile(String fileName){
		for (int i=0;i<this.getVmList().size();i++){
			Vm tempVm = this.getVmList().get(i);
			if(tempVm.getStorage().contains(fileName)){
				return tempVm;
			}
		}
		return null;
	}
	
	/**
	 * Applies the same target and size to the chart of every group.
	 */
	public void updateSloChart(double target, int size){
		for (int IdDc:this.SloCC.keySet()){
			this.SloCC.get(IdDc).updateControlChart(target, size);
		}
	}
	
	/**
	 * Returns the value of the first chart in key iteration order, or -1 when no chart exists yet.
	 */
	public double getSloChartTarget(){
		for (int IdDc:this.SloCC.keySet()){
			return this.SloCC.get(IdDc).getTarget();
		}
		return -1;
	}
	
	/**
	 * Same lookup as getSloChartTarget, for the sample size.
	 */
	public int getSloChartSampleSize(){
		for (int IdDc:this.SloCC.keySet()){
			return this.SloCC.get(IdDc).getSampleSize();
		}
		return -1;
	}
	
	public void setSloChartSampleSize(int sampleSize){
		for (int IdDc:this.SloCC.keySet()){
			this.SloCC.get(IdDc).setSampleSize(sampleSize);
		}
	}
	
}
