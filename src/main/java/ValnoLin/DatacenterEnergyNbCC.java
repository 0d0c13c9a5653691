/*
 * Runs each submitted cloudlet through the VM's scheduler, counts SLO breaches and schedules a
 * datacenter event at the finish time. It then feeds a binary SLO sample into a UChart. When the
 * chart returns a positive value, processingStrategy copies the required files the requesting VM
 * lacks onto a VM in the same region, picked by transfer time per size unit. The added transfer
 * time is added to the finish time used for printing and the scheduling update. controlValueSlo
 * carries the chart result from processingStrategy to fillFile, which appends one row per cloudlet
 * to the CSV that initFile creates in the constructor.
 */
package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import bribeDor.UChart;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

import setup.CloudletForFile;
import setup.HarddriveStorageNew;

public class DatacenterEnergyNbCC extends
		DatacenterSLOSpea2FFNoBN {
	/**
	 * Handed to the UChart below, whose samples are only ever 1.0 or 0.0 from processingStrategy.
	 */
	private int[] activatedRule = { 1, 2, 4, 5 };
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20);
	/**
	 * Sum of chart results for the latest cloudlet only: it is reset at the start of each
	 * processing method and in processingStrategy, then written by fillFile.
	 */
	protected int controlValueSlo;

	/**
	 * Both constructors replace this default with a path derived from wayToResult before initFile
	 * runs.
	 */
	private String pathFileCC = "/home/user/SVN/CloudSim_Extend/experience/output/PerfBwNbCC/";

	private FileWriter fileCC;

	public DatacenterEnergyNbCC(String name,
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
		// Drops the last three characters of the name; a name shorter than three throws
		// StringIndexOutOfBoundsException. With name DcA001 and wayToResult out/DcA_x/run/res.csv,
		// the group captures DcA_x/run and the path becomes out/DcA_x/run/CC/. Without a match,
		// pathFileCC is wayToResult unchanged.
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll(new StringBuilder().append("(")
				.append(dcName).append("\\w*/\\w*)/\\w*.csv").toString(),
				"$1/CC/");
		setPrintOpti(false);

		// Needs pathFileCC set above; writes the CSV header and truncates any earlier file of that
		// name.
		initFile();

	}

	public DatacenterEnergyNbCC(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			int nbVmPerHost, boolean print, String wayToResult)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, print, wayToResult);
		// Same path derivation as the other constructor.
		String dcName = this.getName();
		dcName = dcName.substring(0, dcName.length() - 3);
		pathFileCC = wayToResult.replaceAll(new StringBuilder().append("(")
				.append(dcName).append("\\w*/\\w*)/\\w*.csv").toString(),
				"$1/CC/");
		setPrintOpti(false);
		initFile();
	}

	/**
	 * The incoming estimatedFinishTime is overwritten by the scheduler's result before any use.
	 */
	protected void processingWithEstimation(CloudletForFile cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = super
				.getTotalTransferTime(fileTransferTime);
		controlValueSlo = 0;

		// The energy estimate uses the per-file transfer times and runs before submission.
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl,
				newFileTransferTime);
		// A zero, negative or infinite finish time neither counts as a breach nor schedules an
		// event.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			// The event uses the unextended time; the replication time added below reaches only
			// printing and the scheduling update.
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		super.getCloudletExecutionCost(cl.getCloudletLength());

		// Adds 0 unless the chart signals, so usually the printed and scheduled time equals the
		// submitted one.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}

	/**
	 * Same flow as the estimation path, but the submission delay is one predicted transfer time
	 * covering all required files.
	 */
	protected void processingWithoutEstimation(CloudletForFile cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm,
				cl.getRequiredFiles());
		controlValueSlo = 0;
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,
				fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		// The added replication time extends the finish time, as in the estimation path.
		estimatedFinishTime += processingStrategy(cl, vm, estimatedFinishTime);
		super.getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
		fillFile(cl);
	}

	// Feeds the SLO control chart; on a signal, replicates the files missing
	// on the requesting VM and returns the added transfer time.
	private double processingStrategy(CloudletForFile cl, Vm vm,
			double estimatedFinishTime) {
		// Summed transfer time of every replica placed; stays 0 when the chart returns 0 or less.
		double result = 0;
		ArrayList<File> replicas = new ArrayList<File>();
		ArrayList<String> replicasFn = new ArrayList<String>();

		controlValueSlo = 0;
		// This check has no finiteness guard, so an infinite finish time samples 1.0.
		if (estimatedFinishTime > getResponseTimeSLO()) {
			controlValueSlo = controlValueSlo + SloCC.addSample(1.0);
		} else {

			controlValueSlo = controlValueSlo + SloCC.addSample(0.0);
		}
		if (controlValueSlo > 0) {
			for (String fileName : cl.getRequiredFiles()) {

				if (!vm.contains(fileName)) {
					replicasFn.add(fileName);
				}
			}
			if (replicasFn.size() > 0) {
				for (String fileName : replicasFn) {

					// The source is the first VM in getVmList order that holds the file. A file no
					// VM holds yields no replica and is not placed.
					for (Vm vmSrc : getVmList()) {

						if (vmSrc.contains(fileName)) {
							HarddriveStorageNew stor = (HarddriveStorageNew) vmSrc
									.getStorage();
							File tempReplica = stor.getFile(fileName)
									.makeReplica();
							// Stamps the replica with the current simulation clock.
							tempReplica.setTransactionTime(CloudSim.clock());
							replicas.add(tempReplica);
							break;
						}
					}
				}

			}

			List<Vm> allVmStorageCandidate = getVmList();

			List<Vm> storageVm = new ArrayList<Vm>();
			List<Vm> nonStorageVm = new ArrayList<Vm>();

			// Keeps only VMs in the requester's region and splits them by whether their storage
			// has any used space. The requester itself falls into one of the two lists.
			for (Vm checkVm : allVmStorageCandidate) {
				if (checkVm.getStorage().getCapacity() != checkVm.getStorage()
						.getAvailableSpace()
						&& checkVm.getRegion() == vm.getRegion()) {
					storageVm.add(checkVm);
				} else if (checkVm.getRegion() == vm.getRegion()) {
					nonStorageVm.add(checkVm);
				}

			}

			HashMap<String, List<Vm>> candidateVm = new HashMap<String, List<Vm>>();
			List<Vm> regionVM = new ArrayList<Vm>();
			List<Vm> datacenterVM = new ArrayList<Vm>();

			for (File tempFile : replicas) {
				List<Vm> tempVmList = new ArrayList<Vm>();
				// Candidates already store data, lack this file and have room for it; the list may
				// be empty.
				for (Vm tempVm : storageVm) {
					if (!tempVm.contains(tempFile)) {
						if (tempVm.getStorage().getAvailableSpace() >= tempFile
								.getSize()) {
							tempVmList.add(tempVm);

						}
					}
				}
				if (tempVmList.isEmpty()) {
					System.out.println("fuck");
				}
				candidateVm.put(tempFile.getName(), tempVmList);
			}
			boolean found;

			// Keys are transfer time per size unit, so firstKey is the fastest candidate. The map,
			// regionVM and datacenterVM are created once per call and cleared for each file.
			TreeMap<Double, List<Integer>> bwSorting = new TreeMap<Double, List<Integer>>();

			double replicaTransferTime = 0;
			for (File tempFile : replicas) {

				ArrayList<File> replicateFiles = new ArrayList<File>();
				replicateFiles.add(tempFile);
				found = false;
				bwSorting.clear();
				regionVM.clear();
				datacenterVM.clear();
				for (Vm tempVm : candidateVm.get(tempFile.getName())) {
					// Estimated time from candidate to requester per size unit: 0.4 for a 100-unit
					// file gives 0.004, which takes the branch at 259. Equal scores share one key.
					double bandwidthScore = estimateFileTransfer(tempVm, vm,
							tempFile)
							/ tempFile.getSize();

					if (!bwSorting.containsKey(bandwidthScore)) {
						bwSorting.put(bandwidthScore,
								new ArrayList<Integer>());
					}
					bwSorting.get(bandwidthScore).add(tempVm.getId());
				}

				Vm finalVm;

				if (!bwSorting.isEmpty()) {
					// If even the fastest score is above 5e-3, the replica goes to the requester
					// when it lacks the file and has room. Otherwise it goes to the first empty
					// region VM, preferring the requester's sub-region.
					if (bwSorting.firstKey() > 5e-3) {
						if (vm.contains(tempFile)
								|| !(vm.getStorage().getAvailableSpace() >= tempFile
										.getSize())) {

							for (Vm otherVm : nonStorageVm) {
								if (otherVm.getSubRegion() == vm.getSubRegion()) {
									datacenterVM.add(otherVm);
								} else {
									regionVM.add(otherVm);
								}
							}
							if (!datacenterVM.isEmpty()) {
								finalVm = datacenterVM.get(0);
								found = true;
							} else if (!regionVM.isEmpty()) {
								finalVm = regionVM.get(0);
								found = true;
							} else {
								// No empty VM exists in the region.
								finalVm = null;
								found = false;
							}
						} else {
							finalVm = vm;
							found = true;
						}

					} else {
						// With the fastest score at most 5e-3, the first candidate in list order
						// whose id is in the smallest-key group is kept. That list is non-empty
						// because bwSorting has entries.
						found = false;
						List<Vm> candidateVms = candidateVm.get(tempFile.getName());
						int idVm = 0;
						finalVm = candidateVm.get(tempFile.getName()).get(0);
						for (int idKey = 0; !found && idKey <= bwSorting.size(); idKey++) {
							for (; !found
									&& idVm < candidateVms.size(); idVm++) {
								Vm tempVm = candidateVms.get(idVm);
								if (bwSorting.get(bwSorting.firstKey())
										.contains(tempVm.getId())) {
									finalVm = tempVm;
									found = true;
								}
							}
						}
					}
				} else {
					// No storage candidate: falls back to the first empty VM of the region, if
					// there is one.
					found = false;
					List<Vm> newCandidate = nonStorageVm;
					finalVm = null;
					if (!newCandidate.isEmpty()) {
						finalVm = newCandidate.get(0);

						found = true;

					}
				}
				// The replica is stored, recorded in vmStoringFile under its name, counted once as
				// a replication event and counted by its size as intra-datacenter traffic.
				if (found) {
					HarddriveStorageNew stor = (HarddriveStorageNew) finalVm
							.getStorage();
					stor.addFile(replicateFiles);
					for (File tmpFile : replicateFiles) {
						this.vmStoringFile.get(tmpFile.getName()).add(finalVm);
					}
					this.incrementReplicationEventCounter(replicateFiles.size());
					this.incrementIntraDatacenterTransfer(tempFile.getSize());

					// Delay plus size over bandwidth between requester and target: delay 0.5, size
					// 100 and bandwidth 50 give 2.5.
					replicaTransferTime = (NetworkTopology.getDelay(
							vm.getId(), finalVm.getId()) + (tempFile.getSize() / NetworkTopology
									.getBandwidth(vm.getId(), finalVm.getId())));
					this.estimateECPlacementOnAnotherRequestor(replicateFiles,
							replicaTransferTime);
					result += replicaTransferTime;
				} else {
					System.out.println("lol");
				}

			}
		}
		return result;
	}

	/**
	 * mkdir creates only the last path level. If a parent is missing, the FileWriter throws an
	 * IOException, which is printed while the constructor carries on.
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

			fileCC.append("Time,ID,File,controlSlo\n");

			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reopens the CSV in append mode for each row and closes it. The required files column is the
	 * list's toString, and write errors are printed, not thrown.
	 */
	private void fillFile(CloudletForFile cl) {
		try {

			fileCC = new FileWriter((pathFileCC + this.getName() + ".csv"), true);
			fileCC.append(CloudSim.clock() + "," + cl.getCloudletId() + ","
					+ cl.getRequiredFiles() + "," + this.controlValueSlo + "\n");

			fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
