// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cloudbus.cloudsim.network.DelayMatrix_Float;
import org.cloudbus.cloudsim.network.TopologicalGraph;
import org.cloudbus.cloudsim.network.TopologicalLink;
import org.cloudbus.cloudsim.network.TopologicalNode;

/**
 * Static network between ids (the project uses VM ids): map gives each id its graph node index,
 * and delayMatrix and bwMatrix hold delays and bandwidths between node indices. Subclasses may fill
 * these fields directly. Nothing here is reset between simulation runs.
 */
public class NetworkTopology {
	protected static TopologicalGraph graph = null;
	protected static Map<Integer, Integer> map = null;
	protected static int nextIdx = 0;
	protected static DelayMatrix_Float delayMatrix = null;
	protected static double[][] bwMatrix = null;
	/** addLink only marks the matrices stale; they are rebuilt from the graph at the next lookup. */
	private static boolean stale = false;

	/** Adds an undirected link between two ids, giving each unknown id a new node. */
	public static void addLink(int srcId, int destId, double bw, double lat) {
		if (graph == null) {
			graph = new TopologicalGraph();
		}
		if (map == null) {
			map = new HashMap<Integer, Integer>();
		}
		for (int id : new int[] { srcId, destId }) {
			if (!map.containsKey(id)) {
				graph.addNode(new TopologicalNode(nextIdx));
				map.put(id, nextIdx++);
			}
		}
		graph.addLink(new TopologicalLink(map.get(srcId), map.get(destId), (float) lat, (float) bw));
		stale = true;
	}

	/** Shortest delay between the two ids, or 0 when either is unknown. */
	public static double getDelay(int srcID, int destID) {
		Integer src = index(srcID), dest = index(destID);
		return src == null || dest == null || delayMatrix == null ? 0.0 : delayMatrix.getDelay(src, dest);
	}

	/** Bandwidth of the link between the two ids (0 when there is none), or 0 when either is unknown. */
	public static double getBandwidth(int srcID, int destID) {
		Integer src = index(srcID), dest = index(destID);
		return src == null || dest == null || bwMatrix == null ? 0.0 : bwMatrix[src][dest];
	}

	private static Integer index(int id) {
		if (stale && graph != null) {
			stale = false;
			delayMatrix = new DelayMatrix_Float(graph, false);
			int n = graph.getNumberOfNodes();
			bwMatrix = new double[n][n];
			Iterator<TopologicalLink> it = graph.getLinkIterator();
			while (it.hasNext()) {
				TopologicalLink link = it.next();
				bwMatrix[link.getSrcNodeID()][link.getDestNodeID()] = link.getLinkBw();
				bwMatrix[link.getDestNodeID()][link.getSrcNodeID()] = link.getLinkBw();
			}
		}
		return map == null ? null : map.get(id);
	}
}
