import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {
	@Test
	public void lastLevelReachesTheEndBannerThenTheTitle() throws Exception {
		Play.level1();
		Play.level2();
		Play.dismissTexts();
		Play.collect(0);
		Play.walkTo(222);
		Play.climb(Suite.UP);
		Play.walkTo(254);
		Play.collect(1);
		Play.walkTo(240);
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
		assertEquals(8, Suite.num("PlayerController", "switchHits"));
	}
}
