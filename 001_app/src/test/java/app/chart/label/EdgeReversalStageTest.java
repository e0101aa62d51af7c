/*
 * Checks that the reversal stage lets its core layouter see reversed edges, with their end data
 * swapped, and then undoes every change except node moves. Core records e's source, its
 * target-side constraint, its first bend and its source port offset. It then shifts a node, so the
 * restore happens on changed geometry. The second scenario marks, through reverseEdgesBelowRoot,
 * only the edges that point toward the given root. A root from another graph is rejected.
 */
package app.chart.label;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import app.geom.RotatedRect;
import app.geom.Size;
import app.graph.Edge;
import app.graph.DataProvider;
import app.graph.ObjectMap;
import app.graph.Vertex;
import app.reflect.MapUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class EdgeReversalStageTest {

    /** Records what it sees of e and moves node b. */
    static class Core implements Layouter {
        final Edge e;
        final Vertex moved;
        final List seen = new ArrayList();

        Core(Edge e, Vertex moved) {
            this.e = e;
            this.moved = moved;
        }

        public boolean canLayout(LayoutContext graph) {
            return true;
        }

        public void doLayout(LayoutContext graph) {
            DataProvider target = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
            seen.add(e.source());
            seen.add(target == null ? null : target.get(e));
            seen.add(graph.getPath(e).getBend(0));
            seen.add(graph.getSourcePointRel(e));
            // Moving the node during the core run means the label check afterwards must work
            // against the node's new box.
            graph.setLocation(moved, graph.getNodeBox(moved).getX() + 50, graph.getNodeBox(moved).getY());
        }
    }

    @Test
    void theCoreSeesReversedEdgesAndEverythingIsRestoredAfter() {
        LayoutContext g = new LayoutContext();
        Vertex a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b);
        g.setSize(a, 20, 20);
        g.setSize(b, 20, 20);
        g.setLocation(b, 0, 100);
        g.setSourcePointRel(e, new Point(0, 10));
        g.setTargetPointRel(e, new Point(0, -10));
        g.getPath(e).addPoint(50, 30);
        g.getPath(e).addPoint(50, 70);
        // The constraint is registered under the source key only, so the core finding it under the
        // target key shows the swap.
        Object constraint = PortConstraintFactory.create((byte) 2);
        Map constraints = new HashMap();
        constraints.put(e, constraint);
        DataProvider sourceConstraints = MapUtil.fromMap(constraints);
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceConstraints);
        PolarLabelLayout model = new PolarLabelLayout();
        // The label sits at distance 30 and angle 0.5 in the polar model. Its bounds are computed
        // once here and stored unchanged in the label box.
        RotatedRect bounds = model.placeLabel(new Size(10, 10), g.getPath(e), g.getNodeBox(a), g.getNodeBox(b),
                new PolarLabelLayout.PolarPoint(30, 0.5, 0));
        EdgeLabelBox label = new EdgeLabelBox(bounds, model, null);
        g.setBoxes(e, new EdgeLabelBox[]{label});

        Core core = new Core(e, b);
        new EdgeReversalStage(core).doLayout(g);
        // With no reversal marks registered, e is still reversed for the core. Its source is b,
        // its bends come in reverse order ((50,70) first), and the source offset is the old target
        // offset (0,-10).
        assertEquals(b, core.seen.get(0));
        assertSame(constraint, core.seen.get(1));
        assertEquals(new Point(50, 70), core.seen.get(2));
        assertEquals(new Point(0, -10), core.seen.get(3));

        // After the run e is back in a's out-edge list. The original source provider is restored
        // by identity, and no target provider is left behind.
        assertSame(a, e.source());
        assertSame(e, a.firstOutEdge());
        assertSame(sourceConstraints, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY));
        assertNull(g.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY));
        assertEquals(new Point(50, 30), g.getPath(e).getBend(0));
        assertEquals(new Point(0, 10), g.getSourcePointRel(e));
        // the label stays where it was and its parameter describes it on the edge as it is now
        assertSame(bounds, label.getBounds());
        RotatedRect again = model.placeLabel(new Size(10, 10), g.getPath(e), g.getNodeBox(a), g.getNodeBox(b),
                label.getPosition());
        assertEquals(bounds.getAnchorX(), again.getAnchorX(), 1e-9);
        assertEquals(bounds.getAnchorY(), again.getAnchorY(), 1e-9);
    }

    @Test
    void onlyEdgesPointingTowardTheRootAreMarkedAndReversed() {
        final LayoutContext g = new LayoutContext();
        final Vertex r = g.createNode(), a = g.createNode(), b = g.createNode();
        Edge ra = g.createEdge(r, a), ba = g.createEdge(b, a);
        // reverseEdgesBelowRoot marks ba, which points into a and so toward the root r, and does
        // not mark ra, which points away from r.
        final ObjectMap marks = MapUtil.createMap(new HashMap());
        EdgeReversalStage.reverseEdgesBelowRoot(g, r, marks);
        assertFalse(marks.getBool(ra));
        assertTrue(marks.getBool(ba));

        g.addDataProvider(EdgeReversalStage.REVERSE_EDGES_KEY, marks);
        Core core = new Core(ba, b);
        // Core reads bend 0 of its edge, so ba gets one bend before the stage runs.
        g.getPath(ba).addPoint(0, 0);
        new EdgeReversalStage(core).doLayout(g);
        assertSame(a, core.seen.get(0));
        assertSame(b, ba.source());
        assertSame(r, ra.source());

        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                // The root here belongs to a fresh context and not to g, which yields
                // IllegalArgumentException.
                EdgeReversalStage.reverseEdgesBelowRoot(g, new LayoutContext().createNode(), marks);
            }
        });
    }
}
