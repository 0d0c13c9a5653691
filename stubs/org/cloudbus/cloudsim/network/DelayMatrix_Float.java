// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.network;

import java.util.Iterator;

/**
 * Shortest delays between every pair of nodes of a graph (Floyd-Warshall over the link delays); 0
 * from a node to itself, infinite between unconnected nodes. When not directed, each link also
 * counts in the reverse direction. A later link between the same nodes replaces the earlier one.
 */
public class DelayMatrix_Float {
	private final float[][] delay;

	public DelayMatrix_Float(TopologicalGraph graph, boolean directed) {
		int n = graph.getNumberOfNodes();
		delay = new float[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				delay[i][j] = i == j ? 0 : Float.POSITIVE_INFINITY;
			}
		}
		Iterator<TopologicalLink> it = graph.getLinkIterator();
		while (it.hasNext()) {
			TopologicalLink link = it.next();
			int s = link.getSrcNodeID(), d = link.getDestNodeID();
			if (s != d) {
				delay[s][d] = link.getLinkDelay();
				if (!directed) {
					delay[d][s] = link.getLinkDelay();
				}
			}
		}
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					if (delay[i][k] + delay[k][j] < delay[i][j]) {
						delay[i][j] = delay[i][k] + delay[k][j];
					}
				}
			}
		}
	}

	public double getDelay(int srcID, int destID) {
		return delay[srcID][destID];
	}
}
