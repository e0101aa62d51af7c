package app.graph;

/**
 * Read side of element-keyed data: a data provider.
 */
public interface DataProvider {
    Object get(Object key);

    boolean getBool(Object key);

    int getInt(Object key);

    double getDouble(Object key);
}
