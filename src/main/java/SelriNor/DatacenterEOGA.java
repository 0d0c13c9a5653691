package SelriNor;

import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;

/**
 * Datacenter whose replica placement comes from a genetic algorithm.
 */
public class DatacenterEOGA extends DatacenterReplicaPlacement {

	public DatacenterEOGA(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg,
			HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
	}

	public DatacenterEOGA(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
	}

	/**
	 * Assigns file replicas to VMs using the placement computed by the genetic
	 * algorithm, then prints the optimization results.
	 * 
	 * @param vmlist   List of deployed virtual machines
	 * @param filelist List of files
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {
		long BigStart = System.currentTimeMillis();

		/***** Param Evolutionary Algorithm *****/
		tempParamModif[0] = 0.5; // POURCENTAGE DE LA POP INITIALE AVEC LA MEILLEURE F.
		tempParamModif[1] = 0.5; // POURCENTAGE DE S2 LORS DE LA SELECTION
		
		/*******************/
		long startTime = System.currentTimeMillis();
		System.out.print("Choosing DC for Replication :");
		GAOptimizationDC_V2 ga = new GAOptimizationDC_V2(vmlist, filelist, originFileVm, this);
		ga.setPropVariable(tempParamModif);
		int[][] finalStep = ga.runningAlgo();
		long endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);

		// Any positive cell means the file is copied to that VM; files are only added here, never
		// removed from other VMs.
		for (int i = 0; i < filelist.size(); i++) {
			for (int jprim = 0; jprim < vmlist.size(); jprim++) {
				if (finalStep[i][jprim] > 0) {
					vmlist.get(jprim).addFile(filelist.get(i));
				}
			}
		}

		endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);
		startTime = System.currentTimeMillis();

		// Covers the algorithm and file assignment, not the result printing.
		long execTime = endTime - BigStart;

		// OPTI PRINTING
		printOptimizationInfo(vmlist, filelist, execTime);

		// Drops the algorithm so its memory can be reclaimed before the simulation continues.
		ga = null;
		Runtime.getRuntime().gc();
	}
}
