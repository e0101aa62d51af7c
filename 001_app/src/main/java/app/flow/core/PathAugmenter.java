package app.flow.core;

import app.graph.ArcList;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.Vertex;
import app.layout.layering.Partitioner;

/**
 * Embeds an edge as a path that crosses given edges: every crossed edge is split at a new node
 * and the edge is replaced by the pieces of the path, each with its reverse edge.
 */
public class PathAugmenter
{
  private final ResidualGraph graph;

  public PathAugmenter( ResidualGraph graph )
  {
    this.graph = graph;
  }

  /**
   * Replaces st by a path from its source to its target that crosses the edges of crossedEdges
   * in order. At the source the path starts in the face of sourceAfter, right after its reverse
   * edge; likewise at the target with targetAfter (null: last).
   * @return the path edges, from the source to the target
   */
  public ArcList augment( ArcList crossedEdges, Edge sourceAfter, Edge targetAfter, Edge st )
  {
    DirectedGraph g = graph.getGraph();
    Partitioner listener = graph.getListener();
    Object[] crossed = crossedEdges.toArray();
    int k = crossed.length;
    Vertex[] nodes = new Vertex[k + 2];
    nodes[0] = st.source();
    nodes[k + 1] = st.target();
    for( int i = 1; i <= k; i++ )
      nodes[i] = g.createNode();

    // out-edges of a split node in cyclic order: to the crossed edge's target, on along the path,
    // to the crossed edge's source, back along the path
    Edge[] forward = new Edge[k + 1], backward = new Edge[k + 1];
    Edge[] toTarget = new Edge[k + 1], toSource = new Edge[k + 1];
    for( int i = 1; i <= k; i++ )
    {
      Edge c = (Edge) crossed[i - 1];
      toTarget[i] = g.createEdge( nodes[i], c.target() );
      forward[i] = g.createEdge( nodes[i], nodes[i + 1] );
      toSource[i] = g.createEdge( nodes[i], c.source() );
      backward[i - 1] = g.createEdge( nodes[i], nodes[i - 1] );
    }
    forward[0] = insertAfter( nodes[0], nodes[1], sourceAfter );
    backward[k] = insertAfter( nodes[k + 1], nodes[k], targetAfter );
    for( int i = 0; i <= k; i++ )
      graph.setReverse( forward[i], backward[i] );

    for( int i = 1; i <= k; i++ )
    {
      Edge c = (Edge) crossed[i - 1];
      Edge rc = graph.reverse( c );
      Edge fromSource = insertAfter( c.source(), nodes[i], rc );
      Edge fromTarget = insertAfter( c.target(), nodes[i], c );
      graph.setReverse( fromSource, toSource[i] );
      graph.setReverse( fromTarget, toTarget[i] );
      if( listener != null ) listener.edgeSplit( c, new Edge[]{ fromSource, toTarget[i] } );
      g.hideEdge( c );
      g.hideEdge( rc );
    }
    if( listener != null ) listener.edgeSplit( st, forward );
    g.hideEdge( st );
    ArcList path = new ArcList();
    for( int i = 0; i <= k; i++ )
      path.add( forward[i] );
    return path;
  }

  /** A new edge from v to w placed in v's order right after the reverse of after. */
  private Edge insertAfter( Vertex v, Vertex w, Edge after )
  {
    Edge e = graph.getGraph().createEdge( v, w );
    Edge ref = after == null ? null : graph.reverse( after );
    graph.getGraph().moveEdge( e, v, ref, ref == null ? 1 : 0, w, null, 1 );
    return e;
  }
}
