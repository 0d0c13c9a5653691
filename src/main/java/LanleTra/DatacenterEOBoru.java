package LanleTra;

import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;
import setup.VmForBoruEC;

public class DatacenterEOBoru extends DatacenterEO {

	
	/** Id du profil du VmEC Central */
	private int dbCentralProfilId;
	/** List Id des profil des VmEC des datacenter */
	private List<Integer> dbDatacenterProfilId;
	private int qSize;
	/** Mutlitpler plage pour origin */
	int OriginMultiFactor = 10000;

	private int dbCentralId;
	/** Liste des id du db datacenter */
	private List<Integer> dbDataCenterId;
	/** liste des id du db Rack */
	private List<Integer> dbRackId;
	private int nbCloudletExe;
	/** map des fileName et de leur id file */
	private Map<String, Integer> fileIdMap;
	/** Map des access rate des file */
	private Map<Integer, Integer> accessRateFile;
	/** Map acess Rate des file par vm */
	private Map<Integer, Map<Integer, Integer>> accessRateFileVm;
	private Map<Cloudlet, double[]> cloudletMap;
	/** nombre de dc par region */
	private int nbDcPerRegion;
	/** nombre de Vm par dc */
	private int nbVmPerDc;
	
	private double accessRateThFile;
	/** Min access pour creer replicat*/
	private int minAccessFileTh ;
	private double gatewayTh;
	private double lastClockValue;
	/** Permet de stocker l'energy du db dans totalRam etc... (utilie pour le calcul du cost */
	private boolean addDbEnergy;
	/**
	 * Version sans fichier de resultat
	 * @throws Exception 
	 */
	public DatacenterEOBoru(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");
		
		this.setCharacteristics(characteristics);
		this.setVmAllocationPolicy(vmAllocationPolicy);
		/** met le temps de sauvegarde a 0 **/
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		// Only this constructor resets the VM list. The other two keep the list set up by the
		// parent.
		this.setVmList(new ArrayList<>());
		this.nbDcPerRegion=nbDcPerRegion;
		this.nbVmPerDc= nbVmPerDc;
		// This sets the replication thresholds and empty maps. sendFile and sendDBId fill the maps
		// afterwards.
		setPowerValueBoru();
		
		
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
	/**
	 * version avec fichier de resultat ./data/DataPEPREC{name}.csv
	 */
	public DatacenterEOBoru(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc,boolean print) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC"+name+".csv");
		
		this.setCharacteristics(characteristics);
		this.setVmAllocationPolicy(vmAllocationPolicy);
		/** met le temps de sauvegarde a 0 **/
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
	
		this.nbDcPerRegion=nbDcPerRegion;
		this.nbVmPerDc= nbVmPerDc;
		setPowerValueBoru();
		
		
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
	/**
	 * version avec chemin du fichier de resultat
	 */
	public DatacenterEOBoru(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc,boolean print,String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		
		this.setCharacteristics(characteristics);
		this.setVmAllocationPolicy(vmAllocationPolicy);
		/** met le temps de sauvegarde a 0 **/
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
	
		this.nbDcPerRegion=nbDcPerRegion;
		this.nbVmPerDc= nbVmPerDc;
		setPowerValueBoru();
		
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}
	private void setPowerValueBoru() {
		
		this.dbDataCenterId=new ArrayList<>();
		this.dbRackId=new ArrayList<>();
		this.fileIdMap= new HashMap<String, Integer>();
		this.accessRateFile= new HashMap<Integer, Integer>();
		this.accessRateFileVm= new HashMap<Integer, Map<Integer,Integer>>();
		this.cloudletMap= new HashMap<Cloudlet, double[]>();
		// A file needs more than 15 accesses before it can be replicated.
		minAccessFileTh=15;
		
		// A file needs more accesses than this fraction of executed cloudlets to be replicated.
		this.accessRateThFile=0.01;
		// This is the regional gateway load above which a rack db that is not the minimum can
		// still take a replica.
		this.gatewayTh=100;
		this.qSize=2;
		this.lastClockValue=0;
		this.nbCloudletExe=0;
		this.addDbEnergy=false;
	}
	public boolean isAddBddEnergy() {
		return addDbEnergy;
	}
	public void setAddBddEnergy(boolean addBddEnergy) {
		this.addDbEnergy = addBddEnergy;
	}
	/**
	 * Donne un id a chaque file et initialise ses access rate
	 * @param fileList
	 */
	public void sendFile(List<File> fileList) {

		// File ids are positions in fileList, starting at 0. The same name given twice keeps the
		// later id, and the earlier id keeps its count entries.
		int i = 0;
		for (File f : fileList) {
			this.fileIdMap.put(f.getName(), i);
			this.accessRateFile.put(i, 0);
			this.accessRateFileVm.put(i, new HashMap<Integer, Integer>());
			i++;
		}

	}
	/**
	 * ici envoi les id de vmlist du Db central et du db DataCenter
	 * puis met les acess rate dans le file
	 * @param vmlist
	 */
	public void sendDBId(List<VmForBoruEC> vmlist) {
		
		for(VmForBoruEC vm : vmlist) {
			// A VM is classed by position. Region 1 is the central db, subregion 1 is a datacenter
			// db, and hierName mod 1000 == 1 is a rack db. Each db gets a zero access count for
			// every file registered so far, so sendFile must be called before this method.
			if(vm.getRegion()==1) {
				this.dbCentralId=vm.getId();
				for(int idFile :this.accessRateFileVm.keySet()) {
					this.accessRateFileVm.get(idFile).put(this.dbCentralId,0);
				}
			}
			else if(vm.getSubRegion()==1) {
				this.dbDataCenterId.add(vm.getId());
				for(int idFile :this.accessRateFileVm.keySet()) {
					this.accessRateFileVm.get(idFile).put(vm.getId(),0);
				}
				
			}else {
				
				// For example, hierName 2001 gives 1, so the VM becomes a rack db, while 2005
				// gives 5 and the VM gets no entry.
				int val= Math.floorMod(vm.getHierName(), 1000);
				if(val==1) {
					this.dbRackId.add(vm.getId());
					for(int idFile :this.accessRateFileVm.keySet()) {
						this.accessRateFileVm.get(idFile).put(vm.getId(), 0);
					}
				}
			}
	
		}
		
		
	}
	

	@Override
	public void sendEnergyProfils(HashMap<Integer, Double[]> profils) {

		Double[] dbRegionProfil= new Double[25];
		
		// The keys are copied before any new profile is added, so the copies below are only ever
		// taken from the original profiles.
		List<Integer> keyProfils= new ArrayList<Integer>(profils.keySet());
		
		
		/**RECHERCHE LA CLE LA PLUS HAUTE */
		int maxValKey =0;
		for(int keyVal : keyProfils) {
			if(maxValKey<keyVal) {
				maxValKey=keyVal;
			}
		}
		/** maxValKey est l'id de la nouvelle cle */
		maxValKey++;
		
		/** Id du db central */
		this.dbCentralProfilId=maxValKey;
		
		/**ici je remplis le dbCentral avec les profil de valeur*/
		int i=0;
		
		// The central db profile is a copy of the first key of the original set, and it is sized
		// for 25 values. A shorter source leaves the remaining entries null.
		for(double val : profils.get(keyProfils.get(0))) {
			dbRegionProfil[i]=val;
			i++;
		}
		
		profils.put(maxValKey, dbRegionProfil);
		
		
	/** Remplis les puissances pour les DatacenterDB */
		this.dbDatacenterProfilId= new ArrayList<>();
		
		for(i=0; i<this.dbDataCenterId.size();i++) {
			/** ici on creer un profile copie tour a tour parmis les existants */
			maxValKey++;
			
			Double[] dbDatacenterProfil= new Double[25];
			int idVal=0;
			// The datacenter db profiles copy the original profiles in turn. For example, with 3
			// originals, the dbs at index 0,1,2,3 copy keys 0,1,2 and then 0 again.
			for(double val : profils.get(keyProfils.get(Math.floorMod(i,keyProfils.size())))) {

				dbDatacenterProfil[idVal] = val;

				idVal++;

			}
			/** on save l'id de ce plifle*/
			this.dbDatacenterProfilId.add(maxValKey);
			
			/** ajoute le profile dans profils */
			profils.put(maxValKey, dbDatacenterProfil);

			

		}
		// The extended map must be passed here before updateVmPowerValueDbCentral, because the
		// per-VM values are derived for the new ids as well.
		this.energyChar.setPowerValue(profils);
		updateVmPowerValueDbCentral(profils);
		
		
		
	}
	/**
	 * Update puissance du vmDbCentral
	 * @param profils
	 */
	public void updateVmPowerValueDbCentral(HashMap<Integer, Double[]> profils) {
		// Every per-profile array is indexed by profile id, so the ids must be exactly
		// 0..profils.size()-1. A missing id leaves a hole, and a larger id runs past the end of
		// the array.
		int[] cpuNbCore = new int[profils.size()];
		double[] cpuIdlePow = new double[profils.size()];
		double[] cpuPeakPow = new double[profils.size()];
		double[] cpuActiveVm = new double[profils.size()];
		double[] cpuIdleVm = new double[profils.size()];
		

		int[] nbRam = new int[profils.size()];
		int[] nbChannel = new int[profils.size()];
		double[] ramIdlePow = new double[profils.size()];
		double[] ramReadPow = new double[profils.size()];
		double[] ramWritePow = new double[profils.size()];
		double[] ramThput = new double[profils.size()];
		double[] ramIdleVm = new double[profils.size()];
		double[] ramReadVm = new double[profils.size()];
		double[] ramWriteVm = new double[profils.size()];
		double[] ramThputVm = new double[profils.size()];

		double[] nicIdlePow = new double[profils.size()];
		double[] nicActPow = new double[profils.size()];
		double[] nicThput = new double[profils.size()];
		double[] nicIdleVm = new double[profils.size()];
		double[] nicActVm = new double[profils.size()];
		
		double[] hddIdlePow = new double[profils.size()];
		double[] hddReadPow = new double[profils.size()];
		double[] hddWritePow = new double[profils.size()];
		double[] hddReadSeekTime = new double[profils.size()];
		double[] hddWriteSeekTime = new double[profils.size()];
		double[] hddReadThput = new double[profils.size()];
		double[] hddWriteThput = new double[profils.size()];
		double[] hddIdleVm = new double[profils.size()];
		double[] hddReadVm = new double[profils.size()];
		double[] hddWriteVm = new double[profils.size()];
		
		double[] switchDcIdlePow = new double[profils.size()];
		double[] switchDcNbPort= new double[profils.size()];
		double[] switchDcActPow = new double[profils.size()];
		double[] switchRegIdlePow = new double[profils.size()];
		double[] switchRegNbPort = new double[profils.size()];
		double[] switchRegActPow = new double[profils.size()];
		double[] switchDcIdleVm = new double[profils.size()];
		double[] switchDcActVm = new double[profils.size()];
		double[] switchDcNbPortVm= new double[profils.size()];
		double[] switchRegIdleVm = new double[profils.size()];
		double[] switchRegActVm = new double[profils.size()];
		double[] switchRegNbPortVm = new double[profils.size()];
		
		/** Recupere les donnees */
		for (int profileId : profils.keySet()) {
			int i=0;
			
			/** injection  dans le tableau de puissance **/
			cpuIdlePow[profileId] = profils.get(profileId)[i];
			i++;
			cpuPeakPow[profileId] = profils.get(profileId)[i];
			i++;
			cpuNbCore[profileId] = (int) Math.floor(profils.get(profileId)[i]);
			i++;
			nbRam[profileId] = (int) Math.floor(profils.get(profileId)[i]);
			i++;
			nbChannel[profileId] = (int) Math.floor(profils.get(profileId)[i]);
			i++;
			ramIdlePow[profileId] = profils.get(profileId)[i];
			i++;
			ramReadPow[profileId] = profils.get(profileId)[i];
			i++;
			ramWritePow[profileId] = profils.get(profileId)[i];
			i++;
			ramThput[profileId] = (profils.get(profileId)[i]);
			i++;
			nicIdlePow[profileId] = (profils.get(profileId)[i]);
			i++;
			nicActPow[profileId] = (profils.get(profileId)[i]);
			i++;
			nicThput[profileId] = (profils.get(profileId)[i]);
			i++;
			hddIdlePow[profileId] = (profils.get(profileId)[i]);
			i++;
			hddReadPow[profileId] = (profils.get(profileId)[i]);
			i++;
			hddWritePow[profileId] = (profils.get(profileId)[i]);
			i++;
			hddReadSeekTime[profileId] = (profils.get(profileId)[i]);
			i++;
			hddWriteSeekTime[profileId] = (profils.get(profileId)[i]);
			i++;
			hddReadThput[profileId] = (profils.get(profileId)[i]);
			i++;
			hddWriteThput[profileId] = (profils.get(profileId)[i]);
			i++;
			switchDcIdlePow[profileId] = (profils.get(profileId)[i]);
			i++;
			switchDcActPow[profileId] = (profils.get(profileId)[i]);
			i++;
			switchDcNbPort[profileId] = (profils.get(profileId)[i]);
			i++;
			switchRegIdlePow[profileId] = (profils.get(profileId)[i]);
			i++;
			switchRegActPow[profileId] = (profils.get(profileId)[i]);
			i++;
			switchRegNbPort[profileId] = (profils.get(profileId)[i]);
			
			i++;
		}
		
		/**PERMET DE FAIRE LES CALCULS POUR LES DIFFERENTS PROFIL */
		for(int profileId=0; profileId<profils.size(); profileId++) {

			double multiplierFactor=1.0;
			int nbVmHost= super.getNbVmHost();
			int nbVmDc= this.energyChar.getNbVmDc();
			int nbVmReg= this.energyChar.getNbVmReg();

			
			/** Permet de prendre en compte le type de vm */
			if(profileId==this.dbCentralProfilId) {
				/** Cas du db central */
				/**amplitude *= (nbDcPerRegion * nbVmPerDc) / nbVmPerHost **/
				multiplierFactor*=(double)this.nbDcPerRegion*this.nbVmPerDc/super.getNbVmHost();
				// A db VM is treated as the only VM on its host, datacenter and region, so it
				// carries the whole idle share.
				nbVmHost=1;
				nbVmDc=1;
				nbVmReg=1;
			}else if(this.dbDatacenterProfilId.contains(profileId)) {

				/**amplitude *= nbVmPerDc / nbVmPerHost*/
				multiplierFactor*=(double)this.nbVmPerDc/super.getNbVmHost();
				nbVmHost=1;
				nbVmDc=1;
			}
			
			/** CPU idle= coeff * (nb de vm par coeur arrondi) * cpuIdle / nb vm per Host **/
			cpuIdleVm[profileId] = multiplierFactor*(Math
					.floorDiv(nbVmHost - 1, cpuNbCore[profileId]) + 1)*(cpuIdlePow[profileId]/nbVmHost);
			/** cpuActive= ((cpumax-cpu min) /cpu Nb Core) * coeff */
			cpuActiveVm[profileId] = multiplierFactor * ((cpuPeakPow[profileId]-cpuIdlePow[profileId])/cpuNbCore[profileId]);
			
			/** ramIdle= (ram idle *nb ram)/nb vm per host */
			ramIdleVm[profileId] = multiplierFactor*(ramIdlePow[profileId]*nbRam[profileId])/nbVmHost;
			/** ramRead= (ramRead-ramIdle) * nbRamStick*/
			ramReadVm[profileId] = multiplierFactor*(ramReadPow[profileId] - ramIdlePow[profileId])
					* nbRam[profileId];
			/** ramWrite= (ramWrite-ramIdle) * nbRam*/
			ramWriteVm[profileId] = multiplierFactor*(ramWritePow[profileId] - ramIdlePow[profileId])
					* nbRam[profileId];
			/** ramThput= idletPut * nbChannel */
			ramThputVm[profileId] = multiplierFactor*ramThput[profileId] * nbChannel[profileId];

			
			/** nicIdle= coeff * nicIdle/nbVmperHost*/
			nicIdleVm[profileId] = multiplierFactor*(nicIdlePow[profileId]) / nbVmHost;
			/** nicAct= coeff * nicACt-nicIdle*/
			nicActVm[profileId] = multiplierFactor*((nicActPow[profileId] - nicIdlePow[profileId]));

			
			/** hddIdle= (hddIlde/nbvmper host) * coeff*/
			hddIdleVm[profileId] = multiplierFactor*(hddIdlePow[profileId]) / nbVmHost;
			/** hddREadVM= (hddREad-hddIdle) * coeff*/
			hddReadVm[profileId] = multiplierFactor*(hddReadPow[profileId] - hddIdlePow[profileId]);
			/** hddWriteVM= (hddWRite-hddIdle) * coef*/ 
			hddWriteVm[profileId] = multiplierFactor*(hddWritePow[profileId] - hddIdlePow[profileId]);

			// The switch idle share is not scaled by multiplierFactor, unlike the other idle
			// values.
			switchDcIdleVm[profileId] =(switchDcIdlePow[profileId])
					/ (nbVmDc);
			switchDcActVm[profileId] = multiplierFactor*(switchDcActPow[profileId]- switchDcIdlePow[profileId])
					/ (switchDcNbPort[profileId]);
			// The ports per VM are rounded up, so 48 ports shared by 5 VMs give 10.
			switchDcNbPortVm[profileId] =Math.ceil(switchDcNbPort[profileId]
					/ (nbVmDc));
			
			switchRegIdleVm[profileId] =(switchRegIdlePow[profileId])
					/ (nbVmReg);
			switchRegActVm[profileId] = multiplierFactor*(switchRegActPow[profileId]- switchRegIdlePow[profileId])
					/ (switchRegNbPort[profileId]);
			switchRegNbPortVm[profileId] =Math.ceil(switchRegNbPort[profileId]
					/ (nbVmReg));
		}


		/** Envoie a energy char */
		this.energyChar.setCpuIdleVm(cpuIdleVm);
		this.energyChar.setCpuActiveVm(cpuActiveVm);

		this.energyChar.setRamIdleVm(ramIdleVm);
		this.energyChar.setRamReadVm(ramReadVm);
		this.energyChar.setRamWriteVm(ramWriteVm);
		this.energyChar.setRamThputVm(ramThputVm);

		this.energyChar.setNicIdleVm(nicIdleVm);
		this.energyChar.setNicActVm(nicActVm);

		this.energyChar.setHddIdleVm(hddIdleVm);
		this.energyChar.setHddReadVm(hddReadVm);
		this.energyChar.setHddWriteVm(hddWriteVm);

		this.energyChar.setSwitchDcIdleVm(switchDcIdleVm);
		this.energyChar.setSwitchDcActVm(switchDcActVm);
		this.energyChar.setSwitchDcNbPortVm(switchDcNbPortVm);
		
		this.energyChar.setSwitchRegIdleVm(switchRegIdleVm);
		this.energyChar.setSwitchRegActVm(switchRegActVm);
		this.energyChar.setSwitchRegNbPortVm(switchRegNbPortVm);
		
		
		
	}
	/**
	 * Envoi le profile de la vm //region
	 */
	@Override
	public void sendVmEnergyProfile(HashMap<Integer, Integer> vmProfile) {


	
		// replace only changes ids that are already in the map. The datacenter db ids pair with
		// their profile ids by position, so both lists must keep the order set in sendDBId and
		// sendEnergyProfils.
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i=0;
		for(int dbDcId : dbDataCenterId ) {
			vmProfile.replace(dbDcId,this.dbDatacenterProfilId.get(i));
			i++;
		}
		
		this.energyChar.setVmProfile(vmProfile);
	}
	@Override
	public void sendPriceProfils(HashMap<Integer, Double[]> profils) {

		Double[] dbRegionProfil= new Double[6];
		
		List<Integer> keyProfils= new ArrayList<Integer>(profils.keySet());
		
		/**RECHERCHE LA CLE LA PLUS HAUTE */
		int maxValKey =0;
		for(int keyVal : keyProfils) {
			if(maxValKey<keyVal) {
				maxValKey=keyVal;
			}
		}
		/** maxValKey est l'id de la nouvelle cle */
		maxValKey++;
		
		/** Id du db central */
		this.dbCentralProfilId=maxValKey;
		
		/**ici je remplis le dbCentral avec les profil de valeur*/
		int i=0;
		
		for(double val : profils.get(keyProfils.get(0))) {
			dbRegionProfil[i]=val;
			i++;
		}
		
		profils.put(maxValKey, dbRegionProfil);
		
		
	/** Remplis les prix pour les DatacenterDB */
		this.dbDatacenterProfilId= new ArrayList<>();
		
		for(i=0; i<this.dbDataCenterId.size();i++) {
			/** ici on creer un profile copie tour a tour parmis les existants */
			maxValKey++;
			
			Double[] dbDatacenterProfil= new Double[6];
			int idVal=0;
			for(double val : profils.get(keyProfils.get(Math.floorMod(i,keyProfils.size())))) {
			
				dbDatacenterProfil[idVal] = val;

				idVal++;

			}
			/** on save l'id de ce plifle*/
			this.dbDatacenterProfilId.add(maxValKey);
			
			/** ajoute le profile dans profils */
			profils.put(maxValKey, dbDatacenterProfil);
 

		}
		priceChar.setPricesValue(profils);

	}
	@Override
	public void sendVmPriceProfile(HashMap<Integer, Integer> vmProfile) {


	
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i=0;
		for(int dbDcId : dbDataCenterId ) {
			vmProfile.replace(dbDcId,this.dbDatacenterProfilId.get(i));
			i++;
		}
		
		this.priceChar.setVmProfile(vmProfile);
		
	}
	

	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {

		// Processing is brought up to the current clock before the new cloudlet is added, so the
		// elapsed work is counted at the old load.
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
				// If ack is not required, this method don't send back a result.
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
			// Only cloudlets that are actually run are counted. This total scales the replication
			// threshold accessRateThFile * nbCloudletExe.
			nbCloudletExe++;

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());

			// Recupere la vm split l'id
			int userId = cl.getUserId();
			int vmId = cl.getVmId();
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			// The VM must be a VmForBoruEC, or the cast raises ClassCastException, which is caught
			// and logged below.
			VmForBoruEC vm = (VmForBoruEC) host.getVm(vmId, userId);

			/** ici permet de communiquer la consomation de la vm */
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl,vm);
				
			} else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl,vm);
				// Space-shared
			} else {
				processingWithoutEstimation(cl,vm);
				
			}

			// Idle energy is booked up to now after the transfer costs.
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

		// This runs even after an exception, so finished cloudlets are still returned.
		checkCloudletCompletion();
		
	}
	private void processingWithEstimationTime(Cloudlet cl, VmForBoruEC vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();
		
		/**mise a jour retrvial time pour le warm up */
		double[] fileTransferTimeAOrigin= predictFileTransferTimeBoru(vm,cl.getRequiredFiles());
		double fileTransferTime=fileTransferTimeAOrigin[0];
		// The packed origin is carried as a double in result[1] and cast to long here, which
		// holds the packed VM ids exactly.
		long origin=(long) fileTransferTimeAOrigin[1];
		
		double estimatedFinishTime= scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		
		/**cela ne permet pas de prendre en compte le fais del 'estimer sur une vm eteinte
		 * puisqu'on ne sait pas a l'avance sur quelle vm le cl va etre bute **/
		
		CloudletForFile tmpCl=(CloudletForFile) cl;
		
		// A cloudlet that waited for a sleeping VM to wake up has its wait added to the estimate,
		// so the SLO check sees the full delay.
		if(tmpCl.isWaitingToWake()) {
			estimatedFinishTime+= CloudSim.clock()-tmpCl.getWaitingToWakeTime();
		}
		
		processingWithEstimation(cl,vm,fileTransferTime,estimatedFinishTime,origin);
	}
	private void processingWithEstimationSpace(Cloudlet cl, VmForBoruEC vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();
		/**mise a jour retrvial time pour le warm up */
		double[] fileTransferTimeAOrigin= predictFileTransferTimeBoru(vm,cl.getRequiredFiles());
		double fileTransferTime=fileTransferTimeAOrigin[0];
		long origin=(long) fileTransferTimeAOrigin[1];
		
		double estimatedFinishTime= scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		CloudletForFile tmpCl=(CloudletForFile) cl;
		
		if(tmpCl.isWaitingToWake()) {
			estimatedFinishTime +=(CloudSim.clock()-tmpCl.getWaitingToWakeTime());
		}
		
		processingWithEstimation(cl,vm,fileTransferTime,estimatedFinishTime,origin);
	}
	private void processingWithEstimation(Cloudlet cl, VmForBoruEC vm,double fileTransferTime,double estimatedFinishTime,long origin) {
	
		/** ENERGY CONSUMPTION FILE TRANSFER */
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime, origin);

	
		/** AJUSTEMENT DE FILE TRANSFER TIME POUR LA Latence */
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = fileTransferTime;

	
		// if this cloudlet is in the exec queue
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			// A cloudlet only counts toward the SLA when its estimate is finite and positive, and
			// only when it is above the response-time SLO.
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		if(estimatedFinishTime>100) {
			System.out.println("NON MAIS WTF !!!!!");
		}
		// Transfer time from any new replica is added to the time given to the scheduler. For the
		// SLO check, the estimate stays without it.
		newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime, fileTransferTime,origin);
	
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
	
	
	
		/** ENERGY */
		getCloudletExecutionCost(cl.getCloudletLength());
	
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
	
		// Input time in simulation time
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i =Math.max(0, getLastPrintingClockValue()-(int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	/**
	 * @param cl
	 * @param vm
	 */
	private void processingWithoutEstimation(Cloudlet cl, VmForBoruEC vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
			/**mise a jour retrvial time pour le warm up */
			double[] fileTransferTimeAOrigin= predictFileTransferTimeBoru(vm,cl.getRequiredFiles());
			double fileTransferTime=fileTransferTimeAOrigin[0];
			long origin=(long) fileTransferTimeAOrigin[1];
			
			List<double[]> result = new ArrayList<double[]>();
			result.add(fileTransferTimeAOrigin);
			estimateEC(vm,cl,cl.getRequiredFiles(),result);
		
			double newFileTransferTime = fileTransferTime;
		
		
			// Here the scheduler submit gives the estimate, so the added replica time is not
			// passed to the scheduler.
			double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		
		
			// if this cloudlet is in the exec queue
			if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
				if (estimatedFinishTime > getResponseTimeSLO()) {
					incrementNumberOfSLABreach();
				}
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
			}
		
			newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime, newFileTransferTime,origin);

		
		
			/** ENERGY */
			getCloudletExecutionCost(cl.getCloudletLength());
			printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		
		

	
		
			// Input time in simulation time
			if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
				for (int i = Math.max(0, getLastPrintingClockValue()-(int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
					schedule(getId(), i, 300);
				}
				setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
			}
		
		
	}
	private double processingStrategy(Cloudlet cl, VmForBoruEC vm, double estimatedFinishTime,
			double fileTransferTime,long origin) {
		double results=0;
			/** PLACEMENT DE NOUVELLE REPLIQUE PEUT ETRE A OPTIMISER */

			ArrayList<File> replicas = new ArrayList<File>();
			/** noms des files absentes de la vm **/
			ArrayList<String> replicasFn = new ArrayList<String>();

			/** access rate max par file, toutes vms confondues */
			Map<Integer, Integer> maxAccessRateFileVm = new HashMap<Integer, Integer>();

			/**ici je vais regarder les besoins */
			for (String fileName : cl.getRequiredFiles()) {

				/** ici on cherche le plus grand access rate de la file parmi les vms **/
				int idFile = this.fileIdMap.get(fileName);
				for (Iterator<Integer> accessRateIter = this.accessRateFileVm.get(idFile).values().iterator(); accessRateIter
						.hasNext();) {
					int accessRateVal = accessRateIter.next();
					if (!maxAccessRateFileVm.containsKey(idFile)) {
						maxAccessRateFileVm.put(idFile, accessRateVal);
					} else if (accessRateVal > maxAccessRateFileVm.get(idFile)) {
						maxAccessRateFileVm.put(idFile, accessRateVal);

					}

				}

				if (!vm.contains(fileName)) {
					replicasFn.add(fileName);
				}
			}


			/** MISE A JOUR DU MAP EST REMPLISSAGE DU EO */
			VmForBoruEC centralDB = (VmForBoruEC) this.getVmList().get(0);


			/** permet de suivre ce qu'il se passe sur le bus et les hotes */
			double bwConsCentral = 0;
			Map<Integer, Double> bwConsDC = new HashMap<Integer, Double>();
			Map<Integer, Double> bwConsRack = new HashMap<Integer, Double>();
			Map<Integer, Double> gateWay = new HashMap<Integer, Double>();
			double nrjConsCentral = 0;
			Map<VmForBoruEC, double[]> globConsDC = new HashMap<VmForBoruEC, double[]>();
			Map<VmForBoruEC, double[]> globConsRack = new HashMap<VmForBoruEC, double[]>();

			ArrayList<Cloudlet> clToRemove = new ArrayList<Cloudlet>();

			VmForBoruEC datacenterDbMin=null;
			VmForBoruEC rackDbMin=null;
			
			/** ici j'ajoute le nouveau cloudlet (avant la map existait pas) **/
			double[] values = {origin,fileTransferTime+CloudSim.clock()};
			cloudletMap.put(cl, values);
			
			for (Iterator<Cloudlet> clIter = this.cloudletMap.keySet().iterator(); clIter.hasNext();) {
				Cloudlet clVal = clIter.next();
				// ajoute les cloudlet fini ici
				double endFileTransfer = this.cloudletMap.get(clVal)[1];

				if (endFileTransfer <= CloudSim.clock()) {
					clToRemove.add(clVal);
				} else {


					long packedOrigin = (long) this.cloudletMap.get(clVal)[0];
					int userId = clVal.getUserId();
					int nbOrigin = clVal.getRequiredFiles().size();
					do {
					int originFileVmId = Math.floorMod(packedOrigin, this.OriginMultiFactor);
					packedOrigin = Math.floorDiv(packedOrigin, this.OriginMultiFactor);
					if (originFileVmId == this.dbCentralId) {
						/** rajoute a la consommation du BusCEntral */
						bwConsCentral += clVal.getCloudletFileSize() + qSize * 2;
						// The gateway load is keyed by the region of the requesting VM.
						Vm vmRequest = getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(),
								userId);
						if (gateWay.containsKey(vmRequest.getRegion())) {
							gateWay.replace(vmRequest.getRegion(), gateWay.get(vmRequest.getRegion())
									+ clVal.getCloudletFileSize() + qSize * 2);

						} else {
							gateWay.put(vmRequest.getRegion(), (double) clVal.getCloudletFileSize() + qSize * 2);
						}
					} else if (this.dbDataCenterId.contains(originFileVmId)) {
						if (bwConsDC.containsKey(originFileVmId)) {
							bwConsDC.replace(originFileVmId,
									bwConsDC.get(originFileVmId) + clVal.getCloudletFileSize() + qSize * 2);
						} else {
							bwConsDC.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize * 2);
						}
					} else if (this.dbRackId.contains(originFileVmId)) {
						if (bwConsRack.containsKey(originFileVmId)) {

							bwConsRack.replace(originFileVmId,
									bwConsRack.get(originFileVmId) + clVal.getCloudletFileSize() + qSize * 2);
						} else {
							bwConsRack.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize * 2);
						}
					} else {
						System.out.println(new String(new char[10000]).replace("\0", "\n"));
					}
					} while (--nbOrigin > 0);
				}
			}
			/** ENLEVE LES FINI */
			if (!clToRemove.isEmpty()) {
				for (Cloudlet cloudlet : clToRemove) {
					this.cloudletMap.remove(cloudlet);
				}
			}

			/** prend les donnees centrales de la DB */
			for (Vm vmChosen : getVmList()) {
				VmForBoruEC vmChosenBoru = (VmForBoruEC) vmChosen;
				if (this.dbCentralId == vmChosen.getId()) {
					centralDB = (VmForBoruEC) vmChosen;
					/** enegirw central */
					nrjConsCentral += centralDB.getEnergyConsumed();

				} else if (this.dbDataCenterId.contains(vmChosen.getId())) {
					double[] result = new double[2];
					result[0] = vmChosenBoru.getEnergyConsumed();

					if (!bwConsDC.containsKey(vmChosenBoru.getId()))
						result[1] = 0;
					else {

						result[1] = bwConsDC.get(vmChosenBoru.getId());
					}

					globConsDC.put(vmChosenBoru, result);

					if (datacenterDbMin == null) {
						datacenterDbMin = vmChosenBoru;
					} else if (globConsDC.get(datacenterDbMin)[0] > result[0]
							&& globConsDC.get(datacenterDbMin)[1] > result[1]) {

						datacenterDbMin = vmChosenBoru;
					}
					/** HERE we only check the BB of the region */
				} else if (vmChosen.getSubRegion() == vm.getSubRegion() && vmChosen.getRegion() == vm.getRegion() && this.dbRackId.contains(vmChosen.getId())) {
					double[] result = new double[2];
					result[0] = vmChosenBoru.getEnergyConsumed();
					if (!bwConsRack.containsKey(vmChosenBoru.getId()))
						result[1] = 0;
					else {

						result[1] = bwConsRack.get(vmChosenBoru.getId());
					}

					/** enegie des vms replications */
					globConsRack.put(vmChosenBoru, result);

					if (rackDbMin == null) {
						rackDbMin = vmChosenBoru;
					} else if (globConsRack.get(rackDbMin)[0] > result[0]
							&& globConsRack.get(rackDbMin)[1] > result[1]) {
						rackDbMin = vmChosenBoru;
					}

				}
			}

			/** ICI JE DOIS VERIFIER SI JE PEUX TAKE CES FICHIERS POUR LES REPLICAS */
			if (replicasFn.size() > 0) {
				/** ICI on check si le replica peut etre prit **/
				for (String fileName : replicasFn) {

					// Each missing file is copied from the central db storage, so that db must
					// hold every file that can be required.
					HarddriveStorageNew stor = (HarddriveStorageNew) centralDB.getStorage();
					File tempReplica = stor.getFile(fileName, false).makeReplica();
					tempReplica.setTransactionTime(CloudSim.clock());
					replicas.add(tempReplica);
				}
			}
	
			if (replicas.size() > 0) {
				/******* CALCULE DES FILES ********/

				for (File file : replicas) {

					String fileName = file.getName();

					int idFile = this.fileIdMap.get(fileName);

					// Replication needs both thresholds. For example, after 2000 executed
					// cloudlets, a file needs more than 20 accesses (0.01*2000) and more than 15.
					if (this.accessRateFile.get(idFile) > this.accessRateThFile * nbCloudletExe
							&& this.accessRateFile.get(idFile) > this.minAccessFileTh) {

						for (VmForBoruEC tempDatacenterDbVm : globConsDC.keySet()) {
							/** verifie si le DC contient le file, s 'ilr le contient pas on va check au db central */

							if (tempDatacenterDbVm.contains(fileName)) {

								/**
								 * ici on verifie si la DB storage toujours autant d'acces et si elle est trop enregitser
								 */

								for (VmForBoruEC possibVm : globConsRack.keySet()) {
									/** check l'energi de la VM par rapport a tempDcDbVm */
									/** check si vm a un repl ou s'il manque 
									 * 
									 * ICI plus de dnc possiblvm == tempVmDb
									 *  pas sur que ce soit logique si une des vm racq est sur
									 *  */
									
									/** mauavais if si un jour j'introduits des racks **/
									if (tempDatacenterDbVm.getRegion() == possibVm.getRegion()
											&& globConsDC.get(tempDatacenterDbVm)[0] > globConsRack.get(possibVm)[0]
											&& globConsDC.get(tempDatacenterDbVm)[1] > globConsRack.get(possibVm)[1]
											&& !possibVm.getStorage().contains(file)
											&& possibVm.getStorage().getAvailableSpace() > file.getSize()) {

										// The rack db with the lowest load takes the replica at
										// once. Any other rack db needs the highest per-VM access
										// count for this file and a regional gateway load above
										// gatewayTh.
										if(possibVm==rackDbMin) {
											HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
			
											stor.addFile(file);
			
											/** replication counter */
											incrementReplicationEventCounter();
			
											/** mets a 0 l'access rate de file et le fait aussi si la file est access par une seule machine */
											this.accessRateFile.replace(idFile, 0);
											/** remet a 0 l'access rate de la vm cible */
			
											this.accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
			
											/** ici permet de compter l'energy consumed par le placement **/
											estimateECPlacement(vm, possibVm, file.getSize(), 0);
			
											/** ajoute le temps de transfert de la replique **/
											results+=NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId()) +file.getSize()/NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId());
										} else if(this.accessRateFileVm.get(idFile).get(possibVm.getId()) >= maxAccessRateFileVm.get(idFile)
												&& gateWay.containsKey(possibVm.getRegion())
												&& gateWay.get(possibVm.getRegion()) > gatewayTh) {
	
											HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
	
											stor.addFile(file);
	
											/** replication counter */
											incrementReplicationEventCounter();
	
											/** mets a 0 l'access rate de file et le fait aussi si la file est access par une seule machine */
											this.accessRateFile.replace(idFile, 0);
											/** remet a 0 l'access rate de la vm cible */
	
											this.accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
	
											/** ici permet de compter l'energy consumed par le placement **/
											estimateECPlacement(vm, possibVm, file.getSize(), 0);
	
											/** ajoute le temps de transfert de la replique **/
											results+=NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId()) +file.getSize()/NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId());
										}
										
									}
								}
							} else {

								for (VmForBoruEC db : globConsDC.keySet()) {
									// The file is copied to a datacenter db only when the central
									// db's energy and bus load are both higher than that db's, and
									// only when the db is the minimum found above.
									if (nrjConsCentral > globConsDC.get(db)[0] && bwConsCentral > globConsDC.get(db)[1]
											&& !db.getStorage().contains(file)
											&& db.getStorage().getAvailableSpace() > file.getSize()) {
										
										if(db==datacenterDbMin) {
											HarddriveStorageNew stor = (HarddriveStorageNew) db.getStorage();
			
											stor.addFile(file);
			
											/** replication counter */
											incrementReplicationEventCounter();
			
											/** mets a 0 l'access rate de file et le fait aussi si la file est access par une seule machine */
											this.accessRateFile.replace(idFile, 0);
											/** remet a 0 l'access rate du db datacenter cible */
			
											this.accessRateFileVm.get(idFile).put(db.getId(), 0);
			
											/** ici permet de compter l'energy consumed par le placement **/
											estimateECPlacement(vm, db, file.getSize(), 1);
			
											results+=NetworkTopology.getDelay(db.getId(), centralDB.getId()) +file.getSize()/NetworkTopology.getBandwidth(db.getId(), centralDB.getId());
										}
										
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
	 * ICI SEUL LE DATA CENTER CHECK OK
	 * 
	 * Permet estimer le temps pour les file transfert
	 */
	protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {
		// result[0] is the summed transfer time and result[1] the packed origin. Both stay 0 when
		// the list of files is empty.
		double[] result= new double[2];
		result[0]=0;
		result[1]=0;
		if(requestor.getRegion()==2) {
			System.out.println("Overthere");
		}
		/** si requiredFile est vide, on sort de la methode **/
		if (!requiredFiles.isEmpty()) {

			/**
			 * ici on verifie si un replicat exists, et seulement si la lecture locale ne sursature pas le pppe // donc connait
			 * le bandwidth ? // si oui charger l'image localement // si local sursaturer prendre via un autre VM
			 **/

			Iterator<String> iter = requiredFiles.iterator();

			while (iter.hasNext()) {
				String fileName = iter.next();

				int idFile = this.fileIdMap.get(fileName);

				/** pour recuperer latence file transfer **/
				int readingLevel = 0;
				double tempTime = 0;

				Vm chosenVm = requestor;

				// Each read adds one to the file's global access count. processingStrategy
				// compares this count with its replication thresholds.
				if (!this.accessRateFile.containsKey(idFile)) {
					this.accessRateFile.put(idFile, 1);
				} else {

					this.accessRateFile.put(idFile, this.accessRateFile.get(idFile) + 1);

				}
				
				/** this for loop browses all the vms; the closest level holding the file is kept **/
				for (int i = 0; i < this.getVmList().size(); i++) {

					VmForBoruEC tempVm =(VmForBoruEC) this.getVmList().get(i);
					if (tempVm.getId() == this.dbCentralId && readingLevel <= 1) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							/** mets a jour le temps pour recup le file **/
							tempTime = estimateFileTransfer( tempVm,requestor,tempFile);
							readingLevel = 1;
							chosenVm = tempVm;
						}
					} else if (this.dbDataCenterId.contains(tempVm.getId()) && readingLevel <= 2 && requestor.getRegion() == tempVm.getRegion()) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							/** mets a jour le temps pour recup le file **/
							tempTime =estimateFileTransfer( tempVm,requestor,tempFile);
							readingLevel = 2;
							chosenVm = tempVm;
						}
					} else if (this.dbRackId.contains(tempVm.getId()) && readingLevel <= 3 && requestor.getRegion() == tempVm.getRegion() && requestor.getSubRegion() == tempVm.getSubRegion()&&Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000),this.getNbVmHost())==Math.floorDiv(Math.floorMod(tempVm.getHierName(), 1000),this.getNbVmHost())) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							/** mets a jour le temps pour recup le file **/
							tempTime =estimateFileTransfer( tempVm,requestor,tempFile);
							readingLevel = 3;
							chosenVm = tempVm;
						}
					}

				}
				
				// The per-VM count is kept against the VM the file is read from, not the VM that
				// asks for it.
				if (this.accessRateFileVm.get(idFile).containsKey(chosenVm.getId())) {
					this.accessRateFileVm.get(idFile).put(chosenVm.getId(),
							this.accessRateFileVm.get(idFile).get(chosenVm.getId()) + 1);
				} else {
					this.accessRateFileVm.get(idFile).put(chosenVm.getId(), 1);
				}

				// When readingLevel is 0, the file is looked up on the requestor's own storage, so
				// it must already be there.
				HarddriveStorageNew stor = (HarddriveStorageNew) chosenVm.getStorage();
				File currentFile = stor.getFile(fileName);

				/** mets a jour l'heure de derniere transaction du fichier -> permet de fonctionner sur fifo et lastus */
				currentFile.setTransactionTime(CloudSim.clock());

				/** on set = fifo */
				currentFile.setChecksum(currentFile.getChecksum() + 1);

				
				/** comptabilise le transfert selon le niveau de lecture */
				
				switch (readingLevel) {
				case 1:
					incrementInterRegionTransfer(currentFile.getSize());
					/**met a jour le max bandwidth */
					updateInterRegionDataTransfer(chosenVm,requestor,currentFile.getSize());
					break;

				case 2:
					incrementIntraRegionTransfer(currentFile.getSize());

					/**met a jour le max bandwidth */
					updateIntraRegionDataTransfer(chosenVm,requestor,currentFile.getSize());
					
					break;
				case 3:
					incrementIntraDatacenterTransfer(currentFile.getSize());
					/**met a jour le max bandwidth */
					updateIntraDCDataTransfer(chosenVm,requestor,currentFile.getSize());
					break;

				default:
					// error while transfering data
					System.out.println("Error while transfering data");
					break;
				}
				/** mets a jour le temps pour recup le file **/
				result[0]+= tempTime;
				/** ajoute le vm id au origin */
				result[1]=result[1]*this.OriginMultiFactor+chosenVm.getId();
			}
			return result;

		} else
			return result;

	}

	public double estimateEC(VmForBoruEC requestor, Cloudlet cl, List<String> requiredFiles,double fileTransferTime, long origin) {


		double EnergyConsumptionEstim = 0;
		/**pour recuperer les temps plus rapidement */
		for(int idFile=requiredFiles.size()-1;idFile>=0;idFile--) {
			String currentFile=requiredFiles.get(idFile);
			
			// The origin is unpacked from its lowest digit, so the loop runs over requiredFiles in
			// reverse to pair each file with its source. For example, 30007 gives 7 for the last
			// file and leaves 3 for the one before it.
			int currentOrigin = Math.floorMod(origin, this.OriginMultiFactor);
			origin = Math.floorDiv(origin, this.OriginMultiFactor);

	
			/** ICI ON RECUPERE LA CONSO EN FONCTION DU CL SIZE */
			if (idFile == requiredFiles.size() - 1) {
				EnergyConsumptionEstim += super.estimateExecutionEC(requestor, cl);
				requestor.incrementEnergyConsumed(EnergyConsumptionEstim);
			}

	

			int i = 0;
			/** recupere la vm qui a le fichier */
			VmForBoruEC vmSource; 
			 // This is a linear search for the source VM with no bound. The decoded id must belong
			 // to a VM in getVmList(), or get(i) runs past the end of the list.
			 do {
				vmSource= (VmForBoruEC) this.getVmList().get(i);
				i++;
			
			}while(vmSource.getId()!=currentOrigin);

			/**recupere la taille du file pour calculer l'energy **/
			HarddriveStorageNew stor = (HarddriveStorageNew) vmSource.getStorage();
			double currentFileSize = stor.getFile(currentFile).getSize();

			/**energy de requestor moins le temps ie idle time */
			
			if (vmSource.getId()==requestor.getId()) {
				double tempEnergy=energyConsumedFileTransferOnRequestor(vmSource, currentFileSize,true);
				EnergyConsumptionEstim += tempEnergy;
				vmSource.incrementEnergyConsumed(tempEnergy);

			} else {
				/**
				 * Prendre en compte cas out de region for db datacenters etc
				 */
				EnergyConsumptionEstim += energyConsumedFileTransferAnotherVM(vmSource, requestor,currentFileSize,fileTransferTime);

			}
		}
		
		return EnergyConsumptionEstim;
	}
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt,double fileSize,double fileTransferTime) {
		return energyConsumedFileTransferAnotherVM(src, tgt,fileSize,fileTransferTime,true);
	}
	/**
	 * With update false, the cost is only returned, and no VM or total is changed.
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt,double fileSize,double fileTransferTime,boolean update) {

		double ramECsrc = this.energyChar.getRamWriteVm(src.getId())
				* (fileSize / this.energyChar.getRamThputVm(src.getId()))
				+ this.energyChar.getRamReadVm(src.getId())
						* (fileSize / this.energyChar.getRamThputVm(src.getId()));
		double ramECtgt = this.energyChar.getRamWriteVm(tgt.getId())
				* (fileSize / this.energyChar.getRamThputVm(tgt.getId()));

		/** HDD READ CONSO SRC IF VM */
		double hddECsrc = this.energyChar.getHddReadVm(src.getId())
				* (fileSize / this.energyChar.getHddReadThput(src.getId())
						+ this.energyChar.getHddReadSeekTime(src.getId()));
		
		double nicECsrc =this.energyChar.getNicActVm(src.getId()) * (fileSize / this.energyChar.getNicThput(src.getId()));
		double nicECtgt =this.energyChar.getNicActVm(tgt.getId()) * (fileSize / this.energyChar.getNicThput(tgt.getId()));
		double networkECsrc=0;
		double networkECtgt=0;
		
		
		// Network energy depends on the distance. Within a datacenter, only the source switch is
		// charged. Within a region, both dc switches are charged. Between regions, both dc and
		// region switches are charged on each side.
		if (src.getRegion() == tgt.getRegion()) {
			if (src.getSubRegion() == tgt.getSubRegion()) {
				/** Transfert in DC */
				
				networkECsrc+= this.energyChar.getSwitchDcActVm(src.getId()) * this.energyChar.getSwitchDcNbPort(src.getId()) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			} else {
				/** Transfert in Region */
				networkECsrc+= this.energyChar.getSwitchDcActVm(src.getId()) * this.energyChar.getSwitchDcNbPort(src.getId()) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				networkECtgt+= this.energyChar.getSwitchDcActVm(tgt.getId()) * this.energyChar.getSwitchDcNbPort(tgt.getId()) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
		} else {

			/** Transfert inter region */
			networkECsrc+= (this.energyChar.getSwitchDcActVm(src.getId()) * this.energyChar.getSwitchDcNbPort(src.getId())+this.energyChar.getSwitchRegActVm(src.getId())* this.energyChar.getSwitchRegNbPort(src.getId()))  * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			networkECtgt+= (this.energyChar.getSwitchDcActVm(tgt.getId()) * this.energyChar.getSwitchDcNbPort(tgt.getId())+this.energyChar.getSwitchRegActVm(tgt.getId())* this.energyChar.getSwitchRegNbPort(tgt.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			
		}
		if(update) {
			src.incrementEnergyConsumed(ramECsrc + hddECsrc+nicECsrc+networkECsrc);
			tgt.incrementEnergyConsumed(ramECtgt + nicECtgt+networkECtgt);
			
			/**
			 * ici si le bblue est inclue le calul est different 
			 */
			if(this.addDbEnergy) {
				
				setTotalRamEnergy(getTotalRamEnergy() + ramECsrc + ramECtgt);
				setTotalHddEnergy(getTotalHddEnergy() + hddECsrc);
				setTotalNicEnergy(getTotalNicEnergy() + (nicECsrc + nicECtgt));
				setTotalNetworkEnergy(getTotalNetworkEnergy() + (networkECsrc + networkECtgt));
				
				this.energyChar.updateTotalHddEnergy(hddECsrc,src.getId());
				this.energyChar.updateTotalRamEnergy(ramECsrc,src.getId());
				this.energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				this.energyChar.updateTotalNicEnergy((nicECsrc),src.getId());
				this.energyChar.updateTotalNicEnergy((nicECtgt),tgt.getId());
				this.energyChar.updateTotalNetworkEnergy((networkECsrc),src.getId());
				this.energyChar.updateTotalNetworkEnergy((networkECtgt),tgt.getId());
				
				
			}else {
				if(this.dbRackId.contains(src.getId())) {
					
					incrementEnergyConsum(ramECsrc + hddECsrc+nicECsrc+networkECsrc);
					setTotalRamEnergy(getTotalRamEnergy() + ramECsrc);
					setTotalHddEnergy(getTotalHddEnergy() + hddECsrc);
					setTotalNicEnergy(getTotalNicEnergy() + (nicECsrc));
					setTotalNetworkEnergy(getTotalNetworkEnergy() + (networkECsrc));
					this.energyChar.updateTotalHddEnergy(hddECsrc,src.getId());
					this.energyChar.updateTotalRamEnergy(ramECsrc,src.getId());
					this.energyChar.updateTotalNicEnergy((nicECsrc),src.getId());
					this.energyChar.updateTotalNetworkEnergy((networkECsrc),src.getId());
				}
				
				setTotalRamEnergy(getTotalRamEnergy() + ramECtgt);
				setTotalNicEnergy(getTotalNicEnergy() + (nicECtgt));
				setTotalNetworkEnergy(getTotalNetworkEnergy() + (networkECtgt));
				incrementEnergyConsum(ramECtgt + nicECtgt+networkECtgt);

				this.energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				this.energyChar.updateTotalNicEnergy((nicECtgt),tgt.getId());
				this.energyChar.updateTotalNetworkEnergy((networkECtgt),tgt.getId());
			}
			
		}
		
		return ramECsrc + ramECtgt + hddECsrc+nicECsrc+nicECtgt+networkECsrc+networkECtgt;
		
	}
	/**
	 * update les nrj acc -> pas besud e currenmt ram requested
	 */
	protected double estimateECPlacement(VmForBoruEC requestor, VmForBoruEC chosenVm, double fileSize,int place) {
		return estimateECPlacement( requestor, chosenVm, fileSize, place,true);
	}
	/**
	 * When source and target are the same VM, only the local RAM read and HDD write are charged,
	 * with no network. The returned sum covers the same parts that are booked when update is
	 * true.
	 */
	protected double estimateECPlacement(VmForBoruEC src, VmForBoruEC tgt, double fileSize,int place,boolean update) {
		double ramEC = 0;
		double hddEC = 0;
		if (src.getId() == tgt.getId()) {
			ramEC=this.energyChar.getRamReadVm(src.getId()) * (fileSize / this.energyChar.getRamThputVm(src.getId()));
			hddEC = this.energyChar.getHddWriteVm(src.getId())
					* (fileSize / this.energyChar.getHddWriteThput(src.getId())
							+ this.energyChar.getHddWriteSeekTime(src.getId()));
			if(update) {
				setTotalRamEnergy(getTotalRamEnergy() + ramEC);
				setTotalHddEnergy(getTotalHddEnergy() + hddEC);
				

				this.energyChar.updateTotalHddEnergy(hddEC,src.getId());
				this.energyChar.updateTotalRamEnergy(ramEC,src.getId());
				

				incrementEnergyConsum((ramEC) + (hddEC));
				src.incrementEnergyConsumed((ramEC + hddEC));
			}
			return ramEC + hddEC;
			
		} else {

			double ramECsrc=0;
			double ramECtgt=0;
			double hddECtgt=0;
			double nicECtgt=0;
			double nicECsrc=0;
			double networkECsrc=0;
			double networkECtgt=0;
			
			
			ramECsrc = this.energyChar.getRamReadVm(src.getId()) * (fileSize / this.energyChar.getRamThputVm(src.getId()));
			ramECtgt = this.energyChar.getRamWriteVm(tgt.getId())
					* (fileSize / this.energyChar.getRamThputVm(tgt.getId()))
					+ this.energyChar.getRamReadVm(tgt.getId())
							* (fileSize / this.energyChar.getRamThputVm(tgt.getId()));
			hddECtgt = this.energyChar.getHddWriteVm(tgt.getId())
					* (fileSize / this.energyChar.getHddWriteThput(tgt.getId())
							+ this.energyChar.getHddWriteSeekTime(tgt.getId()));
			

			/** NETWORK CONS CALCULE */
			
			nicECtgt = this.energyChar.getNicActVm(tgt.getId())* (fileSize / this.energyChar.getNicThput(tgt.getId()));
			nicECsrc=this.energyChar.getNicActVm(src.getId())* (fileSize / this.energyChar.getNicThput(src.getId()));
			

			if (src.getRegion() == tgt.getRegion()) {
				if (src.getSubRegion() == tgt.getSubRegion()) {
					/** Transfert in DC */
					
					networkECsrc+= this.energyChar.getSwitchDcActVm(src.getId()) * this.energyChar.getSwitchDcNbPort(src.getId()) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				} else {
					/** Transfert in Region */
					networkECsrc+= this.energyChar.getSwitchDcActVm(src.getId()) * this.energyChar.getSwitchDcNbPort(src.getId()) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
					networkECtgt+= this.energyChar.getSwitchDcActVm(tgt.getId()) * this.energyChar.getSwitchDcNbPort(tgt.getId()) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				}
			} else {

				/** Transfert inter region */
				networkECsrc+= (this.energyChar.getSwitchDcActVm(src.getId()) * this.energyChar.getSwitchDcNbPort(src.getId())+this.energyChar.getSwitchRegActVm(src.getId())* this.energyChar.getSwitchRegNbPort(src.getId()))  * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				networkECtgt+= (this.energyChar.getSwitchDcActVm(tgt.getId()) * this.energyChar.getSwitchDcNbPort(tgt.getId())+this.energyChar.getSwitchRegActVm(tgt.getId())* this.energyChar.getSwitchRegNbPort(tgt.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
			
			if(update) {
				src.incrementEnergyConsumed(ramECsrc + nicECsrc+networkECsrc);
				tgt.incrementEnergyConsumed(ramECtgt + hddECtgt +nicECtgt+networkECtgt);
				
				/**
				 * ici si le bblue est inclue le calul est different 
				 */
				if(this.addDbEnergy) {
					
					setTotalRamEnergy(getTotalRamEnergy() + ramECsrc + ramECtgt);
					setTotalHddEnergy(getTotalHddEnergy() + hddECtgt);
					setTotalNicEnergy(getTotalNicEnergy() + (nicECtgt+nicECsrc));
					setTotalNetworkEnergy(getTotalNetworkEnergy() + (networkECsrc + networkECtgt));
					
					this.energyChar.updateTotalHddEnergy(hddECtgt,tgt.getId());
					this.energyChar.updateTotalRamEnergy(ramECsrc,src.getId());
					this.energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
					this.energyChar.updateTotalNicEnergy((nicECsrc),src.getId());
					this.energyChar.updateTotalNicEnergy((nicECtgt),tgt.getId());
					this.energyChar.updateTotalNetworkEnergy((networkECsrc),src.getId());
					this.energyChar.updateTotalNetworkEnergy((networkECtgt),tgt.getId());
					
					
					incrementEnergyConsum(ramECsrc + ramECtgt + (hddECtgt) + nicECtgt+nicECsrc+networkECsrc+networkECtgt);
				}else {
					if(this.dbRackId.contains(tgt.getId())) {
						
						setTotalRamEnergy(getTotalRamEnergy() + ramECtgt);
						setTotalHddEnergy(getTotalHddEnergy() + hddECtgt);
						setTotalNicEnergy(getTotalNicEnergy() + ( nicECtgt));
						this.energyChar.updateTotalHddEnergy(hddECtgt,tgt.getId());
						this.energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
						this.energyChar.updateTotalNicEnergy((nicECtgt),tgt.getId());
						this.energyChar.updateTotalNetworkEnergy((networkECtgt),tgt.getId());
						 
						incrementEnergyConsum(hddECtgt+ramECtgt + nicECtgt+networkECtgt);
						
					}
					setTotalRamEnergy(getTotalRamEnergy() + ramECsrc);
					setTotalNicEnergy(getTotalNicEnergy() + (nicECsrc));
					this.energyChar.updateTotalRamEnergy(ramECsrc,src.getId());

					this.energyChar.updateTotalNicEnergy((nicECsrc),src.getId());
					this.energyChar.updateTotalNetworkEnergy((networkECsrc),src.getId());
					incrementEnergyConsum( ramECsrc + nicECsrc+networkECsrc);
				}
					
			}
			
			return ramECsrc + ramECtgt + hddECtgt+nicECtgt+nicECsrc+networkECsrc+networkECtgt;
		}

	
	}
	@Override
	protected double updateIdleEnergyConsumed() {
		/** UPDATE ENERGY CONSUMED VM */
		double ramIdle = 0;
		double nicIdle = 0;
		double hddIdle = 0;
		double cpuIdle = 0;
		double networkIdle =0;
		// ici je comptabilise l'energie consommee par les VMs
		int i = 0;
		
		
		for (Vm chosenVm : getVmList()) {

			double valueProp;

			// Sleeping VMs pay idle energy scaled by sleepEnergyProp. Active VMs with requested
			// RAM also add the elapsed time to their last-execution counter.
			if (activeVmList.contains(chosenVm)) {
				valueProp = 1;

				if (chosenVm.getCurrentRequestedRam() > 0) {
					// mets a jour le temps de derniere execution de la vm
					this.lastExecutionByVm.set(chosenVm.getId(),
							this.lastExecutionByVm.get(chosenVm.getId()) + (CloudSim.clock() - this.lastClockValue));
				}

			} else {
				valueProp = sleepEnergyProp;
			}

			// The VM is fetched by position i, which is the same VM as chosenVm because both walk
			// getVmList in order.
			VmForBoruEC tempVm = (VmForBoruEC) this.getVmList().get(i);

			// The VM id is used as the profile id, which matches the ids remapped in
			// sendVmEnergyProfile.
			int profileId = chosenVm.getId();
			/** VM = amplitude *(powIdleVM) + pow dynamique VM **/

			/**
			 * ICI J'AI BESOIN DE SAVOIR SI LE VM EST ALLUME REQ VALUE RAM ETC ETC
			 * 
			 * faudrait une fonction pir savoir si vm eteint ou allum
			 */

			double tempRamIdle = (this.energyChar.getRamIdleVm(profileId))
					* (CloudSim.clock() - this.lastClockValue) * valueProp;
			double tempNicIdle = (this.energyChar.getNicIdleVm(profileId))
					* (CloudSim.clock() - this.lastClockValue) * valueProp;
			double tempCpuIdle = (this.energyChar.getCpuIdleVm(profileId))
					* (CloudSim.clock() - this.lastClockValue) * valueProp;
			double tempHddIdle = (this.energyChar.getHddIdleVm(profileId))
					* (CloudSim.clock() - this.lastClockValue) * valueProp;
			double tempNetworkIdle = (this.energyChar.getSwitchDcIdleVm(profileId))
					* (CloudSim.clock() - this.lastClockValue)+(this.energyChar.getSwitchRegIdleVm(profileId))
					* (CloudSim.clock() - this.lastClockValue);
			
			

			// Each VM's own energy always includes its idle share. Only the totals below leave out
			// the central and datacenter dbs.
			tempVm.incrementEnergyConsumed(tempRamIdle + tempNicIdle + tempCpuIdle + tempHddIdle);
			/** ici on ne comptabilise pas dans le totalRam les serveur BB qui ne devrait pas etre prit en compte */
			if((tempVm.getId()==this.dbCentralId || this.dbDataCenterId.contains(tempVm.getId()))&&!this.addDbEnergy) {
				
				tempRamIdle = 0;
				tempNicIdle = 0;
				tempCpuIdle = 0;
				tempHddIdle = 0;
				tempNetworkIdle=0;
				
				
			}
			this.energyChar.updateTotalRamEnergy(tempRamIdle, profileId);
			this.energyChar.updateTotalNicEnergy((tempNicIdle), profileId);
			this.energyChar.updateTotalCpuEnergy(tempCpuIdle, profileId);
			this.energyChar.updateTotalHddEnergy(tempHddIdle, profileId);
			this.energyChar.updateTotalNetworkEnergy(tempNetworkIdle, profileId);
			

			ramIdle += tempRamIdle;
			nicIdle += tempNicIdle;
			cpuIdle += tempCpuIdle;
			hddIdle += tempHddIdle;
			networkIdle+=tempNetworkIdle;

			i++;
		}

		setTotalRamEnergy(getTotalRamEnergy() + ramIdle);
		setTotalHddEnergy(getTotalHddEnergy() + hddIdle);
		setTotalNicEnergy(getTotalNicEnergy() + (nicIdle));
		setTotalCpuEnergy(getTotalCpuEnergy() + cpuIdle);
		setTotalNetworkEnergy(getTotalNetworkEnergy()+networkIdle);

		// This must be updated only after every VM has used the old value, or the elapsed interval
		// would be zero.
		this.lastClockValue = CloudSim.clock();

		/** Met a jour les vms non utilise */
		deactivateVm();

		incrementEnergyConsum(ramIdle + nicIdle + hddIdle + cpuIdle+networkIdle);
		
		// The energy file is written only when the integer clock is a multiple of the writing
		// frequency.
		if (Math.floorMod((int) CloudSim.clock(), this.energyChar.getWritingFreq()) == 0) {
			this.energyChar.printEnergyVmfile(this.lastClockValue);
		}
		// The returned value includes networkIdle, which is also added to the totals above.
		return ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle;
	}
	
	public int getOriginMultiFactor() {
		return OriginMultiFactor;
	}
	public void setOriginMultiFactor(int originMultiFactor) {
		OriginMultiFactor = originMultiFactor;
	}
	
	public double getAccessRateThFile() {
		return accessRateThFile;
	}
	public void setAccessRateThFile(double accessRateThFile) {
		this.accessRateThFile = accessRateThFile;
	}
	public int getMinAccessFileTh() {
		return minAccessFileTh;
	}
	public void setMinAccessFileTh(int minAccessFileTh) {
		this.minAccessFileTh = minAccessFileTh;
	}

}
