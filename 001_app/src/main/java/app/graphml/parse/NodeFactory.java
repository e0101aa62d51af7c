package app.graphml.parse;

import app.graph.Edge;
import app.graph.Vertex;
import app.io.graphml.PortSearchResult;

/**
 * Creates the nodes, edges and ports of a document being read.
 */
public interface NodeFactory
{
    Vertex createNode( DeserializationContext context );

    Edge createEdge( DeserializationContext context, Vertex source, PortSearchResult sourcePort, Vertex target, PortSearchResult targetPort );

    PortSearchResult createSerializer( DeserializationContext context, Vertex node );
}
