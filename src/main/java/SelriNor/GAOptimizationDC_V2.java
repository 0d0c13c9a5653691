/*
 * Searches for a file-to-VM replica placement with a genetic loop and returns the best binary
 * matrix, with rows as files, columns as VMs and 1 for a replica. runningAlgo drives each
 * generation: score, keep the top share, clone each survivor, mutate the clones at a rate that
 * shrinks over generations, drop placements that break the replica-count rule, rescore and keep
 * the best populationSize from parents and mutants. Scores come from objectifFunction, which folds
 * six EC and cost parts from ObjectifFunction into two weighted totals. Fitness values serve as
 * TreeMap keys, so ties are nudged apart. With printing on, each generation and the final result
 * are appended to CSV files.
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

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public class GAOptimizationDC_V2 extends OptimizationAlgorithm {

	/**
	 * Generations run by runningAlgo; it also paces the mutation schedule, since
	 * t/numberGeneration goes from 0 toward 1.
	 */
	private int numberGeneration;
	/**
	 * Copies made of each survivor in cloneIndividuals.
	 */
	private int cloneRate;
	private int populationSize;
	/**
	 * Exponent on (1 - t/numberGeneration) in the mutation formula; a larger value makes the
	 * mutation rate fall off sooner.
	 */
	private int nonUni;
	/**
	 * Share of each scored map dropped from the low-fitness end by suppressIndividuals.
	 */
	private float percSupp;
	// Values of the last evaluated placement
	private double currentECStorage = 0.; // EC of storage
	private double currentECRead = 0.; // EC of read
	private double currentECWrite = 0.; // EC of write
	private double currentCostStorage = 0.; // Cost of storage
	private double currentCostRead = 0.; // Cost of read operation
	private double currentCostWrite = 0.; // Cost of write operation
	/**
	 * Set by objectifFunction and printOptimizationInfo; printFinalOptimizationInfo leaves it and
	 * totalEC as they are.
	 */
	private double totalCost = 0.; // Weighted cost total
	private double totalEC = 0.; // Weighted EC total
	/**
	 * Wall-clock milliseconds of the whole runningAlgo call, written by
	 * printFinalOptimizationInfo.
	 */
	private long execTime = 0;
	protected String FinalResultFile;
	protected String OptimizationResultFile;
	/**
	 * Generation number written to the per-generation CSV; it is raised before logging, so the
	 * first generation is logged as 1, and it is never reset.
	 */
	private int Iteration = 0;
	private boolean print;
	/**
	 * Writer field shared by every method that writes a CSV; each one opens, writes and closes it
	 * in a single step.
	 */
	private FileWriter FinalECfile;
	
	
	/**
	 * Weights for the two totals that objectifFunction returns: index 0 scales the EC total and
	 * index 1 the cost total.
	 */
	private double[] propVariable = new double[2];
	private int numFile;
	private int numNode;
	private List<Vm> vmAlgolist;
	private List<File> fileAlgolist;
	HashMap<String, Vm> originFileVm;
	private DatacenterHet dcChar;
	private int nbMinReplica;
	/**
	 * Best placement of the last run; printFinalOptimizationInfo scores this array.
	 */
	int[][] finalIndividual;
	private ObjectifFunction OF;
	
	public GAOptimizationDC_V2(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm, DatacenterReplicaPlacement dcChar) {
		/*
		 * Initiates the genetic algorithm specific variables and the result files
		 */
		super(vmlist, filelist, originFileVm, dcChar);
		vmAlgolist = vmlist;
		fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		this.dcChar = dcChar;
		// Columns follow vmlist order and rows follow filelist order; every individual here is
		// sized numFile by numNode.
		numNode = vmlist.size();
		numFile = filelist.size();

		finalIndividual = new int[numFile][numNode];
		// Must run before runningAlgo, because it sets the GA sizes and builds OF.
		setGAVariables();
		String dcName = dcChar.getName();
		// Drops the last three characters of the name; the name needs at least three, or substring
		// throws.
		dcName = dcName.substring(0, dcName.length()-3);
		// Replaces the last path segment under the folder that starts with dcName. For example,
		// name site_1a gives dcName site, and res/site2/runA/opt.csv becomes
		// res/site2/runA/GAOpti.csv; with no match the path stays as it is.
		FinalResultFile = dcChar.ResultFileOpti.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/GAOpti.csv");
		// Same rewrite, but the file name carries the full data center name, e.g.
		// res/site2/runA/GAOptisite_1a.csv.
		OptimizationResultFile = dcChar.ResultFileOpti.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/GAOpti" + dcChar.getName() + ".csv");
		print = dcChar.printOpti;
		
		System.out.println(FinalResultFile);
		// Headers are written only for files that do not exist yet, so later runs append to the
		// same CSVs.
		this.initFinalOptimizationInfoFile();
		this.initOptimizationInfoFile();
	}	
	
	private void setGAVariables() {

		/*
		 * Set parameters of the genetic algorithm
		 */
		nbMinReplica = 3;
		percSupp = (float)0.05;
		numberGeneration = 200;
		cloneRate = 10;
		populationSize = 20;
		nonUni = 2;
		// The EC weight is 0.1, so cost gets weight 0.9 in propVariable. Both sum to 1.
		float propEC = (float)0.1;
		propVariable[0] = propEC;
		propVariable[1] = (float) 1. - propEC;
		// These coefficients weight the six parts in objectifFunction and printOptimizationInfo
		// and are also handed to OF below.
		coeffReadCost = +1e3;
		coeffReadEC = +0.05;
		coeffStorageCost = +1e3;
		coeffStorageEC = +1.0;
		coeffWriteCost = +1.;
		coeffWriteEC = +0.01;
		OF = new ObjectifFunction(coeffReadCost, coeffWriteCost, coeffStorageCost, coeffReadEC, coeffWriteEC, coeffStorageEC, dcChar, originFileVm);
	}

	@Override
	public int[][] runningAlgo() {
		/*
		 * Run the genetic algorithm for numberGeneration generations and return
		 * the individual with the highest fitness
		 */
		int t = 0;
		long BigStart = System.currentTimeMillis();
		// Each individual of the initial population already passes checkConstraintDc.
		List<int[][]> finalListIndividuals = this.initialPopulationGeneration(vmAlgolist, fileAlgolist);
		while(t<numberGeneration) {
			System.out.println(t+"-");

			System.out.print("ETAPE 1 :");
			long startTime=System.currentTimeMillis();
			// Scores the current population; keys are fitness, and higher is better.
			TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitness(finalListIndividuals, vmAlgolist, fileAlgolist);
			long endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			System.out.print("ETAPE 2 :");
			// With populationSize 20, round(20 × 0.95) keeps 19 copies.
			TreeMap<Double, int[][]> listHighIndividual = this.suppressIndividuals(fitness1);
			// 19 survivors × cloneRate 10 give 190 clones, keyed just above their parent's
			// fitness, which mutation reads as the fitness.
			TreeMap<Double, int[][]> clonedIndividuals = this.cloneIndividuals(listHighIndividual);
			endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			System.out.print("ETAPE 3 :");
			// Mutation works on copies, so listHighIndividual keeps the unmutated survivors for
			// the final selection.
			List<int[][]> mutatedIndividuals = this.mutationOfPopulation(clonedIndividuals, vmAlgolist, fileAlgolist, t);
			endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			System.out.print("ETAPE 4 :");
			// Infeasible mutants are dropped, so this list can hold fewer than 190 entries, or
			// none.
			List<int[][]> feasibleIndividuals = this.checkFeasibilityPop(mutatedIndividuals, vmAlgolist, fileAlgolist);
			endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			System.out.print("ETAPE 5 :");
			TreeMap<Double, int[][]> fitness2 = this.getListOfIndividualFitness(feasibleIndividuals, vmAlgolist, fileAlgolist);
			endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			System.out.print("ETAPE 6 :");
			TreeMap<Double, int[][]> listHighFeasibleIndividuals = this.suppressIndividuals(fitness2);
			endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			System.out.print("ETAPE 7 :");
			// Elitist step: the next population is the best populationSize among surviving parents
			// and feasible mutants.
			finalListIndividuals = this.individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmAlgolist, fileAlgolist);
			endTime=System.currentTimeMillis();
			System.out.println(endTime-startTime);
			startTime=System.currentTimeMillis();
			Iteration++;
			t++;
			this.printOptimizationInfo(finalListIndividuals);
		}
		// Rescores the final population because selection returned a plain list without keys;
		// lastKey is the highest fitness.
		TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitness(finalListIndividuals, vmAlgolist, fileAlgolist);
		finalIndividual = fitness1.get(fitness1.lastKey());
		execTime = System.currentTimeMillis() - BigStart;
		this.printFinalOptimizationInfo();

		return finalIndividual;
	}
	
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
		
		/*
		 * Return initial population of 2D individual, making sure all individual pass 
		 * the constraint checker
		 */
		float stepRandom = (float) 0.8 / (populationSize+1);
		float levelRandom = stepRandom;
		int[][] individual = new int[numFile][numNode];
		List<int[][]> listIndividuals = new ArrayList<>();
		for (int i=0; i<populationSize; i++) {
			boolean check = false;
			// Rows always get at least nbMinReplica ones, so a retry happens only when some file
			// lands on every VM.
			while (!check) {
				individual = this.generateRandomIndividual(numNode, numFile, levelRandom);
				check = this.checkConstraintDc(individual, vmlist, filelist);
			}
			listIndividuals.add(individual);
			levelRandom += stepRandom;
		}
		return listIndividuals;
	}
	
	/**
	 * Each cell is 1 with probability proba, then each row is topped up at random free columns
	 * until it has nbMinReplica ones; that top-up ends only if numberNode is at least
	 * nbMinReplica.
	 */
	protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba){
		
		/*
		 * Return a 2D binary random individual
		 */
		int[][] individual = new int[numberfile][numberNode];
		Random rng = new Random();
		
		for (int i=0; i<numberfile; i++) {
			int fileCount = 0;
			for(int j=0; j<numberNode; j++) {
				float val = rng.nextFloat();
				if (val<proba) {
					individual[i][j] = 1;
					fileCount++;
				}else {
					individual[i][j] = 0;
				}
			}
			while (fileCount<nbMinReplica) {
				int chosenVm = rng.nextInt(numberNode);
				if (individual[i][chosenVm] == 0) {
					individual[i][chosenVm] = 1;
					fileCount++;
				}
			}
		}
		return individual;
	}
	
	protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist, List<File> filelist) {
		
		/*
		 * Return a map from fitness value to individual (equal fitness values are shifted
		 * slightly so that every individual keeps its own key)
		 */
		
		TreeMap<Double, int[][]> fitness = new TreeMap<>();
		int i = 0;
		for(int[][] individual: listIndividuals){
			System.out.print(i+"-");
			i++;
			// Each call also overwrites the current* and total* fields through objectifFunction.
			double fit = this.getIndividualFitness(individual, vmlist, filelist);
			while (fitness.containsKey(fit)) fit = Math.max(fit + 1e-9, Math.nextUp(fit));
			// TreeMap keys must be distinct, so a clash moves to the next free value: fitness 0.5
			// twice gives keys 0.5 and 0.500000001. Math.nextUp covers large values where adding
			// 1e-9 would round back to the same double.
			fitness.put(fit, individual);
		}
		return fitness;
	}
	
	protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		
		/*
		 * Return the fitness of one individual (note that since we solve a maximization problem here, 
		 * fitness value is equal to the inverse of objective function value)
		 */
		
		double fit = 0.;
		double[] tof = this.objectifFunction(individual, vmlist, filelist);
		for (int i=0; i<tof.length; i++) {
			// With the default weights the sum is 0.1 × totalEC + 0.9 × totalCost; e.g. totalEC 20
			// and totalCost 5 give 6.5, so fitness ≈ 0.154.
			fit += (propVariable[i] * tof[i]);
		}
		// A lower objective gives a higher fitness; a zero sum yields Infinity under double
		// division rather than an exception.
		return 1/fit;
	}
	
	protected TreeMap<Double, int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness) {
		
		/*
		 * Return copies of the individuals with the highest fitness, dropping the
		 * proportion percSupp with the lowest fitness
		 */
		
		int nbLeft = Math.round(fitness.size() * (1-percSupp));
		TreeMap<Double, int[][]> highFitIndividuals = new TreeMap<>();
		// Works on a copy so the removals below do not empty the caller's map.
		TreeMap<Double, int[][]> tempFitness = new TreeMap<>();
		for (Double fitKey: fitness.keySet()) {
			tempFitness.put(fitKey, fitness.get(fitKey));
		}
		for (int i=0; i<nbLeft; i++) {
			// Deep copy of each kept matrix, so later changes to the result leave the input
			// individuals untouched.
			int[][] tempInd = new int[numFile][numNode];
			int [][] copyingInd = tempFitness.get(tempFitness.lastKey());
			for (int j=0; j<numFile; j++) {
				for (int j2=0; j2<numNode; j2++) {
					tempInd[j][j2] = copyingInd[j][j2];
				}
			}
			highFitIndividuals.put(tempFitness.lastKey(),tempInd);
			tempFitness.remove(tempFitness.lastKey());
		}
		return highFitIndividuals;
	}
	
	protected TreeMap<Double, int[][]> cloneIndividuals(TreeMap<Double, int[][]> listIndividual) {
		
		/*
		 * Return every individual of listIndividual cloned cloneRate times, each clone
		 * under its own slightly shifted fitness key
		 */
		
		TreeMap<Double, int[][]> clonedIndividuals = new TreeMap<>();
		for (Double fitness : listIndividual.keySet()) {
			Double fit = fitness;
			// Keys are visited in ascending order. When a parent's fitness falls below the last
			// clone key already placed, its clones start just above that key instead: parents 0.2
			// and 0.200000005 give clones 0.2 up to about 0.200000009, then about 0.20000001
			// onward.
			if (!(clonedIndividuals.isEmpty()) && clonedIndividuals.lastKey()>fit) {
				fit = clonedIndividuals.lastKey()+1e-9;
			}
			List<int[][]> cloneList = new ArrayList<>();
			for (int j=0; j<cloneRate; j++) {
				cloneList.add(new int[numFile][numNode]);
				for (int a=0; a<numFile; a++) {
					for (int b=0; b<numNode; b++) {
						cloneList.get(j)[a][b] = listIndividual.get(fitness)[a][b];
					}
				}
			}
			// Clones of one parent hold equal cells but get keys 1e-9 apart, so none overwrites
			// another.
			for (int[][] tempClone : cloneList) {
				clonedIndividuals.put(fit,tempClone );
				fit = fit +1e-9;
			}
		}
		return clonedIndividuals;
	}
	
	protected List<int[][]> mutationOfPopulation(TreeMap<Double, int[][]> listIndividual, List<Vm> vmList, List<File> fileList, int t) {
		
		/*
		 * Return a listIndividual after mutation process
		 */
		
		List<int[][]> mutatedIndividuals = new ArrayList<>();
		Random rng = new Random();
		// Each key is used as the individual's fitness in the mutation rate below.
		for (Double fitness: listIndividual.keySet()) {
			int[][] individual = listIndividual.get(fitness);
			int[][] tempInd = new int[numFile][numNode];
			for (int i=0; i<numFile; i++) {
				for(int j=0; j<numNode; j++) {
					tempInd[i][j] = individual[i][j];
				}
			}
			// Flips go into a copy, leaving the arrays of the cloned map unchanged.
			individual = tempInd;
			for (int i=0; i<numFile; i++) {
				for(int j=0; j<numNode; j++) {
					// Non-uniform mutation: the probability decreases with the generation t
					double pm = Math.exp(-1*fitness)*(1-(Math.pow(rng.nextFloat(),Math.pow((1-((double) t/numberGeneration)),nonUni))));
					// A gene flips when pm ≥ 0.5, which needs exp(-fitness) ≥ 0.5, so individuals
					// with fitness above ln 2 ≈ 0.693 never change. For fitness 0.2 at t = 0 the
					// exponent is 1 and a gene flips when r ≤ 0.389, about 39%; at t = 100 the
					// exponent is 0.25 and it flips only when r ≤ 0.023.
					if (pm >= 0.5) {
						// abs(x - 1) turns 0 into 1 and 1 into 0.
						individual[i][j] = Math.abs(individual[i][j] - 1);
					}
				}
			}
			mutatedIndividuals.add(individual);
		}
		return mutatedIndividuals;
	}
	
	protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList) {
		
		/*
		 * Return list of feasible individual
		 */
		
		List<int[][]> listFeasibleIndividuals = new ArrayList<>();
		// Input order is kept; the result may be empty when no mutant passes.
		for (int[][] individual : listIndividuals) {
			if (this.checkConstraintDc(individual, vmList, fileList)) {
				listFeasibleIndividuals.add(individual);
			}
		}
		return listFeasibleIndividuals;
	}
	
	protected List<int[][]> individualsSelection(TreeMap<Double, int[][]> listHighIndividual, TreeMap<Double, int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList) {
		
		/*
		 * Return the populationSize individuals with the highest fitness taken from
		 * both the old population and the new feasible population
		 */
		
		TreeMap<Double, int[][]> fitness1 = listHighIndividual;
		TreeMap<Double, int[][]> fitness2 = listHighFeasibleIndividual;
		
		TreeMap<Double, int[][]> tempFit1 = new TreeMap<>();
		TreeMap<Double, int[][]> tempFit2 = new TreeMap<>();
		
		// Copies, so that removing entries leaves the caller's maps intact.
		for(Double keyFit1 : fitness1.keySet()) tempFit1.put(keyFit1, fitness1.get(keyFit1));
		for(Double keyFit2 : fitness2.keySet()) tempFit2.put(keyFit2, fitness2.get(keyFit2));
		
		List<int[][]> listFinalIndividual = new ArrayList<>();
		
		// Merge the two maps by taking the larger top key each step. If both maps together hold
		// fewer than populationSize entries, the merge stops when both are empty.
		for(int a=0; a < populationSize; a++) {
			if(tempFit1.isEmpty() && tempFit2.isEmpty()) break;
			// An empty side just drains the other; with both non-empty the larger top key wins,
			// and on equal keys the individual from the feasible mutants is taken.
			if(tempFit1.isEmpty())
				listFinalIndividual.add(tempFit2.remove(tempFit2.lastKey()));
			else if(tempFit2.isEmpty()) listFinalIndividual.add(tempFit1.remove(tempFit1.lastKey()));
			else if(tempFit1.lastKey()>tempFit2.lastKey())
				listFinalIndividual.add(tempFit1.remove(tempFit1.lastKey()));
			else
				listFinalIndividual.add(tempFit2.remove(tempFit2.lastKey()));
		}
		return listFinalIndividual;
	}
	
	protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		
		/*
		 * Return the weighted EC total and the weighted cost total of an individual
		 */
		double[] globalObjectifValues = new double[2];
		
		double[] objectifValues = OF.objectifFunctionComputation(individual, vmlist, filelist, vmAlgolist);
		
		double ECread = objectifValues[0]; // EC of read
		double ECwrite = objectifValues[1]; // EC of write
		double ECstorage = objectifValues[2]; // EC of storage
		
		double readCost = objectifValues[3]; // Cost of read operation
		double writeCost = objectifValues[4]; // Cost of write operation
		double storageCost = objectifValues[5]; // Cost of storage operation
		
		
		// Casts to float round each part to float precision before it is stored and weighted.
		currentCostRead = (float) readCost;
		currentCostWrite = (float) writeCost;
		currentCostStorage = (float) storageCost;

		currentECRead = (float) ECread;
		currentECWrite = (float) ECwrite;
		currentECStorage = (float) ECstorage;
		
		// Weighted totals, e.g. read cost 0.002 × 1e3 + storage cost 0.001 × 1e3 + write cost 3 ×
		// 1 give about 6.
		totalCost = currentCostRead * coeffReadCost + currentCostStorage * coeffStorageCost + currentCostWrite * coeffWriteCost;
		totalEC = currentECRead * coeffReadEC + currentECStorage * coeffStorageEC + currentECWrite * coeffWriteEC;
		
		// Order matters: index 0 pairs with propVariable[0] for EC and index 1 with
		// propVariable[1] for cost.
		globalObjectifValues[0] = totalEC;
		globalObjectifValues[1] = totalCost;
		
		return  globalObjectifValues;
		
	}
	
	
	
	
	protected boolean checkConstraintDc(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		/*
		 * Return true or false w.r.t. constraints considered
		 * Constraints checked are :
		 * 1) Minimum number of replica per file
		 * 2) A file is not replicated on every node
		*/
		
		for (int i=0; i<numFile; i++) {
			int nbReplica = 0;
			for (int j=0; j<numNode; j++) {
				if (individual[i][j] == 1) nbReplica++;
			}
			// Returns false at the first failing row; with 10 VMs a row is valid only with 3 to 9
			// replicas.
			if (nbReplica < nbMinReplica || nbReplica == numNode) {
				return false;
				}
			}
		return true;
	}
	
	protected void initFinalOptimizationInfoFile() {
		// Writes only when printOpti was set on the data center; an IOException is printed and
		// construction goes on.
		if(print == true) {
			try {
				java.io.File file = new java.io.File(FinalResultFile);
				// The header goes in only when the file is new, so appended rows share one header.
				if (!file.exists()) {
					
					FinalECfile = new FileWriter(FinalResultFile);
					FinalECfile.append("DC" + "," + "ExecTime" + "," + "meanECStorage" + "," + "meanECRead" + "," + "meanECWrite" + "," + "meanCostStorage" + "," + "meanCostRead" + "," + "meanCostWrite" + "\n");
					FinalECfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
			
	protected void initOptimizationInfoFile() {
		if(print == true) {
			try {
				java.io.File file = new java.io.File(OptimizationResultFile);
				if (!file.exists()) {
					
					FinalECfile = new FileWriter(OptimizationResultFile);
					FinalECfile.append("iter" + "," + "individual" + "," + "meanECStorage" + "," + "meanECRead" + "," + "meanECWrite" + "," + "meanCostStorage" + "," + "meanCostRead" + "," + "meanCostWrite" + "," + "coeffECStorage" + "," + "coeffECRead" + "," + "coeffECWrite" + "," + "coeffCostStorage" + "," + "coeffCostRead" + "," + "coeffCostWrite" + "," + "totalEC" + "," + "totalCost" + "\n");
					FinalECfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean printFinalOptimizationInfo(){
		
		// Rescores finalIndividual and refreshes the current* fields.
		double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmAlgolist, fileAlgolist, vmAlgolist);
		
		double ECread = objectifValues[0]; // EC of read
		double ECwrite = objectifValues[1]; // EC of write
		double ECstorage = objectifValues[2]; // EC of storage
		
		double readCost = objectifValues[3]; // Cost of read operation
		double writeCost = objectifValues[4]; // Cost of write operation
		double storageCost = objectifValues[5]; // Cost of storage operation
		
		currentCostRead = (float) readCost;
		currentCostWrite = (float) writeCost;
		currentCostStorage = (float) storageCost;

		currentECRead = (float) ECread;
		currentECWrite = (float) ECwrite;
		currentECStorage = (float) ECstorage;
		
		// Returns true only when printing is on and the row was written.
		if (print) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// The pattern forces '.' as the separator whatever the locale, prints no grouping and
			// keeps up to nine decimals.
			DecimalFormat dft = new DecimalFormat("####.#########", ds);
			
			try {
				
				// Append mode adds one row per run under the header written at construction.
				FinalECfile = new FileWriter(FinalResultFile, true);
				FinalECfile.append(dcChar.getName() + ","+ dft.format(execTime) + "," + dft.format(currentECStorage) + "," + dft.format(currentECRead) + "," + dft.format(currentECWrite) + "," + dft.format(currentCostStorage) + "," + dft.format(currentCostRead) + "," + dft.format(currentCostWrite) + "\n");
				FinalECfile.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else return false;
	}
	
	public boolean printOptimizationInfo(List<int[][]> finalListIndividuals) {
		// This stays true when print is off. A failed write on any line makes the result false.
		boolean printed = true;
		if(print) {
			// One line per individual of the current generation
			for(int i=0; i< finalListIndividuals.size(); i++) {
				int[][] individual = finalListIndividuals.get(i);
				// Each individual is scored again here, which leaves the fields holding the last
				// individual's values afterwards.
				double[] objectifValues = OF.objectifFunctionComputation(individual, vmAlgolist, fileAlgolist, vmAlgolist);
				
				double ECread = objectifValues[0]; // EC of read
				double ECwrite = objectifValues[1]; // EC of write
				double ECstorage = objectifValues[2]; // EC of storage
				
				double readCost = objectifValues[3]; // Cost of read operation
				double writeCost = objectifValues[4]; // Cost of write operation
				double storageCost = objectifValues[5]; // Cost of storage operation
				
				
				currentCostRead = (float) readCost;
				currentCostWrite = (float) writeCost;
				currentCostStorage = (float) storageCost;

				currentECRead = (float) ECread;
				currentECWrite = (float) ECwrite;
				currentECStorage = (float) ECstorage;
				
				totalCost = currentCostRead * coeffReadCost + currentCostStorage * coeffStorageCost + currentCostWrite * coeffWriteCost;
				totalEC = currentECRead * coeffReadEC + currentECStorage * coeffStorageEC + currentECWrite * coeffWriteEC;

				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				DecimalFormat dft = new DecimalFormat("####.#########", ds);

				try{
					// The file is reopened in append mode for each row and closed right after.
					FinalECfile = new FileWriter(OptimizationResultFile, true);
					// Columns follow the header from initOptimizationInfoFile; i is the rank from
					// individualsSelection, with 0 the best.
					FinalECfile.append(dft.format(Iteration) + "," + dft.format(i) + "," + dft.format(currentECStorage) + "," + dft.format(currentECRead) + "," + dft.format(currentECWrite) + "," + dft.format(currentCostStorage) + "," + dft.format(currentCostRead) + "," + dft.format(currentCostWrite) + ","
							+ dft.format(coeffStorageEC) + "," + dft.format(coeffReadEC) + "," + dft.format(coeffWriteEC) + "," + dft.format(coeffStorageCost) + "," + dft.format(coeffReadCost) + "," + dft.format(coeffWriteCost) + "," + dft.format(totalEC) + "," + dft.format(totalCost) + "\n");
					FinalECfile.close();
				}catch(IOException e)
				{
					e.printStackTrace();
					printed = false;
				}
			}
		} 
		return printed;
	}
	
	/**
	 * Returns the live array, so changes made by the caller change the weights used in
	 * getIndividualFitness.
	 */
	public double[] getPropVariable() {
		return propVariable;
	}

	/**
	 * Needs at least two entries, since getIndividualFitness reads one weight per objective total;
	 * the array is stored, not copied.
	 */
	public void setPropVariable(double[] propVariable) {
		this.propVariable = propVariable;
	}
	
	public int getNumberGeneration() {
		return numberGeneration;
	}

	/**
	 * Set this before runningAlgo; the value also paces the mutation schedule.
	 */
	public void setNumberGeneration(int numberGeneration) {
		this.numberGeneration = numberGeneration;
	}
	public int getPopulationSize() {
		return populationSize;
	}

	/**
	 * Sets both the initial population size and how many individuals individualsSelection keeps; a
	 * call after construction overrides the 20 from setGAVariables.
	 */
	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}
}
