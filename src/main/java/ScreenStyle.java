import javax.microedition.lcdui.Image;

/**
 * A menu item's icon style: one image per state (normal, focused, pressed), drawn left of the
 * item's text. Every caller passes false as the flag, which no drawing reads.
 */
public class ScreenStyle {
    public Image[] images;

    public ScreenStyle(Image[] images, boolean flag) {
        this.images = images;
    }

    // one image per id, each an image header read by AnimatedSprite
    public static Image[] loadImages(int[] ids) {
        // The array has a slot for each id, in the same order. Empty ids give an empty array.
        Image[] images = new Image[ids.length];
        for (int i = ids.length; --i >= 0;) {
            images[i] = AnimatedSprite.loadSpriteImage(ids[i]);
        }
        return images;
    }
}
