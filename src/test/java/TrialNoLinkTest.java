/*
 * Starts the emulator on the nolink .jad, then checks a fresh TrialController's screen, its
 * dialog's buttons after key 4 and the buttons of its second stored dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trial gate with Trial-Link "nolink" (NoLinkTrial.jad): the trial stays, the buy button goes.
 */
public class TrialNoLinkTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("src/test/resources/NoLinkTrial.jad");
        Emulator.waitForState(9);
    }

    @Test
    public void nolinkKeepsTheTrialButHidesTheBuyButton() throws Exception {
        TrialController trial = new TrialController();
        assertEquals(4, trial.getScreenId());
        trial.onKey(4);
        trial.update(0);
        // Slot 0 holds -1 where TrialTest sees buy id 24, while the ids 5 and 6 in slot 1 match
        // TrialTest's.
        assertArrayEquals(new int[] { -1, 5 }, TrialTest.buttons(trial));
        assertEquals(GameResources.getText(168), ((String[]) Emulator.member(TrialTest.dialog(trial), "texts"))[1]);
        Object limit = ((Dialog[]) Emulator.member(trial, "dialogs"))[1];
        assertArrayEquals(new int[] { -1, 6 }, (int[]) Emulator.member(limit, "buttons"));
    }
}
