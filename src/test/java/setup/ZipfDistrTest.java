package setup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The file-popularity draw every broker makes: ZipfDistr(1, NB_FILE+1), rounded up to a file index. */
class ZipfDistrTest {

	@Test
	void drawsEveryFileIndexAndTheFirstMostOften() {
		int nbFile = 30;
		ZipfDistr popularity = new ZipfDistr(1, nbFile + 1);
		int[] count = new int[nbFile];
		for (int i = 0; i < 20000; i++) {
			int index = (int) Math.ceil(popularity.sample());
			assertTrue(index >= 0 && index < nbFile, "index " + index);
			count[index]++;
		}
		// with shape 1, index 0 is drawn about 30 times as often as the last, which still comes up
		assertTrue(count[nbFile - 1] > 0);
		assertTrue(count[0] > 10 * count[nbFile - 1], count[0] + " vs " + count[nbFile - 1]);
	}
}
