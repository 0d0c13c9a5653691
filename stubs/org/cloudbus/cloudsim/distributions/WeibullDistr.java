// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import org.apache.commons.math3.distribution.WeibullDistribution;

/** Weibull samples with shape alpha and scale beta. */
public class WeibullDistr implements ContinuousDistribution {
	private final WeibullDistribution distribution;

	public WeibullDistr(double alpha, double beta) {
		distribution = new WeibullDistribution(alpha, beta);
	}

	public double sample() {
		return distribution.sample();
	}
}
