import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LadderTest {
	@Test
	public void upAwayFromTheLadderDoesNothingAndOnItClimbsToThePlatform() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		Suite.press(Suite.UP);
		Thread.sleep(300);
		assertEquals(128, Play.y(), 1);
		assertEquals(1, Play.playerState());

		Play.walkTo(60);
		Play.climb(Suite.UP);
		// snapped onto the ladder's column, standing on the platform's top (y 80)
		assertEquals(72, Play.x());
		assertEquals(80, Play.y(), 1);
		Thread.sleep(500);
		assertEquals(80, Play.y(), 1);

		Play.climb(Suite.DOWN);
		assertEquals(128, Play.y(), 1);
		assertTrue(Play.playerState() == 1 || Play.playerState() == 2);
	}
}
