/*
 * Routes cloudlets to VMs by a response-time score, and asks datacenters to wake sleeping VMs when
 * no active one suits. startEntity groups VMs by region and subregion, seeds the active list, then
 * requests datacenter characteristics. Each submitCloudlets pass scores every VM in the group of
 * the VM first chosen. It then either submits the cloudlet to an active VM or leaves it waiting
 * while a VM wakes, and reschedules itself through tag 310. Tags 303 and 304 move VMs between the
 * waking and active lists that scoring reads, and submitted cloudlets are appended as CSV rows to
 * the result file at shutdown.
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
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.lists.VmList;

import setup.CloudletForFile;

public class DatacenterBrokerEO_ter extends DatacenterBroker {
	/** Round-robin index used to pick a vm for unbound cloudlets. */
	protected int nextVmId = 0;
	
	/**
	 * Counts cloudlets sent to a datacenter; processEndExecution finishes once the count carried
	 * by tag 309 is at most this.
	 */
	protected int nbCloudletExec = 0;

	/**
	 * VMs that scoring treats as awake; filled in startEntity and changed by tags 303 and 304.
	 */
	protected List<Vm> activeVmList;
	/**
	 * VMs that have sent one 303 notice and wait for the second.
	 */
	protected List<Vm> wakingVmList;
	/**
	 * VMs grouped by the key from getVmValueDC.
	 */
	protected HashMap<Integer,List<Vm>> vmPerDc;
	/**
	 * Datacenters received through tag 308; submitCloudlets needs at least one.
	 */
	protected List<DatacenterEO> listOfDc;

	/**
	 * Target response time subtracted from each estimated finish time; a negative score means the
	 * target is met.
	 */
	protected double responseTimeSLO = 15;
	protected int nbVminDatacenter=0;

	/**
	 * Times of the last handled return and the last submission pass, used to throttle both.
	 */
	protected double lastTimeCloudletReturn=0;
	protected double lastTimeCloudletUpdate=0;
	protected int superBrokerEntityId;

	protected String cloudlet_result_file;
	protected boolean printCloudlet;
	private FileWriter ECfileCloudlet;

	public DatacenterBrokerEO_ter(String name,String filePath) throws Exception {
		super(name);
		activeVmList=new ArrayList<Vm>();
		wakingVmList=new ArrayList<Vm>();
		listOfDc=new ArrayList<DatacenterEO>();
		vmPerDc=new HashMap<Integer,List<Vm>>();
		this.cloudlet_result_file=filePath;
		this.printCloudlet=true;
	}

	@Override
	public void startEntity() {
		Log.printLine(getName() + " is starting...");
		
		// The VM list must be non-empty; the first VM's region and subregion decide which VMs
		// nbVminDatacenter counts.
		Vm firstVm = getVmList().get(0);
		int valueDC;
		for(Vm tempVm : getVmList()) {
			// A VM whose storage has any used space starts out active.
			if(tempVm.getStorage().getAvailableSpace() != tempVm.getStorage().getCapacity() && !activeVmList.contains(tempVm)) {
				activeVmList.add(tempVm);
			}
			if(firstVm.getRegion() == tempVm.getRegion() && firstVm.getSubRegion() == tempVm.getSubRegion()) {
				nbVminDatacenter++;
			}
			valueDC=getVmValueDC(tempVm);
			// The key tested equals valueDC, so each group list is created once, on its first VM.
			if(!vmPerDc.containsKey(tempVm.getRegion()*100+tempVm.getSubRegion())) {
				vmPerDc.put(valueDC,new ArrayList<Vm>());
			}
			vmPerDc.get(valueDC).add(tempVm);
		}
		
		schedule(getId(), 0, CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST);
	}
	
	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
		printCloudletInfo();
		super.shutdownEntity();
	}
	
	
	
	/**
	 * Truncates the result file and writes the CSV header; later prints only append, so this must
	 * run first for the file to have a header.
	 */
	protected void initCloudletResultFile(){
		if(printCloudlet) {
			try {
				ECfileCloudlet = new FileWriter(cloudlet_result_file);
				ECfileCloudlet.append("Time,DC,VmID,CloudletID,Files,ExecTime,FileTransferTime"+"\n");
				ECfileCloudlet.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds one CSV row per submitted cloudlet and appends them in blocks of 5000, each block
	 * followed by a garbage collection and a memory report in MiB; the remainder is appended at
	 * the end. Every submitted cloudlet must be a CloudletForFile. Returns whether the last append
	 * succeeded, and false when printing is off. With end set, the submitted list is replaced by
	 * an empty one so rows are not written twice.
	 */
	protected boolean printCloudletInfo(boolean end) {
		double time=System.currentTimeMillis();
		boolean printing=false;
		String resultToWrite="";
		int idCloud=0;
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');

		DecimalFormat dft = new DecimalFormat("####.####",ds);
		for(Cloudlet currentCl : cloudletSubmittedList) {
			CloudletForFile currentClF = (CloudletForFile) currentCl;
			resultToWrite+=dft.format(currentClF.getSendTime())+","+getName()+","+currentClF.getVmId()+","+currentClF.getCloudletId()+","+currentClF.getRequiredFiles()+","+dft.format(currentClF.getExecutionTime()) +","+dft.format(currentClF.getTransferTime())+"\n";
			idCloud++;
			if(idCloud >= 5000) {
				if(printCloudlet) {
					try {
						ECfileCloudlet = new FileWriter(cloudlet_result_file,true);
						ECfileCloudlet.append(resultToWrite);
						ECfileCloudlet.close();
						printing=true;
					} catch (IOException e) {
						e.printStackTrace();
						printing=false;
					}
				}
				resultToWrite="";
				idCloud=0;
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "
				        + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/ 1048576
				        +"\t Total :"+Runtime.getRuntime().totalMemory()/1048576);
			}
		}
		
		if(printCloudlet) {
			try {
				ECfileCloudlet = new FileWriter(cloudlet_result_file,true);
				ECfileCloudlet.append(resultToWrite);
				ECfileCloudlet.close();
				System.out.println("print cloudlet broker :"+(System.currentTimeMillis()-time));
				resultToWrite="";
				printing=true;
			} catch (IOException e) {
				e.printStackTrace();
				printing=false;
			}
		}
		if(end) {
			cloudletSubmittedList=new ArrayList<Cloudlet>();
		}
		return printing;
	}
	
	/**
	 * Shutdown form: prints everything and clears the submitted list.
	 */
	protected boolean printCloudletInfo() {
		return printCloudletInfo(true);
	}
	
	@Override
	public void submitCloudlets() {
		Vm vm;
		int nbVmInDc,nbActiveVmInDc;
		
		double minScoreSLO,minExecTime,currentScoreSLO,execTime;
		Vm minScoreVm,minScoreVmAct;
		List<Vm> tmpWakingVmList = new ArrayList<Vm>();
		
		// Estimated busy time per VM, built up during this pass only and indexed by VM id, so
		// every id must be below the VM list size.
		double[] timeToRunVm = new double[vmList.size()];
		// Retry delay, lowered to the shortest sleep/wake time of any datacenter where a wake was
		// requested.
		double minTimeUpdate = 1;
		double minScoreSLOAct, minExecTimeAct,transferTime;
		
		DatacenterEO currentDc;
		
		CloudletSchedulerTimeSharedNewEst scheduler1;
		CloudletSchedulerSpaceSharedNewEst scheduler2;
		
		CloudletForFile tmp;
		
		for (Cloudlet cl : getCloudletList()) {
			// if user didn't bind this cloudlet and it has not been executed yet
			if (cl.getVmId() == -1) {
				// Unbound cloudlets take turns over the active VMs, or over all VMs while none is
				// active.
				List<Vm> defaultVmList = activeVmList.isEmpty() ? getVmList() : activeVmList;
				vm = defaultVmList.get(nextVmId % defaultVmList.size());
				nextVmId++;
			} else { // submit to the specific vm
				vm = VmList.getById(vmList, cl.getVmId());
				if (vm == null) { 
					// vm was not created
					Log.printLine(CloudSim.clock() + ": " + getName() + ": Postponing execution of cloudlet "
							+ cl.getCloudletId() + ": bount VM not available");
					continue;
				}
			}
			
			// Sentinels above any real score; a class with no candidate keeps its sentinel and the
			// default VM.
			minScoreSLO = 999999;
			minScoreSLOAct = 999999;
			minExecTime = 999999;
			minExecTimeAct = 999999;
			minScoreVm = vm;
			minScoreVmAct = vm;
			
			nbVmInDc=0;
			nbActiveVmInDc=0;
			
			// The last datacenter reporting a positive getVmIdInDC for this VM wins, else the
			// first datacenter.
			currentDc=listOfDc.get(0);
			for(DatacenterEO tempDc : listOfDc) {
				if(tempDc.getVmIdInDC(vm) > 0) {
					currentDc=tempDc;
				}
			}
			
			// One transfer estimate per cloudlet, charged only to candidate VMs lacking its first
			// required file.
			transferTime=currentDc.predictFileTransferTimeAccess(vm, cl.getRequiredFiles());

			//compute lowest execution times
			
			for(Vm tempVm : vmPerDc.get(getVmValueDC(vm))) {
				// Only VMs in the chosen VM's region and subregion, i.e. its vmPerDc group, are
				// scored.
				if(tempVm.getRegion() == vm.getRegion() && tempVm.getSubRegion() == vm.getSubRegion()) {
					currentScoreSLO=999999;
					
					// Adds the scheduler's finish estimate to work already placed on this VM
					// earlier in the pass; other scheduler types add nothing.
					execTime=timeToRunVm[tempVm.getId()];
					if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
						scheduler1 = (CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler1.cloudletEstimatedFinishTime(cl, 0);
					}
					else if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
						scheduler2 = (CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler2.cloudletEstimatedFinishTime(cl, 0);
					}
					
					// Example: execTime 10 with SLO 15 gives -5; a missing file with transfer time
					// 3 makes it -2; a sleeping VM with wake time 4 then scores 2.
					currentScoreSLO = execTime - responseTimeSLO;
					// Each cloudlet needs at least one required file here.
					if(!(tempVm.contains(cl.getRequiredFiles().get(0)))) {
						currentScoreSLO += transferTime;
					}
					if(activeVmList.contains(tempVm)) {
						// pick the active vm with the lowest SLO score
						if(currentScoreSLO < minScoreSLOAct) {
							minScoreSLOAct=currentScoreSLO;
							minExecTimeAct=execTime;
							minScoreVmAct=tempVm;
						}
						nbActiveVmInDc++;
					}
					else {
						// A sleeping VM also pays the datacenter's sleep/wake time.
						currentScoreSLO = currentScoreSLO + currentDc.getSleepWakeTime();
						
						if(currentScoreSLO < minScoreSLO){
							minScoreSLO=currentScoreSLO;
							minExecTime=execTime;
							minScoreVm=tempVm;
						}
					}
					nbVmInDc++;

				}
			}
			
			// An active VM is used when it scores no worse than the best sleeping one, or when it
			// already meets the target. Example: active -1 against sleeping -3 still picks the
			// active VM because -1 is negative. With no candidates at all, both scores stay 999999
			// and the default VM is used.
			if(minScoreSLOAct<=minScoreSLO || minScoreSLOAct <0) {

				// we found an active VM
				cl.setVmId(minScoreVmAct.getId());
				sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
				nbCloudletExec++;
				cloudletsSubmitted++;

				//list to check if transmission complete
				getCloudletSubmittedList().add(cl);
				
				// Later cloudlets in this pass see this VM as busy until minExecTimeAct.
				timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct;
			
			}
			else if(nbVmInDc > nbActiveVmInDc) { //we need to wake a vm
				// A wake request goes out only if this VM was not already requested in this pass
				// and is not already waking.
				if(!tmpWakingVmList.contains(minScoreVm) && !wakingVmList.contains(minScoreVm)) {
					tmpWakingVmList.add(minScoreVm);
					// ask the datacenter to wake the vm
					schedule(getVmsToDatacentersMap().get(minScoreVm.getId()), 0, 301,minScoreVm);
				}
				// The cloudlet is not submitted; it stays in the cloudlet list for a later pass.
				tmp = (CloudletForFile) cl;
				//if not already waiting to wake, mark it and record when it started waiting
				if(!tmp.isWaitingToWake()) {
					tmp.setWaitingToWake(true);
					tmp.setWaitingToWakeTime(CloudSim.clock());
				}
				if(currentDc.sleepWakeTime < minTimeUpdate) {
					minTimeUpdate = currentDc.sleepWakeTime;
				}
				// Later cloudlets in this pass score the waking VM with this load.
				timeToRunVm[minScoreVm.getId()] = minExecTime;
			}
			else{
				// Reached only when no sleeping candidate exists and the best active score exceeds
				// the 999999 sentinel; the best active VM is still used.
				cl.setVmId(minScoreVmAct.getId());
				sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
				nbCloudletExec++;
				cloudletsSubmitted++;

				//list to check if transmission complete
				getCloudletSubmittedList().add(cl);
				
				timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct;
			}
		}
		
		// remove submitted cloudlets from waiting list
		getCloudletList().removeAll(getCloudletSubmittedList());
		
		// Retries are throttled: a new retry event is scheduled only by a retry pass or if more
		// than 0.1 has passed since the previous pass.
		if(getCloudletList().size() > 0 && CloudSim.clock()-lastTimeCloudletUpdate>0.1) {
			// retry the remaining cloudlets later
			schedule(getId(), minTimeUpdate, 310);
		}
		
		lastTimeCloudletUpdate=CloudSim.clock();
	}
	
	@Override
	protected void processCloudletReturn(SimEvent ev) {
		Cloudlet cloudlet = (Cloudlet) ev.getData();
		getCloudletReceivedList().add(cloudlet);
		Log.printLine(CloudSim.clock() + ": " + getName() + ": Cloudlet " + cloudlet.getCloudletId()
				+ " received with "+cloudlet.getRequiredFiles().size()+" files");
		// The in-flight count decides below whether the superbroker is told.
		cloudletsSubmitted--;

		// Returns are checked at most once per time unit, and always when nothing is in flight.
		// The superbroker is told only when nothing is in flight but cloudlets are still waiting.
		if(CloudSim.clock()-lastTimeCloudletReturn>1 || cloudletsSubmitted == 0) {
			if(getCloudletList().size()>0 && cloudletsSubmitted == 0) {
				//notify the superbroker
				schedule(superBrokerEntityId, 0, 309 ,getId());
			}
			lastTimeCloudletReturn=CloudSim.clock();
		}
	}
	
	@Override
	protected void processResourceCharacteristicsRequest(SimEvent ev) {
		// After the parent's handling, each known datacenter gets tags 307 and 308 with this
		// broker's id and tag 305 with the active VM list.
		super.processResourceCharacteristicsRequest(ev);
		
		for (Integer datacenterId : getDatacenterIdsList()) {
			sendNow(datacenterId, 307,getId());
			sendNow(datacenterId, 308,getId());
			sendNow(datacenterId, 305, activeVmList);
        }
	}
	
	protected void processEndExecution(int nbCloudlets) {
		// Finishes only once at least the number of cloudlets carried by tag 309 has been sent;
		// otherwise the event has no effect.
		if(nbCloudlets<=nbCloudletExec) {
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
			case 310:
				// Clearing the last-pass time lets this retry pass schedule another retry whenever
				// cloudlets remain.
				lastTimeCloudletUpdate = Double.NEGATIVE_INFINITY;
				submitCloudlets();
				break;
			case 309:
				int nbCloudlets = (int) ev.getData();
				processEndExecution(nbCloudlets);
				break;
			case 303:
				// first notice marks the vm as waking, second one makes it active
				if(wakingVmList.contains(ev.getData())) {
					wakingVmList.remove((Vm)ev.getData());
					activeVmList.add((Vm)ev.getData());
				}
				else {
					wakingVmList.add((Vm)ev.getData());
				}
				break;
			case 304:
				// Tag 304 drops the VM from the active list without putting it back on the waking
				// list.
				activeVmList.remove((Vm)ev.getData());
				break;
			case 306:
				setSuperBrokerEntityId((int) ev.getData());
				break;
			case 308:
				// Fills listOfDc, which submitCloudlets reads.
				listOfDc.add((DatacenterEO)ev.getData());
				break;
			default:
				// Unknown tags go to the parent handler and are then still logged as errors.
				super.processOtherEvent(ev);
				Log.printLine(getName() + ".processOtherEvent(): " + "Error - unknown event");
				break;
		}
	
	}
	
	/**
	 * Group key region*100+subregion, e.g. region 2 subregion 3 gives 203; keys stay distinct
	 * while subregion is below 100.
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
