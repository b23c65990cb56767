import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class GameWorld 
{
	/** Local fields */
	public final static byte[] header = {6, 0, 0, 0, 0};
	
	public static int cameraX = 0, cameraY = -1;
	
	/**
	 * [layer][cell][frame][part][optional flags, sprite index, x offset, y offset]
	 */
	public static byte[][][][][] spriteFrames = null;
	
	public static byte gameMode = 0;
	
	/**
	 * [layer][cell][0 = frame count, 1 = part count (low 6 bits) | flip flags present (0x40)]
	 */
	public static byte[][][] cellInfo = null;
	
	/**
	 * [layer][sprite][0,1 = source x, 2,3 = source y, 4 = width, 5 = height]
	 */
	public static byte[][][] spriteTable = null;

	/**
	 * [layer][cell][frame] = ticks the frame is shown
	 */
	public static byte[][][] frameDurations = null;
	
	public static int viewHeight = 0;
	public static int viewWidth = 0;
	
	public static byte selectedIndex = -1;
	public static byte previousIndex = -1;
	
	public static boolean drawEnabled = true;
	
	public static byte speed = 2;
	
	public static int targetX = -1;
	public static int targetY = -1;
	
	public static byte baseSpeed = 2;
	
	public static int startX = -1;
	public static int startY = -1;
	public static int endX = -1;
	public static int endY = -1;
	
	public static short[][][] tileIndex = null; // [set][zone][x1,y1,x2,y2]
	
	public static byte[] slotTypes = new byte[3];
    public static byte[] keyStates = new byte[3];
    public static short[] slotValues = new short[3];
    public static byte[] slotStates = new byte[3];
    public static int[] hitSlots = new int[3];
    public static int[] slotTimers = new int[3];
   	
	public static byte spriteCount = 0;
	
	public static byte[][][] objectData = null;
	public static byte[][][] objectFrames = null;
	public static byte[][][] objectStates = null;
	
	public static int[][] objectValues = null;
	
	/**
	 * [object][flags]; 0 and 3 are checked for collisions
	 */
	public static boolean[][] objectFlags = null;
	
	public static byte[][][] objectScripts = null;
	
    /**
     * [object][1 = type, 2 = center x, 3 = center y, 4 = width, 5 = height]
     */
    public static int[][] objects = null;
    
    public static byte[][][] objectExtras = null;
    
	public static int offsetX = 0;
	public static int offsetY = 0;
	
	public static Image[] layerImages = null;
	
	public static boolean levelLoaded = false;
	public static boolean levelDone = false;
	public static boolean gameOver = false;
	public static boolean stopped = false;
	public static boolean menuShown = false;
	
	/**
	 * Zones of the current set that are skipped by findZones
	 */
	public static boolean[] zoneUsed = null;
	
	public static byte level = 0;
	
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	
	/**
	 * Frame timer. Controls animation speed.
	 */
	public static byte[][] frameTimers = null; 
	
	/**
	 * Current animation frame.
	 */
	public static byte[][] currentFrames = null;
	
	public static short[][][] tileMap = null;
	
	public static Random random = null;
	
	public static int tickCount = 0;
	public static int frameCount = 0;
	
	public GameWorld ()
	{
		// Copied from SoundCanvas statics, so a canvas must have been created first or both stay
		// 0.
		viewWidth = SoundCanvas.screenWidth;
		viewHeight = SoundCanvas.screenHeight;
        
		random = new Random ();
	}
	
    protected static final void resetKeys ()
    {
    	for (int i = 0; i < keyStates.length; i++) 
    		keyStates[i] = -1;
    }
    
    /**
     * Returns up to three zones of the current set hit by the point (x, y), or by the
     * rectangle (x, y, x2, y2) when x2 and y2 are not -1. Unused slots stay -1.
     */
    protected static final int[] findZones (int x, int y, int x2, int y2)
    {
    	int count = 0;
    	int[] found = {-1, -1, -1};
    	try
    	{
    		// Point mode only when both x2 and y2 are -1; otherwise (x, y, x2, y2) is a rectangle.
    		if (x2 == -1 && y2 == -1)
    		{
    			for (int zone = 0; zone < tileIndex [level].length; zone++)
    			{
    				// zoneUsed is indexed by zone, so it must be at least as long as
    				// tileIndex[level]; a shorter array ends the search through the catch with the
    				// hits found so far.
    				if (!zoneUsed [zone] && pointInRect (x, y, tileIndex [level][zone][0], tileIndex [level][zone][1], tileIndex [level][zone][2], tileIndex [level][zone][3]))
    				{
    					if (found [count] != -1)
    						return found;
    					// At most three hits are kept: a fourth indexes past the array and the
    					// catch returns the first three, in zone order.
    					found [count++] = zone;
    				}
    			}
    			return found;
    		}
    		for (int zone = 0; zone < tileIndex [level].length; zone++)
    		{
    			if (!zoneUsed [zone] && rectsOverlap (x, y, x2, y2, tileIndex [level][zone][0], tileIndex [level][zone][1], tileIndex [level][zone][2], tileIndex [level][zone][3]))
    			{
    				if (found [count] != -1)
    					return found;
    				found [count++] = zone;
    			}
    		}
    		return found;
    	}
    	catch (Exception e)
    	{
    	}
    	return found;
    }
    
    /**
     * Returns up to two objects other than skipIndex whose bounds overlap the rectangle
     * (x1, y1, x2, y2). Unused slots stay -1.
     */
    protected static final int[] findOverlappingObjects (int skipIndex, int x1, int y1, int x2, int y2)
    {
    	int count = 0;
    	int[] found = {-1, -1};
    	try
    	{
    		for (int obj = 0; obj < objects.length; obj++)
    		{
    			if (obj != skipIndex)
    			{
    				// Objects are stored by centre and size; width 10 at x 50 spans 45 to 55, and
    				// an odd width 11 spans the same.
    				int halfWidth = objects [obj][4] >> 1;
    				int halfHeight = objects [obj][5] >> 1;
    				// Only objects with flag 3 set, flag 0 clear and a type other than 0 or 5 are
    				// candidates.
    				if (objectFlags [obj][3] && !objectFlags [obj][0] && objects [obj][1] != 0 && objects [obj][1] != 5
    						&& rectsOverlap (x1, y1, x2, y2, objects [obj][2] - halfWidth, objects [obj][3] - halfHeight, objects [obj][2] + halfWidth, objects [obj][3] + halfHeight))
    				{
    					if (found [count] != -1)
    						return found;
    					// A third hit indexes past the array and the catch returns the first two.
    					found [count++] = obj;
    				}
    			}
    		}
    		return found;
    	}
    	catch (Exception e)
    	{
    	}
    	return found;
    }
    
    public static final void drawCell (Graphics g, int aniLayerID, int aniID, int x, int y)
    {
    	try
		{
	    	drawCellLayer (g, aniLayerID, aniID, x, y, currentFrames [aniLayerID][aniID]);
	    	
	        // The timer advances once per draw, so a cell only animates while it is drawn.
	        frameTimers [aniLayerID][aniID]++;
	        
	        // Advance to the next frame when the current has shown long enough
	    	if (frameTimers [aniLayerID][aniID] == frameDurations [aniLayerID][aniID][currentFrames [aniLayerID][aniID]])
	    	{
	    		currentFrames [aniLayerID][aniID]++;
	    		
	    		frameTimers [aniLayerID][aniID] = 0;
	    		
	    		// Reset to the starting frame when the end of the sequence has been reached
	        	if (currentFrames [aniLayerID][aniID] == cellInfo [aniLayerID][aniID][0])
	        		currentFrames [aniLayerID][aniID] = 0;
	    	}
		}
		catch (Exception e)
		{
		}
    }
    
    public static final void drawCellLayer (Graphics g, int layer, int cell, int cellX, int cellY, int cellFrame)
    {
    	try
    	{
	    	// Low 6 bits give 0 to 63 parts; bit 6 says each part starts with a flip byte (bit 0
	    	// horizontal, bit 1 vertical).
	    	int slotSize = cellInfo [layer][cell][1] & 63;
	    	boolean isAltBitMask = (cellInfo [layer][cell][1] & 64) == 64;
			
			for (int group = 0; group < slotSize; group++) 
			{
				int dataIndex = 0;
				boolean flipX = false;
				boolean flipY = false;
				
				// First byte holds the flip flags when present
				if (isAltBitMask)
				{
					if ((spriteFrames [layer][cell][cellFrame][group][0] & 1) == 1) 
		        		flipX = true;
					byte[] partData = spriteFrames [layer][cell][cellFrame][group];
					dataIndex++;
					if ((partData [0] & 2) == 2) 
						flipY = true;
				}
				
				int layerIndex;
				// Skip parts that reference a missing sprite
				if ((layerIndex = spriteFrames [layer][cell][cellFrame][group][dataIndex++] & 0xFF) <= spriteTable [layer].length - 1)
				{
					// Signed offsets are subtracted from the cell position, so an offset of 8
					// draws the part 8 pixels left of cellX.
					byte imageX = spriteFrames [layer][cell][cellFrame][group][dataIndex++];
					byte imageY = spriteFrames [layer][cell][cellFrame][group][dataIndex];
					
					// Little-endian 16-bit source position: bytes 0x2C, 0x01 give 300. Width and
					// height are single unsigned bytes, up to 255.
					int r0 = (spriteTable [layer][layerIndex][0] & 0xFF) + ((spriteTable [layer][layerIndex][1] & 0xFF) << 8);
					int r1 = (spriteTable [layer][layerIndex][2] & 0xFF) + ((spriteTable [layer][layerIndex][3] & 0xFF) << 8);
					int r2 = spriteTable [layer][layerIndex][4] & 0xFF;
					int r3 = spriteTable [layer][layerIndex][5] & 0xFF;
					
					Image image = layerImages [layer];
					int drawY = cellY - imageY;
					int drawX = cellX - imageX;
			    	
					if (!flipX && !flipY)
					{
						// Clips to the part's rectangle and shifts the whole sheet so the source
						// region lands there; the clip stays set after the call.
						SoundCanvas.clipToRect (g, drawX, drawY, r2, r3);
						g.drawImage (image, drawX - r0, drawY - r1, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						SoundCanvas.clipToRect (g, drawX, drawY, r2, r3);
						DirectGraphics directGraphics = DirectUtils.getDirectGraphics (g);
						int manipulation = 0;
						
						// Mirror the source rectangle inside the image
						if (flipX)
						{
							// The flip applies to the whole sheet, so the source rectangle is
							// mirrored too: in a 100 wide sheet a part at 10 with width 20 sits at
							// 70.
							r0 = image.getWidth () - (r0 + r2);
							manipulation = DirectGraphics.FLIP_HORIZONTAL;
						}
						if (flipY)
						{
							r1 = image.getHeight () - (r1 + r3);
							manipulation |= DirectGraphics.FLIP_VERTICAL;
						}
						directGraphics.drawImage (image, drawX - r0, drawY - r1, Graphics.TOP | Graphics.LEFT, manipulation);
					}
				}
			}
    	}
		catch (Exception e)
		{
		}
    }
    
    public static final boolean rectsOverlap (int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // True if the rectangles (x0, y0, x1, y1) and (x2, y2, x3, y3) touch or overlap
    	if((x1 >= x2 && x3 >= x0) && (y1 >= y2 && y3 >= y0))

    	    return true;
    	else 
    		return false;
    }
    
    public static final boolean pointInRect (int x, int y, int x1, int y1, int x2, int y2)
    {
        // See if the point is inside both of the horizontal and vertical spans of the rectangle
        if (x >= x1 && x <= x2 && y >= y1 && y <= y2)
        
        	return true;
        else
        	return false;
    }
}
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
