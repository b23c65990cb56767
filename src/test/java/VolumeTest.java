/*
 * Drives the menu to the volume screen, raises the volume to its 250 cap, lowers it once, and
 * checks that settings byte 3 holds the lowered value after leaving.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumeTest {
	static int saved() throws Exception {
		// Masks to read the byte unsigned: a stored 225 would otherwise come back as -31.
		return Play.settings()[3] & 0xff;
	}

	@Test
	public void upRaisesTheSavedVolumeBy25UpTo250AndDownLowersIt() throws Exception {
		Play.toMainMenu();
		Play.choose(10);
		Suite.waitForState("4/33", 5000);
		Play.menuKey(Suite.DOWN);
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/37", 5000);
		// from 150, five UPs reach 250 and stop there
		for (int i = 0; i < 5; i++) {
			Play.menuKey(Suite.UP);
		}
		assertEquals(250, Suite.num("InputSoundCanvas", "volume"));
		// One step down gives 250 - 25 = 225, and FIRE returns to state 4/33.
		Suite.press(Suite.DOWN);
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/33", 5000);
		assertEquals(225, saved());
	}
}
