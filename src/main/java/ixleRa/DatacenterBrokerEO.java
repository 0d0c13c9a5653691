/*
 * Acts as a broker that places each pending cloudlet on a VM within one datacenter by an SLO
 * score, and keeps track of which VMs are active, waking or asleep. startEntity groups VMs by
 * region and subregion and seeds the active list. submitCloudlets either sends each cloudlet to
 * its best active or file-holding VM, or reserves a sleeping VM and asks its datacenter to wake
 * it. submitCloudlets then retries itself through self-sent event 310 until the pending list is
 * empty. VM state changes, datacenter objects and end-of-run counts come in through
 * processOtherEvent, and printCloudletInfo writes one CSV row per submitted cloudlet.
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
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.lists.VmList;

import setup.CloudletForFile;
import setup.DatacenterBrokerNew;

public class DatacenterBrokerEO extends DatacenterBrokerNew {

	/**
	 * VMs that may receive cloudlets directly; filled from used storage at start and then by
	 * second 303 reports, and shrunk by 304 reports.
	 */
	protected List<Vm> activeVmList; 
	/**
	 * VMs with one 303 report so far; a second report moves them to activeVmList.
	 */
	protected List<Vm> wakingVmList;
	/**
	 * VMs grouped by the key from getVmValueDC, so a placement only looks at VMs sharing the
	 * chosen VM's region and subregion.
	 */
	protected HashMap<Integer, List<Vm>> vmPerDc;
	protected HashMap<Integer, Integer> idVmSLO;
	protected List<DatacenterEO> listOfDc;
	protected double responseTimeSLO;
	protected double lastTimeCloudletReturn;
	protected double lastTimeCloudletUpdate;
	/**
	 * The next three maps are keyed by cloudlet id and hold a deferred placement: its best score,
	 * the clock time of that decision and the sleeping VM reserved for it.
	 */
	protected HashMap<Integer, Double> saveScoreCl;
	protected HashMap<Integer, Double> saveLastUpdateCl;
	protected HashMap<Integer, Vm> saveVmCl;
	protected int nextVmId = 0; //For mono-Task scheduling
	/**
	 * Counts cloudlets sent to datacenters; processEndExecution compares it with the expected
	 * total.
	 */
	protected int nbCloudletExec = 0;
	/**
	 * Counts VMs in the same region and subregion as the first VM of the list.
	 */
	protected int nbVminDatacenter;
	protected int superBrokerEntityId;
	protected String cloudlet_result_file;
	protected boolean printCloudlet;
	private FileWriter ECfileCloudlet;


	/**
	 * Starts with a response-time SLO of 15 and CSV output enabled; filePath is used as-is by the
	 * print methods.
	 */
	public DatacenterBrokerEO(String name, String filePath) throws Exception {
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
		this.saveVmCl = new HashMap<Integer, Vm>();
		this.cloudlet_result_file = filePath;
		this.printCloudlet = true;
	}

	/**
	 * Needs a non-empty VM list, because get(0) throws otherwise. A VM whose storage is not empty
	 * starts as active, so VMs that already hold files get work first. The characteristics request
	 * is scheduled last, after the VM groups exist.
	 */
	@Override
	public void startEntity() {

		Log.printLine(getName() + " is starting...");
		Vm tempVm;
		Vm First = getVmList().get(0);
		int valueDC;
		for(Vm tmp : getVmList()) {
			tempVm = tmp;
			valueDC = getVmValueDC(tmp);
			if(tempVm.getStorage().getAvailableSpace() != tempVm.getStorage().getCapacity() && !activeVmList.contains(tempVm)) {
				activeVmList.add(tempVm);
			}

			if (First.getRegion() == tempVm.getRegion() && First.getSubRegion() == tempVm.getSubRegion() ) {
				nbVminDatacenter++;
			}

			// The key is region*100+subRegion, for example region 2 and subregion 3 give 203. The
			// keys stay apart only while subregions remain in 0–99.
			if(!vmPerDc.containsKey(tempVm.getRegion()*100 + tempVm.getSubRegion())) {
				vmPerDc.put(valueDC, new ArrayList<Vm>());
			}

			vmPerDc.get(valueDC).add(tempVm);
		}

		schedule(getId(), 0,  CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST);		
	}

	/**
	 * Writes the CSV before the parent shutdown and clears the submitted list.
	 */
	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
		printCloudletInfo();
		super.shutdownEntity();
	}

	/**
	 * Truncates the result file and writes only the header. The print methods append, so rows
	 * follow this header only if this method ran first.
	 */
	protected  void initCloudletResultFile() {		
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
	 * Every submitted cloudlet must be a CloudletForFile or the cast throws. Rows are buffered and
	 * appended every 5000 entries, and the rest is appended at the end, so memory holds at most
	 * one batch. The result is the outcome of the last write attempt, which is false when printing
	 * is disabled. With end set to true, the submitted list is replaced so a later call does not
	 * write the same rows again.
	 */
	protected  boolean printCloudletInfo(boolean end) {		
		// Wall-clock milliseconds, used only to report how long printing took.
		double time = System.currentTimeMillis();
		boolean printing = false;
		String resultToWrite = "";
		int idCloud = 0;

		DecimalFormatSymbols ds = new DecimalFormatSymbols(); 
		ds.setDecimalSeparator('.');  
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		for(Cloudlet currentCl : cloudletSubmittedList) {
			CloudletForFile currentClF = (CloudletForFile) currentCl;
			resultToWrite = resultToWrite + dft.format(currentClF.getSendTime())+","+getName()+","+currentClF.getVmId()+","+currentClF.getCloudletId()+","+currentClF.getRequiredFiles()+","+dft.format(currentClF.getExecutionTime()) +","+dft.format(currentClF.getTransferTime())+ "\n";
			idCloud++;

			if(idCloud >= 5000) {

				if(printCloudlet) {					
					try {									
						ECfileCloudlet = new FileWriter(cloudlet_result_file,true);
						ECfileCloudlet.append(resultToWrite);
						ECfileCloudlet.close();
						printing = true;			
					} catch (IOException e) {
						e.printStackTrace();
						printing = false;
					}
					

				}
				resultToWrite = "";
				idCloud = 0;
				// Between batches a garbage collection is requested and heap use in MiB is
				// printed.
				Runtime.getRuntime().gc();
				System.out.println("Used Memory: "+ (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/(1024*1024) +"\t Total :" + Runtime.getRuntime().totalMemory()/(1024*1024));
			}


		}		
		if( printCloudlet) {

			try {						
				ECfileCloudlet = new FileWriter(cloudlet_result_file,true);
				ECfileCloudlet.append(resultToWrite);
				ECfileCloudlet.close();				
				System.out.println("print cloudlet broker :"+(System.currentTimeMillis()-time));
				resultToWrite="";
				printing = true;
			} catch (IOException e) {
				e.printStackTrace();
				printing = false;
			}
		}
		
		if(end) {
			cloudletSubmittedList = new ArrayList<Cloudlet>();
		}
		return printing;

	}


	protected  boolean printCloudletInfo() {	
		return printCloudletInfo(true);

	}



	/**
	 * For each pending cloudlet, a starting VM is chosen by round robin unless the cloudlet is
	 * bound to a VM. Candidates in that VM's datacenter group are then scored as estimated time
	 * minus responseTimeSLO, plus transferTime when the VM lacks the first required file. A
	 * negative score meets the SLO.
	 */
	@Override
	public void submitCloudlets() {
		Vm vm = null;
		CloudletForFile tmp;

		/* Pour l'envoi vers un superBroker*/
		List<Vm> tmpWakingVmList = new ArrayList<Vm>();
		HashMap<Integer,List<Vm>> tmpWakingVmListIdDc = new HashMap<Integer,List<Vm>>();

		/*Objets pour les temps d'éxécutions des différentes vms*/
		double[] timeToRunVm = new double[vmList.size()];
		// Delay before the next self-triggered retry: 1 by default, or shorter when a datacenter
		// wakes VMs faster.
		double minTimeUpdate = 1;

		for (Cloudlet cl : getCloudletList()) { 
			/*A Cloudlet has bounded VM or not*/

			if (cl.getVmId() != -1)  {
				/*Look if VM bounded to cloudlet existed in broker*/
				vm = VmList.getById(vmList, cl.getVmId());

				if (vm == null) {
					Log.printLine(CloudSim.clock() + ": " + getName() + ": Postponing execution of cloudlet " +
							cl.getCloudletId() + ": bount VM not available");					

					continue;
				}	
			}
			else { // cl.getVmId() == -1	

				/*Round Robin over the active VMs, or over all VMs while none is active*/
				List<Vm> defaultVmList = activeVmList.isEmpty() ? getVmList() : activeVmList;
				// nextVmId is only incremented, so the modulo keeps the index in range even when
				// the list size changes between calls.
				vm = defaultVmList.get(nextVmId % defaultVmList.size());
				nextVmId++;	
			}			

			/*Init variable for optimal Vm*/
			double minScoreSLO = 999999; 
			double minScoreSLOAct = 999999;
			double minExecTimeSlp = 999999; 
			double minExecTimeAct = 999999; 	
			double execTime; 
			int nbVmInDc = 0;
			int nbActiveVmInDc = 0; 
			double transferTime;
			boolean isFile;
			boolean isCompute = true;
			double currentScoreSLO;

			/*Init variable for optimal Vm*/
			Vm minScoreVmSlp = vm;
			Vm minScoreVmAct = vm;

			/*Obtain DC to check knowing the VM*/
			DatacenterEO currentDc = listOfDc.get(0);


			// A cloudlet deferred less than 2 time units ago is not scored again; it only waits
			// for its reserved VM, in the branch further down.
			if(saveLastUpdateCl.containsKey(cl.getCloudletId())) {
				isCompute = (CloudSim.clock() - saveLastUpdateCl.get(cl.getCloudletId()) > 2);
			}

			if(isCompute) {

				for(DatacenterEO tempDc2 : listOfDc) {
					// Keeps the last datacenter in listOfDc that reports the VM with a positive
					// id, and falls back to the first one. listOfDc must be non-empty.
					if(tempDc2.getVmIdInDC(vm) > 0) {
						currentDc = tempDc2;
					}
				}

				// Computed once from the starting VM and reused as the transfer penalty for every
				// candidate.
				transferTime = currentDc.predictFileTransferTimeAccess(vm, cl.getRequiredFiles());	

				List<Vm> vmThatStoresFile = new ArrayList<Vm>();
				List<Vm> tempVmActiveList = new ArrayList<Vm>(); 
				List<Vm> tempVmSleepList = new ArrayList<Vm>(); 

				for(Vm vmFile : (vmPerDc.get(getVmValueDC(vm)))) {

					nbVmInDc++;

					isFile = false;



					/* Check which VMs store a required file*/
					for(String fString : cl.getRequiredFiles()) {
						// A VM that holds any required file is listed once, whatever its state. A
						// sleeping VM with a file is therefore scored both here and in the
						// sleeping loop.
						if(vmFile.contains(fString) && !vmThatStoresFile.contains(vmFile)) {
							vmThatStoresFile.add(vmFile);
							isFile = true;
						}
					}



					if(activeVmList.contains(vmFile)) {

						if(!isFile) tempVmActiveList.add(vmFile);

					}

					else {
						tempVmSleepList.add(vmFile);
					}




				}

				// VMs that hold a file are scored first. A lower score replaces the best "Act"
				// candidate and also sets the overall minimum. Example: an estimate of 10, SLO 15
				// and a missing first file with transferTime 3 give 10−15+3 = −2.
				for(Vm tempVm : vmThatStoresFile){
					currentScoreSLO = 999999;

					execTime = timeToRunVm[tempVm.getId()];

					if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
						CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl, 0);
					}else {
						if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
							CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();							
							execTime += scheduler.cloudletEstimatedFinishTime(cl, 0);
						}
					}				

					currentScoreSLO = execTime - responseTimeSLO;

					// cl.getRequiredFiles() must be non-empty here, because get(0) throws
					// otherwise.
					if(!tempVm.contains(cl.getRequiredFiles().get(0))) currentScoreSLO += transferTime;

					if(currentScoreSLO < minScoreSLOAct){
						minScoreSLO = currentScoreSLO;
						minScoreSLOAct = currentScoreSLO;
						minExecTimeAct = execTime;
						minScoreVmAct = tempVm;
					}		
				}

				// Active VMs without a file are scored only while no candidate meets the SLO, that
				// is, while the overall minimum is still above 0.
				for(int i = 0; minScoreSLO > 0 && i < tempVmActiveList.size(); i++){
					Vm tempVm = tempVmActiveList.get(i);
					currentScoreSLO = 999999;

					execTime = timeToRunVm[tempVm.getId()];

					if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
						CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl, 0);
					}else {
						if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
							CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();							
							execTime += scheduler.cloudletEstimatedFinishTime(cl, 0);
						}
					}				

					currentScoreSLO = execTime - responseTimeSLO;

					if(!tempVm.contains(cl.getRequiredFiles().get(0))) currentScoreSLO += transferTime;

					if(currentScoreSLO < minScoreSLOAct){
						minScoreSLO = currentScoreSLO;
						minScoreSLOAct = currentScoreSLO;
						minExecTimeAct = execTime;
						minScoreVmAct = tempVm;
					}	
				}

				// Sleeping VMs are considered only if the SLO is still missed. They must beat the
				// overall minimum, which includes the active candidates, so waking a VM is chosen
				// only when it scores strictly better.
				for(int i = 0; minScoreSLO > 0 && i < tempVmSleepList.size(); i++){
					Vm tempVm = tempVmSleepList.get(i);
					currentScoreSLO = 999999;


					execTime = timeToRunVm[tempVm.getId()];	

					if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
						CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();
						execTime += scheduler.cloudletEstimatedFinishTime(cl, 0);
					}else {
						if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
							CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();							
							execTime += scheduler.cloudletEstimatedFinishTime(cl, 0);
						}
					}				

					currentScoreSLO = execTime - responseTimeSLO;

					if(!tempVm.contains(cl.getRequiredFiles().get(0))) currentScoreSLO += transferTime;


					if(currentScoreSLO < minScoreSLO){
						minScoreSLO = currentScoreSLO;
						minExecTimeSlp = execTime;
						minScoreVmSlp = tempVm;
					}	
				}


				// The active or file-holding VM wins when no sleeping VM beat it, or whenever it
				// already meets the SLO. Any saved deferral for this cloudlet is dropped.
				if(minScoreSLOAct <= minScoreSLO || minScoreSLOAct < 0) {
					cl.setVmId(minScoreVmAct.getId());

					sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);

					nbCloudletExec++;
					cloudletsSubmitted++;

					getCloudletSubmittedList().add(cl);

					saveLastUpdateCl.remove(cl.getCloudletId());
					saveScoreCl.remove(cl.getCloudletId());
					saveVmCl.remove(cl.getCloudletId());

					// Stores this VM's new total so the next cloudlet in this pass is scored
					// against the added load.
					timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct;


				}
				else {

					if(nbVmInDc > nbActiveVmInDc){

						// A wake request is not repeated for a VM already queued in this pass,
						// already waking, or already reserved by another deferred cloudlet.
						// Requests are grouped by datacenter id so that each datacenter gets one
						// event.
						if(!tmpWakingVmList.contains(minScoreVmSlp) && !wakingVmList.contains(minScoreVmSlp) && !saveVmCl.values().contains(minScoreVmSlp)) {
							tmpWakingVmList.add(minScoreVmSlp);

							if(!tmpWakingVmListIdDc.containsKey(getVmsToDatacentersMap().get(minScoreVmSlp.getId()))) {
								tmpWakingVmListIdDc.put(getVmsToDatacentersMap().get(minScoreVmSlp.getId()), new ArrayList<Vm>());
							}

							tmpWakingVmListIdDc.get(getVmsToDatacentersMap().get(minScoreVmSlp.getId())).add(minScoreVmSlp);

						}

						tmp = (CloudletForFile) cl;

						// Only the first deferral stamps the waiting time, so a retry does not
						// reset it.
						if(!tmp.isWaitingToWake()) {
							tmp.setWaitingToWake(true);
							tmp.setWaitingToWakeTime(CloudSim.clock());
						}					
						
						// Example: a sleepWakeTime of 0.5 sets the retry delay to 0.6. Later
						// datacenters are compared with this updated value.
						if (currentDc.sleepWakeTime < minTimeUpdate) minTimeUpdate = currentDc.sleepWakeTime + 0.1;						

						timeToRunVm[minScoreVmSlp.getId()] = minExecTimeSlp;	

						// The deferred choice is saved so the next retry, within 2 time units, can
						// submit straight to the reserved VM.
						saveScoreCl.put(cl.getCloudletId(),minScoreSLO);
						saveVmCl.put(cl.getCloudletId(),minScoreVmSlp);
						saveLastUpdateCl.put(cl.getCloudletId(), CloudSim.clock());	

					}
					else {
						cl.setVmId(minScoreVmAct.getId());
						sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);

						nbCloudletExec++;
						cloudletsSubmitted++;

						getCloudletSubmittedList().add(cl);

						saveLastUpdateCl.remove(cl.getCloudletId());
						saveScoreCl.remove(cl.getCloudletId());
						saveVmCl.remove(cl.getCloudletId());

						timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct;
					}


				}

			}
			else {

				// Submits only once the reserved VM has become active; otherwise the cloudlet
				// stays pending for a later retry.
				Vm targetVm = saveVmCl.get(cl.getCloudletId());


				if(activeVmList.contains(targetVm)) {
					cl.setVmId(targetVm.getId());
					sendNow(getVmsToDatacentersMap().get(targetVm.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
					nbCloudletExec++;
					cloudletsSubmitted++;					

					// Gets the estimate back from the saved score by adding the SLO back. Example:
					// a saved score of −2 with SLO 15 gives 13, transfer penalty included.
					timeToRunVm[targetVm.getId()] = saveScoreCl.get(cl.getCloudletId()) + responseTimeSLO;

					getCloudletSubmittedList().add(cl);
					saveLastUpdateCl.remove(cl.getCloudletId());
					saveScoreCl.remove(cl.getCloudletId());
					saveVmCl.remove(cl.getCloudletId());
				}						

			}

		}

		if(tmpWakingVmList.size() > 0) {

			for(int dcId : tmpWakingVmListIdDc.keySet()) {
				/*Ask each datacenter to wake up its selected VMs*/
				schedule(dcId, 0, 301, tmpWakingVmListIdDc.get(dcId));
			}
		}		

		// Removes everything in the submitted list from the pending list, so only deferred or
		// postponed cloudlets remain.
		getCloudletList().removeAll(getCloudletSubmittedList());		

		// A retry is scheduled only if at least 0.1 time units have passed since the last call,
		// which limits how many 310 events pile up.
		if (getCloudletList().size() > 0 && CloudSim.clock() - lastTimeCloudletUpdate >= 0.1) send(getId(), minTimeUpdate, 310);
		lastTimeCloudletUpdate = CloudSim.clock();
	}

	/**
	 * Decrements the count of running cloudlets. When that count reaches zero and cloudlets are
	 * still pending, the broker sends its id to the super broker with tag 309.
	 * lastTimeCloudletReturn changes only when this check runs, which happens when more than 1
	 * time unit has passed or the count is zero.
	 */
	@Override
	protected void processCloudletReturn(SimEvent ev) {
		Cloudlet cloudlet = (Cloudlet) ev.getData();		

		getCloudletReceivedList().add(cloudlet);
		Log.printLine(CloudSim.clock() + ": " + getName() + ": Cloudlet " + cloudlet.getCloudletId() 
		+ " received with " + cloudlet.getRequiredFiles().size() + " files");

		cloudletsSubmitted--;	

		// Signal the super broker when no submitted cloudlet is left running
		if (CloudSim.clock() - lastTimeCloudletReturn > 1 || cloudletsSubmitted == 0) {
			
			
			if (getCloudletList().size() > 0 && cloudletsSubmitted == 0) {
				schedule(superBrokerEntityId, 0, 309, getId());
			}
			lastTimeCloudletReturn = CloudSim.clock();
		}
	}

	/**
	 * After the parent handling, every known datacenter gets this broker's id twice, under tags
	 * 307 and 308, and then the current active VM list.
	 */
	@Override
	protected  void processResourceCharacteristicsRequest(SimEvent ev) {
		super.processResourceCharacteristicsRequest(ev);

		//Send broker id and active VM list to each datacenter
		for (Integer datacenterId : getDatacenterIdsList()) {
			sendNow(datacenterId, 307, getId());
			sendNow(datacenterId, 308, getId());
			sendNow(datacenterId, 305, activeVmList);
		}		
	}

	/**
	 * Finishes only when at least nbCloudlets cloudlets have been sent by this broker; otherwise
	 * the event is ignored.
	 */
	protected void processEndExecution(int nbCloudlets) {
		if(nbCloudlets <= nbCloudletExec) {
			Log.printLine(CloudSim.clock() + ": " + getName() + ": All Cloudlets executed. Finishing...");
			clearDatacenters();
			finishExecution();
		}
	}

	/**
	 * Tags 303 and 304 accept either one VM or a list of VMs.
	 */
	@Override
	protected void processOtherEvent(SimEvent ev) {
		if (ev == null) {
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - an event is null.");
			return;
		}

		List<Vm> listVmAct;
		Vm tmpVm;
		Vm tmpBisVm;
		List<Vm> vmdList;

		switch (ev.getTag()) {		

		/*Act, sleep and wake VM list*/
		case 303:
			// A 303 report is two-step: the first report marks the VM as waking and the second
			// makes it active.
			if(ev.getData() instanceof Vm) {
				tmpVm = (Vm) ev.getData();
				if(wakingVmList.contains(tmpVm)) {
					wakingVmList.remove(tmpVm);
					activeVmList.add(tmpVm);
				}
				else wakingVmList.add(tmpVm);
			}
			else {
				listVmAct = (List<Vm>) ev.getData();
				for(Vm tmpVm2 : listVmAct) {
					if(wakingVmList.contains(tmpVm2)) {
						wakingVmList.remove(tmpVm2);
						activeVmList.add(tmpVm2);
					}
					else wakingVmList.add(tmpVm2);
				}
			}


			break;



		// A 304 report removes VMs from the active list; they are not added to any other list.
		case 304:
			if(ev.getData() instanceof Vm) {
				tmpBisVm = (Vm) ev.getData();
				activeVmList.remove(tmpBisVm);
			}
			else {
				vmdList = (List<Vm>) ev.getData();
				activeVmList.removeAll(vmdList);
			}
			break;



		case 306:
			setSuperBrokerEntityId((Integer)ev.getData()) ;	
			break;

		case 308:
			// Fills listOfDc, which submitCloudlets reads, so at least one of these events must
			// arrive before cloudlets are placed.
			listOfDc.add((DatacenterEO) ev.getData());
			break;			

		case 309:
			// The payload is the number of cloudlets expected, as checked by processEndExecution.
			int nbCloudlets = (int) ev.getData();
			processEndExecution(nbCloudlets);

			break;

		// Self-sent retry that places the cloudlets still pending.
		case 310:
			submitCloudlets();
			break;

		default:
			super.processOtherEvent(ev);
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - unknown event");
			break;
		}
	}

	/**
	 * Same key as vmPerDc uses; for example region 1 and subregion 12 give 112.
	 */
	protected int getVmValueDC(Vm tempVm) {
		return tempVm.getRegion()*100 + tempVm.getSubRegion();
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
