/*
 * Plays levels 1 and 2 to reach map 3, then checks that map 3's last actor drives a countdown.
 * With the player left standing, the countdown running out opens text 56 and then the game-over
 * box (state 5/18), and the same actor moves from state 1 to state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountdownTest {
	@Test
	public void mapThreeCountdownEndsInTheGameOverBox() throws Exception {
		Play.level1();
		Play.level2();
		Play.dismissTexts();
		assertEquals(3, Play.map());
		// The counter is looked up as the last entry of the actor table rather than at a fixed
		// index.
		final int counter = Play.actors().length - 1;
		assertEquals(9, Play.actors()[counter][0]);
		assertEquals(1, Play.actors()[counter][1]);
		// the counter drives the countdown: it stands just below the counter's 900 frames, where
		// op 7 left it at -1
		int countdown = Suite.num("GameScreen", "countdown");
		assertTrue("countdown " + countdown, countdown > 800 && countdown < 900);
		Play.standing();
		// The long timeout covers the whole countdown, which starts above 800 and is not shortened
		// by the test.
		Suite.waitFor("the time-out text", 90000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.state().equals("5/14");
			}
		});
		assertEquals(56, Suite.num("GameScreen", "dialogTextId"));
		assertEquals(2, Play.actors()[counter][1]);
		Play.readTextsUntil(new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.state().equals("5/18");
			}
		});
	}
}
