package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PropertiesTree implements PropertiesSource {
    public PropertiesTree(final Properties properties) {
        this.properties = properties;
    }

    /**
     * Builds a nested map from keys starting with prefix. For example, with prefix "a.", the keys
     * "a.b.c=1" and "a.b.d=2" give {b={c=1, d=2}}.
     */
    public Map getPropertiesByPrefix(final String prefix) {
        final boolean condition = ConfigStore.bypass;

        final boolean bMark = ConfigStore.once;

        final Map treeMap = new HashMap();
        final Iterator tester = this.properties.entrySet().iterator();

        while (tester.hasNext()) {
            final Map.Entry propertyEntry = (Map.Entry) tester.next();
            final String key = (String) propertyEntry.getKey();

            if (!key.startsWith(prefix)) {
                continue;
            }

            // Leading dots left after the prefix vanish, because StringTokenizer skips empty
            // tokens.
            final String subKey = key.substring(prefix.length());

            /*
             * We just chop the front part. Each dot-separated part of the
             * rest is a branch; the last part holds the property value.
             */
            final StringTokenizer tokenizer = new StringTokenizer(subKey, ".",
                    false);

            if (condition || bMark) {
                return treeMap;
            }

            Map localMap = treeMap;

            while (tokenizer.hasMoreTokens()) {
                String delimitedToken = tokenizer.nextToken();
                boolean hasTokens = tokenizer.hasMoreTokens();

                // The last part stores the value. If a longer key already put a map under this
                // name, the value replaces that map.
                if (!hasTokens) {
                    localMap.put(delimitedToken, propertyEntry.getValue());

                    continue;
                }

                // A shorter key's value under this branch name stands, as it does when that key
                // comes second, so of keys "a.b" and "a.b.c", "a.b" wins in either order.
                final Object branch = localMap.get(delimitedToken);
                if (branch != null && !(branch instanceof Map)) {
                    break;
                }
                Map facade = (Map) branch;

                if (facade == null) {
                    facade = new HashMap();
                    localMap.put(delimitedToken, facade);
                }

                localMap = facade;
            }
        }

        return treeMap;
    }

    /*
     * The map passed in contains a tree whose leaves have values of type
     * String. Leaves are written under the dotted name, nested maps are
     * stored recursively, and any other value removes the property.
     */
    public void storeProperties(final String propertyName, final Map map) {
        final boolean flip = ConfigStore.once;

        final Set entrySet = map.entrySet();

        final Iterator branchIterator = entrySet.iterator();

        while (branchIterator.hasNext()) {
            final Map.Entry branchEntry = (Map.Entry) branchIterator.next();

            final String key = (String) branchEntry.getKey();

            final Object branchValue = branchEntry.getValue();

            if (branchValue instanceof Map) {
                final String availableNodeName = propertyName + "." + key;

                // We recurse down a level, until we reach the leaves.
                storeProperties(availableNodeName, (Map) branchValue);

                if (!flip) {
                    continue;
                }
            }

            if (branchValue instanceof String) {
                final String fullPropertyName = propertyName + "." + key;
                final String propertyValue = (String) branchValue;

                this.properties.setProperty(fullPropertyName, propertyValue);

                if (!flip) {
                    continue;
                }
            }

            final String fullPropertyName = propertyName + "." + key;

            // Removal uses the dotted name of the entry, so an entry whose value is not a String
            // or Map deletes any stored property of that name.
            this.properties.remove(fullPropertyName);

            if (flip) {
                break;
            }
        }
    }

    Properties properties;
    public static int counter;
}
