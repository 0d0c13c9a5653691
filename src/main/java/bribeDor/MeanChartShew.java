package bribeDor;

import java.util.ArrayList;

/**
 * Shewhart Mean chart implementation for the control of a variable parameter
 * (based on sample mean).
 * 
 */

public class MeanChartShew extends ControlChart {

	private double sd;

	/**
	 * Constructor for a MeanChartShew without target, it will be updated after the
	 * sample size of 1000. Just need to set the next target to begin updating
	 * at next sample
	 * 
	 * @param sampleSize
	 *            - sample size
	 * @param rules
	 *            - rule to respect
	 */
	public MeanChartShew(int sampleSize, int[] rules) {
		super(sampleSize, rules);
		updatingSize = 1000;
		updatingChart = true;
	}

	public MeanChartShew(int sampleSize, int[] rules, int updatingSize) {
		super(sampleSize, rules);
		this.updatingSize = updatingSize;
		updatingChart = true;
	}

	/**
	 * Constructor for Mean Shewhart Chart.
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
	public MeanChartShew(int sampleSize, int[] rules, double target, double sd, int size) {
		super(sampleSize, rules);
		this.target = target;
		this.sd = sd;
		limitControlSuperior = target + 3 * sd / Math.sqrt(size);
		limitControlInferior = target - 3 * sd / Math.sqrt(size);
		updatingChart = false;
	}

	@Override
	/**
	 * Update for the chart the target, the standard deviation,
	 * the upper control bound and low control bound
	 */
	public int updateControlChart(ArrayList<Double> updatingSample) {
		double updateSampleMean = sampleMean(updatingSample);
		double updateSampleSD = sampleSD(updatingSample);

		target = updateSampleMean;
		sd = updateSampleSD;
		// The half-width is A3(n) times s, where n is the subgroup size sampleSize,
		// not the number of values in the update sample.
		limitControlInferior = updateSampleMean - getFactorA3(sampleSize) * updateSampleSD;
		limitControlSuperior = updateSampleMean + getFactorA3(sampleSize) * updateSampleSD;
		sample = new ArrayList<Double>();
		updatingChart = false;

		return 0;
	}

	/**
	 * Update the target and the chart is based on it
	 * 
	 * @param target
	 * @param size of the sample
	 */
	@Override
	public int updateControlChart(double target, int size) {
		this.target = target;
		// Needs sd from a constructor or an earlier update. Otherwise sd is 0 and both limits
		// collapse onto the target.
		limitControlSuperior = target + 3 * sd / Math.sqrt(size);
		limitControlInferior = target - 3 * sd / Math.sqrt(size);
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
		limitControlSuperior = target + 3 * sd / Math.sqrt(size);
		limitControlInferior = target - 3 * sd / Math.sqrt(size);
		return 0;
	}

	@Override
	public int controlVerification(ArrayList<Double> controlingSample) {
		// Each sample contributes its mean. The rules then compare that mean with the target and
		// the limits.
		recordedValue.add(sampleMean(controlingSample));

		// Checking of rule activated and count of total score (the sum of side)
		int result = rule0();
		// The total is rule0 plus the signed result of each activated rule. Rule numbers outside
		// 1..7 only print a message.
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
		// Starts the next sample from empty, because addSample compares its size with sampleSize.
		sample = new ArrayList<Double>();
		return result;
	}
}
