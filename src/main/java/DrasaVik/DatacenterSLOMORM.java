package DrasaVik;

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
import org.cloudbus.cloudsim.core.CloudSimTags;

import torriLor.DatacenterSLO;

public class DatacenterSLOMORM extends DatacenterSLO {
	/**
	 * Outside and inside temperatures used for the cooling factor of the
	 * energy consumption.
	 */
	private double tempOut;
	private double tempIn;

	// Percentage of suppressed individuals
	private float percSupp;

	// Number of nodes available to store the data (hosts)
	private int numberNodes;

	// Number of generation of the algorithm
	private int numberGeneration;

	// Number of copy of the individuals
	private int cloneRate;

	// Number of individuals to maintain
	private int populationSize;

	// degree of non uniformity
	private int nonUni;

	// Number of file to store
	private int numFile;

	// Number of virtual machine e.g., storage space
	private int numVm;

	/*
	 * Attributes to store the final individual
	 */

	int[][] finalIndividual;

	// Failure probability of each storage space
	private float[] failureProb;

	// Objective function criteria probability
	private float[] propVariable = new float[5];

	// File to store the optimization results
	public String ResultFinalOptiOF;
	public FileWriter OFWriter;
	public boolean printOptiOF;

	// Require to know if vm has its initial file
	HashMap<String, Vm> originFileVm;

	// objective function coefficient used by the data placement problem
	public double[] coeffObjFunGa = new double[6];

	/**
	 * Allocates a new DatacenterSLOMORM object.
	 * 
	 * @param name
	 *            the name to be associated with this entity (as required by
	 *            Sim_entity class from simjava package)
	 * @param characteristics
	 *            an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy
	 *            the VmAllocationPolicy
	 * @param schedulingInterval
	 *            the scheduling delay to process each datacenter received
	 *            event
	 * @throws Exception
	 *             This happens when one of the following scenarios occur:
	 *             <ul>
	 *             <li>creating this entity before initializing CloudSim package
	 *             <li>this entity name is <tt>null</tt> or empty
	 *             <li>this entity has <tt>zero</tt> number of PEs (Processing
	 *             Elements). <br>
	 *             No PEs mean the Cloudlets can't be processed. A CloudResource
	 *             must contain one or more Machines. A Machine must contain one
	 *             or more PEs.
	 *             </ul>
	 * @pre name != null
	 * @pre resource != null
	 * @post $none
	 */
	public DatacenterSLOMORM(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		setMORMVariables();
	}

	/**
	 * This constructor is used to referencing the optimization results
	 * 
	 * @param name
	 * @param characteristics
	 * @param vmAllocationPolicy
	 * @param schedulingInterval
	 * @param nbVmPerHost
	 * @param print
	 * @param wayToResult
	 *            the path of the result
	 * @throws Exception
	 */
	public DatacenterSLOMORM(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);

		setSchedulingInterval(schedulingInterval);
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// Replaces the last .csv name that follows a "MORM.../..." directory with finalOptiOF.csv,
		// so the optimization results sit next to the main results. If the path does not match, it
		// is left unchanged.
		ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		printOptiOF = print;

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		setMORMVariables();
	}

	public DatacenterSLOMORM(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, boolean print, String wayToResult,
			int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);

		setSchedulingInterval(schedulingInterval);

		ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		printOptiOF = print;

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}

		setMORMVariables();
	}

	private void setMORMVariables() {
		percSupp = 0;
		tempOut = 30;
		tempIn = 20;

		numberGeneration = 600;
		cloneRate = 10;
		populationSize = 20;
		nonUni = 2;

		for (int i = 0; i < 5; i++) {
			propVariable[i] = 0.2f;
		}

		// parameter used in the objective function
		coeffObjFunGa[0] = 1;
		coeffObjFunGa[1] = 100;
		coeffObjFunGa[2] = 1;
		coeffObjFunGa[3] = 1;
		coeffObjFunGa[4] = 100;
		coeffObjFunGa[5] = 1;
	}

	/**
	 * This method receive the estimated result and decide on the value of the
	 * delay
	 * 
	 * @param cl
	 * @param vm
	 * @param fileTransferTime
	 * @param estimatedFinishTime
	 */
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// time to transfer data when no congestion is made
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		// Compute the consumed energy
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);

		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) // SLA violation
			{
				incrementNumberOfSLABreach();
			}
			// Schedules a self-event with tag 41 at the estimated finish time. Cloudlets whose
			// estimate exceeds the response-time SLO are counted as breaches.
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		// Compute the processing cost
		getCloudletExecutionCost(cl.getCloudletLength());
		// Submission uses the congestion-free transfer time, while the event above uses the
		// estimate passed in.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double estimatedFinishTime;
		// Consider the same delay as data is transfered one by one
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		// Compute the consumed energy
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		// Schedule an event at the estimated finish time and count SLA breaches
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > getResponseTimeSLO()) // SLA violation
			{
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());

		printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		updateScheduling(estimatedFinishTime);
	}

	/**
	 * 
	 * Scheduled file replication algorithm over existing VM based on genetic
	 * algorithm
	 * 
	 * @param vmlist
	 * @param filelist
	 */
	public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist) {
		// Optimization start here, computation time is generated

		// File to store the result info
		initOptimResultFile();

		long BigStart = System.currentTimeMillis();

		int t = 0;
		numFile = filelist.size();
		numVm = vmlist.size();
		List<int[][]> finalListIndividuals = initialPopulationGeneration(vmlist, filelist);

		// Optimize over numberGeneration generations
		while (t < numberGeneration)
		{
			System.out.print(t + "-");
			// the sort is made inside the list of individual as to ordinate
			// the best individual higher if fitness score, return the list in
			// order of individual
			TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
			// This consumes fitness1. The map is already sorted, so the kept individuals come out
			// best first.
			List<int[][]> listHighIndividual = suppressIndividuals(fitness1);

			// Each kept individual is cloned cloneRate times
			List<int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);

			// processing the mutation operator on newly generated individuals
			List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals, vmlist, filelist, t);

			// verifying that the constraints are satisfied over the mutated
			// individual
			// e.g. file size must be bellow the node storage size
			List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals, vmlist, filelist);

			// fitness index of the feasible individuals found within the
			// generation
			TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(feasibleIndividuals, vmlist, filelist);

			// return only the highest previous feasible individual
			List<int[][]> listHighFeasibleIndividuals = suppressIndividuals(fitness2);

			// for each generation, we select N individuals amongst all the
			// individuals
			finalListIndividuals = individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmlist,
					filelist);
			t++;
		}

		// find fittest individual
		TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
		// The highest key holds the fittest individual of the last generation.
		finalIndividual = fitness1.get(fitness1.lastKey());

		System.out.println();

		// Process the replication to fill all VMs
		for (int i = 0; i < numFile; i++) {
			// erase all replica of each file not specified in the optimal vector

			File tempFile = filelist.get(i);
			// originFileVm is filled by sendVms or getOrigin. A file missing from that map gives a
			// null src and fails at getId.
			Vm src = originFileVm.get(tempFile.getName());

			for (int j = 0; j < numVm; j++) {
				// if file is referenced as present within the vm or vm is the
				// first with that file
				if (finalIndividual[i][j] == 1) {
					// verify if vm contain thefile as initial file (non
					// replica)
					// e.g., id of vm from which file is generated equals the id
					// of vm currently examined
					if (src.getId() == vmlist.get(j).getId()) {
						// one storing space is used by the file, or it is
						// reduced
						vmlist.get(j).addFile(filelist.get(i));
						// no additionnal storing space is used

						// no network latency is involved as data is directly
						// accessible
					} else {
						Vm tgt = vmlist.get(j);
						tgt.addFile(tempFile);
						if (!vmStoringFile.containsKey(tempFile.getName())) {
							vmStoringFile.put(tempFile.getName(), new ArrayList<Vm>());
						}
						vmStoringFile.get(tempFile.getName()).add(tgt);

						// Replication time is the link delay plus the transfer time, file size
						// divided by the bandwidth between the two VMs.
						double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId())
								+ tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());

						// Here we consider the energy consumed by the read
						// operation, use of long bandwidth, new file storage
						energyConsumedReplicationAnotherVM(originFileVm.get(filelist.get(i).getName()), vmlist.get(j),
								filelist.get(i).getSize(), replicationTime);

						// Compute replication cost
						if (src.getRegion() == tgt.getRegion()) {
							if (src.getSubRegion() == tgt.getSubRegion()) {
								incrementIntraDatacenterTransfer(tempFile.getSize(), src);
							} else {
								incrementIntraRegionTransfer(tempFile.getSize(), src);
							}
						} else {
							incrementInterRegionTransfer(tempFile.getSize(), src);
						}
					}
				} else {
					// erase the file and the references
					if (vmlist.get(j).contains(tempFile.getName())) {
						// the consumed energy of the read operation is taken
						// into account here, a short time bandwidth is used
						// (neglected here).

						// one storing is freed
						vmlist.get(j).getStorage().deleteFile(tempFile);
						// This assumes vmStoringFile already has a list for the file whenever a VM
						// holds it. Otherwise get returns null here.
						vmStoringFile.get(tempFile.getName()).remove(vmlist.get(j));
					}
				}
			}
			System.out.println();
		}

		printOptimizationInfo(vmlist, filelist, System.currentTimeMillis() - BigStart);
	}

	/**
	 * Initialize a list of individual based on the number of individuals to be
	 * generated
	 * 
	 * @param vmlist
	 * 
	 * @param filelist
	 * @returns a list of individual (int[][]) which is a random array of host on
	 *          which files are stored
	 */
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
		// The storing probability rises steadily from step to 0.8 * populationSize /
		// (populationSize + 1). Example: with a population of 20 the step is 0.8 / 21, about
		// 0.038, so the last individual uses about 0.76. The spread gives the population both
		// sparse and dense placements.
		float stepRandom = (0.8f / (populationSize + 1));
		float levelRandom = stepRandom;
		// The population is stored as numFile x numVm matrices, where a 1 in [file][vm] means that
		// VM holds the file.
		int[][] individual = new int[numFile][numVm];
		List<int[][]> listIndividuals = new ArrayList<int[][]>();

		for (int i = 0; i < populationSize; i++) {
			boolean check = false;
			// if the generated individual is not feasible another one is
			// generated
			while (!check) // if not feasible
			{
				// Function to generate a random individual
				individual = generateRandomIndividual(numVm, numFile, levelRandom);
				check = checkConstraint(individual, vmlist, filelist);
			}
			listIndividuals.add(individual);

			// increase the storing probability for the next individual
			levelRandom += stepRandom;
		}
		return listIndividuals;
	}

	/**
	 * Generate an individual depending on the number of nodes available and the
	 * number of files to store each variable is 0 if the file is not stored on
	 * a given node, 1 if it is store
	 * 
	 * @param numberNode
	 * @param numberfile
	 * @param proba
	 *            of a file to be stored on a given storage node
	 * @returns an int array containing the storing information
	 */
	protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
		int individual[][] = new int[numberfile][numberNode];
		Random rng = new Random();

		// each individual is a set containing numberfile set of numberNode
		// elements
		for (int i = 0; i < numberfile; i++) {
			// store the number of file copy
			int fileCount = 0;
			for (int j = 0; j < numberNode; j++) {
				float val = rng.nextFloat();
				// if its below a given proba to make it true then the value is
				// 1
				if (val < proba) {
					individual[i][j] = 1;
					fileCount++;
				} else {
					individual[i][j] = 0;
				}
			}

			// at least one file is stored
			if (fileCount == 0) {
				int chosenVm = rng.nextInt(numberNode);
				individual[i][chosenVm] = 1;
			}
		}
		return individual;
	}

	/**
	 * Verify if each individual within the list satisfy the required
	 * constraints
	 * 
	 * @param listIndividuals
	 * @param vmList
	 * @param fileList
	 * @returns list of feasible individuals (int[][][])
	 */
	protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList) {
		List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();

		for (int[][] individual : listIndividuals) {
			if (checkConstraint(individual, vmList, fileList)) {
				listFeasibleIndividuals.add(individual);
			}
		}

		return listFeasibleIndividuals;
	}

	/**
	 * Check the resource constraint within individual file size should be lower
	 * than its node storage size. As we cannot store more file than the space
	 * available. This is the resource constraint.
	 * 
	 * @param individual
	 *            a double array containing (file * host) determining the
	 *            location of file on datacenter
	 * @return true if the individual satisfy constraints
	 */
	protected boolean checkConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		for (int i = 0; i < numVm; i++) {
			int totalFileSize = 0;
			for (int j = 0; j < numFile; j++) {
				if (individual[j][i] == 1) {
					totalFileSize += filelist.get(j).getSize();
				}
			}
			// Storage capacity rule: the total size of the files placed on a VM must not exceed
			// that VM's size. Sizes are summed in an int.
			if (totalFileSize > vmlist.get(i).getSize()) {
				return false;
			}
		}

		// every file must keep at least one copy
		for (int j = 0; j < numFile; j++) {
			int copies = 0;
			for (int i = 0; i < numVm; i++) {
				copies += individual[j][i];
			}
			if (copies == 0) {
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return an objective function containing [0()File unavailability, 1() Mean service time, 2() load variance, 3() energy consumption, 4() mean of service latency]
	 */
	protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist)
	{
		double[] objectifValues = new double[5];
		
		double fileUnavailability = 0;
		double serviceTime = 0;
		double load = 0;

		/*
		 * Variable required for load variance computation
		 */
		double loadVariance = 0;
		double totalLoad = 0;

		/*
		 * Variable required for energy consumption computation
		 */
		double energyConsumption = 0;
		// Cooling factor from the outside and inside temperatures. Example: 30 / 20 - 1 = 0.5, so
		// qFact = 2 and the energy is scaled by 1 + 1/2 = 1.5. Equal temperatures divide by zero
		// and give Infinity.
		double qFact = 1 / ((tempOut / tempIn) - 1);

		/*
		 * Variable required for latency computation
		 */
		double meanRTT = 0;
		// Latency is always taken between the first and the last VM of the list, whichever VMs
		// actually hold the file.
		int vm1 = vmlist.get(0).getId();
		int vm2 = vmlist.get(vmlist.size() - 1).getId();

		double[] fileRepl = new double[numFile];
		double[] vmsload = new double[numVm];
		// calculate each objective at each loop to avoid looping twice

		/*
		 * First is computed the file unavailability Average individual is
		 * retrieved Hadoop split file into different chunk to compute file
		 * reliability, we will consider that a single file will be located on
		 * different VM, thus two file parts will never be located on the same
		 * VM. This means that we remove the probability of no access. Therefore
		 * we will write.
		 */

		for (int i = 0; i < numFile; i++) {
			double nodeUnavailability = 1;
			fileRepl[i] = 0;
			for (int j = 0; j < numVm; j++) {
				if (individual[i][j] > 0) {
					// A file is unavailable only if every VM holding it fails, so the failure
					// probabilities of those VMs are multiplied together. Example: copies on VMs
					// with 0.1 and 0.2 give 0.02. failureProb must be set, with at least numVm
					// entries, before this runs.
					nodeUnavailability *= (individual[i][j]
							* failureProb[j]);
				}
				fileRepl[i] += individual[i][j];
			}

			fileUnavailability += nodeUnavailability;
		}

		// For the sake of load variance, load generated in term of time is
		// computed for each VM, then sum, then we compute the mean and then the
		// variance
		for (int j = 0; j < numVm; j++) {
			vmsload[j] = 0.0;
			for (int i = 0; i < numFile; i++) {
				double fileSize = individual[i][j]
						* filelist.get(i).getSize() * (1.0 / (numVm * numFile));
				// Here we compute the maximal time to read the file if data is
				// stored in hard disk
				load = (fileSize / getHddReadThput() + (fileSize / getRamThput())
						+ (fileSize) / getNicThput()) ;
				vmsload[j] += load;

				// We can consider that if host power is 100% of load, the power
				// is already on, otherwise this is incorrect, power is only
				// partly consummed
				energyConsumption += load * ((getMaxPowerNode() - getIdlePowerNode()) + getIdlePowerNode());

				// We don't care about the existence of the cloudlet, as we
				// check the acceptable service TIme for data reading
				// We neglect writing time as if it was done in parallel.
				serviceTime += (fileSize / getHddReadThput() + fileSize / getRamThput() + fileSize
						/ getNicThput()) / (1.0 / numFile);

			}
			totalLoad += vmsload[j];
		}

		// Both branches sum the same load variance over all VMs and the same latency over all
		// files. The loop runs over whichever count is larger, and the smaller range is guarded
		// with an index test.
		if (vmsload.length > numFile) {
			for (int i = 0; i < vmsload.length; i++) {
				// Variance computation
				loadVariance += Math.pow(vmsload[i] - totalLoad / numVm, 2) / ((double) (numVm - 1));
				// latency computation
				if (i < numFile) {
					double latVm = 0.0;
					for (int j = 0; j < numVm; j++) {
						double fileSize = filelist.get(i).getSize();
						latVm += individual[i][j]
								* (fileSize / NetworkTopology.getBandwidth(vm1, vm2)
										+ NetworkTopology.getDelay(vm1, vm2) + fileSize / getNicThput()) / 1
								/ (numVm * numFile);
					}
					// Latency is averaged over the copies of the file. If fileRepl[i] is 0, 1 / 0
					// is Infinity, and with latVm equal to 0 the product is NaN.
					meanRTT += 1 / fileRepl[i] * latVm;
				}
			}
		} else {
			for (int i = 0; i < numFile; i++) {
				// latency computation
				double latVm = 0.0;
				for (int j = 0; j < numVm; j++) {
					double fileSize = filelist.get(i).getSize();
					latVm += individual[i][j] * (fileSize / NetworkTopology.getBandwidth(vm1, vm2) + NetworkTopology.getDelay(vm1, vm2) + fileSize / getNicThput()) / 1 / (numVm * numFile);
				}
				meanRTT += 1 / fileRepl[i] * latVm;
				// Variance computation
				if (i < vmsload.length) {
					loadVariance += Math.pow(vmsload[i] - totalLoad / numVm, 2) / ((double) (numVm - 1));
				}
			}
		}
		
		objectifValues[0] = fileUnavailability/numFile;
		objectifValues[1] = serviceTime/numFile;
		objectifValues[2] = Math.sqrt(loadVariance);
		objectifValues[3] = (1 + 1/qFact) * energyConsumption;
		objectifValues[4] = meanRTT/numFile;
		
		return objectifValues;
	}
	
	/**
	 * Compute file mean unavailability. This is the function which is used for
	 * optimization to select the next set of file which will populate the VMs
	 * This procedure is performed at the beginning of the simulation
	 * 
	 * @param individual
	 *            a double array containing either 0 or 1 considering if the a
	 *            given file is located on a giving VM.
	 * @param vmlist
	 * @param filelist
	 * @return the fileUnavailability objective function criteria value
	 */
	protected double meanFileUnavailability(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double fileUnavailability = 0;

		/*
		 * First is computed the file unavailability Average individual is
		 * retrieved Hadoop split file into different chunk to compute file
		 * reliability, we will consider that a single file will be located on
		 * different VM, thus two file parts will never be located on the same
		 * VM. This means that we remove the probability of no access.
		 * 
		 * Fitness of each file is retrieved using individual failure rate the
		 * maximal file unavailability is obtained if, there is only one copy
		 * and in this case it is 1 * probability to fail. Then if there is more
		 * copy we multiply by the probability of each copy to fail.
		 */
		for (int i = 0; i < numFile; i++) {
			double nodeUnavailability = 1;
			for (int j = 0; j < numVm; j++) {
				if (individual[i][j] > 0) {
					nodeUnavailability *= (individual[i][j]
							* failureProb[j]);
				}
			}

			fileUnavailability += nodeUnavailability;
		}

		return fileUnavailability / numFile;
	}

	/**
	 * Compute the mean service time of the system
	 * 
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return the mean service time received by requests on the given storage
	 *         window
	 */
	protected double meanServiceTime(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double serviceTime = 0;

		for (int i = 0; i < numFile; i++) {
			for (int j = 0; j < numVm; j++) {
				double file = (individual[i][j]
						* filelist.get(i).getSize()
						* (1.0 / (numVm * numFile)) / (1.0 / numFile));
				serviceTime += (file / getHddReadThput() + file / getRamThput() + file / getNicThput());
			}
		}

		return serviceTime / numFile;
	}

	/**
	 * Get the load variance of the system at the beginning of a storage window
	 * 
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return the variance of the processing load (estimated, not real current
	 *         one)
	 */
	protected double loadVariance(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double totalLoad = 0;
		double loadVariance = 0;
		double[] load = new double[numVm];

		for (int j = 0; j < numVm; j++) {
			load[j] = 0;
			for (int i = 0; i < numFile; i++) {
				double file = (individual[i][j]
						* filelist.get(i).getSize()
						* (1.0 / (numVm * numFile)));
				load[j] += (file / getHddReadThput() + file / getRamThput() + file / getNicThput());
			}
			totalLoad += load[j];
		}
		for (double vmLoad : load) {
			loadVariance += Math.pow((vmLoad - (totalLoad / numVm)),
					2) / (double) (numVm -  1);
		}

		return Math.sqrt(loadVariance);
	}

	/**
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return the energy consumption of the data transfer
	 */
	protected double energyConsumption(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double energyConsumption = 0;
		double qFact = 1 / ((tempOut / tempIn) - 1);
		double load = 0;

		for (int j = 0; j < numVm; j++) {
			for (int i = 0; i < numFile; i++) {
				double file = (individual[i][j]
						* filelist.get(i).getSize()
						* (1.0 / (numVm * numFile)));

				// Here we compute the maximal time to read the file if data is
				// stored in hard disk
				load = (file / getHddReadThput() + (file / getRamThput())
						+ (file) / getNicThput()) ;

				// We can consider that if host power is 100% of load, the power
				// is already on, otherwise this is incorrect, power is only
				// partly consummed
				energyConsumption += load * ((getMaxPowerNode() - getIdlePowerNode()) + getIdlePowerNode());
			}
		}

		return (1 + 1 / qFact) * energyConsumption;
	}

	/**
	 * 
	 * Compute the average latency generated if users on VM one is accessing
	 * data in VM2
	 */
	protected double meanLatency(int[][] individual, List<Vm> vmlist, List<File> filelist) {

		double meanRTT = 0;
		// These VM ids are fixed and do not come from vmlist, unlike the ones used in
		// objectifFunction.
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
			// latency computation
			double latVm = 0.0;
			for (int j = 0; j < numVm; j++) {
				double fileSize = filelist.get(i).getSize();
				latVm += individual[i][j]
						* (fileSize / NetworkTopology.getBandwidth(vm1, vm2)
								+ NetworkTopology.getDelay(vm1, vm2) + fileSize / getNicThput()) / 1
						/ (numVm * numFile);
			}
			meanRTT += 1 / fileRepl[i] * latVm;
		}

		return meanRTT / numFile;
	}

	/**
	 * Make an index of fitness of each individual of the list
	 * 
	 * @param listIndividuals
	 * @param vmlist
	 * @param filelist
	 * @returns a list of fitness sorted by indexed order of fitness (TreeMap)
	 */
	protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist,
			List<File> filelist) {
		TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();

		for (int[][] individual : listIndividuals) {
			double fit = getIndividualFitness(individual, vmlist, filelist);
			// Equal fitness values are shifted so that no individual is
			// overwritten
			while (fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit)) {
				// TreeMap keys must be unique, so equal fitness values are shifted up by 1e-5
				// until free. Example: three individuals scoring 2.0 get keys 2.0, 2.00001 and
				// 2.00002, so none is dropped. NaN or infinite values cannot be shifted, so a
				// later one replaces the earlier one.
				fit = Math.max(fit + 0.00001, Math.nextUp(fit));
			}
			fitness.put(fit, individual);

		}

		return fitness;
	}

	/**
	 * return the individual fitness based on a set of proprety such as service
	 * time, load, variance; After this a weight coefficient will be given to
	 * each property
	 * 
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return fitness of the individual, the inverse of the weighted sum of the
	 *         criteria
	 */
	protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double fit = 0;
		// Criteria can be : service time, file read time, CPU usage, load
		// variance, energy consumption, VM start time
		// ServiceTime is proportional to file reading time, load variance can be
		// calculated via CPU usage, file unavailability can be calculated via
		// file read time and host failure percentage.

		// Pre-compute each objective function criteria
		double[] tof = objectifFunction(individual, vmlist, filelist);

		for (int i = 0; i < tof.length; i++) {
			// Each criterion is weighted by its own propVariable entry. The result is inverted so that
			// a smaller weighted sum ranks higher in the TreeMap. A sum of 0 gives Infinity as the
			// fitness.
			fit += propVariable[i] * (tof[i]);
		}
		return 1 / fit;
	}

	/**
	 * Sort population given a fitness index
	 * 
	 * @param fitness
	 * @returns list of the most fit individual only
	 */
	protected List<int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness) {
		// With percSupp at 0 every individual is kept. Example: 20 entries with percSupp 0.25 keep
		// round(15.0) = 15.
		int nbLeft = Math.round(fitness.size() * (1 - percSupp));
		List<int[][]> highFitIndividuals = new ArrayList<int[][]>();

		// take only the specific percentage of chromosome, from higher fitness
		// to lower
		for (int i = 0; i < nbLeft; i++) {
			// lastKey is the highest fitness, so individuals leave the map best first. This
			// empties the map it is given, so the caller must not reuse it afterwards.
			highFitIndividuals.add(fitness.remove(fitness.lastKey()));
		}
		return highFitIndividuals;
	}

	/**
	 * We clone the individual X number of time (cloneRate)
	 * 
	 * @param listIndividual
	 * @returns the list of clone of the individual
	 */
	protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual) {
		List<int[][]> clonedIndividuals = new ArrayList<int[][]>();

		for (int i = 0; i < listIndividual.size(); i++) {
			// create the number of clone specified for each individual
			for (int j = 0; j < cloneRate; j++) {
				// Each clone is a deep copy, so mutating a clone leaves the parent unchanged for
				// individualsSelection.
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

	/**
	 * Function to mutate the value of the population given a probability of
	 * mutation assigned to file and vm couple (i,j)
	 * 
	 * @param listIndividual
	 * @param vmList
	 * @param fileList
	 * @param t
	 * @returns the mutated population
	 */
	protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual, List<Vm> vmList, List<File> fileList,
			int t) {
		List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
		Random rng = new Random();

		for (int[][] individual : listIndividual) {
			// mutate if a random proba is greater than a given value and where
			// both file and host couple is used as index
			// assuming that the more fit, the lesser the probability of
			// mutation
			double fitness = getIndividualFitness(individual, vmList, fileList);
			// a mutation is computed over each gene
			for (int i = 0; i < numFile; i++) {
				for (int j = 0; j < numVm; j++) {
					// varies according to a random number, and modifies the
					// offset according to the number of successive change
					// happenning
					double pm = Math.exp(-1 * fitness) * (1 - Math.pow(rng.nextFloat(), Math.pow((1 - ((double) t / numberGeneration)), nonUni)));

					if (pm >= 0.5) {
						// Flips the gene between 0 and 1. The array is the one passed in, so the
						// cloned copy is changed in place and returned in the same list.
						individual[i][j] = Math.abs(individual[i][j] - 1);
					}
				}
			}

			mutatedIndividuals.add(individual);
		}

		return mutatedIndividuals;
	}

	/**
	 * This function is to select the most appropriate list of individuals and
	 * to maintain the total number of population to populationSize number by
	 * removing the less fitted individuals
	 * 
	 * @param listHighIndividual
	 * @param listHighFeasibleIndividual
	 * @param vmList
	 * @param fileList
	 * @return a list of N individual sorted by fitness, where N is the number
	 *         of population size.
	 */
	protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual,
			List<int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList) {
		// from both population, we select only the higher fitted coefficient
		// as long as we reach populationSize
		TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual, vmList, fileList);
		TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual, vmList, fileList);
		List<int[][]> listFinalIndividual = new ArrayList<int[][]>();

		for (int a = 0; a < populationSize; a++) {
			if (fitness1.isEmpty() && fitness2.isEmpty()) break;
			if (fitness1.isEmpty()) {
				// Fills populationSize slots by taking the best of the two fitness maps at each
				// step. If both maps run out before the population is filled, the merge stops.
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

	/*
	 * GETTERS AND SETTERS
	 */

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
		// Return the number of replication
		int totalRep = 0;
		for (int i = 0; i < numFile; i++) {
			int fileRep = 0;
			for (int j = 0; j < numVm; j++) {
				fileRep += finalIndividual[i][j];
			}
			// Counts copies beyond the first for each file. A row with no copies would add -1.
			totalRep += fileRep - 1;
		}
		return totalRep;
	}

	/**
	 * Initialize a separate file containing the optimization exec time
	 */
	protected void initOptimResultFile() {
		if (printOptiOF) {
			try {
				java.io.File file = new java.io.File(this.ResultFinalOptiOF);
				// The header is written only when the file is first created. Later runs append
				// rows to it in printOptimizationInfo.
				if (!file.exists()) {
					OFWriter = new FileWriter(this.ResultFinalOptiOF);
					// Header line
					OFWriter.append(
							"DC,ExecTime," + "meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					// Close the writer
					OFWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sendVms(List<Vm> vmlist) {
		super.sendVms(vmlist);
		// The origin of each file is recorded from the VMs' storage at send time, before any
		// replication changes it.
		getOrigin(vmlist);
	}

	public void getOrigin(List<Vm> vmlist) {
		// map each file name to the vm where the file was stored
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		for (Vm vm : vmlist) {
			if (vm.getStorage().getFileNameList().size() > 0) {
				Storage currentStor = vm.getStorage();
				for (String fileName : currentStor.getFileNameList()) {
					result.put(fileName, vm);
				}
			}
		}
		originFileVm = result;
	}

	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
		// Transform the vmVector into a matrix
		this.finalIndividual = new int[filelist.size()][vmlist.size()];
		for (int idVm = 0; idVm < vmlist.size(); idVm++) {
			Vm tempVm = vmlist.get(idVm);
			for (int idFile = 0; idFile < filelist.size(); idFile++) {
				if (tempVm.contains(filelist.get(idFile))) {
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}

		// The arguments are passed in a different order from the coeffObjFunGa indices. Keep this
		// order in line with the ObjectifFunction constructor.
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunGa[1], coeffObjFunGa[2], coeffObjFunGa[0], coeffObjFunGa[4],
				coeffObjFunGa[5], coeffObjFunGa[3], this, originFileVm);
		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmlist, filelist, vmlist);

		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		if (printOptiOF) {
			// Set the decimal format
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			try {
				OFWriter = new FileWriter(this.ResultFinalOptiOF, true);
				// Append the optimization result line
				OFWriter.append(getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + "," + dft.format(ECread)
						+ "," + dft.format(ECwrite) + "," + dft.format(storageCost) + "," + dft.format(readCost) + ","
						+ dft.format(writeCost) + "\n");

				// Close the writer
				OFWriter.close();

				return true;
			} catch (IOException e) {
				e.printStackTrace();

				return false;
			}
		}
		return false;
	}
}
