import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: the one full-screen canvas with its soft-key bar, keys and pointer, the
 * string table, resources and images by id, record stores, sounds and the .jad properties.
 * Resource id N is the class-path file /r/N; the strings are the lines "id=text" of
 * /strings.txt.
 */
public final class GameResources extends Canvas {
    // the .jad attributes read as properties 10, 11 and 12
    private static final String[] propertyNames = { "Trial-Link", "Trial-Seconds", "Trial-Launches" };
    // soft keys arrive as these key codes on most phones and in MicroEmulator
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    /**
     * Means that no key is held; keyPressed then keyReleased set and clear it.
     */
    private static final int NO_KEY = Integer.MIN_VALUE;

    private static GameMidlet midlet;
    private static GameResources canvas;
    private static TrialController trial;
    private static Hashtable strings = new Hashtable();
    private static Hashtable cache = new Hashtable();
    private static Hashtable stores = new Hashtable();
    private static boolean changed;
    private static boolean active;
    private static int state;
    private static int heldKey = NO_KEY;
    private static Player player;
    private static int soundLevel;
    // button id -> label, image and role (0 select, 1 other, 2 back, 3 exit, 4 menu)
    private static String[] buttonLabels = new String[32];
    private static Image[] buttonImages = new Image[32];
    private static int[] buttonRoles = new int[32];
    // button ids shown on the left and the right of the bar, -1 for none
    private static int[] softKeys = { -1, -1 };
    private static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private GameResources() {
        // In full-screen mode the canvas covers the whole display, and paint draws the soft-key
        // bar over the game's picture.
        setFullScreenMode(true);
    }

    public static void setMidlet(GameMidlet m) {
        midlet = m;
    }

    // run once by the first frame: the canvas is shown and the trial gate is made
    public static void initialize() {
        canvas = new GameResources();
        Display.getDisplay(midlet).setCurrent(canvas);
        loadStrings();
        trial = new TrialController();
    }

    private static void loadStrings() {
        try {
            // A missing /strings.txt makes the reader throw, which is caught, and every getText
            // then returns "".
            InputStreamReader in = new InputStreamReader(GameResources.class.getResourceAsStream("/strings.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // End of input also ends a line, so a last line without a newline is still read.
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Lines without '=' or starting with it are skipped.
                    if (eq > 0) {
                        // An id that is not a number throws here and ends the whole load, keeping
                        // only the lines before it.
                        strings.put(new Integer(Integer.parseInt(s.substring(0, eq))), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
        }
    }

    public static TrialController createMenu() {
        return trial;
    }

    public static TrialController getScreenLayout() {
        return trial;
    }

    public static String getProperty(int id) {
        // Only ids 10 to 12 are valid; any other id indexes past the names.
        return midlet.getAppProperty(propertyNames[id - 10]);
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static int getSoftKeyBarHeight() {
        // Labels sit 2 pixels above the bottom, so the bar is the font height with 2 pixels on
        // either side.
        return barFont.getHeight() + 4;
    }

    public static void refresh() {
        if (state != 0) {
            canvas.repaint();
        }
    }

    // paints at once, so a change of screen shows its progress overlay before the work starts
    public static void flushScreen() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // 0 paused, 1 resumed, 2 running; nothing is repainted while paused
    public static void setState(int s) {
        state = s;
    }

    // sounds start only while the game is active
    public static void setActive(boolean a) {
        active = a;
    }

    public static void resume() {
        setActive(true);
        midlet.resetTiming();
    }

    protected void paint(Graphics g) {
        midlet.render(g);
        midlet.paintOverlay(g);
        // The game's drawing may leave a smaller clip, and the bar must be drawn over the whole
        // width.
        g.setClip(0, 0, getWidth(), getHeight());
        int top = getHeight() - getSoftKeyBarHeight();
        for (int side = 0; side < 2; side++) {
            int id = softKeys[side];
            if (id == -1) {
                continue;
            }
            int anchor = side == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;
            int x = side == 0 ? 2 : getWidth() - 2;
            if (buttonImages[id] != null) {
                g.drawImage(buttonImages[id], x, getHeight() - 2, anchor);
            } else {
                g.setFont(barFont);
                int w = barFont.stringWidth(buttonLabels[id]) + 4;
                g.setColor(0);
                // The black box is the text width plus 2 pixels on each side, flush with that
                // screen edge.
                g.fillRect(side == 0 ? 0 : getWidth() - w, top, w, getSoftKeyBarHeight());
                g.setColor(0xFFFFFF);
                g.drawString(buttonLabels[id], x, getHeight() - 2, anchor);
            }
        }
    }

    public static void defineButton(int id, int textId, Image image, int role) {
        buttonLabels[id] = getText(textId);
        buttonImages[id] = image;
        buttonRoles[id] = role;
    }

    // select and other keys go to the left of the bar, back, exit and menu to the right: the
    // role places a key, since the game passes side 0 for both keys of a screen
    public static void setSoftKey(int id, int side) {
        // The side argument is not read. A second button with a role on the same side replaces the
        // first.
        softKeys[buttonRoles[id] <= 1 ? 0 : 1] = id;
        refresh();
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    // the role of a button id, -1 for an unknown id
    public static int getSoftKeyRole(int id) {
        if (id < 0 || id >= buttonLabels.length || buttonLabels[id] == null) {
            return -1;
        }
        return buttonRoles[id];
    }

    // arrows and fire become the digit keys the game tests; other codes are returned as they are
    public static int getGameKey(int keyCode) {
        // Digits keep their code, whatever game action the phone gives them.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        int action = 0;
        try {
            // getGameAction throws for a code the phone does not know; action then stays 0 and the
            // code is returned as is.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return Canvas.KEY_NUM2;
            case DOWN:
                return Canvas.KEY_NUM8;
            case LEFT:
                return Canvas.KEY_NUM4;
            case RIGHT:
                return Canvas.KEY_NUM6;
            case FIRE:
                return Canvas.KEY_NUM5;
        }
        return keyCode;
    }

    // forgets the key held down and the soft keys, which the next screen sets anew
    public static void resetKeys() {
        heldKey = NO_KEY;
        clearSoftKeys();
    }

    protected void keyPressed(int keyCode) {
        // A soft key is sent as its button id with type 3 and is never held. A soft key with no
        // button does nothing.
        int side = keyCode == LEFT_SOFT_KEY ? 0 : keyCode == RIGHT_SOFT_KEY ? 1 : -1;
        if (side != -1) {
            if (softKeys[side] != -1) {
                midlet.onKeyEvent(softKeys[side], 3);
            }
            return;
        }
        // Only the last key pressed is held, so releasing any other key sends nothing.
        heldKey = keyCode;
        midlet.onKeyEvent(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        // After resetKeys, the release of a key pressed on the previous screen is not passed on.
        if (keyCode == heldKey) {
            heldKey = NO_KEY;
            midlet.onKeyEvent(keyCode, 1);
        }
    }

    protected void keyRepeated(int keyCode) {
        midlet.onKeyEvent(keyCode, 2);
    }

    // a tap on a soft-key label of the bar is that soft key
    protected void pointerPressed(int x, int y) {
        // The half of the screen picks the side. A tap in the bar where that side has no key goes
        // to the game as a plain press.
        int side = x < getWidth() / 2 ? 0 : 1;
        if (y >= getHeight() - getSoftKeyBarHeight() && softKeys[side] != -1) {
            midlet.onKeyEvent(softKeys[side], 3);
            return;
        }
        midlet.onPointerEvent(x, y, 0);
    }

    protected void pointerReleased(int x, int y) {
        midlet.onPointerEvent(x, y, 1);
    }

    protected void pointerDragged(int x, int y) {
        midlet.onPointerEvent(x, y, 2);
    }

    public static String getText(int id) {
        String s = (String) strings.get(new Integer(id));
        // An unknown id gives "", never null.
        return s == null ? "" : s;
    }

    // fills the placeholders {0}, {1}, ... with values
    public static String formatString(String text, String[] values) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            // A '{' with no '}' after it ends the scan, and the rest is copied as it is.
            int open = text.indexOf('{', i);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            if (close < 0) {
                break;
            }
            out.append(text.substring(i, open));
            // The text between the braces must be a number below values.length, or this throws.
            // For example, "{0} of {1}" with {"3", "5"} gives "3 of 5".
            int n = Integer.parseInt(text.substring(open + 1, close));
            out.append(values[n]);
            i = close + 1;
        }
        out.append(text.substring(i));
        return out.toString();
    }

    // the bytes of resource id, kept until flushCache
    public static byte[] loadResource(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        // Every caller gets the same cached array for an id.
        if (data == null) {
            try {
                InputStream in = GameResources.class.getResourceAsStream("/r/" + id);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                data = out.toByteArray();
                cache.put(key, data);
            } catch (Exception e) {
                // A missing resource also ends here, as the null stream throws on read.
                return null;
            }
        }
        return data;
    }

    public static void flushCache() {
        cache.clear();
    }

    public static Image getImage(int id) {
        byte[] data = loadResource(id);
        // id must name an existing resource, because loadResource gives null for a missing one.
        return Image.createImage(data, 0, data.length);
    }

    private static RecordStore openStore(String name, boolean create) throws Exception {
        RecordStore rs = (RecordStore) stores.get(name);
        if (rs == null) {
            // The open store is kept by name and reused until closeStores. With create false, a
            // missing store throws, which loadRecord turns into null.
            rs = RecordStore.openRecordStore(name, create);
            stores.put(name, rs);
        }
        return rs;
    }

    // the first record of the store, or null when there is none
    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = openStore(name, false);
            // The first record added to a store gets id 1.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes data as the store's first record when the changed flag is set or force is not 0,
     * and clears the flag; null deletes the store.
     */
    public static void saveRecord(String name, byte[] data, int force) {
        try {
            if (data == null) {
                // A store still open cannot be deleted, so all stores are closed first.
                closeStores();
                RecordStore.deleteRecordStore(name);
            } else if (changed || force != 0) {
                // The flag is cleared before writing, so a write that fails is not tried again
                // until the flag is set anew.
                changed = false;
                RecordStore rs = openStore(name, true);
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void setChanged(boolean c) {
        changed = c;
    }

    private static void closeStores() {
        for (Enumeration e = stores.elements(); e.hasMoreElements();) {
            // Each close has its own catch, so one failure still lets the others close.
            try {
                ((RecordStore) e.nextElement()).closeRecordStore();
            } catch (Exception ex) {
            }
        }
        stores.clear();
    }

    // the open record stores are closed, which commits them, whenever the game is paused
    public static void saveState() {
        closeStores();
    }

    public static void release() {
        closeStores();
        flushCache();
    }

    // a WAV resource played loops times (-1 for ever) at the sound level; a phone without sound
    // just stays silent
    public static void loadSound(int id, int loops) {
        stopAll();
        // The old sound is stopped even when the new one is not played.
        if (!active || soundLevel == 0) {
            return;
        }
        try {
            // Throwable also covers a missing resource, which gives a null array here.
            player = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/x-wav");
            player.setLoopCount(loops);
            player.realize();
            // The volume is set after realize, as the volume control is taken from the realized
            // player.
            setVolume();
            player.start();
        } catch (Throwable t) {
            player = null;
        }
    }

    public static void startSound() {
        try {
            if (player != null && active) {
                // Restarts the player that stopStrnd...
                player.start();
            }
        } catch (Throwable t) {
        }
    }

    public static void stopSound() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable t) {
        }
    }

    public static void stopAll() {
        stopSound();
        if (player != null) {
            // close frees the player, so loadSound must create a new one.
            player.close();
            player = null;
        }
    }

    // levels 0 (off) to 3
    public static void setSoundLevel(int level) {
        soundLevel = level;
        if (level == 0) {
            stopAll();
        } else {
            setVolume();
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    private static void setVolume() {
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // Levels 1 to 3 give 33, 66 and 99 on the 0 to 100 volume scale.
                volume.setLevel(soundLevel * 33);
            }
        }
    }
}
