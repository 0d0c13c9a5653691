package setup;

import java.util.Map;

import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.network.DelayMatrix_Float;
import org.cloudbus.cloudsim.network.TopologicalGraph;

/** Saves and clears the static NetworkTopology before a test and restores it after, so tests do not share links. */
public final class TopologyState extends NetworkTopology {
	private static TopologicalGraph graph0;
	private static Map<Integer, Integer> map0;
	private static int next0;
	private static DelayMatrix_Float delay0;
	private static double[][] bw0;

	private TopologyState() {
	}

	/** Keeps the current network aside and starts from an empty one. */
	public static void save() {
		graph0 = graph;
		map0 = map;
		next0 = nextIdx;
		delay0 = delayMatrix;
		bw0 = bwMatrix;
		graph = null;
		map = null;
		nextIdx = 0;
		delayMatrix = null;
		bwMatrix = null;
	}

	/** Puts back the network kept by {@link #save()}. */
	public static void restore() {
		graph = graph0;
		map = map0;
		nextIdx = next0;
		delayMatrix = delay0;
		bwMatrix = bw0;
	}
}
