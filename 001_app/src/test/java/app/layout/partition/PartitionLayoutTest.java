/*
 * Runs the partition layout on a three-node graph and the partition edge router on a node with
 * four grouped out-edges. The first test checks layer spacing, edge end points and a bend for both
 * compact settings, and that the graph, its maps and the caller's providers come back as they
 * were; the second checks the cyclic edge pairs the router collects around each node.
 */
package app.layout.partition;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PathBuilder;
import app.flow.routing.RoutingConfig;
import app.graph.Edge;
import app.graph.CellList;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.layout.Orientation;
import app.layout.layered.LayeredKeys;
import app.layout.layered.NodeInfo;
import app.layout.layered.core.LayerContext;
import app.layout.layered.core.PartitionCell;
import app.layout.layered.support.LayoutOptions;
import app.reflect.MapUtil;
import app.reflect.PortDataUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class PartitionLayoutTest {

    @Test
    void layersFollowEachOtherSpacingApartAndEveryEdgeIsRouted() {
        // Once with compact off, then on; only the bend check below is limited to the first pass.
        for (int compact = 0; compact < 2; compact++) {
            LayoutContext g = new LayoutContext();
            Vertex a = g.createNode(), b = g.createNode(), c = g.createNode();
            Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ac = g.createEdge(a, c);
            for (int i = 0; i < 3; i++)
                g.setSize(g.getNodeArray()[i], 30, 30);
            // The caller's orientation provider says top to bottom while the layouter is built
            // left to right; the last assertion checks the layout leaves it untouched.
            g.addDataProvider("PARTITION_ORIENTATION_DPKEY", PortDataUtil.of(Orientation.TOP_TO_BOTTOM));
            g.addDataProvider(LayeredKeys.NODE_INFO_KEY, MapUtil.createEdgeMap(new HashMap()));
            // Counts taken before the layout, to check afterwards that it leaves no extra maps
            // behind.
            int nodeMaps = g.getNodeMaps().length, edgeMaps = g.getEdgeMaps().length;

            PartitionLayouter layouter = new PartitionLayouter(Orientation.LEFT_TO_RIGHT);
            layouter.setCompact(compact == 1);
            layouter.doLayout(g);

            // layers left to right, 25 apart
            NodeBox ba = g.getNodeBox(a), bb = g.getNodeBox(b), bcx = g.getNodeBox(c);
            // Each node is 30 wide, so b starts 30 + 25 = 55 right of a, and c 55 right of b.
            assertEquals(ba.getX() + 30 + 25, bb.getX(), 1e-9);
            assertEquals(bb.getX() + 30 + 25, bcx.getX(), 1e-9);
            List edges = Arrays.asList(new Object[] {ab, bc, ac});
            for (int i = 0; i < edges.size(); i++) {
                Edge e = (Edge) edges.get(i);
                // Every edge leaves its source's right side (x + 30) and enters its target's left
                // side.
                assertEquals(g.getNodeBox(e.source()).getX() + 30, g.getSourcePoint(e).x, 1e-9);
                assertEquals(g.getNodeBox(e.target()).getX(), g.getTargetPoint(e).x, 1e-9);
            }
            // a-c runs around b's layer through the place of the node that split it
            if (compact == 0)
                assertEquals(bb.getX() + 15, g.getPath(ac).getBend(2).x, 1e-9);
            // Temporary nodes and edges are gone: still three nodes and exactly the original
            // edges.
            assertEquals(3, g.nodeCount());
            assertEquals(new HashSet(edges), new HashSet(Arrays.asList(g.getEdgeArray())));
            assertEquals(nodeMaps, g.getNodeMaps().length);
            assertEquals(edgeMaps, g.getEdgeMaps().length);
            assertNull(g.getDataProvider(LayoutOptions.NODE_DATA_KEY));
            assertSame(Orientation.TOP_TO_BOTTOM, g.getDataProvider("PARTITION_ORIENTATION_DPKEY").get(g));
        }
    }

    @Test
    void routePathsAreCollectedAroundEveryNode() {
        LayoutContext g = new LayoutContext();
        Vertex n = g.createNode(), lone = g.createNode();
        Edge[] e = new Edge[4];
        HashMap groups = new HashMap();
        for (int i = 0; i < 4; i++) {
            e[i] = g.createEdge(n, g.createNode());
            // e[0] and e[1] form group A, e[2] and e[3] group B.
            groups.put(e[i], i < 2 ? "A" : "B");
        }
        g.createEdge(lone, g.createNode());
        RoutingConfig config = new RoutingConfig(g);
        config.setSourceEdge(n, e[0]);
        PartitionEdgeRouter router = new PartitionEdgeRouter();
        router.setContext(new LayerContext(g, MapUtil.fromMap(groups), PortDataUtil.of(new PartitionCell(null))));
        router.setEdgeLayout(config);
        NodeMap out = g.createNodeMap();
        router.routeEdges(out);

        CellList paths = (CellList) out.get(n);
        assertEquals(4, paths.size());
        for (int i = 0; i < 4; i++) {
            Integer side = Integer.valueOf(i == 3 ? 3 : -1);
            // Entry i pairs e[i] with the next edge around n, wrapping after e[3]: i = 3 gives
            // [e[3], e[0], 3, 0], while the other entries carry -1 in the third place.
            assertEquals(Arrays.asList(new Object[] {e[i], e[(i + 1) % 4], side, Integer.valueOf(0)}),
                Arrays.asList(((CellList) paths.elementAt(i)).toArray()));
        }
        // lone has a single edge, and its list stays empty.
        assertTrue(((CellList) out.get(lone)).isEmpty());
    }
}
