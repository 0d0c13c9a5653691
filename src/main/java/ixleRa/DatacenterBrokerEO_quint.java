package ixleRa;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.lists.VmList;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.DatacenterBrokerNew;

public class DatacenterBrokerEO_quint extends DatacenterBrokerNew {

	
	// response time of SLO
	protected double responseTimeSLO;
	protected double lastTimeCloudletReturn;
	protected double lastTimeCloudletUpdate;
	
	protected List<Vm> activeVmList;
	protected List<Vm> wakingVmList;
	
	protected HashMap<Integer, List<Vm>> vmPerDc;
	protected HashMap<Integer,Integer> idVmSLO;
	protected List<DatacenterEO> listOfDc;
	
	protected int nextVmId=0;
	protected int nbCloudletExec = 0;
	protected int nbVminDatacenter;
	
	protected int superBrokerEntityId;

	protected HashMap<Integer, Double> saveScoreCl;
	protected HashMap<Integer, Double> saveLastUpdateCl;
	protected HashMap<Integer, Vm> saveVmCl;
	
	protected String cloudlet_result_file;
	protected boolean printCloudlet;
	private FileWriter ECfileCloudlet;
	
	
	/**
	 * Created a new DatacenterBroker object.
	 * @param name name to be associated with this entity
	 * @param filePath file where the cloudlet results are written
	 * @pre name != null
	 * @post $none
	 */
	public DatacenterBrokerEO_quint(String name, String filePath) throws Exception {
		super(name);

		this.responseTimeSLO = 15;
		this.nbVminDatacenter = 0;
		this.lastTimeCloudletReturn = 0;
		this.lastTimeCloudletUpdate = 0;
		this.activeVmList = new ArrayList<Vm>();
		this.wakingVmList = new ArrayList<Vm>();
		this.listOfDc = new ArrayList<DatacenterEO>();
		this.vmPerDc = new HashMap<Integer, List<Vm>>();
		this.saveScoreCl = new HashMap<Integer, Double>();
		this.saveLastUpdateCl = new HashMap<Integer, Double>();
		this.saveVmCl	= new HashMap<Integer, Vm>();
		
		this.cloudlet_result_file=filePath;
		this.printCloudlet=true;
	}

	/**
	 * Sorts the VMs by datacenter, marks the VMs that already store data as active
	 * and requests the datacenter characteristics.
	 */
	@Override
	public void startEntity() {
		Log.printLine(getName() + " is starting...");
		//check which vms are already running
		Vm first = getVmList().get(0);
		// VMs are grouped by region*100+subRegion (see getVmValueDC). For example, region 2 with
		// subregion 3 gives key 203. This assumes subRegion stays below 100.
		for(Vm myVm : getVmList()){
			//id de datacenter
			int valueDC = getVmValueDC(myVm);
			// A VM whose storage is not empty holds data and is treated as already running.
			if(myVm.getStorage().getAvailableSpace()!=myVm.getStorage().getCapacity()){
				//add active VMs to the vmList
				if(!activeVmList.contains(myVm))
					this.activeVmList.add(myVm);
			}
			// nbVminDatacenter counts only VMs in the same region and subregion as the first VM.
			// The get(0) call above throws if the VM list is empty.
			if(first.getRegion()==myVm.getRegion()&&first.getSubRegion()==myVm.getSubRegion()){
				nbVminDatacenter++;
			}
			if(!vmPerDc.containsKey(myVm.getRegion()*100+myVm.getSubRegion()))
				vmPerDc.put(valueDC, new ArrayList<Vm>());
			vmPerDc.get(valueDC).add(myVm);
		}
		// resource characteristics request
		schedule(getId(), 0, CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST);
	}

	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
		// Print cloudlet info
		printCloudletInfo();
		super.shutdownEntity();
	}

	protected void initCloudletResultFile(){
		if(printCloudlet){
			try {
				
				// Opens without append, so an existing result file is truncated and only the
				// header remains.
				ECfileCloudlet = new FileWriter(cloudlet_result_file);
				ECfileCloudlet.append("Time,DC,VmID,CloudletID,Files,ExecTime,FileTransferTime\n");
				ECfileCloudlet.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected boolean printCloudletInfo(boolean end) {

		double time= System.currentTimeMillis();
		
		boolean printing = false;
		String resultToWrite = "";
		int idCloud=0;
		
		DecimalFormatSymbols ds=new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
				
		
		for (Cloudlet currentCl : cloudletSubmittedList){
			
			CloudletForFile currentClF = (CloudletForFile) currentCl;
			
			resultToWrite+=dft.format(currentClF.getSendTime())+","+getName()+","+
					currentClF.getVmId()+","+currentClF.getCloudletId()+","+
					currentClF.getRequiredFiles()+","+dft.format(currentClF.getExecutionTime())+","+dft.format(currentClF.getTransferTime())+"\n";
			
			// Lines are flushed to the file every 5000 cloudlets so the buffered string stays
			// bounded. printing reports only the last write attempt.
			if( ++idCloud >= 5000){
				//growing the list of cloudlet used, so, before it was overload memory. put the new strings in file
				if(printCloudlet)
				try {
					ECfileCloudlet = new FileWriter(cloudlet_result_file, true);
					ECfileCloudlet .append(resultToWrite);
					ECfileCloudlet.close();
					printing = true;
				} catch (IOException e) {
					e.printStackTrace();
					printing = false;
				}
				resultToWrite="";
				idCloud=0;
				
				//explicitely call the gabrage collector
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "+((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1048576)+"\t Total :"+((Runtime.getRuntime().totalMemory())/1048576));  
			}
		}
		
		// write the remaining lines
		if(printCloudlet)
		try {
			ECfileCloudlet = new FileWriter(cloudlet_result_file, true);
			ECfileCloudlet .append(resultToWrite);
			ECfileCloudlet.close();
			System.out.println("print cloudlet broker :"+(System.currentTimeMillis()-time));
			resultToWrite="";
			printing = true;
		} catch (IOException e) {
			e.printStackTrace();
			printing = false;
		}
		
		// clear the submitted list so the printed cloudlets are not written again
		if(end)
			cloudletSubmittedList = new ArrayList<Cloudlet>();
		
		return printing;
	}

	protected boolean printCloudletInfo() {
		return printCloudletInfo(true);
	}
	
	/**
	 * Submits the waiting cloudlets to the VM with the best SLO score, or wakes up
	 * a sleeping VM when no active VM meets the SLO.
	 */
	@Override
	public void submitCloudlets() {

		//External VmList 
		List<Vm> tmpWakingVmList = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> tmpWakingVmListIdDc = new HashMap<Integer, List<Vm>>();
		
		/** timeToRunVm to keep the last estimated endtime of the cloudlets executed or given to execute.**/
		double [] timeToRunVm = new double[vmList.size()];
		//Time of cloudlet is update again (for waking cloudlets waiting)
		double minTimeUpdate = 1;
		
		for (Cloudlet cl : getCloudletList()) {
			Vm vm;
			// if user didn't bind this cloudlet and it has not been executed
			// yet
			if (cl.getVmId() == -1) {
				//The default order is External VMs
				List<Vm> defaultVmList = this.activeVmList;
				if(defaultVmList.isEmpty())
					defaultVmList = getVmList();
				vm = defaultVmList.get(nextVmId%defaultVmList.size());
				nextVmId++;
			} else { // submit to the specific vm
				vm = VmList.getById(vmList, cl.getVmId());
				if (vm == null) { // vm was not created
					Log.printLine(CloudSim.clock() + ": " + getName()
							+ ": Postponing execution of cloudlet "
							+ cl.getCloudletId() + ": bount VM not available");
					continue;
				}
			}

			double minScoreSLO = 999999; 
			double minScoreSLOAct = 999999; 
			double minExecTimeSlp = 999999; 
			double minExecTimeAct = 999999; 
			int nbVmInDc = 0;
			int nbActiveVmInDc = 0;
			boolean isCompute = true;
			Vm minScoreVmSlp = vm;
			Vm minScoreVmAct = vm;
			DatacenterEO currentDc = this.listOfDc.get(0);
			
			// decide whether the best VM of a cloudlet already waiting for a waking VM is computed again
			if(this.saveLastUpdateCl.containsKey(cl.getCloudletId())){
				// Re-scoring is skipped until more than 2 time units have passed since the saved
				// time; until then a waiting cloudlet stays with the VM saved for it in saveVmCl.
				isCompute = (CloudSim.clock()) - this.saveLastUpdateCl.get(cl.getCloudletId()) > 2 ;
			}
			
			if(isCompute){
				for(DatacenterEO tempDc: this.listOfDc)
					if(tempDc.getVmIdInDC(vm) > 0){
						currentDc = tempDc;
					}
		
				//predict time file transfer
				double transferTime = currentDc.predictFileTransferTimeAccess(vm, cl.getRequiredFiles());
				List<Vm> vmThatStoresFile = new ArrayList<Vm>();
				//look for best vm with best score available
				List<Vm> tempVmActiveList = new ArrayList<Vm>();
				List<Vm> tempVmSleepList = new ArrayList<Vm>();
				
				for(Vm vmFile : this.vmPerDc.get(this.getVmValueDC(vm))){
					nbVmInDc++;
					boolean isFile = false;
					// A VM counts as holding the data if it stores any one of the required files.
					// Each VM is listed at most once.
					for(String fString: cl.getRequiredFiles()){
						if(vmFile.contains(fString) && !vmThatStoresFile.contains(vmFile)){
							vmThatStoresFile.add(vmFile);
							isFile = true;
						}
					}
					// Active VMs that already hold a file are left out here because the loop above
					// scores them. Sleeping VMs go to the sleep list whether or not they hold a
					// file.
					if(this.activeVmList.contains(vmFile)){
						if(!isFile){
							tempVmActiveList.add(vmFile);
						}
					}else{
						tempVmSleepList.add(vmFile);
					}
				}
		
				Vm tempVm;
				for(int i=0;i<vmThatStoresFile.size();i++){
					tempVm = vmThatStoresFile.get(i);
					double currentScoreSLO = 999999;
					
					// Get time from the saved time in timeToRunVm + the estimated time of the current cloudlet
					double execTime = timeToRunVm[tempVm.getId()];
					
					if(tempVm.getCloudletScheduler() instanceof dorraLix.CloudletSchedulerTimeSharedNewEst){
						dorraLix.CloudletSchedulerTimeSharedNewEst scheduler = (dorraLix.CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl,0);	
					}else if(tempVm.getCloudletScheduler() instanceof dorraLix.CloudletSchedulerSpaceSharedNewEst){
						dorraLix.CloudletSchedulerSpaceSharedNewEst scheduler = ( dorraLix.CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl,0);
					}
					currentScoreSLO = (execTime) - responseTimeSLO;
				
					// Transfer time is added only when the VM lacks the first required file. This
					// throws if the cloudlet requires no files.
					if(!tempVm.contains(cl.getRequiredFiles().get(0)))
						currentScoreSLO +=transferTime;
					
					// keep the best score
					if(currentScoreSLO < minScoreSLOAct){
						minScoreSLO	 = currentScoreSLO;
						minScoreSLOAct = currentScoreSLO;
						minExecTimeAct = execTime ;
						minScoreVmAct = tempVm;
					}
				}
		
				//if no VM with a file is compatible, then compute active vms to find a good option
				for(int i=0;minScoreSLO>0&&i<tempVmActiveList.size();i++){
					tempVm = tempVmActiveList.get(i);
					double currentScoreSLO = 999999;
					
					// Get time from the saved time in timeToRunVm + the estimated time of the current cloudlet
					double execTime = timeToRunVm[tempVm.getId()];
					
					if(tempVm.getCloudletScheduler() instanceof dorraLix.CloudletSchedulerTimeSharedNewEst){
						dorraLix.CloudletSchedulerTimeSharedNewEst scheduler = (dorraLix.CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl,0);	
					}else if(tempVm.getCloudletScheduler() instanceof dorraLix.CloudletSchedulerSpaceSharedNewEst){
						dorraLix.CloudletSchedulerSpaceSharedNewEst scheduler = ( dorraLix.CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl,0);
					}
					
					currentScoreSLO = (execTime) - responseTimeSLO;
					
					if(!tempVm.contains(cl.getRequiredFiles().get(0)))
						currentScoreSLO +=transferTime;
						
					// keep the best score
					if(currentScoreSLO < minScoreSLOAct){
						minScoreSLO	 = currentScoreSLO;
						minScoreSLOAct = currentScoreSLO;
						minExecTimeAct = execTime ;
						minScoreVmAct = tempVm;
					}
				}
				
				//if no VM is compatible, then wake up new VM
				for(int i=0;minScoreSLO>0&&i<tempVmSleepList.size();i++){
					tempVm = tempVmSleepList.get(i);
					double currentScoreSLO = 999999;
					// Get time from the saved time in timeToRunVm + the estimated time of the current cloudlet
					double execTime = timeToRunVm[tempVm.getId()];
					
					if(tempVm.getCloudletScheduler() instanceof dorraLix.CloudletSchedulerTimeSharedNewEst){
						dorraLix.CloudletSchedulerTimeSharedNewEst scheduler = (dorraLix.CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl,0);	
					}else if(tempVm.getCloudletScheduler() instanceof dorraLix.CloudletSchedulerSpaceSharedNewEst){
						dorraLix.CloudletSchedulerSpaceSharedNewEst scheduler = ( dorraLix.CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl,0);
					}
					
					currentScoreSLO = (execTime) - responseTimeSLO;
					
					if(!tempVm.contains(cl.getRequiredFiles().get(0)))
						currentScoreSLO +=transferTime;
						
					// keep the best score
					if(currentScoreSLO < minScoreSLO){
						minScoreSLO	 = currentScoreSLO;
						minExecTimeSlp = execTime ;
						minScoreVmSlp = tempVm;
					}
				}
				
				//Selection of the VM for the cloudlet		
				//if the best is an active VM
				if(minScoreSLOAct <= minScoreSLO || minScoreSLOAct < 0){
						cl.setVmId(minScoreVmAct.getId());
						// cloudlet submit
						sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
						nbCloudletExec++;
						cloudletsSubmitted++;
						getCloudletSubmittedList().add(cl);
						saveLastUpdateCl.remove(cl.getCloudletId());
						saveScoreCl.remove(cl.getCloudletId());
						saveVmCl.remove(cl.getCloudletId());
						//Save the time of this cloudlet
						timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct ;
				}else if(nbVmInDc > nbActiveVmInDc){
					//if the minScore is not found, then try with a new wakingVm
					if(!tmpWakingVmList.contains(minScoreVmSlp)&&!wakingVmList.contains(minScoreVmSlp)&&!this.saveVmCl.values().contains(minScoreVmSlp)){
						
						tmpWakingVmList.add(minScoreVmSlp);
						//Save in the list those waking VM
						if(!tmpWakingVmListIdDc.containsKey(getVmsToDatacentersMap().get(minScoreVmSlp.getId())))
							tmpWakingVmListIdDc.put(getVmsToDatacentersMap().get(minScoreVmSlp.getId()), new ArrayList<Vm>());
						tmpWakingVmListIdDc.get(this.getVmsToDatacentersMap().get(minScoreVmSlp.getId())).add(minScoreVmSlp);
					}
					CloudletForFile tmp = (CloudletForFile) cl; 
					if(!tmp.isWaitingToWake()){
						tmp.setWaitingToWake(true);
						tmp.setWaitingToWakeTime(CloudSim.clock());
					}
					//update the time to put again the events if there are cloudlet waiting
					if(currentDc.sleepWakeTime	<minTimeUpdate){
						minTimeUpdate =	currentDc.sleepWakeTime + 0.1;
					}

					//Save the time of this waking cloudlet
					timeToRunVm[minScoreVmSlp.getId()] = minExecTimeSlp ;
					
					// These three entries stay until the cloudlet is submitted. The re-scoring
					// branch at the top of the loop reads the saved VM back from them.
					this.saveScoreCl.put(cl.getCloudletId(), minScoreSLO);
					this.saveVmCl.put(cl.getCloudletId(), minScoreVmSlp);
					this.saveLastUpdateCl.put(cl.getCloudletId(), CloudSim.clock());
				}else{
					
					cl.setVmId(minScoreVmAct.getId());
					// cloudlet submit
					sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
					nbCloudletExec++;
					cloudletsSubmitted++;
					getCloudletSubmittedList().add(cl);
					saveLastUpdateCl.remove(cl.getCloudletId());
					saveScoreCl.remove(cl.getCloudletId());
					saveVmCl.remove(cl.getCloudletId());
					//Save the time of this cloudlet
					timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct ;
				}
			}else{
				Vm vmAwake = this.saveVmCl.get(cl.getCloudletId());
				if(this.activeVmList.contains(vmAwake)){
					cl.setVmId(vmAwake.getId());
					// cloudlet submit
					sendNow(getVmsToDatacentersMap().get(vmAwake.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
					nbCloudletExec++;
					cloudletsSubmitted++;
					//Save the time of this cloudlet
					timeToRunVm[vmAwake.getId()] = this.saveScoreCl.get(cl.getCloudletId()) + this.responseTimeSLO;
					getCloudletSubmittedList().add(cl);
					saveLastUpdateCl.remove(cl.getCloudletId());
					saveScoreCl.remove(cl.getCloudletId());
					saveVmCl.remove(cl.getCloudletId());
				}
			}
		}
		
		// Wake up VMs
		if(tmpWakingVmList.size()>0){
			
			for (int dcId : tmpWakingVmListIdDc.keySet()) {
				schedule(dcId,0, 301, tmpWakingVmListIdDc.get(dcId));
			}
		}
		
		// remove submitted cloudlets from waiting list
		getCloudletList().removeAll(getCloudletSubmittedList());
		
		//Check waiting cloudlet if there are still at least one cloudlet to reschedule
		if(getCloudletList().size()>0 && (CloudSim.clock()-this.lastTimeCloudletUpdate)>=0.1)
				send(this.getId(), minTimeUpdate, 310);
		
		this.lastTimeCloudletUpdate = CloudSim.clock();
	}

	
	
	/**
	 * Process a cloudlet return event.
	 * @param ev a SimEvent object
	 * @pre ev != $null
	 * @post $none
	 */
	@Override
	protected void processCloudletReturn(SimEvent ev) {
		Cloudlet cloudlet = (Cloudlet) ev.getData();
		getCloudletReceivedList().add(cloudlet);
		Log.printLine(CloudSim.clock() + ": " + getName() + ": Cloudlet "
				+ cloudlet.getCloudletId() + " received with "+cloudlet.getRequiredFiles().size()+" files");
		cloudletsSubmitted--;
		
		// Returns are checked at most once per unit of simulated time, and always when none is
		// running. When cloudlets still wait but none is running, the super broker gets event 309.
		if((CloudSim.clock()-this.lastTimeCloudletReturn)>1 || cloudletsSubmitted == 0){
			// cloudlets are still waiting while none is running: notify the super broker
			if (getCloudletList().size() > 0 && cloudletsSubmitted == 0) 
				schedule(this.superBrokerEntityId, 0, 309, this.getId());
			this.lastTimeCloudletReturn = CloudSim.clock();
		}
	}
	
	/**
	 * Process a request for the characteristics of a PowerDatacenter.
	 * @param ev a SimEvent object
	 * @pre ev != $null
	 * @post $none
	 */
	@Override
	protected void processResourceCharacteristicsRequest(SimEvent ev) {
		super.processResourceCharacteristicsRequest(ev);

		for (Integer datacenterId : getDatacenterIdsList()) {
			sendNow(datacenterId, 307, getId());
			sendNow(datacenterId, 308, getId());
			
			//Send VM list to set them a VM status in function of the VM state
			sendNow(datacenterId, 305, this.activeVmList);
		}
	}

	protected void processEndExecution(int nbCloudlets){
		// Finishes once the number of cloudlets executed here reaches the count sent by the super
		// broker.
		if(nbCloudlets <= nbCloudletExec){
			Log.printLine(CloudSim.clock() + ": " + getName()
					+ ": All Cloudlets executed. Finishing...");

			this.clearDatacenters();
			finishExecution();
		}
	}
	
	@Override
	protected void processOtherEvent(SimEvent ev) {
		if (ev == null) {
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - an event is null.");
			return;
		}

		switch (ev.getTag()) {
		// VMs waking up (first event) or awake (second event)
		case 303:
			if(ev.getData()instanceof Vm){
				Vm tmpVm = (Vm) ev.getData();
				if(this.wakingVmList.contains(tmpVm)){
					this.wakingVmList.remove(tmpVm);
					activeVmList.add(tmpVm);
				}else{
					this.wakingVmList.add(tmpVm);
				}
			}else{
				List<Vm> listVmAct	 = (List<Vm>) ev.getData();
				for(Vm tmpVm : listVmAct){
					if(this.wakingVmList.contains(tmpVm)){
						this.wakingVmList.remove(tmpVm);
						activeVmList.add(tmpVm);
					}else{
						this.wakingVmList.add(tmpVm);
					}
				}
			}
			break;
		// VMs put to sleep
		case 304:
			if(ev.getData()instanceof Vm){
				Vm tmpBisVm = (Vm) ev.getData();
				this.activeVmList.remove(tmpBisVm);
			}else{
				List<Vm> vmdList = (List<Vm>) ev.getData();
				this.activeVmList.removeAll(vmdList);
			}
			break;
		// Stores the super broker's entity id, which event 309 is later sent to.
		case 306:
			this.setSuperBrokerEntityId((int) ev.getData());
			break;
		case 309:
			int  nbCl = (int) ev.getData();
			this.processEndExecution(nbCl);
			break;
		case 310:
			this.submitCloudlets();
			break;
		// Datacenters register themselves here. submitCloudlets needs at least one entry, because
		// it reads listOfDc.get(0).
		case 308:
			this.listOfDc.add((DatacenterEO) ev.getData());
			break;
		default:
			// Unknown tags are passed to the parent first, and an error line is logged anyway.
			super.processOtherEvent(ev);
			Log.printLine(getName() + ".processOtherEvent(): "
					+ "Error - unknown event");
			break;
		}

	}

	/**
	 * Key grouping VMs by location: region*100+subRegion. Two locations get the same key if
	 * subRegion reaches 100.
	 */
	protected int getVmValueDC(Vm tempVm) {
		return tempVm.getRegion()*100+tempVm.getSubRegion();
	}

	public int getSuperBrokerEntityId() {
		return superBrokerEntityId;
	}

	public void setSuperBrokerEntityId(int superBrokerEntityId) {
		this.superBrokerEntityId = superBrokerEntityId;
	}

	public double getResponseTimeSLO() {
		return responseTimeSLO;
	}

	public void setResponseTimeSLO(double responseTimeSLO) {
		this.responseTimeSLO = responseTimeSLO;
	}

	public String getCloudlet_result_file() {
		return cloudlet_result_file;
	}

	public void setCloudlet_result_file(String cloudlet_result_file) {
		this.cloudlet_result_file = cloudlet_result_file;
	}

	public boolean isPrintCloudlet() {
		return printCloudlet;
	}

	public void setPrintCloudlet(boolean printCloudlet) {
		this.printCloudlet = printCloudlet;
	}

	
}
