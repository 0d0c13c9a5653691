/*
 * Simulates a datacenter whose VMs read their input files from a three-level hierarchy of database
 * VMs (one central DB, one DB per datacenter, DBs per rack), and copies frequently read files down
 * that hierarchy while charging energy for every read, copy and idle period. Setup runs in this
 * order: sendFile registers the file ids, sendDBId sorts the DB VMs into the three levels, then
 * the profile methods add dedicated profiles for the DB VMs. For each submitted cloudlet,
 * predictFileTransferTimeBoru picks the deepest DB level holding each file, estimateEC charges the
 * read energy, and processingStrategy may place replicas whose copy time is added to the
 * cloudlet's transfer time. Idle energy builds up between calls through lastClockValue.
 */
package torriLor;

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

public class DatacenterSLOBoru extends DatacenterSLO{
	/**
	 * Profile key given to the central DB: one above the largest key of the incoming profile map.
	 * Both sendEnergyProfils and sendPriceProfils overwrite it.
	 */
	private int dbCentralProfilId;
	/**
	 * Profile keys for the datacenter DBs, parallel by index to dbDataCenterId, so the i-th DB VM
	 * gets the i-th key.
	 */
	private List<Integer> dbDatacenterProfilId;
	/**
	 * Added twice to each origin's load in the bandwidth tallies of processingStrategy, so each
	 * origin counts the cloudlet's file size plus 4.
	 */
	private int qSize;
	/**
	 * Base used to pack several origin VM ids into one number, one digit group per required file.
	 * Each id must be smaller than this base, or unpacking in processingStrategy and estimateEC
	 * returns wrong ids.
	 */
	int OriginMultiFactor = 10000;
	/**
	 * VM id of the central DB, set by sendDBId; stays 0 until then.
	 */
	private int dbCentralId;
	/**
	 * VM ids of the datacenter-level DBs, in the order sendDBId met them.
	 */
	private List<Integer> dbDataCenterId;
	/**
	 * VM ids of the rack-level DBs.
	 */
	private List<Integer> dbRackId;
	/**
	 * Counts only cloudlets that were not already finished at submission, and scales the hot-file
	 * threshold in processingStrategy.
	 */
	private int nbCloudletExe;//number of cloudlet Executed at the given moment
	private Map<String, Integer> fileIdMap; //key --> file Name, value --> file id
	private Map<Integer, Integer> accessRateFile; //key --> idFile, value --> number of execution of a cloudlet requesting this file
	private Map<Integer, Map<Integer,Integer>> accessRateFileVm; //key --> idFile, value --> map associating vmId and the nb of time a file was used by a given vm
	/**
	 * Cloudlets whose file transfer may still be running, mapped to {packed origin ids, absolute
	 * clock time when the transfer ends}; processingStrategy drops entries whose end time has
	 * passed.
	 */
	private Map<Cloudlet, double[]> cloudletMap;
	/**
	 * Number of datacenters per region, used to scale the central DB's power profile.
	 */
	private int nbDcPerRegion;
	/**
	 * Number of VMs per datacenter, used to scale the central and datacenter DB profiles.
	 */
	private int nbVmPerDc;
	/**
	 * Fraction of executed cloudlets that a file's access count must exceed before the file may be
	 * replicated.
	 */
	private double accessRateThFile;
	/**
	 * Absolute number of accesses a file's count must also exceed before replication.
	 */
	private int minAccessFileTh;
	/**
	 * Gateway load for a region above which a rack DB that is not the least loaded may still
	 * receive a replica.
	 */
	private double gatewayTh;
	/**
	 * Clock time of the last idle-energy update; the next update charges idle power for the time
	 * since this value.
	 */
	private double lastClockValue;
	/**
	 * When true, energy spent on the DB VMs is added to the datacenter totals; when false, only
	 * parts of it are.
	 */
	private boolean addDbEnergy;
	
	/**
	 * Builds the datacenter with printing off and an empty results path, starting from a fresh VM
	 * list. It throws if the characteristics report no processing elements.
	 */
	public DatacenterSLOBoru(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost,
			int nbRegion,
			int nbDcPerRegion,
			int nbVmPerDc
			) throws Exception {
		// The superclass receives the same arguments first; the setters below then set the
		// characteristics, allocation policy, last process time and scheduling interval again on
		// this object.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		// Only this constructor replaces the VM list; the other two keep the list the superclass
		// set up.
		setVmList(new ArrayList<Vm>());
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		// Creates the file and DB tracking maps; this must happen before sendFile or sendDBId
		// write into them.
		setPowerValueBoru();
		
		// Each host is pointed back to this datacenter so that host-side code can reach it.
		for(Host host : getCharacteristics().getHostList()){
			host.setDatacenter(this);
		}
		
		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
				+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	/**
	 * Same as the first constructor but with printing selectable; the results file path is built
	 * from the entity name.
	 */
	public DatacenterSLOBoru(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost,
			int nbRegion,
			int nbDcPerRegion,
			int nbVmPerDc,
			boolean print
			) throws Exception {
		// The entity name is appended to a fixed prefix to give the per-datacenter results file.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC"+name+".csv");
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		setPowerValueBoru();

		for(Host host : getCharacteristics().getHostList()){
			host.setDatacenter(this);
		}
		
		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
				+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}	
	
	/**
	 * Same as the printing constructor but takes the results path from the caller.
	 */
	public DatacenterSLOBoru(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
			int nbVmPerHost,
			int nbRegion,
			int nbDcPerRegion,
			int nbVmPerDc,
			boolean print,
			String wayToResult
			) throws Exception {
		// The caller's path is passed straight to the superclass.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		setPowerValueBoru();
		
		for(Host host : getCharacteristics().getHostList()){
			host.setDatacenter(this);
		}
		
		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
				+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}	
	
	/**
	 * Resets all file-access and DB tracking state and the replication thresholds. The DB id lists
	 * start empty, so profile methods called before sendDBId add no datacenter DB profiles.
	 */
	private void setPowerValueBoru(){
		dbDataCenterId = new ArrayList<>();
		dbRackId = new ArrayList<>();
		fileIdMap = new HashMap<>();
		accessRateFile = new HashMap<>();
		accessRateFileVm = new HashMap<>();
		cloudletMap = new HashMap<>();
		// With these defaults, after 200 executed cloudlets a file needs more than 2 accesses
		// (0.01 * 200) and more than 15, so at least 16, before it is copied.
		minAccessFileTh = 15;
		accessRateThFile = 0.01;
		gatewayTh = 100;
		qSize = 2;//additional size due to execution of the cloudlet
		lastClockValue = 0.0;
		nbCloudletExe = 0;
		addDbEnergy = false;
	}
	
	/**
	 * Reports whether DB VM energy is counted in the datacenter totals.
	 */
	public boolean isAddBddEnergy() {
		return addDbEnergy;
	}

	/**
	 * Switches whether DB VM energy is counted; it affects the transfer, placement and idle
	 * charges that follow.
	 */
	public void setAddBddEnergy(boolean addBddEnergy) {
		this.addDbEnergy = addBddEnergy;
	}
	
	/**
	 * Assigns file ids by list position from 0 and resets each file's global and per-VM access
	 * counters. It must run before sendDBId, which seeds per-VM counters only for ids present
	 * here.
	 */
	public void sendFile(List<File> fileList) {
		int i = 0;
		for(File file : fileList) {
			// A repeated file name overwrites its earlier id mapping, so the earlier id keeps
			// counters that no name reaches.
			fileIdMap.put(file.getName(), i);
			accessRateFile.put(i, 0);
			accessRateFileVm.put(i, new HashMap<>());
			i++;
		}
	}

	/**
	 * Sorts the DB VMs into the three levels and seeds each one with a zero access count for every
	 * registered file. The tests run in order: region 1 makes a VM the central DB, otherwise
	 * sub-region 1 makes it a datacenter DB, otherwise a hierarchical name ending in 001 makes it
	 * a rack DB.
	 */
	public void sendDBId(List<VmForBoruEC> vmlist) {
		for(VmForBoruEC vm : vmlist) {
			// Every region-1 VM overwrites dbCentralId, so with several such VMs the last one in
			// the list is the central DB.
			if(vm.getRegion() == 1) {
				dbCentralId = vm.getId();
				for(int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(dbCentralId, 0);
				}
			} else if (vm.getSubRegion() == 1){
				// Reached only for VMs outside region 1, so a region-1 VM with sub-region 1 is
				// still the central DB.
				dbDataCenterId.add(vm.getId());
				for(int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
			} else if (Math.floorMod(vm.getHierName(), 1000) == 1){
				// floorMod by 1000 keeps the last three digits; for example 2003001 gives 1 and
				// makes the VM a rack DB, while 2003002 gives 2 and leaves it as a plain VM.
				dbRackId.add(vm.getId());
				for(int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
			}
		}
	}
	
	/**
	 * Adds one power profile for the central DB and one for each datacenter DB by copying existing
	 * profiles under new keys. The map passed in is changed in place. For example, keys {0,1,2}
	 * with two datacenter DBs give the central DB key 3 and the DBs keys 4 and 5.
	 */
	@Override
	public void sendEnergyProfils(HashMap<Integer, Double[]> profils) {
		// Copies hold 25 entries, the count updateVmPowerValueDbCentral reads; a source profile
		// longer than 25 throws ArrayIndexOutOfBoundsException.
		Double [] dbRegionProfil = new Double[25];
		List<Integer> keyProfils = new ArrayList<>(profils.keySet());
		int maxValKey = 0;
		for(Integer keyVal : keyProfils) {
			if(maxValKey < keyVal) {
				maxValKey = keyVal;
			}
		}
		// The new keys continue from the largest existing key, so keys 0..n-1 stay contiguous,
		// which updateVmPowerValueDbCentral needs because it indexes arrays by key.
		maxValKey++;
		dbCentralProfilId = maxValKey;
		// The central DB copies the profile at the first key in the key set's iteration order.
		Double [] tempRegionProfile = profils.get(keyProfils.get(0));
		int i = 0;
		for(double val : tempRegionProfile) {
			dbRegionProfil[i] = val;
			i++;
		}
		profils.put(maxValKey, dbRegionProfil);
		dbDatacenterProfilId = new ArrayList<>();
		// The loop follows dbDataCenterId, so sendDBId must have run or no datacenter DB profiles
		// are added.
		for(i = 0; i < dbDataCenterId.size(); i++) {
			maxValKey++;
			// Datacenter DB i copies the profile at position i modulo the number of original keys;
			// with 3 keys and 4 DBs the positions are 0, 1, 2, 0.
			Double [] tempdatacenterProfil = profils.get(keyProfils.get(Math.floorMod(i, keyProfils.size())));

			Double [] dbDatacenterProfil = new Double[25];
			int idVal = 0;
			for(double val : tempdatacenterProfil) {
				dbDatacenterProfil[idVal] = val;
				idVal++;
			}
			dbDatacenterProfilId.add(maxValKey);
			profils.put(maxValKey, dbDatacenterProfil);
		}
		//updating the profil of the corresponding entity
		energyChar.setPowerValue(profils);
		// Per-VM values are recomputed from the enlarged map so the new DB profiles receive their
		// scaled figures.
		updateVmPowerValueDbCentral(profils);
	}
	
	/**
	 * Turns each hardware power profile into per-VM power shares and stores them in energyChar,
	 * indexed by profile key. Every array has one slot per profile and is indexed by key, so keys
	 * must run from 0 to size-1 or an index exception is thrown.
	 */
	public void updateVmPowerValueDbCentral(HashMap<Integer, Double[]> profils) {
			int []cpuNbCore = new int[profils.size()];
			double []cpuIdlePow = new double[profils.size()];
			double []cpuPeakPow = new double[profils.size()];
			double []cpuActiveVm = new double[profils.size()];
			double []cpuIdleVm = new double[profils.size()];
			int []nbRam = new int[profils.size()];
			int []nbChannel = new int[profils.size()];
			double []ramIdlePow = new double[profils.size()];
			double []ramReadPow = new double[profils.size()];
			double []ramWritePow = new double[profils.size()];
			double []ramThput = new double[profils.size()];
			double []ramIdleVm = new double[profils.size()];
			double []ramReadVm = new double[profils.size()];
			double []ramWriteVm = new double[profils.size()];
			double []ramThputVm = new double[profils.size()];
			double []nicIdlePow = new double[profils.size()];
			double []nicActPow = new double[profils.size()];
			double []nicThput = new double[profils.size()];
			double []nicIdleVm = new double[profils.size()];
			double []nicActVm = new double[profils.size()];
			double []hddIdlePow = new double[profils.size()];
			double []hddReadPow = new double[profils.size()];
			double []hddWritePow = new double[profils.size()];
			double []hddReadSeekTime = new double[profils.size()];
			double []hddWriteSeekTime = new double[profils.size()];
			double []hddReadThput = new double[profils.size()];
			double []hddWriteThput = new double[profils.size()];
			double []hddIdleVm = new double[profils.size()];
			double []hddReadVm = new double[profils.size()];
			double []hddWriteVm = new double[profils.size()];
			double []switchDcIdlePow = new double[profils.size()];
			double []switchDcNbPort = new double[profils.size()];
			double []switchDcActPow = new double[profils.size()];
			double []switchRegIdlePow = new double[profils.size()];
			double []switchRegNbPort = new double[profils.size()];
			double []switchRegActPow = new double[profils.size()];
			
			double []switchDcIdleVm = new double[profils.size()];
			double []switchDcActVm = new double[profils.size()];
			double []switchDcNbPortVm = new double[profils.size()];
			double []switchRegIdleVm = new double[profils.size()];
			double []switchRegActVm = new double[profils.size()];
			double []switchRegNbPortVm = new double[profils.size()];
		// Each profile is read positionally in a fixed 25-value layout: CPU, RAM, NIC, disk, then
		// datacenter and region switch values. The layout order differs from the order of the
		// array declarations above.
		for(Integer profileId : profils.keySet()) {
			int i = 0;
			cpuIdlePow[profileId] = profils.get(profileId)[i]; i++;
			cpuPeakPow[profileId] = profils.get(profileId)[i]; i++;
			// Counts are stored as doubles in the profile and floored to int, so 8.9 cores becomes
			// 8.
			cpuNbCore[profileId] = (int) Math.floor(profils.get(profileId)[i]); i++;
			nbRam[profileId] =  (int) Math.floor(profils.get(profileId)[i]); i++;
			nbChannel[profileId] =  (int) Math.floor(profils.get(profileId)[i]); i++;
			ramIdlePow[profileId] = profils.get(profileId)[i]; i++;
			ramReadPow[profileId] = profils.get(profileId)[i]; i++;
			ramWritePow[profileId] = profils.get(profileId)[i]; i++;
			ramThput[profileId] = profils.get(profileId)[i]; i++;
			nicIdlePow[profileId] = profils.get(profileId)[i]; i++;
			nicActPow[profileId] = profils.get(profileId)[i]; i++;
			nicThput[profileId] = profils.get(profileId)[i]; i++;
			hddIdlePow[profileId] = profils.get(profileId)[i]; i++;
			hddReadPow[profileId] = profils.get(profileId)[i]; i++;
			hddWritePow[profileId] = profils.get(profileId)[i]; i++;
			hddReadSeekTime[profileId] = profils.get(profileId)[i]; i++;
			hddWriteSeekTime[profileId] = profils.get(profileId)[i]; i++;
			hddReadThput[profileId] = profils.get(profileId)[i]; i++;
			hddWriteThput[profileId] = profils.get(profileId)[i]; i++;
			// In the profile, active power comes before port count for each switch, unlike the
			// declaration order above.
			switchDcIdlePow[profileId] = profils.get(profileId)[i]; i++;
			switchDcActPow[profileId] = profils.get(profileId)[i]; i++;
			switchDcNbPort[profileId] = profils.get(profileId)[i]; i++;
			switchRegIdlePow[profileId] = profils.get(profileId)[i]; i++;
			switchRegActPow[profileId] = profils.get(profileId)[i]; i++;
			switchRegNbPort[profileId] = profils.get(profileId)[i]; i++;
		}
		int profileId = 0;
		// Ordinary profiles share host, datacenter and region costs among the VMs there. The
		// central DB profile instead stands for whole hosts scaled by its multiplier, and a
		// datacenter DB profile is scaled while still sharing region switches.
		for(profileId = 0; profileId < profils.size(); profileId++) {
			double multiplierFactor = 1;
			int nbVmHost = super.getNbVmHost();
			int nbVmDc = energyChar.getNbVmDc();
			int nbVmReg = energyChar.getNbVmReg();
			// dbCentralProfilId and dbDatacenterProfilId must already be set by sendEnergyProfils;
			// before that the int field is 0 and the list is null.
			if(profileId == dbCentralProfilId) {
				// The division is done in double, so the factor keeps its fraction. For example,
				// 2 DCs * 10 VMs / 4 VMs per host = 5, and 10/4 gives 2.5.
				multiplierFactor *= (double) nbDcPerRegion * nbVmPerDc / super.getNbVmHost();
				// The central DB is not split with other VMs at any level, so each divisor becomes
				// 1.
				nbVmHost = 1;
				nbVmDc = 1;
				nbVmReg = 1;
			}else if(dbDatacenterProfilId.contains(profileId)) {
				// A datacenter DB stands for one datacenter's worth of VMs; nbVmReg is left
				// unchanged, so it still shares the region switch.
				multiplierFactor *= (double) nbVmPerDc / super.getNbVmHost();
				nbVmHost = 1;
				nbVmDc = 1;
			}
			
			// CPU idle power is charged per group of cores in use: with 10 VMs per host and 4
			// cores, floorDiv(9, 4) + 1 = 3, giving 3 * idle / 10 per VM; with 4 VMs and 8 cores
			// it is idle / 4.
			cpuIdleVm[profileId] = multiplierFactor * (Math.floorDiv(nbVmHost - 1, cpuNbCore[profileId]) + 1) * (cpuIdlePow[profileId] / nbVmHost);
			// Active CPU power is the peak-minus-idle span per core, not divided among VMs.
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
			// Switch idle shares are not multiplied by the factor, so DB profiles get one full
			// switch share at that level.
			switchDcIdleVm[profileId] = switchDcIdlePow[profileId] / nbVmDc;
			switchDcActVm[profileId] = multiplierFactor * (switchDcActPow[profileId] - switchDcIdlePow[profileId]) / switchDcNbPort[profileId];
			// Port shares round up: 48 ports among 10 VMs gives 4.8, stored as 5.
			switchDcNbPortVm[profileId] = Math.ceil(switchDcNbPort[profileId] / nbVmDc);
			switchRegIdleVm[profileId] = switchRegIdlePow[profileId] / nbVmReg;
			switchRegActVm[profileId] = multiplierFactor * (switchRegActPow[profileId] - switchRegIdlePow[profileId]) / switchRegNbPort[profileId];
			switchRegNbPortVm[profileId] = Math.ceil(switchRegNbPort[profileId] / nbVmReg);
		}
		// These setters replace all of energyChar's per-VM arrays at once.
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
	 * Points each DB VM in the VM-to-profile map at the profile made for it in sendEnergyProfils,
	 * then passes the map to energyChar. Only ids already in the map are changed, because replace
	 * adds no new keys.
	 */
	@Override
	public void sendVmEnergyProfile(HashMap<Integer, Integer> vmProfile) {
		//for putting back the appropriate ID
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		// Datacenter DB i receives profile key i; both lists were filled in the same order and to
		// the same length by sendEnergyProfils.
		int i = 0;
		for(int dbDcId : dbDataCenterId) {
			vmProfile.replace(dbDcId, dbDatacenterProfilId.get(i));
			i++;
		}
		energyChar.setVmProfile(vmProfile);
	}

	/**
	 * Does the same as sendEnergyProfils for 6-value price profiles and passes them to priceChar
	 * without any per-VM scaling. It also overwrites the DB profile ids, with the same values
	 * whenever the price map has the same keys as the energy map.
	 */
	@Override
	public void sendPriceProfils(HashMap<Integer, Double[]> profils) {
		// Price copies hold 6 entries; a longer source profile throws
		// ArrayIndexOutOfBoundsException.
		Double [] dbRegionProfil = new Double[6];
		List<Integer> keyProfils = new ArrayList<>(profils.keySet());
		int maxValKey = 0;
		for(Integer keyVal : keyProfils) {
			if(maxValKey < keyVal) {
				maxValKey = keyVal;
			}
		}
		maxValKey++;
		dbCentralProfilId = maxValKey;
		Double [] tempRegionProfile = profils.get(keyProfils.get(0));
		int i = 0;
		for(double val : tempRegionProfile) {
			dbRegionProfil[i] = val;
			i++;
		}
		profils.put(maxValKey, dbRegionProfil);
		dbDatacenterProfilId = new ArrayList<>();
		for(i = 0; i < dbDataCenterId.size(); i++) {
			maxValKey++;
			Double [] tempdatacenterProfil = profils.get(keyProfils.get(Math.floorMod(i, keyProfils.size())));

			Double [] dbDatacenterProfil = new Double[6];
			int idVal = 0;
			for(double val : tempdatacenterProfil) {
				dbDatacenterProfil[idVal] = val;
				idVal++;
			}
			dbDatacenterProfilId.add(maxValKey);
			profils.put(maxValKey, dbDatacenterProfil);
		}
		//updating the profil of the corresponding entity
		priceChar.setPricesValue(profils);
	}

	/**
	 * Remaps the DB VMs to their price profiles in the same way as sendVmEnergyProfile, then hands
	 * the map to priceChar.
	 */
	@Override
	public void sendVmPriceProfile(HashMap<Integer, Integer> vmProfile) {
		//for putting back the appropriate ID
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i = 0;
		for(int dbDcId : dbDataCenterId) {
			vmProfile.replace(dbDcId, dbDatacenterProfilId.get(i));
			i++;
		}
		priceChar.setVmProfile(vmProfile);
	}

	/**
	 * Handles a cloudlet submission: it advances processing, returns an already finished cloudlet
	 * unchanged, or else picks a handling path from the VM's scheduler type. It then charges idle
	 * energy and acknowledges. Errors are logged and swallowed, and checkCloudletCompletion runs
	 * in every case.
	 */
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
        // Counts every submission, finished or not, unlike nbCloudletExe below.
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
					// The acknowledgement carries datacenter id, cloudlet id and FALSE so the
					// sender knows this cloudlet was not run.
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					// unique tag = operation tag
					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}
				// The finished cloudlet is also sent back, so a sender waiting for its return
				// still receives it.
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);
				return;
			}

            // Incremented before the file prediction, so this cloudlet already counts toward the
            // hot-file threshold it is tested against.
            nbCloudletExe++;
			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			// time to transfer the files
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			// The VM must be a VmForBoruEC; any other type throws ClassCastException, which the
			// handler below logs.
			VmForBoruEC vm = (VmForBoruEC) host.getVm(vmId, userId);
			if(vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl, vm);
			} else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl, vm);
			} else {
				processingWithoutEstimation(cl, vm);
			}
			// Charges idle power for the time since the last update, after this cloudlet's
			// transfer and replication energy.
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
		// Runs even after a caught exception, so finished cloudlets are still collected.
		checkCloudletCompletion();
	}

	/**
	 * Time-shared path: predicts the file transfer, which also updates access counters, then asks
	 * the scheduler for a finish time before submitting.
	 */
	private void processingWithEstimationTime(Cloudlet cl, VmForBoruEC vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm
				.getCloudletScheduler();
		// Element 0 is the summed transfer time and element 1 the packed origin ids.
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		// The packed origins travel as a double and are cast back to long here.
		long origin = (long)fileTransferTimeAOrigin[1];
		double estimatedFinishTime = scheduler
				.cloudletEstimatedFinishTime(cl, fileTransferTime);
		CloudletForFile tmpCl = (CloudletForFile)cl;
		// The cloudlet must be a CloudletForFile. If it is waiting for its VM to wake, the wait
		// already spent (clock minus the wait start) is added; for example clock 30 and a wait
		// start of 26 add 4.
		if(tmpCl.isWaitingToWake()){
			estimatedFinishTime += CloudSim.clock() - tmpCl.getWaitingToWakeTime();
		}
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime, origin);
	}

	/**
	 * Space-shared path; it differs from the time-shared one only in the scheduler type it casts
	 * to.
	 */
	private void processingWithEstimationSpace(Cloudlet cl, VmForBoruEC vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm
				.getCloudletScheduler();
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin = (long)fileTransferTimeAOrigin[1];
		double estimatedFinishTime = scheduler
				.cloudletEstimatedFinishTime(cl, fileTransferTime);
		CloudletForFile tmpCl = (CloudletForFile)cl;
		if(tmpCl.isWaitingToWake()){
			estimatedFinishTime += CloudSim.clock() - tmpCl.getWaitingToWakeTime();
		}
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime, origin);
	}
	
	/**
	 * Shared tail of both estimating paths. It charges transfer energy, counts an SLO breach,
	 * schedules a wake-up at the estimated finish time, runs the replication strategy, and submits
	 * with the transfer time extended by any replica copy time.
	 */
	private void processingWithEstimation(Cloudlet cl, VmForBoruEC vm, double fileTransferTime, double estimatedFinishTime, long origin) {
		// Energy is charged before replication, so it covers the reads from the original origins
		// only.
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime, origin);
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = fileTransferTime;

		// Zero, negative or infinite estimates schedule no wake-up event and count no breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		if(estimatedFinishTime > 100) {
			System.out.println("NON MAIS WTF !!!!!");
		}
		// Any replica copy time is added to the transfer time handed to the scheduler below.
		newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime, fileTransferTime, origin);
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		getCloudletExecutionCost(cl.getCloudletLength());
		// The scheduler's own finish time replaces the estimate and drives updateScheduling.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		
	}

	/**
	 * Path for schedulers without estimation. The cloudlet is submitted before the replication
	 * strategy runs, so the scheduler receives only the predicted read time.
	 */
	private void processingWithoutEstimation(Cloudlet cl, VmForBoruEC vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin = (long)fileTransferTimeAOrigin[1];
		List<double[]> result = new ArrayList<>();
		result.add(fileTransferTimeAOrigin);
		// The prediction is wrapped in a one-element list for the estimateEC overload that takes a
		// list.
		estimateEC(vm, cl, cl.getRequiredFiles(), result);
		
		double newFileTransferTime = fileTransferTime;
		// The finish time comes from the submission itself, and the same value drives the SLO
		// check and the wake-up event.
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		// The returned copy time raises newFileTransferTime but is not passed to the already
		// submitted cloudlet.
		newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime, newFileTransferTime, origin);
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		updateScheduling(estimatedFinishTime);
		
	}

	/**
	 * Decides where to copy files that the requesting VM lacks, and returns the summed delay plus
	 * size/bandwidth of every copy made. It first tallies the bandwidth each DB is serving for
	 * cloudlets still transferring, then picks the least loaded datacenter DB and the least loaded
	 * rack DB in the requester's datacenter. Hot files are then copied from the central DB's
	 * version.
	 */
	private double processingStrategy(Cloudlet cl, VmForBoruEC vm, double estimatedFinishTime, double fileTransferTime, long origin) {
		double results = 0;
		ArrayList<File> replicas = new ArrayList<>();
		ArrayList<String> replicasFn = new ArrayList<>();
		Map<Integer, Integer> maxAccessRateFileVm = new HashMap<>();

		//Finding the max access rate of each required file and the missing replicas
		for(String fileName : cl.getRequiredFiles()) {
			// Each required file must have been registered by sendFile; an unknown name unboxes
			// null and throws.
			int idFile = fileIdMap.get(fileName);
			//updating max value
			Iterator<Integer> accessRateIter = accessRateFileVm.get(idFile).values().iterator();
			// Records, per required file, the highest per-VM access count, which a non-minimal
			// rack DB must reach to receive a replica.
			while(accessRateIter.hasNext()) {
				int accessRateVal = accessRateIter.next();
				if(!maxAccessRateFileVm.containsKey(idFile)) {
					maxAccessRateFileVm.put(idFile, accessRateVal);
				}else if(accessRateVal > maxAccessRateFileVm.get(idFile)) {
					maxAccessRateFileVm.put(idFile, accessRateVal);
				}
			}
			//check for missing replica
			if(!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
		}
		// Starts from the first VM in the list and is replaced by the actual central DB in the
		// selection loop below.
		VmForBoruEC centralDB = (VmForBoruEC)getVmList().get(0);
		//Definition of variables necessary for the choice of the placement
		double bwConsCentral = 0;
		Map<Integer, Double> bwConsDC = new HashMap<>();
		Map<Integer, Double> bwConsRack = new HashMap<>();
		Map<Integer, Double> gateWay = new HashMap<>();
		double nrjConsCentral = 0;
		Map<VmForBoruEC, double[]> globConsDC = new HashMap<>();
		Map<VmForBoruEC, double[]> globConsRack = new HashMap<>();
		
		//Updating the bandwidth and the gateway load for the different levels
		ArrayList<Cloudlet> clToRemove = new ArrayList<>();
		// Stay null when no datacenter or rack DB qualifies, and then no copy matches them.
		VmForBoruEC datacenterDbMin = null;
		VmForBoruEC rackDbMin = null;
		//adding our cloudlet to handle it with the others
		double[] values = {origin, fileTransferTime + CloudSim.clock()};
		// Stores the absolute end of this cloudlet's transfer; clock 50 with a transfer of 3 gives
		// 53. A zero transfer ends at the current clock, so the entry is dropped in this same
		// pass.
		cloudletMap.put(cl, values);
		// Cloudlets whose transfer has ended are collected and removed after the loop, since
		// removing during iteration over keySet would throw.
		for(Cloudlet clVal : cloudletMap.keySet()) {
			double endFileTransfer = cloudletMap.get(clVal)[1];
			//removing cl from the cloudletMap
			if(endFileTransfer <= CloudSim.clock()) {
				// An end time equal to the current clock counts as finished.
				clToRemove.add(clVal);
			}else {
				long packedOrigin = (long) cloudletMap.get(clVal)[0];
				int userId = clVal.getUserId();
				// One origin is unpacked per required file. The do-while runs at least once, so a
				// cloudlet with no required files still processes origin 0.
				int nbOrigin = clVal.getRequiredFiles().size();
				// A packed multi-file origin is unpacked one DB id per required file.
				do {
				// Ids come out in reverse file order: two files read from VMs 3 and 7 pack to
				// 30007, which yields 7 first and then 3 with base 10000.
				int originFileVmId = Math.floorMod(packedOrigin, OriginMultiFactor);
				packedOrigin = Math.floorDiv(packedOrigin, OriginMultiFactor);
				if(originFileVmId == dbCentralId) {
					// Each origin adds the cloudlet's whole file size plus 2 * qSize, not the size
					// of that one file; two central-DB origins with size 100 add 104 twice.
					bwConsCentral += clVal.getCloudletFileSize() + (qSize * 2);
					
					Vm vmRequest = getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(), userId);
					// Central DB traffic is also charged to the gateway of the requesting VM's
					// region, which later gates rack replication.
					if(gateWay.containsKey(vmRequest.getRegion())) {
						gateWay.replace(vmRequest.getRegion(), gateWay.get(vmRequest.getRegion()) + clVal.getCloudletFileSize() + (qSize * 2));
					}else {
						gateWay.put(vmRequest.getRegion(), (double) clVal.getCloudletFileSize() + (qSize * 2));
					}
				}else if (dbDataCenterId.contains(originFileVmId)) {
					if(bwConsDC.containsKey(originFileVmId)) {
						bwConsDC.replace(originFileVmId, bwConsDC.get(originFileVmId) + clVal.getCloudletFileSize() + (qSize * 2));
					}else {
						bwConsDC.put(originFileVmId, (double) clVal.getCloudletFileSize() + (qSize * 2));
					}
				}else if(dbRackId.contains(originFileVmId)) {
					if(bwConsRack.containsKey(originFileVmId)) {
						bwConsRack.replace(originFileVmId, bwConsRack.get(originFileVmId) + clVal.getCloudletFileSize() + (qSize * 2));
					}else {
						bwConsRack.put(originFileVmId, (double) clVal.getCloudletFileSize() + (qSize * 2));
					}
				}else {
					//origin is none of the known DBs
					System.out.println(new String(new char[10000]).replace("\0", "\n"));
				}
				} while (--nbOrigin > 0);
			}
		}
		// Ended transfers leave the map so they no longer count toward DB load.
		if(!clToRemove.isEmpty()) {
			for(Cloudlet cloudlet : clToRemove) {
				cloudletMap.remove(cloudlet);
			}
		}
		
		//selection of the DB on specific level
		for(Vm vmChosen : getVmList()) {
			// Computes the energy used so far and current bandwidth load for each datacenter DB
			// and for each rack DB in the requester's region and datacenter. For the central DB
			// only energy is read here.
			VmForBoruEC vmChosenBoru = (VmForBoruEC)vmChosen;
			if(dbCentralId == vmChosen.getId()) {
				centralDB = (VmForBoruEC)vmChosen;
				nrjConsCentral += centralDB.getEnergyConsumed();
			}else if(dbDataCenterId.contains(vmChosen.getId())){
				double []result = new double[2];//0-- Energy, 1-- bandwidth
				result[0] = vmChosenBoru.getEnergyConsumed();
				if(!bwConsDC.containsKey(vmChosenBoru.getId())) {
					result[1] = 0;
				}else {
					result[1] = bwConsDC.get(vmChosenBoru.getId());
				}
				globConsDC.put(vmChosenBoru, result);
				// The first DB seen becomes the minimum and is replaced only by one strictly lower
				// in both energy and bandwidth, so the choice depends on list order when neither
				// dominates.
				if(datacenterDbMin == null) {
					datacenterDbMin = vmChosenBoru;
				}else if(globConsDC.get(datacenterDbMin)[0] > result[0] && globConsDC.get(datacenterDbMin)[1] > result[1]) {
					datacenterDbMin = vmChosenBoru;
				}
			}else if(vmChosen.getSubRegion() == vm.getSubRegion() && vmChosen.getRegion() == vm.getRegion() && dbRackId.contains(vmChosen.getId())) {
				// Only rack DBs in the requester's region and sub-region are candidates.
				double []result = new double[2];//0-- Energy, 1-- bandwidth
				result[0] = vmChosenBoru.getEnergyConsumed();
				if(!bwConsRack.containsKey(vmChosenBoru.getId())) {
					result[1] = 0;
				}else {
					result[1] = bwConsRack.get(vmChosenBoru.getId());
				}
				globConsRack.put(vmChosenBoru, result);
				if(rackDbMin == null) {
					rackDbMin = vmChosenBoru;
				}else if(globConsRack.get(rackDbMin)[0] > result[0] && globConsRack.get(rackDbMin)[1] > result[1]) {
					rackDbMin = vmChosenBoru;
				}
			}
		}
		
		//preparing the list of replicas
		if(replicasFn.size() > 0) {
			for(String fileName : replicasFn) {
				HarddriveStorageNew stor = (HarddriveStorageNew) centralDB.getStorage();
				// The replica's transaction time is set to now below, marking when the copy was
				// made.
				File tempReplica = stor.getFile(fileName, false).makeReplica();
				tempReplica.setTransactionTime(CloudSim.clock());
				replicas.add(tempReplica);
			}
		}
		
		//doing the replication
		for(File file : replicas) {
			String fileName = file.getName();
			int idFile = fileIdMap.get(fileName);
			
			// For example, with 500 executed cloudlets the first test needs more than 5 accesses.
			if(accessRateFile.get(idFile) > (accessRateThFile * nbCloudletExe)) {
				if(accessRateFile.get(idFile) > minAccessFileTh){
					// A datacenter DB that already holds the file may push it down to a rack DB;
					// one that lacks it may receive it from the central DB.
					for(VmForBoruEC tempDatacenterDbVm : globConsDC.keySet()) {
						if(tempDatacenterDbVm.contains(fileName)){
							for(VmForBoruEC possibVm : globConsRack.keySet()) {
								// A rack candidate must be in the same region, lighter in both
								// energy and bandwidth than this datacenter DB, lack the file and
								// have more free space than the file size.
								if(tempDatacenterDbVm.getRegion() == possibVm.getRegion() && globConsDC.get(tempDatacenterDbVm)[0] > globConsRack.get(possibVm)[0] && globConsDC.get(tempDatacenterDbVm)[1] > globConsRack.get(possibVm)[1] && (!possibVm.getStorage().contains(file)) && possibVm.getStorage().getAvailableSpace() > file.getSize()) {
									// The least loaded rack DB receives the file with no further
									// test.
									if(possibVm == rackDbMin) {
										HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
										stor.addFile(file);
										incrementReplicationEventCounter();
										accessRateFile.replace(idFile, 0);
										accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
										// Copy energy is charged with the requesting VM as source
										// and the rack DB as target, using placement mode 0.
										estimateECPlacement(vm, possibVm, file.getSize(), 0);
										// Copy time is the delay plus size over bandwidth between
										// the two DBs; size 200 over bandwidth 100 with delay 0.5
										// adds 2.5.
										results += NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId()) + (file.getSize() / NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId()));
									}else if(accessRateFileVm.get(idFile).get(possibVm.getId()) >= maxAccessRateFileVm.get(idFile) && gateWay.containsKey(possibVm.getRegion()) && gateWay.get(possibVm.getRegion()) > gatewayTh) {
										// A rack DB that is not the minimum also qualifies if its
										// access count for the file reaches the highest count and
										// its region's gateway load exceeds gatewayTh.
										HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
										stor.addFile(file);
										incrementReplicationEventCounter();
										accessRateFile.replace(idFile, 0);
										accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
										estimateECPlacement(vm, possibVm, file.getSize(), 0);
										results += NetworkTopology.getDelay(tempDatacenterDbVm.getId(), possibVm.getId()) + (file.getSize() / NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(), possibVm.getId()));
									}
								}
							}
						}else {
							// The datacenter DB receives the file only if it is the least loaded
							// one and the central DB has both more energy spent and more bandwidth
							// load than it.
							for(VmForBoruEC db : globConsDC.keySet()) {
								// The central DB's bandwidth here is the sum tallied above over
								// all still-running transfers.
								if(nrjConsCentral > globConsDC.get(db)[0] && bwConsCentral > globConsDC.get(db)[1] && (!db.getStorage().contains(file)) && db.getStorage().getAvailableSpace() > file.getSize() && db == datacenterDbMin) {
									HarddriveStorageNew stor = (HarddriveStorageNew) db.getStorage();
									stor.addFile(file);
									incrementReplicationEventCounter();
									accessRateFile.replace(idFile, 0);
									accessRateFileVm.get(idFile).put(db.getId(), 0);
									estimateECPlacement(vm, db, file.getSize(), 1);
									// Copy time for this level is measured between the datacenter
									// DB and the central DB.
									results += NetworkTopology.getDelay(db.getId(), centralDB.getId()) + (file.getSize() / NetworkTopology.getBandwidth(db.getId(), centralDB.getId()));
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
	 * For each required file, finds the DB level to read from, updates access counters and
	 * transfer statistics, and returns {summed transfer time, packed origin ids}. A deeper level
	 * always wins over a higher one: the central DB is accepted only while the level is at most 1,
	 * datacenter DBs while at most 2, rack DBs while at most 3.
	 */
	protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {
		double result [] = new double[2];
		result[0] = 0;
		result[1] = 0;
		if(requestor.getRegion() == 2) {
			System.out.println("Overthere");
		}
		// With no required files both results stay 0.
		if(!requiredFiles.isEmpty()) {
			Iterator<String> iter = requiredFiles.iterator();
			while (iter.hasNext()) {
				String fileName = iter.next();
				// An unregistered file name unboxes null here and throws.
				int idFile = fileIdMap.get(fileName);
				int readingLevel = 0;//0 --> requestor, 1-->Central, 2--> Datacenter DB, 3 --> Rack DB
				Vm chosenVm = requestor;
				//update Access Rate for File
				if(!accessRateFile.containsKey(idFile)) {
					// The global access count grows on every read, whichever VM serves it.
					accessRateFile.put(idFile, 1);
				}else {
					accessRateFile.put(idFile, accessRateFile.get(idFile) + 1);
				}
				double tempTime = 0;
				// A later VM at the same level replaces an earlier one, since each test uses at
				// most, not less than.
				for(int i = 0; i < getVmList().size(); i++) {
					VmForBoruEC tempVm = (VmForBoruEC)getVmList().get(i);
					if(tempVm.getId() == dbCentralId && readingLevel <= 1) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if(tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 1;
							chosenVm = tempVm;
						}
					}else if (dbDataCenterId.contains(tempVm.getId()) && readingLevel <= 2 && requestor.getRegion() == tempVm.getRegion()){
						// A datacenter DB is used only if it is in the requester's region.
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if(tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 2;
							chosenVm = tempVm;
						}
					}else if(dbRackId.contains(tempVm.getId()) && readingLevel <= 3 && requestor.getRegion() == tempVm.getRegion() && requestor.getSubRegion() == tempVm.getSubRegion() && (Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000), getNbVmHost()) == Math.floorDiv(Math.floorMod(tempVm.getHierName(), 1000), getNbVmHost()))){
						// A rack DB must share region, sub-region and host group, where the group
						// is the last three name digits divided by VMs per host; with 4 VMs per
						// host, names ending 005 and 007 both give group 1, and 009 gives group 2.
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if(tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 3;
							chosenVm = tempVm;
						}
					}
				}
				//updating access rate for vm
				if(accessRateFileVm.get(idFile).containsKey(chosenVm.getId())) {
					// The per-VM count for the serving VM is what processingStrategy compares
					// against its highest count.
					accessRateFileVm.get(idFile).put(chosenVm.getId(), accessRateFileVm.get(idFile).get(chosenVm.getId()) + 1);
				}else {
					accessRateFileVm.get(idFile).put(chosenVm.getId(), 1);
				}
				
				//we treat the file reading
				HarddriveStorageNew stor = (HarddriveStorageNew) chosenVm.getStorage();
				// The file is taken from the serving VM's storage, which is the requester itself
				// when no DB in reach holds it.
				File currentFile = stor.getFile(fileName);
				currentFile.setTransactionTime(CloudSim.clock());
				// The checksum field is incremented on every read and so works as a read counter.
				currentFile.setChecksum(currentFile.getChecksum() + 1);
				
				//Incrementing the transfer counters
				switch (readingLevel) {
				// Level 1 reads cross regions, level 2 stay within a region and level 3 within a
				// datacenter; each updates its own counters.
				case 1:
					incrementInterRegionTransfer(currentFile.getSize());
					updateInterRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				case 2:
					incrementIntraRegionTransfer(currentFile.getSize());
					updateIntraRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				case 3:
					incrementIntraDatacenterTransfer(currentFile.getSize());
					updateIntraDCDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				// Level 0 means the requester served the file itself; no transfer is counted and
				// its time stays 0.
				default:
					System.out.println("Error while transfering data");
					break;
				}
				
				// Only the time of the last chosen source is added for this file.
				result[0] += tempTime;
				//origin ids are packed in base OriginMultiFactor
				result[1] *= OriginMultiFactor;
				// Shifting by the base before adding keeps earlier files in higher digit groups:
				// ids 3 then 7 give 3 * 10000 + 7 = 30007.
				result[1] += chosenVm.getId();
			}
			return result;
		}
		// Also reached for an empty list, returning {0, 0}.
		return result;
	}
	
	/**
	 * Charges and returns the energy of running the cloudlet and of reading each required file
	 * from its packed origin. Files are walked from last to first because unpacking yields the
	 * last file's origin first.
	 */
	public double estimateEC(VmForBoruEC requestor, Cloudlet cl, List<String> requiredFiles, double fileTransferTime, long origin) {
		double EnergyConsumptionEstim = 0.0D;

		// With no required files the loop does not run, so no execution energy is counted either.
		for(int idFile = requiredFiles.size() - 1; idFile >= 0; idFile--) {
			String currentFile = requiredFiles.get(idFile);
			// The lowest digit group belongs to the current file, as packed by
			// predictFileTransferTimeBoru.
			int currentOrigin = Math.floorMod(origin, OriginMultiFactor);
			origin = Math.floorDiv(origin, OriginMultiFactor);
			// The execution cost is added once, with the first file handled (the last in the list).
			if (idFile == requiredFiles.size() - 1) {
				// Execution energy is added once, on the first pass, and is the only amount in the
				// sum when charged to the requester here.
				EnergyConsumptionEstim += super.estimateExecutionEC(requestor, cl);
				requestor.incrementEnergyConsumed(EnergyConsumptionEstim);
			}
			// Linear search for the origin VM with no bound, so the origin must be a VM in the
			// list or get throws IndexOutOfBoundsException.
			int i = 0;
			do {
				VmForBoruEC vmSource = (VmForBoruEC)getVmList().get(i);
				i++;
				if(vmSource.getId() == currentOrigin){
					HarddriveStorageNew stor = (HarddriveStorageNew) vmSource.getStorage();
					double currentFileSize = stor.getFile(currentFile).getSize();
					// A file read from the requester's own storage costs only local read energy,
					// charged to that VM.
					if(vmSource.getId() == requestor.getId()){
						double tempEnergy = energyConsumedFileTransferOnRequestor(vmSource, currentFileSize, true);
						EnergyConsumptionEstim += tempEnergy;
						vmSource.incrementEnergyConsumed(tempEnergy);
					}else{
						// The other-VM path charges the source and the target VM itself, so
						// nothing is added to a VM here.
						EnergyConsumptionEstim += energyConsumedFileTransferAnotherVM(vmSource, requestor, currentFileSize, fileTransferTime);
					}
					break;
				}
			}while(true);
		}
		return EnergyConsumptionEstim;
	}

	/**
	 * Computes transfer energy and always applies it to the VMs and totals.
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt, double fileSize, double fileTransferTime){
		return energyConsumedFileTransferAnotherVM(src, tgt, fileSize, fileTransferTime, true);
	}
	
	/**
	 * Energy of moving a file between two VMs, where each part is power times size over
	 * throughput, plus switch power times ports times size over link bandwidth. When update is
	 * true the VMs and the totals are charged; the return value is the full sum either way.
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt, double fileSize, double fileTransferTime, boolean update){
		// The source spends RAM power to write the file in and read it out again, while the target
		// below only writes it.
		double ramECsrc = (energyChar.getRamWriteVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId()))) + (energyChar.getRamReadVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId())));
		double ramECtgt = energyChar.getRamWriteVm(tgt.getId()) * (fileSize / energyChar.getRamThputVm(tgt.getId()));
		// Disk read time includes one seek, so even a zero-size file costs the seek energy.
		double hddECsrc = energyChar.getHddReadVm(src.getId()) * ((fileSize / energyChar.getHddReadThput(src.getId())) + energyChar.getHddReadSeekTime(src.getId()));
		double nicECsrc = energyChar.getNicActVm(src.getId()) * (fileSize / energyChar.getNicThput(src.getId()));
		double nicECtgt = energyChar.getNicActVm(tgt.getId()) * (fileSize / energyChar.getNicThput(tgt.getId()));
		double networkECsrc = 0;
		double networkECtgt = 0;
		
		// Same datacenter: only the source's datacenter switch is charged. Different datacenters
		// in one region: both datacenter switches. Different regions: the datacenter and region
		// switches on both sides.
		if(src.getRegion() == tgt.getRegion()){//intra region
			if(src.getSubRegion() == tgt.getSubRegion()){ //intra-dc
				networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}else{//inter-dc
				networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
		}else{//inter-region
			// For example, size 100 over bandwidth 10 takes 10 time units, multiplied by each
			// side's summed switch power times ports.
			networkECsrc += ((energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())) + (energyChar.getSwitchRegActVm(src.getId()) * energyChar.getSwitchRegNbPort(src.getId()))) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			networkECtgt += ((energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId())) + (energyChar.getSwitchRegActVm(tgt.getId()) * energyChar.getSwitchRegNbPort(tgt.getId()))) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
		}
		// Each VM's own counter always receives its side's energy, whatever addDbEnergy is.
		if(update){
			src.incrementEnergyConsumed(ramECsrc + hddECsrc + nicECsrc + networkECsrc);
			tgt.incrementEnergyConsumed(ramECtgt + nicECtgt + networkECtgt);
			
			// With DB energy counted, both sides go into the component totals and per-profile
			// totals.
			if(addDbEnergy) {//DB reside on the same host or not
				setTotalRamEnergy(getTotalRamEnergy() + ramECsrc + ramECtgt);
				setTotalHddEnergy(getTotalHddEnergy() + hddECsrc);
				setTotalNicEnergy(getTotalNicEnergy() + nicECsrc + nicECtgt);
				setTotalNetworkEnergy(getTotalNetworkEnergy() + networkECsrc + networkECtgt);

				energyChar.updateTotalHddEnergy(hddECsrc, src.getId());
				energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
				energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			}else {
				// Otherwise the source side reaches the datacenter totals only when the source is
				// a rack DB; central and datacenter DB sources stay out.
				if(dbRackId.contains(src.getId())) {//check if DB is on the same host
					incrementEnergyConsum(ramECsrc + hddECsrc + nicECsrc + networkECsrc);
					
					setTotalRamEnergy(getTotalRamEnergy() + ramECsrc);
					setTotalHddEnergy(getTotalHddEnergy() + hddECsrc);
					setTotalNicEnergy(getTotalNicEnergy() + nicECsrc);
					setTotalNetworkEnergy(getTotalNetworkEnergy() + networkECsrc);
					
					energyChar.updateTotalHddEnergy(hddECsrc, src.getId());
					energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
					energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
					energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				}
				
				// The target side is always counted in the datacenter totals.
				setTotalRamEnergy(getTotalRamEnergy() + ramECtgt);
				setTotalNicEnergy(getTotalNicEnergy() + nicECtgt);
				setTotalNetworkEnergy(getTotalNetworkEnergy() + networkECtgt);
				incrementEnergyConsum(ramECtgt + nicECtgt + networkECtgt);

				energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			}
		}
		// Includes both sides even when only part of it went into the datacenter totals.
		return (ramECsrc + ramECtgt + hddECsrc + nicECsrc + nicECtgt + networkECsrc + networkECtgt);
	}

	/**
	 * Computes placement energy and always applies it; callers pass the requesting VM as the first
	 * argument.
	 */
	protected double estimateECPlacement(VmForBoruEC requestor, VmForBoruEC chosenVm, double fileSize, int place) {
		return estimateECPlacement(requestor, chosenVm, fileSize, place, true);
	}
	/**
	 * Energy of storing a file copy on a target VM. When update is true the VMs and totals are
	 * charged; the return value is the full sum either way.
	 */
	protected double estimateECPlacement(VmForBoruEC src, VmForBoruEC tgt, double fileSize, int place, boolean update) {
		double ramEC = 0.0D;
		double hddEC = 0.0D;
		// When source and target are the same VM, the cost is one RAM read plus a disk write with
		// seek, all counted in the totals.
		if(src.getId() == tgt.getId()){
			ramEC = energyChar.getRamReadVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId()));
			hddEC = energyChar.getHddWriteVm(src.getId()) * ((fileSize / energyChar.getHddWriteThput(src.getId())) + energyChar.getHddWriteSeekTime(src.getId()));
			if(update){
				setTotalRamEnergy(getTotalRamEnergy() + ramEC);
				setTotalHddEnergy(getTotalHddEnergy() + hddEC);
				
				energyChar.updateTotalHddEnergy(hddEC, src.getId());
				energyChar.updateTotalRamEnergy(ramEC,src.getId());

				incrementEnergyConsum(ramEC + hddEC);
				src.incrementEnergyConsumed(ramEC + hddEC);
			}
			return ramEC + hddEC;
		}
		// Across VMs the source only reads from RAM, while the target writes to and reads from RAM
		// and then writes to disk; the network terms follow the same region rules as a transfer.
		double ramECsrc = energyChar.getRamReadVm(src.getId()) * (fileSize / energyChar.getRamThputVm(src.getId()));
		double ramECtgt = (energyChar.getRamWriteVm(tgt.getId()) * (fileSize / energyChar.getRamThputVm(tgt.getId()))) + (energyChar.getRamReadVm(tgt.getId()) * (fileSize / energyChar.getRamThputVm(tgt.getId())));
		double hddECtgt = energyChar.getHddWriteVm(tgt.getId()) * ((fileSize / energyChar.getHddWriteThput(tgt.getId())) + energyChar.getHddWriteSeekTime(tgt.getId()));
		double nicECtgt = energyChar.getNicActVm(tgt.getId()) * (fileSize / energyChar.getNicThput(tgt.getId()));
		double nicECsrc = energyChar.getNicActVm(src.getId()) * (fileSize / energyChar.getNicThput(src.getId()));
		double networkECsrc = 0;
		double networkECtgt = 0;
		if(src.getRegion() == tgt.getRegion()){
			if(src.getSubRegion() == tgt.getSubRegion()){
				networkECsrc +=  (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}else{
				networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId())) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
		}else{
			networkECsrc += ((energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())) + (energyChar.getSwitchRegActVm(src.getId()) * energyChar.getSwitchRegNbPort(src.getId()))) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			networkECtgt += ((energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId())) + (energyChar.getSwitchRegActVm(tgt.getId()) * energyChar.getSwitchRegNbPort(tgt.getId()))) * (fileSize / NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
		}

		if(update){
			src.incrementEnergyConsumed(ramECsrc + nicECsrc + networkECsrc);
			tgt.incrementEnergyConsumed(ramECtgt + hddECtgt + nicECtgt + networkECtgt);
			// With DB energy counted, both sides enter every total.
			if(addDbEnergy) {
				setTotalRamEnergy(getTotalRamEnergy() + ramECsrc + ramECtgt);
				setTotalHddEnergy(getTotalHddEnergy() + hddECtgt);
				setTotalNicEnergy(getTotalNicEnergy() + nicECtgt + nicECsrc);
				setTotalNetworkEnergy(getTotalNetworkEnergy() + networkECsrc + networkECtgt);
				
				energyChar.updateTotalHddEnergy(hddECtgt, tgt.getId());
				energyChar.updateTotalRamEnergy(ramECsrc,src.getId());
				energyChar.updateTotalRamEnergy(ramECtgt,tgt.getId());
				energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
				
				incrementEnergyConsum(ramECsrc + ramECtgt + hddECtgt + nicECtgt + nicECsrc + networkECsrc + networkECtgt);
			}else {
				// Otherwise the target side reaches the datacenter totals only when the target is
				// a rack DB.
				if(dbRackId.contains(tgt.getId())) {
					setTotalRamEnergy(getTotalRamEnergy() + ramECtgt);
					setTotalHddEnergy(getTotalHddEnergy() + hddECtgt);
					setTotalNicEnergy(getTotalNicEnergy() + nicECtgt);

					energyChar.updateTotalHddEnergy(hddECtgt, tgt.getId());
					energyChar.updateTotalRamEnergy(ramECtgt,tgt.getId());
					energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
					energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
					
					incrementEnergyConsum(hddECtgt + ramECtgt + nicECtgt + networkECtgt);
				}
				
				// The source side always reaches the datacenter totals.
				setTotalRamEnergy(getTotalRamEnergy() + ramECsrc);
				setTotalNicEnergy(getTotalNicEnergy() + nicECsrc);
				
				
				energyChar.updateTotalRamEnergy(ramECsrc,src.getId());
				energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
				energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
				
				incrementEnergyConsum(ramECsrc + nicECsrc + networkECsrc);
			}
		}
		// The return covers the same parts that are charged when update is true.
		return (ramECsrc + ramECtgt + hddECtgt + nicECtgt + nicECsrc + networkECsrc + networkECtgt);
	}
	
	/**
	 * Charges idle power for the time since lastClockValue to every VM and to the datacenter
	 * totals, then moves lastClockValue to now and lets deactivateVm run. A second call at the
	 * same clock time adds nothing.
	 */
	@Override
	protected double updateIdleEnergyConsumed() {
		double ramIdle = 0.0D;
		double nicIdle = 0.0D;
		double hddIdle = 0.0D;
		double cpuIdle = 0.0D;
		double networkIdle = 0;
		int i = 0;
		for(Vm chosenVm : getVmList()) {
			double valueProp;
			// Active VMs pay full idle power; the others pay it scaled by sleepEnergyProp.
			if(activeVmList.contains(chosenVm)) {
				valueProp = 1;
				if(chosenVm.getCurrentRequestedRam() > 0) {
					// Busy time builds up per VM id only for active VMs with requested RAM, so
					// lastExecutionByVm must be indexed by VM id.
					lastExecutionByVm.set(chosenVm.getId(),(lastExecutionByVm.get(chosenVm.getId()) + (CloudSim.clock() - lastClockValue)));
				}
			}else {
				// Network idle power below is not scaled by this factor.
				valueProp = sleepEnergyProp;
			}
			
			// Reaches the same VM as chosenVm by position, cast to the subclass that keeps its own
			// energy counter.
			VmForBoruEC tempVm = (VmForBoruEC)getVmList().get(i);
			// Energy values are looked up by VM id.
			int profileId = chosenVm.getId();
			
			//idle consumption
			double tempRamIdle = energyChar.getRamIdleVm(profileId) * (CloudSim.clock() - lastClockValue) * valueProp;
			double tempNicIdle = energyChar.getNicIdleVm(profileId) * (CloudSim.clock() - lastClockValue) * valueProp;
			double tempCpuIdle = energyChar.getCpuIdleVm(profileId) * (CloudSim.clock() - lastClockValue) * valueProp;
			double tempHddIdle = energyChar.getHddIdleVm(profileId) * (CloudSim.clock() - lastClockValue) * valueProp;
			// Switch idle shares at datacenter and region level, for example 2 W plus 1 W over 10
			// time units, give 30.
			double tempNetworkIdle = energyChar.getSwitchDcIdleVm(profileId) * (CloudSim.clock() - lastClockValue)
					+ energyChar.getSwitchRegIdleVm(profileId) * (CloudSim.clock() - lastClockValue);
			
			// The VM's own counter always receives its idle energy, network excluded.
			tempVm.incrementEnergyConsumed(tempRamIdle + tempNicIdle + tempCpuIdle + tempHddIdle);
			
			// Central and datacenter DB idle energy is left out of the datacenter totals unless
			// addDbEnergy is set; rack DBs are always counted.
			if((tempVm.getId() == dbCentralId || dbDataCenterId.contains(tempVm.getId())) && !addDbEnergy) {//DB on Vm 
				tempRamIdle = 0;
				tempNicIdle = 0;
				tempCpuIdle = 0;
				tempHddIdle = 0;
				tempNetworkIdle = 0;
			}
			
			energyChar.updateTotalRamEnergy(tempRamIdle, profileId);
			energyChar.updateTotalNicEnergy(tempNicIdle, profileId);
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
		setTotalRamEnergy(getTotalRamEnergy() + ramIdle);
		setTotalHddEnergy(getTotalHddEnergy() + hddIdle);
		setTotalNicEnergy(getTotalNicEnergy() + nicIdle);
		setTotalCpuEnergy(getTotalCpuEnergy() + cpuIdle);
		setTotalNetworkEnergy(getTotalNetworkEnergy() + networkIdle);
		// Must be set before deactivateVm and before the next call, or the same interval would be
		// charged again.
		lastClockValue = CloudSim.clock();
		deactivateVm();
		incrementEnergyConsum(ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle);
		// Writes the per-VM energy file when the clock, truncated to an int, is a multiple of the
		// writing frequency; with frequency 10, clock 30.7 writes and 31.2 does not.
		if (Math.floorMod((int) CloudSim.clock(), energyChar.getWritingFreq()) == 0) {
			energyChar.printEnergyVmfile(lastClockValue);
		}
		return (ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle);
	}
	
	public int getOriginMultiFactor() {
		return OriginMultiFactor;
	}

	/**
	 * Changing the base while cloudletMap holds packed origins makes processingStrategy unpack
	 * them with the wrong base.
	 */
	public void setOriginMultiFactor(int originMultiFactor) {
		OriginMultiFactor = originMultiFactor;
	}
	
	public double getAccessRateThFile() {
		return accessRateThFile;
	}

	/**
	 * Sets the fraction of executed cloudlets that a file's access count must exceed before
	 * replication.
	 */
	public void setAccessRateThFile(double accessRateThFile) {
		this.accessRateThFile = accessRateThFile;
	}

	public int getMinAccessFileTh() {
		return minAccessFileTh;
	}

	/**
	 * Sets the absolute access count a file must exceed before replication.
	 */
	public void setMinAccessFileTh(int minAccessFileTh) {
		this.minAccessFileTh = minAccessFileTh;
	}
}
