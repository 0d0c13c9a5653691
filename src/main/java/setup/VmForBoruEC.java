/*
 * A CloudSim Vm that carries a running energy total, starting at zero; callers add to it with
 * incrementEnergyConsumed or overwrite it with setEnergyConsumed.
 */
package setup;

import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;

/*
 * VM with energy consumption
 */
public class VmForBoruEC extends Vm{
	
	/*
	 * the energy consumed by the VM
	 */
	private double energyConsumed;
	
	public VmForBoruEC(int id, int userId, double mips, int numberOfPes, int ram, long bw, long size, Storage storage, String vmm, 
			int priorityClass, CloudletScheduler cloudletScheduler) {
		super(id, userId, mips, numberOfPes, ram, bw, size, storage, vmm, priorityClass, cloudletScheduler);
		energyConsumed = 0.0;
	}
	
	public double getEnergyConsumed() {
		return energyConsumed;
	}

	public void setEnergyConsumed(double energyConsumed) {
		this.energyConsumed = energyConsumed;
	}
	
	/**
	 * The value is added without a sign check, so a negative amount lowers the total.
	 */
	public void incrementEnergyConsumed(double energyToAdd){
		energyConsumed+= energyToAdd;
	}

}
