/*
 * Adds monitoring to both cloudlet submission paths. Each cloudlet's stored required files feed
 * per-file and shared control charts, and its estimated finish time feeds an SLO chart. The summed
 * chart signals are then appended as one CSV row. Both processing methods keep the same order:
 * reset the control values, find the sizes of the stored required files, sample the charts,
 * estimate the energy cost, schedule the finish event, schedule the utilisation-printing events,
 * then write the row. The control-value fields carry results from a processing call to fillFile,
 * so they must be set before fillFile runs.
 */
package FenleDor;

import SelriNor.DatacenterEOSpea2FFNoBN;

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

public class DatacenterNbCCTest extends DatacenterEOSpea2FFNoBN{
	
	//init control chart
	private int[] activatedRule={1,2,4,5};
	
	UChart SloCC=new UChart(20, activatedRule, 0.05, 20); 					//SLA Control Chart
	protected int controlValueSlo;		//Control value for SLO
	
	/**
	 * Each file gets its own chart, its own gap chart and its own last-request time. All three are
	 * created together the first time a processing call sees that file.
	 */
	HashMap<String, MeanChartShew> TransferTimeCC=new HashMap<String,MeanChartShew>();		//For MeanChart, one chart / file
	
	/**
	 * One chart is shared by all files. Its samples are transfer time divided by file size, so
	 * files of different sizes land on one scale.
	 */
	protected MeanChartShew TransferTimeCCUnique=new MeanChartShew(20, activatedRule, 20);
	protected int controlValueTT;
	protected int controlValueTTUnique;
	
	/**
	 * Also shared by all files. It is sampled with the cloudlet's total transfer time divided by
	 * each file's size.
	 */
	protected CuSumChart TransferTimeCuSumUnique=new CuSumChart(30, activatedRule, 30);
	protected int controlCuSumValueTT;
	
	HashMap<String, CuSumChart> RequestDiffTimeCC=new HashMap<String,CuSumChart>();		//For Cusum Chart
	/**
	 * Initialised to 0 and set to the current clock after each request-gap sample.
	 */
	HashMap<String, Double> LastTimeRequest=new HashMap<String,Double>();

	/**
	 * Sum of the per-file gap-chart signals for the current cloudlet.
	 */
	protected int controlValueRDT;
	
	private String pathFileCC = "/home/user/SVN/CloudSim_Extend/experience/output/SPEA2CCtest/";
	private FileWriter fileCC;
	
	/**
	 * The name must have at least three characters, because its last three are cut off to form the
	 * directory pattern.
	 */
	public DatacenterNbCCTest(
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
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils,vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0, dcName.length()-3);
		// Name "DC1_01" gives pattern "DC1". A result path "out/DC1x/run/res.csv" then becomes
		// "out/DC1x/run/CC/". A path that does not match stays unchanged.
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}

	/**
	 * Builds the CSV directory and writes the header in the same way as the other constructor.
	 */
	public DatacenterNbCCTest(
			String name, 
			DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, 
			int nbVmPerHost,
			boolean print,
			String wayToResult) throws Exception {			
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String dcName = getName();
		dcName = dcName.substring(0, dcName.length()-3);
		pathFileCC=wayToResult.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/CC/");
		super.setPrintOpti(false);
		initFile();
	}
	
	
	/**
	 * The SLO chart is sampled with the estimate passed in, before cloudletSubmit computes the
	 * value used for printing.
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm,
			List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		

		controlValueTT=0;
		controlValueRDT=0;
		controlValueTTUnique=0;		
		controlCuSumValueTT=0;
		controlValueSlo=0; 		// Control value for QoS
		
		// fileSize[i] holds the size of clFile.get(i). Both grow together, so the index in the
		// sampling loop stays aligned.
		int fileSize[]=new int[cl.getRequiredFiles().size()];
		
		List<String> clFile=new ArrayList<String>();
		for(Vm vmStor : getVmList() ){
			// Only VMs that store at least one file are scanned. The first VM found holding a file
			// gives its size.
			if(vmStor.getStorage().getAvailableSpace()<vmStor.getStorage().getCapacity()){
				for( String fileNameStored : cl.getRequiredFiles() ){
					if(vmStor.contains(fileNameStored) && !clFile.contains(fileNameStored)){
						HarddriveStorageNew stor=(HarddriveStorageNew) vmStor.getStorage();
						File fileStor=stor.getFile(fileNameStored,false);
						clFile.add(fileNameStored);					
						fileSize[clFile.size()-1]=fileStor.getSize();
					}
				}
				// Stops scanning VMs once every required file has been located.
				if(clFile.size()==cl.getRequiredFiles().size()) break;
			}
		}

		
		//feed the per-file control charts
		List<String> requiredFile=new ArrayList<String>();
		double transferTimeFile;
		int indexFile=0;
		// A required file that no VM holds is not in clFile, so it samples no chart.
		for(String fileName: clFile){			
			requiredFile.add(fileName);
			
			
			if ( ! TransferTimeCC.containsKey(fileName)) {
				TransferTimeCC.put(fileName, new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName, new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, (double)0);
			}
			
			// A one-element list makes the prediction cover only this file.
			transferTimeFile=predictFileTransferTime(vm, requiredFile);
			controlValueTT+=TransferTimeCC.get(fileName).addSample(transferTimeFile);
			// A file's first gap equals the current clock, because its last-request time starts at
			// 0.
			controlValueRDT+=RequestDiffTimeCC.get(fileName).addSample(CloudSim.clock()-LastTimeRequest.get(fileName));
			LastTimeRequest.put(fileName, CloudSim.clock());
			controlValueTTUnique+=TransferTimeCCUnique.addSample(transferTimeFile/ (double)fileSize[indexFile]);	
			// Unlike the sample above, the numerator here is the transfer time of all required
			// files together, not just this one.
			controlCuSumValueTT+=TransferTimeCuSumUnique.addSample(newFileTransferTime/ (double)fileSize[indexFile]);
			
			requiredFile.clear();
			indexFile++;
		}
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);


		// if this cloudlet is in the exec queue
		if (estimatedFinishTime > 0 && !Double.isInfinite(estimatedFinishTime)) {			
			// If the estimate is not positive and finite, the SLO chart gets no sample and
			// controlValueSlo stays 0.
			if(estimatedFinishTime>getResponseTimeSLO())
			{
				incrementNumberOfSLABreach();
				controlValueSlo=SloCC.addSample(1.0);
			}
			else controlValueSlo=SloCC.addSample(0.0);
			
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
 		}
        
		//calculate the execution cost of an activity
		getCloudletExecutionCost(cl.getCloudletLength());
		
		// time to transfer the files
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);

		//for utilisation rate
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);

		// schedule the utilisation printing events
		if(Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()){
			// With last printing clock 12, clock 12.4 and finish 2.3, the loop starts at 0 and
			// schedules delays 0, 1 and 2. The last printing clock then becomes ceil(14.7) = 15.
			for (int i = java.lang.Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i = i + 1) {
				schedule(this.getId(), i, 300);
			}
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));				
		}

		
		fillFile(cl);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		
		// Resetting here means a cloudlet with no stored required files is logged with zero
		// signals, not with the previous cloudlet's values.
		controlValueTT=0;
		controlValueRDT=0;
		controlValueTTUnique=0;		
		controlCuSumValueTT=0;
		
		controlValueSlo=0; 		// Control value for QoS

		
		int fileSize[]=new int[cl.getRequiredFiles().size()];
		
		List<String> clFile=new ArrayList<String>();
		for(Vm vmStor : getVmList() ){
			if(vmStor.getStorage().getAvailableSpace()<vmStor.getStorage().getCapacity()){
				for( String fileNameStored : cl.getRequiredFiles() ){
					if(vmStor.contains(fileNameStored) && !clFile.contains(fileNameStored)){
						HarddriveStorageNew stor=(HarddriveStorageNew) vmStor.getStorage();
						File fileStor=stor.getFile(fileNameStored,false);
						clFile.add(fileNameStored);					
						fileSize[clFile.size()-1]=fileStor.getSize();
					}
				}
				if(clFile.size()==cl.getRequiredFiles().size()) break;
			}
		}

		List<String> requiredFile=new ArrayList<String>();
		double transferTimeFile;
		int indexFile=0;
		for(String fileName: clFile){			
			requiredFile.add(fileName);
			
			
			if ( ! TransferTimeCC.containsKey(fileName)) {
				TransferTimeCC.put(fileName, new MeanChartShew(20, activatedRule, 20));
				RequestDiffTimeCC.put(fileName, new CuSumChart(20, activatedRule, 20));
				LastTimeRequest.put(fileName, (double)0);
			}
			
			transferTimeFile=predictFileTransferTime(vm, requiredFile);
			controlValueTT+=TransferTimeCC.get(fileName).addSample(transferTimeFile);
			controlValueRDT+=RequestDiffTimeCC.get(fileName).addSample(CloudSim.clock()-LastTimeRequest.get(fileName));
			LastTimeRequest.put(fileName, CloudSim.clock());
			controlValueTTUnique+=TransferTimeCCUnique.addSample(transferTimeFile/ (double)fileSize[indexFile]);	
			// Here fileTransferTime is the prediction for all of the cloudlet's required files.
			controlCuSumValueTT+=TransferTimeCuSumUnique.addSample(fileTransferTime/ (double)fileSize[indexFile]);
			
			requiredFile.clear();
			indexFile++;
		}
		estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);

		
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
			// if this cloudlet is in the exec queue
			if (estimatedFinishTime > 0 && !Double.isInfinite(estimatedFinishTime)) {			
				// Unlike the estimation path, this check uses the finish time returned by
				// cloudletSubmit.
				if(estimatedFinishTime>getResponseTimeSLO())
				{
					incrementNumberOfSLABreach();
					controlValueSlo=SloCC.addSample(1.0);
				}
				else controlValueSlo=SloCC.addSample(0.0);
				
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
 			}
			
		
			//calculate the execution cost of an activity
			getCloudletExecutionCost(cl.getCloudletLength());	
 
			// for utilisation rate
			printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		
			// schedule the utilisation printing events
			if(Math.ceil(CloudSim.clock() + estimatedFinishTime)>getLastPrintingClockValue()){
				for (int i = java.lang.Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i = i + 1) {
					schedule(this.getId(), i, 300);
				}
				setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));				
			}
		
			fillFile(cl);	
	}
	
	/**
	 * mkdir creates only the last directory level, so the parent of pathFileCC must already exist.
	 * Opening without append truncates any earlier CSV and leaves only the header.
	 */
	private void initFile() {
		try {
			java.io.File pathFileUpon = new java.io.File(pathFileCC);
    		if (! pathFileUpon.exists())
    			pathFileUpon.mkdir();
    		pathFileUpon=new java.io.File(pathFileCC);
    		if (! pathFileUpon.exists())
    			pathFileUpon.mkdir();
    	
			fileCC = new FileWriter(pathFileCC+this.getName()+".csv");

			fileCC.append("Time,ID,File,SizeFile,controlSlo,controlTT,controlRDT,controlTTUnique,controlCuSumTT\n");
			fileCC.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void fillFile(Cloudlet cl) {
		try {
			
			// Each row opens the file in append mode and closes it again, so every row reaches
			// disk before the next cloudlet.
			fileCC = new FileWriter(pathFileCC+this.getName()+".csv", true);
			fileCC.append(CloudSim.clock()+","+cl.getCloudletId()+","+cl.getRequiredFiles()+","+cl.getCloudletFileSize()+","+controlValueSlo+","+controlValueTT+","+controlValueRDT+","+controlValueTTUnique+","+controlCuSumValueTT+"\n");
			fileCC.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}
	
	
		
}
