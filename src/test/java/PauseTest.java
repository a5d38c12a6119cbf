import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/**
 * Pausing a run: the pause soft key of the endless tower and of a story mini-game opens the
 * pause screen (resume, restart, sound); its Menu soft key leads to the main menu with Continue,
 * where a new mode is confirmed first; the platform pausing the MIDlet shows the pause screen on
 * its return. One game runs for the whole class: each test starts from wherever the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static final int RESUME = 107, RESTART = 110, SOUND = 106, CONTINUE = 107;
    private static final int TOWER = 108, STORY = 102;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    private static TextRenderer shown() throws Exception {
        return ((TextRenderer[]) Emulator.field(DCTriangle.class, "screens"))[Emulator.screen()];
    }

    // the actions of the entries of the text screen shown, in order
    private static String entries() throws Exception {
        TextRenderer t = shown();
        int[] kinds = (int[]) get(t, "kinds"), actions = (int[]) get(t, "actions");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < getInt(t, "count"); i++) {
            if (kinds[i] == 0) {
                s.append(s.length() == 0 ? "" : ",").append(actions[i]);
            }
        }
        return s.toString();
    }

    // moves the focus down to the entry with the action and leaves it focused
    private static void focus(int action) throws Exception {
        TextRenderer t = shown();
        int[] actions = (int[]) get(t, "actions");
        for (int n = getInt(t, "count"); actions[getInt(t, "focus")] != action && --n >= 0;) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(action, actions[getInt(t, "focus")]);
    }

    private static void choose(int action) throws Exception {
        focus(action);
        Emulator.press(Emulator.FIRE);
    }

    private static void waitForBoard(final int mode) throws Exception {
        Emulator.waitFor("board mode " + mode, new Emulator.Condition() {
            public boolean met() throws Exception {
                if (Board.tick >= 100 && Board.popupState == 500) {
                    Emulator.press(Emulator.FIRE);
                }
                return DCTriangle.curState == 5 && DCTriangle.gameMode == 2 && Board.tick >= 100
                        && (mode < 0 || Board.mode == mode) && Board.phase == 0 && Board.popupState == 0;
            }
        });
    }

    // a new endless run from the main menu, confirmed if a run is paused
    private static void newTower() throws Exception {
        Emulator.waitForScreen(3);
        choose(TOWER);
        Emulator.pause(300);
        if (DCTriangle.curState == 2) {
            Emulator.leftSoftKey();
        }
        waitForBoard(45);
    }

    // the pause soft key, once the popups are closed
    private static void pauseRun() throws Exception {
        waitForBoard(-1);
        assertEquals("Pause", Emulator.softKeyLabel(1));
        Emulator.rightSoftKey();
        Emulator.waitForScreen(5);
        assertEquals("Select", Emulator.softKeyLabel(0));
        assertEquals("Menu", Emulator.softKeyLabel(1));
        assertEquals(RESUME + "," + RESTART + "," + SOUND, entries());
    }

    private static void toMainMenu() throws Exception {
        if (DCTriangle.curState == 5) {
            pauseRun();
        }
        if (Emulator.screen() == 5) {
            Emulator.rightSoftKey();
        }
        Emulator.waitForScreen(3);
    }

    @Test
    public void a_towerPauseScreenResumesRestartsAndSwitchesSound() throws Exception {
        toMainMenu();
        newTower();
        Emulator.climb(2, false);
        pauseRun();
        // the sound choice: right, left and fire switch it
        focus(SOUND);
        int level = GameResources.getSoundLevel();
        assertEquals(Math.min(level, 1), shown().getValue(2));
        Emulator.press(Emulator.RIGHT);
        assertEquals(level == 0 ? 1 : 0, GameResources.getSoundLevel());
        Emulator.press(Emulator.LEFT);
        assertEquals(level, GameResources.getSoundLevel());
        Emulator.press(Emulator.FIRE);
        assertEquals(level == 0 ? 1 : 0, GameResources.getSoundLevel());
        assertEquals(Math.min(GameResources.getSoundLevel(), 1), shown().getValue(2));
        Emulator.press(Emulator.FIRE);
        assertEquals(level, GameResources.getSoundLevel());
        // resume: the same run goes on
        choose(RESUME);
        Emulator.waitForState(5);
        assertEquals(45, Board.mode);
        assertEquals(2, Board.currentRow);
        Emulator.climb(3, false);
        assertEquals(3, Board.currentRow);
        // restart: the tower reloads from row 0
        pauseRun();
        choose(RESTART);
        waitForBoard(45);
        assertEquals(0, Board.currentRow);
        Emulator.climb(1, false);
        assertEquals(1, Board.currentRow);
    }

    @Test
    public void b_menuFromPauseOffersContinueAndAsksBeforeANewMode() throws Exception {
        toMainMenu();
        newTower();
        Emulator.climb(2, false);
        pauseRun();
        Emulator.rightSoftKey();
        Emulator.waitForScreen(3);
        assertTrue(entries().indexOf("," + CONTINUE + ",") > 0);
        choose(CONTINUE);
        Emulator.waitForState(5);
        assertEquals(45, Board.mode);
        assertEquals(2, Board.currentRow);
        Emulator.climb(3, false);
        assertEquals(3, Board.currentRow);
        // with the run paused again, the tower and the story ask first; No goes back
        pauseRun();
        Emulator.rightSoftKey();
        Emulator.waitForScreen(3);
        int[] modes = { TOWER, STORY };
        for (int i = 0; i < modes.length; i++) {
            choose(modes[i]);
            Emulator.waitForScreen(22);
            assertEquals("Yes", Emulator.softKeyLabel(0));
            assertEquals("No", Emulator.softKeyLabel(1));
            Emulator.rightSoftKey();
            Emulator.waitForScreen(3);
            assertTrue(entries().indexOf("," + CONTINUE + ",") > 0);
        }
        // Yes starts a new tower
        choose(TOWER);
        Emulator.waitForScreen(22);
        Emulator.leftSoftKey();
        waitForBoard(45);
        assertEquals(0, Board.currentRow);
    }

    @Test
    public void c_storyMiniGamePausesWithResumeAndRestart() throws Exception {
        toMainMenu();
        choose(STORY);
        Emulator.pause(300);
        if (DCTriangle.curState == 2) {
            Emulator.leftSoftKey();
        }
        Emulator.waitForState(5);
        assertEquals(1, DCTriangle.gameMode);
        // the intro: popups, map scroll and finale go on with fire until the first mini-game
        long end = System.currentTimeMillis() + 60000;
        while (DCTriangle.gameMode == 1 && System.currentTimeMillis() < end) {
            Emulator.press(Emulator.FIRE);
        }
        waitForBoard(-1);
        final int mode = Board.mode;
        assertTrue(mode >= 38 && mode <= 44);
        pauseRun();
        choose(RESUME);
        Emulator.waitForState(5);
        assertEquals(mode, Board.mode);
        assertEquals(2, DCTriangle.gameMode);
        pauseRun();
        choose(RESTART);
        waitForBoard(mode);
        assertEquals(0, Board.currentRow);
        // a paused mini-game: the main menu asks with screen 21; Yes starts the tower
        pauseRun();
        Emulator.rightSoftKey();
        Emulator.waitForScreen(3);
        choose(STORY);
        Emulator.waitForScreen(21);
        Emulator.rightSoftKey();
        Emulator.waitForScreen(3);
        choose(TOWER);
        Emulator.waitForScreen(21);
        Emulator.leftSoftKey();
        waitForBoard(45);
        assertEquals(0, Board.currentRow);
    }

    @Test
    public void d_platformPauseShowsThePauseScreenOnReturn() throws Exception {
        toMainMenu();
        newTower();
        Emulator.climb(2, false);
        MIDletAccess platform = MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
        platform.pauseApp();
        Emulator.pause(300);
        long frame = DCTriangle.curFrame;
        Emulator.pause(300);
        assertEquals(frame, DCTriangle.curFrame);
        platform.startApp();
        Emulator.waitForScreen(5);
        assertEquals(RESUME + "," + RESTART + "," + SOUND, entries());
        frame = DCTriangle.curFrame;
        Emulator.pause(200);
        assertTrue(DCTriangle.curFrame > frame);
        choose(RESUME);
        Emulator.waitForState(5);
        assertEquals(2, Board.currentRow);
        Emulator.climb(3, false);
        assertEquals(3, Board.currentRow);
    }
}
