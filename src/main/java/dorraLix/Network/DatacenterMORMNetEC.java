package dorraLix.Network;

import dorraLix.CloudletSchedulerSpaceSharedNewEst;
import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.core.CloudSimTags;

/**
 * Datacenter that places file replicas on its VMs with a multi-objective
 * evolutionary search (MORM).
 */
public class DatacenterMORMNetEC extends DatacenterNetEC{
  
    /**
     * Outside temperature
     */
    private double tempOut;
    /**
     * Inside temperature
     */
    private double tempIn;
    /**
     * Suppression rate of worst individual
     */
    private float percSupp;
    /**
     * Number of vm node at switch
     */
    private int numberNodes;
    /**
     * Number of generation in metaheuristic
     */
    private int numberGeneration;
    /**
     * Cloning rate in metaheuristic
     */
    private int cloneRate;
    /**
     * Population of individual
     */
    private int populationSize;
    /**
     * Non uniformity index in metaheuristic
     */
    private int nonUni;
	/**
	 * Number of file
	 */
    private int numFile;
    /**
     * Number of vm
     */
    private int numVm;
    /**
     * final individual after running replication technique
     */
    int finalIndividual[][];
    /**
     * Vm node possibility of failure
     */
    private float[] failureProb;
    /**
     * Proportion of each variable in the objectif function
     */
    private float[] propVariable = new float[5];
    
	public DatacenterMORMNetEC(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost)
			throws Exception {
    	super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, false, "");
    	setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0);
        setSchedulingInterval(schedulingInterval);
        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        // A datacenter with no PEs cannot run any cloudlet, so construction fails here.
        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName()
                    + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }
        // The MORM parameters get their defaults after the base setup. failureProb has no default
        // and must be set through its setter.
        setMORMVariables();
	}
	

	
	public DatacenterMORMNetEC(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, boolean print, int nbVmPerHost)
			throws Exception {
		
    	super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, "./data/DataPEPREC"+name+".csv");
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0);
        setSchedulingInterval(schedulingInterval);
        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName()
                    + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }
        setMORMVariables();

	}

	
	public DatacenterMORMNetEC(String name,
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, boolean print, String wayToResult, int nbVmPerHost)
			throws Exception {
		
    	super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
        setCharacteristics(characteristics);
        setVmAllocationPolicy(vmAllocationPolicy);
        setLastProcessTime(0.0);
        setSchedulingInterval(schedulingInterval);
        for (Host host : getCharacteristics().getHostList()) {
            host.setDatacenter(this);
        }

        if (getCharacteristics().getNumberOfPes() == 0) {
            throw new Exception(super.getName()
                    + " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
        }
         
        setMORMVariables();

	}	
	
	private void setMORMVariables(){
        /**
         * Initially, no individual is suppressed.
         */
        percSupp = 0;
        tempOut = 30.0;
        tempIn = 20.0;
        /**
         * Initially, the number of generation is equal to 600.
         * If we increase the number of generation, the simulation time increases
         */
        numberGeneration = 600;
        /**
         * Initially, the cloning rate is equal to 10. CLoning rate has relation with the pop size
         * It is imprtant to keep a balance value 
         */
        cloneRate = 10;
        /**
         * Initially, the pop size is equal to 20
         */
        populationSize = 20;
        /**
         * Non uniformatiy rate
         */
        nonUni = 2;        
        /**
         * Poportion of variable
         * 0: File Unavailability
         * 1: Service Time
         * 2: Balancing Workload
         * 3: Energy Consumption
         * 4: Mean latency
         */        
        for (int i=0; i<5; i++){
        	// Each of the five objectives gets the same weight of 0.2, so the weights sum to 1.
        	propVariable[i] = 0.2f;
        }

	}

	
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
                // So, returning ACK would be a problem when VMs go back to idle status.
                // This is why we need to send this Cloudlet back to CloudSim so that
                // it can be returned to the User/Broker immediately. Otherwise, it
                // will never be returned.
                if (ack) {
                    int[] data = new int[3];
                    data[0] = getId();
                    data[1] = cl.getCloudletId();
                    data[2] = CloudSimTags.FALSE;
                    // cloudlet submit acknowledgement tag
                    int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
                    sendNow(cl.getUserId(), tag, data);
                }

                // cloudlet return tag
                sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

                // A finished cloudlet skips checkCloudletCompletion, because the method returns
                // before reaching it.
                return;
            }

            // process this Cloudlet to this CloudResource
            cl.setResourceParameter(getId(), getCharacteristics().getCostPerSecond(),
                    getCharacteristics().getCostPerBw());

            int userId = cl.getUserId();
            int vmId = cl.getVmId();

            Host host = getVmAllocationPolicy().getHost(vmId, userId);
            Vm vm = host.getVm(vmId, userId);           
            
            // The scheduler type picks the path. Only the two NewEst schedulers get a finish
            // estimate before submission.
            if (vm.getCloudletScheduler() instanceof CloudletSchedulerTimeSharedNewEst) {
                processingWithEstimationTime(cl, vm);
                
            }
            else if (vm.getCloudletScheduler() instanceof CloudletSchedulerSpaceSharedNewEst) {
                processingWithEstimationSpace(cl, vm);
            } else {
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

    /**
     * Process cloudlet using the CloudletSchedulerTimeShared with the estimation mode.
     * @param cl
     * @param vm
     */
    private void processingWithEstimationTime(Cloudlet cl, Vm vm) {
        CloudletSchedulerTimeSharedNewEst scheduler = (CloudletSchedulerTimeSharedNewEst)vm.getCloudletScheduler();
        double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
        double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
        processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
    }

    /**
     * Process cloudlet using the CloudletSchedulerSpaceShared with the estimation mode.
     * @param cl
     * @param vm
     */
    private void processingWithEstimationSpace(Cloudlet cl, Vm vm) {
        CloudletSchedulerSpaceSharedNewEst scheduler = (CloudletSchedulerSpaceSharedNewEst)vm.getCloudletScheduler();
        double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
        double estimatedFinishTime = scheduler.cloudletEstimatedFinishTime(cl, fileTransferTime);
        processingWithEstimation(cl, vm, fileTransferTime, estimatedFinishTime);
    }
    
    private void processingWithEstimation(Cloudlet cl, Vm vm, double fileTransferTime, double estimatedFinishTime) {

        CloudletScheduler scheduler = vm.getCloudletScheduler();      
        
        // The energy estimate uses the transfer time predicted before submission.
        estimateEC(vm,cl,cl.getRequiredFiles(),fileTransferTime);

        // count SLA breaches and schedule the result event at the estimated finish time
        if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
            if (estimatedFinishTime > getResponseTimeSLO()) {
                incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
        }

        getCloudletExecutionCost(cl.getCloudletLength());

        // The estimate is replaced by the value returned on submission, and that value is what
        // gets printed and scheduled.
        estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

        printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
            
            if (Math.ceil(CloudSim.clock()+estimatedFinishTime)>getLastPrintingClockValue()){
            	// Schedules one tag-300 event per whole time unit, from the last value already
            	// covered up to the ceiling of the finish time, so no unit is scheduled twice. For
            	// example, with the last value at 5, the clock at 3 and a finish of 4.2, i runs
            	// from 2 to 4.
            	for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++){
            		schedule(this.getId(), i, 300);            		            		
            	}
            	setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));
            }
    }

    /**
     * Process cloudlet when no estimation is needed.
     * @param cl
     * @param vm
     */
    private void processingWithoutEstimation(Cloudlet cl, Vm vm) {
        CloudletScheduler scheduler = vm.getCloudletScheduler();      
        
        double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
        estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
        
        double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);        

        // count SLA breaches and schedule the result event at the estimated finish time
        if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
            if (estimatedFinishTime > getResponseTimeSLO()) {
                incrementNumberOfSLABreach();
            }
            send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
        }

        getCloudletExecutionCost(cl.getCloudletLength());

        printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);

        if (Math.ceil(CloudSim.clock()+estimatedFinishTime)>getLastPrintingClockValue()){
        	for (int i = Math.max(0, getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math.ceil(estimatedFinishTime); i++){
        		schedule(this.getId(), i, 300);            		            		
        	}
        	setLastPrintingClockValue((int)Math.ceil(CloudSim.clock() + estimatedFinishTime));
        }
    }

    /**
     * Searches a replica placement of the files over the VMs (suppression, cloning,
     * mutation and selection over the generations) and adds the chosen files to the VMs.
     */
    public void dataReplicationMORM(List<Vm> vmlist, List<File> filelist){
    	// numFile and numVm are set here and used by every helper below, so those helpers are
    	// valid only after this call has started.
    	int t=0;
    	numFile = filelist.size();
    	numVm = vmlist.size();
    	// Each generation evaluates the population, keeps the best, clones and mutates them, drops
    	// the clones that break the storage constraint, and then takes the populationSize best of
    	// the parents and the feasible mutants.
    	List<int[][]> finalListIndividuals = initialPopulationGeneration(vmlist, filelist);
    	for (;t<numberGeneration;t++){
    		System.out.print(t+"-");
    		TreeMap<Double, int[][]> fitness = getListOfIndividualFitness(finalListIndividuals,vmlist, filelist);
    		List<int[][]> listHighIndividual = suppressIndividuals(fitness);    	
    		List<int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);
    		List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals, vmlist, filelist, t);
    		List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals, vmlist, filelist);
    		TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(feasibleIndividuals, vmlist, filelist);
    		List<int[][]> listHighFeasibleIndividuals = suppressIndividuals(fitness2);
    		finalListIndividuals = individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmlist,filelist);    		
    	}
    	TreeMap<Double, int[][]> fitness = getListOfIndividualFitness(finalListIndividuals,vmlist, filelist);
		// This is the individual with the highest fitness. It is kept in finalIndividual because
		// getReplicationEventCounter reads it.
		finalIndividual = fitness.get(fitness.lastKey());
		 System.out.println();
		 for (int i=0; i<numFile; i++){
			 for (int j=0; j<numVm; j++){
				 if(finalIndividual[i][j]==1){
					 // A 1 in row i, column j places file i on VM j.
					 vmlist.get(j).addFile(filelist.get(i));					 
				 }
			 }
			 System.out.println();
		 }
    }
    
    /**
     * Builds the initial population; each individual is drawn with an increasing
     * replication probability until it satisfies the storage constraint.
     */
    protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist){
    	
    	/*Define the matrix of the initial population*/
    	float stepRandom = 0.8f / (populationSize+1);
    	float levelRandom = stepRandom;
    	int[][] individual = new int[numFile][numVm];
    	List<int[][]> listIndividuals =  new ArrayList<int[][]>(); 
    	
    	//Check if the initial population satisfies constraints
    	for (int i=0; i<populationSize; i++){
    		boolean check=false;
    		// Redraws until the storage constraint holds. If no individual can satisfy it at this
    		// density, the loop never ends.
    		while(!check){
    			individual = generateRandomIndividual(numVm, numFile, levelRandom);
    			check = checkConstraint(individual, vmlist, filelist);
    		}   
    		
    		//Add generated individual into the final listIndividuals
    		listIndividuals.add(individual);
    		levelRandom += stepRandom;
    	}

    	return listIndividuals;
    }
    
    /**
     * Generates a file x vm placement matrix where each cell is set with probability proba.
     */
    protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba){
    	int[][] individual = new int[numberfile][numberNode];
    	Random rng = new Random();
    	for (int i=0; i<numberfile; i++){
    		int fileCount=0;
    		for (int j=0; j<numberNode; j++){
    			//Determine if there is a vm hosting the file
    			float val = rng.nextFloat();
    			if (val < proba){
    				individual[i][j]=1;
    				fileCount++;
    				}
    			else
    				individual[i][j]=0;
    			}
        //Ensure each file should be saved at least in one vm node
        	if (fileCount==0){
        		int chosenVm = rng.nextInt(numberNode);
        		individual[i][chosenVm]=1;
        	}
    	}	
    	return individual;
    }
    
    /**
     * Keeps only the individuals that satisfy the storage constraint.
     */
    protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList){
    	
    	List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
    	
    	for (int[][] individual: listIndividuals){
    		if (checkConstraint(individual, vmList, fileList))
    			listFeasibleIndividuals.add(individual);
    	}		
    	return listFeasibleIndividuals;
    }
    
    /**
     * Checks that the files placed on each vm fit in its size and that every file keeps a copy.
     */
    protected boolean checkConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	
    	// every file must keep at least one copy
    	for (int j=0; j<numFile; j++){
    		int copies=0;
    		for (int i=0; i<numVm; i++)
    			copies += individual[j][i];
    		if (copies==0)
    			return false;
    	}
    	for (int i=0; i<numVm; i++){
    		int totalFileSize=0;
    		for (int j=0; j<numFile; j++){
    			if (individual[j][i]==1)
    				totalFileSize += filelist.get(j).getSize();
    		}
    		// The sum is an int of file sizes compared with the VM size; a row-major matrix is
    		// indexed here as individual[file][vm].
    		if (totalFileSize>vmlist.get(i).getSize())
    			return false;
    	}    
    	return true;
    }
    
    /**
     * Objective function: 
     * 0: File Unavailability
     * 1: Service Time
     * 2: Balancing Workload
     * 3: Energy Consumption
     * 4: Mean Latency
     * @return double[] objectif function values
     */ 
    protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	
        double[] objectifValues = new double[5];
        double fileUnavailability = 0;
        double serviceTime = 0;
        double totalLoad=0, sqMean=0;
        double energyCon=0;
        // This is tempIn/(tempOut-tempIn); with the defaults 30 and 20 it is 20/10 = 2, so the
        // energy term below is scaled by 1 + 1/2 = 1.5. Equal temperatures give a division by
        // zero.
        double qFact=1/((tempOut/tempIn)-1);
        double meanLat=0;
        // The ids of the first and last VM are the only pair used to query bandwidth and delay, so
        // every replica is charged the same network cost.
        int vm1=vmlist.get(0).getId();
        int vm2=vmlist.get(vmlist.size()-1).getId();
        
        double[] fileRepl = new double[numFile]; 
        double[] vmsload = new double[numVm]; 
        
        for (int i=0; i<numFile; i++){
    		double nodeUnavailability=1;
    		fileRepl[i]=0;
    		for (int j=0; j<numVm; j++){
    			if(individual[i][j]>0)
    				nodeUnavailability = nodeUnavailability * (individual[i][j] * failureProb[j]);
    			fileRepl[i] += individual[i][j];
    		}
    		fileUnavailability += nodeUnavailability;
    	}
        
        for (int j=0; j<numVm; j++){
        	vmsload[j]=0;        	
        	for (int i=0; i<numFile; i++){
        		// Each file's size is scaled by 1/(numVm*numFile).
        		double fileSize = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile));
        		double load = fileSize/getHddReadThput() + fileSize/getRamThput() + fileSize/getNicThput();
        		vmsload[j] = vmsload[j] + load;
        		// Max minus idle plus idle reduces to the max power of a node.
        		energyCon += load * (getMaxPowerNode() - getIdlePowerNode() + getIdlePowerNode());
        		serviceTime += (fileSize/getHddReadThput() + fileSize/getRamThput() + fileSize/getNicThput())
        				/(1.0/numFile);
        	}
        	totalLoad += vmsload[j];
        }
        

        // Both branches run sqMean over all VMs and latency over all files; they differ only in
        // which count drives the loop.
        if (vmsload.length >numFile){
        	for (int i=0; i<vmsload.length; i++){
        		// The divisor is numVm-1, so a single VM makes this 0/0.
        		sqMean += Math.pow(vmsload[i] - (totalLoad/numVm),2)/(numVm-1);
        		if (i<numFile){
        			double latVm = 0;
        			for (int j=0; j<numVm; j++){
        				double fileSize = filelist.get(i).getSize();
        				latVm += individual[i][j] * (fileSize/(NetworkTopology.getBandwidth(vm1, vm2)) +
        						NetworkTopology.getDelay(vm1, vm2) + (fileSize/getNicThput())) *1.0/(numVm*numFile);
        			}
        			// A file with no replica would give 1/0 here; generateRandomIndividual and
        			// checkConstraint keep at least one replica per file.
        			meanLat += (1/fileRepl[i]) * latVm;
        		}
        	}
        }
        else{
        	for (int i=0; i<numFile; i++){
        		double latVm = 0;
    			for (int j=0; j<numVm; j++){
    				double fileSize = filelist.get(i).getSize();
    				latVm += individual[i][j] * (fileSize/(NetworkTopology.getBandwidth(vm1, vm2)) +
    						NetworkTopology.getDelay(vm1, vm2) + (fileSize/getNicThput())) *1.0/(numVm*numFile);
    			}
        		meanLat += (1/fileRepl[i]) * latVm;
        		if (i<vmsload.length){
        			sqMean += Math.pow(vmsload[i] - (totalLoad/numVm),2)/(numVm-1);
        		}
        	}
        } 
    	
        objectifValues[0] = fileUnavailability/numFile;
        objectifValues[1] = serviceTime/numFile;
        objectifValues[2] = Math.sqrt(sqMean);   
        objectifValues[3] = (1+(1/qFact)) *energyCon;
        objectifValues[4] = meanLat/numFile;
    	return objectifValues;
    }    
    
    protected double meanFileUnavailability(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	
    	double fileUnavailability = 0;
    	for (int i=0; i<numFile; i++){
    		double nodeUnavailability=1;
    		for (int j=0; j<numVm; j++){
    			if(individual[i][j]>0)
    				nodeUnavailability = nodeUnavailability * (individual[i][j] * failureProb[j]);
    			}
    		fileUnavailability += nodeUnavailability;
    	}    	
    	return fileUnavailability/numFile;
    }
    
    protected double meanServiceTime(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	
    	double serviceTime = 0;
    	for (int i=0; i<numFile; i++){
    		for (int j=0; j<numVm; j++){
    			// Dividing by 1.0/numFile scales by numFile.
    			double file = individual[i][j] * filelist.get(i).getSize() * (1.0/(numVm*numFile)) / (1.0/numFile);
    			serviceTime += file/getHddReadThput() + file/getRamThput()+ file/getNicThput();
    			} 
    	}    	
    	return serviceTime/numFile;
    }
    
    protected double loadVariance(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	
    	double totalLoad=0, sqMean=0;
    	double[] load = new double[numVm];
    	for (int j=0; j<numVm; j++){
        	load[j]=0;
        	for (int i=0; i<numFile; i++){
        		double file = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile));
        		load[j] += file/getHddReadThput() + file/getRamThput() + file/getNicThput();
        		}
        	totalLoad += load[j];
        	}
        	for (double vmLoad : load)
                sqMean += Math.pow(vmLoad-(totalLoad/numVm),2)/(numVm-1);		        			
        return Math.sqrt(sqMean);
    }    
    
    protected double energyConsumption(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	
    	double energyCon=0;
    	double qFact=1/((tempOut/tempIn)-1);
    	for (int j=0; j<numVm; j++){        	
        	for (int i=0; i<numFile; i++){
        		double file = individual[i][j]*filelist.get(i).getSize()*(1.0/(numVm*numFile));
        		double load = file/getHddReadThput() + file/getRamThput() + file/getNicThput();
        		energyCon += load * (getMaxPowerNode() - getIdlePowerNode() + getIdlePowerNode());
        		}
        	}        
        return (1+(1/qFact)) *energyCon;
    } 
    
    protected double meanLatency(int[][] individual, List<Vm> vmlist, List<File> filelist){
    	double meanLat=0;
        // fixed pair of entity ids used to query the network topology
        int vm1=11001;
        int vm2=21001;
        double[] fileRepl = new double[numFile]; 
        for (int i=0; i<numFile; i++){
    		fileRepl[i]=0;
    		for (int j=0; j<numVm; j++){    			
    			fileRepl[i] += individual[i][j];
    		}
    	}
    	for (int i=0; i<numFile; i++){
			double latVm = 0;
			for (int j=0; j<numVm; j++){
				double fileSize = filelist.get(i).getSize();	
				latVm += individual[i][j] * (fileSize/(NetworkTopology.getBandwidth(vm1, vm2)) +
						NetworkTopology.getDelay(vm1, vm2) + (fileSize/getNicThput())) *1.0/(numVm*numFile);
				}
			meanLat += (1/fileRepl[i]) * latVm;
    	}
    	return meanLat/numFile;
    }    
    
    protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist, List <File> filelist){
    	
    	TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
    	
    	for (int[][] individual : listIndividuals){
    		double fit = getIndividualFitness(individual, vmlist, filelist);
    		
    		// shift equal fitness values so that no individual is overwritten
    		while (fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit)){
    			// Equal fitness values are nudged up by 0.00001 until the key is free; ties are
    			// then ordered by list position, not by quality. NaN or infinite values cannot be
    			// shifted, so a later one replaces the earlier one.
    			fit = Math.max(fit + 0.00001, Math.nextUp(fit));
    		}
    		fitness.put(fit, individual);    		    				
    	}
    	return fitness;
    }

    
    /**
     * Fitness is the inverse of the weighted sum of the objectives:
     * 0: File Unavailability
     * 1: Service Time
     * 2: Balancing Workload
     * 3: Energy Consumption
     * 4: Mean latency
     */
    protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List <File> filelist){
    		
    	double fit = 0;
    	double[] tof = objectifFunction(individual, vmlist, filelist);

    	 for (int i=0; i< tof.length; i++) {
    		 fit += propVariable[i]*tof[i];
    	 }
    	// A weighted sum of 0 gives an infinite fitness. Since every objective is a minimised
    	// cost, a smaller sum gives a larger fitness.
    	return(1/fit);
    }

    protected List<int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness){

    	// percSupp is the fraction dropped from the low-fitness end; with 20 entries and percSupp
    	// 0.25, round(15.0) keeps 15. At 0 every entry is kept, so the TreeMap is emptied by this
    	// loop.
    	int nbLeft = Math.round(fitness.size() * (1 - percSupp));
    	List<int[][]> highFitIndividuals = new ArrayList<int[][]>();
    	
    	for (int i=0; i<nbLeft; i++){
    		// lastKey is the highest fitness, so survivors come out best first, and the map passed
    		// in is consumed.
    		highFitIndividuals.add(fitness.remove(fitness.lastKey()));
    	}
    	
    	return highFitIndividuals;
    }
    
    protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual){
    	
    	List<int[][]> clonedIndividuals = new ArrayList<int[][]>(); 
    	for (int i=0; i<listIndividual.size(); i++){
    		for (int j=0; j<cloneRate; j++){
    			// Each clone is a copy, row by row, so a mutation of one clone is seen by no other
    			// clone and not by the parent in listHighIndividual.
    			int[][] clonedIndividual = new int[listIndividual.get(i).length][];
    			for (int idFile=0; idFile<clonedIndividual.length; idFile++){
    				clonedIndividual[idFile] = listIndividual.get(i)[idFile].clone();
    			}
    			clonedIndividuals.add(clonedIndividual);
    		}
    	}
    	return clonedIndividuals;
    }
    
    protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual, List<Vm> vmList, List<File> fileList,int t){
    	
    	List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
    	Random rng = new Random();
    	for (int[][] individual : listIndividual){
    		// Fitness is read once per individual before any cell flips, so every cell of that
    		// individual uses the same mutation strength.
    		double fitness = getIndividualFitness(individual, vmList, fileList);
    		for (int i=0; i<numFile; i++){
    			for (int j=0; j<numVm; j++){   			
    				// The exponent base 1-t/numberGeneration shrinks with the generation t. pm is
    				// exp(-fitness) times a value in [0,1), so a cell flips only when exp(-fitness)
    				// is at least 0.5, that is when fitness is at most about 0.693.
    				double pm = Math.exp(-1*fitness)*(1-Math.pow(rng.nextFloat(), Math.pow(1-((double) t/numberGeneration), nonUni)));    				
    				if (pm>=0.5)
    					individual[i][j] = Math.abs(individual[i][j]-1);
    			}
    		}
    		mutatedIndividuals.add(individual);
    	}
    	return mutatedIndividuals;
    }
    
    protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual, List<int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList){
    	
    	
    	TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual, vmList, fileList);
    	TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual, vmList, fileList);
    	List<int[][]> listFinalIndividual = new ArrayList<int[][]>();
    	
    	for (int i = 0; i < populationSize; i++){
    		// Merges the two maps by taking the best remaining key each time. If both maps run out
    		// before populationSize picks are made, the merge stops.
    		if (fitness1.isEmpty() && fitness2.isEmpty())
    			break;
    		if (fitness1.isEmpty())
    			listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
    		else if (fitness2.isEmpty())
    			listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
    		else if (fitness1.lastKey() > fitness2.lastKey())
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
	public int getReplicationEventCounter(){
		
		int totalRep=0;
		for (int i=0; i<numFile; i++){
			int fileRep = 0;
				for (int j=0; j<numVm; j++){    			
					fileRep += finalIndividual[i][j];
				}
			// Counts replicas beyond the first for each file; a file stored on 3 VMs adds 2. This
			// needs dataReplicationMORM to have run, otherwise finalIndividual is null.
			totalRep += fileRep-1;
		}
		
		return totalRep;
	}
    
}
