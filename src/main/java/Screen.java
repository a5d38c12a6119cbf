/*
 * Defines a game-loop screen: key and pointer input, a per-frame update returning an int,
 * painting, elapsed-time reports, and a title and numeric id.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    public abstract boolean onKey(int keyCode);

    public abstract int update(int deltaTime);

    public abstract void paint(Graphics g);

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerAction(int action, int x, int y);

    public abstract void initScreen();

    public abstract void addElapsed(int time);

    public abstract String getTitle();

    public abstract int getScreenId();
}
