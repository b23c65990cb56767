import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialWaitTest {
	static int text() throws Exception {
		return Suite.num("GameScreen", "dialogTextId");
	}

	@Test
	public void withoutTheClimbOrThePushTheirTextShowsAgain() throws Exception {
		Play.newGame();
		Play.dismissTexts();
		// 80 frames with no climb: 按键2和8 人物上下移动 again
		Suite.waitForState("5/14", 10000);
		assertEquals(37, text());
		Play.toTheIce();
		assertEquals(42, text());
		// 80 frames with no push: 面对一块石头, 按下键5推动 again
		Suite.waitForState("5/14", 10000);
		assertEquals(42, text());
		Play.dismissTexts();
		final int waiting = Suite.num("GameScreen", "scriptPos");
		Play.slideRight(160);
		Suite.press(Suite.FIRE);
		// the push ends the wait: the script goes on to the crystals
		Suite.waitFor("the wait to end", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.num("GameScreen", "scriptPos") == waiting + 1;
			}
		});
		assertEquals("5/12", Suite.state());
	}
}
