package app.graph.routing;

import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.graph.ArcList;
import app.graph.CellList;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;

/**
 * Holds the edge ends that run in frame lanes around covered nodes. No node of a layered
 * drawing without same-layer edges is covered: every edge end takes its node's own lanes, the
 * layer lists stay as the sequencer made them and no arc is added.
 */
class ConstraintSolver {
    private LayoutContext graph;
    private boolean strict;
    private double limit;
    private double spacing;
    private ArcList arcs = new ArcList();

    ConstraintSolver(LayoutContext graph, NodeMap nodeIndex, NodeMap layerIds, CellList layers, NodeMap nodeToEdge,
            EdgeMap reversedEdges, EdgeMap sourceConstraints, EdgeMap targetConstraints) {
        this.graph = graph;
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    void setSources(NodeMap sourceMap, DataProvider sourceInfo, EdgeMap sourceEdgeMap, DataProvider sourceExtras) {
    }

    void setLimit(double limit) {
        this.limit = limit;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    int mapIndex(int i) {
        return i;
    }

    void transform(CellList layerLists) {
    }

    void transformWithCache(CellList layerLists) {
    }

    void refresh() {
    }

    boolean covers(Vertex v) {
        return false;
    }

    EdgeRouter.Ring frameFor(Vertex v) {
        return new Frame(graph.getNodeBox(v));
    }

    void update(Vertex v, Frame frame) {
    }

    void prepare(CellList cells) {
    }

    void solve() {
    }

    void apply(CellList cells) {
    }

    ArcList getArcs() {
        return arcs;
    }

    void dispose() {
        arcs.clear();
        graph = null;
    }

    /**
     * The lanes around a covered node. margins are the item counts at the top and bottom
     * corners, weights the extra lanes on the right and left.
     */
    static class Frame extends EdgeRouter.Ring {
        int[] margins = new int[4];
        double[] weights = new double[2];

        Frame(NodeBox box) {
            super(box);
        }
    }
}
