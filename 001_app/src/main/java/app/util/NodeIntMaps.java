package app.util;

import app.graph.DirectedGraph;
import app.graph.NodeMap;
import app.reflect.MapUtil;

/**
 * Node index maps.
 */
public class NodeIntMaps {
    public NodeIntMaps() {
    }

    /** An int map over the nodes of g, kept in an array by node index. */
    public static NodeMap create(DirectedGraph g) {
        return MapUtil.fromIntArray(new int[g.nodeCount()]);
    }
}
