/*
 * Extends a datacenter with a control chart over response-time SLO breaches and uses that chart to
 * trigger file replication. Each request goes through processingWithEstimation or
 * processingWithoutEstimation. Both submit the request to the VM scheduler, record any SLO breach
 * and then call processingStrategy. That method feeds one 0/1 sample per request to SloCC and, at
 * the end of each sample window, ranks the files and VMs behind the breaches. When the chart's
 * return value is positive, it copies the top files to VMs in the affected regions and returns the
 * summed transfer time, which is added to the request's finish time. Each request then becomes a
 * row in a per-datacenter CSV file created at construction.
 */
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

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.core.CloudSimTags;
import setup.HarddriveStorageNew;

public class DatacenterE2ARSCC extends DatacenterEOSpea2FFNoBN{
	
	private int[] activatedRule = {1,2,4,5};
	
	/**
	 * Starting sample size, target size and target passed to SloCC. sampleSize is not read after
	 * construction, because the window check uses SloCC.getSampleSize().
	 */
	int sampleSize;
	int targetSize;
	double target;
	UChart SloCC;
	/**
	 * Sum of SloCC.addSample results for the latest request. A positive value allows replication,
	 * and the value is written to that request's CSV row.
	 */
	protected int controlValueSlo;
	/**
	 * Requests seen in the current window; reset to 0 when it reaches the chart's sample size.
	 */
	protected int currentSample;
	/**
	 * Grows by one per required file of each breaching request, so it equals the length of both
	 * lists below and is the denominator of the 80% coverage share.
	 */
	protected int nbViolationsInSample;
	/**
	 * Parallel breach records for the current window: entry i of this list and of vmThatViolateSlo
	 * come from the same request. Both are cleared at the end of a window that had breaches.
	 */
	protected List<String> fileThatViolateSlo;
	protected List<Vm> vmThatViolateSlo;
	
	/**
	 * Default folder, replaced in both constructors by a path derived from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir")+"experience/output/PerfBwNbCC/";
	private FileWriter fileCC;

	public DatacenterE2ARSCC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		
		String dcName = getName();
		// Drops the last three characters of the datacenter name; a name shorter than three
		// characters makes substring throw.
		dcName = dcName.substring(0, dcName.length()-3);
		// Replaces the file part of a result path with a CC folder. With a trimmed name Europe and
		// wayToResult out/Europe2/run/stats.csv, the group Europe2/run is kept and the path
		// becomes out/Europe2/run/CC/. Without a match, pathFileCC stays equal to wayToResult.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		
		this.sampleSize = 100;
		this.targetSize = 100;
		this.target = 0.04;
		
		this.SloCC = new UChart(sampleSize, activatedRule, target, targetSize);
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.currentSample = 0;
		this.nbViolationsInSample = 0;
		
		// Must run after pathFileCC is set, since it creates the folder and the CSV header there.
		initFile();
	}

	/**
	 * Same chart and output setup as the first constructor, built on the shorter parent
	 * constructor.
	 */
	public DatacenterE2ARSCC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		String dcName = getName();
		dcName = dcName.substring(0, dcName.length()-3);
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		
		this.sampleSize = 100;
		this.targetSize = 100;
		this.target = 0.04;
		
		this.SloCC = new UChart(this.sampleSize, this.activatedRule, this.target, this.targetSize);
		this.fileThatViolateSlo = new ArrayList<String>();
		this.vmThatViolateSlo = new ArrayList<Vm>();
		this.currentSample = 0;
		this.nbViolationsInSample = 0;
		
		initFile();
	}
	
	/**
	 * Handles a request whose per-file transfer times were estimated beforehand; their total is
	 * passed to the scheduler as the request's transfer delay.
	 */
	protected void processingWithEstimation(Cloudlet cl, Vm vm, 
											   List<double[]> fileTransferTime, 
											   double estimatedFinishTime) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// a-t-on besoin de "predictfiletransfer"?
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		this.controlValueSlo = 0;

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The scheduler's result replaces the estimatedFinishTime passed in.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		// Zero, negative or infinite finish times count no breach and schedule no event. The
		// completion event uses the time before the replication delay is added below.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)){
            if (estimatedFinishTime > getResponseTimeSLO()){
                incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
        }
		getCloudletExecutionCost(cl.getCloudletLength());
		// The replication delay is added to this request's finish time.
		estimatedFinishTime+=processingStrategy(cl, vm, estimatedFinishTime);

		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		// Schedules tag-300 self events at whole-second delays, starting from the last second
		// already covered. Example: with clock 10, last value 12 and finish 4.3, ceil(14.3)=15 >
		// 12, so events go out at delays 2, 3 and 4, and the last value becomes 15.
		if (Math.ceil(CloudSim.clock()+estimatedFinishTime) > this.getLastPrintingClockValue()){
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
	           	schedule(getId(), i, 300);
	        }
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
		
		// Runs after processingStrategy so that the row carries this request's control value.
		fillFile(cl);
	}
	
	/**
	 * Same flow as processingWithEstimation, but the transfer time is predicted here from the VM
	 * and the required files. The execution cost is charged after the strategy instead of before
	 * it.
	 */
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		this.controlValueSlo = 0;
		
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)){
            if (estimatedFinishTime > getResponseTimeSLO()){
                incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
        }
		// SLO control chart update and replication strategy
		estimatedFinishTime+=processingStrategy(cl, vm, estimatedFinishTime);

		getCloudletExecutionCost(cl.getCloudletLength());
		
	    printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);	
		
		if (Math.ceil(CloudSim.clock()+estimatedFinishTime) > this.getLastPrintingClockValue()){
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
	           	schedule(getId(), i, 300);
	        }
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
		
		fillFile(cl);
	}
	
	/**
	 * Adds one sample to SloCC, closes the window when it is full and replicates the chosen files.
	 * Returns the summed replica transfer time, or 0 when nothing is copied.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime) {
		
		double result = 0;
		ArrayList<String> replicasFn = new ArrayList<>();
		ArrayList<Vm> issuedVm = new ArrayList<>();
		this.controlValueSlo = 0;
		
		if (estimatedFinishTime > getResponseTimeSLO()){
			// A breaching request adds one record per required file, so a request needing three
			// files weighs three in the counts below.
			controlValueSlo += SloCC.addSample(1);
			for (String file : cl.getRequiredFiles()) {
				fileThatViolateSlo.add(file);
				nbViolationsInSample++;
				vmThatViolateSlo.add(vm);
			}
		} else 
			controlValueSlo += SloCC.addSample(0);
			
		currentSample++;
		// Window length follows SloCC, so setSloChartSampleSize takes effect here.
		if (currentSample >= SloCC.getSampleSize()) {
			currentSample = 0;
			ArrayList<Integer> numberOfViolations = new ArrayList<>();
			ArrayList<String> involvedFiles = new ArrayList<>();
			// With no breaches in the window, nothing is ranked.
			if (!fileThatViolateSlo.isEmpty()) {
				// Counts breaches per file in first-seen order, with involvedFiles and
				// numberOfViolations kept as parallel lists.
				for (String fileName: fileThatViolateSlo) {
					if (!involvedFiles.contains(fileName)) {
						involvedFiles.add(fileName);
						numberOfViolations.add(1);
					} else {
						numberOfViolations.set(involvedFiles.indexOf(fileName), numberOfViolations.get(involvedFiles.indexOf(fileName)) + 1);
					}
				}
				double solutionPercentage = 0;
				// Repeatedly takes the most-breached file, with ties going to the earliest seen,
				// until the picked files cover at least 80% of breach records. Example: with 10
				// records and A=5, B=3, C=2, A gives 0.5 and B brings the share to 0.8, so the
				// loop stops with A and B.
				while(true) {
					int maxNbViolation = -1;
					int maxIndex = -1;
					String maxFile = involvedFiles.get(0);
					int currentId = 0;
					for (Integer i: numberOfViolations) {
						if (i > maxNbViolation) {
							maxNbViolation = i;
							maxIndex = currentId;
							maxFile = involvedFiles.get(currentId);
						}
						currentId++;
					}
					solutionPercentage += (double)maxNbViolation / nbViolationsInSample;
					replicasFn.add(maxFile);
					numberOfViolations.remove(maxIndex);
					involvedFiles.remove(maxIndex);
					if (solutionPercentage < 0.8) // keep the files covering 80% of the SLO violations
						continue;
					else
						break;
				}
			
				// Same ranking over the VMs that served breaching requests. Their regions decide
				// where replicas may go.
				numberOfViolations = new ArrayList<>();
				ArrayList<Vm> involvedVms = new ArrayList<>();
				for (Vm sloViolationsVm: vmThatViolateSlo) {
					if (!involvedVms.contains(sloViolationsVm)) {
						involvedVms.add(sloViolationsVm);
						numberOfViolations.add(1);
					} else {
						numberOfViolations.set(involvedVms.indexOf(sloViolationsVm), numberOfViolations.get(involvedVms.indexOf(sloViolationsVm)) + 1);
					}
				}
				solutionPercentage = 0;
				while(true) {
					int maxNbViolation = -1;
					int maxIndex = -1;
					Vm maxVm = involvedVms.get(0);
					int currentId = 0;
					for (Integer i: numberOfViolations) {
						if (i > maxNbViolation) {
							maxNbViolation = i;
							maxIndex = currentId;
							maxVm = involvedVms.get(currentId);
						}
						currentId++;
					}
					solutionPercentage += (double)maxNbViolation / nbViolationsInSample;
					issuedVm.add(maxVm);
					numberOfViolations.remove(maxIndex);
					involvedVms.remove(maxIndex);
					if (solutionPercentage < 0.8) // keep the VMs covering 80% of the SLO violations
						continue;
					else
						break;
				}
		
				// Reset of File CDS and VM CDS
				fileThatViolateSlo.clear();
				vmThatViolateSlo.clear();
				nbViolationsInSample = 0;
			}
		}
		
		// replicasFn is filled only when this call closed a window. A positive chart value on any
		// other request copies nothing.
		if (controlValueSlo > 0) {
			for (String currentFileName: replicasFn) {
				List<Vm> allVmStorageCandidate = this.getVmList();
				List<Vm> storageVm = new ArrayList<>();
				List<Vm> nonStorageVm = new ArrayList<>();
				List<Vm> sourceStorage = new ArrayList<>();
				// Splits the VMs into three groups. Holders of the file become sources. Any other
				// VM counts only if it shares a region with a picked VM, and then goes to
				// storageVm if its storage holds data or to nonStorageVm if it is empty.
				for (Vm checkVm: allVmStorageCandidate) {
					if (checkVm.contains(currentFileName)) {
						sourceStorage.add(checkVm);
					} else {
						boolean validRegion = false;
						for (Vm vmSlo: issuedVm) {
							if (vmSlo.getRegion() == checkVm.getRegion()) {
								validRegion = true;
								break;
							}
						}
						if (validRegion) {
							if (checkVm.getStorage().getCapacity() != checkVm.getStorage().getAvailableSpace())
								storageVm.add(checkVm);
							else
								nonStorageVm.add(checkVm);
						}
					}
				}				
				// The replica is copied from the first holder's storage, so at least one VM must
				// hold the file.
				HarddriveStorageNew stor = (HarddriveStorageNew) sourceStorage.get(0).getStorage();
		        File tempReplicas = stor.getFile(currentFileName, false).makeReplica();
		        tempReplicas.setTransactionTime(CloudSim.clock());
		        
		        List<Vm> tempVmList = new ArrayList<>();
		        // Candidates among the used VMs need room for the replica and must not already
		        // hold it.
		        for (Vm tempVm: storageVm) {
		        	if (tempVm.getStorage().getAvailableSpace() >= tempReplicas.getSize() && !tempVm.contains(tempReplicas))
		        		tempVmList.add(tempVm);
		        }
		        if (tempVmList.isEmpty()) {
		        	System.out.println("fuck");
		        }
		        
		        TreeMap<Double, List<int []>> bwSorting = new TreeMap<>();
		        double replicaTransferTime = 0.0;
		        double bandwidthScore = 0.0;
		        Vm finalVm = this.getVmList().get(0);
		        
		        boolean found = false;
		        // For each candidate, keeps the source with the lowest estimated transfer time per
		        // size unit. Candidates are grouped in the TreeMap by that score, so firstKey is
		        // the best score.
		        for (Vm tempVm: tempVmList) {
	        			double minBwScore = -1.0;
	        			int minVmSrc = -1;
	        			for (Vm srcVm: sourceStorage) {
	        				bandwidthScore = estimateFileTransfer(tempVm, srcVm, tempReplicas)/tempReplicas.getSize();
	        				if (minBwScore < 0 || (minBwScore > bandwidthScore)) {
	        					minBwScore = bandwidthScore;
	        					minVmSrc = srcVm.getId();
	        				}
	        			}
	        			if (!bwSorting.containsKey(minBwScore))
	        				bwSorting.put(minBwScore, new ArrayList<int []>());
	        			int [] srcDest = new int[] {minVmSrc,tempVm.getId()}; 
	        			bwSorting.get(minBwScore).add(srcDest);
        		}
		        
		        if (!bwSorting.isEmpty()) {
		        	// If even the best score exceeds 0.005, an empty VM is used instead. That is
		        	// the first in-region empty VM, or else the last VM anywhere that is neither a
		        	// source nor in storageVm and has empty storage.
		        	if (bwSorting.firstKey() > 0.005) {	 
		        		if (nonStorageVm.isEmpty()) {
		        			for (Vm otherVm: this.getVmList()) {
		        				if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)
		        						&& otherVm.getStorage().getCapacity() == otherVm.getStorage().getAvailableSpace()) {
		        					finalVm = otherVm;
		        					found = true;
		        				}
		        			}
		        		} else {
		        			finalVm = nonStorageVm.get(0);
		        			found = true;
		        		}
		        	} else {
		        		// Otherwise picks the first candidate, in tempVmList order, whose id is in
		        		// the best-score group.
		        		found = false;
		        		List<Vm> candidateVms = tempVmList;
		        		int idVm = 0;
		        		finalVm = candidateVms.get(idVm);
		        		for (int idKey = 0 ; !found && idKey <= bwSorting.size(); idKey++) {
		        			for(; !found && idVm <= candidateVms.size(); idVm++) {
		        				Vm tempVm = candidateVms.get(idVm);
		        				List<int []> listSrcDest = bwSorting.get(bwSorting.firstKey());
		        				for (int []srcDest: listSrcDest) {
		        					if (tempVm.getId() == srcDest[1]) {
		        						finalVm = tempVm;
				        				found = true;
		        					}
		        				}
		        			}
		        		}
		        	}
		        } else {
		        	// No candidate fits, so the same empty-storage fallback as above applies.
		        	if (nonStorageVm.isEmpty()) {
	        			for (Vm otherVm: this.getVmList()) {
	        				if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm)
	        						&& otherVm.getStorage().getCapacity() == otherVm.getStorage().getAvailableSpace()) {
	        					finalVm = otherVm;
	        					found = true;
	        				}
	        			}
	        		} else {
	        			finalVm = nonStorageVm.get(0);
	        			found = true;
	        		}
		        }
		        
		        if (found) {
	            	// Picks the source with the lowest delay plus size over bandwidth from
	            	// NetworkTopology. The returned time then comes from predictTransferTime for
	            	// that source.
	            	double minBwTime = -1.0;
	            	Vm minSrcVm = sourceStorage.get(0);
	        		for (Vm srcVm: sourceStorage) {
	        			replicaTransferTime = NetworkTopology.getDelay(srcVm.getId(), finalVm.getId())+ tempReplicas.getSize()/NetworkTopology.getBandwidth(srcVm.getId(),finalVm.getId());
	        			if (minBwTime < 0 || (minBwTime > replicaTransferTime)) {
	        				minBwTime = replicaTransferTime;
	        				minSrcVm = srcVm;
	        			}
	        		}
	        		HarddriveStorageNew storf = (HarddriveStorageNew) finalVm.getStorage();
				    storf.addFile(tempReplicas);
				    incrementReplicationEventCounter();
			        replicaTransferTime = predictTransferTime(minSrcVm, finalVm, tempReplicas);
			        						
					// All three branches charge the same transfer and replication energy.
					if (minSrcVm.getRegion() != finalVm.getRegion()) {
						energyConsumedFileTransferAnotherVM(minSrcVm, finalVm, tempReplicas.getSize(), replicaTransferTime,true);
						energyConsumedReplicationOnRequestor(finalVm , tempReplicas.getSize());
					}else if (minSrcVm.getSubRegion() != finalVm.getSubRegion()) {
						energyConsumedFileTransferAnotherVM(minSrcVm, finalVm, tempReplicas.getSize(), replicaTransferTime,true);
						energyConsumedReplicationOnRequestor(finalVm , tempReplicas.getSize());
					} else {
						energyConsumedFileTransferAnotherVM(minSrcVm, finalVm, tempReplicas.getSize(), replicaTransferTime, true);
						energyConsumedReplicationOnRequestor(finalVm , tempReplicas.getSize());
					}
					// Summed over the copied files; the caller adds this to the request's finish
					// time.
					result += replicaTransferTime;
		        } else {
		        	System.out.println("lol");
				}
			}
		}
		return result;
	}

	/**
	 * Creates the CC folder with mkdir, which makes one level only, so its parent must exist. Then
	 * writes the header, truncating any earlier file with the same name.
	 */
	private void initFile() {
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			
			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			
			fileCC = new FileWriter(pathFileCC + getName() + ".csv");
			fileCC.append("Time" + "," + "ID" + "," + "File" + "," + "controlSlo" + '\n');
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reopens the file in append mode for each row, and close writes the row out before returning.
	 * The file list is written in its toString form.
	 */
	private void fillFile(Cloudlet cl) {
		try {
			fileCC = new FileWriter(pathFileCC + getName() + ".csv", true);
			fileCC.append(CloudSim.clock() +","+ cl.getCloudletId() +","+ cl.getRequiredFiles() +","+ controlValueSlo + '\n');
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates to SloCC, which processingStrategy reads on every request.
	 */
	public void updateSloChart(double target, int size) {
		SloCC.updateControlChart(target, size);
	}
	
	public double getSloChartTarget() {
		return SloCC.getTarget();
	}
	
	public int getSloChartSampleSize() {
		return SloCC.getSampleSize();
	}
	
	/**
	 * Changes the window length used by processingStrategy from the next request on.
	 */
	public void setSloChartSampleSize(int sampleSize) {
		SloCC.setSampleSize(sampleSize);
	}
}
