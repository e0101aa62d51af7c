package app.graph;

import app.reflect.MapUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Directed graph with ordered adjacency lists, hidden elements, element-keyed maps and a
 * registry of data providers.
 */
public class DirectedGraph {
    public static boolean toggleFlag;
    public static int passCount;
    public static boolean flag;
    public static int opCount;

    private final ArrayList nodeList = new ArrayList();
    private final ArrayList edgeList = new ArrayList();
    private final ArrayList nodeMaps = new ArrayList();
    private final ArrayList edgeMaps = new ArrayList();
    private final Map dataProviders = new HashMap();

    public DirectedGraph() {
    }

    public Vertex createNode() {
        Vertex v = new Vertex(this);
        addNode(v);
        return v;
    }

    /** A new edge, last in the edge list, in s's out-list and in t's in-list. */
    public Edge createEdge(Vertex s, Vertex t) {
        Edge e = new Edge(this, s, t);
        addEdge(e);
        return e;
    }

    /** Removes v and the edges it still has. */
    public void removeNode(Vertex v) {
        while (v.firstOut != null)
            hideEdge(v.firstOut);
        while (v.firstIn != null)
            hideEdge(v.firstIn);
        removeFromList(nodeList, v.index, true);
        v.graph = null;
    }

    /** Takes e out of the graph; unhideEdge puts it back. */
    public void hideEdge(Edge e) {
        unlinkOut(e);
        unlinkIn(e);
        removeFromList(edgeList, e.index, false);
    }

    public void unhideEdge(Edge e) {
        addEdge(e);
    }

    /** Takes v out of the node list; its edges must be hidden first. */
    public void hideVertex(Vertex v) {
        removeFromList(nodeList, v.index, true);
    }

    public void unhideVertex(Vertex v) {
        addNode(v);
    }

    /** Moves e to the end of the edge list, of its source's out-list and of its target's in-list. */
    public void reorderEdge(Edge e) {
        hideEdge(e);
        addEdge(e);
    }

    /** Attaches e to s and t; an unchanged end keeps its place, a changed end goes last. */
    public void changeEdge(Edge e, Vertex s, Vertex t) {
        if (s != e.source) {
            unlinkOut(e);
            e.source = s;
            insertOut(e, s.lastOut);
        }
        if (t != e.target) {
            unlinkIn(e);
            e.target = t;
            insertIn(e, t.lastIn);
        }
    }

    /**
     * Attaches e to s and t, placed after (d = 0) or before (d = 1) the reference edges. After
     * null means first, before null means last.
     */
    public void moveEdge(Edge e, Vertex s, Edge refOut, int dOut, Vertex t, Edge refIn, int dIn) {
        unlinkOut(e);
        unlinkIn(e);
        e.source = s;
        e.target = t;
        insertOut(e, dOut == 0 ? refOut : refOut == null ? s.lastOut : refOut.prevOut);
        insertIn(e, dIn == 0 ? refIn : refIn == null ? t.lastIn : refIn.prevIn);
    }

    public int nodeCount() {
        return nodeList.size();
    }

    public Vertex[] getNodeArray() {
        return (Vertex[]) nodeList.toArray(new Vertex[nodeList.size()]);
    }

    public Edge[] getEdgeArray() {
        return (Edge[]) edgeList.toArray(new Edge[edgeList.size()]);
    }

    public NodeIterator nodes() {
        return new ElementCursor(nodeList.toArray());
    }

    public ArcIterator edges() {
        return new ElementCursor(edgeList.toArray());
    }

    public NodeMap createNodeMap() {
        NodeMap map = MapUtil.createIdentityMap();
        nodeMaps.add(map);
        return map;
    }

    public EdgeMap createEdgeMap() {
        EdgeMap map = MapUtil.createIdentityMap();
        edgeMaps.add(map);
        return map;
    }

    public void disposeNodeMap(NodeMap map) {
        nodeMaps.remove(map);
    }

    public void disposeEdgeMap(EdgeMap map) {
        edgeMaps.remove(map);
    }

    /** The node maps created and not yet disposed. */
    public Object[] getNodeMaps() {
        return nodeMaps.toArray();
    }

    public Object[] getEdgeMaps() {
        return edgeMaps.toArray();
    }

    /** The provider registered under key, or null. */
    public DataProvider getDataProvider(Object key) {
        return (DataProvider) dataProviders.get(key);
    }

    public void addDataProvider(Object key, DataProvider provider) {
        dataProviders.put(key, provider);
    }

    public void removeDataProvider(Object key) {
        dataProviders.remove(key);
    }

    private void addNode(Vertex v) {
        v.index = nodeList.size();
        nodeList.add(v);
    }

    private void addEdge(Edge e) {
        e.index = edgeList.size();
        edgeList.add(e);
        insertOut(e, e.source.lastOut);
        insertIn(e, e.target.lastIn);
    }

    private static void removeFromList(ArrayList list, int index, boolean nodes) {
        list.remove(index);
        for (int i = index; i < list.size(); i++) {
            if (nodes)
                ((Vertex) list.get(i)).index = i;
            else
                ((Edge) list.get(i)).index = i;
        }
    }

    /** Links e into its source's out-list after the given edge; null means first. */
    void insertOut(Edge e, Edge after) {
        Vertex v = e.source;
        e.prevOut = after;
        e.nextOut = after == null ? v.firstOut : after.nextOut;
        if (e.nextOut == null)
            v.lastOut = e;
        else
            e.nextOut.prevOut = e;
        if (after == null)
            v.firstOut = e;
        else
            after.nextOut = e;
        v.outDegree++;
    }

    /** Links e into its target's in-list after the given edge; null means first. */
    void insertIn(Edge e, Edge after) {
        Vertex v = e.target;
        e.prevIn = after;
        e.nextIn = after == null ? v.firstIn : after.nextIn;
        if (e.nextIn == null)
            v.lastIn = e;
        else
            e.nextIn.prevIn = e;
        if (after == null)
            v.firstIn = e;
        else
            after.nextIn = e;
        v.inDegree++;
    }

    private static void unlinkOut(Edge e) {
        Vertex v = e.source;
        if (e.prevOut == null)
            v.firstOut = e.nextOut;
        else
            e.prevOut.nextOut = e.nextOut;
        if (e.nextOut == null)
            v.lastOut = e.prevOut;
        else
            e.nextOut.prevOut = e.prevOut;
        e.nextOut = null;
        e.prevOut = null;
        v.outDegree--;
    }

    private static void unlinkIn(Edge e) {
        Vertex v = e.target;
        if (e.prevIn == null)
            v.firstIn = e.nextIn;
        else
            e.prevIn.nextIn = e.nextIn;
        if (e.nextIn == null)
            v.lastIn = e.prevIn;
        else
            e.nextIn.prevIn = e.prevIn;
        e.nextIn = null;
        e.prevIn = null;
        v.inDegree--;
    }
}
