/*
 * Each test launches one experiment main in a JVM of its own through JobRun.of, which fails on a
 * timeout, a non-zero exit, an exception trace in the log or a missing result, and otherwise
 * parses the newest new Global_Result CSV. The run helper then checks that the file has exactly
 * the expected number of rows and a positive EnergyTot on each. The replicates helper needs at
 * least one row with TotRep above zero. The chartsEveryRun helper adds that the first column of
 * each row names a CC/<value>.csv trace with data lines.
 */
package setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * One representative main a job, run as a user runs it: one Global_Result row a run, energy on
 * every row, replicas where the strategy makes them, and a control-chart trace a run under CC/.
 */
class JobsTest {

	@Test
	void noRepMakesNoReplica() throws Exception {
		JobRun r = run("experiences.standalone.hierarchy.SA_HXP2_NoRep", "Hierachy_NoRep", 25);
		for (int i = 0; i < r.rows.size(); i++)
			assertEquals(0, r.value(i, "TotRep"));
	}

	@Test
	void threeRandReplicates() throws Exception {
		replicates(run("calveZa.SA_NRAC_3Rand_XP1", "3Rand_XP1", 1));
	}

	@Test
	void peprReplicates() throws Exception {
		replicates(run("brisara.SA_NRAC_PEPR_XP2", "PEPR_XP2", 1));
	}

	@Test
	void mormReplicates() throws Exception {
		replicates(run("evreBex.SA_NRAC_MORM_XP1", "MORM_XP1", 5));
	}

	@Test
	void boruReplicates() throws Exception {
		replicates(run("oblelin.SA_NRAC_TBoru_XP2", "Boru_XP2", 1));
	}

	@Test
	void geneticPlacementReplicates() throws Exception {
		replicates(run("talbenor.SA_NRAC_GA_XP1", "GenA_XP1", 5));
	}

	@Test
	void e2arsPerfReplicates() throws Exception {
		replicates(run("mivivo.SA_NRAC_Perf_P1_XP2", "Perf_P1_XP2", 1));
	}

	@Test
	void e2arsUChartChartsEveryRun() throws Exception {
		JobRun r = run("IXBETIA.SA_AC3_E2ARS_4P_80S_XP1", "Perf_4_80", 25);
		chartsEveryRun(r);
		// the per-second trace of run 0 starts with its first cloudlet, not after an idle gap
		Path result = r.dir.resolve(r.dir.getFileName().toString().replace("Resultat_", "Result_") + "_0.csv");
		// Column 0 of row 0 names the CC trace of run 0, the same lookup chartsEveryRun uses.
		double firstCloudlet = firstTime(r.dir.resolve("CC").resolve(r.rows.get(0)[0] + ".csv"));
		assertTrue(firstTime(result) <= firstCloudlet, result + " starts after " + firstCloudlet);
	}

	@Test
	void e2arsCorrChartsEveryRun() throws Exception {
		chartsEveryRun(run("bravoNia.SA_NRAC_E2ARSCBH_XP1", "High_XP1", 1));
	}

	@Test
	void e2arsCorrWithDeletionChartsEveryRun() throws Exception {
		chartsEveryRun(run("pelnerix.NRAC_E2ARSWDPS_XP2", "E2ARSWDPS_XP2", 1));
	}

	@Test
	void corrDcChartsEveryRun() throws Exception {
		chartsEveryRun(run("lordara.SA_NRAC_CorrDCWDPerc_XP1", "CorrDcWDPerc_XP1", 5));
	}

	@Test
	void corrRegChartsEveryRun() throws Exception {
		chartsEveryRun(run("caldadex.SA_NRAC_CorrRegWDPerc_XP1", "CorrRegWDPerc_XP1", 5));
	}

	private static JobRun run(String main, String strategy, int runs) throws Exception {
		JobRun r = JobRun.of(main, strategy);
		// The row count equals the number of runs, since the Global_Result holds one row a run.
		assertEquals(runs, r.rows.size(), "rows of " + r.dir);
		for (int i = 0; i < runs; i++)
			assertTrue(r.value(i, "EnergyTot") > 0, "EnergyTot of row " + i + " in " + r.dir);
		return r;
	}

	private static void replicates(JobRun r) {
		// One row with TotRep above zero is enough, so a strategy that replicates in only some
		// runs still passes.
		assertTrue(IntStream.range(0, r.rows.size()).anyMatch(i -> r.value(i, "TotRep") > 0), "no replica in " + r.dir);
	}

	private static double firstTime(Path csv) throws Exception {
		// Index 1 skips the header, so a file holding only its header throws instead of returning
		// a time.
		return Double.parseDouble(Files.readAllLines(csv).get(1).split(",")[0]);
	}

	/** Replicas, and for each run a CC/<DC>.csv trace with rows beside the Global_Result. */
	private static void chartsEveryRun(JobRun r) throws Exception {
		replicates(r);
		for (String[] row : r.rows) {
			Path trace = r.dir.resolve("CC").resolve(row[0] + ".csv");
			// More than one line means the trace has a header and at least one data row.
			assertTrue(Files.isRegularFile(trace) && Files.readAllLines(trace).size() > 1, "no chart trace " + trace);
		}
	}
}
