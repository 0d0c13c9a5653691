package dorraLix.hierarchy;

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
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;

/**
 * A Datacenter class that simulate a Boru management replication technique.
 */
public class DatacenterBoruHierarchyEC extends DatacenterHierarchyEC {

	/** qSize is the size of a request in MB. */
	private int qSize;

	/** fileIdMap is a {filename, idFile} map. */
	private Map<String, Integer> fileIdMap = new HashMap<String, Integer>();

	/** accessRateFile is a {idFile, accessRate} map. */
	private Map<Integer, Integer> accessRateFile = new HashMap<Integer, Integer>();

	/** accessRateFileVm is a {idFile, {idVm, accessRate}} map. */
	private Map<Integer, Map<Integer, Integer>> accessRateFileVm = new HashMap<Integer, Map<Integer, Integer>>();

	/** cloudletMap is a {cloudlet, {idOrigin, dateEnd}} map. */
	private Map<Cloudlet, double[]> cloudletMap = new HashMap<Cloudlet, double[]>();

	/** nbCloudletExe is the number of cloudlets executed. */
	private int nbCloudletExe;

	/** accessRateThFile is the access rate threshold to replicate. */
	private double accessRateThFile; // 1%

	/** gateWayTh is a threshold. */
	private double gatewayTh;

	/**
	 * Refer to
	 * {@link dorraLix.hierarchy.DatacenterHierarchyEC#DatacenterHierarchyEC}.
	 * 
	 */
	public DatacenterBoruHierarchyEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbDcPerRegion,
			int nbVmPerDc) throws Exception {
		// With print disabled, the result path is passed as empty.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "", nbDcPerRegion,
				nbVmPerDc);
		this.setValueBoru();

		// makes sure that each host of this Datacenter has a reference to it.
		for (Host host : getCharacteristics().getHostList())
			host.setDatacenter(this);

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0)
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
	}

	/**
	 * Refer to
	 * {@link dorraLix.hierarchy.DatacenterHierarchyEC#DatacenterHierarchyEC}.
	 * 
	 */
	public DatacenterBoruHierarchyEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbDcPerRegion,
			int nbVmPerDc, boolean print) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print,
				"./data/DataPEPREC" + name + ".csv", nbDcPerRegion, nbVmPerDc);
		this.setValueBoru();

		// makes sure that each host of this Datacenter has a reference to it.
		for (Host host : getCharacteristics().getHostList())
			host.setDatacenter(this);

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0)
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
	}

	/**
	 * Refer to
	 * {@link dorraLix.hierarchy.DatacenterHierarchyEC#DatacenterHierarchyEC}.
	 * 
	 */
	public DatacenterBoruHierarchyEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbDcPerRegion,
			int nbVmPerDc, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult,
				nbDcPerRegion, nbVmPerDc);
		this.setValueBoru();

		// makes sure that each host of this Datacenter has a reference to it.
		for (Host host : getCharacteristics().getHostList())
			host.setDatacenter(this);

		// if this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0)
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
	}

	/** Initiate attribute specific to the Boru replication technique. */
	private void setValueBoru() {
		// accessRateThFile is a fraction of executed cloudlets, gatewayTh is compared with summed
		// MB of central traffic per region, and qSize is the request size counted twice per
		// transfer.
		nbCloudletExe = 0;
		accessRateThFile = 0.010d; // 1%
		gatewayTh = 50d;
		qSize = 2;
	}

	/**
	 * First we initiate the hash map for file.
	 * 
	 * @param fileList the list of file
	 */
	public void sendFile(List<File> fileList) {
		// initialise the map
		int i = 0;
		for (File file : fileList) {
			// File ids are positions in fileList. This must run before sendDBId, which fills
			// per-VM counters only for ids already present here.
			fileIdMap.put(file.getName(), i);
			accessRateFile.put(i, 0);
			accessRateFileVm.put(i, new HashMap<Integer, Integer>());
			i = i + 1;
		}
	}

	/** We initialise data for each Vm. */
	@Override
	public void sendDBId(List<VmForHierarchyEC> vmlist) {
		super.sendDBId(vmlist);

		for (VmForHierarchyEC vm : vmlist) {
			if (vm.getRegion() == 1) { // central DB
				// Only DB VMs get zeroed counters: the central one, rack-level ones with
				// sub-region 1, and those whose hierName minus 1 is a multiple of 1000, such as
				// 1001 or 2001.
				for (int idFile : accessRateFileVm.keySet())
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
			} else if (vm.getSubRegion() == 1) { // rack DB
				for (int idFile : accessRateFileVm.keySet())
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
			} else if (Math.floorMod(vm.getHierName() - 1, 1000) == 0) { // host DB
				for (int idFile : accessRateFileVm.keySet())
					accessRateFileVm.get(idFile).put(vm.getId(), 0);
			}
		}
	}

	/**
	 * The event CLOUDLET_SUBMIT event can occur when the Broker gives the request
	 * and send to the DC and when a machine wants to execute the cloudlet.
	 * 
	 * @see dorraLix.hierarchy.DatacenterHierarchyEC#processCloudletSubmit(org.cloudbus.cloudsim.core.SimEvent,
	 *      boolean)
	 */
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// Running cloudlets are advanced to the current clock before the scheduler takes a new
		// one, so estimates start from current state.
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
					// A finished cloudlet is acknowledged with FALSE and returned unchanged, so
					// the broker does not wait on it.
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

			// number of cloudlet executed by this Datacenter
			nbCloudletExe++;

			// sets the resource costs for this cloudlet
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			VmForHierarchyEC vm = (VmForHierarchyEC) host.getVm(vmId, userId);

			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst)
				processingWithEstimationTime(cl, vm);
			else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst)
				processingWithEstimationSpace(cl, vm);
			else
				processingWithoutEstimation(cl, vm);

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

		// Completion is checked even after an exception, so cloudlets that finished meanwhile are
		// still returned.
		checkCloudletCompletion();
	}

	/**
	 * Process with a timer, free space and minimum cost for data center.
	 * 
	 * @param cl the cloudlet to process
	 * @param vm the vm object on which the cloudlet will process
	 */
	private void processingWithEstimationTime(Cloudlet cl, VmForHierarchyEC vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();

		// Index 0 is the summed transfer time and index 1 is the encoded source VM ids.
		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		int origin = (int) fileTransferTimeAOrigin[1]; // has the file to replicate
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);

		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime, origin);
	}

	/**
	 * Process with a timer, free space and minimum cost for data center.
	 * 
	 * @param cl the cloudlet to process
	 * @param vm the vm object on which the cloudlet will process
	 */
	private void processingWithEstimationSpace(Cloudlet cl, VmForHierarchyEC vm) {

		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();

		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		int origin = (int) fileTransferTimeAOrigin[1]; // has the file to replicate
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);

		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime, origin);

	}

	/**
	 * Process with a timer, free space and minimum cost for data center.
	 * 
	 * @param cl                  the cloudlet to process
	 * @param vm                  the vm object on which the cloudlet will process
	 * @param fileTransferTime    the time of the file transfer
	 * @param estimatedFinishTime the time of the estimated end execution
	 * @param origin              the encoded ids of the vms the files are read from
	 */
	private void processingWithEstimation(Cloudlet cl, VmForHierarchyEC vm, double fileTransferTime,
			double estimatedFinishTime, int origin) {

		/** ESTIMATION OF COST AND ENERGY CONSUMED */
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime, origin);

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = fileTransferTime;

		// The completion event is sent only for a positive, finite estimate. A zero or infinite
		// value sends no event and counts no SLA breach.
		if ((estimatedFinishTime > 0.0) && (!Double.isInfinite(estimatedFinishTime))) {
			// update counting of SLA breach
			if (estimatedFinishTime > getResponseTimeSLO())
				this.incrementNumberOfSLABreach();

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// the replication time is added to the file transfer time
		newFileTransferTime += processingStrategy(cl, vm, estimatedFinishTime, fileTransferTime, origin);

		// Add cost on the cloudlet for data center cost
		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		// The estimate is replaced by the scheduler's submit result. That result, not the earlier
		// estimate, drives the per-time-unit events below.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		// schedule one event per time unit up to the estimated end
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			// Events with tag 300 are scheduled at each whole delay from the last scheduled clock
			// up to the estimated end. For example, at clock 10 with last value 12 and an estimate
			// of 5.4, delays 2 to 5 are scheduled and the last value becomes 16.
			for (int i = Math.max(0, (this.getLastPrintingClockValue() - (int) CloudSim.clock())); i < Math
					.ceil(estimatedFinishTime); i++) {
				this.schedule(this.getId(), i, 300);
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	/**
	 * Process without an estimation.
	 * 
	 * @param cl the cloudlet to process
	 * @param vm the vm on which the cloudlet will process
	 */
	private void processingWithoutEstimation(Cloudlet cl, VmForHierarchyEC vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();

		double[] fileTransferTimeAOrigin = predictFileTransferTimeBoru(vm, cl.getRequiredFiles());
		double fileTransferTime = fileTransferTimeAOrigin[0];
		int origin = (int) fileTransferTimeAOrigin[1];

		/** ESTIMATION OF COST AND ENERGY CONSUMED */
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime, origin);

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		// The completion event is sent only for a positive, finite estimate. A zero or infinite
		// value sends no event and counts no SLA breach.
		if ((estimatedFinishTime > 0.0) && (!Double.isInfinite(estimatedFinishTime))) {
			// update counting of SLA breach
			if (estimatedFinishTime > getResponseTimeSLO())
				this.incrementNumberOfSLABreach();

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		// Here the cloudlet is already submitted, so the replication time returned is added to
		// its finish time, as in the estimation path.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime, fileTransferTime, origin);

		// Add cost on the cloudlet
		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		// schedule one event per time unit up to the estimated end
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			for (int i = Math.max(0, (this.getLastPrintingClockValue() - (int) CloudSim.clock())); i < Math
					.ceil(estimatedFinishTime); i++) {
				this.schedule(this.getId(), i, 300);
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	/**
	 * Categorize the action of the strategy according to the agreement,
	 * environnement).
	 * 
	 * @param cl                  the cloudlet being executed.
	 * @param vm                  the vm on which the cloudlet is executed.
	 * @param estimatedFinishTime the time where the cloudlet will be finished.
	 * @param fileTransferTime    the time needed to send file or get through the
	 *                            Datacenter.
	 * @param origin              the id of the data center that hold the file (so
	 *                            will be used to estimated cost)
	 * 
	 * @return the completion time of the replication if there is.
	 */
	private double processingStrategy(Cloudlet cl, VmForHierarchyEC vm, double estimatedFinishTime,
			double fileTransferTime, int origin) {

		double results = 0;

		// To replicate
		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();

		// Max access rate for each file
		Map<Integer, Integer> maxAccessRateFileVm = new HashMap<Integer, Integer>();

		for (String fileName : cl.getRequiredFiles()) {

			int idFile = fileIdMap.get(fileName);

			// Get the access rate max
			Iterator<Integer> accessRateIter = accessRateFileVm.get(idFile).values().iterator();
			while (accessRateIter.hasNext()) {
				int accessRateVal = accessRateIter.next();

				// The first value seen for a file starts its maximum, so files with no counters
				// get no entry here.
				if (!maxAccessRateFileVm.containsKey(idFile))
					maxAccessRateFileVm.put(idFile, accessRateVal);
				else if (accessRateVal > maxAccessRateFileVm.get(idFile))
					maxAccessRateFileVm.put(idFile, accessRateVal);
			}

			// Get the file to replicate
			if (!vm.contains(fileName))
				replicasFn.add(fileName);
		}

		// init
		VmForHierarchyEC centralDB = (VmForHierarchyEC) getVmList().get(0);
		double bwConsCentral = 0;
		Map<Integer, Double> bwConsDC = new HashMap<Integer, Double>();
		Map<Integer, Double> bwConsRack = new HashMap<Integer, Double>();
		Map<Integer, Double> gateWay = new HashMap<Integer, Double>();
		double nrjConsCentral = 0;
		Map<VmForHierarchyEC, double[]> globConsDC = new HashMap<VmForHierarchyEC, double[]>();

		Map<VmForHierarchyEC, double[]> globConsRack = new HashMap<VmForHierarchyEC, double[]>();

		VmForHierarchyEC datacenterDbMin = null;
		VmForHierarchyEC rackDbMin = null;

		// Calculus of bandwidths
		ArrayList<Cloudlet> clToRemove = new ArrayList<Cloudlet>();
		// Each cloudlet is recorded with its file origin and the absolute time its transfer ends.
		// Entries whose transfer has ended are dropped below, so the bandwidth sums count only
		// transfers still in flight.
		double[] values = { origin, fileTransferTime + CloudSim.clock() };
		cloudletMap.put(cl, values);

		for (Cloudlet clVal : cloudletMap.keySet()) {
			// End data transfer
			double endFileTransfer = cloudletMap.get(clVal)[1];

			// Transfer already finished
			if (endFileTransfer <= CloudSim.clock()) {
				clToRemove.add(clVal);

			} else {

				// Get origin of the cloudlet file
				int packedOrigin = (int) cloudletMap.get(clVal)[0];

				// Get the userId
				int userId = clVal.getUserId();
				int nbOrigin = clVal.getRequiredFiles().size();
				do {
				int originFileVmId = Math.floorMod(packedOrigin, 1000);
				packedOrigin = Math.floorDiv(packedOrigin, 1000);

				if (originFileVmId == this.getDbCentralId()) {
					// Each in-flight transfer counts its file size plus qSize twice for the
					// request and its answer. For example, a 100 MB file adds 100 + 2 * 2 = 104.
					bwConsCentral = bwConsCentral + clVal.getCloudletFileSize() + qSize * 2;

					// Get vm request
					Vm vmRequest = getVmAllocationPolicy().getHost(clVal.getVmId(), userId).getVm(clVal.getVmId(),
							userId);

					// Estimate gateWay
					if (gateWay.containsKey(vmRequest.getRegion()))
						gateWay.replace(vmRequest.getRegion(),
								gateWay.get(vmRequest.getRegion()) + clVal.getCloudletFileSize() + qSize * 2);
					else
						gateWay.put(vmRequest.getRegion(), (double) clVal.getCloudletFileSize() + qSize * 2);

				} else if (isInDataCenterId(originFileVmId)) {

					// Add this bandwidth to the DB
					if (bwConsDC.containsKey(originFileVmId))
						bwConsDC.replace(originFileVmId,
								bwConsDC.get(originFileVmId) + clVal.getCloudletFileSize() + qSize * 2);
					else
						bwConsDC.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize * 2);

				} else if (isInRackId(originFileVmId)) {
					// Add this bandwidth to the DB
					if (bwConsRack.containsKey(originFileVmId))
						bwConsRack.replace(originFileVmId,
								bwConsRack.get(originFileVmId) + clVal.getCloudletFileSize() + qSize * 2);
					else
						bwConsRack.put(originFileVmId, (double) clVal.getCloudletFileSize() + qSize * 2);

				} else {
					System.out.println(new String(new char[10000]).replace("\0", "\n"));
				}
				} while (--nbOrigin > 0);
			}
		}

		// Remove unnecessary data
		if (!clToRemove.isEmpty()) {
			for (Cloudlet cloudlet : clToRemove) {
				cloudletMap.remove(cloudlet);
			}
		}

		// Scan each VM in order to get the consumption of each DB (DC and Rack Db).
		for (Vm vmChosen : this.getVmList()) {
			VmForHierarchyEC vmChosenBoru = (VmForHierarchyEC) vmChosen;

			// Consumption for central DB
			if (this.getDbCentralId() == vmChosen.getId()) {
				centralDB = (VmForHierarchyEC) vmChosen;
				nrjConsCentral += centralDB.getEnergyConsumed();

			} else if (isInDataCenterId(vmChosen.getId())) {
				double[] result = new double[2];
				result[0] = vmChosenBoru.getEnergyConsumed();

				// Consumption for DC Db
				if (bwConsDC.containsKey(vmChosenBoru.getId()))
					result[1] = bwConsDC.get(vmChosenBoru.getId());
				else
					result[1] = 0;

				globConsDC.put(vmChosenBoru, result);

				// Get the min for datacenter
				if (datacenterDbMin == null)
					datacenterDbMin = vmChosenBoru;
				else if (globConsDC.get(datacenterDbMin)[0] > result[0]
						&& globConsDC.get(datacenterDbMin)[1] > result[1])
					datacenterDbMin = vmChosenBoru;

			} else if (vmChosen.getSubRegion() == vm.getSubRegion() && vmChosen.getRegion() == vm.getRegion()) {
				if (isInRackId(vmChosen.getId())) {
					double[] result = new double[2];
					result[0] = vmChosenBoru.getEnergyConsumed();

					// Consumption for Rack Db
					if (!bwConsRack.containsKey(vmChosenBoru.getId()))
						result[1] = 0;
					else
						result[1] = bwConsRack.get(vmChosenBoru.getId());

					globConsRack.put(vmChosenBoru, result);

					// Get the min for rack
					if (rackDbMin == null)
						rackDbMin = vmChosenBoru;
					else if (globConsRack.get(rackDbMin)[0] > result[0] && globConsRack.get(rackDbMin)[1] > result[1])
						rackDbMin = vmChosenBoru;
				}
			}
		}

		// Get file and replicate them
		if (replicasFn.size() > 0) {
			for (String fileName : replicasFn) {
				// Replicas are always copies of the central DB's file, whatever VM the read came
				// from.
				File tempReplica = centralDB.getStorage().getFile(fileName).makeReplica();
				replicas.add(tempReplica);
			}
		}

		// Transfer replicated file in vm
		for (File file : replicas) {
			String fileName = file.getName();
			int idFile = fileIdMap.get(fileName);

			// A missing file is replicated only when its accesses since the last replication
			// exceed 1% of the cloudlets this datacenter has executed. For example, with
			// nbCloudletExe = 500 the file needs more than 5 accesses.
			if (this.accessRateFile.get(idFile) > this.accessRateThFile * (double) this.nbCloudletExe) {

				// Transfer the file to rack
				for (VmForHierarchyEC tempDatacenterDbVm : globConsDC.keySet()) {
					// If some datacenter DB already holds the file, the replica is pushed down to
					// a rack DB in the same region. Otherwise it is copied from the central DB to
					// a datacenter DB.
					if (tempDatacenterDbVm.contains(fileName)) {

						for (VmForHierarchyEC possibVm : globConsRack.keySet()) {

							if (tempDatacenterDbVm.getRegion() == possibVm.getRegion()) {

								// A rack DB qualifies only if the datacenter DB holding the file
								// is strictly higher in both energy and in-flight bandwidth. A
								// tradeoff on one axis alone does not qualify.
								if (globConsDC.get(tempDatacenterDbVm)[0] > globConsRack.get(possibVm)[0]
										&& globConsDC.get(tempDatacenterDbVm)[1] > globConsRack.get(possibVm)[1]) {
									if (!possibVm.getStorage().contains(file)
											&& possibVm.getStorage().getAvailableSpace() > file.getSize()) {

										// Replicate if min
										if (possibVm == rackDbMin) {
											possibVm.addFile(file);

											this.incrementReplicationEventCounter();

											// The access counters are reset after a replication,
											// so the next replica of this file needs fresh
											// accesses to cross the threshold again.
											this.accessRateFile.replace(idFile, 0);
											this.accessRateFileVm.get(idFile).put(possibVm.getId(), 0);

											// add the cost of a potential transfer
											this.estimateECPlacement(vm, possibVm, file.getSize(), 0);

											// Add timer
											results += NetworkTopology.getDelay(tempDatacenterDbVm.getId(),
													possibVm.getId())
													+ file.getSize() / NetworkTopology.getBandwidth(
															tempDatacenterDbVm.getId(), possibVm.getId());

										} else if ((accessRateFileVm.get(idFile).get(possibVm.getId()) >= maxAccessRateFileVm
												.get(idFile)) && gateWay.containsKey(possibVm.getRegion())
												&& (gateWay.get(possibVm.getRegion()) > gatewayTh)) {

											possibVm.addFile(file);

											this.incrementReplicationEventCounter();

											this.accessRateFile.replace(idFile, 0);
											this.accessRateFileVm.get(idFile).put(possibVm.getId(), 0);

											// add the cost of a potential transfer
											this.estimateECPlacement(vm, possibVm, file.getSize(), 0);

											// Add timer
											results += NetworkTopology.getDelay(tempDatacenterDbVm.getId(),
													possibVm.getId())
													+ file.getSize() / NetworkTopology.getBandwidth(
															tempDatacenterDbVm.getId(), possibVm.getId());
										}
									}
								}
							}
						}
					} else {
						// Transfer from the central database
						for (VmForHierarchyEC db : globConsDC.keySet()) {
							// Replication from the central DB happens only when the central DB
							// exceeds this datacenter DB in both energy and bandwidth. It goes
							// only to the datacenter minimum that has room and no copy yet.
							if (nrjConsCentral > globConsDC.get(db)[0] && bwConsCentral > globConsDC.get(db)[1]) {
								// Enough space on the DC DB
								if (!db.getStorage().contains(file) && db.getStorage().getAvailableSpace() > file.getSize()) {

									// Replication
									if (db == datacenterDbMin) {
										db.getStorage().addFile(file);

										// Count replication
										this.incrementReplicationEventCounter();

										this.accessRateFile.replace(idFile, 0);
										this.accessRateFileVm.get(idFile).put(db.getId(), 0);

										// add the cost of a potential transfer
										this.estimateECPlacement(vm, db, file.getSize(), 1);

										// add timer
										results += NetworkTopology.getDelay(db.getId(), centralDB.getId())
												+ file.getSize() / NetworkTopology.getBandwidth(db.getId(),
														centralDB.getId());
									}
								}
							}
						}
					}
				}
			}
		}

		// This is the sum of delay plus size / bandwidth over every replication done for this
		// cloudlet, or 0 if none happened.
		return results;
	}

	/**
	 * Predict the transfer of the cloudlet considering the place where the files
	 * will be the data center, storing replicated files.
	 * 
	 * @param requestor     the vm that will use the file
	 * @param requiredFiles the list of file needed (according to the size)
	 * 
	 * @return the time needed to send file
	 */
	@Override
	protected double[] predictFileTransferTimeBoru(Vm requestor, List<String> requiredFiles) {
		double[] result = new double[2];
		result[0] = 0.0;
		result[1] = 0;

		// With no required files, both the time and the encoded origin stay 0.
		if (!requiredFiles.isEmpty()) {
			Iterator<String> iter = requiredFiles.iterator();
			while (iter.hasNext()) {
				String fileName = iter.next();

				int idFile = fileIdMap.get(fileName);
				int readingLevel = 0;
				double tempTime = 0.0;
				Vm chosenVm = requestor;

				// The global access count rises on every read, before the source is chosen. This
				// count is what processingStrategy compares against the replication threshold.
				if (!accessRateFile.containsKey(idFile))
					accessRateFile.put(idFile, 1);
				else
					accessRateFile.put(idFile, accessRateFile.get(idFile) + 1);
				for (int i = 0; i < getVmList().size(); i++) {
					VmForHierarchyEC tempVm = (VmForHierarchyEC) getVmList().get(i);

					// readingLevel only grows. Once a datacenter-level (2) or rack-level (3) copy
					// is found, later central entries are skipped. So the nearest level holding
					// the file wins, and within one level the last matching VM in the list wins.
					if (tempVm.getId() == this.getDbCentralId() && readingLevel <= 1) { // AXIS 1
						Storage tempStorage = tempVm.getStorage();

						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName);
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 1;
							chosenVm = tempVm;
						}

					} else if (this.getDbDataCenterId().contains(tempVm.getId()) && readingLevel <= 2
							&& requestor.getRegion() == tempVm.getRegion()) { // AXIS 2
						Storage tempStorage = tempVm.getStorage();

						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName);
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 2;
							chosenVm = tempVm;
						}

					} else if (this.getDbRackId().contains(tempVm.getId()) && readingLevel <= 3 // AXIS 3
							&& requestor.getRegion() == tempVm.getRegion()
							&& requestor.getSubRegion() == tempVm.getSubRegion()
							&& Math.floorDiv(Math.floorMod(requestor.getHierName(), 1000), this.getNbVmHost()) == Math
									.floorDiv(Math.floorMod(tempVm.getHierName(), 1000), this.getNbVmHost())) {

						Storage tempStorage = tempVm.getStorage();

						if (tempStorage.contains(fileName)) {
							File tempFile = tempStorage.getFile(fileName);
							tempTime = estimateFileTransfer(tempVm, requestor, tempFile);
							readingLevel = 3;
							chosenVm = tempVm;
						}
					}
				}

				// Counting access on the vm
				if (accessRateFileVm.get(idFile).containsKey(chosenVm.getId()))
					accessRateFileVm.get(idFile).put(chosenVm.getId(),
							accessRateFileVm.get(idFile).get(chosenVm.getId()) + 1);
				else
					accessRateFileVm.get(idFile).put(chosenVm.getId(), 1);

				// chosenVm starts as the requestor. If no DB VM holds the file, readingLevel stays
				// 0, the file is looked up on the requestor, and the default branch below is
				// taken.
				File currentFile = chosenVm.getStorage().getFile(fileName);

				// MODIFY the file
				currentFile.setUpdateTime(CloudSim.clock());
				currentFile.setChecksum(currentFile.getChecksum() + 1);

				switch (readingLevel) {
				case 1:
					this.incrementInterRegionTransfer(currentFile.getSize());
					this.updateInterRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				case 2:
					this.incrementIntraRegionTransfer(chosenVm.getStorage().getFile(fileName).getSize());
					this.updateIntraRegionDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				case 3:
					this.incrementIntraDatacenterTransfer(chosenVm.getStorage().getFile(fileName).getSize());
					this.updateIntraDCDataTransfer(chosenVm, requestor, currentFile.getSize());
					break;
				default:
					System.out.println("Error while transfering data");
					break;
				}

				result[0] += tempTime;
				// Each file appends the id of the VM it is read from as a base-1000 digit group.
				// For example, reads from VM 3 then VM 12 give 3 * 1000 + 12 = 3012. Callers cast
				// this to int, and processingStrategy unpacks one VM id per required file for the
				// central, datacenter and rack checks.
				result[1] = result[1] * 1000 + chosenVm.getId(); // encode the id of the vm the file is read from

			}
			return result;
		}

		return result;
	}
}
