import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DCTriangle from its .jad in MicroEmulator's headless device, with no record stores
 * left from an earlier run (the build points user.home into target/), and plays it through the
 * canvas as a player would: keys, soft keys and taps.
 */
public class Emulator {
    public static final int FIRE = Canvas.KEY_NUM5;
    public static final int UP = Canvas.KEY_NUM2;
    public static final int DOWN = Canvas.KEY_NUM8;
    public static final int LEFT = Canvas.KEY_NUM4;
    public static final int RIGHT = Canvas.KEY_NUM6;
    public static GameResources canvas;

    public static void start() throws Exception {
        start("src/main/jad/DCTriangle.jad");
    }

    public static void start(String jad) throws Exception {
        // Record stores from earlier runs live here; they are removed only when user.home lies
        // under a path containing "target", so a run from an ordinary home directory keeps them.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (stores.getPath().indexOf("target") >= 0) {
            delete(stores);
        }
        // The MIDlet class DCTriangle starts with the .jad's properties, loaded by the system
        // class loader, so the tests read the same static fields the game writes.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad, "DCTriangle" });
        waitFor("the canvas", new Condition() {
            public boolean met() {
                return GameMidlet.getInstance() != null
                        && Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof GameResources;
            }
        });
        canvas = (GameResources) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
    }

    /**
     * Children go first, since a directory can only be removed once it is empty. listFiles gives
     * null for a plain file, which ends the recursion. A failed delete is ignored.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception {
        // This polls every 20 ms for up to 20 s. The condition is checked before the deadline, so
        // a condition met late still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // waits until the game shows text screen id
    public static void waitForScreen(final int id) throws Exception {
        waitFor("screen " + id, new Condition() {
            public boolean met() throws Exception {
                // State 2 is the state that shows text screens, so the state and the screen index
                // must both match.
                return DCTriangle.curState == 2 && screen() == id;
            }
        });
        pause(150);
    }

    public static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean met() {
                return DCTriangle.curState == state;
            }
        });
        pause(150);
    }

    public static int screen() throws Exception {
        return ((Integer) field(DCTriangle.class, "curScreen")).intValue();
    }

    /**
     * This reads a static field declared on c itself; inherited fields are not found.
     */
    public static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Only the runtime class of o is searched, not its superclasses.
     */
    public static Object member(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // the title and the item texts of text screen id, joined by |
    public static String text(int id) throws Exception {
        TextRenderer w = ((TextRenderer[]) field(DCTriangle.class, "screens"))[id];
        // A null title reads as "null", and null item texts are left out.
        StringBuffer b = new StringBuffer(String.valueOf(member(w, "title")));
        String[] texts = (String[]) member(w, "texts");
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                b.append('|').append(texts[i]);
            }
        }
        return b.toString();
    }

    // opens entry n (from the top) of the menu on screen
    public static void choose(int n) throws Exception {
        // The count starts from the current focus, so this picks entry n only while the focus is
        // on the first entry.
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // runs a private static method of the game, as the game itself would
    public static Object call(Class c, String name) throws Exception {
        Method m = c.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(null, new Object[0]);
    }

    public static void pause(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    // no change of state or screen pending, and the game takes input again (counters[7])
    private static void ready() throws Exception {
        waitFor("input", new Condition() {
            public boolean met() throws Exception {
                return ((int[]) field(DCTriangle.class, "counters"))[7] <= 0
                        && ((Integer) field(DCTriangle.class, "nextState")).intValue() == 1
                        && ((Integer) field(DCTriangle.class, "nextScreenIdx")).intValue() == 0;
            }
        });
    }

    // a frame has read the event: the game keeps only the first event that comes in a frame
    private static void settle() throws Exception {
        final boolean[] ran = { false };
        // callSerially queues behind the event just sent, so ran means that event has reached the
        // canvas. The pending flags then show that a frame has taken it.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        waitFor("a frame", new Condition() {
            public boolean met() throws Exception {
                return ran[0] && !((Boolean) field(DCTriangle.class, "keyPending")).booleanValue()
                        && !((Boolean) field(DCTriangle.class, "pointerPending")).booleanValue();
            }
        });
        // This is a margin for the frame to act on the event.
        pause(100);
    }

    /**
     * A key pressed and released. Keys and taps go through MicroEmulator's display, which hands
     * them to the canvas on the event thread between frames, as on the phone.
     */
    public static void press(int keyCode) throws Exception {
        ready();
        display().keyPressed(keyCode);
        settle();
        // A key that closes the game gets no release.
        if (GameMidlet.getInstance().quitting) {
            return;
        }
        display().keyReleased(keyCode);
        settle();
    }

    // presses a soft key once the screen shows it
    public static void leftSoftKey() throws Exception {
        softKey(0, -6);
    }

    public static void rightSoftKey() throws Exception {
        softKey(1, -7);
    }

    private static void softKey(final int side, int keyCode) throws Exception {
        waitFor("a soft key", new Condition() {
            public boolean met() throws Exception {
                return softKeyLabel(side) != null;
            }
        });
        press(keyCode);
    }

    public static void tap(int x, int y) throws Exception {
        ready();
        display().pointerPressed(x, y);
        settle();
        if (GameMidlet.getInstance().quitting) {
            return;
        }
        display().pointerReleased(x, y);
        settle();
    }

    // a tap whose press and release both come before the game's next frame
    public static void quickTap(final int x, final int y) throws Exception {
        ready();
        final boolean[] sent = { false };
        // The press and the release run in one event-thread task, so no frame can come between
        // them.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                display().pointerPressed(x, y);
                display().pointerReleased(x, y);
                sent[0] = true;
            }
        });
        waitFor("the tap", new Condition() {
            public boolean met() {
                return sent[0];
            }
        });
        settle();
    }

    // the label of the soft key on side 0 (left) or 1 (right), null when there is none
    public static String softKeyLabel(int side) throws Exception {
        int id = ((int[]) field(GameResources.class, "softKeys"))[side];
        // -1 marks an empty side; any other value indexes buttonLabels.
        return id == -1 ? null : ((String[]) field(GameResources.class, "buttonLabels"))[id];
    }

    public static Image screenshot() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = image.getGraphics();
        // The paint holds the canvas's monitor, so it does not overlap code that synchronizes on
        // the canvas.
        synchronized (canvas) {
            canvas.paint(g);
        }
        return image;
    }

    // the world x of a row's landing anchor, in pixels (Board.computeAnchor)
    private static int anchorX(AnimatedSprite platform) {
        int x = platform.x;
        if (platform.lastFrame == 2) {
            // This is integer maths: sin of angle/10, times 63, shifted down by 10. A sin value of
            // 512 moves the anchor 512*63>>10 = 31 px to the left.
            x -= Board.sin(platform.angle / 10) * 63 >> 10;
        }
        return x;
    }

    // true when the player stands and the next row's platform is over it (miss: far off it)
    public static boolean aligned(boolean miss) throws Exception {
        AnimatedSprite[] rows = (AnimatedSprite[]) field(Board.class, "rows");
        AnimatedSprite player = (AnimatedSprite) field(Board.class, "player");
        int next = Board.currentRow + 1;
        // There is no jump while a popup is up, while the player is not standing (sequence 0), or
        // when no next row exists.
        if (Board.popupState != 0 || player.lastSequence != 0 || next >= rows.length) {
            return false;
        }
        // player.x is on a finer scale, and multiplying first keeps precision. For example,
        // 1392640*23/139264 = 230 px.
        int dx = Math.abs(anchorX(rows[next]) - player.x * 23 / 139264);
        // A hit needs under 6 px and a nearly level player, and a miss needs over 40 px. Offsets
        // in between count as neither.
        return miss ? dx > 40 : dx < 6 && Math.abs(player.angle) < 8;
    }

    // closes Board's hint popups until none has come for a while
    public static void closePopups() throws Exception {
        // Each popup restarts the count, so this returns only after 20 quiet checks of at least 25
        // ms each.
        for (int quiet = 0; quiet < 20; quiet++) {
            if (Board.popupState != 0) {
                // Fire is sent only once the popup reaches state 500.
                waitFor("the popup", new Condition() {
                    public boolean met() {
                        return Board.popupState == 500;
                    }
                });
                press(FIRE);
                quiet = 0;
            }
            pause(25);
        }
    }

    /**
     * Plays a Board level: closes the popups and jumps when the next row's platform is over the
     * player (miss: when it is far off), until row is reached or the run is over.
     */
    public static void climb(int row, boolean miss) throws Exception {
        // The loop stops at the row, when the phase leaves 0 and 5, or after 2 minutes. Callers
        // assert the row reached.
        long end = System.currentTimeMillis() + 120000;
        while (Board.currentRow < row && (Board.phase == 0 || Board.phase == 5) && System.currentTimeMillis() < end) {
            // Fire answers an open popup and phase 5.
            if (Board.popupState == 500 || Board.phase == 5) {
                press(FIRE);
            } else if (aligned(miss)) {
                final int before = Board.currentRow;
                press(FIRE);
                // This waits for the jump to end (the row changes, the player leaves sequence 1,
                // or the phase changes), so the next check is not made mid-jump.
                waitFor("the landing", new Condition() {
                    public boolean met() throws Exception {
                        AnimatedSprite p = (AnimatedSprite) field(Board.class, "player");
                        return Board.currentRow != before || p.lastSequence != 1 || Board.phase != 0;
                    }
                });
            }
            pause(5);
        }
    }

    // goes from the start through the trial notice, the sound question (answered no) and the
    // splash to the main menu
    public static void toMainMenu() throws Exception {
        toMainMenu("src/main/jad/DCTriangle.jad");
    }

    public static void toMainMenu(String jad) throws Exception {
        start(jad);
        // State 9 is the trial notice, screen 2 the sound question and screen 3 the main menu.
        waitForState(9);
        leftSoftKey();
        waitForScreen(2);
        rightSoftKey();
        waitForScreen(3);
    }
}
