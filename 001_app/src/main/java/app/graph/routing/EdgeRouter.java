package app.graph.routing;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.FlowNetwork;
import app.graph.ListCell;
import app.graph.NameList;
import app.graph.Node;
import app.graph.NodeBoolMap;
import app.graph.NodeLabels;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.geom.Point;
import app.chart.label.LayoutContext;
import app.chart.label.LayoutUtils;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.util.Marker;
import java.util.Map;

/**
 * Routes edges for a layered drawing. While port constraints or groups are present, it swaps its
 * own edge maps in for the graph's constraint data providers, and release puts the originals back.
 */
class EdgeRouter {
    private static Ring emptyRing = new Ring(0.0, 0.0, 0.0, 0.0);
    private LayoutContext graph;
    private NodeMap layerIds;
    private NodeMap nodeToEdge;
    private NodeBoolMap reversedEdges;
    private NodeMap sourceMap;
    private NodeLabels sourceInfo;
    private NodeBoolMap sourceEdgeMap;
    private NodeLabels sourceExtras;
    private boolean active = true;
    private boolean hasAlteLio;
    private boolean hasGroups;
    private NameList layerCache;
    private boolean enabled = false;
    private double limit = 20.0;
    private double ratio = 0.5;
    private ConstraintSolver solver;
    private Scanner scanner;
    private LaneIndex laneIndex;
    private NodeMap cachedNodeMap;
    private NodeMap secondaryNodeMap;
    private NodeMap scratchNodeMap;
    private NodeMap backupNodeMap;
    private NodeMap tempNodeMap;
    private NodeLabels originalSourceConstraints;
    private NodeLabels originalTargetConstraints;
    private NodeBoolMap sourceConstraints;
    private NodeBoolMap targetConstraints;
    private Map cache;
    private NodeLabels extraSourceData;
    private NodeLabels extraTargetData;
    private NodeBoolMap sourceGroups;
    private NodeBoolMap targetGroups;
    private NodeMap nodeIndex;
    private NodeMap extraNodeMap;
    private NodeBoolMap extraSourceEdges;
    private NodeBoolMap extraTargetEdges;
    private NameList layers;
    private boolean visible = false;
    private boolean strict = true;
    private static final PortConstraintFactory SIDE_2_CONSTRAINT = PortConstraintFactory.create((byte) 2);
    private static final PortConstraintFactory SIDE_1_CONSTRAINT = PortConstraintFactory.create((byte) 1);
    private double extraSpacing;
    private double extraDistance;

    public EdgeRouter(LayoutContext graph, NodeMap layerIds, NodeMap nodeToEdge, NodeBoolMap reversedEdges, NameList layers) {
        this.graph = graph;
        this.layers = layers;
        this.layerIds = layerIds;
        this.nodeToEdge = nodeToEdge;
        this.reversedEdges = reversedEdges;
        nodeIndex = Marker.create((FlowNetwork) graph);
        // Whether either constraint key is registered is fixed here, so providers added after
        // construction are not picked up.
        hasAlteLio = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null
                || graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null;
        hasGroups = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY) != null
                || graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY) != null;
        // This must run before LaneIndex and ConstraintSolver are created, because both receive
        // sourceConstraints and targetConstraints. With neither key nor group registered, both
        // maps stay null.
        if (hasAlteLio || hasGroups) {
            installConstraintMaps();
        }
        if (hasGroups) {
            sourceGroups = graph.createEdgeMap();
            targetGroups = graph.createEdgeMap();
            laneIndex = new LaneIndex(graph, layerIds, layers, nodeToEdge, sourceGroups, targetGroups, sourceConstraints, targetConstraints);
        }
        solver = new ConstraintSolver(graph, nodeIndex, layerIds, layers, nodeToEdge, reversedEdges, sourceConstraints, targetConstraints);
        solver.setStrict(strict);
        scanner = new Scanner(graph, this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
        solver.setStrict(strict);
    }

    public void setSources(NodeMap sourceMap, NodeLabels sourceInfo, NodeBoolMap sourceEdgeMap, NodeLabels sourceExtras) {
        this.sourceMap = sourceMap;
        this.sourceEdgeMap = sourceEdgeMap;
        this.sourceInfo = sourceInfo;
        this.sourceExtras = sourceExtras;
        if (laneIndex != null) {
            laneIndex.setSources(sourceMap, sourceInfo, sourceEdgeMap, sourceExtras);
        }
        if (solver == null) {
            return;
        }
        solver.setSources(sourceMap, sourceInfo, sourceEdgeMap, sourceExtras);
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void setLimit(double limit) {
        this.limit = limit;
        // solver and scanner are null after release, so this may only be called before it.
        solver.setLimit(limit);
        scanner.setLimit(limit);
    }

    public double getLimit() {
        return limit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void commit() {
        if (hasAlteLio) {
            ArcIterator edges = graph.edges();
            while (edges.ok()) {
                Edge edge = edges.edge();
                // end points without a strict constraint are moved back to the node center
                PortConstraintFactory sourceConstraint = getSourceConstraint(edge);
                if (sourceConstraint == null || !sourceConstraint.isStrong()) {
                    graph.setSourcePointRel(edge, Point.ORIGIN);
                }
                PortConstraintFactory targetConstraint = getTargetConstraint(edge);
                if (targetConstraint == null || !targetConstraint.isStrong()) {
                    graph.setTargetPointRel(edge, Point.ORIGIN);
                }
                edges.next();
            }
        } else {
            LayoutUtils.resetPorts(graph);
        }
        scanner.update();
    }

    public int applyEdges(int i, ArcList reversed) {
        if (hasAlteLio) {
            for (ListCell cell = reversed.firstCell(); cell != null; cell = cell.next()) {
                Edge edge = (Edge) cell.value();
                // a reversed edge swaps its end points and its constraints
                Point sourcePoint = graph.getSourcePointRel(edge);
                graph.setSourcePointRel(edge, graph.getTargetPointRel(edge));
                graph.setTargetPointRel(edge, sourcePoint);
                if (sourceConstraints != null && targetConstraints != null) {
                    sourceConstraints.set(edge, originalTargetConstraints.get(edge));
                    targetConstraints.set(edge, originalSourceConstraints.get(edge));
                }
            }
        }
        solver.refresh();
        return i;
    }

    public int resolveIndex(int i) {
        if (laneIndex == null) {
            return i;
        }
        // The returned layer count can differ from i, because laneIndex.assign may change the
        // number of layers.
        i = buildLayers(i);
        return i;
    }

    public int finishIndex(int i) {
        propagateConstraints();
        return i;
    }

    public int mapIndex(int i) {
        return solver.mapIndex(i);
    }

    public Node[] transformBins(Node[] bins) {
        NameList list = new NameList(bins);
        // The order matters: the solver reorders the list in place before the scanner prepares,
        // computes and updates on the new order.
        solver.transform(list);
        scanner.prepare();
        scanner.compute();
        scanner.update();
        return (Node[]) list.toArray(new Node[list.size()]);
    }

    public Node[] transformBinsWithCache(Node[] bins) {
        NameList list = new NameList(bins);
        // Constraints are propagated before the cached transform so that the solver sees the
        // filled-in entries.
        propagateConstraints();
        solver.transformWithCache(list);
        if (laneIndex != null) {
            laneIndex.restore(list);
        }
        postProcess();
        processLayers(list);
        return (Node[]) list.toArray(new Node[list.size()]);
    }

    public Node[] passThrough(Node[] bins) {
        return bins;
    }

    public void finishBins(Node[] bins) {
        restorePorts();
        releaseMaps();
    }

    public void onReset() {}

    public void flushSecondary() {
        if (laneIndex == null) {
            return;
        }
        // flush runs only when there is pending work, and only when groups created a LaneIndex.
        if (!laneIndex.hasPending()) {
            return;
        }
        laneIndex.flush();
    }

    public void release() {
        if (solver != null) {
            solver.dispose();
            solver = null;
        }
        if (scanner != null) {
            scanner.dispose();
            scanner = null;
        }
        if (laneIndex != null) {
            laneIndex.dispose();
            graph.disposeEdgeMap(sourceGroups);
            graph.disposeEdgeMap(targetGroups);
            targetGroups = null;
            sourceGroups = null;
            // Clear these only after disposal, because disposeEdgeMap needs the map references.
            laneIndex = null;
        }
        if (tempNodeMap != null) {
            graph.disposeNodeMap(tempNodeMap);
            tempNodeMap = null;
        }
        // This must come before graph is nulled, because resetLanes calls into the graph.
        resetLanes();
        layerIds = null;
        layers = null;
        extraNodeMap = null;
        tempNodeMap = null;
        extraSourceEdges = null;
        extraTargetEdges = null;
        layerCache = null;
        graph = null;
        nodeIndex = null;
        sourceEdgeMap = null;
        sourceExtras = null;
        sourceMap = null;
        sourceInfo = null;
    }

    /**
     * Precondition: every node's layer id lies in [0, i), otherwise the layerLists lookup fails.
     * For example, with i = 3 the valid ids are 0, 1 and 2.
     */
    private int buildLayers(int i) {
        NodeLabels sourceGroupData = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
        NodeLabels targetGroupData = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
        ArcIterator edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            // Group data is copied per edge into this router's own maps. An absent provider leaves
            // that side's map untouched.
            if (reversedEdges.getBool(edge)) {
                // reversed edges take their groups from the opposite end
                if (sourceGroupData != null) {
                    targetGroups.set(edge, sourceGroupData.get(edge));
                }
                if (targetGroupData != null) {
                    sourceGroups.set(edge, targetGroupData.get(edge));
                }
            } else {
                if (sourceGroupData != null) {
                    sourceGroups.set(edge, sourceGroupData.get(edge));
                }
                if (targetGroupData != null) {
                    targetGroups.set(edge, targetGroupData.get(edge));
                }
            }
            edges.next();
        }
        // Each layer gets its own container, filled in node iteration order.
        Node[] layerLists = new Node[i];
        for (int index = layerLists.length - 1; index >= 0; index--) {
            layerLists[index] = new Node();
        }
        EdgeIterator nodes = graph.nodes();
        while (nodes.ok()) {
            Vertex node = nodes.node();
            layerLists[layerIds.getInt(node)].add(node);
            nodes.next();
        }
        if (laneIndex != null) {
            NameList list = new NameList(layerLists);
            laneIndex.assign(list);
            return list.size();
        }
        return layerLists.length;
    }

    /**
     * The originals must be read before addDataProvider replaces them, or the copy would read back
     * the router's own empty maps.
     */
    private void installConstraintMaps() {
        if (sourceConstraints == null) {
            sourceConstraints = graph.createEdgeMap();
        }
        if (targetConstraints == null) {
            targetConstraints = graph.createEdgeMap();
        }
        // Either original may be null when only one side's key is registered. In that case the
        // matching map starts with no entries.
        originalSourceConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        originalTargetConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceConstraints);
        graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetConstraints);
        if (originalSourceConstraints == null && originalTargetConstraints == null) {
            return;
        }
        ArcIterator edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            if (originalSourceConstraints != null) {
                sourceConstraints.set(edge, originalSourceConstraints.get(edge));
            }
            if (originalTargetConstraints != null) {
                targetConstraints.set(edge, originalTargetConstraints.get(edge));
            }
            edges.next();
        }
    }

    NodeBoolMap getSourceConstraints() {
        return sourceConstraints;
    }

    NodeBoolMap getTargetConstraints() {
        return targetConstraints;
    }

    /**
     * The graph must drop its reference to the owned maps before they are disposed, and the
     * original providers are reinstated where there were any. Without a constraint or group key,
     * both maps are already null and only the provider removals take effect.
     */
    private void resetLanes() {
        graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        if (originalSourceConstraints != null) {
            graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, originalSourceConstraints);
            originalSourceConstraints = null;
        }
        graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        if (originalTargetConstraints != null) {
            graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, originalTargetConstraints);
            originalTargetConstraints = null;
        }
        if (sourceConstraints != null) {
            graph.disposeEdgeMap(sourceConstraints);
            sourceConstraints = null;
        }
        if (targetConstraints == null) {
            return;
        }
        graph.disposeEdgeMap(targetConstraints);
        targetConstraints = null;
    }

    /**
     * Relies on hasAlteLio having caused installConstraintMaps to run in the constructor,
     * so both constraint maps exist.
     */
    private void propagateConstraints() {
        if (!hasAlteLio) {
            return;
        }
        ArcIterator edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            boolean sourceMapped = nodeToEdge.get(edge.source()) != null;
            boolean targetMapped = nodeToEdge.get(edge.target()) != null;
            // edges with exactly one mapped end inherit the missing constraint from the mapped edge
            if (sourceMapped && !targetMapped) {
                Edge original = (Edge) nodeToEdge.get(edge.source());
                // The inherited value is read from the current map of the mapped edge, so swaps
                // made earlier by applyEdges carry over.
                if (targetConstraints.get(edge) == null) {
                    targetConstraints.set(edge, targetConstraints.get(original));
                }
            } else if (!sourceMapped && targetMapped) {
                Edge original = (Edge) nodeToEdge.get(edge.target());
                if (sourceConstraints.get(edge) == null) {
                    sourceConstraints.set(edge, sourceConstraints.get(original));
                }
            }
            edges.next();
        }
    }
}
