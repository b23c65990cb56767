import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {
	@Test
	public void afterASaveTheMenuOffersResumeAndNewGameAsksFirst() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		Play.walkTo(60);
		// back to the title through the pause menu's 主菜单, confirmed
		Suite.press(Suite.RIGHT_SOFT);
		Suite.waitForState("6/40", 5000);
		Play.choose(15);
		Suite.waitForState("6/43", 5000);
		Play.menuKey(Suite.UP);
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/30", 10000);
		assertArrayEquals(new byte[] { 11, 7, 12, 10, 8, 9 }, Play.bar());

		// 新游戏 asks 清除? first; 否 keeps the save
		Play.choose(7);
		Suite.waitForState("4/34", 5000);
		Play.menuKey(Suite.FIRE);
		Suite.waitForState("4/30", 5000);

		Play.choose(12);
		Suite.waitForState("5/14", 5000);
		assertEquals(0, Play.map());
		Play.dismissTexts();
		assertEquals(24, Play.x());
	}
}
