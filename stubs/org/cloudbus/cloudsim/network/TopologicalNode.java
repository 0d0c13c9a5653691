// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.network;

/** A node of a TopologicalGraph, known by its index. */
public class TopologicalNode {
	private final int nodeID;

	public TopologicalNode(int nodeID) {
		this.nodeID = nodeID;
	}
}
