import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story (main-menu entry "Story", action 102): its intro, a mini-game won and its tile placed
 * on the first triangular board, the map and the slot menu, a failed mini-game, and the progress
 * kept when leaving through the Menu soft key. The game keeps its state in statics, so the tests
 * are one story played in order (one JVM for the class): each starts where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static final int FIRE = Emulator.FIRE;
    /**
     * Canvas has no constant for the soft keys; -6 and -7 are the left and right codes used here.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    // the texts of the popups closed, and the BoardScreen modes passed, since the last clear
    private static final List<Integer> popups = new ArrayList<Integer>();
    private static final List<Integer> modes = new ArrayList<Integer>();

    /**
     * Lets lambdas that throw be passed in as an idle key or a step.
     */
    private interface Step {
        void run() throws Exception;
    }

    // from the start through the trial notice, the sound question (no) and the logos (skipped
    // with a key that the main menu ignores) to the main menu
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitForState(9);
        key(LEFT_SOFT, () -> DCTriangle.curState != 9);
        Emulator.waitForScreen(2);
        key(RIGHT_SOFT, () -> DCTriangle.curState != 2);
        // Key 0 skips the logos, and the main menu does not react to it.
        act(() -> Emulator.press(Canvas.KEY_NUM0), () -> DCTriangle.curState == 2 && Emulator.screen() == 3);
    }

    @Test
    public void test1IntroFirstMiniGameWonAndItsTilePlaced() throws Exception {
        // Action 102 is the Story entry.
        choose(102);
        // the welcome popups, then the map scrolls by itself
        until(() -> BoardScreen.gameMode == 6 && intField(BoardScreen.class, "subState") == 2
                && BoardScreen.stageScore > 500, null);
        assertEquals("[111, 112]", popups.toString());
        assertEquals(14, softKey(0)); // Skip
        // Skip runs the map to its end (mode 15, its popup), then the first mini-game starts
        until(StoryTest::miniGameReady, Emulator::leftSoftKey);
        assertTrue(modes.toString(), modes.contains(15));
        assertEquals(54, last(popups));
        // Skip left the map scrolled to at least 17000.
        assertTrue(BoardScreen.stageScore >= 17000);
        // Mode 38 is tile 0's mini-game (38 + tile).
        assertEquals(38, Board.mode);
        assertEquals(0, BoardScreen.currentTile);

        // The goal is the last row.
        int goal = ((AnimatedSprite[]) Emulator.field(Board.class, "rows")).length - 1;
        Emulator.climb(goal, false);
        assertEquals(goal, Board.currentRow);
        // fire on the goal row sends the platform off: the results, then back to the board
        until(() -> Board.phase == 4, () -> {
            if (Board.phase == 0) {
                Emulator.press(FIRE);
            }
        });
        assertEquals(14, softKey(0));
        // Fire on the results returns to the board screen.
        until(() -> DCTriangle.gameMode == 1, () -> {
            if (Board.phase == 4) {
                Emulator.press(FIRE);
            }
        });
        assertTrue(popups.contains(49)); // level done
        int tile = BoardScreen.currentTile;
        int won = BoardScreen.lastScore;
        // The low 4 bits hold the tile number and the bits above hold its stars: 0x30 is tile 0
        // with 3 stars.
        assertEquals(0, tile & 15);
        assertTrue("stars " + (tile >> 4), (tile >> 4) >= 1 && (tile >> 4) <= 6);
        assertTrue(won > 0);

        // the tile flies in (mode 10), then Place puts it on the board (modes 2, 5, 4)
        until(() -> BoardScreen.gameMode == 1 && ready(), null);
        // The mode just before the first mode 1 is the fly-in.
        assertEquals(10, (int) modes.get(modes.indexOf(1) - 1));
        assertEquals(22, softKey(0)); // Place
        assertEquals(tile, BoardScreen.currentTile);
        key(LEFT_SOFT, () -> BoardScreen.gameMode != 1);
        until(() -> BoardScreen.gameMode == 4 && ready(), null);
        assertTrue(modes.toString(), modes.indexOf(2) > modes.indexOf(1) && modes.indexOf(5) > modes.indexOf(2));
        byte[] cells = cells()[0];
        int placed = -1;
        for (int i = 0; i < cells.length; i++) {
            // 9 marks an empty cell.
            if (cells[i] != 9) {
                assertEquals("one tile on the board", -1, placed);
                placed = i;
            }
        }
        assertEquals(tile, cells[placed]);
        // The mini-game's score becomes the cell's score, the stage total and the target value.
        assertEquals(won, scores()[0][placed]);
        assertEquals(won, ((int[]) Emulator.field(BoardScreen.class, "stageTotals"))[0]);
        assertEquals(won, intField(BoardScreen.class, "targetValue"));
        // the first placement unlocks the swap slot; 37 points unlock tile 1 (its popup)
        byte[] slots = (byte[]) Emulator.field(BoardScreen.class, "slotState");
        assertEquals(1, slots[7]);
        assertEquals(won >= 37, slots[1] == 1);
        assertEquals(won >= 37, popups.contains(43));
        assertEquals(0, softKey(0)); // Select
        assertEquals(13, softKey(1)); // Menu
    }

    @Test
    public void test2MapFireOpensBoardAndSlotStartsItsMiniGame() throws Exception {
        // left and right pick a slot; the last one leads back to the map
        for (int i = 0; i < 9 && BoardScreen.currentTile != 8; i++) {
            final int tile = BoardScreen.currentTile;
            key(Emulator.LEFT, () -> BoardScreen.currentTile != tile);
        }
        key(FIRE, () -> BoardScreen.gameMode == 0);
        until(() -> BoardScreen.gameMode == 0 && ready(), null);
        assertEquals(0, BoardScreen.currentStage);
        // fire on the map opens the stage's board with its slot menu
        key(FIRE, () -> BoardScreen.gameMode == 4);
        until(() -> BoardScreen.gameMode == 4 && ready(), null);
        // The slot menu opens on slot 0.
        assertEquals(0, intField(BoardScreen.class, "selectedSlot"));
        assertEquals(0, BoardScreen.currentTile);
        assertEquals(13, softKey(1));
        // a tap on the chosen slot of the row below the board starts tile 0's mini-game
        Emulator.waitFor("the slot row", () -> intField(BoardScreen.class, "moveProgress") == 0);
        // Five pixels above menuY, at mid-screen, is the chosen slot.
        act(() -> Emulator.tap(GameResources.getScreenWidth() / 2, intField(BoardScreen.class, "menuY") - 5),
                () -> DCTriangle.gameMode == 2);
        until(StoryTest::miniGameReady, null);
        assertEquals(38 + BoardScreen.currentTile, Board.mode);
        assertEquals(0, Board.currentRow);
        // The mini-game starts without its intro scroll, because that scroll was seen the first
        // time.
        assertEquals(0, Board.phase); // its intro scroll was seen the first time
    }

    @Test
    public void test3FailedMiniGameOffersRetryOrBack() throws Exception {
        // A deep copy, so the board can be compared after the failed games.
        byte[][] before = copy(cells());
        failMiniGame();
        // fire: the level reloads from its first row
        key(FIRE, () -> Board.popupState == 0);
        until(() -> miniGameReady() && Board.phase == 0, null);
        assertEquals(38, Board.mode);
        assertEquals(0, Board.currentRow);
        assertEquals(0, Board.stats[3]);
        assertEquals(2, DCTriangle.gameMode);
        // back: the slot menu again, the board as it was
        failMiniGame();
        // The right soft key answers No and returns to the slot menu.
        key(RIGHT_SOFT, () -> Board.popupState == 0);
        until(() -> DCTriangle.gameMode == 1 && BoardScreen.gameMode == 4 && ready(), null);
        assertEquals(0, BoardScreen.currentStage);
        assertEquals(13, softKey(1));
        // A failed mini-game leaves the board unchanged.
        assertArrayEquals(before, cells());
    }

    @Test
    public void test4MenuSavesProgressWhichSurvivesARestart() throws Exception {
        // progress that only leaving saves: the swap slot moves the tile to the next spot
        byte[] board = cells()[0].clone();
        // The first filled cell is the tile that gets moved.
        int from = 0;
        while (board[from] == 9) {
            from++;
        }
        // Slot 7 is the swap slot; mode 11 is its board cursor.
        for (int i = 0; i < 9 && BoardScreen.currentTile != 7; i++) {
            final int tile = BoardScreen.currentTile;
            key(Emulator.LEFT, () -> BoardScreen.currentTile != tile);
        }
        key(FIRE, () -> BoardScreen.gameMode == 11);
        until(() -> BoardScreen.gameMode == 11 && ready(), null);
        // The cursor first goes to the tile's row, then moves left along it; at most twelve moves
        // are tried.
        for (int i = 0; i < 12 && cursor() != from; i++) {
            final int at = cursor();
            int row = from / intField(BoardScreen.class, "boardSize");
            int y = intField(BoardScreen.class, "cursorY");
            key(y < row ? Emulator.UP : y > row ? Emulator.DOWN : Emulator.LEFT, () -> cursor() != at);
        }
        // Fire picks the tile up (select mode 1), and the cursor moves one spot right.
        key(FIRE, () -> BoardScreen.selectMode == 1);
        final int at = cursor();
        key(Emulator.RIGHT, () -> cursor() != at);
        int to = cursor();
        // Fire again puts the tile down (select mode 2).
        key(FIRE, () -> BoardScreen.selectMode == 2);
        until(() -> BoardScreen.gameMode == 4 && ready(), null);
        assertEquals(9, cells()[0][from]);
        assertEquals(board[from], cells()[0][to]);
        assertEquals(13, softKey(1));
        // Leaving through Menu writes the "pm" record and returns to the main menu.
        key(RIGHT_SOFT, () -> DCTriangle.curState == 2); // Menu
        Emulator.waitForScreen(3);
        assertNotNull(GameResources.loadRecord("pm"));
        // A snapshot of the live state, to compare with what the record reads back.
        byte[][] cells = copy(cells());
        short[][] scores = new short[3][];
        for (int i = 0; i < 3; i++) {
            scores[i] = scores()[i].clone();
        }
        byte[] slots = ((byte[]) Emulator.field(BoardScreen.class, "slotState")).clone();
        int time = Board.totalTime;
        // a restart reads the record back
        BoardScreen.restoreState();
        assertTrue(BoardScreen.stateLoaded);
        assertArrayEquals("board saved on leaving", cells[0], cells()[0]);
        assertArrayEquals(cells, cells());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(scores[i], scores()[i]);
        }
        assertArrayEquals(slots, (byte[]) Emulator.field(BoardScreen.class, "slotState"));
        assertEquals("play time saved on leaving", time, Board.totalTime);
        // the story entry resumes on the map, without the intro, with the board as it was
        choose(102);
        until(() -> BoardScreen.gameMode == 0 && ready(), null);
        // Mode 6 is the story intro, which is not played again.
        assertFalse(modes.toString(), modes.contains(6));
        assertArrayEquals(cells, cells());
        key(FIRE, () -> BoardScreen.gameMode == 4);
        until(() -> BoardScreen.gameMode == 4 && ready(), null);
        int total = 0;
        for (int i = 0; i < scores[0].length; i++) {
            total += scores[0][i];
        }
        // On opening the board, stage 0's total is the sum of its cell scores.
        assertEquals(total, ((int[]) Emulator.field(BoardScreen.class, "stageTotals"))[0]);
    }

    // three misses end the mini-game with the retry popup
    private static void failMiniGame() throws Exception {
        // Climbs far past any goal, so the mini-game fails.
        Emulator.climb(64, true);
        Emulator.waitFor("the retry popup", () -> Board.popupState == 500);
        assertEquals(3, Board.phase);
        assertEquals(3, Board.stats[3]);
        // Popup text 33 is the retry question.
        assertEquals(33, Board.popupSizes[3]);
        assertEquals(2, softKey(0)); // Yes
        assertEquals(7, softKey(1)); // No
    }

    // the board index of the cursor
    private static int cursor() throws Exception {
        return intField(BoardScreen.class, "cursorY") * intField(BoardScreen.class, "boardSize") + intField(BoardScreen.class, "cursorX");
    }

    // the board screen loaded (its last step done), with no popup
    private static boolean ready() {
        return DCTriangle.gameMode == 1 && BoardScreen.phase >= 100 && !BoardScreen.busyFlag && Board.popupState == 0;
    }

    // the mini-game loaded (its last step done)
    private static boolean miniGameReady() {
        return DCTriangle.gameMode == 2 && Board.tick >= 100 && !Board.busy;
    }

    /**
     * Runs the game until done holds (and still holds a moment later: a popup opens on the frame
     * after the one before it closes): every popup is closed with fire (its text noted), otherwise
     * idle runs (a key of the player's). The BoardScreen modes passed are noted.
     */
    private static void until(Emulator.Condition done, Step idle) throws Exception {
        popups.clear();
        modes.clear();
        // One minute at most, after which the failure message reports where the game got stuck.
        long end = System.currentTimeMillis() + 60000;
        // The second check runs only after done has been met once.
        while (!(done.met() && settled(done))) {
            assertTrue("timed out; popups " + popups + ", modes " + modes + ", state " + DCTriangle.curState + "/" + Emulator.screen() + "/"
                    + DCTriangle.gameMode + ", board " + BoardScreen.gameMode + "/" + BoardScreen.phase + ", mini-game " + Board.tick + "/"
                    + Board.phase, System.currentTimeMillis() < end);
            note();
            // Popup state 500 is an open popup; its text id is kept in popupSizes[3].
            if (Board.popupState == 500) {
                popups.add(Board.popupSizes[3]);
                Emulator.press(FIRE);
            } else if (idle != null && Board.popupState == 0) {
                idle.run();
            } else {
                Emulator.pause(10);
            }
        }
        note();
    }

    /**
     * Modes are noted before and after the 300 ms pause, so any passed during the wait are not
     * lost.
     */
    private static boolean settled(Emulator.Condition done) throws Exception {
        note();
        Emulator.pause(300);
        note();
        return done.met();
    }

    private static void note() {
        // Only the board screen's modes are noted, and a mode is added only when it changes, so no
        // mode is repeated back to back.
        if (DCTriangle.gameMode == 1 && (modes.isEmpty() || last(modes) != BoardScreen.gameMode)) {
            modes.add(BoardScreen.gameMode);
        }
    }

    private static int last(List<Integer> list) {
        return list.get(list.size() - 1);
    }

    // picks the main-menu entry of the action with the arrow keys and fire
    private static void choose(int action) throws Exception {
        // Keys are pressed only once the menu exists and counter 7 has run down.
        Emulator.waitFor("the menu", () -> menu() != null && ((int[]) Emulator.field(DCTriangle.class, "counters"))[7] <= 0);
        TextRenderer menu = menu();
        int[] actions = (int[]) field(menu, "actions");
        // At most ten presses; the assert below catches an action the menu does not have.
        for (int i = 0; i < 10 && actions[(Integer) field(menu, "focus")] != action; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(action, actions[(Integer) field(menu, "focus")]);
        key(FIRE, () -> DCTriangle.curState != 2);
    }

    // presses a key until the game takes it (the game drops keys for a few frames after a change)
    private static void key(int code, Emulator.Condition taken) throws Exception {
        act(() -> Emulator.press(code), taken);
    }

    private static void act(Step step, Emulator.Condition taken) throws Exception {
        // Up to five tries, each waiting up to a second; a key is pressed again only if the last
        // press was not taken.
        for (int i = 0; i < 5 && !taken.met(); i++) {
            step.run();
            for (long end = System.currentTimeMillis() + 1000; !taken.met() && System.currentTimeMillis() < end;) {
                Emulator.pause(20);
            }
        }
        assertTrue("not taken", taken.met());
    }

    private static TextRenderer menu() throws Exception {
        // The menu is the text screen of the current screen id.
        return ((TextRenderer[]) Emulator.field(DCTriangle.class, "screens"))[Emulator.screen()];
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int intField(Class c, String name) throws Exception {
        return ((Integer) Emulator.field(c, name)).intValue();
    }

    // the button id on soft key side 0 (left) or 1 (right), -1 for none
    private static int softKey(int side) throws Exception {
        return ((int[]) Emulator.field(GameResources.class, "softKeys"))[side];
    }

    private static byte[][] cells() throws Exception {
        return (byte[][]) Emulator.field(BoardScreen.class, "boardCells");
    }

    private static short[][] scores() throws Exception {
        return (short[][]) Emulator.field(BoardScreen.class, "boardScores");
    }

    /**
     * Cloning only the outer array would share the rows with the live board.
     */
    private static byte[][] copy(byte[][] a) {
        byte[][] b = new byte[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i].clone();
        }
        return b;
    }
}
