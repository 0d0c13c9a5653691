package dorraLix.hierarchy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.VmAllocationPolicy;

/* Class used for a data replication strategy named MORM
 * which aims to minimize multiple objectif (File unavailibility,service time,load balancing,energy consumption,latency)
 * with an evolutionary algorithm (cloning, mutation and selection of individuals)
 * this data replication will improve data retrieval by allowing files to have multiple replicas
 * This replication will also suppose failure can be occur on Vm(node) only*/

public class DatacenterMORMHierarchyEC extends DatacenterHierarchyEC{

	//Parameter of the genetic algo
	
	private double tempOut;
	private double tempIn;
	private float percSupp;
	private int numberNodes;
	private int numberGeneration;
	private int cloneRate;
	private int populationSize;
	private int nonUni; //nonUniformty value of mutation 
	private int numFile;
	private int numVm;
	int[][] finalIndividual;

	private float[] failureProb; //probability of failure of each node
	/** Multiobjectif variable*/
	private float[] propVariable= new float[5]; //proportional repart of the objectif function

	public DatacenterMORMHierarchyEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,int nbVmPerHost,int nbDcPerRegion,int nbVmPerDc) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost,false,"",nbDcPerRegion,nbVmPerDc);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);		
	
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for(Host host:getCharacteristics().getHostList())
			host.setDatacenter(this);

		// A datacenter without PEs is rejected before the algorithm parameters are set.
		if(getCharacteristics().getNumberOfPes()==0)
			throw new Exception(super.getName()+" : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		// Must run after super so the algorithm parameters are set before any replication call.
		setMORMVariables();
	}
	public DatacenterMORMHierarchyEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,int nbVmPerHost,int nbDcPerRegion ,int nbVmPerDc,boolean print) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost,print,"./data/DataPEPREC"+name+".csv",nbDcPerRegion,nbVmPerDc);

		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);		
	
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for(Host host:getCharacteristics().getHostList())
			host.setDatacenter(this);

		if(getCharacteristics().getNumberOfPes()==0)
			throw new Exception(super.getName()+" : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		setMORMVariables();
	}
	
	public DatacenterMORMHierarchyEC(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy, double schedulingInterval,int nbVmPerHost,int nbDcPerRegion,int nbVmPerDc,boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,nbVmPerHost,print,wayToResult,nbDcPerRegion,nbVmPerDc);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);		
	
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for(Host host:getCharacteristics().getHostList())
			host.setDatacenter(this);

		if(getCharacteristics().getNumberOfPes()==0)
			throw new Exception(super.getName()+" : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		setMORMVariables();
	}
	
	


	/** Default parameters of the MORM algorithm */
	private void setMORMVariables() {
		
		// Defaults: no suppression, 5 generations, 10 clones per individual, 20 individuals,
		// nonUni 2.
		this.percSupp=0;
		this.tempOut = 30;
		this.tempIn=20;
		this.numberGeneration=5;
		this.cloneRate= 10;
		this.populationSize= 20;
		this.nonUni =2;
		
		for(int i=0;i<5;i++) {

				// Equal weights of 0.2 for the five objectives, summing to 1.
				this.propVariable[i]=0.2f;
			}
	}



	public void dataReplicationMORM(List<VmForHierarchyEC> vmlist, List<File> filelist){

		//initial population generation
		int t =0;
		// numFile and numVm are fixed here and reused by every operator, so the lists passed later
		// must keep these sizes.
		this.numFile = filelist.size();
		List<VmForHierarchyEC> vmMORMlist = new ArrayList<>(vmlist);
		
		System.out.println("VM :"+ vmlist.size()+"\n MORM :"+ vmMORMlist.size());
		// The DB VMs are removed as objects, so an individual's columns are positions in vmMORMlist.
		vmMORMlist.remove(vmlist.get(this.getDbCentralId()));
		for(int id : this.getDbDataCenterId()){
			vmMORMlist.remove(vmlist.get(id));
		}
		this.numVm= vmMORMlist.size();
		System.out.println("VM :"+ vmlist.size()+"\n MORM :"+ vmMORMlist.size());
        List<int[][]> finalListIndividuals=this.initialPopulationGeneration(vmMORMlist,filelist);
		//4-
		while(t<this.numberGeneration){
			System.out.print(t+"-");
			System.out.println("Debut :"+Instant.now());
			//4.1-fitness computing
			TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals,vmMORMlist,filelist);
			System.out.println("Fitness1 :"+Instant.now());

			//4.2-suppression of the less fitted individuals
			List<int[][]> listHighIndividual = suppressIndividuals(fitness1);
			System.out.println("HighI :"+Instant.now());

			//4.3-cloning population
			List<int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);
			System.out.println("Clone :"+Instant.now());

			//4.4-mutation
			List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals,vmMORMlist,filelist,t);
			System.out.println("Mutation :"+Instant.now());

			//4.5-feasibility check
			List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals,vmMORMlist,filelist);
			System.out.println("Feasible :"+Instant.now());

			//4.6idem 4.1 for feasible pop
			TreeMap<Double, int[][]> fitness2 = getListOfIndividualFitness(feasibleIndividuals,vmMORMlist,filelist);
			System.out.println("Fitness3 :"+Instant.now());

			//4.7 idem 4.2 for feasible Pop
			List<int[][]> listHighFeasibleIndividuals = suppressIndividuals(fitness2);
			System.out.println("HighF :"+Instant.now());
			//4.8 indiviudal selection
			finalListIndividuals = individualsSelection(listHighIndividual,listHighFeasibleIndividuals,vmMORMlist,filelist);
			//5now recursive loop
			t=t+1;
		}

		//6- select the best individual of the generation
		TreeMap<Double, int[][]> fitness1 = getListOfIndividualFitness(finalListIndividuals,vmMORMlist,filelist);
		// The final individual is the one with the highest fitness key.
		finalIndividual= fitness1.get(fitness1.lastKey());

		
        //7-deployment of files based on final individual
		
		System.out.println();
		for(int i=0;i<this.numFile;i++){
			for(int dcId : this.getDbDataCenterId()){
				VmForHierarchyEC DbDataCenterVm = vmlist.get(dcId);
				int nbVm = 0; int nbVote = 0;
				for(VmForHierarchyEC chosenVm : vmMORMlist){
					if(chosenVm.getRegion()==DbDataCenterVm.getRegion()){
						nbVm += 1;
						if(this.finalIndividual[i][vmMORMlist.indexOf(chosenVm)]==1){
							nbVote +=1;
						}
					}
				}
				// A file goes to a datacenter VM only when more than half of the VMs in its region
				// vote for it. Each VM votes through its own column of finalIndividual.
				if(nbVote>Math.ceil(nbVm/2)){
					DbDataCenterVm.addFile(filelist.get(i));
				}  
			}
			for(int rackId : this.getDbRackId()){
				VmForHierarchyEC DbRackVm = vmlist.get(rackId);
				int nbVm = 0; int nbVote = 0;
				for(VmForHierarchyEC chosenVm : vmMORMlist){
					if(chosenVm.getRegion()==DbRackVm.getRegion() && chosenVm.getSubRegion()==DbRackVm.getSubRegion()){
						nbVm += 1;
						if(this.finalIndividual[i][vmMORMlist.indexOf(chosenVm)]==1){
							nbVote +=1;
						}
					}
				}
				// Same majority rule as above, restricted to VMs sharing both region and subregion
				// with the rack VM.
				if(nbVote>Math.ceil(nbVm/2)){
					DbRackVm.addFile(filelist.get(i));
				}
			}
			// The central VM receives every file unconditionally.
			vmlist.get(this.getDbCentralId()).addFile(filelist.get(i));
			System.out.println();
		}

		
		
	}

	//IndivualList Building
    /** Population  generation operator
     * this operator generates individual based on a random algorithm
     * Each individual constitues a solution to replication problem*/
	
  
    protected List<int[][]> initialPopulationGeneration(List<VmForHierarchyEC> vmlist, List<File> filelist){
 
    	// Each individual gets a higher replica density. With populationSize 20, the step is
    	// 0.8/21 ≈ 0.038, so the levels run from about 0.038 up to about 0.762.
    	float stepRandom = (0.8f /  (populationSize+1)) ;
		float levelRandom = stepRandom;
		int[][] individual = new int[numFile][numVm];
		List<int[][]> listIndividuals = new ArrayList<>();

		//check feasibility OF the individuals
		for(int i=0;i<populationSize;i++){
			boolean check =false;
			// Regenerates until the storage constraint holds, with no retry limit. If the files
			// cannot fit under any placement, this loop never ends.
			while (!check){
				individual = this.generateRandomIndividual(numVm,numFile,levelRandom);
				check = this.checkConstraint(individual,vmlist,filelist);
			}
			listIndividuals.add(individual);
			levelRandom += stepRandom;
		}
		
		return listIndividuals;
	}

	/** Random generating an individual, each file having at least one replica */
	protected int[][] generateRandomIndividual(int numberNode,int numberfile,float proba){


		int[][] individual = new int[numberfile][numberNode];
	    float val;
	    Random rng =new Random();
		for (int i=0;i<numberfile;i++){
			int fileCount =0;
			for (int j=0;j<numberNode;j++){

				val = rng.nextFloat();
				if(val< proba){
					individual[i][j]=1;
					fileCount +=1;
				}
				else{
					individual[i][j]=0;
				}
			}
			// Forces at least one replica per file. If numberNode is 0, nextInt throws
			// IllegalArgumentException.
			if(fileCount==0){ //to be sure that the file is replicated atleast on one replicaT
				int chosenVm= rng.nextInt(numberNode);
				individual[i][chosenVm]=1;
			}

		}

		return individual;
	}

	/** Feasiblity check
	 * This operator checks the feasibility of each individual
	 * based on filesize VS storage capacity of each vm*/
    protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<VmForHierarchyEC> vmList, List<File> fileList){

		List<int[][]> listFeasibleIndividuals= new ArrayList<>();

		//check feasibility OF the individuals
		for(int[][] individual :listIndividuals){
			if(this.checkConstraint(individual,vmList,fileList)){
				listFeasibleIndividuals.add(individual);
			}

		}
		return listFeasibleIndividuals;
	}




	protected boolean checkConstraint(int[][] individual, List<VmForHierarchyEC> vmlist, List<File> filelist){
		//the total size of the files replicated on a vm should not exceed the vm size
		for(int i=0;i<this.numVm;i++){
			int totalFileSize =0;
			for (int j =0;j<this.numFile;j++){
				// Individuals are indexed [file][vm].
				if(individual[j][i]==1){
					totalFileSize += filelist.get(j).getSize();
				}
			}

			// VMs are matched to columns by list position, so the column order must follow vmlist.
			if(totalFileSize > vmlist.get(i).getSize()){
               
				return false;
			}
		}

		return true;
	}

/** Multicriteria objectif function
 * the objectif function consists of :-minimizing file unavailibility
 * -minimizing service time
 * -maximizing load balancing
 * -minimizing energy consumption
 * -minimizing latency of read and write
*/

	protected double[] objectifFunction(int[][] individual,List<VmForHierarchyEC> vmlist, List<File> filelist){
		double[] objectifValues = new double[5];
		double fileUnavailability =0.0;
		double serviceTime =0.0;
		double totalLoad= 0.0;
		double sqMean = 0.0;
		double energyCon = 0.0;
		// With the defaults 30 and 20, qFact = 1/(1.5-1) = 2, so the energy objective is scaled by
		// 1 + 1/2 = 1.5. Equal temperatures divide by zero and give an infinite qFact.
		double qFact = 1.0/( (this.tempOut/this.tempIn) -1 );
		double meanLat= 0.0;
		// Latency uses the bandwidth and delay between the first and last VM of the list only, the
		// same for every file and VM.
		int vm1 = vmlist.get(0).getId();
		int vm2 = vmlist.get(vmlist.size()-1).getId();
		

		double[] fileRepl = new double[this.numFile];
		double[] vmsload = new double[this.numVm];
		

		for(int i=0;i<this.numFile;i++){
			double nodeUnavailability=1.0;
			fileRepl[i]=0.0;
			for (int j=0;j<this.numVm;j++){
				//product of the failure probabilities of the vms holding file i
				
				if(individual[i][j]>0){			
				// Only holding VMs multiply in, so unavailability is the product of their failure
				// probabilities. failureProb must be set, with at least numVm entries, before the
				// fitness is computed.
				nodeUnavailability*=individual[i][j]*failureProb[j];
				}

		    fileRepl[i]+=individual[i][j];
			}
	        fileUnavailability+= nodeUnavailability;
		}
	
		for(int j=0;j<this.numVm;j++){
			vmsload[j]=0;
			for (int i =0;i<this.numFile;i++){
				// Each file's size is scaled by 1/(numVm*numFile), which keeps the per-VM loads
				// small and comparable across problem sizes.
				double fileSize = individual[i][j]*filelist.get(i).getSize()*(1.0/(this.numVm*this.numFile));
			    double load = fileSize/this.getHddReadThput()+fileSize/this.getRamThput()+fileSize/this.getNicThput();
				vmsload[j]+=load ;
				energyCon +=	load*(this.getMaxPowerNode()-this.getIdlePowerNode()+this.getIdlePowerNode());
				serviceTime += (fileSize/this.getHddReadThput()+fileSize/this.getRamThput()+fileSize/this.getNicThput())/(1.0/numFile);
			}	
			totalLoad+= vmsload[j];

		}

        // Both branches cover every VM for the load spread and every file for the latency,
        // whichever count is larger. The variance divides by numVm-1.
        if(vmsload.length>this.numFile){
        	for(int i=0;i<vmsload.length;i++){
        		sqMean+= Math.pow(vmsload[i]-(totalLoad/this.numVm),2)/(this.numVm-1);	
        		if(i<numFile){
        		double latVm=0.0;
        		for (int j=0;j<this.numVm;j++){
        		double fileSize = (filelist.get(i).getSize());
        		latVm+= individual[i][j]*(fileSize/NetworkTopology.getBandwidth(vm1,vm2 )+NetworkTopology.getDelay(vm1, vm2)+fileSize/this.getNicThput())*(1)/(numVm*numFile);
        		}
        	    // Latency is averaged over the number of replicas of file i.
        	    meanLat+=(1/fileRepl[i])* latVm;
        		}
        		
        	}
        }   
          else{
              for(int i=0;i<numFile;i++){
        		double latVm=0.0;
        		for (int j=0;j<this.numVm;j++){
        		double fileSize = (filelist.get(i).getSize());
        		latVm+= individual[i][j]*(fileSize/NetworkTopology.getBandwidth(vm1, vm2)+NetworkTopology.getDelay(vm1, vm2)+fileSize/this.getNicThput())*(1)/(this.numVm*this.numFile);
        		}
        	    meanLat+=(1/fileRepl[i])* latVm;
        		if(i<vmsload.length){
              sqMean+= Math.pow(vmsload[i]-(totalLoad/this.numVm),2)/(this.numVm-1);
        		}
              }
            
          }
           
		 objectifValues[0]= fileUnavailability/this.numFile;
		 objectifValues[1]= serviceTime/this.numFile;
		 objectifValues[2]= Math.sqrt(sqMean);
		 objectifValues[3]= (1+(1/qFact))*energyCon;
		 objectifValues[4]= meanLat/this.numFile;

		return objectifValues;
	}

	/** fitness function to evaluate the fitness of each individual **/
	protected TreeMap<Double,int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<VmForHierarchyEC> vmlist, List<File> filelist){

		TreeMap<Double,int[][]> fitness= new TreeMap<>();
		for (int[][] individual: listIndividuals){
			double fit = this.getIndividualFitness(individual,vmlist,filelist);

			// TreeMap keys must be distinct, so an equal fitness is nudged up by 0.00001 until it
			// is free; without this, individuals with the same fitness would overwrite each other
			// and be lost. An infinite value cannot be shifted, so a later one replaces the
			// earlier one.
			while (fitness.containsKey(fit) && !Double.isNaN(fit) && !Double.isInfinite(fit)){
				fit=Math.max(fit+0.00001, Math.nextUp(fit));
			}
			fitness.put(fit,individual);
		}
		return fitness;
	}

	/**fitness computating of an individual
	 * the fitness of each individual is the inverse of the weighted sum of the objectif functions,
	 * each multiplied by its proportional repartitioning **/
	protected double getIndividualFitness(int[][] individual,List<VmForHierarchyEC> vmlist, List<File> filelist){
		double fit =0.0;

		double[] tof= this.objectifFunction(individual,vmlist,filelist);
		for(int i=0;i<tof.length;i++){
			fit += this.propVariable[i]*tof[i];
		}
		// Fitness is the inverse of the weighted cost, so a higher key means a better individual,
		// and every caller takes the best individual from lastKey(). A file that mutation left
		// without replica makes the latency 1/0*0 = NaN; such an individual ranks last (0).
		return Double.isNaN(fit) ? 0 : (1/fit);
	}

	/** Selection of individual for the cloning generation **/
	protected List<int[][]> suppressIndividuals(TreeMap<Double,int[][]> fitness){

		// Keeps the best round(size*(1-percSupp)). For example, 20 individuals with percSupp 0.25
		// keep 15. With the default 0, all are kept.
		int nbLeft = Math.round(fitness.size()*(1-this.percSupp));
		List<int[][]> highFitIndividuals= new ArrayList<>();

		for (int i=0; i<nbLeft;i++){
			// Removing from the map means it is emptied of the entries returned.
			highFitIndividuals.add(fitness.remove(fitness.lastKey()));
		}

		return highFitIndividuals;
	}

	/**Cloning process which adds cloneRate
	 *  clones of each individual **/
	protected List<int[][]> cloneIndividuals(List<int[][]> listIndividual){
		List<int[][]> clonedIndividuals = new ArrayList<>();

		for (int i=0; i<listIndividual.size();i++){ //dimesnion of the generation
			for (int j=0;j<this.cloneRate;j++){ //dimension per generation
				// Each clone is a copy, row by row, so mutating it leaves the parent as it was.
				int[][] clonedIndividual = new int[listIndividual.get(i).length][];
				for (int idFile=0; idFile<clonedIndividual.length;idFile++){
					clonedIndividual[idFile] = listIndividual.get(i)[idFile].clone();
				}
				clonedIndividuals.add(clonedIndividual);
			}
		}

		return clonedIndividuals;
	}

	/**Mutation of the population
	 * based on a non uniform mutation strategy **/
   protected List<int[][]> mutationOfPopulation(List<int[][]> listIndividual,List<VmForHierarchyEC> vmList, List<File> fileList,int t){
       List<int[][]> mutatedIndividuals = new ArrayList<>();
       Random rng= new Random();  
	   double pm=0;
	   double fitness;
       for (int[][] individual :listIndividual){
		fitness = this.getIndividualFitness(individual,vmList, fileList);
		for (int i=0;i<this.numFile;i++){
			for(int j=0;j<this.numVm;j++){
					// Non-uniform mutation pm = e^-fitness * (1 - r^((1 - t/T)^nonUni)). At t=0
					// the exponent is 1, so pm = e^-fitness*(1-r). A gene can only flip if
					// e^-fitness >= 0.5, that is fitness <= ln 2 ≈ 0.693. As t nears
					// numberGeneration, the exponent tends to 0, r^exponent tends to 1, and flips
					// become rarer.
					pm = Math.exp(-1*fitness) *( 1-Math.pow(rng.nextFloat(),Math.pow(1-(double)t/this.numberGeneration,this.nonUni)));
				if(pm>=0.5){
					// Flips the gene 0↔1 in place, in this clone only.
					individual[i][j] = Math.abs(individual[i][j]-1);
				}
			}
		}
		mutatedIndividuals.add(individual);
	   }
       return mutatedIndividuals;
	}
	/** Selection of the final individual for each generation
	 * at the end of each iteration ,we should have the starting dimension <-selection of individuals from
	 * both feasible and non feasible population
	 */
	protected List<int[][]> individualsSelection(List<int[][]> listHighIndividual,List<int[][]> listHighFeasibleIndividual,List<VmForHierarchyEC> vmList,List<File> fileList){

		TreeMap<Double,int[][]> fitness1 = getListOfIndividualFitness(listHighIndividual,vmList,fileList);
		TreeMap<Double,int[][]> fitness2 = getListOfIndividualFitness(listHighFeasibleIndividual,vmList,fileList);

		List<int[][]> listFinalIndividual = new ArrayList<>();

		//we select the populationSize most fitted chromosomes among the population of chromosomes and
		//the population of chromosomes after mutation.

		for (int i=0;i<this.populationSize;i++){
			if(fitness1.isEmpty() && fitness2.isEmpty()) break;
			if(fitness1.isEmpty()){
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
			}
			else if(fitness2.isEmpty()){
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			}
			else if(fitness1.lastKey()>fitness2.lastKey()){
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			}
			else {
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
	public int getReplicationEventCounter(){
		int totalRep=0;
		for (int DbDatacenterId : this.getDbDataCenterId()){
			VmForHierarchyEC DbDatacenterVm = (VmForHierarchyEC) this.getVmList().get(DbDatacenterId);
			totalRep += DbDatacenterVm.getStorage().getFileNameList().size();
		}
		for (int DbRackId : this.getDbRackId()){
			VmForHierarchyEC DbRackVm = (VmForHierarchyEC) this.getVmList().get(DbRackId);
			totalRep+=DbRackVm.getStorage().getFileNameList().size();
		}
		return totalRep;
		
	}



}
