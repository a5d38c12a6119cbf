/*
 * Drives the game's board and map screens as one static state machine: gameMode chooses what
 * update, paint, keyPressed and pointerPressed do, and setMode switches modes, restarting the
 * stepwise resource load in initStage whenever the result of screenKind changes. On the triangular
 * boards the player places tiles whose type says how many of the six neighbours must point at
 * them, or swaps two tiles. Each placement adds a score to the stage total. A count-up in mode 5
 * then walks that total through the stageTable entries, which unlock tile types, reveal map points
 * or complete the stage. Board contents, unlocks and totals live in static arrays that saveState
 * and restoreState serialise in one fixed order, and most drawing passes positions through the
 * shared screenPos scratch array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members behind a private constructor, so every method reads and writes the
 * same screen state in the fields below.
 */
public final class BoardScreen {
	/**
	 * Pairs of (map point id, sprite kind) consumed by drawSprites: the id feeds getX/getY and the
	 * kind indexes stageSprites. Ids 21, 16 and 23 carry kinds 0, 1 and 2, the per-stage sprites
	 * whose frame tracks percentDone, which is why render uses those ids as the camera anchors for
	 * stages 0, 1 and 2.
	 */
	private static byte[] frameLayoutA = { 9, 14, 3, 14, 4, 14, 5, 14, 6, 14, 8, 14, 7, 14, 14, 8, 13, 17,
	15, 11, 17, 18, 20, 20, 23, 2, 16, 1, 18, 7, 24, 22,
	25, 24, 12, 6, 21, 0, 19, 4, 22, 12, 26, 23, 31, 25, 32, 21,
	27, 19, 33, 5, 34, 10 };
/**
 * Same (point id, sprite kind) pair format, drawn before frameLayoutA so these sprites sit
 * underneath; kind 16 here is the sprite whose frame render sets from totalPercent.
 */
private static byte[] frameLayoutB = { 0, 3, 1, 15, 2, 13, 10, 9, 11, 16 };
/**
 * Loaded by loadSprites into stageSprites in this order, so a sprite kind in the layout tables is
 * an index into this array.
 */
private static final int[] resourceIds = new int[] { 524308, 524310, 458759, 327765, 393227, 393231, 393223,
	393229, 393225, 589844, 589830, 655364, 655366, 589870, 655375, 589873, 589824, 655373, 655379, 655382, 720899,
	720901, 655384, 720932, 786435, 1179725 };
	/**
	 * Slide position where 400 units make one step: the cursor glide in board modes runs from 0 to
	 * 400, and in mode 4 it moves toward selectedSlot * 400 so the slot strip scrolls to the
	 * chosen slot.
	 */
	private static int moveProgress;
	/**
	 * Runs from 0 to 1000 after each setMode or stage change; render eases the map camera with it,
	 * and mode 15 pins it at 1000.
	 */
	private static int fillProgress;
	/**
	 * Hit boxes for the two arrows, written by drawArrows during paint and read by pointerPressed,
	 * so arrow taps only land once a frame with arrows has been drawn.
	 */
	private static int scrollMinX;
	private static int scrollTopY;
	private static int scrollStartX;
	private static int scrollTop;
	private static int scrollRange;
/**
 * One table per stage of 4-int entries: score threshold, entry type, argument, dialog text id.
 * Type 0 makes tile type arg available, type 1 reveals map point arg in mode 7 and then shows the
 * dialog id, and type 2 marks the stage's target score. Thresholds rise within each table, and
 * unlockFlags[stage][i] tracks entry i.
 */
private static final int[][] stageTable = new int[][] {
		// stage=0
		{ 37, 0, 1, -1,
		107, 1, 12, 71,
		241, 0, 2, -1,
		495, 2, -1, -1 },

		
		// stage=1
		{ 115, 0, 3, -1,
		276, 1, 15, 72,
		501, 0, 4, -1,
		817, 1, 17, 73,
		1259, 1, 18, 74,
		1877, 1, 22, 75,
		2743, 2, -1, -1,
		3955, 1, 19, 76 },
		
		
		// stage=2
		{ 160, 1, 31, 78,
		352, 0, 5, -1,
		582, 1, 20, 79,
		859, 0, 6, -1,
		1191, 1, 25, 77,
		1589, 1, 13, 80,
		2067, 1, 14, 81,
		2640, 1, 24, 82,
		3328, 1, 32, 83,
		4153, 1, 26, 84,
		5144, 2, -1, -1,
		6333, 1, 27, 85,
		7759, 1, 33, 86 } };
	/**
	 * Tile types offered in the sidebar for each stage, by slot index. The last two are the swap
	 * tool (7) and the back-to-map entry (8); the third from last is the highest regular type,
	 * which initStage uses to skip art the stage cannot use. Up to that point index equals type,
	 * which advanceTarget relies on when it sets selectedSlot to a type.
	 */
	private static final byte[][] slotTable = new byte[][] {
		{0, 1, 2, 7, 8 },
		{0, 1, 2, 3, 4, 7, 8 },
		{0, 1, 2, 3, 4, 5, 6, 7, 8 } };
/**
 * Pairs of (dialog text id, minimum totalCount); computeStars returns the index of the highest
 * pair reached.
 */
private static int[] scoreTable = { 87, 0, 88, 9300, 89, 10400, 90, 11700, 91, 13300, 92, 15200 };
/**
 * Highest rank index from computeStars already announced; -1 until all three stages are complete,
 * and saved as one byte.
 */
private static int bestStage;
/**
 * One flag per stageTable entry, set once advanceTarget or restoreState has processed that entry.
 */
private static boolean[][] unlockFlags;
/**
 * Availability per tile type: 0 locked, 1 available, 2 set by finishPiece, by choosing the swap
 * tool and by unlockAll. The sidebar badge is drawn only for state 1.
 */
private static byte[] slotState;
	private static int screenHeight = GameResources.getScreenHeight();
	private static int screenWidth = GameResources.getScreenWidth();
	/**
	 * Per-hint state: 0 not yet asked for, 1 requested by requestHint and waiting, 2 shown and
	 * acknowledged through takeHint.
	 */
	public static byte[] hintCounts = new byte[13];
	private static int cameraX;
	private static int cameraY;
	public static int gameMode;
	private static int boardSize;
	public static int currentStage;
	private static int previousStage;
	public static int completedStages;
	public static boolean stateLoaded;
	public static int extraFlags;
	private static final byte[] boardSizes = new byte[] { 3, 5, 6 };
	private static AnimatedSprite layoutSprite;
	private static int baseY;
	/**
	 * Per stage, a boardSize*boardSize row-major grid of which only cells with col < boardSize -
	 * row are used, giving a triangle. 9 is an empty cell; otherwise the low nibble is the tile
	 * type and the high nibble how many consecutive directions the tile points along, as read by
	 * checkDirection.
	 */
	private static byte[][] boardCells;
	/**
	 * Score stored for each occupied cell; recount sums these into stageTotals.
	 */
	private static short[][] boardScores;
	public static int lastScore;
	/**
	 * Sized for the largest board (6 * 6); updateMarks fills it for the current board and the
	 * placement and swap code read it.
	 */
	private static boolean[] markedCells = new boolean[boardSizes[2] * boardSizes[2]];
	private static AnimatedSprite unlockIcon;
	private static AnimatedSprite lockedIcon;
	private static AnimatedSprite[] progressSprites;
	private static AnimatedSprite[] stageMarkers;
	private static AnimatedSprite cursorSprite;
	private static int dragDistance;
	/**
	 * Cell indices for a swap: [0] the source picked in selectMode 0, [1] the target picked in
	 * selectMode 1.
	 */
	private static int[] selectedIndices = new int[2];
	/**
	 * Tile codes held while a swap animates, because both cells are set to 9 until commitMove
	 * writes them back: [0] the source tile, [1] the target tile when it was occupied.
	 */
	private static byte[] swapBuffer = new byte[2];
	/**
	 * Swap step in mode 11: 0 choose source, 1 choose target, 2 animating.
	 */
	public static int selectMode;
	/**
	 * True when the swap target was empty, so only the source tile moves and commitMove leaves the
	 * source cell empty.
	 */
	private static boolean swapFlag;
	private static AnimatedSprite[] hudSprites;
	private static AnimatedSprite[] pieceFrames;
	private static AnimatedSprite[] tokenSprites;
	/**
	 * Loading step: below 100, update calls initStage, which advances it by 10 per call; 100 means
	 * the current screen kind is loaded, and setting it to 0 starts loading again.
	 */
	public static int phase;

	private static int cursorX;
	private static int cursorY;
	private static int prevCursorX;
	private static int prevCursorY;
	private static int tickCounter;
	private static int elapsedTime;
	private static int timerValue;
	/**
	 * Sum of boardScores per stage, rebuilt by recount after board changes.
	 */
	private static int[] stageTotals;
	private static int hintDelta;
	/**
	 * Total currently shown on the header bar; mode 5 moves it toward stageTotals and nextIndex
	 * clamps it to each threshold it reaches.
	 */
	private static int targetValue;
	/**
	 * Placement waiting for its drop animation: tile code in bits 8 and up, cell index in the low
	 * 8 bits (at most 35 on the 6-row board).
	 */
	private static int pendingMove;
	/**
	 * 0 means no floating number; update counts it up from 1, and paint shows hintDelta while it
	 * is below 1000.
	 */
	public static int hintTimer;
	private static int animX;
	private static int animY;
	private static int moveTimer;
	public static int scrollTime;
	/**
	 * Sprites by [code low nibble][pointing count] for types 0 to 6; rows 7 to 12 hold one sprite
	 * each, of which row 9 draws empty cells, 10 the selected sidebar slot, 11 the available badge
	 * and 12 the highlight. Rows for types the stage cannot offer stay empty arrays.
	 */
	private static AnimatedSprite[][] cellSpriteGrid;
	private static Image backgroundImage;
	/**
	 * Mode 6 steps: 0 and 1 show the two intro dialogs, 2 scrolls, and 3 and 4 belong to the mode
	 * 15 ending.
	 */
	private static int subState;
	private static int stageTimer;

	private static int[] titleResIds = new int[] { 107, 108, 109, 110 };
	public static int stageScore;
	/**
	 * Timeline in ms of the title panel: from -1000 to 0 it slides in or out, and from 0 each 3000
	 * ms reveals one more title line.
	 */
	private static int scrollPos;
	public static boolean inScrolling;
	public static int requestedStage;
	private static int prevProgress;
	private static int[] stageThresholdsA;
	private static int[] stageThresholdsB;
	private static AnimatedSprite scrollAnimSprite;
	private static AnimatedSprite scrollSprite;
	private static AnimatedSprite bgTileSprite;
	private static AnimatedSprite[] progressBars = new AnimatedSprite[2];
	private static AnimatedSprite mainBar;
	private static String[][] titleLines;
	private static int titleHeight;
	private static int[] titleWidths;
	/**
	 * Sprite ids for cellSpriteGrid, one row per code low nibble; rows 0 to 6 have one entry per
	 * pointing count.
	 */
	public static final int[][] cellCodes = {
		{ 786439, 786441, 786446, 786451, 786456, 786457, 786458 },
		{ 786459, 786460, 786461, 786462, 786463, 786464, 786465 },
		{ 786466, 786467, 786468, 786469, 786470, 786471, 786472 },
		{ 786473, 786474, 786475, 786476, 786477, 786478, 786479 },
		{ 786480, 786481, 786482, 786483, 786484, 786485, 851968 },
		{ 851969, 851970, 851971, 851972, 851973, 851974, 851975 },
		{ 851976, 851977, 851978, 851979, 851980, 851981, 851982 },
		{ 851983 }, { 851986 },
		{ 851988 }, { 851990 }, { 851994 },
		{ 851995 } };
	private static AnimatedSprite bonusSprite;
	private static AnimatedSprite bonusIcon;
	private static AnimatedSprite[] arrowSprites;
	private static AnimatedSprite scrollIcon;
	private static AnimatedSprite[] stageSprites = new AnimatedSprite[resourceIds.length];
	private static byte[] spriteData;
	private static String[][] labelLines;
	private static boolean skipFlag;
	private static String[][] hintLines;
	public static int currentTile;
	private static int selectedSlot;
	private static int menuY;
	private static int prevSlot;
	private static int lastIndex;
	private static int targetCell;
	/**
	 * Scratch output of selectCell: [0] x, [1] y. Each call overwrites it, so callers copy the
	 * values before the next call.
	 */
	private static int screenPos[] = new int[2];
	private static byte[] cloudRows = { 28, 29, 30 };
public static boolean[] savedFlags;
	public static boolean busyFlag;

	private BoardScreen() {
	}

	/**
	 * Maps a board cell to its screen position: columns step 29 px right, and each row shifts
	 * about half a cell right and 22 px up from baseY. For col 1, row 2: x = rect x +
	 * screenWidth/2 + 29 + 29 + 1, y = rect y + baseY - 44.
	 */
	private static final void selectCell(int col, int row) {
		int[] point = layoutSprite.findFrameRect(0);
		screenPos[0] = point[0] + (screenWidth >> 1) + col * 29 + (row * 29 >> 1) + (row >> 1);
		screenPos[1] = point[1] + baseY - 22 * row;
	}

	/**
	 * Tile type of the sidebar slot now selected, for the current stage.
	 */
	private static final int currentSlotType() {
		return slotTable[currentStage][selectedSlot];
	}

	/**
	 * Groups modes by the resources they need: 0 for the scrolling map modes 6 and 14, 2 for the
	 * board modes, 1 for the stage map and the remaining modes. setMode reloads through initStage
	 * when this value changes.
	 */
	private static final int screenKind() {
		if (gameMode == 6 || gameMode == 14) {
			return 0;
		}
		if (gameMode == 1 || gameMode == 10 || gameMode == 2 || gameMode == 5 || gameMode == 4 || gameMode == 3
				|| gameMode == 9 || gameMode == 11 || gameMode == 13) {
			return 2;
		}
		return 1;
	}

	/**
	 * Draws the base layer of every used cell from the top row down: occupied cells get the
	 * empty-cell art (code 9) as backing, and empty cells get it too unless marked, where the
	 * highlight (12) shows where the current tile can go.
	 */
	private static final void drawBoardTiles(Graphics graphics) {
		byte[] cells = boardCells[currentStage];
		for (int row = boardSize; --row >= 0;) {
			selectCell(0, row);
			int x = screenPos[0];
			int y = screenPos[1];
			for (int col = 0; col < boardSize - row; col++) {
				byte code = cells[row * boardSize + col];
				if (code == 9) {
					if (markedCells[row * boardSize + col]) {
						code = 12;
					}
				} else {
					code = 9;
				}
				drawCell(graphics, x, y, code);
				x += 29;
			}
		}
	}

	/**
	 * Second layer: each occupied cell's tile sprite, animated through updateAndPaint, drawn over
	 * the bases from drawBoardTiles in the same top-down row order.
	 */
	private static final void drawBoardSprites(Graphics graphics) {
		byte[] cells = boardCells[currentStage];
		for (int row = boardSize; --row >= 0;) {
			selectCell(0, row);
			int x = screenPos[0];
			int y = screenPos[1];
			for (int col = 0; col < boardSize - row; col++) {
				byte code = cells[row * boardSize + col];
				if (code != 9) {
					cellSpriteGrid[code & 15][code >> 4].updateAndPaint(graphics, x, y, col << 8);
				}
				x += 29;
			}
		}
	}

	/**
	 * Draws a wavy, thickened line from (x1,y1) toward (x2,y2) in 5-pixel segments, of which only
	 * a window of 20 segments is drawn; the window sweeps along the line once per second of
	 * tickCounter.
	 */
	private static final void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2) {
		int curX = x1;
		int curY = y1;
		int dxAbs = Math.abs(x1 - x2);
		int dyAbs = Math.abs(y1 - y2);
		// Approximates the distance as the larger axis difference plus half the smaller: a 30 by
		// 40 gap gives 40 + 15 = 55, so 11 segments.
		int length = Math.max(dxAbs, dyAbs) + (Math.min(dxAbs, dyAbs) >> 1);
		int segments = length / 5;
		// Window start moves from -segments to +segments as tickCounter % 1000 goes from 0 to 999.
		int wiggleStart = -segments + tickCounter % 1000 * segments * 2 / 1000;
		// Vector perpendicular to the line, scaled by 256, along which each point is pushed
		// sideways.
		int stepX = (y2 - y1 << 8) / length;
		int stepY = -(x2 - x1 << 8) / length;
		for (int seg = 0; seg < segments; seg++) {
			// Sideways offset from two sine terms of segment index and time, clamped to plus or
			// minus 2*seg, so the first point stays on the line and the wave can grow along it.
			int offset = Math.max(Math.min(Board.sin(seg * 45 + (seg + 3) * (seg + 1) + (tickCounter >> 1))
					* (Board.sin((seg << 5) + (tickCounter >> 1)) * 5 >> 10) >> 10, seg << 1), -seg << 1);
			int nx = x1 + (x2 - x1) * seg / segments + (stepX * offset >> 8);
			int ny = y1 + (y2 - y1) * seg / segments + (stepY * offset >> 8);
			if (seg >= wiggleStart && seg < wiggleStart + 20) {
				graphics.setColor(16776960);
				// Thickens across the main direction: steep lines get extra strokes left and
				// right, shallow ones above and below, with the centre stroke drawn last in a
				// second colour.
				if (dyAbs > dxAbs) {
					graphics.drawLine(curX - 1, curY, nx - 1, ny);
					graphics.drawLine(curX + 1, curY, nx + 1, ny);
				} else {
					graphics.drawLine(curX, curY - 1, nx, ny - 1);
					graphics.drawLine(curX, curY + 1, nx, ny + 1);
				}
				graphics.setColor(16777215);
				graphics.drawLine(curX, curY, nx, ny);
			}
			curX = nx;
			curY = ny;
		}
	}

	/**
	 * Only types 0 to 6 have one sprite per pointing count; for any other low nibble the high
	 * nibble is ignored and the row's first sprite is drawn.
	 */
	private static final void drawCell(Graphics graphics, int x, int y, int code) {
		int frameSet = 0;
		if ((code & 15) <= 6) {
			frameSet = code >> 4;
		}
		cellSpriteGrid[code & 15][frameSet].paint(graphics, x, y);
	}

	/**
	 * Draws the left and right arrows, each sliding inward from iconW pixels to 0 once every 700
	 * ms of tickCounter.
	 */
	private static final void drawArrows(Graphics graphics, int y) {
		int iconW = arrowSprites[0].getRight();
		int offset = iconW - iconW * (Math.abs(tickCounter) % 700) / 700;
		scrollMinX = 0;
		scrollTopY = y - arrowSprites[0].getTop();
		// These bounds are reused by pointerPressed for hit-testing the left and right arrows, so
		// they must be set before any pointer input is handled.
		scrollStartX = screenWidth - 4 - arrowSprites[0].getLeft() - arrowSprites[0].getRight() * 2;
		scrollTop = y - arrowSprites[0].getTop();
		scrollRange = screenWidth - scrollStartX;
		arrowSprites[0].paint(graphics, 4 + offset, y);
		arrowSprites[1].paint(graphics, screenWidth - 4 - offset, y);
	}

	/**
	 * Draws the score bar. Board screens tile a frame across the top and show targetValue; the
	 * stage map shows the wrapped hint text for the current stage above the arrows and that
	 * stage's stageTotals. The fill is clipped to the fraction of the target score reached, and a
	 * marker shows where the next unlock lies.
	 */
	private static final void drawHeader(Graphics graphics, int y) {
		int frame = targetValue;
		if (screenKind() == 2) {
			hudSprites[1].paint(graphics, 0, 0);
			int endX = screenWidth - hudSprites[3].getRight();
			for (int x = hudSprites[1].getRight(); x < endX; x += hudSprites[5].getRight()) {
				hudSprites[5].paint(graphics, x, 0);
			}
			hudSprites[3].paint(graphics, endX, 0);
			hudSprites[0].paint(graphics, screenWidth >> 1, 0);
		} else {
			int charH = Board.fontNormal.getLineHeight();
			int headerW = 0;
			// Measures the tallest of the three hint texts as line count times line height, so
			// text and arrows keep one place when switching stages.
			for (int idx = 3; --idx >= 0;) {
				headerW = Math.max(headerW, hintLines[idx].length * charH);
			}
			String[] lines = hintLines[currentStage];
			int x0 = screenHeight - GameResources.getSoftKeyBarHeight() - headerW;
			Board.drawLines(graphics, lines, x0 + (headerW - lines.length * charH >> 1),
					headerW, Board.fontNormal);
			drawArrows(graphics, x0 + (headerW >> 1));
			frame = stageTotals[currentStage];
		}
		int cx = screenWidth >> 1;
		int[] rect = hudSprites[4].findFrameRect(1);
		Board.drawNumber(graphics, frame, 10000, cx + rect[0], rect[1], 1);
		// In mode 1, while hint 3 is pending, the bar blinks off for the second half of every
		// second.
		if (gameMode != 1 || hintCounts[3] != 1 || elapsedTime % 1000 >= 500) {
			int maxW = targetScore();
			hudSprites[4].paint(graphics, cx, 0);
			int[] bar = hudSprites[4].findFrameRect(0);
			// Fill width, capped at the full bar: with a target of 495, a total of 120 and a 100
			// px bar this gives 24 px.
			int barW = Math.min(maxW, frame) * bar[2] / maxW;
			graphics.setClip(cx + bar[0], 0, barW, screenHeight);
			hudSprites[6].paint(graphics, cx, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The unlock marker is drawn only when the next locked entry's threshold is below the
			// target score; nextUnlock gives Integer.MAX_VALUE when all are processed.
			if (nextUnlock() < maxW) {
				int bx = cx + bar[0];
				hudSprites[2].paint(graphics, bx + nextUnlock() * bar[2] / maxW, 0);
			}
		}
	}

	/**
	 * Returns the threshold of the stage's type 2 entry; the loop relies on each stage table
	 * having one.
	 */
	private static final int targetScore() {
		int i1;
		for (i1 = 0; stageTable[currentStage][i1 + 1] != 2; i1 += 4) {}
			return stageTable[currentStage][i1];
	}

	/**
	 * Threshold of the first entry of the current stage not yet processed, or Integer.MAX_VALUE
	 * once all are; mode 5 stops its count-up at this value.
	 */
	private static int nextUnlock() {
		for (int i1 = 0; i1< unlockFlags[currentStage].length; i1++) {
			if (!unlockFlags[currentStage][i1]) {
				return stageTable[currentStage][i1 * 4];
			}
		}
		// no locks
		return Integer.MAX_VALUE;
	}

	/**
	 * Draws one layout table of (point id, sprite kind) pairs relative to the camera. Stage
	 * sprites (kinds 0 to 2) get a frame proportional to percentDone; any other point that is the
	 * still-locked target of a reveal entry in some stage is skipped, so it appears only after
	 * mode 7 reveals it.
	 */
	private static final void drawSprites(byte[] list, Graphics graphics) {
		int length = list.length;
		int pos = 0;
		while (pos < length) {
			byte id = list[pos++];
			byte kind = list[pos++];
			boolean current = false;
			if (kind == 0 || kind == 1 || kind == 2) {
				int idx = 0;
				if (kind == 1) {
					idx = 1;
				} else if (kind == 2) {
					idx = 2;
				}
				current = currentStage == idx;
				int range = stageSprites[idx].getSequenceLength() - 1;
				stageSprites[kind].setFrame(percentDone(idx) * range / 100);
			} else if (checkPrereq(1, id, 0) || checkPrereq(1, id, 1) || checkPrereq(1, id, 2)) {
				continue;
			}
			AnimatedSprite sprite = stageSprites[kind];
			screenPos[0] = getX(id) - cameraX;
			screenPos[1] = getY(id) - cameraY;
			if (sprite.isVisible(graphics, screenPos[0], screenPos[1])) {
				int baseYPos = screenPos[1];
				// During the first 3000 ms of mode 7 the revealed point rises into view: the
				// sprite is clipped to a band growing from its bottom edge, so after 1500 ms only
				// the lower half shows.
				boolean moving = targetCell == id && gameMode == 7 && timerValue < 3000;
				if (moving && DCTriangle.curState == 5) {
					int fullH = sprite.getBottom();
					int clipH = Math.min(3000, timerValue) * sprite.getBottom() / 3000;
					int clipY = screenPos[1] - sprite.getTop() + (fullH - clipH);
					screenPos[1] += fullH - clipH;
					graphics.setClip(0, clipY, screenWidth, clipH);
				}
				sprite.paint(graphics, screenPos[0], screenPos[1]);
				if (current && gameMode == 0 && DCTriangle.curState == 5) {
					int si = currentStage << 1;
					int sj = currentStage > completedStages ? 1 : 0;
					// stageMarkers holds a pair per stage: the first when the stage is playable,
					// the second when currentStage is beyond completedStages.
					stageMarkers[si + sj].paint(graphics, screenPos[0], screenPos[1]);
				}
				if (moving) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (DCTriangle.curState == 5) {
						// Frame data holds a count, one more value, then 5-value records whose
						// first two values are offsets; a bonus icon is drawn at each, phased by
						// its record index.
						short[] frameData = sprite.getFrameData();
						int fc = sprite.getFrameOffset();
						int count = frameData[fc];
						for (fc += 2; --count >= 0; fc += 5) {
							bonusIcon.updateAndPaint(graphics, screenPos[0]	+ frameData[fc], baseYPos + frameData[fc + 1], count << 8);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the stage map: works out the camera, clamps it to the 675 by 450 map, then draws both
	 * layout tables and three drifting rows of scrollIcon at the heights of map points 28 to 30.
	 */
	public static final void render(Graphics graphics) {
		AnimatedSprite la = stageSprites[currentStage];
		int lockY = 21;
		if (currentStage == 1) {
			lockY = 16;
		} else if (currentStage == 2) {
			lockY = 23;
		}
		if (gameMode == 15) {
			lockY = 16;
			fillProgress = 1000;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Outside state 5 of DCTriangle the camera wanders over frame rect 2 of stageSprites[3],
		// driven by scrollTime through two sine lookups offset by 16384 in phase.
		if (DCTriangle.curState != 5) {
			int[] rect = stageSprites[3].findFrameRect(2);
			int rx = rect[0];
			int ry = rect[1];
			int halfW = rect[2] >> 1;
			int halfH = rect[3] >> 1;
			int cx = rx + halfW;
			int cy = ry + halfH;
			int camSeed = scrollTime;
			int ty = cy + (Board.sineValue(camSeed) * (halfH - (screenHeight >> 1)) >> 10);
			cameraX = cx + (Board.sineValue(camSeed + 16384) * (halfW - (screenWidth >> 1)) >> 10);
			cameraY = ty;
		} else if (gameMode == 7) {
			cameraX = getX(targetCell);
			cameraY = getY(targetCell);
		} else {
			int target2 = 21;
			if (previousStage == 1) {
				target2 = 16;
			} else if (previousStage == 2) {
				target2 = 23;
			}
			AnimatedSprite la1 = stageSprites[currentStage];
			int ax1 = getX(lockY) - la.getLeft() + (la.getRight() >> 1);
			int ay1 = getY(lockY) - la.getTop() + (la.getBottom() >> 1);
			int ax2 = getX(target2) - la1.getLeft() + (la1.getRight() >> 1);
			int ay2 = getY(target2) - la1.getTop() + (la1.getBottom() >> 1);
			// Ease-out curve t = 1 - (1 - f)^2 scaled to 1,000,000: at fillProgress 500, t is
			// 750000, so the camera is three quarters of the way, and it settles at 1000.
			int t = 1000000 - (1000 - fillProgress) * (1000 - fillProgress);
			cameraX = ax2 + (ax1 - ax2) * t / 1000000;
			cameraY = ay2 + (ay1 - ay2) * t / 1000000;
		}
		cameraX -= screenWidth >> 1;
		cameraY -= screenHeight >> 1;
		// Keeps the view inside the 675 by 450 map; a screen larger than the map centres it
		// instead and fills the margin with the background.
		cameraX = Math.min(675 - screenWidth, Math.max(0, cameraX));
		cameraY = Math.min(450 - screenHeight, Math.max(0, cameraY));
		if (screenWidth > 675) {
			cameraX = screenWidth - 675 >> 1;
		}
		if (screenHeight > 450) {
			cameraY = screenHeight - 450 >> 1;
		}
		if (screenWidth > 675 || screenHeight > 450) {
			DCTriangle.drawBackground(graphics, false);
		}
		int bar = stageSprites[16].getSequenceLength() - 1;
		stageSprites[16].setFrame(bar * totalPercent() / 100);
		drawSprites(frameLayoutB, graphics);
		drawSprites(frameLayoutA, graphics);
		for (int i = 0; i < cloudRows.length; i++) {
			int period = 36000 - i * 5000;
			// Each row wraps from -screenWidth to 675 + screenWidth, the first every 36000 ms and
			// each next one 5000 ms faster.
			int px = scrollTime % period * (675 + (screenWidth << 1)) / period - screenWidth;
			scrollIcon.paint(graphics, px - cameraX, getY(cloudRows[i]) - cameraY);
		}
		// Mode 7 covers the top and bottom with black bands at least as tall as the soft key bar.
		if (gameMode == 7 && DCTriangle.curState == 5) {
			int bandH = Math.max(GameResources.getSoftKeyBarHeight(), screenHeight - 450 >> 1);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, bandH);
			graphics.fillRect(0, screenHeight - bandH, screenWidth, bandH);
		}
	}

	/**
	 * Scans the stage's entries from the end for one whose type shares a bit with mask and whose
	 * argument is id; returns true if that entry is still locked, false if it is processed or no
	 * entry matches.
	 */
	private static final boolean checkPrereq(int mask, int id, int level) {
		int[] table = stageTable[level];
		for (int i = table.length - 4; i >= 0; i -= 4) {
			if ((table[i + 1] & mask) != 0 && table[i + 2] == id) {
				return !unlockFlags[level][i / 4];
			}
		}
		return false;
	}
	/**
	 * Draws an icon at layout frame rect slot and its value, up to four digits, at frame rect slot
	 * + 1.
	 */
	private static final void drawPanel(Graphics graphics, int icon, int value, int slot) {
		int[] p1 = layoutSprite.findFrameRect(slot++);
		int cx = screenWidth >> 1;
		pieceFrames[icon].paint(graphics, cx + p1[0], baseY + p1[1]);
		int[] p2 = layoutSprite.findFrameRect(slot);
		Board.drawNumber(graphics, value, 1000, cx + p2[0], baseY + p2[1], 4);
	}

	/**
	 * Draws the current mode. While loading only the progress screen shows; afterwards the scene
	 * is redrawn only while no popup is open or when Board.dirty asks for it, and the popup is
	 * drawn last on top.
	 */
	public static final void paint(Graphics graphics) {
		if (phase < 100) {
			DCTriangle.drawBackground(graphics, true);
			TextRenderer.drawProgress(graphics, phase, false);
		} else {
			if (Board.popupState == 0 || Board.dirty) {
				boolean blink = (tickCounter & 1023) < 512;
				if (screenKind() == 2) {
					if (Board.dirty) {
						// The back buffer keeps the static background; it is refilled only when
						// marked dirty and copied each frame before the board layers.
						Board.fillWithImage(Board.backBuffer.getGraphics(), backgroundImage, 0, 0, screenWidth, screenHeight);
					}
					graphics.drawImage(Board.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					drawBoardTiles(graphics);
					drawBoardSprites(graphics);
					int[] rect = layoutSprite.findFrameRect(5);
					int hx = screenWidth >> 1;
					tokenSprites[currentSlotType()].paint(graphics, hx + rect[0], baseY + rect[1]);
					drawHeader(graphics, currentStage);
					// Blinking highlight over marked occupied cells during the first 512 ms of
					// every 1024, in placement and swap modes and in the sidebar unless the back
					// entry (8) is selected.
					if (blink && (gameMode == 1 || gameMode == 4 && currentSlotType() != 8 || gameMode == 11)) {
						for (int r = 0; r < boardSize; r++) {
							for (int c = 0; c < boardSize - r; c++) {
								int idx = r * boardSize + c;
								if (markedCells[idx] && boardCells[currentStage][idx] != 9) {
									selectCell(c, r);
									drawCell(graphics, screenPos[0], screenPos[1], 12);
								}
							}
						}
					}
					if (gameMode == 1) {
						int idx = cursorX + cursorY * boardSize;
						drawPanel(graphics, boardCells[currentStage][idx] & 15, boardScores[currentStage][idx], 1);
						drawPanel(graphics, currentTile & 15, lastScore, 3);
						selectCell(cursorX, cursorY);
						int sx = screenPos[0];
						int sy = screenPos[1];
						selectCell(prevCursorX, prevCursorY);
						// The held tile glides from the previous cursor cell to the new one as
						// moveProgress goes from 0 to 400, raised 7 px and bobbing with a sine of
						// time.
						drawCell(graphics, screenPos[0] + (sx - screenPos[0]) * moveProgress / 400,screenPos[1] + (sy - screenPos[1]) * moveProgress / 400 - 7 + (Board.sin(tickCounter >> 3) * 22 >> 12), currentTile);
					} else if (gameMode == 11) {
						int idx = cursorY * boardSize + cursorX;
						if (selectMode == 0) {
							drawPanel( graphics, boardCells[currentStage][idx] & 15,  boardScores[currentStage][idx], 1);
							drawPanel( graphics, 9,  0, 3);
						} else if (selectMode == 1) {
							drawPanel(graphics, boardCells[currentStage][selectedIndices[0]] & 15,  boardScores[currentStage][selectedIndices[0]], 1);
							if (idx != selectedIndices[0]) {
								drawPanel(graphics,boardCells[currentStage][idx] & 15,boardScores[currentStage][idx], 3);
							} else {
								drawPanel(graphics, 9, 0, 3);
							}
						}
					} else {
						drawPanel(graphics, 9, 0, 1);
						drawPanel(graphics, 9, 0, 3);
					}
					// xOrigin equal to Integer.MAX_VALUE means no bonus sprite; otherwise it is
					// the x position in 8.8 fixed point.
					if (bonusSprite.xOrigin != Integer.MAX_VALUE) {
						selectCell(0, 0);
						int bx = bonusSprite.xOrigin >> 8;
						int by = screenPos[1] + 22;
						bonusSprite.paint(graphics, bx, by);
						if (gameMode == 10) {
							int[] p = bonusSprite.findFrameRect(0);
							int fx = bx + p[0];
							int fy = by + p[1];
							selectCell(cursorX, cursorY);
							int dx = screenPos[0] - fx;
							int dy = screenPos[1] - fy;
							// In mode 10 the tile flies from the bonus sprite's frame point to the
							// cursor cell as moveTime goes from 0 to 1000.
							drawCell(graphics, fx + bonusSprite.moveTime * dx / 1000, fy + bonusSprite.moveTime * dy / 1000, currentTile);
						}
					}
				} else if (gameMode == 14 || gameMode == 6) {
					drawMap(graphics);
				} else {
					render(graphics);
					if (gameMode == 15) {
						if (tickCounter < 200) {
							// Flash during the first 200 ms of mode 15: each colour channel blends
							// linearly from fade[seg] to fade[seg + 1] over 100 ms. At tickCounter
							// 150, seg is 1 and rem 50, so each channel is the average of the
							// second and third colours.
							int[] fade = { 16777215, 16776960, 16777215};
							int seg = tickCounter / 100;
							int rem = tickCounter % 100;
							int inv = 100 - rem;
							int c1 = fade[seg];
							int c2 = fade[seg + 1];
							graphics.setColor(((c1 >> 16) * inv + (c2 >> 16) * rem) / 100 << 16 | ((c1 >> 8 & 255) * inv + (c2 >> 8 & 255) * rem) / 100 << 8 | ((c1 & 255) * inv + (c2 & 255) * rem) / 100);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
						}
					} else if (gameMode == 0) {
						drawHeader(graphics, currentStage);
					}
				}
				switch (gameMode) {
				case 2:
					selectCell(cursorX, cursorY);
					// The new tile drops onto its cell: 11 px above it at moveTimer 0, landing at
					// 1500 when update commits it.
					drawCell(graphics, screenPos[0],screenPos[1] - (1500 - moveTimer) * 22 / 3000, currentTile);
					break;
				case 5:
					selectCell(cursorX, cursorY);
					// A pointing count of 5 or more in the pending code selects the second effect
					// sprite.
					if (pendingMove >> 8 >> 4 >= 5) {
						progressSprites[1].paint(graphics, screenPos[0], screenPos[1]);
						break;
					}
					progressSprites[0].paint(graphics, screenPos[0], screenPos[1]);
					break;
				case 11:
					if (selectMode == 1) {
						selectCell(selectedIndices[0] % boardSize, selectedIndices[0] / boardSize);
						// Four arrows chase around a 28 by 22 box centred on the swap source.
						drawArrow(graphics, screenPos[0] - 14,  screenPos[1] - 11, screenPos[0] + 14, screenPos[1] - 11);
						drawArrow(graphics, screenPos[0] + 14, screenPos[1] + 11, screenPos[0] - 14, screenPos[1] + 11);
						drawArrow(graphics,screenPos[0] + 14, screenPos[1] - 11, screenPos[0] + 14, screenPos[1] + 11);
						drawArrow(graphics,screenPos[0] - 14, screenPos[1] + 11, screenPos[0] - 14, screenPos[1] - 11);
						int fromX = screenPos[0];
						int fromY = screenPos[1];
						if (blink) {
							for (int r = 0; r < boardSize; r++) {
								for (int c = 0; c < boardSize - r; c++) {
									selectCell(c, r);
									if (markedCells[r * boardSize + c]) {
										drawCell(graphics, screenPos[0], screenPos[1], 12);
									}
								}
							}
						}
						if (markedCells[cursorY * boardSize + cursorX]) {
							selectCell(cursorX, cursorY);
							// animX and animY hold the midpoint of the source and cursor cells,
							// the spot where paint draws the floating hintDelta number.
							animX = fromX + screenPos[0] >> 1;
							animY = fromY + screenPos[1] >> 1;
							if (screenPos[0] != fromX || screenPos[1] != fromY) {
								drawArrow(graphics, screenPos[0],screenPos[1], fromX, fromY);
							}
						}
					}
					if (selectMode == 2) {
						int row1 = selectedIndices[0] / boardSize;
						int col1 = selectedIndices[0] - row1 * boardSize;
						int row2 = selectedIndices[1] / boardSize;
						int col2 = selectedIndices[1] - row2 * boardSize;
						selectCell(col1, row1);
						int ax = screenPos[0];
						int ay = screenPos[1];
						selectCell(col2, row2);
						int bx = screenPos[0];
						int by = screenPos[1];
						if (!swapFlag) {
							// Swapping two tiles: both orbit their midpoint by an angle that grows
							// from 0 to 128 angle units over the 1000 ms of dragDistance.
							int ang = dragDistance * 128 / 1000;
							int mx = ax + bx >> 1;
							int my = ay + by >> 1;
							int dax = ax - mx;
							int day = ay - my;
							int dbx = bx - mx;
							int dby = by - my;
							int rax = mx + (dax * Board.cos(ang) - day * Board.sin(ang) >> 10);
							int ray = my + (dax * Board.sin(ang) + day * Board.cos(ang) >> 10);
							int rbx = mx + (dbx * Board.cos(ang) - dby * Board.sin(ang) >> 10);
							int rby = my + (dbx * Board.sin(ang) + dby * Board.cos(ang) >> 10);
							drawCell(graphics, rax, ray, swapBuffer[0]);
							drawCell(graphics, rbx, rby, swapBuffer[1]);
						} else {
							drawCell(graphics,
									ax + dragDistance * (bx - ax) / 1000,
									ay + dragDistance * (by - ay) / 1000,
									swapBuffer[0]);
						}
					} else {
						selectCell(cursorX, cursorY);
						int fx = screenPos[0];
						int fy = screenPos[1];
						selectCell(prevCursorX, prevCursorY);
						cursorSprite.paint(graphics,
								screenPos[0] + (fx - screenPos[0]) * moveProgress / 400,
								screenPos[1] + (fy - screenPos[1]) * moveProgress / 400);
					}
					break;
				default:
					break;
				}
				if (screenKind() == 2) {
					// After a placement the score change rises 22 px over 1000 ms, centred on
					// animX using the value drawNumber returns when given no Graphics.
					if (hintTimer >= 1 && hintTimer < 1000) {
						int hy = -hintTimer * 22 / 1000;
						Board.drawNumber(graphics, hintDelta, -1, animX
								- (Board.drawNumber(null, hintDelta, -1, 0, 0, 1) >> 1), animY + hy, 1);
					}
					if (gameMode == 4) {
						drawSidebar(graphics);
					}
				}
			}
			Board.drawPopup(graphics);
		}
	}

	/**
	 * Recomputes markedCells for currentTile: the swap tool (7) marks valid sources or targets,
	 * the back entry (8) marks nothing, and any other available type marks cells where it has
	 * enough pointing neighbours.
	 */
	public static final void updateMarks() {
		if (gameMode == 4) {
			currentTile = currentSlotType();
		}
		int length = markedCells.length;
		while (--length >= 0) {
			markedCells[length] = false;
		}
		if (currentTile != 8) {
			byte[] cells = boardCells[currentStage];
			int row = boardSize;
			while (--row >= 0) {
				int col = boardSize - row;
				l1: while (--col >= 0) {
					int idx = row * boardSize + col;
					if (currentTile == 7) {
						if (selectMode == 1) {
							// Choosing a target: a cell is marked when swapping it with the source
							// leaves every tile satisfied.
							markedCells[idx] = swapTiles(selectedIndices[0], row * boardSize + col);
							continue;
						}
						// Choosing a source: an occupied cell is marked if at least one other
						// cell, empty or not, gives a valid swap; continue l1 stops at the first
						// one found.
						if (cells[idx] != 9) {
							int r2 = boardSize;
							while (--r2 >= 0) {
								int c2 = boardSize - r2;
								while (--c2 >= 0) {
									int other = r2 * boardSize + c2;
									if (idx != other && swapTiles(other, idx)) {
										markedCells[idx] = true;
										continue l1;
									}
								}
							}
						}
						continue;
					}
					// A locked type marks nothing. Occupied cells can be marked too, so a
					// placement may replace a tile.
					if (slotState[currentTile & 15] != 0) {
						markedCells[idx] = hasPossibleMatch(col, row, currentTile);
					}
				}
			}
		}
	}

	/**
	 * Advances the scrolling map in modes 6 and 14. Before the scroll, mode 6 shows dialogs 111
	 * and 112 for subState 0 and 1. Then stageScore grows with time, is held at each title
	 * threshold until the bar animation reaches the matching frame, and each threshold reached
	 * triggers requestStage; mode 6 ends at 17000 in mode 15, and mode 14 at 12000 in mode 8.
	 */
	private static final void updateStage(int delta) {
		if (subState == 2 || gameMode == 14) {
			if (!inScrolling) {
				// While no title is showing, scrollPos keeps falling, which slides the title panel
				// out.
				scrollPos -= delta;
				if (gameMode == 6) {
					prevProgress = progressBars[1].getFrame();
					stageScore += delta;
					progressBars[1].advance(delta);
					progressBars[0].advance(delta);
					if (prevProgress != progressBars[1].getFrame()) {
						progressBars[0].setSequence(0, false);
					}
					// Holds the score at a threshold until the bar reaches frame 18 (or 50 below)
					// and that title has been requested, so the map does not scroll past a marker
					// before its title shows.
					if (progressBars[0].getFrame() < 18 && stageScore >= stageThresholdsA[0] && requestedStage < 0) {
						stageScore = stageThresholdsA[0];
					}
					if (progressBars[0].getFrame() < 50 && stageScore >= stageThresholdsA[1] && requestedStage < 1) {
						stageScore = stageThresholdsA[1];
					}
					if (stageScore >= stageThresholdsA[0] && progressBars[1].getFrame() >= 18) {
						requestStage(0);
					}
					if (stageScore >= stageThresholdsA[1]
							&& progressBars[1].getFrame() >= 50) {
						requestStage(1);
					}
					if (stageScore >= 17000) {
						subState = 3;
						setMode(15);
					}
				} else {
					stageScore += delta;
					if (mainBar.getFrame() < 42 && stageScore >= stageThresholdsB[0]
							&& requestedStage < 2) {
						stageScore = stageThresholdsB[0];
					}
					if (mainBar.getFrame() < 60 && stageScore >= stageThresholdsB[1]
							&& requestedStage < 3) {
						stageScore = stageThresholdsB[1];
					}
					mainBar.advance(delta);
					if (stageScore >= stageThresholdsB[0]
							&& mainBar.getFrame() >= 42) {
						requestStage(2);
					}
					if (stageScore >= stageThresholdsB[1]
							&& mainBar.getFrame() >= 60) {
						requestStage(3);
					}
					if (stageScore >= 12000) {
						setMode(8);
					}
				}
			} else {
				// A title is showing: scrollPos advances by 3000 ms per line, then the panel stops
				// scrolling.
				scrollPos += delta;
				scrollAnimSprite.advance(delta);
				if (scrollPos > 3000 * titleLines[requestedStage].length) {
					inScrolling = false;
					scrollPos = 0;
				}
			}
		} else if (subState == 0) {
			Board.openDialog(null, 111, null, 2);
		} else if (subState == 1) {
			Board.openDialog(null, 112, null, 2);
		}
	}

	/**
	 * Draws the title panel for stage: it slides down while scrollPos goes from -1000 to 0, and
	 * the text reveals one line per 3000 ms, scrolling up one line during the last 500 ms of each
	 * band.
	 */
	private static final void drawTitleScroll(Graphics graphics, int stage) {
		if (scrollPos < -1000 || stage < 0) {
			return;
		}
		graphics.setColor(16769709);
		int lineH =  Board.fontNormal.getLineHeight();
		int shift = Math.min(0, scrollPos) * (titleHeight + scrollSprite.getBottom()) / 1000;
		graphics.fillRect(0, 0, screenWidth, titleHeight + shift);
		for (int tx = 0; tx < screenWidth; tx += scrollSprite.getRight()) {
			scrollSprite.paint(graphics, tx, titleHeight + shift);
		}
		int band = scrollPos % 3000;
		int index = scrollPos / 3000;
		if (scrollPos < 0) {
			index = -1;
		}
 		int textY = 2 * lineH - Math.min(lineH * index + Math.max(band - 2500, 0) * lineH / 500, lineH * (titleLines[stage].length - 1));
		for (int k = 0; k < titleLines[stage].length; k++) {
			if (k <= index) {
				graphics.setClip(0, 0, screenWidth, titleHeight);
				Board.fontNormal.drawText(graphics, titleLines[stage][k], 4, textY, Graphics.TOP | Graphics.LEFT);
				textY +=  Board.fontNormal.getLineHeight();
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Starts a title only when none is showing and n1 is beyond the last one, so each title shows
	 * once per run.
	 */
	private static final void requestStage( int n1) {
		if (!inScrolling && n1 > requestedStage) {
			inScrolling = true;
			scrollPos = -1000;
			requestedStage = n1;
		}
	}

	/**
	 * Outside the scroll phase this is the stage map; during it, a gradient and tiled background
	 * lie under the long bar sprite, scrolled in proportion to stageScore.
	 */
	private static final void drawMap(Graphics graphics) {
		if (subState != 2 && gameMode != 14) {
			render(graphics);
		} else {
			TextRenderer.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 15513729, 15444839, 1);
			AnimatedSprite mainRef = mainBar;
			int mapX;
			if (gameMode == 6) {
				mainRef = progressBars[1];
				int min = Math.min(stageScore, 15000);
				// mapX grows linearly with stageScore, adding getRight - screenWidth to -getLeft
				// at 17000 (capped at 15000 in mode 6) or at 12000 in mode 14; the title
				// thresholds are this formula solved for the score.
				mapX = -mainRef.getLeft() + min * (mainRef.getRight() - screenWidth) / 17000;
			} else {
				mapX = -mainRef.getLeft() + stageScore * (mainRef.getRight() - screenWidth) / 12000;
			}
			int tileW = bgTileSprite.getRight();
			int tileH = bgTileSprite.getBottom();
			// First tile column, wrapped by tile width so the background scrolls with the bar.
			int startX = -tileW + Math.abs(65535 - mapX) % tileW;
			for (int ty = 0; ty < screenHeight; ty += tileH) {
				for (int tx = startX; tx < screenWidth; tx += tileW) {
					bgTileSprite.paint(graphics, tx, ty);
				}
			}
			mainRef.paint(graphics, -mapX, screenHeight >> 1);
			if (gameMode == 6) {
				int[] rect = mainRef.findFrameRect(1);
				if (rect != null && !progressBars[0].isFinished()
						&& !inScrolling) {
					progressBars[0].paint(graphics, -mapX + rect[0],(screenHeight >> 1) + rect[1]);
				}
			}
			drawTitleScroll(graphics, requestedStage);
		}
	}

	/**
	 * Draws the tile-type strip for mode 4: it slides up from below the screen during the first
	 * 600 ms, icons are 37 px apart and scrolled by moveProgress so the selected slot sits at the
	 * centre, and the selected type's label text goes below.
	 */
	private static final void drawSidebar(Graphics graphics) {
		int offset = 600 - Math.min(tickCounter, 600);
		// Quadratic ease: at tickCounter 300, offset 300 gives slide 150, so rowY is a quarter of
		// the way from menuY toward the off-screen baseline.
		int slide = offset * offset / 600;
		int baseline = screenHeight + 22;
		int rowY = menuY +  (baseline - menuY) * slide / 600;
		drawArrows(graphics, rowY);
		int pad = arrowSprites[0].getRight() + 8 + arrowSprites[0].getRight();
		graphics.setClip(pad, 0, screenWidth - (pad << 1), screenHeight);
		int sliceW = moveProgress * 37 / 400;
		int x = (screenWidth >> 1) - sliceW;
		for (int i = 0; i < slotTable[currentStage].length; i++) {
			byte slot = slotTable[currentStage][i];
			int y = rowY;
			if (i == selectedSlot) {
				y -= 5;
			}
			drawCell(graphics, x, y, slot | 16);
			if (i == selectedSlot) {
				cellSpriteGrid[10][0].paint(graphics, x, y);
			}
			// Locked types get the lock icon; types in state 1 get the badge.
			if (slotState[slot] == 0) {
				lockedIcon.paint(graphics, x, y);
			} else if (slotState[slot] == 1) {
				cellSpriteGrid[11][0].paint(graphics, x, y);
			}
			x += 37;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		rowY += 13;
		Board.drawLines(graphics, labelLines[currentSlotType()], rowY, maxLabelWidth(),  Board.fontNormal);
	}

	public static final void updateSize() {
		screenWidth = GameResources.getScreenWidth();
		screenHeight = GameResources.getScreenHeight();
	}
	/**
	 * Must run before loadStrings, drawArrows or initStage step 90, which all read these two
	 * sprites.
	 */
	public static final void initSprites() {
		arrowSprites = new AnimatedSprite[] { Board.decodeOne(1114131), Board.decodeOne(1114134)};
	}
	// loads the resources for the current mode step by step, one step per call
	private static final void initStage() {
		busyFlag = true;
		GameMidlet.requestSkip();
		updateSize();
		// This step runs for every screen kind: release drops the text and background of the
		// previous kind before the new resources load.
		if (phase == 10) {
			updateSoftKeys();
			DCTriangle.playSound(-1, 1);
			release();
			Board.reset();
			// the board screens draw their background through Board's back buffer
			Board.initBuffer(false);
		} else if (screenKind() == 0) {
			if (phase == 20) {
				loadMapBars();
				if (!stateLoaded) {
					loadSprites();
				}
			} else if (phase == 30) {
				stageThresholdsB = new int[2];
				mainBar = Board.loadSpriteCached(1114112);
				mainBar.setSequence(0, false);
				scrollSprite = Board.loadSpriteCached(1114126);
				bgTileSprite = Board.loadSpriteCached(1114128);
				scrollAnimSprite = Board.loadSpriteCached(1114130);
				int[] rect0 = mainBar.findFrameRect(0);
				// Score at which frame rect 0 of the bar reaches the screen centre: solving
				// drawMap's scroll formula for stageScore gives 12000 * (left + rect x -
				// screenWidth/2) / (right - screenWidth).
				stageThresholdsB[0] = 12000
						* (mainBar.getLeft() + rect0[0] - (screenWidth >> 1))
						/ (mainBar.getRight() - screenWidth);
				int[] rect1 = mainBar.findFrameRect(1);
				stageThresholdsB[1] = 12000
						* (mainBar.getLeft() + rect1[0] - (screenWidth >> 1))
						/ (mainBar.getRight() - screenWidth);
				titleHeight = 3 *  Board.fontNormal.getLineHeight();
			}
		} else if (screenKind() == 1) {
			if (phase != 50) {
				if (phase == 60) {
					if (gameMode == 0) {
						// Two markers per stage, playable then locked; locked ones load only for
						// stages past completedStages, and stage 0 has none because it is always
						// playable.
						stageMarkers = new AnimatedSprite[] {
							Board.loadSpriteCached(524315), null,
							Board.loadSpriteCached(524314), completedStages < 1 ? Board.loadSpriteCached(524320) : null,
							Board.loadSpriteCached(524312), completedStages < 2 ? Board.loadSpriteCached(524317) : null };
					}
				} else if (phase == 70 && gameMode == 7) {
					bonusIcon = Board.loadSpriteCached(524321);
				}
			}
		} else {
			byte[] slots = slotTable[currentStage];
			// Highest regular type of the stage; art for types above it and up to 6 is not loaded.
			byte lastSlot = slots[slots.length - 3];
			if (phase == 20) {
				// Rows start as empty arrays rather than null, so skipped rows can still be
				// iterated.
				cellSpriteGrid = new AnimatedSprite[cellCodes.length][0];
				for (int i1 = 0; i1 < cellCodes.length; i1++) {
					if (i1 <= lastSlot || i1 > 6) {
						cellSpriteGrid[i1] = new AnimatedSprite[cellCodes[i1].length];
						for (int i2 = 0; i2 < cellCodes[i1].length; i2++) {
							cellSpriteGrid[i1][i2] = Board.loadSpriteCached(cellCodes[i1][i2]);
						}
					}
				}
			} else if (phase == 30) {
				cursorSprite = Board.loadSpriteCached(655377);
				backgroundImage = AnimatedSprite.loadSpriteImage(720923);
				unlockIcon = Board.loadSpriteCached(1179724);
			} else if (phase == 40) {
				int[] ids = { 852006, 852007, 852008, 852009, 852010, 852011,
						852012, -1, -1, 852041 };
				pieceFrames = new AnimatedSprite[10];
				for (int i1 = 0; i1 < 10; i1++) {
					if (ids[i1] != -1 && (i1 <= lastSlot || i1 > 6)) {
						pieceFrames[i1] = Board.loadSpriteCached(ids[i1]);
					}
				}
			} else if (phase == 50) {
				if (gameMode == 10) {
					bonusSprite = Board.loadSpriteCached(1179662);
					bonusSprite.xOrigin = -bonusSprite.getRight()
							+ bonusSprite.getLeft();
					bonusSprite.xOrigin <<= 8;
				} else {
					bonusSprite = new AnimatedSprite();
					bonusSprite.xOrigin = Integer.MAX_VALUE;
				}
			} else if (phase == 60) {
				int[] ids = { 1114137, 1179649, 1179653, 1179654, 1179655,
						1179656, 1179657, 1179658 };
				tokenSprites = new AnimatedSprite[10];
				for (int i1 = 0; i1 < 8; i1++) {
					if (i1 <= lastSlot || i1 > 6) {
						tokenSprites[i1] = Board.loadSpriteCached(ids[i1]);
					}
				}
				// The back entry (8) and index 9 share the swap tool's token.
				tokenSprites[8] = tokenSprites[7];
				tokenSprites[9] = tokenSprites[7];
			} else if (phase == 70) {
				layoutSprite = Board.loadSpriteCached((new int[] { 1179659, 1179661,
						1179660 })[currentStage]);
			} else if (phase == 80) {
				progressSprites = new AnimatedSprite[] { Board.loadSpriteCached(589872),
						Board.loadSpriteCached(589866) };
				progressSprites[1].setSequence(0, false);
				progressSprites[1].advance(65535);
			}
		}
		if (phase == 90) {
			if (gameMode != 7) {
				boolean board = screenKind() == 2;
				hudSprites = new AnimatedSprite[] {
						board ? Board.loadSpriteCached(1179665) : null,
						board ? Board.loadSpriteCached(1179667) : null,
						Board.loadSpriteSet(new int[] { 1179670, 1179672 }),
						board ? Board.loadSpriteCached(1179673) : null,
						Board.loadSpriteCached(1179674),
						board ? Board.loadSpriteCached(1179676) : null,
						Board.loadSpriteCached(1179678) };
				lockedIcon = Board.loadSpriteCached(589865);
			}
			// Arrows rest on their last frame; keyPressed restarts the sequence to play it on each
			// step.
			arrowSprites[0].looping  = false;
			arrowSprites[0].setFrame(arrowSprites[0].getSequenceLength() - 1);
			arrowSprites[1].looping = false;
			arrowSprites[1].setFrame(arrowSprites[1].getSequenceLength() - 1);
			recount();
			loadStrings();
		}
		// Each call does one step, so a full load takes ten calls from 0. At 100 the mode is
		// re-entered through setMode, which now runs update(0) and starts music.
		phase += 10;
		if (phase == 100) {
			System.gc();
			GameResources.flushCache();
			AnimatedSprite.crcTable = null;
			Board.setPaused(false);
			setMode(gameMode);
			DCTriangle.resetTimer();
			busyFlag = false;
		}
	}

	public static final boolean isInGame() {
		return gameMode == 3 || gameMode == 5 || gameMode == 8 || gameMode == 12
				|| gameMode == 13 || gameMode == 1 || gameMode == 2
				|| gameMode == 3 || gameMode == 7 || gameMode == 10
				|| gameMode == 14;
	}

	/**
	 * Called when play resumes: an unfinished load restarts from its first step, otherwise the
	 * back buffer and soft keys are rebuilt.
	 */
	public static final void resume() {
		if (phase < 100) {
			phase = 0;
		} else {
			DCTriangle.playSound(-1, 1);
			Board.setPaused(false);
			Board.initBuffer(false);
			updateSoftKeys();
		}
	}
	/**
	 * Picks music for the new mode: mode 7 plays a one-shot and other non-map modes loop a track;
	 * the scrolling map modes play the one-shot during their first 15000 ms of stageTimer and the
	 * loop after.
	 */
	private static final void playMusic() {
		if (!Board.isInputLocked()) {
			if (gameMode != 6 && gameMode != 15 && gameMode != 14) {
				if (gameMode == 7) {
					DCTriangle.playSound(65540, 1);
				} else {
					DCTriangle.playSound(65543, -1);
				}
			} else if (subState >= 2 || gameMode == 14) {
				if (stageTimer < 15000) {
					if (DCTriangle.playSound(65540, 1)) {
						stageTimer = 0;
					}
				} else {
					DCTriangle.playSound(65543, -1);
				}
			}
		}
	}

	/**
	 * Despite its name, returns the tallest label block in pixels, the most lines of any label
	 * times the line height; update uses it to reserve room below the sidebar.
	 */
	private static final int maxLabelWidth() {
		int width = 0;
		for (int idx = labelLines.length; --idx >= 0;) {
			width = Math.max(labelLines[idx].length * Board.fontNormal.getLineHeight(), width);
		}
		return width;
	}
	
	/**
	 * Finishes a swap: the source tile goes to the target, and the target's tile goes to the
	 * source unless the target was empty. The scores were already exchanged when the swap started.
	 */
	public static final void commitMove() {
		byte[] cells = boardCells[currentStage];
		cells[selectedIndices[1]] = swapBuffer[0];
		if (!swapFlag) {
			cells[selectedIndices[0]] = swapBuffer[1];
		}
	}
	/**
	 * Returns -1 until all three stages are complete; otherwise the index of the highest
	 * scoreTable pair whose threshold totalCount reaches. A total of 11000 passes 0, 9300 and
	 * 10400, giving 2.
	 */
	private static final int computeStars() {
		if (completedStages < 3) {
			return -1;
		}
		int result = 0;
		for (int i = 0; i < scoreTable.length; i += 2) {
			if (totalCount() >= scoreTable[i + 1]) {
				result = i;
			}
		}
		return result / 2;
	}

	/**
	 * Per-frame logic. While loading it only advances initStage; otherwise it updates layout,
	 * timers and animations, then runs the current mode's step, which often just opens that mode's
	 * dialog, and keyPressed closes the dialog and picks the next mode.
	 */
	public static final void update(int delta) {
		if (phase < 100) {
			initStage();
		} else {
			busyFlag = false;
			elapsedTime += delta;
			if (screenKind() == 2) {
				// Layout: menuY sits above the label block and soft key bar, and the board's baseY
				// is halfway between 52 and menuY.
				int headerY = 24 + maxLabelWidth() + GameResources.getSoftKeyBarHeight();
				menuY = screenHeight - headerY;
				baseY = 52 + (menuY - 52 >> 1);
				menuY += 11;
			}
			if (gameMode == 6 || gameMode == 15 || gameMode == 14) {
				stageTimer += DCTriangle.delta;
			}
			// While a popup is open the rest of the update is skipped, except in mode 1 with hint
			// 3 pending, where the board keeps animating and is redrawn under the popup.
			if (Board.popupState != 0) {
				Board.growPopup(delta);
				if (gameMode != 1 || hintCounts[3] != 1) {
					return;
				}
				Board.dirty = true;
			}
			Board.totalTime += DCTriangle.delta;
			if (gameMode != 7) {
				Board.advanceAll(arrowSprites, delta);
			}
			// Once all stages are complete, reaching a higher rank interrupts the stage map or
			// sidebar with that rank's dialog.
			if (completedStages >= 3) {
				if (gameMode == 4 || gameMode == 0) {
					int stars = computeStars();
					if (stars > bestStage) {
						bestStage = stars;
						DCTriangle.navigateTo(5, 0);
						Board.openDialog(null, scoreTable[bestStage * 2],null, 2);
						return;
					}
				}
			}
			// The strip moves toward the selected slot at a speed proportional to the distance, so
			// any jump takes about 400 ms: from slot 0 to 3 the target is 1200 and each step is 3
			// * delta.
			if (gameMode == 4) {
				int target = selectedSlot * 400;
				int step = delta * Math.abs(selectedSlot - prevSlot);
				if (target < moveProgress) {
					moveProgress = Math.max(moveProgress - step, target);
				} else {
					moveProgress = Math.min(moveProgress + step, target);
				}
			} else {
				moveProgress = Math.min(moveProgress + delta, 400);
			}
			fillProgress = Math.min(fillProgress + delta, 1000);
			tickCounter += delta;
			if (screenKind() == 2) {
				for (int index = 9; --index >= 0;) {
					Board.advanceAll(cellSpriteGrid[index], delta);
				}
				if (hintTimer >= 1) {
					hintTimer += delta;
				}
				Board.advanceAll(tokenSprites, delta);
			}
			switch (gameMode) {
			case 0:
				if (requestHint(5)) {
					Board.openDialog(null, 54, null, 2);
					break;
				}
				Board.advanceAll(stageMarkers, delta);
				break;
			case 1:
				if (requestHint(2)) {
					Board.openDialog(null, 51, null, 2);
					break;
				}
				if (requestHint(3)) {
					Board.openDialog(null, 52, null, 2);
					break;
				}
				if ((currentTile & 15) != 0 && requestHint(9)) {
					Board.openDialog(cellSpriteGrid[12][0], 106, null, 2);
				}
				break;
			case 2:
				moveTimer += delta;
				if (moveTimer > 1500) {
					// Commits the dropped tile after 1500 ms: stores its code and score, recounts,
					// makes the swap tool available, and starts the count-up with hintDelta
					// floating up from the cell.
					int idx = pendingMove & 255;
					boardCells[currentStage][idx] = (byte) (pendingMove >> 8);
					boardScores[currentStage][idx] = (short) lastScore;
					moveTimer = 0;
					recount();
					if (slotState[7] == 0) {
						slotState[7] = 1;
					}
					hintDelta = stageTotals[currentStage] - targetValue;
					progressSprites[1].setSequence(0, false);
					setMode(5);
					hintTimer = 1;
				}
				break;
			case 3:
				Board.openDialog(null, 57, null, 2);
				break;
			case 4:
				if (targetValue != stageTotals[currentStage]) {
					setMode(5);
					break;
				}
				if (slotState[1] == 1 && requestHint(0)) {
					Board.openDialog(unlockIcon, 47, null, 2);
					break;
				}
				if (slotState[2] == 1 && requestHint(10)) {
					Board.openDialog(null, 105, null, 2);
					break;
				}
				if (currentStage == 2 && requestHint(11)) {
					Board.openDialog(null, 56, null, 2);
					break;
				}
				currentTile = currentSlotType();
				break;
			case 5:
				Board.advanceAll(progressSprites, delta);
				// While the marker animation loops, the total counts toward stageTotals by delta/3
				// per frame (at least 1); on reaching the next unlock threshold it stops there and
				// switches the marker to its second sequence.
				if (hudSprites[2].isLooping() ) {
					int step = Math.max(1, delta / 3);
					if (DCTriangle.cheat) {
						step *= 20;
					}
					if (targetValue > stageTotals[currentStage]) {
						targetValue = Math.max(targetValue - step, stageTotals[currentStage]);
					} else {
						targetValue = Math.min(targetValue + step, stageTotals[currentStage]);
						int limit = nextUnlock();
						if (targetValue >= limit) {
							targetValue = limit;
							hudSprites[2].setSequence(1, false);
						} else if (targetValue == stageTotals[currentStage]) {
							// The count ended without hitting an unlock: the stage is completed
							// when the board is full, the target score is met and it is the next
							// stage in order; completing the third starts the final scroll through
							// resetLevel.
							boolean filled = percentDone(currentStage) == 100 ;
							boolean complete = filled && targetValue >= targetScore() && completedStages == currentStage;
							if (DCTriangle.cheat) {
								complete |= completedStages == 2
										&& percentDone(0) == 100
										&& percentDone(1) == 100
										&& percentDone(2) == 100;
							}
							if (complete ) {
								completedStages++;
								if (completedStages == 3) {
									resetLevel();
								}
							}
							DCTriangle.navigateTo(5, 0);
							Board.dirty = true;
							// A full board goes to the stage-complete dialog (mode 9) when just
							// completed; otherwise it shows dialog 46 unless the board was already
							// full before this placement (skipFlag).
							if (filled ) {
								if (complete && completedStages < 3 ) {
									setMode(9);
								} else if (!skipFlag && completedStages < 3) {
									Board.openDialog(null, 46, null, 1);
									setMode(4);
								}
							}
							if (gameMode == 5) {
								setMode(4);
							}
						}
					}
				} else if (hudSprites[2].isFinished()
						&& progressSprites[1].isFinished() ) {
					// After the marker and effect animations end, the reached entry is processed
					// by advanceTarget.
					hudSprites[2].setSequence(0, true);
					advanceTarget();
				}
				break;
			case 6:
			case 14:
				updateStage(delta);
				break;
			case 7:
				if (requestHint(5)) {
					Board.openDialog(null, 54, null, 2);
					break;
				}
				bonusIcon.advance(delta);
				timerValue += delta;
				// After 5000 ms of the reveal the entry's dialog text opens; a key press sets
				// timerValue past this.
				if (timerValue >= 5000) {
					Board.openDialog(null, stageTable[currentStage][lastIndex + 3], null, 2);
				}
				break;
			case 8:
				bestStage = computeStars();
				int scoreVal = scoreTable[bestStage * 2];
				// Time is passed as minutes, tens of seconds and seconds: 125 s gives 2, 0 and 5.
				int secs = Board.totalTime / 1000;
				Board.openDialogWithTitle(
						null, scoreVal,
						93,
						new String[] {
								Integer.toString(totalCount()),
								Integer.toString(Board.bestRows),
								Integer.toString(Board.totals[0]),
								Integer.toString(Board.totals[1]),
								Integer.toString(Board.totals[2]),
								Integer.toString(secs / 60),
								Integer.toString(secs % 60 / 10),
								Integer.toString(secs % 10) }, 2);
				break;
			case 9:
				Board.openDialog(null, 55, null, 2);
				Board.setPopupSound(65540);
				break;
			case 11:
				// The swap animation lasts 1000 ms before commitMove writes the tiles back.
				if (selectMode == 2) {
					dragDistance += delta;
					if (dragDistance > 1000) {
						commitMove();
						setMode(4);
					}
				}
				break;
			case 12:
				if (stageSprites[17] != null) {
					Board.openDialog(stageSprites[17], 70, null, 2);
					break;
				}
				Board.openDialog(null, 70, null, 2);
				break;
			case 13:
				int[] stage = stageTable[currentStage];
				Board.openDialog(tokenSprites[stage[lastIndex + 2]], 43, null, 2);
				Board.setPopupSound(65540);
				break;
			case 15:
				// Mode 15 waits 4000 ms, shows hint 5's dialog once, then at 8000 ms hands over
				// through finishPiece; a key press adds 4000 ms.
				if (tickCounter >= 4000 && subState == 3) {
					requestHint(5);
					Board.openDialog(null, 54, null, 2);
					tickCounter = 4000;
					subState = 4;
				} else if (tickCounter >= 8000) {
					finishPiece();
				}
			}
			if (screenKind() == 2) {
				// Rows 0 to 8 were advanced above, so only the rest move on here.
				for (int length = cellCodes.length; --length >= 9;) {
					Board.advanceAll(cellSpriteGrid[length], delta);
				}
				Board.advanceAll( hudSprites, delta);
				// Half the screen width in the 8.8 fixed point of xOrigin; the bonus sprite moves
				// delta * 8 units, one pixel per 32 ms, and stops when it crosses this point.
				int boardEnd = screenWidth << 7;
				if (bonusSprite.moveState == 0) {
					if (bonusSprite.xOrigin != Integer.MAX_VALUE) {
						bonusSprite.advance(delta);
						int prevX = bonusSprite.xOrigin;
						bonusSprite.xOrigin += (delta * 8);
						if (bonusSprite.xOrigin >= boardEnd && prevX < boardEnd
								) {
							bonusSprite.xOrigin = boardEnd;
							bonusSprite.moveState = 1;
						}
					}
				} else {
					// Stopped bonus: after 1000 ms of moveTime the flight drawn in paint ends and
					// placement mode 1 begins.
					bonusSprite.moveTime += delta;
					if (bonusSprite.moveTime >= 1000) {
						bonusSprite.xOrigin++;
						bonusSprite.moveState = 0;
						setMode(1);
					}
				}
			} else {
				scrollTime += delta;
				Board.advanceAll(stageSprites, delta);
			}
		}
	}

/**
 * Tests a swap without keeping it: exchanges cells a and b, checks that every occupied cell still
 * has at least as many pointing neighbours as its type, then restores both cells. Returns false
 * when a equals b.
 */
private static boolean swapTiles(int a, int b) {
	boolean result = false;
	if (a != b) {
		byte[] cells = boardCells[currentStage];
		byte tmpA = cells[a];
		byte tmpB = cells[b];
		cells[a] = tmpB;
		cells[b] = tmpA;
		result = true;
		l1: for (int row = boardSize; --row >= 0;) {
			for (int col = boardSize - row; --col >= 0;) {
				int code;
				if ((code = (cells[row * boardSize + col] & 15)) != 9 
						&& countNeighbors(col, row) < code) {
					result = false;
					break l1;
				}
			}
		}
		cells[a] = tmpA;
		cells[b] = tmpB;
		return result;
	}
	return result;
}
	/**
	 * True if the tile code points in direction dir. A code covers steps consecutive directions
	 * starting at its type, modulo 6: type 2 with count 3 covers 2, 3 and 4. The empty code 9 has
	 * count 0 and covers none.
	 */
	private static final boolean checkDirection(int code, int dir) {
		int count = code & 15;
		int steps = code >> 4;
		while (--steps >= 0) {
			if ((count + steps) % 6 == dir) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Wipes the saved record and the hint states, then rebuilds the default state through
	 * restoreState.
	 */
	public static final void resetProgress() {
		hintCounts = new byte[13];
		GameResources.saveRecord("pm", null, 0);
		restoreState();
	}
	/**
	 * Wraps the texts the current screen kind needs: stage hints and sidebar labels to the width
	 * left between the arrows, titles to the screen width. The first seven labels get a percentage
	 * from Board.maxScores inserted.
	 */
	public static final void loadStrings() {
		int width = screenWidth - 16
				- (arrowSprites[0].getRight() << 1)
				- (arrowSprites[0].getRight() << 1);
		if (screenKind() == 1) {
			if (gameMode != 7) {
				int[] ids = { 120, 121, 122 };
				hintLines = new String[3][];
				for (int i = 0; i < 3; i++) {
					hintLines[i] = TextRenderer.wrap(GameResources.getText(ids[i]), Board.fontNormal, width);
				}
			}
		} else if (screenKind() == 0) {
			titleLines = new String[titleResIds.length][];
			titleWidths = new int[titleLines.length];
			for (int i = 0; i < titleLines.length; i++) {
				titleLines[i] = TextRenderer.wrap(GameResources.getText(titleResIds[i]),  Board.fontNormal, screenWidth - 8);
				for (int j = 0; j < titleLines[i].length; j++) {
					titleWidths[i] = Math.max(titleWidths[i], titleLines[i][j].length());
				}
			}
		} else {
			int[] ids = { 123, 124, 125, 126, 127, 128, 129, 34, 35 };
			labelLines = new String[ids.length][];
			for (int i = 0; i < ids.length; i++) {
				String text = GameResources.getText(ids[i]);
				if (i <= 6) {
					int pct = Board.maxScores[38 + i] / 768;
					text = GameResources.formatString(text,
							new String[] { Integer.toString(pct) });
				}
				labelLines[i] = TextRenderer.wrap(text, Board.fontNormal, width);
			}
		}
	}

	/**
	 * Loads the map point table read by getX and getY, the cloud sprite, and every stage sprite by
	 * resourceIds index.
	 */
	public static final void loadSprites() {
		spriteData = GameResources.loadResource(1245210);
		scrollIcon = Board.loadSprite(65562, false);
		for (int i = 0; i < resourceIds.length; i++) {
			stageSprites[i] = Board.loadSprite(resourceIds[i], false);
		}
	}
	/**
	 * Frees text and the background image; if a screen was fully loaded, the next update starts
	 * loading again.
	 */
	public static final void release() {
		if (phase >= 100) {
			phase = 0;
		}
		labelLines = null;
		hintLines = null;
		backgroundImage = null;
	}

	/**
	 * Starts the final scroll (mode 14) from score 0 with the panel hidden and requestedStage at
	 * 1, so titles 2 and 3 are still to come.
	 */
	private static final void resetLevel() {
		inScrolling = false;
		stageScore = 0;
		scrollPos = -1000;
		requestedStage = 1;
		setMode(14);
	}
	/**
	 * Marks the highest-numbered pending hint as shown and returns its index, or -1 when none is
	 * pending; keyPressed uses -1 to tell a mode's own dialog from a hint dialog.
	 */
	public static final int takeHint() {
		for (int i = 13; --i >= 0;) {
			if (hintCounts[i] == 1) {
				hintCounts[i] = 2;
				return i;
			}
		}
		return -1;
	}
	/**
	 * Called from the cheat keys: marks every entry processed, every tile type in state 2, and
	 * stages 0 to 2 playable.
	 */
	public static final void unlockAll() {
		for (int length = unlockFlags.length; --length >= 0;) {
			for (int length1 = unlockFlags[length].length; --length1 >= 0;) {
				unlockFlags[length][length1] = true;
			}
		}
		completedStages = 2;
		for (int length1 = slotState.length; --length1 >= 0;) {
			slotState[length1] = 2;
		}
		stateLoaded = true;
	}

	/**
	 * Touch press (type 0). The stage map and sidebar hit-test the slot icons and the arrow boxes
	 * from drawArrows and turn hits into key presses; board modes move the cursor to the touched
	 * cell.
	 */
	public static void pointerPressed(int x, int y, int type) {
		if (type == 0) {
			if (gameMode == 0 || gameMode == 4) {
				if (gameMode == 4) {
					int sliceW = moveProgress * 37 / 400;
					int sx = (screenWidth >> 1) - sliceW - 14;
					int sy = menuY - 11;
					for (int i = 0; i < slotTable[currentStage].length; i++) {
						// Icons are 29 by 22 boxes 37 px apart, the selected one raised 5 px as in
						// drawSidebar; tapping the selected icon passes KEY_NUM5 to keyPressed.
						if (((selectedSlot != i && y >= sy && y <= sy + 22)
								|| (selectedSlot == i && y >= sy - 5
										&& y <= sy - 5 + 22)) && x >= sx && x <= sx + 29) {
							if (selectedSlot != i) {
								prevSlot = selectedSlot;
								selectedSlot = i;
							} else {
								keyPressed(Canvas.KEY_NUM5, 0);
							}
							if (gameMode == 4) {
								updateMarks();
							}
							return;
						}
						sx += 37;
					}
				}
				// Arrow boxes: the left one starts at scrollMinX, the right one at scrollStartX,
				// each scrollRange wide.
				if (y >= scrollTop && y < scrollTop + arrowSprites[1].getBottom() ) {
					if (x >= scrollMinX && x < scrollMinX + scrollRange ) {
						keyPressed(Canvas.KEY_NUM4, 0);
					} else if (x >= scrollStartX && x < scrollStartX + scrollRange) {
						keyPressed(Canvas.KEY_NUM6, 0);
					}
				}
			} else if ((gameMode == 1 || (gameMode == 11 && selectMode == 0))
					|| selectMode == 1) {
				// Each cell's box is the extent of the first tile sprite around its selectCell
				// position; the cursor glide restarts from the old cell.
				for (int r = 0; r < boardSize; r++) {
					for (int c = 0; c < boardSize - r; c++) {
						selectCell(c, r);
						int left = screenPos[0] - cellSpriteGrid[0][0].getLeft();
						int top = screenPos[1] - cellSpriteGrid[0][0].getTop();
						if (x >= left && y >= top
								&& x < left + cellSpriteGrid[0][0].getRight() && y < top + cellSpriteGrid[0][0].getBottom()) {
							prevCursorX = cursorX;
							prevCursorY = cursorY;
							cursorX = c;
							cursorY = r;
							moveProgress = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Handles a key once loaded. type 0 is a press and type 3 a soft key; pressed means key 5 or
	 * soft key role 0, and longPressed role 2, which cancels in modes 1 and 11 and picks the
	 * second choice in mode 12. An open popup takes the key before the mode does.
	 */
	public static void keyPressed(int keyCode, int type) {
		if (phase >= 100) {
			int key = GameResources.getGameKey(keyCode);
			boolean pressed = type == 0 && key == Canvas.KEY_NUM5;
			boolean longPressed = false;
			if (type == 3) {
				if (keyCode == 13) {
					Board.dirty = true;
					DCTriangle.navigateTo(2, 3);
					return;
				}
				int role = GameResources.getSoftKeyRole(keyCode);
				pressed |= role == 0;
				longPressed = role == 2;
			}
			// Cheat keys: on a board, pound places a random tile of the selected type and star
			// fills the whole board; elsewhere star unlocks everything.
			if (DCTriangle.cheat  && type == 0) {
				if (screenKind() == 2) {
					if (key == Canvas.KEY_POUND) {
						int u1 = currentSlotType();
						if (u1 <= 6) {
							int c1 = Board.rng(6);
							lastScore = c1 * Board.maxScores[u1 + 38] / 768;
							currentTile = u1 | c1 << 4;
							setMode(1);
						}
					} else if (key == Canvas.KEY_STAR) {
						byte[] slots = slotTable[currentStage];
						byte lastSlot = slots[slots.length - 3];
						for (int i5 = boardSize; --i5 >= 0;) {
							for (int i6 = boardSize - i5; --i6 >= 0;) {
								boardCells[currentStage][i5 * boardSize + i6] = (byte)(96 | lastSlot);
								boardScores[currentStage][i5 * boardSize + i6] = (short) (Board.maxScores[lastSlot + 38] >> 7);
							}
						}
						skipFlag = true;
						Board.dirty  = true;
						recount();
						setMode(5);
					}
				} else if (key == Canvas.KEY_STAR) {
					unlockAll();
				}
			}
			if (Board.popupState != 0) {
				if (Board.popupState == 500) {
					Board.popup.setFocus(keyCode, type);
					if (pressed || longPressed) {
						// Closing a popup: the pending hint, if any, is marked shown, and the mode
						// decides what follows.
						int j2 = takeHint();
						Board.closeDialog();
						if (gameMode == 8) {
							setMode(12);
						} else if (gameMode == 9) {
							currentStage++;
							setMode(0);
						} else if (gameMode == 6) {
							if (subState == 0) {
								subState = 1;
								updateSoftKeys();
							} else if (subState == 1) {
								subState = 2;
								updateSoftKeys();
							}
						} else if (gameMode == 13) {
							setMode(5);
						} else if (gameMode == 7) {
							// No hint was pending, so this was the reveal's own dialog and the
							// count-up resumes.
							if (j2 == -1) {
								hintTimer = 0;
								setMode(5);
							} else {
								updateSoftKeys();
							}
						} else if (gameMode == 12) {
							if (pressed) {
								setMode(0);
							} else {
								gameMode = 4;
								DCTriangle.openScreen(3);
							}
						} else if (gameMode == 3) {
							setMode(5);
						} else {
							update(0);
							updateSoftKeys();
						}
					}
				} else if (pressed) {
					Board.growPopup(500);
				}
			} else if (gameMode == 7) {
				if (pressed) {
					timerValue = 65535;
				}
			} else if (gameMode == 14) {
				// Confirm skips a showing title; otherwise it jumps the bar to the next title
				// threshold, or to the results once past both.
				if (pressed) {
					if (inScrolling) {
						scrollPos = 0;
						inScrolling = false;
					} else if (stageScore >= stageThresholdsB[0]
							&& mainBar.getFrame() >= 42) {
						if (stageScore >= stageThresholdsB[1]
								&& mainBar.getFrame() >= 60) {
							setMode(8);
						} else {
							mainBar.setFrame(60);
							stageScore = stageThresholdsB[1];
						}
					} else {
						mainBar.setFrame(42);
						stageScore = stageThresholdsB[0];
					}
				}
			} else if (gameMode == 15) {
				if (pressed) {
					tickCounter += 4000;
				}
			} else if (gameMode == 1 || gameMode == 11) {
				if (gameMode == 1) {
					if (pressed) {
						tapSlot();
					} else if (longPressed) {
						updateMarks();
						setMode(4);
					}
				} else {
					if (pressed) {
						int idx = cursorY * boardSize + cursorX;
						// Picking the source needs an occupied cell; the marks are then recomputed
						// as targets.
						if (selectMode == 0) {
							if (boardCells[currentStage][idx] != 9) {
								selectedIndices[selectMode++] = idx;
								updateMarks();
							} else {
								Board.openDialog( null, 38, null, 1);
							}
						} else if (selectMode == 1) {
							// Picking a marked target starts the animation: both cells are cleared
							// so only the moving copies draw, and their scores are exchanged now.
							if (markedCells[idx]) {
								selectedIndices[selectMode++] = idx;
								swapBuffer[0] = boardCells[currentStage][selectedIndices[0]];
								boardCells[currentStage][selectedIndices[0]] = 9;
								short tmpScore = boardScores[currentStage][idx];
								boardScores[currentStage][idx] = boardScores[currentStage][selectedIndices[0]];
								boardScores[currentStage][selectedIndices[0]] = tmpScore;
								swapFlag = boardCells[currentStage][idx] == 9;
								if (!swapFlag) {
									swapBuffer[1] = boardCells[currentStage][idx];
									boardCells[currentStage][idx] = 9;
									dragDistance = 0;
								}
								Board.dirty = true;
								updateSoftKeys();
							} else if (selectedIndices[0] == idx) {
								// Confirm on the source itself acts as cancel.
								longPressed = true;
							} else {
								Board.openDialog( null,  37, null, 1);
							}
						}
					}
					if (longPressed) {
						if (selectMode == 1) {
							selectMode = 0;
							updateMarks();
						} else if (selectMode == 0) {
							setMode(4);
						}
					}
				}
				// Cursor moves stay inside the triangle: row r has boardSize - r cells, and left
				// and right wrap within the row.
				if (type == 0) {
					prevCursorX = cursorX;
					prevCursorY = cursorY;
					if (key == Canvas.KEY_NUM4) {
						if (--cursorX < 0) {
							cursorX = boardSize - cursorY - 1;
						}
						moveProgress = 0;
					} else if (key == Canvas.KEY_NUM6) {
						if (++cursorX >= boardSize - cursorY) {
							cursorX = 0;
						}
						moveProgress = 0;
					} else if (key == Canvas.KEY_NUM2) {
						// Key 2 moves up a row, since rows rise on screen; past the top it returns
						// to row 0 at the middle column, and the column is clamped to the shorter
						// row.
						if (++cursorY >= boardSize) {
							cursorY = 0;
							cursorX = boardSize >> 1;
						}
						cursorX = Math.min(cursorX, boardSize - cursorY - 1);
						moveProgress = 0;
					} else if (key == Canvas.KEY_NUM8) {
						// Key 8 moves down to a longer row, so no clamp is needed; past the bottom
						// it wraps to the single top cell.
						if (--cursorY < 0) {
							cursorY = boardSize - 1;
							cursorX = 0;
						}
						moveProgress = 0;
					}
				}
			} else if (gameMode == 0) {
				if (pressed) {
					if (completedStages >= currentStage) {
						resetTurn();
						setMode(4);
					} else {
						Board.openDialog(null, 41, null, 0);
					}
				} else if (type == 0) {
					int oldStage = currentStage;
					if (key == Canvas.KEY_NUM4) {
						// Adding 2 and then taking % 3 steps back one stage; previousStage and
						// fillProgress restart the camera pan in render.
						currentStage += 2;
						arrowSprites[0].setSequence(0, false);
					} else if (key == Canvas.KEY_NUM6) {
						currentStage++;
						arrowSprites[1].setSequence(0, false);
					}
					if (oldStage != currentStage) {
						previousStage = oldStage;
						currentStage %= 3;
						fillProgress = 0;
						Board.dirty = true;
					}
				}
			} else if (gameMode == 6) {
				if (pressed) {
					if (inScrolling) {
						scrollPos = 0;
						inScrolling = false;
					} else if (stageScore >= stageThresholdsA[0]
							&& progressBars[1].getFrame() >= 18) {
						if (stageScore >= stageThresholdsA[1]
								&& progressBars[1].getFrame() >= 50) {
							stageScore = 17000;
						} else {
							progressBars[1].setFrame(50);
							stageScore = stageThresholdsA[1];
						}
					} else {
						progressBars[1].setFrame(18);
						stageScore = stageThresholdsA[0];
					}
				}
			} else if (gameMode == 4) {
				int sel = currentSlotType();
				if (pressed) {
					// The swap tool needs tiles on the board and at least one valid swap; once the
					// board has tiles, choosing it sets its state to 2 either way.
					if (sel == 7) {
						if (percentDone(currentStage) == 0) {
							Board.openDialog(null, 39, null, 0);
						} else {
							if (hasSelection()) {
								selectMode = 0;
								dragDistance = 0;
								setMode(11);
							} else {
								Board.openDialog(null, 36, null, 0);
							}
							slotState[7] = 2;
						}
					} else if (sel == 8) {
						setMode(0);
					} else if (slotState[sel] == 0) {
						Board.openDialog(null, 44, null, 0);
					} else if (!hasSelection()) {
						Board.openDialog(null, 42, null, 0);
					} else {
						finishPiece();
					}
				} else if (type == 0) {
					prevSlot = selectedSlot;
					int length = slotTable[currentStage].length;
					if (key == Canvas.KEY_NUM4) {
						// Adding length - 1 before % length steps left with wraparound.
						selectedSlot += length - 1;
						arrowSprites[0].setSequence(0, false);
					} else if (key == Canvas.KEY_NUM6) {
						selectedSlot++;
						arrowSprites[1].setSequence(0, false);
					}
					selectedSlot %= length;
					if (prevSlot != selectedSlot) {
						currentTile = currentSlotType();
						Board.dirty = true;
						updateMarks();
					}
				}
			} else if (gameMode == 10) {
				if (pressed) {
					bonusSprite.xOrigin = Integer.MAX_VALUE;
					setMode(1);
				}
			}
		}
	}

	/**
	 * Prepares the sidebar for a stage: shows its current total, selects slot 0 and homes the
	 * cursor.
	 */
	public static final void resetTurn() {
		targetValue = stageTotals[currentStage];
		selectedSlot = 0;
		currentTile = currentSlotType();
		moveProgress = 400 * selectedSlot;
		cursorX = 0;
		cursorY = 0;
		hintTimer = 0;
	}
	private static final boolean hasSelection() {
		for (int length = markedCells.length; --length >= 0;) {
			if (markedCells[length]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true and marks the hint pending unless it has already been shown; callers open its
	 * dialog on true.
	 */
	public static final boolean requestHint(int index) {
		if (hintCounts[index] != 2) {
			hintCounts[index] = 1;
			return true;
		}
		return false;
	}
	// counts the empty cells of a stage's board
	private static final int countEmpty(int slot) {
		// Only cells inside the triangle are counted, so a full board returns 0.
		int empty = 0;
		byte size = boardSizes[slot];
		byte[] cells = boardCells[slot];
		for (int row = size; --row >= 0;) {
			for (int col = size - row; --col >= 0;) {
				if (cells[col + row * size] == 9) {
					empty++;
				}
			}
		}
		return empty;
	}
	/**
	 * Counts how many of the six neighbours of (x, y) point at it: the neighbour in direction dir
	 * must cover the opposite direction (dir + 3) % 6. Neighbours outside the triangle, where nx +
	 * ny >= boardSize, are skipped.
	 */
	private static final int countNeighbors(int x, int y) {
		byte[] cells = boardCells[currentStage];
		int count = 0;
		for (int dir = 6; --dir >= 0;) {
			int nx = x;
			int ny = y;
			if (dir == 0) {
				ny--;
			} else if (dir == 1) {
				nx--;
			} else if (dir == 2) {
				nx--;
				ny++;
			} else if (dir == 3) {
				ny++;
			} else if (dir == 4) {
				nx++;
			} else {
				nx++;
				ny--;
			}
			if (ny >= 0 && ny < boardSize && nx >= 0 && nx + ny < boardSize) {
				if (checkDirection(cells[ny * boardSize + nx], (dir + 3) % 6)) {
					count++;
				}
			}
		}
		return count;
	}
	/**
	 * Marks the type in state 2, moves the cursor to the first marked empty cell, else the first
	 * marked cell, else leaves it, then hands control to Board with mode 38 + currentTile.
	 */
	public static final void finishPiece() {
		slotState[currentTile] = 2;
		for (int pass = 2; --pass >= 0;) {
			for (int r = 0; r < boardSize; r++) {
				for (int c = 0; c < boardSize - r; c++) {
					if (markedCells[r * boardSize + c] && (pass == 0 || boardCells[currentStage][r * boardSize + c] == 9)) {
						cursorX = c;
						cursorY = r;
						Board.mode = 38 + currentTile;
						DCTriangle.gameMode = 2;
						Board.resetAll();
						return;
					}
				}
			}
		}
		Board.mode = 38 + currentTile;
		DCTriangle.gameMode = 2;
		Board.resetAll();

	}
	/**
	 * Writes the record "pm" unless cheating or stateLoaded is false. The field order must match
	 * restoreState exactly, including the reversed loops: stages 2 to 0, each cell's code then
	 * score, then that stage's flags.
	 */
	public static final void saveState() {
		if (DCTriangle.cheat || !stateLoaded ) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(completedStages);
			out.write(extraFlags);
			for (int i1 = 3; --i1 >= 0;) {
				for (int length = boardCells[i1].length; --length >= 0;) {
					out.writeByte(boardCells[i1][length]);
					out.writeShort(boardScores[i1][length]);
				}
				for (int length1 = unlockFlags[i1].length; --length1 >= 0;) {
					out.writeBoolean(unlockFlags[i1][length1]);
				}
			}
			for (int i2 = 9; --i2 >= 0;) {
				out.writeByte(slotState[i2]);
			}
			out.writeInt(Board.bestRows);
			out.writeInt(Board.totalTime);
			for (int length = Board.totals.length; --length >= 0;) {
				out.writeInt(Board.totals[length]);
			}
			for (int length1 = savedFlags.length; --length1 >= 0;) {
				out.writeBoolean(savedFlags[length1]);
			}
			out.writeByte(bestStage);
			out.close();
		} catch (IOException e1) {
		}
		GameResources.saveRecord("pm", bytes.toByteArray(), 0);
	}
	/**
	 * Loads the mode 6 bars and computes the two title thresholds the way initStage does for mode
	 * 14, but on a 17000 scale: the score at which frame rect 0 or 1 of the bar reaches the screen
	 * centre.
	 */
	private static final void loadMapBars() {
		progressBars[0] = Board.loadSpriteCached(852043);
		progressBars[1] = Board.loadSpriteCached(917504);
		progressBars[0].setSequence(0, false);
		progressBars[1].setSequence(0, false);
		stageScore = 0;
		requestedStage = -1;
		stageThresholdsA = new int[2];
		int[] rect0 = progressBars[1].findFrameRect(0);
		stageThresholdsA[0] = 17000 * (progressBars[1].getLeft() + rect0[0] - (screenWidth >> 1)) / (progressBars[1].getRight() - screenWidth);
		int[] rect1 = progressBars[1].findFrameRect(1);
		stageThresholdsA[1] = 17000 * ( progressBars[1].getLeft() + rect1[0] - (screenWidth >> 1)) / (progressBars[1].getRight() - screenWidth);
	}
	/**
	 * Resets all progress to defaults, then overlays the saved record if one exists. Afterwards it
	 * replays each reached stage's entries whose thresholds its total meets, so flags and type 0
	 * unlocks agree with the loaded boards.
	 */
	public static final void restoreState() {
		boardCells = new byte[3][];
		unlockFlags = new boolean[3][];
		boardScores = new short[3][];
		stageTotals = new int[3];
		for (int i1 = 3; --i1 >= 0;) {
			unlockFlags[i1] = new boolean[stageTable[i1].length / 4];
			boardCells[i1] = new byte[boardSizes[i1] * boardSizes[i1]];
			boardScores[i1] = new short[boardCells[i1].length];
			for (int length = boardCells[i1].length; --length >= 0;) {
				boardCells[i1][length] = 9;
			}
		}
		// Type 0 is available from the start; the back entry (8) starts at 2 so it does not show
		// the badge.
		slotState = new byte[9];
		slotState[0] = 1;
		slotState[8] = 2;
		completedStages = 0;
		stateLoaded = false;
		extraFlags = 0;
		Board.bestRows = 0;
		Board.totalTime = 0;
		Board.totals = new int[4];
		selectedSlot = 0;
		currentTile = 0;
		savedFlags = new boolean[Board.maxScores.length];
		stageTimer = 0;
		bestStage = -1;
		byte[] saved = GameResources.loadRecord("pm");
		if (saved != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				completedStages = in.read();
				extraFlags = in.read();
				for (int i2 = 3; --i2 >= 0;) {
					for (int length = boardCells[i2].length; --length >= 0;) {
						boardCells[i2][length] = in.readByte();
						boardScores[i2][length] = in.readShort();
					}
					for (int length1 = unlockFlags[i2].length; --length1 >= 0;) {
						unlockFlags[i2][length1] = in.readBoolean();
					}
				}
				for (int i3 = 9; --i3 >= 0;) {
					slotState[i3] = in.readByte();
				}
				Board.bestRows = in.readInt();
				Board.totalTime = in.readInt();
				for (int length = Board.totals.length; --length >= 0;) {
					Board.totals[length] = in.readInt();
				}
				for (int length1 = savedFlags.length; --length1 >= 0;) {
					savedFlags[length1] = in.readBoolean();
				}
				bestStage = in.readByte();
				in.close();
			} catch (IOException e1) {
			}
			// Set even if reading stopped early; fields not yet read keep their defaults.
			stateLoaded = true;
		}
		recount();
		// nextIndex clamps targetValue to each threshold, so it is reset to the total after each
		// entry before finding the next.
		for (int i2 = 0; i2 <= Math.min(completedStages, 2); i2++) {
			currentStage = i2;
			targetValue = stageTotals[currentStage];
			for (int i3 = nextIndex(); i3 != -1; i3 = nextIndex()) {
				unlockFlags[currentStage][i3 / 4] = true;
				if (stageTable[currentStage][i3 + 1] == 0) {
					int i4 = stageTable[currentStage][i3 + 2];
					slotState[i4] = 1;
				}
				targetValue = stageTotals[currentStage];
			}
		}
	}

	/**
	 * Switches mode: resets the per-mode timers, restarts loading if the screen kind changes, and
	 * once loaded runs one update(0) so the new mode acts at once, such as opening its dialog.
	 */
	public static final void setMode(int mode) {
		Board.dirty = true;
		fillProgress  = 0;
		tickCounter = 0;
		int oldKind  = screenKind();
		gameMode = mode;
		if (screenKind() != oldKind ) {
			phase = 0;
		}
		if (mode == 4) {
			moveProgress = 400 * selectedSlot;
		} else if (mode == 6 || mode == 14) {
			subState = 0;
			stageTimer = 0;
		}
		if (phase >= 100) {
			boardSize = boardSizes[currentStage];
			if (screenKind() == 2) {
				updateMarks();
			}
			update(0);
			playMusic();
		}
		updateSoftKeys();
	}

	/**
	 * Processes the entry nextIndex finds: type 2 goes back to the count-up if the board is full,
	 * else to dialog mode 3; type 1 starts the reveal in mode 7; type 0 makes a tile type
	 * available, selects it and announces it in mode 13.
	 */
	private static final void advanceTarget() {
		int index = nextIndex();
		lastIndex = index;
		unlockFlags[currentStage][index / 4] = true;
		int type = stageTable[currentStage][index + 1];
		int arg = stageTable[currentStage][index + 2];
		if (type == 2) {
			if (percentDone(currentStage) == 100) {
				setMode(5);
			} else {
				setMode(3);
			}
		} else if (type == 1) {
			targetCell = arg;
			timerValue = 0;
			setMode(7);
		} else {
			slotState[arg] = 1;
			selectedSlot = arg;
			currentTile = currentSlotType();
			setMode(13);
		}
	}
	// returns the first locked entry reached by targetValue, or -1
	private static final int nextIndex() {
		// Entries are checked in table order, so with rising thresholds the first locked one
		// reached is the lowest.
		int[] table = stageTable[currentStage];
		for (int i = 0; i < table.length; i += 4) {
			if (!unlockFlags[currentStage][i / 4] && targetValue >= table[i]) {
				targetValue = table[i];
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets soft key labels for the popup or mode; none are set while loading or while a popup is
	 * still growing.
	 */
	public static final void updateSoftKeys() {
		GameResources.clearSoftKeys();
		if (phase >= 100) {
			if (Board.popupState != 0 ) {
				if (Board.popupState == 500) {
					if (gameMode == 12) {
						GameResources.setSoftKey(2, 0);
						GameResources.setSoftKey(7, 0);
					} else {
						GameResources.setSoftKey(1, 0);
					}
				}
			} else if (gameMode == 1) {
				GameResources.setSoftKey(22, 0);
				GameResources.setSoftKey(25, 0);
			} else if (gameMode == 0) {
				GameResources.setSoftKey(0, 0);
				GameResources.setSoftKey(13, 0);
			} else if (gameMode == 4) {
				GameResources.setSoftKey(0, 0);
				GameResources.setSoftKey(13, 0);
			} else if (gameMode == 6 || gameMode == 14 || gameMode == 15) {
				GameResources.setSoftKey(14, 0);
			} else if (gameMode == 10) {
				GameResources.setSoftKey(14, 0);
			} else if (gameMode == 7) {
				GameResources.setSoftKey(14, 0);
			} else if (gameMode == 11 && selectMode != 2) {
				GameResources.setSoftKey(0, 0);
				GameResources.setSoftKey(11, 0);
			}
		}
	}

	/**
	 * A tile of type t fits where at least t neighbours point at it; type 0 fits anywhere.
	 */
	private static boolean hasPossibleMatch(int x, int y, int code) {
		return countNeighbors(x, y) >= (code & 15);
	}

	/**
	 * Share of the stage's triangle that is filled, rounded down: stage 1 has 15 cells, and with 5
	 * empty this gives 66.
	 */
	public static final int percentDone(int slot) {
		byte size = boardSizes[slot];
		int total = size * (size + 1) >> 1;
		return (total - countEmpty(slot)) * 100 / total;
	}

	/**
	 * Same measure over all 42 cells of the three boards.
	 */
	public static final int totalPercent() {
		int total = 0;
		int empty = 0;
		for (int i3 = 3; --i3 >= 0;) {
			total += boardSizes[i3] * (boardSizes[i3] + 1) >> 1;
			empty += countEmpty(i3);
		}
		return (total - empty) * 100 / total;
	}

	public static final int totalCount() {
		return stageTotals[0] + stageTotals[1] + stageTotals[2];
	}

	/**
	 * Only triangle cells are summed, so scores outside it do not count.
	 */
	private static final void recount() {
		for (int i1 = 3; --i1 >= 0;) {
			stageTotals[i1] = 0;
			byte size = boardSizes[i1];
			for (int row = size; --row >= 0;) {
				for (int col = size - row; --col >= 0;) {
					stageTotals[i1] += boardScores[i1][row * size + col];
				}
			}
		}
	}

	/**
	 * Forces a reload on the next update and clears the soft keys.
	 */
	public static final void reset() {
		phase = 0;
		GameResources.clearSoftKeys();
	}

	/**
	 * Confirm in mode 1: places the held tile if enough neighbours point at the cursor cell,
	 * otherwise opens dialog 113 with the type's token and a message id chosen by type.
	 */
	public static final void tapSlot() {
		if (hasPossibleMatch(cursorX, cursorY, currentTile)) {
			// skipFlag records whether the board was already full, so the count-up after this
			// placement skips dialog 46.
			pendingMove = currentTile << 8 | cursorY * boardSize + cursorX;
			selectCell(cursorX, cursorY);
			animX = screenPos[0];
			animY = screenPos[1];
			skipFlag = percentDone(currentStage) == 100;
			setMode(2);
		} else {
			int slot = currentTile & 15;
			// Type 0 always fits and does not reach here, hence -1.
			int[] messageIds = { -1, 114, 115, 116, 117, 118, 119 };
			Board.openDialogWithTitle( tokenSprites[slot], 113, messageIds[slot], null, 0);
		}
	}

	/**
	 * Reads a map point: a big-endian offset from the 2-byte table at index * 2, then a signed
	 * 16-bit x at offset + 1.
	 */
	public static final int getX(int index) {
		int pos = index << 1;
		int off = spriteData[pos++] << 8 | spriteData[pos] & 255;
		return (short) (spriteData[++off] << 8 | spriteData[++off] & 255);
	}

	/**
	 * Same lookup as getX, reading the signed 16-bit y at offset + 3.
	 */
	public static final int getY(int index) {
		int pos = index << 1;
		int off = spriteData[pos++] << 8 | spriteData[pos] & 255;
		return (short) (spriteData[off + 3] << 8 | spriteData[off + 4] & 255);
	}
}
