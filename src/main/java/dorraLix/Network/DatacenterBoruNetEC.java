package dorraLix.Network;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.VmForBoruEC;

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

public class DatacenterBoruNetEC extends DatacenterNetEC {

	private int[] nbVmHost = new int[3];

	// CPU related parameters
	private int[] cpuNbCore = new int[3];
	private double[] cpuIdlePow = new double[3];
	private double[] cpuPeakPow = new double[3];
	private double[] cpuActiveVm = new double[3];
	private double[] cpuIdleVm = new double[3];

	// RAM related parameters
	private int[] nbRam = new int[3];
	private int[] nbChannel = new int[3];
	private double[] ramIdlePow = new double[3];
	private double[] ramReadPow = new double[3];
	private double[] ramWritePow = new double[3];
	private double[] ramThput = new double[3];
	private double[] ramIdleVm = new double[3];
	private double[] ramReadVm = new double[3];
	private double[] ramWriteVm = new double[3];
	private double[] ramThputVm = new double[3];

	// NIC related parameters
	private double[] nicIdlePow = new double[3];
	private double[] nicActPow = new double[3];
	private double[] nicThput = new double[3];
	private double[] nicIdleVm = new double[3];
	private double[] nicActVm = new double[3];

	// HDD

	private double[] hddIdlePow = new double[3];
	private double[] hddReadPow = new double[3];
	private double[] hddWritePow = new double[3];
	private double[] hddReadSeekTime = new double[3];
	private double[] hddWriteSeekTime = new double[3];
	private double[] hddReadThput = new double[3];
	private double[] hddWriteThput = new double[3];
	private double[] hddIdleVm = new double[3];
	private double[] hddReadVm = new double[3];
	private double[] hddWriteVm = new double[3];
	

	// Switch Related Parameters
	private double switchIdlePow;
	private double swicthMaxPow;
	private double swicthThput;

	private double[] switchIdleVm = new double[3];
	private double[] switchActVm = new double[3];
	
	//queue size
	private int qSize;

	//Les DB
	private int dbCentralId;
	private List<Integer> dbDataCenterId;
	private List<Integer> dbRackId;
	
	private int nbCloudletExe;
	
	//association entre les fichier et leur id
	private Map<String, Integer> fileIdMap;
	private Map<Integer,Integer> accessRateFile;
	private Map<Integer,Map<Integer,Integer>> accessRateFileVm;
	private Map<Cloudlet,double[]> cloudletMap;

	
	//variable tejha ta3 systéme
	private int nbRegion;
	private int nbDcPerRegion;
	private int nbVmPerDc;
	
	//Seuil de Placement
	private double accessRateThFile;
	private int minAccessFileTh;
	private double gatewayTh;

	private double lastClockValue;

	private boolean addDbEnergy;

	public DatacenterBoruNetEC(
			String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
		double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc) throws Exception {
		
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,false,"");
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		setVmList(new ArrayList<>());
		
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		this.nbRegion = nbRegion;
		
		//Cette méthode sert à définir les paramètres
		setPowerValueBoru();

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
							+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
			
			
	public DatacenterBoruNetEC(
		String name, DatacenterCharacteristics characteristics,
		VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbRegion, 
		int nbDcPerRegion, int nbVmPerDc, boolean print) throws Exception {
		
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,print,"./data/DataPEPREC"+name+".csv");
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		this.nbRegion = nbRegion;
		
		//Cette méthode sert à définir les paramètres
		setPowerValueBoru();

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
							+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
			
			
	public DatacenterBoruNetEC(
		String name, DatacenterCharacteristics characteristics,
		VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbRegion, 
		int nbDcPerRegion, int nbVmPerDc, boolean print, String wayToResult) throws Exception {
		
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,print,wayToResult);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		this.nbRegion = nbRegion;
		
		//Cette méthode sert à définir les paramètres
		setPowerValueBoru();

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
							+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
	private void setPowerValueBoru() {

		//Le nombre de VMs par hote
		//Rack
		nbVmHost[0] =super.getNbVmHost();
		//DC
		nbVmHost[1] =1;
		//Cloud
		nbVmHost[2] =1;
		
		cpuIdlePow[0] = super.getCpuIdlePow();
		cpuIdlePow[1] = super.getCpuIdlePow();
		cpuIdlePow[2] = super.getCpuIdlePow();
		cpuPeakPow[0] = super.getCpuPeakPow();
		cpuPeakPow[1] = super.getCpuPeakPow();
		cpuPeakPow[2] = super.getCpuPeakPow();
		cpuNbCore[0] =super.getCpuNbCore();
		cpuNbCore[1] =super.getCpuNbCore();
		cpuNbCore[2] =super.getCpuNbCore();
		
		nbRam[0] = super.getNbRam();
		nbRam[1] = 4;
		nbRam[2] = super.getNbRam();
		nbChannel[0] = super.getNbChannel();
		nbChannel[1] = 2;
		nbChannel[2] = super.getNbChannel();
		ramIdlePow[0] = super.getRamIdlePow();
		ramIdlePow[1] = super.getRamIdlePow();
		ramIdlePow[2] = super.getRamIdlePow();
		ramReadPow[0] = super.getRamReadPow();
		ramReadPow[1] = super.getRamReadPow();
		ramReadPow[2] = super.getRamReadPow();
		ramWritePow[0] = super.getRamWritePow();
		ramWritePow[1] = super.getRamWritePow();
		ramWritePow[2] = super.getRamWritePow();
		ramThput[0] = super.getRamThput();
		ramThput[1] = super.getRamThput();
		ramThput[2] = super.getRamThput();

		nicIdlePow[0] = super.getNicIdlePow();
		nicIdlePow[1] = super.getNicIdlePow();
		nicIdlePow[2] = super.getNicIdlePow();
		nicActPow[0] = super.getNicActPow();
		nicActPow[1] = super.getNicActPow();
		nicActPow[2] = super.getNicActPow();
		nicThput[0] = super.getNicThput();
		nicThput[1] = super.getNicThput();
		nicThput[2] = super.getNicThput();

		hddIdlePow[0] = super.getHddIdlePow();
		hddIdlePow[1] = super.getHddIdlePow();
		hddIdlePow[2] = super.getHddIdlePow();
		hddReadPow[0] = super.getHddReadPow();
		hddReadPow[1] = super.getHddReadPow();
		hddReadPow[2] = super.getHddReadPow();
		hddWritePow[0] = super.getHddWritePow();
		hddWritePow[1] = super.getHddWritePow();
		hddWritePow[2] = super.getHddWritePow();
		hddReadSeekTime[0] = super.getHddReadSeekTime();
		hddReadSeekTime[1] = super.getHddReadSeekTime();
		hddReadSeekTime[2] = super.getHddReadSeekTime();
		hddWriteSeekTime[0] = super.getHddWriteSeekTime();
		hddWriteSeekTime[1] = super.getHddWriteSeekTime();
		hddWriteSeekTime[2] = super.getHddWriteSeekTime();
		hddReadThput[0] = super.getHddReadThput();
		hddReadThput[1] = super.getHddReadThput();
		hddReadThput[2] = super.getHddReadThput();
		hddWriteThput[0] = super.getHddWriteThput();
		hddWriteThput[1] = super.getHddWriteThput();
		hddWriteThput[2] = super.getHddWriteThput();
		
		switchIdlePow = 267;
		swicthMaxPow  = 315;
		//Le débit dans les serveurs et switch
		swicthThput  = 12500.0;
		

		for (int i = 0; i < cpuActiveVm.length; i++) {
			
			//On crée un multiplier factor pour multiplier la valeur 
			double multiplierFactor = 1;
			
			// Index 0 is the rack level, 1 the datacenter level and 2 the central (cloud) level.
			// The same index is used as the place argument in the energy methods.
			if(i==2) {
			//Multiplier factor devient la puissance par rapport à la
			//puissance d'un serveur qui correspond à le vSwitch + le server
			multiplierFactor*=(double)(nbDcPerRegion*nbVmPerDc)/nbVmHost[0];
			
			// The idle switch power is shared over every VM of the hierarchy level. The active
			// share is divided by the number of units at that level.
			switchIdleVm[i] = (switchIdlePow)/((nbRegion*nbDcPerRegion)*nbVmPerDc);
			switchActVm[i] = (swicthMaxPow-switchIdlePow)/(nbRegion);
			}else if(i==1) {
			//Multiplier factor devient la puissance par rapport à la
			//puissance d'un serveur qui correspond à le vSwitch + le server
			multiplierFactor*=(double)(nbVmPerDc)/nbVmHost[0];
			
			switchIdleVm[i] = (switchIdlePow)/(nbDcPerRegion*nbVmPerDc);
			switchActVm[i] = (swicthMaxPow-switchIdlePow)/(nbDcPerRegion);	
			}else {
			switchIdleVm[i] = (switchIdlePow)/(nbVmPerDc);
			switchActVm[i] = swicthMaxPow-switchIdlePow;

				
			}
			
			//CPU IDLE
			cpuIdleVm[i] = ((multiplierFactor))*(Math.floorDiv((nbVmHost[i] -1),cpuNbCore[i]) + 1)*(cpuIdlePow[i] /nbVmHost[i]);
			//CPU Active
			cpuActiveVm[i] = multiplierFactor*((cpuPeakPow[i]-cpuIdlePow[i])/cpuNbCore[i]);
			//Ram Idle
			//Se multiplier par nbRam[i] est pour le cas où on est sur une configuration où on stocke pas
			//sur un seul host
			
			ramIdleVm[i] = multiplierFactor*(ramIdlePow[i]*nbRam[i]) / nbVmHost[i];
			//RAM Read
			ramReadVm[i] = multiplierFactor*(ramReadPow[i] - ramIdlePow[i])*nbRam[i];
			//RAM Write
			ramWriteVm[i] = multiplierFactor*(ramWritePow[i] - ramIdlePow[i])*nbRam[i];
			//RAM Thput
			ramThputVm[i] = ramThput[i]*nbChannel[i];
			//NIC IDLE
			nicIdleVm[i] = multiplierFactor*nicIdlePow[i]/nbVmHost[i];
			//NIC ACTIVE
			nicActVm[i] = multiplierFactor*(nicActPow[i] - nicIdlePow[i]);
			//HDD IDLE
			hddIdleVm[i] = multiplierFactor*hddIdlePow[i]/nbVmHost[i];
			//HDD READ
			hddReadVm[i] = multiplierFactor*(hddReadPow[i] - hddIdlePow[i]);
			//HDD WRITE
			hddWriteVm[i] = multiplierFactor*(hddWritePow[i] - hddIdlePow[i]);
		}
		
		//Création des maps pour le paramètre sur lesquels nous allons
		//nous baser pour le placement de la réplication

		dbDataCenterId = new ArrayList<>();
		dbRackId = new ArrayList<>();
		
		//Fileid map : à voir connaître le nom du fichier avec son id
		fileIdMap = new HashMap<>();
		
		//Accès à chaque fichier dans le DC
		accessRateFile = new HashMap<>();
		
		//Accès à chaque fichier pour chaque VM 
		accessRateFileVm = new HashMap<>(); 
		
		//La matrice avec les intéractions
		cloudletMap = new HashMap<>();
		
		//Seuils de placement
		minAccessFileTh = 15;
		accessRateThFile = 0.01;
		gatewayTh = 100;
		qSize = 2;
		lastClockValue = 0;
		nbCloudletExe = 0;

		addDbEnergy = false;

	}
	
	public boolean isAddBddEnergy() {
		return addDbEnergy;
	}

	public void setAddBddEnergy(boolean addBddEnergy) {
		this.addDbEnergy = addBddEnergy;
	}


	/**
	 * Cette méthode à comme argument @param fileList qui ici est polymorphe chaque objet si il est un objet de fichier
	 * ou de stockage à tout des sous objets qui l'hérite
	 */
	public void sendFile(List<File> fileList) {

		//On définit une entrée en forme de clée valeur pour chaque fichier prend de file id nommé i et son nom
		int i = 0;
		for (File file : fileList) {
			//fileIdMap est de forme <Nom du fichier, id de fichier>
			fileIdMap.put(file.getName(), i);
			//accessRateFile <id de fichier,nombre deAccess>
			accessRateFile.put(i,0);
			//accessRateFile <id de fichier,<id de VM,nombre deAccess chaque VM>>
			accessRateFileVm.put(i,new HashMap<>());
			i++;
		}
	}
	
	public void sendDBId(List<VmForBoruEC> vmlist) {
		for(VmForBoruEC vm : vmlist ) {
			// A VM in region 1 is taken as the central DB, a VM in sub-region 1 as a datacenter
			// DB, and a VM whose hierName is a multiple of 1000 as a rack DB. The checks run in
			// this order, so a VM matching several is classified by the first one only.
			if(vm.getRegion()==1) {
				//Id de la DB central 
				dbCentralId = vm.getId();
			// This only seeds counters for files already registered, so sendFile must be called
			// before sendDBId.
			for(int idFile : accessRateFileVm.keySet()) {
				accessRateFileVm.get(idFile).put(dbCentralId, 0);
				}
			}else if(vm.getSubRegion()==1){
				//Id de la DB pour chaque datacenter
				dbDataCenterId.add(vm.getId());
				for(int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
				
		
			}else if(Math.floorMod(vm.getHierName(), 1000)==0){
				
				dbRackId.add(vm.getId());
				for(int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
			}
		}		
	}
	
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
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

					// unique tag = operation tag
					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}

				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}
			
			// Only cloudlets that are actually executed count here. This count scales the
			// replication access threshold.
			nbCloudletExe++;

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(), getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			// time to transfer the files
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			VmForBoruEC vm = (VmForBoruEC) host.getVm(vmId, userId);

			
			// Il nous faut ajuster le temps d'execution si on est avec un scheduler avec estimation
			if(vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl, vm);
				
			}else if(vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl, vm);
			}else {
				processingWithoutEstimation(cl, vm);
			}
			
			// Idle energy is brought up to the current clock after each submission, so idle time
			// is split at every submit.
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

		checkCloudletCompletion();
	}

	
		
	private void processingWithEstimationTime(Cloudlet cl,VmForBoruEC vm) {

		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();

		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm,cl.getRequiredFiles());

		double fileTransferTime = fileTransferTimeAOrigin[0];
		int origin = (int) fileTransferTimeAOrigin[1];
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		// Avec Estimation
		processingWithEstimation(cl, vm, fileTransferTime,estimatedFinishTime, origin);

	}
	
	private void processingWithEstimationSpace(Cloudlet cl,VmForBoruEC vm) {

		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();
		
		//Dans cette partie on va contrôler la durée totale 
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm,cl.getRequiredFiles());

		double fileTransferTime = fileTransferTimeAOrigin[0];
		int origin = (int) fileTransferTimeAOrigin[1];
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		// Avec Estimation
		processingWithEstimation(cl, vm, fileTransferTime,estimatedFinishTime, origin);

	}
	
	private void processingWithEstimation(Cloudlet cl,VmForBoruEC vm,double fileTransferTime,double estimatedFinishTime, int origin) {

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime,origin);
		
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		double newFileTransferTime = fileTransferTime;
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}

			// tag 41 : mise à jour de l'estimation
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			
		}

		if(estimatedFinishTime > 100) {
			System.out.println("NON MAIS WTF !!!!!");
		}

		// Replication delay is added to the transfer time only after the SLO check, so replica
		// placement never counts as an SLA breach.
		newFileTransferTime += processingStrategy(cl,vm,estimatedFinishTime,fileTransferTime,origin);
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		
		// Si c'est la premiére fois où on print ou si la clock arrive 
		// à refaire un autre print dans le futur
			if(Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()){
				//Si on est à la premiére print il faut créer une gap entre le dernier print et
				//le dernier temps 
				for(int i = Math.max(0, getLastPrintingClockValue() -  (int) CloudSim.clock());i < Math.ceil(estimatedFinishTime); i++) {
					// tag 300 : impression de la puissance
					schedule(getId(), i, 300);
				}
				//maintenant la derniére image de consomation de puissance est dans 
				//le future temp
				setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));
				
				
			}
		}


	
	private void processingWithoutEstimation(Cloudlet cl,VmForBoruEC vm) {

		// Planificateur de calcul pour recevoir des cloudlets.
		CloudletScheduler scheduler = vm.getCloudletScheduler();

		// Temps de Transaction fichier + transaction données
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm,cl.getRequiredFiles());

		//Le temp de transmission de fichier qui sera rajouté dans les temp d'éxecution
		double fileTransferTime = fileTransferTimeAOrigin[0];
		int origin = (int) fileTransferTimeAOrigin[1];

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// vrai temp d'execution
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}

			// tag 41 : mise à jour de l'estimation
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			
		}
		// Here the cloudlet is already submitted, so the replication time returned is added to
		// its finish time, as in the estimation path.
		estimatedFinishTime += processingStrategy(cl,vm,estimatedFinishTime,fileTransferTime,origin);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		if(Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()){
			//Si on est à la premiére print il faut créer une gap entre le dernier print et
			//le dernier temps 
			for(int i = Math.max(0, getLastPrintingClockValue() -  (int) CloudSim.clock());i < Math.ceil(estimatedFinishTime); i++) {
				// tag 300 : impression de la puissance
				schedule(getId(), i, 300);
			}
			//maintenant la derniére image de consomation de puissance est dans 
			//le future temp
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));
			
			
		}	
	
	}
	
	private double processingStrategy(Cloudlet cl,VmForBoruEC vm,double estimatedFinishTime,double fileTransferTime, int origin) {
		//replicasFn : Un arrayList de nom de fichier à répliquer
		
		//replicas : Une liste d'objet réplique pour placer dans la VM
		//{Attention les réplica ont les mêmes fichier ID pour leur original}

		//maxAccessRateFileVm : Le maximum d'accées pour chaque fichier sur chaque VM
		
		double results = 0;
		ArrayList<File> replicas = new ArrayList<>();
		ArrayList<String> replicasFn = new ArrayList<>();
		Map<Integer,Integer> maxAccessRateFileVm = new HashMap<>();
		for (String fileName : cl.getRequiredFiles()) {	
		int idFile = fileIdMap.get(fileName);
			
			//On parcours l'accessRateFileVm du fichier (<id du fichier,<id VM,Access Rate de ce fichier>>)
			Iterator<Integer> accessRateIter = accessRateFileVm.get(idFile).values().iterator();
			//On itère sur tous le réplication du fichier 
			while(accessRateIter.hasNext()) {
				int accessRateVal = accessRateIter.next(); 
				//Si il n'y existe pas dans le maxAccessRate	
				if(!maxAccessRateFileVm.containsKey(idFile)) {
				//On l'ajoute 
					maxAccessRateFileVm.put(idFile, accessRateVal);
					continue;
				}
				//Si on trouve un plus grand élément pour chaque fichier on le remplace
				if(accessRateVal > maxAccessRateFileVm.get(idFile)) {
					maxAccessRateFileVm.put(idFile, accessRateVal);
				}
			}
			//Si la VM n'a pas le fichier dans sa structure on ajoute cette nouvelle 
			//entrée à la liste des fichiers à répliquer
			if(!vm.contains(fileName)) {
				replicasFn.add(fileName);	
			}
		}
		
		//position de la central bd
		VmForBoruEC centralDB = (VmForBoruEC) getVmList().get(0);
		
		//Bande passante consommée : DB centrale, DB des DC, DB des racks et gateway par région
		double bwConsCentral = 0;
		Map<Integer,Double> bwConsDC = new HashMap<>();
		Map<Integer,Double> bwConsRack = new HashMap<>();
		Map<Integer,Double> gateWay = new HashMap<>();
		
		//La consomation de chaque élément en termes d'énergie
		double nrjConsCentral = 0; 
		Map<VmForBoruEC,double[]> globConsDC = new HashMap<>();
		Map<VmForBoruEC,double[]> globConsRack = new HashMap<>();
		
		ArrayList<Cloudlet> clToRemove = new ArrayList<>();
		
		//Les Vms les plus proche pour rapatrier les données
		VmForBoruEC datacenterDbMin = null;
		VmForBoruEC rackDbMin = null;
		
		// [origine du fichier, fin du transfert de fichier]
		double[] values = { origin, fileTransferTime + CloudSim.clock()};
		// The cloudlet is recorded with its file origin and transfer end time. Entries whose end
		// time has passed are dropped below, so only transfers still in flight weigh on bandwidth.
		cloudletMap.put(cl, values);
		
		
		//La boucle dans cette partie là va se servir dans le calcul de la consomation de puissance
		//des élements d'interaction
		
		for (Cloudlet clVal : cloudletMap.keySet()) {

			//La structure (origine, finTemps)
			double endFileTransfer = cloudletMap.get(clVal)[1];
			
			//Si la fin de cet élément est passée on l'enlève
			if (endFileTransfer <= CloudSim.clock()) {
				//On termine l'intéraction
				clToRemove.add(clVal);
				
				continue;
			}
			
			int packedOrigin = (int) cloudletMap.get(clVal)[0];
			
	  		int userId = clVal.getUserId();
			int nbOrigin = clVal.getRequiredFiles().size();
			do {
			int originFileVmId = Math.floorMod(packedOrigin, 1000);
			packedOrigin = Math.floorDiv(packedOrigin, 1000);
			
			//Interaction avec la DB centrale
			if (originFileVmId == dbCentralId) {
				// La taille du fichier deja transférer
				bwConsCentral += (clVal.getCloudletFileSize() + qSize*2);
				
				Vm vmRequest =getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(), userId);
			
				//Si gateway contient l'id de la region
				if(gateWay.containsKey(vmRequest.getRegion())) {
					gateWay.replace(vmRequest.getRegion(), gateWay.get(vmRequest.getRegion()) + clVal.getCloudletFileSize() + qSize*2);
				}else {
				// Si c'est une nouvelle interaction
				gateWay.put(vmRequest.getRegion(), (double) clVal.getCloudletFileSize() + qSize*2);
				}
			
				//Interaction avec la DB DC
			} else if (dbDataCenterId.contains(originFileVmId)) {
				//repetition d'interaction
				if(bwConsDC.containsKey(originFileVmId)) {
					bwConsDC.replace(originFileVmId, bwConsDC.get(originFileVmId)+clVal.getCloudletFileSize()+qSize*2);	
				}else {
				//première fois d'interaction
				bwConsDC.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize*2);
				
				}
				
				//Interaction avec la DB rack
			} else if(dbRackId.contains(originFileVmId)) {
				//repetition d'interaction
				if(bwConsRack.containsKey(originFileVmId)) {
					
					bwConsRack.replace(originFileVmId, bwConsRack.get(originFileVmId)+clVal.getCloudletFileSize()+qSize*2);
					
				}else {
				//première fois d'interaction
				bwConsRack.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize*2);
				
				}
				//Interaction avec l'erreur plutôt
			}else {
				System.out.println(new String(new char[10000]).replace("\0", "\n"));
			}
			} while (--nbOrigin > 0);

		}
		
		if (!clToRemove.isEmpty()) {
			for (Cloudlet cloudlet : clToRemove) {
				cloudletMap.remove(cloudlet);
			}
		}
		
	
		//Calcul de la quantité d'énergie consommé par les élements intermédiaire 
		for (Vm vmChosen : getVmList()) {
			
			VmForBoruEC vmChosenBoru = (VmForBoruEC) vmChosen;
			//la DB central
			if (dbCentralId == vmChosen.getId()) {
				centralDB = (VmForBoruEC) vmChosen;
				nrjConsCentral +=  centralDB.getEnergyConsumed();
				
				//Les DB du DC
			} else if (dbDataCenterId.contains(vmChosen.getId())) {
				
				
				//0 = eneergyConsum
				//1 = bwConsDC
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();
				
				//Si l'interaction n'a pas été commencé on affirme sa bande passante à 0
				if(!(bwConsDC.containsKey(vmChosenBoru.getId()))) {
					result[1] = 0;
				}else {
				//Si c'est une interaction déjà existé 
					result[1] = bwConsDC.get(vmChosenBoru.getId());
				}
				
				//Quand on est sur le DC
				globConsDC.put(vmChosenBoru, result);
			
				
				//Etablir qui est le DB le plus proche
				//Si c'est le premier element on le prend au début
				if(datacenterDbMin == null) {
					datacenterDbMin = vmChosenBoru;
					//si energy et bw de dbMin supérieures à celles de l'autre db alors on le remplace
				}else if(globConsDC.get(datacenterDbMin)[0]>result[0] && globConsDC.get(datacenterDbMin)[1]>result[1] ) {
					//on remplace la DBDMin 
					datacenterDbMin= vmChosenBoru;
				}
			} else if (vmChosen.getSubRegion() == vm.getSubRegion() && vmChosen.getRegion() == vm.getRegion() && dbRackId.contains(vmChosen.getId())) {
			
				
				//0 = eneergyConsum
				//1 = bwConsRack
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();
				
				//Si l'interaction n'a pas été commencé on affirme sa bande passante à 0
				if(!(bwConsRack.containsKey(vmChosenBoru.getId()))) {
					result[1] = 0;
				}else {
				//Si c'est une interaction déjà existé
				result[1] = bwConsRack.get(vmChosenBoru.getId());
				}
				
				//Quand on est sur le rack
				globConsRack.put(vmChosenBoru, result);
			
				
				//Etablir qui est le DB le plus proche
				//Si c'est le premier element on le prend au début
				if(rackDbMin == null) {
					rackDbMin = vmChosenBoru;
					//si energy et bw de dbMin supérieures à celles de l'autre db alors on le remplace
				}else if(globConsRack.get(rackDbMin)[0]>result[0] && globConsRack.get(rackDbMin)[1]>result[1] ) {
					//on remplace la DBDMin 
					rackDbMin = vmChosenBoru;
				}
			}
		}
		
		
		//Les répliques sont créées depuis la DB centrale puis placées
		//selon la bande passante et l'énergie des DB
		
		if(replicasFn.size()>0) {
			for(String fileName : replicasFn) {
				// Replicas are always taken from the central DB's storage, which is the VM at
				// index 0 unless the loop above finds dbCentralId elsewhere.
				File tempReplica = centralDB.getStorage().getFile(fileName).makeReplica();
				replicas.add(tempReplica);
			}
	
		}
		
		for(File file : replicas) {
			String fileName = file.getName();
			int idFile = fileIdMap.get(fileName);
			// Replication is considered only when a file's accesses exceed both 1% of all executed
			// cloudlets and the minimum of 15. Placing a replica resets its counters, so a new
			// round is needed before it is replicated again.
			if((accessRateFile.get(idFile) > accessRateThFile*nbCloudletExe) && accessRateFile.get(idFile)>minAccessFileTh) {
				for(VmForBoruEC tempDatacenterDbVm : globConsDC.keySet()) {
					//on vérifie bien que la DB du datacenter contient le fichier 
					if (tempDatacenterDbVm.contains(fileName)) {
						for(VmForBoruEC possibVm : globConsRack.keySet()) {
							//Pour les cluster de la méme région
							if (tempDatacenterDbVm.getRegion() == possibVm.getRegion() && globConsDC.get(tempDatacenterDbVm)[0] > globConsRack.get(possibVm)[0]
								&& globConsDC.get(tempDatacenterDbVm)[1] > globConsRack.get(possibVm)[1] && (possibVm.getStorage().contains(file)==false)
								&&possibVm.getStorage().getAvailableSpace()>file.getSize()) {
							
								if (possibVm == rackDbMin) {
								
								possibVm.addFile(file);
								file.setTransactionTime(CloudSim.clock());
								incrementReplicationEventCounter();
								accessRateFile.replace(idFile, 0);
								accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
								
								estimateECPlacement(vm, possibVm, file.getSize(), 0);		
								
								// The returned delay (latency plus size over bandwidth) is added
								// to the file transfer time before the cloudlet is submitted.
								results += NetworkTopology.getDelay( tempDatacenterDbVm.getId(), possibVm.getId()) +file.getSize()/NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId());
								
								}else if(accessRateFileVm.get(idFile).get(possibVm.getId())>=maxAccessRateFileVm.get(idFile) 
									&& gateWay.containsKey(possibVm.getRegion()) && gateWay.get(possibVm.getRegion())>gatewayTh) {
										
							
									possibVm.addFile(file);
									file.setTransactionTime(CloudSim.clock());
									incrementReplicationEventCounter();
									accessRateFile.replace(idFile, 0);
									accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
									estimateECPlacement(vm, possibVm, file.getSize(), 0);	
											
									results +=  NetworkTopology.getDelay( tempDatacenterDbVm.getId(), possibVm.getId()) +file.getSize()/NetworkTopology.getBandwidth( tempDatacenterDbVm.getId(),  possibVm.getId());
							
								}
							}
						}
		
					} else {	
						for(VmForBoruEC db : globConsDC.keySet()) {
							if (nrjConsCentral > globConsDC.get(db)[0] && bwConsCentral > globConsDC.get(db)[1]
									&& !(db.getStorage().contains(file)) && db.getStorage().getAvailableSpace()>file.getSize() 
									&& db== datacenterDbMin) {
									
								db.getStorage().addFile(file);
								file.setTransactionTime(CloudSim.clock());
								incrementReplicationEventCounter();
								accessRateFile.replace(idFile, 0);
								accessRateFileVm.get(idFile).put(db.getId(), 0);
										
								estimateECPlacement(vm, db, file.getSize(), 1);	
										
								results +=  NetworkTopology.getDelay( db.getId(), centralDB.getId()) + file.getSize()/NetworkTopology.getBandwidth( db.getId(), centralDB.getId());
							}	
				
						}
					}
				}
			}
		}
		return results;
	}
		
	protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {

		//result[0] c'est le temp de transfert de fichier
		//result[1] c'est l'id de la VM d'où viennent les fichiers
		
		double[] result = new double[2];
		result[0] = 0;
		result[1] = 0;
		
		if (requestor.getRegion() == 2) {
			System.out.println("Overthere");
		}
		
		if (!requiredFiles.isEmpty()) {
			
			Iterator<String> iter = requiredFiles.iterator();
			
			//Je boucle sur les fichiers demandés (il peut y en avoir plusieurs)
			while (iter.hasNext()) {
				//Nom du fichier
				String fileName = iter.next();	
				//Id du fichier 
				int idFile = fileIdMap.get(fileName);
				
				//Le niveau de la hiérarchie où se trouve le fichier
				int readingLevel = 0;
				//Le temp d'exécution de transfer de fichier (sans la valeur de la réplication)
				double tempTime = 0;
				
				//chosen Vm c'est la VM d'où le fichier sera lu
				Vm chosenVm = requestor; 
				
				//Edition de AcceesRateFile 
				if(!accessRateFile.containsKey(idFile)) {
					accessRateFile.put(idFile, 1);			
				}else {
					accessRateFile.put(idFile, accessRateFile.get(idFile)+1);
				}
				 
				for (int i = 0; i < getVmList().size(); i++) {
						VmForBoruEC tempVm = (VmForBoruEC) getVmList().get(i);
					
					//Le premier element c'est un fichier qui existe dans la central database
					if (tempVm.getId() == dbCentralId && readingLevel <=1) {
						Storage tempStorage = tempVm.getStorage();
						//Trouver le temp de transfer de fichier dans le central database	
						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName);
							tempTime =  estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 1;
							chosenVm = tempVm;
						}
					} else if (dbDataCenterId.contains(tempVm.getId()) && readingLevel <= 2 && requestor.getRegion() == tempVm.getRegion()) {
						//Cette condition appartient à la VM du DC
						Storage tempStorage = tempVm.getStorage();	
						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName);
	
							tempTime =  estimateFileTransfer(tempVm, requestor, tempFile);						
							readingLevel = 2;
							chosenVm = tempVm;
							
						}
					} else if (dbRackId.contains(tempVm.getId()) && readingLevel <= 3 && requestor.getRegion() == tempVm.getRegion()
							&& requestor.getSubRegion() == tempVm.getSubRegion() 
							&& Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000), getNbVmHost()) == Math.floorDiv(Math.floorMod(tempVm.getHierName(), 1000), getNbVmHost())) {
							
						Storage tempStorage = tempVm.getStorage();					
						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName);
							tempTime =  estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 3;
							chosenVm = tempVm;
							
						}
					}
				}
				
				if (accessRateFileVm.get(idFile).containsKey(chosenVm.getId())) {
					accessRateFileVm.get(idFile).put(chosenVm.getId(),accessRateFileVm.get(idFile).get(chosenVm.getId())+1);
				}else {
					accessRateFileVm.get(idFile).put(chosenVm.getId(),1);
				}
				
				// If no DB holds the file, chosenVm stays the requestor and readingLevel stays 0.
				// getFile on the requestor's storage may then return nothing.
				File currentFile = chosenVm.getStorage().getFile(fileName);
				//Update the transaction time of file 
				currentFile.setTransactionTime(CloudSim.clock());
				// The checksum is reused here as a per-file read counter.
				currentFile.setChecksum(currentFile.getChecksum()+1);
				
				switch(readingLevel) {
				
				case 1 : 
					incrementInterRegionTransfer(currentFile.getSize());
					updateInterRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				case 2: 
					incrementIntraRegionTransfer(chosenVm.getStorage().getFile(fileName).getSize());
					updateIntraRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				case 3 : 
					incrementIntraDatacenterTransfer(chosenVm.getStorage().getFile(fileName).getSize());
					updateIntraDCDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				default : 
					System.out.println("Error while transfering data");
					break;
				}

				// Le premier vrai argument c'est le temp de Transfer de fichier
					result[0] += tempTime;
				// Le second l'id de la VM d'où vient le fichier
					result[1] = result[1]*1000 + chosenVm.getId();
				
			} 
		return result;
		}
		return result;
	}


	//Consommation énergique de l'extension 

	public double estimateEC(VmForBoruEC requestor,Cloudlet cl, List<String> requiredFiles,double fileTransferTime, double origin) {

		//Dans cette méthode on va calculer toutes les consommations de l'énergie lors du calcul :
		//l'exécution, le transfert depuis la VM d'origine et le transfert des fichiers
		double EnergyConsumptionEstim = 0;

		// A packed origin (several required files) is charged from the source of the last file.
		origin = Math.floorMod((int) origin, 1000);
		
		int place = 0;
		
		// Place 2 means the central DB and 1 a datacenter DB; anything else is treated as the rack
		// level (0).
		if(origin==dbCentralId) {
			place=2;
		}else if (dbDataCenterId.contains((int)origin)) {
			place=1;
		}
		
		//La taille totale de tous les fichiers ensemble 
		double totalFileSize = getTotalFileSize(requiredFiles);
		EnergyConsumptionEstim += super.estimateExecutionEC(requestor, cl);
		requestor.incrementEnergyConsumed(EnergyConsumptionEstim);
		
		//Recherche de la VM d'origine
		int i = 0;
		VmForBoruEC vmSource;
		// This loop has no bound other than finding a VM whose id equals origin; when origin
		// matches no VM in the list, get(i) runs past the end and throws.
		do {
		vmSource = (VmForBoruEC) getVmList().get(i);
		i++;
		}while(vmSource.getId() != origin);
		
		//La destination va représenter celui de la VM qui va exécuter la tache

		//L'énergie consommée par l'envoi
		EnergyConsumptionEstim += energyConsumedFileTransferAnotherVM(vmSource,requestor, totalFileSize, fileTransferTime,place);
		
	    EnergyConsumptionEstim += estimateFileTransferEC(requestor, requiredFiles, fileTransferTime);
		
		return EnergyConsumptionEstim;
	}
	
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC source,VmForBoruEC dest, double fileSize, double fileTransferTime, int place) {

		double network_consump = 0;
		
		//Opération Write and Read RAM le taille du stockage
		double ramEC1 = ramWriteVm[place] * (fileSize/ramThputVm[place]) + ramReadVm[place]*(fileSize/ramThputVm[place]);
		double ramEC2 = ramWriteVm[0] * (fileSize/ramThputVm[0]);
		double ramEC = ramEC1 + ramEC2;
		
		//hddread
		double hddEC = hddReadVm[place] * (fileSize/ getHddReadThput());
		
		//Network : il faut voir quel est le niveau d'hiérarchie auquel le fichier est arrivé
		
		double nicEC1 = nicActVm[place] * (fileSize/ nicThput[place]);
		double nicEC2 = nicActVm[0] * (fileSize/ nicThput[0]);
		double nicEC = nicEC1 + nicEC2;
		
		
		
		if(place==0) {
			network_consump += switchActVm[place] * (fileSize/swicthThput);
		}else if(place==1) {
			// Each level above the rack adds its own switch plus two traversals of every lower
			// level, once up and once down.
			network_consump += (switchActVm[place] + 2*switchActVm[place-1]) * (fileSize/swicthThput);
		}else if(place==2) {
			network_consump += (switchActVm[place] + 2*switchActVm[place-1] + 2*switchActVm[place-2]) * (fileSize/swicthThput);
		}
		
		//Energy consumption on the sending VM and the receiving VM
		source.incrementEnergyConsumed((ramEC1 + hddEC + nicEC1 + network_consump));
		dest.incrementEnergyConsumed(ramEC2 + nicEC2);
		
		// When addDbEnergy is off, the DB-side costs still go to the VM counters, but only rack-DB
		// sources count in the datacenter totals.
		if(addDbEnergy) {
			incrementEnergyConsum(ramEC1 + hddEC + nicEC1 +ramEC2 + nicEC2);
			setTotalRamEnergy(getTotalRamEnergy() + ramEC1 + ramEC2);
			setTotalHddEnergy(getTotalHddEnergy() + hddEC);
			setTotalNicEnergy(getTotalNicEnergy() + nicEC1 + nicEC2);	
		}else {	
			if(dbRackId.contains(source.getId())) {
				//la source est une DB de rack
				incrementEnergyConsum(ramEC1 + hddEC + nicEC1 );
				setTotalRamEnergy(getTotalRamEnergy() + ramEC1);
				setTotalHddEnergy(getTotalHddEnergy() + hddEC);
				setTotalNicEnergy(getTotalNicEnergy() + nicEC1);
			
			}
			setTotalRamEnergy(getTotalRamEnergy() +  ramEC2);
			setTotalNicEnergy(getTotalNicEnergy() + nicEC2);
			incrementEnergyConsum(ramEC2 + nicEC2);
		}
		
		return ramEC + hddEC + nicEC;
	}

	protected double estimateECPlacement(VmForBoruEC requestor,VmForBoruEC chosenVm, double fileSize, int place) {
		
		double energyConsumed=0;
		
		double ramEC=0;
		double hddEC=0;
		double nicEC=0;

		//L'énergie ajoutée à la consommation totale
		double dbVmRackEC=0;

		
		//Le requestor qui fait la demande est aussi celui où le fichier est placé
		if (requestor.getId() == chosenVm.getId()) {
			
			// When the file is placed on the requestor itself, there is no network cost: only a
			// RAM read and a disk write at rack level.
			ramEC = ramReadVm[0] * (fileSize/ramThputVm[0]);
			hddEC = hddWriteVm[0] * (fileSize/hddWriteThput[0]);
			
			//Accumulation des données
			setTotalRamEnergy(getTotalRamEnergy()+ramEC);
			setTotalHddEnergy(getTotalHddEnergy()+hddEC);

			energyConsumed = ramEC + hddEC;
			requestor.incrementEnergyConsumed(energyConsumed);
			
			if(dbRackId.contains(chosenVm.getId())) {
				
					dbVmRackEC += energyConsumed;
			}
		} else {
			
			double network_consump = 0;
			
			double ramEC1 = ramReadVm[0] * (fileSize/ramThputVm[0]);
			double hddEC1 = 0;
			double nicEC1 = nicActVm[0] * (fileSize/nicThput[0]);
		
			//Opération Write and Read RAM le taille du stockage
			double ramEC2 = ramWriteVm[place] * (fileSize/ramThputVm[place]) + ramReadVm[place] * (fileSize/ramThputVm[place]);
			double hddEC2 = hddWriteVm[place] * (fileSize/hddWriteThput[place]);
			double nicEC2 = nicActVm[place] * (fileSize/nicThput[place]);
			
			ramEC = ramEC1 + ramEC2;
			hddEC = hddEC1 + hddEC2;
			nicEC = nicEC1 + nicEC2;
			
			if(place==0) {
				network_consump += switchActVm[place] * (fileSize/swicthThput);
			}else if(place==1) {
				//TODO check it
				network_consump += (switchActVm[place] + 2*switchActVm[place-1]) * (fileSize/swicthThput);
			}else if(place==2) {
				//TODO check it
				network_consump += (switchActVm[place] + 2*switchActVm[place-1] + 2*switchActVm[place-2]) * (fileSize/swicthThput);
			}
			
			//Accumulation des données
			requestor.incrementEnergyConsumed(
					ramEC1 + hddEC1 + nicEC1 );
			chosenVm.incrementEnergyConsumed(ramEC2 + hddEC2 + nicEC2 + network_consump);

			if (addDbEnergy) {
				dbVmRackEC += ramEC + hddEC + nicEC;	
				setTotalRamEnergy(getTotalRamEnergy()+ramEC);
				setTotalHddEnergy(getTotalHddEnergy()+hddEC);
				setTotalNicEnergy(getTotalNicEnergy()+nicEC);
		
			}else {
				if(dbRackId.contains(chosenVm.getId())) {	
					dbVmRackEC+= ramEC2 + hddEC2 + nicEC2;
					setTotalRamEnergy(getTotalRamEnergy()+ramEC2);
					setTotalHddEnergy(getTotalHddEnergy()+hddEC2);
					setTotalNicEnergy(getTotalNicEnergy()+nicEC2);
				}
				dbVmRackEC+= ramEC1 + hddEC1 + nicEC1;
				setTotalRamEnergy(getTotalRamEnergy()+ramEC1);
				setTotalHddEnergy(getTotalHddEnergy()+hddEC1);
				setTotalNicEnergy(getTotalNicEnergy()+nicEC1);
			}

			energyConsumed = ramEC + nicEC + hddEC;
			
			// Check on which medium the data has been transfered
			if(requestor.getRegion() == chosenVm.getRegion()) {
				if(requestor.getSubRegion() == chosenVm.getSubRegion()) {
					incrementIntraDatacenterTransfer(fileSize);
				}else {
					incrementIntraRegionTransfer(fileSize);
				}
			}else {
				incrementInterRegionTransfer(fileSize);
			} 	
		}
		incrementEnergyConsum(dbVmRackEC);
		return energyConsumed;
	}
	
	@Override
	protected double updateIdleEnergyConsumed() {

		double ramIdle = 0;
		double nicIdle = 0;
		double hddIdle = 0;
		double cpuIdle = 0;

		
		for (int i = 0; i < getVmList().size(); i++) {
			
			VmForBoruEC tempVm = (VmForBoruEC) getVmList().get(i);

			double tempRamIdle = 0;
			double tempNicIdle = 0;
			double tempHddIdle = 0;
			double tempCpuIdle = 0;
			
			// Idle energy is charged for the time since the last call. This method must therefore
			// update lastClockValue at the end, or the same interval would be counted again.
			double tempSwitchIdle = (switchIdleVm[0] + switchIdleVm[1] + switchIdleVm[2]) * (CloudSim.clock() - lastClockValue);

			tempVm.incrementEnergyConsumed(tempSwitchIdle);
			
			if(tempVm.getId()==dbCentralId) {
				tempRamIdle = ramIdleVm[2] * (CloudSim.clock() - lastClockValue);
				tempNicIdle = nicIdleVm[2] * (CloudSim.clock() - lastClockValue);
				tempCpuIdle = cpuIdleVm[2] * (CloudSim.clock() - lastClockValue);
				tempHddIdle = hddIdleVm[2] * (CloudSim.clock() - lastClockValue);

				tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle + tempHddIdle);

				// The central DB and the datacenter DBs always accumulate idle energy on their own
				// VM. They only count toward the datacenter totals when addDbEnergy is set.
				if (!addDbEnergy) {
					tempRamIdle = 0;
					tempNicIdle = 0;
					tempCpuIdle = 0;
					tempHddIdle = 0;
				}

			}else if (dbDataCenterId.contains(tempVm.getId())) {
				tempRamIdle = ramIdleVm[1] * (CloudSim.clock() - lastClockValue);
				tempNicIdle = nicIdleVm[1] * (CloudSim.clock() - lastClockValue);
				tempCpuIdle = cpuIdleVm[1] * (CloudSim.clock() - lastClockValue);
				tempHddIdle = hddIdleVm[1] * (CloudSim.clock() - lastClockValue);

				tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle + tempHddIdle);
				
				if (!addDbEnergy) {
					tempRamIdle = 0;
					tempNicIdle = 0;
					tempCpuIdle = 0;
					tempHddIdle = 0;
				}
			}else {
				tempRamIdle = ramIdleVm[0] * (CloudSim.clock() - lastClockValue);
				tempNicIdle = nicIdleVm[0] * (CloudSim.clock() - lastClockValue);
				tempCpuIdle = cpuIdleVm[0] * (CloudSim.clock() - lastClockValue);
				tempHddIdle = hddIdleVm[0] * (CloudSim.clock() - lastClockValue);

				tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle + tempHddIdle);
			}
			
			ramIdle = ramIdle + tempRamIdle;
			nicIdle = nicIdle + tempNicIdle;
			hddIdle = hddIdle + tempHddIdle;	
			cpuIdle = cpuIdle + tempCpuIdle;	
		}
		
		lastClockValue = CloudSim.clock();
		
		setTotalNicEnergy(getTotalNicEnergy()+ nicIdle);
		setTotalHddEnergy(getTotalHddEnergy()+ hddIdle);
		setTotalRamEnergy(getTotalRamEnergy()+ ramIdle);
		setTotalCpuEnergy(getTotalCpuEnergy()+ cpuIdle);
		
		incrementEnergyConsum(ramIdle+nicIdle+hddIdle+cpuIdle);		
	
		return ramIdle + nicIdle +hddIdle + cpuIdle;

	}
	
						
}
