/*
 * Routes the edges of a layered drawing whose edge ends may carry port side constraints or group
 * ids, working with a ConstraintSolver, a SelfLoopRouter and, when groups exist, a LaneIndex. The
 * constructor installs working constraint maps under the graph's constraint keys, and release puts
 * the original providers back, so every other call must fall between the two. In between,
 * applyEdges, resolveIndex, finishIndex and transformBinsWithCache prepare the layers.
 * transformBinsWithCache also gives each node a Ring of port lanes and moves edge ends that leave
 * by a side onto dummy nodes beside it. finishBins then spaces the layers, lays the horizontal
 * segments on tracks, routes the dummies' edges back to their nodes and writes the bends into the
 * edge paths; the two stages share the bundles, cursor, buffer and auxiliary end-point maps.
 */
package app.graph.routing;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.ListCell;
import app.graph.CellList;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.geom.Point;
import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PathBuilder;
import app.chart.label.LayoutUtils;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.graph.tracks.IntervalSet;
import app.reflect.Numbers;
import app.util.NodeIntMaps;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class EdgeRouter {
    private static Ring emptyRing = new Ring(0.0, 0.0, 0.0, 0.0);
    private LayoutContext graph;
    /**
     * Layer number per node, read with getInt. buildLayers uses it as an index into an array sized
     * to the layer count, so each value must lie below that count.
     */
    private NodeMap layerIds;
    /**
     * Maps a node to an Edge. A non-null entry marks the node as a dummy of that edge, which
     * postProcess uses to mark dummies and propagateConstraints uses to find the edge whose
     * constraints a piece inherits.
     */
    private NodeMap nodeToEdge;
    /**
     * Per-edge flag read with getBool in buildLayers; a set flag makes the edge take its group ids
     * from the opposite ends.
     */
    private EdgeMap reversedEdges;
    private NodeMap sourceMap;
    private DataProvider sourceInfo;
    private EdgeMap sourceEdgeMap;
    private DataProvider sourceExtras;
    private boolean active = true;
    /**
     * True when a source or target port constraint provider was registered at construction. It
     * decides whether commit keeps strong ends and whether applyEdges and propagateConstraints
     * touch the constraint maps.
     */
    private boolean hasAlteLio;
    /**
     * True when a source or target group provider was registered at construction; only then is a
     * LaneIndex built and are span layers merged in routeEdges().
     */
    private boolean hasGroups;
    private CellList layerCache;
    private boolean enabled = false;
    /**
     * Edge distance handed to the solver and scanner by setLimit; getTrackSpacing returns it too,
     * so it is also the distance between tracks in a gap.
     */
    private double limit = 20.0;
    /**
     * Room left at each end of a side, counted in steps, by spacingFor; 0.5 leaves half a step at
     * each end.
     */
    private double ratio = 0.5;
    private ConstraintSolver solver;
    private SelfLoopRouter scanner;
    /**
     * Null unless group keys exist. Every use is guarded, and routeEdges() treats a null index as
     * having no spans to merge.
     */
    private LaneIndex laneIndex;
    private NodeMap cachedNodeMap;
    private NodeMap secondaryNodeMap;
    private NodeMap scratchNodeMap;
    private NodeMap backupNodeMap;
    private NodeMap tempNodeMap;
    /**
     * Providers found under the constraint keys before installConstraintMaps replaced them;
     * applyEdges reads them and resetLanes registers them again.
     */
    private DataProvider originalSourceConstraints;
    private DataProvider originalTargetConstraints;
    /**
     * Working copies registered under the constraint keys. startStyle and endStyle read them, and
     * applyEdges and propagateConstraints write swapped or inherited values into them.
     */
    private EdgeMap sourceConstraints;
    private EdgeMap targetConstraints;
    private Map cache;
    private DataProvider extraSourceData;
    private DataProvider extraTargetData;
    /**
     * Group id of each edge end, filled by buildLayers with the ends swapped for reversed edges,
     * and handed to the LaneIndex.
     */
    private EdgeMap sourceGroups;
    private EdgeMap targetGroups;
    private NodeMap nodeIndex;
    private NodeMap extraNodeMap;
    private EdgeMap extraSourceEdges;
    private EdgeMap extraTargetEdges;
    private CellList layers;
    private boolean visible = false;
    /**
     * Handed to the solver in the constructor and again by setStrict, so the two stay in step.
     */
    private boolean strict = true;
    private static final PortConstraintFactory SIDE_2_CONSTRAINT = PortConstraintFactory.create((byte) 2);
    private static final PortConstraintFactory SIDE_1_CONSTRAINT = PortConstraintFactory.create((byte) 1);
    private double extraSpacing;
    private double extraDistance;

    private static Ring emptyBounds = new Ring(0, 0, 0, 0);
    /**
     * Per-node data copied unchanged from a node onto every side dummy made for it.
     */
    private NodeMap edgeVars;
    /**
     * Nodes with an entry here only add their height to the layer margin and get no ring of port
     * lanes.
     */
    private NodeMap edgeSeen;
    private EdgeMap endPoint;
    private NodeMap anchor;
    private DataProvider lowerBand;
    private EdgeMap endBoundary;
    private DataProvider endAnchor;
    private boolean flipped;
    private boolean compact;
    private boolean reversed;
    /**
     * One Cell per layer in layer order, built by routeEdges(CellList). routeEdges() removes
     * merged span layers from it before handing it to the solver.
     */
    private CellList buffer;
    private double spacing;
    /**
     * Room left of each node, published under InsetKeys.LEFT while routing; setEdgeBounds fills it
     * from the left side's extent.
     */
    private NodeMap leftEdges;
    /**
     * Room right of each node, published under InsetKeys.RIGHT; setEdgeBounds fills it from the
     * right side's extent.
     */
    private NodeMap maxXVar;
    /**
     * Room above each node taken by its top ports. routeEdges() subtracts it from a node's top to
     * find the top of the layer band.
     */
    private NodeMap heights;
    /**
     * Room below each node taken by its bottom ports; routeEdges() adds it to a node's bottom to
     * find the bottom of the layer band.
     */
    private NodeMap maxYVar;
    /**
     * Maps each side dummy to the node whose edge end it carries. Nodes with an entry get no ring
     * and are skipped in the second pass, because their edges are routed from the owning node.
     */
    private NodeMap cursor;
    private DataProvider bandEnd;
    private Map attributes;
    /**
     * Marks long-edge dummies and side dummies with NodeKind.DUMMY; LayerTypes.typeOf reads it to
     * class each layer.
     */
    private NodeMap centerVar;
    /**
     * Ring of port lanes per routed node, made in routeEdges(CellList) and read back in
     * routeEdges() once the node has moved.
     */
    private NodeMap bundles;
    /**
     * Relative source point an edge had before its source moved to a side dummy. The routing
     * methods restore it when a strong constraint keeps the port fixed.
     */
    private EdgeMap auxLeftMap;
    /**
     * Relative target point an edge had before its target moved to a side dummy, restored the same
     * way for strong target constraints.
     */
    private EdgeMap auxRightMap;
    /**
     * When true, unconstrained or any-side ends take a side chosen from the constraints of their
     * neighbours in the sorted edge list.
     */
    private boolean sorted;
    /**
     * Spacing given by setSpacing and returned by getSpacing. It serves as the minimum outward
     * lane gap and as the padding of PADDED layers.
     */
    private double baseSpacing;
    private EdgeMap nodeFlags;
    private DataProvider edgeLabels;
  private Node auxPass;

  /**
   * Returned by startStyle for every edge when no source constraint map exists.
   */
  private static final PortConstraintFactory defaultStyle = PortConstraintFactory.create((byte) 2);

  /**
   * Returned by endStyle for every edge when no target constraint map exists.
   */
  private static final PortConstraintFactory noneStyle = PortConstraintFactory.create((byte) 1);
  private double depth;

    /**
     * The constraint maps must exist before the LaneIndex and ConstraintSolver are built, since
     * both receive them. When neither kind of key is registered the maps stay null and both
     * receive null.
     */
    public EdgeRouter(LayoutContext graph, NodeMap layerIds, NodeMap nodeToEdge, EdgeMap reversedEdges, CellList layers) {
        this.graph = graph;
        this.layers = layers;
        this.layerIds = layerIds;
        this.nodeToEdge = nodeToEdge;
        this.reversedEdges = reversedEdges;
        nodeIndex = NodeIntMaps.create(graph);
        hasAlteLio = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null
                || graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null;
        hasGroups = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY) != null
                || graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY) != null;
        // Group keys alone also install the maps, so the LaneIndex is always built with non-null
        // constraint maps.
        if (hasAlteLio || hasGroups) {
            installConstraintMaps();
        }
        if (hasGroups) {
            sourceGroups = graph.createEdgeMap();
            targetGroups = graph.createEdgeMap();
            // The group maps start empty; buildLayers fills them before the index assigns layers.
            laneIndex = new LaneIndex(graph, layerIds, layers, nodeToEdge, sourceGroups, targetGroups, sourceConstraints, targetConstraints);
        }
        solver = new ConstraintSolver(graph, nodeIndex, layerIds, layers, nodeToEdge, reversedEdges, sourceConstraints, targetConstraints);
        // Hands the default over, since setStrict may never be called.
        solver.setStrict(strict);
        // The self-loop router is given a reference to this router.
        scanner = new SelfLoopRouter(graph, this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Also updates the solver, so it must not be called after release, when solver is null.
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
        solver.setStrict(strict);
    }

    /**
     * Forwards the same four values to the lane index when groups exist, and to the solver while
     * it exists.
     */
    public void setSources(NodeMap sourceMap, DataProvider sourceInfo, EdgeMap sourceEdgeMap, DataProvider sourceExtras) {
        this.sourceMap = sourceMap;
        this.sourceEdgeMap = sourceEdgeMap;
        this.sourceInfo = sourceInfo;
        this.sourceExtras = sourceExtras;
        if (laneIndex != null) {
            laneIndex.setSources(sourceMap, sourceInfo, sourceEdgeMap, sourceExtras);
        }
        // solver is null after release, so the values are only stored then.
        if (solver == null) {
            return;
        }
        solver.setSources(sourceMap, sourceInfo, sourceEdgeMap, sourceExtras);
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * The same value also sets the track distance through getTrackSpacing. It must be called
     * before release, since the solver and scanner are null afterwards.
     */
    public void setLimit(double limit) {
        this.limit = limit;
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

    /**
     * Moves edge ends back to the node centre. With constraint keys, only ends lacking a strong
     * constraint are reset, so fixed ports survive; without them LayoutUtils.resetPorts resets
     * every end. The self-loop router is refreshed afterwards.
     */
    public void commit() {
        if (hasAlteLio) {
            ArcIterator edges = graph.edges();
            while (edges.ok()) {
                Edge edge = edges.edge();
                // end points without a strict constraint are moved back to the node center
                PortConstraintFactory sourceConstraint = startStyle(edge);
                if (sourceConstraint == null || !sourceConstraint.isStrong()) {
                    graph.setSourcePointRel(edge, Point.ORIGIN);
                }
                PortConstraintFactory targetConstraint = endStyle(edge);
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

    /**
     * Called with the reversed edges; returns i unchanged. Constraints come from the saved
     * original providers, not from the working maps, so writing the source map cannot disturb the
     * value then read for the target map.
     */
    public int applyEdges(int i, ArcList reversed) {
        if (hasAlteLio) {
            for (ListCell cell = reversed.firstCell(); cell != null; cell = cell.next()) {
                Edge edge = (Edge) cell.value();
                // a reversed edge swaps its end points and its constraints
                Point sourcePoint = graph.getSourcePointRel(edge);
                graph.setSourcePointRel(edge, graph.getTargetPointRel(edge));
                graph.setTargetPointRel(edge, sourcePoint);
                if (sourceConstraints != null && targetConstraints != null) {
                    // an original is null when only the other side's key is registered
                    sourceConstraints.set(edge, originalTargetConstraints == null ? null : originalTargetConstraints.get(edge));
                    targetConstraints.set(edge, originalSourceConstraints == null ? null : originalSourceConstraints.get(edge));
                }
            }
        }
        // Runs whether or not constraints exist, so the solver sees the edges' new directions.
        solver.refresh();
        return i;
    }

    /**
     * Returns the layer count, which the lane index may change when it assigns span layers;
     * without groups the count stays as given.
     */
    public int resolveIndex(int i) {
        if (laneIndex == null) {
            return i;
        }
        i = buildLayers(i);
        return i;
    }

    /**
     * Copies constraints onto the pieces of split edges; returns i unchanged.
     */
    public int finishIndex(int i) {
        propagateConstraints();
        return i;
    }

    public int mapIndex(int i) {
        return solver.mapIndex(i);
    }

    /**
     * The solver may change the layer list, so the result is rebuilt from the list instead of
     * returning bins.
     */
    public Node[] transformBins(Node[] bins) {
        CellList list = new CellList(bins);
        solver.transform(list);
        scanner.prepare();
        scanner.compute();
        scanner.update();
        return (Node[]) list.toArray(new Node[list.size()]);
    }

    /**
     * Order matters here. Constraints reach the split-edge pieces before the solver reads them,
     * and the lane index restores its layers. postProcess then creates the maps that processLayers
     * fills, and processLayers inserts side dummies, so the returned array reflects the grown
     * layers.
     */
    public Node[] transformBinsWithCache(Node[] bins) {
        CellList list = new CellList(bins);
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

    /**
     * bins is not read; routing works from buffer, which transformBinsWithCache must already have
     * built.
     */
    public void finishBins(Node[] bins) {
        restorePorts();
        releaseMaps();
    }

    public void onReset() {}

    /**
     * Does nothing without a lane index or without pending work in it.
     */
    public void flushSecondary() {
        if (laneIndex == null) {
            return;
        }
        if (!laneIndex.hasPending()) {
            return;
        }
        laneIndex.flush();
    }

    /**
     * resetLanes needs graph to register the original providers again, so graph is cleared only
     * after it. Solver and scanner are only disposed if not already null.
     */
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
            laneIndex = null;
        }
        if (tempNodeMap != null) {
            graph.disposeNodeMap(tempNodeMap);
            tempNodeMap = null;
        }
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
     * Fills the group maps, then sorts nodes into per-layer lists and lets the lane index
     * rearrange them; returns the resulting layer count.
     */
    private int buildLayers(int i) {
        DataProvider sourceGroupData = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
        DataProvider targetGroupData = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
        ArcIterator edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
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
        // One list per layer, indexed by layerIds. In a graph with 3 layers a node with layer 2
        // goes to layerLists[2]; a layer id of i or more throws.
        Node[] layerLists = new Node[i];
        for (int index = layerLists.length - 1; index >= 0; index--) {
            layerLists[index] = new Node();
        }
        NodeIterator nodes = graph.nodes();
        while (nodes.ok()) {
            Vertex node = nodes.node();
            layerLists[layerIds.getInt(node)].add(node);
            nodes.next();
        }
        // The lane index may merge or add layers, so the list size, not i, is returned.
        if (laneIndex != null) {
            CellList list = new CellList(layerLists);
            laneIndex.assign(list);
            return list.size();
        }
        return layerLists.length;
    }

    /**
     * Maps already present are reused, so a second call creates no new ones.
     */
    private void installConstraintMaps() {
        if (sourceConstraints == null) {
            sourceConstraints = graph.createEdgeMap();
        }
        if (targetConstraints == null) {
            targetConstraints = graph.createEdgeMap();
        }
        // The working maps take over the keys, so later lookups of those keys find them instead of
        // the originals.
        originalSourceConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        originalTargetConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceConstraints);
        graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetConstraints);
        // With only group keys there is nothing to copy, and every edge reads null from the maps,
        // which hasStartArrow and hasEndArrow treat as no strong port.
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

    EdgeMap getSourceConstraints() {
        return sourceConstraints;
    }

    EdgeMap getTargetConstraints() {
        return targetConstraints;
    }

    /**
     * Undoes installConstraintMaps: each key goes back to its original provider, or stays
     * unregistered when there was none, and the working maps are disposed.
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
        // Without constraint keys there is nothing to propagate.
        if (!hasAlteLio) {
            return;
        }
        ArcIterator edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            // Example: a split edge u→d1→d2→v whose dummies d1 and d2 map to the original edge.
            // The piece u→d1 has an unmapped source and takes the original's source constraint,
            // d2→v takes its target constraint, and d1→d2 keeps its own. Constraints already
            // present are never overwritten.
            boolean sourceMapped = nodeToEdge.get(edge.source()) != null;
            boolean targetMapped = nodeToEdge.get(edge.target()) != null;
            // edges with exactly one mapped end inherit the missing constraint from the mapped edge
            if (sourceMapped && !targetMapped) {
                Edge original = (Edge) nodeToEdge.get(edge.source());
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

    /**
     * Compact mode lays tracks between ordinary layers and leaves out the band-edge bends of the
     * second pass.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Read in routeEdges(CellList) when edge ends are assigned to sides.
     */
    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    /**
     * Padding for gaps next to PADDED layers and for gaps crossed by slanted edges.
     */
    public void setExtraSpacing(double extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    /**
     * Distance between two tracks in a gap; the same edge distance the solver and scanner get.
     */
    double getTrackSpacing() {
        return limit;
    }

    /**
     * Creates the maps that port assignment and track routing share. Long-edge dummies count as
     * dummies when the layers are spaced.
     */
    private void postProcess() {
        // createVars runs first, so the inset maps are registered under InsetKeys before ports are
        // laid out.
        createVars();
        centerVar = graph.createNodeMap();
        edgeVars = graph.createNodeMap();
        edgeSeen = graph.createNodeMap();
        NodeIterator nodes = graph.nodes();
        while (nodes.ok()) {
            if (nodeToEdge.get(nodes.node()) != null) {
                centerVar.set(nodes.node(), NodeKind.DUMMY);
            }
            nodes.next();
        }
    }

    /**
     * Runs the first routing stage over the layer lists, which gain side dummies as it goes.
     */
    private void processLayers(CellList list) {
        routeEdges(list);
    }

    /**
     * Runs the second stage; it needs buffer and the maps that processLayers created.
     */
    private void restorePorts() {
        routeEdges();
    }

    /**
     * bundles and the two auxiliary edge maps are disposed at the end of routeEdges(), so only the
     * remaining maps are freed here.
     */
    private void releaseMaps() {
        releaseVars();
        graph.disposeNodeMap(cursor);
        graph.disposeNodeMap(centerVar);
        graph.disposeNodeMap(edgeVars);
        graph.disposeNodeMap(edgeSeen);
        cursor = null;
        centerVar = null;
        edgeVars = null;
        edgeSeen = null;
        buffer = null;
    }

    /**
     * Orders edges by the place of their far end in its layer: mode 0 by target, 1 by source.
     * Modes 3 and 4 order them by the x of their port at the source or target.
     */
    class PortRef implements Comparator {
        private NodeMap positions;
        private byte mode;

        PortRef(NodeMap positions, byte mode) {
            this.positions = positions;
            this.mode = mode;
        }

        public int compare(Object a, Object b) {
            return Numbers.compare(valueOf((Edge) a), valueOf((Edge) b));
        }

        /**
         * Positions come from the map that routeEdges(CellList) fills with each node's index in
         * its layer.
         */
        private double valueOf(Edge edge) {
            switch (mode) {
                case 0:
                    return positions.getDouble(edge.target());
                case 1:
                    return positions.getDouble(edge.source());
                case 3:
                    return graph.getSourcePointRel(edge).x;
                // Every mode other than 0, 1 and 3 reads the target port x; routeEdges passes 4.
                default:
                    return graph.getTargetPointRel(edge).x;
            }
        }
    }

    /**
     * First stage. For each node of each layer it sorts and possibly moves its edges and assigns
     * each end to a lane of a Ring by its side. It then spaces the lanes, records the room each
     * side needs and inserts a dummy beside the node for each edge end that leaves by a side. It
     * also appends one Cell per layer to buffer. The maps it creates stay alive for routeEdges().
     */
    private void routeEdges(CellList layers) {
        cursor = graph.createNodeMap();
        bundles = graph.createNodeMap();
        auxLeftMap = graph.createEdgeMap();
        auxRightMap = graph.createEdgeMap();
        ArcList lowerEdges = new ArcList();
        ArcList upperEdges = new ArcList();
        buffer = new CellList();
        // Temporary order key per node: whole numbers for the original nodes, fractions for side
        // dummies, so the comparators see dummies between their owner and its neighbours.
        NodeMap positions = graph.createNodeMap();

        // number the nodes of each layer by their place in it
        for (ListCell layerCell = layers.firstCell(); layerCell != null; layerCell = layerCell.next()) {
            Node layer = (Node) layerCell.value();
            int index = 0;
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                positions.setDouble(nodeCell.value(), (double) index);
                index++;
            }
        }

        // outOrder compares out-edges by where their target sits in its layer; inOrder compares
        // in-edges by where their source sits.
        Comparator outOrder = new PortRef(positions, (byte) 0);
        Comparator inOrder = new PortRef(positions, (byte) 1);
        // Ends with a strong constraint sort first, ordered by port x among themselves; the rest
        // follow by the place of their far end. The crossing step below therefore only moves the
        // unconstrained tail.
        Comparator outEdgeOrder = new DepthComparator(outOrder, new PortRef(positions, (byte) 3));
        Comparator inEdgeOrder = new WidthComparator(inOrder, new PortRef(positions, (byte) 4));

        int layerIndex = 0;
        for (ListCell layerCell = layers.firstCell(); layerCell != null; layerCell = layerCell.next()) {
            Node layer = (Node) layerCell.value();
            // Each layer gets a Cell whose margin becomes its tallest node height.
            Cell cell = new Cell(layer);
            buffer.add(cell);
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex node = (Vertex) nodeCell.value();
                // Side dummies made for an earlier node of this layer are already in the layer
                // list; they have a cursor entry and get no ring.
                if (cursor.get(node) != null) {
                    continue;
                }
                NodeBox box = graph.getNodeBox(node);
                cell.margin = Math.max(cell.margin, box.getHeight());
                if (edgeSeen.get(node) != null) {
                    continue;
                }
                Ring ring = new Ring(box);
                bundles.set(node, ring);
                // Sorting first fixes the order in which the ends fill their lanes.
                node.sortOutEdges(outEdgeOrder);
                node.sortInEdges(inEdgeOrder);

                // move the trailing in-edges without a strong constraint to the places with the fewest crossings
                if (node.inDegree() > 1) {
                    // Runs only when the first in-edge is strongly constrained and the last is
                    // not. The run of weak edges at the end is found by walking back to the
                    // nearest strong edge.
                    Edge last = node.lastInEdge();
                    PortConstraintFactory lastConstraint = endStyle(last);
                    Edge first = node.firstInEdge();
                    PortConstraintFactory firstConstraint = endStyle(first);
                    if ((lastConstraint == null || !lastConstraint.isStrong())
                            && firstConstraint != null && firstConstraint.isStrong()) {
                        Edge edge = last;
                        for (Edge prev = last.prevInEdge(); prev != null; prev = prev.prevInEdge()) {
                            PortConstraintFactory constraint = endStyle(prev);
                            if (constraint != null && constraint.isStrong()) {
                                break;
                            }
                            edge = prev;
                        }
                        // Each weak edge is tried at every place from the first in-edge up to its
                        // own, counting crossings lost or gained against the edges passed, and the
                        // lowest count wins, ties going to the earliest place. Example: sources at
                        // places 2, 5 and 1 before an edge from place 3 give counts -1, 0, -1, so
                        // the edge goes right after the first.
                        while (edge != null) {
                            int crossings = 0;
                            Edge target = first;
                            int best = 0;
                            Edge other = first;
                            while (other != edge) {
                                int compare = inOrder.compare(other, edge);
                                if (compare < 0) {
                                    crossings--;
                                    if (crossings < best) {
                                        best = crossings;
                                        target = other.nextInEdge();
                                    }
                                } else if (compare > 0) {
                                    crossings++;
                                }
                                other = other.nextInEdge();
                            }
                            Edge moved = edge;
                            // The next edge is taken before the move, since moving changes this
                            // edge's neighbours in the in-list.
                            edge = edge.nextInEdge();
                            if (target != moved) {
                                graph.moveEdge(moved, moved.source(), moved.prevOutEdge(), 0, node, target, 1);
                            }
                        }
                    }
                }

                // the same for the out-edges
                if (node.outDegree() > 1) {
                    Edge last = node.lastOutEdge();
                    PortConstraintFactory lastConstraint = startStyle(last);
                    Edge first = node.firstOutEdge();
                    PortConstraintFactory firstConstraint = startStyle(first);
                    if ((lastConstraint == null || !lastConstraint.isStrong())
                            && firstConstraint != null && firstConstraint.isStrong()) {
                        Edge edge = last;
                        for (Edge prev = last.prevOutEdge(); prev != null; prev = prev.prevOutEdge()) {
                            PortConstraintFactory constraint = startStyle(prev);
                            if (constraint != null && constraint.isStrong()) {
                                break;
                            }
                            edge = prev;
                        }
                        // Same scan for the trailing weak out-edges, comparing the places of their
                        // targets with outOrder.
                        while (edge != null) {
                            int crossings = 0;
                            Edge target = first;
                            int best = 0;
                            Edge other = first;
                            while (other != edge) {
                                int compare = outOrder.compare(other, edge);
                                if (compare < 0) {
                                    crossings--;
                                    if (crossings < best) {
                                        best = crossings;
                                        target = other.nextOutEdge();
                                    }
                                } else if (compare > 0) {
                                    crossings++;
                                }
                                other = other.nextOutEdge();
                            }
                            Edge moved = edge;
                            // The next edge is again taken before the move changes the out-list.
                            edge = edge.nextOutEdge();
                            if (target != moved) {
                                graph.moveEdge(moved, node, target, 1, moved.target(), moved.prevInEdge(), 0);
                            }
                        }
                    }
                }

                // Cleared per node; they collect this node's side ends for dummy creation further
                // down.
                lowerEdges.clear();
                upperEdges.clear();

                // Read before any dummies are inserted, since the dummies' positions are placed
                // around it.
                double position = positions.getDouble(node);

                // assign the out-edges to the port groups of the node
                PortConstraintFactory previousOut = null;
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    PortConstraintFactory constraint = startStyle(edge);
                    // In sorted mode an unconstrained or any-side out end takes a side from its
                    // neighbours. mapDirection turns the previous and next constraints into
                    // indices 0 to 3. A rotation by 3 turns the default out index into 1, and the
                    // rule keeps 1 unless both neighbours lie past it.
                    if (sorted) {
                        if (constraint == null || constraint.isAny()) {
                            // Example: no previous constraint gives 2, rotated to 1; no following
                            // one gives 1, rotated to 0. Since 1 ≥ 1 and 0 ≤ 1, side 1 is picked,
                            // which the switch turns into create((byte) 2).
                            int before = previousOut == null ? 2 : mapDirection(previousOut.getSide(), 2);
                            before = (before + 3) % 4;
                            PortConstraintFactory following = null;
                            for (Edge next = edge.nextOutEdge(); next != null && following == null; next = next.nextOutEdge()) {
                                following = startStyle(next);
                            }
                            int after = following != null ? mapDirection(following.getSide(), 1) : 1;
                            after = (after + 3) % 4;
                            int side;
                            if (before >= 1 && after <= 1) {
                                side = 1;
                            } else if (before > 1 && after > 1) {
                                side = Math.min(before, after);
                            } else {
                                side = Math.max(before, after);
                            }
                            switch (side) {
                                case 0:
                                    constraint = PortConstraintFactory.create((byte) 4);
                                    break;
                                case 1:
                                    constraint = PortConstraintFactory.create((byte) 2);
                                    break;
                                case 3:
                                    constraint = PortConstraintFactory.create((byte) 1);
                                    break;
                                default:
                                    constraint = PortConstraintFactory.create((byte) 8);
                                    break;
                            }
                        }
                    }
                    // The chosen constraint, not the stored one, becomes the next edge's previous
                    // side, so each unconstrained end sees the side given to the one before it.
                    previousOut = constraint;
                    // Out-edges without a usable side go to midLane(2). East ones also go to
                    // upperEdges, and west or north ones to lowerEdges; these two lists decide
                    // where dummies are made. A constraint matching none of these tests joins no
                    // group.
                    if (constraint == null || constraint.isAny() || constraint.isSouth()) {
                        // Bottom lanes count positions from the right corner leftwards (pointAt
                        // subtracts p from originX on side 2), so addFirst reverses the
                        // left-to-right sort to match.
                        ring.midLane(2).items.addFirst(edge);
                    } else if (constraint.isEast()) {
                        ring.exitLane(1).items.add(edge);
                        upperEdges.addFirst(edge);
                    } else if (constraint.isWest()) {
                        ring.entryLane(3).items.addFirst(edge);
                        lowerEdges.add(edge);
                    } else if (constraint.isNorth()) {
                        ring.entryLane(0).items.addFirst(edge);
                        lowerEdges.add(edge);
                    }
                }

                // assign the in-edges to the port groups of the node
                PortConstraintFactory previousIn = null;
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    PortConstraintFactory constraint = endStyle(edge);
                    if (sorted) {
                        if (constraint == null || constraint.isAny()) {
                            // In ends use a rotation by 2, so with no neighbours before is 0 and
                            // after is 3; the rule then picks side 2, which becomes create((byte)
                            // 1).
                            int before = previousIn == null ? 2 : mapDirection(previousIn.getSide(), 2);
                            before = (before + 2) % 4;
                            PortConstraintFactory following = null;
                            for (Edge next = edge.nextInEdge(); next != null && following == null; next = next.nextInEdge()) {
                                following = endStyle(next);
                            }
                            int after = following != null ? mapDirection(following.getSide(), 1) : 1;
                            after = (after + 2) % 4;
                            int side;
                            if (before <= 2 && after >= 2) {
                                side = 2;
                            } else if (before > 2 && after > 2) {
                                side = Math.min(before, after);
                            } else {
                                side = Math.max(before, after);
                            }
                            switch (side) {
                                case 0:
                                    constraint = PortConstraintFactory.create((byte) 2);
                                    break;
                                case 1:
                                    constraint = PortConstraintFactory.create((byte) 8);
                                    break;
                                case 3:
                                    constraint = PortConstraintFactory.create((byte) 4);
                                    break;
                                default:
                                    constraint = PortConstraintFactory.create((byte) 1);
                                    break;
                            }
                        }
                    }
                    previousIn = constraint;
                    // In-edges default to midLane(0). East ones also go to upperEdges; west and
                    // south ones go to lowerEdges.
                    if (constraint == null || constraint.isNorth() || constraint.isAny()) {
                        // Top lanes count from the left corner rightwards, so add keeps the sorted
                        // order.
                        ring.midLane(0).items.add(edge);
                    } else if (constraint.isEast()) {
                        ring.entryLane(1).items.add(edge);
                        upperEdges.addFirst(edge);
                    } else if (constraint.isWest()) {
                        ring.exitLane(3).items.addFirst(edge);
                        lowerEdges.add(edge);
                    } else if (constraint.isSouth()) {
                        ring.exitLane(2).items.addFirst(edge);
                        lowerEdges.add(edge);
                    }
                }

                // A node that the scanner or solver does not cover uses the shared empty ring. Its
                // lanes hold no items, so they add nothing to a side's count.
                Ring frame = emptyBounds;
                Ring scanRing = emptyBounds;
                boolean scanned;
                if (scanner.contains(node)) {
                    scanRing = scanner.ringFor(node);
                    scanned = true;
                } else {
                    scanned = false;
                }
                boolean constrained;
                // The solver's frame is a further ring of lanes for this node; its ends share each
                // side with the node's own.
                if (solver.covers(node)) {
                    frame = solver.frameFor(node);
                    solver.update(node, (ConstraintSolver.Frame) frame);
                    constrained = true;
                } else {
                    constrained = false;
                }

                // lay out the port groups along each side
                double gap = getSpacing();
                // Sides are handled from 3 down to 0, and on each side the ends of the node's
                // ring, the scanner and the solver share one even spacing. Example: a side 30 long
                // with 4 ends and ratio 0.5 gives step 7.5 and start 3.75, so ends land at 3.75,
                // 11.25, 18.75 and 26.25.
                for (int side = 3; side >= 0; side--) {
                    Lane scanLeading = scanRing.entryLane(side);
                    Lane scanCenter = scanRing.midLane(side);
                    Lane frameLeading = frame.entryLane(side);
                    Lane leading = ring.entryLane(side);
                    Lane center = ring.midLane(side);
                    Lane frameCenter = frame.midLane(side);
                    Lane frameTrailing = frame.exitLane(side);
                    Lane trailing = ring.exitLane(side);
                    Lane scanTrailing = scanRing.exitLane(side);
                    int count = scanLeading.items.size() + scanCenter.items.size()
                            + leading.items.size() + frameLeading.items.size()
                            + center.items.size() + frameCenter.items.size()
                            + frameTrailing.items.size() + trailing.items.size()
                            + scanTrailing.items.size();
                    double length = ring.sideSize(side);
                    double step = spacingFor(length, count);
                    double start = offsetFor(length, count, step);
                    // Steps must be set before setPositions, because setBase derives the first
                    // position from the step.
                    trailing.step = step;
                    center.step = step;
                    leading.step = step;
                    if (scanned) {
                        scanTrailing.step = step;
                        scanCenter.step = step;
                        scanLeading.step = step;
                    }
                    if (constrained) {
                        frameTrailing.step = step;
                        frameCenter.step = step;
                        frameLeading.step = step;
                    }
                    // Odd sides, right and left, get a minimum gap smaller by the spacing, never
                    // below 0.
                    boolean odd = (side & 1) == 1;
                    if (!odd) {
                        leading.setSpan(baseSpacing, gap);
                        center.setSpan(0.0, 0.0);
                        trailing.setSpan(baseSpacing, gap);
                    } else {
                        leading.setSpan(Math.max(baseSpacing - gap, 0.0), gap);
                        center.setSpan(0.0, 0.0);
                        trailing.setSpan(Math.max(baseSpacing - gap, 0.0), gap);
                    }
                    scanLeading.setSpan(baseSpacing, gap);
                    scanCenter.setSpan(baseSpacing, 0.0);
                    scanTrailing.setSpan(baseSpacing, gap);
                    frameLeading.setSpan(baseSpacing, gap);
                    if (odd) {
                        frameCenter.setSpan(Math.max(baseSpacing - gap, 0.0), 0.0);
                    } else {
                        frameCenter.setSpan(baseSpacing, 0.0);
                    }
                    frameTrailing.setSpan(baseSpacing, gap);

                    // Entry and mid groups are laid out one after another from start, each taking
                    // one step per item. On odd sides the frame's entry group comes before the
                    // node's own, on even sides after it.
                    double offset = start;
                    if (scanned) {
                        scanLeading.setPositions(offset, 0.0);
                        offset = scanLeading.endPosition();
                    }
                    if (odd) {
                        if (constrained) {
                            frameLeading.setPositions(offset, 0.0);
                            offset = frameLeading.endPosition();
                        }
                        // Span 0 replaces the span set above, so reserving outward room in these
                        // lanes adds nothing past their minimum gap.
                        leading.setSpan(Math.max(baseSpacing - gap, 0.0), 0.0);
                        leading.setPositions(offset, 0.0);
                        offset = leading.endPosition();
                    } else {
                        leading.setPositions(offset, 0.0);
                        offset = leading.endPosition();
                        if (constrained) {
                            frameLeading.setPositions(offset, 0.0);
                            offset = frameLeading.endPosition();
                        }
                    }
                    if (scanned) {
                        scanCenter.setPositions(offset, 0.0);
                        offset = scanCenter.endPosition();
                    }
                    center.setPositions(offset, 0.0);
                    offset = center.endPosition();
                    if (constrained) {
                        frameCenter.setPositions(offset, 0.0);
                    }
                    // Exit lanes are inverted and measured from the side's far corner, so they
                    // restart at start and fill toward the middle.
                    offset = start;
                    if (scanned) {
                        scanTrailing.setPositions(offset, 0.0);
                        offset = scanTrailing.endPosition();
                    }
                    if (odd) {
                        if (constrained) {
                            frameTrailing.setPositions(offset, 0.0);
                            offset = frameTrailing.endPosition();
                        }
                        trailing.setSpan(Math.max(baseSpacing - gap, 0.0), 0.0);
                        trailing.setPositions(offset, 0.0);
                        offset = trailing.endPosition();
                    } else {
                        trailing.setPositions(offset, 0.0);
                        offset = trailing.endPosition();
                        if (constrained) {
                            frameTrailing.setPositions(offset, 0.0);
                            frameTrailing.endPosition();
                        }
                    }
                    // Frame ends are placed directly, while the node's own middle group is spread
                    // around the ends that a strong constraint fixes.
                    if (constrained) {
                        placeSegments(frameLeading, node);
                        placeSegments(frameCenter, node);
                        placeSegments(frameTrailing, node);
                    }
                    spreadSegments(center, node);
                }

                // the depth needed on each side
                double[] depths = new double[4];
                // Only filled when the scanner or solver covers the node; otherwise the depths
                // stay 0 and setEdgeBounds reads the ring instead.
                if (scanned || constrained) {
                    if (scanned) {
                        scanner.release(node);
                    }
                    for (int side = 3; side >= 0; side--) {
                        Lane scanLeading = scanRing.entryLane(side);
                        Lane leading = ring.entryLane(side);
                        Lane frameLeading = frame.entryLane(side);
                        Lane center = ring.midLane(side);
                        Lane scanCenter = scanRing.midLane(side);
                        Lane frameCenter = frame.midLane(side);
                        Lane frameTrailing = frame.exitLane(side);
                        Lane trailing = ring.exitLane(side);
                        Lane scanTrailing = scanRing.exitLane(side);
                        // On odd sides the scanner's lanes lie nearest the node, then the frame's,
                        // then the node's own; the depth is the furthest reach of the node's entry
                        // or exit lane.
                        if ((side & 1) == 1) {
                            if (!constrained) {
                                leading.setStart(scanLeading.totalExtent());
                                trailing.setStart(scanTrailing.totalExtent());
                            } else {
                                frameLeading.setStart(scanLeading.totalExtent());
                                frameTrailing.setStart(scanTrailing.totalExtent());
                                leading.setStart(frameLeading.cursor);
                                trailing.setStart(frameTrailing.cursor);
                            }
                            depths[side] = Math.max(leading.cursor, trailing.cursor);
                        } else {
                            leading.setStart(scanLeading.totalExtent());
                            trailing.setStart(scanTrailing.totalExtent());
                            if (constrained) {
                                frameLeading.setStart(leading.cursor);
                                frameTrailing.setStart(trailing.cursor);
                                ConstraintSolver.Frame bounds = (ConstraintSolver.Frame) frame;
                                if (side == 0) {
                                    depths[side] = Math.max(frameLeading.extentAt(bounds.margins[0]),
                                            frameTrailing.extentAt(bounds.margins[1]));
                                } else {
                                    depths[side] = Math.max(frameLeading.extentAt(bounds.margins[2]),
                                            frameTrailing.extentAt(bounds.margins[3]));
                                }
                                if (frameLeading.items.size() > 0 || frameTrailing.items.size() > 0) {
                                    depths[side] = Math.max(baseSpacing - getSpacing(), depths[side]);
                                }
                            } else {
                                depths[side] = Math.max(leading.cursor, trailing.cursor);
                                if (scanned) {
                                    depths[side] = Math.max(depths[side], scanCenter.totalExtent());
                                }
                            }
                        }
                        // Scanner ends in the middle push the mid lanes one spacing past their
                        // cursor.
                        if (scanCenter.items.size() > 0) {
                            depths[side] = Math.max(depths[side], scanCenter.cursor + getSpacing());
                        }
                        // Mid lanes start outside every corner group, so middle ends clear the
                        // corner ends.
                        center.setStart(depths[side]);
                        if (constrained) {
                            frameCenter.setStart(depths[side]);
                        }
                    }
                }

                if (constrained) {
                    ConstraintSolver.Frame bounds = (ConstraintSolver.Frame) frame;
                    // weights[1] pairs with maxEndPosition(3) and weights[0] with maxEndPosition(1),
                    // each scaled by the spacing.
                    double rightShift = bounds.weights[1] * getSpacing();
                    double leftShift = bounds.weights[0] * getSpacing();
                    setEdgeBounds(node, depths[0], depths[2], frame.maxEndPosition(3) + rightShift,
                            frame.maxEndPosition(1) + leftShift);
                } else {
                    // Without a frame the ring alone gives the top and bottom extents and the left
                    // and right end positions.
                    setEdgeBounds(node, ring.maxExtent(0), ring.maxExtent(2), ring.maxEndPosition(3), ring.maxEndPosition(1));
                }
                cell.margin = Math.max(cell.margin, box.getHeight());
                Object edgeData = edgeVars.get(node);

                // edges leaving to the side get a dummy node next to the node in its layer
                if (!lowerEdges.isEmpty()) {
                    // Ends leaving left, top or bottom get dummies just left of the node, starting
                    // at position - 0.4 in steps of 0.1 / n. Two edges give - 0.4 and - 0.35,
                    // still right of the previous node.
                    double step = 0.1 / lowerEdges.size();
                    double dummyPosition = position - 0.4;
                    for (ListCell edgeCell = lowerEdges.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                        Edge edge = (Edge) edgeCell.value();
                        Vertex dummy = graph.createNode();
                        centerVar.set(dummy, NodeKind.DUMMY);
                        graph.setSize(dummy, 1.0, 0.5);
                        edgeVars.set(dummy, edgeData);
                        // The end at the node moves to the dummy; its relative port is saved in an
                        // auxiliary map and reset, so the second stage can restore it.
                        if (edge.source() == node) {
                            cursor.set(dummy, edge.source());
                            auxLeftMap.set(edge, graph.getSourcePointRel(edge));
                            graph.setSourcePointRel(edge, Point.ORIGIN);
                            graph.changeEdge(edge, dummy, edge.target());
                        } else {
                            cursor.set(dummy, edge.target());
                            auxRightMap.set(edge, graph.getTargetPointRel(edge));
                            graph.setTargetPointRel(edge, Point.ORIGIN);
                            graph.changeEdge(edge, edge.source(), dummy);
                        }
                        positions.setDouble(dummy, dummyPosition);
                        // Inserted before the node's cell, so the layer loop never visits these
                        // dummies.
                        layer.insertBefore(dummy, nodeCell);
                        dummyPosition += step;
                    }
                }
                // Right-side ends get dummies right of the node from position + 0.1. Walking from
                // the last cell undoes the addFirst order, so the dummies follow the order in
                // which the edges were collected.
                if (!upperEdges.isEmpty()) {
                    double step = 0.1 / upperEdges.size();
                    double dummyPosition = position + 0.1;
                    for (ListCell edgeCell = upperEdges.lastCell(); edgeCell != null; edgeCell = edgeCell.prev()) {
                        Edge edge = (Edge) edgeCell.value();
                        Vertex dummy = graph.createNode();
                        centerVar.set(dummy, NodeKind.DUMMY);
                        graph.setSize(dummy, 1.0, 0.5);
                        edgeVars.set(dummy, edgeData);
                        if (edge.source() == node) {
                            cursor.set(dummy, edge.source());
                            auxLeftMap.set(edge, graph.getSourcePointRel(edge));
                            graph.setSourcePointRel(edge, Point.ORIGIN);
                            graph.changeEdge(edge, dummy, edge.target());
                        } else {
                            cursor.set(dummy, edge.target());
                            auxRightMap.set(edge, graph.getTargetPointRel(edge));
                            graph.setTargetPointRel(edge, Point.ORIGIN);
                            graph.changeEdge(edge, edge.source(), dummy);
                        }
                        positions.setDouble(dummy, dummyPosition);
                        // nodeCell moves to the new dummy, so the next dummy goes after it and the
                        // layer loop resumes behind the last one.
                        nodeCell = layer.insertAfter(dummy, nodeCell);
                        dummyPosition += step;
                    }
                }
            }
            layerIndex++;
        }
        graph.disposeNodeMap(positions);
    }

    /**
     * Stores the room above, below, left and right of the node in heights, maxYVar, leftEdges and
     * maxXVar, skipping any map that does not exist.
     */
    private void setEdgeBounds(Vertex node, double bottom, double bottom1, double bottom2, double bottom3) {
        if (heights != null) {
            heights.setDouble(node, bottom);
        }

        if (maxYVar != null) {
            maxYVar.setDouble(node, bottom1);
        }

        if (leftEdges != null) {
            leftEdges.setDouble(node, bottom2);
        }

        if (leftEdges != null) {
            leftEdges.setDouble(node, bottom2);
        }

        if (maxXVar != null) {
            maxXVar.setDouble(node, bottom3);
        }
    }

    /**
     * The left and right insets are published under InsetKeys; heights and maxYVar stay private to
     * this router.
     */
    private void createVars() {
        leftEdges = graph.createNodeMap();
        maxXVar = graph.createNodeMap();
        graph.addDataProvider(InsetKeys.LEFT, leftEdges);
        graph.addDataProvider(InsetKeys.RIGHT, maxXVar);
        heights = graph.createNodeMap();
        maxYVar = graph.createNodeMap();
    }

    /**
     * Each inset key is unregistered before its map is disposed.
     */
    private void releaseVars() {
        if (leftEdges != null) {
            graph.removeDataProvider(InsetKeys.LEFT);
            graph.disposeNodeMap(leftEdges);
            leftEdges = null;
        }

        if (maxXVar != null) {
            graph.removeDataProvider(InsetKeys.RIGHT);
            graph.disposeNodeMap(maxXVar);
            maxXVar = null;
        }

        if (heights != null) {
            graph.disposeNodeMap(heights);
            heights = null;
        }

        if (maxYVar != null) {
            graph.disposeNodeMap(maxYVar);
            maxYVar = null;
        }
    }

    /**
     * Even spacing for i ports on a side of length dist, leaving ratio steps of room at each end.
     * With dist 30, i 4 and ratio 0.5 the step is 30 / (3 + 1) = 7.5. Zero or one port gives step
     * 0.
     */
    public double spacingFor(double dist, int i) {
        if (i <= 1)
            return 0;
        return dist / ((i-1) + 2*ratio);
    }

    /**
     * Start of a run of i ports spaced spc, centred on a side of length base. A side of 30 with 4
     * ports at 7.5 starts at 3.75; zero or one port sits at the middle, 15.
     */
    public double offsetFor(double base, int i, double spc) {
        if (i <= 1)
            return base * 0.5;
        return (base - ((i-1) * spc)) * 0.5;
    }

    /**
     * Per-layer record: node is the layer list and margin its tallest node height. routeEdges()
     * sets left and high to the top and bottom of the layer band, and widens the band by inset
     * above and bottom below.
     */
    static final class Cell {
        public Node node;
        public double left;
        public double high;
        public double inset;
        public double bottom;
        public double margin;

        public Cell(Node n) {
            node = n;
        }
    }

    /**
     * Second stage, run once after routeEdges(CellList). It moves layers down to make room and
     * lays the horizontal segments of each gap on tracks, merging group span layers into the gap.
     * It then routes every lane back to its node and hands the layers to the solver before the
     * bend points are written.
     */
    private void routeEdges() {
        // Edge to its list of bend points, filled through pointsFor in path order and copied into
        // the edge paths at the end.
        attributes = new HashMap<>();
        solver.prepare(buffer);
        double shift = 0.0;
        IntervalSet tracks = new IntervalSet(-1000.0, 1000.0);
        int layerIndex = 0;
        double trackSpacing = getTrackSpacing();

        // first pass: shift the layers down and put the horizontal segments between them on tracks
        ListCell layerCell = buffer.firstCell();
        while (layerCell != null) {
            Cell cell = (Cell) layerCell.value();
            Node layer = cell.node;
            // Band of the layer after shifting: top is the highest node top minus its room above,
            // bottom the lowest node bottom plus its room below; oldBottom is the lowest bottom
            // before the shift.
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;
            double oldBottom = -Double.MAX_VALUE;
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex v = (Vertex) nodeCell.value();
                NodeBox box = graph.getNodeBox(v);
                oldBottom = Math.max(oldBottom, box.getY() + box.getHeight());
                // Every node moves down by the total shift that the earlier gaps added.
                box.setLocation(box.getX(), box.getY() + shift);
                top = Math.min(top, box.getY() - heights.getDouble(v));
                bottom = Math.max(bottom, box.getY() + box.getHeight() + maxYVar.getDouble(v));
            }
            Object layerType = LayerTypes.typeOf(layer, centerVar);
            // Room this layer needs below its node bottoms. Example: oldBottom 100, shift 10 and a
            // band bottom of 118 give below 8, plus cell.bottom.
            double below = bottom - (oldBottom + shift) + cell.bottom;
            double used = below;
            cell.left = top;
            cell.high = bottom;

            if (layerCell.next() == null) {
                // the last layer keeps at least the base spacing below it
                double missing = below < baseSpacing ? baseSpacing - below : 0.0;
                cell.high += missing;
                layerCell = layerCell.next();
                layerIndex++;
                continue;
            }

            Cell second = (Cell) layerCell.next().value();
            // third is null when the next layer is the last one.
            Cell third = layerCell.next().next() == null ? null : (Cell) layerCell.next().next().value();
            Integer nextIndex = Integer.valueOf(layerIndex + 1);
            boolean opensSpan = false;
            boolean closesSpan = false;
            // A span starts or ends at the next layer. Its layers' nodes are placed inside this
            // gap, so their layers fold into it.
            if (laneIndex != null && laneIndex.startLayers().contains(nextIndex)) {
                opensSpan = true;
                closesSpan = third != null && laneIndex.endLayers().contains(Integer.valueOf(layerIndex + 2));
            } else if (laneIndex != null && laneIndex.endLayers().contains(nextIndex)) {
                closesSpan = true;
            }

            // the layer that follows once the span layers are merged into the gap
            Cell target;
            // With both, two layers fold into the gap and the target is three cells on; layerIndex
            // skips the folded layers.
            if (opensSpan && closesSpan) {
                target = (Cell) layerCell.next().next().next().value();
                layerIndex += 2;
            } else if (opensSpan || closesSpan) {
                target = (Cell) layerCell.next().next().value();
                layerIndex++;
            } else {
                target = second;
            }

            Object targetType = LayerTypes.typeOf(target.node, centerVar);
            double gap = 0.0;
            double requiredAbove = 0.0;
            double requiredBelow = 0.0;
            boolean bothPadded = false;
            // Gap the layers must keep apart: none if either is FLUSH. Each PADDED side adds
            // max(baseSpacing, extraSpacing / 2), and two PADDED sides take max(baseSpacing,
            // extraSpacing). With base 10 and extra 30, one padded side gives 15 and two give 30.
            if (layerType != LayerTypes.FLUSH && targetType != LayerTypes.FLUSH) {
                if (layerType == LayerTypes.PADDED) {
                    gap = Math.max(baseSpacing, 0.5 * extraSpacing);
                }
                if (targetType == LayerTypes.PADDED) {
                    gap += Math.max(baseSpacing, 0.5 * extraSpacing);
                    if (layerType == targetType) {
                        gap = Math.max(baseSpacing, extraSpacing);
                        bothPadded = true;
                    }
                }
            }
            // A padded layer needs at least baseSpacing of room on the side facing the other
            // layer.
            boolean paddedAbove = layerType == LayerTypes.PADDED;
            if (paddedAbove) {
                requiredBelow = baseSpacing;
            }
            boolean paddedBelow = targetType == LayerTypes.PADDED;
            if (paddedBelow) {
                requiredAbove = baseSpacing;
            }

            double targetTop = Double.MAX_VALUE;
            double targetOuterTop = Double.MAX_VALUE;
            for (ListCell nodeCell = target.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex v = (Vertex) nodeCell.value();
                NodeBox box = graph.getNodeBox(nodeCell.value());
                targetTop = Math.min(targetTop, box.getY());
                targetOuterTop = Math.min(targetOuterTop, box.getY() - heights.getDouble(v));
            }
            // Room the target already has above its nodes, plus its inset; it counts toward the
            // gap.
            double nextInset = targetTop - targetOuterTop + target.inset;
            used += nextInset;
            // Shortfall against the required room on each side, 0 when there is enough.
            double extraBelow = below < requiredBelow ? requiredBelow - below : 0.0;
            double extraAbove = nextInset < requiredAbove ? requiredAbove - nextInset : 0.0;
            // The tracks are cleared for each gap.
            tracks.reset(-1000.0, 1000.0, (byte) 1);
            double firstTrackY;
            int trackCount;

            if (!opensSpan && !closesSpan) {
                if (compact) {
                    // Compact: each out-edge of this layer whose ends differ in x gets a
                    // horizontal segment on a track.
                    for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                        Vertex v = (Vertex) nodeCell.value();
                        for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                            Point source = graph.getSourcePoint(edge);
                            Point targetPoint = graph.getTargetPoint(edge);
                            if (source.x != targetPoint.x) {
                                tracks.addSegment(edge, new Point(source.x, -2000.0), new Point(targetPoint.x, 2000.0));
                            }
                        }
                    }
                    tracks.assign();
                    trackCount = tracks.getTrackCount();
                    // n tracks take (n - 1) spacings plus clearance on each side. Example: 3
                    // tracks at spacing 20, with 20 above and below, add 80 to used.
                    if (trackCount > 0) {
                        extraBelow = Math.max(extraBelow, paddedAbove ? Math.max(baseSpacing, trackSpacing) : trackSpacing);
                        extraAbove = Math.max(extraAbove, paddedBelow ? Math.max(baseSpacing, trackSpacing) : trackSpacing);
                        used += (trackCount - 1) * trackSpacing + extraBelow + extraAbove;
                    } else {
                        extraBelow = 0.0;
                        extraAbove = 0.0;
                        // Without tracks, a gap that already has room still gets one spacing.
                        if (nextInset > 0.0 || below > 0.0) {
                            used += trackSpacing;
                        }
                    }
                    // A gap short of its target is widened to it. The tracks move down by half the
                    // surplus so they stay centred, and every later layer moves by the whole
                    // surplus. With gap 40 and used 30, the first track moves by 5 and shift grows
                    // by 10. The tracks are counted from this layer's shifted bottom.
                    if (used < gap) {
                        firstTrackY = oldBottom + shift + below + extraBelow + (gap - used) * 0.5;
                        shift = shift + (gap - used);
                    } else {
                        firstTrackY = oldBottom + shift + below + extraBelow;
                    }
                    Iterator iterator = tracks.segments();
                    while (iterator.hasNext()) {
                        Edge edge = (Edge) iterator.next();
                        Point source = graph.getSourcePoint(edge);
                        Point targetPoint = graph.getTargetPoint(edge);
                        // Track k lies k spacings below the first; each edge gets two bends at
                        // that height, one above each of its ends.
                        double y = firstTrackY + tracks.getTrack(edge) * trackSpacing;
                        CellList points = pointsFor(edge);
                        points.add(new Point(source.x, y));
                        points.add(new Point(targetPoint.x, y));
                    }
                } else {
                    // any slanted edge between the layers widens the gap
                    boolean straight = true;
                    // Two padded layers already take the full padding, so the scan is not needed.
                    if (!bothPadded) {
                        for (ListCell nodeCell = layer.firstCell(); nodeCell != null && straight; nodeCell = nodeCell.next()) {
                            for (Edge edge = ((Vertex) nodeCell.value()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                                Point source = graph.getSourcePoint(edge);
                                Point targetPoint = graph.getTargetPoint(edge);
                                double dx = Math.abs(source.x - targetPoint.x);
                                // An x difference of up to 2 still counts as straight.
                                if (dx > 2.0) {
                                    straight = false;
                                    break;
                                }
                            }
                        }
                        if (!straight) {
                            gap = extraSpacing;
                        }
                    } else {
                        gap = Math.max(baseSpacing, extraSpacing);
                    }
                    used = used + gap;
                }
            } else if (opensSpan && closesSpan) {
                // Both span layers leave buffer: their nodes get their places in this gap, so
                // later passes and the solver no longer see them as layers.
                buffer.removeCell(layerCell.next().next());
                buffer.removeCell(layerCell.next());

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    // A vertex of degree 2 counts as ungrouped whatever laneIndex says. It is
                    // routed by its first in edge and first out edge.
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    // Ungrouped chain node: one segment spans from where its in-edge starts to
                    // where its successor's out-edge ends, and none is added when those x values
                    // match.
                    if (group == null) {
                        Vertex succ = v.firstOutEdge().target();
                        Object succGroup = succ.degree() == 2 ? null : laneIndex.groupOf(succ);
                        if (succGroup == null) {
                            Point source = graph.getSourcePoint(v.firstInEdge());
                            Point targetPoint = graph.getTargetPoint(succ.firstOutEdge());
                            if (source.x != targetPoint.x) {
                                Point from = new Point(source.x, -2000.0);
                                Point to = new Point(targetPoint.x, 2000.0);
                                tracks.addSegment(v.firstInEdge(), from, to);
                            }
                        }
                        continue;
                    }
                    // Grouped node: each in-edge that bends is added tagged with the node's group.
                    double centerX = graph.getCenterX(v);
                    Point lower = new Point(centerX, -2000.0);
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        Point source = graph.getSourcePoint(in);
                        if (source.x != lower.x) {
                            tracks.addGroupedSegment(in, group, new Point(source.x, -2000.0), lower);
                        }
                    }
                    // With flipped set, the out-segments of this node share one fresh tag;
                    // otherwise they are added untagged.
                    Object token = null;
                    if (flipped) {
                        token = new Object();
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Vertex succ = out.target();
                        Point from = new Point(centerX, -2000.0);
                        Object succGroup = succ.degree() == 2 ? null : laneIndex.groupOf(succ);
                        if (succGroup == null) {
                            Point targetPoint = graph.getTargetPoint(succ.firstOutEdge());
                            if (targetPoint.x != from.x) {
                                Point to = new Point(targetPoint.x, 2000.0);
                                if (flipped) {
                                    tracks.addGroupedSegment(out, token, from, to);
                                } else {
                                    tracks.addSegment(out, from, to);
                                }
                            }
                        } else if (!succGroup.equals(group)) {
                            // Edges into another group get a plain segment, while edges within the
                            // same group get none.
                            Point to = new Point(graph.getCenterX(succ), 2000.0);
                            if (from.x != to.x) {
                                tracks.addSegment(out, from, to);
                            }
                        }
                    }
                }

                // Grouped nodes of the third layer: their out-edges are tagged with the group, and
                // in-edges coming from ungrouped chain nodes get segments keyed by the chain's
                // first edge.
                for (ListCell nodeCell = third.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group != null) {
                        double centerX = graph.getCenterX(v);
                        Point upper = new Point(centerX, 2000.0);
                        for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                            Point targetPoint = graph.getTargetPoint(out);
                            if (upper.x != targetPoint.x) {
                                tracks.addGroupedSegment(out, group, upper, new Point(targetPoint.x, 2000.0));
                            }
                        }
                        Point to = new Point(centerX, 2000.0);
                        Object token = null;
                        if (flipped) {
                            token = new Object();
                        }
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Vertex pred = in.source();
                            Object predGroup = pred.degree() == 2 ? null : laneIndex.groupOf(pred);
                            if (predGroup == null) {
                                Edge predIn = pred.firstInEdge();
                                Point source = graph.getSourcePoint(predIn);
                                if (source.x != to.x) {
                                    Point from = new Point(source.x, -2000.0);
                                    if (!flipped) {
                                        tracks.addSegment(predIn, from, to);
                                    } else {
                                        tracks.addGroupedSegment(predIn, token, from, to);
                                    }
                                }
                            }
                        }
                    }
                }

                // Same track sizing and first-track placement as in the compact case.
                tracks.assign();
                trackCount = tracks.getTrackCount();
                if (trackCount > 0) {
                    extraBelow = Math.max(extraBelow, trackSpacing);
                    extraAbove = Math.max(extraAbove, trackSpacing);
                    used += (trackCount - 1) * trackSpacing + extraBelow + extraAbove;
                } else {
                    extraBelow = 0.0;
                    extraAbove = 0.0;
                    if (nextInset > 0.0 || below > 0.0) {
                        used += trackSpacing;
                    }
                }
                if (used < gap) {
                    firstTrackY = oldBottom + shift + below + extraBelow + (gap - used) * 0.5;
                    shift = shift + (gap - used);
                } else {
                    firstTrackY = oldBottom + shift + below + extraBelow;
                }

                // Span nodes are centred on the first track or on their group's track, and the
                // edges that leave or join them get their bends at their own track heights.
                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    double centerX = graph.getCenterX(v);
                    graph.setCenter(v, centerX, firstTrackY);
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group == null) {
                        Vertex succ = v.firstOutEdge().target();
                        Object succGroup = succ.degree() == 2 ? null : laneIndex.groupOf(succ);
                        if (succGroup == null) {
                            Edge in = v.firstInEdge();
                            Point source = graph.getSourcePoint(in);
                            Point targetPoint = graph.getTargetPoint(succ.firstOutEdge());
                            // A chain node and its successor both move to the first track, each at
                            // the x of the chain end it faces.
                            graph.setCenter(v, source.x, firstTrackY);
                            graph.setCenter(succ, targetPoint.x, firstTrackY);
                            if (source.x != targetPoint.x) {
                                double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                                graph.setTargetPoint(in, new Point(source.x, y));
                                graph.setSourcePoint(succ.firstOutEdge(), new Point(targetPoint.x, y));
                            }
                            graph.setSourcePoint(v.firstOutEdge(), graph.getTargetPoint(in));
                            graph.setTargetPoint(v.firstOutEdge(), graph.getSourcePoint(succ.firstOutEdge()));
                        }
                        continue;
                    }
                    // A group with a track puts its node on that track; in-edges that bend end at
                    // their own track, straight ones at the group's.
                    if (tracks.hasGroup(group)) {
                        double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                        graph.setCenter(v, centerX, groupY);
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Point source = graph.getSourcePoint(in);
                            if (source.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                                graph.setTargetPoint(in, new Point(source.x, y));
                            } else {
                                graph.setTargetPoint(in, new Point(source.x, groupY));
                            }
                        }
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Vertex succ = out.target();
                        Object succGroup = succ.degree() == 2 ? null : laneIndex.groupOf(succ);
                        if (succGroup == null) {
                            Point targetPoint = graph.getTargetPoint(succ.firstOutEdge());
                            graph.setCenter(succ, centerX, firstTrackY);
                            if (targetPoint.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                graph.setTargetPoint(out, new Point(centerX, y));
                                graph.setSourcePoint(succ.firstOutEdge(), new Point(targetPoint.x, y));
                            }
                        } else {
                            double succX = graph.getCenterX(succ);
                            graph.setCenter(succ, succX, firstTrackY);
                            // Only edges between different groups whose x values differ get two
                            // bends.
                            if (!succGroup.equals(group) && centerX != succX) {
                                double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                CellList points = pointsFor(out);
                                points.add(new Point(centerX, y));
                                points.add(new Point(succX, y));
                            }
                        }
                    }
                }

                // Third-layer group nodes go to their group's track when it has one, else to the
                // first track, and the chain edges feeding them get bends at their tracks.
                for (ListCell nodeCell = third.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group != null) {
                        double centerX = graph.getCenterX(v);
                        if (tracks.hasGroup(group)) {
                            double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                            graph.setCenter(v, centerX, groupY);
                            for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                                Point targetPoint = graph.getTargetPoint(out);
                                if (targetPoint.x != centerX) {
                                    double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                    graph.setSourcePoint(out, new Point(targetPoint.x, y));
                                } else {
                                    graph.setSourcePoint(out, new Point(targetPoint.x, groupY));
                                }
                            }
                        } else {
                            graph.setCenter(v, centerX, firstTrackY);
                        }
                        new Point(centerX, 2000.0);
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Vertex pred = in.source();
                            Object predGroup = pred.degree() == 2 ? null : laneIndex.groupOf(pred);
                            if (predGroup == null) {
                                Edge predIn = pred.firstInEdge();
                                Point source = graph.getSourcePoint(predIn);
                                if (source.x != centerX) {
                                    double y = firstTrackY + tracks.getTrack(predIn) * trackSpacing;
                                    graph.setTargetPoint(predIn, new Point(source.x, y));
                                    graph.setSourcePoint(in, new Point(centerX, y));
                                }
                            }
                        }
                    }
                }
            } else if (opensSpan) {
                // Only the next layer opens a span and folds into the gap. Its in-edges are tagged
                // with the node's group, and its out-edges run to the target layer.
                buffer.removeCell(layerCell.next());

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group == null) {
                        Point source = graph.getSourcePoint(v.firstInEdge());
                        Point targetPoint = graph.getTargetPoint(v.firstOutEdge());
                        if (source.x != targetPoint.x) {
                            Point from = new Point(source.x, -2000.0);
                            Point to = new Point(targetPoint.x, 2000.0);
                            tracks.addSegment(v.firstInEdge(), from, to);
                        }
                        continue;
                    }
                    double centerX = graph.getCenterX(v);
                    Point lower = new Point(centerX, -2000.0);
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        Point source = graph.getSourcePoint(in);
                        if (source.x != lower.x) {
                            tracks.addGroupedSegment(in, group, new Point(source.x, -2000.0), lower);
                        }
                    }
                    Object token = null;
                    if (flipped) {
                        token = new Object();
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        out.target();
                        Point from = new Point(centerX, -2000.0);
                        Point targetPoint = graph.getTargetPoint(out);
                        if (targetPoint.x != from.x) {
                            Point to = new Point(targetPoint.x, 2000.0);
                            if (!flipped) {
                                tracks.addSegment(out, from, to);
                            } else {
                                tracks.addGroupedSegment(out, token, from, to);
                            }
                        }
                    }
                }

                // Same track sizing and first-track placement as above.
                tracks.assign();
                trackCount = tracks.getTrackCount();
                if (trackCount > 0) {
                    extraBelow = Math.max(extraBelow, trackSpacing);
                    extraAbove = Math.max(extraAbove, trackSpacing);
                    used += (trackCount - 1) * trackSpacing + extraBelow + extraAbove;
                } else {
                    extraBelow = 0.0;
                    extraAbove = 0.0;
                    if (nextInset > 0.0 || below > 0.0) {
                        used += trackSpacing;
                    }
                }
                if (used < gap) {
                    firstTrackY = oldBottom + shift + below + extraBelow + (gap - used) * 0.5;
                    shift = shift + (gap - used);
                } else {
                    firstTrackY = oldBottom + shift + below + extraBelow;
                }

                // Places the folded layer's nodes and sets the bends of their edges at their track
                // heights.
                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group == null) {
                        Edge in = v.firstInEdge();
                        Point source = graph.getSourcePoint(in);
                        Point targetPoint = graph.getTargetPoint(v.firstOutEdge());
                        graph.setCenter(v, source.x, firstTrackY);
                        if (source.x != targetPoint.x) {
                            double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                            graph.setTargetPoint(in, new Point(source.x, y));
                            graph.setSourcePoint(v.firstOutEdge(), new Point(targetPoint.x, y));
                        }
                        continue;
                    }
                    double centerX = graph.getCenterX(v);
                    if (tracks.hasGroup(group)) {
                        double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                        graph.setCenter(v, centerX, groupY);
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Point source = graph.getSourcePoint(in);
                            if (source.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                                graph.setTargetPoint(in, new Point(source.x, y));
                            } else {
                                graph.setTargetPoint(in, new Point(source.x, groupY));
                            }
                        }
                    } else {
                        graph.setCenter(v, centerX, firstTrackY);
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        out.target();
                        Point targetPoint = graph.getTargetPoint(out);
                        if (targetPoint.x != centerX) {
                            double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                            CellList points = pointsFor(out);
                            points.add(new Point(centerX, y));
                            points.add(new Point(targetPoint.x, y));
                        }
                    }
                }
            } else {
                // Only the next layer closes a span and folds into the gap. Its out-edges are
                // tagged with the group, and in-edges from this layer get segments.
                buffer.removeCell(layerCell.next());

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group == null) {
                        Point source = graph.getSourcePoint(v.firstInEdge());
                        Point targetPoint = graph.getTargetPoint(v.firstOutEdge());
                        if (source.x != targetPoint.x) {
                            Point from = new Point(source.x, -2000.0);
                            Point to = new Point(targetPoint.x, 2000.0);
                            // Here the chain's segment is keyed by its out-edge, and the placement
                            // loop below reads the same key.
                            tracks.addSegment(v.firstOutEdge(), from, to);
                        }
                        continue;
                    }
                    double centerX = graph.getCenterX(v);
                    Point upper = new Point(centerX, 2000.0);
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Point targetPoint = graph.getTargetPoint(out);
                        if (upper.x != targetPoint.x) {
                            tracks.addGroupedSegment(out, group, upper, new Point(targetPoint.x, 2000.0));
                        }
                    }
                    Object token = null;
                    if (flipped) {
                        token = new Object();
                    }
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        in.source();
                        Point to = new Point(centerX, 2000.0);
                        Point source = graph.getSourcePoint(in);
                        if (source.x != to.x) {
                            Point from = new Point(source.x, -2000.0);
                            if (!flipped) {
                                tracks.addSegment(in, from, to);
                            } else {
                                tracks.addGroupedSegment(in, token, from, to);
                            }
                        }
                    }
                }

                // Same track sizing and first-track placement as above.
                tracks.assign();
                trackCount = tracks.getTrackCount();
                if (trackCount > 0) {
                    extraBelow = Math.max(extraBelow, trackSpacing);
                    extraAbove = Math.max(extraAbove, trackSpacing);
                    used += (trackCount - 1) * trackSpacing + extraBelow + extraAbove;
                } else {
                    extraBelow = 0.0;
                    extraAbove = 0.0;
                    if (nextInset > 0.0 || below > 0.0) {
                        used += trackSpacing;
                    }
                }
                if (used < gap) {
                    firstTrackY = oldBottom + shift + below + extraBelow + (gap - used) * 0.5;
                    shift = shift + (gap - used);
                } else {
                    firstTrackY = oldBottom + shift + below + extraBelow;
                }

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : laneIndex.groupOf(v);
                    if (group == null) {
                        Edge out = v.firstOutEdge();
                        Point targetPoint = graph.getTargetPoint(out);
                        Point source = graph.getSourcePoint(v.firstInEdge());
                        graph.setCenter(v, source.x, firstTrackY);
                        if (source.x != targetPoint.x) {
                            double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                            graph.setTargetPoint(v.firstInEdge(), new Point(source.x, y));
                            graph.setSourcePoint(out, new Point(targetPoint.x, y));
                        }
                        continue;
                    }
                    double centerX = graph.getCenterX(v);
                    if (tracks.hasGroup(group)) {
                        double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                        graph.setCenter(v, centerX, groupY);
                        for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                            Point targetPoint = graph.getTargetPoint(out);
                            if (targetPoint.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                graph.setSourcePoint(out, new Point(targetPoint.x, y));
                            } else {
                                graph.setSourcePoint(out, new Point(targetPoint.x, groupY));
                            }
                        }
                    } else {
                        graph.setCenter(v, centerX, firstTrackY);
                    }
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        in.source();
                        Point source = graph.getSourcePoint(in);
                        if (source.x != centerX) {
                            double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                            CellList points = pointsFor(in);
                            points.add(new Point(source.x, y));
                            points.add(new Point(centerX, y));
                        }
                    }
                }
            }

            // used is the whole distance from this layer's lowest bottom to the target's top, so
            // the room the target already had below this layer is taken off.
            shift = shift + (used - (targetTop - oldBottom));
            layerCell = layerCell.next();
            layerIndex++;
        }

        // second pass: keep the edge ends clear of the layer bands
        scanner.finish();
        scanner.reset();
        // Second pass over the remaining layers: each node's lanes are re-anchored to its moved
        // box, and every side-dummy edge is routed back to the node.
        for (ListCell cellOfLayer = buffer.firstCell(); cellOfLayer != null; cellOfLayer = cellOfLayer.next()) {
            Cell cell = (Cell) cellOfLayer.value();
            Node layer = cell.node;
            // Band edges of the layer; bends placed there keep edge ends clear of the band.
            double lowerBound = cell.high + cell.bottom;
            double upperBound = cell.left - cell.inset;
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex v = (Vertex) nodeCell.value();
                // Dummies are handled through their owner and removed while it is routed.
                if (cursor.get(v) != null) {
                    continue;
                }
                Ring ports = (Ring) bundles.get(v);
                if (ports != null) {
                    // Lane origins were taken from the box before the shift, so they are moved to
                    // the box's current place.
                    ports.setBounds(graph.getNodeBox(v));
                    if (!compact) {
                        for (ListCell edgeCell = ports.midLane(0).items.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                            Edge edge = (Edge) edgeCell.value();
                            Point targetPoint = graph.getTargetPoint(edge);
                            // An in end more than 12 below the band top gets a bend at the band
                            // top, straight above the end.
                            if (upperBound + 12.0 < targetPoint.y) {
                                pointsFor(edge).add(new Point(targetPoint.x, upperBound));
                            }
                        }
                        for (ListCell edgeCell = ports.midLane(2).items.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                            Edge edge = (Edge) edgeCell.value();
                            Point source = graph.getSourcePoint(edge);
                            // An out end more than 12 above the band bottom gets a bend at the
                            // band bottom, put first in the path.
                            if (lowerBound - 12.0 > source.y) {
                                pointsFor(edge).addFirst(new Point(source.x, lowerBound));
                            }
                        }
                    }
                    // Top and bottom corner lanes route via a reserved stab, and side lanes go
                    // straight. Lanes of out-edges restore the source end, lanes of in-edges the
                    // target end.
                    routeRightwardWithTail(v, ports.entryLane(0), lowerBound);
                    routeRightwardWithTail(v, ports.exitLane(0), lowerBound);
                    routeLeftwardWithTail(v, ports.entryLane(2), upperBound);
                    routeLeftwardWithTail(v, ports.exitLane(2), upperBound);
                    routeRightward(v, ports.exitLane(1), lowerBound);
                    routeLeftward(v, ports.entryLane(1), upperBound);
                    routeRightward(v, ports.entryLane(3), lowerBound);
                    routeLeftward(v, ports.exitLane(3), upperBound);
                } else if (!compact) {
                    // Nodes without a ring get the same band bends on all their edges.
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        Point targetPoint = graph.getTargetPoint(in);
                        if (upperBound + 12.0 < targetPoint.y) {
                            pointsFor(in).add(new Point(targetPoint.x, upperBound));
                        }
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Point source = graph.getSourcePoint(out);
                        if (lowerBound - 12.0 > source.y) {
                            pointsFor(out).addFirst(new Point(source.x, lowerBound));
                        }
                    }
                }
            }
        }
        // The solver works on buffer without the folded span layers.
        solver.solve();
        solver.apply(buffer);

        // copy the collected bend points into the edge paths
        Iterator iterator = attributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Edge key = (Edge) entry.getKey();
            CellList value = (CellList) entry.getValue();
            PathBuilder path = graph.getPath(key);
            for (ListCell pointCell = value.firstCell(); pointCell != null; pointCell = pointCell.next()) {
                Point point = (Point) pointCell.value();
                // Points are appended in the order pointsFor collected them.
                path.addPoint(point.x, point.y);
            }
        }
        attributes = null;
        graph.disposeNodeMap(bundles);
        graph.disposeEdgeMap(auxLeftMap);
        graph.disposeEdgeMap(auxRightMap);
    }

  /**
   * Reconnects each out-edge of the lane from its side dummy to vertex and removes the dummy. With
   * the flags clear, an end without a strong constraint takes the lane's next position, while a
   * strong one gets its saved relative port back. The path then starts with a bend at the port's
   * height above the dummy's x, followed by one at place.
   */
  private void routeRightward(Vertex vertex, Lane lane, double place){
    boolean checkMode = Flags.checkMode;
    int skip = Flags.skip;

    ListCell listcell = lane.items.firstCell();

    while (listcell != null) {
      Edge forwardEdge = (Edge) listcell.value();
      CellList pts = pointsFor(forwardEdge);
      Vertex source = forwardEdge.source();

      // x of the dummy's end, read before the edge moves back to vertex.
      double startX = graph.getSourcePoint(forwardEdge).x;
      graph.changeEdge(forwardEdge, vertex, forwardEdge.target());
      double endY;
      if (!checkMode && !hasStartArrow(forwardEdge)) {
        Point point = lane.pointAt(lane.advance(), 0.0);
        graph.setSourcePoint(forwardEdge, point);
        endY = point.y;
      } else {
        if (!checkMode) {
          graph.setSourcePointRel(forwardEdge, (Point) auxLeftMap.get(forwardEdge));
        }
        endY = graph.getSourcePoint(forwardEdge).y;
        if (checkMode) {
          if (skip != 0) break;
          continue;
        }
        if (skip != 0) {
          Point point = lane.pointAt(lane.advance(), 0.0);
          graph.setSourcePoint(forwardEdge, point);
          endY = point.y;
        }
      }

      pts.addFirst(new Point(startX, place));//do the routing
      pts.addFirst(new Point(startX, endY));
      //release the former source vertex
      graph.removeNode(source);
      listcell = listcell.next();
      if (skip != 0) break;
    }
  }

  /**
   * Reconnects each in-edge of the lane from its side dummy to vertex and removes the dummy, as
   * routeRightward does for sources. The bends at place and at the port's height above the dummy's
   * x are appended to the end of the path.
   */
  private void routeLeftward(Vertex vertex, Lane lane, double place){
    boolean checkMode = Flags.checkMode;
    int skip = Flags.skip;

    ListCell listcell = lane.items.firstCell();

    while (listcell != null) {
      Edge backwardEdge = (Edge) listcell.value();
      CellList pts = pointsFor(backwardEdge);//all points in that edge

      Vertex target = backwardEdge.target();

      // x of the dummy's end, read before the edge moves back to vertex.
      double startX = graph.getTargetPoint(backwardEdge).x;
      graph.changeEdge(backwardEdge, backwardEdge.source(), vertex);

      double endX;
      if (!checkMode && !hasEndArrow(backwardEdge)) {
        Point point = lane.pointAt(lane.advance(), 0.0);
        graph.setTargetPoint(backwardEdge, point);
        endX = point.y;
      } else {
        if (!checkMode) {
          graph.setTargetPointRel(backwardEdge, (Point) auxRightMap.get(backwardEdge));
        }
        endX = graph.getTargetPoint(backwardEdge).y;
        if (checkMode) {
          if (skip != 0) break;
          continue;
        }
        if (skip != 0) {
          Point point = lane.pointAt(lane.advance(), 0.0);
          graph.setTargetPoint(backwardEdge, point);
          endX = point.y;
        }
      }

      pts.add(new Point(startX, place));// do the routing
      pts.add(new Point(startX, endX));

      // release the former target vertex
      graph.removeNode(target);
      listcell = listcell.next();
      if (skip != 0) break;
    }

  }


  /**
   * Routes the edges of the lane that start at the given vertex via the given
   * place and a stab reserved in the lane, and sets their start points.
   */
  private void routeRightwardWithTail(Vertex vertex, Lane lane, double place) {
    final boolean checkMode = Flags.checkMode;
    final int skip = Flags.skip;

    ListCell current = lane.items.firstCell();

    while (current != null) {
      Edge edge = (Edge) current.value();
      CellList row = pointsFor(edge);
      // reserve a stab in the lane
      double nextStab = lane.reserveNext();
      // Example: with cursor 0, minGap 10 and span 5, the first stab lies 10 outside the side and
      // the next 15; outwardOffset turns that into a y, 10 above the top for a top lane.
      double stab = lane.outwardOffset(0.0, nextStab);

      Vertex source = edge.source();
      double xIn = graph.getSourcePoint(edge).x;

      // set the endpoints to (vertex,*)
      graph.changeEdge(edge, vertex, edge.target());

      // do the routing
      double xOut;
      if (!checkMode && !hasStartArrow(edge)) {
        Point pt = lane.pointAt(lane.advance(), 0.0);
        graph.setSourcePoint(edge, pt);
        xOut = pt.x;
      } else {
        if (!checkMode) {
          graph.setSourcePointRel(edge, (Point) auxLeftMap.get(edge));
        }
        xOut = graph.getSourcePoint(edge).x;
        if (checkMode) {
          if (skip != 0) break;
          continue;
        }
        if (skip != 0) {
          Point pt = lane.pointAt(lane.advance(), 0.0);
          graph.setSourcePoint(edge, pt);
          xOut = pt.x;
        }
      }

      // Along the path the bends run from the port out to the stab, across to the dummy's x, then
      // to place.
      row.addFirst(new Point(xIn, place));
      row.addFirst(new Point(xIn, stab));
      row.addFirst(new Point(xOut, stab));

      // release the former source vertex
      graph.removeNode(source);
      current = current.next();
      if (skip != 0) break;
    }
  }

  /**
   * Routes the edges of the lane that end at the given vertex via the given
   * place and a stab reserved in the lane, and sets their end points.
   */
  private void routeLeftwardWithTail(Vertex vertex, Lane lane, double place) {
    final boolean checkMode = Flags.checkMode;
    final int skip = Flags.skip;

    ListCell current = lane.items.firstCell();

    while (current != null) {

      // update to the next edge
      Edge edge = (Edge) current.value();

      CellList pts = pointsFor(edge);

      // reserve a stab in the lane
      double nextStab = lane.reserveNext();
      double stab = lane.outwardOffset(0.0, nextStab);

      Vertex target = edge.target();
      double xIn = graph.getTargetPoint(edge).x;

      // set the endpoints to (*,vertex)
      graph.changeEdge(edge, edge.source(), vertex);

      // do the routing
      double xOut;
      if (!checkMode && !hasEndArrow(edge)) {
        Point pt = lane.pointAt(lane.advance(), 0.0);
        graph.setTargetPoint(edge, pt);
        xOut = pt.x;
      } else {
        if (!checkMode) {
          graph.setTargetPointRel(edge, (Point) auxRightMap.get(edge));
        }
        xOut = graph.getTargetPoint(edge).x;
        if (checkMode) {
          if (skip != 0) break;
          continue;
        }
        if (skip != 0) {
          Point pt = lane.pointAt(lane.advance(), 0.0);
          graph.setTargetPoint(edge, pt);
          xOut = pt.x;
        }
      }

      // Along the path the bends run from the dummy's x at place out to the stab, then across to
      // the port.
      pts.add(new Point(xIn, place));
      pts.add(new Point(xIn, stab));
      pts.add(new Point(xOut, stab));

      // release the former target vertex
      graph.removeNode(target);
      current = current.next();
      if (skip != 0) break;
    }
  }


  /**
   * Returns the point list stored for the edge, creating it on first access.
   */
  private CellList pointsFor(Edge edge) {
    // access the property map repository
    CellList points = (CellList) attributes.get(edge);
    // Creating the list on first use keeps a single list per edge for all the routing steps of
    // routeEdges().
    if (Flags.checkMode)
      return points;
    // optionally, create a new data structure
    if (points == null) {
      points = new CellList();
      attributes.put(edge, points);
    }
    return points;
  }

  /**
   * Assigns lane positions to the edge ends at the vertex that have no active arrow.
   */
  private void placeSegments(Lane lane, Vertex vertex) {
    boolean checkMode = Flags.checkMode;
    int skip = Flags.skip;
    int marked = 0;

    ListCell cell = lane.items.firstCell();
    while (cell != null) {
      Edge edge = (Edge) cell.value();
      // An edge not yet flagged is flagged for this step and unflagged at its end; one flagged
      // beforehand keeps its flag.
      int flagged = graph.isFlagged(edge) ? 1 : 0;

      if (!checkMode) {
        if (flagged == 0) {
          graph.markFlag(edge);
          flagged = 1;
          marked = flagged;
        }
      } else {
        marked = flagged;
      }

      int state;
      // handle the end of the edge that lies at the vertex
      sides: {
        if (edge.source() == vertex) {
          state = hasStartArrow(edge) ? 1 : 0;
          if (checkMode) break sides;
          if (state != 0) {
            state = marked;
            break sides;
          }
          // Each placed end takes the next lane position, starting at base: base 5 and step 10
          // give 5, 15, 25.
          graph.setSourcePoint(edge, lane.pointAt(lane.advance(), 0.0));
          if (skip == 0) {
            state = marked;
            break sides;
          }
        }
        state = hasEndArrow(edge) ? 1 : 0;
        if (!checkMode) {
          if (state == 0)
            graph.setTargetPoint(edge, lane.pointAt(lane.advance(), 0.0));
          state = marked;
        }
      }
      if (!checkMode) {
        if (state != 0) {
          marked = 0;
          // remove the temporary mark again
          graph.clearFlag(edge);
        }
        cell = cell.next();
        state = skip;
      }
      if (state != 0) break;
    }
  }

  /**
   * Spreads the edge ends at the vertex over the lane, between the ends
   * that have an active arrow.
   */
  private void spreadSegments(Lane lane, Vertex vertex) {
    boolean checkMode = Flags.checkMode;
    int skip = Flags.skip;

    // initialize borders
    int n = lane.items.size();
    if (!checkMode) {
      if (n < 1)
        return;
      n = 1;
    }
    int[] d = new int[n];
    double[] page = new double[2];
    // Weak ends are spread between the lane's first and last positions and the ends that strong
    // constraints fix.
    double l = lane.base;
    double r = lane.lastPosition();

    // the first group reaches up to the first end with an active arrow
    ListCell before = null;
    ListCell after = findAnchor(lane.items.firstCell(), vertex, d);
    // n counts the weak ends before the first fixed one, or the gaps between ends when none is
    // fixed. Example: four weak ends, base 0 and last position 30 give n 3 and step 10, so 0, 10,
    // 20, 30.
    n = d[0] - ((after != null) ? 0 : 1);
    // get spreading bounds
    page[0] = l;
    page[1] = r;
    computeSpan(before, after, lane, vertex, page);
    int marked = n;
    if (!checkMode) {
      if (n > 0)
        lane.step = (page[1] - page[0]) / (double) n;
      lane.setBase(page[0]);
      marked = 0;
    }

    ListCell cell = lane.items.firstCell();
    while (cell != null) {
      Edge edge = (Edge) cell.value();
      int flagged = graph.isFlagged(edge) ? 1 : 0;

      if (!checkMode) {
        if (flagged == 0) {
          graph.markFlag(edge);
          flagged = 1;
          marked = flagged;
        }
      } else {
        marked = flagged;
      }

      int state;
      // handle the end of the edge that lies at the vertex
      sides: {
        if (edge.source() == vertex) {
          state = hasStartArrow(edge) ? 1 : 0;
          if (!checkMode) {
            if (state != 0) {
              before = cell;
              after = findAnchor(cell.next(), vertex, d);
              // After a fixed end, the weak ends up to the next fixed one share the room between
              // the two offsets. Example: fixed ends at 10 and 40 with two weak ends between give
              // count 3, step 10, and positions 20 and 30.
              int count = d[0] + ((before != null) ? 1 : 0) + ((after != null) ? 1 : 0) - 1;
              page[0] = l;
              page[1] = r;
              computeSpan(before, after, lane, vertex, page);
              // count 0 means no weak end follows, so the lane keeps its settings.
              if (count <= 0) {
                state = marked;
                break sides;
              }
              lane.step = (page[1] - page[0]) / count;
              lane.setBase(page[0] + lane.step);
              if (skip == 0) {
                state = marked;
                break sides;
              }
            }
            // A weak start end at vertex takes the next position.
            graph.setSourcePoint(edge, lane.pointAt(lane.advance(), 0.0));
            state = skip;
          }
          if (checkMode) break sides;
          if (state == 0) {
            state = marked;
            break sides;
          }
        }
        if (!checkMode) {
          if (hasEndArrow(edge)) {
            before = cell;
            after = findAnchor(cell.next(), vertex, d);
            int count = d[0] + ((before != null) ? 1 : 0) + ((after != null) ? 1 : 0) - 1;
            page[0] = l;
            page[1] = r;
            computeSpan(before, after, lane, vertex, page);
            if (count > 0) {
              lane.step = (page[1] - page[0]) / count;
              lane.setBase(page[0] + lane.step);
              if (skip != 0) {
                graph.setTargetPoint(edge, lane.pointAt(lane.advance(), 0.0));
              }
            }
          } else {
            // A weak end at vertex takes the next position.
            graph.setTargetPoint(edge, lane.pointAt(lane.advance(), 0.0));
          }
        } else {
          graph.setTargetPoint(edge, lane.pointAt(lane.advance(), 0.0));
        }
        state = marked;
      }
      if (!checkMode) {
        if (state != 0) {
          marked = 0;
          // remove the temporary mark again
          graph.clearFlag(edge);
        }
        cell = cell.next();
        state = skip;
      }
      if (state != 0) break;
    }
  }

  /**
   * Computes the lane offsets of the ends at the vertex of the edges in the
   * given cells; p[0] receives the one of prev, p[1] the one of next.
   */
  private void computeSpan(ListCell prev, ListCell next, Lane lane, Vertex vertex, double[] p) {
    boolean flag = Flags.checkMode;

    // A missing cell leaves its bound in p unchanged, which is why callers preset p with the
    // lane's first and last positions.
    Object current = next;
    if (!flag) {
      if (current != null) {
        Edge edge = (Edge) next.value();
        Point pte = vertex == edge.source() ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
        p[1] = lane.offsetX(pte.x, pte.y);
      }
      current = prev;
    }
    if (!flag) {
      if (current == null) return;
      current = prev.value();
    }

    Edge edge1 = (Edge) current;
    Point pt = vertex == edge1.source() ? graph.getSourcePoint(edge1) : graph.getTargetPoint(edge1);

    p[0] = lane.offsetX(pt.x, pt.y);
  }

  /**
   * Finds the first cell from the given one whose edge has an active arrow at
   * the vertex; d[0] receives the number of cells skipped.
   */
  private ListCell findAnchor(ListCell cell, Vertex vertex, int[] d) {
    boolean flag = Flags.checkMode;

    Object current = cell;
    if (!flag) {
      if (current == null) {
        d[0] = 0;
        return null;
      }
      current = cell.value();
    }
    Edge edge = (Edge) current;
    boolean flag2 = vertex == edge.source() ? hasStartArrow(edge) : hasEndArrow(edge);
    int j = flag2 ? 1 : 0;
    if (!flag) {
      if (flag2) {
        d[0] = 0;
        return cell;
      }
      j = 0;
    }

    // d[0] counts the cells passed, which is the whole rest of the list when no fixed end follows.
    while (!flag2) {

      cell = cell.next();
      j++;

      Object value = cell;
      if (!flag) {
        if (value == null) {
          d[0] = j;
          return null;
        }
        value = cell.value();
      }
      Edge e = (Edge) value;
      flag2 = vertex == e.source() ? hasStartArrow(e) : hasEndArrow(e);
      if (flag2) {
        d[0] = j;
        return cell;
      }
    }
    return null;
  }

  /**
   * Returns the arcs of the constraint solver.
   */
  public ArcList getBounds(){
    return solver.getArcs();
  }

  /**
   * Returns the style of the edge end that determines the side of <code>vertex</code>.
   */
  private PortConstraintFactory styleFor(Vertex vertex){
    // A vertex with exactly one out-edge takes that edge's start style; any other takes its first
    // in-edge's end style.
    if (!Flags.checkMode && isForwardLink(vertex))
      return startStyle(vertex.firstOutEdge());
    return endStyle(vertex.firstInEdge());
  }

  PortConstraintFactory startStyle(Edge edge){
    Object style = sourceConstraints;
    if (!Flags.checkMode) {
      // Without a sourceConstraints map every edge has the default style. With a map, an edge
      // missing from it yields null, which hasStartArrow treats as no arrow.
      if (style == null) return defaultStyle;
      style = sourceConstraints.get(edge);
    }
    return (PortConstraintFactory) style;
  }

  PortConstraintFactory endStyle(Edge edge){
    Object style = targetConstraints;
    if (!Flags.checkMode) {
      // Without a targetConstraints map every edge has the none style. A missing entry yields
      // null, which hasEndArrow reads as inactive.
      if (style == null) return noneStyle;
      style = targetConstraints.get(edge);
    }
    return (PortConstraintFactory) style;
  }

  /**
   * Tells whether the start arrow is turned on for edge.
   */
  private boolean hasStartArrow(Edge edge){
    boolean flag = Flags.checkMode;
    if (edge == null) return false;
    // A null style and a weak style both count as no arrow.
    PortConstraintFactory PCF = startStyle(edge);
    if (!flag){
      if (PCF == null) return false;
    }

    boolean active = PCF.isStrong();

    if (flag) return active;
    if (active) return true;
    return false;
  }

  /**
   * Tells whether the end arrow is turned on for edge.
   */
  private boolean hasEndArrow(Edge edge){
    boolean flag = Flags.checkMode;
    if (edge == null) return false;
    // A null style and a weak style both count as no arrow.
    PortConstraintFactory PCF = endStyle(edge);
    if (!flag){
      if (PCF == null) return false;
    }

    boolean active = PCF.isStrong();

    if (flag) return active;
    if (active) return true;
    return false;
  }

  /**
   * True when the vertex has exactly one out-edge.
   */
  private boolean isForwardLink(Vertex vertex) {
    int bits = vertex.outDegree();
    if (!Flags.checkMode) {
      bits = bits == 1 ? 1 : 0;
    }
    return (bits & 1) != 0;
  }

  /**
   * True when the vertex has exactly one in-edge; countSlots counts such nodes.
   */
  private boolean isBackwardLink(Vertex vertex){
    int bits = vertex.inDegree();
    if (!Flags.checkMode) {
      bits = bits == 1 ? 1 : 0;
    }
    return (bits & 1) != 0;
  }


  /**
   * Run of edge ends along one side of a node, measured from a corner: along the side by base,
   * step and position, and outward by minGap, span and cursor. Sides go clockwise, and an inverted
   * lane runs back from the side's far corner.
   */
  public static class Lane {

    /**
     * Side 0 to 3, which the Ring assigns as top, right, bottom and left.
     */
    int side;

    /**
     * An inverted lane measures along its side in the opposite direction.
     */
    boolean inverted;

    double originY;

    double originX;

    /**
     * Along-side offset of the end handed out last; advance moves it on by step.
     */
    public double position;

    /**
     * Outward distance reserved so far, grown by reserveNext.
     */
    public double cursor;

    /**
     * Along-side offset of the first item.
     */
    double base = 0.0;

    /**
     * Least outward distance for the first stab.
     */
    double minGap = 20.0;

    /**
     * Cursor value set by setStart, kept for reset and for the extent methods.
     */
    double initial = 0.0;

    double step = 20.0;

    /**
     * Outward distance between stabs.
     */
    double span = 20.0;

    public ArcList items;

    static public boolean checkMode;

    public void setPosition(double proposed) {
      this.position = proposed;
    }

    public void setMinGap(double p) {
      this.minGap = p;
    }

    public void setStep(double p) {
      this.step = p;
    }

    public void setLength(double p) {
      this.setSpan(p, p);
    }

    /**
     * The order is reversed: p becomes minGap and q becomes span.
     */
    public void setSpan(double p, double q) {
      this.span = q;
      this.setMinGap(p);
    }

    /**
     * The first call after setBase returns base, since setBase puts position one step before it.
     */
    public double advance() {
      this.position += this.step;
      return this.position;
    }

    /**
     * Example: cursor 0, minGap 10 and span 5 give 10, then 15, then 20; a cursor already at
     * minGap just grows by span.
     */
    public double reserveNext() {
      if (!Flags.checkMode) {
        if (this.cursor < this.minGap) {
          this.cursor = Math.max(this.cursor + this.span, this.minGap);
          if (Flags.skip != 0) {
            this.cursor += this.span;
          }
        } else {
          this.cursor += this.span;
        }
      } else {
        this.cursor += this.span;
      }
      return this.cursor;
    }

    public void setCursor(double p) {
      this.cursor = p;
    }

    public void setPositions(double g, double n) {
      this.setBase(g);
      this.setStart(n);
    }

    public void setStart(double p) {
      this.cursor = p;
      this.initial = p;
    }

    /**
     * The step must be set first, since the first position is derived from it.
     */
    public void setBase(double p) {
      this.base = p;
      this.position = this.base - this.step;
    }

    public void reset() {
      this.setStart(this.initial);
      this.setBase(this.base);
    }

    /**
     * Outward reach after one reservation per item. Example: initial 0, span 5, minGap 10 and
     * three items give max(15, 20) = 20, the cursor reserveNext reaches.
     */
    public double totalExtent() {
      if (!Flags.checkMode) {
        if (this.items.size() < 1) {
          return this.initial;
        }
      }
      return Math.max(this.initial + this.span * this.items.size(), this.minGap + this.span * (this.items.size() - 1));
    }

    /**
     * Same as totalExtent but for the first p items; p 0 gives initial.
     */
    public double extentAt(int p) {
      if (p == 0) {
        return this.initial;
      } else {
        return Math.max(this.initial + this.span * (p), this.minGap + this.span * (p - 1));
      }
    }

    /**
     * Computes the same value as totalExtent.
     */
    public double restExtent() {
      if (!Flags.checkMode) {
        if (this.items.size() == 0) {
          return this.initial;
        }
      }
      return Math.max(this.initial + this.span * this.items.size(), this.minGap + this.span * (this.items.size() - 1));
    }

    /**
     * Position of the last item, base + step * (n - 1).
     */
    public double lastPosition() {
      if (!Flags.checkMode) {
        if (this.items.size() < 1) {
          return this.base;
        }
      }
      return this.base + this.step * (this.items.size() - 1);
    }

    /**
     * Where a following group starts: one step past the last item.
     */
    public double endPosition() {
      if (!Flags.checkMode) {
        if (this.items.size() < 1) {
          return this.base;
        }
      }
      return this.base + this.step * this.items.size();
    }

    /**
     * Coordinates of the point p along the side and q outward. On an uninverted top lane x grows
     * with p and y falls with q; inverted lanes run the other way along the side.
     */
    public Point pointAt(double p, double q) {
      int side = (this.inverted ? 1 : 0);
      if (!Flags.checkMode) {
        if (side != 0) {
          switch (this.side) {
            case 0:
              return new Point(this.originX - p, this.originY - q);
            case 1:
              return new Point(this.originX + q, this.originY - p);
            case 2:
              return new Point(this.originX + p, this.originY + q);
            case 3:
              return new Point(this.originX - q, this.originY + p);
            default:
              throw new RuntimeException("Cannot be!");
          }
        }
        ;side = (this.side);
      }
      switch (side) {
        case 0:
          return new Point(this.originX + p, this.originY - q);
        case 1:
          return new Point(this.originX + q, this.originY + p);
        case 2:
          return new Point(this.originX - p, this.originY + q);
        case 3:
          return new Point(this.originX - q, this.originY - p);
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Inverse of pointAt along the side: the offset of the point (p, q) from the origin in the
     * lane's direction.
     */
    public double offsetX(double p, double q) {
      boolean checkNext = Flags.checkMode;
      int side = (this.inverted ? 1 : 0);
      if (!checkNext) {
        if (side != 0) {
          if (!checkNext) {
            switch (this.side) {
              case 0:
                return this.originX - p;
              case 1:
                return this.originY - q;
              case 2:
                return p - this.originX;
              case 3:
                return q - this.originY;
              default:
                throw new RuntimeException("Cannot be!");
            }
          }
          return this.originX - p;
        }
        ;side = (this.side);
      }
      switch (side) {
        case 0:
          return p - this.originX;
        case 1:
          return q - this.originY;
        case 2:
          return this.originX - p;
        case 3:
          return this.originY - q;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Outward distance of the point (p, q) from the side; the inverted flag plays no part.
     */
    public double offsetY(double p, double q) {
      if (!Flags.checkMode) {
        switch (this.side) {
          case 0:
            return this.originY - q;
          case 1:
            return p - this.originX;
          case 2:
            return q - this.originY;
          case 3:
            return this.originX - p;
          default:
            throw new RuntimeException("Cannot be!");
        }
      }
      return this.originY - q;
    }

    /**
     * Returns a y coordinate: for top and bottom lanes q outward from the side, for right and left
     * lanes p along it. The callers pass the stab distance as q on top and bottom lanes.
     */
    public double outwardOffset(double p, double q) {
      boolean checkNext = Flags.checkMode;
      int side = (this.inverted ? 1 : 0);
      if (!checkNext) {
        if (side != 0) {
          if (!checkNext) {
            switch (this.side) {
              case 0:
                return this.originY - q;
              case 1:
                return this.originY - p;
              case 2:
                return this.originY + q;
              case 3:
                return this.originY + p;
              default:
                throw new RuntimeException("Cannot be!");
            }
          }
          return this.originY - q;
        }
        if (checkNext) {
          return this.originY - q;
        }
        side = (this.side);
      }
      switch (side) {
        case 0:
          return this.originY - q;
        case 1:
          return this.originY + p;
        case 2:
          return this.originY + q;
        case 3:
          return this.originY - p;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Returns an x coordinate: for top and bottom lanes p along the side, for right and left lanes
     * q outward.
     */
    public double inwardOffset(double p, double q) {
      boolean checkNext = Flags.checkMode;
      int side = (this.inverted ? 1 : 0);
      if (!checkNext) {
        if (side != 0) {
          if (!checkNext) {
            switch (this.side) {
              case 0:
                return this.originX - p;
              case 1:
                return this.originX + q;
              case 2:
                return this.originX + p;
              case 3:
                return this.originX - q;
              default:
                throw new RuntimeException("Cannot be!");
            }
          }
          return this.originX - p;
        }
        if (checkNext) {
          return this.originX + p;
        }
        side = (this.side);
      }
      switch (side) {
        case 0:
          return this.originX + p;
        case 1:
          return this.originX + q;
        case 2:
          return this.originX - p;
        case 3:
          return this.originX - q;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Starts with no items, step and span 20, and minGap 20.
     */
    Lane(double p, double q, int g, boolean m) {
      this.items = new ArcList();
      this.side = g;
      this.inverted = m;
      this.originX = p;
      this.originY = q;
    }
  }

  /**
   * Twelve lanes around a node, three per side: the entry lane at index 3 * side, the mid lane
   * next to it, and the exit lane, which is inverted and anchored at the side's far corner. Lane
   * lookups wrap the side number, so side -1 names side 3.
   */
  public static class Ring {

    /**
     * Three lanes per side; sides 0 to 3 are top, right, bottom and left.
     */
    public Lane[] lanes = new Lane[12];

    public CellList bounds;

    private double width;

    private double height;

    public static int revision;

    public void resetLanes() {
      boolean stepNext = Flags.checkMode;
      int skip = Flags.skip;
      // Resets lanes from 11 down to 0.
      for (int i = 11; i >= 0; i--) {
        this.lanes[i].reset();
        if (skip != 0) {
          break;
        }
      }
      // spins forever while the check flag is set
      while (stepNext) {
      }
    }

    /**
     * Moves every lane origin to the corners of the node's current box, keeping the corner each
     * lane had in the constructor; width and height follow the box.
     */
    public void setBounds(NodeBox nodeBox) {
      double left = nodeBox.getX();
      double top = nodeBox.getY();
      double right = left + nodeBox.getWidth();
      double bottom = top + nodeBox.getHeight();

      lanes[0].originX = left;
      lanes[0].originY = top;
      lanes[1].originX = left;
      lanes[1].originY = top;
      lanes[2].originX = right;
      lanes[2].originY = top;

      lanes[3].originX = right;
      lanes[3].originY = top;
      lanes[4].originX = right;
      lanes[4].originY = top;
      lanes[5].originX = right;
      lanes[5].originY = bottom;

      lanes[6].originX = right;
      lanes[6].originY = bottom;
      lanes[7].originX = right;
      lanes[7].originY = bottom;
      lanes[8].originX = left;
      lanes[8].originY = bottom;

      lanes[9].originX = left;
      lanes[9].originY = bottom;
      lanes[10].originX = left;
      lanes[10].originY = bottom;
      lanes[11].originX = left;
      lanes[11].originY = top;
      this.width = nodeBox.getWidth();
      this.height = nodeBox.getHeight();
    }

    public Lane entryLane(int side) {
      // (side + 4 & 3) parses as ((side + 4) & 3); side 5 gives 1, so lane 3.
      return this.lanes[(side + 4 & 3) * 3];
    }

    public Lane exitLane(int side) {
      return this.lanes[2 + (side + 4 & 3) * 3];
    }

    public Lane midLane(int side) {
      return this.lanes[1 + (side + 4 & 3) * 3];
    }

    /**
     * Right and left sides span the height, top and bottom the width.
     */
    public double sideSize(int s) {
      return ((s + (4) & 3) & 1) == 1 ? height : width;
    }

    public double maxCursor(int side) {
      int s = (side + (4) & 3) * 3;
      return Math.max(this.lanes[s++].cursor, Math.max(this.lanes[s++].cursor, this.lanes[s++].cursor));
    }

    /**
     * Furthest outward reach of the side's three lanes.
     */
    public double maxExtent(int side) {
      int s = (side + (4) & 3) * 3;
      return Math.max(this.lanes[s++].totalExtent(), Math.max(this.lanes[s++].totalExtent(), this.lanes[s++].totalExtent()));
    }

    /**
     * Computes the same result as maxExtent.
     */
    public double maxEndPosition(int side) {
      int s = (side + (4) & 3) * 3;
      return Math.max(this.lanes[s++].restExtent(), Math.max(this.lanes[s++].restExtent(), this.lanes[s++].restExtent()));
    }

    /**
     * Gives all three lanes of a side one cursor: the largest cursor plus the largest span.
     */
    public double alignSide(int side) {
      int s = (side + (4) & 3) * 3;
      double cursor = Math.max(this.lanes[s].span, Math.max(this.lanes[s + 1].span, this.lanes[s + 2].span));
      double span = Math.max(this.lanes[s].cursor + cursor, Math.max(this.lanes[s + 1].cursor + cursor, this.lanes[s + 2].cursor + cursor));
      this.lanes[s++].setCursor(span);
      this.lanes[s++].setCursor(span);
      this.lanes[s++].setCursor(span);
      return span;
    }

    public int itemCount(int side) {
      int s = (side + (4) & 3) * 3;
      return this.lanes[s++].items.size() + this.lanes[s++].items.size() + this.lanes[s++].items.size();
    }

    public Ring(NodeBox nodeBox) {
      this(nodeBox.getX(), nodeBox.getY(), nodeBox.getWidth(), nodeBox.getHeight());
    }

    /**
     * Set up each Lane into a clockwise loop
     */
    public Ring(double left, double top, double width, double height) {
      // The exit lane of each side starts at the corner where the next side begins, so the three
      // lanes of a side fill it from both ends.
      lanes[0] = new Lane(left, top, 0, false);
      lanes[1] = new Lane(left, top, 0, false);
      lanes[2] = new Lane(left + width, top, 0, true);

      lanes[3] = new Lane(left + width, top, 1, false);
      lanes[4] = new Lane(left + width, top, 1, false);
      lanes[5] = new Lane(left + width, top + height, 1, true);

      lanes[6] = new Lane(left + width, top + height, 2, false);
      lanes[7] = new Lane(left + width, top + height, 2, false);
      lanes[8] = new Lane(left, top + height, 2, true);

      lanes[9] = new Lane(left, top + height, 3, false);
      lanes[10] = new Lane(left, top + height, 3, false);
      lanes[11] = new Lane(left, top, 3, true);

      this.bounds = new CellList();
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Orders in-edges: ends with a strong target constraint come first and follow primary among
   * themselves; all others follow fallback. A null style counts as weak.
   */
  class WidthComparator implements Comparator, Numbers.Ordering {

    Comparator fallback;

    Comparator primary;

    WidthComparator(Comparator x, Comparator y) {
      this.fallback = x;
      this.primary = y;
    }

    public int compare(Object n, Object m) {
      boolean checkNext = Flags.checkMode;
      PortConstraintFactory e = endStyle((Edge) n);
      PortConstraintFactory f = endStyle((Edge) m);
      if (!checkNext) {
        if (e != null) {
          if (!checkNext) {
            if (e.isStrong()) {
              if (!checkNext) {
                if (f == null) {
                  return -1;
                }
                e = f;
              }
              if (e.isStrong()) {
                if (checkNext) {
                  return 1;
                }
                return this.primary.compare(n, m);
              }
              return -1;
            }
            e = f;
          }
        } else {
          e = f;
        }
      }
      if (!checkNext) {
        if (e == null) {
          return this.fallback.compare(n, m);
        }
        e = f;
      }
      if (e.isStrong()) {
        return 1;
      }
      if (checkNext) {
        return 0;
      }
      return this.fallback.compare(n, m);
    }
  }

  /**
   * Orders out-edges the same way by their source constraint: strong ends first, ordered by
   * primary, the rest by fallback.
   */
  class DepthComparator implements Comparator, Numbers.Ordering {

    Comparator fallback;

    Comparator primary;

    DepthComparator(Comparator x, Comparator y) {
      this.fallback = x;
      this.primary = y;
    }

    public int compare(Object n, Object m) {
      PortConstraintFactory e = startStyle((Edge) n);
      PortConstraintFactory f = startStyle((Edge) m);
      boolean q = Flags.checkMode;
      if (!q) {
        if (e != null) {
          if (!q) {
            if (e.isStrong()) {
              if (!q) {
                if (f == null) {
                  return -1;
                }
                e = f;
              }
              if (e.isStrong()) {
                if (q) {
                  return 1;
                }
                return this.primary.compare(n, m);
              }
              return -1;
            }
            e = f;
          }
        } else {
          e = f;
        }
      }
      if (!q) {
        if (e == null) {
          return this.fallback.compare(n, m);
        }
        e = f;
      }
      if (e.isStrong()) {
        return 1;
      }
      if (q) {
        return 0;
      }
      return this.fallback.compare(n, m);
    }
  }

  public double getSpacing() {
    return this.baseSpacing;
  }

  /**
   * The same value is stored as baseSpacing and passed to both solver and scanner, so
   * getSpacing reports what both were given.
   */
  public void setSpacing(double p) {
    solver.setSpacing((this.baseSpacing = p));
    scanner.setSpacing(p);
  }

  public void setDepth(double p) {
    this.depth = p;
  }

  public boolean isFlipped() {
    return this.flipped;
  }

  /**
   * When set, the span passes give each grouped node's cross segments one shared fresh tag.
   */
  public void setFlipped(boolean z) {
    this.flipped = z;
  }

  /**
   * Counts the entries in the node's list for which isBackwardLink holds.
   *
   * @param n Node whose list is counted
   * @return Number of matching entries
   */
  private int countSlots(Node n) {

    boolean checkSave = Flags.checkMode;
    int checkStore = Flags.skip;

    int label = 0;

    ListCell c = n.firstCell();
    while (c != null) {
      boolean backward = isBackwardLink((Vertex) c.value());
      if (checkStore != 0) {
        return backward ? 1 : 0;
      }
      if (backward) {
        ++label;
      }
      c = c.next();
    }
    // spins forever while the check flag is set
    while (checkSave) {
    }
    return label;
  }

  /**
   * Turns a side constraint byte into an index: 1 → 0, 2 → 2, 4 → 1, 8 → 3. Any other value
   * returns direction, which routeEdges uses as the default when a neighbour has no constraint.
   */
  static int mapDirection(byte d, int direction) {
    boolean stopOnFalse = Flags.checkMode;
    if (stopOnFalse) {
      return d;
    }
    switch (d) {
      case 1:
        return 0;
      case 2:
        return 2;
      case 4:
        return 1;
      case 8:
        return 3;
      default:
        return direction;
    }
  }
}
