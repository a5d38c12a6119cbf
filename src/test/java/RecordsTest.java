/*
 * Checks how DCTriangle ranks, saves and reloads its high-score records by driving the running
 * game through Emulator reflection. The emulator starts once and is brought to state 9, and the
 * live highScores and scoreSessions arrays are kept, so each test works on the game's own lists.
 * Every test begins with both lists and the sessions zeroed. Results enter through updateRecords,
 * and saveRecords/loadRecords move them through record store "s".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DCTriangle's records: the two high-score lists (board results and story sessions) and their
 * record store "s".
 */
public class RecordsTest {
    private static int[][] scores;
    private static int[] sessions;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForState(9);
        // These are references to the game's arrays, so writing them here changes the game's
        // lists: row 0 is the board list, row 1 the story list.
        scores = (int[][]) Emulator.field(DCTriangle.class, "highScores");
        sessions = (int[]) Emulator.field(DCTriangle.class, "scoreSessions");
    }

    @Before
    public void emptyLists() {
        // Only five entries are cleared, the length every assertion here expects.
        for (int i = 0; i < 5; i++) {
            scores[0][i] = 0;
            scores[1][i] = 0;
            sessions[i] = 0;
        }
    }

    /**
     * Sets the session number and the first stage total, then lets updateRecords rank that total.
     */
    private static void storyTotal(int session, int total) throws Exception {
        BoardRulesTest.set(DCTriangle.class, "sessionCount", session);
        ((int[]) Emulator.field(BoardScreen.class, "stageTotals"))[0] = total;
        Emulator.call(DCTriangle.class, "updateRecords");
    }

    @Test
    public void aSessionIsListedOnceWithItsBestTotal() throws Exception {
        storyTotal(7, 100);
        storyTotal(7, 150);
        storyTotal(7, 120);
        storyTotal(8, 120);
        // Trace: session 7 enters with 100, 150 replaces it, 120 is lower and ignored; session 8's
        // 120 then ranks below 150.
        assertArrayEquals(new int[] { 150, 120, 0, 0, 0 }, scores[1]);
        assertArrayEquals(new int[] { 7, 8, 0, 0, 0 }, sessions);
        // outside a board's results there is no board score
        assertArrayEquals(new int[5], scores[0]);
    }

    @Test
    public void aBoardResultTakesItsPlaceInTheBoardList() throws Exception {
        ((int[]) Emulator.field(BoardScreen.class, "stageTotals"))[0] = 0;
        System.arraycopy(new int[] { 50, 40, 30, 20, 10 }, 0, scores[0], 0, 5);
        Board.currentRow = 0;
        Board.phase = 6;
        // The score is kept shifted left by 7, so this gives 35, which lands between 40 and 30 and
        // pushes 10 off the list.
        BoardRulesTest.set(Board.class, "progress", 35 << 7);
        Emulator.call(DCTriangle.class, "updateRecords");
        // Phase is reset so later tests do not run in a board's results.
        Board.phase = 0;
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, scores[0]);
        assertArrayEquals(new int[5], scores[1]);
    }

    @Test
    public void savedRecordsReadBackFieldForField() throws Exception {
        for (int i = 0; i < 5; i++) {
            scores[0][i] = 90 - i;
            scores[1][i] = 80 - i;
            sessions[i] = 10 + i;
        }
        BoardRulesTest.set(DCTriangle.class, "sessionCount", 12);
        BoardScreen.hintCounts[0] = 2;
        BoardScreen.hintCounts[12] = 1;
        Board.menuPending = true;
        GameResources.setSoundLevel(1);
        GameResources.setChanged(true);
        Emulator.call(DCTriangle.class, "saveRecords");

        // Everything is cleared in memory so only the saved record can bring the values back.
        emptyLists();
        BoardRulesTest.set(DCTriangle.class, "sessionCount", 0);
        BoardScreen.hintCounts = new byte[13];
        Board.menuPending = false;
        GameResources.setSoundLevel(0);
        Emulator.call(DCTriangle.class, "loadRecords");
        assertArrayEquals(new int[] { 90, 89, 88, 87, 86 }, scores[0]);
        assertArrayEquals(new int[] { 80, 79, 78, 77, 76 }, scores[1]);
        assertArrayEquals(new int[] { 10, 11, 12, 13, 14 }, sessions);
        assertEquals(12, ((Integer) Emulator.field(DCTriangle.class, "sessionCount")).intValue());
        assertEquals(2, BoardScreen.hintCounts[0]);
        assertEquals(1, BoardScreen.hintCounts[12]);
        assertTrue(Board.menuPending);
        assertEquals(1, GameResources.getSoundLevel());
    }

    @Test
    public void withoutARecordTheSoundIsOnAndTheSessionIsTheFirst() throws Exception {
        // With null data saved under "s", loadRecords uses its defaults, sound 3 and session 1, in
        // place of the 0 and 5 set next.
        GameResources.saveRecord("s", null, 0);
        GameResources.setSoundLevel(0);
        BoardRulesTest.set(DCTriangle.class, "sessionCount", 5);
        Emulator.call(DCTriangle.class, "loadRecords");
        assertEquals(3, GameResources.getSoundLevel());
        assertEquals(1, ((Integer) Emulator.field(DCTriangle.class, "sessionCount")).intValue());
    }
}
