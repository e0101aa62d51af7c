/*
 * Adapts java.util maps and int arrays to the graph's data-provider and map types. The Map-taking
 * factories keep a reference to the caller's map instead of copying it, so writes through either
 * side show in both. Typed getters box and unbox through the stored objects.
 */
package app.reflect;

import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.ObjectMap;
import app.graph.Vertex;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Element-keyed maps over java.util maps and arrays.
 */
public final class MapUtil {
    private MapUtil() {}

    /** A map over the given java.util.Map; missing entries read as null, false or 0. */
    static final class MapBacked extends AbstractValueAccessor {
        private final Map map;

        MapBacked(Map map) {
            this.map = map;
        }

        public void set(Object key, Object value) {
            map.put(key, value);
        }

        public Object get(Object key) {
            return map.get(key);
        }

        public void setBool(Object key, boolean value) {
            map.put(key, Boolean.valueOf(value));
        }

        public boolean getBool(Object key) {
            Object value = map.get(key);
            // A missing key reads as false; a stored value that is not a Boolean throws
            // ClassCastException.
            return value != null && ((Boolean) value).booleanValue();
        }

        public void setDouble(Object key, double value) {
            map.put(key, Double.valueOf(value));
        }

        public double getDouble(Object key) {
            Object value = map.get(key);
            // Any Number works here, so after setInt(k, 3) this returns 3.0; a missing key gives
            // 0.
            return value == null ? 0 : ((Number) value).doubleValue();
        }

        public void setInt(Object key, int value) {
            map.put(key, Integer.valueOf(value));
        }

        public int getInt(Object key) {
            Object value = map.get(key);
            return value == null ? 0 : ((Number) value).intValue();
        }
    }

    /** A map keyed by element identity, as the graph's node and edge maps are. */
    public static AbstractValueAccessor createIdentityMap() {
        // Identity keys keep distinct but equal elements apart.
        return new MapBacked(new IdentityHashMap());
    }

    public static EdgeMap createEdgeMap(Map m) {
        return new MapBacked(m);
    }

    public static ObjectMap createMap(Map m) {
        return new MapBacked(m);
    }

    public static DataProvider fromMap(Map m) {
        return new MapBacked(m);
    }

    /** Int values of nodes, kept in an array at each node's index. */
    public static NodeMap fromIntArray(final int[] values) {
        return new AbstractValueAccessor() {
            public int getInt(Object key) {
                // The key must be a Vertex whose index lies within the array, or a cast or index
                // exception follows.
                return values[((Vertex) key).index()];
            }

            public void setInt(Object key, int value) {
                values[((Vertex) key).index()] = value;
            }

            public Object get(Object key) {
                // Boxes the current array slot, so the result follows later setInt calls.
                return Integer.valueOf(getInt(key));
            }
        };
    }
}
