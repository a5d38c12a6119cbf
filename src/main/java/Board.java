/*
 * Runs one level in which the player jumps between swinging platforms. update first builds the
 * level over ten loading steps while tick is below 100. After that, each call moves the platforms,
 * the player's tilt and jump, landing checks, scoring units and row events. Rows stack upward from
 * row 0, each drawn from a byte template into a tile map, and the view follows through a timed
 * scroll kept in state[]. Helpers hand back results through the shared scratchPos array, so each
 * value must be read before the next helper call. paint draws tiles through a wrapping back
 * buffer, then background, rows, player, HUD and popup.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
    public static boolean started;
    /**
     * Decoded frame data keyed by Integer sprite id. loadSpriteSet fills it and reset empties it,
     * so the sprites of one level share a single decoded copy per id.
     */
    private static Hashtable cache;
    /**
     * Every sprite made by loadSpriteSet is added here so that reset can release it; sprites from
     * decodeOne and decodeSet are not added.
     */
    private static Vector activeSprites;
    /**
     * Tile columns per row template: 13 in mode 45 and 11 otherwise, set at the end of loadLevel.
     * A template's byte count divided by it gives the row's height in tile lines.
     */
    private static int columnCount;
    /**
     * Digit sprites for drawNumber, selected by bit 0 of its flags; built once and kept across
     * reset.
     */
    public static AnimatedSprite[] sprites;
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Popup opening progress in milliseconds: 0 is closed, 1 is just opened, and it grows to 500,
     * which means fully open and accepting keys.
     */
    public static int popupState;
    public static TextRenderer popup;
    public static String[] popupLines;
    public static AnimatedSprite popupSource;
    /**
     * Popup data by slot: 0 width, 1 height, 2 title text id, 3 body text id, 4 buttons value, 5
     * sound id or -1.
     */
    public static int[] popupSizes;
    /**
     * Sprite drawn inside the popup. Its sequence is picked by the buttons argument, and it
     * switches to looping sequence 2 once that sequence finishes.
     */
    private static AnimatedSprite popupCounter;
    private static short[] shortTable;
    /**
     * Wrapped start text, shown blinking during play until the first jump sets menuPending.
     */
    private static String[] messageLines;
    /**
     * Set by jump. From then on paint shows event messages instead of the start text, and
     * loadLabels no longer rewraps the start text.
     */
    public static boolean menuPending;
    /**
     * Six-slot scratch shared by many helpers. computePivot, computeAnchor, anchorOfRow,
     * screenToWorld and playerToScreen leave a point in slots 0 and 1. curve reads control points
     * from slots 0 to 3, and movePlayer and loadLevel use it as temporary storage. Any value in it
     * is valid only until the next such call.
     */
    private static int[] scratchPos;
    /**
     * Results sprites for phase 4: frame (0), star fill (4), two one-shot pieces (1, 2), a
     * backdrop (3), and from slot 5 one sprite per grade drawn as endSprites[5 + grade()].
     */
    private static AnimatedSprite[] endSprites;
    /**
     * Points earned at landing, kept multiplied by 128 and shown as progress >> 7; for example
     * 12800 is 100 points.
     */
    private static int progress;
    public static ShadowFont fontNormal;
    public static ShadowFont fontSmall;
    public static ShadowFont fontBold;
    public static ShadowFont fontPlain;
    /**
     * Index of the level template being played; 45 selects the staircase layout with sideways
     * scrolling, and most methods branch on it.
     */
    public static int mode;
    /**
     * Landing slide countdown: movePlayer sets 400 on landing and drawPlayer fades the impact
     * offset out as it falls.
     */
    private static int gameTimer;
    public static Image backBuffer;
    private static int seed;
    /**
     * Shown where the player fell on the last allowed miss.
     */
    private static AnimatedSprite marker;
    /**
     * Platform overlays (0 to 3), swing seats (4 to 6), the swing hook (7), a row badge (8) and
     * the decor spot sprite (9).
     */
    private static AnimatedSprite[] meters;
    /**
     * One platform sprite per row, with AnimatedSprite fields reused for board data. lastFrame
     * holds the platform type (0 to 4) and lastSequence a status (0 idle, 1 occupied, 2 left by a
     * jump). timer holds the swing phase at 3200 units per sine-table step, and angle the hanging
     * angle of type 2.
     */
    private static AnimatedSprite[] rows;
    /**
     * Decor sprites per row template; rows that use the same template share one array.
     */
    private static AnimatedSprite[][] rowSprites;
    /**
     * Screen points of decor spots found while drawing one row; at most 64 are kept.
     */
    private static int[] hitX;
    private static int[] hitY;
    /**
     * Combo digits whose x and y also hold the combo position (0), the perfect-landing effect
     * drawn rotated (1), and the combo burst (2).
     */
    private static AnimatedSprite[] bigSprites;
    private static AnimatedSprite[] tileSprites;
    private static Image[] tileImages;
    /**
     * Tilt steps added after poor (accelStart) and good (accelEnd) landings; event type 2 scales
     * both by a percentage.
     */
    private static int accelStart;
    private static int accelEnd;
    /**
     * Present amplitude of the player's tilt swing, kept within plus or minus state[2].
     */
    private static int tiltAmplitude;
    /**
     * Tilt swing rate: player.timer gains delta × gain while standing, so 256 is one unit per
     * microsecond of swing clock; event type 3 scales it.
     */
    private static int gain;
    /**
     * Jump state: 0 takeoff vertical velocity (negative is upward), 1 and 2 takeoff y and x in
     * world units, 3 ms since takeoff, 4 horizontal velocity per ms. Slots 5 and 6 hold the pixel
     * offset between the player and its landing anchor, faded out by drawPlayer.
     */
    private static int[] pathPoints;
    /**
     * Pixel y of the current row's anchor in the preview pose; the recovery after a miss eases the
     * player up to it.
     */
    private static int lastPivot;
    private static AnimatedSprite player;
    /**
     * Overlay drawn rotated over the player to show misses, outside mode 45.
     */
    private static AnimatedSprite player2;
    /**
     * Per player tilt frame, hit boxes as groups of four ints: x, y, width, height.
     */
    private static final int[][] pathTable;
    /**
     * Per platform type and sequence: a takeoff offset (x, y) and a landing box (x, y, width,
     * height).
     */
    private static final int[][][][] pathTable2;
    private static AnimatedSprite[] edgeSprites;
    private static Image[] edgeImages;
    /**
     * Full turn in 256 entries with amplitude 1024, filled by initResources.
     */
    private static short[] sineTable;
    /**
     * Platform swing speed in timer units per ms, 256 by default; event type 3 scales it.
     */
    private static int speedBase;
    /**
     * Milliseconds since the last setPhase, taken from DCTriangle.delta; drives blinking and the
     * phase 4 timeline.
     */
    private static int distance;
    /**
     * One five-byte record per row: 0 row template, 1 tile group, 2 platform type (10 added marks
     * a powerup row), 3 starting swing step, 4 powerup flag.
     */
    private static byte[][] rowBytes;
    /**
     * Tile bytes per template, columnCount per line, with the bottom line stored last.
     */
    private static byte[][] rowData;
    /**
     * Ground strip sprite (0) and the sprite whose rectangles shape the sky band seams (1).
     */
    private static AnimatedSprite[] scrollSprites;
    /**
     * Tile groups needed by the current rows, marked by loadLevel and dropped by buildTiles.
     */
    private static boolean[] loadedGroups;
    private static Image[] groupImages;
    /**
     * Per tile group, its 23 × 23 tile images in row-major order.
     */
    private static Image[][] tileFrames;
    /**
     * Tile images indexed by the low 7 bits of a tileMap byte.
     */
    private static Image[] tiles;
    /**
     * Lowest row whose band overlaps the screen, found by updateVisible.
     */
    private static int firstVisibleRow;
    /**
     * Events of the chosen stage, six bytes each: 0 type, 1 message id, 3 the row that fires it
     * (read unsigned), 4 and 5 parameters.
     */
    private static byte[][] eventData;
    /**
     * How many times each event type has fired; it sets wheel and ring counts and weakens repeated
     * type 3 events.
     */
    private static int[] effectCounts;
    /**
     * Per event type, whether the chosen stage contains one; entries 0 and 1 decide whether wheel
     * and ring sprites are built.
     */
    private static boolean[] wheelEnabled;
    /**
     * Nine wrapped event messages, indexed by state[5].
     */
    private static String[][] messages;
    public static int currentRow;
    private static AnimatedSprite[] wheelsLeft;
    private static AnimatedSprite[] wheelsRight;
    /**
     * Highest row overlapping the screen and the pixel y of its band's top edge, found by
     * updateVisible.
     */
    private static int highRow;
    private static int highY;
    /**
     * Recovery timer after a miss, counting to 800 ms. The value 1 is a one-frame signal telling
     * updateRows to work out the preview pose.
     */
    private static int waitTimer;
    private static AnimatedSprite landingEffect;
    /**
     * Flying unit sprites indexed by landing quality.
     */
    private static AnimatedSprite[] markers;
    /**
     * Progress 0..1000 of each of 32 flying units; a negative value means the unit is still
     * waiting to start, and -32768 marks a free slot.
     */
    private static short[] laneStates;
    private static byte[] laneOffsets;
    /**
     * Landing quality of the unit in each slot, used to pick its sprite.
     */
    private static byte[] lanes;
    /**
     * Share of score each unit adds when it reaches the bar.
     */
    private static int[] laneScore;
    /**
     * Landing quality per spawn, in spawn order, for the phase 4 replay.
     */
    private static byte[] laneOrder;
    /**
     * Combo window in ms; a perfect landing sets 6000.
     */
    private static int collisionTimer;
    private static int comboCount;
    private static int bestCombo;
    /**
     * Ms since the combo count last changed; paint shows the count only between 0 and 800.
     */
    private static int flashTimer;
    /**
     * Bar value: filled as units arrive and capped at maxScores[mode]. It trails progress, which
     * counts the same points at landing.
     */
    public static int score;
    /**
     * Bar tip (0), bar back (1), bar fill (2), layout rectangles (3) and powerup icon (4).
     */
    private static AnimatedSprite[] hud;
    /**
     * Landings by quality (0 poor, 1 good, 2 perfect) and misses (3).
     */
    public static int[] stats;
    /**
     * Shake and recovery timer after a miss: set to 500 and lowered by delta every frame, so it
     * goes negative.
     */
    private static int bonus;
    /**
     * Pixel shake added to the view top. After advanceScroll it holds the part that survived
     * clamping.
     */
    private static int offsetAdjust;
    /**
     * Background icon sprites indexed by the kind value in columnTable; slots used only by mode 45
     * stay null elsewhere.
     */
    private static AnimatedSprite[] icons;
    /**
     * Drift clock for moving background icons, started at a random value.
     */
    private static int scroll;
    /**
     * Two background layouts made of (x, height, kind) triples: [0] for mode 45, [1] for other
     * modes.
     */
    private static short[][] columnTable;
    private static final int[] colorTable;
    /**
     * Play state: 0 playing, 1 results dialog, 3 game-over dialog, 4 results animation, 5 intro
     * scroll, 6 briefly inside showResults, 7 mode 45 end dialog.
     */
    public static int phase;
    /**
     * Loading step: 0 to 90 while advanceStage runs, 100 once the level is ready.
     */
    public static int tick;
    /**
     * Maximum score per template, filled by loadLevel from each template's header.
     */
    public static int[] maxScores;
    /**
     * Per-level slots, created by loadLevel: 0 speed percent, 1 score percent, 2 tilt limit, 3
     * theme, 4 active event type, 5 message id, 6 message timer, 7 units spawned, 8 jumps since
     * takeoff, 9 powerups held, 10 bar highlight flag, 11 row-change count, 12/13 scroll from/to
     * Y, 14 view top, 15 scroll duration, 16 scroll elapsed, 17 landing cooldown, 18/19 tile-map
     * origin offsets, 20 settled row, 21/22 scroll from/to X, 23 view left, 24 stage clock, 25
     * time limit in ms.
     */
    private static int[] state;
    private static AnimatedSprite overlayA;
    private static AnimatedSprite overlayB;
    /**
     * Requests a full back-buffer redraw, and a scene repaint under an open popup; drawPopup
     * clears it.
     */
    public static boolean dirty;
    /**
     * Tile map width in columns and height in lines, set by initBuffer.
     */
    private static int rowWidthTotal;
    private static int rowCountTotal;
    /**
     * One byte per map cell, with the bottom line last. The low 7 bits index tiles, 1 means draw
     * nothing, and bit 0x80 adds a cap image.
     */
    private static byte[] tileMap;
    public static int[] totals;
    public static int totalTime;
    public static int bestRows;
    public static boolean busy;
    private static boolean paused;
    private static int zeroCounter = 0;
    
    /**
     * Sprite ids per platform type, loaded as one sprite whose sequences follow refreshSprite's
     * numbering; types 0 to 3 have six ids and type 4 has two.
     */
    private static final int[][] platformSprites = {
        {131115, 131102, 327720, 327739, 327695, 327691},
        {131089, 131116, 327697, 327719, 327687, 327696},
        {720898, 720897, 327790, 327795, 327779, 327794},
        {327796, 393222, 327681, 262192, 327682, 327686},
        {393233, 458758}
    }; 
    /**
     * Map pixel position of the back buffer's logical origin; see drawCached.
     */
    private static int cacheX;
    private static int cacheY;
    /**
     * Number of tiles by which that origin is rotated inside the buffer; negative after moving
     * left or up.
     */
    private static int cacheTileX;
    private static int cacheTileY;
    
    /**
     * Returns the pixel y of the bottom edge of row's band. It starts from the whole map's cell
     * count, removes the template sizes of all lower rows, divides by columnCount into tile lines
     * and scales by 23. Example: rowCountTotal 40 and columnCount 11 give 920 for row 0; if row
     * 0's template has 44 bytes (4 lines), row 1 gives (440 - 44) / 11 × 23 = 828.
     */
    private static final int rowTop(int row) {
        int h = rowCountTotal * columnCount;
        while (--row >= 0) {
            h -= rowData[rowBytes[row][0]].length;
        }
        h /= columnCount;
        h *= 23;
        return h;
    }
    
    /**
     * Pixel x of a row's band in the map. In mode 45 bands start 25 columns left of the right edge
     * and step three columns right per row. Otherwise every row is centred; for example
     * rowWidthTotal 13 gives (13 - 11) × 23 / 2 = 23.
     */
    private static final int columnX(final int column) {
        if (mode == 45) {
            return (rowWidthTotal - 13 - 12 + column * 3) * 23;
        }
        return (rowWidthTotal - 11) * 23 >> 1;
    }
    
    /**
     * Starts a timed view move to toRow. The Y target puts the row's band bottom at the screen
     * bottom, and the X target puts its band 230 px before the right edge. fromRow -1 starts from
     * the present view (state[23], state[14]) instead of from a row.
     */
    public static final void startScroll(final int fromRow, final int toRow) {
        int baseX = 230 - screenWidth;
        int toX = columnX(toRow) + baseX;
        int fromX = state[23];
        if (fromRow != -1) {
            fromX = columnX(fromRow) + baseX;
        }
        state[21] = fromX;
        state[22] = toX;
        int toY = rowTop(toRow) - screenHeight;
        int fromY = state[14];
        if (fromRow != -1) {
            fromY = rowTop(fromRow) - screenHeight;
        }
        state[12] = fromY;
        state[13] = toY;
        // Duration in ms at 184 px of vertical travel per second, at least 1 because advanceScroll
        // divides by it; 92 px takes 500 ms and a zero move 1 ms.
        state[15] = Math.max(Math.abs(toY - fromY) * 1000 / 184, 1);
        state[16] = 0;
        // Applying the first millisecond at once puts state[14] and state[23] on the new path
        // before the next paint.
        advanceScroll(1);
    }
    
    /**
     * Moves the scroll clock by delta ms, capped at the duration, and recomputes the view. Y is
     * updated always and X only in mode 45, each eased by curve between its from and to values.
     * When the clock reaches the end, the settled row catches up with currentRow, and an intro
     * scroll in phase 5 marks the mode's savedFlags and enters phase 0. keyPressed passes 16777215
     * to jump to the end.
     */
    private static final void advanceScroll(final int delta) {
        int fromY = state[12];
        int toY = state[13];
        state[16] = Math.min(state[16] + delta, state[15]);
        // updateCounter runs only when the settled row actually changes, so further calls at the
        // end do nothing more.
        if (state[16] == state[15]) {
            int previousRow = state[20];
            state[20] = currentRow;
            if (previousRow != state[20]) {
                updateCounter();
            }
        }
        if (state[16] == state[15] && phase == 5) {
            BoardScreen.savedFlags[mode] = true;
            setPhase(0);
        }
        int clamped;
        if (mode == 45) {
            int fromX = state[21];
            int toX = state[22];
            // curve reads its control points from scratchPos. With (to, from, to, to) it returns
            // 'from' at t 0 and 'to' at t 4096.
            scratchPos[0] = toX;
            scratchPos[1] = fromX;
            scratchPos[2] = toX;
            scratchPos[3] = toX;
            // (elapsed << 12) / duration maps the clock onto 0..4096; 250 of 500 ms gives 2048.
            state[23] = curve((state[16] << 12) / state[15]);
            int currentX = state[23];
            // The clamp keeps the eased value between the two end points, whichever way the move
            // goes.
            if (fromX <= toX) {
                clamped = Math.max(Math.min(currentX, toX), fromX);
            }
            else {
                clamped = Math.max(Math.min(currentX, fromX), toX);
            }
            state[23] = clamped;
        }
        else {
            // Outside mode 45 the view is centred horizontally on the map.
            state[23] = rowWidthTotal * 23 - screenWidth >> 1;
        }
        scratchPos[0] = toY;
        scratchPos[1] = fromY;
        scratchPos[2] = toY;
        scratchPos[3] = toY;
        // Same easing as X, using the vertical end points just written into scratchPos.
        state[14] = curve((state[16] << 12) / state[15]);
        int currentY = state[14];
        if (fromY <= toY) {
            clamped = Math.max(Math.min(currentY, toY), fromY);
        }
        else {
            clamped = Math.max(Math.min(currentY, fromY), toY);
        }
        state[14] = clamped;
        // The shake offset and the tile-map origin are added before clamping to the map height and
        // the origin is taken off again, so the clamp works in map coordinates. offsetAdjust
        // becomes the part of the shake that survived.
        state[14] += offsetAdjust;
        state[14] += state[19];
        state[14] = Math.max(state[14], 0);
        state[14] = Math.min(state[14], rowCountTotal * 23 - screenHeight);
        state[14] -= state[19];
        offsetAdjust = state[14] - clamped;
    }
    
    // Catmull-Rom style interpolation over scratchPos[0..3], t in 1/4096 units
    private static final int curve(final int t) {
        // Example with from 0 and to 100 at t 2048: t2 is 1024 and t3 is 512, the three terms give
        // 0, 125 and -38, and their sum 87 halves to 43. The start is slow because the first term,
        // built from points[0] and points[2], is zero when both equal the target.
        final int t2 = t * t >> 12;
        final int t3 = t2 * t >> 12;
        final int[] points = scratchPos;
        return (((-points[0] + points[2]) * t >> 12) + ((points[0] * 2 - 5 * points[1] + points[2] * 4 - points[3]) * t2 >> 12) + ((-points[0] + 3 * (points[1] - points[2]) + points[3]) * t3 >> 12) >> 1) + points[1];
    }
    
    /**
     * Creates the four shadow fonts and hands two of them to TextRenderer. It builds the digit
     * sprites once (kept while sprites is non-null), decodes the popup sprite and fills sineTable.
     * It must run before drawNumber, openDialog or any sin, cos or sineValue lookup, since those
     * read what it builds.
     */
    public static final void initResources() {
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontNormal = new ShadowFont(boldFont, 16777215, 4328962, true);
        fontSmall = new ShadowFont(font, 0, 0, false);
        fontBold = new ShadowFont(largeFont, 15260712, 3483403, true);
        fontPlain = new ShadowFont(font, 0, 0, false);
        TextRenderer.setFonts(fontBold, fontNormal);
        if (sprites == null) {
            sprites = new AnimatedSprite[] { decodeOne(852013), decodeOne(327766) };
        }
        popupCounter = decodeSet(new int[] { 1179718, 1179713, 1179721 });
        // first quarter of the sine wave by incremental rotation, the rest by symmetry
        int sine = 0;
        int cosine = 1024;
        int i;
        // Each of the 64 steps turns by 25/1024 of a radian in 1024-scaled fixed point, so the
        // steps cover 1.5625 radians, just short of a right angle. Entry 0 is 0 and the values
        // rise toward 1024.
        for (i = 0; i < 64; i++) {
            sineTable[i] = (short) sine;
            // Updating cosine first and then sine from the new cosine keeps the point on a closed
            // orbit; using both old values would let the amplitude grow at each step.
            cosine -= sine * 25 >> 10;
            sine += cosine * 25 >> 10;
        }
        for (; i < 256; i++) {
            // Entries 64 to 127 mirror 0 to 63 (64 copies 63 and 127 copies 0), and 128 to 255
            // negate the first half, which completes a turn in 256 steps.
            if (i < 128) {
                sineTable[i] = sineTable[63 - (i - 64)];
            }
            else {
                sineTable[i] = (short) (-sineTable[i - 128]);
            }
        }
    }
    
    /**
     * Draws value with one digit frame per power of ten and returns the width used, so a null
     * graphics only measures. Flag bit 1 adds a plus sign (frame 11) before non-negative values,
     * bit 2 blanks leading positions with frame 10, and negatives get frame 12 first. divisor is
     * the weight of the first digit, or -1 to fit the value; 305 with -1 finds 100 and draws 3, 0,
     * 5.
     */
    public static final int drawNumber(final Graphics graphics, int value, int divisor, int x, final int y, final int flags) {
        final int startX = x;
        final AnimatedSprite digits = sprites[flags & 0x1];
        final int right = digits.getRight();
        if (value < 0) {
            if (graphics != null) {
                digits.setFrame(12);
                digits.paint(graphics, x, y);
            }
            x += right;
            value = -value;
        }
        else if ((flags & 0x2) != 0x0) {
            if (graphics != null) {
                digits.setFrame(11);
                digits.paint(graphics, x, y);
            }
            x += right;
        }
        // Finds the largest power of ten not above value; for 0 the loop leaves divisor 1, so one
        // digit is drawn.
        if (divisor == -1) {
            for (divisor = 1; divisor * 10 <= value; divisor *= 10) {}
        }
        // A value too long for the digit count is clipped to all nines; 123456 with divisor 10000
        // shows 99999.
        int remaining = Math.min(value, divisor * 10 - 1);
        final int limit = remaining;
        for (; divisor != 0; divisor /= 10) {
            final int digit = remaining / divisor;
            if (graphics != null) {
                digits.setFrame(digit);
                // A position is blank when its weight exceeds the value: 42 with divisor 1000
                // blanks the thousands and hundreds, and a value of 0 blanks every position.
                if ((flags & 0x4) != 0x0 && (limit == 0 || divisor > limit)) {
                    digits.setFrame(10);
                }
                digits.paint(graphics, x, y);
                remaining -= digit * divisor;
            }
            x += right;
        }
        return x - startX;
    }
    
    /**
     * Band height in pixels: template bytes / columnCount lines × 23; 66 bytes with 11 columns
     * gives 138.
     */
    private static final int rowHeight(final int row) {
        return rowData[rowBytes[row][0]].length / columnCount * 23;
    }

    /**
     * Swing speed of a row in timer units per ms. Rows three or more above currentRow stand still.
     * A type 3 platform moves at half speed while idle, stops after being jumped from, and runs at
     * full speed while occupied. Every other type moves only while its status is 1.
     */
    private static final int rowSpeed(final int row) {
        if (row - currentRow >= 3) {
            return 0;
        }
        final AnimatedSprite platform = rows[row];
        final int sequence = platform.lastSequence;
        if (platform.lastFrame == 3) {
            if (sequence == 0) {
                return speedBase >> 1;
            }
            if (sequence == 2) {
                return 0;
            }
        }
        else if (sequence != 1) {
            return 0;
        }
        return speedBase;
    }

    /**
     * Drops the loaded level: text, rows, events, lanes, the back buffer, tile images and the
     * decoded-sprite cache. Every sprite from loadSpriteSet is released and forgotten. Fonts,
     * digit sprites and popupCounter from initResources stay, and groupImages is kept when
     * AnimatedSprite.alwaysTrue is set.
     */
    public static final void reset() {
        // A finished load goes back to loading step 0; when advanceStage's own step 0 calls reset,
        // tick is already 0.
        if (tick >= 100) {
            tick = 0;
        }
        messageLines = null;
        messages = null;
        closeDialog();
        rowData = null;
        eventData = null;
        rowBytes = null;
        laneStates = null;
        laneOffsets = null;
        lanes = null;
        laneScore = null;
        clearImage();
        for (int i = 0; i < activeSprites.size(); ++i) {
            ((AnimatedSprite) activeSprites.elementAt(i)).release();
        }
        cache.clear();
        tileImages = null;
        edgeImages = null;
        if (!AnimatedSprite.alwaysTrue) {
            groupImages = null;
        }
        tileFrames = null;
        tiles = null;
        rows = null;
        activeSprites.removeAllElements();
    }
    
    /**
     * Restarts loading from step 0 and resets BoardScreen as well.
     */
    public static final void resetAll() {
        tick = 0;
        BoardScreen.reset();
    }
    
    /**
     * Draws the score bar, the powerup count, and either the mode 45 score or the flying units.
     * Positions come from rectangles in hud[3]'s frame, offset from the screen centre. targetX and
     * targetY are where units start (the player), or in phase 4 where they fly to (the results
     * frame).
     */
    public static final void drawHud(final Graphics graphics, final int targetX, final int targetY) {
        final int[] bar = hud[3].findFrameRect(0);
        final int centerX = screenWidth >> 1;
        final int barX = centerX + bar[0];
        final int barY = bar[1];
        final int barWidth = bar[2];
        final int barHeight = bar[3];
        // The fill end scales with score / maxScores[mode]; bar width 100 with score 300 of 1200
        // gives barX + 25.
        final int fillX = barX + barWidth * score / maxScores[mode];
        if (mode != 45) {
            hud[1].paint(graphics, centerX, 0);
            // Clipping at fillX shows only the earned part of the fill.
            graphics.setClip(0, 0, fillX, screenHeight);
            hud[2].paint(graphics, centerX, 0);
            // moveUnits sets state[10] when a unit arrives; the highlight frame is drawn once and
            // the flag cleared.
            if (state[10] == 1) {
                hud[3].paint(graphics, centerX, 0);
                state[10] = 0;
            }
            // While the tip loops it may extend past fillX by its own width, but not past the
            // bar's end.
            if (hud[0].isLooping()) {
                graphics.setClip(0, 0, Math.min(barX + barWidth, fillX + hud[0].getRight()), screenHeight);
            }
            else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            hud[0].paint(graphics, fillX, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        final byte[] hintCounts = BoardScreen.hintCounts;
        // The powerup count, shown up to 99, appears only where powerups exist and
        // BoardScreen.hintCounts slot 6 (mode 45) or 7 (other modes) equals 2.
        if (hasPowerup() && ((mode == 45 && hintCounts[6] == 2) || (mode != 45 && hintCounts[7] == 2))) {
            final int[] iconPos = hud[3].findFrameRect(2);
            hud[4].paint(graphics, centerX + iconPos[0], iconPos[1]);
            final int[] countPos = hud[3].findFrameRect(3);
            drawNumber(graphics, Math.min(99, state[9]), -1, centerX + countPos[0], countPos[1], 3);
        }
        if (mode == 45) {
            final int[] scorePos = hud[3].findFrameRect(1);
            // Mode 45 shows progress in whole points with five digits.
            drawNumber(graphics, progress >> 7, 10000, centerX + scorePos[0], scorePos[1], 1);
        }
        else {
            final int endX = fillX;
            final int endY = barY + (barHeight >> 1);
            final int frameCount = markers[2].getSequenceLength();
            final int dx = endX - targetX;
            final int dy = endY - targetY;
            // In phase 4 the spawned units replay from the bar end to the target, one every 166
            // ms. The newest unit starts when distance is 0, each earlier one 166 ms later, and
            // each is visible while its own travel is between 0 and 999.
            if (phase == 4) {
                final int backX = -dx;
                final int backY = -dy;
                int travel = distance;
                int wave = 15360;
                int unit = state[7];
                while (--unit >= 0) {
                    wave = -wave;
                    if (travel >= 0 && travel < 1000) {
                        final int fall = travel * travel / 1000;
                        final int baseX = endX + backX * travel / 1000;
                        final int y = endY + fall * backY / 1000;
                        // The path is a straight line from bar to target plus a sideways sine of
                        // up to 23 px whose sign flips between units and which grows with travel.
                        // y follows travel²/1000, so the drop starts slowly and ends fast.
                        final int x = baseX + (sineValue(wave + travel * 100) * 23 >> 10) * travel / 1000;
                        // sin over steps 0..128 is half a wave, so the frame starts at the last
                        // frame, drops toward 0 mid-flight and returns at the end, clamped into
                        // range.
                        final int frame = frameCount - (sin((travel << 7) / 1000) * frameCount >> 10);
                        final AnimatedSprite unitSprite = markers[laneOrder[unit]];
                        unitSprite.setFrame(Math.max(0, Math.min(frame, frameCount - 1)));
                        unitSprite.paint(graphics, x, y);
                    }
                    travel -= 166;
                }
            }
            else {
                // Outside phase 4 each live lane (0..1000) flies from the target toward the bar
                // end. Its sideways wobble of up to 46 px, set by the lane's random offset,
                // shrinks as it nears the bar, and y follows lane²/1000.
                int i = 32;
                while (--i >= 0) {
                    final short lane = laneStates[i];
                    if (lane >= 0) {
                        final int baseX = targetX + dx * lane / 1000;
                        final int y = targetY + lane * lane / 1000 * dy / 1000;
                        final int x = baseX + (sineValue((laneOffsets[i] << 8) + lane * 100) * 23 >> 9) * (1000 - lane) / 1000;
                        final int frame = frameCount - (sin((lane << 7) / 1000) * frameCount >> 10);
                        final AnimatedSprite unitSprite = markers[lanes[i]];
                        unitSprite.setFrame(Math.max(0, Math.min(frame, frameCount - 1)));
                        unitSprite.paint(graphics, x, y);
                    }
                }
            }
        }
    }
    
    /**
     * The phase 4 distance at which the replay is over: 1000 ms plus 166 ms per spawned unit, so 6
     * units give 1996.
     */
    public static final int hitLine() {
        return 1000 + state[7] * 166;
    }

    /**
     * Outside mode 45, turns one landing's points into 1 to 6 flying units. Each carries an equal
     * share that moveUnits adds to score when it arrives, and new units queue behind those already
     * in flight. The landing quality is recorded in laneOrder under the spawn number for the phase
     * 4 replay.
     */
    private static final void spawnUnit(final int kind, final int amount) {
        if (mode != 45) {
            // One unit per 256 points, between 1 and 6: amount 1280 gives 640 >> 7 = 5 units of
            // 256, and amount 100 gives one unit of 100.
            int count = Math.min(Math.max(1, (amount / 2) >> 7), 6);
            final int share = amount / count;
            laneOrder[state[7]] = (byte) kind;
            // New units start at or below the lowest lane in flight, so they wait behind existing
            // ones.
            int lowest = 0;
            int i = 32;
            while (--i >= 0) {
                final short lane = laneStates[i];
                if (lane != -32768) {
                    lowest = Math.min(lowest, lane);
                }
            }
            // Random sideways offset of 32..63; its sign flips with the parity of the remaining
            // count, so consecutive units wobble in opposite directions.
            int offset = 32 + rng(32);
            int slot = 32;
            while (--slot >= 0) {
                if (laneStates[slot] != -32768) {
                    continue;
                }
                laneStates[slot] = (short) lowest;
                lanes[slot] = (byte) kind;
                if ((count & 0x1) == 0x0) {
                    offset = -offset;
                }
                laneOffsets[slot] = (byte) offset;
                laneScore[slot] = share;
                // Each further unit of the same landing reaches lane 0 166 ms after the previous
                // one.
                lowest -= 166;
                if (--count == 0) {
                    break;
                }
            }
            // Counts this spawn; hitLine and the phase 4 replay use the count.
            ++state[7];
            // Shares of units that found no free slot go straight to score; after a complete spawn
            // count is 0 and nothing is added.
            score += count * share;
            // With delta 0 this applies the score cap and refreshes the HUD sprites without moving
            // lanes.
            moveUnits(0);
            return;
        }
    }
    
    /**
     * Advances every lane by delta ms. A lane passing 1000 frees its slot, adds its share to score
     * and raises the bar highlight flag. If the bar tip is looping it switches to one-shot
     * sequence 1, and once that finishes setHud returns it to looping sequence 0.
     */
    private static final void moveUnits(final int delta) {
        int i = 32;
        while (--i >= 0) {
            if (laneStates[i] != -32768) {
                // The cap at 1001 lets a huge delta (finishLevel passes 65535) count as arrived
                // without overflowing the short.
                laneStates[i] = (short) Math.min(laneStates[i] + delta, 1001);
                if (laneStates[i] > 1000) {
                    laneStates[i] = -32768;
                    state[10] = 1;
                    score += laneScore[i];
                    if (hud[0].isLooping()) {
                        setHud(1, false);
                    }
                }
            }
        }
        // Keeping score at or below the level maximum keeps the fill inside the bar.
        score = Math.min(score, maxScores[mode]);
        advanceAll(hud, delta);
        if (hud[0].isFinished()) {
            setHud(0, true);
        }
    }
    
    /**
     * Wraps the play-time texts to the screen width less 8 px: the start text, until the first
     * jump sets menuPending, and nine event messages indexed by an event's message byte.
     */
    public static final void loadLabels() {
        final ShadowFont font = fontNormal;
        final int width = screenWidth - 8;
        if (!menuPending) {
            messageLines = TextRenderer.wrap(GameResources.getText(50), font, width);
        }
        final int[] ids = { 94, 95, 96, 97, 98, 99, 100, 101, 102 };
        messages = new String[9][];
        for (int i = 0; i < 9; ++i) {
            messages[i] = TextRenderer.wrap(GameResources.getText(ids[i]), font, width);
        }
    }
    
    private static final void advanceStage() {
        busy = true;
        GameMidlet.requestSkip();
        refreshMetrics();
        if (tick == 0) {
            updateSoftKeys();
            DCTriangle.playSound(-1, 1);
            BoardScreen.release();
            reset();
            gameTimer = 0;
            bestCombo = 0;
            bonus = 0;
            effectCounts = new int[7];
            currentRow = 0;
            waitTimer = 0;
            speedBase = 256;
            if (mode == 45) {
                speedBase = speedBase * 97 / 92;
            }
            // accelStart and accelEnd are 13-bit fixed point; ">> 13" gives 7 and 4 tilt steps, as
            // used in movePlayer.
            accelStart = 57344;
            accelEnd = 32768;
        }
        else if (tick == 10) {
            stats = new int[4];
            wheelEnabled = new boolean[6];
            loadLevel(GameResources.loadResource(65536), mode);
            state[4] = 5;
            if (mode != 45) {
                state[9] = BoardScreen.extraFlags;
            }
        }
        else if (tick == 20) {
            final int[] ids = { 131124, 131131, 131132, 131133, 131134, 131135, 131136 };
            final int index = (mode == 45) ? rng(ids.length) : BoardScreen.currentTile;
            player = loadSpriteCached(ids[index]);
            if (mode != 45) {
                if (index <= 2) {
                    player2 = loadSpriteCached(131138);
                }
                else if (index <= 4) {
                    player2 = loadSpriteCached(131139);
                }
                else {
                    player2 = loadSpriteCached(131137);
                }
            }
        }
        else if (tick == 30) {
            for (int i = 0; i < 16; ++i) {
                if (loadedGroups[i]) {
                    loadGroup(i);
                }
            }
        }
        else if (tick == 40) {
            final int theme = state[3];
            if (mode != 45) {
                final int[][] edgeIds = { { 131168, 131170 }, { 131173, 131175 }, { 131178, 131180 } };
                edgeSprites = new AnimatedSprite[] { loadSpriteCached(edgeIds[theme][0]), loadSpriteCached(edgeIds[theme][1]) };
            }
            edgeImages = new Image[3];
            if (mode != 45) {
                final int[] imageIds = { 131171, 131176, 131181 };
                edgeImages[theme] = AnimatedSprite.loadSpriteImage(imageIds[theme]);
            }
            buildTiles();
            initHud();
            bigSprites = new AnimatedSprite[] { loadSpriteCached(327783), loadSpriteCached(327784), loadSpriteCached(327785) };
        }
        else if (tick == 50) {
            buildSprites();
        }
        else if (tick == 60) {
            meters = new AnimatedSprite[] { loadSpriteCached(327740), loadSpriteCached(327746), loadSpriteCached(327747), loadSpriteCached(327753), loadSpriteCached(327754), loadSpriteCached(327757), loadSpriteCached(327757), loadSpriteCached(327758), loadSpriteCached(327760), loadSpriteCached(327762) };
            if (mode != 45) {
                final int[] tileIds = { 851999, 852000, 852001, 852002, 852003, 852004, 852005 };
                endSprites = new AnimatedSprite[] { loadSpriteCached(1179662), loadSpriteCached(589872), loadSpriteCached(589866), loadSpriteCached(655368), loadSpriteCached(tileIds[BoardScreen.currentTile]),
                        null, null, null, null, null, null, null };
                final int[] codes = BoardScreen.cellCodes[BoardScreen.currentTile];
                for (int j = 0; j < codes.length; ++j) {
                    endSprites[5 + j] = loadSpriteCached(codes[j]);
                }
            }
            overlayA = loadSpriteSet(new int[] { 852038, 852039, 852025, 852034, 852037 });
            overlayB = loadSpriteCached(852040);
            overlayA.finished = true;
            overlayB.finished = true;
        }
        else if (tick == 70) {
            tileImages = new Image[] { AnimatedSprite.loadSpriteImage(131140), AnimatedSprite.loadSpriteImage(131142) };
            landingEffect = loadSpriteSet(new int[] { 131144, 131150, 131159 });
            landingEffect.finished = true;
            tileSprites = new AnimatedSprite[] { loadSpriteCached(131183), loadSpriteCached(131185) };
            scrollSprites = new AnimatedSprite[] { loadSpriteCached(196608), loadSpriteCached(262157) };
        }
        else if (tick == 80) {
            relinkSprites();
        }
        else if (tick == 90) {
            columnTable[1][0] = (short) rng(screenWidth);
            if (mode == 45) {
                columnTable[0][0] = (short) (rng(screenWidth) >> 1);
            }
            shortTable = new short[8];
            scroll = rng(65535);
            marker = loadSpriteCached(262158);
            marker.finished = true;
            loadLabels();
            int nextStart = 0;
            int found = 0;
            int rangeStart = 0;
            int rangeLength = 0;
            final int level = Math.min(BoardScreen.completedStages, 2);
            for (int frame = 0; frame < scrollSprites[0].getSequenceLength(); ++frame) {
                scrollSprites[0].setFrame(frame);
                if (scrollSprites[0].findFrameRect(0) != null) {
                    if (found == level) {
                        rangeStart = nextStart;
                        rangeLength = frame - rangeStart;
                    }
                    nextStart = frame + 1;
                    ++found;
                }
            }
            scrollSprites[0].setFrame(rangeStart + rangeLength * BoardScreen.percentDone(level) / 100);
            if (wheelEnabled[0]) {
                wheelsLeft = new AnimatedSprite[12];
                int i = 12;
                while (--i >= 0) {
                    wheelsLeft[i] = loadSpriteSet(new int[] { 262173, 262180, 262167, 262174 });
                }
            }
            if (wheelEnabled[1]) {
                wheelsRight = new AnimatedSprite[16];
                int i = 16;
                while (--i >= 0) {
                    wheelsRight[i] = loadSpriteSet(new int[] { 262181, 262183 });
                }
            }
            final boolean endless = mode == 45;
            icons = new AnimatedSprite[] { endless ? loadSpriteCached(262186) : null, loadSpriteCached(786433), endless ? loadSpriteCached(1179727) : null, endless ? loadSpriteCached(1245191) : null, endless ? loadSpriteCached(1245190) : null,
                endless ? loadSpriteCached(1245192) : null, loadSpriteCached(262188), loadSpriteCached(262190), endless ? loadSpriteCached(1245195) : null, endless ? loadSpriteCached(1245193) : null };
        }
        System.gc();
        tick += 10;
        if (tick == 100) {
            GameResources.flushCache();
            AnimatedSprite.crcTable = null;
            initBuffer(true);
            layoutRows();
            if (mode != 45 && !BoardScreen.savedFlags[mode]) {
                startScroll(rowBytes.length - 1, 0);
                setPhase(5);
            }
            else {
                startScroll(currentRow, currentRow);
                setPhase(0);
            }
            update(0);
            gain = 256;
            initStage();
            progress = 0;
            DCTriangle.playSound(65542, -1);
            DCTriangle.resetTimer();
            busy = false;
        }
    }
    
    public static final void refreshMetrics() {
        screenWidth = GameResources.getScreenWidth();
        screenHeight = GameResources.getScreenHeight();
    }
    
    private static final void updateVisible() {
        final int viewTop = state[14];
        firstVisibleRow = Integer.MAX_VALUE;
        highRow = Integer.MIN_VALUE;
        int row = state[20];
        int height = rowHeight(row);
        int y = rowTop(row) - height;
        boolean found = false;
        while (row < rowBytes.length) {
            if (overlaps(0, y, 1, height, 0, viewTop, 1, screenHeight)) {
                found = true;
                firstVisibleRow = Math.min(firstVisibleRow, row);
                if (row > highRow) {
                    highRow = row;
                    highY = y;
                }
            }
            else if (found) {
                return;
            }
            ++row;
            if (row == rowBytes.length) {
                break;
            }
            height = rowData[rowBytes[row][0]].length / columnCount * 23;
            y -= height;
        }
    }
    
    public static final void update(final int delta) {
        if (tick < 100) {
            advanceStage();
        }
        else {
            busy = false;
            if (popupState != 0) {
                growPopup(delta);
            }
            else {
                final int lastDistance = distance;
                distance += DCTriangle.delta;
                landingEffect.advance(delta);
                landingEffect.timer += delta;
                moveUnits(delta);
                state[17] -= delta;
                if (state[24] != 0 && currentRow != rowBytes.length - 1) {
                    state[24] += DCTriangle.delta;
                }
                if (phase == 4) {
                    advanceAll(endSprites, delta);
                    final int line = hitLine();
                    if (lastDistance <= line && distance > line) {
                        endSprites[2].setSequence(0, false);
                        endSprites[5 + grade()].setSequence(0, true);
                        setHud(0, false);
                    }
                    else if (distance > line + 3000) {
                        goToBoard();
                    }
                }
                final AnimatedSprite platform = rows[currentRow];
                if (player.lastSequence == 2) {
                    final int limit = (stats[3] == 3) ? -1500 : 0;
                    if (bonus <= limit) {
                        if (stats[3] == 3) {
                            if (mode == 45) {
                                finishLevel();
                            }
                            else {
                                openDialog(null, 33, null, 1);
                                setPhase(3);
                            }
                        }
                        else {
                            waitTimer += delta;
                        }
                    }
                    if (waitTimer >= 800) {
                        platform.lastSequence = 1;
                        refreshSprite(platform);
                        player.lastSequence = 0;
                        movePlayer(0);
                        if (rowBytes[currentRow][4] == 1 && state[9] == 0) {
                            addPowerup();
                        }
                    }
                    if (!marker.isFinished()) {
                        marker.advance(delta);
                    }
                }
                if (isActiveStage(currentRow)) {
                    player.timer += delta * gain;
                    swingTilt(tiltAmplitude, false);
                }
                bonus -= delta;
                int shake = Math.max(bonus, 0);
                if (state[4] == 2) {
                    shake = Math.max(shake, Math.min(effectCounts[2] * 500 / 3, 500));
                }
                offsetAdjust = 0;
                if (shake > 0) {
                    offsetAdjust = -rng(Math.max(2, shake * 23 / 500));
                }
                advanceScroll(delta);
                advanceAll(meters, delta);
                meters[6].setFrame(0);
                updateRows(delta);
                int remaining = delta;
                // movePlayer handles at most a limited step and stops early at the top of the jump
                // and on landing, so it is called again until the whole delta is used.
                do {
                    remaining = movePlayer(remaining);
                } while (remaining != 0);
                gameTimer -= delta;
                scroll += delta;
                icons[1].advance(delta);
                collisionTimer -= delta;
                if (collisionTimer <= 0) {
                    finishCombo();
                }
                if (!bigSprites[2].finished) {
                    bigSprites[2].advance(delta);
                }
                flashTimer += delta;
                state[6] -= delta;
                if (wheelEnabled[0]) {
                    updateWheels(delta);
                }
                if (wheelEnabled[1]) {
                    updateRings(delta);
                }
                if (!overlayA.isFinished()) {
                    overlayA.advance(delta);
                }
                if (!overlayB.isFinished()) {
                    overlayB.advance(delta);
                    overlayB.timer += delta;
                }
                // Tutorial hints are opened at most once, since requestHint refuses a hint already
                // shown, and only one hint opens per tick.
                if (phase == 0) {
                    if (mode != 45 && BoardScreen.requestHint(8)) {
                        openDialog(null, 53, null, 2);
                    }
                    else if (mode == 45 && BoardScreen.requestHint(12)) {
                        openDialog(null, 130, null, 2);
                    }
                    else if (state[9] != 0) {
                        if (mode == 45) {
                            if (BoardScreen.requestHint(6)) {
                                openDialog(hud[4], 104, null, 2);
                            }
                        }
                        else if (BoardScreen.requestHint(7)) {
                            openDialog(hud[4], 103, null, 2);
                        }
                    }
                }
            }
        }
    }

    public static final void updateSoftKeys() {
        GameResources.clearSoftKeys();
        if (tick >= 100) {
            if (popupState != 0) {
                if (popupState == 500) {
                    if (phase == 3) {
                        GameResources.setSoftKey(2, 0);
                        GameResources.setSoftKey(7, 0);
                    }
                    else if (phase == 1) {
                        GameResources.setSoftKey(23, 0);
                        GameResources.setSoftKey(13, 0);
                    }
                    else {
                        GameResources.setSoftKey(1, 0);
                    }
                }
            }
            else if (phase != 4 && phase != 5) {
                if (phase == 0) {
                    if (currentRow == rowBytes.length - 1) {
                        GameResources.setSoftKey(14, 0);
                    }
                    else {
                        GameResources.setSoftKey(9, 0);
                    }
                }
            }
            else {
                GameResources.setSoftKey(14, 0);
            }
        }
    }

    private static final void setPhase(final int newPhase) {
        distance = 0;
        phase = newPhase;
        dirty = true;
        updateSoftKeys();
    }

    private static final void computePivot(final AnimatedSprite sprite) {
        final int index = sprite.angle / 10;
        scratchPos[0] = sprite.x - (sin(index) * 63 >> 10);
        scratchPos[1] = sprite.y + (cos(index) * 63 >> 10);
    }

    public static final int grade() {
        return Math.min(progress * 6 / maxScores[mode], 6);
    }

    private static final void computeAnchor(final AnimatedSprite sprite) {
        if (sprite.lastFrame == 2) {
            computePivot(sprite);
        }
        else {
            scratchPos[0] = sprite.x;
            scratchPos[1] = sprite.y;
        }
    }

    private static final void anchorOfRow(final int row) {
        final AnimatedSprite platform = rows[row];
        computeAnchor(platform);
        final int[] anchor = platform.findFrameRect(0);
        scratchPos[0] += anchor[0];
        scratchPos[1] += anchor[1];
    }

    private static final void initRings() {
        int i = 16;
        while (--i >= 0) {
            wheelsRight[i].y = rng(screenHeight);
            wheelsRight[i].setSequence(i & 1, false);
            wheelsRight[i].timer = 40000 + i * 550;
            if ((i & 1) == 0) {
                wheelsRight[i].timer = -i * 550;
            }
            wheelsRight[i].lastSequence = 8192 + i * 8192 / 16;
            wheelsRight[i].timer <<= 13;
        }
        updateRings(0);
    }

    private static final void updateRings(final int delta) {
        int widest = 0;
        int i = 16;
        while (--i >= 0) {
            widest = Math.max(widest, wheelsRight[i].getRight());
        }
        final int span = screenWidth + widest;
        int step = delta;
        if (state[4] != 1 || state[6] > 1500) {
            step *= 10;
        }
        int j = 16;
        while (--j >= 0) {
            int pos = wheelsRight[j].timer >> 13;
            int dir = -1;
            if ((j & 1) == 0) {
                dir = 1;
            }
            wheelsRight[j].timer += step * wheelsRight[j].lastSequence * dir;
            boolean wrapped = false;
            if (state[4] == 1) {
                if (dir == 1 && pos > 40000) {
                    for (; pos > 40000; pos -= 40000) {}
                    wrapped = true;
                }
                else if (dir == -1 && pos < 0) {
                    for (; pos < 0; pos += 40000) {}
                    wrapped = true;
                }
            }
            else {
                wrapped = !(pos >= 0 && pos <= 40000);
            }
            if (wrapped) {
                wheelsRight[j].y = rng(screenHeight);
                wheelsRight[j].timer = pos << 13;
            }
            wheelsRight[j].x = span * pos / 40000;
        }
    }

    private static final void drawRings(final Graphics graphics) {
        int count = Math.min(16, 16 * effectCounts[1] / 2);
        while (--count >= 0) {
            final int pos = wheelsRight[count].timer >> 13;
            if (pos >= 0 && pos < 40000) {
                final int dx = cos((distance >> 5) + (count << 5)) * 23 >> 13;
                final int dy = sin((distance >> 4) + (count << 5)) * 23 >> 13;
                wheelsRight[count].paint(graphics, wheelsRight[count].x + dx, wheelsRight[count].y + dy);
            }
        }
    }

    private static final void initWheels(final int side) {
        int dir;
        if (side == 0) {
            dir = -1;
        }
        else {
            dir = 1;
        }
        wheelsLeft[0].direction = dir;
        int i = 12;
        while (--i >= 0) {
            int sequence = i & 1;
            wheelsLeft[i].y = rng(screenHeight);
            wheelsLeft[i].timer = 2000 + i * 500;
            if (dir == 1) {
                wheelsLeft[i].timer = -i * 500;
                sequence += 2;
            }
            wheelsLeft[i].setSequence(sequence, true);
            wheelsLeft[i].advance(i * 500);
            wheelsLeft[i].lastSequence = 8192 + i * 8192 / 12;
            wheelsLeft[i].timer <<= 13;
        }
        updateWheels(0);
    }

    private static final void updateWheels(final int delta) {
        final int dir = wheelsLeft[0].direction;
        int widest = 0;
        int i = 12;
        while (--i >= 0) {
            widest = Math.max(widest, wheelsLeft[i].getRight());
        }
        final int span = screenWidth + widest;
        int j = 12;
        while (--j >= 0) {
            wheelsLeft[j].advance(delta);
            int pos = wheelsLeft[j].timer >> 13;
            wheelsLeft[j].timer += delta * wheelsLeft[j].lastSequence * dir;
            boolean wrapped = false;
            if (state[4] == 0) {
                if (dir == 1 && pos > 2000) {
                    for (; pos > 2000; pos -= 2000) {}
                    wrapped = true;
                }
                else if (dir == -1 && pos < 0) {
                    for (; pos < 0; pos += 2000) {}
                    wrapped = true;
                }
            }
            else {
                wrapped = !(pos >= 0 && pos <= 2000);
            }
            if (wrapped) {
                wheelsLeft[j].y = rng(screenHeight);
                wheelsLeft[j].timer = pos << 13;
            }
            wheelsLeft[j].x = span * pos / 2000;
        }
    }

    private static final void drawWheels(final Graphics graphics) {
        final int dir = wheelsLeft[0].direction;
        int count = Math.min(12, 12 * effectCounts[0] / 2);
        while (--count >= 0) {
            final int pos = wheelsLeft[count].timer >> 13;
            if (pos >= 0 && pos < 2000) {
                int dy = -69 * pos / 2000;
                if (dir == -1) {
                    dy = -69 - dy;
                }
                wheelsLeft[count].paint(graphics, wheelsLeft[count].x, wheelsLeft[count].y + dy);
            }
        }
    }

    // advances the player by up to delta ms and returns the time left over
    private static final int movePlayer(final int delta) {
        final int groundY = rowTop(currentRow) + (player.getBottom() << 3);
        int used = delta;
        if (player.lastSequence == 0) {
            anchorOfRow(currentRow);
            screenToWorld(scratchPos[0], scratchPos[1]);
            player.x = scratchPos[0];
            player.y = scratchPos[1];
        }
        else if (player.lastSequence == 2) {
            screenToWorld(0, groundY - ((groundY - lastPivot) * sineValue((waitTimer << 14) / 800) >> 10));
            player.y = scratchPos[1];
        }
        else {
            used = Math.min(delta, 125);
            final int oldY = player.y;
            final int oldX = player.x;
            final int apexTime = pathPoints[0] * -1000 / 10030;
            final int time = pathPoints[3];
            final int nextTime = time + delta;
            if (nextTime >= apexTime && time < apexTime) {
                used = apexTime - time;
            }
            final int scrollTime = (apexTime << 3) / 5;
            if (nextTime >= scrollTime && time < scrollTime) {
                startScroll(-1, currentRow);
            }
            final int t = time + used;
            pathPoints[3] = t;
            final int rise = pathPoints[0] * t + (10030 * (t * t / 1000) >> 1);
            player.y = rise + pathPoints[1];
            player.x = pathPoints[2] + pathPoints[4] * t;
            if (t > apexTime) {
                final int newX = player.x;
                final int newY = player.y;
                final int dx = newX - oldX;
                final int dy = newY - oldY;
                updateVisible();
                int ahead = Math.min(Math.max(3, highRow - currentRow + 1), rowBytes.length - currentRow);
                if (mode == 45) {
                    ahead = Math.min(ahead, 2);
                }
                while (--ahead >= 0) {
                    final int row = currentRow + ahead;
                    final AnimatedSprite platform = rows[row];
                    final int[] box = pathTable2[platform.lastFrame][platform.getSequence()][1];
                    computeAnchor(platform);
                    screenToWorld(scratchPos[0], scratchPos[1]);
                    final int baseX = scratchPos[0];
                    final int baseY = scratchPos[1];
                    final int[] hitBoxes = pathTable[player.getFrame()];
                    int k = hitBoxes.length;
                    while (k > 0) {
                        k--;
                        scratchPos[3] = hitBoxes[k] + Math.abs(dy);
                        k--;
                        scratchPos[2] = hitBoxes[k] + Math.abs(dx);
                        k--;
                        scratchPos[1] = hitBoxes[k] + newY;
                        k--;
                        scratchPos[0] = hitBoxes[k] + newX;
                        if (dy > 0) {
                            scratchPos[1] -= dy;
                        }
                        if (dx > 0) {
                            scratchPos[0] -= dx;
                        }
                        if (overlaps(box[0] + baseX, box[1] + baseY, box[2], box[3], scratchPos[0], scratchPos[1], scratchPos[2], scratchPos[3])) {
                            anchorOfRow(row);
                            final int landX = scratchPos[0];
                            final int landY = scratchPos[1];
                            final int halfWidth = box[2] >> 1;
                            final int offset = newX - (box[0] + baseX + halfWidth);
                            if (platform.lastFrame == 2 && (offset >= 0 && platform.direction < 0 || offset < 0 && platform.direction >= 0)) {
                                flipRow(row);
                            }
                            final int accuracy = Math.abs(offset) * 100 / halfWidth;
                            final int tolerance = 85 + Math.abs(player.angle) * 30 / state[2];
                            int quality = 0;
                            int kind = 2;
                            int tilt = tiltAmplitude;
                            screenToWorld(0, landY);
                            player.y = Math.min(player.y, scratchPos[1]);
                            playerToScreen();
                            pathPoints[5] = scratchPos[0] - landX;
                            pathPoints[6] = scratchPos[1] - landY;
                            state[17] = 100;
                            if (accuracy < tolerance && ahead != 0) {
                                if (accuracy < 15 + Math.abs(player.angle) * 75 / state[2]) {
                                    if (row != rowBytes.length - 1) {
                                        collisionTimer = 6000;
                                        DCTriangle.vibrate(-1);
                                        bigSprites[2].setSequence(0, false);
                                        tilt = Math.max(tilt - 15, 0);
                                        if (BoardScreen.requestHint(1)) {
                                            openDialog(null, 48, null, 2);
                                        }
                                    }
                                    if (hasPowerup() && mode != 45) {
                                        addPowerup();
                                    }
                                    quality = 2;
                                    kind = 3;
                                }
                                else {
                                    tilt = Math.min(tilt + (accelEnd >> 13), state[2]);
                                    quality = 1;
                                    kind = 3;
                                }
                            }
                            else {
                                tilt = Math.min(tilt + (accelStart >> 13), state[2]);
                            }
                            landingEffect.setSequence(quality, false);
                            landingEffect.x = landX;
                            landingEffect.y = landY;
                            landingEffect.timer = 0;
                            state[24] = Math.max(state[24], 1);
                            if (ahead != 0) {
                                stats[quality]++;
                                if (collisionTimer > 0) {
                                    comboCount += ahead;
                                    bigSprites[0].x = landX;
                                    bigSprites[0].y = landY;
                                    flashTimer = 0;
                                }
                                int points = kind + comboCount << 7;
                                if (state[8] > 1 && ahead != 0) {
                                    points = points * 250 / 100;
                                }
                                int gained = points * state[1] / 100;
                                if (mode != 45 && row == rowBytes.length - 1 && state[24] < state[25]) {
                                    gained += (progress + gained) * 5 / 100;
                                    if (mode != 45) {
                                        showMessage(8);
                                        state[4] = 6;
                                    }
                                }
                                spawnUnit(quality, gained);
                                progress += gained;
                                int steps = ahead;
                                while (--steps >= 0) {
                                    currentRow++;
                                    triggerEvent();
                                }
                                if (row == rowBytes.length - 1) {
                                    DCTriangle.vibrate(-1);
                                    tilt = 0;
                                    updateSoftKeys();
                                }
                            }
                            startScroll(-1, row);
                            state[8] = 0;
                            if (rowBytes[row][4] == 1 && state[9] == 0) {
                                addPowerup();
                            }
                            swingTilt(tilt, true);
                            player.lastSequence = 0;
                            gameTimer = 400;
                            final AnimatedSprite landed = rows[currentRow];
                            landed.lastSequence = 1;
                            refreshSprite(landed);
                            if (ahead != 0 && landed.lastFrame == 3) {
                                // pick the swing phase that keeps the platform closest to where it was
                                final int targetX = landed.x;
                                int from = 192;
                                if (landed.direction == -1) {
                                    from = 64;
                                }
                                int bestDistance = Integer.MAX_VALUE;
                                int best = -1;
                                int step = from + 128;
                                while (--step >= from) {
                                    landed.timer = step * 3200;
                                    updateRow(currentRow, 0, 0);
                                    final int gap = Math.abs(targetX - landed.x);
                                    if (gap < bestDistance) {
                                        bestDistance = gap;
                                        best = step;
                                    }
                                }
                                landed.timer = best * 3200;
                                updateRow(currentRow, 0, 0);
                            }
                            return 1;
                        }
                    }
                }
                screenToWorld(0, groundY);
                if (player.y >= scratchPos[1]) {
                    DCTriangle.vibrate(-1);
                    bonus = 500;
                    stats[3]++;
                    if (mode == 45) {
                        stats[3] = 3;
                    }
                    if (stats[3] == 3) {
                        marker.setSequence(0, false);
                        playerToScreen();
                        marker.x = scratchPos[0];
                        marker.y = rowTop(currentRow);
                    }
                    final int savedOffset = offsetAdjust;
                    offsetAdjust = 0;
                    advanceScroll(0);
                    waitTimer = 1;
                    updateRows(0);
                    waitTimer = 2;
                    offsetAdjust = savedOffset;
                    advanceScroll(0);
                    player.lastSequence = 2;
                    initStage();
                    startScroll(-1, currentRow);
                }
            }
        }
        return delta - used;
    }

    private static final void playerToScreen() {
        scratchPos[0] = player.x * 23 / 139264;
        scratchPos[1] = player.y * 23 / 139264;
    }

    private static final void screenToWorld(final int x, final int y) {
        scratchPos[0] = x * 139264 / 23;
        scratchPos[1] = y * 139264 / 23;
    }

    private static final void addPowerup() {
        state[9] = Math.min(state[9] + 1, 99);
        overlayB.setSequence(0, false);
        overlayB.timer = 0;
    }

    private static final void showMessage(final int id) {
        state[6] = 3000;
        state[5] = id;
    }

    private static final boolean triggerEvent() {
        int index = eventData.length;
        while (--index >= 0 && currentRow != (eventData[index][3] & 0xff)) {}
        if (index != -1) {
            final byte type = eventData[index][0];
            state[4] = type;
            final byte[] event = eventData[index];
            showMessage(event[1]);
            if (type != 5) {
                final int first = event[4] & 0xff;
                final int second = event[5] & 0xff;
                if (type == 0) {
                    initWheels(first);
                }
                else if (type == 1) {
                    initRings();
                }
                else if (type == 2) {
                    accelStart = accelStart * first / 100;
                    accelEnd = accelEnd * first / 100;
                    state[2] = Math.min(state[2] + 9, 32);
                }
                else if (type == 3) {
                    int speedPercent = first;
                    if (effectCounts[3] > 0) {
                        speedPercent = 100 + Math.max(1, (speedPercent - 100) / (effectCounts[3] + 1));
                    }
                    speedBase = speedBase * speedPercent / 100;
                    int gainPercent = second;
                    if (effectCounts[3] > 0) {
                        gainPercent = 100 + Math.max(1, (gainPercent - 100) / (effectCounts[3] + 1));
                    }
                    gain = gain * gainPercent / 100;
                }
                effectCounts[type]++;
                return true;
            }
        }
        return false;
    }

    private static final void finishCombo() {
        collisionTimer = 0;
        bestCombo = Math.max(bestCombo, comboCount);
        comboCount = 0;
        bigSprites[2].finished = true;
    }

    private static final boolean hasPowerup() {
        return BoardScreen.completedStages > 0 || mode == 45;
    }

    private static final void jump() {
        final int jumps = state[8];
        if ((jumps == 0 || hasPowerup() && state[9] != 0 && pathPoints[0] + 10030 * pathPoints[3] / 1000 >= pathPoints[0] * 90 / 100)
                && (jumps == 0 && isActiveStage(currentRow) || jumps >= 1) && currentRow != rowBytes.length - 1 && state[17] <= 0) {
            int velocity = -3927;
            final AnimatedSprite platform = rows[currentRow];
            final int type = platform.lastFrame;
            if (type == 1) {
                velocity = -4437;
            }
            else if (type == 2) {
                velocity = -3655;
            }
            else if (type == 3) {
                velocity = -3740;
                flipRow(currentRow);
            }
            player.lastSequence = 1;
            if (state[8] == 0) {
                final int[] start = pathTable2[platform.lastFrame][platform.getSequence()][0];
                computeAnchor(platform);
                screenToWorld(scratchPos[0], scratchPos[1]);
                player.x = scratchPos[0] + start[0];
                player.y = scratchPos[1] + start[1];
            }
            else {
                velocity = velocity * 90 / 100;
                state[9]--;
                overlayA.setSequence(tiltToIndex(overlayA.getSequenceCount()), false);
            }
            state[8]++;
            pathPoints[2] = player.x;
            pathPoints[1] = player.y;
            pathPoints[3] = 0;
            pathPoints[0] = velocity;
            platform.lastSequence = 2;
            refreshSprite(platform);
            final int scale = 4194304 / player.getSequenceLength();
            final int drift = (-(player.getSequenceLength() >> 1) + player.getFrame()) * scale >> 16;
            pathPoints[4] = drift * 5950 >> 8;
            if (state[4] == 0) {
                int wind = 9 * effectCounts[0] * 5950 >> 8;
                if (wheelsLeft[0].direction < 0) {
                    wind = -wind;
                }
                pathPoints[4] += wind;
            }
            startScroll(-1, currentRow + 1);
            menuPending = true;
        }
    }

    private static final void updateRows(final int delta) {
        updateVisible();
        for (int row = highRow; row >= firstVisibleRow; row--) {
            // waitTimer 1 is the single frame movePlayer sets on a miss. Then only the current row
            // is posed, ahead by a speed-based preview, to work out where the player will
            // reappear.
            if (waitTimer != 1) {
                final byte template = rowBytes[row][0];
                final AnimatedSprite[] decor = rowSprites[template];
                if (decor.length > 0 && decor[0].timer != distance) {
                    decor[0].timer = distance;
                    advanceAll(decor, delta);
                }
                updateRow(row, delta, 0);
            }
            else if (row == currentRow) {
                anchorOfRow(row);
                updateRow(row, 0, Math.max(1, 1300 * rowSpeed(row)));
                lastPivot = scratchPos[1];
                screenToWorld(scratchPos[0], 0);
                player.x = scratchPos[0];
            }
        }
    }

    private static final void flipRow(final int row) {
        final AnimatedSprite platform = rows[row];
        final int index = angleIndex(platform.timer) >> 8 & 0xff;
        final int quarter = index & 0x3f;
        int step;
        if (index >= 128 && index < 192 || index < 64) {
            step = (63 - quarter << 1) + 1;
        }
        else {
            step = (-quarter << 1) - 1;
        }
        platform.timer += step * 3200;
        updateRows(0);
    }

    private static final int angleIndex(final int value) {
        return (value << 8) / 3200;
    }

    private static final void layoutRows() {
        int y = rowCountTotal * 23;
        int row = 0;
        while (row < rows.length) {
            if (rows[row].lastFrame == 2) {
                rows[row].y = y - rowHeight(row);
            }
            else {
                rows[row].y = y - 9;
            }
            y -= rowHeight(row++);
        }
    }

    // moves a row's platform; with a non-zero preview offset only the anchor is computed and the sprite is restored
    private static final void updateRow(final int row, final int delta, final int preview) {
        final AnimatedSprite platform = rows[row];
        final int type = platform.lastFrame;
        final boolean last = row == rowBytes.length - 1;
        if (preview == 0) {
            platform.timer += delta * rowSpeed(row);
            if (!last) {
                while (platform.timer < 0) {
                    platform.timer += 819200;
                }
                platform.timer %= 819200;
            }
        }
        int swing = platform.timer + preview;
        final int savedX = platform.x;
        final int savedY = platform.y;
        final int savedAngle = platform.angle;
        final int savedDirection = platform.direction;
        final int savedOffset = platform.frameOffset;
        final int savedFrame = platform.frameIndex;
        final int savedTime = platform.elapsed;
        final int savedSequence = platform.currentSequence;
        int direction = 1;
        if (last) {
            swing = rowBytes[row][3] * 3200;
        }
        int amplitude = 97;
        if (mode == 45) {
            amplitude = 92;
            if (row > currentRow && platform.lastFrame == 3) {
                amplitude = 57;
            }
        }
        final int index = angleIndex(swing);
        int x = rowX(row) + (sineValue(index) * amplitude >> 10);
        if (last) {
            x += platform.timer * 23 / 128000;
            if (currentRow == row && platform.x - state[23] >= screenWidth + platform.getLeft()) {
                platform.x = x;
                movePlayer(0);
                finishLevel();
            }
        }
        else {
            direction = index & 0xff00;
            if (direction >= 16384 && direction < 49152) {
                direction = -1;
            }
        }
        final boolean active = isActiveStage(row);
        if (type == 2) {
            int target = 0;
            if (active) {
                target = player.angle * 10;
            }
            if (platform.angle < target) {
                platform.angle = Math.min(platform.angle + delta, target);
            }
            else {
                platform.angle = Math.max(platform.angle - delta, target);
            }
        }
        platform.x = x;
        if (!platform.isLooping()) {
            if (platform.isFinished()) {
                resetSprite(platform);
            }
        }
        else if (active) {
            platform.lastSequence = 1;
        }
        platform.direction = direction;
        if (!refreshSprite(platform)) {
            platform.advance(delta);
        }
        if (preview != 0) {
            anchorOfRow(row);
            platform.x = savedX;
            platform.y = savedY;
            platform.angle = savedAngle;
            platform.direction = savedDirection;
            platform.frameOffset = savedOffset;
            platform.frameIndex = savedFrame;
            platform.elapsed = savedTime;
            platform.currentSequence = savedSequence;
        }
    }

    public static final int finalScore() {
        if (phase == 6) {
            return (progress >> 7) + timeBonus();
        }
        return -1;
    }

    private static final int timeBonus() {
        if (currentRow < rowBytes.length - 1) {
            return 0;
        }
        return Math.max(0, state[25] - state[24]) / 1000 * 256 >> 7;
    }

    private static final void showResults() {
        phase = 6;
        DCTriangle.navigateTo(5, 0);
        final int total = finalScore();
        phase = 1;
        final int seconds = state[24] / 1000;
        final String[] values = { Integer.toString(total), Integer.toString(currentRow), Integer.toString(bestCombo), Integer.toString(stats[0]),
                Integer.toString(stats[1]), Integer.toString(stats[2]), Integer.toString(seconds / 60),
                Integer.toString(seconds % 60 / 10), Integer.toString(seconds % 10), Integer.toString(timeBonus()) };
        int rank = -1;
        final int[] ranks = { 0, 69, 130, 68, 190, 67, 260, 66, 340, 65, 450, 64, 570, 63, 720, 62, 900, 61, 1110, 60 };
        for (int i = 0; i < ranks.length; i += 2) {
            if (total >= ranks[i]) {
                rank = ranks[i | 1];
            }
        }
        if (currentRow == rowBytes.length - 1) {
            openDialogWithTitle(null, rank, 58, values, 2);
        }
        else {
            openDialogWithTitle(null, rank, 59, values, 2);
        }
        setPhase(1);
    }

    private static final void finishLevel() {
        if (mode == 45) {
            if (currentRow == rowBytes.length - 1) {
                openDialog(null, 132, null, 2);
            }
            else {
                openDialog(null, 131, null, 1);
            }
            setPhase(7);
        }
        else if (phase != 4) {
            finishCombo();
            final AnimatedSprite goal = rows[rowBytes.length - 1];
            goal.x = screenWidth + goal.getLeft() + state[23];
            totals[0] += stats[0];
            totals[1] += stats[1];
            totals[2] += stats[2];
            bestRows = Math.max(bestRows, bestCombo);
            totalTime += distance;
            moveUnits(65535);
            setHud(1, true);
            setPhase(4);
        }
    }

    private static final void setHud(final int sequence, final boolean loop) {
        hud[0].setSequence(sequence, loop);
        hud[2].setSequence(0, true);
        hud[1].setSequence(0, true);
    }

    private static final void swingTilt(final int tilt, final boolean match) {
        int period = Math.max(tiltAmplitude << 2, 1);
        int position = Math.abs(period * (player.timer >> 8) / 2900) % period;
        final int clamped = Math.max(Math.min(tilt, state[2]), -state[2]);
        if (match && clamped != tiltAmplitude) {
            int bestGap = Integer.MAX_VALUE;
            final int start = position / Math.max(tiltAmplitude, 1) * clamped;
            for (int candidate = start; candidate < start + clamped; candidate++) {
                final int gap = Math.abs(player.angle - wrapTilt(clamped, candidate));
                if (gap < bestGap) {
                    bestGap = gap;
                    position = candidate;
                }
            }
            period = Math.max(clamped << 2, 1);
            player.timer = (position * 2900 << 8) / period;
        }
        final int current = Math.abs(period * (player.timer >> 8) / 2900) % period;
        tiltAmplitude = clamped;
        player.angle = wrapTilt(tiltAmplitude, current);
        player.setFrame(tiltToIndex(player.getSequenceLength()));
    }

    // triangle wave between -limit and limit
    private static int wrapTilt(final int limit, int position) {
        if (position >= limit) {
            if (position >= limit * 3) {
                position = -limit + (position - limit * 3);
            }
            else {
                position = limit - (position - limit);
            }
        }
        return Math.max(-limit, Math.min(position, limit));
    }

    private static final int tiltToIndex(final int count) {
        return (player.angle + 32) * count / 65;
    }

    private static final boolean refreshSprite(final AnimatedSprite sprite) {
        int sequence = 0;
        boolean loop = true;
        final int status = sprite.lastSequence;
        if (status == 0) {
            sequence = 2;
        }
        else if (status == 2) {
            sequence = 4;
            loop = false;
        }
        if (sprite.direction >= 0) {
            sequence |= 1;
        }
        if (sprite.lastFrame == 4) {
            sequence >>= 1;
        }
        if (sequence != sprite.getSequence()) {
            sprite.setSequence(sequence, loop);
            return true;
        }
        return false;
    }

    public static final void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(3609876);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    public static final void drawPopup(final Graphics graphics) {
        if (popupState > 1) {
            final int width = popupSizes[0] * popupState / 500;
            final int height = popupSizes[1] * popupState / 500;
            final int area = screenHeight;
            final int top = popupOffset() - GameResources.getSoftKeyBarHeight() >> 1;
            drawPanel(graphics, screenWidth - width >> 1, top + (area - height >> 1), width, height);
            if (popupState == 500) {
                final int x = screenWidth - popup.getWidth() >> 1;
                final int y = top + (area - popup.getHeight() >> 1);
                popup.paint(graphics, x, y);
                popupCounter.paint(graphics, x, y + 2);
            }
        }
        dirty = false;
    }

    public static final void paint(final Graphics graphics) {
        if (tick < 100) {
            DCTriangle.drawBackground(graphics, true);
            TextRenderer.drawProgress(graphics, tick, false);
        }
        else {
            if (popupState == 0 || dirty) {
                final int top = state[14];
                final int left = state[23];
                final int viewX = left - state[18];
                final int viewY = top + state[19];
                if (backBuffer != null) {
                    drawCached(graphics, viewX, viewY);
                }
                else {
                    final int offsetX = -(viewX % 23);
                    int width = screenWidth - offsetX;
                    if (width % 23 != 0) {
                        width += 23;
                    }
                    final int offsetY = -(viewY % 23);
                    int height = screenHeight - offsetY;
                    if (height % 23 != 0) {
                        height += 23;
                    }
                    drawTiles(offsetX, offsetY, viewX / 23, viewY / 23, width / 23, height / 23, graphics);
                }
                if (mode == 45) {
                    int row = state[20];
                    final int rowLeft = columnX(row) + (230 - screenWidth);
                    int x = screenWidth - 230 - (state[23] - rowLeft);
                    int capX = x - 46;
                    final int rowY = rowTop(row) - state[14];
                    int remaining = rowHeight(row);
                    int steps = 0;
                    for (int y = rowY - 46; y > -46; y -= 46) {
                        drawBackground(graphics, y, x, 46, screenHeight);
                        x += 23;
                        steps++;
                        remaining -= 46;
                        if (remaining == 0) {
                            row++;
                            if (row < rowBytes.length) {
                                remaining = rowHeight(row);
                                x += (3 - steps) * 23;
                                steps = 0;
                            }
                            else {
                                remaining = 46;
                                x = screenWidth;
                            }
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int capRow = state[20];
                    int capY = rowY - tileImages[0].getHeight();
                    int parity = rowLeft / 23 - 2;
                    do {
                        if (capRow == 0 || rowHeight(capRow - 1) != 138) {
                            graphics.drawImage(tileImages[parity & 1], capX, capY, Graphics.TOP | Graphics.LEFT);
                        }
                        parity++;
                        capX += 23;
                        graphics.drawImage(tileImages[parity & 1], capX, capY, Graphics.TOP | Graphics.LEFT);
                        parity += 2;
                        capX += 46;
                        capY -= rowHeight(capRow++);
                    } while (capY > -tileImages[0].getHeight() && capRow < rowBytes.length);
                }
                else {
                    final int skyHeight = rowTop(rowBytes.length - 1) - 23 - state[14];
                    if (skyHeight > 0) {
                        drawBackground(graphics, 0, screenWidth, Math.min(screenHeight, skyHeight), skyHeight);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                drawRows(graphics);
                if (!landingEffect.finished) {
                    landingEffect.paint(graphics, landingEffect.x - left, landingEffect.y - top);
                }
                if (!marker.isFinished()) {
                    marker.paint(graphics, marker.x - left, marker.y - top);
                }
                if (collisionTimer > 0) {
                    final int frames = bigSprites[1].getSequenceLength();
                    bigSprites[1].setFrame(Math.min(frames - 1, frames - collisionTimer * frames / 6000));
                    playerToScreen();
                    drawRotated(graphics, bigSprites[1], scratchPos[0] - left, scratchPos[1] - top, player.angle);
                    if (!bigSprites[2].finished) {
                        bigSprites[2].paint(graphics, bigSprites[0].x - left, bigSprites[0].y - top);
                    }
                }
                if (mode != 45) {
                    drawEdges(graphics);
                }
                if (phase == 0) {
                    if (wheelEnabled[0]) {
                        drawWheels(graphics);
                    }
                    if (wheelEnabled[1]) {
                        drawRings(graphics);
                    }
                    if (flashTimer > 0 && flashTimer < 800 && comboCount > 1) {
                        drawCombo(graphics, bigSprites[0].x - left, bigSprites[0].y - top);
                    }
                }
                if (phase == 0) {
                    final ShadowFont font = fontNormal;
                    if (!menuPending) {
                        if (distance % 1000 >= 500) {
                            drawLines(graphics, messageLines, 0, screenHeight, font);
                        }
                    }
                    else if (state[6] > 0 && state[5] != 20 && state[6] % 1000 >= 500) {
                        drawLines(graphics, messages[state[5]], 0, screenHeight, font);
                    }
                }
                if (phase == 4) {
                    drawResults(graphics);
                }
                else {
                    playerToScreen();
                    drawHud(graphics, scratchPos[0] - left, scratchPos[1] - top);
                }
            }
            drawPopup(graphics);
        }
    }

    public static final void drawLines(final Graphics graphics, final String[] lines, final int top, final int height, final ShadowFont font) {
        int count = lines.length;
        final int lineHeight = font.getLineHeight();
        final int y = top + (height - lineHeight * count >> 1);
        while (--count >= 0) {
            font.drawText(graphics, lines[count], screenWidth >> 1, y + count * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static final void drawResults(final Graphics graphics) {
        final int centerX = screenWidth >> 1;
        final int centerY = screenHeight >> 1;
        endSprites[3].paint(graphics, centerX, centerY);
        final AnimatedSprite frame = endSprites[0];
        frame.paint(graphics, centerX, centerY);
        final int[] box = frame.findFrameRect(0);
        final int x = centerX + box[0];
        final int y = centerY + box[1];
        int line = hitLine();
        final int stars = grade();
        final int target = stars * (endSprites[4].getSequenceLength() / 6);
        final int shown = Math.max(Math.min((distance - 1000) * target / (line - 1000), target), 0);
        endSprites[4].setFrame(shown);
        endSprites[4].paint(graphics, x, y);
        if (distance <= line) {
            if (distance >= 1000) {
                endSprites[1].paint(graphics, x, y);
            }
        }
        else {
            endSprites[5 + stars].paint(graphics, x, y);
            endSprites[2].paint(graphics, x, y);
            final int elapsed = distance - line;
            final int value = progress >> 7;
            drawNumber(graphics, value, -1, x - (drawNumber(null, value, -1, 0, 0, 1) >> 1), y - 23 * elapsed / 2000, 1);
        }
        line -= 1000;
        final int savedScore = score;
        score = Math.max(savedScore - distance * savedScore / line, 0);
        drawHud(graphics, x, y);
        score = savedScore;
    }

    private static final void drawPlayer(final Graphics graphics) {
        final int left = state[23];
        final int top = state[14];
        playerToScreen();
        int x = scratchPos[0] - left;
        int y = scratchPos[1] - top;
        if (gameTimer > 0) {
            x += pathPoints[5] * gameTimer / 400;
            y += pathPoints[6] * gameTimer / 400;
        }
        player.paint(graphics, x, y);
        if (stats[3] > 0 && mode != 45) {
            player2.setFrame(0);
            drawRotated(graphics, player2, x, y, player.angle);
            if (stats[3] > 1) {
                player2.setFrame(1);
                drawRotated(graphics, player2, x, y, player.angle);
            }
        }
        if (!overlayA.isFinished()) {
            overlayA.paint(graphics, x, y);
        }
        if (!overlayB.isFinished()) {
            overlayB.paint(graphics, x, y - overlayB.timer * 23 / 500);
        }
    }

    // draws the line segments of the sprite's current frame rotated by angle
    private static final void drawRotated(final Graphics graphics, final AnimatedSprite sprite, final int x, final int y, final int angle) {
        final int sinA = sin(angle) * 23 / 17;
        final int cosA = cos(angle) * 23 / 17;
        final short[] data = sprite.getFrameData();
        int index = sprite.frameOffset + data[sprite.frameOffset] * 5;
        index++;
        int count = data[index];
        while (--count >= 0) {
            index++;
            index++;
            final int high = data[index] << 16;
            index++;
            graphics.setColor(high | data[index] & 0xffff);
            final int originX = sprite.getLeft();
            final int originY = sprite.getTop();
            index++;
            final int x1 = data[index] - originX;
            index++;
            final int y1 = data[index] - originY;
            index++;
            final int x2 = data[index] - originX;
            index++;
            final int y2 = data[index] - originY;
            graphics.drawLine((x1 * cosA - y1 * sinA >> 10) + x, (y1 * cosA + x1 * sinA >> 10) + y,
                    (x2 * cosA - y2 * sinA >> 10) + x, (y2 * cosA + x2 * sinA >> 10) + y);
        }
    }

    private static final int rowX(final int row) {
        if (mode == 45) {
            final int x = (rowWidthTotal - 13 - 12) * 23 + row * 69;
            if (row > currentRow && rows[row].lastFrame == 3) {
                return x + 161 - 57;
            }
            return x + 230 - 92;
        }
        return rowWidthTotal * 23 >> 1;
    }

    private static final void drawRows(final Graphics graphics) {
        updateVisible();
        final int top = state[14];
        final int left = state[23];
        int y = highY - top;
        final boolean standing = player.lastSequence == 0;
        int hits = 0;
        int row = highRow;
        while (row >= firstVisibleRow) {
            int depth = row << 8;
            final AnimatedSprite[] decor = rowSprites[rowBytes[row][0]];
            final int offsetX = columnX(row);
            int k = decor.length;
            while (--k >= 0) {
                final AnimatedSprite item = decor[k];
                final int itemX = offsetX + item.x - left;
                final int itemY = item.y + y;
                if (item.isVisible(graphics, itemX, itemY)) {
                    item.updateAndPaint(graphics, itemX, itemY, depth);
                    final int[] spot = item.findFrameRect(0);
                    if (spot != null) {
                        hitX[hits] = itemX + spot[0];
                        hitY[hits] = itemY + spot[1];
                        hits++;
                        hits = Math.min(hits, 64);
                    }
                }
                depth += 256;
            }
            int h = hits;
            while (--h >= 0) {
                meters[9].updateAndPaint(graphics, hitX[h], hitY[h], depth);
                depth += 256;
            }
            hits = 0;
            final AnimatedSprite platform = rows[row];
            final int type = platform.lastFrame;
            if (type == 2) {
                drawSwing(graphics, platform, true);
            }
            final boolean front = type == 3 || type == 4;
            if (standing && row == currentRow && !front) {
                drawPlayer(graphics);
            }
            final int bottom = y + rowHeight(row);
            computeAnchor(platform);
            if (type == 2) {
                scratchPos[1] = bottom - 9;
            }
            else {
                scratchPos[1] -= top;
            }
            tileSprites[type == 3 ? 1 : 0].paint(graphics, scratchPos[0] - left, scratchPos[1]);
            if (type == 2) {
                drawSwing(graphics, platform, false);
            }
            else {
                final int px = platform.x - left;
                final int py = platform.y - top;
                if (platform.lastSequence == 1 && (type == 0 || type == 1)) {
                    int meter = 1;
                    if (type == 0) {
                        if (platform.direction < 0) {
                            meter = 0;
                        }
                    }
                    else {
                        meter = 3;
                        if (platform.direction < 0) {
                            meter = 2;
                        }
                    }
                    if (meters[meter].isVisible(graphics, px, py)) {
                        meters[meter].paint(graphics, px, py);
                    }
                    platform.setFrame(tiltToIndex(platform.getSequenceLength()));
                }
                if (platform.isVisible(graphics, px, py)) {
                    platform.paint(graphics, px, py);
                }
            }
            if (row == currentRow && standing && front) {
                drawPlayer(graphics);
            }
            AnimatedSprite badge = null;
            if (row != 1 && row != rowBytes.length - 1 || row == currentRow) {
                if (rowBytes[row][4] == 1 && !isActiveStage(row)) {
                    badge = hud[4];
                }
            }
            else {
                badge = meters[8];
            }
            if (badge != null) {
                computeAnchor(platform);
                final int[] spot = platform.findFrameRect(0);
                badge.paint(graphics, scratchPos[0] + spot[0] - left, scratchPos[1] + spot[1] - top - 23);
            }
            final int done = row;
            row = done - 1;
            y += rowHeight(done);
        }
        if (!standing) {
            drawPlayer(graphics);
        }
    }

    public static final void fillWithImage(final Graphics graphics, final Image image, final int x, int y, final int width, final int height) {
        final int right = width + x;
        final int imageWidth = image.getWidth();
        final int bottom = height + y;
        for (; y < bottom; y += image.getHeight()) {
            for (int drawX = x; drawX < right; drawX += imageWidth) {
                graphics.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static final void drawEdges(final Graphics graphics) {
        final int goalY = rowTop(rowBytes.length - 1);
        final int edgeHeight = edgeSprites[0].getBottom();
        final int leftX = screenWidth - 253 >> 1;
        final int rightX = leftX + 253;
        int view = state[14];
        if (view > goalY) {
            view = goalY + (view - goalY << 1);
        }
        final int startY = goalY - view;
        int y = startY;
        if (y < 0) {
            y += -y / edgeHeight * edgeHeight;
        }
        for (; y < screenHeight; y += edgeHeight) {
            edgeSprites[0].paint(graphics, leftX, y);
            edgeSprites[1].paint(graphics, rightX, y);
        }
        if (leftX > 0 || rightX < screenWidth - 1) {
            final int margin = Math.max(leftX, screenWidth - 1 - rightX);
            int fillWidth = margin / 23 * 23;
            if (fillWidth != margin) {
                fillWidth += 23;
            }
            int fillY = startY;
            if (fillY < 0) {
                fillY += -fillY / 23 * 23;
            }
            final int rest = screenHeight - fillY;
            int fillHeight = rest / 23 * 23;
            if (fillHeight != rest) {
                fillHeight += 23;
            }
            final Image image = edgeImages[state[3]];
            fillWithImage(graphics, image, leftX - fillWidth, fillY, fillWidth, fillHeight);
            fillWithImage(graphics, image, rightX, fillY, fillWidth, fillHeight);
        }
    }

    private static final void initHud() {
        score = 0;
        laneStates = new short[32];
        laneOffsets = new byte[32];
        lanes = new byte[32];
        laneScore = new int[32];
        int i = 32;
        while (--i >= 0) {
            laneStates[i] = -32768;
        }
        markers = new AnimatedSprite[] { loadSpriteCached(589859), loadSpriteCached(589864), loadSpriteCached(589858) };
        final boolean full = mode != 45;
        hud = new AnimatedSprite[] { loadSpriteSet(new int[] { 589846, 655369 }), full ? loadSpriteCached(589851) : null, full ? loadSpriteCached(589857) : null, loadSpriteCached(589862),
                hasPowerup() ? loadSpriteCached(852035) : null };
    }

    private static final void buildTiles() {
        tiles = new Image[81];
        tiles[2] = edgeImages[state[3]];
        for (int group = 0; group < 16; group++) {
            if (loadedGroups[group]) {
                int index = group * 5;
                int frame = 0;
                while (frame < tileFrames[group].length) {
                    tiles[index++] = tileFrames[group][frame++];
                }
            }
        }
        loadedGroups = null;
    }

    private static final void drawSwing(final Graphics graphics, final AnimatedSprite platform, final boolean back) {
        final int left = state[23];
        final int top = state[14];
        computePivot(platform);
        final int pivotX = scratchPos[0] - left;
        final int pivotY = scratchPos[1] - top;
        if (back) {
            final int seatX = platform.x - left;
            final int seatY = platform.y - top;
            AnimatedSprite seat = meters[6];
            if (platform.lastSequence == 1) {
                seat = meters[4];
                if (platform.direction > 0) {
                    seat = meters[5];
                }
            }
            final int[] seatRight = seat.findFrameRect(2);
            final int seatRightX = seatX + seatRight[0];
            final int seatRightY = seatY + seatRight[1];
            final int[] seatLeft = seat.findFrameRect(1);
            final int seatLeftX = seatX + seatLeft[0];
            final int seatLeftY = seatY + seatLeft[1];
            final AnimatedSprite hook = meters[7];
            if (hook.isVisible(graphics, pivotX, pivotY)) {
                hook.paint(graphics, pivotX, pivotY);
            }
            final int[] hookFirst = hook.findFrameRect(2);
            final int hookFirstX = pivotX + hookFirst[0];
            final int hookFirstY = pivotY + hookFirst[1];
            final int[] hookSecond = hook.findFrameRect(3);
            final int hookSecondX = pivotX + hookSecond[0];
            final int hookSecondY = pivotY + hookSecond[1];
            drawRope(seatLeftX, seatLeftY, hookFirstX, hookFirstY, graphics);
            drawRope(seatRightX, seatRightY, hookSecondX, hookSecondY, graphics);
            if (seat.isVisible(graphics, seatX, seatY)) {
                seat.paint(graphics, seatX, seatY);
            }
        }
        else if (platform.isVisible(graphics, pivotX, pivotY)) {
            platform.paint(graphics, pivotX, pivotY);
        }
    }

    private static final void drawRope(final int x1, final int y1, final int x2, final int y2, final Graphics graphics) {
        int thickness = screenWidth / 176;
        int fromX = x1 - (thickness >> 1);
        int toX = x2 - (thickness >> 1);
        graphics.setColor(0);
        graphics.drawLine(fromX, y1, toX, y2);
        graphics.setColor(4465152);
        while (--thickness >= 0) {
            fromX++;
            toX++;
            graphics.drawLine(fromX, y1, toX, y2);
        }
    }

    public static final void openDialog(final AnimatedSprite icon, final int textId, final String[] values, final int buttons) {
        openDialogWithTitle(icon, -1, textId, values, buttons);
    }

    public static final void openDialogWithTitle(final AnimatedSprite icon, final int titleId, final int textId, final String[] values, final int buttons) {
        if (popupState != 0) {
            return;
        }
        DCTriangle.beginTransition();
        popup = new TextRenderer();
        popup.setPosition(2, 3, 3);
        popup.setFont(fontSmall);
        popupLines = values;
        int item = 0;
        popupSource = icon;
        if (popupSource != null) {
            popup.addSpriteItem(item++, 1, "\\n", icon, -1);
        }
        popupSizes[2] = titleId;
        if (titleId != -1) {
            popup.addItem(item++, 1, GameResources.getText(titleId), (Image[]) null, -1);
        }
        popupSizes[3] = textId;
        if (textId != -1) {
            String text = GameResources.getText(textId);
            if (values != null) {
                text = GameResources.formatString(text, values);
            }
            popup.addItem(item, 1, text, (Image[]) null, -1);
        }
        popupSizes[4] = buttons;
        final int border = borderSize();
        final int padding = paddingSize();
        popupSizes[0] = fitPopupSize(screenWidth * 90 / 100);
        final int reserved = GameResources.getSoftKeyBarHeight() + popupOffset();
        popupSizes[1] = fitPopupSize(screenHeight * 80 / 100 - reserved);
        final int inset = border + (padding << 1) << 1;
        popup.setSize(popupSizes[0] - inset, popupSizes[1] - inset);
        popupState = Math.max(1, popupState);
        popup.layout();
        dirty = true;
        if (buttons == 2) {
            popupCounter.setSequence(0, false);
        }
        else if (buttons == 1) {
            popupCounter.setSequence(1, false);
        }
        else {
            popupCounter.setSequence(rng(2), false);
        }
        setPopupSound(-1);
        GameResources.flushCache();
        DCTriangle.resetTimer();
    }

    public static final void setPopupSound(final int id) {
        popupSizes[5] = id;
    }

    private static final int popupOffset() {
        return popupCounter.getBottom() - TextRenderer.borderSprites[0].getBottom() - 4;
    }

    private static final int fitPopupSize(final int size) {
        final int border = borderSize();
        final int padding = paddingSize();
        final int base = (border << 2) + padding * 3;
        final int step = (border << 2) + padding * 3;
        return (size - padding * 3 - base) / step * step + base + (padding << 1);
    }

    public static final void closeDialog() {
        popupState = 0;
        popup = null;
        popupLines = null;
        popupSource = null;
        setPopupSound(-1);
        dirty = true;
    }

    public static final int borderSize() {
        return Math.max(Math.min(screenHeight, screenWidth) / 88, 1);
    }

    private static final int paddingSize() {
        return Math.max(Math.min(screenHeight, screenWidth) / 176, 1);
    }

    private static final void loadGroup(final int group) {
        int frame = 0;
        final int resource = (new int[] { 720919, 720921, 720905, 720907, 720909, 720911, 720913, 720915, 720917, 720925, 720926,
                720927, 720928, 720929, 720930, 720931 })[group];
        if (tileFrames == null) {
            tileFrames = new Image[16][];
        }
        if (!AnimatedSprite.alwaysTrue) {
            groupImages = new Image[16];
            final Image sheet = AnimatedSprite.loadSpriteImage(resource);
            groupImages[group] = sheet;
            tileFrames[group] = new Image[sheet.getWidth() / 23 * (sheet.getHeight() / 23)];
            for (int y = 0; y < sheet.getHeight(); y += 23) {
                for (int x = 0; x < sheet.getWidth(); x += 23) {
                    tileFrames[group][frame] = Image.createImage(23, 23);
                    tileFrames[group][frame].getGraphics().drawImage(sheet, -x, -y, Graphics.TOP | Graphics.LEFT);
                    AnimatedSprite.setImage(tileFrames[group][frame]);
                    frame++;
                }
            }
        }
        else {
            final byte[] header = GameResources.loadResource(resource);
            final int dataId = header[1] << 24 | header[2] << 16 | header[3] << 8 | header[4] & 0xff;
            final int[] palette = AnimatedSprite.palettes[header[5] & 0x7ff];
            final byte[] pixels = GameResources.loadResource(dataId);
            final int width = pixels[0] << 8 | pixels[1] & 0xff;
            final int height = pixels[2] << 8 | pixels[3] & 0xff;
            tileFrames[group] = new Image[width / 23 * (height / 23)];
            final byte[] block = new byte[529];
            for (int y = 0; y < height; y += 23) {
                for (int x = 0; x < width; x += 23) {
                    int line = 23;
                    while (--line >= 0) {
                        System.arraycopy(pixels, 12 + (y + line) * width + x, block, line * 23, 23);
                    }
                    final byte[] imageData = AnimatedSprite.encodePng(palette, block, 23, 23, -1, 0, 0, 1);
                    tileFrames[group][frame] = Image.createImage(imageData, 0, imageData.length);
                    AnimatedSprite.setImage(tileFrames[group][frame]);
                    frame++;
                }
            }
        }
    }

    public static final void advanceAll(final AnimatedSprite[] list, final int delta) {
        int i = list.length;
        while (--i >= 0) {
            if (list[i] != null) {
                list[i].advance(delta);
            }
        }
    }

    public static final void keyPressed(final int keyCode, final int type) {
        if (tick >= 100) {
            final int key = GameResources.getGameKey(keyCode);
            boolean fire = type == 0 && key == Canvas.KEY_NUM5;
            boolean back = false;
            if (type == 3) {
                final int softKey = GameResources.getSoftKeyRole(keyCode);
                fire |= softKey == 0;
                back = softKey == 2;
            }
            if (popupState != 0) {
                if (popupState == 500) {
                    popup.setFocus(keyCode, type);
                    if (fire || back) {
                        BoardScreen.takeHint();
                        closeDialog();
                        if (phase == 7) {
                            showResults();
                        }
                        else if (phase == 1) {
                            if (fire) {
                                resetAll();
                            }
                            else {
                                DCTriangle.openScreen(3);
                            }
                        }
                        else if (phase == 3) {
                            if (back) {
                                BoardScreen.gameMode = 4;
                                BoardScreen.reset();
                                DCTriangle.gameMode = 1;
                            }
                            else {
                                resetAll();
                            }
                        }
                        else {
                            updateSoftKeys();
                        }
                    }
                }
                else if (fire) {
                    growPopup(500);
                }
            }
            else if (phase == 0) {
                if (fire) {
                    if (currentRow == rowBytes.length - 1) {
                        updateRows(65535);
                    }
                    else {
                        jump();
                    }
                }
                else if (back) {
                    DCTriangle.pauseGame();
                }
                else if (DCTriangle.cheat && type == 0) {
                    if (mode == 45) {
                        if (key == Canvas.KEY_STAR) {
                            final int limit = Math.min(rowBytes.length - 1, currentRow + 10);
                            for (int row = currentRow; row < limit; row++) {
                                currentRow++;
                                triggerEvent();
                                updateCounter();
                            }
                            state[20] = currentRow;
                            dirty = true;
                            startScroll(currentRow, currentRow);
                        }
                        else if (key == Canvas.KEY_POUND) {
                            progress += 12800;
                        }
                    }
                    else {
                        if (key == Canvas.KEY_STAR) {
                            score = maxScores[mode];
                        }
                        else {
                            if (key != Canvas.KEY_POUND) {
                                return;
                            }
                            score = maxScores[mode] >> 1;
                        }
                        progress = score;
                        state[7] = Math.max(state[7], 1);
                        finishLevel();
                    }
                }
            }
            else if (phase == 5) {
                if (fire) {
                    advanceScroll(16777215);
                }
            }
            else if (phase == 4 && fire) {
                goToBoard();
            }
        }
    }

    // draws the combo counter from the rectangles of the digit sprite; returns its width
    private static final int drawCombo(final Graphics graphics, int x, int y) {
        int width = 0;
        final AnimatedSprite digits = bigSprites[0];
        int divisor = 10;
        int value = Math.min(comboCount, 99);
        if (value >= 10) {
            divisor = 100;
        }
        final int scale = 1385 - flashTimer * 1385 / 800;
        if (graphics != null) {
            final int fade = 800 - flashTimer;
            final int red = 255 * flashTimer + 255 * fade;
            final int green = 255 * flashTimer + 255 * fade;
            final int blue = 0 * flashTimer + 255 * fade;
            graphics.setColor(red / 800 << 16 | green / 800 << 8 | blue / 800);
            x -= drawCombo(null, 0, 0) >> 1;
            y -= digits.getBottom() * scale >> 8 >> 1;
        }
        boolean first = true;
        do {
            int right = 0;
            int digit = value / divisor;
            value -= digit * divisor;
            if (first) {
                digit = 10;
                first = false;
            }
            digits.setFrame(digit);
            final short[] data = digits.getFrameData();
            final int baseY = y - digits.getTop();
            int index = digits.frameOffset + data[digits.frameOffset] * 5;
            index++;
            int count = data[index];
            while (--count >= 0) {
                index += 3;
                index++;
                final short rectX = data[index];
                index++;
                final short rectY = data[index];
                index++;
                final int x2 = (rectX + data[index]) * scale >> 8;
                index++;
                final int y2 = (rectY + data[index]) * scale >> 8;
                final int x1 = rectX * scale >> 8;
                right = Math.max(right, x2);
                if (graphics != null) {
                    final int y1 = rectY * scale >> 8;
                    graphics.fillRect(x + x1, baseY + y1, x2 - x1, y2 - y1);
                }
            }
            final int advance = right + (scale >> 8);
            x += advance;
            width += advance;
            divisor /= 10;
        } while (divisor > 0);
        return width - (scale >> 13);
    }

    private static final void goToBoard() {
        if (mode != 45 && BoardScreen.requestHint(4)) {
            openDialog(null, 49, null, 2);
        }
        else {
            BoardScreen.currentTile |= grade() << 4;
            progress = Math.min(progress >> 7, 32767);
            BoardScreen.lastScore = progress;
            BoardScreen.gameMode = 10;
            BoardScreen.stateLoaded = true;
            BoardScreen.extraFlags = state[9];
            BoardScreen.selectMode = 0;
            BoardScreen.reset();
            DCTriangle.gameMode = 1;
        }
    }

    public static final void clearImage() {
        backBuffer = null;
    }

    // the board's music waits while it is paused or not active
    public static final void setActive(final boolean active) {
        paused = !active;
    }

    public static final void setPaused(final boolean pause) {
        paused = pause;
    }

    public static final boolean isInputLocked() {
        return paused;
    }

    public static final void resume() {
        if (tick < 100) {
            tick = 0;
        }
        else {
            DCTriangle.playSound(65542, -1);
            initBuffer(false);
            update(0);
            updateSoftKeys();
        }
    }

    private static final void resetSprite(final AnimatedSprite sprite) {
        sprite.lastSequence = 0;
        refreshSprite(sprite);
        sprite.advance(rng(2000));
    }

    private static final void addRowSprite(final int type, final int x, final int y, final int template) {
        final AnimatedSprite sprite = new AnimatedSprite();
        sprite.lastFrame = type;
        sprite.x = x;
        sprite.y = y;
        final int length = rowSprites[template].length;
        final AnimatedSprite[] grown = new AnimatedSprite[length + 1];
        System.arraycopy(rowSprites[template], 0, grown, 0, length);
        grown[length] = sprite;
        rowSprites[template] = grown;
    }

    private static final void relinkSprites() {
        final int[] ids = { -1, 1179693, 1179680, 1179687, 1179691, 1179689, 1179703, 1179705, 1179707, 1179695, 1179702,
                1179711, 1179709, 1245197, 1245199, 1245201 };
        int template = rowSprites.length;
        while (--template >= 0) {
            if (rowSprites[template] != null) {
                int k = rowSprites[template].length;
                while (--k >= 0) {
                    final AnimatedSprite placeholder = rowSprites[template][k];
                    final int type = placeholder.lastFrame;
                    final int x = placeholder.x;
                    final int y = placeholder.y;
                    final AnimatedSprite sprite = loadSpriteCached(ids[type]);
                    sprite.lastFrame = type;
                    sprite.x = x;
                    sprite.y = y;
                    rowSprites[template][k] = sprite;
                }
            }
        }
    }

    // linear congruential generator, returns a value in [0, range)
    public static final int rng(final int range) {
        seed = -1644122275 * seed - 1644122275;
        return range * (seed & 0xffff) >>> 16;
    }

    private static final boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    public static final void growPopup(final int delta) {
        final int previous = popupState;
        popupState = Math.min(previous + delta, 500);
        if (popupState == 500) {
            popup.advance(delta);
            popupCounter.advance(delta);
            if (popupCounter.isFinished()) {
                popupCounter.setSequence(2, true);
            }
            if (previous < 500) {
                playPopupSound();
                if (DCTriangle.gameMode == 1) {
                    BoardScreen.updateSoftKeys();
                }
                else {
                    updateSoftKeys();
                }
            }
        }
    }

    public static final boolean playPopupSound() {
        if (popupSizes[5] != -1) {
            if (popupState == 500) {
                DCTriangle.playSound(-1, 1);
                DCTriangle.playSound(popupSizes[5], 1);
            }
            return true;
        }
        return false;
    }

    private static final void initStage() {
        flashTimer = 800;
        state[8] = 0;
        finishCombo();
        swingTilt(0, false);
        movePlayer(0);
    }

    private static final boolean isActiveStage(final int row) {
        return row == currentRow && player.lastSequence == 0;
    }

    public static final void loadLevel(final byte[] data, final int levelMode) {
        mode = levelMode;
        state = new int[26];
        int templateCount = data[0];
        final int pos = 1;
        rowData = new byte[templateCount][];
        rowSprites = new AnimatedSprite[templateCount][0];
        loadedGroups = new boolean[16];
        final boolean[] used = new boolean[templateCount];
        if (maxScores == null) {
            maxScores = new int[templateCount];
        }
        int offset = pos + (data[pos + 3] & 0xff | (data[pos + 2] & 0xff) << 8 | (data[pos + 1] & 0xff) << 16 | (data[pos] & 0xff) << 24);
        offset += 4;
        for (int template = 0; template < templateCount; template++) {
            final int size = data[offset++] * data[offset++];
            rowData[template] = new byte[size];
            for (int i = 0; i < size; i++) {
                rowData[template][i] = data[offset++];
            }
            final boolean current = template == mode;
            int group = template - 38 + 2;
            if (template == 45) {
                group = 1;
            }
            int entries = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
            while (--entries >= 0) {
                final byte kind = data[offset++];
                switch (kind) {
                    case 0:
                        {
                            scratchPos[0] = data[offset++];
                            scratchPos[1] = data[offset++];
                            scratchPos[2] = data[offset++];
                            scratchPos[0] = scratchPos[BoardScreen.currentStage];
                            final int speedPercent = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
                            final int scorePercent = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
                            scratchPos[1] = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
                            if (current) {
                                state[2] = (scratchPos[0] << 8) / 360;
                                state[0] = speedPercent;
                                state[1] = scorePercent;
                                state[25] = scratchPos[1] * 1000;
                                state[3] = 2;
                                if (group != 2 && group != 5) {
                                    if (group == 3 || group == 7 || group == 8) {
                                        state[3] = 1;
                                    }
                                }
                                else {
                                    state[3] = 0;
                                }
                            }
                            final byte rowCount = data[offset++];
                            maxScores[template] = rowCount * 384 * speedPercent / 100 * scorePercent / 100;
                            if (current) {
                                rowBytes = new byte[rowCount][5];
                            }
                            for (int row = 0; row < rowCount; row++) {
                                final byte rowTemplate = data[offset++];
                                final byte type = data[offset++];
                                final byte angle = data[offset++];
                                final boolean mirrored = data[offset++] != 0;
                                if (current) {
                                    int tileGroup = group;
                                    if (mode != 45) {
                                        if (row >= rowCount - 5) {
                                            tileGroup += 7;
                                        }
                                        if (row == rowCount - 1) {
                                            tileGroup = 0;
                                        }
                                    }
                                    loadedGroups[tileGroup] = true;
                                    used[rowTemplate] = true;
                                    rowBytes[row][1] = (byte) tileGroup;
                                    rowBytes[row][0] = rowTemplate;
                                    rowBytes[row][2] = type;
                                    int startAngle = (angle & 0x7f) + 64;
                                    if (mirrored) {
                                        final int quarter = startAngle & 0x3f;
                                        if (startAngle < 128) {
                                            startAngle -= (quarter << 1) + 1;
                                        }
                                        else {
                                            startAngle += (63 - quarter << 1) + 1;
                                        }
                                    }
                                    rowBytes[row][3] = (byte) startAngle;
                                }
                            }
                            for (int level = 0; level < 3; level++) {
                                final byte eventCount = data[offset++];
                                boolean chosen = level == BoardScreen.currentStage;
                                if (mode == 45) {
                                    chosen = level == 0;
                                }
                                if (chosen) {
                                    chosen = current;
                                    if (chosen) {
                                        eventData = new byte[eventCount][6];
                                    }
                                }
                                for (int event = 0; event < eventCount; event++) {
                                    int k = 0;
                                    while (k < 6) {
                                        scratchPos[k++] = data[offset++];
                                    }
                                    if (chosen) {
                                        wheelEnabled[scratchPos[0]] = true;
                                        for (int f = 0; f < 6; f++) {
                                            eventData[event][f] = (byte) scratchPos[f];
                                        }
                                    }
                                }
                            }
                            continue;
                        }
                    default:
                        addRowSprite(kind, data[offset++] * 23 + 11, data[offset++] * 23 + 11, template);
                        continue;
                }
            }
        }
        while (--templateCount >= 0) {
            if (!used[templateCount]) {
                rowData[templateCount] = null;
                rowSprites[templateCount] = null;
            }
        }
        if (mode != 45) {
            laneOrder = new byte[rowBytes.length - 1];
        }
        columnCount = mode == 45 ? 13 : 11;
    }

    private static final void buildSprites() {
        int row = rowBytes.length;
        rows = new AnimatedSprite[row];
        while (--row >= 0) {
            int type = rowBytes[row][2];
            if (type >= 10) {
                type -= 10;
                rowBytes[row][4] = 1;
            }
            rows[row] = loadSpriteSet(platformSprites[type]);
            rows[row].lastFrame = type;
            if (row < rowBytes.length - 1) {
                rows[row].timer = rowBytes[row][3] * 3200;
            }
            resetSprite(rows[row]);
        }
    }

    private static final void updateCounter() {
        if (mode == 45) {
            state[11]++;
            if (state[11] % 4 == 0) {
                state[18] = currentRow * 3 * 23;
                state[19] = 0;
                int row = currentRow;
                while (--row >= 0) {
                    state[19] += rowHeight(row);
                }
                buildTileMap();
                dirty = true;
            }
        }
    }

    public static final int sin(final int angle) {
        return sineTable[angle & 0xff];
    }

    // sine with linear interpolation; the low 8 bits are the fraction
    public static final int sineValue(final int angle) {
        final int fraction = angle & 0xff;
        final int index = angle >> 8;
        return sin(index + 1) * fraction + sin(index) * (256 - fraction) >> 8;
    }

    public static final int cos(final int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    public static final AnimatedSprite loadSprite(final int id, final boolean cached) {
        if (cached) {
            return loadSpriteCached(id);
        }
        return decodeOne(id);
    }

    public static final AnimatedSprite loadSpriteCached(final int id) {
        return loadSpriteSet(new int[] { id });
    }

    public static final AnimatedSprite loadSpriteSet(final int[] ids) {
        final short[][] frames = new short[ids.length][];
        for (int i = 0; i < frames.length; i++) {
            if (ids[i] != -1) {
                final Integer key = new Integer(ids[i]);
                frames[i] = (short[]) cache.get(key);
                if (frames[i] == null) {
                    frames[i] = AnimatedSprite.decodeSprite(ids[i]);
                    cache.put(key, frames[i]);
                }
            }
        }
        final AnimatedSprite sprite = new AnimatedSprite(frames, true);
        activeSprites.addElement(sprite);
        return sprite;
    }

    public static final AnimatedSprite decodeOne(final int id) {
        return new AnimatedSprite(AnimatedSprite.decodeSprites(new int[] { id }), true);
    }

    public static final AnimatedSprite decodeSet(final int[] ids) {
        return new AnimatedSprite(AnimatedSprite.decodeSprites(ids), true);
    }

    private static final void buildTileMap() {
        int margin = rowWidthTotal - 11 >> 1;
        if (mode == 45) {
            margin = rowWidthTotal - 13 - 12;
        }
        int cell = tileMap.length - rowWidthTotal + margin;
        final int count = rowBytes.length;
        int row = state[11];
        rowLoop: while (row < count) {
            final byte[] template = rowData[rowBytes[row][0]];
            int source = template.length - columnCount;
            int line = 0;
            final int base = rowBytes[row++][1] * 5;
            while (true) {
                if (source < 0) {
                    if (mode == 45) {
                        if (cell % rowWidthTotal + 3 >= rowWidthTotal) {
                            break;
                        }
                        cell += 3;
                    }
                    continue rowLoop;
                }
                final int span = Math.min(rowWidthTotal - cell % rowWidthTotal, columnCount);
                int k = span;
                while (--k >= 0) {
                    tileMap[cell + k] = (byte) (base + template[source + k]);
                }
                if (line == 0 && (mode == 45 || row < count)) {
                    int m = span;
                    while (--m >= 0) {
                        tileMap[cell + m] |= 0x80;
                    }
                }
                if (mode != 45 && row == count && line == 0) {
                    int m = margin;
                    while (--m >= 0) {
                        tileMap[cell - 1 - m] = 0;
                        tileMap[cell + 11 + m] = 0;
                    }
                }
                line++;
                cell -= rowWidthTotal;
                if (cell < 0) {
                    break;
                }
                source -= columnCount;
            }
            break;
        }
        if (mode != 45 && cell >= 0) {
            int k = (cell / rowWidthTotal + 1) * rowWidthTotal;
            while (--k >= 0) {
                tileMap[k] = 1;
            }
        }
    }

    public static final void initBuffer(final boolean rebuild) {
        int columns = screenWidth / 23 + 1;
        if (screenWidth % 23 != 0) {
            columns++;
        }
        int lines = screenHeight / 23 + 1;
        if (screenHeight % 23 != 0) {
            lines++;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(columns * 23, lines * 23);
            System.gc();
            AnimatedSprite.setImage(backBuffer);
        }
        dirty = true;
        if (rebuild) {
            if (mode == 45) {
                // the staircase needs a row's 13 columns and 12 more left of it, also on narrow screens
                columns = Math.max(columns + 15, 25);
                rowCountTotal = (screenHeight << 1) / 92 + 5;
                if (screenHeight % 92 != 0) {
                    rowCountTotal++;
                }
                rowCountTotal *= 4;
            }
            else {
                rowCountTotal = screenHeight / 23 + 1;
                int row = rowBytes.length;
                while (--row >= 0) {
                    rowCountTotal += rowHeight(row) / 23;
                }
            }
            rowWidthTotal = Math.max(columns, columnCount);
            if (mode != 45 && (rowWidthTotal - columnCount & 1) == 1) {
                rowWidthTotal++;
            }
            tileMap = new byte[rowWidthTotal * rowCountTotal];
            final int fill = mode == 45 ? 1 : 2;
            int k = tileMap.length;
            while (--k >= 0) {
                tileMap[k] = (byte) fill;
            }
            buildTileMap();
        }
    }

    private static final void drawTiles(final int x, int y, final int column, final int line, final int columns, final int lines, final Graphics graphics) {
        final int visibleColumns = Math.min(columns, rowWidthTotal - column);
        int visibleLines = Math.min(lines, rowCountTotal - line);
        int cell = column + line * rowWidthTotal;
        int capY = y + 23 - tileImages[0].getHeight();
        while (--visibleLines >= 0) {
            int drawX = x;
            int parity = column;
            final int end = cell + visibleColumns;
            while (cell < end) {
                final byte tile = tileMap[cell++];
                if (tile != 1) {
                    graphics.drawImage(tiles[tile & 0x7f], drawX, y, Graphics.TOP | Graphics.LEFT);
                }
                if ((tile & 0x80) != 0) {
                    graphics.drawImage(tileImages[parity & 1], drawX, capY, Graphics.TOP | Graphics.LEFT);
                }
                parity++;
                drawX += 23;
            }
            cell += rowWidthTotal - visibleColumns;
            y += 23;
            capY += 23;
        }
    }

    private static final void drawBackground(final Graphics graphics, int top, final int width, int height, final int baseY) {
        if (top < 0) {
            height += top;
            top = 0;
        }
        if (top + height > screenHeight) {
            height = screenHeight - top;
        }
        if (width > 0 && height > 0 && top < screenHeight) {
            final int clipWidth = Math.min(width, screenWidth);
            graphics.setClip(0, top, clipWidth, height);
            int depth = 188;
            short[] layout = columnTable[1];
            if (mode == 45) {
                depth = rowCountTotal * 23 - screenHeight - (state[14] - offsetAdjust);
                layout = columnTable[0];
            }
            final int groundY = baseY - 69 + (depth * 51 >> 8);
            final int bandY = baseY - 188 + (depth * 50 >> 8);
            final AnimatedSprite cloud = scrollSprites[1];
            final short[] cloudData = cloud.getFrameData();
            int pass = 2;
            while (--pass >= 0) {
                int band = 0;
                final boolean edges = pass == 0;
                for (int y = bandY; y > top - 188; y -= 188) {
                    if (!edges && overlaps(0, y, clipWidth, 188, 0, top, clipWidth, height)
                            || edges && overlaps(0, y - 23, clipWidth, 46, 0, top, clipWidth, height)) {
                        int color = colorTable[Math.min(band, colorTable.length - 1)];
                        if (edges) {
                            final int next = colorTable[Math.min(band + 1, colorTable.length - 1)];
                            color = (color >> 16) + (next >> 16) >> 1 << 16 | (color >> 8 & 0xff) + (next >> 8 & 0xff) >> 1 << 8
                                    | (color & 0xff) + (next & 0xff) >> 1;
                        }
                        graphics.setColor(color);
                        if (!edges) {
                            graphics.fillRect(0, y, clipWidth, 188);
                        }
                        else {
                            final int originX = (screenWidth >> 1) - cloud.getLeft();
                            final int originY = y - cloud.getTop();
                            int index = cloud.frameOffset + cloudData[cloud.frameOffset] * 5;
                            index++;
                            int count = cloudData[index];
                            while (--count >= 0) {
                                index += 3;
                                index++;
                                final int rectX = originX + cloudData[index];
                                index++;
                                final int rectY = originY + cloudData[index];
                                index++;
                                final short rectWidth = cloudData[index];
                                index++;
                                graphics.fillRect(rectX, rectY, rectWidth, cloudData[index]);
                            }
                            final int centerX = screenWidth >> 1;
                            final int[] leftEdge = cloud.findFrameRect(1);
                            graphics.fillRect(0, y + leftEdge[1], centerX + leftEdge[0], leftEdge[3]);
                            final int[] rightEdge = cloud.findFrameRect(0);
                            final int rightX = centerX + rightEdge[0];
                            graphics.fillRect(rightX, y + rightEdge[1], screenWidth - rightX, rightEdge[3]);
                        }
                    }
                    band++;
                }
            }
            if (overlaps(0, groundY, clipWidth, 69, 0, top, clipWidth, height)) {
                graphics.setColor(15381385);
                graphics.fillRect(0, groundY, clipWidth, 69);
            }
            final AnimatedSprite ground = scrollSprites[0];
            if (ground.isVisible(graphics, 0, groundY)) {
                final int tileWidth = ground.getRight();
                int groundX;
                for (groundX = screenWidth - tileWidth >> 1; groundX > 0; groundX -= tileWidth) {}
                for (; groundX < screenWidth; groundX += tileWidth) {
                    ground.paint(graphics, groundX, groundY);
                }
            }
            final int wrap = screenWidth + icons[6].getRight();
            int moving = 0;
            for (int i = 0; i < layout.length; i += 3) {
                int iconX = layout[i] * screenWidth / 176;
                final short kind = layout[i + 2];
                if (kind >= 6) {
                    iconX = (iconX - (scroll * ((moving++ & 3) + 1) >> 8)) % wrap;
                    if (iconX < 0) {
                        iconX += wrap;
                    }
                }
                final int iconY = baseY - layout[i + 1] * 188 / 176 + (depth * 50 >> 8);
                final AnimatedSprite icon = icons[kind];
                if (icon.isVisible(graphics, iconX, iconY)) {
                    icon.paint(graphics, iconX, iconY);
                }
            }
            return;
        }
    }

    // scrolls the wrapping back buffer, redrawing only the newly exposed tile columns and lines
    private static final void drawCached(final Graphics graphics, final int viewX, final int viewY) {
        final int width = backBuffer.getWidth();
        final int height = backBuffer.getHeight();
        if (dirty) {
            cacheX = viewX / 23;
            cacheY = viewY / 23;
            cacheTileX = 0;
            cacheTileY = 0;
            drawTiles(0, 0, cacheX, cacheY, backBuffer.getWidth() / 23, backBuffer.getHeight() / 23, backBuffer.getGraphics());
            cacheX *= 23;
            cacheY *= 23;
        }
        else {
            final Graphics buffer = backBuffer.getGraphics();
            final int dx = viewX - cacheX;
            final int dy = viewY - cacheY;
            int columnSteps = Math.abs(dx) / 23;
            if (dx < 0) {
                columnSteps++;
            }
            while (--columnSteps >= 0) {
                int sourceX;
                int targetX;
                if (dx >= 23) {
                    sourceX = cacheX + width;
                    targetX = cacheTileX * 23;
                    cacheX += 23;
                    if (cacheTileX < 0) {
                        targetX += width;
                    }
                    cacheTileX++;
                }
                else {
                    targetX = cacheTileX * 23 - 23;
                    cacheX -= 23;
                    if (cacheTileX <= 0) {
                        targetX += width;
                    }
                    cacheTileX--;
                    sourceX = cacheX;
                }
                if (Math.abs(cacheTileX * 23) == width) {
                    cacheTileX = 0;
                }
                int sourceY = cacheY;
                int split = cacheTileY * 23;
                if (split < 0) {
                    sourceY -= split;
                    split += height;
                }
                else if (split > 0) {
                    sourceY += height - split;
                }
                else {
                    split = height;
                }
                drawTiles(targetX, 0, sourceX / 23, sourceY / 23, 1, split / 23, buffer);
                if (split < height) {
                    drawTiles(targetX, split, sourceX / 23, cacheY / 23, 1, (height - split) / 23, buffer);
                }
            }
            int lineSteps = Math.abs(dy) / 23;
            if (dy < 0) {
                lineSteps++;
            }
            while (--lineSteps >= 0) {
                int sourceY;
                int targetY;
                if (dy >= 23) {
                    sourceY = cacheY + height;
                    targetY = cacheTileY * 23;
                    cacheY += 23;
                    if (cacheTileY < 0) {
                        targetY += height;
                    }
                    cacheTileY++;
                }
                else {
                    targetY = cacheTileY * 23 - 23;
                    cacheY -= 23;
                    if (cacheTileY <= 0) {
                        targetY += height;
                    }
                    cacheTileY--;
                    sourceY = cacheY;
                }
                if (Math.abs(cacheTileY * 23) == height) {
                    cacheTileY = 0;
                }
                int split = cacheTileX * 23;
                int sourceX = cacheX;
                if (split < 0) {
                    sourceX -= split;
                    split += width;
                }
                else if (split > 0) {
                    sourceX += width - split;
                }
                else {
                    split = width;
                }
                drawTiles(0, targetY, sourceX / 23, sourceY / 23, split / 23, 1, buffer);
                if (split < width) {
                    drawTiles(split, targetY, cacheX / 23, sourceY / 23, (width - split) / 23, 1, buffer);
                }
            }
        }
        final int offsetY = viewY - cacheY;
        final int offsetX = viewX - cacheX;
        final int drawX = -cacheTileX * 23 - offsetX;
        final int drawY = -cacheTileY * 23 - offsetY;
        int wrapY;
        if (cacheTileY >= 0) {
            wrapY = drawY + height;
        }
        else {
            wrapY = drawY - height;
        }
        graphics.drawImage(backBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        if (wrapY < screenHeight) {
            graphics.drawImage(backBuffer, drawX, wrapY, Graphics.TOP | Graphics.LEFT);
        }
        int wrapX;
        if (cacheTileX >= 0) {
            wrapX = drawX + width;
        }
        else {
            wrapX = drawX - width;
        }
        if (wrapX < screenWidth) {
            graphics.drawImage(backBuffer, wrapX, drawY, Graphics.TOP | Graphics.LEFT);
            if (wrapY < screenHeight) {
                graphics.drawImage(backBuffer, wrapX, wrapY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (dirty) {
            DCTriangle.resetTimer();
        }
    }

    public static final void pointerPressed(final int x, final int y, final int type) {
        final int area = GameResources.getScreenHeight() - GameResources.getSoftKeyBarHeight();
        if (type == 0 && x >= 0 && x <= GameResources.getScreenWidth() && y >= 0 && y <= area) {
            keyPressed(Canvas.KEY_NUM5, 0);
        }
    }

    static {
        started = false;
        cache = new Hashtable();
        activeSprites = new Vector();
        screenHeight = GameResources.getScreenHeight();
        screenWidth = GameResources.getScreenWidth();
        popupSizes = new int[6];
        scratchPos = new int[6];
        seed = (int) System.currentTimeMillis();
        hitX = new int[64];
        hitY = new int[64];
        pathPoints = new int[7];
        pathTable = new int[][] { { -65536, -24576, 40960, 24576, -16384, 24576, 40960, 24576, 0, 49152, 40960, 24576, -81920, -49152, 40960, 24576, -40960, 0, 40960, 24576 }, { -57344, -16384, 40960, 24576, -24576, 8192, 40960, 24576, 16384, 32768, 40960, 24576, -81920, -40960, 40960, 24576 }, { -8192, 0, 40960, 24576, 32768, 16384, 40960, 24576, -49152, -16384, 40960, 24576, -81920, -40960, 40960, 24576 }, { -49152, -16384, 40960, 24576, -90112, -24576, 40960, 24576, 32768, 8192, 40960, 24576, -8192, 0, 40960, 24576 }, { 0, 0, 90112, 32768, -90112, -8192, 90112, 32768 }, { -90112, 0, 180224, 24576 }, { -90112, 0, 90112, 32768, 0, -8192, 90112, 32768 }, { 8192, -16384, 40960, 24576, 49152, -24576, 40960, 24576, -32768, 0, 40960, 24576, -73728, 8192, 40960, 24576 }, { 8192, -16384, 40960, 24576, -32768, 0, 40960, 24576, 49152, -32768, 40960, 24576, -73728, 16384, 40960, 24576 }, { -8192, 0, 40960, 24576, 24576, -24576, 40960, 24576, 57344, -49152, 40960, 24576, -40960, 24576, 40960, 24576, -65536, 49152, 40960, 24576 }, { -49152, 40960, 40960, 24576, -24576, 16384, 40960, 24576, 0, -8192, 40960, 24576, 24576, -32768, 40960, 24576, 49152, -57344, 40960, 24576 } };
        pathTable2 = new int[][][][] { { { { 8192, -114688 }, { -98304, -122880, 221184, 65536 } }, { { -24576, -114688 }, { -131072, -122880, 221184, 65536 } }, { { -8192, -204800 }, { -106496, -188416, 204800, 81920 } }, { { 0, -204800 }, { -98304, -188416, 204800, 81920 } }, { { -16384, -221184 }, { -90112, -229376, 147456, 24576 } }, { { 8192, -221184 }, { -57344, -229376, 147456, 24576 } } }, { { { 0, -163840 }, { -98304, -204800, 188416, 81920 } }, { { -16384, -163840 }, { -98304, -204800, 196608, 81920 } }, { { -8192, -204800 }, { -98304, -237568, 196608, 65536 } }, { { -8192, -204800 }, { -98304, -237568, 196608, 65536 } }, { { -8192, -204800 }, { -106496, -278528, 196608, 90112 } }, { { 0, -204800 }, { -81920, -278528, 180224, 90112 } } }, { { { -24576, -73728 }, { -114688, -114688, 180224, 49152 } }, { { 24576, -73728 }, { -65536, -106496, 180224, 65536 } }, { { -16384, -57344 }, { -106496, -114688, 180224, 49152 } }, { { 8192, -57344 }, { -90112, -114688, 196608, 40960 } }, { { -32768, -98304 }, { -122880, -139264, 180224, 40960 } }, { { 24576, -98304 }, { -57344, -131072, 180224, 40960 } } }, { { { -8192, -155648 }, { -90112, -163840, 180224, 98304 } }, { { -8192, -155648 }, { -90112, -163840, 180224, 98304 } }, { { -8192, -155648 }, { -90112, -163840, 180224, 81920 } }, { { -8192, -155648 }, { -90112, -163840, 180224, 81920 } }, { { 0, -262144 }, { -106496, -212992, 204800, 98304 } }, { { -16384, -237568 }, { -106496, -253952, 196608, 90112 } } }, { { { -237568, -147456 }, { -311296, -163840, 163840, 81920 } }, { { -253952, -147456 }, { -327680, -163840, 163840, 81920 } } } };
        sineTable = new short[256];
        columnTable = new short[][] { { 0, 293, 1, 55, 1188, 3, 80, 1330, 3, 44, 1503, 3, 80, 1910, 3, 139, 2069, 3, 82,
                2249, 3, 37, 1420, 4, 121, 1474, 4, 151, 1724, 4, 43, 2094, 4, 130, 2149, 4, 100, 1569, 5, 70, 1816, 5, 69,
                2002, 5, 20, 2189, 5, 57, 1676, 2, 55, 1292, 0, 64, 227, 7, 190, 260, 6, 67, 280, 6, 167, 328, 6, 180, 389,
                7, 51, 407, 7, 190, 429, 6, 185, 497, 7, 86, 506, 6, 161, 627, 7, 61, 638, 7, 168, 775, 7, 153, 835, 9, 75,
                861, 7, 122, 945, 9, 178, 998, 9, 76, 1031, 9, 159, 1112, 8, 118, 1144, 9, 113, 1176, 8, 180, 1223, 9, 154,
                1280, 9 }, { 0, 241, 1, 58, 188, 7, 186, 226, 6, 97, 270, 6 } };
        colorTable = new int[] { 12966911, 11324159, 8828661, 4095428, 2511768, 1522036, 796244, 70708, 2494515, 3348312, 4667498, 2699103, 4667498 };
    }
}
