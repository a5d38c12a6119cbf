import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AnimatedSprite's rules: frame timing, the frame rectangles, and the PNG it writes for indexed
 * pictures.
 */
public class SpriteTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /*
     * One sequence of three frames lasting 100, 50 and 200. Frame 0 (offset 11) has one rect of
     * type 2, frame 1 (offset 18) two of type 2, frame 2 shares frame 0's data (bit 15).
     */
    private static AnimatedSprite sprite(boolean loop) {
        // After the frame count at index 4 come (offset, duration) pairs. A frame's data is its
        // rect count, then a type and four values for each rect.
        short[] data = { 0, 0, 10, 10, 3, 11, 100, 18, 50, (short) (11 | 0x8000), 200,
                1, 2, 1, 2, 3, 4, 0,
                2, 2, 5, 6, 7, 8, 2, 9, 10, 11, 12, 0 };
        return new AnimatedSprite(new short[][] { data }, loop);
    }

    @Test
    public void aLoopingSequenceSkipsFramesAndWrapsKeepingTheSpareTime() {
        AnimatedSprite s = sprite(true);
        // Frame 0 lasts 100, so 20 of the 120 carry into frame 1.
        s.advance(120);
        assertEquals(1, s.getFrame());
        assertEquals(20, s.elapsed);
        // The offset comes from frame 1's pair.
        assertEquals(18, s.getFrameOffset());
        // 20 + 240 = 260: frame 1 uses 50 and frame 2 uses 200, and the spare 10 carries into
        // frame 0 after the wrap.
        s.advance(240);
        assertEquals(0, s.getFrame());
        assertEquals(10, s.elapsed);
        assertFalse(s.isFinished());
    }

    @Test
    public void aSequenceThatDoesNotLoopStopsOnItsLastFrame() {
        AnimatedSprite s = sprite(false);
        // 400 is more than the 350 the three frames last.
        s.advance(400);
        assertEquals(2, s.getFrame());
        assertTrue(s.isFinished());
        // Frame 2's offset is read with bit 15 masked off.
        assertEquals(11, s.getFrameOffset());
        s.advance(1000);
        assertEquals(2, s.getFrame());
        // Setting a sequence again clears the finished flag.
        s.setSequence(0, false);
        assertFalse(s.isFinished());
    }

    @Test
    public void aFrameRectIsTheFirstOfItsTypeInTheCurrentFrame() {
        AnimatedSprite s = sprite(true);
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, s.findFrameRect(2));
        s.setFrame(1);
        assertArrayEquals(new int[] { 5, 6, 7, 8 }, s.findFrameRect(2));
        // No rect of type 5 in this frame.
        assertNull(s.findFrameRect(5));
    }

    private static final int[] PALETTE = { 0x000000FF, 0xFF0000FF, 0x00FF00FF, 0x0000FFFF };

    // what getRGB gives for palette entry i: entry 0 is clear
    private static int argb(int i) {
        // The palette is RGBA and getRGB gives ARGB: 0xFF0000FF reads as 0xFFFF0000.
        return i == 0 ? 0 : 0xFF000000 | PALETTE[i] >>> 8;
    }

    // a picture whose pixel n is palette entry n % 4, after a 12-byte header as in the game's
    // picture resources
    private static Image png(int width, int height) {
        byte[] data = new byte[12 + width * height];
        for (int i = 0; i < width * height; i++) {
            data[12 + i] = (byte) (i % 4);
        }
        // The pixels start after the 12-byte header.
        byte[] png = AnimatedSprite.encodePng(PALETTE, data, width, height, -1, 12, 0, 1);
        return Image.createImage(png, 0, png.length);
    }

    @Test
    public void anEncodedPictureShowsItsPaletteWithEntryZeroClear() {
        Image image = png(3, 2);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        for (int i = 0; i < 6; i++) {
            assertEquals(argb(i % 4), rgb[i]);
        }
    }

    @Test
    public void aPictureLargerThanOneStoredBlockDecodes() {
        // lines of 255 pixels take 256 bytes, 255 lines a block: 300 lines need two blocks,
        // 510 lines fill two exactly
        int[] heights = { 300, 510 };
        for (int k = 0; k < heights.length; k++) {
            int h = heights[k];
            Image image = png(255, h);
            assertEquals(h, image.getHeight());
            int[] rgb = new int[255];
            // Reads the last line, which is the one a lost or short final block would break.
            image.getRGB(rgb, 0, 255, 0, h - 1, 255, 1);
            for (int x = 0; x < 255; x++) {
                assertEquals(argb(((h - 1) * 255 + x) % 4), rgb[x]);
            }
        }
    }

    @Test
    public void aTriangleShowsItsPartInsideTheClip() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        // the top vertex lies in the clip, the other two below it
        g.setClip(0, 0, 20, 10);
        AnimatedSprite.fillTriangle(g, 2, 2, 18, 14, 2, 18);
        int[] rgb = new int[1];
        // (4, 6) is inside both the triangle and the clip.
        image.getRGB(rgb, 0, 1, 4, 6, 1, 1);
        assertEquals(0xFF000000, rgb[0]);
        // (4, 12) is inside the triangle but below the clip, so it keeps the new image's white.
        image.getRGB(rgb, 0, 1, 4, 12, 1, 1);
        assertEquals(0xFFFFFFFF, rgb[0]);
    }
}
