// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import org.apache.commons.math3.distribution.LogNormalDistribution;

/** Samples whose logarithm is normal with standard deviation shape and mean scale. */
public class LognormalDistr implements ContinuousDistribution {
	private final LogNormalDistribution distribution;

	public LognormalDistr(double shape, double scale) {
		distribution = new LogNormalDistribution(scale, shape);
	}

	public double sample() {
		return distribution.sample();
	}
}
