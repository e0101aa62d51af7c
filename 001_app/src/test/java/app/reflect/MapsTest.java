/*
 * Checks per-graph node and edge maps, named data providers, and a layout stage that reorders a
 * graph's nodes and edges by comparable values taken from two providers.
 */
package app.reflect;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.label.LayoutContext;
import app.chart.label.NormalizingOrderStage;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MapsTest {

    @Test
    void graphMapsAndDataProviders() {
        DirectedGraph g = new DirectedGraph();
        Vertex a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b);

        NodeMap nodes = g.createNodeMap();
        EdgeMap edges = g.createEdgeMap();
        // A fresh node map reads 0 for an unset int and null for an unset object.
        assertEquals(0, nodes.getInt(a));
        assertNull(nodes.get(a));
        nodes.setInt(a, 7);
        nodes.setDouble(b, 1.5);
        edges.setBool(e, true);
        assertEquals(7, nodes.getInt(a));
        assertEquals(1.5, nodes.getDouble(b));
        assertTrue(edges.getBool(e));
        // Creating the node map registered it with the graph; disposing both maps removes them,
        // leaving no maps of either kind.
        assertEquals(1, g.getNodeMaps().length);
        g.disposeNodeMap(nodes);
        g.disposeEdgeMap(edges);
        assertEquals(0, g.getNodeMaps().length);
        assertEquals(0, g.getEdgeMaps().length);

        // Unknown provider names give null rather than an error.
        assertNull(g.getDataProvider("unknown"));
        DataProvider selected = MapUtil.createEdgeMap(new HashMap());
        g.addDataProvider("selected", selected);
        assertSame(selected, g.getDataProvider("selected"));
        g.removeDataProvider("selected");
        assertNull(g.getDataProvider("selected"));

    }

    @Test
    void normalizingOrderFollowsTheComparables() {
        final LayoutContext g = new LayoutContext();
        Vertex a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), cb = g.createEdge(c, b);
        Map nodeOrder = new HashMap();
        nodeOrder.put(a, "z");
        nodeOrder.put(b, "x");
        nodeOrder.put(c, "y");
        Map edgeOrder = new HashMap();
        edgeOrder.put(ab, Integer.valueOf(3));
        edgeOrder.put(ac, Integer.valueOf(1));
        edgeOrder.put(cb, Integer.valueOf(2));
        final NormalizingOrderStage stage = new NormalizingOrderStage();
        g.addDataProvider(NormalizingOrderStage.COMPARABLE_NODE_DPKEY, MapUtil.fromMap(nodeOrder));
        // Only the node provider is registered so far, and the stage must fail with
        // IllegalStateException until the edge provider is added too.
        assertThrows(IllegalStateException.class, new Executable() {
            public void execute() {
                stage.doLayout(g);
            }
        });

        g.addDataProvider(NormalizingOrderStage.COMPARABLE_EDGE_DPKEY, MapUtil.fromMap(edgeOrder));
        stage.doLayout(g);
        // Nodes sort by their strings x < y < z, giving b, c, a; edges sort by 1 < 2 < 3, giving
        // ac, cb, ab.
        assertArrayEquals(new Vertex[]{b, c, a}, g.getNodeArray());
        assertArrayEquals(new Edge[]{ac, cb, ab}, g.getEdgeArray());
        // The per-node edge lists follow the same order. Of a's out-edges ab(3) and ac(1), ac
        // comes first. Of b's in-edges ab(3) and cb(2), cb comes first. Node a now sits at index
        // 2.
        assertSame(ac, a.firstOutEdge());
        assertSame(cb, b.firstInEdge());
        assertEquals(2, a.index());
    }
}
