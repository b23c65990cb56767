/*
 * Opens 选项 from the main menu and enters its first entry's box (4/35). Choosing the second item
 * there turns sound off in the canvas and writes 0 to byte 0 of the settings record, then UP and
 * FIRE lead back to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void soundCanBeTurnedOffAndSavedAndReturnGoesBack() throws Exception {
		Play.toMainMenu();
		Play.choose(10);
		Suite.waitForState("4/33", 5000);
		// 声音, 音量 (Volume-Mode: 1), 返回
		assertArrayEquals(new byte[] { 21, 24, 19 }, (byte[]) Suite.get("GameScreen", "menuItems"));
		Play.menuKey(Suite.FIRE);
		Suite.waitForState("4/35", 5000);
		// The cursor starts on the first item, so one DOWN selects the second.
		assertEquals(0, Suite.num("GameScreen", "menuCursor"));
		Play.menuKey(Suite.DOWN);
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/33", 5000);
		assertFalse((Boolean) Suite.get("InputSoundCanvas", "soundEnabled"));
		assertEquals(0, Play.settings()[0]);
		Play.menuKey(Suite.UP);
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/30", 5000);
	}
}
