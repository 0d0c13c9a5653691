/*
 * Extends its parent datacenter so that each cloudlet submission also feeds statistical control
 * charts and logs their signals to a CSV file for this datacenter. Both processing paths first
 * find which of the cloudlet's required files are stored on this datacenter's VMs. They then push
 * per-file transfer-time, time-between-requests and size-normalised samples, plus one SLO-breach
 * sample, into charts, summing the values the charts return into the controlValue fields. Those
 * fields are reset at the start of each submission and written by fillFile at its end, so each row
 * covers one cloudlet. Both constructors call initFile, which writes the header before any row is
 * appended.
 */
package ValnoLin;

import DrasaVik.DatacenterSLOSpea2FF;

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

public class DatacenterCCTest extends DatacenterSLOSpea2FF {
	/**
	 * Rule set shared by every chart this class creates, including the per-file charts made later.
	 */
	private int[] activatedRule = {1,2,4};
	/**
	 * Gets one sample per cloudlet whose estimated finish time is positive and finite: 1.0 for an
	 * SLO breach, 0.0 otherwise.
	 */
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20);
	protected int controlValueSlo;
	/**
	 * Keyed by file name and filled lazily, together with RequestDiffTimeCC and LastTimeRequest,
	 * so the three maps always share the same keys.
	 */
	HashMap<String,MeanChartShew> TransferTimeCC = new HashMap<String,MeanChartShew>();
	/**
	 * One chart across all files, fed each file's predicted transfer time divided by its size.
	 */
	protected MeanChartShew TransferTimeCCUnique = new MeanChartShew(20, activatedRule, 20);
	protected int controlValueTT;
	protected int controlValueTTUnique;
	/**
	 * Fed the cloudlet's total transfer time divided by each located file's size, so a cloudlet
	 * with three located files adds three samples.
	 */
	protected CuSumChart TransferTimeCuSumUnique = new CuSumChart(30, activatedRule, 30);
	protected int controlCuSumValueTT;
	HashMap<String,CuSumChart> RequestDiffTimeCC = new HashMap<String,CuSumChart>();
	HashMap<String,Double> LastTimeRequest = new HashMap<String,Double>();
	protected int controlValueRDT;
	private FileWriter fileCC;
	/**
	 * Default only; both constructors replace it with a path derived from wayToResult.
	 */
	private String pathFileCC = System.getProperty("user.dir") + "experience/output/SPEA2CCtest/";

	public DatacenterCCTest(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile, HashMap<Integer, Double[]> costProfils,
			HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,energyProfils, vmEnergyProfile,costProfils,vmCostProfile,
				print,wayToResult);
		String dcName = this.getName();
		// Drops the last three characters of the name, so "abcXYZ" becomes "abc"; a name shorter
		// than three characters makes substring throw.
		dcName = dcName.substring(0,dcName.length()-3);
		// Keeps the "<dcName...>/<dir>" part before the final csv file name and appends "/CC/", so
		// "out/abc1/run/res.csv" becomes "out/abc1/run/CC/"; if nothing matches, the path stays
		// unchanged.
		this.pathFileCC = wayToResult.replaceAll("(" + dcName +  "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}
	/**
	 * Constructor without energy and cost profiles
	 * @param name
	 * @param characteristics
	 * @param vmAllocationPolicy
	 */
	public DatacenterCCTest(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
			boolean print, String wayToResult) throws Exception {
		super(name, characteristics,
				vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = this.getName();
		dcName = dcName.substring(0,dcName.length()-3);
		this.pathFileCC = wayToResult.replaceAll("(" + dcName +  "\\w*/\\w*)/\\w*.csv", "$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}

	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Sums the per-file times into the transfer time that is given to the scheduler below.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		// Counters are reset so the CSV row written by fillFile reflects only this cloudlet's
		// samples.
		this.controlValueTT = 0;
		this.controlValueRDT = 0;
		this.controlValueTTUnique = 0;
		this.controlCuSumValueTT = 0;
		this.controlValueSlo = 0;
		// Indexed in the order names are appended to clFile, so indexFile in the second loop
		// points at the matching size.
		int[] fileSize = new int[cl.getRequiredFiles().size()];
		List<String> clFile = new ArrayList<String>();
		for (Vm vmStor : this.getVmList()) {
			// Skips VMs whose storage is empty, meaning available space equals capacity.
			if (vmStor.getStorage().getAvailableSpace() < vmStor.getStorage().getCapacity()){
				for (String fileNameStored : cl.getRequiredFiles()){
					// The clFile check keeps a file stored on several VMs from being counted
					// twice; its size is taken from the first VM found.
					if (vmStor.contains(fileNameStored) == true && !clFile.contains(fileNameStored)){
						HarddriveStorageNew stor = (HarddriveStorageNew) vmStor.getStorage();
						File fileStor = stor.getFile(fileNameStored, false);
						clFile.add(fileNameStored);
						fileSize[clFile.size()-1] = fileStor.getSize();
					}
				}
				// Stops scanning once every required file has been located; files found on no VM
				// get no samples at all.
				if ( clFile.size() == cl.getRequiredFiles().size()){
					break;
				}
			}
		}
		List<String> requiredFile  = new ArrayList<String>();
		int indexFile = 0;
		for (String fileName : clFile){
			requiredFile.add(fileName);
			if (!TransferTimeCC.containsKey(fileName)){
				TransferTimeCC.put(fileName,new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName,new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, 0.0);
			}
			// requiredFile holds a single name at a time, so the prediction covers just this file;
			// it is cleared after each pass.
			double transferTimeFile = this.predictFileTransferTime(vm, requiredFile);
			this.controlValueTT += this.TransferTimeCC.get(fileName).addSample(transferTimeFile);
			// Samples the gap since the previous request for this file, then records the current
			// clock as the last request time. The first request measures from 0.0.
			this.controlValueRDT += this.RequestDiffTimeCC.get(fileName).addSample(CloudSim.clock() - LastTimeRequest.get(fileName));
			LastTimeRequest.put(fileName, CloudSim.clock());
			// For example, a predicted time of 4.0 for a file of size 200 adds the sample 0.02.
			this.controlValueTTUnique += this.TransferTimeCCUnique.addSample(transferTimeFile/fileSize[indexFile]);
			this.controlCuSumValueTT += this.TransferTimeCuSumUnique.addSample(newFileTransferTime/fileSize[indexFile]);
			requiredFile.clear();
			indexFile++;
		}
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Non-positive or infinite estimates add no SLO sample and schedule no event.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > super.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();
				this.controlValueSlo += SloCC.addSample(1.0);
			}
			else{
				this.controlValueSlo += SloCC.addSample(0.0);
			}
			// Schedules a datacenter event to this entity after a delay equal to the estimate.
			send(super.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		this.getCloudletExecutionCost(cl.getCloudletLength());
		//update the PM reserved ressources
		estimatedFinishTime = scheduler.cloudletSubmit(cl,newFileTransferTime);
		this.printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		this.updateScheduling(estimatedFinishTime);
		// Logging happens last so that every chart value from this submission is in the row.
		this.fillFile(cl);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = this.predictFileTransferTime(vm, cl.getRequiredFiles());
		this.controlValueTT = 0;
		this.controlValueRDT = 0;
		this.controlValueTTUnique = 0;
		this.controlCuSumValueTT = 0;
		this.controlValueSlo = 0;
		int[] fileSize = new int[cl.getRequiredFiles().size()];
		List<String> clFile = new ArrayList<String>();
		for (Vm vmStor : this.getVmList()) {
			if (vmStor.getStorage().getAvailableSpace() < vmStor.getStorage().getCapacity()){
				for (String fileNameStored : cl.getRequiredFiles()){
					if (vmStor.contains(fileNameStored) == true && !clFile.contains(fileNameStored)){
						HarddriveStorageNew stor = (HarddriveStorageNew) vmStor.getStorage();
						File fileStor = stor.getFile(fileNameStored, false);
						clFile.add(fileNameStored);
						fileSize[clFile.size()-1] = fileStor.getSize();
					}
				}
				if ( clFile.size() == cl.getRequiredFiles().size()){
					break;
				}
			}
		}
		List<String> requiredFile  = new ArrayList<String>();
		int indexFile = 0;
		for (String fileName : clFile){
			requiredFile.add(fileName);
			if (!TransferTimeCC.containsKey(fileName)){
				TransferTimeCC.put(fileName,new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName,new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, 0.0);
			}
			double transferTimeFile = this.predictFileTransferTime(vm, requiredFile);
			this.controlValueTT += this.TransferTimeCC.get(fileName).addSample(transferTimeFile);
			this.controlValueRDT += this.RequestDiffTimeCC.get(fileName).addSample(CloudSim.clock() - LastTimeRequest.get(fileName));
			LastTimeRequest.put(fileName, CloudSim.clock());
			this.controlValueTTUnique += this.TransferTimeCCUnique.addSample(transferTimeFile/fileSize[indexFile]);
			this.controlCuSumValueTT += this.TransferTimeCuSumUnique.addSample(fileTransferTime/fileSize[indexFile]);
			requiredFile.clear();
			indexFile++;
		}
		// Gets the single predicted transfer time for all required files, not a per-file list.
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > super.getResponseTimeSLO()){
				this.incrementNumberOfSLABreach();
				this.controlValueSlo += SloCC.addSample(1.0);
			}
			else{
				this.controlValueSlo += SloCC.addSample(0.0);
			}
			send(super.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		this.getCloudletExecutionCost(cl.getCloudletLength());
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		this.updateScheduling(estimatedFinishTime);
		this.fillFile(cl);
	}

	private void initFile(){
		try{
			// mkdir creates only the last directory, so the parent folders must already exist.
			java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()){
				pathFileUpon.mkdir();
			}
			pathFileUpon = new java.io.File(this.pathFileCC);
			if (!pathFileUpon.exists()){
				pathFileUpon.mkdir();
			}
			// Opened without append, so any earlier file with this name is truncated to the
			// header.
			this.fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv");
			this.fileCC.append("Time,ID,File,controlSlo,controlTT,controlRDT,controlTTUnique,controlCuSumTT\n");
			this.fileCC.close();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	private void fillFile(Cloudlet cl) {
		try {
			// Reopened in append mode and closed for every row, so rows are on disk even if the
			// run stops early.
			this.fileCC = new FileWriter(this.pathFileCC + this.getName() + ".csv",true);
			this.fileCC.append(CloudSim.clock() + "," + cl.getCloudletId() + "," + cl.getRequiredFiles() + "," + controlValueSlo + "," + controlValueTT + "," + controlValueRDT + "," + controlValueTTUnique + "," + controlCuSumValueTT + "\n");
			this.fileCC.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
