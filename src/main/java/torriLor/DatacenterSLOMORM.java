package torriLor;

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

/**
 * Extends DatacenterSLO, runs the basic methods of CloudSim and adds
 * an implementation of the MORM algorithm to manage the data replication.
 */
public class DatacenterSLOMORM extends DatacenterSLO{
	
	private double tempOut; // Used to compute energy consumption
	private double tempIn; // Used to compute energy consumption
	private float percSupp; //Percentage of suppressed individual by epoch
	private int numberNodes; // Number of nodes/VMS on the network
	private int numberGeneration; // Number of generation for the GA
	private int cloneRate; // Number of time we duplicate the fittest individual by epoch
	private int populationSize; // Size of the initial population
	private int nonUni; // Coefficient for non uniform mutation
	private int numFile;
    private int numVm;
    int[][] finalIndividual;
	private float[] failureProb; //Probability of failure for a given node 
	private float[] propVariable = new float[5]; //coefficient for the fitness function
	public String ResultFinalOptiOF;
	public FileWriter OFWriter;
    public boolean printOptiOF;
    HashMap<String, Vm> originFileVm;
    public double[] coeffObjFunGa = new double[6];

	public DatacenterSLOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
            double schedulingInterval, int nbVmPerHost) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");
        
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0D);
        setSchedulingInterval(schedulingInterval);

        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        // If this resource doesn't have any PEs then no useful at all
        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }

		// Must run after the parent constructor so the GA defaults are in place; failureProb is
		// not set here, so setFailureProb must be called before dataReplicationMORM or the fitness
		// computation fails on a null array.
		setMORMVariables();
    }

	public DatacenterSLOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
            double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
        
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0D);
        setSchedulingInterval(schedulingInterval);
        
        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }
        // Rewrites the result path by swapping the last path segment after a "MORM…/…" pair for
        // finalOptiOF.csv; if wayToResult does not match that pattern it is kept unchanged.
        this.ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
        this.printOptiOF = print;
        
        // If this resource doesn't have any PEs then no useful at all
        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }

		setMORMVariables();
    }

    public DatacenterSLOMORM(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
            double schedulingInterval, boolean print, String wayToResult, int nbVmPerHost) throws Exception {
        super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
        
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0D);
        setSchedulingInterval(schedulingInterval);
        // Rewrites the result path by swapping the last path segment after a "MORM…/…" pair for
        // finalOptiOF.csv; if wayToResult does not match that pattern it is kept unchanged.
        this.ResultFinalOptiOF = wayToResult.replaceAll("(MORM\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
        this.printOptiOF = print;
        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        // If this resource doesn't have any PEs then no useful at all
        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName() + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }

		setMORMVariables();
    }

	/**
	 * Sets the GA and energy defaults: 600 generations, 10 clones per survivor, 20 individuals,
	 * equal weights of 0.2, and outside/inside temperatures of 30 and 20. With percSupp at 0 no
	 * individual is dropped by suppressIndividuals.
	 */
	private void setMORMVariables(){
		this.percSupp = 0.0f;
		this.tempOut = 30;
		this.tempIn = 20;
		
		this.numberGeneration = 600;
		this.cloneRate = 10;
		this.populationSize = 20;
		this.nonUni = 2;
		for (int i = 0; i<propVariable.length; i++) {
    			this.propVariable[i] = 0.2f;
    	}
		// Indexes 0 to 5 are passed to ObjectifFunction in the order 1, 2, 0, 4, 5, 3 in
		// printOptimizationInfo, so the meaning of each slot depends on that call and not only on
		// these labels.
		this.coeffObjFunGa[0] = 1;	// replication cost
		this.coeffObjFunGa[1] = 100; //read cost
		this.coeffObjFunGa[2] = 1;	// write cost
		this.coeffObjFunGa[3] = 1;	// Ec stored
		this.coeffObjFunGa[4] = 100;
		this.coeffObjFunGa[5] = 1;
	}

	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime,
			double estimatedFinishTime) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);

		// Energy is estimated before submission, using the same transfer times that the scheduler
		// then receives.
		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Only a finite positive estimate is checked against the response-time SLO and scheduled
		// as a tag-41 event to this entity.
		if (estimatedFinishTime > 0.0D && !Double.isInfinite(estimatedFinishTime)) {
		        if (estimatedFinishTime > getResponseTimeSLO()) {
		                incrementNumberOfSLABreach();
		        }
		        send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		// The returned value replaces the estimate passed in, so the printed and scheduled finish
		// time below is the scheduler's own result.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		updateScheduling(estimatedFinishTime);
	}

	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		// Here the finish time comes from the scheduler first, and only then is it checked against
		// the SLO, which is the reverse of processingWithEstimation.
		List<double[]> fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles(), true);

		estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, getTotalTransferTime(fileTransferTime));
		if (estimatedFinishTime > 0.0D && !Double.isInfinite(estimatedFinishTime)) {
		        if (estimatedFinishTime > getResponseTimeSLO()) {
		                incrementNumberOfSLABreach();
		        }
		        send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}
		getCloudletExecutionCost(cl.getCloudletLength());
		printCloudletInfo(cl, estimatedFinishTime, getTotalTransferTime(fileTransferTime));
		updateScheduling(estimatedFinishTime);
	}

	/** Replicate the files */
    public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist) {
    	// Runs the GA over numberGeneration generations and then moves, copies or deletes files so
    	// that the VMs match the best matrix found. originFileVm must already be filled by
    	// sendVms/getOrigin, and every file in filelist needs an entry there, or src is null.
    	this.initOptimResultFile();
    	long BigStart = System.currentTimeMillis(); // Compute the execution time of the method
    	int t = 0;
    	// numFile and numVm are fields that all GA helpers read, so they must be set before the
    	// first population is built.
    	this.numFile = filelist.size();
    	this.numVm = vmlist.size();

    	//Creation of the initial population
    	System.out.println("initial" ); //DEBUG
    	List<int[][]> finalListIndividuals = initialPopulationGeneration(vmlist, filelist);
    	List<int[][]> listHighIndividual;
    	List<int[][]> listHighFeasibleIndividuals;
    	List<int[][]> clonedIndividuals;
    	List<int[][]> mutatedIndividuals;
    	List<int[][]> feasibleIndividuals;
    	
    	for (; t< this.numberGeneration ; t++) { // GA method
    		if (t%100==0) { System.out.println();}
    		System.out.print(t + "-"); //DEBUG

    		//Selection of the fittest individuals
    		TreeMap<Double, int[][]> fitness1 = new TreeMap<>();
    		// Fitness is keyed by value in a TreeMap, so lastKey is always the fittest individual.
    		fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
    		System.out.println(); //DEBUG
    		System.out.print("fitness1 :\t\t\t"); //DEBUG
    		System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

    		finalListIndividuals = new ArrayList<>();
    		// This reads listHighIndividual again in individualsSelection, so it must remain
    		// unchanged by cloning and mutation; the clones are deep copies for this reason.
    		listHighIndividual = suppressIndividuals(fitness1);
    		System.out.println(); //DEBUG
    		System.out.print("fitnessHighIndividual :\t\t"); //DEBUG
    		System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

    		//Cloning of the fittest individuals
        	clonedIndividuals = cloneIndividuals(listHighIndividual);
        	System.out.println(); //DEBUG
    		System.out.print("ClonedIndividuals :\t\t"); //DEBUG
        	System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        	//Mutation of the individuals resulting of the clones
        	mutatedIndividuals = mutationOfPopulation(clonedIndividuals, vmlist, filelist, t);
        	clonedIndividuals = new ArrayList<>();
        	System.out.println(); //DEBUG
    		System.out.print("MutatedIndividuals :\t\t"); //DEBUG
        	System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        	// Fittest individuals among the feasible solution
        	feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals, vmlist, filelist);
        	mutatedIndividuals = new ArrayList<>();
        	System.out.println(); //DEBUG
    		System.out.print("FeasibleInidivudals :\t\t"); //DEBUG
        	System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
          	TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(feasibleIndividuals, vmlist, filelist);
        	feasibleIndividuals = new ArrayList<>();
        	System.out.println(); //DEBUG
    		System.out.print("fitness2 :\t\t\t"); //DEBUG
        	System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        	listHighFeasibleIndividuals = suppressIndividuals(fitness2);
    		fitness2 = new TreeMap<>();
        	System.out.println(); //DEBUG
    		System.out.print("listHighFeasibleIndividuals :\t"); //DEBUG
        	System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        	//Final list of individual composed from the fittest feasible individuals and high fitness individuals
    		finalListIndividuals = individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmlist, filelist);
    		Runtime.getRuntime().gc();
        	System.out.println(); //DEBUG
    		System.out.print("finalListIndividuals :\t\t"); //DEBUG
        	System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        	Runtime.getRuntime().gc();
    	} // end GA method

    	//best individual of the final population
    	TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals, vmlist, filelist);
    	// The highest key holds the best fitness, because fitness is 1/weighted cost.
    	finalIndividual = fitness1.get(fitness1.lastKey());

    	//Apply replication
    	System.out.println(); //DEBUG
    	for (int i=0; i< numFile; i++) {
    		File tempFile = filelist.get(i);
    		Vm src = originFileVm.get(tempFile.getName()); // Vm where was first stored this file
        	for (int j=0; j< numVm; j++) {
        		//Generation of transfer log
        		if (finalIndividual[i][j] == 1 ) {
        			// The origin VM only gets the file again, with no transfer counted and no
        			// energy charged.
        			if(src.getId() == vmlist.get(j).getId()){
        				vmlist.get(j).addFile(filelist.get(i));
        			}
        			else {
        				Vm tgt = vmlist.get(j);
        				tgt.addFile(tempFile);

                        if (!this.vmStoringFile.containsKey(tempFile.getName()))
                            this.vmStoringFile.put(tempFile.getName(), new ArrayList<Vm>());
                        this.vmStoringFile.get(tempFile.getName()).add(tgt);
            			
                        // Transfer time is link delay plus size over bandwidth between the two
                        // VMs. For example, a delay of 0.1 and a 100-unit file over a bandwidth of
                        // 50 give 0.1 + 2 = 2.1.
                        double replicationTime = NetworkTopology.getDelay(src.getId(), tgt.getId()) + tempFile.getSize() / NetworkTopology.getBandwidth(src.getId(), tgt.getId());
                        energyConsumedReplicationAnotherVM(this.originFileVm.get(filelist.get(i).getName()), vmlist.get(j), filelist.get(i).getSize(), replicationTime);

                        // Traffic is classed as intra-datacenter when region and subregion match,
                        // intra-region when only the region matches, and inter-region otherwise.
                        if (src.getRegion() == tgt.getRegion()){
                            if (src.getSubRegion() == tgt.getSubRegion())
                                incrementIntraDatacenterTransfer(tempFile.getSize(), src);
                            else
                                incrementIntraRegionTransfer(tempFile.getSize(), src);
                        }
                        else
                            incrementInterRegionTransfer(tempFile.getSize(), src);
        			}
        		} else{
            		// A 0 removes any existing copy, including a copy on the origin VM.
            		if (vmlist.get(j).contains(tempFile))
            			vmlist.get(j).getStorage().deleteFile(tempFile);
            	}
        	}
    	}
    	System.out.println("Replication done");
        // This rebuilds finalIndividual from the actual VM contents, so the stored matrix reflects
        // what was applied.
        printOptimizationInfo(vmlist, filelist, System.currentTimeMillis() - BigStart);
    }
    
    /** Generation of the initial population (as a List of matrix (VM x File)) */
    protected List<int[][]> initialPopulationGeneration( List<Vm> vmlist, List<File> filelist) {
    	// The replication probability rises from stepRandom to populationSize·stepRandom across
    	// individuals. With a size of 20, the step is 0.8/21/5 ≈ 0.0076, so the last individual
    	// uses about 0.152.
    	float stepRandom = (float) (0.8/(this.populationSize+1))/5;
    	float levelRandom = stepRandom;
    	int [][] individual = new int[this.numFile][this.numVm];
    	List<int[][]> listIndividuals = new ArrayList<>();
    	for (int i=0; i<this.populationSize ; i++) {
    		System.out.println(i); //DEBUG
    		boolean check = false;
    		// Retries until the random plan fits every VM's storage; if even a single copy per
    		// file cannot fit, this loop never ends.
    		while (!check) { //check feasibility
    			System.out.print("go " + levelRandom); //DEBUG
    			// Passes numVm then numFile, matching the parameter order (node, file); the result
    			// is sized [file][node].
    			individual = generateRandomIndividual(this.numVm, this.numFile, levelRandom);
    			check = checkConstraint(individual, vmlist, filelist);
    		}

    		listIndividuals.add(individual);
    		levelRandom = levelRandom + stepRandom;
    	}
    	return listIndividuals;
    }

    /** Generation of one random individual representing a configuration 
     * @param numberNode Number of VM in the network
     * @param numberfile Number of file stored in the network
     * @param proba Probability to randomly apply replication
 	 * @return the new individual*/
    protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
    	int [][] individual = new int[numberfile][numberNode];
    	Random rng = new Random();
    	int fileCount;
    	for(int i=0; i<numberfile; i++) {
    		fileCount=0;
    		for(int j=0; j<numberNode; j++) {
    			float val = rng.nextFloat();
    	    	if (val < proba) {
    	    		individual[i][j]=1;
    	    		fileCount++;    	    		
    	    	} else {
    	    		individual[i][j]=0;
    	    	}
    		}
    		// Each file always keeps at least one copy, so no row is all zeros after generation.
    		if(fileCount==0) {
    			int chosenVm = rng.nextInt(numberNode);
    			individual[i][chosenVm]=1;
    		}
    	}    	
    	return individual;
    }
    
    /** Check if the generated population (list of individuals) is feasible 
     * @param listIndividuals List of all the possible solution generating the new population
     * @param vmList List of all the VM in the network
     * @param fileList List of all the File in the network
     * @return List of all the feasible generated individual (one= one reconfiguration plan)
     */
    protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList){
    	List<int[][]> listFeasibleIndividuals = new ArrayList<>();
    	for(int[][] individual : listIndividuals) {
    		if(checkConstraint(individual, vmList, fileList)) {
        		listFeasibleIndividuals.add(individual);
    		}
    	}
    	return listFeasibleIndividuals;    	
    }
  

    /** Check according to the vm and file list if the generated individual (VM x File) is feasible (respecting db of vm)
     * @param individual the individual to check
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return boolean stating the feasibility of the individual*/
    protected boolean checkConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	// Sums are held as int, so file sizes are truncated and a very large total can overflow.
    	int totalFileSize;
    	for( int i=0; i<this.numVm; i++) { // Check for all VM.
    		totalFileSize = 0;
    		//Compute the total size of the files we attempt to store on the current VM
        	for (int j=0; j<this.numFile; j++) {
        		// The matrix is indexed [file][vm], so j is the file and i is the VM in this loop.
        		if (individual[j][i]==1) {
        			totalFileSize = totalFileSize + filelist.get(j).getSize();
        		}
        	}
        	//Check if it is below the storage availability of the VM
        	if (totalFileSize>vmlist.get(i).getSize()) {
        		return false;
        	}
    	}
    	// every file must keep at least one copy
    	for (int j=0; j<this.numFile; j++) {
    		int copies = 0;
    		for (int i=0; i<this.numVm; i++) {
    			copies += individual[j][i];
    		}
    		if (copies == 0) {
    			return false;
    		}
    	}
    	return true;
    }

    /** Compute the grand objective function representing the 'fitness' of an individual 
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return List of objective functions value (Unavailability, serviceTime, loadVariance, energy consumption, meanNwLatency)
     */
    protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	// Index order: 0 unavailability, 1 service time, 2 load standard deviation, 3 energy with
    	// the PUE factor, 4 mean latency.
    	double[] objectifValues = new double[5];
    	double fileUnavailability = 0;
    	double serviceTime = 0;
    	double totalLoad = 0 ;
    	double sqMean = 0;
    	double energyCon = 0;
    	// With the defaults of 30 and 20, qFact = 1/(1.5−1) = 2, so the energy factor below is 1 +
    	// 1/2 = 1.5; equal temperatures would make qFact infinite.
    	double qFact = 1/((this.tempOut/this.tempIn) -1);
    	double meanLat = 0 ;
    	// Latency uses only the first and last VM of the list as the link for every file, not the
    	// VMs that actually hold the copies.
    	int vm1 = vmlist.get(0).getId(); // Id of vm0
    	int vm2 = vmlist.get(vmlist.size()-1).getId(); // Id of last vm
    	double load ;

		double[] fileRepl = new double[this.numFile]; // Number of replica by files
		double[] vmsload = new double[this.numVm]; // Load on each VM
		
		// Calculate fileUnavailability
		double nodeUnavailability;
		double fileSize;
    	for (int i=0; i< this.numFile; i++) { // loop to store in the array the number of replica for each file
    		nodeUnavailability = 1;
    		fileRepl[i] = 0;
    		for (int j=0; j<this.numVm; j++) {
    			if (individual[i][j]>0) {
    				// A file is unavailable only when all of its holders fail, so the product runs
    				// over the VMs that hold a copy. For example, copies on VMs with failure
    				// probabilities 0.1 and 0.2 give 0.02.
    				nodeUnavailability = nodeUnavailability * (individual[i][j]* this.failureProb[j]);
    			}
    			fileRepl[i]+=individual[i][j];
    		}
    		fileUnavailability = fileUnavailability + nodeUnavailability;
    	}
    	
    	for (int j=0; j<this.numVm; j++) {
    		vmsload[j] = 0 ;
    		for (int i=0; i<this.numFile; i++) {
    			// Each file's size is scaled by 1/(numVm·numFile). For example, with 10 VMs and 5
    			// files a 100-unit file counts as 2.
    			fileSize = individual[i][j]*filelist.get(i).getSize()*(1.0/(this.numVm*this.numFile));
    			load = fileSize/this.getHddReadThput() + fileSize/this.getRamThput() + fileSize/this.getNicThput();
    			vmsload[j] += load;
    			energyCon += (load*(this.getMaxPowerNode()-this.getIdlePowerNode()+this.getIdlePowerNode()) );
    			serviceTime += ((fileSize/this.getHddReadThput())+(fileSize/this.getRamThput())+(fileSize/this.getNicThput()))/(1.0/this.numFile) ;
    		}
        		totalLoad += vmsload[j] ;
    	}

    	// Use the loadVariance and mean latency if there are more VMs than files
    	if (vmsload.length > this.numFile) {
    		for (int i=0; i<vmsload.length; i++) {
    			// This is the sample variance with denominator numVm−1, so a single VM divides by
    			// zero.
    			sqMean += (Math.pow((vmsload[i]-(totalLoad/this.numVm)),2))/(this.numVm-1);
    			if (i<this.numFile) {
    				double latVm = 0;
            		for (int j=0; j< this.numVm;j++) {
            			fileSize = filelist.get(i).getSize();
            			latVm += individual[i][j]*((fileSize/NetworkTopology.getBandwidth(vm1,vm2))+(NetworkTopology.getDelay(vm1,vm2))+(fileSize/this.getNicThput()))*1/(this.numVm*this.numFile);            			
            		}
            		// Latency is divided by the number of copies, so more replicas lower it;
            		// fileRepl is never 0 for generated rows.
            		meanLat += (1.0/fileRepl[i])*latVm;
            	}
    		}
    			
    	} else {
    		for (int i=0; i<this.numFile; i++) {
    			double latVm = 0;
        		for (int j=0; j< this.numVm;j++) {
        			fileSize = filelist.get(i).getSize();
        			latVm += individual[i][j]*((fileSize/NetworkTopology.getBandwidth(vm1,vm2))+(NetworkTopology.getDelay(vm1,vm2))+(fileSize/this.getNicThput()))*1/(this.numVm*this.numFile);
        			
        		}
        		meanLat += (1.0/fileRepl[i])*latVm;
        		if (i<vmsload.length) {
        			sqMean += (Math.pow((vmsload[i]-(totalLoad/this.numVm)),2))/(this.numVm-1);
    			}
    		}
    	}
		objectifValues[0] = fileUnavailability/this.numFile;
		objectifValues[1] = serviceTime/this.numFile;
		objectifValues[2] = Math.sqrt(sqMean);
		objectifValues[3] = (1+(1/qFact))*energyCon; //power usage effectiveness factor
		objectifValues[4] = meanLat/this.numFile;
	    return objectifValues;
    }    
    
    /** Compute the GA objective function objectif.unavailability 
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return one objective function : the file unavailability the plan bring
     */
    protected double meanFileUnavailability(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	double fileUnavailability = 0;
    	// Calculate fileUnavailability
		double nodeUnavailability;
    	for (int i=0; i< this.numFile; i++) {
    		nodeUnavailability = 1;
    		for (int j=0; j<this.numVm; j++) {
    			if (individual[i][j]>0) {
    				nodeUnavailability = nodeUnavailability * (individual[i][j]* this.failureProb[j]);
    			}
    		}
    		fileUnavailability = fileUnavailability + nodeUnavailability;
    	}
		return fileUnavailability/this.numFile;
    }
    
    /** Compute the GA objective function objectif.ServiceTime 
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return one objective function : the file meanServiceTime the plan bring
     */
    protected double meanServiceTime(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	double serviceTime = 0;
    	double file;
    	
    	for (int i=0; i<this.numFile; i++) {
    		for (int j=0;j<this.numVm; j++) {
    			file = individual[i][j]*filelist.get(i).getSize()*(1.0/(this.numVm*this.numFile))/(1.0/this.numFile);

    			serviceTime += (file/this.getHddReadThput())+(file/this.getRamThput())+(file/this.getNicThput());
    		}
		}
		return serviceTime/this.numFile;
    }
    
    /** Compute the GA objective function objectif.LoadVariance 
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return one objective function : the file LoadVariance the plan bring
     */
    protected double loadVariance(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	double totalLoad = 0 ;
    	double sqMean = 0;
    	double load[] = new double[this.numVm];
    	double file;
    	
    	for (int j=0; j<this.numVm; j++) {
    		load[j] = 0 ;
    		for (int i=0; i<this.numFile; i++) {
    			file = individual[i][j]*filelist.get(i).getSize()*(1.0/(this.numVm*this.numFile));
    			load[j] += (file/this.getHddReadThput()) + (file/this.getRamThput()) + (file/this.getNicThput());
    		}
    		totalLoad += load[j] ;
    	}
    	
    	for (double vmLoad : load) {
    		sqMean += (Math.pow((vmLoad-(totalLoad/this.numVm)),2))/(this.numVm-1);
    	}
		return Math.sqrt(sqMean);
    }
    
    /** Compute the GA objective function objectif.Energy 
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return one objective function : the energy consumption the plan bring
     */
    protected double energyConsumption(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	double energyCon = 0 ;
    	double qFact  = 1/((this.tempOut/this.tempIn) -1);
    	double file;
    	double load;
    	for ( int j=0; j<this.numVm; j++) {
        	for (int i=0; i<this.numFile; i++) {
        		file = individual[i][j]*filelist.get(i).getSize()*(1.0/(this.numVm*this.numFile));
        		load = (file/this.getHddReadThput()) + (file/this.getRamThput()) + (file/this.getNicThput());
        		energyCon += load*(this.getMaxPowerNode()-this.getIdlePowerNode()+this.getIdlePowerNode());
        	}
    	}
    	return (1+(1/qFact))*energyCon; //power usage effectiveness factor
    }
    
    /** Compute the GA objective function objectif.Latency 
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return one objective function : the meanLatency the plan bring
     */
    protected double meanLatency(int[][] individual, List<Vm> vmlist, List<File> filelist) {
    	double meanLat = 0 ;
    	// Fixed pair of VM ids used for the network delay and bandwidth
    	int vm1 = 11001;
    	int vm2 = 21001;
    	double[] fileRepl = new double[this.numFile];
    	for (int i=0; i< this.numFile; i++) { // loop to store in the array the number of replica for each file
    		fileRepl[i] = 0;
    		for (int j=0; j<this.numVm; j++) {
    			fileRepl[i]+=individual[i][j];
    		}
    	}
    	
    	for (int i=0; i<this.numFile; i++) {
			double latVm = 0;
    		for (int j=0; j< this.numVm;j++) {
    			double fileSize = filelist.get(i).getSize();
    			latVm += individual[i][j]*((fileSize/NetworkTopology.getBandwidth(vm1,vm2))+(NetworkTopology.getDelay(vm1,vm2))+(fileSize/this.getNicThput()))*1/(this.numVm*this.numFile);
    			
    		}
    		meanLat += (1.0/fileRepl[i])*latVm;
    	}
		return meanLat/this.numFile;
    }

    /** Compute the fitness function for a list of individuals to give a fitness score
     * @param listIndividuals Reconfiguration plans among the proposed ones
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return List of fitness score for all the individual provided in input
     */
    protected TreeMap<Double, int[][]> getListOfIndividualFitness( List<int[][]> listIndividuals, List<Vm> vmlist, List<File> filelist){
    	TreeMap<Double, int[][]> fitness = new TreeMap<>();
    	double fit;
    	for (int[][] individual : listIndividuals) {
    		fit = getIndividualFitness(individual, vmlist, filelist);
    		// Equal fitness values are nudged up by 0.00001 until unique, so identical plans are
    		// not lost as TreeMap keys; the ranking between them then follows insertion order.
    		while (fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit)) {
    			fit = Math.max(fit + 0.00001, Math.nextUp(fit));
    		}
    		fitness.put(fit, individual) ;  
    	}
    	return fitness ;
    }

    /** Compute the fitness function for an individual to give a fitness score
     * @param individual A reconfiguration plan among the proposed one
     * @param vmlist List of all the VM in the network
     * @param filelist List of all the File in the network
     * @return fitness score for the individual
     */
    protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	double fit = 0;
    	double[] tof = objectifFunction(individual, vmlist, filelist);
		// Each objective is weighted by its own propVariable entry.
		for (int i =0;i<tof.length;i++) {
			fit += this.propVariable[i]*tof[i];
		}
    	// Fitness is the inverse of the weighted cost, so a lower cost gives a higher fitness, and
    	// a cost of 0 gives infinity.
    	return 1/fit;
    }
 


    /** Suppress the list of individual with the lowest fitness to avoid exponential grow of the population
     * @param fitness List of fitness score (associate to the individual)
     * @return List of high fitness individuals
     */
    protected List<int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness){
    	// Keeps the fittest round(size·(1−percSupp)) entries and removes them from the map passed
    	// in, which leaves that map emptied when percSupp is 0.
    	int nbLeft = Math.round(fitness.size() * (1-this.percSupp));
    	List<int[][]> highFitIndividuals = new ArrayList<>();
    	for (int i=0;i<nbLeft;i++) {
    		// lastKey is the highest fitness, so the list is ordered best first.
    		highFitIndividuals.add(fitness.remove(fitness.lastKey())) ;
    	}
    	return highFitIndividuals;
    }

    /** Clone the best individuals
     * @param listIndividual List of the individuals to clone
     * @return List of the clones of the individuals
     */
    protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual){
    	List<int[][]> clonedIndividuals = new ArrayList<>();
    	for (int i=0; i< listIndividual.size(); i++) {
    		for (int j=0; j<this.cloneRate; j++) {
    			// Deep copy, so mutating a clone never alters the surviving parent that
    			// individualsSelection compares against.
    			int[][] clonedIndividual = new int[this.numFile][this.numVm];
    			int [][] tempIndividual = listIndividual.get(i);
    			for (int idFile=0; idFile<this.numFile; idFile++) {
    				for (int idNode=0; idNode<this.numVm; idNode++) {
    					clonedIndividual[idFile][idNode] = tempIndividual[idFile][idNode];
    				}
    			}
        		clonedIndividuals.add(clonedIndividual);
			}
    	}
    	return clonedIndividuals;
    }

    /** Apply non uniform mutation on a list of individual
     * @param listIndividual List of individual to apply mutation on
     * @param vmList List of all the VM in the network
     * @param fileList List of all the File in the network
     * @param t Current number of iteration to see the fitness evolution
     * @return List of the mutated individuals
     */ 
    protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual, List<Vm> vmList, List<File> fileList, int t){
    	List<int[][]> mutatedIndividuals = new ArrayList<>();
    	Random rng = new Random();
    	for (int[][] individual : listIndividual) {
    		int [][] tempIndividual = new int[this.numFile][this.numVm];
    		for(int i=0; i < this.numFile; i++) {
    			for(int j=0; j < this.numVm; j++) {
    				tempIndividual[i][j]=individual[i][j];
    			}
    		}
        	double fitness = getIndividualFitness(tempIndividual, vmList, fileList);
    		for(int i=0; i < this.numFile; i++) {
    			for(int j=0; j < this.numVm; j++) {
		    		// Non-uniform mutation: the factor shrinks as t nears numberGeneration and is
		    		// scaled by e^−fitness. Because the result is compared with 0.5 and e^−fitness
		    		// is at most 1 for fitness ≥ 0, high-fitness plans and late generations flip
		    		// bits more rarely.
		    		double pm = Math.exp(-1 * (fitness)) * ( 1 - Math.pow(rng.nextFloat(),(Math.pow((1 - ((double) t/this.numberGeneration)), this.nonUni))));
		    			if (pm >= 0.5) { // if mutation probability
		    				 // Flipping can empty a row or overfill a VM; such plans are
		    				 // removed later by checkFeasibilityPop.
		    				 tempIndividual[i][j] = Math.abs(tempIndividual[i][j]-1); // turn 0 into 1 AND 1 into 0
		    			}
		    		}
    		}
    		mutatedIndividuals.add(tempIndividual);
		}
    	return mutatedIndividuals;
    }

    /** Select individual from the two living class (high fitness + feasible)
     * @param listHighIndividual List of High fitness individuals
     * @param listHighFeasibleIndividual List of High fitness feasible individuals
     * @return List of the selected individuals
     */
    protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual, List<int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList){
    	TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual, vmList, fileList);
    	TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual, vmList, fileList);

    	List<int[][]> listFinalIndividual = new ArrayList<>();
    	// If both maps run out before populationSize picks, the merge stops.
    	for (int a=0; a<this.populationSize; a++) {
    		if (fitness1.isEmpty() && fitness2.isEmpty()) break;
    		if (fitness1.isEmpty()) { // to be sure we don't take first element of empty TreeMap
    			listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
        	}else {
        		if (fitness2.isEmpty()) {
        			listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
            	}else {
            		// On a tie the feasible individual is preferred.
            		if (fitness1.lastKey() > fitness2.lastKey()) {
                		listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
            		}else {
                		listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
            		}
            	}
        	}
    	}
    	return listFinalIndividual;
    }

    /** Get the number of Nodes in the network
     * @return the numberNodes
     */
    public int getNumberNodes() {
        return numberNodes;
    }
    /** Set the number of Nodes in the network
     * @param numberNodes the numberNodes to set
     */
    public void setNumberNodes(int numberNodes) {
        this.numberNodes = numberNodes;
    }
    /** Get the array of failureProb for each vm.
     * @return the failureProb
     */
    public float[] getFailureProb() {
        return failureProb;
    }
    /** Set the array of failureProb for each vm.
     * @param failureProb the failureProb to set
     */
    public void setFailureProb(float[] failureProb) {
        this.failureProb = failureProb;
    }

    /** Get the number of GA generation
     * @return the numberGeneration
     */
    public int getNumberGeneration() {
        return numberGeneration;
    }
    /** Set the number of GA generation
     * @param numberGeneration the numberGeneration to set
     */
    public void setNumberGeneration(int numberGeneration) {
        this.numberGeneration = numberGeneration;
    }
    /** Get the number of clones assign to the fittest individual by GA generation
     * @return the cloneRate
     */
    public int getCloneRate() {
        return cloneRate;
    }
    /** Set the number of clones assign to the fittest individual by GA generation
     * @param cloneRate the cloneRate to set
     */
    public void setCloneRate(int cloneRate) {
        this.cloneRate = cloneRate;
    }
    /** Get the size of the population at the begining of the GA
     * @return the populationSize
     */
    public int getPopulationSize() {
        return populationSize;
    }
    /** Set the size of the population at the begining of the GA
     * @param populationSize the populationSize to set
     */
    public void setPopulationSize(int populationSize) {
        this.populationSize = populationSize;
    }
    /** Get the non uniformity of the GA mutation
     * @return the nonUni
     */
    public int getNonUni() {
        return nonUni;
    }
    /** Set the non uniformity of the GA mutation.
     * @param nonUni the nonUni to set
     */
    public void setNonUni(int nonUni) {
        this.nonUni = nonUni;
    }
    /** Get the array (of 5 elements) use to assign the weight of the sub-objective function.
     * of the grand objective function
     * @return the propVariable
     */
    public float[] getPropVariable() {
        return propVariable;
    }
    /** Set the array (of 5 elements) use to assign the weight of the sub-objective function.
     * of the grand objective function
     * @param propVariable the propVariable to set
     */
    public void setPropVariable(float[] propVariable) {
        this.propVariable = propVariable;
    }
    /** Get the out temperature
     * @return the tempOut
     */
    public double getTempOut() {
        return tempOut;
    }

    /** Set the out temperature
     * @param tempOut the tempOut to set
     */
    public void setTempOut(double tempOut) {
        this.tempOut = tempOut;
    }

    /** Get the in temperature
     * @return the tempIn
     */
    public double getTempIn() {
        return tempIn;
    }

    /** Set the in Temperature
     * @param tempIn the tempIn to set
     */
    public void setTempIn(double tempIn) {
        this.tempIn = tempIn;
    }
    
    /**
     * Get the number of replication generated the optimizing policy for the last datacenter.
     */
    @Override
    public int getReplicationEventCounter()
    {
        int totalRep = 0; // To store the total number of replications
    	for (int i=0; i< this.numFile; i++) { // count the replicas of each file
            int Fileread = 0;
            for (int j=0; j<this.numVm; j++) {
                Fileread+=this.finalIndividual[i][j];
            }
            // Counts copies beyond the first for each file, read from finalIndividual, so this is
            // only valid after dataReplicationMORM or printOptimizationInfo has filled it.
            totalRep += Fileread-1;
        }
    	return totalRep;
    }
    
    /** Initialize an optimization-result csv file
     */
     protected void initOptimResultFile(){
         // Writes the CSV header only when the file does not exist yet, so repeated runs append
         // rows under one header.
         if (this.printOptiOF){
            try {
                java.io.File file = new java.io.File(this.ResultFinalOptiOF);
                if(!file.exists()){
                    this.OFWriter = new FileWriter(this.ResultFinalOptiOF);
                    this.OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
                    this.OFWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    } 
     
     @Override
     public void sendVms(List<Vm> vmlist) {
    	     super.sendVms(vmlist);
    	     // Origins are recorded right after the VMs are sent, before any replication, so each
    	     // file maps to the VM that first stored it.
    	     getOrigin(vmlist);
     }
   
     /** Retrieve a hash pairing filename and the vm on which the file was created
      * @param vmlist list of all Vm in the simulation
      */
     public void getOrigin(List<Vm> vmlist){
    	     HashMap<String,Vm> result = new HashMap<String,Vm>();
    	     for (Vm vm : vmlist) {
    	    	     if (vm.getStorage().getFileNameList().size()>0){
    	    	    	     Storage currentStor = vm.getStorage();
    	    	    	     for (String fileName : currentStor.getFileNameList()){
    	    	    	    	     // If several VMs already hold the same name, the last VM in
    	    	    	    	     // the list wins.
    	    	    	    	     result.put(fileName, vm);
    	    	    	     }
    	    	     }
    	     }
	     this.originFileVm = result;
     }

     public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime){
         // Pour re-créer la matrice
         this.finalIndividual = new int[filelist.size()][vmlist.size()];
         for (int idVm = 0; idVm < vmlist.size(); idVm++){
        	      Vm tempVm = vmlist.get(idVm);
        	      for (int idFile = 0; idFile < filelist.size(); idFile++){
        	    	      if (tempVm.contains(filelist.get(idFile))){
        	    	    	      this.finalIndividual[idFile][idVm] = 1;
        	    	      }  
        	      }
         }
    	 ObjectifFunction OF = new ObjectifFunction(this.coeffObjFunGa[1],this.coeffObjFunGa[2],this.coeffObjFunGa[0],
  			                                  this.coeffObjFunGa[4],this.coeffObjFunGa[5],this.coeffObjFunGa[3],
  			                                  this, this.originFileVm);
  	      double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist, vmlist);
  	      double ECread = objectifValues[0]; // EC for read operations
  	      double ECwrite = objectifValues[1]; // EC for write operations 
  	      double ECstorage = objectifValues[2]; // EC for storing files on the VMs
  	      double readCost = objectifValues[3];
  	      double writeCost = objectifValues[4];
  	      double storageCost = objectifValues[5];
    	      
    	      if (this.printOptiOF){
    	    	      // A fixed '.' separator keeps the CSV columns intact in locales that use a
    	    	      // decimal comma.
    	    	      DecimalFormatSymbols ds = new DecimalFormatSymbols();
    	    	      ds.setDecimalSeparator('.');
    	    	      DecimalFormat dft = new DecimalFormat("####.#########", ds);
    	              
    	              try {
    	                   // Opens in append mode; the header comes from initOptimResultFile.
    	                   this.OFWriter = new FileWriter(this.ResultFinalOptiOF,true);
    	                   this.OFWriter.append(this.getName() + "," + dft.format(execTime) + "," + dft.format(ECstorage) + "," + dft.format(ECread) 
    	                   						     + "," + dft.format(ECwrite) + "," + dft.format(storageCost) + "," + dft.format(readCost) + "," + dft.format(writeCost) + "\n");
    	                   this.OFWriter.close();
    	                   return true;
    	              } catch (IOException e) {
    	                   e.printStackTrace();
    	                   return false;
    	              }  
    	      }
    	      else{
    	    	      return false;
    	      }
     }

}// End class
