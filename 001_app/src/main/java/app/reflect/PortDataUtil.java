package app.reflect;

import app.graph.Edge;
import app.graph.DataProvider;

/**
 * Data providers built from a constant or from the ends of edges.
 */
public final class PortDataUtil {
    private PortDataUtil() {}

    /** A provider that gives the same value for every key. */
    public static DataProvider of(final Object value) {
        return new AbstractValueAccessor() {
            public Object get(Object key) {
                return value;
            }
        };
    }

    /** An edge provider: true where the node provider holds true for the edge's source. */
    public static DataProvider sourceFilter(final DataProvider nodeSelection) {
        return new AbstractValueAccessor() {
            public boolean getBool(Object key) {
                return nodeSelection.getBool(((Edge) key).source());
            }
        };
    }

    /** An edge provider: true where the node provider holds true for the edge's target. */
    public static DataProvider targetFilter(final DataProvider nodeSelection) {
        return new AbstractValueAccessor() {
            public boolean getBool(Object key) {
                return nodeSelection.getBool(((Edge) key).target());
            }
        };
    }
}
