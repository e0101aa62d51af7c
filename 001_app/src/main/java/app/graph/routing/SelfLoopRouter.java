package app.graph.routing;

import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.geom.Point;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.Vertex;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Routes the self-loops. They are taken out of the graph while the layers are routed. Each
 * loop leaves its node's top side near the right corner and comes back on the right side near
 * the top, in lanes of a ring that port assignment spaces together with the node's own lanes.
 */
class SelfLoopRouter {
    private LayoutContext graph;
    private Map rings = new HashMap();
    private ArcList loops = new ArcList();
    private double limit;
    private double spacing;

    SelfLoopRouter(LayoutContext graph, EdgeRouter router) {
        this.graph = graph;
    }

    void setLimit(double limit) {
        this.limit = limit;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    void prepare() {
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            if (edges[i].isSelfLoop()) {
                graph.hideEdge(edges[i]);
                loops.add(edges[i]);
            }
        }
    }

    /** Puts each loop into the lanes of its node's ring. */
    void compute() {
        for (ListCell cell = loops.firstCell(); cell != null; cell = cell.next()) {
            Edge loop = (Edge) cell.value();
            EdgeRouter.Ring ring = ringFor(loop.source());
            if (ring == null) {
                ring = new EdgeRouter.Ring(graph.getNodeBox(loop.source()));
                rings.put(loop.source(), ring);
            }
            ring.exitLane(0).items.add(loop);
            ring.entryLane(1).items.add(loop);
        }
    }

    /** Moves the rings onto the boxes of their nodes. */
    void update() {
        for (Iterator it = rings.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ((EdgeRouter.Ring) entry.getValue()).setBounds(graph.getNodeBox(entry.getKey()));
        }
    }

    boolean contains(Vertex v) {
        return rings.containsKey(v);
    }

    EdgeRouter.Ring ringFor(Vertex v) {
        return (EdgeRouter.Ring) rings.get(v);
    }

    /** Empties the lanes of v's ring; the ring stays for finish. */
    void release(Vertex v) {
        ringFor(v).resetLanes();
    }

    /**
     * Puts the loops back, each from its top port up by its lane's reserved room, across the
     * corner and down to its right port; the loop nearest the corner runs innermost.
     */
    void finish() {
        update();
        for (ListCell cell = loops.firstCell(); cell != null; cell = cell.next()) {
            Edge loop = (Edge) cell.value();
            EdgeRouter.Ring ring = ringFor(loop.source());
            EdgeRouter.Lane out = ring.exitLane(0);
            EdgeRouter.Lane in = ring.entryLane(1);
            double p = out.advance();
            double q = in.advance();
            Point up = out.pointAt(p, out.reserveNext());
            Point right = in.pointAt(q, in.reserveNext());
            graph.unhideEdge(loop);
            graph.setSourcePoint(loop, out.pointAt(p, 0.0));
            graph.setTargetPoint(loop, in.pointAt(q, 0.0));
            PathBuilder path = graph.getPath(loop);
            path.clearPoints();
            path.addPoint(up.x, up.y);
            path.addPoint(right.x, up.y);
            path.addPoint(right.x, right.y);
        }
        loops.clear();
    }

    void reset() {
        rings.clear();
    }

    void dispose() {
        rings.clear();
        loops.clear();
        graph = null;
    }
}
