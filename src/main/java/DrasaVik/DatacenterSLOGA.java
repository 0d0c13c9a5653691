package DrasaVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;

public class DatacenterSLOGA extends DatacenterReplicaPlacement {

	// variable used by the GA to replicate data
	int numberGeneration = 200;
	int populationSize = 20;
	int cloneRate = 10;
	protected List<org.cloudbus.cloudsim.File> allFileList;

	public DatacenterSLOGA(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, int nbVmPerDc,
			int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer, Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer, Integer> vmCostProfile, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg,
				energyProfils, vmEnergyProfile, costProfils, vmCostProfile, print, wayToResult);
	}

	public DatacenterSLOGA(String name, DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost, boolean print,
			String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
	}

	/**
	 * Function to replicate the data for GA and do all the printing we need to
	 * the file
	 * 
	 * @param vmlist
	 * @param filelist
	 */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist) {

		long BigStart = System.currentTimeMillis();

		// We do it just to get the different file Id
		allFileList = filelist;

		finalIndividual = new int[filelist.size()][vmlist.size()];

		long startTime = System.currentTimeMillis();
		System.out.print("Choosing DC for Replication :");
		// originFileVm is inherited and passed as it stands. This class never fills it itself.
		GAOptimizationDC_V2 ga = new GAOptimizationDC_V2(vmlist, filelist, originFileVm, this);
		ga.setNumberGeneration(numberGeneration);
		ga.setPopulationSize(populationSize);
		ga.setCloneRate(cloneRate);
		ga.setPropVariable(tempParamModif);

		int[][] finalStep = ga.runningAlgo();

		long endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);

		for (int i = 0; i < filelist.size(); i++) {

			for (int jprim = 0; jprim < vmlist.size(); jprim++) {

				// add the file if the gene exist(=1)
				if (finalStep[i][jprim] > 0) {
					Vm tmpVm = vmlist.get(jprim);
					File tmpFile = filelist.get(i);
					tmpVm.addFile(tmpFile);

					if (!vmStoringFile.containsKey(filelist.get(i).getName())) {
						vmStoringFile.put(tmpFile.getName(), new ArrayList<Vm>());
					}
					vmStoringFile.get(tmpFile.getName()).add(tmpVm);

					// The column index is the position of the VM in vmlist.
					finalIndividual[getIdFile(tmpFile)][jprim] = 1;

				}
			}
		}

		// delete the file from other Vm
		for (int i = 0; i < filelist.size(); i++) {
			File tmpFile = filelist.get(i);
			int idFile = getIdFile(tmpFile);
			for (int j = 0; j < vmlist.size(); j++) {
				Vm tmpVm = vmlist.get(j);
				// The result matrix is likewise indexed by VM position. VMs whose copies are not
				// selected by the optimizer lose the file.
				if ((tmpVm.contains(tmpFile)) && (finalStep[idFile][j] == 0)) {
					tmpVm.getStorage().deleteFile(tmpFile);
					vmStoringFile.get(tmpFile.getName()).remove(tmpVm);
				}
			}
		}

		endTime = System.currentTimeMillis();
		System.out.println(endTime - startTime);
		startTime = System.currentTimeMillis();

		// Execution time spans from entry to the end of deletion, so it includes the optimization
		// and the replica updates.
		long execTime = (endTime - BigStart);

		printOptimizationInfo(vmlist, filelist, execTime);

		// The optimizer is dropped and a collection is requested so that its populations can be
		// freed before the next datacenter runs.
		ga = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * return the id of the file needed
	 * 
	 * @param fileToId
	 *            the file with the corresponding id
	 * @return integer , the id
	 */
	@Override
	protected int getIdFile(File fileToId) {
		for (int i = 0; i < allFileList.size(); i++) {
			// Names are compared with ==, so a match needs the same String instance rather than
			// equal text. The method returns -1 when no file matches, and using that as an array
			// index then throws.
			if (allFileList.get(i).getName() == fileToId.getName()) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * @return the numberGeneration
	 */
	public int getNumberGeneration() {
		return numberGeneration;
	}

	/**
	 * @param numberGeneration
	 *            the numberGeneration to set
	 */
	public void setNumberGeneration(int numberGeneration) {
		this.numberGeneration = numberGeneration;
	}

	/**
	 * @return the populationSize
	 */
	public int getPopulationSize() {
		return populationSize;
	}

	/**
	 * @param populationSize
	 *            the populationSize to set
	 */
	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	/**
	 * @return the cloneRate
	 */
	public int getCloneRate() {
		return cloneRate;
	}

	/**
	 * @param cloneRate
	 *            the cloneRate to set
	 */
	public void setCloneRate(int cloneRate) {
		this.cloneRate = cloneRate;
	}

}
