import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FallingRockTest {
	@Test
	public void stoppingUnderTheFallingRockEndsInTheGameOverBox() throws Exception {
		Play.level1();
		Play.bridgeThePit();
		final int rock = 4;
		assertEquals(1, Play.actors()[rock][1]);
		// past the bridge the player stops where the rock falls: it comes to rest on him
		Play.walkTo(314);
		Suite.waitFor("the rock to land", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Play.actors()[rock][1] == 3;
			}
		});
		assertEquals(17, Play.playerState());
		Play.gameOver();
	}
}
