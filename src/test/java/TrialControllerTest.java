import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trial gate with the .jad's limits (5 launches, 300 s): the last allowed launch, and the
 * play time that counts only while playing.
 */
public class TrialControllerTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForState(9);
    }

    static int state(TrialController trial) throws Exception {
        // The state field is only read through Emulator.member.
        return ((Integer) Emulator.member(trial, "state")).intValue();
    }

    // shows the notice or screen that the trial's state asks for, answers it with a soft key
    // and returns what the trial tells the game
    static int answer(TrialController trial, int buttonId) throws Exception {
        // The first update shows the dialog. The press answers it. The second update returns the
        // trial's verdict.
        trial.update(0);
        trial.onPointerPressed(buttonId, 3);
        return trial.update(0);
    }

    @Test
    public void theLastAllowedLaunchPlaysAndShowsOneLeft() throws Exception {
        // A stored count of 4 becomes 5 when the constructor counts this launch, which is the last
        // of the 5 allowed.
        GameResources.saveRecord("pc", new byte[] { 4 }, 1);
        TrialController next = new TrialController();
        assertEquals(5, GameResources.loadRecord("pc")[0]);
        assertTrue(next.onKey(2));
        assertEquals(0, state(next));
        next.update(0);
        assertArrayEquals(new int[] { 1, -1 }, TrialTest.buttons(next));
        String text = ((String[]) Emulator.member(TrialTest.dialog(next), "texts"))[1];
        String left = GameResources.formatString(GameResources.getText(163), new String[] { "1" });
        assertTrue(text, text.indexOf(left) >= 0);
    }

    @Test
    public void playTimeCountsOnlyAfterOkAndNotOnTheBuyScreen() throws Exception {
        GameResources.saveRecord("pc", new byte[] { 0 }, 1);
        TrialController trial = new TrialController();
        // Elapsed time before the OK is not counted, so 400000 ms past the 300 s limit still
        // leaves state 0.
        trial.addElapsed(400000);
        assertEquals(0, state(trial));
        trial.onKey(2);
        assertEquals(4, answer(trial, 1));
        trial.onKey(4);
        // Time spent on the buy screen (state 2) is not counted either.
        trial.addElapsed(400000);
        assertEquals(2, state(trial));
        assertEquals(4, answer(trial, 5));
        // Exactly 300000 ms is still within the limit. One more millisecond reaches state 1.
        trial.addElapsed(300000);
        assertEquals(0, state(trial));
        trial.addElapsed(1);
        assertEquals(1, state(trial));
    }
}
