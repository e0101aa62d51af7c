package app.reflect;

/**
 * Number comparisons.
 */
public final class Numbers {
    private Numbers() {}

    /** Marker for objects that carry an order. */
    public interface Ordering {
    }

    public static int compare(double a, double b) {
        return a < b ? -1 : a > b ? 1 : 0;
    }

    public static int compare(long a, long b) {
        return a < b ? -1 : a > b ? 1 : 0;
    }
}
