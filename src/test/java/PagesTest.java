/*
 * Checks page turning in the help pages (entry 8, state 4/31) and the about pages (entry 9, state
 * 4/32), and that FIRE returns to the main menu from each.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PagesTest {
	static int page() throws Exception {
		return Suite.num("GameScreen", "page");
	}

	@Test
	public void helpHasSixPagesAboutThreeTurnedWithUpDownAndFireGoesBack() throws Exception {
		Play.toMainMenu();
		Play.choose(8);
		Suite.waitForState("4/31", 5000);
		// Seven DOWN presses still end on page 5, so paging stops at the last of six help pages.
		for (int i = 1; i < 8; i++) {
			Suite.press(Suite.DOWN);
		}
		assertEquals(5, page());
		Suite.press(Suite.UP);
		assertEquals(4, page());
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/30", 5000);

		Play.choose(9);
		Suite.waitForState("4/32", 5000);
		// Four DOWN presses still end on page 2, the last of three about pages.
		for (int i = 1; i < 5; i++) {
			Suite.press(Suite.DOWN);
		}
		assertEquals(2, page());
		Suite.press(Suite.UP);
		Suite.press(Suite.UP);
		Suite.press(Suite.UP);
		assertEquals(0, page());
		Suite.press(Suite.FIRE);
		Suite.waitForState("4/30", 5000);
	}
}
