/*
 * Runs a first start in a separate JVM on a file record store under a fresh id, then starts again
 * here on that store and checks that FIRE on the title reaches the main menu within three seconds.
 * The store's directory is removed in the finally block whether or not the test passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LaterStartTest {
	@Test
	public void aKeySkipsTheIntroOnALaterStart() throws Exception {
		String id = "lex-test-" + System.nanoTime();
		try {
			Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "-Djava.awt.headless=true",
					"-Dsuite.jad=" + System.getProperty("suite.jad", "target/lex.jad"), "FirstStart", id).inheritIO().start();
			// FirstStart ends with System.exit(0), so any other exit code means the first start
			// failed.
			assertEquals(0, first.waitFor());

			FirstStart.toTitle(id);
			long pressed = System.currentTimeMillis();
			Suite.press(Suite.FIRE);
			Suite.waitForState("4/30", 3000);
			assertTrue(System.currentTimeMillis() - pressed < 3000);
		} finally {
			delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
		}
	}

	/**
	 * Deletes children before the directory itself, since a non-empty directory cannot be deleted;
	 * listFiles returns null for a plain file.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
