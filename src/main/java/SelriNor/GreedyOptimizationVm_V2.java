/*
 * Builds a file-to-VM replica placement greedily, one file at a time in list order, and returns it
 * as a files-by-VMs matrix of 0/1 flags. For each new file, runningAlgo appends an empty row. It
 * then repeatedly asks getListFeasibleIndividual for every way to add one more replica to that row
 * within VM capacity, ranks the results with getListOfIndividualFitness, and keeps the cheapest
 * while constraints fail or the weighted score keeps falling. Scoring a file reads fields holding
 * per-VM replica counts and the energy and cost totals of files already placed, so those fields
 * are refreshed after each file before the next one starts. The finished placement's totals are
 * appended as one CSV row when printing is enabled.
 */
package SelriNor;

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

public class GreedyOptimizationVm_V2 extends OptimizationAlgorithm
{
	
	
	private int numFile;
	private int numNode;
	/**
	 * Least number of replicas each placed file needs; set to 1 in setGreedyVariables.
	 */
	private int nbMinReplica;
	private List<Vm> vmAlgolist;
	private List<File> fileAlgolist;
	HashMap<String,Vm> originFileVm;
	private DatacenterReplicaPlacement dcChar;

	/**
	 * Result matrix, one row per file in fileAlgolist order and one column per VM in vmAlgolist
	 * order.
	 */
	int[][] finalIndividual;
	/**
	 * Weights of the two scores summed in getIndividualFitness: index 0 for total energy, index 1
	 * for total cost.
	 */
	private double[] propVariable = new double[2];
	
	/**
	 * Energy and cost totals of the placement of files finished so far, rebuilt by
	 * updateLastValues and passed to each per-file objective call.
	 */
	private double lastWritingConsump, lastReadingConsump, lastStoringConsump, lastWritingCost, lastReadingCost,  lastStoringCost;
	/**
	 * Replica count per VM over all finished files; passed to each per-file objective call and
	 * grown after each file's loop ends.
	 */
	int[] sumAggregatedIndividual;
	private long execTime = 0;
	private ObjectifFunction OF;
	
	protected String ResultFile;
	private boolean print;
	private FileWriter ECfile;
	
	public	GreedyOptimizationVm_V2(List<Vm> vmlist, List<File> filelist, HashMap<String,Vm> originFileVm, DatacenterReplicaPlacement dcChar){
		
		super(vmlist,filelist,originFileVm,dcChar);
		
		this.vmAlgolist = vmlist;
		this.fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		this.dcChar = dcChar;
		this.numNode = vmlist.size();
		this.numFile = filelist.size();
	
		sumAggregatedIndividual = new int[numNode];
		finalIndividual = new int[numFile][numNode];
		setGreedyVariables();

		//*****GET DC NEEDED FIELDS
		String dcName=dcChar.getName();
		// Drops the last three characters of the datacenter name so the pattern below matches a
		// directory starting with that prefix.
		dcName = dcName.substring(0, dcName.length()-3);
		ResultFile = dcChar.ResultFileOpti;
		// Keeps the captured name-prefixed directory pair and replaces the final CSV file name
		// with Greed.csv; a path that does not match is left unchanged.
		ResultFile = ResultFile.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/Greed.csv");
		print = dcChar.printOpti;
		//*******************
	
		
		initOptimResultFile();
		
	}

	/**
	 * Sets equal 0.5 weights for energy and cost, a minimum of one replica per file, zeroed
	 * running totals, and the six read, storage and write coefficients; OF is built last because
	 * its constructor takes those coefficients.
	 */
	private void setGreedyVariables()
	{
		for (int i = 0; i < 2; i++)
		{
			propVariable[i] = 0.5;
		}
		
		nbMinReplica = 1;
		
		lastWritingConsump= 0;  
		lastReadingConsump= 0;  
		lastStoringConsump=0; 
		lastWritingCost = 0;
		lastReadingCost = 0;
		lastStoringCost=0;
		
		//C1
			this.coeffReadCost = 100;
			this.coeffReadEC =1;
		//C2
			this.coeffStorageCost = 100;
			this.coeffStorageEC = 1;
		//C4
			this.coeffWriteCost = 1;	
			this.coeffWriteEC = 1;
		this.OF=new ObjectifFunction(this.coeffReadCost,this.coeffWriteCost,this.coeffStorageCost,this.coeffReadEC, this.coeffWriteEC, this.coeffStorageEC,this.dcChar, this.originFileVm);
		
	}
	
	//************* ALGO RUNNING **************
	@Override
	public int[][] runningAlgo () 
	{
		// Grows by one row per file; row k holds the VM flags for file k.
		List<int[]> Individual =new ArrayList<int[]>();
		List<File> currentFileList=new ArrayList<File>() ;
		int[] tempFileInd=null;
		Double fitness=Double.MAX_VALUE;//Won't stop recursivity if fitness not change, not that stupid to do it too early
		boolean betterFitness=false;
		int stepCount =0;
		long BigStart = System.currentTimeMillis();
		for(int i=0;i<fileAlgolist.size();i++)//a prendre dans l'ordre original
		{
			System.out.print(i+"-");
			currentFileList.add(fileAlgolist.get(i));// je cumule sinon je vais passer une liste avec une seule ligne et checkVmCapacity va pas pouvoir marcher
			Individual.add(new int[vmAlgolist.size()]);
			stepCount=0;
			fitness=Double.MAX_VALUE;
			// Loops while the placement breaks a constraint, or while it holds and the last step
			// lowered the score. Example: the score starts at Double.MAX_VALUE, so a first replica
			// scoring 5.0 is kept; if the best second replica scores 6.0, betterFitness turns
			// false and the file keeps one replica.
			while( !checkConstraint(Individual,vmAlgolist,currentFileList) ||  (betterFitness && checkConstraint(Individual,vmAlgolist,currentFileList)) )
			{
				List<List<int[]>> listFeasibleIndividuals = getListFeasibleIndividual(Individual,vmAlgolist,currentFileList) ;

				TreeMap<Double, List<int[]>> resultForListIndividualFitness =getListOfIndividualFitness(listFeasibleIndividuals,vmAlgolist,currentFileList) ;
				// Empty when every VM already holds this file or no remaining VM has room; the row
				// is then left as it is.
				if(resultForListIndividualFitness.isEmpty())
					break;
				//Si 2 fitness égal, evolution va être bloqué ...
				double newFitness=resultForListIndividualFitness.firstKey();//Means it's best key
				if(stepCount>=30)
				{
					System.out.print(stepCount);
				}
				
				// An equal score counts as no gain, so once constraints hold a step that does not
				// lower the score ends the loop.
				betterFitness = (newFitness<fitness) ? true : false;
				// While constraints fail or fitness improves, replaces the whole individual with the
				// chosen candidate, which holds every earlier row plus the new last row.
				if(betterFitness || !checkConstraint(Individual,vmAlgolist,currentFileList))
					Individual=resultForListIndividualFitness.get(newFitness);
				
				System.out.print( fitness+ " / ");
				stepCount++;
				if(betterFitness)
					fitness=newFitness;
			}
			// Adds the finished row to the per-VM replica counts used when scoring later files.
			tempFileInd=Individual.get(Individual.size()-1);
			//Add sum of replica
			for(int j=0;j<tempFileInd.length;j++)
				sumAggregatedIndividual[j]+=tempFileInd[j];
			
			//récuperer les valeurs des toff à chaque changement de fichier
			updateLastValues(Individual,vmAlgolist,currentFileList);
			// Earlier rows of finalIndividual were set in their own iterations; only the newest
			// file's row is stored here.
			finalIndividual[i]=Individual.get(i);
		}
		execTime=System.currentTimeMillis()-BigStart;
		
		// Reports totals for the complete placement before returning it.
		printOptimizationInfo();
		return finalIndividual;
	}
	
	//************** Basic check functions *****************
	
	protected boolean checkVmCapacity(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		//tmp Data
		int[] fileIndi;
		Vm chosenVm;
		File chosenFile;

		//Do algorithm
		HashMap<Integer,Integer> totalSizeVm = new HashMap<Integer,Integer> ();
		// Sums, per VM id, the size of every file whose row flags that VM, and fails as soon as a
		// total exceeds the VM's storage capacity; a total equal to capacity passes. An empty
		// individual fails, and the individual needs at least as many rows as filelist has files.
		if(individual.isEmpty()) return false;// if objective function error
		for(int i=0; i < filelist.size(); i++){
			fileIndi = individual.get(i);
			chosenFile = filelist.get(i);
			for(int j=0; j < vmlist.size(); j++){
				chosenVm = vmlist.get(j);
				// A flag above 0 adds the file's size once, whatever the flag's value.
				if(fileIndi[j] > 0){
					if(totalSizeVm.containsKey(chosenVm.getId()))
						totalSizeVm.replace(chosenVm.getId(), totalSizeVm.get(chosenVm.getId()) + chosenFile.getSize());
					else
						totalSizeVm.put(chosenVm.getId(), chosenFile.getSize());
					if (totalSizeVm.get(chosenVm.getId()) > chosenVm.getStorage().getCapacity())//case when equality is authorized
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Fails when any file's row sums to fewer than nbMinReplica, so with the minimum of 1 an
	 * all-zero row fails; an empty individual fails too.
	 */
	protected boolean checkReplicaNumberConstraint(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		//tmp Data
		int[] fileIndi;

		//Do algorithm
		if(individual.isEmpty()) return false;// if objective function error
		for(int i=0; i < filelist.size(); i++){
			fileIndi = individual.get(i);
			//Check file number
			int nbReplica=0;
			for (int value : fileIndi)
			{
				nbReplica+=value;
			}
			if(nbReplica<nbMinReplica)//if replica number is under min constraint
				return false;
			
		}

		return true;
	}
	
	protected boolean checkConstraint(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		// The replica check runs only if the capacity check passes.
		if(checkVmCapacity(individual,vmlist,filelist) && checkReplicaNumberConstraint(individual,vmlist,filelist))
			return true;
		
		return false;
	}
	
	//************** Fitness evaluation functions *****************
	//get list of feasible new individuals for the next node : Basically combine every combination for the last line of individual list
	protected List<List<int[]>> getListFeasibleIndividual(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		// Only the last row, belonging to the newest file, is varied; the index filelist.size()-1
		// assumes one row per file in filelist.
		if(individual.isEmpty()){
			individual = new ArrayList<int[]>();
			int[] currentFileIndi = new int[vmlist.size()];
			individual.add(currentFileIndi);
		}
		
		int index=0;
		List<List<int[]>> allNewIndividuals = new ArrayList<List<int[]>>();
		List<int[]> currentIndividual = new ArrayList<int[]>() ;
		currentIndividual.addAll(individual);
		// Leaves the earlier rows, which every candidate shares.
		currentIndividual.remove(filelist.size()-1);
		int[] currentFileIndi = individual.get(filelist.size()-1).clone();
		
		for (int j=0;j<vmlist.size();j++)
		{
			// Aliases currentFileIndi, so the flag set below changes it; it is re-cloned from the
			// untouched last row after each try.
			int[] newFileIndividual = currentFileIndi;
			
			// Tries each VM not yet holding the file, with one new replica per candidate. Example:
			// last row [1,0,0] yields [1,1,0] and [1,0,1], minus any that overflow a VM.
			if(newFileIndividual[j]==0)
			{
				newFileIndividual[j]=1;
				currentIndividual.add(newFileIndividual.clone());
				if(checkVmCapacity(currentIndividual, vmlist, filelist))// Check if the new file respect VM capacity
				{
					allNewIndividuals.add(new ArrayList<int[]>());
					allNewIndividuals.get(index).addAll(currentIndividual);
					index++;
				}
				currentFileIndi = individual.get(filelist.size()-1).clone();
				// Removes the trial row so the next VM is tried against the earlier rows alone.
				currentIndividual.remove(filelist.size()-1);
			}	
		
		}
		
		return allNewIndividuals;
	}
	//Get Map of new individual with their fitness value : approximately the same for same fitness.. not ideal
		protected TreeMap<Double, List<int[]>> getListOfIndividualFitness(List<List<int[]>> listIndividuals,List<Vm> vmlist,List<File> filelist){
			// Keys sort ascending, so firstKey is the cheapest candidate.
			TreeMap<Double,List<int[]>> fitness = new TreeMap<Double,List<int[]>>();
			double fit;
			for(List<int[]> individual : listIndividuals){
				fit = getIndividualFitness(individual,vmlist,filelist) ;
				// Equal scores are nudged up until unique, so no candidate is lost; the earlier
				// one, from the lower VM index, keeps the smaller key. Example: two scores of 3.0
				// become keys 3.0 and 3.000000001.
				while(fitness.containsKey(fit))//Sorta save you from having 2 individual with same fitness
					fit=Math.max(fit+0.000000001, Math.nextUp(fit));
				fitness.put(fit, individual);
			}

			return fitness;
		}
		
	/**
	 * Scores only the newest file's row. With the default weights this is 0.5 times its energy
	 * total plus 0.5 times its cost total. Example: energy 4 and cost 10 give 7.
	 */
	protected double getIndividualFitness(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		double fit=0;
		double[] tof = objectifFunctionFile(individual.get(individual.size()-1),vmlist,filelist.get(filelist.size()-1)) ;//Function objective file by file in the order
		for(int i=0;i<tof.length;i++)
			fit+=propVariable[i]*tof[i];
			
		return fit;
	}
	
	/**
	 * Passes the row with the per-VM counts and six running totals of earlier files, then folds
	 * the six returned values into two: indices 0 to 2 summed as energy, 3 to 5 as cost.
	 */
	protected double[] objectifFunctionFile(int[] fileIndividual,List<Vm> vmlist, File lastFile){
		
		double[] globalObjectifValues=new double[2];
		double[] objectifValues=OF.objectifFunctionFileComputation(fileIndividual,vmlist, lastFile, sumAggregatedIndividual, lastWritingConsump, lastReadingConsump, lastStoringConsump, lastWritingCost,  lastReadingCost, lastStoringCost);
		
		double ECread =objectifValues[0];
		double ECwrite=objectifValues[1];
		double ECstorage =objectifValues[2];
		double readCost =objectifValues[3];// Not the same type but matter a bit cause it's used in creation of datacenter
		double writeCost =objectifValues[4];
		double storageCost =objectifValues[5];
		globalObjectifValues[0]=ECread+ECwrite+ECstorage;
		globalObjectifValues[1]=readCost+writeCost+storageCost;	
		return globalObjectifValues;
	}
	
	/**
	 * Rebuilds every running field from scratch. It zeroes the six totals and per-VM counts,
	 * copies the rows into a filelist-sized matrix padded with zero rows, and scores the whole
	 * placement. It then counts, per VM, the rows holding it and adds the whole-placement totals
	 * once.
	 */
	public void recreateLastLists(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		System.out.println("WARNING : SHIT IS HAPPENING");
		double ECread,ECwrite,ECstorage,readCost,writeCost,storageCost;
		
		double[] objectifValues;
		
		this.lastWritingConsump= 0;  
		this.lastReadingConsump= 0;  
		this.lastStoringConsump=0; 
		this.lastWritingCost = 0;
		this.lastReadingCost = 0;
		this.lastStoringCost=0;
		
		this.sumAggregatedIndividual = new int[vmlist.size()];
		
		
		int[][] newIndividual;
		
			int[] currentF;
			newIndividual = new int[filelist.size()][vmlist.size()];
			for(int i=0;i<individual.size();i++){
				currentF = individual.get(i);
				for(int j=0;j<currentF.length;j++){
					newIndividual[i][j]=currentF[j];
				}
			}
			objectifValues=OF.objectifFunctionComputation(newIndividual,vmlist,filelist,this.vmAlgolist);
		
			ECread =objectifValues[0];
			ECwrite=objectifValues[1];
			ECstorage =objectifValues[2];
			readCost =objectifValues[3];// Not the same type but matter a bit cause it's used in creation of datacenter
			writeCost =objectifValues[4];
			storageCost =objectifValues[5];
			
			
			
			// Adds at most one per file row for each VM flagged above 0.
			for (int i = 0; i < Math.min(filelist.size(), individual.size()); i++)
			{
				for (int j = 0; j < vmlist.size(); j++)
				{
					int[] currentFileindi=individual.get(i);
					if(currentFileindi[j]>0)
					{
						this.sumAggregatedIndividual[j]++;
					}
					
				}
				
			}
			// The whole placement totals are added once, after the per-VM counts.
			{
				this.lastWritingConsump= this.lastWritingConsump+ECwrite;  
				this.lastReadingConsump= this.lastReadingConsump+ECread;  
				this.lastStoringConsump= this.lastStoringConsump+ECstorage; 
				this.lastWritingCost = this.lastWritingCost + writeCost;
				this.lastReadingCost = this.lastReadingCost + readCost;
				this.lastStoringCost= this.lastStoringCost + storageCost;
				
			}
		
	}
	
	
	/**
	 * Replaces the six running totals with the whole-placement values of the rows placed so far;
	 * rows beyond them stay zero in the padded matrix. Unlike recreateLastLists, it leaves the
	 * per-VM counts alone.
	 */
	public void updateLastValues(List<int[]> individual,List<Vm> vmlist,List<File> filelist){
		double ECread,ECwrite,ECstorage,readCost,writeCost,storageCost;
		
		double[] objectifValues;
		
		// Zeroed first, so the additions below act as plain assignment.
		this.lastWritingConsump= 0;  
		this.lastReadingConsump= 0;  
		this.lastStoringConsump=0; 
		this.lastWritingCost = 0;
		this.lastReadingCost = 0;
		this.lastStoringCost=0;		
		
		int[][] newIndividual;
		
			int[] currentF;
			newIndividual = new int[filelist.size()][vmlist.size()];
			for(int i=0;i<individual.size();i++){
				currentF = individual.get(i);
				for(int j=0;j<currentF.length;j++){
					newIndividual[i][j]=currentF[j];
				}
			}
			objectifValues=OF.objectifFunctionComputation(newIndividual,vmlist,filelist,this.vmAlgolist);
		
			ECread =objectifValues[0];
			ECwrite=objectifValues[1];
			ECstorage =objectifValues[2];
			readCost =objectifValues[3];// Not the same type but matter a bit cause it's used in creation of datacenter
			writeCost =objectifValues[4];
			storageCost =objectifValues[5];
				
				this.lastWritingConsump= this.lastWritingConsump+ECwrite;  
				this.lastReadingConsump= this.lastReadingConsump+ECread;  
				this.lastStoringConsump= this.lastStoringConsump+ECstorage; 
				this.lastWritingCost = this.lastWritingCost + writeCost;
				this.lastReadingCost = this.lastReadingCost + readCost;
				this.lastStoringCost= this.lastStoringCost + storageCost;
		
	}
	

	/**
	 * Writes the CSV header only when printing is on and the file does not yet exist, so later
	 * runs append rows under the same header.
	 */
	protected void initOptimResultFile (){
		if(this.print){
			try {
				java.io.File file=new java.io.File(ResultFile);
				if (!file.exists() ) {
					ECfile = new FileWriter(ResultFile);
					ECfile.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
					ECfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	//************* PRINTING FUNCTIONS **************
		
	public boolean printOptimizationInfo()
	{

		double ECread,ECwrite,ECstorage,readCost,writeCost,storageCost;
		
	
		
		// Scores the full final placement against every file; the values are computed even when
		// printing is off.
		double[] objectifValues=OF.objectifFunctionComputation(finalIndividual,vmAlgolist,fileAlgolist,this.vmAlgolist);
		 ECread =objectifValues[0];
		 ECwrite=objectifValues[1];
		 ECstorage =objectifValues[2];
		 readCost =objectifValues[3];
		 writeCost =objectifValues[4];
		 storageCost =objectifValues[5];
		
				
		// Returns true only when the row was appended; false when printing is off or the write
		// fails.
		if(print)
				{
							
				DecimalFormatSymbols ds = new DecimalFormatSymbols(); // To set the location of the point into decimal format
				ds.setDecimalSeparator('.');
				// Up to nine decimals with a point separator whatever the default locale, so
				// numbers never bring commas into CSV columns.
				DecimalFormat dft = new DecimalFormat( "####.#########", ds );
				
					try {
						
						ECfile = new FileWriter(ResultFile,true);
						// Column order follows the header: execution time in milliseconds, then
						// storage, read and write energy, then storage, read and write cost.
						ECfile.append(dcChar.getName()+","+dft.format(execTime)+","+dft.format(ECstorage)+","+dft.format(ECread)+","+dft.format(ECwrite)+","+dft.format(storageCost)+","+dft.format(readCost)+","+dft.format(writeCost)+"\n");
						ECfile.close();
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					
				}
				return false;
		}	
	
	
	/**
	 * Returns the weight array itself, so changes made through it affect later scoring.
	 */
	public double[] getPropVariable()
	{
		return propVariable;
	}

	/**
	 * getIndividualFitness reads one weight per objective value, so the array needs at least two
	 * entries.
	 */
	public void setPropVariable(double[] propVariable)
	{
		this.propVariable = propVariable;
	}

}
