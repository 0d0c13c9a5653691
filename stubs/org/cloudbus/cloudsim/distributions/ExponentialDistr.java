// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import org.apache.commons.math3.distribution.ExponentialDistribution;

/** Exponential samples with the given mean. */
public class ExponentialDistr implements ContinuousDistribution {
	private final ExponentialDistribution distribution;

	public ExponentialDistr(double mean) {
		distribution = new ExponentialDistribution(mean);
	}

	public double sample() {
		return distribution.sample();
	}
}
