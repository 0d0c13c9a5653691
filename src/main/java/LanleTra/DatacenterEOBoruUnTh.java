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

/**
 * @brief Datacentre implementation from CloudSim  - ixleRa.DatacenterSimple but intergrating BORU
 * @ingroup core
 * @see ixleRa.DatacenterEO
 */
public class DatacenterEOBoruUnTh extends DatacenterEO {

	// values to be initialised at beginning
	private int dbCentralProfilId;
	private List<Integer> dbDatacenterProfilId;
	private int qSize ; //size of a query in Bytes
	/**
	 * Every VM id must stay below this factor, or ids of consecutive files overlap when packed
	 * into one origin tag.
	 */
	int OriginMultiFactor = 10000; // Constant used to register the origin of a file transfer. Has to be significantly
											//big so no orthogonal origin process will have the same token

	// Variables used by DatacenterEO
	private int dbCentralId;
	private List<Integer> dbDataCenterId;
	private List<Integer> dbRackId;
	private Map<String, Integer> fileIdMap; //map between name and integer Id of the file
	private Map<Integer, Integer> accessRateFile; // Keep intact most of the time and get erased by result when needed
	private Map<Integer, Map<Integer,Integer>> accessRateFileVm; // When file already at the location
	private Map<Cloudlet,double[]> cloudletMap;
	private int nbDcPerRegion;
	private int nbVmPerDc;
	private double accessRateThFile;
	private int minAccessFileTh; // minimum access rate before considering replicating a file
	private double gatewayTh; // Gateway threshold (Size of query)
	private double lastClockValue; // last clock value
	private boolean addDbEnergy;
	
	public DatacenterEOBoruUnTh(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
						double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost,false,"");
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		setVmList(new ArrayList<Vm>());
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		setPowerValueBoru();
		
		// Set DC as the one for the hosts
		for(Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	public DatacenterEOBoruUnTh(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc, boolean print) throws Exception {
		super(name, characteristics, vmAllocationPolicy,schedulingInterval,nbVmPerHost,print,"./data/DataPEPREC"+name+".csv");
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		setPowerValueBoru();
		
		// Set DC as the one for the hosts
		for(Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	public DatacenterEOBoruUnTh(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbRegion, int nbDcPerRegion, int nbVmPerDc, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy,schedulingInterval,nbVmPerHost,print,wayToResult);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		this.nbDcPerRegion = nbDcPerRegion;
		this.nbVmPerDc = nbVmPerDc;
		setPowerValueBoru();
		
		// Set DC as the one for the hosts
		for(Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	private void setPowerValueBoru() {
		// Init the variables that were listed
		dbDataCenterId = new ArrayList<Integer>();
		dbRackId = new ArrayList<Integer>();
		fileIdMap = new HashMap<String, Integer>();
		accessRateFile = new HashMap<Integer, Integer>();
		accessRateFileVm = new HashMap<Integer, Map<Integer,Integer>>();
		cloudletMap = new HashMap<Cloudlet, double[]>();
		minAccessFileTh = 50;
		accessRateThFile = 0.01;
		gatewayTh = 100.0;
		qSize = 2;
		lastClockValue = 0.0;
		addDbEnergy = false;
	}

	// Turn on or off addition of datastorage energy consumption
	public boolean isAddBddEnergy() {
		return addDbEnergy;
	}

	public void setAddBddEnergy(boolean addBddEnergy) {
		this.addDbEnergy = addBddEnergy;
	}

	/**
	 * File ids follow list order from 0, and every access counter starts at zero; a repeated name
	 * remaps to the latest index.
	 */
	public void sendFile(List<File> fileList){
		int i = 0;
		for (File file: fileList) {
			fileIdMap.put(file.getName(), i);
			accessRateFile.put(i, 0);
			accessRateFileVm.put(i, new HashMap<Integer,Integer>());
			i++;
		}
	}

	/**
	 * Must run after sendFile, since it only seeds counters for files already listed; region 1
	 * marks the central DB, subregion 1 a datacenter DB, and a hierarchical name ending in 001 a
	 * rack DB.
	 */
	public void sendDBId(List<VmForBoruEC> vmlist) {
		for(VmForBoruEC vm:vmlist){
			if(vm.getRegion()==1){
				// It is the central DB
				dbCentralId = vm.getId();
				for (int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(dbCentralId, 0);
				}
			} else if (vm.getSubRegion()==1){
				// It is the source of the region's DC DB
				dbDataCenterId.add(vm.getId());
				for (int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
			} else if (Math.floorMod(vm.getHierName(),1000)==1){
				// It is the source of the rack's Id
				dbRackId.add(vm.getId());
				for (int idFile : accessRateFileVm.keySet()) {
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
				}
			}
		}
		
	}

	/**
	 * Send power profile to DC for addition of db value, not elegant but works
	 * @param profils
	 */
	@Override
	public void sendEnergyProfils(HashMap<Integer,Double[]> profils) {
		// Copies the first profile under a fresh id above every existing key for the central DB;
		// each profile must hold at most 25 values.
		Double[] dbRegionProfil = new Double[25];
		List<Integer> keyProfils = new ArrayList<Integer>(profils.keySet());
		// Get the next integer Id
		int maxValKey = 0;
		for(int keyVal:keyProfils){
			if(maxValKey<keyVal){
				maxValKey=keyVal;
			}
		}
		maxValKey++;
		dbCentralProfilId=maxValKey;
		Double[] tempDatacenterProfile = profils.get(keyProfils.get(0));
		int i=0;
		for(double value:tempDatacenterProfile) {
			dbRegionProfil[i] = value;
			i++;
		}
		profils.put(maxValKey,dbRegionProfil);

		dbDatacenterProfilId = new ArrayList<Integer>();
		for(i=0;i<dbDataCenterId.size();i++) {
			maxValKey++;
			// Each datacenter DB gets a copy of an existing profile, taken round-robin over the
			// original keys.
			tempDatacenterProfile = profils.get(keyProfils.get(Math.floorMod(i,keyProfils.size())));
			Double[] dbDatacenterProfil = new Double[25];
			int i1 = 0;
			for(double value: tempDatacenterProfile){
				dbDatacenterProfil[i1] = value;
				i1++;
			}
			dbDatacenterProfilId.add(maxValKey);
			profils.put(maxValKey,dbDatacenterProfil);
		}
		// The new profiles must be in the map before the per-VM values are derived, since
		// updateVmPowerValueDbCentral reads every key.
		energyChar.setPowerValue(profils);
		updateVmPowerValueDbCentral(profils);

	}

	public void updateVmPowerValueDbCentral(HashMap<Integer,Double[]> profils){
		//If profil is not updated then it is not used
		//Calculate new value for db
		//U prx is divided by number of vm, thus U prx multiplied by number of db subregion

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
		double[] ramThput =  new double[profils.size()];
		double[] ramIdleVm = new double[profils.size()];
		double[] ramReadVm = new double[profils.size()];
		double[] ramWriteVm = new double[profils.size()];
		double[] ramThputVm =  new double[profils.size()];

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
		double[] switchDcNbPort = new double[profils.size()];
		double[] switchDcActPow = new double[profils.size()];
		double[] switchRegIdlePow = new double[profils.size()];
		double[] switchRegNbPort = new double[profils.size()];
		double[] switchRegActPow = new double[profils.size()];
		double[] switchDcIdleVm = new double[profils.size()];
		double[] switchDcActVm = new double[profils.size()];
		double[] switchDcNbPortVm = new double[profils.size()];
		double[] switchRegIdleVm= new double[profils.size()];
		double[] switchRegActVm = new double[profils.size()];
		double[] switchRegNbPortVm = new double[profils.size()];

		// Profile ids are used directly as array indices, so they must run from 0 to size-1
		// without gaps; a key equal to or above profils.size() goes out of bounds.
		for(int profileId: profils.keySet()) {
			int i = 0;
			cpuIdlePow[profileId] = (profils.get(profileId)[i]);
			i++;
			cpuPeakPow[profileId] = (profils.get(profileId)[i]);
			i++;
			// Profile layout: cpu idle, peak, cores; ram count, channels, idle, read, write,
			// throughput; nic idle, active, throughput; hdd idle, read, write, read seek, write
			// seek, read and write throughput; then DC and region switch idle, active and port
			// count.
			cpuNbCore[profileId] = (int) Math.floor(profils.get(profileId)[i]);
			i++;

			nbRam[profileId] = (int) Math.floor(profils.get(profileId)[i]);
			i++;
			nbChannel[profileId] = (int) Math.floor(profils.get(profileId)[i]);
			i++;
			ramIdlePow[profileId] = (profils.get(profileId)[i]);
			i++;
			ramReadPow[profileId] = (profils.get(profileId)[i]);
			i++;
			ramWritePow[profileId] = (profils.get(profileId)[i]);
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
		for(int profileId=0;profileId<profils.size();profileId++) {
			double multiplierFactor = 1.0;
			int nbVmHost = super.getNbVmHost();
			int nbVmDc = energyChar.getNbVmDc();
			int nbVmReg = energyChar.getNbVmReg();
			if(profileId==dbCentralProfilId) {
				// With 2 DCs per region, 4 VMs per DC and 4 VMs per host the factor is 8/4 = 2;
				// 6/4 gives 1.5.
				multiplierFactor *= (double)(nbDcPerRegion*nbVmPerDc)/super.getNbVmHost();
				// Database profiles act as one whole machine, so their idle power is not shared
				// between VMs.
				nbVmHost = 1;
				nbVmDc=1;
				nbVmReg=1;
			} else if(dbDatacenterProfilId.contains(profileId)) {
				multiplierFactor *= (double)(nbVmPerDc)/super.getNbVmHost();
				nbVmHost = 1;
				nbVmDc=1;
			}

			// Idle CPU power scales with the cores that VMs fill; for 5 VMs on 4 cores,
			// floorDiv(4,4)+1 = 2 cores' worth, shared across 5 VMs.
			cpuIdleVm[profileId] = multiplierFactor*(Math.floorDiv(nbVmHost-1, cpuNbCore[profileId])+1)*(cpuIdlePow[profileId] /nbVmHost);
			cpuActiveVm[profileId] = multiplierFactor*((cpuPeakPow[profileId] - cpuIdlePow[profileId])/cpuNbCore[profileId]);
			ramIdleVm[profileId] = multiplierFactor*(ramIdlePow[profileId] * nbRam[profileId])/nbVmHost;
			ramReadVm[profileId] = multiplierFactor*(ramReadPow[profileId] - ramIdlePow[profileId]) * nbRam[profileId];
			ramWriteVm[profileId] = multiplierFactor*(ramWritePow[profileId] - ramIdlePow[profileId])* nbRam[profileId];
			ramThputVm[profileId] = multiplierFactor* ramThput[profileId] *nbChannel[profileId];
			nicIdleVm[profileId] = multiplierFactor*(nicIdlePow[profileId] /nbVmHost);
			nicActVm[profileId] = multiplierFactor*(nicActPow[profileId] - nicIdlePow[profileId]);
			hddIdleVm[profileId] = multiplierFactor*(hddIdlePow[profileId] /nbVmHost);
			hddReadVm[profileId] = multiplierFactor*(hddReadPow[profileId] - hddIdlePow[profileId]);
			hddWriteVm[profileId] = multiplierFactor*(hddWritePow[profileId] - hddIdlePow[profileId]);

			// Switch return energy will be divided by nb host*nb vm
			switchDcIdleVm[profileId] = switchDcIdlePow[profileId]/nbVmDc;
			switchDcActVm[profileId] = multiplierFactor*(switchDcActPow[profileId] - switchDcIdlePow[profileId])/switchDcNbPort[profileId];
			switchDcNbPortVm[profileId] = Math.ceil(switchDcNbPort[profileId]/nbVmDc);

			// Switch return energy will be divided by nb host*nb vm
			switchRegIdleVm[profileId] = switchRegIdlePow[profileId]/nbVmReg;
			switchRegActVm[profileId] = multiplierFactor*(switchRegActPow[profileId] - switchRegIdlePow[profileId])/switchRegNbPort[profileId];
			switchRegNbPortVm[profileId] = Math.ceil(switchRegNbPort[profileId]/nbVmReg);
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
	
	
	@Override
	public void sendVmEnergyProfile(HashMap<Integer, Integer> vmProfile) {
		// Repoints the database VMs to the profiles made in sendEnergyProfils; that method must
		// run first, since both ids are set there.
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i =0;
		for( int dbDcId:dbDataCenterId) {
			// Relies on dbDataCenterId and dbDatacenterProfilId keeping the same order and length.
			vmProfile.replace(dbDcId, dbDatacenterProfilId.get(i));
			i++;
		}
		energyChar.setVmProfile(vmProfile);
	}

	@Override
	public void sendPriceProfils(HashMap<Integer,Double[]> profils ) {
		//If profil is not updated then it is not used 
		
		//Calculate new value for db
		Double[] dbRegionProfil = new Double[6]; 
		List<Integer> keyProfils = new ArrayList<Integer>(profils.keySet());
		// Get the next integer Id
		int maxValKey = 0;
		for(int keyVal:keyProfils){
			if(maxValKey<keyVal){
				maxValKey=keyVal;
			}
		}
		maxValKey++;
		dbCentralProfilId=maxValKey;
		Double[] tempDatacenterProfile = profils.get(keyProfils.get(0));
		int i=0;
		for(double value:tempDatacenterProfile) {
			dbRegionProfil[i] = value;
			i++;
		}
		profils.put(maxValKey,dbRegionProfil);
		
		dbDatacenterProfilId = new ArrayList<Integer>();
		for(i=0;i<dbDataCenterId.size();i++) {
			maxValKey++;
			tempDatacenterProfile = profils.get(keyProfils.get(Math.floorMod(i,keyProfils.size())));
			Double[] dbDatacenterProfil = new Double[6];
			int i1 = 0;
			for(double value: tempDatacenterProfile){
				dbDatacenterProfil[i1] = value;
				i1++;
			}
			dbDatacenterProfilId .add(maxValKey);
			profils.put(maxValKey,dbDatacenterProfil);
		}
		
		priceChar.setPricesValue(profils);
	}
	
	@Override
	public void sendVmPriceProfile(HashMap<Integer, Integer> vmProfile) {
		vmProfile.replace(dbCentralId, dbCentralProfilId);
		int i =0;
		for( int dbDcId:dbDataCenterId) {
			vmProfile.replace(dbDcId, dbDatacenterProfilId.get(i));
			i++;
		}
		priceChar.setVmProfile(vmProfile);
	}
	
	/**
	 * This method is used to send to this DataCenterEC.
	 *
	 * @param ev a Simevent object
	 * @pre ev != null
	 * @post $none
	 */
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

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(), getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			// time to transfer the in/out files
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			VmForBoruEC vm = (VmForBoruEC) host.getVm(vmId, userId);
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl, vm);
				
			} else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
				processingWithEstimationSpace(cl, vm);

			} else {
				processingWithoutEstimation(cl, vm);
			}
			// Update energy value at each event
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

	private void processingWithEstimationTime(Cloudlet cl, VmForBoruEC vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();
		//fileTransferTimeAOrigin = The time it takes for the covered files and the Origin location tag (working only with a limited number
		// of files i.e. 100 files for 10000 tags
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin = (long) fileTransferTimeAOrigin[1];

		//The BTU of the cloudlet is estimated using the file transfer time and the VM current load
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		CloudletForFile tmpCl = (CloudletForFile) cl;
		// A cloudlet that waited for its VM to wake has that wait added to the estimate.
		if (tmpCl.isWaitingToWake()) {//estimatated finish time + waiting time for awakening
			estimatedFinishTime += CloudSim.clock() - tmpCl.getWaitingToWakeTime();
		}
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime, origin);
	}

	private void processingWithEstimationSpace(Cloudlet cl, VmForBoruEC vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin = (long) fileTransferTimeAOrigin[1]; // First OriginMultiFactor value correspond to the first element of the file name

		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		CloudletForFile tmpCl = (CloudletForFile) cl;
		if (tmpCl.isWaitingToWake()) {
			estimatedFinishTime += CloudSim.clock() - tmpCl.getWaitingToWakeTime();
		}
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime, origin);
	}

	private void processingWithEstimation(Cloudlet cl, VmForBoruEC vm, double fileTransferTime, double estimatedFinishTime,
			long origin) {
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime,origin);
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = fileTransferTime;
				
		// Only a positive, finite estimate schedules a wake-up event and is checked against the
		// response-time SLO.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime>getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		if(estimatedFinishTime > 100) {
			System.out.println("NON MAIS WTF !!!!!");
		}
		// Replication time found by processingStrategy is added to the transfer time before
		// submission, so the scheduler sees the longer delay.
		newFileTransferTime += processingStrategy(cl,vm,estimatedFinishTime,fileTransferTime,origin);

		printCloudletInfo(cl, estimatedFinishTime,fileTransferTime);
		
		// estimate the cost for this Cloudlet for future selection
		getCloudletExecutionCost(cl.getCloudletLength());

		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime); 
		
		// Create a request to print the Vm energy information
		
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()) {
			// Schedules one energy-print event per time unit up to the new finish, starting from
			// the offset of the last scheduled print so no second is queued twice.
			for (int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock());
					i<Math.ceil(estimatedFinishTime);i++) {
				schedule(getId(),i,300);
				
			}
			// Records the furthest print already scheduled so later submissions only add the
			// missing seconds.
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+ estimatedFinishTime));
		}

	}

	private void processingWithoutEstimation(Cloudlet cl, VmForBoruEC vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		long origin = (long) fileTransferTimeAOrigin[1];
		List<double[]> result = new ArrayList<>();
		result.add(fileTransferTimeAOrigin);
		estimateEC(vm, cl, cl.getRequiredFiles(), result);
		double newFileTransferTime = fileTransferTime;
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime>getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		newFileTransferTime+=processingStrategy(cl, vm, estimatedFinishTime, newFileTransferTime ,origin);
		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime,fileTransferTime);
		
		// Create a request to print the Vm energy information
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock());
					i<Math.ceil(estimatedFinishTime);i++) {
				schedule(getId(),i,300);
				
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()+ estimatedFinishTime));
		}
	}
	
	/**
	 * Check where all files, require by the cloudlet, are and evaluate if a replica is required in the place of the VM.
	 * In this implementation, only replicate unreplicated files and keep file where they are
	 * @param cl the cloudlet requiring the files
	 * @param vm the requestor vm
	 * @return the time added by the replications
	 */
	private double processingStrategy(Cloudlet cl, VmForBoruEC vm, double estimatedFinishTime, double fileTransferTime, long origin) {
		double results = 0.0;
		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();
		Map<Integer, Integer> maxAccessRateFileVm = new HashMap<Integer, Integer>();
		
		for (String fileName : cl.getRequiredFiles()) {
			int idFile = fileIdMap.get(fileName);
			Iterator<Integer> accessRateIter = accessRateFileVm.get(idFile).values().iterator();
			while (accessRateIter.hasNext()) {
				int accessRateVal = accessRateIter.next();
				if ( !maxAccessRateFileVm.containsKey(idFile)) {
					maxAccessRateFileVm.put(idFile,accessRateVal);
				} else if (accessRateVal >maxAccessRateFileVm.get(idFile)) {
					maxAccessRateFileVm.put(idFile,accessRateVal);
				}
			}
			if(!vm.contains(fileName)) {
				replicasFn.add(fileName);
			}
		}
		// Get same database as the potential hosts for the replicas
		// Because no replacement gonna be done on other DC/Rack files than the central DB
		// There is no need to search for the mininum
		// Also because when deployed, there is no VM on these elements, the search is static
		VmForBoruEC centralDB = (VmForBoruEC) getVmList().get(0);
		double bwConsCentral = 0.0;
		Map<Integer,Double> bwConsDC = new HashMap<>();
		Map<Integer,Double> bwConsRack = new HashMap<>();
		Map<Integer,Double> gateWay = new HashMap<>();
		double nrjConsCentral = 0.0;
		Map<VmForBoruEC,double[]> globConsDC = new HashMap<VmForBoruEC, double[]>();
		Map<VmForBoruEC,double[]> globConsRack = new HashMap<VmForBoruEC, double[]>();
		ArrayList<Cloudlet> clToRemove = new ArrayList<Cloudlet>();
		VmForBoruEC datacenterDbMin = null;
		VmForBoruEC rackDbMin = null;
		
		// Calculate the BW used by previous file transfer (that are still transfering)
		// Move completed cloudlet out of the map
		double[] values = {origin,fileTransferTime+ CloudSim.clock()};
		// Records this cloudlet's origin tag and transfer end time; entries whose end has passed
		// are dropped below, so only ongoing transfers count toward load.
		cloudletMap.put(cl, values);
		for(Cloudlet clVal:cloudletMap.keySet()) {
			double endFileTransfer = cloudletMap.get(clVal)[1];
			if(endFileTransfer<=CloudSim.clock()) {
				clToRemove.add(clVal);
			} else {
				long packedOrigin = (long) cloudletMap.get(clVal)[0];
				int userId = clVal.getUserId();
				int nbOrigin = clVal.getRequiredFiles().size();
				do {
				int originFileVmId = Math.floorMod(packedOrigin, OriginMultiFactor);
				packedOrigin = Math.floorDiv(packedOrigin, OriginMultiFactor);
				if(originFileVmId == dbCentralId) {
					// Each transfer counts its file size plus a query each way.
					bwConsCentral += clVal.getCloudletFileSize() + qSize*2;
					Vm vmRequest = getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(), userId);
					if(gateWay.containsKey(vmRequest.getRegion())) {
						gateWay.replace(vmRequest.getRegion(), gateWay.get(vmRequest.getRegion()) + clVal.getCloudletFileSize() + qSize*2);
					} else {
						gateWay.put(vmRequest.getRegion(),(double) clVal.getCloudletFileSize() + qSize*2);
					}
				} else if(dbDataCenterId.contains(originFileVmId)) {
					if(bwConsDC.containsKey(originFileVmId)) {
						bwConsDC.replace(originFileVmId, bwConsDC.get(originFileVmId) + clVal.getCloudletFileSize() + qSize*2);
					} else {
						bwConsDC.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize*2);
					}
				} else if(dbRackId.contains(originFileVmId)) {
					if(bwConsRack.containsKey(originFileVmId)) {
						bwConsRack.replace(originFileVmId, bwConsRack.get(originFileVmId) + clVal.getCloudletFileSize() + qSize*2);
					} else {
						bwConsRack.put(originFileVmId,(double) clVal.getCloudletFileSize() + qSize*2);
					}
				} else {
					// NOT ALL VMS ARE DATABASES --- WTF IS THIS VM
					System.out.println(new String(new char[10000]).replace("\0", "\n"));
				}
				} while (--nbOrigin > 0);
			}
		}
		
		// Remove completed cloudlet
		if(!clToRemove.isEmpty()) {
			for(Cloudlet cloudlet:clToRemove) {
				cloudletMap.remove(cloudlet);
			}
		}

		for (Vm vmChosen : getVmList()) {
			VmForBoruEC vmChosenBoru = (VmForBoruEC) vmChosen;
			if(dbCentralId == vmChosen.getId()) {
				// Found Central DB
				centralDB = (VmForBoruEC) vmChosen;
				nrjConsCentral += centralDB.getEnergyConsumed();
			} else if(dbDataCenterId.contains(vmChosen.getId())) {
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();
				if(!bwConsDC.containsKey(vmChosenBoru.getId())) {
					result[1] = 0.0;
				}else {
					result[1] = (double) bwConsDC.get(vmChosenBoru.getId());
				}
				
				globConsDC.put(vmChosenBoru, result);
				if(datacenterDbMin == null) {
					datacenterDbMin = vmChosenBoru;
				} else {
					// A DB replaces the current minimum only when it is lower in both energy and
					// bandwidth; a trade-off keeps the earlier one.
					if (globConsDC.get(datacenterDbMin)[0]>result[0] && globConsDC.get(datacenterDbMin)[1]>result[1]) {
						datacenterDbMin = vmChosenBoru;
					}
				}
			} else if((vmChosen.getSubRegion() == vm.getSubRegion()) && (vmChosen.getRegion() == vm.getRegion()) && dbRackId.contains(vmChosen.getId())) {
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();
				if(!bwConsRack.containsKey(vmChosenBoru.getId())) {
					result[1] = 0.0;
				}else {
					result[1] = (double) bwConsRack.get(vmChosenBoru.getId());
				}
				
				globConsRack.put(vmChosenBoru, result);
				if(rackDbMin == null) {
					rackDbMin = vmChosenBoru;
				} else {
					if (globConsRack.get(rackDbMin)[0]>result[0] && globConsRack.get(rackDbMin)[1]>result[1]) {
						rackDbMin = vmChosenBoru;
					}
				}
			} 
		}
		
		// Creation of replicas from original file of the central db
		if(replicasFn.size()>0) {
			for (String fileName : replicasFn) {
				HarddriveStorageNew stor = (HarddriveStorageNew) centralDB.getStorage();
				File tempReplica = stor.getFile(fileName, false).makeReplica();
				replicas.add(tempReplica);
			}
		}

		for (File file : replicas) {
			String fileName = file.getName();
			int idFile = fileIdMap.get(fileName);
			// Check if statistically worth
			if (accessRateFile.get(idFile)>minAccessFileTh) {
				for (VmForBoruEC tempDatacenterDbVm: globConsDC.keySet()) {
					// file on the datacenter?
					if(tempDatacenterDbVm.contains(fileName)) {
						for (VmForBoruEC possibVm: globConsRack.keySet()) {
							if(tempDatacenterDbVm.getRegion() == possibVm.getRegion()) {
								if (globConsDC.get(tempDatacenterDbVm)[0]>globConsRack.get(possibVm)[0] 
									&& globConsDC.get(tempDatacenterDbVm)[1]>globConsRack.get(possibVm)[1]
									&& !possibVm.getStorage().contains(file) 
									&& possibVm.getStorage().getAvailableSpace()> file.getSize()) {
									// The lowest-cost rack DB takes the replica outright; other
									// racks need the highest access count for this file and a
									// gateway load above gatewayTh.
									if(possibVm == rackDbMin) { // Look for minimum energy
										HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
										stor.addFile(file);
										incrementReplicationEventCounter();
										accessRateFile.replace(idFile, 0);
										accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
										estimateECPlacement(vm,possibVm, file.getSize(),0);
										results += ( NetworkTopology.getDelay(tempDatacenterDbVm.getId(),possibVm.getId())
												+ (file.getSize() / NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(),possibVm.getId())));
									} else {
										//Look for max access rate
										if(accessRateFileVm.get(idFile).get(possibVm.getId())>=maxAccessRateFileVm.get(idFile) 
											&& gateWay.containsKey(possibVm.getRegion()) && gateWay.get(possibVm.getRegion())>gatewayTh) {
											HarddriveStorageNew stor = (HarddriveStorageNew) possibVm.getStorage();
											stor.addFile(file);
											incrementReplicationEventCounter();
											accessRateFile.replace(idFile, 0);
											accessRateFileVm.get(idFile).put(possibVm.getId(), 0);
											estimateECPlacement(vm,possibVm, file.getSize(),0);
											results += ( NetworkTopology.getDelay(tempDatacenterDbVm.getId(),possibVm.getId())
													+ (file.getSize() / NetworkTopology.getBandwidth(tempDatacenterDbVm.getId(),possibVm.getId())));
										}
									}
								}
							}
						}
					} else {
						// Is the datacenter DB less energy consuming than the central DB
						// Is there enough data Bandwidth (worth comparing Data Storage and Network Bandwidth ??)
						for (VmForBoruEC db : globConsDC.keySet()) {
							if(nrjConsCentral > globConsDC.get(db)[0] && bwConsCentral >globConsDC.get(db)[1]
								&& !db.getStorage().contains(file) && db.getStorage().getAvailableSpace()> file.getSize()) { //Look for the Global min
								// Among datacenter DBs beating the central DB on energy and
								// bandwidth, only the overall minimum takes the replica.
								if(db == datacenterDbMin) {
									HarddriveStorageNew stor = (HarddriveStorageNew) db.getStorage();
									stor.addFile(file);
									incrementReplicationEventCounter();
									accessRateFile.replace(idFile, 0);
									accessRateFileVm.get(idFile).put(db.getId(), 0);
									estimateECPlacement(vm,db, file.getSize(),1);
									results += ( NetworkTopology.getDelay(db.getId(),centralDB.getId())
											+ (file.getSize() / NetworkTopology.getBandwidth(db.getId(),centralDB.getId())));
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
	 * Method that predict the transfer time between two nodes. look for the closest node with a good bandwidth (e.g. if data is on the VM,
	 * then no transfer)
	 * BUG prone: if two databases are on the same location holding the same file, then one of the two is chosen.
	 * @param requestor
	 * @param requiredFiles
	 * @return
	 */
	protected double[] predictFileTransferTimeBoru(final Vm requestor, final List<String> requiredFiles) {
		// [0] = transfertime [1] is origin tag
		double[] result = {0.0,0.0};
		
		if(requestor.getRegion()==2) {
			System.out.println("Overthere");
		}
		// Search for file
		if(!requiredFiles.isEmpty()) {
			Iterator<String> iter = requiredFiles.iterator();
			while (iter.hasNext()) {
				String fileName = iter.next();
				int idFile;
				idFile = fileIdMap.get(fileName);
				int readingLevel =0; //Level of the copy read Database >1> HostDB >2> RackDB >3 > LocalFile =4>
				double tempTime = 0.0;
				Vm chosenVm = requestor;
				
				//Increment file access rate
				if(!accessRateFile.containsKey(idFile)) {
					accessRateFile.put(idFile,1);
				} else {
					accessRateFile.put(idFile,accessRateFile.get(idFile)+1);
				}
				
				for(int i =0 ; i<getVmList().size();i++) {
					VmForBoruEC tempVm = (VmForBoruEC) getVmList().get(i);
					// A central DB copy is taken only while nothing closer was found; the
					// readingLevel checks let a later datacenter or rack match override it, so the
					// last, most local match wins whatever the list order.
					if(tempVm.getId()==dbCentralId && readingLevel <=1) {
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if(tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime = estimateFileTransfer(tempVm,requestor,tempFile);
							readingLevel = 1;
							chosenVm = tempVm;
						}
					} else if (dbDataCenterId.contains(tempVm.getId()) && readingLevel <=2 && requestor.getRegion() == tempVm.getRegion()){
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if(tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime = estimateFileTransfer(tempVm,requestor,tempFile);
							readingLevel = 2;
							chosenVm = tempVm;
						}
					} else if(dbRackId.contains(tempVm.getId()) && readingLevel <=3 && requestor.getRegion() == tempVm.getRegion()
							&& requestor.getSubRegion() == tempVm.getSubRegion()
							&& Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000), getNbVmHost())==Math.floorDiv(Math.floorMod(tempVm.getHierName(), 1000), getNbVmHost())){
						HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
						if(tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime = estimateFileTransfer(tempVm,requestor,tempFile);
							readingLevel = 3;
							chosenVm = tempVm;
						}
					}
				}
				
				// Counts reads per file and per serving VM; processingStrategy later compares
				// these counts to pick replica targets.
				if(accessRateFileVm.get(idFile).containsKey(chosenVm.getId())) {
					 accessRateFileVm.get(idFile).put(chosenVm.getId(), accessRateFileVm.get(idFile).get(chosenVm.getId())+1);
				} else {
					accessRateFileVm.get(idFile).put(chosenVm.getId(), 1);
				}
				
				// Update state of file
				HarddriveStorageNew stor = (HarddriveStorageNew) chosenVm.getStorage();
				File currentFile = stor.getFile(fileName);
				// Each read bumps the file checksum, so the checksum serves as a read counter for
				// this copy.
				currentFile.setChecksum(currentFile.getChecksum()+1); // Increment checksum
				// readingLevel 0 means no database held the file, and the requestor itself stays
				// the chosen VM.
				switch (readingLevel) {
				case 1: 
					incrementInterRegionTransfer(currentFile.getSize());
					updateInterRegionDataTransfer(chosenVm,requestor,currentFile.getSize());
					break;
				case 2:
					incrementIntraRegionTransfer(currentFile.getSize());
					updateIntraRegionDataTransfer(chosenVm,requestor,currentFile.getSize());
					break;
				case 3:
					incrementIntraDatacenterTransfer(currentFile.getSize());
					updateIntraDCDataTransfer(chosenVm,requestor,currentFile.getSize());
					break;
				default:
					System.out.println("Error while transfering data"); //No chosen Vm should be kept to the first as default
					break;
				}
				result[0] += tempTime; // Time of file transfer
				// Packs the chosen VM id of every file into one number, the first file landing in
				// the highest digits; for ids 3 then 7 with factor 10000 the tag is 3*10000+7 =
				// 30007. Holding it in a double limits how many files can be packed before
				// precision is lost.
				result[1] = result[1]* OriginMultiFactor + chosenVm.getId();
			}
		}
		return result;
	}
	
	
	
	
	/**
	 * Estimate the energy consumption for the cloudlet for the file transfered and the process (BORU_UnTh)
	 * @param requestor requestor vm
	 * @param cl cloudlet
	 * @param requiredFiles required files from cloudlet
	 * @return The energy consumption to be used (later on) to estimate energy depending on estimated Response time
	 */
	public double estimateEC(VmForBoruEC requestor, Cloudlet cl, List<String> requiredFiles, double fileTransferTime, long origin) {
		double EnergyConsumptionEstim = 0.0;
		// Iterates files in reverse to match the packing order of the origin tag built by
		// predictFileTransferTimeBoru.
		for (int idFile = requiredFiles.size()-1; idFile>=0; idFile--) {
			String currentFile  = requiredFiles.get(idFile);
			// Unpacks the origin tag from the last file backwards, so the lowest digits belong to
			// the last required file; 30007 gives 7 for the last file, then 3 for the one before.
			int currentOrigin = Math.floorMod(origin, OriginMultiFactor);
			origin = Math.floorDiv(origin, OriginMultiFactor);
			double executionEC = (idFile == requiredFiles.size()-1) ? super.estimateExecutionEC(requestor, cl) : 0.0;
			EnergyConsumptionEstim += executionEC;

			// Estimate energy for RAM and/or NIC /Network comm/HDD 
			requestor.incrementEnergyConsumed(executionEC); // Update Energy consumed to  locate only file transfert energy in the following losses

			// Estimate the size of the file --- optimisable with a map
			VmForBoruEC vmSource;
			int i = 0;
			// Walks the VM list until it finds the VM whose id equals this file's origin; if no VM
			// has that id the index runs past the end and get throws.
			do {
				vmSource = (VmForBoruEC) getVmList().get(i);
				i++;
			} while(vmSource.getId()!=currentOrigin);
			HarddriveStorageNew stor = (HarddriveStorageNew) vmSource.getStorage();
			double currentFileSize = stor.getFile(currentFile).getSize();

			// Estimate energy and store it
			if(vmSource.getId() ==requestor.getId()){
				//File was inside the requestor, but still some energy is consumed
				double tempEnergy =  energyConsumedFileTransferOnRequestor(vmSource, currentFileSize,true);
				EnergyConsumptionEstim += tempEnergy;
				vmSource.incrementEnergyConsumed(tempEnergy);
			} else {
				EnergyConsumptionEstim += energyConsumedFileTransferAnotherVM(vmSource, requestor, currentFileSize, fileTransferTime);
			}
		}

		return EnergyConsumptionEstim;
	}
	
	
	/**
	 * Determine the energy consumed by a file that is transfered over the network and then used by the requestor
	 * @param src : source vm of the file
	 * @param tgt : target vm of the file
	 * @param fileSize : size of the file
	 * @return : Energy cosumed by BORU for file transfer
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt, double fileSize, double fileTransferTime){
		return energyConsumedFileTransferAnotherVM(src, tgt, fileSize,fileTransferTime, true);
	}
	
	/**
	 * Determine the energy consumed by a file that is transfered over the network and then used by the requestor
	 * @param src : source vm of the file
	 * @param tgt : target vm of the file
	 * @param fileSize : size of the file
	 * @return : Energy cosumed by BORU for file transfer
	 */
	public double energyConsumedFileTransferAnotherVM(VmForBoruEC src, VmForBoruEC tgt, double fileSize, double fileTransferTime, boolean update){
		
		// Source reads the file into RAM and writes it out, the target only writes; each term is
		// power times size over throughput.
		double ramECsrc =   energyChar.getRamWriteVm(src.getId())*(fileSize /energyChar.getRamThputVm(src.getId()))
				+ energyChar.getRamReadVm(src.getId())*(fileSize /energyChar.getRamThputVm(src.getId()));
		double ramECtgt =   energyChar.getRamWriteVm(tgt.getId())*(fileSize /energyChar.getRamThputVm(tgt.getId()));
		double hddECsrc =   energyChar.getHddReadVm(src.getId())*(fileSize /energyChar.getHddReadThput(src.getId())+ energyChar.getHddReadSeekTime(src.getId()));
		double nicECsrc = energyChar.getNicActVm(src.getId())*(fileSize/energyChar.getNicThput(src.getId()));
		double nicECtgt = energyChar.getNicActVm(tgt.getId())*(fileSize/energyChar.getNicThput(tgt.getId()));

		// Network energy cost of transfer	
		double networkECsrc = 0.0;
		double networkECtgt = 0.0;
		// Same subregion charges only the source DC switches; another subregion adds the target's
		// DC switches; another region adds region switches on both sides.
		if(src.getRegion() == tgt.getRegion()){
			if(src.getSubRegion() == tgt.getSubRegion()){
				// Only communication on the Intra DC switches (Edge, Aggregation, 1,2,3)
				networkECsrc += energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId()));
			} else {
				// Only communication on the Intra Region DC switches (4)
				networkECsrc += energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId()));
				networkECtgt += energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId()) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId()));
			}
		} else {
			//Transfer in other region (maybe separate later between region inter and inside ?)
			// Complete network energy cost of file transfer
			networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())
						+energyChar.getSwitchRegActVm(src.getId()) * energyChar.getSwitchRegNbPort(src.getId())) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId()));
			networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId())
						+energyChar.getSwitchRegActVm(tgt.getId()) * energyChar.getSwitchRegNbPort(tgt.getId())) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId()));
		}
		// Look for only one of the two profile id, the format of VM SHOULD NOT CHANGE

		if(update) {
			src.incrementEnergyConsumed(ramECsrc+hddECsrc+nicECsrc+networkECsrc);
			tgt.incrementEnergyConsumed(ramECtgt+nicECtgt+networkECtgt);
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
			} else {
				// If the source is a database, the ram and hdd are affected but the source is not counting this
				if(dbRackId.contains(src.getId())) {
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
				// If it is a HOST adding energy is not effective
				setTotalRamEnergy(getTotalRamEnergy()+ramECtgt);
				setTotalNicEnergy(getTotalNicEnergy()+nicECtgt);
				setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECtgt);
				incrementEnergyConsum(ramECtgt+nicECtgt+networkECtgt);
				energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
				energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
				energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			}
		}
		
		return ramECsrc+ramECtgt+hddECsrc+nicECsrc+nicECtgt+networkECsrc+networkECtgt;
	}

	protected double estimateECPlacement(VmForBoruEC requestor, VmForBoruEC chosenVm, double fileSize, int place) {
		return estimateECPlacement(requestor, chosenVm, fileSize, place, true);
	}
	/**
	 * Estimate the energy used for downloading a file into a place. The default place is the requestor host.
	 * @param src source vm
	 * @param tgt target vm
	 * @param fileSize size of the file to transfer
	 * @param place place the file goes (0 = DB local and different from the source, 1 = DB place)
	 * @return estimaded energy consumption
	 */
	protected double estimateECPlacement(VmForBoruEC src, VmForBoruEC tgt, double fileSize, int place, boolean update) {

		// Estimate energy for receiving and integrating replica in the system (RAM and HDD)
		double ramEC = 0.0;
		double hddEC = 0.0;
		// Source equal to target means a local copy: one RAM read and one HDD write, with no
		// network cost.
		if (src.getId() ==tgt.getId()) {
			//replica is being written is an internal next request of the same vm
			ramEC =  energyChar.getRamReadVm(src.getId())*(fileSize/energyChar.getRamThputVm(src.getId()));
			hddEC =  energyChar.getHddWriteVm(src.getId())*(fileSize/energyChar.getHddWriteThput(src.getId())+ energyChar.getHddWriteSeekTime(src.getId()));
			if (update) {
				setTotalRamEnergy(getTotalRamEnergy()+ramEC);
				setTotalHddEnergy(getTotalHddEnergy()+hddEC);
				energyChar.updateTotalHddEnergy(hddEC, src.getId());
				energyChar.updateTotalRamEnergy(ramEC, src.getId());
				incrementEnergyConsum(ramEC+hddEC);
				src.incrementEnergyConsumed(ramEC+hddEC);
			}
			return ramEC+hddEC;
		} else {

			double ramECsrc =   energyChar.getRamReadVm(src.getId())*(fileSize/energyChar.getRamThputVm(src.getId()));
			double ramECtgt =   energyChar.getRamWriteVm(tgt.getId())*(fileSize/energyChar.getRamThputVm(tgt.getId()))
											+  + energyChar.getRamReadVm(tgt.getId())*(fileSize/energyChar.getRamThputVm(tgt.getId()));
			double hddECtgt =   energyChar.getHddWriteVm(tgt.getId())*(fileSize/energyChar.getHddWriteThput(tgt.getId())+ energyChar.getHddWriteSeekTime(tgt.getId()));
			double nicECtgt = energyChar.getNicActVm(tgt.getId())*(fileSize/energyChar.getNicThput(tgt.getId()));
			double nicECsrc = energyChar.getNicActVm(src.getId())*(fileSize/energyChar.getNicThput(src.getId()));

			// Network energy cost of transfer, ignore source vm profile
			double networkECsrc = 0.0;
			double networkECtgt = 0.0;
			if(src.getRegion() == tgt.getRegion()){
				if(src.getSubRegion() == tgt.getSubRegion()){
					// Only communication on the Intra DC switches (Edge, Aggregation, 1,2,3)
					networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId())));
				} else {
					// Only communication on the Intra Region DC switches (4)
					networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId()) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId())));
					networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId()) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId())));
				}
			} else {//Transfer in other region 
				networkECsrc += (energyChar.getSwitchDcActVm(src.getId()) * energyChar.getSwitchDcNbPort(src.getId())
								+energyChar.getSwitchRegActVm(src.getId()) * energyChar.getSwitchRegNbPort(src.getId())) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId())); 
				networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId()) * energyChar.getSwitchDcNbPort(tgt.getId())
								+energyChar.getSwitchRegActVm(tgt.getId()) * energyChar.getSwitchRegNbPort(tgt.getId())) * (fileSize /NetworkTopology.getBandwidth(src.getId(),tgt.getId()));
			}
			if(update) {
				src.incrementEnergyConsumed(ramECsrc+nicECsrc+networkECsrc);
				tgt.incrementEnergyConsumed(ramECtgt+hddECtgt+nicECtgt+networkECtgt);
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
					incrementEnergyConsum(ramECsrc+ramECtgt+hddECtgt+nicECtgt+nicECsrc+networkECsrc+networkECtgt);
				} else {
					// If it is a HOST adding energy is not correct
					//If the source is a database I do not want to change anything
					
					if(dbRackId.contains(tgt.getId())) { // If target is Datastorage then
						setTotalRamEnergy(getTotalRamEnergy()+ramECtgt);
						setTotalHddEnergy(getTotalHddEnergy()+hddECtgt);
						setTotalNicEnergy(getTotalNicEnergy()+nicECtgt);
						energyChar.updateTotalHddEnergy(hddECtgt, tgt.getId());
						energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
						energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
						energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
						//Energy consumption
						incrementEnergyConsum(hddECtgt+ramECtgt+nicECtgt+networkECtgt);
					}
					// If the requestor is a single Host and not a Host DB, dont add anything ?
					setTotalRamEnergy(getTotalRamEnergy()+ramECsrc);
					setTotalNicEnergy(getTotalNicEnergy()+nicECsrc);
					
					energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
					energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
					energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
					//Energy consumption
					incrementEnergyConsum(ramECsrc+nicECsrc+networkECsrc);
				}
			}
			
			// The returned sum covers the same terms that update adds.
			return ramECsrc + ramECtgt + hddECtgt + nicECtgt + nicECsrc + networkECsrc + networkECtgt;
		}
	}
	
	
	@Override
	protected double updateIdleEnergyConsumed(){

		double ramIdle = 0.0;
		double nicIdle = 0.0;
		double hddIdle = 0.0;
		double cpuIdle = 0.0;
		double networkIdle = 0.0;
		int i = 0;
		// Add self energy consumption, Add network consumption
		for (Vm chosenVm : getVmList()) {
			double valueProp;
			// Active VMs pay full idle power over the elapsed time; sleeping ones pay the
			// sleepEnergyProp fraction.
			if(activeVmList.contains(chosenVm)) { // VM is active, then add self consumption
				valueProp = 1;
				if(chosenVm.getCurrentRequestedRam()>0) { // No important, but good to know if not using cpu not only ram is not used
					lastExecutionByVm.set(chosenVm.getId(),lastExecutionByVm.get(chosenVm.getId())+(CloudSim.clock()-lastClockValue));
				}					
			} else {
				valueProp = sleepEnergyProp;
			}
			VmForBoruEC tempVm = (VmForBoruEC) getVmList().get(i);

			// Add contribution to network, intra region, inter regions
			// Calculate energy idle consumption at this Vm

			int profileId = chosenVm.getId();
			double tempRamIdle = (energyChar.getRamIdleVm(profileId) * (CloudSim.clock()-lastClockValue)*valueProp);
			double tempNicIdle = (energyChar.getNicIdleVm(profileId) * (CloudSim.clock()-lastClockValue)*valueProp);
			double tempCpuIdle = (energyChar.getCpuIdleVm(profileId) * (CloudSim.clock()-lastClockValue)*valueProp);
			double tempHddIdle = (energyChar.getHddIdleVm(profileId) * (CloudSim.clock()-lastClockValue)*valueProp);
			// Switch idle power is not scaled by the sleep fraction.
			double tempNetworkIdle = energyChar.getSwitchDcIdleVm(profileId) * (CloudSim.clock()-lastClockValue) + energyChar.getSwitchRegIdleVm(profileId) * (CloudSim.clock()-lastClockValue);
			
			// consumption at the vm
			tempVm.incrementEnergyConsumed(tempRamIdle+tempNicIdle+tempCpuIdle+tempHddIdle);
			// If the target is database then replicate the values
			if(tempVm.getId()==dbCentralId || dbDataCenterId.contains(tempVm.getId())) {
				if (!addDbEnergy) {
					tempRamIdle = 0.0;
					tempNicIdle = 0.0;
					tempCpuIdle = 0.0;
					tempHddIdle = 0.0;
					tempNetworkIdle = 0.0;
				}
			}
			energyChar.updateTotalRamEnergy(tempRamIdle,profileId);
			energyChar.updateTotalNicEnergy(tempNicIdle,profileId);
			energyChar.updateTotalCpuEnergy(tempCpuIdle,profileId);
			energyChar.updateTotalHddEnergy(tempHddIdle,profileId);
			energyChar.updateTotalNetworkEnergy(tempNetworkIdle,profileId);
			//To the entire DataCenter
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

		// Must update before the next call, since every idle term is measured from lastClockValue.
		lastClockValue = CloudSim.clock();
		deactivateVm();
		incrementEnergyConsum(ramIdle+nicIdle+hddIdle+cpuIdle+networkIdle);
		if(Math.floorMod((int)CloudSim.clock(),energyChar.getWritingFreq())==0) {
			energyChar.printEnergyVmfile(lastClockValue);
		}
		// The returned value includes network idle energy, which is also added to the totals.
		return ramIdle+nicIdle+hddIdle+cpuIdle+networkIdle;
	}

	/**
	 * @return the originMultiFactor
	 */
	public int getOriginMultiFactor() {
		return OriginMultiFactor;
	}

	/**
	 * @param originMultiFactor the originMultiFactor to set
	 */
	public void setOriginMultiFactor(int originMultiFactor) {
		OriginMultiFactor = originMultiFactor;
	}

	/**
	 * @return the accessRateThFile
	 */
	public double getAccessRateThFile() {
		return accessRateThFile;
	}

	/**
	 * @param accessRateThFile the accessRateThFile to set
	 */
	public void setAccessRateThFile(double accessRateThFile) {
		this.accessRateThFile = accessRateThFile;
	}

	/**
	 * @return the minAccessFileTh
	 */
	public int getMinAccessFileTh() {
		return minAccessFileTh;
	}

	/**
	 * @param minAccessFileTh the minAccessFileTh to set
	 */
	public void setMinAccessFileTh(int minAccessFileTh) {
		this.minAccessFileTh = minAccessFileTh;
	}


}
