package geometry;

/**
 * Moves one end of an edge drawing.
 */
final class EndpointMover {
    private EndpointMover() {}

    /** Anchors the source or target end at (x, y), relative to its node's center. */
    static void moveEndpoint(CanvasView view, BaseEdge edge, double x, double y, boolean source) {
        NodeDrawing node = source ? edge.getSourceConfig() : edge.getTargetConfig();
        EndpointAnchor anchor = new EndpointAnchor(x - node.getCenterX(), y - node.getCenterY());
        if (source) {
            edge.setSourceAnchor(anchor);
        } else {
            edge.setTargetAnchor(anchor);
        }
    }
}
