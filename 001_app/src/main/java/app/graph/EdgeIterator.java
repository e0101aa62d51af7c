package app.graph;

/**
 * Cursor over nodes.
 */
public interface EdgeIterator {
    boolean ok();

    Vertex node();

    void next();
}
