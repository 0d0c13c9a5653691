/*
 * Holds the shared inputs of a replica-placement search: the VM and file lists, each file's origin
 * VM, the datacenter model and a result matrix sized from the two lists. Subclasses produce the
 * placement in runningAlgo, and the six objective weights are read and written as one array.
 */
package DrasaVik;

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
	HashMap<String, Vm> originFileVm;
	protected DatacenterReplicaPlacement dcChar;
	/**
	 * One row per file and one column per VM, in list order; its size is fixed when the object is
	 * built.
	 */
	int[][] finalIndividual;

	// Algorithm coefficients 
	protected double coeffReadCost;
	protected double coeffWriteCost;
	protected double coeffStorageCost;
	protected double coeffReadEC;
	protected double coeffWriteEC;
	protected double coeffStorageEC;


	public OptimizationAlgorithm (List<Vm> vmlist, List<File> filelist,  HashMap<String, Vm> originFileVm, DatacenterReplicaPlacement dcChar){
		vmAlgolist = vmlist;
		fileAlgolist = filelist;
		this.originFileVm = originFileVm;
		this.dcChar = dcChar;
		numNode = vmlist.size();
		numFile = filelist.size();
		finalIndividual = new int[numFile][numNode];
	}

	public abstract int[][] runningAlgo();


	/**
	 * Slots hold storage, read and write energy, then storage, read and write cost;
	 * setCoeffVariable reads the same order, so passing this array back restores every weight.
	 */
	public double[] getCoeffVariable () {
		double [] coeffVariable = new double [6];
		coeffVariable[0] =coeffStorageEC;
		coeffVariable[1] =coeffReadEC;
		coeffVariable[2] =coeffWriteEC;
		coeffVariable[3] =coeffStorageCost;
		coeffVariable[4] =coeffReadCost;
		coeffVariable[5] =coeffWriteCost;
		return coeffVariable;
	}

	/**
	 * The array needs at least six entries, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	public void setCoeffVariable(double[] coeffObjFun) {
		coeffStorageEC = coeffObjFun[0];
		coeffReadEC = coeffObjFun[1];
		coeffWriteEC = coeffObjFun[2];
		coeffStorageCost = coeffObjFun[3];
		coeffReadCost = coeffObjFun[4];
		coeffWriteCost = coeffObjFun[5];
	}
	

}
