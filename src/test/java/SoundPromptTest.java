import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundPromptTest {
	@Test
	public void firstStartAsksForSoundSavesItAndPlaysTheWholeIntro() throws Exception {
		Suite.start();
		Suite.waitForState("10/-1", 20000);
		assertArrayEquals(new byte[] { 5, 6 }, (byte[]) Suite.get("GameScreen", "menuItems"));
		Play.menuKey(Suite.DOWN);
		Suite.press(Suite.FIRE);
		Suite.waitForState("3/12", 5000);
		assertFalse((Boolean) Suite.get("InputSoundCanvas", "soundEnabled"));
		assertEquals(0, Play.settings()[0]);
		// on a first start a key does not cut the intro short
		Suite.press(Suite.FIRE);
		Thread.sleep(1000);
		assertEquals("3/12", Suite.state());
		Suite.waitForState("4/30", 20000);
	}
}
