/*
 * The test writes three Var files into a temporary input folder and builds an ExperimentTemplate
 * from each. The constructor fills static fields of ExperimentTemplate that are read back
 * afterwards. The fields checked there are those of the full file, because the two failing
 * constructions run later.
 */
package setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 34-line Var file every template-based main reads first: NAME,value lines in a fixed order. */
class VarFileTest {

	@Test
	void fullFileFillsEachFieldInOrderAndAShortOneStopsTheMain(@TempDir Path root) throws Exception {
		// line k holds k+1 for the 20 int parameters and k+1.5 for the 14 double ones
		List<String> lines = new ArrayList<>();
		for (int k = 0; k < 34; k++)
			lines.add("P" + k + "," + (k < 20 ? String.valueOf(k + 1) : String.valueOf(k + 1.5)));
		Files.createDirectories(root.resolve("input"));
		Files.write(root.resolve("input/Var_full.csv"), lines);
		Files.write(root.resolve("input/Var_33.csv"), lines.subList(0, 33));
		Files.write(root.resolve("input/Var_10.csv"), lines.subList(0, 10));
		// The string form of the temporary root ends in a slash, and this is the base directory
		// passed to each constructor.
		String dir = root + "/";

		new ExperimentTemplate(dir, "Var_full", "test");
		double[] expected = new double[34];
		for (int k = 0; k < 34; k++)
			expected[k] = k < 20 ? k + 1 : k + 1.5;
		// The array lists the fields in file order, so field k should hold the value of line k.
		double[] read = { ExperimentTemplate.NB_FILE, ExperimentTemplate.FILE_SIZE_MIN, ExperimentTemplate.FILE_SIZE_MAX,
				ExperimentTemplate.NB_CLOUDLET, ExperimentTemplate.CLOUDLET_LENGTH_MIN, ExperimentTemplate.CLOUDLET_LENGTH_MAX,
				ExperimentTemplate.CLOUDLET_PES_NB, ExperimentTemplate.LAST_CLOUDLET_SEND, ExperimentTemplate.VM_PER_HOST,
				ExperimentTemplate.VM_PER_DC, ExperimentTemplate.DC_PER_REGION, ExperimentTemplate.REGION_PER_CLOUD,
				ExperimentTemplate.VM_PES_NB, ExperimentTemplate.VM_MIPS, ExperimentTemplate.VM_RAM, ExperimentTemplate.VM_BW,
				ExperimentTemplate.VM_SIZE, ExperimentTemplate.VM_DISK_SIZE, ExperimentTemplate.HOST_RAM,
				ExperimentTemplate.HOST_HDD, ExperimentTemplate.PER_INTER_REG_BW, ExperimentTemplate.PER_INTRA_REGION_BW,
				ExperimentTemplate.PER_INTRA_DATACENTER_BW, ExperimentTemplate.PER_INTER_REG_DELAY,
				ExperimentTemplate.PER_INTRA_REGION_DELAY, ExperimentTemplate.PER_INTRA_DATACENTER_DELAY,
				ExperimentTemplate.RESP_TIME_SLO, ExperimentTemplate.EXEC_COST, ExperimentTemplate.PER_INTER_REG_BW_COST,
				ExperimentTemplate.PER_INTRA_REGION_BW_COST, ExperimentTemplate.PER_INTRA_DATACENTER_BW_COST,
				ExperimentTemplate.PER_MO_STORAGE_COST, ExperimentTemplate.PER_BREACH_PENALTY_COST,
				ExperimentTemplate.REVENUE_PER_CLOUDLET };
		assertArrayEquals(expected, read);
		// VM_COUNT = VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD, REVENUE = REVENUE_PER_CLOUDLET * NB_CLOUDLET
		assertEquals(10 * 11 * 12, ExperimentTemplate.VM_COUNT);
		assertEquals(34.5 * 4, ExperimentTemplate.REVENUE, 1e-9);

		// a missing line leaves its value null: an int one fails to parse, a double one is a null
		assertThrows(NumberFormatException.class, () -> new ExperimentTemplate(dir, "Var_10", "test"));
		// Var_33 lacks only the last line, the double REVENUE_PER_CLOUDLET, so every int parses
		// and the failure is the null.
		assertThrows(NullPointerException.class, () -> new ExperimentTemplate(dir, "Var_33", "test"));
	}
}
