/*
 * Starts one game in the headless emulator and waits for state 9 before any test, so every test
 * shares that running MIDlet and its record stores. Each test calls GameResources' static methods
 * directly and compares their results, reading private fields such as softKeys through
 * Emulator.field. Record "t" starts absent because Emulator.start deletes the stores under
 * target/.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform layer's rules: placeholders, key mapping, the record store rules, the soft-key
 * bar and missing data.
 */
public class GameResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForState(9);
    }

    @Test
    public void placeholdersAreFilledByNumberInAnyOrderAndValuesAreNotScanned() {
        // "{1}" takes the second value, "{0}", and "{0}" takes "a"; the inserted "{0}" is not
        // replaced again, giving "{0}-a{0}.".
        assertEquals("{0}-a{0}.", GameResources.formatString("{1}-{0}{1}.", new String[] { "a", "{0}" }));
        // A brace that opens no numbered placeholder is copied as it is, even with no values.
        assertEquals("50% {off", GameResources.formatString("50% {off", new String[0]));
    }

    @Test
    public void gameActionsBecomeDigitKeysAndOtherCodesStay() {
        int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
        int[] digits = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5 };
        for (int i = 0; i < actions.length; i++) {
            // getKeyCode turns the game action into the device's key code, and getGameKey turns
            // that back into a digit; for example, Canvas.UP gives KEY_NUM2.
            assertEquals(digits[i], GameResources.getGameKey(Emulator.canvas.getKeyCode(actions[i])));
        }
        for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++) {
            assertEquals(key, GameResources.getGameKey(key));
        }
        assertEquals(Canvas.KEY_STAR, GameResources.getGameKey(Canvas.KEY_STAR));
        assertEquals(Canvas.KEY_POUND, GameResources.getGameKey(Canvas.KEY_POUND));
        // soft-key events carry button ids
        for (int id = 0; id < 26; id++) {
            // Ids 0 to 25 come back unchanged, so they are not taken as device key codes.
            assertEquals(id, GameResources.getGameKey(id));
        }
    }

    @Test
    public void aRecordIsWrittenOnlyWhenChangedOrForcedAndNullDeletesIt() {
        assertNull(GameResources.loadRecord("t"));
        // With the flag cleared, a third argument of 1 still writes, and 0 writes nothing.
        GameResources.setChanged(false);
        GameResources.saveRecord("t", new byte[] { 1 }, 1);
        assertArrayEquals(new byte[] { 1 }, GameResources.loadRecord("t"));
        GameResources.saveRecord("t", new byte[] { 2 }, 0);
        assertArrayEquals(new byte[] { 1 }, GameResources.loadRecord("t"));
        GameResources.setChanged(true);
        GameResources.saveRecord("t", new byte[] { 3 }, 0);
        assertArrayEquals(new byte[] { 3 }, GameResources.loadRecord("t"));
        // the write cleared the flag
        GameResources.saveRecord("t", new byte[] { 4 }, 0);
        assertArrayEquals(new byte[] { 3 }, GameResources.loadRecord("t"));
        // Null data deletes the record, so loading it afterwards gives null.
        GameResources.saveRecord("t", null, 0);
        assertNull(GameResources.loadRecord("t"));
    }

    @Test
    public void aSoftKeyGoesToTheSideOfItsRole() throws Exception {
        // DCTriangle.initButtons: 1 OK (select), 3 (other), 5 Back, 6 Exit, 8 (menu)
        int[] ids = { 1, 3, 5, 6, 8 };
        // Side 0 is the left key and 1 the right; clearSoftKeys before each id keeps the other
        // side at -1.
        int[] sides = { 0, 0, 1, 1, 1 };
        for (int i = 0; i < ids.length; i++) {
            GameResources.clearSoftKeys();
            GameResources.setSoftKey(ids[i], 0);
            int[] bar = (int[]) Emulator.field(GameResources.class, "softKeys");
            assertEquals(ids[i], bar[sides[i]]);
            assertEquals(-1, bar[1 - sides[i]]);
        }
        assertEquals(3, GameResources.getSoftKeyRole(6));
        // Ids 31, 32 and -1 all give -1, meaning no role.
        assertEquals(-1, GameResources.getSoftKeyRole(31));
        assertEquals(-1, GameResources.getSoftKeyRole(32));
        assertEquals(-1, GameResources.getSoftKeyRole(-1));
    }

    @Test
    public void missingDataIsNullOrEmpty() {
        assertNull(GameResources.loadResource(12345));
        // A missing text gives the empty string, where a missing resource gives null.
        assertEquals("", GameResources.getText(99999));
    }
}
