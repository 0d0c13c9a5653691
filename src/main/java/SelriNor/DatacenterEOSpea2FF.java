package SelriNor;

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
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterEOSpea2FF extends DatacenterReplicaPlacement {

	
	int[][] firstStepIndividual;
	int[][] finalIndividual;
	
	
	protected HashMap<String, Vm> originFileVm;
		List <Integer> ListIdDc;
		HashMap<Integer,List<Vm>> listOfVmInDc;
		
		public FileWriter OFWriter;
		
		public float propECpower=0.5f;
		
		public double[] tempParamModif =new double[2];
		/** coefficient of objective function (ECWrite,ECStorage,ECRead,costWrite,CostStorage,costRead)*/	
		public double[] coeffObjFunSpea = new double[6];
		
	    //  ------------------------------------------Constructor---------------------------------------------------
	    //------------------------------------------------------------------------------------------------------
	    /**
	     * Allocates a new DatacenterEOSpea2FF object.
	     * 
	     * @param name the name to be associated with this entity
	     * @param characteristics an object of DatacenterCharacteristics
	     * @param schedulingInterval the scheduling interval to be used by the datacenter
	     * @throws Exception if this entity has <tt>zero</tt> number of PEs (Processing Elements),
	     *         since no PEs mean the Cloudlets can't be processed
	     */
	    
	    public DatacenterEOSpea2FF(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
	    		double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils,
	    		HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult) throws Exception {
	    	super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost,nbVmPerDc,nbVmPerReg, energyProfils, vmEnergyProfile,costProfils,vmCostProfile,print, wayToResult);
	    				
	    		String dcName = this.getName();
	    		// The last three characters of the datacenter name are dropped to get the prefix
	    		// used in the result path pattern.
	    		dcName = dcName.substring(0, dcName.length()-3);
	    		// The CSV file name at the end of wayToResult is replaced by finalOptiOF.csv
	    		// within the same directory; if the pattern does not match, the path stays as it
	    		// is.
	    		ResultFileOpti =wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
	    		printOpti=print;
	    		
	    	setCharacteristics(characteristics);
	    	setVmAllocationPolicy(vmAllocationPolicy);
	    	setLastProcessTime(0.0);
	    	setVmList(new ArrayList<Vm>());
	    	setSchedulingInterval(schedulingInterval);
	    	
	    	this.tempParamModif[0]=0.5d;
	    	this.tempParamModif[1]=0.5d;
	    	
	    	for (Host host : getCharacteristics().getHostList()) {
	    		host.setDatacenter(this);
	    	}
	    	// a datacenter without PEs cannot process any cloudlet
	    	if (getCharacteristics().getNumberOfPes() == 0) {
	    		throw new Exception(super.getName()
	    				+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
	    	}
	    }  
	    //------------------------------------------------------------------------------------------------------
	    
	    /**
	     * Allocates a new DatacenterEOSpea2FF object.
	     * 
	     * @param name the name to be associated with this entity
	     * @param characteristics an object of DatacenterCharacteristics
	     * @param vmAllocationPolicy
	     * @param schedulingInterval
	     * @throws Exception
	     */
	    public DatacenterEOSpea2FF(String name, DatacenterCharacteristics characteristics,
	    		VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
	    		boolean print, String wayToResult) throws Exception {
	    	super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost, print, wayToResult);
	    	
			String dcName = this.getName();
			// The last three characters of the datacenter name are dropped to get the prefix used
			// in the result path pattern.
			dcName = dcName.substring(0, dcName.length()-3);
			// The CSV file name at the end of wayToResult is replaced by finalOptiOF.csv within
			// the same directory.
			ResultFileOpti =wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
			printOpti=print;
							
	    	setCharacteristics(characteristics);
	    	setVmAllocationPolicy(vmAllocationPolicy);
	    	setLastProcessTime(0.0);
	    	setVmList(new ArrayList<Vm>());
	    	setSchedulingInterval(schedulingInterval);
	    	
	    	this.tempParamModif[0]=0.5d;
	    	this.tempParamModif[1]=0.5d;
	    	
	    	for (Host host : getCharacteristics().getHostList()) {
	    		host.setDatacenter(this);
	    	}
	    	// a datacenter without PEs cannot process any cloudlet
	    	if (getCharacteristics().getNumberOfPes() == 0) {
	    		throw new Exception(super.getName()
	    				+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
	    	}
	    	
	    }  
	    
	    @Override
	    public void sendVms(List<Vm> vmlist) {
	    	super.sendVms(vmlist);
	    	// The origin map and the DC grouping are rebuilt from the list just sent, and
	    	// dataReplicationHS relies on both.
	    	getOrigin(vmlist);
	    	getDcId(vmlist);
	    	
	    }
	    
	   
	    @Override
	    public void getOrigin(List<Vm> vmlist ){
	    HashMap <String,Vm> result = new HashMap<>();	
	    for (Vm vm : vmlist) {
	    	Storage currentStor;
			if(vm.getStorage().getFileNameList().size()>0){
				currentStor = vm.getStorage();
				for(String fileName : currentStor.getFileNameList()){
					// When several VMs hold the same file name, the last VM in vmlist is recorded
					// as its origin.
					result.put(fileName, vm);
				}		
			}		
		}
	    originFileVm=result; 
	    }
	    @Override
	    public void getDcId(List<Vm> vmlist){
	    	List <Integer> ListIdDc = new ArrayList <Integer>();
	    	List<Vm> DcRepre = new ArrayList <Vm>();
		    HashMap <Integer,List<Vm>> VmDc = new HashMap<>();
	    	for (Vm vm : vmlist){
	    		// The DC key combines region and subregion as region*10+subregion, for example
	    		// region 2 and subregion 3 give 23; two pairs share a key once subregion reaches
	    		// 10.
	    		int IdDc = (vm.getRegion()*10)+vm.getSubRegion();
	    		// The first VM seen for each DC key becomes that DC's representative, so
	    		// DcRepresentative, ListIdDc and listOfVmInDc keep the same order.
	    		if (!ListIdDc.contains(IdDc)) {
	    			VmDc.put(IdDc, new ArrayList<Vm>());
	    			ListIdDc.add(IdDc);
	    			DcRepre.add(vm);
	    			
	    		}
	    		(VmDc.get(IdDc)).add(vm);
	    	}
	    	this.ListIdDc=ListIdDc;
	    	this.DcRepresentative =DcRepre;
	    	this.listOfVmInDc=VmDc;
	    }
	    
	    
	    /**dataReplication in two steps: SPEA2 chooses the DCs, then a naive order optimisation places the files in the VMs of each DC
	     * 
	     * @param vmlist list of Vm in the current Dc
	     * @param filelist list of File to try to put in Vm
	     */
		@Override
		public void dataReplicationHS(List<Vm> vmlist, List<File> filelist){

			// re-initialize paramModif
			this.tempParamModif[0]=0.5d;
			this.tempParamModif[1]=0.5d;
			this.initOptimResultFile();

			long BigStart = System.currentTimeMillis();
			// Objective coefficients are ordered ECWrite, ECStorage, ECRead, costWrite,
			// costStorage, costRead; storage terms are weighted 100 here.
			this.coeffObjFunSpea[0]=1d;
			this.coeffObjFunSpea[1]=100d;
			this.coeffObjFunSpea[2]=1d;

			this.coeffObjFunSpea[3]=1d;
			this.coeffObjFunSpea[4]=100d;
			this.coeffObjFunSpea[5]=1d;

			

			long startTime = System.currentTimeMillis();

			System.out.print("Choosing DC for Replication :");
			
			//step1 : on identifie la bonne DC pour l'optimisation
			
			Spea2Optim spea = new Spea2Optim(this.DcRepresentative,filelist,originFileVm,this);
			// SPEA2 is run with the argument 10; the returned list is indexed by archive position.
			List<int[][]> goodResultStep = spea.runningAlgo(10);
			// propECpower picks a point along the archive, for example archive size 10 and 0.5
			// give index 5; an index past the last entry is capped to the last entry.
			int chosenIndividual = (int)Math.round((double)spea.getArchiveSize()*this.propECpower);
			int [][] firstStep = goodResultStep.get(Math.min(chosenIndividual, goodResultStep.size()-1));
			
			long endTime = System.currentTimeMillis();
			System.out.println(endTime- startTime);

			startTime = System.currentTimeMillis();


			startTime = System.currentTimeMillis();
			//Etape 2 : on fait l'optimisation pour chaque DC
			System.out.print("Replication in each DC :");
			for(int j =0; j<ListIdDc.size();j++){
				
				System.out.print(j+"-");
				List <File> tempFileList = new ArrayList<File>();
				for(int i = 0; i<filelist.size(); i++){
					// firstStep is indexed [file][DC], with columns in the order of ListIdDc,
					// which matches the order of DcRepresentative passed to SPEA2.
					if(firstStep[i][j]>0) tempFileList.add(filelist.get(i));
				}
				
				if(!(tempFileList.isEmpty())){
				List <Vm> tempVmList = listOfVmInDc.get(ListIdDc.get(j)); 
				NaiveOrderOptimisation NooVm = new NaiveOrderOptimisation(tempVmList,tempFileList,originFileVm,this);
				// finalStep is indexed [file in tempFileList][VM in tempVmList].
				int[][] finalStep = NooVm.runningAlgo();
				//Execution des replications pour cette DC :
				for (int i = 0; i<tempFileList.size();i++){
					for(int jprim=0;jprim<tempVmList.size();jprim++){
						
						if(finalStep[i][jprim]>0){
														
							File tempFile = tempFileList.get(i);
							Vm src = originFileVm.get(tempFile.getName());
							Vm tgt = tempVmList.get(jprim);						
							tgt.addFile(tempFile);
							// A file already on its origin VM costs no transfer; otherwise time is
							// delay plus size over bandwidth between the two VMs.
							if (src.getId()!= tgt.getId()) {
								double replicationTime  = NetworkTopology.getDelay
										(src.getId(), tgt.getId())
										+tempFile.getSize()/NetworkTopology.getBandwidth(
												src.getId(), tgt.getId());

								energyConsumedReplicationAnotherVM(src, tgt,
										tempFile.getSize(),replicationTime);
								// Transfer volume is booked to the source VM as intra-datacenter
								// when region and subregion match, intra-region when only the
								// region matches, and inter-region otherwise.
								if (src.getRegion()==tgt.getRegion()) {
									if (src.getSubRegion()==tgt.getSubRegion()) {
										incrementIntraDatacenterTransfer(tempFile.getSize(),src);
									}else {
										incrementIntraRegionTransfer(tempFile.getSize(),src);
									}
								}else {
									incrementInterRegionTransfer(tempFile.getSize(),src);
								}
									
							}
						}
						//Delete unnecessary file in VM
						if(tempVmList.get(jprim).contains(tempFileList.get(i)) && finalStep[i][jprim]==0)	tempVmList.get(jprim).getStorage().deleteFile(tempFileList.get(i));
					}
				}
				
				}
			}
			
			endTime = System.currentTimeMillis();
			long execTime = endTime-BigStart;
			 
			this.printOptimizationInfo(vmlist,filelist,execTime);

			
		}
	    
		
		
		
		/**
	     * Submits the cloudlet to the VM scheduler with the given file transfer times,
	     * updating the SLA breaches, the execution cost and the queue printing events.
	     *
	     * @param cl the submited cloudlet 
	     * 
	     * @pre $none
	     * @post $none
	     */
	    @Override
	    protected void processingWithEstimation(Cloudlet cl,Vm vm, List<double[]> fileTransferTime,double estimatedFinishTime)
	    {

	    	CloudletScheduler scheduler = vm.getCloudletScheduler();
	    	double newFileTransferTime = getTotalTransferTime(fileTransferTime);
	    	estimateEC(vm, cl,cl.getRequiredFiles(), fileTransferTime);
	    	
	    	// Only a positive, finite estimate schedules the completion event and can count as an
	    	// SLA breach.
	    	if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime) )
	    	{	//update the number of breach
	    		if(estimatedFinishTime>this.getResponseTimeSLO())
	    		{
	    			this.incrementNumberOfSLABreach();
	    		}
	    		send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
	    	}
	    	//  compute the execution cost and add it in total execution cost
	    	this.getCloudletExecutionCost(cl.getCloudletLength());
	    	// In this method the SLA check uses the estimate passed in, before the scheduler
	    	// returns its own finish time.
	    	estimatedFinishTime = scheduler.cloudletSubmit(cl,newFileTransferTime);       	      	 
	    	printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
	    	// Printing events are scheduled only for time past the last printed clock value, so
	    	// overlapping cloudlets do not schedule the same ticks twice.
	    	if(Math.ceil(CloudSim.clock()+estimatedFinishTime) > getLastPrintingClockValue())
	    	{
		    	for(int i=Math.max(0, getLastPrintingClockValue()-(int) CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++)
		    	{
		    		// 300: print cloudlet queue event tag
		    		this.schedule(this.getId(), i, 300);
		    	}
		    	// The last printing clock value advances to the rounded-up end time of this
		    	// cloudlet.
		    	setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+estimatedFinishTime));
	    	}
	    }
	    
	    /**
	     * Submits the cloudlet to the VM scheduler with a predicted file transfer time,
	     * updating the SLA breaches, the execution cost and the queue printing events.
	     *
	     * @param cl the submited cloudlet 
	     * 
	     * @pre $none
	     * @post $none
	     */
	    @Override
	    protected void processingWithoutEstimation(Cloudlet cl, Vm vm)
	    {
	    	
	    	CloudletScheduler scheduler = vm.getCloudletScheduler();
	    	double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
	    	estimateEC(vm, cl,cl.getRequiredFiles(), fileTransferTime);
	    	double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
	    	//update the number of breach
	    	if(estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime) )
	    	{
	    		if(estimatedFinishTime>this.getResponseTimeSLO())
	    		{
	    			this.incrementNumberOfSLABreach();
	    		}
	    		send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
	    	}

	    	// compute the execution cost and add it in total execution cost
	    	this.getCloudletExecutionCost(cl.getCloudletLength());
	    	printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);        	

	    	// Printing events are scheduled only for time past the last printed clock value.
	    	if(Math.ceil(CloudSim.clock()+estimatedFinishTime) > getLastPrintingClockValue())
	    	{   		
		    	for(int i=Math.max(0, getLastPrintingClockValue()-(int) CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++)
		    	{
		    		// 300: print cloudlet queue event tag
		    		this.schedule(this.getId(), i, 300);
		    	}
		    	setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+estimatedFinishTime));
	    	}
	    }
	    @Override
	    public double[] getTempParamModif(){
	    	return this.tempParamModif;
	    }
	    @Override
	    public void setTempParamModif(double[] tempParamModif){
	    	this.tempParamModif = tempParamModif;
	    }

	    
	   //init the optimization result file with its header line if it does not exist yet
		protected void initOptimResultFile(){
			if (printOpti){
				
				java.io.File file = new java.io.File(ResultFileOpti);
				
				try {
					
					// The header is written only when the file does not exist, so earlier runs
					// appended to the file are kept.
					if (!file.exists())
					{
						OFWriter = new FileWriter(this.ResultFileOpti);
						OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n"); //first line
						OFWriter.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		/**
		 * At the end of replication printing the different values for objective function for analysing them
		 */
		@Override
		public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime){
			//print different value of objective function
			finalIndividual = new int[filelist.size()][vmlist.size()];	
			for(int idVm=0; idVm<vmlist.size();idVm++) {
				Vm tempVm= vmlist.get(idVm);
				for(int idFile=0;idFile<filelist.size();idFile++) {
					if(tempVm.contains(filelist.get(idFile))) {
						finalIndividual[idFile][idVm]=1;
					}
				}
			}
			// The coefficients are passed in the order storage, read, write, first for energy and
			// then for cost.
			ObjectifFunction OF = new ObjectifFunction(this.coeffObjFunSpea[1],this.coeffObjFunSpea[2],this.coeffObjFunSpea[0],
					this.coeffObjFunSpea[4],this.coeffObjFunSpea[5],this.coeffObjFunSpea[3],this, originFileVm);
			double[] objectifValues = OF.objectifFunctionComputation(finalIndividual,vmlist,filelist,vmlist);
			// The results come back in the order EC read, EC write, EC storage, then read, write
			// and storage cost.
			double ECread = objectifValues[0];
			double ECwrite = objectifValues[1];
			double ECstorage = objectifValues[2];
			double readCost = objectifValues[3];
			double writeCost = objectifValues[4];
			double storageCost = objectifValues[5];

			if (printOpti)
			{
				
				DecimalFormatSymbols ds = new DecimalFormatSymbols(); 
		        ds.setDecimalSeparator('.');
		        // The decimal separator is forced to a dot so the numbers do not clash with the
		        // comma field separator.
		        DecimalFormat       dft = new DecimalFormat("####.#########",ds);
				try {
					// The file is opened in append mode, so each datacenter run adds one row.
					this.OFWriter = new FileWriter(this.ResultFileOpti,true);
					
					this.OFWriter.append(this.getName()+","+dft.format(execTime)+","+dft.format(ECstorage)+","+dft.format(ECread)+","+dft.format(ECwrite)+","+dft.format(storageCost)+","+dft.format(readCost)+","+dft.format(writeCost)+"\n");
					this.OFWriter.close();
					
					
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns false when printing is off or writing fails; the objective values are
			// computed either way.
			return false;
		}
		
		
		
		@Override
		public int getReplicationEventCounter() {
			int totRep=0;
			HashMap<String, Integer> freqFile = new HashMap<String, Integer>();
			for(Vm currentVm:getVmList()) {
				List<String> fileInVm = currentVm.getStorage().getFileNameList();
				for(String fileName :fileInVm) {
					// The first occurrence of a file counts 0 and each further copy counts 1, so
					// the total is the number of copies beyond one per file.
					if(!freqFile.containsKey(fileName)) {
						freqFile.put(fileName, 0);
					}else {
						freqFile.put(fileName, freqFile.get(fileName)+1);
					}
				}
				
			}
			for(int count : freqFile.values()) {
				totRep+=count;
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
