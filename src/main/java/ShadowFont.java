/*
 * Draws text with an LCDUI Font in one color, with an optional one-pixel outline in a second
 * color. When the outline is on, each draw stamps the glyphs four times, shifted up, left, right
 * and down, in the shadow color. It then draws them once in the text color on top. getLineHeight
 * adds the outline's extra row above and below.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShadowFont {
	private Font font;
	private int color, shadowColor;
	private boolean shadow;

	public ShadowFont(Font font, int textColor, int shadowColor, boolean shadow) {
		this.color = textColor;
		this.shadowColor = shadowColor;
		this.shadow = shadow;
		this.font = font;
	}

	public final int getTextWidth(String text) {
		return font.stringWidth(text);
	}

	public int getCharWidth(char c) {
		return font.charWidth(c);
	}

	public final int getLineHeight() {
		// The outline adds one pixel above and one below the font height.
		if (shadow)
			return font.getHeight() + 2;
		else
			return font.getHeight();
	}

	public void drawText(final Graphics g, final String text, int x, int y,
			int anchor) {
		g.setFont(font);
		if (shadow) {
			// keep the outline inside the anchored area
			if ((anchor & Graphics.TOP) != 0)
				y += 1;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= 1;
			// Example: a TOP anchor at y = 10 moves to 11, so the upward copy lands at 10 and
			// stays inside the requested top edge.
			g.setColor(shadowColor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		// The text color is drawn last so it covers the middle of the four shifted copies.
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public void drawChar(final Graphics g, final char text, int x, int y,
			int anchor) {
		g.setFont(font);
		if (shadow) {
			// keep the outline inside the anchored area
			if ((anchor & Graphics.TOP) != 0)
				y += 1;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= 1;
			// Same outline order as drawText, so single characters match strings drawn with this
			// font.
			g.setColor(shadowColor);
			g.drawChar(text, x, y - 1, anchor);
			g.drawChar(text, x - 1, y, anchor);
			g.drawChar(text, x + 1, y, anchor);
			g.drawChar(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawChar(text, x, y, anchor);
	}
}
