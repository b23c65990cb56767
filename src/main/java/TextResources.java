/*
 * Keeps the game's strings in three static tables picked by index and draws them with one small
 * system font, clipped to a vertical band. Paged text shares static state: initText or initLines
 * wraps a string into lines and resets pageStart, drawPage draws the current page and sets
 * hasPrevPage and hasNextPage, and turnPage moves pageStart one page at a time. lineHeight reads
 * fontHeaders, which only loadGlyphs fills, so loadGlyphs must run before any drawing or paging.
 * It also reads packed resource files, keeps one byte array per numbered record store and offers
 * fixed-point helpers with 8 fraction bits.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TextResources {
	public static byte language = 0;						// current language
	private static byte[][][] glyphData;				// glyph data (for letters)
	private static final String[] labels;				// text labels
	private static final String[] blankLabels;			// text labels
	private static final String[] messages;				// game text
	private static byte[][] fontHeaders;			// font header data
	/**
	 * One 256-entry table per font, indexed by unsigned char code; -1 marks a code with no glyph.
	 */
	private static byte[][] charIndex = null;		// char code -> glyph index (per font)

	private static byte[] spaceIndex;				// location of the space glyph (per font)
	private static Image[] frameImages = null;			// frames of character

	/**
	 * Both this and pageStart stay -1 until initText or initLines runs.
	 */
	private static int linesPerPage;					// number of lines for paging
	private static int pageStart;						// starting line of current page
	private static Vector lines;						// current lines of text
	static final Font font;								// current in-game font
	/**
	 * Set only by drawPage, so they reflect the page last drawn, not a page turned to since.
	 */
	public static boolean hasPrevPage;					// are there any previous pages left?
	public static boolean hasNextPage;					// are there any next pages left?

	private TextResources ( ) {
		new StringBuffer();
	}

	static {
		glyphData = null;
		fontHeaders = null;
		spaceIndex = null;
		frameImages = null;
		linesPerPage = -1;
		pageStart = -1;
		lines = null;
		hasPrevPage = false;
		hasNextPage = false;

		labels = new String[] {
			"英语",  //0
			"法语",
			"意大利语",
			"DEUTSCH",
			"ESPA?OL",
			"声音 开",  //5
			"声音 关",
			"新游戏",
			"操作说明",
			"关于",
			"选项",  //10
			"退出",
			"恢复",
			"退出",
			"继续",
			"主菜单",  //15
			"是",
			"否",
			"重试",
			"返回",
			"语言",  //20
			"声音",
			"结束",
			"试玩",
			"音量",
			"",  //25
			"",
			"",
			"",
			"",
			"",  //30
			"",
			"",
			"",
			"任务失败",
			"", //35
			"卢瑟的复仇",
			"游戏操作",
			"无线组",
			"美术：",
			"某某工作室", //40
			"移植和测试",
			"菜单操作",
			"游戏操作",
        };

		blankLabels = new String[] {
			"",  //0
			
        };

		messages = new String[] {
			"重试", // 0
			"退出",
			"你已搜集了",
			"个水晶",
			"已保存",
			"",  // 5
			"",
			"",
			"",
			"",
			"",  // 10
			"",
			"",
			"",
			"",
			"",  // 15
			"",
			"",
			"跳过",
			"返回",
			"购买",  // 20
			"退出?",
			"退出菜单?",
			"清除?",
			"版本V1.0 \n 所有相关的人物、 \n 设计元素等为示例影业",
			"中国大陆地区由 \n 样例软件 \n 独家发行 \n Power by EXAMPLESOFT",  // 25
			"Alex Grey\nSam Reed\nChris Lane\nRobin Hale\nDana Fox",
			"Max Stone\nJo Wells\nTerry Moss\nJordan Price\nCasey Hunt",
			"监制： \n 张伟 \n 创意总监: \n 李明",
			"项目经理: \n 王强",
			"游戏艺术: \n 赵磊 \n 钱军 \n 游戏音频: \n 孙涛",  // 30
			"品质保证: \n 周平 \n 吴刚 \n 郑浩 \n 冯超",
			"Sample Studio \n Demo Mobile",
			"游戏中超人将穿越 \n 重重险阻，逃避来 \n 自氪星球的神秘杀 \n ",
			"键2/8上下移动 \n 键4/6左右移动",
			"客服电话 \n 000-00000000 \n",  // 35
			"客服Email \n help@mail.example",
			"按键2和8 \n 人物上下移动",
			"第一站，超人 \n 的“家”. \n 寻找晶体",
			"在出现任务目 \n 标时，用按键 \n 4和6来翻页 \n ，5确认",
			"在冰上滑行时， \n 只能靠撞击石 \n 头或墙壁来停 \n 下来",  // 40
			"按键2和8上下移动",
			"面对一块石头, \n 按下键5推动",
			"成功了！ \n 超人不知所措 \n 了...",
			"这一关要寻找 \n 2个晶体.",
			"这一关有更多 \n 的晶体.",  // 45
			"这一关有 \n 3个水晶.",
			"样例传媒 \n 版权所有 \n 样例软件",
			"超人和所有相 \n 关文字和内容 \n 商标和漫画",
			"陈亮 \n 褚斌 \n 卫东 \n 蒋丽 \n 沈飞",
			"韩松\n杨帆",  // 50
			"生产商: \n 朱勇 \n 技术总监: \n 秦峰",
			"开发者: \n 尤海 \n 许宁 \n 何川",
			"质量保证指导： \n 吕新",
			"手的捉拿，最终获 \n 得胜利。",
			"按键5选择 \n 右软键暂停游戏",  // 55
			"愚蠢， \n 你失败了",
        };

		// Every width and height in this class is measured with this one font, whatever font index
		// a caller passes.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	} // static constructor

	/**
	 * Shifts x by the text width for flags 1 (centre) or 2 (right), then draws only if the line's
	 * band from y to y plus lineHeight overlaps clipUp to clipDown, clipping it to the overlap;
	 * the returned width includes 2 px padding.
	 */
	public static final int drawText(Graphics g, byte font, String text, int x, int y, byte flags, int clipUp, int clipDown) {
		int text_w = 0;
		text_w = textWidth(text);
		if (flags == 1) {	// centre align
			x -= text_w >> 1;
		} else if (flags == 2)	// right align
			x -= text_w;

		// Exactly this one string is drawn in red; any other text is white.
		if (text.equals("按5键")) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffffff);
		}
		// Line straddles the top edge: e.g. clipUp 10, y 4 and a 14 px line clip from y 10 with
		// height 8. A line wholly outside the band matches no case and is not drawn.
		if (y < clipUp && y + lineHeight(font) > clipUp) {
			InputSoundCanvas.setClipRect(g, x, clipUp, text_w, lineHeight(font) - (clipUp - y));
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner.
			g.drawString(text, x, y, 20);
		} else if (y >= clipUp && y + lineHeight(font) <= clipDown) {
			InputSoundCanvas.setClipRect(g, x, y, text_w, lineHeight(font));
			g.drawString(text, x, y, 20);
		} else if (y < clipDown && y + lineHeight(font) > clipDown) {
			InputSoundCanvas.setClipRect(g, x, y, text_w, lineHeight(font) - (y + lineHeight(font) - clipDown));
			g.drawString(text, x, y, 20);
		}
		InputSoundCanvas.clipToScreen(g);

		return text_w;
	} // drawText()

	/**
	 * Always takes the string from labels and centres it; only g, label, x, y, clipUp and clipDown
	 * affect the result.
	 */
	public static final int drawLabel(Graphics g, byte font, int label, int x, int y, byte flags, int width, int clipUp, int height, int clipDown) {
		return drawText(g, (byte) 0, TextResources.labels[label], x, y, (byte) 1, clipUp, clipDown);
	} // drawLabel()

	/**
	 * Requires initText or initLines first. Draws at most linesPerPage lines from pageStart at
	 * x=4, the first at y=top, then refreshes the page flags.
	 */
	public static final void drawPage(Graphics g, int length, int top, byte displayLines, byte lineSpace) {
		int ly = lineHeight((byte) 2);

		// Stops after linesPerPage lines or at the last line, whichever comes first.
		for (int i = pageStart, j = 0; i < lines.size() && j != linesPerPage; i++, j++) {
			drawTextAt(g, (byte) 2, 0, lines.elementAt(i).toString(), 4, top + (i - pageStart) * ly, (byte) 0);
		}
		hasPrevPage = (pageStart != 0);
		// E.g. 12 lines, 5 per page, pageStart 10: 15 < 12 fails, so there is no next page.
		hasNextPage = (pageStart + linesPerPage < lines.size());
	} // drawPage()

	public static final int drawTextAt(Graphics g, byte font, int label, String text, int x, int y, byte flags) {
		// The band runs from the screen top to InputSoundCanvas.screenHeight.
		return drawText(g, font, text, x, y, flags, 0, InputSoundCanvas.screenHeight);
	}

	public static final int drawLabelAt(Graphics g, byte font, int label, int x, int y, byte flags) {
		// font selects the table: 0 labels, 1 blankLabels, any other value messages; label indexes
		// that table.
		if (font == 0)
			return drawTextAt(g, font, 0, labels[label], x, y, flags);
		else if (font == 1)
			return drawTextAt(g, font, 0, blankLabels[label], x, y, flags);
		else
			return drawTextAt(g, font, 0, messages[label], x, y, flags);
	}

	public static final int fixedDivide(int left, int right) {
		// Shifting left 16 then right 8 nets (left << 8) / right, dividing two values with 8
		// fraction bits; e.g. 512 / 256 gives 512, that is 2.0. The long keeps the shift from
		// overflowing; a right of 0 throws ArithmeticException.
		return (int) ((((long) left << 16) / right) >> 8);
	} // fixedDivide()


	public static final int fixedMultiply(int first, int second) {
		// E.g. 384 (1.5) times 512 (2.0) is 196608, shifted to 768 (3.0).
		return (int) (((long) first * second) >> 8);
	} // fixedMultiply()


	public static final int lineHeight(byte font) {
		// Any font index below the number loaded gets the system font height plus 2 px; higher
		// indices get 0.
		if (font < fontHeaders.length)
			return (TextResources.font.getHeight() + 2);
		else
			return 0;
	} // lineHeight()

	public static final int textWidth(String text) {
		return font.stringWidth(text) + 2;
	} // textWidth()


	public static final int defaultWidth(int label, byte font) {
		// Returns the width of messages[0] whatever the arguments.
		return textWidth(TextResources.messages[0]);
	} // defaultWidth()


	public static final void loadGlyphs() {
		// 加载文字
		int pos = 0;
		byte[][][] pack;
		// Entry 0 of the pack is the font table; each later entry becomes one image, so
		// frameImages is one shorter than the pack.
		frameImages = new Image[(pack = readPackedResource("/pf1")).length - 1];
		try {
			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = Image.createImage(pack[i + 1][1], 0, pack[i + 1][1].length);
			}
			// Font table layout: a font count, then per font two header bytes and a glyph count,
			// then per glyph three data bytes and its char code.
			byte[] fontTable = pack[0][1];
			glyphData = new byte[fontTable[pos++]][][];
			charIndex = new byte[glyphData.length][256];
			fontHeaders = new byte[glyphData.length][];
			spaceIndex = new byte[glyphData.length];
			for (int i = 0; i < glyphData.length; i++) {
				// Five header slots are allocated but only the first two are filled from the
				// table.
				fontHeaders[i] = new byte[5];
				fontHeaders[i][0] = fontTable[pos++];
				fontHeaders[i][1] = fontTable[pos++];
				glyphData[i] = new byte[fontTable[pos++]][3];
				byte[] chars = new byte[glyphData[i].length];
				for (int j = 0; j < glyphData[i].length; j++) {
					glyphData[i][j][0] = fontTable[pos++];
					glyphData[i][j][1] = fontTable[pos++];
					glyphData[i][j][2] = fontTable[pos++];
					chars[j] = fontTable[pos++];
				}

				// Reset to -1 first so codes that no glyph claims stay unmapped.
				for (int k = 0; k < charIndex[i].length; k++) {
					charIndex[i][k] = -1;
				}
				for (byte j = 0; j < chars.length; j++)	// reverse char -> index mapping
				{
					// A char code that appears twice maps to its later glyph.
					charIndex[i][chars[j] & 0xff] = j;
					if (chars[j] == 32)
						spaceIndex[i] = j;

					// upper-case letters also serve their lower-case code
					if ((chars[j] & 0xff) > 64 && (chars[j] & 0xff) < 91)
						charIndex[i][((chars[j] & 0xff) + 32)] = j;
				}
			}
		} catch (final Exception e) {
		}
	} // loadGlyphs()

	public static final void turnPage(byte direction) {
		// 0 pages back, 1 pages forward, any other value does nothing; going back from page 0 is
		// blocked.
		switch (direction) {
		case 0:
			if (pageStart != 0) {
				pageStart -= linesPerPage;
			}
			break;

		case 1:
			// Forward only while another page starts inside lines: with 12 lines and 5 per page,
			// pageStart goes 0, 5, 10 and then stays.
			if (pageStart + linesPerPage < lines.size()) {
				pageStart += linesPerPage;
			}
			break;
		}
	} // turnPage()

	/**
	 * Format: a count byte, then per entry a 3-byte little-endian size and one tag byte, then all
	 * payloads in order. Entry [0] holds the tag byte, [1] the payload XORed byte by byte with
	 * 0x59. A missing resource returns null; a failure later returns the array with the unread
	 * payloads left null.
	 */
	public static final byte[][][] readPackedResource(String path) {
		byte[][][] entries = null;
		try {
			// Any class resolves an absolute path the same way; String's is used here.
			InputStream is = "".getClass().getResourceAsStream(path);
			byte count = (byte) is.read();
			int[] sizes = new int[count];
			entries = new byte[count][2][];
			for (int i = 0; i < count; i++) {
				byte[] buffer = new byte[1];
				for (int j = 0; j < 3; j++) {
					// Byte j lands at bit 8*j: bytes 0x10, 0x02, 0x00 give size 528.
					sizes[i] |= ((is.read() & 0xff) << (j << 3));
				}
				buffer[0] = (byte) is.read();
				entries[i][0] = buffer;
			}
			for (int i = 0; i < count; i++) {
				byte[] buffer = new byte[sizes[i]];
				// readFully waits for exactly sizes[i] bytes and throws at an early end of stream,
				// which ends the whole read.
				new DataInputStream(is).readFully(buffer);
				entries[i][1] = buffer;
				for (int j = 0; j < entries[i][1].length; j++) {
					entries[i][1][j] ^= 0x59;
				}

			}
			is.close();
		} catch (final Exception e) {
		}

		return entries;
	} // readPackedResource()


	public static final byte[] loadRecord(int record) {
		byte[] data = null;
		try {
			// Stores are named "s" plus the number and hold the data as record 1; false means a
			// missing store is not created, and any failure returns null.
			RecordStore rms = RecordStore.openRecordStore(("s" + record), false);
			data = rms.getRecord(1);
			rms.closeRecordStore();
		} catch (Exception e) {
		}

		return data;

	} // loadRecord()


	public static final void saveRecord(byte[] data, int record) {
		try {
			// Deleting first means the recreated store holds one record, whose id is 1, matching
			// loadRecord.
			RecordStore.deleteRecordStore("s" + record);
		} catch (Exception e) {
			// no previous record to clear
		}
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore(("s" + record), true);
			rms.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
		// Closed even when the add fails, or the open store keeps the next save from deleting it.
		try {
			if (rms != null)
				rms.closeRecordStore();
		} catch (Exception e) {
		}
	} // saveRecord()


	public static final void initText(String text, int width, int height, byte scrollDirection) {
		lines = wrapText(text, width);

	
		// Page height is a fixed 55 px here, not the height argument: with a 14 px line height a
		// page holds 3 lines.
		linesPerPage = 55 / lineHeight((byte) 2);

		pageStart = 0;
		hasPrevPage = hasNextPage = false;
	}


	public static final void initLines(int message, int width, int height, byte direction) {
		// Type 2 takes messages[message] with the language's margin from getLines.
		lines = getLines((byte) 2, message, width);

		// E.g. height 80 and 16 px lines give 5 lines per page; a lineHeight of 0, with fewer than
		// three fonts loaded, throws ArithmeticException.
		linesPerPage = height / lineHeight((byte) 2);

		pageStart = 0;
		hasPrevPage = hasNextPage = false;
	}

	/**
	 * Splits on spaces and before and after each "\n", so text without either stays one token. A
	 * "\n" token forces a break and is dropped. Each word adds its width plus a 7 px gap, and lines
	 * that are blank after trimming are skipped.
	 */
	private static Vector wrapText(String text, int width) {
		Vector wrapped = new Vector();
		// The trailing space lets indexOf find the end of the last word.
		String str = text.concat(" ");
		int wordStart = 0;
		int lineWidth = 0;
		int wordEnd = 0;
		int lineStart = 0;
		while ((wordEnd = str.indexOf(" ", wordStart)) != -1) {
			int newline = str.indexOf("\n", wordStart);
			// A newline before the next space ends the token there, or, if the newline is the
			// token's first char, makes the token that newline alone: "ab\ncd" gives "ab", "\n",
			// "cd".
			if (newline != -1 && newline < wordEnd)
				wordEnd = newline > wordStart ? newline : newline + 1;
			int wordWidth = font.stringWidth(str.substring(wordStart, wordEnd));
			// Breaks before a word that would overflow or at a newline token. With width 100 and
			// 40 px words, the first brings lineWidth to 47, the second fits at 87 and leaves 94,
			// and the third breaks. A word wider than width emits nothing pending and then sits
			// alone on its line.
			if (lineWidth + wordWidth > width || str.substring(wordStart, wordEnd).equals("\n")) {
				if (!str.substring(lineStart, wordStart).trim().equals("")) {
					wrapped.addElement(str.substring(lineStart, wordStart));
				}

				if (str.substring(wordStart, wordEnd).equals("\n")) { 
																			
					lineStart = wordEnd;
				} else {
					lineStart = wordStart;
				}
				lineWidth = 0;
			}
			// Only a space is skipped; a word that ends at a newline leaves it for the next token.
			wordStart = str.charAt(wordEnd) == ' ' ? wordEnd + 1 : wordEnd;
			lineWidth += wordWidth + 7;
		}
		// Flushes the last line, which no break has emitted.
		if (!str.substring(lineStart, wordStart).trim().equals(""))
			wrapped.addElement(str.substring(lineStart, wordStart));

		return wrapped;
	}


	/**
	 * type picks the table as in drawLabelAt: 0 labels, 1 blankLabels, any other value messages.
	 */
	public static final Vector getLines(byte type, int message, int width) {
		// Labels always wrap at the full width; languages 1, 2 and 4 narrow blankLabels by 14 and
		// messages by 8, language 3 narrows both by 14, and any other language uses the full
		// width.
		if (language == 4 || language == 2 || language == 1) {
			if (type == 0)
				return wrapText(labels[message], width);
			else if (type == 1)
				return wrapText(blankLabels[message], width - 14);
			else
				return wrapText(messages[message], width - 8);
		} else if (language == 3) {
			if (type == 0)
				return wrapText(labels[message], width);
			else if (type == 1)
				return wrapText(blankLabels[message], width - 14); 
			else
				return wrapText(messages[message], width - 14);
		} else {
			if (type == 0)
				return wrapText(labels[message], width);
			else if (type == 1)
				return wrapText(blankLabels[message], width);
			else
				return wrapText(messages[message], width);
		}
	} // getLines()

} // class TextResources
