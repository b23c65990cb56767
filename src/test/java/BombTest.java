import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest {
	@Test
	public void blastBridgesThePitAndTheCutsceneTurnsThePlayerToIt() throws Exception {
		Play.level1();
		Play.dismissTexts();
		// the bridge over the pit is off while the spawner stands
		assertTrue(Play.rectsOff()[2]);
		// from past the spawner, turned back to face it
		Play.walkTo(124);
		Suite.press(Suite.LEFT);
		Play.standing();
		assertEquals(2, Suite.num("LevelMap", "facing"));
		Suite.press(Suite.FIRE);
		int[] bomb = Play.actors()[5];
		assertEquals(1, bomb[1]);
		assertEquals(Play.x() - 16, bomb[2]);
		Suite.waitFor("the letterbox", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) Suite.get("GameScreen", "letterbox");
			}
		});
		Suite.waitFor("the camera to pan to the bridge", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.num("GameScreen", "cameraX") > 150;
			}
		});
		Suite.waitFor("the cutscene to end", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return !(Boolean) Suite.get("GameScreen", "letterbox");
			}
		});
		assertEquals(4, Play.actors()[3][1]);
		assertFalse(Play.rectsOff()[2]);
		// the cutscene turned the player to face the bridge
		assertEquals(3, Suite.num("LevelMap", "facing"));
		assertTrue(Suite.num("GameScreen", "cameraX") < 100);
		// the way over the pit now holds the player
		Suite.hold(Suite.RIGHT, "the far side", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.x() > 290;
			}
		});
		assertEquals(128, Play.y(), 1);
		assertEquals("5/12", Suite.state());
	}
}
