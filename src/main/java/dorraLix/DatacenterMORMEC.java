package dorraLix;

import java.util.ArrayList;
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
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEvent;

/**
 * 
 * Extension of DatacenterEC, using  Multi-Objective Replica Management Considering Energy Consumption (MORMEC)
 * algorithm for data replica placement and placement decisions.
 *
 */
public class DatacenterMORMEC  extends DatacenterEC {

	private  double tempOut;
	private  double tempIn;
	private float percSupp;
	private int numberNodes;
	private int numberGeneration;
	private int cloneRate;
	private int populationSize;
	private int nonUni;
	private int numFile;
	private int numVm;
	int [][] finalIndividual;
	private float [] failureProb;
	private float[] propVariable= new float [5]; 

	public DatacenterMORMEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if ((getCharacteristics().getNumberOfPes() == 0)) {
 			throw new Exception(super.getName()
 					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
 		}
		
		setMORMVariables();
	}
	
	public DatacenterMORMEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,boolean print, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC"+name+".csv");

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if ((getCharacteristics().getNumberOfPes() == 0)) {
 			throw new Exception(super.getName()
 					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
 		}
		
		setMORMVariables();
	}
	
	public DatacenterMORMEC(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,
			boolean print, String wayToResult, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		if ((getCharacteristics().getNumberOfPes() == 0)) {
 			throw new Exception(super.getName()
 					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
 		}
		
		setMORMVariables();
	}
	
	/**
	 * These are the default GA parameters. Each of the five objective weights starts at 1/5, and
	 * failureProb must be set before optimizing because objectifFunction reads it per VM.
	 */
	private void setMORMVariables() {
		this.percSupp = 0;
		this.tempOut = 30;
		this.tempIn = 20;
		this.numberGeneration = 600;
		this.cloneRate = 10;
		this.populationSize = 20;
		this.nonUni = 2;
		for(int i=0;i<5;i++) {
			propVariable[i] = 1/5f;
		}
	}
	
	/**
	 * Processes a cloudlet submission. VM schedulers are checked, the execution
	 * time is estimated according to the VMs schedulers estimators and then the
	 * completion event is send.
	 *
	 * @param ev
	 *            a SimEvent object
	 * @param ack
	 *            an acknowledgement
	 * @pre ev != null
	 * @post $none
	 */
	@Override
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

				// A finished cloudlet is returned as it is, so the owner is not left waiting for
				// it.
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
					getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			// finds the VM the cloudlet is bound to
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			Vm vm = host.getVm(vmId, userId);
			// The estimating schedulers predict finish time before submission. Any other scheduler
			// is submitted first and its returned time is used instead.
			if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
				processingWithEstimationTime(cl, vm);
			}else if(vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) 
			{
				processingWithEstimationSpace(cl, vm);
			}else {
				processingWithoutEstimation(cl, vm);
			}

			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				data[2] = CloudSimTags.TRUE;

				// unique tag = operation tag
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
	
	



	private void processingWithEstimationTime(Cloudlet cl,Vm vm) {
		CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst) vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
	}
	
	private void processingWithEstimationSpace(Cloudlet cl,Vm vm) {
		CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst) vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
		processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);	
	}

	private void processingWithEstimation(Cloudlet cl,Vm vm,double fileTransferTime,double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		
		
		// A finish event is sent only for a positive, finite estimate. An estimate above the
		// response-time SLO counts one SLA breach.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { 
			if(estimatedFinishTime > getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();;
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		getCloudletExecutionCost(cl.getCloudletLength());
		// The cloudlet is submitted after the SLA check, so the check uses the scheduler's prior
		// estimate. The returned value replaces that estimate only for logging.
		estimatedFinishTime = scheduler.cloudletSubmit(cl,fileTransferTime);
		
		// schedules logging events up to the estimated finish time
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			// The loop starts at the offset of the last printed tick from now, so ticks that are
			// already scheduled are not scheduled again.
			for(int i = Math.max(0, this.getLastPrintingClockValue()- (int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				// 300: logging event tag
				schedule(getId(), i, 300);
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}else {
			return;
		}
	}
	
	private void processingWithoutEstimation(Cloudlet cl,Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl,fileTransferTime);
		
		
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) { 
			if(estimatedFinishTime > getResponseTimeSLO()) {
				this.incrementNumberOfSLABreach();;
			}
			send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		
		
		
		getCloudletExecutionCost(cl.getCloudletLength());
		
		// schedules logging events up to the estimated finish time
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			for(int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++) {
				// 300: logging event tag
				schedule(getId(), i, 300);
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock() + estimatedFinishTime));
		}else {
			return;
		}
	}
	
	public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist) {
		int t = 0;

		// The sizes are cached here; the fitness and feasibility helpers index individuals by
		// these values, as [file][vm].
		this.numFile = filelist.size();
		this.numVm = vmlist.size();
		List<int[][]> finalListIndividuals;
		finalListIndividuals = initialPopulationGeneration(vmlist, filelist);
		TreeMap<Double, int[][]> fitness;
		// Each generation keeps the fittest, clones and mutates them, drops infeasible mutants,
		// and merges the best of both into a population of populationSize.
		for(t=0;t<this.numberGeneration;t++) {
			System.out.print(t+"-");
			fitness = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
			List<int[][]> listHighIndividual = suppressIndividuals(fitness);
			List<int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);
			List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals,vmlist,filelist,t);
			List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals,vmlist,filelist);
			fitness = getListOfIndividualFitness(feasibleIndividuals, vmlist, filelist);
			List<int[][]> listHighFeasibleIndividuals = suppressIndividuals(fitness);
			finalListIndividuals = individualsSelection(listHighIndividual, listHighFeasibleIndividuals,vmlist, filelist);
		}
		fitness = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
		// TreeMap keys are fitness values and higher fitness is better, so lastKey holds the
		// fittest individual; its 1 entries become the files added to each VM.
		this.finalIndividual  = fitness.get(fitness.lastKey()); 
		System.out.println();
		for(int i = 0;i<this.numFile; i++) {
			for(int j=0;j<this.numVm;j++) {
				if(finalIndividual[i][j] == 1)
					vmlist.get(j).addFile(filelist.get(i));
			}
			System.out.println();
		}
	}

	/**
	 * Generate individuals of first generation
	 * @param vmlist list of virtual machines
	 * @param filelist list of files
	 * @return list of individuals
	 */
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
		// Each individual in the initial population gets a rising placement probability. With
		// populationSize 20, the step is 0.8/21, about 0.038, so probabilities run from about
		// 0.038 to 0.76.
		float stepRandom = 0.8f/(this.populationSize+1);
		float levelRandom = stepRandom;
		int [][] individual = new int [this.numFile][this.numVm];
		List<int [][]> listIndividuals = new ArrayList<int[][]>();
		for(int i = 0; i<this.populationSize; i++) {
			boolean check = false;
			// This retries until the individual fits every VM's size. If no random layout can fit,
			// the loop never ends.
			while(!check) {
				individual = generateRandomIndividual(this.numVm,this.numFile,levelRandom);
				check = checkConstraint(individual,vmlist,filelist);
			}
			listIndividuals.add(individual);
			levelRandom = levelRandom + stepRandom;
		}
		return listIndividuals;
	}

	/**
	 * Generates a random individual
	 * @param numberNode number of virtual machines
	 * @param numberfile number of files
	 * @param proba probability of placing a file on a virtual machine
	 * @return a random individual
	 */
	protected int[][] generateRandomIndividual(int numberNode,int numberfile,float proba) {
		int [][] individual = new int [numberfile][numberNode];
		Random rng = new Random();
		for(int i = 0; i< numberfile; i++) {
			int fileCount = 0;
			for(int j = 0; j< numberNode; j++) {
				float val = rng.nextFloat();
				if(val < proba) {
					individual[i][j] = 1;
					fileCount++;
				}
				else {
					individual[i][j] = 0; 
				}	
			}
			// Every file gets at least one replica, so no row of the individual is all zeros at
			// generation time.
			if (fileCount == 0) {
				int chosenVm = rng.nextInt(numberNode);
				individual[i][chosenVm] = 1;
			}
		}
		return individual;
	}

	/**
	 * Delete unfeasible individuals
	 * @param listIndividuals list of individuals
	 * @param vmList list of virtual machines
	 * @param fileList list of files
	 * @return list of feasible individuals
	 */
	protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals,List<Vm> vmList,List<File> fileList) {
		List<int [][]> listFeasibleIndividuals = new ArrayList<int[][]>();
		for(int [][] individual : listIndividuals ) {
			if(checkConstraint(individual, vmList, fileList))
				listFeasibleIndividuals.add(individual);
		}
		return listFeasibleIndividuals;
	}

	/**
	 * Check if an individual is feasible
	 * @param individual
	 * @param vmlist list of virtual machines
	 * @param filelist list of files
	 * @return whether the individual is feasible or not
	 */
	protected boolean checkConstraint(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		for(int i = 0; i<this.numVm; i++) {
			int totalFileSize = 0;
			for(int j = 0; j< this.numFile; j++) {
				if( individual[j][i] == 1)
					totalFileSize = totalFileSize + filelist.get(j).getSize();
			}
			// A VM whose total replica size exceeds its own size makes the individual infeasible.
			// The check stops at the first such VM.
			if(totalFileSize > vmlist.get(i).getSize())
				return false;
		}
		return true;
	}

	/**
	 * Evaluate an individual
	 * @param individual
	 * @param vmlist list of virtual machines
	 * @param filelist list of files
	 * @return list of objective values
	 */
	protected double [] objectifFunction(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double []objectifValues = new double [5];

		//Minimize File Unavability
		double fileUnavailability = 0;

		//Minimize Service Time
		double serviceTime = 0;

		//Minimize Load Variance
		double totalLoad = 0;
		double sqMean = 0;
		double energyCon = 0;
		// This is 1/(tempOut/tempIn - 1). With the defaults of 30 and 20 it is 1/(1.5 - 1) = 2, so
		// the energy term is later scaled by (1 + 1/2) = 1.5. If tempOut equals tempIn, qFact
		// becomes infinite.
		double qFact = 1.0/((tempOut/tempIn) -1);
		double meanLat = 0;
		int vm1 = vmlist.get(0).getId(); 
		int vm2 = vmlist.get(vmlist.size()-1).getId(); 
		double [] fileRepl = new double[this.numFile];
		double [] vmsload = new double [this.numVm];
		for(int i=0; i<this.numFile;i++) {
			double nodeUnavailability = 1;
			fileRepl[i] = 0.0;
			for(int j=0; j<this.numVm;j++) {
				if(individual[i][j] > 0)
					nodeUnavailability = nodeUnavailability * (individual[i][j] * failureProb[j]);
				fileRepl[i] = fileRepl[i] + individual[i][j];
			}
			fileUnavailability = fileUnavailability + nodeUnavailability;
		}
		for(int j = 0; j < this.numVm; j++) {
			vmsload[j] = 0;
			for(int i = 0; i < this.numFile; i++) {
				// The file size is divided by numVm*numFile. For example, 1000 with 4 VMs and 5
				// files gives 50.
				double fileSize = individual[i][j] * filelist.get(i).getSize()* (1.0/(this.numVm*this.numFile));
				double load = (fileSize/getHddReadThput()) + (fileSize/getRamThput()) + (fileSize/getNicThput());
				vmsload[j] = vmsload[j] + load;
				energyCon = energyCon + (load*(getMaxPowerNode()-getIdlePowerNode()+getIdlePowerNode()));
				serviceTime = serviceTime + (fileSize/getHddReadThput() + fileSize/getRamThput() + fileSize/getNicThput())/(1.0/this.numFile);
			}
			totalLoad = totalLoad + vmsload[j];
		}
		// Both branches add the same load deviations and latencies. Only the loop bound differs,
		// so that whichever of numVm and numFile is larger drives the loop and the shorter index
		// is guarded.
		if(vmsload.length > this.numFile) {
			for (int i=0;i<vmsload.length;i++) {
				// This is the sample variance over VMs, dividing by numVm-1. A single VM gives 0/0
				// here.
				sqMean = sqMean + (Math.pow(vmsload[i] -totalLoad/this.numVm,2)/(this.numVm-1));

				if(i<this.numFile) {
					double latVm = 0.0;
					for(int j  = 0; j<this.numVm;j++ ) {
						double fileSize = filelist.get(i).getSize();
						latVm = latVm + individual[i][j]*(fileSize/NetworkTopology.getBandwidth(vm1, vm2) + NetworkTopology.getDelay(vm1, vm2) + fileSize/getNicThput())* 1.0 / (this.numVm*this.numFile);
					}
					// Latency is averaged over the file's replica count. A file with no replica
					// gives 1/0, which is Infinity.
					meanLat = meanLat + (1/fileRepl[i]) * latVm;
				}
			}
		}
		else {
			for (int i=0;i<this.numFile;i++) {
				double latVm = 0.0;
				for(int j  = 0; j<this.numVm;j++ ) {
					double fileSize = filelist.get(i).getSize();
					latVm = latVm + individual[i][j]*(fileSize/NetworkTopology.getBandwidth(vm1, vm2) + NetworkTopology.getDelay(vm1, vm2) + fileSize/getNicThput())* 1.0 / (this.numVm*this.numFile);
				}
				meanLat = meanLat + (1/fileRepl[i]) * latVm;
				if(i<vmsload.length)
					sqMean = sqMean + (Math.pow(vmsload[i] -totalLoad/this.numVm,2)/(this.numVm-1));
			}

		}
		sqMean = Math.sqrt(sqMean);

		objectifValues[0] = fileUnavailability/this.numFile;
		objectifValues[1] = serviceTime/this.numFile;
		objectifValues[2] = sqMean;
		objectifValues[3] = (1+1/qFact)*energyCon;
		objectifValues[4] = meanLat/numFile;
		return objectifValues;
	}


	//Minimize File Unavailabilty
	/**
	 * Fitness value 1
	 * @param individual
	 * @return mean file unavailability
	 */
	protected double meanFileUnavailability(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double fileUnavailability = 0;
		for(int i=0; i<this.numFile; i++) {
			double nodeUnavailability = 1; 
			for(int j=0; j<this.numVm;j++) {
				if(individual[i][j] > 0)
					nodeUnavailability = nodeUnavailability * (individual[i][j] * failureProb[j]);

			}
			fileUnavailability = fileUnavailability +nodeUnavailability;
		}
		return fileUnavailability/this.numFile;
	}

	//Minimize Service Time
	protected double meanServiceTime(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double serviceTime = 0;
		for(int i=0; i<this.numFile;i++) {
			for(int j=0;j<this.numVm;j++) {
				// Dividing by 1/numFile cancels the numFile in the earlier divisor, so only numVm
				// remains as the scale.
				double file = individual[i][j] * filelist.get(i).getSize()* (1.0/(this.numVm*this.numFile))/(1.0/this.numFile);

				serviceTime = serviceTime +file/getHddReadThput() + file/getRamThput() + file/getNicThput();
			}
		}

		return serviceTime/this.numFile;
	}

	//Minimize Load Variance
	/**
	 * Fitness value 3
	 * @param individual
	 * @return standard deviation of the VM loads
	 */
	protected double loadVariance(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double totalLoad = 0;
		double sqMean = 0;
		double[] load = new double [this.numVm];
		for(int j = 0; j < this.numVm; j++) {
			load[j] = 0;
			for(int i =0; i < this.numFile; i++) {
				double file = individual[i][j] * filelist.get(i).getSize()* (1.0/(this.numVm*this.numFile));
				load[j] = load[j] + (file/getHddReadThput() + file/getRamThput() + file/getNicThput());
			}
			totalLoad = totalLoad + load[j];

		}
		for (double vmLoad : load) {
			sqMean = sqMean + (Math.pow(vmLoad -totalLoad/this.numVm,2)/(this.numVm-1));
		}
		return  Math.sqrt(sqMean);		 


	}

	//Minimize Energy Consumption
	/**
	 * Fitness value 4
	 * @param individual
	 * @return energy consumption
	 */

	protected double energyConsumption(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double energyCon = 0.0;
		double qFact = 1.0/((tempOut/tempIn) -1);
		for(int j = 0; j<this.numVm; j++) {
			for(int i=0; i<this.numFile;i++) {
				double file = individual[i][j] * filelist.get(i).getSize()* (1.0/(this.numVm*this.numFile));
				double load = (file/getHddReadThput()) + (file/getRamThput()) + (file/getNicThput());
				energyCon = energyCon + (load*(getMaxPowerNode()-getIdlePowerNode()+getIdlePowerNode()));
			}

		}
		return (1+1/qFact)*energyCon;
	}

	/**
	 * Fitness Value 5 Latency
	 */
	protected double meanLatency(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double meanLat = 0;
		// fixed pair of node ids used for the bandwidth and delay lookup
		int vm1 = 11001;
		int vm2 = 21001;
		double [] fileRepl = new double[this.numFile];
		for(int i=0; i<this.numFile;i++) {
			fileRepl[i] = 0.0;
			for(int j=0; j<this.numVm;j++) {
				fileRepl[i] = fileRepl[i] + individual[i][j];
			}
		}

		for(int i=0; i<this.numFile; i++) {
			double latVm = 0.0;
			for(int j  = 0; j<this.numVm;j++) {
				double fileSize = filelist.get(i).getSize();
				latVm = latVm + individual[i][j]*(fileSize/NetworkTopology.getBandwidth(vm1, vm2) + NetworkTopology.getDelay(vm1, vm2) + fileSize/getNicThput())* 1.0 / (this.numVm*this.numFile);
			}
			meanLat = meanLat + (1/fileRepl[i]) * latVm;
		}
		return meanLat/numFile;
	}

	/**
	 * Generates a list fitness
	 * @param listIndividuals list of individuals
	 * @param vmlist list of virtual machines
	 * @param filelist list of files
	 * @return individuals sorted by fitness
	 */
	protected TreeMap<Double,int[][]>  getListOfIndividualFitness(List<int[][]> listIndividuals,List<Vm> vmlist,List<File> filelist) {
		TreeMap<Double,int[][]> fitness = new TreeMap<Double,int[][]>() ;
		for(int[][] individual : listIndividuals) {
			double fit = this.getIndividualFitness(individual,vmlist,filelist);
			// Equal fitness values would overwrite each other in the map, so each duplicate is
			// nudged up by 0.00001 until its key is free; this keeps every individual, and a later
			// duplicate ranks slightly above an earlier one. An infinite value cannot be shifted,
			// so a later one replaces the earlier one.
			while(fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit))
				fit = Math.max(fit + 0.00001, Math.nextUp(fit));
			fitness.put(fit, individual);

		}
		return fitness;
	}

	protected double getIndividualFitness(int [][] individual,List<Vm> vmlist,List<File> filelist) {
		double fit = 0.0 ;
		// weighted sum of the objective values
		double[] tof = objectifFunction(individual,vmlist,filelist);
		for(int i = 0; i<tof.length; i++) {
			fit += propVariable[i] *tof[i];
		}
		// The weighted objectives are all minimized, so the inverse makes a smaller weighted sum a
		// larger fitness. With the default weights of 1/5 each and objectives summing to 2.0, the
		// weighted sum is 0.4 and the fitness is 2.5. A file that mutation left without replica
		// makes the latency 1/0*0 = NaN; such an individual ranks last (0).
		return Double.isNaN(fit) ? 0 : 1/fit;
	}

	/**
	 * Delete the less fit individual to select more fit individual
	 * @param fitness
	 * @return the kept individuals, fittest first
	 */
	protected List<int[][]>  suppressIndividuals(TreeMap<Double,int[][]> fitness) {
		// With percSupp at its default 0, every individual is kept; with 0.25 and 20 entries,
		// round(15.0) keeps 15. Entries are taken from the map as they are read, so the map passed
		// in is emptied of the kept ones.
		int nbLeft = Math.round((fitness.size()*(1-percSupp)));
		List<int[][]> highFitIndividuals = new ArrayList<int[][]>() ;
		for(int i=0;i<nbLeft;i++) {
			highFitIndividuals.add(fitness.remove(fitness.lastKey()));
		}

		return highFitIndividuals;
	}

	//each individual is copied cloneRate times
	protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual) {
		List<int[][]> clonedIndividuals = new ArrayList<int[][]>();
		for(int i = 0; i<listIndividual.size();i++) {
			for(int j = 0; j<cloneRate;j++) {
				// Each clone is a copy, row by row, because mutation changes arrays in place; the
				// parent in listHighIndividual stays as it was.
				int[][] clonedIndividual = new int[listIndividual.get(i).length][];
				for(int idFile = 0; idFile<clonedIndividual.length;idFile++) {
					clonedIndividual[idFile] = listIndividual.get(i)[idFile].clone();
				}
				clonedIndividuals.add(clonedIndividual);
			}
		}
		return clonedIndividuals;
	}

	protected List<int [][]> mutationOfPopulation(List<int[][]> listIndividual,List<Vm> vmList,List<File> fileList,int t){
		List<int [][]> mutatedIndividuals = new ArrayList<int[][]>();
		Random rng = new Random();
		for(int[][] individual : listIndividual) {
			double fitness = getIndividualFitness(individual, vmList, fileList);
			for(int i = 0; i<this.numFile;i++) {
				for(int j = 0; j<this.numVm;j++) {
					// The non-uniform factor 1 - r^((1 - t/numberGeneration)^nonUni) shrinks
					// toward 0 as t nears numberGeneration. Scaled by exp(-fitness), it means
					// fitter individuals and later generations flip fewer bits. For example, with
					// fitness 0 and t=0, nonUni=2, the factor is 1 - r, so a bit flips only when r
					// <= 0.5.
					double pm = Math.exp(-1.0*fitness)*(1-Math.pow(rng.nextFloat(),Math.pow(1-(double) t/this.numberGeneration, nonUni)));
					if(pm >= 0.5)
						individual[i][j] = Math.abs(individual[i][j]-1);
				}
			}
			mutatedIndividuals.add(individual);
		}

		return mutatedIndividuals;
	}

	/**
	 * population selection process which aims to ignore the unfit and unfeasible solutions from the population.
	 * @param listHighIndividual fittest individuals of the current population
	 * @param listHighFeasibleIndividual fittest feasible mutated individuals
	 * @param vmList list of virtual machines
	 * @param fileList list of files
	 * @return the individuals of the next generation
	 */

	protected List<int [][]> individualsSelection(List<int [][]> listHighIndividual,List<int [][]> listHighFeasibleIndividual,List<Vm> vmList,List<File> fileList){
		TreeMap<Double,int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual,vmList,fileList);
		TreeMap<Double,int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual,vmList,fileList);
		List<int [][]> listFinalIndividual = new ArrayList<int[][]>();
		for(int k=0;k<this.populationSize;k++) {
			if(fitness1.isEmpty() && fitness2.isEmpty()) break;
			if(fitness1.isEmpty())
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
			else if(fitness2.isEmpty())
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			else if(fitness1.lastKey() > fitness2.lastKey())
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			else
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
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
		int totalRep = 0;
		for(int i = 0; i<numFile;i++) {
			int fileRep = 0;
			for(int j = 0; j<numVm; j++) {
				fileRep = fileRep + finalIndividual[i][j];
			}
			// This counts the replicas beyond the first copy of each file. It is valid only after
			// dataReplicationMORM has set finalIndividual.
			totalRep = totalRep + (fileRep - 1);
		}
		return totalRep;
	}


	
}
