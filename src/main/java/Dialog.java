/*
 * Declares a dialog that is positioned, sized, filled with options, items and buttons, drawn at an
 * offset, given focus and pointer input, and polled each frame for a chosen event as an int array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Dialog {
    public abstract void setPosition(int type, int align, int x);

    public abstract void setSize(int width, int height);

    public abstract void reset();

    public abstract void setButton(int action, int type);

    public abstract void addOption(String text, Image icon, int action);

    public abstract void addItem(int key, int action, String text, Image[] icon, int optionIndex);

    public abstract void paint(Graphics g, int offsetX, int offsetY);

    public abstract int[] pollEvent(int deltaTime);

    public abstract void setFocus(int x, int y);

    public abstract void addButton(int action, int type, int param);
}
