/*
 * Extends DatacenterEO with SLA-breach penalty accounting and with file-location lookups that
 * predict data-transfer times. Each recorded breach is sorted into one of three classes by the
 * current ratio of breaches to submissions, and setPerBreachPenaltyCost sets the class prices.
 * sendVms maps file names to the VMs holding them, and both prediction methods take the cheapest
 * estimated copy per file from that map.
 */
package torriLor;

import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.SimEvent;

import setup.HarddriveStorageNew;

public class DatacenterSLO extends DatacenterEO {

	/**
	 * Breach counts per class: index 0 for a ratio under 1%, 1 for 1% up to 5%, and 2 for 5% and
	 * above; the class code assumes length three.
	 */
	protected int[] numberSLAbreachClass;
	protected double[] priceSLAbreachClass;
	protected int numberCloudletProcessed;
	/**
	 * Entries are only ever added here, so the prediction methods recheck contains() before using
	 * a listed VM.
	 */
	protected HashMap<String, List<Vm>> vmStoringFile;
	
	
	public DatacenterSLO(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,  HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,HashMap<Integer, Double []> priceProfils, HashMap<Integer, Integer> vmPriceProfile, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, priceProfils, vmPriceProfile, print, wayToResult);
		numberSLAbreachClass = new int[3];
		priceSLAbreachClass = new double [3];
		numberCloudletProcessed = 0;
		vmStoringFile = new HashMap<String, List<Vm>>();
	}
	

	public DatacenterSLO(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		numberSLAbreachClass = new int[3];
		priceSLAbreachClass = new double[3];
		numberCloudletProcessed = 0;
		vmStoringFile = new HashMap<String, List<Vm>>();
	}
	
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		// Every submission event is counted, whatever the superclass then does with it; this is
		// the breach ratio's denominator.
		numberCloudletProcessed++;
		super.processCloudletSubmit(ev, ack);
	}
	
	public void incrementNumberOfSLABreach() {
		super.incrementNumberOfSLABreach();
		// The ratio is taken when the breach is recorded: 3 breaches over 100 submissions gives
		// 0.03, which is class 1. With zero submissions, a positive breach count divides to
		// infinity, which falls in class 2.
		double prop = getNumberOfSLABreach()/((double)numberCloudletProcessed);
		if (prop < 0.01) {
			numberSLAbreachClass[0]++;
		} 
		if (prop >= 0.01 && prop < 0.05) {
			numberSLAbreachClass[1]++;
		} 
		if (prop >= 0.05) {
			numberSLAbreachClass[2]++;
		}
	}
	
	public double getPenaltyCostTotal() {
		// Prices are zero until set. A base cost of 2 gives prices 2, 5 and 20, so counts {4, 2,
		// 1} total 8 + 10 + 20 = 38.
		return priceSLAbreachClass[0] * numberSLAbreachClass[0] + priceSLAbreachClass[1] * numberSLAbreachClass[1] + priceSLAbreachClass[2] * numberSLAbreachClass[2];
	}
	
	
	public  void setPerBreachPenaltyCost(double breachCost) {
		priceSLAbreachClass[0] = breachCost;
		priceSLAbreachClass[1] = breachCost*2.5;
		priceSLAbreachClass[2] = breachCost*10;
	}
	
	public void sendVms(List<Vm> listVm) {
		super.sendVms(listVm);
		for (Vm tmpVm : listVm) {
			Storage stor = tmpVm.getStorage();
			// Sending the same VM twice lists it twice under each file; timeVmFile later collapses
			// repeats by VM id.
			for (String file : stor.getFileNameList()) {
				if (!vmStoringFile.containsKey(file)) {
					vmStoringFile.put(file, new ArrayList<Vm>());
				}
				vmStoringFile.get(file).add(tmpVm);
			}
		}
	}
	
	/*
	 * This method returns the predicted file transfer time
	 */
	public double predictFileTransferTimeAccess(Vm requestor, List<String> requiredFiles) {
		// The result is the sum, over the required files, of the cheapest estimated transfer to
		// the requestor; a copy on the requestor costs zero. Each name must be indexed and still
		// be held by a listed VM, or the lookup or Collections.min throws. A name listed twice is
		// summed twice.
		double time = 0.0;
		if (!requiredFiles.isEmpty()) {
			//Iterator used to examine the files required and the VMs storing them
			Iterator<String> iter = requiredFiles.iterator();

			while (iter.hasNext()) {
				String fileName = iter.next(); 
				Map<Integer, Double> timeVmFile = new HashMap<Integer, Double>();
				List<Vm> vmStoreFileList = vmStoringFile.get(fileName);
				for (int i = 0; i<vmStoreFileList.size(); i++) {
					double tempTime = 0.0;
					Vm tempVm= vmStoringFile.get(fileName).get(i);
					HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
					if (tempStorage.contains(fileName)) {
						if(requestor.getId()!=tempVm.getId()) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime+=this.estimateFileTransfer(tempVm, requestor, tempFile);
						}
						timeVmFile.put(tempVm.getId(),tempTime);
					}
				}
				Collection<Double> values = timeVmFile.values();
				double minTimeOneFile = Collections.min(values);
				time+=minTimeOneFile;
			}	
		}
		return time;
	}
	
	protected List<double[]> predictFileTransferTime(Vm requestor, List<String> requiredFiles, boolean update) {
			
		// Returns one {vmId, time} pair per required file, in request order. Each pair names the
		// VM with the smallest estimate, and ties go to the first id in HashMap iteration order.
		List<double[]> result = new ArrayList<double[]>();
		if (!requiredFiles.isEmpty()) {
			//Iterator used to examine the files required and the VMs storing them
			Iterator<String> iter = requiredFiles.iterator();

			while (iter.hasNext()) {
				String fileName = iter.next();
				Map<Integer, Double> timeVmFile = new HashMap<Integer, Double>();
				for (int i = 0; i<vmStoringFile.get(fileName).size(); i++) {
					double tempTime = 0.0;
					Vm tempVm= vmStoringFile.get(fileName).get(i);
					HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
					if (tempStorage.contains(fileName)) {
						if(requestor.getId()!=tempVm.getId()) {
							File tempFile = tempStorage.getFile(fileName, false);
							tempTime+=this.estimateFileTransfer(tempVm, requestor, tempFile);
						}
						timeVmFile.put(tempVm.getId(),tempTime);
					}
				}
				Collection<Double> values = timeVmFile.values();
				double minTimeOneFile = Collections.min(values);
				for (Integer vmId : timeVmFile.keySet()) {
					// The Double is unboxed, so this is a numeric comparison, and a match exists
					// because the minimum came from these values.
					if (timeVmFile.get(vmId) == minTimeOneFile) {
						double [] tmpResult = new double[2];
						tmpResult[0] = vmId;
						tmpResult[1] = minTimeOneFile;
						result.add(tmpResult);
						break;
					}
				}
				if(update) {
					// only the first VM offering the minimal time is accounted for
					for (Integer vmId : timeVmFile.keySet()) {
						// Walking the unchanged map in the same order selects the same VM that was
						// reported above.
						if ((double)timeVmFile.get(vmId) == minTimeOneFile) {
							for (Vm tempVm : vmStoringFile.get(fileName)) {
								if (tempVm.getId()==vmId) {
									HarddriveStorageNew stor = (HarddriveStorageNew) tempVm.getStorage();
									// This lookup uses update true, so it stamps the transaction
									// time; the checksum field then serves as an access counter.
									File currentFile = stor.getFile(fileName);
									int accCount = currentFile.getChecksum();
									currentFile.setChecksum(accCount+1);
									// Different region counts as inter-region and a different
									// sub-region as intra-region. Otherwise the transfer is
									// intra-datacenter, which includes a copy on the requestor
									// itself.
									if(tempVm.getRegion()!=requestor.getRegion()) {
										this.incrementInterRegionTransfer(currentFile.getSize());
										this.updateInterRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									}else if (tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() != requestor.getSubRegion()){
										this.incrementIntraRegionTransfer(currentFile.getSize());
										this.updateIntraRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									}else if(tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() == requestor.getSubRegion()){
										this.incrementIntraDatacenterTransfer(currentFile.getSize());
										this.updateIntraDCDataTransfer(tempVm, requestor, currentFile.getSize());
									}
									break;
								}
							}
							break;
						}
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns the array itself, so a caller's edits change the penalty prices.
	 */
	public double[] priceSLAbreachClass() {
		return priceSLAbreachClass;
	}


	public int[] getNumberSLAbreachClass() {
		return numberSLAbreachClass;
	}


	public void setNumberSLAbreachClass(int[] numberSLAbreachClass) {
		this.numberSLAbreachClass = numberSLAbreachClass;
	}


	public int getNumberCloudletProcessed() {
		return numberCloudletProcessed;
	}


	public void setNumberCloudletProcessed(int numberCloudletProcessed) {
		this.numberCloudletProcessed = numberCloudletProcessed;
	}

}
