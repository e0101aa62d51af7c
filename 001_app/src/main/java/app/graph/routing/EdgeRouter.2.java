package app.graph.routing;

import app.graph.ArcList;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.NameList;
import app.graph.Node;
import app.graph.NodeBoolMap;
import app.graph.NodeLabels;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.geom.Point;
import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PortConstraintFactory;

import java.util.Comparator;
import java.util.Map;

class EdgeRouter {
    /**
     * Shared by every node that has no scan ring or frame, in place of either.
     */
    private static Ring emptyBounds = new Ring(0, 0, 0, 0);
    private LayoutContext graph;

    private NodeMap edgeVars;

    private NodeMap edgeSeen;

    private NodeBoolMap endPoint;

    private NodeMap anchor;

    private NodeLabels lowerBand;

    private NodeBoolMap endBoundary;

    private NodeLabels endAnchor;

    private boolean flipped;

    private boolean compact;

    private boolean reversed;

    private NameList buffer;

    private double spacing;

    private double height;

    private ConstraintSolver compactor;

    private Scanner options;

    private NodeMap leftEdges;
    private NodeMap maxXVar;
    private NodeMap heights;
    private NodeMap maxYVar;
    private NodeMap cursor;
    private NodeLabels bandEnd;
    private NodeBoolMap endStyles;
    private Map attributes;
    private NodeMap centerVar;
    private NodeMap bundles;
    private NodeBoolMap auxLeftMap;
    private NodeBoolMap auxRightMap;
    private boolean sorted;
    private double baseSpacing;

    /**
     * One per layer, kept in buffer in layer order. margin is the largest box height seen in that
     * layer.
     */
    static final class Cell {
        public Node nodes;
        public double position;
        public double lower;
        public double upper;
        public double size;
        public double margin;

        public Cell(Node layer) {
            nodes = layer;
        }
    }

    /**
     * For each layer, records a Cell in buffer, then for each node: sorts and reorders its edges,
     * assigns them to port groups on four sides, places the ports, stores the edge bounds, and
     * splits edges leaving east, west, north or south through dummy nodes inserted into the layer.
     * Layers are changed in place.
     */
    private void routeEdges(NameList layers) {
        cursor = graph.createNodeMap();
        bundles = graph.createNodeMap();
        auxLeftMap = graph.createEdgeMap();
        auxRightMap = graph.createEdgeMap();
        ArcList lowerEdges = new ArcList();
        ArcList upperEdges = new ArcList();
        buffer = new NameList();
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

        Comparator outOrder = new PortRef(positions, (byte) 0);
        Comparator inOrder = new PortRef(positions, (byte) 1);
        OutEdgeOrder outEdgeOrder = new OutEdgeOrder(outOrder, new PortRef(positions, (byte) 3));
        InEdgeOrder inEdgeOrder = new InEdgeOrder(inOrder, new PortRef(positions, (byte) 4));

        int layerIndex = 0;
        for (ListCell layerCell = layers.firstCell(); layerCell != null; layerCell = layerCell.next()) {
            Node layer = (Node) layerCell.value();
            Cell cell = new Cell(layer);
            buffer.add(cell);
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex node = (Vertex) nodeCell.value();
                // Only dummies made further down get a cursor entry, so this skips dummies already
                // inserted into the layer; they are not measured or routed.
                if (cursor.get(node) != null) {
                    continue;
                }
                NodeBox box = graph.getNodeBox(node);
                // Every node counts toward the layer margin, even one skipped next for having an
                // edgeSeen entry.
                cell.margin = Math.max(cell.margin, box.getHeight());
                // Nodes with an edgeSeen entry get no ring, no edge sorting and no dummies.
                if (edgeSeen.get(node) != null) {
                    continue;
                }
                Ring ring = new Ring(box);
                bundles.set(node, ring);
                node.sortOutEdges(outEdgeOrder);
                node.sortInEdges(inEdgeOrder);

                // move the trailing in-edges without a strong constraint to the places with the fewest crossings
                if (node.inDegree() > 1) {
                    Edge last = node.lastInEdge();
                    PortConstraintFactory lastConstraint = targetConstraint(last);
                    Edge first = node.firstInEdge();
                    PortConstraintFactory firstConstraint = targetConstraint(first);
                    // Reordering happens only when the first in-edge has a strong constraint and
                    // the last one does not.
                    if ((lastConstraint == null || !lastConstraint.isStrong())
                            && firstConstraint != null && firstConstraint.isStrong()) {
                        Edge edge = last;
                        // Walk back over the unbroken trailing run of in-edges without a strong
                        // constraint; edge ends as the first of that run. The first in-edge is
                        // strong, so the walk always stops before reaching it.
                        for (Edge prev = last.prevInEdge(); prev != null; prev = prev.prevInEdge()) {
                            PortConstraintFactory constraint = targetConstraint(prev);
                            if (constraint != null && constraint.isStrong()) {
                                break;
                            }
                            edge = prev;
                        }
                        // Each edge of the run is compared with every edge from the first up to
                        // itself. The count drops for each earlier edge ordered before it and
                        // rises for each ordered after it. target becomes the edge just after the
                        // prefix with the lowest count. With A < E, B > E, C < E the counts are
                        // -1, 0, -1, so target is B. Ties keep the earliest place, and if no
                        // prefix goes below 0, target stays first.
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
                            // The next edge is read before the move, because moving this edge
                            // changes its neighbours.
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
                    PortConstraintFactory lastConstraint = sourceConstraint(last);
                    Edge first = node.firstOutEdge();
                    PortConstraintFactory firstConstraint = sourceConstraint(first);
                    if ((lastConstraint == null || !lastConstraint.isStrong())
                            && firstConstraint != null && firstConstraint.isStrong()) {
                        // Same run search and crossing count as for the in-edges, using outOrder
                        // and the out-edge links.
                        Edge edge = last;
                        for (Edge prev = last.prevOutEdge(); prev != null; prev = prev.prevOutEdge()) {
                            PortConstraintFactory constraint = sourceConstraint(prev);
                            if (constraint != null && constraint.isStrong()) {
                                break;
                            }
                            edge = prev;
                        }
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
                            edge = edge.nextOutEdge();
                            if (target != moved) {
                                graph.moveEdge(moved, node, target, 1, moved.target(), moved.prevInEdge(), 0);
                            }
                        }
                    }
                }

                // The two lists are reused for every node, so they are cleared first.
                lowerEdges.clear();
                upperEdges.clear();

                double position = positions.getDouble(node);

                // assign the out-edges to the port groups of the node
                PortConstraintFactory previousOut = null;
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    PortConstraintFactory constraint = sourceConstraint(edge);
                    if (sorted) {
                        if (constraint == null || constraint.isAny()) {
                            // An edge without a side takes one from the constraint before it (2
                            // when none) and the next constrained edge after it (1 when none),
                            // both rotated by 3 modulo 4. If before >= 1 and after <= 1, side 1 is
                            // taken; if both exceed 1, the smaller; otherwise the larger. With
                            // neither neighbour, before is 1 and after 0, so side 1 and
                            // create((byte) 2).
                            int before = previousOut == null ? 2 : sideIndex(previousOut.getSide(), 2);
                            before = (before + 3) % 4;
                            PortConstraintFactory following = null;
                            for (Edge next = edge.nextOutEdge(); next != null && following == null; next = next.nextOutEdge()) {
                                following = sourceConstraint(next);
                            }
                            int after = following != null ? sideIndex(following.getSide(), 1) : 1;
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
                    // The chosen constraint becomes the "before" of the next unconstrained edge.
                    previousOut = constraint;
                    // Out-edges without a usable side go to center(2). East ones also go to
                    // upperEdges, and west or north ones to lowerEdges; these two lists decide
                    // where dummies are made. A constraint matching none of these tests joins no
                    // group.
                    if (constraint == null || constraint.isAny() || constraint.isSouth()) {
                        ring.center(2).edges.addFirst(edge);
                    } else if (constraint.isEast()) {
                        ring.trailing(1).edges.add(edge);
                        upperEdges.addFirst(edge);
                    } else if (constraint.isWest()) {
                        ring.leading(3).edges.addFirst(edge);
                        lowerEdges.add(edge);
                    } else if (constraint.isNorth()) {
                        ring.leading(0).edges.addFirst(edge);
                        lowerEdges.add(edge);
                    }
                }

                // assign the in-edges to the port groups of the node
                PortConstraintFactory previousIn = null;
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    PortConstraintFactory constraint = targetConstraint(edge);
                    if (sorted) {
                        if (constraint == null || constraint.isAny()) {
                            // Same choice for in-edges, rotated by 2: if before <= 2 and after >=
                            // 2, side 2. With neither neighbour, before is 0 and after 3, so side
                            // 2 and create((byte) 1).
                            int before = previousIn == null ? 2 : sideIndex(previousIn.getSide(), 2);
                            before = (before + 2) % 4;
                            PortConstraintFactory following = null;
                            for (Edge next = edge.nextInEdge(); next != null && following == null; next = next.nextInEdge()) {
                                following = targetConstraint(next);
                            }
                            int after = following != null ? sideIndex(following.getSide(), 1) : 1;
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
                    // In-edges default to center(0). East ones also go to upperEdges; west and
                    // south ones go to lowerEdges.
                    if (constraint == null || constraint.isNorth() || constraint.isAny()) {
                        ring.center(0).edges.add(edge);
                    } else if (constraint.isEast()) {
                        ring.leading(1).edges.add(edge);
                        upperEdges.addFirst(edge);
                    } else if (constraint.isWest()) {
                        ring.trailing(3).edges.addFirst(edge);
                        lowerEdges.add(edge);
                    } else if (constraint.isSouth()) {
                        ring.trailing(2).edges.addFirst(edge);
                        lowerEdges.add(edge);
                    }
                }

                Ring frame = emptyBounds;
                Ring scanRing = emptyBounds;
                boolean scanned;
                if (options.contains(node)) {
                    scanRing = options.ringFor(node);
                    scanned = true;
                } else {
                    scanned = false;
                }
                boolean constrained;
                if (compactor.covers(node)) {
                    frame = compactor.frameFor(node);
                    compactor.update(node, (ConstraintSolver.Frame) frame);
                    constrained = true;
                } else {
                    constrained = false;
                }

                // lay out the port groups along each side
                double gap = getSpacing();
                for (int side = 3; side >= 0; side--) {
                    PortGroup scanLeading = scanRing.leading(side);
                    PortGroup scanCenter = scanRing.center(side);
                    PortGroup frameLeading = frame.leading(side);
                    PortGroup leading = ring.leading(side);
                    PortGroup center = ring.center(side);
                    PortGroup frameCenter = frame.center(side);
                    PortGroup frameTrailing = frame.trailing(side);
                    PortGroup trailing = ring.trailing(side);
                    PortGroup scanTrailing = scanRing.trailing(side);
                    // All nine groups on this side share one step taken from their total count, so
                    // ring, scan and frame ports are spaced as one row.
                    int count = scanLeading.edges.size() + scanCenter.edges.size()
                            + leading.edges.size() + frameLeading.edges.size()
                            + center.edges.size() + frameCenter.edges.size()
                            + frameTrailing.edges.size() + trailing.edges.size()
                            + scanTrailing.edges.size();
                    double length = ring.sideLength(side);
                    double step = spacingFor(length, count);
                    double start = offsetFor(length, count, step);
                    trailing.spacing = step;
                    center.spacing = step;
                    leading.spacing = step;
                    if (scanned) {
                        scanTrailing.spacing = step;
                        scanCenter.spacing = step;
                        scanLeading.spacing = step;
                    }
                    if (constrained) {
                        frameTrailing.spacing = step;
                        frameCenter.spacing = step;
                        frameLeading.spacing = step;
                    }
                    boolean odd = (side & 1) == 1;
                    if (!odd) {
                        leading.setMargins(baseSpacing, gap);
                        center.setMargins(0.0, 0.0);
                        trailing.setMargins(baseSpacing, gap);
                    } else {
                        // On odd sides the before-margin is cut by gap and clamped at 0, e.g.
                        // baseSpacing 10 and gap 15 give 0.
                        leading.setMargins(Math.max(baseSpacing - gap, 0.0), gap);
                        center.setMargins(0.0, 0.0);
                        trailing.setMargins(Math.max(baseSpacing - gap, 0.0), gap);
                    }
                    scanLeading.setMargins(baseSpacing, gap);
                    scanCenter.setMargins(baseSpacing, 0.0);
                    scanTrailing.setMargins(baseSpacing, gap);
                    frameLeading.setMargins(baseSpacing, gap);
                    if (odd) {
                        frameCenter.setMargins(Math.max(baseSpacing - gap, 0.0), 0.0);
                    } else {
                        frameCenter.setMargins(baseSpacing, 0.0);
                    }
                    frameTrailing.setMargins(baseSpacing, gap);

                    // Leading groups run from start through the center groups; trailing groups
                    // restart at start. On odd sides the frame group comes before the node's own
                    // group, on even sides after it.
                    double offset = start;
                    if (scanned) {
                        scanLeading.place(offset, 0.0);
                        offset = scanLeading.getEnd();
                    }
                    if (odd) {
                        if (constrained) {
                            frameLeading.place(offset, 0.0);
                            offset = frameLeading.getEnd();
                        }
                        // Overrides the margins set above: on odd sides the after-margin is 0 when
                        // placing.
                        leading.setMargins(Math.max(baseSpacing - gap, 0.0), 0.0);
                        leading.place(offset, 0.0);
                        offset = leading.getEnd();
                    } else {
                        leading.place(offset, 0.0);
                        offset = leading.getEnd();
                        if (constrained) {
                            frameLeading.place(offset, 0.0);
                            offset = frameLeading.getEnd();
                        }
                    }
                    if (scanned) {
                        scanCenter.place(offset, 0.0);
                        offset = scanCenter.getEnd();
                    }
                    center.place(offset, 0.0);
                    offset = center.getEnd();
                    if (constrained) {
                        frameCenter.place(offset, 0.0);
                    }
                    offset = start;
                    if (scanned) {
                        scanTrailing.place(offset, 0.0);
                        offset = scanTrailing.getEnd();
                    }
                    if (odd) {
                        if (constrained) {
                            frameTrailing.place(offset, 0.0);
                            offset = frameTrailing.getEnd();
                        }
                        trailing.setMargins(Math.max(baseSpacing - gap, 0.0), 0.0);
                        trailing.place(offset, 0.0);
                        offset = trailing.getEnd();
                    } else {
                        trailing.place(offset, 0.0);
                        offset = trailing.getEnd();
                        if (constrained) {
                            frameTrailing.place(offset, 0.0);
                            frameTrailing.getEnd();
                        }
                    }
                    if (constrained) {
                        alignGroup(frameLeading, node);
                        alignGroup(frameCenter, node);
                        alignGroup(frameTrailing, node);
                    }
                    placeGroup(center, node);
                }

                // the depth needed on each side
                double[] depths = new double[4];
                // Depths are computed only for scanned or constrained nodes. Otherwise the array
                // stays 0 and is not read.
                if (scanned || constrained) {
                    if (scanned) {
                        options.release(node);
                    }
                    for (int side = 3; side >= 0; side--) {
                        PortGroup scanLeading = scanRing.leading(side);
                        PortGroup leading = ring.leading(side);
                        PortGroup frameLeading = frame.leading(side);
                        PortGroup center = ring.center(side);
                        PortGroup scanCenter = scanRing.center(side);
                        PortGroup frameCenter = frame.center(side);
                        PortGroup frameTrailing = frame.trailing(side);
                        PortGroup trailing = ring.trailing(side);
                        PortGroup scanTrailing = scanRing.trailing(side);
                        if ((side & 1) == 1) {
                            if (!constrained) {
                                leading.setDepth(scanLeading.requiredDepth);
                                trailing.setDepth(scanTrailing.requiredDepth);
                            } else {
                                frameLeading.setDepth(scanLeading.requiredDepth);
                                frameTrailing.setDepth(scanTrailing.requiredDepth);
                                leading.setDepth(frameLeading.getDepth());
                                trailing.setDepth(frameTrailing.getDepth());
                            }
                            depths[side] = Math.max(leading.getDepth(), trailing.getDepth());
                        } else {
                            leading.setDepth(scanLeading.requiredDepth);
                            trailing.setDepth(scanTrailing.requiredDepth);
                            if (constrained) {
                                frameLeading.setDepth(leading.getDepth());
                                frameTrailing.setDepth(trailing.getDepth());
                                ConstraintSolver.Frame bounds = (ConstraintSolver.Frame) frame;
                                if (side == 0) {
                                    depths[side] = Math.max(frameLeading.depthFor(bounds.margins[0]),
                                            frameTrailing.depthFor(bounds.margins[1]));
                                } else {
                                    depths[side] = Math.max(frameLeading.depthFor(bounds.margins[2]),
                                            frameTrailing.depthFor(bounds.margins[3]));
                                }
                                // When frame groups on this side hold edges, the depth is at least
                                // baseSpacing - spacing.
                                if (frameLeading.edges.size() > 0 || frameTrailing.edges.size() > 0) {
                                    depths[side] = Math.max(baseSpacing - getSpacing(), depths[side]);
                                }
                            } else {
                                depths[side] = Math.max(leading.getDepth(), trailing.getDepth());
                                if (scanned) {
                                    depths[side] = Math.max(depths[side], scanCenter.requiredDepth);
                                }
                            }
                        }
                        // Scan center edges need their own depth plus one spacing.
                        if (scanCenter.edges.size() > 0) {
                            depths[side] = Math.max(depths[side], scanCenter.getDepth() + getSpacing());
                        }
                        center.setDepth(depths[side]);
                        if (constrained) {
                            frameCenter.setDepth(depths[side]);
                        }
                    }
                }

                if (constrained) {
                    ConstraintSolver.Frame bounds = (ConstraintSolver.Frame) frame;
                    // weights[1] pairs with inset(3) and weights[0] with inset(1), each scaled by
                    // the spacing.
                    double rightShift = bounds.weights[1] * getSpacing();
                    double leftShift = bounds.weights[0] * getSpacing();
                    setEdgeBounds(node, depths[0], depths[2], frame.inset(3) + rightShift,
                            frame.inset(1) + leftShift);
                } else {
                    setEdgeBounds(node, ring.extent(0), ring.extent(2), ring.inset(3), ring.inset(1));
                }
                // The height is read again after the edge bounds are stored; both reads feed the
                // same maximum.
                cell.margin = Math.max(cell.margin, box.getHeight());
                Object edgeData = edgeVars.get(node);

                // edges leaving to the side get a dummy node next to the node in its layer
                if (!lowerEdges.isEmpty()) {
                    // Lower-side dummies get positions in [position - 0.4, position - 0.3). For a
                    // node at 3 with two such edges these are 2.6 and 2.65, above the upper-side
                    // dummies of the node at 2 (2.1 to below 2.2) and below this node.
                    double step = 0.1 / lowerEdges.size();
                    double dummyPosition = position - 0.4;
                    for (ListCell edgeCell = lowerEdges.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                        Edge edge = (Edge) edgeCell.value();
                        Vertex dummy = graph.createNode();
                        centerVar.set(dummy, NodeKind.DUMMY);
                        graph.setSize(dummy, 1.0, 0.5);
                        // The dummy shares the node's edgeVars entry.
                        edgeVars.set(dummy, edgeData);
                        if (edge.source() == node) {
                            // The dummy's cursor points at the real node; this entry is what the
                            // skip at the top of the node loop checks.
                            cursor.set(dummy, edge.source());
                            // The original source point is kept in auxLeftMap before the end is
                            // reset to the origin and moved onto the dummy.
                            auxLeftMap.set(edge, graph.getSourcePointRel(edge));
                            graph.setSourcePointRel(edge, Point.ORIGIN);
                            graph.changeEdge(edge, dummy, edge.target());
                        } else {
                            cursor.set(dummy, edge.target());
                            // The original target point is kept in auxRightMap before the end is
                            // reset and moved onto the dummy.
                            auxRightMap.set(edge, graph.getTargetPointRel(edge));
                            graph.setTargetPointRel(edge, Point.ORIGIN);
                            graph.changeEdge(edge, edge.source(), dummy);
                        }
                        positions.setDouble(dummy, dummyPosition);
                        // Lower-side dummies all go before the node, in lowerEdges order, so the
                        // layer loop never reaches them.
                        layer.insertBefore(dummy, nodeCell);
                        dummyPosition += step;
                    }
                }
                if (!upperEdges.isEmpty()) {
                    // Upper-side dummies get positions in [position + 0.1, position + 0.2), e.g.
                    // 3.1 and 3.15 for the node at 3. These stay below the lowest lower-side dummy
                    // of the next node, at 3.6.
                    double step = 0.1 / upperEdges.size();
                    double dummyPosition = position + 0.1;
                    // upperEdges was filled with addFirst, so walking it from the end restores
                    // assignment order. Each dummy goes after the previous one and nodeCell moves
                    // onto it, so the layer loop resumes past them.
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
                        nodeCell = layer.insertAfter(dummy, nodeCell);
                        dummyPosition += step;
                    }
                }
            }
            layerIndex++;
        }
        // positions lives only for one call.
        graph.disposeNodeMap(positions);
    }

    /**
     * bottom goes to heights, bottom1 to maxYVar, bottom2 to leftEdges and bottom3 to maxXVar. A
     * map that is null, before createVars or after releaseVars, is skipped.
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
     * leftEdges and maxXVar are also registered under InsetKeys.LEFT and InsetKeys.RIGHT. heights
     * and maxYVar are not registered.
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
     * Each provider is removed before its map is disposed. Fields go back to null, so a second
     * call does nothing and setEdgeBounds stops writing.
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
     * Even spacing for i ports on a side of length dist, leaving height steps of room at each end.
     * With dist 30, i 4 and height 0.5 the step is 30 / (3 + 1) = 7.5. Zero or one port gives step
     * 0.
     */
    public double spacingFor(double dist, int i) {
        if (i <= 1)
            return 0;
        return dist / ((i-1) + 2*height);
    }

    /**
     * Offset of the first port, so that i ports spc apart are centred on base. With base 30, i 4
     * and spc 7.5 it is (30 - 22.5) / 2 = 3.75. Zero or one port sits at the middle, base / 2.
     */
    public double offsetFor(double base, int i, double spc) {
        if (i <= 1)
            return base * 0.5;
        return (base - ((i-1) * spc)) * 0.5;
    }

}
