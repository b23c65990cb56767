/*
 * Draws localized strings on an MIDP Graphics with the small system font, wraps them into lines
 * and pages, and reads packed resource files and record-store saves. Each string is picked by a
 * table id (0 is the menu table, 1 the help table, anything else the message table), then passed
 * through drawTextAt to drawText, which clips the line to a vertical band. Paging state lives in
 * static fields. setTextPages or setMessagePages fills pageLines and resets the offset,
 * drawLinePage draws one page and recomputes hasPrev/hasMore, and scrollPage moves the offset.
 * loadResources must run first, because lineHeight reads fontSets.length and every drawing path
 * uses lineHeight.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A utility with only static members; the private constructor keeps it from being instantiated.
 */
final public class TextUtil 
{
    /**
     * Index into GameStrings.languageTexts that drawWrappedText consults before it falls back to
     * messageTexts; the static initializer sets it to 0.
     */
    public static byte language;

    private TextUtil() 
    {
    }

    /**
     * Per font table, 256 entries that map a byte code to a row of charMetrics; 0xFF marks a code
     * with no glyph.
     */
    private static byte charIndex[][] = null;
    /**
     * Per font table, one row of three bytes for each glyph, copied in file order from block 0 of
     * /pf1.
     */
    private static byte charMetrics[][][] = null;
    /**
     * Per font table, five bytes of which loadResources fills the first two; lineHeight uses only
     * the number of tables.
     */
    private static byte fontSets[][] = null;
    /**
     * Per font table, the charMetrics row whose code is 32 (space); it stays 0 if the table has no
     * such code.
     */
    private static byte[] spaceIndex = null;
    /**
     * Images decoded from blocks 1 onward of /pf1, so pageImages[i] comes from block i + 1.
     */
    private static Image[] pageImages = null;
    /**
     * Number of lines on one page; it stays -1 until setTextPages or setMessagePages divides a
     * height by lineHeight(2).
     */
    private static int linesPerPage = -1;
    /**
     * Index in pageLines of the first line shown; scrollPage moves it in whole steps of
     * linesPerPage starting from 0, so it always lands on a page start.
     */
    private static int pageOffset = -1;
    /**
     * Wrapped lines of the current paged text, replaced by each setTextPages or setMessagePages
     * call.
     */
    public static Vector pageLines = null;
    /**
     * Recomputed at the end of each drawLinePage and cleared by the page setup methods, so they
     * describe the page last drawn.
     */
    public static boolean hasPrev = false;
    public static boolean hasMore = false;
    
    static 
    {
        language = 0;
    }

    /**
     * Measures the text with stringWidth, shifts x by alignment (1 centers, 2 right-aligns, any
     * other value leaves x as the left edge), and draws it in white at TOP|LEFT (anchor 20). The
     * line is drawn only if it overlaps the band pageTop..pageBottom, with the clip cut to the
     * visible part. The width is returned even when nothing is drawn.
     */
    public static final int drawText(Graphics g, byte fontId, String text, int x, int y, byte align, int pageTop, int pageBottom) {
    	int renderX = 0, renderWidth = 0;
        renderWidth = stringWidth(text);
        renderX = x; int renderY = y;
        if(align == 1)
            renderX -= renderWidth >> 1;
        else
        if(align == 2)
            renderX -= renderWidth;
        g.setColor(0xffffff);
        // Line straddles the top edge. The clip starts at pageTop and loses the rows above it:
        // with pageTop 10, renderY 4 and line height 14, the clip is y 10, height 8.
        if(renderY < pageTop && renderY + lineHeight(fontId) > pageTop) {
            SoundCanvas.clipToRect(g, renderX, pageTop, renderWidth, lineHeight(fontId) - (pageTop - renderY));
            g.drawString(text, renderX, renderY, 20);
        } else
        if(renderY >= pageTop && renderY + lineHeight(fontId) <= pageBottom) {
            SoundCanvas.clipToRect(g, renderX, renderY, renderWidth, lineHeight(fontId));
            g.drawString(text, renderX, renderY, 20);
        } else
        if(renderY < pageBottom && renderY + lineHeight(fontId) > pageBottom) {
            SoundCanvas.clipToRect(g, renderX, renderY, renderWidth, lineHeight(fontId) - ((renderY + lineHeight(fontId)) - pageBottom));
            g.drawString(text, renderX, renderY, 20);
        }
        SoundCanvas.clipToScreen(g);
        return renderWidth;
    }

    /**
     * Menu strings, read by drawMenuText, drawTableText with table 0 and getWrappedTexts with id
     * 0. Entries that are a single space draw nothing visible, and wrapText returns an empty
     * Vector for them.
     */
    private final static String[] menuTexts = {
        "ENGLISH",      // 0
        "FRAN?AIS",      // 1
        "ITALIANO",      // 2
        "DEUTSCH",      // 3
        "ESPA?OL",      // 4
        "\u58f0\u97f3 \u5f00",      // 5: sound on
        "\u58f0\u97f3 \u5173",      // 6: sound off
        "\u65b0\u6e38\u620f",      // 7: new game
        "\u64cd\u4f5c\u8bf4\u660e",   // 8: instructions
        "\u5173\u4e8e",     // 9: about
        "\u9009\u9879",      // 10: options
        "\u9000\u51fa\u6e38\u620f",   // 11: exit game
        "\u6062\u590d",     // 12: resume
        "\u9000\u51fa",     // 13: exit
        "\u7ee7\u7eed",     // 14: continue
        "\u4e3b\u83dc\u5355",   // 15: main menu
        "\u662f",     // 16: yes
        "\u5426",     // 17: no
        "\u91cd\u8bd5",     // 18: retry
        "\u8fd4\u56de",     // 19: back
        "\u8bed\u8a00",         // 20: language
        "\u58f0\u97f3",           // 21: sound
        "\u7ed3\u675f",           // 22: end
        "\u8bd5\u73a9",           // 23: trial
        "\u97f3\u91cf",           // 24: volume
        " ", // 25
        " ", // 26
        " ", // 27
        " ", // 28
        " ", // 29
        " ", // 30
        " ", // 31
        " ", // 32
        " ", // 33
        "\u4efb\u52a1\u5931\u8d25",   // 34: mission failed
        "\u5362\u745f\u7684\u590d\u4ec7",   // 35: Luthor's revenge
        "\u5362\u745f\u7684\u590d\u4ec7",   // 36: Luthor's revenge
        " ", // 37
        " ", // 38
        " ", // 39
        " ", // 40
        " ", // 41
        "\u6e38\u620f\u4ecb\u7ecd\uff1a",   // 42: game introduction
        "\u6e38\u620f\u64cd\u4f5c", // 43: game controls
        "\u63a7\u5236\u9875\u97623", // 44: control page 3
        "\u63a7\u5236\u9875\u97624", // 45: control page 4
    };

    /**
     * Help strings, selected by table or text id 1. Entry 10 is a row of '=' characters.
     */
    private final static String[] helpTexts = {
        " ",   // 0
        " ",   // 1
        " ",   // 2
        " ",   // 3
        " ",   // 4
        " ",   // 5
        " ",   // 6
        " ",   // 7
        " ",   // 8
        " ",   // 9
        "=======",                   // 10
        "\u8fd4\u56de",    // 11: back
        " ",                   // 12
    };

    /**
     * Message strings, the default table for drawTableText and getWrappedTexts, and the fallback
     * for drawWrappedText. Multi-line entries write " \n " with spaces on both sides, so wrapText
     * sees "\n" as a separate word and breaks the line there.
     */
    private final static String[] messageTexts = {
        " ",            // 0
        " ",            // 1
        " ",            // 2
        " ",            // 3
        "\u5df2\u4fdd\u5b58",  // 4: saved
        " ",            // 5
        " ",            // 6
        " ",            // 7
        " ",            // 8
        " ",            // 9
        " ",            // 10
        " ",            // 11
        " ",            // 12
        " ",            // 13
        " ",            // 14
        " ",            // 15
        " ",            // 16
        " ",            // 17
        "\u8df3\u8fc7",         // 18: skip
        "\u8fd4\u56de",         // 19: back
        "\u8d2d\u4e70",          // 20: buy
        "\u9000\u51fa\u6e38\u620f?",  // 21: exit game?
        "\u4e3b\u83dc\u5355?",    // 22: main menu?
        "\u5220\u9664\u5f53\u524d\u8bb0\u5f55", // 23: delete current record
        "\u7248\u672cV1.0 \n \u6240\u6709\u76f8\u5173\u7684\u4eba\u7269\u3001 \n \u8bbe\u8ba1\u5143\u7d20\u7b49\u4e3a\u793a\u4f8b \n \u5de5\u4f5c\u5ba4 \n \u7248\u6743\u6240\u6709 \n \u793a\u4f8b\u516c\u53f8", // 24
        "\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531 \n \u793a\u4f8b\u516c\u53f8 \n \u72ec\u5bb6\u53d1\u884c \n Power by EXAMPLECO", // 25
        " ", // 26
        " ", // 27
        "\u76d1\u5236\uff1a \n ", // 28
        "\u6280\u672f\u603b\u76d1 \n ", // 29
        "\u6e38\u620f\u827a\u672f \n ", // 30
        "\u8d28\u91cf\u4fdd\u8bc1: \n ", // 31
        " ", // 32
        "\u6e38\u620f\u4e2d\u8d85\u4eba\u5c06\u7a7f\u8d8a \n \u91cd\u91cd\u9669\u963b\uff0c\u9003\u907f\u6c2a \n \u661f\u7403\u795e\u79d8\u6740\u624b\u7684\u6349 \n \u62ff\uff0c\u6700\u7ec8\u83b7\u5f97\u80dc\u5229\u3002", // 33
        "\u6309\u952e2\u548c8\u4e0a\u4e0b\u79fb\u52a8\uff0c \n \u6309\u952e4\u548c6\u5de6\u53f3\u79fb\u52a8\uff0c \n \u6309\u952e5\u9009\u62e9\uff0c \n \u53f3\u8f6f\u952e\u6682\u505c\u6e38\u620f", // 34
        "\u5ba2\u670d\u7535\u8bdd\uff1a \n 000-00000000 \n \u5ba2\u670dEmail: \n help@support.example", // 35
        "\u63a7\u5236\u6587\u672c4", // 36
        "\u63a7\u5236\u6587\u672c5", // 37
        "\u6211\u4eec\u7684\u65f6\u673a\u5df2\u5230. \n ..", // 38
        "\u5982\u679c\u6ca1\u6709\u90a3\u4e9b \n \u5fe0\u8bda\u7684\u5b88\u62a4\u8005 \n \uff0c\u9996\u90fd\u65e9\u5c31\u843d\u5165 \n \u6211\u7684\u624b\u91cc\u4e86", // 39
        "\u5f53\u8d85\u4eba\u51fa\u53bb\u5bfb \n \u627e\u6545\u4e61\u7684\u65f6\u4faf...", // 40
        "...\u6211\u4eec\u53ef\u4ee5\u8d81\u673a \n \u627e\u5230\u4ed6\u7684\u81f4\u547d\u5f31\u70b9", // 41
        "\u7b2c\u4e00\u7ad9\uff0c\u4ed6\u7684 \n \u201c\u5bb6\u201d...", // 42
        "\u4f60\u50cf\u662f\u4ee5\u524d\u53bb\u8fc7 \n \u4e00\u6837", // 43
        "\u54e6\uff0c\u4f60\u592a\u654f\u611f\u4e86\u3002 \n \u5230\u76f4\u5347\u673a\u4e0a\u53bb!", // 44
        "\u4e0d\uff0c\u5728\u90a3\u91cc\uff0c \n \u4ed6\u53ef\u4ee5\u5bfb\u56de\u4ed6\u81ea \n \u5df1\u7684\u8fc7\u53bb\uff0c \n \u5e76\u5f97\u5230\u6307\u5f15", // 45
        "\u5e03\u9c81\u56fe, \u4f60\u8981\u627e \n \u5230\u8fdb\u5165 \n \u2018\u5185\u8154\u2019\u7684\u8def \n \uff0c\u7136\u540e\u628a\u5750\u6807 \n \u53d1\u7ed9\u6211\u4eec", // 46
        "\u6211\u4f1a\u4f7f\u7528 \n \u901a\u4fe1\u5668\u548c\u4f60\u4fdd \n \u6301\u8054\u7cfb\uff0c\u660e\u767d \n \u5417?", // 47
        "\u660e\u767d\uff0c \n \u5362\u745f\u5148\u751f", // 48
        "\u6211\u4f1a\u4e00\u76f4\u63d0\u9192 \n \u4f60\uff0c\u4ee5\u514d\u4f60\u641e \n \u51fa\u4ec0\u4e48\u5927\u4e71\u5b50", // 49
        "\u4f7f\u7528\u6309\u952e4\u548c \n 6\u79fb\u52a8\uff0c \n \u6309\u952e5\u786e\u5b9a", // 50
        "\u7531\u4e8e\u51b0\u6ed1\uff0c\u4f60 \n \u53ef\u4ee5\u9760\u5ca9\u77f3\u6216 \n \u5899\u58c1\u505c\u6b62\u4e0b\u6765.", // 51
        "\u4f7f\u7528\u6309\u952e2\u548c8 \n \u4e0a\u4e0b\u79fb\u52a8", // 52
        "\u9762\u5bf9\u5ca9\u77f3\u65f6\uff0c \n \u63095\u952e\u63a8\u52a8", // 53
        "\u5148\u751f,\u6211\u627e\u5230 \n \u4e86\u8d85\u4eba\u7684'\u5bb6'", // 54
        "\u2026\u2026\u8f93\u9001\u5750\u6807.", // 55
        "\u554a\uff0c\u5b8c\u7f8e\uff0c\u6211 \n \u5f00\u59cb\u5174\u594b\u8d77\u6765\u3002 \n \u4e0d\u8981\u89e6\u6478\u4efb \n \u4f55\u4e1c\u897f\uff0c\u6211\u4eec\u73b0\u5728 \n \u5c31\u8fc7\u53bb\u4f60\u90a3\u91cc.", // 56
        "\u63d0\u53d6\u6c2a\u5143\u7d20\u7684 \n \u6280\u672f\u4f9d\u9760\u8fd9\u4e9b \n \u6676\u4f53.", // 57
        "\u57ce\u5e02,\u8f66\u8f86, \n \u9646\u5730! \u6240\u6709\u7684 \n \u4e00\u5207\u90fd\u9700\u8981\u6c34.", // 58
        "\u50cf\u662f\u6d77\u7334\u5b50", // 59
        "\u73b0\u5728\u8be5\u5f00\u59cb\u6d4b\u8bd5 \n ...\u53f2\u4e39\u798f?", // 60
        "\u5df2\u5c06\u6c34\u6676\u653e\u5165\u6c34\u4e2d \n \u5362\u745f\u5148\u751f", // 61
        "\u54ce\u5440\uff0c\u90a3\u80af\u5b9a \n \u6709\u4e8b\u60c5\u8981\u53d1\u751f", // 62
        "\u7b49\u5f85\u7740\u5b83\u7684\u53d8\u5316.", // 63
        "\u5b8c\u7f8e\u3002\u6211\u4eec\u6709 \n \u8db3\u591f\u7684\u6676\u4f53\u652f \n \u6491\u8fd9\u4e2a\u8ba1\u5212\u3002", // 64
        "\u6211\u4eec\u73b0\u5728\u5c31\u9700 \n \u8981\u6c2a\u5143\u7d20\uff0c\u6211 \n \u77e5\u9053\u5230\u54ea\u513f\u627e", // 65
        "\u51c6\u5907\u597d\u76f4\u5347\u673a\uff0c \n \u6211\u4eec\u8981\u53bb\u62dc\u8bbf \n \u4e00\u4e0b\u535a\u7269\u9986", // 66
        "...\u554a???", // 67
        "\u5728\u5c4f\u5e55\u4e0a\u663e\u793a \n \u4e00\u9897\u6c2a\u5143\u7d20\uff0c", // 68
        "\u4f60\u5fc5\u987b\u5173\u95ed\u6c2a \n \u5143\u7d20\u5468\u56f4\u7684\u8fdc \n \u7a0b\u6fc0\u5149...", // 69
        "...\u5173\u6389\u6fc0\u5149\uff0c \n \u8fd9\u6837\u6211\u4eec\u624d\u80fd \n \u5206\u8fa8\u54ea\u4e2a\u662f\u771f\u7684", // 70
        "\u8fd8\u670910\u5206\u949f\u535a \n \u7269\u9986\u5c31\u5173\u4e86\uff0c \n \u6293\u7d27\u65f6\u95f4\u3002\u5c0f \n \u5fc3\u70b9\uff0c\u6211\u4eec\u6ca1 \n \u6709\u65f6\u95f4\u89e3\u9664\u6bcf \n \u4e2a\u6fc0\u5149", // 71
        "\u6211\u7a0d\u540e\u518d\u7ed9\u4f60 \n \u547d\u4ee4", // 72
        "\u6211\u4f1a\u53bb\u4f60\u90a3\u513f,", // 73
        "\u79fb\u52a8\u5230\u6700\u8fd1\u7684\u63a7\u5236\u5668,", // 74
        "\u5c0f\u5fc3\u8fdc\u7a0b\u6fc0\u5149", // 75
        "\u4e0b\u9762\u7684\u56fe\u663e\u793a \n \u4e86\u8fdc\u7a0b\u6fc0\u5149\u7684 \n \u5b89\u5168\u5750\u6807\u683c\u3002 \n \u4f60\u5fc5\u987b\u4f7f\u7528\u5bf9 \n \u5e94\u63a7\u5236\u5668\u6765\u89e3 \n \u9664\u6fc0\u5149", // 76
        "\u8981\u89e3\u9664\u8fdc\u7a0b\u6fc0 \n \u5149\uff0c\u4f60\u5fc5\u987b\u9996 \n \u5148\u4f7f\u7528\u89e3\u5bc6\u5de5 \n \u5177\u3002\u5c06\u5750\u6807\u683c \n \u4e2d\u7684\u6240\u6709\u65b9\u683c \n \u7531\u7ea2\u8272\u53d8\u4e3a\u7eff \n \u8272\u3002\u5343\u4e07\u6ce8\u610f \n \uff0c\u5982\u679c\u78b0\u5230\u8b66 \n \u6212\u65b9\u683c\u5c06\u4f1a\u91cd \n \u7f6e\u63a7\u5236\u5668\u3002\u6309 \n 5\u8fdb\u5165\u63a7\u5236\u5668", // 77
        "\u6211\u5df2\u7ecf\u89e3\u9664\u6fc0 \n \u5149\u3002\u7ed9\u6211\u4e00\u4e2a \n \u4fe1\u53f7\uff0c\u6211\u51c6\u5907 \n \u5173\u6389\u7535\u6e90\u4e86", // 78
        "3,2,1... \n \u5173", // 79
        "\u597d\u4e86\uff0c\u6211\u4eec\u79bb \n \u5f00\u8fd9\u91cc", // 80
        "\u76f4\u5347\u673a\u5728\u54ea?", // 81
        "\u5e94\u8be5\u5728\u8fd9\u513f...", // 82
        "\u4f60\u53bb\u54ea\u91cc?", // 83
        "\u73b0\u5728\u544a\u8bc9\u4f60\u7684 \n \u8bdd\uff0c\u4f1a\u5927\u96be\u4e34 \n \u5934\u7684", // 84
        "\u94c5\u76d2\u91cc\u5230\u5e95\u662f \n \u4ec0\u4e48? \u4f60\u53c8\u5f00 \n \u59cb\u800d\u4f60\u7684\u8001\u628a \n \u620f\u4e86", // 85
        "\u628a\u620f? \u4f60\u7684\u628a \n \u620f\u4ee4\u6211\u5728\u4e94\u5e74 \n \u7684\u7262\u72f1\u751f\u6daf\u4e2d \n \u6bcf\u5929\u90fd\u60f3\u9664\u6389\u4f60", // 86
        "\u6765\uff0c\u5feb\u6765\u5bf9\u4ed8 \n \u8d85\u4eba\uff01", // 87
        "\u5e03\u9c81\u56fe\uff0c\u7ee7\u7eed \n \u9a9a\u6270\u8d85\u4eba\uff0c \n \u6211\u4eec\u7684\u76f4\u5347 \n \u673a\u9a6c\u4e0a\u5c31\u5b89\u5168\u4e86", // 88
        "\u8fd9\u4f1a\u4f7f\u8d85\u4eba\u5fd9 \n \u574f\u7684\u3002\u628a\u6211\u5e26 \n \u56de\u6e38\u8247!", // 89
        "\u6fc0\u5149\u6d88\u5931\u4e86\u3002 \n \u8fd4\u56de\u57fa\u5730\u3002\u73b0 \n \u5728\u4f60\u6709\u673a\u4f1a\u91cd \n \u89c1\u5929\u65e5\u4e86", // 90
        "\u611a\u8822\uff0c\u4f60\u592a\u4ee4 \n \u6211\u5931\u671b\u4e86", // 91
        "\u4f60\u89e6\u53d1\u4e86\u6fc0\u5149 \n \u3002\u8d85\u4eba\u9a6c\u4e0a\u5c31 \n \u4f1a\u6765\u7684", // 92
        "\u7ed9\u6211\u56de\u6765", // 93
        "\u50bb\u74dc,\u4f60\u8fd8\u4e0d \n \u591f\u5feb", // 94
        "\u8fd9\u5c31\u662f\u4ed6\u7684 \u5bb6\u5417?", // 95
        "\u50cf\u662f\u6d77\u7334\u5b50", // 96
        "\u88c5\u6709\u6c2a\u5143\u7d20\u7684 \n \u706b\u7bad\u5df2\u7ecf\u5efa\u9020 \n \u597d\u4e86\u3002\u968f\u65f6\u5f85 \n \u547d\uff0c\u5148\u751f", // 97
        "\u592a\u597d\u4e86\u3002\u4e3a\u65b0 \n \u65f6\u4ee3\u7684\u7ec5\u58eb \n \u4eec\u6b22\u547c...", // 98
        "\u554a\u54c8!", // 99
        "...\u3002\u53d1\u5c04!", // 100
        "\u73b0\u5728\uff0c\u6211\u4eec\u7b49 \n \u7740\u6211\u4eec\u7684\u6c2a\u661f \n \u4eba\u5929\u5802\u6162\u6162\u6210 \n \u5f62\u3002\u4e0a\u76f4\u5347\u673a", // 101
        "\u8d85\u4eba\u9a6c\u4e0a\u5c31\u8981 \n \u6765\u4e86\uff0c\u4ed6\u5bf9\u5c06 \n \u8981\u53d1\u751f\u7684\u4e00\u5207 \n \u4e00\u65e0\u6240\u77e5", // 102
        "\u5e03\u9c81\u56fe\uff0c\u4f60\u9700 \n \u8981\u5229\u7528\u65b0\u7684\u6c2a \n \u5143\u7d20\uff0c\u627e\u5230", // 103
        "...\u6c2a\u6d53\u5ea6\u6700\u9ad8\u7684 \n \u5730\u65b9\uff0c\u5728\u90a3\u91cc\u6211 \n \u4eec\u57cb\u4e0b\u4f0f\u5175", // 104
        "\u5468\u56f4\u7684\u6c2a\u6676\u4f53 \n \u4f1a\u4f7f\u8d85\u4eba\u53d8\u5f97 \n \u865a\u5f31\uff0c\u4f46\u4e0d\u4f1a \n \u6740\u6b7b\u4ed6\u3002\u8d85\u4eba \n \u662f\u6211\u7684!", // 105
        "\u554a\u54c8\u54c8\u54c8!", // 106
        "\u6210\u4e8b\u4e0d\u8db3\uff0c\u8d25 \n \u4e8b\u6709\u4f59\u3002\u5168\u90e8 \n \u4e0a\u76f4\u5347\u673a\uff0c\u6211 \n \u4eec\u79bb\u5f00\u8fd9\u513f!", // 107
        "\u89c9\u5f97\u719f\u6089\u5417?", // 108
        "\u8fd9\u5c31\u50cf\u662f\u4f4e\u7ea7 \n \u7684\u73a9\u7b11\u3002\u60a8\u4f11 \n \u60f3\u79bb\u5f00\u8fd9\u513f", // 109
        "\u6709\u4e86\u8fd9\u4e2a\u6c2a\u788e \n \u7247\uff0c\u6211\u5c06\u662f\u8d85\u4eba!", // 110
        "\u52a8\u4f5c\u8fd9\u4e48\u6162\uff0c \n \u8d85\u4eba", // 111
        "\u9a6c\u4e0a\u8d77\u98de\uff01", // 112
        "\u6ca1\u6709\u4ec0\u4e48\u53ef\u4ee5 \n \u963b\u6b62\u6211\u4eec\u56de\u6765 \n \u4e86!", // 113
        "\u6b22\u8fce\u65b0\u7684\u6210\u5458", // 114
        "\u91cd\u65b0", // 115
        "\u9000\u51fa", // 116
        "\u53d1\u751f\u4ec0\u4e48\u4e8b\u4e86\uff1f", // 117
        "\u6bcf\u4e2a\u4eba\u90fd\u5230\u76f4 \n \u5347\u673a\u90a3\u3002\u3002\u3002 \n \u73b0\u5728\uff01", // 118
        "\u5362\u745f\u5148\u751f\uff0c\u6211\u5df2 \n \u7ecf\u627e\u5230\u6c2a\u4e86\u3002", // 119
        "\u597d\uff0c\u6211\u9a6c\u4e0a\u4f1a \n \u548c\u4f60\u4eec\u6c47\u5408!", // 120
        "\u9000\u51fa", // 121
        " ", // 122
    };

    // 24.8 fixed-point division
    public static final int divFixed(int a, int b) {
        // The dividend is shifted left by 16 in a long, then the quotient is shifted right by 8.
        // This keeps 8 extra fraction bits through the division. Example: 512 (2.0) / 256 (1.0)
        // gives 33554432 / 256 = 131072, and 131072 >> 8 = 512 (2.0). A zero divisor throws
        // ArithmeticException.
        return (int)(((long)a << 16) / (long)b >> 8);
    }

    // 24.8 fixed-point multiplication
    public static final int mulFixed(int a, int b) {
        // The product is formed in a long so it cannot overflow before the shift drops the extra 8
        // fraction bits. Example: 384 (1.5) * 512 (2.0) = 196608, and 196608 >> 8 = 768 (3.0).
        return (int)((long)a * b >> 8);
    }

    /**
     * Every width and line height in this class comes from this system font, not from the glyph
     * tables loaded by loadResources.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    private static int stringWidth(String str) 
    {
    	// Adds 2 pixels to the font's width. drawText uses the result for its alignment shift and
    	// clip width, and measureLabel returns it.
    	return font.stringWidth(str) + 2;
    }

    /**
     * Draws menuTexts[textIndex] centered on x (align is forced to 1) with font id 0. The line is
     * clipped to the band top..bottom and its padded width is returned.
     */
    public static final int drawMenuText(Graphics g, byte selection, int textIndex, int x, int y, byte align, int left, int top, int right, int bottom) 
    {
    	selection = 0;
    	return drawText(g, selection, menuTexts[textIndex], x, y, (byte)1, top, bottom);
    }
    
    /**
     * Wraps one string to screenWidth - 10 and draws its lines centered on x, moving down
     * lineHeight(2) per line from startY. Returns the number of lines drawn.
     */
    public static final int drawWrappedText(Graphics g, byte selection, int textIndex, int x, int startY, byte align)
    {
        Vector lines;
        // A non-null entry for the current language replaces messageTexts[textIndex] entirely.
        if (GameStrings.languageTexts[language] != null)
        {
        	String text;
        	lines = wrapText((text = GameStrings.languageTexts[language]), SoundCanvas.screenWidth - 10);
        }
        else
        	lines = wrapText(messageTexts[textIndex], SoundCanvas.screenWidth - 10);
        
        int count = 0;
        for(int y = startY, i = 0; i < lines.size(); i++)
        {
            // Each line goes through drawTextAt with font id 2, so the clip band is the full
            // screen height.
            drawTextAt(g, (byte)2, 0, lines.elementAt(i).toString(), x, y, (byte)1);
            y+= lineHeight((byte)2);
            count++;
        }
        return count;
    }

    /**
     * Chooses the string table from table; any value other than 0 or 1 selects messageTexts. The
     * same value is passed on as the font id, which only affects the bounds check in lineHeight.
     */
    public static final int drawTableText(Graphics g, byte table, int textIndex, int x, int y, byte align)
    {
        if (table == 0)
        {
            return drawTextAt(g, table, 0, menuTexts[textIndex], x, y, align);
        }
        if (table == 1)
        {
            return drawTextAt(g, table, 0, helpTexts[textIndex], x, y, align);
        }
        return drawTextAt(g, table, 0, messageTexts[textIndex], x, y, align);
    }
    
    /**
     * Opens store "s" + i without creating it and reads record id 1, the id saveRecord produces. A
     * missing store or record, or any other exception, returns null.
     */
    public static final byte[] loadRecord(int i) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("s" + i, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {}
        return data;
    }
    
    /**
     * Splits raw bytes into strings at each CR LF pair, turning each byte into the char with the
     * same unsigned value 0–255. Text after the last CR LF is not added. The line count and each
     * line are printed to System.out. The returned outer array has one slot per line, and any
     * exception, including null input, makes the method return null.
     */
    private static final byte[][] splitLines(byte[] bytes) {
        byte[][] data = null;
        try 
        {
        	Vector list = new Vector();
        	StringBuffer sb = new StringBuffer();
        	for (int j = 0; j < bytes.length; j++)
        	{
        		// A CR followed by LF ends the line, and j++ skips the LF. A CR without a
        		// following LF is kept as an ordinary character. A CR as the final byte reads past
        		// the end, and the swallowed exception makes the method return null.
        		if ((bytes[j] & 0xFF) == '\r' && (bytes[j + 1] & 0xFF) == '\n')
        		{
        			list.addElement(sb.toString());  
        			sb.setLength(0);
        			j++;
        		}
        		else
        			sb.append((char) (bytes[j] & 0xFF));
        	}
        	
        	System.out.println(list.size());
        	data = new byte[list.size()][];
        	for (int j = 0; j < data.length; j++)
        	{
        		String b = (String) list.elementAt(j);
        		System.out.println(b);
        	}
        } catch (Exception e) {}
        return data;
    }

    /**
     * Deletes any existing store first so the new store holds only this record. The first record
     * added to a fresh MIDP record store gets id 1, which is the id loadRecord reads back.
     */
    public static final void saveRecord(byte[] data, int recordNumber) {
        // Delete existing record store
        try {
            // Deleting a store that does not exist throws; it is ignored so the create step still
            // runs.
            RecordStore.deleteRecordStore("s" + recordNumber);
        } catch (Exception e) {
        }

        // Create new record store and add data
        try {
            RecordStore rs = RecordStore.openRecordStore("s" + recordNumber, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps text to linewidth and resets paging to the first page. Lines per page come from a
     * fixed height of 39 divided by lineHeight(2); a 12-pixel font gives 14, so 39 / 14 = 2 lines.
     * If fewer than three font tables are loaded, lineHeight(2) is 0 and the division throws.
     */
    public static final void setTextPages(String text, int linewidth, int width, byte align)
    {
        pageLines = wrapText(text, linewidth);
        linesPerPage = (39 / lineHeight((byte)2));
        hasPrev = false;
        hasMore = false;
        pageOffset = 0;
    }
    
    /**
     * Passes 0 and the screen height as the band, so the only vertical clipping is at the screen
     * edges.
     */
    public static final int drawTextAt(Graphics g, byte selection, int unusedIndex, String t, int x, int y, byte align)
    {
        return drawText(g, selection, t, x, y, align, 0, SoundCanvas.screenHeight);
    }
    
    /**
     * The width always comes from messageTexts[115], padded by stringWidth.
     */
    public static final int measureLabel(int id, byte align)
    {
        return stringWidth(messageTexts[115]);
    }

    /**
     * Reads /pf1 into blocks. Block 0 holds the font tables and each later block is an image.
     * Block 0 starts with a table count. Each table then has two bytes kept in fontSets, a glyph
     * count, and for each glyph three metric bytes and one code byte. Exceptions inside the try
     * are swallowed and leave the arrays partly built. The method finishes by splitting the first
     * block of /pf7 into lines.
     */
    public static final void loadResources() {
        int char_ix = 0;
        byte[][][] bmpPack = readResourceBlocks("/pf1");
        // This runs outside the try, so if readResourceBlocks returns null (for example, the
        // resource is missing) a NullPointerException reaches the caller.
        pageImages = new Image[bmpPack.length - 1];
        Image fontImage = null;
        try {
            for (int i = 0; i < pageImages.length; i++) {
                fontImage = Image.createImage(bmpPack[i + 1][1], 0, bmpPack[i + 1][1].length);
                pageImages[i] = fontImage;
            }
            byte[] fontData = bmpPack[0][1];
            byte nTabs = fontData[char_ix++];
            
            charMetrics = new byte[nTabs][][];
            charIndex = new byte[nTabs][256];
            fontSets = new byte[nTabs][];
            spaceIndex = new byte[nTabs];
            for (int mapIx = 0; mapIx < nTabs; mapIx++) {
                fontSets[mapIx] = new byte[5];
                fontSets[mapIx][0] = fontData[char_ix++];
                fontSets[mapIx][1] = fontData[char_ix++];
                // The count is a signed byte, so a table with more than 127 glyphs gives a
                // negative array size. The exception is swallowed and loading stops.
                byte count = fontData[char_ix++];
                charMetrics[mapIx] = new byte[count][3];
                byte[] codes = new byte[count];
                for (int i = 0; i < count; i++) {
                    charMetrics[mapIx][i][0] = fontData[char_ix++];
                    charMetrics[mapIx][i][1] = fontData[char_ix++];
                    charMetrics[mapIx][i][2] = fontData[char_ix++];
                    codes[i] = fontData[char_ix++];
                }
                int j = 0;
                // Every code starts as 0xFF (no glyph) before the real codes are entered.
                for (j = 0; j < charIndex[mapIx].length; j++)
                    charIndex[mapIx][j] = (byte) 0xFF;
                for (j = 0; j < count; j++)
                {
                    // A code that appears twice ends up mapped to its later row.
                    charIndex[mapIx][codes[j] & 0xFF] = (byte) j;
                    if (codes[j] == 32)
                        spaceIndex[mapIx] = (byte) j;
                    // upper-case letters also map their lower-case code
                    if ((codes[j] & 0xFF) > 64 && (codes[j] & 0xFF) < 91)
                        charIndex[mapIx][(codes[j] & 0xFF) + 32] = (byte) j;
                }
            }
        } catch (Exception e) {
        }
        
        charIndex = charIndex;
        
        // The byte array from /pf7 goes to splitLines, which prints its lines; the returned array
        // is not kept.
        splitLines(readResourceBytes(0, "/pf7"));
    }

    /**
     * Greedy word wrap that splits only on single spaces and measures each word with the system
     * font. A space is appended so the last word also ends at a space. Lines keep their trailing
     * space. A word with no spaces is never split, so unspaced text wider than maxWidth stays on
     * one line. Blank lines are dropped.
     */
    private static Vector wrapText(String text, int maxWidth)
    {
        Vector lines = new Vector();
        int startPos = 0;
        String rootPAn = text.concat(" ");
        int spacePos = -1;
        int lineWidth = 0;
        int lowIdx = 0;

        while ((spacePos = rootPAn.indexOf(" ", startPos)) != -1)
        {
            String word = rootPAn.substring(startPos, spacePos);
            int wordWidth = font.stringWidth(word);
            // Breaks before a word that would overflow, or at a word that is exactly "\n".
            // Example: maxWidth 50 and words 20, 20, 10 wide: after two words lineWidth is 27 + 27
            // = 54, so 54 + 10 > 50 and the third word starts a new line.
            if (lineWidth + wordWidth > maxWidth || rootPAn.substring(startPos, spacePos).equals("\n"))
            {
                // With lineWidth 0, an overflowing first word would emit an empty segment; this
                // check skips it so the wide word stays on its own line.
                if (!rootPAn.substring(lowIdx, startPos).trim().equals(""))
                {
                    lines.addElement(rootPAn.substring(lowIdx, startPos));
                }
                if (rootPAn.substring(startPos, spacePos).equals("\n"))
                {
                    // After a "\n" the next line starts at the space following it, so "ab \n cd"
                    // yields "ab " and " cd ".
                    lowIdx = spacePos;
                }
                else
                {
                    lowIdx = startPos;
                }
                lineWidth = 0;
            }
            startPos = spacePos + 1;
            // Adds a fixed 7 pixels for the gap after each word instead of measuring the space.
            lineWidth += wordWidth + 7;
        }
        // Emits whatever follows the last break, unless it is blank.
        if (!rootPAn.substring(lowIdx, startPos).trim().equals(""))
        {
            lines.addElement(rootPAn.substring(lowIdx, startPos));
        }
        return lines;
    }

    /**
     * Same table selection as drawTableText: 0 menu, 1 help, anything else messages.
     */
    public static final Vector getWrappedTexts(byte textId, int index, int maxWidth)
    {
        if (textId == 0)
        {
            return wrapText(menuTexts[index], maxWidth);
        }
        if (textId == 1)
        {
            return wrapText(helpTexts[index], maxWidth);
        }
        return wrapText(messageTexts[index], maxWidth);
    }
    
    /**
     * Like setTextPages, but the text comes from messageTexts and the page height is supplied.
     * Example: pageHeight 60 with lineHeight(2) of 14 gives 4 lines per page.
     */
    public static final void setMessagePages(int textIndex, int maxWidth, int pageHeight, byte align)
    {
        pageLines = getWrappedTexts((byte)2, textIndex, maxWidth);
        linesPerPage = (pageHeight / lineHeight((byte)2));
        hasPrev = false;
        hasMore = false;
        pageOffset = 0;
    }
    
    /**
     * fontId is only checked against the number of loaded font tables, and ids past the end give
     * 0. Every valid id gets the same system-font height plus 2. fontSets must already be set by
     * loadResources.
     */
    public static final int lineHeight(byte fontId)
    {
        if (fontId >= fontSets.length)
            return 0;
        return font.getHeight() + 2;
    }
    
    public static final void drawLinePage(Graphics g, int x, int y, byte align, byte mode)
    {
        int lh = lineHeight((byte)2);
        int i = pageOffset;
        for (int c = 0; i < pageLines.size() && c != linesPerPage; i++, c++)
        {
            drawTextAt(g, (byte)2, 0, pageLines.elementAt(i).toString(), x, y + (i - pageOffset) * lh, (byte)0);
        }
        hasPrev = pageOffset != 0;
        hasMore = pageOffset + linesPerPage < pageLines.size();
    }
    
    /**
     * 0 moves back a page and 1 moves forward; any other value does nothing. Moving back is
     * refused on the first page, and moving forward only when another page exists. Example: offset
     * 4 with 4 lines per page goes back to 0.
     */
    public static final void scrollPage(byte pages)
    {
        switch (pages)
        {
        	case 0:
        		if (pageOffset != 0)
        			pageOffset -= linesPerPage;
        		break;
        	case 1:
        		if (pageOffset + linesPerPage < pageLines.size())
        			pageOffset += linesPerPage;
        		break;
        }
    }
    
    /**
     * Reads a resource whose first byte is the block count. A header of four bytes per block
     * follows: a 3-byte little-endian size (0x10, 0x02, 0x00 gives 528) and one type byte, kept in
     * result[i][0]. The block bodies follow in order, and each is XORed with 0x59 into
     * result[i][1]. Exceptions are swallowed. A missing resource or a negative count returns null,
     * and a later failure returns a partly filled array.
     */
    public static final byte[][][] readResourceBlocks(String path) {
        InputStream is = null;
        int index = 0;
        int size = 0;
        byte numBlocks;
        int[] blockSizes = null;
        byte[] buf = null;
        byte[][][] result = null;
        try {
            is = " ".getClass().getResourceAsStream(path);
            blockSizes = new int[numBlocks = (byte)is.read()];
            result = new byte[numBlocks][2][];
            for (index = 0; index < numBlocks; index++) {
                buf = new byte[1];
                size = 0;
                for (int i = 0; i < 3; i++) {
                    size |= (is.read() & 0xFF) << (i << 3);
                }
                buf[0] = (byte)is.read();
                blockSizes[index] = size;
                result[index][0] = buf;
            }
            for (index = 0; index < numBlocks; index++) {
                buf = new byte[blockSizes[index]];
                // readFully waits until the whole block has arrived. A short stream throws
                // EOFException, which skips the remaining blocks and the close call.
                new DataInputStream(is).readFully(buf);
                result[index][1] = buf;
                for (int i = 0; i < result[index][1].length; i++)
                    (result[index][1])[i] = (byte)((result[index][1])[i] ^ 0x59);
            }
            is.close();
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Parses the same header layout as readResourceBlocks and returns the body of the first block,
     * unmasked with the same XOR. Any exception returns null.
     */
    private static byte[] readResourceBytes(int block, String path) {
        InputStream is = null;
        byte[] result = null;
        try {
            is = " ".getClass().getResourceAsStream(path);
            
            byte count = (byte)is.read();
            byte[] blockTypes = new byte[count];
            
            int size = 0;
            
            int[] blockSizes = new int[count];
            for (int i = 0; i < blockSizes.length; i++) {
                size = 0;
                for (int j = 0; j < 3; j++)
                    size |= (is.read() & 0xFF) << (j << 3);
                blockTypes[i] = (byte)is.read();
                
                blockSizes[i] = size;
            }
            
            result  = new byte[blockSizes[0]];
             
            is.skip(0); 
            
            // The body of the first block starts right after the header, so reading here needs no
            // seek.
            new DataInputStream(is).readFully(result, 0, result.length);
            for (int i = 0; i < result.length; i++)
            {
            	result[i] = (byte)(result[i] ^ 0x59);
            }
            is.close();
        } catch (Exception e) {
        }
        return result;
    }
}
