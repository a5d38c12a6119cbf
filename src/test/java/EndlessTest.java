import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The endless tower from the main menu: it loads, fire jumps from row to row, landings score, a
 * miss ends the run with the results, and the score goes into the high scores.
 */
public class EndlessTest {
    @Test
    public void aRunScoresEndsOnAMissAndIsKept() throws Exception {
        Emulator.toMainMenu();
        // Down from Buy focuses Endless Tower.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the tower", new Emulator.Condition() {
            public boolean met() {
                // Mode 45 is the tower. The tests treat tick 100 as loaded.
                return DCTriangle.curState == 5 && Board.mode == 45 && Board.tick >= 100;
            }
        });
        Emulator.climb(3, false);
        assertEquals(3, Board.currentRow);
        assertTrue(Board.score > 0 || ((Integer) Emulator.field(Board.class, "progress")).intValue() > 0);
        // Jumping when far off ends the run well before row 64.
        Emulator.climb(64, true);
        Emulator.waitFor("the results", new Emulator.Condition() {
            public boolean met() throws Exception {
                // Phase 7 popups have to be closed with fire before the results (phase 1) come.
                if (Board.popupState == 500 && Board.phase == 7) {
                    Emulator.press(Emulator.FIRE);
                }
                return Board.phase == 1;
            }
        });
        assertEquals(1, Board.phase);
        // the best score is in the record store: read back as at a restart
        int[][] scores = (int[][]) Emulator.field(DCTriangle.class, "highScores");
        int best = scores[0][0];
        assertTrue(best > 0);
        // Zeroing the copy in memory proves that loadRecords reads the score from the store.
        scores[0][0] = 0;
        Emulator.call(DCTriangle.class, "loadRecords");
        assertEquals(best, scores[0][0]);
        // Menu goes back to the main menu
        Emulator.waitFor("the results popup", new Emulator.Condition() {
            public boolean met() {
                return Board.popupState == 500;
            }
        });
        Emulator.rightSoftKey();
        Emulator.waitForScreen(3);
    }
}
