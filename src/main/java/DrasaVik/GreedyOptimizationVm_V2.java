/*
 * Places file replicas on VMs greedily, one file at a time in list order. For each new file a zero
 * row is appended, and runningAlgo repeatedly asks getListFeasibleIndividual for every placement
 * that adds one more replica on a free VM without overflowing storage. It scores each candidate
 * with getIndividualFitness, the weighted energy and cost of the newest file only, and takes the
 * cheapest. It stops once the placement meets the capacity and replica limits and a step no longer
 * improves the score. After each file the per-VM replica counts and the six objective totals are
 * updated, because scoring the next file depends on them, and at the end the final matrix's
 * objective values and run time can be appended as a CSV line.
 */
package DrasaVik;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public class GreedyOptimizationVm_V2 extends OptimizationAlgorithm {

	private int numFile;
	private int numNode;
	private int nbMinReplica;
	private List<Vm> vmAlgolist;
	private List<File> fileAlgolist;
	HashMap<String, Vm> originFileVm;
	private DatacenterReplicaPlacement dcChar;
	/**
	 * File-by-VM placement matrix returned by runningAlgo; row i is filled only after file i is
	 * placed, and a 1 marks a replica on that VM.
	 */
	int[][] finalIndividual;
	
	/**
	 * Weights of the two objectives, energy at index 0 and cost at index 1; getIndividualFitness
	 * reads one weight per objective, so the array needs at least two entries.
	 */
	private double[] propVariable = new double[2];
	/**
	 * Energy and cost totals of all files placed so far, recomputed by updateLastValues after each
	 * file and passed to the per-file objective so a candidate is scored against the existing
	 * load.
	 */
	private double lastWritingConsump;
	private double lastReadingConsump;
	private double lastStoringConsump;
	private double lastWritingCost;
	private double lastReadingCost;
	private double lastStoringCost;
	/**
	 * Number of replicas per VM over all files whose placement is final, indexed like vmAlgolist.
	 */
	int[] sumAggregatedIndividual;
	/**
	 * Wall-clock milliseconds of the last runningAlgo call, written to the result CSV.
	 */
	private long execTime = 0;
	private ObjectifFunction OF;
	protected String ResultFile;
	private boolean print;
	private FileWriter ECfile;
	
	
	
	
	public GreedyOptimizationVm_V2(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm,
			DatacenterReplicaPlacement dcChar) {
		super(vmlist, filelist, originFileVm, dcChar);
		this.vmAlgolist = vmlist;
		this.fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		this.dcChar = dcChar;
		this.numNode = vmlist.size();
		this.numFile = filelist.size();
		this.sumAggregatedIndividual = new int[numNode];
		this.finalIndividual = new int[numFile][numNode];
		setGreedyVariables();
		
		
		// Trying to get file associated with this DC
		String dcName = dcChar.getName();
		// Drops the last three characters of the DC name to form the directory prefix matched
		// below; a name shorter than three characters throws.
		dcName = dcName.substring(0, dcName.length() - 3);
		// Keeps the path up to the directory pair that starts with that prefix and replaces the
		// CSV name with Greed.csv, e.g. prefix dcA turns .../dcA_1/run/Opti.csv into
		// .../dcA_1/run/Greed.csv; if nothing matches, the path stays as given.
		this.ResultFile = dcChar.ResultFileOpti.replaceAll(
				"(" + dcName + "\\w*/\\w*)/\\w*.csv", "$1/Greed.csv");
		this.print = dcChar.printOpti;
		// Runs last because it needs ResultFile and print to be set.
		initOptimResultFile();
	}
	
	/**
	 * Sets the objective weights, the cost and energy coefficients and builds the objective function.
	 */
	private void setGreedyVariables() {
		for(int i=0; i<2; i++) {
				this.propVariable[i] =0.5;	
		}
		// Each file needs at least one replica before its placement counts as feasible.
		this.nbMinReplica = 1;
		this.lastWritingConsump = 0;
		this.lastReadingConsump = 0;
		this.lastStoringConsump = 0;
		this.lastWritingCost = 0;
		this.lastReadingCost = 0;
		this.lastStoringCost = 0;
		this.coeffReadCost  = 100;
		this.coeffReadEC = 1;
		this.coeffStorageCost =100;
		this.coeffStorageEC = 1;
		this.coeffWriteCost = 1;
		this.coeffWriteEC = 1;
		// Built after the coefficients are set, since it receives their current values.
		this.OF = new ObjectifFunction( coeffReadCost,  coeffWriteCost,  coeffStorageCost,  coeffReadEC,  coeffWriteEC,  coeffStorageEC, dcChar, originFileVm);

	}

	@Override
	public int[][] runningAlgo() {
		// One row per file in currentFileList; the last row is the file being placed.
		List<int[]> Individual =  new ArrayList<int[]>();
		List<File> currentFileList = new ArrayList<File>();
		Double fitness = Double.MAX_VALUE;
		// Carries over between files; a new file's zero row is infeasible, so its loop starts
		// regardless of this value.
		boolean betterFitness = false;
		long BigStart = System.currentTimeMillis();
		for(int i=0;i<fileAlgolist.size();i++) {
			System.out.print(i + "-");
			currentFileList.add(fileAlgolist.get(i));
			Individual.add(new int[vmAlgolist.size()]);
			fitness = Double.MAX_VALUE;
			int stepCount=0;
			// Steps continue while the placement breaks a constraint, or while it is feasible and
			// the last step lowered the fitness; a feasible step that does not improve ends the
			// loop with the previous placement kept.
			while(!checkConstraint(Individual, vmAlgolist, currentFileList) || (betterFitness && checkConstraint(Individual, vmAlgolist, currentFileList))) {
				List<List<int[]>> listFeasibleIndividuals = getListFeasibleIndividual(Individual,vmAlgolist,currentFileList);
				TreeMap<Double,List<int[]>> resultForListIndividualFitness =  getListOfIndividualFitness(listFeasibleIndividuals,vmAlgolist,currentFileList);
				double newFitness;
				
			
				
				// The TreeMap is sorted by fitness, so the first key is the cheapest candidate. If
				// no candidate is left, the map is empty and the steps for this file end.
				if(resultForListIndividualFitness.isEmpty()) {
					break;
				}
				newFitness = resultForListIndividualFitness.firstKey();
				// Prints the step count once a file has taken 30 or more steps.
				if(stepCount >= 30) {
					System.out.print(stepCount);
				}
				
				// The best fitness is reset for each file, so the "better" test compares only the
				// steps of the newest file. A candidate that is not better is kept only while the
				// placement is still infeasible.
				betterFitness = newFitness < fitness;
				if(betterFitness || !checkConstraint(Individual, vmAlgolist, currentFileList)) {
					// The chosen candidate shares the earlier rows' arrays and holds its own copy
					// of the last row.
					Individual = resultForListIndividualFitness.get(newFitness);
				}
				System.out.print(fitness + " / ");
				stepCount++;
				if(betterFitness) {
					fitness = newFitness;
				}
				
			}
		
			
			// At each file we agregate only the last individual to prevent to this to be too long.
			
			
			int[] tempFileInd = Individual.get(Individual.size()-1);
			// Adds the file's final row to the per-VM counts, e.g. counts [1,0,2] and row [0,1,1]
			// give [1,1,3].
			for(int j=0; j< tempFileInd.length; j++) {
				sumAggregatedIndividual[j] += tempFileInd[j];
			}
			
			// Must run after the counts update and before the next file, whose candidates are
			// scored against these totals.
			updateLastValues(Individual, vmAlgolist, currentFileList);
			
			// Later steps never alter earlier rows, since each candidate copies only the last row,
			// so row i keeps file i's final placement.
			finalIndividual[i] = Individual.get(i);
		}
		execTime = System.currentTimeMillis() - BigStart;
		printOptimizationInfo();
		return finalIndividual;
	}
	
	
	/**
	 * Sums, per VM id, the sizes of files with a replica there and fails as soon as one total
	 * exceeds that VM's storage capacity, e.g. files of 40 and 70 on a VM of 100 fail at the
	 * second. An empty placement counts as infeasible, and the list needs a row for each file.
	 */
	protected boolean checkVmCapacity(List<int[]> individual, 
			List<Vm> vmlist, List<File> filelist){
		HashMap<Integer,Integer> totalSizeVm = new HashMap<Integer,Integer>();
		if(individual.isEmpty()) {
			return false;
		}
		for(int i=0; i< filelist.size(); i++) {
			int[] fileIndi = individual.get(i);
			File chosenFile = filelist.get(i);
			for(int j=0; j< vmlist.size(); j++) {
				Vm chosenVm = vmlist.get(j);
				if(fileIndi[j] > 0) {
					if(totalSizeVm.containsKey(chosenVm.getId())) {
						totalSizeVm.replace(chosenVm.getId(),
								totalSizeVm.get(chosenVm.getId()) + chosenFile.getSize());
					}else {
						totalSizeVm.put(chosenVm.getId(),chosenFile.getSize());
					}
					if(totalSizeVm.get(chosenVm.getId()) > chosenVm.getStorage().getCapacity()) {
						return false;
					}
				}
				
			}
		}
		return true;
	}
	
	/**
	 * Fails if any file's row sums to fewer than nbMinReplica replicas, so with the minimum of 1 a
	 * zero row fails; an empty placement is infeasible.
	 */
	protected boolean checkReplicaNumberConstraint(List<int[]> individual, 
			List<Vm> vmlist, List<File> filelist) {
		if(individual.isEmpty()) {
			return false;
		}
		for(int i=0; i< filelist.size(); i++) {
			int[] fileIndi = individual.get(i);
			int nbReplica = 0;
			for(int replica : fileIndi) {
				nbReplica += replica;
			}
			if(nbReplica < nbMinReplica) {
				return false;
			}
				
		}
		return true;
	}
	
	
	protected boolean checkConstraint(List<int[]> individual, 
			List<Vm> vmlist, List<File> filelist) {
		if(checkVmCapacity(individual, vmlist,filelist) && 
				checkReplicaNumberConstraint(individual, vmlist, filelist)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Builds one candidate per VM that lacks a replica of the newest file, each equal to the input
	 * with a 1 added at that VM in the last row, and keeps only those that pass the capacity
	 * check. Returns an empty list when the last row is all ones or nothing fits. The last row is
	 * found at filelist.size()-1, so the placement must hold exactly one row per file.
	 */
	protected List<List<int[]>> getListFeasibleIndividual(List<int[]> individual, 
	List<Vm> vmlist, List<File> filelist) {
		if(individual.isEmpty()) {
			individual = new ArrayList<int[]>();
			int[] currentFileIndi =new int[vmlist.size()];
			individual.add(currentFileIndi);
		}
		int index =0;
		List<List<int[]>> allNewIndividuals = new ArrayList<List<int[]>>();
		List<int[]> currentIndividual = new ArrayList<int[]>();
		currentIndividual.addAll(individual);
		currentIndividual.remove(filelist.size()-1);
		// Working copy of the last row; it is recloned after each trial so every candidate differs
		// from the input by exactly one replica.
		int[] currentFileIndi =  individual.get(filelist.size()-1).clone();
		for(int j=0; j< vmlist.size(); j++){
			int[] newFileIndividual = currentFileIndi;
			if(newFileIndividual[j] == 0) {
				newFileIndividual[j] =1;
				// A clone is stored so later trials on the working row leave this candidate
				// unchanged.
				currentIndividual.add(newFileIndividual.clone());
				if(checkVmCapacity(currentIndividual, vmlist, filelist)) {
					allNewIndividuals.add(new ArrayList<int[]>());
					// Copies the list so that removing the trial row below leaves the stored
					// candidate intact.
					allNewIndividuals.get(index).addAll(currentIndividual);
					index ++;
				}
				currentFileIndi =  individual.get(filelist.size()-1).clone();
				// Removes the trial row to restore the base list for the next VM.
				currentIndividual.remove(filelist.size()-1);
			}
		}
		return allNewIndividuals;
		
	}
	
	protected TreeMap<Double, List<int[]>> getListOfIndividualFitness(List<List<int[]>> listIndividuals, 
			List<Vm> vmlist, List<File> filelist){
		TreeMap<Double, List<int[]>> fitness = new TreeMap<Double,  List<int[]>>();
		for(List<int[]> individual : listIndividuals) {
			double fit = getIndividualFitness(individual,vmlist,filelist);
			// Equal fitness values are nudged upward by at least 1e-9 until unique, so no
			// candidate is overwritten; candidates arrive in VM order, so two at 5.0 become 5.0
			// and 5.000000001 and the lower VM index wins the tie.
			while (fitness.containsKey(fit)) {
				fit = Math.max(fit + 0.000000001, Math.nextUp(fit));
			}
			fitness.put(fit, individual);
		}
		return fitness;
	}
	
	/**
	 * Scores only the newest file's row as the weighted sum of its energy and cost; with both
	 * weights at 0.5, energy 4 and cost 10 give 7.
	 */
	protected double getIndividualFitness(List<int[]> individual, 
			List<Vm> vmlist, List<File> filelist) {
		double fit = 0;
		double[] tof = objectifFunctionFile(individual.get(individual.size()-1),vmlist,
					filelist.get(filelist.size()-1));
		
		for(int i=0; i<tof.length;i++) {
			fit += this.propVariable[i] * tof[i];
		}
		return fit; 
	}
	
	
	protected double[] objectifFunctionFile(int[] fileIndividual, 
			List<Vm> vmlist, File lastFile) {
		double[] globalObjectifValues = new double[2];
		// Returns six values: read, write and storage energy, then read, write and storage cost,
		// computed against the replica counts and totals of the files already placed.
		double[] objectifValues = OF.objectifFunctionFileComputation(fileIndividual, vmlist,lastFile, 
				sumAggregatedIndividual, lastWritingConsump, lastReadingConsump,
				lastStoringConsump, lastWritingCost, lastReadingCost, lastStoringCost);
		
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		// Energy goes at index 0 and cost at index 1, matching the order of propVariable.
		globalObjectifValues[0] = ECread + ECwrite + ECstorage;
		globalObjectifValues[1] = readCost + writeCost +storageCost;
		
		return globalObjectifValues;
	}
	
	
	//Unused
	
	 /////////////////////////////////////////////////////////////////
	/** This function is used to recreate the last lists (sumAggIndividual, last____)
	 * in the case something weird happens.
	 * UNUSED.
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 */
	public void recreateLastLists(List<int[]> individual, List<Vm> vmlist, List<File> filelist) {
		System.out.println("WARNING : SHIT IS HAPPENING");
		this.lastWritingConsump = 0;
		this.lastReadingConsump = 0;
		this.lastStoringConsump = 0;
		this.lastWritingCost = 0;
		this.lastReadingCost = 0;
		this.lastStoringCost = 0;
		this.sumAggregatedIndividual = new int[vmlist.size()];
		int[][] newIndividual = new int[filelist.size()][vmlist.size()];
		for(int i=0;i<individual.size();i++) {
			int[] currentF = individual.get(i);
			for(int j=0; j<currentF.length;j++) {
				newIndividual[i][j] = currentF[j];
			}
		}
		double[] objectifValues = OF.objectifFunctionComputation(newIndividual,vmlist, filelist, this.vmAlgolist);
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		for(int i=0; i<filelist.size(); i++) {
				for(int j=0; j < vmlist.size(); j++) {
					int[] currentFileindi = individual.get(i);
					if(currentFileindi[j] >0 ) {
						sumAggregatedIndividual[j]++;
					}
				}
				this.lastWritingConsump = ECwrite;
				this.lastReadingConsump = ECread;
				this.lastStoringConsump = ECstorage;
				this.lastWritingCost = writeCost;
				this.lastReadingCost = readCost;
				this.lastStoringCost = storageCost;
		}
	}
	
	/** This function simply update all the capteurs. Should be called when one wants to change the main individual
	 * 
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 */
	public void updateLastValues(List<int[]> individual, List<Vm> vmlist, List<File> filelist) {
		
		// Zeroing and then adding makes each total equal to the objective of the whole current
		// placement, not a running sum across calls.
		this.lastWritingConsump = 0;
		this.lastReadingConsump = 0;
		this.lastStoringConsump = 0;
		this.lastWritingCost = 0;
		this.lastReadingCost = 0;
		this.lastStoringCost = 0;
		// Copies the rows into a files-by-VMs matrix for the full objective; rows beyond the list
		// stay zero.
		int[][] newIndividual = new int[filelist.size()][vmlist.size()];
		for(int i=0;i<individual.size();i++) {
			int[] currentF = individual.get(i);
			for(int j=0; j<currentF.length;j++) {
				newIndividual[i][j] = currentF[j];
			}
		}
		double[] objectifValues = OF.objectifFunctionComputation(newIndividual,vmlist, filelist, this.vmAlgolist);
		double ECread = objectifValues[0];
		double ECwrite = objectifValues[1];
		double ECstorage = objectifValues[2];
		double readCost = objectifValues[3];
		double writeCost = objectifValues[4];
		double storageCost = objectifValues[5];
		
		this.lastWritingConsump += ECwrite;
		this.lastReadingConsump += ECread;
		this.lastStoringConsump += ECstorage;
		this.lastWritingCost += writeCost;
		this.lastReadingCost += readCost;
		this.lastStoringCost += storageCost;
	}
	/////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////	
	// FILE STUFF 
	
	/** 
	 * Writes the CSV header if the result file doesn't exist yet.
	 */
	protected void initOptimResultFile() {
		// Writes only when printing is on; an existing file keeps its rows and gets no second
		// header.
		if(this.print) {			
			try {
				java.io.File file = new java.io.File(ResultFile);
				if(!file.exists()){
					ECfile = new FileWriter(ResultFile);
					String headerLine = "DC,ExecTime,meanECStorage,meanECRead,meanECWrite"
							+ ",meanCostStorage,meanCostRead,meanCostWrite\n";
					ECfile.append(headerLine);
					ECfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/** 
	 * Appends the results of the final placement to the result file.
	 * @return true if the line was written
	 */
	 public boolean printOptimizationInfo() {
		 // Objectives are computed even when printing is off.
		 double[] objectifValues = OF.objectifFunctionComputation(finalIndividual,
				 vmAlgolist, fileAlgolist, vmAlgolist);
		 double ECread = objectifValues[0];
			double ECwrite = objectifValues[1];
			double ECstorage = objectifValues[2];
			double readCost = objectifValues[3];
			double writeCost = objectifValues[4];
			double storageCost = objectifValues[5];
		 if(this.print) {
				DecimalFormatSymbols ds = new DecimalFormatSymbols( );
			    ds.setDecimalSeparator( '.' );
			    DecimalFormat dft = new DecimalFormat("####.#########", ds);	
			    try {
			    	ECfile = new FileWriter(ResultFile,true);
			   
					// Columns follow the header order: storage, read and write energy, then
					// storage, read and write cost, with a dot as the decimal separator.
					ECfile.append(this.dcChar.getName()
							+ "," + dft.format(execTime)
							+ "," + dft.format(ECstorage)
							+","+dft.format(ECread)
							+","+dft.format(ECwrite)
							+","+dft.format(storageCost)
							+","+dft.format(readCost)
							+","+dft.format(writeCost)
							+ "\n");
					ECfile.close();
					} catch (IOException e) {
					e.printStackTrace();
					
					return false;
				}
				return true;
			}
		 	// Reached when printing is off, so no line was written.
		 	return false;
	 }


	public double[] getPropVariable() {
		return propVariable;
	}


	/**
	 * Replaces the weights array by reference; it needs at least two entries.
	 */
	public void setPropVariable(double[] propVariable) {
		this.propVariable = propVariable;
	}
	 
	
	
}
