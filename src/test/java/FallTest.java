import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FallTest {
	@Test
	public void fallIntoThePitEndsInTheGameOverBoxAndRetryRestartsTheLevel() throws Exception {
		Play.level1();
		Play.dismissTexts();
		Play.walkTo(46);
		Play.collect(0);
		assertEquals(3, Suite.num("PlayerController", "credits"));
		// sliding over the pit's thin ice drops the player through
		Suite.hold(Suite.RIGHT, "the fall", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.playerState() == 12;
			}
		});
		Play.gameOver();
		// 重试 is the first item: back to level 2's start as saved there
		Play.menuKey(Suite.FIRE);
		Suite.waitForState("5/14", 5000);
		assertEquals(2, Play.map());
		assertEquals(24, Play.x());
		assertEquals(2, Suite.num("PlayerController", "credits"));
		// the crystal taken is built again, in state 0 until play goes on
		assertEquals(0, Play.actors()[0][1]);
		Play.dismissTexts();
		assertEquals(1, Play.playerState());
	}
}
