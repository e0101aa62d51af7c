/*
 * Checks the port-constraint configurator on a two-node canvas. In manual mode it gives fixed
 * sides to the edge ends that the sphere-of-action option picks. In sketch mode it reads each side
 * from where the edge end touches its node. With the remove option it unregisters both constraint
 * maps and hands them to the canvas for disposal. Each scenario first calls drawing(), because a
 * run writes data providers into the canvas it was given. side() reads back the factory stored for
 * an edge end.
 */
package app.altelio;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.geom.Point;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.Vertex;
import app.ui.ItemGroup;
import geometry.Canvas;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PortConstraintConfiguratorTest {
    Canvas g;
    Vertex u, v;
    Edge e, f;
    /**
     * Receives every map passed to disposeEdgeMap, in call order, so the removal case can check
     * which maps were handed back and in what sequence.
     */
    final List disposed = new ArrayList();

    /** u above v; e runs from u to v, f back from v to u. */
    private void drawing() {
        g = new Canvas() {
            public void disposeEdgeMap(EdgeMap map) {
                disposed.add(map);
            }
        };
        u = g.createNode();
        v = g.createNode();
        g.setSize(u, 30, 30);
        g.setSize(v, 30, 30);
        // u keeps its default location and v moves to y=100, so u spans y 0..30 and v spans
        // 100..130 with v below u.
        g.setLocation(v, 0, 100);
        e = g.createEdge(u, v);
        f = g.createEdge(v, u);
    }

    /**
     * Every manual run asks for side SOUTH at sources and NORTH at targets; below these come back
     * as 2 and 1.
     */
    private static PortConstraintConfigurator manual(String sphere) {
        PortConstraintConfigurator c = new PortConstraintConfigurator();
        ItemGroup o = c.getOptionHandler();
        o.getItem("CONFIGURATION_METHOD").setValue("ENTER_MANUALLY");
        o.getItem("SIDE_AT_SOURCE").setValue("SOUTH");
        o.getItem("SIDE_AT_TARGET").setValue("NORTH");
        o.getItem("SPHERE_OF_ACTION").setValue(sphere);
        return c;
    }

    /**
     * Returns -1 when the provider has no constraint for this edge end; the provider itself must
     * exist for the key.
     */
    private int side(Object key, Edge edge) {
        PortConstraintFactory p = (PortConstraintFactory) g.getDataProvider(key).get(edge);
        return p == null ? -1 : p.getSide();
    }

    private static final Object S = PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, T = PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY;

    @Test
    void eachSphereOfActionSetsItsEdgeEnds() {
        drawing();
        manual("ALL").start(g);
        assertEquals(2, side(S, e));
        assertEquals(1, side(T, e));
        assertEquals(2, side(S, f));
        // Constraints entered manually come out weak.
        assertFalse(((PortConstraintFactory) g.getDataProvider(S).get(e)).isStrong());

        drawing();
        // Only f is selected, so e keeps no source constraint while both ends of f are set.
        g.setSelected(f, true);
        manual("SELECTED_EDGES").start(g);
        assertEquals(-1, side(S, e));
        assertEquals(2, side(S, f));
        assertEquals(1, side(T, f));

        // only v selected: e gets its target end, f its source end
        drawing();
        g.setSelected(v, true);
        PortConstraintConfigurator c = manual("SELECTED_NODES");
        c.start(g);
        assertEquals(-1, side(S, e));
        assertEquals(1, side(T, e));
        assertEquals(2, side(S, f));
        assertEquals(-1, side(T, f));
        // a second run keeps the registered maps and writes into them
        DataProvider maps = g.getDataProvider(S);
        // Switching to ALL on the same configurator and running again must reuse the provider
        // found after the first run.
        c.getOptionHandler().getItem("SPHERE_OF_ACTION").setValue("ALL");
        c.start(g);
        assertSame(maps, g.getDataProvider(S));
        assertEquals(2, side(S, e));
    }

    @Test
    void sketchSidesAndRemoval() {
        drawing();
        g.setSourcePoint(e, new Point(15, 30));
        g.setTargetPoint(e, new Point(0, 115));
        g.setSourcePoint(f, new Point(30, 115));
        PortConstraintConfigurator c = new PortConstraintConfigurator();
        ItemGroup o = c.getOptionHandler();
        // Under the default configuration method the side options are disabled, and sides come
        // from the sketch instead.
        assertFalse(o.getItem("SIDE_AT_SOURCE").isEnabled());
        o.getItem("SOURCE_PORT_FIXED").setValue(Boolean.TRUE);
        c.start(g);
        // e leaves u at (15,30) on u's bottom border and gives 2. It enters v at (0,115) on v's
        // left border and gives 8. f leaves v at (30,115) on the right border and gives 4. f's
        // target end was never placed and gives 0.
        assertEquals(2, side(S, e));
        assertEquals(8, side(T, e));
        assertEquals(4, side(S, f));
        assertEquals(0, side(T, f));
        // SOURCE_PORT_FIXED makes the source constraints strong; the target constraints stay weak.
        assertTrue(((PortConstraintFactory) g.getDataProvider(S).get(e)).isStrong());
        assertFalse(((PortConstraintFactory) g.getDataProvider(T).get(e)).isStrong());

        // The providers are kept so the removal run can be checked to dispose exactly these two,
        // source first and target second.
        DataProvider source = g.getDataProvider(S), target = g.getDataProvider(T);
        o.getItem("REMOVE_ALL").setValue(Boolean.TRUE);
        // Turning on REMOVE_ALL disables the sphere option, because removal clears both keys for
        // the whole canvas.
        assertFalse(o.getItem("SPHERE_OF_ACTION").isEnabled());
        c.start(g);
        assertNull(g.getDataProvider(S));
        assertNull(g.getDataProvider(T));
        assertEquals(2, disposed.size());
        assertSame(source, disposed.get(0));
        assertSame(target, disposed.get(1));
    }
}
