/*
 * Datacenter variant that picks file replicas with a SPEA2 search and applies the chosen placement
 * to the VMs. dataReplicationHS configures Spea2Optim with the inherited origin map, the objective
 * coefficients and the archive, population and generation sizes. It then picks one archive entry
 * by propECpower, adds or deletes copies to match it, and records the result through
 * printOptimizationInfo. vmStoringFile is updated alongside each VM's storage so the two stay in
 * step.
 */
package DrasaVik;

import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;

public class DatacenterSLOSPEA2 extends DatacenterReplicaPlacement {

	// for SPEA2 algo
	public int SPEA2ArchiveSize;
	public int SPEA2PopulationSize;
	public int SPEA2Iteration;

	public float propECpower = (float) 0.5;

	public DatacenterSLOSPEA2(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc,  nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile,
				 print, wayToResult);
		// Defaults are archive 20, population 60 and 50 generations; the setters can change them
		// before dataReplicationHS runs.
		this.SPEA2ArchiveSize = 20;
		this.SPEA2PopulationSize = 60;
		this.SPEA2Iteration = 50;
	}

	public DatacenterSLOSPEA2(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print, String wayToResult)
			throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		// Same defaults as the other constructor.
		this.SPEA2ArchiveSize = 20;
		this.SPEA2PopulationSize = 60;
		this.SPEA2Iteration = 50;
	}

	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {

		long BigStart = System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		// Console output is this label, then the elapsed ms after the search, then the elapsed ms
		// since the same start once the placement is applied.
		System.out.print("Choosing DC for Replication :");
		Spea2Optim spea = new Spea2Optim(vmlist, filelist, originFileVm, this);
		spea.setCoeffVariable(coeffObjFunSpea);
		spea.setArchiveSize(this.SPEA2ArchiveSize);
		spea.setNbGeneration(this.SPEA2Iteration);
		spea.setPopulationSize(this.SPEA2PopulationSize);
		int[][] finalStep;

		// Each returned entry is a placement matrix indexed [file][vm], the same layout as the
		// loop below reads.
		List<int[][]> goodResultStep = spea.runningAlgo(10);
		// propECpower picks a position in the returned archive list: with archive 20 and 0.5,
		// round(19 * 0.5) = 10. Values outside 0..1 would index past the list. A shorter archive
		// (fewer distinct placements than its size) is capped to its last entry.
		int chosenIndividual = (int) Math.round((double) (spea.getArchiveSize() - 1) * propECpower);
		finalStep = goodResultStep.get(Math.min(chosenIndividual, goodResultStep.size() - 1));

		long endTime = System.currentTimeMillis();
		System.out.println((endTime - startTime));

		for (int i = 0; i < filelist.size(); i++) {

			File tmpFile = filelist.get(i);
			for (int jprim = 0; jprim < vmlist.size(); jprim++) {
				// A positive cell adds the file to a VM not yet holding it, and to its index. A zero cell deletes an
				// existing copy, so the matrix fully replaces the previous placement. Each
				// addition counts as one replication event.
				if (finalStep[i][jprim] > 0 && !vmlist.get(jprim).contains(tmpFile.getName())) {
					Vm tmpVm = vmlist.get(jprim);
					tmpVm.addFile(tmpFile);
					// vmStoringFile must already hold a list for every file name, or this lookup
					// fails.
					vmStoringFile.get(tmpFile.getName()).add(tmpVm);
					incrementReplicationEventCounter();
				}
				else if (finalStep[i][jprim] <= 0 && vmlist.get(jprim).contains(filelist.get(i).getName())) {
					Vm tmpVm = vmlist.get(jprim);
					// Deletion is by file name and is not counted as a replication event.
					vmlist.get(jprim).getStorage().deleteFile(filelist.get(i).getName());
					vmStoringFile.get(tmpFile.getName()).remove(tmpVm);
					
				}

			}
		}
		endTime = System.currentTimeMillis();
		System.out.println((endTime - startTime));
		startTime = System.currentTimeMillis();

		// The time written to the CSV covers both the search and applying the placement.
		long execTime = (endTime - BigStart);
		printOptimizationInfo(vmlist, filelist, execTime);

		// Drops the optimizer reference and requests garbage collection before the simulation
		// continues.
		spea = null;
		Runtime.getRuntime().gc();
	}

	public float getPropECpower() {
		return propECpower;
	}

	public void setPropECpower(float propECpower) {
		this.propECpower = propECpower;
	}

	public int getSPEA2ArchiveSize() {
		return SPEA2ArchiveSize;
	}

	public void setSPEA2ArchiveSize(int sPEA2ArchiveSize) {
		SPEA2ArchiveSize = sPEA2ArchiveSize;
	}

	public int getSPEA2PopulationSize() {
		return SPEA2PopulationSize;
	}

	public void setSPEA2PopulationSize(int sPEA2PopulationSize) {
		SPEA2PopulationSize = sPEA2PopulationSize;
	}

	public int getSPEA2Iteration() {
		return SPEA2Iteration;
	}

	public void setSPEA2Iteration(int sPEA2Iteration) {
		SPEA2Iteration = sPEA2Iteration;
	}

}
