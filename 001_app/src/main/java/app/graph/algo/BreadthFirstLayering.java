package app.graph.algo;

import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.Node;
import app.graph.NodeMap;
import app.graph.Vertex;
import java.util.ArrayList;

/**
 * Breadth-first layering of a graph.
 */
public final class BreadthFirstLayering {
    private BreadthFirstLayering() {}

    /**
     * Gives every node reached from the start nodes its distance in edges from them; the start
     * nodes get 0. Undirected, edges are followed both ways.
     */
    public static void computeLayers(DirectedGraph graph, Node start, boolean directed, NodeMap layer) {
        boolean[] reached = new boolean[graph.nodeCount()];
        ArrayList queue = new ArrayList();
        for (NodeIterator it = start.nodes(); it.ok(); it.next()) {
            reached[it.node().index()] = true;
            layer.setInt(it.node(), 0);
            queue.add(it.node());
        }
        for (int i = 0; i < queue.size(); i++) {
            Vertex v = (Vertex) queue.get(i);
            for (ArcIterator it = v.edges(); it.ok(); it.next()) {
                Edge e = it.edge();
                Vertex w = e.opposite(v);
                if ((directed && e.source() != v) || reached[w.index()])
                    continue;
                reached[w.index()] = true;
                layer.setInt(w, layer.getInt(v) + 1);
                queue.add(w);
            }
        }
    }
}
