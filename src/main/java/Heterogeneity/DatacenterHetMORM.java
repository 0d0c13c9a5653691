package Heterogeneity;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;

/**
 * 
 * This class extends the DatacenterHet class in order to optimize the file replication
 * by filling the variable <code>finalIndividual</code>. This variable is a matrix which 
 * represent the file replication on the datacenter virtual machines. If an element 
 * has finalIndividual[a][b]=1 then the a-th file is present on the b-th virtual machine.
 * 
 * It is optimized in order that every factor is optimal (the best trade off is found
 * with a Genetic Algorithm).
 *
 */
public class DatacenterHetMORM extends DatacenterHet{
	
	public DatacenterHetMORM(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost)
					throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost, false, "");

		// These setters repeat what the superclass constructor receives. This keeps the fields set
		// to this constructor's arguments.
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : this.getCharacteristics().getHostList()) {
			host.setDatacenter(this);
	    }

		// If this resource doesn't have any PEs then no useful at all
		if (this.getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		
		// GA defaults are set last, after the PE check, so a datacenter that throws never gets
		// them.
		setMORMVariables();
	}
	
	/**
	 * Allocates a new DatacenterHetMORM object.
	 * 
	 * @param name the name to be associated with this entity (as required by Sim_entity class from
	 *            simjava package)
	 * @param characteristics an object of DatacenterCharacteristics
	 * @param vmAllocationPolicy the vmAllocationPolicy
	 * @param schedulingInterval the scheduling interval to be used by a VmAllocationPolicy in
	 *            scheduling VMs
	 * @throws Exception This happens when one of the following scenarios occur: <ul> <li>creating
	 *             this entity before initializing CloudSim package</li> <li>this entity name is
	 *             <tt>null</tt> or empty</li> <li>this entity has <tt>zero</tt> number of PEs (Processing
	 *             Elements). <br> No PEs mean the Cloudlets can't be processed. A CloudResource must
	 *             contain one or more Machines. A Machine must contain one or more PEs.</li> </ul>
	 * @pre name != null
	 * @pre resource != null
	 * @post $none
	 */
	public DatacenterHetMORM(
			String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, int nbVmPerHost,
			boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost, print, wayToResult);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : this.getCharacteristics().getHostList()) {
			host.setDatacenter(this);
	    }
		
		// Rewrites a result path such as ".../MORMa/b/c.csv" into ".../MORMa/b/finalOptiOF.csv". A
		// path that does not match the pattern is kept unchanged, so it would point to the main
		// result file itself.
		this.ResultFinalOptiOF=wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		this.printOptiOF=print;
		
		// If this resource doesn't have any PEs then no useful at all
		if (this.getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		setMORMVariables();
	}
	
	
	public DatacenterHetMORM(
			String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, boolean print,
			String wayToResult, int nbVmPerHost)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost, print, wayToResult);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);
	
		// The same path rewrite as in the other constructor. In this constructor it runs before
		// the hosts are bound to this datacenter; nothing below depends on that order.
		this.ResultFinalOptiOF=wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		this.printOptiOF=print;
		for (Host host : this.getCharacteristics().getHostList()) {
			host.setDatacenter(this);
	    }

		// If this resource doesn't have any PEs then no useful at all
		if (this.getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		
		setMORMVariables();
	}
	/**Creates a description of variables used in the meta-heuristic
	 * with default values
	 */
	private void setMORMVariables(){
		percSupp = (float)0.0; // Percentage of suppression: if equal to 0.2 the lower 20% of the population is suppressed
		tempOut = 30.0; // Outside the Datacenter
		tempIn = 20.0; // Inside the Datacenter
		
		numberGeneration = 600; // Number of iterations before termination
		cloneRate = 10; // Number of clones of each individual
		populationSize = 20; // Size of the population
		nonUni = 2; // Coefficient in order to compute the non-uniformity
		// Five equal weights of 0.2 sum to 1.
		for(int i=0; i<5; i++){
			propVariable[i] = (float) 0.2; 
			//Proportion of each factor in the fitness calculation: [0]Availability, [1]performance time
			//[2]load variance, [3]power consumption, [4]latency
			// default=[0.2,0.2,0.2,0.2,0.2] 
		}
		
		// Indices follow the order documented on coeffObjFunGa: read, write, storage, then the
		// matching costs.
		coeffObjFunGa[0]=1.0;	//read coeff
		coeffObjFunGa[1]=100.0; //write coeff
		coeffObjFunGa[2]=1.0;	//storage coeff
		coeffObjFunGa[3]=1.0;	//read cost coeff
		coeffObjFunGa[4]=100.0;	//write cost coeff
		coeffObjFunGa[5]=1.0;	//storage cost coeff
	}

	/**
	 * Override the processCloudletSubmit method to take the finish time estimation
	 * of the cloudlet schedulers into account
	 */
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		updateCloudletProcessing();

		try {
			// gets the Cloudlet object
			Cloudlet cl = (Cloudlet) ev.getData();

			// checks whether this Cloudlet has finished or not
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() + " owned by " + name
						+ " is already completed/finished.");
				Log.printLine("Therefore, it is not being executed again");
				Log.printLine();

				// NOTE: If a Cloudlet has finished, then it won't be processed.
				// So, if ack is required, this method sends back a result.
				// If ack is not required, this method don't send back a result.
				// Hence, this might cause CloudSim to be hanged since waiting
				// for this Cloudlet back.
				if (ack) {
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}

				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(), getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			// time to transfer the files
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			Vm vm = host.getVm(vmId, userId);
			// The estimating schedulers get an estimated finish time before submission, and that
			// estimate drives the SLA check and the wake-up event. Any other scheduler only gets
			// an estimate from cloudletSubmit.
			if(vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst){
				processingWithEstimationTime(cl, vm);
			}else if(vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst){
				processingWithEstimationSpace(cl,vm);
			}else{
				processingWithoutEstimation(cl, vm);
			}

			// if required to send an ack
			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				data[2] = CloudSimTags.TRUE;

				int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
				sendNow(cl.getUserId(), tag, data);
			}
		} catch (ClassCastException c) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "ClassCastException error.");
			c.printStackTrace();
		} catch (Exception e) {
			Log.printLine(getName() + ".processCloudletSubmit(): " + "Exception error.");
			e.printStackTrace();
		}

		checkCloudletCompletion();
	}
	
	
	private void processingWithEstimationTime(Cloudlet cl, Vm vm){
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst)
				vm.getCloudletScheduler();
		List<double[]> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(),false);
		double allTransferTime = getTotalTransferTime(fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl,allTransferTime);

		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
		
	}
	
	private void processingWithEstimationSpace(Cloudlet cl, Vm vm){
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst)
				vm.getCloudletScheduler();
		List<double[]> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(),false);
		double allTransferTime = getTotalTransferTime(fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl,allTransferTime);

		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
	}
	
	private void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);		

		// A wake-up event is only scheduled for a positive, finite estimate. The SLA breach count
		// uses the same estimate.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime>getResponseTimeSLO()){
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		getCloudletExecutionCost(cl.getCloudletLength());
		
		// The value returned by the scheduler replaces the earlier estimate, and only that value
		// is used for printing and the tick scheduling below.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		// Tag 300 events are scheduled one per whole time unit from the last scheduled tick (or the
		// current time, if later) up to the ceiling of the finish time. The mark then moves forward,
		// so a tick already scheduled is not scheduled again by a later Cloudlet.
		if(Math.ceil(CloudSim.clock()+estimatedFinishTime)>getLastPrintingClockValue()){
			for(int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i<Math.ceil(estimatedFinishTime);i++){
				schedule(getId(),i,300);
			}
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
	}
	
	private void processingWithoutEstimation(Cloudlet cl, Vm vm){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		List<double[]> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(),true);
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, getTotalTransferTime(fileTransferTime));
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if(estimatedFinishTime>getResponseTimeSLO()){
				incrementNumberOfSLABreach();
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, getTotalTransferTime(fileTransferTime));
		// The same tick scheduling as in processingWithEstimation, here based on the time returned
		// by cloudletSubmit.
		if(Math.ceil(CloudSim.clock()+estimatedFinishTime)>getLastPrintingClockValue()){
			for(int i = Math.max(0, getLastPrintingClockValue()-(int)CloudSim.clock()); i<Math.ceil(estimatedFinishTime);i++){
				schedule(getId(),i,300);
			}
			setLastPrintingClockValue((int)Math.ceil(CloudSim.clock()+estimatedFinishTime));
		}
	}
	
	
	/**Creates the optimized file replication on VMs.
	 * 
	 * @param vmlist, list of the virtual machine of the datacenter
	 * @param filelist, list of type <code>File</code> which has to be replicated
	 */
	public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist) {
		this.initOptimResultFile();
		long BigStart = System.currentTimeMillis();
		int t = 0;
		// int[]->[i][j] : i is file number and j is vm name
		List<int[][]> listHighIndividual; // List of the individuals which will be clone
		List<int[][]> listHighFeasibleIndividual; // List of the feasible individuals
		
		// Get the number of file and the number of node
		this.numFile = filelist.size();
		this.numVm = vmlist.size();
		// Initial Population of individuals
		List<int[][]> finalListIndividuals = initialPopulationGeneration(vmlist, filelist);
		while (t < this.numberGeneration) { // Stop criterion
			System.out.print(t+"-");
			// Find the best individuals
			TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
			// Main loop
			listHighIndividual = suppressIndividuals(fitness1);
			List<int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);
			List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals, vmlist, filelist, t);
			List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals, vmlist, filelist);
			TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(feasibleIndividuals, vmlist, filelist);
			listHighFeasibleIndividual = suppressIndividuals(fitness2);
			// Selection of the individuals for the next generation
			finalListIndividuals =individualsSelection(listHighIndividual, listHighFeasibleIndividual, vmlist, filelist);

			t++;
		}
		// Select the best individual through the final population
		TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
		// The highest key holds the best individual of the last population.
		finalIndividual = fitness1.get(fitness1.lastKey());

		/**Put the files in the virtual machines*/
		System.out.println();
		for (int i=0; i < numFile; i++){
			File tempFile = filelist.get(i);
			// originFileVm must already map every file name to its VM, which sendVms fills through
			// getOrigin. The src.getId() call below needs that entry to be present.
			Vm src = originFileVm.get(tempFile.getName());

			for (int j=0; j < numVm; j++){
				if (finalIndividual[i][j] == 1){
					// When the placement is the file's own origin VM, the file is added with no
					// replication energy or transfer counted.
					if(src.getId() == vmlist.get(j).getId()){
						vmlist.get(j).addFile(filelist.get(i));
					}else{
						Vm tgt = vmlist.get(j);
						tgt.addFile(tempFile);
						// Replication time is the network delay plus size divided by bandwidth
						// between the two VMs. For example, a delay of 0.1 plus 500/100 gives 5.1.
						double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId())+tempFile.getSize()/NetworkTopology.getBandwidth(src.getId(), tgt.getId());
						energyConsumedReplicationAnotherVM(originFileVm.get(filelist.get(i).getName()), vmlist.get(j), filelist.get(i).getSize(), replicationTime);
						// Each copy is counted in exactly one transfer class: same subregion, same
						// region but another subregion, or another region. The count is charged to
						// the source VM.
						if(src.getRegion() == tgt.getRegion()){
							if(src.getSubRegion() == tgt.getSubRegion()){
								incrementIntraDatacenterTransfer(tempFile.getSize(), src);
							}else{
								incrementIntraRegionTransfer(tempFile.getSize(), src);
							}
						}else{
							incrementInterRegionTransfer(tempFile.getSize(), src);
						}
					}
				}
			}
			System.out.println();
		}
		// The duration passed on covers the whole GA plus the placement loop, measured from
		// BigStart.
		this.printOptimizationInfo(vmlist, filelist, System.currentTimeMillis()-BigStart);
	}

/**Generates an initial random population of individuals that do not break the constraints
 * (the total size of the files of each node does not exceed the node's storage capacity).
 *
 * @return listIndividuals, a list that contains the initial population
 */
protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
	int numberNode = numVm;
	int numberfile = numFile;
	float probability;
	// The probability of placing a copy rises step by step across the population, so the initial
	// individuals range from sparse to dense placements. With populationSize 20 the step is 0.8/21
	// ≈ 0.038: the first individual uses about 0.038 and the last about 0.762.
	float stepRandom = (float) 0.8/(populationSize+1);
	float levelRandom = stepRandom;

	int[][] individual = new int[numberfile][numberNode];
	List<int[][]> listIndividuals = new ArrayList<int[][]>();

	for (int i=0; i<populationSize; i++) {
		boolean check = false;
		// If the individual is not feasible with the probability given
		while(check==false){
			probability = levelRandom;
			individual = generateRandomIndividual(numberNode, numberfile, probability);
			check = checkConstraint(individual, vmlist, filelist);
		}
		listIndividuals.add(individual);
		levelRandom = levelRandom + stepRandom;
	}
	return listIndividuals;
}


/**Generates a possible individual with a probability.
 *
 * @param numberNode, total number of node
 * @param numberfile, total number of file
 * @param probability, probability of file replications
 * @return one individual with random placement of file
 */
protected int[][] generateRandomIndividual(int numberNode, int numberfile, float probability ) {
	int[][] individual = new int[numberfile][numberNode];
	int placement;
	Random rng = new Random();
	for (int i=0; i <numberfile; i++) {
		placement = 0;
		float val;
		for (int j=0; j<numberNode; j++) {
			val = rng.nextFloat();
			if (val < probability) {
				individual[i][j] = 1;
				placement++;
			} else {
				individual[i][j] = 0;
			}
		}
		// Every file has to be placed on at least one VM
		if (placement == 0) {
			int chosenVm = rng.nextInt(numberNode);
			individual[i][chosenVm] = 1;
		}
	}
	return individual;
}


/**Return a feasible population from a list of individuals.
 *
 * @param listIndividuals, list of individuals of the population
 * @return listFeasibleIndividuals, list of the feasible individuals of the population
 */
protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList) {
	List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
	for (int[][] individual : listIndividuals) {
		if (checkConstraint(individual, vmList, fileList)){
			listFeasibleIndividuals.add(individual);
		}
	}
	return listFeasibleIndividuals;
}

/**Checks whether an individual breaks the storage capacity constraints or leaves a file
 * without any copy.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * 	for details
 * @param vmlist, is the list of all calculation VMs
 * @param filelist, is the list of all files to place
 * @return true if the individual is feasible else false
 */
protected boolean checkConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist) {

	// Every file has to keep at least one copy
	for (int j=0; j<numFile; j++) {
		int copies = 0;
		for (int i=0; i<numVm; i++) {
			copies = copies + individual[j][i];
		}
		if (copies == 0) {
			return false;
		}
	}
	int countFile;
	// The matrix is indexed [file][vm], so here the outer loop walks VMs and the inner loop walks
	// files.
	for (int i=0; i<numVm; i++) {
		countFile = 0;
		for (int j=0; j<numFile; j++) {
			if (individual[j][i] == 1)
				countFile = countFile + filelist.get(j).getSize();
		}
		// Check if the node i will store more files that capacity its
		if (countFile > (vmlist.get(i).getSize())) {
			return false;
		}
	}
	return true;
}


/**Calculates all the factors to be optimized in the system.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * for details
 * @return objectifValues, a list of objective values for each factor
 */
protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
	double objectifValues[] = new double[5];
	double fileUnavailability = 0.0;
	double serviceTime = 0.0; 
	
	double totalLoad=0.0;
	double sqMean = 0.0;
	// Power Factor and Consumption factor
	double energyCon = 0.0;
	// The air-conditioning factor comes from the two temperatures. With 30 and 20 it is 1/(1.5-1)
	// = 2, so the energy objective is scaled by 1 + 1/2 = 1.5.
	double qFact = 1/(tempOut/tempIn - 1); // Power factor for Air Conditioning
	
	// Latency factor
	double meanLat=0.0;
	
	// Latency always uses the first and last VM of the list as the network pair, whatever VMs
	// actually hold the file.
	int vm1= vmlist.get(0).getId();	
	int vm2 = vmlist.get(vmlist.size()-1).getId();

	// File Unavailability and number of replications
	double nodeUnavailability, latVm, fileSize;
	double[] fileRepl = new double[numFile];
	for (int i=0; i<numFile; i++) {
		nodeUnavailability = 1.0;
		fileRepl[i] = 0.0; // Initialisation of the i file replications
		for (int j=0; j<numVm; j++){
			if (individual[i][j] > 0) {
				// Multiplying the failure probabilities of every VM that holds a copy gives the
				// chance that all copies fail. For example, 0.1 × 0.2 = 0.02. failureProb must
				// have at least numVm entries.
				nodeUnavailability = nodeUnavailability*(individual[i][j]*failureProb[j]);
			}
			fileRepl[i] = fileRepl[i] + individual[i][j]; //computation of the i file replications
		}
		fileUnavailability = fileUnavailability + nodeUnavailability;
	}
	
	//load, variance, energy consumption and latency calculus
	double load;
	double[] vmsload = new double [numVm];
	for (int j=0; j<numVm; j++){
		vmsload[j]=0.0;
		for (int i=0; i<numFile; i++) {
			fileSize = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile));
			load = fileSize/getHddReadThput()+ fileSize/getRamThput()+fileSize/getNicThput();
			vmsload[j] += load;
			energyCon +=  load*(getMaxPowerNode()-getIdlePowerNode()+getIdlePowerNode());
			//Compute the service time
			serviceTime = serviceTime +
					(fileSize/getHddReadThput() +
					fileSize/getRamThput() +
					fileSize/getNicThput())/(1.0/numFile);
		}
		totalLoad +=vmsload[j];
	}
	// Variance runs over VMs and latency over files. Whichever count is larger drives the loop,
	// and the smaller one is guarded by an index test, so both run in a single pass.
	if (vmsload.length>numFile){
		for (int i=0; i< vmsload.length; i++) {
			sqMean += Math.pow(vmsload[i]-totalLoad/numVm, 2)/(numVm-1);
			if (i<numFile){
				//Compute the latency
				latVm = 0.0;
				for (int j=0; j<numVm; j++){
					fileSize = filelist.get(i).getSize();
					latVm += (individual[i][j])*(fileSize/
							NetworkTopology.getBandwidth(vm1, vm2)+
							NetworkTopology.getDelay(vm1, vm2)+
							fileSize/getNicThput())*1.0/(numVm*numFile);
				}
				// Latency per file is divided by its replica count. The placement code keeps every
				// count at least 1.
				meanLat = meanLat+1/fileRepl[i]*latVm;
			}
		}
	}else{
		for (int i=0; i<numFile; i++) {	
			// Computation of the latency
			latVm = 0.0;
			for (int j=0; j<numVm; j++){
				fileSize = filelist.get(i).getSize();
				latVm += (individual[i][j])*(fileSize/NetworkTopology.getBandwidth(vm1, vm2)+ 
						NetworkTopology.getDelay(vm1, vm2) + fileSize/getNicThput())
						*1.0/(numVm*numFile);
			}
			meanLat = meanLat+1/fileRepl[i]*latVm;
			if (i<vmsload.length){
				sqMean += Math.pow(vmsload[i]-totalLoad/numVm, 2)/(numVm-1);
			}
		}
	}
	objectifValues[0] = (fileUnavailability/numFile);
	objectifValues[1] = (serviceTime/numFile);	
	// The load deviation is a square root of squared deviations divided by numVm-1, so it needs at
	// least two VMs.
	objectifValues[2] = Math.sqrt(sqMean);
	// This applies the same 1 + 1/qFact scaling as energyConsumption.
	objectifValues[3] = (1+1/qFact)*energyCon;
	objectifValues[4] = meanLat/numFile;
	
	return objectifValues;		
}



/**Calculates the mean of file unavailability in the system.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * for details
 * @return meanFileUn, mean file unavailability in the system
 */
protected double meanFileUnavailability(int[][] individual, List<Vm> vmlist, List<File> filelist){
	double meanFileUn;
	double fileUnavailability = 0.0;
	double nodeUnavailability;

	for (int i=0; i<numFile; i++) {
		nodeUnavailability =1.0;
		for (int j=0; j<numVm; j++) {
			if (individual[i][j]>0){
				nodeUnavailability = nodeUnavailability*(individual[i][j]*failureProb[j]);
			}
		}
		fileUnavailability = fileUnavailability + nodeUnavailability;
	}
	meanFileUn = fileUnavailability / numFile;
	return meanFileUn;
}


/**Calculates the mean of the performance time of the system.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * for details
 * @return meanServiceTime, mean of performance of the system
 */
protected double meanServiceTime(int[][] individual, List<Vm> vmlist, List<File> filelist){
	double meanServiceTime;
	double serviceTime = 0.0; 

	double file;
	for (int i=0; i<numFile; i++) {
		for (int j=0; j<numVm; j++) {
			file = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile))/(1.0/numFile);
			serviceTime = serviceTime + 
					file/getHddReadThput() + 
					file/getRamThput() +
					file/getNicThput();
		}
	}
	meanServiceTime = serviceTime / (numFile);
	return meanServiceTime;
}

/**Calculates the load variance of the system.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * for details
 * @return varVm, load variance of the system
 */
protected double loadVariance(int[][] individual, List<Vm> vmlist, List<File> filelist){
	double varVm;

	double totalLoad = 0.0;
	double sqMean = 0.0;

	double file;
	double[] load = new double [numVm];
	for (int j=0; j<numVm; j++){
		load[j]=0;
		for (int i=0; i<numFile; i++) {
			file = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile));
			load[j] += file/getHddReadThput()+ file/getRamThput()+file/getNicThput();
		}
		totalLoad +=load[j];
	}	
	// The result is the root of the summed squared deviations from the mean load, divided by
	// numVm-1.
	for (double vmLoad : load) {
		sqMean += Math.pow(vmLoad-totalLoad/numVm, 2)/(numVm-1);
	}
	varVm = Math.sqrt(sqMean);
	return varVm;
}

	/**Calculates the energy consumption of the system.
	 * 
	 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
	 * for details
	 * @return eCon, energy consumption of the system
	 */
protected double energyConsumption(int[][] individual, List<Vm> vmlist, List<File> filelist){
	double eCon;
	double energyCon = 0.0;
	// Power factor for Air Conditioning
	double qFact = 1/(tempOut/tempIn - 1);

	double file,load;
	for (int j=0; j<numVm; j++){
		for (int i=0; i<numFile; i++) {
			file = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile));	
			load = file/getHddReadThput()+ file/getRamThput()+file/getNicThput();
			energyCon +=  load*(getMaxPowerNode()-getIdlePowerNode()+getIdlePowerNode());
		}
	}
	// With the default temperatures the factor is 1.5.
	eCon = (1+1/qFact)*energyCon;
	return eCon;
}


/**Calculates the mean latency of the system.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * for details
 * @return meanLat, mean of latency of the system
 */
protected double meanLatency(int[][] individual, List<Vm> vmlist, List<File> filelist){
	double meanLat=0.0;

	// Factor in order to compute the latency
	double latVm, fileSize;
	// This method uses this fixed pair of entity ids for latency, not VMs from vmlist.
	int vm1 = 11001;	
	int vm2 = 21001;
	double[] fileRepl = new double[numFile];

	for (int i=0; i<numFile; i++){
		fileRepl[i] = 0.0;
		for (int j=0; j<numVm; j++){
			fileRepl[i] = fileRepl[i]+individual[i][j];
		}
	}
	//Compute the latency
	for (int i=0; i<numFile; i++){
		latVm = 0.0;
		for (int j=0; j<numVm; j++){
			fileSize = filelist.get(i).getSize();
			latVm = latVm + 
					(individual[i][j])*(fileSize/
							NetworkTopology.getBandwidth(vm1, vm2)+
							NetworkTopology.getDelay(vm1, vm2)+ 
							fileSize/getNicThput())*1.0/(numVm*numFile);
		}
		// As in objectifFunction, each file's latency is divided by its number of copies.
		meanLat = meanLat+1/fileRepl[i]*latVm;
	}
	return meanLat/numFile;
}


/**Gives the value of the fitness for each individual.
 * 
 * @param listIndividuals, a list of individuals
 * @return fitness, list of the fitness for each individual
 */
protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist, List<File> filelist) {
	TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]> ();
	double fit;
	for (int[][] individual : listIndividuals) {
		fit = getIndividualFitness(individual,vmlist,filelist);
		// The TreeMap is keyed by fitness. Without this nudge, two individuals with equal fitness
		// would overwrite each other and the population would shrink. Each collision adds 0.00001
		// until the key is free. NaN or infinite values cannot be shifted, so a later one
		// replaces the earlier one.
		while(fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit)){
			fit=Math.max(fit+0.00001, Math.nextUp(fit));
		}
		fitness.put(fit,individual);
	}
	return fitness;
}
/**Calculates the fitness of a given individual.
 * 
 * @param individual, it is an file placement matrix, see <code>initialPopulationGeneration</code> 
 * for details
 * @return fit, fitness for the given individual
 */
protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
	double[] tof;
	double fit = 0.0;

	tof = objectifFunction(individual, vmlist, filelist);

	for (int i=0; i<tof.length; i++){
		fit = fit + propVariable[i]*tof[i];
	}
	// Fitness is the reciprocal of the weighted objective sum, so a smaller cost means a higher
	// fitness. The highest key (lastKey) in a fitness map is therefore always the best individual.
	return (1/fit);
}


/**Deletes the individuals with a low fitness.
 * 
 * @param fitness, list of the fitness of each individual
 * @return listHighIndividual, list of the individual with a high fitness
 */
protected List<int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness) {
	// Entries are removed from the map starting at the highest fitness, so the caller's map loses
	// them. With 20 entries and percSupp 0.2 it keeps Math.round(16.0) = 16; with the default 0 it
	// keeps them all.
	int nbLeft = Math.round((1-percSupp)*(fitness.size()));
	List<int[][]> highFitIndividuals = new ArrayList<int[][]>();
	for (int i=0; i<nbLeft; i++)
		highFitIndividuals.add(fitness.remove(fitness.lastKey()));
	return highFitIndividuals;
}

/**Clone the individuals given in input.
 *
 * @param listIndividual, list of individuals
 * @return list of the clones of the individuals, see <code>initialPopulationGeneration</code> 
 * for details 
 */
protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual) {
	List<int[][]> clonedIndividuals = new ArrayList<int[][]>();
	int[][] clonedIndividual;
	for (int i=0; i< listIndividual.size(); i++) {
		for (int j=0; j<cloneRate; j++) {
			// Each clone needs its own array, because mutationOfPopulation flips bits in place.
			// Sharing rows would also change the parents kept in listHighIndividual, which
			// individualsSelection compares against.
			clonedIndividual = new int[numFile][numVm];
			int[][] tempIndividual = listIndividual.get(i);
			for (int idFile=0; idFile<numFile; idFile++) {
				for (int idNode=0; idNode<numVm; idNode++) {
					clonedIndividual[idFile][idNode] = tempIndividual[idFile][idNode];
				}
			}
			clonedIndividuals.add(clonedIndividual);
		}
	}
	return clonedIndividuals;
}

/**Mutates the file placement of each individual of the population.
 *
 * @param listIndividual, a population of individuals
 * @param t, the generation
 * @return mutatedIndividuals, population with the mutated individuals, returns a population with 
 * the mutation of the individuals, see <code>initialPopulationGeneration</code> for details 
 */
protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual, List<Vm> vmList, List<File> fileList, int t) {
	List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
	double fitness;
	double pm;
	Random rng = new Random();
	for (int[][] individual : listIndividual) {
		fitness = getIndividualFitness(individual,vmList,fileList);
		for (int i=0; i<numFile; i++) {
			for (int j=0; j<numVm; j++) {
				// Mutation odds depend on the individual's fitness (exp(-fitness)) and on the
				// generation through the non-uniformity exponent nonUni. A cell is toggled between
				// 0 and 1 only when pm reaches 0.5.
				pm = Math.exp(-1*fitness)*(1-Math.pow(rng.nextFloat(), Math.pow(1-(double)t/numberGeneration,nonUni)));
				if (pm >= 0.5) { // Effect of the file placement
					individual[i][j] = Math.abs(individual[i][j]-1);
				}
			}
		} 
		// The list holds the same arrays that were passed in, now changed. They may break the
		// storage constraint, which is why the caller filters them with checkFeasibilityPop next.
		mutatedIndividuals.add(individual);
	}
	return mutatedIndividuals;
}

/**Gives the best individuals taking in parameter the feasible individuals and the cloned individuals.
 *
 * @param listHighIndividual between high and moderate evaluated individuals
 * @param listHighFeasibleIndividual between high and moderate evaluated feasible individuals
 * @return listFinalIndividual, the best individuals
 */
protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual, List<int[][]> listHighFeasibleIndividual,
		List<Vm> vmList, List<File> fileList) {
	TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual, vmList,fileList);
	TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual, vmList,fileList);
	List<int[][]> listFinalIndividual = new ArrayList<int[][]>();
	// This merges two fitness-ordered maps by repeatedly taking the larger top key, so the next
	// generation holds the populationSize best of both. If the two maps together hold fewer than
	// populationSize entries, the merge stops when both are empty.
	for(int a=0; a<populationSize; a++){
		if(fitness1.isEmpty() && fitness2.isEmpty()) break;
		if(fitness1.isEmpty()){
			listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
		}else if(fitness2.isEmpty()){
			listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
		}else if(fitness1.lastKey()>fitness2.lastKey()){
			listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
		}else{
			listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
		}
	}
	return listFinalIndividual;
}

	/**
	 * Get the number of nodes
	 */
	public int getNumberNodes() {
		return numberNodes;
	}

	/**
	 * Set the number of nodes
	 */
	public void setNumberNodes(int numberNodes) {
		this.numberNodes = numberNodes;
	}

	/**
	 * Get the vector of failure probabilities
	 */
	public float[] getFailureProb() {
		return failureProb;
	}

	/**
	 * Set the vector of failure probabilities
	 */
	public void setFailureProb(float[] failureProb) {
		this.failureProb = failureProb;
	}

	/**
	 * Gets the number of the generation of the GA 
	 */
	public int getNumberGeneration() {
		return numberGeneration;
	}

	/**
	 * Sets the number of the generation of the GA
	 */
	public void setNumberGeneration(int numberGeneration) {
		this.numberGeneration = numberGeneration;
	}

	/**
	 * Gets the clone rate of the GA
	 */
	public int getCloneRate() {
		return cloneRate;
	}

	/**
	 * Sets the clone rate of the GA
	 */
	public void setCloneRate(int cloneRate) {
		this.cloneRate = cloneRate;
	}

	/**
	 * Gets the size of the population of the GA
	 */
	public int getPopulationSize() {
		return populationSize;
	}

	/**
	 * Sets the size of the population of the GA
	 */
	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	/**
	 * Gets the non uniformity coefficient of the GA
	 */
	public int getNonUni() {
		return nonUni;
	}

	/**
	 * Sets the non uniformity coefficient of the GA
	 */
	public void setNonUni(int nonUni) {
		this.nonUni = nonUni;
	}

	/**
	 * Gets the proportion variables of the GA
	 */
	public float[] getPropVariable() {
		return propVariable;
	}

	/**
	 * Sets the proportion variables of the GA
	 */
	public void setPropVariable(float[] propVariable) {
		this.propVariable = propVariable;
	}

	/**
	 * Gets the outside temperature
	 */
	public double getTempOut() {
		return tempOut;
	}

	/**
	 * Sets the outside temperature
	 */
	public void setTempOut(double tempOut) {
		this.tempOut = tempOut;
	}

	/**
	 * Gets the inside temperature
	 */
	public double getTempIn() {
		return tempIn;
	}

	/**
	 * Sets the inside temperature
	 */
	public void setTempIn(double tempIn) {
		this.tempIn = tempIn;
	}
	
	/** Return the total number of replication to do according to the initial
	 * VM for each file and the targeted one. It depends on the final individual.
	 * @return the total number of replication
	 */
	public int getReplicationEventCounter(){
		int totalRep = 0;
		for (int i=0; i<numFile; i++) {
			int fileRep = 0;
			for (int j=0; j<numVm; j++){
				fileRep = fileRep + finalIndividual[i][j];
			}
			// The origin copy is not a replication, so each file adds its number of copies minus
			// one. A file kept only at its origin adds 0.
			totalRep+=fileRep-1;
		}
		return totalRep;
	}
	protected void initOptimResultFile() {
		if(printOptiOF){
			try {
				java.io.File file = new java.io.File(ResultFinalOptiOF);
				// The header is written only when the file is new. Several datacenters sharing one
				// path then append rows under a single header.
				if(!file.exists()){
					OFWriter = new FileWriter(ResultFinalOptiOF);
					OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					OFWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The provider send the vms to the DC thanks to this method. It also
	 * records the initial origin VM of each file.
	 */
	public void sendVms(List<Vm> vmlist){
		super.sendVms(vmlist);
		getOrigin(vmlist);
	}
	
	public void getOrigin(List<Vm> vmlist){
		HashMap<String, Vm> result = new HashMap<String, Vm>();
		Storage currentStor;
		for(Vm vm: vmlist){
			// When the same file name is on several VMs, the later VM in the list becomes the
			// origin.
			if(vm.getStorage().getFileNameList().size() > 0){
				currentStor = vm.getStorage();
				for(String fileName : currentStor.getFileNameList()){
					result.put(fileName, vm);
				}
			}
		}
		this.originFileVm = result;
	}
	
	public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime){
		// finalIndividual is rebuilt from what the VMs actually contain now, overwriting the GA
		// result with the applied placement.
		finalIndividual = new int[filelist.size()][vmlist.size()];
		Vm tempVm;
		boolean reponse;
		for(int idVm = 0; idVm<vmlist.size(); idVm++){
			tempVm = vmlist.get(idVm);
			for(int idFile = 0; idFile<filelist.size();idFile++){
				if(tempVm.contains(filelist.get(idFile))){
					finalIndividual[idFile][idVm] = 1;
				}
			}
		}

		// The constructor takes the coefficients in write, storage, read order, then write cost,
		// storage cost, read cost. That is not the index order of coeffObjFunGa.
		ObjectifFunction OF = new ObjectifFunction(coeffObjFunGa[1],
				coeffObjFunGa[2],coeffObjFunGa[0],coeffObjFunGa[4],coeffObjFunGa[5],coeffObjFunGa[3], this, this.originFileVm);
		
		
		// Objective indices 0–5 are read, write and storage energy followed by read, write and
		// storage cost. The CSV columns below use another order.
		double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist,vmlist);
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		if(printOptiOF){
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			try {
				this.OFWriter = new FileWriter(this.ResultFinalOptiOF,true);
				this.OFWriter.append(this.getName()+","+dft.format(execTime)+","+
			dft.format(ECstorage)+","+dft.format(ECread)+","+
						dft.format(ECwrite)+","+dft.format(storageCost)+","+dft.format(readCost)+","+
			dft.format(writeCost)+"\n");
				this.OFWriter.close();
				reponse = true;
			} catch (IOException e) {
				e.printStackTrace();
				reponse = false;
			}
		}else{
			// Returns true only when a row was written.
			reponse = false;
		}
		return reponse;
	}
	

	/** The best found individual of the genetic algorithm, taking into account the
	 * file to replicate and the vms to get it. 	
	 */
	int [][] finalIndividual;
	/** Number of nodes
	 */
	private int numberNodes;
	/** Failure probability of each node
	 */
	private float[] failureProb;
	/** The proportion of suppressed individuals in the main loop
	 */
	private float percSupp;
	/** Temperature outside of the Datacenter
	 */
	private double tempOut;
	/** Temperature inside the Datacenter
	 */
	private double tempIn;
	/** Number of the generation in the main loop
	 */
	private int numberGeneration;
	/** Number of clone for each individual		
	 */
	private int cloneRate;
	/** Size of the population in the main loop
	 */
	private int populationSize;
	/** Coefficient for the non-unifomity
	 */
	private int nonUni;
	/** Proportion of importance of each factor on the fitness computation
	 */
	private float[] propVariable = new float[5];
	/** Number of files
	 */
	private int numFile;
	/** Number of nodes
	 */
	private int numVm;
	public String ResultFinalOptiOF;
	public FileWriter OFWriter;
	public boolean printOptiOF;
	HashMap<String, Vm> originFileVm;
	/**
	 * The index order here is the one setMORMVariables fills.
	 */
	public double[] coeffObjFunGa = new double[6]; // Read, Write, Storage, ReadCost, WriteCost, StorCost
}
