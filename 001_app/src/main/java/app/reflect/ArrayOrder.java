package app.reflect;

import app.graph.DataProvider;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorting of element arrays.
 */
public final class ArrayOrder {
    private ArrayOrder() {}

    /** Stable sort. */
    public static void sort(Object[] a, Comparator c) {
        Arrays.sort(a, c);
    }

    /** Orders elements by the Comparable values the provider gives them. */
    public static Comparator createComparator(final DataProvider provider) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                return ((Comparable) provider.get(a)).compareTo(provider.get(b));
            }
        };
    }
}
