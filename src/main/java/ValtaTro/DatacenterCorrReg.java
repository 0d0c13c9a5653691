/*
 * Adds control-chart-driven replication to a CloudSim datacenter: each processed cloudlet feeds
 * one sample into a PChart kept per region, 1 when its estimated finish time exceeds the
 * response-time SLO and 0 otherwise. Violations are tallied per region by file and VM until the
 * chart's addSample returns a positive value. At that point the files covering at least 80% of the
 * tallied violations are chosen, then, for each file, the DCs covering 80% of its violations, and
 * one target VM per DC is recorded in futureReplication. The copies are made only later, when a
 * cloudlet needing the file runs on a VM of that DC, and their transfer time is added to that
 * cloudlet's finish time. dataReplicationHS must run before any cloudlet is processed, since it
 * creates the charts and buffers. Each cloudlet's control value is buffered and written to a CSV
 * at shutdown.
 */
package ValtaTro;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import bribeDor.PChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.lists.VmList;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

/**
 * With control chart for creating replica/new vm
 *
 */
public class DatacenterCorrReg extends DatacenterSLOSpea2FFNoBN {

	/**
	 * Passed unchanged to every PChart built in dataReplicationHS.
	 */
	private int[] activatedRule = {1,2,4,5};
	/**
	 * Sample size, target size and target are read only when the charts are created; later changes
	 * go through the SloCC setters and do not update these fields.
	 */
	int sampleSize;
	int targetSize;
	double target;

	/**
	 * One chart per region id, keyed by Vm.getRegion().
	 */
	HashMap<Integer, PChart> SloCC;
	
	/**
	 * Value returned by addSample for the cloudlet being processed; reset to 0 before each
	 * cloudlet and logged by fillFile.
	 */
	protected int controlValueSlo;
	
	/**
	 * Replicas planned but not yet made: hier id of the target VM's DC, then file name, then the
	 * VMs due to receive a copy.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication; 
	protected HashMap<Integer, List<Integer>> regListIdDc;
	/**
	 * Per region, one count per required file of each violating cloudlet since the last reset, so
	 * it always equals the sum of the counts in fileAndVmThatViolateSlo for that region.
	 */
	protected HashMap<Integer, Integer> nbViolationsInSample;
	/**
	 * Per region, one file name per required file of each violating cloudlet, duplicates kept;
	 * only checked for emptiness.
	 */
	protected HashMap<Integer, List<String>> fileThatViolateSlo;
	/**
	 * Per region, the VM once per required file of each violating cloudlet, so a VM can appear
	 * many times.
	 */
	protected HashMap<Integer, List<Vm>> vmThatViolateSlo;
	
	/**
	 * Static, so all instances share the last matrix built; rows are VM ids, columns are file
	 * indexes, 1 where the VM held the file after initial placement.
	 */
	static int[][] staticIndividual;
	/**
	 * Same shape as staticIndividual, but also set to 1 as replicas are made in
	 * processingStrategy.
	 */
	protected int[][] newIndividual;
	
	/**
	 * Per region, file name to VM id to number of violations in which that VM required that file.
	 */
	protected HashMap<Integer, HashMap<String, HashMap<Integer,Integer>>> fileAndVmThatViolateSlo;
	
	/**
	 * Replaced in both constructors before initFile reads it.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/CorrReg/";
	private FileWriter fileCC;
	/**
	 * Kept parallel to resultCCList: index i holds a cloudlet and the control value logged for it.
	 */
	protected List<Cloudlet> resultCloudletList; 
	protected List<Integer> resultCCList; 
	
	
	public DatacenterCorrReg(String name,//
							DatacenterCharacteristics characteristics,//
							VmAllocationPolicy vmAllocationPolicy, //
							double schedulingInterval,
							int nbVmPerHost, int nbVmPerDc,int nbVmPerReg,
							HashMap<Integer, Double[]> energyProfils
							,HashMap<Integer, Integer> vmEnergyProfile
							,HashMap<Integer, Double[]> costProfils
							,HashMap<Integer, Integer> vmCostProfile, 
							boolean print,
							String wayToResult
			) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,
				nbVmPerDc,nbVmPerReg,energyProfils,vmEnergyProfile,
				costProfils, vmCostProfile, print,wayToResult);
		
		// The CSV folder is derived from the result path and the datacenter name with its last
		// three characters removed.
		String dcName = this.getName();
		
		dcName = dcName.substring(0, dcName.length() - 3);
		// Keeps the "<name>.../..." part before the final CSV file name and appends "/CC/"; for a
		// stripped name "Dc" and a path ending "Dc1/run/out.csv" the result ends "Dc1/run/CC/". If
		// nothing matches, replaceAll returns wayToResult unchanged.
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		SloCC = new HashMap<Integer, PChart>();
		futureReplication = new HashMap<Integer,HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer, List<String>>();
		vmThatViolateSlo = new HashMap<Integer, List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer, HashMap<String,HashMap<Integer,Integer>>>();
		this.nbViolationsInSample = new HashMap<Integer, Integer>();
		regListIdDc = new HashMap<Integer, List<Integer>>();
		// Must come after pathFileCC is set, since it creates that folder and writes the CSV
		// header.
		initFile();
	}
	
	public DatacenterCorrReg(String name,//
			DatacenterCharacteristics characteristics,//
			VmAllocationPolicy vmAllocationPolicy, //
			double schedulingInterval,
			int nbVmPerHost,
			boolean print,
			String wayToResult
			) throws Exception {
		// Same setup as the other constructor, built on the shorter parent constructor.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print,wayToResult);

		String dcName = this.getName();
		
		dcName = dcName.substring(0, dcName.length() - 3);
		this.pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		this.sampleSize = 370;
		this.targetSize = 370;
		this.target = 0.025;
		SloCC = new HashMap<Integer, PChart>();
		futureReplication = new HashMap<Integer,HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo = new HashMap<Integer, List<String>>();
		vmThatViolateSlo = new HashMap<Integer, List<Vm>>();
		fileAndVmThatViolateSlo = new HashMap<Integer, HashMap<String,HashMap<Integer,Integer>>>();
		this.nbViolationsInSample = new HashMap<Integer, Integer>();
		regListIdDc = new HashMap<Integer, List<Integer>>();
		initFile();
	}

	@Override
	public void shutdownEntity() {
		// Flushes the buffered control values before the parent shuts the entity down.
		printAllResults();
		super.shutdownEntity();
	}
	
	/**
	 * Place various replicas according to pointed replication algorithm.
	 * 
	 * @param vmlist
	 *            the vmlist
	 * @param filelist
	 *            the filelist
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// Builds the placement matrices after the parent has placed files, then creates one chart
		// and empty violation buffers per region found in vmlist. Rows are indexed by VM id, so
		// every id must lie in 0..vmlist.size()-1. Calling it again replaces the charts and
		// buffers of each region it finds.
		super.dataReplicationHS(vmlist, filelist);
		List<Integer> listIdReg  = new ArrayList<Integer>();
		DatacenterCorrReg.staticIndividual = new int[vmlist.size()][filelist.size()];
		newIndividual = new int[vmlist.size()][filelist.size()];
		for(Vm currentVm : vmlist)
		{
			for(int idFile=0;idFile<filelist.size();idFile++)
			{
				File currentFile = filelist.get(idFile);
				if(currentVm.contains(currentFile))
				{
					DatacenterCorrReg.staticIndividual[(currentVm.getId())][idFile] = 1;
					newIndividual[(currentVm.getId())][idFile] = 1;
				}
				else
				{
					DatacenterCorrReg.staticIndividual[(currentVm.getId())][idFile] = 0;
					newIndividual[(currentVm.getId())][idFile] = 0;
				}
			}
			if(!listIdReg.contains(currentVm.getRegion())){
				listIdReg.add(currentVm.getRegion());
				regListIdDc.put(currentVm.getRegion(), new ArrayList<Integer>());
			}
			// Records each DC hier id once per region.
			if(!regListIdDc.get(currentVm.getRegion()).contains(this.getHierId(currentVm))) regListIdDc.get(currentVm.getRegion()).add(this.getHierId(currentVm));
		}
		
		for (int IdReg : listIdReg)
		{
			this.SloCC.put(IdReg, new PChart(sampleSize, activatedRule, target, targetSize));
			this.fileThatViolateSlo.put(IdReg, new ArrayList<String>());
			this.vmThatViolateSlo.put(IdReg, new ArrayList<Vm>());
			this.fileAndVmThatViolateSlo.put(IdReg, new HashMap<String,HashMap<Integer,Integer>>());
			this.nbViolationsInSample.put(IdReg, 0);
		}
		
	}
	
	/**
	 * The passed estimatedFinishTime is overwritten by the scheduler's estimate. The completion
	 * event is sent with that estimate, while the replication time from processingStrategy is only
	 * added to the printed and scheduled value. An infinite estimate skips the breach counter and
	 * the event, but processingStrategy still counts it as a violation sample.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl,  Vm vm, List<double[]> fileTransferTime,double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		controlValueSlo = 0;
		// Runs before submission, on the original per-file transfer times.
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);	
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if this cloudlet is in the exec queue
			if (estimatedFinishTime > this.getResponseTimeSLO()) { // this cloudlet might violate the SLA
				this.incrementNumberOfSLABreach(); //increment the SLA breach
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime += processingStrategy(cl,vm, estimatedFinishTime);
		
		 printCloudletInfo(cl, estimatedFinishTime,newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		// Records the control value that processingStrategy left in controlValueSlo.
		fillFile(cl);
	}
	
	/**
	 * Same flow as processingWithEstimation, but the transfer time is predicted here, and the
	 * execution cost is read after the replication step instead of before it.
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl,  Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime;
		controlValueSlo = 0;
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if this cloudlet is in the exec queue
			if (estimatedFinishTime > this.getResponseTimeSLO()) { // this cloudlet might violate the SLA
				this.incrementNumberOfSLABreach(); //increment the SLA breach
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime,fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}
	
	/**
	 * Feeds one sample to the region's chart, plans replicas when the chart signals, then makes
	 * any planned replicas of this cloudlet's files for the DC of vm. Returns the sum of predicted
	 * transfer times of copies made onto VMs other than vm; copies onto vm itself add nothing.
	 * Needs dataReplicationHS to have registered vm's region, otherwise SloCC.get returns null.
	 */
	private double processingStrategy(Cloudlet cl, Vm vm, double estimatedFinishTime)
	{
		double result = 0;
		controlValueSlo = 0;
		if (estimatedFinishTime > this.getResponseTimeSLO()) { // this cloudlet might violate the SLA
			controlValueSlo += SloCC.get(vm.getRegion()).addSample(1);
			// Recorded before planning, so the current violation is part of the tallies used
			// below.
			addSloViolation(cl,vm);
		}
		else controlValueSlo += SloCC.get(vm.getRegion()).addSample(0);
		
		if(controlValueSlo > 0){
			List<String> fileLinkedToViolations = new ArrayList<String>();
			List<Integer> vmLinkedToViolations = new ArrayList<Integer>();
			List<Integer> nbViolationsFileVm = new ArrayList<Integer>();
			ArrayList<Integer> listNumberViolationFile= new ArrayList<Integer>();
			ArrayList<String> involvedFiles= new ArrayList<String>();
			HashMap<String, Integer> nbViolationFiles= new HashMap<String, Integer>();
			ArrayList<String> replicasFn = new ArrayList<String>();
			ArrayList<File> replicasFile = new ArrayList<File>();
			// This checks only this region's buffer, so planning runs only when this region has
			// recorded a violation since its last reset.
			if(!this.fileThatViolateSlo.get(vm.getRegion()).isEmpty())
			{
				// Flattens the region's tallies. Example: file a violated twice on VM 3 and once
				// on VM 5, file b once on VM 3, gives involvedFiles [a, b] and
				// listNumberViolationFile [3, 1], with nbViolationsInSample equal to 4.
				HashMap<String, HashMap<Integer,Integer>> TempfileAndVmThatViolateSlo = this.fileAndVmThatViolateSlo.get(vm.getRegion());
				for(String file : TempfileAndVmThatViolateSlo.keySet())
				{
					nbViolationFiles.put(file, 0);
					HashMap<Integer,Integer> vmViolations = TempfileAndVmThatViolateSlo.get(file);
					for (int vmId : vmViolations.keySet())
					{
						fileLinkedToViolations.add(file);
						vmLinkedToViolations.add(vmId);
						nbViolationsFileVm.add(vmViolations.get(vmId));
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));						
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}
				
				// With the example above, a alone covers 3/4 = 0.75 < 0.8, so b is also taken and
				// both are returned.
				replicasFn = this.getProblematicFile(involvedFiles, listNumberViolationFile,0.8,vm.getRegion());
				//placer replicas
				for(String filename : replicasFn)
				{
					for(Vm tempStor : this.activeVmList)
					{
						if(tempStor.contains(filename))
						{
							replicasFile.add(tempStor.getStorage().getFile(filename));
							break;
						}
					}
				}
				for(File pbFile : replicasFile)
				{
					getFileReplica(pbFile,nbViolationFiles,vm.getRegion());
				}
					
			}
			else
			{
				// Reached when the chart signals while the region has no violation buffered, for
				// example on a 0 sample.
				System.out.println("Problematic List empty ?");
			}
			// Any signal clears the region's tallies, so the next planning sees only violations
			// recorded after this cloudlet.
			this.fileThatViolateSlo.get(vm.getRegion()).clear();
			this.vmThatViolateSlo.get(vm.getRegion()).clear();
			this.fileAndVmThatViolateSlo.get(vm.getRegion()).clear();
			this.nbViolationsInSample.replace(vm.getRegion(), 0);
		}
		
		//Compléter les fileReplica
		if(this.futureReplication.containsKey(this.getHierId(vm)))
		{
			HashMap<String,ArrayList<Vm>> goodDC = this.futureReplication.get(this.getHierId(vm));
			for(String neededFile : cl.getRequiredFiles())
			{
				if(goodDC.containsKey(neededFile))
				{
					// The source is the first VM in getVmList holding the file, whether or not it
					// is active.
					Vm source = getVmThatStoreFile(neededFile);
					while(!goodDC.get(neededFile).isEmpty())
					{
						HarddriveStorageNew storS= (HarddriveStorageNew)source.getStorage();
						File realFile = storS.getFile(neededFile).makeReplica();
						Vm targetVm = goodDC.get(neededFile).get(0);
						// A planned target may be inactive and is activated before receiving the
						// copy.
						if(!this.activeVmList.contains(targetVm))
						{
							this.activateVm(targetVm);
						}
						HarddriveStorageNew stor = ((HarddriveStorageNew)targetVm.getStorage());
						stor.addFile(realFile);
						// Keeps the parent's file-to-VM index and newIndividual in step with the
						// new copy.
						this.vmStoringFile.get(realFile.getName()).add(targetVm);
						newIndividual[targetVm.getId()][this.getIdFile(realFile)] = 1;
						this.incrementReplicationEventCounter();
						if(targetVm.getId() == vm.getId()) energyConsumedReplicationOnRequestor(vm,realFile.getSize());
						else
						{
							double tempTime = predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm,targetVm, realFile.getSize(), tempTime);
							result+=tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					// The while loop has emptied the list, so the file entry is always dropped
					// here, and the DC entry too once it has no files left.
					if(goodDC.get(neededFile).isEmpty())
					{
						this.futureReplication.get(this.getHierId(vm)).remove(neededFile);
					}
					if(this.futureReplication.get(this.getHierId(vm)).isEmpty())
					{
						this.futureReplication.remove(this.getHierId(vm));
					}
				}
			}
			return result;
		}

		return result;
		
	}
	
	/**
	 * Adds one entry per required file. Example: a violating cloudlet on VM 7 needing files a and
	 * b adds 2 to the region count, adds VM 7 twice, and raises the a→7 and b→7 counts by one
	 * each.
	 */
	private void addSloViolation(Cloudlet cl, Vm vm)
	{
		int IdReg = vm.getRegion();
		for(String file : cl.getRequiredFiles())
		{
			this.fileThatViolateSlo.get(IdReg).add(file);
			this.nbViolationsInSample.replace(IdReg,this.nbViolationsInSample.get(IdReg)+1);
			this.vmThatViolateSlo.get(IdReg).add(vm);
			if(!this.fileAndVmThatViolateSlo.get(IdReg).containsKey(file)) this.fileAndVmThatViolateSlo.get(IdReg).put(file,new HashMap<Integer,Integer>());
			if(!this.fileAndVmThatViolateSlo.get(IdReg).get(file).containsKey(vm.getId())) this.fileAndVmThatViolateSlo.get(IdReg).get(file).put(vm.getId(), 0);
			this.fileAndVmThatViolateSlo.get(IdReg).get(file).replace(vm.getId(), this.fileAndVmThatViolateSlo.get(IdReg).get(file).get(vm.getId())+1);
		}
	}
	
	/**
	 * Turns the per-VM counts of one file into per-DC counts. Each VM id is counted once, although
	 * vmThatViolateSlo repeats it. Example: counts {3:2, 5:1} with VMs 3 and 5 in DC 10 give
	 * {10:3}.
	 */
	private HashMap<Integer,Integer> getCountSloFile(String pbFile,int IdReg)
	{
		HashMap<Integer,Integer> violationsVm = this.fileAndVmThatViolateSlo.get(IdReg).get(pbFile);
		HashMap<Integer,Integer> violationsDC = new HashMap<Integer,Integer>();
		List<Integer> alreadyTakenIntoAccountVm = new ArrayList<Integer>();
		int dcId;
		for(Vm currentVm :  this.vmThatViolateSlo.get(IdReg))
		{
			if(violationsVm.containsKey(currentVm.getId()) && !alreadyTakenIntoAccountVm.contains(currentVm.getId()))
			{
				alreadyTakenIntoAccountVm.add(currentVm.getId());
				dcId =  this.getHierId(currentVm);
				if(!violationsDC.containsKey(dcId)) violationsDC.put(dcId, 0);
				violationsDC.replace(dcId, violationsDC.get(dcId)+violationsVm.get(currentVm.getId()));
			}
		}
		return violationsDC;
	}
	
	/**
	 * Greedily takes the file with the most violations until the taken files cover
	 * targetPercentage of the region's violations; ties keep the earlier file. It empties its
	 * argument lists as it goes and needs involvedFiles non-empty. The counts sum to
	 * nbViolationsInSample, so the fractions reach 1.0 before the lists run out.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles, ArrayList<Integer> listNumberViolationFile, double targetPercentage, int IdReg){
		ArrayList<String> replicasFn = new ArrayList<String>();
		double solutionPercentage = 0;
		//Recuperer le plus fort, l'ajouter si il fait dépasser le target, le prendre puis le prochain jusqu'à atteindre le target (on peut avoir 1 seule redondance)
		do
		{
			int maxNbViolation = -1;
			int maxIndex = -1;
			int currentId;
			String maxFile = involvedFiles.get(0);
			for(currentId = 0 ; currentId < listNumberViolationFile.size() ; currentId++)
			{
				if(listNumberViolationFile.get(currentId) > maxNbViolation)
				{
					maxNbViolation = listNumberViolationFile.get(currentId);
					maxIndex = currentId;
					maxFile = involvedFiles.get(currentId);
				}
			}
			// Uses the count of the file just taken, so the sum grows in the same order as the
			// picks.
			solutionPercentage += ((double)maxNbViolation/(double)this.nbViolationsInSample.get(IdReg));
			replicasFn.add(maxFile);
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);
		}
		while(solutionPercentage < targetPercentage);
		
		return replicasFn;
	}
	
	/**
	 * Same greedy selection over DCs for one file, using that file's total violations; it removes
	 * chosen entries from both arguments. The per-DC counts sum to nbViolationsReg, so the loop
	 * ends before replicaDcInReg is empty.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC, List<Integer> replicaDcInReg,int nbViolationsReg, double targetPercentage){
		double solutionPercentage = 0;
		ArrayList<Integer> replicasDc = new ArrayList<Integer>();
		//Recuperer le plus fort, l'ajouter si il fait dépasser le target, le prendre puis le prochain jusqu'à atteindre le target (on peut avoir 1 seule redondance)
		do
		{
			int maxNbViolation = -1;
			int maxDcID = replicaDcInReg.get(0);
			//Parcours la liste de toute les DC
			for(int currentId = 0 ; currentId < replicaDcInReg.size();currentId++)
			{
				if(violationsDC.get(replicaDcInReg.get(currentId)) > maxNbViolation)
				{
					maxNbViolation = violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID = replicaDcInReg.get(currentId);
				}
			}
			solutionPercentage += ((double)maxNbViolation/(double)nbViolationsReg);
			replicasDc.add(maxDcID);
			//On supprime les valeurs deja ajoutées
			violationsDC.remove(maxDcID);
			// indexOf is needed because remove(int) on a List<Integer> removes by position, not by
			// value.
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));
		}
		while(solutionPercentage < targetPercentage);
		return replicasDc;
	}
	
	/**
	 * Scores each VM by the estimated transfer time to or from the VM given by getVmIdInReg,
	 * divided by the file size. The TreeMap keeps scores in ascending order, and VMs with equal
	 * scores share one list. Each pair holds that VM's id first and the scored VM's id second.
	 */
	private TreeMap<Double, List<int[]>> getBwScore(File currentFile, List<Vm> storingVmList)
	{
		TreeMap<Double, List<int[]>> bwSorting = new TreeMap<Double, List<int[]>>();
		for(Vm tempVm : storingVmList)
		{
			//SRC, DST
			Vm targetToMin = VmList.getById(this.getVmList(), this.getVmIdInReg(tempVm));
			double tempBwScore = estimateFileTransfer(tempVm, targetToMin, currentFile) / ((double) currentFile.getSize());
			if(!bwSorting.containsKey(tempBwScore)){
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			int[] srcDest = new int[]{targetToMin.getId(),tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}
	
	/**
	 * Plans at most one target VM per chosen DC for pbFile. Non-holding VMs with stored files and
	 * enough free space are candidates for reuse, and VMs with no files are empty candidates;
	 * non-holding VMs that are full are left out. If the lowest bandwidth score is at most 0.005,
	 * for example 0.003, a candidate that already has files is reused. Above that, for example
	 * 0.01, an empty VM is preferred, and the first active empty VM beats the first listed one.
	 */
	private void getFileReplica(File pbFile, HashMap<String, Integer> nbViolationFiles,int IdReg){
		List<Vm> allVmStorageCandidate;
		HashMap<Integer,Integer> violationsDC = this.getCountSloFile(pbFile.getName(),IdReg);
		ArrayList<Integer> listDc = new ArrayList<Integer>();
		int IdDc;
		for(int dcKey : violationsDC.keySet())
		{
			IdDc = dcKey;
			listDc.add(IdDc);
		}
		//Ajoute les DCs selon violationsDc (ne replique que par DC)
		ArrayList<Integer> replicasDC = this.getProblematicDC(violationsDC,listDc, nbViolationFiles.get(pbFile.getName()), 0.8);
		allVmStorageCandidate = new ArrayList<Vm>();
		for (int dcKey : replicasDC)
		{
			IdDc = dcKey;
			allVmStorageCandidate.addAll(this.getListOfVmInDc().get(IdDc));
		}
		
		//On cherche dans les machines existantes
		List<Vm> sourceStorage = new ArrayList<Vm>();
		HashMap<Integer,List<Vm>> storageDcVm = new HashMap<Integer,List<Vm>>();
		HashMap<Integer,List<Vm>> nonStorageDcVm = new HashMap<Integer,List<Vm>>();
		for (Vm checkVm : allVmStorageCandidate)
		{
			// 0-b : check if the vm is storing the file 
			if (checkVm.contains(pbFile)) { //a replica should not be stored in one VM 
				sourceStorage.add(checkVm);
			} 
			// 0-c : check if it is in affected DC, then compare the disk availability with the file size
			else if(replicasDC.contains(this.getHierId(checkVm)) )
			{
				if(!storageDcVm.containsKey(this.getHierId(checkVm))){
					storageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
					nonStorageDcVm.put(this.getHierId(checkVm), new ArrayList<Vm>());
				}
				if( checkVm.getStorage().getFileNameList().size() > 0 )
				{
					if(checkVm.getStorage().getAvailableSpace() >= pbFile.getSize() && !checkVm.contains(pbFile)) storageDcVm.get(this.getHierId(checkVm)).add(checkVm);
				}else {
					nonStorageDcVm.get(this.getHierId(checkVm)).add(checkVm);
				}
			}
		}
		
		// One replica target per affected DC
		for(int hierKey : storageDcVm.keySet())
		{
			int currentHierId = hierKey;
			List<Vm> storageVm = storageDcVm.get(currentHierId);
			List<Vm> nonStorageVm = nonStorageDcVm.get(currentHierId);
			//commencer par degager en cherchant la plus grande bande passante
			
			TreeMap<Double, List<int[]>> bwSorting = this.getBwScore(pbFile,storageVm);
			// Placeholder only; it is used only when found is true.
			Vm finalVm = this.getVmList().get(0);
			boolean found = false;
			if(!bwSorting.isEmpty() )
			{
				if(bwSorting.firstKey() > 0.005)
				{
					//Replicate on another empty vm if found
					if(!nonStorageVm.isEmpty())
					{
						finalVm = nonStorageVm.get(0);
						for(int indexVM = 0; indexVM < nonStorageVm.size() && !found ; indexVM++)
						{
							if(this.activeVmList.contains(nonStorageVm.get(indexVM)))
							{
								finalVm = nonStorageVm.get(indexVM);
								found = true;
								break;
							}
						}
						
						// Set even when no empty VM is active, so the first empty VM is used.
						found = true;
					}
				}
				else
				{
					found = false;
					Vm tempVm;
					List<Vm> candidateVms = storageVm;
					int idVm = 0;
					// A VM is always matched, because every pair in the lowest-score group was
					// built from storageVm.
					finalVm = candidateVms.get(0);
					// Choose a VM from the group with the best bandwidth score.
					for(int idKey = 0; idKey <= bwSorting.size() && !found; idKey++)
					{
						for(; idVm <= candidateVms.size() && !found; idVm++)
						{
							tempVm = candidateVms.get(idVm);
							List<int[]> listSrcDest = bwSorting.get(bwSorting.firstKey());
							for(int[] srcDest : listSrcDest)
							{
								if(tempVm.getId() == srcDest[1])
								{
									finalVm =  tempVm;
									found = true;
									break;
								}
							}
						}
					}
				}
			}
			else if(!nonStorageVm.isEmpty())
			{
				//force un replicat dans un dc, force la decompression de la datacenter
				finalVm = nonStorageVm.get(0);
				for(int indexVM = 0; indexVM < nonStorageVm.size() && !found ; indexVM++)
				{
					if(this.activeVmList.contains(nonStorageVm.get(indexVM)))
					{
						finalVm = nonStorageVm.get(indexVM);
						found = true;
						break;
					}
				}
				
				found = true;
			}
			
			if(found)
			{
				// Records the plan under the chosen VM's DC without duplicating the VM; the copy
				// is made in processingStrategy.
				if(!this.futureReplication.containsKey(this.getHierId(finalVm))) this.futureReplication.put(this.getHierId(finalVm),new HashMap<String,ArrayList<Vm>>());
				if(!this.futureReplication.get(this.getHierId(finalVm)).containsKey(pbFile.getName()))
				{
					this.futureReplication.get(this.getHierId(finalVm)).put(pbFile.getName(), new ArrayList<Vm>());
				}
				if(!this.futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).contains(finalVm)) this.futureReplication.get(this.getHierId(finalVm)).get(pbFile.getName()).add(finalVm);
			}
			else System.out.println("lol");
		}
	}
	// Printing function
	private void initFile() {
		// Creates the output folder with mkdir, which makes only the last missing directory, then
		// writes the header and closes. Later writes reopen the file in append mode.
		this.resultCloudletList = new ArrayList<Cloudlet>();
		this.resultCCList = new ArrayList<Integer>();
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
			fileCC.append("Time,ID,File,controlSlo\n");
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void fillFile(Cloudlet cl) {
		// Both lists grow together, so printAllResults can pair them by index.
		this.resultCloudletList.add(cl);
		this.resultCCList.add(controlValueSlo);
	}
	
	/**
	 * Writes the buffered control chart values of the processed cloudlets to the CSV file.
	 */
	protected void printAllResults() {
		// Every buffered cloudlet must be a CloudletForFile, since each is cast to it. Rows are
		// appended to the CSV in batches of 5000, after which garbage collection is requested and
		// memory use is printed. The rows that remain are appended at the end.
		System.out.println("Printing Control Chart...");
	    String finalResult = "";
		int idRes = 0;
		for(int i=0; i<resultCloudletList.size();i++)
		{
			CloudletForFile cl = (CloudletForFile) resultCloudletList.get(i);
			finalResult = finalResult.concat(cl.getSendTime() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles() + "," + resultCCList.get(i) + "\n");
			idRes++;
			if(idRes>=5000)
			{
				try {
					fileCC = new FileWriter(pathFileCC + getName() + ".csv", true);
					fileCC.append(finalResult);
					fileCC.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finalResult = "";
				idRes = 0;
				Runtime.getRuntime().gc();
		    	System.out.println("Used Memory: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024*1024) + "\t Total :" + (Runtime.getRuntime().totalMemory())/(1024*1024));
			}
		}
		
		try {
			fileCC = new FileWriter(pathFileCC + getName() + ".csv", true);
			fileCC.append(finalResult);
			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the VM that store the file
	 */
	protected Vm getVmThatStoreFile(String fileName) {
		// Scans getVmList in order, including inactive VMs, and returns the first VM holding the
		// file, or null when none does.
		for (int i = 0; i < this.getVmList().size(); i++) {
			Vm tempVm = this.getVmList().get(i);
			// Check if the VM contains the file
			if (tempVm.getStorage().contains(fileName)) {
				return tempVm;
			}
		}
		return null;
	}
	///FOR AUTOTUNING
	
	public void updateSloChart(double target, int size){
		
		// Applies the same target and size to every region's chart.
		int IdDc;
		for (int dcKey : this.SloCC.keySet())
		{
			IdDc = dcKey;
			this.SloCC.get(IdDc).updateControlChart(target, size);
		}
		
	}
	
	/**
	 * Reads the target of the region that HashMap iteration yields first; returns -1 when no chart
	 * exists yet, for example before dataReplicationHS.
	 */
	public double getSloChartTarget(){
		
		Iterator<Integer> iterator = SloCC.keySet().iterator();
		if (iterator.hasNext())
		{
			int IdDc = iterator.next();
			return this.SloCC.get(IdDc).getTarget();
		}
		return -1;
	}
	
	/**
	 * Reads the sample size the same way, with -1 when there are no charts.
	 */
	public int getSloChartSampleSize(){
		
		Iterator<Integer> iterator = SloCC.keySet().iterator();
		if (iterator.hasNext())
		{
			int IdDc = iterator.next();
			return this.SloCC.get(IdDc).getSampleSize();
		}
		return -1;
	}
	
	/**
	 * Changes only the existing charts; charts created by a later dataReplicationHS call still use
	 * the sampleSize field.
	 */
	public void setSloChartSampleSize(int sampleSize){
		
		int IdDc;
		for (int dcKey : this.SloCC.keySet())
		{
			IdDc = dcKey;
			this.SloCC.get(IdDc).setSampleSize(sampleSize);
		}
	}
}
