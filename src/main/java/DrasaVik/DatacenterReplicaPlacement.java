/*
 * Places file replicas across the datacenter's VMs and reports on the resulting placement. sendVms
 * records which VM first held each file and groups VMs by a hierarchical id, region*100 +
 * subregion. It must run before dataReplicationHS, which reads those maps. dataReplicationHS first
 * has a GA choose datacenters for each file, using one representative VM per group. A greedy pass
 * then picks VMs inside each chosen group, adds the files there and deletes copies that were not
 * selected. The cloudlet-processing overrides count SLO breaches and schedule events, and
 * printOptimizationInfo scores the current placement and appends it to a CSV file.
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
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSimTags;

import torriLor.DatacenterSLO;

public class DatacenterReplicaPlacement extends DatacenterSLO {

	int [][] firstStepIndividual;
	/**
	 * File-by-VM matrix built by printOptimizationInfo from what each VM currently stores; a cell
	 * is 1 when that VM holds that file.
	 */
	int [][] finalIndividual;
	/**
	 * Maps a file name to the VM whose storage held it when sendVms ran; if several VMs hold the
	 * same name, the last one in the list wins.
	 */
	protected HashMap<String, Vm> originFileVm;
	//hierarchical ids of the datacenters
	protected List<Integer> ListIdDc;
	/**
	 * First VM seen for each hierarchical id, kept in the same order as ListIdDc, so position j in
	 * both lists refers to the same group.
	 */
	protected List<Vm> DcRepresentative;
	/**
	 * Set by dataReplicationHS; getIdFile reads it, so it must be assigned before any file id is
	 * looked up.
	 */
	protected List<File> allFileList;
	protected HashMap<Integer, List<Vm>> listOfVmInDc;
	public String ResultFileOpti;
	public boolean printOpti;
	public FileWriter OFWriter;
	/**
	 * Six objective weights, in the order given by initCoeffObjFunSpea: read latency, write
	 * latency, storage, read cost, write cost, storage cost.
	 */
	public double[] coeffObjFunSpea = new double[6];
	/**
	 * Two values handed to the GA through setPropVariable on every dataReplicationHS call.
	 */
	public double[] tempParamModif = new double[2];
	
	public DatacenterReplicaPlacement(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile, 
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy,  schedulingInterval,nbVmPerHost,  nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);

		setCharacteristics(characteristics);

		setVmAllocationPolicy(vmAllocationPolicy);
						
		setLastProcessTime(0.0);

		setVmList(new ArrayList<Vm>());
		
		setSchedulingInterval(schedulingInterval);
		
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// The last three characters of the name are dropped, so a name shorter than three
		// characters throws here.
		String EnviroName = this.getName();
		EnviroName = EnviroName.substring(0, EnviroName.length()-3);
		// For example, name "EnvA-01" gives "EnvA", and "out/EnvA_run/set1/log.csv" becomes
		// "out/EnvA_run/set1/finalOptiOF.csv"; if the pattern does not match, the path is kept
		// unchanged.
		this.ResultFileOpti = wayToResult.replaceAll("(" + EnviroName+ "\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		} 
		this.initCoeffObjFunSpea();
		
	}

	/**
	 * Shorter constructor that does the same local setup but passes only the host-level VM count
	 * to the superclass.
	 */
	public DatacenterReplicaPlacement(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,int nbVmPerHost, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy,  schedulingInterval,nbVmPerHost, print, wayToResult);
		setCharacteristics(characteristics);

		setVmAllocationPolicy(vmAllocationPolicy);
						
		setLastProcessTime(0.0);

		setVmList(new ArrayList<Vm>());
		
		setSchedulingInterval(schedulingInterval);
		
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		String dcName = this.getName();
		dcName = dcName.substring(0,dcName.length()-3);
		this.ResultFileOpti = wayToResult.replaceAll("(" + dcName+ "\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		} 
		this.initCoeffObjFunSpea();
		
	}

	/**
	 * The superclass handles the VMs first; both maps are then rebuilt from this list alone,
	 * replacing any earlier contents.
	 */
	@Override
	public void sendVms(List<Vm> vmlist){
		super.sendVms( vmlist);
		this.getOrigin( vmlist);
		this.getDcId(vmlist);
	}

	public void getOrigin(List<Vm> vmlist){
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		for (Vm vm : vmlist){
			if (vm.getStorage().getFileNameList().size() > 0){
				Storage currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()){		
					result.put(fileName, vm);
				}
			}
		}
		this.originFileVm = result;
	}

	/**
	 * Example: VMs with (region, subregion) (2,5), (2,5), (3,1) give ids 205, 205, 301, so
	 * ListIdDc is [205, 301], the representatives are the first and third VMs, and the map is
	 * {205: first two VMs, 301: third VM}.
	 */
	public void getDcId (List<Vm> vmlist){

		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();

		for (Vm vm : vmlist){
			int IdDc = this.getHierId(vm);
			if (!ListIdDc.contains(IdDc)){
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				DcRepre.add(vm);
			}
			VmDc.get(IdDc).add(vm);
		}
		this.ListIdDc = ListIdDc;
		this.DcRepresentative = DcRepre;
		this.listOfVmInDc = VmDc;
	}

	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist){
		this.allFileList = filelist;
		// Step one -> Spread the different file to DataCenter
		
		long startTime = System.currentTimeMillis();
		
		System.out.print("Choosing DC for Replication :");
		// firstStep[i][j] > 0 means file i of filelist is assigned to the group at position j of
		// ListIdDc.
		GAOptimizationDC_V2 ga = new GAOptimizationDC_V2(DcRepresentative, filelist,this.originFileVm, this);
		ga.setPropVariable(this.tempParamModif);
		int[][] firstStep = ga.runningAlgo();

		long endTime = System.currentTimeMillis();
		System.out.println(endTime-startTime);
		
		startTime = System.currentTimeMillis();
		
		// Rows follow filelist order and columns follow vmlist order; a cell is set to 1 for every
		// VM the greedy step selects.
		int[][] finalStep = new int[filelist.size()][vmlist.size()] ;
		// Step two -> Choose the VM in the DC for the file
		
		startTime = System.currentTimeMillis();
		
		System.out.print("Replication in each DC :");
		for (int j=0;j<this.ListIdDc.size();j++){
			System.out.println(j+"-");
			// We create a temporary FileList that will be spread between different VM
			List<File> tempFileList = new ArrayList<File>();
			for (int i=0;i<filelist.size();i++){
				if (firstStep[i][j] > 0){
					tempFileList.add(filelist.get(i));
				}
			}
			if (!tempFileList.isEmpty()){
				List<Vm> tempVmList = this.listOfVmInDc.get(this.ListIdDc.get(j));
				GreedyOptimizationVm_V2 greed = new GreedyOptimizationVm_V2(tempVmList, tempFileList,this.originFileVm, this);
				// greedStep is indexed by position in tempFileList and position in tempVmList, not
				// by the global lists.
				int [][] greedStep = greed.runningAlgo();
				for (int i=0;i<tempFileList.size();i++){
					for (int jprim=0;jprim<tempVmList.size();jprim++){
						if (greedStep[i][jprim]>0){
							File tmpFile=  tempFileList.get(i);
							Vm tmpVm = tempVmList.get(jprim);
							tempVmList.get(jprim).addFile(tempFileList.get(i));
							// vmStoringFile must already hold a list for every file name,
							// otherwise get returns null here.
							this.vmStoringFile.get(tmpFile.getName()).add(tmpVm);
							// finalStep is indexed by the position of the VM in vmlist.
							finalStep[this.getIdFile(tmpFile)][vmlist.indexOf(tmpVm)]=1;
						}
					}
				}
			}
		}
		// Removes every copy of a listed file that the two steps did not select, including the
		// origin copy. For example, if file f sat on vm0 and only vm2 was chosen, vm2 gains f and
		// vm0 loses it.
		for (int i=0; i<filelist.size();i++){
			File tmpFile = filelist.get(i);
			int idFile = this.getIdFile(tmpFile);
			for (int j=0; j<vmlist.size();j++){
				Vm tmpVm = vmlist.get(j);
				if (tmpVm.contains(tmpFile)){
					if (finalStep[idFile][j]==0){
						tmpVm.getStorage().deleteFile(tmpFile);
						this.vmStoringFile.get(tmpFile.getName()).remove(tmpVm);
					}
				}
			}
		}
		endTime = System.currentTimeMillis();
		// Elapsed milliseconds of the per-group greedy step and the cleanup pass.
		System.out.println(endTime-startTime);
		startTime = System.currentTimeMillis();
		
	}

	
/*
* PROCESSING WITH ESTIMATION
*/	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// The per-file transfer times are summed into one delay for the scheduler.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The SLO check and the scheduled event use the caller's estimate. estimatedFinishTime is
		// then overwritten by the scheduler's value, which is the one that gets printed and passed
		// to updateScheduling.
		if ((estimatedFinishTime > 0.0) && !Double.isInfinite(estimatedFinishTime)) {
			// We check the SLO violation time
			if (estimatedFinishTime > this.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();  
			}
	    	send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
	    }
		this.getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime = scheduler.cloudletSubmit(cl,newFileTransferTime);
		this.printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		// update the scheduling
		updateScheduling(estimatedFinishTime);
		
	}
	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = this.predictFileTransferTime(vm, cl.getRequiredFiles());
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Unlike the estimated path, the cloudlet is submitted first, so the SLO check and the
		// event use the scheduler's own finish time.
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,fileTransferTime);

		if ((estimatedFinishTime > 0.0) && !Double.isInfinite(estimatedFinishTime)) {
			// We check the SLO violation time
			if (estimatedFinishTime > this.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();  
			}
	    	send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
	    }
		this.getCloudletExecutionCost(cl.getCloudletLength());
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		// update the scheduling
		updateScheduling(estimatedFinishTime);
		
	}
	
	/**
	 * get the number of replication in the system
	 * @return
	 */
	@Override
	public int getReplicationEventCounter(){
		int totRep = 0;
		HashMap<String, Integer> freqFile = new HashMap<String, Integer>();
		for (Vm currentVm : this.getVmList()){
			List<String> fileInVm =  currentVm.getStorage().getFileNameList();
			for (String fileName : fileInVm){
				if (!freqFile.containsKey(fileName)){
					freqFile.put(fileName, 0);
				} else {
					freqFile.put(fileName, freqFile.get(fileName)+1);
				}
			}
		}
		for (int a : freqFile.values()){
			totRep += a;
		}
		return totRep;
	}
	
	/**
	 * Returns the position of the first entry whose name is == to the given file's name, or -1
	 * when none is.
	 */
	protected int getIdFile(File fileToId) {
		for(int i=0; i<this.allFileList.size(); i++){
			if (this.allFileList.get(i).getName() == fileToId.getName()){
				return i;
			}
		}
		return -1;
	}
	
	
	public boolean printOptimizationInfo( List<Vm> vmlist, List<File> filelist, long execTime){
		this.finalIndividual = new int [filelist.size()][vmlist.size()];

		for (int idVm = 0; idVm<vmlist.size(); idVm++ ){
			Vm tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile<filelist.size(); idFile++){
				if (tempVm.contains(filelist.get(idFile))){
					this.finalIndividual[idFile][idVm] = 1;
				}
			}
		}

		// Weights are passed in the order writeLat, Storage, readLat, writeCost, storageCost,
		// readCost, following the labels in initCoeffObjFunSpea.
		ObjectifFunction OF = new ObjectifFunction (this.coeffObjFunSpea[1], this.coeffObjFunSpea[2], this.coeffObjFunSpea[0], 
				this.coeffObjFunSpea[4], this.coeffObjFunSpea[5], this.coeffObjFunSpea[3], 
				this, this.originFileVm);

		double [] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist, vmlist); 
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		// The scores are always computed, but the method returns true only when printing is on and
		// the append succeeds.
		if (this.printOpti){

			/**
			 * Append the objective values to the result file
			 */
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// Writes '.' as the decimal separator with at most nine fraction digits and no
			// grouping, so 2.0 prints "2" and 3.5 prints "3.5".
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			
			try {
				// Opened in append mode and closed after each row, so every call adds one line:
				// name, execTime, ECstorage, ECread, ECwrite, storageCost, readCost, writeCost.
				this.OFWriter = new FileWriter(this.ResultFileOpti, true);
				
				this.OFWriter.append(this.getName()+","+dft.format(execTime)+","+
						dft.format(ECstorage)+","+dft.format(ECread)+","+dft.format(ECwrite)+","+
						dft.format(storageCost)+","+dft.format(readCost)+","+dft.format(writeCost)+"\n");
				this.OFWriter.close();

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}
	
		
	/**
	 * @return the resultFileOpti
	 */
	public String getResultFileOpti() {
		return ResultFileOpti;
	}
	/**
	 * @param resultFileOpti the resultFileOpti to set
	 */
	public void setResultFileOpti(String resultFileOpti) {
		ResultFileOpti = resultFileOpti;
	}
	/**
	 * @return the printOpti
	 */
	public boolean isPrintOpti() {
		return printOpti;
	}
	/**
	 * @param printOpti the printOpti to set
	 */
	public void setPrintOpti(boolean printOpti) {
		this.printOpti = printOpti;
	}

	public double[] getTempParamModif() {
		return tempParamModif;
	}

	public void setTempParamModif(double[] tempParamModif) {
		this.tempParamModif = tempParamModif;
	}

		
	/**
	 * Write latency and write cost get weight 100 and the other four get 1; both GA parameters
	 * start at 0.5.
	 */
	private void  initCoeffObjFunSpea(){
		this.coeffObjFunSpea[0] = 1; //readLat
		this.coeffObjFunSpea[1] = 100;  //writeLat
		this.coeffObjFunSpea[2] = 1; //Storage
		this.coeffObjFunSpea[3] = 1;// readCost
		this.coeffObjFunSpea[4] = 100;//writeCost
		this.coeffObjFunSpea[5] = 1;// storeageCost
		this.tempParamModif[0] = 0.5;
		this.tempParamModif[1] = 0.5;
	}
	
    /**
     * getters and setters
     */
	public double[] getCoeffObjFunSpea() {
		return coeffObjFunSpea;
	}
	/**
	 * The array needs at least six entries, because printOptimizationInfo reads indices 0 to 5.
	 */
	public void setCoeffObjFunSpea(double[] coeffObjFunSpea) {
		this.coeffObjFunSpea = coeffObjFunSpea;
	}
	public List<Integer> getListIdDc() {
		return ListIdDc;
	}
	public void setListIdDc(List<Integer> listIdDc) {
		ListIdDc = listIdDc;
	}

	public HashMap<Integer, List<Vm>> getListOfVmInDc() {
		return listOfVmInDc;
	}

	/**
	 * Linear search over the groups built by getDcId; returns -1 for a VM that is in no group.
	 */
	public int getIdDCfromVm(Vm vm){
		for(int DCid: this.listOfVmInDc.keySet()){
			if (this.listOfVmInDc.get(DCid).contains(vm)){
				return  DCid;
			}
		}
		return -1;
	}
	
	public void setListOfVmInDc(HashMap<Integer, List<Vm>> listOfVmInDc) {
		this.listOfVmInDc = listOfVmInDc;
	}
	
	/**
	 * Ids stay distinct only while subregion is within 0 to 99. For example, region 3, subregion 7
	 * gives 307, but region 1, subregion 105 gives 205, the same as region 2, subregion 5.
	 */
	public int getHierId (Vm currentVm){
		return currentVm.getRegion()*100 + currentVm.getSubRegion();
	}


	
	
}
