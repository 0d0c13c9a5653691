// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.List;

/** The hosts of a datacenter and its prices; the project reads only the CPU and bandwidth prices. */
public class DatacenterCharacteristics {
	private final List<? extends Host> hostList;
	private final double costPerSecond;
	private final double costPerBw;

	public DatacenterCharacteristics(String architecture, String os, String vmm, List<? extends Host> hostList,
			double timeZone, double costPerSec, double costPerMem, double costPerStorage, double costPerBw) {
		this.hostList = hostList;
		this.costPerSecond = costPerSec;
		this.costPerBw = costPerBw;
	}

	public double getCostPerBw() {
		return costPerBw;
	}

	public double getCostPerSecond() {
		return costPerSecond;
	}

	@SuppressWarnings("unchecked")
	public <T extends Host> List<T> getHostList() {
		return (List<T>) hostList;
	}

	/** Total PEs over all hosts. */
	public int getNumberOfPes() {
		int pes = 0;
		for (Host host : hostList) {
			pes += host.getNumberOfPes();
		}
		return pes;
	}
}
