package app.graph;

/**
 * A list of nodes.
 */
public class Node extends NameList {
    public Node() {
    }

    public Node(Vertex v) {
        add(v);
    }

    public NodeIterator nodes() {
        return new ElementCursor(toArray());
    }
}
