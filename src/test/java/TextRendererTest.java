/*
 * Starts the emulator once, waits for state 9 and takes Board.fontNormal, so every wrap width
 * below is measured with that font rather than fixed numbers. Each menu test builds a TextRenderer
 * in one order (setPosition, items, setButton, setSize, then reset), drives it only through
 * setFocus and reads the outcome from pollEvent and getValue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu widget's rules: line wrapping, the events pollEvent gives for keys and soft keys, and
 * choice entries.
 */
public class TextRendererTest {
    private static ShadowFont font;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForState(9);
        font = Board.fontNormal;
    }

    @Test
    public void wrapBreaksAtBackslashNAndKeepsEmptyLines() {
        // The Java literal holds a backslash followed by n, not a newline character; two of them
        // in a row give the empty middle line.
        assertArrayEquals(new String[] { "one", "", "two" }, TextRenderer.wrap("one\\n\\ntwo", font, 500));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceThatFits() {
        // Using the exact width of "one two" shows the fit is inclusive: at w the first two words
        // share a line, at w - 1 they split.
        int w = font.getTextWidth("one two");
        assertArrayEquals(new String[] { "one two", "three" }, TextRenderer.wrap("one two three", font, w));
        assertArrayEquals(new String[] { "one", "two", "three" }, TextRenderer.wrap("one two three", font, w - 1));
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        assertArrayEquals(new String[] { "abc", "def", "g" }, TextRenderer.wrap("abcdefg", font, font.getTextWidth("abc")));
        // narrower than any character: one character a line
        assertArrayEquals(new String[] { "a", "b" }, TextRenderer.wrap("ab", font, 1));
    }

    // entries A (101) and B (102) around a text row; soft keys OK (1, select) and Back (5)
    private static TextRenderer menu() {
        // In addItem the entries pass 0 as second argument and the text row passes 1; the focus
        // tests show the row passing 1 is skipped.
        TextRenderer w = new TextRenderer();
        w.setPosition(0, 1, 0);
        w.addItem(0, 0, "A", (Image[]) null, 101);
        w.addItem(1, 1, "text", (Image[]) null, 0);
        w.addItem(2, 0, "B", (Image[]) null, 102);
        // Soft key id 1 goes in slot 0 and id 5 in slot 1; the test calling setFocus(1, 3) shows
        // that slot 0's key chooses the focused entry.
        w.setButton(1, 0);
        w.setButton(5, 1);
        w.setSize(176, 200);
        w.reset();
        return w;
    }

    private static void key(TextRenderer w, int keyCode) {
        // Keypad codes are passed with 0; the soft key tests pass 3 instead.
        w.setFocus(keyCode, 0);
    }

    @Test
    public void anEntryIsChosenOnceAndTheFocusSkipsText() {
        TextRenderer w = menu();
        assertNull(w.pollEvent(0));
        key(w, Canvas.KEY_NUM5);
        // A chosen entry arrives as {1, id}, while a soft key passed on as is arrives as {0, key
        // id}, as checked below.
        assertArrayEquals(new int[] { 1, 101 }, w.pollEvent(0));
        // Each event is returned once, so the next poll is empty.
        assertNull(w.pollEvent(0));
        key(w, Canvas.KEY_NUM8);
        // Down moves from A past the text row to B without emitting anything.
        assertNull(w.pollEvent(0));
        key(w, Canvas.KEY_NUM5);
        assertArrayEquals(new int[] { 1, 102 }, w.pollEvent(0));
        // down from the last entry wraps to the first
        key(w, Canvas.KEY_NUM8);
        key(w, Canvas.KEY_NUM5);
        assertArrayEquals(new int[] { 1, 101 }, w.pollEvent(0));
    }

    @Test
    public void theSelectSoftKeyChoosesTheFocusedEntryOtherSoftKeysAreSent() {
        TextRenderer w = menu();
        w.setFocus(1, 3);
        assertArrayEquals(new int[] { 1, 101 }, w.pollEvent(0));
        w.setFocus(5, 3);
        assertArrayEquals(new int[] { 0, 5 }, w.pollEvent(0));
        // a page with no entries sends the select soft key, and fire stands for the left one
        TextRenderer page = new TextRenderer();
        page.setPosition(1, 3, 0);
        page.addItem(0, 1, "text", (Image[]) null, 0);
        page.setButton(1, 0);
        page.setSize(176, 200);
        page.reset();
        page.setFocus(1, 3);
        assertArrayEquals(new int[] { 0, 1 }, page.pollEvent(0));
        key(page, Canvas.KEY_NUM5);
        assertArrayEquals(new int[] { 0, 1 }, page.pollEvent(0));
    }

    @Test
    public void aChoiceCyclesItsValueBothWays() {
        TextRenderer w = new TextRenderer();
        w.setPosition(0, 1, 0);
        w.addChoice(0, "Sound", null, new String[] { "Off", "On", "Loud" }, null, 106);
        w.addItem(1, 0, "Back", (Image[]) null, 5);
        w.setSize(176, 200);
        w.reset();
        key(w, Canvas.KEY_NUM5);
        assertEquals(1, w.getValue(0));
        assertArrayEquals(new int[] { 1, 106 }, w.pollEvent(0));
        key(w, Canvas.KEY_NUM6);
        // Two rights step the value from 1 to 2 to 0, wrapping at three values, and the poll that
        // follows returns a single {1, 106}.
        key(w, Canvas.KEY_NUM6);
        assertEquals(0, w.getValue(0));
        assertArrayEquals(new int[] { 1, 106 }, w.pollEvent(0));
        key(w, Canvas.KEY_NUM4);
        assertEquals(2, w.getValue(0));
        // left and right do nothing on a plain entry
        key(w, Canvas.KEY_NUM8);
        w.pollEvent(0);
        key(w, Canvas.KEY_NUM6);
        assertNull(w.pollEvent(0));
        assertEquals(2, w.getValue(0));
    }
}
