import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: intro loading, the trial notice, the sound question, the two logos and the main
 * menu.
 */
public class StartTest {
    @Test
    public void startsThroughTheIntroToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitForState(9);
        // Screen 4 is the trial notice.
        assertEquals(4, GameResources.getScreenLayout().getScreenId());
        assertEquals("OK", Emulator.softKeyLabel(0));
        Emulator.leftSoftKey();
        // Screen 2 is the sound question; the left soft key answers yes.
        Emulator.waitForScreen(2);
        Emulator.leftSoftKey();
        assertTrue(GameResources.getSoundLevel() != 0);
        Emulator.waitForState(3);
        Emulator.waitForState(4);
        // After the two logo states, screen 3 is the main menu.
        Emulator.waitForScreen(3);
        assertEquals("Select", Emulator.softKeyLabel(0));
        assertEquals("Exit", Emulator.softKeyLabel(1));
    }
}
