package geometry;

import app.chart.label.LayoutContext;
import app.geometry.group.GroupNodeHelper;
import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.Vertex;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Layout graph with drawing data: a node drawing (NodeDrawing) for each node, an edge drawing
 * (BaseEdge) for each edge, a selection, and an optional group hierarchy.
 */
public class Canvas extends LayoutContext {
    public static final double DEFAULT_SIZE = 30;

    private final Map configs = new HashMap();
    private final Map drawings = new HashMap();
    private final Set selected = new HashSet();
    private final Set markedEdges = new HashSet();
    private GroupNodeHelper groupNodeHelper;
    private int updateDepth;

    public Canvas() {
    }

    /** A node drawn by the given drawing; its box becomes the node's box. */
    public Vertex createNode(NodeDrawing config) {
        Vertex v = createNode();
        setNodeRealizer(v, config);
        return v;
    }

    public Vertex createNodeWithSize(double width, double height) {
        Vertex v = createNode(new NodeDrawing());
        setSize(v, width, height);
        return v;
    }

    public Vertex createDefaultNode() {
        return createNodeWithSize(DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /** An edge drawn by a straight PolylineEdge. */
    public Edge createEdge(Vertex s, Vertex t) {
        return createEdge(s, t, new PolylineEdge());
    }

    public Edge createEdge(Vertex s, Vertex t, BaseEdge drawing) {
        Edge e = super.createEdge(s, t);
        setEdgeRealizer(e, drawing);
        return e;
    }

    public void setNodeRealizer(Vertex v, NodeDrawing config) {
        NodeDrawing old = getConfig(v);
        if (old != null) {
            config.ports.addAll(old.ports);
        }
        getNodeBox(v).setSize(config.getWidth(), config.getHeight());
        getNodeBox(v).setLocation(config.getX(), config.getY());
        config.attach(this, v);
        configs.put(v, config);
    }

    public NodeDrawing getConfig(Vertex v) {
        return (NodeDrawing) configs.get(v);
    }

    public void setEdgeRealizer(Edge e, BaseEdge drawing) {
        drawing.attach(this, e);
        drawings.put(e, drawing);
    }

    public BaseEdge getBaseEdge(Edge e) {
        return (BaseEdge) drawings.get(e);
    }

    public GroupNodeHelper getGroupNodeHelper() {
        return groupNodeHelper;
    }

    public void setGroupNodeHelper(GroupNodeHelper helper) {
        this.groupNodeHelper = helper;
    }

    /**
     * The nodes under v: empty for a leaf, else a group with one entry per child node, a nested
     * group for a child that has children itself.
     */
    public ElementList getChildElements(Vertex v) {
        if (groupNodeHelper == null || groupNodeHelper.getChildren(v).isEmpty()) {
            return new ElementList();
        }
        ElementGroup group = new ElementGroup();
        Object[] children = groupNodeHelper.getChildren(v).toArray();
        for (int i = 0; i < children.length; i++) {
            Vertex child = (Vertex) children[i];
            ElementList list = getChildElements(child);
            if (!(list instanceof ElementGroup)) {
                list.add(child);
            }
            group.addChild(list);
        }
        return group;
    }

    public boolean isSelected(Object element) {
        return selected.contains(element);
    }

    public void setSelected(Object element, boolean flag) {
        if (flag) {
            selected.add(element);
        } else {
            selected.remove(element);
        }
    }

    public ArcIterator selectedEdges() {
        ArcList list = new ArcList();
        for (ArcIterator it = edges(); it.ok(); it.next()) {
            if (selected.contains(it.edge())) {
                list.add(it.edge());
            }
        }
        return list.edges();
    }

    /** Starts a batch of changes; batches nest. */
    public void beginUpdate() {
        updateDepth++;
    }

    /** Ends a batch; the last one lets the marked edges recompute their paths. */
    public void endUpdate() {
        if (--updateDepth > 0) {
            return;
        }
        Object[] edges = markedEdges.toArray();
        markedEdges.clear();
        for (int i = 0; i < edges.length; i++) {
            BaseEdge drawing = getBaseEdge((Edge) edges[i]);
            if (drawing != null) {
                drawing.invalidate();
            }
        }
    }

    public boolean isUpdating() {
        return updateDepth > 0;
    }

    /** Marks edges as being moved until the current batch ends. */
    public void markEdges(ArcIterator edges) {
        for (; edges.ok(); edges.next()) {
            markedEdges.add(edges.edge());
        }
    }
}
