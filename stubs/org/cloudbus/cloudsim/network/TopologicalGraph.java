// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Nodes and links of a network topology. */
public class TopologicalGraph {
	private final List<TopologicalNode> nodes = new ArrayList<>();
	private final List<TopologicalLink> links = new ArrayList<>();

	public TopologicalGraph() {
	}

	public void addLink(TopologicalLink edge) {
		links.add(edge);
	}

	public void addNode(TopologicalNode node) {
		nodes.add(node);
	}

	public Iterator<TopologicalLink> getLinkIterator() {
		return links.iterator();
	}

	public int getNumberOfNodes() {
		return nodes.size();
	}
}
