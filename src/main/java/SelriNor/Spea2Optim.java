/*
 * Searches for a placement of file replicas onto VMs that balances two weighted objectives, energy
 * consumption and cost, using a SPEA2-style evolutionary loop. An individual is an int matrix with
 * one row per file and one column per VM, where a 1 means that VM holds a replica of that file.
 * runningAlgo builds a random valid population and repeats a fixed number of generations. Each
 * generation evaluates the objectives, computes strength-plus-density fitness, selects an archive,
 * draws a mating pool and applies crossover or mutation. The final archive is reordered by energy
 * consumption, stored as finalIndividual and returned. When printing is enabled, per-iteration and
 * final rows are appended to two CSV files.
 */
package SelriNor;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

/**
 * Algorithm SPEA2, an evolutionary algorithm based on one population and an
 * archive
 * 
 * @see OptimizationAlgorithm
 */
public class Spea2Optim extends OptimizationAlgorithm {

	/** Size of the population of individuals */
	int populationSize;
	/** Size of the archive/population of individual */
	int archiveSize;
	/** Number of algorithm generation */
	int nbGeneration;
	/**
	 * Index of the nearest neighbour used for the density estimation
	 */
	int NearestN;
	/** Does the results are printed in File specified */
	private boolean print;
	/** Where will be printed the result of the overall optimization */
	protected String FinalResultFile;
	/** Where will be printed the result of the current optimization */
	protected String OptimizationResultFile;
	/** Used for writing into a file */
	private FileWriter FinalECfile;
	/** Current iteration of the algorithm */
    private int Iteration = 0;
    /** Execution time of the algorithm from its start up to the current iteration */
	private long execTime = 0;
	
	/** Objectif function optimized by the algorithm */
	ObjectifFunction OF;

	/**
	 * Constructor of SPEA2, initiate the environment of SPEA2
	 * 
	 * @param vmlist
	 *            List of Vm created for the current Datacenter
	 * @param filelist
	 *            List of File that needs to be placed into the Vm
	 * @param originFileVm
	 *            Files place into Vm when the algorithm begin
	 * @param dcChar
	 *            Datacenter characteristics into which Algorithm at place Files
	 * @see Vm
	 * @see File
	 * @see DatacenterReplicaPlacement
	 */
	public Spea2Optim(List<Vm> vmlist, List<File> filelist,
			HashMap<String, Vm> originFileVm, DatacenterReplicaPlacement dcChar) {
		super(vmlist, filelist, originFileVm, dcChar);

		// These assignments fill inherited fields so that the sizes numNode and numFile are known
		// before any individual is built or checked.
		this.vmAlgolist = vmlist;
		this.fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		this.dcChar = dcChar;
		this.numNode = vmlist.size();
		this.numFile = filelist.size();

		String dcName = dcChar.getName();
		// Drops the last three characters of the datacenter name, so the regexes below match any
		// result directory whose name starts with the remaining prefix.
		dcName = dcName.substring(0, dcName.length() - 3);
		
		// Keeps the two path segments captured after the name prefix and replaces only the final
		// CSV file name. The overall file is shared across datacenters, while the per-run file
		// below carries the full datacenter name.
		FinalResultFile = dcChar.ResultFileOpti.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/SPEA2.csv");
		OptimizationResultFile = dcChar.ResultFileOpti.replaceAll("(" + dcName + "\\w*/\\w*)/\\w*.csv", 
																	"$1/SPEA2" + dcChar.getName() + ".csv");
		// print must be set before the two init calls, because they create header files only when
		// printing is enabled.
		print = dcChar.printOpti;
		initFinalOptimizationInfoFile();
		initOptimizationInfoFile();
		setSpea2Variables();
	}

	/**
	 * Sets the default variables of the algorithm
	 */
	private void setSpea2Variables() {
		// These defaults replace whatever the superclass set. The read coefficients are weighted
		// 100 times the write and storage ones in both objectives.
		nbMinReplica = 3;
		nbGeneration = 600;
		populationSize = 60;
		archiveSize = 20;
		this.coeffReadCost = 100;
		this.coeffReadEC = 100;
		this.coeffStorageCost = 1;
		this.coeffStorageEC = 1;
		this.coeffWriteCost = 1;
		this.coeffWriteEC = 1;

		// The objective calculator is built from the coefficients above, so it must be created
		// after they are assigned.
		OF = new ObjectifFunction(coeffReadCost, coeffWriteCost, coeffStorageCost, 
								  coeffReadEC, coeffWriteEC, coeffStorageEC,
								  dcChar, originFileVm);
	}
	
	/**
	 * Launch SPEA2 with an archive of 10 individuals and return the first ordered individual
	 */
	public int[][] runningAlgo() {
		// Runs with an archive of 10, which also overwrites the archiveSize field. The returned
		// list is ordered by ascending energy consumption, so element 0 is the lowest-EC archive
		// member.
		int [][]bestIndividual = runningAlgo(10).get(0);
		
		return bestIndividual;
	}

	/**
	 * Launch SPEA2 by changing the archiveSize
	 * 
	 * @param archiveSize
	 *            Size of the archive/population of individual used in the algorithm
	 * @return List of final individuals resulted from the algorithm
	 */
	public List<int[][]> runningAlgo(int archiveSize) {
		// Iterations of Algorithm
		int t = 0;

		// Compute the nearest neighbors
		NearestN = (int) Math.floor(Math.sqrt(archiveSize + populationSize));

		// Overwrites the default archive size. environmentalSelection reads this field to decide
		// how many individuals to keep.
		this.archiveSize = archiveSize;
		// Random probability for choosing individuals
		float prop = (float) 4 / archiveSize;

		// List of individuals is initiated from scratches, nobody in archive at he start
		List<int[][]> listArchiveIndividuals = new ArrayList<int[][]>();
		// Initial Population of individual
		List<int[][]> listPopIndividuals = initialPopulationGeneration(vmAlgolist, fileAlgolist);

		
		// execTime is measured from this point, so the time spent generating the initial
		// population is not included.
		long BigStart = System.currentTimeMillis();
		// Main evolution loop
		while (t < nbGeneration) {
			// Prints the generation counter as a progress trace and starts a new line every 100
			// generations.
			if (Math.floorMod(t, 100) == 0) System.out.println();
			System.out.print(t + "-");
			
			// All the individuals (archive + population) evaluated for the iteration
			List<int[][]> listAllIndividuals = new ArrayList<int[][]>();
			// Population comes first, then archive. The objective list and fitness computation
			// index individuals by this same order, so the two lists must stay aligned.
			for (int[][] tempInd : listPopIndividuals) listAllIndividuals.add(tempInd);
			for (int[][] tempInd : listArchiveIndividuals) listAllIndividuals.add(tempInd);
		
			// Compute their objective functions
			List<double[]> listIndividualsOF = getIndividualsObjectifFunction(listAllIndividuals, vmAlgolist, fileAlgolist);
			// These prints show the used heap (total minus free memory, in bytes) after each phase
			// of the generation.
			System.out.println();
			System.out.print("listIndividualsOF :\t\t");
			System.out.println(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
			// Compute the fitness of each individuals
			TreeMap<Double, List<int[][]>> fitness = getListOfIndividualFitness(listAllIndividuals, listIndividualsOF, vmAlgolist, fileAlgolist);
			
			System.out.println();
			System.out.print("fitness :\t\t\t");
			System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

			// The returned map groups the kept individuals by fitness key. Non-dominated ones have
			// keys below 1 and dominated ones have keys of 1 or more.
			TreeMap<Double, List<int[][]>> listArchiveWithFitness = environmentalSelection(fitness, listAllIndividuals,
					listIndividualsOF);
			System.out.println();
			System.out.print("listArchiveWithFitness :\t");
			System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

			// Flattens the map into a plain list in ascending fitness order. This list becomes the
			// archive merged with the next population.
			listArchiveIndividuals = new ArrayList<int[][]>();
			for (Double keyVal : listArchiveWithFitness.keySet()) {
				List<int[][]> tempListIndividuals = listArchiveWithFitness.get(keyVal);
				for (int[][] tempIndividual : tempListIndividuals)
					listArchiveIndividuals.add(tempIndividual);
			}

			System.out.println();
			System.out.print("listArchiveIndividuals :\t");
			System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

			// Selects populationSize copies from the archive. Lower fitness keys are favoured with
			// parameter prop; for example, archiveSize 10 gives prop 0.4.
			List<int[][]> matingIndividuals = getMatingPool(listArchiveWithFitness, prop);
			System.out.println();
			System.out.print("matingIndividuals :\t\t");
			System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			
			// The new population reuses the mating-pool copies, changed in place by crossover or
			// mutation.
			listPopIndividuals = getVariationPool(matingIndividuals);
			System.out.println();
			System.out.print("listPopIndividuals :\t\t");
			System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

			execTime = System.currentTimeMillis() - BigStart;
			
			printOptimizationInfo(listArchiveIndividuals);
			
			Iteration++;
			t++;
		}

		// Objectives are recomputed for the final archive, with index 0 as EC and index 1 as cost.
		List<double[]> listArchiveOriginOF = getIndividualsObjectifFunction(listArchiveIndividuals, vmAlgolist, fileAlgolist);
		List<Double> listArchiveOrderedEC = new ArrayList<Double>();
		List<Double> listArchiveOrderedCost = new ArrayList<Double>();
		List<Double> listArchiveOriginEC = new ArrayList<Double>();
		for (double[] tempOF : listArchiveOriginOF) {
			double ECVal = tempOF[0];
			double CostVal = tempOF[1];
							
			listArchiveOrderedEC.add(ECVal);
			listArchiveOrderedCost.add(CostVal);
			listArchiveOriginEC.add(ECVal);
		}
		
		// For each position, the scan walks the other entries and moves to any entry strictly
		// lower in both cost and EC than the current best. It then writes that entry back at
		// position i, so a dominated slot is overwritten by a dominating individual.
		for (int i = 0; i < listArchiveOrderedEC.size(); i++) {
			double currentCost = listArchiveOrderedCost.get(i); 
			double currentEC = listArchiveOrderedEC.get(i);
			int[][] currentInd = listArchiveIndividuals.get(i);
			
			for (int j = 0; j < listArchiveOrderedEC.size(); j++) {
				if (j == i) continue;
				
				if (currentCost > listArchiveOrderedCost.get(j) && 
					currentEC > listArchiveOrderedEC.get(j))
				{
					currentCost = listArchiveOrderedCost.get(j);
					currentEC = listArchiveOrderedEC.get(j);
					currentInd = listArchiveIndividuals.get(j);
				}
					
			}
			listArchiveOrderedCost.set(i, currentCost);
			listArchiveOrderedEC.set(i, currentEC);
			listArchiveOriginEC.set(i, currentEC);
			listArchiveIndividuals.set(i, currentInd);
		}
		
		// Only the EC list is sorted. listArchiveOriginEC keeps the unsorted EC values, aligned
		// with listArchiveIndividuals, so each sorted value can be mapped back to its individual.
		Collections.sort(listArchiveOrderedEC);							
		List<int[][]> listArchiveOrderedIndividuals = new ArrayList<int[][]>();
		for (int i = 0; i < listArchiveOrderedEC.size(); i++) {
			// indexOf returns the first slot holding this EC value. That slot is then set to -1.0
			// so a repeated EC value maps to the next matching slot instead of the same one.
			listArchiveOrderedIndividuals.add(listArchiveIndividuals.get(listArchiveOriginEC.indexOf(listArchiveOrderedEC.get(i))));
			listArchiveOriginEC.set(listArchiveOriginEC.indexOf(listArchiveOrderedEC.get(i)), -1.0);				
		}
		
		// This takes the lowest-EC individual, the first of listArchiveOrderedIndividuals.
		finalIndividual = listArchiveOrderedIndividuals.get(0);
		// Writes one CSV row per returned individual, numbered by its rank in EC order.
		printFinalOptimizationInfo(listArchiveOrderedIndividuals);
		
		return listArchiveOrderedIndividuals;
	}

	/**
	 * Builds populationSize individuals, each with a higher replica probability than the one
	 * before. With populationSize 60, the step is 0.1/61 ≈ 0.00164: the first individual uses
	 * about 0.00164 and the last about 0.098. Each candidate is regenerated until
	 * checkConstraintDc accepts it.
	 */
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist, List<File> filelist) {
		boolean check = false;
		float stepRandom = (float) 0.1 / ((float) populationSize + 1);
		float levelRandom = stepRandom;
		// This initial array is replaced on every draw; only the generated individuals are added
		// to the list.
		int[][] individual = new int[numFile][numNode];
		List<int[][]> listIndividuals = new ArrayList<int[][]>();
		for (int i = 0; i < populationSize; i++) {
			check = false;
			while (check == false) {
				individual = generateRandomIndividual(numNode, numFile, levelRandom);
				check = checkConstraintDc(individual, vmlist, filelist);
			}
			listIndividuals.add(individual);
			levelRandom += stepRandom;
		}
		return listIndividuals;
	}

	/**
	 * Sets each cell to 1 with probability proba, then adds replicas on randomly chosen empty
	 * nodes until the row reaches nbMinReplica. The top-up loop only ends if numberNode is at
	 * least nbMinReplica. A fresh Random is created on each call.
	 */
	protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba) {
		int[][] individual = new int[numberfile][numberNode];
		Random rng = new Random();
		for (int i = 0; i < numberfile; i++) {// all the files
			int fileCount = 0;
			for (int j = 0; j < numberNode; j++) {// all the nodes
				float val = rng.nextFloat();
				if (val < proba) {
					individual[i][j] = 1;
					fileCount++;
				} else
					individual[i][j] = 0;
			}
			// Topping up guarantees the minimum replica count. Only the "not on every node"
			// constraint can still fail, and the caller retries in that case.
			while (fileCount < nbMinReplica) {
				int chosenVm = rng.nextInt(numberNode);
				if (individual[i][chosenVm] == 0) {
					individual[i][chosenVm] = 1;
					fileCount++;
				}
			}

		}
		
		return individual;
	}

	/**
	 * Computes SPEA2 fitness for listIndividuals, whose order must match listOF. Strength is the
	 * number of individuals this one dominates, meaning strictly lower on both objectives. Raw
	 * fitness is the sum of the strengths of those that dominate it, and density is 1/(d+2), where
	 * d is the distance to the NearestN-th closest neighbour in objective space. The result maps
	 * fitness to the individuals sharing that exact value.
	 */
	protected TreeMap<Double, List<int[][]>> getListOfIndividualFitness(List<int[][]> listIndividuals, List<double[]> listOF,
			List<Vm> vmlist, List<File> filelist) {
		TreeMap<Double, List<int[][]>> fitness = new TreeMap<Double, List<int[][]>>();
		List<Double> listDistance = new ArrayList<Double>();
		List<Integer> listStrength = new ArrayList<Integer>();
		List<List<Integer>> listDominantPerIndividual = new ArrayList<List<Integer>>();

		int i = 0, j, strength;

		List<int[][]> allIndividuals = new ArrayList<int[][]>();
		for (int[][] individual : listIndividuals) {
			allIndividuals.add(individual);
			listDominantPerIndividual.add(new ArrayList<Integer>());
		}

		while (i < allIndividuals.size()) {
			strength = 0;
			double[] tempOF;
			double[] currentOF = listOF.get(i);
			List<Double> listCurrentDistance = new ArrayList<Double>();
			for (j = 0; j < allIndividuals.size(); j++) {
				if (j != i) {
					tempOF = listOF.get(j);
					if (currentOF[0] < tempOF[0] && currentOF[1] < tempOF[1]) {
						strength++;
						// Records that i dominates j, so j's raw fitness later sums i's strength.
						listDominantPerIndividual.get(j).add(i);
					}
					listCurrentDistance.add(
							Math.sqrt(Math.pow((currentOF[0] - tempOF[0]), 2) + Math.pow((currentOF[1] - tempOF[1]), 2)));
				}
			}
			listStrength.add(strength);
			// After sorting, index NearestN is the (NearestN+1)-th nearest neighbour, so the list
			// must have more than NearestN entries. With 60 individuals and NearestN 8, there are
			// 59 distances and index 8 exists. Density is at most 0.5 because d is never negative.
			Collections.sort(listCurrentDistance);
			listDistance.add((1 / (listCurrentDistance.get(NearestN) + 2)));
			i++;
		}
		int idCurrent = 0, idDom;
		while (idCurrent < allIndividuals.size()) {
			strength = 0;
			List<Integer> dominateCurrent = listDominantPerIndividual.get(idCurrent);
			// A dominator has strength at least 1, since it dominates this individual. Any
			// dominated individual therefore gets raw fitness of 1 or more, while a non-dominated
			// one stays at 0 plus density, which is below 1.
			for (Integer dominant : dominateCurrent) {
				idDom = dominant;
				strength += listStrength.get(idDom);
			}
			
			// Individuals with an identical fitness double share one key and are appended to that
			// key's list.
			if (fitness.containsKey(strength + listDistance.get(idCurrent))) {
				fitness.get(strength + listDistance.get(idCurrent)).add(allIndividuals.get(idCurrent));
			} else {
				fitness.put(strength + listDistance.get(idCurrent), new ArrayList<int[][]>());
				fitness.get(strength + listDistance.get(idCurrent)).add(allIndividuals.get(idCurrent));
			}
			
			idCurrent++;
		}
		return fitness;
	}

	protected List<double[]> getIndividualsObjectifFunction(List<int[][]> listIndividual, List<Vm> vmlist,
			List<File> filelist) {

		List<double[]> listObjectifFunction = new ArrayList<double[]>();
		for (int i = 0; i < listIndividual.size(); i++) {
			listObjectifFunction.add(objectifFunction(listIndividual.get(i), vmlist, filelist));
		}
		return listObjectifFunction;
	}

	/**
	 * Returns {totalEC, totalCost}. Both come from the six values of the objective calculator,
	 * read as read, write and storage EC followed by read, write and storage cost. Each value is
	 * narrowed through float before weighting. For example, read EC 2, write EC 3 and storage EC 4
	 * with coefficients 100, 1 and 1 give 207.
	 */
	protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		double[] globalObjectifValues = new double[2];

		double[] objectifValues = OF.objectifFunctionComputation(individual, vmlist, filelist, vmAlgolist);
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];

		double currentCostRead = (float) readCost;
		double currentCostWrite = (float) writeCost;
		double currentCostStorage = (float) storageCost;
		double currentECRead = (float) ECread;
		double currentECWrite = (float) ECwrite;
		double currentECStorage = (float) ECstorage;

		double totalCost = currentCostRead * coeffReadCost
						 + currentCostStorage * coeffStorageCost
						 + currentCostWrite * coeffWriteCost;
		double totalEC = currentECRead * coeffReadEC + 
						 currentECStorage * coeffStorageEC + 
						 currentECWrite * coeffWriteEC;
		
		
		globalObjectifValues[0] = totalEC;
		globalObjectifValues[1] = totalCost;


		return globalObjectifValues;
	}

	/**
	 * Builds the next archive. It first keeps every distinct individual with fitness below 1, the
	 * non-dominated set. If that set is too small, it fills from dominated keys in ascending
	 * order. If the archive is too large, it repeatedly removes the individual closest to its
	 * neighbours. The objectives and fitness of each kept individual travel in parallel lists with
	 * the same indexing.
	 */
	protected TreeMap<Double, List<int[][]>> environmentalSelection(TreeMap<Double, List<int[][]>> fitness,
			List<int[][]> listIndividual, List<double[]> listIndividualOF) {
		List<int[][]> listArchiveIndividuals = new ArrayList<int[][]>();
		List<double[]> listArchIndOF = new ArrayList<double[]>();
		List<Double> listArchIndFit = new ArrayList<Double>();
		TreeMap<Double, List<int[][]>> listArchiveWithFitness = new TreeMap<Double, List<int[][]>>();
		
		for (Double fitnessKey : fitness.keySet()) {
			if (fitnessKey < 1) {
				int idIndividual;
				int[][] tempIndividual;

				List<int[][]> currentIndividualsKey = fitness.get(fitnessKey);

				for (int[][] currentIndividual : currentIndividualsKey) {
					// The deep copy keeps archive entries separate from the arrays of the
					// population list.
					tempIndividual = new int[numFile][numNode];
					for (int i = 0; i < numFile; i++) {
						for (int j = 0; j < numNode; j++) {
							tempIndividual[i][j] = currentIndividual[i][j];
						}
					}
					// Duplicates are skipped so that identical placements do not fill several
					// archive slots.
					boolean alreadyIn = alreadyExist(tempIndividual, listArchiveIndividuals);
					if (!alreadyIn) {
						// The index is looked up in the full list only to fetch the matching
						// objective values. Identical individuals have identical objectives, so
						// the first match is enough.
						idIndividual = getIdIndividualInList(tempIndividual, listIndividual);

						listArchiveIndividuals.add(tempIndividual);
						listArchIndOF.add(listIndividualOF.get(idIndividual));
						listArchIndFit.add(fitnessKey);
					}
				}
			}
		}
		
		if (listArchiveIndividuals.size() < archiveSize) {
			int idKey = 0;
			List<Double> keyList= new ArrayList<Double>();
			for (Double keyVal : fitness.keySet()) keyList.add(keyVal);
					
			// Whole key groups are added at once, so this can overshoot archiveSize. The
			// truncation step below then trims the excess.
			while (listArchiveIndividuals.size() < archiveSize) {
				int idIndividual;
				int[][] tempIndividual;
				
				// If all keys run out before the archive is full, this prints diagnostics and
				// stops with a smaller archive; that happens when there are fewer distinct
				// individuals than archiveSize.
				if (idKey == keyList.size()){
					System.out.println(listArchiveIndividuals);
					System.out.println(fitness);
					System.out.println("POUET");
					break;
				}
				
				double currentValue = keyList.get(idKey);
				// Keys below 1 were already handled in the first pass, so only dominated keys are
				// used here.
				if (currentValue >= 1) {
					List<int[][]> currentIndividualsKey = fitness.get(currentValue);
	
					for (int[][] currentIndividual : currentIndividualsKey) {
						tempIndividual = new int[numFile][numNode];
						for (int i = 0; i < numFile; i++) {
							for (int j = 0; j < numNode; j++) {
								tempIndividual[i][j] = currentIndividual[i][j];
							}
						}
						boolean alreadyIn = alreadyExist(tempIndividual, listArchiveIndividuals);
						if (!alreadyIn) {
							idIndividual = getIdIndividualInList(tempIndividual, listIndividual);
	
							listArchiveIndividuals.add(tempIndividual);
							listArchIndOF.add(listIndividualOF.get(idIndividual));
							listArchIndFit.add(currentValue);
						}
					}					
				}

				idKey++;
			}
		}

		// Truncation: each pass builds, for every member, its sorted distances to all other
		// members. It removes the one with the smallest nearest distance and repeats until the
		// size equals archiveSize.
		if (listArchiveIndividuals.size() > archiveSize) {
			do {
				// Each row holds n-1 distances, one per other member, sorted ascending. Column k
				// is therefore the distance to the (k+1)-th nearest neighbour.
				double[][] listDistIndiv = new double[listArchiveIndividuals.size()][listArchiveIndividuals.size() - 1];
				int k;
				k = 0;
				
				for (int i = 0; i < listArchiveIndividuals.size(); i++) {
					List<Double> listCurrentDistance = new ArrayList<Double>();
					double[] currentOF = listArchIndOF.get(i);

					for (int j = 0; j < listArchiveIndividuals.size(); j++) {
						if (i != j) {
							double[] tempCompOF = listArchIndOF.get(j);
							listCurrentDistance.add(Math
									.sqrt(Math.pow((currentOF[0] - tempCompOF[0]), 2) +
										  Math.pow((currentOF[1] - tempCompOF[1]), 2)));
						}
					}
					
					Collections.sort(listCurrentDistance);
					
					for (int j = 0; j < listCurrentDistance.size(); j++) {
						listDistIndiv[i][j] = listCurrentDistance.get(j);
					}
				}
				
				// get the smallest distance among the individuals
				double Minimum = -1;
				List<Integer> times = new ArrayList<Integer>();
				for (int i = 0; i < listArchiveIndividuals.size(); i++) {
					// On the first member, times is empty, so that member seeds the minimum.
					if ((Minimum < 0) || times.size() == 0) {
						Minimum = listDistIndiv[i][k];
						times.add(i);
					} else if (listDistIndiv[i][k] < Minimum) {
						Minimum = listDistIndiv[i][k];
						times = new ArrayList<Integer>();
						times.add(i);
					} else if (listDistIndiv[i][k] == Minimum) {
						times.add(i);
					}
				}
				
				// A single closest member is removed directly by rebuilding the three parallel
				// lists without it.
				if (times.size() == 1) {
					List<int[][]> newListArchiveIndividualsList = new ArrayList<int[][]>();
					List<double[]> newListArchIndOF = new ArrayList<double[]>();
					List<Double> newListArchIndFit = new ArrayList<Double>();
					
					for (int i = 0; i < listArchiveIndividuals.size(); i++) {
						if (i != times.get(0)) {
							newListArchiveIndividualsList.add(listArchiveIndividuals.get(i));
							newListArchIndOF.add(listArchIndOF.get(i));
							newListArchIndFit.add(listArchIndFit.get(i));
						}
					}
					listArchiveIndividuals = newListArchiveIndividualsList;
					listArchIndOF = newListArchIndOF;
					listArchIndFit = newListArchIndFit;
					
				} else {
					// break ties by comparing the next nearest distances
					k++;
					double MinimumBis = -1;
					int keyMin;
					
					while (true) {
						MinimumBis = -1;
						List<Integer> timesBis = new ArrayList<Integer>();
			
						// Only the members still tied are compared on column k. The smallest value
						// there narrows the tie set.
						for (Integer candidate : times) {
							keyMin = candidate;
			
							if (MinimumBis == -1) {
								MinimumBis = listDistIndiv[keyMin][k];
								timesBis.add(keyMin);
							} else if (MinimumBis > listDistIndiv[keyMin][k]) {
								MinimumBis = listDistIndiv[keyMin][k];
								timesBis = new ArrayList<Integer>();
								timesBis.add(keyMin);
							} else if (MinimumBis == listDistIndiv[keyMin][k]) {
								timesBis.add(keyMin);
							}
						}
						// Tied individuals identical in every column stay tied up to the last
						// column; the first of them is then removed.
						k++;
						times = timesBis;
						// The loop stops once one candidate is left or the distance columns run
						// out. The first remaining candidate is removed.
						if (timesBis.size() <= 1 || k >= listDistIndiv[0].length) {
							List<int[][]> newListArchiveIndividualsList = new ArrayList<int[][]>();
							List<double[]> newListArchIndOF = new ArrayList<double[]>();
							List<Double> newListArchIndFit = new ArrayList<Double>();
							
							for (int i = 0; i < listArchiveIndividuals.size(); i++) {
								if (i != times.get(0)) {
									newListArchiveIndividualsList.add(listArchiveIndividuals.get(i));
									newListArchIndOF.add(listArchIndOF.get(i));
									newListArchIndFit.add(listArchIndFit.get(i));
								}
							}
							listArchiveIndividuals = newListArchiveIndividualsList;
							listArchIndOF = newListArchIndOF;
							listArchIndFit = newListArchIndFit;
							break;
						}
					}
				}
				
			} while(listArchiveIndividuals.size() > archiveSize); 	
		}
		
		// Regroups the kept individuals by fitness, preserving how runningAlgo reads the archive
		// in ascending fitness order.
		for (int i = 0; i < listArchiveIndividuals.size(); i++) {
			if (!listArchiveWithFitness.containsKey(listArchIndFit.get(i)))
				listArchiveWithFitness.put(listArchIndFit.get(i), new ArrayList<int[][]>());
			listArchiveWithFitness.get(listArchIndFit.get(i)).add(listArchiveIndividuals.get(i));
		}

		return listArchiveWithFitness;
	}

	/**
	 * Two individuals are the same only if every one of the numFile rows matches element by
	 * element.
	 */
	protected boolean isSameIndividuals(int[][] ind1, int[][] ind2) {
		int idFile = 0;
		int totalSame = 0;
		
		while (idFile < numFile) {
			int [] ind1File = ind1[idFile];
			int [] ind2File = ind2[idFile];
			
			if (Arrays.equals(ind1File, ind2File)) totalSame++;
			idFile++;
		}
		if (totalSame == numFile) return true;
		
		return false;
	}
	
	/**
	 * Linear scan that stops at the first identical individual in the list.
	 */
	protected boolean alreadyExist(int[][] individual, List<int[][]> listToCompare) {
		int[][] individualInArch;
		boolean alreadyIn = false;
		int idIndividual = 0;

		while (!alreadyIn && idIndividual < listToCompare.size()) {
			individualInArch = listToCompare.get(idIndividual);

			alreadyIn = isSameIndividuals(individual, individualInArch);
			
			idIndividual++;
		}
		return alreadyIn;
	}

	/**
	 * Returns the index of the first individual equal to the given one. If none matches, the loop
	 * runs to the end and the result is size-1.
	 */
	protected int getIdIndividualInList(int[][] individual, List<int[][]> listToCompare) {
		int[][] individualInArch;
		int idIndividual = 0;
		int[] fileArch;
		int[] fileCurrent;
		int idFile;
		int totalSame;
		boolean alreadyIn = false;

		while (!alreadyIn && idIndividual < listToCompare.size()) {
			individualInArch = listToCompare.get(idIndividual);
			totalSame = 0;
			for (idFile = 0; idFile < numFile; idFile++) {
				fileArch = individualInArch[idFile];
				fileCurrent = individual[idFile];

				if (Arrays.equals(fileArch, fileCurrent))
					totalSame++;
			}
			if (totalSame == numFile)
				alreadyIn = true;
			idIndividual++;
		}
		return idIndividual - 1;
	}

	/**
	 * Draws populationSize deep copies from the archive. For each draw, j counts the failed trials
	 * before a random float falls below prop, which gives j=0 with probability prop, j=1 with
	 * prop·(1−prop), and so on. j is wrapped modulo the number of fitness keys, so lower keys are
	 * picked more often. An individual is then drawn uniformly within the chosen key's group. For
	 * example, with 5 keys, j=7 selects key index 2.
	 */
	protected List<int[][]> getMatingPool(TreeMap<Double, List<int[][]>> listArchiveWithFitness, float prop) {

		List<int[][]> matingPool = new ArrayList<int[][]>();
		List<Double> keyList= new ArrayList<Double>();
		Random rng = new Random();
		int[][] currentInd;
		int[][] tempInd;
		boolean found;
		float rngFloat;

		for (Double keyVal : listArchiveWithFitness.keySet()) keyList.add(keyVal);

		for (int i = 0; i < populationSize; i++) {
			int j = 0;
			found = false;
			while (found == false) {
				rngFloat = rng.nextFloat();
				if (rngFloat < prop) {
					found = true;
					continue;
				}
				j++;
			}
			// Copies are needed because getVariationPool changes the pool in place, and archive
			// entries must stay untouched.
			tempInd = new int[numFile][numNode];
			int sizeCurrentKey = listArchiveWithFitness.get(keyList.get(Math.floorMod(j, keyList.size()))).size();
			int rngInt = rng.nextInt(sizeCurrentKey);
			
			currentInd = listArchiveWithFitness.get(keyList.get(Math.floorMod(j, keyList.size()))).get(rngInt);
			for (int iBis = 0; iBis < numFile; iBis++) {
				for (int jBis = 0; jBis < numNode; jBis++){
					tempInd[iBis][jBis] = currentInd[iBis][jBis];
				}
			}
			matingPool.add(tempInd);
		}
		
		return matingPool;
	}

	/**
	 * Pairs pool entries 2k and 2k+1 and returns populationSize/2 pairs, so the pool needs at
	 * least that many entries. An identical pair is mutated. Any other pair swaps whole file rows
	 * with probability one half per row, which keeps each file's replica count as it was in a
	 * parent.
	 */
	protected List<int[][]> getVariationPool(List<int[][]> matingPool) {
		List<int[][]> listPopIndividuals = new ArrayList<int[][]>();
		Random rng = new Random();
		int[][] ind1, ind2;
		// Each cell is flipped with probability 3/numNode, about three flips per file row on
		// average. For example, numNode 30 gives 0.1.
		float propFile = (float) 3 / numNode;
		
		for (int idInd = 0; idInd < populationSize / 2; idInd++) {
			ind1 = matingPool.get(idInd * 2);
			ind2 = matingPool.get((idInd * 2) + 1);
			
			if (isSameIndividuals(ind1, ind2)){
				int idFile, idNode;
				// Flips are applied to the same array on every retry, until the individual
				// satisfies checkConstraintDc.
				do {
					for (idFile = 0; idFile < numFile; idFile++) {
						for (idNode = 0; idNode < numNode; idNode++) {
							float rngFloat = rng.nextFloat();
							if (rngFloat < propFile)
								ind1[idFile][idNode] = Math.floorMod((ind1[idFile][idNode] + 1), 2);
						}
					}
				} while (!checkConstraintDc(ind1, vmAlgolist, fileAlgolist));
				
				do {
					for (idFile = 0; idFile < numFile; idFile++) {
						for (idNode = 0; idNode < numNode; idNode++) {
							float rngFloat = rng.nextFloat();
							if (rngFloat < propFile)
								ind2[idFile][idNode] = Math.floorMod((ind2[idFile][idNode] + 1), 2);
						}
					}
				} while (!checkConstraintDc(ind2, vmAlgolist, fileAlgolist));
			}
			else {
				for (int idFile = 0; idFile < numFile; idFile++) {
					boolean rngBool = rng.nextBoolean();
					if (rngBool) {
						// Row references are swapped rather than copied. After the swap, each
						// child owns rows from both parents.
						int [] saveFile = ind1[idFile];
						ind1[idFile] = ind2[idFile];
						ind2[idFile] = saveFile;
					}
				}
			}
			listPopIndividuals.add(ind1);
			listPopIndividuals.add(ind2);
		}
		return listPopIndividuals;
	}
	
	/**
	 * For each fitness entry, copies its individual and flips a cell when pm reaches 0.5. pm is
	 * exp(−fitness) times a random factor in [0,1), so a larger fitness makes flips rarer. The
	 * mutated copies are returned in ascending fitness order.
	 */
	protected List<int[][]> mutationOfPopulation(TreeMap<Double, int[][]> listIndividual, List<Vm> vmList,
			List<File> fileList, int t) {
		List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
		int[][] individual;
		int[][] tempInd;
		int nonUni = 1;
		double pm;
		Random rng = new Random();

		for (Double fitness : listIndividual.keySet()) {
			individual = listIndividual.get(fitness);
			tempInd = new int[numFile][numNode];
			for (int i = 0; i < numFile; i++) {
				for (int j = 0; j < numNode; j++) {
					tempInd[i][j] = individual[i][j];
				}
			}
			individual = tempInd;
			
			for (int i = 0; i < numFile; i++) {
				for (int j = 0; j < numNode; j++) {
					pm = Math.exp(-1 * fitness) * (1 - Math.pow(rng.nextFloat(),
							Math.pow((1 - (t / nbGeneration)), nonUni)));
					if (pm >= 0.5) {
						individual[i][j] = Math.abs(individual[i][j] - 1);
					}
				}
			}
			mutatedIndividuals.add(individual);
		}
		return mutatedIndividuals;
	}

	protected boolean checkConstraintDc(int[][] individual, List<Vm> vmlist, List<File> filelist) {
		// each file needs at least nbMinReplica replicas and may not be stored on every node
		int i, j, nbReplica;
		for (i = 0; i < numFile; i++) {
			nbReplica = 0;

			for (j = 0; j < numNode; j++) {
				if (individual[i][j] == 1) {
					nbReplica++;
				}
			}
			if (nbReplica < nbMinReplica) {
				return false;
			}
			if (nbReplica == numNode) {
				return false;
			}
		}

		return true;
	}

	public int getPopulationSize() {
		return populationSize;
	}

	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	public int getArchiveSize() {
		return archiveSize;
	}

	public void setArchiveSize(int archiveSize) {
		this.archiveSize = archiveSize;
	}

	public int getNbGeneration() {
		return nbGeneration;
	}

	public void setNbGeneration(int nbGeneration) {
		this.nbGeneration = nbGeneration;
	}
	
	/**
	 * The objective calculator captures the coefficients when it is constructed, so it is rebuilt
	 * here for the new values to take effect.
	 */
	public void setCoeffVariable(double[] coeffObjFun) {
		super.setCoeffVariable(coeffObjFun);
		OF = new ObjectifFunction(coeffReadCost, coeffWriteCost, coeffStorageCost, 
				  coeffReadEC, coeffWriteEC, coeffStorageEC,
				  dcChar, originFileVm);
	}

	/**
	 * Create the file that will contain the result of different algorithms
	 * for each execution of Algorithm 
	 */
	protected void initFinalOptimizationInfoFile() {
		// The header is written only when the file does not exist yet, so later runs and other
		// datacenters append rows to the same file.
		if (this.print == true) {
			try {
				java.io.File file = new java.io.File(FinalResultFile);
				if (file.exists() == false) {
					FinalECfile = new FileWriter(FinalResultFile);
					FinalECfile.append("DC,FInd,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,"
							+ "meanCostWrite,totalEC,totalCost" + "\n");
					FinalECfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Create the file that will contain the result of the current algorithm
	 */
	protected void initOptimizationInfoFile() {
		// Same rule as the final file: create it with a header once, then only append.
		if (this.print == true) {
			try {
				java.io.File file = new java.io.File(OptimizationResultFile);
				if (file.exists() == false) {
					FinalECfile = new FileWriter(OptimizationResultFile);
					FinalECfile.append("iter,individual,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,"
							+ "meanCostWrite,coeffECStorage,coeffECRead,coeffECWrite,coeffCostStorage,coeffCostRead,"
							+ "coeffCostWrite,totalEC,totalCost" + "\n");
					FinalECfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Write the result of the current algorithm in a .csv file
	 * For each Pareto-Optimal individual get at the end of the algorithm 
	 * 
	 * @param listArchiveOrderedIndividuals Final individuals ordered by energy consumption
	 * @return false if problems occurs in the process 
	 */
	public boolean printFinalOptimizationInfo(List<int[][]> listArchiveOrderedIndividuals) {
		int id = 0;
 
		for (int[][] finalIndividual : listArchiveOrderedIndividuals) {
			// Recomputes each individual's six components so the row can report them separately,
			// in addition to the weighted totals.
			double[] objectifValues = OF.objectifFunctionComputation(finalIndividual, vmAlgolist, fileAlgolist, vmAlgolist);
			double ECread = objectifValues[0];
			double ECwrite = objectifValues[1];
			double ECstorage = objectifValues[2];
			double readCost = objectifValues[3];
			double writeCost = objectifValues[4];
			double storageCost = objectifValues[5];

			double currentCostRead = (float) readCost;
			double currentCostWrite = (float) writeCost;
			double currentCostStorage = (float) storageCost;
			double currentECRead = (float) ECread;
			double currentECWrite = (float) ECwrite;
			double currentECStorage = (float) ECstorage;

			double totalCost = currentCostRead * coeffReadCost + 
							   currentCostStorage * coeffStorageCost + 
							   currentCostWrite * coeffWriteCost; 
			double totalEC = currentECRead * coeffReadEC + 
							 currentECStorage * coeffStorageEC +
							 currentECWrite * coeffWriteEC;

			if (this.print == true) {
				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				// The decimal separator is forced to a period so numbers do not clash with the
				// comma column separator in any locale.
				DecimalFormat dft = new DecimalFormat("####.#########", ds);

				try {
					// The file is reopened in append mode and closed for every row. The first
					// write failure stops the method, which returns false.
					FinalECfile = new FileWriter(FinalResultFile, true);
					FinalECfile.append(dcChar.getName() + "," + id + "," 
							+ dft.format(execTime) + "," + dft.format(currentECStorage) + "," 
							+ dft.format(currentECRead) + "," + dft.format(currentECWrite) + "," 
							+ dft.format(currentCostStorage) + "," + dft.format(currentCostRead) + "," 
							+ dft.format(currentCostWrite) + "," 
							+ dft.format(totalEC) + "," + dft.format(totalCost)
							+ "\n");
					FinalECfile.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			id++;
		}
		
		return true;
	}

	/**
	 * Print the result of the current iteration to the specified file
	 * @param finalListIndividuals List of the population at the current iteration
	 * @return false if an error has occurred while writing the file, true otherwise
	 */
	public boolean printOptimizationInfo(List<int[][]> finalListIndividuals) {
		boolean printed = true;
		int i = 0;

		// Writes one row per archive member for the current Iteration, with i as its position in
		// the archive.
		if (this.print == true) {
			for (i = 0; i < finalListIndividuals.size(); i++) {
				int[][] individual = finalListIndividuals.get(i);
				
				double[] objectifValues = OF.objectifFunctionComputation(individual, vmAlgolist, fileAlgolist, vmAlgolist);
				double ECread = objectifValues[0];
				double ECwrite = objectifValues[1];
				double ECstorage = objectifValues[2];
				double readCost = objectifValues[3];
				double writeCost = objectifValues[4];
				double storageCost = objectifValues[5];
	
				double currentCostRead = (float) readCost;
				double currentCostWrite = (float) writeCost;
				double currentCostStorage = (float) storageCost;
				double currentECRead = (float) ECread;
				double currentECWrite = (float) ECwrite;
				double currentECStorage = (float) ECstorage;
				
				double totalCost = currentCostRead * coeffReadCost + 
								   currentCostStorage * coeffStorageCost + 
								   currentCostWrite * coeffWriteCost; 
				double totalEC = currentECRead * coeffReadEC + 
								 currentECStorage * coeffStorageEC +
								 currentECWrite * coeffWriteEC;
				
				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				DecimalFormat dft = new DecimalFormat("####.#########", ds);
	
				try {
					// A failed write only marks the result false. The remaining rows are still
					// attempted.
					FinalECfile = new FileWriter(OptimizationResultFile, true);
					FinalECfile.append(dft.format(Iteration) + "," + dft.format(i) 
							+ "," + dft.format(currentECStorage) + "," + dft.format(currentECRead) 
							+ "," + dft.format(currentECWrite) + "," + dft.format(currentCostStorage) 
							+ "," + dft.format(currentCostRead) + "," + dft.format(currentCostWrite) 
							+ "," + dft.format(coeffStorageEC) + "," + dft.format(coeffReadEC) 
							+ "," + dft.format(coeffWriteEC) + "," + dft.format(coeffStorageCost) 
							+ "," + dft.format(coeffReadCost) + "," + dft.format(coeffWriteCost)  
							+ "," + dft.format(totalEC) + "," + dft.format(totalCost)
							+ "\n");
					FinalECfile.close();
				} catch (IOException e) {
					e.printStackTrace();
					printed = false;
				}
			}
			return printed;
		}
		return printed;
	}
}
