// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

/** Pareto samples moved down by shift. */
public class LomaxDistribution extends ParetoDistr implements ContinuousDistribution {
	private final double shift;

	public LomaxDistribution(double shape, double location, double shift) {
		super(shape, location);
		this.shift = shift;
	}

	@Override
	public double sample() {
		return super.sample() - shift;
	}
}
