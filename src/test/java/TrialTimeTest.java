import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The trial's play time (Trial-Seconds, 2 in ShortTrial.jad) runs out in a game: the limit
 * screen offers buy and exit, and exit closes the game.
 */
public class TrialTimeTest {
    @Test
    public void theLimitScreenShowsWhenThePlayTimeRunsOut() throws Exception {
        // Trial-Seconds is 2 here, so a game runs out almost at once.
        Emulator.toMainMenu("src/test/resources/ShortTrial.jad");
        Emulator.choose(1);
        // Waits for the game (state 5), then for state 9, which comes back when the time runs out.
        Emulator.waitForState(5);
        Emulator.waitForState(9);
        TrialController trial = GameResources.getScreenLayout();
        assertEquals(1, ((Integer) Emulator.member(trial, "state")).intValue());
        assertArrayEquals(new int[] { 24, 6 }, TrialTest.buttons(trial));
        // The right soft key is exit (6) and closes the game.
        Emulator.rightSoftKey();
        Emulator.waitFor("the game to close", new Emulator.Condition() {
            public boolean met() {
                return GameMidlet.getInstance().quitting;
            }
        });
    }
}
