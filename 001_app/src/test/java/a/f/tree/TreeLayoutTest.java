package a.f.tree;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.geom.Point;
import app.graph.Edge;
import app.graph.Vertex;
import app.reflect.MapUtil;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TreeLayoutTest {
    LayoutContext g;
    Vertex r, a, b, c;
    Edge ra;

    /** Root r with children a, b, c, all 30 by 30, scattered. */
    void tree() {
        g = new LayoutContext();
        r = g.createNode();
        a = g.createNode();
        b = g.createNode();
        c = g.createNode();
        Vertex[] all = {r, a, b, c};
        for (int i = 0; i < all.length; i++)
            g.setSize(all[i], 30, 30);
        g.setLocation(r, 500, 500);
        g.setLocation(c, 200, 200);
        g.setLocation(b, 100, 100);
        g.setLocation(a, 0, 0);
        g.createEdge(r, c);
        ra = g.createEdge(r, a);
        g.createEdge(r, b);
    }

    void assertAt(Vertex v, double x, double y, String what) {
        assertEquals(x, g.getNodeBox(v).getX(), 1e-9, what);
        assertEquals(y, g.getNodeBox(v).getY(), 1e-9, what);
    }

    @Test
    void smallTreeInEachOrientation() {
        // parent-to-child gap 40 and sibling gap 20 in orientations 0 and 2; swapped in 1 and 3
        double[][] expected = {
            // r, a, b, c positions, then the two bus bends of r->a
            {50, -70, 0, 0, 50, 0, 100, 0, 65, -20, 15, -20},
            {20, 70, -30, 0, -30, 70, -30, 140, 10, 85, 10, 15},
            {50, 40, 0, -30, 50, -30, 100, -30, 65, 20, 15, 20},
            {-50, 70, 0, 0, 0, 70, 0, 140, -10, 85, -10, 15},
        };
        for (byte o = 0; o < 4; o++) {
            tree();
            TreeLayout layout = new TreeLayout(o, 40, 20);
            assertTrue(layout.canLayout(g));
            layout.doLayout(g);
            double[] x = expected[o];
            assertAt(r, x[0], x[1], "r in " + o);
            assertAt(a, x[2], x[3], "a in " + o);
            assertAt(b, x[4], x[5], "b in " + o);
            assertAt(c, x[6], x[7], "c in " + o);
            PathBuilder path = g.getPath(ra);
            assertEquals(2, path.getBendCount(), "bends in " + o);
            assertEquals(new Point(x[8], x[9]), path.getBend(0));
            assertEquals(new Point(x[10], x[11]), path.getBend(1));
        }

        tree();
        g.createEdge(a, r);
        assertFalse(new TreeLayout().canLayout(g));
    }

    @Test
    void portSidesShapeTheEdgeAtTheChildsEnd() {
        // a south side at the parent's end is where the edge leaves anyway: no detour at a
        tree();
        Map sides = new HashMap();
        sides.put(ra, PortConstraintFactory.create((byte) 2));
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, MapUtil.fromMap(sides));
        new TreeLayout((byte) 0, 40, 20).doLayout(g);
        assertEquals(2, g.getPath(ra).getBendCount());

        // a south side at a's end: the edge runs down past a's left side and enters it from below
        tree();
        sides.put(ra, PortConstraintFactory.create((byte) 2));
        g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, MapUtil.fromMap(sides));
        new TreeLayout((byte) 0, 40, 20).doLayout(g);
        PathBuilder path = g.getPath(ra);
        assertEquals(4, path.getBendCount());
        assertEquals(new Point(-10, 40), path.getBend(2));
        assertEquals(new Point(15, 40), path.getBend(3));
        assertAt(a, 0, 0, "a");
    }
}
