package DrasaVik;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterSLO3Rand extends DatacenterReplicaPlacement {

	HashMap<String, Vm> originFileVm;
	List<Integer> ListIdDc;
	List<Vm> DcRepresentative;
	HashMap<Integer, List<Vm>> listOfVmInDc;
	public String ResultFinalOptiOF;
	public FileWriter OFWriter;
	public boolean printOptiOF;
	public double[] coeffObjFunSpea = new double[6];

	public float propECpower = (float) 0.5;

	public double[] tempParamModif = new double[2];

	public DatacenterSLO3Rand(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);

		// Derives the summary file path from the per-run result path by replacing the last path
		// segment that follows a "3Rand..." directory and its child with "finalOptiOF.csv". If the
		// path does not match that pattern it is kept unchanged, and the summary rows then go to
		// the result file itself.
		ResultFinalOptiOF = wayToResult.replaceAll("(3Rand\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");

		printOptiOF = print;

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		// link every host to this datacenter
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// a datacenter without PEs can't process any cloudlet
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}

	/**
	 * The constructor of the Datacenter
	 * 
	 * @param name
	 *            The Datacenter name
	 * @param characteristics
	 *            The characteristics of the Datacenter
	 * @param vmAllocationPolicy
	 *            The allocation policy of Vms inside the Datacenter
	 * @param schedulingInterval
	 *            The scheduling interval of the Cloudlet execution inside a Vm
	 * @param nbVmPerHost
	 *            The number of Vm per Host
	 * @param print
	 *            If set on true, this Datacenter will print all the different
	 *            information about it and execution. Set on false if you don't
	 *            want this Datacenter to print.
	 * @param wayToResult
	 *            A string object which represent where this Datacenter will put
	 *            out result
	 * @throws Exception
	 *            if the datacenter has no PEs
	 */
	public DatacenterSLO3Rand(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		ResultFinalOptiOF = wayToResult.replaceAll("(3Rand\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");

		printOptiOF = print;

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		// link every host to this datacenter
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// a datacenter without PEs can't process any cloudlet
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}

	/**
	 * Function to send all vm
	 * 
	 * @param vmlist
	 */
	@Override
	public void sendVms(List<Vm> vmlist) {
		super.sendVms(vmlist);

		getOrigin(vmlist);
		getDcId(vmlist);
	}

	/**
	 * Getter Who has which file at the beginning
	 * 
	 * @param vmlist
	 *            List of the VM present on this Data center
	 */
	@Override
	public void getOrigin(List<Vm> vmlist) {
		HashMap<String, Vm> result = new HashMap<String, Vm>();

		for (Vm vm : vmlist) {

			if (vm.getStorage().getFileNameList().size() > 0) {

				Storage currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()) {
					// If several VMs already hold a file with the same name, the last one in
					// vmlist wins as the origin.
					result.put(fileName, vm);

				}
			}
		}

		originFileVm = result;
	}

	/**
	 * Getter for who is in which DC
	 */
	@Override
	public void getDcId(List<Vm> vmlist) {
		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();

		for (Vm vm : vmlist) {
			// A datacenter key packs region and sub-region as 10 * region + subRegion, so region
			// 2, sub-region 3 gives 23. Keys stay distinct only while the sub-region is between 0
			// and 9.
			int IdDc = 10 * vm.getRegion() + vm.getSubRegion();

			if (!ListIdDc.contains(IdDc)) {
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				// The first VM met for each datacenter key becomes its representative, so the
				// representatives follow the order of vmlist.
				DcRepre.add(vm);
			}
			VmDc.get(IdDc).add(vm);
		}
		this.ListIdDc = ListIdDc;
		this.DcRepresentative = DcRepre;
		this.listOfVmInDc = VmDc;
	}

	/**
	 * Function use for data replication placing three replicas of each file on
	 * randomly chosen VMs
	 * 
	 * @param vmlist
	 *            List of VMs on the data center
	 * @param filelist
	 *            List of the files to replicate
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {

		coeffObjFunSpea[0] = 1;
		coeffObjFunSpea[1] = 100;
		coeffObjFunSpea[2] = 1;
		coeffObjFunSpea[3] = 1;
		coeffObjFunSpea[4] = 100;
		coeffObjFunSpea[5] = 1;

		long BigStart = System.currentTimeMillis();
		initOptimResultFile();

		// One row per file and one column per VM, where 1 means the VM keeps a replica. The row
		// and column numbers are positions in filelist and vmlist.
		finalIndividual = new int[filelist.size()][vmlist.size()];

		Random rng = new Random();
		// for each file to replicate
		for (int idFile = 0; idFile < filelist.size(); idFile++) {
			File tempFile = filelist.get(idFile);
			// list of VM chosen for this file in order to avoid redondency

			List<Integer> listChosenVm = new ArrayList<Integer>();

			// nbTime only advances on a successful placement. When every VM has been tried
			// without success, fewer than three replicas are placed.
			placement: for (int nbTime = 0; nbTime < 3;) {
				List<Integer> triedVm = new ArrayList<Integer>();
				while (true) {
					// totalSize is this file's size plus every file marked for the candidate VM
					// but not yet stored on it. It is compared with the VM's free space, which
					// already reflects the stored files.
					int totalSize = tempFile.getSize();
					int chosenVmId = rng.nextInt(vmlist.size());

					for (int tempIdFile = 0; tempIdFile < filelist.size(); tempIdFile++) {
						if (finalIndividual[tempIdFile][chosenVmId] == 1
								&& !vmlist.get(chosenVmId).contains(filelist.get(tempIdFile))) {
							totalSize += filelist.get(tempIdFile).getSize();
						}
					}

					if ((!listChosenVm.contains(chosenVmId))
							&& (!(totalSize > vmlist.get(chosenVmId).getStorage().getAvailableSpace()))) {
						listChosenVm.add(chosenVmId);
						finalIndividual[idFile][chosenVmId] = 1;

						// src is null when no VM held the file at the start, and the getId call
						// below then throws.
						Vm src = originFileVm.get(tempFile.getName());
						Vm tgt = vmlist.get(chosenVmId);

						tgt.addFile(tempFile);

						if (!vmStoringFile.containsKey(tempFile.getName())) {
							vmStoringFile.put(tempFile.getName(), new ArrayList<Vm>());
						}
						vmStoringFile.get(tempFile.getName()).add(tgt);

						// Placing a replica on the VM that already holds it costs no transfer.
						// Only other targets are charged replication energy and counted in the
						// traffic statistics.
						if (tgt.getId() != src.getId()) {

							// we estimate the time it takes for replication
							double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId())
									+ tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());
							energyConsumedReplicationAnotherVM(src, tgt, tempFile.getSize(), replicationTime);

							if (src.getRegion() == tgt.getRegion()) {
								if (src.getSubRegion() == tgt.getSubRegion()) {
									incrementIntraDatacenterTransfer(tempFile.getSize(), src);
								} else {
									incrementIntraRegionTransfer(tempFile.getSize(), src);
								}
							} else {
								incrementInterRegionTransfer(tempFile.getSize(), src);
							}
						}
						nbTime++;
						break;
					}
					if (!triedVm.contains(chosenVmId)) {
						triedVm.add(chosenVmId);
					}
					if (triedVm.size() == vmlist.size()) {
						break placement;
					}
				}

			}
			// deleting the file from all storage space
			// that not contain it
			for (int idVm = 0; idVm < vmlist.size(); idVm++) {
				final Vm tempVm = vmlist.get(idVm);
				if (tempVm.contains(tempFile) && (finalIndividual[idFile][idVm] == 0)) {
					tempVm.getStorage().deleteFile(tempFile);
					vmStoringFile.get(tempFile.getName()).remove(tempVm);
				}
			}
		}
		// Execution time covers the whole random placement, including creation of the header file.
		printOptimizationInfo(vmlist, filelist, System.currentTimeMillis() - BigStart);
	}

	/**
	 * Processing cloudlet if SLO have been taken in account with computing
	 * power
	 * 
	 * @param cl
	 *            cloudlet to process
	 * @param vm
	 *            Vm which will use the cloudlet
	 * @param fileTransferTime
	 *            List of all file needed and expected transfer time needed
	 *            for each
	 * @param estimatedFinishTime
	 *            Finish time estimated beforehand
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();

		double newFileTransferTime = getTotalTransferTime(fileTransferTime);

		// Estimate the energy consumed because of the cloudlet and the vm
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		// The wake-up event and the SLA check use the estimate passed in, before cloudletSubmit
		// replaces it with the scheduler's own value.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}

			// wake this datacenter up when the cloudlet is expected to finish
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		updateScheduling(estimatedFinishTime);
	}

	/**
	 * Processing cloudlet if SLO have NOT been taken in account
	 * 
	 * @param cl
	 * @param vm
	 */
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {

		CloudletScheduler scheduler = vm.getCloudletScheduler();

		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());

		// Estimate the energy consumed because of the cloudlet and the vm
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

		// Unlike the estimating path, this check uses the finish time returned by the scheduler
		// itself.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}

			// wake this datacenter up when the cloudlet is expected to finish
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		updateScheduling(estimatedFinishTime);
	}

	/**
	 * Init the file which will contains the objective function successive
	 * result
	 */
	protected void initOptimResultFile() {
		if (printOptiOF) {
			try {
				java.io.File f = new java.io.File(ResultFinalOptiOF);
				// The header is written only when the file does not exist yet, so several
				// datacenters and runs append rows to one shared file.
				if (!f.exists()) {
					OFWriter = new FileWriter(ResultFinalOptiOF);

					OFWriter.append("DC,ExecTime,meanECStorage," + "meanECRead," + "meanECWrite," + "meanCostStorage,"
							+ "meanCostRead," + "meanCostWrite\n");

					OFWriter.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Function to print in a file the objective function values of the final
	 * placement
	 * 
	 * @param vmlist
	 * @param filelist
	 * @param execTime
	 */
	@Override
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {

		// The placement matrix is rebuilt from what each VM actually stores, so the objective
		// values reflect the real final state rather than the planned matrix.
		finalIndividual = new int[filelist.size()][vmlist.size()];
		for (int idVm = 0; idVm < vmlist.size(); idVm++) {
			Vm tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				if (tempVm.contains(filelist.get(idFile))) {
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}

		// The constructor receives the coefficients in a different order from the array: indices
		// 1, 2, 0, 4, 5, 3.
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunSpea[1], coeffObjFunSpea[2], coeffObjFunSpea[0],
				coeffObjFunSpea[4], coeffObjFunSpea[5], coeffObjFunSpea[3], this, originFileVm);

		// Results are read by position: indices 0 to 2 are read, write and storage energy, and
		// indices 3 to 5 are read, write and storage cost.
		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);

		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];

		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		if (printOptiOF) {

			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			// The decimal point is forced so that the CSV stays parseable under locales that use a
			// comma.
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			try {
				OFWriter = new FileWriter(ResultFinalOptiOF, true);

				// Writing the values
				OFWriter.append(getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + ","
						+ dft.format(ECread) + "," + dft.format(ECwrite) + "," + dft.format(storageCost) + ","
						+ dft.format(readCost) + "," + dft.format(writeCost) + "\n");
				// Closing it
				OFWriter.close();
				// Returns true only when a row was written. It returns false when printing is off
				// or writing fails.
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

	/**
	 * Getter of the variable which indicate the repartition of each power
	 * component
	 * 
	 * @return proportion of energy power
	 */
	public float getPropECpower() {
		return propECpower;
	}

	/**
	 * Setter of the variable which indicate the repartition of each power
	 * component
	 * 
	 * @param propECpower
	 *            proportion of energy power
	 */
	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}

}
