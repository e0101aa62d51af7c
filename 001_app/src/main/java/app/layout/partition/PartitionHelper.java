package app.layout.partition;

import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.flow.routing.RoutingConfig;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.layout.layered.core.PartitionCell;
import app.layout.layering.CompactLayerer;
import app.layout.layering.Partitioner;

import java.util.ArrayList;

/**
 * Prepares a graph for the partition layout: finds the level of every node and, unless the
 * layout is compact, splits each edge spanning several levels into a chain through new nodes,
 * one per level between. postProcess gives the split edges the routes of their chains and
 * restore puts the graph back.
 */
public class PartitionHelper
{
  private Partitioner listener;
  private boolean compact;
  private final PartitionCell partitioning = new PartitionCell( null );
  // per split edge: the edge, its pieces, the new nodes
  private final ArrayList splits = new ArrayList();

  public void setListener( Partitioner listener )
  {
    this.listener = listener;
  }

  public void setCompact( boolean compact )
  {
    this.compact = compact;
  }

  public void partition( LayoutContext graph, NodeMap levels, DataProvider sourceData, DataProvider targetData, NodeMap nodeData )
  {
    CompactLayerer.assignLayers( graph, levels, null );
    if( compact ) return;
    Edge[] edges = graph.getEdgeArray();
    for( int i = 0; i < edges.length; i++ )
    {
      Edge e = edges[i];
      int from = levels.getInt( e.source() ), span = levels.getInt( e.target() ) - from;
      int dir = span < 0 ? -1 : 1;
      if( span * dir < 2 ) continue;
      Vertex[] added = new Vertex[span * dir - 1];
      Edge[] pieces = new Edge[span * dir];
      Vertex previous = e.source();
      for( int k = 0; k < added.length; k++ )
      {
        added[k] = graph.createNode();
        levels.setInt( added[k], from + dir * (k + 1) );
        pieces[k] = graph.createEdge( previous, added[k] );
        previous = added[k];
      }
      pieces[added.length] = graph.createEdge( previous, e.target() );
      if( listener != null ) listener.edgeSplit( e, pieces );
      graph.hideEdge( e );
      splits.add( new Object[]{ e, pieces, added } );
    }
  }

  /** Per edge: flipped when it runs against the levels; per node: its first edges each way. */
  public void prepareRouting( LayoutContext graph, RoutingConfig config, EdgeMap flipped, NodeMap levels, EdgeMap backupFlipped )
  {
    Edge[] edges = graph.getEdgeArray();
    for( int i = 0; i < edges.length; i++ )
    {
      Edge e = edges[i];
      boolean against = levels.getInt( e.target() ) < levels.getInt( e.source() );
      flipped.setBool( e, against );
      backupFlipped.setBool( e, against );
      config.setSide( e, against ? 2 : 1 );
      Vertex forwardEnd = against ? e.target() : e.source(), backwardEnd = e.opposite( forwardEnd );
      if( config.getForwardEdge( forwardEnd ) == null ) config.setSourceEdge( forwardEnd, e );
      if( config.getBackwardEdge( backwardEnd ) == null ) config.setTargetEdge( backwardEnd, e );
    }
  }

  /** The outermost partition cell. */
  public Object getPartitioning()
  {
    return partitioning;
  }

  /** Gives every split edge the route of its chain: its bends and the new nodes' centers. */
  public void postProcess( LayoutContext graph, NodeMap levels )
  {
    for( int i = 0; i < splits.size(); i++ )
    {
      Object[] split = (Object[]) splits.get( i );
      Edge[] pieces = (Edge[]) split[1];
      Vertex[] added = (Vertex[]) split[2];
      PathBuilder path = graph.getPath( split[0] );
      path.clearPoints();
      path.setSourcePoint( graph.getPath( pieces[0] ).getSourcePoint() );
      path.setTargetPoint( graph.getPath( pieces[pieces.length - 1] ).getTargetPoint() );
      for( int k = 0; k < pieces.length; k++ )
      {
        PathBuilder piece = graph.getPath( pieces[k] );
        for( int b = 0; b < piece.getBendCount(); b++ )
          path.addPoint( piece.getBend( b ).x, piece.getBend( b ).y );
        if( k < added.length ) path.addPoint( graph.getCenterX( added[k] ), graph.getCenterY( added[k] ) );
      }
    }
  }

  /** Takes the new nodes out and puts the split edges back. */
  public void restore( LayoutContext graph )
  {
    for( int i = splits.size() - 1; i >= 0; i-- )
    {
      Object[] split = (Object[]) splits.get( i );
      Vertex[] added = (Vertex[]) split[2];
      for( int k = 0; k < added.length; k++ )
        graph.removeNode( added[k] );
      graph.unhideEdge( (Edge) split[0] );
      if( listener != null ) listener.edgesMerged( (Edge[]) split[1], (Edge) split[0] );
    }
    splits.clear();
  }
}
