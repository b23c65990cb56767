/*
 * Drives the player and the level's interactive objects on a tile map, sharing their state through
 * static fields inherited from LevelMap. enterWorld sets the world size in pixels, and loadLevel
 * builds the objects table from objectRecords and loads sprite slots through loadSprites. After
 * that, update runs once per frame in three steps: applyPhysics moves the player by its state
 * number and probes ladder, wall and ice tiles, then the objects' animations and state timers
 * advance, then resolveCollisions pushes the player out of collision rects. handleKeyAction turns
 * key codes into setState requests and object actions, and setState filters them by the current
 * state. paint and paintOverlay draw the result, ordering the player among the objects by
 * drawPriority.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerController extends LevelMap {

	/**
	 * Falling speed in pixels per frame. applyPhysics multiplies it by 650/256 on each falling
	 * frame and caps it at 28, so from the reset value 1 the drops run 2, 5, 12, 28, 28 pixels. It
	 * starts at 1 because 0 would stay 0 under the multiplication.
	 */
	static int fallSpeed;
	/**
	 * Incremented when key 16 is used on a type-5 object, together with opening the continue
	 * prompt.
	 */
	public static byte credits;
	/**
	 * Index of the type-5 object last used with key 16, stored through a byte cast; -1 until then.
	 */
	public static int pendingObjectIndex = -1;

	/**
	 * Ladder tile probes filled by applyPhysics: [0] and [1] lie left and right of the player at
	 * reach pixels above, [2] and [3] left and right at reach pixels below. snapToGrid reads them
	 * to pick the column.
	 */
	private static boolean[] ladderAtCorner = new boolean[4];

	/**
	 * Facing stored by snapToGrid when a ladder state begins, and put back when the player leaves
	 * the ladder (state 1 from 6, states 11 and 16, and the wall cases at the ladder ends).
	 */
	private static byte savedFacing;

	private static boolean hasLeftBlock;

	/**
	 * Results of the tile-type-4 probes on each side of the player, recomputed in every
	 * applyPhysics call. They decide between standing and attack stance at the ladder ends and on
	 * landing, and force state 15 in world set 3.
	 */
	private static boolean rightWallHit;

	private static boolean leftWallHit;

	/**
	 * Extra sprite slots that loadSprites keeps loaded besides the ones a level asks for. It is
	 * indexed once per slot, so it must be set, with an entry for every slot, before loadSprites
	 * runs.
	 */
	public static boolean[] requestedSprites;

	/** Draw priority per object type; below 2 the object is drawn behind the player. */
	private static byte[] drawPriority = {6, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Object whose key-16 action placed the bomb. When the bomb's timer runs out, update sends it
	 * to state 2 if it is type 10 and to state 4 otherwise.
	 */
	private static int bombTarget;

	/**
	 * Bomb x, y and a 1 marker, written when the bomb's timer runs out.
	 */
	private static int[] blastData = new int[3];
	/**
	 * Set when setState toggles climbing in world set 2, and cleared at the end of update.
	 */
	private static boolean stateChanged;

	/**
	 * Set together with boostTicks = 4 when the player runs off ice. resolveCollisions decrements
	 * boostTicks once per rect contact and clears boosting when it goes below 0, so 4 lasts five
	 * contacts.
	 */
	private static boolean boosting;
	private static byte boostTicks;
	/**
	 * Set by resolveCollisions when a run or attack move stops against a rect. applyPhysics then
	 * counts the player as supported even though blockedX is set.
	 */
	private static boolean hitThisFrame;
	/**
	 * True when the last rect handled in resolveCollisions produced a sideways push.
	 */
	private static boolean blockedX;
	/**
	 * Frames left during which resolveCollisions does nothing. It is set to 4 when a fall starts
	 * and to 0 in state 17.
	 */
	private static int noCollisionFrames;

	// Ladder and ice probes
	private static boolean ladderAbove;
	private static boolean ladderBelow;
	/**
	 * onIce is tile type 3 under the feet, probed in applyPhysics; running onto it switches to
	 * state 9.
	 */
	private static boolean onIce;

	/** Recomputes the fixed-point velocity of a path-following object towards its next waypoint. */
	private static void updatePathVelocity(int idx) {
		// cellCounts for a path follower: [0] path index into waypoints, [1] speed in pixels per
		// frame, [2] index of the target waypoint, [3] and [4] position times 256, [5] and [6]
		// per-frame velocity times 256, [7] frames left on this leg. dx and dy are absolute here
		// and get their signs below.
		int dx = Math.abs(objects[idx][2] - waypoints[cellCounts[idx][0]][cellCounts[idx][2]][0]);
		int dy = Math.abs(objects[idx][3] - waypoints[cellCounts[idx][0]][cellCounts[idx][2]][1]);
		// Positions are scaled by 256 before squaring, so the Newton loop returns the distance in
		// the same scale as the positions. Example, with fixedDivide giving the 8.8 fixed-point
		// quotient: dx=3 and dy=4 give distSq=6400, and dist settles at 1280, which is 5<<8.
		int distSq = (dx * dx << 8) + (dy * dy << 8);
		// Newton's starting guess is half of distSq plus 256; eight iterations refine it.
		int dist = distSq + 256 >> 1;
		// Newton iterations for the square root of the distance
		for (int i = 0; i < 8; i++) {
			dist = dist + TextResources.fixedDivide(distSq, dist) >> 1;
		}
		// The position is kept with 8 fractional bits, so velocities below one pixel per frame
		// still add up across frames.
		cellCounts[idx][3] = objects[idx][2] << 8;
		cellCounts[idx][4] = objects[idx][3] << 8;
		// The x velocity scales dx by the speed over the distance, so the two components together
		// head for the target at that speed. It is negated when the target lies to the left.
		cellCounts[idx][5] = TextResources.fixedDivide(TextResources.fixedMultiply(dx << 8, cellCounts[idx][1] << 8), dist);
		if (objects[idx][2] > waypoints[cellCounts[idx][0]][cellCounts[idx][2]][0]) {
			cellCounts[idx][5] = -cellCounts[idx][5];
		}
		cellCounts[idx][6] = TextResources.fixedDivide(TextResources.fixedMultiply(dy << 8, cellCounts[idx][1] << 8), dist);
		if (objects[idx][3] > waypoints[cellCounts[idx][0]][cellCounts[idx][2]][1]) {
			cellCounts[idx][6] = -cellCounts[idx][6];
		}
		// Leg length in frames is the whole-pixel distance divided by the speed, with the
		// remainder dropped. In the 3-4-5 example at speed 2 this gives 2 frames, and the next leg
		// is computed from wherever the object then stands. Speed must not be 0.
		cellCounts[idx][7] = (dist >> 8) / cellCounts[idx][1];
		// With 0 here, update would move the object once and take [7] to -1, which never equals 0
		// again, so the leg would never end; 1 keeps it for a single frame.
		if (cellCounts[idx][7] == 0) {
			cellCounts[idx][7] = 1;
		}
	}

	/**
	 * Draws the player from sprite set 0 with the current animation and frame, relative to the
	 * view anchor. Either coordinate being -1 skips drawing, and drawing errors are swallowed.
	 */
	private void paintPlayer(Graphics g) {
		if (playerX == -1 || playerY == -1) return;
		int screenX = playerX - anchorX;
		int screenY = playerY - anchorY;
		try {
			drawCellSprites(g, 0, playerAnim, screenX, screenY, playerFrame);
		} catch (Exception e) { }
	}

	/**
	 * Renders the player sprite and all visible world objects (sorted by layer).
	 */
	public final void paint(Graphics g) {
		// Index of the object after which the player is drawn; -1 draws the player before the
		// first object, behind all of them.
		int playerAfter = -1;
		if (objectSet < objectRecords.length && objectSet != -1 && objects != null) {
			// Find the last object the player is drawn in front of
			for (int i = 0; i < objectRecords[objectSet].length; i++) {
				byte type = objectRecords[objectSet][i][0];
				byte behind = 0;
				// Only in states 1 to 4, 9, 12, 17 and 26 do low-priority objects put the player
				// in front of them; in other states playerAfter stays -1.
				switch(playerState) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 9:
				case 12:
				case 17:
				case 26:
					// Example: objects of types 1 and 2 have priorities 0 and 3, so playerAfter
					// becomes 0 and the drawing order is object 0, player, object 1. Types index
					// drawPriority, which covers 0 to 10.
					if (drawPriority[type] < 2)
						behind = 1;
					else
						behind = 0;
				}
				if (behind == 1)
					playerAfter = i;
			}
			try {
				if (playerAfter == -1)
					paintPlayer(g);
				for (int i = 0; i < objectRecords[objectSet].length; i++) {
					// Objects in state 5 are gone, and objects in state 0 are not drawn unless
					// they are type 2.
					if (objects[i][1] != 5 && (objects[i][1] != 0 || objects[i][0] == 2)) {
						boolean visible = true;
						int spriteSet = objects[i][8]; int animation = objects[i][9];
						int frame = objects[i][6];
						// A sprite set or animation of 255 means the object has no sprite;
						// objectFlags[i][0] hides it.
						if (objectFlags[i][0] || spriteSet == 255 || animation == 255)
							visible = false;
						// A type-2 object in state 0 uses a fixed animation that depends on the
						// world set.
						if(objects[i][0] == 2 && objects[i][1] == 0) animation = currentSet==3 ? 6 : 3;
						if(objects[i][0] == 6 && (attacking || climbing)) visible = false;
						// An object counts as on screen when a box reaching a quarter of the view
						// size out from its centre overlaps the view rectangle at the anchor.
						int visW = viewWidth >> 2;
						int visH = viewHeight >> 2;
						if (!rectsOverlap(objects[i][2] - visW, objects[i][3]
								- visH, objects[i][2] + visW, objects[i][3] + visH, anchorX,
								anchorY, anchorX + viewWidth, anchorY + viewHeight))
							visible = false;
						if(visible) {
							// Objects whose state-2 mode is 5 are not drawn, though the bomb
							// digits below still are.
							if (objects[i][13] != 5)
								drawCellSprites(g, spriteSet, animation, objects[i][2]
									- anchorX, objects[i][3] - anchorY, frame);
							if(objects[i][0] == 7 && objects[i][1] == 1) {
								// The last object slot is the bomb; key 16 on an
								// object of type 3 or 10 places it beside the player.
								int bomb = objects.length - 1;
								int bombX = objects[bomb][2] - GameScreen.cameraX;
								int bombY = objects[bomb][3] - GameScreen.cameraY;
								// The countdown cellCounts[bomb][0] is shown as two digits,
								// rounded up to tens of frames: 57 gives (57+9)/10 = 6, drawn as 0
								// and then 6.
								TextResources.drawTextAt(g, (byte) 2, 0,
									new String(new byte[] { (byte) ('0' + ((cellCounts[bomb][0] + 9) / 10) / 10) }),
									 bombX - 3, bombY - 3, (byte)1);
								TextResources.drawTextAt(g, (byte) 2, 0,
									new String(new byte[] { (byte) ('0' + ((cellCounts[bomb][0] + 9) / 10) % 10) }),
									 bombX+1, bombY - 3, (byte)1);
							}
						}
					}
					// The player is drawn right after object playerAfter, even when that object
					// itself was hidden.
					if (i == playerAfter)
						paintPlayer(g);
				}
			} catch (Exception e) {
			}
		} else
			paintPlayer(g);
	}

	/** Draws the marker above the object the player can interact with. */
	public final void paintOverlay(Graphics g) {
		// Nothing is drawn while the screen is letterboxed.
		if(GameScreen.letterbox) return;
		if (objectSet < objectRecords.length && objectSet != -1) {
			try {
				if (objects != null) {
					if (nearObject > -1) {
						// The marker sits the object's height plus 5 pixels above its y and uses
						// animation 0 of sprite set 2.
						int lift = objects[nearObject][5] + 5;
						int markerX = objects[nearObject][2];
						int markerY = objects[nearObject][3] - lift;
						animateCell(g, 2, 0, markerX - anchorX,
								markerY - anchorY);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Turns one key code into setState requests or object actions and returns whether the key was
	 * handled; unknown codes return false. Before dispatch, a pending double tap swallows this
	 * key. A first key pressed more than 350 ms ago on the clock is forgotten, and this key is
	 * ignored with it. Both of these cases return true without acting.
	 */
	public final boolean handleKeyAction(int key) {
		boolean consumed = true;
		if (InputSoundCanvas.doubleTap)
			InputSoundCanvas.doubleTap = false;
		else if (InputSoundCanvas.firstKey != -1
				&& InputSoundCanvas.clock - InputSoundCanvas.firstPressTime > 350L)
			InputSoundCanvas.firstKey = -1;
		else
			switch (key) {
			// Key code -1 requests a release, which setState applies on its second call in a row.
			case -1:
				setState((byte) 0);
				break;
			// Key 1 asks for a move towards -x (state 3) from states 1 to 4 or 26. While
			// attacking, it continues the attack towards -x when already facing that way, or
			// starts turn state 18. Nothing happens while falling.
			case 1:
				if (!falling)
					if (playerState == 1
							|| playerState == 2
							|| playerState == 3
							|| playerState == 4
							|| playerState == 26)
						setState((byte) 3);
					else if (attacking) {
						if (facing == 2)
							setState((byte) 13);
						else if (facing == 3) {
							// In all of this, facing 3 moves the player towards +x and facing
							// 2 towards -x (see applyPhysics states 3, 4, 13 and 14).
							setState((byte) 18);
						}
					}
				break;
			// Key 2 mirrors key 1 towards +x, using states 4 and 14.
			case 2:
				if (!falling)
					if (playerState == 1
							|| playerState == 2
							|| playerState == 4
							|| playerState == 3
							|| playerState == 26)
						setState((byte) 4);
					else if (attacking && facing == 3)
						setState((byte) 14);
					else if (attacking && facing == 2)
						setState((byte) 18);
				break;
			// Key 4 climbs up (state 5) where a ladder is above, or enters state 19 while
			// attacking.
			case 4:
				if (ladderAbove) {
					if (playerState == 1
							|| playerState == 2
							|| playerState == 7
							|| playerState == 26)
						setState((byte) 5);
					else if (attacking)
						setState((byte) 19);
					// With a ladder above, the state-7 check below is skipped; after the
					// ladder-below check (key 8), it still runs.
					break;
				}
				if (playerState == 7)
					setState((byte) 5);
				break;
			// Key 8 starts climbing down (state 8, or 20 while attacking) where a ladder is below.
			case 8:
				if (ladderBelow)
					if (playerState == 1 || playerState == 2
							|| playerState == 26)
						setState((byte) 8);
					else if (attacking)
						setState((byte) 20);
 
				if (playerState == 7)
					setState((byte) 6);
				break;
			// Key 16 acts on the object in nearObject, from states 1, 2, 26 or 15.
			case 16:
				if (nearObject > -1)
					if (playerState == 1
							|| playerState == 2
							|| playerState == 26
							|| playerState == 15)
					{
						// Objects with state-2 mode 2 are pushed: the player enters state 10, and
						// the object slides at 2 pixels per frame in the facing direction. The
						// velocity is written after setObjectState because that call can replace
						// the object's cellCounts with a fresh slide record.
						if (objects[nearObject][13] == 2) {
							setState((byte) 10);
							setObjectState(nearObject, (byte) 2);
							cellCounts[nearObject][0] = (facing == 3) ? 2 : -2;
						} else {
							switch (objects[nearObject][0]) {
							case 3:
							case 10: {
								int bomb = objects.length - 1;
								// Only one bomb exists at a time. While the last object is in
								// state 1 its countdown runs, and another press does nothing. The
								// bomb is placed 16 pixels in front of the player.
								if (objects[bomb][1] != 1) {
									bombTarget = nearObject;
									objects[bomb][2] = playerX
											+ (facing == 2 ? -16 : 16);
									objects[bomb][3] = playerY;
									setObjectState(bomb, (byte) 1);
								}
								break;
							}
							// Type-5 objects open the continue prompt and switch the canvas to
							// state 5.
							case 5:
								GameScreen.continuePrompt = true;
								credits++;
								pendingObjectIndex = (byte) nearObject;
								LexMIDlet.gameCanvas.setState(5, 14);
								break;
							}
							// Keys are cleared after these object actions, but not after the slide
							// push above.
							GameScreen.clearKeys();
						}
					}
				break;
			// Codes 64, 128 and 256 count as handled but do nothing here.
			case 64:
			case 128:
			case 256:
				break;
			// Code 512 switches the canvas to state 6.
			case 512:
				LexMIDlet.gameCanvas.setState(6, 40);
				break;
			default:
				consumed = false;
			}
			return consumed;
	}

	/** Returns false only when the two values have strictly opposite signs. */
	private static boolean sameSign(int a, int b) {
		// Zero matches either sign, so a push against zero movement is kept; sameSign(3, -2) is
		// false, and the caller then drops the push.
		boolean same = true;
		if (a > 0 && b < 0)
			same = false;
		else if (a < 0 && b > 0)
			same = false;
		return same;
	}

	/**
	 * Loads sprite slots from the packed resource "/pf4", where entries 2i and 2i+1 hold slot i's
	 * animation data and image bytes in their index [1]. Slots flagged in slotFlags or
	 * requestedSprites are parsed, and their image is created once. Other loaded slots are
	 * released, except slot 0 (the player's set) and slot 2 (the interaction marker). The tables
	 * are allocated on the first call only, while images is null.
	 */
	public static void loadSprites(boolean[] slotFlags) {
		byte[][][] rawData = TextResources.readPackedResource("/pf4");
		if (images == null) {
			spriteTable = new byte[rawData.length >> 1][];
			frameInfo = new byte[rawData.length >> 1][];
			spriteData = new byte[rawData.length >> 1][][];
			frameDurations = new byte[rawData.length >> 1][];
			frameCounts = new byte[rawData.length >> 1][];
			frameNumber = new byte[rawData.length >> 1][];
			frameTimer = new byte[rawData.length >> 1][];
			images = new Image[rawData.length >> 1];
		} 
		try {
			for (int i = 0; i < rawData.length >> 1; i++) {
				if (slotFlags[i] == true || requestedSprites[i] == true) {
					// A slot that already has an image is not parsed again.
					if (images[i] == null) {
						int off = i << 1;
						byte[] data = rawData[off++][1];
						int slot = i;
						int pos = 0;
						try {
							// Data layout read here: the animation count. Then, per animation, a
							// frame count and a cell-info byte whose low six bits give cells per
							// frame, whose bit 6 selects 4 bytes per cell instead of 3, and whose
							// bit 7 means no duration byte (duration 1). Then, per frame, an
							// optional duration byte followed by the cells. Finally a table count
							// and 6 bytes per table entry.
							int animCount = data[pos++] & 0xFF;
							frameInfo[slot] = new byte[animCount << 1];
							frameCounts[slot] = new byte[animCount];
							frameNumber[slot] = new byte[animCount];
							frameTimer[slot] = new byte[animCount];
							// first pass counts the frames, second pass fills the tables
							for (int pass = 0; pass < 2; pass++) {
								pos = 1;
								if (pass == 1) {
									int total = sumFrameCounts(slot, -1,
											true);
									frameDurations[slot] = new byte[total];
									spriteData[slot] = new byte[total][];
								}
								for (int anim = 0; anim < animCount; anim++) {
									byte nFrames = data[pos++];
									frameInfo[slot][anim << 1] = nFrames;
									byte cellInfo = data[pos++];
									frameInfo[slot][(anim << 1) + 1] = cellInfo;
									// Example: cell info 66 (bit 6 plus 2) means 2 cells of 4
									// bytes plus a duration byte, so 9 bytes per frame. Cell info
									// 130 (bit 7 plus 2) means 2 cells of 3 bytes and no duration
									// byte, so 6 bytes per frame.
									int cellsPerFrame = cellInfo & 63;
									if (pass == 0)
										frameCounts[slot][anim] = nFrames;
									// Index of this animation's first frame in the slot's flat
									// frame arrays.
									int firstFrame = sumFrameCounts(slot, anim, false);
									for (int frame = 0; frame < nFrames; frame++) {
										if (pass == 1)
											spriteData[slot][sumFrameCounts(
													slot, anim, false)
													+ frame] = new byte[cellsPerFrame << 2];
										if ((cellInfo & 128) == 0) {
											if (pass == 1)
												frameDurations[slot][firstFrame
														+ frame] = data[pos++];
											else
												pos++;
										} else if (pass == 1)
											frameDurations[slot][firstFrame + frame] = 1;
										for (int cell = 0; cell < cellsPerFrame; cell++) {
											if ((cellInfo & 64) == 64) {
												if (pass == 1) {
													for (int k = 0; k < 4; k++)
														spriteData[slot][firstFrame
																+ frame][(cell << 2)
																+ k] = data[pos++];
												} else
													pos += 4;
											} else if (pass == 1) {
												for (int k = 0; k < 3; k++)
													spriteData[slot][firstFrame + frame][(cell << 2)
															+ k] = data[pos++];
											} else
												pos += 3;
										}
									}
								}
							}
							// The table follows the last animation, so pos must be where pass 1
							// left it.
							int tableSize = data[pos++] & 255;
							spriteTable[slot] = new byte[tableSize * 6];
							for (int c = 0; c < tableSize; c++)
								for (int t = 0; t < 6; t++)
									spriteTable[slot][c * 6 + t] = data[pos++];
						} catch (Exception e) {	}

						// The image is created even when parsing above failed, which leaves the
						// slot's tables partly built.
						images[i] = Image.createImage(rawData[off][1], 0,
								rawData[off][1].length);
					}
				} else if (images[i] != null && i != 0 && i != 2) {
					// Unrequested slots lose their tables and image; frameCounts, frameNumber and
					// frameTimer are kept.
					int slot = i;
					spriteTable[slot] = null;
					spriteData[slot] = null;
					frameInfo[slot] = null;
					frameDurations[slot] = null;
					images[slot] = null;
					System.gc();
				}
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	/** Resets level-load flags before a fresh level entry. */
	public static void resetLevelState() {
		// Clears the fall, attack, climb and death flags and the collision skip, and marks the
		// player supported, so the next frame starts from standing.
		LevelMap.supported = true;
		blockedX = false;
		hitThisFrame = false;
		falling = false;
		attacking = false;
		climbing = false;
		dying = false;
		fallStartY = -1;
		fallSpeed = 1;
		noCollisionFrames = 0;
	}

	private void setState(byte newState)
	{
		boolean accepted = true;
		// A 0 request takes effect only on the second call in a row. The first call takes
		// releaseCount from -1 to 1 and straight down to 0; the second maps the state and sets
		// releaseCount back to -1. Any non-zero request cancels the pending release.
		if (newState == 0) {
			if (releaseCount == -1)
				releaseCount = 1;
			if( releaseCount == 0) {
				switch(playerState) {
				case 1:
				case 3:
				case 4:
					newState = 1;
					break;
				case 5:
				case 6:
					newState = 7;
					break;
				case 13:
				case 14:
					newState = 15;
					break;
						
				}
				releaseCount = -1;
			} else releaseCount--;
		} else releaseCount = -1;
		// Unmapped states, such as 7 or 2, leave newState at 0, so a release from them changes
		// nothing.
		if (newState == 0)
			return;
			
		// Some states accept a single follower: 18 takes only 13 or 14, 21 only 19, 19 only 5, 16
		// only 15, and 11 only 1. Other requests are ignored until applyPhysics moves on at the
		// end of the state's animation.
		switch(playerState) {
		case 18:
			if(newState == 13 || newState == 14) accepted= true;
			else accepted = false;
			break;
		case 21:
			if(newState == 19) accepted= true;
			else accepted = false;
			break;
		case 19:
			if(newState == 5) accepted = true;
			else accepted = false;
			break;
		case 16:
			if(newState == 15) accepted = true;
			else accepted = false;
			break;
		case 11:
			if(newState == 1) accepted = true;
			else accepted = false;
			break;
		default:
			accepted = true;
		}
		if (accepted != true) return;
		
		// A move against the current facing turns the player and idles instead. Facing 3 with
		// request 3 gives facing 2 and state 1, and the next key 1 then starts state 3.
		switch (newState) {
		case 3:
			if(facing == 3)
			{
				facing = 2;
				newState = 1;
			}
			break;
		case 4:
			if(facing == 2)
			{
				facing = 3;
				newState = 1;
			}
			break;
		}
		
		// Entry actions and the frame reset run only when the state really changes.
		if(newState != playerState) {
			switch (newState) {
			case 1:
				// Stepping off a ladder from state 6 restores the facing saved at ladder entry; in
				// world set 2 it also clears climbing.
				if (playerState == 6) {
					facing = savedFacing;
					if(currentSet==2) {
						climbing = false;
						stateChanged = true;
					}
				}
				break;
			case 11:
			case 16:
				// States 11 and 16 lift the player 14 pixels as they leave the ladder top.
				playerY -= 14;
				facing = savedFacing;
				break;
			case 19:
			case 5:
			// Coming from state 7, the player is already aligned, so there is no snap.
			if(playerState != 7) {
				snapToGrid();
				if(currentSet==2 && 
				(playerState == 2 || playerState == 21 || playerState == 1 || playerState == 26))
				{
					climbing = true;
					stateChanged = true;
				}
			}
				break;
			case 20:
			case 8:
				snapToGrid();
				break;

			}
			// stateFrames counts frames spent in the current state; applyPhysics increments it and
			// reads it for the idle timeout and the restart delay.
			stateFrames = 0;
			playerState = newState;
			// States 5, 6, 7, 13, 14 and 15 keep the running frame, so a climb or attack animation
			// continues across these switches.
			if (newState != 7 && newState != 5 && newState != 6 &&
			newState != 15 && newState != 13 && newState != 14) {
				playerFrameTicks = 0;
				playerFrame = 0;
			}
		}
	}
	
	public final void setStateAndFacing(byte state, byte newFacing) {
		// Sets the state and facing directly, without setState's filters, and runs one physics
		// step with skipRestart true so that a death state does not call the script jump.
		playerState = state;
		facing = newFacing;
		moveDirection = newFacing;
		applyPhysics(true);
	}

	private static void setAnimation(byte anim){
		// Animations come in pairs, and facing 3 or 1 takes the second of the pair, so 2 becomes
		// 3. The frame restarts only when the animation changes, so calling this on every frame
		// keeps it playing.
		if (facing == 3 || facing == 1) anim++;
		if (anim != playerAnim) {
			playerFrame = 0;
			playerFrameTicks = 0;
		}
		playerAnim = anim;
	}

	public final void setObjectState(int idx, byte newState) {
		// Errors, such as an index outside the record tables, end the call silently.
		try {
			if (objects != null) {
				// Setting the same state does nothing, which is why loadLevel stores -1 first.
				if (objects[idx][1] != newState) {
					// The per-state record is dropped here. The entry code below allocates a new
					// one where the state needs it; otherwise cellCounts stays null.
					cellCounts[idx] = null;
					objects[idx][1] = newState;
					// each state from 1 to 4 has its own sprite pair in the level record
					int frameOffset = -1;
					// Example: state 3 takes its sprite set and animation from record columns 13
					// and 14. States 0 and 5 keep the current sprite.
					switch (newState) {
					case 1:
						frameOffset = 9;
						break;
					case 2:
						frameOffset = 11;
						break;
					case 3:
						frameOffset = 13;
						break;
					case 4:
						frameOffset = 15;
						break;
					}
					if (frameOffset != -1) {
						objects[idx][8] = objectRecords[objectSet][idx][frameOffset]
								& 255;
						objects[idx][9] = objectRecords[objectSet][idx][frameOffset + 1]
								& 255;
						objects[idx][6] = 0;
						objects[idx][7] = 0;
					}
					// When an object enters the state in its column 14, each linked object is set
					// to the state in column 15, recursing through setObjectState.
					if (objectLinks[objectSet][idx] != null && objects[idx][14] == newState) 
						for(int i = 0; i<objectLinks[objectSet][idx].length; i++)
					   		 setObjectState(objectLinks[objectSet][idx][i], (byte) objects[idx][15]);
					 	
					switch (newState) {
					// The state-0 mode in column 11 works as follows: 1 leaves no record, and
					// update moves the object to state 1 on its next pass; 2 starts a countdown of
					// startParams times 10 frames.
					case 0:
						if (objects[idx][11] == 1)
						{
							cellCounts[idx] = null;
						}
						else if (objects[idx][11] == 2) {
							cellCounts[idx] = new int[1];
							cellCounts[idx][0] = startParams[objectSet][idx][0] * 10;
						}
						break;
					case 1:
						if (objects[idx][0] == 10)
						{
							// Entering state 1 marks a type-10 object's rect, named by its first
							// trigger parameter, as disabled for player collision.
							disabledRects[triggerParams[objectSet][idx][0]] = true;
						}
						// State-1 mode 2 counts down the first trigger parameter times 10 frames,
						// with 250 and 251 giving 6000 and 1200; for example, 30 gives 300.
						if (objects[idx][12] == 2) {
							cellCounts[idx] = new int[1];
							if ((triggerParams[objectSet][idx][0] & 255) == 250)
								cellCounts[idx][0] = 6000;
							else if ((triggerParams[objectSet][idx][0] & 255) == 251)
								cellCounts[idx][0] = 1200;
							else {
								cellCounts[idx][0] = (triggerParams[objectSet][idx][0] & 255) * 10;
							}
						} else if (objects[idx][12] == 3) {
							cellCounts[idx] = new int[2];
							for (int i = 0; i < triggerParams[objectSet][idx].length; i++)
								cellCounts[idx][i] = triggerParams[objectSet][idx][i];
						}
						break;
					case 2:
						if (objects[idx][13] == 2) {
							// Slide record: [0] and [1] velocity, [2] friction index, [3]
							// rect-contact flag.
							cellCounts[idx] = new int[4];
							for (int i = 0; i < 3; i++)
								cellCounts[idx][i] = moveParams[objectSet][idx][i];							
						} else if (objects[idx][13] == 5) {
						} else if (objects[idx][13] == 1) {
							// Path mode copies moveParams into the first slots ([0] path, [1]
							// speed). The object jumps to waypoint 0 of its path and heads for
							// waypoint 1, and updatePathVelocity fills slots 3 to 7.
							cellCounts[idx] = new int[moveParams[objectSet][idx].length + 6];
							for (int i = 0; i < moveParams[objectSet][idx].length; i++)
								cellCounts[idx][i] = moveParams[objectSet][idx][i];
							objects[idx][2] = waypoints[cellCounts[idx][0]][0][0];
							objects[idx][3] = waypoints[cellCounts[idx][0]][0][1];
							cellCounts[idx][2] = 1;
							updatePathVelocity(idx);
						} else if (objects[idx][13] == 4) {
							cellCounts[idx] = new int[2];
							for (int i = 0; i < 2; i++)
								cellCounts[idx][i] = moveParams[objectSet][idx][i];
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void activateSwitches(byte old, byte n) {
		// Each type-6 object is first put in state 6 directly, so the following setObjectState to
		// 1 sees a change and reruns the state-1 entry even for objects already in state 1.
		for (int i = 0; i < objects.length; i++)
			if (objects[i][0] == 6) {
				objects[i][1] = 6;
				setObjectState(i, (byte) 1);
			}
	}

	public static void enterWorld(byte map) {
		currentSet = map;
		// objectSet -1 keeps paint and update away from the objects until loadLevel runs; the
		// world size is the map size in 16-pixel tiles.
		objectSet = -1;
		worldWidth = GameScreen.mapWidth << 4;
		worldHeight = GameScreen.mapHeight << 4;
		resetEffects();
	}
	
	public final void loadLevel(int level) {
		
		objectSet = level;
		tickCount = 0;
		int i, j;

		try {
			
			if (objectSet == -1 || objectSet >= objectRecords.length) return;
			// Each object row has 17 columns: [0] type, [1] state, [2] x and [3] y of its centre,
			// [4] width, [5] height, [6] frame, [7] frame ticks, [8] sprite set, [9] animation,
			// [11] to [13] the modes for states 0 to 2, [14] and [15] the link trigger and target
			// states, and [16] a moving marker.
			objects = new int[objectRecords[objectSet].length][17];
			cellCounts = new int[objectRecords[objectSet].length][];
			// Sprite slots named in record column 9 are loaded, out of 14; 255 means none.
			boolean[] usedSpriteSlots = new boolean[14];
			
			for (i = 0; i < objectRecords[objectSet].length; i++)
				if ((objectRecords[objectSet][i][9] & 255) != 255)
					usedSpriteSlots[objectRecords[objectSet][i][9] & 255] = true;
			loadSprites(usedSpriteSlots);

			for (i = 0; i < objects.length; i++) {
				objects[i][0] = objectRecords[objectSet][i][0] & 255;
				
				// Positions and sizes are 16-bit big-endian pairs of record bytes; for example,
				// bytes 1 and 32 give 288.
				objects[i][2] = ((objectRecords[objectSet][i][1] & 255) << 8)
						+ (objectRecords[objectSet][i][2] & 255);
				objects[i][3] = ((objectRecords[objectSet][i][3] & 255) << 8)
						+ (objectRecords[objectSet][i][4] & 255);
				objects[i][4] = ((objectRecords[objectSet][i][5] & 255) << 8)
						+ (objectRecords[objectSet][i][6] & 255);
				objects[i][5] = ((objectRecords[objectSet][i][7] & 255) << 8)
						+ (objectRecords[objectSet][i][8] & 255);
				objects[i][6] = 0;
				objects[i][7] = 0;
				objects[i][8] = objectRecords[objectSet][i][9] & 255;
				objects[i][9] = objectRecords[objectSet][i][10] & 255;
				objects[i][10] = 128;
				objects[i][14] = objectRecords[objectSet][i][18] & 255;
				objects[i][15] = objectRecords[objectSet][i][19] & 255;
				objects[i][11] = objectRecords[objectSet][i][20] & 255;
				objects[i][12] = objectRecords[objectSet][i][21] & 255;
				objects[i][13] = objectRecords[objectSet][i][22] & 255;
				objects[i][16] = 0;

				// A state other than 0 first, so entering state 0 sets up its start and links.
				objects[i][1] = -1;
				setObjectState(i, (byte) 0);

			}

			// objectFlags come from bits 0 to 3 of column 17. [0] hides the object; [1] and [2]
			// keep it alive after its state-4 or state-3 animation ends; [3] makes it block the
			// player.
			objectFlags = new boolean[objectRecords[objectSet].length][4];
		
			for (i = 0; i < objectFlags.length; i++)
				for (j = 0; j < 4; j++)
					objectFlags[i][j] = (objectRecords[objectSet][i][17] & (1 << j)) != 0;
	
		} catch (Exception e) {
		}
	}

	/** Aligns the player to the 16-px tile grid and remembers the current facing. */
	private static void snapToGrid() {
		// Snaps playerX to a 16-pixel column plus an 8-pixel offset. Example with playerX=37: no
		// ladder corner gives 40; only a left corner gives 24; only a right corner gives 40
		// through 61 to 48 to 40.
		int x = playerX;
		int offset = 0;
		if ((ladderAtCorner[0] && !ladderAtCorner[1])
				|| (ladderAtCorner[2] && !ladderAtCorner[3])) {
			x -= 8;
			offset += 8;
		} else if ((!ladderAtCorner[0] && ladderAtCorner[1])
				|| (!ladderAtCorner[2] && ladderAtCorner[3])) {
			x += 24;
			offset -= 8;
		} else {
			offset += 8;
		}
		playerX = (x >> 4) << 4;
		playerX += offset;
		savedFacing = facing;
	}

	/**
	 * Main per-frame update: applies physics, resolves collisions, checks
	 * objects, advances animations.
	 */
	public final void update(boolean letterbox, boolean forcePhysics) {
		// The previous position is kept for the swept player box in resolveCollisions.
		prevX = playerX;
		prevY = playerY;
		// In letterbox mode, physics stops unless forcePhysics is set.
		if(letterbox==false || forcePhysics==true)
			applyPhysics(false);
		// nearObject is rebuilt by the interaction checks below.
		nearObject = -1;

		if (objectSet < objectRecords.length && objectSet != -1 && objects != null) {
			for (int j = 0; j < objectRecords[objectSet].length; j++) {
				try {
					if (objects[j][1] != 5) {
						// set when the object's animation has wrapped around
						boolean animWrapped = false;
						// Frame advance: [7] counts ticks up to the current frame's duration, so
						// with a duration of 3 the frame moves on every third update. Passing the
						// animation's frame count wraps the frame to 0 and sets animWrapped.
						if (objects[j][1] != 0
								&& objects[j][8] != 255
								&& objects[j][9] != 255) {
							objects[j][7]++;
							if (objects[j][7] >= frameDurations[objects[j][8]][sumFrameCounts(
									objects[j][8], objects[j][9], false)
									+ objects[j][6]]) {
								objects[j][6]++;
								objects[j][7] = 0;
							}
							if (objects[j][6] >= frameInfo[objects[j][8]][objects[j][9] << 1]) {
								animWrapped = true;
								objects[j][6] = 0;
							}

						}
						// Objects with flag 3 block the player, who is placed 5 pixels beyond the
						// object's near side along moveDirection. Example: centre 100, width 20,
						// moving +x puts the player at 100 - 10 - 4 - 1 = 85.
						if (objects[j][1] != 0 && objectFlags[j][3]) {
							int halfW = objects[j][4] >> 1;
							int halfH = objects[j][5] >> 1;
							// The player's box is 8 pixels wide and 26 tall, with playerY at its
							// bottom edge.
							if (rectsOverlap(playerX - 4,
									playerY - 26,
									playerX + 4,
									playerY,
									objects[j][2] - halfW,
									objects[j][3] - halfH,
									objects[j][2] + halfW,
									objects[j][3] + halfH))
							{
								if(moveDirection == 3)
									playerX = objects[j][2] - halfW - 4 - 1;
								else if(moveDirection == 2)
									playerX = objects[j][2] + halfW + 4 + 1;
								// A still object ([16] is 0) also stops the player, or drops an
								// attack to state 15, except in states 5 to 8, 11, 12 and 17.
								if (objects[j][16] == 0)
									if (playerState != 8 && playerState != 11
											&& playerState != 7
											&& playerState != 5
											&& playerState != 6
											&& playerState != 12
											&& playerState != 17) {
										if (!attacking) {
											setState((byte) 1);
											setAnimation((byte) 2);
										} else
											setState((byte) 15);
									}
							}

						}
						// The state-0 countdown from mode 2 moves the object to state 1 at 1 or
						// less; mode 1 moves it on the first pass.
						if (objects[j][1] == 0) {
							if (objects[j][11] == 1) {
								setObjectState(j, (byte) 1);
							} else if (objects[j][11] == 2) {
								cellCounts[j][0]--;
								if (cellCounts[j][0] < 1)
									setObjectState(j, (byte) 1);
							}
						} else if (objects[j][1] == 1) {
							if (objects[j][12] == 1)
								setObjectState(j, (byte) 2);
							// When the bomb (type 7) runs out, this sets GameScreen.countdown to
							// 6, plays sound 7, records the blast, ends the bomb in state 4 and
							// changes the object it was placed for. Other types go to state 2 when
							// their countdown runs out, and type 9 copies its countdown into
							// GameScreen.countdown.
							if (objects[j][12] == 2) {
								if(objects[j][0]==7) {
									cellCounts[j][0]--;
									if (cellCounts[j][0] < 1) {
										GameScreen.countdown=6;
										LexMIDlet.gameCanvas.playSound((byte) 7, false);
										 blastData[0]= objects[j][2];
										 blastData[1]= objects[j][3];
										 blastData[2]=1;

										setObjectState(j, (byte) 4);	
										
										// bombTarget is the object that spawned the bomb
										// via key 16.
										if (objects[bombTarget][0] == 10)
											setObjectState(bombTarget, (byte) 2);
										else
											setObjectState(bombTarget, (byte) 4);
									}
								}else {
									cellCounts[j][0]--;
									if(objects[j][0]==9) GameScreen.countdown=cellCounts[j][0];
									if (cellCounts[j][0] < 1)
										setObjectState(j, (byte) 2);
								}
							} else if (objects[j][12] == 4) {
								// Interaction check: the object's box grows by 6 pixels on each
								// side, and the player must be on the side they are facing from,
								// for example left of the object with facing 3.
								if ( !falling && !dying) {
									int halfW = (objects[j][4] >> 1)
											+ 6;
									int halfH = (objects[j][5] >> 1)
											+ 6;
									boolean hit = false;
									if (rectsOverlap(playerX - 4, playerY
											- 26, playerX + 4, playerY,
											objects[j][2] - halfW,
											objects[j][3] - halfH,
											objects[j][2] + halfW,
											objects[j][3] + halfH))
										if ((playerX <= objects[j][2] && facing == 3)
												|| (playerX >= objects[j][2] && facing == 2))
											hit = true;
									if (hit) {

										// A type-1 object counts only if tile type 3 lies under
										// its bottom corner on the side away from the player.
										if (objects[j][0] == 1) {
											halfW = objects[j][4] >> 1;
											halfH = objects[j][5] >> 1;
											int frontX = objects[j][2] + (facing == 3 ? halfW : -halfW);
											int footY = objects[j][3] + halfH;
											if (!GameScreen.isTileType(frontX,footY,
													(byte) 3))
												continue;
										}

										// keep the nearest interactable object
										if (nearObject != -1) {
											if (Math.abs(playerX
													- objects[j][2]) < Math
													.abs(playerX
															- objects[nearObject][2]))
												nearObject = j;
										} else
											nearObject = j;
									}
								}
							} else if (objects[j][12] == 3) {
								// The trigger box comes from the mode-3 record; touching it moves
								// the object to state 2.
								int halfW = cellCounts[j][0] >> 1;
								int halfH = cellCounts[j][1] >> 1;
								if (rectsOverlap(
										playerX - 4, playerY - 26, playerX + 4, playerY, objects[j][2] - halfW,
										objects[j][3] - halfH, objects[j][2] + halfW,
										objects[j][3] + halfH)) {
									setObjectState(j, (byte) 2);
								}
							}
						} else if (objects[j][1] == 2) {
							if (objects[j][13] == 2) {
								if (cellCounts[j] != null) {
									boolean frontOffRect = false;

									int halfW = objects[j][4] >> 1;
									int halfH = objects[j][5] >> 1;

									int oldX = objects[j][2];
									int oldY = objects[j][3];
									// A downward velocity clears the horizontal speed, so a
									// falling object drops straight.
									if (cellCounts[j][1] > 0) {
										cellCounts[j][0] = 0;
									}
									objects[j][2] += cellCounts[j][0];
									objects[j][3] += cellCounts[j][1];
									// Vertically, the box spans the old and new y. Horizontally,
									// it uses the new x when moving left and the old x otherwise.
									int baseY = cellCounts[j][1] < 0 ? oldY : objects[j][3];
									if (cellCounts[j][0] < 0)
										oldX = objects[j][2];
									if (cellCounts[j][1] < 0)
										oldY = objects[j][3];
									int bottom = baseY + halfH;
									int right = oldX + halfW;
									int top = oldY - halfH;
									int left = oldX - halfW;
									int pushX = 0;
									int pushY = 0;
									int[] hits = findHitRects(
											left, top, right, bottom);

									for (int m = 0; m < 2; m++)
										if (hits[m] != -1) {
											// [3] marks contact with a rect or another object on
											// this frame.
											cellCounts[j][3] = 1;
											short rectLeft = collisionRects[currentSet][hits[m]][0];
											short rectRight = collisionRects[currentSet][hits[m]][2];
											short rectTop = collisionRects[currentSet][hits[m]][1];
											short rectBottom = collisionRects[currentSet][hits[m]][3];

											if (cellCounts[j][0] != 0) {
												if (right > rectLeft
														&& left < rectLeft)
													pushX = right - rectLeft + 1;
												else if (left < rectRight
														&& right > rectRight)
													pushX = left - rectRight - 1;
												// frontOffRect is set when the leading bottom corner
												// is no longer inside the hit rect, which suppresses
												// friction below.
												if (!pointInRect(objects[j][2] + ((cellCounts[j][0] > 0) ? halfW : -halfW), objects[j][3] + halfH, rectLeft, rectTop, rectRight, rectBottom)) {
													frontOffRect = true;
												}
											}
											if (cellCounts[j][1] != 0) {
												if (bottom > rectTop
														&& top < rectTop)
													pushY = bottom - rectTop
															- 1;
												else if (top < rectBottom
														&& bottom > rectBottom)
													pushY = top - rectBottom
															+ 1;
											}
											// Pushes against the velocity are dropped, the same
											// rule the player follows.
											if (!sameSign(pushX,
													cellCounts[j][0]))
												pushX = 0;
											if (!sameSign(pushY,
													cellCounts[j][1]))
												pushY = 0;

											if (pushX != 0)
												cellCounts[j][0] = 0;
											if (pushY != 0)
												cellCounts[j][1] = 0;
											objects[j][2] -= pushX;
											objects[j][3] -= pushY;
										}

									// With no rect contact, the object is airborne, which turns on
									// gravity below.
									if (hits[0] == -1 && hits[1] == -1) {
										frontOffRect = false;
										cellCounts[j][3] = 0;
									}

									// Collisions with other objects reuse this object's own
									// half-size for the other object's box, and push without the
									// extra pixel used for rects.
									hits = findHitObjects(j, left, top,
											right, bottom);
									int otherLeft, otherRight, otherTop, otherBottom;
									for (int m = 0; m < 2; m++)
										if (hits[m] != -1) {
											cellCounts[j][3] = 1;
											otherLeft = objects[hits[m]][2] - halfW;
											otherRight = objects[hits[m]][2] + halfW;
											otherTop = objects[hits[m]][3] - halfH;
											otherBottom = objects[hits[m]][3] + halfH;

											if (cellCounts[j][0] != 0) {
												if (right > otherLeft
														&& left < otherLeft)
													pushX = right - otherLeft;
												else if (left < otherRight
														&& right > otherRight)
													pushX = left - otherRight;
												if (pushX != 0)
													cellCounts[j][0] = 0;
											}
											if (cellCounts[j][1] != 0) {
												if (bottom > otherTop
														&& top < otherTop)
													pushY = bottom - otherTop;
												else if (top < otherBottom
														&& bottom > otherBottom)
													pushY = top - otherBottom;
												if (pushY != 0)
													cellCounts[j][1] = 0;
											}

											objects[j][2] -= pushX;
											objects[j][3] -= pushY;
										}

									// slow down while sliding on ground
									int frictionIdx = cellCounts[j][2];
									int edgeX = objects[j][2] + ((cellCounts[j][0] > 0) ? halfW - 1 : -(halfW - 1));
									int edgeY = objects[j][3] + halfH;
									// Friction applies only on contact, while moving, with no
									// type-3 tile under the leading edge, and with the front still
									// on the rect. Example: speed 3 with friction 5 would become
									// -2; the sign-bit test sees the flip and sets 0.
									if (!GameScreen.isTileType(edgeX, edgeY, (byte) 3) && !frontOffRect
											&& cellCounts[j][3] == 1 && cellCounts[j][0] != 0) {
										int oldSpeed = cellCounts[j][0];
										cellCounts[j][0] += cellCounts[j][0] > 0 ? -friction[frictionIdx] : friction[frictionIdx];
										if ((oldSpeed & 0x80000000) != (cellCounts[j][0] & 0x80000000))
											cellCounts[j][0] = 0;
									}

									// Airborne objects fall like the player: speed 1 at first,
									// then multiplied by 650/256 each frame, capped at 28.
									if (cellCounts[j][3] == 0) {
										if (cellCounts[j][1] == 0)
											cellCounts[j][1] = 1;
										else
											cellCounts[j][1] = (cellCounts[j][1] * 650) >> 8;
										if (cellCounts[j][1] > 28)
											cellCounts[j][1] = 28;
									}
								}

								// [16] set to 1 marks the object as moving, which keeps the
								// solid-object check from changing the player's state.
								objects[j][16] = 1;
								// Once stopped, a type-2 object that overlaps the player puts the
								// player in state 17 and itself in state 3; otherwise it goes to
								// state 4. Either way it stops blocking. Other types return to
								// state 1.
								if (cellCounts[j][0] == 0
										&& cellCounts[j][1] == 0) {
									if (objects[j][0] == 2) {
										int halfW = objects[j][4] >> 1;
										int halfH = objects[j][5] >> 1;
										if (rectsOverlap(
												playerX - 4,
												playerY - 26,
												playerX + 4,
												playerY,
												objects[j][2] - halfW,
												objects[j][3] - halfH,
												objects[j][2] + halfW,
												objects[j][3] + halfH)) {
											setState((byte) 17);
											setObjectState(j, (byte) 3);
										} else
											setObjectState(j, (byte) 4);
										objectFlags[j][3] = false;
									} else
										setObjectState(j, (byte) 1);
									objects[j][16] = 0;
								}
							} else if (objects[j][13] != 5) {
								if (objects[j][13] == 1) {

									// A leg is done when [7] reaches 0, and the next waypoint
									// becomes the target. After the last waypoint, a type-10
									// object re-enables its rect, and the object enters state 4
									// without moving this frame.
									if (cellCounts[j][2] < waypoints[cellCounts[j][0]].length) {
										if (cellCounts[j][7] == 0) {

											cellCounts[j][2]++;
											if (cellCounts[j][2] == waypoints[cellCounts[j][0]].length) {
												if (objects[j][0] == 10)
												{
													disabledRects[triggerParams[objectSet][j][0]] = false;

												}

												setObjectState(j, (byte) 4);
												continue;
											}
											updatePathVelocity(j);
										}

										// Fixed-point step: the 8.8 position grows by the
										// velocity, and the pixel position is its integer part.
										cellCounts[j][3] += cellCounts[j][5];
										objects[j][2] = cellCounts[j][3] >> 8;

										cellCounts[j][4] += cellCounts[j][6];
										objects[j][3] = cellCounts[j][4] >> 8;
										cellCounts[j][7]--;
									}
								} else if (objects[j][13] == 0) {
									// A type-8 object in mode 0 ends in state 4 after one cycle of
									// its animation.
									if (objects[j][0] == 8
											&& animWrapped == true) {
										setObjectState(j, (byte) 4);
									}
								} else if (objects[j][13] == 4)
								{
									// In mode 4, a type-8 object disables rect [1] when the
									// countdown reaches exactly 0, and the object enters state 4
									// once it goes below 0. A type-8 object's animation is set to
									// 255 after it wraps, which also stops its frame advance.
									cellCounts[j][0]--;
									if (cellCounts[j][0] == 0) {
										if (objects[j][0] == 8)
										{
											disabledRects[cellCounts[j][1]] = true;
										}
									} else if (cellCounts[j][0] < 0)
										setObjectState(j, (byte) 4);
									if (objects[j][0] == 8)
										if (animWrapped == true) {
											objects[j][9] = 255;
										}
								}
							}
						} else if (objects[j][1] == 4) {
							// After the end animation of state 4 or 3, the object enters state 5
							// and is skipped from then on, unless flag 1 or 2 keeps it.
							if (animWrapped && !objectFlags[j][1])
								setObjectState(j, (byte) 5);
						} else if (objects[j][1] == 3) {
							if (animWrapped && !objectFlags[j][2])
								setObjectState(j, (byte) 5);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// tickCount counts updates since loadLevel.
		tickCount++;
		// These states skip rect collision; only the top clamp of 26 pixels, the player's height,
		// applies.
		if(playerState != 5 && playerState != 6 && playerState != 7 &&
		playerState != 11 && playerState != 16) {
			supported = resolveCollisions();}
		else if(playerY < 26) {
			playerY = 26;
				GameScreen.clearKeys();
		}				

		if(stateChanged) {
			stateChanged = false;
		}
	}

	private boolean resolveCollisions() {
		// For a few frames after a fall starts, collision is skipped and false is returned, so
		// supported stays false and the fall is not cancelled on the first frame.
		if (noCollisionFrames > 0) { noCollisionFrames--; return false; }
		int[] hits;
		int k;
		int left = 0, right = 0, top = 0, bottom = 0;
		int pushX = 0, pushY = 0;
		boolean touched = false;
		hitThisFrame = false;
		int margX, margTop;
		// Box margins: attacking widens the box to 10 pixels on each side and 11 above the feet.
		// Otherwise it is 4 pixels on each side (0 in states 15 and 16 or while falling), with the
		// full height of 26.
		if (attacking) {
			margX = 10;
			margTop = 11;
		} else {
			margX = (playerState == 15 || playerState == 16 || falling) ? 0 : 4;
			margTop = 26;
		}
		// The box spans both the previous position (prevX, prevY) and the new one, so a fast move
		// cannot pass through a thin rect.
		if (playerX <= prevX) {
			left = playerX - margX;
			right = prevX + margX;
		} else if (playerX > prevX) {
			left = prevX - margX;
			right = playerX + margX;
		}
		if (playerY <= prevY) {
			top = playerY - margTop;
			bottom = prevY;
		} else if (playerY > prevY) {
			top = prevY - margTop;
			bottom = playerY;
		}
		hits = findHitRects(left, top, right, bottom);
		// numHits counts both slots, including disabled rects; with two hits, sideways pushes and
		// wall stops are skipped.
		byte numHits = 0;
		for (k = 0; k < 2; k++)
			if (hits[k] != -1)
				numHits++;
		for (k = 0; k < 2; k++)
			if (hits[k] != -1 && disabledRects[hits[k]] == false) {
				touched = true;
				
				// When two rects are hit at once, no sideways push is applied, so the player is
				// not nudged at the seam between two floor rects.
				if (numHits != 2) {
					if (right > collisionRects[currentSet][hits[k]][0]
							&& left < collisionRects[currentSet][hits[k]][0])
						pushX = right - collisionRects[currentSet][hits[k]][0] + 1;
					else if (left < collisionRects[currentSet][hits[k]][2]
							&& right > collisionRects[currentSet][hits[k]][2])
						pushX = left - collisionRects[currentSet][hits[k]][2] - 1;
				}

				// The vertical push leaves the feet one pixel past the rect's top edge: a bottom
				// of 100 on a rect top at 98 gives pushY 1 and playerY 99. A ceiling hit from
				// below mirrors this.
				if (bottom > collisionRects[currentSet][hits[k]][1]
						&& top < collisionRects[currentSet][hits[k]][1])
					pushY = bottom - collisionRects[currentSet][hits[k]][1] - 1;
				else if (top < collisionRects[currentSet][hits[k]][3]
						&& bottom > collisionRects[currentSet][hits[k]][3])
					pushY = top - collisionRects[currentSet][hits[k]][3] + 1;

				if (playerState != 12 && numHits != 2) {
					// On a wall stop while moving, the player ends in state 15 when attacking, in
					// 25 when tile type 3 is at the previous position, and in 1 otherwise; keys
					// are cleared.
					boolean onIceTile = GameScreen.isTileType(prevX, prevY,
							(byte) 3);
					if ((playerState == 4 || playerState == 14)
							&& right > collisionRects[currentSet][hits[k]][2]) {
						pushX = right - collisionRects[currentSet][hits[k]][2] + 1;

						setState(attacking ? (byte) 15 : (!onIceTile ? (byte) 1
								: (byte) 25));
						GameScreen.clearKeys();
						hitThisFrame = true;
					} else if ((playerState == 3 || playerState == 13)
							&& left < collisionRects[currentSet][hits[k]][0]) {
						pushX = left - collisionRects[currentSet][hits[k]][0] - 1;

						setState(attacking ? (byte) 15 : (!onIceTile ? (byte) 1
								: (byte) 25));
						GameScreen.clearKeys();
						hitThisFrame = true;
					}
				}

				// The boost counts down once per contacted rect.
				if (boosting)
					if (--boostTicks < 0)
						boosting = false;
				
				// A push against this frame's movement is dropped; with no movement on an axis,
				// the push stands.
				if (!sameSign(pushX, playerX - prevX))
					pushX = 0;
				if (!sameSign(pushY, playerY - prevY))
					pushY = 0;

				// While falling, horizontal pushes are not applied, though blockedX still records
				// them.
				if (!falling)
					playerX -= pushX;
				playerY -= pushY;
				// The box moves with the player, so a second rect in the same row pushes no more.
				top -= pushY;
				bottom -= pushY;
				pushY = 0;
				blockedX = (pushX != 0);
			}

		// Leaving the world sideways shifts the player back by the box's overshoot and stops them
		// in state 1.
		if (left < 0) {
			playerX += Math.abs(left);
			setState((byte) 1);
		} else if (right > worldWidth) {
			playerX -= right - worldWidth;
			setState((byte) 1);
		}

		// Below the world's bottom edge, the player starts dying.
		if (playerY < 26) {
			playerY = 26;
		} else if (playerY > worldHeight)
			dying = true;

		return touched;

	}

	/**
	 * Advances gravity, wall-slide, ground-slide, and state transitions.
	 *
	 * @param skipRestart when true, a finished fall does not restart the level
	 */
	private final void applyPhysics(boolean skipRestart) {
		// These flags are cleared on each call and set again by the state cases below, so they
		// describe the state as of this frame.
		climbing = false;
		attacking = false;
		animLoops = true;
		switch (playerState) {
		case 1:
			setAnimation((byte) 2);

			// After more than 40 frames in state 1, one of the states 2 or 26 is chosen at random;
			// both return to 1 when their animation ends.
			if(stateFrames > 40) {
				if (Math.abs(random.nextInt()%2) == 0) {
					setState((byte)2);
					setAnimation((byte) 6);
				}
				else {
					setState((byte)26);
					setAnimation((byte) 36);
				}
			}
			break;
		case 2:
			setAnimation((byte) 6);
			break;
		// Per-frame speeds: 5 pixels in states 3 and 4, 6 in state 9, 2 in states 13 and 14, and 3
		// on ladders.
		case 3:
			facing = 2;
			moveDirection = 2;
			setAnimation((byte) 0);
			playerX -= 5;
			break;
		case 4:
			facing = 3;
			moveDirection = 3;
			setAnimation((byte) 0);
			playerX += 5;
			break;
		case 5:
			facing = 0;
			moveDirection = 0;
			setAnimation((byte) 4);
			playerY -= 3;
			climbing = true;
			break;
		case 6:
			facing = 1;
			moveDirection = 1;
			setAnimation((byte) 4);
			playerY += 3;
			climbing = true;
			break;
		case 7:
			setAnimation((byte) 4);
			climbing = true;
			break;
		case 8:
			moveDirection = 1;
			setAnimation((byte) 16);
			playerY += 3;
			climbing = true;
			break;
		case 9:
			if(facing==3)playerX += 6;
			else playerX -= 6;
			setAnimation((byte) 8);
			break;
		case 10:
			setAnimation((byte) 10);
			break;
		case 11:
			setAnimation((byte) 14);
			climbing = true;
			break;
		case 12:
			setAnimation((byte) 12);
			moveDirection = 1;
			break;
		case 13:
			facing = 2;
			moveDirection = 2;
			setAnimation((byte) 32);
			playerX -= 2;
			attacking = true;
			break;
		case 14:
			facing = 3;
			moveDirection = 3;
			setAnimation((byte) 32);
			playerX += 2;
			attacking = true;
			break;
		case 15:
			setAnimation((byte) 32);
			attacking = true;
			break;
		case 16:
			setAnimation((byte) 30);
			climbing = true;
			break;
		case 17:
			setAnimation((byte) 18);
			dying = true;
			animLoops = false;
			noCollisionFrames = 0;
			break;
		case 18:
			setAnimation((byte) 34);
			attacking = true;
			break;
		case 19:
			setAnimation((byte) 24);
			climbing = true;
			break;
		case 20:
			moveDirection = 1;
			setAnimation((byte) 28);
			playerY += 3;
			climbing = true;
			break;
		case 21:
			setAnimation((byte) 20);
			break;
		case 25:
			setAnimation((byte) 38);
			animLoops = false;
			break;
		case 26:
			setAnimation((byte) 36);
			break;
		}
			
		int x = playerX;
		int y = playerY;
		ladderAbove = false;
		ladderBelow = false;
		int reach = 16;

		// Ladder probes look for tile type 0 at 6 pixels to each side and reach pixels above and
		// below, with the base y raised in states 6, 7, 13 to 15 and 19. In state 9 no probe runs,
		// and both results stay false.
		if (playerState != 9) {
			switch (playerState) {
			case 6:
			case 7:
				y -= 22;
				break;
			case 13:
			case 14:
			case 15:
				y -= 5;
				reach = 32;
				break;
			case 19:
				y -= 11;
				break;
			}
			ladderAtCorner[0] = GameScreen.isTileType(x - 6, y - reach, (byte) 0);
			ladderAtCorner[1] = GameScreen.isTileType(x + 6, y - reach, (byte) 0);
			ladderAtCorner[2] = GameScreen.isTileType(x - 6, y + reach, (byte) 0);
			ladderAtCorner[3] = GameScreen.isTileType(x + 6, y + reach, (byte) 0);

			ladderAbove = ladderAtCorner[0] || ladderAtCorner[1];

			ladderBelow = ladderAtCorner[2] || ladderAtCorner[3];
		}

		leftWallHit = false;
		rightWallHit = false;
		int probeSide = 4;
		int probeHeight = 6;

		if(currentSet==3) {
			probeHeight = 16;
			probeSide = 16;
			if (playerState == 5)
				probeHeight = 26;
		} else
		switch (playerState) {
		case 5:
			probeHeight = 16;
			probeSide = 4;
			break;
		case 6:
		case 7:
			probeSide = 4;
			break;
		case 13:
		case 14:
		case 15:
		case 18:
			probeSide = 10;
			probeHeight = 5;
			break;
		}
		// Wall probes use tile flag 4, at probeSide pixels to each side and probeHeight pixels above
		// the feet; world set 3 probes wider.
		leftWallHit = GameScreen.isTileType(playerX - probeSide, playerY - probeHeight,
				(byte) 4);
		rightWallHit = GameScreen.isTileType(playerX + probeSide,
				playerY - probeHeight, (byte) 4);

		onIce = GameScreen.isTileType(playerX, playerY, (byte) 3);
		
		// The player counts as supported if the last collision pass touched a rect without a
		// sideways block (or a wall stop happened this frame). States 5, 6, 7, 11 and 16 always
		// count as supported.
		if (supported && (!blockedX || hitThisFrame)
		|| playerState==5 || playerState==7 || playerState==6 
		|| playerState == 11 || playerState==16) {
			if (falling) {
				falling = false;
				
				// fallStartY is the height where the fall began. A drop of more than 26 pixels, for
				// example from y=100 to y=130, ends in state 17 instead of a landing.
				if(playerY - fallStartY > 26) {
					setState((byte) 17);
					dying = true;
				} else {
					// A landing beside a wall enters state 14 or 13, by facing, instead of
					// standing.
					if(!leftWallHit && !rightWallHit)
						setState((byte) 1);
					else setState((facing==3) ? (byte) 14 : (byte) 13);
				}
			}

			fallSpeed = 1;
			
		} else {
			// On the first unsupported frame, the fall start height is recorded, the state becomes
			// 12 and collision is skipped for 4 frames; gravity then applies on this same frame.
			if (!falling) {
				falling = true;
				fallStartY = playerY;
				setState((byte) 12);
				noCollisionFrames = 4;
			}
			fallSpeed = (fallSpeed * 650) >> 8;
			if (fallSpeed > 28)
				fallSpeed = 28;
			playerY += fallSpeed;
		}
	
	// A death calls GameScreen.jumpToLabel with label 5 once more than 8 frames have passed in the
	// state, unless skipRestart is set.
	if (dying && stateFrames > 8 && skipRestart==false) 
		GameScreen.jumpToLabel(GameScreen.scriptPos, 5);

		playerFrameTicks++;
		try {
			// States 7 and 15 hold their frame; other states step through sprite set 0's frame
			// durations.
			if (playerState != 7 && playerState != 15 && playerAnim > -1 &&
			 playerFrame > -1 && playerFrameTicks >= frameDurations[0][sumFrameCounts(0,playerAnim,false)+playerFrame]) {

				playerFrame++;
				playerFrameTicks = 0;
				if (playerFrame >= frameInfo[0][playerAnim << 1]) {
					// Looping animations wrap to frame 0. States that clear animLoops (17 and 25)
					// hold their last frame instead.
					playerFrame = animLoops ? 0 : (byte)(frameInfo[0][playerAnim << 1]-1);


					// End-of-animation transitions: states 2, 26, 10, 11 and 25 return to 1.
					// States 8 and 20 move 18 pixels down onto the ladder as state 6. State 18
					// finishes a turn into 13 or 14 with the facing flipped. States 16, 19 and 21
					// move on to 15, 5 and 19.
					switch (playerState) {
					case 2:
					case 26:
						setState((byte) 1);
						setAnimation((byte) 2);
						break;
					case 8:
					case 20:
						playerY += 18;
						setState((byte) 6);
						setAnimation((byte) 4);
						break;
					case 10:
					case 11:
					case 25:
						setState((byte) 1);
						setAnimation((byte) 2);
						break;
					case 18:
						if(facing == 3) {
							facing = 2;
							setState((byte) 13);
						} else {
							facing = 3;
							setState((byte) 14);
						}
						setAnimation((byte) 32);		
						break;
					case 16:
						setState((byte) 15);
						setAnimation((byte) 32);
						break;
					case 19:
						setState((byte) 5);
						setAnimation((byte) 4);	
						break;	
					case 21:
						setState((byte) 19);
						setAnimation((byte) 24);
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		// Climbing down with no ladder below lands in state 1 and resets the type-6 objects
		// through activateSwitches. Near a wall, the player instead drops 16 pixels into state 15,
		// and collisions are resolved again at once.
		if(playerState == 6 && !ladderBelow) {
			if((!leftWallHit && !rightWallHit)) {
				setState((byte) 1);
				activateSwitches((byte) 6, (byte) 1);
			} else {
				facing = savedFacing;
				setState((byte) 15);
				playerY += 16;
				resolveCollisions();
			}
		}
		else if(playerState == 5 && !ladderAbove){
			// Climbing up with no ladder above enters state 11, or state 16 near a wall; both lift
			// the player 14 pixels in setState.
			if((!leftWallHit && !rightWallHit)) {
				setState((byte) 11);
				setAnimation((byte) 14);
				activateSwitches((byte) 6, (byte) 1);
			}
			else {
				facing = savedFacing;
				setState((byte) 16);
				setAnimation((byte) 30);
			}
		}

		// Running onto an ice tile switches to state 9, which moves 6 pixels per frame. Leaving
		// it resumes running with a 4-tick boost.
		if(onIce && (playerState==3||playerState==4))
			setState((byte) 9);
		else if (!onIce && playerState==9) {

			if(facing==3)setState((byte) 4);
			else setState((byte) 3);
			boosting = true;
			boostTicks = 4;
		}

		if(currentSet==3 && ! dying) {
			// In world set 3, touching a wall forces state 15 unless the player is already
			// attacking or climbing.
			if(!leftWallHit && !rightWallHit || attacking || climbing) {
				if(!leftWallHit && !rightWallHit && attacking)
					setState((byte) 1);	
			}
			else setState((byte) 15);
		}
		
		// setState resets stateFrames to 0, so a state entered on this frame reads 1 on the next.
		stateFrames++;
	}

}
