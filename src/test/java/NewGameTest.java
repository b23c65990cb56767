import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameReachesLevelOneInPlay() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		assertEquals(0, Play.map());
		assertEquals(24, Play.x());
		assertEquals(128, Play.y(), 1);
		assertEquals(1, Play.playerState());
		assertEquals(8, Play.actors().length);
		// a few frames later the player still stands on the floor
		Thread.sleep(500);
		assertEquals("5/12", Suite.state());
		assertEquals(128, Play.y(), 1);
	}
}
