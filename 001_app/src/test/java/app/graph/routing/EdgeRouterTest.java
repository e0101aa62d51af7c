/*
 * Drives EdgeRouter through the hooks a layered layouter calls, on small hand-placed graphs, and
 * checks the ports, dummy nodes, tracks and bends it produces. The LayoutContext g and the
 * layer-id map layerIds are fields so that node() and router() build on the same graph; one test
 * replaces both for each input. The routing tests follow the order commit, applyEdges,
 * resolveIndex, finishIndex, transformBins, transformBinsWithCache, finishBins, after which
 * dummies and the router's temporary providers are expected to be gone.
 */
package app.graph.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PathBuilder;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.geom.Point;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.graph.CellList;
import org.junit.jupiter.api.Test;

class EdgeRouterTest {
    private LayoutContext g = new LayoutContext();
    private NodeMap layerIds = g.createNodeMap();

    /**
     * Makes a 30 by 30 node whose box starts at (x, y), so its center is (x + 15, y + 15), and
     * records its layer id.
     */
    private Vertex node(int layer, double x, double y) {
        Vertex v = g.createNode();
        g.setSize(v, 30, 30);
        g.setLocation(v, x, y);
        layerIds.setInt(v, layer);
        return v;
    }

    private EdgeRouter router() {
        EdgeRouter router = new EdgeRouter(g, layerIds, g.createNodeMap(), g.createEdgeMap(), new CellList());
        router.setSpacing(10);
        router.setCompact(true);
        router.setExtraSpacing(40);
        return router;
    }

    /** Runs the hooks up to port assignment, as the layered layouter calls them. */
    private Node[] assignPorts(EdgeRouter router, Node[] bins) {
        // Both calls must return the layer count unchanged here, since no edge group asks for a
        // layer; the group tests below see 2 grow to 3.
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
        EdgeMap constraints = g.createEdgeMap();
        // Side 4 for the source end, which the router serves with a dummy placed after a in its
        // layer.
        constraints.set(e, PortConstraintFactory.create((byte) 4));
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);
        EdgeRouter router = router();

        Node[] bins = assignPorts(router, new Node[] {layer(new Vertex[] {a}), layer(new Vertex[] {b})});
        assertEquals(2, bins[0].size());
        Vertex dummy = (Vertex) bins[0].last();
        assertSame(dummy, e.source());
        assertEquals(0.0, g.getDataProvider(InsetKeys.RIGHT).getDouble(a));
        assertPoint(0, -15, g.getTargetPointRel(e));

        // Stands in for the node placer: the dummy sits 15 right of a's right side at x 30, level
        // with a's center.
        g.setCenter(dummy, 45, 15);
        router.finishBins(bins);
        assertEquals(70.0, g.getNodeBox(b).getY());
        assertSame(a, e.source());
        assertPoint(30, 15, g.getSourcePoint(e));
        PathBuilder path = g.getPath(e);
        // The path leaves a's right side, passes the dummy's center (45, 15), drops to layer 0's
        // bottom at 30, crosses on the track at 50 to b's center x 15 and enters b's top, which
        // has moved from 30 to 70.
        assertEquals(4, path.getBendCount());
        assertPoint(45, 15, path.getBend(0));
        assertPoint(45, 30, path.getBend(1));
        assertPoint(45, 50, path.getBend(2));
        assertPoint(15, 50, path.getBend(3));
        assertPoint(15, 70, g.getTargetPoint(e));
        // finishBins takes the dummy out of the graph and withdraws the RIGHT inset provider that
        // existed after port assignment.
        assertNull(dummy.getGraph());
        assertNull(g.getDataProvider(InsetKeys.RIGHT));
    }

    @Test
    void outEdgesTakeThePortsOfTheirSides() {
        Vertex a = node(0, 0, 0);
        Vertex[] targets = new Vertex[5];
        for (int i = 0; i < 5; i++)
            targets[i] = node(1, i * 40, 30);
        byte[] sides = {1, 4, 8, 2, 2};
        Edge[] edges = new Edge[5];
        EdgeMap constraints = g.createEdgeMap();
        for (int i = 0; i < 5; i++) {
            edges[i] = g.createEdge(a, targets[i]);
            constraints.set(edges[i], PortConstraintFactory.create(sides[i]));
        }
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);

        Node[] bins = assignPorts(router(), new Node[] {layer(new Vertex[] {a}), layer(targets)});
        // north and west ends leave through dummies before the node, east ends after it
        assertEquals(4, bins[0].size());
        assertSame(edges[0].source(), bins[0].elementAt(0));
        assertSame(edges[2].source(), bins[0].elementAt(1));
        assertSame(a, bins[0].elementAt(2));
        assertSame(edges[1].source(), bins[0].elementAt(3));
        // south ends share the bottom side, the one to the right target on the right
        assertSame(a, edges[3].source());
        // The two south ends split a's 30-wide bottom side: 7.5 left and right of the center and
        // 15 below it, with targets[4] at x 160 getting the right one over targets[3] at x 120.
        assertPoint(-7.5, 15, g.getSourcePointRel(edges[3]));
        assertPoint(7.5, 15, g.getSourcePointRel(edges[4]));
    }

    @Test
    void runsBetweenTwoLayersGetTracks() {
        Vertex a = node(0, 0, 0);
        Vertex c = node(0, 40, 0);
        // the node placer left a gap of 20 between the layers
        Vertex b = node(1, 40, 50);
        Vertex d = node(1, 80, 50);
        // a-b runs from a's center x 15 to b's center x 55 and c-d from 55 to 95, so both runs
        // reach x 55.
        Edge ab = g.createEdge(a, b);
        Edge cd = g.createEdge(c, d);
        EdgeRouter router = router();

        Node[] bins = assignPorts(router, new Node[] {layer(new Vertex[] {a, c}), layer(new Vertex[] {b, d})});
        router.finishBins(bins);
        // the runs touch at x 55, where c's edge leaves downward: it takes the upper track
        assertEquals(90.0, g.getNodeBox(b).getY());
        assertPoint(55, 50, g.getPath(cd).getBend(0));
        assertPoint(95, 50, g.getPath(cd).getBend(1));
        assertPoint(15, 70, g.getPath(ab).getBend(0));
        assertPoint(55, 70, g.getPath(ab).getBend(1));
        assertPoint(55, 90, g.getTargetPoint(ab));
    }

    @Test
    void releaseRestoresTheCallersProviders() {
        Vertex a = node(0, 0, 0);
        Vertex b = node(1, 0, 30);
        Edge e = g.createEdge(a, b);
        EdgeMap provider = g.createEdgeMap();
        PortConstraintFactory east = PortConstraintFactory.create((byte) 4, true);
        provider.set(e, east);
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, provider);

        EdgeRouter router = router();
        // Building the router swaps in its own source-constraint provider, which still answers the
        // caller's value for e, and adds a target-constraint provider that answers null.
        assertNotSame(provider, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY));
        assertSame(east, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY).get(e));
        assertNull(g.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY).get(e));
        // release puts the caller's source provider back and drops the target provider the caller
        // never registered.
        router.release();
        assertSame(provider, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY));
        assertNull(g.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY));
    }

    @Test
    void reversedEdgeSwapsItsEndsWithOneKeyRegistered() {
        Vertex a = node(0, 0, 0);
        Vertex b = node(1, 0, 30);
        Edge e = g.createEdge(a, b);
        EdgeMap provider = g.createEdgeMap();
        PortConstraintFactory east = PortConstraintFactory.create((byte) 4, true);
        provider.set(e, east);
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, provider);
        // A source port 15 right of a's center, which reversal must carry to the target end.
        g.setSourcePointRel(e, new Point(15, 0));
        EdgeRouter router = router();
        ArcList reversed = new ArcList();
        reversed.add(e);

        // Listing e as reversed swaps its relative ports, leaving (0, 0) at the source, and moves
        // the constraint from the source map to the target map.
        router.applyEdges(2, reversed);
        assertPoint(0, 0, g.getSourcePointRel(e));
        assertPoint(15, 0, g.getTargetPointRel(e));
        assertNull(router.getSourceConstraints().get(e));
        assertSame(east, router.getTargetConstraints().get(e));
    }

    @Test
    void edgesOfOneSourceGroupShareATrack() {
        Vertex s = node(0, 40, 0);
        Vertex t1 = node(1, 0, 30);
        Vertex t2 = node(1, 80, 30);
        Edge e1 = g.createEdge(s, t1);
        Edge e2 = g.createEdge(s, t2);
        EdgeMap groups = g.createEdgeMap();
        groups.set(e1, "g");
        groups.set(e2, "g");
        g.addDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY, groups);
        EdgeRouter router = router();
        router.setFlipped(true);

        router.commit();
        router.applyEdges(2, new ArcList());
        // The source group adds one layer, 2 becoming 3, and the renumbered layerIds put the
        // junction alone under id 1.
        assertEquals(3, router.resolveIndex(2));
        // the layouter's part: one list per layer id
        Node[] bins = {new Node(), new Node(), new Node()};
        Vertex[] nodes = g.getNodeArray();
        for (int i = 0; i < nodes.length; i++)
            bins[layerIds.getInt(nodes[i])].add(nodes[i]);
        Vertex junction = (Vertex) bins[1].first();
        assertEquals(1, bins[1].size());
        assertSame(junction, e1.source());
        router.finishIndex(3);
        bins = router.transformBinsWithCache(router.transformBins(bins));
        // The junction goes straight below s's center x 55, at s's bottom edge y 30.
        g.setCenter(junction, 55, 30);
        router.finishBins(bins);
        router.flushSecondary();

        // Both edges now leave s's bottom center (55, 30), drop to the shared track at y 50 and
        // turn toward t1's center x 15 and t2's center x 95; t2 has moved from 30 to 70.
        assertNull(junction.getGraph());
        assertSame(s, e1.source());
        assertSame(s, e2.source());
        assertPoint(55, 30, g.getSourcePoint(e1));
        assertPoint(55, 50, g.getPath(e1).getBend(0));
        assertPoint(15, 50, g.getPath(e1).getBend(1));
        assertPoint(95, 50, g.getPath(e2).getBend(1));
        assertPoint(95, 70, g.getTargetPoint(e2));
    }

    @Test
    void ownRunsIntoATargetGroupNeverTurnBack() {
        // sources in layer 0, then the target in layer 1, whose junction stands straight above it: between the
        // sources, then beyond all three
        double[][] inputs = {{0, 100, 50}, {0, 100, 200, 300}};
        for (int input = 0; input < inputs.length; input++) {
            // New fields, so node() and router() work on a fresh graph for each input.
            g = new LayoutContext();
            layerIds = g.createNodeMap();
            int count = inputs[input].length - 1;
            Vertex t = node(1, inputs[input][count], 20);
            EdgeMap groups = g.createEdgeMap();
            Edge[] edges = new Edge[count];
            for (int i = 0; i < count; i++) {
                edges[i] = g.createEdge(node(0, inputs[input][i], 0), t);
                groups.set(edges[i], "G");
            }
            Vertex[] nodes = g.getNodeArray();
            for (int i = 0; i < nodes.length; i++)
                g.setSize(nodes[i], 40, 20);
            g.addDataProvider(PortConstraintKeys.TARGET_GROUP_KEY, groups);
            EdgeRouter router = router();
            router.setExtraSpacing(30);

            router.commit();
            router.applyEdges(2, new ArcList());
            // The target group adds one layer, holding the junction in bin 1.
            assertEquals(3, router.resolveIndex(2));
            Node[] bins = {new Node(), new Node(), new Node()};
            nodes = g.getNodeArray();
            for (int i = 0; i < nodes.length; i++)
                bins[layerIds.getInt(nodes[i])].add(nodes[i]);
            Vertex junction = (Vertex) bins[1].first();
            router.finishIndex(3);
            bins = router.transformBinsWithCache(router.transformBins(bins));
            // All nodes were resized to 40 by 20, so the target's center is x + 20: 70 between the
            // source centers 20 and 120 in the first input, 320 beyond 20, 120 and 220 in the
            // second.
            g.setCenter(junction, inputs[input][count] + 20, 20);
            router.finishBins(bins);
            router.flushSecondary();

            // each edge ends at the target's one port, and none climbs back up to the junction
            for (int i = 0; i < count; i++) {
                assertSame(t, edges[i].target());
                assertPoint(inputs[input][count] + 20, g.getNodeBox(t).getY(), g.getTargetPoint(edges[i]));
                PathBuilder path = g.getPath(edges[i]);
                double y = g.getSourcePoint(edges[i]).y;
                for (int j = 0; j < path.getBendCount(); j++) {
                    assertTrue(path.getBend(j).y >= y);
                    y = path.getBend(j).y;
                }
                assertTrue(g.getTargetPoint(edges[i]).y >= y);
            }
        }
    }

    @Test
    void ringMovedOntoALargerBoxMeasuresItsSides() {
        EdgeRouter.Ring ring = new EdgeRouter.Ring(0, 0, 30, 30);
        NodeBox box = new NodeBox();
        box.setLocation(10, 20);
        box.setSize(60, 40);
        // setBounds takes its sides from the box, not from the 30 by 30 the ring was built with:
        // side 0 reads the width 60, side 1 the height 40.
        ring.setBounds(box);
        assertEquals(60, ring.sideSize(0), 1e-9);
        assertEquals(40, ring.sideSize(1), 1e-9);
    }

    @Test
    void selfLoopRunsAroundTheTopRightCorner() {
        Vertex v = node(0, 0, 0);
        Edge loop = g.createEdge(v, v);
        EdgeRouter router = router();

        Node[] bins = assignPorts(router, new Node[] {layer(new Vertex[] {v})});
        // The loop reserves 10 on v's right, as far as its path reaches past the right side at 30,
        // to x 40.
        assertEquals(10.0, g.getDataProvider(InsetKeys.RIGHT).getDouble(v));
        router.finishBins(bins);
        assertSame(v, loop.source());
        assertPoint(15, 0, g.getSourcePoint(loop));
        // The loop leaves the top center (15, 0), climbs to y -10, runs right to x 40, drops to
        // v's center height 15 and enters the right side at (30, 15).
        PathBuilder path = g.getPath(loop);
        assertEquals(3, path.getBendCount());
        assertPoint(15, -10, path.getBend(0));
        assertPoint(40, -10, path.getBend(1));
        assertPoint(40, 15, path.getBend(2));
        assertPoint(30, 15, g.getTargetPoint(loop));
    }
}
