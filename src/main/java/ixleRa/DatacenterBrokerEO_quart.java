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
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.lists.VmList;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;

public class DatacenterBrokerEO_quart extends DatacenterBroker {

	
	
	protected int nextVmId = 0;
	protected List<DatacenterEO> listOfDc;
	protected int superBrokerEntityId;
	protected int nbCloudletExec = 0;
	protected int nbVminDatacenter = 0;
	
	protected double responseTimeSLO = 15;
	protected double lastTimeCloudletReturn = 0;
	protected double lastTimeCloudletUpdate = 0;
	
	protected List<Vm> activeVmList;
	protected List<Vm> wakingVmList;
	protected HashMap<Integer, List<Vm>> vmPerDc;
	
	protected HashMap<Integer, Double> saveTTCl;
	protected HashMap<Integer, Double> saveLastUpdateCl;
	protected String cloudlet_result_file;
	protected boolean printCloudlet;
	
	private FileWriter ECfileCloudlet;
	
	/**
	 * @param  name name to be associated with this entity (a string appended with an index)
	 * @param  filePath path of the cloudlet result file
	 * @throws Exception the exception
	 */
	public DatacenterBrokerEO_quart(String name, String filePath) throws Exception {
		super(name);
		activeVmList = new ArrayList<Vm>();
		wakingVmList = new ArrayList<Vm>();
		listOfDc = new ArrayList<DatacenterEO>();
		saveTTCl = new HashMap<Integer, Double>();
		saveLastUpdateCl = new HashMap<Integer, Double>();
		vmPerDc = new HashMap<Integer, List<Vm>>();
		
		cloudlet_result_file = filePath;
		printCloudlet = true;
	}
	
	@Override
	public void startEntity() {
		Log.printLine(getName() + " is starting...");
		
		Vm firstVm = getVmList().get(0);
		
		for (Vm tempVm : getVmList()) {
			// Add them to the active vm list
			if(tempVm.getStorage().getAvailableSpace() != tempVm.getStorage().getCapacity()) {
				if(!activeVmList.contains(tempVm)) {
					activeVmList.add(tempVm);
				}
			}
			
			// Counts only the VMs that share the first VM's region and subRegion.
			if(firstVm.getRegion() == tempVm.getRegion() && firstVm.getSubRegion() == tempVm.getSubRegion()) {
				nbVminDatacenter++;
			}
			
			// Determine which datacenter it's a part of
			int valueDC = getVmValueDC(tempVm);											
			// The key is the same region*100+subRegion value that getVmValueDC returns. For
			// example, region 2, subRegion 3 gives 203, which assumes subRegion < 100.
			if(!vmPerDc.containsKey(tempVm.getRegion() * 100 + tempVm.getSubRegion())) {
				vmPerDc.put(valueDC, new ArrayList<Vm>());
			}
			
			vmPerDc.get(valueDC).add(tempVm);			
		}
		
		// request the resource characteristics (tag 15)
		schedule(getId(), 0, CloudSimTags.RESOURCE_CHARACTERISTICS_REQUEST);
	}
	
	@Override
	public void shutdownEntity() {
		Log.printLine(getName() + " is shutting down...");
		
		printCloudletInfo();
		
		super.shutdownEntity();
	}
	
	protected void initCloudletResultFile() {
		if (printCloudlet) {
			try {
				ECfileCloudlet = new FileWriter(cloudlet_result_file);
				ECfileCloudlet.append("Time,DC,VmID,CloudletID,Files,ExecTime,FileTransferTime\n");
				ECfileCloudlet.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected boolean printCloudletInfo(boolean end) {
		double time = System.currentTimeMillis();
		boolean printing = false;
		String resultToWrite = "";
		int idCloud = 0;
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// on utilise des . au lieu des , pour les virgule
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		for (Cloudlet currentCl : cloudletSubmittedList) {
			CloudletForFile currentClF = (CloudletForFile) currentCl;
			resultToWrite += dft.format(currentClF.getSendTime()) + "," + this.getName() + ","
					+ currentClF.getVmId() + "," + currentClF.getCloudletId() + "," + currentClF.getRequiredFiles()
					+ "," + dft.format(currentClF.getExecutionTime()) + "," + dft.format(currentClF.getTransferTime())
					+ "\n";
			
			idCloud++;
			// Rows are flushed to the file every 5000 cloudlets so the result string stays small
			// in memory.
			if (idCloud >= 5000) {
				if (printCloudlet) {
					try {
						ECfileCloudlet = new FileWriter(cloudlet_result_file, true);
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
				Runtime.getRuntime().gc();
				System.out.println(
						"Used Memory: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
								/ 1048576 + "\t Total :" + (Runtime.getRuntime().totalMemory() / 1048576));
			}
		}
		
		if (printCloudlet) {
			try {
				ECfileCloudlet = new FileWriter(cloudlet_result_file, true);
				ECfileCloudlet.append(resultToWrite);
				ECfileCloudlet.close();
				System.out.println("print cloudlet broker :" + (System.currentTimeMillis() - time));
				resultToWrite = "";
	
				printing = true;
			} catch (IOException e) {
				e.printStackTrace();
				printing = false;
			}
		}
		// Clearing the submitted list also means processCloudletReturn and later passes no longer
		// see earlier cloudlets in it.
		if (end) cloudletSubmittedList= new ArrayList<Cloudlet>();
		return printing;
	}

	protected boolean printCloudletInfo() {
		return printCloudletInfo(true);
	}

	@Override
	public void submitCloudlets() {
		List<Vm> tmpWakingVmList = new ArrayList<Vm>();
		
		// Indexed by VM id, so VM ids must lie in 0..vmList.size()-1. It holds the estimated
		// finish time of work placed on each VM during this pass, so later cloudlets in the same
		// pass see that load.
		double[] timeToRunVm = new double[vmList.size()];
		double minTimeUpdate = 1;
		
		for (Cloudlet cl : getCloudletList()) {
			
			Vm vm;
			// if user didn't bind this cloudlet and it has not been executed yet
			if (cl.getVmId() == -1) {
				// Round-robin over active VMs (all VMs while none is active) picks only the
				// reference VM that fixes the datacenter; the final VM is chosen by score below.
				List<Vm> defaultVmList = activeVmList.isEmpty() ? getVmList() : activeVmList;
				vm = defaultVmList.get(nextVmId % defaultVmList.size());
				nextVmId++;
			} else {
				vm = VmList.getById(vmList, cl.getVmId());
				if (vm == null) { // vm was not created
					Log.printLine(CloudSim.clock() + ": " + getName() + ": Postponing execution of cloudlet "
							+ cl.getCloudletId() + ": bount VM not available");
					continue;
				}
			}
			
			double minScoreSLO = 999999;
			double minScoreSLOAct = 999999;
			
			double minExecTime = 999999;
			double minExecTimeAct = 999999;
			
			Vm minScoreVm = vm;
			Vm minScoreVmAct = vm;
			
			int nbVmInDc = 0;
			int nbActiveVmInDc = 0;
			
			DatacenterEO currentDc = listOfDc.get(0);
			
			// Determine which datacenter it's a part of			
			for (DatacenterEO tempDc : listOfDc) {
				// The last datacenter in listOfDc that reports a positive id for vm wins; if none
				// does, listOfDc.get(0) is used.
				if (tempDc.getVmIdInDC(vm) > 0) {
					currentDc = tempDc;
				}
			}
			
			
			
			// reuse the saved transfer time unless it is outdated
			double transferTime = 0;
			if(!saveTTCl.containsKey(cl.getCloudletId())) {
				transferTime = currentDc.predictFileTransferTimeAccess(vm, cl.getRequiredFiles());
			} else {
				if(CloudSim.clock() - saveLastUpdateCl.get(cl.getCloudletId()) > 2) {
					transferTime = currentDc.predictFileTransferTimeAccess(vm, cl.getRequiredFiles());
				} else {
					transferTime = saveTTCl.get(cl.getCloudletId());
				}
			}
			
			// Only VMs whose region*100+subRegion key matches vm's are scored, so placement never
			// leaves the datacenter chosen above; the inner region check repeats what the key
			// already guarantees.
			for (Vm tempVm : vmPerDc.get(getVmValueDC(vm))) {
				if(tempVm.getRegion() == vm.getRegion() && tempVm.getSubRegion() == vm.getSubRegion()) {			
					double currentScoreSLO;
					double execTime = timeToRunVm[tempVm.getId()];
					currentScoreSLO = 999999;
					
					
					if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
						CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) tempVm.getCloudletScheduler();						
						execTime +=  scheduler.cloudletEstimatedFinishTime(cl, 0);
						
					} else if(tempVm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
						CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) tempVm.getCloudletScheduler();						
						execTime +=  scheduler.cloudletEstimatedFinishTime(cl, 0);
					}
					// Score = estimated finish - SLO. For example, finishing at 12 with an SLO of
					// 15 scores -3; a score below 0 meets the SLO.
					currentScoreSLO = execTime - responseTimeSLO;
					
					// Only the first required file is checked, so a cloudlet with no required
					// files throws here.
					if(!tempVm.contains(cl.getRequiredFiles().get(0))) {
						currentScoreSLO += transferTime;
					}
					
					
					if(activeVmList.contains(tempVm)) {						
						// If active						
						if(currentScoreSLO < minScoreSLOAct) {
							minScoreSLOAct = currentScoreSLO;
							minExecTimeAct = execTime;
							minScoreVmAct = tempVm;
						}
						
						nbActiveVmInDc++;
					} else {						
						// sleeping VMs have to be woken up first
						currentScoreSLO += currentDc.getSleepWakeTime();
						
						if(currentScoreSLO < minScoreSLO) {
							minScoreSLO = currentScoreSLO;
							minExecTime = execTime;
							minScoreVm = tempVm; 
						}
					}
					
					nbVmInDc++;
				}
			}
			
			// A negative active score means an active VM meets the response-time SLO, so it is
			// used even when a sleeping VM scores lower after its wake time is added.
			if(minScoreSLOAct <= minScoreSLO || minScoreSLOAct < 0) {
				// we call a machine in the active Vm
				cl.setVmId(minScoreVmAct.getId());				
				sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
				nbCloudletExec++;
				cloudletsSubmitted++;
				getCloudletSubmittedList().add(cl);
				
				timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct;
				
				saveTTCl.remove(cl.getCloudletId());
				saveLastUpdateCl.remove(cl.getCloudletId());
			} else {
				// Reached only when a sleeping VM in the datacenter scores strictly better; if
				// every VM there is active, the cloudlet goes to the best active VM.
				if(nbVmInDc > nbActiveVmInDc) {
					// a sleeping VM is better: wake it up and let the cloudlet wait
					if(!tmpWakingVmList.contains(minScoreVm) && !wakingVmList.contains(minScoreVm)) {
						// Wake up minScoreVm						
						tmpWakingVmList.add(minScoreVm);						
						// The wake request (tag 301) goes out once per VM per pass;
						// tmpWakingVmList covers this pass and wakingVmList covers VMs the
						// datacenter has already reported as waking.
						schedule(getVmsToDatacentersMap().get(minScoreVm.getId()), 0, 301, minScoreVm);								
					}

					CloudletForFile tmp = (CloudletForFile)cl;
					// The first wait start is kept, so the time spent waiting for a wake-up covers
					// every retry, not just the latest one.
					if(!tmp.isWaitingToWake()) {
						tmp.setWaitingToWake(true);
						tmp.setWaitingToWakeTime(CloudSim.clock());
					}
					
					// The retry delay is the shortest sleep/wake time among waiting cloudlets,
					// capped at 1 by the starting value of minTimeUpdate.
					if(currentDc.sleepWakeTime < minTimeUpdate) {
						minTimeUpdate = currentDc.sleepWakeTime;
					}
					
					
					timeToRunVm[minScoreVm.getId()] = minExecTime;
					// The transfer time is cached so the next retry can reuse it; line 233
					// recomputes it once it is more than 2 time units old.
					saveTTCl.put(cl.getCloudletId(), transferTime);
					saveLastUpdateCl.put(cl.getCloudletId(), CloudSim.clock());
				} else {
					// we call a machine in the active Vm
					cl.setVmId(minScoreVmAct.getId());			
					sendNow(getVmsToDatacentersMap().get(minScoreVmAct.getId()), CloudSimTags.CLOUDLET_SUBMIT, cl);
					nbCloudletExec++;
					cloudletsSubmitted++;
					getCloudletSubmittedList().add(cl);
					
					timeToRunVm[minScoreVmAct.getId()] = minExecTimeAct;
				}
			}
		}
		
		// remove submitted cloudlets from waiting list
		getCloudletList().removeAll(getCloudletSubmittedList());
		
		
		
		// Add a new update event
		if (getCloudletList().size() > 0 && (CloudSim.clock() - lastTimeCloudletUpdate) > 0.1) {
			schedule(getId(), minTimeUpdate, 310);
		}
		lastTimeCloudletUpdate =  CloudSim.clock();
		
	}

	/**
	 * Processes a cloudlet return event.
	 *
	 * @param ev a SimEvent object
	 * @pre $none
	 * @post $none
	 */
	@Override
	protected void processCloudletReturn(SimEvent ev) {
		Cloudlet cloudlet = (Cloudlet) ev.getData();
		getCloudletReceivedList().add(cloudlet);
		Log.printLine(CloudSim.clock() + ": " + getName() + ": Cloudlet " + cloudlet.getCloudletId()
				+ " received with "+cloudlet.getRequiredFiles().size()+" files");
		cloudletsSubmitted--;
		
		
		// Returns are throttled to one check per time unit, except when no cloudlet is running.
		// When no cloudlet is running and some are still waiting, the super broker is told (tag 309).
		if(CloudSim.clock() - lastTimeCloudletReturn > 1 || cloudletsSubmitted == 0) {	
			if (getCloudletList().size() > 0 && cloudletsSubmitted == 0) {
				schedule(superBrokerEntityId, 0, 309, this.getId());
			}
			lastTimeCloudletReturn = CloudSim.clock();
		}
	}
	
	@Override
	protected void processResourceCharacteristicsRequest(SimEvent ev) {
		super.processResourceCharacteristicsRequest(ev);
		for (Integer datacenterId : getDatacenterIdsList()) {
			sendNow(datacenterId, 307, this.getId());
			sendNow(datacenterId, 308, this.getId());
			sendNow(datacenterId, 305, activeVmList);
		}
	}
	
	protected void processEndExecution(int nbCloudlets) {
		// Finishes once the number of executed cloudlets reaches the total the super broker sends;
		// nbCloudletExec counts sends, not returns.
		if (nbCloudlets <= nbCloudletExec) {
			Log.printLine(CloudSim.clock() + ": " + getName() + ": All Cloudlets executed. Finishing...");
			clearDatacenters();
			finishExecution();
		}
	}
	
	/**
	 * Process non-default received events.
	 * 
	 * @param ev
	 *            a SimEvent object
	 * @pre ev != null
	 * @post $none
	 */
	@Override
	protected void processOtherEvent(SimEvent ev) {
		if (ev == null) {
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - an event is null.");
			return;
		}

		switch (ev.getTag()) {
		case 306:
			setSuperBrokerEntityId((int) ev.getData());
			break;
			
		case 303:
			// Tag 303 arrives twice per VM: the first marks it waking, the second moves it to the
			// active list.
			if(wakingVmList.contains((Vm)ev.getData())) {
				wakingVmList.remove((Vm)ev.getData());
				activeVmList.add((Vm)ev.getData());
			} else {
				wakingVmList.add((Vm)ev.getData());
			}
			
			
			break;
			
		case 304:
			activeVmList.remove((Vm)ev.getData());
			break;
			
		case 308:
			listOfDc.add((DatacenterEO) ev.getData());
			break;
			
		case 309:
			int nbCloudlets = (int) ev.getData();
			processEndExecution(nbCloudlets);
			break;

		// Update the progress of cloudlets
		case 310:
			lastTimeCloudletUpdate = Double.NEGATIVE_INFINITY;
			submitCloudlets();
			break;

		// For extra events
		default:
			super.processOtherEvent(ev);
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - unknown event");
			break;
		}
	}
	
	protected int getVmValueDC(Vm tempVm) {
		// Datacenter key: region*100+subRegion. For example, region 1, subRegion 4 gives 104.
		return tempVm.getRegion() * 100 + tempVm.getSubRegion();
	}
	
	/**
	 * @return the superBrokerEntityId
	 */
	public int getSuperBrokerEntityId() {
		return superBrokerEntityId;
	}

	/**
	 * @param superBrokerEntityId the superBrokerEntityId to set
	 */
	public void setSuperBrokerEntityId(int superBrokerEntityId) {
		this.superBrokerEntityId = superBrokerEntityId;
	}
	
	/**
	 * @return the responseTimeSLO
	 */
	public double getResponseTimeSLO() {
		return responseTimeSLO;
	}

	/**
	 * @param responseTimeSLO the responseTimeSLO to set
	 */
	public void setResponseTimeSLO(double responseTimeSLO) {
		this.responseTimeSLO = responseTimeSLO;
	}
	
	/**
	 * @return the filePath
	 */
	public String getCloudlet_result_file() {
		return cloudlet_result_file;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setCloudlet_result_file(String filePath) {
		this.cloudlet_result_file = filePath;
	}

	/**
	 * @return the printCloudlet
	 */
	public boolean isPrintCloudlet() {
		return printCloudlet;
	}

	/**
	 * @param printCloudlet the printCloudlet to set
	 */
	public void setPrintCloudlet(boolean printCloudlet) {
		this.printCloudlet = printCloudlet;
	}


}
