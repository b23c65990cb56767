import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void barRotatesBothWaysAndExitAsksFirst() throws Exception {
		Play.toMainMenu();
		// 退出, 新游戏, 选项, 操作说明, 关于: no 恢复 on a fresh start
		assertArrayEquals(new byte[] { 11, 7, 10, 8, 9 }, Play.bar());
		// while the bar turns, the entry leaving the window shows only its part inside it: the
		// dark band between the window's top and the bar's edge stays clear
		int top = Suite.num("GameScreen", "menuBarY") - 10 - 9, left = Suite.num("GameScreen", "menuBarX");
		Suite.display().keyPressed(Suite.UP);
		for (int i = 0; i < 8; i++) {
			Suite.frames(1);
			assertEquals((128 - 2 * left) * 9, Suite.pixels(0x003333, left, top, 128 - 2 * left, 9));
		}
		Suite.display().keyReleased(Suite.UP);
		Play.barSettled();
		assertEquals(11, Play.bar()[1]);
		Suite.press(Suite.KEY_8);
		Play.barSettled();
		Suite.press(Suite.KEY_8);
		Play.barSettled();
		assertEquals(10, Play.bar()[1]);
		Suite.press(Suite.KEY_2);
		Play.barSettled();
		assertEquals(7, Play.bar()[1]);

		// 退出? 否 returns to the bar
		Play.choose(11);
		Suite.waitForState("4/34", 5000);
		assertEquals(1, Suite.num("GameScreen", "menuCursor"));
		Play.menuKey(Suite.FIRE);
		Suite.waitForState("4/30", 5000);
		// 退出? 是 ends the MIDlet
		Play.choose(11);
		Suite.waitForState("4/34", 5000);
		Play.menuKey(Suite.UP);
		Suite.press(Suite.FIRE);
		Play.midletEnded();
	}
}
