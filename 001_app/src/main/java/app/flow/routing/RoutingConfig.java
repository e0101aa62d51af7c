package app.flow.routing;

import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.graph.Vertex;

/**
 * Routing state of a graph: for every node the edge where its routes start (source edge, also
 * its forward edge) and end (target edge, its backward edge), and for every edge its side
 * (1 = left, running forward; other values = right).
 */
public class RoutingConfig
{
  public static int count;
  public static boolean stop;

  private final DirectedGraph graph;
  private final NodeMap sourceEdges;
  private final NodeMap targetEdges;
  private final EdgeMap sides;

  public RoutingConfig( DirectedGraph graph )
  {
    this.graph = graph;
    sourceEdges = graph.createNodeMap();
    targetEdges = graph.createNodeMap();
    sides = graph.createEdgeMap();
  }

  public void setSourceEdge( Vertex v, Edge e )
  {
    sourceEdges.set( v, e );
  }

  public void setTargetEdge( Vertex v, Edge e )
  {
    targetEdges.set( v, e );
  }

  /** The source edge of v. */
  public Edge getEdge( Vertex v )
  {
    return (Edge) sourceEdges.get( v );
  }

  public Edge getForwardEdge( Vertex v )
  {
    return getEdge( v );
  }

  public Edge getBackwardEdge( Vertex v )
  {
    return (Edge) targetEdges.get( v );
  }

  public int getSide( Edge e )
  {
    return sides.getInt( e );
  }

  public void setSide( Edge e, int side )
  {
    sides.setInt( e, side );
  }

  public void cleanup()
  {
    graph.disposeNodeMap( sourceEdges );
    graph.disposeNodeMap( targetEdges );
    graph.disposeEdgeMap( sides );
  }
}
