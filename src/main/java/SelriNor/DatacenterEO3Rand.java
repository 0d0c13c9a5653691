package SelriNor;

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
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

/**
 * Datacenter that places three replicas of each file on randomly drawn distinct VMs and logs the
 * resulting energy and cost objectives.
 */
public class DatacenterEO3Rand extends DatacenterReplicaPlacement {
	// VM d'origine pour chaque fichiers
	HashMap<String, Vm> originFileVm;
	// Liste des id de Datacenter
	List<Integer> ListIdDc;
	// Vm représentant chaque Datacenter
	List<Vm> DcRepresentative;
	// Liste des VMs dans chaque Datacenter
	HashMap<Integer, List<Vm>> listOfVmInDc;
	public String ResultFinalOptiOF;
	// Writer pour enregistrer les résultats finals
	public FileWriter OFWriter;
	// Boolean pour savoir si on enregistre les résultats ou pas
	public boolean printOptiOF;
	// Coefficients de la fonction objectif (energie + cout stockage + cout lecture
	// + cout écriture)
	public double[] coeffObjFunSpea = new double[6];
	/**
	 * Defaults to 0.5 and is only read and written through the accessors here.
	 */
	public float propECpower = (float) 0.5;
	// Paramètres de l'algorithme
	public double[] tempParamModif = new double[2];

	public DatacenterEO3Rand(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
		// Rewrites the result path so the summary file sits beside it, in the first directory
		// level under the one matching "3Rand"; if the pattern does not match, the path is kept
		// unchanged and the summary overwrites nothing new but appends to that same file.
		ResultFinalOptiOF = wayToResult.replaceAll("(3Rand\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		printOptiOF = print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		// A datacenter without processing elements could never run a cloudlet, so construction
		// fails early.
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

	}

	public DatacenterEO3Rand(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		ResultFinalOptiOF = wayToResult.replaceAll("(3Rand\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		printOptiOF = print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<>());
		setSchedulingInterval(schedulingInterval);
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}

	/********************************************************************************************************
	 ***************************************** DATA REPLICATION ********************************************* 
	 ********************************************************************************************************/
	@Override
	public void sendVms(List<Vm> vmlist) {
		super.sendVms(vmlist);
		// Origins must be captured before replication moves files, because the replication step
		// looks up the source VM of each file here.
		getOrigin(vmlist);
		getDcId(vmlist);
	}

	@Override
	public void getOrigin(List<Vm> vmlist) {
		// If a file name sits on several VMs, the last VM in list order becomes its origin.
		HashMap<String, Vm> result = new HashMap<>();
		Storage currentStor;

		for (Vm vm : vmlist) {
			if (vm.getStorage().getFileNameList().size() > 0) {
				currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()) {
					result.put(fileName, vm);
				}
			}
		}
		originFileVm = result;
	}

	/**
	 * Groups VMs by datacenter, keyed as region * 10 + subRegion; for example region 2, subregion
	 * 3 gives 23. Keys stay distinct only while subRegion is below 10.
	 */
	@Override
	public void getDcId(List<Vm> vmlist) {
		List<Integer> ListIdDc = new ArrayList<>();
		List<Vm> DcRepre = new ArrayList<>();
		HashMap<Integer, List<Vm>> VmDc = new HashMap<>();
		int IdDc;

		for (Vm vm : vmlist) {
			IdDc = vm.getRegion() * 10 + vm.getSubRegion();
			if (!ListIdDc.contains(IdDc)) {
				VmDc.put(IdDc, new ArrayList<Vm>());
				ListIdDc.add(IdDc);
				// The first VM met for each datacenter becomes its representative.
				DcRepre.add(vm);
			}
			VmDc.get(IdDc).add(vm);
		}
		this.ListIdDc = ListIdDc;
		this.DcRepresentative = DcRepre;
		this.listOfVmInDc = VmDc;
	}

	@Override
	/**
	 * Places three replicas of each file on randomly chosen distinct VMs that have
	 * enough available space, then removes the file from every other VM.
	 * 
	 * @param vmlist   List of deployed virtual machines
	 * @param filelist List of files
	 */
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		// Fixes the weights before the objective is evaluated; printOptimizationInfo passes them
		// to ObjectifFunction in a different order, so index meaning is set by these comments, not
		// by position.
		coeffObjFunSpea[0] = 1; // Energy storage
		coeffObjFunSpea[1] = 100; // Cost Write
		coeffObjFunSpea[2] = 1; // cost read
		coeffObjFunSpea[3] = 1; // cost storage
		coeffObjFunSpea[4] = 100; // Energy read
		coeffObjFunSpea[5] = 1; // Energy write

		long BigStart = System.currentTimeMillis();

		initOptimResultFile();
		// Row per file, column per VM; 1 marks a chosen replica. Columns are list positions, not
		// VM ids.
		finalIndividual = new int[filelist.size()][vmlist.size()];
		int tempIdFile;
		int chosenVmId;
		Vm src;
		Vm tgt;
		File tempFile;
		Vm tempVm;
		int totalSize;
		int idVm;
		List<Integer> listChosenVm;
		double replicationTime;

		// Pour chaque fichier, on sélectionne aléatoirement 3 VMs cibles distinctes
		Random rng = new Random();
		for (int idFile = 0; idFile < filelist.size(); idFile++) {
			tempFile = filelist.get(idFile);

			listChosenVm = new ArrayList<>();
			int nbTime = 0;
			List<Integer> triedVm = new ArrayList<>();
			// Loops until three distinct fitting VMs are found or every VM has been tried, so
			// fewer than three VMs, or too little space, places fewer than three replicas.
			while (nbTime < 3 && triedVm.size() < vmlist.size()) {
				// Needed space is this file plus every file assigned to the candidate VM but not yet
				// stored on it, compared with its currently available space.
				totalSize = tempFile.getSize();
				chosenVmId = rng.nextInt(vmlist.size());
				if (!triedVm.contains(chosenVmId))
					triedVm.add(chosenVmId);
				for (tempIdFile = 0; tempIdFile < filelist.size(); tempIdFile++) {
					if (finalIndividual[tempIdFile][chosenVmId] == 1
							&& !vmlist.get(chosenVmId).contains(filelist.get(tempIdFile)))
						totalSize += filelist.get(tempIdFile).getSize();
				}
				if ((!listChosenVm.contains(chosenVmId)) && !(totalSize > vmlist.get(chosenVmId).getStorage().getAvailableSpace())) {
					listChosenVm.add(chosenVmId);
					finalIndividual[idFile][chosenVmId] = 1;

					// The file must have an origin recorded by getOrigin, otherwise src is null at
					// the id comparison.
					src = originFileVm.get(tempFile.getName());
					tgt = vmlist.get(chosenVmId);
					tgt.addFile(tempFile);

					// Coût du transfert depuis la VM d'origine si la cible est une autre VM
					if ((tgt.getId() != src.getId())) {
						replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId())
								+ tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());
						energyConsumedReplicationAnotherVM(src, tgt, tempFile.getSize(), replicationTime);
						if (src.getRegion() == tgt.getRegion())
							if (src.getSubRegion() == tgt.getSubRegion())
								incrementIntraDatacenterTransfer(tempFile.getSize(), src);
							else
								incrementIntraRegionTransfer(tempFile.getSize(), src);
						else
							incrementInterRegionTransfer(tempFile.getSize(), src);
					}
					nbTime ++;
				}
			}

			// Removes any copy left on a VM that was not chosen, including the origin, so only the
			// selected replicas remain.
			for (idVm = 0; idVm < vmlist.size(); idVm++) {
				tempVm = vmlist.get(idVm);
				if (tempVm.contains(tempFile) && finalIndividual[idFile][idVm] == 0) {
					tempVm.getStorage().deleteFile(tempFile);
				}
			}
		}
		// Time is measured from the start of the method, so it includes the result file setup.
		printOptimizationInfo(vmlist, filelist, System.currentTimeMillis() - BigStart);
	}

	/********************************************************************************************************
	 *************************************** CloudLet Submission ********************************************** 
	 ********************************************************************************************************/
	@Override
	/**
	 * Submits the cloudlet to the VM's scheduler with the total transfer time of
	 * its required files. This method also adds few helpful debugging lines to be
	 * printed for debugging purposes.
	 *
	 * @param cl                  Cloudlet
	 * @param vm                  VM
	 * @param fileTransferTime    time needed for required file transfer
	 * @param estimatedFinishTime estimated execution time
	 */
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler;
		scheduler = vm.getCloudletScheduler();
		// The list of per-file times is summed into the single delay passed to the scheduler.
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);		
		
		
		// Only a finite, positive estimate schedules a datacenter event and is checked against the
		// response-time objective.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The estimate is replaced by the scheduler's own value, which the printing below relies
		// on.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		this.printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		// Schedule one printing event per time step up to the cloudlet's finish time
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(this.getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	@Override
	/**
	 * Submits the cloudlet to the VM's scheduler with the predicted transfer time
	 * of its required files. This method also adds few helpful debugging lines to
	 * be printed for debugging purposes.
	 *
	 * @param cl Cloudlet
	 * @param vm VM
	 */
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler;
		scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				incrementNumberOfSLABreach();
			}
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		// Schedule one printing event per time step up to the cloudlet's finish time
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {
			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(this.getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	/********************************************************************************************************
	 ***************************************** RESULT PRINTING ********************************************** 
	 ********************************************************************************************************/
	protected void initOptimResultFile() {
		// The header is written only when the file is absent, so repeated runs append rows to one
		// file.
		if (printOptiOF) {
			try {
				java.io.File file = new java.io.File(ResultFinalOptiOF);
				if (!file.exists()) {
					OFWriter = new FileWriter(ResultFinalOptiOF);
					OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					OFWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/********************************************************************************************************
	 ******************************************* MISC FUNCTION *********************************************** 
	 ********************************************************************************************************/
	@Override
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
		ObjectifFunction OF;
		double ECstorage;
		double ECread;
		double ECwrite;
		double readCost;
		double writeCost;
		double storageCost;

		// Rebuilt from actual VM contents rather than reused, so any placement method reports what
		// really ended up stored.
		finalIndividual = new int[filelist.size()][vmlist.size()];
		Vm tempVm;
		for (int idVm = 0; idVm < vmlist.size(); idVm++) {
			tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				if (tempVm.contains(filelist.get(idFile)))
					finalIndividual[idFile][idVm] = 1;
			}
		}

		OF = new ObjectifFunction(coeffObjFunSpea[1], coeffObjFunSpea[2], coeffObjFunSpea[0], coeffObjFunSpea[4],
				coeffObjFunSpea[5], coeffObjFunSpea[3], this, originFileVm);
		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);

		ECread = objectifValues[0];
		ECwrite = objectifValues[1];
		ECstorage = objectifValues[2];
		readCost = objectifValues[3];
		writeCost = objectifValues[4];
		storageCost = objectifValues[5];

		// Objectives are always computed, but false is returned when printing is disabled or
		// writing fails.
		if (printOptiOF) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// Forces a dot separator so values stay valid CSV fields whatever the default locale.
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			try {
				OFWriter = new FileWriter(ResultFinalOptiOF, true);
				OFWriter.append(getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + "," 
							+ dft.format(ECread) + "," + dft.format(ECwrite) + "," + dft.format(storageCost) + ","
							+ dft.format(readCost) + "," + dft.format(writeCost) + "\n");
				OFWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	@Override
	public double[] getTempParamModif() {
		return tempParamModif;
	}

	@Override
	public void setTempParamModif(double[] tempParamModif) {
		this.tempParamModif = tempParamModif;
	}

	public float getPropECpower() {
		return propECpower;
	}

	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}

}
