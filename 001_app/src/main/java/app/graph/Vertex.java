package app.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a DirectedGraph with its ordered in- and out-edges.
 */
public class Vertex {
    DirectedGraph graph;
    Edge firstOut;
    Edge lastOut;
    Edge firstIn;
    Edge lastIn;
    int outDegree;
    int inDegree;
    int index;

    Vertex(DirectedGraph graph) {
        this.graph = graph;
    }

    /** Position among the visible nodes of the graph. */
    public int index() {
        return index;
    }

    public DirectedGraph getGraph() {
        return graph;
    }

    public int inDegree() {
        return inDegree;
    }

    public int outDegree() {
        return outDegree;
    }

    public int degree() {
        return inDegree + outDegree;
    }

    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge lastOutEdge() {
        return lastOut;
    }

    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge lastInEdge() {
        return lastIn;
    }

    /** All incident edges: the out-edges, then the in-edges. */
    public ArcIterator edges() {
        return new ElementCursor(edgeArray());
    }

    /**
     * The out-edges that have an opposite edge, in their order: the cyclic order of a node of a
     * graph embedded with pairs of opposite edges.
     */
    public ArcIterator orderedEdges() {
        return edgesFrom(null);
    }

    /** A cursor over orderedEdges() placed on e. */
    public ArcIterator edgesFrom(Edge e) {
        ArrayList paired = new ArrayList();
        for (Edge o = firstOut; o != null; o = o.nextOut) {
            Edge r = o.target.firstOut;
            while (r != null && r.target != this)
                r = r.nextOut;
            if (r != null)
                paired.add(o);
        }
        Object[] all = paired.toArray();
        int i = 0;
        while (e != null && i < all.length && all[i] != e)
            i++;
        return new ElementCursor(all, i);
    }

    /** The sources of the in-edges. */
    public NodeIterator predecessors() {
        ArrayList nodes = new ArrayList();
        for (Edge e = firstIn; e != null; e = e.nextIn)
            nodes.add(e.source);
        return new ElementCursor(nodes.toArray());
    }

    public void sortOutEdges(Comparator c) {
        Edge[] edges = new Edge[outDegree];
        int i = 0;
        for (Edge e = firstOut; e != null; e = e.nextOut)
            edges[i++] = e;
        Arrays.sort(edges, c);
        firstOut = null;
        lastOut = null;
        outDegree = 0;
        for (i = 0; i < edges.length; i++)
            graph.insertOut(edges[i], lastOut);
    }

    public void sortInEdges(Comparator c) {
        Edge[] edges = new Edge[inDegree];
        int i = 0;
        for (Edge e = firstIn; e != null; e = e.nextIn)
            edges[i++] = e;
        Arrays.sort(edges, c);
        firstIn = null;
        lastIn = null;
        inDegree = 0;
        for (i = 0; i < edges.length; i++)
            graph.insertIn(edges[i], lastIn);
    }

    private Object[] edgeArray() {
        Object[] all = new Object[outDegree + inDegree];
        int i = 0;
        for (Edge e = firstOut; e != null; e = e.nextOut)
            all[i++] = e;
        for (Edge e = firstIn; e != null; e = e.nextIn)
            all[i++] = e;
        return all;
    }

    public String toString() {
        return "v" + index;
    }
}
