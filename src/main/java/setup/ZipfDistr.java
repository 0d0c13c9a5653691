package setup;

import org.apache.commons.math3.distribution.ZipfDistribution;
import org.cloudbus.cloudsim.distributions.ContinuousDistribution;

/**
 * Draws a 0-based file index for the brokers: with population NB_FILE+1, rank k in 1..NB_FILE is
 * drawn with probability proportional to k^-shape and returned as k-1, so ceil(sample()) indexes
 * one of the NB_FILE files and index 0 is the most popular.
 */
public class ZipfDistr implements ContinuousDistribution {
	private final ZipfDistribution ranks;

	public ZipfDistr(double shape, int population) {
		ranks = new ZipfDistribution(population - 1, shape);
	}

	@Override
	public double sample() {
		return ranks.sample() - 1;
	}
}
