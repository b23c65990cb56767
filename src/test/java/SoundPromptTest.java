import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {
	@Test
	public void firstStartAsksForSoundSavesItAndPlaysTheWholeIntro() throws Exception {
		Suite.start();
		Suite.waitForState("10/-1", 20000);
		Play.menuKey(Suite.DOWN);
		assertArrayEquals(new byte[] { 5, 6 }, (byte[]) Suite.get("GameScreen", "menuItems"));
		Suite.press(Suite.FIRE);
		Suite.waitForState("3/12", 5000);
		assertFalse((Boolean) Suite.get("InputSoundCanvas", "soundEnabled"));
		assertEquals(0, Play.settings()[0]);
		// on a first start a key does not cut the intro short, and the title text blinks: a black
		// step alone, then a step with the text again
		Suite.press(Suite.FIRE);
		boolean text = false, black = false;
		while (Suite.get("GameScreen", "titleTimings") != null) {
			int blackPixels = Suite.pixels(0);
			black |= blackPixels == 128 * 128;
			text |= black && blackPixels < 128 * 128;
			Thread.sleep(10);
		}
		assertTrue(text && black);
		assertEquals("3/12", Suite.state());
		Suite.waitForState("4/30", 20000);
	}
}
