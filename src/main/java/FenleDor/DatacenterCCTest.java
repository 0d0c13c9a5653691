/*
 * Feeds statistical control charts every time a cloudlet is dispatched, and logs the chart
 * responses as one CSV row per cloudlet. Both processing overrides first scan VM storages to learn
 * the size of each required file. Then, for each file found, they sample a per-file mean chart of
 * transfer time, a per-file CuSum chart of the gap between requests, and two shared charts of
 * transfer time divided by file size. They also sample an SLO chart with breach or no breach. The
 * five controlValue fields are reset at the start of each call, summed from the addSample results,
 * and written by fillFile, so fillFile must run last. The constructors derive the output directory
 * from the result path and write the CSV header through initFile before any row can be appended.
 */
package FenleDor;

import SelriNor.DatacenterEOSpea2FF;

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

public class DatacenterCCTest extends DatacenterEOSpea2FF {

	/**
	 * Rule array passed to every chart this class creates, so all charts share one rule set.
	 */
	private int activatedRule[] = {1, 2, 4 };
	/**
	 * Receives 1.0 for each SLO breach and 0.0 otherwise, once per dispatched cloudlet with a
	 * positive, finite estimate.
	 */
	UChart SloCC = new UChart(20, activatedRule, 0.05, 20);
	protected int controlValueSlo;

	/**
	 * Keyed by file name; the chart for a file is created the first time that file is located in a
	 * VM storage.
	 */
	HashMap<String, MeanChartShew> TransferTimeCC = new HashMap<String, MeanChartShew>();
	/**
	 * Shared by all files and fed each file's own transfer time divided by its size.
	 */
	protected MeanChartShew TransferTimeCCUnique = new MeanChartShew(20, activatedRule, 20);
	protected int controlValueTT;
	protected int controlValueTTUnique;

	/**
	 * Shared by all files and fed the cloudlet's whole transfer time divided by each file's size,
	 * one sample per located file.
	 */
	protected CuSumChart TransferTimeCuSumUnique = new CuSumChart(30, activatedRule, 30);
	protected int controlCuSumValueTT;
	
	HashMap<String, CuSumChart> RequestDiffTimeCC = new HashMap<String, CuSumChart>();
	/**
	 * Starts at 0.0 for a new file, so that file's first gap sample equals the current clock.
	 */
	HashMap<String, Double> LastTimeRequest = new HashMap<String, Double>();
	protected int controlValueRDT;

	private String pathFileCC = System.getProperty("user.dir") + "experience/output/SPEA2CCtest/";
	private FileWriter fileCC;
	/**
	 * Allocates a new Datacenter object.
	 */
	public DatacenterCCTest(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval,
	        int nbVmPerHost,
			int nbVmPerDc,
			int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils, 
			HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, 
			HashMap<Integer, Integer> vmCostProfile,
            boolean print,
            String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0,dcName.length()-3);
		// Keeps the path up to the second folder after the datacenter-name prefix and appends CC/.
		// For example, with dcName "dcA", "out/dcA_1/s1/r.csv" becomes "out/dcA_1/s1/CC/". If the
		// pattern does not match, replaceAll returns the path unchanged.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");// check structure here in case of changes

		super.setPrintOpti(false);
	    // Must follow the path computation, because initFile builds its file name from pathFileCC.
	    initFile();
	}

	/**
	 * Allocates a new Datacenter object.
	 */
	public DatacenterCCTest(
	        String name,
	        DatacenterCharacteristics characteristics,
	        VmAllocationPolicy vmAllocationPolicy,
	        double schedulingInterval,
	        int nbVmPerHost,
            boolean print,
            String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		String dcName = getName();
		dcName = dcName.substring(0,dcName.length()-3);
		// Same path derivation as the other constructor, applied after the shorter super call.
		pathFileCC = wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/CC/");// check structure here in case of changes
		super.setPrintOpti(false);
	    initFile();
	}

	/**
	 * The finish time comes from the caller, so the SLO check and the completion event use that
	 * estimate rather than the scheduler's return value.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
		// Reset per call so the CSV row reflects only this cloudlet's chart responses.
		this.controlValueTT = 0;
		this.controlValueRDT = 0;
		this.controlValueTTUnique = 0;
		this.controlCuSumValueTT = 0;
		this.controlValueSlo = 0;

		// Slots fill in the order files are appended to clFile, which is the same order indexFile
		// follows in the sampling loop below.
		int fileSize [] = new int [cl.getRequiredFiles().size()];

        List<String> clFile = new ArrayList<>();

        for(Vm vmStor : getVmList()) {
            // Only storages holding some data are scanned. The first VM found with a file supplies
            // its size. A required file held by no VM gets no size and no chart samples.
            if (vmStor.getStorage().getAvailableSpace() < vmStor.getStorage().getCapacity()) {
                for (String fileNameStored : cl.getRequiredFiles()) {// assumes the storage is a HarddriveStorageNew
                    if (vmStor.contains(fileNameStored) && !clFile.contains(fileNameStored)) {
                        // The cast relies on the VM storage being a HarddriveStorageNew.
                        HarddriveStorageNew stor = (HarddriveStorageNew) vmStor.getStorage();
                        File fileStor = stor.getFile(fileNameStored, false);
                        clFile.add(fileNameStored);
                        fileSize[clFile.size() - 1] = fileStor.getSize();
                    }
                }
                // Stops scanning VMs once every required file has been located.
                if(clFile.size() == cl.getRequiredFiles().size()){
                    break;
                }
            }
        }

		List<String> requiredFile = new ArrayList<>();
		int indexFile = 0;
		for (String fileName : clFile ){
            requiredFile.add(fileName);
			if (!TransferTimeCC.containsKey(fileName)){
				TransferTimeCC.put(fileName, new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName, new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, 0.0);
			}
			// requiredFile holds only this one name, so the prediction is the transfer time of
			// this file alone; it is cleared at the end of each pass.
			double transferTimeFile = predictFileTransferTime(vm, requiredFile);
			this.controlValueTT += this.TransferTimeCC.get(fileName).addSample(transferTimeFile);
			// The gap must be measured before LastTimeRequest is overwritten on the next line.
			this.controlValueRDT += this.RequestDiffTimeCC.get(fileName).addSample(CloudSim.clock() - this.LastTimeRequest.get(fileName));
			this.LastTimeRequest.put(fileName, CloudSim.clock());
			// For example, a transfer time of 4.0 for a file of size 200 gives a sample of 0.02.
			this.controlValueTTUnique += TransferTimeCCUnique.addSample(transferTimeFile/fileSize[indexFile]);
			// Uses the cloudlet's total transfer time, so the same total is divided by each
			// located file's size.
			this.controlCuSumValueTT += TransferTimeCuSumUnique.addSample(newFileTransferTime/fileSize[indexFile]);
            requiredFile.clear();
            indexFile++;
		}
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);		
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)){
			
				if (estimatedFinishTime > getResponseTimeSLO()) {
					incrementNumberOfSLABreach();
					this.controlValueSlo += SloCC.addSample(1.0);
				} else {
					this.controlValueSlo += SloCC.addSample(0.0);
				}

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		// The scheduler's result replaces the estimate, and only the printing below uses the new
		// value.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		// update the time of the last print
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()){
			// Schedules tag 300 events at each whole delay between the last printing time and the
			// finish. For example, with clock 10, last print 15 and estimate 7.2, events go out at
			// delays 5, 6 and 7, and the last print becomes 18.
			for(int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()) ; i <Math.ceil(estimatedFinishTime) ; i++){
				schedule(this.getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
		
		fillFile(cl);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// One prediction covers all required files; it feeds the CuSum numerator, the cost
		// estimate and the submission delay.
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime;
		this.controlValueTT = 0;
		this.controlValueRDT = 0;
		this.controlValueTTUnique = 0;
		this.controlCuSumValueTT = 0;
		this.controlValueSlo = 0;

		int fileSize [] = new int [cl.getRequiredFiles().size()];

		List<String> clFile = new ArrayList<>();

		for(Vm vmStor : getVmList()) {
			if (vmStor.getStorage().getAvailableSpace() < vmStor.getStorage().getCapacity()) {
				for (String fileNameStored : cl.getRequiredFiles()) {// assumes the storage is a HarddriveStorageNew
					if (vmStor.contains(fileNameStored) && !clFile.contains(fileNameStored)) {
						HarddriveStorageNew stor = (HarddriveStorageNew) vmStor.getStorage();
						File fileStor = stor.getFile(fileNameStored, false);
						clFile.add(fileNameStored);
						fileSize[clFile.size() - 1] = fileStor.getSize();
					}
				}
				if(clFile.size() == cl.getRequiredFiles().size()){
					break;
				}
			}
		}

		List<String> requiredFile = new ArrayList<>();
		int indexFile = 0;

		for (String fileName : clFile ){
			requiredFile.add(fileName);
			if (!TransferTimeCC.containsKey(fileName)){
				TransferTimeCC.put(fileName, new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName, new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, 0.0);
			}
			double transferTimeFile = predictFileTransferTime(vm, requiredFile);
			this.controlValueTT += this.TransferTimeCC.get(fileName).addSample(transferTimeFile);
			this.controlValueRDT += this.RequestDiffTimeCC.get(fileName).addSample(CloudSim.clock() - this.LastTimeRequest.get(fileName));
			this.LastTimeRequest.put(fileName, CloudSim.clock());
			this.controlValueTTUnique += TransferTimeCCUnique.addSample(transferTimeFile/fileSize[indexFile]);
			this.controlCuSumValueTT += TransferTimeCuSumUnique.addSample(fileTransferTime/fileSize[indexFile]);
			requiredFile.clear();
			indexFile++;
		}

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Submission comes before the SLO check, so here the check and the completion event use
		// the scheduler's estimate.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)){
		  
				if (estimatedFinishTime > getResponseTimeSLO()) {
					incrementNumberOfSLABreach();
					this.controlValueSlo += SloCC.addSample(1.0);
				} else {
					this.controlValueSlo += SloCC.addSample(0.0);
				}

			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		// update the time of the last print
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()){
			for(int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()) ; i <Math.ceil(estimatedFinishTime) ; i++){
				schedule(this.getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
		
		fillFile(cl);
	}

	private void initFile (){
	    try{
	        java.io.File pathFileUpon = new java.io.File(this.pathFileCC);
        
        	if(!pathFileUpon.exists()){
                // mkdir creates only the last folder, so the parent folders must already exist.
                pathFileUpon.mkdir();
        	}

        	pathFileUpon = new java.io.File(pathFileCC);

        	if(!pathFileUpon.exists()){
                pathFileUpon.mkdir();
        	}

        	// Opening without append truncates any earlier file, so each construction starts a
        	// fresh CSV with just the header.
        	this.fileCC=new FileWriter(this.pathFileCC + this.getName()+".csv");
        	this.fileCC.append("Time,ID,File,controlSlo,controlTT,controlRDT,controlTTUnique,controlCuSumTT"+"\n");
        	// Closed right away; fillFile reopens the file in append mode for every row.
        	this.fileCC.close();
	    }catch (IOException e){
            e.printStackTrace();
	    }
	}


	private void fillFile(Cloudlet cl){
		try{
			// Append mode keeps the header and earlier rows; the writer is opened and closed per
			// row.
			this.fileCC=new FileWriter(this.pathFileCC + this.getName()+".csv", true);
			this.fileCC.append(CloudSim.clock() + ","
			                                      + cl.getCloudletId() + ","
			                                      + cl.getRequiredFiles() + ","
			                                      + this.controlValueSlo + ","
			                                      + this.controlValueTT + ","
			                                      + this.controlValueRDT + ","
			                                      + this.controlValueTTUnique + ","
			                                      + this.controlCuSumValueTT + "\n");
			this.fileCC.close();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

}
