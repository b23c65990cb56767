/*
 * Walks level 1 to the crystal behind the rock. FIRE on it opens a prompt (5/14 with
 * continuePrompt) that counts it into credits, and a second FIRE sets its actor to state 5 and
 * clears both colours from the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrystalTest {
	static final int CYAN = 0x40f0ff, PINK = 0xff60ff;

	@Test
	public void crystalPromptCountsItAndConfirmingCollectsIt() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		Play.walkTo(60);
		Play.climb(Suite.UP);
		// Recorded before the crystal is taken, to show at the end that collecting it leaves the
		// script position unchanged.
		int waiting = Suite.num("GameScreen", "scriptPos");
		Play.bombTheRock();
		Play.walkTo(102);
		assertEquals(2, Suite.num("LevelMap", "nearObject"));
		// drawn in one of its two colours
		assertTrue(Suite.pixels(CYAN) + Suite.pixels(PINK) > 0);
		Suite.press(Suite.FIRE);
		Suite.waitForState("5/14", 5000);
		assertTrue((Boolean) Suite.get("GameScreen", "continuePrompt"));
		assertEquals(1, Suite.num("PlayerController", "credits"));
		Suite.press(Suite.FIRE);
		Suite.waitFor("the crystal to go", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.actors()[2][1] == 5;
			}
		});
		assertEquals("5/12", Suite.state());
		// Lets the screen be painted again after the crystal goes, so the colour count reflects
		// its removal.
		Suite.frames(3);
		assertEquals(0, Suite.pixels(CYAN) + Suite.pixels(PINK));
		// one crystal does not end the level: the script waits where it did
		assertEquals(waiting, Suite.num("GameScreen", "scriptPos"));
		assertEquals(1, Play.actors()[3][1]);
	}
}
