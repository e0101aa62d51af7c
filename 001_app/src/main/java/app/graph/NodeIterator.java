package app.graph;

/**
 * Cursor over nodes.
 */
public interface NodeIterator {
    boolean ok();

    Vertex node();

    void next();
}
