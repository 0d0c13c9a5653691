package bribeDor;

import java.util.ArrayList;

/**
 * CuSum chart implementation for the control of a variable parameter
 * (based on sample mean).
 * 
 */
public class CuSumChart extends ControlChart {
	private double meanTarget;
	private double sdTarget;
	private double hValue;
	private double kValue;

	private ArrayList<Double> Sh;
	private ArrayList<Double> Sl;

	/**
	 * Constructor for a CusumChart without target, it will be updated after the
	 * sample size of 1000. Just need to set the next target to begin updating
	 * at next sample
	 * 
	 * @param sampleSize
	 *            - sample size
	 * @param rules
	 *            - rule to respect
	 */
	public CuSumChart(int sampleSize, int[] rules) {
		super(sampleSize, rules);
		// The CUSUM statistic is compared with a target of 0, and the limits are set to plus or
		// minus h, where h = 4.
		target = 0;
		hValue = 4;
		limitControlSuperior = hValue;
		limitControlInferior = -hValue;
		updatingSize = 1000;
		updatingChart = true;
		Sl = new ArrayList<Double>();
		Sh = new ArrayList<Double>();
	}

	public CuSumChart(int sampleSize, int[] rules, int updatingSize) {
		super(sampleSize, rules);
		target = 0;
		hValue = 4;
		limitControlSuperior = hValue;
		limitControlInferior = -hValue;
		this.updatingSize = updatingSize;
		updatingChart = true;
		Sl = new ArrayList<Double>();
		Sh = new ArrayList<Double>();
	}

	/**
	 * Constructor for CuSum Chart with a known target.
	 * 
	 * @param sampleSize
	 *            - sample size
	 * @param rules
	 *            - rule to respect
	 * @param target
	 *            - target
	 * @param sd
	 *            - standard deviation
	 */
	public CuSumChart(int sampleSize, int[] rules, double target, double sd, int size) {
		super(sampleSize, rules);
		this.target = 0;
		hValue = 4;
		limitControlSuperior = hValue;
		limitControlInferior = -hValue;
		updatingChart = false;
		Sl = new ArrayList<Double>();
		Sh = new ArrayList<Double>();
		meanTarget = target;
		sdTarget = sd;
		kValue = sdTarget/2;
		// Starting both sums at 0 gives the first controlVerification a previous value to build
		// on.
		Sh.add(0.0);
		Sl.add(0.0);
	}

	/**
	 * @see bribeDor.ControlChart#updateControlChart(java.util.ArrayList)
	 */
	@Override
	public int updateControlChart(ArrayList<Double> updatingSample) {
		double updateSampleMean = sampleMean(updatingSample);
		double updateSampleSD = sampleSD(updatingSample);

		meanTarget = updateSampleMean;
		sdTarget = updateSampleSD;
		kValue = sdTarget/2;
		
		// Seeds the cumulative sums once the reference mean and standard deviation are known.
		// Without this seed, the first controlVerification would fail on get(size-1).
		Sh.add(0.0);
		Sl.add(0.0);
		
		sample = new ArrayList<Double>();
		updatingChart = false;

		return 0;
	}

	/**
	 * @see bribeDor.ControlChart#updateControlChart(double, int)
	 */
	@Override
	public int updateControlChart(double target, int size) {
		meanTarget = target;
		return 0;
	}

	/**
	 * @see bribeDor.ControlChart#controlVerification(java.util.ArrayList)
	 */
	@Override
	public int controlVerification(ArrayList<Double> controlingSample) {
		// The sample mean is standardised against the reference. For example, with a mean of 10.5,
		// a reference of 10, sd = 1 and n = 4, z = 0.5/0.5 = 1.
		double zValue = ((sampleMean(controlingSample) -meanTarget)/ (sdTarget/Math.sqrt(sampleSize)));
		// Upper CUSUM: it never goes below 0. Note that k is sd/2 in raw units, so it is divided
		// by sd to match the standardised z.
		Sh.add(Math.max(0, Sh.get(Sh.size()-1)+zValue-kValue/sdTarget));
		Sl.add(Math.min(0, Sl.get(Sl.size()-1)+zValue+kValue/sdTarget));

		// The highest values is recorded to produce the chart
		if (Math.abs(Sl.get(Sl.size()-1))> Sh.get(Sh.size()-1))
			recordedValue.add(Sl.get(Sl.size()-1));
		else
			recordedValue.add(Sh.get(Sh.size()-1));

		// Checking of rule activated and count of total score (the sum of side)
		int result = rule0();
		// Rule 0 is always applied. Each activated rule adds its signed result, so an upper and a
		// lower signal can cancel each other out.
		for (Integer rule : activatedRules) {
			switch (rule) {
			case 1:
				result = result + rule1(); // Update result
				break;
			case 2:
				result = result + rule2(); // Update result
				break;
			case 3:
				result = result + rule3(); // Update result
				break;
			case 4:
				result = result + rule4(); // Update result
				break;
			case 5:
				result = result + rule5(); // Update result
				break;
			case 6:
				result = result + rule6(); // Update result
				break;
			case 7:
				result = result + rule7(); // Update result
				break;
			default:
				System.err.println("Unknown rule");
			}
		}
		// A new list per sample, so the next addSample starts counting from zero.
		sample = new ArrayList<Double>();
		return result;
	}
}
