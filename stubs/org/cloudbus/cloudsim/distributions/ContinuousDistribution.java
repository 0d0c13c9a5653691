// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.distributions;

/** A source of random samples. */
public interface ContinuousDistribution {
	double sample();
}
