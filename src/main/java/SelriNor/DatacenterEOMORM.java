/*
 * Runs a datacenter that submits cloudlets to VMs with energy and SLA accounting, and searches for
 * a file-to-VM replica placement with a clone-and-mutate evolutionary loop. sendVms records which
 * VM first holds each file, and setFailureProb must supply per-VM failure probabilities before
 * dataReplicationMORM runs. Each generation ranks candidate matrices by fitness, clones and
 * mutates them, drops infeasible ones and keeps the best populationSize. The winning matrix is
 * applied by copying files to VMs, charging replication energy and counting transfers by region.
 * The placement found in the VMs is then scored by ObjectifFunction and optionally appended as a
 * CSV row.
 */
package SelriNor;

import Heterogeneity.DatacenterHet;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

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
 * DatacenterEO est classe fondamentale de simulation pour la partie serveur
 */
public class DatacenterEOMORM extends DatacenterHet {

	/**
	 * Outside and inside temperatures, used only as the ratio in qFact. The defaults 30 and 20
	 * give a cooling multiplier of 1.5 on energy.
	 */
	private double tempOut;
	private double tempIn;

	// parameters for GA
	private float percSupp;
	private int numberNodes;
	/**
	 * Iteration count of the optimization loop; the mutation rate also decays with t divided by
	 * this value.
	 */
	private int numberGeneration;
	private int cloneRate;
	private int populationSize;
	private int nonUni;
	private int numFile;
	private int numVm;
	/**
	 * Replica matrix: row i is the file at index i of filelist, column j is the VM at index j of
	 * vmlist, and 1 marks a replica. dataReplicationMORM sets it to the best candidate, then
	 * printOptimizationInfo rebuilds it from actual VM contents.
	 */
	int[][] finalIndividual;
	/**
	 * Indexed by VM position in vmlist and needs at least numVm entries. It is read in
	 * objectifFunction, so it must be set before dataReplicationMORM.
	 */
	private float[] failureProb;
	/**
	 * One weight per value returned by objectifFunction, in the same order; getIndividualFitness
	 * takes their weighted sum.
	 */
	private float[] propVariable = new float[5];
	
	/**
	 * CSV path derived from wayToResult in the printing constructors; it stays null with the first
	 * constructor.
	 */
	public String ResultFinalOptiOF;
	public FileWriter OFWriter;
	public boolean printOptiOF;
	/**
	 * Maps a file name to the VM that held it when sendVms ran; dataReplicationMORM uses it as the
	 * replication source.
	 */
	HashMap<String,Vm> originFileVm;

	/**
	 * Passed only to ObjectifFunction in printOptimizationInfo, not to the fitness used during the
	 * search.
	 */
	public double[] coeffObjFunGa = new double[6]; // unavailability, serviceTime, loadVariance, energy consumption,
											// meanLat, TCO

	/**
	 * Allocates a new DatacenterEOMORM object.
	 * 
	 * @param name               the name to be associated with the entity
	 * @param characteristics    an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the vmAllocationPolicy
	 * @param schedulingInterval the scheduling interval to process each cloudlet
	 *                           received
	 * @param nbVmPerHost        the number of VMs per host
	 * @throws Exception when this entity has <tt>zero</tt> number of PEs
	 *                   (Processing Elements). <br>
	 *                   No PEs mean the Cloudlets can't be processed.
	 */
	public DatacenterEOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost) throws Exception {
		// Printing is off and the path is empty here, so initOptimResultFile and
		// printOptimizationInfo never write a file for this constructor.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		// Each host is linked back to this datacenter before any VM is placed on it.
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		// Setting the defaults last lets later setter calls override them.
		setMORMVariables();

	}

	/**
	 * Same as the next constructor apart from parameter order. The regex turns a path such as
	 * out/MORM1/run/res.csv into out/MORM1/run/finalOptiOF.csv; a path with no match is left as
	 * is.
	 */
	public DatacenterEOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost,boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		
		//result path
		ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		printOptiOF = print;

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		setMORMVariables();

	}

	/**
	 * The regex keeps the MORM folder and the folder under it and swaps the file name for
	 * finalOptiOF.csv.
	 */
	public DatacenterEOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, boolean print, String wayToResult, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost,print, wayToResult);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
		
		//result path
		ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		printOptiOF = print;

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		setMORMVariables();

	}

	/**
	 * With percSupp 0 the suppression step keeps every ranked individual. Each generation, 20
	 * survivors times cloneRate 10 gives 200 mutants. The five weights of 0.2 add up to 1.
	 */
	private void setMORMVariables() {

		this.percSupp = (float) 0.0;
		this.tempOut = 30.0;
		this.tempIn = 20.0;
		this.numberGeneration = 600;
		this.cloneRate = 10;
		this.populationSize = 20;
		this.nonUni = 2;
		// theta 0.2 0.2 0.2 0.2 0.2
		for (int i = 0; i < 5; i++) {
			// Each objective is weighted by its own propVariable entry.
			this.propVariable[i] = (float) 0.2;
		}

		// alpha
		coeffObjFunGa[0] = 1.0; // unavailability

		coeffObjFunGa[1] = 100.0; // serviceTime

		coeffObjFunGa[2] = 1.0; // loadVariance

		coeffObjFunGa[3] = 1.0; // energyConsumption

		coeffObjFunGa[4] = 100.0; // latency

		coeffObjFunGa[5] = 1.0; // TCO cost

	}

	/**
	 * Estimates energy, then applies the SLA check and completion event using the caller's
	 * estimate before submission. The scheduler's own estimate then replaces it for logging and
	 * tick scheduling.
	 */
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		// 执行并更新参数
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = this.getTotalTransferTime(fileTransferTime);
		// energy proc
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Zero, negative or infinite estimates send no completion event and count no SLA breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// From here on estimatedFinishTime is the scheduler's value, not the caller's.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		
		
		// One tag-300 event is scheduled per whole second not yet covered. For example, with clock
		// 10, last value 12 and estimate 5.3, delays 2 to 5 are scheduled and the last value
		// becomes 16.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {

			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	/**
	 * Predicts transfer time itself and submits first, so the SLA check and completion event use
	 * the scheduler's estimate.
	 */
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		// 执行并更新参数
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

		// 日志
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > getLastPrintingClockValue()) {

			for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				schedule(getId(), i, 300);
			}
			setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}
	}

	/**
	 * data replication
	 */
	public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist) {
		
		// The CSV header must exist before printOptimizationInfo appends a row.
		this.initOptimResultFile();
		
		long BigStart;
		BigStart = System.currentTimeMillis();
		int t = 0;
		// Every helper sizes its loops by these fields, not by list sizes, so they must be set
		// before any helper is called.
		numFile = filelist.size();
		numVm = vmlist.size();

		List<int[][]> finalListIndividuals;
		finalListIndividuals = initialPopulationGeneration(vmlist, filelist);

		// Each pass ranks, keeps, clones, mutates, filters and re-ranks, then merges survivors
		// with feasible mutants into the next population.
		while (t < numberGeneration) {
			System.out.print(t + "-");
			TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
			List<int[][]> listHighIndividual = suppressIndividuals(fitness1);
			// Clones are deep copies because mutation flips cells in place; this leaves
			// listHighIndividual unchanged for the final merge.
			List<int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);

			List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals, vmlist, filelist, t);
			// Mutation can leave a file with no replica or overfill a VM, so such matrices are
			// dropped here.
			List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals, vmlist, filelist);

			TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(feasibleIndividuals, vmlist, filelist);
			List<int[][]> listHighFeasibleIndividuals = suppressIndividuals(fitness2);

			// The next population can be smaller than populationSize if few individuals survive.
			finalListIndividuals = individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmlist,
					filelist);

			t = t + 1;
		}

		TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
		// The TreeMap is in ascending fitness order, so lastKey gives the best matrix.
		finalIndividual = fitness1.get(fitness1.lastKey());
		System.out.println();

		for (int i = 0; i < numFile; i++) {
			File tempFile = filelist.get(i);
			// Every file must have been in some VM's storage when sendVms ran; otherwise src is
			// null and getId throws.
			Vm src = originFileVm.get(tempFile.getName());
			for (int j = 0; j < numVm; j++) {
				if (finalIndividual[i][j] == 1) {
					// A replica on the origin VM is just added. Any other VM is charged delay plus
					// size over bandwidth, e.g. 0.1 + 100/50 = 2.1.
					if (src.getId() == vmlist.get(j).getId()) {
						vmlist.get(j).addFile(filelist.get(i));
					} else { // replication on another vm
						Vm tgt = vmlist.get(j);
						// replication
						tgt.addFile(tempFile);
						// time
						double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId())
								+ tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());
						// set cost
						energyConsumedReplicationAnotherVM(originFileVm.get(filelist.get(i).getName()), vmlist.get(j),
								filelist.get(i).getSize(), replicationTime);
						// set the number of file transfer
						if (src.getRegion() == tgt.getRegion()) {
							// Transfers are counted as intra-datacenter when region and subregion
							// match, intra-region when only the region matches, and inter-region
							// otherwise.
							if (src.getSubRegion() == tgt.getSubRegion()) {
								this.incrementIntraDatacenterTransfer(tempFile.getSize(), src);
							} else {
								this.incrementIntraRegionTransfer(tempFile.getSize(), src);
							}
						} else {
							this.incrementInterRegionTransfer(tempFile.getSize(), src);
						}
					}
				}
			}
			System.out.println();
		}
		// Elapsed time is in milliseconds and covers the search and the replication.
		printOptimizationInfo(vmlist, filelist, (System.currentTimeMillis() - BigStart));
		
	}

	/**
	 * initialPopulationGeneration
	 */
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
		// Individual k draws cells with probability (k+1)*0.8/(populationSize+1). With 20 that
		// runs from about 0.038 to 0.762, so density varies across the population.
		float stepRandom = (float) 0.8 / (populationSize + 1);
		float levelRandom = stepRandom;
		int[][] individual = new int[numFile][numVm];
		List<int[][]> listIndividuals = new ArrayList<int[][]>();

		for (int i = 0; i < populationSize; i++) {
			boolean check = false;
			// Draws are repeated at the same probability until one passes checkConstraint; there
			// is no retry limit.
			while (check != true) {
				individual = generateRandomIndividual(numVm, numFile, levelRandom);
				check = checkConstraint(individual, vmlist, filelist);
			}
			listIndividuals.add(individual);
			levelRandom += stepRandom;
		}
		return listIndividuals;
	}

	/**
	 * generate Individual
	 */
	protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
		// Each cell is 1 with probability proba. A file row left empty gets one random VM, so
		// numberNode must be positive for nextInt.
		int[][] individual = new int[numberfile][numberNode];
		Random rng = new Random();
		for (int i = 0; i < numberfile; i++) {
			int fileCount = 0;
			for (int j = 0; j < numberNode; j++) {
				float val = rng.nextFloat();
				if (val < proba) {
					individual[i][j] = 1;
					fileCount++;
				} else {
					individual[i][j] = 0;
				}
			}
			if (fileCount == 0) {// Ensure each file generates at least one replica
				int chosenVm = rng.nextInt(numberNode);
				individual[i][chosenVm] = 1;
			}
		}
		return individual;
	}

	/**
	 * remove unfeasible Individuals
	 */
	protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList) {
		// Keeps input order and may return fewer matrices, or none.
		List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
		for (int[][] individual : listIndividuals) {
			if (checkConstraint(individual, vmList, fileList)) {
				listFeasibleIndividuals.add(individual);
			}
		}
		return listFeasibleIndividuals;
	}

	/**
	 * check constraint demanded
	 */
	protected boolean checkConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// Feasibility rules: every file must keep at least one replica, and for each VM, the summed
		// size of the files assigned to it must not exceed the VM's size. Region spread is not
		// checked here.
		for (int j = 0; j < numFile; j++) {
			// The loop bounds come from the numFile and numVm fields, so individual must be at
			// least numFile by numVm.
			int replicas = 0;
			for (int i = 0; i < numVm; i++) {
				replicas += individual[j][i];
			}
			if (replicas == 0) {
				return false;
			}
		}
		for (int i = 0; i < numVm; i++) {
			// Sizes are added as int, and the total is compared with VM i's size.
			int totalFileSize = 0;
			for (int j = 0; j < numFile; j++) {
				if (individual[j][i] == 1) {
					totalFileSize += filelist.get(j).getSize();
				}
			}
			if (totalFileSize > vmlist.get(i).getSize()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * global objective function containing mean file unavailability,mean service
	 * time, load variance, energy consumption and mean latency
	 */
	protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// Returns unavailability, service time, load standard deviation, energy and latency, in
		// the order of propVariable.
		double[] objectifValues = new double[5];
		double fileUnavailability = 0;
		double serviceTime = 0;
		double totalLoad = 0;
		double sqMean = 0;
		double energyCon = 0;
		// qFact = 1/(tempOut/tempIn − 1). With 30 and 20 that is 1/(1.5 − 1) = 2, and the energy
		// multiplier 1 + 1/qFact is 1.5. Equal temperatures make qFact infinite and the multiplier
		// 1.
		double qFact = 1 / (tempOut / tempIn - 1);
		double meanLat = 0;
		// Latency of every replica uses the link between the first and last VM of the list.
		int vm1 = vmlist.get(0).getId();
		int vm2 = vmlist.get(vmlist.size() - 1).getId();
		double[] fileRepl = new double[numFile];
		double[] vmsload = new double[numVm];

		for (int i = 0; i < numFile; i++) {
			double nodeUnavailability = 1;
			fileRepl[i] = 0;
			for (int j = 0; j < numVm; j++) {
				if (individual[i][j] > 0) {
					// A file is unavailable only if all its holders fail: holders with 0.1 and 0.2
					// give 0.02.
					nodeUnavailability = nodeUnavailability * (double) (individual[i][j] * failureProb[j]);
				}
				fileRepl[i] += individual[i][j];
			}

			fileUnavailability = fileUnavailability + nodeUnavailability;
		}

		for (int j = 0; j < numVm; j++) {
			vmsload[j] = 0;
			// time = size / hddThroughput + size / ramBandThroughput + size / nicBandthroughput
			// load = time * power
			for (int i = 0; i < numFile; i++) {

				// Sizes are scaled by 1/(numVm*numFile). With 4 VMs and 5 files, a 100 file counts
				// as 5.
				double fileSize = individual[i][j] * filelist.get(i).getSize()
						* (1.0 / (numVm * numFile));
				double load = fileSize / getHddReadThput() + fileSize / getRamThput() + fileSize / getNicThput();

				vmsload[j] = vmsload[j] + load;
				// (1+1/(tempOut/tempIn-1))*energyConsumption adds the energy consumed by cooling
				// to maintain the datacenter in a cold state
				energyCon = energyCon + load * (getMaxPowerNode() - getIdlePowerNode() + getIdlePowerNode());
				// Dividing by 1/numFile multiplies by numFile, so each replica adds size/numVm
				// read time.
				serviceTime = serviceTime + (fileSize / getHddReadThput() + fileSize / getRamThput()
						+ fileSize / getNicThput()) / (1.0 / numFile);
			}

			totalLoad = totalLoad + vmsload[j];
		}

		// Both branches loop up to the larger of numVm and numFile and build the same sums; they
		// differ only in loop shape.
		if (vmsload.length > numFile) {
			for (int i = 0; i < vmsload.length; i++) {
				// Sample variance with numVm−1, so at least two VMs are needed for a finite
				// result.
				sqMean += Math.pow(vmsload[i] - (totalLoad / numVm), 2) / (numVm - 1);
				if (i < numFile) {
					double latVm = 0;
					for (int j = 0; j < numVm; j++) {
						double fileSize = filelist.get(i).getSize();
						latVm = latVm + individual[i][j]
								* (fileSize / NetworkTopology.getBandwidth(vm1, vm2) + NetworkTopology.getDelay(vm1, vm2)
										+ fileSize / getNicThput())
								* 1 / (numVm * numFile);
					}
					// Per-file latency is divided by its replica count; feasible matrices have at
					// least one replica per file.
					meanLat += 1 / fileRepl[i] * latVm;
				}
			}
		} else {
			for (int i = 0; i < numFile; i++) {
				double latVm = 0;
				for (int j = 0; j < numVm; j++) {
					double fileSize = filelist.get(i).getSize();
					latVm = latVm + individual[i][j]
							* (fileSize / NetworkTopology.getBandwidth(vm1, vm2) + NetworkTopology.getDelay(vm1, vm2)
									+ fileSize / getNicThput())
							* 1 / (numVm * numFile);
				}
				meanLat += 1 / fileRepl[i] * latVm;
				if (i < vmsload.length) {
					sqMean += Math.pow(vmsload[i] - (totalLoad / numVm), 2) / (numVm - 1);
				}
			}
		}

		objectifValues[0] = fileUnavailability / numFile;
		objectifValues[1] = serviceTime / (numFile);
		objectifValues[2] = Math.sqrt(sqMean);
		// Energy is scaled by 1 + 1/qFact to account for cooling.
		objectifValues[3] = (1 + 1 / (qFact)) * energyCon;
		objectifValues[4] = (meanLat / numFile);
		return objectifValues;
	}

	/**
	 * compute the mean file unavailability
	 */
	protected double meanFileUnavailability(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// Gives the same value as objectifFunction's first output.
		double fileUnavailability = 0;
		for (int i = 0; i < numFile; i++) {
			double nodeUnavailability = 1;
			for (int j = 0; j < numVm; j++) {
				if (individual[i][j] > 0) {
					nodeUnavailability = nodeUnavailability * (double) (individual[i][j] * failureProb[j]);
				}
			}
			fileUnavailability = fileUnavailability + nodeUnavailability;
		}
		return fileUnavailability / numFile;
	}

	/**
	 * compute the mean serviceTime
	 */
	protected double meanServiceTime(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// Each term reduces to size/numVm over the three throughputs, the same as
		// objectifFunction's second output.
		double serviceTime = 0;
		for (int i = 0; i < numFile; i++) {
			for (int j = 0; j < numVm; j++) {
				double file = individual[i][j] * filelist.get(i).getSize() * (1.0 / (numVm * numFile))
						/ (1.0 / numFile);
				serviceTime += file / getHddReadThput() + file / getRamThput() + file / getNicThput();
			}
		}
		return serviceTime / numFile;
	}

	/**
	 * compute the load variance
	 */
	protected double loadVariance(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// Despite the name, the result is the square root of the sample variance, matching
		// objectifFunction's third output.
		double totalLoad = 0;
		double sqMean = 0;
		double[] load = new double[numVm];
		for (int j = 0; j < numVm; j++) {
			load[j] = 0;
			// time = size / hddThroughput + size / ramBandThroughput + size / nicBandthroughput
			for (int i = 0; i < numFile; i++) {
				double file = individual[i][j] * filelist.get(i).getSize() * (1.0 / (numVm * numFile));
				load[j] = load[j] + file / getHddReadThput() + file / getRamThput() + file / getNicThput();
			}
			totalLoad += load[j];
		}
		for (double vmLoad : load) {
			sqMean += Math.pow(vmLoad - totalLoad / numVm, 2) / (numVm - 1);
		}
		return Math.sqrt(sqMean);
	}

	/**
	 * compute the energy consumption
	 */
	protected double energyConsumption(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double energyCon = 0;
		// Same computation and cooling multiplier as objectifFunction's fourth output.
		double qFact = 1 / (tempOut / tempIn - 1);
		for (int j = 0; j < numVm; j++) {
			for (int i = 0; i < numFile; i++) {
				double file = individual[i][j] * filelist.get(i).getSize() * (1.0 / (numVm * numFile));
				double load = file / getHddReadThput() + file / getRamThput() + file / getNicThput();
				energyCon = energyCon + load * (getMaxPowerNode() - getIdlePowerNode() + getIdlePowerNode());
			}
		}
		return (1 + 1 / (qFact)) * energyCon;
	}

	/**
	 * compute the mean latency
	 */
	protected double meanLatency(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double meanLat = 0;
		// Unlike objectifFunction, this uses these two fixed ids for every replica's bandwidth and
		// delay.
		int vm1 = 11001;
		int vm2 = 21001;
		double[] fileRepl = new double[numFile];
		for (int i = 0; i < numFile; i++) {
			fileRepl[i] = 0;
			for (int j = 0; j < numVm; j++) {
				fileRepl[i] += individual[i][j];
			}
		}
		for (int i = 0; i < numFile; i++) {
			double latVm = 0;
			for (int j = 0; j < numVm; j++) {
				double fileSize = filelist.get(i).getSize();
				latVm = latVm + individual[i][j]
						* (fileSize / NetworkTopology.getBandwidth(vm1, vm2)
								+ NetworkTopology.getDelay(vm1, vm2) + fileSize / getNicThput())
						* 1 / (numVm * numFile);
			}
			meanLat += 1 / fileRepl[i] * latVm;
		}
		return meanLat / (numFile);
	}

	/**
	 * get a list of sorted individuals and associated fitnesses
	 */
	protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist,
			List<File> filelist) {
		// Keys are fitness values kept in ascending order, so lastKey is always the best
		// individual.
		TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
		for (int[][] individual : listIndividuals) {
			double fit = getIndividualFitness(individual, vmlist, filelist);
			// shift equal fitnesses so that no individual is overwritten
			while (fitness.containsKey(fit) == true) {
				// A tie moves the key up by 0.00001, e.g. a second 0.5 goes to 0.50001. When that
				// addition does not raise the value (NaN or infinity), the key steps down instead,
				// so the loop still ends.
				double next = fit + 0.00001;
				fit = (next > fit) ? next : Math.nextDown(Double.isNaN(fit) ? Double.MAX_VALUE : fit);
			}
			fitness.put(fit, individual);
		}
		return fitness;
	}

	/**
	 * get an individual fitness
	 */
	protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// Fitness is the reciprocal of the weighted objective sum, so lower costs score higher: a
		// weighted sum of 4 gives 0.25.
		double fit = 0;
		double[] tof;
		tof = objectifFunction(individual, vmlist, filelist);
		for (int i = 0; i < tof.length; i++) {
			fit = fit + propVariable[i] * tof[i];
		}
		return 1 / fit;
	}

	protected List<int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness) {
		// Twenty entries with percSupp 0.25 keep round(15.0) = 15. Removing from the map empties
		// it of the kept entries and returns them best-first.
		int nbLeft = Math.round(fitness.size() * (1 - percSupp));
		List<int[][]> highFitIndividuals = new ArrayList<int[][]>();
		for (int i = 0; i < nbLeft; i++) {
			highFitIndividuals.add(fitness.remove(fitness.lastKey()));
		}
		return highFitIndividuals;
	}

	/**
	 * clone the high-fitness individuals
	 */
	protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual) {
		// Each survivor yields cloneRate independent copies, so 20 survivors give 200 matrices.
		List<int[][]> clonedIndividuals = new ArrayList<int[][]>();
		for (int i = 0; i < listIndividual.size(); i++) {
			for (int j = 0; j < cloneRate; j++) {
				int[][] clonedIndividual = new int[numFile][numVm];
				int[][] tempIndividual = listIndividual.get(i);
				for (int idFile = 0; idFile < numFile; idFile++) {
					for (int idNode = 0; idNode < numVm; idNode++) {
						clonedIndividual[idFile][idNode] = tempIndividual[idFile][idNode];
					}
				}
				clonedIndividuals.add(clonedIndividual);
			}
		}
		return clonedIndividuals;
	}

	protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual, List<Vm> vmList, List<File> fileList,
			int t) {
		List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
		// Fitness is computed once per matrix before any flip. Late generations mutate less,
		// because the exponent (1 − t/G)^nonUni tends to 0 and the random factor tends to 1 − 1 =
		// 0.
		Random rng = new Random();
		for (int[][] individual : listIndividual) {
			double fitness = getIndividualFitness(individual, vmList, fileList);
			for (int i = 0; i < numFile; i++) {
				for (int j = 0; j < numVm; j++) {
					// The chance scales with exp(−fitness), so flips need fitness at or below ln
					// 2, about 0.693. At t=0 with fitness 0.1 this gives 0.905*(1−r), which
					// reaches 0.5 when r ≤ 0.447.
					double pm = Math.exp(-1 * fitness)
							* (1 - Math.pow(rng.nextFloat(), Math.pow(1 - (double) t / numberGeneration, nonUni)));
					if (pm >= 0.5) {
						// Toggles 0 and 1 directly in the cloned array.
						individual[i][j] = Math.abs(individual[i][j] - 1);
					}
				}
			}
			mutatedIndividuals.add(individual);
		}
		return mutatedIndividuals;
	}

	protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual,
			List<int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList) {
		// Fitness is recomputed because suppressIndividuals emptied the earlier maps.
		TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual, vmList, fileList);
		TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual, vmList, fileList);
		List<int[][]> listFinalIndividual = new ArrayList<int[][]>();
		// This merges the two sorted maps by always taking the currently best head. If the combined
		// size is below populationSize, the merge stops when both are empty.
		for (int a = 0; a < populationSize; a++) {
			if (fitness1.isEmpty() && fitness2.isEmpty()) break;
			if (fitness1.isEmpty()) {
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
			} else if (fitness2.isEmpty()) {
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			} else if (fitness1.lastKey() > fitness2.lastKey()) {
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			} else {
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
			}
		}
		return listFinalIndividual;
	}

	public int getNumberNodes() {
		return numberNodes;
	}

	public void setNumberNodes(int numberNodes) {
		this.numberNodes = numberNodes;
	}

	public float[] getFailureProb() {
		return failureProb;
	}

	public void setFailureProb(float[] failureProb) {
		this.failureProb = failureProb;
	}

	public int getNumberGeneration() {
		return numberGeneration;
	}

	public void setNumberGeneration(int numberGeneration) {
		this.numberGeneration = numberGeneration;
	}

	public int getCloneRate() {
		return cloneRate;
	}

	public void setCloneRate(int cloneRate) {
		this.cloneRate = cloneRate;
	}

	public int getPopulationSize() {
		return populationSize;
	}

	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	public int getNonUni() {
		return nonUni;
	}

	public void setNonUni(int nonUni) {
		this.nonUni = nonUni;
	}

	public float[] getPropVariable() {
		return propVariable;
	}

	public void setPropVariable(float[] propVariable) {
		this.propVariable = propVariable;
	}

	public double getTempOut() {
		return tempOut;
	}

	public void setTempOut(double tempOut) {
		this.tempOut = tempOut;
	}

	public double getTempIn() {
		return tempIn;
	}

	public void setTempIn(double tempIn) {
		this.tempIn = tempIn;
	}

	@Override
	public int getReplicationEventCounter() {
		// Counts replicas beyond the first for each file: a file on 3 VMs adds 2. It needs
		// finalIndividual and the last numFile and numVm.
		int totalRep = 0;
		for (int i = 0; i < numFile; i++) {
			int fileRep = 0;
			for (int j = 0; j < numVm; j++) {
				fileRep += finalIndividual[i][j];
			}
			totalRep += (fileRep - 1);
		}
		return totalRep;
	}
	
	protected void initOptimResultFile() {
		// The header is written only when the file is absent, so later runs append rows under one
		// header.
		if(printOptiOF) {
			try {
				java.io.File file = new java.io.File(ResultFinalOptiOF);
				if(!file.exists()) {
					OFWriter = new FileWriter(ResultFinalOptiOF);
					OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					OFWriter.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void sendVms(List<Vm> vmlist){
		// The base class sends the VMs first; then file origins are recorded from the VMs' current
		// storage.
		super.sendVms(vmlist);
		this.getOrigin(vmlist);
	}
	
	public void getOrigin(List<Vm> vmlist){
		
		// If a file name appears on several VMs, the one later in vmlist is kept.
		HashMap<String,Vm> result = new HashMap<>();
		//traversing the VM List
		for(Vm vm : vmlist) {
			//if there exist at least a file in the vm
			if (vm.getStorage().getFileNameList().size() > 0) {
				Storage currentStor = vm.getStorage();
				for (String fileName:currentStor.getFileNameList()) {
					result.put(fileName,vm);
				}
			}
		}
		originFileVm = result;
	}

	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
		
		// Built from what the VMs hold after replication, so it includes files already present.
		this.finalIndividual = new int[filelist.size()][vmlist.size()];

		//get the optimal solution
		for (int idVm = 0 ; idVm < vmlist.size() ; idVm ++) {
			Vm tempVm = vmlist.get(idVm);
			for(int idFile = 0 ; idFile < filelist.size() ; idFile++) {
				if(tempVm.contains(filelist.get(idFile))) {
					this.finalIndividual[idFile][idVm] = 1;
				}
			}
		}
		
		//To calculate the costs
		//We apply an objective function that represent the energy consumption and (should represent the cost)
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunGa[1],coeffObjFunGa[2],
				coeffObjFunGa[0],coeffObjFunGa[4],coeffObjFunGa[5],coeffObjFunGa[3],this,this.originFileVm);
				
		// Coefficients are passed reordered relative to coeffObjFunGa's index order. The six
		// outputs are read as read, write and storage energy, then read, write and storage cost.
		double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist,vmlist);
		
		//We extract every cost from the result of the function
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		// Rows follow the header: name, time, storage, read and write energy, then storage, read
		// and write cost.
		if(this.printOptiOF) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			// A fixed '.' separator keeps decimal commas from breaking the CSV in any locale; up
			// to nine decimals are kept.
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.#########",ds);
			try {
				this.OFWriter = new FileWriter(this.ResultFinalOptiOF,true);
				this.OFWriter.append(getName()+","+dft.format(execTime)+","+dft.format(ECstorage)+","+dft.format(ECread)+","+dft.format(ECwrite));
				this.OFWriter.append(","+dft.format(storageCost)+","+dft.format(readCost)+","+dft.format(writeCost)+"\n");
				this.OFWriter.close();
				return true;
			}catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
				
		// False also means nothing was written because printing is disabled.
		return false;
	}

}
