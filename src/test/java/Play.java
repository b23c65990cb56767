/**
 * A player's key sequences through the running suite: menus, walking, climbing, collecting, and
 * each level played to its end.
 */
final class Play {
	private Play() {
	}

	static int x() throws Exception {
		return Suite.num("LevelMap", "playerX");
	}

	static int y() throws Exception {
		return Suite.num("LevelMap", "playerY");
	}

	/** The player's state (LevelMap.playerState): 1 standing, 9 sliding, 17 dead, ... */
	static int playerState() throws Exception {
		return Suite.num("LevelMap", "playerState");
	}

	/** LevelMap.disabledRects: true where a collision rect of the current map is off. */
	static boolean[] rectsOff() throws Exception {
		return (boolean[]) Suite.get("LevelMap", "disabledRects");
	}

	static int[][] actors() throws Exception {
		return (int[][]) Suite.get("LevelMap", "objects");
	}

	static boolean menuOpen() throws Exception {
		int height = Suite.num("GameScreen", "menuHeight");
		return height > 0 && height == Suite.num("GameScreen", "menuTargetHeight");
	}

	/** Waits for a menu box to open fully, then presses the key. */
	static void menuKey(int key) throws Exception {
		Suite.waitFor("the menu box to open", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return menuOpen();
			}
		});
		Suite.press(key);
	}

	/** Waits until the main loop runs a frame and the main or pause menu bar has settled. */
	static void barSettled() throws Exception {
		final long now = System.currentTimeMillis();
		Suite.waitFor("the menu bar to settle", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return ((Number) Suite.get("InputSoundCanvas", "clock")).longValue() > now
						&& Suite.num("GameScreen", "menuScroll") == 10 && Suite.num("GameScreen", "menuBarHeight") == 12
						&& (!((Boolean) Suite.get("GameScreen", "cameraMoving")).booleanValue()
								|| Suite.num("GameScreen", "gameState") == 6);
			}
		});
	}

	/** First start: sound prompt (sound on), the title, then the main menu. */
	static void toMainMenu() throws Exception {
		Suite.start();
		Suite.waitForState("10/-1", 20000);
		menuKey(Suite.FIRE);
		Suite.waitForState("4/30", 20000);
		barSettled();
	}

	/** The selected main-menu entry is 新游戏 on a fresh start. */
	static void newGame() throws Exception {
		toMainMenu();
		Suite.press(Suite.FIRE);
		Suite.waitForState("5/14", 5000);
	}

	/** Pages through every text panel until play goes on. */
	static void dismissTexts() throws Exception {
		Suite.waitForState("5/14", 5000);
		readTextsUntil(new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.state().equals("5/12");
			}
		});
	}

	/** Presses FIRE on each text panel until the condition holds. */
	static void readTextsUntil(Suite.Condition until) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!until.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out reading texts in state " + Suite.state());
			}
			if (Suite.state().equals("5/14")) {
				Suite.press(Suite.FIRE);
			}
			Thread.sleep(50);
		}
	}

	/** Reads the texts at a level's end until the next map shows its first text. */
	static void nextLevel(final int map) throws Exception {
		readTextsUntil(new Suite.Condition() {
			public boolean holds() throws Exception {
				return map() == map;
			}
		});
		Suite.waitForState("5/14", 5000);
	}

	/** Holds LEFT or RIGHT until the player's x passes the given value. */
	static void walkTo(final int x) throws Exception {
		final boolean right = x > x();
		Suite.hold(right ? Suite.RIGHT : Suite.LEFT, "x " + x, 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return right ? x() >= x : x() <= x;
			}
		});
		standing();
	}

	static void standing() throws Exception {
		Suite.waitFor("the player to stand", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return playerState() == 1;
			}
		});
	}

	/** Holds UP or DOWN on a ladder until the player stands at its other end. */
	static void climb(int key) throws Exception {
		final int from = y();
		Suite.hold(key, "the climb", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return playerState() == 1 && Math.abs(y() - from) > 30;
			}
		});
	}

	/** FIRE on the crystal in front, then FIRE on the prompt; waits until it is gone. */
	static void collect(final int crystal) throws Exception {
		Suite.waitFor("crystal " + crystal + " in reach", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.num("LevelMap", "nearObject") == crystal;
			}
		});
		Suite.press(Suite.FIRE);
		Suite.waitForState("5/14", 5000);
		Suite.press(Suite.FIRE);
		Suite.waitFor("crystal " + crystal + " gone", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return actors()[crystal][1] == 5;
			}
		});
	}

	static int map() throws Exception {
		return Suite.num("GameScreen", "currentMap");
	}

	/** From a new game: level 1 (map 0) played to its end; returns once level 2 shows its text. */
	static void level1() throws Exception {
		newGame();
		dismissTexts();
		walkTo(60);
		climb(Suite.UP);
		bombTheRock();
		walkTo(102);
		collect(2);
		walkTo(76);
		climb(Suite.DOWN);
		walkUntilText();
		dismissTexts();
		slideRight(160);
		Suite.press(Suite.FIRE);
		Suite.waitFor("the stone to stop at the post", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return actors()[0][1] == 1 && actors()[0][2] > 300;
			}
		});
		slideRight(160);
		collect(3);
		nextLevel(2);
	}

	/** On level 1's platform: walks right to the rock, bombs it and waits until it is gone. */
	static void bombTheRock() throws Exception {
		Suite.hold(Suite.RIGHT, "the rock in reach", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.num("LevelMap", "nearObject") == 6;
			}
		});
		standing();
		Suite.press(Suite.FIRE);
		Suite.waitFor("the rock to go", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return actors()[6][1] == 5;
			}
		});
	}

	/**
	 * From level 1's first text: the climb the tutorial waits for, then the texts at the ice, read.
	 */
	static void toTheIce() throws Exception {
		dismissTexts();
		walkTo(60);
		climb(Suite.UP);
		climb(Suite.DOWN);
		walkUntilText();
		dismissTexts();
	}

	/** Levels 1 and 2 played, then level 3's first crystal and the ladder up to the walkway. */
	static void upToTheWalkway() throws Exception {
		level1();
		level2();
		dismissTexts();
		collect(0);
		walkTo(180);
		climb(Suite.UP);
	}

	/** Holds RIGHT until a text panel opens. */
	static void walkUntilText() throws Exception {
		Suite.hold(Suite.RIGHT, "a text", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.state().equals("5/14");
			}
		});
	}

	/** Runs right onto the ice (at iceX or on it already), then waits until the slide ends. */
	static void slideRight(final int iceX) throws Exception {
		final int from = x();
		Suite.hold(Suite.RIGHT, "the ice", 10000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return x() >= Math.max(iceX, from + 1);
			}
		});
		standing();
	}

	/**
	 * Level 2 (map 2) from its text: crystal, bomb, cutscene, crystal, bridge, crystal. The last
	 * is taken from x 385, the near end of its reach, past the end of map 3's floor.
	 */
	static void level2() throws Exception {
		bridgeThePit();
		walkTo(142);
		collect(1);
		walkTo(384);
		collect(2);
		nextLevel(3);
	}

	/** Level 2 from its text: the first crystal, then the bomb by the spawner and its cutscene. */
	static void bridgeThePit() throws Exception {
		dismissTexts();
		walkTo(46);
		collect(0);
		walkTo(94);
		Suite.press(Suite.FIRE);
		Suite.waitFor("the cutscene to end", 20000, new Suite.Condition() {
			public boolean holds() throws Exception {
				return actors()[3][1] == 4 && !((Boolean) Suite.get("GameScreen", "letterbox")).booleanValue();
			}
		});
	}

	/** From a text panel: reads it and the game-over box opens. */
	static void gameOver() throws Exception {
		Suite.waitForState("5/14", 5000);
		org.junit.Assert.assertEquals(56, Suite.num("GameScreen", "dialogTextId"));
		readTextsUntil(new Suite.Condition() {
			public boolean holds() throws Exception {
				return Suite.state().equals("5/18");
			}
		});
	}

	/** The main or pause menu bar's entries as text ids; [1] is the one a select acts on. */
	static byte[] bar() throws Exception {
		return (byte[]) Suite.get("GameScreen", "visibleMenu");
	}

	/** Rotates the menu bar with DOWN until the entry is selected, then presses FIRE. */
	static void choose(int entry) throws Exception {
		barSettled();
		for (int i = 0; bar()[1] != entry; i++) {
			if (i == bar().length) {
				throw new AssertionError("no entry " + entry + " in the menu bar");
			}
			Suite.press(Suite.DOWN);
			barSettled();
		}
		Suite.press(Suite.FIRE);
	}

	/** Waits for the MIDlet to be destroyed, with the game in its exit state (8). */
	static void midletEnded() throws Exception {
		final Object midlet = Suite.get("LexMIDlet", "instance");
		Suite.waitFor("the MIDlet to end", 5000, new Suite.Condition() {
			public boolean holds() throws Exception {
				java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
				destroyed.setAccessible(true);
				return destroyed.getBoolean(midlet);
			}
		});
		org.junit.Assert.assertEquals(8, Suite.num("GameScreen", "gameState"));
	}

	/** The settings record s0: sound on, bonus, language, volume. */
	static byte[] settings() throws Exception {
		java.lang.reflect.Method load = Suite.gameClass("TextResources").getDeclaredMethod("loadRecord", int.class);
		load.setAccessible(true);
		return (byte[]) load.invoke(null, 0);
	}
}
