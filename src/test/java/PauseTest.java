/*
 * Opens the pause menu with the right soft key, and again by covering the game with another
 * Displayable and handing the display back. From there it visits help (6/41), options (6/42) and
 * the 主菜单 confirm box (6/43), returning to the pause menu each time. Last, it confirms 退出 so the
 * MIDlet ends. backToPause waits for state 6/40 and a settled bar because Play.choose only rotates
 * a still bar.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	static void backToPause() throws Exception {
		Suite.waitForState("6/40", 5000);
		Play.barSettled();
	}

	@Test
	public void pauseMenuFromTheSoftKeyAndFromTheBackground() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		Suite.press(Suite.RIGHT_SOFT);
		backToPause();
		// 主菜单, 继续, 选项, 退出, 操作说明 with 继续 selected
		assertArrayEquals(new byte[] { 15, 14, 10, 11, 8 }, Play.bar());
		Suite.press(Suite.FIRE);
		Suite.waitForState("5/12", 5000);

		// another screen takes the display, then gives it back
		Displayable game = Suite.current();
		Suite.display().setCurrent(new Form("call"));
		// The game is given back only after it has marked itself hidden, so the return exercises
		// the pause on resume.
		Suite.waitFor("the game to be hidden", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) Suite.get("GameScreen", "hidden");
			}
		});
		Suite.display().setCurrent(game);
		backToPause();

		Play.choose(8);
		Suite.waitForState("6/41", 5000);
		Suite.press(Suite.FIRE);
		backToPause();
		Play.choose(10);
		Suite.waitForState("6/42", 5000);
		assertArrayEquals(new byte[] { 21, 24, 19 }, (byte[]) Suite.get("GameScreen", "menuItems"));
		Play.menuKey(Suite.UP);
		Suite.press(Suite.FIRE);
		backToPause();
		Play.choose(15);
		Suite.waitForState("6/43", 5000);
		// FIRE on the confirm box without moving the cursor goes back to the pause menu.
		Play.menuKey(Suite.FIRE);
		backToPause();
		// 退出? 是 ends the MIDlet
		Play.choose(11);
		// 退出 opens the same 6/43 confirm box as 主菜单.
		Suite.waitForState("6/43", 5000);
		Play.menuKey(Suite.UP);
		Suite.press(Suite.FIRE);
		Play.midletEnded();
	}
}
