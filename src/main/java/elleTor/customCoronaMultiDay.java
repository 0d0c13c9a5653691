/*
 * Samples an arrival time in seconds within a window of the given number of hours. The constructor
 * turns hourly weights into a cumulative table. Each weight is a linear trend plus a 24-hour
 * seasonal term. sample inverts that table with one uniform draw to pick an hour, then adds a
 * uniform offset of up to 3600 seconds.
 */
package elleTor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.distributions.ContinuousDistribution;
import org.cloudbus.cloudsim.distributions.UniformDistr;

public class customCoronaMultiDay implements ContinuousDistribution {

	private final Random hourGen = new Random();

	private final UniformDistr secondGen = new UniformDistr(0.0, 3600.0);

	/**
	 * After construction this holds hours+1 entries: 0, then the running weight share through each
	 * hour, and 1.0 last.
	 */
	private List<Double> hourProb;

	public customCoronaMultiDay(int hours) {
		double intercept = 0.008122838;
		double y = -0.00001488;
		double total = 0;

		List<Double> saison = new ArrayList<>();
		saison.add(-0.00216529082630638);
		saison.add(-0.00228656944510619);
		saison.add(-0.00243159346377546);
		saison.add(-0.00246523882799296);
		saison.add(-0.00207149210634986);
		saison.add(-0.000960453147845897);
		saison.add(0.000474699976725031);
		saison.add(0.00198697050249954);
		saison.add(0.00312570088873277);
		saison.add(0.00341529593199438);
		saison.add(0.0034119742914276);
		saison.add(0.00269838835683502);
		saison.add(0.00222691770160608);
		saison.add(0.00138716322895291);
		saison.add(0.000488266550279772);
		saison.add(-0.00017869148649438);
		saison.add(-0.00037412796548051);
		saison.add(-0.000424541417122598);
		saison.add(-0.000446542353367317);
		saison.add(-0.00030938483376133);
		saison.add(-0.000856794259800134);
		saison.add(-0.00126356173189723);
		saison.add(-0.00132727308848818);
		saison.add(-0.00182197005994283);

		hourProb = new ArrayList<>();
		hourProb.add(0.0);// represente hour 0 : proba 0, hour 1 : prob 0-proba 1 etc
		for (int h = 0; h < hours; h++) {
			// For h = 0 this weight is 0.008122838 + 0 - 0.002165291 = 0.005957547.
			double current = intercept + h * (y) + saison.get(Math.floorMod(h, 24));
			total += current;
			hourProb.add(total);
		}

		// Each hour's entry moves to the back, divided by total. For hours = 2, [0, w0, T] becomes
		// [T, 0, w0/T]. The unscaled total left in front is then dropped, and 1.0 closes the
		// table.
		for (int h = 0; h < hours; h++) {
			double newVal = hourProb.get(0) / total;
			hourProb.remove(0);
			hourProb.add(newVal);
		}
		hourProb.remove(0);
		hourProb.add(1.0);// represente la derniere hour 
	}

	@Override
	public double sample() {
		double draw = hourGen.nextDouble();
		boolean found = false;
		int idHour = 0;
		while (!found) {
			// Hour idHour spans entries idHour to idHour+1. nextDouble stays below the final 1.0,
			// so the scan stops by the last hour.
			if (draw < hourProb.get(idHour + 1)) {
				found = true;
			} else {
				idHour++;
			}
		}
		return idHour * 3600 + secondGen.sample();
	}

}
