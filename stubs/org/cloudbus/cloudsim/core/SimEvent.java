// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.core;

/** An event for one entity at a given time; events at the same time keep their scheduling order. */
public class SimEvent implements Comparable<SimEvent> {
	final double time;
	final long serial;
	final int dest;
	private final int tag;
	private final Object data;

	SimEvent(double time, long serial, int dest, int tag, Object data) {
		this.time = time;
		this.serial = serial;
		this.dest = dest;
		this.tag = tag;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public int getTag() {
		return tag;
	}

	@Override
	public int compareTo(SimEvent other) {
		return time != other.time ? Double.compare(time, other.time) : Long.compare(serial, other.serial);
	}
}
