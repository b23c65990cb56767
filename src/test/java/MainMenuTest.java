import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void barRotatesBothWaysAndExitAsksFirst() throws Exception {
		Play.toMainMenu();
		// 退出, 新游戏, 选项, 操作说明, 关于: no 恢复 on a fresh start
		assertArrayEquals(new byte[] { 11, 7, 10, 8, 9 }, Play.bar());
		Suite.press(Suite.UP);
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
