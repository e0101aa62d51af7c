/*
 * Holds one key-element attribute as a name, namespace and value, each fixed when it is built and
 * read back through the getters.
 */
package app.io.graphml.output;

/**
 * An attribute of a key element.
 */
public class Attribute {
    private final String name;
    private final String namespace;
    private final String value;

    /**
     * Any argument may be null; nothing is checked here.
     */
    public Attribute(String name, String namespace, String value) {
        this.name = name;
        this.namespace = namespace;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getValue() {
        return value;
    }
}
