package app.graphml.creation;

/**
 * Switches read by the GraphML handlers; zero is the normal mode.
 */
public final class ControlFlags {
    public static int flagA;
    public static int flagB;

    private ControlFlags() {}
}
