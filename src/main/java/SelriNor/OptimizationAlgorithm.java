/*
 * Holds the shared inputs of a replica-placement algorithm: the VM and file lists, each file's
 * origin VM, the datacenter model and the six objective coefficients. Subclasses implement
 * runningAlgo to produce a placement matrix with one row per file and one column per VM.
 */
package SelriNor;

import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public abstract class OptimizationAlgorithm {

	protected int numFile;
	protected int numNode;
	protected int nbMinReplica;
	protected List<Vm> vmAlgolist; 
	protected List<File> fileAlgolist;
	HashMap<String, Vm> originFileVm ;
	protected DatacenterReplicaPlacement dcChar;
	
	//Final individual
	int[][] finalIndividual;
	
	//Coefficients objective function, set through setCoeffVariable
	protected double coeffReadCost;
	protected double coeffWriteCost;
	protected double coeffStorageCost;
	protected double coeffReadEC;
	protected double coeffWriteEC;
	protected double coeffStorageEC;
	
	
	public OptimizationAlgorithm(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm,
			DatacenterReplicaPlacement dcChar) {
		// numNode and numFile are read from the list sizes once, here, so later changes to the
		// lists do not resize finalIndividual.
		vmAlgolist = vmlist;
		fileAlgolist= filelist;
		this.originFileVm= originFileVm;
		this.dcChar= dcChar;
		numNode= vmlist.size();
		numFile= filelist.size();
		// Java zero-fills the array, so every file starts with no copy on any VM.
		finalIndividual = new int[numFile][numNode];
	}
	
	/**
	 * Returns the chosen placement, rows in fileAlgolist order and columns in vmAlgolist order.
	 */
	public abstract int[][] runningAlgo();
	
	/**
	 * Order: storage EC, read EC, write EC, storage cost, read cost, write cost. This matches
	 * setCoeffVariable but not the parameter order of the ObjectifFunction constructor, so callers
	 * must reorder when passing these on.
	 */
	public double[] getCoeffVariable() {
		double[] coeffVariable = new double[6];
		coeffVariable[0] = this.coeffStorageEC;
		coeffVariable[1] = this.coeffReadEC;
		coeffVariable[2] = this.coeffWriteEC;
		coeffVariable[3] = this.coeffStorageCost;
		coeffVariable[4] = this.coeffReadCost;
		coeffVariable[5] = this.coeffWriteCost;
		return coeffVariable;
		
	}
	
	/**
	 * The array needs at least six entries, read in the order returned by getCoeffVariable. Until
	 * this is called every coefficient is 0.0.
	 */
	public void setCoeffVariable(double[] coeffObjFun) {
		this.coeffStorageEC = coeffObjFun[0] ;
		this.coeffReadEC = coeffObjFun[1];
		this.coeffWriteEC = coeffObjFun[2];
		this.coeffStorageCost = coeffObjFun[3];
		this.coeffReadCost = coeffObjFun[4];
		this.coeffWriteCost = coeffObjFun[5];
	}


}
