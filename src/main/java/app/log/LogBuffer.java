/*
 * Keeps recent log messages in a static 150-slot string array, skipping each call whose bit in a
 * level mask is clear. The warning, error, debug and separator methods format a message, store it
 * at the shared write position, then call advance to move and wrap that position. Warning and
 * separator entries are prefixed with the caller's file and its line number or method name, read
 * from the stack.
 */
package app.log;

import com.melrizo.camera.FlagHolder;

public class LogBuffer {


    public static boolean debugEnabled = FlagHolder.enabled;
    protected static String[] lines = new String[150];
    protected static int position = 0;
    private static final int SIZE = 150;
    private static boolean flushed = false;
    private static boolean verbose = false;
    /**
     * 23 is binary 10111, so bits 1 and 4 are set and bit 8 is clear: errors and warnings are
     * stored, while logDebug returns without storing anything.
     */
    private static byte levelMask = 23;


    public static void logWarning(String format, Object... args) {
        if ((levelMask & 4) == 0) return;
        String caller = buildCallerLocation();
        String message = caller + String.format(format, args);
        lines[position] = message;
        advance();
    }

    public static void logError(String format, Object... args) {
        if ((levelMask & 1) == 0) return;
        String message = new StringBuffer("XXXXXXXXXXXXXX").append(String.format(format, args)).toString();
        lines[position] = message;
        advance();
    }

    public static void logDebug(String format, Object... args) {
        if ((levelMask & 8) == 0) return;
        String message = "XXXXXXXXXXXXXX" + String.format(format, args);
        lines[position] = message;
        advance();
    }

    // Ring buffer: on wrap-around slot 0 holds a divider and writing resumes at slot 1.
    private static void advance() {
        if (++position == SIZE) {
            lines[0] = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
            position = 1;
        }
    }

    public static void logSeparator() {
        String tag = buildCallerTag();
        String message = new StringBuffer("============>").append(tag).toString();
        lines[position] = message;
        advance();
    }

    static String buildCallerTag() {
        // Index 2 skips this method and the log method that called it, landing on that method's
        // caller, so this only holds when called directly from a public log method.
        StackTraceElement caller = new Exception().getStackTrace()[2];
        String fileName = String.format("%-20s", caller.getFileName());
        return new StringBuffer("[").append(fileName).append(" | ").append(caller.getMethodName()).append(" ] ").toString();
    }

    static String buildCallerLocation() {
        StackTraceElement caller = new Exception().getStackTrace()[2];
        String fileName = String.format("%-20s", caller.getFileName());
        // A line number of 7 becomes "0007", and the file name is left-aligned in 20 characters,
        // so entries line up.
        String lineNum = String.format("%04d", caller.getLineNumber());
        return new StringBuffer("[").append(fileName).append(" | ").append(lineNum).append(" ] ").toString();
    }
}
