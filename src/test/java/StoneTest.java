import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoneTest {
	@Test
	public void stonePushedAcrossTheIceStopsAtThePostAndStopsTheSlidingPlayer() throws Exception {
		Play.newGame();
		Play.toTheIce();
		// running onto the ice slides the player into the stone, which stops it
		Play.slideRight(160);
		int[] stone = Play.actors()[0];
		assertEquals(176, stone[2]);
		assertEquals(176 - 8 - 4 - 1, Play.x());

		Suite.press(Suite.FIRE);
		Suite.waitFor("the stone to slide and stop", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.actors()[0][2] > 176 && Play.actors()[0][1] == 1;
			}
		});
		int[] post = Play.actors()[1];
		stone = Play.actors()[0];
		// stopped against the post, which has not moved
		assertEquals(328, post[2]);
		assertEquals(post[2] - 16, stone[2], 2);

		// off the ice's end the stone can no longer be pushed
		Play.slideRight(160);
		assertEquals(stone[2] - 8 - 4 - 1, Play.x());
		// the post is drawn
		assertTrue(Suite.pixels(0x6a4020) > 0);
		Suite.press(Suite.FIRE);
		Thread.sleep(400);
		assertEquals(stone[2], Play.actors()[0][2]);
	}
}
