import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {
	@Test
	public void lastLevelReachesTheEndBannerThenTheTitle() throws Exception {
		Play.upToTheWalkway();
		// over the walkway, which gives way behind the player, and onto the ice: the slide stops
		// at the platform's end in the ice-ledge stop
		Suite.hold(Suite.RIGHT, "the ice-ledge stop", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.playerState() == 25;
			}
		});
		Play.standing();
		assertEquals(335 - 4 - 1, Play.x());
		assertTrue(Play.rectsOff()[2]);
		Play.collect(1);
		Play.walkTo(280);
		Play.climb(Suite.DOWN);
		Play.walkTo(350);
		Play.collect(2);
		Suite.waitFor("the end banner", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) Suite.get("GameScreen", "bannerActive");
			}
		});
		Suite.waitFor("the about pages", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.state().equals("4/32");
			}
		});
		assertTrue((Boolean) Suite.get("GameScreen", "autoScroll"));
		Suite.waitForState("4/30", 15000);
		assertEquals(8, Suite.num("PlayerController", "credits"));
	}
}
