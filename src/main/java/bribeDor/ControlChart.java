package bribeDor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract class for control chart
 *
 */
public abstract class ControlChart {

	protected double target; // Target value
	protected double limitControlSuperior; // Upper control bound value
	protected double limitControlInferior; // Lower control bound value

	protected int sampleSize; // Number of observed records used to calculate
										// the chart value
	protected boolean updatingChart; // True if the upper control bound value,
											// low control bound value, and the
											// target need to updating
	protected int updatingSize; // number of observed records used to produce
										// an updating for the upper control bound
										// value, low control bound value, and
										// the target
	protected ArrayList<Double> sample; // Sample to define the current control
											// chart value or to update the
											// control chart
	protected ArrayList<Double> recordedValue;// Recorded value for the control
	// chart.
	protected int[] activatedRules; // Number of the activated rules

	/**
	 * Constructor for a usual control chart
	 * 
	 * @param sampleSize
	 *            - usual described as "n" sample size of a chart.
	 */
	public ControlChart(int sampleSize, int[] rules) {
		super();
		this.sampleSize = sampleSize;
		sample = new ArrayList<Double>(sampleSize);
		recordedValue = new ArrayList<Double>();
		activatedRules = rules;
	}

	/**
	 * Initiate an updating for the upper control bound value, low control bound
	 * value, and the target
	 * 
	 * @param updatingSize
	 */
	public void setupUpdate(int updatingSize) {
		this.updatingSize = updatingSize;
		updatingChart = true;
	}

	/**
	 * Update the control chart
	 * 
	 * @param updatingSample
	 */
	public abstract int updateControlChart(ArrayList<Double> updatingSample);

	/**
	 * Update the control chart
	 * 
	 * @param target
	 * @param size
	 */
	public abstract int updateControlChart(double target, int size);

	/**
	 * Control the current sample
	 * 
	 * @param controlingSample
	 */
	public abstract int controlVerification(ArrayList<Double> controlingSample);

	/**
	 * Rule 0: Any point that falls beyond the control limits
	 * 
	 * @return 0 if the rule is not verified, 1 if it's verified by above the
	 *         UCL, -1 if it's verified by below the LCL
	 */
	protected int rule0() {
		// Only the newest recorded value is tested. A value equal to either limit counts as inside
		// and returns 0. Throws if no value has been recorded yet.
		if (recordedValue.get(recordedValue.size() - 1) >= limitControlInferior && recordedValue.get(recordedValue.size() - 1) <= limitControlSuperior)
			return 0;
		else if (recordedValue.get(recordedValue.size() - 1) > limitControlSuperior)
			return 1;
		else
			return -1;
	}

	/**
	 * Rule 1: Nine (or more) points in a row on the same side of the center
	 * line.
	 * 
	 * @return 0 if the rule is not verified, 1 if it's verified by above the
	 *         center line, -1 if it's verified by below the center line
	 */
	protected int rule1() {
		if (recordedValue.size() < 9) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// The newest value fixes the side. Zero means exactly on the target, so nine values
			// all on the target also match and return 0.
			int side = sideValue(recordedValue.get(recordedValue.size() - 1)); // Get
																				// side
																				// of
																				// first
																				// value
			boolean match = true; // Is the rule verified
			int i = 0;
			// Eight steps back reach the nine newest values, from size-1 down to size-9, which the
			// size check above guarantees exist.
			while (i < 8 && match) {
				i++;
				match = (sideValue(recordedValue.get(recordedValue.size() - 1 - i)) == side); // Test
																								// sign
																								// of
																								// different
																								// between
																								// the
																								// first
																								// and
																								// current
																								// value
				if (match)
					side = sideValue(recordedValue.get(recordedValue.size() - 1 - i)); // If
																						// current
																						// value
																						// is
																						// test
																						// sucessful,
																						// update
																						// the
																						// previous
																						// value
			}
			if (match)
				return side; // return true if the rule is verified and the side
								// if this rule
			else
				return 0;
		}

	}

	/**
	 * Rule 2: Six (or more) points in a row steadily increasing or decreasing.
	 * 
	 * @return 0 if the rule is not verified, 1 if it's verified by sequence
	 *         increasing, -1 if it's verified by sequence decreasing
	 */
	protected int rule2() {
		if (recordedValue.size() < 6) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// Compares the value five places back with the one four places back, so a sign of 1
			// means the series fell at that step. Six values give five differences.
			int side = sideValue(recordedValue.get(recordedValue.size() - 1 - 5), recordedValue.get(recordedValue.size() - 5)); // Get
																																// side
																																// of
																																// first
																																// value
			boolean match = true; // Is the rule verified
			int i = 5;
			// i runs 4, 3, 2, 1, comparing each consecutive pair up to the newest value. A flat
			// step (0) breaks a rising or falling run.
			while (i > 1 && match) {
				i--;
				match = (side == sideValue(recordedValue.get(recordedValue.size() - 1 - i), recordedValue.get(recordedValue.size() - i))); // Test
																																			// sign
																																			// of
																																			// different
																																			// between
																																			// the
																																			// first
																																			// and
																																			// current
																																			// value
				if (match)
					side = sideValue(recordedValue.get(recordedValue.size() - 1 - i), recordedValue.get(recordedValue.size() - i)); // If
																																	// current
																																	// value
																																	// is
																																	// test
																																	// sucessful,
																																	// update
																																	// the
																																	// previous
																																	// value
			}
			if (match)
				return -side; // return true if the rule is verified and the side
								// if this rule
			else
				return 0;
		}
	}

	/**
	 * Rule 3: fourteen (or more) points in a row alternating increase and
	 * decrease.
	 * 
	 * @return 1 if it's verified
	 */
	protected int rule3() {
		if (recordedValue.size() < 14) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// The first difference is taken thirteen steps back. Fourteen values give thirteen
			// differences that must alternate in sign.
			int side = sideValue(recordedValue.get(recordedValue.size() - 1 - 13), recordedValue.get(recordedValue.size() - 13)); // Get
																																	// side
																																	// of
																																	// first
																																	// value
			boolean match = true; // Is the rule verified
			int i = 13;
			while (match && i > 1) {
				i--;
				// Each difference must differ in sign from the one before it. A zero difference
				// ends the run.
				match = (side != 0 && side == -sideValue(recordedValue.get(recordedValue.size() - 1 - i), recordedValue.get(recordedValue.size() - i))); // Test
																																			// sign
																																			// of
																																			// different
																																			// between
																																			// the
																																			// first
																																			// and
																																			// current
																																			// value
				if (match)
					side = sideValue(recordedValue.get(recordedValue.size() - 1 - i), recordedValue.get(recordedValue.size() - i)); // If
																																	// current
																																	// value
																																	// is
																																	// test
																																	// sucessful,
																																	// update
																																	// the
																																	// previous
																																	// value
			}
			// side is +1 or -1 here. Squaring reports any
			// alternating run as 1, whichever way it ends.
			if (match)
				return side * side; // return true if the rule is verified and
									// the side if this rule
			else
				return 0;
		}
	}
	/**
	 * Rule 4: At least two of three points in a row on the same (A or more)
	 * sigma
	 * 
	 * @return 0 if the rule is not verified, 1 if it's verified by above +A, -1
	 *         if it's verified by below -A
	 */
	protected int rule4() {
		if (recordedValue.size() < 3) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// Holds the zones of the three newest values, oldest first. Zone 3 in absolute value
			// is treated as the A band.
			ArrayList<Integer> values = zoneValues(recordedValue, 3); // Construction
																					// of
																					// the
																					// list
																					// of
																					// zone
																					// value
			int nbSupA = 0; // Number and type of threshold exceed
			int nbInfA = 0;
			for (Integer i : values) {
				if (Math.abs(i) >= 3) { // Test if the zone value is greater or
										// equal to 3 in absolute value
					if (i > 0)
						nbSupA++;
					else
						nbInfA++;
				}
			}
			// The upper side is checked first. With three values, both sides can never reach two
			// at once.
			if (nbSupA >= 2)
				return 1;
			else if (nbInfA >= 2)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Rule 5: At least four of five points in a row on the same (B or more)
	 * sigma
	 * 
	 * @return 0 if the rule is not verified, 1 if it's verified by above +B, -1
	 *         if it's verified by below -B
	 */
	protected int rule5() {
		if (recordedValue.size() < 5) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// Zone 2 or beyond in absolute value is treated as the B band. Four of the five newest
			// values must share one side.
			ArrayList<Integer> values = zoneValues(recordedValue, 5); // Construction
																					// of
																					// the
																					// list
																					// of
																					// zone
																					// value
			int nbSupB = 0; // Number and type of threshold exceed
			int nbInfB = 0;
			for (Integer i : values) {
				if (Math.abs(i) >= 2) { // Test if the zone value is greater or
										// equal to 2 in absolute value
					if (i > 0)
						nbSupB++;
					else
						nbInfB++;
				}
			}
			if (nbSupB >= 4)
				return 1;
			else if (nbInfB >= 4)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Rule 6: Fifteen points in a row in both side of sigma
	 * 
	 * @return 1 if it's verified
	 */
	protected int rule6() {
		if (recordedValue.size() < 15) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// subList leaves out its end index, so this covers the 15 newest values, the newest
			// one included.
			Iterator<Double> itr = recordedValue.subList(recordedValue.size() - 15, recordedValue.size()).iterator(); // Creation
																																// list
																																// of
																																// 15
																																// previous
																																// values of
																																// recorded
																																// value
			boolean match = true; // Is the rule verified
			while (itr.hasNext() && match) {
				// Only zone +1 or -1 matches. A value exactly on the target has zone 0 and ends
				// the run.
				match = (Math.abs(zoneValue(itr.next())) == 1); // test if the
																// previous value
																// are one sigma
																// by side
			}
			if (match)
				return 1; // return true is the rule is verified otherwise
							// return false
			else
				return 0;
		}
	}

	/**
	 * Rule 7: Eight points in a row exist but none within one sigma.
	 * 
	 * @return 1 if it's verified
	 */
	protected int rule7() {
		if (recordedValue.size() < 8) // Quick check the size of list of
												// recorded values
			return 0;
		else {
			// As in rule 6, the newest value is included, so the 8 newest values are
			// tested.
			Iterator<Double> itr = recordedValue.subList(recordedValue.size() - 8, recordedValue.size()).iterator(); // Creation
																																// list
																																// of
																																// 8
																																// previous
																																// values of
																																// recorded
																																// value
			boolean match = true; // Is the rule verified
			while (itr.hasNext() && match) {
				match = (Math.abs(zoneValue(itr.next())) > 1); // test if the
																// previous value
																// are non on the
																// sigma by side
			}
			if (match)
				return 1; // return true is the rule is verified otherwise
							// return false
			else
				return 0;
		}
	}

	/**
	 * Determine the side of the value based only on the target value
	 * 
	 * @param x
	 *            - current value
	 * @return 1 if it's above the target, -1 if it's below and 0 if it's on
	 *         the target value
	 */
	private int sideValue(double x) {
		// Side relative to the chart's current target, so any change to the target also changes
		// every side-based rule.
		return sideValue(x, target);
	}

	/**
	 * Determine the side of the value based on a second value
	 * 
	 * @param x1
	 *            - current value
	 * @param x2
	 *            - pivot value
	 * @return 1 if x1 is above x2, -1 if it's below and 0 if both are equal
	 */
	private int sideValue(double x1, double x2) {
		if (x1 == x2)
			return 0;
		else if (x1 > x2)
			return 1;
		else
			return -1;
	}

	/**
	 * Determine the side and the zone of value x
	 * 
	 * @param x
	 *            - current value
	 * @return the side multiplied by the zone number of the value
	 */
	private int zoneValue(double x) {
		// s counts how many thresholds were tried before a match. The result is side times s, in
		// the range -3..3, and 0 when the value is exactly on the target.
		int side = sideValue(x); // determine the side of value
		int s = 0; // Position in zone
		boolean match = false; // Is the zone is found
		if (side == 1)
			while (s < 3 && !match) {
				// The thresholds lie one, two and three thirds of the way from the target to
				// the upper limit.
				match = (x < target + (((s + 1) / 3.0) * (limitControlSuperior - target))); // Test
																			// upper
																			// side
				s++;
			}
		else if (side == -1)
			while (s < 3 && !match) {
				// On the lower side, the thresholds lie one, two and three thirds of the way
				// from the target to the lower limit.
				match = (x > target + (((s + 1) / 3.0) * (limitControlInferior - target))); // Test
																			// down
																			// side
				s++;
			}
		return side * s; // Return zone parameters
	}

	/**
	 * Construt the list of the zone value of the last number of values
	 * 
	 * @param values
	 *            - chart value
	 * @param number
	 *            - number of recent values to test
	 * @return the list of zone value
	 */
	private ArrayList<Integer> zoneValues(ArrayList<Double> values, int number) {
		ArrayList<Integer> results = new ArrayList<Integer>(number); // Creation
																		// of
																		// the
																		// correct
																		// size
																		// ArrayList
		for (int i = number - 1; i >= 0; i--) {
			// Adds zones from the oldest of the last `number` values up to the newest one. The
			// list must hold at least `number` values.
			results.add(zoneValue(values.get(values.size() - 1 - i))); // Adds
																		// zone
																		// value
																		// number
																		// i+1
		}
		return results;
	}
	
	/**
	 * Return the value of A factor
	 * @param size - sample size
	 * @return A value
	 */
	public double getFactorA(int size){
		// For example, a size of 4 gives 3/2 = 1.5.
		return 3 / (Math.sqrt(size));
	}
	
	/**
	 * Return the value of A2 factor
	 * @param size - sample size
	 * @return A2 value
	 */
	public double getFactorA2(int size){
		// Depends on getD2Val, which returns 0 for a size of 1 or less, giving an infinite result.
		return 3 / (getD2Val(size) * Math.sqrt(size));
	}
	
	/**
	 * Return the value of A3 factor
	 * @param size - sample size
	 * @return A3 value
	 */
	public double getFactorA3(int size) {
		return 3 / (getC4Val(size) * Math.sqrt(size));
	}
	
	/**
	 * Return the value of B3 factor
	 * @param size - sample size
	 * @return B3 value
	 */
	public double getFactorB3(int size) {
		// Can come out negative for small sizes, because the square-root term is larger than c4
		// there.
		return (getC4Val(size) - 3 * Math.sqrt(1 - Math.pow(getC4Val(size), 2))) / getC4Val(size);
	}
	
	/**
	 * Return the value of B4 factor
	 * @param size - sample size
	 * @return B4 value
	 */
	public double getFactorB4(int size) {
		return (getC4Val(size) + 3 * Math.sqrt(1 - Math.pow(getC4Val(size), 2))) / getC4Val(size);
	}
	
	/**
	 * Return the value of B5 factor
	 * @param size - sample size
	 * @return B5 value
	 */
	public double getFactorB5(int size){
		// This is B3 without the division by c4.
		return (getC4Val(size) - 3 * Math.sqrt(1 - Math.pow(getC4Val(size), 2)));
	}
	
	/**
	 * Return the value of B6 factor
	 * @param size - sample size
	 * @return B6 value
	 */
	public double getFactorB6(int size){
		return (getC4Val(size) + 3 * Math.sqrt(1 - Math.pow(getC4Val(size), 2)));
	}


	/**
	 * Table of c4 factor for the calculation of standard deviation of sample
	 * size n.
	 */
	private final double[] c4Val = { 0.7979, 0.8862, 0.9213, 0.9400, 0.9515, 0.9594, 0.9650, 0.9693, 0.9727, 0.9754, 0.9776, 0.9794, 0.9810, 0.9823, 0.9835, 0.9845, 0.9854, 0.9862 };

	/**
	 * Getter for the table of c4 factor for the calculation of standard
	 * deviation of sample size n
	 * 
	 * @param size
	 *            of sample
	 * @return c4 value
	 */
	public double getC4Val(int size) {
		// Only sizes 2..19 use the table, a size of n reading entry n-2.
		if (size > 1) {
			if (size < 20)
			{
				return c4Val[size - 2];
			}
			else if (size < 100)
			{
				return 0.9974;
			}
			else if (size < 1000)
			{
				return 0.9997;
			}
			else
				return 0.9999;
		} else {
			// A size of 1 or less prints a message with no newline and returns 0. Callers that
			// divide by the result then produce infinity or NaN.
			System.err.print("Sample size is less than 1");
			return 0.0;
		}
	}

	/**
	 * Table of d2 value
	 */
	private final double[] d2Val = { 1.128, 1.693, 2.059, 2.326, 2.534, 2.704, 2.874, 2.970, 3.078, 3.173, 3.258, 3.336, 3.407, 3.472, 3.532, 3.588, 3.640, 3.689, 3.951 };

	/**
	 * Getter for the d2 value
	 * 
	 * @param size
	 * @return d2 value
	 */
	public double getD2Val(int size) {
		if (size > 1) {
			if (size < 20)
			{
				// A size of n reads entry n-2, covering sizes 2..19.
				return d2Val[size - 2];
			}
			else
			{
				// Above 19, d2 is approximated by a log formula. For example, a size of 20 gives
				// ln(42.97), about 3.76.
				return Math.log(2.1731825 * size - 0.4924554);
			}
		} else {
			System.err.print("Sample size is less than 1");
			return 0.0;
		}
	}

	/**
	 * Getter for the size of c4 value table
	 * 
	 * @return of the c4 table
	 */
	public int sizeC4Val() {
		return c4Val.length;
	}

	/**
	 * Getter for the size of d2 value table
	 * 
	 * @return d2 the size of the d2 table
	 */
	public int sizeD2Val() {
		return d2Val.length;
	}

	/*
	 * Other usual Getters and Setters used for manually update on existing
	 * control chart
	 * 
	 */
	public double getTarget() {
		return target;
	}

	public void setTarget(double target) {
		this.target = target;
	}

	public double getLimitControlSuperior() {
		return limitControlSuperior;
	}

	public void setLimitControlSuperior(double limitControlSuperior) {
		this.limitControlSuperior = limitControlSuperior;
	}

	public double getLimitControlInferior() {
		return limitControlInferior;
	}

	public void setLimitControlInferior(double limitControlInferior) {
		this.limitControlInferior = limitControlInferior;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public boolean isUpdatingChart() {
		return updatingChart;
	}

	public void setUpdatingChart(boolean updatingChart) {
		this.updatingChart = updatingChart;
	}
	
	public int getUpdatingSize() {
		return updatingSize;
	}

	public void setUpdatingSize(int updatingSize) {
		this.updatingSize = updatingSize;
	}

	public ArrayList<Double> getSample() {
		return sample;
	}

	public void setSample(ArrayList<Double> sample) {
		this.sample = sample;
	}

	/**
	 * Add a recorded sample value to the sample list and launch of updating
	 * (control verification or control chart
	 * 
	 * @param value
	 *            - value recorded
	 * @return 0 if no rule is activated, otherwise the sum of the results of
	 *         the checked rules
	 */
	public int addSample(double value) {
		// The sample keeps growing until the subclass resets it, inside updateControlChart or
		// controlVerification.
		sample.add(value); // Adding sample value
		if (updatingChart) {
			// While updating, values are collected until updatingSize values are in hand, then the
			// limits are computed from them. Only after that does normal control begin.
			if (sample.size() >= updatingSize)
				return updateControlChart(sample); // If enough values are
													// collected, update
													// control chart
		} else {
			// Normal control runs once sampleSize values are collected. The result is 0 if no rule
			// fired, otherwise the sum of the rule results.
			if (sample.size() >= sampleSize)
				return controlVerification(sample); // If it's not an updating,
													// control the current
													// sample
		}
		return 0;
	}

	public ArrayList<Double> getRecordedValue() {
		return recordedValue;
	}

	public void setRecordedValue(ArrayList<Double> recordedValue) {
		this.recordedValue = recordedValue;
	}

	public void addValueRecord(double value) {
		recordedValue.add(value);
	}

	public int[] getActivatedRules() {
		return activatedRules;
	}

	public void setActivatedRules(int[] activatedRules) {
		this.activatedRules = activatedRules;
	}

	/**
	 * Calculate the mean of a sample
	 * 
	 * @param sample
	 * @return the mean value of the sample
	 */
	protected double sampleMean(ArrayList<Double> sample) {
		int i = sample.size() - 1; // Top index
		int j = 0; // Bottom index
		double sum = 0; // Total sum of sample
		// A one-value sample is counted here, because the loop below does not run when i equals j.
		if (i == j)
			sum = sample.get(i); // Single value sample
		// Sums from both ends at once. With an odd count, the middle value is added when the
		// indices meet. For example, for [1,2,3]: 3+1, then 2, giving a sum of 6 and a mean of 2.
		// An empty sample gives 0/0, which is NaN.
		while (i > j) {
			sum = sum + sample.get(i) + sample.get(j);
			i--;
			j++;
			if (i == j)
				sum = sum + sample.get(i);
		}
		return sum / sample.size();
	}

	/**
	 * Calculate the span of a sample
	 * 
	 * @param sample
	 * @return the span value
	 */
	protected double sampleSpan(ArrayList<Double> sample) {
		double min = sample.get(0); // Minimum of values
		double max = sample.get(0); // Maximum of values
		// Throws on an empty sample because of get(0) above.
		for (Double val : sample) {
			if (val > max)
				max = val;
			else if (val < min)
				min = val;
		}
		return max - min;
	}

	/**
	 * Calculate the standard deviation of a sample
	 * 
	 * @param sample
	 * @return the sd value
	 */
	protected double sampleSD(ArrayList<Double> sample) {
		double mean = sampleMean(sample); // Calculation of sample mean
		int i = sample.size() - 1; // Top index
		int j = 0; // Bottom index
		double sum = 0; // Total sum of sample variance
		// Unlike sampleMean, a one-value sample adds nothing here and is then divided by 0, giving
		// NaN.
		while (i > j) {
			sum = sum + Math.pow(sample.get(i) - mean, 2) + Math.pow(sample.get(j) - mean, 2);
			i--;
			j++;
			if (i == j)
				sum = sum + Math.pow(sample.get(i) - mean, 2);
		}
		// Divides by n-1, giving the sample standard deviation. For example, [1,2,3] gives
		// sqrt(2/2) = 1.
		return Math.sqrt(sum / (sample.size() - 1));
	}
}
