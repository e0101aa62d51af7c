package app.graph.routing;

import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.geom.Point;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.CellList;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Layers added for grouped edges. The edges of a node that share a source group leave it
 * through one junction in a start layer after the node's layer; the edges that share a target
 * group reach their node through one junction in an end layer before it. flush takes the
 * junctions out again and gives each edge the path it had through them. Other edges that cross
 * an added layer are split there by the layouter, like any long edge.
 */
class LaneIndex {
    private LayoutContext graph;
    private NodeMap layerIds;
    private EdgeMap sourceGroups;
    private EdgeMap targetGroups;
    private EdgeMap sourceConstraints;
    private EdgeMap targetConstraints;
    private NodeMap groups;
    private Set startLayers = new HashSet();
    private Set endLayers = new HashSet();
    // edge, the edge it shares with its group, and whether that edge is at the source
    private ArrayList pending = new ArrayList();

    LaneIndex(LayoutContext graph, NodeMap layerIds, CellList layers, NodeMap nodeToEdge, EdgeMap sourceGroups,
            EdgeMap targetGroups, EdgeMap sourceConstraints, EdgeMap targetConstraints) {
        this.graph = graph;
        this.layerIds = layerIds;
        this.sourceGroups = sourceGroups;
        this.targetGroups = targetGroups;
        this.sourceConstraints = sourceConstraints;
        this.targetConstraints = targetConstraints;
        groups = graph.createNodeMap();
    }

    void setSources(NodeMap sourceMap, DataProvider sourceInfo, EdgeMap sourceEdgeMap, DataProvider sourceExtras) {
    }

    /** Adds the start and end layers to the layer lists and renumbers the layer ids. */
    void assign(CellList layerLists) {
        ArrayList starts = new ArrayList();
        ArrayList ends = new ArrayList();
        for (ListCell cell = layerLists.firstCell(); cell != null; cell = cell.next()) {
            Object[] nodes = ((Node) cell.value()).toArray();
            Node start = new Node();
            Node end = new Node();
            for (int i = 0; i < nodes.length; i++) {
                Vertex v = (Vertex) nodes[i];
                Map junctions = new HashMap();
                for (Edge e = v.firstOutEdge(), next; e != null; e = next) {
                    next = e.nextOutEdge();
                    Object group = sourceGroups.get(e);
                    if (group != null) {
                        Edge trunk = junction(junctions, group, v, start, true);
                        graph.changeEdge(e, trunk.target(), e.target());
                        split(e, trunk, true, sourceConstraints);
                    }
                }
                junctions.clear();
                for (Edge e = v.firstInEdge(), next; e != null; e = next) {
                    next = e.nextInEdge();
                    Object group = targetGroups.get(e);
                    if (group != null) {
                        Edge trunk = junction(junctions, group, v, end, false);
                        graph.changeEdge(e, e.source(), trunk.source());
                        split(e, trunk, false, targetConstraints);
                    }
                }
            }
            if (!end.isEmpty()) {
                layerLists.insertBefore(end, cell);
                ends.add(end);
            }
            if (!start.isEmpty()) {
                cell = layerLists.insertAfter(start, cell);
                starts.add(start);
            }
        }
        int index = 0;
        for (ListCell cell = layerLists.firstCell(); cell != null; cell = cell.next(), index++) {
            Node layer = (Node) cell.value();
            for (ListCell nodeCell = layer.firstCell(); nodeCell != null; nodeCell = nodeCell.next()) {
                layerIds.setInt(nodeCell.value(), index);
            }
            if (starts.contains(layer)) {
                startLayers.add(Integer.valueOf(index));
            } else if (ends.contains(layer)) {
                endLayers.add(Integer.valueOf(index));
            }
        }
    }

    /** The edge between v and the junction of the group, made on first request. */
    private Edge junction(Map junctions, Object group, Vertex v, Node layer, boolean atSource) {
        Edge trunk = (Edge) junctions.get(group);
        if (trunk == null) {
            Vertex junction = graph.createNode();
            groups.set(junction, group);
            layer.add(junction);
            trunk = atSource ? graph.createEdge(v, junction) : graph.createEdge(junction, v);
            junctions.put(group, trunk);
        }
        return trunk;
    }

    // the trunk takes the edge's constraint at the grouped end
    private void split(Edge e, Edge trunk, boolean atSource, EdgeMap constraints) {
        constraints.set(trunk, constraints.get(e));
        constraints.set(e, null);
        pending.add(e);
        pending.add(trunk);
        pending.add(Boolean.valueOf(atSource));
    }

    /** The junction layers keep the order the sequencer gave them. */
    void restore(CellList layerLists) {
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    /** Puts each edge back between its own ends, through the points of its path and its trunk. */
    void flush() {
        ArrayList junctions = new ArrayList();
        for (int i = pending.size() - 3; i >= 0; i -= 3) {
            Edge e = (Edge) pending.get(i);
            Edge trunk = (Edge) pending.get(i + 1);
            ArrayList points = new ArrayList();
            if (pending.get(i + 2) == Boolean.TRUE) {
                addBends(points, trunk);
                addPoint(points, graph.getTargetPoint(trunk));
                addPoint(points, graph.getSourcePoint(e));
                addBends(points, e);
                junctions.add(e.source());
                graph.changeEdge(e, trunk.source(), e.target());
                graph.setSourcePointRel(e, graph.getSourcePointRel(trunk));
            } else {
                addBends(points, e);
                addPoint(points, graph.getTargetPoint(e));
                addPoint(points, graph.getSourcePoint(trunk));
                addBends(points, trunk);
                junctions.add(e.target());
                graph.changeEdge(e, e.source(), trunk.target());
                graph.setTargetPointRel(e, graph.getTargetPointRel(trunk));
            }
            PathBuilder path = graph.getPath(e);
            path.clearPoints();
            for (int j = 0; j < points.size(); j++) {
                Point p = (Point) points.get(j);
                path.addPoint(p.x, p.y);
            }
        }
        for (int i = 0; i < junctions.size(); i++) {
            Vertex junction = (Vertex) junctions.get(i);
            if (junction.getGraph() != null) {
                graph.removeNode(junction);
            }
        }
        pending.clear();
    }

    private void addBends(ArrayList points, Edge e) {
        PathBuilder path = graph.getPath(e);
        for (int i = 0; i < path.getBendCount(); i++) {
            addPoint(points, path.getBend(i));
        }
    }

    // a point equal to the one before it adds no bend
    private static void addPoint(ArrayList points, Point p) {
        if (points.isEmpty() || !p.equals(points.get(points.size() - 1))) {
            points.add(p);
        }
    }

    Set startLayers() {
        return startLayers;
    }

    Set endLayers() {
        return endLayers;
    }

    /** The group of a junction; null for every other node. */
    Object groupOf(Vertex v) {
        return groups.get(v);
    }

    void dispose() {
        graph.disposeNodeMap(groups);
        pending.clear();
        graph = null;
    }
}
