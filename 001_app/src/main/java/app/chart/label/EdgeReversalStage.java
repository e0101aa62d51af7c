/*
 * Runs a core layout with selected edges turned around, then turns them back. The edges to turn
 * are flagged by a data provider under REVERSE_EDGES_KEY; when that provider is absent, every edge
 * is turned. reverseEdgesBelowRoot can fill such a map with the edges that point back toward a
 * root, judged by layer numbers counted from that root. doLayout saves the four port constraint
 * and offset providers and registers copies whose source and target sides match the turned edges.
 * It then calls reverseFlaggedEdges before and after doLayoutCore and restores the saved
 * providers. reverseEdge rebuilds each label's placement from its old bounds on the turned edge.
 */
package app.chart.label;

public class EdgeReversalStage extends app.chart.label.LayoutStage {
    /**
     * Marks in reversedEdges each edge met from root whose source lies in a higher layer than its
     * target, so that turning the marked edges makes them point away from root.
     */
    public static void reverseEdgesBelowRoot(final app.chart.label.LayoutContext context, app.graph.Vertex root, final app.graph.ObjectMap reversedEdges) {
        // A root that belongs to a different graph is rejected here, and so is a null root while
        // the bypass flag is zero.
        if ((((app.chart.label.LayoutContext.bypassFlag == 0) && (root == null)) || (root.getGraph() != context))) {
            throw new IllegalArgumentException("Root node does not belong to graph");
        }
        // One int per node, all starting at zero, which computeLayers overwrites with the layer
        // numbers that visitEdge compares.
        app.graph.NodeMap layerId = app.reflect.MapUtil.fromIntArray(new int[context.nodeCount()]);
        app.graph.algo.BreadthFirstLayering.computeLayers(context, new app.graph.Node(root), false, layerId);
        app.graph.algo.EdgeTraversal traversal = new app.graph.algo.EdgeTraversal() {
            @java.lang.Override
            protected void visitEdge(app.graph.Edge edge, app.graph.Vertex node, boolean treeEdge) {
                // in bypass mode the mark goes to the layer map instead
                app.graph.ObjectMap target = layerId;
                if (app.chart.label.LayoutContext.bypassFlag == 0) {
                    // Edges that go from a lower or equal layer to a higher one keep their
                    // direction; for example, source in layer 2 and target in layer 1 is marked,
                    // while layers 1 to 2 or 2 to 2 are not.
                    if (layerId.getInt(edge.source()) <= layerId.getInt(edge.target())) {
                        return;
                    }
                    target = reversedEdges;
                }
                target.setBool(edge, true);
            }
        };
        // The traversal follows edges without regard to their direction, so an edge that points
        // toward root is still reached and checked.
        traversal.setDirected(false);
        traversal.setExhaustive(false);
        traversal.start(context, root);
    }

    /**
     * Key of the data provider whose boolean per edge says whether that edge is turned during
     * layout; doLayout and reverseFlaggedEdges both look it up on the graph.
     */
    public static final java.lang.Object REVERSE_EDGES_KEY = "y.layout.EdgeReversalStage.REVERSE_EDGES_DPKEY";

    public EdgeReversalStage() {
        // No core layouter is given here; the stage gets its core through the superclass.
        this(null);
    }

    public EdgeReversalStage(Layouter context) {
        super(context);
    }

    @java.lang.Override
    public boolean canLayout(app.chart.label.LayoutContext context) {
        // The stage adds no conditions of its own, so the answer comes from the core check alone.
        return canLayoutCore(context);
    }

    @java.lang.Override
    public void doLayout(app.chart.label.LayoutContext context) {
        // Both static flags are read once, and the rest of the method branches on these copies.
        int bypass = app.chart.label.LayoutContext.bypassFlag;
        int interrupt = app.chart.label.LayoutContext.interruptFlag;
        // The four providers are kept in locals before being removed, because the end of the
        // method registers them again unchanged.
        app.graph.DataProvider srcPortConstraintDpKey = context.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        app.graph.DataProvider trgPortConstraintDpKey = context.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        app.graph.DataProvider srcPortOffsetDpKey = context.getDataProvider(PortConstraintKeys.SOURCE_PORT_OFFSET);
        app.graph.DataProvider trgPortOffsetDpKey = context.getDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET);
        context.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        context.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        context.removeDataProvider(PortConstraintKeys.SOURCE_PORT_OFFSET);
        context.removeDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET);
        app.graph.DataProvider reverseEdgesDpKey = context.getDataProvider(app.chart.label.EdgeReversalStage.REVERSE_EDGES_KEY);
        if (bypass != 0) {
            // bypass mode only puts back the target port offsets
            if (reverseEdgesDpKey != null) {
                context.addDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET, trgPortOffsetDpKey);
            }
            return;
        }
        if (reverseEdgesDpKey != null) {
            // For each flagged edge, the source values go into the target maps and the target
            // values into the source maps. For example, a flagged edge with source constraint S
            // and target constraint T lands with T as its source and S as its target.
            java.util.Map newSrcAlteLio = new java.util.HashMap();
            java.util.Map newTrgAlteLio = new java.util.HashMap();
            java.util.Map newSrcPortOffsets = new java.util.HashMap();
            java.util.Map newTrgPortOffsets = new java.util.HashMap();
            boolean isSrcAlteLio;
            app.graph.ArcIterator eit = context.edges();
            while (true) {
                if (!eit.ok()) {
                    // When the loop runs out of edges, this records whether any source constraint
                    // was collected.
                    isSrcAlteLio = newSrcAlteLio.isEmpty();
                    break;
                }
                app.graph.Edge edge = eit.edge();
                boolean reverse = reverseEdgesDpKey.getBool(edge);
                if (interrupt != 0) {
                    // the first edge's flag decides whether the source constraints are set
                    isSrcAlteLio = reverse;
                    break;
                }
                if (reverse) {
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, srcPortConstraintDpKey, newTrgAlteLio);
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, trgPortConstraintDpKey, newSrcAlteLio);
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, srcPortOffsetDpKey, newTrgPortOffsets);
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, trgPortOffsetDpKey, newSrcPortOffsets);
                } else {
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, srcPortConstraintDpKey, newSrcAlteLio);
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, trgPortConstraintDpKey, newTrgAlteLio);
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, srcPortOffsetDpKey, newSrcPortOffsets);
                    app.chart.label.EdgeReversalStage.copyEdgeValue(edge, trgPortOffsetDpKey, newTrgPortOffsets);
                }
                eit.next();
            }
            // Only maps that received at least one value are registered, so a key with no data
            // stays absent during the core layout.
            if (!isSrcAlteLio) {
                context.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, app.reflect.MapUtil.fromMap(newSrcAlteLio));
            }
            if (!newTrgAlteLio.isEmpty()) {
                context.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, app.reflect.MapUtil.fromMap(newTrgAlteLio));
            }
            if (!newSrcPortOffsets.isEmpty()) {
                context.addDataProvider(PortConstraintKeys.SOURCE_PORT_OFFSET, app.reflect.MapUtil.fromMap(newSrcPortOffsets));
            }
            if (!newTrgPortOffsets.isEmpty()) {
                context.addDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET, app.reflect.MapUtil.fromMap(newTrgPortOffsets));
            }
        } else {
            // all edges get reversed, so source and target keys change sides
            if (srcPortConstraintDpKey != null) {
                context.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, srcPortConstraintDpKey);
            }
            if (trgPortConstraintDpKey != null) {
                context.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, trgPortConstraintDpKey);
            }
            if (srcPortOffsetDpKey != null) {
                context.addDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET, srcPortOffsetDpKey);
            }
            if (trgPortOffsetDpKey != null) {
                context.addDataProvider(PortConstraintKeys.SOURCE_PORT_OFFSET, trgPortOffsetDpKey);
            }
        }
        // Flagged edges are reversed on both sides of doLayoutCore. Reversing twice puts them
        // back in their original direction, and the swapped port data covers the time in between.
        reverseFlaggedEdges(context);
        // The core layout runs on the graph while the flagged edges are turned around.
        doLayoutCore(context);
        reverseFlaggedEdges(context);
        // The swapped providers are removed first, so a key that had no original provider ends up
        // absent again.
        context.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        context.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        context.removeDataProvider(PortConstraintKeys.SOURCE_PORT_OFFSET);
        context.removeDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET);
        if (srcPortConstraintDpKey != null) {
            context.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, srcPortConstraintDpKey);
        }
        if (trgPortConstraintDpKey != null) {
            context.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, trgPortConstraintDpKey);
        }
        if (srcPortOffsetDpKey != null) {
            context.addDataProvider(PortConstraintKeys.SOURCE_PORT_OFFSET, srcPortOffsetDpKey);
        }
        if (trgPortOffsetDpKey != null) {
            context.addDataProvider(PortConstraintKeys.TARGET_PORT_OFFSET, trgPortOffsetDpKey);
        }
    }

    /**
     * Stores the provider's value for the edge only when the provider exists and returns a
     * non-null value, so edges without data add nothing to the map.
     */
    private static void copyEdgeValue(app.graph.Edge edge, app.graph.DataProvider dpKey, java.util.Map map) {
        int bypass = app.chart.label.LayoutContext.bypassFlag;
        java.lang.Object value = ((bypass != 0) || (dpKey == null)) ? null : dpKey.get(edge);
        if ((bypass == 0) && (value != null)) {
            map.put(edge, value);
        }
    }

    /**
     * Turns every edge flagged by the REVERSE_EDGES_KEY provider, or every edge when no such
     * provider exists; running it twice restores the original directions.
     */
    public void reverseFlaggedEdges(app.chart.label.LayoutContext context) {
        int bypass = app.chart.label.LayoutContext.bypassFlag;
        int interrupt = app.chart.label.LayoutContext.interruptFlag;
        app.graph.DataProvider reverseEdgesDpKey = context.getDataProvider(app.chart.label.EdgeReversalStage.REVERSE_EDGES_KEY);
        app.graph.ArcIterator eit = context.edges();
        boolean done = false;
        if (reverseEdgesDpKey == null) {
            // without flags every edge is reversed
            done = true;
            while (eit.ok()) {
                reverseEdge(context, eit.edge());
                eit.next();
                if (interrupt != 0) {
                    eit = context.edges();
                    done = false;
                    break;
                }
            }
        }
        // This loop walks the edges when flags are present and turns only those whose boolean is
        // true.
        while (!done) {
            if (!eit.ok()) {
                done = true;
            } else if (bypass == 0) {
                if (reverseEdgesDpKey.getBool(eit.edge())) {
                    reverseEdge(context, eit.edge());
                }
                eit.next();
                done = interrupt != 0;
            } else {
                done = reverseEdgesDpKey.getBool(eit.edge());
            }
        }
        // in bypass mode this method never returns
        while (bypass != 0) {
        }
    }

    /**
     * The label bounds are read before the edge changes, so each label keeps its box while its
     * placement is rebuilt for the new source, target and path.
     */
    public void reverseEdge(app.chart.label.LayoutContext context, app.graph.Edge edge) {
        int bypass = app.chart.label.LayoutContext.bypassFlag;
        int interrupt = app.chart.label.LayoutContext.interruptFlag;
        app.chart.label.EdgeLabelBox[] eboxes = context.getBoxes(edge);
        app.geom.RotatedRect[] rrects = new app.geom.RotatedRect[eboxes.length];
        if (bypass != 0) {
            // bypass mode keeps only the first bounds, places labels from index interrupt on and never returns
            if (eboxes.length > 0) {
                rrects[0] = eboxes[0].getBounds();
            } else {
                context.changeEdge(edge, edge.target(), edge.source());
            }
            for (int j = interrupt; j < eboxes.length; j++) {
                eboxes[j].setPlacement(eboxes[j].getModel().createPlacement(rrects[j], context.getPath(edge), context.getNodeBox(edge.source()), context.getNodeBox(edge.target())));
                if (interrupt != 0) {
                    break;
                }
            }
            while (true) {
            }
        }
        for (int i = 0; i < eboxes.length; i++) {
            // Bounds are taken while the edge still has its old ends, since the placements created
            // further down depend on the new ends.
            rrects[i] = eboxes[i].getBounds();
            if (interrupt != 0) {
                // only the first label is placed again, on the edge that is not reversed
                eboxes[0].setPlacement(eboxes[0].getModel().createPlacement(rrects[0], context.getPath(edge), context.getNodeBox(edge.source()), context.getNodeBox(edge.target())));
                return;
            }
        }
        // The edge is turned around together with its bends and ports, so the new placements
        // are built against the reversed edge.
        context.changeEdge(edge, edge.target(), edge.source());
        // After the ends swap, the bend order is reversed so the path still runs from the new
        // source to the new target.
        app.chart.label.LayoutUtils.reversePath(context.getPath(edge));
        for (int j = 0; j < eboxes.length; j++) {
            // Each label model builds a placement from the saved box, the reversed path and the
            // two node boxes, so the label stays where it was drawn.
            eboxes[j].setPlacement(eboxes[j].getModel().createPlacement(rrects[j], context.getPath(edge), context.getNodeBox(edge.source()), context.getNodeBox(edge.target())));
        }
    }

    public static int counter = 0;
}
