package experiences.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cloudbus.cloudsim.File;
import org.junit.jupiter.api.Test;

import experiences.standalone.Network.SA_NXP1_NoRep;

/** File lists of the standalone mains, in their one-name form (SA_XP3_NoRep) and their two-branch form (SA_NXP1_NoRep). */
class FileListTest {
	/** 300 files get 300 distinct names instead of a charAt out of range at the 261st, and the first 260 keep their
	 * "rel" + letter + digit names. */
	@Test
	void moreThan260FilesGetDistinctNamesAndTheFirst260KeepTheirs() throws Exception {
		for (Class<?> main : List.of(SA_XP3_NoRep.class, SA_NXP1_NoRep.class)) {
			List<File> files = createFile(main, 300);
			Set<String> names = new HashSet<>();
			for (File f : files)
				names.add(f.getName());
			assertEquals(300, names.size(), main.getSimpleName());
			assertEquals("relB1", files.get(27).getName(), main.getSimpleName());
			assertEquals("relZ9", files.get(259).getName(), main.getSimpleName());
		}
	}

	/** Calls the main's createFile with nb files of 100 to 300 MB. */
	@SuppressWarnings("unchecked")
	private static List<File> createFile(Class<?> main, int nb) throws Exception {
		set(main, "NB_FILE", nb);
		set(main, "FILE_SIZE_MIN", 100);
		set(main, "FILE_SIZE_MAX", 300);
		Method m = main.getDeclaredMethod("createFile");
		m.setAccessible(true);
		return (List<File>) m.invoke(null);
	}

	private static void set(Class<?> main, String field, int value) throws Exception {
		Field f = main.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(null, value);
	}
}
