package app.io.graphml.output;

import app.graph.Edge;
import app.graph.Vertex;
import app.io.graphml.PortSearchResult;
import java.util.Collection;

/**
 * Finds the ports of edge ends, and the leaf nodes under a group node, for writing.
 */
public interface PortLocator {
    Collection collectNodes(Vertex node, GraphContext context);

    PortSearchResult findSourcePort(Edge edge, GraphContext context);

    PortSearchResult findTargetPort(Edge edge, GraphContext context);
}
