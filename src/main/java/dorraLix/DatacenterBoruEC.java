/*
 * Simulates a CloudSim datacenter whose files live on a three-level hierarchy of database VMs: one
 * central database, one database per datacenter and one per rack. Energy is charged per VM and per
 * component (CPU, RAM, NIC, disk). When a cloudlet is submitted, the nearest VM holding each
 * required file is found and its access counters are bumped. The transfer time and a packed source
 * id then drive the energy estimate and the decision to copy hot files down the hierarchy.
 * sendFile must run before sendDBId, and both before any submission, because the access maps are
 * read and unboxed without checks. Idle energy builds up between calls through the shared
 * lastClockValue.
 */
package dorraLix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;

public class DatacenterBoruEC extends DatacenterEC {
	

	//Connaitre le nombre de cpu qu'un hote à, combien chaque cpu consomme à vide et à marche et après le centre va par 
	//vm sur quoi se base une vm pour savoir le reste
	
	private int nbVmHost[] = new int[3];
		
	private int cpuNbCore[] = new int[3];
	private double cpuIdlePow[] = new double[3];
	private double cpuPeakPow[] = new double[3];
	//Conso d'une vm à utilisation 100% en w h
	private double cpuActiveVm[] = new double[3];
	//Conso d'une vm à utilisation a 0% en w h
	private double cpuIdleVm[] = new double[3];

	//Connaitre le nombre de channel par config de ram et la ram que par cannal on par daz
	private int nbRam[] = new int[3];
	private int nbChannel[] = new int[3];
	private double ramIdlePow[] = new double[3];
	private double ramReadPow[] = new double[3];
	private double ramWritePow[] = new double[3];
	
	/**
	 * Per-channel memory throughput; setPowerValueBoru multiplies it by nbChannel to get
	 * ramThputVm, which divides file sizes into RAM busy time.
	 */
	private double ramThput[] = new double[3];
	private double ramIdleVm[] = new double[3];
	private double ramReadVm[] = new double[3];
	private double ramWriteVm[] = new double[3];
	//Pas dépendant de l'hote, dépend de la fréquence et la tension mémoire. Nombre d'octet par cannal
	private double ramThputVm[] = new double[3];

	private double nicIdlePow[] = new double[3];
	private double nicActPow[] = new double[3];
	private double nicThput[] = new double[3];
	private double nicIdleVm[] = new double[3];
	private double nicActVm[] = new double[3];

	private double hddIdlePow[] = new double[3];
	private double hddReadPow[] = new double[3];
	private double hddWritePow[] = new double[3];
	private double hddReadSeekTime[] = new double[3];
	private double hddWriteSeekTime[] = new double[3];
	private double hddReadThput[] = new double[3];
	private double hddWriteThput[] = new double[3];
	private double hddIdleVm[] = new double[3];
	private double hddReadVm[] = new double[3];
	private double hddWriteVm[] = new double[3];
	
	/**
	 * Added twice to every file size when the recent bandwidth load on database VMs is tallied in
	 * processingStrategy.
	 */
	private int qSize;
	/**
	 * Set by sendDBId to the id of the VM whose region is 1; any later region-1 VM in the list
	 * overwrites it.
	 */
	private int dbCentralId;
	private List<Integer> dbDataCenterId = new ArrayList<>();
	private List<Integer> dbRackId = new ArrayList<>();
	/**
	 * Maps a file name to its position in the list given to sendFile; that position is the file id
	 * used as key in every other per-file map.
	 */
	private Map<String,Integer> fileIdMap= new HashMap<>();
	/**
	 * Accesses to each file since it was last replicated. predictFileTransferTimeBoru increments
	 * it and a replication resets it to 0. processingStrategy compares it with accessRateThFile *
	 * nbCloudletExec.
	 */
	private Map<Integer,Integer> accessRateFile = new HashMap<>();
	// Hashmap contenant pour chaque id de fichier la liste des id de vm avec un entier 0 qui correspond à la localisation du fichier et id de vm avec son nombre d'accèe
	private Map<Integer,Map<Integer, Integer>> accessRateFileVm= new HashMap<>();
	/**
	 * For each cloudlet still reading its files: {packed origin VM ids, absolute clock at which
	 * its file transfer ends}. processingStrategy adds an entry and drops those whose end time has
	 * passed.
	 */
	private Map<Cloudlet,double[]> cloudletMap = new HashMap<>();
	
	private int nbDcPerRegion;
	private int nbVmPerDc;
	/**
	 * Counts submitted cloudlets that were not already finished, making the replication threshold
	 * grow with the workload.
	 */
	private int nbCloudletExec;
	
	/**
	 * Fraction of executed cloudlets a file must be accessed by before it is replicated, e.g. 0.01
	 * * 400 executions means more than 4 accesses.
	 */
	private double accessRateThFile;
	/**
	 * Traffic served from the central database to a region must exceed this before a rack database
	 * that is not the rack minimum gets a copy.
	 */
	private double gatewayTh;
	
	/**
	 * Clock of the previous idle-energy update; the gap to CloudSim.clock() is the time charged at
	 * idle rates.
	 */
	private double lastClockValue;
	
	/**
	 * Builds the datacenter with printing off and an empty result path. It registers the
	 * datacenter with every host, derives per-VM power values, and throws when the characteristics
	 * report no PEs.
	 */
	public DatacenterBoruEC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval,
			int nbVmPerHost,
			int nbDcPerRegion,
			int nbVmPerDc) throws Exception {
			super(name,characteristics,  vmAllocationPolicy,   schedulingInterval, nbVmPerHost, false,"");
			
			setCharacteristics(characteristics);
			setVmAllocationPolicy(vmAllocationPolicy);
			setLastProcessTime(0.0);
			setSchedulingInterval(schedulingInterval);
			setVmList(new ArrayList<Vm>());
			this.nbDcPerRegion=nbDcPerRegion;
			this.nbVmPerDc=nbVmPerDc;
			// Must come after nbDcPerRegion and nbVmPerDc are set, because the database
			// multipliers are computed from them.
			setPowerValueBoru();
			//adds hosts to the datacenter (provisioner). This datacenter can't do this because he
			//works in a different way that the others datacenters

			for (Host host : getCharacteristics().getHostList()) {
				host.setDatacenter(this);
			}

			// If this resource doesn't have any PEs then no useful at all
			if (getCharacteristics().getNumberOfPes() == 0) {
				throw new Exception(super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
			}
	}
	
	/**
	 * Same as the first constructor, but the print flag is passed on and results go to a CSV path
	 * built from the datacenter name.
	 */
	public DatacenterBoruEC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval,
			int nbVmPerHost,
			int nbDcPerRegion,
			int nbVmPerDc, boolean print
			) throws Exception {
			super(name,characteristics,  vmAllocationPolicy,   schedulingInterval, nbVmPerHost, print,"./data/DataPEPREC"+name+".csv");
			
			setCharacteristics(characteristics);
			setVmAllocationPolicy(vmAllocationPolicy);
			setLastProcessTime(0.0);
			setSchedulingInterval(schedulingInterval);
			this.nbDcPerRegion=nbDcPerRegion;
			this.nbVmPerDc=nbVmPerDc;
			setPowerValueBoru();
			//adds hosts to the datacenter (provisioner). This datacenter can't do this because he
			//works in a different way that the others datacenters

			for (Host host : getCharacteristics().getHostList()) {
				host.setDatacenter(this);
			}

			// If this resource doesn't have any PEs then no useful at all
			if (getCharacteristics().getNumberOfPes() == 0) {
				throw new Exception(super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
			}
	}
	
	
	/**
	 * Same as the other constructors, with the caller choosing both the print flag and the result
	 * path.
	 */
	public DatacenterBoruEC(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval,
			int nbVmPerHost,
			int nbDcPerRegion,
			int nbVmPerDc, boolean print,String wayToResult
			) throws Exception {
			super(name,characteristics,  vmAllocationPolicy,   schedulingInterval, nbVmPerHost, print, wayToResult);
			
			setCharacteristics(characteristics);
			setVmAllocationPolicy(vmAllocationPolicy);
			setLastProcessTime(0.0);
			setSchedulingInterval(schedulingInterval);
			this.nbDcPerRegion=nbDcPerRegion;
			this.nbVmPerDc=nbVmPerDc;
			setPowerValueBoru();
			//adds hosts to the datacenter (provisioner). This datacenter can't do this because he
			//works in a different way that the others datacenters

			for (Host host : getCharacteristics().getHostList()) {
				host.setDatacenter(this);
			}

			// If this resource doesn't have any PEs then no useful at all
			if (getCharacteristics().getNumberOfPes() == 0) {
				throw new Exception(super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
			}
	}
	
	/**
	 * Fills the three role slots from the parent's host parameters and turns them into per-VM idle
	 * and active power shares. It also sets the replication thresholds and counters.
	 */
	private void setPowerValueBoru() {
		// Index 0 : vm simple, index 1 : base de donnees de datacenter, index 2 : base de donnees centrale
		nbVmHost[0]=super.getNbVmHost();
		// A database role owns a whole host, so its idle power is not divided among several VMs.
		nbVmHost[1]=1;
		nbVmHost[2]=1;
		
		cpuIdlePow[0]=super.getCpuIdlePow();
		cpuIdlePow[1]=super.getCpuIdlePow();
		cpuIdlePow[2]=super.getCpuIdlePow();
		
		cpuPeakPow[0]=super.getCpuPeakPow();
		cpuPeakPow[1]=super.getCpuPeakPow();
		cpuPeakPow[2]=super.getCpuPeakPow();
		
		cpuNbCore[0]=super.getCpuNbCore();
		cpuNbCore[1]=super.getCpuNbCore();
		cpuNbCore[2]=super.getCpuNbCore();
		
		nbRam[0]=super.getNbRam();
		// Only the datacenter database gets its own memory layout (4 modules on 2 channels); the
		// central database keeps the host's.
		nbRam[1]=4;
		nbRam[2]=super.getNbRam();
		
		nbChannel[0]=super.getNbChannel();
		nbChannel[1]=2;
		nbChannel[2]=super.getNbChannel();
		
		ramIdlePow[0]=super.getRamIdlePow();
		ramIdlePow[1]=super.getRamIdlePow();
		ramIdlePow[2]=super.getRamIdlePow();
		
		ramReadPow[0]=super.getRamReadPow();
		ramReadPow[1]=super.getRamReadPow();
		ramReadPow[2]=super.getRamReadPow();
		
		ramWritePow[0]=super.getRamWritePow();
		ramWritePow[1]=super.getRamWritePow();
		ramWritePow[2]=super.getRamWritePow();
		
		ramThput[0]=super.getRamThput();
		ramThput[1]=super.getRamThput();
		ramThput[2]=super.getRamThput();
		
		nicIdlePow[0]=super.getNicIdlePow();
		nicIdlePow[1]=super.getNicIdlePow();
		nicIdlePow[2]=super.getNicIdlePow();
		
		nicActPow[0]=super.getNicActPow();
		nicActPow[1]=super.getNicActPow();
		nicActPow[2]=super.getNicActPow();
		
		nicThput[0]=super.getNicThput();
		nicThput[1]=super.getNicThput();
		nicThput[2]=super.getNicThput();
		
		hddIdlePow[0]=super.getHddIdlePow();
		hddIdlePow[1]=super.getHddIdlePow();
		hddIdlePow[2]=super.getHddIdlePow();
		
		hddReadPow[0]=super.getHddReadPow();
		hddReadPow[1]=super.getHddReadPow();
		hddReadPow[2]=super.getHddReadPow();
		
		hddWritePow[0]=super.getHddWritePow();
		hddWritePow[1]=super.getHddWritePow();
		hddWritePow[2]=super.getHddWritePow();
		
		hddReadSeekTime[0]=super.getHddReadSeekTime();
		hddReadSeekTime[1]=super.getHddReadSeekTime();
		hddReadSeekTime[2]=super.getHddReadSeekTime();		
		
		hddWriteSeekTime[0]=super.getHddWriteSeekTime();
		hddWriteSeekTime[1]=super.getHddWriteSeekTime();
		hddWriteSeekTime[2]=super.getHddWriteSeekTime();
		
		hddReadThput[0]=super.getHddReadThput();
		hddReadThput[1]=super.getHddReadThput();
		hddReadThput[2]=super.getHddReadThput();
		
		hddWriteThput[0]=super.getHddWriteThput();
		hddWriteThput[1]=super.getHddWriteThput();
		hddWriteThput[2]=super.getHddWriteThput();
		
		// Each slot's idle power is split over the VMs on a host. Active power is the increase
		// over idle, per core for the CPU and whole for RAM, NIC and disk.
		for (int i=0;i<cpuActiveVm.length;i++) {
			
			// Database roles are scaled by how many hosts' worth of VMs they serve. For example,
			// with nbVmHost[0]=8, nbVmPerDc=40 and nbDcPerRegion=3, slot 1 gets 40/8=5 and slot 2
			// gets 3*40/8=15.
			double multiplierFactor=1;
			if (i ==2) 
				multiplierFactor*=(double)nbDcPerRegion*nbVmPerDc/nbVmHost[0];
			else if (i==1)
				multiplierFactor*=(double)nbVmPerDc/nbVmHost[0];
				
			
			// Idle CPU is charged per occupied core group. With 8 VMs on 4 cores,
			// floorDiv(7,4)+1=2, giving 2*idle/8 = idle/4 per VM. For one database VM it is
			// floorDiv(0,c)+1=1 times the multiplier times the full idle power.
			cpuIdleVm[i]=multiplierFactor*(Math.floorDiv(nbVmHost[i]-1,cpuNbCore[i])+1)*(cpuIdlePow[i]/nbVmHost[i]);
			// One VM at full load keeps one core busy, so its extra power is (peak - idle) /
			// cores.
			cpuActiveVm[i]=multiplierFactor*((cpuPeakPow[i]-cpuIdlePow[i])/cpuNbCore[i]);
			ramIdleVm[i]=multiplierFactor*(ramIdlePow[i]*nbRam[i])/nbVmHost[i];
			ramReadVm[i]=multiplierFactor*(ramReadPow[i]-ramIdlePow[i])*nbRam[i];
			ramWriteVm[i]=multiplierFactor*(ramWritePow[i]-ramIdlePow[i])*nbRam[i];
			ramThputVm[i]=(ramThput[i]*nbChannel[i]);
			nicIdleVm[i]=multiplierFactor*nicIdlePow[i]/nbVmHost[i];
			nicActVm[i]=multiplierFactor*(nicActPow[i]-nicIdlePow[i]);
			hddIdleVm[i]=multiplierFactor*hddIdlePow[i]/nbVmHost[i];
			hddReadVm[i]=multiplierFactor*(hddReadPow[i]-hddIdlePow[i]);
			hddWriteVm[i]=multiplierFactor*(hddWritePow[i]-hddIdlePow[i]);				
		}
		
		nbCloudletExec=0;
		
		accessRateThFile=0.01;
		
		gatewayTh=50.0;
		
		qSize=2;
		
		lastClockValue=0;
		
	}
	
	/**
	 * File ids are list positions, starting at 0. Each call resets all access counters and per-VM
	 * access maps, so it must happen before sendDBId adds database entries.
	 */
	public void sendFile(List<File> fileList) {
		int i=0;
		for(File file:fileList) {
			// A duplicate name is remapped to its later index; the earlier index keeps its
			// counters but can no longer be reached by name.
			this.fileIdMap.put(file.getName(), i);
			this.accessRateFile.put(i, 0);
			this.accessRateFileVm.put(i,new HashMap<Integer,Integer>());
			i++;
		}
	}
	
	/**
	 * Classifies VMs by checking in this order: region 1 is the central database, otherwise
	 * subRegion 1 is a datacenter database, otherwise a hierName that is a multiple of 1000 is a
	 * rack database. Every other VM is left out. Each database gets a zero access count for every
	 * file already registered by sendFile.
	 */
	public void sendDBId(List<VmForBoruEC> vmlist) {
		for(VmForBoruEC vm:vmlist) {
			if (vm.getRegion()==1) {
				dbCentralId=vm.getId();
				for(int idFile : this.accessRateFileVm.keySet()) {
					this.accessRateFileVm.get(idFile).put(dbCentralId,0);
				}
			}
			else if(vm.getSubRegion()==1) {
				this.dbDataCenterId.add(vm.getId());
				for(int idFile : this.accessRateFileVm.keySet()) {
					this.accessRateFileVm.get(idFile).put(vm.getId(),0);
				}
			}
			else if(Math.floorMod(vm.getHierName(), 1000)==0) {
				this.dbRackId.add(vm.getId());
				for(int idFile : this.accessRateFileVm.keySet()) {
					this.accessRateFileVm.get(idFile).put(vm.getId(),0);
				}
			}
		}	
	}
	
	
	/**
	 * Handles a cloudlet submission: finished cloudlets are sent straight back. Others are
	 * counted, routed to the path that matches the VM's scheduler type, and followed by an
	 * idle-energy update and an optional acknowledgement.
	 */
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// Brings running cloudlets up to the current clock before the new one competes for the VM.
		updateCloudletProcessing();

		try {
			// gets the Cloudlet object
			Cloudlet cl = (Cloudlet) ev.getData();

			// checks whether this Cloudlet has finished or not
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() + " owned by " + name
						+ " is already completed/finished.");
				Log.printLine("Therefore, it is not being executed again");
				Log.printLine();

				// NOTE: If a Cloudlet has finished, then it won't be processed.
				// So, if ack is required, this method sends back a result.
				// If ack is not required, this method don't send back a
				// result.
				// Hence, this might cause CloudSim to be hanged since waiting
				// for this Cloudlet back.
				if (ack) {
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}
				
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}
			// Counted before processing, so a submission that later throws still raises the
			// replication threshold.
			nbCloudletExec++;
			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(), getCharacteristics()
					.getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();
			
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			// The VM must be a VmForBoruEC. Otherwise the ClassCastException is caught below, no
			// acknowledgement is sent, and nothing else for this cloudlet runs.
			VmForBoruEC vm = (VmForBoruEC) host.getVm(vmId, userId);
			
			if(vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst)
				processingWithEstimationTime(cl,vm);
			else if(vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst)
				processingWithEstimationSpace(cl,vm);
			else
				processingWithoutEstimation(cl,vm);	
			
			// update energy consumption of idle vms
			updateIdleEnergyConsumed();
				
			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				data[2] = CloudSimTags.TRUE;

				// unique tag = operation tag
				int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
				sendNow(cl.getUserId(), tag, data);
			}

			
		} catch (ClassCastException c) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "ClassCastException error.");
			c.printStackTrace();
		} catch (Exception e) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "Exception error.");
			e.printStackTrace();
		}

		// Runs even after a caught exception, so cloudlets finishing at this clock are still
		// returned.
		checkCloudletCompletion();
	}
	
	
	/**
	 * Time-shared path: the finish time is estimated from the scheduler and the predicted file
	 * transfer time before the cloudlet is actually submitted.
	 */
	private void processingWithEstimationTime(Cloudlet cl, VmForBoruEC vm) {
			
			CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();		
			double[] fileTransferTimeAOrigin =predictFileTransferTimeBoru(vm,cl.getRequiredFiles());
			
			double fileTransferTime=fileTransferTimeAOrigin[0];
			int origin=(int)fileTransferTimeAOrigin[1];
			
			// The packed origin was cast to int above and is passed on whole; estimateEC and
			// processingStrategy unpack it themselves.
			double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
			
			processingWithEstimation(cl,vm,fileTransferTime,estimatedFinishTime, origin);
		}
		
		/**
		 * Space-shared twin of processingWithEstimationTime; only the scheduler type it casts to
		 * differs.
		 */
		private void processingWithEstimationSpace(Cloudlet cl, VmForBoruEC vm) {
			
			CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();		
			double[] fileTransferTimeAOrigin =predictFileTransferTimeBoru(vm,cl.getRequiredFiles());
			
			double fileTransferTime=fileTransferTimeAOrigin[0];
			int origin=(int)fileTransferTimeAOrigin[1];
			
			double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
			
			processingWithEstimation(cl,vm,fileTransferTime,estimatedFinishTime, origin);
		}
		
		/**
		 * Charges energy first, checks the SLO and books a datacenter event on the pre-submission
		 * estimate. It then delays the cloudlet by any replication time before submitting it.
		 */
		private void processingWithEstimation(Cloudlet cl, VmForBoruEC vm, double fileTransferTime,
				double estimatedFinishTime, int origin) {
			
			// Energy is charged before replication runs, so a copy made for this cloudlet does not
			// change what it pays for its own reads.
			estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime,origin);
			
			CloudletScheduler scheduler= vm.getCloudletScheduler();

			// A zero, negative or infinite estimate books no event and never counts as an SLO
			// breach.
			if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			
				if (estimatedFinishTime > getResponseTimeSLO())
					incrementNumberOfSLABreach();
				
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			}

			// add the time to transfer the files to fileTransferTime variable
			fileTransferTime+=processingStrategy(cl,vm,estimatedFinishTime,fileTransferTime, origin);
			
			getCloudletExecutionCost(cl.getCloudletLength());
			// The value returned by the real submission replaces the estimate and only sets the
			// range of printing updates below.
			estimatedFinishTime=scheduler.cloudletSubmit(cl, fileTransferTime);
			

			// schedule the printing updates up to the estimated finish time
			if (Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()) {
				// Books one tag-300 event per whole second from the last booked printing time up
				// to the finish time. For example, at clock 10 with last printing time 12 and
				// finish 4.5 away, i runs 2, 3 and 4, giving events at 12, 13 and 14; the last
				// printing time becomes 15.
				for(int i=Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++)
					schedule(getId(), i, 300);
				setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));

			}

		}
	
		/**
		 * Path for schedulers without an estimate: the cloudlet is submitted first and the
		 * scheduler's returned finish time drives the SLO check and the event.
		 */
		private void processingWithoutEstimation(Cloudlet cl, VmForBoruEC vm) {
			// Set the file reading time
			
			CloudletScheduler scheduler= vm.getCloudletScheduler();
			double[] fileTransferTimeAOrigin =predictFileTransferTimeBoru(vm,cl.getRequiredFiles());

			double fileTransferTime=fileTransferTimeAOrigin[0];
			int origin=(int)fileTransferTimeAOrigin[1];
			
			estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime,origin);
			
			// The predicted transfer time is passed to the scheduler so the cloudlet's start is
			// offset by its file reads.
			double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
						
			if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			
				if (estimatedFinishTime > getResponseTimeSLO())
					incrementNumberOfSLABreach();
				
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			}
			
			
			// Here the cloudlet is already submitted, so the replication time returned is added to
			// its finish time, as in the estimation path.
			estimatedFinishTime+=processingStrategy(cl,vm,estimatedFinishTime,fileTransferTime, origin);

			getCloudletExecutionCost(cl.getCloudletLength());
	
			// schedule the printing updates up to the estimated finish time
			if (Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()) {
				for(int i=Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock());i<Math.ceil(estimatedFinishTime);i++)
					schedule(getId(), i, 300);
				setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));

			}

		}

		/**
		 * Decides, after each submission, whether files the requesting VM lacks should be copied
		 * to a datacenter or rack database. It weighs recent bandwidth load against each
		 * database's accumulated energy. It returns the summed delay plus transfer time of the
		 * copies made, or 0 when none are made.
		 */
		private double processingStrategy(Cloudlet cl, VmForBoruEC vm, double estimatedFinishTime, double fileTransferTime,
				int origin) {
			
			double results=0;
			ArrayList<File> replicas= new ArrayList<>();
			ArrayList<String> replicasFn=new ArrayList<>();
		    
		    // For each required file, the highest access count any VM has recorded for it; a rack
		    // database that is not the rack minimum must reach this to get a copy.
		    Map<Integer,Integer> maxAccessRateFileVm = new HashMap<>();
		    for(String fileName:cl.getRequiredFiles()) {
		    	int idFile=this.fileIdMap.get(fileName);
		    	Iterator<Integer> accessRateIter=this.accessRateFileVm.get(idFile).values().iterator();
		    	
		    	while(accessRateIter.hasNext()){
		    		int accessRateVal=accessRateIter.next();
		    		if(!maxAccessRateFileVm.containsKey(idFile))
		    			maxAccessRateFileVm.put(idFile,accessRateVal);
		    		else if(accessRateVal>maxAccessRateFileVm.get(idFile))
		    			maxAccessRateFileVm.put(idFile,accessRateVal);
		    	}
		    	if(!vm.contains(fileName)) {
		    		replicasFn.add(fileName);
		    	}
		    }
		    
		    
		    // Fallback when no VM matches dbCentralId in the loop below: the first VM in the list
		    // stands in as the copy source.
		    VmForBoruEC centralDB= (VmForBoruEC) this.getVmList().get(0);
		    double bwConsCentral=0;
		    Map<Integer,Double> bwConsDC=new HashMap<>();
		    Map<Integer,Double> bwConsRack=new HashMap<>();
		    Map<Integer,Double> gateWay=new HashMap<>();
		    double nrjConsCentral=0;
		    Map<VmForBoruEC,double[]> globConsDC=new HashMap<>();
		    Map<VmForBoruEC,double[]> globConsRack=new HashMap<>();
		    ArrayList<Cloudlet> clToRemove= new ArrayList<>();
		    VmForBoruEC datacenterDbMin=null;
		    VmForBoruEC rackDbMin=null;
		    
		    
		    // The current cloudlet is recorded before the scan, so its own transfer counts toward
		    // the load only if it ends after the current clock.
		    double[] values= {origin,fileTransferTime+CloudSim.clock()};
		    cloudletMap.put(cl,values);
		    // Every cloudlet whose transfer has not yet ended adds the cloudlet file size plus
		    // 2*qSize once per required file. The amount goes to its source: the central total
		    // (and the requesting VM's region in gateWay), a datacenter database, or a rack
		    // database.
		    for(Cloudlet clVal:this.cloudletMap.keySet()) {
		    	double endFileTransfer= cloudletMap.get(clVal)[1];
		    	if(endFileTransfer<=CloudSim.clock()) 
		    		clToRemove.add(clVal);
		    	else {
		    		int packedOrigin= (int) this.cloudletMap.get(clVal)[0];
		    		int userId =clVal.getUserId();
		    		int nbOrigin=clVal.getRequiredFiles().size();
		    		// Unpacks one base-1000 digit per required file, last file first: 12007 with
		    		// two files gives 7, then 12. A cloudlet with no required files still runs
		    		// once with the whole packed value.
		    		do {
		    		int originFileVmId=Math.floorMod(packedOrigin, 1000);
		    		packedOrigin=Math.floorDiv(packedOrigin, 1000);
		    		if(originFileVmId==this.dbCentralId) {
		    			bwConsCentral+=(clVal.getCloudletFileSize()+this.qSize*2);
		    			Vm vmRequest=getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(), userId);
		    			if(gateWay.containsKey(vmRequest.getRegion())) {
		    				gateWay.replace(vmRequest.getRegion(), gateWay.get(vmRequest.getRegion())+clVal.getCloudletFileSize()+this.qSize*2);
		    			}else
		    				gateWay.put(vmRequest.getRegion(),(double)(clVal.getCloudletFileSize()+this.qSize*2));
		    		} else if (this.dbDataCenterId.contains(originFileVmId)) {
		    			if(bwConsDC.containsKey(originFileVmId))
		    				bwConsDC.replace(originFileVmId, bwConsDC.get(originFileVmId)+clVal.getCloudletFileSize()+this.qSize*2);
		    			else
		    				bwConsDC.put(originFileVmId, (double)(clVal.getCloudletFileSize()+this.qSize*2));
		    		} else if (this.dbRackId.contains(originFileVmId)) {
		    			if(bwConsRack.containsKey(originFileVmId))
		    				bwConsRack.replace(originFileVmId, bwConsRack.get(originFileVmId)+clVal.getCloudletFileSize()+this.qSize*2);
		    			else
		    				bwConsRack.put(originFileVmId, (double)(clVal.getCloudletFileSize()+this.qSize*2));
		    		}else {
		    			System.out.println(new String(new char[10000]).replace("\0", "\n"));
		    		}
		    		} while (--nbOrigin>0);
		    	}
		    	
		    }
		    // Finished entries are removed after the scan, because removing them while iterating
		    // the key set would throw ConcurrentModificationException.
		    if(!clToRemove.isEmpty()) {
		    for(Cloudlet cloudlet:clToRemove) {
		    	cloudletMap.remove(cloudlet);	
		    }
		    }

		    // Collects {energy, recent bandwidth} for every datacenter database and for the rack
		    // databases in the requester's region and subRegion. It also picks a minimum for each
		    // group.
		    for (Vm vmChosen:this.getVmList()) {
		    	VmForBoruEC vmChosenBoru = (VmForBoruEC) vmChosen;
		    	if(this.dbCentralId==vmChosen.getId()) {
		    		centralDB=(VmForBoruEC) vmChosen;
		    		nrjConsCentral+=centralDB.getEnergyConsumed();	
		    	}else if(this.dbDataCenterId.contains(vmChosen.getId())){
		    		double[] result= new double[2];
		    		result[0]=vmChosenBoru.getEnergyConsumed();
		    		
		    		if(!bwConsDC.containsKey(vmChosenBoru.getId()))
		    			result[1]=0;
		    		else
		    			result[1]=bwConsDC.get(vmChosenBoru.getId());
		    		globConsDC.put(vmChosenBoru, result);
		    		// The first database seen is the default minimum. A later one replaces it only
		    		// when it is strictly lower in both energy and bandwidth, so a VM lower in
		    		// just one measure never takes over.
		    		if(datacenterDbMin==null) 
		    			datacenterDbMin=vmChosenBoru;
		    		else if(globConsDC.get(datacenterDbMin)[0]>result[0] && globConsDC.get(datacenterDbMin)[1]>result[1]) {
		    			datacenterDbMin=vmChosenBoru;
		    		}
		    	}else if(vmChosen.getSubRegion()== vm.getSubRegion() && vmChosen.getRegion()== vm.getRegion()) {
		    		if(this.dbRackId.contains(vmChosen.getId())){
		    			double[] result= new double[2];
		    			result[0]=vmChosenBoru.getEnergyConsumed();
		    			if(!bwConsRack.containsKey(vmChosenBoru.getId()))
		    				result[1]=0;
		    			else
		    				result[1]= bwConsRack.get(vmChosenBoru.getId());
		    			globConsRack.put(vmChosenBoru, result);
		    			if(rackDbMin==null) 
		    				rackDbMin=vmChosenBoru;
		    			else if(globConsRack.get(rackDbMin)[0]>result[0] && globConsRack.get(rackDbMin)[1]>result[1]) {
			    			rackDbMin=vmChosenBoru;
			    		}
		    		}
		    	}

		    	
		    }
		    
		    // Copies are always made from the central database's stored file, whichever level a
		    // copy lands on.
		    if(replicasFn.size()>0) {
		    	for(String fileName : replicasFn) {
		    		File tempReplica=centralDB.getStorage().getFile(fileName).makeReplica();
		    		replicas.add(tempReplica);
		    	}
		    }
		    
		    for(File file: replicas) {
		    	String fileName =file.getName();
		    	int idFile=this.fileIdMap.get(fileName);
		    	// Only files accessed more than accessRateThFile * nbCloudletExec times are
		    	// placed. For example, 0.01 * 300 executions means at least 4 accesses.
		    	if(this.accessRateFile.get(idFile)>this.accessRateThFile*this.nbCloudletExec) {
		    		// For each datacenter database, a holder of the file may push it down to rack
		    		// databases in its region. A non-holder is a possible target for a copy from
		    		// the central database.
		    		for(VmForBoruEC tempDatacenterDbVm: globConsDC.keySet()) {
		    			if(tempDatacenterDbVm.contains(fileName)) {
		    				for(VmForBoruEC possibVm: globConsRack.keySet()) {
		    					// A rack database qualifies when the holding datacenter database
		    					// exceeds it in both energy and bandwidth, it lacks the file and
		    					// it has room. It receives the copy if it is the rack minimum, or
		    					// failing that if its own access count equals the file's maximum
		    					// and its region's central traffic exceeds gatewayTh.
		    					if(tempDatacenterDbVm.getRegion()==possibVm.getRegion() && globConsDC.get(tempDatacenterDbVm)[0]>globConsRack.get(possibVm)[0] && globConsDC.get(tempDatacenterDbVm)[1]>globConsRack.get(possibVm)[1] && !possibVm.getStorage().contains(file) && possibVm.getStorage().getAvailableSpace()>file.getSize()) {
		    						if(possibVm==rackDbMin) {
		    							possibVm.addFile(file);
		    							this.incrementReplicationEventCounter();
		    							this.accessRateFile.replace(idFile, 0);
		    							this.accessRateFileVm.get(idFile).put(possibVm.getId(),0);
		    							estimateECPlacement(vm,possibVm,file.getSize(),0);
		    							// Each copy resets the file's access count and the
		    							// target's per-VM count. It is charged as a slot-0
		    							// placement and adds network delay plus size over
		    							// bandwidth to the returned time.
		    							results+=NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId())+file.getSize()/NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId());
		    						}else if(this.accessRateFileVm.get(idFile).get(possibVm.getId())>=maxAccessRateFileVm.get(idFile) && gateWay.containsKey(possibVm.getRegion()) && gateWay.get(possibVm.getRegion())>this.gatewayTh) {
		    							possibVm.addFile(file);
		    							this.incrementReplicationEventCounter();
		    							this.accessRateFile.replace(idFile, 0);
		    							this.accessRateFileVm.get(idFile).put(possibVm.getId(),0);
		    							estimateECPlacement(vm,possibVm,file.getSize(),0);
		    							results+=NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId())+file.getSize()/NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId());
		    						}
		    					}	
		    				}
		    			}else {
		    				for(VmForBoruEC db:globConsDC.keySet()){
			    				// A datacenter database qualifies when the central database
			    				// exceeds it in both energy and bandwidth, it lacks the file and
			    				// it has room; only the datacenter minimum receives the copy.
			    				if(nrjConsCentral>globConsDC.get(db)[0] && bwConsCentral>globConsDC.get(db)[1] && !db.getStorage().contains(file) && db.getStorage().getAvailableSpace()>file.getSize()) {
			    					if(db==datacenterDbMin) {
		    							db.getStorage().addFile(file);
		    							this.incrementReplicationEventCounter();
		    							this.accessRateFile.replace(idFile, 0);
		    							this.accessRateFileVm.get(idFile).put(db.getId(),0);
		    							// Charged as a slot-1 placement; the added time uses the
		    							// link between this database and the central one.
		    							estimateECPlacement(vm,db,file.getSize(),1);
		    							results+=NetworkTopology.getDelay(db.getId(), centralDB.getId()) + file.getSize()/NetworkTopology.getBandwidth(db.getId(), centralDB.getId());
			    					}
			    				}
			    			}
		    			}	
		    		}
		    	}
		    }

			return results;
		}

		/**
		 * For each required file, it counts an access, picks a source VM by hierarchy level and
		 * adds that source's delay plus size over bandwidth. It returns {total transfer time,
		 * source ids packed in base 1000}.
		 */
		protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {
			
			double[] result={0,0};
			double tempTime;
			
			if (!requiredFiles.isEmpty()) {
				Iterator<String> iter = requiredFiles.iterator();
				while (iter.hasNext()) {
					String fileName = iter.next();
					// Unboxing here throws on a name that sendFile never registered.
					int idFile=this.fileIdMap.get(fileName);
					int readingLevel=0;
					tempTime=0;
					Vm chosenVm=requestor;
					
					if(!this.accessRateFile.containsKey(idFile))
						this.accessRateFile.put(idFile, 1);
					else
						this.accessRateFile.put(idFile, this.accessRateFile.get(idFile)+1);
	
					// Levels are 1 central, 2 datacenter database in the same region, 3 rack
					// database in the same region, subRegion and host group. The readingLevel<=k
					// tests let a deeper or equal level found later override the choice, while a
					// shallower one never does. Host group compares floorDiv(hierName mod 1000,
					// nbVmHost): with 8 VMs per host, 17 and 23 both give 2, but 24 gives 3.
					for (int i=0;i<this.getVmList().size();i++) {
						VmForBoruEC tempVm=(VmForBoruEC) this.getVmList().get(i);
						if(tempVm.getId()==this.dbCentralId && readingLevel<=1) {
							Storage tempStorage= tempVm.getStorage();
							if (tempStorage.contains(fileName)) {
								File tempFile = tempStorage.getFile(fileName);
								double delay =  NetworkTopology.getDelay(requestor.getId(), tempVm.getId());
								double transmission = tempFile.getSize() / NetworkTopology.getBandwidth(requestor.getId(), tempVm.getId()); 
								tempTime=delay + transmission;
								readingLevel=1;
								chosenVm=tempVm;
							}	
						}else if(this.dbDataCenterId.contains(tempVm.getId()) && readingLevel<=2 && requestor.getRegion()==tempVm.getRegion()) {
							Storage tempStorage= tempVm.getStorage();
							if (tempStorage.contains(fileName)) {
								File tempFile = tempStorage.getFile(fileName);
								double delay =  NetworkTopology.getDelay(requestor.getId(), tempVm.getId());
								double transmission = tempFile.getSize() / NetworkTopology.getBandwidth(requestor.getId(), tempVm.getId()); 
								tempTime=delay + transmission;
								readingLevel=2;
								chosenVm=tempVm;
							}	
						}else if(this.dbRackId.contains(tempVm.getId())&& readingLevel<=3 && requestor.getRegion()==tempVm.getRegion() && requestor.getSubRegion()==tempVm.getSubRegion() && Math.floorDiv(Math.floorMod(requestor.getHierName(),1000), this.getNbVmHost())==Math.floorDiv(Math.floorMod(tempVm.getHierName(),1000), this.getNbVmHost())) {
							Storage tempStorage= tempVm.getStorage();
							if (tempStorage.contains(fileName)) {
								File tempFile = tempStorage.getFile(fileName);
								double delay =  NetworkTopology.getDelay(requestor.getId(), tempVm.getId());
								double transmission = tempFile.getSize() / NetworkTopology.getBandwidth(requestor.getId(), tempVm.getId()); 
								tempTime=delay + transmission;
								readingLevel=3;
								chosenVm=tempVm;
							}	
						}
					}
					
					// The access is credited to the chosen source. When no database holds the
					// file, the requester itself is credited and the time stays 0.
					if(this.accessRateFileVm.get(idFile).containsKey(chosenVm.getId()))
						this.accessRateFileVm.get(idFile).put(chosenVm.getId(), this.accessRateFileVm.get(idFile).get(chosenVm.getId())+1);
					else
						this.accessRateFileVm.get(idFile).put(chosenVm.getId(), 1);
					
			        File currentFile= chosenVm.getStorage().getFile(fileName);
			        
			        
			        // update attributes of file
			        currentFile.setUpdateTime(CloudSim.clock());
			        // Each read marks the source copy as touched at the current clock and bumps
			        // its checksum.
			        currentFile.setChecksum(currentFile.getChecksum() + 1);
			        
			        // Transferred bytes are counted as inter-region, intra-region or
			        // intra-datacenter traffic according to the level of the source.
			        switch (readingLevel) {
			        	case 1 :
			        		incrementInterRegionTransfer(chosenVm.getStorage().getFile(fileName).getSize());
			        		break;
			        	case 2 : 
			        		incrementIntraRegionTransfer(chosenVm.getStorage().getFile(fileName).getSize());
			        		break;
			        	case 3 :
			        		incrementIntraDatacenterTransfer(chosenVm.getStorage().getFile(fileName).getSize());		
			        		break;
			        	default :
			        		System.out.println("Error while transfering data");
			        		break;
			        }
			        
			        result[0]+=tempTime;
			        // Packs each chosen source VM id into one number in base 1000, e.g. ids 12
			        // then 7 give 12*1000+7 = 12007. Callers cast this to int; processingStrategy
			        // unpacks one origin VM id per required file, and estimateEC uses the last one.
			        result[1]=result[1]*1000+chosenVm.getId();
				}	
			}
			return result;
		}
		
		/**
		 * Picks the energy slot from the source VM id: 2 for the central database, 1 for a
		 * datacenter database, 0 otherwise. It charges execution energy to the requester, then
		 * transfer energy on both VMs and the parent's per-file transfer energy. The sum of all
		 * three is returned.
		 */
		public double estimateEC(VmForBoruEC requestor, Cloudlet cl, List<String> requiredFiles, double fileTransferTime, double origin) {
			
			double EnergyConsumptionEstim = 0;
			// A packed origin (several required files) is charged from the source of the last file.
			origin=Math.floorMod((int) origin, 1000);
			int place=0;	
			if (origin == this.dbCentralId)
				place=2;
			else if (this.dbDataCenterId.contains((int)origin))
				place=1;
			else
				place=0;

			double totalFileSize=this.getTotalFileSize(requiredFiles);
			
			// Only this execution share is added to the requester here; the transfer shares are
			// charged inside the calls further down.
			EnergyConsumptionEstim+=super.estimateExecutionEC(requestor,cl);
			requestor.incrementEnergyConsumed(EnergyConsumptionEstim);
			VmForBoruEC vmSource;
			int i=0;
			// Linear search of the VM list; origin must be the id of a VM in getVmList().
			do {
				vmSource=(VmForBoruEC)this.getVmList().get(i);
				i++;
			}while (vmSource.getId()!= origin);
			
			EnergyConsumptionEstim+=energyConsumedFileTransferAnotherVM(vmSource, requestor, totalFileSize, fileTransferTime, place);
			
			EnergyConsumptionEstim+=estimateFileTransferEC(requestor, requiredFiles, fileTransferTime);
		
			return EnergyConsumptionEstim;
		}
		
		/**
		 * Energy is power times busy time, with busy time = fileSize / throughput. The source pays
		 * RAM write plus read, a disk read and NIC use at its role slot. The destination pays a
		 * RAM write and NIC use at slot 0.
		 */
		public double energyConsumedFileTransferAnotherVM(VmForBoruEC source, VmForBoruEC dest, double fileSize, double fileTransferTime, int place) {
			
			double ramEC1=ramWriteVm[place]*(fileSize/ramThputVm[place])+ramReadVm[place]*(fileSize/ramThputVm[place]);			
			double ramEC2=ramWriteVm[0]*(fileSize/ramThputVm[0]);
			double ramEC=ramEC1+ramEC2;
		
			// The disk time uses the parent's single read throughput rather than the per-slot
			// array.
			double hddEC= hddReadVm[place]*(fileSize/this.getHddReadThput());
				
			double nicEC1 = nicActVm[place] * (fileSize / nicThput[place]);

			double nicEC2 = nicActVm[0] * (fileSize / nicThput[0]);
			double nicEC= nicEC1+nicEC2;
			
			source.incrementEnergyConsumed(ramEC1+hddEC+nicEC1);
			dest.incrementEnergyConsumed(ramEC2+nicEC2);
			
			// Source-side energy enters the datacenter totals only when the source is a rack
			// database. Central and datacenter database costs stay on those VMs alone.
			if(this.dbRackId.contains(source.getId())){
				incrementEnergyConsum(ramEC1+hddEC+nicEC1);
				this.setTotalRamEnergy(this.getTotalRamEnergy()+ramEC1);
				this.setTotalHddEnergy(this.getTotalHddEnergy()+hddEC);
				this.setTotalNicEnergy(this.getTotalNicEnergy()+nicEC1);
			}
				
			this.setTotalRamEnergy(this.getTotalRamEnergy()+ramEC2);
			this.setTotalNicEnergy(this.getTotalNicEnergy()+nicEC2);

			incrementEnergyConsum(ramEC2+nicEC2);
					
			return ramEC+hddEC+nicEC;
		}
		
		/**
		 * Charges writing a replica onto chosenVm and returns the energy. The sender always uses
		 * slot-0 rates. The receiver uses the place slot (0 for rack, 1 for datacenter database).
		 */
		protected double estimateECPlacement(VmForBoruEC requestor,VmForBoruEC chosenVm, double fileSize, int place) {
			
			
			double energyConsumed=0;
			double ramEC=0, hddEC=0, nicEC=0,dbVmRackEC=0;

			//Vm origin donc capable de lire au basique et chosenVm capable d'écrire idem
			if(requestor.getId()==chosenVm.getId()) {
				// Requester and target are the same VM: the file is read from RAM and written to
				// its disk, with no network cost or transfer count.
				ramEC=ramReadVm[0]*(fileSize/ramThputVm[0]);
				hddEC=hddWriteVm[0]*(fileSize/hddWriteThput[0]);
				
				this.setTotalRamEnergy(this.getTotalRamEnergy()+ramEC);
				this.setTotalHddEnergy(this.getTotalHddEnergy()+hddEC);
				
				energyConsumed=ramEC+hddEC;
				requestor.incrementEnergyConsumed(energyConsumed);
				
				if(this.dbRackId.contains(chosenVm.getId()))
					dbVmRackEC+=energyConsumed;
			}
			else {
				
				//Lecture dans la ram 0, pas d'accès au disque dur côté source
				double ramEC1 = ramReadVm[0] * (fileSize / ramThputVm[0]);
				// The sender reads from memory only, so its disk share is zero.
				double hddEC1 = 0;
				
				//Envoi de fileSize par la carte réseau
				double nicEC1 = nicActVm[0] * (fileSize / nicThput[0]);
				
				//Récéption du transfert
				
				double ramEC2=ramWriteVm[place]*(fileSize/ramThputVm[place])+ramReadVm[place]*(fileSize/ramThputVm[place]);			
				// The receiver buffers the file through RAM, then writes it to disk.
				double hddEC2= hddWriteVm[place]*(fileSize/hddWriteThput[place]);
				double nicEC2= nicActVm[place]*(fileSize/nicThput[place]);
				
				
				ramEC=ramEC1+ramEC2;
				hddEC=hddEC1+hddEC2;
				nicEC=nicEC1+nicEC2;
				
				requestor.incrementEnergyConsumed(ramEC1+hddEC1+nicEC1);
				chosenVm.incrementEnergyConsumed(ramEC2+hddEC2+nicEC2);
				
				// The datacenter totals and, below, incrementEnergyConsum get the receiver's share
				// only for rack databases.
				if(this.dbRackId.contains(chosenVm.getId())){
					dbVmRackEC+=ramEC2+hddEC2+nicEC2;
					this.setTotalRamEnergy(this.getTotalRamEnergy()+ramEC2);
					this.setTotalHddEnergy(this.getTotalHddEnergy()+hddEC2);
					this.setTotalNicEnergy(this.getTotalNicEnergy()+nicEC2);
				}
				energyConsumed=ramEC+nicEC+hddEC;
				
				// Update counter
				if (requestor.getRegion() == chosenVm.getRegion()) {
					// Copied bytes go to the transfer counters by comparing region, then
					// subRegion, of sender and receiver.
					if (requestor.getSubRegion() == chosenVm.getSubRegion()) {
						incrementIntraDatacenterTransfer(fileSize);
					} else {
						incrementIntraRegionTransfer(fileSize);
					}
				} else {
					incrementInterRegionTransfer(fileSize);
				}
			}
		
			incrementEnergyConsum(dbVmRackEC);
			
			return energyConsumed;
		}
		
		/**
		 * Charges each VM its role's idle power times the time since the last call, then moves
		 * lastClockValue to now. A second call at the same clock adds nothing.
		 */
		@Override
		//Energie idle consommée depuis la dernière mise à jour.
		protected double updateIdleEnergyConsumed() {
			
			double ramIdle=0.0;
			double nicIdle=0.0;
			double hddIdle=0.0;
			double cpuIdle=0.0;
			
			for (int i=0;i<this.getVmList().size();i++) {
				VmForBoruEC tempVm = (VmForBoruEC)this.getVmList().get(i);
				double tempRamIdle=0.0;
				double tempNicIdle=0.0;
				double tempHddIdle=0.0;
				double tempCpuIdle=0.0;
				
				// Central and datacenter databases are charged on the VM but their shares are
				// zeroed before the sums. Only ordinary VMs and rack databases feed the datacenter
				// totals.
				if(tempVm.getId() == this.dbCentralId) {
					tempRamIdle = ramIdleVm[2] * (CloudSim.clock()-lastClockValue);
					tempNicIdle =  nicIdleVm[2] * (CloudSim.clock()-lastClockValue);
					
					tempCpuIdle =  cpuIdleVm[2] * (CloudSim.clock()-lastClockValue);
					tempHddIdle =  hddIdleVm[2] * (CloudSim.clock()-lastClockValue);	
					tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle+tempHddIdle);
					
					tempRamIdle=0.0;
					tempNicIdle=0.0;
					tempCpuIdle=0.0;
					tempHddIdle=0.0;
				}else if(this.dbDataCenterId.contains(tempVm.getId())){
					tempRamIdle = ramIdleVm[1] * (CloudSim.clock()-lastClockValue);
					tempNicIdle =  nicIdleVm[1] * (CloudSim.clock()-lastClockValue);
					
					tempCpuIdle =  cpuIdleVm[1] * (CloudSim.clock()-lastClockValue);
					tempHddIdle =  hddIdleVm[1] * (CloudSim.clock()-lastClockValue);	
					tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle+tempHddIdle);
					
					tempRamIdle=0.0;
					tempNicIdle=0.0;
					tempCpuIdle=0.0;
					tempHddIdle=0.0;
				}else{
					// For example, ramIdleVm[0]=2 over 10 time units adds 20 to the VM and to the
					// RAM total.
					tempRamIdle = ramIdleVm[0] * (CloudSim.clock()-lastClockValue);
					tempNicIdle =  nicIdleVm[0] * (CloudSim.clock()-lastClockValue);
					
					tempCpuIdle =  cpuIdleVm[0] * (CloudSim.clock()-lastClockValue);
					tempHddIdle =  hddIdleVm[0] * (CloudSim.clock()-lastClockValue);	
					tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle+tempHddIdle);
				}
				ramIdle=ramIdle+tempRamIdle;
				nicIdle=nicIdle+tempNicIdle;
				hddIdle=hddIdle+tempHddIdle;
				cpuIdle=cpuIdle+tempCpuIdle;				
			}
			// Updated before the totals are set, so the next call measures from this clock.
			lastClockValue=CloudSim.clock();
			this.setTotalNicEnergy(this.getTotalNicEnergy()+nicIdle);
			this.setTotalHddEnergy(this.getTotalHddEnergy()+hddIdle);
			this.setTotalRamEnergy(this.getTotalRamEnergy()+ramIdle);
			this.setTotalCpuEnergy(this.getTotalCpuEnergy()+cpuIdle);
			incrementEnergyConsum(ramIdle+nicIdle+hddIdle+cpuIdle);
			
			return ramIdle+nicIdle+hddIdle+cpuIdle;
		}
		

}
