package app.layout.layered.support;

import app.graph.Vertex;

/**
 * Nodes in the order of the graph.
 */
public class DefaultNodeOrder implements NodeOrder
{
  public int compare( Object a, Object b )
  {
    return Integer.compare( ((Vertex) a).index(), ((Vertex) b).index() );
  }
}
