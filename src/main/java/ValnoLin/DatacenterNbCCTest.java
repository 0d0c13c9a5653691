/*
 * Submits each cloudlet to its VM's scheduler like the parent class, but watches several control
 * charts instead of replicating files. Each cloudlet feeds a UChart with SLO breaches, and for
 * each required file found in storage it feeds: a per-file mean chart with predicted transfer
 * time, a per-file CuSum chart with time since that file's last request, and two shared charts
 * with transfer time per size unit. Per-file charts are created the first time a file name
 * appears. The chart results are summed into control counters, which are reset at the start of
 * each cloudlet and written as one CSV row by fillFile.
 */
package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import bribeDor.CuSumChart;
import bribeDor.MeanChartShew;
import bribeDor.UChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.HarddriveStorageNew;

public class DatacenterNbCCTest extends
		DatacenterSLOSpea2FFNoBN {
	/**
	 * Shared by every chart in this class.
	 */
	private int[] activatedRule = { 1, 2, 4, 5 };
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20);
	protected int controlValueSlo;
	/**
	 * One mean chart per file name, created together with that file's CuSum chart and last-request
	 * entry.
	 */
	HashMap<String, MeanChartShew> TransferTimeCC = new HashMap<>();
	/**
	 * Gets each found file's predicted transfer time divided by its size, across all files and
	 * cloudlets.
	 */
	protected MeanChartShew TransferTimeCCUnique = new MeanChartShew(20,
			activatedRule, 20);
	/**
	 * Each control field sums chart results for the current cloudlet, is reset at the start of
	 * both processing methods and is written by fillFile.
	 */
	protected int controlValueTT;
	protected int controlValueTTUnique;

	/**
	 * Gets the whole cloudlet's transfer time divided by each found file's size.
	 */
	protected CuSumChart TransferTimeCuSumUnique = new CuSumChart(30, activatedRule, 30);
	protected int controlCuSumValueTT;

	HashMap<String, CuSumChart> RequestDiffTimeCC = new HashMap<>();
	/**
	 * Entries start at 0 and are set to the current clock after each spacing sample.
	 */
	HashMap<String, Double> LastTimeRequest = new HashMap<>();
	protected int controlValueRDT;

	private String pathFileCC = "/home/user/SVN/CloudSim_Extend/experience/output/SPEA2CCtest/";

	private FileWriter fileCC;

	public DatacenterNbCCTest(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils,
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,
				vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		// Derives pathFileCC as DatacenterEnergyNbCC does: the last three name characters are
		// dropped and the matched part of wayToResult gets /CC/ appended.
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll(new StringBuilder().append("(")
				.append(dcName).append("\\w*/\\w*)/\\w*.csv").toString(),
				"$1/CC/");
		setPrintOpti(false);

		initFile();

	}

	public DatacenterNbCCTest(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, boolean print, String wayToResult)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll(new StringBuilder().append("(")
				.append(dcName).append("\\w*/\\w*)/\\w*.csv").toString(),
				"$1/CC/");
		setPrintOpti(false);
		initFile();
	}

	/**
	 * The SLO sample uses the incoming estimatedFinishTime; the scheduler's result replaces it
	 * only for printing and the scheduling update.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = super
				.getTotalTransferTime(fileTransferTime);

		controlValueTT = 0;
		controlValueRDT = 0;

		controlValueTTUnique = 0;
		controlCuSumValueTT = 0;
		controlValueSlo = 0;

		// fileSize is filled in clFile order, so fileSize[i] is the size of the i-th file found,
		// not of the i-th required file.
		int[] fileSize = new int[cl.getRequiredFiles().size()];
		List<String> clFile = new ArrayList<>();
		// Scans only VMs with used storage, and each file takes its size from the first VM holding
		// it. The scan stops once every required file is found, and files held nowhere get no
		// chart samples.
		for (Vm vmStor : this.getVmList()) {
			if (vmStor.getStorage().getAvailableSpace() < vmStor.getStorage()
					.getCapacity()) {
				for (String fileNameStored : cl
						.getRequiredFiles()) {
					if (vmStor.contains(fileNameStored)
							&& !clFile.contains(fileNameStored)) {
						HarddriveStorageNew stor = (HarddriveStorageNew) vmStor
								.getStorage();
						File fileStor = stor.getFile(fileNameStored, false);
						clFile.add(fileNameStored);
						fileSize[clFile.size() - 1] = fileStor.getSize();
					}
				}
				if (clFile.size() == cl.getRequiredFiles().size()) {
					break;
				}
			}

		}
		List<String> requiredFile = new ArrayList<>();
		int indexFile = 0;
		for (String fileName : clFile) {
			requiredFile.add(fileName);
			if (!TransferTimeCC.containsKey(fileName)) {
				TransferTimeCC.put(fileName,
						new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName,
						new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, 0.);
			}

			// requiredFile holds only this file, so the prediction covers one file; the list is
			// cleared at the end of each pass.
			double transferTimeFile = predictFileTransferTime(vm, requiredFile);
			controlValueTT = controlValueTT
					+ TransferTimeCC.get(fileName).addSample(transferTimeFile);
			// Time since this file's last request: last at 12.0, now 15.5 gives 3.5. A first
			// request samples the full clock.
			controlValueRDT = controlValueRDT
					+ RequestDiffTimeCC.get(fileName).addSample(
							CloudSim.clock() - LastTimeRequest.get(fileName));
			LastTimeRequest.put(fileName, CloudSim.clock());

			controlValueTTUnique = controlValueTTUnique
					+ TransferTimeCCUnique.addSample(transferTimeFile
							/ fileSize[indexFile]);
			// Whole-cloudlet transfer time over this file's size: 30.0 with a 10-unit file gives
			// 3.0, so k found files add k samples.
			controlCuSumValueTT = controlCuSumValueTT
					+ TransferTimeCuSumUnique.addSample(newFileTransferTime
							/ fileSize[indexFile]);
			requiredFile.clear();
			indexFile++;
		}

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// The SLO chart gets a sample only for a positive, finite finish time.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
				controlValueSlo = controlValueSlo + SloCC.addSample(1.0);
			} else {

				controlValueSlo = controlValueSlo + SloCC.addSample(0.0);
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		super.getCloudletExecutionCost(cl.getCloudletLength());

		// Submitted only after the event is sent and the cost computed.
		estimatedFinishTime = scheduler.cloudletSubmit(
				cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();

		double fileTransferTime = predictFileTransferTime(vm,
				cl.getRequiredFiles());

		controlValueTT = 0;
		controlValueRDT = 0;
		controlValueTTUnique = 0;
		controlCuSumValueTT = 0;
		controlValueSlo = 0;

		int[] fileSize = new int[cl.getRequiredFiles().size()];
		List<String> clFile = new ArrayList<>();
		for (Vm vmStor : this.getVmList()) {
			if (vmStor.getStorage().getAvailableSpace() < vmStor.getStorage()
					.getCapacity()) {
				for (String fileNameStored : cl
						.getRequiredFiles()) {
					if (vmStor.contains(fileNameStored)
							&& !clFile.contains(fileNameStored)) {
						HarddriveStorageNew stor = (HarddriveStorageNew) vmStor
								.getStorage();
						File fileStor = stor.getFile(fileNameStored, false);
						clFile.add(fileNameStored);
						fileSize[clFile.size() - 1] = fileStor.getSize();
					}
				}
				if (clFile.size() == cl.getRequiredFiles().size()) {
					break;
				}
			}

		}
		List<String> requiredFile = new ArrayList<>();
		int indexFile = 0;
		for (String fileName : clFile) {
			requiredFile.add(fileName);
			if (!TransferTimeCC.containsKey(fileName)) {
				TransferTimeCC.put(fileName,
						new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName,
						new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, 0.);
			}

			double transferTimeFile = predictFileTransferTime(vm, requiredFile);

			controlValueTT = controlValueTT
					+ TransferTimeCC.get(fileName).addSample(transferTimeFile);

			controlValueRDT = controlValueRDT
					+ RequestDiffTimeCC.get(fileName).addSample(
							CloudSim.clock() - LastTimeRequest.get(fileName));
			LastTimeRequest.put(fileName, CloudSim.clock());
			controlValueTTUnique = controlValueTTUnique
					+ TransferTimeCCUnique.addSample(transferTimeFile
							/ fileSize[indexFile]);
			// Here the sample divides the single predicted time for all required files.
			controlCuSumValueTT = controlCuSumValueTT
					+ TransferTimeCuSumUnique.addSample(fileTransferTime
							/ fileSize[indexFile]);
			requiredFile.clear();
			indexFile++;
		}

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,
				fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
				controlValueSlo = controlValueSlo + SloCC.addSample(1.0);
			} else {

				controlValueSlo = controlValueSlo + SloCC.addSample(0.0);
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		super.getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}

	/**
	 * Writes the header and truncates any earlier file; the column order matches fillFile.
	 */
	private void initFile() {
		try {

			java.io.File pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}

			pathFileUpon = new java.io.File(pathFileCC);
			if (!pathFileUpon.exists()) {
				pathFileUpon.mkdir();
			}
			fileCC = new FileWriter((pathFileCC + this.getName() + ".csv"));

			fileCC.append("Time,ID,File,SizeFile,controlSlo,controlTT,controlRDT,controlTTUnique,controlCuSumTT\n");

			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one row per processed cloudlet with the five control sums; write errors are printed,
	 * not thrown.
	 */
	private void fillFile(Cloudlet cl) {
		try {

			fileCC = new FileWriter((pathFileCC + this.getName() + ".csv"), true);
			fileCC.append(CloudSim.clock() + "," + cl.getCloudletId() + ","
					+ cl.getRequiredFiles() + "," + cl.getCloudletFileSize()
					+ "," + this.controlValueSlo + "," + controlValueTT + ","
					+ controlValueRDT + "," + controlValueTTUnique + ","
					+ controlCuSumValueTT + "\n");

			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
