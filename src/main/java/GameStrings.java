/*
 * Drives a tile-based game on a MIDP canvas. One game thread runs run(), which each frame
 * dispatches the pressed key by the current screen and subState, advances the byte-coded script in
 * runScript, moves the camera and repaints. setState is the single switch for screen and subState
 * changes and does the entry work for each; updatePanel carries out a menu choice once its dialog
 * panel has animated shut. The map is cached in a ring of 64x64 chunk images, and scrollChunks
 * rotates their slot order as the view crosses chunk edges, so only newly exposed tile strips are
 * redrawn. Nearly all state is static and shared by the game thread, an intro repaint thread and a
 * delayed music thread, all of which enter run().
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Screen size (width, height, centerX, centerY), the pressedKey and heldKey codes, volume,
 * soundEnabled, currentTrack, the players and contentTypes arrays and the sound calls come from
 * SoundCanvas and are read and written here directly.
 */
public final class GameStrings extends SoundCanvas implements Runnable {
    /**
     * Sprite frame in sheet set 3 drawn at both ends of each marker pair; entry i belongs to
     * markerCells[i] and to World.flagTable[i], and the three are indexed together in the node-map
     * paint.
     */
    private static byte[] markerSprites;
    /**
     * Pairs of cell numbers on the 8-column node grid; cell c sits at column c % 8 and row c >> 3,
     * so the pair {2, 50} joins column 2 row 0 to column 2 row 6.
     */
    private static byte[][] markerCells;
    /**
     * Info pages as {title text id, body text id}; menuIndex picks the row and menuMax is set to
     * length - 1, so there are three pages here and two in optionMenuIds.
     */
    private static byte[][] mainMenuIds;
    /**
     * Same layout as mainMenuIds, used while subState is 32.
     */
    private static byte[][] optionMenuIds;
    /**
     * Each of the menu arrays below lists text ids for the rotating menu; handleScrollMenuKey acts
     * on whichever id has rotated into index 2, and setState picks one of them as pendingMenu from
     * the demo, games and checkpoint flags.
     */
    private static byte[] demoMenu;
    private static byte[] demoGamesMenu;
    private static byte[] gamesMenu;
    private static byte[] gamesResumeMenu;
    private static byte[] mainMenu;
    private static byte[] resumeMenu;
    private static byte[] pauseMenu;
    /**
     * Bar styles for drawBar, laid out as the comment on drawBar describes; scoreBar[3], the width
     * 80, also serves as the end value of animCounter in the message and node-map bar animations.
     */
    private static int[] scoreBar;
    /**
     * Style of the aim-mode heat bar; its fill color in slot 2 is rewritten every frame in
     * paintState from PlayerController.heat.
     */
    private static int[] cooldownBar;
    static final int[] altBar;
    /**
     * Centered (anchor mode 1), 64-pixel-wide bar drawn on the loading screen.
     */
    private static int[] loadingBar;
    /**
     * Two-entry confirmation list; openMenu is called with selection 1 for it, so the second entry
     * is preselected.
     */
    private static byte[] confirmMenu;
    private static byte[] languageMenu;
    /**
     * Option lists for the settings panel; the three-entry forms are used when Volume-Mode is on
     * and insert the volume item in the middle, which updatePanel maps to selection 1.
     */
    private static byte[] plainOptions;
    private static byte[] singleOptions;
    private static byte[] singleVolumeOptions;
    private static byte[] volumeOptions;
    private static byte[] infoMenu;
    private static byte[] soundMenu;
    /**
     * Five per-language texts read from the application properties when Games-Mode is on, stored
     * in the order E, F, I, G, S so they can be indexed by the language value.
     */
    static String[] alertTexts;
    /**
     * Set on the first hideNotify and cleared by keyPressed, so repeated hide notifications pause
     * only once; setState(6) skips stopSound while it is set, leaving the sound handling on hide
     * to hideNotify.
     */
    private boolean wasHidden;
    /**
     * chunkCols * chunkRows, fixed by initChunks from the screen size.
     */
    private static int chunkCount;
    private static Graphics[] chunkGraphics;
    private static int chunkRows;
    /**
     * Maps each grid position (row * chunkCols + column) to the buffer index shown there;
     * scrollChunks rotates this table instead of copying pixels between images.
     */
    private static byte[] chunkOrder;
    private static Image[] chunkImages;
    private static int chunkCols;
    /**
     * Pixel offset at which the chunk grid is drawn relative to the screen; moveCamera moves it
     * opposite to the view, and scrollChunks shifts it back by one chunk width when it drifts past
     * a chunk edge.
     */
    private static int scrollDX;
    private static int scrollDY;
    /**
     * Holds moveCamera's report that the view moved this frame; setPanTarget forces it true so a
     * waiting script op cannot finish before the camera has had a frame to move.
     */
    private static boolean cameraMoving;
    /**
     * World point currently under the camera anchor, i.e. viewX or viewY plus the anchor offset
     * chosen in moveCamera; aiming and shaking pan relative to it.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Largest camera step allowed per frame in each axis, -1 for no limit; set from shakeData
     * pairs and cleared by script op 28 and on entering screen 11.
     */
    private static int maxStep;
    /**
     * Pairs of {step limit, delay frames} copied from script op 27 and consumed by advanceShake;
     * shakeIndex points at the first byte of the current pair.
     */
    private static byte[] shakeData;
    private static byte shakeIndex;
    /**
     * Last per-frame camera step; stepToward reads it back so the camera speeds up gradually
     * instead of jumping.
     */
    private static int stepX;
    private static int stepY;
    /**
     * World point the camera heads for instead of World.targetX/Y; -1 in both means follow the
     * world target.
     */
    private static int panTargetX;
    private static int panTargetY;
    /**
     * Screen size in 16-pixel tiles, rounded up in the constructor; scrollChunks redraws strips of
     * tileCols + 1 or tileRows + 1 cells.
     */
    private static int tileRows;
    private static int tileCols;
    /**
     * From the Cheat-Mode property; when set, run marks key code 1024 as handled before the
     * per-screen dispatch, so that key skips the dispatch and is consumed.
     */
    private static boolean cheatMode;
    /**
     * Layout of the subState 16 screen: 0 shows a message with a filling bar, 1 and 3 run two bar
     * phases and then the node grid, 3 also waits for a confirm that starts the puzzle; script op
     * 30 sets it before setState(5, 16) reads it.
     */
    static byte menuState;
    /**
     * Shared animation counter: bar fill on the subState 16 screens up to scoreBar[3], and on the
     * node map the number of pulse toggles, up to 10.
     */
    private static byte animCounter;
    private static boolean pulseFlag;
    /**
     * Index into markerCells whose link blinks on the node map, -1 for none; set from
     * World.currentNode when the puzzle is solved and passed to player.setAction on confirm.
     */
    static byte selectedNode;
    /**
     * Y offset of the scan line over the portrait, stepped by 4 in updateGame and wrapped to 0
     * after 38.
     */
    private static byte pulseOffset;
    /**
     * True while the message screen's bar is still filling; run clears every key on that screen
     * while it is set, and the text page is not drawn until it ends.
     */
    private static boolean isLoading;
    /**
     * Stage of the node-map screen: 0 and 1 are bar animations, 2 draws the grid and accepts the
     * confirm key.
     */
    static byte phase;
    /**
     * Requests to repaint the middle, top or bottom band of the letterbox layout; drawLetterbox
     * clears the top and bottom flags after drawing them, and paintState clears the middle one
     * after drawing the text page.
     */
    private static boolean redrawMiddle;
    private static boolean redrawBottom;
    private static boolean redrawTop;
    /**
     * Text id laid out on the message screen, taken from script op 30.
     */
    private static int messageId;
    /**
     * Incremented once per unfrozen game frame; its low bits drive the blinking and the garbage
     * collection every 16 frames.
     */
    static int frameCount;
    private static Thread currentThread;
    /**
     * Id of the map held in mapTiles, -1 before any load; loadMap skips reading the file when the
     * id is unchanged.
     */
    private static int loadedMap;
    /**
     * Minimum length of a game frame in milliseconds; run yields until it has elapsed.
     */
    private static int frameMillis;
    private static boolean debugFlag;
    private static String debugText;
    private static String debugNote;
    /**
     * Flag and texts from the Demo-Mode properties, read once in the constructor.
     */
    static boolean demoMode;
    private static String[] demoTexts;
    private static String demoText;
    private static String demoUrl;
    /**
     * Placement of the dialog panel from script op 6: 0 puts it near the top, 2 near the bottom
     * and any other value centers it.
     */
    private static byte hudMode;
    /**
     * True while the demo-text panel (subState 46) is shown; it forces the top position and a
     * fixed portrait in drawChoicePanel.
     */
    private static boolean dialogOpen;
    /**
     * Portrait column for the dialog panel, -1 for none; the value 2 also switches the panel to
     * the plain border style with the moving scan line.
     */
    private static int dialogChoice;
    /**
     * Whether the op just run was a dialog; script op 6 plays its sound only when the previous op
     * was not a dialog, so a chain of dialogs sounds once.
     */
    private static boolean scriptIsDialog;
    /**
     * Text id of the current dialog, kept so setState(5, 14) can lay it out again when the dialog
     * subState is re-entered.
     */
    private static int dialogTextId;
    /**
     * Cleared whenever runScript advances to the next op and set again at the end of paint, so the
     * first paint after an advance draws nothing.
     */
    private static boolean paintEnabled;
    /**
     * Player and actor logic; created in the constructor and asked every frame to handle keys,
     * update and paint.
     */
    private PlayerController player;
    /**
     * Banner state for script command 15: flashTimer starts at 35 and counts down once per frame,
     * the banner text shows once it is below 30, and play input is ignored while flashActive is
     * set.
     */
    private static boolean flashActive;
    private static byte flashTimer;
    /**
     * Chooses the outcome of the confirmation dialogs: when set, confirming quits through screen 8
     * (the games dialog opens gamesUrl first); otherwise confirming restarts through subState 11
     * or the intro.
     */
    private static boolean unlocked;
    /**
     * -1 for normal play; 1 during the aiming mini-game, where the camera follows
     * PlayerController.mapMarkerX/Y and the top 32 pixels are left out of the chunk drawing.
     */
    static byte cameraMode;
    /**
     * Mini-game kind from script op 7; kind 3 enters aim mode.
     */
    private static byte lastState;
    /**
     * Script position to resume at, stored as scriptPos + 1 by saveSettings and read back by
     * loadSettings; a value above scriptPos makes setState(4) offer the list with the resume
     * entry.
     */
    private static int checkpoint;
    /**
     * Requests that the world be drawn once more under the info box of subState 18 on its next
     * repaint.
     */
    private static boolean needsBgRedraw;
    /**
     * Current screen, written only through setState; -1 until the first call.
     */
    private static byte screen;
    /**
     * Three threads enter run(); run tells them apart by comparing Thread.currentThread() with
     * gameThread, introThread and soundThread.
     */
    static Thread gameThread;
    /**
     * Set by script ops that are counting down; run then increments waitTicks each frame.
     */
    private static boolean scriptWaiting;
    /**
     * Chooses frame 26 or 27 for each aim mark by its slot index & 7: entries 3, 4 and 6 give 27,
     * the rest 26.
     */
    private static byte[] facingTable;
    /**
     * Number of frames the held key has been down, reset when heldKey is -1; aim steps grow as
     * holdFrames * 4 up to 64 and the shot spread grows while it is above 0.
     */
    private static int holdFrames;
    /**
     * Images from the /pf5 pack: index 0 is a sheet cut by clip-and-offset drawing into arrows and
     * edge strips, 1 is drawn centered at the top of the menu, 2 is tiled as a backdrop, 3 holds
     * portraits in 23-pixel columns.
     */
    private static Image[] uiImages;
    private static Image[] menuBgImages;
    private static Image[] spriteImages;
    private static Image[] sprites;
    /**
     * Set when no settings record existed at load; it makes screen 9 show the language menu and
     * stops the intro keys from skipping to label 10.
     */
    private static boolean introDone;
    private static boolean waitIntro;
    /**
     * Letterbox fade: while set, black bars fadeHeight pixels tall (0 to 30) cover the top and
     * bottom, the clock is hidden and only the pause and demo keys are handled.
     */
    static boolean fading;
    /**
     * Set on odd frames by script op 29 so the world is replaced by a white screen on those
     * frames.
     */
    private static boolean hideWorld;
    private static boolean fadeDone;
    /**
     * Countdown in frames, -1 when unused; drawn as minutes and seconds of timer / 10, so at 100
     * ms per frame 6000 shows 10:00.
     */
    static int timer;
    /**
     * Loading progress from 0 to 100, advanced by loadResources and drawn as the fill of
     * loadingBar.
     */
    static byte loadProgress;
    static Thread introThread;
    private boolean introRunning;
    /**
     * Countdown values stepped by updateIntro: the entry at effectIndex is decremented each frame
     * until it drops below 0, then the index moves on.
     */
    private static byte[] effectBytes;
    private static byte effectIndex;
    private static boolean needsFullRedraw;
    /**
     * One byte per map cell, row-major with mapCols cells per row: bit 7 picks an entry of
     * tileLookup and bits 0-6 the tile index within that sheet.
     */
    private static byte[] mapTiles;
    static int mapRows;
    /**
     * Two sheet ids from the map file; tileLookup[0] serves cells with bit 7 clear and
     * tileLookup[1] cells with it set.
     */
    private static byte[] tileLookup;
    static int mapCols;
    /**
     * Text ids listed by the open dialog panel; menuSel indexes it, and it is null for the volume
     * panel.
     */
    private static byte[] menuItemIds;
    /**
     * MIDlet-Version property, appended to the V line on the first options page.
     */
    private static String appVersion;
    /**
     * Set to paint the puzzle's side decorations once on the next puzzle paint.
     */
    private static boolean puzzleDirty;
    /**
     * Hole count of the current puzzle, reused when stepping into a hole rebuilds it.
     */
    private static byte puzzleMoves;
    /**
     * Square puzzle grid: 0 to puzzleMax - 1 for colored cells and -1 for holes; the first index
     * is used as the horizontal position when drawing.
     */
    private static byte[][] puzzleGrid;
    /**
     * Frames left for the change animation on the cell just left: a move sets it to 2 and the cell
     * animates while it is above -1, so three frames.
     */
    private static byte puzzleFlash;
    /**
     * prevRow/prevCol are the cell just left and curRow/curCol the cursor; in each pair the first
     * value is the index drawn horizontally.
     */
    private static byte prevRow;
    private static byte prevCol;
    private static byte curRow;
    private static byte curCol;
    /**
     * Number of colors; the puzzle counts as solved when every non-hole cell equals puzzleMax - 1.
     */
    private static byte puzzleMax;
    private static boolean puzzleSolved;
    /**
     * Slide animation of the rotating menu: a key sets it to 0 and each paint adds 3 up to 4;
     * setState starts it at 14 so the first paint clamps it to 4 without sliding.
     */
    private static byte slideLevel;
    /**
     * Inner height of the menu band, grown by 4 per paint up to 46 on the main menu; menu keys are
     * accepted only at 46.
     */
    private static byte barInner;
    /**
     * Text ids currently shown in the rotating menu, rotated by one entry per slide; index 2 is
     * the entry the select key acts on, and -1 stands for the per-language games text.
     */
    private static byte[] scrollRows;
    /**
     * Menu list chosen on entering screen 4 and copied into scrollRows when subState 30 starts.
     */
    private static byte[] pendingMenu;
    /**
     * Geometry of the menu band, set by setState for subStates 30 and 40.
     */
    private static int barX;
    private static int barY;
    /**
     * Direction of the current slide: true moves the last entry to the front.
     */
    private static boolean slideDown;
    private static int barWidth;
    /**
     * Flag and texts from the Games-Mode properties, read once in the constructor.
     */
    private static boolean gamesMode;
    private static String[] gamesTexts;
    private static String gamesUrl;
    /**
     * Objects of the loaded map, five bytes each: tile x, tile y, packed pixel offsets (x in the
     * high nibble, y in the low), kind << 4 | sprite set, and frame.
     */
    private static byte[][] mapObjects;
    /**
     * Frame rectangles per sprite set: {source x, source y, width, height}, each read as unsigned.
     */
    private static byte[][][] spriteDefs;
    /**
     * Current page index and last page index of the info screens.
     */
    private static byte menuIndex;
    private static byte menuMax;
    /**
     * Requests a redraw of the frozen or info-box background on the next paint.
     */
    private static boolean needsRedraw;
    /**
     * Stops the game loop, which then sleeps 100 ms per pass; set by hideNotify and cleared by
     * showNotify.
     */
    static boolean paused;
    /**
     * Set on entering screen 6; it keeps world updates and the world paint off until a resume path
     * clears it, since setState never does.
     */
    private static boolean frozen;
    /**
     * Top-left world pixel of the view; lastViewX/Y hold the previous frame's values so the scroll
     * checks can find how far the view moved.
     */
    static int viewX;
    private static int lastViewX;
    static int viewY;
    private static int lastViewY;
    /**
     * Makes the next entry to screen 3 play track 1 instead of track 0.
     */
    private static boolean useAltMusic;
    /**
     * Shared random source, created in the constructor; every random choice in the game draws from
     * it.
     */
    static Random rng;
    /**
     * Second byte of the settings record, saved and loaded with it.
     */
    private static boolean soundOn;
    /**
     * When false, paint draws nothing and the intro and game updates are skipped; script ops 21
     * and 22 hide and show it.
     */
    private static boolean hudVisible;
    /**
     * Cleared by quit or setState(8); the game loop then ends and run destroys the MIDlet.
     */
    private boolean running = true;
    /**
     * Frames left for the top banner that script op 12 shows after saving.
     */
    private static byte flashFrames;
    private static int waitTicks;
    /**
     * Script ops loaded from /pf0: scripts[i] holds the operand bytes of op i and scriptTypes[i]
     * its opcode.
     */
    private static byte[][] scripts;
    /**
     * Set by input when a dialog or map message is finished; script ops 6 and 30 wait for it.
     */
    private static boolean menuDone;
    /**
     * Info pages opened by script command 14; while set they advance by themselves every 31 frames
     * and resume the script after the last page.
     */
    private static boolean subMenuOpen;
    private static byte menuTick;
    /**
     * Height of each fade bar in pixels.
     */
    private static byte fadeHeight;
    /**
     * Index of the op runScript executes; saveSettings stores the next one as checkpoint.
     */
    static int scriptPos;
    private static byte[] scriptTypes;
    /**
     * Scratch buffer for the waiting ops 17, 18, 24 and 29, allocated when each op starts.
     */
    private static byte[] scriptTemp;
    /**
     * True while the current op spans several frames; when it is false at the end of runScript the
     * next op runs at once.
     */
    private static boolean scriptBusy;
    /**
     * Dialog panel animation: panelHeight grows by 10 per update to panelTarget while
     * panelOpening, then shrinks to -1 after a choice; a negative height makes updatePanel act on
     * menuSel.
     */
    private static boolean panelOpening;
    private static int panelHeight;
    private static int panelTarget;
    /**
     * Selected entry of the dialog panel.
     */
    private static byte menuSel;
    /**
     * Shake frames left, -1 when idle; each shakeCamera call uses one.
     */
    static int shakeRemaining;
    /**
     * Direction of the last shake offset (0 left, 1 right, 2 up, 3 down); shakeCamera draws again
     * until it differs, so two consecutive shakes never use the same direction.
     */
    private static int lastPanDir;
    /**
     * Language value forced by SingleLanguage-Mode; loadSettings overrides the stored language
     * with it.
     */
    private static byte singleLang;
    private static boolean singleLanguage;
    /**
     * Thread started by showNotify on the menu screen; run makes it sleep 500 ms and then start
     * looping track 1.
     */
    private static Thread soundThread;
    /**
     * Current subState, written only through setState; -1 until first set.
     */
    private static byte subState;
    /**
     * Wrapped text lines (Vectors of strings) of the current info page or message; menuTitles
     * holds the title lines of the info pages.
     */
    private static Vector menuItems;
    private static Vector menuTitles;
    private static boolean unusedFlagD;
    /**
     * From Volume-Mode: adds the volume entry to the settings menu.
     */
    private static boolean volumeMode;
    /**
     * Set by the first showNotify after a key press or start, so later show notifications only
     * clear paused.
     */
    private boolean shown;
    /**
     * Frames spent in the puzzle since play last ticked its timer; showNotify adds this count back
     * to timer.
     */
    private static int puzzleTicks = 0;

    static {
        // Bar styles follow drawBar's layout: slots 3 and 4 are width and height, 5 the inset flag
        // and 7 the anchor mode; slot 6 stays 0 in all four, so every bar here fills horizontally.
        int[] loadingStyle = new int[8];
        loadingStyle[0] = 29238;
        loadingStyle[1] = 42576;
        loadingStyle[2] = 8571548;
        loadingStyle[3] = 64;
        loadingStyle[4] = 5;
        loadingStyle[5] = 1;
        loadingStyle[7] = 1;
        loadingBar = loadingStyle;

        int[] altStyle = new int[8];
        altStyle[0] = 10031377;
        altStyle[1] = 13373713;
        altStyle[2] = 16716049;
        altStyle[3] = 32;
        altStyle[4] = 4;
        altStyle[7] = 1;
        altBar = altStyle;

        int[] scoreStyle = new int[8];
        scoreStyle[0] = 13107;
        scoreStyle[1] = 2978430;
        scoreStyle[2] = 16448250;
        scoreStyle[3] = 80;
        scoreStyle[4] = 6;
        scoreStyle[5] = 1;
        scoreBar = scoreStyle;

        int[] cooldownStyle = new int[8];
        cooldownStyle[0] = 13107;
        cooldownStyle[1] = 2978430;
        cooldownStyle[2] = 65280;
        cooldownStyle[3] = 32;
        cooldownStyle[4] = 5;
        cooldownBar = cooldownStyle;

        // Menus are arrays of text ids; the language menu's positions equal the language values 0
        // to 4, which lets applyLanguage store menuSel directly.
        languageMenu = new byte[]{0, 1, 2, 3, 4};
        soundMenu = new byte[]{5, 6};
        infoMenu = new byte[]{115, 116};
        confirmMenu = new byte[]{16, 17};
        plainOptions = new byte[]{21, 19};
        volumeOptions = new byte[]{21, 24, 19};
        singleOptions = new byte[]{21, 19};
        singleVolumeOptions = new byte[]{21, 24, 19};
        appVersion = "";
        demoMode = false;
        demoTexts = null;
        demoUrl = null;
        demoText = null;
        gamesMode = false;
        gamesTexts = null;
        alertTexts = null;
        gamesUrl = null;
        volumeMode = false;
        cheatMode = false;
        singleLanguage = false;
        // -1 means no forced language; the constructor replaces it when SingleLanguage-Mode is on.
        singleLang = -1;
        mapTiles = null;
        mapCols = -1;
        mapRows = -1;
        tileLookup = null;
        loadedMap = -1;
        mapObjects = null;
        scripts = null;
        scriptTypes = null;
        scriptPos = 0;
        scriptBusy = false;
        hudVisible = true;
        paintEnabled = true;
        menuDone = false;
        subMenuOpen = false;
        menuTick = 0;
        fading = false;
        hideWorld = false;
        fadeDone = false;
        fadeHeight = 0;
        scriptTemp = null;
        menuItems = null;
        menuTitles = null;
        chunkCols = -1;
        chunkRows = -1;
        chunkCount = -1;
        chunkImages = null;
        chunkGraphics = null;
        chunkOrder = null;
        scrollDX = 0;
        scrollDY = 0;
        viewX = 0;
        viewY = 0;
        lastViewX = -1;
        lastViewY = -1;
        holdFrames = 0;
        tileCols = -1;
        tileRows = -1;
        screen = -1;
        subState = -1;
        gameThread = null;
        introThread = null;
        currentThread = null;
        // 100 ms per frame, so the frame-counting timer advances about ten times per second and
        // timer / 10 reads as seconds.
        frameMillis = 100;
        frozen = false;
        rng = null;
        paused = false;
        soundThread = null;
        unusedFlagD = false;
        loadProgress = 0;
        frameCount = 0;
        waitIntro = true;
        timer = -1;
        sprites = null;
        spriteImages = null;
        uiImages = null;
        checkpoint = 0;
        lastState = 0;
        dialogChoice = 0;
        hudMode = 0;
        scriptIsDialog = false;
        dialogTextId = -1;
        dialogOpen = false;
        cameraMoving = false;
        panTargetX = -1;
        panTargetY = -1;
        targetX = -1;
        targetY = -1;
        shakeRemaining = -1;
        lastPanDir = -1;
        maxStep = -1;
        stepX = -1;
        stepY = -1;
        shakeData = null;
        shakeIndex = 0;
        waitTicks = 0;
        scriptWaiting = false;
        int[] slotCounts = {0, 0, 0, 0, 0};
        boolean[] slotFlags = {false, false, false, false, false};
        soundOn = false;
        introDone = false;
        barY = -1;
        barX = -1;
        barWidth = -1;
        barInner = -1;
        slideLevel = -1;
        slideDown = false;
        scrollRows = null;
        pendingMenu = null;
        unlocked = false;
        needsRedraw = false;
        menuSel = 0;
        panelTarget = 0;
        panelHeight = 0;
        panelOpening = true;
        menuItemIds = null;
        needsFullRedraw = false;
        flashFrames = 0;
        cameraMode = -1;
        byte[] facing = new byte[8];
        facing[2] = 0;
        facing[3] = 1;
        facing[4] = 1;
        facing[6] = 1;
        facingTable = facing;
        effectBytes = null;
        effectIndex = 0;
        flashActive = false;
        flashTimer = 0;
        useAltMusic = false;
        needsBgRedraw = false;
        debugFlag = false;
        debugText = "";
        debugNote = null;
        markerCells = new byte[][]{new byte[]{0, 31}, new byte[]{7, 24}, new byte[]{16, 23}, new byte[]{32, 39}, new byte[]{2, 50}, new byte[]{5, 53}};
        markerSprites = new byte[]{18, 20, 21, 19, 22, 23};
        // The main menu lists differ in their third entry (7 or 23) and in whether id 12 is
        // present; handleScrollMenuKey tells the lists with id 12 apart by their length.
        resumeMenu = new byte[]{9, 11, 7, 12, 10, 8};
        mainMenu = new byte[]{9, 11, 7, 10, 8};
        demoMenu = new byte[]{9, 11, 23, 10, 8};
        gamesResumeMenu = new byte[]{9, 11, 7, 12, 10, 8};
        gamesMenu = new byte[]{9, 11, 7, 10, 8};
        demoGamesMenu = new byte[]{9, 11, 23, 10, 8};
        // Pause menu entries; id 14 resumes play, id 15 leads to a confirmation that returns to
        // the intro, and id 11 to one that quits.
        pauseMenu = new byte[]{8, 15, 14, 10, 11};
        optionMenuIds = new byte[][]{new byte[]{36, 24}, new byte[]{37, 25}};
        mainMenuIds = new byte[][]{new byte[]{42, 33}, new byte[]{43, 34}, new byte[]{41, 35}};
        redrawTop = false;
        redrawBottom = false;
        redrawMiddle = false;
        menuState = 0;
        isLoading = false;
        pulseOffset = 0;
        animCounter = 0;
        messageId = 0;
        pulseFlag = true;
        selectedNode = -1;
        phase = 0;
        puzzleGrid = null;
        puzzleMax = 0;
        curRow = 0;
        curCol = 0;
        prevRow = 0;
        prevCol = 0;
        puzzleMoves = 0;
        puzzleFlash = 0;
        puzzleSolved = false;
        puzzleDirty = false;
        spriteDefs = null;
        menuBgImages = null;
    }

    public GameStrings() {
        introRunning = true;
        player = null;
        shown = false;
        wasHidden = false;
        // Screen size in tiles, rounded up: a 176x208 screen gives 11 columns and 13 rows, while a
        // height of 220 gives 13 rows plus one for the 12 leftover pixels.
        tileCols = width >> 4;
        tileRows = height >> 4;
        int i = height % 16;
        if (i != 0) {
            tileRows++;
        }
        if (width % 16 != 0) {
            tileCols++;
        }
        player = new PlayerController();
        rng = new Random();
        // Properties are read once; each flag counts as on only when its value starts with the
        // character 1, as isPropertyOn checks.
        appVersion = LexMIDlet.instance.getAppProperty("MIDlet-Version");
        // Any exception in the property reads is swallowed, leaving the flags not yet read at
        // their static defaults.
        try {
            boolean aDemoMode = isPropertyOn("Demo-Mode");
            demoMode = aDemoMode;
            if (aDemoMode) {
                // Texts are stored in language order E, F, I, G, S, matching TextUtil.language
                // values 0 to 4.
                demoTexts = new String[5];
                demoUrl = LexMIDlet.instance.getAppProperty("Demo-Url");
                demoTexts[0] = LexMIDlet.instance.getAppProperty("Demo-Text-E");
                demoTexts[1] = LexMIDlet.instance.getAppProperty("Demo-Text-F");
                demoTexts[2] = LexMIDlet.instance.getAppProperty("Demo-Text-I");
                demoTexts[3] = LexMIDlet.instance.getAppProperty("Demo-Text-G");
                demoTexts[4] = LexMIDlet.instance.getAppProperty("Demo-Text-S");
            }
            boolean aGamesMode = isPropertyOn("Games-Mode");
            gamesMode = aGamesMode;
            if (aGamesMode) {
                gamesTexts = new String[5];
                gamesUrl = LexMIDlet.instance.getAppProperty("Games-Url");
                gamesTexts[0] = LexMIDlet.instance.getAppProperty("Games-Text-E");
                gamesTexts[1] = LexMIDlet.instance.getAppProperty("Games-Text-F");
                gamesTexts[2] = LexMIDlet.instance.getAppProperty("Games-Text-I");
                gamesTexts[3] = LexMIDlet.instance.getAppProperty("Games-Text-G");
                gamesTexts[4] = LexMIDlet.instance.getAppProperty("Games-Text-S");
                alertTexts = new String[5];
                alertTexts[0] = LexMIDlet.instance.getAppProperty("Alert-Text-E");
                alertTexts[1] = LexMIDlet.instance.getAppProperty("Alert-Text-F");
                alertTexts[2] = LexMIDlet.instance.getAppProperty("Alert-Text-I");
                alertTexts[3] = LexMIDlet.instance.getAppProperty("Alert-Text-G");
                alertTexts[4] = LexMIDlet.instance.getAppProperty("Alert-Text-S");
            }
            boolean aVolumeMode = isPropertyOn("Volume-Mode");
            volumeMode = aVolumeMode;
            boolean aCheatMode = isPropertyOn("Cheat-Mode");
            cheatMode = aCheatMode;
            boolean aSingleLanguage = isPropertyOn("SingleLanguage-Mode");
            singleLanguage = aSingleLanguage;
            // The first letter of SingleLanguage-Lang picks the language value in the same order
            // as the text arrays; any other first letter falls back to 0.
            if (aSingleLanguage) {
                String singleLanguageValue = LexMIDlet.instance.getAppProperty("SingleLanguage-Lang");
                if (singleLanguageValue.startsWith("S")) {
                    singleLang = 4;
                } else if (singleLanguageValue.startsWith("F")) {
                    singleLang = 1;
                } else if (singleLanguageValue.startsWith("I")) {
                    singleLang = 2;
                } else if (singleLanguageValue.startsWith("G")) {
                    singleLang = 3;
                } else {
                    singleLang = 0;
                }
            }
        } catch (Exception ex) {
        }
        System.out.println("sssss");
    }

    /**
     * Draws one 16x16 map tile into a chunk buffer at cell (cx, cy), each 0 to 3 within the 64x64
     * chunk. The sheet comes from bit 7 through tileLookup and the index from the low 7 bits;
     * sheets are laid out 11 tiles per row, so index 25 is cut from column 3, row 2 by drawing the
     * sheet at (-48, -32) relative to the cell. The masks make signed and unsigned tile values
     * give the same result.
     */
    private final void drawTileCell(Graphics g, int cx, int cy, int tile) {
        try {
            byte bank = tileLookup[(tile & 0x80) >> 7];
            int idx = tile & 0x7f;
            clipToRect(g, cx << 4, cy << 4, 16, 16);
            // On map 2 with both lights and power off, sheet 1 tiles below index 23 are replaced
            // by three fixed tiles; the swap happens here at draw time, so a change of
            // World.lightsOn shows only in cells drawn afterwards.
            if (loadedMap == 2 && bank == 1 && !World.lightsOn && !World.powerOn) {
                if (idx < 2) {
                    idx = 51;
                } else if (idx < 4) {
                    idx = 52;
                } else if (idx < 23) {
                    idx = 63;
                }
            }
            // A sheet id past the loaded sheets leaves the cell as it was.
            if (bank < sprites.length) {
                g.drawImage(sprites[bank], (cx << 4) - (idx % 11 << 4), (cy << 4) - (idx / 11 << 4), 20);
            }
        } catch (Exception ex) {
        }
    }

    public final void renderChunks() {
        try {
            // The view is snapped down to the 16-pixel grid for drawing and the remainder kept in
            // scrollDX/scrollDY: viewX 37 draws from tile 2 (x 32) with scrollDX = 32 - 37 = -5,
            // and the last lines restore viewX to 37 so the grid is shown 5 pixels further left.
            scrollDX = viewX;
            scrollDY = viewY;
            viewX = (viewX >> 4) << 4;
            viewY = (viewY >> 4) << 4;
            // lastViewX/Y take the snapped values so the next frame's tile-change check compares
            // against what was drawn.
            lastViewX = viewX;
            lastViewY = viewY;
            scrollDX = viewX - scrollDX;
            scrollDY = viewY - scrollDY;
            int tx = viewX >> 4;
            int ty = viewY >> 4;
            for (int row = 0; row < chunkRows; row++) {
                int idx = 0;
                while (true) {
                    if (idx >= chunkCols) {
                        break;
                    }
                    int slot = (row * chunkCols) + idx;
                    if (slot >= chunkCount) {
                        break;
                    }
                    // Each chunk covers 4x4 tiles; here py walks the columns and px the rows, and
                    // the map index is (chunkCol * 4 + tx + py) + (chunkRow * 4 + ty + px) *
                    // mapCols, so chunk column 1 with tx = 10 starts at map column 14.
                    for (int py = 0; py < 4; py++) {
                        for (int px = 0; px < 4; px++) {
                            int mapIdx = ((idx << 2) + tx + py) + (((row << 2) + ty + px) * mapCols);
                            // Cells past the end of the map data are left undrawn.
                            if (mapIdx < mapTiles.length) {
                                drawTileCell(chunkGraphics[chunkOrder[slot]], py, px, mapTiles[mapIdx] & 255);
                            }
                        }
                    }
                    idx++;
                }
            }
            viewX -= scrollDX;
            viewY -= scrollDY;
            // World takes the unsnapped view as its drawing offset.
            World.offsetX = viewX;
            World.offsetY = viewY;
        } catch (Exception ex) {
        }
    }

    /**
     * Allocates the ring of 64x64 chunk images: enough columns and rows to cover the screen plus
     * one spare, e.g. width 176 gives 176 / 64 + 2 = 4 columns while width 128, an exact multiple,
     * gives 3. Each buffer keeps its Graphics for the tile redraws, and chunkOrder starts as the
     * identity mapping. It is called from loadResources; failures are swallowed and leave the
     * arrays partly filled.
     */
    private static void initChunks() {
        try {
            chunkCols = (width / 64) + 2;
            if (width % 64 == 0) {
                chunkCols--;
            }
            chunkRows = (height / 64) + 2;
            if (height % 64 == 0) {
                chunkRows--;
            }
            int count = chunkCols * chunkRows;
            chunkCount = count;
            chunkImages = new Image[count];
            chunkOrder = new byte[count];
            chunkGraphics = new Graphics[count];
            for (int slot = 0; slot < chunkCount; slot++) {
                chunkOrder[slot] = (byte) slot;
                chunkImages[slot] = Image.createImage(64, 64);
                chunkGraphics[slot] = chunkImages[slot].getGraphics();
            }
        } catch (Exception e) {
        }
    }

    // Rotates the 64x64 chunk buffers as the view scrolls and redraws the newly exposed tile rows and columns.
    private final void scrollChunks() {
        // Runs when the view's tile position changed (run, updateGame and updateIntro compare
        // viewX >> 4 and viewY >> 4 with the last frame). A non-negative scrollDX means the view
        // moved left past a chunk edge: each row's order rotates right so the rightmost buffer is
        // reused on the left, and scrollDX drops by 64; scrollDX at or below -64 rotates the other
        // way and rises by 64. The vertical checks rotate columns in the same manner.
        int onScreen;
        try {
            if (scrollDX >= 0) {
                scrollDX -= 64;
                for (int r = 0; r < chunkRows; r++) {
                    byte first = chunkOrder[((r + 1) * chunkCols) - 1];
                    for (int i = ((r + 1) * chunkCols) - 1; i > r * chunkCols; i--) {
                        chunkOrder[i] = chunkOrder[i - 1];
                    }
                    chunkOrder[r * chunkCols] = first;
                }
            } else if (scrollDX <= -64) {
                scrollDX += 64;
                for (int r2 = 0; r2 < chunkRows; r2++) {
                    byte first2 = chunkOrder[r2 * chunkCols];
                    for (int i2 = r2 * chunkCols; i2 < (((r2 + 1) * chunkCols) - 1); i2++) {
                        chunkOrder[i2] = chunkOrder[i2 + 1];
                    }
                    chunkOrder[((r2 + 1) * chunkCols) - 1] = first2;
                }
            }
            if (scrollDY >= 0) {
                scrollDY -= 64;
                for (int c = 0; c < chunkCols; c++) {
                    byte last = chunkOrder[((chunkRows - 1) * chunkCols) + c];
                    for (int i3 = ((chunkRows - 1) * chunkCols) + c; i3 > c; i3 -= chunkCols) {
                        chunkOrder[i3] = chunkOrder[i3 - chunkCols];
                    }
                    chunkOrder[c] = last;
                }
            } else if (scrollDY <= -64) {
                scrollDY += 64;
                for (int c2 = 0; c2 < chunkCols; c2++) {
                    byte first3 = chunkOrder[c2];
                    for (int i4 = c2; i4 < ((chunkRows - 1) * chunkCols) + c2; i4 += chunkCols) {
                        chunkOrder[i4] = chunkOrder[i4 + chunkCols];
                    }
                    chunkOrder[((chunkRows - 1) * chunkCols) + c2] = first3;
                }
            }
            // Tile column and row of the screen's top-left corner inside the chunk grid: with
            // scrollDX = -40 firstCol is 2; lastCol and lastRow reach one tile past the screen so
            // a partial tile at the far edge is covered.
            int firstCol = (-scrollDX) >> 4;
            int firstRow = (-scrollDY) >> 4;
            int lastCol = firstCol + tileCols;
            int lastRow = firstRow + tileRows;
            int camX = viewX >> 4;
            int camY = viewY >> 4;
            int accum = 0;
            int colOffset = 0;
            // Moving left redraws the leftmost tile columns, one per 16 pixels moved plus one more
            // because of the <= test, so a 16-pixel move redraws two columns; their map columns
            // count up from camX.
            if (viewX < lastViewX) {
                while (accum <= (lastViewX - viewX)) {
                    for (int r3 = firstRow; r3 <= lastRow; r3++) {
                        // Grid position from the tile's chunk row and chunk column; positions past
                        // the ring wrap modulo chunkCount.
                        int slot2 = ((r3 >> 2) * chunkCols) + ((firstCol + colOffset) >> 2);
                        if (slot2 >= chunkCount) {
                            slot2 %= chunkCount;
                        }
                        int mapIdx = (camX + colOffset) + ((camY + (r3 - firstRow)) * mapCols);
                        if (mapIdx < mapTiles.length) {
                            drawTileCell(chunkGraphics[chunkOrder[slot2]], (firstCol + colOffset) & 3, r3 & 3, mapTiles[mapIdx]);
                        }
                    }
                    accum += 16;
                    colOffset++;
                }
            } else if (viewX > lastViewX) {
                while (accum <= (viewX - lastViewX)) {
                    if (lastCol >= (chunkCols << 2)) {
                        lastCol %= (chunkCols << 2);
                    }
                    for (int r4 = firstRow; r4 <= lastRow; r4++) {
                        int slot3 = ((r4 >> 2) * chunkCols) + ((lastCol - colOffset) >> 2);
                        if (slot3 >= chunkCount) {
                            slot3 %= chunkCount;
                        }
                        int mapIdx2 = (camX - colOffset + tileCols) + ((camY + (r4 - firstRow)) * mapCols);
                        if (mapIdx2 < mapTiles.length) {
                            drawTileCell(chunkGraphics[chunkOrder[slot3]], (lastCol - colOffset) & 3, r4 & 3, mapTiles[mapIdx2]);
                        }
                    }
                    accum += 16;
                    colOffset++;
                }
            }
            int accum2 = 0;
            int rowOffset = 0;
            // Vertical moves redraw whole tile rows across firstCol to lastCol in the same way:
            // top rows when moving up, rows counting back from lastRow when moving down.
            if (viewY < lastViewY) {
                while (accum2 <= (lastViewY - viewY)) {
                    for (int c3 = firstCol; c3 <= lastCol; c3++) {
                        int slot4 = (((firstRow + rowOffset) >> 2) * chunkCols) + (c3 >> 2);
                        if (slot4 >= chunkCount) {
                            onScreen = slot4 % chunkCount;
                        } else {
                            onScreen = slot4;
                        }
                        // mapTiles is passed signed here; drawTileCell's masks pick the same sheet
                        // and index as the unsigned value renderChunks passes.
                        int mapIdx3 = (camX + c3 - firstCol) + ((camY + rowOffset) * mapCols);
                        if (mapIdx3 < mapTiles.length) {
                            drawTileCell(chunkGraphics[chunkOrder[onScreen]], c3 & 3, (firstRow + rowOffset) & 3, mapTiles[mapIdx3]);
                        }
                    }
                    accum2 += 16;
                    rowOffset++;
                }
            } else if (viewY > lastViewY) {
                while (accum2 <= (viewY - lastViewY)) {
                    if (lastRow >= (chunkRows << 2)) {
                        lastRow %= (chunkRows << 2);
                    }
                    for (int c4 = firstCol; c4 <= lastCol; c4++) {
                        int slot5 = ((lastRow - rowOffset) >> 2) * chunkCols;
                        int slot5b = slot5 + (c4 >> 2);
                        if (slot5b >= chunkCount) {
                            slot5b %= chunkCount;
                        }
                        int mapIdx4 = (camX + c4 - firstCol) + ((camY - rowOffset + tileRows) * mapCols);
                        if (mapIdx4 < mapTiles.length) {
                            drawTileCell(chunkGraphics[chunkOrder[slot5b]], c4 & 3, (lastRow - rowOffset) & 3, mapTiles[mapIdx4]);
                        }
                    }
                    accum2 += 16;
                    rowOffset++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Centers the view on World.targetX/Y, clamps it to the map, snaps it to the 16-pixel grid and
     * zeroes the chunk offsets. It does not redraw the chunk buffers, so callers such as
     * leaveAiming follow it with renderChunks.
     */
    private void snapCamera() {
        int nx = World.targetX - centerX;
        int ny = World.targetY - centerY;
        viewX = nx;
        viewY = ny;
        // Clears any pan target so moveCamera follows the world target again; setPanTarget also
        // marks the camera as moving.
        setPanTarget(-1, -1);
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > (mapCols << 4) - width) {
            viewX = (mapCols << 4) - width;
        }
        if (viewY > (mapRows << 4) - height) {
            viewY = (mapRows << 4) - height;
        }
        // Snapping 37 gives 32; with the offsets at 0 the chunk grid then lines up with the screen
        // edge.
        viewX = (viewX >> 4) << 4;
        viewY = (viewY >> 4) << 4;
        lastViewX = viewX;
        lastViewY = viewY;
        scrollDX = 0;
        scrollDY = 0;
    }

    /**
     * Moves the view one step toward the pan target or the world target and reports whether it
     * differs from lastViewX/Y. It is called each frame from run on the menu screen, from
     * updateGame and updateIntro, and by shakeCamera; the returned flag becomes cameraMoving,
     * which script ops 3 and 23 and the menu wait on.
     */
    private boolean moveCamera() {
        int targetWorldX = World.targetX;
        int targetWorldY = World.targetY;
        if (panTargetX != -1 && panTargetY != -1) {
            targetWorldX = panTargetX;
            targetWorldY = panTargetY;
        }
        int offCenterX = centerX;
        int offCenterY = centerY;
        // When following the world target the anchor sits low on screen: height - 16 on map 2,
        // otherwise height - centerY / 2, which is 156 on a 208-pixel screen; World.viewSide 2
        // moves it right to 1.5 * centerX and 3 left to 0.5 * centerX.
        if (panTargetX == -1 && panTargetY == -1) {
            offCenterY = height - (loadedMap == 2 ? 16 : centerY >> 1);
            switch (World.viewSide) {
                case 0:
                case 1:
                    offCenterX = centerX;
                    break;
                case 2:
                    offCenterX = centerX + (centerX >> 1);
                    break;
                case 3:
                    offCenterX = centerX >> 1;
                    break;
            }
        }
        // targetX/Y is the world point now under the anchor; the step closes part of the gap
        // between it and the wanted point.
        targetX = viewX + offCenterX;
        targetY = viewY + offCenterY;
        stepX = stepToward(stepX, targetWorldX, targetX);
        stepY = stepToward(stepY, targetWorldY, targetY);
        // maxStep, fed from the shake schedule, caps the speed in both axes; -1 leaves it free.
        if (maxStep != -1) {
            if (Math.abs(stepX) > maxStep) {
                stepX = stepX > 0 ? maxStep : -maxStep;
            }
            if (Math.abs(stepY) > maxStep) {
                stepY = stepY > 0 ? maxStep : -maxStep;
            }
        }
        // In aim mode the step moves the map marker, which is clamped to the map, and the view is
        // recentered on it; scrollDX/Y take the view's change with opposite sign.
        if (cameraMode != -1) {
            PlayerController.mapMarkerX += stepX;
            PlayerController.mapMarkerY += stepY;
            PlayerController.mapMarkerX = Math.max(0, PlayerController.mapMarkerX);
            PlayerController.mapMarkerX = Math.min(mapCols << 4, PlayerController.mapMarkerX);
            PlayerController.mapMarkerY = Math.max(0, PlayerController.mapMarkerY);
            PlayerController.mapMarkerY = Math.min(mapRows << 4, PlayerController.mapMarkerY);
            scrollDX += viewX - (PlayerController.mapMarkerX - centerX);
            scrollDY += viewY - (PlayerController.mapMarkerY - centerY);
            viewX = PlayerController.mapMarkerX - centerX;
            viewY = PlayerController.mapMarkerY - centerY;
        } else {
            // Normal mode: the chunk grid offset moves against the view so the cached chunks slide
            // across the screen.
            viewX += stepX;
            viewY += stepY;
            scrollDX -= stepX;
            scrollDY -= stepY;
        }
        int maxScrollX = (mapCols << 4) - width;
        int maxScrollY = (mapRows << 4) - height;
        // Clamping at the map edge gives the overshoot back to scrollDX: stepping from viewX 3 by
        // -8 to -5 first adds 8, then the clamp adds -5, a net +3 matching the 3 pixels actually
        // moved.
        if (viewX < 0) {
            scrollDX += viewX;
            viewX = 0;
            // In aim mode the pan target is pinned to the clamped anchor so the camera stops
            // pushing past the edge.
            if (cameraMode != -1) {
                panTargetX = viewX + offCenterX;
            }
        } else if (viewX > maxScrollX) {
            scrollDX -= maxScrollX - viewX;
            viewX = maxScrollX;
            if (cameraMode != -1) {
                panTargetX = viewX + offCenterX;
            }
        }
        if (viewY < 0) {
            scrollDY += viewY;
            viewY = 0;
            if (cameraMode != -1) {
                panTargetY = viewY + offCenterY;
            }
        } else if (viewY > maxScrollY) {
            scrollDY -= maxScrollY - viewY;
            viewY = maxScrollY;
            if (cameraMode != -1) {
                panTargetY = viewY + offCenterY;
            }
        }
        World.offsetX = viewX;
        World.offsetY = viewY;
        return (lastViewX == viewX && lastViewY == viewY) ? false : true;
    }

    /**
     * Returns the next signed step to move from goal toward target, given the previous step
     * current. Half the distance, capped at 64, is used unless it differs from the previous speed
     * by more than that speed + 2, in which case the speed grows by 4: from rest with a 40-pixel
     * gap the steps are 4, 8 and then 14, half of the remaining 28, while a 10-pixel gap after a
     * step of 12 gives 5. A 1-pixel gap returns ±1 and a 0 gap returns 0.
     */
    private static int stepToward(int current, int target, int goal) {
        int absCur = Math.abs(current);
        int dist = Math.abs(target - goal);
        if (dist == 1) {
            return target - goal < 0 ? -1 : 1;
        }
        int step = dist >> 1;
        if (step > 64) {
            step = 64;
        }
        if (Math.abs(step - absCur) > absCur + 2) {
            step = absCur + 4;
        }
        if (target - goal < 0) {
            step = -step;
        }
        return step;
    }

    /**
     * Points the camera at a world position, or back at the world target with (-1, -1), and marks
     * the camera as moving so a waiting op sees at least one frame of motion.
     */
    private static void setPanTarget(int tx, int ty) {
        panTargetX = tx;
        panTargetY = ty;
        cameraMoving = true;
    }

    /**
     * Performs one shake frame while shakeRemaining is 0 or more: it moves the camera once toward
     * a random point offset from a base, restores the previous pan target and uses up one frame,
     * reaching -1 when done. With a pan target set (as in aim mode) the base is targetX/Y; when
     * following, it is the world target shifted by the viewSide adjustment.
     */
    private void shakeCamera(boolean horizontal, boolean vertical, byte intensity) {
        if (shakeRemaining > -1) {
            int savedPanX = panTargetX;
            int savedPanY = panTargetY;
            int worldX = targetX;
            int worldY = targetY;
            if (panTargetX == -1 && panTargetY == -1) {
                worldX = World.targetX;
                worldY = World.targetY;
                switch (World.viewSide) {
                    case 2:
                        worldX -= centerX >> 1;
                        worldY -= centerY >> 1;
                        break;
                    case 3:
                        worldX += centerX >> 1;
                        worldY -= centerY >> 1;
                        break;
                }
            }
            // Pick a direction other than the previous one.
            int dir = lastPanDir;
            // lastPanDir starts at -1 and the loop body runs at least once; the absolute value of
            // nextInt() % 4 gives 0 to 3.
            while (dir == lastPanDir) {
                dir = Math.abs(rng.nextInt() % 4);
            }
            lastPanDir = dir;
            // The offset lies between intensity and twice it: for 8, nextInt() % 8 + 1 spans -6 to
            // 8, its absolute value 0 to 8, plus 8 gives 8 to 16 pixels.
            int offset = Math.abs((rng.nextInt() % intensity) + 1) + intensity;
            switch (lastPanDir) {
                case 0:
                    setPanTarget(worldX - offset, worldY);
                    break;
                case 1:
                    setPanTarget(worldX + offset, worldY);
                    break;
                case 2:
                    setPanTarget(worldX, worldY - offset);
                    break;
                case 3:
                    setPanTarget(worldX, worldY + offset);
                    break;
            }
            // One eased step toward the offset point, so the camera moves only part of the offset
            // before the pan target is restored.
            moveCamera();
            panTargetX = savedPanX;
            panTargetY = savedPanY;
            shakeRemaining--;
        }
    }

    /**
     * Steps through shakeData pairs {limit, delay}: while the pair's delay is positive it is
     * counted down once per call; at 0 the limit becomes maxStep and the next pair starts. {8, 3,
     * 2, 0} waits three calls, sets 8 on the fourth and 2 on the fifth, then stops because no pair
     * is left. shakeData is a copy made by op 27, so the counting leaves the script bytes intact.
     */
    private static void advanceShake() {
        try {
            if (shakeIndex + 1 >= shakeData.length) {
                return;
            }
            if (shakeData[shakeIndex + 1] <= 0) {
                maxStep = shakeData[shakeIndex];
                shakeIndex += 2;
                return;
            }
            byte[] data = shakeData;
            int slot = shakeIndex + 1;
            data[slot] = (byte) (data[slot] - 1);
        } catch (Exception e) {
        }
    }

    /**
     * Classifies the tile under a world pixel: getTile gives its sheet id and index, and each
     * category (the layer argument) is a fixed index range per sheet, e.g. sheet 2 with layer 6
     * means an even index below 22 and with layer 1 an index below 22 or above 71. handleAimKey
     * queries categories 1, 2 and 6; before any map is loaded every query returns false.
     */
    public static final boolean isTileOfType(int worldX, int worldY, byte layer) {
        if (loadedMap == -1) {
            return false;
        }
        boolean matches = false;
        byte[] tile;
        switch ((tile = getTile(worldX, worldY))[0]) {
            case 0:
                if (layer == 0) {
                    if (tile[1] == 75 || tile[1] == 76) {
                        matches = true;
                    }
                } else if (layer == 3 && tile[1] > 28 && tile[1] < 33) {
                    matches = true;
                }
                break;
            case 1:
                if (layer == 0) {
                    if (tile[1] < 8 || (tile[1] > 77 && tile[1] < 82)) {
                        matches = true;
                    }
                } else if (layer == 4 && tile[1] > 7 && tile[1] < 23) {
                    matches = true;
                }
                break;
            case 2:
                if (layer == 2) {
                    if (tile[1] > 45 && tile[1] < 72) {
                        matches = true;
                    }
                } else if (layer == 1) {
                    if (tile[1] > 71 || tile[1] < 22) {
                        matches = true;
                    }
                } else if (layer == 6 && tile[1] < 22 && (tile[1] & 1) == 0) {
                    matches = true;
                }
                break;
            case 3:
                if (layer == 0) {
                    if (tile[1] == 19 || tile[1] == 20) {
                        matches = true;
                    }
                } else if (layer == 4 && tile[1] == 14) {
                    matches = true;
                }
                break;
            default:
                break;
        }
        return matches;
    }

    /**
     * Draws the chunk grid at screen offset (ox, oy), normally scrollDX/scrollDY, clipped to the
     * area below topOffset; grid position i goes to column i % chunkCols and row i / chunkCols, 64
     * pixels each, showing buffer chunkOrder[i] read as unsigned. Any exception, such as chunks
     * not yet created, ends the drawing.
     */
    private static void drawChunks(Graphics g, int ox, int oy, int topOffset) {
        g.setColor(0);
        clipToScreen(g);
        clipToRect(g, 0, topOffset, width, height - topOffset);
        int i = 0;
        while (true) {
            try {
                if (i < chunkImages.length) {
                    g.drawImage(chunkImages[chunkOrder[i] & 255], ox + ((i % chunkCols) << 6), oy + ((i / chunkCols) << 6), 20);
                    i++;
                } else {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Draws a circle outline of radius r centered on (cx, cy) as a rounded rectangle whose corner
     * arcs equal its 2r size.
     */
    public static final void drawRing(Graphics g, int cx, int cy, int r, int color) {
        g.setColor(color);
        g.drawRoundRect(cx - r, cy - r, r << 1, r << 1, r << 1, r << 1);
    }

    /**
     * Paints the framed layout of the message, map and puzzle screens: a middle area between an
     * 18-pixel top band and a 38-pixel bottom band. Each part is drawn only when its redraw flag
     * is set, so later frames paint over the unchanged bands.
     */
    private static void drawLetterbox(Graphics g) {
        if (redrawMiddle) {
            clipToRect(g, 0, 18, width, (height - 38) - 18);
            g.setColor(13107);
            g.fillRect(0, 18, width, (height - 38) - 18);
        }
        if (redrawTop) {
            clipToScreen(g);
            g.setColor(29238);
            g.fillRect(0, 0, width, 18);
            g.setColor(42576);
            int ix = centerX - 20;
            int iw = centerX >> 1;
            int ox = (width >> 3) * 7;
            // Twelve lines, each shifted one pixel left per row, give two slanted stripes: one
            // from centerX - 20 spanning centerX / 2, one from seven eighths of the width to the
            // edge.
            for (int i = 0; i < 12; i++) {
                g.drawLine(ix - i, i, (ix + iw) - i, i);
                g.drawLine(ox - i, i, width, i);
            }
            g.setColor(8571548);
            g.drawLine(0, 12, width, 12);
            g.setColor(0);
            g.fillRect(0, 15, width, 3);
            drawTile(g, 3, 6, 5, 3, 20);
            redrawTop = false;
        }
        if (redrawBottom) {
            clipToScreen(g);
            g.setColor(29238);
            g.fillRect(0, height - 38, width, 38);
            int tileW = spriteDefs[3][3][2] & 255;
            int topRow = spriteDefs[3][3][3] & 255;
            int ty = height - 38;
            int tx;
            // The bottom band is tiled from set 3: frame 3 up to 50 pixels before the right edge,
            // then frame 4 once, then frame 5 to the end.
            for (tx = 0; tx < width - 50; tx += tileW) {
                drawTile(g, 3, 3, tx, ty, 20);
            }
            drawTile(g, 3, 4, tx, ty, 20);
            for (int i3 = tx + tileW; i3 < width; i3 += tileW) {
                drawTile(g, 3, 5, i3, ty, 20);
            }
            TextUtil.drawStringById(g, (byte) 1, 0, 5, height - 34, (byte) 0);
            int rightTileW = spriteDefs[3][7][2] & 255;
            int barY2 = (height - 38) + topRow + 2;
            int x;
            // A second row of frame 7 tiles runs to centerX - 20; the logo frame 2 is centered in
            // the space right of it, with bars drawn leading to it.
            for (x = 2; x < centerX - 20; x += rightTileW) {
                drawTile(g, 3, 7, x, barY2, 20);
            }
            int x2 = x + 4;
            int logoW = spriteDefs[3][2][2] & 255;
            int logoH = spriteDefs[3][2][3] & 255;
            clipToScreen(g);
            g.setColor(42576);
            int logoCx = ((width - x2) >> 1) + x2;
            g.fillRect(x2, (barY2 + logoH) - 3, logoCx - x2, 3);
            g.fillRect(logoCx, barY2, width - logoCx, 3);
            g.drawLine(0, barY2 + logoH + 2, width, barY2 + logoH + 2);
            drawTile(g, 3, 2, logoCx - (logoW >> 1), barY2, 20);
            redrawBottom = false;
        }
    }

    /**
     * Draws the dialog panel: a 49-pixel box plus a 5-pixel edge strip, holding the laid-out text
     * page, page arrows and an optional portrait. Position follows hudMode: y 10 for mode 0 or the
     * demo panel, height - 62 for mode 2 (146 on a 208-pixel screen), and (height - 49) / 2
     * otherwise (79).
     */
    private static void drawChoicePanel(Graphics g) {
        TextUtil.lineHeight((byte) 2);
        int panelW = width - 1;
        int panelY = (height - 49) >> 1;
        int textX = 0;
        if (dialogChoice != -1 || dialogOpen) {
            // Text moves 20 pixels right to leave room for the portrait.
            textX = 20;
        }
        if (hudMode != 0 && !dialogOpen) {
            if (hudMode == 2) {
                panelY = (height - 7) - 49;
                panelY -= 6;
            }
        } else {
            panelY = 10;
        }
        clipToRect(g, 0, panelY, panelW + 1, 49 + 5);
        g.setColor(29546);
        if (dialogChoice == 2) {
            g.setColor(13107);
        }
        g.fillRect(0, panelY, panelW, 49);
        g.setColor(3157281);
        g.drawRect(0, panelY, panelW, 49 + 5);
        int tiles = panelW >> 5;
        // Edges are cut from uiImages[0] in 32-pixel pieces, the sheet drawn 18 pixels to the left
        // so the wanted strip lands in the clip; a last piece aligned to the right edge covers the
        // remainder.
        if (!(dialogChoice == 2 && !dialogOpen)) {
            int i = 0;
            while (i < tiles) {
                clipToRect(g, 0 + (i << 5), panelY, 32, 5);
                g.drawImage(uiImages[0], (0 + (i << 5)) - 18, panelY, 20);
                clipToRect(g, 0 + (i << 5), panelY + 49, 32, 5);
                g.drawImage(uiImages[0], (0 + (i << 5)) - 18, panelY + 49, 20);
                i++;
            }
            clipToRect(g, panelW - 32, panelY, 32, 5);
            g.drawImage(uiImages[0], panelW - 32 - 18, panelY, 20);
            clipToRect(g, panelW - 32, panelY + 49, 32, 5);
            g.drawImage(uiImages[0], panelW - 32 - 18, panelY + 49, 20);
        } else {
            clipToScreen(g);
            g.setColor(29238);
            g.fillRect(0, panelY, width, 4);
            g.fillRect(0, panelY + 49, width, 4);
            g.setColor(22565);
            g.drawLine(0, panelY, width, panelY);
            g.drawLine(0, panelY + 49 + 3, width, panelY + 49 + 3);
            g.setColor(42576);
            g.drawLine(0, panelY + 3, width, panelY + 3);
            g.drawLine(0, panelY + 49, width, panelY + 49);
        }
        TextUtil.drawLinePage(g, textX + 10, panelY + 10, (byte) 2, (byte) 0);
        if (TextUtil.hasPrev) {
            clipToRect(g, panelW - 8, panelY + 5, 7, 6);
            g.drawImage(uiImages[0], panelW - 8 - 18, panelY + 4, 6);
        }
        if (TextUtil.hasMore) {
            clipToRect(g, panelW - 8, (panelY + 49) - 4, 7, 6);
            g.drawImage(uiImages[0], panelW - 8 - 43, panelY + 49, 36);
        }
        if (dialogChoice != -1 || dialogOpen) {
            clipToRect(g, 3, panelY + 8, 23, 38);
            if (!dialogOpen) {
                // Portraits are 23 pixels wide in uiImages[3]; choice n shifts the image by n * 23
                // so column n fills the clip, while the demo panel uses a fixed offset.
                g.drawImage(uiImages[3], 3 - (dialogChoice * 23), panelY + 8, 20);
            } else {
                g.drawImage(uiImages[3], -20, panelY + 8, 20);
            }
            if (dialogChoice == 2 && !dialogOpen) {
                clipToScreen(g);
                g.setColor(2214097);
                // The scan line follows pulseOffset, which updateGame advances during subState 14.
                g.drawLine(3, panelY + 8 + pulseOffset, 26, panelY + 8 + pulseOffset);
            }
        }
    }

    /**
     * Paints screen 5, and screen 6 behind its dialogs, by subState: 11 paints nothing, 18 the
     * info box over the backdrop, 16 the letterboxed message or node map, 19 the puzzle, and any
     * other the world with its overlays. hideWorld replaces all of it with white. Some painting
     * also advances state (the World.keyStates animations, the aim cooldown, the banner counters
     * and the node-map pulse), so those progress at the repaint rate.
     */
    private final void paintState(Graphics g) {
        try {
            if (subState != 11) {
                if (!hideWorld) {
                    if (subState == 18) {
                        // The background is redrawn only on request: the world is drawn once more
                        // when needsBgRedraw is set, then the tiled backdrop is drawn over the
                        // whole screen.
                        if (needsRedraw) {
                            if (needsBgRedraw) {
                                drawChunks(g, scrollDX, scrollDY, cameraMode == 1 ? 32 : 0);
                                drawObjects(g);
                                player.paintSprites(g);
                                needsBgRedraw = false;
                            }
                            drawBackdrop(g);
                            needsRedraw = false;
                        }
                        int boxW = width;
                        // The 80-pixel box is centered vertically; entries start 23 pixels below
                        // its top, one line height + 4 apart, at the x that centers text id 115,
                        // and the selected one gets the marker effect.
                        int boxY = (height - 80) >> 1;
                        clipToScreen(g);
                        g.setColor(29546);
                        g.fillRect(0, boxY, boxW, 80);
                        g.setColor(14414830);
                        g.fillRect(0, boxY + 1, boxW, 1);
                        g.fillRect(0, boxY + 80 - 4, boxW, 1);
                        g.setColor(11255500);
                        g.fillRect(0, boxY + 2, boxW, 1);
                        g.fillRect(0, boxY + 80 - 3, boxW, 1);
                        g.setColor(0);
                        g.fillRect(0, boxY + 4, boxW, 1);
                        g.fillRect(0, boxY + 80 - 5, boxW, 1);
                        g.fillRect(0, boxY + 80 - 1, boxW, 1);
                        TextUtil.drawStringById(g, (byte) 0, 34, centerX, boxY + 5, (byte) 1);
                        int x = (width - TextUtil.measureLabel(115, (byte) 2)) >> 1;
                        for (int i2 = 0; i2 < menuItemIds.length; i2++) {
                            int itemY = boxY + 23 + (i2 * (TextUtil.lineHeight((byte) 2) + 4));
                            TextUtil.drawStringById(g, (byte) 2, menuItemIds[i2], x, itemY, (byte) 0);
                            if (i2 == menuSel) {
                                World.EFX_DRAW(g, 2, 1, x - 4, itemY - 3);
                            }
                        }
                        return;
                    }
                    if (subState == 16) {
                        try {
                            drawLetterbox(g);
                            switch (menuState) {
                                case 0:
                                    try {
                                        int baseY = 10 + centerY - 30;
                                        // A random count of 0 to 5 of the eight level bars,
                                        // counted from the bottom, is lit each frame while not
                                        // loading, so the meter flickers.
                                        int blinkInt = Math.abs(rng.nextInt() % 6);
                                        for (int i3 = 0; i3 < 8; i3++) {
                                            if (blinkInt > 0 && !isLoading) {
                                                g.setColor(15975754);
                                            } else {
                                                g.setColor(2978430);
                                            }
                                            g.fillRect(width - 20, (baseY - 3) - (i3 * 5), 8, 3);
                                            blinkInt--;
                                        }
                                        g.setColor(5812424);
                                        g.drawRect(5, 28, width - 40, centerY - 48);
                                        int tileH = spriteDefs[3][1][3] & 255;
                                        drawTile(g, 3, 1, 5, 28 + centerY - 48 - tileH, 20);
                                        // The bar's fill is animCounter, which updateGame grows to
                                        // 80 while isLoading.
                                        drawBar(g, scoreBar, 10, 58, animCounter);
                                        World.EFX_DRAW(g, 4, 1, width - 10, 28);
                                        TextUtil.drawStringById(g, (byte) 1, 3, 37, centerY - 3, (byte) 0);
                                        for (int i4 = 0; i4 < menuItems.size(); i4++) {
                                            TextUtil.drawTextAt(g, (byte) 1, 0, menuItems.elementAt(i4).toString(), 10, 33 + (i4 * TextUtil.lineHeight((byte) 1)), (byte) 0);
                                        }
                                        if (isLoading) {
                                            // (frameCount & 2) == 2 keeps the cursor on for two
                                            // frames and off for two.
                                            if ((frameCount & 2) == 2) {
                                                g.setColor(2214097);
                                                g.fillRect(37, centerY + 8, 2, TextUtil.lineHeight((byte) 2) - 2);
                                            }
                                            clipToScreen(g);
                                            for (int i5 = 0; i5 < 8; i5++) {
                                                // Noise lines at random heights over the 38-pixel
                                                // portrait area, each colored by the parity of its
                                                // y.
                                                int lineY = centerY + Math.abs(rng.nextInt() % 38);
                                                setBlinkColor(g, 5812424, 2978430, lineY, 1);
                                                g.drawLine(5, lineY, 28, lineY);
                                            }
                                            World.EFX_DRAW(g, 4, 0, 10, 60 + scoreBar[4]);
                                        } else {
                                            clipToRect(g, 5, centerY, 23, 38);
                                            g.drawImage(uiImages[3], -41, centerY, 20);
                                            clipToScreen(g);
                                            g.setColor(2214097);
                                            g.drawLine(5, centerY + pulseOffset, 28, centerY + pulseOffset);
                                        }
                                        clipToScreen(g);
                                        g.setColor(2978430);
                                        g.drawRect(5, centerY, 23, 38);
                                        // The text page is drawn only once loading has ended and a
                                        // page change has requested it, not on every frame.
                                        if (redrawMiddle && !isLoading) {
                                            World.drawCellLayer(g, 4, 0, 10, 60 + scoreBar[4], 0);
                                            TextUtil.drawLinePage(g, 37, centerY + 6, (byte) 2, (byte) 0);
                                            if (TextUtil.hasPrev) {
                                                clipToRect(g, width - 10, centerY + 10, 7, 5);
                                                g.drawImage(uiImages[0], width - 28, centerY + 14, 36);
                                            }
                                            if (TextUtil.hasMore) {
                                                clipToRect(g, width - 10, (height - 38) - 17, 7, 5);
                                                g.drawImage(uiImages[0], width + 15, (height - 38) - 12, 40);
                                            }
                                            redrawMiddle = false;
                                        }
                                    } catch (Exception ex) {
                                    }
                                    break;
                                case 1:
                                case 3:
                                    try {
                                        clipToScreen(g);
                                        if (phase != 0 && phase != 1) {
                                            // A grid of 8 by 7 cells of size cellSize, centered
                                            // between the 18-pixel top band and the 38-pixel
                                            // bottom band; the loops draw the inner cells and the
                                            // side, top and bottom edges, then the corners and
                                            // fixed decorations.
                                            int cellSize = spriteDefs[3][12][2] & 255;
                                            int cellHeight = spriteDefs[3][14][3] & 255;
                                            int gridX0 = (width - (cellSize << 3)) >> 1;
                                            int gridY0 = 18 + ((height - 38 - 18 - 7 * cellSize) >> 1);
                                            for (int col = 1; col < 7; col++) {
                                                for (int row = 1; row < 6; row++) {
                                                    drawTile(g, 3, 12, gridX0 + (col * cellSize), gridY0 + (row * cellSize), 20);
                                                    drawTile(g, 3, 11, gridX0, gridY0 + (row * cellSize), 20);
                                                    drawTile(g, 3, 11, gridX0 + (cellSize * 7), gridY0 + (row * cellSize), 20);
                                                }
                                                drawTile(g, 3, 9, gridX0 + (col * cellSize), gridY0, 20);
                                                drawTile(g, 3, 9, gridX0 + (col * cellSize), gridY0 + (cellSize * 6), 20);
                                            }
                                            drawTile(g, 3, 8, gridX0, gridY0, 20);
                                            drawTile(g, 3, 10, gridX0 + (cellSize * 7), gridY0, 20);
                                            drawTile(g, 3, 13, gridX0, gridY0 + (cellSize * 6), 20);
                                            drawTile(g, 3, 17, gridX0 + (cellSize * 7), gridY0 + (cellSize * 6), 20);
                                            drawTile(g, 3, 14, gridX0 + (cellSize * 3), gridY0, 20);
                                            drawTile(g, 3, 15, gridX0 + (cellSize << 2), gridY0, 20);
                                            drawTile(g, 3, 16, centerX - (cellSize >> 1), gridY0 + (cellSize * 3), 20);
                                            drawTile(g, 3, 16, (gridX0 + cellSize) + (cellSize >> 2), gridY0 + (cellSize * 3), 20);
                                            drawTile(g, 3, 16, (gridX0 + (cellSize * 6)) - (cellSize >> 2), gridY0 + (cellSize * 3), 20);
                                            drawTile(g, 3, 32, centerX - 19, gridY0 + cellHeight, 20);
                                            clipToScreen(g);
                                            int px = gridX0 + (cellSize >> 1);
                                            int py = gridY0 + (cellSize >> 1);
                                            // Link highlight: in menuState 3 the selected link
                                            // stays lit; in menuState 1 it toggles for 10 frames
                                            // and then stays hidden.
                                            if (menuState == 3) {
                                                pulseFlag = true;
                                            } else if (animCounter < 10) {
                                                pulseFlag = !pulseFlag;
                                                animCounter++;
                                            } else {
                                                pulseFlag = false;
                                            }
                                            for (int i7 = 0; i7 < markerCells.length; i7++) {
                                                // Marker ends sit at the centers of their cells:
                                                // cell 23 is column 7, row 2.
                                                int lx = px + ((markerCells[i7][0] % 8) * cellSize);
                                                int ly = py + ((markerCells[i7][0] >> 3) * cellSize);
                                                int rx = px + ((markerCells[i7][1] % 8) * cellSize);
                                                int ry = py + ((markerCells[i7][1] >> 3) * cellSize);
                                                int sw = spriteDefs[3][markerSprites[i7]][2] & 255;
                                                int sh = spriteDefs[3][markerSprites[i7]][3] & 255;
                                                drawTile(g, 3, markerSprites[i7], lx - (sw >> 1), ly - (sh >> 1), 20);
                                                drawTile(g, 3, markerSprites[i7], rx - (sw >> 1), ry - (sh >> 1), 20);
                                                // Other links are drawn when their World.flagTable
                                                // entry is 1; the selected one follows pulseFlag
                                                // instead.
                                                if (i7 != selectedNode && World.flagTable[i7][1] == 1 || i7 == selectedNode && pulseFlag) {
                                                    clipToScreen(g);
                                                    if (menuState == 3 && i7 == selectedNode) {
                                                        g.setColor(16448250);
                                                    } else {
                                                        g.setColor(13373713);
                                                    }
                                                    g.drawLine(lx, ly, rx, ry);
                                                }
                                            }
                                            if (menuState == 3) {
                                                TextUtil.drawStringById(g, (byte) 1, 11, width - 5, height - TextUtil.lineHeight((byte) 1) - 4, (byte) 2);
                                            }
                                        } else {
                                            // Before the grid phase, a text box with the message
                                            // lines and the bar that updateGame animates.
                                            int boxH2 = centerY >> 1;
                                            int boxY2 = centerY >> 1;
                                            g.setColor(5812424);
                                            g.drawRect(20, boxH2, width - 40, boxY2);
                                            int tileH3 = spriteDefs[3][1][3] & 255;
                                            drawTile(g, 3, 1, 20, (boxH2 + boxY2) - tileH3, 20);
                                            int lineY2 = boxH2 + 5;
                                            for (int i8 = 0; i8 < menuItems.size(); i8++) {
                                                TextUtil.drawTextAt(g, (byte) 1, 0, menuItems.elementAt(i8).toString(), 25, lineY2 + i8 * TextUtil.lineHeight((byte) 1), (byte) 0);
                                            }
                                            drawBar(g, scoreBar, 25, ((boxH2 + boxY2) - tileH3) - 10, animCounter);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    } else if (subState != 19) {
                        drawChunks(g, scrollDX, scrollDY, cameraMode == 1 ? 32 : 0);
                        drawObjects(g);
                        if (cameraMode == 1) {
                            try {
                                // Aim marks are packed as x << 16 | y in world pixels, so x 300, y
                                // 120 is stored as 19660920; each is drawn centered and skipped
                                // when fully off screen.
                                for (int i9 = 0; i9 < 80; i9++) {
                                    if (PlayerController.objectTimers[i9] != 0) {
                                        int frameId = facingTable[i9 & 7] == 0 ? 26 : 27;
                                        int fw = spriteDefs[7][frameId][2] & 255;
                                        int fh = spriteDefs[7][frameId][3] & 255;
                                        int fx = ((PlayerController.objectTimers[i9] >> 16) - (fw >> 1)) - viewX;
                                        int fy = ((PlayerController.objectTimers[i9] & 65535) - (fh >> 1)) - viewY;
                                        if (fx + fw > 0 && fy + fh > 0 && fx < width && fy < height) {
                                            drawTile(g, 7, frameId, fx, fy, 20);
                                        }
                                    }
                                }
                            } catch (Exception e2) {
                            }
                        }
                        player.paintSprites(g);
                        if (cameraMode == 1) {
                            World.EFX_DRAW(g, 7, PlayerController.lastTouchY == 2 ? 10 : 11, PlayerController.panX - viewX, PlayerController.panY - viewY);
                        }
                        // Four rings with radius (v - 4i) / 2 for v = bossTarget[2]; the color's
                        // red and green parts fall as v grows, each clamped at 0.
                        if (World.bossPhase == 3) {
                            clipToScreen(g);
                            if (PlayerController.bossTarget[2] > 0) {
                                int baseColor = ((Math.max(0, 152 - PlayerController.bossTarget[2]) & 255) << 16) + ((Math.max(0, 93 - PlayerController.bossTarget[2]) & 255) << 8);
                                for (int i10 = 0; i10 < 4; i10++) {
                                    drawRing(g, PlayerController.bossTarget[0] - viewX, PlayerController.bossTarget[1] - viewY, Math.max(0, (PlayerController.bossTarget[2] - (i10 << 2)) >> 1), baseColor);
                                }
                            }
                        }
                        // Paint advances these one-shot animations: frameTicks counts paints, the
                        // frame moves on when it reaches that frame's duration, and after the last
                        // frame the slot is freed with -1.
                        for (int i11 = 0; i11 < World.keyStates.length; i11++) {
                            if (World.keyStates[i11] != -1) {
                                World.drawCellLayer(g, World.keyStates[i11], World.frameSets[i11], World.hitSlots[i11] - World.offsetX, World.hitSlotsY[i11] - World.offsetY, World.frameIndex[i11]);
                                World.frameTicks[i11] = (short) (World.frameTicks[i11] + 1);
                                if (World.frameTicks[i11] >= World.frameDurations[World.keyStates[i11]][World.frameSets[i11]][World.frameIndex[i11]]) {
                                    World.frameIndex[i11] = (byte) (World.frameIndex[i11] + 1);
                                    World.frameTicks[i11] = 0;
                                    if (World.frameIndex[i11] >= World.cellInfo[World.keyStates[i11]][World.frameSets[i11]][0]) {
                                        World.keyStates[i11] = -1;
                                    }
                                }
                            }
                        }
                        if (subState == 17) {
                            if (cameraMode == 1) {
                                g.setColor(PlayerController.targetLocked ? 16716049 : 16448250);
                                // Holding a key doubles cooldownTimer up to 16 (1, 2, 4, 8, 16)
                                // and releasing halves it back to 1; handleAimKey uses it as the
                                // random spread of a shot.
                                if (holdFrames > 0 && PlayerController.cooldownTimer < 12) {
                                    PlayerController.cooldownTimer <<= 1;
                                } else if (holdFrames == 0 && PlayerController.cooldownTimer > 1) {
                                    PlayerController.cooldownTimer >>= 1;
                                }
                                clipToScreen(g);
                                // Crosshair of four bars around the marker, leaving a gap at its
                                // center.
                                g.fillRect((PlayerController.mapMarkerX - viewX) - 10, PlayerController.mapMarkerY - viewY, 7, 2);
                                g.fillRect((PlayerController.mapMarkerX - viewX) + 3, PlayerController.mapMarkerY - viewY, 7, 2);
                                g.fillRect((PlayerController.mapMarkerX - viewX) - 1, (PlayerController.mapMarkerY - viewY) - 9, 2, 7);
                                g.fillRect((PlayerController.mapMarkerX - viewX) - 1, (PlayerController.mapMarkerY - viewY) + 4, 2, 7);
                                if (PlayerController.fireMode) {
                                    if (PlayerController.previousState == 1) {
                                        World.EFX_DRAW(g, 3, 1, centerX + (PlayerController.altTargetX - targetX), centerY + (PlayerController.altTargetY - targetY));
                                    } else if (PlayerController.previousState == 2) {
                                        World.EFX_DRAW(g, 3, 1, centerX + (PlayerController.altTargetX - targetX), centerY + (PlayerController.altTargetY - targetY));
                                    }
                                }
                                World.EFX_DRAW(g, 13, PlayerController.fireMode ? 0 : 1, centerX, height);
                                int cool = PlayerController.heat;
                                // Heat colors the bar: when overheated it alternates every two
                                // heat units, otherwise the color shifts by heat << 19 below 32
                                // and by (heat - 32) << 11 above. The fill is heat / 2, so the cap
                                // of 64 exactly fills the 32-pixel bar.
                                if (PlayerController.dashing) {
                                    cooldownBar[2] = (cool >> 1 & 1) > 0 ? 10031377 : 16716049;
                                } else {
                                    cooldownBar[2] = cool < 32 ? 65280 + (cool << 19) : 16776960 - ((cool - 32) << 11);
                                }
                                drawBar(g, cooldownBar, 2, height - 9, PlayerController.heat >> 1);
                            }
                        }
                        // The clock sits lower on map 1, at y 35 instead of 0.
                        if (!fading && timer != -1) {
                            int hudX = width - 2;
                            int hudY = loadedMap == 1 ? 35 : 0;
                            g.setColor(0);
                            clipToScreen(g);
                            drawClock(g, timer / 10, true, (byte) 1, hudX, hudY, (byte) 2);
                        }
                        player.paintOverlay(g);
                        // Fade bars take priority over the save banner, which counts down only
                        // while it is shown.
                        if (fading) {
                            clipToScreen(g);
                            g.setColor(0);
                            g.fillRect(0, 0, width, fadeHeight);
                            g.fillRect(0, height - fadeHeight, width, fadeHeight);
                        } else if (flashFrames > 0) {
                            clipToScreen(g);
                            int boxH3 = TextUtil.lineHeight((byte) 2) << 1;
                            g.setColor(13107);
                            g.fillRect(0, 0, width, boxH3);
                            g.setColor(2978430);
                            g.drawRect(0, 0, width - 1, boxH3 - 1);
                            TextUtil.drawStringById(g, (byte) 2, 4, centerX, boxH3 >> 2, (byte) 1);
                            flashFrames = (byte) (flashFrames - 1);
                        }
                        if (subState == 14) {
                            drawChoicePanel(g);
                        }
                        // The corner softkey icon and, in demo mode, the demo label are hidden
                        // while frozen or during the command-15 banner.
                        if (!frozen && !flashActive) {
                            clipToRect(g, width - 8, height - 4, 8, 4);
                            g.drawImage(uiImages[0], width - 50, height, 36);
                            if (demoMode && subState != 46) {
                                TextUtil.drawStringById(g, (byte) 2, 20, 2, (height - 1) - TextUtil.lineHeight((byte) 2), (byte) 0);
                            }
                        }
                        if (flashActive) {
                            // flashTimer counts down from 35, so the banner text appears after
                            // five frames.
                            if (flashTimer < 30) {
                                TextUtil.drawStringById(g, (byte) 0, 22, centerX, centerY - (TextUtil.lineHeight((byte) 0) >> 1), (byte) 1);
                            }
                        }
                        if (subState == 14) {
                            drawPressBar(g, height / 2);
                        }
                    } else {
                        try {
                            int gfxSlot = 0;
                            int pattern = 0;
                            // Side decorations of the puzzle cycle through frames 24 to 28 of set
                            // 3, skipping rows 2 and 4 on the left and row 3 on the right; they
                            // are drawn once per puzzleDirty.
                            if (puzzleDirty) {
                                drawLetterbox(g);
                                int half = puzzleGrid.length << 4 >> 1;
                                for (int col = 0; col < 3; col++) {
                                    for (int row = 0; row < 6; row++) {
                                        if (row != 2 && row != 4) {
                                            drawTile(g, 3, 24 + pattern, centerX - half - (col << 4) - 16, centerY - half + (row << 4) - 5, 20);
                                        }
                                        int next = (pattern + 1) % 5;
                                        if (row != 3) {
                                            drawTile(g, 3, 24 + next, centerX + half + (col << 4), centerY - half + (row << 4) - 5, 20);
                                        }
                                        pattern = (next + 1) % 5;
                                    }
                                }
                                puzzleDirty = false;
                            }
                            TextUtil.drawStringById(g, (byte) 1, 8, centerX, 28, (byte) 1);
                            clipToScreen(g);
                            g.setColor(13107);
                            g.fillRect(width - 40, 18, 40, TextUtil.lineHeight((byte) 0));
                            for (int col = 0; col < puzzleGrid.length; col++) {
                                for (int row = 0; row < puzzleGrid[0].length; row++) {
                                    // The cell just left plays a change animation for three
                                    // frames, restarted when puzzleFlash is 2; slot 6 shows for
                                    // the value 1 it now holds and slot 7 for 0, while other cells
                                    // show 4 for 0, 3 for 1 and 5 for a hole.
                                    if (prevRow == col && prevCol == row && puzzleFlash > -1) {
                                        if (puzzleGrid[col][row] == 1) {
                                            gfxSlot = 6;
                                        } else if (puzzleGrid[col][row] == 0) {
                                            gfxSlot = 7;
                                        }
                                        if (puzzleFlash == 2) {
                                            World.animTicks[4][gfxSlot] = 0;
                                            World.animFrames[4][gfxSlot] = 0;
                                        }
                                        // Cells are 16 pixels on a grid centered on screen and
                                        // raised 5 pixels; the first index gives x.
                                        World.EFX_DRAW(g, 4, gfxSlot, (centerX - (puzzleGrid.length << 4 >> 1)) + (col << 4), ((centerY - (puzzleGrid.length << 4 >> 1)) + (row << 4)) - 5);
                                        puzzleFlash = (byte) (puzzleFlash - 1);
                                    } else {
                                        if (puzzleGrid[col][row] == 0) {
                                            gfxSlot = 4;
                                        }
                                        if (puzzleGrid[col][row] == 1) {
                                            gfxSlot = 3;
                                        }
                                        if (puzzleGrid[col][row] == -1) {
                                            gfxSlot = 5;
                                        }
                                        World.EFX_DRAW(g, 4, gfxSlot, (centerX - (puzzleGrid.length << 4 >> 1)) + (col << 4), ((centerY - (puzzleGrid.length << 4 >> 1)) + (row << 4)) - 5);
                                    }
                                }
                            }
                            // Cursor frame over the cell at curRow, curCol.
                            World.EFX_DRAW(g, 4, 8, (centerX - (puzzleGrid.length << 4 >> 1)) + (curRow << 4), ((centerY - (puzzleGrid.length << 4 >> 1)) + (curCol << 4)) - 5);
                            TextUtil.drawStringById(g, (byte) 1, 11, width - 5, (height - TextUtil.lineHeight((byte) 1)) - 4, (byte) 2);
                        } catch (Exception e3) {
                        }
                        drawClock(g, timer / 10, true, (byte) 1, width - 2, 18, (byte) 2);
                    }
                } else {
                    clipToScreen(g);
                    g.setColor(16777215);
                    g.fillRect(0, 0, width, height);
                }
            }
            // While frozen, the tiled backdrop is redrawn behind the pause dialogs on request, or
            // every frame for the dialog subStates.
            if (frozen && (needsRedraw || subState == 43 || subState == 42 || subState == 45 || subState == 44 || subState == 47)) {
                drawBackdrop(g);
                needsRedraw = false;
            }
        } catch (Exception x3) {
        }
    }

    /**
     * Tiles uiImages[2] over the whole screen from the top-left corner.
     */
    private static void drawBackdrop(Graphics g) {
        clipToScreen(g);
        int tileW = uiImages[2].getWidth();
        int tileH = uiImages[2].getHeight();
        for (int y = 0; y < height; y += tileH) {
            for (int x = 0; x < width; x += tileW) {
                g.drawImage(uiImages[2], x, y, 20);
            }
        }
    }

    /**
     * Draws the rotating main or pause menu: a band with animated side strips and the scrollRows
     * entries stacked by line height, the one at index 2 being selected. A key sets slideLevel to
     * 0; paint then adds 3, so the first frame draws the entries shifted by 3 and rotates
     * scrollRows once, and the next frame clamps slideLevel to 4, draws unshifted and stops. The
     * title image is drawn except on the pause screen.
     */
    private final void drawScrollMenu(Graphics g) {
        if (screen != 6) {
            clipToScreen(g);
            g.drawImage(uiImages[1], centerX, 20, 17);
        }
        clipToScreen(g);
        g.setColor(29546);
        // The band spans from 20 pixels above barY to barInner + 20 below, so it opens as barInner
        // grows.
        g.fillRect(0, barY - 10 - 10, width, 10 + barInner + 10 + 20);
        g.setColor(13107);
        g.fillRect(barX, barY - 10 - 10, barWidth, 10 + barInner + 10 + 20);
        g.setColor(13107);
        g.drawRect(barX - 19, barY - 10 - 10, barWidth + 37, 10 + barInner + 20);
        int arrowY = barY + 42;
        clipToRect(g, barX - 18, arrowY - 22, 6, 9);
        g.drawImage(uiImages[0], barX - 18, arrowY - 17, 6);
        clipToRect(g, width - barX + 12, arrowY - 22, 6, 9);
        g.drawImage(uiImages[0], width - barX + 18, arrowY - 17, 10);
        int shift;
        if (slideDown) {
            shift = 0 + slideLevel;
        } else {
            shift = 0 - slideLevel;
        }
        // Eleven side pieces 7 pixels apart move with the slide, clipped to the band.
        for (int i = 0; i < 11; i++) {
            clipToRect(g, barX - 12, barY - 10, 12, barInner + 10 + 10);
            g.drawImage(uiImages[0], barX - 18, barY + i * 7 + shift - 4 - 10, 20);
            clipToRect(g, width - barX, barY - 10, 12, barInner + 10 + 10);
            g.drawImage(uiImages[0], width - barX + 18, barY + i * 7 + shift - 4 - 10, 24);
        }
        for (int x = 0; x < width; x += 32) {
            clipToRect(g, x, barY - 10 - 10, 32, 5);
            g.drawImage(uiImages[0], x - 18, barY - 10 - 10, 20);
            clipToRect(g, x, barY + 6 + barInner + 5, 32, 5);
            g.drawImage(uiImages[0], x - 18, barY + 6 + barInner + 5, 20);
        }
        // Once settled at slideLevel 4 the entries are drawn without offset.
        if (slideLevel > 3) {
            shift = 0;
        }
        for (int i = 0; i < scrollRows.length; i++) {
            // -1 entries show the per-language games text; others are text ids, each clipped to
            // the band.
            if (scrollRows[i] != -1) {
                TextUtil.drawStringClipped(g, (byte) 0, scrollRows[i], centerX,
                        barY - 7 + 3 + 4 - (TextUtil.lineHeight((byte) 0) - 2) + i * TextUtil.lineHeight((byte) 0) + shift - 8,
                        (byte) 1, 0, barY + 5, width, barY + 6 + barInner);
            } else {
                TextUtil.drawTextClipped(g, (byte) 0, gamesTexts[TextUtil.language], centerX,
                        barY - 7 + 3 + i * TextUtil.lineHeight((byte) 0) + shift - 8, (byte) 1, barY + 5, barY + 6 + barInner);
            }
        }
        // Once the slide has moved far enough, rotate the entries by one.
        if (Math.abs(shift) > 1) {
            // slideDown moves the last entry to the front, so the entry above the old selection
            // reaches index 2; otherwise the first entry moves to the end.
            boolean down = slideDown;
            byte[] rotated = new byte[scrollRows.length];
            if (down) {
                for (int i = 0; i < scrollRows.length - 1; i++) {
                    rotated[i + 1] = scrollRows[i];
                }
                rotated[0] = scrollRows[scrollRows.length - 1];
            } else {
                for (int i = 0; i < scrollRows.length - 1; i++) {
                    rotated[i] = scrollRows[i + 1];
                }
                rotated[rotated.length - 1] = scrollRows[0];
            }
            scrollRows = rotated;
        }
        drawPressBar(g, height - 2 - TextUtil.lineHeight((byte) 0));
    }

    /**
     * Draws an info page: an optional frame with page arrows, the title lines from menuTitles,
     * then the body lines of menuItems below a page-specific gap. Lines start at height - boxH -
     * 18 (56 when boxH is height - 74) and move down by one line height + 1.
     */
    private final void drawInfoPage(Graphics g, int boxW, int boxH, boolean framed) {
        if (framed) {
            drawFrame(g, boxW, boxH, true);
        }
        int y = height - boxH - 8 - 10;
        int gap = 0;
        // The extra space between title and body depends on the page: subState 32 has its own
        // values for pages 0 to 8, the other info screens use 20 for pages 0 to 2.
        if (subState == 32) {
            if (menuIndex == 0) {
                gap = 20;
            } else if (menuIndex == 1) {
                gap = 20;
            } else if (menuIndex == 2) {
                gap = 4;
            } else if (menuIndex == 3) {
                gap = 34;
            } else if (menuIndex == 4) {
                gap = 16;
            } else if (menuIndex == 5) {
                gap = 10;
            } else if (menuIndex == 6) {
                gap = 14;
            } else if (menuIndex == 7) {
                gap = 24;
            } else if (menuIndex == 8) {
                gap = 40;
            }
        } else if (menuIndex == 0) {
            gap = 20;
        } else if (menuIndex == 1) {
            gap = 20;
        } else if (menuIndex == 2) {
            gap = 20;
        }
        for (int i = 0; i < menuTitles.size(); i++) {
            if (subState == 31) {
                TextUtil.drawTextAt(g, (byte) 0, 0, menuTitles.elementAt(i).toString(), centerX, y + 7, (byte) 1);
            } else {
                TextUtil.drawTextAt(g, (byte) 0, 0, menuTitles.elementAt(i).toString(), centerX, y, (byte) 1);
            }
            y += TextUtil.lineHeight((byte) 0) + 1;
        }
        int bodyY = y + (TextUtil.lineHeight((byte) 0) + gap);
        for (int i = 0; i < menuItems.size(); i++) {
            // Only page 0 of the options pages gets the version; once extended the line no longer
            // equals V, so the version is appended a single time.
            if (subState == 32 && menuIndex == 0) {
                // The "V" placeholder line shows the application version.
                if (menuItems.elementAt(i).toString().equals("V")) {
                    menuItems.setElementAt("V" + appVersion, i);
                }
            }
            TextUtil.drawTextAt(g, (byte) 2, 0, menuItems.elementAt(i).toString(), centerX, bodyY, (byte) 1);
            bodyY += TextUtil.lineHeight((byte) 2) + 1;
        }
        drawPressBar(g, height - 2 - TextUtil.lineHeight((byte) 0));
    }

    /**
     * Draws the map objects over the chunks: position is tile * 16 plus a 0 to 15 pixel offset, so
     * bytes {3, 2, 0x5A, 0x12, 7} place frame 7 of set 2 at (53, 42) as kind 1. Kind 1 draws a
     * fixed frame, culled by its frame size; kind 2 plays an effect, culled by a quarter-screen
     * box; other kinds are skipped.
     */
    private final void drawObjects(Graphics g) {
        try {
            if (mapObjects != null) {
                for (int i = 0; i < mapObjects.length; i++) {
                    int ox = ((mapObjects[i][0] & 0xff) << 4) + ((mapObjects[i][2] & 0xf0) >> 4);
                    int oy = ((mapObjects[i][1] & 0xff) << 4) + (mapObjects[i][2] & 0xf);
                    int kind = (mapObjects[i][3] & 0xf0) >> 4;
                    int set = mapObjects[i][3] & 0xf;
                    byte frame = mapObjects[i][4];
                    if (kind == 1) {
                        if (World.rectsOverlap(ox, oy, ox + (spriteDefs[set][frame][2] & 0xff), oy + (spriteDefs[set][frame][3] & 0xff),
                                viewX, viewY, viewX + width, viewY + height)) {
                            drawTile(g, set, frame, ox - viewX, oy - viewY, 20);
                        }
                    } else if (kind == 2 && World.rectsOverlap(ox, oy, ox + (width >> 2), oy + (height >> 2), viewX, viewY, viewX + width, viewY + height)) {
                        World.EFX_DRAW(g, set, frame, ox - viewX, oy - viewY);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the centered prompt line at y; every language branch passes the same literal, so the
     * text does not change with TextUtil.language.
     */
    private static void drawPressBar(Graphics g, int y) {
        if (TextUtil.language == 4) {
            TextUtil.drawTextAt(g, (byte) 0, 0, "\u63095\u952e", centerX, y, (byte) 1);
            return;
        }
        if (TextUtil.language == 1) {
            TextUtil.drawTextAt(g, (byte) 0, 0, "\u63095\u952e", centerX, y, (byte) 1);
            return;
        }
        if (TextUtil.language == 2) {
            TextUtil.drawTextAt(g, (byte) 0, 0, "\u63095\u952e", centerX, y, (byte) 1);
            return;
        }
        if (TextUtil.language == 3) {
            TextUtil.drawTextAt(g, (byte) 0, 0, "\u63095\u952e", centerX, y, (byte) 1);
            return;
        }
        TextUtil.drawTextAt(g, (byte) 0, 0, "\u63095\u952e", centerX, y, (byte) 1);
    }

    // style: background, border, fill, width, height, inset flag, vertical flag, anchor mode
    public static void drawBar(Graphics g, int[] style, int x, int y, int fill) {
        // Anchor 1 centers the bar on (x, y) and 2 right-aligns it; other values keep (x, y) as
        // the top-left. With the inset flag the fill sits 2 pixels in and is 3 shorter each way:
        // loadingBar at 50% gets fill 32, drawn 29 wide. A non-zero vertical flag fills from the
        // bottom instead. The clip is one pixel larger so the border, drawn last, fits.
        int bx = x;
        int by = y;
        try {
            if (style[7] == 2) {
                bx -= style[3];
            } else if (style[7] == 1) {
                bx -= style[3] >> 1;
                by -= style[4] >> 1;
            }
            clipToRect(g, bx, by, style[3] + 1, style[4] + 1);
            g.setColor(style[0]);
            g.fillRect(bx, by, style[3], style[4]);
            g.setColor(style[2]);
            int inset = 0;
            int shrink = 0;
            if (style[5] > 0) {
                inset = 2;
                shrink = 3;
            }
            if (style[6] == 0) {
                g.fillRect(bx + inset, by + inset, fill - shrink, style[4] - shrink);
            } else {
                g.fillRect(bx + inset, by + style[4] - fill + inset, style[3] - shrink, fill - shrink);
            }
            g.setColor(style[1]);
            g.drawRect(bx, by, style[3], style[4]);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a frame of a sprite set with its top-left at (x, y) by clipping to the frame's size
     * and drawing the whole sheet shifted by the frame's source corner; the clip stays set
     * afterwards, so later drawing first resets it with clipToScreen or clipToRect.
     */
    private static void drawTile(Graphics g, int set, int frame, int x, int y, int anchor) {
        int fx = spriteDefs[set][frame][0] & 0xff;
        int fy = spriteDefs[set][frame][1] & 0xff;
        clipToRect(g, x, y, spriteDefs[set][frame][2] & 0xff, spriteDefs[set][frame][3] & 0xff);
        g.drawImage(spriteImages[set], x - fx, y - fy, 20);
    }

    /**
     * Draws a dialog panel of width boxW whose height animates through panelHeight; the contents
     * appear only when the panel is fully open. Without overlay the screen is cleared to black
     * first. The volume subStates 37 and 47 show a level meter instead of a list.
     */
    private final void drawDialogBox(Graphics g, int boxW, boolean overlay, int titleId) {
        if (!overlay) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else {
            clipToScreen(g);
        }
        if (panelHeight > 0) {
            int bx = (width - boxW) >> 1;
            int by = (height - panelHeight) >> 1;
            g.setColor(13107);
            g.fillRect(bx, by, boxW - 1, panelHeight);
            g.setColor(2978430);
            g.drawRect(bx, by, boxW - 1, panelHeight);
            if (panelHeight == panelTarget) {
                if (subState != 37 && subState != 47) {
                    if (titleId > -1) {
                        // Title 121 is drawn as a wrapped paragraph and others as a single line;
                        // either pushes the list down 17 pixels.
                        if (titleId == 121) {
                            TextUtil.drawParagraphById(g, (byte) 2, titleId, centerX, by + TextUtil.lineHeight((byte) 2) - 12, (byte) 1);
                        } else {
                            TextUtil.drawStringById(g, (byte) 2, titleId, centerX, by + TextUtil.lineHeight((byte) 2) - 10, (byte) 1);
                        }
                        by += 17;
                    }
                    // With a title the list is indented by a quarter of the box width, otherwise
                    // by 25 pixels.
                    int indent = titleId > -1 ? boxW >> 2 : 25;
                    for (int i = 0; i < menuItemIds.length; i++) {
                        TextUtil.drawStringById(g, (byte) 0, menuItemIds[i], bx + 25 + indent, by + 10 + 10 + i * (TextUtil.lineHeight((byte) 0) + 6), (byte) 0);
                        if (i == menuSel) {
                            World.EFX_DRAW(g, 2, 1, bx + 23 + indent, 7 + (by + 10 + i * (TextUtil.lineHeight((byte) 0) + 6)));
                        }
                    }
                } else {
                    // Volume screen: ten-step level meter with up and down arrows.
                    int left = (width - 90) >> 1;
                    // Ten cells from the bottom, each filled while the remaining level is
                    // positive, 10 per cell: volume 35 fills four, since 35, 25, 15 and 5 are
                    // positive.
                    int top = (height - 100) >> 1;
                    TextUtil.drawStringById(g, (byte) 0, 24, centerX, top + 5, (byte) 1);
                    int level = volume;
                    int baseY = centerY + 25 + (TextUtil.lineHeight((byte) 0) >> 1);
                    clipToScreen(g);
                    g.setColor(8571548);
                    for (int i = 0; i < 10; i++) {
                        g.drawRect(centerX - 4, baseY - 3 - i * 5, 8, 3);
                        if (level > 0) {
                            g.fillRect(centerX - 4, baseY - 3 - i * 5, 8, 3);
                        }
                        level -= 10;
                    }
                    int upY = baseY - 58;
                    clipToRect(g, left + 45 - 3, upY + 1, 7, 5);
                    g.drawImage(uiImages[0], left + 45 - 21, upY - 4, 20);
                    int downY = baseY + 10;
                    clipToRect(g, left + 45 - 3, downY - 4, 7, 5);
                    g.drawImage(uiImages[0], left + 45 + 22, downY, 40);
                }
            }
            drawPressBar(g, height - 2 - TextUtil.lineHeight((byte) 0));
        }
        // After the panel has closed to -1, each further paint lowers the height; updatePanel
        // treats any negative height as closed.
        if (panelHeight < 0) {
            panelHeight--;
        }
    }

    /**
     * Draws a centered bordered box; with arrows on, a down arrow shows while pages follow
     * menuIndex and an up arrow once it is past the first page.
     */
    private static void drawFrame(Graphics g, int boxW, int boxH, boolean arrows) {
        int bx = (width - boxW) >> 1;
        int by = (height - boxH) >> 1;
        clipToScreen(g);
        g.setColor(13107);
        g.fillRect(bx, by, boxW, boxH);
        g.setColor(2978430);
        g.drawRect(bx, by, boxW, boxH);
        g.setColor(0);
        g.drawRect(bx - 1, by - 1, boxW + 2, boxH + 2);
        if (arrows) {
            if (menuIndex < menuMax) {
                clipToRect(g, bx + (boxW >> 1) - 4, by + boxH - 6, 7, 5);
                g.drawImage(uiImages[0], bx + (boxW >> 1) + 21, by + boxH - 2, 40);
            }
            if (menuIndex != 0) {
                clipToRect(g, bx + (boxW >> 1) - 3, by + 3, 7, 5);
                g.drawImage(uiImages[0], bx + (boxW >> 1) - 21, by - 2, 20);
            }
        }
    }

    private static void drawClock(Graphics g, int seconds, boolean visible, byte font, int x, int y, byte anchor) {
        // Blinks during the final minute.
        if (seconds > 60 || (frameCount / 5 & 1) != 0) {
            // In the final minute the text shows on alternate runs of five frames.
            clipToScreen(g);
            // Minutes and zero-padded seconds: 600 gives 10:00 and 65 gives 1:05.
            String text = "" + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
            TextUtil.drawTextAt(g, (byte) 1, 0, text, x, y, (byte) 2);
        }
    }

    /**
     * Ends the game loop; run then destroys the MIDlet on leaving the loop.
     */
    public final void quit() {
        running = false;
    }

    /**
     * True only when the property exists and its first byte is the character 1, so values such as
     * true or yes read as off.
     */
    private static boolean isPropertyOn(String key) {
        String value;
        if ((value = LexMIDlet.instance.getAppProperty(key)) != null) {
            if (value.getBytes()[0] == 49) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns {sheet id, tile index} for the cell under a world pixel; an index outside the map
     * throws, the catch swallows it and the array keeps what was filled, zeros by default.
     */
    public static final byte[] getTile(int worldX, int worldY) {
        byte[] tile = new byte[2];
        try {
            int idx = (worldX >> 4) + (worldY >> 4) * mapCols;
            tile[0] = tileLookup[(mapTiles[idx] & 0x80) >> 7];
            tile[1] = (byte) (mapTiles[idx] & 0x7f);
        } catch (Exception ex) {
        }
        return tile;
    }

    /**
     * Pauses when the canvas is hidden, except on the loading screen; wasHidden makes a second
     * notification do nothing, and the sound is stopped only if the game was not already paused.
     * showNotify clears the pause again.
     */
    protected final void hideNotify() {
        if (screen == 2) {
            return;
        }
        if (wasHidden) {
            return;
        }
        wasHidden = true;
        if (!paused) {
            stopSound();
        }
        paused = true;
    }

    /**
     * Opens the dialog panel with the given entries: the target height is line height + 6 per
     * entry plus one more, or twice the line height for wide lists, so two entries with 12-pixel
     * lines give 54. The height restarts at 1 and updatePanel grows it. subState 18 gets target 1,
     * so its panel counts as open at once and accepts keys.
     */
    private static void openMenu(byte[] items, int selected, boolean wide) {
        if (!wide) {
            panelTarget = (TextUtil.lineHeight((byte) 0) + 6) * (items.length + 1);
        } else {
            panelTarget = (TextUtil.lineHeight((byte) 0) << 1) * (items.length + 1);
        }
        menuItemIds = items;
        menuSel = (byte) selected;
        panelHeight = 1;
        panelOpening = true;
        if (screen == 4) {
            needsFullRedraw = true;
        } else {
            needsRedraw = true;
        }
        if (subState == 18) {
            panelTarget = 1;
        }
    }

    /**
     * Drops both the pending and the held key so the next frame starts without input.
     */
    public static void clearKeys() {
        pressedKey = -1;
        heldKey = -1;
    }

    /**
     * Handles keys in aim mode. Codes 1, 2, 4 and 8 move the pan target left, right, up or down
     * from the current anchor by holdFrames * 4 pixels, capped at 64, and moveCamera then moves
     * the marker. Code 16 fires, 256 opens the demo panel in demo mode, 512 pauses, and any other
     * code ends the firing run and returns false.
     */
    private final boolean handleAimKey(int key) {
        boolean handled = true;
        int step;
        if ((step = holdFrames << 2) > 64) {
            step = 64;
        }
        switch (key) {
            case 1:
                setPanTarget(targetX - step, targetY);
                break;
            case 2:
                setPanTarget(targetX + step, targetY);
                break;
            case 4:
                setPanTarget(targetX, targetY - step);
                break;
            case 8:
                setPanTarget(targetX, targetY + step);
                break;
            case 16:
                // Firing is blocked while overheated; each shot lands at a random spread of up to
                // cooldownTimer - 1 pixels each way around the marker.
                if (!PlayerController.dashing) {
                    shakeRemaining = 1;
                    PlayerController.fireMode = true;
                    PlayerController.altTargetX = PlayerController.mapMarkerX + rng.nextInt() % PlayerController.cooldownTimer;
                    PlayerController.altTargetY = PlayerController.mapMarkerY + rng.nextInt() % PlayerController.cooldownTimer;
                    if (World.pointInRect(PlayerController.altTargetX, PlayerController.altTargetY, 0, 0, World.worldWidth, World.worldHeight)) {
                        // Only shots inside the world on category-1 tiles, and only the first of
                        // every three in a run (fireCount % 3 == 0), leave a mark in the 80-slot
                        // ring of objectTimers.
                        if (isTileOfType(PlayerController.altTargetX, PlayerController.altTargetY, (byte) 1) && PlayerController.fireCount % 3 == 0) {
                            PlayerController.objectTimers[PlayerController.markIndex] = (PlayerController.altTargetX << 16) + PlayerController.altTargetY;
                            PlayerController.markIndex = (PlayerController.markIndex + 1) % 80;
                            PlayerController.previousState = 1;
                            if (isTileOfType(PlayerController.altTargetX, PlayerController.altTargetY, (byte) 6)) {
                                byte[] tile;
                                // Category-6 tiles 10 to 17 come in vertical pairs: (index - 10) /
                                // 2 even means the partner is one tile below and odd one tile
                                // above, so 10 pairs downward and 12 upward. Both tiles move to
                                // their next index, the bank bit rebuilt by comparing the sheet id
                                // with tileLookup[0]; startMiniGame turns the odd indices back.
                                if ((tile = getTile(PlayerController.altTargetX, PlayerController.altTargetY))[1] > 9 && tile[1] < 18) {
                                    int pairY = PlayerController.altTargetY + ((tile[1] - 10 >> 1 & 1) == 0 ? 16 : -16);
                                    byte[] pair = getTile(PlayerController.altTargetX, pairY);
                                    pair[1] = (byte) (pair[1] + 1);
                                    LexMIDlet.canvas.setTile(PlayerController.altTargetX, pairY, (byte) ((pair[0] == tileLookup[0] ? 0 : 0x80) | pair[1]));
                                }
                                tile[1] = (byte) (tile[1] + 1);
                                LexMIDlet.canvas.setTile(PlayerController.altTargetX, PlayerController.altTargetY, (byte) ((tile[0] == tileLookup[0] ? 0 : 0x80) | tile[1]));
                            }
                        } else if (isTileOfType(PlayerController.altTargetX, PlayerController.altTargetY, (byte) 2)) {
                            // Category-2 hits record state 2; paintState draws the same hit effect
                            // for states 1 and 2.
                            PlayerController.previousState = 2;
                        }
                    }
                    // Each shot adds 3 heat; above 64 the heat is capped and the overheated flag
                    // set, which blocks firing and changes the bar color.
                    if ((PlayerController.heat += 3) > 64) {
                        PlayerController.dashing = true;
                        PlayerController.heat = 64;
                    }
                    PlayerController.fireCount++;
                }
                break;
            case 256:
                if (demoMode) {
                    setState(6, 46);
                }
                break;
            case 512:
                setState(6, 40);
                break;
            default:
                PlayerController.fireMode = false;
                PlayerController.fireCount = 0;
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Handles the rotating menu once it has settled (slideLevel 4, band at 46) and, outside the
     * pause screen, after the camera has stopped; otherwise the key is dropped and false returned.
     * Codes 4 and 8 start a slide and 16 acts on the entry now at index 2.
     */
    private final boolean handleScrollMenuKey(int key) {
        if (slideLevel == 4 && barInner == 46 && (!cameraMoving || screen == 6)) {
            boolean handled = true;
            System.out.println("ssss = " + scrollRows[2]);
            switch (key) {
                case 4:
                    slideLevel = 0;
                    slideDown = true;
                    break;
                case 8:
                    slideLevel = 0;
                    slideDown = false;
                    break;
                case 16:
                    switch (scrollRows[2]) {
                        case -1:
                            unlocked = true;
                            setState(4, 38);
                            break;
                        case 7:
                            cameraMode = -1;
                            if (!gamesMode) {
                                // Id 7 goes straight to subState 11, which restarts the script at
                                // label 11, when the list has no resume entry (its length equals
                                // the list without id 12); with a resume entry it asks for
                                // confirmation first.
                                if (scrollRows.length == mainMenu.length) {
                                    setState(5, 11);
                                    break;
                                }
                                setState(4, 34);
                                break;
                            }
                            if (scrollRows.length == gamesMenu.length) {
                                setState(5, 11);
                                break;
                            }
                            setState(4, 34);
                            break;
                        case 8:
                            // The info screens need text id 0 laid out first; the current screen
                            // decides between the menu's and the pause screen's version of the
                            // pages.
                            TextUtil.layoutText(0, width - (width >> 2) - 6, (height >> 1) - 20 - 3, (byte) 2);
                            if (screen == 4) {
                                setState(4, 31);
                                break;
                            }
                            setState(6, 41);
                            break;
                        case 9:
                            TextUtil.layoutText(0, width - (width >> 2) - 6, (height >> 1) - 20 - 3, (byte) 2);
                            setState(4, 32);
                            break;
                        case 10:
                            if (screen == 4) {
                                setState(4, 33);
                                break;
                            }
                            setState(6, 42);
                            break;
                        case 11:
                            unlocked = true;
                            if (screen == 4) {
                                setState(4, 34);
                                break;
                            }
                            setState(6, 43);
                            break;
                        // Id 12 reloads the saved checkpoint through screen 11.
                        case 12:
                            cameraMode = -1;
                            setState(11, -1);
                            break;
                        // Id 14 resumes play in the subState the current script op needs: the
                        // dialog state for a dialog op, aiming when cameraMode is set, plain play
                        // otherwise; frozen is cleared here because setState leaves it set.
                        case 14:
                            frozen = false;
                            if (scriptTypes[scriptPos] == 6) {
                                setState(5, 14);
                            } else {
                                setState(5, 12);
                            }
                            if (cameraMode != -1) {
                                setState(5, 17);
                            }
                            break;
                        case 15:
                            setState(6, 43);
                            break;
                        case 23:
                            cameraMode = -1;
                            setState(5, 11);
                            break;
                        default:
                            break;
                    }
                    clearKeys();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
        clearKeys();
        return false;
    }

    /**
     * Pages through the info screens with codes 4 and 8 within 0 to menuMax and returns to the
     * menu with 16; a page change rewraps the title and body text to width - 20 from the table of
     * the current subState. run's auto-advance also calls it with code 8.
     */
    private final boolean handleInfoKey(int key) {
        boolean handled = true;
        boolean changed = false;
        switch (key) {
            case 4:
                if (menuIndex != 0) {
                    menuIndex--;
                    changed = true;
                }
                break;
            case 8:
                if (menuIndex != menuMax) {
                    menuIndex++;
                    changed = true;
                }
                break;
            case 16:
                if (screen == 4) {
                    setState(4, 30);
                    break;
                }
                setState(6, 40);
                break;
            default:
                handled = false;
                break;
        }
        clearKeys();
        if (changed) {
            if (subState == 32) {
                menuTitles = TextUtil.wrapLines((byte) 0, optionMenuIds[menuIndex][0], width - 20);
                menuItems = TextUtil.wrapLines((byte) 2, optionMenuIds[menuIndex][1], width - 20);
            } else {
                menuTitles = TextUtil.wrapLines((byte) 0, mainMenuIds[menuIndex][0], width - 20);
                menuItems = TextUtil.wrapLines((byte) 2, mainMenuIds[menuIndex][1], width - 20);
            }
        }
        return handled;
    }

    /**
     * Handles the dialog panel once it has fully opened; subState 18 skips that wait. Codes 4 and
     * 8 move the selection with wrap-around, so up from entry 0 of five goes to 4, or change the
     * volume on the volume panels. Code 16 applies a language or sound choice at once, picked by
     * screen 9 or 10 or by subState, and starts closing the panel; updatePanel carries out the
     * rest of the choice when it has shut.
     */
    private final boolean handleDialogKey(int key) {
        if (panelHeight != panelTarget && subState != 18) {
            clearKeys();
            return false;
        }
        boolean volumeScreen = subState == 37 || subState == 47;
        boolean handled = true;
        switch (key) {
            case 4:
                if (!volumeScreen) {
                    menuSel = menuSel == 0 ? (byte) (menuItemIds.length - 1) : --menuSel;
                    break;
                }
                volumeUp();
                break;
            case 8:
                if (!volumeScreen) {
                    menuSel = menuSel == menuItemIds.length - 1 ? (byte) 0 : ++menuSel;
                    break;
                }
                volumeDown();
                break;
            case 16: {
                boolean bySubState = false;
                switch (screen) {
                    case 9:
                        applyLanguage();
                        break;
                    case 10:
                        applySound();
                        break;
                    default:
                        bySubState = true;
                        break;
                }
                if (bySubState) {
                    switch (subState) {
                        case 35:
                        case 44:
                            applySound();
                            break;
                        case 36:
                        case 45:
                            applyLanguage();
                            break;
                        default:
                            break;
                    }
                }
                panelOpening = false;
                break;
            }
            default:
                handled = false;
                break;
        }
        clearKeys();
        return handled;
    }

    /**
     * Keys for the dialog and demo panels: 4 and 8 turn text pages. On the demo panel (subState
     * 46), 16 opens demoUrl and destroys the app when the platform request returns true, and 256
     * resumes play in the subState matching the current script op. Other keys return false so run
     * can apply its own handling.
     */
    private final boolean handleChoiceKey(int key) {
        boolean handled = true;
        switch (key) {
            case 4:
                TextUtil.turnPage((byte) 0);
                break;
            case 8:
                TextUtil.turnPage((byte) 1);
                break;
            case 16:
                if (subState == 46) {
                    clearKeys();
                    try {
                        if (LexMIDlet.instance.platformRequest(demoUrl)) {
                            LexMIDlet.instance.destroyApp(true);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                }
                handled = false;
                break;
            case 256:
                if (subState == 46) {
                    clearKeys();
                    frozen = false;
                    if (scriptTypes[scriptPos] == 6) {
                        setState(5, 14);
                    } else {
                        setState(5, 12);
                    }
                    if (cameraMode != -1) {
                        setState(5, 17);
                    }
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Ignores key code -10; any other press clears shown and wasHidden, so the next hide or show
     * notification takes effect again, before the key is passed on to the inherited handler.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        shown = false;
        wasHidden = false;
        super.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    /**
     * Runs on the game thread while screen 2 shows the loading bar, blocking that thread until it
     * is done. It loads settings and text, then pack /pf0 (triggers, script ops, actors, spawn
     * points), tile sheets from /pf2, sprite sets from /pf3, UI images from /pf5 and sounds from
     * /pf6, and last prepares the player and the chunk buffers. Each data section has its own
     * catch, so a malformed section stops only itself.
     */
    private final void loadResources() {
        Runtime.getRuntime();
        try {
            loadSettings(true, true);
            TextUtil.loadText();
            loadProgress = 2;
            byte[][][] pack;
            // Triggers: a map count, then per map an entry count and four little-endian 16-bit
            // values per entry; bytes 0x34, 0x12 give 0x1234, which is 4660.
            byte[] triggerData = (pack = TextUtil.readPack("/pf0"))[0][1];
            int pos = 0;
            try {
                pos++;
                byte count;
                World.triggers = new short[count = triggerData[0]][][];
                for (int m = 0; m < count; m++) {
                    byte entries = triggerData[pos++];
                    World.triggers[m] = new short[entries][4];
                    for (int k = 0; k < entries; k++) {
                        for (int j = 0; j < 4; j++) {
                            World.triggers[m][k][j] = (short) ((triggerData[pos++] & 0xff) + ((triggerData[pos++] & 0xff) << 8));
                        }
                    }
                }
            } catch (Exception ex) {
            }
            loadProgress = 4;
            // Script ops: a 16-bit little-endian count, then per op a type byte, a length byte and
            // that many operand bytes.
            byte[] scriptData = pack[1][1];
            int sp = 0;
            try {
                sp++;
                int low = scriptData[0] & 0xff;
                sp++;
                int total;
                scripts = new byte[total = low + ((scriptData[1] & 0xff) << 8)][];
                scriptTypes = new byte[total];
                for (int s = 0; s < scripts.length; s++) {
                    scriptTypes[s] = scriptData[sp++];
                    byte len = scriptData[sp++];
                    scripts[s] = new byte[len];
                    for (int k = 0; k < scripts[s].length; k++) {
                        scripts[s][k] = scriptData[sp++];
                    }
                }
            } catch (Exception ex) {
            }
            loadProgress = 6;
            // Actors: per map an unsigned actor count, then per actor 23 fixed bytes followed by
            // four length-prefixed byte lists stored in actorPaths, actorTalk, actorItems and
            // actorExtra.
            byte[] actorData = pack[2][1];
            int ap = 0;
            try {
                ap++;
                byte maps;
                World.actorData = new byte[maps = actorData[0]][][];
                World.actorPaths = new byte[maps][][];
                World.actorTalk = new byte[maps][][];
                World.actorItems = new byte[maps][][];
                World.actorExtra = new byte[maps][][];
                for (int m = 0; m < maps; m++) {
                    int actors = actorData[ap++] & 0xff;
                    World.actorData[m] = new byte[actors][23];
                    World.actorPaths[m] = new byte[actors][];
                    World.actorTalk[m] = new byte[actors][];
                    World.actorItems[m] = new byte[actors][];
                    World.actorExtra[m] = new byte[actors][];
                    for (int a = 0; a < World.actorData[m].length; a++) {
                        for (int k = 0; k < 23; k++) {
                            World.actorData[m][a][k] = actorData[ap++];
                        }
                        byte pathLen = actorData[ap++];
                        World.actorPaths[m][a] = new byte[pathLen];
                        for (int k = 0; k < pathLen; k++) {
                            World.actorPaths[m][a][k] = actorData[ap++];
                        }
                        byte talkLen = actorData[ap++];
                        World.actorTalk[m][a] = new byte[talkLen];
                        for (int k = 0; k < talkLen; k++) {
                            World.actorTalk[m][a][k] = actorData[ap++];
                        }
                        byte itemLen = actorData[ap++];
                        World.actorItems[m][a] = new byte[itemLen];
                        for (int k = 0; k < itemLen; k++) {
                            World.actorItems[m][a][k] = actorData[ap++];
                        }
                        byte extraLen = actorData[ap++];
                        World.actorExtra[m][a] = new byte[extraLen];
                        for (int k = 0; k < extraLen; k++) {
                            World.actorExtra[m][a][k] = actorData[ap++];
                        }
                    }
                }
            } catch (Exception ex) {
            }
            loadProgress = 8;
            // Spawn points: per map an entry count, then two 16-bit little-endian values per
            // entry.
            byte[] spawnData = pack[3][1];
            int pp = 0;
            try {
                pp++;
                byte maps;
                World.spawnPoints = new short[maps = spawnData[0]][][];
                for (int m = 0; m < maps; m++) {
                    byte entries = spawnData[pp++];
                    World.spawnPoints[m] = new short[entries][2];
                    for (int k = 0; k < entries; k++) {
                        for (int j = 0; j < 2; j++) {
                            World.spawnPoints[m][k][j] = (short) ((spawnData[pp++] & 0xff) + ((spawnData[pp++] & 0xff) << 8));
                        }
                    }
                }
            } catch (Exception ex) {
            }
            loadProgress = 10;
            byte[][][] tilePack;
            // Each /pf2 entry is an encoded image used as a tile sheet; sheet ids from the map
            // file index this array.
            sprites = new Image[(tilePack = TextUtil.readPack("/pf2")).length];
            for (int i = 0; i < tilePack.length; i++) {
                sprites[i] = Image.createImage(tilePack[i][1], 0, tilePack[i][1].length);
                loadProgress++;
            }
            byte[][][] spritePack;
            // /pf3 alternates a frame table (a count, then 4 bytes per frame) and its image, so
            // the set count is half the entry count.
            spriteDefs = new byte[(spritePack = TextUtil.readPack("/pf3")).length >> 1][][];
            spriteImages = new Image[spritePack.length >> 1];
            int entry = 0;
            for (int set = 0; set < spritePack.length >> 1; set++) {
                byte[] defs = spritePack[entry++][1];
                int dp = 0;
                try {
                    dp++;
                    int frames = defs[0] & 0xff;
                    spriteDefs[set] = new byte[frames][4];
                    for (int f = 0; f < frames; f++) {
                        for (int k = 0; k < 4; k++) {
                            spriteDefs[set][f][k] = defs[dp++];
                        }
                    }
                } catch (Exception ex) {
                }
                spriteImages[set] = Image.createImage(spritePack[entry][1], 0, spritePack[entry++][1].length);
            }
            byte[][][] uiPack = TextUtil.readPack("/pf5");
            int up = 0;
            // The last two /pf5 entries become menuBgImages; the others are uiImages in pack
            // order.
            uiImages = new Image[uiPack.length - 2];
            for (int i = 0; i < uiPack.length - 2; i++) {
                uiImages[i] = Image.createImage(uiPack[up][1], 0, uiPack[up++][1].length);
                loadProgress++;
            }
            menuBgImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                menuBgImages[i] = Image.createImage(uiPack[up][1], 0, uiPack[up++][1].length);
                loadProgress++;
            }
            byte[][][] soundPack;
            int length;
            // Each sound entry's first header byte picks the content type from the inherited
            // contentTypes; a sound that fails to load leaves its player null.
            players = new Player[length = (soundPack = TextUtil.readPack("/pf6")).length];
            for (byte i = 0; i < soundPack.length; i++) {
                byte[] soundData = soundPack[i][1];
                byte type = soundPack[i][0][0];
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(soundData);
                    players[i] = Manager.createPlayer(stream, contentTypes[type]);
                } catch (Exception ex) {
                }
            }
            loadProgress = 34;
            PlayerController.init();
            initChunks();
            loadProgress = 55;
            System.gc();
            // Progress then climbs from 55 to 100 in 5 ms steps, about 0.23 s, followed by a 100
            // ms pause.
            for (int p = loadProgress; p <= 100; p++) {
                loadProgress = (byte) p;
                try {
                    Thread.sleep(5L);
                } catch (Exception ex) {
                }
            }
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads settings record 0 as {sound enabled, soundOn, language, volume} and progress record 1
     * as little-endian ints {checkpoint, World.targetX, World.targetY}. A missing record is
     * written from the current values; a missing settings record also sets introDone, marking a
     * first run. SingleLanguage-Mode overrides the stored language.
     */
    private final void loadSettings(boolean settings, boolean progress) {
        if (settings) {
            byte[] record;
            if ((record = TextUtil.loadRecord(0)) != null) {
                soundEnabled = record[0] == 1;
                soundOn = record[1] == 1;
                TextUtil.language = record[2];
                volume = (short) (record[3] & 0xff);
            } else {
                saveSettings(true, false);
                introDone = true;
            }
            if (singleLanguage) {
                TextUtil.language = singleLang;
            }
        }
        if (progress) {
            byte[] record;
            if ((record = TextUtil.loadRecord(1)) != null) {
                int[] values = new int[record.length >> 2];
                for (int i = 0; i < record.length >> 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        // Bytes 5, 1, 0, 0 give 5 + 1 * 256 = 261.
                        values[i] += (record[(i << 2) + j] & 0xff) << (j << 3);
                    }
                }
                checkpoint = values[0];
                World.targetX = values[1];
                World.targetY = values[2];
                return;
            }
            saveSettings(false, true);
        }
    }

    /**
     * Reads map<id>.dat as a resource relative to the class: column and row counts, two sheet ids,
     * cols * rows tile bytes, an object count and five bytes per object. The file is read only
     * when the id differs from the loaded one, but the trigger-fired flags are reset on every
     * call, sized from that map's trigger list.
     */
    private void loadMap(int mapId) {
        try {
            if (loadedMap != mapId) {
                loadedMap = mapId;
                InputStream in;
                mapCols = (in = getClass().getResourceAsStream("map" + mapId + ".dat")).read() & 0xff;
                mapRows = in.read() & 0xff;
                (tileLookup = new byte[2])[0] = (byte) in.read();
                tileLookup[1] = (byte) in.read();
                int size;
                mapTiles = new byte[size = mapCols * mapRows];
                for (int i = 0; i < size; i++) {
                    mapTiles[i] = (byte) in.read();
                }
                int objects;
                mapObjects = new byte[objects = (byte) in.read() & 0xff][5];
                for (int i = 0; i < objects; i++) {
                    for (int k = 0; k < 5; k++) {
                        mapObjects[i][k] = (byte) in.read();
                    }
                }
                in.close();
            }
            World.triggerFired = new boolean[World.triggers[loadedMap].length];
        } catch (Exception ex) {
        }
    }

    /**
     * Paints by screen: 2 the loading bar, 3 the world during the intro, 4 the menus over the
     * world, 5 the game through paintState, 6 the pause dialogs over the frozen frame, 9 and 10
     * the first-run dialogs on black. Nothing is drawn while hudVisible or paintEnabled is false;
     * paintEnabled is set again afterwards, so a script advance skips one paint.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(TextUtil.font);
            if (hudVisible && paintEnabled) {
                switch (screen) {
                    case 2:
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        // The fill is loadProgress percent of the 64-pixel width: 50 gives 32.
                        drawBar(g, loadingBar, centerX, centerY, loadProgress * loadingBar[3] / 100);
                        break;
                    case 3:
                        try {
                            drawChunks(g, scrollDX, scrollDY, 0);
                            drawObjects(g);
                            player.paintSprites(g);
                        } catch (Exception ex) {
                        }
                        break;
                    case 4:
                        clipToScreen(g);
                        if (needsFullRedraw || subMenuOpen) {
                            try {
                                drawChunks(g, scrollDX, scrollDY, 0);
                                drawObjects(g);
                                needsFullRedraw = false;
                            } catch (Exception ex) {
                            }
                        }
                        System.out.println("m_subState = " + subState);
                        // Menus are drawn only after the camera has stopped panning.
                        if (!cameraMoving) {
                            switch (subState) {
                                case 30:
                                    // The main menu band opens by growing barInner 4 per frame to
                                    // 46.
                                    barInner += 4;
                                    slideLevel += 3;
                                    if (barInner > 46) {
                                        barInner = 46;
                                    }
                                    if (slideLevel > 4) {
                                        slideLevel = 4;
                                    }
                                    drawScrollMenu(g);
                                    break;
                                case 31:
                                    drawInfoPage(g, width - 8, height - 34 - 40, true);
                                    break;
                                case 32:
                                    drawInfoPage(g, width - 8, height - 34 - 40, !subMenuOpen);
                                    if (subMenuOpen) {
                                        TextUtil.drawStringById(g, (byte) 2, 18, width - 2, height - 1 - TextUtil.lineHeight((byte) 2), (byte) 2);
                                    }
                                    break;
                                case 33:
                                    drawDialogBox(g, 110, true, -1);
                                    break;
                                case 34:
                                    if (unlocked) {
                                        drawDialogBox(g, width - 4 - 100, true, 21);
                                        break;
                                    }
                                    drawDialogBox(g, width - 4 - 100, true, 23);
                                    break;
                                case 35:
                                    drawDialogBox(g, 123, true, -1);
                                    break;
                                case 36:
                                    drawDialogBox(g, 98, true, -1);
                                    break;
                                case 37:
                                    drawDialogBox(g, 90, true, -1);
                                    break;
                                case 38:
                                    drawDialogBox(g, width - 4, true, 121);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:
                        if (!frozen) {
                            paintState(g);
                        }
                        break;
                    case 6:
                        if (needsRedraw || subState == 43 || subState == 42 || subState == 45 || subState == 44 || subState == 47) {
                            paintState(g);
                        }
                        switch (subState) {
                            case 40:
                                if ((slideLevel += 3) > 4) {
                                    slideLevel = 4;
                                }
                                drawScrollMenu(g);
                                break;
                            case 41:
                                drawInfoPage(g, width - 8, height - 34, true);
                                break;
                            case 42:
                                drawDialogBox(g, 130, true, -1);
                                break;
                            case 43:
                                if (unlocked) {
                                    drawDialogBox(g, width - 4 - 100, true, 21);
                                    break;
                                }
                                drawDialogBox(g, width - 4 - 100, true, 22);
                                break;
                            case 44:
                                drawDialogBox(g, 118, true, -1);
                                break;
                            case 45:
                                drawDialogBox(g, 98, true, -1);
                                break;
                            case 46:
                                drawChoicePanel(g);
                                TextUtil.drawStringById(g, (byte) 2, 19, 2, height - 1 - TextUtil.lineHeight((byte) 2), (byte) 0);
                                break;
                            case 47:
                                drawDialogBox(g, 90, true, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        drawDialogBox(g, 98, false, -1);
                        break;
                    case 10:
                        drawDialogBox(g, 123, false, -1);
                        break;
                    default:
                        break;
                }
            }
            paintEnabled = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Resets the player and sets up a mini-game: kinds 2 and 4 start a 6000-frame timer (10:00 on
     * the clock), kind 3 prepares the aiming game, kind 1 needs nothing more.
     */
    private final void startMiniGame(byte kind) {
        timer = -1;
        PlayerController.targetIndex = -1;
        PlayerController.score = 0;
        PlayerController.reset();
        switch (kind) {
            case 1:
                return;
            case 2:
                timer = 6000;
                return;
            case 3:
                if (PlayerController.skylineImage == null) {
                    // Pre-render the skyline strip once.
                    Graphics g = (PlayerController.skylineImage = Image.createImage(World.viewWidth, 35)).getGraphics();
                    // A vertical gradient fills the strip above three ground lines; its green part
                    // grows from 0 to 127 toward the ground.
                    int imgW = PlayerController.skylineImage.getWidth();
                    int groundY = PlayerController.skylineImage.getHeight() - 3;
                    for (int y = 0; y < groundY; y++) {
                        g.setColor((y << 7) / groundY << 8);
                        g.fillRect(0, y, imgW, 1);
                    }
                    int offset = 0;
                    // PlayerController.skyline holds pairs {height, width} as fractions of 256: on
                    // a 176-wide strip a width byte of 64 is 44 pixels, and with groundY 32 a
                    // height byte of 128 puts the roof at y 16.
                    for (int i = 0; i < PlayerController.skyline.length; i += 2) {
                        g.setColor(0);
                        int bx = imgW * offset >> 8;
                        int top = groundY * (PlayerController.skyline[i] & 0xff) >> 8;
                        int bw = imgW * (PlayerController.skyline[i + 1] & 0xff) >> 8;
                        g.fillRect(bx, top, bw + 1, groundY - top);
                        g.setColor(13568);
                        for (int y = top; y < groundY; y++) {
                            if ((y & 1) == 0) {
                                g.fillRect(bx, y, bw + 1, 1);
                            }
                        }
                        g.setColor(38912);
                        g.fillRect(bx, top, bw + 1, 1);
                        // Each block after the first gets a vertical edge line between the
                        // previous block's roof height and its own.
                        if (i != 0) {
                            g.drawLine(bx, top, bx, top + ((groundY * (PlayerController.skyline[i - 2] & 0xff) >> 8) - top));
                        }
                        offset += PlayerController.skyline[i + 1] & 0xff;
                    }
                    g.setColor(10206159);
                    g.fillRect(0, groundY, imgW, 1);
                    g.setColor(7308711);
                    g.fillRect(0, groundY + 1, imgW, 1);
                    g.setColor(1120816);
                    g.fillRect(0, groundY + 2, imgW, 1);
                }
                PlayerController.lastTouchY = 3;
                PlayerController.panX = -200;
                PlayerController.panY = -50;
                PlayerController.active = false;
                PlayerController.heat = 0;
                PlayerController.dashing = false;
                // Clears all marks and turns every sheet-2 tile with an odd index below 22 back to
                // the even index before it, undoing the toggles handleAimKey makes.
                for (int i = 0; i < PlayerController.objectTimers.length; i++) {
                    PlayerController.objectTimers[i] = 0;
                }
                for (int i = 0; i < mapTiles.length; i++) {
                    if (tileLookup[(mapTiles[i] & 0x80) >> 7] == 2 && (mapTiles[i] & 0x7f) < 22 && (mapTiles[i] & 0x7f & 1) == 1) {
                        mapTiles[i] = (byte) (mapTiles[i] - 1);
                    }
                }
                return;
            case 4:
                timer = 6000;
                break;
            default:
                break;
        }
    }

    /**
     * Shared entry point of three threads, told apart by Thread.currentThread(): the game thread
     * runs the main loop, the intro thread repaints about ten times a second until introRunning is
     * cleared, and the sound thread waits 500 ms and starts looping track 1. Nothing runs before
     * LexMIDlet.started is set. When running is false at the end, the MIDlet is destroyed.
     */
    public final void run() {
        if (!LexMIDlet.started) {
            return;
        }
        if ((currentThread = Thread.currentThread()) == gameThread) {
            try {
                while (running) {
                    // A paused loop sleeps 100 ms per pass; otherwise each pass handles the
                    // pressed key, updates the current screen, repaints synchronously and waits
                    // out the rest of frameMillis.
                    if (!paused) {
                        frameStart = System.currentTimeMillis();
                        try {
                            boolean handled = false;
                            if (cheatMode) {
                                handled = pressedKey == 1024;
                            }
                            if (!handled) {
                                switch (screen) {
                                    case 3:
                                        // The intro can be skipped with 256, 16 or 512 only when a
                                        // settings record already existed (introDone false); the
                                        // skip jumps to script label 10.
                                        if (pressedKey != 256 && pressedKey != 16 && pressedKey != 512 || introDone) {
                                            break;
                                        }
                                        jumpToLabel(0, 10);
                                        pressedKey = -1;
                                        waitIntro = false;
                                        break;
                                    case 4:
                                        if (subState == 30) {
                                            handled = handleScrollMenuKey(pressedKey);
                                            break;
                                        }
                                        // subStates 31 and 32 take paging keys; while
                                        // script-opened pages auto-advance, only 512 or 16 end
                                        // them and resume the script at the following op.
                                        if (subState != 31 && (subState != 32 || subMenuOpen)) {
                                            if (subState == 32 && subMenuOpen) {
                                                if (pressedKey != 512 && pressedKey != 16) {
                                                    break;
                                                }
                                                subMenuOpen = false;
                                                setState(5, 12);
                                                scriptPos++;
                                                scriptBusy = false;
                                                handled = true;
                                                break;
                                            }
                                            // The dialog subStates 33 to 38 share handleDialogKey.
                                            if (subState != 34 && subState != 38 && subState != 33 && subState != 36 && subState != 35 && subState != 37) {
                                                break;
                                            }
                                            handled = handleDialogKey(pressedKey);
                                            break;
                                        }
                                        handled = handleInfoKey(pressedKey);
                                        break;
                                    case 5:
                                        // During a fade only the pause and demo keys count.
                                        if (fading && subState != 14 && subState != 16) {
                                            if (pressedKey == 512) {
                                                setState(6, 40);
                                                handled = true;
                                            }
                                            if (pressedKey == 256) {
                                                if (demoMode) {
                                                    setState(6, 46);
                                                }
                                                handled = true;
                                            }
                                            break;
                                        }
                                        if (subState == 12) {
                                            if (!flashActive) {
                                                handled = player.handleKey(pressedKey);
                                            }
                                            break;
                                        }
                                        if (subState == 14) {
                                            handled = handleChoiceKey(pressedKey);
                                            if (pressedKey == 256) {
                                                if (demoMode) {
                                                    setState(6, 46);
                                                }
                                                handled = true;
                                            }
                                            if (pressedKey == 512) {
                                                setState(6, 40);
                                                handled = true;
                                            }
                                            // Select or code 64 in a dialog turns the page or, on
                                            // the last page, finishes it so script op 6 can
                                            // continue.
                                            if (!handled && (pressedKey == 16 || pressedKey == 64)) {
                                                if (!TextUtil.hasMore) {
                                                    menuDone = true;
                                                } else {
                                                    TextUtil.turnPage((byte) 1);
                                                }
                                                clearKeys();
                                            }
                                            break;
                                        }
                                        if (subState == 17) {
                                            handled = handleAimKey(pressedKey);
                                            break;
                                        }
                                        if (subState == 16) {
                                            boolean mapHandled = true;
                                            // The message screen drops keys while its bar fills.
                                            if (menuState == 0 && isLoading) {
                                                clearKeys();
                                                mapHandled = false;
                                            } else {
                                                switch (pressedKey) {
                                                    case 4:
                                                        if (menuState == 0) {
                                                            redrawMiddle = true;
                                                            TextUtil.turnPage((byte) 0);
                                                        }
                                                        break;
                                                    case 8:
                                                        if (menuState == 0) {
                                                            redrawMiddle = true;
                                                            TextUtil.turnPage((byte) 1);
                                                        }
                                                        break;
                                                    case 16:
                                                        if (menuState == 0) {
                                                            if (TextUtil.hasMore) {
                                                                redrawMiddle = true;
                                                                TextUtil.turnPage((byte) 1);
                                                            } else {
                                                                setState(5, 12);
                                                                menuItems = null;
                                                                TextUtil.pageLines = null;
                                                                menuDone = true;
                                                                playSound((byte) 4, false);
                                                            }
                                                        } else if (menuState == 1) {
                                                            // On the node map, select is taken only after the
                                                            // pulse has finished and the grid shows; it starts
                                                            // the selected node's action or, with none selected,
                                                            // finishes the op.
                                                            if (animCounter == 10 && phase == 2) {
                                                                setState(5, 12);
                                                                if (selectedNode > -1) {
                                                                    player.setAction(selectedNode, (byte) 4);
                                                                } else {
                                                                    menuDone = true;
                                                                }
                                                            }
                                                        } else if (menuState == 3) {
                                                            // Confirming the map view (menuState 3) starts the
                                                            // puzzle; 512 returns to play.
                                                            LexMIDlet.canvas.setState(5, 19);
                                                        }
                                                        clearKeys();
                                                        break;
                                                    case 512:
                                                        if (menuState == 3) {
                                                            LexMIDlet.canvas.setState(5, 12);
                                                        }
                                                        clearKeys();
                                                        break;
                                                    default:
                                                        mapHandled = false;
                                                        break;
                                                }
                                            }
                                            handled = mapHandled;
                                            break;
                                        }
                                        if (subState == 19) {
                                            boolean puzzleHandled = true;
                                            int dx = 0;
                                            int dy = 0;
                                            switch (pressedKey) {
                                                case 1:
                                                    dx = -1;
                                                    break;
                                                case 2:
                                                    dx = 1;
                                                    break;
                                                case 4:
                                                    dy = -1;
                                                    break;
                                                case 8:
                                                    dy = 1;
                                                    break;
                                                case 512:
                                                    LexMIDlet.canvas.setState(5, 12);
                                                    clearKeys();
                                                    break;
                                                default:
                                                    puzzleHandled = false;
                                                    break;
                                            }
                                            if (dx != 0 || dy != 0) {
                                                // Moves stay inside the square grid. Stepping onto a
                                                // hole rebuilds the puzzle with the same size,
                                                // colors and hole count; otherwise the cell being
                                                // left advances to its next color, wrapping at
                                                // puzzleMax, so with two colors each move flips the
                                                // cell left behind.
                                                if (curRow + dx > -1 && curRow + dx < puzzleGrid.length && curCol + dy > -1
                                                        && curCol + dy < puzzleGrid.length) {
                                                    if (puzzleGrid[curRow + dx][curCol + dy] == -1) {
                                                        initPuzzle(puzzleGrid.length, puzzleMax, puzzleMoves);
                                                        dx = 0;
                                                        dy = 0;
                                                    } else if (!puzzleSolved) {
                                                        puzzleGrid[curRow][curCol]++;
                                                        if (puzzleGrid[curRow][curCol] >= puzzleMax) {
                                                            puzzleGrid[curRow][curCol] = 0;
                                                        }
                                                    }
                                                    prevRow = curRow;
                                                    prevCol = curCol;
                                                    curRow += dx;
                                                    curCol += dy;
                                                    if (!puzzleSolved) {
                                                        puzzleFlash = 2;
                                                    }
                                                }
                                                // Solved when every cell holds puzzleMax - 1 or a
                                                // hole; after that moves no longer change cells. The
                                                // check runs after any direction key, including one
                                                // blocked at the edge.
                                                if (!puzzleSolved) {
                                                    puzzleSolved = true;
                                                    for (int row = 0; row < puzzleGrid.length; row++) {
                                                        for (int col = 0; col < puzzleGrid.length; col++) {
                                                            if (puzzleGrid[row][col] != puzzleMax - 1 && puzzleGrid[row][col] != -1) {
                                                                puzzleSolved = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            handled = puzzleHandled;
                                        }
                                        break;
                                    case 6:
                                        if (subState == 40) {
                                            handled = handleScrollMenuKey(pressedKey);
                                            break;
                                        }
                                        if (subState == 41) {
                                            handled = handleInfoKey(pressedKey);
                                            break;
                                        }
                                        if (subState != 43 && subState != 42 && subState != 44 && subState != 45 && subState != 47) {
                                            if (subState == 46) {
                                                handled = handleChoiceKey(pressedKey);
                                            }
                                            break;
                                        }
                                        handled = handleDialogKey(pressedKey);
                                        break;
                                    case 9:
                                    case 10:
                                        handled = handleDialogKey(pressedKey);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Handled keys are consumed; unhandled ones stay in pressedKey.
                            if (handled) {
                                pressedKey = -1;
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            if (heldKey == -1) {
                                holdFrames = 0;
                            } else {
                                holdFrames++;
                            }
                            // Updates run only when not frozen; a frozen game, as on the pause
                            // screen, animates just its dialog panel.
                            if (!frozen) {
                                switch (screen) {
                                    case 2:
                                        // Loading runs inside this frame, then the sound menu
                                        // opens.
                                        loadResources();
                                        setState(10, -1);
                                        break;
                                    case 3:
                                        runScript();
                                        if (hudVisible) {
                                            updateIntro();
                                        }
                                        break;
                                    case 4:
                                        // On the menu screen the camera keeps panning behind the
                                        // rotating menu and info pages; the dialog subStates
                                        // animate their panel instead.
                                        if (subState != 33 && subState != 34 && subState != 35 && subState != 36 && subState != 37 && subState != 38) {
                                            cameraMoving = moveCamera();
                                            if (viewX >> 4 != lastViewX >> 4 || viewY >> 4 != lastViewY >> 4) {
                                                scrollChunks();
                                            }
                                            lastViewX = viewX;
                                            lastViewY = viewY;
                                            // Script-opened pages advance every 31 frames, about 3
                                            // s at 100 ms; from the last page the script resumes
                                            // at the next op, and handleInfoKey(8) then changes
                                            // nothing.
                                            if (subState == 32 && subMenuOpen && ++menuTick > 30) {
                                                if (menuIndex == menuMax) {
                                                    subMenuOpen = false;
                                                    setState(5, 12);
                                                    scriptPos++;
                                                    scriptBusy = false;
                                                }
                                                handleInfoKey(8);
                                                menuTick = 0;
                                            }
                                            break;
                                        }
                                        updatePanel();
                                        break;
                                    case 5:
                                        if (subState == 18) {
                                            updatePanel();
                                        }
                                        runScript();
                                        if (hudVisible) {
                                            updateGame();
                                        }
                                        if (scriptWaiting) {
                                            waitTicks++;
                                        }
                                        break;
                                    case 9:
                                    case 10:
                                        updatePanel();
                                        break;
                                    case 11:
                                        runScript();
                                        break;
                                    default:
                                        break;
                                }
                                frameCount++;
                            } else {
                                switch (screen) {
                                    case 6:
                                        if (subState != 42 && subState != 43 && subState != 44 && subState != 45 && subState != 47) {
                                            break;
                                        }
                                        updatePanel();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception ex) {
                        }
                        repaint();
                        serviceRepaints();
                        // Garbage is collected every 16 frames.
                        if ((frameCount & 0xf) == 15) {
                            System.gc();
                        }
                        // Busy-waits with yield until the frame has lasted frameMillis; a slow
                        // frame gets no wait.
                        while (System.currentTimeMillis() - frameStart < frameMillis) {
                            Thread.yield();
                        }
                    } else {
                        Thread.sleep(100L);
                    }
                }
            } catch (Exception ex) {
            }
        } else if (Thread.currentThread() == introThread) {
            // introRunning is cleared by setState on entering screens 3, 8 or 9.
            while (introRunning) {
                long start = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                while (System.currentTimeMillis() - start < 100L) {
                    Thread.yield();
                }
            }
        } else if (Thread.currentThread() == soundThread) {
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {
            }
            playSound((byte) 1, true);
        }
        // Each thread reaches this check; it destroys the MIDlet only after quit or setState(8)
        // has cleared running.
        if (!running) {
            LexMIDlet.instance.destroyApp(true);
            LexMIDlet.instance.notifyDestroyed();
        }
    }

    /**
     * Writes record 0 as four bytes and record 1 as three little-endian ints. The saved checkpoint
     * is scriptPos + 1, so a resume starts after the op that saved (script op 12 calls this while
     * scriptPos points at it): scriptPos 41 stores 42 as bytes 42, 0, 0, 0.
     */
    private final void saveSettings(boolean settings, boolean progress) {
        if (settings) {
            TextUtil.saveRecord(new byte[]{soundEnabled ? (byte) 1 : (byte) 0, soundOn ? (byte) 1 : (byte) 0, TextUtil.language, (byte) volume}, 0);
        }
        if (progress) {
            checkpoint = scriptPos + 1;
            int[] values = {scriptPos + 1, World.targetX, World.targetY};
            byte[] record = new byte[values.length << 2];
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < 4; j++) {
                    record[(i << 2) + j] = (byte) (values[i] >> (j << 3));
                }
            }
            TextUtil.saveRecord(record, 1);
        }
    }

    /**
     * Labels are script ops of type 14 whose first operand equals the label; the search starts at
     * from and takes the first match, leaving scriptPos unchanged when there is none. A type-14 op
     * is also a command, so landing on a label runs that command: label 8 switches to play, while
     * values with no case, such as 10, fall through to the next op.
     */
    public static void jumpToLabel(int from, int label) {
        for (int i = from; i < scripts.length; i++) {
            if (scriptTypes[i] == 14 && (scripts[i][0] & 0xff) == label) {
                scriptPos = i;
                scriptBusy = false;
                return;
            }
        }
    }

    /**
     * Executes script ops from scriptPos. An op either finishes in one call, after which the
     * position advances and runScript calls itself for the next op in the same frame, or sets
     * scriptBusy and is called again on later frames until it clears it. Two operand bytes form a
     * little-endian 16-bit value. Running past the last op opens the main menu.
     */
    private void runScript() {
        scriptWaiting = false;
        System.out.println("m_scriptPos = " + scriptPos);
        System.out.println("m_scriptType[m_scriptPos] = " + scriptTypes[scriptPos]);
        try {
            script: switch (scriptTypes[scriptPos]) {
                // Op 0 loads the map with the given id, the matching level data, and resets the
                // world flags.
                case 0:
                    loadMap(scripts[scriptPos][0]);
                    PlayerController.loadLevel(scripts[scriptPos][0]);
                    World.flagTable = null;
                    World.reset();
                    break;
                case 1: {
                    // Op 1 places the world target at (x, y) from two 16-bit operands and starts
                    // the action given by operands 4 and 5.
                    int x = (scripts[scriptPos][0] & 0xff) + ((scripts[scriptPos][1] & 0xff) << 8);
                    int y = (scripts[scriptPos][2] & 0xff) + ((scripts[scriptPos][3] & 0xff) << 8);
                    World.targetX = x;
                    World.targetY = y;
                    PlayerController.state = 1;
                    World.moved = true;
                    player.setAction(scripts[scriptPos][4], scripts[scriptPos][5]);
                    break;
                }
                case 2: {
                    // Center the view on a point, clamped to the map.
                    int x = (scripts[scriptPos][0] & 0xff) + ((scripts[scriptPos][1] & 0xff) << 8);
                    int y = (scripts[scriptPos][2] & 0xff) + ((scripts[scriptPos][3] & 0xff) << 8);
                    int mapW = mapCols << 4;
                    int mapH = mapRows << 4;
                    viewX = x - centerX;
                    viewY = y - centerY;
                    // The pan target is set to the point too, so the camera keeps it centered on
                    // the next frame; in aim mode the marker moves there as well.
                    panTargetX = x;
                    panTargetY = y;
                    if (cameraMode != -1) {
                        PlayerController.mapMarkerX = x;
                        PlayerController.mapMarkerY = y;
                    }
                    if (viewX < 0) {
                        viewX = 0;
                    }
                    if (viewY < 0) {
                        viewY = 0;
                    }
                    if (viewX + width > mapW) {
                        viewX -= viewX + width - mapW;
                    }
                    if (viewY + height > mapH) {
                        viewY -= viewY + height - mapH;
                    }
                    World.offsetX = viewX;
                    World.offsetY = viewY;
                    break;
                }
                // Op 3 pans to a point and waits for the camera to stop, stepping the shake
                // schedule meanwhile.
                case 3:
                    if (!scriptBusy) {
                        setPanTarget((scripts[scriptPos][0] & 0xff) + ((scripts[scriptPos][1] & 0xff) << 8),
                                (scripts[scriptPos][2] & 0xff) + ((scripts[scriptPos][3] & 0xff) << 8));
                        scriptBusy = true;
                        break;
                    }
                    if (shakeData != null) {
                        advanceShake();
                    }
                    if (!cameraMoving) {
                        scriptBusy = false;
                    }
                    break;
                // Op 4 leaves aim mode and closes the fade bars 4 pixels per frame up to 30, eight
                // frames; op 5 opens them again from 30 until below 1.
                case 4:
                    if (!scriptBusy) {
                        scriptBusy = true;
                        fadeHeight = 0;
                        fading = true;
                        leaveAiming();
                        clearKeys();
                        break;
                    }
                    if ((fadeHeight += 4) > 30) {
                        fadeHeight = 30;
                        scriptBusy = false;
                    }
                    break;
                case 5:
                    if (!scriptBusy) {
                        scriptBusy = true;
                        fadeHeight = 30;
                        break;
                    }
                    if ((fadeHeight -= 4) < 1) {
                        scriptBusy = false;
                        fading = false;
                        fadeDone = false;
                    }
                    break;
                // Op 6 shows a dialog whose text id, portrait and panel position come from the
                // operands; it waits for menuDone and stays in the dialog subState when the next
                // op is another dialog.
                case 6:
                    if (!scriptBusy) {
                        dialogTextId = (scripts[scriptPos][0] & 0xff) + ((scripts[scriptPos][1] & 0xff) << 8);
                        dialogChoice = scripts[scriptPos][2];
                        hudMode = scripts[scriptPos][3];
                        TextUtil.layoutText(dialogTextId, width - 40, 39, (byte) 2);
                        if (!scriptIsDialog) {
                            playSound((byte) 2, false);
                        }
                        leaveAiming();
                        setState(5, 14);
                        scriptBusy = true;
                        menuDone = false;
                        break;
                    }
                    if (menuDone) {
                        scriptBusy = false;
                        if (scriptTypes[scriptPos + 1] != 6) {
                            setState(5, 12);
                        }
                    }
                    break;
                // Op 7 starts a mini-game; kind 3 enters aim mode (subState 17), the others plain
                // play.
                case 7:
                    lastState = scripts[scriptPos][0];
                    startMiniGame(lastState);
                    if (lastState == 3) {
                        cameraMode = 1;
                        setState(5, 17);
                        break;
                    }
                    cameraMode = -1;
                    setState(5, 12);
                    break;
                // Op 8 starts an action and continues on the next frame.
                case 8:
                    if (!scriptBusy) {
                        player.beginAction(scripts[scriptPos][0]);
                        scriptBusy = true;
                        break;
                    }
                    scriptWaiting = true;
                    scriptBusy = false;
                    break;
                // Op 9 sets an action with a side operand; -1 keeps the current World.viewSide.
                case 9: {
                    byte side;
                    if ((side = scripts[scriptPos][1]) == -1) {
                        side = World.viewSide;
                    }
                    player.setAction(scripts[scriptPos][0], side);
                    break;
                }
                // Op 12 saves settings and progress and shows the banner, except in demo mode.
                case 12:
                    if (!demoMode) {
                        flashFrames = 15;
                        saveSettings(true, true);
                    }
                    break;
                // Op 14 is a command or label: on its first call commands 0, 1, 3, 4, 14, 15, and
                // 16 in demo mode keep it busy, the others finish at once.
                case 14: {
                    byte command = scripts[scriptPos][0];
                    if (!scriptBusy) {
                        switch (command) {
                            // Commands 0 and 1 open the main menu and the subState 18 box and
                            // leave the op busy; the second-call switch does not clear them, so
                            // the script moves on through jumpToLabel or screen 11, which reset
                            // scriptBusy.
                            case 0:
                                setState(4, 30);
                                scriptBusy = true;
                                break script;
                            case 1:
                                setState(5, 18);
                                scriptBusy = true;
                                break script;
                            // Command 2 restarts the intro at label 10.
                            case 2:
                                jumpToLabel(0, 10);
                                setState(3, 12);
                                break;
                            // Commands 3 and 4 wait one frame.
                            case 3:
                                scriptBusy = true;
                                break script;
                            case 4:
                                scriptBusy = true;
                                break script;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                cameraMode = -1;
                                setState(5, 12);
                                break;
                            case 9:
                                player.resetState();
                                break;
                            case 11:
                                scriptBusy = false;
                                break script;
                            // Command 14 opens the auto-advancing option pages; run resumes the
                            // script after the last page.
                            case 14:
                                TextUtil.layoutText(0, width - (width >> 2) - 6, (height >> 1) - 20 - 3, (byte) 2);
                                subMenuOpen = true;
                                menuTick = 0;
                                setState(4, 32);
                                scriptBusy = true;
                                break script;
                            // Command 15 shows the banner until --flashTimer goes below 0, 36
                            // later frames.
                            case 15:
                                flashActive = true;
                                scriptBusy = true;
                                flashTimer = 35;
                                break script;
                            // Command 16 opens the demo panel in demo mode; its second call jumps
                            // to label 0.
                            case 16:
                                if (demoMode) {
                                    setState(6, 46);
                                    scriptBusy = true;
                                }
                                break script;
                            default:
                                break;
                        }
                        scriptBusy = false;
                        break;
                    }
                    switch (command) {
                        case 3:
                        case 4:
                            scriptBusy = false;
                            break;
                        case 15:
                            if (--flashTimer < 0) {
                                scriptBusy = false;
                            }
                            break;
                        case 16:
                            if (demoMode) {
                                jumpToLabel(0, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Op 17 waits for flags: the first half of the operands are flag indices and the
                // second half expected values, so {2, 5, 1, 0} waits for flag 2 to be 1 and flag 5
                // to be 0.
                case 17: {
                    if (!scriptBusy) {
                        scriptTemp = scripts[scriptPos];
                        scriptBusy = true;
                        break;
                    }
                    // Wait until every listed flag holds its expected value.
                    byte matched = 0;
                    for (int i = 0; i < scriptTemp.length >> 1; i++) {
                        if (World.flagTable[scriptTemp[i]][1] == scriptTemp[i + (scriptTemp.length >> 1)]) {
                            matched++;
                        }
                    }
                    if (matched == scriptTemp.length >> 1) {
                        scriptBusy = false;
                    }
                    break;
                }
                // Op 18 clears keys and waits: with operand 10 it takes ten further calls.
                case 18:
                    if (!scriptBusy) {
                        clearKeys();
                        scriptBusy = true;
                        (scriptTemp = new byte[1])[0] = scripts[scriptPos][0];
                        break;
                    }
                    scriptWaiting = true;
                    scriptTemp[0]--;
                    if (scriptTemp[0] < 1) {
                        scriptBusy = false;
                    }
                    break;
                case 19:
                    snapCamera();
                    break;
                case 21:
                    hudVisible = false;
                    break;
                case 22:
                    if (!scriptBusy) {
                        renderChunks();
                        scriptBusy = true;
                        break;
                    }
                    hudVisible = true;
                    scriptBusy = false;
                    break;
                case 23:
                    if (!scriptBusy) {
                        setPanTarget(-1, -1);
                        scriptBusy = true;
                        break;
                    }
                    if (shakeData != null) {
                        advanceShake();
                    }
                    if (!cameraMoving) {
                        scriptBusy = false;
                    }
                    break;
                // Op 24 waits up to 80 frames for World.lastEvent to match one of operands 1
                // onward. A match ends the op three frames later; a timeout moves scriptPos back
                // by operand 0 and the common advance adds one, so operand 4 at position 20
                // resumes at 17.
                case 24:
                    if (!scriptBusy) {
                        scriptBusy = true;
                        (scriptTemp = new byte[2])[0] = -1;
                        scriptTemp[1] = 80;
                        break;
                    }
                    scriptWaiting = true;
                    scriptTemp[1]--;
                    if (scriptTemp[1] < 1) {
                        scriptPos -= scripts[scriptPos][0];
                        scriptBusy = false;
                    }
                    if (scriptTemp[0] == -1) {
                        for (int i = 1; i < scripts[scriptPos].length; i++) {
                            if (World.lastEvent == scripts[scriptPos][i]) {
                                scriptTemp[0] = 3;
                            }
                        }
                    }
                    if (scriptTemp[0] > 0) {
                        scriptTemp[0]--;
                        break;
                    }
                    if (scriptTemp[0] == 0) {
                        scriptBusy = false;
                    }
                    break;
                // Op 25 shakes for the operand's number of frames and waits until shakeRemaining
                // reaches -1.
                case 25:
                    if (!scriptBusy) {
                        shakeRemaining = scripts[scriptPos][0] & 0xff;
                        scriptBusy = true;
                        break;
                    }
                    if (shakeRemaining < 0) {
                        scriptBusy = false;
                    }
                    break;
                // Op 26 copies its operands as countdowns for updateIntro.
                case 26:
                    if (!scriptBusy) {
                        effectBytes = new byte[scripts[scriptPos].length];
                        for (int i = 0; i < effectBytes.length; i++) {
                            effectBytes[i] = scripts[scriptPos][i];
                        }
                        effectIndex = 0;
                        scriptBusy = false;
                    }
                    break;
                // Op 27 installs a shake schedule; op 28 removes it together with the step limit.
                case 27:
                    shakeData = new byte[scripts[scriptPos].length];
                    for (int i = 0; i < shakeData.length; i++) {
                        shakeData[i] = scripts[scriptPos][i];
                    }
                    shakeIndex = 0;
                    break;
                case 28:
                    maxStep = -1;
                    shakeData = null;
                    break;
                // Op 29 leaves aim mode and flickers the world white on N odd frames.
                case 29:
                    if (!scriptBusy) {
                        leaveAiming();
                        (scriptTemp = new byte[1])[0] = scripts[scriptPos][0];
                        scriptBusy = true;
                        break;
                    }
                    if ((frameCount & 1) == 1) {
                        hideWorld = true;
                        scriptTemp[0]--;
                    } else {
                        hideWorld = false;
                    }
                    if (scriptTemp[0] < 1) {
                        scriptBusy = false;
                        hideWorld = false;
                    }
                    break;
                // Op 30 opens the message or node-map screen; menuState is set before setState(5,
                // 16) because that call branches on it, and for the node map phase 2 is forced
                // afterwards so the grid shows at once.
                case 30:
                    if (!scriptBusy) {
                        messageId = (scripts[scriptPos][0] & 0xff) + ((scripts[scriptPos][1] & 0xff) << 8);
                        menuState = (byte) ((scripts[scriptPos][2] & 0xff) + ((scripts[scriptPos][3] & 0xff) << 8));
                        setState(5, 16);
                        if (menuState == 1) {
                            phase = 2;
                            selectedNode = -1;
                        }
                        scriptBusy = true;
                        menuDone = false;
                        break;
                    }
                    if (menuDone) {
                        scriptBusy = false;
                    }
                    break;
                case 33:
                    World.flagTable = null;
                    scriptBusy = false;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        // Records whether this op was a dialog before the position moves, so the next op 6 knows
        // whether to play its sound.
        if (scriptTypes[scriptPos] == 6) {
            scriptIsDialog = true;
        } else {
            scriptIsDialog = false;
        }
        // A finished op advances the position, skips the next paint and runs the next op at once,
        // so a chain of instant ops completes within one frame.
        if (!scriptBusy) {
            scriptPos++;
            paintEnabled = false;
            if (scriptPos >= scripts.length) {
                setState(4, 30);
                return;
            }
            runScript();
        }
    }

    /**
     * Writes a tile into the map and redraws its 16x16 cell in the chunk buffer that shows it. The
     * grid position is the screen position minus the grid offset: viewX 100, scrollDX -4 and
     * worldX 180 give grid x 84, chunk column 1, cell 1. The map is written before drawing, so an
     * off-grid position, which throws, still changes the map.
     */
    public final void setTile(int worldX, int worldY, byte tile) {
        int sx = worldX - viewX - scrollDX;
        int sy;
        int slot = (sy = worldY - viewY - scrollDY) / 64 * chunkCols + sx / 64;
        int cx = sx % 64 >> 4;
        int cy = sy % 64 >> 4;
        try {
            int idx = (worldX >> 4) + (worldY >> 4) * mapCols;
            mapTiles[idx] = tile;
            drawTileCell(chunkGraphics[chunkOrder[slot]], cx, cy, tile);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the selected language and saves; on the language subStates 36 and 45, choosing the
     * current language skips the save.
     */
    private final void applyLanguage() {
        if (subState != 45 && subState != 36 || menuSel != TextUtil.language) {
            TextUtil.language = menuSel;
            saveSettings(true, false);
        }
    }

    /**
     * Entry 0 enables sound; any other entry disables it and stops playback. The setting is saved
     * either way.
     */
    private final void applySound() {
        if (menuSel == 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
            stopSound();
        }
        saveSettings(true, false);
    }

    /**
     * Switches screen and subState and runs their entry actions. Screen actions run only when the
     * screen changes, and subState actions only when it changes and newSubState is not -1, so
     * setState(screen, -1) keeps the subState and repeating the current values does nothing.
     * Several cases chain into another setState; frozen is never cleared here, so resume paths
     * clear it themselves.
     */
    public final void setState(int newScreen, int newSubState) {
        boolean screenChanged = false;
        if (screen != newScreen) {
            screen = (byte) newScreen;
            screenChanged = true;
        }
        if (screenChanged) {
            switch (screen) {
                case 2:
                    loadProgress = 0;
                    break;
                case 3:
                    introRunning = false;
                    hudVisible = false;
                    if (!useAltMusic) {
                        playSound((byte) 0, true);
                    } else {
                        playSound((byte) 1, true);
                    }
                    useAltMusic = false;
                    break;
                case 4:
                    flashActive = false;
                    hudVisible = false;
                    if (waitIntro) {
                        waitIntro = false;
                    }
                    hudVisible = true;
                    menuBgImages = null;
                    loadSettings(true, false);
                    // The menu list depends on the mode: the demo lists first, then a list with
                    // the resume entry when the checkpoint is ahead of the current script
                    // position, else the plain list.
                    if (demoMode && !gamesMode) {
                        pendingMenu = demoMenu;
                        break;
                    }
                    if (demoMode && gamesMode) {
                        pendingMenu = demoGamesMenu;
                        break;
                    }
                    if (checkpoint > scriptPos) {
                        if (gamesMode) {
                            pendingMenu = gamesResumeMenu;
                            break;
                        }
                        pendingMenu = resumeMenu;
                        break;
                    }
                    if (gamesMode) {
                        pendingMenu = gamesMenu;
                        break;
                    }
                    pendingMenu = mainMenu;
                    break;
                // Entering play stops the menu music and collects garbage.
                case 5:
                    System.gc();
                    stopSound();
                    break;
                // Pause freezes updates; sound is left alone when hideNotify has already handled
                // it.
                case 6:
                    if (!wasHidden) {
                        stopSound();
                    }
                    frozen = true;
                    break;
                case 8:
                    stopSound();
                    running = false;
                    introRunning = false;
                    break;
                // The language menu shows only on a first run without a forced language; otherwise
                // the sound menu follows directly.
                case 9:
                    introRunning = false;
                    if (introDone && !singleLanguage) {
                        openMenu(languageMenu, 0, false);
                        break;
                    }
                    setState(10, -1);
                    break;
                case 10:
                    openMenu(soundMenu, 0, false);
                    break;
                // Screen 11 restarts from the saved checkpoint: world and player reset, progress
                // reloaded, then play from scriptPos = checkpoint.
                case 11:
                    maxStep = -1;
                    shakeData = null;
                    World.flagTable = null;
                    World.reset();
                    PlayerController.reset();
                    loadSettings(false, true);
                    scriptPos = checkpoint;
                    scriptBusy = false;
                    fading = false;
                    stopSound();
                    setState(5, 12);
                    break;
                default:
                    break;
            }
        }
        boolean subChanged = false;
        if (subState != newSubState && newSubState != -1) {
            subState = (byte) newSubState;
            subChanged = true;
        }
        if (subChanged) {
            switch (subState) {
                // subState 11 starts over at script label 11 with a reset player and world flags.
                case 11:
                    soundOn = false;
                    scriptBusy = false;
                    hudVisible = false;
                    fading = false;
                    jumpToLabel(0, 11);
                    PlayerController.reset();
                    World.flagTable = null;
                    setState(5, 12);
                    return;
                case 12:
                    return;
                case 14:
                    dialogOpen = false;
                    TextUtil.layoutText(dialogTextId, width - 40, 39, (byte) 2);
                    return;
                case 15:
                    setState(5, 12);
                    return;
                // Entering the message or map screen redraws all bands; menuState 0 starts the
                // loading bar with text 1 and lays out messageId, the other states start the bar
                // phases with text 4.
                case 16:
                    clearKeys();
                    redrawTop = true;
                    redrawBottom = true;
                    redrawMiddle = true;
                    animCounter = 0;
                    if (menuState == 0) {
                        isLoading = true;
                        menuItems = TextUtil.wrapLines((byte) 1, 1, 116);
                        TextUtil.layoutText(messageId, 120, 52, (byte) 2);
                        playSound((byte) 3, false);
                        return;
                    }
                    phase = 0;
                    menuItems = TextUtil.wrapLines((byte) 1, 4, width - 40);
                    return;
                // Aiming starts with the pan target at the current anchor so the camera holds
                // still, and the chunks are redrawn.
                case 17:
                    panTargetX = targetX;
                    panTargetY = targetY;
                    renderChunks();
                    return;
                case 18:
                    needsRedraw = true;
                    openMenu(infoMenu, 0, false);
                    return;
                case 19:
                    redrawMiddle = true;
                    redrawTop = true;
                    redrawBottom = true;
                    // Puzzle of 6 by 6 cells with 2 colors and 1 to 3 holes.
                    initPuzzle(6, 2, Math.abs(rng.nextInt() % 3) + 1);
                    break;
                case 30:
                    menuTitles = null;
                    menuItems = null;
                    unlocked = false;
                    // Main menu band: barY is three quarters of the height less 30 (126 on a
                    // 208-pixel screen) and barX one sixth of the width (29 at 176, leaving 118
                    // between). Music restarts unless track 0 or 1 is current.
                    slideLevel = 14;
                    barY = (height >> 2) * 3 - 10 - 20;
                    barX = width / 6;
                    barWidth = width - (barX << 1);
                    scrollRows = pendingMenu;
                    if (currentTrack != 1 && currentTrack != 0) {
                        playSound((byte) 1, true);
                    }
                    needsFullRedraw = true;
                    return;
                case 31:
                case 41:
                    menuMax = (byte) (mainMenuIds.length - 1);
                    menuIndex = 0;
                    menuTitles = TextUtil.wrapLines((byte) 0, mainMenuIds[menuIndex][0], width - 20);
                    menuItems = TextUtil.wrapLines((byte) 2, mainMenuIds[menuIndex][1], width - 20);
                    if (screen == 4) {
                        needsFullRedraw = true;
                        return;
                    }
                    needsRedraw = true;
                    return;
                case 32:
                    menuMax = (byte) (optionMenuIds.length - 1);
                    menuIndex = 0;
                    menuTitles = TextUtil.wrapLines((byte) 0, optionMenuIds[menuIndex][0], width - 20);
                    menuItems = TextUtil.wrapLines((byte) 2, optionMenuIds[menuIndex][1], width - 20);
                    if (subMenuOpen) {
                        playSound((byte) 0, false);
                    }
                    needsFullRedraw = true;
                    return;
                case 33:
                case 42:
                    // The settings list depends on singleLanguage and volumeMode; updatePanel's
                    // menuSel tests follow the same order.
                    if (!singleLanguage) {
                        if (volumeMode) {
                            openMenu(volumeOptions, 0, false);
                            break;
                        }
                        openMenu(plainOptions, 0, false);
                        return;
                    }
                    if (volumeMode) {
                        openMenu(singleVolumeOptions, 0, false);
                        break;
                    }
                    openMenu(singleOptions, 0, false);
                    return;
                case 34:
                case 43:
                    openMenu(confirmMenu, 1, true);
                    return;
                case 35:
                case 44:
                    openMenu(soundMenu, soundEnabled ? 0 : 1, false);
                    return;
                case 36:
                case 45:
                    openMenu(languageMenu, TextUtil.language, false);
                    return;
                case 37:
                case 47:
                    // The volume panel has no entries and a fixed target height of 100.
                    panelTarget = 100;
                    menuItemIds = null;
                    menuSel = 0;
                    panelHeight = 1;
                    panelOpening = true;
                    if (screen == 4) {
                        needsFullRedraw = true;
                        return;
                    }
                    needsRedraw = true;
                    return;
                case 38:
                    openMenu(confirmMenu, 1, true);
                    return;
                case 40:
                    menuTitles = null;
                    menuItems = null;
                    unlocked = false;
                    slideLevel = 14;
                    // The pause band is centered using the current barInner.
                    barY = (height - barInner) >> 1;
                    barX = width / 6;
                    barWidth = width - (barX << 1);
                    scrollRows = pauseMenu;
                    needsRedraw = true;
                    return;
                case 46: {
                    // The demo panel shows the property text of the current language.
                    dialogOpen = true;
                    String text = demoTexts[TextUtil.language];
                    demoText = text;
                    TextUtil.layoutString(text, width - 40, 39, (byte) 2);
                    needsRedraw = true;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fills a size by size grid with random colors 0 to colors - 1, punches the given number of
     * distinct holes away from the border, and puts the cursor, and the previous cell, on a random
     * non-hole cell.
     */
    private static void initPuzzle(int size, int colors, int holes) {
        try {
            puzzleGrid = new byte[size][size];
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    puzzleGrid[row][col] = (byte) Math.abs(rng.nextInt() % colors);
                }
            }
            int hx = 0;
            int hy = 0;
            for (int h = 0; h < holes; h++) {
                boolean placed = false;
                while (!placed) {
                    // Hole coordinates run from 1 to size - 2, so 1 to 4 for size 6.
                    hx = 1 + Math.abs(rng.nextInt() % (size - 2));
                    hy = 1 + Math.abs(rng.nextInt() % (size - 2));
                    if (puzzleGrid[hx][hy] != -1) {
                        placed = true;
                    }
                }
                puzzleGrid[hx][hy] = -1;
            }
            boolean started = false;
            while (!started) {
                int sx = Math.abs(rng.nextInt() % size);
                int sy = Math.abs(rng.nextInt() % size);
                if (puzzleGrid[sx][sy] != -1) {
                    started = true;
                    curRow = (byte) sx;
                    curCol = (byte) sy;
                    prevRow = (byte) sx;
                    prevCol = (byte) sy;
                }
            }
            puzzleMax = (byte) colors;
            // puzzleMoves keeps the hole count for a rebuild after stepping into a hole.
            puzzleMoves = (byte) holes;
            puzzleSolved = false;
            puzzleDirty = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the pause when the canvas shows again, except while loading. The first show after a
     * key press or hide also adds puzzleTicks to timer and, during play, switches to the pause
     * menu; the message screen only redraws its bands, the info box redraws, and the puzzle marks
     * its decorations for redraw before pausing. On the menu screen it redraws and, with sound on,
     * starts the music thread.
     */
    protected final void showNotify() {
        if (screen == 2) {
            return;
        }
        paused = false;
        if (shown) {
            return;
        }
        shown = true;
        paused = false;
        timer += puzzleTicks;
        if (screen == 5) {
            switch (subState) {
                case 16:
                    break;
                case 18:
                    needsBgRedraw = true;
                    needsRedraw = true;
                    return;
                case 19:
                    puzzleDirty = true;
                    setState(6, 40);
                    break;
                default:
                    setState(6, 40);
                    return;
            }
            redrawTop = true;
            redrawBottom = true;
            redrawMiddle = true;
        } else {
            if (screen == 6) {
                needsRedraw = true;
                return;
            }
            if (screen == 4) {
                needsFullRedraw = true;
                if (soundEnabled) {
                    (soundThread = new Thread(this)).start();
                }
            }
        }
    }

    /**
     * Picks oddColor for odd values and evenColor for even ones.
     */
    public static void setBlinkColor(Graphics g, int oddColor, int evenColor, int value, int unused) {
        if ((value & 1) == 1) {
            g.setColor(oddColor);
            return;
        }
        g.setColor(evenColor);
    }

    /**
     * Leaves aim mode for plain play, recentering the view and redrawing the chunks since
     * snapCamera leaves the buffers untouched; outside aim mode it does nothing.
     */
    private void leaveAiming() {
        if (screen == 5 && subState == 17) {
            setState(5, 12);
            snapCamera();
            renderChunks();
        }
    }

    /**
     * Per-frame update of screen 5 by subState. Play (12) applies the held key and ticks the
     * timer; aiming (17) steers with the held key; both then update the player, move or shake the
     * camera and scroll the chunks. The message, dialog and map subStates run their animations,
     * the puzzle ticks the timer and checks for a solution, and the info box (18) takes held-key
     * navigation.
     */
    private void updateGame() {
        try {
            if (subState == 12 || subState == 17) {
                if (subState == 12) {
                    if (!fading && !flashActive) {
                        player.handleKey(heldKey);
                        if (!paused) {
                            tickTimer();
                            puzzleTicks = 0;
                        }
                    }
                } else if (!fading && heldKey != -1) {
                    handleAimKey(heldKey);
                }
                player.update(fading, false);
                // Shakes are stronger in play than in aiming: intensity 8 against 3.
                if (shakeRemaining > -1 && (screen != 5 || subState != 17)) {
                    shakeCamera(true, true, (byte) 8);
                } else if (shakeRemaining > -1) {
                    shakeCamera(true, true, (byte) 3);
                } else {
                    cameraMoving = moveCamera();
                }
                if (viewX >> 4 != lastViewX >> 4 || viewY >> 4 != lastViewY >> 4) {
                    scrollChunks();
                }
                lastViewX = viewX;
                lastViewY = viewY;
                return;
            }
            if (subState == 16 || subState == 14) {
                if (menuState == 0) {
                    if ((pulseOffset += 4) > 38) {
                        pulseOffset = 0;
                    }
                    // The loading bar grows by 80 / 16 = 5 per frame and fills in 16 frames; then
                    // the message's second text appears.
                    if (isLoading && animCounter < scoreBar[3] && (animCounter += scoreBar[3] >> 4) > scoreBar[3] - 1) {
                        animCounter = (byte) scoreBar[3];
                        isLoading = false;
                        menuItems = TextUtil.wrapLines((byte) 1, 2, 116);
                    }
                    return;
                }
                // Each bar phase of the node map lasts 16 frames: phase 0 moves to 1 and 1 to 2,
                // with a sound on reaching the grid; menuState 3 goes straight to phase 2.
                if (menuState != 1 && menuState != 3 || phase != 0 && phase != 1 || animCounter >= scoreBar[3]
                        || (animCounter += scoreBar[3] >> 4) <= scoreBar[3] - 1) {
                    return;
                }
                animCounter = 0;
                phase = phase == 0 ? (byte) 1 : (byte) 2;
                if (menuState == 3) {
                    phase = 2;
                } else if (phase == 2) {
                    playSound((byte) 6, false);
                }
                if (phase == 1) {
                    menuItems = TextUtil.wrapLines((byte) 1, 5, width - 40);
                    return;
                }
                menuItems = null;
                return;
            }
            if (subState != 18) {
                if (subState == 19) {
                    tickTimer();
                    puzzleTicks++;
                    // A solved puzzle switches to the node map at phase 1 with the current node
                    // selected.
                    if (puzzleSolved) {
                        menuState = 1;
                        selectedNode = (byte) World.currentNode;
                        setState(5, 16);
                        phase = 1;
                        menuItems = TextUtil.wrapLines((byte) 1, 5, width - 40);
                        return;
                    }
                }
                return;
            }
            handleDialogKey(heldKey);
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the camera and scrolls the chunks as in play, then steps the op-26 countdowns: each
     * entry counts down until below 0, so {2, 0} takes three frames for the first entry and one
     * for the second, after which effectBytes is dropped.
     */
    private void updateIntro() {
        try {
            cameraMoving = moveCamera();
            if (viewX >> 4 != lastViewX >> 4 || viewY >> 4 != lastViewY >> 4) {
                scrollChunks();
            }
            lastViewX = viewX;
            lastViewY = viewY;
            if (effectBytes != null && effectIndex < effectBytes.length) {
                effectBytes[effectIndex] = (byte) (effectBytes[effectIndex] - 1);
                if (effectBytes[effectIndex] < 0) {
                    effectIndex++;
                }
                if (effectIndex >= effectBytes.length) {
                    effectBytes = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Applies the chosen menu entry once the panel has closed, then animates the panel open or shut.
    private final void updatePanel() {
        // A negative height means the panel has shut after a choice: the screen and subState
        // decide the next state from menuSel.
        if (panelHeight < 0) {
            switch (screen) {
                case 4:
                    // Confirmation 34: entry 0 quits when unlocked, otherwise restarts through
                    // subState 11, and the other entry returns to the menu; 38 behaves alike but
                    // opens gamesUrl before quitting and returns to the menu if the request
                    // throws.
                    if (subState == 34) {
                        if (menuSel == 0) {
                            if (unlocked) {
                                setState(8, -1);
                            } else {
                                setState(5, 11);
                            }
                        } else {
                            setState(4, 30);
                        }
                    }
                    if (subState == 38) {
                        if (menuSel == 0) {
                            if (unlocked) {
                                try {
                                    System.out.println("URL:" + gamesUrl);
                                    LexMIDlet.instance.platformRequest(gamesUrl);
                                    setState(8, -1);
                                    break;
                                } catch (Exception ex) {
                                    setState(4, 30);
                                    break;
                                }
                            }
                            setState(5, 11);
                            break;
                        }
                        setState(4, 30);
                        break;
                    }
                    // Settings 33: entry 0 opens the sound panel, entry 1 the volume panel when
                    // Volume-Mode adds it, anything else returns to the menu.
                    if (subState == 33) {
                        if (volumeMode) {
                            if (!singleLanguage) {
                                if (menuSel == 0) {
                                    setState(4, 35);
                                    break;
                                }
                                if (menuSel == 1) {
                                    setState(4, 37);
                                    break;
                                }
                                setState(4, 30);
                                break;
                            }
                            if (menuSel == 0) {
                                setState(4, 35);
                                break;
                            }
                            if (menuSel == 1) {
                                setState(4, 37);
                                break;
                            }
                            setState(4, 30);
                            break;
                        }
                        if (!singleLanguage) {
                            if (menuSel == 0) {
                                setState(4, 35);
                                break;
                            }
                            setState(4, 30);
                            break;
                        }
                        if (menuSel == 0) {
                            setState(4, 35);
                            break;
                        }
                        setState(4, 30);
                        break;
                    }
                    // The sound panel closes back to settings, restarting track 1 when sound is on
                    // and another track is current.
                    if (subState == 35) {
                        if (soundEnabled && currentTrack != 1) {
                            playSound((byte) 1, true);
                        }
                        setState(4, 33);
                        break;
                    }
                    if (subState != 36 && subState != 37) {
                        break;
                    }
                    // Volume is saved when its panel closes; language and sound were saved when
                    // chosen.
                    if (subState == 37) {
                        saveSettings(true, false);
                    }
                    setState(4, 33);
                    break;
                // The info box of play (subState 18): entry 0 resumes from the checkpoint, the
                // other restarts the intro at label 10 with the alternate music.
                case 5:
                    if (menuSel == 0) {
                        setState(11, -1);
                        break;
                    }
                    jumpToLabel(0, 10);
                    useAltMusic = true;
                    setState(3, 12);
                    break;
                case 6:
                    // Pause confirmation 43: entry 0 quits when unlocked, otherwise leaves the
                    // frozen game for the intro; the other entry returns to the pause menu.
                    if (subState == 43) {
                        if (menuSel == 0) {
                            if (unlocked) {
                                setState(8, -1);
                                break;
                            }
                            fading = false;
                            jumpToLabel(0, 10);
                            useAltMusic = true;
                            setState(3, 12);
                            frozen = false;
                            break;
                        }
                        setState(6, 40);
                        break;
                    }
                    if (subState == 42) {
                        if (volumeMode) {
                            if (!singleLanguage) {
                                if (menuSel == 0) {
                                    setState(6, 44);
                                    break;
                                }
                                if (menuSel == 1) {
                                    setState(6, 47);
                                    break;
                                }
                                setState(6, 40);
                                break;
                            }
                            if (menuSel == 0) {
                                setState(6, 44);
                                break;
                            }
                            if (menuSel == 1) {
                                setState(6, 47);
                                break;
                            }
                            setState(6, 40);
                            break;
                        }
                        if (!singleLanguage) {
                            if (menuSel == 0) {
                                setState(6, 44);
                                break;
                            }
                            if (menuSel == 1) {
                                setState(6, 40);
                                break;
                            }
                            setState(6, 40);
                            break;
                        }
                        if (menuSel == 0) {
                            setState(6, 44);
                            break;
                        }
                        setState(6, 40);
                        break;
                    }
                    if (subState != 45 && subState != 44 && subState != 47) {
                        break;
                    }
                    if (subState == 47) {
                        saveSettings(true, false);
                    }
                    setState(6, 42);
                    break;
                // First-run flow: the language panel leads to the sound panel, which leads to the
                // intro screen.
                case 9:
                    setState(10, -1);
                    break;
                case 10:
                    setState(3, 12);
                    break;
                default:
                    break;
            }
        }
        // Opening grows 10 per frame, clamped to the target: 1, 11, 21, 31, 41, 51, then 54 for a
        // target of 54.
        if (panelHeight < panelTarget && panelOpening) {
            if ((panelHeight += 10) > panelTarget) {
                panelHeight = panelTarget;
            }
            return;
        }
        // Closing shrinks 10 per frame to -1 and asks for a background redraw each step so the
        // area the panel leaves is repainted.
        if (panelHeight > -1 && !panelOpening) {
            if ((panelHeight -= 10) < 0) {
                panelHeight = -1;
            }
            if (screen == 4) {
                needsFullRedraw = true;
                return;
            }
            needsRedraw = true;
        }
    }

    /**
     * The timer counts down only on maps 2 and 3, and reaching exactly 0 jumps to label 8 or 13.
     * An unset timer (-1) stays there and never fires, so the clock is not drawn.
     */
    private void tickTimer() {
        // The label search starts at the current op, so only labels after it are found.
        if ((loadedMap == 2 || loadedMap == 3) && timer != -1 && --timer == 0) {
            jumpToLabel(scriptPos, loadedMap == 2 ? 8 : 13);
        }
    }
}
