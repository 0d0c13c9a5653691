// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

import java.util.Random;

/** Uniform samples in [min, max). */
public class UniformDistr implements ContinuousDistribution {
	private final Random rd = new Random();
	private final double min;
	private final double max;

	public UniformDistr(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double sample() {
		return sample(rd, min, max);
	}

	public static double sample(Random rd, double min, double max) {
		return min + (max - min) * rd.nextDouble();
	}
}
