package app.chart.label;

import app.geom.Point;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.EdgeMap;

/**
 * Port constraints taken from a drawing: the side of each end node on which the edge's port
 * lies.
 */
public class SketchPortApplier {

    public SketchPortApplier() {
    }

    /** Writes a constraint for each edge at both ends, strong where fixed is set. */
    public void apply(LayoutContext g, ArcIterator edges, EdgeMap sourceMap, boolean sourceFixed,
            EdgeMap targetMap, boolean targetFixed) {
        for (; edges.ok(); edges.next()) {
            Edge e = edges.edge();
            sourceMap.set(e, PortConstraintFactory.create(side(g.getNodeBox(e.source()), g.getSourcePointRel(e)), sourceFixed));
            targetMap.set(e, PortConstraintFactory.create(side(g.getNodeBox(e.target()), g.getTargetPointRel(e)), targetFixed));
        }
    }

    /**
     * The side bit of a port relative to the node center, found by the box border the port
     * direction meets first: north 1, south 2, east 4, west 8, and 0 at the center.
     */
    static byte side(NodeBox box, Point p) {
        if (p.x == 0 && p.y == 0)
            return 0;
        if (Math.abs(p.y) * box.getWidth() >= Math.abs(p.x) * box.getHeight())
            return (byte) (p.y < 0 ? 1 : 2);
        return (byte) (p.x > 0 ? 4 : 8);
    }
}
