/*
 * Gives do-nothing defaults for keyed object, boolean, double and int access under NodeMap and
 * EdgeMap: setters drop the value and getters return null, false or zero, so a subclass overrides
 * only the accessors it needs.
 */
package app.reflect;

import app.graph.EdgeMap;
import app.graph.NodeMap;

public abstract class AbstractValueAccessor implements NodeMap, EdgeMap {

    public void set(Object key, Object value) { }

    public Object get(Object key) {
        return null;
    }

    public void setBool(Object key, boolean value) { }

    public boolean getBool(Object key) {
        return false;
    }

    public void setDouble(Object key, double value) { }

    public double getDouble(Object key) {
        return 0;
    }

    public void setInt(Object key, int value) { }

    public int getInt(Object key) {
        return 0;
    }

    public static int accessFlags;
}
