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
		// the sign by the ladder lit up as the player passed it; it is hidden while he climbs and
		// put back when the climb ends
		final int sign = 4, lit = 0x00ff60;
		assertEquals(2, Play.actors()[sign][1]);
		assertTrue(Suite.pixels(lit) > 0);
		Suite.display().keyPressed(Suite.UP);
		Suite.waitFor("half the climb", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.y() < 120;
			}
		});
		Suite.frames(2);
		assertEquals(0, Suite.pixels(lit));
		assertEquals(2, Play.actors()[sign][1]);
		Suite.waitFor("the platform", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.playerState() == 1;
			}
		});
		Suite.display().keyReleased(Suite.UP);
		assertEquals(1, Play.actors()[sign][1]);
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
