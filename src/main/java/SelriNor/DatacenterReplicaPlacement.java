/*
 * Places file replicas across the VMs of a CloudSim datacenter and reports the energy and cost of
 * the resulting placement. When VMs are sent, it records which VM first holds each file and groups
 * VMs by a hierarchical id, keeping the first VM of each group as that group's representative.
 * dataReplicationHS runs in two stages: an optimizer over the representatives marks which groups
 * receive each file, then a greedy optimizer inside each marked group picks the VMs that get a
 * copy. sendVms must run before dataReplicationHS, because dataReplicationHS reads the maps it
 * fills. Cloudlet processing charges transfer energy, counts response-time SLO breaches and
 * schedules per-time-unit tag-300 events, while printOptimizationInfo scores the final placement
 * and appends it as a CSV row.
 */
package SelriNor;

import ixleRa.DatacenterEO;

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
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterReplicaPlacement extends DatacenterEO {

	int[][] firstStepIndividual;
	/**
	 * File-by-VM 0/1 matrix, rebuilt by printOptimizationInfo from what each VM actually stores.
	 */
	int[][] finalIndividual;

	/**
	 * File name to holding VM; when several VMs list the same name, the one latest in the sent
	 * list wins.
	 */
	protected HashMap<String, Vm> originFileVm;
	/**
	 * Group ids in first-seen order; index j here matches DcRepresentative index j and column j of
	 * the first-stage matrix.
	 */
	protected List<Integer> ListIdDc;
	protected List<Vm> DcRepresentative;
	protected HashMap<Integer, List<Vm>> listOfVmInDc;

	public String ResultFileOpti;
	public boolean printOpti;

	public FileWriter OFWriter;

	/**
	 * Six objective weights; printOptimizationInfo hands them to ObjectifFunction in index order
	 * 1, 2, 0, 4, 5, 3.
	 */
	public double[] coeffObjFunSpea = new double[6];

	/**
	 * Weights passed to the datacenter selection algorithm (energy consumption, costs)
	 */
	public double[] tempParamModif = new double[2];

	public DatacenterReplicaPlacement(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		String dcName = getName();
		// Drops the last three characters of the name, so a name shorter than three characters
		// throws here; for example "abcXYZ" becomes "abc".
		dcName = dcName.substring(0, dcName.length() - 3);

		// The trimmed name goes into the regex unescaped, and the dot before csv matches any
		// character; with "abc", "out/abc1/run/log.csv" becomes "out/abc1/run/finalOptiOF.csv",
		// and a path with no match is left unchanged.
		String regex = "(" + dcName + "\\w*/\\w*)/\\w*.csv";
		String replacement = "$1/finalOptiOF.csv";

		ResultFileOpti = wayToResult.replaceAll(regex, replacement);

		// This check runs only after the superclass constructor and the host wiring have
		// completed.
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		/**
		 * Initializing the weights for the different objective functions
		 */
		initCoeffObjFunSpea();

	}

	/**
	 * Same setup as the constructor above, without the energy and cost profile maps.
	 */
	public DatacenterReplicaPlacement(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		String dcName = getName();
		dcName = dcName.substring(0, dcName.length() - 3);

		String regex = "(" + dcName + "\\w*/\\w*)/\\w*.csv";
		String replacement = "$1/finalOptiOF.csv";

		ResultFileOpti = wayToResult.replaceAll(regex, replacement);

		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		/**
		 * Initializing the weights for the different objective functions
		 */
		initCoeffObjFunSpea();

	}

	/**
	 * Sends the VMs and records the origin of each file and the datacenter of each VM
	 */
	@Override
	public void sendVms(List<Vm> vmlist) {
		// The superclass runs first, and only then are the origin and group maps rebuilt from the
		// same list.
		super.sendVms(vmlist);
		getOrigin(vmlist);
		getDcId(vmlist);

	}

	/**
	 * Computes and stores the VM holding each original file
	 * 
	 * @param vmlist
	 */
	public void getOrigin(List<Vm> vmlist) {
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		for (Vm vm : vmlist) {
			// VMs with empty storage add nothing to the map.
			if (vm.getStorage().getFileNameList().size() > 0) {
				Storage currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()) {
					result.put(fileName, vm);
				}
			}
		}
		originFileVm = result;
	}

	/**
	 * Get the different datacenters ID and the list of VM in each datacenter (centralized info)
	 */
	public void getDcId(List<Vm> vmlist) {
		// This local shadows the field and is assigned to it only once the loop has finished.
		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();

		for (Vm vm : vmlist) {
			// For example, region 3 and subregion 7 give group id 307.
			int IdDc = getHierId(vm);

			if (!ListIdDc.contains(IdDc)) {
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				// The first VM met in each group becomes that group's representative.
				DcRepre.add(vm);
			}

			VmDc.get(IdDc).add(vm);

		}

		this.ListIdDc = ListIdDc;
		DcRepresentative = DcRepre;
		listOfVmInDc = VmDc;

	}

	/**
	 * Perform the data replication in the VMs of the datacenter considering the data replication of the other
	 * datacenter of the cloud
	 */
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {

		// Each call resets both weights to 0.5 inside the current array, so values stored through
		// setTempParamModif do not survive a run.
		tempParamModif[0] = 0.5; // Default weight on energy consumption
		tempParamModif[1] = 0.5; // Defaut weight on costs

		long startTime = System.currentTimeMillis();
		System.out.print("Choosing DC for Replication :");
		GAOptimizationDC_V2 ga = new GAOptimizationDC_V2(DcRepresentative, filelist, originFileVm, this);
		ga.setPropVariable(tempParamModif);
		// Rows follow filelist and columns follow ListIdDc; a positive cell sends file i to group
		// j.
		int[][] firstStep = ga.runningAlgo();

		long endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);

		startTime = System.currentTimeMillis();

		startTime = System.currentTimeMillis();
		System.out.print("Replication in each DC :");

		for (int j = 0; j < ListIdDc.size(); j++) {
			System.out.println(j + "-");
			List<File> tempFileList = new ArrayList<File>();
			for (int i = 0; i < filelist.size(); i++) {
				if (firstStep[i][j] > 0) {
					tempFileList.add(filelist.get(i));
				}
			}
			// Groups that were given no files skip the second stage.
			if (!tempFileList.isEmpty()) {

				List<Vm> tempVmList = listOfVmInDc.get(ListIdDc.get(j));

				GreedyOptimizationVm_V2 greed = new GreedyOptimizationVm_V2(tempVmList, tempFileList, originFileVm,
						this);
				// Rows follow tempFileList and columns follow tempVmList, not the full lists.
				int[][] finalStep = greed.runningAlgo();

				for (int i = 0; i < tempFileList.size(); i++) {
					for (int jprim = 0; jprim < tempVmList.size(); jprim++) {
						if (finalStep[i][jprim] > 0) {
							// These VMs are the same objects held in the group map, so the copies
							// land on the datacenter's own VMs.
							tempVmList.get(jprim).addFile(tempFileList.get(i));
						}
					}
				}
			}

		}
		endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);
		startTime = System.currentTimeMillis();

	}

	@Override
	/**
	 * Process cloudlet with estimation in consideration
	 */
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime); // Consume energy for data transfer

		// Only a positive, finite estimate counts toward SLO breaches and schedules the completion
		// event.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		// From here on, the scheduler's result replaces the argument for printing and tick
		// scheduling; the checks above used the argument's value.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime); // Calculate and print cloudlet ER and or CE

		// For example, with clock 10, last printed value 12 and estimate 5.3, ceil(15.3)=16
		// exceeds 12, so delays 2 through 5 are scheduled (times 12 to 15) and the marker becomes
		// 16.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300); // Schedule event for ER evaluator
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		} else
			return;

	}

	@Override
	/**
	 * Process cloudlet without the concept of estimation
	 */
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Unlike the estimated path, the finish time here comes from the scheduler before the SLO
		// check.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime); // Consume energy for data transfer

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime); // Calculate and print cloudlet ER and or CE

		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300); // Schedule event for ER evaluator
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		} else
			return;

	}

	/**
	 * Compute the total number of replications in the VM of the datacenter
	 */
	@Override
	public int getReplicationEventCounter() {
		// Counts copies beyond the first: the first occurrence of a name adds 0, so a file stored
		// in three VMs contributes 2.
		int totRep = 0;
		HashMap<String, Integer> freqFile = new HashMap<String, Integer>();
		for (Vm currentVm : getVmList()) {
			List<String> fileInVm = currentVm.getStorage().getFileNameList();
			for (String fileName : fileInVm)
				if (!freqFile.containsKey(fileName))
					freqFile.put(fileName, 0);
				else
					freqFile.put(fileName, freqFile.get(fileName) + 1);
		}
		for (int a : freqFile.values())
			totRep += a;

		return totRep;
	}

	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
		// Rows are files and columns are VMs, with 1 wherever a VM's storage contains the file.
		this.finalIndividual = new int[filelist.size()][vmlist.size()];
		for (int idVm = 0; idVm < vmlist.size(); idVm++) {
			Vm tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				if (tempVm.contains(filelist.get(idFile))) {
					finalIndividual[idFile][idVm] = 1;
				}
			}

		}

		ObjectifFunction OF = new ObjectifFunction(coeffObjFunSpea[1], coeffObjFunSpea[2], coeffObjFunSpea[0],
				coeffObjFunSpea[4], coeffObjFunSpea[5], coeffObjFunSpea[3], this, originFileVm);

		// Reads the result as EC read, EC write, EC storage, read cost, write cost and storage
		// cost, in that order.
		double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist, vmlist);
		double ECread = objectifValues[0], ECwrite = objectifValues[1], ECstorage = objectifValues[2],
				readCost = objectifValues[3], writeCost = objectifValues[4], storageCost = objectifValues[5];

		// The objectives are computed even when printing is off; the method then returns false
		// without writing.
		if (printOpti) {

			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// Prints up to nine decimals with a dot separator, whatever the default locale.
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			try {
				// Opens in append mode, so each call adds one row: name, time, storage EC, read
				// EC, write EC, storage cost, read cost, write cost.
				OFWriter = new FileWriter(ResultFileOpti, true);
				OFWriter.append(getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + ","
						+ dft.format(ECread) + "," + dft.format(ECwrite) + "," + dft.format(storageCost) + ","
						+ dft.format(readCost) + "," + dft.format(writeCost) + "\n");
				OFWriter.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
	}

	public String getResultFileOpti() {
		return ResultFileOpti;
	}

	public void setResultFileOpti(String resultFileOpti) {
		this.ResultFileOpti = resultFileOpti;
	}

	public boolean isPrintOpti() {
		return printOpti;
	}

	public void setPrintOpti(boolean printOpti) {
		this.printOpti = printOpti;
	}

	public double[] getTempParamModif() {
		return tempParamModif;
	}

	public void setTempParamModif(double[] tempParamModif) {
		this.tempParamModif = tempParamModif;
	}

	/**
	 * Initialisation of the coefficients of the objective functions
	 */
	private void initCoeffObjFunSpea() {
		// Indices 1 and 4 come out as 100 (1/0.01), and the rest are 1.
		this.coeffObjFunSpea[0] = 1 / 1;
		this.coeffObjFunSpea[1] = 1 / 0.01;
		this.coeffObjFunSpea[2] = 1 / 1;
		this.coeffObjFunSpea[3] = 1 / 1;
		this.coeffObjFunSpea[4] = 1 / 0.01;
		this.coeffObjFunSpea[5] = 1 / 1;
	}

	public double[] getCoeffObjFunSpea() {
		return coeffObjFunSpea;
	}

	public void setCoeffObjFunSpea(double[] coeffObjFunSpea) {
		this.coeffObjFunSpea = coeffObjFunSpea;
	}

	public List<Integer> getListIdDc() {
		return ListIdDc;
	}

	public void setListIdDc(List<Integer> listIdDc) {
		ListIdDc = listIdDc;
	}

	public HashMap<Integer, List<Vm>> getListOfVmInDc() {
		return listOfVmInDc;
	}

	public int getIdDCfromVm(Vm vm) {
		// Linear search over every group; returns -1 when the VM is in no group, and the map is
		// null until sendVms has run.
		for (int idDC : listOfVmInDc.keySet()) {
			if (listOfVmInDc.get(idDC).contains(vm)) {
				return idDC;
			}
		}
		return -1;
	}

	public void setListOfVmInDc(HashMap<Integer, List<Vm>> listOfVmInDc) {
		this.listOfVmInDc = listOfVmInDc;
	}

	public int getHierId(Vm currentVm) {
		// Multiplies the region by 100 and adds the subregion, so 2 and 15 give 215.
		return currentVm.getRegion() * 100 + currentVm.getSubRegion();

	}

}
