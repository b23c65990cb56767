import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class InputSoundCanvas extends FullCanvas
{
  static int screenHeight;
  static int screenWidth;
  static int halfWidth;
  static int halfHeight;
  static boolean doubleTap;
  private static long doubleTapTime;
  static byte currentSound = -1;
  static boolean soundEnabled = false;
  static Sound[] sounds;
  static int pressedKey;
  static long clock;
  static short volume = 150;
  static long firstPressTime;
  static int firstKey;
  private static long secondPressTime;
  private static int secondKey;
  static int lastKeyCode;
  static int heldKey;

  static
  {
    sounds = null;

    pressedKey = -1;

    heldKey = -1;
    lastKeyCode = -1;

    clock = -1L;

    firstPressTime = (secondPressTime = -1L);

    firstKey = (secondKey = -1);
    doubleTap = false;
    doubleTapTime = -1L;

    screenWidth = (screenHeight = 0);
    halfWidth = (halfHeight = 0);
  }

  public InputSoundCanvas()
  {
    // The screen size is fixed at 128x128 rather than read from the canvas, so the halves are 64.
    // LevelMap copies these values when it is constructed.
    screenWidth = 128;
    screenHeight = 128;

    halfWidth = (screenWidth >> 1);
    halfHeight = (screenHeight >> 1);
  }

  public void keyPressed(int keyCode)
  {
    // The game action sets a direction bit first, and the keyCode switch below overrides it for
    // the listed keys. A key matched by neither switch keeps the previous pressedKey.
    switch (getGameAction(keyCode))
    {
    case UP:
      pressedKey = 4;
      break;
    case DOWN:
      pressedKey = 8;
      break;
    case RIGHT:
      pressedKey = 2;
      break;
    case LEFT:
      pressedKey = 1;
      break;
    case FIRE:
      pressedKey = 16;
      break;
    }

    switch (keyCode)
    {
    case KEY_STAR:
      pressedKey = 64;
      break;
    case KEY_POUND:
      pressedKey = 1024;
      break;
    case -6:
      pressedKey = 256;
      break;
    case -7:
      pressedKey = 512;
      break;
    case KEY_NUM0:
      pressedKey = 128;
      break;
    // These three digit keys clear pressedKey to -1 instead of setting a bit.
    case KEY_NUM1:
    case KEY_NUM3:
    case KEY_NUM9:
      pressedKey = -1;
      break;
    case KEY_NUM2:
      pressedKey = 4;
      break;
    case KEY_NUM4:
      pressedKey = 1;
      break;
    case KEY_NUM6:
      pressedKey = 2;
      break;
    case KEY_NUM8:
      pressedKey = 8;
      break;
    case KEY_NUM5:
      pressedKey = 16;
      break;
    case KEY_NUM7:
      pressedKey = 32;
    }

    heldKey = pressedKey;
    lastKeyCode = keyCode;

    // A first press more than 350 ms of clock old is dropped, so the next press starts a new pair.
    // clock is not advanced in this method.
    if ((firstPressTime != -1L) && (clock - firstPressTime > 350L))
    {
      secondPressTime = (firstPressTime = -1L);
    }

    // After a double tap, the same key is ignored for a short while
    if (doubleTapTime != -1L)
    {
      // For 300 ms after the double tap, pressing the double-tapped key returns with pressedKey and
      // heldKey at 0. After that the window closes and the press times are cleared.
      if (clock - doubleTapTime > 300L)
      {
        secondPressTime = (firstPressTime = doubleTapTime = -1L);
      }
      else if (pressedKey == secondKey)
      {
        pressedKey = (heldKey = 0);
        return;
      }

    }

    if (firstPressTime != -1L)
    {
      secondPressTime = clock;
      secondKey = pressedKey;
    }
    else
    {
      firstPressTime = clock;
      firstKey = pressedKey;
    }

    // Two presses of the same key within 350 ms count as a double tap
    if ((!doubleTap) && (secondPressTime != -1L) && (firstPressTime != -1L) && (secondKey == firstKey) && (secondPressTime - firstPressTime < 350L))
    {
      // doubleTap is only ever set in this class. While it stays true, no new double tap is
      // recorded.
      doubleTap = true;
      doubleTapTime = secondPressTime;
      secondPressTime = (firstPressTime = -1L);
    }
  }

  public void keyReleased(int keyCode)
  {
    heldKey = -1;
  }

  public void paint(Graphics g)
  {
  }

  /**
   * id must be below sounds.length. A null slot still stops the playing sound and becomes
   * currentSound. Nokia Sound.play takes a repeat count, and 0 repeats forever.
   */
  public final void playSound(byte id, boolean loop)
  {
    if ((!soundEnabled) || (id >= sounds.length)) {
      return;
    }
    stopSound();

    currentSound = id;

    if (sounds[id] != null)
    {
      sounds[id].setGain(volume);
      sounds[id].play(loop ? 0 : 1);
    }
  }

  public static final void clipToScreen(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static final void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
  }

  /**
   * currentSound is cleared only after stop() returns. Any exception is swallowed.
   */
  public static void stopSound()
  {
    try
    {
      if (currentSound == -1) {
        return;
      }
      if (sounds[currentSound] == null) {
        return;
      }
      sounds[currentSound].stop();
      currentSound = -1;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The volume moves in steps of 25 from 150 and stops at 25 and 250. The != guards rely on it
   * staying a multiple of 25.
   */
  public final void decreaseVolume()
  {
    if (volume != 25)
    {
      volume = (short)(volume - 25);
      applyVolume();
    }
  }

  // Restarts the current sound looping with the new gain
  private static void applyVolume()
  {
    if (currentSound == -1) {
      return;
    }
    if (sounds[currentSound] == null) {
      return;
    }
    sounds[currentSound].stop();
    sounds[currentSound].setGain(volume);
    sounds[currentSound].play(0);
  }

  public final void increaseVolume()
  {
    if (volume != 250)
    {
      volume = (short)(volume + 25);
      applyVolume();
    }
  }
}
