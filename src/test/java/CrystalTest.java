import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrystalTest {
	@Test
	public void crystalPromptCountsItAndConfirmingCollectsIt() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		int waiting = Suite.num("GameScreen", "scriptPos");
		Play.walkTo(60);
		Play.climb(Suite.UP);
		Play.walkTo(102);
		assertEquals(2, Suite.num("LevelMap", "lastTileX"));
		Suite.press(Suite.FIRE);
		Suite.waitForState("5/14", 5000);
		assertTrue((Boolean) Suite.get("GameScreen", "continuePrompt"));
		assertEquals(1, Suite.num("PlayerController", "switchHits"));
		Suite.press(Suite.FIRE);
		Suite.waitFor("the crystal to go", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.actors()[2][1] == 5;
			}
		});
		assertEquals("5/12", Suite.state());
		// the level goes on waiting for the other crystal
		assertEquals(waiting, Suite.num("GameScreen", "scriptPos"));
		assertEquals(1, Play.actors()[3][1]);
	}
}
