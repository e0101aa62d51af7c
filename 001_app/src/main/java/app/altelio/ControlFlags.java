package app.altelio;

/**
 * Switches of alternative code paths in the configurators; both stay false.
 */
final class ControlFlags {
    static boolean flagP;
    static boolean flagO;

    private ControlFlags() {}
}
