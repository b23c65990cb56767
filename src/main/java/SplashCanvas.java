/*
 * Plays a timed splash on a full-screen canvas: the constructor starts a thread that raises stage
 * every 500 ms, slides the right logo in across stages 1 to 3, then replaces the three small logos
 * with one full logo on black at stage 4. On the pass after stage 4 the thread clears running and
 * stops, while paint reads stage and slideOffset to decide what to draw.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {
	Image logoLeft;
	Image logoFull;
	Image logoTop;
	Image logoRight;
	/**
	 * Distance of the right logo's left edge from the right screen edge; 0 keeps it just
	 * off-screen.
	 */
	private int slideOffset = 0;
	boolean running;
	private Thread animThread;
	private int stage;

	public SplashCanvas ( ) {
		try {
			logoTop = Image.createImage("/logo/logo0.png");
			logoLeft = Image.createImage("/logo/logo1.png");
			logoRight = Image.createImage("/logo/logo2.png");
		} catch (final Exception e) {
		}
		
		stage = 0;
		running = true;
		animThread = new Thread(this);
		animThread.start();
	    System.out.println(getWidth() + "   " + getHeight());
	}


	public final void paint(Graphics g) {
		if (stage >= 4) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (logoFull != null)
				g.drawImage(logoFull, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			// draw the top one
			if (logoTop != null)
				g.drawImage(logoTop, getWidth() >> 1, 15, Graphics.HCENTER | Graphics.TOP);

			// draw the bottom lefter
			if (logoLeft != null)
				g.drawImage(logoLeft, 5, getHeight() - 10, Graphics.BOTTOM | Graphics.LEFT);

			// draw the bottom righter
			if (logoRight != null)
				g.drawImage(logoRight, getWidth() - slideOffset, getHeight() - 10, Graphics.BOTTOM | Graphics.LEFT);
		}
	}


	public final void run() {
		while (running) {
			stage++;
			try {
				if (stage == 1) {
					slideOffset = 0;
					repaint();
					serviceRepaints();
					Thread.sleep(500);
				} else if (stage == 2) {
					// A 40 px logo is drawn from width minus 20 at stage 2 and from width minus 45
					// at stage 3, fully shown with a 5 px margin.
					slideOffset = logoRight.getWidth() / 2;
					repaint();
					serviceRepaints();
					Thread.sleep(500);
				} else if (stage == 3) {
					slideOffset = logoRight.getWidth() + 5;
					repaint();
					serviceRepaints();
					Thread.sleep(500);
				} else if (stage == 4) {
					logoLeft = logoTop = logoRight = null;
					if (logoFull == null) {
						logoFull = Image.createImage("/logo/logo3.png");
					}
					repaint();
					serviceRepaints();
					Thread.sleep(500);
				} else if (stage > 4) {
					running = false;
				}
			} catch (final InterruptedException e) {
			} catch (final Exception e) {
			}
		}
	}
}
