/*
 * Computes layout from the screen size at class load and runs a frame-driven splash animation that
 * slides an icon left into place over a background image. Callers must set imgSplashBg and
 * imgSplashIcon, then call drawSplash once per frame; it advances animState, and after 100 resting
 * frames it frees both images and sets animState to -1. Helpers pick a system font size near a
 * target height and draw a sub-rectangle of an image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenLayout {

    public static boolean purchased = false;

    public static int selectedIndex = -1;

    /**
     * Trial notice text, one string per display line; nothing in this class reads it.
     */
    public static final String[] trialMessages = {
        "本游戏为试玩版游戏",
        "试玩后可自行选择",
        "购买该游戏。",
        "您尚未购买。",
        "购买一次，付款6元。",
        "(无月租，不含通信费，",
        "需发送3条短信)",
        "即可获得完整版游戏。",
        "永久使用，",
        "不再收取任何费用。",
        "如有任何疑问，",
        "请与Example客服联系，",
        "电话：010-12345678",
        "邮箱：sms@support.example"
    };

    // 购买成功提示信息
    public static final String[] thanksMessages = {
        "感谢您的购买！",
        "本游戏已转为完整版游戏",
        "可永久使用，",
        "不再收取任何费用。",
        "如有任何疑问，",
        "请与Example客服联系，",
        "电话：010-12345678",
        "邮箱：sms@support.example"
    };

    public static int tick = 0;

    public static int pendingAction = 0;

    public static boolean soundEnabled = true;

    public static int savedFlags = 0;

    // 屏幕宽高
    public static final int screenWidth = GameResources.getScreenWidth();
    /**
     * Static initializers run in textual order, so every layout constant below depends on these
     * two values being declared first, and none change after class load.
     */
    public static final int screenHeight = GameResources.getScreenHeight();

    // 是否是小屏幕
    public static final boolean isSmallScreen = screenWidth == 128;

    // 普通框的宽度和高度
    public static final int panelHeight = isSmallScreen ? 52 : 77;
    public static final int panelWidth = isSmallScreen ? 79 : 116;

    // 图标框的宽度和高度
    public static final int iconWidth = isSmallScreen ? 47 : 61;
    public static final int iconHeight = isSmallScreen ? 37 : 54;

    /**
     * The start positions below follow from these sizes. For example, on a 240x320 screen centerX
     * = (240 - 116) >> 1 = 62, rowGap = (320 - 77 - 64) / 3 = 59, topY = 59 * 2 + 77 = 195 and
     * iconY = 195 + (77 - 54) / 2 = 206. Widths other than 128, 176, 208, 240 and 320 give leftX,
     * iconX and stepX of 0.
     */
    public static final int borderWidth = isSmallScreen ? 64 : 97;

    // 普通框的起始X坐标
    public static final int centerX = (screenWidth - panelWidth) >> 1;
    // 普通框的起始Y坐标
    public static final int rowGap = (screenHeight - panelHeight - (isSmallScreen ? 50 : 64)) / 3;

    // 图标框的起始X坐标
    public static final int leftX = screenWidth == 128 ? 6 : (screenWidth == 176 ? 5 : (screenWidth == 208 ? 21 : (screenWidth == 240 ? 27 : (screenWidth == 320 ? 67 : 0))));
    // 图标框的起始Y坐标
    public static final int topY = rowGap * 2 + panelHeight;

    // 目标图标的X坐标
    public static final int iconX = screenWidth == 128 ? 60 : (screenWidth == 176 ? 75 : (screenWidth == 208 ? 91 : (screenWidth == 240 ? 117 : (screenWidth == 320 ? 157 : 0))));

    // 目标图标的Y坐标
    public static final int iconY = topY + (panelHeight - iconHeight) / 2;

    // 步长
    public static final int stepX = screenWidth == 128 ? 14 : (screenWidth == 176 ? 16 : (screenWidth == 208 ? 16 : (screenWidth == 240 ? 25 : (screenWidth == 320 ? 33 : 0))));

    // 0-初始 1-图标移动中 2-图标已到达 -1 动画结束
    public static int animState = 0;

    // 图标偏移量
    public static int animOffset;

    // 帧数
    public static int animFrames = 0;


    /**
     * Uses the system font size whose height is nearest 18 pixels; lineHeight adds 2 pixels of
     * spacing.
     */
    public static Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, pickFontSize(18));
    public static int lineHeight = baseFont.getHeight() + 2;
    public static int padding = 2;
    public static int stepSize = 1;
    public static int menuIndex = 0;
    public static Image imgFrame = null;
    public static Image imgButton = null;
    public static Image imgCursor = null;
    public static Image imgArrow = null;

    public static Image imgSplashBg = null;
    public static Image imgSplashIcon = null;

    public static Vector dialogQueue = null;

    private String titleText = "";
    private String messageText = "";


    // 返回高度最接近 desired 的字体尺寸
    public static int pickFontSize(int desired) {
        int[] sizes = new int[3];
        sizes[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        sizes[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        sizes[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        // If every height is 100 or more pixels from desired, bestIdx stays -1 and the final
        // mapping falls through to SIZE_LARGE.
        int minDiff = 100;
        int bestIdx = -1;

        for (int i = 0; i < 3; i++) {
            // Strict less-than keeps the smaller size on a tie. For example, heights 12, 16 and 20
            // with desired 18 give differences 6, 2 and 2, so MEDIUM wins.
            if (Math.abs(sizes[i] - desired) < minDiff) {
                bestIdx = i;
                minDiff = Math.abs(sizes[i] - desired);
            }
        }


        return bestIdx == 0 ? Font.SIZE_SMALL : bestIdx == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
    }


    /**
     * Shows the width-by-height region of img starting at (srcX, srcY) at (x, y) by clipping to
     * the destination and offsetting the whole image. The clip is then reset to the full screen,
     * not to the caller's previous clip.
     */
    public static void drawImageClipped(Image img, int x, int y, int srcX, int srcY, int width, int height, Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    static public void drawSplash(Graphics g) {
        fillScreen(0xFFFFFF, g);
        drawImageClipped(imgSplashBg, centerX, rowGap, 0, 0, panelWidth, panelHeight, g);
        // Columns 0 to panelWidth of the background go to the centered panel, and the next
        // iconWidth columns go to the lower-left frame.
        drawImageClipped(imgSplashBg, leftX, topY, panelWidth, 0, iconWidth, panelHeight, g);
        switch (animState) {
            // States 0 and 10 each last one frame without the icon; 10 sets the start offset.
            case 10:
                animOffset = 5;
                animState = 1;

                break;
            case 0:
                animState = 10;

                break;

            case 1:
                // The icon moves one stepX left per frame. On a 240-wide screen it is drawn at 117
                // + 5 * 25 = 242, then 217, down to 117: six frames in all.
                g.drawImage(imgSplashIcon, iconX + animOffset * stepX, iconY, Graphics.TOP | Graphics.LEFT);
                animOffset--;
                if (animOffset < 0) {
                    animState = 20;

                }
                break;
            case 20:
                g.drawImage(imgSplashIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                animState = 2;

                break;
            case 2:
                g.drawImage(imgSplashIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                animFrames++;
                // animFrames is not reset in this class. Reaching 100 drops both images for
                // garbage collection and ends the animation.
                if (animFrames == 100) {
                    imgSplashBg = null;
                    imgSplashIcon = null;
                    System.gc();
                    animState = -1;
                }

                break;
        }
    }

    static public void fillScreen(int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
}
