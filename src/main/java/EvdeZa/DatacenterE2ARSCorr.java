/*
 * Adds control-chart-driven data replication to a simulated datacenter. Each cloudlet submission
 * feeds one 0/1 sample to a PChart: 1 when the scheduler's finish estimate exceeds the
 * response-time SLO, 0 otherwise. When the chart returns a positive value, the file and VM
 * violation tallies gathered since the last signal are ranked. This picks files, then regions,
 * then hierarchical datacenter ids that cover 80% of violations, and stores one target VM per
 * chosen datacenter in a pending plan. Later requests from a planned datacenter copy the planned
 * files and pay the transfer time. Per-cloudlet control values are buffered and written to a CSV
 * at shutdown.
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
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.lists.VmList;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterE2ARSCorr extends DatacenterEOSpea2FFNoBN{

	/**
	 * Rule selection handed unchanged to the PChart constructor.
	 */
	private int[] activatedRule={1,2,4,5};	
	int sampleSize;
	int targetSize;
	double target;
	/**
	 * Control chart that receives one sample per processed cloudlet; its addSample return value
	 * becomes controlValueSlo.
	 */
	PChart SloCC;
	/**
	 * Value returned by the chart for the latest cloudlet; a positive value triggers replica
	 * planning, and the value is also stored for the CSV output.
	 */
	protected int controlValueSlo;
	/**
	 * Pending replication plan keyed by hierarchical datacenter id (see getHierId), then by file
	 * name, then by the VMs that should receive a copy; entries are removed as processingStrategy
	 * carries them out.
	 */
	protected HashMap<Integer, HashMap<String, ArrayList<Vm>>> futureReplication; 
	/**
	 * One count per required file of each violating cloudlet, so it equals the sum of all counts
	 * in fileAndVmThatViolateSlo; reset after each planning round.
	 */
	protected int nbViolationsInSample;
	/**
	 * Holds one entry per required file of each violating cloudlet, so the same name can appear
	 * many times.
	 */
	protected List<String> fileThatViolateSlo;
	/**
	 * Kept parallel to fileThatViolateSlo: the VM of the violating cloudlet, repeated once per
	 * required file.
	 */
	protected List<Vm> vmThatViolateSlo;
	/**
	 * Static, so every instance of this class shares and overwrites the same VM-by-file matrix.
	 */
	static int [][] staticIndividual;
	/**
	 * VM-by-file 0/1 placement matrix, indexed by VM id and file position, that also gets a 1 for
	 * each replica added at run time.
	 */
	protected int[][] newIndividual;
	/**
	 * File name to VM id to number of SLO violations of cloudlets on that VM needing the file,
	 * since the last planning round.
	 */
	protected HashMap<String, HashMap<Integer,Integer>> fileAndVmThatViolateSlo;

	//save control values for each loop
	private String pathFileCC=System.getProperty("user.dir") + "experience/output/E2ARSCorr/";
	/**
	 * Writer reopened in append mode each time results are flushed; initFile writes only the
	 * header.
	 */
	private FileWriter fileCC;
	/**
	 * Kept index-aligned with resultCCList: entry i of both describes the same cloudlet.
	 */
	protected  List<Cloudlet> resultCloudletList;
	protected List<Integer> resultCCList;


	/**
	 * Full constructor; sets up the parent datacenter, then the chart, the violation trackers and
	 * the CSV header.
	 */
	public DatacenterE2ARSCorr(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils,
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile, boolean print,String wayToResult) throws Exception{
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,
				vmEnergyProfile, costProfils, vmCostProfile,print, wayToResult);

		String dcName=this.getName();
		// Drops the last three characters of the entity name, for example "E2ARS_00" becomes
		// "E2ARS".
		dcName=dcName.substring(0, dcName.length()-3);
		// Rewrites a result path such as "res/E2ARSCorr/run1/out.csv" into
		// "res/E2ARSCorr/run1/CC/" by keeping the first two path segments that start with the
		// trimmed name; if the pattern does not match, replaceAll leaves the path as given.
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);

		// Sample size, target size and target proportion are passed as-is to the PChart; they can
		// be changed later through updateSloChart and setSloChartSampleSize.
		sampleSize=370;
		targetSize=370;
		target=0.025;
		SloCC=new PChart(sampleSize,activatedRule,target,targetSize);
		futureReplication=new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo=new ArrayList<String>();
		vmThatViolateSlo=new ArrayList<Vm>();
		fileAndVmThatViolateSlo=new HashMap<String, HashMap<Integer,Integer>>();
		nbViolationsInSample=0;
		
		//initialise file for saving control chart result
		initFile();
	}

	/**
	 * Shorter constructor for the parent's reduced signature; the chart and tracker setup is the
	 * same as above.
	 */
	public DatacenterE2ARSCorr(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, boolean print,String wayToResult)  throws Exception{
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, print, wayToResult);

		String dcName=this.getName();
		dcName=dcName.substring(0, dcName.length()-3);
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");

		super.setPrintOpti(false);
		
		sampleSize=370;
		targetSize=370;
		target=0.025;
		SloCC=new PChart(sampleSize,activatedRule,target,targetSize);
		futureReplication=new HashMap<Integer, HashMap<String, ArrayList<Vm>>>();
		fileThatViolateSlo=new ArrayList<String>();
		vmThatViolateSlo=new ArrayList<Vm>();
		fileAndVmThatViolateSlo=new HashMap<String, HashMap<Integer,Integer>>();
		nbViolationsInSample=0;
		//initialise file for saving control chart result
		initFile();
	}

	@Override
    public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {

		// The parent places the initial copies first, so the matrices below record that placement.
		super.dataReplicationHS(vmlist, filelist);

		// Rows are addressed by VM id, so VM ids must lie in 0..vmlist.size()-1; columns use the
		// file's position in filelist, not its id.
		staticIndividual=new int[vmlist.size()][filelist.size()];
		newIndividual=new int[vmlist.size()][filelist.size()];

		for (Vm currentVm:vmlist){
			for(int idFile=0;idFile<filelist.size();idFile++){
				File currentFile=filelist.get(idFile);
				if (currentVm.contains(currentFile)){
					staticIndividual[currentVm.getId()][idFile]=1;
					newIndividual[currentVm.getId()][idFile]=1;
				}
				else{
					staticIndividual[currentVm.getId()][idFile]=0;
					newIndividual[currentVm.getId()][idFile]=0;
				}
			}		
		}

        Runtime.getRuntime().gc();
	}

	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
		printAllResults();
		super.shutdownEntity();

	}
		
	/**
	 * The passed estimatedFinishTime is replaced by the scheduler's value once the cloudlet is
	 * submitted.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		// Cleared so that fillFile never records a value left over from the previous cloudlet if
		// processing stops early.
		controlValueSlo=0;
		estimateEC(vm,cl,cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// Counts the breach from the scheduler estimate alone, before any replication delay
			// from processingStrategy is added.
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Compute the cost of the cloudlet
		getCloudletExecutionCost(cl.getCloudletLength());
		// Adds the time to copy planned replicas to other VMs; this longer total is what gets
		// printed and used for the tick events below.
		estimatedFinishTime+=processingStrategy(cl,vm,estimatedFinishTime);

		// print the cloudlet details
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		// Schedules tag-300 events one time unit apart up to the new finish. Example: clock 10,
		// last printed 15, estimate 8 gives delays 5, 6 and 7, that is times 15 to 17, and the
		// marker then becomes 18.
		if (Math.ceil(CloudSim.clock()+estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil((CloudSim.clock()+estimatedFinishTime)));
		}
		//feed CC file
		fillFile(cl);
		
	}

	/**
	 * Same flow as processingWithEstimation, but the transfer time is predicted here and the
	 * replication step runs before the cost is computed.
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// add Transfer Time from original DC
		// Total File Transfer Time original DC
		double fileTransferTime = predictFileTransferTime(vm,cl.getRequiredFiles());
		controlValueSlo=0;
		estimateEC(vm,cl,cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Do the processing strategy
		estimatedFinishTime+=processingStrategy(cl,vm,estimatedFinishTime);

		// Compute the cost of the cloudlet
		getCloudletExecutionCost(cl.getCloudletLength());

		// print the cloudlet details
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		if (Math.ceil(CloudSim.clock()+estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil((CloudSim.clock()+estimatedFinishTime)));
		}
		//feed CC file
		fillFile(cl);
		
	}

	/**
	 * Returns the extra time spent copying planned replicas to VMs other than the requester; it
	 * returns 0 when nothing for this VM's datacenter is pending.
	 */
	private double processingStrategy(Cloudlet cl,Vm vm,double estimatedFinishTime){

		double result=0;
		ArrayList<String> replicasFn=new ArrayList<String>();
		controlValueSlo=0;
		if (estimatedFinishTime>getResponseTimeSLO()){
			controlValueSlo+=SloCC.addSample(1);
			addSloViolation(cl,vm);
		}
		else{
			controlValueSlo+=SloCC.addSample(0);
		}
		// A positive chart value ends the sample: tallies are ranked, replicas are planned, and
		// every tracker is reset so the next round starts empty.
		if (controlValueSlo>0){

			ArrayList<Integer> listNumberViolationFile=new ArrayList<Integer>();
			ArrayList<String> involvedFiles=new ArrayList<String>();
			HashMap<String, Integer> nbViolationFiles=new HashMap<String, Integer>();
			if (!fileThatViolateSlo.isEmpty()){
				//get list of file involved in SLO violations
				for(String file:fileAndVmThatViolateSlo.keySet()){
					nbViolationFiles.put(file,0);
					HashMap<Integer, Integer> vmViolations=fileAndVmThatViolateSlo.get(file);
					for(int vmId:vmViolations.keySet()){
						nbViolationFiles.replace(file, nbViolationFiles.get(file)+vmViolations.get(vmId));
					}
					listNumberViolationFile.add(nbViolationFiles.get(file));
					involvedFiles.add(file);
				}

				//get problematic file
				//select file that represent 80% of SLO violations
				replicasFn=getProblematicFile(involvedFiles, listNumberViolationFile,0.8);
				for (String pbFile:replicasFn){
					getFileReplica(pbFile,nbViolationFiles);
				}
			}
			else{
				System.out.println("Problematic List empty ?");
			}

			// Reset only on a signal, so violations build up across cloudlets until the chart
			// fires.
			fileThatViolateSlo.clear();
			vmThatViolateSlo.clear();
			fileAndVmThatViolateSlo.clear();
			nbViolationsInSample=0;
		}

		// Carries out only the part of the plan for the requester's datacenter, and only for files
		// this cloudlet needs; other datacenters wait for their own requests.
		if(futureReplication.containsKey(getHierId(vm))){
			HashMap<String,ArrayList<Vm>> goodDC=futureReplication.get(getHierId(vm));
			for (String neededFile: cl.getRequiredFiles()){
				if (goodDC.containsKey(neededFile)){
					// Copies from the first VM in getVmList order that holds the file; that VM
					// becomes the source of every planned copy of this file.
					Vm source=getVmThatStoreFile(neededFile);
					while (!goodDC.get(neededFile).isEmpty()){

						HarddriveStorageNew storS=(HarddriveStorageNew)source.getStorage();
						File realFile=storS.getFile(neededFile).makeReplica();
						Vm targetVm=goodDC.get(neededFile).get(0);
						// An inactive target is switched on before it receives data, so its
						// storage and energy are counted.
						if (!activeVmList.contains(targetVm)){
							activateVm(targetVm);
						}
						HarddriveStorageNew stor=(HarddriveStorageNew)targetVm.getStorage();
						stor.addFile(realFile);
						newIndividual[targetVm.getId()][getIdFile(realFile)]=1;
						incrementReplicationEventCounter();
						// Copying to the requester itself is charged as local energy and adds no
						// transfer time.
						if(targetVm.getId()==vm.getId()){
							energyConsumedReplicationOnRequestor(vm,realFile.getSize());
						}
						else{
							double tempTime=predictTransferTime(vm, targetVm, realFile);
							energyConsumedReplicationAnotherVM(vm,targetVm,realFile.getSize(),tempTime);
							result+=tempTime;
						}
						goodDC.get(neededFile).remove(targetVm);
					}
					if(goodDC.get(neededFile).isEmpty()){
						futureReplication.get(getHierId(vm)).remove(neededFile);
					}
					// Drops the datacenter entry once its last planned file is done, so
					// containsKey above stays false until a new plan arrives.
					if (futureReplication.get(getHierId(vm)).isEmpty()){
						futureReplication.remove(getHierId(vm));
					}
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Records one violation per required file, so a cloudlet needing three files adds three to
	 * nbViolationsInSample and to the tallies.
	 */
	private void addSloViolation(Cloudlet cl,Vm vm){
		//add violation to slo object
		//create object to store list of file violating SLO
		//get file that violate slo 
		for (String file:cl.getRequiredFiles()){
			fileThatViolateSlo.add(file);	
			nbViolationsInSample+=1;
			vmThatViolateSlo.add(vm);
			if(!fileAndVmThatViolateSlo.containsKey(file)){
				fileAndVmThatViolateSlo.put(file, new HashMap<Integer, Integer>());
			}
			if(!fileAndVmThatViolateSlo.get(file).containsKey(vm.getId())){
				fileAndVmThatViolateSlo.get(file).put(vm.getId(), 0);
			}
			fileAndVmThatViolateSlo.get(file).replace(vm.getId(), fileAndVmThatViolateSlo.get(file).get(vm.getId())+1);
		}	
	}

	/**
	 * Returns a two-element list: index 0 maps datacenter hierarchical id to violations, index 1
	 * maps region to violations, both limited to the given file.
	 */
	private List<HashMap<Integer,Integer>> getCountSloFile(String pbFile){
		//count violations of the file per DC and per region
		HashMap<Integer, Integer> violationsVm=fileAndVmThatViolateSlo.get(pbFile);
		List<HashMap<Integer,Integer>> result=new ArrayList<HashMap<Integer, Integer>>();
		HashMap<Integer, Integer> violationsReg=new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> violationsDC=new HashMap<Integer, Integer>();
		List<Integer> alreadyTakenIntoAccountVm=new ArrayList<Integer>();
		for (Vm currentVm:vmThatViolateSlo){
			// A VM appears in vmThatViolateSlo once per violating file, so
			// alreadyTakenIntoAccountVm stops its file count from being added more than once.
			if (violationsVm.containsKey(currentVm.getId()) && !alreadyTakenIntoAccountVm.contains(currentVm.getId())){
				alreadyTakenIntoAccountVm.add(currentVm.getId());
				int regId=currentVm.getRegion();
				int dcId=getHierId(currentVm);
				if (!violationsReg.containsKey(regId)){
					violationsReg.put(regId, 0);
				}
				if (!violationsDC.containsKey(dcId)){
					violationsDC.put(dcId, 0);
				}
				violationsReg.replace(regId, violationsReg.get(regId)+violationsVm.get(currentVm.getId()));
				violationsDC.replace(dcId, violationsDC.get(dcId)+violationsVm.get(currentVm.getId()));

			}
		}
		result.add(violationsDC);
		result.add(violationsReg);
		return result;
	}

	/**
	 * Greedy selection: it keeps taking the file with the most violations until their summed share
	 * of nbViolationsInSample reaches targetPercentage. Example: counts 5, 3 and 2 out of 10 pick
	 * the first two (0.5, then 0.8). It empties the given lists as it goes, and ties go to the
	 * earlier index.
	 */
	private ArrayList<String> getProblematicFile(ArrayList<String> involvedFiles,	ArrayList<Integer> listNumberViolationFile,double targetPercentage) {

		ArrayList<String> replicasFn=new ArrayList<String>();
		double solutionPercentage=0;
		do{
			int maxNbViolation=-1;
			int maxIndex=-1;
			String maxFile=involvedFiles.get(0);
			for (int currentId=0;currentId<listNumberViolationFile.size();currentId++){
				if (listNumberViolationFile.get(currentId)>maxNbViolation){
					maxNbViolation=listNumberViolationFile.get(currentId);
					maxIndex=currentId;
					maxFile=involvedFiles.get(currentId);
				}
			}	
			solutionPercentage+=(double)maxNbViolation/(double)nbViolationsInSample;
			replicasFn.add(maxFile);
			//remove the selected file
			listNumberViolationFile.remove(maxIndex);
			involvedFiles.remove(maxIndex);

		}while(solutionPercentage<targetPercentage);

		return replicasFn;

	}

	/**
	 * Same greedy 80% cut over regions, with shares measured against the file's violation total.
	 * It returns a single-entry map from the violations covered by the chosen regions to the
	 * datacenter ids inside them. It removes the chosen regions from violationsReg.
	 */
	private HashMap<Integer, List<Integer>> getProblematicReg(HashMap<Integer, Integer> violationsReg,HashMap<Integer, Integer> violationsDC,int nbViolationsFile, double targetPercentage) {

		double solutionPercentage=0;
		int nbViolationsReg=0;
		List<Integer> replicaReg=new ArrayList<Integer>();
		List<Integer> replicaDcInReg=new ArrayList<Integer>();
		HashMap<Integer,List<Integer>> nbViolationsDc=new HashMap<Integer, List<Integer>>();
		do{
			int maxNbViolation=-1;
			List<Integer> regId=new ArrayList<Integer>(violationsReg.keySet());
			int maxRegID=regId.get(0);

			for (int currentId=0;currentId<regId.size();currentId++){
				if (violationsReg.get(regId.get(currentId))>maxNbViolation){
					maxNbViolation=violationsReg.get(regId.get(currentId));
					maxRegID=regId.get(currentId);
				}
			}	
			solutionPercentage+=(double)maxNbViolation/(double)nbViolationsFile;

			//get Hier Dc Id in reg	
			List<Integer> dcId=new ArrayList<Integer>(violationsDC.keySet());
			for (int currentId:dcId){
				// Recovers the region from a hierarchical id, for example 307 / 100 = 3, which
				// holds while sub-region numbers stay below 100.
				if (Math.floorDiv(currentId,100)==maxRegID ){
					replicaDcInReg.add(currentId);
				}
			}
			nbViolationsReg+=maxNbViolation;
			replicaReg.add(maxRegID);

			//delete Reg that have already been in replica list
			violationsReg.remove(maxRegID);

		}while(solutionPercentage<targetPercentage);
		nbViolationsDc.put(nbViolationsReg, replicaDcInReg);
		return nbViolationsDc;
	}

	/**
	 * Greedy 80% cut over the datacenters of the chosen regions, with shares measured against
	 * those regions' violation total. It removes each chosen id from both violationsDC and
	 * replicaDcInReg.
	 */
	private ArrayList<Integer> getProblematicDC(HashMap<Integer, Integer> violationsDC,List<Integer> replicaDcInReg,int nbViolationsReg, double targetPercentage) {

		double solutionPercentage=0;
		ArrayList<Integer> replicasDc=new ArrayList<Integer>();
		do{
			int maxNbViolation=-1;
			int maxDcID=replicaDcInReg.get(0);

			for (int currentId=0;currentId<replicaDcInReg.size();currentId++){
				if (violationsDC.get(replicaDcInReg.get(currentId))>maxNbViolation){
					maxNbViolation=violationsDC.get(replicaDcInReg.get(currentId));
					maxDcID=replicaDcInReg.get(currentId);
				}
			}	
			solutionPercentage+=(double)maxNbViolation/(double)nbViolationsReg;

			replicasDc.add(maxDcID);
			//delete DC that have already been in replica list
			violationsDC.remove(maxDcID);
			replicaDcInReg.remove(replicaDcInReg.indexOf(maxDcID));

		}while(solutionPercentage<targetPercentage);
		return replicasDc;
	}

	/**
	 * Groups candidate VMs by transfer estimate per unit of file size; since TreeMap keys ascend,
	 * firstKey is the lowest score. Each entry stores the pair {reference VM id, candidate VM id}.
	 */
	private TreeMap<Double, List<int []>> getBwScore(File currentFile, List<Vm> storingVmList) {

		TreeMap<Double, List<int []>> bwSorting=new TreeMap<Double, List<int[]>>();
		for (Vm tempVm:storingVmList){
			//dc min bandwith on vm
			Vm targetToMin=VmList.getById(getVmList(), getVmIdInReg(tempVm));
			double tempBwScore=estimateFileTransfer(tempVm, targetToMin, currentFile)/currentFile.getSize();
			if (!bwSorting.containsKey(tempBwScore)){
				bwSorting.put(tempBwScore, new ArrayList<int[]>());
			}
			int srcDest[]={targetToMin.getId(),tempVm.getId()};
			bwSorting.get(tempBwScore).add(srcDest);
		}
		return bwSorting;
	}

	/**
	 * Chains the three 80% selections (file, region, datacenter) and then picks one receiving VM
	 * per selected datacenter, adding it to futureReplication without copying anything yet.
	 */
	private void getFileReplica(String pbFile,HashMap<String, Integer> nbViolationFiles){

		List<HashMap<Integer, Integer>> resultSLO=getCountSloFile(pbFile);
		ArrayList<Integer> replicasDC=new ArrayList<Integer>();
		HashMap<Integer, Integer> violationsDC=resultSLO.get(0);
		HashMap<Integer, Integer> violationsReg=resultSLO.get(1);
		HashMap<Integer,List<Integer>> tempResult=getProblematicReg(violationsReg,violationsDC,nbViolationFiles.get(pbFile),0.8);

		List<Integer> keyTemp=new ArrayList<Integer>(tempResult.keySet());

		// getProblematicReg returns exactly one entry, so the first key is the violation total of
		// the chosen regions.
		int nbViolationsReg=keyTemp.get(0);
		List<Integer> replicaDcInReg=tempResult.get(nbViolationsReg);
		replicasDC=getProblematicDC(violationsDC, replicaDcInReg,nbViolationsReg,0.8);

		List<Vm> allVmStorageCandidate=getVmList();
		List<Vm> sourceStorage=new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> storageDcVm=new HashMap<Integer, List<Vm>>();
		HashMap<Integer, List<Vm>> nonStorageDcVm=new HashMap<Integer, List<Vm>>();

		// VMs that already hold the file become possible sources. Other VMs in chosen datacenters
		// are split by whether their storage is partly used, which is judged by capacity differing
		// from available space.
		for(Vm checkVm:allVmStorageCandidate){
			//VM as the file ? No replication
			if(checkVm.contains(pbFile)){
				//possible source of replicas
				sourceStorage.add(checkVm);
			}
			else{
				//must be storing vm
				if (replicasDC.contains(getHierId(checkVm))){
					if (!storageDcVm.containsKey(getHierId(checkVm))){
						storageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
						nonStorageDcVm.put(getHierId(checkVm), new ArrayList<Vm>());
					}
					//vm already storing data
					if(checkVm.getStorage().getCapacity()!=checkVm.getStorage().getAvailableSpace()){
						storageDcVm.get(getHierId(checkVm)).add(checkVm);
					}
					else{
						nonStorageDcVm.get(getHierId(checkVm)).add(checkVm);
					}
				}
			}
		}
		// Uses the first holder's copy only to read the replica's size and identity for the checks
		// below.
		HarddriveStorageNew stor=(HarddriveStorageNew)sourceStorage.get(0).getStorage();
		File tempReplicas=stor.getFile(pbFile, false);

		//choose 1 vm in dc for each DC
		for (int currentHierhId:storageDcVm.keySet()){
			List<Vm> storageVm=storageDcVm.get(currentHierhId);
			List<Vm> nonStorageVm=nonStorageDcVm.get(currentHierhId);
			//get best candidate 
			//check if enough space and file not already in the VM
			List<Vm> tempStoringVmList=new ArrayList<Vm>();
			for (Vm tempVm:storageVm){
				if (tempVm.getStorage().getAvailableSpace()>=tempReplicas.getSize() && !tempVm.contains(tempReplicas)){
					tempStoringVmList.add(tempVm);
				}
			}
			if (tempStoringVmList.isEmpty()){
				System.out.println("fuck");
			}

			TreeMap<Double, List<int []>> bwSorting=getBwScore(tempReplicas,tempStoringVmList);
			Vm finalVm=this.getVmList().get(0);
			boolean found=false;

			if(!bwSorting.isEmpty()){
				// A lowest score above 0.005 counts as too slow. An active empty VM is preferred,
				// then the first empty VM. With no empty VM, the last VM anywhere with room that
				// is neither a source nor a storing VM of this datacenter is used.
				if (bwSorting.firstKey()>0.005){// best storing vm too slow
					//is there already activated non-storage vm ?
					if (nonStorageVm.isEmpty()){
						//no use any other vm
						System.out.println("FUCK THIS");
						for (Vm otherVm:this.getVmList()){
							if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm) && otherVm.getStorage().getAvailableSpace()>tempReplicas.getSize() ){
								finalVm=otherVm;
								found=true;
							}
						}
					}
					else{
						finalVm=nonStorageVm.get(0);
						for (int indexVM=0;indexVM<nonStorageVm.size() && !found;indexVM++){
							if (activeVmList.contains(nonStorageVm.get(indexVM))){
								finalVm=nonStorageVm.get(indexVM);
								found=true;
							}
						}
						found=true;
					}
				}
				else{ //storage vm is fast enough to be used
					found=false;
					List<Vm> candidateVms=tempStoringVmList;
					int idVm=0;
					finalVm=candidateVms.get(0);
					for(int idKey=0;!found && idKey<= bwSorting.size();++idKey){
						for (;!found && idVm<= candidateVms.size();++idVm){
							Vm tempVm=candidateVms.get(idVm);
							List<int[]> listSrcDest=bwSorting.get(bwSorting.firstKey());
							for (int[] srcDest:listSrcDest){
								if (tempVm.getId()==srcDest[1]){
									finalVm=tempVm;
									found=true;
								}
							}
						}
					}
				}
			}
			else{
				//no storing vm with enough space
				if(nonStorageVm.isEmpty()){
					for (Vm otherVm:this.getVmList()){
						if (!sourceStorage.contains(otherVm) && !storageVm.contains(otherVm) && otherVm.getStorage().getAvailableSpace()>=tempReplicas.getSize()){
							finalVm=otherVm;
							found=true;
						}
					}
				}
				else{
					finalVm=nonStorageVm.get(0);
					for (int indexVM=0;indexVM<nonStorageVm.size() && !found;indexVM++){
						if (activeVmList.contains(nonStorageVm.get(indexVM))){
							finalVm=nonStorageVm.get(indexVM);
							found=true;
						}
					}
					found=true;
				}
			}

			// Each VM is added once per datacenter and file, so repeated planning rounds do not
			// queue duplicate copies.
			if (found){
				if (!futureReplication.containsKey(getHierId(finalVm))){
					futureReplication.put(getHierId(finalVm), new HashMap<String, ArrayList<Vm>>());
				}
				if(!futureReplication.get(getHierId(finalVm)).containsKey(pbFile)){
					futureReplication.get(getHierId(finalVm)).put(pbFile, new ArrayList<Vm>());
				}
				if(!futureReplication.get(getHierId(finalVm)).get(pbFile).contains(finalVm)){
					futureReplication.get(getHierId(finalVm)).get(pbFile).add(finalVm);
				}
			}
			else{
				System.out.println("lol");
			}
		}
	}

	/**
	 * Creates only the last directory level of pathFileCC and writes the CSV header. It also
	 * resets the result buffers, so it must run before any fillFile call.
	 */
	private void initFile(){

		resultCloudletList=new ArrayList<Cloudlet>();
		resultCCList=new ArrayList<Integer>();
		String finalResult="";
		try {
			java.io.File pathFileUpon=new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()){
				pathFileUpon.mkdir();
			}
			pathFileUpon=new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()){
				pathFileUpon.mkdir();
			}

			fileCC=new FileWriter(pathFileCC+getName()+".csv");
			//write header

			finalResult="Time,ID,File,controlSlo\n";

			fileCC.append(finalResult);

			fileCC.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	private void fillFile(Cloudlet cl){
		resultCloudletList.add(cl);
		resultCCList.add(controlValueSlo);

	}

	/**
	 * Every buffered cloudlet must be a CloudletForFile. Rows are appended in blocks of 5000, and
	 * a final append writes the remainder, to keep the string being built small.
	 */
	protected void printAllResults(){

		System.out.println("Printing Control Chart...");
		String finalResult="";
		int idRes=0;
		for (int i=0;i<resultCloudletList.size();i++){
			CloudletForFile cl=(CloudletForFile)resultCloudletList.get(i);
			finalResult=finalResult+cl.getSendTime()+","+cl.getCloudletId()+","+cl.getRequiredFiles()+"," +resultCCList.get(i)+"\n";
			idRes++;
			if (idRes>=5000){
				try{
					fileCC=new FileWriter(pathFileCC+getName()+".csv",true);
			        fileCC.append(finalResult);
			        fileCC.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}

				finalResult="";
				idRes=0;
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) / 1048576)+"\t Total :"+(Runtime.getRuntime().totalMemory()/ 1048576));
			}
		}
		try{
			fileCC=new FileWriter(pathFileCC+getName()+".csv",true);
	        fileCC.append(finalResult);
	        fileCC.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	
	}

	/**
	 * Returns the first VM in getVmList order whose storage holds the name, or null when no VM
	 * does.
	 */
	protected Vm getVmThatStoreFile(String fileName){

		for(int i=0;i< getVmList().size();i++){
			Vm tempVm=getVmList().get(i);
			if (tempVm.getStorage().contains(fileName)){
				return tempVm;
			}
		}
		return null; 	
	}

	public void updateSloChart(double target, int size){
		SloCC.updateControlChart(target, size);
	}

	public double getSloChartTarget(){
		return SloCC.getTarget();
	}

	public int getSloChartSampleSize(){
		return SloCC.getSampleSize();
	}

	/**
	 * Packs region and sub-region into one id, for example region 3, sub-region 7 gives 307; the
	 * region-to-datacenter matching above relies on this layout.
	 */
	@Override
	public int getHierId(Vm currentVm){
		return currentVm.getRegion()*100+currentVm.getSubRegion();
	}

	public void setSloChartSampleSize(int sampleSize){
		SloCC.setSampleSize(sampleSize);	
	}

}
