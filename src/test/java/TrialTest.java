/*
 * Both tests share one emulator brought to the main menu and the "pc" launch record, so
 * NAME_ASCENDING with the a and b prefixes makes the launch-limit test run first. The dialog and
 * buttons helpers read private fields through Emulator.member and are reused by the other trial
 * test classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial gate of the .jad's Trial-Link and Trial-Launches: the buy entry, its purchase screen
 * and link, and the launch limit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    static TextRenderer dialog(TrialController trial) throws Exception {
        return (TextRenderer) Emulator.member(trial, "dialog");
    }

    static int[] buttons(TrialController trial) throws Exception {
        return (int[]) Emulator.member(dialog(trial), "buttons");
    }

    @Test
    public void aStartPastTheLaunchLimitOffersOnlyBuyAndExit() throws Exception {
        assertEquals(1, GameResources.loadRecord("pc")[0]);
        // Constructing a TrialController counts a launch: saving 5 and building one turns the
        // record into 6, past the limit, which leaves only buy (24) and exit (6).
        GameResources.saveRecord("pc", new byte[] { 5 }, 1);
        // the next start, as GameResources.initialize makes it
        TrialController next = new TrialController();
        assertEquals(6, GameResources.loadRecord("pc")[0]);
        assertTrue(next.onKey(2));
        next.update(0);
        assertArrayEquals(new int[] { 24, 6 }, buttons(next));
        String text = ((String[]) Emulator.member(dialog(next), "texts"))[1];
        assertTrue(text, text.indexOf(GameResources.getText(164)) >= 0);
    }

    @Test
    public void bBuyEntryOpensThePurchaseScreenWhoseLinkClosesTheGame() throws Exception {
        TrialController trial = GameResources.getScreenLayout();
        Emulator.choose(0);
        Emulator.waitForState(9);
        // Entry 0 of the main menu opens the buy dialog with 24 and 5, and its right soft key then
        // leads to screen 3.
        assertArrayEquals(new int[] { 24, 5 }, buttons(trial));
        Emulator.rightSoftKey();
        Emulator.waitForScreen(3);
        Emulator.choose(0);
        Emulator.waitForState(9);
        Emulator.leftSoftKey();
        Emulator.waitFor("the game to close", new Emulator.Condition() {
            public boolean met() {
                return GameMidlet.getInstance().quitting;
            }
        });
    }
}
