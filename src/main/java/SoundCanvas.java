import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public abstract class SoundCanvas extends FullCanvas 
{
    /** Local fields */
    final static String[] MIME_TYPES = { "audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq"};
    
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int centerX = 0;
    static int centerY = 0;

	private static VolumeControl volumeControl = null;
	
	// Points to a player in use
    static byte currentPlayer = -1;
	
	// Points to all players in the application
    static Player[] players = null;
	
	static boolean playing = false;

    static short volume = 60; // volume level, changed in steps of 10
    
    static long currentTime = -1;
    static long firstPressTime = -1;
    private static long secondPressTime = -1;
    
    static int firstPressKey = -1;
    private static int secondPressKey = -1;
    
    static boolean doubleTapped = false; 
    
    private static long doubleTapTime = -1;
    
    static int keyBits = -1;
	static int keyState = -1;
	static int lastKeyCode = -1;
	

    public SoundCanvas()
    {
        // Shared by all canvases and read by the GameWorld constructor, so a canvas must exist
        // before a GameWorld is built.
        screenWidth = getWidth ();
        screenHeight = getHeight ();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public void keyPressed(int p_iKeyCode)
    {
    	// Game actions are mapped first and the key code switch then overrides them; a key matched
    	// by neither leaves keyBits from the previous press. Digits 2, 4, 6, 8 and 5 give the same
    	// bits as UP, LEFT, RIGHT, DOWN and FIRE.
    	switch (getGameAction (p_iKeyCode))
		{
            case UP:        keyBits = 0x04;    break;
            case DOWN:      keyBits = 0x08;    break;
            case LEFT:      keyBits = 0x01;    break;
            case RIGHT:     keyBits = 0x02;    break;
            case FIRE:      keyBits = 0x10;    break;
		}
		
    	switch (p_iKeyCode)
		{
            case -7:        keyBits = 0x200;   break;
            case -6:        keyBits = 0x100;   break;
            case KEY_POUND: keyBits = 0x400;   break;
            case KEY_STAR:  keyBits = 0x40;    break;
            case KEY_NUM0:  keyBits = 0x80;    break;
            case KEY_NUM2:  keyBits = 0x04;    break;
			case KEY_NUM4:  keyBits = 0x01;    break;
            case KEY_NUM5:  keyBits = 0x10;    break;
			
			case KEY_NUM6:  keyBits = 0x02;    break;
			case KEY_NUM8:  keyBits = 0x08;    break;
            case KEY_NUM7:  keyBits = 0x20;    break;
			case KEY_NUM1:   
			case KEY_NUM3:
            // These set -1, the same value keyState holds when no key is down.
            case KEY_NUM9:  keyBits = -1;      break;
		}
    	// keyState lasts until keyReleased; keyBits is kept for the double-tap check.
    	keyState = keyBits;
    	lastKeyCode = p_iKeyCode;
		    	
    	// Handle double-taps
        // Reset first and second press if greater than 350 milliseconds passed since first press
        if (firstPressTime != -1 && currentTime - firstPressTime > 350)
        {
        	firstPressTime = -1;
        	secondPressTime = -1;
        }
        if (doubleTapTime != -1)
        {
        	// Reset first and second press if greater than 300 milliseconds passed since the
        	// double-tap was detected
        	if (currentTime - doubleTapTime > 300)
            {
        		doubleTapTime = -1;
        		firstPressTime = -1;
        		secondPressTime = -1;
            }
        	// Ignore a repeat of the double-tapped key within that time
        	else if (keyBits == secondPressKey)
        	{
        		keyBits = 0;
        		keyState = 0;
        		return;
        	}
        }
        if (firstPressTime != -1)
        {
        	secondPressTime = currentTime;
        	secondPressKey = keyBits;
        } 
        else 
        {
        	firstPressTime = currentTime;
        	firstPressKey = keyBits;
        }
        
        // Same key pressed twice within 350 milliseconds counts as a double-tap
        if (!doubleTapped && secondPressTime != -1 && firstPressTime != -1 && secondPressKey == firstPressKey)
        {
        	if (secondPressTime - firstPressTime < 350)
            {
        		// This method never clears doubleTapped, so no further double-tap is detected
        		// until it is reset.
        		doubleTapped = true;
        		doubleTapTime = secondPressTime;
            	firstPressTime = -1;
            	secondPressTime = -1;
            } 
        }
    }
    
    public void keyReleased (int p_iKeyCode) 
    {
    	keyState = -1;
    }
    
    public void paint (Graphics g)
    {
    }

    public final void play (byte playerID, boolean isLooping)
    {
    	// Nothing plays unless playing is set.
    	if (playing && playerID < players.length)
		{
        	stopPlayer ();
        	
        	try
            {
        		currentPlayer = playerID;
            	
                // A player up to REALIZED is realized and one up to PREFETCHED prefetched; neither
                // call is made on a player that is already started.
                if (players [playerID].getState () <= Player.REALIZED) players [playerID].realize ();
                if (players [playerID].getState () <= Player.PREFETCHED) players [playerID].prefetch ();
            	
            	// Get the volume control so that it can be manipulated
            	this.volumeControl = (VolumeControl) players [playerID].getControl ("VolumeControl");
            	// Uses the stored level, so a newly started player keeps the volume chosen
            	// earlier.
            	this.volumeControl.setLevel (this.volume);
            	            
            	// Loop infinitely or play through only once
            	players [playerID].setLoopCount (isLooping ? -1 : 1); 
                
            	// Start over from the beginning
            	players [playerID].setMediaTime (0);
                
            	players [playerID].start ();
            }
            catch (Exception ex) { }
        }
    }
    
	public static final void clipToScreen (Graphics g)
    {
    	g.setClip (0, 0, screenWidth, screenHeight);
        g.clipRect (0, 0, screenWidth, screenHeight);
    }
    
    public static final void clipToRect (Graphics g, int x, int y, int width, int height) 
    {
    	// The clip becomes the requested rectangle cut to the screen: x -10 with width 30 leaves
    	// only 0 to 19 drawable.
    	g.setClip (x, y, width, height);
        g.clipRect (0, 0, screenWidth, screenHeight);
    }
    
    public static void stopPlayer()
    {
    	try
    	{
        if (currentPlayer != -1 && players[currentPlayer] != null)
        {
        	players [currentPlayer].stop();
        	// Only cleared when stop succeeds; a failed stop keeps the player as current.
        	currentPlayer = -1;
        } 
    	}
    	catch (Exception ex) {	}
    	
    }
    
    /**
     * Lowers the volume by one step, down to 10
     */
    public final void volumeDown()
    {
    	// Compared with != rather than a bound, so volume must stay a multiple of 10 between 10
    	// and 100; the start value 60 keeps that.
    	if(volume != 10)
    	{
    		volume = (short) (volume - 10);
    		applyVolume();
    	}
    }
    
    /**
     * Applies the current volume to the active player
     */
    private static void applyVolume()
    {
    	// With no current player nothing changes here; play applies the level when the next sound
    	// starts.
    	if  (currentPlayer != -1 && players [currentPlayer] != null)
    	{
    		volumeControl = (VolumeControl) players[currentPlayer].getControl("VolumeControl");
    		volumeControl.setLevel(volume);
    	}	
    }
    
    /**
     * Raises the volume by one step, up to 100
     */
    public final void volumeUp()
    {
    	if(volume != 100)
    	{
    		volume = (short) (volume + 10);
    		applyVolume();
    	}
    }
}
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
