/*
 * Stores a fixed offset and resolves it against a node drawing's current center, so the end point
 * follows the node when it moves.
 */
package geometry;

import java.awt.geom.Rectangle2D;

/**
 * Where an edge end sits: an offset from the center of its node.
 */
public class EndpointAnchor {
    private final double dx;
    private final double dy;

    public EndpointAnchor(double dx, double dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public double getX(NodeDrawing node) {
        return node.getCenterX() + dx;
    }

    public double getY(NodeDrawing node) {
        return node.getCenterY() + dy;
    }

    /**
     * Grows bounds to include the anchored point: center (50, 40) with offset (10, -5) adds (60,
     * 35).
     */
    public void addToBounds(Rectangle2D.Float bounds, NodeDrawing node) {
        bounds.add(getX(node), getY(node));
    }
}
