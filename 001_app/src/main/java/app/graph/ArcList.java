package app.graph;

/**
 * A list of edges.
 */
public class ArcList extends CellList {
    public ArcList() {
    }

    /** A list of the edges from the cursor's position to its end. */
    public ArcList(ArcIterator c) {
        for (; c.ok(); c.next())
            add(c.edge());
    }

    public ArcIterator edges() {
        return new ElementCursor(toArray());
    }

    public Edge firstEdge() {
        return isEmpty() ? null : (Edge) first();
    }

    public Edge lastEdge() {
        return isEmpty() ? null : (Edge) last();
    }
}
