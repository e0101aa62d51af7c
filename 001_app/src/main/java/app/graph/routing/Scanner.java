package app.graph.routing;

import app.chart.label.LayoutContext;
import app.graph.Vertex;
import java.util.HashMap;
import java.util.Map;

/**
 * The extra rings of nodes whose edges need lanes of their own beside the node's ring. A
 * layered drawing has no such node once its self-loops are taken out, so no ring is made.
 */
class Scanner {
    private LayoutContext graph;
    private EdgeRouter router;
    private Map rings = new HashMap();
    private double limit;
    private double spacing;

    Scanner(LayoutContext graph, EdgeRouter router) {
        this.graph = graph;
        this.router = router;
    }

    void setLimit(double limit) {
        this.limit = limit;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    void prepare() {
    }

    void compute() {
    }

    void update() {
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

    void finish() {
    }

    void reset() {
        rings.clear();
    }

    void dispose() {
        rings.clear();
        graph = null;
        router = null;
    }
}
