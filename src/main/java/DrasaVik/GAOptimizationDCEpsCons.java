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

/*
 * Genetic algorithm that determines the replica placement of files onto the
 * VMs of a datacenter. It first minimizes a weighted sum of energy consumption
 * and cost until an individual satisfies the cost constraint (epsilon
 * constraint), then minimizes the cost among the individuals that respect it.
 */

public class GAOptimizationDCEpsCons extends OptimizationAlgorithm {

	private int numberGeneration;
	private int cloneRate;
	private int populationSize;
	private int nonUni;
	private float percSupp;

	// objectif functions/constraints Variables
	private double currentECStorage = 0, currentECRead = 0, currentECWrite = 0; // energy
																				// consumption
	private double currentCostStorage = 0, currentCostRead = 0, currentCostWrite = 0; // cost
																						// evaluation
	private double totalCost = 0; // to compute the weighted cost
	private double totalEC = 0;

	private long execTime = 0;

	// Position of the file
	protected String FinalResultFile;
	protected String OptimizationResultFile;

	// Iteration of the algortihm
	private int Iteration = 0;

	// Bool to enable the saving of the different steps of the optimization
	private boolean print;
	private FileWriter FinalECfile;

	//variable for the objective function
	private double[] propVariable = new double[2];


	// number of files and VMs
	private int numFile;
	private int numNode;

	// new constraint 
	private double objFunConstraint;
	
	// information on the datacenter
	private List<Vm> vmAlgolist;
	private List<File> fileAlgolist;
	// list of VM for each file
	HashMap<String, Vm> originFileVm;

	// information of the datacenter and the objectif function to use
	private DatacenterHet dcChar;
	private int nbMinReplica;

	// result of the optimization replica location onto dc
	int[][] finalIndividual;

	private ObjectifFunction OF;

	public GAOptimizationDCEpsCons(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm,
			DatacenterReplicaPlacement dcChar) {

		super(vmlist, filelist, originFileVm, dcChar);

		this.vmAlgolist = vmlist;
		this.fileAlgolist = filelist;

		this.originFileVm = originFileVm;

		this.dcChar = dcChar;

		// upper limit of the total cost (epsilon constraint)
		this.objFunConstraint = 11.5;

		this.numNode = vmlist.size();
		this.numFile = filelist.size();

		this.finalIndividual = new int[numFile][numNode];

		this.setGAVariables();

		String dcName = dcChar.getName();
		// Drops the last three characters of the datacenter name so the regex matches the
		// result-folder prefix shared by all datacenters.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Replaces the file name in the configured path with GAOpti.csv, keeping the two directory
		// levels captured in group 1.
		this.FinalResultFile = dcChar.ResultFileOpti.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv",
				"$1/GAOpti.csv");
		this.OptimizationResultFile = dcChar.ResultFileOpti.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv",
				"$1/GAOpti" + dcChar.getName() + ".csv");
		this.print = dcChar.printOpti;

		System.out.println(FinalResultFile);

		this.initFinalOptimizationInfoFile();
		this.initOptimizationInfoFile();

	}

	private void setGAVariables() {

		this.nbMinReplica = 3; // minimum number of replica
		this.percSupp = 0.05f; // percent of the less fit individual to remove
		this.numberGeneration = 600; // maximum number of interation
		this.cloneRate = 10;
		this.populationSize = 20; // size of the population
		this.nonUni = 2; // non-uniformity exponent of the mutation
		this.propVariable[0] = 0.2f; // weight of the energy consumption
		this.propVariable[1] = 0.8f; // weight of the cost

		// coefficients of the objective function
		this.coeffReadCost = 1000;
		this.coeffReadEC = 0.05;
		this.coeffStorageCost = 1000;
		this.coeffStorageEC = 1;
		this.coeffWriteCost = 1;
		this.coeffWriteEC = 0.01;

		this.OF = new ObjectifFunction(this.coeffReadCost, this.coeffWriteCost, this.coeffStorageCost, this.coeffReadEC,
				this.coeffWriteEC, this.coeffStorageEC, this.dcChar, this.originFileVm);
	}

	@Override
	public int[][] runningAlgo() {
		List<int[][]> finalListIndividuals;
		// main loop of the algo

		int t = 0;

		long BigStart = System.currentTimeMillis();

		finalListIndividuals = this.initialPopulationGeneration(vmAlgolist, fileAlgolist);
		// The first phase runs until at least one individual satisfies both the replica rule and
		// the cost ceiling, or the generation budget is used up.
		while (t < this.numberGeneration
				&& checkFeasibilityPopNewConstraint(finalListIndividuals, vmAlgolist, fileAlgolist).size() == 0) {
			System.out.print(t + "-");
			if (Math.floorMod(t, 100) == 0) {
				System.out.println();
			}

			TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitness(finalListIndividuals, vmAlgolist,
					fileAlgolist);
			TreeMap<Double, int[][]> listHighIndividual = this.suppressIndividuals(fitness1);

			// clone the remaining individual
			TreeMap<Double, int[][]> clonedIndividuals = this.cloneIndividuals(listHighIndividual);

			// mutate all the cloned individuals
			List<int[][]> mutatedIndividuals = this.mutationOfPopulation(clonedIndividuals, vmAlgolist, fileAlgolist,
					t);

			// check the feasability to the all the mutated individual
			List<int[][]> feasibleIndividuals = this.checkFeasibilityPop(mutatedIndividuals, vmAlgolist, fileAlgolist);

			// compute the fitness of all individual
			TreeMap<Double, int[][]> fitness2 = this.getListOfIndividualFitness(feasibleIndividuals, vmAlgolist,
					fileAlgolist);
			TreeMap<Double, int[][]> listHighFeasibleIndividuals = this.suppressIndividuals(fitness2);

			finalListIndividuals = this.individualsSelection(listHighIndividual, listHighFeasibleIndividuals, vmAlgolist,
					fileAlgolist);

			Iteration++;
			t++;
			this.printOptimizationInfo(finalListIndividuals);
		}
		System.out.println("\nReached Constraint at :" + t);
		// continue the remaining generations with the epsilon constraint
		if (t < this.numberGeneration) {
			// Keeps only the individuals under the cost ceiling; the loop condition guarantees
			// this list is non-empty here.
			finalListIndividuals = this.checkFeasibilityPopNewConstraint(finalListIndividuals, vmAlgolist, fileAlgolist);
			// change the Objective function to focus on minimizing the cost
			this.propVariable[0] = 0.99;
			this.propVariable[1] = 0.01;
			while (t < this.numberGeneration) {
				System.out.print(t + "-");
				if (Math.floorMod(t, 100) == 0) {
					System.out.println();
				}

				// normal GA (replace feasability with the ibjFunctionConstry)
				TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitnessNewConstraint(finalListIndividuals,
						vmAlgolist, fileAlgolist);
				TreeMap<Double, int[][]> listHighIndividual = this.suppressIndividuals(fitness1);

				// clone the remaining individual
				TreeMap<Double, int[][]> clonedIndividuals = this.cloneIndividuals(listHighIndividual);

				// mutate all the cloned individuals
				List<int[][]> mutatedIndividuals = this.mutationOfPopulation(clonedIndividuals, vmAlgolist, fileAlgolist,
						t);

				// check the feasability to the all the mutated individual
				List<int[][]> feasibleIndividuals = this.checkFeasibilityPopNewConstraint(mutatedIndividuals, vmAlgolist,
						fileAlgolist);

				// When no mutated individual meets the cost ceiling, the previous population is
				// kept unchanged for this generation.
				if (!feasibleIndividuals.isEmpty()) {
					// compute the fitness of all individual
					TreeMap<Double, int[][]> fitness2 = this.getListOfIndividualFitnessNewConstraint(feasibleIndividuals,
							vmAlgolist, fileAlgolist);
					TreeMap<Double, int[][]> listHighFeasibleIndividuals = this.suppressIndividuals(fitness2);

					finalListIndividuals = this.individualsSelection(listHighIndividual, listHighFeasibleIndividuals,
							vmAlgolist, fileAlgolist);

				}

				Iteration++;
				t++;
				this.printOptimizationInfo(finalListIndividuals);
			}
		}
		// take the one with the highest fitness
		TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitnessNewConstraint(finalListIndividuals, vmAlgolist,
				fileAlgolist);

		// finalIndividual must be set before printFinalOptimizationInfo, which recomputes its
		// objective values.
		finalIndividual = fitness1.get(fitness1.lastKey());
		execTime = System.currentTimeMillis() - BigStart;

		this.printFinalOptimizationInfo();
		return finalIndividual;

	}

	// create the initial population
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {

		// create the initial population and store it in listIndividuals
		float stepRandom = (float)0.8 / (this.populationSize + 1);
		float levelRandom = stepRandom;
		int[][] individual = new int[numFile][numNode];
		List<int[][]> listIndividuals = new ArrayList<int[][]>();
		boolean check = false;
		for (int i = 0; i < this.populationSize; i++) {

			check = false;
			// Regenerates until the replica rule holds; with numNode not above nbMinReplica this
			// loop never ends.
			while (!check) {
				individual = this.generateRandomIndividual(this.numNode, this.numFile, levelRandom);
				check = this.checkConstraintDc(individual, vmlist, filelist);
			}
			listIndividuals.add(individual);

			levelRandom += stepRandom;
		}

		return listIndividuals;
	}

	protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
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
			// Tops up random VMs until the file reaches the minimum replica count; this loops
			// forever if numNode is below nbMinReplica.
			while (fileCount < this.nbMinReplica) {
				int chosenVm = rng.nextInt(numberNode);

				if (individual[i][chosenVm] == 0) {
					individual[i][chosenVm] = 1;
					fileCount++;
				}
			}
		}
		return individual;
	}

	// getList fitness with original objective fctdt
	protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals, List<Vm> vmlist,
			List<File> filelist) {

		// TreeMap to be able to easily order the fitness
		// it uses the weighted sum of energy consumption and cost (weights in propVariable)
		TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
		for (int[][] individual : listIndividuals) {
			double fit = this.getIndividualFitness(individual, vmlist, filelist);
			// TreeMap keys must be unique; equal fitness would overwrite an individual, so the key
			// is nudged upward by 1e-9 until free. The nudge can reorder very close fitnesses.
			while (fitness.containsKey(fit)) {
				// check to be sure to have a distinct key and avoid suppression of individual
				fit = Math.max(fit + 0.000000001, Math.nextUp(fit));
			}
			fitness.put(fit, individual);
		}
		return fitness;
	}

	// getList fitness with new objectif fctd
	protected TreeMap<Double, int[][]> getListOfIndividualFitnessNewConstraint(List<int[][]> listIndividuals,
			List<Vm> vmlist, List<File> filelist) {

		// TreeMap to be able to easily order the fitness
		// it uses only the total cost
		TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
		for (int[][] individual : listIndividuals) {
			double fit = this.getIndividualFitnessNewConstraint(individual, vmlist, filelist);
			while (fitness.containsKey(fit)) {
				// check to be sure to have a distinct key and avoid suppression of individual
				fit = Math.max(fit + 0.000000001, Math.nextUp(fit));
			}
			fitness.put(fit, individual);
		}
		return fitness;
	}

	// fitness of an individual
	protected double getIndividualFitness(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double fit = 0;
		double[] tof = this.objectifFunction(individual, vmlist, filelist);
		for (int i = 0; i < tof.length; i++) {
			fit += propVariable[i] * tof[i];
		}
		// Fitness is the inverse of the weighted objective, so lower energy and cost give a larger
		// key; a zero objective yields Infinity.
		return 1 / fit;
	}

	// fitness of an individual based on the cost only
	protected double getIndividualFitnessNewConstraint(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double fit = 0;
		double[] tof = this.objectifFunctionEpsConst(individual, vmlist, filelist);
		fit += tof[1];
		// Uses the unweighted cost sum, so individuals are ranked by cost alone in the epsilon
		// phase.
		return 1 / fit;
	}

	// get a list of individual with only the highter fitness
	// we suppress the x% lower fitness individual
	protected TreeMap<Double, int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness) {
		// With 20 individuals and percSupp 0.05, round(19.0) keeps 19; with 200 clones, 190 are
		// kept. The input map is emptied of the kept entries as a side effect.
		int nbLeft = Math.round(fitness.size() * (1 - this.percSupp));
		TreeMap<Double, int[][]> highFitIndividuals = new TreeMap<Double, int[][]>();
		for (int i = 0; i < nbLeft; i++) {
			highFitIndividuals.put(fitness.lastKey(), fitness.get(fitness.lastKey()));
			fitness.remove(fitness.lastKey());
		}
		return highFitIndividuals;
	}

	// clone the hihger fitness individual (increase the rate)
	protected TreeMap<Double, int[][]> cloneIndividuals(TreeMap<Double, int[][]> listIndividual) {

		TreeMap<Double, int[][]> clonedIndividuals = new TreeMap<Double, int[][]>();

		for (Double fitness : listIndividual.keySet()) {

			Double fit = fitness;
			// Clone keys must stay above every key already inserted, since each individual
			// produces cloneRate consecutive keys starting at fit.
			if (!clonedIndividuals.isEmpty()) {
				if (clonedIndividuals.lastKey() > fit) {
					fit = clonedIndividuals.lastKey() + 0.000000001;
				}
			}

			// create the clones for the current individual
			List<int[][]> cloneList = new ArrayList<int[][]>();
			for (int j = 0; j < cloneRate; j++) {
				cloneList.add(new int[numFile][numNode]);
				for (int a = 0; a < numFile; a++) {
					for (int b = 0; b < numNode; b++) {
						// Element-wise copy so that mutation of a clone never alters the parent
						// kept in listHighIndividual.
						cloneList.get(j)[a][b] = listIndividual.get(fitness)[a][b];
					}
				}
			}

			// add each cloned individuals in list with a distinct fitness
			for (int[][] tempClone : cloneList) {
				// Successive clones get keys fit, fit+1e-9, ... so none overwrites another in the
				// map.
				clonedIndividuals.put(fit, tempClone);
				fit = fit + 0.000000001;
			}

		}

		return clonedIndividuals;
	}

	// mutation the cloned individual
	protected List<int[][]> mutationOfPopulation(TreeMap<Double, int[][]> listIndividual, List<Vm> vmList,
			List<File> fileList, int t) {

		List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();

		// MutateIndividual the all the remaining individual
		Random rng = new Random();
		for (Double fitness : listIndividual.keySet()) {
			int[][] individual = listIndividual.get(fitness);

			for (int i = 0; i < numFile; i++) {
				for (int j = 0; j < numNode; j++) {
					// Mutation probability shrinks as fitness grows and as t nears
					// numberGeneration; at t = numberGeneration the inner exponent is 0, so pm is
					// 0 and nothing flips. Example: fitness 0.1, t 0, random 0.5 gives exp(-0.1) *
					// (1 - 0.25) ≈ 0.68, so the bit flips.
					double pm = Math.exp((-1) * fitness)
							* (1 - Math.pow(rng.nextFloat(), Math.pow((1 - (double) t / this.numberGeneration), this.nonUni)));
					// Flipping toggles 0 and 1 in place, so the clone passed in is changed;
					// mutation may drop a file under nbMinReplica, which is why feasibility is
					// checked afterwards.
					if (pm >= 0.5) {
						individual[i][j] = Math.abs(individual[i][j] - 1);
					}
				}
			}

			mutatedIndividuals.add(individual);
		}
		return mutatedIndividuals;
	}

	// check if the individuals are on the constraint space
	protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals, List<Vm> vmList, List<File> fileList) {
		// check to create the list of feasable individual
		List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
		for (int[][] individual : listIndividuals) {
			if (this.checkConstraintDc(individual, vmList, fileList)) {
				listFeasibleIndividuals.add(individual);
			}
		}
		return listFeasibleIndividuals;
	}

	protected List<int[][]> checkFeasibilityPopNewConstraint(List<int[][]> listIndividuals, List<Vm> vmList,
			List<File> fileList) {
		// check to create the list of feasable individual
		List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
		for (int[][] individual : listIndividuals) {
			// add the new check on obj fun constraint
			if (this.checkConstraintDc(individual, vmList, fileList)
					&& this.checkConstraintObjectifFunc(individual, vmList, fileList)) {
				listFeasibleIndividuals.add(individual);
			}
		}
		return listFeasibleIndividuals;
	}

	protected List<int[][]> individualsSelection(TreeMap<Double, int[][]> listHighIndividual,
			TreeMap<Double, int[][]> listHighFeasibleIndividual, List<Vm> vmList, List<File> fileList) {

		// take the fitnesses
		TreeMap<Double, int[][]> fitness1 = listHighIndividual;
		TreeMap<Double, int[][]> fitness2 = listHighFeasibleIndividual;

		// list of the individual that wil be in the next population
		List<int[][]> listFinalIndividual = new ArrayList<int[][]>();

		// Merges the two ranked maps, always taking the larger remaining key, until populationSize
		// individuals are chosen; both maps are consumed as they are read.
		for (int a = 0; a < this.populationSize; a++) {

			// put the best one in the final list
			if (fitness1.isEmpty() && !fitness2.isEmpty()) {
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
			} else if (fitness2.isEmpty() && !fitness1.isEmpty()) {
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			} else if (fitness1.isEmpty() && fitness2.isEmpty()) {
				// When both sources run out, earlier picks are repeated cyclically; this needs at
				// least one pick already made, or get on an empty list throws.
				listFinalIndividual.add(listFinalIndividual.get(Math.floorMod(a, listFinalIndividual.size())));
			} else if (fitness1.lastKey() > fitness2.lastKey()) {
				listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
			} else {
				listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
			}
		}
		return listFinalIndividual;
	}
	
	// compute the objectif function using ObjectifFunction class
	protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double[] globalObjectifValues = new double[2];
		// call OF class to calculate the different energy and cost values
		double[] objectifValues = this.OF.objectifFunctionComputation(individual, vmlist, filelist, vmAlgolist);

		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		// global var for saving the result
		this.currentCostRead = (float) readCost;
		this.currentCostWrite = (float) writeCost;
		this.currentCostStorage = (float) storageCost;
		
		this.currentECRead = (float) ECread;
		this.currentECWrite = (float) ECwrite;
		this.currentECStorage = (float) ECstorage;

		// The first-phase cost total is coefficient-weighted, unlike objectifFunctionEpsConst and
		// the cost ceiling check, which use raw sums.
		this.totalCost = this.currentCostRead * this.coeffReadCost + this.currentCostStorage * this.coeffStorageCost
				+ this.currentCostWrite * this.coeffWriteCost;
		this.totalEC = this.currentECRead * this.coeffReadEC + this.currentECStorage * this.coeffStorageEC
				+ this.currentECWrite * this.coeffWriteEC;

		// to insert the total energy consumption for the current individual
		// wity the below format to be able to compute the fitness later
		globalObjectifValues[0] = totalEC;

		// to insert the total cost for the current individual
		globalObjectifValues[1] = this.totalCost;

		return globalObjectifValues;

	}
	// compute the objectif function using ObjectifFunction class
	// with the weighted energy consumption and the unweighted cost
		protected double[] objectifFunctionEpsConst(int[][] individual, List<Vm> vmlist, List<File> filelist) {
			double[] globalObjectifValues = new double[2];
			// call OF class to calculate the different energy and cost values
			double[] objectifValues = this.OF.objectifFunctionComputation(individual, vmlist, filelist, vmAlgolist);

			double ECread = objectifValues[0];
			double ECwrite = objectifValues[1];
			double ECstorage = objectifValues[2];
			double readCost = objectifValues[3];
			double writeCost = objectifValues[4];
			double storageCost = objectifValues[5];

			// global var for saving the result
			this.currentECRead = (float) ECread;
			this.currentECWrite = (float) ECwrite;
			this.currentECStorage = (float) ECstorage;
			
			this.currentCostRead = (float) readCost;
			this.currentCostWrite = (float) writeCost;
			this.currentCostStorage = (float) storageCost;
			
			this.totalEC = this.currentECRead * this.coeffReadEC + this.currentECStorage * this.coeffStorageEC
					+ this.currentECWrite * this.coeffWriteEC;
			
			// Raw cost sum, on the same scale as objFunConstraint, so the ranking matches the
			// epsilon check.
			this.totalCost = this.currentCostRead  + this.currentCostStorage + this.currentCostWrite;

			// to insert the total energy consumption for the current individual
			// wity the below format to be able to compute the fitness later
			globalObjectifValues[0] = totalEC;
			// to insert the total cost for the current individual
			globalObjectifValues[1] = this.totalCost;

			return globalObjectifValues;

		}
	// compute the objectif function using ObjectifFunction
	protected double objectifFunctionCost(int[][] individual, List<Vm> vmlist, List<File> filelist) {

		// call OF class to calculate the different cost values
		double[] objectifValues = this.OF.objectifFunctionCost(individual, vmlist, filelist, vmAlgolist);

		double readCost = objectifValues[0];
		double writeCost = objectifValues[1];
		double storageCost = objectifValues[2];
		// This sum is compared directly against objFunConstraint in checkConstraintObjectifFunc.
		return readCost  + writeCost + storageCost;

	}
// check the constraint for minimum number of replica
	protected boolean checkConstraintDc(int[][] individual, List<Vm> vmlist, List<File> filelist) {

		for (int i = 0; i < numFile; i++) {

			// Check the constraint on the number of replica regarding the policy
			// selected
			int nbReplica = 0;
			for (int j = 0; j < numNode; j++) {
				if (individual[i][j] == 1) {
					nbReplica++;
				}
			}
			// A file must have at least nbMinReplica replicas and may not sit on every VM, so
			// numNode must exceed nbMinReplica for any individual to pass.
			if ((nbReplica < this.nbMinReplica) || (nbReplica == this.numNode)) {
				// a file may not be replicated on every node
				return false;
			}

		}
		return true;
	}
	
	protected boolean checkConstraintObjectifFunc(int[][] individual, List<Vm> vmlist, List<File> filelist) {
			double objFitness = this.objectifFunctionCost(individual, vmlist, filelist);
			// check if the fitness is lower than the constraint
			if (this.objFunConstraint >= objFitness) {
				return true;
			}else {
			return false;
			}
	}
	// init csv file for printing final optimization information
	protected void initFinalOptimizationInfoFile() {
		if (this.print) {
			try {
				final java.io.File file = new java.io.File(this.FinalResultFile);
				// The header is written only when the file is new, so runs for several datacenters
				// append to one file.
				if (!file.exists()) {

					this.FinalECfile = new FileWriter(this.FinalResultFile);
					this.FinalECfile
							.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					this.FinalECfile.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

	}

	protected void initOptimizationInfoFile() {
		// if the optimistion info are initialised initilisation of the csv file
		if (this.print) {
			try {
				final java.io.File file = new java.io.File(OptimizationResultFile);
				if (!file.exists()) {

					this.FinalECfile = new FileWriter(OptimizationResultFile);
					this.FinalECfile.append(
							"iter,individual,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite,coeffECStorage,coeffECRead,coeffECWrite,coeffCostStorage,coeffCostRead,coeffCostWrite,CostConstraint,totalEC,totalCost\n");
					this.FinalECfile.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

	}

	// print final information of the selected replica placement
	public boolean printFinalOptimizationInfo() {

		// compute the different objective fctd for the final replica placement
		double[] objectifValues = this.OF.objectifFunctionComputation(finalIndividual, this.vmAlgolist, this.fileAlgolist,
				this.vmAlgolist);
		
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		// global var for saving the result
		this.currentCostRead = (float) readCost;
		this.currentCostWrite = (float) writeCost;
		this.currentCostStorage = (float) storageCost;
		
		this.currentECRead = (float) ECread;
		this.currentECWrite = (float) ECwrite;
		this.currentECStorage = (float) ECstorage;

		// append one line with the execution time and the energy and cost values

		if (this.print) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// The decimal point is forced to '.' so the comma stays free as the CSV separator
			// whatever the locale.
			DecimalFormat dft = new DecimalFormat("####.#########", ds);
			try {

				// Opened in append mode so each datacenter adds one line below the header.
				this.FinalECfile = new FileWriter(this.FinalResultFile, true);
				this.FinalECfile
						.append(dcChar.getName() + "," + dft.format(this.execTime) + "," + dft.format(this.currentECStorage)
								+ "," + dft.format(this.currentECRead) + "," + dft.format(this.currentECWrite) + "," + dft.format(this.currentCostStorage) + "," + dft.format(this.currentCostRead) + ","
								+ dft.format(this.currentCostWrite) + "\n");
				this.FinalECfile.close();

			} catch (final IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			return false;
		}

	}

	// print the parials optimization information
	public boolean printOptimizationInfo(List<int[][]> finalListIndividuals) {

		boolean printed = true;
		if (this.print) {

			// compute the value of the variable for each individual
			// one csv line per individual and per iteration
			for (int i = 0; i < finalListIndividuals.size(); i++) {

				int[][] individual = finalListIndividuals.get(i);

				// compute the different objective fctd for the current individual
				double[] objectifValues = this.OF.objectifFunctionComputation(individual, vmAlgolist, fileAlgolist,
						vmAlgolist);

				double ECread = objectifValues[0];
				double ECwrite = objectifValues[1];
				double ECstorage = objectifValues[2];
				double readCost = objectifValues[3];
				double writeCost = objectifValues[4];
				double storageCost = objectifValues[5];

				// global var for saving the result
				this.currentCostRead = (float) readCost;
				this.currentCostWrite = (float) writeCost;
				this.currentCostStorage = (float) storageCost;
				
				this.currentECRead = (float) ECread;
				this.currentECWrite = (float) ECwrite;
				this.currentECStorage = (float) ECstorage;

				this.totalCost = this.currentCostRead * this.coeffReadCost + this.currentCostStorage * this.coeffStorageCost
						+ this.currentCostWrite * this.coeffWriteCost;
				this.totalEC = this.currentECRead * this.coeffReadEC + this.currentECStorage * this.coeffStorageEC
						+ this.currentECWrite * this.coeffWriteEC;

				// print the variables for the current individual and store it in the
				// global file

				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				DecimalFormat dft = new DecimalFormat("####.#########", ds);
				try {

					// The file is reopened and closed for every individual to append one row each
					// time.
					this.FinalECfile = new FileWriter(this.OptimizationResultFile, true);
					this.FinalECfile.append(dft.format(this.Iteration) + "," + dft.format(i) + ","
							+ dft.format(this.currentECStorage) + "," + dft.format(this.currentECRead)  + "," + dft.format(this.currentECWrite) + ","+ dft.format(this.currentCostStorage) + "," + dft.format(this.currentCostRead) + ","
							+ dft.format(this.currentCostWrite) + "," +dft.format(this.coeffStorageEC) + ","+dft.format(this.coeffReadEC) + ","+dft.format(this.coeffWriteEC) + "," +dft.format(this.coeffStorageCost) + ","+dft.format(this.coeffReadCost) + ","+dft.format(this.coeffWriteCost) + ","+ dft.format(this.objFunConstraint)+","
							+ dft.format(this.totalEC) + "," + dft.format(this.totalCost) + "," + "\n");
					this.FinalECfile.close();

				} catch (final IOException e) {
					e.printStackTrace();
					printed = false;
				}
			}

			return printed;
		} else {
			return printed;
		}

	}

	public double[] getPropVariable() {
		return propVariable;
	}

	/**
	 * Stores the given array itself, so later changes by the caller alter the weights used here.
	 */
	public void setPropVariable(double[] propVariable) {
		this.propVariable = propVariable;
	}
}
