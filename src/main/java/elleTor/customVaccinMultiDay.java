/*
 * Samples an arrival time in seconds within a window of the given number of hours. Hourly weights
 * come from a fixed table for the first 72 hours. After that they come from a linear trend plus a
 * 24-hour seasonal term. The constructor turns the weights into a cumulative table that ends at
 * 1.0. sample inverts that table with one uniform draw to pick an hour, then adds a uniform offset
 * of up to 3600 seconds.
 */
package elleTor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.distributions.ContinuousDistribution;
import org.cloudbus.cloudsim.distributions.UniformDistr;

public class customVaccinMultiDay implements ContinuousDistribution {

	private final Random hourGen = new Random();

	private final UniformDistr secondGen = new UniformDistr(0.0, 3600.0);

	/**
	 * After construction this holds hours+1 entries: 0, then the running weight share through each
	 * hour, and 1.0 last.
	 */
	private List<Double> hourProb;

	/**
	 * hours must be at least 1. With 0, the table ends up as the single entry 1.0, and sample's
	 * read of index 1 goes out of range.
	 */
	public customVaccinMultiDay(int hours) {
		// Holds exactly 72 weights, one for each of hours 0 to 71. When hours is below 72, only
		// the leading ones are used.
		List<Double> before72 =  new ArrayList<>();
		before72.add(0.00531017973527053);
		before72.add(0.00502570582088104);
		before72.add(0.00464640726836171);
		before72.add(0.00474123190649154);
		before72.add(0.00474123190649154);
		before72.add(0.00474123190649154);
		before72.add(0.00483605654462137);
		before72.add(0.00474123190649154);
		before72.add(0.00436193335397222);
		before72.add(0.00417228407771256);
		before72.add(0.00407745943958273);
		before72.add(0.00388781016332307);
		before72.add(0.00407745943958273);
		before72.add(0.00464640726836171);
		before72.add(0.00464640726836171);
		before72.add(0.0049308811827512);
		before72.add(0.00568947828778985);
		before72.add(0.00597395220217934);
		before72.add(0.00587912756404951);
		before72.add(0.00559465364966002);
		before72.add(0.00531017973527053);
		before72.add(0.00483605654462137);
		before72.add(0.00483605654462137);
		before72.add(0.0052153550971407);
		before72.add(0.0163525463407767);
		before72.add(0.0160753845383907);
		before72.add(0.0152438991312326);
		before72.add(0.0146895755264605);
		before72.add(0.0149667373288465);
		before72.add(0.0146895755264605);
		before72.add(0.0127494429097581);
		before72.add(0.0119179575026);
		before72.add(0.0119179575026);
		before72.add(0.0113636338978279);
		before72.add(0.0110864720954419);
		before72.add(0.0108093102930558);
		before72.add(0.0108093102930558);
		before72.add(0.0108093102930558);
		before72.add(0.012195119304986);
		before72.add(0.0127494429097581);
		before72.add(0.0127494429097581);
		before72.add(0.0124722811073721);
		before72.add(0.012195119304986);
		before72.add(0.0116407957002139);
		before72.add(0.0108093102930558);
		before72.add(0.00997782488589767);
		before72.add(0.00970066308351162);
		before72.add(0.0105321484906698);
		before72.add(0.00885650960161883);
		before72.add(0.00885650960161883);
		before72.add(0.00885650960161883);
		before72.add(0.0090725220309266);
		before72.add(0.0090725220309266);
		before72.add(0.0090725220309266);
		before72.add(0.00928853446023438);
		before72.add(0.00864049717231105);
		before72.add(0.00777644745507994);
		before72.add(0.00777644745507994);
		before72.add(0.00756043502577217);
		before72.add(0.00712841016715662);
		before72.add(0.00734442259646439);
		before72.add(0.00756043502577217);
		before72.add(0.00756043502577217);
		before72.add(0.0082084723136955);
		before72.add(0.00842448474300327);
		before72.add(0.0082084723136955);
		before72.add(0.0090725220309266);
		before72.add(0.00842448474300327);
		before72.add(0.00777644745507994);
		before72.add(0.00712841016715662);
		before72.add(0.00734442259646439);
		before72.add(0.00799245988438772);
		
		double intercept = 0.006334378;
		// The trend and season apply only from hour 72 on, but the trend term still multiplies by
		// the absolute hour.
		double y = -0.000006383847;
		double total = 0;

		List<Double> saison = new ArrayList<>();
		saison.add(-9.33061080970543e-05);
		saison.add(-0.000695636879605734);
		saison.add(-0.000906684569357858);
		saison.add(-0.00105410566676176);
		saison.add(-0.00068837732123822);
		saison.add(-0.000416815138720598);
		saison.add(-0.000515475006734432);
		saison.add(-0.000401218916678927);
		saison.add(-0.000364151816783807);
		saison.add(-0.000324503508992235);
		saison.add(-0.000107934672140759);
		saison.add(-0.000175579955802319);
		saison.add(0.000353551116243268);
		saison.add(0.000457560312929864);
		saison.add(0.000495630078447389);
		saison.add(0.000404093992844395);
		saison.add(0.000319284184055666);
		saison.add(0.00068489648205707);
		saison.add(0.000612877607957304);
		saison.add(0.000397547275675323);
		saison.add(0.000273847062753824);
		saison.add(-0.000106393806805796);
		saison.add(0.000205501663200985);
		saison.add(0.000360189239178864);

		hourProb = new ArrayList<>();
		hourProb.add(0.0);// represente hour 0 : proba 0, hour 1 : prob 0-proba 1 etc
		for (int h = 0; h < hours; h++) {
			double current = 0;
			if(h < 72) {
				current = before72.get(h);
			} else {
				// At h = 72, floorMod gives season 0. The weight is 0.006334378 - 72 ×
				// 0.000006383847 - 0.000093306, which is about 0.005781435.
				current = intercept + h * (y) + saison.get(Math.floorMod(h, 24));
			}
			
			total += current;
			hourProb.add(total);
		}

		// Each hour's entry moves to the back, divided by total. For hours = 2, [0, w0, T] becomes
		// [T, 0, w0/T]. The unscaled total left in front is removed next, and 1.0 is appended as
		// the closing bound.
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
			// Hour idHour covers draws below entry idHour+1 that were not caught earlier.
			// nextDouble stays below the final 1.0, so the scan ends by the last hour.
			if (draw < hourProb.get(idHour + 1)) {
				found = true;
			} else {
				idHour++;
			}
			// This is checked after every scan step, so it prints once for each further step while
			// idHour is 120 or more. It does not change the sampled value.
			if(idHour >= 120) {
				// debug trace when the sampled hour goes past 120 hours
				System.out.println("WHAT");
			}
		}
		return idHour * 3600 + secondGen.sample();
	}

}
