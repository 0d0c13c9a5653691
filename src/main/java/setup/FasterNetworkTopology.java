package setup;

import java.util.HashMap;
import java.util.Iterator;

import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.network.DelayMatrix_Float;
import org.cloudbus.cloudsim.network.TopologicalGraph;
import org.cloudbus.cloudsim.network.TopologicalLink;
import org.cloudbus.cloudsim.network.TopologicalNode;

/**
 * Builds the CloudSim topology from in-memory matrices instead of a BRITE file, adding every VM
 * pair as a directed link.
 */
public class FasterNetworkTopology extends NetworkTopology {
	public static void addMultipleLinks(int[] vmId, double[][] bw, double[][] delay) {
		
				
			if (graph == null) {
				graph = new TopologicalGraph();
			}
			
			if (map == null) {
				map = new HashMap<Integer, Integer>();
			}
			
			int Nodeid;
			// Each VM id gets one graph node on first sight; repeated ids reuse the existing node
			// index, so nextIdx stays dense from zero.
			for (int src : vmId) {
				Nodeid = src;
				if (!map.containsKey(Nodeid)) {
					graph.addNode(new TopologicalNode(nextIdx));
					map.put(Nodeid, nextIdx);
					nextIdx++;
				}			
			}
		int i=0;
			for (int src : vmId) {
				System.out.print(i+" - ");
				i++;
			// Progress output: the counter goes to a new line after every 100 source VMs.
			if(Math.floorMod(i,100)==0) {System.out.println();}
				for (int dest : vmId) {
						// bw and delay are indexed by raw VM id, not node index, so every id in
						// vmId must be a valid row and column of both matrices.
						graph.addLink(new TopologicalLink(map.get(src),map.get(dest), (float)delay[src][dest],(float)bw[src][dest]));
				}
			}
			System.out.println();
	
		// Delay and bandwidth matrices are rebuilt from the whole graph, so links added by earlier
		// calls are included too.
		generateMatrices();
	}
	
	/**
	 * Calculate the bandwidth matrix
	 * @param graph	Graph
	 * @param directed If false set the bw for the link between 2 endpoints with the same value in both directions
	 * @return Bandwidth Matrix
	 */
	private static double[][] createBwMatrix( TopologicalGraph graph, boolean directed ) {
		int nodes = graph.getNumberOfNodes();
		double mtx[][] = new double[nodes][nodes];
		int i, j;
		TopologicalLink edge;

		for (i = 0; i < nodes; i++)
			for (j = 0; j < nodes; j++)
				mtx[i][j] = 0.0;

		Iterator<TopologicalLink> iter = graph.getLinkIterator();
		while (iter.hasNext()) {
			edge = iter.next();
			// A later link between the same nodes overwrites the earlier bandwidth.
			mtx[edge.getSrcNodeID()][edge.getDestNodeID()] = edge.getLinkBw();
			if (directed == false) {
				//if graph is undirected, consider the bandwidth in both directions
				mtx[edge.getDestNodeID()][edge.getSrcNodeID()] = edge.getLinkBw();
			}
		}

		return mtx;
	}
	private static void generateMatrices() {
		// true builds a directed delay matrix, matching createBwMatrix below.
		delayMatrix = new DelayMatrix_Float(graph, true);

		bwMatrix = createBwMatrix( graph, true );
	
	}
}
