package app.flow.routing;

import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.Node;
import app.graph.DataProvider;
import app.graph.Vertex;

/**
 * Orders the nodes of a graph so that every edge the filter accepts points forward.
 */
public class TopologicalSorter
{
  /** All nodes of g in topological order of the edges with filter.getBool(edge) true. */
  public static Node sort( DirectedGraph g, DataProvider filter )
  {
    int[] pending = new int[g.nodeCount()];
    Node order = new Node();
    NodeIterator ni = g.nodes();
    while( ni.ok() )
    {
      for( Edge e = ni.node().firstInEdge(); e != null; e = e.nextInEdge() )
        if( filter.getBool( e ) ) pending[ni.node().index()]++;
      if( pending[ni.node().index()] == 0 ) order.add( ni.node() );
      ni.next();
    }
    for( int i = 0; i < order.size(); i++ )
    {
      Vertex v = (Vertex) order.elementAt( i );
      for( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
        if( filter.getBool( e ) && --pending[e.target().index()] == 0 ) order.add( e.target() );
    }
    return order;
  }
}
