import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkwayTest {
	@Test
	public void standingOnTheWalkwayDropsThePlayerToHisDeathAndRetryRestartsTheLevel() throws Exception {
		Play.upToTheWalkway();
		// the player stops halfway over: the walkway's rect goes off and he falls 48 px
		Play.walkTo(236);
		Suite.waitFor("the fall to end", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.playerState() == 17;
			}
		});
		assertTrue(Play.rectsOff()[2]);
		assertEquals(128, Play.y(), 1);
		Play.gameOver();
		// 重试 after a death in state 17: level 3 starts again with the player standing
		Play.menuKey(Suite.FIRE);
		Play.dismissTexts();
		assertEquals(24, Play.x());
		Play.standing();
	}
}
