/*
 * Plays level 1 to its end and checks level 2's start: map 2, six actors, two credits, x 24.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelOneWonTest {
	@Test
	public void bothCrystalsWinLevelOneAndLevelTwoBegins() throws Exception {
		Play.level1();
		assertEquals(2, Play.map());
		assertEquals(6, Play.actors().length);
		assertEquals(2, Suite.num("PlayerController", "credits"));
		assertEquals(24, Play.x());
	}
}
