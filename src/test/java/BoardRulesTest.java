import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board's number drawing, random numbers and scores, and BoardScreen's tile rules: where a tile
 * or a swap may go, how full the boards are, and the hints.
 */
public class BoardRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // All tests share one running game, and they start only once it reports state 9.
        Emulator.waitForState(9);
    }

    /**
     * This sets only static int fields, private ones included.
     */
    static void set(Class c, String name, int value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    @Test
    public void aNumberTakesOnePlacePerDigitAndOneForTheSign() {
        int d = Board.sprites[0].getRight();
        // With null graphics drawNumber draws nothing and returns the width. The cap of 100 gives
        // 12345 three places.
        assertEquals(3 * d, Board.drawNumber(null, 345, -1, 0, 0, 0));
        assertEquals(d, Board.drawNumber(null, 0, -1, 0, 0, 0));
        assertEquals(3 * d, Board.drawNumber(null, -45, -1, 0, 0, 0));
        assertEquals(3 * d, Board.drawNumber(null, 45, -1, 0, 0, 2));
        assertEquals(3 * d, Board.drawNumber(null, 12345, 100, 0, 0, 0));
        // The last argument 1 measures with the digits of sprites[1].
        assertEquals(2 * Board.sprites[1].getRight(), Board.drawNumber(null, 45, -1, 0, 0, 1));
    }

    @Test
    public void aDrawnNumberKeepsItsWidthIsCappedAndBlanksOnlyLeadingZeros() {
        Graphics g = Image.createImage(100, 30).getGraphics();
        AnimatedSprite digits = Board.sprites[0];
        assertEquals(Board.drawNumber(null, 12345, 100, 0, 0, 0), Board.drawNumber(g, 12345, 100, 0, 0, 0));
        // the last digit drawn: 12345 in three places shows 999
        assertEquals(9, digits.getFrame());
        Board.drawNumber(g, -7, -1, 0, 0, 0);
        assertEquals(7, digits.getFrame());
        Board.drawNumber(g, 50, 100, 0, 0, 4);
        assertEquals(0, digits.getFrame());
        Board.drawNumber(g, 0, 10, 0, 0, 4);
        assertEquals(10, digits.getFrame());
    }

    @Test
    public void rngStaysInItsRangeAndReachesAllOfIt() {
        boolean[] seen = new boolean[6];
        // With 600 draws, the chance that one of 6 values never shows is under 1e-46.
        for (int i = 0; i < 600; i++) {
            int r = Board.rng(6);
            assertTrue(r >= 0 && r < 6);
            seen[r] = true;
        }
        for (int i = 0; i < 6; i++) {
            assertTrue(seen[i]);
        }
        // products past the int range
        for (int i = 0; i < 600; i++) {
            int r = Board.rng(50000);
            assertTrue(r + "", r >= 0 && r < 50000);
        }
    }

    @Test
    public void aScoreIsGivenOnlyInTheResultsWithTwoPointsASecondLeftOnTheGoalRow() throws Exception {
        int[] timer = (int[]) Emulator.field(Board.class, "state");
        int goal = ((byte[][]) Emulator.field(Board.class, "rowBytes")).length - 1;
        set(Board.class, "progress", 35 << 7);
        timer[24] = 14500;
        // This leaves 5500 ms. 5 whole seconds at 2 points each give the 10 on the goal row.
        timer[25] = 20000;
        Board.currentRow = 0;
        Board.phase = 1;
        // Outside phase 6 there is no score.
        assertEquals(-1, Board.finalScore());
        Board.phase = 6;
        assertEquals(35, Board.finalScore());
        Board.currentRow = goal;
        assertEquals(35 + 10, Board.finalScore());
        timer[24] = 25000;
        assertEquals(35, Board.finalScore());
        // Phase and row are shared by the other tests, so they are put back.
        Board.phase = 0;
        Board.currentRow = 0;
    }

    @Test
    public void gradeGrowsWithProgressUpToSix() throws Exception {
        int max = Board.maxScores[Board.mode];
        set(Board.class, "progress", max / 2);
        // Half the mode's maximum gives grade 3, and twice the maximum is capped at 6.
        assertEquals(3, Board.grade());
        set(Board.class, "progress", 2 * max);
        assertEquals(6, Board.grade());
        set(Board.class, "progress", 0);
    }

    // stage 0's empty 3-row board; cell (column c, row r) is c + 3 * r, in the triangle c + r < 3
    private static byte[] board() throws Exception {
        BoardScreen.restoreState();
        set(BoardScreen.class, "boardSize", 3);
        BoardScreen.gameMode = 0;
        BoardScreen.selectMode = 0;
        return ((byte[][]) Emulator.field(BoardScreen.class, "boardCells"))[0];
    }

    // the cells updateMarks marks for the current tile
    private static String marked() throws Exception {
        BoardScreen.updateMarks();
        boolean[] marks = (boolean[]) Emulator.field(BoardScreen.class, "markedCells");
        String s = "";
        for (int i = 0; i < 9; i++) {
            // The indices of the marked cells are listed in order, for example "012".
            s += marks[i] ? "" + i : "";
        }
        return s;
    }

    // A tile's low nibble is the links it needs and its first side, the high nibble the number
    // of sides it covers; side n faces the neighbour at step n of (0,-1) (-1,0) (-1,1) (0,1) (1,0) (1,-1).
    @Test
    public void aTileMayGoWhereEnoughNeighboursInTheTriangleFaceIt() throws Exception {
        byte[] cells = board();
        cells[3] = 0x30; // (0,1): sides 0 to 2, faces (0,0)
        cells[4] = 0x25; // (1,1): sides 5 and 0, faces (2,0) and (1,0)
        cells[5] = 0x11; // (2,1) is outside the triangle: its side 1 to (1,1) does not count
        byte[] slots = (byte[]) Emulator.field(BoardScreen.class, "slotState");
        BoardScreen.currentTile = 1;
        slots[1] = 0;
        assertEquals("", marked());
        slots[1] = 1;
        // Cell 6 (0,2) is empty but faced by no tile, so it is not marked.
        assertEquals("012", marked());
    }

    @Test
    public void aSwapIsOfferedOnlyWhereEveryTileKeepsItsLinks() throws Exception {
        byte[] cells = board();
        cells[0] = 0x01; // (0,0) needs one link and gives none
        cells[3] = 0x30; // (0,1) links it; so would (1,0)
        BoardScreen.currentTile = 7;
        assertEquals("3", marked());
        BoardScreen.selectMode = 1;
        ((int[]) Emulator.field(BoardScreen.class, "selectedIndices"))[0] = 3;
        assertEquals("1", marked());
        BoardScreen.selectMode = 0;
        // Working out the swaps must leave the tiles where they were.
        assertEquals(0x01, cells[0]);
        assertEquals(0x30, cells[3]);
    }

    @Test
    public void percentDoneCountsTheFilledCellsOfTheTriangles() throws Exception {
        byte[] cells = board();
        cells[0] = 0;
        cells[1] = 0;
        cells[3] = 0;
        cells[5] = 0; // outside the triangle
        // The 3-row triangle has the 6 cells 0, 1, 2, 3, 4 and 6. Three filled give 50, and the 42
        // triangle cells of all boards give 7.
        assertEquals(50, BoardScreen.percentDone(0));
        assertEquals(0, BoardScreen.percentDone(1));
        assertEquals(3 * 100 / (6 + 15 + 21), BoardScreen.totalPercent());
        cells[2] = 0;
        cells[4] = 0;
        cells[6] = 0;
        assertEquals(100, BoardScreen.percentDone(0));
    }

    @Test
    public void aHintIsPendingUntilTakenAndThenNeverAgain() {
        BoardScreen.hintCounts = new byte[13];
        assertTrue(BoardScreen.requestHint(3));
        assertTrue(BoardScreen.requestHint(9));
        // Hints come out latest first, and a hint once taken cannot be requested again.
        assertEquals(9, BoardScreen.takeHint());
        assertEquals(3, BoardScreen.takeHint());
        assertEquals(-1, BoardScreen.takeHint());
        assertFalse(BoardScreen.requestHint(9));
        assertEquals(-1, BoardScreen.takeHint());
    }
}
