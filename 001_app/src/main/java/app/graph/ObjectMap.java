package app.graph;

/**
 * Element-keyed data that can be written.
 */
public interface ObjectMap extends DataProvider {
    void set(Object key, Object value);

    void setBool(Object key, boolean value);

    void setInt(Object key, int value);

    void setDouble(Object key, double value);
}
