package a.f.tree;

import app.chart.label.LayoutContext;
import app.chart.label.Layouter;
import app.geom.Point;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.Vertex;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Layouter for trees and forests: orders each node's children with getComparator(), then lays the
 * nodes out bottom-up, each with the shapes of its children's subtrees at hand. The trees of a
 * forest are put side by side, tops aligned.
 */
public abstract class TreeLayoutBase implements Layouter, LayoutOption {
    protected LayoutContext graph;
    private HashMap shapes = new HashMap();

    /** Places the node over its children's subtrees and returns the shape of its subtree. */
    protected abstract SubtreeLayouter.ContourPath layoutNode(Vertex vertex, byte parentOrigin);

    /** The direction handed to the children of vertex as their parentOrigin. */
    protected abstract byte getConnectorDirection(Vertex vertex);

    /** True if every node has at most one in-edge and is reached from a node without one. */
    public boolean canLayout(LayoutContext g) {
        ArrayList stack = new ArrayList();
        for (NodeIterator it = g.nodes(); it.ok(); it.next()) {
            if (it.node().inDegree() > 1)
                return false;
            if (it.node().inDegree() == 0)
                stack.add(it.node());
        }
        int reached = 0;
        while (!stack.isEmpty()) {
            Vertex v = (Vertex) stack.remove(stack.size() - 1);
            reached++;
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
                stack.add(e.target());
        }
        return reached == g.nodeCount();
    }

    public void doLayout(LayoutContext g) {
        graph = g;
        shapes = new HashMap();
        Vertex[] nodes = g.getNodeArray();
        Comparator c = getComparator();
        if (c != null) {
            for (int i = 0; i < nodes.length; i++)
                nodes[i].sortOutEdges(c);
        }
        Rectangle2D placed = null;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].inDegree() != 0)
                continue;
            SubtreeLayouter.ContourPath cp = layoutTree(nodes[i]);
            if (placed != null)
                cp.move(placed.getMaxX() - cp.getMinX(), placed.getMinY() - cp.getMinY());
            placed = placed == null ? cp.getBounds() : placed.createUnion(cp.getBounds());
        }
        shapes = new HashMap();
    }

    private SubtreeLayouter.ContourPath layoutTree(Vertex root) {
        // parents come before their children in order, so it is walked backwards
        ArrayList order = new ArrayList();
        ArrayList stack = new ArrayList();
        stack.add(root);
        while (!stack.isEmpty()) {
            Vertex v = (Vertex) stack.remove(stack.size() - 1);
            order.add(v);
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
                stack.add(e.target());
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            Vertex v = (Vertex) order.get(i);
            Edge in = v.firstInEdge();
            byte origin = in == null ? (byte) -1 : getConnectorDirection(in.source());
            shapes.put(v, layoutNode(v, origin));
        }
        return (SubtreeLayouter.ContourPath) shapes.get(root);
    }

    /** The shape of the node's box alone; its connector starts at the port of its in-edge. */
    protected SubtreeLayouter.ContourPath createNodeShape(Vertex v) {
        Point start = v.firstInEdge() == null ? new Point(graph.getCenterX(v), graph.getCenterY(v))
                : graph.getTargetPoint(v.firstInEdge());
        return new SubtreeLayouter.ContourPath(graph, v, start.x, start.y);
    }

    /** The shape layoutNode returned for the node's subtree. */
    protected SubtreeLayouter.ContourPath getSubtreeShape(Vertex v) {
        return (SubtreeLayouter.ContourPath) shapes.get(v);
    }
}
