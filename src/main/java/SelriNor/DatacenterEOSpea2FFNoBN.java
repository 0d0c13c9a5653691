/*
 * Places file replicas across the simulated VMs in two stages, then runs cloudlets against the
 * result while tracking energy, cost, SLA breaches and transfers. sendVms first records which VM
 * holds each file and groups VMs by getHierId, with one representative per group.
 * dataReplicationHS then runs Spea2Optim over those representatives to choose which groups receive
 * each file, and runs FirstFitNoBN inside each chosen group to pick the VMs. The file-by-VM matrix
 * finalIndividual is filled during placement and used to delete copies that were not chosen. It is
 * then rebuilt from actual VM contents and scored with ObjectifFunction into a CSV shared by all
 * instances, so sendVms must run before dataReplicationHS.
 */
package SelriNor;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterEOSpea2FFNoBN extends DatacenterReplicaPlacement {

	/*
	 * File where to print result
	 */
	public FileWriter OFWriter;


	/*
	 * Value of the propEC
	 */
	public float propECpower = 0.5f;

	/*
	 * Objective Function coefficiants for optimisation
	 */
	public double[] coeffObjFunSpea = new double[6];


	/*
	 * List of all files to place
	 */
	protected List<File> allFileList;
	
	
	/*
	 * parameters of SPEA2
	 */
	public int SPEA2ArchiveSize; // length of the archive
	/**
	 * These go to Spea2Optim in dataReplicationHS, together with SPEA2ArchiveSize; the archive
	 * size also decides which archive entry propECpower selects.
	 */
	public int SPEA2PopulationSize; // size of the population
	public int SPEA2Iteration; // number of iterations
	
	/*
	 * number / percentage of VM to use for the first fit step
	 */
	public float FFNoBnProp;
	
	/**
	 * CSV targets for printOriginalPlacement and printOptimisationPlacement, derived from
	 * wayToResult in the constructors.
	 */
	protected String  ResultOriginFileStoringVM;
	protected String  ResultFileStoringVM;
	
	/**
	 * Derives the output paths and default tuning values, binds every host to this datacenter, and
	 * throws if the characteristics report no PEs.
	 */
	public DatacenterEOSpea2FFNoBN(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		String tmpName = this.getName();
		// Drops the last three characters of the name; the remaining prefix anchors a regex that
		// keeps the directory pair starting with it and swaps the trailing CSV name. For example,
		// name Node123 and wayToResult out/Node12/run/a.csv give prefix Node and
		// out/Node12/run/finalOptiOF.csv. If nothing matches, wayToResult comes back unchanged; a
		// name shorter than three characters makes substring throw.
		tmpName = tmpName.substring(0, tmpName.length()-3);
		this.ResultFileOpti = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		this.ResultOriginFileStoringVM = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/Original_File_"+ this.getName() +".csv");
		this.ResultFileStoringVM = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/Stored_File_"+ this.getName() +".csv");
		this.printOpti= print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);


		tempParamModif[0] = 0.5;
		tempParamModif[1] = 0.5;
		
		
		// The maxima weigh 100 times the means and deviations. printOptimizationInfo reorders
		// these slots when building ObjectifFunction, so the index meanings here and there must
		// stay in step.
		this.coeffObjFunSpea[0] = 1; // ECmoy
		this.coeffObjFunSpea[1] = 100; // ECmax
		this.coeffObjFunSpea[2] = 1; // ECdev
		this.coeffObjFunSpea[3] = 1; // CostMoy
		this.coeffObjFunSpea[4] = 100; // CostMax
		this.coeffObjFunSpea[5] = 1; // CostDev
		
		/*
		 * SPEA2ArchiveSize : int 
		 * SPEA2PopulationSize : int
		 * SPEA2Iteration : int
		 * FFNoBnProp : float
		 */
		this.SPEA2ArchiveSize = 20;
		this.SPEA2PopulationSize = 60;
		this.SPEA2Iteration = 50;
		// FFNoBnProp is passed to FirstFitNoBN.setPropVm for every datacenter group that receives
		// files.
		this.FFNoBnProp = 0.1f;
		
		// Hosts are bound before the PE check, so they already point at this instance even when
		// the constructor then throws.
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(
					super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}

	/**
	 * Repeats the first constructor's setup after the shorter superclass call, so any change to
	 * defaults or paths has to be made in both.
	 */
	public DatacenterEOSpea2FFNoBN(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		String tmpName = this.getName();
		tmpName = tmpName.substring(0, tmpName.length()-3);
		this.ResultFileOpti = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		this.ResultOriginFileStoringVM = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/Original_File_"+ this.getName() +".csv");
		this.ResultFileStoringVM = wayToResult.replaceAll("("+tmpName+"\\w*/\\w*)/\\w*.csv", "$1/Stored_File_"+ this.getName() +".csv");
		this.printOpti= print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);


		tempParamModif[0] = 0.5;
		tempParamModif[1] = 0.5;
		
		
		this.coeffObjFunSpea[0] = 1; // ECmoy
		this.coeffObjFunSpea[1] = 100; // ECmax
		this.coeffObjFunSpea[2] = 1; // ECdev
		this.coeffObjFunSpea[3] = 1; // CostMoy
		this.coeffObjFunSpea[4] = 100; // CostMax
		this.coeffObjFunSpea[5] = 1; // CostDev
		
		
		/*
		 * SPEA2ArchiveSize : int 
		 * SPEA2PopulationSize : int
		 * SPEA2Iteration : int
		 * FFNoBnProp : float
		 */
		this.SPEA2ArchiveSize = 20;
		this.SPEA2PopulationSize = 60;
		this.SPEA2Iteration = 50;
		this.FFNoBnProp = 0.1f;
		
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(
					super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}

	/**
	 * Order matters: getOrigin and getDcId fill originFileVm, ListIdDc, DcRepresentative and
	 * listOfVmInDc, which dataReplicationHS reads.
	 */
	@Override
	public void sendVms(List<Vm> vmlist) {
		super.sendVms(vmlist);
		getOrigin(vmlist);
		getDcId(vmlist);
	}

	@Override
	public void getOrigin(List<Vm> vmlist) {
		// Maps each stored file name to the VM holding it. When the same name sits on several VMs,
		// the later VM in vmlist wins; VMs with empty storage add nothing.
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		for (Vm vm : vmlist) {
			if (vm.getStorage().getFileNameList().size() > 0) {
				Storage currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()) {
					result.put(fileName, vm);
				}
			}
		}
		this.originFileVm = result;
	}

	@Override
	public void getDcId(List<Vm> vmlist) {
		// Groups VMs by getHierId in first-seen order; index j of ListIdDc and of DcRepresentative
		// refer to the same group, represented by the first VM met with that id. E.g. ids 7,7,3
		// give ListIdDc [7,3], representatives [vm0,vm2] and listOfVmInDc {7:[vm0,vm1], 3:[vm2]}.
		List<Integer> ListIdDc = new ArrayList<Integer>();
		List<Vm> DcRepre = new ArrayList<Vm>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();
		for (Vm vm : vmlist) {
			int IdDc = getHierId(vm);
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
		// allFileList becomes filelist itself, so getIdFile returns positions in filelist.
		allFileList = filelist;

		// Rows are file indices from getIdFile and columns are VM positions in vmlist.
		finalIndividual = new int[filelist.size()][vmlist.size()];

		// Writes the CSV header only if the result file does not exist yet.
		initOptimResultFile();
		long BigStart, startTime, endTime;

		BigStart = System.currentTimeMillis();
		/*
		 * DC : Spea2
		 */
		startTime = System.currentTimeMillis();
		System.out.print("Choosing DC for Replication :");
		// Spea2 sees one representative VM per group, so column j of its matrices corresponds to
		// ListIdDc index j, and row i to filelist index i.
		Spea2Optim spea = new Spea2Optim(this.DcRepresentative, filelist, originFileVm, this);
		spea.setCoeffVariable(coeffObjFunSpea);
		spea.setArchiveSize(SPEA2ArchiveSize);
		spea.setNbGeneration(SPEA2Iteration);
		spea.setPopulationSize(SPEA2PopulationSize);
		List<int[][]> goodResultStep = spea.runningAlgo(10);
		// Picks one archive member by its relative position. With archive size 20 and propECpower
		// 0.5, round(19 × 0.5) = round(9.5) = 10. A value of 0 gives the first entry and 1 gives
		// the last; values outside [0,1] index past the archive. A shorter archive is capped to
		// its last entry.
		int chosenIndividual = (int) Math.round((double) (spea.getArchiveSize() - 1) * propECpower);
		int[][] firstStep = goodResultStep.get(Math.min(chosenIndividual, goodResultStep.size() - 1));
		endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);
		startTime = System.currentTimeMillis();
		/*
		 * File : FirstFit
		 */
		startTime = System.currentTimeMillis();
		System.out.print("Replication in each DC :");
		// For each group, the files whose Spea2 entry is positive are gathered and handed with the
		// group's VMs to FirstFitNoBN; groups that get no file are skipped.
		for (int j = 0; j < this.ListIdDc.size(); j++) { // Pour chaque DC
			System.out.print(j + "-");
			List<File> tempFileList = new ArrayList<File>();
			for (int i = 0; i < filelist.size(); i++) { // On créé la liste des fichier qu'on veut mettre dans ce DC
				if (firstStep[i][j] > 0) {
					tempFileList.add(filelist.get(i));
				}
			}
			if (!tempFileList.isEmpty()) { // Si la liste n'est pas vide on lance le first Fit
				List<Vm> tempVmList = this.listOfVmInDc.get(this.ListIdDc.get(j));
				FirstFitNoBN firstFit = new FirstFitNoBN(tempVmList, tempFileList, originFileVm, this);
				firstFit.setPropVm(FFNoBnProp);
				// finalStep rows follow tempFileList and its columns follow tempVmList, so each
				// hit is mapped back to global indices: the row through getIdFile, the column
				// through the VM's position in vmlist.
				int[][] finalStep = firstFit.runningAlgo();
				// On actualise la matrice de solution (finalIndividual)
				for (int i = 0; i < tempFileList.size(); i++) { 
					for (int jprim = 0; jprim < tempVmList.size(); jprim++) {
						if (finalStep[i][jprim] > 0) {
							File tempFile = tempFileList.get(i);
							Vm src = originFileVm.get(tempFile.getName());
							Vm tgt = tempVmList.get(jprim);
							this.finalIndividual[getIdFile(tempFile)][vmlist.indexOf(tgt)] = 1;
							// Every chosen cell adds a copy and counts a replication event, even
							// when the target is the file's origin VM.
							tgt.addFile(tempFile);
							incrementReplicationEventCounter();
							// Only copies between distinct VMs cost time and energy: latency plus
							// size over bandwidth, e.g. 0.1 delay and a 500-unit file over
							// bandwidth 100 give 5.1.
							if(src.getId() != tgt.getId()) {
					    		double replicationTime, BW, lat;
					    		lat = NetworkTopology.getDelay(src.getId(),tgt.getId());
								BW = NetworkTopology.getBandwidth(src.getId(),tgt.getId());
								replicationTime = lat + tempFile.getSize()/BW;
								energyConsumedReplicationAnotherVM(src, tgt, tempFile.getSize(), replicationTime);
								// Same region and sub-region counts as intra-datacenter, same
								// region only as intra-region, anything else as inter-region; each
								// transfer is charged to the source VM.
								if(src.getRegion()==tgt.getRegion()) {
									if(src.getSubRegion()==tgt.getSubRegion()) {
										incrementIntraDatacenterTransfer(tempFile.getSize(), src);
									}else {
										incrementIntraRegionTransfer(tempFile.getSize(), src);
									}
								}else {
									incrementInterRegionTransfer(tempFile.getSize(), src);
								}
							}
						}
					}
				}
			}
		}
		
		
		/*
		 *  On supprime les fichiers de placeholder (Vm sans les fichiers qu'elles doivent recevoir
		 */
		for(Vm tmpVm : vmlist) {
			// The name list is copied first so that deleting from storage does not alter the list
			// being walked. Any file whose matrix cell is 0 is removed, including the copy on its
			// origin VM if that VM was not chosen again.
			Storage tmpStor = tmpVm.getStorage();
			List<String> tmpListFile = tmpStor.getFileNameList();
			List<String> newList = new ArrayList<String>();
			for(String fileName : tmpListFile) {
				newList.add(fileName);
			}
			for(String fileName : newList) {
				File tmpFile = tmpStor.getFile(fileName);
				if(finalIndividual[getIdFile(tmpFile)][vmlist.indexOf(tmpVm)]==0) {
					tmpStor.deleteFile(tmpFile);
				}
			}
		}
		endTime = System.currentTimeMillis();
		long execTime = endTime - BigStart;
		// Rebuilds finalIndividual from the VMs' actual contents and appends one scored row to the
		// shared CSV.
		printOptimizationInfo(vmlist, filelist, execTime);

		// Drops the optimiser references and requests a garbage collection before the simulation
		// continues.
		spea = null;
		FirstFitNoBN firstFit = null;
		java.lang.Runtime.getRuntime().gc();

	}

	
	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// The per-file transfer times are summed into a single delay, which the scheduler receives
		// with the cloudlet.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		estimateEC(vm, cl,cl.getRequiredFiles(),fileTransferTime);
		// The SLA check and the wake-up event use the caller's estimate, taken before submission;
		// the scheduler's own estimate then replaces it for printing and for the print scheduling
		// below. A non-positive or infinite estimate sends no event and counts no breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); // VM datacenter event
		}
	
		getCloudletExecutionCost(cl.getCloudletLength());
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		
		printCloudletInfo(cl,estimatedFinishTime,newFileTransferTime);
	
		// Queues one tag-300 print event per whole time unit not yet covered. E.g. clock 10, last
		// printed value 12 and finish 4.3: ceil(14.3)=15 > 12, so delays 2, 3 and 4 are queued and
		// the last printed value becomes 15.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300); // print iteration info
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl,cl.getRequiredFiles(),fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT); // VM datacenter event
		}
		/*
		 * Estimate cost
		 */
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl,estimatedFinishTime,fileTransferTime);
		// Same catch-up print scheduling as above; updating the last printing clock value keeps
		// later cloudlets from queueing the same times again.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300); // print iteration info
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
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
	 * Shares the array that dataReplicationHS passes to Spea2Optim and printOptimizationInfo
	 * reads; a replacement must keep the six-slot layout set in the constructors.
	 */
	public double[] getCoeffObjFun() {
		return this.coeffObjFunSpea;
	}
	
	public void setCoeffObjFun(double[] coeffObjFun) {
		this.coeffObjFunSpea = coeffObjFun;
	}

	
	/**
	 * Several datacenters writing to the same path thus share one header and each append a row
	 * below it. IO errors are printed and otherwise ignored.
	 */
	protected void initOptimResultFile() {
		if (printOpti) {
			try {
				java.io.File file = new java.io.File(ResultFileOpti);
				if (!file.exists()) {
					OFWriter = new FileWriter(ResultFileOpti);
					OFWriter.append(
							"DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					OFWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes a 0/1 matrix of file origins: a header of VM ids after an empty first cell, then one
	 * row per file, numbered by its position in filelist. Expects every file's origin VM to be
	 * present in vmlist, and overwrites the target file.
	 */
	protected void printOriginalPlacement(List<Vm> vmlist, List<File> filelist) {
		if (printOpti) {
			try {
				int[][] originMatrix = new int[filelist.size()][vmlist.size()];
				int idFile = 0;
				for (File currentFile : filelist) {
					// Marks each file's origin VM, using its position in vmlist as the column index.
					originMatrix[idFile][vmlist.indexOf(originFileVm.get(currentFile.getName()))] = 1;
					idFile++;
				}

				String toAppend = ",";
				for (Vm currentVm : vmlist) {
					toAppend += currentVm.getId() + ",";
				}
				// Strips the trailing comma before ending the header; VM ids 4 and 9 give the
				// header ,4,9.
				toAppend = toAppend.substring(0, toAppend.length() - 1) + "\n";
				for (int i = 0; i < filelist.size(); i++) {
					toAppend += i + ",";
					for (int j = 0; j < vmlist.size(); j++) {
						toAppend += originMatrix[i][j];
						if (j < vmlist.size() - 1) {
							toAppend += ",";
						} else {
							toAppend += "\n";
						}
					}
				}
				OFWriter = new FileWriter(ResultOriginFileStoringVM);
				OFWriter.append(toAppend);
				OFWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same layout as printOriginalPlacement, but it dumps finalIndividual, so after
	 * printOptimizationInfo it shows what the VMs actually hold.
	 */
	protected void printOptimisationPlacement(List<Vm> vmlist, List<File> filelist) {
		if (printOpti) {
			try {
				String toAppend = ",";
				for (Vm currentVm : vmlist) {
					toAppend += currentVm.getId() + ",";
				}
				toAppend = toAppend.substring(0, toAppend.length() - 1) + "\n";
				for (int i = 0; i < filelist.size(); i++) {
					toAppend += i + ",";
					for (int j = 0; j < vmlist.size(); j++) {
						toAppend += finalIndividual[i][j];
						if (j < vmlist.size() - 1) {
							toAppend += ",";
						} else {
							toAppend += "\n";
						}
					}
				}
				OFWriter = new FileWriter(ResultFileStoringVM);
				OFWriter.append(toAppend);
				OFWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime){
		// Rebuilds the matrix from what the VMs actually hold. Here the column is the position in
		// vmlist.
		finalIndividual = new int[filelist.size()][vmlist.size()];
		for (int idVm = 0; idVm < vmlist.size(); idVm++) {
			Vm tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				if (tempVm.contains(filelist.get(idFile))) {
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}
		
		// Coefficients go in as EC max, EC dev and EC mean, then cost max, cost dev and cost mean,
		// following the slot labels set in the constructors.
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunSpea[1],coeffObjFunSpea[2],coeffObjFunSpea[0],
													coeffObjFunSpea[4],coeffObjFunSpea[5],coeffObjFunSpea[3]
													,this,originFileVm);
		
		
		// The six results come back as read, write and storage for energy, then the same three for
		// cost. They are written in storage, read, write order to match the header from
		// initOptimResultFile.
		double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist, vmlist);
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		if (printOpti) {
			DecimalFormat df;
		    // we set the symbols(the symbol you want to use)
		    DecimalFormatSymbols ds = new DecimalFormatSymbols();
		    ds.setDecimalSeparator('.');
			df = new DecimalFormat("####.#########", ds);
			try {
				// Opens in append mode, so each call adds one row under the header.
				OFWriter = new FileWriter(ResultFileOpti, true);
				OFWriter.append(getName() + "," + df.format(execTime) + "," + df.format(ECstorage) + "," + df.format(ECread)
						+ "," + df.format(ECwrite) + "," + df.format(storageCost) + "," + df.format(readCost) + "," + df.format(writeCost) + "\n");
				OFWriter.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}
		
		return false;
	}
	
	
	@Override
	public int getReplicationEventCounter() {
		int totRep = 0;
		HashMap<String,Integer> freqFile = new HashMap<String,Integer>();
		for(Vm currentVm : this.getVmList()) {
			List<String> fileInVm = currentVm.getStorage().getFileNameList();
			for(String fileName : fileInVm) {
				if(!freqFile.containsKey(fileName)) {
					freqFile.put(fileName, 0);
				}else {
					freqFile.put(fileName, freqFile.get(fileName)+1);
				}
			}
		}
		for(int count : freqFile.values()) {
			totRep += count;
		}
		
		return totRep;
	}

	public int getSPEA2ArchiveSize() {
		return SPEA2ArchiveSize;
	}

	public void setSPEA2ArchiveSize(int sPEA2ArchiveSize) {
		SPEA2ArchiveSize = sPEA2ArchiveSize;
	}

	public int getSPEA2PopulationSize() {
		return SPEA2PopulationSize;
	}

	public void setSPEA2PopulationSize(int sPEA2PopulationSize) {
		SPEA2PopulationSize = sPEA2PopulationSize;
	}

	public int getSPEA2Iteration() {
		return SPEA2Iteration;
	}

	public void setSPEA2Iteration(int sPEA2Iteration) {
		SPEA2Iteration = sPEA2Iteration;
	}

	public float getFFNoBnProp() {
		return FFNoBnProp;
	}

	public void setFFNoBnProp(float fFNoBnProp) {
		FFNoBnProp = fFNoBnProp;
	}

	public float getPropECpower() {
		return propECpower;
	}

	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}

	public List<File> getAllFileList() {
		return allFileList;
	}

	public void setAllFileList(List<File> allFileList) {
		this.allFileList = allFileList;
	}
	
	/**
	 * Both adders need allFileList set, by setAllFileList or dataReplicationHS; they append at the
	 * end, so indices already returned by getIdFile stay valid.
	 */
	public boolean addFile (File newFile) {
		return allFileList.add(newFile);
	}

	public boolean addMultipleFile (List<File> newFile) {
		return allFileList.addAll(newFile);
	}
	
	/**
	 * Linear search by name: the first file with an equal name wins and -1 means no match. Because
	 * finalIndividual rows use this index, two files with the same name share a row.
	 */
	protected int getIdFile(File fileToId) {
		for (int i = 0; i < allFileList.size(); i++) {
			if (Objects.equals(allFileList.get(i).getName(), fileToId.getName())) {
				return i;
			}
		}
		return -1;
	}
	
}
