// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import org.apache.commons.math3.distribution.ZipfDistribution;

/** Zipf ranks 1..den, rank k with probability proportional to k^-shape. */
public class ZipfDistr implements ContinuousDistribution {
	private final ZipfDistribution distribution;

	public ZipfDistr(double shape, int den) {
		distribution = new ZipfDistribution(den, shape);
	}

	public double sample() {
		return distribution.sample();
	}
}
