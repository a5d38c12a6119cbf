/*
 * Lays out, scrolls and paints one panel of numbered rows, kept in parallel per-row arrays, and
 * turns keys and pointer presses into one-shot events. setSize and layout work out each row's top
 * and height from the fonts, style images, wrapped lines, icons and sprites. reset then focuses
 * the first entry and puts the panel's buttons on the soft-key bar. The key and pointer handlers
 * move the focus, scroll, or store an event that pollEvent hands out once and clears. paint
 * records where it drew so that pointer hits are tested against those rows. Static helpers wrap
 * text, fill gradients and draw a progress bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's menu, text page and popup widget. Items stand in numbered rows: kind 0 is a
 * selectable entry, kind 1 a block of text wrapped to the width (the two characters \n break a
 * line). pollEvent returns {1, action} when an entry is chosen and {0, button id} when a soft
 * key is pressed; the select soft key (role 0) chooses the focused entry.
 */
public class TextRenderer implements Dialog {
    // 0: the corner piece of every panel, 1: the cursor left of the focused entry
    public static AnimatedSprite[] borderSprites;
    /**
     * Shared by every panel; a new panel copies textFont when it is built, so setFonts must run
     * before any panel is made unless setFont is called later.
     */
    private static ShadowFont titleFont, textFont;
    // the y of the last pointer press or drag, -1 once released
    private static int pressY = -1;
    /**
     * Padding inside the panel's top and bottom edges, and left of entries and text lines.
     */
    private static final int MARGIN = 4;
    /**
     * Fixed row capacity: row numbers must be 0 to 15, or the array stores throw.
     */
    private static final int ROWS = 16;

    // type 0 menu, 1 text page, 2 popup; minRows is the least height in rows; align 3 centres
    private int type, minRows, align;
    /**
     * focus is -1 when no entry is focused; scroll is the pixel offset of the content; time,
     * summed by advance, drives the cursor blink.
     */
    private int width, height, contentHeight, scroll, focus = -1, time;
    /**
     * Where paint last drew the panel, used by addButton to hit-test presses.
     */
    private int paintX, paintY;
    private ShadowFont font = textFont;
    private String title;
    private int count;
    private int[] kinds = new int[ROWS], actions = new int[ROWS], values = new int[ROWS];
    private int[] tops = new int[ROWS], heights = new int[ROWS];
    private String[] texts = new String[ROWS];
    private String[][] lines = new String[ROWS][];
    private String[][] choices = new String[ROWS][];
    private Image[][] icons = new Image[ROWS][];
    private ScreenStyle[] styles = new ScreenStyle[ROWS];
    private AnimatedSprite[] sprites = new AnimatedSprite[ROWS];
    private int[] buttons = { -1, -1 };
    /**
     * The pending event, or null when there is none.
     */
    private int[] event;

    public static void setFonts(ShadowFont title, ShadowFont text) {
        titleFont = title;
        textFont = text;
        if (borderSprites == null) {
            // Made only on the first call and kept for every later panel.
            borderSprites = new AnimatedSprite[] { Board.decodeOne(65563), Board.decodeOne(65564) };
        }
    }

    public static void resetPress() {
        pressY = -1;
    }

    public void setPosition(int type, int rows, int align) {
        this.type = type;
        this.minRows = rows;
        this.align = align;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public void setFont(ShadowFont font) {
        this.font = font;
    }

    public void addOption(String text, Image icon, int action) {
        // The text becomes the title, drawn centred above the first row.
        title = text;
    }

    // side 0 is the left soft key, 1 the right
    public void setButton(int action, int side) {
        buttons[side] = action;
    }

    private void add(int row, int kind, String text, int action) {
        kinds[row] = kind;
        texts[row] = text;
        actions[row] = action;
        // count is the highest row plus one, so rows may be added in any order; skipped rows keep
        // null text and are passed over by paint and move.
        count = Math.max(count, row + 1);
    }

    public void addItem(int row, int kind, String text, Image[] images, int action) {
        add(row, kind, text, action);
        icons[row] = images;
    }

    public void addItem(int row, int kind, String text, ScreenStyle style, int action) {
        add(row, kind, text, action);
        styles[row] = style;
    }

    public void addSpriteItem(int row, int kind, String text, AnimatedSprite sprite, int action) {
        add(row, kind, text, action);
        sprites[row] = sprite;
    }

    // an entry that steps through options; the callers pass no images for them
    public void addChoice(int row, String label, ScreenStyle style, String[] options, Image[] images, int action) {
        addItem(row, 0, label, style, action);
        choices[row] = options;
    }

    public int getValue(int row) {
        return values[row];
    }

    public void setValue(int row, int value) {
        values[row] = value;
    }

    public int getWidth() {
        return width;
    }

    // the panel's height: its content, at least minRows rows, at most the size set
    public int getHeight() {
        // Example: line height 12 on a menu gives rows of 14; minRows 3 needs 42, content 30 is
        // raised to 42, plus 8 for the margins gives 50, unless the size set is smaller.
        int row = font.getLineHeight() + (type == 0 ? 2 : 0);
        return Math.min(height, Math.max(contentHeight, minRows * row) + 2 * MARGIN);
    }

    public void layout() {
        // A title takes one title line and a margin before the first row.
        int y = title != null ? titleFont.getLineHeight() + MARGIN : 0;
        for (int i = 0; i < count; i++) {
            tops[i] = y;
            int h = 0;
            if (kinds[i] == 0) {
                h = font.getLineHeight();
                if (styles[i] != null) {
                    // An entry is as tall as the taller of its text and its style's normal image,
                    // plus 2.
                    h = Math.max(h, styles[i].images[0].getHeight());
                }
                h += 2;
            } else {
                // Lines are only made here, and paint reads them, so layout must run after the
                // last text row is added.
                lines[i] = wrap(texts[i], font, width - 2 * MARGIN);
                h = lines[i].length * font.getLineHeight();
                if (icons[i] != null) {
                    // Icons stand side by side, so only the first one's height adds to the row.
                    h += icons[i][0].getHeight();
                }
                if (sprites[i] != null) {
                    h += sprites[i].getBottom();
                }
            }
            heights[i] = h;
            y += h;
        }
        contentHeight = y;
    }

    public void reset() {
        // Starting from -1, move(1) tests row 0 first, so the first entry gets the focus; with no
        // entries the focus stays -1 and up and down scroll instead.
        focus = -1;
        move(1);
        // Cleared after move, which may have scrolled to reach the entry.
        scroll = 0;
        event = null;
        // The bar is cleared first so the previous screen's keys do not stay.
        GameResources.clearSoftKeys();
        for (int side = 0; side < 2; side++) {
            if (buttons[side] != -1) {
                GameResources.setSoftKey(buttons[side], side);
            }
        }
    }

    public void advance(int delta) {
        time += delta;
    }

    public int[] pollEvent(int delta) {
        advance(delta);
        int[] e = event;
        event = null;
        return e;
    }

    // key events: type 0 a press, 3 a soft key whose code is the button id
    public void setFocus(int keyCode, int type) {
        if (type == 3) {
            // The select key picks the focused entry rather than reporting the button.
            if (GameResources.getSoftKeyRole(keyCode) == 0 && focus != -1) {
                choose(0);
            } else {
                event = new int[] { 0, keyCode };
            }
        } else if (type == 0) {
            int key = GameResources.getGameKey(keyCode);
            if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
                int step = key == Canvas.KEY_NUM2 ? -1 : 1;
                if (focus == -1) {
                    // With no entry, as on a text page, each press scrolls by one line.
                    scrollBy(step * font.getLineHeight());
                } else {
                    move(step);
                }
            } else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && focus != -1 && choices[focus] != null) {
                choose(key == Canvas.KEY_NUM4 ? -1 : 1);
            } else if (key == Canvas.KEY_NUM5) {
                if (focus != -1) {
                    choose(0);
                } else if (buttons[0] != -1) {
                    event = new int[] { 0, buttons[0] };
                }
            }
        }
    }

    // pointer events: a press on an entry chooses it, a drag scrolls the page
    public void addButton(int x, int y, int type) {
        if (type == 0) {
            pressY = y;
            // The same top as paint, from the last painted y and the current offset, so a press
            // lands on the row drawn there.
            int top = paintY + MARGIN + offset();
            for (int i = 0; i < count; i++) {
                // Rows do not overlap, since each top is the previous top plus its height, so at
                // most one entry matches.
                if (kinds[i] == 0 && x >= paintX && x < paintX + width && y >= top + tops[i] && y < top + tops[i] + heights[i]) {
                    focus = i;
                    choose(0);
                }
            }
        } else if (type == 2 && pressY >= 0) {
            // Drags use the last point, so the page follows the finger: moving up 10 pixels
            // scrolls down 10.
            scrollBy(pressY - y);
            pressY = y;
        }
    }

    // a choice steps by step, or by one when chosen; then the entry's action is sent
    private void choose(int step) {
        if (choices[focus] != null) {
            int n = choices[focus].length;
            // Adding n keeps the value non-negative: with 3 options, 2 stepped by 1 wraps to 0 and
            // 0 stepped by -1 goes to 2.
            values[focus] = (values[focus] + (step == 0 ? 1 : step) + n) % n;
        }
        event = new int[] { 1, actions[focus] };
    }

    // moves the focus to the next entry in the direction, wrapping round
    private void move(int step) {
        int i = focus;
        // At most count rows are tried, so a panel without entries leaves the focus as it was.
        for (int n = count; --n >= 0;) {
            i = (i + step + count) % count;
            if (kinds[i] == 0 && texts[i] != null) {
                focus = i;
                int view = getHeight() - 2 * MARGIN;
                // Scrolls just enough to show the entry whole: top 60, height 14 and a view of 42
                // from scroll 0 give max(0, 74 - 42) = 32.
                scroll = Math.max(Math.min(scroll, tops[i]), tops[i] + heights[i] - view);
                return;
            }
        }
    }

    private void scrollBy(int dy) {
        // When the content is shorter than the view the upper bound is negative and scroll stays
        // 0.
        scroll = Math.max(0, Math.min(scroll + dy, contentHeight - getHeight() + 2 * MARGIN));
    }

    // content shorter than the panel is centred when align is 3
    private int offset() {
        int free = getHeight() - 2 * MARGIN - contentHeight;
        // Example: 20 free pixels with align 3 move the content down 10.
        return (align == 3 && free > 0 ? free >> 1 : 0) - scroll;
    }

    public void paint(Graphics g, int x, int y) {
        paintX = x;
        paintY = y;
        int h = getHeight();
        if (type != 2) {
            g.setColor(0xFFFFFF);
            g.drawRect(x + 1, y + 1, width - 3, h - 3);
            AnimatedSprite corner = borderSprites[0];
            // The corner sprite's right and bottom serve as its size, so the four copies sit flush
            // in the four corners.
            int cw = corner.getRight();
            int ch = corner.getBottom();
            corner.paint(g, x + corner.getLeft(), y + corner.getTop());
            corner.paint(g, x + width - cw + corner.getLeft(), y + corner.getTop());
            corner.paint(g, x + corner.getLeft(), y + h - ch + corner.getTop());
            corner.paint(g, x + width - cw + corner.getLeft(), y + h - ch + corner.getTop());
        }
        // Rows scrolled past the margins are cut off so they do not cover the border.
        g.setClip(x, y + MARGIN, width, h - 2 * MARGIN);
        int top = y + MARGIN + offset();
        int cx = x + (width >> 1);
        if (title != null) {
            titleFont.drawText(g, title, cx, top, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < count; i++) {
            if (texts[i] == null) {
                continue;
            }
            int ty = top + tops[i];
            if (kinds[i] == 0) {
                paintEntry(g, i, x + MARGIN, ty);
                continue;
            }
            if (icons[i] != null) {
                int iw = icons[i][0].getWidth();
                // The icons form one strip centred on the panel.
                int ix = cx - iw * icons[i].length / 2;
                for (int k = 0; k < icons[i].length; k++) {
                    g.drawImage(icons[i][k], ix + k * iw, ty, Graphics.TOP | Graphics.LEFT);
                }
                ty += icons[i][0].getHeight();
            }
            if (sprites[i] != null) {
                AnimatedSprite s = sprites[i];
                s.paint(g, cx - (s.getRight() >> 1) + s.getLeft(), ty + s.getTop());
                ty += s.getBottom();
            }
            for (int k = 0; k < lines[i].length; k++) {
                if (align == 3) {
                    font.drawText(g, lines[i][k], cx, ty, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawText(g, lines[i][k], x + MARGIN, ty, Graphics.TOP | Graphics.LEFT);
                }
                ty += font.getLineHeight();
            }
        }
        // The clip is restored to the whole screen for whatever is drawn after the panel.
        g.setClip(0, 0, GameResources.getScreenWidth(), GameResources.getScreenHeight());
    }

    // the focused entry has the cursor, which blinks, and the focused image of its style
    private void paintEntry(Graphics g, int i, int x, int y) {
        String text = texts[i];
        if (choices[i] != null) {
            text = text + ": " + choices[i][values[i]];
        }
        // The cursor shows while bit 512 of time is clear and hides while it is set, so it blinks
        // every 512 units.
        if (i == focus && (time & 512) == 0) {
            AnimatedSprite cursor = borderSprites[1];
            cursor.paint(g, x + cursor.getLeft(), y + (heights[i] - cursor.getBottom() >> 1) + cursor.getTop());
        }
        // The text starts right of the cursor's width even when unfocused, so all entries line up.
        int tx = x + borderSprites[1].getRight() + 2;
        ScreenStyle style = styles[i];
        if (style != null) {
            Image image = style.images[i == focus ? 1 : 0];
            g.drawImage(image, tx, y + (heights[i] - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            tx += image.getWidth() + 2;
        }
        font.drawText(g, text, tx, y + (heights[i] - font.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    // splits text into lines no wider than width, at spaces where it can and at every \n
    public static String[] wrap(String text, ShadowFont font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            // The pattern is the two characters backslash and n, not a newline.
            int end = text.indexOf("\\n", start);
            String part = end < 0 ? text.substring(start) : text.substring(start, end);
            int i = 0;
            do {
                int j = i;
                int space = -1;
                // Grows the line one character at a time while it still fits, remembering the last
                // space in it.
                while (j < part.length() && font.getTextWidth(part.substring(i, j + 1)) <= width) {
                    if (part.charAt(j) == ' ') {
                        space = j;
                    }
                    j++;
                }
                // A space right after the fitting part is a clean break, so a word that ends
                // exactly at the width stays whole.
                if (j < part.length() && part.charAt(j) == ' ') {
                    space = j;
                }
                // Without a space after the line start the word is cut where the width runs out.
                if (j < part.length() && space > i) {
                    j = space;
                }
                // Each line takes at least one character, so a character wider than the width
                // still moves on.
                j = Math.min(Math.max(j, i + 1), part.length());
                out.addElement(part.substring(i, j).trim());
                i = j;
                // Spaces at the break are dropped so the next line does not start with them.
                while (i < part.length() && part.charAt(i) == ' ') {
                    i++;
                }
            } while (i < part.length());
            if (end < 0) {
                break;
            }
            // Skips both characters of the break.
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    // dir 1 runs from c1 at the top to c2 at the bottom, otherwise from left to right
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir) {
        int n = dir == 1 ? h : w;
        for (int i = 0; i < n; i++) {
            // Linear steps per channel: red 0 to 255 over 4 steps gives 127 at step 2; the last
            // step stops short of c2.
            int r = (c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * i / n;
            int gr = (c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * i / n;
            int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / n;
            g.setColor(r << 16 | gr << 8 | b);
            if (dir == 1) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    // a bar across the middle of the screen filled to percent; flag adds the number under it
    public static void drawProgress(Graphics g, int percent, boolean flag) {
        int sw = GameResources.getScreenWidth();
        int sh = GameResources.getScreenHeight();
        // Example: a 240-pixel screen gives a 180-pixel bar starting at x 30.
        int w = sw * 3 / 4;
        int x = sw - w >> 1;
        // The 8-pixel bar is centred vertically, inside a darker 12-pixel frame.
        int y = sh - 8 >> 1;
        g.setColor(0x404040);
        g.fillRect(x - 2, y - 2, w + 4, 12);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, 8);
        g.setColor(0x30A030);
        // Values over 100 fill the bar exactly.
        g.fillRect(x, y, w * Math.min(percent, 100) / 100, 8);
        if (flag) {
            g.setColor(0x404040);
            g.setFont(Font.getDefaultFont());
            g.drawString(percent + "%", sw >> 1, y + 12, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
