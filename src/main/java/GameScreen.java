/*
 * Runs the whole game on one canvas. A main-loop thread reads keys, steps a byte-coded script,
 * moves the camera and animates menus in passes of at least 40 ms, while a second thread only
 * repaints during loading. Nearly all state is static and shared: gameState picks the screen (2
 * loading bar, 3 scripted intro with blinking text, 4 front-end menus, 5 play, 6 pause screens, 9
 * and 10 first-start prompts, 11 resume) and subState picks the mode inside it. setState is where
 * both change and where their entry actions run. runScript executes ops from scriptOps and
 * scriptArgs, which loadResources reads from /pf0; an op that spans frames holds opActive true
 * until it is done. paint and the draw helpers read the same statics to draw the map, objects,
 * dialog panel and menus, and loadSaves and writeSaves keep two records: settings and progress.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends InputSoundCanvas implements Runnable {
    /**
     * Pairs of text ids {title, body}, one pair per help page. setState and handlePageKey wrap the
     * pair for the current page into titleLines and bodyLines, and lastPage is set to the array
     * length less one.
     */
    private static byte[][] helpPages;
    /**
     * Same {title, body} layout as helpPages, for the pages of subState 32, which the credits
     * auto-scroll also steps through.
     */
    private static byte[][] aboutPages;
    /**
     * Menu-strip lists hold label ids in display order. setState(4) picks one of them into
     * mainMenuItems, and handleMainMenuKey acts on whichever id sits at index 1 after rotation.
     */
    private static byte[] mainMenuStart;
    private static byte[] mainMenuStartGames;
    private static byte[] mainMenuGames;
    private static byte[] mainMenuSavedGames;
    private static byte[] mainMenu;
    private static byte[] mainMenuSaved;
    /**
     * Pause-strip ids: 14 resumes play, 15 opens the yes/no box about returning to the title, and
     * 10, 11 and 8 lead to the options, exit and help screens of state 6.
     */
    private static byte[] pauseMenu;
    private static int[] loadingBar;
    /**
     * Item lists for openMenu, as label ids. The handlers act on the cursor index, not on the id,
     * so the order of each list is what matters.
     */
    private static byte[] yesNoItems;
    private static byte[] languageItems;
    private static byte[] optionItems;
    private static byte[] optionItemsSingle;
    private static byte[] optionItemsSingleVolume;
    private static byte[] optionItemsVolume;
    private static byte[] continueItems;
    private static byte[] onOffItems;
    /**
     * Set by drawTextPanel when it drew the continue prompt rather than text; hideNotify reads it
     * to charge a credit.
     */
    private static boolean continuePromptShown = false;
    /**
     * Flipped on every main-loop pass, so repaint and serviceRepaints run on every other pass,
     * about every 80 ms.
     */
    private boolean skipRepaint;
    /**
     * Total of camera steps with the opposite sign since the last snap, corrected at map edges;
     * centerCameraOnPlayer resets both axes to 0.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Result of the last updateCamera: true while the camera position still changes. Script ops 3
     * and 23, the menu-strip key gate and the front-end menu drawing all wait for it to turn
     * false.
     */
    private static boolean cameraMoving;
    /**
     * World point the camera tries to hold on its target (camera position plus screen offset).
     * Entering subState 17 copies it into the focus so the camera stays put.
     */
    private static int cameraAimX;
    private static int cameraAimY;
    /**
     * Per-axis cap on the camera step in pixels, or -1 for no cap; op 28 and state 11 reset it to
     * -1.
     */
    private static int maxCameraStep;
    private static byte[] cameraPath;
    private static byte cameraPathIndex;
    /**
     * Last signed camera step per axis; cameraStep uses its size to limit how fast the step can
     * grow.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * World point the camera aims at instead of the player. Only when both are -1 does the camera
     * follow the player with its facing-based offsets.
     */
    private static int focusX;
    private static int focusY;
    /**
     * Number of 16 px tiles needed to cover the screen, rounded up in the constructor.
     */
    private static int visibleRows;
    private static int visibleCols;
    private static boolean cheatMode;
    private static int frameCount;
    private static Thread currentThread;
    private static int currentMap;
    private static boolean altMode;
    private static String altText;
    private static String altLabel;
    static boolean urlMode;
    private static String[] languageTexts;
    private static String languageText;
    /**
     * When set, the text panel shows the credit count, and a confirm key sets the pending object's
     * state instead of turning pages.
     */
    static boolean continuePrompt;
    /**
     * True when the op handled by the previous runScript call was a text op (6); op 6 uses it to
     * skip its chime.
     */
    private static boolean inDialog;
    /**
     * Text id of the dialog in progress, kept so that entering subState 14 again can rebuild its
     * lines.
     */
    private static int dialogTextId;
    /**
     * Cleared whenever runScript advances to the next op; the next paint then draws nothing and
     * only sets it again.
     */
    private static boolean paintAllowed;
    private PlayerController player;
    /**
     * Banner raised by script label 15. While it is active, player keys are ignored and the corner
     * glyph is hidden; the label is drawn once bannerTimer is below 30.
     */
    private static boolean bannerActive;
    private static byte bannerTimer;
    private static boolean exitRequested;
    /**
     * Any value other than -1 sends resumes to the held-camera mode (5, 17) and makes updateCamera
     * pin the focus at map edges. New games, resumes from the save and op 7 set it to -1.
     */
    private static byte resumeMarker;
    private static byte chapter;
    /**
     * Script index stored in the progress record, one past the op that saved. Entering state 4
     * compares it with scriptPos to decide whether a saved game can be resumed.
     */
    private static int savedScriptPos;
    /**
     * Asks the continue band to repaint the world beneath it once; set by showNotify.
     */
    private static boolean redrawWorld;
    /**
     * Current top-level screen. It starts at -1, so the first setState always counts as a change
     * and runs its entry actions.
     */
    private static byte gameState;
    /**
     * run compares the calling thread with this to choose the game loop.
     */
    static Thread mainThread;
    /**
     * True on frames where runScript waits in op 8, 18 or 24; run counts those frames in
     * scriptBusyTicks.
     */
    private static boolean scriptBusy;
    /**
     * Consecutive main-loop passes with a key held; 0 whenever heldKey is -1.
     */
    private static int keyHoldTicks;
    /**
     * UI images built from /pf5. Index 0 is a sheet that the draw code cuts arrows and markers
     * from by clipping; index 1 is drawn above the front-end strip.
     */
    private static Image[] uiImages;
    private static Image[] titleImages;
    private static Image[] objectImages;
    private static Image[] tileImages;
    /**
     * Set when no settings record existed at load. It makes state 9 ask for a language and blocks
     * the intro-skip keys in state 3.
     */
    private static boolean firstLaunch;
    private static boolean showIntro;
    /**
     * Black bars at the top and bottom during scripted scenes, letterboxHeight high. While they
     * show, player keys are not applied and only the pause key is taken.
     */
    static boolean letterbox;
    private static boolean letterboxShown;
    private static boolean letterboxDone;
    /**
     * Ticks left on maps 2 and 3 before a timed script jump; -1 leaves it off.
     */
    static int countdown;
    /**
     * Loading-bar progress from 0 to 100, drawn by paint in state 2.
     */
    private static byte loadProgress;
    /**
     * Second thread that only repaints, about every 100 ms, until repaintLoop is cleared.
     */
    static Thread repaintThread;
    private boolean repaintLoop;
    /**
     * Blink step durations for the state 3 text, copied in by op 26. null when no blink is
     * running.
     */
    private static byte[] titleTimings;
    private static byte titleStep;
    private static boolean menuRedraw;
    /**
     * Map cells row by row, mapWidth cells per row. The high bit selects one of the two tileBanks
     * entries, and the low seven bits select a tile in that sheet.
     */
    private static byte[] mapTiles;
    static int mapHeight;
    /**
     * The two tile-sheet ids the current map uses, as indexes into tileImages.
     */
    private static byte[] tileBanks;
    static int mapWidth;
    /**
     * Label ids of the open menu box, or null on volume screens.
     */
    private static byte[] menuItems;
    private static String versionString;
    /**
     * Slide position of the menu strip. A scroll key sets it to 0, each paint adds 3 up to 10, and
     * setting up a strip puts it at 14, which the first paint caps to 10.
     */
    private static byte menuScroll;
    /**
     * Open height of the strip, grown by 4 per state 4 paint up to 12; keys are taken only at 12.
     */
    private static byte menuBarHeight;
    /**
     * Strip items in display order. A scroll rotates the array, and index 1 is the selection.
     */
    private static byte[] visibleMenu;
    /**
     * Strip list chosen when state 4 is entered, depending on whether a saved game exists and on
     * the games link.
     */
    private static byte[] mainMenuItems;
    private static int menuBarX;
    private static int menuBarY;
    /**
     * Direction of the current slide; true after key 4.
     */
    private static boolean scrollForward;
    private static int menuBarWidth;
    private static boolean gamesLinkEnabled;
    private static String[] gamesTexts;
    /**
     * Map objects of 5 bytes each: tile x, tile y, sub-tile x and y nibbles, kind and type
     * nibbles, and frame. They are read with the map file.
     */
    private static byte[][] mapObjects;
    /**
     * For each object type, 4 bytes per frame: x and y in the type's image, then width and height.
     */
    private static byte[][] objectFrames;
    /**
     * Current help or about page, kept between 0 and lastPage by handlePageKey.
     */
    private static byte page;
    private static byte lastPage;
    /**
     * Request to repaint the frozen game beneath a pause screen or menu box; the paint that
     * honours it clears it.
     */
    private static boolean pauseRedraw;
    static boolean hidden;
    /**
     * Set on entering state 6. While it is true, run only animates the state 6 menu boxes and
     * paint skips drawing play.
     */
    private static boolean paused;
    /**
     * World pixel at the screen's top-left corner.
     */
    static int cameraX;
    /**
     * Camera position after the previous update, used by updateCamera to report movement. It
     * starts at -1, so the first update always counts as movement.
     */
    private static int lastCameraX;
    static int cameraY;
    private static int lastCameraY;
    private static boolean returningToTitle;
    private static boolean bonusUnlocked;
    private static boolean displayEnabled;
    /**
     * Main-loop flag. requestExit and state 8 clear it, which ends run and then the app.
     */
    private boolean running = true;
    /**
     * Paints left for the save notice. Op 12 sets 15, and each paint without letterbox lowers it.
     */
    private static byte saveNoticeTimer;
    private static int scriptBusyTicks;
    /**
     * Argument bytes of each script op, parallel to scriptOps.
     */
    private static byte[][] scriptArgs;
    /**
     * Set when the last text page is confirmed; op 6 then finishes on its next call.
     */
    private static boolean textDismissed;
    /**
     * Credits mode: the about pages advance by themselves, and key 16 or 512 ends them early.
     */
    private static boolean autoScroll;
    private static byte autoScrollTicks;
    private static byte letterboxHeight;
    /**
     * Index of the script op in progress.
     */
    static int scriptPos;
    /**
     * Opcode of each script op, read from /pf0.
     */
    private static byte[] scriptOps;
    /**
     * Scratch data of the waiting ops 17, 18 and 24.
     */
    private static byte[] waitData;
    /**
     * True while the op at scriptPos spans frames. While it is false, runScript advances past the
     * op.
     */
    private static boolean opActive;
    /**
     * True while the box grows or stays open; key 16 clears it to close the box.
     */
    private static boolean menuOpening;
    /**
     * Drawn height of the menu box. It grows by 10 per updateMenu up to menuTargetHeight and
     * becomes negative once the box has closed.
     */
    private static int menuHeight;
    /**
     * Full box height set by openMenu. Volume screens use 100 and the continue band uses 1.
     */
    private static int menuTargetHeight;
    private static byte menuCursor;
    /**
     * Any value above -1 stops updateGame from moving the camera.
     */
    static int cameraLock;
    /**
     * Language index forced by SingleLanguage-Mode; -1 when none was read.
     */
    private static byte fixedLanguage;
    private static boolean singleLanguage;
    private static byte subState;
    private static Vector bodyLines;
    private static Vector titleLines;
    private static boolean altSwitch;
    private static boolean volumeMode;
    /**
     * Number of Thread.yield calls run makes after each pass; set to 7 every pass.
     */
    private int yieldCount;

    static {
        // background, border, fill colour, width, height, border flag, orientation, anchor
        loadingBar = new int[]{29238, 42576, 8571548, 64, 5, 1, 0, 1};
        // Language indices 0 to 4, in the same order as the Games-Text-E, F, I, G and S properties
        // read into gamesTexts.
        languageItems = new byte[]{0, 1, 2, 3, 4};
        // For applySound, cursor 0 turns sound on and cursor 1 turns it off.
        onOffItems = new byte[]{5, 6};
        continueItems = new byte[]{0, 1};
        // Yes/no box; updateMenu treats cursor 0 as yes.
        yesNoItems = new byte[]{16, 17};
        optionItems = new byte[]{21, 19};
        // Volume variants add label 24; updateMenu sends cursor 1 of these lists to the volume
        // screen.
        optionItemsVolume = new byte[]{21, 24, 19};
        optionItemsSingle = new byte[]{21, 19};
        optionItemsSingleVolume = new byte[]{21, 24, 19};
        versionString = "";
        urlMode = false;
        languageTexts = null;
        languageText = null;
        gamesLinkEnabled = false;
        gamesTexts = null;
        volumeMode = false;
        cheatMode = false;
        singleLanguage = false;
        fixedLanguage = -1;
        mapTiles = null;
        mapWidth = -1;
        mapHeight = -1;
        tileBanks = null;
        currentMap = -1;
        mapObjects = null;
        scriptArgs = null;
        scriptOps = null;
        scriptPos = 0;
        opActive = false;
        displayEnabled = true;
        paintAllowed = true;
        textDismissed = false;
        autoScroll = false;
        autoScrollTicks = 0;
        letterbox = false;
        letterboxShown = false;
        letterboxDone = false;
        letterboxHeight = 0;
        waitData = null;
        bodyLines = null;
        titleLines = null;
        scrollX = 0;
        scrollY = 0;
        cameraX = 0;
        cameraY = 0;
        // -1 makes the first camera update report movement.
        lastCameraX = -1;
        lastCameraY = -1;
        keyHoldTicks = 0;
        visibleCols = -1;
        visibleRows = -1;
        // -1 makes the first setState count as a state change.
        gameState = -1;
        subState = -1;
        mainThread = null;
        repaintThread = null;
        currentThread = null;
        paused = false;
        hidden = false;
        altSwitch = false;
        loadProgress = 0;
        frameCount = 0;
        showIntro = true;
        countdown = -1;
        tileImages = null;
        objectImages = null;
        uiImages = null;
        savedScriptPos = 0;
        chapter = 0;
        inDialog = false;
        dialogTextId = -1;
        continuePrompt = false;
        cameraMoving = false;
        focusX = -1;
        focusY = -1;
        cameraAimX = -1;
        cameraAimY = -1;
        cameraLock = -1;
        maxCameraStep = -1;
        // A starting velocity of -1 counts as speed 1 in cameraStep.
        cameraVelX = -1;
        cameraVelY = -1;
        cameraPath = null;
        cameraPathIndex = 0;
        scriptBusyTicks = 0;
        scriptBusy = false;
        bonusUnlocked = false;
        firstLaunch = false;
        menuBarY = -1;
        menuBarX = -1;
        menuBarWidth = -1;
        menuBarHeight = -1;
        menuScroll = -1;
        scrollForward = false;
        visibleMenu = null;
        mainMenuItems = null;
        exitRequested = false;
        pauseRedraw = false;
        menuCursor = 0;
        menuTargetHeight = 0;
        menuHeight = 0;
        menuOpening = true;
        menuItems = null;
        menuRedraw = false;
        saveNoticeTimer = 0;
        resumeMarker = -1;
        titleTimings = null;
        titleStep = 0;
        bannerActive = false;
        bannerTimer = 0;
        returningToTitle = false;
        redrawWorld = false;
        altMode = false;
        altText = "";
        altLabel = null;
        // Lists containing id 12 offer resuming the saved game through state 11.
        mainMenuSaved = new byte[]{7, 12, 10, 8, 9, 11};
        mainMenu = new byte[]{11, 7, 10, 8, 9};
        mainMenuStart = new byte[]{11, 23, 10, 8, 9};
        mainMenuSavedGames = new byte[]{11, 7, 12, 10, 8, 9};
        mainMenuGames = new byte[]{11, 7, 10, 8, 9};
        mainMenuStartGames = new byte[]{11, 23, 10, 8, 9};
        pauseMenu = new byte[]{15, 14, 10, 11, 8};
        // {title id, body id} per page; drawPages uses font 0 for the titles and font 2 for the
        // bodies.
        aboutPages = new byte[][]{{36, 24}, {36, 47}, {37, 25}};
        helpPages = new byte[][]{{36, 33}, {36, 54}, {43, 34}, {43, 55}, {25, 35}, {25, 36}};
        objectFrames = null;
        titleImages = null;
    }

    /**
     * Sizes the tile view, creates the player controller and reads the JAD options. visibleCols
     * and visibleRows round up: a 176 x 208 screen gives 11 columns and 13 rows, and a 220 px
     * width gives 13 + 1 = 14 columns.
     */
    public GameScreen() {
        repaintLoop = true;
        player = null;
        skipRepaint = false;
        yieldCount = 0;
        visibleCols = screenWidth >> 4;
        visibleRows = screenHeight >> 4;
        if (screenHeight % 16 != 0) {
            visibleRows++;
        }
        if (screenWidth % 16 != 0) {
            visibleCols++;
        }
        player = new PlayerController();
        new Random();
        versionString = "1.0";
        // All property reads share this one try, so an exception stops the remaining reads and
        // those fields keep their static defaults.
        try {
            urlMode = false;
            gamesLinkEnabled = true;
            gamesTexts = new String[5];
            LexMIDlet.instance.getAppProperty("Games-Url");
            gamesTexts[0] = LexMIDlet.instance.getAppProperty("Games-Text-E");
            gamesTexts[1] = LexMIDlet.instance.getAppProperty("Games-Text-F");
            gamesTexts[2] = LexMIDlet.instance.getAppProperty("Games-Text-I");
            gamesTexts[3] = LexMIDlet.instance.getAppProperty("Games-Text-G");
            gamesTexts[4] = LexMIDlet.instance.getAppProperty("Games-Text-S");
            volumeMode = isPropertyOn("Volume-Mode");
            cheatMode = isPropertyOn("Cheat-Mode");
            // Without SingleLanguage-Mode the constructor ends here and fixedLanguage stays at -1.
            if (!(singleLanguage = isPropertyOn("SingleLanguage-Mode"))) {
                return;
            }
            String lang;
            // Only the first letter is tested: S gives 4, F 1, I 2, G 3, and anything else 0,
            // matching the index order of gamesTexts.
            if ((lang = LexMIDlet.instance.getAppProperty("SingleLanguage-Lang")).startsWith("S")) {
                fixedLanguage = 4;
            } else if (lang.startsWith("F")) {
                fixedLanguage = 1;
            } else if (lang.startsWith("I")) {
                fixedLanguage = 2;
            } else {
                if (!lang.startsWith("G")) {
                    fixedLanguage = 0;
                    return;
                }
                fixedLanguage = 3;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Snaps the camera onto the player at once, with no easing. It clamps to the map, then aligns
     * down to the 16 px grid: LevelMap.playerX 300 with halfWidth 88 gives 212, then 208. It also
     * clears any focus point.
     */
    private void centerCameraOnPlayer() {
        cameraX = LevelMap.playerX - halfWidth;
        cameraY = LevelMap.playerY - halfHeight;
        setFocus(-1, -1);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The far-edge clamp runs after the clamp to 0, so on a map smaller than the screen this
        // clamp decides and the camera ends up negative.
        if (cameraX > (mapWidth << 4) - screenWidth) {
            cameraX = (mapWidth << 4) - screenWidth;
        }
        if (cameraY > (mapHeight << 4) - screenHeight) {
            cameraY = (mapHeight << 4) - screenHeight;
        }
        // snap to the tile grid
        cameraX = cameraX >> 4 << 4;
        cameraY = cameraY >> 4 << 4;
        // Recording the snapped position as the last one makes the next updateCamera report
        // movement only if it actually steps.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Eases the camera one step toward the player, or toward the focus point when both focus
     * coordinates are set. It returns whether the position differs from lastCameraX/lastCameraY.
     * Callers store the result in cameraMoving and then copy the position into lastCamera, so each
     * call compares against the previous frame. The aim point is the camera position plus a screen
     * offset; cameraStep turns the gap between target and aim into a velocity for each axis.
     */
    private boolean updateCamera() {
        int targetX = LevelMap.playerX;
        int targetY = LevelMap.playerY;
        if (focusX != -1 && focusY != -1) {
            targetX = focusX;
            targetY = focusY;
        }
        int offsetX = halfWidth;
        int offsetY = halfHeight;
        // Following the player, the camera holds them low on screen: halfHeight/2 from the bottom,
        // or 16 px on map 2. With screenHeight 208 and halfHeight 104 that is y 156. Directions 2
        // and 3 hold the player at 3/4 and 1/4 of halfWidth*2, so more of the map shows on one
        // side.
        if (focusX == -1 && focusY == -1) {
            offsetY = screenHeight - (currentMap == 2 ? 16 : halfHeight >> 1);
            switch (LevelMap.facing) {
                case 0:
                case 1:
                    offsetX = halfWidth;
                    break;
                case 2:
                    offsetX = halfWidth + (halfWidth >> 1);
                    break;
                case 3:
                    offsetX = halfWidth >> 1;
                    break;
                default:
                    break;
            }
        }
        cameraAimX = cameraX + offsetX;
        cameraAimY = cameraY + offsetY;
        // Velocities are signed, with positive moving right or down. Example: aim x 100, target
        // 140 and previous speed 0 give half the gap, 20, which the acceleration limit cuts to 4.
        cameraVelX = cameraStep(cameraVelX, targetX, cameraAimX);
        cameraVelY = cameraStep(cameraVelY, targetY, cameraAimY);
        if (maxCameraStep != -1) {
            if (Math.abs(cameraVelX) > maxCameraStep) {
                cameraVelX = cameraVelX > 0 ? maxCameraStep : -maxCameraStep;
            }
            if (Math.abs(cameraVelY) > maxCameraStep) {
                cameraVelY = cameraVelY > 0 ? maxCameraStep : -maxCameraStep;
            }
        }
        cameraX += cameraVelX;
        cameraY += cameraVelY;
        // The scroll totals take the opposite of each step, and the edge clamps below give back
        // any part of a step the map edge refused.
        scrollX -= cameraVelX;
        scrollY -= cameraVelY;
        int maxX = (mapWidth << 4) - screenWidth;
        int maxY = (mapHeight << 4) - screenHeight;
        if (cameraX < 0) {
            scrollX += cameraX;
            cameraX = 0;
            // With resumeMarker set, the focus on this axis moves to the clamped aim, so the
            // target no longer lies beyond the edge and the camera stops pushing toward it.
            if (resumeMarker != -1) {
                focusX = cameraX + offsetX;
            }
        } else if (cameraX > maxX) {
            scrollX -= maxX - cameraX;
            cameraX = maxX;
            if (resumeMarker != -1) {
                focusX = cameraX + offsetX;
            }
        }
        if (cameraY < 0) {
            scrollY += cameraY;
            cameraY = 0;
            if (resumeMarker != -1) {
                focusY = cameraY + offsetY;
            }
        } else if (cameraY > maxY) {
            scrollY -= maxY - cameraY;
            cameraY = maxY;
            if (resumeMarker != -1) {
                focusY = cameraY + offsetY;
            }
        }
        // LevelMap.anchorX/anchorY carry the camera position to code that draws in world
        // coordinates, such as the effect sprites in drawGame.
        LevelMap.anchorX = cameraX;
        LevelMap.anchorY = cameraY;
        if (lastCameraX == cameraX && lastCameraY == cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Returns the next signed velocity on one axis from the gap between target and current and
     * from the previous velocity. A gap of 1 moves exactly 1, and a gap of 0 gives 0. Otherwise it
     * aims for half the gap, at most 28; when that differs from the previous speed by more than
     * speed + 2, it takes speed + 4. From rest with a gap of 40, 20 becomes 4; then a gap of 36
     * gives 18, cut to 8; then a gap of 28 gives 14, kept because 6 is not above 10.
     */
    private static int cameraStep(int velocity, int target, int current) {
        int speed = Math.abs(velocity);
        int distance;
        if ((distance = Math.abs(target - current)) == 1) {
            if (target - current < 0) {
                return -1;
            }
            return 1;
        }
        int step;
        if ((step = distance >> 1) > 28) {
            step = 28;
        }
        // limit acceleration
        if (Math.abs(step - speed) > speed + 2) {
            step = speed + 4;
        }
        if (target - current < 0) {
            step = -step;
        }
        return step;
    }

    /**
     * Setting a focus, or clearing it with -1, -1, marks cameraMoving. Ops 3 and 23 then wait at
     * least until an updateCamera call reports the camera still.
     */
    private static void setFocus(int x, int y) {
        focusX = x;
        focusY = y;
        cameraMoving = true;
    }

    /**
     * Tests the tile under world pixel (x, y). Its sheet id must be 0; kind 0 then matches tile 13
     * and kind 3 matches tile 15, and every other kind gives false. With no map loaded (currentMap
     * -1) it returns false at once. Cells that tileAt cannot read come back as {0, 0} and never
     * match.
     */
    public static final boolean isTileType(int x, int y, byte kind) {
        if (currentMap == -1) {
            return false;
        }
        boolean match = false;
        byte[] tile;
        switch ((tile = tileAt(x, y))[0]) {
            case 0:
                if (kind == 0) {
                    if (tile[1] == 13) {
                        match = true;
                    }
                    break;
                }
                if (kind == 3 && tile[1] == 15) {
                    match = true;
                }
                break;
            default:
                break;
        }
        return match;
    }

    /**
     * Draws every 16 px tile that touches the screen, from the tile containing the camera corner
     * to one tile past the far edges, because the camera need not sit on the grid. Each tile gets
     * its own 16 x 16 clip, and the whole sheet is drawn offset so only that cell shows. Any
     * exception ends the pass quietly, keeping the tiles already drawn.
     */
    private static void drawMap(Graphics graphics, int offsetX, int offsetY, int layer) {
        graphics.setColor(0);
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        try {
            int startX = cameraX >> 4 << 4;
            int startY = cameraY >> 4 << 4;
            for (int x = startX; x < startX + screenWidth + 16; x += 16) {
                for (int y = startY; y < startY + screenHeight + 16; y += 16) {
                    int index;
                    if ((index = (x >> 4) + (y >> 4) * mapWidth) < mapTiles.length) {
                        byte tile = mapTiles[index];
                        // high bit picks the tile bank, the low bits the tile in an 11-wide sheet
                        byte bank = tileBanks[(tile & 0x80) >> 7];
                        int tileIndex = tile & 0x7f;
                        setClipRect(graphics, x - cameraX, y - cameraY, 16, 16);
                        // Example: tile index 25 is at column 25 % 11 = 3 and row 25 / 11 = 2, so
                        // the sheet is drawn 48 px left of and 32 px above the cell. Anchor 20 is
                        // Graphics.TOP | Graphics.LEFT.
                        graphics.drawImage(tileImages[bank], x - cameraX - (tileIndex % 11 << 4),
                                y - cameraY - (tileIndex / 11 << 4), 20);
                    }
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * The panel spans the middle of the screen: from halfHeight/2, halfHeight high, with 4 px bands
     * at top and bottom. With halfHeight 104 it runs from 52 to 156.
     */
    private final void drawTextPanel(Graphics graphics) {
        int lineHeight = TextResources.lineHeight((byte) 2);
        int width = screenWidth;
        int panelHeight = halfHeight;
        int top = halfHeight >> 1;
        clipToScreen(graphics);
        graphics.setColor(13107);
        graphics.fillRect(0, top, screenWidth, panelHeight);
        graphics.setColor(29238);
        graphics.fillRect(0, top, screenWidth, 4);
        graphics.fillRect(0, top + panelHeight, screenWidth, 4);
        graphics.setColor(22565);
        graphics.drawLine(0, top, screenWidth, top);
        graphics.drawLine(0, top + panelHeight + 3, screenWidth, top + panelHeight + 3);
        graphics.setColor(42576);
        graphics.drawLine(0, top + 3, screenWidth, top + 3);
        graphics.drawLine(0, top + panelHeight, screenWidth, top + panelHeight);
        // Without the continue prompt, the current text page is drawn. With it, labels 2 and 3
        // frame the credit count at the screen centre, and continuePromptShown records which of
        // the two was drawn for hideNotify.
        if (!continuePrompt) {
            TextResources.drawPage(graphics, 4, top + 6, (byte) 2, (byte) 0);
            continuePromptShown = false;
        } else {
            continuePromptShown = true;
            TextResources.drawLabelAt(graphics, (byte) 2, 2, halfWidth, halfHeight - lineHeight - 5, (byte) 1);
            TextResources.drawTextAt(graphics, (byte) 0, 0, "" + PlayerController.credits, halfWidth, halfHeight - 5,
                    (byte) 1);
            TextResources.drawLabelAt(graphics, (byte) 2, 3, halfWidth, halfHeight + lineHeight - 5, (byte) 1);
        }
        // The arrow glyphs are cut from uiImages[0]: the clip picks a small rectangle, and the
        // draw offset places the wanted part of the sheet inside it.
        if (TextResources.hasPrevPage) {
            setClipRect(graphics, 0 + width - 8, top + 5, 7, 6);
            graphics.drawImage(uiImages[0], 0 + width - 8 - 18, top + 4, 6);
        }
        if (TextResources.hasNextPage) {
            setClipRect(graphics, 0 + width - 8, top + panelHeight - 5, 7, 6);
            graphics.drawImage(uiImages[0], 0 + width - 8 - 43, top + panelHeight - 2, 36);
        }
    }

    /**
     * Draws the play screen for the current subState. 18 draws the continue band, 11 draws
     * nothing, 16 and 19 skip the world and every overlay, and the rest draw the map, objects,
     * player and effects, then the letterbox or save notice, dialog panel, corner glyph, banner
     * and footer in that order. Exceptions end the frame where they occur.
     */
    private final void drawGame(Graphics graphics) {
        try {
            if (subState != 11) {
                if (subState == 18) {
                    // The world under the band is repainted only when pauseRedraw and redrawWorld
                    // are both set, which showNotify arranges. Otherwise the band is painted over
                    // whatever the screen already shows.
                    if (pauseRedraw) {
                        if (redrawWorld) {
                            drawMap(graphics, scrollX, scrollY, 0);
                            drawObjects(graphics);
                            player.paint(graphics);
                            redrawWorld = false;
                        }
                        pauseRedraw = false;
                    }
                    int width = screenWidth;
                    // The band is 70 px high and centred: on a 208 px screen its top is at 69.
                    int top = screenHeight - 70 >> 1;
                    clipToScreen(graphics);
                    graphics.setColor(29546);
                    graphics.fillRect(0, top, width, 70);
                    graphics.setColor(14414830);
                    graphics.fillRect(0, top + 1, width, 1);
                    graphics.fillRect(0, top + 70 - 4, width, 1);
                    graphics.setColor(11255500);
                    graphics.fillRect(0, top + 2, width, 1);
                    graphics.fillRect(0, top + 70 - 3, width, 1);
                    graphics.setColor(0);
                    graphics.fillRect(0, top + 4, width, 1);
                    graphics.fillRect(0, top + 70 - 5, width, 1);
                    graphics.fillRect(0, top + 70 - 1, width, 1);
                    TextResources.drawLabelAt(graphics, (byte) 0, 34, halfWidth, top + 7, (byte) 1);
                    // All items share a left edge centred for the width
                    // TextResources.defaultWidth(0, 2) reports.
                    int left = screenWidth - TextResources.defaultWidth(0, (byte) 2) >> 1;
                    for (int i = 0; i < menuItems.length; i++) {
                        int itemY = top + 25 + i * (TextResources.lineHeight((byte) 2) + 4);
                        TextResources.drawLabelAt(graphics, (byte) 2, menuItems[i], left, itemY, (byte) 0);
                        if (i == menuCursor) {
                            // The cursor is cell 1 of LevelMap animation set 2, drawn just left of
                            // the selected item; drawMenuBox uses the same marker.
                            LevelMap.animateCell(graphics, 2, 1, left - 4, itemY - 3);
                        }
                    }
                    return;
                }
                if (subState != 16 && subState != 19) {
                    drawMap(graphics, scrollX, scrollY, 0);
                    drawObjects(graphics);
                    player.paint(graphics);
                    // animate the one-shot effects and free finished ones
                    for (int i = 0; i < LevelMap.effectSets.length; i++) {
                        if (LevelMap.effectSets[i] != -1) {
                            LevelMap.drawCellSprites(graphics, LevelMap.effectSets[i], LevelMap.effectAnims[i],
                                    LevelMap.effectX[i] - LevelMap.anchorX,
                                    LevelMap.effectY[i] - LevelMap.anchorY, LevelMap.effectFrames[i]);
                            LevelMap.effectTicks[i]++;
                            // Each effect frame lasts its frameDurations ticks. The slot is freed (id
                            // -1) after the animation's last frame.
                            if (LevelMap.effectTicks[i] >= LevelMap.frameDurations[LevelMap.effectSets[i]][LevelMap
                                    .sumFrameCounts(LevelMap.effectSets[i], LevelMap.effectAnims[i], false)
                                    + LevelMap.effectFrames[i]]) {
                                LevelMap.effectFrames[i]++;
                                LevelMap.effectTicks[i] = 0;
                                if (LevelMap.effectFrames[i] >= LevelMap.frameInfo[LevelMap.effectSets[i]][LevelMap.effectAnims[i] << 1]) {
                                    LevelMap.effectSets[i] = -1;
                                }
                            }
                        }
                    }
                    player.paintOverlay(graphics);
                    // The bars cover letterboxHeight pixels at each edge, which ops 4 and 5 step
                    // between 0 and 15. While they show, the save notice is not drawn and its
                    // timer keeps its value.
                    if (letterbox) {
                        clipToScreen(graphics);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, letterboxHeight);
                        graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
                    } else if (saveNoticeTimer > 0) {
                        clipToScreen(graphics);
                        // The notice is two font-2 lines high. Op 12 sets 15 paints, which with
                        // repainting on every other pass is about 30 loop passes.
                        int noticeHeight = TextResources.lineHeight((byte) 2) << 1;
                        graphics.setColor(13107);
                        graphics.fillRect(0, 0, screenWidth, noticeHeight);
                        graphics.setColor(2978430);
                        graphics.drawRect(0, 0, screenWidth - 1, noticeHeight - 1);
                        TextResources.drawLabelAt(graphics, (byte) 2, 4, halfWidth, noticeHeight >> 2, (byte) 1);
                        saveNoticeTimer--;
                    }
                    if (subState == 14) {
                        drawTextPanel(graphics);
                    }
                    // The small corner glyph shows only while the game is not paused and no banner
                    // is up.
                    if (!paused && !bannerActive) {
                        setClipRect(graphics, screenWidth - 8, screenHeight - 4, 8, 4);
                        graphics.drawImage(uiImages[0], screenWidth - 51, screenHeight - 1, 36);
                    }
                    if (bannerActive) {
                        // Op 14 counts bannerTimer down from 35, so the label appears after five
                        // or six frames. bannerActive is cleared only when state 4 is entered, so
                        // the label stays after the op ends.
                        if (bannerTimer < 30) {
                            TextResources.drawLabelAt(graphics, (byte) 0, 22, halfWidth,
                                    halfHeight - (TextResources.lineHeight((byte) 0) >> 1), (byte) 1);
                        }
                    }
                    if (subState == 14) {
                        drawFooter(graphics, screenHeight - 2 - TextResources.lineHeight((byte) 0));
                    }
                }
            }
            // A paused paint consumes pauseRedraw, so state 6 repaints the game beneath its
            // screens only once per request.
            if (paused && pauseRedraw) {
                pauseRedraw = false;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Draws the horizontal menu strip: a background band, a centre box menuBarWidth wide, arrow
     * glyphs at both sides, decoration columns that slide with menuScroll, and the item labels
     * clipped to the strip. The strip is shifted up 10 px by translate and shifted back before the
     * footer. It also performs the item rotation that a scroll key started, so the selection
     * changes only when this method is painted.
     */
    private final void drawMainMenu(Graphics graphics) {
        // Outside the pause strip (state 6), uiImages[1] is drawn at the top centre; anchor 17 is
        // Graphics.TOP | Graphics.HCENTER.
        if (gameState != 6) {
            clipToScreen(graphics);
            graphics.drawImage(uiImages[1], halfWidth, 16, 17);
        }
        graphics.translate(0, -10);
        clipToScreen(graphics);
        graphics.setColor(29546);
        graphics.fillRect(0, menuBarY - 4 - 10, screenWidth, 10 + menuBarHeight + 8 + 10);
        graphics.setColor(13107);
        graphics.fillRect(menuBarX, menuBarY - 4 - 10, menuBarWidth, 10 + menuBarHeight + 8 + 10);
        graphics.setColor(13107);
        graphics.drawRect(menuBarX - 19, menuBarY - 4 - 10, menuBarWidth + 37, 10 + menuBarHeight + 8 + 10);
        int arrowY = menuBarY + (menuBarHeight + 12 >> 1) - 7;
        setClipRect(graphics, menuBarX - 18, arrowY - 5, 6, 9);
        graphics.drawImage(uiImages[0], menuBarX - 18, arrowY, 6);
        setClipRect(graphics, screenWidth - menuBarX + 11, arrowY - 5, 7, 9);
        graphics.drawImage(uiImages[0], screenWidth - menuBarX + 17, arrowY, 10);
        int offset;
        // offset is how far the labels have slid: +menuScroll after key 4 and -menuScroll after
        // key 8, growing 3 px per paint until menuScroll caps at 10.
        if (scrollForward) {
            offset = 0 + menuScroll;
        } else {
            offset = 0 - menuScroll;
        }
        for (int i = 0; i < 11; i++) {
            setClipRect(graphics, menuBarX - 12, menuBarY - 10, 12, menuBarHeight + 10 + 10);
            graphics.drawImage(uiImages[0], menuBarX - 18, menuBarY - 10 + i * 7 + offset - 10, 20);
            setClipRect(graphics, screenWidth - menuBarX, menuBarY - 10, 12, menuBarHeight + 10 + 10);
            graphics.drawImage(uiImages[0], screenWidth - menuBarX + 17, menuBarY - 10 + i * 7 + offset - 10, 24);
        }
        for (int x = 0; x < screenWidth; x += 32) {
            setClipRect(graphics, x, menuBarY - 4 - 10, 32, 5);
            graphics.drawImage(uiImages[0], x - 18, menuBarY - 4 - 10, 20);
            setClipRect(graphics, x, menuBarY + 6 + menuBarHeight + 4, 32, 5);
            graphics.drawImage(uiImages[0], x - 18, menuBarY + 6 + 4 + menuBarHeight, 20);
        }
        // At menuScroll 10 the slide is over, and the rotated list is drawn without a shift.
        if (menuScroll > 9) {
            offset = 0;
        }
        // A -1 entry draws the configured games text for the current language instead of a label.
        for (int i = 0; i < visibleMenu.length; i++) {
            if (visibleMenu[i] != -1) {
                TextResources.drawLabel(graphics, (byte) 0, visibleMenu[i], halfWidth,
                        menuBarY - 9 - 5 + i * TextResources.lineHeight((byte) 0) + offset, (byte) 1, 0, menuBarY,
                        screenWidth, menuBarY + 6 + menuBarHeight - 5);
            } else {
                TextResources.drawText(graphics, (byte) 0, gamesTexts[TextResources.language], halfWidth,
                        menuBarY - 9 + i * TextResources.lineHeight((byte) 0) + offset, (byte) 1, menuBarY + 5,
                        menuBarY + 6 + menuBarHeight);
            }
        }
        // once the scroll animation passes the midpoint, rotate the items by one
        if (Math.abs(offset) > 7) {
            // The rotation happens exactly once per key press, on the paint where menuScroll is 9.
            // A forward scroll moves the last item to the front, so the former first item becomes
            // the selection.
            // A new array is built each time, so the shared static menu lists are never reordered.
            byte[] rotated = new byte[visibleMenu.length];
            if (scrollForward) {
                for (int i = 0; i < visibleMenu.length - 1; i++) {
                    rotated[i + 1] = visibleMenu[i];
                }
                rotated[0] = visibleMenu[visibleMenu.length - 1];
            } else {
                for (int i = 0; i < visibleMenu.length - 1; i++) {
                    rotated[i] = visibleMenu[i + 1];
                }
                rotated[rotated.length - 1] = visibleMenu[0];
            }
            visibleMenu = rotated;
        }
        graphics.translate(0, 10);
        drawFooter(graphics, screenHeight - TextResources.lineHeight((byte) 0));
    }

    /**
     * Draws one help or about page: an optional frame, titleLines in font 0 centred, then a gap of
     * one font-0 line plus a per-page adjustment, then bodyLines in font 2. Pages of subState 32
     * take their adjustment from the first table and all other pages from the second; pages with
     * no entry get 0. The start y is screenHeight - height - 8, in a coordinate system moved up 10
     * px.
     */
    private final void drawPages(Graphics graphics, int width, int height, boolean withFrame) {
        graphics.translate(0, -10);
        if (withFrame) {
            drawPageFrame(graphics, width, height, true);
        }
        int lineY = screenHeight - height - 8;
        int adjust = 0;
        if (subState == 32) {
            if (page == 0) {
                adjust = 0;
            } else if (page == 1) {
                adjust = 0;
            } else if (page == 2) {
                adjust = -5;
            } else if (page == 3) {
                adjust = -5;
            } else if (page == 4) {
                adjust = -8;
            } else if (page == 5) {
                adjust = -8;
            } else if (page == 6) {
                adjust = 0;
            } else if (page == 7) {
                adjust = -8;
            } else if (page == 8) {
                adjust = -5;
            } else if (page == 9) {
                adjust = -5;
            } else if (page == 10) {
                adjust = 5;
            } else if (page == 11) {
                adjust = -3;
            } else if (page == 12) {
                adjust = -8;
            } else if (page == 13) {
                adjust = 5;
            } else if (page == 14) {
                adjust = 0;
            } else if (page == 15) {
                adjust = 5;
            }
        } else if (page == 0) {
            adjust = -7;
        } else if (page == 1) {
            adjust = 0;
        } else if (page == 2) {
            adjust = -7;
        } else if (page == 3) {
            adjust = 0;
        } else if (page == 4) {
            adjust = 0;
        } else if (page == 5) {
            adjust = -2;
        } else if (page == 6) {
            adjust = 0;
        }
        for (int i = 0; i < titleLines.size(); i++) {
            TextResources.drawTextAt(graphics, (byte) 0, 0, titleLines.elementAt(i).toString(), halfWidth, lineY + 4,
                    (byte) 1);
            lineY += TextResources.lineHeight((byte) 0) + 1;
        }
        int bodyY = lineY + (TextResources.lineHeight((byte) 0) + adjust);
        for (int i = 0; i < bodyLines.size(); i++) {
            // the "V" line on the first about page gets the version appended
            if (subState == 32 && page == 0) {
                if (bodyLines.elementAt(i).toString().equals("V")) {
                    // The replacement is stored back in bodyLines, so later paints find V followed
                    // by the version and no longer match the plain V; it is appended only once per
                    // page build.
                    bodyLines.setElementAt("V" + versionString, i);
                }
            }
            TextResources.drawTextAt(graphics, (byte) 2, 0, bodyLines.elementAt(i).toString(), halfWidth, bodyY,
                    (byte) 1);
            bodyY += TextResources.lineHeight((byte) 2) + 1;
        }
        graphics.translate(0, 10);
        drawFooter(graphics, screenHeight - TextResources.lineHeight((byte) 0));
    }

    /**
     * Draws the map objects that overlap the screen. Position comes from tile coordinates plus a
     * nibble of sub-tile offset per axis. The high nibble of byte 3 selects how an object is
     * drawn, and the low nibble is its type. Kinds other than 1 and 2 are skipped, and any
     * exception ends the pass.
     */
    private final void drawObjects(Graphics graphics) {
        try {
            if (mapObjects != null) {
                for (int i = 0; i < mapObjects.length; i++) {
                    // Example: bytes 3, 2 and 0x48 give x = 3 * 16 + 4 = 52 and y = 2 * 16 + 8 =
                    // 40.
                    int x = ((mapObjects[i][0] & 0xff) << 4) + ((mapObjects[i][2] & 0xf0) >> 4);
                    int y = ((mapObjects[i][1] & 0xff) << 4) + (mapObjects[i][2] & 0xf);
                    int kind = (mapObjects[i][3] & 0xf0) >> 4;
                    int type = mapObjects[i][3] & 0xf;
                    byte frame = mapObjects[i][4];
                    // A kind 1 object is cut from objectImages[type] using its frame rect {x, y,
                    // width, height} from objectFrames[type]. It is drawn only when that rect
                    // overlaps the screen.
                    if (kind == 1) {
                        if (LevelMap.rectsOverlap(x, y, x + (objectFrames[type][(frame << 2) + 2] & 0xff),
                                y + (objectFrames[type][(frame << 2) + 3] & 0xff), cameraX, cameraY,
                                cameraX + screenWidth, cameraY + screenHeight)) {
                            int screenX = x - cameraX;
                            int screenY = y - cameraY;
                            int frameX = objectFrames[type][frame << 2] & 0xff;
                            int frameY = objectFrames[type][(frame << 2) + 1] & 0xff;
                            setClipRect(graphics, screenX, screenY, objectFrames[type][(frame << 2) + 2] & 0xff,
                                    objectFrames[type][(frame << 2) + 3] & 0xff);
                            graphics.drawImage(objectImages[type], screenX - frameX, screenY - frameY, 20);
                        }
                    } else if (kind == 2 && LevelMap.rectsOverlap(x, y, x + (screenWidth >> 2), y + (screenHeight >> 2),
                            cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight)) {
                        // A kind 2 object is an animated cell with type as the set and frame as
                        // the cell. Its visibility test uses a box a quarter of the screen in
                        // size.
                        LevelMap.animateCell(graphics, type, frame, x - cameraX, y - cameraY);
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Draws a fixed string centred 2 px below y in font 0. The menu boxes, the menu strip, the
     * pages and the dialog panel each place it at their bottom edge.
     */
    private static void drawFooter(Graphics graphics, int y) {
        TextResources.drawTextAt(graphics, (byte) 0, 0, "\u63095\u952e", halfWidth, y + 2, (byte) 1);
    }

    /**
     * Draws the growing menu box: centred, width wide and menuHeight high, with items and cursor
     * only once menuHeight equals menuTargetHeight. With overlay false the screen is cleared to
     * black first (states 9 and 10); with true the box draws over the last frame. A titleId above
     * -1 draws that label above the items, moves them down 15 px and indents them by a quarter of
     * the width. Volume screens (37, 47) show a ten-box meter instead of items.
     */
    private final void drawMenuBox(Graphics graphics, int width, boolean overlay, int titleId) {
        if (!overlay) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            clipToScreen(graphics);
        }
        if (menuHeight > 0) {
            int left = screenWidth - width >> 1;
            int top = screenHeight - menuHeight >> 1;
            graphics.setColor(13107);
            graphics.fillRect(left, top, width - 1, menuHeight);
            graphics.setColor(2978430);
            graphics.drawRect(left, top, width - 1, menuHeight);
            // While the box grows only its outline is drawn, and handleMenuKey drops keys until
            // the two heights match.
            if (menuHeight == menuTargetHeight) {
                if (subState != 37 && subState != 47) {
                    if (titleId > -1) {
                        TextResources.drawLabelAt(graphics, (byte) 2, titleId, halfWidth,
                                top - 10 + TextResources.lineHeight((byte) 2), (byte) 1);
                        top += 15;
                    }
                    int indent = titleId > -1 ? width >> 2 : 0;
                    int shiftX = 0;
                    int shiftY = 0;
                    if (gameState != 10) {
                        switch (subState) {
                            case 33:
                                shiftX = TextResources.textWidth("\u58f0") - 5;
                                break;
                            case 35:
                                shiftY = 4;
                                break;
                            default:
                                break;
                        }
                    } else {
                        shiftY = 4;
                    }
                    // Rows are one font-0 line plus 6 px apart, the same spacing openMenu reserves
                    // per item.
                    for (int i = 0; i < menuItems.length; i++) {
                        TextResources.drawLabelAt(graphics, (byte) 0, menuItems[i], left + 25 + indent + shiftX,
                                top + 10 + shiftY + i * (TextResources.lineHeight((byte) 0) + 6), (byte) 0);
                        if (i == menuCursor) {
                            LevelMap.animateCell(graphics, 2, 1, left + 23 + indent + shiftX,
                                    7 + shiftY + (top + i * (TextResources.lineHeight((byte) 0) + 6)));
                        }
                    }
                } else {
                    // volume meter
                    int boxX = screenWidth - 90 >> 1;
                    int boxY = screenHeight - 100 >> 1;
                    TextResources.drawLabelAt(graphics, (byte) 0, 24, halfWidth, boxY + 5, (byte) 1);
                    // Each box stands for 25 volume units and is filled while the remaining level
                    // is above 0. Volume 60 fills three boxes (60, 35, 10) and leaves the other
                    // seven empty.
                    int level = volume;
                    int barBottom = halfHeight + 25 + (TextResources.lineHeight((byte) 0) >> 1);
                    clipToScreen(graphics);
                    graphics.setColor(8571548);
                    for (int i = 0; i < 10; i++) {
                        graphics.drawRect(halfWidth - 4, barBottom - 3 - i * 5, 8, 3);
                        if (level > 0) {
                            graphics.fillRect(halfWidth - 4, barBottom - 3 - i * 5, 8, 3);
                        }
                        level -= 25;
                    }
                    int upArrowY = barBottom - 58;
                    setClipRect(graphics, boxX + 45 - 3, upArrowY + 1, 7, 5);
                    graphics.drawImage(uiImages[0], boxX + 45 - 21, upArrowY - 4, 20);
                    int downArrowY = barBottom + 10;
                    setClipRect(graphics, boxX + 45 - 3, downArrowY - 4, 7, 5);
                    graphics.drawImage(uiImages[0], boxX + 45 + 22, downArrowY, 40);
                }
            }
        }
        drawFooter(graphics, screenHeight - TextResources.lineHeight((byte) 0));
        // Once the box has closed, each paint lowers the negative height further; updateMenu only
        // checks that it is below 0.
        if (menuHeight < 0) {
            menuHeight--;
        }
    }

    /**
     * Draws a page frame centred on the screen with an outer black line. With withArrows it adds a
     * down arrow while page < lastPage and an up arrow while page is not 0.
     */
    private static void drawPageFrame(Graphics graphics, int width, int height, boolean withArrows) {
        int left = screenWidth - width >> 1;
        int top = screenHeight - height >> 1;
        clipToScreen(graphics);
        graphics.setColor(13107);
        graphics.fillRect(left - 1, top, width + 1, height);
        graphics.setColor(2978430);
        graphics.drawRect(left - 1, top, width + 1, height);
        graphics.setColor(0);
        graphics.drawRect(left - 2, top - 1, width + 3, height + 2);
        if (withArrows) {
            if (page < lastPage) {
                setClipRect(graphics, left + (width >> 1) - 4, top + height - 6, 8, 5);
                graphics.drawImage(uiImages[0], left + (width >> 1) + 21, top + height - 2, 40);
            }
            if (page != 0) {
                setClipRect(graphics, left + (width >> 1) - 3, top + 3, 7, 5);
                graphics.drawImage(uiImages[0], left + (width >> 1) - 21, top - 2, 20);
            }
        }
    }

    /**
     * Ends the main loop at its next check; run then calls destroyApp and notifyDestroyed on the
     * way out.
     */
    public final void requestExit() {
        running = false;
    }

    /**
     * A property counts as on only when it is present and its first byte is '1' (49). So "1" or
     * "10" is on, and "true" is off.
     */
    private static boolean isPropertyOn(String key) {
        String value;
        if ((value = LexMIDlet.instance.getAppProperty(key)) != null) {
            // '1' turns the option on
            if (value.getBytes()[0] == 49) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns {sheet id, tile index} for the 16 px cell holding pixel (x, y). The sheet id is the
     * tileBanks entry picked by the tile's high bit, and any lookup failure leaves {0, 0}.
     */
    private static byte[] tileAt(int x, int y) {
        byte[] tile = new byte[2];
        try {
            int index = (x >> 4) + (y >> 4) * mapWidth;
            tile[0] = tileBanks[(mapTiles[index] & 0x80) >> 7];
            tile[1] = (byte) (mapTiles[index] & 0x7f);
        } catch (Exception ignored) {}
        return tile;
    }

    /**
     * Runs when the canvas leaves the screen. It stops sound only on the first hide and marks
     * hidden, so run just sleeps. If the continue prompt is showing, one credit is taken while any
     * remain.
     */
    protected final void hideNotify() {
        if (!hidden) {
            stopSound();
        }
        hidden = true;
        if (continuePromptShown && PlayerController.credits > 0) {
            PlayerController.credits--;
        }
    }

    /**
     * Starts a menu-box animation for items with the cursor at cursor. The target height is one
     * row per item plus one: with a 12 px font-0 line and two items that is 18 * 3 = 54, or 24 * 3
     * = 72 for a wide box. Height starts at 1 and updateMenu adds 10 per frame, so 54 is reached
     * on the sixth frame (11, 21, 31, 41, 51, then capped).
     */
    private static void openMenu(byte[] items, int cursor, boolean wide) {
        if (!wide) {
            menuTargetHeight = (TextResources.lineHeight((byte) 0) + 6) * (items.length + 1);
        } else {
            menuTargetHeight = (TextResources.lineHeight((byte) 0) << 1) * (items.length + 1);
        }
        menuItems = items;
        menuCursor = (byte) cursor;
        menuHeight = 1;
        menuOpening = true;
        // The redraw flag set depends on what lies beneath the box: the front-end scene in state
        // 4, or the frozen game otherwise.
        if (gameState == 4) {
            menuRedraw = true;
        } else {
            pauseRedraw = true;
        }
        // drawGame draws the continue band at full size, so its box counts as open at once and its
        // keys work immediately.
        if (subState == 18) {
            menuTargetHeight = 1;
        }
    }

    /**
     * Drops both the pending press and the held key, so an action fires once and the next pass
     * does not treat the key as held; keyHoldTicks then restarts at 0.
     */
    public static void clearKeys() {
        pressedKey = -1;
        heldKey = -1;
    }

    /**
     * Handles keys on the menu strip in states 4 and 6. Keys are taken only after the slide has
     * finished (menuScroll 10) and the strip is fully open (menuBarHeight 12), and in state 4 only
     * while the camera rests; otherwise the key is dropped and false returned. Keys 4 and 8 start
     * a slide. Key 16 acts on visibleMenu[1], the item inside the strip's clip window, and moves
     * to the screen for that id.
     */
    private final boolean handleMainMenuKey(int key) {
        if (menuScroll == 10 && menuBarHeight == 12 && (!cameraMoving || gameState == 6)) {
            boolean consumed = true;
            switch (key) {
                case 4:
                    menuScroll = 0;
                    scrollForward = true;
                    break;
                case 8:
                    menuScroll = 0;
                    scrollForward = false;
                    break;
                case 16:
                    switch (visibleMenu[1]) {
                        case 7:
                            resumeMarker = -1;
                            // Item 7 starts a new game at once when the list has five entries. The
                            // six-entry lists, which offer a saved game, first show the yes/no box
                            // (4, 34), titled label 23 because exitRequested is false.
                            if (visibleMenu.length == mainMenu.length) {
                                setState(5, 11);
                                break;
                            }
                            setState(4, 34);
                            break;
                        case 8:
                            TextResources.initLines(0, screenWidth - (screenWidth >> 2) - 6,
                                    (screenHeight >> 1) - 20 - 3, (byte) 2);
                            if (gameState == 4) {
                                setState(4, 31);
                                break;
                            }
                            setState(6, 41);
                            break;
                        case 9:
                            TextResources.initLines(0, screenWidth - (screenWidth >> 2) - 6,
                                    (screenHeight >> 1) - 20 - 3, (byte) 2);
                            setState(4, 32);
                            break;
                        case 10:
                            if (gameState == 4) {
                                setState(4, 33);
                                break;
                            }
                            setState(6, 42);
                            break;
                        case 11:
                            // exitRequested makes the yes/no box show label 21 and turns a yes
                            // into setState(8), which ends the loop and the app.
                            exitRequested = true;
                            if (gameState == 4) {
                                setState(4, 34);
                                break;
                            }
                            setState(6, 43);
                            break;
                        case 12:
                            resumeMarker = -1;
                            setState(11, -1);
                            break;
                        // Item 14 resumes play. It returns to the dialog (5, 14) when the current
                        // op is a text op, else to play (5, 12), and to the held camera (5, 17)
                        // when resumeMarker is set. paused is cleared first because run skips
                        // updates while it is true.
                        case 14:
                            paused = false;
                            if (scriptOps[scriptPos] == 6) {
                                setState(5, 14);
                            } else {
                                setState(5, 12);
                            }
                            if (resumeMarker != -1) {
                                setState(5, 17);
                            }
                            break;
                        case 15:
                            setState(6, 43);
                            break;
                        case 23:
                            resumeMarker = -1;
                            setState(5, 11);
                            break;
                        default:
                            break;
                    }
                    clearKeys();
                    break;
                default:
                    consumed = false;
                    break;
            }
            return consumed;
        }
        clearKeys();
        return false;
    }

    /**
     * Steps page with keys 4 and 8 within 0 to lastPage and rebuilds titleLines and bodyLines from
     * aboutPages in subState 32, or from helpPages otherwise. Key 16 returns to the strip of the
     * current state (4, 30 or 6, 40). The credits auto-scroll calls it with key 8 to advance.
     */
    private final boolean handlePageKey(int key) {
        boolean consumed = true;
        boolean pageChanged = false;
        switch (key) {
            case 4:
                if (page != 0) {
                    page--;
                    pageChanged = true;
                }
                break;
            case 8:
                if (page != lastPage) {
                    page++;
                    pageChanged = true;
                }
                break;
            case 16:
                if (gameState == 4) {
                    setState(4, 30);
                    break;
                }
                setState(6, 40);
                break;
            default:
                consumed = false;
                break;
        }
        clearKeys();
        if (pageChanged) {
            if (subState == 32) {
                titleLines = TextResources.getLines((byte) 0, aboutPages[page][0], screenWidth - 14);
                bodyLines = TextResources.getLines((byte) 2, aboutPages[page][1], screenWidth - 14);
            } else {
                titleLines = TextResources.getLines((byte) 0, helpPages[page][0], screenWidth - 14);
                bodyLines = TextResources.getLines((byte) 2, helpPages[page][1], screenWidth - 14);
            }
        }
        return consumed;
    }

    /**
     * Handles keys for the growing boxes and the continue band. Keys 4 and 8 move a wrapping
     * cursor, or change the volume on volume screens. Key 16 applies the language or sound choice
     * where the screen calls for it and clears menuOpening, so updateMenu closes the box and then
     * acts on menuCursor. Until the box is fully open every key is dropped, except in subState 18.
     */
    private final boolean handleMenuKey(int key) {
        if (menuHeight != menuTargetHeight && subState != 18) {
            clearKeys();
            return false;
        }
        boolean volumeScreen = subState == 37 || subState == 47;
        boolean consumed = true;
        switch (key) {
            case 4:
                if (!volumeScreen) {
                    // With three items, key 4 from 0 goes to 2, and key 8 from 2 goes back to 0.
                    menuCursor = menuCursor == 0 ? (byte) (menuItems.length - 1) : --menuCursor;
                    break;
                }
                increaseVolume();
                break;
            case 8:
                if (!volumeScreen) {
                    menuCursor = menuCursor == menuItems.length - 1 ? (byte) 0 : ++menuCursor;
                    break;
                }
                decreaseVolume();
                break;
            case 16:
                {
                    boolean bySubState = false;
                    // States 9 and 10 are the first-start prompts. Elsewhere the subState decides:
                    // 35 and 44 are the sound screens, 36 and 45 the language screens, and other
                    // boxes only close.
                    switch (gameState) {
                        case 9:
                            saveLanguageChoice();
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
                                saveLanguageChoice();
                                break;
                            default:
                                break;
                        }
                    }
                    menuOpening = false;
                    break;
                }
            default:
                consumed = false;
                break;
        }
        clearKeys();
        return consumed;
    }

    /**
     * Turns dialog pages with keys 4 and 8. Only in subState 46 does key 256 leave the text, the
     * same way the resume item does. Other keys return false, so run can still handle them.
     */
    private final boolean handleTextKey(int key) {
        boolean consumed = true;
        switch (key) {
            case 4:
                TextResources.turnPage((byte) 0);
                break;
            case 8:
                TextResources.turnPage((byte) 1);
                break;
            case 256:
                if (subState == 46) {
                    clearKeys();
                    paused = false;
                    if (scriptOps[scriptPos] == 6) {
                        setState(5, 14);
                    } else {
                        setState(5, 12);
                    }
                    if (resumeMarker != -1) {
                        setState(5, 17);
                    }
                    break;
                }
                consumed = false;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    public final void keyPressed(int keyCode) {
        // key code -10 is ignored
        if (keyCode == -10) {
            return;
        }
        super.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    /**
     * Loads everything needed before the first screen and advances loadProgress for the bar that
     * the repaint thread keeps drawing. It reads settings and progress, glyphs, the four /pf0
     * tables, UI and title images from /pf5, sprite types 0 and 2, and the sounds from /pf6. Each
     * /pf0 table has its own try, so a broken table leaves its arrays partly filled while later
     * tables still load. The bar is then stepped from 55 to 100 with 5 ms pauses before run moves
     * on to state 10.
     */
    private final void loadResources() {
        Runtime.getRuntime();
        try {
            loadSaves(true, true);
            TextResources.loadGlyphs();
            loadProgress = 2;
            byte[][][] pack;
            // Each pack entry is used as {header, data}. pf0 entries 0 to 3 are collision rects, script,
            // actors and waypoints.
            byte[] rectData = (pack = TextResources.readPackedResource("/pf0"))[0][1];
            int pos = 0;
            try {
                pos++;
                byte mapCount;
                // Counts here are signed bytes, so more than 127 maps throws and leaves the rest
                // of the block unread.
                LevelMap.collisionRects = new short[mapCount = rectData[0]][][];
                for (int i = 0; i < mapCount; i++) {
                    byte rectCount = rectData[pos++];
                    LevelMap.collisionRects[i] = new short[rectCount][4];
                    for (int j = 0; j < rectCount; j++) {
                        for (int k = 0; k < 4; k++) {
                            // Values are little-endian 16-bit: bytes 0x34, 0x01 give 0x0134 = 308.
                            // The short cast makes values of 32768 and above negative.
                            LevelMap.collisionRects[i][j][k] = (short) ((rectData[pos++] & 0xff)
                                    + ((rectData[pos++] & 0xff) << 8));
                        }
                    }
                }
            } catch (Exception ignored) {}
            loadProgress = 4;
            byte[] scriptData = pack[1][1];
            int scriptDataPos = 0;
            try {
                scriptDataPos++;
                // The op count is a little-endian 16-bit value. Each op then takes an opcode byte,
                // an argument-count byte and that many argument bytes.
                int low = scriptData[0] & 0xff;
                scriptDataPos++;
                int count;
                scriptArgs = new byte[count = low + ((scriptData[1] & 0xff) << 8)][];
                scriptOps = new byte[count];
                for (int i = 0; i < scriptArgs.length; i++) {
                    scriptOps[i] = scriptData[scriptDataPos++];
                    byte argCount = scriptData[scriptDataPos++];
                    scriptArgs[i] = new byte[argCount];
                    for (int j = 0; j < scriptArgs[i].length; j++) {
                        scriptArgs[i][j] = scriptData[scriptDataPos++];
                    }
                }
            } catch (Exception ignored) {}
            loadProgress = 6;
            byte[] actorData = pack[2][1];
            int actorPos = 0;
            try {
                actorPos++;
                byte mapCount;
                LevelMap.objectRecords = new byte[mapCount = actorData[0]][][];
                LevelMap.startParams = new byte[mapCount][][];
                LevelMap.moveParams = new byte[mapCount][][];
                LevelMap.triggerParams = new byte[mapCount][][];
                LevelMap.objectLinks = new byte[mapCount][][];
                for (int i = 0; i < mapCount; i++) {
                    // Actor counts are read unsigned, up to 255 per map. Each actor is a fixed
                    // 23-byte record followed by four lists, each prefixed by its own count byte.
                    int actorCount = actorData[actorPos++] & 0xff;
                    LevelMap.objectRecords[i] = new byte[actorCount][23];
                    LevelMap.startParams[i] = new byte[actorCount][];
                    LevelMap.moveParams[i] = new byte[actorCount][];
                    LevelMap.triggerParams[i] = new byte[actorCount][];
                    LevelMap.objectLinks[i] = new byte[actorCount][];
                    for (int j = 0; j < LevelMap.objectRecords[i].length; j++) {
                        for (int k = 0; k < 23; k++) {
                            LevelMap.objectRecords[i][j][k] = actorData[actorPos++];
                        }
                        byte frameCount = actorData[actorPos++];
                        LevelMap.startParams[i][j] = new byte[frameCount];
                        for (int k = 0; k < frameCount; k++) {
                            LevelMap.startParams[i][j][k] = actorData[actorPos++];
                        }
                        byte moveCount = actorData[actorPos++];
                        LevelMap.moveParams[i][j] = new byte[moveCount];
                        for (int k = 0; k < moveCount; k++) {
                            LevelMap.moveParams[i][j][k] = actorData[actorPos++];
                        }
                        byte eventCount = actorData[actorPos++];
                        LevelMap.triggerParams[i][j] = new byte[eventCount];
                        for (int k = 0; k < eventCount; k++) {
                            LevelMap.triggerParams[i][j][k] = actorData[actorPos++];
                        }
                        byte linkCount = actorData[actorPos++];
                        LevelMap.objectLinks[i][j] = new byte[linkCount];
                        for (int k = 0; k < linkCount; k++) {
                            LevelMap.objectLinks[i][j][k] = actorData[actorPos++];
                        }
                    }
                }
            } catch (Exception ignored) {}
            loadProgress = 8;
            byte[] waypointData = pack[3][1];
            int waypointPos = 0;
            try {
                waypointPos++;
                byte listCount;
                LevelMap.waypoints = new short[listCount = waypointData[0]][][];
                for (int i = 0; i < listCount; i++) {
                    byte pointCount = waypointData[waypointPos++];
                    LevelMap.waypoints[i] = new short[pointCount][2];
                    for (int j = 0; j < pointCount; j++) {
                        for (int k = 0; k < 2; k++) {
                            LevelMap.waypoints[i][j][k] = (short) ((waypointData[waypointPos++] & 0xff)
                                    + ((waypointData[waypointPos++] & 0xff) << 8));
                        }
                    }
                }
            } catch (Exception ignored) {}
            loadProgress = 10;
            byte[][][] imagePack = TextResources.readPackedResource("/pf5");
            int imageIndex = 0;
            // All but the last three /pf5 entries are UI images; the last three are title images,
            // which are dropped again when state 4 is entered.
            uiImages = new Image[imagePack.length - 3];
            for (int i = 0; i < imagePack.length - 3; i++) {
                uiImages[i] = Image.createImage(imagePack[imageIndex][1], 0, imagePack[imageIndex++][1].length);
                loadProgress++;
            }
            titleImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                titleImages[i] = Image.createImage(imagePack[imageIndex][1], 0, imagePack[imageIndex++][1].length);
                loadProgress++;
            }
            boolean[] spriteTypes = new boolean[14];
            PlayerController.requestedSprites = new boolean[14];
            spriteTypes[0] = true;
            spriteTypes[2] = true;
            PlayerController.loadSprites(spriteTypes);
            byte[][][] soundPack;
            sounds = new Sound[(soundPack = TextResources.readPackedResource("/pf6")).length];
            for (byte i = 0; i < soundPack.length; i++) {
                byte[] soundData = soundPack[i][1];
                // Byte 0 of the entry's header picks the Sound type. A sound that fails to build
                // leaves its slot in sounds null.
                byte format = soundPack[i][0][0];
                try {
                    if (format == 3) {
                        sounds[i] = new Sound(soundData, 1);
                    } else {
                        sounds[i] = new Sound(soundData, 5);
                    }
                } catch (Exception ignored) {}
            }
            loadProgress = 34;
            loadProgress = 55;
            System.gc();
            // loadProgress is a byte, and this loop stops at 100, below the byte limit of 127.
            for (int progress = loadProgress; progress <= 100; progress++) {
                loadProgress = (byte) progress;
                try {
                    Thread.sleep(5L);
                } catch (Exception ignored) {}
            }
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Loads settings and/or progress. A missing record is replaced by one built from current
     * values. A missing settings record also marks a first launch, which makes state 9 ask for a
     * language. A fixed language (SingleLanguage-Mode) replaces the saved one.
     */
    private final void loadSaves(boolean settings, boolean progress) {
        if (settings) {
            byte[] data;
            if ((data = TextResources.loadRecord(0)) != null) {
                soundEnabled = data[0] == 1;
                bonusUnlocked = data[1] == 1;
                TextResources.language = data[2];
                volume = (short) (data[3] & 0xff);
            } else {
                writeSaves(true, false);
                firstLaunch = true;
            }
            if (singleLanguage) {
                TextResources.language = fixedLanguage;
            }
        }
        if (progress) {
            byte[] data;
            if ((data = TextResources.loadRecord(1)) != null) {
                // little-endian ints
                int[] values = new int[data.length >> 2];
                // Example: bytes 0x10, 0x27, 0, 0 build 0x2710 = 10000. values[3] is cut to a byte
                // for credits.
                for (int i = 0; i < data.length >> 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        values[i] += (data[(i << 2) + j] & 0xff) << (j << 3);
                    }
                }
                savedScriptPos = values[0];
                LevelMap.playerX = values[1];
                LevelMap.playerY = values[2];
                PlayerController.credits = (byte) values[3];
                return;
            }
            // With no progress record, writeSaves creates one from the current script position and
            // player position and sets savedScriptPos to scriptPos + 1.
            writeSaves(false, true);
        }
    }

    /**
     * Fills objectFrames[type] with 4 bytes {x, y, width, height} per frame, taken after the
     * unsigned frame count in data[0]. A short array stops the copy, leaving the remaining bytes
     * zero.
     */
    private static void loadObjectFrames(int type, byte[] data) {
        int pos = 0;
        try {
            pos++;
            int frameCount = data[0] & 0xff;
            objectFrames[type] = new byte[frameCount << 2];
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < 4; j++) {
                    objectFrames[type][(i << 2) + j] = data[pos++];
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Draws the screen for gameState. Nothing is drawn while displayEnabled is off, or when
     * paintAllowed was cleared by a script step, in which case the call only sets paintAllowed
     * again. Drawing exceptions are swallowed, so a failed frame stays partly drawn.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(TextResources.font);
        System.out.println("m_gameState = " + gameState + ", m_subState = " + subState);
        try {
            if (displayEnabled && paintAllowed) {
                switch (gameState) {
                    case 2:
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int[] style = loadingBar;
                            // Example: loadProgress 50 with the 64 px bar fills 32 px.
                            int filled = loadProgress * loadingBar[3] / 100;
                            int barX = halfWidth;
                            int barY = halfHeight;
                            try {
                                // Anchor 2 right-aligns the bar on halfWidth. Anchor 1 centres it
                                // on both axes. Any other value puts its top-left at the centre.
                                if (style[7] == 2) {
                                    barX -= style[3];
                                } else if (style[7] == 1) {
                                    barX -= style[3] >> 1;
                                    barY -= style[4] >> 1;
                                }
                                setClipRect(graphics, barX, barY, style[3] + 1, style[4] + 1);
                                graphics.setColor(style[0]);
                                graphics.fillRect(barX, barY, style[3], style[4]);
                                graphics.setColor(style[2]);
                                int inset = 0;
                                int shrink = 0;
                                if (style[5] > 0) {
                                    inset = 2;
                                    shrink = 3;
                                }
                                // Orientation 0 fills from left to right, and other values fill
                                // upward from the bottom. With the border flag, the fill is inset
                                // 2 px and made 3 px smaller.
                                if (style[6] == 0) {
                                    graphics.fillRect(barX + inset, barY + inset, filled - shrink, style[4] - shrink);
                                } else {
                                    graphics.fillRect(barX + inset, barY + style[4] - filled + inset, style[3] - shrink,
                                            filled - shrink);
                                }
                                graphics.setColor(style[1]);
                                graphics.drawRect(barX, barY, style[3], style[4]);
                                break;
                            } catch (Exception ignored) {
                                break;
                            }
                        }
                    case 3:
                        {
                            try {
                                // Title text is painted only on even blink steps. Odd steps paint
                                // the black screen alone.
                                if (titleTimings != null) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                if (titleTimings != null && titleStep % 2 == 0) {
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u8d85\u4eba-\u81f4\u547d\u7684\u6c2a\u6676\u4f53",
                                            screenWidth >> 1, 10, 17);
                                    graphics.drawString("(\u793a\u4f8b\u6b63\u7248)", screenWidth >> 1, 30, 17);
                                }
                                break;
                            } catch (Exception ignored) {
                                break;
                            }
                        }
                    case 4:
                        {
                            clipToScreen(graphics);
                            // The background of the front-end menus is repainted only on request:
                            // a black screen during the credits auto-scroll, otherwise the map and
                            // objects at the current camera.
                            if (menuRedraw || autoScroll) {
                                try {
                                    if (autoScroll) {
                                        clipToScreen(graphics);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    } else {
                                        drawMap(graphics, scrollX, scrollY, 0);
                                        drawObjects(graphics);
                                    }
                                    menuRedraw = false;
                                } catch (Exception ignored) {}
                            }
                            // None of the menus is drawn while the camera is still moving, so the
                            // strip and boxes appear once the scene camera settles.
                            if (!cameraMoving) {
                                switch (subState) {
                                    case 30:
                                        // Each paint opens the strip by 4 px and slides it by 3.
                                        // From the start value of -1 the height goes 3, 7, 11,
                                        // then 12, and menuScroll caps at 10. handleMainMenuKey
                                        // waits for both caps.
                                        menuBarHeight += 4;
                                        menuScroll += 3;
                                        if (menuBarHeight > 12) {
                                            menuBarHeight = 12;
                                        }
                                        if (menuScroll > 10) {
                                            menuScroll = 10;
                                        }
                                        drawMainMenu(graphics);
                                        break;
                                    case 31:
                                        drawPages(graphics, screenWidth - 4, screenHeight - 34, true);
                                        break;
                                    case 32:
                                        drawPages(graphics, screenWidth - 4, screenHeight - 32, !autoScroll);
                                        if (autoScroll) {
                                            TextResources.drawLabelAt(graphics, (byte) 2, 18, screenWidth - 2,
                                                    screenHeight - 1 - TextResources.lineHeight((byte) 2), (byte) 2);
                                        }
                                        break;
                                    case 33:
                                        drawMenuBox(graphics, 95, true, -1);
                                        break;
                                    // The yes/no box shows label 21 when it guards an exit and
                                    // label 23 when it guards a new game.
                                    case 34:
                                        if (exitRequested) {
                                            drawMenuBox(graphics, screenWidth - 4, true, 21);
                                            break;
                                        }
                                        drawMenuBox(graphics, screenWidth - 4, true, 23);
                                        break;
                                    case 35:
                                        drawMenuBox(graphics, 90, true, -1);
                                        break;
                                    case 36:
                                        drawMenuBox(graphics, 90, true, -1);
                                        break;
                                    case 37:
                                        drawMenuBox(graphics, 90, true, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case 5:
                        if (!paused) {
                            drawGame(graphics);
                        }
                        break;
                    case 6:
                        {
                            // The frozen game is repainted beneath the pause screens only when
                            // pauseRedraw asks for it.
                            if (pauseRedraw) {
                                drawGame(graphics);
                            }
                            switch (subState) {
                                case 40:
                                    if ((menuScroll += 3) > 10) {
                                        menuScroll = 10;
                                    }
                                    drawMainMenu(graphics);
                                    break;
                                case 41:
                                    drawPages(graphics, screenWidth - 4, screenHeight - 34, true);
                                    break;
                                case 42:
                                    drawMenuBox(graphics, 95, true, -1);
                                    break;
                                case 43:
                                    if (exitRequested) {
                                        drawMenuBox(graphics, screenWidth - 4, true, 21);
                                        break;
                                    }
                                    drawMenuBox(graphics, screenWidth - 4, true, 22);
                                    break;
                                case 44:
                                    drawMenuBox(graphics, 90, true, -1);
                                    break;
                                case 45:
                                    drawMenuBox(graphics, 90, true, -1);
                                    break;
                                case 46:
                                    {
                                        drawTextPanel(graphics);
                                        TextResources.drawLabelAt(graphics, (byte) 2, 19, 2,
                                                screenHeight - 1 - TextResources.lineHeight((byte) 2), (byte) 0);
                                        break;
                                    }
                                case 47:
                                    drawMenuBox(graphics, 90, true, -1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 9:
                        drawMenuBox(graphics, 90, false, -1);
                        break;
                    case 10:
                        drawMenuBox(graphics, 90, false, -1);
                        break;
                    default:
                        break;
                }
            }
            paintAllowed = true;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Serves both threads, told apart by identity. mainThread runs the game loop, and
     * repaintThread only repaints until repaintLoop is cleared. One loop pass handles the pending
     * key, updates the current state, repaints on every other pass, yields seven times and sleeps
     * so the pass lasts at least 40 ms. Once running is false, whichever thread leaves run
     * destroys the app.
     */
    public final void run() {
        if (!LexMIDlet.running) {
            return;
        }
        if ((currentThread = Thread.currentThread()) == mainThread) {
            try {
                while (running) {
                    // While hidden, the loop only sleeps and checks again every 3 s; showNotify
                    // clears hidden.
                    if (hidden) {
                        Thread.sleep(3000L);
                        continue;
                    }
                    if (!hidden) {
                        clock = System.currentTimeMillis();
                        try {
                            boolean consumed = false;
                            // with cheats enabled, key 1024 is swallowed
                            if (cheatMode) {
                                consumed = pressedKey == 1024;
                            }
                            if (!consumed) {
                                switch (gameState) {
                                    case 3:
                                        // In state 3, keys 256, 16 and 512 skip the script to
                                        // label 10, except on first launch.
                                        if (pressedKey != 256 && pressedKey != 16 && pressedKey != 512 || firstLaunch) {
                                            break;
                                        }
                                        jumpToLabel(0, 10);
                                        pressedKey = -1;
                                        showIntro = false;
                                        break;
                                    case 4:
                                        if (subState == 30) {
                                            consumed = handleMainMenuKey(pressedKey);
                                            break;
                                        }
                                        if (subState != 31 && (subState != 32 || autoScroll)) {
                                            if (subState == 32 && autoScroll) {
                                                if (pressedKey != 512 && pressedKey != 16) {
                                                    break;
                                                }
                                                autoScroll = false;
                                                setState(5, 12);
                                                scriptPos++;
                                                opActive = false;
                                                consumed = true;
                                                break;
                                            }
                                            if (subState != 34 && subState != 33 && subState != 36 && subState != 35
                                                    && subState != 37) {
                                                break;
                                            }
                                            consumed = handleMenuKey(pressedKey);
                                            break;
                                        }
                                        consumed = handlePageKey(pressedKey);
                                        break;
                                    case 5:
                                        // During a letterboxed scene only the pause key 512 and
                                        // key 256 are taken; other keys stay pending.
                                        if (letterbox && subState != 14 && subState != 16) {
                                            if (pressedKey == 512) {
                                                setState(6, 40);
                                                consumed = true;
                                            }
                                            if (pressedKey == 256) {
                                                consumed = true;
                                            }
                                            break;
                                        }
                                        if (letterbox && subState != 14 && subState != 16) {
                                            break;
                                        }
                                        if (subState == 12) {
                                            if (!bannerActive) {
                                                consumed = player.handleKeyAction(pressedKey);
                                            }
                                            break;
                                        }
                                        if (subState == 14) {
                                            if (!continuePrompt) {
                                                consumed = handleTextKey(pressedKey);
                                            }
                                            if (pressedKey == 256) {
                                                consumed = true;
                                            }
                                            if (pressedKey == 512) {
                                                setState(6, 40);
                                                consumed = true;
                                            }
                                            // If nothing else took key 16 or 64, it turns to the
                                            // next page, or ends the text on the last page (op 6
                                            // then sees textDismissed). In the continue prompt it
                                            // instead confirms by setting the pending object's
                                            // state to 4.
                                            if (!consumed && (pressedKey == 16 || pressedKey == 64)) {
                                                if (!continuePrompt) {
                                                    if (!TextResources.hasNextPage) {
                                                        textDismissed = true;
                                                    } else {
                                                        TextResources.turnPage((byte) 1);
                                                    }
                                                } else {
                                                    player.setObjectState(PlayerController.pendingObjectIndex, (byte) 4);
                                                    setState(5, 12);
                                                    continuePrompt = false;
                                                }
                                                clearKeys();
                                            }
                                            break;
                                        }
                                        if (subState == 17) {
                                            consumed = true;
                                            break;
                                        }
                                        if (subState == 16) {
                                            consumed = true;
                                            break;
                                        }
                                        if (subState == 19) {
                                            consumed = true;
                                        }
                                        break;
                                    case 6:
                                        if (subState == 40) {
                                            consumed = handleMainMenuKey(pressedKey);
                                            break;
                                        }
                                        if (subState == 41) {
                                            consumed = handlePageKey(pressedKey);
                                            break;
                                        }
                                        if (subState != 43 && subState != 42 && subState != 44 && subState != 45
                                                && subState != 47) {
                                            if (subState == 46) {
                                                consumed = handleTextKey(pressedKey);
                                            }
                                            break;
                                        }
                                        consumed = handleMenuKey(pressedKey);
                                        break;
                                    case 9:
                                    case 10:
                                        consumed = handleMenuKey(pressedKey);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // An unconsumed key stays in pressedKey and is offered again on the
                            // next pass.
                            if (consumed) {
                                pressedKey = -1;
                            }
                        } catch (Exception ignored) {}
                        yieldCount = 7;
                        try {
                            // keyHoldTicks counts consecutive passes with a key held and restarts
                            // at 0 when none is.
                            if (heldKey == -1) {
                                keyHoldTicks = 0;
                            } else {
                                keyHoldTicks++;
                            }
                            if (!paused) {
                                switch (gameState) {
                                    case 2:
                                        loadResources();
                                        // After loading, the sound prompt (state 10) comes next,
                                        // and closing it leads to state 3.
                                        setState(10, -1);
                                        break;
                                    case 3:
                                        runScript();
                                        if (displayEnabled) {
                                            updateTitle();
                                        }
                                        break;
                                    case 4:
                                        // Menu boxes freeze the scene: the camera is only stepped
                                        // while none of the box screens 33 to 37 is open.
                                        if (subState != 33 && subState != 34 && subState != 35 && subState != 36
                                                && subState != 37) {
                                            cameraMoving = updateCamera();
                                            lastCameraX = cameraX;
                                            lastCameraY = cameraY;
                                            // credits advance one page at a time on their own
                                            if (subState == 32 && autoScroll && ++autoScrollTicks > 30) {
                                                // At the last page the auto-scroll ends and the
                                                // script moves past the op that started it. The
                                                // following key 8 call changes nothing because page
                                                // already equals lastPage.
                                                if (page == lastPage) {
                                                    autoScroll = false;
                                                    setState(5, 12);
                                                    scriptPos++;
                                                    opActive = false;
                                                }
                                                handlePageKey(8);
                                                autoScrollTicks = 0;
                                            }
                                            break;
                                        }
                                        updateMenu();
                                        break;
                                    case 5:
                                        if (subState == 18) {
                                            updateMenu();
                                        }
                                        // runScript runs before updateGame, so an op finished this
                                        // pass is followed by the player and camera update in the
                                        // same pass.
                                        runScript();
                                        if (displayEnabled) {
                                            updateGame();
                                        }
                                        // scriptBusyTicks counts the passes spent in waiting ops.
                                        if (scriptBusy) {
                                            scriptBusyTicks++;
                                        }
                                        break;
                                    case 9:
                                    case 10:
                                        updateMenu();
                                        break;
                                    case 11:
                                        runScript();
                                        break;
                                    default:
                                        break;
                                }
                                frameCount++;
                            } else {
                                // While paused, only the box screens of state 6 animate; the
                                // strip, pages and text of the pause screens react to keys alone.
                                switch (gameState) {
                                    case 6:
                                        if (subState != 42 && subState != 43 && subState != 44 && subState != 45
                                                && subState != 47) {
                                            break;
                                        }
                                        updateMenu();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception ignored) {}
                        // repaint every other frame
                        if (!skipRepaint) {
                            repaint();
                            serviceRepaints();
                        }
                        skipRepaint = !skipRepaint;
                        // Seven yields per pass give other threads a turn before the frame-time
                        // sleep.
                        while (yieldCount > 0) {
                            Thread.yield();
                            yieldCount--;
                        }
                        // Each frame lasts at least 40 ms from its start.
                        long rest = clock + 40L - System.currentTimeMillis();
                        if (rest > 0) {
                            Thread.sleep(rest);
                        }
                    }
                }
            } catch (Exception ignored) {}
        } else if (Thread.currentThread() == repaintThread) {
            // The repaint thread draws at most every 100 ms, spinning on Thread.yield in between,
            // until setState for state 3, 8 or 9 clears repaintLoop.
            while (repaintLoop) {
                long start = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                while (System.currentTimeMillis() - start < 100L) {
                    Thread.yield();
                }
            }
        }
        if (!running) {
            LexMIDlet.instance.destroyApp(true);
            LexMIDlet.instance.notifyDestroyed();
        }
    }

    /**
     * Writes the settings record (sound, bonus, language and volume as one byte each) and/or the
     * progress record (four little-endian ints). Progress stores scriptPos + 1, so a resume starts
     * after the op that saved, and savedScriptPos is set to match. Example: scriptPos 99 stores
     * 100 as bytes 0x64, 0, 0, 0.
     */
    private final void writeSaves(boolean settings, boolean progress) {
        if (settings) {
            // volume is cut to its low byte; loadSaves reads it back unsigned, so values from 0 to
            // 255 survive.
            TextResources.saveRecord(new byte[]{soundEnabled ? (byte) 1 : (byte) 0, bonusUnlocked ? (byte) 1 : (byte) 0,
                    TextResources.language, (byte) volume}, 0);
        }
        if (progress) {
            savedScriptPos = scriptPos + 1;
            int[] values = {scriptPos + 1, LevelMap.playerX, LevelMap.playerY, PlayerController.credits};
            byte[] data = new byte[values.length << 2];
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < 4; j++) {
                    data[(i << 2) + j] = (byte) (values[i] >> (j << 3));
                }
            }
            TextResources.saveRecord(data, 1);
            return;
        }
    }

    /**
     * Moves scriptPos to the first op 14 at or after start whose first argument, read unsigned,
     * equals label, and clears opActive so that op starts fresh. When no such op exists, nothing
     * changes.
     */
    public static void jumpToLabel(int start, int label) {
        for (int i = start; i < scriptArgs.length; i++) {
            if (scriptOps[i] == 14 && (scriptArgs[i][0] & 0xff) == label) {
                scriptPos = i;
                opActive = false;
                return;
            }
        }
    }

    /**
     * Executes the op at scriptPos. When an op finishes in this call, opActive is false, scriptPos
     * advances and the next op runs at once by recursion, so a chain of instant ops completes
     * within one frame. Ops that span frames set opActive on their first call and clear it when
     * done; until then the same op runs again each frame. Past the last op the game returns to the
     * main menu (4, 30). Every advance also clears paintAllowed, so one paint draws nothing.
     */
    private void runScript() {
        scriptBusy = false;
        try {
            script: switch (scriptOps[scriptPos]) {
                case 0:
                    {
                        // load a map
                        byte mapId = scriptArgs[scriptPos][0];
                        try {
                            // A map is read only when its id differs from currentMap. With the
                            // same id the file is skipped, and only the rect flags, player entry
                            // and effects are reset.
                            if (currentMap != mapId) {
                                currentMap = mapId;
                                InputStream in;
                                // map<id>.dat holds width, height and the two tile-sheet ids, then
                                // width * height tile bytes, then an object count byte and 5 bytes
                                // per object.
                                mapWidth = (in = getClass().getResourceAsStream("map" + mapId + ".dat")).read() & 0xff;
                                mapHeight = in.read() & 0xff;
                                (tileBanks = new byte[2])[0] = (byte) in.read();
                                tileBanks[1] = (byte) in.read();
                                // The old images are released and gc is requested before the new
                                // sheets load, so the previous map's images need not stay in
                                // memory alongside them.
                                tileImages = null;
                                objectFrames = null;
                                objectImages = null;
                                System.gc();
                                byte[][][] tilePack;
                                tileImages = new Image[(tilePack = TextResources.readPackedResource("/pf2")).length];
                                for (int i = 0; i < tileBanks.length; i++) {
                                    // Only the two sheets this map names are built; other slots of
                                    // tileImages stay null.
                                    if (tileBanks[i] < tilePack.length) {
                                        tileImages[tileBanks[i]] = Image.createImage(tilePack[tileBanks[i]][1], 0,
                                                tilePack[tileBanks[i]][1].length);
                                    }
                                }
                                System.gc();
                                int tileCount;
                                mapTiles = new byte[tileCount = mapWidth * mapHeight];
                                for (int i = 0; i < tileCount; i++) {
                                    mapTiles[i] = (byte) in.read();
                                }
                                int objectCount;
                                mapObjects = new byte[objectCount = in.read() & 0xff][5];
                                for (int i = 0; i < objectCount; i++) {
                                    for (int j = 0; j < 5; j++) {
                                        mapObjects[i][j] = (byte) in.read();
                                    }
                                }
                                byte[][][] objectPack;
                                // /pf3 holds two entries per object type: frame rects at 2 * type
                                // and the image at 2 * type + 1.
                                objectFrames = new byte[(objectPack = TextResources.readPackedResource("/pf3")).length >> 1][];
                                objectImages = new Image[objectPack.length >> 1];
                                PlayerController.requestedSprites = new boolean[14];
                                boolean hasSpriteObjects = false;
                                for (int i = 0; i < objectCount; i++) {
                                    int kind = (mapObjects[i][3] & 0xf0) >> 4;
                                    int type = mapObjects[i][3] & 0xf;
                                    if (kind == 1) {
                                        // Each kind 1 type is loaded once per map, however many
                                        // objects use it. Kind 2 types are gathered and their
                                        // sprites loaded together after the loop.
                                        if (objectImages[type] == null) {
                                            int packIndex = type << 1;
                                            loadObjectFrames(type, objectPack[packIndex][1]);
                                            objectImages[type] = Image.createImage(objectPack[packIndex + 1][1], 0,
                                                    objectPack[packIndex + 1][1].length);
                                        }
                                    } else if (kind == 2) {
                                        PlayerController.requestedSprites[type] = true;
                                        hasSpriteObjects = true;
                                    }
                                }
                                System.gc();
                                if (hasSpriteObjects) {
                                    PlayerController.loadSprites(PlayerController.requestedSprites);
                                }
                                in.close();
                            }
                            // One flag per collision rect of the current map, reset on every map op.
                            LevelMap.disabledRects = new boolean[LevelMap.collisionRects[currentMap].length];
                        } catch (Exception ignored) {}
                        PlayerController.enterWorld(scriptArgs[scriptPos][0]);
                        LevelMap.objects = null;
                        LevelMap.resetEffects();
                        break;
                    }
                case 1:
                    {
                        // Coordinates are little-endian 16-bit pairs: arguments 0x2C, 0x01 give
                        // 300.
                        int x = (scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8);
                        int y = (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8);
                        LevelMap.playerX = x;
                        LevelMap.playerY = y;
                        PlayerController.fallSpeed = 1;
                        LevelMap.supported = true;
                        player.setStateAndFacing(scriptArgs[scriptPos][4], scriptArgs[scriptPos][5]);
                        break;
                    }
                case 2:
                    {
                        // place the camera centred on a point
                        int x = (scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8);
                        int y = (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8);
                        int mapPixelWidth = mapWidth << 4;
                        int mapPixelHeight = mapHeight << 4;
                        cameraX = x - halfWidth;
                        cameraY = y - halfHeight;
                        focusX = x;
                        focusY = y;
                        // These clamps match centerCameraOnPlayer without the grid snap. The focus
                        // stays on the point, so updateCamera keeps aiming there until the focus
                        // is cleared.
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        if (cameraX + screenWidth > mapPixelWidth) {
                            cameraX -= cameraX + screenWidth - mapPixelWidth;
                        }
                        if (cameraY + screenHeight > mapPixelHeight) {
                            cameraY -= cameraY + screenHeight - mapPixelHeight;
                        }
                        LevelMap.anchorX = cameraX;
                        LevelMap.anchorY = cameraY;
                        break;
                    }
                case 3:
                    // Op 3 sets a focus point, then waits until updateCamera reports the camera
                    // still.
                    if (!opActive) {
                        setFocus((scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8),
                                (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8));
                        opActive = true;
                        break;
                    }
                    if (!cameraMoving) {
                        opActive = false;
                    }
                    break;
                // Op 4 starts a scripted scene: the bars appear, the held-camera mode is ended and
                // keys are dropped. The bars then grow 4 px per frame (4, 8, 12, then 16 capped to
                // 15), ending on the fifth call.
                case 4:
                    if (!opActive) {
                        opActive = true;
                        letterboxHeight = 0;
                        letterbox = true;
                        endPlayerControl();
                        clearKeys();
                        break;
                    }
                    if ((letterboxHeight += 4) > 15) {
                        letterboxHeight = 15;
                        opActive = false;
                    }
                    break;
                // Op 5 shrinks the bars from 15 by 4 per frame (11, 7, 3, -1) and removes them
                // once below 1, on the fifth call.
                case 5:
                    if (!opActive) {
                        opActive = true;
                        letterboxHeight = 15;
                        break;
                    }
                    if ((letterboxHeight -= 4) < 1) {
                        opActive = false;
                        letterbox = false;
                        letterboxDone = false;
                    }
                    break;
                // Op 6 shows the text whose id is its 16-bit argument. initLines is called here
                // because setState does not rebuild the lines when subState is already 14, as with
                // back-to-back text ops. The chime plays only for the first of such a run, since
                // inDialog is true when the previous op was also op 6.
                case 6:
                    if (!opActive) {
                        TextResources.initLines(dialogTextId = (scriptArgs[scriptPos][0] & 0xff)
                                + ((scriptArgs[scriptPos][1] & 0xff) << 8), screenWidth - 16, 55, (byte) 2);
                        if (!inDialog) {
                            playSound((byte) 2, false);
                        }
                        endPlayerControl();
                        setState(5, 14);
                        opActive = true;
                        textDismissed = false;
                        break;
                    }
                    if (textDismissed) {
                        opActive = false;
                        // When the next op is also text, the panel stays up and play is not
                        // resumed between pages of a conversation.
                        if (scriptOps[scriptPos + 1] != 6) {
                            setState(5, 12);
                        }
                    }
                    break;
                // Op 7 starts a chapter: countdown off, level state reset, resume marker cleared
                // and normal play.
                case 7:
                    {
                        chapter = scriptArgs[scriptPos][0];
                        countdown = -1;
                        PlayerController.resetLevelState();
                        resumeMarker = -1;
                        setState(5, 12);
                        break;
                    }
                // Op 8 loads a level through the player controller on one frame and finishes on
                // the next.
                case 8:
                    if (!opActive) {
                        player.loadLevel(scriptArgs[scriptPos][0]);
                        opActive = true;
                        break;
                    }
                    scriptBusy = true;
                    opActive = false;
                    break;
                // Op 9 sets the player state and facing; a facing of -1 keeps the current one.
                case 9:
                    {
                        byte direction;
                        if ((direction = scriptArgs[scriptPos][1]) == -1) {
                            direction = LevelMap.facing;
                        }
                        player.setStateAndFacing(scriptArgs[scriptPos][0], direction);
                        break;
                    }
                // Op 12 saves both records and shows the save notice for 15 paints.
                case 12:
                    saveNoticeTimer = 15;
                    writeSaves(true, true);
                    break;
                // Op 14 is both a jump target and a command picked by its label. Labels 0, 1 and
                // 14 open the main menu, the continue band and the credits and stay active, so the
                // script waits there. Label 2 returns to the title at label 10, labels 3 and 4
                // wait one frame, 5 to 8 resume play, 15 shows the banner, and any other label
                // simply passes.
                case 14:
                    {
                        byte label = scriptArgs[scriptPos][0];
                        if (!opActive) {
                            switch (label) {
                                case 0:
                                    setState(4, 30);
                                    opActive = true;
                                    break script;
                                case 1:
                                    setState(5, 18);
                                    opActive = true;
                                    break script;
                                case 2:
                                    jumpToLabel(0, 10);
                                    setState(3, 12);
                                    break;
                                case 3:
                                    opActive = true;
                                    break script;
                                case 4:
                                    opActive = true;
                                    break script;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    resumeMarker = -1;
                                    setState(5, 12);
                                    break;
                                case 11:
                                    opActive = false;
                                    break script;
                                case 14:
                                    TextResources.initLines(0, screenWidth - (screenWidth >> 2) - 6,
                                            (screenHeight >> 1) - 20 - 3, (byte) 2);
                                    autoScroll = true;
                                    autoScrollTicks = 0;
                                    setState(4, 32);
                                    opActive = true;
                                    break script;
                                case 15:
                                    bannerActive = true;
                                    opActive = true;
                                    bannerTimer = 35;
                                    break script;
                                case 16:
                                    break script;
                                default:
                                    break;
                            }
                            opActive = false;
                            break;
                        }
                        switch (label) {
                            case 3:
                            case 4:
                                opActive = false;
                                break;
                            // The banner op ends once bannerTimer falls below 0, 36 frames after
                            // it was set to 35.
                            case 15:
                                if (--bannerTimer < 0) {
                                    opActive = false;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 17:
                    {
                        // wait until every listed actor reaches its listed state
                        if (!opActive) {
                            // Here waitData points at the script's own arguments; this op only
                            // reads them.
                            waitData = scriptArgs[scriptPos];
                            opActive = true;
                            break;
                        }
                        byte matched = 0;
                        // Arguments are two equal halves: actor ids, then wanted states, compared
                        // with LevelMap.objects[id][1]. Args {3,5,2,1} wait until actor 3 is in
                        // state 2 and actor 5 in state 1.
                        for (int i = 0; i < waitData.length >> 1; i++) {
                            if (LevelMap.objects[waitData[i]][1] == waitData[i + (waitData.length >> 1)]) {
                                matched++;
                            }
                        }
                        if (matched == waitData.length >> 1) {
                            opActive = false;
                        }
                        break;
                    }
                case 18:
                    {
                        // wait a number of frames
                        if (!opActive) {
                            // The count is copied into waitData, so counting it down leaves the
                            // script data intact for later runs. A count of 3 ends on the fourth
                            // call (2, 1, then 0).
                            clearKeys();
                            opActive = true;
                            (waitData = new byte[1])[0] = scriptArgs[scriptPos][0];
                            break;
                        }
                        scriptBusy = true;
                        waitData[0]--;
                        if (waitData[0] < 1) {
                            opActive = false;
                        }
                        break;
                    }
                // Op 19 snaps the camera onto the player and clears the focus.
                case 19:
                    centerCameraOnPlayer();
                    break;
                // Op 21 turns drawing and the update code that needs displayEnabled off at once;
                // op 22 turns them on again one frame later.
                case 21:
                    displayEnabled = false;
                    break;
                case 22:
                    if (!opActive) {
                        opActive = true;
                        break;
                    }
                    displayEnabled = true;
                    opActive = false;
                    break;
                // Op 23 clears the focus so the camera returns to the player, then waits until it
                // settles.
                case 23:
                    if (!opActive) {
                        setFocus(-1, -1);
                        opActive = true;
                        break;
                    }
                    if (!cameraMoving) {
                        opActive = false;
                    }
                    break;
                case 24:
                    {
                        // wait for one of the listed events; on timeout jump back
                        if (!opActive) {
                            opActive = true;
                            (waitData = new byte[2])[0] = -1;
                            // waitData[0] stays -1 until a listed player state is seen and then
                            // counts 3 frames; waitData[1] is an 80-frame timeout.
                            waitData[1] = 80;
                            break;
                        }
                        scriptBusy = true;
                        waitData[1]--;
                        if (waitData[1] < 1) {
                            // On timeout, scriptPos moves back by the first argument, and the
                            // advance after the op adds one, so argument 5 at op 40 continues at
                            // op 36.
                            scriptPos -= scriptArgs[scriptPos][0];
                            opActive = false;
                        }
                        if (waitData[0] == -1) {
                            for (int i = 1; i < scriptArgs[scriptPos].length; i++) {
                                if (LevelMap.playerState == scriptArgs[scriptPos][i]) {
                                    waitData[0] = 3;
                                }
                            }
                        }
                        // A match seen on one frame ends the op three frames later: 3 is set and
                        // lowered to 2 at once, then 1, then 0, and the next call sees 0.
                        if (waitData[0] > 0) {
                            waitData[0]--;
                            break;
                        }
                        if (waitData[0] == 0) {
                            opActive = false;
                        }
                        break;
                    }
                // Op 26 copies the blink timings so updateTitle can count them down without
                // changing the script, and it finishes in the same call.
                case 26:
                    if (!opActive) {
                        titleTimings = new byte[scriptArgs[scriptPos].length];
                        for (int i = 0; i < titleTimings.length; i++) {
                            titleTimings[i] = scriptArgs[scriptPos][i];
                        }
                        titleStep = 0;
                        opActive = false;
                    }
                    break;
                // Op 28 removes the camera speed cap.
                case 28:
                    maxCameraStep = -1;
                    cameraPath = null;
                    break;
                // Op 33 drops the actor list.
                case 33:
                    LevelMap.objects = null;
                    opActive = false;
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {}
        // inDialog records whether the op just handled is a text op; the next op 6 uses it to skip
        // its chime.
        if (scriptOps[scriptPos] == 6) {
            inDialog = true;
        } else {
            inDialog = false;
        }
        if (!opActive) {
            scriptPos++;
            paintAllowed = false;
            if (scriptPos >= scriptArgs.length) {
                setState(4, 30);
                return;
            }
            runScript();
        }
    }

    /**
     * The chosen language is set and saved unless the language screen is left on the language
     * already in use.
     */
    private final void saveLanguageChoice() {
        if (subState != 45 && subState != 36 || menuCursor != TextResources.language) {
            TextResources.language = menuCursor;
            writeSaves(true, false);
            return;
        }
    }

    private final void applySound() {
        if (menuCursor == 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
            stopSound();
        }
        writeSaves(true, false);
    }

    /**
     * Switches gameState and subState and runs their entry actions. The state part runs only when
     * the state really changes; the sub part only when sub is not -1 and differs. Several entries
     * call setState again, and because gameState is stored before its actions run, the nested call
     * sees the new state: setState(11, -1) reloads the save and ends in (5, 12), after which the
     * outer -1 sub changes nothing.
     */
    public final void setState(int state, int sub) {
        boolean stateChanged = false;
        if (gameState != state) {
            gameState = (byte) state;
            stateChanged = true;
        }
        if (stateChanged) {
            switch (gameState) {
                case 2:
                    loadProgress = 0;
                    break;
                // Entering state 3 stops the repaint thread and hides the display until a script
                // op shows it. It plays sound 0, or sound 1 when coming back from a game.
                case 3:
                    repaintLoop = false;
                    displayEnabled = false;
                    if (!returningToTitle) {
                        playSound((byte) 0, true);
                    } else {
                        playSound((byte) 1, true);
                    }
                    returningToTitle = false;
                    break;
                case 4:
                    bannerActive = false;
                    displayEnabled = false;
                    if (showIntro) {
                        showIntro = false;
                    }
                    displayEnabled = true;
                    titleImages = null;
                    loadSaves(true, false);
                    // A saved position ahead of the script's current one means a game can be
                    // resumed, so a list containing item 12 is used.
                    if (savedScriptPos > scriptPos) {
                        if (gamesLinkEnabled) {
                            mainMenuItems = mainMenuSavedGames;
                            break;
                        }
                        mainMenuItems = mainMenuSaved;
                        break;
                    }
                    if (gamesLinkEnabled) {
                        mainMenuItems = mainMenuGames;
                        break;
                    }
                    mainMenuItems = mainMenu;
                    break;
                case 5:
                    System.gc();
                    stopSound();
                    break;
                case 6:
                    paused = true;
                    break;
                case 8:
                    stopSound();
                    running = false;
                    repaintLoop = false;
                    break;
                case 9:
                    repaintLoop = false;
                    // The language prompt appears only on first launch and when the language is
                    // not fixed; otherwise state 9 passes straight to the sound prompt (10).
                    if (firstLaunch && !singleLanguage) {
                        openMenu(languageItems, 0, false);
                        break;
                    }
                    setState(10, -1);
                    break;
                case 10:
                    openMenu(onOffItems, 0, false);
                    break;
                // State 11 resumes from the progress record: camera limits, actors, effects and
                // level state are reset, the script jumps to the saved position and play starts.
                case 11:
                    maxCameraStep = -1;
                    cameraPath = null;
                    LevelMap.objects = null;
                    LevelMap.resetEffects();
                    PlayerController.resetLevelState();
                    loadSaves(false, true);
                    scriptPos = savedScriptPos;
                    opActive = false;
                    letterbox = false;
                    stopSound();
                    setState(5, 12);
                    break;
                default:
                    break;
            }
        }
        boolean subStateChanged = false;
        if (subState != sub && sub != -1) {
            subState = (byte) sub;
            subStateChanged = true;
        }
        if (subStateChanged) {
            switch (subState) {
                // Sub 11 starts a new game: it jumps the script to label 11, clears credits and
                // the bonus flag, and moves on to (5, 12) at once, so subState 11 never lasts past
                // this call.
                case 11:
                    bonusUnlocked = false;
                    opActive = false;
                    displayEnabled = false;
                    letterbox = false;
                    jumpToLabel(0, 11);
                    PlayerController.resetLevelState();
                    LevelMap.objects = null;
                    setState(5, 12);
                    PlayerController.credits = 0;
                    return;
                case 12:
                    return;
                case 14:
                    // Entering 14 rebuilds the text from dialogTextId, as when a dialog is resumed
                    // from the pause strip.
                    TextResources.initLines(dialogTextId, screenWidth - 16, 55, (byte) 2);
                    return;
                case 15:
                    setState(5, 12);
                    return;
                case 17:
                    // Sub 17 pins the focus to the camera's current aim, so the camera stays where
                    // it is until the focus is cleared.
                    focusX = cameraAimX;
                    focusY = cameraAimY;
                    return;
                case 18:
                    pauseRedraw = true;
                    openMenu(continueItems, 0, false);
                    return;
                case 30:
                    titleLines = null;
                    bodyLines = null;
                    exitRequested = false;
                    menuScroll = 14;
                    // The strip sits three quarters down the screen less 5 px: 151 on a 208 px
                    // screen. With a width of 176, menuBarX is 29 and menuBarWidth 118.
                    menuBarY = (screenHeight >> 2) * 3 - 5;
                    menuBarX = screenWidth / 6;
                    menuBarWidth = screenWidth - (menuBarX << 1);
                    visibleMenu = mainMenuItems;
                    // Sound 1 starts only when neither sound 0 nor sound 1 is the current sound.
                    if (currentSound != 1 && currentSound != 0) {
                        playSound((byte) 1, true);
                    }
                    menuRedraw = true;
                    return;
                case 31:
                case 41:
                    lastPage = (byte) (helpPages.length - 1);
                    page = 0;
                    titleLines = TextResources.getLines((byte) 0, helpPages[page][0], screenWidth - 14);
                    bodyLines = TextResources.getLines((byte) 2, helpPages[page][1], screenWidth - 14);
                    if (gameState == 4) {
                        menuRedraw = true;
                        return;
                    }
                    pauseRedraw = true;
                    return;
                case 32:
                    lastPage = (byte) (aboutPages.length - 1);
                    page = 0;
                    titleLines = TextResources.getLines((byte) 0, aboutPages[page][0], screenWidth - 14);
                    bodyLines = TextResources.getLines((byte) 2, aboutPages[page][1], screenWidth - 14);
                    if (autoScroll) {
                        playSound((byte) 0, false);
                    }
                    menuRedraw = true;
                    return;
                case 33:
                case 42:
                    // In volume mode the list gains the volume item. The single-language lists
                    // hold the same ids as the others, so both branches open the same entries.
                    if (!singleLanguage) {
                        if (volumeMode) {
                            openMenu(optionItemsVolume, 0, false);
                            break;
                        }
                        openMenu(optionItems, 0, false);
                        return;
                    }
                    if (volumeMode) {
                        openMenu(optionItemsSingleVolume, 0, false);
                        break;
                    }
                    openMenu(optionItemsSingle, 0, false);
                    return;
                case 34:
                case 43:
                    // The yes/no box is wide and starts with the cursor on the second item.
                    openMenu(yesNoItems, 1, true);
                    return;
                case 35:
                case 44:
                    openMenu(onOffItems, soundEnabled ? 0 : 1, false);
                    return;
                case 36:
                case 45:
                    openMenu(languageItems, TextResources.language, false);
                    return;
                case 37:
                case 47:
                    // Volume screens use a fixed 100 px box with no items; drawMenuBox draws the
                    // meter inside it.
                    menuTargetHeight = 100;
                    menuItems = null;
                    menuCursor = 0;
                    menuHeight = 1;
                    menuOpening = true;
                    if (gameState == 4) {
                        menuRedraw = true;
                        return;
                    }
                    pauseRedraw = true;
                    return;
                case 40:
                    titleLines = null;
                    bodyLines = null;
                    exitRequested = false;
                    menuScroll = 14;
                    // The pause strip is centred vertically using the current menuBarHeight.
                    menuBarY = screenHeight - menuBarHeight >> 1;
                    menuBarX = screenWidth / 6;
                    menuBarWidth = screenWidth - (menuBarX << 1);
                    visibleMenu = pauseMenu;
                    pauseRedraw = true;
                    return;
                case 46:
                    {
                        String text = languageTexts[TextResources.language];
                        languageText = text;
                        TextResources.initText(text, screenWidth - 16, 55, (byte) 2);
                        pauseRedraw = true;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Returning to the screen clears hidden. In play, every subState except the continue band
     * opens the pause strip; the continue band instead gets its world redrawn. Pause screens and
     * the front-end menus are asked to redraw.
     */
    protected final void showNotify() {
        hidden = false;
        if (gameState == 5) {
            switch (subState) {
                case 18:
                    redrawWorld = true;
                    pauseRedraw = true;
                    break;
                default:
                    setState(6, 40);
                    return;
            }
        } else {
            if (gameState == 6) {
                pauseRedraw = true;
                return;
            }
            if (gameState == 4) {
                menuRedraw = true;
            }
        }
    }

    /**
     * Leaves the held-camera mode (5, 17): normal play resumes and the camera snaps onto the
     * player. In any other state nothing happens.
     */
    private void endPlayerControl() {
        if (gameState == 5 && subState == 17) {
            setState(5, 12);
            centerCameraOnPlayer();
        }
    }

    /**
     * Runs the play update for one frame. In 12 and 17 the player is stepped; only in 12, with no
     * letterbox or banner, are held keys applied and the countdown ticked. The camera follows only
     * while cameraLock is -1 or below. 14 and 16 do nothing, 19 ticks the countdown once and moves
     * to 16, and 18 feeds the held key to the continue menu.
     */
    private void updateGame() {
        try {
            if (subState == 12 || subState == 17) {
                if (subState == 12 && !letterbox && !bannerActive) {
                    player.handleKeyAction(heldKey);
                    if (!hidden) {
                        tickCountdown();
                    }
                }
                player.update(letterbox, false);
                if ((cameraLock <= -1 || gameState == 5 && subState == 17) && cameraLock <= -1) {
                    cameraMoving = updateCamera();
                }
                lastCameraX = cameraX;
                lastCameraY = cameraY;
                return;
            }
            if (subState == 16 || subState == 14) {
                return;
            }
            if (subState != 18) {
                if (subState == 19) {
                    tickCountdown();
                    setState(5, 16);
                }
                return;
            }
            handleMenuKey(heldKey);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Steps the camera and the blink timings of state 3. Each entry counts down, and the step
     * advances when it falls below 0, so entry n lasts n + 1 frames: {2, 4} shows the text for 3
     * frames and black for 5. Then titleTimings is dropped and paint stops clearing the screen.
     */
    private void updateTitle() {
        try {
            cameraMoving = updateCamera();
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            // each entry is how long one blink step lasts
            if (titleTimings != null && titleStep < titleTimings.length) {
                titleTimings[titleStep]--;
                if (titleTimings[titleStep] < 0) {
                    titleStep++;
                }
                if (titleStep >= titleTimings.length) {
                    titleTimings = null;
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Animates the menu box and, once it has closed, acts on the chosen item. Closing takes two
     * calls after key 16: the first sets menuHeight to -1, and the next sees the negative height
     * and calls setState for the choice. A box opened by that setState starts again at height 1,
     * which ends the negative phase.
     */
    private final void updateMenu() {
        if (menuHeight < 0) {
            switch (gameState) {
                case 4:
                    if (subState == 34) {
                        // Yes (cursor 0) exits when exitRequested is set and otherwise starts a
                        // new game; no returns to the strip.
                        if (menuCursor == 0) {
                            if (exitRequested) {
                                setState(8, -1);
                                break;
                            }
                            setState(5, 11);
                            break;
                        }
                        setState(4, 30);
                        break;
                    }
                    // Cursor 0 of the options opens the sound screen; in volume mode cursor 1
                    // opens the volume screen; any other choice returns to the strip.
                    if (subState == 33) {
                        if (volumeMode) {
                            if (!singleLanguage) {
                                if (menuCursor == 0) {
                                    setState(4, 35);
                                    break;
                                }
                                if (menuCursor == 1) {
                                    setState(4, 37);
                                    break;
                                }
                                setState(4, 30);
                                break;
                            }
                            if (menuCursor == 0) {
                                setState(4, 35);
                                break;
                            }
                            if (menuCursor == 1) {
                                setState(4, 37);
                                break;
                            }
                            setState(4, 30);
                            break;
                        }
                        if (!singleLanguage) {
                            if (menuCursor == 0) {
                                setState(4, 35);
                                break;
                            }
                            setState(4, 30);
                            break;
                        }
                        if (menuCursor == 0) {
                            setState(4, 35);
                            break;
                        }
                        setState(4, 30);
                        break;
                    }
                    if (subState == 35) {
                        if (soundEnabled && currentSound != 1) {
                            playSound((byte) 1, true);
                        }
                        setState(4, 33);
                        break;
                    }
                    if (subState != 36 && subState != 37) {
                        break;
                    }
                    // Leaving the volume screen writes the settings record with the current
                    // volume.
                    if (subState == 37) {
                        writeSaves(true, false);
                    }
                    setState(4, 33);
                    break;
                case 5:
                    // Continue band: cursor 0 resumes from the save (state 11); otherwise the
                    // script jumps to label 10 and the title returns.
                    if (menuCursor == 0) {
                        setState(11, -1);
                        break;
                    }
                    jumpToLabel(0, 10);
                    returningToTitle = true;
                    setState(3, 12);
                    break;
                case 6:
                    if (subState == 43) {
                        if (menuCursor == 0) {
                            if (exitRequested) {
                                setState(8, -1);
                                break;
                            }
                            letterbox = false;
                            jumpToLabel(0, 10);
                            returningToTitle = true;
                            setState(3, 12);
                            paused = false;
                            break;
                        }
                        setState(6, 40);
                        break;
                    }
                    if (subState == 42) {
                        if (volumeMode) {
                            if (!singleLanguage) {
                                if (menuCursor == 0) {
                                    setState(6, 44);
                                    break;
                                }
                                if (menuCursor == 1) {
                                    setState(6, 47);
                                    break;
                                }
                                setState(6, 40);
                                break;
                            }
                            if (menuCursor == 0) {
                                setState(6, 44);
                                break;
                            }
                            if (menuCursor == 1) {
                                setState(6, 47);
                                break;
                            }
                            setState(6, 40);
                            break;
                        }
                        if (!singleLanguage) {
                            if (menuCursor == 0) {
                                setState(6, 44);
                                break;
                            }
                            setState(6, 40);
                            break;
                        }
                        if (menuCursor == 0) {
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
                        writeSaves(true, false);
                    }
                    setState(6, 42);
                    break;
                // First-start chain: the language prompt (9) leads to the sound prompt (10), which
                // leads to the title (3).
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
        // grow the menu box while it opens; a negative height means it was closed
        if (menuHeight < menuTargetHeight && menuOpening) {
            if ((menuHeight += 10) > menuTargetHeight) {
                menuHeight = menuTargetHeight;
            }
            return;
        }
        if (menuHeight > -1 && !menuOpening) {
            menuHeight = -1;
        }
    }

    /**
     * Only maps 2 and 3 use the countdown. Each call lowers it, and at 0 the script jumps forward
     * from scriptPos to label 8 on map 2 or label 13 on map 3. At -1 it moves away from 0 and
     * never fires; a value of 3 fires on the third call.
     */
    private void tickCountdown() {
        if ((currentMap == 2 || currentMap == 3) && --countdown == 0) {
            jumpToLabel(scriptPos, currentMap == 2 ? 8 : 13);
        }
    }
}
