/*
 * Holds vertices in a CellList and gives a snapshot cursor over them.
 */
package app.graph;

/**
 * A list of nodes.
 */
public class Node extends CellList {
    public Node() {
    }

    public Node(Vertex v) {
        add(v);
    }

    public NodeIterator nodes() {
        return new ElementCursor(toArray());
    }
}
