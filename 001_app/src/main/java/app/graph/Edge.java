/*
 * Holds one directed edge: its graph, its two end vertices, its links in the source's out-list and
 * the target's in-list, and its position in the graph's edge list. DirectedGraph sets and relinks
 * all of these fields, and Edge only reads them.
 */
package app.graph;

/**
 * A directed edge of a DirectedGraph.
 */
public class Edge {
    DirectedGraph graph;
    Vertex source;
    Vertex target;
    Edge nextOut;
    Edge prevOut;
    Edge nextIn;
    Edge prevIn;
    int index;

    Edge(DirectedGraph graph, Vertex source, Vertex target) {
        this.graph = graph;
        this.source = source;
        this.target = target;
    }

    public Vertex source() {
        return source;
    }

    public Vertex target() {
        return target;
    }

    /** The end that is not v. */
    public Vertex opposite(Vertex v) {
        // For a self-loop both ends are v; for a v at neither end the source is returned.
        return v == source ? target : source;
    }

    public Edge nextOutEdge() {
        return nextOut;
    }

    public Edge prevOutEdge() {
        return prevOut;
    }

    public Edge nextInEdge() {
        return nextIn;
    }

    public Edge prevInEdge() {
        return prevIn;
    }

    /** Position among the visible edges of the graph. */
    public int index() {
        return index;
    }

    public DirectedGraph getGraph() {
        return graph;
    }

    public boolean isSelfLoop() {
        return source == target;
    }

    public String toString() {
        return "e" + index + "(" + source + "->" + target + ")";
    }
}
