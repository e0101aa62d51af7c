package geometry;

import app.graph.Edge;

/**
 * Which edges the tools may move.
 */
final class EdgeFilter {
    private EdgeFilter() {}

    /** The edge has a drawing on the canvas. */
    static boolean accepts(Edge edge, Canvas canvas) {
        return canvas.getBaseEdge(edge) != null;
    }
}
