package DrasaVik;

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

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

/* Main class for the GA algorithm
 * The GA algorithm is used to optimize the energy consumption and the cost of the system
 * Input : 
 * 			vmlist list of VM
 * 			filelist list of files
 * 			originFileVm for original solution
 * 			dcChar datacenter characteristics
*/
public class GAOptimizationDC_V2 extends OptimizationAlgorithm{
	
	/*
	 * numberGeneration int, maximum number of GA generations
	 * cloneRate int, best looking individual can replicates cloneRate copy of itself 
	 * populationSize int, individuals population size in the GA algorithm
	 * nonUni int, variable exploration process during execution
	 * percSupp float, percentage of low individual we remove 
	 */
	private int numberGeneration, cloneRate, populationSize, nonUni;
	private float percSupp;
	/*
	 * currentECStorage double, current storage energy 
	 * currentECRead double, current read energy 
	 * currentECWrite double, current write energy 
	 * currentCostStorage double, current storage cost 
	 * currentCostRead double, current read cost 
	 * currentCostWrite double, current write cost 
	 */
	private double currentECStorage = 0D, currentECRead = 0D, currentECWrite = 0D,
			currentCostStorage = 0D, currentCostRead = 0D, currentCostWrite = 0D;
	private double totalCost = 0D, totalEC = 0D;
	private long execTime = 0;
	
	/*
	 * FinalResultFile String filename for final results
	 * OptimizationResultFile String filename for the results of each iteration
	 * Iteration int iteration number
	 * print boolean, used to print
	 */
	protected String FinalResultFile;
	protected String OptimizationResultFile;
	private int Iteration = 0;
	private boolean print;
	
	/*
	 * FinalECfile file write object 
	 */
	private FileWriter FinalECfile;
	
	/*
	 * propVariable[] double containing the weights between ECs and Costs
	 * numFile int number of file
	 * numNode ind number of node
	 */
	private double[] propVariable = new double[2];
	private int numFile, numNode;
	/*
	 * vmAlgolist<Vm> list of vm
	 * fileAlgolist<file> list of files 
	 * originFileVm<>HashMap -> no replica solution
	 */

	private List<Vm> vmAlgolist;
	private List<File> fileAlgolist;
	HashMap<String, Vm> originFileVm;
	
	/*
	 * dcChar static info about simulation
	 * nbMinReplica int number minimum of replica
	 */
	private DatacenterHet dcChar;
	private int nbMinReplica;
	
	int[][] finalIndividual;
	
	private ObjectifFunction OF;
	
	/* Class constructor
	 * vmlist list of VM
	 * filelist list of files
	 * originFileVM : original solution, only 1 vm per file
	 * dcChar: all the error, prob, storage Cost of each DC
	 */
	public GAOptimizationDC_V2(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm,
			DatacenterReplicaPlacement dcChar) {
		
		super(vmlist, filelist, originFileVm,dcChar);
		
		vmAlgolist = vmlist;
		fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		
		this.dcChar = dcChar;
		
		numNode = vmlist.size();
		numFile = filelist.size();
		
		finalIndividual = new int[numFile][numNode];
		
		setGAVariables();
		
		String dcName = dcChar.getName();
		// Drops the last three characters of the name to build the regex prefix that matches the
		// result directory.
		dcName = dcName.substring(0, dcName.length()-3);
		
		// Keeps the matched directory part (group 1) and replaces the file name with GAOpti.csv.
		// The per-iteration file also carries the DC name.
		FinalResultFile = dcChar.ResultFileOpti.replaceAll(
				"("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/GAOpti.csv");
		OptimizationResultFile = dcChar.ResultFileOpti.replaceAll(
				"("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/GAOpti"+dcChar.getName()+".csv");
		print = dcChar.printOpti;
		
		System.out.println(FinalResultFile);
		
		initFinalOptimizationInfoFile();
		initOptimizationInfoFile();
		
	}
	
	/*setGAVariables setting up all the variable of the GA algorithm
	 * First: nbMinReplica,propVariable in order to compute the fitness function
	 * Second,Third fourth and fifth variables in order to setup the GA algorithm
	 * coeffReadCost, coeffStorageCost,... : coeff used to give a specific value to the read/storage Cost
	 * 			and to compute the fitness fuction
	 * coeffEC : coeff used to give a specific value to the EC cost 
	 * 			and to compute the fitness fuction
	 */
	private void setGAVariables() {
		
		// Also bounds the node count: with fewer vms than this, generateRandomIndividual never
		// terminates.
		nbMinReplica = 3;//to be sure to have the minimal number of copy
		percSupp = 0.05f;//percentage of low individual who's supressed
		numberGeneration = 200;//number  of generation
		cloneRate = 10;//number of clone generated by the algorithm
		populationSize = 20;//current population size
		nonUni = 2;//coefficient used to explore poulation space 
		//Must be set to 1 or 2 an value higher = more exploration
		
		//weights of the fitness function (ECs and Costs)
		//Needs to sum to 1 to be relevant 
		//variable index
		//0->EC
		//1->Cost
		//We can decide to favor one of them by giving more weight
		propVariable[0] = 0.1f;
		propVariable[1] = 0.9f;
		
		//coeff used to compare all read and write values and energies and costs
		//to each other
		coeffReadCost = 1000;
		coeffReadEC = 0.05;
		
		coeffStorageCost = 1000;
		coeffStorageEC = 1;
		
		coeffWriteCost = 1;
		coeffWriteEC = 0.01;
		
		//OF computes all the EC/Costs values with the coefficients
		OF = new ObjectifFunction(coeffReadCost, coeffWriteCost, coeffStorageCost,
				coeffReadEC, coeffWriteEC, coeffStorageEC , dcChar, originFileVm);
		
	}
		
	
	@Override
	public int[][] runningAlgo() {
		int t = 0;//current generation
		List<int[][]> finalListIndividuals;
		long BigStart = System.currentTimeMillis();
		/*Initialize population
		 * Selection part 1
		 * Suppresions of low individiuals
		 * individualsSuppression
		 * cloning and mutation of population
		 * check individuals constraints (respect of constraints)
		 * Selection part 2 
		 * selection of better individuals
		 */
		finalListIndividuals = initialPopulationGeneration(vmAlgolist,fileAlgolist);
		while(t < numberGeneration) {
			TreeMap<Double, int[][]> fitness1, fitness2, listHighFeasibleIndividuals;
			//fitness map containing the current individuals as value
			//and their fitness as keys
			System.out.println(t+"-");
			long startTime, endTime;
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 1 :");
			fitness1 = getListOfIndividualFitness(finalListIndividuals,vmAlgolist,fileAlgolist);
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 2 :");
			//fitness map grouping the current highest fitness individuals (value) +
			// their fitness values (key)
			TreeMap<Double, int[][]> listHighIndividual = suppressIndividuals(fitness1);
			TreeMap<Double, int[][]> clonedIndividuals = cloneIndividuals(listHighIndividual);
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 3 :");
			List<int[][]> mutatedIndividuals = mutationOfPopulation(clonedIndividuals, vmAlgolist, fileAlgolist, t);
			//list mapping the current individuals
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 4 :");
			List<int[][]> feasibleIndividuals = checkFeasibilityPop(mutatedIndividuals, vmAlgolist, fileAlgolist);
			//list mapping the feasible individuals (respecting the replicas constraints)
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 5 :");
			fitness2 = getListOfIndividualFitness(feasibleIndividuals, vmAlgolist, fileAlgolist);
			//fitness of the feasible individuals
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 6 :");
			listHighFeasibleIndividuals = suppressIndividuals(fitness2);
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			System.out.print("ETAPE 7 :");
			finalListIndividuals = individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmAlgolist, fileAlgolist);
			endTime = System.currentTimeMillis();
			System.out.println(endTime-startTime);
			
			startTime = System.currentTimeMillis();
			Iteration+= 1;
			++t;
			
			printOptimizationInfo(finalListIndividuals);
		}
		List<int[][]> tempIndividualList = finalListIndividuals;
		TreeMap<Double, int[][]> fitness1 = 
				getListOfIndividualFitness(tempIndividualList,vmAlgolist,fileAlgolist);
		// The largest key is the best individual of the final population.
		finalIndividual = fitness1.get(fitness1.lastKey());
		execTime = System.currentTimeMillis()- BigStart;
		
		printFinalOptimizationInfo();
		return finalIndividual;
	}
	
	/* Create an initial population of solutions on which the algorithm will be applied
	 * additionally we check the constraints of each individual
	 * Input: vmlist list of vm
	 * 		  filelist list of files
	 * 	
	 * 	Return: listIndividuals : initial population
	 */
	protected List<int[][]>
	initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
		//In order to have a variety of individual we will vary the proba value gradually
		//by steps of 0.8/(populationSize+1)
		float stepRandom = 0.8f/(populationSize + 1);
		float levelRandom = stepRandom;
		boolean check = false;
		int[][] individual = new int[numFile][numNode];
		List<int[][]> listIndividuals = new ArrayList<>();
		for(int i = 0; i < populationSize; i++) {
			check = false;
			// Rejection sampling: regenerate until the constraints hold, so every initial
			// individual is feasible.
			while(!check) {
            	individual = generateRandomIndividual(numNode, numFile, levelRandom);
            	check = checkConstraintDc(individual, vmlist, filelist);
            }
			listIndividuals.add(individual);
			levelRandom+= stepRandom;
		}
		return listIndividuals;
	}
	
	/* Generate a random individual solution
	 * the array is a matrix filled with 0-1 values
	 * which allow us to simulate the file distribution:
	 * 1 -> replica is created in vm 0 -> not created in vm
	 * 
	 * additionally we ensure the minimum number of replicas
	 * by choosing randomly the vm that do not have any replica
	 * Input : numberNode int number of nodes VM
	 * 		   numberfile int number of files
	 * 		   proba float probability of placing a replica on a vm
	 * Return: individual int array
	 */
	protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
		int[][] individual = new int[numberfile][numberNode];
		Random rng = new Random();
		
		for(int i = 0; i < numberfile; ++i) {
			int fileCount = 0;
			//number of replica in file i
			for(int j = 0; j < numberNode; ++j) {
				float val = rng.nextFloat();
				if(val < proba) {
					individual[i][j]=1;
					++fileCount;
					}
				else {
					individual[i][j]=0;}
				}
			// Tops the row up to nbMinReplica by choosing free vms at random. This terminates only
			// if numberNode >= nbMinReplica.
			while(fileCount < nbMinReplica) {
				int chosenVm = rng.nextInt(numberNode);
				if(individual[i][chosenVm]==0) {
					individual[i][chosenVm]=1;
					++fileCount;
				}
			}
		}
		return individual;
	}
	
	/* Compute the fitness of a list of individuals
	 * Stock the fitness in a map (fit) for each individual
	 * PS: since equal fitness values can not share a key of the map we add a
	 * tiny value (1e-9) which will not really change the fitness of the individual
	 * Input : listIndividuals : individuals
	 * 		   vmlist list of vm
	 * 		   filelist list of files
	 * Return : fitness map
	 */
	protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist, List<File> filelist) {
		TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
		int i = 0;
		for(int [][] individual:listIndividuals) {
			System.out.print(i+"-");
			++i;
			double fit = getIndividualFitness(individual, vmlist, filelist);
			// TreeMap keys must be unique. An equal fitness is nudged up by 1e-9 until it is free,
			// so no individual is silently overwritten.
			while(fitness.containsKey(fit)) {
				fit = Math.max(fit + 0.000000001, Math.nextUp(fit));
			}
			fitness.put(fit, individual);
		}
		return fitness;
	}
	
	/* Compute the fitness of one individual
	 * The fitness is the weighted sum of the two optimization goals 
	 * (minimize EC,minimize total Cost) that we want to acheive
	 * The goal is to maximize the fitness in order to select the best individuals
	 * so we maximize the inverse of the sum 
	 * 
	 * Inputs: individual : individual to be evaluated
	 * 		   vmlist list of vm
	 * 		   filelist list of files
	 * 		   
	 * Return: fitness : the fitness of the individual
	 */
	protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double fit = 0;
		double[] tof = objectifFunction(individual, vmlist, filelist);
		for(int i = 0; i < tof.length ; ++i) {
			fit += propVariable[i]*tof[i]; 
		}
		// Fitness is the inverse of the weighted sum, so a lower weighted EC and cost gives a
		// higher key. A sum of 0 gives Infinity.
		return 1.0/fit;
	}
	
	/* Gives the highest fitness individuals(alive ones)
	 * the comparison is carried by getting the highest keys of the fitness map 
	 * Inputs:  fitness	
	 * Return:  The TreeMap containing the best & alive individuals
	 */
	protected TreeMap<Double, int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness){
		
		// Keeps round(size*(1-percSupp)) of the highest keys. Example: 20 entries with percSupp
		// 0.05 gives 19 kept, 1 dropped. The highest key is the best individual because fitness is
		// the inverse of the weighted cost.
		int nbLeft = Math.round(fitness.size()*(1-percSupp));
		TreeMap<Double, int[][]> highFitIndividuals = new TreeMap<>();
		TreeMap<Double, int[][]> tempFitness = new TreeMap<>();
		for(Double fitKey : fitness.keySet()) {
			tempFitness.put(fitKey, fitness.get(fitKey));

		}
		 
		// Each pass copies the current best entry into a new array and then removes it from the
		// working copy, so the arrays in the result are never shared with the input map.
		for(int i = 0; i < nbLeft; i++) {
			int[][] tempInd = new int[numFile][numNode];
			int[][] copyingInd = tempFitness.get(tempFitness.lastKey());
			for(int j = 0; j < numFile; ++j) {
				for(int j2 = 0; j2 < numNode; ++j2) {
					tempInd[j][j2]	=	copyingInd[j][j2];
				}
			}
			
			highFitIndividuals.put(tempFitness.lastKey(), tempInd);
			tempFitness.remove(tempFitness.lastKey());
		}
		
		return highFitIndividuals;
	}
	
	/*cloneIndividuals generate clones of previous individual 
	 * in order to take advantage of its pattern 
	 * all individual should be clone the same nb of time given in
	 * by the cloneRate variable
	 * Input : TreeMap<Double, int[][]> listIndividual : population
	 * NB : listIndividual is the top selected best individuals
	 * Return : the population multiplied (TreeMap<Double, int[][]> clonedIndividuals)
	 * 
	 */
	protected TreeMap<Double, int[][]> cloneIndividuals(TreeMap<Double, int[][]> listIndividual){
		TreeMap<Double, int[][]> clonedIndividuals = new TreeMap<>();
		for(Double fitness: listIndividual.keySet()) {
			Double fit = fitness;
			// Clone keys are pushed above the last key already placed, so clones of one parent
			// never overwrite clones of another. Ordering by fitness is kept, shifted by steps of
			// 1e-9.
			if(!clonedIndividuals.isEmpty()) {
				if(clonedIndividuals.lastKey()> fit)
					fit = clonedIndividuals.lastKey()+0.000000001;}
			List<int[][]> cloneList = new ArrayList<>();
			// With cloneRate 10 and 19 survivors, this yields 190 candidate arrays. Each clone is
			// a separate copy, so mutating one leaves its siblings untouched.
			for(int j = 0; j < cloneRate; ++j) {
				cloneList.add(new int[numFile][numNode]);
				for(int a = 0; a < numFile; ++a) {
					for(int b = 0; b < numNode; ++b) {
						cloneList.get(j)[a][b] = listIndividual.get(fitness)[a][b];
					}
				}
			}
			for(int[][] tempClone:cloneList) {
				clonedIndividuals.put(fit, tempClone);
				fit+=0.000000001;
			}
		}
		return clonedIndividuals;
	}
	
	/* Mutate current best individuals 
	 * in order to change the original pattern (decrease chance of staying trapped in 
	 * a local optimum)
	 * those who have the best fitness will change less their patterns (chance of mutation) 
	 * Input : TreeMap<Double, int[][]> listIndividual : population
	 * 		   vmlist : VM list
	 * 		   t : actual generation
	 * Return : population mutated List<int[][]> mutatedIndividuals
	 * 
	 * Mutation probability of a gene:
	 * Pm = e^(-f)*(1-rand(0,1)^((1-t/N)^nonUni))
	 * with f the fitness and N the number of generations
	 */
	protected List<int[][]> mutationOfPopulation(TreeMap<Double, int[][]> listIndividual,
			List<Vm> vmlist, List<File> filelist, int t){
		List<int[][]> mutatedIndividuals = new ArrayList<>();
		Random rng = new Random();
		for(Double fitness: listIndividual.keySet()) {
			int[][] tempInd = listIndividual.get(fitness);
			int[][] individual = new int[numFile][numNode];
			for(int i = 0; i < numFile; ++i)
				for(int j = 0; j < numNode; ++j) {
					individual[i][j] = tempInd[i][j];
				}
			
			for(int i = 0; i < numFile; ++i) 
				for(int j = 0; j < numNode; ++j) {
					/* pm is the probability of mutation
					*  if pm >= 0.5 => mutation
					*  else no mutation
					* probility should change during evolution process
					* nonUni coeff help to allow more/less mutation 
					*/
					double pm = Math.exp(-1*fitness)*(1-Math.pow(rng.nextFloat(), 
							Math.pow((1-(double) t/numberGeneration),nonUni)));
					if(pm >= 0.5) {
						// Flips 0 to 1 and 1 to 0. This can break the replica count, which is why
						// checkFeasibilityPop runs next.
						individual[i][j] = Math.abs(individual[i][j]-1);	
					}
				}
			mutatedIndividuals.add(individual);
		}
		return mutatedIndividuals;
	}
	
	/*Verify if each individual respect GA constraints
	 * Input : listIndividuals : individual list 
	 * 		   vmlist : vm list
	 * Return: listFeasibleIndividuals : feasible individual
	 */
	protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmlist, List<File> filelist){
		List<int[][]> listFeasibleIndividuals = new ArrayList<>();
		for(int[][] individual: listIndividuals) {
			if(checkConstraintDc(individual, vmlist, filelist)) {
				listFeasibleIndividuals.add(individual);
			}
		}
		return listFeasibleIndividuals;
	}
	
	/*Select individual who could compete to the next generation
	 * We ensure we have in the next generation the defined number of individuals (populationSize)
	 * we choose according to the fitness of the alive and feasible individuals
	 * Inputs : listHighIndividual : map of the alive  highest individuals 
	 * 			listHighFeasibleIndividual : map of the alive feasible  highest individuals
	 * 			vmList : VM list
	 * 	        fileList : file simulated list
	 * Return :  listFinalIndividual : List containing the selected individuals
	 */
	protected List<int[][]> individualsSelection(TreeMap<Double,int[][]> listHighIndividual,
			TreeMap<Double,int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList){
		int[][] tempInd;
		TreeMap<Double, int[][]> fitness1 = listHighIndividual;
		TreeMap<Double, int[][]> fitness2 = listHighFeasibleIndividual;
		
		TreeMap<Double, int[][]> tempFit1 = new TreeMap<>();
		TreeMap<Double, int[][]> tempFit2 = new TreeMap<>();
		
		for(Double keyFit1 : fitness1.keySet()) {
			tempFit1.put(keyFit1, fitness1.get(keyFit1));
		}
		
		for(Double keyFit2 : fitness2.keySet()) {
			tempFit2.put(keyFit2, fitness2.get(keyFit2));
		}
		
		
		
		List<int[][]> listFinalIndividual = new ArrayList<int[][]>();
		// Merges the two maps by always taking the larger top key, returning at most
		// populationSize individuals. If both maps run empty first, the merge stops.
		for(int a = 0; a < populationSize; ++a) {
			if(tempFit1.isEmpty() && tempFit2.isEmpty()) break;
			// When one map is exhausted, the rest come from the other.
			if(tempFit1.isEmpty()) {
				tempInd = tempFit2.remove(tempFit2.lastKey());
				listFinalIndividual.add(tempInd);
			}
			else if(tempFit2.isEmpty()) {
				tempInd = tempFit1.remove(tempFit1.lastKey());
				listFinalIndividual.add(tempInd);
			}
			else if(tempFit1.lastKey()>tempFit2.lastKey()) {
				tempInd = tempFit1.remove(tempFit1.lastKey());
				listFinalIndividual.add(tempInd);
			}
			else {
				tempInd = tempFit2.remove(tempFit2.lastKey());
				listFinalIndividual.add(tempInd);
			}
		}
		return listFinalIndividual;
	}
		
	/* Compute the objectif functions values for the total consumption and the total cost
	 * Input: individual : solution
	 *        vmlist : vm list
	 *        filelist : list of the files
	 * Return: globalObjectifValues : EC and Cost for the solution 
	 * 
	 */
	protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		
		double [] globalObjectifValues = new double[2];
		
		double [] objectifValues = OF.objectifFunctionComputation(individual, vmlist, filelist, vmAlgolist);
		
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		//Round(Needed for the right printing) and giving the values to global var
		currentCostRead = (float) readCost;
		currentCostWrite = (float) writeCost;
		currentCostStorage = (float) storageCost;
		
		currentECRead = (float) ECread;
		currentECWrite = (float) ECwrite;
		currentECStorage = (float) ECstorage;

		//Total Cost and total EC with coefficient
		totalCost = currentCostRead*coeffReadCost+currentCostStorage*coeffStorageCost+currentCostWrite*coeffWriteCost;
		totalEC = currentECRead*coeffReadEC+currentECStorage*coeffStorageEC+currentECWrite*coeffWriteEC;

		globalObjectifValues[0] = totalEC;
		globalObjectifValues[1] = totalCost;

		return globalObjectifValues;
	}
	
	/**
	 * Checks if the basic constraints (number of replicas) are respected
	 * Inputs : individual : individual to be tested
	 * 			vmlist : VM list
	 * 			filelist : file list
	 * Return : bolean : true if all the conditions are met, false otherwise
	 */
	protected boolean checkConstraintDc(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		
		boolean check = true;		
		int i, nbReplica, j;
		for (i = 0; i < numFile; ++i) 	{//loop on all files, each file needs at least nbMinReplica copies but not one on every vm
			nbReplica = 0;
			for (j = 0; j < numNode; ++j) {  
				if (individual[i][j] == 1) {
					nbReplica += 1;
				}
			}
			// A file is feasible only if it has at least nbMinReplica copies and not a copy on
			// every vm. With nbMinReplica 3, this needs numNode >= 4 for any individual to pass,
			// otherwise initialPopulationGeneration loops forever.
			if (nbReplica < nbMinReplica || nbReplica == numNode)
            {
            	check = false;
            	break;
            }
		}
			 
		return check;
	}
	

	/**
	 * Creates the final results csv file and its header
	 * Printed information : 
	 * DC : current DC name, execution time, EC/Costs values for the proposed solution
	 */
	protected void initFinalOptimizationInfoFile() {
		if(print) {
			try {
				java.io.File file = new java.io.File(FinalResultFile);
				// The header is written only when the file does not exist, so later runs append
				// under the same header.
				if(!file.exists()) {
					FinalECfile = new FileWriter (FinalResultFile);					
					FinalECfile.append("DC,ExecTime,"
							+ "meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					FinalECfile.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

	}
	/**
	 * creates the csv file name and its header
	 * Printing :
	 * current iteration number
	 * EC/Costs values for each individual
	 * coefficients
	 * total EC value
	 * total cost value
	 */
	protected void initOptimizationInfoFile() {
		if(print) {
			try {
				java.io.File file = new java.io.File(OptimizationResultFile);
				if(!file.exists()) {
					FinalECfile = new FileWriter (OptimizationResultFile);
					
					FinalECfile.append("iter,individual,"
							+ "meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite,coeffECStorage,coeffECRead,coeffECWrite"
							+ ",coeffCostStorage,coeffCostRead,coeffCostWrite,totalEC,totalCost\n");
					FinalECfile.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Print in csv form the best results of the algorithm
	 * Printed information :
	 * DC name, execution time and EC/Costs values of the final individual
	 * 
	 */
	public boolean printFinalOptimizationInfo() {
		double [] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmAlgolist, fileAlgolist, vmAlgolist);
		
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		//Round(Needed for the right printing) and giving the values to global var
		currentCostRead = (float) readCost;
		currentCostWrite = (float) writeCost;
		currentCostStorage = (float) storageCost;
		
		currentECRead = (float) ECread;
		currentECWrite = (float) ECwrite;
		currentECStorage = (float) ECstorage;
		
		
		if(print) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.#########", ds);

			try {
				// Opened in append mode so that each run adds one row to the shared final file.
				FinalECfile = new FileWriter (FinalResultFile, true);
					FinalECfile.append(
							dcChar.getName() + "," +
							dft.format(execTime) + "," +
							dft.format(currentECStorage) + "," + dft.format(currentECRead) +  
							"," + dft.format(currentECWrite) + "," + dft.format(currentCostStorage) + 
							"," + dft.format(currentCostRead) + "," + dft.format(currentCostWrite) + "\n");
	
				FinalECfile.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}	
		} 		
		
		return false;
	}
	
	/**
	 * Print in csv form the results of the current iteration
	 * Printed information:
	 * EC/Costs values of each individual
	 * coefficients
	 * total EC and total cost
	 */
	public boolean printOptimizationInfo(List<int[][]> finalListIndividuals) {
		// Starts true, so when print is off the method still reports success. A failed write on
		// any row makes the result false.
		boolean printed = true;
		if(print) {
			
			for(int i = 0; i < finalListIndividuals.size(); ++i) {
				int[][] individual = finalListIndividuals.get(i);
				double [] objectifValues = OF.objectifFunctionComputation(individual, vmAlgolist, fileAlgolist, vmAlgolist);
				
				double ECread = objectifValues[0];
				double ECwrite = objectifValues[1];
				double ECstorage = objectifValues[2];
				
				double readCost = objectifValues[3];
				double writeCost = objectifValues[4];
				double storageCost = objectifValues[5];
				
				//Round(Needed for the right printing) and giving the values to global var
				currentCostRead = (float) readCost;
				currentCostWrite = (float) writeCost;
				currentCostStorage = (float) storageCost;
				
				currentECRead = (float) ECread;
				currentECWrite = (float) ECwrite;
				currentECStorage = (float) ECstorage;
				
				totalCost = currentCostRead*coeffReadCost+currentCostStorage*coeffStorageCost+currentCostWrite*coeffWriteCost;
				totalEC = currentECRead*coeffReadEC+currentECStorage*coeffStorageEC+currentECWrite*coeffWriteEC;
				
				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				DecimalFormat dft = new DecimalFormat("####.#########", ds);
				try { 
					// Reopened in append mode for every individual, writing one row per individual
					// per generation.
					FinalECfile = new FileWriter (OptimizationResultFile, true); 
					FinalECfile.append(dft.format(Iteration) + "," + dft.format(i)+ ","+
							dft.format(currentECStorage) + "," + dft.format(currentECRead) +  
							"," + dft.format(currentECWrite) + "," + dft.format(currentCostStorage) + 
							"," + dft.format(currentCostRead) + "," + dft.format(currentCostWrite) +
							"," + dft.format(coeffStorageEC) + "," + dft.format(coeffReadEC) + 
							"," + dft.format(coeffWriteEC) + "," + dft.format(coeffStorageCost) + 
							"," + dft.format(coeffReadCost) + "," + dft.format(coeffWriteCost) + "," +
							dft.format(totalEC) + "," + dft.format(totalCost) + "\n");
					
					FinalECfile.close();
				} catch (IOException e) { 
					e.printStackTrace();
					printed = false;
				}	
				
			}
		}
		
		return printed;
	}

	
	public double[] getPropVariable() {
		return propVariable;
	}

	/**
	 * The array is stored as given, and getIndividualFitness reads one weight per objective, so it
	 * needs at least 2 entries.
	 */
	public void setPropVariable(double[] propVariable) {
		this.propVariable = propVariable;
	}
	public int getNumberGeneration() {
		return numberGeneration;
	}

	public void setNumberGeneration(int numberGeneration) {
		this.numberGeneration = numberGeneration;
	}

	public int getPopulationSize() {
		return populationSize;
	}

	/**
	 * Takes effect on the next runningAlgo call. It sets both the initial population and how many
	 * individuals individualsSelection draws.
	 */
	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	public int getCloneRate() {
		return cloneRate;
	}

	public void setCloneRate(int cloneRate) {
		this.cloneRate = cloneRate;
	}
}
