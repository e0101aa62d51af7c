package app.ui;

import java.util.Map;

/**
 * Properties read and written as a tree of nested maps under a dotted prefix.
 */
interface PropertiesSource {
    Map getPropertiesByPrefix(String prefix);

    void storeProperties(String name, Map map);
}
