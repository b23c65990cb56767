/*
 * Starts the suite and checks that the splash canvas shows first, then GameScreen becomes current
 * and its gameState rises above 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
	@Test
	public void splashThenGameScreenLeavesLoading() throws Exception {
		Suite.start();
		assertEquals("SplashCanvas", Suite.currentClass());
		Suite.waitFor("the game screen", 20000, new Suite.Condition() {
			public boolean holds() {
				return "GameScreen".equals(Suite.currentClass());
			}
		});
		Suite.waitFor("loading to end", 20000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.num("GameScreen", "gameState") > 2;
			}
		});
	}
}
