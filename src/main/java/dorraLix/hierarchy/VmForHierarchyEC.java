/*
 * A VM that keeps a running energy total, which setEnergyConsumed overwrites and
 * incrementEnergyConsumed adds to.
 */
package dorraLix.hierarchy;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;

public class VmForHierarchyEC extends Vm {
	
	/**
	 * Starts at zero for each new VM.
	 */
	private double energyConsumed = 0;
	
	public VmForHierarchyEC(int id, int userId, double mips, int numberOfPes, int ram, long bw, long size,
			Storage storage,
			String vmm, int hierName, CloudletScheduler cloudletScheduler) {
		super(id, userId, mips, numberOfPes, ram, bw, size, storage, vmm, hierName, cloudletScheduler);
		
	}
	
	
	public double getEnergyConsumed() {
		return energyConsumed;
	}

	public void setEnergyConsumed(double energyConsumed) {
		this.energyConsumed = energyConsumed;
	}


	/**
	 * Negative amounts lower the total.
	 */
	public void incrementEnergyConsumed(double energyToAdd) {
		this.energyConsumed += energyToAdd;
	}
}
