import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (packs /pf0 to /pf6, map<N>.dat and /logo/logo0-3.png) in the
 * formats the game reads, as plain placeholders: flat-colour art, short tones, three levels.
 * Run from the project root: java tools/DataGenerator.java [output folder, default
 * src/main/resources]
 */
public class DataGenerator {
	static File out;

	// the actors' pf4 set (0 is the player, 2 the UI) and its animations
	static final int ACTOR_SET = 1;
	static final int STONE = 0, POST = 1, CRYSTAL = 2, SPARKLE = 3, SPAWNER = 4, BOMB = 5, BLAST = 6, PLANK = 7,
			COUNTER = 8, SIGN = 9, SIGN_LIT = 10, BOULDER = 11, WALKWAY = 12, CRUMBLE = 13;
	static final int NONE = 255;

	// bank-0 tiles
	static final int SKY = 0, GROUND = 1, PLATFORM = 2, PIT = 4, LADDER = 13, ICE = 15;

	// actor types
	static final int PLAIN = 0, ICE_STONE = 1, FALLING = 2, BOMB_SPAWNER = 3, CRYSTAL_TYPE = 5, LADDER_SIGN = 6,
			BOMB_TYPE = 7, TIMED = 8, COUNTER_TYPE = 9, SPAWNER_TYPE = 10;

	public static void main(String[] args) throws IOException {
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		new File(out, "logo").mkdirs();
		writeLogos();
		pack("pf0", new int[] { 0, 0, 0, 0 }, rects(), script(), actors(), waypoints());
		pack("pf1", new int[] { 0 }, new byte[] { 3, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		pack("pf2", new int[] { 0, 0 }, png(tileSheet(0)), png(tileSheet(1)));
		pack("pf3", new int[0]);
		pack("pf4", new int[6], playerTable(), png(playerSheet()), actorTable(), png(actorSheet()), uiTable(),
				png(uiSpriteSheet()));
		pack("pf5", new int[5], png(uiSheet()), png(block(100, 20, 0x3060c0, 0xffd040)), png(block(16, 16, 0x405060, 0)),
				png(block(16, 16, 0x506070, 0)), png(block(16, 16, 0x607080, 0)));
		byte[][] sounds = new byte[8][];
		int[] pitches = { 440, 392, 880, 660, 523, 587, 698, 220 };
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = wav(pitches[i], i < 2 ? 1000 : 150);
		}
		pack("pf6", new int[8], sounds);
		writeMaps();
	}

	/** Little-endian byte builder. */
	static final class Bytes {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Bytes u8(int... values) {
			for (int v : values) {
				data.write(v);
			}
			return this;
		}

		Bytes le16(int... values) {
			for (int v : values) {
				data.write(v & 0xff);
				data.write((v >> 8) & 0xff);
			}
			return this;
		}

		Bytes be16(int... values) {
			for (int v : values) {
				data.write((v >> 8) & 0xff);
				data.write(v & 0xff);
			}
			return this;
		}

		Bytes list(int... values) {
			return u8(values.length).u8(values);
		}

		Bytes raw(byte[] values) {
			data.write(values, 0, values.length);
			return this;
		}

		byte[] bytes() {
			return data.toByteArray();
		}
	}

	/** Pack: count, per entry a 24-bit size and a type byte, then the payloads XORed with 0x59. */
	static void pack(String name, int[] types, byte[]... payloads) throws IOException {
		Bytes b = new Bytes().u8(types.length);
		for (int i = 0; i < types.length; i++) {
			b.u8(payloads[i].length & 0xff, (payloads[i].length >> 8) & 0xff, (payloads[i].length >> 16) & 0xff, types[i]);
		}
		for (byte[] payload : payloads) {
			for (byte v : payload) {
				b.u8((v ^ 0x59) & 0xff);
			}
		}
		write(name, b.bytes());
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(data);
		}
	}

	// ---- pf0: collision rects per map id (0 level 1, 1 title, 2 level 2, 3 level 3) ----

	static final int FLOOR = 128;

	static byte[] rects() {
		Bytes b = new Bytes().u8(4);
		b.u8(2).le16(0, FLOOR, 383, 159).le16(48, 80, 127, 87);
		b.u8(1).le16(0, FLOOR, 159, 159);
		// level 2: the bridge (rect 2) is off while the spawner stands, back once its plank lands
		b.u8(3).le16(0, FLOOR, 223, 159).le16(272, FLOOR, 447, 159).le16(224, FLOOR, 271, 135);
		// level 3: a platform, the walkway that gives way (rect 2), a platform ending in ice
		b.u8(4).le16(0, FLOOR, 383, 159).le16(160, 80, 223, 87).le16(224, 80, 255, 87).le16(256, 80, 335, 87);
		return b.bytes();
	}

	// ---- pf0: the script ----

	static Bytes script;
	static int ops;

	static void op(int code, int... args) {
		script.u8(code, args.length);
		for (int a : args) {
			script.u8(a & 0xff);
		}
		ops++;
	}

	static void label(int l) {
		op(14, l);
	}

	static void text(int id) {
		op(6, id, 0);
	}

	static void place(int x, int y, int facing) {
		op(1, x, x >> 8, y, y >> 8, 1, facing);
	}

	static void level(int map, int set, int x, int facing) {
		op(12);
		// 重试 and 恢复 resume here: with the display off until op 22 the player, still in the
		// state he died in, is not updated before op 1 places him
		op(21);
		op(0, map);
		op(8, set);
		// op 7 clears blockedX and falling before op 1 checks the player's support
		op(7, map);
		place(x, FLOOR, facing);
		op(19);
		op(22);
	}

	static byte[] script() {
		script = new Bytes();
		ops = 0;
		// title: map, camera, blink timings, the intro, then the main menu
		op(0, 1);
		op(2, 64, 0, 64, 0);
		op(26, 6, 6, 6, 6, 6, 6, 40);
		op(22);
		op(18, 120);
		label(10);
		label(0);
		// new game: level 1 (map 0)
		label(11);
		level(0, 0, 24, 3);
		text(38);
		text(44);
		text(37);
		// tutorial waits: a climb (states 5, 6), then at the ice a push (state 10); with none in
		// 80 frames the text before shows again
		op(24, 2, 5, 6);
		op(17, 5, 2);
		text(40);
		text(42);
		op(24, 2, 10);
		op(17, 2, 3, 5, 5);
		text(43);
		// level 2 (map 2): its crystal wait can only end after the bomb, whose countdown jumps to 8
		level(2, 1, 24, 3);
		text(46);
		op(17, 0, 1, 2, 5, 5, 5);
		label(8);
		op(4);
		op(9, 1, 3);
		op(3, 248, 0, 128, 0);
		op(18, 40);
		op(23);
		op(5);
		op(17, 0, 1, 2, 5, 5, 5);
		text(43);
		// level 3 (map 3): a counter drives the countdown to label 13
		level(3, 2, 24, 3);
		text(45);
		op(17, 0, 1, 2, 5, 5, 5);
		label(15);
		label(14);
		label(2);
		// time out and death: the game-over box
		label(13);
		label(5);
		text(56);
		label(1);
		return new Bytes().le16(ops).raw(script.bytes()).bytes();
	}

	// ---- pf0: actor sets (one per level) ----

	static Bytes actors;

	/**
	 * One 23-byte actor record and its four lists. anims: pf4 ACTOR_SET animations for states 0-1,
	 * 2, 3 and 4.
	 */
	static void actor(int type, int x, int y, int w, int h, int[] anims, int flags, int linkState, int linkTo,
			int start, int active, int moving, int[] state0, int[] state2, int[] state1, int[] links) {
		actors.u8(type).be16(x, y, w, h);
		for (int anim : anims) {
			actors.u8(anim == NONE ? NONE : ACTOR_SET, anim);
		}
		actors.u8(flags, linkState, linkTo, start, active, moving);
		actors.list(state0).list(state2).list(state1).list(links);
	}

	static void crystal(int x, int y) {
		actor(CRYSTAL_TYPE, x, y, 12, 16, new int[] { CRYSTAL, NONE, NONE, SPARKLE }, 0, NONE, 0, 1, 4, 0, new int[0],
				new int[0], new int[0], new int[0]);
	}

	/** The bomb a spawner places: it must be the last actor of its set. */
	static void bomb() {
		actor(BOMB_TYPE, 0, 0, 10, 10, new int[] { BOMB, NONE, NONE, BLAST }, 0, NONE, 0, 0, 2, 0, new int[0],
				new int[0], new int[] { 3 }, new int[0]);
	}

	/** An unseen actor that goes to state 2 once the player touches its w x h box. */
	static void trigger(int x, int y, int w, int h) {
		actor(PLAIN, x, y, w, h, new int[] { NONE, NONE, NONE, NONE }, 0, NONE, 0, 1, 3, 0, new int[0], new int[0],
				new int[] { w, h }, new int[0]);
	}

	static final int SOLID = 8, STATE4_STAYS = 2, STATE3_STAYS = 4;

	static byte[] actors() {
		actors = new Bytes().u8(3);
		int[] none = new int[0];
		// level 1: stone on the ice, post at its end, crystals on the platform and above the stop, a
		// sign by the ladder that lights when passed, the trigger at the ice for the push texts, a
		// rock on the platform before the first crystal and its bomb last
		actors.u8(8);
		actor(ICE_STONE, 176, 120, 16, 16, new int[] { STONE, STONE, STONE, STONE }, SOLID, NONE, 0, 1, 4, 2, none,
				new int[] { 0, 0, 0 }, none, none);
		actor(PLAIN, 328, 120, 16, 16, new int[] { POST, POST, POST, POST }, SOLID, NONE, 0, 1, 0, 0, none, none, none,
				none);
		crystal(112, 72);
		crystal(306, 100);
		actor(LADDER_SIGN, 52, 112, 8, 16, new int[] { SIGN, SIGN_LIT, NONE, NONE }, 0, NONE, 0, 1, 3, 0, none, none,
				new int[] { 16, 32 }, none);
		trigger(152, 112, 8, 32);
		actor(BOMB_SPAWNER, 92, 72, 16, 16, new int[] { SPAWNER, NONE, NONE, SPAWNER }, SOLID, NONE, 0, 1, 4, 0, none,
				none, none, none);
		bomb();
		// level 2: three crystals, the spawner whose plank bridges the pit, a rock that falls when
		// the player passes under it, the bomb last
		actors.u8(6);
		crystal(56, 120);
		crystal(152, 120);
		crystal(400, 120);
		actor(SPAWNER_TYPE, 104, 120, 16, 16, new int[] { SPAWNER, PLANK, NONE, PLANK }, STATE4_STAYS, NONE, 0, 1, 4,
				1, none, new int[] { 0, 4 }, new int[] { 2 }, none);
		actor(FALLING, 320, 40, 24, 16, new int[] { BOULDER, BOULDER, BOULDER, BOULDER }, STATE4_STAYS | STATE3_STAYS,
				NONE, 0, 1, 3, 2, none, new int[] { 0, 0, 0 }, new int[] { 8, 126 }, none);
		bomb();
		// level 3: three crystals, the walkway that gives way 15 frames after it is stepped on, and
		// the counter
		actors.u8(5);
		crystal(40, 120);
		crystal(332, 72);
		crystal(360, 120);
		actor(TIMED, 240, 84, 32, 8, new int[] { WALKWAY, CRUMBLE, NONE, NONE }, 0, NONE, 0, 1, 3, 4, none,
				new int[] { 15, 2 }, new int[] { 32, 16 }, none);
		actor(COUNTER_TYPE, 64, 40, 12, 12, new int[] { COUNTER, COUNTER, NONE, NONE }, 0, NONE, 0, 1, 2, 0, none,
				none, new int[] { 90 }, none);
		return actors.bytes();
	}

	static byte[] waypoints() {
		// the spawner's plank flies from its stand to the bridge
		return new Bytes().u8(1).u8(2).le16(104, 120, 248, 132).bytes();
	}

	// ---- maps ----

	static void writeMaps() throws IOException {
		int[][] level1 = ground(24, 10);
		fill(level1, 8, 10, 19, ICE);
		fill(level1, 5, 3, 7, PLATFORM);
		column(level1, 4, 5, 7, LADDER);
		map("map0.dat", level1);

		int[][] title = ground(10, 8);
		fill(title, 7, 0, 9, GROUND);
		for (int x = 0; x < 10; x += 3) {
			title[2 + x % 4][x] = 0x80 | (x % 11);
		}
		map("map1.dat", title);

		int[][] level2 = ground(28, 10);
		fill(level2, 8, 11, 16, ICE);
		fill(level2, 9, 14, 16, PIT);
		map("map2.dat", level2);

		// level 3: up a ladder, over the walkway (an actor, no tiles), to the ice at the platform's
		// end; down by a second ladder
		int[][] level3 = ground(24, 10);
		fill(level3, 5, 10, 13, PLATFORM);
		fill(level3, 5, 16, 18, PLATFORM);
		fill(level3, 5, 19, 20, ICE);
		column(level3, 11, 5, 7, LADDER);
		column(level3, 17, 5, 7, LADDER);
		fill(level3, 8, 4, 7, ICE);
		map("map3.dat", level3);
	}

	/** Sky above ground in the last two rows. */
	static int[][] ground(int w, int h) {
		int[][] t = new int[h][w];
		for (int y = h - 2; y < h; y++) {
			fill(t, y, 0, w - 1, GROUND);
		}
		return t;
	}

	static void fill(int[][] t, int row, int from, int to, int tile) {
		for (int x = from; x <= to; x++) {
			t[row][x] = tile;
		}
	}

	static void column(int[][] t, int col, int from, int to, int tile) {
		for (int y = from; y <= to; y++) {
			t[y][col] = tile;
		}
	}

	static void map(String name, int[][] tiles) throws IOException {
		Bytes b = new Bytes().u8(tiles[0].length, tiles.length, 0, 1);
		for (int[] row : tiles) {
			b.u8(row);
		}
		write(name, b.u8(0).bytes());
	}

	// ---- art ----

	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	static void rect(BufferedImage img, int x, int y, int w, int h, int rgb) {
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
		g.dispose();
	}

	/** A flat block with a 1-px border (border 0 = none). */
	static BufferedImage block(int w, int h, int fill, int border) {
		BufferedImage img = image(w, h);
		rect(img, 0, 0, w, h, border == 0 ? fill : border);
		if (border != 0) {
			rect(img, 1, 1, w - 2, h - 2, fill);
		}
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** 11 tiles of 16 px a row; bank 0 holds the level tiles, bank 1 decoration. */
	static BufferedImage tileSheet(int bank) {
		BufferedImage img = image(176, 32);
		for (int t = 0; t < 22; t++) {
			int x = t % 11 * 16, y = t / 11 * 16;
			int sky = 0x203050;
			if (bank == 1) {
				rect(img, x, y, 16, 16, sky);
				rect(img, x + 6, y + 6, 3, 3, 0xe0e0a0);
			} else if (t == SKY) {
				rect(img, x, y, 16, 16, sky);
			} else if (t == GROUND) {
				rect(img, x, y, 16, 16, 0x7a5230);
				rect(img, x, y, 16, 3, 0x5a9a40);
			} else if (t == PLATFORM) {
				rect(img, x, y, 16, 16, sky);
				rect(img, x, y, 16, 8, 0x909090);
			} else if (t == PIT) {
				rect(img, x, y, 16, 16, 0);
			} else if (t == LADDER) {
				rect(img, x, y, 16, 16, sky);
				rect(img, x + 2, y, 2, 16, 0xc08040);
				rect(img, x + 12, y, 2, 16, 0xc08040);
				for (int r = 2; r < 16; r += 5) {
					rect(img, x + 2, y + r, 12, 2, 0xc08040);
				}
			} else if (t == ICE) {
				rect(img, x, y, 16, 16, 0xa0e0ff);
				rect(img, x, y, 16, 2, 0xffffff);
			} else {
				rect(img, x, y, 16, 16, 0x505050 + t * 0x040404);
			}
		}
		return img;
	}

	/** Animation table: count, per animation frames and cells, then the tile rects. */
	static final class Table {
		final Bytes anims = new Bytes();
		final Bytes tiles = new Bytes();
		int animCount, tileCount;

		/** A tile of the sheet drawn with its top-left at (x - dx, y - dy). */
		int tile(int sx, int sy, int w, int h) {
			tiles.le16(sx, sy).u8(w, h);
			return tileCount++;
		}

		/** One cell per frame; every frame lasts the given number of frames. */
		void anim(int duration, int dx, int dy, int... frameTiles) {
			anims.u8(frameTiles.length, 1);
			for (int t : frameTiles) {
				anims.u8(duration, t, dx, dy);
			}
			animCount++;
		}

		byte[] bytes() {
			return new Bytes().u8(animCount).raw(anims.bytes()).u8(tileCount).raw(tiles.bytes()).bytes();
		}
	}

	// The player: 10x26, one colour per kind of movement, a dark stripe on the side it faces.
	static final int[] PLAYER_COLOURS = { 0x40c040, 0x3070ff, 0xff9020, 0xe04040, 0x909090, 0xb050e0, 0x40e0e0,
			0x80a0ff };

	static BufferedImage playerSheet() {
		BufferedImage img = image(PLAYER_COLOURS.length * 20, 52);
		for (int c = 0; c < PLAYER_COLOURS.length; c++) {
			for (int f = 0; f < 2; f++) {
				for (int side = 0; side < 2; side++) {
					int x = c * 20 + side * 10, y = f * 26;
					rect(img, x, y, 10, 26, PLAYER_COLOURS[c]);
					rect(img, x + (side == 0 ? 0 : 7), y + 4 + f * 2, 3, 6, 0x202020);
				}
			}
		}
		return img;
	}

	static byte[] playerTable() {
		Table t = new Table();
		int[][] tiles = new int[PLAYER_COLOURS.length][4];
		for (int c = 0; c < PLAYER_COLOURS.length; c++) {
			for (int f = 0; f < 2; f++) {
				for (int side = 0; side < 2; side++) {
					tiles[c][f * 2 + side] = t.tile(c * 20 + side * 10, f * 26, 10, 26);
				}
			}
		}
		// colour per animation pair (even left/up, odd right/down): run, stand, idle, ladder,
		// slide, push, fall, climb, dead, ...
		int[] colourOf = { 0, 1, 3, 2, 6, 5, 3, 2, 2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7 };
		for (int a = 0; a < 40; a++) {
			int c = colourOf[a >> 1];
			int side = a & 1;
			t.anim(3, 5, 26, tiles[c][side], tiles[c][2 + side]);
		}
		return t.bytes();
	}

	// Actors: each animation's frames side by side in one row of the sheet.
	static final int[][] ACTOR_ART = {
			// w, h, frames, colour, second colour
			{ 16, 16, 1, 0x9a9a9a, 0x9a9a9a }, { 16, 16, 1, 0x6a4020, 0x6a4020 }, { 12, 16, 2, 0x40f0ff, 0xff60ff },
			{ 12, 16, 3, 0xffffff, 0xc0f0ff }, { 16, 16, 1, 0xc03020, 0xc03020 }, { 10, 10, 2, 0x202020, 0xff2020 },
			{ 24, 24, 3, 0xffa020, 0xffe040 }, { 48, 8, 1, 0xa07040, 0xa07040 }, { 12, 12, 2, 0xffe040, 0xa08020 },
			{ 8, 16, 2, 0xff00ff, 0x600060 }, { 8, 16, 1, 0x00ff60, 0x00ff60 }, { 24, 16, 1, 0x705848, 0x705848 },
			{ 32, 8, 1, 0x8a6a3a, 0x8a6a3a }, { 32, 8, 3, 0x6a4a2a, 0x4a3a2a } };

	static BufferedImage actorSheet() {
		BufferedImage img = image(150, ACTOR_ART.length * 24);
		for (int a = 0; a < ACTOR_ART.length; a++) {
			int[] art = ACTOR_ART[a];
			for (int f = 0; f < art[2]; f++) {
				rect(img, f * art[0], a * 24, art[0], art[1], f % 2 == 0 ? art[3] : art[4]);
			}
		}
		return img;
	}

	static byte[] actorTable() {
		Table t = new Table();
		for (int a = 0; a < ACTOR_ART.length; a++) {
			int[] art = ACTOR_ART[a];
			int[] frames = new int[art[2]];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = t.tile(f * art[0], a * 24, art[0], art[1]);
			}
			// the bomb stands on the point it is placed at, the others are centred on theirs
			t.anim(a == SPARKLE || a == BLAST ? 3 : a == CRUMBLE ? 5 : 8, art[0] / 2, a == BOMB ? art[1] : art[1] / 2,
					frames);
		}
		return t.bytes();
	}

	// UI set: 0 the interaction marker, 1 the menu cursor.
	static BufferedImage uiSpriteSheet() {
		BufferedImage img = image(16, 8);
		rect(img, 0, 0, 8, 6, 0xffff00);
		rect(img, 8, 0, 6, 7, 0xff4040);
		return img;
	}

	static byte[] uiTable() {
		Table t = new Table();
		int marker = t.tile(0, 0, 8, 6);
		int cursor = t.tile(8, 0, 6, 7);
		t.anim(6, 4, 6, marker, marker);
		t.anim(6, 8, 0, cursor, cursor);
		return t.bytes();
	}

	/** The UI sheet (arrows, bar strips, soft-key tick) cut by clips: 68 px wide bands. */
	static BufferedImage uiSheet() {
		BufferedImage img = image(68, 24);
		rect(img, 0, 0, 68, 24, 0x2d7a7e);
		rect(img, 18, 0, 32, 12, 0xe0c040);
		rect(img, 0, 12, 68, 12, 0x8a6fa0);
		return img;
	}

	static void writeLogos() throws IOException {
		ImageIO.write(block(100, 30, 0x3060c0, 0x102040), "png", new File(out, "logo/logo0.png"));
		ImageIO.write(block(40, 20, 0xc03030, 0x401010), "png", new File(out, "logo/logo1.png"));
		ImageIO.write(block(40, 20, 0x30a030, 0x104010), "png", new File(out, "logo/logo2.png"));
		ImageIO.write(block(110, 60, 0xe0a020, 0x604010), "png", new File(out, "logo/logo3.png"));
	}

	/** A short 8-bit mono 8 kHz WAV: a soft square-wave tone. */
	static byte[] wav(int hz, int millis) {
		int n = 8000 * millis / 1000;
		Bytes b = new Bytes();
		b.u8('R', 'I', 'F', 'F').le16(36 + n, 0).u8('W', 'A', 'V', 'E');
		b.u8('f', 'm', 't', ' ').le16(16, 0, 1, 1, 8000, 0, 8000, 0, 1, 8);
		b.u8('d', 'a', 't', 'a').le16(n, 0);
		for (int i = 0; i < n; i++) {
			b.u8((i * hz * 2 / 8000) % 2 == 0 ? 0x90 : 0x70);
		}
		return b.bytes();
	}
}
