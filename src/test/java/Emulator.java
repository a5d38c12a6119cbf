import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts DCTriangle from its .jad in MicroEmulator's headless device, with no record stores
 * left from an earlier run (the build points user.home into target/), and plays it through the
 * canvas as a player would: keys, soft keys and taps.
 */
public class Emulator {
    public static final int FIRE = Canvas.KEY_NUM5;
    public static GameResources canvas;

    public static void start() throws Exception {
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (stores.getPath().indexOf("target") >= 0) {
            delete(stores);
        }
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/DCTriangle.jad", "DCTriangle" });
        waitFor("the canvas", new Condition() {
            public boolean met() {
                return GameMidlet.getInstance() != null
                        && Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof GameResources;
            }
        });
        canvas = (GameResources) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
    }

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

    public static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void pause(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    // a key pressed and released, with a few frames in between so each is seen
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        pause(120);
        canvas.keyReleased(keyCode);
        pause(120);
    }

    public static void leftSoftKey() throws InterruptedException {
        press(-6);
    }

    public static void rightSoftKey() throws InterruptedException {
        press(-7);
    }

    public static void tap(int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        pause(120);
        canvas.pointerReleased(x, y);
        pause(120);
    }

    // the label of the soft key on side 0 (left) or 1 (right), null when there is none
    public static String softKeyLabel(int side) throws Exception {
        int id = ((int[]) field(GameResources.class, "softKeys"))[side];
        return id == -1 ? null : ((String[]) field(GameResources.class, "buttonLabels"))[id];
    }

    public static Image screenshot() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = image.getGraphics();
        synchronized (canvas) {
            canvas.paint(g);
        }
        return image;
    }

    // goes from the start through the trial notice, the sound question (answered no) and the
    // splash to the main menu
    public static void toMainMenu() throws Exception {
        start();
        waitForState(9);
        leftSoftKey();
        waitForScreen(2);
        rightSoftKey();
        waitForScreen(3);
    }
}
