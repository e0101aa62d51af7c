package app.graph.algo;

import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.Vertex;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Depth-first walk that reports every edge it reaches once.
 */
public abstract class EdgeTraversal {
    private boolean directed = true;
    private boolean exhaustive = true;

    /** When false, edges are followed against their direction too. */
    public void setDirected(boolean directed) {
        this.directed = directed;
    }

    /** When true, the walk starts again from every node not reached yet. */
    public void setExhaustive(boolean exhaustive) {
        this.exhaustive = exhaustive;
    }

    /** An edge left from node; a tree edge reaches a node for the first time. */
    protected abstract void visitEdge(Edge edge, Vertex node, boolean treeEdge);

    public void start(DirectedGraph graph, Vertex root) {
        boolean[] reached = new boolean[graph.nodeCount()];
        HashSet seen = new HashSet();
        if (root != null)
            walk(root, reached, seen);
        if (exhaustive) {
            for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
                if (!reached[it.node().index()])
                    walk(it.node(), reached, seen);
            }
        }
    }

    private void walk(Vertex start, boolean[] reached, HashSet seen) {
        ArrayList nodes = new ArrayList();
        ArrayList cursors = new ArrayList();
        reached[start.index()] = true;
        nodes.add(start);
        cursors.add(start.edges());
        while (!nodes.isEmpty()) {
            int top = nodes.size() - 1;
            Vertex v = (Vertex) nodes.get(top);
            ArcIterator it = (ArcIterator) cursors.get(top);
            if (!it.ok()) {
                nodes.remove(top);
                cursors.remove(top);
                continue;
            }
            Edge e = it.edge();
            it.next();
            if ((directed && e.source() != v) || !seen.add(e))
                continue;
            Vertex w = e.opposite(v);
            boolean treeEdge = !reached[w.index()];
            visitEdge(e, v, treeEdge);
            if (treeEdge) {
                reached[w.index()] = true;
                nodes.add(w);
                cursors.add(w.edges());
            }
        }
    }
}
