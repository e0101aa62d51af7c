package app.algo;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.DataProvider;
import app.graph.Vertex;

/**
 * Cheapest paths in a graph with edge weights.
 */
public class ShortestPathFinder
{
  /**
   * The cheapest path from s to t by the weights (double values of the edges), following edges
   * only from source to target when directed is set.
   * @return the edges of the path in order, empty when t cannot be reached
   */
  public static ArcList findPath( DirectedGraph g, Vertex s, Vertex t, boolean directed, DataProvider weights )
  {
    int n = g.nodeCount();
    double[] dist = new double[n];
    Edge[] via = new Edge[n];
    boolean[] done = new boolean[n];
    Vertex[] nodes = g.getNodeArray();
    java.util.Arrays.fill( dist, Double.POSITIVE_INFINITY );
    dist[s.index()] = 0;
    while( true )
    {
      Vertex v = null;
      for( int i = 0; i < n; i++ )
        if( !done[i] && dist[i] < Double.POSITIVE_INFINITY && (v == null || dist[i] < dist[v.index()]) )
          v = nodes[i];
      if( v == null || v == t ) break;
      done[v.index()] = true;
      ArcIterator ai = v.edges();
      while( ai.ok() )
      {
        Edge e = ai.edge();
        Vertex w = e.opposite( v );
        if( !directed || e.source() == v )
        {
          double d = dist[v.index()] + weights.getDouble( e );
          if( d < dist[w.index()] )
          {
            dist[w.index()] = d;
            via[w.index()] = e;
          }
        }
        ai.next();
      }
    }
    ArcList path = new ArcList();
    if( dist[t.index()] < Double.POSITIVE_INFINITY )
      for( Vertex v = t; v != s; v = via[v.index()].opposite( v ) )
        path.addFirst( via[v.index()] );
    return path;
  }
}
