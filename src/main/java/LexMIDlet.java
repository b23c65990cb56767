import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LexMIDlet extends MIDlet {
	static GameScreen gameCanvas;			// main game canvas

	private SplashCanvas splashCanvas = null;		// splash canvas
	static LexMIDlet instance;				// current MIDlet instance
	public static boolean running = true;

	public LexMIDlet ( ) {
		// instance must be set before the splash is shown through it.
		instance = this; 
		splashCanvas = new SplashCanvas ( );
		Display.getDisplay(instance).setCurrent(splashCanvas);
	}

	public void pauseApp ( ) {
	}

	/**
	 * Repaints until the splash thread clears running, then drops the logos. splashCanvas
	 * ends up null, so a later call skips this block.
	 */
	public void startApp ( ) {
		if (splashCanvas != null) {
			while (splashCanvas.running) {
				splashCanvas.repaint();
				// A pause between repaints: an unbroken stream of them races MicroEmulator's event
				// queue into a NullPointerException.
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			System.gc();
			splashCanvas.logoTop = splashCanvas.logoLeft = splashCanvas.logoRight = splashCanvas.logoFull = null;
			splashCanvas = null;
		}

		if (splashCanvas == null && gameCanvas == null) {
			gameCanvas = new GameScreen ( );
			Display.getDisplay(instance).setCurrent(gameCanvas);

			// Both threads share one GameScreen runnable and start only when the game canvas is
			// first created.
			if (!GameScreen.hidden) {
				gameCanvas.setState(2, -1);
				GameScreen.mainThread = new Thread(gameCanvas);
				GameScreen.mainThread.start();
				GameScreen.repaintThread = new Thread(gameCanvas);
				GameScreen.repaintThread.start();
			}
		}
	}

	public void destroyApp (boolean unconditional) {
		// The game screen does not exist yet while the splash runs.
		if (gameCanvas != null)
			gameCanvas.requestExit();
	}
}
