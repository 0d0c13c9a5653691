/*
 * Simulates a CloudSim datacenter whose cloudlets read files from central, per-datacenter and
 * per-rack DB VMs, choosing the cheapest reachable copy, copying popular files one tier closer and
 * charging component energy to VMs and totals. Setup runs in order: sendFile assigns file ids,
 * sendDBId sorts DB VMs into tiers and seeds their access counters, the profile calls append DB
 * profile ids, and the VM-profile calls map DB VMs onto them. On each submission,
 * predictFileTransferTimeBoru counts accesses and packs the source ids, estimateEC unpacks them to
 * charge transfer energy, and processingStrategy may copy files, adding the copy time to the
 * scheduler delay.
 */
package torriLor;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;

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
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.CloudletSchedulerTimeSharedUpdate;
import setup.HarddriveStorageNew;
import setup.VmForBoruEC;

/**
 * Uses the energyChar, priceChar, activeVmList, lastExecutionByVm and sleepEnergyProp state
 * inherited from DatacenterSLO. The inherited VM list must contain every DB VM, or the origin
 * lookups in estimateEC fail.
 */
public class DatacenterSLOBoruUnTh extends DatacenterSLO{


	/**
	 * Base for packing DB VM ids into one number: each id is one digit in base 10000, so ids must
	 * be below this value to unpack correctly. With ids 3 and then 7 the packed value is 3*10000+7
	 * = 30007.
	 */
	int OriginMultiFactor = 10000;

	private List<Integer> dbDataCenterId; // Vm Ids of the datacenter-level DBs
	private List<Integer> dbRackId; // Vm Ids of the rack-level DBs
	private int dbCentralId; // Vm Id for the central DB
	private Map<String, Integer> fileIdMap; //HashMap to provide a match between file name and file Id
	private Map<Integer, Integer> accessRateFile; // File access count based on file Id
	private Map<Integer, Map<Integer, Integer>> accessRateFileVm; // file access by Vm  
	private Map<Cloudlet, double[]> cloudletMap; // HashMap to know what are the CL that are processing and what file they are processing
	/**
	 * DB VMs in the order sendDBId received them; predictFileTransferTimeBoru scans them in this
	 * order, which affects which tiers are still eligible and which copy is chosen.
	 */
	private List<VmForBoruEC> dbList; 
	/**
	 * Region and datacenter sizes used to scale the central and datacenter DB power profiles in
	 * updateVmPowerValueDbCentral.
	 */
	private int nbDcPerRegion,nbVmPerDc;
	private double accessRateThFile;
	/**
	 * A file's global access count must exceed this before processingStrategy considers copying
	 * it; a copy resets that count to 0.
	 */
	private int minAccessFileTh;
	/**
	 * Central-DB traffic of a region, summed over in-flight transfers, must exceed this before a
	 * rack DB other than the least-loaded one may receive a copy.
	 */
	private double gatewayTh;
	/**
	 * When false, the energy that central and datacenter DB VMs spend idle, as transfer sources or
	 * as copy targets stays on the VMs but is not added to the datacenter totals.
	 */
	private boolean addDbEnergy;

	// Profile Ids of the Vms that represent the DBs
	private int dbCentralProfilId;
	/**
	 * Profile ids of the datacenter DBs, parallel by index to dbDataCenterId; each profile call
	 * rebuilds this list.
	 */
	private List<Integer> dbDatacenterProfilId;
	
	/**
	 * Simulation time of the last idle-energy accrual; updateIdleEnergyConsumed charges the
	 * interval since this value.
	 */
	private double lastClockValue;


	/**
	 * Fixed amount added twice to each transfer's size when processingStrategy tallies bandwidth
	 * per DB; with qSize 2, a cloudlet file size of 300 counts as 304.
	 */
	private int qSize;


	private int cheat;
	/**
	 * Transfer times above this value are recorded with a size of 0 in the inter-region,
	 * intra-region and intra-datacenter transfer counters.
	 */
	private int cheatVal = 18000;




	/**
	 * Passes false and an empty file name to the superclass, installs an empty VM list and creates
	 * all collections; it throws if the characteristics report no PEs.
	 */
	public DatacenterSLOBoruUnTh(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double SchedulingInterval, int nbVmperhost, int nbRegion, int nbDcPerRegion, int nbVmPerDc)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, SchedulingInterval, nbVmperhost, false, "");
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(SchedulingInterval);
		setVmList(new ArrayList<Vm>());
		this.nbDcPerRegion=nbDcPerRegion;
		this.nbVmPerDc=nbVmPerDc;
		// The send* methods write into the collections created here, so this call must come before
		// any of them.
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
	 * Like the first constructor, but forwards choice with a data file path built from the
	 * datacenter name, so a datacenter named DC1 gives ./data/DataPEPRECDC1.csv. It leaves the VM
	 * list as the superclass set it.
	 */
	public DatacenterSLOBoruUnTh(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double SchedulingInterval, int nbVmperhost, int nbRegion, int nbDcPerRegion, int nbVmPerDc, boolean choice)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, SchedulingInterval, nbVmperhost, choice, "./data/DataPEPREC"+name+".csv");
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(SchedulingInterval);
		this.nbDcPerRegion=nbDcPerRegion;
		this.nbVmPerDc=nbVmPerDc;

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
	 * Same as the previous constructor, except that the caller supplies the data file path.
	 */
	public DatacenterSLOBoruUnTh(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double SchedulingInterval, int nbVmperhost, int nbRegion, int nbDcPerRegion, int nbVmPerDc, boolean choice, String nameFiles)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, SchedulingInterval, nbVmperhost, choice, nameFiles);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(SchedulingInterval);
		this.nbDcPerRegion=nbDcPerRegion;
		this.nbVmPerDc=nbVmPerDc;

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
	 * Creates empty collections and sets the default thresholds. Each constructor calls it once;
	 * calling it again would drop all file ids, counters and in-flight transfers.
	 */
	private void setPowerValueBoru () {
		dbDataCenterId = new ArrayList<Integer>();
		dbRackId = new ArrayList<Integer>();
		fileIdMap = new HashMap<String, Integer>();
		accessRateFile = new HashMap<Integer, Integer>();
		accessRateFileVm = new HashMap<Integer, Map<Integer,Integer>>();
		cloudletMap = new HashMap<Cloudlet, double[]>(); //double 0 origin 1 end of file transfer
		dbList = new ArrayList<VmForBoruEC>();

		minAccessFileTh = 30;
		accessRateThFile = 0.01;
		gatewayTh = 100;
		
		qSize = 2;

		lastClockValue = 0;
		
		addDbEnergy = false;

	}
	
	/**
	 * Getter and setter for addDbEnergy; see that field for what it switches.
	 */
	public boolean isAddBddEnergy() {
		return addDbEnergy;
	}
	
	public void setAddBddEnergy(boolean addBddEnergy) {
		this.addDbEnergy = addBddEnergy;
	}

	/**
	 * Assigns file ids by list position, starting at 0, and zeroes their counters. It must run
	 * before sendDBId, which seeds per-DB counters only for ids already present. A repeated file
	 * name maps to its last position, leaving the earlier id with counters that no name reaches.
	 */
	public void sendFile(List<File> files) {
		int i = 0;
		for (File file : files) {
			fileIdMap.put(file.getName(), i);
			accessRateFile.put(i, 0);
			accessRateFileVm.put(i, new HashMap<Integer, Integer>());
			i++;
		}
	}

	/**
	 * Sorts DB VMs into tiers by checking the region, then the subregion, then hierName. Region 1
	 * makes the central DB, and a later match replaces its id. Subregion 1 makes a datacenter DB,
	 * and a hierName equal to 1 modulo 1000, such as 2001, makes a rack DB. Other VMs are skipped.
	 */
	public void sendDBId(List<VmForBoruEC> vmlist) {

		for (Vm vm : vmlist) {

			if(vm.getRegion() == 1) {
				dbCentralId = vm.getId();
				dbList.add((VmForBoruEC) vm);

				// Each DB starts with a zero access count for every registered file, so
				// processingStrategy can compare counts across DBs.
				for (int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(dbCentralId, 0);
				}
			}
			else if (vm.getSubRegion() == 1) {
				dbDataCenterId.add(vm.getId());
				dbList.add((VmForBoruEC) vm);

				for (int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
			}
			else if(Math.floorMod(vm.getHierName(), 1000)==1) {
				dbRackId.add(vm.getId());
				dbList.add((VmForBoruEC) vm);

				for (int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}

			}
		}

	}


	/**
	 * Appends one profile for the central DB and one per datacenter DB, then stores the map and
	 * derives per-VM power values. New ids continue after the largest key: with keys 0, 1 and 2,
	 * the central DB gets 3 and two datacenter DBs get 4 and 5.
	 */
	@Override
	public void sendEnergyProfils(HashMap<Integer, Double[]> profils) {

		Double[] tempRegionProfile, dbRegionProfil = new Double[25], tempDatacenterProfile, dbDatacenterProfil;
		// The key snapshot is taken before any insertion, so the copies below cycle only over the
		// original profiles.
		List<Integer> keyProfils = new ArrayList<>(profils.keySet());
		int maxValKey = 0;

		for (int keyVal : keyProfils) {
			if (maxValKey < keyVal) {
				maxValKey = keyVal;
			}
		}

		maxValKey++;
		dbCentralProfilId = maxValKey;

		// Creating and adding profil for DB
		tempRegionProfile = profils.get(keyProfils.get(0)); // We take the first region profile
		// The copy assumes a profile of at most 25 values; a longer one overruns dbRegionProfil.
		int i = 0;
		for (double val : tempRegionProfile) {
			dbRegionProfil[i] = val;
			i++;
		}

		profils.put(maxValKey, dbRegionProfil);

		// Creating and adding profil for DB in Datacenters' level based on an Region profil
		dbDatacenterProfilId = new ArrayList<Integer>();

		for (i=0; i<dbDataCenterId.size();i++) {
			maxValKey++;
			// Datacenter DB i copies original profile i modulo the number of originals; with 3
			// originals, DB index 3 reuses the first one again.
			tempDatacenterProfile = profils.get(keyProfils.get(Math.floorMod(i, keyProfils.size())));

			dbDatacenterProfil = new Double[25];
			int idVal = 0;
			for (double val : tempDatacenterProfile) {
				dbDatacenterProfil[idVal] = val;
				idVal++;
			}

			dbDatacenterProfilId.add(maxValKey);
			profils.put(maxValKey, dbDatacenterProfil);
		}

		// setPowerValue receives the extended map before the per-VM values are derived from it.
		energyChar.setPowerValue(profils);

		updateVmPowerValueDbCentral(profils);


	}

	/**
	 * Splits each profile array into named fields and turns host-level power figures into per-VM
	 * shares. The arrays are sized by the number of profiles and indexed by profile id. Ids must
	 * therefore run from 0 to size-1 without gaps, which the appended DB ids keep when the
	 * original keys do.
	 */
	public void updateVmPowerValueDbCentral(HashMap<Integer, Double[]> profils) {
		int i;
		int[] cpuNbCore = new int[profils.size()], nbRam = new int[profils.size()], nbChannel = new int[profils.size()];
		double[] cpuIdlePow = new double[profils.size()], cpuPeakPow = new double[profils.size()],
				cpuActiveVm = new double[profils.size()], cpuIdleVm = new double[profils.size()];
		double[] ramIdlePow = new double[profils.size()], ramReadPow = new double[profils.size()],
				ramWritePow = new double[profils.size()], ramThput = new double[profils.size()],
				ramIdleVm = new double[profils.size()], ramReadVm = new double[profils.size()], 
				ramWriteVm = new double[profils.size()], ramThputVm = new double[profils.size()];
		double[] nicIdlePow = new double[profils.size()], nicActPow = new double[profils.size()],
				nicThput = new double[profils.size()], nicIdleVm = new double[profils.size()], nicActVm = new double[profils.size()];
		double[] hddIdlePow = new double[profils.size()], hddReadPow = new double[profils.size()],
				hddWritePow = new double[profils.size()], hddReadSeekTime = new double[profils.size()],
				hddWriteSeekTime = new double[profils.size()], hddReadThput = new double[profils.size()],
				hddWriteThput = new double[profils.size()], hddIdleVm = new double[profils.size()],
				hddReadVm = new double[profils.size()], hddWriteVm = new double[profils.size()];
		double[] switchDcIdlePow = new double[profils.size()], switchDcNbPort = new double[profils.size()],
				switchDcActPow = new double[profils.size()],
				switchRegIdlePow = new double[profils.size()], switchRegNbPort = new double[profils.size()],
				switchRegActPow = new double[profils.size()];
		double[] switchDcIdleVm = new double[profils.size()], switchDcActVm = new double[profils.size()],
				switchDcNbPortVm = new double[profils.size()], switchRegIdleVm = new double[profils.size()], 
				switchRegActVm = new double[profils.size()], switchRegNbPortVm = new double[profils.size()];

		// Fields are read from 25 fixed slots: CPU idle, peak and cores; RAM modules and channels;
		// RAM idle, read, write and throughput; NIC idle, active and throughput; HDD idle, read
		// and write power, seek times and throughputs; then the DC and region switch idle, active
		// and port values.
		for (int profileId : profils.keySet()) {
			i = 0;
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

			ramThput[profileId] = profils.get(profileId)[i];
			i++;

			nicIdlePow[profileId] = profils.get(profileId)[i];
			i++;

			nicActPow[profileId] =  profils.get(profileId)[i];
			i++;

			nicThput[profileId] =  profils.get(profileId)[i];
			i++;

			hddIdlePow[profileId] = profils.get(profileId)[i];
			i++;

			hddReadPow[profileId] = profils.get(profileId)[i];
			i++;

			hddWritePow[profileId] = profils.get(profileId)[i];
			i++;

			hddReadSeekTime[profileId] = profils.get(profileId)[i];
			i++;

			hddWriteSeekTime[profileId] = profils.get(profileId)[i];
			i++;

			hddReadThput[profileId] = profils.get(profileId)[i];
			i++;

			hddWriteThput[profileId] = profils.get(profileId)[i];
			i++;

			switchDcIdlePow[profileId] = profils.get(profileId)[i];
			i++;

			switchDcActPow[profileId] = profils.get(profileId)[i];
			i++;

			switchDcNbPort[profileId] = profils.get(profileId)[i];
			i++;

			switchRegIdlePow[profileId] = profils.get(profileId)[i];
			i++;

			switchRegActPow[profileId] = profils.get(profileId)[i];
			i++;

			switchRegNbPort[profileId] = profils.get(profileId)[i];
			i++;
		}

		// Writing profil for each Vm based on each profil of the DBs
		for (int profileId = 0; profileId < profils.size(); profileId++) {
			double multiplierFactor = 1;
			int nbVmHost = super.getNbVmHost();
			int nbVmDc = energyChar.getNbVmDc(),
				nbVmReg = energyChar.getNbVmReg();

			// The central DB is charged as a whole region of VMs and pays full host,
			// datacenter-switch and region-switch idle power. A datacenter DB is charged as one
			// datacenter and still shares the region switch.
			if (profileId == dbCentralProfilId) {
				// The division is done in double. With 2 DCs of 10 VMs and 4 VMs per host it gives
				// 20/4 = 5, and any remainder is kept.
				multiplierFactor *= (double) (nbDcPerRegion * nbVmPerDc)/(super.getNbVmHost());
				nbVmHost = 1;
				nbVmDc = 1;
				nbVmReg = 1;
			}
			else if (dbDatacenterProfilId.contains(profileId)) {
				// For example, 10 VMs per datacenter and 4 per host give a factor of 2.5.
				multiplierFactor *= (double) (nbVmPerDc)/(super.getNbVmHost());
				nbVmHost = 1;
				nbVmDc = 1;
			}

			// Idle CPU power is charged per group of cores. With 8 cores and 10 VMs per host,
			// floorDiv(9,8)+1 = 2, so each VM gets 2*idle/10; with 4 VMs per host it gets idle/4.
			// For a DB profile nbVmHost is 1, which gives factor*idle.
			cpuIdleVm[profileId] = multiplierFactor * (Math.floorDiv(nbVmHost-1, cpuNbCore[profileId])+1) * (cpuIdlePow[profileId] / nbVmHost);
			// Active CPU power is the peak-minus-idle range per core, scaled by the multiplier.
			cpuActiveVm[profileId] = multiplierFactor * ((cpuPeakPow[profileId] - cpuIdlePow[profileId]) / cpuNbCore[profileId]);
			ramIdleVm[profileId] = multiplierFactor * (ramIdlePow[profileId] * nbRam[profileId]) / nbVmHost;
			ramReadVm[profileId] = multiplierFactor * (ramReadPow[profileId] - ramIdlePow[profileId]) * nbRam[profileId];
			ramWriteVm[profileId] = multiplierFactor * (ramWritePow[profileId] - ramIdlePow[profileId]) * nbRam[profileId];
			ramThputVm[profileId] = multiplierFactor * ramThput[profileId] * nbChannel[profileId];
			nicIdleVm[profileId] = multiplierFactor * nicIdlePow[profileId] / nbVmHost;
			nicActVm[profileId] = multiplierFactor * (nicActPow[profileId] - nicIdlePow[profileId]);
			hddIdleVm[profileId] = multiplierFactor * hddIdlePow[profileId] / nbVmHost;
			hddReadVm[profileId] = multiplierFactor * (hddReadPow[profileId] - hddIdlePow[profileId]);
			hddWriteVm[profileId] = multiplierFactor * (hddWritePow[profileId] - hddIdlePow[profileId]);
			// Switch idle power is divided by the VM count but not scaled by the multiplier.
			switchDcIdleVm[profileId] = switchDcIdlePow[profileId] / nbVmDc;
			switchDcActVm[profileId] = multiplierFactor * (switchDcActPow[profileId] - switchDcIdlePow[profileId]) / switchDcNbPort[profileId];
			// Ports per VM round up: 48 ports over 10 VMs give ceil(4.8) = 5.
			switchDcNbPortVm[profileId] = Math.ceil(switchDcNbPort[profileId] / nbVmDc);
			switchRegIdleVm[profileId] = switchRegIdlePow[profileId] / nbVmReg;
			switchRegActVm[profileId] = multiplierFactor * (switchRegActPow[profileId] - switchRegIdlePow[profileId]) / switchRegNbPort[profileId];
			switchRegNbPortVm[profileId] = Math.ceil(switchRegNbPort[profileId] / nbVmReg);
		}

		energyChar.setCpuIdleVm(cpuIdleVm);
		energyChar.setCpuActiveVm(cpuActiveVm);
		energyChar.setRamIdleVm(ramIdleVm);
		energyChar.setRamReadVm(ramReadVm);
		energyChar.setRamWriteVm(ramWriteVm);
		energyChar.setRamThputVm(ramThputVm);
		energyChar.setNicIdleVm(nicIdleVm);
		energyChar.setNicActVm(nicActVm);
		energyChar.setHddIdleVm(hddIdleVm);
		energyChar.setHddReadVm(hddReadVm);
		energyChar.setHddWriteVm(hddWriteVm);
		energyChar.setSwitchDcIdleVm(switchDcIdleVm);
		energyChar.setSwitchDcActVm(switchDcActVm);
		energyChar.setSwitchDcNbPortVm(switchDcNbPortVm);
		energyChar.setSwitchRegIdleVm(switchRegIdleVm);
		energyChar.setSwitchRegActVm(switchRegActVm);
		energyChar.setSwitchRegNbPortVm(switchRegNbPortVm);
	}

	/**
	 * Points the central and datacenter DB VMs at their appended profiles. replace changes only VM
	 * ids already in the map, and datacenter DB ids are paired with profile ids by list position.
	 * The ids come from whichever of sendEnergyProfils or sendPriceProfils ran last, since both
	 * write the same fields.
	 */
	@Override
	public void sendVmEnergyProfile(HashMap<Integer, Integer> vmProfile) {
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i=0;
		for (int dbDcId : dbDataCenterId) {
			vmProfile.replace(dbDcId, dbDatacenterProfilId.get(i));
			i++;
		}
		energyChar.setVmProfile(vmProfile);

	}


	/**
	 * Uses the same id scheme as sendEnergyProfils, for six-value price profiles. It overwrites
	 * dbCentralProfilId and dbDatacenterProfilId; these agree with the energy ids when both maps
	 * share the same largest key.
	 */
	@Override
	public void sendPriceProfils(HashMap<Integer, Double[]> profils) {

		Double[] tempRegionProfile, dbRegionProfil = new Double[6], tempDatacenterProfile, dbDatacenterProfil;
		List<Integer> keyProfils = new ArrayList<>(profils.keySet());
		int maxValKey = 0;

		for (int keyVal : keyProfils) {
			if (maxValKey < keyVal) {
				maxValKey = keyVal;
			}
		}

		maxValKey++;
		dbCentralProfilId = maxValKey;

		// Creating and adding profil for DB
		tempRegionProfile = profils.get(keyProfils.get(0)); // We take the first region profile
		// Price profiles longer than six values overrun this copy.
		int i = 0;
		for (double val : tempRegionProfile) {
			dbRegionProfil[i] = val;
			i++;
		}

		profils.put(maxValKey, dbRegionProfil);

		// Creating and adding profil for DB in Datacenters' level based on an Region profil
		dbDatacenterProfilId = new ArrayList<Integer>();

		for (i=0; i<dbDataCenterId.size();i++) {
			maxValKey++;
			tempDatacenterProfile = profils.get(keyProfils.get(Math.floorMod(i, keyProfils.size())));

			dbDatacenterProfil = new Double[6];
			int idVal = 0;
			for (double val : tempDatacenterProfile) {
				dbDatacenterProfil[idVal] = val;
				idVal++;
			}

			dbDatacenterProfilId.add(maxValKey);
			profils.put(maxValKey, dbDatacenterProfil);
		}

		priceChar.setPricesValue(profils);

	}

	/**
	 * Same mapping as sendVmEnergyProfile, applied to the price profiles.
	 */
	@Override
	public void sendVmPriceProfile(HashMap<Integer, Integer> vmProfile) {
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i=0;
		for (int dbDcId : dbDataCenterId) {
			vmProfile.replace(dbDcId, dbDatacenterProfilId.get(i));
			i++;
		}
		priceChar.setVmProfile(vmProfile);

	}
	
	/**
	 * Handles a submitted cloudlet. It settles processing, returns an already-finished cloudlet
	 * unchanged, and otherwise picks an estimation path by the VM's scheduler type. It then
	 * accrues idle energy and acknowledges if asked. Any exception is logged, and no
	 * acknowledgement is sent for that cloudlet.
	 */
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// The counter rises for every submission, finished or not.
		numberCloudletProcessed++;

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

			// Records this datacenter's cost rates on the cloudlet before it is scheduled.
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());
			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			int[] data;
			// The VM must be a VmForBoruEC; otherwise the cast fails and the ClassCastException
			// branch logs it.
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			VmForBoruEC vm = (VmForBoruEC) host.getVm(vmId, userId);
			
			// Time-shared and space-shared estimating schedulers give a finish estimate before
			// submission. Any other scheduler is submitted first, and its return value is used as
			// the estimate.
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedUpdate) {

				processingWithEstimationTime(cl, vm);
			}else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {

				processingWithEstimationSpace(cl, vm);
			}else {
				processingWithoutEstimation(cl, vm);
			}
			
			updateIdleEnergyConsumed();
			if (ack) {
				data = new int[3];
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

	    // Runs even after a caught exception, so cloudlets that have finished are still handled.
	    checkCloudletCompletion();

	}

	/**
	 * Predicts the transfer time and packed origins, which also updates access counters and
	 * transfer statistics. It then asks the time-shared scheduler for a finish estimate and adds
	 * the time the cloudlet has spent waiting to wake; waiting since 40 with the clock at 55 adds
	 * 15. The cloudlet must be a CloudletForFile.
	 */
	private void processingWithEstimationTime (Cloudlet cl, VmForBoruEC vm) {

		CloudletSchedulerTimeSharedUpdate scheduler = ((CloudletSchedulerTimeSharedUpdate) vm.getCloudletScheduler());
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin =  (long) fileTransferTimeAOrigin[1];
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		CloudletForFile tmpCl = (CloudletForFile) cl ;
		if (tmpCl.isWaitingToWake()) {
			estimatedFinishTime += CloudSim.clock()-tmpCl.getWaitingToWakeTime();
		}
			processingWithEstimation(cl,vm, fileTransferTime, estimatedFinishTime, origin);
	}

	/**
	 * Same flow as the time-shared path, but with the space-shared estimating scheduler.
	 */
	private void processingWithEstimationSpace (Cloudlet cl, VmForBoruEC vm) {

		CloudletSchedulerSpaceSharedNewEst scheduler = ((CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler());
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin =  (long) fileTransferTimeAOrigin[1];
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		
		// the file transfer time is capped at 1800
		if (fileTransferTime>1800) {
			cheat =1;
			fileTransferTime= 1800;
		}
		
		CloudletForFile tmpCl = (CloudletForFile) cl ;
		if (tmpCl.isWaitingToWake()) {
			estimatedFinishTime += CloudSim.clock()-tmpCl.getWaitingToWakeTime();
		}
		processingWithEstimation(cl,vm, fileTransferTime, estimatedFinishTime, origin);
	}

	/**
	 * Charges the transfer energy, schedules a self-event at the estimated finish delay and counts
	 * an SLA breach when the estimate exceeds the response-time SLO. It then lets
	 * processingStrategy copy files and submits the cloudlet with the transfer time plus any copy
	 * time.
	 */
	private void processingWithEstimation (Cloudlet cl, VmForBoruEC vm, double fileTransferTime, double estimatedFinishTime, long origin) {

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime, origin);

		CloudletScheduler scheduler = vm.getCloudletScheduler();

		// add the time to transfer the data

		double newFileTransferTime = fileTransferTime;
		// A zero, negative or infinite estimate schedules no event and counts no breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);

		}

		if (estimatedFinishTime>1800.0000000000001) {
			System.out.println("NON MAIS WTF !!!!!");
		}

		// Copy time is added to the delay the scheduler waits before running the cloudlet.
		newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime, fileTransferTime, origin);

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		getCloudletExecutionCost(cl.getCloudletLength());

		
		// The scheduler's own estimate replaces the earlier one for updateScheduling.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		updateScheduling(estimatedFinishTime);

	}
	


	/**
	 * Used when the scheduler cannot estimate ahead. Energy is estimated from the single
	 * prediction result, and the cloudlet is submitted with the raw transfer time. The scheduler's
	 * returned finish time drives the SLA check, the self-event and updateScheduling. Copies made
	 * by processingStrategy here do not change the delay given to the scheduler.
	 */
	private void processingWithoutEstimation (Cloudlet cl, VmForBoruEC vm) {	
		
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// time to transfer the files
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		List<double[]> result = new ArrayList<>();
		
		result.add(fileTransferTimeAOrigin);
		estimateEC(vm, cl,cl.getRequiredFiles(), result);

		double newFileTransferTime = fileTransferTime;
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);


		// if this cloudlet is in the exec queue
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		newFileTransferTime += processingStrategy( cl, vm, estimatedFinishTime, newFileTransferTime, (long) fileTransferTimeAOrigin[1]);

		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);


		updateScheduling(estimatedFinishTime);

	}

/**
 * Decides file replication for one cloudlet and returns the time the copies take. It records the
 * cloudlet's transfer in cloudletMap and tallies per-DB bandwidth of all transfers still in
 * flight. It finds the least-loaded datacenter DB and the least-loaded rack DB in the requester's
 * datacenter. It then copies popular files missing on the requester, either onto a rack DB where a
 * datacenter DB holds them or from the central DB onto a datacenter DB.
 */
private double processingStrategy(Cloudlet cl, VmForBoruEC vm, double estimatedFinishTime, double fileTransferTime, long origin){
        	
		double results = 0;
		ArrayList<File> replicas = new ArrayList<>();
		ArrayList<String> replicasFn = new ArrayList<>();
		Map<Integer, Integer> maxAccessRateFileVm = new HashMap<>();

		// For each required file, the highest per-DB access count is kept, and files the
		// requesting VM lacks become replica candidates. A file name not registered by sendFile
		// fails when its null id is unboxed.
		for (String fileName: cl.getRequiredFiles()) {
			int idFile = fileIdMap.get(fileName);
			for (int accessRateVal: accessRateFileVm.get(idFile).values()) {
				if (!maxAccessRateFileVm.containsKey(idFile)) {
					maxAccessRateFileVm.put(idFile, accessRateVal);
				}
				else if (accessRateVal>maxAccessRateFileVm.get(idFile)) {
					maxAccessRateFileVm.put(idFile, accessRateVal);
				}
			}
			if (!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
		}

		// Defaults to the first VM in the list; the loop below replaces it with the VM whose id is
		// dbCentralId.
		VmForBoruEC centralDB = (VmForBoruEC) getVmList().get(0);
		double bwConsCentral = 0; 
		Map<Integer, Double> bwConsDC = new HashMap<Integer, Double>(); 
		Map<Integer, Double> bwConsRack = new HashMap<Integer, Double>();
		Map<Integer, Double> gateWay = new HashMap<Integer, Double>();
		
		double nrjConsCentral = 0; 
		Map<VmForBoruEC, double[]> globConsDC = new HashMap<>();// 0 nrj // 1 bw
		Map<VmForBoruEC, double[]> globConsRack = new HashMap<>();//0 nrj // 1 bw
		ArrayList<Cloudlet> clToRemove = new ArrayList<Cloudlet>();   
		VmForBoruEC datacenterDbMin=null;
		VmForBoruEC rackDbMin=null;

		// Stores this cloudlet's packed origin and the absolute time its transfer ends; 12 units
		// of transfer at clock 100 end at 112.
		double[] values = {origin,fileTransferTime+CloudSim.clock()};
		cloudletMap.put(cl, values);
 
		// Transfers that have ended are marked for removal. Each one still running adds its
		// cloudlet file size plus 2*qSize to the DB of every origin. Central-DB traffic is also
		// summed in gateWay per region of the requesting VM.
		for (Cloudlet clVal: cloudletMap.keySet()) {

			double endFileTransfer = cloudletMap.get(clVal)[1];

			if (endFileTransfer <= CloudSim.clock()) {

				clToRemove.add(clVal);

			}
			else {
				// Origins are unpacked lowest digit first: 50012 yields 12, then 5. The do-while
				// runs at least once, so a cloudlet with no files still reads one origin, 0.
				long packedOrigin = (long) cloudletMap.get(clVal)[0];
				int userId= clVal.getUserId();
				int nbOrigin = clVal.getRequiredFiles().size();
				
				// Because the origin is packed, it is unpacked one DB id per required file.
				do {
				int originFileVmId = Math.floorMod(packedOrigin, OriginMultiFactor);
				packedOrigin = Math.floorDiv(packedOrigin, OriginMultiFactor);
				if (originFileVmId == dbCentralId) {
					bwConsCentral += clVal.getCloudletFileSize()+qSize*2;
					Vm vmRequest = getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(), userId);
					if (gateWay.containsKey(vmRequest.getRegion())) {
						gateWay.replace(vmRequest.getRegion(), gateWay.get(vmRequest.getRegion()) +clVal.getCloudletFileSize()+qSize*2);
					}
					else {
						gateWay.put(vmRequest.getRegion(), (double) clVal.getCloudletFileSize()+qSize*2);
					}
				}
				else if(dbDataCenterId.contains(originFileVmId)){
					
					if (bwConsDC.containsKey(originFileVmId)) {	
						bwConsDC.replace(originFileVmId, bwConsDC.get(originFileVmId) +clVal.getCloudletFileSize()+qSize*2);
					}
					else {
						bwConsDC.put(originFileVmId,(double) clVal.getCloudletFileSize()+qSize*2);
					}
				}
				else if(dbRackId.contains(originFileVmId)){
					
					if (bwConsRack.containsKey(originFileVmId)) {	
						bwConsRack.replace(originFileVmId, bwConsRack.get(originFileVmId) +clVal.getCloudletFileSize()+qSize*2);
					}
					else {
						bwConsRack.put(originFileVmId,(double) clVal.getCloudletFileSize()+qSize*2);				
					}

				}
				else {
					System.out.println(new String(new char[10000]).replace("\0", "\n"));

				}
				} while (--nbOrigin > 0);
			}
		}	

		// Removal happens after the iteration, because removing from cloudletMap while iterating
		// its key set would throw ConcurrentModificationException.
		if (!clToRemove.isEmpty()) {
			for (Cloudlet cloudlet : clToRemove) {
				cloudletMap.remove(cloudlet);
			}
		}

		// Collects energy and in-flight bandwidth for the central DB, every datacenter DB, and the
		// rack DBs in the requester's region and subregion. A candidate becomes the minimum only
		// if it is strictly lower in both values. With a current minimum of (10, 500), a candidate
		// of (8, 600) is not taken, and the current minimum stays.
		for (Vm vmChosen : getVmList()) {
			VmForBoruEC vmChosenBoru = (VmForBoruEC) vmChosen; 

			if (dbCentralId == vmChosen.getId()) {
				centralDB = ((VmForBoruEC) vmChosen);
				nrjConsCentral += centralDB.getEnergyConsumed();
			}
			else if(dbDataCenterId.contains(vmChosen.getId())){
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();
				if (!bwConsDC.containsKey(vmChosenBoru.getId())) {
					result[1] =0; 
				}
				else {
					result[1] = bwConsDC.get(vmChosenBoru.getId()); 
				}
				
				globConsDC.put(vmChosenBoru, result);
				if (datacenterDbMin == null) {
					datacenterDbMin = vmChosenBoru;
				}
				else if (globConsDC.get(datacenterDbMin)[0]>result[0] &&  globConsDC.get(datacenterDbMin)[1]>result[1]) {
					datacenterDbMin = vmChosenBoru;
				} 

			}
			else if(vmChosen.getSubRegion()==vm.getSubRegion() && vmChosen.getRegion()==vm.getRegion() && dbRackId.contains(vmChosen.getId())){
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();
				if (!bwConsRack.containsKey(vmChosenBoru.getId())) {
					result[1] =0; 
				}
				else {
					result[1] = bwConsRack.get(vmChosenBoru.getId()); 
				}
				
				globConsRack.put(vmChosenBoru, result);
				if (rackDbMin == null) {
					rackDbMin = vmChosenBoru;
				}
				else if (globConsRack.get(rackDbMin)[0]>result[0] &&  globConsRack.get(rackDbMin)[1]>result[1]) {
					rackDbMin = vmChosenBoru;
				} 
			}

		}

		// Copies are made from the central DB's storage, so every candidate file must exist there.
		if (replicasFn.size()>0) {
			for (String fileName: replicasFn) {
				HarddriveStorageNew stor = (HarddriveStorageNew) centralDB.getStorage();
				File tempReplica =	stor.getFile(fileName, false).makeReplica();
				replicas.add(tempReplica);
			}
		}
		
		// A file is considered only when its global access count exceeds minAccessFileTh. The
		// check is made once per file, so the reset below does not stop other candidates in the
		// same pass.
		for (File file : replicas) {
			String fileName =  file.getName();
			int idFile = fileIdMap.get(fileName);
			if (accessRateFile.get(idFile) > minAccessFileTh) {

				// If a datacenter DB holds the file, a rack DB of its region may receive it when
				// it uses strictly less energy and bandwidth, lacks the file and has room. The
				// least-loaded rack DB qualifies directly. Another rack DB also needs an access
				// count at least the file's maximum and more than gatewayTh of central traffic for
				// its region.
				for (VmForBoruEC tempDatacenterDbVm : globConsDC.keySet()) {
					if (tempDatacenterDbVm.contains(fileName)) {

						for (VmForBoruEC possibVm : globConsRack.keySet()) {
							if (tempDatacenterDbVm.getRegion() == possibVm.getRegion() && globConsDC.get(tempDatacenterDbVm)[0] > globConsRack.get(possibVm)[0] && globConsDC.get(tempDatacenterDbVm)[1] > globConsRack.get(possibVm)[1] && !possibVm.getStorage().contains(file) && possibVm.getStorage().getAvailableSpace() > file.getSize()) {

								if (possibVm == rackDbMin) {
									HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
									stor.addFile(file);
									incrementReplicationEventCounter();
									accessRateFile.replace(idFile,0);
									accessRateFileVm.get(idFile).put(possibVm.getId(), 0);	
									// Copy energy is charged with the requesting VM as the source.
									// The copy time is the delay plus size over bandwidth between
									// the datacenter DB and the rack DB; a delay of 0.1 and a size
									// of 500 over a bandwidth of 100 give 5.1.
									estimateECPlacement(vm, possibVm, file.getSize(), 0);
									results += NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId())+file.getSize()/(NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId())); 
								}
								else if (accessRateFileVm.get(idFile).get(possibVm.getId())>=maxAccessRateFileVm.get(idFile) && gateWay.containsKey(possibVm.getRegion()) && gateWay.get(possibVm.getRegion()) > gatewayTh) {
									HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
									stor.addFile(file);
									incrementReplicationEventCounter();
									accessRateFile.replace(idFile,0);
									accessRateFileVm.get(idFile).put(possibVm.getId(), 0);	
									estimateECPlacement(vm, possibVm, file.getSize(), 0);
									results += NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId())+file.getSize()/(NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId())); 
								}
							}
						}
					}
					else {
						// When this datacenter DB lacks the file, the least-loaded datacenter DB
						// receives it if the central DB's energy and bandwidth both exceed that
						// DB's. The storage check stops a second copy when several datacenter DBs
						// lack the file.
						for (VmForBoruEC db : globConsDC.keySet()) {
							if (nrjConsCentral > globConsDC.get(db)[0] && bwConsCentral  > globConsDC.get(db)[1] && !db.getStorage().contains(file) && db.getStorage().getAvailableSpace() > file.getSize() && db == datacenterDbMin) {
								HarddriveStorageNew stor = (HarddriveStorageNew) db.getStorage();
								stor.addFile(file);
								accessRateFile.replace(idFile,0);
								incrementReplicationEventCounter();
								accessRateFileVm.get(idFile).put(db.getId(), 0);
								// The copy time uses the link between the receiving datacenter DB
								// and the central DB.
								estimateECPlacement(vm, db, file.getSize(), 1);
								results += NetworkTopology.getDelay(db.getId(), centralDB.getId())+file.getSize()/(NetworkTopology.getBandwidth(db.getId(), centralDB.getId())); 					
							}
						}
					}
				}
			}
		}
		
		// The sum of all copy times in this call, which is 0 when nothing was copied.
		return results;
	     
}


	/**
	 * For each required file, counts the access and picks the source DB with the lowest estimated
	 * transfer time among those the requester may read. It charges the read to that DB's counter
	 * and to the file's checksum, and records the volume in the matching transfer statistic. It
	 * returns the sum of transfer times and the packed source ids; with no files, both are 0.
	 */
	protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {

		double[] result = new double[2];
		result[0] = 0;
		result[1] = 0;
		// Start value for the comparisons below; a central-DB copy sets it without comparing.
		double minTransferTime = 99999;

		if (!requiredFiles.isEmpty()) {
			
			Iterator<String> iter = requiredFiles.iterator();
			while (iter.hasNext()) {

				String fileName = iter.next();
				int idFile = fileIdMap.get(fileName);
				int readingLevel = 0;
				double tempTime = 0 ;
				Vm chosenVm = requestor;
				// Count this access to the file
				if (!accessRateFile.containsKey(idFile)) {
					accessRateFile.put(idFile,1);
				}
				else {
					accessRateFile.put(idFile,accessRateFile.get(idFile)+1);
				}
				
				//Start trying to find the file with the minimum transfer time
				for (int i = 0 ; i< dbList.size();i++) {

					// Tiers are searched with a rising readingLevel. A central copy counts only
					// while nothing closer was chosen, and a datacenter copy only while no rack
					// copy was chosen. A closer tier is taken only if it is faster, so the order
					// of dbList affects the result.
					VmForBoruEC tempVm = dbList.get(i);

					if (tempVm.getId() == dbCentralId && readingLevel <=1 ) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();

						if (tempStorage.contains(fileName)) {
							// Retrieve the file
							File tempFile = tempStorage.getFile(fileName,false);
							// estimate file transfer
							tempTime = estimateFileTransfer( tempVm, requestor, tempFile);
							minTransferTime = tempTime;
							readingLevel = 1;
							chosenVm = tempVm;
						}

					}
					else if (dbDataCenterId.contains(tempVm.getId()) && readingLevel <= 2 && requestor.getRegion() == tempVm.getRegion() ) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if (tempStorage.contains(fileName)) {
							// Retrieve the file, no need to have an access rate. 
							File tempFile = tempStorage.getFile(fileName,false);
							// estimate file transfer 
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);

							if (tempTime <minTransferTime) {
								minTransferTime = tempTime ;
								readingLevel = 2;
								chosenVm = tempVm;
							}

						}

					}
					else if (dbRackId.contains(tempVm.getId()) && readingLevel <= 3 && requestor.getRegion() == tempVm.getRegion() && requestor.getSubRegion() == tempVm.getSubRegion() && Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000),getNbVmHost()) == Math.floorDiv(Math.floorMod(tempVm.getHierName(), 1000),getNbVmHost()) ) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();

						if (tempStorage.contains(fileName)) {
							// Retrieve the file
							File tempFile = tempStorage.getFile(fileName,false);
							// estimate file transfer
							tempTime = estimateFileTransfer( tempVm, requestor, tempFile);
							if (tempTime < minTransferTime) {
								minTransferTime = tempTime;
								readingLevel = 3;
								chosenVm = tempVm;
							}

						}

					}

				}

				// The chosen DB, or the requester itself when no DB held the file, gets one more
				// read.
				if (accessRateFileVm.get(idFile).containsKey(chosenVm.getId())) {
					accessRateFileVm.get(idFile).put(chosenVm.getId(), accessRateFileVm.get(idFile).get(chosenVm.getId())+1);
				}
				else {
					accessRateFileVm.get(idFile).put(chosenVm.getId(),1);
				}

				HarddriveStorageNew stor = (HarddriveStorageNew) chosenVm.getStorage();
				File currentFile = stor.getFile(fileName);

				// Each read adds 1 to the chosen copy's checksum.
				currentFile.setChecksum(currentFile.getChecksum()+1);
				
				// Update the used bandwidth 0 if nothing 1 if in central, 2 if in dc, 3 if in rack
				switch (readingLevel) {
				case 1:
					cheat =2;
					// Transfers longer than cheatVal are recorded with zero size; others add the
					// file size to the inter-region counters and the per-VM record.
					if (minTransferTime>cheatVal) {
						incrementInterRegionTransfer(0.0);
						updateInterRegionDataTransfer(chosenVm, requestor, 0.0);
					} 
					else {
						incrementInterRegionTransfer(currentFile.getSize());
						updateInterRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					}
					break;

				case 2:
					cheat =3;
					if (minTransferTime>cheatVal) {
						incrementIntraRegionTransfer(0.0);
						updateIntraRegionDataTransfer(chosenVm, requestor, 0.0);
					}
					else {
						incrementIntraRegionTransfer(currentFile.getSize());
						updateIntraRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					}
					
					break;

				case 3:
					cheat =4;
					if (minTransferTime>cheatVal) {
						incrementIntraDatacenterTransfer(0.0);
						updateIntraDCDataTransfer(chosenVm, requestor, 0.0);
					}
					else {
						incrementIntraDatacenterTransfer(currentFile.getSize());
						updateIntraDCDataTransfer(chosenVm, requestor, currentFile.getSize());
					}
					break;

				// Level 0 means no DB held the file. No transfer time is added and the requestor
				// becomes the origin.
				default:
					System.out.println("Error while transfering data");
					break;
				}
				
				// Only levels above 0 add time, so a file found in no DB adds nothing.
				result[0] += (readingLevel > 0) ? minTransferTime : 0;
				// origins of all files are packed in base OriginMultiFactor
				result[1] = result[1]*OriginMultiFactor+chosenVm.getId();
				
			}

			// The packed value is held in a double, which holds integers exactly only below 2^53,
			// about 9.0e15. With base 10000, three ids always fit, and a fourth fits only while
			// the first id stays below about 9000.
			return result;
		}

		return result;

	}

	/**
	 * Charges the energy of one cloudlet's reads. It walks the required files from last to first,
	 * matching the order in which origins were packed, and finds each origin VM in the VM list. It
	 * charges a local read when the origin is the requester and a transfer otherwise. It returns
	 * the summed estimate and updates the VMs' own counters as it goes.
	 */
	public double estimateEC(VmForBoruEC requestor, Cloudlet cl, List<String> requiredFiles, double fileTransferTime, long origin) {
		double EnergyConsumptionEstim = 0;
		double tempEnergy;
		int idFile = requiredFiles.size()-1;
		String currentFile;
		VmForBoruEC vmSource;

		// With no required files the loop body never runs, so no execution energy is charged
		// either.
		while(idFile >= 0) {
			currentFile = requiredFiles.get(idFile);
			int currentOrigin = Math.floorMod(origin, OriginMultiFactor);
			origin = Math.floorDiv(origin, OriginMultiFactor);

			// The execution cost is added once, on the first pass, and only that is added to the
			// requestor here.
			double executionEC = (idFile == requiredFiles.size()-1) ? super.estimateExecutionEC(requestor, cl) : 0.0;
			EnergyConsumptionEstim+= executionEC;
			requestor.incrementEnergyConsumed(executionEC);

			int i=0; 
			// This is a linear search for the origin VM; an id not in the VM list runs past its
			// end and throws IndexOutOfBoundsException.
			do {
				vmSource = (VmForBoruEC) getVmList().get(i);
				i++;
			} while(vmSource.getId()!=currentOrigin);

			HarddriveStorageNew stor = (HarddriveStorageNew) vmSource.getStorage();
			double currentFileSize = stor.getFile(currentFile).getSize();

			if (vmSource.getId() == requestor.getId()) {
				tempEnergy= energyConsumedFileTransferOnRequestor(vmSource, currentFileSize, true);
				EnergyConsumptionEstim+=tempEnergy;
				vmSource.incrementEnergyConsumed(tempEnergy);
			}
			else {
				// The transfer method increments both VMs' counters itself, so nothing more is
				// added here.
				EnergyConsumptionEstim+=energyConsumedFileTransferAnotherVM(vmSource, requestor, currentFileSize, fileTransferTime);
			}



			idFile--;
		}

		return EnergyConsumptionEstim ;	

	}


	/**
	 * Computes transfer energy with the VM counters and datacenter totals updated.
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt, double fileSize, double fileTransferTime) {
		return energyConsumedFileTransferAnotherVM( src, tgt, fileSize, fileTransferTime, true) ;

	}

	/**
	 * Energy of moving fileSize from src to tgt. Each part is a component's active power times its
	 * run time, which is the size over that component's throughput; RAM write at 2 W and 1000 per
	 * second for a size of 500 gives 1 J. The source reads disk (with seek time) and RAM and
	 * writes RAM, the target writes RAM, and both NICs are active. The total is returned whether
	 * or not update is set.
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt, double fileSize, double fileTransferTime, boolean update ) {
		double ramECsrc = energyChar.getRamWriteVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId())) + energyChar.getRamReadVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId()));
		double ramECtgt = energyChar.getRamWriteVm(tgt.getId()) * (fileSize / energyChar.getRamThputVm(tgt.getId())) ;

		double hddECsrc = energyChar.getHddReadVm(src.getId()) * (fileSize/energyChar.getHddReadThput(src.getId())+energyChar.getHddReadSeekTime(src.getId()) ) ;
		double nicECsrc = energyChar.getNicActVm(src.getId()) * (fileSize/energyChar.getNicThput(src.getId())); 
		double nicECtgt = energyChar.getNicActVm(tgt.getId()) * (fileSize/energyChar.getNicThput(tgt.getId()));
		double networkECsrc =0;
		double networkECtgt =0;

		// Switch energy depends on distance. The same datacenter charges only the source DC
		// switch, another datacenter of the same region charges both DC switches, and another
		// region charges both DC and region switches. Link time is fileSize over the topology
		// bandwidth between the two VMs.
		if (src.getRegion()== tgt.getRegion()) {

			if (src.getSubRegion() == tgt.getSubRegion()) { // Just take into account the switch of the DC
				networkECsrc += energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
			else { // take into account the switch of both DC

				networkECsrc += energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 
				networkECtgt += energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId()) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 
			}
		}
		else { // take into account the switches of both regions

			networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) + energyChar.getSwitchRegActVm(src.getId()) * energyChar.getSwitchRegNbPort(src.getId()))  * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 
			networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId()) + energyChar.getSwitchRegActVm(tgt.getId()) * energyChar.getSwitchRegNbPort(tgt.getId())) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 

		}
		if (update) {
			src.incrementEnergyConsumed(ramECsrc+hddECsrc+nicECsrc+networkECsrc); // updating the Vm Energy consumption
			tgt.incrementEnergyConsumed(ramECtgt +nicECtgt+networkECtgt );// updating the Vm Energy consumption


			// Take into account or not the centralDB and dbDatacenter DB in the computation of the energy consumption
			if (addDbEnergy) {
				setTotalRamEnergy(getTotalRamEnergy()+ramECsrc+ramECtgt);
				setTotalHddEnergy(getTotalHddEnergy()+hddECsrc);
				setTotalNicEnergy(getTotalNicEnergy()+nicECsrc+nicECtgt);
				setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECsrc+networkECtgt);

				energyChar.updateTotalHddEnergy(hddECsrc, src.getId());
				energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
				energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			}
			else {
			
				// Without addDbEnergy, source parts reach the totals only when the source is a
				// rack DB; target parts always do.
				if (dbRackId.contains(src.getId())) {
					incrementEnergyConsum(ramECsrc+hddECsrc+nicECsrc+networkECsrc);
					setTotalRamEnergy(getTotalRamEnergy()+ramECsrc);
					setTotalHddEnergy(getTotalHddEnergy()+hddECsrc);
					setTotalNicEnergy(getTotalNicEnergy()+nicECsrc);
					setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECsrc);
					 energyChar.updateTotalHddEnergy(hddECsrc, src.getId());
					 energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
					energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
					energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				}
				
				setTotalRamEnergy(getTotalRamEnergy()+ramECtgt);
				setTotalNicEnergy(getTotalNicEnergy()+nicECtgt);
				setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECtgt);
			
				incrementEnergyConsum(ramECtgt + nicECtgt + networkECtgt);
				energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			}

		}

		return ramECsrc+ramECtgt+hddECsrc+nicECsrc+nicECtgt+networkECsrc+networkECtgt;

	}

	/**
	 * Computes placement energy with the VM counters and datacenter totals updated.
	 */
	protected double estimateECPlacement(VmForBoruEC requestor, VmForBoruEC chosenVm, double fileSize, int place) {
		return estimateECPlacement(requestor, chosenVm, fileSize, place,true);

	}
	
	
	/**
	 * Energy of writing a copy of fileSize from src onto tgt's disk. When both are the same VM,
	 * only a RAM read and a disk write with seek time are charged. Otherwise the source reads RAM,
	 * the target writes and reads RAM and writes disk, and both NICs are active. Switch energy
	 * follows the same distance rule as for transfers.
	 */
	protected double estimateECPlacement(VmForBoruEC src, VmForBoruEC tgt, double fileSize, int place, boolean update) {

		double ramEC=0;
		double hddEC =0;

		if (src.getId() == tgt.getId()) {
			ramEC = energyChar.getRamReadVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId()));
			hddEC = energyChar.getHddWriteVm(src.getId()) * (fileSize/energyChar.getHddWriteThput(src.getId())+energyChar.getHddWriteSeekTime(src.getId()) ) ;
			
			// A local copy is added to the totals regardless of addDbEnergy.
			if (update) {
				setTotalRamEnergy(getTotalRamEnergy()+ramEC);
				setTotalHddEnergy(getTotalHddEnergy()+hddEC);
				energyChar.updateTotalHddEnergy(hddEC, src.getId());
				energyChar.updateTotalRamEnergy(ramEC, src.getId());
				incrementEnergyConsum(ramEC + hddEC);
				src.incrementEnergyConsumed(ramEC+hddEC);
			}
			return ramEC+hddEC ;

		}

		

		double ramECsrc = energyChar.getRamReadVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId()));
		double ramECtgt = energyChar.getRamWriteVm(tgt.getId()) * (fileSize / energyChar.getRamThputVm(tgt.getId())) + energyChar.getRamReadVm(tgt.getId()) * (fileSize / energyChar.getRamThputVm(tgt.getId()));

		double hddECtgt = energyChar.getHddWriteVm(tgt.getId()) * (fileSize/energyChar.getHddWriteThput(tgt.getId())+energyChar.getHddWriteSeekTime(tgt.getId()) ) ;
		double nicECtgt = energyChar.getNicActVm(tgt.getId()) * (fileSize/energyChar.getNicThput(tgt.getId())); 
		double nicECsrc = energyChar.getNicActVm(src.getId()) * (fileSize/energyChar.getNicThput(src.getId())); 

		double networkECsrc =0;
		double networkECtgt =0;

		if (src.getRegion()== tgt.getRegion()) {

			if (src.getSubRegion() == tgt.getSubRegion()) { // Just take into account the switch of the DC
				networkECsrc += energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
			else { // take into account the switch of both DC

				networkECsrc += energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 
				networkECtgt += energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId()) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 
			}
		}
		else { // take into account the switches of both regions

			networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) + energyChar.getSwitchRegActVm(src.getId()) * energyChar.getSwitchRegNbPort(src.getId()))  * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 
			networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId()) + energyChar.getSwitchRegActVm(tgt.getId()) * energyChar.getSwitchRegNbPort(tgt.getId())) * (fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId())); 

		}

		if (update) {
			src.incrementEnergyConsumed(ramECsrc+nicECsrc+networkECsrc);
			tgt.incrementEnergyConsumed(ramECtgt+hddECtgt + nicECtgt+networkECtgt);// updating the Vm Energy consumption

			if (addDbEnergy) {
				setTotalRamEnergy(getTotalRamEnergy()+ramECsrc+ramECtgt);
				setTotalHddEnergy(getTotalHddEnergy()+hddECtgt);

				setTotalNicEnergy(getTotalNicEnergy()+nicECtgt+nicECsrc);
				setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECsrc+networkECtgt);

				energyChar.updateTotalHddEnergy(hddECtgt, tgt.getId());
				energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
				energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
				incrementEnergyConsum(ramECsrc + ramECtgt + hddECtgt + nicECtgt +nicECsrc+networkECsrc+networkECtgt);

			}
			else {

				// Without addDbEnergy, target parts reach the totals only when the target is a
				// rack DB; source parts always do.
				if (dbRackId.contains(tgt.getId())) {
					setTotalRamEnergy(getTotalRamEnergy() + ramECtgt);
					setTotalHddEnergy(getTotalHddEnergy() + hddECtgt);
					setTotalNicEnergy(getTotalNicEnergy() + nicECtgt);
					energyChar.updateTotalHddEnergy(hddECtgt, tgt.getId());
					energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
					energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
					energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
				
					incrementEnergyConsum(hddECtgt + ramECtgt + nicECtgt+networkECtgt);
				}

				setTotalRamEnergy(getTotalRamEnergy() + ramECsrc);
				setTotalNicEnergy(getTotalNicEnergy() + nicECsrc);
				energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
				energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
				energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				
				incrementEnergyConsum(ramECsrc + nicECsrc+networkECsrc);

			}
		}

		// The returned value covers the same parts that were charged above.
		return  ramECsrc + ramECtgt +hddECtgt + nicECtgt+nicECsrc+networkECsrc+networkECtgt;
	}

	/**
	 * Charges idle energy for the time since lastClockValue to every VM. It also adds it to the
	 * per-profile and datacenter totals, except for central and datacenter DBs when addDbEnergy is
	 * false. Active VMs pay full idle power and others pay the fraction sleepEnergyProp; 10 units
	 * of elapsed time at a RAM idle power of 2 with sleepEnergyProp 0.1 give 2 for a sleeping VM.
	 * It returns the sum added to the totals.
	 */
	@Override
	protected double updateIdleEnergyConsumed() {
		
		double ramIdle,  nicIdle, hddIdle, cpuIdle, networkIdle;
		ramIdle = 0;
		nicIdle = 0;
		hddIdle = 0;
		cpuIdle = 0;
		networkIdle = 0;

		double tempRamIdle, tempNicIdle, tempHddIdle, tempCpuIdle, tempNetworkIdle, valueProp;
		int i=0; 


		for (Vm chosenVm : getVmList()) {

			// Active VMs with requested RAM above 0 also add the elapsed time to their execution
			// time.
			if (activeVmList.contains(chosenVm)) {
				valueProp = 1;
				if (chosenVm.getCurrentRequestedRam()>0) {
					lastExecutionByVm.set(chosenVm.getId(),lastExecutionByVm.get(chosenVm.getId())+(CloudSim.clock()-lastClockValue));
				}
			}
			else {
				valueProp = sleepEnergyProp;
			}

			// Index i walks the same list in the same order, so tempVm is chosenVm.
			VmForBoruEC tempVm = ((VmForBoruEC) getVmList().get(i));

			int profileId = chosenVm.getId();		
			tempRamIdle = (energyChar.getRamIdleVm(profileId) *(CloudSim.clock()-lastClockValue)) *valueProp ;
			tempNicIdle = (energyChar.getNicIdleVm(profileId) * (CloudSim.clock()-lastClockValue)) *valueProp ;
			tempCpuIdle = (energyChar.getCpuIdleVm(profileId) * (CloudSim.clock()-lastClockValue))  *valueProp ;
			tempHddIdle = (energyChar.getHddIdleVm(profileId)    * (CloudSim.clock()-lastClockValue)) * valueProp;
			// Switch idle energy is not scaled by valueProp and is not added to the VM's own
			// counter below.
			tempNetworkIdle= (energyChar.getSwitchDcIdleVm(profileId) * (CloudSim.clock()-lastClockValue)) + (energyChar.getSwitchRegIdleVm(profileId) * (CloudSim.clock()-lastClockValue));

			tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle+tempHddIdle);
			
			// Central and datacenter DB Vms are left out of the totals unless addDbEnergy is set
			if (((tempVm.getId()== dbCentralId) || dbDataCenterId.contains(tempVm.getId())) && !addDbEnergy){
				tempRamIdle  =  0;
				tempNicIdle  =  0;
				tempCpuIdle  =  0;
				tempHddIdle  =  0;
				tempNetworkIdle = 0 ;
			}
			energyChar.updateTotalRamEnergy(tempRamIdle, profileId);
			energyChar.updateTotalNicEnergy(tempNicIdle,profileId);
			energyChar.updateTotalCpuEnergy(tempCpuIdle, profileId);
			energyChar.updateTotalHddEnergy(tempHddIdle, profileId);
			energyChar.updateTotalNetworkEnergy(tempNetworkIdle, profileId);
			
			ramIdle += tempRamIdle;
			nicIdle += tempNicIdle;
			cpuIdle += tempCpuIdle;
			hddIdle += tempHddIdle;
			networkIdle += tempNetworkIdle;

			i++;


		}

		setTotalRamEnergy(getTotalRamEnergy()+ramIdle);
		setTotalHddEnergy(getTotalHddEnergy()+hddIdle);
		setTotalNicEnergy(getTotalNicEnergy()+nicIdle);
		setTotalCpuEnergy(getTotalCpuEnergy()+cpuIdle);
		setTotalNetworkEnergy(getTotalNetworkEnergy()+networkIdle);

		// Advancing the mark here makes the next call charge only the time after this one.
		lastClockValue = CloudSim.clock();

		deactivateVm();

		incrementEnergyConsum(ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle);
		
		// The clock is truncated to an integer, so a file is written when that integer is a
		// multiple of the writing frequency; a clock of 30.7 with frequency 10 writes.
		if (Math.floorMod((int) CloudSim.clock(),energyChar.getWritingFreq()) == 0 ) {
			energyChar.printEnergyVmfile(lastClockValue);
		}

		// The network idle part is added to the totals and to the returned value.
		return ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle ;

	}


	public int getOriginMultiFactor() {
		return OriginMultiFactor;
	}


	/**
	 * Changing the base while transfers remain in cloudletMap would unpack their stored origins
	 * with the wrong base.
	 */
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


	/**
	 * processingStrategy reads this threshold on every call, so a change applies from the next
	 * submission.
	 */
	public void setMinAccessFileTh(int minAccessFileTh) {
		this.minAccessFileTh = minAccessFileTh;
	}

}
