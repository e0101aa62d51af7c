package app.graph.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.geom.Point;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeBoolMap;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.graph.NameList;
import org.junit.jupiter.api.Test;

class EdgeRouterTest {
    private LayoutContext g = new LayoutContext();
    private NodeMap layerIds = g.createNodeMap();

    private Vertex node(int layer, double x, double y) {
        Vertex v = g.createNode();
        g.setSize(v, 30, 30);
        g.setLocation(v, x, y);
        layerIds.setInt(v, layer);
        return v;
    }

    private EdgeRouter router() {
        EdgeRouter router = new EdgeRouter(g, layerIds, g.createNodeMap(), g.createEdgeMap(), new NameList());
        router.setSpacing(10);
        router.setCompact(true);
        router.setExtraSpacing(40);
        return router;
    }

    /** Runs the hooks up to port assignment, as the layered layouter calls them. */
    private Node[] assignPorts(EdgeRouter router, Node[] bins) {
        router.commit();
        assertEquals(bins.length, router.applyEdges(bins.length, new ArcList()));
        assertEquals(bins.length, router.resolveIndex(bins.length));
        router.finishIndex(bins.length);
        return router.transformBinsWithCache(router.transformBins(bins));
    }

    private static Node layer(Vertex[] nodes) {
        Node layer = new Node();
        for (int i = 0; i < nodes.length; i++)
            layer.add(nodes[i]);
        return layer;
    }

    private static void assertPoint(double x, double y, Point p) {
        assertEquals(new Point(x, y), p);
    }

    @Test
    void eastPortEdgeIsRoutedAroundTheSideDummy() {
        Vertex a = node(0, 0, 0);
        Vertex b = node(1, 0, 30);
        Edge e = g.createEdge(a, b);
        NodeBoolMap constraints = g.createEdgeMap();
        constraints.set(e, PortConstraintFactory.create((byte) 4));
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);
        EdgeRouter router = router();

        Node[] bins = assignPorts(router, new Node[] {layer(new Vertex[] {a}), layer(new Vertex[] {b})});
        assertEquals(2, bins[0].size());
        Vertex dummy = (Vertex) bins[0].last();
        assertSame(dummy, e.source());
        assertEquals(0.0, g.getDataProvider(InsetKeys.RIGHT).getDouble(a));
        assertPoint(0, -15, g.getTargetPointRel(e));

        g.setCenter(dummy, 45, 15);
        router.finishBins(bins);
        assertEquals(70.0, g.getNodeBox(b).getY());
        assertSame(a, e.source());
        assertPoint(30, 15, g.getSourcePoint(e));
        PathBuilder path = g.getPath(e);
        assertEquals(4, path.getBendCount());
        assertPoint(45, 15, path.getBend(0));
        assertPoint(45, 30, path.getBend(1));
        assertPoint(45, 50, path.getBend(2));
        assertPoint(15, 50, path.getBend(3));
        assertPoint(15, 70, g.getTargetPoint(e));
        assertNull(dummy.getGraph());
        assertNull(g.getDataProvider(InsetKeys.RIGHT));
    }
}
