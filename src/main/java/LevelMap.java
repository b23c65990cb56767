/*
 * Keeps level state in static fields and answers collision and drawing queries against it.
 * Collision queries test a point or a box against the current set's collision rects, or against
 * object boxes, through rectsOverlap and pointInRect, and return small fixed-size index arrays.
 * animateCell draws an animation frame through drawCellSprites and then steps that frame's timer,
 * using sumFrameCounts to find where an animation's entries begin in the flat per-type tables. The
 * constructor copies the screen size from InputSoundCanvas, so it gives 0 by 0 unless the canvas
 * was built first. Table lookups run inside catch blocks, so failures are swallowed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap
{
  public static final byte[] friction = { 6, 0, 0, 0, 0 };

  public static int stateFrames = 0;
  public static int releaseCount = -1;

  public static byte[][][] spriteData = null;

  public static byte playerFrame = 0;

  public static byte[][] frameInfo = null;
  public static short[][][] waypoints = null;
  public static byte[][] spriteTable = null;
  public static byte[][] frameDurations = null;
  public static byte[][] frameCounts = null;
  public static Image[] images = null;

  public static int viewHeight = 0;
  public static int viewWidth = 0;

  public static byte playerState = -1;
  public static byte playerAnim = -1;

  public static Random random = null;

  public static boolean supported = true;

  public static byte facing = 2;

  public static int nearObject = -1;
  public static int fallStartY = -1;

  public static boolean dying = false;
  public static boolean falling = false;
  public static boolean climbing = false;
  public static boolean attacking = false;
  public static boolean animLoops = false;

  /**
   * Indexed by rect number within collisionRects[currentSet]; collisionRects is [set][rect][x1,
   * y1, x2, y2], and findHitRects reads only the current set.
   */
  public static boolean[] disabledRects = null;
  public static byte currentSet = 0;
  public static short[][][] collisionRects = null;
  /**
   * Parallel arrays of three slots, one index per effect; resetEffects writes -1 into every
   * effectSets slot.
   */
  public static byte[] effectAnims = new byte[3];
  public static byte[] effectSets = new byte[3];
  public static short[] effectTicks = new short[3];
  public static byte[] effectFrames = new byte[3];
  public static int[] effectX = new int[3];
  public static int[] effectY = new int[3];

  public static int anchorX = 0;
  public static int anchorY = 0;

  /**
   * Indexed [objectType][animation]: the current frame and the ticks spent in it, both advanced by
   * animateCell.
   */
  public static byte[][] frameNumber = null;
  public static byte[][] frameTimer = null;
  public static int tickCount = 0;
  public static int objectSet = 0;

  public static int worldHeight = 0;
  public static int worldWidth = 0;

  public static byte playerFrameTicks = 0;

  public static byte[][][] triggerParams = null;
  public static byte[][][] moveParams = null;
  public static byte[][][] objectRecords = null;

  public static byte[][][] objectLinks = null;
  public static byte[][][] startParams = null;

  public static int[][] cellCounts = null;
  public static boolean[][] objectFlags = null;
  /**
   * findHitObjects reads each row's [1] as a state, [2] and [3] as the box centre and [4] and [5]
   * as width and height, with objectFlags [0] and [3] of the same index.
   */
  public static int[][] objects = null;

  public static byte moveDirection = 2;

  public static int playerX = -1;
  public static int playerY = -1;

  public static int prevX = -1;
  public static int prevY = -1;

  public LevelMap()
  {
    viewWidth = InputSoundCanvas.screenWidth;
    viewHeight = InputSoundCanvas.screenHeight;

    random = new Random();
  }

  protected static final void resetEffects()
  {
    for (int i = 0; i < effectSets.length; i++)
    {
      effectSets[i] = -1;
    }
  }

  // With x2 and y2 both -1 the point (x1, y1) is tested, otherwise the rectangle
  protected static final int[] findHitRects(int x1, int y1, int x2, int y2)
  {
    // Returns up to three indices of currentSet collision rects not marked in disabledRects, in
    // index order, with -1 in unused places. Rects hold inclusive corners [0],[1] to [2],[3]. An
    // exception ends the scan and keeps the hits already found.
    int hitCount = 0;
    int[] result = { -1, -1, -1 };
    try
    {
      if ((x2 == -1) && (y2 == -1))
      {
        for (int i = 0; i < collisionRects[currentSet].length; i++)
        {
          if ((!disabledRects[i]) && (pointInRect(x1, y1, collisionRects[currentSet][i][0], collisionRects[currentSet][i][1], collisionRects[currentSet][i][2], collisionRects[currentSet][i][3])))
          {
            if (result[hitCount] != -1)
              break;
            result[(hitCount++)] = i;
          }
        }
      }
      else
      {
        for (int i = 0; i < collisionRects[currentSet].length; i++)
        {
          if ((!disabledRects[i]) && (rectsOverlap(x1, y1, x2, y2, collisionRects[currentSet][i][0], collisionRects[currentSet][i][1], collisionRects[currentSet][i][2], collisionRects[currentSet][i][3])))
          {
            if (result[hitCount] != -1)
              break;
            result[(hitCount++)] = i;
          }
        }
      }
    }
    catch (Exception e) {
    }
    return result;
  }

  /**
   * Returns up to two object indices, -1 for unused places. An object is skipped if it is
   * excludeIndex, its flag [3] is false, its flag [0] is true, or its state [1] is 0 or 5. Its box
   * is centred on [2],[3]: a width of 10 at x 50 spans 45..55.
   */
  protected static final int[] findHitObjects(int excludeIndex, int x1, int y1, int x2, int y2)
  {
    int hitCount = 0;
    int[] result = { -1, -1 };
    try
    {
      for (int i = 0; i < objects.length; i++)
      {
        if (i == excludeIndex) {
          continue;
        }
        // The shift rounds an odd size down, so widths 10 and 11 both give 45..55 around x 50.
        int halfW = objects[i][4] >> 1;
        int halfH = objects[i][5] >> 1;

        if ((!objectFlags[i][3]) || (objectFlags[i][0]) || (objects[i][1] == 0) || (objects[i][1] == 5) || (!rectsOverlap(x1, y1, x2, y2, objects[i][2] - halfW, objects[i][3] - halfH, objects[i][2] + halfW, objects[i][3] + halfH)))
          continue;
        // Once two hits are stored, a third match reads result[2], which is past the array; the
        // exception is caught and the two hits are returned.
        if (result[hitCount] != -1)
          break;
        result[(hitCount++)] = i;
      }
    }
    catch (Exception e) {
    }
    return result;
  }

  public static final void animateCell(Graphics g, int objectType, int frameIndex, int x, int y)
  {
    try
    {
      // The frame is drawn before the timer steps, so a change of frame shows on the next call.
      drawCellSprites(g, objectType, frameIndex, x, y, frameNumber[objectType][frameIndex]);

      frameTimer[objectType][frameIndex] += 1;

      // The duration index is the count of frames in all earlier animations plus the current
      // frame: with frameCounts {3, 4} and frame 2 of animation 1, it reads entry 3 + 2 = 5.
      if (frameTimer[objectType][frameIndex] == frameDurations[objectType][(sumFrameCounts(objectType, frameIndex, false) + frameNumber[objectType][frameIndex])])
      {
        frameNumber[objectType][frameIndex] += 1;
        frameTimer[objectType][frameIndex] = 0;

        // frameInfo holds two bytes per animation, the first being its frame count, so the frame
        // number wraps to 0 after the last frame.
        if (frameNumber[objectType][frameIndex] == frameInfo[objectType][(frameIndex << 1)])
          frameNumber[objectType][frameIndex] = 0;
      }
    }
    catch (Exception e)
    {
    }
  }

  // Each sprite entry is 4 bytes: optional flip flags, tile index, x offset, y offset.
  // Each tile in the sprite table is 6 bytes: 16-bit x, 16-bit y, width, height.
  public static final void drawCellSprites(Graphics g, int objectType, int frameIndex, int baseX, int baseY, int spriteIndex)
  {
    try
    {
      // The second byte keeps the sprite count in its low six bits; bit 0x40 marks entries that
      // carry a flip byte.
      int spriteCount = frameInfo[objectType][((frameIndex << 1) + 1)] & 0x3F;
      boolean hasFlip = (frameInfo[objectType][((frameIndex << 1) + 1)] & 0x40) == 64;

      for (int i = 0; i < spriteCount; i++)
      {
        boolean flipX = false;
        boolean flipY = false;
        int offset = 0;

        if (hasFlip)
        {
          flipX = (spriteData[objectType][(sumFrameCounts(objectType, frameIndex, false) + spriteIndex)][(i << 2)] & 0x1) == 1;

          flipY = (spriteData[objectType][(sumFrameCounts(objectType, frameIndex, false) + spriteIndex)][(i << 2) + offset++] & 0x2) == 2;
        }

        // Without a flip byte, offset is still 0, so the tile index is byte 0 and the x and y
        // offsets are bytes 1 and 2; with one, they shift up by one byte. The stride stays 4
        // either way.
        int tileIndex = 0;
        // Skips a tile whose record would start past the table's end: with a 12-byte table, index
        // 2 gives 12, which is above 11.
        if ((tileIndex = spriteData[objectType][(sumFrameCounts(objectType, frameIndex, false) + spriteIndex)][((i << 2) + offset++)] & 0xFF) * 6 > spriteTable[objectType].length - 1)
          continue;
        int tileX = 0;
        int tileY = 0;
        int tileW = 0;
        int tileH = 0;

        int offsetX = spriteData[objectType][(sumFrameCounts(objectType, frameIndex, false) + spriteIndex)][((i << 2) + offset++)];
        int offsetY = spriteData[objectType][(sumFrameCounts(objectType, frameIndex, false) + spriteIndex)][((i << 2) + offset)];

        // Coordinates are little-endian: bytes 16 and 1 give 16 + 256 = 272.
        tileX = (spriteTable[objectType][(tileIndex * 6)] & 0xFF) + ((spriteTable[objectType][(tileIndex * 6 + 1)] & 0xFF) << 8);

        tileY = (spriteTable[objectType][(tileIndex * 6 + 2)] & 0xFF) + ((spriteTable[objectType][(tileIndex * 6 + 3)] & 0xFF) << 8);

        tileW = spriteTable[objectType][(tileIndex * 6 + 4)] & 0xFF;
        tileH = spriteTable[objectType][(tileIndex * 6 + 5)] & 0xFF;

        Image src = images[objectType];

        int drawX = baseX - offsetX;
        int drawY = baseY - offsetY;

        if ((flipX) || (flipY))
        {
          // The clip is left at this tile's rectangle when the method returns, so later drawing
          // must set its own clip, for example with clipToScreen.
          InputSoundCanvas.setClipRect(g, drawX, drawY, tileW, tileH);

          DirectGraphics dg = DirectUtils.getDirectGraphics(g);
          int transform = 0;
          int ox = tileX;
          int oy = tileY;

          // Mirroring the whole image moves the tile: in an image 100 wide, a tile at x 10 and 20
          // wide lands at 100 - 30 = 70. 8192 and 16384 are the DirectGraphics horizontal and
          // vertical flip flags.
          if (flipX)
          {
            ox = src.getWidth() - (tileX + tileW);
            transform = 8192;
          }
          if (flipY)
          {
            oy = src.getHeight() - (tileY + tileH);
            transform |= 16384;
          }
          dg.drawImage(src, drawX - ox, drawY - oy, 20, transform);
        }
        else
        {
          InputSoundCanvas.setClipRect(g, drawX, drawY, tileW, tileH);

          // The whole image is drawn shifted so the tile's corner lands on (drawX, drawY), and the
          // clip hides the rest; 20 is the top-left anchor.
          g.drawImage(src, drawX - tileX, drawY - tileY, 20);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Gives the first flat-table index of animation frameIndex, or with sumAll the total frame
   * count: for {3, 4, 2}, frameIndex 2 gives 7 and sumAll gives 9. An objectType past the table
   * gives 0.
   */
  public static final int sumFrameCounts(int objectType, int frameIndex, boolean sumAll)
  {
    int sum = 0;

    if (objectType < frameCounts.length)
    {
      int end = sumAll ? frameCounts[objectType].length : frameIndex;

      for (int i = 0; i < end; i++)
      {
        sum += frameCounts[objectType][i];
      }
    }

    return sum;
  }

  public static final boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
  {
    // Edges are inclusive, so boxes that only touch count: a box ending at x 10 overlaps one
    // starting at x 10.
    return (ax2 >= bx1) && (bx2 >= ax1) && (ay2 >= by1) && (by2 >= ay1);
  }

  public static final boolean pointInRect(int px, int py, int x1, int y1, int x2, int y2)
  {
    return (px >= x1) && (px <= x2) && (py >= y1) && (py <= y2);
  }
}
