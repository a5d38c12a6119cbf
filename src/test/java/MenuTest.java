/*
 * Reaches the main menu once for the class, then each test opens an entry with Emulator.choose,
 * waits for that entry's text screen and returns with the right soft key, ending on screen 3
 * again. Because choose presses DOWN n times and then FIRE, each entry number assumes the focus is
 * on the first entry. The tests share one game and its record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's entries (trial build: Buy, Endless Tower, Story, High Scores, Options, Help,
 * About): each opens and returns with Back.
 */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    /**
     * Waits for the screen to be shown, plus waitForScreen's 150 ms pause, before the next key is
     * sent.
     */
    private static void back(int screen) throws Exception {
        Emulator.rightSoftKey();
        Emulator.waitForScreen(screen);
    }

    @Test
    public void helpHasFourPagesTheLastWithTheTileValues() throws Exception {
        Emulator.choose(5);
        Emulator.waitForScreen(9);
        int[] pages = { 11, 12, 13, 19 };
        for (int i = 0; i < pages.length; i++) {
            Emulator.choose(i);
            Emulator.waitForScreen(pages[i]);
            back(9);
        }
        String values = Emulator.text(19);
        for (int tile = 0; tile < 7; tile++) {
            // The value for tile t is Board.maxScores[38 + t] / 768 with integer division; tile 0,
            // for example, reads maxScores[38].
            assertTrue(values, values.indexOf("Tile " + tile + ": " + Board.maxScores[38 + tile] / 768) >= 0);
        }
        back(3);
    }

    @Test
    public void aboutTellsOfTheTrial() throws Exception {
        Emulator.choose(6);
        Emulator.waitForScreen(10);
        assertTrue(Emulator.text(10).indexOf("trial") >= 0);
        back(3);
    }

    @Test
    public void highScoresShowBothLists() throws Exception {
        Emulator.choose(3);
        Emulator.waitForScreen(14);
        for (int list = 0; list < 2; list++) {
            Emulator.choose(list);
            Emulator.waitForScreen(15 + list);
            String rows = Emulator.text(15 + list);
            // All five rows are expected at zero, the state after Emulator.start cleared the
            // stores.
            assertTrue(rows, rows.indexOf("1.  0|2.  0|3.  0|4.  0|5.  0") >= 0);
            back(14);
        }
        back(3);
    }

    @Test
    public void optionsSwitchTheSoundAndKeepIt() throws Exception {
        int before = GameResources.getSoundLevel();
        Emulator.choose(4);
        Emulator.waitForScreen(6);
        Emulator.choose(1);
        Emulator.pause(200);
        int after = GameResources.getSoundLevel();
        // The level toggles between 0 and 1: a level of 0 becomes 1, and any other level becomes
        // 0.
        assertEquals(before == 0 ? 1 : 0, after);
        assertTrue(Emulator.text(6).indexOf("Sound") >= 0);
        back(3);
        // the level is in record store "s": read back as at a restart
        GameResources.setSoundLevel(before);
        Emulator.call(DCTriangle.class, "loadRecords");
        assertEquals(after, GameResources.getSoundLevel());
    }

    @Test
    public void resetProgressAsksThenErasesTheStory() throws Exception {
        // A third argument of 1 forces the write, so "pm" exists whatever the changed flag is.
        GameResources.saveRecord("pm", new byte[] { 1 }, 1);
        Emulator.choose(4);
        Emulator.waitForScreen(6);
        Emulator.choose(0);
        Emulator.waitForScreen(8);
        // The right soft key on screen 8 declines, so options come back and "pm" stays.
        Emulator.rightSoftKey();
        Emulator.waitForScreen(6);
        assertTrue(GameResources.loadRecord("pm") != null);
        Emulator.choose(0);
        Emulator.waitForScreen(8);
        // The left soft key confirms: "pm" is deleted, completedStages goes to 0 and the main menu
        // returns.
        Emulator.leftSoftKey();
        Emulator.waitForScreen(3);
        assertNull(GameResources.loadRecord("pm"));
        assertEquals(0, BoardScreen.completedStages);
    }
}
