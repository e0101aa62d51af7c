package app.graph.routing;

import app.chart.label.LayoutContext;
import app.graph.NameList;
import app.graph.NodeBoolMap;
import app.graph.NodeLabels;
import app.graph.NodeMap;
import app.graph.Vertex;
import java.util.HashSet;
import java.util.Set;

/**
 * Layers added for grouped edges.
 */
class LaneIndex {
    private LayoutContext graph;
    private Set startLayers = new HashSet();
    private Set endLayers = new HashSet();

    LaneIndex(LayoutContext graph, NodeMap layerIds, NameList layers, NodeMap nodeToEdge, NodeBoolMap sourceGroups,
            NodeBoolMap targetGroups, NodeBoolMap sourceConstraints, NodeBoolMap targetConstraints) {
        this.graph = graph;
    }

    void setSources(NodeMap sourceMap, NodeLabels sourceInfo, NodeBoolMap sourceEdgeMap, NodeLabels sourceExtras) {
    }

    void assign(NameList layerLists) {
    }

    void restore(NameList layerLists) {
    }

    boolean hasPending() {
        return false;
    }

    void flush() {
    }

    Set startLayers() {
        return startLayers;
    }

    Set endLayers() {
        return endLayers;
    }

    Object groupOf(Vertex v) {
        return null;
    }

    void dispose() {
        graph = null;
    }
}
