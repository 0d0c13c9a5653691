// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import org.apache.commons.math3.distribution.GammaDistribution;

/** Gamma samples with the given shape and scale (mean shape*scale). */
public class GammaDistr implements ContinuousDistribution {
	private final GammaDistribution distribution;

	public GammaDistr(int shape, double scale) {
		distribution = new GammaDistribution(shape, scale);
	}

	public double sample() {
		return distribution.sample();
	}
}
