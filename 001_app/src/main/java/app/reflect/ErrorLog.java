/*
 * Prints messages to standard error; the one-argument log always prints, the others only when
 * their level is at most the shared mutable threshold.
 */
package app.reflect;

/**
 * Messages to standard error, at or below a level threshold.
 */
public final class ErrorLog {
    public static int threshold = 1;

    private ErrorLog() {}

    public static void log(Object message) {
        System.err.println(message);
    }

    public static void log(int level, String message) {
        if (level <= threshold)
            System.err.println(message);
    }

    public static void log(Object source, int level, String message) {
        if (level <= threshold)
            System.err.println(source + ": " + message);
    }
}
