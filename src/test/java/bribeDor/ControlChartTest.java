package bribeDor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The control-chart rules that the E2ARS-Corr datacenters rest on to trigger replication. */
class ControlChartTest {

	@Test
	void pChartSignalsOnlyBeyondItsLimits() {
		// target 0.1, size 100: limits 0.01 to 0.19; a sample is checked once 2 values are in
		PChart chart = new PChart(2, new int[0], 0.1, 100);
		chart.addSample(0.1);
		assertEquals(0, chart.addSample(0.15));
		chart.addSample(0.3);
		assertEquals(1, chart.addSample(0.3));
		chart.addSample(0.0);
		assertEquals(-1, chart.addSample(0.0));
	}

	@Test
	void uChartLearnsItsLimitsThenSignals() {
		// updating phase: 4 values of mean 4 set the target, limits 4 ± 3·sqrt(4/1) = -2 to 10
		UChart chart = new UChart(1, new int[0], 4);
		for (int i = 0; i < 3; i++)
			assertEquals(0, chart.addSample(4));
		assertEquals(0, chart.addSample(4));
		assertEquals(4, chart.getTarget(), 1e-9);
		assertEquals(0, chart.addSample(6.9));
		assertEquals(0, chart.addSample(7.5));
		assertEquals(1, chart.addSample(10.5));
	}

	@Test
	void trendRulesReadTheDirectionOfTheRun() {
		// limits 0.35 to 0.65; six steadily decreasing values are a decreasing run: -1
		PChart trend = new PChart(1, new int[] { 2 }, 0.5, 100);
		int result = 0;
		for (double v : new double[] { 0.60, 0.58, 0.56, 0.54, 0.52, 0.50 })
			result = trend.addSample(v);
		assertEquals(-1, result);
		// a rising staircase with flat steps does not alternate
		PChart alternation = new PChart(1, new int[] { 3 }, 0.5, 100);
		for (double v : new double[] { 0.40, 0.41, 0.41, 0.42, 0.42, 0.43, 0.43, 0.44, 0.44, 0.45, 0.45, 0.46, 0.46 })
			alternation.addSample(v);
		assertEquals(0, alternation.addSample(0.47));
	}

	@Test
	void zoneRulesUseThirdsOfTheDistanceToTheLimits() {
		// limits 0.35 to 0.65, so zone A lies beyond 0.60 above and below 0.40 below
		PChart near = new PChart(1, new int[] { 4 }, 0.5, 100);
		near.addSample(0.51);
		near.addSample(0.51);
		assertEquals(0, near.addSample(0.51));
		PChart below = new PChart(1, new int[] { 4 }, 0.5, 100);
		below.addSample(0.38);
		below.addSample(0.38);
		assertEquals(-1, below.addSample(0.38));
		// rule 7 counts the newest value: seven points out of zone C, then one inside it
		PChart wide = new PChart(1, new int[] { 7 }, 0.5, 100);
		for (int i = 0; i < 7; i++)
			wide.addSample(0.58);
		assertEquals(0, wide.addSample(0.51));
	}

	@Test
	void meanChartLearnsA3LimitsForItsSubgroupSize() {
		// update sample mean 10, s = 1.1547; A3(5) = 1.4273, so the upper limit is 11.648
		MeanChartShew chart = new MeanChartShew(5, new int[0], 4);
		for (double v : new double[] { 9, 11, 9, 11 })
			chart.addSample(v);
		assertEquals(11.648, chart.getLimitControlSuperior(), 1e-3);
		assertEquals(0.7979, chart.getC4Val(2), 1e-9);
		assertEquals(0.9650, chart.getC4Val(8), 1e-9);
		assertEquals(0.9862, chart.getC4Val(19), 1e-9);
		assertEquals(1.128, chart.getD2Val(2), 1e-9);
		assertEquals(3.689, chart.getD2Val(19), 1e-9);
	}

	@Test
	void cuSumStandardisesItsAllowanceAndFollowsANewTarget() {
		// mean 100, sd 10: a shift of 2 sd adds 2 - 0.5 per sample and crosses h = 4 at the third
		CuSumChart shifted = new CuSumChart(1, new int[0], 100, 10, 1);
		shifted.addSample(120);
		shifted.addSample(120);
		assertEquals(1, shifted.addSample(120));
		// once the target moves to 103, values of 103 are on target
		CuSumChart moved = new CuSumChart(1, new int[0], 100, 1, 1);
		moved.updateControlChart(103, 1);
		moved.addSample(103);
		assertEquals(0, moved.addSample(103));
	}

	@Test
	void ewmaLimitsCarryTheSmoothingFactor() {
		// lambda 0.2: limits 10 ± 3·sqrt(0.2/1.8) = 9 to 11; a mean of 16 moves the EWMA to 11.2
		EwmaChart known = new EwmaChart(1, new int[0], 10, 1, 1);
		assertEquals(1, known.addSample(16));
		// learnt from 8..12 (mean 10, s = 1.5811) with n = 5: 10 ± 3·1.5811·sqrt(0.2/9)
		EwmaChart learnt = new EwmaChart(5, new int[0], 5);
		for (double v : new double[] { 8, 9, 10, 11, 12 })
			learnt.addSample(v);
		assertEquals(10.7071, learnt.getLimitControlSuperior(), 1e-3);
	}

	@Test
	void attributeChartsCentreAndSpreadOnTheSubgroup() {
		// np chart, p 0.2 and n 10: centre 2 counts, limits 2 ± 3.795; 5 of 10 is in control
		NpChart known = new NpChart(10, new int[0], 0.2, 10);
		int result = 0;
		for (int i = 0; i < 10; i++)
			result = known.addSample(i < 5 ? 1 : 0);
		assertEquals(0, result);
		NpChart learnt = new NpChart(10, new int[0], 20);
		for (int i = 0; i < 20; i++)
			learnt.addSample(i < 4 ? 1 : 0);
		assertEquals(2, learnt.getTarget(), 1e-9);
		assertEquals(5.795, learnt.getLimitControlSuperior(), 1e-3);
		// p chart learnt from 20 values, p 0.2 and n 5: upper limit 0.737, so 3 of 5 is in control
		PChart p = new PChart(5, new int[0], 20);
		for (int i = 0; i < 20; i++)
			p.addSample(i < 4 ? 1 : 0);
		for (int i = 0; i < 4; i++)
			p.addSample(i < 3 ? 1 : 0);
		assertEquals(0, p.addSample(0));
	}

	@Test
	void sdChartUpdateUsesTheGivenSize() {
		// sd 1 and n 5: B4(5) = 2.089, so a sample with s = 2.83 is out of control
		SdChart chart = new SdChart(5, new int[0], 1.0, 5);
		chart.updateControlChart(1.0, 5);
		int result = 0;
		for (double v : new double[] { -4, 0, 0, 0, 4 })
			result = chart.addSample(v);
		assertEquals(1, result);
	}
}
