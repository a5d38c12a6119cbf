import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The device's keys, the soft keys and the pointer: arrows move the menu focus, taps choose
 * entries and soft-key labels, a tap in a game jumps, and Exit asks before the game closes.
 */
public class KeysTest {
    private static TextRenderer screen(int id) throws Exception {
        return ((TextRenderer[]) Emulator.field(DCTriangle.class, "screens"))[id];
    }

    private static int member(Object o, String name) throws Exception {
        return ((Integer) Emulator.member(o, name)).intValue();
    }

    // the y of the middle of entry row of the text screen shown
    private static int entryY(TextRenderer w, int row) throws Exception {
        // This is paintY plus a 4 px margin plus the row's top. Scroll is not subtracted, so it
        // holds only while the list is unscrolled.
        int top = member(w, "paintY") + 4 + ((int[]) Emulator.member(w, "tops"))[row];
        return top + ((int[]) Emulator.member(w, "heights"))[row] / 2;
    }

    private static void tapEntry(TextRenderer w, int row) throws Exception {
        Emulator.tap(w.getWidth() / 2, entryY(w, row));
    }

    private static void tapSoftKey(int side) throws Exception {
        int w = Emulator.canvas.getWidth();
        // The tap lands 4 px in from the left or right edge and 3 px above the bottom, where the
        // soft-key labels are.
        Emulator.tap(side == 0 ? 4 : w - 4, Emulator.canvas.getHeight() - 3);
    }

    @Test
    public void keysSoftKeysAndTapsDriveTheGame() throws Exception {
        Emulator.toMainMenu();
        TextRenderer menu = screen(3);
        // These are the device codes of the game actions, not the digits other tests send.
        Emulator.press(Emulator.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, member(menu, "focus"));
        Emulator.press(Emulator.canvas.getKeyCode(Canvas.UP));
        assertEquals(0, member(menu, "focus"));
        // About, the last entry, by a tap; Back by a tap on its label
        tapEntry(menu, 6);
        Emulator.waitForScreen(10);
        tapSoftKey(1);
        Emulator.waitForScreen(3);
        // a tap released before the next frame still chooses
        Emulator.quickTap(menu.getWidth() / 2, entryY(menu, 6));
        Emulator.waitForScreen(10);
        tapSoftKey(1);
        Emulator.waitForScreen(3);
        // a tap on the play area of the tower jumps
        tapEntry(screen(3), 1);
        Emulator.waitFor("the tower", new Emulator.Condition() {
            public boolean met() {
                return Board.tick >= 100;
            }
        });
        Emulator.closePopups();
        Emulator.waitFor("the next platform", new Emulator.Condition() {
            public boolean met() throws Exception {
                return Emulator.aligned(false);
            }
        });
        // y 40 lies in the play area, away from the soft-key bar.
        Emulator.tap(Emulator.canvas.getWidth() / 2, 40);
        Emulator.waitFor("the jump", new Emulator.Condition() {
            public boolean met() throws Exception {
                // Either the jump has started, or it landed on row 1 before this check ran.
                return ((AnimatedSprite) Emulator.field(Board.class, "player")).lastSequence == 1 || Board.currentRow == 1;
            }
        });
        Emulator.waitFor("the landing or the fall", new Emulator.Condition() {
            public boolean met() throws Exception {
                return ((AnimatedSprite) Emulator.field(Board.class, "player")).lastSequence != 1;
            }
        });
        // the pause key's label is an image: a tap on it pauses, Menu leaves for the main menu
        Emulator.closePopups();
        tapSoftKey(1);
        Emulator.waitForScreen(5);
        tapSoftKey(1);
        Emulator.waitForScreen(3);
        // Exit asks first; No stays, Yes closes the game
        tapSoftKey(1);
        Emulator.waitForScreen(4);
        tapSoftKey(1);
        Emulator.waitForScreen(3);
        tapSoftKey(1);
        Emulator.waitForScreen(4);
        // Left is Yes.
        tapSoftKey(0);
        Emulator.waitFor("the game to close", new Emulator.Condition() {
            public boolean met() {
                return GameMidlet.getInstance().quitting;
            }
        });
    }
}
