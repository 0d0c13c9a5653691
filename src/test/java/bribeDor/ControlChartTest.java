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
		// updating phase: 4 values of mean 4 set the target, limits 4 ± 3·sqrt(4/4) = 1 to 7
		UChart chart = new UChart(1, new int[0], 4);
		for (int i = 0; i < 3; i++)
			assertEquals(0, chart.addSample(4));
		assertEquals(0, chart.addSample(4));
		assertEquals(4, chart.getTarget(), 1e-9);
		assertEquals(0, chart.addSample(6.9));
		assertEquals(1, chart.addSample(7.5));
	}
}
