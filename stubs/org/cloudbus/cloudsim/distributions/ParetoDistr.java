// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import org.apache.commons.math3.distribution.ParetoDistribution;

/** Pareto samples with the given shape, at least location. */
public class ParetoDistr implements ContinuousDistribution {
	private final ParetoDistribution distribution;

	public ParetoDistr(double shape, double location) {
		distribution = new ParetoDistribution(location, shape);
	}

	public double sample() {
		return distribution.sample();
	}
}
