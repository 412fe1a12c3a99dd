/*
 * Checks UiRenderer's text rules against fixed inputs: key bits, line splitting, wrapping, marker
 * filling and the dialog box's states. Before each test, 516 bytes of resource 93 from offset 4
 * become font 0. The text helper loads chars and splits them, so line-based calls read its
 * offsets. The open helper steps a dialog from state 30 through 31 to 34, which the paged tests
 * then drive with keyState, updateCursor, pendingAction and updateMenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * The key bits, line splitting, wrapping, markers and the dialog box's reveal and page flow. The
 * font is table 93 alone (every glyph advances 6), so no emulator is needed.
 */
public class TextRulesTest {
    @Before
    public void loadFontTable() {
        // Text buffers are set up first, since the font table is stored at index 0 of fontData.
        UiRenderer.initTextBuffers(1);
        DataStream in = BitStream.openStream(93);
        in.pos = 4;
        UiRenderer.fontData[0] = BitStream.readBytes(in, 516);
        UiRenderer.activeFont = 0;
    }

    /**
     * Returns the line count from splitLines, which fills lineOffsets for the line-based calls.
     */
    static int text(String chars) {
        UiRenderer.textChars = chars.toCharArray();
        return UiRenderer.splitLines();
    }

    @Test
    public void setKeySetsOneBitPerCodeAndRecordsEveryPress() {
        UiRenderer.clearKeys();
        UiRenderer.setKey(8, true);
        UiRenderer.setKey(Canvas.LEFT, true);
        UiRenderer.setKey('0', true);
        // Codes 8, LEFT and '0' give bits 1, 8 and 128; releasing code 8 clears only bit 1,
        // leaving 136.
        assertEquals(1 | 8 | 128, UiRenderer.keyState);
        UiRenderer.setKey(8, false);
        assertEquals(8 | 128, UiRenderer.keyState);

        UiRenderer.keyChanged = false;
        // '#' sets no bit, yet lastKey and keyChanged still record the press.
        UiRenderer.setKey('#', true);
        assertEquals(8 | 128, UiRenderer.keyState);
        assertEquals('#', UiRenderer.lastKey);
        assertTrue(UiRenderer.keyChanged);
    }

    @Test
    public void splitLinesPacksStartAndLength() {
        assertEquals(2, text("ab\ncd\0"));
        // Each entry packs the length above bit 16 and the start below: "ab" is start 0 length 2,
        // "cd" start 3 length 2.
        assertArrayEquals(new int[] {2 << 16, 3 | (2 << 16)}, UiRenderer.lineOffsets);
        // Without a terminator the buffer's last char is dropped.
        assertEquals(2, text("ab\ncd"));
        assertEquals(1, UiRenderer.lineOffsets[1] >> 16);
    }

    @Test
    public void drawWrappedCountsWrappedLines() {
        text("aaaa bbbb cccc\0");
        // At 6 per glyph, width 30 holds one four-char word per line, giving 3; width 200 holds
        // all 84 pixels on one line, and a newline still forces a second.
        assertEquals(3, UiRenderer.drawWrapped(null, 0, 0, 0, 0, 30, 0, 0));
        assertEquals(1, UiRenderer.drawWrapped(null, 0, 0, 0, 0, 200, 0, 0));
        text("aaaa\nbbbb\0");
        assertEquals(2, UiRenderer.drawWrapped(null, 0, 0, 0, 0, 200, 0, 0));
    }

    @Test
    public void replaceMarkersFillsARunWithANumberOrChars() {
        text("a ~~~ b ~~ c\0");
        UiRenderer.replaceMarkers(0, 0, 42, null, 0, 0);
        assertEquals("a 42\u00a7 b ~~ c", new String(UiRenderer.textChars, 0, 12));

        text("~~ ~~~\0");
        UiRenderer.replaceMarkers(0, 1, 0, "xy".toCharArray(), 0, 2);
        assertEquals("~~ xy\u00a7", new String(UiRenderer.textChars, 0, 6));

        // Zero padding fills the width, up to the 10-char buffer.
        assertEquals(4, UiRenderer.drawNumber(null, 5, 0, 0, 4, true, -2, 0));
        // Width 30 is capped at the 10-char buffer.
        assertEquals(10, UiRenderer.drawNumber(null, 5, 0, 0, 30, true, -2, 0));
    }

    @Test(timeout = 5000)
    public void drawMenuLinesRevealsThreeSegmentsAStep() {
        UiRenderer.hiddenMask = 0;
        text("one\ntwo\nthree\nfour\0");
        // Four lines take two reveal steps and three lines one.
        assertEquals(2, UiRenderer.drawMenuLines(null, 0, 0, 0, 100, 0, -1));
        text("one\ntwo\nthree\0");
        assertEquals(1, UiRenderer.drawMenuLines(null, 0, 0, 0, 100, 0, -1));
        // A word wider than the width breaks at it: 4 chars fit in 30, so 17 take 5 segments.
        text("abcdefghijklmnopq\0");
        assertEquals(2, UiRenderer.drawMenuLines(null, 0, 0, 0, 30, 0, -1));
    }

    static void open(int textId) {
        UiRenderer.initMenu(textId, -1, 0, 160, 0, 0, 0);
        // initMenu starts at 30; the first update moves to 31 and reports not finished, and from
        // 32 one update reaches 34.
        assertEquals(30, UiRenderer.menuState);
        assertFalse(UiRenderer.updateMenu());
        assertEquals(31, UiRenderer.menuState);
        UiRenderer.menuState = 32;
        UiRenderer.updateMenu();
        assertEquals(34, UiRenderer.menuState);
    }

    @Test
    public void pagedTextGoesThroughItsPagesAndAnswers() {
        open(GameController.TEXT_EXIT);
        // After opening the exit text, bits 8 to 15 of cursorValue read 1.
        assertEquals(1, (UiRenderer.cursorValue >> 8) & 255);

        // LEFT with keyState 8 sets bits 16 to 23 to 0; RIGHT with keyState 16 sets them to 1.
        UiRenderer.keyState = 8;
        UiRenderer.updateCursor(Canvas.LEFT);
        assertEquals(0, (UiRenderer.cursorValue >> 16) & 255);
        UiRenderer.keyState = 16;
        UiRenderer.updateCursor(Canvas.RIGHT);
        assertEquals(1, (UiRenderer.cursorValue >> 16) & 255);
        UiRenderer.keyState = 1;
        UiRenderer.updateCursor(8);
        UiRenderer.updateMenu();
        assertEquals(33, UiRenderer.menuState);

        // Action 2 at state 33 returns to 34 with bits 8 to 15 at 2; moving menuPos to cursorMax
        // brings back 33.
        UiRenderer.pendingAction = 2;
        UiRenderer.updateMenu();
        assertEquals(34, UiRenderer.menuState);
        assertEquals(2, (UiRenderer.cursorValue >> 8) & 255);
        UiRenderer.menuPos = UiRenderer.cursorMax;
        UiRenderer.updateMenu();
        assertEquals(33, UiRenderer.menuState);

        // Action 4 without a section B closes the question.
        UiRenderer.pendingAction = 4;
        UiRenderer.updateMenu();
        assertEquals(35, UiRenderer.menuState);

        UiRenderer.menuState = 33;
        // Action 1 at 33 also reaches 35, after which updateMenu reports finished.
        UiRenderer.pendingAction = 1;
        UiRenderer.updateMenu();
        assertEquals(35, UiRenderer.menuState);
        assertTrue(UiRenderer.updateMenu());
    }

    @Test
    public void plainTextSelectRevealsThenAdvancesAndSkipEndsIt() {
        open(1);
        assertEquals(2, UiRenderer.cursorMax);
        UiRenderer.keyState = 1;
        // The first select leaves revealLimit and menuPos at 0; the second advances menuPos to 1.
        UiRenderer.updateCursor(8);
        assertEquals(0, UiRenderer.revealLimit);
        assertEquals(0, UiRenderer.menuPos);
        UiRenderer.updateCursor(8);
        assertEquals(1, UiRenderer.menuPos);

        open(1);
        UiRenderer.keyState = 0;
        UiRenderer.updateCursor('\u0015');
        assertEquals(UiRenderer.cursorMax, UiRenderer.menuPos);
        assertEquals(35, UiRenderer.menuState);
    }
}
