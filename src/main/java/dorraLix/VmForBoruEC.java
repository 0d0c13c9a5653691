/*
 * VM carrying its own running energy total, starting at zero and changed only by the setter or by
 * adding amounts.
 */
package dorraLix;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;

public class VmForBoruEC extends Vm {
	private double energyConsumed = 0;
	public VmForBoruEC(int id, int userId, double mips, int numberOfPes, int ram, long bw, long size,
			Storage storage, String vmm, int hierName, CloudletScheduler cloudletScheduler) {
		super(id, userId, mips, numberOfPes, ram, bw, size, storage, vmm, hierName, cloudletScheduler);
		
	}
	
	public double getEnergyConsumed() {
		return energyConsumed;
	}
	
	public void setEnergyConsumed(double energyConsumed) {
		this.energyConsumed = energyConsumed;
	}
	
	/**
	 * Adds to the total; a negative amount lowers it.
	 */
	public void incrementEnergyConsumed(double energyToAdd) {
		this.energyConsumed += energyToAdd;
	}
}
