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

public class GAOptimizationDCEpsCons extends OptimizationAlgorithm {
    /**
     * Hard cap on generations across both phases; it also sets the decay rate of the mutation
     * probability.
     */
    private int numberGeneration;
    /**
     * Number of deep copies made of each surviving individual per generation.
     */
    private int cloneRate;
    /**
     * Size of the initial population and of every population rebuilt by individualsSelection.
     */
    private int populationSize;
    /**
     * Exponent applied to (1 - t/numberGeneration) in the mutation probability; larger values make
     * mutation fade sooner.
     */
    private int nonUni;
    private float percSupp; //percentage of supression before the cloning at each iteration

    /**
     * EC = energy consumption, Cost = Cost of transaction
     */
    private double currentECStorage = 0;
    private double currentECRead = 0;
    private double currentECWrite = 0;

    private double currentCostStorage = 0;
    private double currentCostRead = 0;
    private double currentCostWrite = 0;

    private double totalCost = 0;
    private double totalEC = 0;

    private long execTime = 0;

    /**
     * CSV path for the one summary row written after a run; derived from the datacenter's
     * ResultFileOpti in the constructor.
     */
    protected String FinalResultFile;
    //Optimization results file
    protected String OptimizationResultFile;
    /**
     * Count of completed generations, written as the first column of each per-individual row, so
     * the first block of rows is labelled 1.
     */
    private int Iteration = 0;
    //Does the algo have to print the result or not?
    private boolean print;
    //Fichiers d'écritures
    private FileWriter FinalECfile;
    private double[] propVariable = new double[2]; //repartition of apportation of the TOF according to a kind
    //just to have the number of nodes and file
    private int numFile; //number of file in the datacenter
    private int numNode; //number of node in the datacenter
    /**
     * Upper bound on the unweighted sum of read, write and storage cost; an individual whose sum
     * is at most this value meets the epsilon constraint.
     */
    private double objFunConstraint;
    private List<Vm> vmAlgolist;
    private List<File> fileAlgolist;
    HashMap<String, Vm> originFileVm; //first assignement of a file to a vm
    private DatacenterHet dcChar; //characteristic of the original datacenter
    private int nbMinReplica; //number minimum of replica of a file in a datacenter
    int[][] finalIndividual; //the best individual found after the termination of the algorithm
    private ObjectifFunction OF;

    /**
     * dcChar and originFileVm are stored before setGAVariables runs, because the ObjectifFunction
     * built there receives both; reversing the order would hand it nulls.
     */
    public GAOptimizationDCEpsCons(List<Vm> vmlist,List<File> filelist, HashMap<String, Vm> originFileVm, DatacenterReplicaPlacement dcChar) {
        super(vmlist,filelist,originFileVm, dcChar);
        this.vmAlgolist = vmlist;
        this.fileAlgolist = filelist;
        this.originFileVm = originFileVm;
        this.dcChar = dcChar;
        this.objFunConstraint = 11.5;
        this.numNode = vmlist.size();
        this.numFile = filelist.size();
        this.finalIndividual = new int[this.numFile][this.numNode];
        this.setGAVariables();        

        String dcName = dcChar.getName();
        // Drops the last three characters of the datacenter name; the shortened name anchors the
        // regex that rewrites the result file path.
        dcName = dcName.substring(0,dcName.length()-3);
        // The regex keeps the part of the path from the shortened datacenter name through the next
        // directory and replaces the trailing file name with GAOpti.csv. If the pattern does not
        // match, replaceAll leaves the path unchanged.
        this.FinalResultFile = dcChar.ResultFileOpti.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/GAOpti.csv");
        this.OptimizationResultFile = dcChar.ResultFileOpti.replaceAll("("+dcName+"\\w*/\\w*)/\\w*.csv","$1/GAOpti"+dcChar.getName()+".csv");

        this.print = dcChar.printOpti;
        System.out.println(this.FinalResultFile);
        // Both header writers run here, so the files exist before runningAlgo starts appending
        // rows.
        this.initFinalOptimizationInfoFile();
        this.initOptimizationInfoFile();
    }

    /**
     * The coeff* fields are inherited. The ObjectifFunction is built last, so it receives the
     * coefficient values set just above.
     */
    private void setGAVariables() {
        this.nbMinReplica = 3;
        this.percSupp = 0.05F;
        this.numberGeneration = 600;
        this.cloneRate = 10;
        this.populationSize = 20;
        this.nonUni = 2;
        this.propVariable[0] = 0.20F;
        this.propVariable[1] = 0.8F;
        this.coeffReadCost = 1000F;
        this.coeffReadEC = 0.05;
        this.coeffStorageCost = 1000F;
        this.coeffStorageEC = 1F;
        this.coeffWriteCost = 1F;
        this.coeffWriteEC = 0.01;
        this.OF = new ObjectifFunction(this.coeffReadCost, this.coeffWriteCost, this.coeffStorageCost, this.coeffReadEC, this.coeffWriteEC, this.coeffStorageEC, this.dcChar, this.originFileVm);
    }

    /**
     * Returns the individual with the highest cost-only fitness in the final population. Phase one
     * stops as soon as at least one individual passes both the replica rule and the cost cap, or
     * when numberGeneration is reached. Phase two only runs if generations remain.
     */
    @Override
    public int[][] runningAlgo(){
        int t = 0; //keep track of the number of generation
        long BigStart = System.currentTimeMillis();        
        List<int[][]> finalListIndividuals = this.initialPopulationGeneration(vmAlgolist, fileAlgolist); //start of the algo
        //First constraint and one of the two goals we want to prioritize
        while(t < this.numberGeneration && this.checkFeasibilityPopNewConstraint(finalListIndividuals,vmAlgolist,fileAlgolist).size()==0){
            System.out.print(t+"-");
            if(Math.floorMod(t, 100)==0){
                System.out.println();
            }
            TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitness(finalListIndividuals,vmAlgolist,fileAlgolist);
            TreeMap<Double, int[][]> listHighIndividual = this.suppressIndividuals(fitness1);
            // Cloning deep-copies the arrays, so the mutation that follows changes only the
            // copies. The unmutated parents in listHighIndividual can therefore still compete in
            // selection.
            TreeMap<Double, int[][]> clonedIndividuals = this.cloneIndividuals(listHighIndividual);
            List<int[][]> mutatedIndividuals = this.mutationOfPopulation(clonedIndividuals, vmAlgolist, fileAlgolist, t);
            // Phase one filters mutants only by the replica rule, so individuals above the cost
            // cap still survive.
            List<int[][]> feasibleIndividuals = this.checkFeasibilityPop(mutatedIndividuals,vmAlgolist,fileAlgolist);
            TreeMap<Double, int[][]> fitness2 = this.getListOfIndividualFitness(feasibleIndividuals,vmAlgolist,fileAlgolist);
            TreeMap<Double,int[][]> listHighFeasibleIndividuals = this.suppressIndividuals(fitness2);
            finalListIndividuals = this.individualsSelection(listHighIndividual, listHighFeasibleIndividuals,vmAlgolist,fileAlgolist);
                
            this.Iteration = this.Iteration + 1;
            t++;
            this.printOptimizationInfo(finalListIndividuals);
        }
        System.out.println("\nReached Constraint at :"+t);
        if(t<this.numberGeneration){
            //Transition from first constraint to new constraint : epsilon constrant
            finalListIndividuals = this.checkFeasibilityPopNewConstraint(finalListIndividuals,vmAlgolist,fileAlgolist); //check the population to find individuals feasible with the new constraint
            this.propVariable[0] = 0.99;
            this.propVariable[1] = 0.01;
            while(t<this.numberGeneration){
                System.out.print(t+"-");
            if(Math.floorMod(t, 100)==0){
                System.out.println();
            }
                TreeMap<Double,int[][]> fitness1 = this.getListOfIndividualFitnessNewConstraint(finalListIndividuals,vmAlgolist,fileAlgolist);
                TreeMap<Double,int[][]> listHighIndividual = this.suppressIndividuals(fitness1);
                TreeMap<Double,int[][]> clonedIndividuals = this.cloneIndividuals(listHighIndividual);
                List<int[][]> mutatedIndividuals = this.mutationOfPopulation(clonedIndividuals, vmAlgolist, fileAlgolist,t);
                // In this phase the mutants must satisfy the cost cap as well as the replica rule.
                List<int[][]> feasibleIndividuals = this.checkFeasibilityPopNewConstraint(mutatedIndividuals,vmAlgolist,fileAlgolist);
                //the population is only renewed when some mutated individuals are feasible
                if(!feasibleIndividuals.isEmpty()){
                    TreeMap<Double,int[][]> fitness2 = this.getListOfIndividualFitnessNewConstraint(feasibleIndividuals,vmAlgolist,fileAlgolist);
                    TreeMap<Double,int[][]> listHighFeasibleIndividuals = this.suppressIndividuals(fitness2);
                    finalListIndividuals = this.individualsSelection(listHighIndividual, listHighFeasibleIndividuals,vmAlgolist,fileAlgolist);
                }
                this.Iteration = this.Iteration + 1;
                t++;
                this.printOptimizationInfo(finalListIndividuals);
            } //end of the epsilon contraint 
        }
        // Rescored with the cost-only fitness whichever phase produced the population; the highest
        // key is the lowest-cost individual.
        TreeMap<Double, int[][]> fitness1 = this.getListOfIndividualFitnessNewConstraint(finalListIndividuals,vmAlgolist,fileAlgolist);
        this.finalIndividual = fitness1.get(fitness1.lastKey());

        // Measured before the summary row is written, so the file-writing time is not included.
        this.execTime= System.currentTimeMillis()-BigStart; //total execution time
        this.printFinalOptimizationInfo();
        return finalIndividual;
    }

    /**
     * Builds populationSize individuals with evenly rising fill probabilities. With 20 individuals
     * the step is 0.8/21 ≈ 0.038, so individual 0 sets each cell with probability about 0.038 and
     * individual 19 with about 0.76. This gives the search sparse and dense placements from the
     * start.
     */
    protected List<int[][]> initialPopulationGeneration(List<Vm> vmlist,List<File> filelist){
        //initalisation of the algorithm with a random population
        float stepRandom = 0.8F / (this.populationSize+1); //step used for the regular spacing of the initial population
        float levelRandom = stepRandom;
        boolean check; //verify if a created individual is correct
        int[][] individual = new int[this.numFile][this.numNode];
        List<int[][]> listIndividuals = new ArrayList<int[][]>();
        for (int i=0; i<this.populationSize;i++){
            check = false;
            // Generation always guarantees at least nbMinReplica replicas per file, but it can
            // still fill every VM for a file, and checkConstraintDc rejects that case. This loop
            // retries until neither happens, so it needs more VMs than nbMinReplica to end.
            while(check == false){ //create a random individual that respects the DC-specific constraints (at least x replica of any data)
                individual = this.generateRandomIndividual(this.numNode, this.numFile, levelRandom);
                check = this.checkConstraintDc(individual,vmlist,filelist);
            }
            listIndividuals.add(individual);
            levelRandom = levelRandom + stepRandom;
        }
        return listIndividuals;
    }

    /**
     * Sets each cell to 1 independently with probability proba. It then tops up each file row by
     * turning random empty cells to 1 until the row holds nbMinReplica replicas.
     */
    protected int[][] generateRandomIndividual(int numberNode, int numberfile, float proba){
        int[][] individual = new int[numberfile][numberNode]; //a line is a file and a column a vm
        Random rng = new Random();
        for (int i=0; i<numberfile;i++){
            int fileCount = 0;
            for(int j=0; j<numberNode;j++){
                float val = rng.nextFloat();
                if(val<proba){
                    individual[i][j] = 1;
                    fileCount++;
                }else{
                individual[i][j] = 0;
                }
            }
            // Only empty cells are filled, so every successful pick raises fileCount by exactly
            // one. The loop therefore ends only if the row has at least nbMinReplica columns.
            while(fileCount < this.nbMinReplica){ //adjust to the DC constraint
                int chosenVm = rng.nextInt(numberNode);
                if (individual[i][chosenVm] == 0){
                    individual[i][chosenVm] = 1;
                    fileCount ++;
                }
            }
       }
        return individual;
    }

    /**
     * Keys are fitness values, with higher meaning better, so lastKey gives the best individual.
     */
    protected TreeMap<Double, int[][]> getListOfIndividualFitness(List<int[][]> listIndividuals,List<Vm> vmlist,List<File> filelist){
        TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
        double fit;
        for(int[][] individual : listIndividuals){
            fit = this.getIndividualFitness(individual,vmlist,filelist);
            // Without this shift, an individual with the same fitness would overwrite the earlier
            // one in the map. The step is at least 1e-9, or one ulp when fit is so large that
            // adding 1e-9 would not change it; for example, two fitnesses of 0.5 become 0.5 and
            // 0.500000001.
            while(fitness.containsKey(fit)){ //a fitness already used as a key is shifted slightly
                fit = Math.max(fit + 1e-9, Math.nextUp(fit));
            }            
            fitness.put(fit,individual);
        }
        return fitness;
    }

    /**
     * Same keying and collision handling as getListOfIndividualFitness, but each individual is
     * scored with the cost-only fitness.
     */
    protected TreeMap<Double, int[][]> getListOfIndividualFitnessNewConstraint(List<int[][]> listIndividuals,List<Vm> vmlist,List<File> filelist){
        TreeMap<Double, int[][]> fitness = new TreeMap<Double, int[][]>();
        double fit;
        for(int[][] individual : listIndividuals){
            fit = this.getIndividualFitnessNewConstraint(individual,vmlist,filelist);
            while(fitness.containsKey(fit)){ //a fitness already used as a key is shifted slightly
                fit = Math.max(fit + 1e-9, Math.nextUp(fit));
            }
            fitness.put(fit,individual);
        }
        return fitness;
    }

    /**
     * Combines the two objectives as propVariable[0]·EC + propVariable[1]·cost and returns the
     * inverse, so lower totals mean higher fitness. For example, EC 10 and cost 20 with weights
     * 0.2/0.8 give 18, so the fitness is about 0.0556. A zero total gives Infinity.
     */
    protected double getIndividualFitness(int[][] individual,List<Vm> vmlist,List<File> filelist){
        double fit = 0;
        double[] tof = this.objectifFunction(individual,vmlist,filelist);
        for (int i=0; i<tof.length; i++){
            fit = fit + this.propVariable[i] * tof[i];
        }
        return 1F/fit;
    }

    /**
     * Uses only tof[1], the unweighted cost sum, and returns its inverse; for example, a cost of 4
     * gives a fitness of 0.25.
     */
    protected double getIndividualFitnessNewConstraint(int[][] individual,List<Vm> vmlist,List<File> filelist){
        double fit = 0;
        double[] tof = this.objectifFunctionEpsConst(individual,vmlist,filelist); //calculate objective functions
        fit = fit + tof[1];
        return 1F/fit;
    }

    /**
     * Moves the best round(size·(1 − percSupp)) entries into a new map, taking them from the top
     * key down. With 20 entries and 0.05 this keeps 19; with 10 it keeps round(9.5) = 10. Entries
     * are removed from the argument map, so the caller's map is consumed.
     */
    protected TreeMap<Double, int[][]> suppressIndividuals(TreeMap<Double, int[][]> fitness){
        int nbLeft = Math.round(fitness.size()*(1-this.percSupp)); //Number of individual left after the supression of less fit individuals
        TreeMap<Double, int[][]> highFitIndividuals = new TreeMap<Double, int[][]>();
        for(int i = 0; i < nbLeft; i++){
            highFitIndividuals.put(fitness.lastKey(), fitness.get(fitness.lastKey()));
            fitness.remove(fitness.lastKey());
        }
        return highFitIndividuals;
    }

    /**
     * Produces cloneRate independent copies of each individual, keyed just above its fitness (fit,
     * fit+1e-9, ...). For example, 19 survivors with a rate of 10 give 190 clones.
     */
    protected TreeMap<Double, int[][]> cloneIndividuals(TreeMap<Double, int[][]> listIndividual){
        TreeMap<Double, int[][]> clonedIndividuals = new TreeMap<Double, int[][]>();
        Double fitness;
        Double fit;
        for(Double i : listIndividual.keySet()){
            fitness = i;
            fit = fitness;
            // Keys are visited in ascending order. When the previous individual's clone keys
            // already reach past this fitness, numbering resumes above them so that no earlier
            // clone is overwritten in the map.
            if(!clonedIndividuals.isEmpty() && clonedIndividuals.lastKey()>fitness) fit = clonedIndividuals.lastKey()+ 1e-9;
                List<int[][]> cloneList = new ArrayList<int[][]>();
                for(int j=0; j<this.cloneRate; j++){
                    cloneList.add(new int[this.numFile][this.numNode]);
                    for(int a=0; a<this.numFile; a++){
                        for(int b=0; b<this.numNode; b++){
                            cloneList.get(j)[a][b] = listIndividual.get(fitness)[a][b];
                        }
                    }
                }
                for(int[][] tempClone : cloneList){
                    clonedIndividuals.put(fit,tempClone);
                    fit = fit + 1e-9;
                }
        }
        return clonedIndividuals;
    }

    /**
     * Flips each cell independently and in place when pm ≥ 0.5, where pm = e^(−fitness)·(1 −
     * r^((1−t/T)^nonUni)) and r is uniform in [0,1). A fitness of ln2 ≈ 0.693 or more never
     * mutates. At t=0 with fitness 0.05, a cell flips when r ≤ 0.474; at t=300 of 600 the exponent
     * is 0.25, so it flips only when r ≤ 0.0505. Mutation fades to nothing as t approaches
     * numberGeneration.
     */
    protected List<int[][]> mutationOfPopulation(TreeMap<Double,int[][]> listIndividual,List<Vm> vmList,List<File> fileList, int t){
        List<int[][]> mutatedIndividuals = new ArrayList<int[][]>();
        Random rng = new Random();
        for(Double fitness : listIndividual.keySet()){
            int[][] individual = listIndividual.get(fitness);
            for(int i=0; i < this.numFile; i++){
                for(int j=0; j < this.numNode; j++){
                    double pm = Math.exp(-1*fitness)*(1-Math.pow(rng.nextFloat(),Math.pow((1-(double)t/this.numberGeneration),this.nonUni)));
                    // Flips 0 to 1 and 1 to 0, so a mutant can break the replica rule; this is why
                    // the caller filters afterwards.
                    if(pm>=0.5) individual[i][j] = Math.abs(individual[i][j]-1); //switch of the value
                }
            }
            mutatedIndividuals.add(individual);
        }
        return mutatedIndividuals;
    }

    /**
     * keeps the individuals of the population that respect the DC-specific constraints
     * @param listIndividuals individuals to be tested
     * @return the feasible individuals
     */
    protected List<int[][]> checkFeasibilityPop(List<int[][]> listIndividuals,List<Vm> vmList,List<File> fileList){
        List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
        for(int[][] individual : listIndividuals){
            if(this.checkConstraintDc(individual,vmList,fileList)) listFeasibleIndividuals.add(individual);
        }
        return listFeasibleIndividuals;
    }

    /**
     * The && means the cost is computed only for individuals that already pass the replica rule.
     */
    protected List<int[][]> checkFeasibilityPopNewConstraint(List<int[][]> listIndividuals,List<Vm> vmList,List<File> fileList){
        List<int[][]> listFeasibleIndividuals = new ArrayList<int[][]>();
        for(int[][] individual : listIndividuals){
            if(this.checkConstraintDc(individual,vmList,fileList) && this.checkConstraintObjectifFunc(individual,vmList,fileList)) listFeasibleIndividuals.add(individual);
        }
        return listFeasibleIndividuals;
    }

    /**
     * Merges the two maps like two sorted lists, each time taking whichever top key is higher
     * (ties go to the feasible children), until populationSize individuals are chosen. Both maps
     * are emptied as entries are taken.
     */
    protected List<int[][]> individualsSelection(TreeMap<Double,int[][]> listHighIndividual, TreeMap<Double,int[][]> listHighFeasibleIndividual,List<Vm>vmList,List<File>fileList){
        TreeMap<Double,int[][]> fitness1 = listHighIndividual;
        TreeMap<Double,int[][]> fitness2 = listHighFeasibleIndividual;
        List<int[][]> listFinalIndividual = new ArrayList<int[][]>(); //list of the final individuals that goes to the new iteration
        for(int a=0; a<this.populationSize; a++){
            if(fitness1.isEmpty() && !fitness2.isEmpty()){
                listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
            }else if (fitness2.isEmpty() && !fitness1.isEmpty()){
                listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
            }else if(fitness1.isEmpty() && fitness2.isEmpty()){
                // At this point the list size equals a, so floorMod(a, size) is always 0 and the
                // first, highest-fitness pick is appended again. The same array object can then
                // appear several times in the population.
                listFinalIndividual.add(listFinalIndividual.get(Math.floorMod(a, listFinalIndividual.size()))); //add cyclicly the same individual in the population
            }else{
                if(fitness1.lastKey() > fitness2.lastKey()){
                    listFinalIndividual.add(fitness1.remove(fitness1.lastKey()));
                }else{
                    listFinalIndividual.add(fitness2.remove(fitness2.lastKey()));
                }
            }
        }
        return listFinalIndividual;
    }   

    protected double[] objectifFunction(int[][] individual, List<Vm> vmlist, List<File> filelist){
        double[] globalObjectifValues = new double[2];
        double[] objectifValues = OF.objectifFunctionComputation(individual, vmlist, filelist, this.vmAlgolist);
        
        double ECread = objectifValues[0];
        double ECwrite = objectifValues[1];
        double ECstorage = objectifValues[2];
        double readCost = objectifValues[3];
        double writeCost = objectifValues[4];
        double storageCost = objectifValues[5];
        this.currentCostRead = (float)readCost;
        this.currentCostWrite = (float)writeCost;
        this.currentCostStorage = (float)storageCost;
        this.currentECRead = (float)ECread;
        this.currentECWrite = (float)ECwrite;
        this.currentECStorage = (float)ECstorage;
        this.totalCost = (currentCostRead * this.coeffReadCost) + (currentCostStorage * this.coeffStorageCost) + (currentCostWrite * this.coeffWriteCost);
        this.totalEC = (currentECRead * this.coeffReadEC) + (currentECStorage * this.coeffStorageEC) + (currentECWrite * this.coeffWriteEC);
        
        globalObjectifValues[0] = this.totalEC;
        globalObjectifValues[1] = this.totalCost;
        return globalObjectifValues;
    }

    /**
     * Energy is weighted exactly as in objectifFunction, but the cost total here is the plain sum
     * of the three costs; the cost-only fitness inverts this sum.
     */
    protected double[] objectifFunctionEpsConst(int[][] individual, List<Vm> vmlist, List<File> filelist){
        double[] globalObjectifValues = new double[2];
        double[] objectifValues = OF.objectifFunctionComputation(individual, vmlist, filelist, this.vmAlgolist);

        double ECread = objectifValues[0];
        double ECwrite = objectifValues[1];
        double ECstorage = objectifValues[2];
        double readCost = objectifValues[3];
        double writeCost = objectifValues[4];
        double storageCost = objectifValues[5];
        this.currentECRead = (float)ECread;
        this.currentECWrite = (float)ECwrite;
        this.currentECStorage = (float)ECstorage;
        this.currentCostRead = (float)readCost;
        this.currentCostWrite = (float)writeCost;
        this.currentCostStorage = (float)storageCost;
        this.totalEC = (currentECRead * this.coeffReadEC) + (currentECStorage * this.coeffStorageEC) + (currentECWrite * this.coeffWriteEC);
        this.totalCost = currentCostRead + currentCostStorage + currentCostWrite;
        
        globalObjectifValues[0] = this.totalEC;
        globalObjectifValues[1] = this.totalCost;
        return globalObjectifValues;
    }

    /**
     * Sums the read, write and storage costs from ObjectifFunction.objectifFunctionCost without
     * weights; this sum is compared against objFunConstraint.
     */
    protected double objectifFunctionCost(int[][] individual, List<Vm> vmlist, List<File> filelist){
        double[] objectifValues = OF.objectifFunctionCost(individual, vmlist, filelist,this.vmAlgolist);
        double readCost = objectifValues[0];
        double writeCost = objectifValues[1];
        double storageCost = objectifValues[2];        
        return readCost + writeCost + storageCost;
    }

    /**
     * 
     * @param individual the individual whose architecture is checked
     * @return true if the number of replica is at least the minimum and if there is less replica than VMs
     */
    protected boolean checkConstraintDc(int[][] individual,List<Vm> vmlist,List<File> filelist){
        int nbReplica;
        for(int i=0; i < this.numFile; i++){
            nbReplica = 0;
            for(int j=0; j < this.numNode; j++){
                if(individual[i][j]==1) nbReplica++;
            }
            if(nbReplica < this.nbMinReplica || nbReplica==this.numNode) return false;
        }
        return true;
    }

    /**
     * The comparison is inclusive, so a cost sum of exactly 11.5 passes.
     */
    protected boolean checkConstraintObjectifFunc(int[][] individual,List<Vm>vmlist,List<File>filelist){
        double objFitness = this.objectifFunctionCost(individual,vmlist,filelist);
        if(this.objFunConstraint >= objFitness)
            return true;
        else
            return false;
    }

    /**
     * Writes the header only if the file is missing, so later runs append summary rows under the
     * same single header. IO errors are printed and otherwise ignored.
     */
    protected void initFinalOptimizationInfoFile(){
        if(this.print==true){
            try {
                java.io.File file = new java.io.File(this.FinalResultFile);
                if(!file.exists()){
                    this.FinalECfile = new FileWriter(this.FinalResultFile);

                    FinalECfile.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
                    FinalECfile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same create-once header logic for the per-generation file; its 17 column names match the 17
     * values in each printOptimizationInfo row.
     */
    protected void initOptimizationInfoFile(){
        if(this.print==true){
            try {
                java.io.File file = new java.io.File(this.OptimizationResultFile);
                if(!file.exists()){
                    this.FinalECfile = new FileWriter(this.OptimizationResultFile);

                    FinalECfile.append("iter,individual,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite,coeffECStorage,coeffECRead,coeffECWrite,coeffCostStorage,coeffCostRead,coeffCostWrite,CostConstraint,totalEC,totalCost\n");
                    FinalECfile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes the objectives of finalIndividual and stores them in the current* fields even
     * when printing is off. It returns true only when the row was actually appended. The format
     * prints up to nine decimals with '.' as the separator whatever the default locale.
     */
    public boolean printFinalOptimizationInfo(){
        double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, this.vmAlgolist, this.fileAlgolist, this.vmAlgolist);
        double ECread = objectifValues[0];
        double ECwrite = objectifValues[1];
        double ECstorage = objectifValues[2];
        double readCost = objectifValues[3];
        double writeCost = objectifValues[4];
        double storageCost = objectifValues[5];
        
        this.currentCostRead = (float)readCost;
        this.currentCostWrite = (float)writeCost;
        this.currentCostStorage = (float)storageCost;
        this.currentECRead = (float)ECread;
        this.currentECWrite = (float)ECwrite;
        this.currentECStorage = (float)ECstorage;

        if(this.print==true){
            DecimalFormatSymbols ds = new DecimalFormatSymbols();
            ds.setDecimalSeparator('.');

            DecimalFormat dft = new DecimalFormat("####.#########", ds);

            try {
                this.FinalECfile = new FileWriter(this.FinalResultFile,true);
                
                this.FinalECfile.append(this.dcChar.getName() + "," +
                        dft.format(this.execTime) + "," +
                        dft.format(this.currentECStorage) + "," +
                        dft.format(this.currentECRead) + "," +
                        dft.format(this.currentECWrite) + "," +
                        dft.format(this.currentCostStorage) + "," +
                        dft.format(this.currentCostRead) + "," +
                        dft.format(this.currentCostWrite) +
                        "\n"
                        );
                this.FinalECfile.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;
    }

    /**
     * This writes one row per individual and reopens the file in append mode for each row. The
     * return value is false if any write failed. Each row ends with a trailing comma before the
     * newline.
     */
    public boolean printOptimizationInfo(List<int[][]> finalListIndividuals){
        boolean printed = true;
        // Totals here use the coefficient-weighted cost of objectifFunction in both phases, so the
        // totalCost column is not the sum compared with objFunConstraint.
        if(this.print){
            for(int i=0; i<finalListIndividuals.size(); i++){
                int[][] individual = finalListIndividuals.get(i);
                double[] objectifValues = OF.objectifFunctionComputation(individual, this.vmAlgolist, this.fileAlgolist, this.vmAlgolist);
                double ECread = objectifValues[0];
                double ECwrite = objectifValues[1];
                double ECstorage = objectifValues[2];
                double readCost = objectifValues[3];
                double writeCost = objectifValues[4];
                double storageCost = objectifValues[5];
                
                this.currentCostRead = (float)readCost;
                this.currentCostWrite = (float)writeCost;
                this.currentCostStorage = (float)storageCost;
                this.currentECRead = (float)ECread;
                this.currentECWrite = (float)ECwrite;
                this.currentECStorage = (float)ECstorage;
                this.totalCost = (currentCostRead * this.coeffReadCost) + (currentCostStorage * this.coeffStorageCost) + (currentCostWrite * this.coeffWriteCost);
                this.totalEC = (currentECRead * this.coeffReadEC) + (currentECStorage * this.coeffStorageEC) + (currentECWrite * this.coeffWriteEC);

                DecimalFormatSymbols ds = new DecimalFormatSymbols();
                ds.setDecimalSeparator('.');
                
                DecimalFormat dft = new DecimalFormat("####.#########", ds);
                
                try {
                    // Opened in append mode, so rows from all generations accumulate after the
                    // header written by initOptimizationInfoFile.
                    this.FinalECfile = new FileWriter(this.OptimizationResultFile,true);
                        
                    this.FinalECfile.append(dft.format(this.Iteration) + "," +
                        dft.format(i) + "," +
                        dft.format(this.currentECStorage) + "," +
                        dft.format(this.currentECRead) + "," +
                        dft.format(this.currentECWrite) + "," +
                        dft.format(this.currentCostStorage) + "," +
                        dft.format(this.currentCostRead) + "," +
                        dft.format(this.currentCostWrite) + "," +
                        dft.format(this.coeffStorageEC) + "," +
                        dft.format(this.coeffReadEC) + "," +
                        dft.format(this.coeffWriteEC) + "," +
                        dft.format(this.coeffStorageCost) + "," +
                        dft.format(this.coeffReadCost) + "," +
                        dft.format(this.coeffWriteCost) + "," +
                        dft.format(this.objFunConstraint) + "," +
                        dft.format(this.totalEC) + "," +
                        dft.format(this.totalCost) + "," +
                        "\n"
                    );
                    this.FinalECfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    printed = false;
                }
            }
        return printed;
        }
        else
            return printed;
    }


    /**
     * Returns the live array; runningAlgo writes new weights into it when phase two starts.
     */
    public double[] getPropVariable() {
        return propVariable;
    }

    /**
     * Keeps the given array itself, so the phase-two weight change written by runningAlgo also
     * lands in the caller's array.
     */
    public void setPropVariable(double[] propVariable) {
        this.propVariable = propVariable;
    }
}
