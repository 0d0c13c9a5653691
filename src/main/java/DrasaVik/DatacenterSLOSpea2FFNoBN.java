/*
 * Places file replicas in two stages: a SPEA2 search picks which VM groups hold each file, then
 * FirstFitNoBN picks the VMs inside each chosen group. sendVms must run before dataReplicationHS,
 * because it fills originFileVm, ListIdDc, DcRepresentative and listOfVmInDc, which the
 * replication step reads. dataReplicationHS copies files onto target VMs and records transfer
 * energy and traffic counters. It then removes each listed file from any VM whose final matrix
 * cell is 0 and appends the objective values to a CSV file. The cloudlet processing overrides
 * count SLO breaches against the response-time target.
 */
package DrasaVik;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterSLOSpea2FFNoBN extends DatacenterReplicaPlacement {

	/**
	 * Shared by every print method; each one opens a new writer on its own path and closes it
	 * after a single write.
	 */
	public FileWriter OFWriter;
	
	/**
	 * Fraction from 0 to 1 that selects a position in the SPEA2 archive.
	 */
	public 	float								propECpower = 0.5f;			/** Choice of individual in POF **/
	
	/**
	 * Six objective weights. Spea2Optim receives them in array order, while ObjectifFunction
	 * receives them in the order 1, 2, 0, 4, 5, 3.
	 */
	public double[] coeffObjFunSpea = new double[6];  

	/**
	 * Position in this list is the file id used as the row index of placement matrices;
	 * dataReplicationHS replaces it with the list being placed.
	 */
	protected List<File> allFileList;

	/**
	 * CSV path for the original placement matrix; the one below is for the final placement matrix.
	 */
	protected String                       ResultOriginFileStoringVM; 
	protected String					ResultFileStoringVM;
	
	/**
	 * Used for MOGA algorithm
	 */
	public  int SPEA2ArchiveSize;
	/**
	 * SPEA2 defaults are set in both constructors: archive 20, population 60, generations 50.
	 */
	public  int SPEA2PopulationSize;
	public  int SPEA2Iteration;
	
	/**
	 * Passed to FirstFitNoBN.setPropVm for every group; the default is 0.1.
	 */
	public float FFNoBnProp;

	/**
	 * Datacenter constructor - init the datacenter, the result file paths and
	 * the SPEA2 / FirstFitNoBN parameters
	 * 
	 * @param name
	 * @param characteristics
	 * @param vmAllocationPolicy
	 * @param schedulingInterval
	 * @param nbVmPerHost
	 * @param nbVmPerDc
	 * @param nbVmPerReg
	 * @param energyProfils
	 * @param vmEnergyProfile
	 * @param costProfils
	 * @param vmCostProfile
	 * @param print
	 * @param wayToResult
	 * @throws Exception
	 */
	public DatacenterSLOSpea2FFNoBN(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, 
			HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile,
			
			boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,nbVmPerDc,nbVmPerReg,energyProfils,vmEnergyProfile,costProfils,vmCostProfile, print, wayToResult);
		
		// Drops the last three characters of the entity name, so "abcXYZ" becomes "abc", and uses
		// the rest as a prefix in the path patterns below.
		String dcName = this.getName(); dcName = dcName.substring(0, dcName.length()-3);		
		// Keeps the directory captured after the prefix and swaps the trailing CSV file name, so
		// "out/abc1/run/x.csv" becomes "out/abc1/run/finalOptiOF.csv". If the pattern does not
		// match, replaceAll returns wayToResult unchanged.
		this.ResultFileOpti = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/finalOptiOF.csv");
		this.ResultOriginFileStoringVM = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/Original_File_"+this.getName()+".csv");
		this.ResultFileStoringVM = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/Stored_File_"+this.getName()+".csv");
		this.printOpti = print;
		this.setCharacteristics(characteristics);
		this.setVmAllocationPolicy(vmAllocationPolicy);
		this.setLastProcessTime(0.0);
		this.setVmList(new ArrayList<Vm>());
		this.setSchedulingInterval(schedulingInterval);
		tempParamModif[0] = 0.5;
		tempParamModif[1] = 0.5;
		// Weights 0 and 3 are 1.0, weights 1 and 4 are 100, and weights 2 and 5 are 1.
		this.coeffObjFunSpea[0] = 1.0; ;
		this.coeffObjFunSpea[1] = 100;
		this.coeffObjFunSpea[2] = 1;
	    this.coeffObjFunSpea[3] = 1.0;
	    this.coeffObjFunSpea[4]= 100;
	    this.coeffObjFunSpea[5] = 1;
	    this.SPEA2ArchiveSize = 20;
	    this.SPEA2PopulationSize = 60;
	    this.SPEA2Iteration = 50;
	    
	    this.FFNoBnProp=0.1f;
		// Each host gets a back-reference to this datacenter before the PE check can reject the
		// configuration.
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	
	/**
	 * Uses the shorter superclass constructor but repeats the same initialisation, so both
	 * constructors give identical paths and optimisation defaults.
	 */
	public DatacenterSLOSpea2FFNoBN(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,print, wayToResult);
		
		String dcName = this.getName(); dcName = dcName.substring(0, dcName.length()-3);		
		this.ResultFileOpti = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/finalOptiOF.csv");
		this.ResultOriginFileStoringVM = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/Original_File_"+this.getName()+".csv");
		this.ResultFileStoringVM = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/Stored_File_"+this.getName()+".csv");
		this.printOpti = print;
		this.setCharacteristics(characteristics);
		this.setVmAllocationPolicy(vmAllocationPolicy);
		this.setLastProcessTime(0.0);
		this.setVmList(new ArrayList<Vm>());
		this.setSchedulingInterval(schedulingInterval);
		tempParamModif[0] = 0.5;
		tempParamModif[1] = 0.5;
		this.coeffObjFunSpea[0] = 1.0; ;
		this.coeffObjFunSpea[1] = 100;
		this.coeffObjFunSpea[2] = 1;                    
	    this.coeffObjFunSpea[3] = 1.0;
	    this.coeffObjFunSpea[4]= 100;
	    this.coeffObjFunSpea[5] = 1;
	    this.SPEA2ArchiveSize = 20;
	    this.SPEA2PopulationSize = 60;
	    this.SPEA2Iteration = 50;
	    this.FFNoBnProp=0.1f;
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	  

	}
	
	@Override
	public void sendVms(List<Vm> vmlist){
		
		// The origin map and VM grouping are rebuilt after the superclass handles the VMs;
		// dataReplicationHS depends on both.
		super.sendVms(vmlist);
		this.getOrigin(vmlist);
		this.getDcId(vmlist);
	}
	@Override
	public void getOrigin(List<Vm> vmlist){
		// Maps each file name to the VM storing it. A name found on several VMs keeps the last VM
		// in vmlist, and the whole map replaces originFileVm.
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		for(Vm vm:vmlist){
			if( vm.getStorage().getFileNameList().size()> 0){
				Storage currentStor = vm.getStorage();
				for(String fileName:currentStor.getFileNameList()){
					result.put(fileName, vm);
				}
			}
		}
		this.originFileVm = result;
	}
	
	@Override
	public void getDcId(List<Vm> vmlist){
		// Groups VMs by getHierId. The first VM seen for each id becomes that group's
		// representative, so index j means the same group in ListIdDc and DcRepresentative.
		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();
		int IdDc;
		for(Vm vm:vmlist){
			IdDc=this.getHierId(vm);
			if(!ListIdDc.contains(IdDc)){
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				DcRepre.add(vm);
			}	
			VmDc.get(IdDc).add(vm);
		}
		this.ListIdDc=ListIdDc;
		this.DcRepresentative=DcRepre;
		this.listOfVmInDc = VmDc;
	}
	


	
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// Setting allFileList to filelist makes getIdFile return positions in filelist, which the
		// matrix rows below rely on.
		this.allFileList=filelist;
		this.initOptimResultFile();
		long BigStart = System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		System.out.print("Choosing DC for Replication :");
		// SPEA2 chooses the DC storing each file
		Spea2Optim spea = new Spea2Optim(this.DcRepresentative, filelist, this.originFileVm,this);
		spea.setCoeffVariable(coeffObjFunSpea);
		spea.setArchiveSize(this.SPEA2ArchiveSize);
		spea.setNbGeneration(this.SPEA2Iteration);
		spea.setPopulationSize(this.SPEA2PopulationSize);
		
		List<int[][]> goodResultStep = spea.runningAlgo(10);
		// Picks one archive member by position: with the default archive size 20 and propECpower
		// 0.5, round(19 * 0.5) = round(9.5) = 10, so index 10 is used. A propECpower of 0 gives
		// the first member and 1 gives the last. A shorter list returned by runningAlgo is capped
		// to its last entry.
		int chosenIndividual = (int) Math.round((((double) (spea.getArchiveSize()-1)) * this.propECpower));
		int[][] firstStep = goodResultStep.get(Math.min(chosenIndividual, goodResultStep.size()-1));
		
		long endTime = System.currentTimeMillis();
		System.out.println(endTime-startTime);
		
		startTime = System.currentTimeMillis();
		
		// Rows follow file positions and columns follow VM positions in vmlist; only cells for
		// chosen targets get set to 1.
		int[][] finalStep = new int[filelist.size()][vmlist.size()];
		 startTime = System.currentTimeMillis();
		 System.out.print("Replication in each DC :");
		for (int j = 0; j < ListIdDc.size(); j ++)
		{
			System.out.print(j+"-");
			/* The maximal number of file in a Datacenter is filelist.size() */
			List<File> tempFileList = new ArrayList<File>();
			for (int i = 0; i < filelist.size(); i ++)
			{
				// A positive cell means SPEA2 assigned file i to group j; those files make up the
				// first-fit input for the group.
				if(firstStep[i][j] > 0)
				{
					tempFileList.add(filelist.get(i));
				}
			}
			// Groups with no assigned file are skipped, so no FirstFitNoBN runs for them.
			if ( !tempFileList.isEmpty())
			{
				List<Vm> tempVmList = this.listOfVmInDc.get(ListIdDc.get(j));
				FirstFitNoBN firstFit =new FirstFitNoBN(tempVmList,tempFileList,this.originFileVm,this);
				firstFit.setPropVm(this.FFNoBnProp);
				// Rows index tempFileList and columns index tempVmList, not the global lists.
				int[][] FFNStep =  firstFit.runningAlgo();
				
				for (int i = 0; i < tempFileList.size(); i ++)
				{
					for (int jprim = 0; jprim < tempVmList.size(); jprim ++)
					{
						if(FFNStep[i][jprim] > 0)
						{
							File tempFile = tempFileList.get(i);
							
							// The source is the origin VM from sendVms; vmStoringFile is expected
							// to hold an entry for every file name.
							Vm src = this.originFileVm.get(tempFile.getName());
							Vm tgt = tempVmList.get(jprim);
							tgt.addFile(tempFile);
							// Rows are indexed by the position of the file in allFileList and
							// columns by the position of the VM in vmlist.
							finalStep[this.getIdFile(tempFile)][vmlist.indexOf(tgt)] = 1;
							vmStoringFile.get(tempFile.getName()).add(tgt);
							incrementReplicationEventCounter();
							// A copy onto the origin VM itself adds no transfer time, energy or
							// traffic.
							if (src.getId() != tgt.getId())
							{
								// Time is delay plus size over bandwidth: delay 0.1, size 500 and
								// bandwidth 100 give 0.1 + 5 = 5.1.
								double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId())
										+ tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());
								energyConsumedReplicationAnotherVM(src, tgt, tempFile.getSize(), replicationTime);
								// Same region and sub-region counts as intra-datacenter traffic,
								// same region only counts as intra-region, and anything else
								// counts as inter-region; the source VM is charged in each case.
								if (src.getRegion() == tgt.getRegion()) {
									if (src.getSubRegion() == tgt.getSubRegion()) {
										incrementIntraDatacenterTransfer(tempFile.getSize(), src);
									}	
									else {
										incrementIntraRegionTransfer(tempFile.getSize(), src);
									}
								}
								else{
									incrementInterRegionTransfer(tempFile.getSize(), src);
								}
							}
							
						}
					}
				}				
			}
		}
		// Remove the copies that are not part of the final placement
		for(int i=0;i<filelist.size();i++){
			File tmpFile = filelist.get(i);
			int idFile = this.getIdFile(tmpFile);
			for(int j=0;j<vmlist.size();j++){
				Vm tmpVm = vmlist.get(j);
				// Only VMs that already hold the file are checked, and vmStoringFile is updated
				// together with the storage so the two stay consistent.
				if(tmpVm.contains(tmpFile)){
					if(finalStep[idFile][j] == 0){
						tmpVm.getStorage().deleteFile(tmpFile);
						vmStoringFile.get(tmpFile.getName()).remove(tmpVm);
					}
				}
			}
		}
		endTime = System.currentTimeMillis();
		// Measured from BigStart, so it covers both the SPEA2 and first-fit stages.
		long execTime = endTime-BigStart;
		this.printOptimizationInfo(vmlist, filelist, execTime);
		spea=null;FirstFitNoBN firstFit= null;
		Runtime.getRuntime().gc();
	}
	
	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		// The SLO check and the event use the estimate passed in. The scheduler's return value
		// then replaces it for printing and scheduling updates.
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Only a positive, finite estimate schedules a VM event or can count as an SLO breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) { incrementNumberOfSLABreach();}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		this.getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Unlike the estimating path, the SLO check here uses the finish time returned by the
		// scheduler after submission.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) { incrementNumberOfSLABreach();}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		this.getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
	}
	

	@Override
	public double[] getTempParamModif() {
		// Returns the array itself, so callers share it with this datacenter.
		return tempParamModif;
	}

	@Override
	public void setTempParamModif(double[] tempParamModif) {
		this.tempParamModif = tempParamModif;
	}
	
	public double[] getCoeffObjFun(){
		return coeffObjFunSpea;
	}
	
	public void setCoeffObjFun(double[] coeffObjFun){
		// Stores the array reference, so later changes by the caller affect the next
		// dataReplicationHS run.
		this.coeffObjFunSpea = coeffObjFun;
	}
	
	/**
	 * Create the optimisation result file with its header if it does not exist yet
	 */
	protected void initOptimResultFile() {
		// The header is written only when the file does not exist yet, so later runs and
		// datacenters append rows under a single header.
		if (printOpti) {
			try {
				java.io.File file = new java.io.File(ResultFileOpti);
				if (!file.exists()) {
					OFWriter = new FileWriter(ResultFileOpti);
					OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					OFWriter.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	


	protected void printOriginalPlacement(List<Vm> vmlist, List<File> filelist) {
		if (printOpti) {
			try {
				int[][] originMatrix = new int[filelist.size()][vmlist.size()];
				int idFile = 0;
				for(File currentFile : filelist){
					// Marks one original VM per file, at its position in vmlist. This assumes
					// every file has an entry in originFileVm.
					originMatrix[idFile][vmlist.indexOf(this.originFileVm.get(currentFile.getName()))] = 1;
					idFile += 1;
				}
				// Header row: an empty first cell, then VM ids. With ids 3 and 7 it becomes
				// ",3,7\n", and a file on VM 3 gives the row "0,1,0\n".
				String toAppend = ",";
				for (Vm currentVm : vmlist) { toAppend += currentVm.getId() + ","; }
				// Removes the trailing comma left by the loop above.
				toAppend = toAppend.substring(0, toAppend.length() - 1) + "\n";
				for (int i = 0; i < filelist.size(); i++) {
					toAppend += i + ",";
					for (int j = 0; j < vmlist.size(); j++) {
						toAppend += originMatrix[i][j];
						if (j < vmlist.size() - 1) {
							toAppend += ",";
						} else { toAppend += "\n"; }
					}
				}
				// Opened without the append flag, so each call overwrites this datacenter's file.
				OFWriter = new FileWriter(ResultOriginFileStoringVM);
				OFWriter.append(toAppend);
				OFWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

    protected void printOptimisationPlacement(List<Vm> vmlist, List<File> filelist) {
	if (printOpti) {
	    try {
		// Reads finalIndividual, which printOptimizationInfo builds, so this must be called after
		// it.
		String toAppend = ",";
		for (Vm currentVm : vmlist) { toAppend += currentVm.getId() + ","; }
		toAppend = toAppend.substring(0, toAppend.length() - 1) + "\n";
		for (int i = 0; i < filelist.size(); i++) {
		    toAppend += i + ",";
		    for (int j = 0; j < vmlist.size(); j++) {
			toAppend += finalIndividual[i][j];
			if (j < vmlist.size() - 1) {
			    toAppend += ",";
			} else { toAppend += "\n"; }
		    }
		}
		// Overwrites the file on each call.
		OFWriter = new FileWriter(ResultFileStoringVM);
		OFWriter.append(toAppend);
		OFWriter.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    
	}
    }
	

	@Override
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
		// As in finalStep, columns here are positions in vmlist and rows are positions in
		// filelist.
		finalIndividual = new int[filelist.size()][vmlist.size()];
		for(int idVm = 0; idVm < vmlist.size();idVm++){
			Vm tempVm = vmlist.get(idVm);
			for(int idFile = 0; idFile < filelist.size(); idFile ++){
				if(tempVm.contains(filelist.get(idFile))){
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}
		// The argument order here is 1, 2, 0, 4, 5, 3, which differs from the array layout handed
		// to Spea2Optim.
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunSpea[1],coeffObjFunSpea[2],coeffObjFunSpea[0],
				coeffObjFunSpea[4],coeffObjFunSpea[5], coeffObjFunSpea[3],this,this.originFileVm);
		// The result is read as read, write and storage energy, then read, write and storage cost.
		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage= objectifValues[2];
		double readCost= objectifValues[3];
		double writeCost= objectifValues[4];
		double storageCost= objectifValues[5];
		// The matrix and objectives are computed even when printing is off, but the method then
		// returns false. It returns true only when the row is written.
		if (printOpti) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// Uses '.' as the decimal separator whatever the locale, with up to nine fraction
			// digits.
			DecimalFormat dft = new DecimalFormat("####.#########",ds);
			try {
				OFWriter = new FileWriter(ResultFileOpti,true);
				// Column order matches the header from initOptimResultFile: storage comes before
				// read and write for both energy and cost.
				OFWriter.append(getName() + "," +  dft.format(execTime) + "," +  dft.format(ECstorage) 
								+ "," +  dft.format(ECread) + "," +  dft.format(ECwrite) 
								+ "," +  dft.format(storageCost) + "," +  dft.format(readCost) + "," +  dft.format(writeCost) + "\n");
				OFWriter.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}
		return false;
	}



	
	@Override
	public int getReplicationEventCounter(){
		// Counts extra copies. A file name's first occurrence adds 0 and each further occurrence
		// adds 1, so a file on three VMs contributes 2. Only VMs in getVmList are scanned.
		int totRep = 0;
		HashMap<String,Integer> freqFile = new HashMap<String,Integer>();
		for(Vm currentVm : this.getVmList()){
			List<String> fileInVm = currentVm.getStorage().getFileNameList();
			for(String fileName : fileInVm){
				if(!freqFile.containsKey(fileName)){
					freqFile.put(fileName, 0);
				}else{
					freqFile.put(fileName, freqFile.get(fileName) + 1);
				}
			}
		}
		for(int freq : freqFile.values()){
			totRep += freq;
		}
		return totRep;
	}
	

	/**
	 * @return the sPEA2ArchiveSize
	 */
	public int getSPEA2ArchiveSize() {
		return SPEA2ArchiveSize;
	}


	/**
	 * @param sPEA2ArchiveSize the sPEA2ArchiveSize to set
	 */
	public void setSPEA2ArchiveSize(int sPEA2ArchiveSize) {
		SPEA2ArchiveSize = sPEA2ArchiveSize;
	}


	/**
	 * @return the sPEA2PopulationSize
	 */
	public int getSPEA2PopulationSize() {
		return SPEA2PopulationSize;
	}


	/**
	 * @param sPEA2PopulationSize the sPEA2PopulationSize to set
	 */
	public void setSPEA2PopulationSize(int sPEA2PopulationSize) {
		SPEA2PopulationSize = sPEA2PopulationSize;
	}


	/**
	 * @return the sPEA2Iteration
	 */
	public int getSPEA2Iteration() {
		return SPEA2Iteration;
	}


	/**
	 * @param sPEA2Iteration the sPEA2Iteration to set
	 */
	public void setSPEA2Iteration(int sPEA2Iteration) {
		SPEA2Iteration = sPEA2Iteration;
	}


	/**
	 * @return the FFNoBnProp
	 */
	public float getFFNoBnProp() {
		return FFNoBnProp;
	}


	/**
	 * @param FFNoBnProp the FFNoBnProp to set
	 */
	public void setFFNoBnProp(float FFNoBnProp) {
		this.FFNoBnProp = FFNoBnProp;
	}


	/**
	 * @return the propECpower
	 */
	public float getPropECpower() {
		return propECpower;
	}


	/**
	 * @param propECpower the propECpower to set
	 */
	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}


	/**
	 * @return the allFileList
	 */
	public List<File> getAllFileList() {
		return allFileList;
	}


	/**
	 * @param allFileList the allFileList to set
	 */
	public void setAllFileList(List<File> allFileList) {
		this.allFileList = allFileList;
	}
	
	/**
	 * Add a new File
	 * @param newFile
	 * @return true if the list changed
	 */
	public boolean addFile(File newFile){
		// Needs allFileList to be set by dataReplicationHS or setAllFileList first, otherwise this
		// throws NullPointerException. Appending does not shift the ids of existing files.
		return allFileList.add(newFile);
	}
	
	/**
	 * Add several Files
	 * @param newFile
	 * @return true if the list changed
	 */
	public boolean addMultipleFile(List<File> newFile){
		return allFileList.addAll(newFile);
	}
	
	/**
	 * @return the index of the file with the same name in allFileList, or -1
	 */
	@Override
	protected int getIdFile(File fileToId){
		// Linear search by name; the first match wins, so duplicate names share the lower id.
		for(int i=0; i < allFileList.size();i++){
			if(allFileList.get(i).getName().equals(fileToId.getName()))
				return i;
		}
		return -1;
	}
	
}
