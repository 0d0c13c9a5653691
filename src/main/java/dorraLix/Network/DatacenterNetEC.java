/*
 * Adds network-aware file transfer times to a datacenter simulation whose VMs are grouped into
 * regions and, inside each region, sub-regions (datacenters). sendVms picks reference VMs whose
 * pairwise bandwidths stand for the inter-region, inter-datacenter and in-datacenter links.
 * predictFileTransferTime picks, for each required file, the holding VM with the lowest time from
 * estimateFileTransfer, which adds delay, transmission and a congestion term read from three
 * busy-until maps. When updating, a chosen transfer bumps the file's access data and pushes those
 * busy-until times forward. sendVms should run before any estimate or update, since all three read
 * bandwidths through the reference ids, which start at -1.
 */
package dorraLix.Network;

import dorraLix.DatacenterEC;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;

/**
 * Holds the per-link busy-until state shared by the estimate and update methods, and the
 * per-cloudlet CSV output.
 */
public class DatacenterNetEC extends DatacenterEC {

	/** Communication among Regions: time until which each region's link is busy */
	protected Map<Integer, Double> interRegionDataTransfer = new HashMap<>();
	/** Time until which the links between datacenters of a region are busy */
	protected Map<Integer, Map<Integer, Double>> intraRegionDataTransfer = new HashMap<>();
	/**
	 * Time until which VM-level links are busy, keyed by source then destination; a negated
	 * datacenter key (region*10 + subRegion) stands for that datacenter's side of the link, e.g.
	 * -23 for region 2, sub-region 3.
	 */
	protected Map<Integer, Map<Integer, Double>> intraDCDataTransfer = new HashMap<>();
	/** id of the base VM used for bandwidth lookups */
	private int idVmBase = -1;
	/** id of VM in Other Region */
	private int idVmRegionOther = -1;
	/** id of VM in Own Region and Other DC */
	private int idVmDCOther = -1;
	/** id of VM in Own DC */
	private int idVmInDC = -1;

	/**
	 * Per-cloudlet CSV path, derived from the result path passed to the constructor.
	 */
	protected String ResultFileCloudlet;
	private boolean printCloudlet;

	/**
	 * Reopened and closed on every write, so no handle stays open between calls.
	 */
	private FileWriter ECfileCloudlet;

	/**
	 * Datacenter constructor
	 *
	 * @throws Exception
	 */
	public DatacenterNetEC(final String name, final DatacenterCharacteristics characteristics,
			final VmAllocationPolicy vmAllocationPolicy, final double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {

		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		// For example "out/Result_run1.csv" becomes "out/Cloudlet_Result_run1.csv"; a path without
		// "Result_" is kept unchanged.
		ResultFileCloudlet = wayToResult.replace("Result_", "Cloudlet_Result_");
		printCloudlet = print;
		// Must follow the assignment of printCloudlet, which gates the file creation.
		initCloudletResultFile();
	}

	protected void initCloudletResultFile() {
		if (printCloudlet) {
			try {
				// Opening without append truncates any earlier file, so each run starts with just
				// the header.
				ECfileCloudlet = new FileWriter(ResultFileCloudlet);
				ECfileCloudlet.append("Time,DC,VmID,CloudletID,Files,ExecTime,FileTransferTime\n");
				ECfileCloudlet.close();
			} catch (IOException e) {
				// An I/O failure is only printed; later appends in printCloudletInfo will try
				// again.
				e.printStackTrace();
			}
		}
	}

	public void sendVms(List<Vm> listVm, int begin) {
		int i = begin, nbVm = 0;
		// The VM at index begin becomes the base; each other reference VM is the first later VM
		// matching its rule.
		Vm vmBase = listVm.get(begin);
		idVmBase = vmBase.getId();
		Vm tempVm;
		boolean input;
		// nbVm never exceeds 3, so the scan runs to the end of the list.
		for (i = begin + 1; i < listVm.size() && nbVm <= 3; i++) {
			input = false;
			tempVm = listVm.get(i);
			// Same region and sub-region fills idVmInDC, same region only fills idVmDCOther, any
			// other region fills idVmRegionOther; an id already set (not -1) is kept, even on a
			// later call.
			if (tempVm.getRegion() == vmBase.getRegion()) {
				if (tempVm.getSubRegion() == vmBase.getSubRegion()) {
					if (idVmInDC == -1 && !input) {
						idVmInDC = tempVm.getId();
						nbVm++;
					}
					input = true;
				} else {
					if (idVmDCOther == -1 && !input) {
						idVmDCOther = tempVm.getId();
						nbVm++;
					}
					input = true;
				}
			} else {
				if (idVmRegionOther == -1 && !input) {
					idVmRegionOther = tempVm.getId();
					nbVm++;
				}
			}
		}
	}

	public void sendVms(List<Vm> listVm) {
		sendVms(listVm, 0);
	}

	public boolean isPrintCloudlet() {
		return printCloudlet;
	}

	public void setPrintCloudlet(boolean printCloudlet) {
		this.printCloudlet = printCloudlet;
	}

	/**
	 * 
	 * @param requestor
	 * @param requiredFiles
	 * @return List of double[]: double[2] = {vm_file_ID, transfer time}
	 */
	@SuppressWarnings("unused")
	protected List<double[]> predictFileTransferTime(Vm requestor, List<String> requiredFiles, boolean update) {
		List<double[]> result = new ArrayList<double[]>();
		double[] tmpResult;
		// An empty file list returns an empty result with no side effects.
		if (!requiredFiles.isEmpty()) {
			String fileName;
			for (Iterator<String> iter = requiredFiles.iterator(); iter.hasNext();) {
				fileName = iter.next();
				Map<Integer, Double> timeVmFile = new HashMap<>();
				for (int i = 0; i < getVmList().size(); i++) {
					double tempTime = 0;
					Vm tempVm = getVmList().get(i);

					Storage tempStorage = tempVm.getStorage();
					// check if there is that file in that VM
					if (tempStorage.contains(fileName)) {
						if (requestor.getId() != tempVm.getId()) {
							File tempFile = tempStorage.getFile(fileName);
							tempTime += estimateFileTransfer(tempVm, requestor, tempFile);
						}

						timeVmFile.put(tempVm.getId(), tempTime);
					}
				}
				// get minimum file transfer time of one file
				Collection<Double> values = timeVmFile.values();
				// A file held by no VM leaves the map empty, and Collections.min then throws
				// NoSuchElementException.
				double minTimeOneFile = (Collections.min(values));

				if (!update) {
					// without an update, only report the first vm with the lowest time
					for (Map.Entry<Integer, Double> entry : timeVmFile.entrySet()) {
						// Ties are broken by HashMap iteration order, so any VM with the minimal
						// time may be reported.
						if (entry.getValue() == minTimeOneFile) {
							result.add(new double[] { (double) entry.getKey().intValue(), minTimeOneFile });
							break;
						}
					}
				}

				if (update) {
					// look for the vm that has that lowest time to serve that request
					for (Iterator iterator1 = timeVmFile.keySet().iterator(); iterator1.hasNext();) {
						int vmId = ((Integer) iterator1.next()).intValue();

						if (timeVmFile.get(vmId) == minTimeOneFile) {
							for (Vm tempVm : getVmList()) {
								if (tempVm.getId() == vmId) {
									tmpResult = new double[2];
									tmpResult[0] = (double) vmId;
									tmpResult[1] = minTimeOneFile;
									result.add(tmpResult);
									File currentFile = tempVm.getStorage().getFile(fileName);

									currentFile.setTransactionTime(CloudSim.clock());
									// The checksum field is used as an access counter for the
									// file.
									int accCount = currentFile.getChecksum();
									currentFile.setChecksum(accCount + 1);

									// The chosen link level decides which counters and busy-until
									// maps grow; the inter-region update also updates the
									// intra-region and in-datacenter maps through its call chain.
									if (tempVm.getRegion() != requestor.getRegion()) {
										incrementInterRegionTransfer(currentFile.getSize());
										updateInterRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									} else if (tempVm.getRegion() == requestor.getRegion()
											&& tempVm.getSubRegion() != requestor.getSubRegion()) {
										incrementIntraRegionTransfer(currentFile.getSize());
										updateIntraRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									} else if (tempVm.getRegion() == requestor.getRegion()
											&& tempVm.getSubRegion() == requestor.getSubRegion()) {
										incrementIntraDatacenterTransfer(currentFile.getSize());
										updateIntraDCDataTransfer(tempVm, requestor, currentFile.getSize());
									}
								}
							}
							break;
						}
					}
				}
			}

			return result;
		} else {
			return result;
		}
	}

	/**
	 * Sums the transfer times of all required files, updating the network load.
	 */
	@Override
	protected double predictFileTransferTime(Vm requestor, List<String> requiredFiles) {
		List<double[]> result;
		// Always updates link state, so calling this only to inspect a time still loads the
		// network.
		result = predictFileTransferTime(requestor, requiredFiles, true);
		double timeResult = 0;

		for (double[] val : result) {
			timeResult += val[1];
		}

		return timeResult;
	}

	/**
	 * Sums the time column of a result list, as the two-argument predictFileTransferTime does,
	 * without touching link state.
	 */
	protected double getTotalTransferTime(List<double[]> result) {
		double timeResult = 0;

		for (double[] val : result) {
			timeResult += val[1];
		}

		return timeResult;
	}

	protected double predictTransferTime(Vm src, Vm dst, File data) {
		return predictTransferTime(src, dst, data, true);
	}

	protected double predictTransferTime(Vm src, Vm dst, File data, boolean update) {
		double time = 0;
		// The estimate is taken before the update, so this transfer does not delay itself.
		time = estimateFileTransfer(src, dst, data);
		if (update) {
			// record the time of this transaction
			data.setTransactionTime(CloudSim.clock());
			// count this access
			int accCount = data.getChecksum();
			data.setChecksum(accCount + 1);

			// Same classification as in predictFileTransferTime, applied to a single src to dst
			// transfer.
			if (src.getRegion() != dst.getRegion()) {
				incrementInterRegionTransfer(data.getSize());
				updateInterRegionDataTransfer(src, dst, data.getSize());
			} else if (src.getRegion() == dst.getRegion() && src.getSubRegion() != dst.getSubRegion()) {
				incrementIntraRegionTransfer(data.getSize());
				updateIntraRegionDataTransfer(src, dst, data.getSize());
			} else if (src.getRegion() == dst.getRegion() && src.getSubRegion() == dst.getSubRegion()) {
				incrementIntraDatacenterTransfer(data.getSize());
				updateIntraDCDataTransfer(src, dst, data.getSize());
			}
		}

		return time;
	}

	/**
	 * Estimates the time to transfer a file from src to requestor, including the
	 * congestion of the links on the way.
	 * 
	 * @param src       = VM send data/file
	 * @param requestor
	 * @param file      = Cloudlet's file
	 * @return
	 */
	protected double estimateFileTransfer(Vm src, Vm requestor, File file) {
		// Each added congestion term is the part of a link's busy-until time that lies beyond
		// clock + time; e.g. clock 100, base time 8, link busy until 110 adds 2.
		double time = 0, delay, transmission, networkCongested = 0;

		if (src.getRegion() != requestor.getRegion()) {
			delay = NetworkTopology.getDelay(requestor.getId(), src.getId());
			// The slowest of the direct pair bandwidth and the inter-datacenter and in-datacenter
			// reference bandwidths limits transmission.
			transmission = file.getSize() / Math.min(
					Math.min(NetworkTopology.getBandwidth(requestor.getId(), src.getId()),
							NetworkTopology.getBandwidth(idVmBase, idVmDCOther)),
					NetworkTopology.getBandwidth(idVmBase, idVmInDC));
			time += delay + transmission;

			// Congested of region-src
			if (interRegionDataTransfer.containsKey(src.getRegion())
					&& interRegionDataTransfer.get(src.getRegion()) > CloudSim.clock() + time) {
				networkCongested += interRegionDataTransfer.get(src.getRegion()) - CloudSim.clock() - time;
			}

			// Congested of region-requestor
			if (interRegionDataTransfer.containsKey(requestor.getRegion())
					&& interRegionDataTransfer.get(requestor.getRegion()) > CloudSim.clock() + time) {
				networkCongested += interRegionDataTransfer.get(requestor.getRegion()) - CloudSim.clock() - time;
			}

			int srcKey = src.getId();
			// Looks up the record from the source VM to its own datacenter key, negated.
			int destKey = -1 * (src.getRegion() * 10 + src.getSubRegion());
			// src-DC
			if (intraDCDataTransfer.containsKey(srcKey) && intraDCDataTransfer.get(srcKey).containsKey(destKey)
					&& intraDCDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			// src-region
			srcKey = src.getRegion() * 10 + src.getSubRegion();
			// A region key is region*10 negated, e.g. -20 for region 2; here it is the destination
			// of the source datacenter's record.
			destKey = -10 * src.getRegion();
			if (intraRegionDataTransfer.containsKey(srcKey) && intraRegionDataTransfer.get(srcKey).containsKey(destKey)
					&& intraRegionDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraRegionDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			// requestor-region
			srcKey = -1 * (requestor.getRegion() * 10);
			destKey = requestor.getRegion() * 10 + requestor.getSubRegion();
			if (intraRegionDataTransfer.containsKey(srcKey) && intraRegionDataTransfer.get(srcKey).containsKey(destKey)
					&& intraRegionDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraRegionDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			// requestor-DC
			srcKey = -1 * destKey;
			destKey = requestor.getId();
			if (intraDCDataTransfer.containsKey(srcKey) && intraDCDataTransfer.get(srcKey).containsKey(destKey)
					&& intraDCDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			time += networkCongested;
		} else if (src.getSubRegion() != requestor.getSubRegion()) {
			delay = NetworkTopology.getDelay(requestor.getId(), src.getId());
			// Same region, other sub-region: the inter-datacenter reference bandwidth is not part
			// of this minimum.
			transmission = file.getSize() / Math.min(NetworkTopology.getBandwidth(requestor.getId(), src.getId()),
					NetworkTopology.getBandwidth(idVmBase, idVmInDC));
			time += delay + transmission;

			int srcKey = src.getId();
			int destKey = -1 * (src.getRegion() * 10 + src.getSubRegion());
			// src-DC
			if (intraDCDataTransfer.containsKey(srcKey) && intraDCDataTransfer.get(srcKey).containsKey(destKey)
					&& intraDCDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			// src-region
			srcKey = -1 * destKey;
			destKey = requestor.getRegion() * 10 + requestor.getSubRegion();
			if (intraRegionDataTransfer.containsKey(srcKey) && intraRegionDataTransfer.get(srcKey).containsKey(destKey)
					&& intraRegionDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraRegionDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			// requestor-DC
			srcKey = -1 * destKey;
			destKey = requestor.getId();
			if (intraDCDataTransfer.containsKey(srcKey) && intraDCDataTransfer.get(srcKey).containsKey(destKey)
					&& intraDCDataTransfer.get(srcKey).get(destKey) > CloudSim.clock() + time) {
				networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}

			time += networkCongested;
		} else {
			delay = NetworkTopology.getDelay(requestor.getId(), src.getId());
			// Same datacenter: only the direct pair bandwidth applies.
			transmission = file.getSize() / NetworkTopology.getBandwidth(requestor.getId(), src.getId());
			time += delay + transmission;

			if (intraDCDataTransfer.containsKey(src.getId())
					&& intraDCDataTransfer.get(src.getId()).containsKey(requestor.getId())
					&& intraDCDataTransfer.get(src.getId()).get(requestor.getId()) > CloudSim.clock() + time) {
				// When busy, delay and transmission are added again along with the overlap; e.g.
				// delay 1, transmission 4, clock 10, busy until 20 gives 5 + 5 + 5 = 15.
				time += delay + transmission + (intraDCDataTransfer.get(src.getId()).get(requestor.getId())
						- CloudSim.clock() - time);
			}
		}

		return time;
	}

	protected void updateInterRegionDataTransfer(Vm src, Vm requestor, double fileSize) {
		// Keyed by the source region only; e.g. clock 50, busy until 60, size 100, bandwidth 10
		// gives 70, while an expired time gives 60.
		if (interRegionDataTransfer.containsKey(src.getRegion())) {
			// previous data sending has not finished yet so add to that
			if (interRegionDataTransfer.get(src.getRegion()) > CloudSim.clock()) {
				interRegionDataTransfer.replace(src.getRegion(),
						interRegionDataTransfer.get(src.getRegion())
								+ fileSize / NetworkTopology.getBandwidth(idVmBase, idVmRegionOther));
			} else {
				interRegionDataTransfer.replace(src.getRegion(),
						CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmRegionOther));
			}
		} else {
			interRegionDataTransfer.put(src.getRegion(),
					CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmRegionOther));
		}
		// Continues down the chain so the receiving region and datacenter links are also loaded.
		updateIntraRegionDataTransfer(src, requestor, fileSize);
	}

	protected void updateIntraRegionDataTransfer(Vm src, Vm requestor, double fileSize) {
		// datacenter to datacenter
		int destKey = requestor.getRegion() * 10 + requestor.getSubRegion();
		int srcKey;
		// From another region the source is the requestor region's negated key, so all incoming
		// inter-region traffic shares one record per destination datacenter.
		if (src.getRegion() == requestor.getRegion())
			srcKey = src.getRegion() * 10 + src.getSubRegion();
		else
			srcKey = -1 * (requestor.getRegion() * 10);

		// Same extend-or-restart rule as the inter-region map, using the inter-datacenter
		// reference bandwidth.
		if (intraRegionDataTransfer.containsKey(srcKey)) {
			if (intraRegionDataTransfer.get(srcKey).containsKey(destKey)) {
				// previous data sending has not finished yet so add to that
				if (intraRegionDataTransfer.get(srcKey).get(destKey) > CloudSim.clock()) {
					intraRegionDataTransfer.get(srcKey).replace(destKey, intraRegionDataTransfer.get(srcKey).get(destKey)
							+ fileSize / NetworkTopology.getBandwidth(idVmBase, idVmDCOther));
				} else {
					intraRegionDataTransfer.get(srcKey).replace(destKey,
							CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmDCOther));
				}
			} else {
				intraRegionDataTransfer.get(srcKey).put(destKey,
						CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmDCOther));
			}
		} else {
			// The inner map is created lazily on the first transfer from a source key.
			intraRegionDataTransfer.put(srcKey, new HashMap<Integer, Double>());

			intraRegionDataTransfer.get(srcKey).put(destKey,
					CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmDCOther));
		}
		// Always ends at the VM-level map, so every recorded transfer loads the requestor's last
		// link.
		updateIntraDCDataTransfer(src, requestor, fileSize);
	}

	protected void updateIntraDCDataTransfer(Vm src, Vm requestor, double fileSize) {
		// VM to VM
		int destKey = requestor.getId();
		int srcKey;
		// A transfer from outside the datacenter is charged to the requestor datacenter's negated
		// key, shared by all outside sources.
		if (src.getRegion() == requestor.getRegion() && src.getSubRegion() == requestor.getSubRegion())
			srcKey = src.getId();
		else
			srcKey = -1 * (requestor.getRegion() * 10 + requestor.getSubRegion());

		if (intraDCDataTransfer.containsKey(srcKey)) {
			if (intraDCDataTransfer.get(srcKey).containsKey(destKey)) {
				// previous data sending has not finished yet so add to that
				if (intraDCDataTransfer.get(srcKey).get(destKey) > CloudSim.clock()) {
					intraDCDataTransfer.get(srcKey).replace(destKey, intraDCDataTransfer.get(srcKey).get(destKey)
							+ fileSize / NetworkTopology.getBandwidth(idVmBase, idVmInDC));
				} else {
					intraDCDataTransfer.get(srcKey).replace(destKey,
							CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmInDC));
				}
			} else {
				intraDCDataTransfer.get(srcKey).put(destKey,
						CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmInDC));
			}
		} else {
			intraDCDataTransfer.put(srcKey, new HashMap<Integer, Double>());

			intraDCDataTransfer.get(srcKey).put(destKey,
					CloudSim.clock() + fileSize / NetworkTopology.getBandwidth(idVmBase, idVmInDC));
		}
	}

	protected boolean printCloudletInfo(Cloudlet cl, double execTime, double fileTransferTime) {

		if (printCloudlet) {
			// Forcing '.' keeps the CSV decimal separator independent of the default locale;
			// "####.####" prints at most four decimals.
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.####", ds);

			System.out.println(ResultFileCloudlet);
			try {
				// Append mode keeps the header and earlier rows written since
				// initCloudletResultFile.
				ECfileCloudlet = new FileWriter(ResultFileCloudlet, true);
				// Columns follow the header: clock, datacenter name, VM id, cloudlet id, required
				// files list, execution time and transfer time.
				ECfileCloudlet.append(dft.format(CloudSim.clock()) + "," + getName() + "," + cl.getVmId() + ","
						+ cl.getCloudletId() + "," + cl.getRequiredFiles() + "," + dft.format(execTime) + ","
						+ dft.format(fileTransferTime) + "\n");
				ECfileCloudlet.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		// Returns false both when printing is disabled and when writing fails, so the result alone
		// does not tell these apart.
		return false;
	}
}
