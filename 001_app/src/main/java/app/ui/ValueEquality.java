package app.ui;

/**
 * Null-safe value comparison.
 */
final class ValueEquality {
    private ValueEquality() {}

    static Boolean valueOf(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    /** True unless both are null or a equals b. */
    static boolean differs(Object a, Object b) {
        return !(a == b || a != null && a.equals(b));
    }
}
