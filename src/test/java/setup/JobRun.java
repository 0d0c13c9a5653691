package setup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs one experiment main as a user does (a JVM of its own, working directory the project root)
 * and reads the Global_Result file that launch wrote under experience/output/&lt;strategy&gt;/.
 */
public final class JobRun {
	private static final Path ROOT = Paths.get(System.getProperty("user.dir"));
	private static final long TIMEOUT_MINUTES = 6;

	/** The Resultat_* folder of the launch. */
	public final Path dir;
	public final List<String> header;
	public final List<String[]> rows;

	private JobRun(Path dir, List<String> header, List<String[]> rows) {
		this.dir = dir;
		this.header = header;
		this.rows = rows;
	}

	/**
	 * Launches the main and returns the newest Global_Result_*_N&lt;k&gt;.csv it created; fails if it
	 * does not end in time, ends with an error, prints an exception trace or writes no such file.
	 */
	public static JobRun of(String mainClass, String strategy) throws IOException, InterruptedException {
		Path out = ROOT.resolve("experience/output").resolve(strategy);
		Set<Path> before = new HashSet<>(globalResults(out));
		Path log = ROOT.resolve("target/job-logs/" + mainClass + ".log");
		Files.createDirectories(log.getParent());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
				.directory(ROOT.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			if (!p.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES))
				throw new AssertionError(mainClass + " still running after " + TIMEOUT_MINUTES + " min, see " + log);
		} finally {
			if (p.isAlive())
				p.destroyForcibly().waitFor();
		}
		if (p.exitValue() != 0)
			throw new AssertionError(mainClass + " exited with " + p.exitValue() + ", see " + log);
		try (Stream<String> lines = Files.lines(log)) {
			if (lines.anyMatch(l -> l.matches("\\s+at [\\w.$]+\\(.*\\)")))
				throw new AssertionError(mainClass + " printed an exception trace, see " + log);
		}
		Path file = globalResults(out).stream().filter(f -> !before.contains(f))
				.max(Comparator.comparingLong(f -> f.toFile().lastModified()))
				.orElseThrow(() -> new AssertionError(mainClass + " wrote no Global_Result under " + out));
		List<String> lines = Files.readAllLines(file);
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			if (!line.isBlank())
				rows.add(line.split(","));
		return new JobRun(file.getParent(), Arrays.asList(lines.get(0).split(",")), rows);
	}

	/** The value of a column, looked up by its header name, on one row. */
	public double value(int row, String column) {
		int i = header.indexOf(column);
		if (i < 0)
			throw new AssertionError("no column " + column + " in " + header);
		return Double.parseDouble(rows.get(row)[i]);
	}

	private static List<Path> globalResults(Path out) throws IOException {
		if (!Files.isDirectory(out))
			return List.of();
		try (Stream<Path> files = Files.walk(out, 2)) {
			return files.filter(f -> f.getFileName().toString().matches("Global_Result_.*_N\\d+\\.csv"))
					.filter(f -> f.getParent().getFileName().toString().startsWith("Resultat_")).toList();
		}
	}
}
