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

    public EdgeIterator nodes() {
        return new ElementCursor(toArray());
    }
}
