package app.chart.label;

import app.geom.Point;
import app.graph.Edge;
import app.graph.DirectedGraph;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Graph with a layout: a box for each node and a path for each edge. Port points are absolute
 * under the plain names and relative to the node center under the *Rel names.
 */
public class LayoutContext extends DirectedGraph {
    public static int mode;
    public static int variant;
    public static int bypassFlag;
    public static int interruptFlag;

    private final Map nodeBoxes = new HashMap();
    private final Map paths = new HashMap();
    private final Set flagged = new HashSet();
    private final Map labels = new HashMap();

    public LayoutContext() {
    }

    /** The box of a node, made on first request. */
    public NodeBox getNodeBox(Object node) {
        NodeBox box = (NodeBox) nodeBoxes.get(node);
        if (box == null) {
            box = new NodeBox();
            nodeBoxes.put(node, box);
        }
        return box;
    }

    public double getCenterX(Object node) {
        return getNodeBox(node).getCenterX();
    }

    public double getCenterY(Object node) {
        return getNodeBox(node).getCenterY();
    }

    public void setCenter(Object node, double x, double y) {
        getNodeBox(node).setCenter(x, y);
    }

    public void setSize(Object node, double width, double height) {
        getNodeBox(node).setSize(width, height);
    }

    public void setLocation(Object node, double x, double y) {
        getNodeBox(node).setLocation(x, y);
    }

    /** The path of an edge, made on first request. */
    public PathBuilder getPath(Object edge) {
        PathBuilder path = (PathBuilder) paths.get(edge);
        if (path == null) {
            path = new PathBuilder();
            paths.put(edge, path);
        }
        return path;
    }

    public Point getSourcePoint(Edge e) {
        Point p = getPath(e).getSourcePoint();
        return new Point(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
    }

    public Point getTargetPoint(Edge e) {
        Point p = getPath(e).getTargetPoint();
        return new Point(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
    }

    public void setSourcePoint(Edge e, Point p) {
        getPath(e).setSourcePoint(new Point(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
    }

    public void setTargetPoint(Edge e, Point p) {
        getPath(e).setTargetPoint(new Point(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
    }

    public Point getSourcePointRel(Edge e) {
        return getPath(e).getSourcePoint();
    }

    public Point getTargetPointRel(Edge e) {
        return getPath(e).getTargetPoint();
    }

    public void setSourcePointRel(Edge e, Point p) {
        getPath(e).setSourcePoint(p);
    }

    public void setTargetPointRel(Edge e, Point p) {
        getPath(e).setTargetPoint(p);
    }

    /** A temporary mark on an edge. */
    public boolean isFlagged(Edge e) {
        return flagged.contains(e);
    }

    public void markFlag(Edge e) {
        flagged.add(e);
    }

    public void clearFlag(Edge e) {
        flagged.remove(e);
    }

    /** The label layouts of an edge; empty when it has none. */
    public EdgeLabelBox[] getBoxes(Edge e) {
        EdgeLabelBox[] boxes = (EdgeLabelBox[]) labels.get(e);
        return boxes == null ? new EdgeLabelBox[0] : boxes;
    }

    public void setBoxes(Edge e, EdgeLabelBox[] boxes) {
        labels.put(e, boxes);
    }
}
