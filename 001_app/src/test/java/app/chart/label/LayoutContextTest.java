/*
 * Checks the layout context's node geometry and port handling, and the fixed-node stage that wraps
 * a core layouter. Port points are stored relative to the node center, and the absolute and
 * relative setters convert between the two. The fixed-node stage runs its core and then shifts
 * everything back so the fixed nodes' bounds are centered where they started.
 */
package app.chart.label;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.Vertex;
import app.reflect.MapUtil;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LayoutContextTest {

    @Test
    void nodeBoxesAndPortPoints() {
        LayoutContext g = new LayoutContext();
        Vertex v = g.createNode(), w = g.createNode();
        Edge e = g.createEdge(v, w);
        g.setSize(v, 30, 20);
        // A 30 by 20 node centered at (100,50) has its box corner at (100-15, 50-10) = (85,40).
        g.setCenter(v, 100, 50);
        NodeBox box = g.getNodeBox(v);
        assertEquals(85, box.getX());
        assertEquals(40, box.getY());
        assertEquals(30, box.getWidth());
        g.setLocation(w, 0, 0);
        g.setSize(w, 10, 10);

        g.setSourcePointRel(e, new Point(5, 0));
        // Absolute port point = center + offset: (100,50)+(5,0) = (105,50). Setting (90,50)
        // absolutely stores the offset (-10,0).
        assertEquals(new Point(105, 50), g.getSourcePoint(e));
        g.setSourcePoint(e, new Point(90, 50));
        assertEquals(new Point(-10, 0), g.getSourcePointRel(e));
        // w is 10 by 10 at the origin, so its center is (5,5) and the absolute target (5,0) is
        // stored as (0,-5). The path holds the same relative value.
        g.setTargetPoint(e, new Point(5, 0));
        assertEquals(new Point(0, -5), g.getTargetPointRel(e));
        assertEquals(new Point(0, -5), g.getPath(e).getTargetPoint());

        // resetPorts zeroes the offsets, so every port sits on its node's center, which is (5,5)
        // for w.
        LayoutUtils.resetPorts(g);
        assertEquals(Point.ORIGIN, g.getSourcePointRel(e));
        assertEquals(new Point(5, 5), g.getTargetPoint(e));
    }

    @Test
    void fixedNodesKeepTheirPlaceAroundTheCoreLayout() {
        LayoutContext g = new LayoutContext();
        Vertex a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b);
        g.setSize(a, 20, 20);
        g.setCenter(a, 100, 50);
        g.setSize(b, 20, 20);
        g.setCenter(b, 200, 50);
        g.setSize(c, 20, 20);
        g.setCenter(c, 0, 0);
        g.getPath(ab).addPoint(150, 80);
        Map fixed = new HashMap();
        fixed.put(a, Boolean.TRUE);
        fixed.put(b, Boolean.TRUE);
        g.addDataProvider(FixNodeLayoutStage.FIXED_NODE_KEY, MapUtil.fromMap(fixed));

        // The core moves every node and bend by (60, 30) and b once more by (20, 0), so the
        // center of the fixed nodes' bounds moves by (70, 30) and everything is moved back by that.
        FixNodeLayoutStage stage = new FixNodeLayoutStage(new Layouter() {
            public boolean canLayout(LayoutContext graph) {
                return true;
            }

            public void doLayout(LayoutContext graph) {
                for (NodeIterator it = graph.nodes(); it.ok(); it.next())
                    graph.setCenter(it.node(), graph.getCenterX(it.node()) + 60, graph.getCenterY(it.node()) + 30);
                graph.setCenter(b, graph.getCenterX(b) + 20, graph.getCenterY(b));
                for (ArcIterator it = graph.edges(); it.ok(); it.next()) {
                    PathBuilder path = graph.getPath(it.edge());
                    // Bend 0 is read before clearPoints, since clearing drops it. Only ab has a
                    // bend, so only one edge is handled here.
                    Point bend = path.getBend(0);
                    path.clearPoints();
                    path.addPoint(bend.x + 60, bend.y + 30);
                }
            }
        });
        assertTrue(stage.canLayout(g));
        stage.doLayout(g);
        // a: (100+60-70, 50+30-30) = (90,50). b: 200+60+20-70 = 210. c is not fixed but moves back
        // with everything else: 0+60-70 = -10. The bend: (150+60-70, 80+30-30) = (140,80).
        assertEquals(90, g.getCenterX(a));
        assertEquals(50, g.getCenterY(a));
        assertEquals(210, g.getCenterX(b));
        assertEquals(-10, g.getCenterX(c));
        assertEquals(new Point(140, 80), g.getPath(ab).getBend(0));
    }
}
