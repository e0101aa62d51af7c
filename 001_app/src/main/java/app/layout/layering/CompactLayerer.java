package app.layout.layering;

import app.chart.label.LayoutContext;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.graph.Vertex;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Puts every node one layer below its lowest predecessor (longest path). Edges that close a
 * cycle count as reversed and are marked. A disabled layerer puts all nodes in layer 0.
 */
public class CompactLayerer implements LayerStrategy
{
  private boolean enabled = true;
  private EdgeMap markedEdges;

  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  /** Receives true for the edges that count as reversed. */
  public void setMarkedNodes( EdgeMap marked )
  {
    markedEdges = marked;
  }

  public int assignLayers( LayoutContext graph, NodeMap layers )
  {
    if( !enabled )
    {
      Vertex[] nodes = graph.getNodeArray();
      for( int i = 0; i < nodes.length; i++ )
        layers.setInt( nodes[i], 0 );
      return 1;
    }
    return assignLayers( graph, layers, markedEdges );
  }

  /** Longest-path layers of g; returns the number of layers. */
  public static int assignLayers( DirectedGraph g, NodeMap layers, EdgeMap reversed )
  {
    Vertex[] nodes = g.getNodeArray();
    int[] state = new int[nodes.length];
    ArrayList finished = new ArrayList();
    HashSet back = new HashSet();
    for( int i = 0; i < nodes.length; i++ )
      if( state[i] == 0 ) visit( nodes[i], state, finished, back );
    int count = 1;
    // reverse finishing order: every edge but the back edges points forward
    for( int i = finished.size() - 1; i >= 0; i-- )
    {
      Vertex v = (Vertex) finished.get( i );
      int layer = 0;
      for( Edge e = v.firstInEdge(); e != null; e = e.nextInEdge() )
        if( !back.contains( e ) ) layer = Math.max( layer, layers.getInt( e.source() ) + 1 );
      for( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
        if( back.contains( e ) && !e.isSelfLoop() ) layer = Math.max( layer, layers.getInt( e.target() ) + 1 );
      layers.setInt( v, layer );
      count = Math.max( count, layer + 1 );
    }
    if( reversed != null )
      for( java.util.Iterator it = back.iterator(); it.hasNext(); )
        reversed.setBool( it.next(), true );
    return count;
  }

  private static void visit( Vertex v, int[] state, ArrayList finished, HashSet back )
  {
    state[v.index()] = 1;
    for( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      int s = state[e.target().index()];
      if( s == 1 ) back.add( e );
      else if( s == 0 ) visit( e.target(), state, finished, back );
    }
    state[v.index()] = 2;
    finished.add( v );
  }
}
