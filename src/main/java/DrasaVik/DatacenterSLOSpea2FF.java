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

public class DatacenterSLOSpea2FF extends DatacenterReplicaPlacement { 

	
	/**
	 * map of each file name to a VM storing it
	 */
	protected HashMap<String, Vm> originFileVm; 

	int[][] firstStepIndividual;  
	int[][] finalIndividual; //replication matrix for the last step algorithm	

	List<Integer> ListIdDc; //ids of the DCs (region*10+subRegion)
	HashMap<Integer, List<Vm>> listOfVmInDc; //list of VM in each DC, keyed by DC id
	public FileWriter OFWriter;
	public float propECpower=0.5f; // position of the chosen individual in the SPEA2 archive, as a proportion of the archive size

	public double[] tempParamModif=new double[2];
	public double[] coeffObjFunSpea=new double[6];
	
	
	/**
	 * Allocates a new datacenter object.
	 * @param name the name to be associated with this entity
	 * @param characteristics an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the VMAllocationPolicy
	 * @param schedulingInterval the scheduling interval to be used by a Datacenter.
	 * @throws Exception when there is a problem in creating the Datacenter
	 *         or when this entity has no PEs
	 */
	public DatacenterSLOSpea2FF(
			String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, 
			int nbVmPerHost,
			int nbVmPerDc,
			int nbVmPerReg,
			HashMap<Integer,Double[]> energyProfils,
			HashMap<Integer,Integer> vmEnergyProfile,
			HashMap<Integer,Double[]> costProfils,
			HashMap<Integer,Integer> vmCostProfile,
			boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, 
				schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,vmEnergyProfile,costProfils,vmCostProfile,print,wayToResult);
		
		//creates the path for the optimisation result file
		String dcName=this.getName();
		// The last three characters of the entity name are dropped before it is used as the start
		// of the path pattern.
		dcName=dcName.substring(0, dcName.length()-3);
		this.ResultFileOpti = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/"+"finalOptiOF"+".csv");
		
		printOpti=print;

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);		
		// Both temporary parameters start at 0.5 and are reset to this value before each placement
		// run.
		tempParamModif[0]=0.5;
		tempParamModif[1]=0.5;

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
	
	public DatacenterSLOSpea2FF(
			String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, 
			int nbVmPerHost,
			boolean print,
			String wayToResult)  throws Exception{
		super(name, characteristics, vmAllocationPolicy, 
				schedulingInterval, nbVmPerHost, print, wayToResult);
		//creates the path for the optimisation result file
		String dcName=this.getName();
		dcName=dcName.substring(0, dcName.length()-3);
		this.ResultFileOpti = wayToResult.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/"+"finalOptiOF"+".csv");
		
		printOpti=print;

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);		
		tempParamModif[0]=0.5;
		tempParamModif[1]=0.5;

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}

	@Override
	public void sendVms(List<Vm> vmlist)
	{
		super.sendVms(vmlist);
		// The file origins and DC grouping are rebuilt from the sent VMs after the parent handles
		// them; the placement step reads both.
		getOrigin(vmlist);
		getDcId(vmlist);

	}

	/**
	 * getOrigin is a function which maps each file name to a VM storing it.
	 * @param vmlist
	 */
	@Override
	public void getOrigin(List<Vm> vmlist){
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		for(Vm vm : vmlist){
			if(vm.getStorage().getFileNameList().size()>0){					
				Storage currentStor=vm.getStorage();
				for(String fileName : currentStor.getFileNameList()){
					// When several VMs hold the same file name, the VM that comes last in vmlist
					// is the one kept.
					result.put(fileName, vm);
				}
			}
		}
		originFileVm = result;
	}

	/**
	 * getDcId is a function which define the DC existing and their representative VM.
	 * @param vmlist
	 */
	@Override
	public void getDcId(List<Vm> vmlist){
		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre =new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();
		for(Vm vm : vmlist){
			// A DC id packs region and sub-region as region*10+subRegion, so region 2 with
			// sub-region 3 gives 23; this stays unique only while sub-regions are below 10.
			int IdDc = vm.getRegion()*10+vm.getSubRegion();
			if(!ListIdDc.contains(IdDc)){
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				// The first VM seen in each DC becomes its representative, so DcRepresentative and
				// ListIdDc share one order.
				DcRepre.add(vm);
			}
			VmDc.get(IdDc).add(vm);
		}
		this.ListIdDc = ListIdDc;
		this.DcRepresentative = DcRepre;
		this.listOfVmInDc = VmDc;
	}


	/**
	 * HS algorithm.
	 * @param vmlist list of all VM
	 * @param filelist list of all file to place
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {	
		finalIndividual = new int[filelist.size()][vmlist.size()];
		allFileList=filelist;
		tempParamModif[0]=0.5;
		tempParamModif[1]=0.5;
		initOptimResultFile();
		long BigStart=System.currentTimeMillis();

		coeffObjFunSpea[0]=1.0;
		coeffObjFunSpea[1]=100.0;
		coeffObjFunSpea[2]=1.0;
		coeffObjFunSpea[3]=1.0;
		coeffObjFunSpea[4]=100.0;
		coeffObjFunSpea[5]=1.0;
		
		
		//first step - choose which datacenter will store the File
		long startTime = System.currentTimeMillis();
		System.out.print("Choosing DC for Replication :");
		
		Spea2Optim spea=new Spea2Optim(this.DcRepresentative, filelist, this.originFileVm, this);
		List<int[][]> goodResultStep = spea.runningAlgo( 10);
		// The archive index is the archive size scaled by propECpower and rounded; with 10 entries
		// and 0.5 this picks index 5, and an index past the last entry is capped to the last entry.
		int chosenIndividual=(int) Math.round((double) spea.getArchiveSize()*propECpower);
		int[][] firstStep=goodResultStep.get(Math.min(chosenIndividual, goodResultStep.size()-1));
		long endTime=System.currentTimeMillis();
		
		System.out.println(endTime-startTime);
		
		startTime = System.currentTimeMillis();
		//second step -  inside each datacenter, choose which VM will store the file
		startTime = System.currentTimeMillis();	

		
		System.out.print("Replication in each DC :");
		for(int j=0; j<this.ListIdDc.size();j++){		 
			System.out.print(j+"-");
			List<File> tempFileList = new ArrayList<>();
			for(int i=0; i<filelist.size();i++){
				// Column j of the first step follows the order of ListIdDc, because Spea2Optim
				// received DcRepresentative, which getDcId fills in the same order.
				if(firstStep[i][j] > 0){
					tempFileList.add(filelist.get(i));
				}
			}
			if(!tempFileList.isEmpty()){
				List<Vm> tempVmList = this.listOfVmInDc.get(this.ListIdDc.get(j));
				NaiveOrderOptimisation NooVm = new NaiveOrderOptimisation(tempVmList, tempFileList, this.originFileVm, this);	
				int[][] finalStep = NooVm.runningAlgo();
				for(int i=0; i<tempFileList.size();i++){
					File tmpFile=tempFileList.get(i);
					for(int jprim=0; jprim<tempVmList.size();jprim++){
						if(finalStep[i][jprim] > 0){
							File tempFile = tempFileList.get(i);
							Vm src = this.originFileVm.get(tempFile.getName());
							Vm tgt = tempVmList.get(jprim);
							tgt.addFile(tempFile);
							this.vmStoringFile.get(tempFile.getName()).add(tgt);
							incrementReplicationEventCounter();
							// The column is the position of the VM in vmlist.
							finalIndividual[this.getIdFile(tmpFile)][vmlist.indexOf(tgt)]=1;

							if(src.getId()!=tgt.getId()){
								// The transfer time is the network delay plus the file size
								// divided by the link bandwidth between the two VMs.
								double replicationTime=NetworkTopology.getDelay(src.getId(), tgt.getId()) + tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());
								energyConsumedReplicationAnotherVM(src,tgt,tempFile.getSize(),replicationTime);
								//counts the transfer by network scope
								if(src.getRegion() == tgt.getRegion() ){
									if(src.getSubRegion() == tgt.getSubRegion() ){
										incrementIntraDatacenterTransfer(tempFile.getSize(),src);
									}else{
										incrementIntraRegionTransfer(tempFile.getSize(),src);
									}
								}else{
									incrementInterRegionTransfer(tempFile.getSize(),src);
								}
							}
						}
					}
				}
			}
		}
		// Any copy of a file still on a VM that the second step did not select is deleted here, so
		// only the replicas chosen in finalIndividual remain.
		for(int i=0; i<filelist.size();i++){
			File tmpFile=filelist.get(i);
			int idFile=this.getIdFile(tmpFile);
			for(int j=0; j<vmlist.size();j++){
				Vm tmpVm= vmlist.get(j);
				if(tmpVm.contains(tmpFile)){
					// A file whose getIdFile result is -1 would make this index out of range, so
					// every file must be in allFileList, which is set at the start of
					// dataReplicationHS.
					if(finalIndividual[idFile][j]==0){
						tmpVm.getStorage().deleteFile(tmpFile);
						this.vmStoringFile.get(tmpFile.getName()).remove(tmpVm);					
					}
				}
			}
		}
		endTime=System.currentTimeMillis();
		long execTime=endTime-BigStart;
		printOptimizationInfo(vmlist,filelist, execTime);
	}

	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();

		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);


		// The SLA breach check and event scheduling happen only for a finite, positive estimate.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if estimatedFinishTime is greater than zero and not infinite
			if(estimatedFinishTime>getResponseTimeSLO()){ // if estimatedFinishTime is greater than threshold (we take only one definition of Response time
				incrementNumberOfSLABreach();
			}
			// Event tag 41 is sent to this entity at the estimated finish time.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); // schedules the VM datacenter event
		}

		// get the cloudlet cost with cloudletlength
		getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		printCloudletInfo(cl,estimatedFinishTime,newFileTransferTime);		

		// Update the next process event
		updateScheduling(estimatedFinishTime);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
			double fileTransferTime=predictFileTransferTime(vm, cl.getRequiredFiles());
			estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);

			double estimatedFinishTime = scheduler
					.cloudletSubmit(cl, fileTransferTime);


			// if this cloudlet is in the exec queue
			if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { // if estimatedFinishTime is greater than zero and not infinite
				if(estimatedFinishTime>getResponseTimeSLO()){ // if estimatedFinishTime is greater than threshold (we take only one definition of Response time
					incrementNumberOfSLABreach();
				}
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); // schedules the VM datacenter event
			}

			// get the cloudlet cost with cloudletlength
			getCloudletExecutionCost(cl.getCloudletLength());


			printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);		

			// Update the next process event
			updateScheduling(estimatedFinishTime);
	}
	
	

	@Override
	public double[] getTempParamModif() {
		return tempParamModif;
	}

	@Override
	public void setTempParamModif(double[] tempParamModif) {
		this.tempParamModif = tempParamModif;
	}
	
	/**
	 * Initialization of the result file if it doesn't exist.
	 */
	protected void initOptimResultFile() {
		if(printOpti){
			try {
				java.io.File file = new java.io.File(ResultFileOpti);
				// The header goes in only when the file is first created, so later runs append
				// rows below the existing header.
				if(!file.exists()){
					this.OFWriter = new FileWriter(ResultFileOpti);
					this.OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite"+"\n");
					this.OFWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Return the id of the given file
	 * @param fileToId
	 * @return the index of the file in allFileList, -1 if not found
	 */
	@Override 
	protected int getIdFile(File fileToId){
		for (int i=0; i<allFileList.size() ;i++){
			// Names are compared with ==, so a match needs the same String instance and not only
			// equal text.
			if(allFileList.get(i).getName()==fileToId.getName()){
				return i;
			} 
		}
		return -1;
	}

	/**
	 * Computes the objective values of the current placement and appends them to the optimisation result file.
	 * @param vmlist
	 * @param filelist
	 * @param execTime
	 * @return true if the result was written
	 */
	@Override
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist,long execTime){
		// The matrix is rebuilt from the actual VM contents and indexed by position in vmlist,
		// replacing the one built during placement.
		this.finalIndividual = new int[filelist.size()][vmlist.size()];
		for(int idVm=0;idVm<vmlist.size();idVm++){
			Vm tempVm=vmlist.get(idVm);
			for(int idFile=0;idFile<filelist.size();idFile++){
				if(tempVm.contains(filelist.get(idFile))){
					finalIndividual[idFile][idVm]=1;
				}
			}
		}
		// The coefficients are passed in a different order from their array positions, so changing
		// one weight means checking which constructor parameter it feeds.
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunSpea[1],coeffObjFunSpea[2] ,  coeffObjFunSpea[0], coeffObjFunSpea[4], coeffObjFunSpea[5],coeffObjFunSpea[3] , this, this.originFileVm);	  
		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);	

		//_____________________________sending by the objectif value on the result file_________
		double ECread 	=  objectifValues[0];
		double ECwrite 	=  objectifValues[1];
		double ECstorage= objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost= objectifValues[4];
		double storageCost= objectifValues[5];
		
		if(printOpti){
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.#########",ds);

			try {
				// The writer opens in append mode, adding one row per call.
				this.OFWriter = new FileWriter(ResultFileOpti,true);
				this.OFWriter.append(this.getName()+","+dft.format(execTime)+","+dft.format(ECstorage)+","+dft.format(ECread)+","+dft.format(ECwrite)+","+dft.format(storageCost)+","+dft.format(readCost)+","+dft.format(writeCost)+"\n");
				this.OFWriter.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		// When printing is disabled the objectives are still computed, but nothing is written.
		return false; //in case it is not printed return false
	}

	@Override
	public int getReplicationEventCounter() {
		int totRep = 0;
		HashMap<String,Integer> freqFile=new HashMap<String,Integer>();
		for(Vm currentVm : this.getVmList()){
			List<String> fileInVm=currentVm.getStorage().getFileNameList();
			for(String fileName : fileInVm){
				// The first occurrence of a file counts as zero and each further copy adds one, so
				// the total counts extra replicas only; a file on three VMs adds 2.
				if(!freqFile.containsKey(fileName)){
					freqFile.put(fileName, 0);
				}else{
					freqFile.put(fileName, freqFile.get(fileName)+1);
				}
			}
		}
		for(int fileRepCount : freqFile.values()){
			totRep+=fileRepCount;
		}
		return totRep;
	}

	public float getPropECpower() {
		return propECpower;
	}
	
	

	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}
	
	
	

}
