package app.graph.routing;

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
import app.chart.label.PathBuilder;
import app.graph.tracks.IntervalSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Routes edges between the layers held in buffer and shifts those layers vertically to make room.
 */
class EdgeRouter {

    private LayoutContext context;
    private NodeMap edgeVars;
    private NodeMap edgeSeen;
    private NodeBoolMap endPoint;
    private NodeLabels lowerBand;
    private NodeBoolMap nodeFlags;
    private NodeLabels edgeLabels;
    private boolean flipped;
    private boolean reversed;
    private NameList buffer;
    private boolean compact;
    private double spacing;
    private ConstraintSolver compactor;
    private Scanner options;
    private LayerGroups layerGroups;
    private NodeMap leftEdges;
    private NodeMap heights;
    private NodeMap maxYVar;
    private NodeMap cursor;
    private NodeLabels bandEnd;
    private Map attributes;
    private NodeMap centerVar;
    private NodeMap bundles;
    private NodeBoolMap auxLeftMap;
    private NodeBoolMap auxRightMap;
    private double baseSpacing;
    private double extraSpacing;

    /**
     * Per-layer record held in buffer. left and high are the shifted top and bottom of the layer
     * band, and inset and bottom are extra room above and below it.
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
     * Lays out the layers of buffer from top to bottom. Each layer moves down by the room the gaps
     * above it need, horizontal edge runs go on tracks inside each gap, and group span layers are
     * folded into the gap they cross. A second pass adds bend points at the band edges, and the
     * collected points are then written into the edge paths.
     */
    private void routeEdges() {
        attributes = new HashMap<>();
        compactor.prepare(buffer);
        double shift = 0.0;
        // One track set serves every gap and is reset before each.
        IntervalSet tracks = new IntervalSet(-1000.0, 1000.0);
        int layerIndex = 0;
        double trackSpacing = getTrackSpacing();

        // first pass: shift the layers down and put the horizontal segments between them on tracks
        ListCell layerCell = buffer.firstCell();
        while (layerCell != null) {
            Cell cell = (Cell) layerCell.value();
            Node layer = cell.node;
            // An empty layer leaves top and bottom at these sentinels, and they end up in
            // cell.left and cell.high.
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;
            double oldBottom = -Double.MAX_VALUE;
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex v = (Vertex) nodeCell.value();
                NodeBox box = context.getNodeBox(v);
                oldBottom = Math.max(oldBottom, box.getY() + box.getHeight());
                // oldBottom is taken before the shift and top/bottom after it, so cell.left and
                // cell.high are in shifted coordinates.
                box.setLocation(box.getX(), box.getY() + shift);
                top = Math.min(top, box.getY() - heights.getDouble(v));
                bottom = Math.max(bottom, box.getY() + box.getHeight() + maxYVar.getDouble(v));
            }
            Object layerType = LayerTypes.typeOf(layer, centerVar);
            // This is the room already reserved under the boxes: how far bottom reaches past the
            // lowest box, plus cell.bottom. Take a single box ending at 50, with shift 20 and
            // maxYVar 5. Then bottom is 75 against 70, so below is 5 plus cell.bottom.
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
            if (layerGroups != null && layerGroups.startLayers().contains(nextIndex)) {
                opensSpan = true;
                closesSpan = third != null && layerGroups.endLayers().contains(Integer.valueOf(layerIndex + 2));
            } else if (layerGroups != null && layerGroups.endLayers().contains(nextIndex)) {
                closesSpan = true;
            }

            // the layer that follows once the span layers are merged into the gap
            Cell target;
            if (opensSpan && closesSpan) {
                // Needs a layer after the closing span layer. The two span layers in between are
                // folded into this one gap.
                target = (Cell) layerCell.next().next().next().value();
                // Counts the two folded layers, so layerIndex stays in step with the positions
                // that startLayers and endLayers are tested against, even though their cells leave
                // buffer.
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
            // A FLUSH layer on either side leaves the gap target at 0. One padded side adds
            // max(baseSpacing, extraSpacing / 2). Two padded sides use max(baseSpacing,
            // extraSpacing) instead of the sum. With baseSpacing 20 and extraSpacing 30, one
            // padded side gives 20 and two give 30, not 40.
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
            // A padded layer needs baseSpacing of free room below its boxes, and a padded target
            // needs the same above. extraBelow and extraAbove make up any shortfall.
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
                NodeBox box = context.getNodeBox(nodeCell.value());
                targetTop = Math.min(targetTop, box.getY());
                targetOuterTop = Math.min(targetOuterTop, box.getY() - heights.getDouble(v));
            }
            // The room the target reserves above its boxes: the distance from its highest box top
            // to its highest reserved top, plus target.inset.
            double nextInset = targetTop - targetOuterTop + target.inset;
            used += nextInset;
            double extraBelow = below < requiredBelow ? requiredBelow - below : 0.0;
            double extraAbove = nextInset < requiredAbove ? requiredAbove - nextInset : 0.0;
            // Cleared for every gap, so segments from the previous gap play no part in this
            // assignment.
            tracks.reset(-1000.0, 1000.0, (byte) 1);
            double firstTrackY;
            int trackCount;

            if (!opensSpan && !closesSpan) {
                if (compact) {
                    for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                        Vertex v = (Vertex) nodeCell.value();
                        for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                            Point source = context.getSourcePoint(edge);
                            Point targetPoint = context.getTargetPoint(edge);
                            if (source.x != targetPoint.x) {
                                // All segments in a gap share the same y ends, so they differ only
                                // in their x extents. An edge whose ends already share an x is
                                // vertical and needs no track.
                                tracks.addSegment(edge, new Point(source.x, -2000.0), new Point(targetPoint.x, 2000.0));
                            }
                        }
                    }
                    tracks.assign();
                    trackCount = tracks.getTrackCount();
                    if (trackCount > 0) {
                        extraBelow = Math.max(extraBelow, paddedAbove ? Math.max(baseSpacing, trackSpacing) : trackSpacing);
                        extraAbove = Math.max(extraAbove, paddedBelow ? Math.max(baseSpacing, trackSpacing) : trackSpacing);
                        // Tracks sit trackSpacing apart, with the two margins added on the
                        // outside. Three tracks at spacing 10 with margins of 10 and 10 add 20 +
                        // 20 = 40.
                        used += (trackCount - 1) * trackSpacing + extraBelow + extraAbove;
                    } else {
                        extraBelow = 0.0;
                        extraAbove = 0.0;
                        // With no tracks, one trackSpacing is still added when either side
                        // reserves room.
                        if (nextInset > 0.0 || below > 0.0) {
                            used += trackSpacing;
                        }
                    }
                    // A gap short of its target is widened to it. The tracks move down by half the
                    // surplus so they stay centred, and every later layer moves by the whole
                    // surplus. With gap 40 and used 30, the first track moves by 5 and shift grows
                    // by 10.
                    if (used < gap) {
                        firstTrackY = targetTop + shift + below + extraBelow + (gap - used) * 0.5;
                        shift = shift + (gap - used);
                    } else {
                        firstTrackY = targetTop + shift + below + extraBelow;
                    }
                    Iterator iterator = tracks.segments();
                    while (iterator.hasNext()) {
                        Edge edge = (Edge) iterator.next();
                        Point source = context.getSourcePoint(edge);
                        Point targetPoint = context.getTargetPoint(edge);
                        // Track 0 lies on firstTrackY. The two bend points give the edge its
                        // horizontal run at that y.
                        double y = firstTrackY + tracks.getTrack(edge) * trackSpacing;
                        NameList points = pointsFor(edge);
                        points.add(new Point(source.x, y));
                        points.add(new Point(targetPoint.x, y));
                    }
                } else {
                    // any slanted edge between the layers widens the gap
                    boolean straight = true;
                    // With both sides padded there is no scan, because the gap is max(baseSpacing,
                    // extraSpacing) either way.
                    if (!bothPadded) {
                        // The straight flag in the outer condition ends the scan once the inner
                        // break finds a slant. Ends up to 2.0 apart still count as straight.
                        for (ListCell nodeCell = layer.firstCell(); nodeCell != null && straight; nodeCell = nodeCell.next()) {
                            for (Edge edge = ((Vertex) nodeCell.value()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                                Point source = context.getSourcePoint(edge);
                                Point targetPoint = context.getTargetPoint(edge);
                                double dx = Math.abs(source.x - targetPoint.x);
                                if (dx > 2.0) {
                                    straight = false;
                                    break;
                                }
                            }
                        }
                        if (!straight) {
                            // extraSpacing replaces the gap computed above rather than adding to
                            // it.
                            gap = extraSpacing;
                        }
                    } else {
                        gap = Math.max(baseSpacing, extraSpacing);
                    }
                    // This mode lays out no tracks. The gap simply counts as used room.
                    used = used + gap;
                }
            } else if (opensSpan && closesSpan) {
                // The farther layer is removed first so that layerCell.next().next() still names
                // the third layer. Removing the next cell first would make the second call drop
                // the target layer instead.
                buffer.removeCell(layerCell.next().next());
                buffer.removeCell(layerCell.next());

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    // A vertex of degree 2 counts as ungrouped whatever layerGroups says. It is
                    // routed by its first in edge and first out edge.
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group == null) {
                        // An ungrouped vertex with an ungrouped successor gets one segment, from
                        // its in-edge source to the successor's out-edge target. It is keyed by
                        // the in edge, which is the key the placement loop reads back. A grouped
                        // successor is skipped here and handled by the closing-layer loop.
                        Vertex succ = v.firstOutEdge().target();
                        Object succGroup = succ.degree() == 2 ? null : layerGroups.groupOf(succ);
                        if (succGroup == null) {
                            Point source = context.getSourcePoint(v.firstInEdge());
                            Point targetPoint = context.getTargetPoint(succ.firstOutEdge());
                            if (source.x != targetPoint.x) {
                                Point from = new Point(source.x, -2000.0);
                                Point to = new Point(targetPoint.x, 2000.0);
                                tracks.addSegment(v.firstInEdge(), from, to);
                            }
                        }
                        continue;
                    }
                    double centerX = context.getCenterX(v);
                    Point lower = new Point(centerX, -2000.0);
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        Point source = context.getSourcePoint(in);
                        if (source.x != lower.x) {
                            // In edges of a grouped vertex share the group as key. Placement later
                            // puts the vertex on getGroupTrack(group).
                            tracks.addGroupedSegment(in, group, new Point(source.x, -2000.0), lower);
                        }
                    }
                    Object token = null;
                    // When flipped, the out edges of one vertex share a fresh token, which never
                    // equals another vertex's token. Otherwise each out edge is a separate
                    // segment.
                    if (flipped) {
                        token = new Object();
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Vertex succ = out.target();
                        Point from = new Point(centerX, -2000.0);
                        Object succGroup = succ.degree() == 2 ? null : layerGroups.groupOf(succ);
                        if (succGroup == null) {
                            Point targetPoint = context.getTargetPoint(succ.firstOutEdge());
                            if (targetPoint.x != from.x) {
                                Point to = new Point(targetPoint.x, 2000.0);
                                if (flipped) {
                                    tracks.addGroupedSegment(out, token, from, to);
                                } else {
                                    tracks.addSegment(out, from, to);
                                }
                            }
                        } else if (!succGroup.equals(group)) {
                            Point to = new Point(context.getCenterX(succ), 2000.0);
                            if (from.x != to.x) {
                                tracks.addSegment(out, from, to);
                            }
                        }
                    }
                }

                // Covers only grouped vertices of the closing layer. In edges from ungrouped
                // predecessors are keyed by the predecessor's in edge, matching the closing-layer
                // placement loop below.
                for (ListCell nodeCell = third.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group != null) {
                        double centerX = context.getCenterX(v);
                        Point upper = new Point(centerX, 2000.0);
                        for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                            Point targetPoint = context.getTargetPoint(out);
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
                            Object predGroup = pred.degree() == 2 ? null : layerGroups.groupOf(pred);
                            if (predGroup == null) {
                                Edge predIn = pred.firstInEdge();
                                Point source = context.getSourcePoint(predIn);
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
                    firstTrackY = targetTop + shift + below + extraBelow + (gap - used) * 0.5;
                    shift = shift + (gap - used);
                } else {
                    firstTrackY = targetTop + shift + below + extraBelow;
                }

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    double centerX = context.getCenterX(v);
                    // Every vertex of the folded layer is first put on firstTrackY. The branches
                    // below may move it again.
                    context.setCenter(v, centerX, firstTrackY);
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group == null) {
                        Vertex succ = v.firstOutEdge().target();
                        Object succGroup = succ.degree() == 2 ? null : layerGroups.groupOf(succ);
                        if (succGroup == null) {
                            Edge in = v.firstInEdge();
                            Point source = context.getSourcePoint(in);
                            Point targetPoint = context.getTargetPoint(succ.firstOutEdge());
                            context.setCenter(v, source.x, firstTrackY);
                            context.setCenter(succ, targetPoint.x, firstTrackY);
                            if (source.x != targetPoint.x) {
                                double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                                context.setTargetPoint(in, new Point(source.x, y));
                                context.setSourcePoint(succ.firstOutEdge(), new Point(targetPoint.x, y));
                            }
                            // Copies the edge ends just set, so the link between the two chain
                            // vertices becomes the horizontal run. It must come after the two
                            // updates above.
                            context.setSourcePoint(v.firstOutEdge(), context.getTargetPoint(in));
                            context.setTargetPoint(v.firstOutEdge(), context.getSourcePoint(succ.firstOutEdge()));
                        }
                        continue;
                    }
                    // A group with no segment of its own leaves the vertex on firstTrackY.
                    if (tracks.hasGroup(group)) {
                        double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                        context.setCenter(v, centerX, groupY);
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Point source = context.getSourcePoint(in);
                            // An in edge already straight above the centre ends at the group's y
                            // instead of taking a track.
                            if (source.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                                context.setTargetPoint(in, new Point(source.x, y));
                            } else {
                                context.setTargetPoint(in, new Point(source.x, groupY));
                            }
                        }
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Vertex succ = out.target();
                        Object succGroup = succ.degree() == 2 ? null : layerGroups.groupOf(succ);
                        if (succGroup == null) {
                            Point targetPoint = context.getTargetPoint(succ.firstOutEdge());
                            context.setCenter(succ, centerX, firstTrackY);
                            if (targetPoint.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                context.setTargetPoint(out, new Point(centerX, y));
                                context.setSourcePoint(succ.firstOutEdge(), new Point(targetPoint.x, y));
                            }
                        } else {
                            double succX = context.getCenterX(succ);
                            context.setCenter(succ, succX, firstTrackY);
                            if (!succGroup.equals(group) && centerX != succX) {
                                double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                // A link between two groups gets its run as bend points, not as
                                // moved edge ends.
                                NameList points = pointsFor(out);
                                points.add(new Point(centerX, y));
                                points.add(new Point(succX, y));
                            }
                        }
                    }
                }

                for (ListCell nodeCell = third.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group != null) {
                        double centerX = context.getCenterX(v);
                        if (tracks.hasGroup(group)) {
                            double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                            context.setCenter(v, centerX, groupY);
                            for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                                Point targetPoint = context.getTargetPoint(out);
                                if (targetPoint.x != centerX) {
                                    double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                    context.setSourcePoint(out, new Point(targetPoint.x, y));
                                } else {
                                    context.setSourcePoint(out, new Point(targetPoint.x, groupY));
                                }
                            }
                        } else {
                            context.setCenter(v, centerX, firstTrackY);
                        }
                        new Point(centerX, 2000.0);
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Vertex pred = in.source();
                            Object predGroup = pred.degree() == 2 ? null : layerGroups.groupOf(pred);
                            if (predGroup == null) {
                                Edge predIn = pred.firstInEdge();
                                Point source = context.getSourcePoint(predIn);
                                if (source.x != centerX) {
                                    double y = firstTrackY + tracks.getTrack(predIn) * trackSpacing;
                                    context.setTargetPoint(predIn, new Point(source.x, y));
                                    context.setSourcePoint(in, new Point(centerX, y));
                                }
                            }
                        }
                    }
                }
            } else if (opensSpan) {
                buffer.removeCell(layerCell.next());

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group == null) {
                        Point source = context.getSourcePoint(v.firstInEdge());
                        Point targetPoint = context.getTargetPoint(v.firstOutEdge());
                        if (source.x != targetPoint.x) {
                            Point from = new Point(source.x, -2000.0);
                            Point to = new Point(targetPoint.x, 2000.0);
                            // Keyed by the in edge, the key the placement loop below reads with
                            // getTrack.
                            tracks.addSegment(v.firstInEdge(), from, to);
                        }
                        continue;
                    }
                    double centerX = context.getCenterX(v);
                    Point lower = new Point(centerX, -2000.0);
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        Point source = context.getSourcePoint(in);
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
                        Point targetPoint = context.getTargetPoint(out);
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
                    firstTrackY = targetTop + shift + below + extraBelow + (gap - used) * 0.5;
                    shift = shift + (gap - used);
                } else {
                    firstTrackY = targetTop + shift + below + extraBelow;
                }

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group == null) {
                        Edge in = v.firstInEdge();
                        Point source = context.getSourcePoint(in);
                        Point targetPoint = context.getTargetPoint(v.firstOutEdge());
                        context.setCenter(v, source.x, firstTrackY);
                        if (source.x != targetPoint.x) {
                            double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                            context.setTargetPoint(in, new Point(source.x, y));
                            context.setSourcePoint(v.firstOutEdge(), new Point(targetPoint.x, y));
                        }
                        continue;
                    }
                    double centerX = context.getCenterX(v);
                    if (tracks.hasGroup(group)) {
                        double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                        context.setCenter(v, centerX, groupY);
                        for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                            Point source = context.getSourcePoint(in);
                            if (source.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                                context.setTargetPoint(in, new Point(source.x, y));
                            } else {
                                context.setTargetPoint(in, new Point(source.x, groupY));
                            }
                        }
                    } else {
                        context.setCenter(v, centerX, firstTrackY);
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        out.target();
                        Point targetPoint = context.getTargetPoint(out);
                        if (targetPoint.x != centerX) {
                            double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                            // Out edges of a grouped start vertex keep their ends and get the run
                            // as bend points.
                            NameList points = pointsFor(out);
                            points.add(new Point(centerX, y));
                            points.add(new Point(targetPoint.x, y));
                        }
                    }
                }
            } else {
                buffer.removeCell(layerCell.next());

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group == null) {
                        Point source = context.getSourcePoint(v.firstInEdge());
                        Point targetPoint = context.getTargetPoint(v.firstOutEdge());
                        if (source.x != targetPoint.x) {
                            Point from = new Point(source.x, -2000.0);
                            Point to = new Point(targetPoint.x, 2000.0);
                            // Keyed by the out edge, unlike the opening case. Placement reads the
                            // same key.
                            tracks.addSegment(v.firstOutEdge(), from, to);
                        }
                        continue;
                    }
                    double centerX = context.getCenterX(v);
                    Point upper = new Point(centerX, 2000.0);
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Point targetPoint = context.getTargetPoint(out);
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
                        Point source = context.getSourcePoint(in);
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
                    firstTrackY = targetTop + shift + below + extraBelow + (gap - used) * 0.5;
                    shift = shift + (gap - used);
                } else {
                    firstTrackY = targetTop + shift + below + extraBelow;
                }

                for (ListCell nodeCell = second.node.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                    Vertex v = (Vertex) nodeCell.value();
                    Object group = v.degree() == 2 ? null : layerGroups.groupOf(v);
                    if (group == null) {
                        Edge out = v.firstOutEdge();
                        Point targetPoint = context.getTargetPoint(out);
                        Point source = context.getSourcePoint(v.firstInEdge());
                        context.setCenter(v, source.x, firstTrackY);
                        if (source.x != targetPoint.x) {
                            double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                            context.setTargetPoint(v.firstInEdge(), new Point(source.x, y));
                            context.setSourcePoint(out, new Point(targetPoint.x, y));
                        }
                        continue;
                    }
                    double centerX = context.getCenterX(v);
                    if (tracks.hasGroup(group)) {
                        double groupY = firstTrackY + tracks.getGroupTrack(group) * trackSpacing;
                        context.setCenter(v, centerX, groupY);
                        for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                            Point targetPoint = context.getTargetPoint(out);
                            if (targetPoint.x != centerX) {
                                double y = firstTrackY + tracks.getTrack(out) * trackSpacing;
                                context.setSourcePoint(out, new Point(targetPoint.x, y));
                            } else {
                                context.setSourcePoint(out, new Point(targetPoint.x, groupY));
                            }
                        }
                    } else {
                        context.setCenter(v, centerX, firstTrackY);
                    }
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        in.source();
                        Point source = context.getSourcePoint(in);
                        if (source.x != centerX) {
                            double y = firstTrackY + tracks.getTrack(in) * trackSpacing;
                            // In edges of a grouped end vertex keep their ends and get the run as
                            // bend points.
                            NameList points = pointsFor(in);
                            points.add(new Point(source.x, y));
                            points.add(new Point(centerX, y));
                        }
                    }
                }
            }

            shift = shift + (used + (targetTop - oldBottom));
            // After a span was folded in, next() already returns the target layer, so the loop
            // carries on from there.
            layerCell = layerCell.next();
            layerIndex++;
        }

        // second pass: keep the edge ends clear of the layer bands
        options.finish();
        options.reset();
        for (ListCell cellOfLayer = buffer.firstCell(); cellOfLayer != null; cellOfLayer = cellOfLayer.next()) {
            Cell cell = (Cell) cellOfLayer.value();
            Node layer = cell.node;
            // A layer band runs from cell.left - cell.inset down to cell.high + cell.bottom, in
            // the shifted coordinates of the first pass.
            double lowerBound = cell.high + cell.bottom;
            double upperBound = cell.left - cell.inset;
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                Vertex v = (Vertex) nodeCell.value();
                // Vertices with a cursor entry are left out of this pass.
                if (cursor.get(v) != null) {
                    continue;
                }
                SidePorts ports = (SidePorts) bundles.get(v);
                if (ports != null) {
                    ports.place(context.getNodeBox(v));
                    if (!compact) {
                        // Side 0 ends are handled like incoming ends and side 2 ends like outgoing
                        // ones.
                        for (ListCell edgeCell = ports.side(0).edges.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                            Edge edge = (Edge) edgeCell.value();
                            Point targetPoint = context.getTargetPoint(edge);
                            // An end more than 12 below the band top gets a bend at the band top,
                            // appended so it stays the last point. With upperBound 100, an end at
                            // 110 gets none and one at 115 gets a bend at y 100.
                            if (upperBound + 12.0 < targetPoint.y) {
                                pointsFor(edge).add(new Point(targetPoint.x, upperBound));
                            }
                        }
                        for (ListCell edgeCell = ports.side(2).edges.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                            Edge edge = (Edge) edgeCell.value();
                            Point source = context.getSourcePoint(edge);
                            // A start more than 12 above the band bottom gets a bend at the band
                            // bottom, prepended so it stays the first point.
                            if (lowerBound - 12.0 > source.y) {
                                pointsFor(edge).addFirst(new Point(source.x, lowerBound));
                            }
                        }
                    }
                    routePortsBelow(v, ports.leading(0), lowerBound);
                    routePortsBelow(v, ports.trailing(0), lowerBound);
                    routePortsAbove(v, ports.leading(2), upperBound);
                    routePortsAbove(v, ports.trailing(2), upperBound);
                    routeSidePortsBelow(v, ports.trailing(1), lowerBound);
                    routeSidePortsAbove(v, ports.leading(1), upperBound);
                    routeSidePortsBelow(v, ports.leading(3), lowerBound);
                    routeSidePortsAbove(v, ports.trailing(3), upperBound);
                } else if (!compact) {
                    // Without port sides, every in edge is checked against the band top and every
                    // out edge against the band bottom.
                    for (Edge in = v.firstInEdge(); in != null; in = in.nextInEdge()) {
                        Point targetPoint = context.getTargetPoint(in);
                        if (upperBound + 12.0 < targetPoint.y) {
                            pointsFor(in).add(new Point(targetPoint.x, upperBound));
                        }
                    }
                    for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
                        Point source = context.getSourcePoint(out);
                        if (lowerBound - 12.0 > source.y) {
                            pointsFor(out).addFirst(new Point(source.x, lowerBound));
                        }
                    }
                }
            }
        }
        // Solved only once all layers are shifted and all bend points are collected.
        compactor.solve();
        compactor.apply(buffer);

        // copy the collected bend points into the edge paths
        Iterator iterator = attributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Edge key = (Edge) entry.getKey();
            NameList value = (NameList) entry.getValue();
            PathBuilder path = context.getPath(key);
            for (ListCell pointCell = value.firstCell(); pointCell != null; pointCell = pointCell.next()) {
                Point point = (Point) pointCell.value();
                path.addPoint(point.x, point.y);
            }
        }
        // attributes is rebuilt on every call and dropped here.
        attributes = null;
        // Released last, after the port loop has finished reading bundles.
        context.disposeNodeMap(bundles);
        context.disposeEdgeMap(auxLeftMap);
        context.disposeEdgeMap(auxRightMap);
    }
}
