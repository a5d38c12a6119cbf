/*
 * Holds static logging settings: a five-slot line buffer with a count, the last message and tag,
 * an enable flag, timing values and a small monospace font. The shown code reads none of them.
 */
import javax.microedition.lcdui.Font;

public class ErrorLog {
    private static String[] logLines = new String[5];
    private static int logCount = 0;
    private static String lastMessage = "";
    private static String lastTag = "";
    private static boolean logEnabled = false;
    private static long startTime = 0;
    private static long flushInterval = 10000;
    private static Font logFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int logLevel = 0;

    // Does nothing.
    public static void logError(Throwable t, String message) {
    }
}
