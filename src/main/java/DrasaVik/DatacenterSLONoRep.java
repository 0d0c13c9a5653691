/*
 * Datacenter variant that keeps the initial file placement: its replication step neither creates
 * nor deletes copies and only scores the current layout. When VMs are sent, it records which VM
 * holds each file and groups VMs into datacenters by region and subregion. dataReplicationHS then
 * sets the six objective coefficients, ensures the CSV result file has its header and calls
 * printOptimizationInfo. That method turns the placement into a file-by-VM matrix, evaluates it
 * with ObjectifFunction and appends one row. Cloudlet processing submits each cloudlet, counts
 * response-time SLO breaches and schedules the next datacenter event.
 */
package DrasaVik;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterSLONoRep extends DatacenterReplicaPlacement {

	int[][] firstStepIndividual;
	/**
	 * File-by-VM placement matrix; cell [file][vm] is 1 when that VM stores that file and 0
	 * otherwise.
	 */
	int[][] finalIndividual;
	/**
	 * Maps each file name to the VM whose storage held it when sendVms ran; filled by getOrigin
	 * and handed to ObjectifFunction.
	 */
	HashMap<String, Vm> originFileVm;
	/**
	 * Datacenter keys in first-seen order, one representative VM per key in the same order, and
	 * each key's VMs; getDcId rebuilds all three together.
	 */
	List<Integer> ListIdDc;
	List<Vm> DcRepresentative;
	HashMap<Integer, List<Vm>> listOfVmInDc;

	// for the general observation of the objective function
		public String ResultFinalOptiOF;
		/**
		 * Reopened for each write and closed right after, so no handle stays open between calls.
		 */
		public java.io.FileWriter OFWriter;
		public boolean printOptiOF;

	// coefficients of the objective function
		public double[] coeffObjFunSpea = new double[6];

		public float propECpower = (float) 0.5;

		public double[] tempParamModif = new double[2];

	public DatacenterSLONoRep(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils,
			HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile,
				 print, wayToResult);
		// Derives the objective CSV path by replacing the last segment after a NewS folder pair:
		// NewSim/run1/out.csv becomes NewSim/run1/finalOptiOF.csv. When nothing matches, the path
		// is kept as given.
		this.ResultFinalOptiOF = wayToResult.replaceAll("(" + "NewS" + "\\w*/\\w*)/\\w*" + ".csv", "$1/finalOptiOF.csv");
		this.printOptiOF = print;
		// Sets characteristics, policy and interval on this instance and starts with an empty VM
		// list and a last process time of 0.
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}

	public DatacenterSLONoRep(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		this.ResultFinalOptiOF = wayToResult.replaceAll("(" + "NoRep" + "\\w*/\\w*)/\\w*" + ".csv", "$1/finalOptiOF.csv");
		this.printOptiOF = print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}

	@Override
	public void sendVms(List<Vm> vmlist) {
		super.sendVms(vmlist);
		// Origin map and datacenter grouping are computed after the superclass has handled the
		// VMs, and must exist before printOptimizationInfo passes originFileVm to
		// ObjectifFunction.
		getOrigin(vmlist);
		getDcId(vmlist);
	}

	/**
	 * This method pre-calculate, once the list of VMs is defined to get the original location of the files
	 * @param vmlist : (List) The list of VMs
	 */
	@Override
	public void getOrigin(List<Vm> vmlist) {
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		Storage currentStor;
		for (Vm vm : vmlist) {
			if (vm.getStorage().getFileNameList().size() > 0) {
				currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()) {
					// put overwrites, so a file stored on several VMs maps to the last one in list
					// order; VMs with empty storage add nothing.
					result.put(fileName, vm);
				}
			}
		}
		this.originFileVm = result;
	}

	@Override
	public void getDcId(List<Vm> vmlist) {
		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();
		int IdDc;
		for (Vm vm : vmlist) {
			// Packs region and subregion into one int key: region 2, subregion 3 gives 23.
			IdDc = vm.getRegion() * 10 + vm.getSubRegion();
			// The first VM seen for a key creates its list and becomes its representative; later
			// VMs with that key only append.
			if (!ListIdDc.contains(IdDc)) {
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				DcRepre.add(vm);
			}
			VmDc.get(IdDc).add(vm);
		}
		this.ListIdDc = ListIdDc;
		this.DcRepresentative = DcRepre;
		this.listOfVmInDc = VmDc;

	}

	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {

		// Fixed weights for the six objective terms: indices 1 and 4 are 100, the others 1.
		coeffObjFunSpea[0] = 1.0;
		coeffObjFunSpea[1] = 100.0;
		coeffObjFunSpea[2] = 1.0;
		coeffObjFunSpea[3] = 1.0;
		coeffObjFunSpea[4] = 100.0;
		coeffObjFunSpea[5] = 1.0;

		long BigStart = System.currentTimeMillis();
		
		// The header must exist before printOptimizationInfo appends its row.
		initOptimResultFile();

		// Marks each file's current holders; no file is added or removed, so the placement is
		// scored as it stands.
		finalIndividual = new int[filelist.size()][vmlist.size()];

		for (int idFile = 0; idFile < filelist.size(); idFile++) {
			File tempFile = filelist.get(idFile);
			for (int idVm = 0; idVm < vmlist.size(); idVm++) {
				Vm tempVm = vmlist.get(idVm);
				if (tempVm.contains(tempFile)) {
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}

		printOptimizationInfo(vmlist, filelist, (System.currentTimeMillis() - BigStart));
	}

	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The caller's estimate drives the SLO check and the event before submission; zero,
		// negative or infinite estimates send no event and count no breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		// Submitted with the summed transfer time; the returned finish time replaces the estimate
		// for logging and scheduling.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
	}
	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Here the cloudlet is submitted first, and the SLO check uses the finish time the
		// scheduler returns.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
	}

	protected void initOptimResultFile() {
		// The header is written only when the file is absent, so datacenters sharing the path
		// append to one table.
		if (printOptiOF) {
			try {
				java.io.File file = new java.io.File(this.ResultFinalOptiOF);
				if (!file.exists()) {
					this.OFWriter = new java.io.FileWriter(this.ResultFinalOptiOF);
					this.OFWriter
							.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					this.OFWriter.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
		// Rebuilt from current storage so the score reflects the placement after any replication
		// step.
		finalIndividual = new int[filelist.size()][vmlist.size()];

		for (int idVm = 0; idVm < vmlist.size(); idVm++) {
			Vm tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				if (tempVm.contains(filelist.get(idFile))) {
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}

		
		// Coefficients are passed in index order 1, 2, 0, 4, 5, 3.
		ObjectifFunction OF = new ObjectifFunction(this.coeffObjFunSpea[1], this.coeffObjFunSpea[2],
				this.coeffObjFunSpea[0], this.coeffObjFunSpea[4], this.coeffObjFunSpea[5], this.coeffObjFunSpea[3],
				this, originFileVm);

		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);
		// The result array lists energy as read, write, storage, then cost in the same order,
		// while the CSV columns put storage first.
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		if (this.printOptiOF) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// Dot separator regardless of locale, with up to nine decimals; execTime is in
			// milliseconds and prints as an integer.
			DecimalFormat dft = new DecimalFormat("####.#########", ds);
			try {
				this.OFWriter = new java.io.FileWriter(this.ResultFinalOptiOF, true);
				this.OFWriter.append(this.getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + ","
						+ dft.format(ECread) + "," + dft.format(ECwrite) + "," + dft.format(storageCost) + ","
						+ dft.format(readCost) + "," + dft.format(writeCost) + "\n");
				this.OFWriter.close();
				// Returns true only when printing is enabled and the row was written.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
		}

		return false;
	}

	@Override
	public double[] getTempParamModif() {
		return tempParamModif;
	}

	@Override
	public void setTempParamModif(double[] tempParamModif) {
		this.tempParamModif = tempParamModif;
	}

	public float getPropECpower() {
		return propECpower;
	}

	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}

}
