package app.reflect;

/**
 * Global switches read by the reflection helpers; the defaults are the normal mode.
 */
public final class RuntimeFlags {
    public static int mode;
    public static boolean debug;

    private RuntimeFlags() {}
}
