import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RockTest {
	@Test
	public void theRockBlocksThePlatformUntilABombBlastsIt() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		Play.walkTo(60);
		Play.climb(Suite.UP);
		Play.bombTheRock();
		// the player stood against the rock (x 84..100) and the bomb went off beside him
		assertTrue(Play.x() < 84);
		int[] bomb = Play.actors()[7];
		assertEquals(Play.x() + 16, bomb[2]);
		assertTrue(bomb[1] >= 4);
		// the way to the crystal is open
		Play.walkTo(102);
		assertEquals(2, Suite.num("LevelMap", "nearObject"));
	}
}
