package SelriNor;

import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;

/**
 * DatacenterEOSPEA2 class extend Datacenter to model the data center with
 * Energic and cost oriented optimization placement algorithm implemented by SPEA2
 */
public class DatacenterEOSPEA2 extends DatacenterReplicaPlacement {
    
  public int SPEA2ArchiveSize;
	public int SPEA2PopulationSize;
	public int SPEA2Iteration;
  
	// proposed variable
	public float propECpower  = (float) 0.5; // the minimum is 0 & the maximum is 1

	/**
	 * Allocates a new DatacenterEOSPEA2 object.
	 * 
	 * @param name
	 *            the name to be associated with this entity (as required by
	 *            Sim_entity class from simjava package)
	 * @throws Exception
	 *             This happens when creating this entity before initializing CloudSim package
	 *             or this entity name is <tt>null</tt> or empty
	 * @pre name != null
	 */
	public DatacenterEOSPEA2(String name, DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
			int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer,Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer,Integer> vmCostProfile, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile,costProfils, vmCostProfile, print, wayToResult);
    // Fixed SPEA2 settings: an archive of 20, a population of 60 and 50 generations.
    SPEA2ArchiveSize = 20;
    SPEA2PopulationSize = 60;
    SPEA2Iteration = 50;
    
	}
	
	/**
	 * Useful constructor that does not take care of the creation of VM and File
	 * copy
	 * 
	 * @throws Exception
	 *             This happens when creating this entity before initializing CloudSim package
	 *             or this entity name is <tt>null</tt> or empty
	 * @pre name != null
	 */

	public DatacenterEOSPEA2(String name, DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, 
			int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
    SPEA2ArchiveSize = 20;
    SPEA2PopulationSize = 60;
    SPEA2Iteration = 50;
    
	}

  /**
   * Process the file copy requests around a SPEA2
   * 
   * @param vmlist    the list of Vm
   * @param filelist  the list of file
   */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist){
	  long BigStart = System.currentTimeMillis();
    // running time
    tempParamModif[0] = 0.5; // the weight of the SPEA
    tempParamModif[1] = 0.5; // the weight in Coeff-SPEA
		
		long startTime = System.currentTimeMillis();
	    	System.out.print("Choosing DC for Replication :");
		Spea2Optim spea = new Spea2Optim(vmlist,filelist,this.originFileVm, this);
		spea.setCoeffVariable(this.coeffObjFunSpea);
		spea.setArchiveSize(this.SPEA2ArchiveSize);
		spea.setNbGeneration(this.SPEA2Iteration);
		spea.setPopulationSize(this.SPEA2PopulationSize);
		// Returns the archive of solutions; each one is a files by VMs matrix.
		List<int[][]> goodResultStep = spea.runningAlgo(10);
		// pick an archive solution according to the proposed parameter; a shorter archive is
		// capped to its last entry
		int chosenIndividual = (int) Math.round((double) (spea.getArchiveSize()-1)* this.propECpower);
		int[][] finalStep = goodResultStep.get(Math.min(chosenIndividual, goodResultStep.size()-1));
		long endTime = System.currentTimeMillis();
	    	System.out.println(endTime - startTime);	
	    	int i = 0;
			for (i = 0; i < filelist.size(); i++){
		     	for (int jprim = 0; jprim < vmlist.size(); jprim++){
			      	// Any positive cell places a copy of the file on that VM, so the placement is
			      	// applied to vmlist before the objectives are printed.
			      	if (finalStep[i][jprim] > 0)
			      		vmlist.get(jprim).addFile(filelist.get(i));
			    }
		   	}
		endTime = System.currentTimeMillis();
	    	System.out.println(endTime - startTime);
		startTime = System.currentTimeMillis();
    		// The execution time counts from the start of this method, so it includes both the
    		// SPEA2 run and applying the files.
    		long execTime = endTime - BigStart;
	    	printOptimizationInfo(vmlist, filelist, execTime);
	    	// Drops the reference to the optimiser and asks for a collection, so its populations
	    	// can be reclaimed before the simulation goes on.
	    	spea = null;
	    	Runtime.getRuntime().gc();
	}



  /**
   * Getter of the proposed parameter to calculate the total fitness result
   *
   * @return the parameter
   */
  public float getPropECpower() {
    return propECpower;
  }

  /**
   * Setter of the proposed parameter to calculate the total fitness result
   *
   * @param propECpower the parameter
   */
  public void setPropECpower(float propECpower) {
    this.propECpower = propECpower;
  }
}
