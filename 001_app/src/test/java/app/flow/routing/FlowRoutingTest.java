package app.flow.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.flow.core.ResidualGraph;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.Vertex;
import app.reflect.MapUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;

class FlowRoutingTest {

    /** Edges u-v as a pair of opposite edges; the first goes forward (side 1). */
    private static Edge pair(DirectedGraph g, RoutingConfig cfg, Vertex u, Vertex v) {
        Edge e = g.createEdge(u, v);
        cfg.setSide(e, 1);
        return e;
    }

    @Test
    void pathRouterInsertsAnEdgeAcrossTheSeparatingEdge() {
        // S at the bottom, T at the top; paths S-A-Y-T (left), S-M-T (middle), S-B-X-T (right).
        // Out-edges are created in counter-clockwise order around every node.
        DirectedGraph g = new DirectedGraph();
        Vertex s = g.createNode(), t = g.createNode(), a = g.createNode(), y = g.createNode(),
            m = g.createNode(), b = g.createNode(), x = g.createNode();
        RoutingConfig cfg = new RoutingConfig(g);
        Edge sb = pair(g, cfg, s, b);
        pair(g, cfg, s, m);
        pair(g, cfg, s, a);
        pair(g, cfg, a, y);
        g.createEdge(a, s);
        pair(g, cfg, y, t);
        g.createEdge(y, a);
        Edge mt = pair(g, cfg, m, t);
        g.createEdge(m, s);
        pair(g, cfg, b, x);
        g.createEdge(b, s);
        pair(g, cfg, x, t);
        g.createEdge(x, b);
        g.createEdge(t, y);
        Edge tm = g.createEdge(t, m);
        g.createEdge(t, x);
        ResidualGraph res = new ResidualGraph(g);
        assertSame(tm, res.reverse(mt));
        res.initialize(res.record(sb));
        cfg.setSourceEdge(s, sb);

        EdgeMap[] flags = new EdgeMap[5];
        for (int i = 0; i < flags.length; i++)
            flags[i] = MapUtil.createEdgeMap(new HashMap());
        res.setListener(new PairFlagUpdater(res, flags[0], flags[1], flags[2], flags[3], flags[4]));
        flags[0].setBool(mt, true);
        flags[2].setBool(mt, true);

        // the edge B-Y to insert is not embedded yet: it has no opposite edge
        Edge st = g.createEdge(b, y);
        ArcList crossed = new PathRouter(res, cfg, s, t).augment(st, new ArcList(), null);

        assertEquals(Arrays.asList(new Object[] {mt}), Arrays.asList(crossed.toArray()));
        assertFalse(Arrays.asList(g.getEdgeArray()).contains(st));
        assertFalse(Arrays.asList(g.getEdgeArray()).contains(mt));
        assertEquals(8, g.nodeCount());
        Vertex cross = g.getNodeArray()[7];
        // B's new edge lies between B-X and B-S, in the face it came from
        assertEquals(Arrays.asList(new Object[] {x, cross, s}), targets(b));
        assertEquals(Arrays.asList(new Object[] {t, y, m, b}), targets(cross));
        // 8 nodes, 11 edge pairs: 5 faces, the outer one still at S-B
        int faces = 0;
        for (a.f.j.FaceCursor it = res.faces(); it.ok(); it.next())
            faces++;
        assertEquals(5, faces);
        assertSame(res.record(sb), res.outerFace());

        // the pieces of M-T carry its flags, their opposite edges those of T-M
        Edge mx = m.firstOutEdge(), xt = cross.firstOutEdge();
        assertSame(cross, mx.target());
        assertTrue(flags[0].getBool(mx) && flags[0].getBool(xt));
        assertFalse(flags[0].getBool(res.reverse(mx)));
        assertTrue(flags[2].getBool(res.reverse(xt)));

        // merging back copies the first piece's flags to the whole edge
        Edge merged = g.createEdge(m, t), back = g.createEdge(t, m);
        ResidualGraph joined = new ResidualGraph(g);
        new PairFlagUpdater(joined, flags[0], flags[1], flags[2], flags[3], flags[4])
            .edgesMerged(new Edge[] {mx, xt}, merged);
        assertTrue(flags[0].getBool(merged));
        assertFalse(flags[0].getBool(back));
        assertTrue(flags[2].getBool(back));
    }

    private static List targets(Vertex v) {
        Object[] out = new Object[v.outDegree()];
        int i = 0;
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
            out[i++] = e.target();
        return Arrays.asList(out);
    }

    @Test
    void parallelEdgesMergeIntoTheMarkedOne() {
        DirectedGraph g = new DirectedGraph();
        Vertex u = g.createNode(), v = g.createNode();
        Edge e1 = g.createEdge(u, v), e2 = g.createEdge(u, v), e3 = g.createEdge(u, v);
        HashMap marks = new HashMap();
        marks.put(e2, Integer.valueOf(1));
        ComponentFinder finder = new ComponentFinder(g, MapUtil.fromMap(marks), MapUtil.fromMap(new HashMap()));
        finder.traverse();

        assertEquals(Arrays.asList(new Object[] {e2}), Arrays.asList(g.getEdgeArray()));
        assertEquals(3, finder.countAffected(e2));
        assertEquals(1, finder.countAffected(e1));
        ArcList left = new ArcList(), right = new ArcList();
        finder.partition(null, left, right);
        assertEquals(Arrays.asList(new Object[] {e1, e3}), Arrays.asList(left.toArray()));
        assertTrue(right.isEmpty());
        finder.release();
    }

    @Test
    void orderingDefersNodesWithFlaggedInEdges() {
        DirectedGraph g = new DirectedGraph();
        Vertex b = g.createNode(), c = g.createNode(), a = g.createNode();
        Edge ab = g.createEdge(a, b);
        g.createEdge(c, b);
        HashMap flags = new HashMap();
        flags.put(ab, Integer.valueOf(1));
        NodeOrdering ordering = new NodeOrdering();
        ordering.setEdgeFlags(MapUtil.fromMap(flags));
        Node order = ordering.order(g);
        assertEquals(Arrays.asList(new Object[] {c, a, b}), Arrays.asList(order.toArray()));

        // without the flag b, with the fewest unplaced neighbours after c, goes before a
        ordering.setEdgeFlags(MapUtil.fromMap(new HashMap()));
        assertEquals(Arrays.asList(new Object[] {c, b, a}), Arrays.asList(ordering.order(g).toArray()));
    }
}
