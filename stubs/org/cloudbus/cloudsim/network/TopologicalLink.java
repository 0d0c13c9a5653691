// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.network;

/** A link between two node indices, with a delay and a bandwidth. */
public class TopologicalLink {
	private final int srcNode;
	private final int destNode;
	private final float delay;
	private final float bw;

	public TopologicalLink(int srcNode, int destNode, float delay, float bw) {
		this.srcNode = srcNode;
		this.destNode = destNode;
		this.delay = delay;
		this.bw = bw;
	}

	public int getSrcNodeID() {
		return srcNode;
	}

	public int getDestNodeID() {
		return destNode;
	}

	public float getLinkBw() {
		return bw;
	}

	float getLinkDelay() {
		return delay;
	}
}
