import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the packaged suite (target/lex.jad) in MicroEmulator inside the test's JVM, with no
 * display, and drives it with key codes. The game's classes come from MicroEmulator's own class
 * loader, so their state is read by reflection through that loader.
 */
final class Suite {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	static final int KEY_2 = 50, KEY_8 = 56;

	private Suite() {
	}

	/**
	 * Starts the suite, on a fresh in-memory record store unless the arguments name another;
	 * returns once the MIDlet is constructed.
	 */
	static void start(String... extraArgs) throws Exception {
		screen = new NoUiDisplayComponent();
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		final Common emulator = new Common(context);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128"));
		params.addAll(Arrays.asList(extraArgs));
		params.add(System.getProperty("suite.jad", "target/lex.jad"));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		// startApp spins while the splash runs, so the MIDlet is started beside the test.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				emulator.initMIDlet(true);
			}
		});
		starter.setDaemon(true);
		starter.start();
		waitFor("the MIDlet to start", 20000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null && current() != null;
			}
		});
		gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	static String currentClass() {
		Displayable d = current();
		return d == null ? null : d.getClass().getName();
	}

	private static ClassLoader gameLoader;

	private static NoUiDisplayComponent screen;

	/** How many pixels of the last painted screen have the colour. */
	static int pixels(int rgb) {
		return pixels(rgb, 0, 0, 128, 128);
	}

	/** How many pixels of the last painted screen's w x h rectangle at x, y have the colour. */
	static int pixels(int rgb, int x, int y, int w, int h) {
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
		int count = 0;
		for (int pixel : image.getRGB(x, y, w, h, null, 0, w)) {
			if ((pixel & 0xffffff) == rgb) {
				count++;
			}
		}
		return count;
	}

	/** One of the game's classes, as MicroEmulator's loader holds it. */
	static Class<?> gameClass(String name) throws Exception {
		return gameLoader.loadClass(name);
	}

	private static Field field(String className, String name) throws Exception {
		Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of one of the game's classes, as a number or a boolean. */
	static Object get(String className, String name) throws Exception {
		return field(className, name).get(null);
	}

	static int num(String className, String name) throws Exception {
		return ((Number) get(className, name)).intValue();
	}

	/** "gameState/subState" of the game screen, e.g. "5/12" in play. */
	static String state() throws Exception {
		return num("GameScreen", "gameState") + "/" + num("GameScreen", "subState");
	}

	static void waitForState(final String state, long timeoutMillis) throws Exception {
		waitFor("state " + state, timeoutMillis, new Condition() {
			public boolean holds() throws Exception {
				return state().equals(state);
			}
		});
	}

	private static long lastPress;

	/**
	 * Presses a key for two frames of the game's main loop, then releases it for one. Presses are
	 * kept 400 ms apart, since two presses of a key within 350 ms make a double tap, which the
	 * player ignores.
	 */
	static void press(int keyCode) throws Exception {
		long wait = lastPress + 400 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		lastPress = System.currentTimeMillis();
		display().keyPressed(keyCode);
		frames(2);
		display().keyReleased(keyCode);
		frames(1);
	}

	/** Waits for the main loop to start the given number of frames (at most 3 s). */
	static void frames(int count) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		long seen = ((Number) get("InputSoundCanvas", "clock")).longValue();
		while (count > 0 && System.currentTimeMillis() < end) {
			long clock = ((Number) get("InputSoundCanvas", "clock")).longValue();
			if (clock != seen) {
				seen = clock;
				count--;
			} else {
				Thread.sleep(2);
			}
		}
	}

	/** Holds a key down until the condition holds, then releases it. */
	static void hold(int keyCode, String what, long timeoutMillis, Condition until) throws Exception {
		display().keyPressed(keyCode);
		try {
			waitFor(what, timeoutMillis, until);
		} finally {
			display().keyReleased(keyCode);
		}
	}
}
