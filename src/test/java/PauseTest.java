import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pausing a run: the pause soft key of the endless tower and of a story mini-game opens the
 * pause screen (resume, restart, sound); its Menu soft key leads to the main menu with Continue,
 * where a new mode is confirmed first; the platform pausing the MIDlet shows the pause screen on
 * its return. One game runs for the whole class; each test starts from wherever the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * RESUME and CONTINUE share action 107: one is on the pause screen, the other on the main
     * menu.
     */
    private static final int RESUME = 107, RESTART = 110, SOUND = 106, CONTINUE = 107;
    private static final int TOWER = 108, STORY = 102, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These are the pause screen's entries, in order.
     */
    private static final String PAUSE_ENTRIES = RESUME + "," + RESTART + "," + SOUND;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // These are the same steps as Emulator.toMainMenu, sent as raw soft-key codes.
        Emulator.start();
        Emulator.waitForState(9);
        key(LEFT_SOFT);
        at(2);
        key(RIGHT_SOFT);
        at(3);
    }

    private static int counter(int i) throws Exception {
        return ((int[]) Emulator.field(DCTriangle.class, "counters"))[i];
    }

    private static void key(int code) throws Exception {
        Emulator.press(code);
    }

    private static void at(int screen) throws Exception {
        Emulator.waitForScreen(screen);
    }

    private static int getInt(Object o, String name) throws Exception {
        return ((Integer) Emulator.member(o, name)).intValue();
    }

    private static TextRenderer shown() throws Exception {
        return ((TextRenderer[]) Emulator.field(DCTriangle.class, "screens"))[Emulator.screen()];
    }

    // the actions of the entries of the text screen shown, in order
    private static String entries() throws Exception {
        TextRenderer t = shown();
        int[] kinds = (int[]) Emulator.member(t, "kinds"), actions = (int[]) Emulator.member(t, "actions");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < getInt(t, "count"); i++) {
            // Only entries of kind 0 are listed.
            if (kinds[i] == 0) {
                s.append(s.length() == 0 ? "" : ",").append(actions[i]);
            }
        }
        return s.toString();
    }

    private static boolean hasContinue() throws Exception {
        // Commas on both sides make 107 match only a whole action.
        return ("," + entries() + ",").indexOf("," + CONTINUE + ",") >= 0;
    }

    // moves the focus down to the entry with the action
    private static void focus(int action) throws Exception {
        TextRenderer t = shown();
        int[] actions = (int[]) Emulator.member(t, "actions");
        // This makes at most count+1 presses; the assertion catches an entry that is never
        // reached.
        for (int n = getInt(t, "count"); actions[getInt(t, "focus")] != action && --n >= 0;) {
            key(Emulator.DOWN);
        }
        assertEquals(action, actions[getInt(t, "focus")]);
    }

    private static void choose(int action) throws Exception {
        focus(action);
        key(Emulator.FIRE);
    }

    // a tap in the middle of the entry with the action, where the screen was last painted
    private static void tap(int action) throws Exception {
        TextRenderer t = shown();
        int[] actions = (int[]) Emulator.member(t, "actions"), tops = (int[]) Emulator.member(t, "tops"), heights = (int[]) Emulator.member(t, "heights");
        int i = 0;
        // The action must be on the screen, or the index runs past the array.
        while (actions[i] != action) {
            i++;
        }
        int x = getInt(t, "paintX") + t.getWidth() / 2;
        // Scroll is subtracted here, so rows further down a scrolled list are still hit.
        Emulator.tap(x, getInt(t, "paintY") + 4 - getInt(t, "scroll") + tops[i] + heights[i] / 2);
    }

    private static boolean playing(int mode) throws Exception {
        // Play means gameMode 2, phase 0, no popup, and the right soft key reading Pause.
        return DCTriangle.curState == 5 && DCTriangle.gameMode == 2 && Board.tick >= 100 && (mode < 0 || Board.mode == mode)
                && Board.phase == 0 && Board.popupState == 0 && "Pause".equals(Emulator.softKeyLabel(1));
    }

    // waits for play on a loaded board (any mode when mode < 0): fire closes the hints and skips
    // the intro scroll; play counts once it holds for 300 ms, as hints open on the first frames
    private static void play(int mode) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (int calm = 0; calm < 3; Emulator.pause(100)) {
            assertTrue("no play in board mode " + mode, System.currentTimeMillis() < end);
            calm = playing(mode) ? calm + 1 : 0;
            // Fire goes only to a shown popup or to phase 5, never to plain play, where it jumps.
            if (DCTriangle.curState == 5 && Board.tick >= 100 && (Board.popupState == 500 || Board.phase == 5)) {
                key(Emulator.FIRE);
            }
        }
    }

    // the pause soft key (tried again if a hint popped up just before it)
    private static void pauseRun() throws Exception {
        // This makes up to three tries and stops once the state leaves 5.
        for (int tries = 3; DCTriangle.curState == 5 && --tries >= 0;) {
            play(-1);
            key(RIGHT_SOFT);
            Emulator.pause(300);
        }
        // The Select and Menu labels and the entry list identify the pause screen.
        at(5);
        assertEquals("Select", Emulator.softKeyLabel(0));
        assertEquals("Menu", Emulator.softKeyLabel(1));
        assertEquals(PAUSE_ENTRIES, entries());
    }

    private static void toMainMenu() throws Exception {
        if (DCTriangle.curState == 5) {
            pauseRun();
        }
        if (Emulator.screen() != 3) {
            key(RIGHT_SOFT); // Menu on the pause screen, No on 21 and 22
        }
        at(3);
    }

    // a mode chosen on the main menu, confirmed with Yes on screen ask when a run is paused
    private static void start(int action, int ask) throws Exception {
        choose(action);
        Emulator.waitFor("the mode or the question", new Emulator.Condition() {
            public boolean met() throws Exception {
                // && binds tighter than ||: either the run started, or a screen other than the
                // menu came up.
                return DCTriangle.curState == 5 || DCTriangle.curState == 2 && Emulator.screen() != 3;
            }
        });
        // State 2 here means the question was asked.
        if (DCTriangle.curState == 2) {
            at(ask);
            assertEquals("Yes", Emulator.softKeyLabel(0));
            assertEquals("No", Emulator.softKeyLabel(1));
            key(LEFT_SOFT);
        }
    }

    private static void newTower() throws Exception {
        toMainMenu();
        // 22 is asked over a paused tower, 21 over a paused mini-game.
        start(TOWER, 22);
        play(45);
        assertEquals(0, Board.currentRow);
    }

    // back to the run from the pause screen: it goes on from the row it was at
    private static void resumed(int row) throws Exception {
        Emulator.waitForState(5);
        play(45);
        assertEquals(row, Board.currentRow);
        Emulator.climb(row + 1, false);
        assertEquals(row + 1, Board.currentRow);
    }

    @Test
    public void a_towerPauseScreenResumesRestartsAndSwitchesSound() throws Exception {
        newTower();
        Emulator.climb(2, false);
        pauseRun();
        // the sound choice: right, left and fire switch it
        focus(SOUND);
        int level = GameResources.getSoundLevel(), other = level == 0 ? 1 : 0;
        // Entry 2 shows the level capped at 1.
        assertEquals(Math.min(level, 1), shown().getValue(2));
        // Each key flips the level: the first and third leave it at other, the second and fourth
        // restore it.
        int[] keys = { Emulator.RIGHT, Emulator.LEFT, Emulator.FIRE, Emulator.FIRE };
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(i % 2 == 0 ? other : level, GameResources.getSoundLevel());
            assertEquals(Math.min(GameResources.getSoundLevel(), 1), shown().getValue(2));
        }
        // resume, by a tap
        tap(RESUME);
        resumed(2);
        // restart: the tower reloads from row 0
        pauseRun();
        choose(RESTART);
        Emulator.waitForState(5);
        play(45);
        assertEquals(0, Board.currentRow);
        Emulator.climb(1, false);
        assertEquals(1, Board.currentRow);
    }

    @Test
    public void b_menuFromPauseOffersContinueAndAsksBeforeANewMode() throws Exception {
        newTower();
        Emulator.climb(2, false);
        pauseRun();
        key(RIGHT_SOFT);
        at(3);
        assertTrue(hasContinue());
        choose(CONTINUE);
        resumed(2);
        // with the run paused again, the tower and the story ask first; No goes back
        pauseRun();
        key(RIGHT_SOFT);
        at(3);
        int[] modes = { TOWER, STORY };
        for (int i = 0; i < modes.length; i++) {
            choose(modes[i]);
            at(22);
            assertEquals("Yes", Emulator.softKeyLabel(0));
            assertEquals("No", Emulator.softKeyLabel(1));
            key(RIGHT_SOFT);
            at(3);
            assertTrue(hasContinue());
        }
        // Yes starts a new tower from row 0
        start(TOWER, 22);
        play(45);
        assertEquals(0, Board.currentRow);
        assertEquals(0, counter(5));
    }

    @Test
    public void c_storyMiniGamePausesWithResumeAndRestart() throws Exception {
        toMainMenu();
        start(STORY, 22);
        Emulator.waitForState(5);
        assertEquals(1, DCTriangle.gameMode);
        // the story intro: popups, map scroll and finale go on with fire until the first mini-game
        long end = System.currentTimeMillis() + 60000;
        // Fire is sent until gameMode leaves 1, for at most 60 s; play then checks that a
        // mini-game came up.
        while (DCTriangle.gameMode == 1 && System.currentTimeMillis() < end) {
            key(Emulator.FIRE);
        }
        play(-1);
        final int mode = Board.mode;
        // Modes 38 to 44 are the story mini-games, and 45 is the tower.
        assertTrue("mini-game mode " + mode, mode >= 38 && mode <= 44);
        pauseRun();
        choose(RESUME);
        Emulator.waitForState(5);
        play(mode);
        Emulator.climb(1, false);
        assertEquals(1, Board.currentRow);
        pauseRun();
        choose(RESTART);
        Emulator.waitForState(5);
        play(mode);
        assertEquals(0, Board.currentRow);
        // a paused mini-game: the main menu asks with screen 21; No goes back, Yes starts the tower
        pauseRun();
        key(RIGHT_SOFT);
        at(3);
        choose(STORY);
        at(21);
        key(RIGHT_SOFT);
        at(3);
        // With a mini-game paused the question is screen 21, not 22.
        start(TOWER, 21);
        play(45);
        assertEquals(0, Board.currentRow);
    }

    @Test
    public void d_platformPauseShowsThePauseScreenOnReturn() throws Exception {
        newTower();
        Emulator.climb(2, false);
        // an incoming call: the platform pauses the MIDlet, and the frames stop
        MIDletAccess platform = MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
        platform.pauseApp();
        // The 300 ms wait lets a frame in progress finish before the frame time is sampled.
        Emulator.pause(300);
        long frame = DCTriangle.frameTime;
        Emulator.pause(300);
        // No frame ran in the next 300 ms.
        assertEquals(frame, DCTriangle.frameTime);
        // back from the call: the pause screen, and the frames go on
        platform.startApp();
        // startApp after a platform pause shows the pause screen, not the run.
        at(5);
        assertEquals(PAUSE_ENTRIES, entries());
        frame = DCTriangle.frameTime;
        Emulator.pause(200);
        // The frames go on again.
        assertTrue(DCTriangle.frameTime > frame);
        choose(RESUME);
        resumed(2);
    }
}
