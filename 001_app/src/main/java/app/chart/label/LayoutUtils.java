package app.chart.label;

import app.geom.Point;
import app.geom.RotatedRect;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.NodeIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Static helpers on layout graphs.
 */
public final class LayoutUtils {
    private LayoutUtils() {}

    /** True if a field is NaN or the size is negative. */
    public static boolean isInvalid(RotatedRect r) {
        return Double.isNaN(r.getAnchorX()) || Double.isNaN(r.getAnchorY()) || Double.isNaN(r.getWidth())
                || Double.isNaN(r.getHeight()) || Double.isNaN(r.getUpX()) || Double.isNaN(r.getUpY())
                || r.getWidth() < 0 || r.getHeight() < 0;
    }

    /**
     * The union of the node boxes (or only their centers) and of the ports and bends of the
     * edges; null when there is nothing to bound.
     */
    public static Rectangle2D getBoundingBox(LayoutContext g, NodeIterator nodes, ArcIterator edges, boolean useNodeBounds) {
        Rectangle2D box = null;
        for (; nodes.ok(); nodes.next()) {
            NodeBox b = g.getNodeBox(nodes.node());
            if (useNodeBounds)
                box = add(box, b.getX(), b.getY(), b.getWidth(), b.getHeight());
            else
                box = add(box, b.getCenterX(), b.getCenterY(), 0, 0);
        }
        for (; edges.ok(); edges.next()) {
            Edge e = edges.edge();
            PathBuilder path = g.getPath(e);
            for (int i = 0; i < path.getBendCount(); i++)
                box = add(box, path.getBend(i).x, path.getBend(i).y, 0, 0);
            Point p = g.getSourcePoint(e);
            box = add(box, p.x, p.y, 0, 0);
            p = g.getTargetPoint(e);
            box = add(box, p.x, p.y, 0, 0);
        }
        return box;
    }

    private static Rectangle2D add(Rectangle2D box, double x, double y, double w, double h) {
        if (box == null)
            return new Rectangle2D.Double(x, y, w, h);
        box.add(new Rectangle2D.Double(x, y, w, h));
        return box;
    }

    /** Shifts the nodes, and the bends of the edges whose two ends are both shifted. */
    public static void moveNodes(LayoutContext g, NodeIterator nodes, double dx, double dy) {
        HashSet moved = new HashSet();
        ArrayList edges = new ArrayList();
        for (; nodes.ok(); nodes.next()) {
            NodeBox b = g.getNodeBox(nodes.node());
            b.setLocation(b.getX() + dx, b.getY() + dy);
            moved.add(nodes.node());
            for (ArcIterator it = nodes.node().edges(); it.ok(); it.next())
                edges.add(it.edge());
        }
        HashSet done = new HashSet();
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            if (!done.add(e) || !moved.contains(e.source()) || !moved.contains(e.target()))
                continue;
            PathBuilder path = g.getPath(e);
            for (int j = 0; j < path.getBendCount(); j++)
                path.setBend(j, new Point(path.getBend(j).x + dx, path.getBend(j).y + dy));
        }
    }

    /** Reverses the bends and swaps the source and target ports. */
    public static void reversePath(PathBuilder path) {
        int n = path.getBendCount();
        for (int i = 0; i < n / 2; i++) {
            Point p = path.getBend(i);
            path.setBend(i, path.getBend(n - 1 - i));
            path.setBend(n - 1 - i, p);
        }
        Point source = path.getSourcePoint();
        path.setSourcePoint(path.getTargetPoint());
        path.setTargetPoint(source);
    }

    /** Puts every edge's ports at its node centers. */
    public static void resetPorts(LayoutContext g) {
        for (ArcIterator it = g.edges(); it.ok(); it.next()) {
            g.setSourcePointRel(it.edge(), Point.ORIGIN);
            g.setTargetPointRel(it.edge(), Point.ORIGIN);
        }
    }
}
