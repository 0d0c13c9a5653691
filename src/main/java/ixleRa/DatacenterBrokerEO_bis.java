/*
 * Routes the cloudlets of a CloudSim simulation to VMs. It prefers running VMs and asks
 * datacenters to wake sleeping ones when that gives a better response-time score. startEntity
 * groups the VMs by datacenter key and marks the VMs whose storage is in use as active; the
 * characteristics request then registers the broker with each datacenter. submitCloudlets scores
 * each pending cloudlet on every VM of its datacenter, then submits it or reserves a sleeping VM,
 * and reschedules itself through tag 310 while cloudlets remain. Tags 303 and 304 keep the waking
 * and active lists current for that scoring, and at shutdown each submitted cloudlet becomes one
 * CSV row.
 */
package ixleRa;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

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

public class DatacenterBrokerEO_bis extends DatacenterBrokerNew{
	/**
	 * VMs that can take cloudlets now: seeded at start from storage use, grown by tag 303 and
	 * shrunk by tag 304.
	 */
	protected List<Vm> activeVmList;
	/**
	 * VMs reported once by tag 303 that wait for a second report before they count as active.
	 */
	protected List<Vm> wakingVmList;
	/**
	 * VMs grouped by the datacenter key region*100+subRegion from getVmValueDC.
	 */
	protected HashMap<Integer,List<Vm>> vmPerDc;
	protected HashMap<Integer, Integer> idVmSLO;
	protected List<DatacenterEO> listOfDc;
	/**
	 * Round-robin cursor for unbound cloudlets; it is never reset and is taken modulo the list
	 * size.
	 */
	protected int nextVmId=0;
	/**
	 * Target response time: scores below zero mean a VM meets it.
	 */
	protected double responseTimeSLO;
	/**
	 * Counts cloudlets this broker submitted, not cloudlets that returned; processEndExecution
	 * compares against it.
	 */
	protected int nbCloudletExec=0;
	/**
	 * Number of VMs sharing the first VM's region and subregion.
	 */
	protected int nbVminDatacenter=0;
	protected int superBrokerEntityId;
	protected double lastTimeCloudletReturn=0;
	protected double lastTimeCloudletUpdate=0;
	/**
	 * Reservation state for a cloudlet waiting on a waking VM. These three maps are keyed by
	 * cloudlet id and are always filled or cleared together.
	 */
	protected HashMap<Integer, Double> saveScoreCl;
	protected HashMap<Integer, Double> saveLastUpdateCl;
	protected HashMap<Integer, Vm> saveVmCl;
	protected String cloudlet_result_file;
	protected boolean printCloudlet;
	private FileWriter ECfileCloudlet;
	
	/**
	 * The SLO defaults to 15 and CSV output is on; filePath is only stored here and is opened by
	 * the print methods.
	 */
	public DatacenterBrokerEO_bis(String name, String filePath) throws Exception {
		super(name);
		this.responseTimeSLO=15;
		this.nbVminDatacenter=0;
		this.lastTimeCloudletReturn=0;
		this.lastTimeCloudletUpdate=0;
		this.activeVmList = new ArrayList<>();
		this.wakingVmList = new ArrayList<>();
		this.listOfDc=new ArrayList<>();
		this.vmPerDc= new HashMap<>();
		this.saveScoreCl= new HashMap<>();
		this.saveLastUpdateCl= new HashMap<>();
		this.saveVmCl= new HashMap<>();
		this.cloudlet_result_file=filePath;
		this.printCloudlet=true;
	}

	/*************************************************							start on creating	 				*****************************************************/
	
	@Override
	public void startEntity() {
		Log.printLine(getName() + " is starting...");
		// Throws when the broker has no VMs; the first VM only serves as the reference for
		// nbVminDatacenter.
		Vm firstVm = getVmList().get(0);
		
		for (Vm tempVm : getVmList()) {
			int valueDC = getVmValueDC(tempVm);
			// A VM starts as active when its storage is not fully free, that is, when it already
			// holds data.
			if(tempVm.getStorage().getAvailableSpace()!=tempVm.getStorage().getCapacity() && !activeVmList.contains(tempVm)){
				activeVmList.add(tempVm);
			}
			if(firstVm.getRegion()==tempVm.getRegion() && firstVm.getSubRegion()==tempVm.getSubRegion())this.nbVminDatacenter++;
			// The key joins region and subregion, so region 3 and subregion 7 give group 307.
			if (!vmPerDc.containsKey(tempVm.getRegion()*100+tempVm.getSubRegion())) {
				vmPerDc.put(valueDC, new ArrayList<Vm>());
			}
			vmPerDc.get(valueDC).add(tempVm);

		}
		// 15: resource characteristics request
		schedule(getId(), 0, CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST);
	}
	
	@Override
	public void shutdownEntity(){
		Log.printLine(getName() + " is shutting down...");
	
		this.printCloudletInfo();
		super.shutdownEntity();
	}
	
	/**
	 * Truncates the result file and writes only the header; the print methods append, so this must
	 * run first for the file to open with a header.
	 */
	protected void initCloudletResultFile() {

		if (this.printCloudlet) {
			try {
				this.ECfileCloudlet = new FileWriter(this.cloudlet_result_file);
				this.ECfileCloudlet.append("Time,DC,VmID,CloudletID,Files,ExecTime,FileTransferTime"+"\n");
				this.ECfileCloudlet.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected boolean printCloudletInfo() {
		return printCloudletInfo(true);
	}
	
	/**
	 * Writes one CSV row per submitted cloudlet, appending in batches of 5000 rows to bound the
	 * buffered string. Every submitted cloudlet must be a CloudletForFile or the cast throws. The
	 * result reflects only the last append: false when it failed or printCloudlet is off. With end
	 * true the submitted list is replaced, so rows are not written twice.
	 */
	protected boolean printCloudletInfo(boolean end) {

		double time=System.currentTimeMillis();
		boolean printing=false;
		String resultToWrite="";
		int idCloud=0;
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// At most four decimals with a dot in any locale: 12.345678 prints as 12.3457.
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		for (Cloudlet currentCl: cloudletSubmittedList) {

			CloudletForFile currentClF= (CloudletForFile) currentCl;
			resultToWrite+=dft.format(currentClF.getSendTime())+","+this.getName()+","+currentClF.getVmId()+","+currentClF.getCloudletId()+","+
					currentClF.getRequiredFiles()+","+dft.format(currentClF.getExecutionTime())+ ","+dft.format(currentClF.getTransferTime())+"\n";

			idCloud++;
			// flush to the file every 5000 cloudlets
			if(idCloud>=5000){
			if (this.printCloudlet) {
				try {
					this.ECfileCloudlet = new FileWriter(this.cloudlet_result_file,true);
					this.ECfileCloudlet.append(resultToWrite);
					this.ECfileCloudlet.close();
					printing=true;
				} catch (IOException e) {
					e.printStackTrace();
					printing=false;
				}

			}
			resultToWrite="";
			idCloud=0;
			// Memory figures are printed in MiB after the requested garbage collection.
			Runtime.getRuntime().gc();
			System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/(1024*1024)+"\t Total :"+Runtime.getRuntime().totalMemory()/(1024*1024));
			}

		}
		// Appends the remainder of fewer than 5000 rows; this write runs even when the buffer is
		// empty.
		if (this.printCloudlet) {
			try {
				this.ECfileCloudlet = new FileWriter(this.cloudlet_result_file,true);
				this.ECfileCloudlet.append(resultToWrite);
				this.ECfileCloudlet.close();	

				System.out.println("print cloudlet broker :"+(System.currentTimeMillis()-time));
				resultToWrite="";
				printing=true;
			} catch (IOException e) {
				e.printStackTrace();
				printing=false;
			}

		}
		if(end){
		cloudletSubmittedList=new ArrayList<Cloudlet>();
		}
		return printing;

	}
	
	@Override
	public void submitCloudlets() {

		Cloudlet cl;
		Vm vm;
		List<Vm> tmpWakingVmList=new ArrayList<Vm>();
		HashMap<Integer,List<Vm>> tmpWakingVmListIdDc=new HashMap<Integer,List<Vm>>();
		// Time committed to each VM during this call, indexed by VM id, so ids must stay below the
		// VM count; it restarts at zero on every call.
		double[] timeToRunVm=new double[vmList.size()];
		// Delay of the retry event; lowered when a datacenter wakes VMs faster than one time unit.
		double minTimeUpdate=1;
		
		for (Cloudlet tempcl : getCloudletList()) {
			cl=tempcl;
			if (cl.getVmId() != -1) {
				vm = VmList.getById(vmList, cl.getVmId());
				// A skipped cloudlet stays pending and is tried again on the next retry.
				if (vm == null) { // vm was not created
					Log.printLine(CloudSim.clock() + ": " + getName() + ": Postponing execution of cloudlet "
							+ cl.getCloudletId() + ": bount VM not available");
				  continue;
				}

			} else {
				
				// Unbound cloudlets take the active VMs in round-robin order, or all VMs while
				// none is active.
				List<Vm> defaultVmList = activeVmList.isEmpty() ? getVmList() : activeVmList;
				vm = defaultVmList.get(nextVmId % defaultVmList.size());
				this.nextVmId++;
			}
			
			
			// Sentinel values: a group with no active VM keeps minScoreSLOAct at 999999.
			double minScoreSLO = 999999;
			double minScoreSLOAct = 999999;
			double minExecTime = 999999;
			double minExecTimeAct = 999999;
			double transferTime=0;
			
			//Find the current DC of the VM

			DatacenterEO currentDc = listOfDc.get(0);
			// The last datacenter whose getVmIdInDC is positive wins; with no match the first is
			// used, so listOfDc must not be empty.
			for(DatacenterEO tempDc : listOfDc){
				if(tempDc.getVmIdInDC(vm)>0)currentDc=tempDc;
			}
			Vm minScoreVm = vm;
			Vm minScoreVmAct = vm;
			double currentScoreSLO;
			double execTime;
			int nbVmInDc=0;
			int nbActiveVmInDc=0;
			boolean isCompute=true;
			boolean isStored=false;
			
			if(this.saveLastUpdateCl.containsKey(cl.getCloudletId())){
				// A stored cloudlet is scored again only when the current clock exceeds its saved
				// update time by more than 2; otherwise it waits for its reserved VM.
				isCompute=CloudSim.clock()-this.saveLastUpdateCl.get(cl.getCloudletId())>2;
				isStored=true;
			}
			
			if(isCompute){
				
			// compute min Score
			transferTime=currentDc.predictFileTransferTimeAccess(vm,cl.getRequiredFiles());
			// transferTime is predicted once for the chosen VM and reused for every VM in its
			// group.
			for (Vm tempVm : vmPerDc.get(getVmValueDC(vm))) {
				if (tempVm.getRegion() == vm.getRegion() && tempVm.getSubRegion() == vm.getSubRegion()) {
					currentScoreSLO = 999999;
					// Starts from time already given to this VM in this call, so later cloudlets
					// see it as busier; other scheduler types add nothing.
					execTime=timeToRunVm[tempVm.getId()];
					//Compute capacity
					if (tempVm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
						CloudletSchedulerTimeSharedNewEst scheduler =(CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						
						execTime = execTime + scheduler.cloudletEstimatedFinishTime(cl, 0.0);
					}else if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst){
						CloudletSchedulerSpaceSharedNewEst scheduler =(CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();
						
						execTime = execTime + scheduler.cloudletEstimatedFinishTime(cl, 0.0);
					}
					
					// Example with SLO 15: execTime 10 with a missing file and transferTime 3
					// scores 10-15+3 = -2.
					currentScoreSLO = execTime - this.responseTimeSLO;
					//Add the file transfer time if the VM does not hold the file
					
					if(!tempVm.contains(cl.getRequiredFiles().get(0))){
						currentScoreSLO+=transferTime;
					}
					
					if (this.activeVmList.contains(tempVm)) {
						if (currentScoreSLO < minScoreSLOAct) {
							minScoreSLOAct = currentScoreSLO;
							minExecTimeAct = execTime;
							minScoreVmAct = tempVm;
						}
						nbActiveVmInDc++;
					} else{
						// A sleeping VM also pays the wake time: execTime 4 with wake time 5
						// scores 4-15+5 = -6, which beats the -2 above.
						currentScoreSLO+=currentDc.getSleepWakeTime();
						   
						if (currentScoreSLO < minScoreSLO) {
							minScoreSLO = currentScoreSLO;
							minExecTime= execTime;
							minScoreVm = tempVm;
						}
					}
					nbVmInDc++;
				}
			}
			//No VM which matches the requirements found / the actve VM has a better score
			if (minScoreSLOAct<=minScoreSLO || minScoreSLOAct<0) {
				
				cl.setVmId(minScoreVmAct.getId());
				// 21: cloudlet submit
				sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
				this.nbCloudletExec++;
				cloudletsSubmitted++;
				getCloudletSubmittedList().add(cl);
				timeToRunVm[minScoreVmAct.getId()]=minExecTimeAct;
				// A cloudlet that had a reservation releases it once it is submitted.
				if(isStored){
					saveLastUpdateCl.remove(cl.getCloudletId());
					saveScoreCl.remove(cl.getCloudletId());
					saveVmCl.remove(cl.getCloudletId());
				}
			
			//Select a VM in inactive state
			}else{
				// When the group has sleeping VMs, the cloudlet is not submitted: it reserves
				// minScoreVm and stays pending.
				if(nbVmInDc>nbActiveVmInDc){
					// Each VM is requested only once: not if it was picked in this call, is
					// already waking, or is reserved by another cloudlet.
					if(!tmpWakingVmList.contains(minScoreVm) && !this.wakingVmList.contains(minScoreVm)
							&& !this.saveVmCl.containsValue(minScoreVm)){
						
						tmpWakingVmList.add(minScoreVm);
						
							// Wake requests are grouped by the datacenter entity that hosts each
							// VM.
							if(!tmpWakingVmListIdDc.containsKey(this.getVmsToDatacentersMap().get(minScoreVm.getId()))){
								tmpWakingVmListIdDc.put(this.getVmsToDatacentersMap().get(minScoreVm.getId()), new ArrayList<Vm>());
							}
							
							tmpWakingVmListIdDc.get(this.getVmsToDatacentersMap().get(minScoreVm.getId())).add(minScoreVm);
							
						
					}
					
					CloudletForFile tmp = (CloudletForFile) cl;
					// Only the first wait is stamped, so repeated retries keep the original wait
					// start.
					if(!tmp.isWaitingToWake()){
					   tmp.setWaitingToWake(true);
					   tmp.setWaitingToWakeTime(CloudSim.clock());
					}
					
					// With minTimeUpdate 1 and a wake time of 0.5, the retry delay becomes 0.6.
					if(currentDc.sleepWakeTime<minTimeUpdate)minTimeUpdate=currentDc.sleepWakeTime+0.1;
					
					timeToRunVm[minScoreVm.getId()]=minExecTime;
					saveScoreCl.put(cl.getCloudletId(), minScoreSLO);
					saveVmCl.put(cl.getCloudletId(), minScoreVm);
					// The saved clock opens the window of 2 time units during which the cloudlet
					// waits for this VM instead of being scored again.
					saveLastUpdateCl.put(cl.getCloudletId(), CloudSim.clock());
					
				}else{
					
					cl.setVmId(minScoreVmAct.getId());
					sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
					this.nbCloudletExec++;
					cloudletsSubmitted++;
					getCloudletSubmittedList().add(cl);
					timeToRunVm[minScoreVmAct.getId()]=minExecTimeAct;
					if(isStored){
						saveLastUpdateCl.remove(cl.getCloudletId());
						saveScoreCl.remove(cl.getCloudletId());
						saveVmCl.remove(cl.getCloudletId());
					}
				}
			}
		
			}else{
				Vm targetVm =saveVmCl.get(cl.getCloudletId());
				// Within the window the cloudlet goes out only once its reserved VM is active;
				// otherwise it stays pending unchanged.
				if(activeVmList.contains(targetVm)){
					
				cl.setVmId(targetVm.getId());
				sendNow(getVmsToDatacentersMap().get(targetVm.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
				this.nbCloudletExec++;
				cloudletsSubmitted++;
				// Saved score plus SLO restores execution time plus any transfer and wake terms: a
				// saved -6 with SLO 15 gives 9.
				timeToRunVm[targetVm.getId()]=saveScoreCl.get(cl.getCloudletId())+this.responseTimeSLO;
				getCloudletSubmittedList().add(cl);
				
				saveLastUpdateCl.remove(cl.getCloudletId());
				saveScoreCl.remove(cl.getCloudletId());
				saveVmCl.remove(cl.getCloudletId());
				}
			}

		}
		if (tmpWakingVmList.size() > 0) {
			for (int dcId : tmpWakingVmListIdDc.keySet()) {

				// ask each datacenter to wake up its selected VMs
				schedule(dcId,0, 301, tmpWakingVmListIdDc.get(dcId));
			}
		}
		// Submitted cloudlets leave the pending list; reserved and skipped ones remain for the
		// retry.
		getCloudletList().removeAll(this.getCloudletSubmittedList());
		
		// retry the remaining cloudlets later
		if(getCloudletList().size()>0&& CloudSim.clock()-this.lastTimeCloudletUpdate>=0.1)this.send(this.getId(), minTimeUpdate, 310);
		// Set on every call, so a call less than 0.1 after the previous one schedules no retry.
		this.lastTimeCloudletUpdate=CloudSim.clock();
	}

	/**
	 * Process a cloudlet return event.
	 *
	 * @param ev a SimEvent object
	 * @pre ev != $null
	 * @post $none
	 * 
	 *         notifies the super broker when no submitted cloudlet is pending
	 *         while some cloudlets are still waiting
	 */
	/*************************************************					Cloudshell return			 				*****************************************************/
	
	@Override
	protected void processCloudletReturn(SimEvent ev) {
		Cloudlet cloudlet = (Cloudlet) ev.getData();
		getCloudletReceivedList().add(cloudlet);
		Log.printLine(CloudSim.clock() + ": " + getName() + ": Cloudlet " + cloudlet.getCloudletId() + " received with "+cloudlet.getRequiredFiles().size()+" files");
		// Submissions raise cloudletsSubmitted and returns lower it, so zero means nothing sent is
		// still running.
		this.cloudletsSubmitted--;
		// Returns are checked at most about once per time unit, and always when nothing submitted
		// is still running. The super broker is notified only when nothing submitted is still
		// running while cloudlets are still pending.
		if ((CloudSim.clock()-this.lastTimeCloudletReturn)>1 || cloudletsSubmitted == 0) {
			if (getCloudletList().size() > 0) {
				// Tag 309 carries this broker's id to the super broker.
				if (cloudletsSubmitted == 0)schedule(superBrokerEntityId,0, 309, getId());
			} 
			// The time mark moves only when the check runs.
			this.lastTimeCloudletReturn=CloudSim.clock();
		}
	}

	/*************************************************					Ressource charac					 				*****************************************************/
	
	@Override
	protected void processResourceCharacteristicsRequest(SimEvent ev) {
		// After the base handling, each datacenter receives the broker id under tags 307 and 308
		// and the current active VM list under tag 305.
		super.processResourceCharacteristicsRequest(ev);
		
		for (int datacenterId : getDatacenterIdsList()) {
			sendNow(datacenterId, 307, getId());
			sendNow(datacenterId, 308, getId());
			sendNow(datacenterId, 305, this.activeVmList);
		}
	}
	
	/*************************************************					End boxe execution					 				*****************************************************/

	protected void processEndExecution(int nbCloudlets){
		if(nbCloudlets<=this.nbCloudletExec){
		Log.printLine(CloudSim.clock() + ": " + getName() + ": All Cloudlets executed. Finishing...");
		clearDatacenters();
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
		case 303:
			// a VM seen for the first time is waking; seen again, it is active
			if(ev.getData() instanceof Vm){
				Vm tmpVm=(Vm) ev.getData();	
				if(this.wakingVmList.contains(tmpVm)){
					this.wakingVmList.remove(tmpVm);
					this.activeVmList.add(tmpVm);
				}else{
					this.wakingVmList.add(tmpVm);
				}
			}else{
				
				// Any payload that is not a single VM is cast to a list of VMs, and each one is
				// toggled the same way.
				List<Vm> listVmAct= (List<Vm>) ev.getData();	
				for (Vm tmpVm : listVmAct) {
					if(this.wakingVmList.contains(tmpVm)){
						this.wakingVmList.remove(tmpVm);
						this.activeVmList.add(tmpVm);
					}else{
						this.wakingVmList.add(tmpVm);
					}
				}
			}
			break;

		case 304:
			// VMs leave only the active list, so their next 303 report marks them as waking again.
			if(ev.getData() instanceof Vm){
				Vm tmpBisVm=(Vm) ev.getData();	
				this.activeVmList.remove(tmpBisVm);
			}else{
				
				List<Vm> vmdList= (List<Vm>) ev.getData();	
				this.activeVmList.removeAll(vmdList);
			}
			break;
			
		case 306:
			setSuperBrokerEntityId((Integer) ev.getData());
			break;
		case 308:
			// listOfDc feeds the datacenter lookup in submitCloudlets, which needs at least one
			// entry.
			listOfDc.add((DatacenterEO) ev.getData());
			break;
		case 309:
			// The payload is the cloudlet count that processEndExecution compares against
			// nbCloudletExec.
			int nbCloudlets = (Integer) ev.getData();
			this.processEndExecution(nbCloudlets);
			break;
			
		case 310:

			// Retry event scheduled by submitCloudlets while cloudlets are still pending.
			this.submitCloudlets();
			break;
		default:
			// Unknown tags go to the base class and are still logged as unknown here.
			super.processOtherEvent(ev);
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - unknown event");
		}
	}

	/*
	 * <============================================================ Access
	 * functions
	 * ============================================================>
	 */
	
	
	protected int getVmValueDC(Vm tempVm){
		
		// Example: region 2 and subregion 5 give key 205.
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

	/**
	 * Changes the offset that every later score subtracts.
	 */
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

	/**
	 * When off, nothing is written and printCloudletInfo returns false.
	 */
	public void setPrintCloudlet(boolean printCloudlet) {
		this.printCloudlet = printCloudlet;
	}
	
}
