package geometry;

import app.geom.Point;

/**
 * Port location model: turns a point into a port place on a node and back.
 */
public class Transformer {
    /** A port may sit anywhere: its place is the point's offset from the node center. */
    public static final Transformer FREE = new Transformer();

    public PortGeometry toParameter(Config node, Point p) {
        return new PortGeometry(p.getX() - node.getCenterX(), p.getY() - node.getCenterY());
    }

    public Point toPoint(NodePort port, PortGeometry geometry) {
        Config node = port.getConfig();
        return new Point(node.getCenterX() + geometry.getDx(), node.getCenterY() + geometry.getDy());
    }
}
