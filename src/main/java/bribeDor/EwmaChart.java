package bribeDor;

import java.util.ArrayList;

/**
 * EWMA chart implementation for the control of a variable parameter
 * (based on sample mean).
 * 
 * 
 */

public class EwmaChart extends ControlChart {
	private double lambda;
	private double ewmaValue;
	private double sd;

	/**
	 * Constructor for a EwmaChart without target, it will be updated after the
	 * sample size of 1000. Just need to set the next target to begin updating
	 * at next sample
	 * 
	 * @param sampleSize
	 *            - sample size
	 * @param rules
	 *            - rule to respect
	 */
	public EwmaChart(int sampleSize, int[] rules) {
		super(sampleSize, rules);
		updatingSize = 1000;
		updatingChart = true;
		lambda = 0.2;
	}

	public EwmaChart(int sampleSize, int[] rules, int updatingSize) {
		super(sampleSize, rules);
		this.updatingSize = updatingSize;
		updatingChart = true;
		lambda = 0.2;
	}

	/**
	 * Constructor for EWMA Chart with a known target.
	 * 
	 * @param sampleSize
	 *            - sample size
	 * @param rules
	 *            - rule to respect
	 * @param target
	 *            - target
	 * @param sd
	 *            - standard deviation
	 * @param size
	 *            - size used for the control limits
	 */
	public EwmaChart(int sampleSize, int[] rules, double target, double sd, int size) {
		super(sampleSize, rules);
		this.target = target;
		this.sd = sd;
		lambda = 0.2;
		limitControlSuperior = target + 3*sd/Math.sqrt(size) * Math.sqrt(lambda / (2.0 - lambda));
		limitControlInferior = target - 3*sd/Math.sqrt(size) * Math.sqrt(lambda / (2.0 - lambda));
		updatingChart = false;
		ewmaValue = target;
	}

	/**
	 * @see bribeDor.ControlChart#updateControlChart(java.util.ArrayList)
	 */
	@Override
	public int updateControlChart(ArrayList<Double> updatingSample) {
		double updateSampleMean = sampleMean(updatingSample);
		sd = sampleSD(updatingSample);
		// The variance factor is lambda/(2-lambda). The width shrinks with the square root of
		// sampleSize.
		double updateSampleSD = sd
				* Math.sqrt(lambda
						/ (sampleSize * (2.0 - lambda)));

		target = updateSampleMean;
		// The EWMA restarts at the new mean, so earlier values no longer affect it.
		ewmaValue = target;
		limitControlInferior = updateSampleMean - 3 * updateSampleSD;
		limitControlSuperior = updateSampleMean + 3 * updateSampleSD;
		sample = new ArrayList<Double>();
		updatingChart = false;

		return 0;
	}

	/**
	 * @see bribeDor.ControlChart#updateControlChart(double, int)
	 */
	@Override
	public int updateControlChart(double target, int size) {
		this.target = target;
		// Uses the sd stored at the last update. If none has been set yet, sd is 0 and both limits
		// equal the target.
		limitControlSuperior = target + 3*sd/Math.sqrt(size) * Math.sqrt(lambda / (2.0 - lambda));
		limitControlInferior = target - 3*sd/Math.sqrt(size) * Math.sqrt(lambda / (2.0 - lambda));
		return 0;
	}

	/**
	 * Update the target, the sd and the chart is based on both
	 * 
	 * @param target
	 * @param sd
	 * @param size of the sample
	 */
	public int updateControlChart(double target, double sd, int size) {
		this.target = target;
		this.sd = sd;
		limitControlSuperior = target + 3*sd/Math.sqrt(size) * Math.sqrt(lambda / (2.0 - lambda));
		limitControlInferior = target - 3*sd/Math.sqrt(size) * Math.sqrt(lambda / (2.0 - lambda));
		return 0;
	}
	/**
	 * @see bribeDor.ControlChart#controlVerification(java.util.ArrayList)
	 */
	@Override
	public int controlVerification(ArrayList<Double> controlingSample) {
		// Each new sample mean gets weight lambda. For example, with lambda = 0.2, a previous EWMA
		// of 10 and a mean of 15: 8 + 3 = 11.
		ewmaValue = ewmaValue * (1 - lambda) + (lambda * sampleMean(controlingSample));
		// The EWMA value is recorded instead of the raw mean, so all the rules run on the smoothed
		// series.
		recordedValue.add(ewmaValue);
		
		// Checking of rule activated and count of total score (the sum of side)
		int result = rule0();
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
		// Resets the collection so that the next sample is gathered fresh.
		sample = new ArrayList<Double>();
		return result;
	}
	
	public double getLambda() {
		return lambda;
	}

	public void setLambda(double lambda) {
		this.lambda = lambda;
	}

	public double getEwmaValue() {
		return ewmaValue;
	}
}
