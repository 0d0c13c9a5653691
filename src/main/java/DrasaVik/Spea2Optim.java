package DrasaVik;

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
 * Class to initialize parameters for Spea2 algorithm, create a first set of solutions and execute it 
 *
 */

public class Spea2Optim extends OptimizationAlgorithm{

	/******************************************************************************************************
	 * 										Variables/Parameters										  *
	 ******************************************************************************************************/
	
	/**number of individual to be created at each generation**/
	int populationSize;
	/**size of the final pareto set**/
	int archiveSize;
	/** number of generation of the spea2**/
	int nbGeneration;
	/** number of nearest neighbor to be compared **/
	int NearestN;
	/**to indicate if write optimization process and final result in file**/
	private boolean print;
	/** file to write optimization process**/
	private FileWriter FinalECfile;
	/**file to write final optimization result**/
	protected String FinalResultFile, OptimizationResultFile;
	/**number of iteration of the current optimization**/
	private int Iteration = 0; 
	/**execution time of spea2**/
	private long execTime = 0;
	
	//Objective function variable
	/*** objective function parameter ****/
	ObjectifFunction OF;
	
	/******************************************************************************************************
	 * 										Creation/Initialisation all useful variables				  *
	 ******************************************************************************************************/

	public Spea2Optim(List<Vm> vmlist, List<File> filelist, HashMap<String,Vm> originFileVm,DatacenterReplicaPlacement dcChar) {
		
		/**copying input parameters to variables of this class**/
		super(vmlist, filelist, originFileVm, dcChar);
		this.vmAlgolist = vmlist;
		this.fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		this.dcChar = dcChar;
		
		/**Initializing some datacenter/file/vm informations**/
		this.numNode = vmlist.size();
		this.numFile = filelist.size();
		
		/**setting file name where will be written optimization result**/
		String dcName = dcChar.getName();
		// Drops the last three characters of the datacenter name, and the regex keeps the two
		// directory levels that start with that stem, so the result files sit beside
		// ResultFileOpti.
		dcName = dcName.substring(0,dcName.length()-3);
		// The dcName stem is used as regex text, so any regex metacharacter in it changes the
		// pattern.
		FinalResultFile = dcChar.ResultFileOpti.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/SPEA2.csv");
		OptimizationResultFile = dcChar.ResultFileOpti.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv", "$1/SPEA2"+dcChar.getName()+".csv");
		
		/** true to write optimization process and final result in file**/
		this.print = dcChar.printOpti;
		
		/*** initialize two files that are going to be used to write optimization information **/
		initFinalOptimizationInfoFile();
		initOptimizationInfoFile();
		
		/***initializing parameters of MOEA **/
		setSpea2Variables();
		
	}
	
	/**
	 * Method to initialize values related to the spea2 algorithm
	 */
	private void setSpea2Variables(){
		//minimal number of replica for each file
		this.nbMinReplica = 3;
		//Number of iteration for the algo
        this.nbGeneration = 600;
		//number of individual by generation
		this.populationSize = 60;
		//number of individual taken for next generation
		this.archiveSize = 20;
		
		//Set coefficients of the objective function (read cost and read EC weighted 100, the others 1)
		this.coeffReadCost = 100;
		this.coeffReadEC = 100;
		this.coeffStorageCost = 1;
		this.coeffStorageEC = 1;
		this.coeffWriteCost = 1;
		this.coeffWriteEC = 1;
		
		// The objective function keeps the coefficients it is given here, so it must be rebuilt
		// whenever they change, as setCoeffVariable does.
		OF = new ObjectifFunction(coeffReadCost,coeffWriteCost,
				coeffStorageCost,coeffReadEC,
				coeffWriteEC,coeffStorageEC, this.dcChar,
				originFileVm);
	}
	
	/******************************************************************************************************
	 * 									methods to run the algorithm 									  *
	 ******************************************************************************************************/
	@Override
	public int[][] runningAlgo() {
		
		/**we run the algorithm with an archive size of 10**/
		List<int[][]> listArchiveOrderedIndividuals = runningAlgo(10);
		
		// The returned list is sorted by increasing EC, so element 0 is the individual with the
		// lowest EC in the final archive.
		return listArchiveOrderedIndividuals.get(0);
	}
	
	/**
	 * method to run the algorithm from another place, with archive size as parameter
	 * @param archiveSize
	 * @return
	 */
	public List <int[][]> runningAlgo(int archiveSize) {
		
		long BigStart = System.currentTimeMillis();
		// Generation counter for the main loop.
		int t = 0;    // we start at generation t=0 of the SPEA2 algo
		
		/**variable useful for optimization algorithm parameter**/
		NearestN=(int)Math.floor(Math.sqrt(archiveSize+populationSize)); //see algo for more details
		this.archiveSize=archiveSize;
		// Integer division would make 4/archiveSize zero for any archive larger than 4, so the
		// float cast is needed; with archiveSize 10 the stop probability is 0.4 per rank.
		float prop = 4/(float) archiveSize; //see algo for more details
		
		/**variable of result of algorithm**/
		List<int[][]> listArchiveIndividuals=new ArrayList<int[][]>();  // P

		/****************************************************************************************************
		 * 						Initialization of a set of solution for the algorithm(Pt)					*
		 ****************************************************************************************************/
		    
			List<int[][]> listPopIndividuals = initialPopulationGeneration(vmAlgolist,fileAlgolist);
			

		// Each generation merges the population with the previous archive, selects a new archive
		// by fitness, draws a mating pool from it and builds the next population by crossover or
		// mutation.
		while (t < nbGeneration){
			
			/*****we print some informations to keep waiting tracking during algorithm****/
			if( Math.floorMod(t, 100) == 0){
				System.out.println();
			}
			System.out.print(t+"-");

			/**
			 * We list all individual (Q+Pt) where Q is the previous archive 
			 */
			List<int[][]> listAllIndividuals=new ArrayList<int[][]>();            
			//Adding Pt to (Q+Pt)
			for(int[][]tempInd : listPopIndividuals){
				listAllIndividuals.add(tempInd);
			}
			//Adding Q to (Q+Pt)      
			for(int[][]tempInd : listArchiveIndividuals){
				listAllIndividuals.add(tempInd);
			}

			/*************************************************************************************************
			 *						Compute objective functions for all individual (F for (Q+Pt))			 *
			 *************************************************************************************************/

			List<double[]> listIndividualsOF = getIndividualsObjectifFunction(listAllIndividuals,vmAlgolist,fileAlgolist);
			System.out.println();System.out.print("listIndividualsOF :\t\t");System.out.println(java.lang.Runtime.getRuntime().totalMemory() -  java.lang.Runtime.getRuntime().freeMemory());


			/*************************************************************************************************
			 * 					Compute the fitness of the individual ( fitness calculation)				 *
			 *************************************************************************************************/
			TreeMap<Double,List<int[][]>> fitness = getListOfIndividualFitness(listAllIndividuals,listIndividualsOF,vmAlgolist,fileAlgolist);
			System.out.println();System.out.print("fitness :\t\t\t");System.out.println(java.lang.Runtime.getRuntime().totalMemory() -  java.lang.Runtime.getRuntime().freeMemory());

			
			/*************************************************************************************************
			 *  				We create Qt+1 based on individual in Pt and the best in Qt					  * 
			 *   (fitness is under 1 and best individuals only if size is under archive size)				 *
			 *************************************************************************************************/
			TreeMap<Double,List<int[][]>> listArchiveWithFitness = environmentalSelection(fitness,listAllIndividuals,listIndividualsOF);
			System.out.println();System.out.print("listArchiveWithFitness :\t");System.out.println(java.lang.Runtime.getRuntime().totalMemory() -  java.lang.Runtime.getRuntime().freeMemory());

			// The archive is rebuilt in increasing fitness order because TreeMap iterates its keys
			// in ascending order.
			listArchiveIndividuals = new ArrayList<int[][]>();
			for (Double keyVal:listArchiveWithFitness.keySet()){
				List<int[][]> tempListIndividuals = listArchiveWithFitness.get(keyVal);
				for(int[][] tempIndividual:tempListIndividuals){
					listArchiveIndividuals.add(tempIndividual);
				}
			}
			System.out.println();System.out.print("listArchiveIndividuals :\t");System.out.println(java.lang.Runtime.getRuntime().totalMemory() -  java.lang.Runtime.getRuntime().freeMemory());

			
			/*************************************************************************************************
			 *  			Mating Selection ( Qt+1 from output of environmental selection )				 *
			 *************************************************************************************************/
			List<int[][]> matingIndividuals = getMatingPool(listArchiveWithFitness, prop);
			System.out.println(); System.out.print("matingIndividuals :\t\t"); System.out.println(java.lang.Runtime.getRuntime().totalMemory() -  java.lang.Runtime.getRuntime().freeMemory());

			
			
			/*************************************************************************************************
			 *  				Variation to generate new individual  ( Pt+1)								 * 
			 *************************************************************************************************/

			/*****************************Crossover*************************************************************/
			listPopIndividuals = getVariationPool(matingIndividuals);
			System.out.println(); System.out.print("listPopIndividuals :\t\t"); System.out.println(java.lang.Runtime.getRuntime().totalMemory() -  java.lang.Runtime.getRuntime().freeMemory());
			
			
			execTime = System.currentTimeMillis()-BigStart;
			printOptimizationInfo(listArchiveIndividuals);	
			Iteration++;
			t++;
		}
		
		
		/***************************************************************************************************************
		 * 					End algorithm, get the optimal solutions (order considering 2 objective function)		   *
		 **************************************************************************************************************/

				// getting objective function for final archive (Pareto set)
				List<double[]> listArchiveOriginOF = getIndividualsObjectifFunction(listArchiveIndividuals,vmAlgolist,fileAlgolist);
				List<Double> listArchiveOrderedEC = new ArrayList<Double>();
				List<Double> listArchiveOrderedCost = new ArrayList<Double>();
				List<Double> listArchiveOriginEC= new ArrayList<Double>();	
				for (double[] tempOF:listArchiveOriginOF){
					
		    		double ECVal= tempOF[0];
		    		double CostVal= tempOF[1];
		    		listArchiveOrderedEC.add(ECVal);
		    		listArchiveOrderedCost.add(CostVal);
		    		listArchiveOriginEC.add(ECVal);
		    	}

				//reorder individual to have best EC at first elements
		    	for (int i=0;i<listArchiveOrderedEC.size();i++){
					double currentCost = listArchiveOrderedCost.get(i);
					double currentEC = listArchiveOrderedEC.get(i);
					int [][] currentInd = listArchiveIndividuals.get(i);
					for (int j=0;j<listArchiveOrderedEC.size();j++){
						if (j!=i &&
								(currentCost>listArchiveOrderedCost.get(j) &&
								currentEC>listArchiveOrderedEC.get(j))){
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
		    	
		    	//order individual list based on EC value
		    	Collections.sort(listArchiveOrderedEC);
		    	List<int[][]> listArchiveOrderedIndividuals = new ArrayList<int[][]>();
		    	for (int i=0; i<listArchiveOrderedEC.size(); i++){
		    		// indexOf finds the first unused position holding this EC value; the matched
		    		// slot is then set to -1 so a duplicate EC maps to the next individual instead
		    		// of the same one again.
		    		listArchiveOrderedIndividuals.add(listArchiveIndividuals.get(listArchiveOriginEC.indexOf(listArchiveOrderedEC.get(i))));
		    		// Marking with -1 works only as long as real EC values are never -1.
		    		listArchiveOriginEC.set(listArchiveOriginEC.indexOf(listArchiveOrderedEC.get(i)), -1.0);
		    	}
		    	// This takes the first individual of the EC-sorted list that is returned.
		    	this.finalIndividual = listArchiveOrderedIndividuals.get(0);
		    	printFinalOptimizationInfo(listArchiveOrderedIndividuals);
		    	return listArchiveOrderedIndividuals;
	}


	/******************************************************************************************************
	 * 								Generation of initial set of solution								  *
	 ******************************************************************************************************/
	protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist,List<File> filelist){
		// Replica probabilities rise linearly across the population; with 60 individuals the step
		// is 0.1/61, so they go from about 0.0016 up to about 0.098.
		float stepRandom = 0.1f/(populationSize+1); //we define probability assignment in function of  
		float levelRandom = stepRandom;                     //number of individual
		int [][] individual = new int[numFile][numNode];
		boolean check;
		List<int[][]> listIndividuals = new ArrayList<int[][]>();
		for (int i=0;i<populationSize;i++){
			//Generation of individual having low probability to have replica on node
			do {
				individual = generateRandomIndividual(numNode,numFile,levelRandom);
				check=checkConstraintDc(individual, vmlist,filelist);
			}
			while (check==false);//check if all constraint of the individual are correct (dc constraint + minimal number of replica constraint)

			listIndividuals.add(individual); //add individual to the population
			levelRandom += stepRandom;
		}
		return listIndividuals;		  
	}

	/**
	 * Method that create a random individual solution correct
	 * @param NumberNode
	 * @param Numberfile
	 * @return
	 */
	protected int[][] generateRandomIndividual(int NumberNode,int Numberfile, float proba){
		int [][]individual = new int [Numberfile][NumberNode];
		Random rng = new Random();
		for (int i=0;i<Numberfile;i++){
			int fileCount=0;
			for (int j=0;j<NumberNode;j++){
				float val = rng.nextFloat();
				if (val<proba){ 
					individual[i][j]=1; 
					fileCount++;
				}
				else{
					individual[i][j]=0;
				}
			}
			// Tops up each file row to nbMinReplica distinct nodes; this never ends if numNode is
			// below nbMinReplica.
			while (fileCount<nbMinReplica){
				int chosenVm = rng.nextInt(NumberNode);
				if (individual[i][chosenVm]==0){
					individual[i][chosenVm]=1;
					fileCount++;
				}
			}
		}
		return individual;         
	}

	/******************************************************************************************************
	 *							Computation of the objective function								 	  *
	 ******************************************************************************************************/


	/**
	 * methods to calculate fitness from strength and density
	 * @param listIndividuals
	 * @param listOF
	 * @param vmlist
	 * @param filelist
	 * @return
	 */
	protected TreeMap<Double,List<int[][]>> getListOfIndividualFitness(List<int[][]> listIndividuals,List<double[]> listOF,
			List<Vm> vmlist,List<File> filelist){

		TreeMap<Double,List<int[][]>> fitness = new TreeMap<Double,List<int[][]>>();
		List<Double> listDistance = new ArrayList<Double>();
		List<Integer> listStrength = new ArrayList<Integer>();
		
		//get list of dominant individual id for each individual
		List<List<Integer>> listDominantPerIndividual = new ArrayList<List<Integer>>();
		int i=0;
		List<int[][]> allIndividuals=new ArrayList<int[][]>();
		
		for (int[][]individual:listIndividuals){
			allIndividuals.add(individual);
			listDominantPerIndividual.add(new ArrayList<Integer>());
		}
		//calculation of strength and distance
		for (i=0;i<allIndividuals.size();i++){
			
			int strength =0;
			double[] tempOF;
			double[] currentOF=listOF.get(i);
			List<Double> listCurrentDistance=new ArrayList<Double>();
			for(int j=0; j<allIndividuals.size();j++){	
				if(j!=i){
					tempOF=listOF.get(j);
					// Dominance here is strict on both objectives, EC and cost, both minimized;
					// equal values on either objective give no strength.
					if(currentOF[0]<tempOF[0] && currentOF[1] < tempOF[1]){
						strength=strength+1;
						//add i to list of dominated individual for individual whose id is j
						listDominantPerIndividual.get(j).add(i);
					}
					listCurrentDistance.add(Math.sqrt((Math.pow((currentOF[0]-tempOF[0]),2)+Math.pow((currentOF[1]-tempOF[1]),2))));
				}
			}
			//list of strength
			listStrength.add(strength);
			
			Collections.sort(listCurrentDistance);
			//add the 1/(2+N distance in list for all individuals
			listDistance.add(1/(listCurrentDistance.get(NearestN)+2));
		}
	    
		//Calculation of fitness from strength and density (distance)
		for(int idCurrent=0;idCurrent<allIndividuals.size();idCurrent++){
			int strength = 0;
			
			//list of dominant individual id for individual idCurrent
			List<Integer> dominateCurrent = listDominantPerIndividual.get(idCurrent);
			
			//Calculate total strength
			for (Integer idDom:dominateCurrent){					
				strength = strength+listStrength.get(idDom);
			}
			
			
			
			//adding fitness value to list
			if(fitness.containsKey(strength + listDistance.get(idCurrent))){
				fitness.get(strength + listDistance.get(idCurrent)).add(allIndividuals.get(idCurrent));
			}else{
				fitness.put(strength + listDistance.get(idCurrent), new ArrayList<int[][]>());
				fitness.get(strength + listDistance.get(idCurrent)).add(allIndividuals.get(idCurrent));

			}
		}
		return fitness;
	}



	/**
	 * method to compute objective function (Emin and Costmin) for each individual
	 * @param listIndividual
	 * @param vmlist
	 * @param filelist
	 * @return
	 */
	protected List<double[]> getIndividualsObjectifFunction(List<int[][]> listIndividual,List<Vm> vmlist,List<File> filelist){
		int i;
		List<double[]> listObjectifFunction = new ArrayList<double[]>();
		for (i=0;i<listIndividual.size();i++){
			listObjectifFunction.add(objectifFunction(listIndividual.get(i),vmlist,filelist));
		}
		return listObjectifFunction;                              
	}

	/**
	 * computation of global objective function from an individual
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return
	 */
	protected double[] objectifFunction (int[][]individual,List<Vm> vmlist,List<File> filelist){
		double ECread, ECwrite, ECstorage, readCost, writeCost, storageCost;
		double [] globalObjectifValues = new double[2];
		
		//computation objective function considering dc parameters
		double [] objectifValues = OF.objectifFunctionComputation(individual,vmlist,filelist,vmAlgolist);
		//get different objective value result and dc comparison coefficient
		ECread 		= objectifValues[0];
		ECwrite 	= objectifValues[1];
		ECstorage 	= objectifValues[2];
		readCost	= objectifValues[3];
		writeCost	= objectifValues[4];
		storageCost	= objectifValues[5];
		// The float casts round each component to single precision before weighting, in the same
		// way as the print methods, so logged totals match the values optimized.
		double currentCostRead = (float) readCost;
		double currentCostWrite = (float) writeCost;
		double currentCostStorage = (float) storageCost;
		double currentECRead = (float) ECread;
		double currentECWrite = (float) ECwrite;
		double currentECStorage = (float) ECstorage;				
		
		//calculation of final objective function
		double totalCost = currentCostRead* coeffReadCost + currentCostStorage* coeffStorageCost + currentCostWrite* coeffWriteCost;
		double totalEC = currentECRead* coeffReadEC + currentECStorage* coeffStorageEC + currentECWrite* coeffWriteEC;

		// Index 0 is the total EC and index 1 the total cost; the dominance, distance and final
		// ordering code relies on this order.
		globalObjectifValues[0] = totalEC;
		globalObjectifValues[1] = totalCost;
		return globalObjectifValues;
	}

	/******************************************************************************************************
	 *						    Environemental selection of best Archive							 	  *
	 ******************************************************************************************************/

	/**
	 * we take best individual for the next generation until we have archive size
	 * (filling with worse individuals if under archive size, truncating by distance if over)
	 * @param fitness
	 * @param listIndividual
	 * @param listIndividualOF
	 * @return
	 */
	protected TreeMap<Double,List<int[][]>> environmentalSelection(TreeMap<Double,List<int[][]>> fitness,List<int[][]> listIndividual,List<double[]> listIndividualOF){
		//we create a list of archive, and objective function variables
		List<int[][]> listArchiveIndividuals = new ArrayList<int[][]>();
		List<double[]> listArchIndOF = new ArrayList<double[]>();
		List<Double> listArchIndFit = new ArrayList<Double>();
		TreeMap<Double,List<int[][]>> listArchiveWithFitness=new TreeMap<Double,List<int[][]>>();

		//get best individual with fitness < 1
		for (Double fitnessKey:fitness.keySet()){
			// Fitness below 1 means no other individual strictly dominates this one, so these are
			// the nondominated individuals of this generation.
			if (fitnessKey<1){
				List<int[][]> currentIndividualsKey = fitness.get(fitnessKey);
				for (int[][]currentIndividual:currentIndividualsKey){

					//copying individual to avoid using same object
					int [][] tempIndividual = new int[numFile][numNode];  
					for (int i=0;i<numFile;i++){
						for (int j=0;j<numNode;j++){
							tempIndividual[i][j]=currentIndividual[i][j];
						}
					}

					//test if individual is already in archive, and add it if not
					boolean alreadyIn = alreadyExist(tempIndividual,listArchiveIndividuals);				
					if (alreadyIn==false){
						// The index is needed to look up this individual's objectives in
						// listIndividualOF, which is kept in the same order as listIndividual.
						int idIndividual = getIdIndividualInList(tempIndividual,listIndividual );
						//we add individual and it's parameters for the next generation
						listArchiveIndividuals.add(tempIndividual);
						listArchIndOF.add(listIndividualOF.get(idIndividual));
						listArchIndFit.add(fitnessKey);
					}
				}
			}
		}

		
		//Start Special case 1 to manage situation where number of fitness is under archiveSize
		
		if(listArchiveIndividuals.size()<archiveSize){
			int idKey=0;
			List<Double> keyList = new ArrayList<Double>();
			//get a list of fitness and sort it
			for (Double keyVal:fitness.keySet()){
				keyList.add(keyVal);
			}

			//Add individual to the Archive until archive size if not reached
			while(listArchiveIndividuals.size() < archiveSize){
				if (idKey == keyList.size()){
					System.out.println(listArchiveIndividuals);
					System.out.println(fitness);
					System.out.println("POUET");
					break;
				}

				//add fitness information to archive list
				double currentValue = keyList.get(idKey);
				if (currentValue>=1){

					List<int[][]> currentIndividualsKey = fitness.get(currentValue);
					for (int[][]currentIndividual:currentIndividualsKey){
						//copying individual to avoid using same object
						int [][] tempIndividual = new int[numFile][numNode];  

						for (int i=0;i<numFile;i++){
							for (int j=0;j<numNode;j++){
								tempIndividual[i][j]=currentIndividual[i][j];
							}
						}

						//test if individual is already in archive, and add it if not
						boolean alreadyIn = alreadyExist(tempIndividual,listArchiveIndividuals);				
						if (alreadyIn==false){
							int idIndividual = getIdIndividualInList(tempIndividual,listIndividual );
							//we add individual and it's parameters for the next generation
							listArchiveIndividuals.add(tempIndividual);
							listArchIndOF.add(listIndividualOF.get(idIndividual));
							listArchIndFit.add(currentValue);
						}
					}
				}
				idKey=idKey+1;
			}

		}
		//End special case 1

		/***Special case 2: nunber of individual greater than archive size, thus we sort by distance*****/

		if(listArchiveIndividuals.size()>archiveSize){
			// Truncation removes, one at a time, the individual whose nearest neighbor is closest
			// in objective space, and repeats until archiveSize is reached.
			do{
				//Calculate the distance between everyone
				double [][]listDistIndiv = new double[listArchiveIndividuals.size()][listArchiveIndividuals.size()-1];
				int k=0;
				for (int i =0; i<listArchiveIndividuals.size();i++){
					List<Double> listCurrentDistance = new ArrayList<Double>();
					double[] tempOF;
					double[] currentOF= listArchIndOF.get(i);

					for(int j=0; j<listArchiveIndividuals.size();j++){
						if(i != j){
							tempOF=listArchIndOF.get(j);
							listCurrentDistance.add(Math.sqrt((Math.pow((currentOF[0]-tempOF[0]),2)+Math.pow((currentOF[1]-tempOF[1]),2))));
						}
					}
					Collections.sort(listCurrentDistance);
					for (int j=0;j<listCurrentDistance.size();j++){
						listDistIndiv[i][j] = listCurrentDistance.get(j);
					}

				}

				//we check which individual is the closest to an other individual
				double Minimum=-1;
				List<Integer> times =new ArrayList<Integer>();
				for (int i =0; i<listArchiveIndividuals.size();i++){

					// Collects every individual tied for the smallest distance at neighbor rank k.
					if (Minimum<0 || times.size()==0){
						Minimum = listDistIndiv[i][k];
						times = new ArrayList<Integer>();
						times.add(i);                         
					}
					else{
						if(listDistIndiv[i][k]<Minimum){
							Minimum = listDistIndiv[i][k];
							times = new ArrayList<Integer>();
							times.add(i); 
						}else if (listDistIndiv[i][k]==Minimum){
							times.add(i); 
						}

					}                                
				}

				//we remove the individual that is the nearest
				if(times.size()==1){
					List<int[][]> newListArchiveIndividualsList=new ArrayList<int[][]>();
					List<double[]> newListArchIndOF=new ArrayList<double[]>();
					List<Double> newListArchIndFit=new ArrayList<Double>();
					for (int i=0; i<listArchiveIndividuals.size();i++){
						if (i!=times.get(0)){
							newListArchiveIndividualsList.add(listArchiveIndividuals.get(i));
							newListArchIndOF.add(listArchIndOF.get(i));
							newListArchIndFit.add(listArchIndFit.get(i));
						}
					}
					listArchiveIndividuals = newListArchiveIndividualsList;
					listArchIndOF = newListArchIndOF;
					listArchIndFit = newListArchIndFit;
				}else{
					//In case there is two individuals as closer in distance, we count to find the second, the third...
					k=k+1;
					double MinimumBis=-1;
					do{
						MinimumBis=-1;
						List<Integer> timesBis=new ArrayList<Integer>();
						for (Integer keyMin: times){
							if (MinimumBis==-1){
								MinimumBis = listDistIndiv[keyMin][k];
								timesBis.add(keyMin); 
							}else if (MinimumBis > listDistIndiv[keyMin][k]){
								MinimumBis = listDistIndiv[keyMin][k];
								timesBis = new ArrayList<Integer>();
								timesBis.add(keyMin); 
							}else if (MinimumBis == listDistIndiv[keyMin][k]){
								timesBis.add(keyMin); 
							}
						}
						k=k+1;
						times = timesBis;
					}while(times.size()>1 && k<listDistIndiv[0].length);

					//if there is only one left, we delete it
					List<int[][]> newListArchiveIndividualsList=new ArrayList<int[][]>();
					List<double[]> newListArchIndOF=new ArrayList<double[]>();
					List<Double> newListArchIndFit=new ArrayList<Double>();
					for (int i=0; i<listArchiveIndividuals.size();i++){
						if (i!=times.get(0)){
							newListArchiveIndividualsList.add(listArchiveIndividuals.get(i));
							newListArchIndOF.add(listArchIndOF.get(i));
							newListArchIndFit.add(listArchIndFit.get(i));
						}
					}
					listArchiveIndividuals = newListArchiveIndividualsList;
					listArchIndOF = newListArchIndOF;
					listArchIndFit = newListArchIndFit;
				}
			}while(listArchiveIndividuals.size()>archiveSize);//we reiterate until the number of individual is at the archive size
		}
		/***End Special case 2***/

		// change new archive variable to treemap used for mating selection
		for (int i=0;i<listArchiveIndividuals.size();i++){
			// The result is regrouped by fitness so mating selection can pick rank by rank.
			if (!listArchiveWithFitness.containsKey(listArchIndFit.get(i))){
				listArchiveWithFitness.put(listArchIndFit.get(i), new ArrayList<int[][]>());
			}
			listArchiveWithFitness.get(listArchIndFit.get(i)).add(listArchiveIndividuals.get(i));
		}

		return listArchiveWithFitness;
	}


	/******************************************************************************************************
	 *						    		methods to check individual											  *														
	 ******************************************************************************************************/
	/**
	 * method to compare two individual
	 * @param ind1
	 * @param ind2
	 * @return
	 */
	protected boolean isSameIndividuals(int[][] ind1, int[][] ind2){

		// Two individuals are the same only when every file row matches, comparing only the first
		// numFile rows.
		boolean isSame =false;
		int totalSame =0;
		for (int idFile=0;idFile<numFile;idFile++){
			int [] ind1File = ind1[idFile];
			int [] ind2File = ind2[idFile];

			if(Arrays.equals(ind1File, ind2File)){
				totalSame ++;
			}
		}
		if(totalSame==numFile){
			isSame=true;
		}
		return isSame;
	}

	/**
	 * methods to check if individual already exist in listToCompare (archive)
	 * @param individual
	 * @param listToCompare
	 * @return
	 */
	protected boolean alreadyExist(int[][] individual,List<int[][]> listToCompare){
		boolean alreadyIn=false;
		// The scan stops at the first match.
		for(int idIndividual=0;alreadyIn==false && idIndividual< listToCompare.size();idIndividual++){
			int[][] individualInArch=listToCompare.get(idIndividual);
			alreadyIn = isSameIndividuals(individual, individualInArch);
		}
		return alreadyIn;
	}

	/**
	 * method to get individual id from a list of individual
	 * @param individual
	 * @param listToCompare
	 * @return
	 */
	protected int getIdIndividualInList(int [][]individual, List<int[][]> listToCompare){
		int idIndividual=0;
		boolean alreadyIn=false;

		while(alreadyIn==false && idIndividual< listToCompare.size()){
			int[][] individualInArch=listToCompare.get(idIndividual);
			int totalSame=0;

			for (int idFile=0;idFile<numFile;idFile++){
				int[] fileArch = individualInArch[idFile];
				int[] fileCurrent = individual[idFile];

				if(Arrays.equals(fileArch, fileCurrent)){
					totalSame++;
				}

			}

			if(totalSame==numFile){
				alreadyIn=true;
			}
			idIndividual++;
		}
		// The loop has already advanced past the match, so 1 is subtracted; when no match is found
		// this returns size-1, not a missing marker.
		return  idIndividual-1;
	}

	/******************************************************************************************************
	 *						    				Mating Selection		
	 *					    	(Qt+1 from output of environmental selection
	 *							Qt is the mating pool)
	 * For each individual of the population, a fitness rank j is drawn (each step
	 * stops with probability prop), then a random individual having this fitness
	 * (modulo the number of fitness values) is copied into the mating pool
	 * @param listArchiveWithFitness
	 * @param prop
	 * @return
	 */
	protected List<int[][]> getMatingPool(TreeMap<Double,List<int[][]>> listArchiveWithFitness, float prop){
		
		//We create list for the variable which will get the individual that will generate new individual in Spea2
		List<int[][]> matingPool = new ArrayList<int[][]>();
		List<Double> keyList = new ArrayList<Double>();
		Random rng = new Random();
		//we sort the key (fitness) to get the best one first
		for(Double keyVal:listArchiveWithFitness.keySet()){
			keyList.add(keyVal);
		}
		for (int i=0;i<populationSize;i++){
			//mating pool per individual
			int j=0;
			boolean found=false;
			// Each try stops with probability prop, so j follows a geometric distribution: low
			// fitness ranks are chosen most often; with prop 0.4, rank 0 is chosen with
			// probability 0.4 and rank 1 with 0.24.
			while(found==false){
				//choice of individual with its fitness
				float rngFloat = rng.nextFloat();
				if (rngFloat<prop){
					found =true;
				}else{
					j++;
				}
			}
			
			//extracting individual (best one) to mating pool
			int [][] tempInd = new int[numFile][numNode];  
			// floorMod wraps j back into the range of existing fitness keys, so a long run of
			// misses starts again from the best rank.
			int sizeCurrentKey = listArchiveWithFitness.get(keyList.get(Math.floorMod(j, keyList.size()))).size();
			int rngInt = rng.nextInt(sizeCurrentKey);
			int[][] currentInd=listArchiveWithFitness.get(keyList.get(Math.floorMod(j, keyList.size()))).get(rngInt);

			//first copy to make sure we copy it and no just reference will be used
			for (int iBis=0;iBis<numFile;iBis++){
				for (int jBis=0;jBis<numNode;jBis++){
					tempInd[iBis][jBis]=currentInd[iBis][jBis];
				}
			}
			matingPool.add(tempInd);			
		}
		
		return matingPool;

	}

	/******************************************************************************************************
	 *						   		Pt+1 Generation by variation Pt+1 
	 *								Crossover and Mutation functions
	 *
	 *	Individuals of the mating pool are taken two by two;
	 *	if both are identical, each undergoes bit-flipping mutation until it meets the constraints,
	 *	else files are exchanged between them (crossover)
	 * @param matingPool
	 * @return
	 */
	protected List<int[][]> getVariationPool(List<int[][]> matingPool){
		
		/***create list variable we are going to use for the loop****/
		List<int[][]> listPopIndividuals=new ArrayList<int[][]>();                         
		
		Random rng = new Random();
		// On average about 3 bits are flipped in each file row.
		float propFile = 3f/numNode; // proba of modifying element per file from individual
		
		int idInd =0;
		
		// Pairs are formed from positions 2i and 2i+1; with an odd populationSize the last mating
		// entry is dropped and the next population is one short.
		while (idInd<(populationSize/2)){
			int [][] ind1 = matingPool.get(idInd*2); //we get two individual to generate quew(Pt+1) from each individual
			int [][] ind2 = matingPool.get((idInd*2)+1);
			
			//calculation to know if same individual. if same, will use the mutation else crossover
			boolean isSame = isSameIndividuals(ind1, ind2);
			boolean ConstraintCheckind1, ConstraintCheckind2;
			// Crossover of two identical parents would reproduce them, so mutation is applied to
			// both instead.
			if(isSame){
				//if same, modify individual 1 and check if it's correct(by checking number of node at least and avoiding empty node
				do{
					for (int idFile=0;idFile<numFile;idFile++){
						for (int idNode=0;idNode<numNode;idNode++){
							// select if modification happens or not depending on a probability
							float rngFloat = rng.nextFloat();
							// The mutation works on the mating-pool copy in place; if the
							// constraints fail, more bits are flipped on top of the previous
							// attempt instead of starting again from the parent.
							if(rngFloat<propFile){
								//if yes, the bit is flipped (0 becomes 1 and 1 becomes 0)
								ind1[idFile][idNode] = (Math.floorMod(ind1[idFile][idNode]+1, 2));
							}
						}
					}
					ConstraintCheckind1 = checkConstraintDc(ind1, vmAlgolist,fileAlgolist);
				}while (ConstraintCheckind1==false);

				do{
					//same as above for individual 2
					for (int idFile=0;idFile<numFile;idFile++){
						for (int idNode=0;idNode<numNode;idNode++){
							float rngFloat = rng.nextFloat();
							if(rngFloat<propFile){
								ind2[idFile][idNode] = (Math.floorMod(ind2[idFile][idNode]+1,2));
							}
						}
					}
					ConstraintCheckind2 = checkConstraintDc(ind2, vmAlgolist,fileAlgolist);
				}while (ConstraintCheckind2==false);	

			}
			//crossover file instead of element to make sure constraints related to the file is corrects
			else{
				//if individual 1 and 2 are different, crossover
				for (int idFile=0;idFile<numFile;idFile++){
					boolean rngBool = rng.nextBoolean();
					if(rngBool){
						// Rows are swapped by reference; this is only safe because each
						// mating-pool entry is its own copy.
						int[] saveFile=ind1[idFile]; // permutation between individual 1 and 2
						ind1[idFile]=ind2[idFile];
						ind2[idFile]=saveFile;
					}
				}
			}
			//Adding individual (Pt+1)
			listPopIndividuals.add(ind1);
			listPopIndividuals.add(ind2);
			idInd++;
		}
		
		return listPopIndividuals;

		
	}
	
	
	/**
	 * Method to get mutaded individual (not called in this class)
	 * @param listIndividual
	 * @param vmList
	 * @param fileList
	 * @param t
	 * @return
	 */
	protected List<int[][]> mutationOfPopulation(TreeMap<Double,int [][]> listIndividual, List<Vm> vmList, List<File> fileList, int t){
		List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
		int nonUni = 1;
		Random rng = new Random();
		for (Double fitness:listIndividual.keySet()){
			int [][] individual = listIndividual.get(fitness);
			
			int [][] tempInd=new int[numFile][numNode]; //first copy to make sure we copy it and not copy the reference
			for (int i=0;i<numFile;i++){
				for (int j=0;j<numNode;j++){
					tempInd[i][j]=individual[i][j];
				}
			}
			individual=tempInd;
			for (int i=0;i<numFile;i++){
				for (int j=0;j<numNode;j++){
					// non-uniform mutation probability, decreasing with fitness and with the generation
					double pm = Math.exp(-1*fitness)*(1-Math.pow(rng.nextFloat(), Math.pow(1-(double) t/nbGeneration, nonUni)));
					if (pm>=0.5){
						individual[i][j]=Math.abs(individual[i][j]-1);
					}
				}
			}
			mutatedIndividuals.add(individual);
		}

		return mutatedIndividuals;
	}
	
	/******************************************************************************************************
	 *						   				constraint checkers											  *														
	 ******************************************************************************************************/

	/**
	 * method to check if one individual is corrects or not (dc constraint validation)
	 * @param individual
	 * @param vmlist
	 * @param filelist
	 * @return
	 */
	protected boolean checkConstraintDc(int[][] individual,List<Vm> vmlist,List<File> filelist){

		boolean check=false;

		for(int i=0;i<numFile;i++){
			int nbReplica=0;
			for (int j=0;j<numNode;j++){
				if (individual[i][j]==1){nbReplica=nbReplica+1;}
			}
			// A file with fewer than nbMinReplica replicas, or with a replica on every node, makes
			// the individual invalid.
			if (nbReplica<nbMinReplica || nbReplica==numNode){
				return check;
			}
		}
		check = true;
		return check;
	}


	/******************************************************************************************************
	 *						    			Getters/setters/initialization  								  *														
	 ******************************************************************************************************/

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

	@Override
	public void setCoeffVariable(double[] coeffObjFun){
		super.setCoeffVariable(coeffObjFun);
		// The ObjectifFunction is rebuilt so the new coefficients take effect in objective
		// evaluation as well as in the weighted totals.
		OF = new ObjectifFunction(coeffReadCost,coeffWriteCost,
				coeffStorageCost,coeffReadEC,
				coeffWriteEC,coeffStorageEC, this.dcChar,
				this.originFileVm);
	}

	protected void initFinalOptimizationInfoFile(){
		//we create file where we going to write optimization info
		if (print){
			try {
				java.io.File file = new java.io.File(FinalResultFile);
				// The header is written only when the file is new; later runs append to it.
				if(!file.exists()) {
					FinalECfile = new FileWriter(FinalResultFile);
					FinalECfile.append("DC,FInd,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite,totalEC,totalCost"+"\n");
					FinalECfile.close();
				}

			} catch (IOException e) {	
				e.printStackTrace();
			}
		}
	}
	
	protected void initOptimizationInfoFile(){
		//we create file where we going to write optimization info
		if (print){
			try {
				java.io.File file = new java.io.File(OptimizationResultFile);
				if(!file.exists()) {
					FinalECfile = new FileWriter(OptimizationResultFile);
					FinalECfile.append("iter,individual,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite,"
							+ "coeffECStorage,coeffECRead,coeffECWrite,coeffCostStorage,coeffCostRead,coeffCostWrite,totalEC,totalCost"+"\n");
					FinalECfile.close();
				}
			} catch (IOException e) {	
				e.printStackTrace();
			}			
		}
	}


	/****************************************************
	 * 						Prints						*
	 ****************************************************/
	
	/**
	 * methods to print optimization informations
	 * @param listArchiveOrderedIndividuals
	 * @return
	 */
	public boolean printFinalOptimizationInfo(List <int[][]> listArchiveOrderedIndividuals){
		int id=0;
		for(int[][] finalIndividual : listArchiveOrderedIndividuals){
			double ECread, ECwrite, ECstorage, readCost, writeCost, storageCost;

			//get individual objective function
			double [] objectifValues = OF.objectifFunctionComputation(finalIndividual,vmAlgolist,fileAlgolist,vmAlgolist);
			ECread 		= objectifValues[0];
			ECwrite 	= objectifValues[1];
			ECstorage 	= objectifValues[2];
			readCost	= objectifValues[3];
			writeCost	= objectifValues[4];
			storageCost	= objectifValues[5];
			double currentCostRead = (float) readCost;
			double currentCostWrite = (float) writeCost;
			double currentCostStorage = (float) storageCost;
			double currentECRead = (float) ECread;
			double currentECWrite = (float) ECwrite;
			double currentECStorage = (float) ECstorage;
			double totalCost = currentCostRead* coeffReadCost + currentCostStorage* coeffStorageCost + currentCostWrite* coeffWriteCost;
			double totalEC = currentECRead* coeffReadEC + currentECStorage* coeffStorageEC + currentECWrite* coeffWriteEC;


			if (print){
				//write informations to Final file
				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				DecimalFormat dft = new DecimalFormat("####.#########",ds);
				try {
					// The file is opened in append mode for each row and closed right away, so
					// rows from earlier runs are kept.
					FinalECfile = new FileWriter(FinalResultFile,true);
					FinalECfile.append(dcChar.getName()+","+id+","+dft.format(execTime)+","+dft.format(currentECStorage)+","+dft.format(currentECRead)
					+","+dft.format(currentECWrite)+","+dft.format(currentCostStorage)+","+dft.format(currentCostRead)
					+","+dft.format(currentCostWrite)+","+dft.format(totalEC)+","+dft.format(totalCost)
					+"\n");
					FinalECfile.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Stops at the first failed write and returns false; earlier rows are already
					// written.
					return false;
				}
			}
			id++;
		}
		return true;
	}
	
	/**
	 * method to print optimisation result of spea2 on each generation
	 * @param finalListIndividuals
	 * @return
	 */
	public boolean printOptimizationInfo(List <int[][]> finalListIndividuals){
		
		boolean printed = true;
		
		//get all Individual(final archive) to write them in a file
		if (print){
			for(int i=0; i<finalListIndividuals.size();i++){		
				
				// get objective function variable of each individual
				int [][] individual = finalListIndividuals.get(i);
				double ECread, ECwrite, ECstorage, readCost, writeCost, storageCost;
				double [] objectifValues = OF.objectifFunctionComputation(individual,vmAlgolist,fileAlgolist,vmAlgolist);
				ECread 		= objectifValues[0];
				ECwrite 	= objectifValues[1];
				ECstorage 	= objectifValues[2];
				readCost	= objectifValues[3];
				writeCost	= objectifValues[4];
				storageCost	= objectifValues[5];
				double currentCostRead = (float) readCost;
				double currentCostWrite = (float) writeCost;
				double currentCostStorage = (float) storageCost;
				double currentECRead = (float) ECread;
				double currentECWrite = (float) ECwrite;
				double currentECStorage = (float) ECstorage;
				double totalCost = currentCostRead* coeffReadCost + currentCostStorage* coeffStorageCost + currentCostWrite* coeffWriteCost;
				double totalEC = currentECRead* coeffReadEC + currentECStorage* coeffStorageEC + currentECWrite* coeffWriteEC;
	
				// number format with '.' as decimal separator
				DecimalFormatSymbols ds = new DecimalFormatSymbols();
				ds.setDecimalSeparator('.');
				DecimalFormat dft = new DecimalFormat("####.#########",ds);
				
				//write results into optimization files
				try {	
					FinalECfile = new FileWriter(OptimizationResultFile,true);
					FinalECfile.append(dft.format(Iteration)+","+ dft.format(i)+","
								+dft.format(currentECStorage)+","+dft.format(currentECRead)+","+dft.format(currentECWrite)
								+","+dft.format(currentCostStorage)+","+dft.format(currentCostRead)+","+dft.format(currentCostWrite)
								+","+dft.format(coeffStorageEC)+","+dft.format(coeffReadEC)+","+dft.format(coeffWriteEC)
								+","+dft.format(coeffStorageCost)+","+dft.format(coeffReadCost)+","+dft.format(coeffWriteCost)
								+","+dft.format(totalEC)+","+dft.format(totalCost)+"\n");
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
