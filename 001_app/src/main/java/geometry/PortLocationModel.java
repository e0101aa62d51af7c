package geometry;

import app.geom.Point;

/**
 * Port location model: turns a point into a port place on a node and back.
 */
public class PortLocationModel {
    /** A port may sit anywhere: its place is the point's offset from the node center. */
    public static final PortLocationModel FREE = new PortLocationModel();

    public PortGeometry toParameter(NodeDrawing node, Point p) {
        return new PortGeometry(p.getX() - node.getCenterX(), p.getY() - node.getCenterY());
    }

    public Point toPoint(NodePort port, PortGeometry geometry) {
        NodeDrawing node = port.getConfig();
        return new Point(node.getCenterX() + geometry.getDx(), node.getCenterY() + geometry.getDy());
    }
}
